import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean running = true;
    public static boolean paused;
    public static boolean alive = true;
    public static int frameCount;
    public static int energy;
    public static int cursorX;
    public static int keyState;
    public static int keyRepeat;
    public static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Font defaultFont = Font.getDefaultFont();
    public static boolean sceneReady;
    private static int frame;
    private static int soundMode = 1;
    private static int vibrationMode = 1;
    private static int speedMode = 1;
    private static int cameraMode = 1;
    private static Image[] images;
    public static Image[] sharedImages;
    private static int[] idTable;
    private static String[] imageNames = {"zhujiao", "jian", "mosnter_1", "mosnter_2", "monster_3", "mosnter_4", "monster_5",
            "monster_6", "monster_7", "monster_8", "kt_effect1", "kt_effect2", "kt_effect3", "kt_effect5", "kt_effect6",
            "boss", "NPC", "bujian", "bujian2", "sa", "tubiao", "box", "exit", "yingzi", "shengji", "w1"};
    private static final String[] shopOptions = {"\u4e70", "\u5356", "\u4efb\u52a1", "\u4f20\u9001"};
    private static final String[] pauseMenuItems = {"\u7ee7\u7eed", "\u4fdd\u5b58", "\u56de\u57ce", "\u8bbe\u7f6e", "\u5e2e\u52a9",
            "\u4e3b\u754c\u9762"};
    private static final String[] helpTopics = {"\u6e38\u620f\u7b80\u4ecb", "\u73a9\u6cd5\u6307\u5357",
            "\u64cd\u4f5c\u8bf4\u660e", "\u5236\u4f5c"};
    private static String[] zoneNames = {"\u96ea\u6781\u754c", "\u6b7b\u708e\u754c", "\u6697\u5ca9\u754c",
            "\u70bd\u6c99\u754c", "\u751f\u6b7b\u754c"};
    private static String[] skillNames = {"\u98de\u6bdb\u817f", "\u8fdc\u53e4\u795e\u529b", "\u5929\u4f7f\u4e4b\u773c",
            "\u51b0\u51bb\u6c34\u6676", "\u5723\u7bad\u795d\u798f"};
    private static String[] bowNames = {"\u6728\u5f13", "\u590d\u5408\u5f13", "\u56db\u7ffc\u5f13",
            "\u6697\u9ed1\u4e4b\u5f13", "\u56de\u98ce\u4e4b\u5f13", "\u5927\u5730\u4e4b\u5f13",
            "\u62c9\u8d5b\u65af\u5f13", "\u55dc\u8840\u9b54\u5f13", "\u897f\u591a\u4e4b\u5f13", "\u6551\u8d4e",
            "\u70bc\u72f1\u4ea1\u7075", "\u795e\u4e4b\u5486\u54ee"};
    private static String[] equipSlotLabels = {"\u6b66\u5668:", "\u94e0\u7532:", "\u624b\u5957:", "\u9774\u5b50:"};
    private static String[] setBonusDescriptions = {"\u5957\u88c5\u52a0\u6210\uff1a\u901f\u5ea6\u63d0\u534730%",
            "\u5957\u88c5\u52a0\u6210\uff1a\u589e\u52a0\u51fb\u9000\u8ddd\u79bb",
            "\u5957\u88c5\u52a0\u6210\uff1a\u589e\u52a0100%\u5f13\u7bad\u5c04\u7a0b",
            "\u5957\u88c5\u52a0\u6210\uff1a\u51cf\u7f13\u654c\u4eba\u79fb\u52a8\u901f\u5ea6",
            "\u5957\u88c5\u52a0\u6210\uff1a\u589e\u52a0\u5f13\u7bad\u6570\u91cf",
            "\u5438\u6536\u654c\u4eba\u9c9c\u8840\u6210\u957f\u7684\u9b54\u5f13"};
    /**
     * There are eighteen messages, one more than the fifth value in chestTable can reach (0 to
     * 16).
     */
    private static String[] chestRewardMessages = {"\u83b7\u5f973000\u91d1\u5e01\uff01", "\u83b7\u5f973000\u91d1\u5e01\uff01",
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
     * Each of the three rows holds five strings. The two-character sequence backslash-p inside a
     * string is kept literally, because the source escapes the backslash.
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
    private static String[] questDescriptions = {"\u6536\u96c610000\u5143\u7ed9\u8d2a\u5a6a\u5546\u4eba\u201c\u82ad\u82ad\u62c9\u201d\u3002",
            "\u6536\u96c6\u201c\u5929\u4f7f\u4e4b\u773c\u5957\u88c5\u201d\u7ed9\u5ac9\u5992\u5546\u4eba\u201c\u743c\u65af\u201d\u3002",
            "\u66ff\u6124\u6012\u5546\u4eba\u201c\u6851\u5207\u65af\u201d\u6d88\u706d30\u53ea\u602a\u7269\u3002",
            "\u5e2e\u52a9\u8d2a\u98df\u5546\u4eba\u201c\u82cf\u62c9\u201d\u627e\u5230\u56db\u5feb\u70e4\u8089\u3002",
            "\u66ff\u7231\u6b32\u5546\u4eba\u201c\u59ae\u59ec\u201d\u627e\u5230\u5979\u7684\u60c5\u4e66\u3002"};
    /**
     * There are three goals, matching the three rows of questDialogs.
     */
    private static String[] questGoals = {"\u6536\u96c6\u4e00\u5957", "\u6536\u96c6\u4e09\u628a",
            "\u6740\u6b7b30\u53ea\u672c\u754c\u602a\u7269"};
    private static String[] merchantNames = {"\u82ad\u82ad\u62c9", "\u743c\u65af", "\u6851\u5207\u65af", "\u82cf\u62c9",
            "\u59ae\u59ec"};
    // Width of a four-character sample in the default font
    private static int sampleTextWidth = defaultFont.stringWidth("\u6d4b\u8bd5\u7528\u4f8b");
    public static TileMap map;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewX;
    public static int viewY;
    /**
     * These sizes are not used by drawPressAnyKey or fadeWidth, which write 240 and 320 as
     * literals, so changing them here leaves those places unchanged.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int offsetX;
    public static int offsetY;
    public static int originX;
    public static int originY;
    public static int worldWidth;
    public static int worldHeight;
    public static SpriteList inventory;
    public static SpriteList actors;
    private static Sprite player;
    private static Sprite arrow;
    private static Sprite boss;
    private static Sprite npc;
    private static Sprite shadow;
    private static Sprite levelUpEffect;
    private static Sprite exitSprite;
    private static Sprite boxSprite;
    private static Sprite iconSprite;
    private static Sprite hitEffect;
    private static Sprite slashEffect;
    private static Sprite burstEffect;
    private static Sprite sparkEffect;
    private static Sprite glowEffect;
    private static Sprite trailEffect;
    private static Sprite dropSprite;
    private static Sprite cursorSprite;
    private static int menuColumns = 4;
    private static int menuRows = 3;
    private static boolean menuOpen;
    private static int menuIndex;
    private static int menuScroll;
    private static boolean menuConfirmed;
    private static int lineSpacing = 13;
    private static int lineMargin = 5;
    private static byte speedLevel = 2;
    private static boolean dialogOpen;
    private static byte dialogStep;
    private static byte dialogChoice;
    private static int dialogTimer;
    private static int dialogLine;
    public static int mapIndex;
    public static short[][] mapData;
    /**
     * There are nine rows of nine values each. The constants below read single cells by fixed row
     * index.
     */
    private static int[][] monsterStats = {{17, 5, 120, 5, 132, 120, 16, 3, 50}, {80, 30, 1800, 35, 132, 120, 16, 0, 350},
            {12, 3, 45, 3, 132, 24, 6, 5, 50}, {25, 7, 300, 10, 132, 24, 6, 4, 100},
            {40, 12, 500, 15, 132, 120, 16, 3, 150}, {47, 20, 900, 20, 132, 144, 6, 0, 200},
            {50, 25, 1300, 25, 132, 96, 24, 0, 250}, {60, 35, 2500, 30, 132, 24, 6, 7, 300},
            {90, 100, 10000, 45, 132, 240, 16, 6, 0}};
    /**
     * This is the first column of the last row, which is 90.
     */
    private static final int maxLevelValue = monsterStats[8][0];
    /**
     * This is the first column of row 6, which is 50. Reordering the rows of monsterStats changes
     * both constants.
     */
    private static final int sixthLevelValue = monsterStats[6][0];
    private static Random random;
    private static int spawnTimer;
    private static int spawnCount;
    public static int[][] monsterList;
    public static int monsterCount;
    public static int monsterLimit;
    private static int[][] dropList;
    private static int dropCount;
    private static int dropTimer;
    private static int[][] projectiles;
    private static int projectileCount;
    private static int projectileTimer;
    private static int[][] screenGrid;
    private static int[][] tileLayer;
    private static int[][] objectLayer;
    private static int[][] collisionLayer;
    private static int[][] npcLayer;
    private static int[][] triggerLayer;
    public static int killCount;
    public static boolean questActive;
    public static int questProgress;
    private static int portalIndex;
    private static boolean portalOpen;
    private static int portalX;
    private static int portalY;
    private static int portalTimer;
    /**
     * The table has five outer groups, as many as zoneNames, and every row holds 13 shorts. The
     * groups differ in length, from five to twelve rows.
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
    private static int roomIndex;
    private static int roomX;
    private static int roomY;
    private static int roomWidth;
    private static int roomHeight;
    private static int spawnX;
    private static int spawnY;
    private static int entryDir;
    private static int lastRoom = -1;
    private static int[][] chestStates;
    private static boolean chestOpened;
    private static boolean chestMessageShown = false;
    private static byte[][] visitedRooms;
    private static byte[][] roomFlags;
    /**
     * There are five outer groups, as many as zoneNames, with seven ints per entry. The fifth
     * value counts up from 0 to 16 across all groups.
     */
    private static int[][][] chestTable = {{{8, 8, 0, 0, 0, 0, 1}, {2, 12, 0, 0, 1, 0, 2}, {8, 2, 0, 0, 2, 0, 3}},
            {{6, 14, 0, 0, 3, 0, 2}, {2, 7, 0, 0, 4, 0, 2}, {14, 8, 0, 0, 5, 0, 3}},
            {{1, 4, 0, 0, 6, 0, 1}, {6, 1, 0, 0, 7, 0, 2}, {2, 11, 0, 0, 8, 0, 3}},
            {{8, 11, 0, 0, 9, 0, 1}, {5, 3, 0, 0, 10, 0, 1}, {5, 10, 0, 0, 11, 0, 2}, {13, 2, 0, 0, 12, 0, 2},
            {0, 14, 0, 0, 13, 0, 3}, {6, 7, 0, 0, 14, 0, 3}}, {{13, 4, 0, 0, 15, 0, 1}, {8, 7, 0, 0, 16, 0, 2}}};
    private static int rewardIndex;
    private static String rewardMessage;
    private static boolean rewardShown;
    private static int rewardTimer;
    private static int rewardY;
    private static int listTop = 30;
    /**
     * This is derived from listTop, which gives 50 here. Changing listTop moves both values.
     */
    private static int listBottom = listTop + 20;
    private static int listColumns = 2;
    private static byte[] inventoryCounts = new byte[69];
    private static int inventorySelection;
    private static int slotWidth = 25;
    private static int slotHeight = 16;
    private static int slotSpacingX = 27;
    private static int slotSpacingY = 18;
    private static int shopPage;
    private static int shopSelection;
    /**
     * There are fifteen rows. Each run of three rows shares its second and fourth values, while
     * the third value cycles through 1, 2, 3.
     */
    private static int[][] equipmentTable = {{16, 8, 1, 0, 500}, {3, 8, 2, 0, 400}, {2, 8, 3, 0, 400}, {25, 15, 1, 1, 1700},
            {8, 15, 2, 1, 1200}, {6, 15, 3, 1, 1200}, {32, 24, 1, 2, 2500}, {15, 24, 2, 2, 1700}, {10, 24, 3, 2, 1700},
            {40, 30, 1, 3, 4000}, {20, 30, 2, 3, 2500}, {15, 30, 3, 3, 2500}, {55, 35, 1, 4, 6000},
            {25, 35, 2, 4, 3000}, {20, 35, 3, 4, 3000}};
    /**
     * There are twelve rows, one for each entry of bowNames. The row at index 7 alone has zeros in
     * its second and third columns and -1 as its last value.
     */
    private static int[][] bowTable = {{51, 13, 17, 12, 17, 1, 50}, {53, 26, 34, 27, 44, 2, 300},
            {54, 40, 52, 34, 62, 2, 400}, {56, 55, 70, 50, 98, 3, 900}, {58, 75, 89, 60, 131, 4, 1500},
            {60, 93, 120, 75, 146, 5, 2100}, {62, 130, 170, 95, 183, 6, 3000}, {64, 0, 0, 117, 212, 7, -1},
            {66, 160, 220, 141, 240, 8, 5000}, {67, 230, 270, 147, 248, 9, 7500}, {68, 260, 360, 157, 258, 9, 10000},
            {69, 330, 400, 167, 268, 9, 15000}};
    private static int upgradeLevel;
    private static boolean upgradeReady;
    private static int upgradeCost;
    private static int upgradeTimer;
    /**
     * There are five positions, one for each entry of merchantNames.
     */
    private static int[][] merchantPositions = {{1, 8}, {2, 13}, {11, 8}, {9, 2}, {10, 14}};
    /**
     * The value -1 lies outside the indices 0 to 4 of merchantPositions, so it matches no
     * merchant.
     */
    private static int activeMerchant = -1;
    public static Player bgmPlayer;
    public static String[] musicFiles = new String[]{"/1.mid", "/2.mid", "/3.mid"};
    private static boolean canvas;
    private static int musicIndex;
    private static int musicTrack = -1;
    private static Image backgroundImage;
    private static boolean hasSave;
    private static boolean hasSave2;
    private static boolean saveFlash;
    private static int saveFlashTimer;
    private static int activeEffects;
    private static short[][] effects;
    private static boolean effectsPaused;
    private static int fadeX;
    private static int fadeWidth = 240;
    private static int fadeHeight;
    private static int fadeSpeed = 10;
    private static boolean fading;
    private static boolean bossDefeated;
    private static int focusX;
    private static int focusY;
    private static int cameraOffsetX;
    private static int bonusCounter;
    private static boolean debugMode = false;
    private static boolean cheatUnlocked = false;
    private static int cheatIndex;
    // Key codes that must be pressed in this order to unlock the cheat
    private static final int[] cheatSequence = {256, 256, 4, 4, 64, 16, 64, 16};
    public static final char[][] keyChars = new char[][]{{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
    public static final char[] keyChars2 = new char[]{'n', 'p'};
    private static char[] text;
    private static int textLength;
    private static int textStart;
    private static int lineCount;
    private static int textHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] pageStarts;
    private static int[] pageEnds;
    private static int textMode;
    private static int scrollCounter;
    private static int wrapMode;
    private static int scrollOffset;
    private static int textWidth;
    private static int textColor;

    private static void checkCheatKey(int keys) {
        // Frames with no key pressed are ignored, so pauses between presses do not break the
        // sequence.
        if (keys != 0) {
            // keys is a bit mask, and it matches when it holds any bit of the expected entry. Any
            // other nonzero press resets progress to the start, even if it matches the first
            // entry. For example, pressing 256 three times fails on the third press, because 4 is
            // expected there.
            if ((keys & cheatSequence[cheatIndex]) != 0) {
                ++cheatIndex;
                // After all eight entries match, the unlock is set and the index wraps to 0, so
                // the sequence can be entered again.
                if (cheatIndex >= cheatSequence.length) {
                    cheatUnlocked = true;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }

    }

    /**
     * paint works as a guard. It draws only while alive is false, holds alive true for the whole
     * frame and clears it again at the end, so a paint that arrives mid-frame returns at once. It
     * also draws nothing until something else first clears alive, since alive starts out true.
     */
    public final void paint(Graphics screenGraphics) {
        if (alive) {
            return;
        }
        alive = true;
        // Keys that went down since the previous frame
        keyState = ~cursorX & frameCount;
        // The current key bits are saved as the baseline for the next frame's edge test. For
        // example, if the previous bits were 4 and the current bits are 6, keyState is ~4 & 6 = 2,
        // so only the new key counts.
        cursorX = frameCount;
        graphics = screenGraphics;
        // The DirectGraphics wrapper is taken again on every frame because it is bound to the
        // Graphics passed into this call.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // When canvas is set and a player exists but is not in the STARTED state (400 in the media
        // API), the player is closed, reloaded and started again, so music that stopped resumes on
        // the next frame.
        if (canvas && bgmPlayer != null && bgmPlayer.getState() != 400) {
            closeMusic();
            loadMusic(true);
            setMusicPlaying(canvas);
        }

        // States without a case here (1, 11, 13, 17, 23 and anything above 26) draw nothing, but
        // still go through the key and energy handling below.
        switch(gameState) {
            case 0:
                updateSplash();
                break;
            case 2:
                updateLoading();
                break;
            case 3:
                updateMenu();
                break;
            case 4:
                drawMusicToggle();
                break;
            case 5:
                drawMainMenu();
                break;
            case 6:
                drawStageSelect();
                break;
            case 7:
                drawItemMenu();
                break;
            case 8:
                drawHelpMenu();
                break;
            case 9:
                drawCreditsMenu();
                break;
            case 10:
                drawOptionsMenu();
                break;
            case 12:
                updateGame();
                break;
            case 14:
                finishChapter();
                break;
            case 15:
                drawShopList();
                break;
            case 16:
                drawItemList();
                break;
            case 18:
                updateTravel();
                break;
            case 19:
                drawStatusScreen();
                break;
            case 20:
                drawStatPage();
                break;
            case 21:
                drawSaveMenu();
                break;
            case 22:
                drawEquipmentPanel();
                break;
            case 24:
                drawSkillScreen();
                break;
            case 25:
                drawHeroSelect();
                break;
            case 26:
                drawPressAnyKey();
        }

        // A nonzero energy at the end of a frame clears every held key bit. energy itself is reset
        // on every frame, so a raised value affects only the frame in which it was set.
        if (energy != 0) {
            frameCount = 0;
        }

        energy = 0;
        // The Graphics reference is valid only during this call. It is dropped here, so drawing
        // code must never use it outside paint.
        graphics = null;
        alive = false;
    }

    private static void drawPressAnyKey() {
        clearScreen();
        drawItemGrid(screenGrid, 0, 0, 240, 320);
        drawTextPage(graphics, cameraMode, 15, 8);
        // The clip is set back to the full 240x320 screen before the prompt is drawn, so any clip
        // left by the text page cannot cut it off.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        // Anchor 33 is HCENTER | BOTTOM, so the prompt is centred on x 120 and its baseline area
        // ends at y 312.
        graphics.drawString("按任意键继续", 120, 312, 33);
        // keyState holds only newly pressed keys, so a key still held down from an earlier screen
        // does not skip this prompt.
        if (keyState != 0) {
            gameState = 12;
            clearText();
            resetInput(2);
        }

    }
}
