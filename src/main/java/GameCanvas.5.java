import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static boolean		running		= true;
    public static boolean		initialized;
    public static boolean		alive		= true;
    public static int			pressedKey;
    public static int			heldKeys;
    public static int			releasedKeys;
    /** 当前帧的按键位标志。 */
    public static int			keyState;
    /** 当前界面编号。 */
    public static int			gameState	= 0;
    public static Graphics		graphics;
    public static Font			defaultFont	= Font.getDefaultFont();
    public static boolean		gameOver;
    private static int			frameTick;
    private static int			mainMenuSelection	= 1;
    /** 当前菜单选中项（从1开始）。 */
    private static int			screenIndex	= 1;
    /** 当前文本页码（从1开始）。 */
    private static int			page		= 1;
    public static Image[]		images2;

    /** 帮助菜单的各项标题。 */
    private static final String[]	helpContent		=
            {
                "\u6e38\u620f\u7b80\u4ecb"	,
                "\u73a9\u6cd5\u6307\u5357"	,
                "\u64cd\u4f5c\u8bf4\u660e"	,
                "\u5236\u4f5c"	,
            };

    /** 道具名称，下标与套装加成编号一致。 */
    private static String[]	itemNames		=
            {
                "\u98de\u6bdb\u817f"	,
                "\u8fdc\u53e4\u795e\u529b"	,
                "\u5929\u4f7f\u4e4b\u773c"	,
                "\u51b0\u51bb\u6c34\u6676"	,
                "\u5723\u7bad\u795d\u798f"	,
            };

    public static Animator		animator;
    /** 当前章节（从1开始）。 */
    public static int			chapter;
    public static int			stageIndex;
    public static int			coins;
    public static TileMap		tileMap;
    public static TileMap		overlayMap;
    public static SpriteList	player;
    private static SpriteList	config;
    private static int			attackRange	= 4;
    private static int			maxSlots	= 3;
    private static boolean		canHoldFlagToBase;
    private static boolean		bossDefeated;
    public static int			animState;
    public static short[][]		positionFrames;
    public static int[][]		stateFrames;
    public static int			currentAnim;
    public static int			animLoopCount;
    private static int[][]		backgroundTile;
    private static int[][]		hudPanel;
    public static int			activeCount;
    public static boolean		flashActive;
    /** 人物信息框的 Y 坐标。 */
    public static int			comboCounter;
    private static int			progress;
    /** 三个装备栏中的道具编号。 */
    private static int			equipSlot1;
    private static int			equipSlot3;
    private static int			equipSlot2;
    private static int			potionCount;
    /** 三个装备栏相同时生效的加成编号，-1 为无。 */
    private static int			setBonus	= -1;
    private static int[][]		dialogBox;
    private static boolean		dialogOpen;
    private static boolean		exitPending	= false;
    private static byte[][]		chapterProgress;
    private static byte[][]		chapterFlags;
    private static int			chapterKills;
    private static String		hintText;
    private static boolean		hintVisible;
    private static int			messageFrame;
    private static int			hintTimer;
    private static int			messageRestY	= 30;
    /**
     * Starting y of the hint text, 20 px below its resting y. With the defaults this is 50.
     */
    private static int			hintDuration	= messageRestY + 20;
    private static int			messageSpeed	= 2;
    private static byte[]		itemCounts	= new byte[69];
    private static int			savedTileX	= 27;
    private static int			savedTileY	= 18;
    public static Player		midiPlayer;
    public static String[]		musicFiles	= { "/1.mid", "/2.mid", "/3.mid" };
    /** 音乐开关。 */
    private static boolean		assetsReady;
    private static boolean		hasSave;
    /** 存档已成功写入。 */
    private static boolean		bool;
    private static boolean		cheatFlag;
    private static int			savedStat1;
    private static int			savedStat2;
    private static int			savedStat3;
    private static int			savedStat4;
    public static final char[]	keyLetters	= { 'n', 'p' };
    /** 菜单每行的高度。 */
    private static int			lineHeight;

    /**
     * Opening with create set to true makes an empty store if none exists. Any failure counts as
     * no save.
     */
    private static boolean hasSaveData()
    {
        int open = 0;
        try
        {
            RecordStore record_store = RecordStore.openRecordStore("KTII", true);
            open = record_store.getNumRecords();
            record_store.closeRecordStore();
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
    private static void saveGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("KTII", true);
            int count = store.getNumRecords();
            // 首次使用时先建立四条记录
            if (count <= 0)
            {
                byte[] sentence1 = new byte[2];
                sentence1[0] = 1;
                sentence1[1] = 2;
                byte[] sentence2 = sentence1;
                byte[] sentence3 = sentence1;
                byte[] sentence4 = sentence1;
                store.addRecord(sentence1, 0, sentence1.length);
                store.addRecord(sentence2, 0, sentence1.length);
                store.addRecord(sentence3, 0, sentence1.length);
                store.addRecord(sentence4, 0, sentence1.length);
            }
            // 保存主角属性
            byte[] dataRecord1 = new byte[10 * 4];
            int pos1 = writeInt(dataRecord1, 0, player.hp);
            pos1 = writeInt(dataRecord1, pos1, player.maxHp);
            pos1 = writeInt(dataRecord1, pos1, player.attack);
            pos1 = writeInt(dataRecord1, pos1, player.defense);
            pos1 = writeInt(dataRecord1, pos1, player.level);
            pos1 = writeInt(dataRecord1, pos1, player.gainedExp);
            pos1 = writeInt(dataRecord1, pos1, player.expToLevel);
            pos1 = writeInt(dataRecord1, pos1, player.exp);
            pos1 = writeInt(dataRecord1, pos1, player.gold);
            pos1 = writeInt(dataRecord1, pos1, player.mana);
            store.setRecord(1, dataRecord1, 0, dataRecord1.length);
            //保存道具信息  
            byte[] dataRecord2 = itemCounts;
            store.setRecord(2, dataRecord2, 0, dataRecord2.length);
            //保存关卡进度与状态数据 
            byte[] temp = new byte[10 * 3];
            int stageCount = 0;
            for (int i = 0; i < stageData.length; i++)
            {
                for (int j = 0; j < stageData[i].length; j++)
                {
                    temp[stageCount++] = (byte) stageData[i][j][5];
                }
            }
            int index = 0;
            // Size is two bytes per chapterProgress row, three per chapterFlags row, one per
            // stage, then 4 + 36 + 20 = 60 bytes for the 15 ints written below. Adding an int here
            // means growing this sum and the read sequence in loadGame.
            byte[] dataRecord3 = new byte[chapterProgress.length * 2 + chapterFlags.length * 3 + stageCount + 4 + 36
            + 20];
            // Rows are written from the last index down. loadGame reads them in the same reverse
            // order, so both loops must change together.
            for (int i = chapterProgress.length; --i >= 0;)
            {
                dataRecord3[index++] = chapterProgress[i][0];
                dataRecord3[index++] = chapterProgress[i][1];
            }
            for (int i = chapterFlags.length; --i >= 0;)
            {
                dataRecord3[index++] = chapterFlags[i][0];
                dataRecord3[index++] = chapterFlags[i][1];
                dataRecord3[index++] = chapterFlags[i][2];
            }
            for (int i = 0; i < stageCount; i++)
            {
                dataRecord3[index++] = temp[i];
            }
            pos1 = writeInt(dataRecord3, index, chapter);
            pos1 = writeInt(dataRecord3, pos1, progress);
            pos1 = writeInt(dataRecord3, pos1, equipSlot1);
            pos1 = writeInt(dataRecord3, pos1, equipSlot2);
            pos1 = writeInt(dataRecord3, pos1, equipSlot3);
            pos1 = writeInt(dataRecord3, pos1, potionCount);
            pos1 = writeInt(dataRecord3, pos1, setBonus);
            pos1 = writeInt(dataRecord3, pos1, coins);
            pos1 = writeInt(dataRecord3, pos1, savedTileX);
            pos1 = writeInt(dataRecord3, pos1, savedTileY);
            pos1 = writeInt(dataRecord3, pos1, savedStat1);
            pos1 = writeInt(dataRecord3, pos1, savedStat2);
            pos1 = writeInt(dataRecord3, pos1, savedStat3);
            pos1 = writeInt(dataRecord3, pos1, savedStat4);
            pos1 = writeInt(dataRecord3, pos1, chapterKills);
            store.setRecord(3, dataRecord3, 0, dataRecord3.length);
            store.closeRecordStore();
            // Set only after all three records are written. If any step throws, bool keeps its old
            // value, and records already written stay written.
            bool = true;
            return;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
            return;
        }
    }

    /**
     * Writes field as four bytes, lowest byte first, and returns pos + 4. For example, 300 is
     * stored as 0x2C, 0x01, 0x00, 0x00.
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
        // values survive the round trip: -1, which setBonus uses for no bonus, is stored as four
        // 0xFF bytes and reads back as -1.
        field = (data[dataPos++] & 0x000000FF) | ((data[dataPos++] & 0x000000FF) << 8)
                | ((data[dataPos++] & 0x000000FF) << 16) | ((data[dataPos] & 0x000000FF) << 24);
        return field;
    }

    private static void loadGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("KTII", true);

            byte[] sentence1 = store.getRecord(1);
            player.hp = readInt(sentence1, 0);
            player.maxHp = readInt(sentence1, 4);
            player.attack = readInt(sentence1, 8);
            player.defense = readInt(sentence1, 12);
            // Level was saved as a full int but is narrowed to a byte here.
            player.level = (byte) readInt(sentence1, 16);
            player.gainedExp = readInt(sentence1, 20);
            player.expToLevel = readInt(sentence1, 24);
            player.exp = readInt(sentence1, 28);
            player.gold = readInt(sentence1, 32);
            player.mana = readInt(sentence1, 36);

            //读取道具信息  
            itemCounts = null;
            itemCounts = store.getRecord(2);

            //读取关卡进度与状态数据  

            byte[] sentence2 = store.getRecord(3);
            int pos2 = 0;
            for (int i = chapterProgress.length; --i >= 0;)
            {
                chapterProgress[i][0] = sentence2[pos2++];
                chapterProgress[i][1] = sentence2[pos2++];
            }
            for (int i = chapterFlags.length; --i >= 0;)
            {
                chapterFlags[i][0] = sentence2[pos2++];
                chapterFlags[i][1] = sentence2[pos2++];
                chapterFlags[i][2] = sentence2[pos2++];
            }
            for (int i = 0; i < stageData.length; i++)
            {
                for (int j = 0; j < stageData[i].length; j++)
                {
                    stageData[i][j][5] = sentence2[pos2++];
                }
            }

            chapter = readInt(sentence2, pos2);
            pos2 += 4;
            progress = readInt(sentence2, pos2);
            pos2 += 4;
            equipSlot1 = readInt(sentence2, pos2);
            pos2 += 4;
            equipSlot2 = readInt(sentence2, pos2);
            pos2 += 4;
            equipSlot3 = readInt(sentence2, pos2);
            pos2 += 4;
            potionCount = readInt(sentence2, pos2);
            pos2 += 4;
            setBonus = readInt(sentence2, pos2);
            pos2 += 4;
            coins = readInt(sentence2, pos2);
            pos2 += 4;
            savedTileX = readInt(sentence2, pos2);
            pos2 += 4;
            savedTileY = readInt(sentence2, pos2);
            pos2 += 4;
            savedStat1 = readInt(sentence2, pos2);
            pos2 += 4;
            savedStat2 = readInt(sentence2, pos2);
            pos2 += 4;
            savedStat3 = readInt(sentence2, pos2);
            pos2 += 4;
            savedStat4 = readInt(sentence2, pos2);
            pos2 += 4;
            chapterKills = readInt(sentence2, pos2);

            // 三个装备栏为同一道具时获得对应加成
            boolean bool1 = (equipSlot1 == equipSlot2) && (equipSlot1 == equipSlot3);
            if (bool1)
            {
                setBonus = equipSlot1;
                switch (equipSlot1)
                {
                    case 0:
                        player.speed = 10;
                        break;
                    case 1:
                        attackRange = 24;
                        break;
                    case 2:
                        config.viewRange = 240;
                        break;
                    case 3:
                        canHoldFlagToBase = true;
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
            return;
        }
    }

    private static void stopRunning()
    {
        alive = true;
        running = false;
    }

    private static void drawMainMenu()
    {
        resetGraphics();
        drawItemGrid(backgroundTile, 0, 0, 240, 320);
        int end = helpContent.length;
        int position = 12;
        for (int i = 0; i < end; i++)
        {
            graphics.drawString(helpContent[i], 120, position, Graphics.HCENTER | Graphics.TOP);
            position += lineHeight;
        }
        // The cursor sits 3 px below the top of its line. For example, with lineHeight 20 and
        // screenIndex 3 it is drawn at y = 12 + 3 + 40 = 55.
        drawCursorAt(45, 12 + (3 + (screenIndex - 1) * lineHeight));
        drawCursor();

        // Bit 0x4 steps back and wraps to the last entry. Bit 0x100 steps forward and wraps to 1.
        if ((keyState & 0x4) != 0)
        {
            screenIndex--;
            if (screenIndex <= 0)
            {
                screenIndex = end;
            }
            return;
        }
        else if ((keyState & 0x100) != 0)
        {
            screenIndex++;
            if (screenIndex > end)
            {
                screenIndex = 1;
            }
            return;
        }
        else if ((keyState & 0x1020) != 0)
        {
            if (screenIndex == 1)
            {
                loadTextWithFont("/script.txt", 6, defaultFont, 1, 220, 290);
                gameState = 7;
            }
            else if (screenIndex == 2)
            {
                loadTextWithFont("/script.txt", 7, defaultFont, 1, 220, 290);
                gameState = 8;
            }
            else if (screenIndex == 3)
            {
                loadTextWithFont("/script.txt", 8, defaultFont, 1, 220, 290);
                gameState = 9;
            }
            else if (screenIndex == 4)
            {
                loadTextWithFont("/script.txt", 2, defaultFont, 1, 220, 290);
                gameState = 10;
            }
            page = 1;
            return;
        }
        else if ((keyState & 0x2000) != 0)
        {
            if (hasSave)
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

    private static void drawStageSelect()
    {
        resetGraphics();
        drawItemGrid(backgroundTile, 0, 0, 240, 320);
        clampItemCursor();
        drawTextPage(graphics, page, 10, 15);
        drawScrollBar(120, 305, page, getPageCount());
        drawCursor();
        if ((keyState & 0x2000) != 0)
        {
            clearText();
            gameState = 3;
            return;
        }
    }

    private static void clampItemCursor()
    {
        // Bit 0x10 turns back a page and stops at 1. Bits 0x1060 turn forward and stop at
        // getPageCount().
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

    private static void drawItemMenu()
    {
        resetGraphics();
        drawItemGrid(backgroundTile, 0, 0, 240, 320);
        clampItemCursor();
        drawTextPage(graphics, page, 10, 15);
        drawScrollBar(120, 305, page, getPageCount());
        drawCursor();
        if ((keyState & 0x2000) != 0)
        {
            clearText();
            // All three text menus that delegate here return to state 5. The stage select screen
            // returns to state 3 instead.
            gameState = 5;
            return;
        }
    }

    private static void drawHelpMenu()
    {
        drawItemMenu();
    }

    private static void drawCreditsMenu()
    {
        drawItemMenu();
    }

    private static void drawOptionsMenu()
    {
        drawItemMenu();
    }

    private static void drawMusicToggle()
    {
        resetGraphics();
        drawItemGrid(backgroundTile, 0, 0, 240, 320);
        String str = "音乐";
        if (assetsReady)
        {
            str = str + "开";
        }
        else
        {
            str = str + "关";
        }
        graphics.drawString(str, 120, 30, Graphics.HCENTER | Graphics.TOP);
        drawCursor();

        // With a single entry, both up and down leave screenIndex at 1.
        int end = 1;
        if ((keyState & 0x4) != 0)
        {
            screenIndex--;
            if (screenIndex <= 0)
            {
                screenIndex = 1;
            }
            return;
        }
        else if ((keyState & 0x100) != 0)
        {
            screenIndex++;
            if (screenIndex > end)
            {
                screenIndex = 1;
            }
            return;
        }
        else if ((keyState & 0x1020) != 0)
        {
            assetsReady = !assetsReady;
            // Music is loaded before playback is switched on. Switching off only stops playback.
            if (assetsReady)
            {
                loadMusic(false);
            }
            setMusicPlaying(assetsReady);
            return;
        }
        else if ((keyState & 0x2000) != 0)
        {
            if (hasSave)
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
        if (!gameOver)
        {
            updateSprites();
            // Bit 0x2 spends one potion, if any remain, to heal 300. Both 0x2 and 0x8 slide the
            // info box in for 30 frames.
            if ((keyState & 0x2) != 0)
            {
                if (potionCount > 0)
                {
                    potionCount--;
                    heal(player, 300);
                }
                flashActive = true;
                activeCount = 30;
            }
            else if ((keyState & 0x8) != 0)
            {
                flashActive = true;
                activeCount = 30;
            }
            else if ((keyState & 0x1800) != 0)
            {
                gameOver = true;
                mainMenuSelection = 1;
                resetInput(1);
            }
        }
        renderFrame();
        // 人物信息框滑入后停留一段时间，再慢慢滑出屏幕
        if (flashActive)
        {
            comboCounter -= 8;
            comboCounter = comboCounter <= 278 ? 278 : comboCounter;
            // The post-decrement keeps the box resting for 32 frames, as activeCount runs from 30
            // until the check sees -1. It then slides back down 1 px per frame, taking 43 frames
            // to go from 278 to 321.
            if (comboCounter <= 278 && activeCount-- < 0)
            {
                flashActive = false;
            }
        }
        else if (comboCounter <= 320)
        {
            comboCounter++;
        }

        drawHud(191, comboCounter);
        if (dialogOpen)
        {
            drawItemGrid(dialogBox, 0, 40, 240, 80);
            graphics.setColor(0xFFFFFF);
            // Bits 0x1120 advance one page. The dialog closes on 0x2000, or when hasPage(page)
            // returns true.
            if ((keyState & 0x1120) != 0)
            {
                page++;
            }
            if (!((keyState & 0x2000) != 0) && !hasPage(page))
            {
                drawTextPage(graphics, page, 5, 45);
            }
            else
            {
                clearText();
                dialogOpen = false;
                gameOver = false;
                // Losing costs all gold gained since the last level and a fifth of the gold on
                // hand. For example, 123 gold becomes 123 - 24 = 99.
                if (bossDefeated)
                {
                    player.exp -= player.gainedExp;
                    player.gainedExp = 0;
                    player.gold -= player.gold / 5;
                    resetGame(false, false);
                    gameState = 12;
                }
                else if (cheatFlag)
                {
                    mainMenuSelection = 1;
                    MenuScreen m = new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.returnScreen);
                    // Reported score is ten points per chapter kill.
                    m.submitScore(132, chapterKills * 10);
                    gameState = 3;
                }
                else if (exitPending)
                {
                    finishChapter();
                }
            }
        }
        else if (gameOver)
        {
            updateMainMenu();
        }
        //目标
        if (chapter == 3 && chapterProgress[chapter - 1][0] == 1 || chapterFlags[chapter - 1][0] == 2)
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x1F1939);
            graphics.fillRect(210, 10, 20, 10);
            // Chapters outside 1..5 keep the fill colour set just above.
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
                // Shows how many of 30 remain, never below 0. For example, 12 done shows 18.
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
        if (hintVisible)
        {
            graphics.setClip(0, 0, 240, 320);
            // Chapters outside 1..5 keep whatever colour was set last.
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
            // The text rises 2 px per frame from hintDuration (50) to messageRestY (30), which
            // takes 10 frames. Because 50 - 2 × 10 lands exactly on 30, it stops there.
            if (hintTimer > messageRestY)
            {
                hintTimer -= messageSpeed;
            }
            graphics.drawString("获得：", 5, hintTimer, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(hintText, 5, hintTimer + 20, Graphics.LEFT | Graphics.TOP);
            messageFrame++;
            // The hint disappears on its 13th frame. hintTimer is reset so the next hint starts
            // low again.
            if (messageFrame > 12)
            {
                messageFrame = 0;
                hintVisible = false;
                hintTimer = hintDuration;
            }
        }
    }

    //个人信息框
    private static void drawHud(int x, int y)
    {
        // The panel is 44 × 40. Potion count and level are drawn with two digits each.
        drawItemGrid(hudPanel, x, y, 44, 40);
        drawStatusIcon(8, x + 7, y + 9);
        drawNumber(potionCount, x + 36, y + 12, 2);
        drawSprite(images2[18], 113, 0, 13, 7, x + 7, y + 24, 0);
        drawNumber(player.level, x + 36, y + 24, 2);
    }
}
