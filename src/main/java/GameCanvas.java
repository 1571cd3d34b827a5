/*
 * Runs a complete tile-based action game on one full-screen canvas, with every piece of state held
 * in static fields. A thread started by the constructor calls repaint and serviceRepaints about
 * every 80 ms; paint turns the raw key bits into a mask of keys newly pressed this frame and
 * dispatches on gameState to one routine that both draws a screen and reacts to keys, often by
 * changing gameState. In the play state, updateSprites spawns queued sprites from projectileQueue,
 * moves shots and actors, resolves hits and rebuilds the draw order, and then renderFrame draws
 * the map, sprites and status. Stats, prices, quests, chests and exits come from constant tables,
 * text comes from a resource laid out into lines and pages, and progress is kept in three
 * RecordStore records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas. All game state lives in static fields. Directions used throughout are 1
 * down, 2 up, 3 left, 4 right, 5 up-right, 6 down-right, 7 up-left and 8 down-left, with y growing
 * downward.
 * 
 * 游戏画板的类
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Loop condition of run; quitGame clears it, after which run leaves its loop and asks the
     * MIDlet to destroy itself.
     */
    public static boolean running = true;
    /**
     * Set by pause; resume clears it and makes this canvas the current displayable again before
     * repainting.
     */
    public static boolean paused;
    /**
     * Starts true so that nothing is drawn before run calls endLoading; quitGame sets it again so
     * no further frame draws.
     */
    public static boolean paintLocked = true;
    /**
     * Mask bits (see keyToMask) of the key currently down. keyPressed assigns instead of OR-ing,
     * so a new press replaces any bits that were still held.
     */
    public static int heldKeys;
    /**
     * Bits of keys released before any frame saw them. paint computes keyState before it acts on
     * this value, so a tap shorter than one frame still counts as exactly one press.
     */
    public static int pendingReleases;
    /**
     * heldKeys as they were at the previous frame. Besides the edge test in paint, the hero's
     * walking reads it as the held state, so keeping a direction key down keeps the hero moving.
     */
    public static int seenKeys;
    /**
     * Keys that went down since the previous frame. Nearly every screen reads only this value, so
     * each press acts once however long the key is held.
     */
    public static int keyState;
    /**
     * Loops during which keyPressed is ignored. run decrements it once per loop and resetInput
     * sets it, which keeps a press that changed screens from also acting on the next screen.
     */
    public static int inputLockFrames;
    /**
     * Screen that paint dispatches to: 0 splash, 2 loading, 3 title, 4 music, 5 help list, 6..10
     * text pages, 12 play, 14 merchant menu, 15 shop, 16 sell, 18 travel, 19 status, 20 equipment,
     * 21 pause menu, 22 equipment list, 24 quest log, 25 teleport, 26 intro text.
     */
    public static int gameState = 0;
    /**
     * Valid only inside paint, which stores the current context here and clears it at the end of
     * the frame.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Font defaultFont = Font.getDefaultFont();
    /**
     * While true in state 12, sprites stop updating and the keys go to the ring menu or to an open
     * dialog instead of the hero.
     */
    public static boolean		gamePaused;
    /**
     * Counts splash frames; updateSplash changes images at frames 0, 18 and 36.
     */
    private static int frame;
   /**
    * Selection of the title menu (1..7) and of the in-game ring menu (1..4).
    */
   private static int mainMenuSelection = 1;
	/**
	 * 1-based selection shared by the help list, the music screen, the merchant menu and the
	 * equipment category screen.
	 */
	private static int subMenuSelection = 1;
    /**
     * 1-based row within the current list page, shared by the list screens and the simple vertical
     * menus.
     */
    private static int listSelection      = 1;
    /** 当前文本页码（从1开始）。 */
    private static int			page		= 1;
    /**
     * Splash pictures, allocated on the first splash frame and dropped when loading starts.
     */
    private static Image[] splashImages;
	/**
	 * 游戏图片
	 */
	public static Image[]    gameImages;	
    /**
     * hashName of each resourcePaths entry, stored at the same index as its image in gameImages;
     * indexOfId maps a hash back to that index.
     */
    private static int[] idTable;
    /**
     * Names of the PNG files loaded into gameImages in this order. Code addresses gameImages by
     * fixed index (18 for digits and small glyphs, 17 for icons and panel pieces, 19 for the
     * cursor, 20 for item icons, 25 for title labels), so entries must not be reordered.
     */
    private static String[] resourcePaths = {"zhujiao", "jian", "mosnter_1", "mosnter_2", "monster_3", "mosnter_4", "monster_5",
            "monster_6", "monster_7", "monster_8", "kt_effect1", "kt_effect2", "kt_effect3", "kt_effect5", "kt_effect6",
            "boss", "NPC", "bujian", "bujian2", "sa", "tubiao", "box", "exit", "yingzi", "shengji", "w1"};
    /**
     * Four merchant menu options in the order drawZoneMenu acts on them: 1 opens state 15, 2 state
     * 16, 3 runs the side quest, 4 opens state 25.
     */
    private static final String[] menuOptions          = {"\u4E70", "\u5356", "\u4EFB\u52A1", "\u4F20\u9001"};
	/**
	 * Six pause menu entries; drawSystemMenu acts on their 1-based position, so the order here is
	 * part of the behavior.
	 */
	private static final String[] systemMenuItems  = { "继续", "保存", "回城", "设置", "帮助", "主界面" };
    /** 帮助菜单的各项标题。 */
    private static final String[]	helpTitles		=
            {
                "\u6e38\u620f\u7b80\u4ecb"	,
                "\u73a9\u6cd5\u6307\u5357"	,
                "\u64cd\u4f5c\u8bf4\u660e"	,
                "\u5236\u4f5c"	,
            };
    /**
     * One name per zone, read as zoneNames[chapter - 1] on the travel screen.
     */
    private static String[] zoneNames = {"\u96ea\u6781\u754c", "\u6b7b\u708e\u754c", "\u6697\u5ca9\u754c",
            "\u70bd\u6c99\u754c", "\u751f\u6b7b\u754c"};
    /**
     * Five equipment set names, indexed by set number: armorIndex, glovesIndex, bootsIndex, or an
     * armor item id divided by 3.
     */
    private static String[] setNames = {"\u98de\u6bdb\u817f", "\u8fdc\u53e4\u795e\u529b", "\u5929\u4f7f\u4e4b\u773c",
            "\u51b0\u51bb\u6c34\u6676", "\u5723\u7bad\u795d\u798f"};
    /**
     * Twelve weapon names, indexed by weaponIndex or by a weapon item id minus 50.
     */
    private static String[] weaponNames = {"\u6728\u5f13", "\u590d\u5408\u5f13", "\u56db\u7ffc\u5f13",
            "\u6697\u9ed1\u4e4b\u5f13", "\u56de\u98ce\u4e4b\u5f13", "\u5927\u5730\u4e4b\u5f13",
            "\u62c9\u8d5b\u65af\u5f13", "\u55dc\u8840\u9b54\u5f13", "\u897f\u591a\u4e4b\u5f13", "\u6551\u8d4e",
            "\u70bc\u72f1\u4ea1\u7075", "\u795e\u4e4b\u5486\u54ee"};
	/**
	 * Slot labels for categories 1..4 of the equipment screens, read as
	 * equipLabels[subMenuSelection - 1]; rollDrop also uses entries 1..3 with their last character
	 * removed.
	 */
	private static String[] equipLabels = {"武器:","铠甲:" , "手套:" , "靴子:"};
    /**
     * Set bonus descriptions shown as tooltips: entries 0..4 belong to the five sets and the last
     * one to weapon row 7 (tooltip id -1).
     */
    private static String[] bonusTexts = {"\u5957\u88c5\u52a0\u6210\uff1a\u901f\u5ea6\u63d0\u534730%",
            "\u5957\u88c5\u52a0\u6210\uff1a\u589e\u52a0\u51fb\u9000\u8ddd\u79bb",
            "\u5957\u88c5\u52a0\u6210\uff1a\u589e\u52a0100%\u5f13\u7bad\u5c04\u7a0b",
            "\u5957\u88c5\u52a0\u6210\uff1a\u51cf\u7f13\u654c\u4eba\u79fb\u52a8\u901f\u5ea6",
            "\u5957\u88c5\u52a0\u6210\uff1a\u589e\u52a0\u5f13\u7bad\u6570\u91cf",
            "\u5438\u6536\u654c\u4eba\u9c9c\u8840\u6210\u957f\u7684\u9b54\u5f13"};
    /**
     * Pop-up texts picked by column 4 of chestTable when openChest opens a chest; applyDamage
     * shows the last entry when the hero dies.
     */
    private static String[] messageText = {"\u83b7\u5f973000\u91d1\u5e01\uff01", "\u83b7\u5f973000\u91d1\u5e01\uff01",
            "\u83b7\u5f973000\u91d1\u5e01\uff01", "\u83b7\u5f97\u5929\u4f7f\u4e4b\u773c\u94e0\u7532\uff01",
            "\u83b7\u5f97\u5929\u4f7f\u4e4b\u773c\u624b\u5957\uff01",
            "\u83b7\u5f97\u5929\u4f7f\u4e4b\u773c\u9774\u5b50\uff01", "\u83b7\u5f97\u8840\u74f610\u4e2a\uff01",
            "\u83b7\u5f97500\u91d1\u5e01\uff01", "\u83b7\u5f97\u5929\u4f7f\u4e4b\u773c\u9774\u5b50\uff01",
            "\u83b7\u5f97\u4e00\u5757\u70e4\u8089\uff01", "\u83b7\u5f97\u55dc\u8840\u9b54\u5f13\uff01",
            "\u83b7\u5f97\u4e00\u5757\u70e4\u8089\uff01", "\u83b7\u5f97\u4e00\u5757\u70e4\u8089\uff01",
            "\u83b7\u5f97\u4e00\u5757\u70e4\u8089\uff01", "\u83b7\u5f972000\u91d1\u5e01\uff01",
            "\u83b7\u5f97\u5723\u7bad\u795d\u798f\u5957\u88c5\uff01", "\u83b7\u5f97\u60c5\u4e66\uff01",
            "\u4e0d\u8981\u6c14\u9981\uff0c\u7ee7\u7eed\u6218\u6597\u5427\uff01"};
    /**
     * One row per side quest type (0 set, 1 three weapons, 2 kills). Columns 0 and 1 wrap the
     * target name in the offer, column 2 is the reward text, columns 3 and 4 wrap the reminder. A
     * backslash followed by p inside these strings is read by layoutText as a page break.
     */
    private static String[][] questDialogs = {{"\u6211\u73b0\u5728\u9700\u8981\u4e00\u5957",
            "\uff0c\u5982\u679c\u4f60\u80fd\u7ed9\u6211\u5f04\u4e00\u5957\u6765\u7684\u8bdd\uff0c\u6211\u4f1a\u7ed9\u4f60\u4e00\u70b9\u597d\u5904\u7684\u3002",
            "\u6ca1\u9519\uff0c\u5c31\u662f\u8fd9\u5957\uff0c\u592a\u597d\u4e86\uff0c\u975e\u5e38\u611f\u8c22\u4f60\u7684\u5e2e\u52a9\uff0c\u7528\u6211\u7684\u80fd\u529b\uff0c\u7ed9\u4f60\u63d0\u5347\u7b49\u7ea7\u3002\\p\u63d0\u53471\u4e2a\u4eba\u7269\u7b49\u7ea7",
            "\u6211\u8981", "\u2026\u2026"},
            {"\u54ce\uff0c\u524d\u4e24\u5929\u6709\u4e2a\u5bb6\u4f19\u95ee\u6211\u6709\u6ca1\u6709",
            "\u5356\uff0c\u6070\u597d\u5f53\u65f6\u6ca1\u6709\u8d27\uff0c\u767d\u767d\u4e22\u5931\u4e86\u4e00\u7b14\u751f\u610f\uff0c\u5982\u679c\u4f60\u80fd\u518d\u5e2e\u6211\u5f04\u4e09\u628a\u8fc7\u6765\uff0c\u5145\u5b9e\u4e00\u4e0b\u6211\u7684\u5e93\u5b58\uff0c\u6211\u613f\u610f\u7ed9\u4f60\u4e00\u4e9b\u62a5\u916c",
            "\u5f88\u597d\uff0c\u5c31\u662f\u8fd9\u4e09\u628a\uff0c\u8ba9\u6211\u6765\u7ed9\u4f60\u70b9\u5c0f\u5956\u52b1\u5427\u3002\\p\u751f\u547d\u6c38\u6052+20",
            "\u4e09\u628a\uff0c\u6211\u53ea\u8981\u4e09\u628a", ""},
            {"\u53ef\u6076\u7684\u602a\u7269\uff0c\u8001\u662f\u6765\u9a9a\u6270\u6211\uff0c\u5bb3\u6211\u6ca1\u751f\u610f\u4e0a\u95e8\u3002\u4f60\u613f\u610f\u5e2e\u6211\u6740\u6b7b30\u4e2a\u672c\u754c\u7684\u602a\u7269\u5417\uff1f\u6709\u62a5\u916c\u7684\u54e6\u3002",
            "",
            "\u4e86\u4e0d\u8d77\uff0c\u4f60\u7684\u786e\u5f88\u5389\u5bb3\u554a\u3002\u54c8\u54c8\uff01\u54e6\uff0c\u5dee\u70b9\u5fd8\u4e86\uff0c\u8fd9\u662f\u4f60\u7684\u62a5\u916c\u3002\\p\u9632\u5fa1\u529b\u6c38\u6052+3",
            "30\u4e2a\uff0c\u5e2e\u6211\u6740\u6b7b30\u4e2a\u602a\uff0c\u5c31\u6709\u62a5\u916c\u4e86\u54e6\u3002", ""}};
    /**
     * One main quest line per zone, added to the quest log while chapterProgress[i][0] is 1.
     */
    private static String[] mainQuestNames = {"\u6536\u96c610000\u5143\u7ed9\u8d2a\u5a6a\u5546\u4eba\u201c\u82ad\u82ad\u62c9\u201d\u3002",
            "\u6536\u96c6\u201c\u5929\u4f7f\u4e4b\u773c\u5957\u88c5\u201d\u7ed9\u5ac9\u5992\u5546\u4eba\u201c\u743c\u65af\u201d\u3002",
            "\u66ff\u6124\u6012\u5546\u4eba\u201c\u6851\u5207\u65af\u201d\u6d88\u706d30\u53ea\u602a\u7269\u3002",
            "\u5e2e\u52a9\u8d2a\u98df\u5546\u4eba\u201c\u82cf\u62c9\u201d\u627e\u5230\u56db\u5feb\u70e4\u8089\u3002",
            "\u66ff\u7231\u6b32\u5546\u4eba\u201c\u59ae\u59ec\u201d\u627e\u5230\u5979\u7684\u60c5\u4e66\u3002"};
    /**
     * Side quest labels indexed by the quest type stored in chapterFlags[i][0].
     */
    private static String[] taskNames    = {"\u6536\u96C6\u4E00\u5957", "\u6536\u96C6\u4E09\u628A", "\u6740\u6B7B30\u53EA\u672C\u754C\u602A\u7269"};
    /**
     * One merchant name per zone; shown as the merchant menu title and as the destinations of the
     * teleport list.
     */
    private static String[] merchantNames    = {"\u82AD\u82AD\u62C9", "\u743C\u65AF", "\u6851\u5207\u65AF", "\u82CF\u62C9", "\u59AE\u59EC"};
    // Width of a four-character sample in the default font
    private static int sampleTextWidth = defaultFont.stringWidth("\u6d4b\u8bd5\u7528\u4f8b");
    /**
     * A single TileMap reused for every stage; loadStage releases and reloads it.
     */
    public static TileMap map;
	/**
	 * Camera offset in map pixels, subtracted from every map coordinate when drawing;
	 * getViewOffset keeps it inside the map.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * 地图宽度
	 */
	public static int        	mapWidth;
	/**
	 * 地图高度
	 */
	public static int        	mapHeight;
    /**
     * These sizes are not used by drawPressAnyKey or menuBarWidth, which write 240 and 320 as
     * literals, so changing them here leaves those places unchanged.
     */
    public static int screenWidth = 240;
    /**
     * Passed to drawLayer as the visible height when the extra map layers are drawn.
     */
    public static int screenHeight = 320;
    public static int chapter;               // Current zone, 1-based
   /**
    * Stage within the zone; together with chapter it names the map resource loaded by loadStage,
    * such as /3-2.j10.
    */
   public static int currentStage;
    /**
     * Map layer whose tiles drive collision, spawns, the merchant cell and chests; loadStage picks
     * it per zone.
     */
    public static int layer;
    /**
     * Extra map layers drawn behind and in front of the sprites; renderFrame skips a layer whose
     * id is 0 or less.
     */
    public static int backLayerId;
    public static int frontLayerId;
    public static int furthestChapter;             // Furthest zone reached
    /**
     * Short-lived sprites: hero arrows, enemy missiles, melee strikes and hit animations, all
     * spawned from projectileQueue.
     */
    public static SpriteList shots;
    /**
     * Actors of the stage. Index 0 is always the hero and enemies follow; spawnLevelObjects
     * rebuilds everything from index 1 on at each stage load.
     */
    public static SpriteList actors;
    /**
     * The hero. createSprite returns this same object for type 15, so it is also actors.get(0).
     */
    private static Sprite player;
   /**
    * Templates loaded on first use by createSprite; every spawned sprite of a type is a copy of
    * its template.
    */
   private static Sprite arrowTemplate;
   private static Sprite effect5Template;
   private static Sprite effect3Template;
   private static Sprite effect2Template;
   private static Sprite effect6Template;
    /**
     * One sprite drawn once for every exit of the current stage; drawExitArrows moves it between
     * exits.
     */
    private static Sprite exitArrow;
   private static Sprite monster8Template;
   private static Sprite monster7Template;
   private static Sprite bossTemplate;
   private static Sprite monster6Template;
   private static Sprite monster5Template;
   private static Sprite monster2Template;
   private static Sprite monster3Template;
   private static Sprite monster3DTemplate;
   private static Sprite monster1Template;
   private static Sprite levelUpTemplate;
	/**
	 * Pixels a hit enemy is pushed back: 4 normally, 24 while set 1 is complete.
	 */
	private static int knockback = 4;
	/**
	 * Arrows per volley and target slots in use: 3 normally, 5 while set 4 is complete.
	 */
	private static int maxSlots = 3;
	/**
	 * While true, hits slow enemies down instead of pushing them back (the set 3 bonus).
	 */
	private static boolean slowEnemies;
	/**
	 * Hero position recorded in the actor pass; type 12 sprites follow the hero's movement from it
	 * during the next frame's shot pass.
	 */
	private static int lastHeroX;
	private static int lastHeroY;
   /**
    * Set when the hero's hp reaches 0; closing the death dialog then applies the death penalty and
    * respawns the hero.
    */
   private static boolean heroDied;
   /**
    * Start tile row and column and the start facing, used for a new hero and passed to loadStage
    * on every reset.
    */
   private static int startRow = 13;
   private static int startColumn = 5;
   private static byte startDirection = 2;
   /**
    * Merchant cell of the current stage, found by spawnLevelObjects from tile 15; merchantX and
    * merchantY are its top-left pixel.
    */
   private static boolean hasMerchant;
   private static byte merchantRow;
   private static byte merchantCol;
   private static int merchantX;
   private static int merchantY;
	/**
	 * 弹道表中已占用的条目数
	 */
	public static int       	projectileCount;
    /**
     * Pending sprite spawns, rows of 8 shorts: [0] flags (2 pending, 1 spent), [1] source actor,
     * [2] target actor or -1, [3] frames of delay, [4] sprite type, [5] direction, [6] and [7] a
     * fallback position.
     */
    public static short[][] projectileQueue;
    /**
     * One stats row per enemy kind: rows 0..7 for actor types 21..28 (row = type - 21) and row 8
     * for the type 16 boss. Column 0 is the attack, columns 1 and 3 give the experience reward
     * (col1 + col3 squared, times 3) and column 8 the gold; whole rows also go to applyStats. Row
     * 0 thus yields (5 + 25) * 3 = 90 experience and 50 gold.
     */
    private static int[][] monsterStats = {{17, 5, 120, 5, 132, 120, 16, 3, 50}, {80, 30, 1800, 35, 132, 120, 16, 0, 350},
            {12, 3, 45, 3, 132, 24, 6, 5, 50}, {25, 7, 300, 10, 132, 24, 6, 4, 100},
            {40, 12, 500, 15, 132, 120, 16, 3, 150}, {47, 20, 900, 20, 132, 144, 6, 0, 200},
            {50, 25, 1300, 25, 132, 96, 24, 0, 250}, {60, 35, 2500, 30, 132, 24, 6, 7, 300},
            {90, 100, 10000, 45, 132, 240, 16, 6, 0}};
	/**
	 * Damage of an arrow shot at the hero, 90 from row 8.
	 */
	private static final int bossArrowDamage = monsterStats[8][0];
	/**
	 * Damage of an expanding ring, 50 from row 6.
	 */
	private static final int ringDamage = monsterStats[6][0];
    /**
     * Created in loading step 3; nothing that draws random numbers runs before that step.
     */
    private static Random random;
	/**
	 * Output of adjustPosition: the spawn point computed from an anchor sprite.
	 */
	private static int focusX;
	private static int focusY;
	/**
	 * 绘制顺序表
	 */
	public static int[][]    	drawOrder;
	/**
	 * Number of filled columns in drawOrder; drawOrderActors says how many of them, at the front,
	 * are actors.
	 */
	public static int drawOrderCount;
	public static int drawOrderActors;
	/**
	 * One row per arrow target slot: {actor index or -1, x distance, y distance}, kept nearest
	 * first by queueTarget. resetGame allocates 5 rows so a maxSlots of 5 fits.
	 */
	private static int[][] slotBuffer;
	/**
	 * Read position in slotBuffer during one volley, and the last slot that held a target.
	 */
	private static int slotCursor;
	private static int slotLast;
    /**
     * Border piece list built by buildBorderPoints for the 24 by 24 portrait frame of the status
     * bars.
     */
    private static int[][] portraitFrame;
	private static int       	portraitWidth;
	private static int       	portraitHeight;
    private static int[][] backdrop;           // Fullscreen background graphic
    private static int[][] leftPanel;          // Left trade panel background
    private static int[][] rightPanel;    // Right trade panel background
    private static int[][] bottomPanel;        // Bottom trade panel background
    private static int[][] headerPanel;
    private static int[][] hudPanel;
    /**
     * Frames the HUD box rests once it has slid in; updateGame counts it down.
     */
    public static int			hudTimer;
    public static boolean		hudShown;
    /** 人物信息框的 Y 坐标。 */
    public static int			hudY;
	/**
	 * Levels gained by the last checkLevelUp, and the animation state drawLevelUp steps through.
	 */
	private static int       	levelUpCount;
	private static boolean   	levelUpShown;
	private static int       	levelUpRows;
	private static int       	levelUpFrame;
	private static int       	levelUpTimer;
    /**
     * Exits per zone, one row of 13 shorts: [0] stage, [1] top row, [2] left column, [3] height
     * and [4] width in tiles, [5] and [6] destination row and column, [7] destination zone, [8]
     * destination stage, [9] side of the exit arrow, [10] 2 when the main quest must be done, [11]
     * and [12] the arrow's saved frame. Loading step 8 turns [1]..[4] into pixel bounds in place;
     * the first row then covers x 336..360 and y 288..336.
     */
    private static short[][][] portalTable = {{{1, 12, 14, 2, 1, 12, 1, 1, 2, 4, 0, 0, 0},
            {2, 12, 0, 2, 1, 12, 13, 1, 1, 3, 0, 0, 0}, {2, 11, 14, 2, 1, 12, 1, 1, 3, 4, 0, 0, 0},
            {3, 11, 0, 2, 1, 12, 13, 1, 2, 3, 0, 0, 0}, {3, 0, 6, 1, 3, 13, 7, 2, 1, 2, 2, 0, 0}},
            {{1, 14, 6, 1, 3, 1, 7, 1, 3, 1, 1, 0, 0}, {1, 0, 0, 1, 3, 13, 1, 2, 2, 2, 0, 0, 0},
            {2, 14, 0, 1, 3, 1, 1, 2, 1, 1, 0, 0, 0}, {2, 2, 14, 3, 1, 3, 1, 2, 3, 4, 0, 0, 0},
            {3, 2, 0, 3, 1, 3, 13, 2, 2, 3, 0, 0, 0}, {3, 1, 7, 1, 1, 13, 7, 3, 1, 2, 2, 0, 0}},
            {{1, 14, 7, 1, 1, 2, 7, 2, 3, 1, 1, 0, 0}, {1, 6, 0, 2, 1, 6, 13, 3, 2, 3, 0, 0, 0},
            {1, 1, 0, 2, 1, 1, 13, 3, 2, 3, 0, 0, 0}, {2, 6, 14, 2, 1, 6, 1, 3, 1, 4, 0, 0, 0},
            {2, 1, 14, 2, 1, 1, 1, 3, 1, 4, 0, 0, 0}, {2, 0, 8, 1, 2, 13, 8, 3, 3, 2, 0, 0, 0},
            {2, 0, 4, 1, 3, 13, 5, 3, 3, 2, 0, 0, 0}, {2, 0, 0, 1, 3, 13, 1, 3, 3, 2, 0, 0, 0},
            {3, 14, 8, 1, 2, 1, 9, 3, 2, 1, 0, 0, 0}, {3, 14, 4, 1, 3, 1, 5, 3, 2, 1, 0, 0, 0},
            {3, 14, 0, 1, 3, 1, 1, 3, 2, 1, 0, 0, 0}, {3, 1, 7, 1, 1, 13, 7, 4, 1, 2, 2, 0, 0}},
            {{1, 14, 7, 1, 1, 2, 7, 3, 3, 1, 1, 0, 0}, {1, 7, 14, 2, 1, 7, 1, 4, 3, 4, 0, 0, 0},
            {1, 4, 0, 2, 1, 4, 13, 4, 2, 3, 0, 0, 0}, {1, 0, 6, 1, 3, 13, 7, 5, 1, 2, 2, 0, 0},
            {2, 4, 14, 2, 1, 5, 1, 4, 1, 4, 0, 0, 0}, {3, 7, 0, 2, 1, 7, 13, 4, 1, 3, 0, 0, 0}},
            {{1, 14, 6, 1, 3, 1, 7, 4, 1, 1, 1, 0, 0}, {1, 0, 2, 1, 1, 13, 2, 5, 2, 2, 0, 0, 0},
            {2, 14, 2, 1, 1, 1, 2, 5, 1, 1, 0, 0, 0}, {2, 0, 3, 1, 1, 13, 1, 5, 3, 2, 0, 0, 0},
            {3, 14, 1, 1, 1, 1, 3, 5, 2, 1, 0, 0, 0}}};
    /**
     * Row of portalTable[chapter - 1] chosen by canEnterStage and read by updateTravel.
     */
    private static int portalIndex;
    private static int travelStep;           // Scene transition animation step
    /**
     * Frame counter of the ring menu blink, cycling 1..4.
     */
    private static int blinkFrame;
	/**
	 * Equipped weapon row 0..11; armorIndex, bootsIndex and glovesIndex hold a set number 0..4, or
	 * -1 for an empty slot.
	 */
	private static int weaponIndex;
	private static int armorIndex;
	private static int bootsIndex;
	private static int glovesIndex;
    /**
     * Potions carried; the shop stops selling more at 99.
     */
    private static int			potionCount;
   /**
    * Set whose full-set bonus is in effect, or -1. Kept so that exactly that bonus can be undone
    * when the set is broken.
    */
   private static int activeSetBonus = -1;
    /**
     * Border piece list of the 240 by 80 dialog panel.
     */
    private static int[][] dialogBox;
    /**
     * While true, updateGame draws the dialog text over the world and routes paging keys to it.
     */
    private static boolean		dialogOpen;
	/**
	 * Set when a merchant script is shown, so that closing that dialog opens the merchant menu.
	 */
	private static boolean exitPending = false;
    private static byte[][] chapterProgress; // Main quest progress flags per chapter
    private static byte[][] chapterFlags;    // Side quest progress flags per chapter
    /**
     * Chests per zone, rows {tile row, tile column, x, y, message index, opened, stage}. resetGame
     * fills x and y from the tile and clears the opened flag; only column 5 is saved.
     */
    private static int[][][] chestTable = {{{8, 8, 0, 0, 0, 0, 1}, {2, 12, 0, 0, 1, 0, 2}, {8, 2, 0, 0, 2, 0, 3}},
            {{6, 14, 0, 0, 3, 0, 2}, {2, 7, 0, 0, 4, 0, 2}, {14, 8, 0, 0, 5, 0, 3}},
            {{1, 4, 0, 0, 6, 0, 1}, {6, 1, 0, 0, 7, 0, 2}, {2, 11, 0, 0, 8, 0, 3}},
            {{8, 11, 0, 0, 9, 0, 1}, {5, 3, 0, 0, 10, 0, 1}, {5, 10, 0, 0, 11, 0, 2}, {13, 2, 0, 0, 12, 0, 2},
            {0, 14, 0, 0, 13, 0, 3}, {6, 7, 0, 0, 14, 0, 3}}, {{13, 4, 0, 0, 15, 0, 1}, {8, 7, 0, 0, 16, 0, 2}}};
    /**
     * Enemies killed in total; the score submitted on winning is ten times this count.
     */
    private static int			totalKills;
    /**
     * Name drawn by the pick-up notice after a drop, and the notice's visibility, frame count and
     * current y.
     */
    private static String		hintText;
    private static boolean		hintVisible;
    private static int			hintFrame;
    private static int			hintY;
    private static int			hintRestY	= 30;
    private static int			hintStartY	= hintRestY + 20;
    private static int			hintSpeed	= 2;
    /**
     * Indices 0..47 hold three slot pieces per group (matching armorIndex*3, glovesIndex*3+1 and
     * bootsIndex*3+2), and 50..61 hold items.
     */
    private static byte[] itemCounts = new byte[69];
	/**
	 * 1-based page of the list screen that is open.
	 */
	private static int listPage;
   /**
    * Highest and lowest base damage of the hero's arrows, rebuilt on level up and when the weapon
    * changes.
    */
   private static int maxDamage = 25;
   private static int minDamage = 16;
   /**
    * Growth counters that rise by 3 and by 2 per level and feed the attack and defense formulas;
    * both are saved with the game.
    */
   private static int barScale = 27;
   private static int levelBase = 18;
	/**
	 * Rows drawn on the current page, and the number of pages, of the last list drawn; used to
	 * wrap the selection.
	 */
	private static int itemCount;
    private static int pageCount;
    /**
     * Fifteen armor pieces, row = set * 3 + slot: {defense, required level, slot 1..3, set,
     * price}. Row 3, for example, is set 1 armor with defense 25, level 15 and price 1700, which
     * sells back for 850.
     */
    private static int[][] setPieceStats = {{16, 8, 1, 0, 500}, {3, 8, 2, 0, 400}, {2, 8, 3, 0, 400}, {25, 15, 1, 1, 1700},
            {8, 15, 2, 1, 1200}, {6, 15, 3, 1, 1200}, {32, 24, 1, 2, 2500}, {15, 24, 2, 2, 1700}, {10, 24, 3, 2, 1700},
            {40, 30, 1, 3, 4000}, {20, 30, 2, 3, 2500}, {15, 30, 3, 3, 2500}, {55, 35, 1, 4, 6000},
            {25, 35, 2, 4, 3000}, {20, 35, 3, 4, 3000}};
    /**
     * There are twelve rows, one for each entry of weaponNames. The row at index 7 alone has zeros in
     * its second and third columns and -1 as its last value.
     */
    private static int[][] weaponStats = {{51, 13, 17, 12, 17, 1, 50}, {53, 26, 34, 27, 44, 2, 300},
            {54, 40, 52, 34, 62, 2, 400}, {56, 55, 70, 50, 98, 3, 900}, {58, 75, 89, 60, 131, 4, 1500},
            {60, 93, 120, 75, 146, 5, 2100}, {62, 130, 170, 95, 183, 6, 3000}, {64, 0, 0, 117, 212, 7, -1},
            {66, 160, 220, 141, 240, 8, 5000}, {67, 230, 270, 147, 248, 9, 7500}, {68, 260, 360, 157, 258, 9, 10000},
            {69, 330, 400, 167, 268, 9, 15000}};
	/**
	 * Frames left to show the required-level notice on the equipment list.
	 */
	private static int levelNoticeTimer;
	/**
	 * Tooltip state: whether it is showing, how many frames the cursor has rested, and the row it
	 * rests on.
	 */
	private static boolean tooltipShown;
	private static int tooltipTimer;
	private static int tooltipRow;
   /**
    * Tile {row, column} per zone next to which the hero is placed after any reset that is not a
    * plain new game.
    */
   private static int[][] merchantTiles = new int[][]{{1, 8}, {2, 13}, {11, 8}, {9, 2}, {10, 14}};
   /**
    * Track index of bgmPlayer; starting at -1 makes the first loadMusic build a player.
    */
   private static int musicTrack = -1;
    public static Player bgmPlayer;
    /**
     * MIDI resources chosen by loadMusic as tracks 0..2.
     */
    public static String[] musicFiles = new String[]{"/1.mid", "/2.mid", "/3.mid"};
    /** 音乐开关。 */
    private static boolean		musicOn;
    /**
     * Progress bar maximum: 25 after the full splash, 10 after a skipped one.
     */
    private static int loadingSteps;
    /**
     * Loading step counter, advanced once per frame by updateLoading.
     */
    private static int initStep = -1;
    private static Image backgroundImage;
    /**
     * Whether the music and help screens were opened from the title, which decides whether the
     * back key leads to state 3 or state 21.
     */
    private static boolean openedFromTitle;
    /**
     * Whether record store KTII already holds records; the title menu skips entry 2 while it is
     * false.
     */
    private static boolean saveExists;
    /**
     * Save confirmation in the pause menu, and the frames it has been shown.
     */
    private static boolean saveFlash;
    private static int saveFlashTimer;
    /**
     * Active count and rows of the expanding ring effects: [0] flags (2 active, 1 spent), [1] x,
     * [2] y, [3] diameter, [4] 1 once the ring has hit the hero.
     */
    private static int activeEffects;
    private static short[][] effects;
	/**
	 * Screen shake started by a type 27 attack; shakeTimer counts the frames left.
	 */
	private static boolean shaking;
   private static int shakeTimer;
    private static int menuBarWidth = 240;
    /**
     * Height of the black title bar, grown 10 px a frame up to 30 before the title menu reacts.
     */
    private static int menuBarHeight;
    /**
     * Countdown of the hero's stun bit 256.
     */
    private static int stunTimer = 10;
	/**
	 * While true the type 16 actor ignores arrows and stays idle; checkGateTrigger clears it.
	 */
	private static boolean bossSealed;
    /**
     * Set when the type 16 actor dies; closing the following dialog submits the score and returns
     * to the title.
     */
    private static boolean		gameWon;
	/**
	 * Growth of weapon row 7: extra damage, its level, kills toward the next level and the kills
	 * needed.
	 */
	private static int bowBonus;
	private static int bowLevel;
	private static int bowKills;
	private static int bowKillTarget;
    /** Skips the splash image sequence */
    private static boolean skipSplash = false;
   /**
    * Set once the key sequence in cheatSequence is entered on the title screen; resetGame then
    * grants level 40 and full equipment.
    */
   private static boolean cheatMode = false;
    private static int cheatIndex;
    // Key masks (see keyToMask) that must be pressed in this order to unlock the cheat
    private static final int[] cheatSequence = {256, 256, 4, 4, 64, 16, 64, 16};
    /**
     * Closing tag names for readTextResource, indexed by section type; type 5 appends a key to its
     * tag.
     */
    public static final char[][] sectionTags = new char[][]{{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
    /**
     * Characters that may follow a backslash in text: n ends the line and p starts a new page.
     */
    public static final char[] escapeChars = new char[]{'n', 'p'};
    /**
     * Current text as chars and its length, set by setText or readTextResource.
     */
    private static char[] text;
    private static int textLength;
    /**
     * Pages and lines produced by the last layoutText.
     */
    private static int textPageCount;
    private static int lineCount;
    /**
     * Line height times line count plus 10, the distance mode 4 scrolls through.
     */
    private static int textHeight;
    /**
     * Text box size given to layoutText, also used as the clip of the scrolling modes.
     */
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Character offsets where each line begins and ends, indexed by line number minus 1.
     */
    private static int[] lineStarts;
    private static int[] lineEnds;
    /**
     * 1-based line number at which each page begins.
     */
    private static int[] pageStarts;
    private static int[] pageBreaks;
    /** 菜单每行的高度。 */
    private static int			lineHeight;
    /**
     * Drawing mode: 3 centred lines, 4 whole text scrolling up, 5 one line scrolling left, any
     * other value plain left-aligned pages.
     */
    private static int textMode;
    /**
     * Scroll position of mode 4; a value outside its range restarts the scroll at lineHeight.
     */
    private static int scrollCounter;
    /**
     * 0 wraps at any character, other values wrap at spaces; setLineHeight always sets 0.
     */
    private static int wrapMode;
    /**
     * Horizontal offset of mode 5 text, and the pixel width of that text.
     */
    private static int scrollOffset;
    private static int textWidth;

    /**
     * Steps through cheatSequence one newly pressed key per frame. A frame without keys is
     * ignored, a key matching the next entry advances the index, and any other key resets it to 0
     * without counting itself, even if that key is the first entry. Completing the sequence sets
     * cheatMode, which nothing clears.
     */
    private static void checkCheatKey(int keys) {
        if (keys != 0) {
            if ((keys & cheatSequence[cheatIndex]) != 0) {
                ++cheatIndex;
                if (cheatIndex >= cheatSequence.length) {
                    cheatMode = true;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }

    }

    /**
     * paint works as a guard. It draws only while paintLocked is false, holds paintLocked true for the whole
     * frame and clears it again at the end, so a paint that arrives mid-frame returns at once. It
     * also draws nothing until something else first clears paintLocked, since paintLocked starts out true.
     */
    public final void paint(Graphics screenGraphics) {
        if (paintLocked) {
            return;
        }
        // Held for the whole frame, so a second paint requested meanwhile returns at once instead
        // of running the frame twice.
        paintLocked = true;
        // Keys that went down since the previous frame
        keyState = ~seenKeys & heldKeys;
        // Remembered so that on the next frame only keys pressed after this one count as new.
        seenKeys = heldKeys;
        graphics = screenGraphics;
        // DirectGraphics wraps the same context; drawSprite uses it for mirrored and rotated
        // cells.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // When musicOn is set and a player exists but is not in the STARTED state (400 in the media
        // API), the player is closed, reloaded and started again, so music that stopped resumes on
        // the next frame.
        if (musicOn && bgmPlayer != null && bgmPlayer.getState() != Player.STARTED) {
            closeMusic();
            loadMusic(true);
            setMusicPlaying(musicOn);
        }

        // States without a case here (1, 11, 13, 17, 23 and anything above 26) draw nothing, but
        // still go through the key and pendingReleases handling below.
        switch(gameState) {
            case 0:
                updateSplash();
                break;
            case 2:
                updateLoading();
                break;
            case 3:
                updateTitleMenu();
                break;
            case 4:
                drawMusicToggle();
                break;
            case 5:
                drawHelpTopics();
                break;
            case 6:
                drawTitleTextPage();
                break;
            case 7:
                drawHelpPage();
                break;
            case 8:
                drawGuidePage();
                break;
            case 9:
                drawControlsPage();
                break;
            case 10:
                drawCreditsPage();
                break;
            case 12:
                updateGame();
                break;
            case 14:
                drawZoneMenu();
                break;
            case 15:
                drawShopList();
                break;
            case 16:
                drawSellList();
                break;
            case 18:
                updateTravel();
                break;
            case 19:
                drawStatusScreen();
                break;
            case 20:
                drawEquippedItems();
                break;
            case 21:
                drawSystemMenu();
                break;
            case 22:
                drawEquipmentPanel();
                break;
            case 24:
                drawQuestLog();
                break;
            case 25:
                drawTeleportMenu();
                break;
            case 26:
                drawPressAnyKey();
        }

        // A nonzero pendingReleases at the end of a frame clears every held key bit. pendingReleases itself is reset
        // on every frame, so a raised value affects only the frame in which it was set.
        if (pendingReleases != 0) {
            heldKeys = 0;
        }

        pendingReleases = 0;
        // graphics is meaningful only within paint, so it is cleared before unlocking.
        graphics = null;
        paintLocked = false;
    }

    /**
     * State 26: the intro text, laid out in mode 4 by the title menu, scrolls up inside the
     * backdrop, and any new key starts play. resetInput(2) empties the key state and ignores
     * presses for two loops so the same press does not reach the game.
     */
    private static void drawPressAnyKey() {
        clearScreen();
        drawPanel(backdrop, 0, 0, 240, 320);
        drawTextPage(graphics, page, 15, 8);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("按任意键继续", 120, 312, 33);
        if (keyState != 0) {
            gameState = 12;
            clearText();
            resetInput(2);
        }

    }

	/**
	 * State 25: lists one entry per zone reached so far and moves the hero to the chosen zone.
	 */
	private static void drawTeleportMenu()
	{
		resetGraphics();
		drawPanel(backdrop, 0 ,0 ,240 ,320);
		int l = 12;
		int i = furthestChapter;
		// furthestChapter sets how many names are listed, and listSelection wraps within 1..furthestChapter.
		for(int zoneIndex = 0; zoneIndex < i; zoneIndex++)
		{	
			graphics.drawString(merchantNames[zoneIndex], 120, l, 17);
			l += lineHeight;
		}
		// The cursor sits 3 px below the top of its row; rows start at y 12 and are lineHeight
		// apart.
		drawCursorAt(65, 12 + (3 + (listSelection - 1) * lineHeight));
		drawBackKeyIcon();
		// Key 4 moves up and 256 down with wrap-around, 4128 (0x1020, fire or the first soft key)
		// confirms, and 8192 returns to the merchant menu.
		if((keyState & 4) != 0)
		{
			listSelection--;
			if(listSelection <= 0) listSelection = i;
		}
		else
			if((keyState & 256) != 0)
			{
				listSelection++;
				if(listSelection > i) listSelection = 1;
			}
			else
				if((keyState & 4128) != 0)
				{
					chapter = listSelection;
					// resetGame(false, false) loads the zone's first stage (stage 2 in zones 3 and
					// 5) and puts the hero beside that zone's merchant.
					resetGame(false, false);
					gameState = 12;
				}
				else
					if((keyState & 8192) != 0)
					{
						gameState = 14;
					}
	}

	/**
	 * Draws the 10 by 9 glyph at column 155 of gameImages[18] in the bottom-right corner of
	 * screens that answer key 8192.
	 */
	private static void drawBackKeyIcon()
	{
		drawSprite(gameImages[18], 155, 0, 10, 9, 220, 305, 0);
	}

	/**
	 * State 24: pages through the quest text built by updateRingMenu; the back key returns to play
	 * and frees the text.
	 */
	private static void drawQuestLog()
	{
		resetGraphics();
		drawPanel(backdrop, 0 ,0 ,240 ,320);
		turnTextPage();
		// Nothing is drawn when the text produced no page.
		if(getPageCount() > 0)
		{
			drawTextPage(graphics, page, 5, 5);
			drawPageIndicator(120, 0x131, page, getPageCount());
		}
		drawBackKeyIcon();
		if((keyState & 8192) != 0)
		{
			gameState = 12;
			clearText();
		}
	}

	// Weapons occupy item ids 50..61; ids 0..47 cycle through armor, gloves and boots.
	private static boolean isSlotAllowed(int itemId, int slotType)
	{
		// slotType 1 accepts only weapon ids, while 2, 3 and 4 accept armor ids whose remainder
		// mod 3 is 0, 1 or 2. For example id 7 (7 mod 3 = 1) passes only for slotType 3.
		boolean flag = false;
		if(itemId >= 50 && itemId <= 61 && slotType == 1)
			flag = true;
		else
			if(itemId >= 0 && itemId <= 47)
			{
				if(slotType == 2)
				{
					if(itemId % 3 == 0)
						flag = true;
				} else
					if(slotType == 3)
					{
						if(itemId % 3 == 1)
							flag = true;
					} else
						if(slotType == 4 && itemId % 3 == 2)
							flag = true;
			}
		return flag;
	}

	/**
	 * State 22: lists the owned items that fit category subMenuSelection (1 weapons, 2..4 armor
	 * slots), previews the stat change of the selected row and equips it on confirm when the
	 * hero's level allows. Drawing, the preview, equipping and key handling all happen in this one
	 * pass per frame.
	 */
	private static void drawEquipmentPanel()
	{
		resetGraphics();
		drawPanel(headerPanel, 0, 0, 240, 56);
		drawPanel(bottomPanel, 0, 57, 240, 263);
		graphics.setClip(0, 0, 240, 320);
		String label = "\u9632\u5FA1\u529B:";
		// A slot label is drawn only for categories 1..4, so subMenuSelection must stay in that range
		// while this panel is open.
		graphics.drawString(equipLabels[subMenuSelection - 1], 10, 5, 20);
		switch(subMenuSelection)
		{
		case 1:
			graphics.drawString(weaponNames[weaponIndex], 65, 5, 20);
			label = "\u653B\u51FB\u529B:";
			break;
		case 2:
			if(armorIndex >= 0)
				graphics.drawString(setNames[armorIndex], 65, 5, 20);
			break;
		case 3:
			if(glovesIndex >= 0)
				graphics.drawString(setNames[glovesIndex], 65, 5, 20);
			break;
		case 4:
			if(bootsIndex >= 0)
				graphics.drawString(setNames[bootsIndex], 65, 5, 20);
			break;
		}
		graphics.drawString(label, 10, 28, 20);
		// Rows {count, weapon row or set, item id}, filled only for owned items of the category;
		// sized for the case where every id qualifies.
		int slotTable[][] = new int[itemCounts.length][3];
		int filteredCount = 0;
		int filteredLength = itemCounts.length;
		int slotType = subMenuSelection;
		for(int item = 0; item < filteredLength; item++)
			if(itemCounts[item] > 0 && isSlotAllowed(item, slotType))
			{
				slotTable[filteredCount][0] = itemCounts[item];
				// Weapons keep their weapon row (id - 50); armor pieces keep their set (id / 3)
				// and their item id for setPieceStats lookups.
				if(slotType == 1)
					slotTable[filteredCount++][1] = item - 50;
				else
				{
					slotTable[filteredCount][1] = item / 3;
					slotTable[filteredCount++][2] = item;
				}
			}

		// Rows are 23 px apart from y 68; a row that would pass y 287 opens a new page at 68
		// again, which gives 10 rows per page (68 + 9 * 23 = 275).
		int rowPage = 1;
		int currentPage = listPage;
		int row = 1;
		int statDelta = 0;
		int weaponAttack = 0;
		int weaponPower = 0;
		int newDefense = 0;
		int baseColor = graphics.getColor();
		int requiredLevel = 0;
		int selectedRow = 0;
		int weaponExtra = 0;
		int y = 45;
		for(int idx = 0; idx < filteredCount; idx++)
		{
			String nameStr = slotType == 1 ? weaponNames[slotTable[idx][1]] : setNames[slotTable[idx][1]];
			if((y += 23) > 263 + 24)
			{
				rowPage++;
				y = 68;
			}
			// Only rows on listPage are drawn; row counts them from 1 so it can be compared with
			// listSelection.
			if(rowPage == currentPage)
			{
				// Rows whose required level is above the hero's are tinted brown.
				int textColor = baseColor;
				if(slotType == 1)
				{
					if(player.level < weaponStats[slotTable[idx][1]][5])
						textColor = 0xad6b4e;
				} else
					if(player.level < setPieceStats[slotTable[idx][2]][1])
						textColor = 0xad6b4e;
				if(row == listSelection)
				{
					selectedRow = idx;
					if(slotType == 1)
					{
						// statDelta is the current value minus the candidate's, so a negative
						// delta marks an upgrade. The weapon 7 bonus is added on whichever side
						// holds weapon 7.
						weaponExtra = slotTable[idx][1] == 7 ? bowBonus : 0;
						statDelta = weaponStats[weaponIndex][2] + (weaponIndex != 7 ? 0 : bowBonus) - (weaponStats[slotTable[idx][1]][2] + weaponExtra);
						weaponAttack = weaponStats[slotTable[idx][1]][2];
						weaponPower = weaponStats[slotTable[idx][1]][1];
						requiredLevel = weaponStats[slotTable[idx][1]][5];
						if(player.level >= weaponStats[slotTable[idx][1]][5])
						{
							if((keyState & 0x1020) != 0)
							{
								weaponIndex = slotTable[idx][1];
								// New damage range: maxDamage is attack plus weapon column 2,
								// minDamage is attack plus column 1 scaled by barScale / 350. With
								// attack 20, weapon row 1 and barScale 27 that gives 20 + 34 = 54
								// and 20 + 26 * 27 / 350 = 22.
								maxDamage = player.attack + weaponAttack + (weaponIndex != 7 ? 0 : bowBonus);
								minDamage = player.attack + (weaponPower * barScale) / 350 + (weaponIndex != 7 ? 0 : bowBonus);
							}
						} else
							if((keyState & 0x1020) != 0)
							{
								// A confirm on a row above the hero's level shows the
								// required-level notice for 10 frames; any other key hides it
								// again.
								levelNoticeTimer = 10;
							} else
								if(keyState != 0)
									levelNoticeTimer = 0;
					} else
					{
						requiredLevel = setPieceStats[slotTable[idx][2]][1];
						if(player.level >= requiredLevel)
						{
							if((keyState & 0x1020) != 0)
							{
								int oldArmor = armorIndex;
								int oldHelm = glovesIndex;
								int oldRing = bootsIndex;
								if(slotType == 2)
									armorIndex = slotTable[idx][1];
								else
									if(slotType == 3)
										glovesIndex = slotTable[idx][1];
									else
										if(slotType == 4)
											bootsIndex = slotTable[idx][1];
								// sumBonus removes the old three pieces' defense and adds the new
								// three, so only the changed slot's difference remains.
								player.defense = sumBonus(armorIndex, glovesIndex, bootsIndex, player.defense, oldArmor, oldHelm, oldRing);
								// Three pieces of the same set grant that set's special effect.
								boolean fullSet = armorIndex == glovesIndex && armorIndex == bootsIndex;
								// A recorded bonus is undone when the set is no longer complete or
								// is now a different set; each case restores the value its set had
								// raised.
								if(activeSetBonus >= 0 && (!fullSet || fullSet && armorIndex != activeSetBonus))
									switch(activeSetBonus)
									{
									case 0:
										player.speed = 8;
										break;

									case 1:
										knockback = 4;
										break;

									case 2:
										arrowTemplate.range = 120;
										break;

									case 3:
										slowEnemies = false;
										break;

									case 4:
										maxSlots = 3;
										break;
									}
								// activeSetBonus records which set effect is active, so the revert
								// above can undo exactly that one.
								if(fullSet)
								{
									activeSetBonus = armorIndex;
									switch(armorIndex)
									{
									case 0:
										player.speed = 10;
										break;

									case 1:
										knockback = 24;
										break;

									case 2:
										arrowTemplate.range = 240;
										break;

									case 3:
										slowEnemies = true;
										break;

									case 4:
										maxSlots = 5;
										break;
									}
								}
							}
						} else
							if((keyState & 0x1020) != 0)
							{
								levelNoticeTimer = 10;
							} else
								if(keyState != 0)
									levelNoticeTimer = 0;
						// Preview: the defense the hero would have with this row's set in the
						// category's slot, computed without equipping it.
						int previewArmor = armorIndex;
						int previewHelm = glovesIndex;
						int previewRing = bootsIndex;
						int setIndex = slotTable[idx][1];
						if(slotType == 2)
							previewArmor = setIndex;
						else
							if(slotType == 3)
								previewHelm = setIndex;
							else
								if(slotType == 4)
									previewRing = setIndex;
						newDefense = sumBonus(previewArmor, previewHelm, previewRing, player.defense, armorIndex, glovesIndex, bootsIndex);
						statDelta = player.defense - newDefense;
					}
				}
				graphics.setClip(0, 0, 240, 320);
				int savedColor = graphics.getColor();
				graphics.setColor(textColor);
				graphics.drawString(nameStr, 23, y, 20);
				graphics.setColor(savedColor);
				row++;
			}
		}

		// itemCount is the number of rows on the shown page and pageCount the number of pages,
		// both used by the selection keys below.
		itemCount = row - 1;
		pageCount = rowPage;
		// Weapons show the attack range (minimum - maximum) of the selected row; armor shows the
		// previewed defense.
		if(subMenuSelection == 1)
		{
			drawNumber(player.attack + (weaponPower * barScale) / 350 + weaponExtra, 113, 34, 2);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString("-", 140, 25, 20);
			drawNumber(player.attack + weaponAttack + weaponExtra, 167, 34, 1);
		} else
		{
			if(filteredCount > 0)
				drawNumber(newDefense, 93, 34, 1);
		}
		drawPageIndicator(120, 0x134, filteredCount <= 0 ? 0 : currentPage, rowPage);
		int cursorY = 71 + (listSelection - 1) * 23;
		if(filteredCount > 0)
			drawCursorAt(6, cursorY);
		// One of three 7 by 7 glyphs of gameImages[18] is drawn according to the sign of
		// statDelta.
		if(filteredCount > 0)
			if(statDelta < 0)
				drawSprite(gameImages[18], 22, 0, 7, 7, 210, 33, 0);
			else
				if(statDelta > 0)
					drawSprite(gameImages[18], 28, 0, 7, 7, 210, 33, 0);
				else
					drawSprite(gameImages[18], 7, 0, 7, 7, 210, 33, 0);
		// The post-decrement keeps the notice for the 10 frames after it is set.
		if(levelNoticeTimer-- > 0)
			drawLevelNotice(0, 0, requiredLevel, player.level);
		drawBackKeyIcon();
		// Keys 0x10 and 0x40 flip pages with wrap-around and return the cursor to row 1; 4 and
		// 0x100 move within the page; 0x2000 goes back to state 20.
		if((keyState & 0x10) != 0)
		{
			listPage--;
			if(listPage <= 0)
				listPage = pageCount;
			listSelection = 1;
		} else
			if((keyState & 0x40) != 0)
			{
				listPage++;
				if(listPage > pageCount)
					listPage = 1;
				listSelection = 1;
			} else
				if((keyState & 4) != 0)
				{
					listSelection--;
					if(listSelection <= 0)
						listSelection = itemCount;
				} else
					if((keyState & 0x100) != 0)
					{
						listSelection++;
						if(listSelection > itemCount)
							listSelection = 1;
					} else
						if((keyState & 0x2000) != 0)
							gameState = 20;
		// Weapon 7 uses the last bonus text (id -1) and an armor row its set's text; other weapons
		// have no tooltip.
		if(filteredCount > 0)
		{
			int tooltipId = subMenuSelection;
			boolean hasTooltip = true;
			if(subMenuSelection == 1 && slotTable[selectedRow][1] == 7)
				tooltipId = -1;
			else
				if(subMenuSelection >= 2 && subMenuSelection <= 4)
					tooltipId = slotTable[selectedRow][1];
				else
					hasTooltip = false;
			updateTooltip(hasTooltip, listSelection, 217 - sampleTextWidth - 20, tooltipId);
		}
	}

	/**
	 * Covers the header with the required and current level, on two lines lineHeight apart.
	 */
	private static void drawLevelNotice(int x, int y, int required, int current)
	{
		drawPanel(headerPanel, x, y, 240, 56);
		graphics.drawString("\u9700\u8981\u7B49\u7EA7:" + required, x + 10, y + 5, 20);
		graphics.drawString("\u5F53\u524D\u7B49\u7EA7:" + current, x + 10, y + 5 + lineHeight, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * setPieceStats rows are indexed set * 3 + slot, with slot 0 for armor, 1 for gloves and 2 for
	 * boots. Column 0 is the defense value. A negative set index means the slot is empty and is
	 * skipped. For example, armor from set 2 reads row 6.
	 */
	private static int sumBonus(int newArmor, int newHelm, int newRing, int defense, int oldArmor, int oldHelm, 
			int oldRing)
	{
		// Example: swapping gloves from set 0 to set 1 at defense 30 subtracts row 1 (3) and adds
		// row 4 (8), giving 35; the slots that did not change subtract and add the same value.
		if(oldArmor >= 0)
			defense -= setPieceStats[oldArmor * 3 + 0][0];
		if(oldHelm >= 0)
			defense -= setPieceStats[oldHelm * 3 + 1][0];
		if(oldRing >= 0)
			defense -= setPieceStats[oldRing * 3 + 2][0];
		if(newArmor >= 0)
			defense += setPieceStats[newArmor * 3 + 0][0];
		if(newHelm >= 0)
			defense += setPieceStats[newHelm * 3 + 1][0];
		if(newRing >= 0)
			defense += setPieceStats[newRing * 3 + 2][0];
		return defense;
	}

	/**
	 * State 20: shows the weapon, the three armor slots and the potion count, one row every 25 px.
	 * Confirm on rows 1..4 opens the list for that category, on row 5 drinks a potion.
	 */
	private static void drawEquippedItems()
	{
		resetGraphics();
		drawPanel(backdrop, 0 ,0 ,240 ,320);
		drawSprite(gameImages[20], 0, 0, 16, 16, 30, 8, 0);
		graphics.setClip(0, 0, 240, 320);
		// A row's name is hidden while its tooltip scrolls in the same place.
		if(!tooltipShown || subMenuSelection != 1)
			graphics.drawString(weaponNames[weaponIndex], 70, 7, 20);
		drawSprite(gameImages[20], 64, 0, 16, 16, 30, 33, 0);
		graphics.setClip(0, 0, 240, 320);
		if(armorIndex >= 0 && (!tooltipShown || subMenuSelection != 2))
			graphics.drawString(setNames[armorIndex], 70, 32, 20);
		drawSprite(gameImages[20], 47, 0, 16, 16, 30, 58, 0);
		graphics.setClip(0, 0, 240, 320);
		if(glovesIndex >= 0 && (!tooltipShown || subMenuSelection != 3))
			graphics.drawString(setNames[glovesIndex], 70, 57, 20);
		drawSprite(gameImages[20], 16, 0, 16, 16, 30, 83, 0);
		graphics.setClip(0, 0, 240, 320);
		if(bootsIndex >= 0 && (!tooltipShown || subMenuSelection != 4))
			graphics.drawString(setNames[bootsIndex], 70, 82, 20);
		drawSprite(gameImages[20], 32, 0, 16, 16, 30, 108, 0);
		drawNumber(potionCount, 70, 111, 1);
		drawCursorAt(12, 9 + (subMenuSelection - 1) * 25);
		drawBackKeyIcon();
		if((keyState & 4) != 0)
		{
			subMenuSelection--;
			if(subMenuSelection <= 0)
				subMenuSelection = 5;
		} else
			if((keyState & 0x100) != 0)
			{
				subMenuSelection++;
				if(subMenuSelection > 5)
					subMenuSelection = 1;
			} else
				if((keyState & 0x1020) != 0)
				{
					if(subMenuSelection == 5)
					{
						if(potionCount > 0)
						{
							potionCount--;
							// A potion restores 300 hp, capped at maxHp by heal.
							heal(player, 300);
						}
					} else
					{
						gameState = 22;
						// The list opens on its first page and first row.
						listSelection = listPage = 1;
					}
				} else
					if((keyState & 0x2000) != 0)
						gameState = 12;
		if(subMenuSelection <= 5)
		{
			// The tooltip id follows the rules of drawEquipmentPanel but uses what is equipped; an
			// empty slot, the potion row and weapons other than 7 have none.
			int tooltipId = subMenuSelection;
			boolean hasTooltip = true;
			if(subMenuSelection == 1 && weaponIndex == 7)
				tooltipId = -1;
			else
				if(subMenuSelection == 2 && armorIndex >= 0)
					tooltipId = armorIndex;
				else
					if(subMenuSelection == 3 && glovesIndex >= 0)
						tooltipId = glovesIndex;
					else
						if(subMenuSelection == 4 && bootsIndex >= 0)
							tooltipId = bootsIndex;
						else
							hasTooltip = false;
			updateTooltip(hasTooltip, subMenuSelection, 165, tooltipId);
		}
		// Drawn at the selected row's name position, which is why that name is hidden.
		drawTooltip(70, 8 + (subMenuSelection - 1) * 25);
	}

	// Shows the item description once the cursor has rested on the same row for a while.
	private static void updateTooltip(boolean hasTooltip, int row, int tooltipWidth, int messageId)
	{
		// 0x3070 covers both soft keys, left, right and fire; any of them, or a row change, hides
		// the tooltip and restarts the wait.
		if((keyState & 0x3070) != 0 || row != tooltipRow)
		{
			tooltipRow = row;
			if(tooltipShown)
			{
				tooltipShown = false;
				tooltipTimer = 0;
				clearText();
			}
		} else
			if(hasTooltip && !tooltipShown)
				if(tooltipTimer++ > 10)
				{
					// The counter must pass 10, so the text appears on the twelfth quiet frame on
					// the same row.
					tooltipShown = true;
					tooltipTimer = 0;
					showMessage(messageId, tooltipWidth);
				}
	}

	/**
	 * Draws the scrolling tooltip; confirm restarts the scroll from the right, and once the text
	 * has fully left the box it is hidden and the wait starts again.
	 */
	private static void drawTooltip(int x, int y)
	{
		if(tooltipShown)
		{
			graphics.setClip(0, 0, 240, 320);
			drawTextPage(graphics, page, x, y);
			if((keyState & 0x1020) != 0)
				resetScroll();
			if(isScrollDone())
			{
				tooltipShown = false;
				tooltipTimer = 0;
				clearText();
			}
		}
	}

	/**
	 * Lays out one set bonus description as a single line scrolling left (mode 5) in a box of the
	 * given width.
	 */
	private static void showMessage(int messageId, int wrapWidth)
	{
		switch(messageId)
		{
		case -1: 
			setText(bonusTexts[bonusTexts.length - 1]);
			break;

		default: 
			setText(bonusTexts[messageId]);
			break;
		}
		// page is reset so the new text starts from its first page.
		layoutText(defaultFont, 5, wrapWidth, lineHeight);
		page = 1;
	}

	/**
	 * State 21, the pause menu: 1 resumes, 2 saves, 3 respawns at the zone merchant, 4 music, 5
	 * help, 6 back to the title.
	 */
	private static void drawSystemMenu()
	{
		resetGraphics();
		drawPanel(backdrop, 0 ,0 ,240 ,320);
		int j = 12;
		int count = systemMenuItems.length;
		for(int i = 0; i < count; i++)
		{
			graphics.drawString(systemMenuItems[i], 120, j, 17);
			j += lineHeight;
		}

		drawCursorAt(58, 12 + (3 + (listSelection - 1) * lineHeight));
		drawBackKeyIcon();
		if((keyState & 4) != 0)
		{
			listSelection--;
			if(listSelection <= 0)
				listSelection = count;
		} else
			if((keyState & 0x100) != 0)
			{
				listSelection++;
				if(listSelection > count)
					listSelection = 1;
			} else
				if((keyState & 0x1020) != 0)
				{
					switch(listSelection)
					{
					case 1:
						gameState = 12;
						break;

					case 2:
						// saveGame writes all three records; the confirmation text then shows
						// below the list.
						saveGame();
						saveFlash = true;
						saveFlashTimer = 0;
						break;

					case 3:
						// Respawning reloads the zone's first stage and places the hero by the
						// merchant, keeping all progress.
						resetGame(false, false);
						gameState = 12;
						break;

					case 4:
						gameState = 4;
						break;

					case 5:
						gameState = 5;
						subMenuSelection = 1;
						break;

					case 6:
						gameState = 3;
						mainMenuSelection = 1;
						break;
					}
				} else
					if((keyState & 0x2000) != 0)
					{
						gameState = 12;
						saveFlash = false;
					}
		if(saveFlash)
		{
			// The confirmation stays for 11 frames; anchor 36 is BOTTOM|LEFT.
			if(saveFlashTimer > 10)
			{
				saveFlashTimer = 0;
				saveFlash = false;
				return;
			}
			saveFlashTimer++;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.drawString("\u4FDD\u5B58\u6210\u529F", 10, 316, 36);
		}
	}

	/**
	 * Draws the 15 by 11 cursor cell at column 16 of gameImages[19] with its top-left at (x, y).
	 */
	private static void drawCursorAt(int x, int y)
	{
		drawSprite(gameImages[19], 16, 0, 15, 11, x, y, 0);
	}

	/**
	 * State 19: portrait, level, hp and mp as current/maximum, attack, defense and experience,
	 * built from label cells of gameImages[18] and drawNumber.
	 */
	private static void drawStatusScreen()
	{
		resetGraphics();
		drawPanel(bottomPanel, 0, 57, 240, 263);
		drawPanel(leftPanel, 0, 0, 46, 56);
		drawPanel(rightPanel, 47, 0, 193, 56);
		drawSprite(gameImages[0], 0, 0, 16, 24, 16, 12, 0);
		drawSprite(gameImages[18], 0, 16, 36, 13, 65, 19, 0);
		drawNumber(player.level, 120, 22, 3);
		drawSprite(gameImages[18], 38, 16, 13, 13, 138, 19, 0);
		drawSprite(gameImages[18], 53, 16, 25, 13, 38, 75, 0);
		// Current values are right-aligned against the separator glyph and maxima left-aligned
		// after it.
		drawNumber(player.hp, 105, 79, 2);
		drawSprite(gameImages[18], 14, 0, 6, 6, 108, 79, 0);
		drawNumber(player.maxHp, 118, 79, 1);
		drawSprite(gameImages[18], 78, 16, 25, 13, 38, 100, 0);
		drawNumber(player.mp, 105, 104, 2);
		drawSprite(gameImages[18], 14, 0, 6, 6, 108, 104, 0);
		drawNumber(player.maxMp, 118, 104, 1);
		drawSprite(gameImages[18], 104, 16, 13, 13, 38, 125, 0);
		drawNumber(player.attack, 108, 129, 3);
		drawSprite(gameImages[18], 118, 16, 13, 13, 38, 150, 0);
		drawNumber(player.defense, 108, 154, 3);
		drawSprite(gameImages[18], 132, 16, 24, 13, 38, 175, 0);
		drawNumber(player.exp, 108, 179, 3);
		drawBackKeyIcon();
		if((keyState & 0x2000) != 0)
			gameState = 12;
	}

	// align: 1 = left-aligned at x, 2 = right-aligned at x, 3 = centred on x.
	private static void drawNumber(int value, int x, int y, int align)
	{
		// Negative values print as 0, since the digit strip has no sign.
		if(value < 0)
			value = 0;
		String numberText;
		int length = (numberText = Integer.toString(value)).length();
		if(align > 2)
		{
			// Centring: three digits at x 120 move x left by 12 - 1 = 11, so the digits start at
			// 109, 117 and 125.
			x -= (8 * length >> 1) - 1;
			align = 1;
		}
		if(align == 1)
		{
			for(int pos = 0; pos < length; pos++)
			{
				int digit = numberText.charAt(pos) - 48;
				// Each digit is a 7 px glyph at column 36 + digit * 7 of the strip in gameImages[18].
				// Glyphs are placed 8 px apart.
				drawSprite(gameImages[18], 36 + digit * 7, 0, 7, 7, x + pos * 8, y, 0);
			}

			return;
		}
		if(align == 2)
		{
			// Right alignment draws from the last digit leftwards; the last digit's cell ends at
			// the given x.
			x -= 7;
			for(int pos = 0; pos < length; pos++)
			{
				int digit = numberText.charAt(length - 1 - pos) - 48;
				drawSprite(gameImages[18], 36 + digit * 7, 0, 7, 7, x - pos * 8, y, 0);
			}

		}
	}

    /**
     * Main menu state — draws the four menu icons and animates the
     * selected one.
     *
     * <p>Selection to icon position (animated frame origins):
     * <ul>
     *   <li>mainMenuSelection == 1 → (108, 128) [top]
     *   <li>mainMenuSelection == 2 → (128, 148) [right]
     *   <li>mainMenuSelection == 3 → (88, 148) [left]
     *   <li>mainMenuSelection == 4 → (108, 168) [bottom]
     * </ul>
     */
    private static void updateRingMenu() {
        // blinkFrame runs 1..4; the selected icon is drawn large on 1 and 2 and small on 3 and 4,
        // so it blinks every two frames.
        blinkFrame++;

        // --- Top icon (selection 1) ---
        if (mainMenuSelection == 1) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(gameImages[17], 68, 0, 16, 16, 112, 132, 0);
            } else {
                drawSprite(gameImages[17], 25, 23, 24, 24, 108, 128, 0);
            }
        } else {
            drawSprite(gameImages[17], 68, 0, 16, 16, 112, 132, 0);
        }

        // --- Right icon (selection 2) ---
        if (mainMenuSelection == 2) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(gameImages[17], 85, 25, 16, 16, 132, 152, 0);
            } else {
                drawSprite(gameImages[17], 85, 0, 24, 24, 128, 148, 0);
            }
        } else {
            drawSprite(gameImages[17], 85, 25, 16, 16, 132, 152, 0);
        }

        // --- Left icon (selection 3) ---
        if (mainMenuSelection == 3) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(gameImages[17], 68, 16, 16, 16, 92, 152, 0);
            } else {
                drawSprite(gameImages[17], 43, 0, 24, 24, 88, 148, 0);
            }
        } else {
            drawSprite(gameImages[17], 68, 16, 16, 16, 92, 152, 0);
        }

        // --- Bottom icon (selection 4) ---
        if (mainMenuSelection == 4) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(gameImages[17], 50, 25, 16, 16, 112, 172, 0);
            } else {
                drawSprite(gameImages[17], 0, 23, 24, 24, 108, 168, 0);
            }
        } else {
            drawSprite(gameImages[17], 50, 25, 16, 16, 112, 172, 0);
        }

        // --- Input ---
        if ((keyState & 4) != 0) {          // Up
            mainMenuSelection = 1;
        } else if ((keyState & 0x10) != 0) { // Left
            mainMenuSelection = 3;
        } else if ((keyState & 0x40) != 0) { // Right
            mainMenuSelection = 2;
        } else if ((keyState & 0x100) != 0) { // Down
            mainMenuSelection = 4;
        } else if ((keyState & 0x1020) != 0) { // Confirm
            // Confirm: 1 equipment (state 20), 2 quest log (24), 3 status (19), 4 pause menu (21).
            switch (mainMenuSelection) {
                case 1: gameState = 20; break;
                case 2: {
                    gameState = 24;
                    // The log is one string with backslash n escapes, which layoutText turns into
                    // line breaks.
                    String progressText = "主线任务：\\n";
                    for (int i = 0; i < furthestChapter; ++i) {
                        // Main quests are listed while in progress (status 1).
                        if (chapterProgress[i][0] == 1) {
                            progressText = progressText + mainQuestNames[i] + "\\n";
                        }
                    }
                    
                    String taskText = progressText + "支线任务：\\n";
                    for (int i = 0; i < furthestChapter; ++i) {
                        // Side quests are listed while one is assigned (type 0..2), with the
                        // target named when there is one.
                        if (chapterFlags[i][0] >= 0) {
                            String questDesc = taskText + merchantNames[i] + ":";
                            // Targets of 50 and up are item indices offset by 50, so 58 prints
                            // weaponNames[8]. Negative targets print no name, and 0..4 name a group.
                            if (chapterFlags[i][2] >= 50) {
                                questDesc += taskNames[chapterFlags[i][0]] + weaponNames[chapterFlags[i][2] - 50];
                            } else if (chapterFlags[i][2] < 0) {
                                questDesc += taskNames[chapterFlags[i][0]];
                            } else {
                                questDesc += taskNames[chapterFlags[i][0]] + setNames[chapterFlags[i][2]];
                            }
                            taskText = questDesc + "\\n";
                        }
                    }
                    if (taskText != "") {
                        setText(taskText);
                        // Mode 1 lays the log out as plain pages 222 px wide and 310 px high.
                        layoutText(defaultFont, 1, 222, 310);
                    }
                    page = 1;
                    break;
                }
                case 3: gameState = 19; break;
                case 4: {
                    gameState = 21;
                    listSelection = 1;
                    break;
                }
            }
            subMenuSelection = 1;
        } else if ((keyState & 0x2000) != 0) { // Back
            // The back key closes the ring menu and resumes play.
            gamePaused = false;
        }
    }

    /**
     * Reset the graphics context: full-screen clip, dark background fill,
     * {@link #defaultFont} and white draw color.
     */
    private static void resetGraphics() {
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(0, 0, 240, 320);
        graphics.setColor(2038073); // 0x1F1939 background
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(defaultFont);
        graphics.setColor(16777215); // 0xFFFFFF white
    }

    /**
     * Scene transition animation — draws the fullscreen backdrop; on the
     * first step moves the player to the destination of the current
     * transition entry, on the second step loads the destination stage,
     * and shows the zone name.
     *
     * <p>After 6 steps (travelStep > 5), resets the step to 0 and returns
     * to state 12.
     */
    private static void updateTravel() {
        resetGraphics();
        drawPanel(backdrop, 0, 0, 240, 320);
        short[][] portalRows;
        if (travelStep == 0) {
            // The hero goes to the centre of the destination tile (row [5], column [6]); exits
            // whose side is 1 put him 12 px lower. The first zone-1 exit (row 12, column 1) gives
            // (36, 300).
            short nextChapter = (portalRows = portalTable[chapter - 1])[portalIndex][7];
            player.setPosition(portalRows[portalIndex][6] * 24 + 12, portalRows[portalIndex][5] * 24 + 12 + (portalRows[portalIndex][9] == 1 ? 12 : 0));
            // Assigned only after every read of portalRows, which still refers to the zone being
            // left.
            chapter = nextChapter;
            currentStage = portalRows[portalIndex][8];
            // furthestChapter only ever rises. It bounds the per-zone loops in the quest text and
            // enables teleport once it exceeds 1.
            if (furthestChapter < chapter) {
                furthestChapter = chapter;
            }
        } else if (travelStep == 1) {
            // The map loads on the second frame, after one frame that shows only the backdrop and
            // the zone name.
            loadStage(chapter, currentStage, player.posX, player.posY);
        }
        graphics.drawString(zoneNames[chapter - 1] + "  " + currentStage, 120, 145, 17);
        // Seven frames in all, travelStep 0 to 6, before play resumes.
        if (travelStep > 5) {
            travelStep = 0;
            gameState = 12;
        } else {
            ++travelStep;
        }
    }

    /** Draws the shared trade UI layout used by both buy (shop) and sell screens.
     *
     * <p>Draws the left panel, price display area, bottom panel, the icon, and the header text.
     *
     * @param isBuy true for shop/buy mode, false for sell mode
     */
    private static void drawTradeHeader(boolean isBuy) {
        resetGraphics();
        drawPanel(leftPanel, 0, 0, 46, 56);
        drawPanel(rightPanel, 47, 0, 193, 56);
        drawPanel(bottomPanel, 0, 57, 240, 263);
        drawSprite(gameImages[16], 0, 0, gameImages[16].getWidth(), gameImages[16].getHeight(), 10, 6, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("\u4EF7\u683C", 53, 5, 20);
        graphics.drawString("\u91D1\u5E01", 53, 27, 20);
        int color = graphics.getColor();
        graphics.setColor(9239315); // 0x8CFB13
        if (isBuy) {
            graphics.drawString("\u4E70", 210, 5, 20);
        } else {
            graphics.drawString("\u5356", 210, 5, 20);
        }
        graphics.setColor(color);
    }

    /**
     * Sell list — lists owned items (not counting equipped ones) and sells
     * the selected one for half its price.
     */
    private static void drawSellList() {
        // State 16: the list, the price area and the selling all work in the same frame pass as
        // the drawing.
        drawTradeHeader(false);
        
        int rowsOnPage = 0;
        // Rows {count for sale, set or weapon row, item id, kind}. Kind is -1 for weapons, -(id %
        // 3 + 2) for armor (id 7 gives -3) and -6 for potions, and doubles as the drawIcon id.
        // Three spare rows leave room for the potion row.
        int[][] entries = new int[itemCounts.length + 3][4];
        int entryCount = 0;
        int proceedsAmount = 0;
        
        for (int i = 0; i < itemCounts.length; i++) {
            // Item 57 is never offered for sale.
            if (itemCounts[i] > 0 && i != 57) {
                int amount = itemCounts[i];
                // A worn piece or the item at 50+weaponIndex keeps one copy back so it cannot be
                // sold. For example, with armorIndex 2, index 6 is listed with one fewer.
                if (i == 50 + weaponIndex || i == armorIndex * 3 || i == glovesIndex * 3 + 1 || i == bootsIndex * 3 + 2) {
                    amount--;
                }
                // Only ids 0..47 and 50..61 count as items here.
                if (amount > 0 && ((i >= 0 && i <= 47) || (i >= 50 && i <= 61))) {
                    entries[entryCount][0] = amount;
                    if (i >= 50) {
                        entries[entryCount][1] = i - 50;
                        entries[entryCount][2] = -1;
                        entries[entryCount++][3] = -1;
                    } else {
                        entries[entryCount][1] = i / 3;
                        entries[entryCount][2] = i;
                        entries[entryCount++][3] = -(i % 3 + 2);
                    }
                }
            }
        }
        
        if (potionCount > 0) {
            entries[entryCount][0] = potionCount;
            entries[entryCount][2] = -6;
            entries[entryCount++][3] = -6;
        }
        
        // Same paging as the shop: rows lineHeight apart from y 67, and a new page once y passes
        // 287.
        int rowPage = 1;
        int shownPage = listPage;
        int proceeds = 0;
        int entityWidth = 0;
        int price = 0;
        int lineGap = lineHeight;
        int col2X = 0;
        int baseY = 67;
        String label = "";
        
        for (int j = 0; j < entryCount; j++) {
            switch (entries[j][3]) {
                case -6:
                    label = "\u8840\u74F6"; break;
                case -4:
                case -3:
                case -2:
                    label = setNames[entries[j][1]]; break;
                case -1:
                    label = weaponNames[entries[j][1]]; break;
            }
            if (baseY > 287) {
                rowPage++;
                baseY = 67;
            }
            // Only rows on the current page are drawn and counted, so listSelection and rowsOnPage are
            // 1-based within the page.
            if (rowPage == shownPage) {
                // Selling happens here while the selected row is drawn. The count shown this frame
                // is the one before the sale; the list is rebuilt on the next frame.
                if (listSelection == rowsOnPage + 1) {
                    switch (entries[j][3]) {
                        case -6:
                            // A potion sells for 150, half of the shop's price of 300.
                            proceedsAmount = 150;
                            if ((keyState & 0x1020) != 0) {
                                potionCount--;
                                player.gold += 150;
                            }
                            break;
                        case -4:
                        case -3:
                        case -2:
                            // Armor sells for half its setPieceStats price via >> 1; the 1700
                            // piece yields 850.
                            proceedsAmount = setPieceStats[entries[j][2]][4] >> 1;
                            if ((keyState & 0x1020) != 0) {
                                itemCounts[entries[j][2]]--;
                                player.gold += proceedsAmount;
                            }
                            break;
                        case -1:
                            proceedsAmount = weaponStats[entries[j][1]][6] >> 1;
                            if ((keyState & 0x1020) != 0) {
                                itemCounts[entries[j][1] + 50]--;
                                player.gold += proceedsAmount;
                            }
                            break;
                    }
                }
                proceeds = entries[j][0];
                drawIcon(entries[j][3], 23, baseY);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(label + ":", 40, baseY, 20);
                drawNumber(proceeds, 23 + defaultFont.stringWidth(label) + 25, baseY + 5, 1);
                rowsOnPage++;
            }
            baseY += lineGap;
        }
        
        pageCount = rowPage;
        // Selling the only row of the last page empties it, so the view steps back one page.
        if (shownPage > rowPage) {
            shownPage--;
            listPage = shownPage;
        }
        drawPageIndicator(120, 308, entryCount > 0 ? shownPage : 0, rowPage);
        graphics.setClip(0, 0, 240, 320);
        // Top area: price of the selected row and the gold carried.
        drawNumber(proceedsAmount, 110, 10, 1);
        drawNumber(player.gold, 110, 30, 1);
        
        int cursorPixY = 69 + (listSelection - 1) * lineGap;
        if (entryCount > 0) {
            drawCursorAt(6, cursorPixY);
        }
        
        if ((keyState & 0x10) != 0) {
            shownPage--;
            listPage = shownPage <= 0 ? pageCount : shownPage;
            listSelection = 1;
            return;
        }
        if ((keyState & 0x40) != 0) {
            shownPage++;
            listPage = shownPage > pageCount ? 1 : shownPage;
            listSelection = 1;
            return;
        }
        if ((keyState & 4) != 0) {
            listSelection--;
            listSelection = listSelection <= 0 ? rowsOnPage : listSelection;
            return;
        }
        if ((keyState & 0x100) != 0) {
            listSelection++;
            listSelection = listSelection > rowsOnPage ? 1 : listSelection;
            return;
        }
        if ((keyState & 0x2000) != 0) {
            gameState = 14;
        }
    }

    /**
     * Shop list — displays items available for purchase.
     *
     * <p>Similar to {@link #drawSellList()}, but items the player cannot
     * afford are drawn in a different color.
     */
    private static void drawShopList() {
        // State 15: offers the potion, every armor piece of the sets up to the current zone and
        // the weapons that zone allows.
        drawTradeHeader(true);
        
        int rowsOnPage = 0;
        int[][] entries = new int[itemCounts.length][3];
        int entryCount = 0;
        // Row 0 is the potion with kind -6; the other rows are {item id, kind, price}.
        entries[entryCount++][1] = -6;
        
        // Each zone adds three slot entries, so zone 2 offers skill rows 0..5, priced from
        // setPieceStats column 4.
        for (int i = 0; i < chapter * 3; i++) {
            entries[entryCount][0] = i;
            entries[entryCount][1] = -(i % 3 + 2);
            entries[entryCount++][2] = setPieceStats[i][4];
        }
        
        int end = chapter * 2;
        // Item count is chapter*2+1, or chapter*2+2 from zone 4 on, capped at weaponStats.length.
        // Zone 4 gives 10, indices 0..9.
        end = (chapter >= 4) ? (end + 2) : (end + 1);
        if (end > weaponStats.length) end = weaponStats.length;
        
        for (int i = 0; i < end; i++) {
            // Weapon row 7 has price -1 and is never sold.
            if (i != 7) {
                entries[entryCount][0] = i + 50;
                entries[entryCount][1] = -1;
                entries[entryCount++][2] = weaponStats[i][6];
            }
        }
        
        int rowPage = 1;
        int shownPage = listPage;
        int cost = 0;
        int entityWidth = 0;
        int selectionHeight = 0;
        int lineGap = lineHeight;
        int y2 = 0;
        int color = graphics.getColor();
        String label = "";
        int baseY = 67;
        
        for (int k = 0; k < entryCount; k++) {
            if (entries[k][1] == -1) {
                label = weaponNames[entries[k][0] - 50];
            } else if (entries[k][1] >= -4 && entries[k][1] <= -2) {
                label = setNames[entries[k][0] / 3];
            } else if (entries[k][1] == -6) {
                label = "\u8840\u74F6";
            }
            if (baseY > 287) {
                rowPage++;
                baseY = 67;
            }
            if (rowPage == shownPage) {
                int ownedCount;
                int rowPrice;
                // Buying happens while the selected row is drawn, and only when the price does not
                // exceed the gold.
                if (listSelection == rowsOnPage + 1) {
                    if (entries[k][1] == -6) {
                        cost = 300;
                        ownedCount = potionCount;
                    } else {
                        cost = entries[k][2];
                        ownedCount = itemCounts[entries[k][0]];
                    }
                    rowPrice = cost;
                    if ((keyState & 0x1020) != 0 && player.gold - cost >= 0) {
                        if (entries[k][1] == -6) {
                            // Potions stop at 99; gold is only taken when one is added.
                            if (potionCount < 99) {
                                potionCount++;
                                player.gold -= cost;
                            }
                        } else {
                            itemCounts[entries[k][0]]++;
                            player.gold -= cost;
                        }
                    }
                } else {
                    if (entries[k][1] == -6) {
                        rowPrice = 300;
                        ownedCount = potionCount;
                    } else {
                        rowPrice = entries[k][2];
                        ownedCount = itemCounts[entries[k][0]];
                    }
                }
                drawIcon(entries[k][1], 25, baseY);
                graphics.setClip(0, 0, 240, 320);
                // Rows the hero cannot afford are drawn in a brown tone.
                if (player.gold >= rowPrice) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(11365198); // 0xAD6B4E
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(label + ":", 42, baseY, 20);
                // The number after the name is how many the hero already owns.
                drawNumber(ownedCount, 25 + defaultFont.stringWidth(label) + 25, baseY + 5, 1);
                rowsOnPage++;
            }
            baseY += lineGap;
        }
        
        pageCount = rowPage;
        drawPageIndicator(120, 308, shownPage, rowPage);
        drawNumber(cost, 110, 10, 1);
        drawNumber(player.gold, 110, 30, 1);
        drawCursorAt(8, 69 + (listSelection - 1) * lineGap);
        
        if ((keyState & 0x10) != 0) {
            shownPage--;
            listPage = shownPage <= 0 ? pageCount : shownPage;
            listSelection = 1;
            return;
        }
        if ((keyState & 0x40) != 0) {
            shownPage++;
            listPage = shownPage > pageCount ? 1 : shownPage;
            listSelection = 1;
            return;
        }
        if ((keyState & 4) != 0) {
            listSelection--;
            listSelection = listSelection <= 0 ? rowsOnPage : listSelection;
            return;
        }
        if ((keyState & 0x100) != 0) {
            listSelection++;
            listSelection = listSelection > rowsOnPage ? 1 : listSelection;
            return;
        }
        if ((keyState & 0x2000) != 0) {
            gameState = 14;
        }
    }

    /**
     * Page indicator with page numbers and arrow buttons.
     *
     * @param x   X anchor for the indicator
     * @param y   Y position for the indicator
     * @param pageNumber Current page number
     * @param totalPages Total page count
     */
    private static void drawPageIndicator(int x, int y, int pageNumber, int totalPages) {
        // Draws the separator glyph at x with the page number right-aligned before it and the
        // total after it, and two arrow cells 29 px left and 25 px right.
        drawSprite(gameImages[18], 14, 0, 6, 6, x, y, 0);
        drawNumber(pageNumber, x - 2, y, 2);
        drawNumber(totalPages, x + 8, y, 1);
        drawSprite(gameImages[17], 85, 42, 10, 5, x - 29, y, 0);
        drawSprite(gameImages[17], 98, 42, 10, 5, x + 25, y, 0);
    }

    /**
     * Menu of the current zone's character with 4 options:
     *   1 = buy (state 15), 2 = sell (state 16),
     *   3 = side quest, 4 = teleport (state 25, shown once furthestChapter > 1)
     */
    private static void drawZoneMenu() {
        // State 14: options are drawn lineHeight apart from y 30 and the merchant's name on top.
        resetGraphics();
        int i = 30;
        int j = 0;
        int k = menuOptions.length;
        graphics.drawString(merchantNames[chapter - 1], 120, 3, 17);
        // The side quest option needs this zone's main quest done (status 2).
        int questOptionShown = chapterProgress[chapter - 1][0] == 2 ? 1 : 0;
        int teleportShown = furthestChapter > 1 ? 1 : 0;
        for (int menuIdx = 0; menuIdx < k; menuIdx++) {
            // Options 1 and 2 always show. Option 3 shows only when this zone's main progress is
            // 2, and option 4 only once furthestChapter exceeds 1.
            if (menuIdx <= 1 || (menuIdx == 2 && questOptionShown != 0) || (menuIdx == 3 && teleportShown != 0)) {
                graphics.drawString(menuOptions[menuIdx], 120, i, 17);
                i += lineHeight;
            }
        }
        // Up and down skip hidden options. For example with options 3 and 4 both hidden, up from 1
        // wraps to 4, then steps to 3 and then to 2.
        if ((keyState & 4) != 0) {
            subMenuSelection--;
            subMenuSelection = subMenuSelection <= 0 ? k : subMenuSelection;
            if (subMenuSelection == 4 && teleportShown == 0) {
                subMenuSelection--;
            }
            if (subMenuSelection == 3 && questOptionShown == 0) {
                subMenuSelection--;
            }
            if (subMenuSelection <= 0) {
                subMenuSelection = k;
            }
        } else if ((keyState & 0x100) != 0) {
            subMenuSelection++;
            subMenuSelection = subMenuSelection > k ? 1 : subMenuSelection;
            if (subMenuSelection == 3 && questOptionShown == 0) {
                ++subMenuSelection;
            }
            if (subMenuSelection == 4 && teleportShown == 0) {
                ++subMenuSelection;
            }
            if (subMenuSelection > k) {
                subMenuSelection = 1;
            }
        } else if ((keyState & 0x1020) != 0) {
            switch (subMenuSelection) {
                case 1: gameState = 15; break;
                case 2: gameState = 16; break;
                case 3: {
                    if (chapterFlags[chapter - 1][0] >= 0) {
                        byte taskType = chapterFlags[chapter - 1][0];
                        int questStatus = 2;
                        byte target = chapterFlags[chapter - 1][2];
                        switch (taskType) {
                            case 0: {
                                int idx = target * 3;
                                // Each of the three pieces of the target set must be spare: at
                                // least two owned, or one owned that is not worn in its slot.
                                if ((itemCounts[idx] <= 1 && (itemCounts[idx] <= 0 || armorIndex == target)) || (itemCounts[idx + 1] <= 1 && (itemCounts[idx + 1] <= 0 || glovesIndex == target)) || (itemCounts[idx + 2] <= 1 && (itemCounts[idx + 2] <= 0 || bootsIndex == target))) break;
                                chapterFlags[chapter - 1][0] = -1;
                                itemCounts[idx]--;
                                itemCounts[idx + 1]--;
                                itemCounts[idx + 2]--;
                                questStatus = 1;
                                // Setting exp to the threshold makes checkLevelUp grant exactly
                                // one level and leave exp at 0.
                                player.exp = player.expToNext;
                                checkLevelUp();
                                break;
                            }
                            case 1: {
                                // The item quest needs three copies of item index target (50..61)
                                // beyond the one held at 50+weaponIndex. That means four copies, or
                                // three when that item is not the weaponIndex one.
                                if ((itemCounts[target] <= 3 && (itemCounts[target] <= 2 || weaponIndex == target - 50))) break;
                                chapterFlags[chapter - 1][0] = -1;
                                itemCounts[target] = (byte) (itemCounts[target] - 3);
                                questStatus = 1;
                                player.maxHp += 20;
                                player.hp += 20;
                                break;
                            }
                            case 2: {
                                // The kill counter in column 1 must reach 30; it is reset on
                                // turning in.
                                if (chapterFlags[chapter - 1][1] < 30) break;
                                chapterFlags[chapter - 1][0] = -1;
                                chapterFlags[chapter - 1][1] = 0;
                                questStatus = 1;
                                player.defense += 3;
                                break;
                            }
                        }
                        // questStatus is 1 when the quest was turned in and 2 when it was not
                        // yet met. A newly assigned quest passes 0 below.
                        showMessage(taskType, questStatus, 2, target);
                    } else if (chapterFlags[chapter - 1][0] < 0) {
                        // No quest assigned: a random type 0..2 is chosen with its target, a set
                        // 0..4, a weapon id 50..61 with 57 replaced by 58, or none (-1) for the
                        // kill quest.
                        chapterFlags[chapter - 1][0] = (byte) (abs(random.nextInt()) % 3);
                        switch (chapterFlags[chapter - 1][0]) {
                            case 0: {
                                chapterFlags[chapter - 1][2] = (byte) (abs(random.nextInt()) % 5);
                                break;
                            }
                            case 1: {
                                chapterFlags[chapter - 1][2] = (byte) (abs(random.nextInt()) % 12 + 50);
                                if (chapterFlags[chapter - 1][2] == 57) {
                                    chapterFlags[chapter - 1][2] = 58;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                chapterFlags[chapter - 1][2] = -1;
                                break;
                            }
                        }
                        showMessage(chapterFlags[chapter - 1][0], 0, 2, chapterFlags[chapter - 1][2]);
                    } else {
                        showMessage(chapterFlags[chapter - 1][0], 2, 2, chapterFlags[chapter - 1][2]);
                    }
                    gameState = 12;
                    resetInput(2);
                    break;
                }
                case 4: gameState = 25; break;
            }
            listSelection = 1;
            listPage = 1;
        } else if ((keyState & 0x2000) != 0) {
            gameState = 12;
        }
        // With option 3 hidden, option 4 is drawn on the third row, so the cursor moves up one
        // row.
        int cursorRow = subMenuSelection;
        if (subMenuSelection == 4 && questOptionShown == 0) {
            --cursorRow;
        }
        drawCursorAt(78, 30 + (3 + (cursorRow - 1) * lineHeight));
        drawBackKeyIcon();
    }

    private static void clearScreen() {
        fillWhite();
    }

    /**
     * Fills the whole 240 by 320 screen with white.
     */
    private static void fillWhite() {
        graphics.setColor(0x00FFFFFF);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    /** Shows the splash images, then switches to the loading state. */
    private static void updateSplash() {
        clearScreen();
        try {
            // The array is created on the first frame, since 0 is a multiple of 18.
            if ((frame % 18) == 0 && splashImages == null) {
                splashImages = new Image[3];
            }
            // Image a is shown centred for frames 0..17; image b is drawn at the top-left with d
            // centred over it for 18..35; the logo for loading and title is read at frame 36.
            if (frame == 0) {
                splashImages[0] = loadImage("a");
            } else if (frame == 18) {
                splashImages[0] = loadImage("b");
                splashImages[1] = loadImage("d");
            } else if (frame == 36) {
                backgroundImage = loadImage("logo");
            }
        } catch (Exception e) {}
        if (frame < 18) {
            graphics.drawImage(splashImages[0], 120, 160, 3);
        } else if (frame < 36) {
            graphics.drawImage(splashImages[0], 0, 0, 20);
            graphics.drawImage(splashImages[1], 120, 160, 3);
        }
        // After frame 36 the images are dropped, the loading bar is set to 25 steps and state 2
        // starts.
        if (frame++ == 36) {
            loadingSteps = 25;
            splashImages = null;
            System.gc();
            frame = 0;
            gameState = 2;
        }
        // Skipping loads the logo on every call and switches to loading at once with a 10-step
        // bar.
        if (skipSplash) {
            loadingSteps = 10;
            backgroundImage = loadImage("logo");
            gameState = 2;
        }
    }

    /** Loads resources one step per call while drawing the progress bar. */
    private static void updateLoading() {
        initStep++;
        if (initStep == 3) {
            // lineHeight becomes the font height plus 3 for every later layout.
            setLineHeight(defaultFont.getHeight());
            random = new Random(System.currentTimeMillis());
            gameImages = new Image[resourcePaths.length];
            idTable = new int[resourcePaths.length];
            for (int i = 0; i < resourcePaths.length; i++) {
                gameImages[i] = loadImage(resourcePaths[i]);
                // Records each path's hash against its slot in gameImages.
                storeId(hashName(resourcePaths[i]), i);
            }
        } else if (initStep == 4) {
            map = new TileMap(240, 320, 24, 24);
        } else if (initStep == 6) {
            shots = new SpriteList();
            actors = new SpriteList();
            // Builds the templates of types 1, 8, 7 and 12 now; the sprites returned are
            // discarded.
            createSprite(1, 0, 0, 0);
            createSprite(8, 0, 0, 0);
            createSprite(7, 0, 0, 0);
            createSprite(12, 0, 0, 0);
            exitArrow = loadSprite(resourcePaths[22], 30, 30);
            exitArrow.active = true;
        } else if (initStep == 7) {
            portraitWidth = 24;
            portraitHeight = 24;
            portraitFrame = buildBorderPoints(portraitWidth, portraitHeight);
            backdrop = buildBorderPoints(240, 320);
            leftPanel = buildBorderPoints(46, 56);
            rightPanel = buildBorderPoints(193, 56);
            bottomPanel = buildBorderPoints(240, 263);
            headerPanel = buildBorderPoints(240, 56);
            hudPanel = buildBorderPoints(44, 40);
            dialogBox = buildBorderPoints(240, 80);
        } else if (initStep == 8) {
            int i = portalTable.length;
            while (--i >= 0) {
                int j;
                // Converts tile bounds to pixels: [1] and [2] become the top and left edges, [3]
                // and [4] the bottom and right edges. This changes the static table in place, so
                // it runs only in this single loading pass.
                for (j = portalTable[i].length; --j >= 0; portalTable[i][j][4] = (short) (portalTable[i][j][4] * 24 + portalTable[i][j][2])) {
                    portalTable[i][j][1] *= 24;
                    portalTable[i][j][2] *= 24;
                    portalTable[i][j][3] = (short) (portalTable[i][j][3] * 24 + portalTable[i][j][1]);
                }
            }
            // Five zones: main progress {status, counter} and side quest {type, kill counter,
            // target}.
            chapterProgress = new byte[5][2];
            chapterFlags = new byte[5][3];
        } else if (initStep == 9) {
            saveExists = hasSaveRecord();
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(5388684); // 0x52398C
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 120, 160, 3);

        // Loading lasts until initStep reaches loadingSteps+2: 27 calls after the normal splash,
        // 12 after a skipped one. Both pass step 9, so every load step runs.
        if (initStep < loadingSteps + 2) {
            drawProgressBar(graphics, 83, 256, 15209046, 15209046, 8851344, 2105405, initStep, loadingSteps, 73, 9);
        } else {
            // Loading done: title menu, music on, with the track chosen by loadMusic.
            mainMenuSelection = 1;
            gameState = 3;
            initStep = -1;
            loadingSteps = 10;
            musicOn = true;
            loadMusic(true);
            setMusicPlaying(musicOn);
        }

    }

   /**
    * Track 2 plays in zone 3 and in zone 5 stage 3, track 1 elsewhere in zones 2 and 5, track 0
    * otherwise, so zone 5 stage 1 plays /2.mid. The player is rebuilt only when the track changes
    * or forceReload is set; it loops indefinitely at full volume, and failures are ignored.
    */
   private static void loadMusic(boolean forceReload) {
      int track;
      if (chapter != 3 && (chapter != 5 || currentStage != 3)) {
         if (chapter != 2 && chapter != 5) {
            track = 0;
         } else {
            track = 1;
         }
      } else {
         track = 2;
      }

      if (musicTrack != track || forceReload) {
         musicTrack = track;
         closeMusic();

         try {
            bgmPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(musicFiles[musicTrack]), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            ((VolumeControl)bgmPlayer.getControl("VolumeControl")).setLevel(100);
            bgmPlayer.setLoopCount(-1);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Stops playback without releasing the player; errors are ignored.
    */
   private static void stopMusic() {
      try {
         if (bgmPlayer != null) {
            bgmPlayer.stop();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Releases the player; bgmPlayer becomes null only when close succeeds.
    */
   private static void closeMusic() {
      if (bgmPlayer != null) {
         try {
            bgmPlayer.close();
            bgmPlayer = null;
         } catch (Exception e) {
         }
      }

   }

   /**
    * Starts only when asked and musicOn is set; in every other case the player is stopped.
    */
   private static void setMusicPlaying(boolean playing) {
      if (bgmPlayer != null) {
         try {
            if (playing && musicOn) {
               bgmPlayer.start();
            } else {
               bgmPlayer.stop();
            }
         } catch (MediaException e) {
         }
      }

   }

   /**
    * Draws two outlines and fills width * value / maxValue - 3 px; step 10 of 25 on the 73 px
    * loading bar fills 29 - 3 = 26 px. value is clamped to maxValue.
    */
   private static void drawProgressBar(Graphics g, int x, int y, int borderColor, int innerBorderColor, int barColor, int backgroundColor, int value, int maxValue, int width, int height) {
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
      g.fillRect(x + 2, y + 2, width * value / maxValue - 3, height - 3);
   }

   /**
    * Rebuilds the per-stage buffers and reloads the stage of the current zone. newGame also resets
    * the hero, inventory and progress, and loadSaved then overwrites them from the store and
    * reapplies the set bonus. Every call except a new game without save or cheat puts the hero
    * beside the merchant.
    */
   private static void resetGame(boolean newGame, boolean loadSaved) {
      projectileQueue = null;
      slotBuffer = null;
      drawOrder = null;
      effects = null;
      // Five slot rows cover maxSlots of 3 or 5.
      slotBuffer = new int[5][3];
      projectileQueue = new short[20][8];
      projectileCount = 0;
      effects = new short[20][5];
      activeEffects = 0;
      drawOrder = new int[2][60];
      drawOrderCount = 0;
      drawOrderActors = 0;
      heroDied = false;
      hudTimer = -1;
      hudShown = false;
      // 321 is just below the screen, where the HUD box slides in from.
      hudY = 321;
      gamePaused = false;
      mainMenuSelection = 1;
      resetInput(1);
      openedFromTitle = false;
      shaking = false;
      shakeTimer = 0;
      stunTimer = 10;
      bossSealed = true;
      gameWon = false;
      if (newGame) {
         // Cleared so createSprite reloads the hero sheet and resets its attributes.
         player = null;
         chapter = 1;
         currentStage = 1;
         furthestChapter = chapter;
         actors.clear();
         // The hero is added first and so becomes actor 0.
         actors.add(createSprite(15, startDirection, startColumn * 24, (startRow + 1) * 24));
         bowBonus = 0;
         bowLevel = 1;
         bowKills = 0;
         bowKillTarget = 6;
         weaponIndex = 0;
         armorIndex = -1;
         bootsIndex = -1;
         glovesIndex = -1;
         potionCount = 5;
         activeSetBonus = -1;

         for(int item = itemCounts.length; --item >= 0; itemCounts[item] = 0) {
         }

         itemCounts[0] = 0;
         itemCounts[1] = 0;
         itemCounts[2] = 0;
         // The hero starts owning weapon row 0 (item 50), which is also the equipped weapon.
         itemCounts[50] = 1;
         maxDamage = 25;
         minDamage = 16;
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

         // Move every chest back to its start tile
         int zoneIndex = chestTable.length;
         while(--zoneIndex >= 0) {
            int chestIndex = chestTable[zoneIndex].length;
            while(--chestIndex >= 0) {
               chestTable[zoneIndex][chestIndex][2] = chestTable[zoneIndex][chestIndex][1] * 24;
               chestTable[zoneIndex][chestIndex][3] = chestTable[zoneIndex][chestIndex][0] * 24;
               chestTable[zoneIndex][chestIndex][5] = 0;
            }
         }

         // Cheat mode: every zone open, weapon 11, 50 potions, 10000 gold, level 40 with the stat
         // growth replayed, and three of each set piece and weapon.
         if (cheatMode) {
            chapter = 1;
            currentStage = 1;
            furthestChapter = 5;
            weaponIndex = 11;
            itemCounts[61] = 1;
            potionCount = 50;
            player.gold = 10000;
            player.level = 40;

            // Replay the stat growth of each level up to the cheat level
            int remaining = player.level;
            while(--remaining > 0) {
               levelBase += 2;
               player.attack = player.attack - (levelBase - 1) / 5 + levelBase / 5;
               player.defense = player.defense - (levelBase - 1) * 6 / 10 + levelBase * 6 / 10;
               barScale += 3;
               player.attack = barScale / 3 + barScale / 30 * (barScale / 30) + levelBase / 5;
            }

            maxDamage = player.attack + weaponStats[11][2];
            minDamage = player.attack + weaponStats[11][1] * barScale / 350;
            player.maxHp += (player.level - 1) * 20;
            player.hp = player.maxHp;
            player.expToNext = (player.level + 1) * (player.level + 1) * (player.level + 1);

            for(int item = 0; item < itemCounts.length; ++item) {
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
         // grants below assign fixed values and repeat harmlessly. With armorIndex, gloves and boots
         // all -1 the test still counts as a full set; activeSetBonus becomes -1 and no case
         // matches.
         if ((fullSet = armorIndex == glovesIndex && armorIndex == bootsIndex) && activeSetBonus >= 0 && armorIndex != activeSetBonus || !fullSet && activeSetBonus >= 0) {
            switch(activeSetBonus) {
            case 0:
               player.speed = 8;
               break;
            case 1:
               knockback = 4;
               break;
            case 2:
               arrowTemplate.range = 120;
               break;
            case 3:
               slowEnemies = false;
               break;
            case 4:
               maxSlots = 3;
               break;
            default:
               break;
            }
         }

         if (fullSet) {
            activeSetBonus = armorIndex;
            switch(armorIndex) {
            case 0:
               player.speed = 10;
               break;
            case 1:
               knockback = 24;
               break;
            case 2:
               arrowTemplate.range = 240;
               break;
            case 3:
               slowEnemies = true;
               break;
            case 4:
               maxSlots = 5;
               break;
            default:
               break;
            }
         }
      }

      // Zones 3 and 5 start at stage 2, the others at stage 1.
      if (chapter != 3 && chapter != 5) {
         currentStage = 1;
      } else {
         currentStage = 2;
      }

      // The start tile gives the first camera position; the hero may be moved afterwards.
      loadStage(chapter, currentStage, startColumn * 24, startRow * 24);
      if (!newGame || loadSaved || cheatMode) {
         // merchantTiles[chapter - 1] holds {row, column}, so chapter must be 1..5. x is the tile
         // centre and y is the bottom of the row below. For chapter 1, {1, 8}: x = 8*24+12 = 204,
         // y = 2*24+24 = 72.
         player.setPosition(merchantTiles[chapter - 1][1] * 24 + 12, (merchantTiles[chapter - 1][0] + 1) * 24 + 24);
         if (player.hp <= 0) {
            player.hp = player.maxHp;
         }

         player.stateFlags = 1;
         // The damage range is rebuilt from the current weapon, which a loaded save may have
         // changed.
         maxDamage = player.attack + weaponStats[weaponIndex][2];
         minDamage = player.attack + weaponStats[weaponIndex][1] * barScale / 350;
         viewX = getViewOffset(240, mapWidth, player.posX);
         viewY = getViewOffset(320, mapHeight, player.posY);
      }

   }

   /**
    * Empties everything tied to the previous stage except the hero, then scans the collision
    * layer: tile 15 marks the merchant and tiles 20..28 spawn enemies facing a random direction
    * 1..4, at the tile centre x and the tile's bottom y.
    */
   private static void spawnLevelObjects() {
      int index;
      for(index = 1; index < actors.count; ++index) {
         actors.remove(index);
      }

      // count is forced to 1 so only the hero remains.
      actors.count = 1;
      shots.clear();

      for(index = projectileQueue.length; --index >= 0; projectileQueue[index][0] = 0) {
      }

      projectileCount = 0;

      for(index = effects.length; --index >= 0; effects[index][4] = 0) {
         effects[index][0] = 0;
      }

      activeEffects = 0;
      hasMerchant = false;
      shaking = false;
      shakeTimer = 0;
      int mapLayer = layer;
      int needsEffect5 = 0;
      int needsEffect6 = 0;

      for(int row = 0; row < map.getRowCount(mapLayer); ++row) {
         for(int column = 0; column < map.getColumnCount(mapLayer); ++column) {
            int spawnX = column * 24 + 12;
            int spawnY = row * 24 + 24;
            // Tile to actor type: 20 to 23, 21 to 21, 22 to 24, 23 to 25, 24 to 26, 25 to 28, 26
            // to 27, 27 to 22, 28 to 16.
            switch(map.getTile(mapLayer, row, column)) {
            case 15:
               hasMerchant = true;
               merchantRow = (byte)row;
               merchantCol = (byte)column;
               merchantX = merchantCol * 24;
               merchantY = merchantRow * 24;
               break;
            case 20:
               actors.add(createSprite(23, randomUpTo(4), spawnX, spawnY));
               break;
            case 21:
               actors.add(createSprite(21, randomUpTo(4), spawnX, spawnY));
               break;
            case 22:
               actors.add(createSprite(24, randomUpTo(4), spawnX, spawnY));
               break;
            case 23:
               actors.add(createSprite(25, randomUpTo(4), spawnX, spawnY));
               needsEffect5 = 1;
               break;
            case 24:
               actors.add(createSprite(26, randomUpTo(4), spawnX, spawnY));
               needsEffect6 = 1;
               break;
            case 25:
               actors.add(createSprite(28, randomUpTo(4), spawnX, spawnY));
               break;
            case 26:
               actors.add(createSprite(27, randomUpTo(4), spawnX, spawnY));
               break;
            case 27:
               actors.add(createSprite(22, randomUpTo(4), spawnX, spawnY));
               break;
            case 28:
               actors.add(createSprite(16, randomUpTo(4), spawnX, spawnY));
               break;
            default:
               break;
            }
         }
      }

      // Missile templates of types 5 and 6 are built only when the stage holds their shooters, and
      // dropped otherwise.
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
    * range must be a power of two: 4 gives 1..4 by masking with 3 and adding 1.
    */
   private static byte randomUpTo(int range) {
      return (byte)((abs(random.nextInt()) & range - 1) + 1);
   }

   /**
    * Sets the hit box of arrows (type 1) and type 5 missiles for each direction; other types keep
    * the box they have.
    */
   private static void setDirectionBounds(Sprite sprite, int direction) {
      switch(sprite.type) {
      case 1:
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

   /**
    * Builds a sprite of the given type from a template loaded on first use, so each sheet is read
    * once. Enemies 21..28 take stats row type - 21 and the boss (16) row 8. Any unlisted type, 15
    * included, re-initialises and returns the single hero object instead of a copy.
    */
   private static Sprite createSprite(int type, int direction, int x, int y) {
      Sprite sprite;
      switch(type) {
      case 1:
         if (arrowTemplate == null) {
            arrowTemplate = loadSprite("jian", 5, 10);
            arrowTemplate.range = 120;
         }

         (sprite = arrowTemplate.copy()).init(x, y, true, 1, (byte)1, 9);
         setFlag(sprite, 1);
         setDirectionBounds(sprite, direction);
         return sprite;
      case 2:
         if (monster1Template == null) {
            monster1Template = loadSprite("monster1", 9, 9);
         }

         (sprite = monster1Template.copy()).init(x, y, true, 2, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(4, 5, 9, 9);
         sprite.range = 120;
         sprite.attack = monsterStats[0][0];
         return sprite;
      case 3:
         if (monster2Template == null) {
            monster2Template = loadSprite("monster2", 16, 24);
         }

         (sprite = monster2Template.copy()).init(x, y, true, 3, (byte)1, 6);
         setFlag(sprite, 1);
         sprite.setBounds(4, 4, 9, 9);
         sprite.variant = 3;
         sprite.range = 240;
         sprite.attack = monsterStats[1][0];
         return sprite;
      case 4:
      case 7:
         if (effect2Template == null) {
            effect2Template = loadSprite("kt_effect2", 16, 24);
         }

         (sprite = effect2Template.copy()).init(x, y, true, 7, (byte)1, 9);
         setFlag(sprite, 1);
         // Types 4 and 7 share one sheet; init uses 7 and the real type is written afterwards.
         sprite.type = type;
         return sprite;
      case 5:
         if (effect5Template == null) {
            effect5Template = loadSprite("kt_effect5", 20, 20);
         }

         (sprite = effect5Template.copy()).init(x, y, true, 5, (byte)1, 9);
         setFlag(sprite, 1);
         setDirectionBounds(sprite, direction);
         sprite.range = 120;
         sprite.attack = monsterStats[4][0];
         return sprite;
      case 6:
         if (effect6Template == null) {
            effect6Template = loadSprite("kt_effect6", 28, 23);
         }

         (sprite = effect6Template.copy()).init(x, y, true, 6, (byte)1, 9);
         setFlag(sprite, 1);
         sprite.setBounds(8, 8, 16, 16);
         sprite.range = 144;
         sprite.attack = monsterStats[5][0];
         return sprite;
      case 8:
         if (effect3Template == null) {
            effect3Template = loadSprite("kt_effect3", 16, 24);
         }

         (sprite = effect3Template.copy()).init(x, y, true, 8, (byte)1, 9);
         setFlag(sprite, 1);
         return sprite;
      case 12:
         if (levelUpTemplate == null) {
            levelUpTemplate = loadSprite(resourcePaths[24], 30, 31);
         }

         (sprite = levelUpTemplate.copy()).init(x, y, true, 12, (byte)1, 9);
         setFlag(sprite, 1);
         sprite.type = type;
         return sprite;
      case 16:
         if (bossTemplate == null) {
            bossTemplate = loadSprite("zhujiao", 16, 24);
         }

         (sprite = bossTemplate.copy()).applyStats(monsterStats[monsterStats.length - 1], monsterStats.length - 1);
         sprite.init(x, y, true, 16, (byte)1, 8);
         setFlag(sprite, 1);
         // The boss uses the hero's sheet with its empty image slots pointed at the boss image.
         fillPartImages(sprite, "boss");
         sprite.setBounds(8, 24, 16, 24);
         return sprite;
      case 21:
         if (monster1Template == null) {
            monster1Template = loadSprite("monster1", 9, 25);
         }

         (sprite = monster1Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 21, (byte)1, 1);
         setFlag(sprite, 1);
         sprite.setBounds(5, 25, 10, 20);
         return sprite;
      case 22:
         if (monster2Template == null) {
            monster2Template = loadSprite("monster2", 25, 40);
         }

         (sprite = monster2Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 22, (byte)1, 0);
         setFlag(sprite, 2);
         sprite.setBounds(12, 40, 25, 40);
         return sprite;
      case 23:
         if (monster3Template == null) {
            monster3Template = loadSprite("monster3", 20, 23);
         }

         (sprite = monster3Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 23, (byte)1, 2);
         setFlag(sprite, 1);
         sprite.setBounds(10, 23, 20, 23);
         return sprite;
      case 24:
         if (monster3DTemplate == null) {
            monster3DTemplate = loadSprite("monster3_D", 20, 23);
         }

         (sprite = monster3DTemplate.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 24, (byte)1, 2);
         setFlag(sprite, 1);
         sprite.setBounds(10, 23, 20, 23);
         return sprite;
      case 25:
         if (monster5Template == null) {
            monster5Template = loadSprite("monster5", 22, 25);
         }

         (sprite = monster5Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 25, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(10, 25, 20, 25);
         return sprite;
      case 26:
         if (monster6Template == null) {
            monster6Template = loadSprite("monster6", 16, 24);
         }

         (sprite = monster6Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 26, (byte)1, 0);
         setFlag(sprite, 2);
         sprite.setBounds(12, 24, 24, 24);
         return sprite;
      case 27:
         if (monster7Template == null) {
            monster7Template = loadSprite("monster7", 24, 24);
         }

         (sprite = monster7Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 27, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(12, 24, 24, 24);
         return sprite;
      case 28:
         if (monster8Template == null) {
            monster8Template = loadSprite("monster8", 24, 24);
         }

         (sprite = monster8Template.copy()).applyStats(monsterStats[type - 21], type - 21);
         sprite.init(x, y, true, 28, (byte)1, 4);
         setFlag(sprite, 1);
         sprite.setBounds(12, 24, 24, 24);
         return sprite;
      default:
         if (player == null) {
            player = loadSprite("zhujiao", 16, 24);
         }

         player.setAttributes(11, 5, 90, 1, 0, 120, 0, 0, 8, 0);
         player.init(x, y, true, 15, (byte)direction, 8);
         setFlag(player, 1);
         player.setBounds(8, 24, 16, 24);
         return player;
      }
   }

   // Fills the empty second value of every six-value frame entry with the id looked up for the name
   private static void fillPartImages(Sprite sprite, String name) {
      // indexOfId throws when the name is not one of resourcePaths.
      byte imageSlot = (byte)indexOfId(hashName(name));
      int frameNumber = sprite.frameData.length;

      while(--frameNumber >= 0) {
         int part = sprite.frameData[frameNumber].length / 6;

         while(--part >= 0) {
            if (sprite.frameData[frameNumber][part * 6 + 1] == 0) {
               sprite.frameData[frameNumber][part * 6 + 1] = imageSlot;
            }
         }
      }
   }

   private static final void updateTitleMenu() {
      // State 3. Keys 16 and 64 move through seven entries with wrap-around; confirm only acts
      // once the bar has fully grown.
      openedFromTitle = true;
      // Up and down move the selection; entry 2 is skipped while there is no save
      if ((keyState & 16) != 0) {
         mainMenuSelection = --mainMenuSelection > 0 ? mainMenuSelection : 7;
         // Entry 2 needs saveExists, so both directions step past it when that is false.
         if (!saveExists && mainMenuSelection == 2) {
            --mainMenuSelection;
         }
      } else if ((keyState & 64) != 0) {
         mainMenuSelection = ++mainMenuSelection > 7 ? 1 : mainMenuSelection;
         if (!saveExists && mainMenuSelection == 2) {
            ++mainMenuSelection;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(5388684);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(backgroundImage, 120, 160, 3);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      // The black bar opens from its centre line, 10 px a frame.
      graphics.fillRect(0, 257 + (30 - menuBarHeight >> 1), menuBarWidth, menuBarHeight);
      if (menuBarHeight < 30) {
         if ((menuBarHeight += 10) > 30) {
            menuBarHeight = 30;
         }

      } else {
         // The menu labels are one image with 16 px rows; the clip shows the row of the selection.
         graphics.setClip(95, 265, 49, 16);
         graphics.drawImage(gameImages[25], 95, 265 - (mainMenuSelection - 1) * 16, 20);
         drawSprite(gameImages[19], 0, 0, 15, 11, 75, 267, 0);
         drawCursorAt(150, 267);
         if ((keyState & 4128) != 0) {
            // Entry 1: new game, followed by the intro text in state 26.
            if (mainMenuSelection == 1) {
               resetGame(true, false);
               gameState = 26;
               setText("被众天神视为异类，并贬入魔界的坠落天使莉莉斯，在经受了魔界的恐怖洗礼之后，发誓要回到天庭复仇。然而，她并不具备穿梭于各界的能力，因此，只有唯一一个方法才能让她回到天庭，那就是极天五界，一个连通魔、人、神三界的奇异世界，莉莉斯的复仇之路，开始了。");
               layoutText(defaultFont, 4, 205, 270);
               page = 1;
               if (cheatMode) {
                  furthestChapter = 5;
               }

               resetInput(2);
               mainMenuSelection = 1;
            } else if (mainMenuSelection == 2) {
               // Entry 2: load the save and play.
               resetGame(true, true);
               gameState = 12;
               resetInput(2);
               mainMenuSelection = 1;
            } else if (mainMenuSelection == 3) {
               // Entry 3 stops the music and hands the display to a MenuScreen.
               stopMusic();
               (new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.mainScreen)).open(132);
            } else if (mainMenuSelection == 4) {
               gameState = 4;
               resetInput(2);
               subMenuSelection = 1;
               openedFromTitle = true;
            } else if (mainMenuSelection == 5) {
               subMenuSelection = 1;
               gameState = 5;
               openedFromTitle = true;
            } else if (mainMenuSelection == 6) {
               // Entry 6 shows script section 1 as pages in state 6.
               loadTextWithFont("/script.txt", 1, defaultFont, 1, 220, 290);
               page = 1;
               gameState = 6;
            } else if (mainMenuSelection == 7) {
               closeMusic();
               quitGame();
            }

            // The bar collapses so it grows again when the title is shown next.
            menuBarHeight = 0;
         }

         checkCheatKey(keyState);
         if (cheatMode) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            // Anchor 68 is BASELINE|LEFT, placing the text on the bottom-left corner.
            graphics.drawString("cheat", 0, 320, 68);
         }

      }
   }

    /**
     * Opens the record store, creating it if needed, and reports whether it holds any record; an
     * error counts as no save.
     */
    private static boolean hasSaveRecord()
    {
        int open = 0;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("KTII", true);
            open = recordStore.getNumRecords();
            recordStore.closeRecordStore();
        }
        catch ( Exception localException )
        {
            localException.printStackTrace();
        }
        if (open > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Writes three records: 1 the hero's ten ints, 2 itemCounts as raw bytes, 3 quest, chest and
     * equipment state. setRecord needs record ids 1..3 to exist, hence the placeholders on first
     * use.
     */
    private static void saveGame()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("KTII", true);
            int count = store.getNumRecords();
            // 首次使用时先建立四条记录
            if (count <= 0)
            {
                byte[] placeholderRecord = new byte[2];
                placeholderRecord[0] = 1;
                placeholderRecord[1] = 2;
                store.addRecord(placeholderRecord, 0, placeholderRecord.length);
                store.addRecord(placeholderRecord, 0, placeholderRecord.length);
                store.addRecord(placeholderRecord, 0, placeholderRecord.length);
                store.addRecord(placeholderRecord, 0, placeholderRecord.length);
            }
            // 保存主角属性
            byte[] heroRecord = new byte[10 * 4];
            int writePos = writeInt(heroRecord, 0, player.hp);
            writePos = writeInt(heroRecord, writePos, player.maxHp);
            writePos = writeInt(heroRecord, writePos, player.attack);
            writePos = writeInt(heroRecord, writePos, player.defense);
            writePos = writeInt(heroRecord, writePos, player.level);
            writePos = writeInt(heroRecord, writePos, player.exp);
            writePos = writeInt(heroRecord, writePos, player.expToNext);
            writePos = writeInt(heroRecord, writePos, player.totalExp);
            writePos = writeInt(heroRecord, writePos, player.gold);
            writePos = writeInt(heroRecord, writePos, player.mp);
            store.setRecord(1, heroRecord, 0, heroRecord.length);
            //保存道具信息  
            store.setRecord(2, itemCounts, 0, itemCounts.length);
            //保存关卡进度与状态数据 
            byte[] temp = new byte[10 * 3];
            // One opened flag per chest, 17 across all zones; temp has room for 30.
            int chestCount = 0;
            for (int i = 0; i < chestTable.length; i++)
            {
                for (int j = 0; j < chestTable[i].length; j++)
                {
                    temp[chestCount++] = (byte) chestTable[i][j][5];
                }
            }
            int index = 0;
            // Size is two bytes per chapterProgress row, three per chapterFlags row, one per
            // chest, then 4 + 36 + 20 = 60 bytes for the 15 ints written below. Adding an int here
            // means growing this sum and the read sequence in loadGame.
            byte[] progressRecord = new byte[chapterProgress.length * 2 + chapterFlags.length * 3 + chestCount + 4 + 36
            + 20];
            // Rows are written from the last zone down; loadGame reads them in the same order.
            for (int i = chapterProgress.length; --i >= 0;)
            {
                progressRecord[index++] = chapterProgress[i][0];
                progressRecord[index++] = chapterProgress[i][1];
            }
            for (int i = chapterFlags.length; --i >= 0;)
            {
                progressRecord[index++] = chapterFlags[i][0];
                progressRecord[index++] = chapterFlags[i][1];
                progressRecord[index++] = chapterFlags[i][2];
            }
            for (int i = 0; i < chestCount; i++)
            {
                progressRecord[index++] = temp[i];
            }
            writePos = writeInt(progressRecord, index, chapter);
            writePos = writeInt(progressRecord, writePos, weaponIndex);
            writePos = writeInt(progressRecord, writePos, armorIndex);
            writePos = writeInt(progressRecord, writePos, glovesIndex);
            writePos = writeInt(progressRecord, writePos, bootsIndex);
            writePos = writeInt(progressRecord, writePos, potionCount);
            writePos = writeInt(progressRecord, writePos, activeSetBonus);
            writePos = writeInt(progressRecord, writePos, furthestChapter);
            writePos = writeInt(progressRecord, writePos, barScale);
            writePos = writeInt(progressRecord, writePos, levelBase);
            writePos = writeInt(progressRecord, writePos, bowBonus);
            writePos = writeInt(progressRecord, writePos, bowLevel);
            writePos = writeInt(progressRecord, writePos, bowKills);
            writePos = writeInt(progressRecord, writePos, bowKillTarget);
            writePos = writeInt(progressRecord, writePos, totalKills);
            store.setRecord(3, progressRecord, 0, progressRecord.length);
            store.closeRecordStore();
            // Set only after all three records are written. If any step throws, saveExists keeps its old
            // value, and records already written stay written.
            saveExists = true;
            return;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
            try { if (store != null) store.closeRecordStore(); } catch (Exception e) { }
            return;
        }
    }

    /**
     * Stores field little-endian at pos and returns pos + 4; 300 becomes 0x2C, 0x01, 0, 0.
     */
    private static int writeInt(byte[] data, int pos, int field)
    {
        int dataPos = pos;
        data[dataPos++] = (byte) field;
        data[dataPos++] = (byte) (field >> 8);
        data[dataPos++] = (byte) (field >> 16);
        data[dataPos++] = (byte) (field >> 24);
        return dataPos;
    }

    private static int readInt(byte[] data, int pos)
    {
        int field = 0;
        int dataPos = pos;
        // Each byte is masked with 0xFF so its sign does not spread into the upper bits. Negative
        // values survive the round trip: -1, which activeSetBonus uses for no bonus, is stored as four
        // 0xFF bytes and reads back as -1.
        field = (data[dataPos++] & 0x000000FF) | ((data[dataPos++] & 0x000000FF) << 8)
                | ((data[dataPos++] & 0x000000FF) << 16) | ((data[dataPos] & 0x000000FF) << 24);
        return field;
    }

    /**
     * Reads the three records saveGame wrote, with the same order and offsets. A failure is
     * printed and leaves whatever was read up to that point.
     */
    private static void loadGame()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("KTII", true);

            byte[] heroBytes = store.getRecord(1);
            player.hp = readInt(heroBytes, 0);
            player.maxHp = readInt(heroBytes, 4);
            player.attack = readInt(heroBytes, 8);
            player.defense = readInt(heroBytes, 12);
            // The level is narrowed to a byte.
            player.level = (byte) readInt(heroBytes, 16);
            player.exp = readInt(heroBytes, 20);
            player.expToNext = readInt(heroBytes, 24);
            player.totalExp = readInt(heroBytes, 28);
            player.gold = readInt(heroBytes, 32);
            player.mp = readInt(heroBytes, 36);

            //读取道具信息  
            itemCounts = null;
            // itemCounts is replaced by the stored array, so its length is the length that was
            // saved.
            itemCounts = store.getRecord(2);

            //读取关卡进度与状态数据  

            byte[] progressBytes = store.getRecord(3);
            // The store is closed before parsing, and store is nulled so the catch block does not
            // close it again.
            store.closeRecordStore();
            store = null;
            int readPos = 0;
            for (int i = chapterProgress.length; --i >= 0;)
            {
                chapterProgress[i][0] = progressBytes[readPos++];
                chapterProgress[i][1] = progressBytes[readPos++];
            }
            for (int i = chapterFlags.length; --i >= 0;)
            {
                chapterFlags[i][0] = progressBytes[readPos++];
                chapterFlags[i][1] = progressBytes[readPos++];
                chapterFlags[i][2] = progressBytes[readPos++];
            }
            for (int i = 0; i < chestTable.length; i++)
            {
                for (int j = 0; j < chestTable[i].length; j++)
                {
                    chestTable[i][j][5] = progressBytes[readPos++];
                }
            }

            chapter = readInt(progressBytes, readPos);
            readPos += 4;
            weaponIndex = readInt(progressBytes, readPos);
            readPos += 4;
            armorIndex = readInt(progressBytes, readPos);
            readPos += 4;
            glovesIndex = readInt(progressBytes, readPos);
            readPos += 4;
            bootsIndex = readInt(progressBytes, readPos);
            readPos += 4;
            potionCount = readInt(progressBytes, readPos);
            readPos += 4;
            activeSetBonus = readInt(progressBytes, readPos);
            readPos += 4;
            furthestChapter = readInt(progressBytes, readPos);
            readPos += 4;
            barScale = readInt(progressBytes, readPos);
            readPos += 4;
            levelBase = readInt(progressBytes, readPos);
            readPos += 4;
            bowBonus = readInt(progressBytes, readPos);
            readPos += 4;
            bowLevel = readInt(progressBytes, readPos);
            readPos += 4;
            bowKills = readInt(progressBytes, readPos);
            readPos += 4;
            bowKillTarget = readInt(progressBytes, readPos);
            readPos += 4;
            totalKills = readInt(progressBytes, readPos);

            // 三个装备栏为同一道具时获得对应加成
            boolean fullSet = (armorIndex == glovesIndex) && (armorIndex == bootsIndex);
            // The bonus of a complete set is reapplied; resetGame repeats this check after the
            // call.
            if (fullSet)
            {
                activeSetBonus = armorIndex;
                switch (armorIndex)
                {
                    case 0:
                        player.speed = 10;
                        break;
                    case 1:
                        knockback = 24;
                        break;
                    case 2:
                        arrowTemplate.range = 240;
                        break;
                    case 3:
                        slowEnemies = true;
                        break;
                    case 4:
                        maxSlots = 5;
                }
            }
            return;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
            try { if (store != null) store.closeRecordStore(); } catch (Exception e) { }
            return;
        }
    }

    /**
     * Stops all drawing and ends the loop in run.
     */
    private static void quitGame()
    {
        paintLocked = true;
        running = false;
    }

    /**
     * State 5: four help entries, each opening one script section as pages.
     */
    private static void drawHelpTopics()
    {
        resetGraphics();
        drawPanel(backdrop, 0, 0, 240, 320);
        int end = helpTitles.length;
        int position = 12;
        for (int i = 0; i < end; i++)
        {
            graphics.drawString(helpTitles[i], 120, position, Graphics.HCENTER | Graphics.TOP);
            position += lineHeight;
        }
        // The cursor sits 3 px below the top of its line. For example, with lineHeight 20 and
        // subMenuSelection 3 it is drawn at y = 12 + 3 + 40 = 55.
        drawCursorAt(45, 12 + (3 + (subMenuSelection - 1) * lineHeight));
        drawBackKeyIcon();

        if ((keyState & 0x4) != 0)
        {
            subMenuSelection--;
            if (subMenuSelection <= 0)
            {
                subMenuSelection = end;
            }
            return;
        }
        else if ((keyState & 0x100) != 0)
        {
            subMenuSelection++;
            if (subMenuSelection > end)
            {
                subMenuSelection = 1;
            }
            return;
        }
        else if ((keyState & 0x1020) != 0)
        {
            // Sections 6, 7, 8 and 2 open in states 7, 8, 9 and 10, all drawn by drawHelpPage.
            if (subMenuSelection == 1)
            {
                loadTextWithFont("/script.txt", 6, defaultFont, 1, 220, 290);
                gameState = 7;
            }
            else if (subMenuSelection == 2)
            {
                loadTextWithFont("/script.txt", 7, defaultFont, 1, 220, 290);
                gameState = 8;
            }
            else if (subMenuSelection == 3)
            {
                loadTextWithFont("/script.txt", 8, defaultFont, 1, 220, 290);
                gameState = 9;
            }
            else if (subMenuSelection == 4)
            {
                loadTextWithFont("/script.txt", 2, defaultFont, 1, 220, 290);
                gameState = 10;
            }
            page = 1;
            return;
        }
        else if ((keyState & 0x2000) != 0)
        {
            if (openedFromTitle)
            {
                gameState = 3;
            }
            else
            {
                gameState = 21;
            }
            return;
        }
    }

    /**
     * State 6: pages of the text chosen on the title; back returns to state 3 and frees the text.
     */
    private static void drawTitleTextPage()
    {
        resetGraphics();
        drawPanel(backdrop, 0, 0, 240, 320);
        turnTextPage();
        drawTextPage(graphics, page, 10, 15);
        drawPageIndicator(120, 305, page, getPageCount());
        drawBackKeyIcon();
        if ((keyState & 0x2000) != 0)
        {
            clearText();
            gameState = 3;
            return;
        }
    }

    /**
     * Key 0x10 goes back a page and 0x1060 (first soft key, right or fire) forward, clamped to
     * 1..page count.
     */
    private static void turnTextPage()
    {
        if ((keyState & 0x10) != 0)
        {
            page--;
            page = page < 1 ? 1 : page;
            return;
        }
        if ((keyState & 0x1060) != 0)
        {
            page++;
            page = page > getPageCount() ? getPageCount() : page;
        }
    }

    /**
     * Draws the current page with its indicator and handles paging.
     */
    private static void drawHelpPage()
    {
        resetGraphics();
        drawPanel(backdrop, 0, 0, 240, 320);
        turnTextPage();
        drawTextPage(graphics, page, 10, 15);
        drawPageIndicator(120, 305, page, getPageCount());
        drawBackKeyIcon();
        if ((keyState & 0x2000) != 0)
        {
            clearText();
            // All three text menus that delegate here return to state 5. The title text page
            // returns to state 3 instead.
            gameState = 5;
            return;
        }
    }

    /**
     * State 8 draws exactly like state 7.
     */
    private static void drawGuidePage()
    {
        drawHelpPage();
    }

    /**
     * State 9 draws exactly like state 7.
     */
    private static void drawControlsPage()
    {
        drawHelpPage();
    }

    /**
     * State 10 draws exactly like state 7.
     */
    private static void drawCreditsPage()
    {
        drawHelpPage();
    }

    /**
     * State 4: shows the music state; confirm toggles it, loading the track when turning it on.
     */
    private static void drawMusicToggle()
    {
        resetGraphics();
        drawPanel(backdrop, 0, 0, 240, 320);
        String musicLabel = "音乐";
        if (musicOn)
        {
            musicLabel = musicLabel + "开";
        }
        else
        {
            musicLabel = musicLabel + "关";
        }
        graphics.drawString(musicLabel, 120, 30, Graphics.HCENTER | Graphics.TOP);
        drawBackKeyIcon();

        // With a single entry, both up and down leave subMenuSelection at 1.
        int end = 1;
        if ((keyState & 0x4) != 0)
        {
            subMenuSelection--;
            if (subMenuSelection <= 0)
            {
                subMenuSelection = 1;
            }
            return;
        }
        else if ((keyState & 0x100) != 0)
        {
            subMenuSelection++;
            if (subMenuSelection > end)
            {
                subMenuSelection = 1;
            }
            return;
        }
        else if ((keyState & 0x1020) != 0)
        {
            musicOn = !musicOn;
            if (musicOn)
            {
                loadMusic(false);
            }
            setMusicPlaying(musicOn);
            return;
        }
        else if ((keyState & 0x2000) != 0)
        {
            if (openedFromTitle)
            {
                gameState = 3;
            }
            else
            {
                gameState = 21;
            }
            return;
        }
    }

    /**
     * 地图渲染 人物信息框 教程信息
     */
    private static void updateGame()
    {
        // The world and the hero's keys update only while no menu or dialog pauses play.
        if (!gamePaused)
        {
            updateSprites();
            // Key mask 2 drinks a potion, if any, and shows the HUD; mask 8 only shows the HUD;
            // masks 0x1800 (first soft key or #) open the ring menu.
            if ((keyState & 0x2) != 0)
            {
                if (potionCount > 0)
                {
                    potionCount--;
                    heal(player, 300);
                }
                hudShown = true;
                hudTimer = 30;
            }
            else if ((keyState & 0x8) != 0)
            {
                hudShown = true;
                hudTimer = 30;
            }
            else if ((keyState & 0x1800) != 0)
            {
                gamePaused = true;
                mainMenuSelection = 1;
                resetInput(1);
            }
        }
        // The world is drawn even while paused, under the menus and dialogs.
        renderFrame();
        // 人物信息框滑入后停留一段时间，再慢慢滑出屏幕
        if (hudShown)
        {
            hudY -= 8;
            hudY = hudY <= 278 ? 278 : hudY;
            // The post-decrement keeps the box resting for 32 frames, as hudTimer runs from 30
            // until the check sees -1. It then slides back down 1 px per frame, taking 43 frames
            // to go from 278 to 321.
            if (hudY <= 278 && hudTimer-- < 0)
            {
                hudShown = false;
            }
        }
        else if (hudY <= 320)
        {
            hudY++;
        }

        drawHud(191, hudY);
        // Dialog: paging keys advance a page; it closes on the back key or after its last page.
        if (dialogOpen)
        {
            drawPanel(dialogBox, 0, 40, 240, 80);
            graphics.setColor(0xFFFFFF);
            // Bits 0x1120 advance one page. The dialog closes on 0x2000, or when isPastLastPage(page)
            // returns true.
            if ((keyState & 0x1120) != 0)
            {
                page++;
            }
            if (!((keyState & 0x2000) != 0) && !isPastLastPage(page))
            {
                drawTextPage(graphics, page, 5, 45);
            }
            else
            {
                clearText();
                dialogOpen = false;
                gamePaused = false;
                // Death: the hero loses the experience gathered toward the next level and a fifth
                // of the gold (1000 becomes 800), then respawns by the zone merchant.
                if (heroDied)
                {
                    player.totalExp -= player.exp;
                    player.exp = 0;
                    player.gold -= player.gold / 5;
                    resetGame(false, false);
                    gameState = 12;
                }
                else if (gameWon)
                {
                    mainMenuSelection = 1;
                    MenuScreen m = new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.mainScreen);
                    // Reported score is ten points per kill.
                    m.submitScore(132, totalKills * 10);
                    gameState = 3;
                }
                else if (exitPending)
                {
                    openMerchantMenu();
                }
            }
        }
        else if (gamePaused)
        {
            updateRingMenu();
        }
        //目标
        if (chapter == 3 && chapterProgress[chapter - 1][0] == 1 || chapterFlags[chapter - 1][0] == 2)
        {
            // Kill counter in the top-right: the number still missing of 30, shown during the zone
            // 3 main quest or a kill side quest, in a colour that suits the zone.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x1F1939);
            graphics.fillRect(210, 10, 20, 10);
            switch (chapter)
            {
                case 1:
                    graphics.setColor(0x20203D);
                    break;
                case 5:
                case 3:
                case 2:
                    graphics.setColor(0xFFFFFF);
                    break;
                case 4:
                    graphics.setColor(0x313B89);
                    break;
            }
            if (chapterFlags[chapter - 1][0] == 2)
            {
                drawNumber(chapterFlags[chapter - 1][1] < 30 ? 30 - chapterFlags[chapter - 1][1] : 0,
                           219,
                           12,
                           3);
            }
            else
            {
                drawNumber(chapterProgress[chapter - 1][1] < 30 ? 30 - chapterProgress[chapter - 1][1] : 0,
                           219,
                           12,
                           3);
            }
        }
        // Pick-up notice: the label and the item name rise in, then vanish.
        if (hintVisible)
        {
            graphics.setClip(0, 0, 240, 320);
            switch (chapter)
            {
                case 1:
                    graphics.setColor(0x20203D);
                    break;
                case 5:
                case 3:
                case 2:
                    graphics.setColor(0xFFFFFF);
                    break;
                case 4:
                    graphics.setColor(0x313B89);
                    break;
            }
            // The text rises 2 px per frame from hintStartY (50) to hintRestY (30), which
            // takes 10 frames. Because 50 - 2 × 10 lands exactly on 30, it stops there.
            if (hintY > hintRestY)
            {
                hintY -= hintSpeed;
            }
            graphics.drawString("获得：", 5, hintY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(hintText, 5, hintY + 20, Graphics.LEFT | Graphics.TOP);
            hintFrame++;
            // The hint disappears on its 13th frame. hintY is reset so the next hint starts
            // low again.
            if (hintFrame > 12)
            {
                hintFrame = 0;
                hintVisible = false;
                hintY = hintStartY;
            }
        }
    }

    //个人信息框
    private static void drawHud(int x, int y)
    {
        // Potion and level box at x 191; y is the sliding position from updateGame.
        drawPanel(hudPanel, x, y, 44, 40);
        drawIcon(8, x + 7, y + 9);
        drawNumber(potionCount, x + 36, y + 12, 2);
        drawSprite(gameImages[18], 113, 0, 13, 7, x + 7, y + 24, 0);
        drawNumber(player.level, x + 36, y + 24, 2);
    }

	/**
	 * Runs once per frame: shot sprites first, then actors, then the draw list is rebuilt and
	 * effect rings advance. lastHeroX/Y written in the actor pass are read by type 12 in the
	 * next frame's shot pass.
	 */
	private static void updateSprites() {
		// Queued spawns whose delay has run out join shots before the shot pass.
		updateProjectiles();
		int actorIndex = 0;
		int count = shots.count;
		// Walks shots from the end so remove(count) never shifts an entry that is still to be
		// visited.
		do {
			if (--count < 0)
				break;
			Sprite sprite;
			if ((sprite = shots.get(count)) != null) {
				// Flag 16 marks a shot to drop on its next visit.
				if (hasFlag(sprite, 16)) {
					shots.remove(count);
					continue;
				}
				int type = sprite.type;
				byte dir = sprite.direction;
				short idx = sprite.targetIndex;
				int spd = sprite.speed;
				short ttl = sprite.range;
				// Flying shots: arrows and the enemy missiles of types 2, 3, 5 and 6.
				if (type == 1 || type == 2 || type == 5 || type == 6 || type == 3) {
					byte aimDir;
					// A targeted hero arrow turns toward its target's box every frame.
					if (idx >= 0 && type == 1 && (aimDir = getDirectionToBox(sprite, actors.get(idx))) != dir) {
						setDirectionBounds(sprite, aimDir);
						dir = aimDir;
					}
					moveInDirection(sprite, dir);
					// On the first visit (age 0) the computed step is not applied.
					if (sprite.age > 0)
						sprite.setPosition(sprite.nextX, sprite.nextY);
					// age grows by speed, so range is the distance flown; range 120 at speed 9
					// ends after 14 steps.
					sprite.age += spd;
					if (sprite.age > ttl)
						shots.remove(count);
					// Checked again because the shot may have been removed just above.
					if (shots.get(count) != null) {
						if (moveSprite(sprite)) {
							if (type == 1) {
								// Target index 0 means an arrow shot at the hero by the boss.
								if (idx == 0) {
									Sprite player = actors.get(0);
									if (sprite.collidesWith(player)) {
										setFlag(player, 8);
										applyDamage(player, bossArrowDamage);
										setFlag(sprite, 16);
										addProjectile(sprite.ownerIndex, 0, 0, 7, dir, 0, 0);
									}
								} else {
									// A hero arrow tests enemies from the last index down to 1.
									int enemyIdx = actors.count;
									do {
										if (--enemyIdx < 1)
											break;
										Sprite hit;
										if ((hit = actors.get(enemyIdx)) != null && sprite.collidesWith(hit)) {
											setFlag(sprite, 16);
											addProjectile(sprite.ownerIndex, enemyIdx, 0, 7, dir, 0, 0);
											// A type 16 actor takes no damage while bossSealed is
											// set.
											if (hit.type != 16 || !bossSealed) {
												// Damage runs from (9*1/10+16)/3 = 5 to
												// (9*10/10+16)/3 = 8 with maxDamage 25 and minDamage 16.
												// Integer division happens at each step, so the
												// order matters.
												applyDamage(hit, ((maxDamage - minDamage) * (abs(random.nextInt()) % 10
														+ 1) / 10 + minDamage) / 3);
												if (hit.hp <= 0) {
													actors.remove(enemyIdx);
													applyOffset(hit, sprite);
													addProjectile(sprite.ownerIndex, enemyIdx, 0, 8, dir, focusX, focusY);
													rewardKill(hit.statsRow);
													totalKills++;
													if (chapter == 3 && chapterProgress[chapter
															- 1][0] == 1)
														chapterProgress[chapter - 1][1]++;
													else if (chapterFlags[chapter
															- 1][0] == 2)
														chapterFlags[chapter - 1][1]++;
													// With weaponIndex 7 every kill feeds a level counter.
													// The overflow carries into the next level. Targets
													// are ((c+5)^2-30)/c: c=1 gives 6, c=2 gives 9.
													// Dividing after bowLevel++ keeps the divisor at least
													// 1 here.
													if (weaponIndex == 7) {
														bowKills++;
														if (bowKills >= bowKillTarget) {
															bowKills -= bowKillTarget;
															bowLevel++;
															bowKillTarget = ((bowLevel + 5) * (bowLevel + 5)
																	- 30) / bowLevel;
															bowBonus += 10;
														}
													}
													if (hit.type == 16) {
														showMessage(0, 0, 5, 0);
														gameWon = true;
													}
												} else if (slowEnemies) {
													hit.speed = 1 + hit.baseSpeed / 3;
													hit.slowTimer = 24;
												} else if (hit.type != 26 && hit.type != 22) {
													int nx = hit.posX;
													int ny = hit.posY;
													// Pushes the target knockback pixels along the shot's
													// direction: 1 adds to y, 2 subtracts from y, 3/7/8
													// subtract from x, 4/5/6 add to x. It applies only
													// if canMoveTo allows the new cell.
													switch (sprite.direction) {
														case 1:
															ny += knockback;
															break;
														case 2:
															ny -= knockback;
															break;
														case 3:
														case 7:
														case 8:
															nx -= knockback;
															break;
														case 4:
														case 5:
														case 6:
															nx += knockback;
														case 0:
													}
													if (canMoveTo(nx, ny, hit.type))
														hit.setPosition(nx, ny);
												}
											}
											// only the first enemy hit is handled
											break;
										}
									} while (true);
								}
							} else {
								// Enemy missiles reaching the hero: type 2 is removed with a hit
								// effect, types 3, 5 and 6 turn into impact types 11, 9 and 10
								// placed on the hero.
								Sprite hero = player;
								if (sprite.collidesWith(hero)) {
									setFlag(hero, 8);
									applyDamage(hero, sprite.attack);
									switch (type) {
										case 2:
											addProjectile(sprite.ownerIndex, 0, 0, 7, dir, 0, 0);
											shots.remove(count);
											break;
										case 3:
											sprite.type = 11;
											sprite.targetIndex = 0;
											applyOffset(hero, sprite);
											sprite.setPosition(focusX, focusY);
											break;
										case 5:
											sprite.type = 9;
											sprite.targetIndex = 0;
											applyOffset(hero, sprite);
											sprite.setPosition(focusX, focusY);
											break;
										case 6:
											sprite.type = 10;
											sprite.targetIndex = 0;
											applyOffset(hero, sprite);
											sprite.setPosition(focusX, focusY);
											break;
									}
								}
							}
						} else if (type == 1 && (sprite.direction == 2 || sprite.direction == 7
								|| sprite.direction == 5)) {
							// A blocked upward arrow leaves its impact effect lower, at the
							// arrow's height offset.
							shots.remove(count);
							addProjectile(sprite.ownerIndex, -1, 0, 7, dir, sprite.nextX,
									sprite.nextY + sprite.heightOffset);
						} else {
							// Other blocked shots are dropped next visit and leave an impact at
							// the point reached.
							setFlag(sprite, 16);
							addProjectile(sprite.ownerIndex, -1, 0, 7, dir, sprite.nextX, sprite.nextY);
						}
						// The type may have changed above, so the action is chosen with the new
						// one.
						type = sprite.type;
						sprite.direction = dir;
						sprite.showAction(getSpriteAction(sprite.stateFlags, dir, type), true);
					}
				} else if (type == 4) {
					// Type 4 is a melee strike: it damages the hero when its owner is within 15 px
					// of the hero's box, and lasts one frame.
					Sprite hero = player;
					Sprite enemy;
					if ((enemy = actors.get(sprite.ownerIndex)) != null && enemy.intersects(hero.posX, hero.posY,
							hero.boxX - 15, hero.boxY - 15, hero.boxWidth + 30, hero.boxHeight + 30)) {
						addProjectile(sprite.ownerIndex, 0, 0, 7, dir, 0, 0);
						applyDamage(hero, enemy.attack);
					}
					shots.remove(count);
				} else if (sprite.isActionFinished()) {
					// Other shots are animations removed when their action ends.
					shots.remove(count);
				} else {
					if (type == 12 && (lastHeroX > 0 || lastHeroY > 0)) {
						// Type 12 moves by the hero's displacement since lastHeroX/Y were
						// recorded. It is skipped while both are still 0.
						sprite.setPosition(sprite.posX + player.posX - lastHeroX, sprite.posY + player.posY - lastHeroY);
					}
					sprite.showAction(getSpriteAction(sprite.stateFlags, dir, type), true);
				}
			}
		} while (true);
		int anchorY = 0;
		int anchorX = 0;
		do {
			if (actorIndex >= actors.count)
				break;
			Sprite sprite = actors.get(actorIndex);
			if (actorIndex == 0) {
				lastHeroX = sprite.posX;
				lastHeroY = sprite.posY;
			} else if (actorIndex == 1) {
				// reset the spawn slots before the enemies are processed
				int i = maxSlots;
				// Before the first enemy, every slot is reset to id -1 with cost and span 240,
				// which marks it empty for takeTarget and queueTarget.
				while (--i >= 0) {
					slotBuffer[i][0] = -1;
					slotBuffer[i][1] = 240;
					slotBuffer[i][2] = 240;
				}
			}
			if (sprite != null) {
				int type = sprite.type;
				boolean advance = true;
				// The hero walks while a direction key is held, testing right, left, up and down
				// in that order; held fire sets attack bit 4. Input is ignored while isPlayerFree
				// is false.
				if (matches(type, 15)) {
					if (!isPlayerFree()) {
						// nothing
					} else if ((seenKeys & 64) != 0) {
						walkRight(sprite);
					} else if ((seenKeys & 16) != 0) {
						walkLeft(sprite);
					} else if ((seenKeys & 4) != 0) {
						walkUp(sprite);
					} else if ((seenKeys & 256) != 0) {
						walkDown(sprite);
					} else if ((seenKeys & 32) != 0)
						setFlag(sprite, 4);
					else
						setIdle(sprite);
					sprite.setFrame(getSpriteAction(sprite.stateFlags, sprite.direction, type));
					if (hasFlag(sprite, 256)) {
						// Flag 256 lasts 11 frames: stunTimer counts from 10 to -1 and is then
						// re-armed.
						if (--stunTimer < 0) {
							clearFlag(sprite, 256);
							stunTimer = 10;
						}
					} else if (hasFlag(sprite, 4)) {
						if (sprite.isActionFinished())
							clearFlag(sprite, 4);
						else if (sprite.hold == 0) {
							slotCursor = 0;
							slotLast = -1;
							int i = maxSlots;
							// One shot per slot, each aimed at takeTarget(). slotCursor and slotLast
							// are reset first so the volley starts at slot 0.
							while (--i >= 0)
								addProjectile(actorIndex, takeTarget(), i, 15, sprite.direction, 0, 0);
						}
					}
					if (moveSprite(sprite))
						sprite.setPosition(sprite.nextX, sprite.nextY);
					int shakeX = 0;
					int shakeY = 0;
					if (shaking) {
						// Post-decrement: shakeTimer 6 keeps the shake for 8 frames, and the last
						// frame still shakes. Java % keeps the sign, so the offsets range from -2
						// to 2.
						if (shakeTimer-- < 0)
							shaking = false;
						shakeX = random.nextInt() % 3;
						shakeY = random.nextInt() % 3;
					}
					// The camera centres on the hero, plus the shake offset.
					viewX = getViewOffset(240, mapWidth, sprite.posX) + shakeX;
					viewY = getViewOffset(320, mapHeight, sprite.posY) + shakeY;
					sprite.ready = isReady();
					int heroAction = getSpriteAction(sprite.stateFlags, sprite.direction, type);
					if (!hasFlag(sprite, 4) && hasBits(sprite.stateFlags, 2))
						sprite.reset();
					sprite.showAction(heroAction, true);
					// The enemies processed next steer toward this position; the hero goes first
					// because it is actor 0.
					anchorX = sprite.posX;
					anchorY = sprite.posY;
				} else if (type == 21 || type == 25 || type == 26 || type == 22 || type == 28 || type == 27
						|| type == 23 || type == 24 || type == 16) {
					// A slowed enemy gets its base speed back when slowTimer runs out.
					if (--sprite.slowTimer <= 0)
						sprite.speed = sprite.baseSpeed;
					steerToward(actorIndex, anchorX, anchorY);
					if (!hasFlag(sprite, 16)) {
						if (hasFlag(sprite, 4)) {
							// Except types 21 and 22, an attacking enemy's animation is held until
							// its cooldown expires.
							if (type != 21 && type != 22)
								advance = false;
							if (--sprite.cooldown < 0) {
								sprite.direction = getCoarseDirection(sprite.posX, sprite.posY, anchorX, anchorY);
								// Type 21 alternates volleys: directions 1..4 when phase was 0,
								// 5..8 when it was 1.
								if (type == 21) {
									int offset = 1;
									if (sprite.phase == 0)
										sprite.phase = 1;
									else {
										sprite.phase = 0;
										offset = 5;
									}
									for (int i = offset; i < offset + 4; i++)
										addProjectile(actorIndex, -1, 0, 21, i, 0, 0);
									sprite.cooldown = sprite.cooldownReset;
								} else if (type == 22) {
									// Type 22 aims an 8-way missile at the hero.
									addProjectile(actorIndex, -1, 0, 3, getDirection(sprite.posX, sprite.posY, anchorX, anchorY), 0, 0);
									sprite.cooldown = sprite.cooldownReset;
								}
								advance = true;
							}
							if (type == 22)
								sprite.attackAction = getSpriteAction(sprite.stateFlags, sprite.direction, type);
							if (sprite.isActionFinished()) {
								clearFlag(sprite, 4);
								sprite.reset();
								// When the attack animation ends: 16 fires maxSlots arrows at the
								// hero, 23, 24 and 28 a melee strike, 25 and 26 their missiles, 27
								// a ring that shakes the screen.
								switch (type) {
									case 16:
										int i = maxSlots;
										do {
											if (--i < 0)
												break;
											addProjectile(actorIndex, 0, i, 15, sprite.direction, 0, 0);
										} while (true);
										sprite.cooldown = sprite.cooldownReset;
										break;
									case 23:
									case 24:
									case 28:
										sprite.cooldown = sprite.cooldownReset;
										addProjectile(actorIndex, -1, 0, type, sprite.direction, 0, 0);
										break;
									case 25:
										addProjectile(actorIndex, -1, 0, 25, sprite.direction, 0, 0);
										sprite.cooldown = sprite.cooldownReset;
										break;
									case 26:
										addProjectile(actorIndex, -1, 0, 26, sprite.direction, 0, 0);
										sprite.cooldown = sprite.cooldownReset;
										break;
									case 27:
										sprite.cooldown = sprite.cooldownReset;
										addEffect(sprite.posX, sprite.posY);
										shaking = true;
										shakeTimer = 6;
										break;
								}
							}
						} else if (hasFlag(sprite, 128)) {
							if (type == 26) {
								advance = false;
								sprite.reset();
							}
						} else if (hasFlag(sprite, 2))
							advance = false;
					}
					if (hasFlag(sprite, 1)) {
						moveInDirection(sprite, sprite.direction);
						if (moveSprite(sprite))
							sprite.setPosition(sprite.nextX, sprite.nextY);
						else {
							// A blocked walker picks a random direction 1..4 and sets turnTimer
							// 24, which makes steerToward search for an open direction on the next
							// call.
							sprite.direction = (byte) ((random.nextInt() & 3) + 1);
							sprite.turnTimer = 24;
						}
					}
					sprite.ready = isReady();
					sprite.showAction(getSpriteAction(sprite.stateFlags, sprite.direction, type), advance);
				}
			}
			actorIndex++;
		} while (true);
		drawOrderCount = 0;
		drawOrderActors = 0;
		for (int i = 0; i < actors.count; i++) {
			Sprite a;
			if ((a = actors.get(i)) != null) {
				// Row 0 holds the index and row 1 says which list: 1 for actors, 0 for shots.
				// drawOrderActors ends as the actor entry count and drawOrderCount as the total;
				// sortDrawOrder reads this table. Type 4 strikes are left out.
				drawOrder[0][drawOrderCount] = i;
				drawOrder[1][drawOrderCount] = 1;
				drawOrderCount++;
			}
		}
		drawOrderActors = drawOrderCount;
		for (int i = 0; i < shots.count; i++) {
			Sprite a;
			if ((a = shots.get(i)) != null && a.type != 4) {
				drawOrder[0][drawOrderCount] = i;
				drawOrder[1][drawOrderCount] = 0;
				drawOrderCount++;
			}
		}
		sortDrawOrder();
		updateEffects();
	}

	/**
	 * Grows every active ring by 10 px of diameter a frame and hurts the hero once while within
	 * its radius. The distance is the larger axis plus half the smaller, so dx 30 and dy 10 give
	 * 35.
	 */
	private static void updateEffects() {
		int ringX = 0;
		int ringY = 0;
		int playerX = player.posX;
		int playerY = player.posY;
		int i = effects.length;
		do {
			if (--i < 0)
				break;
			if ((effects[i][0] & 2) != 0) {
				int j = effects[i][3] >> 1;
				ringX = effects[i][1];
				ringY = effects[i][2];
				if (effects[i][4] == 0) {
					int k;
					int l;
					int distance;
					if ((l = abs(ringX - playerX)) > (k = abs(ringY - playerY)))
						distance = l + (k >> 1);
					else
						distance = k + (l >> 1);
					if (distance <= j) {
						// Sets bits 2, 8 and 256 (stun) and clears 1 and 4 before the damage.
						setFlag(player, 266);
						clearFlag(player, 5);
						applyDamage(player, ringDamage);
						effects[i][4] = 1;
					}
				}
				effects[i][3] += 10;
				// Starting at 20, a ring lasts 20 frames before it passes 216 and is marked spent.
				if (effects[i][3] > 216)
					effects[i][0] = 1;
			}
		} while (true);
	}

	/**
	 * Draws each active ring as a red circle of diameter [3] around [1], [2], in screen space.
	 */
	private static void drawEffects() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff0000);
		int j = 0;
		for (int i = effects.length; --i >= 0; )
			if ((effects[i][0] & 2) != 0) {
				j = effects[i][3] >> 1;
				graphics.drawArc(effects[i][1] - j - viewX, effects[i][2] - j - viewY, effects[i][3],
						effects[i][3], 0, 360);
			}

	}

	/**
	 * Starts a ring of diameter 20 at the point. The table grows by 20 rows when activeEffects
	 * reaches its length, and spent rows are freed while searching for an empty one.
	 */
	private static void addEffect(int centerX, int centerY) {
		if (activeEffects == effects.length) {
			short[][] buf = new short[activeEffects + 20][5];
			System.arraycopy(effects, 0, buf, 0, activeEffects);
			effects = buf;
		}

		for (int i = 0; i < effects.length; i++) {
			if ((effects[i][0] & 1) != 0) {
				activeEffects--;
				effects[i][0] = 0;
			}
			if (effects[i][0] == 0) {
				effects[i][0] |= 2;
				effects[i][1] = (short) centerX;
				effects[i][2] = (short) centerY;
				effects[i][3] = 20;
				effects[i][4] = 0;
				activeEffects++;
				return;
			}
		}
	}

	/**
	 * Runs when the hero walks into the merchant. A finished main quest opens the merchant menu
	 * directly; otherwise the zone's script is shown and, where the goal is met, the quest is
	 * completed.
	 */
	private static void checkChapterUnlock() {
		// progress[0] holds 0 for not started, 1 for started and 2 for done. The script key is the
		// chapter number plus that outcome, for example "30", "31" or "32" for chapter 3.
		byte[] progress = chapterProgress[chapter - 1];
		if(progress[0]==2){
			openMerchantMenu();
			return;
		}
		String scriptKey = String.valueOf(chapter);
		if (progress[0] == 0) {
			scriptKey += "0";
			progress[0] = 1;
		} else
			switch (chapter) {
				case 1:
					if (player.gold >= 10000) { // 满 10000 金币时解锁，同时扣除
						progress[0] = 2;
						player.gold -= 10000;
						scriptKey += "2";
					} else {
						scriptKey += "1";
					}
					break;
				case 2:
					// Each of items 6/7/8 needs a count of at least 2, or exactly 1 while the
					// matching armorIndex/glovesIndex/bootsIndex isn't 2. One of each is then
					// consumed.
					if ((itemCounts[6] <= 1 && (itemCounts[6] <= 0 || armorIndex == 2))
							|| (itemCounts[7] <= 1 && (itemCounts[7] <= 0 || glovesIndex == 2))
							|| (itemCounts[8] <= 1 && (itemCounts[8] <= 0 || bootsIndex == 2)))
						scriptKey += "1";
					else {
						progress[0] = 2;
						itemCounts[6]--;
						itemCounts[7]--;
						itemCounts[8]--;
						scriptKey += "2";
					}
					break;
				case 3: 
					if (progress[1] >= 30) {
						progress[0] = 2;
						progress[1] = 0;
						scriptKey += "2";
					} else {
						scriptKey += "1";
					}
					break;
				case 4: 
					// Zone 4 counts four chests (columns 2, 10, 11 and 14), which openChest adds
					// to the counter.
					if (progress[1] >= 4) {
						progress[0] = 2;
						progress[1] = 0;
						scriptKey += "2";
					} else {
						scriptKey += "1";
					}
					break;
				case 5: 
					// Zone 5 needs one chest from its stage 2.
					if (progress[1] > 0) {
						progress[0] = 2;
						progress[1] = 0;
						scriptKey += "2";
					} else {
						scriptKey += "1";
					}
					break;
			}
		// Closing the script then opens the merchant menu.
		exitPending = true;
		showScript(scriptKey);
	}

	/**
	 * Ends the pending exit and opens state 14 on its first option.
	 */
	private static void openMerchantMenu() {
		exitPending = false;
		gameState = 14;
		subMenuSelection = 1;
	}

	/**
	 * Section 5 with the key appended to its tag, in mode 2 at 222 by 70 to fit the dialog box.
	 */
	private static void showScript(String sectionKey) {
		loadTextFormatted("/script.txt", 5, sectionKey, defaultFont, 2, 222, 70);
		page = 1;
		gamePaused = true;
		dialogOpen = true;
	}

	/**
	 * Opens a dialog. messageKind 1 is a messageText entry; 2 is a side quest line for quest type
	 * textRow at questStage 0 (offer), 1 (reward) or 2 (reminder); 3 to 5 are fixed texts. The
	 * kill quest (type 2) has no target name.
	 */
	private static void showMessage(int textRow, int questStage, int messageKind, int questTarget) {
		switch (messageKind) {
			case 1:
				setText(messageText[textRow]);
				break;

			case 2:
				switch (questStage) {
					case 0:
						if (textRow == 2)
							setText(questDialogs[textRow][0]);
						else if (questTarget >= 50)
							setText(questDialogs[textRow][0] + weaponNames[questTarget - 50] + questDialogs[textRow][1]);
						else
							setText(questDialogs[textRow][0] + setNames[questTarget] + questDialogs[textRow][1]);
						break;

					case 1:
						setText(questDialogs[textRow][2]);
						break;

					case 2:
						if (textRow == 2)
							setText(questDialogs[textRow][3]);
						else if (questTarget >= 50)
							setText(questDialogs[textRow][3] + weaponNames[questTarget - 50] + questDialogs[textRow][4]);
						else
							setText(questDialogs[textRow][3] + setNames[questTarget] + questDialogs[textRow][4]);
						break;
				}
				break;

			case 3:
				setText("通道尚未开启");
				break;

			case 4:
				setText("[黑暗莉莉丝]：没想到吧！最大的敌人其实就是你自己呀！接招吧！");
				break;

			case 5:
				setText("通往天庭的道路，终于打开了，在那里又会有什么样的敌人，等待着莉莉斯呢？她又是否能报仇成功呢？一切只有等到历史的进程，走到那一幕时，才能揭晓在世人面前……");
				break;
		}
		layoutText(defaultFont, 2, 222, 70);
		page = 1;
		gamePaused = true;
		dialogOpen = true;
	}

	private static boolean canEnterStage(int heroX, int heroY) {
		short portals[][] = portalTable[chapter - 1];
		int i = portals.length;
		do {
			if (--i < 0)
				break;
			// Row fields: [0] theme, then bounds [1] ≤ heroY, [2] ≤ heroX, heroY-12 ≤ [3], heroX ≤ [4].
			// The scan runs from the last row, so the highest matching row wins.
			if (currentStage == portals[i][0] && heroY >= portals[i][1] && heroX >= portals[i][2]
					&& heroY - 12 <= portals[i][3] && heroX <= portals[i][4]) {
				// Exits with [10] 2, and the exit into zone 5 stage 3, stay closed until this
				// zone's main quest is done.
				if (portals[i][10] == 2 || portals[i][7] == 5 && portals[i][8] == 3) {
					if (chapterProgress[chapter - 1][0] != 2) {
						showMessage(0, 0, 3, 0);
						return false;
					}
				}
				gameState = 18;
				portalIndex = i;
				break;
			}
		} while (true);
		// Returns true also when no exit matched, so ordinary movement goes on.
		return true;
	}

	/**
	 * Hands out targets for one volley. A filled slot gives its actor; an empty slot repeats the
	 * last filled one, or -1 before any. With slots {4, -1, -1}, three arrows all target actor 4.
	 */
	private static int takeTarget() {
		if (slotBuffer[slotCursor][0] > 0) {
			if (slotLast < slotCursor) {
				slotLast = slotCursor;
			}
			return slotBuffer[slotCursor++][0];
		} else {
			slotCursor++;
			return slotLast >= 0 ? slotBuffer[slotLast][0] : slotLast;
		}
	}

	/**
	 * Inserts an enemy into slotBuffer ordered by x plus y distance, shifting later slots down and
	 * dropping the last. Enemies farther than limit on either axis, or not ahead of the hero, are
	 * ignored. Empty slots hold 240 + 240, so any enemy in range beats them.
	 */
	private static void queueTarget(int idx, int cost, int span, int limit) {
		if (cost > limit || span > limit) {
			return;
		}
		int total = cost + span;
		for (int slot = 0; slot < maxSlots; slot++) {
			if (slotBuffer[slot][1] + slotBuffer[slot][2] > total && isAhead(player, actors.get(idx))) {
				for (int shift = maxSlots - 1; shift > slot; shift--) {
					slotBuffer[shift][0] = slotBuffer[shift - 1][0];
					slotBuffer[shift][1] = slotBuffer[shift - 1][1];
					slotBuffer[shift][2] = slotBuffer[shift - 1][2];
				}
				slotBuffer[slot][0] = idx;
				slotBuffer[slot][1] = cost;
				slotBuffer[slot][2] = span;
				return;
			}
		}
	}

	/**
	 * Whether target lies in the cone the sprite faces, using slope = dy * 1000 / dx. Facing down
	 * or up needs |slope| of at least 500 and the target on that side; left or right needs |slope|
	 * of at most 2000. Diagonal facings never count. dx 10 and dy 20 give 2000, ahead for a sprite
	 * facing down.
	 */
	private static boolean isAhead(Sprite sprite, Sprite target)
    {
        int x1 = sprite.posX;
        int y1 = sprite.posY;
        int x2 = target.posX;
        int y2 = target.posY;
        int dx = x2 - x1;
        byte dir = sprite.direction;
        if(dx == 0)
        {
            if(y1 > y2)
            {
                if(dir == 2)
                    return true;
                else
                    return false;
            }
            if(dir == 1)
                return true;
            else
                return false;
        }
        int dy = y2 - y1;
        dy *= 1000;
        int slope = dy / dx;
        switch(dir)
        {
        default:
            return false;

        case 1:
            if((slope >= 500 || slope <= -500) && y1 <= y2)
                return true;
            else
                return false;

        case 2:
            if((slope >= 500 || slope <= -500) && y1 >= y2)
                return true;
            else
                return false;

        case 3:
            if(slope <= 2000 && slope >= -2000 && x1 >= x2)
                return true;
            else
                return false;

        case 4:
            if(slope <= 2000 && slope >= -2000 && x1 <= x2)
                return true;
            else
                return false;
        }
    }

    // Orders the sprite entries by y, then by x
    private static void sortDrawOrder()
    {
        int count = drawOrderActors;
        int order[][] = drawOrder;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int temp = 0;
        // Selection sort over the actor entries only; shot entries after drawOrderActors keep
        // their order and draw after all actors.
        for(int i = 0; i < count - 1; i++)
        {
            int best = i;
            for(int j = i + 1; j < count; j++)
            {
                boolean valid = true;
                Sprite first = actors.get(order[0][best]);
                Sprite second = actors.get(order[0][j]);
                if(first == null || second == null)
                    valid = false;
                else
                {
                    x1 = first.posX;
                    // The key is posY minus the getSpriteSortOffset value, not the raw position.
                    y1 = first.posY - getSpriteSortOffset(first);
                    x2 = second.posX;
                    y2 = second.posY - getSpriteSortOffset(second);
                }
                if(!valid)
                    continue;
                if(y2 < y1 || y2 == y1 && x2 < x1)
                    best = j;
            }

            temp = order[0][i];
            order[0][i] = order[0][best];
            order[0][best] = temp;
            temp = order[1][i];
            order[1][i] = order[1][best];
            order[1][best] = temp;
        }

        drawOrder = order;
    }

    /**
     * Defense scales damage by (350 - defense) / 300: 90 damage against defense 50 takes 90 hp,
     * against defense 0 it takes 105.
     */
    private static void applyDamage(Sprite sprite, int damage)
    {
        int loss = damage * (350 - sprite.defense) / 300;
        sprite.hp -= loss;
        if(sprite.hp <= 0)
        {
            sprite.hp = 0;
            // Type 15 is the player, as in moveSprite. Its death shows the last entry of messageText
            // and sets heroDied.
            if(sprite.type == 15)
            {
                showMessage(messageText.length - 1, 0, 1, 0);
                heroDied = true;
            }
        }
    }

    /**
     * Adds hp up to maxHp.
     */
    private static void heal(Sprite sprite, int amount)
    {
        sprite.hp += amount;
        if(sprite.hp > sprite.maxHp)
            sprite.hp = sprite.maxHp;
    }

    /**
     * 8-way direction from the sprite's position toward the other's box, or the current direction
     * when there is no other or they already collide. Inside the box's vertical span the answer is
     * horizontal, inside its horizontal span vertical, otherwise diagonal.
     */
    private static byte getDirectionToBox(Sprite sprite, Sprite other)
    {
        if(other != null && !sprite.collidesWith(other))
        {
            int left = other.posX + other.boxX;
            int top = other.posY + other.boxY;
            int right = left + other.boxWidth;
            int bottom = top + other.boxHeight;
            int px = sprite.posX;
            int py = sprite.posY;
            if(py <= bottom && py >= top)
            {
                if(px < left)
                    return 4;
                if(px > right)
                    return 3;
                return py <= bottom ? (byte)1 : (byte)2;
            }
            if(px <= right && px >= left)
            {
                if(py < top)
                    return 1;
                if(py > bottom)
                    return 2;
                return px < right ? (byte)4 : (byte)3;
            }
            if(py < top)
            {
                if(px < left)
                    return 6;
                else
                    return 8;
            }
            if(px < left)
                return 5;
            else
                return 7;
        } else
        {
            return sprite.direction;
        }
    }

    /**
     * 8-way direction from point 1 to point 2 with slope = dy * 1000 / dx: within 500 either way
     * horizontal, 500..2000 either way diagonal, beyond that vertical. dx 10, dy 10 give 1000 and
     * direction 6; dx -10, dy 10 give -1000 and direction 8.
     */
    private static byte getDirection(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        if(dx == 0)
            if(y1 > y2)
                return 2;
            else
                return 1;
        int dy = (y2 - y1) * 1000;
        int slope = dy / dx;
        byte dir;
        if(slope <= 500 && slope >= -500)
            dir = x1 >= x2 ? (byte)3 : 4;
        else
        if(slope >= -2000 && slope <= -500)
            dir = x1 >= x2 ? (byte)8 : 5;
        else
        if(slope < 2000 && slope > -2000)
            if(slope >= 500 && slope <= 2000)
                dir = x1 >= x2 ? (byte)7 : 6;
            else
                dir = 1;
        else
            dir = y1 <= y2 ? (byte)1 : 2;
        return dir;
    }

    /**
     * 4-way version split at slope 1: dx 20, dy 10 give 500, horizontal; dx 10, dy 20 give 2000,
     * vertical.
     */
    private static byte getCoarseDirection(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        if(dx == 0)
            if(y1 > y2)
                return 2;
            else
                return 1;
        int dy = (y2 - y1) * 1000;
        int slope = dy / dx;
        byte dir;
        if(slope >= -1000 && slope <= 1000)
            dir = x1 >= x2 ? (byte)3 : 4;
        else
        if(slope >= 1000 || slope <= -1000)
            dir = y1 <= y2 ? (byte)1 : 2;
        else
            dir = 1;
        return dir;
    }

    /**
     * Per-type value. Types 1 and 5 vary it by direction, and 5 and 6 by subType; unlisted types
     * get 24. sortDrawOrder subtracts it from posY.
     */
    private static int getSortOffset(int spriteType, int spriteDirection, int spriteSubType)
    {
    	int sortOffset = 0;
        switch (spriteType)
        {
        	case 21:
			{
				sortOffset = 25;
				break;
			}
			case 22:
			{
				sortOffset = 40;
				break;
			}
			case 1://arrows
			{
				switch (spriteDirection)
				{
					case 3:
					case 4://left and right
					{
						sortOffset = 5;
						break;
					}
					default:
					{
						sortOffset = 12;
						break;
					}
				}
				break;
			}
			case 5:
			{
				if (spriteSubType == 1)
				{
					sortOffset = 26;
				}
				else if (spriteDirection == 1 || spriteDirection == 2)  
				{
					sortOffset = 14;
				}
				else
				{
					sortOffset = 4; 
				}
				break;
			}
			case 6:
			{
				if (spriteSubType == 1)
				{
					sortOffset = 23;
				}
				else
				{
					sortOffset = 16;  
				}
				break;
			}
			case 7:
			{
				sortOffset = 23;
				break;				
			}
			case 8:
			{
				sortOffset = 31;
				break;				
			}
			case 17:
			{
				sortOffset = 23;
				break;				
			}
			case 15:
			case 16:
			{
				sortOffset = 24;  	//Lilith
				break;				
			}
			case 2:
			{
				sortOffset = 9;
				break;				
			}
			case 23:
			case 24:
			{
				sortOffset = 23;
				break;				
			}
			case 25:
			{
				sortOffset = 25;  	//Flower
				break;				
			}
			case 26:
			{
				sortOffset = 24;  	//Tree
				break;				
			}
			case 27:
			case 28:
			{
				sortOffset = 24; 
				break;				
			}
      default :
			{
				sortOffset = 24;
				break;
			}
		}
		return sortOffset;
    }

    /**
     * Sort offset of a sprite from its type, direction and subType.
     */
    private static int getSpriteSortOffset(Sprite sprite)
    {
        return getSortOffset(sprite.type, sprite.direction, sprite.subType);
    }

    /**
     * Sets the actor's state bits from its distance to the target, and for roaming types also its
     * direction. queueTarget runs on every call, before any early return.
     */
    private static void steerToward(int index, int targetX, int targetY)
    {
        Sprite sprite = actors.get(index);
        int dx = sprite.posX - targetX;
        int dy = sprite.posY - targetY;
        int distX = abs(dx);
        int distY = abs(dy);
        short attackRange = sprite.attackRange;
        short sightRange = sprite.sightRange;
        // Every enemy offers itself as an arrow target, within 120 px on each axis.
        queueTarget(index, distX, distY, 120);
        if(sprite.type != 21 && sprite.type != 22 && sprite.type != 27 && sprite.type != 16)
        {
            // Types 25 and 26 attack when within reach (10 or 24 px) on one axis and attackRange
            // on the other; type 26 never walks.
            if(sprite.type == 25 || sprite.type == 26)
            {
                int reach = 24;
                if(sprite.type == 25)
                    reach = 10;
                if(distX <= reach && distY <= attackRange || distY <= reach && distX <= attackRange)
                {
                    setFlag(sprite, 6);
                    clearFlag(sprite, 1);
                } else
                if(distX <= sightRange && distY <= sightRange)
                {
                    clearFlag(sprite, 6);
                    setFlag(sprite, 0x81);
                } else
                {
                    clearFlag(sprite, 132);
                }
                if(sprite.type == 26)
                {
                    clearFlag(sprite, 1);
                    setFlag(sprite, 2);
                }
                return;
            }
            // Roaming types attack at close range (10 by 24 px in either orientation), chase
            // within sightRange, and otherwise stop chasing.
            if(distX <= 10 && distY <= 24 || distY <= 10 && distX <= 24)
            {
                setFlag(sprite, 6);
                clearFlag(sprite, 1);
                return;
            }
            if(distX <= sightRange && distY <= sightRange)
            {
                clearFlag(sprite, 6);
                setFlag(sprite, 0x81);
                int savedX = sprite.nextX;
                int savedY = sprite.nextY;
                // turnTimer 24 means the last step was blocked: the current direction, both side
                // turns in random order and the reverse are tried in turn, keeping the first whose
                // next tile is enterable, or the reverse if none is.
                if(sprite.turnTimer == 24)
                {
                    // Try the current direction, then both turns, then the reverse
                    int attempt = -1;
                    boolean clockwise = (random.nextInt() & 1) == 0;
                    byte directions[] = {
						turnDirection(clockwise, sprite.direction), turnDirection(!clockwise, sprite.direction), mirrorDirection(sprite.direction)
                    };
                    do
                    {
                        if(attempt != -1)
                        {
                            sprite.direction = directions[attempt];
                            sprite.nextX = savedX;
                            sprite.nextY = savedY;
                        }
                        moveInDirection(sprite, sprite.direction);
                        if(canEnterTile((sprite.nextY - 1) / 24, sprite.nextX / 24, sprite.type, false) || ++attempt >= 3)
                            break;
                    } while(true);
                    sprite.nextX = savedX;
                    sprite.nextY = savedY;
                } else
                if(sprite.turnTimer <= 0)
                    if(distX > 10)
                    {
                        // Once turnTimer has run out, the enemy heads along x while more than 10
                        // px away on x, then along y.
                        if(dx > 0)
                            sprite.direction = 3;
                        else
                            sprite.direction = 4;
                    } else
                    if(dy > 0)
                        sprite.direction = 2;
                    else
                        sprite.direction = 1;
                sprite.turnTimer--;
                return;
            }
            clearFlag(sprite, 132);
        } else
        {
            // Types 21, 22, 27 and 16 compare both axes with attackRange and sightRange and pick
            // no direction here.
            if(distX <= attackRange && distY <= attackRange)
            {
                setFlag(sprite, 6);
                clearFlag(sprite, 1);
            } else
            if(distX <= sightRange && distY <= sightRange)
            {
                clearFlag(sprite, 6);
                setFlag(sprite, 0x81);
            } else
            {
                clearFlag(sprite, 132);
            }
            if(sprite.type == 22)
            {
                clearFlag(sprite, 1);
                setFlag(sprite, 2);
            }
            // While bossSealed is set, type 16 clears bits 1, 4 and 0x80 and sets 2.
            // checkGateTrigger clears bossSealed.
            if(sprite.type == 16 && bossSealed)
            {
                clearFlag(sprite, 133);
                setFlag(sprite, 2);
                return;
            }
        }
    }

    /**
     * One quarter turn: with clockwise set 1 to 3 to 2 to 4 to 1, otherwise the reverse. Diagonals
     * come back unchanged with a console message.
     */
    private static byte turnDirection(boolean clockwise, byte dir)
    {
        if(clockwise)
            switch(dir)
            {
            case 1:
                return 3;

            case 2:
                return 4;

            case 3:
                return 2;

            case 4:
                return 1;

            default:
                System.out.println("getNextDirection error");
                return dir;
            }
        switch(dir)
        {
        case 1:
            return 4;

        case 2:
            return 3;

        case 3:
            return 1;

        case 4:
            return 2;
        }
        System.out.println("getNextDirection error");
        return dir;
    }

    private static int abs(int value)
    {
		if(value<0)
			return -value;
		else return value;
    }

    /**
     * 0 when viewSize >= mapSize. Otherwise mapSize - viewSize when mapSize - viewSize/2 <= heroPos, else heroPos - viewSize/2 floored
     * at 0. Example: viewSize 20 and mapSize 50 give 30 with heroPos 100; with heroPos 30, 40 > 30, so the result
     * is 30 - 10 = 20.
     */
    private static int getViewOffset(int viewSize, int mapSize, int heroPos)
    {
        int gap = 0;
        if(viewSize < mapSize)
        {
            if(mapSize - (viewSize >> 1) <= heroPos)
                gap = mapSize - viewSize;
            else
            if((gap = heroPos - (viewSize >> 1)) < 0)
                gap = 0;
        }
        return gap;
    }

    /**
     * Positions outside the map are never enterable. Tile 16 allows only the lower half, tile 3
     * only the upper half and tile 5 nothing. Tile 2 admits only isPassThroughType types. Tile 1 admits them
     * only in the lower half with an existing, non-1 tile below. Every other tile is open.
     */
    private static boolean canEnterTile(int row, int col, int type, boolean upperHalf)
    {
        boolean canEnter = false;
        if(row >= 0 && col >= 0 && row < map.getRowCount(0) && col < map.getColumnCount(0))
        {
            boolean passThrough = isPassThroughType(type);
            switch(map.getTile(layer, row, col))
            {
            default:
                canEnter = true;
                break;

            case 16:
                canEnter = !upperHalf;
                break;

            case 3:
                canEnter = upperHalf;
                break;

            case 5:
                canEnter = false;
                break;

            case 1:
                canEnter = !upperHalf && passThrough && row + 1 < map.getRowCount(0) && map.getTile(layer, row + 1, col) != 1;
                break;

            case 2:
                canEnter = passThrough;
                break;
            }
        }
        return canEnter;
    }

    /**
     * Tests the tile under (x, y - 1); the point is in the upper half when it lies within the top
     * 13 px of its row.
     */
    private static boolean canMoveTo(int x, int y, int type)
    {
        return canEnterTile((y - 1) / 24, x / 24, type, (y - 1) % 24 <= 12);
    }

    /**
     * Checks the position in nextX and nextY, possibly sliding it, and returns whether the sprite
     * may move there. For the hero it also fires merchant, chest, exit and gate events and blocks
     * walking into other actors.
     */
    private static boolean moveSprite(Sprite sprite)
    {
        boolean result = true;
        int x = sprite.nextX;
        int y = sprite.nextY;
        int type = sprite.type;
        int dir = sprite.direction;
        int height = sprite.height;
        // Upward arrows test a point height + 5 px lower.
        if(type == 1)
            switch(dir)
            {
            case 2:
            case 5:
            case 7:
                y += height + 5;
                break;
            }
        int halfWidth = sprite.width >> 1;
        // Leaving the map rejects the move.
        if(x > mapWidth - halfWidth || x < halfWidth || y < height || y > mapHeight)
            return false;
        int row = (y - 1) / 24;
        int col = x / 24;
        int rowOffset = (y - 1) % 24;
        boolean upperHalf = rowOffset <= 12;
        // isPassThroughType types test only the single tile under their x.
        if(isPassThroughType(type))
            return canEnterTile(row, col, type, upperHalf);
        int leftCol = (x - halfWidth) / 24;
        int rightCol = (x + halfWidth - 1) / 24;
        boolean isPlayer = type == 15;
        boolean canPass = false;
        boolean leftFree = false;
        boolean rightFree = false;
        // Diagonal directions test only the tile under the left edge.
        switch(dir)
        {
        default:
            return canEnterTile(row, leftCol, type, upperHalf);

        case 3:
        case 4:
            int edgeCol;
            if(dir == 3)
                edgeCol = leftCol;
            else
                edgeCol = rightCol;
            // Blocked ahead: try sliding down, then up, by 8 pixels
            if(!(canPass = canEnterTile(row, edgeCol, type, upperHalf)))
            {
                y += 8;
                row = (y - 1) / 24;
                rowOffset = (y - 1) % 24;
                if(!(canPass = canEnterTile(row, edgeCol, type, rowOffset <= 12)))
                {
                    y -= 16;
                    row = (y - 1) / 24;
                    rowOffset = (y - 1) % 24;
                    canPass = canEnterTile(row, edgeCol, type, rowOffset <= 12);
                }
            }
            result = canPass;
            sprite.nextY = y;
            break;

        case 1:
        case 2:
            leftFree = canEnterTile(row, leftCol, type, upperHalf);
            rightFree = canEnterTile(row, rightCol, type, upperHalf);
            // Only one edge blocked: try sliding sideways by 8 pixels
            if(leftFree ^ rightFree)
            {
                if(rightFree)
                {
                    x += 8;
                    leftCol = (x - halfWidth) / 24;
                    if(canEnterTile(row, leftCol, type, upperHalf))
                    {
                        sprite.nextX = x;
                        canPass = true;
                    }
                } else
                {
                    x -= 8;
                    rightCol = (x + halfWidth - 1) / 24;
                    if(canEnterTile(row, rightCol, type, upperHalf))
                    {
                        sprite.nextX = x;
                        canPass = true;
                    }
                }
            } else
            {
                canPass = leftFree;
            }
            col = x / 24;
            result = canPass;
            break;
        }
        // Event tiles are read at the final row and column.
        int tile = map.getTile(layer, row, col);
        switch(tile)
        {
        // Tile 15, the merchant, always blocks; the hero's bump runs checkChapterUnlock.
        case 15:
            if(isPlayer)
            {
                if(isMerchantTile(row, col))
                    checkChapterUnlock();
            }
            result = false;
            break;

        // Tile 16 holds chests; the hero opens any unopened chest on that cell.
        case 16:
            if(isPlayer)
                openChest(row, col);
            break;
        }
        if(isPlayer)
        {
            // A matching exit switches to travel; a closed exit blocks.
            if(!canEnterStage(x, y))
                result = false;
            if(result)
            {
                for(int i = actors.count - 1; i >= 0; i--)
                {
                    Sprite other = actors.get(i);
                    if(other != null && other.type != 15 && other.intersects(x, y, sprite.boxX, sprite.boxY, sprite.boxWidth, sprite.boxHeight))
                    {
                        result = false;
                        break;
                    }
                }

            }
            checkGateTrigger(x, y);
        }
        return result;
    }

    private static void checkGateTrigger(int x, int y)
    {
        // Fires once because bossSealed is cleared before the event starts. The area is tile
        // columns 3 to 9 and rows 2 to 7.
        if(chapter == 5 && currentStage == 3 && bossSealed && x >= 72 && x <= 216 && y >= 48 && y <= 168)
        {
            bossSealed = false;
            showMessage(0, 0, 4, 0);
        }
    }

    private static boolean isPassThroughType(int type)
    {
        // Projectile and impact types, which test a single tile and may pass tiles of kind 2.
        switch(type)
        {
        default:
                return false;
        case 1:
        case 2:
        case 3:
        case 5:
        case 9:
        case 10:
        case 11:
            return true;
        }
    }

    private static boolean isReady()
    {
        return true;
    }

    /**
     * Maps type, state bits and direction to an action index of the sprite's sheet. Combinations
     * without a match print a console message and return 0.
     */
    private static int getSpriteAction(int stateBits, int spriteDirection, int spriteType)
    {
		int action;
		switch (spriteType)
		{
			case 15:
			case 16:  //Lilith
			{
				// Hero and boss: bit 4 gives actions 4..7 by direction 1..4, walking or idle gives
				// 0..3.
				if (hasBits(stateBits, 4))
				{
					switch (spriteDirection)
					{
						case 1:
						{
							action = 4;
							return action;
						}
						case 2:
						{
							action = 5;
							return action;
						}
						case 3:
						{
							action = 6;
							return action;
						}
						case 4:
						{
							action = 7;
							return action;
						}
					}
				}
				else if (hasBits(stateBits, 1))
				{
					switch (spriteDirection)
					{
						case 1:
						{
							action = 0;
							return action;
						}
						case 2:
						{
							action = 1;
							return action;
						}
						case 3:
						{
							action = 2;
							return action;
						}
						case 4:
						{
							action = 3;
							return action;
						}
					}
				}
				else if (hasBits(stateBits, 2))
				{
					switch (spriteDirection)
					{
						case 1:
						{
							action = 0;
							return action;
						}
						case 2:
						{
							action = 1;
							return action;
						}
						case 3:
						{
							action = 2;
							return action;
						}
						case 4:
						{
							action = 3;
							return action;
						}
					}
				}
				System.out.println("getaction error - lilith: " + stateBits + ", direction: " + spriteDirection);
				break;
			}
			case 25:  //Flower
			{
				if (hasBits(stateBits, 4))
				{
					action = 1;
					return action;
				}
				else if (hasBits(stateBits, 3))  
				{
					action = 0;
					return action;
				}
				
				System.out.println("getaction error - flower: " + stateBits + ", direction: " + spriteDirection);
				break;
			}
			case 26:   //Tree
			{
				switch (spriteDirection)
				{
					case 1:
					{
						action = 0;
						return action;
					}
					case 2:
					{
						action = 1;
						return action;
					}
					case 3:
					{
						action = 2;
						return action;
					}
					case 4:
					{
						action = 3;
						return action;
					}
				}
				
				System.out.println("getaction error - tree: " + stateBits + ", direction: " + spriteDirection);
				break;
			}
			case 22:
			{
				if (hasBits(stateBits, 4))
				{
					action = 1;
					return action;
				}
				else
				{
					action = 0;
					return action;
				}
			}
			case 3:
			{
				action = 3;
				return action;
			}
			case 11:
			{
				action = 2;
				return action;
			}
			case 21:
			{
				action = 0;
				return action;
			}
			case 24:
			{
				if (hasBits(stateBits, 4))
				{
					switch(spriteDirection)
					{
						case 1:
						{
							action = 4;
							return action;
						}
						case 2:
						{
							action = 5;
							return action;
						}
						case 3:
						{
							action = 6;
							return action;
						}
						case 4:
						{
							action = 7;
							return action;
						}
					}
				}
				else if (hasBits(stateBits, 8))
				{
					switch(spriteDirection)
					{
						case 1:
						{
							action = 0;
							return action;
						}
						case 2:
						{
							action = 1;
							return action;
						}
						case 3:
						{
							action = 2;
							return action;
						}
						case 4:
						{
							action = 3;
							return action;
						}
					}
				}
				else
				{
					switch(spriteDirection)
					{
						case 1:
						{
							action = 0;
							return action;
						}
						case 2:
						{
							action = 1;
							return action;
						}
						case 3:
						{
							action = 2;
							return action;
						}
						case 4:
						{
							action = 3;
							return action;
						}
					}
				}
				
				break;
			}
			case 27:
			case 23:
			case 28:
			{
				if (hasBits(stateBits, 4))
				{
					switch(spriteDirection)
					{
						case 1:
						{
							action = 4;
							return action;
						}
						case 2:
						{
							action = 5;
							return action;
						}
						case 3:
						{
							action = 6;
							return action;
						}
						case 4:
						{
							action = 7;
							return action;
						}
					}
				}
				else
				{
					switch(spriteDirection)
					{
						case 1:
						{
							action = 0;
							return action;
						}
						case 2:
						{
							action = 1;
							return action;
						}
						case 3:
						{
							action = 2;
							return action;
						}
						case 4:
						{
							action = 3;
							return action;
						}
					}
				}
				
				System.out.println("getaction error - bull or skeleton: " + stateBits + ", direction: " + spriteDirection);
				break;
			}
			case 6:
			{
				action = 0;
				return action;
			}
			case 5:
			{
				switch (spriteDirection)
				{
					case 1:
					{
						action = 0;
						return action;
					}
					case 2:
					{
						action = 2;
						return action;
					}
					case 3:
					{
						action = 4;
						return action;
					}
					case 4:
					{
						action = 3;
						return action;
					}
				}
				
				break;
			}
			case 9:
			case 10:
			{
				action = 1;
				return action;
			}
			case 7:
			case 8:
			case 12:
			{
				action = 0;
				return action;
			}
			// Arrows have one action per direction, the four diagonals included.
			case 1:
			{
				switch (spriteDirection)
				{
					case 2:  //Up
					{
						action = 0;
						return action;
					}
					case 1:  //Down
					{
						action = 1;
						return action;
					}
					case 3:  //Left
					{
						action = 2;
						return action;
					}
					case 4:  //Right
					{
						action = 3;
						return action;
					}
					case 7:  //Up Left
					{
						action = 5;
						return action;
					}
					case 5:  //Up Right
					{
						action = 4;
						return action;
					}
					case 8:  //Down Left
					{
						action = 7;
						return action;
					}
					case 6:  //Down Right
					{
						action = 6;
						return action;
					}
        }
				
				System.out.println("getaction error - arrow: " + stateBits + ", direction: " + spriteDirection);
				break;
			}
			case 2:
			{
				action = 1;
				return action;
			}
      default:
			{
				break;
			}
		}
		
		System.out.println("getaction error - sprite type unknown: " + " type: " + spriteType + ", states: " + stateBits + ", direction: " + spriteDirection);
		
		return 0;
    }

    /**
     * False while bit 4 (attack) or 256 (stun) is set.
     */
    private static boolean isPlayerFree()
    {
        if(!hasFlag(player, 260))
            return true;
        else
            return false;
    }

    /**
     * Sets the walking bit and clears idle. The first press only turns the sprite; it steps only
     * when it already faced that way. walkUp, walkLeft and walkRight follow the same rule.
     */
    private static void walkDown(Sprite sprite)
    {
        if(canWalk(1))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 1)
                stepDown(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 1;
    }

    private static void walkUp(Sprite sprite)
    {
        if(canWalk(2))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 2)
                stepUp(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 2;
    }

    private static void walkLeft(Sprite sprite)
    {
        if(canWalk(3))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 3)
                stepLeft(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 3;
    }

    private static void walkRight(Sprite sprite)
    {
        if(canWalk(4))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 4)
                stepRight(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 4;
    }

    private static void moveInDirection(Sprite sprite, byte dir)
    {
        switch(dir)
        {
        case 1:
            stepDown(sprite);
            break;

        case 2:
            stepUp(sprite);
            break;

        case 3:
            stepLeft(sprite);
            break;

        case 4:
            stepRight(sprite);
            break;

        // Diagonals step both axes by the full speed.
        case 5:
            stepRight(sprite);
            stepUp(sprite);
            break;

        case 6:
            stepRight(sprite);
            stepDown(sprite);
            break;

        case 7:
            stepLeft(sprite);
            stepUp(sprite);
            break;

        case 8:
            stepLeft(sprite);
            stepDown(sprite);
            break;

        default:
            System.out.println("sprite move error");
            break;
        }
    }

    /**
     * Clamps nextY at mapHeight - 2. A sprite exactly at that limit gets the full step and
     * goes past it, and moveSprite rejects the position once it leaves the map.
     */
    private static void stepDown(Sprite sprite)
    {
        if(sprite.nextY == mapHeight - 2)
        {
            sprite.nextY += sprite.speed;
		}
		else
		{
			if(sprite.nextY + sprite.speed > mapHeight - 2)
				sprite.nextY = mapHeight - 2;
			else
				sprite.nextY += sprite.speed;
		}
    }

    /**
     * Clamps nextY at the sprite's height, with the same unclamped step when already at that
     * limit.
     */
    private static void stepUp(Sprite sprite)
    {
		int minY = sprite.height;
        if(sprite.nextY == minY)
            sprite.nextY -= sprite.speed;
        else
        {
            if(sprite.nextY - sprite.speed < minY)
                sprite.nextY = minY;
            else
                sprite.nextY -= sprite.speed;
        }
    }

    /**
     * Clamps nextX at half the width, with the same unclamped step when already there.
     */
    private static void stepLeft(Sprite sprite)
    {
        int halfWidth = sprite.width >> 1;
        if(sprite.nextX == halfWidth)
            sprite.nextX -= sprite.speed;
        else
        {
            if(sprite.nextX - sprite.speed < halfWidth)
                sprite.nextX = halfWidth;
            else
                sprite.nextX -= sprite.speed;
        }
    }

    /**
     * Clamps at mapWidth - halfWidth, with the same unclamped step when already at the
     * edge.
     */
    private static void stepRight(Sprite sprite)
    {
		int halfWidth = sprite.width >> 1;
        if(sprite.nextX == mapWidth - halfWidth)
            sprite.nextX += sprite.speed;
        else
        {
            if(sprite.nextX + sprite.speed > mapWidth - halfWidth)
                sprite.nextX = mapWidth - halfWidth;
            else
                sprite.nextX += sprite.speed;
        }
    }

    /**
     * Every direction is allowed.
     */
    private static boolean canWalk(int walkDir)
    {
        boolean valid = true;
        switch(walkDir)
        {
        default:
            valid = true;
            break;

        case 1:
        case 2:
        case 3:
        case 4:
            valid = true;
            break;
        }
        return valid;
    }

    private static boolean hasFlag(Sprite sprite, int mask)
    {
        if((sprite.stateFlags & mask) != 0)
            return true;
        else
            return false;
    }

    private static boolean hasBits(int value, int mask)
    {
        if((value & mask) != 0)
            return true;
        else
            return false;
    }

    private static void setFlag(Sprite sprite, int mask)
    {
        sprite.stateFlags |= mask;
    }

    private static void clearFlag(Sprite sprite, int mask)
    {
        sprite.stateFlags &= ~mask;
    }

    private static boolean matches(int first, int second)
    {
        if(first == second)
            return true;
        else
            return false;
    }

    /**
     * Idle: walking bit 1 off and bit 2 on.
     */
    private static void setIdle(Sprite sprite)
    {
        clearFlag(sprite, 1);
        setFlag(sprite, 2);
    }

	/**
	 * Maps queued kinds to sprite types: actors 15 and 16 fire arrows (1), 21 and 22 missiles 2
	 * and 3, 23, 24 and 28 melee strikes (4), 25 and 26 missiles 5 and 6; 1 becomes 7, and others
	 * such as 7, 8 and 12 stay as they are.
	 */
	private static short toSpriteType(int type) {
		switch (type) {
		case 1:
			return 7;

		case 15:
		case 16:
			return 1;

		case 21:
			return 2;

		case 22:
			return 3;

		case 23:
		case 24:
		case 28:
			return 4;

		case 25:
			return 5;

		case 26:
			return 6;
		}
		return (short) type;
	}

	/**
	 * Queues a sprite to appear after delay frames. The hero's volley passes delays from maxSlots
	 * - 1 down to 0, so its arrows leave on consecutive frames.
	 */
	private static void addProjectile(int sourceIndex, int targetIndex,
			int delay, int kind, int pose, int destX, int destY) {
		// projectileCount is the count of occupied rows in the projectile table. When it equals the
		// table length, the table grows by 20 rows of 8 shorts, and the old rows are copied over
		// unchanged.
		if (projectileCount == projectileQueue.length) {
			short[][] grown = new short[projectileCount + 20][8];
			System.arraycopy(projectileQueue, 0, grown, 0, projectileCount);
			projectileQueue = grown;
		}
		
		// 回收已生效的条目，并占用第一个空位
		for (int slot = 0; slot < projectileQueue.length; slot++) {
			if ((projectileQueue[slot][0] & 1) != 0) {
				projectileCount--;
				projectileQueue[slot][0] = 0;
			}
			
			if (projectileQueue[slot][0] == 0) {
				projectileQueue[slot][0] |= 2;
				projectileQueue[slot][1] = (short) sourceIndex;
				projectileQueue[slot][2] = (short) targetIndex;
				projectileQueue[slot][3] = (short) delay;
				projectileQueue[slot][4] = toSpriteType(kind);
				projectileQueue[slot][5] = (short) pose;
				projectileQueue[slot][6] = (short) destX;
				projectileQueue[slot][7] = (short) destY;
				projectileCount++;
				return;
			}
		}
	}

	/**
	 * Spawns each queued entry whose delay has run out; delay 3 spawns on the fourth frame. The
	 * entry is marked spent and its sprite placed by kind: most types at an offset from the
	 * source, 7 and 8 on their target, 12 around the hero, anything else at the stored point.
	 */
	private static void updateProjectiles() {
		int index = projectileQueue.length;
		while (--index >= 0) {
			if ((projectileQueue[index][0] & 2) == 0) {
				continue;
			}

			// 延时未到则继续等待
			if (projectileQueue[index][3]-- > 0) {
				continue;
			}

			projectileQueue[index][0] = 1;
			Sprite sprite = createSprite(projectileQueue[index][4],
					projectileQueue[index][5], 0, 0);
			sprite.kindIndex = (byte) (projectileQueue[index][4] - 1);
			sprite.ownerIndex = (byte) projectileQueue[index][1];
			sprite.targetIndex = (byte) projectileQueue[index][2];
			Sprite source = actors.get(projectileQueue[index][1]);
			sprite.direction = (byte) projectileQueue[index][5];
			if (isDirectHit(projectileQueue[index][4])) {
				applyOffset(source, sprite);
				sprite.setPosition(focusX, focusY);
				// A spawned arrow aims at its target, if any, and takes the hit box for that
				// direction.
				if (sprite.type == 1) {
					if (sprite.targetIndex >= 0) {
						sprite.direction = getDirectionToBox(sprite, actors.get(projectileQueue[index][2]));
					}
					setDirectionBounds(sprite, sprite.direction);
				}
			} else if (projectileQueue[index][2] >= 0
					&& actors.get(projectileQueue[index][2]) != null) {
				applyOffset(actors.get(projectileQueue[index][2]), sprite);
				sprite.setPosition(focusX, focusY);
			} else if (sprite.type == 12) {
				sprite.setPosition(player.posX + abs(random.nextInt() % 8), player.posY - 12
						+ abs(random.nextInt() % 12));
			} else {
				sprite.setPosition(projectileQueue[index][6], projectileQueue[index][7]);
			}

			shots.add(sprite);
		}
	}

	/**
	 * Types placed from their source actor: all but 7, 8 and 12.
	 */
	private static boolean isDirectHit(int type) {
		switch (type) {
		case 7:
		case 8:
		case 12:
			return false;
		}
		return true;
	}

	/**
	 * Reverses 1 and 2, and 3 and 4; diagonals come back unchanged.
	 */
	private static byte mirrorDirection(byte direction) {
		switch (direction) {
		case 1:
			return 2;

		case 2:
			return 1;

		case 3:
			return 4;

		case 4:
			return 3;
		}
		return direction;
	}

	/**
	 * Computes where target should appear relative to anchor; the result is left in focusX and
	 * focusY.
	 */
	private static void applyOffset(Sprite anchor, Sprite target) {
		adjustPosition(anchor.posX, anchor.posY, anchor.height, target.type, target.direction,
				anchor.direction);
	}

	/**
	 * Offsets a spawn point from an anchor at (x, y) by type and pose, mostly in terms of the
	 * anchor's height. An arrow from a 24 px tall anchor facing down with pose 1 rises by 12 - 8 =
	 * 4 px.
	 */
	private static void adjustPosition(int x, int y, int height, int type,
			int pose, int facing) {
		switch (type) {
		case 1:
			switch (facing) {
			case 1:
				switch (pose) {
				case 1:
					y -= (height >> 1) - 8;
					break;
				case 6:
					x += 4;
					y -= (height >> 1) - 8;
					break;
				case 8:
					x -= 3;
					y -= (height >> 1) - 8;
				}
				break;
			case 2:
				switch (pose) {
				case 2:
					y -= (height >> 1) + 17;
					break;
				case 5:
					x += 3;
					y -= (height >> 1) + 17;
					break;
				case 7:
					x -= 4;
					y -= (height >> 1) + 17;
				}
				break;
			case 3:
				switch (pose) {
				case 3:
					x -= 6;
					y -= (height >> 1) - 5;
					break;
				case 7:
					x -= 6;
					y -= (height >> 1) - 5;
					break;
				case 8:
					x -= 6;
					y -= (height >> 1) - 5;
				}
				break;
			case 4:
				switch (pose) {
				case 4:
					x += 8;
					y -= (height >> 1) - 5;
					break;
				case 5:
					x += 8;
					y -= (height >> 1) - 2;
					break;
				case 6:
					x += 8;
					y -= (height >> 1) - 5;
				}
			}
			break;
		case 2:
			switch (pose) {
			case 1:
				y -= (height >> 1) - 2;
				break;
			case 2:
				y -= (height >> 1) + 8;
				break;
			case 3:
				x -= 6;
				y -= height >> 1;
				break;
			case 4:
				x += 8;
				y -= height >> 1;
				break;
			case 5:
				y -= height >> 1;
				break;
			case 6:
				y -= height >> 1;
				break;
			case 7:
				y -= height >> 1;
				break;
			case 8:
				y -= height >> 1;
			}
			break;
		case 3:
			switch (pose) {
			case 1:
			case 6:
			case 8:
				y -= (height >> 1) - 7;
				break;
			case 2:
			case 5:
			case 7:
				y -= (height >> 1) + 3;
				break;
			case 3:
				x -= 9;
				y -= (height >> 1) + 2;
				break;
			case 4:
				x += 3;
				y -= (height >> 1) + 2;
			}
			break;
		case 5:
			switch (pose) {
			case 1:
				y -= (height >> 1) - 7;
				break;
			case 2:
				y -= (height >> 1) + 3;
				break;
			case 3:
				x -= 9;
				y -= (height >> 1) + 2;
				break;
			case 4:
				x += 3;
				y -= (height >> 1) + 2;
			}
			break;
		case 6:
			switch (pose) {
			case 1:
				y -= (height >> 1) - 7;
				break;
			case 2:
				y -= (height >> 1) + 3;
				break;
			case 3:
				x -= 9;
				y -= (height >> 1) + 2;
				break;
			case 4:
				x += 3;
				y -= (height >> 1) + 2;
			}
			break;
		case 7:
			y -= height >> 1;
			break;
		case 8:
			y -= height >> 1;
			break;
		case 9:
		case 10:
			y -= 12;
		}
		focusX = x;
		focusY = y;
	}

	/**
	 * Draws an arrow at every exit of the current stage with one shared sprite. Each exit keeps
	 * its own frame in columns 11 and 12, restored before animating and saved after, so the arrows
	 * animate independently.
	 */
	private static void drawExitArrows(int dx, int dy) {
		int index = portalTable[chapter - 1].length;
		while (--index >= 0) {
            if(portalTable[chapter-1][index][0] == currentStage){
            	// Side [9] picks the arrow's placement and direction relative to the exit's
            	// top-left pixel.
            	switch (portalTable[chapter-1][index][9]) {
    			case 1:
    				exitArrow.setPosition( portalTable[chapter-1][index][2]+10 , portalTable[chapter-1][index][1] );
    				exitArrow.direction = 3;
    				break;
    			case 2:
    				exitArrow.setPosition( portalTable[chapter-1][index][2]+10 , portalTable[chapter-1][index][1] +48 );
    				exitArrow.direction = 2;
    				break;
    			case 3:
    				exitArrow.setPosition( portalTable[chapter-1][index][2]+24-10 , portalTable[chapter-1][index][1]  + 10);
    				exitArrow.direction = 0;
    				break;
    			case 4:
    				exitArrow.setPosition( portalTable[chapter-1][index][2]+10  , portalTable[chapter-1][index][1] +10 );
    				exitArrow.direction = 1;
    				break;
    			}
            	// 恢复并保存该标签自己的动画帧
            	exitArrow.setFrame( portalTable[chapter-1][index][11] , portalTable[chapter-1][index][12]);
            	exitArrow.active = true;
            	exitArrow.animate(exitArrow.direction);
            	portalTable[chapter-1][index][11] = exitArrow.frameIndex;
            	portalTable[chapter-1][index][12] = exitArrow.frameTick;
            	exitArrow.draw(dx, dy);
            }
		}
	}

	/**
	 * Chests of the current stage: opened ones use the 16 by 19 cell at row 14, closed ones the 16
	 * by 13 cell, both 4 px right of the tile's left edge.
	 */
	private static void drawChests(int dx, int dy) {
		int index = chestTable[chapter - 1].length;
		while (--index >= 0) {
			if (chestTable[chapter - 1][index][6] != currentStage) {
				continue;
			}

			if (chestTable[chapter - 1][index][5] > 0) {
				drawSprite(gameImages[21], 0, 14, 16, 19,
						chestTable[chapter - 1][index][2] - dx + 4,
						chestTable[chapter - 1][index][3] - dy - 1, 0);
				continue;
			}

			drawSprite(gameImages[21], 0, 0, 16, 13,
					chestTable[chapter - 1][index][2] - dx + 4,
					chestTable[chapter - 1][index][3] - dy + 5, 0);
		}
	}

	/**
	 * Opens an unopened chest of the current stage on the given cell and grants its zone's reward:
	 * zone 1 gold; zone 2 one piece of set 2 by row; zone 3 potions, gold or a piece by stage;
	 * zone 4 by column; zone 5 three set 4 pieces or quest progress. Then the chest's message is
	 * shown.
	 */
	private static void openChest(int cellRow, int cellCol) {
		int index = chestTable[chapter - 1].length;
		while (--index >= 0) {
			if (chestTable[chapter - 1][index][6] != currentStage
					|| chestTable[chapter - 1][index][5] != 0
					|| cellRow != chestTable[chapter - 1][index][0]
					|| cellCol != chestTable[chapter - 1][index][1]) {
				continue;
			}

			switch (chapter) {
			case 1:
				player.gold += 3000;
				break;
			case 2:
				if (cellRow == 6) {
					itemCounts[6]++;
				} else if (cellRow == 2) {
					itemCounts[7]++;
				} else {
					itemCounts[8]++;
				}
				break;
			case 3:
				switch (currentStage) {
				case 1:
					potionCount += 10;
					break;
				case 2:
					player.gold += 500;
					break;
				case 3:
					itemCounts[8]++;
				}
				break;
			case 4:
				switch (cellCol) {
				case 2:
					chapterProgress[chapter - 1][1]++;
					break;
				case 3:
					itemCounts[57]++;
					break;
				case 7:
					player.gold += 2000;
					break;
				case 10:
					chapterProgress[chapter - 1][1]++;
					break;
				case 11:
					chapterProgress[chapter - 1][1]++;
					break;
				case 14:
					chapterProgress[chapter - 1][1]++;
				}
				break;
			case 5:
				switch (currentStage) {
				case 1:
					itemCounts[12]++;
					itemCounts[13]++;
					itemCounts[14]++;
					break;
				case 2:
					chapterProgress[chapter - 1][1]++;
				}
				break;
			}

			chestTable[chapter - 1][index][5] = 1;
			showMessage( chestTable[chapter - 1][index][4], 0 ,1,0);
		}
	}

	/**
	 * Drawn at the merchant tile's top-left, in screen space.
	 */
	private static void drawMerchant(int dx, int dy) {

		if (hasMerchant)
			drawSprite(gameImages[16], 0, 0,
					gameImages[16].getWidth(), gameImages[16].getHeight(), merchantX
							- dx, merchantY - dy, 0);

	}

	private static boolean isMerchantTile(int cellRow, int cellCol) {
		if (!hasMerchant || cellRow != merchantRow || cellCol != merchantCol) {
			return false;
		}

		return true;
	}

	/**
	 * Fills width * value / max - 1 px; an enemy at 60 of 120 hp on the 15 px bar fills 6 px.
	 */
	private static void drawBar(Graphics graphics, int x, int y,
			int borderColor, int barColor, int bgColor, int value, int max,
			int width, int height) {
		
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(bgColor);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(barColor);
		graphics.fillRect(x + 1, y + 1, width * value / max - 1, height - 1);
	}

	/**
	 * Draws the drawOrder entries from index from on, through each list's draw, and returns the
	 * index after the last.
	 */
	private static int drawSprites(Graphics graphics, int from, int x, int y) {
		SpriteList inventoryList = shots;
		SpriteList actorList = actors;
		int limit = drawOrderCount;
		int[][] table = drawOrder;

		graphics.setClip(0, 0, 240,320);

		// 第二行决定精灵来自哪个列表
		for (; from < limit; from++) {
			SpriteList list;

			// Row 1 of the draw order table picks the list (0 means shots, anything else means
			// actors). Row 0 holds the index within that list.
			if (table[1][from] == 0) {
				list = inventoryList;
			} else {
				list = actorList;
			}

			list.get(table[0][from]);

			list.draw(graphics, x, y, table[0][from]);
		}

		return from;
	}

	/**
	 * Draws one world frame in layers: map, merchant, chests, exit arrows, back layer, rings,
	 * sorted sprites, front layer, enemy hp bars, level-up numbers and the hero's status bars.
	 */
	private static void renderFrame() {

		map.draw(graphics, viewX, viewY);

		drawMerchant(viewX, viewY);

		drawChests(viewX, viewY);
		
		drawExitArrows(viewX, viewY);
			//绘制层
			if (backLayerId > 0) {
				map.drawLayer(graphics, backLayerId, 0, 0, viewX,
						viewY, screenWidth, screenHeight);
			}
			
			drawEffects();
			
			// Each list's lastDrawnLimit is taken from drawnLimit after the pass, so drawnLimit must be
			// reset to 0 first.
			shots.drawnLimit = 0;
			actors.drawnLimit = 0;
			drawSprites(graphics, 0, viewX, viewY);
			shots.lastDrawnLimit = shots.drawnLimit;
			actors.lastDrawnLimit = actors.drawnLimit;
		if (frontLayerId > 0) {
			//绘制地图
			map.drawLayer(graphics, frontLayerId, 0, 0, viewX,
					viewY, screenWidth, screenHeight);
		}

		int index = actors.lastDrawnLimit;
		Sprite entity;
		while (--index >= 0) {
			if ((entity = actors.get(index)) == null) {
				continue;
			}

			// Enemies (types 21 and up, and 16) get a 15 by 3 hp bar above their head.
			if (entity.type >= 21 || entity.type == 16) {
				drawBar(graphics, entity.posX - 8 - viewX, entity.posY - entity.height
						- 6 - viewY, 2172994, 14550106, 16777215, entity.hp,
						entity.maxHp, 15, 3);
			}
		}

		if (levelUpShown) {
			drawLevelUp(levelUpCount, player.posX - viewX, player.posY - viewY);
		}

		drawStatusBars();

	}

	private static void drawLevelUp(int level, int x, int y) {
		x -= 18;
		y -= 15;
		int startX = x;
		int startY = y;
		int step = 0;
		int extra = 0;
		// Row s uses frameStep = levelUpFrame - s and is drawn only while that value is between 1
		// and 4. Each step lifts the row by 5 pixels.
		if (levelUpRows > level) {
			levelUpShown = false;
		} else {
			int frameStep = levelUpFrame;
			while (step < levelUpRows) {
				if (frameStep > 0 && frameStep < 5) {
					int barY = startY - 5 * frameStep;
					graphics.setClip(x, barY, 13, 7);
					graphics.drawImage(gameImages[18], x - 113, barY, 20);
					x += 18;
					graphics.setClip(x, barY, 7, 7);
					graphics.drawImage(gameImages[18], x - 158, barY - 10, 20);
					x += 11;
					graphics.setClip(x, barY, 7, 7);
					graphics.drawImage(gameImages[18], x - 158, barY - 18, 20);
					x = startX;
				}
				frameStep--;
				step++;
			}
			// Every fourth frame the animation advances one step and one more row appears, until
			// there is a row for each level gained.
			if (levelUpTimer > 2) {
				levelUpFrame++;
				if (levelUpRows < level) {
					levelUpRows++;
				}
				levelUpTimer = 0;
			} else {
				levelUpTimer++;
			}

			// The effect ends once all rows are revealed and levelUpFrame is past level + 5, which
			// gives the last row time to rise out.
			if (levelUpRows >= level && levelUpFrame > level + 5) {
				levelUpShown = false;
			}
		}
	}

	/**
	 * Experience and the drop roll come first, then the gold from column 8.
	 */
	private static void rewardKill(int index) {

		rollDrop(index);

		addGold(monsterStats[index][8]);

	}

	private static void addGold(int amount) {

      player.gold +=amount;

}

	/**
	 * Gives 3 * (col1 + col3 squared) experience unless the hero is above level 98, which also
	 * skips the drop. Then there are 2 chances in 15 of a random item from the zone's pool: the
	 * pieces of sets 0..chapter - 1 and the zone's weapon rows.
	 */
	private static void rollDrop(int index) {
		Sprite hero = player;
		int[] statRow = monsterStats[index];
		int expGain = statRow[1] +statRow[3] * statRow[3];
		if(hero.level > 98){
			return;
		}
			
		hero.totalExp += expGain*3;
		hero.exp += expGain*3;
		checkLevelUp();
		
		int roll = abs(random.nextInt()) % 15;
		if(roll <2 ){

			int poolSize = 0;

			int[] dropPool = new int[setPieceStats.length + weaponStats.length];

			int i = 0;
			for (i = 0; i < chapter*3; i++) {
				dropPool[poolSize++] = i;
			}

			// Example for chapter 2: equipment ids 0 to 5, plus bow ids 50 to 54 (bowCount = 5).
			// The count is capped at the bow table length, and id 57 is always left out.
			int bowCount = chapter*2;
				
			if (chapter < 4) {
				bowCount++;
			} else {
				bowCount+=2;
			}
				
			if (bowCount > weaponStats.length) {
				bowCount = weaponStats.length;
			}

			for (i = 0; i < bowCount; i++) {
				if( i != 7){
					dropPool[poolSize++] = i + 50;
				}
				
			}

			if (poolSize > 0) {
				int choice = abs(random.nextInt());
				// This equals choice % poolSize, so the index stays within 0 to poolSize - 1.
				int dropId = choice - choice / poolSize * poolSize ;
				dropId = dropPool[dropId];
				itemCounts[dropId]++;
				// Armor ids below 15 show the set name plus the slot label; weapons show their
				// name.
				if(dropId < 15){
					
					// Label index id % 3 + 1 picks entries 1..3 of equipLabels.
					int j = dropId % 3 + 1;
					String slotLabel = equipLabels[j];
					slotLabel = slotLabel.substring(0, slotLabel.length() - 1);
					hintText = setNames[dropId/3] + "  " + slotLabel;
				}else{
					hintText = weaponNames[dropId - 50];
				} 
				
				hintVisible = true;

				hintY = hintStartY;
			}
		}

	}

	/**
	 * Spends experience on levels while it reaches expToNext, up to level 99. Each level adds 2 to
	 * levelBase and 3 to barScale, rebuilds attack and minDamage, adds 20 max hp and fully heals.
	 * Two level-up sprites are queued, the second 3 frames later.
	 */
	private static void checkLevelUp() {
		Sprite hero = player;
		if (hero.exp < hero.expToNext)
			return;
		
		hudShown = true;
		hudTimer = 30;
		
		addProjectile(hero.ownerIndex, -1, 0, 12, 0,
				hero.posX + abs(random.nextInt() % 8), hero.posY - 12
						+ abs(random.nextInt() % 12));
		addProjectile(hero.ownerIndex, -1, 3, 12, 0 ,  hero.posX + abs(random.nextInt() % 8),
				hero.posY -12+ abs(random.nextInt() % 12));
		int count = 0;
		int atLevelCap = 0;
		levelUpCount = 0;
		// atLevelCap becomes 1 only at level 99, so one large gain can raise several levels in
		// one call. The next threshold is (level + 1) cubed; at level 4 that is 125.
		while (hero.exp >= hero.expToNext && atLevelCap != 1) {

			hero.exp -= hero.expToNext;
			hero.level++;
			levelBase +=2;
			hero.attack = hero.attack - (levelBase-1)/5 + levelBase/5;
			// Defense grows by the change in levelBase * 6 / 10; from 18 to 20 that is 12 - 11 =
			// 1.
			hero.defense = hero.defense -(levelBase-1)*6/10 + levelBase*6/10;
			barScale += 3;
			// From levelBase 18 and barScale 27, the first level gives 30 / 3 + 1 * 1 + 20 / 5 =
			// 15 attack.
			hero.attack = (barScale/3) + (barScale/30) * (barScale/30) + levelBase/5;
			minDamage = hero.attack + weaponStats[weaponIndex][1] * barScale/350;
			hero.maxHp += 20;
			hero.hp = hero.maxHp;
			hero.expToNext = (hero.level + 1) * (hero.level + 1) * (hero.level + 1);
			// levelUpCount counts the levels gained in this call. drawLevelUp uses it as the number of
			// rows to show.
			levelUpCount++;
			// 满级后经验条保持满格
			if (hero.level == 99) {
				hero.exp = hero.expToNext;
				atLevelCap = 1;
			}
		}
		levelUpShown = true;
		levelUpRows = 1;
		levelUpFrame = 0;
	}

	/**
	 * Top-left status: portrait frame, then hp and experience gauges 44 px wide, each after its
	 * icon on a cleared strip.
	 */
	private static void drawStatusBars() {
		int savedColor = graphics.getColor();
		Sprite hero = player;

		drawPanel(portraitFrame, 2, 2, portraitWidth, portraitHeight);

		drawSprite(gameImages[0], 0, 0, 16, 15, 6, 6, 0);
		int x = 2 + portraitWidth;
		graphics.setClip(x, 6, 60, 6);
		graphics.clipRect(x, 6, 60, 6);
		graphics.setColor(2038073);
		graphics.fillRect(x, 6, 60, 6);
		x += 2;
		drawIcon(8, x, 2);
		x += 12;
		int y = 1 + 6;
		drawGauge(x, y, 14550106, hero.hp, hero.maxHp, 44, 3);
		int expX = 2 + portraitWidth;
		graphics.setClip(expX, 20, 60, 6);
		graphics.clipRect(expX, 20, 60, 6);
		graphics.setColor(2038073);
		graphics.fillRect(expX, 20, 60, 6);

		expX += 2;
		drawIcon(9, expX, 16);
		expX += 12;
		y = 1 + 20;
		drawGauge(expX, y, 2458792, hero.exp, hero.expToNext, 44, 3);
		graphics.setColor(savedColor);
	}

	/**
	 * Fills width * value / max - 1 px; 45 of 90 hp on 44 px fills 21. Nothing is drawn when max
	 * is 0.
	 */
	private static void drawGauge(int x, int y, int color, int value, int max,
			int width, int height) {
		if (max > 0) {
			graphics.setClip(x, y, width, height);
			graphics.clipRect(x, y, width, height);
			graphics.setColor(color);
			graphics.fillRect(x + 1, y + 1, width * value / max - 1, height - 1);
		}
	}

	/**
	 * Lists the 8 px border pieces of a panel as {x, y, icon}: top edge 0, bottom 1, left 2, right
	 * 3 and corners 4 to 7. The list has 2 * cols + 2 * rows + 4 entries.
	 */
	private static int[][] buildBorderPoints(int panelWidth, int panelHeight) {


		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		int firstIndex = 0;
		int secondIndex = 0;
		int edgeX = 0;
		int edgeY = 0;
		int rightX = 0;
		int bottomY = 0;
		// Edge tiles per side are ceil((panelWidth - 16) / 8). Example: panelWidth = 60 gives 44 / 8, rounded up to
		// 6.
		int totalCols = (panelWidth - 16) / 8 + ((panelWidth - 16) % 8 == 0 ? 0 : 1);
		int totalRows = (panelHeight - 16) / 8 + ((panelHeight - 16) % 8 == 0 ? 0 : 1);
		int borderPoints[][] = new int[totalCols * 2 + totalRows * 2 + 4][3];
		edgeX = 8;
		edgeY += 8;
		bottomY += panelHeight - 8;
		firstIndex = 0;
		secondIndex = firstIndex + totalCols;

		// 上下两条边
		while (k < totalCols) {
			// The last tile is pinned to panelWidth - 16 so it meets the corner even when the size is not a
			// multiple of 8. For panelWidth = 60 the tiles sit at 8, 16, 24, 32, 40 and 44.
			if (k == totalCols - 1)
				edgeX = 0 + (panelWidth - 8) - 8;
			borderPoints[firstIndex][0] = edgeX;
			borderPoints[firstIndex][1] = 0;
			borderPoints[firstIndex][2] = 0;
			borderPoints[secondIndex][0] = edgeX;
			borderPoints[secondIndex][1] = bottomY;
			borderPoints[secondIndex][2] = 1;
			firstIndex++;
			secondIndex++;
			k++;
			edgeX += 8;
		}

		k = 0;
		firstIndex = secondIndex;
		secondIndex = firstIndex + totalRows;
		edgeX = 0;
		rightX = 0 + panelWidth - 8;
		edgeY = 8;
		bottomY = 0 + panelHeight - 8;

		// 左右两条边
		while (k < totalRows) {
			if (k == totalRows - 1)
				edgeY = 0 + (panelHeight - 8) - 8;
			borderPoints[firstIndex][0] = edgeX;
			borderPoints[firstIndex][1] = edgeY;
			borderPoints[firstIndex][2] = 2;
			borderPoints[secondIndex][0] = rightX;
			borderPoints[secondIndex][1] = edgeY;
			borderPoints[secondIndex][2] = 3;
			firstIndex++;
			secondIndex++;
			k++;
			edgeY += 8;
		}

		// 四个角
		borderPoints[secondIndex][0] = 0;
		borderPoints[secondIndex][1] = 0;
		borderPoints[secondIndex][2] = 4;
		secondIndex++;
		borderPoints[secondIndex][0] = 0 + panelWidth - 8;
		borderPoints[secondIndex][1] = 0;
		borderPoints[secondIndex][2] = 5;
		secondIndex++;
		borderPoints[secondIndex][0] = 0;
		borderPoints[secondIndex][1] = 0 + panelHeight - 8;
		borderPoints[secondIndex][2] = 6;
		secondIndex++;
		borderPoints[secondIndex][0] = 0 + panelWidth - 8;
		borderPoints[secondIndex][1] = 0 + panelHeight - 8;
		borderPoints[secondIndex][2] = 7;
		return borderPoints;
	}

    /**
     * Each row is {x, y, icon id} relative to the grid origin. The caller's colour is
     * restored, and the clip ends reset to the full 240 by 320 screen.
     */
    private static void drawPanel(int[][] borderPieces, int startX, int startY, int width, int height) {
        int len = borderPieces.length;
        int prevColor = graphics.getColor();
        graphics.setClip(startX, startY, width, height);
        graphics.clipRect(startX, startY, width, height);
        graphics.setColor(2038073);
        graphics.fillRect(startX, startY, width, height);
        graphics.setColor(prevColor);
        for(int i = 0; i < len; ++i) {
            drawIcon(borderPieces[i][2], borderPieces[i][0] + startX, borderPieces[i][1] + startY);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Ids -6 to -1 are 16 by 16 cells of gameImages[20] and 0 to 9 come from gameImages[17]; any other
     * id draws nothing.
     */
    private static void drawIcon(int id, int x, int y) {
        switch(id) {
        case -6:
            drawSprite(gameImages[20], 32, 0, 16, 16, x, y, 0);
            return;
        case -4:
            drawSprite(gameImages[20], 16, 0, 16, 16, x, y, 0);
            return;
        case -3:
            drawSprite(gameImages[20], 47, 0, 16, 16, x, y, 0);
            return;
        case -2:
            drawSprite(gameImages[20], 64, 0, 16, 16, x, y, 0);
            return;
        case -1:
            drawSprite(gameImages[20], 0, 0, 16, 16, x, y, 0);
            return;
        case 0:
            drawSprite(gameImages[17], 11, 0, 8, 8, x, y, 0);
            return;
        case 1:
            drawSprite(gameImages[17], 11, 10, 8, 8, x, y, 0);
            return;
        case 2:
            drawSprite(gameImages[17], 76, 33, 8, 8, x, y, 0);
            return;
        case 3:
            drawSprite(gameImages[17], 67, 33, 8, 8, x, y, 0);
            return;
        case 4:
            drawSprite(gameImages[17], 0, 0, 8, 8, x, y, 0);
            return;
        case 5:
            drawSprite(gameImages[17], 23, 0, 8, 8, x, y, 0);
            return;
        case 6:
            drawSprite(gameImages[17], 0, 10, 8, 8, x, y, 0);
            return;
        case 7:
            drawSprite(gameImages[17], 23, 10, 8, 8, x, y, 0);
            return;
        case 8:
            drawSprite(gameImages[17], 32, 0, 10, 10, x, y, 0);
            return;
        case 9:
            drawSprite(gameImages[17], 32, 11, 10, 10, x, y, 0);
            return;
        }
    }

    /**
     * Releases the old map, picks layers per zone and loads /zone-stage.j10; zone 3 stage 2 uses
     * layer 1 for collision with layers 2 and 3 drawn behind and in front. The map size comes from
     * layer 0, then the stage's objects are spawned.
     */
    private static void loadStage(int stageType, int stageNum, int playerX, int playerY) {
        loadMusic(false);
        if(map != null) map.release();

        System.gc();

        layer = -1;
        backLayerId = -1;
        frontLayerId = -1;

        switch(stageType) {
        case 1:
        case 4:
            layer = 2;
            frontLayerId = 1;
            break;
        case 2:
        case 5:
            layer = 1;
            break;
        case 3:
            layer = 1;
            backLayerId = 2;
            frontLayerId = 3;
        }

        map.load("/" + stageType + "-" + stageNum + ".j10");
        mapWidth = map.getColumnCount(0) * 24;
        mapHeight = map.getRowCount(0) * 24;

        viewX = getViewOffset(240, mapWidth, playerX);
        viewY = getViewOffset(320, mapHeight, playerY);

        spawnLevelObjects();

        // Input is locked for two loops so a held key does not carry into the new stage.
        resetInput(2);
    }

    /**
     * Game loop: about one frame per 80 ms, drawn synchronously through serviceRepaints and padded
     * by yielding.
     */
    public final void run() {
        Thread.yield();
        // Clears paintLocked so the first frame can draw.
        endLoading();
        while(running) {
            long currentTime = System.currentTimeMillis();
            if(inputLockFrames > 0) --inputLockFrames;

            repaintNow();

            while(System.currentTimeMillis() - currentTime < 80) {
                Thread.yield();
            }

            currentTime = System.currentTimeMillis();
        }

        GTSMIDlet.instance.destroyApp(true);
    }

    private static void endLoading() {
        paintLocked = false;
    }

    /**
     * Makes this canvas current and starts the thread that runs the game loop.
     */
    public GameCanvas() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Re-shows the canvas only when it was paused, then asks for a repaint.
     */
    public final void resume() {
        if(paused) {
            paused = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        }

        repaint();
    }

    public static void hideDisplay() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
    }

    public static void pause() {
        paused = true;
    }

    /**
     * When the canvas is hidden, keys are dropped, play is paused into the ring menu and the music
     * stops.
     */
    public final void hideNotify() {
        resetInput(1);
        if(gameState == 12 && !gamePaused) {
            gamePaused = true;
            mainMenuSelection = 1;
            resetInput(1);
        }

        stopMusic();
    }

    public final void showNotify() {
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Maps key codes to the mask bits used everywhere: up 4, down 256, left 16, right 64, fire 32,
     * codes -6 and -7 to 4096 and 8192, and single bits for 0, 1, 3, 7, 9, * and #. Arrow codes
     * -1..-4 and digits 2, 4, 6, 8 give the same masks; other keys give 0.
     */
    private static final int keyToMask(int keyCode) {
        int result = 0;
        switch(keyCode) {
        case -7:
        case 7:
            result = 8192;
            break;
        case -6:
        case 6:
            result = 4096;
            break;
        case -5:
        case 5:
        case 53:
            result = 32;
            break;
        case -4:
        case 4:
        case 54:
            result = 64;
            break;
        case -3:
        case 3:
        case 52:
            result = 16;
            break;
        case -2:
        case 2:
        case 56:
            result = 256;
            break;
        case -1:
        case 1:
        case 50:
            result = 4;
            break;
        case 35:
            result = 2048;
            break;
        case 42:
            result = 1024;
            break;
        case 48:
            result = 1;
            break;
        case 49:
            result = 2;
            break;
        case 51:
            result = 8;
            break;
        case 55:
            result = 128;
            break;
        case 57:
            result = 512;
        }

        return result;
    }

    /**
     * Ignored while input is locked; assigning means only the latest key is held.
     */
    public final void keyPressed(int keyCode) {
        if(inputLockFrames > 0) return;
        heldKeys = keyToMask(keyCode);
    }

    /**
     * A key already seen by a frame is cleared at once; one not seen yet is deferred through
     * pendingReleases so its press still registers.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if((seenKeys & mask) != 0) {
            heldKeys &= ~mask;
        } else {
            pendingReleases |= mask;
        }
    }

    /**
     * Forgets all keys and ignores presses for the given number of loops.
     */
    private static void resetInput(int frames) {
        inputLockFrames = frames;
        seenKeys = 0;
        keyState = 0;
        heldKeys = 0;
    }

    /**
     * Draws one width by height cell of a sheet at (destX, destY) by clipping to the destination
     * and drawing the whole sheet offset; transformed draws go through DirectGraphics.
     */
    public static final void drawSprite(Image spriteSheet, int srcX, int srcY, int width, int height, int destX, int destY, int transformType) {
        int imgW = spriteSheet.getWidth();
        int imgH = spriteSheet.getHeight();
        int actualSrcX = srcX;
        int actualSrcY = srcY;

        // The flipped sheet mirrors the cell's position: for an 80 wide sheet with srcX 16 and
        // width 16, x becomes 48.
        if (transformType == DirectGraphics.FLIP_HORIZONTAL) {
            actualSrcX = imgW - srcX - width;
        } else if (transformType == DirectGraphics.FLIP_VERTICAL) {
            actualSrcY = imgH - srcY - height;
        } else if (transformType == DirectGraphics.ROTATE_180) {
            actualSrcX = imgW - srcX - width;
            actualSrcY = imgH - srcY - height;
        }

        graphics.setClip(destX, destY, width, height);

        if(transformType != 0) {
            directGraphics.drawImage(spriteSheet, destX - actualSrcX, destY - actualSrcY, 20, transformType);
        } else {
            graphics.drawImage(spriteSheet, destX - actualSrcX, destY - actualSrcY, 20);
        }
    }

    /**
     * Loads /name.png, or returns null when it is missing or unreadable.
     */
    private static Image loadImage(String fileName) {
        try {
            return Image.createImage("/" + fileName + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    private static void storeId(int id, int index) {
        idTable[index] = id;
    }

    /**
     * hash * 33 plus each character; "ab" gives 97 * 33 + 98 = 3299.
     */
    private static int hashName(String name) {
        int hash = 0;
        int i = 0;
        int len = name.length();
        while(i < len) {
            hash = (hash << 5) + hash + (name.charAt(i++) & '\uffff');
        }
        return hash;
    }

    /**
     * Slot of a hash in idTable; throws IndexOutOfBoundsException when absent.
     */
    private static final int indexOfId(int id) {
        for(int i = 0; i < idTable.length; ++i) {
            if(idTable[i] == id) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Any exception is printed and the Sprite is still returned, uninitialised if reading
     * stopped early.
     */
    public static Sprite loadSprite(String fileName, int offsetX, int offsetY) {
        short[][] modules = null;
        byte[][] frameData = null;
        short[][] frameMeta = null;
        short[][] actionInfo = null;
        Sprite spriteData = null;
        spriteData = new Sprite();

        DataInputStream stream = null;
        try {
            // Reads /name.sfb little-endian: 9 skipped bytes, the origin (left, top), two ignored
            // shorts, then an image table, modules, frames and actions.
            stream = new DataInputStream("a".getClass().getResourceAsStream("/" + fileName + ".sfb"));
            stream.skip(9L);

            short left = readShort(stream);
            short top = readShort(stream);
            readShort(stream);
            readShort(stream);
            int spriteEntriesCount = 0;
            int totalFrames = 0;
            int count = readShort(stream);
            int[][] ids = new int[count][2];

            // Image table: a type byte and an image name hash per entry.
            for(int i = 0; i < count; ++i) {
                int type = stream.readByte();
                ids[i][0] = type;
                ids[i][1] = readInt(stream);
            }

            count = readShort(stream);
            modules = new short[count][4];

            int i;
            // Modules: four shorts each.
            for(i = 0; i < count; ++i) {
                for(int j = 0; j < 4; ++j) {
                    modules[i][j] = readShort(stream);
                }
            }

            count = readShort(stream);
            frameData = new byte[count][];
            frameMeta = new short[count][3];

            for(int idx = 0; idx < count; ++idx) {
                short entryCount = readShort(stream);
                short owner = readShort(stream);
                short ownerFlags = readShort(stream);
                byte[] frameEntries = new byte[entryCount * 6];

                int k;
                // Each frame entry is 6 bytes; the second is the gameImages slot found through the
                // image table.
                for(k = 0; k < entryCount; ++k) {
                    frameEntries[k * 6 + 0] = stream.readByte();
                    byte typeByte = stream.readByte();

                    for(int m = 0; m < ids.length; ++m) {
                        if(ids[m][0] == typeByte) {
                            frameEntries[k * 6 + 1] = (byte)indexOfId(ids[m][1]);
                        }
                    }

                    frameEntries[k * 6 + 2] = (byte)readShort(stream);
                    // Transform flags keep only their two low bits.
                    frameEntries[k * 6 + 3] = (byte)(readShort(stream) & 3);
                    frameEntries[k * 6 + 4] = (byte)readShort(stream);
                    frameEntries[k * 6 + 5] = (byte)readShort(stream);
                }

                frameData[idx] = frameEntries;
                frameMeta[idx][0] = entryCount;
                frameMeta[idx][1] = owner;
                frameMeta[idx][2] = ownerFlags;
            }

            count = readShort(stream);
            short[][] actionEntries = new short[count][];
            actionInfo = new short[count][2];

            for(i = 0; i < count; ++i) {
                short l = readShort(stream);
                short actionFlags = (short)(readShort(stream) & 3);
                short[] spriteEntries = new short[l * 5];

                int p;
                for(p = 0; p < l; ++p) {
                    // Action entries are stored relative to the origin read above.
                    spriteEntries[p * 5 + 0] = (short)(readShort(stream) - left);
                    spriteEntries[p * 5 + 1] = (short)(readShort(stream) - top);
                    spriteEntries[p * 5 + 2] = readShort(stream);
                    spriteEntries[p * 5 + 3] = (short)(readShort(stream) & 3);
                    spriteEntries[p * 5 + 4] = readShort(stream);
                }

                actionEntries[i] = spriteEntries;
                actionInfo[i][0] = l;
                actionInfo[i][1] = actionFlags;
            }
            stream.close();

            spriteData.init(actionEntries, actionInfo, frameData, frameMeta, modules);
            spriteData.offsetX = offsetX;
            spriteData.offsetY = offsetY;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            try { if (stream != null) stream.close(); } catch (Exception closeError) { }
        }

        return spriteData;
    }

    private static void setLineHeight(int fontHeight) {
        setTextLayout(fontHeight, 0);
    }

    /**
     * lineHeight is the font height plus 3 px of spacing.
     */
    private static void setTextLayout(int height, int wrap) {
        lineHeight = height + 3;
        wrapMode = wrap;
    }

    /**
     * Drops the text and resets scrolling; mode 5 restarts from the middle of the box.
     */
    private static void clearText() {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageStarts = null;
        scrollCounter = -1;
        textPageCount = 0;
        scrollOffset = boxWidth >> 1;
    }

    private static int getPageCount() {
        return textPageCount;
    }

    /**
     * Copies the string into text; layoutText must run before drawing it.
     */
    private static void setText(String content) {
        textLength = content.length();
        text = null;
        text = new char[textLength];
        content.getChars(0, textLength, text, 0);
    }

    /**
     * True once a mode 5 line has moved fully off the left edge.
     */
    private static boolean isScrollDone() {
        if(-scrollOffset > textWidth) {
            return true;
        }
        return false;
    }

    /**
     * Starts the mode 5 line again textWidth + 10 px to the right.
     */
    private static void resetScroll() {
        scrollOffset = textWidth + 10;
    }

    /**
     * Page numbers start at 1.
     */
    private static boolean isPastLastPage(int pageIdx) {
        if(pageIdx > textPageCount) {
            return true;
        }
        return false;
    }

    /**
     * Draws page startPage of the laid-out text at (textLeft, textTop): lines from that page's
     * first line to the line before the next page's first, or to the last line.
     */
    private static void drawTextPage(Graphics g, int startPage, int textLeft, int textTop) {
        int firstLineX = textLeft;
        int posY = textTop;
        int startChar = 0;
        int charCount = 0;
        int endChar = 0;
        int startLineY = 0;
        char[] textArr = text;
        int currentLine;
        currentLine = pageStarts[startPage - 1];
        int endLine;
        endLine = startPage < textPageCount ? pageStarts[startPage] - 1 : lineCount;
        Font font = g.getFont();
        switch(textMode) {
        case 3:
            // Centred lines
            do {
                startChar = lineStarts[currentLine - 1];
                endChar = lineEnds[currentLine - 1];
                charCount = endChar - startChar;
                if (charCount != 0) {
                    g.drawChars(textArr, startChar, charCount, textLeft + (boxWidth - font.charsWidth(textArr, startChar, charCount)) / 2, posY, 20);
                }

                posY += lineHeight;
            } while(currentLine++ < endLine);

            return;
        case 4:
            // Whole text scrolling upwards
            startPage = pageStarts[0];
            endLine = lineCount;
            posY = textTop + boxHeight;
            // Mode 4: scrollCounter grows one pixel a frame until the text has passed through the
            // box, then restarts at lineHeight.
            scrollCounter = scrollCounter >= 0 && scrollCounter <= textHeight + boxHeight ? ++scrollCounter : lineHeight;
            startLineY = posY - scrollCounter;
            g.setClip(textLeft, textTop, boxWidth, boxHeight);

            do {
                startChar = lineStarts[startPage - 1];
                endChar = lineEnds[startPage - 1];
                charCount = endChar - startChar;
                if(charCount != 0 && startLineY > textTop - lineHeight && startLineY < posY) {
                    g.drawChars(textArr, startChar, charCount, firstLineX, startLineY, 20);
                }

                startLineY += lineHeight;
            } while(startPage++ < endLine);

            return;
        case 5:
            // Single line scrolling to the left
            g.setClip(textLeft, textTop, boxWidth, boxHeight);
            // Mode 5: 2 px left per frame; once the line has fully left, it restarts at half the
            // box width.
            scrollOffset = -scrollOffset > textWidth ? boxWidth >> 1 : scrollOffset - 2;
            g.drawChars(textArr, 0, textArr.length, firstLineX + scrollOffset, posY, 20);
            return;
        default:
            do {
                startChar = lineStarts[currentLine - 1];
                endChar = lineEnds[currentLine - 1];
                charCount = endChar - startChar;
                if (charCount != 0) {
                    g.drawChars(textArr, startChar, charCount, firstLineX, posY, 20);
                }

                posY += lineHeight;
            } while(currentLine++ < endLine);

        }
    }

    /**
     * Punctuation is attached to the end of the previous line instead of starting a new one.
     */
    private static boolean isPunctuation(int charCode) {
        String punctuationSet = ",./?;':!，。/？；：！”、";
        if(punctuationSet.indexOf(charCode) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Splits text into lines no wider than pageWidth and pages no taller than pageHeight, handling
     * the backslash n and backslash p escapes. At most 100 lines and 60 pages fit the temporary
     * arrays.
     */
    private static void layoutText(Font font, int mode, int pageWidth, int pageHeight) {
        if(text == null) throw new NullPointerException();

        boxWidth = pageWidth;
        boxHeight = pageHeight;
        char[] textArr = text;
        textMode = mode;

        byte maxLines = 100;
        byte maxPages = 60;
        int[] tmpLineStarts = new int[maxLines];
        int[] tmpLineEnds = new int[maxLines];
        int[] tmpPageStarts = new int[maxPages];
        int[] tmpPageBreaks = new int[maxLines];

        int lineTotal = 0;
        int pageTotal = 0;
        int currentChar = 0;
        int breakTotal = 0;
        int lineWidthSum = 0;
        // Starting at boxHeight makes the first line open page 1.
        int lineHeightAccumulator = boxHeight;
        int length = textLength;
        boolean lineBreak = false;
        boolean newPage = true;
        boolean atLineStart = true;

        if(wrapMode == 0) {
            // Character wrapping
            while(currentChar < length) {
                tmpLineStarts[lineTotal++] = currentChar;
                if(lineTotal == 1) {
                    atLineStart = true;
                }

                int lineWidth = font.charWidth(textArr[currentChar]);
                if(!isPunctuation(textArr[currentChar])) {
                    // A page opens when the accumulated height reaches the box height; it restarts
                    // at lineHeight - 3 and each line adds lineHeight. With lineHeight 20 and
                    // height 70 the sums run 37, 57, 77, so three lines fit.
                    if(lineHeightAccumulator >= boxHeight) {
                        tmpPageStarts[pageTotal++] = lineTotal;
                        atLineStart = true;
                        if(currentChar == length - 2 && textArr[currentChar] == '\\') {
                            atLineStart = false;
                            --pageTotal;
                        }

                        lineHeightAccumulator = lineHeight - 3;
                    }

                    // Characters are added while the line stays narrower than the box.
                    while(lineWidth < boxWidth && currentChar < length) {
                        char c;
                        if((c = textArr[currentChar++]) == '\\') {
                            if((c = textArr[currentChar]) == escapeChars[0]) {
                                ++currentChar;
                                lineBreak = true;
                                break;
                            }

                            if(c == escapeChars[1]) {
                                tmpPageBreaks[breakTotal++] = pageTotal;
                                if (atLineStart && currentChar != 1) {
                                    tmpLineStarts[lineTotal - 1] += 2;
                                }

                                if(atLineStart && currentChar != 1) {
                                    ++currentChar;
                                    atLineStart = false;
                                    continue;
                                }

                                ++currentChar;
                                lineBreak = true;
                                lineHeightAccumulator = boxHeight;
                                tmpPageBreaks[breakTotal - 1] = pageTotal + 1;
                                break;
                            }
                        }

                        atLineStart = false;
                        lineWidth += font.charWidth(textArr[currentChar < length ? currentChar : length - 1]);
                    }

                    // A line ended by an escape stops before its two escape characters.
                    tmpLineEnds[lineTotal - 1] = lineBreak ? currentChar - 2 : currentChar;
                    lineHeightAccumulator += lineHeight;
                } else {
                    // Punctuation stays on the previous line
                    ++currentChar;
                    if(lineTotal > 1) {
                        --lineTotal;
                        tmpLineEnds[lineTotal - 1] = currentChar;
                    }
                }

                lineBreak = false;
            }
        } else {
            // Word wrapping at spaces
            int lineStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;

            while(currentChar < length) {
                tmpLineStarts[lineTotal++] = lineStart;
                if(lineHeightAccumulator >= boxHeight) {
                    tmpPageStarts[pageTotal++] = lineTotal;
                    lineHeightAccumulator = lineHeight - 3;
                    if(newPage) {
                        tmpPageBreaks[breakTotal++] = pageTotal;
                        newPage = false;
                    }
                }

                while(currentChar < length) {
                    char c = textArr[currentChar++];
                    if(c == '\\') {
                        if((c = textArr[currentChar]) == escapeChars[0]) {
                            ++currentChar;
                            lineBreak = true;
                            lineStart = currentChar;
                            lineEnd = currentChar - 2;
                            lineWidthSum = wordWidth;
                            wordWidth = 0;
                            break;
                        }

                        if(c == escapeChars[1]) {
                            ++currentChar;
                            lineHeightAccumulator = boxHeight;
                            lineBreak = true;
                            newPage = true;
                            lineStart = currentChar;
                            lineEnd = currentChar - 2;
                            lineWidthSum = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    } else if(c == ' ' || currentChar >= length) {
                        // A word that no longer fits is pushed back and begins the next line.
                        if(lineWidthSum + wordWidth > boxWidth) {
                            lineWidthSum = wordWidth;
                            wordWidth = 0;
                            --currentChar;
                            break;
                        }

                        lineWidthSum += wordWidth;
                        wordWidth = 0;
                        lineStart = currentChar;
                        lineEnd = currentChar - 1;
                    }

                    wordWidth += font.charWidth(textArr[currentChar < length ? currentChar : length - 1]);
                }

                if(currentChar >= length && !lineBreak) {
                    lineEnd = length;
                }

                lineBreak = false;
                tmpLineEnds[lineTotal - 1] = lineEnd;
                lineHeightAccumulator += lineHeight;
            }
        }

        lineStarts = new int[lineTotal];
        System.arraycopy(tmpLineStarts, 0, lineStarts, 0, lineTotal);
        lineEnds = new int[lineTotal];
        System.arraycopy(tmpLineEnds, 0, lineEnds, 0, lineTotal);
        pageStarts = new int[pageTotal];
        System.arraycopy(tmpPageStarts, 0, pageStarts, 0, pageTotal);
        pageBreaks = new int[breakTotal];
        System.arraycopy(tmpPageBreaks, 0, pageBreaks, 0, breakTotal);
        lineCount = lineTotal;
        textPageCount = pageTotal;
        // textHeight is the distance mode 4 scrolls through.
        textHeight = lineHeight * lineTotal + 10;
        // Mode 5 needs the full width of the text for its scrolling.
        if(mode == 5) {
            textWidth = font.charsWidth(textArr, 0, textArr.length);
            scrollOffset = boxWidth >> 1;
        }
    }

    /**
     * Reads one section of the resource and lays it out.
     */
    private static void loadTextWithFont(String fileName, int sectionType, Font customFont, int layoutMode, int width, int height) {
        readTextResource(fileName, sectionType, null);
        layoutText(customFont, layoutMode, width, height);
    }

    /**
     * Same, with extra appended to the tag name of section type 5.
     */
    private static void loadTextFormatted(String fileName, int textType, String extra, Font customFont, int layoutMode, int width, int height) {
        readTextResource(fileName, textType, extra);
        layoutText(customFont, layoutMode, width, height);
    }

    /**
     * Collects the text between the first and the second closing tag whose name matches
     * sectionTags[textType]. For example, it keeps everything after the first </H> up to the next
     * </H>. CR and LF are dropped. End of file ends the search with whatever was gathered. An
     * IOException becomes IllegalArgumentException.
     */
    private static void readTextResource(String fileName, int textType, String extra) {
        try {
            DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(fileName));

            int tagLength = sectionTags[textType].length;
            char[] tagName = null;
            char[] tmpTagBuf;
            // Type 5 tags are the section letter followed by extra, such as the zone number plus
            // an outcome digit.
            if(textType == 5) {
                tmpTagBuf = new char[tagLength + extra.length()];
                System.arraycopy(sectionTags[textType], 0, tmpTagBuf, 0, tagLength);
                char[] extraChars;
                System.arraycopy(extraChars = extra.toCharArray(), 0, tmpTagBuf, tagLength, extraChars.length);
                tagLength += extra.length();
                tagName = tmpTagBuf;
            } else {
                tmpTagBuf = new char[tagLength];
                System.arraycopy(sectionTags[textType], 0, tmpTagBuf, 0, tagLength);
                tagName = tmpTagBuf;
            }

            // Tag names may have up to 10 characters and texts up to 1024.
            tmpTagBuf = new char[10];
            char[] textBuf = new char[1024];
            int tagIndex = 0;
            int textIndex = 0;
            boolean foundMatch = false;
            boolean done = false;
            boolean hasTagData = false;
            // Skip the byte order mark
            readChar(inputStream);

            try {
                while(true) {
                    char c;
                    // Characters are UTF-16 little-endian pairs; CR and LF are skipped.
                    if((c = readChar(inputStream)) != 10 && c != 13) {
                        // '<' followed by '/' starts a closing tag, read up to '>'.
                        if(c == 60) {
                            if((c = readChar(inputStream)) == 47) {
                                do {
                                    tmpTagBuf[tagIndex++] = readChar(inputStream);
                                } while(tmpTagBuf[tagIndex - 1] != 62);

                                --tagIndex;
                                if(tagIndex == tagLength) {
                                    for (int i = 0; i < tagIndex; i++) {
                                        if (tmpTagBuf[i] != tagName[i]) {
                                            tagIndex = 0;
                                            break;
                                        }
                                    }

                                    if(tagIndex != 0) {
                                        if(foundMatch) {
                                            done = true;
                                        } else {
                                            foundMatch = true;
                                        }
                                    }
                                }

                                tagIndex = 0;
                            }
                        } else if(foundMatch) {
                            hasTagData = true;
                        }

                        // Characters are kept only after the first matching tag once content has
                        // started; the second match ends the read.
                        if(foundMatch && hasTagData) {
                            if(done) {
                                break;
                            }

                            textBuf[textIndex++] = c;
                        }
                    }
                }
            } catch (EOFException e) {
            }

            inputStream.close();
            text = null;
            textLength = textIndex;
            text = new char[textLength];
            System.arraycopy(textBuf, 0, text, 0, textLength);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    // Little-endian reads
    private static short readShort(DataInputStream dis) throws IOException {
        // Two bytes, low first; a -1 from either read means end of stream.
        int b1 = dis.read();
        int b2 = dis.read();
        if((b1 | b2) < 0) {
            throw new EOFException();
        } else {
            return (short)((b2 << 8) + (b1 << 0));
        }
    }

    /**
     * Four bytes, lowest first.
     */
    private static int readInt(DataInputStream dis) throws IOException {
        int b1 = dis.read();
        int b2 = dis.read();
        int b3 = dis.read();
        int b4 = dis.read();
        if((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        } else {
            return (b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0);
        }
    }

    /**
     * Two bytes, low first, as one UTF-16 unit.
     */
    private static char readChar(DataInputStream dis) throws IOException {
        int b1 = dis.read();
        int b2 = dis.read();
        if((b1 | b2) < 0) {
            throw new EOFException();
        } else {
            return (char)((b2 << 8) + (b1 << 0));
        }
    }
}
