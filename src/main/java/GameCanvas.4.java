import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas for a fixed 240x320 screen. All game state is held in static fields shared by
 * the whole class.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public static boolean running = true;
   public static boolean paused;
   public static boolean alive = true;
   public static int frameCount;
   public static int energy;
   public static int keyState;
   public static int frameCount2;
   public static int gameState = 0;
   public static Graphics graphics;
   public static Font defaultFont = Font.getDefaultFont();
   public static boolean gameOver;
   private static int frame;
   private static int mainMenuSelection = 1;
   private static int subMenuSelection = 1;
   private static int cameraMode = 1;
   public static Image[] images2;
   public static TileMap map;
   public static int viewX;
   public static int viewY;
   public static int mapWidth;
   public static int mapHeight;
   public static int chapter;
   public static int currentTheme;
   public static int layer;
   public static int backLayerId;
   public static int highScore;
   public static SpriteList inventory;
   public static SpriteList actors;
   private static Sprite player;
   private static Sprite config;
   private static Sprite effect5Template;
   private static Sprite effect3Template;
   private static Sprite effect2Template;
   private static Sprite effect6Template;
   private static Sprite monster8Template;
   private static Sprite monster7Template;
   private static Sprite bossTemplate;
   private static Sprite monster6Template;
   private static Sprite monster5Template;
   private static Sprite monster2Template;
   private static Sprite monster3Template;
   private static Sprite monster3DTemplate;
   private static Sprite monster1Template;
   private static Sprite effectTemplate;
   private static int attackRange = 4;
   private static int maxSlots = 3;
   private static boolean bonusEnabled;
   private static boolean bossDefeated;
   private static int mapHeightBase = 13;
   private static int mapWidthBase = 5;
   private static byte startX = 2;
   private static boolean hasPlayer;
   private static byte markerRow;
   private static byte markerCol;
   private static int markerX;
   private static int markerY;
   public static int frameTime;
   public static short[][] mapData;
   private static Random random;
   public static int[][] collisionMap;
   public static int cameraOffsetX;
   public static int bonusCounter;
   private static int[][] slotBuffer;
   public static int activeCount;
   public static boolean flashActive;
   public static int comboCounter;
   private static int checkpoint;
   private static int armorIndex;
   private static int equippedRing;
   private static int equippedHelm;
   private static int potionCount;
   private static int lastEquipped = -1;
   private static byte[][] chapterProgress;
   private static byte[][] chapterFlags;
   private static byte[] itemCounts = new byte[69];
   private static int attackX = 25;
   private static int attackY = 16;
   private static int barScale = 27;
   private static int levelBase = 18;
   /**
    * Each pair is {row, column} of the tile used to place the player on resume, indexed by chapter
    * - 1.
    */
   private static int[][] exitTable = new int[][]{{1, 8}, {2, 13}, {11, 8}, {9, 2}, {10, 14}};
   private static int musicTrack = -1;
   public static Player bgmPlayer;
   /**
    * Indexed by the track number 0..2 chosen in loadMusic.
    */
   public static String[] musicFiles = new String[]{"/1.mid", "/2.mid", "/3.mid"};
   private static boolean assetsReady;
   private static Image backgroundImage;
   private static boolean hasSave;
   private static boolean hasSave2;
   private static int activeEffects;
   private static short[][] effects;
   private static boolean eventFlag;
   private static int eventTimer;
   private static int fadeWidth = 240;
   private static int fadeHeight;
   private static int fadeSpeed = 10;
   private static boolean cheatFlag;
   private static boolean bossAlive;
   private static int bonus;
   private static int cycle;
   private static int cycleCounter;
   private static int cycleTarget;
   private static boolean cheatMode = false;
   public static final char[][] keyChars = new char[][]{{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};

   private static void loadMusic(boolean forceReload) {
      int track;
      // Chapter 3, or chapter 5 with theme 3, uses track 2. Other chapter 2 and 5 cases use track
      // 1, and every other case uses track 0.
      if (chapter != 3 && (chapter != 5 || currentTheme != 3)) {
         if (chapter != 2 && chapter != 5) {
            track = 0;
         } else {
            track = 1;
         }
      } else {
         track = 2;
      }

      // A reload happens only on a track change or when forced, so moving within chapters sharing
      // a track keeps the tune going.
      if (musicTrack != track || forceReload) {
         musicTrack = track;
         // The previous player is released before a new one is made.
         closeMusic();

         try {
            bgmPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(musicFiles[musicTrack]), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            ((VolumeControl)((Controllable)bgmPlayer).getControl("VolumeControl")).setLevel(100);
            // -1 loops without end. Playback is started only in setMusicPlaying.
            bgmPlayer.setLoopCount(-1);
         } catch (Exception e) {
         }
      }

   }

   private static void stopMusic() {
      try {
         if (bgmPlayer != null) {
            bgmPlayer.stop();
         }
      } catch (Exception e) {
      }

   }

   private static void closeMusic() {
      if (bgmPlayer != null) {
         try {
            bgmPlayer.close();
            // The field is cleared only when close returns normally.
            bgmPlayer = null;
         } catch (Exception e) {
         }
      }

   }

   private static void setMusicPlaying(boolean playing) {
      if (bgmPlayer != null) {
         try {
            // Playback starts only after assets are ready. Any other request stops it.
            if (playing && assetsReady) {
               bgmPlayer.start();
            } else {
               bgmPlayer.stop();
            }
         } catch (MediaException e) {
         }
      }

   }

   private static void drawHealthBar(Graphics g, int x, int y, int borderColor, int innerBorderColor, int barColor, int backgroundColor, int value, int maxValue, int width, int height) {
      // Clamping keeps the fill inside the frame when value runs past maxValue.
      if (value > maxValue) {
         value = maxValue;
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(borderColor);
      g.drawRect(x, y, width, height);
      g.setColor(innerBorderColor);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(backgroundColor);
      g.fillRect(x + 2, y + 2, width - 3, height - 3);
      g.setColor(barColor);
      // The width is multiplied before dividing, so integer division loses only the final
      // fraction. Width 60 at 50 of 100 fills 60*50/100-3 = 27 px. maxValue must not be 0.
      g.fillRect(x + 2, y + 2, width * value / maxValue - 3, height - 3);
   }

   private static void resetGame(boolean newGame, boolean loadSaved) {
      // Every buffer is rebuilt, so no entry from the last game survives.
      mapData = (short[][])null;
      slotBuffer = (int[][])null;
      collisionMap = (int[][])null;
      effects = (short[][])null;
      slotBuffer = new int[5][3];
      mapData = new short[20][8];
      frameTime = 0;
      effects = new short[20][5];
      activeEffects = 0;
      collisionMap = new int[2][60];
      cameraOffsetX = 0;
      bonusCounter = 0;
      bossDefeated = false;
      activeCount = -1;
      flashActive = false;
      comboCounter = 321;
      gameOver = false;
      mainMenuSelection = 1;
      resetInput(1);
      hasSave = false;
      eventFlag = false;
      eventTimer = 0;
      fadeSpeed = 10;
      cheatFlag = true;
      bossAlive = false;
      if (newGame) {
         // Clearing player makes createSprite load a fresh one.
         player = null;
         chapter = 1;
         currentTheme = 1;
         highScore = chapter;
         actors.clear();
         // On a new game the player is actors[0], the slot spawnLevelObjects keeps.
         actors.add(createSprite(15, startX, mapWidthBase * 24, (mapHeightBase + 1) * 24));
         bonus = 0;
         cycle = 1;
         cycleCounter = 0;
         cycleTarget = 6;
         checkpoint = 0;
         armorIndex = -1;
         equippedRing = -1;
         equippedHelm = -1;
         potionCount = 5;
         lastEquipped = -1;

         for(int item = itemCounts.length; --item >= 0; itemCounts[item] = 0) {
         }

         itemCounts[0] = 0;
         itemCounts[1] = 0;
         itemCounts[2] = 0;
         itemCounts[50] = 1;
         attackX = 25;
         attackY = 16;
         barScale = 27;
         levelBase = 18;

         int chapterIndex = chapterProgress.length;
         while(--chapterIndex >= 0) {
            chapterProgress[chapterIndex][0] = 0;
            chapterProgress[chapterIndex][1] = 0;
            chapterFlags[chapterIndex][0] = -1;
            chapterFlags[chapterIndex][1] = 0;
            chapterFlags[chapterIndex][2] = -1;
         }

         // Move every spawn point back to its start tile
         int stage = spawnPoints.length;
         // Entries 0 and 1 hold a tile row and column. Entries 3 and 2 become their pixel
         // positions, 24 px per tile.
         while(--stage >= 0) {
            int point = spawnPoints[stage].length;
            while(--point >= 0) {
               spawnPoints[stage][point][2] = spawnPoints[stage][point][1] * 24;
               spawnPoints[stage][point][3] = spawnPoints[stage][point][0] * 24;
               spawnPoints[stage][point][5] = 0;
            }
         }

         if (cheatMode) {
            chapter = 1;
            currentTheme = 1;
            highScore = 5;
            checkpoint = 11;
            itemCounts[61] = 1;
            potionCount = 50;
            // player is set here because createSprite(15, ...) above rebuilt it.
            player.money = 10000;
            player.level = 40;

            // Replay the stat growth of each level up to the cheat level
            int remaining = player.level;
            // This runs level - 1 times, once per level gained above 1: 39 passes for level 40.
            // Each pass adds 2 to levelBase and 3 to barScale.
            while(--remaining > 0) {
               levelBase += 2;
               player.attack = player.attack - (levelBase - 1) / 5 + levelBase / 5;
               player.defense = player.defense - (levelBase - 1) * 6 / 10 + levelBase * 6 / 10;
               barScale += 3;
               player.attack = barScale / 3 + barScale / 30 * (barScale / 30) + levelBase / 5;
            }

            attackX = player.attack + itemStats[11][2];
            attackY = player.attack + itemStats[11][1] * barScale / 350;
            // This adds 20 per level above 1, so level 40 gains 780.
            player.maxHp += (player.level - 1) * 20;
            player.hp = player.maxHp;
            // The threshold is the cube of the next level: level 40 needs 41*41*41 = 68921.
            player.nextExp = (player.level + 1) * (player.level + 1) * (player.level + 1);

            for(int item = 0; item < itemCounts.length; ++item) {
               // Only items below 15 and from 50 upward are filled to 3.
               if (item < 15 || item >= 50) {
                  itemCounts[item] = 3;
               }
            }
         }
      }

      if (loadSaved) {
         loadGame();
         // Wearing three parts of the same set gives a bonus; an old bonus is taken back first
         boolean fullSet;
         // The old set bonus is taken back when a full set of a different kind is worn, or when no
         // full set is worn but one was recorded. The same full set again skips this, since the
         // grants below assign fixed values and repeat harmlessly. With armorIndex, helm and ring
         // all -1 the test still counts as a full set; lastEquipped becomes -1 and no case
         // matches.
         if ((fullSet = armorIndex == equippedHelm && armorIndex == equippedRing) && lastEquipped >= 0 && armorIndex != lastEquipped || !fullSet && lastEquipped >= 0) {
            switch(lastEquipped) {
            case 0:
               player.speed = 8;
               break;
            case 1:
               attackRange = 4;
               break;
            case 2:
               config.range = 120;
               break;
            case 3:
               bonusEnabled = false;
               break;
            case 4:
               maxSlots = 3;
               break;
            default:
               break;
            }
         }

         if (fullSet) {
            lastEquipped = armorIndex;
            switch(armorIndex) {
            case 0:
               player.speed = 10;
               break;
            case 1:
               attackRange = 24;
               break;
            case 2:
               config.range = 240;
               break;
            case 3:
               bonusEnabled = true;
               break;
            case 4:
               maxSlots = 5;
               break;
            default:
               break;
            }
         }
      }

      // The theme is fixed by chapter here, after any loading: chapters 3 and 5 use 2, all others
      // 1.
      if (chapter != 3 && chapter != 5) {
         currentTheme = 1;
      } else {
         currentTheme = 2;
      }

      loadStage(chapter, currentTheme, mapWidthBase * 24, mapHeightBase * 24);
      if (!newGame || loadSaved || cheatMode) {
         // exitTable[chapter - 1] holds {row, column}, so chapter must be 1..5. x is the tile
         // centre and y is the bottom of the row below. For chapter 1, {1, 8}: x = 8*24+12 = 204,
         // y = 2*24+24 = 72.
         player.setPosition(exitTable[chapter - 1][1] * 24 + 12, (exitTable[chapter - 1][0] + 1) * 24 + 24);
         // A save taken with no hp resumes at full hp.
         if (player.hp <= 0) {
            player.hp = player.maxHp;
         }

         player.state = 1;
         attackX = player.attack + itemStats[checkpoint][2];
         attackY = player.attack + itemStats[checkpoint][1] * barScale / 350;
         viewX = getGapDistance(240, mapWidth, player.x);
         viewY = getGapDistance(320, mapHeight, player.y);
      }

   }

   private static void spawnLevelObjects() {
      int index;
      // Slot 0 is kept. Everything after it is dropped and the count forced to 1.
      for(index = 1; index < actors.count; ++index) {
         actors.remove(index);
      }

      actors.count = 1;
      inventory.clear();

      // Only the first value of each entry is cleared.
      for(index = mapData.length; --index >= 0; mapData[index][0] = 0) {
      }

      frameTime = 0;

      for(index = effects.length; --index >= 0; effects[index][4] = 0) {
         effects[index][0] = 0;
      }

      activeEffects = 0;
      hasPlayer = false;
      eventFlag = false;
      eventTimer = 0;
      int mapLayer = layer;
      int needsEffect5 = 0;
      int needsEffect6 = 0;

      for(int row = 0; row < map.rowCount(mapLayer); ++row) {
         for(int column = 0; column < map.columnCount(mapLayer); ++column) {
            // Objects stand at the horizontal centre and bottom edge of their tile. Column 3, row
            // 2 gives (84, 72).
            int spawnX = column * 24 + 12;
            int spawnY = row * 24 + 24;
            switch(map.tileAt(mapLayer, row, column)) {
            // Tile 15 only records a marker tile and its pixel corner; it spawns nothing.
            case 15:
               hasPlayer = true;
               markerRow = (byte)row;
               markerCol = (byte)column;
               markerX = markerCol * 24;
               markerY = markerRow * 24;
               break;
            case 20:
               actors.add(createSprite(23, randomBelow(4), spawnX, spawnY));
               break;
            case 21:
               actors.add(createSprite(21, randomBelow(4), spawnX, spawnY));
               break;
            case 22:
               actors.add(createSprite(24, randomBelow(4), spawnX, spawnY));
               break;
            case 23:
               actors.add(createSprite(25, randomBelow(4), spawnX, spawnY));
               needsEffect5 = 1;
               break;
            case 24:
               actors.add(createSprite(26, randomBelow(4), spawnX, spawnY));
               needsEffect6 = 1;
               break;
            case 25:
               actors.add(createSprite(28, randomBelow(4), spawnX, spawnY));
               break;
            case 26:
               actors.add(createSprite(27, randomBelow(4), spawnX, spawnY));
               break;
            case 27:
               actors.add(createSprite(22, randomBelow(4), spawnX, spawnY));
               break;
            case 28:
               actors.add(createSprite(16, randomBelow(4), spawnX, spawnY));
               break;
            default:
               break;
            }
         }
      }

      // The effect templates are built only when a monster that needs them is placed, and released
      // otherwise. Direction 0 matches no bounds case.
      if (needsEffect5 != 0) {
         effect5Template = createSprite(5, 0, 0, 0);
      } else {
         effect5Template = null;
      }

      if (needsEffect6 != 0) {
         effect6Template = createSprite(6, 0, 0, 0);
      } else {
         effect6Template = null;
      }

   }

   /**
    * Returns 1..range. Binary minus binds tighter than &, so the mask is range - 1, and the span
    * is complete and even only when range is a power of two: with 4, the mask 3 gives 0..3, then
    * +1 gives 1..4.
    */
   private static byte randomBelow(int range) {
      return (byte)((abs(random.nextInt()) & range - 1) + 1);
   }

   private static void setAnimation(Sprite sprite, int direction) {
      switch(sprite.type) {
      case 1:
         // Directions come in pairs sharing bounds: 1/2 upright, 3/4 sideways, then 5/6 and 7/8.
         // Any other type or direction keeps the current bounds.
         switch(direction) {
         case 1:
            sprite.setBounds(3, 6, 5, 12);
            break;
         case 2:
            sprite.setBounds(3, 6, 5, 12);
            break;
         case 3:
            sprite.setBounds(6, 3, 12, 5);
            break;
         case 4:
            sprite.setBounds(6, 3, 12, 5);
            break;
         case 5:
            sprite.setBounds(0, 6, 5, 10);
            break;
         case 6:
            sprite.setBounds(0, 6, 5, 10);
            break;
         case 7:
            sprite.setBounds(5, 6, 5, 10);
            break;
         case 8:
            sprite.setBounds(5, 6, 5, 10);
            break;
         default:
            break;
         }
         break;
      case 5:
         switch(direction) {
         case 1:
            sprite.setBounds(3, 10, 6, 15);
            break;
         case 2:
            sprite.setBounds(3, 12, 6, 14);
            break;
         case 3:
            sprite.setBounds(8, 4, 15, 6);
            break;
         case 4:
            sprite.setBounds(8, 4, 17, 4);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   private static Sprite createSprite(int type, int direction, int x, int y) {
      Sprite sprite;
      switch(type) {
      case 1:
         // Each template is loaded once on first use. Every sprite of that kind is a copy of it.
         if (config == null) {
            config = loadLevelData("jian", 5, 10);
            config.range = 120;
         }

         (sprite = config.copy()).init(x, y, true, 1, (byte)1, 9);
         setFlag(sprite, 1);
         setAnimation(sprite, direction);
         return sprite;
      case 2:
         if (monster1Template == null) {
            // monster1 and monster2 templates are shared with cases 21 and 22 under other sizes.
            // Whichever case loads first fixes the size the other then copies.
            monster1Template = loadLevelData("monster1", 9, 9);
         }

         (sprite = monster1Template.copy()).init(x, y, true, 2, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(4, 5, 9, 9);
         sprite.range = 120;
         sprite.baseStat = monsterStats[0][0];
         return sprite;
      case 3:
         if (monster2Template == null) {
            monster2Template = loadLevelData("monster2", 16, 24);
         }

         (sprite = monster2Template.copy()).init(x, y, true, 3, (byte)1, 6);
         setFlag(sprite, 1);
         sprite.setBounds(4, 4, 9, 9);
         sprite.variant = 3;
         sprite.range = 240;
         sprite.baseStat = monsterStats[1][0];
         return sprite;
      case 4:
      case 7:
         if (effect2Template == null) {
            effect2Template = loadLevelData("kt_effect2", 16, 24);
         }

         (sprite = effect2Template.copy()).init(x, y, true, 7, (byte)1, 9);
         setFlag(sprite, 1);
         sprite.type = type;
         return sprite;
      case 5:
         if (effect5Template == null) {
            effect5Template = loadLevelData("kt_effect5", 20, 20);
         }

         (sprite = effect5Template.copy()).init(x, y, true, 5, (byte)1, 9);
         setFlag(sprite, 1);
         setAnimation(sprite, direction);
         sprite.range = 120;
         sprite.baseStat = monsterStats[4][0];
         return sprite;
      case 6:
         if (effect6Template == null) {
            effect6Template = loadLevelData("kt_effect6", 28, 23);
         }

         (sprite = effect6Template.copy()).init(x, y, true, 6, (byte)1, 9);
         setFlag(sprite, 1);
         sprite.setBounds(8, 8, 16, 16);
         sprite.range = 144;
         sprite.baseStat = monsterStats[5][0];
         return sprite;
      case 8:
         if (effect3Template == null) {
            effect3Template = loadLevelData("kt_effect3", 16, 24);
         }

         (sprite = effect3Template.copy()).init(x, y, true, 8, (byte)1, 9);
         setFlag(sprite, 1);
         return sprite;
      case 12:
         if (effectTemplate == null) {
            effectTemplate = loadLevelData(stringTable[24], 30, 31);
         }

         (sprite = effectTemplate.copy()).init(x, y, true, 12, (byte)1, 9);
         setFlag(sprite, 1);
         sprite.type = type;
         return sprite;
      case 16:
         if (bossTemplate == null) {
            bossTemplate = loadLevelData("zhujiao", 16, 24);
         }

         (sprite = bossTemplate.copy()).applyStats(monsterStats[monsterStats.length - 1], monsterStats.length - 1);
         sprite.init(x, y, true, 16, (byte)1, 8);
         setFlag(sprite, 1);
         applyElement(sprite, "boss");
         sprite.setBounds(8, 24, 16, 24);
         return sprite;
      // Types 21 to 28 read monsterStats row type - 21, so monsterStats needs at least 8 rows. The
      // boss takes the last row.
      case 21:
         if (monster1Template == null) {
            monster1Template = loadLevelData("monster1", 9, 25);
         }

         (sprite = monster1Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 21, (byte)1, 1);
         setFlag(sprite, 1);
         sprite.setBounds(5, 25, 10, 20);
         return sprite;
      case 22:
         if (monster2Template == null) {
            monster2Template = loadLevelData("monster2", 25, 40);
         }

         (sprite = monster2Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 22, (byte)1, 0);
         setFlag(sprite, 2);
         sprite.setBounds(12, 40, 25, 40);
         return sprite;
      case 23:
         if (monster3Template == null) {
            monster3Template = loadLevelData("monster3", 20, 23);
         }

         (sprite = monster3Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 23, (byte)1, 2);
         setFlag(sprite, 1);
         sprite.setBounds(10, 23, 20, 23);
         return sprite;
      case 24:
         if (monster3DTemplate == null) {
            monster3DTemplate = loadLevelData("monster3_D", 20, 23);
         }

         (sprite = monster3DTemplate.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 24, (byte)1, 2);
         setFlag(sprite, 1);
         sprite.setBounds(10, 23, 20, 23);
         return sprite;
      case 25:
         if (monster5Template == null) {
            monster5Template = loadLevelData("monster5", 22, 25);
         }

         (sprite = monster5Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 25, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(10, 25, 20, 25);
         return sprite;
      case 26:
         if (monster6Template == null) {
            monster6Template = loadLevelData("monster6", 16, 24);
         }

         (sprite = monster6Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 26, (byte)1, 0);
         setFlag(sprite, 2);
         sprite.setBounds(12, 24, 24, 24);
         return sprite;
      case 27:
         if (monster7Template == null) {
            monster7Template = loadLevelData("monster7", 24, 24);
         }

         (sprite = monster7Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 27, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(12, 24, 24, 24);
         return sprite;
      case 28:
         if (monster8Template == null) {
            monster8Template = loadLevelData("monster8", 24, 24);
         }

         (sprite = monster8Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 28, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(12, 24, 24, 24);
         return sprite;
      default:
         // The player is never copied. This one instance is re-initialised and its attributes
         // reset on every call, so only one player exists.
         if (player == null) {
            player = loadLevelData("zhujiao", 16, 24);
         }

         player.setAttributes(11, 5, 90, 1, 0, 120, 0, 0, 8, 0);
         player.init(x, y, true, 15, (byte)direction, 8);
         setFlag(player, 1);
         player.setBounds(8, 24, 16, 24);
         return player;
      }
   }

   // Fills the empty second value of every six-value frame entry with the id looked up for the name
   private static void applyElement(Sprite sprite, String name) {
      byte element = (byte)indexOfId(hashName(name));
      int animation = sprite.frameData.length;

      while(--animation >= 0) {
         // Frame data is read in groups of six. Trailing values beyond a multiple of six are not
         // touched.
         int part = sprite.frameData[animation].length / 6;

         while(--part >= 0) {
            if (sprite.frameData[animation][part * 6 + 1] == 0) {
               sprite.frameData[animation][part * 6 + 1] = element;
            }
         }
      }
   }

   private static final void updateMenu() {
      hasSave = true;
      // Up and down move the selection; entry 2 is skipped while there is no save
      if ((keyState & 16) != 0) {
         // The selection wraps within 1..7 in both directions.
         mainMenuSelection = --mainMenuSelection > 0 ? mainMenuSelection : 7;
         // Entry 2 needs hasSave2, so both directions step past it when that is false.
         if (!hasSave2 && mainMenuSelection == 2) {
            --mainMenuSelection;
         }
      } else if ((keyState & 64) != 0) {
         mainMenuSelection = ++mainMenuSelection > 7 ? 1 : mainMenuSelection;
         if (!hasSave2 && mainMenuSelection == 2) {
            ++mainMenuSelection;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(5388684);
      graphics.fillRect(0, 0, 240, 320);
      // Anchor 3 is HCENTER|VCENTER, so the image is centred on the 240x320 screen.
      graphics.drawImage(backgroundImage, 120, 160, 3);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      // The black bar stays centred on the band from 257 to 287 as it grows. At height 10 it
      // starts at y = 257+10 = 267.
      graphics.fillRect(0, 257 + (30 - fadeHeight >> 1), fadeWidth, fadeHeight);
      // The bar grows 10 px per frame up to 30, so it needs three frames. Menu input is read only
      // after that.
      if (fadeHeight < 30) {
         if ((fadeHeight += 10) > 30) {
            fadeHeight = 30;
         }

      } else {
         graphics.setClip(95, 265, 49, 16);
         // Under the 49x16 clip, the label strip is raised 16 px per entry, so only the selected
         // label shows. Selection 3 draws the strip at y = 265-32 = 233.
         graphics.drawImage(images2[25], 95, 265 - (mainMenuSelection - 1) * 16, 20);
         drawSprite(images2[19], 0, 0, 15, 11, 75, 267, 0);
         drawCursorAt(150, 267);
         // Mask 4128 is bits 32 and 4096, so either key confirms.
         if ((keyState & 4128) != 0) {
            if (mainMenuSelection == 1) {
               resetGame(true, false);
               gameState = 26;
               setText("被众天神视为异类，并贬入魔界的坠落天使莉莉斯，在经受了魔界的恐怖洗礼之后，发誓要回到天庭复仇。然而，她并不具备穿梭于各界的能力，因此，只有唯一一个方法才能让她回到天庭，那就是极天五界，一个连通魔、人、神三界的奇异世界，莉莉斯的复仇之路，开始了。");
               layoutText(defaultFont, 4, 205, 270);
               cameraMode = 1;
               if (cheatMode) {
                  highScore = 5;
               }

               resetInput(2);
               mainMenuSelection = 1;
            } else if (mainMenuSelection == 2) {
               resetGame(true, true);
               gameState = 12;
               resetInput(2);
               mainMenuSelection = 1;
            } else if (mainMenuSelection == 3) {
               stopMusic();
               (new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.mainScreen)).open(132);
            } else if (mainMenuSelection == 4) {
               gameState = 4;
               resetInput(2);
               subMenuSelection = 1;
               hasSave = true;
            } else if (mainMenuSelection == 5) {
               subMenuSelection = 1;
               gameState = 5;
               hasSave = true;
            } else if (mainMenuSelection == 6) {
               loadTextWithFont("/script.txt", 1, defaultFont, 1, 220, 290);
               cameraMode = 1;
               gameState = 6;
            } else if (mainMenuSelection == 7) {
               closeMusic();
               resetDrawState();
            }

            // Zeroing the height replays the bar's opening after any confirm.
            fadeHeight = 0;
         }

         handleKeys(keyState);
         if (cheatMode) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            // Anchor 68 is BOTTOM|LEFT, placing the text on the bottom-left corner.
            graphics.drawString("cheat", 0, 320, 68);
         }

      }
   }
}
