import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean running = true;
    public static boolean paused = false;
    public static boolean alive = true;
    public static int frameCount = 0;
    public static int energy;
    public static int cursorX = 0;
    public static int keyState = 0;          // Current key state bitmask
    public static int gameState = 0x0000;    // Current game state identifier
    public static Graphics graphics;          // Cached Graphics context
    public static Font defaultFont = Font.getDefaultFont();
    public static boolean gameOver;
    private static int frame;
    private static int mainMenuSelection = 1;
    private static int subMenuSelection   = 1;
    private static int listSelection      = 1;
    private static int cameraMode         = 1;
    private static Image[] images;
    public static Image[] images2;
    private static int[] idTable;
    private static final String[] menuOptions          = {"\u4E70", "\u5356", "\u4EFB\u52A1", "\u4F20\u9001"};
    private static String[] zoneNames    = {"\u96EA\u6781\u754C", "\u6B7B\u708E\u754C", "\u6697\u5CA9\u754C", "\u70BD\u6C99\u754C", "\u751F\u6B7B\u754C"};
    private static String[] skillNames   = {"\u98DE\u6BDB\u817F", "\u8FDC\u53E4\u795E\u529B", "\u5929\u4F7F\u4E4B\u773C", "\u51B0\u51BB\u6C34\u6676", "\u5723\u7BAD\u795D\u798F"};
    private static String[] taskNames    = {"\u6536\u96C6\u4E00\u5957", "\u6536\u96C6\u4E09\u628A", "\u6740\u6B7B30\u53EA\u672C\u754C\u602A\u7269"};
    private static String[] heroNames    = {"\u82AD\u82AD\u62C9", "\u743C\u65AF", "\u6851\u5207\u65AF", "\u82CF\u62C9", "\u59AE\u59EC"};

    public static TileMap map;
    public static int viewX, viewY;
    public static int mapWidth, mapHeight;
    public static int screenWidth  = 240;     // Screen width
    public static int screenHeight = 320;     // Screen height
    public static int chapter;               // Current zone, 1-based
    public static int currentTheme;
    public static int frontLayerId;
    public static int highScore;             // Furthest zone reached
    public static SpriteList inventory;
    public static SpriteList actors;
    private static Sprite player;            // Player-controlled sprite
    private static Sprite cursor;
    private static Random random;
    public static int bonusCounter;
    private static int[][] statusIcons;
    private static int statusBarX, statusBarY;
    private static int[][] backdrop;           // Fullscreen background graphic
    private static int[][] leftPanel;          // Left trade panel background
    private static int[][] priceRightPanel;    // Right trade panel background
    private static int[][] bottomPanel;        // Bottom trade panel background
    private static int[][] headerPanel;
    private static int[][] hudPanel;
    public static int activeCount;
    public static int comboCounter;
    private static int cellIndex;
    private static int travelStep;           // Scene transition animation step
    private static int blinkFrame;
    private static int checkpoint;
    private static int armorIndex;
    private static int equippedRing;
    private static int equippedHelm;
    public static int potionCount;           // Held health potion count
    private static int[][] dialogBox;
    private static byte[][] chapterProgress; // Main quest progress flags per chapter
    /**
     * Column 0 is the quest type or -1, column 1 the kill count, column 2 the target.
     */
    private static byte[][] chapterFlags;    // Side quest progress flags per chapter
    /**
     * Indices 0..47 hold three slot pieces per group (matching armorIndex*3, equippedHelm*3+1 and
     * equippedRing*3+2), and 50..61 hold items.
     */
    private static byte[] itemCounts = new byte[69];
    private static int listPage;
    private static int pageCount;

    public static String[] musicFiles = {"/1.mid", "/2.mid", "/3.mid"};
    private static boolean assetsReady;
    private static int splashDuration;
    private static int initStep = -1;
    private static Image backgroundImage;

    private static boolean hasSave2;

    /** Skips the splash image sequence */
    private static boolean skipSplash = false;

    public static final char[][] keyChars = {
        {'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}
    };

    private static int lineHeight;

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
    private static void updateMainMenu() {
        blinkFrame++;

        // --- Top icon (selection 1) ---
        if (mainMenuSelection == 1) {
            // blinkFrame cycles 1..4. Frames 1 and 2 draw the selected icon at 24x24, 4 pixels up
            // and left of the 16x16 origin ((24-16)/2), so both sizes share a centre, for example
            // 112 to 108.
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(images2[17], 68, 0, 16, 16, 112, 132, 0);
            } else {
                drawSprite(images2[17], 25, 23, 24, 24, 108, 128, 0);
            }
        } else {
            drawSprite(images2[17], 68, 0, 16, 16, 112, 132, 0);
        }

        // --- Right icon (selection 2) ---
        if (mainMenuSelection == 2) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(images2[17], 85, 25, 16, 16, 132, 152, 0);
            } else {
                drawSprite(images2[17], 85, 0, 24, 24, 128, 148, 0);
            }
        } else {
            drawSprite(images2[17], 85, 25, 16, 16, 132, 152, 0);
        }

        // --- Left icon (selection 3) ---
        if (mainMenuSelection == 3) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(images2[17], 68, 16, 16, 16, 92, 152, 0);
            } else {
                drawSprite(images2[17], 43, 0, 24, 24, 88, 148, 0);
            }
        } else {
            drawSprite(images2[17], 68, 16, 16, 16, 92, 152, 0);
        }

        // --- Bottom icon (selection 4) ---
        if (mainMenuSelection == 4) {
            if (blinkFrame > 4) blinkFrame = 1;
            if (blinkFrame > 2) {
                drawSprite(images2[17], 50, 25, 16, 16, 112, 172, 0);
            } else {
                drawSprite(images2[17], 0, 23, 24, 24, 108, 168, 0);
            }
        } else {
            drawSprite(images2[17], 50, 25, 16, 16, 112, 172, 0);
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
            switch (mainMenuSelection) {
                case 1: gameState = 20; break;
                case 2: {
                    gameState = 24;
                    String progressText = "主线任务：\\n";
                    for (int i = 0; i < highScore; ++i) {
                        // A main quest is listed only for zones reached so far, and only when its
                        // progress flag is 1.
                        if (chapterProgress[i][0] == 1) {
                            progressText = progressText + mainQuestNames[i] + "\\n";
                        }
                    }
                    
                    String taskText = progressText + "支线任务：\\n";
                    for (int i = 0; i < highScore; ++i) {
                        // A side quest counts as active while column 0 is not negative. Completion
                        // sets it to -1.
                        if (chapterFlags[i][0] >= 0) {
                            String questDesc = taskText + heroNames[i] + ":";
                            // Targets of 50 and up are item indices offset by 50, so 58 prints
                            // itemNames[8]. Negative targets print no name, and 0..4 name a group.
                            if (chapterFlags[i][2] >= 50) {
                                questDesc += taskNames[chapterFlags[i][0]] + itemNames[chapterFlags[i][2] - 50];
                            } else if (chapterFlags[i][2] < 0) {
                                questDesc += taskNames[chapterFlags[i][0]];
                            } else {
                                questDesc += taskNames[chapterFlags[i][0]] + skillNames[chapterFlags[i][2]];
                            }
                            taskText = questDesc + "\\n";
                        }
                    }
                    if (taskText != "") {
                        setText(taskText);
                        layoutText(defaultFont, 1, 222, 310);
                    }
                    cameraMode = 1;
                    break;
                }
                case 3: gameState = 19; break;
                case 4: {
                    gameState = 21;
                    listSelection = 1;
                    break;
                }
            }
            // Any confirm also resets the zone menu cursor to its first option.
            subMenuSelection = 1;
        } else if ((keyState & 0x2000) != 0) { // Back
            gameOver = false;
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
        // White is set last so text drawn after the fill is visible.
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
        drawItemGrid(backdrop, 0, 0, 240, 320);
        short[][] tileData;
        if (travelStep == 0) {
            // The row must be read from the source zone's table before chapter is overwritten.
            // Column 7 is the destination zone, 6 and 5 are the tile column and row, 8 is the
            // theme and 9 adds half a tile downward. Tile (3,2) gives the point (84,60), the
            // centre of the 24-pixel tile.
            short nextChapter = (tileData = stageTiles[chapter - 1])[cellIndex][7];
            player.setPosition(tileData[cellIndex][6] * 24 + 12, tileData[cellIndex][5] * 24 + 12 + (tileData[cellIndex][9] == 1 ? 12 : 0));
            // Assigned only after every read of tileData, which still refers to the zone being
            // left.
            chapter = nextChapter;
            currentTheme = tileData[cellIndex][8];
            // highScore only ever rises. It bounds the per-zone loops in the quest text and
            // enables teleport once it exceeds 1.
            if (highScore < chapter) {
                highScore = chapter;
            }
        } else if (travelStep == 1) {
            // Runs on the call after the move, so the stage loads with the new chapter, theme and
            // player position.
            loadStage(chapter, currentTheme, player.posX, player.posY);
        }
        graphics.drawString(zoneNames[chapter - 1] + "  " + currentTheme, 120, 145, 17);
        // Steps 0 through 6 each draw one frame, seven calls in all, before returning to state 12.
        if (travelStep > 5) {
            travelStep = 0;
            gameState = 12;
        } else {
            ++travelStep;
        }
    }

    /** Draws the shared trade UI layout used by both buy (shop) and sell (inventory) screens.
     *
     * <p>Draws the left panel, price display area, bottom panel, the icon, and the header text.
     *
     * @param isBuy true for shop/buy mode, false for inventory/sell mode
     */
    private static void drawTradeHeader(boolean isBuy) {
        resetGraphics();
        drawItemGrid(leftPanel, 0, 0, 46, 56);
        drawItemGrid(priceRightPanel, 47, 0, 193, 56);
        drawItemGrid(bottomPanel, 0, 57, 240, 263);
        drawSprite(images2[16], 0, 0, images2[16].getWidth(), images2[16].getHeight(), 10, 6, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("\u4EF7\u683C", 53, 5, 20);
        graphics.drawString("\u91D1\u5E01", 53, 27, 20);
        // The caller's color is restored after the green label, so drawShopList reads white at its
        // start.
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
    private static void drawItemList() {
        drawTradeHeader(false);
        
        int rawIdx = 0;
        // Sized beyond the 69 possible item rows so the potion row always fits.
        int[][] entries = new int[itemCounts.length + 3][4];
        int entryCount = 0;
        int proceedsAmount = 0;
        
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] > 0 && i != 57) {
                int amount = itemCounts[i];
                // A worn piece or the item at 50+checkpoint keeps one copy back so it cannot be
                // sold. For example, with armorIndex 2, index 6 is listed with one fewer.
                if (i == 50 + checkpoint || i == armorIndex * 3 || i == equippedHelm * 3 + 1 || i == equippedRing * 3 + 2) {
                    amount--;
                }
                // Only indices 0..47 (three slot entries per group) and 50..61 (items) are listed.
                // Index 57 is excluded above.
                if (amount > 0 && ((i >= 0 && i <= 47) || (i >= 50 && i <= 61))) {
                    entries[entryCount][0] = amount;
                    if (i >= 50) {
                        entries[entryCount][1] = i - 50;
                        entries[entryCount][2] = -1;
                        entries[entryCount++][3] = -1;
                    } else {
                        // Column 1 is the name index, column 2 the itemCounts index, and column 3
                        // the kind: -2, -3 or -4 by slot, -1 for an item, -6 for the potion.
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
        
        int y = 1;
        int listPage1 = listPage;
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
                    label = skillNames[entries[j][1]]; break;
                case -1:
                    label = itemNames[entries[j][1]]; break;
            }
            // Rows are laid out from y 67 and a new page starts past 287. With a line height of
            // 20, rows sit at 67, 87 up to 287, giving 12 rows per page.
            if (baseY > 287) {
                y++;
                baseY = 67;
            }
            // Only rows on the current page are drawn and counted, so listSelection and rawIdx are
            // 1-based within the page.
            if (y == listPage1) {
                if (listSelection == rawIdx + 1) {
                    switch (entries[j][3]) {
                        case -6:
                            // A potion sells for 150, half of its 300 shop price.
                            proceedsAmount = 150;
                            if ((keyState & 0x1020) != 0) {
                                potionCount--;
                                player.gold += 150;
                            }
                            break;
                        case -4:
                        case -3:
                        case -2:
                            // Selling pays half the buy price, rounded down by the shift. For
                            // example, 301 pays 150.
                            proceedsAmount = skillData[entries[j][1]][4] >> 1;
                            if ((keyState & 0x1020) != 0) {
                                itemCounts[entries[j][2]]--;
                                player.gold += proceedsAmount;
                            }
                            break;
                        case -1:
                            proceedsAmount = heroData[entries[j][1]][6] >> 1;
                            if ((keyState & 0x1020) != 0) {
                                itemCounts[entries[j][1] + 50]--;
                                player.gold += proceedsAmount;
                            }
                            break;
                    }
                }
                proceeds = entries[j][0];
                drawStatusIcon(entries[j][3], 23, baseY);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(label + ":", 40, baseY, 20);
                drawNumber(proceeds, 23 + defaultFont.stringWidth(label) + 25, baseY + 5, 1);
                rawIdx++;
            }
            baseY += lineGap;
        }
        
        pageCount = y;
        // If the last page emptied, for example after selling its only row, this steps back one
        // page.
        if (listPage1 > y) {
            listPage1--;
            listPage = listPage1;
        }
        // Shows page 0 while the list is empty.
        drawScrollBar(120, 308, entryCount > 0 ? listPage1 : 0, y);
        graphics.setClip(0, 0, 240, 320);
        drawNumber(proceedsAmount, 110, 10, 1);
        drawNumber(player.gold, 110, 30, 1);
        
        // The cursor sits 2 pixels below the row's text origin of 67.
        int cursorPixY = 69 + (listSelection - 1) * lineGap;
        if (entryCount > 0) {
            drawCursorAt(6, cursorPixY);
        }
        
        // Left and right flip pages with wraparound and restart at the first row. Up and down wrap
        // within the rows on this page. Only one key is handled per call.
        if ((keyState & 0x10) != 0) {
            listPage1--;
            listPage = listPage1 <= 0 ? pageCount : listPage1;
            listSelection = 1;
            return;
        }
        if ((keyState & 0x40) != 0) {
            listPage1++;
            listPage = listPage1 > pageCount ? 1 : listPage1;
            listSelection = 1;
            return;
        }
        if ((keyState & 4) != 0) {
            listSelection--;
            listSelection = listSelection <= 0 ? rawIdx : listSelection;
            return;
        }
        if ((keyState & 0x100) != 0) {
            listSelection++;
            listSelection = listSelection > rawIdx ? 1 : listSelection;
            return;
        }
        if ((keyState & 0x2000) != 0) {
            gameState = 14;
        }
    }

    /**
     * Shop list — displays items available for purchase.
     *
     * <p>Similar to {@link #drawItemList()}, but items the player cannot
     * afford are drawn in a different color.
     */
    private static void drawShopList() {
        drawTradeHeader(true);
        
        int rawIdx = 0;
        int[][] entries = new int[itemCounts.length][3];
        int entryCount = 0;
        // Row 0 is always the potion. Its price is fixed at 300 in the purchase code, not taken
        // from the table.
        entries[entryCount++][1] = -6;
        
        // Each zone adds three slot entries, so zone 2 offers skill rows 0..5, priced from
        // skillData column 4.
        for (int i = 0; i < chapter * 3; i++) {
            entries[entryCount][0] = i;
            entries[entryCount][1] = -(i % 3 + 2);
            entries[entryCount++][2] = skillData[i][4];
        }
        
        int end = chapter * 2;
        // Item count is chapter*2+1, or chapter*2+2 from zone 4 on, capped at heroData.length.
        // Zone 4 gives 10, indices 0..9.
        end = (chapter >= 4) ? (end + 2) : (end + 1);
        if (end > heroData.length) end = heroData.length;
        
        for (int i = 0; i < end; i++) {
            // Item index 7 maps to itemCounts 57, which the sell list excludes as well.
            if (i != 7) {
                entries[entryCount][0] = i + 50;
                entries[entryCount][1] = -1;
                entries[entryCount++][2] = heroData[i][6];
            }
        }
        
        int y = 1;
        int listPage1 = listPage;
        int cost = 0;
        int entityWidth = 0;
        int selectionHeight = 0;
        int lineGap = lineHeight;
        int y2 = 0;
        // Captured before the loop so affordable rows can restore the normal color after an
        // unaffordable row switched it.
        int color = graphics.getColor();
        String label = "";
        int baseY = 67;
        
        for (int k = 0; k < entryCount; k++) {
            if (entries[k][1] == -1) {
                label = itemNames[entries[k][0] - 50];
            } else if (entries[k][1] >= -4 && entries[k][1] <= -2) {
                label = skillNames[entries[k][0] / 3];
            } else if (entries[k][1] == -6) {
                label = "\u8840\u74F6";
            }
            if (baseY > 287) {
                y++;
                baseY = 67;
            }
            if (y == listPage1) {
                int curStock;
                int totalCost;
                if (listSelection == rawIdx + 1) {
                    if (entries[k][1] == -6) {
                        cost = 300;
                        curStock = potionCount;
                    } else {
                        cost = entries[k][2];
                        curStock = itemCounts[entries[k][0]];
                    }
                    totalCost = cost;
                    // A purchase needs gold at least equal to the cost. Potions also stop at 99,
                    // and gold is kept when the cap is reached.
                    if ((keyState & 0x1020) != 0 && player.gold - cost >= 0) {
                        if (entries[k][1] == -6) {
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
                        totalCost = 300;
                        curStock = potionCount;
                    } else {
                        totalCost = entries[k][2];
                        curStock = itemCounts[entries[k][0]];
                    }
                }
                drawStatusIcon(entries[k][1], 25, baseY);
                graphics.setClip(0, 0, 240, 320);
                // Rows the player cannot afford are drawn in 0xAD6B4E.
                if (player.gold >= totalCost) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(11365198); // 0xAD6B4E
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(label + ":", 42, baseY, 20);
                drawNumber(curStock, 25 + defaultFont.stringWidth(label) + 25, baseY + 5, 1);
                rawIdx++;
            }
            baseY += lineGap;
        }
        
        pageCount = y;
        drawScrollBar(120, 308, listPage1, y);
        drawNumber(cost, 110, 10, 1);
        drawNumber(player.gold, 110, 30, 1);
        drawCursorAt(8, 69 + (listSelection - 1) * lineGap);
        
        if ((keyState & 0x10) != 0) {
            listPage1--;
            listPage = listPage1 <= 0 ? pageCount : listPage1;
            listSelection = 1;
            return;
        }
        if ((keyState & 0x40) != 0) {
            listPage1++;
            listPage = listPage1 > pageCount ? 1 : listPage1;
            listSelection = 1;
            return;
        }
        if ((keyState & 4) != 0) {
            listSelection--;
            listSelection = listSelection <= 0 ? rawIdx : listSelection;
            return;
        }
        if ((keyState & 0x100) != 0) {
            listSelection++;
            listSelection = listSelection > rawIdx ? 1 : listSelection;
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
     * @param pg  Current page number
     * @param ttl Total page count
     */
    private static void drawScrollBar(int x, int y, int pg, int ttl) {
        drawSprite(images2[18], 14, 0, 6, 6, x, y, 0);
        drawNumber(pg, x - 2, y, 2);
        drawNumber(ttl, x + 8, y, 1);
        drawSprite(images2[17], 85, 42, 10, 5, x - 29, y, 0);
        drawSprite(images2[17], 98, 42, 10, 5, x + 25, y, 0);
    }

    /**
     * Menu of the current zone's character with 4 options:
     *   1 = buy (state 15), 2 = sell (state 16),
     *   3 = side quest, 4 = teleport (state 25, shown once highScore > 1)
     */
    private static void drawZoneMenu() {
        resetGraphics();
        int i = 30;
        int j = 0;
        int k = menuOptions.length;
        graphics.drawString(heroNames[chapter - 1], 120, 3, 17);
        int secondHeroUnlocked = chapterProgress[chapter - 1][0] == 2 ? 1 : 0;
        int canPartyHero = highScore > 1 ? 1 : 0;
        for (int menuIdx = 0; menuIdx < k; menuIdx++) {
            // Options 1 and 2 always show. Option 3 shows only when this zone's main progress is
            // 2, and option 4 only once highScore exceeds 1.
            if (menuIdx <= 1 || (menuIdx == 2 && secondHeroUnlocked != 0) || (menuIdx == 3 && canPartyHero != 0)) {
                graphics.drawString(menuOptions[menuIdx], 120, i, 17);
                i += lineHeight;
            }
        }
        if ((keyState & 4) != 0) {
            subMenuSelection--;
            subMenuSelection = subMenuSelection <= 0 ? k : subMenuSelection;
            // Moving up checks 4 before 3 and moving down checks 3 before 4, so a single key press
            // skips both hidden options. For example, with both hidden, down from 2 lands on 1.
            if (subMenuSelection == 4 && canPartyHero == 0) {
                subMenuSelection--;
            }
            if (subMenuSelection == 3 && secondHeroUnlocked == 0) {
                subMenuSelection--;
            }
            if (subMenuSelection <= 0) {
                subMenuSelection = k;
            }
        } else if ((keyState & 0x100) != 0) {
            subMenuSelection++;
            subMenuSelection = subMenuSelection > k ? 1 : subMenuSelection;
            if (subMenuSelection == 3 && secondHeroUnlocked == 0) {
                ++subMenuSelection;
            }
            if (subMenuSelection == 4 && canPartyHero == 0) {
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
                        int challengePass = 2;
                        byte target = chapterFlags[chapter - 1][2];
                        switch (taskType) {
                            case 0: {
                                int idx = target * 3;
                                // The set quest needs one copy of each of the three slot pieces of
                                // group target, not counting a worn piece. A slot fails with zero
                                // copies, or with one copy that is worn.
                                if ((itemCounts[idx] <= 1 && (itemCounts[idx] <= 0 || armorIndex == target)) || (itemCounts[idx + 1] <= 1 && (itemCounts[idx + 1] <= 0 || equippedHelm == target)) || (itemCounts[idx + 2] <= 1 && (itemCounts[idx + 2] <= 0 || equippedRing == target))) break;
                                chapterFlags[chapter - 1][0] = -1;
                                itemCounts[idx]--;
                                itemCounts[idx + 1]--;
                                itemCounts[idx + 2]--;
                                challengePass = 1;
                                // The reward fills experience to the level threshold, so
                                // checkLevelUp then raises the level.
                                player.experience = player.experienceToLevel;
                                checkLevelUp();
                                break;
                            }
                            case 1: {
                                // The item quest needs three copies of item index target (50..61)
                                // beyond the one held at 50+checkpoint. That means four copies, or
                                // three when that item is not the checkpoint one.
                                if ((itemCounts[target] <= 3 && (itemCounts[target] <= 2 || checkpoint == target - 50))) break;
                                chapterFlags[chapter - 1][0] = -1;
                                itemCounts[target] = (byte) (itemCounts[target] - 3);
                                challengePass = 1;
                                player.maxHealth += 20;
                                player.health += 20;
                                break;
                            }
                            case 2: {
                                // Column 1 is the kill counter for this zone. It is cleared on
                                // completion.
                                if (chapterFlags[chapter - 1][1] < 30) break;
                                chapterFlags[chapter - 1][0] = -1;
                                chapterFlags[chapter - 1][1] = 0;
                                challengePass = 1;
                                player.attack += 3;
                                break;
                            }
                        }
                        // challengePass is 1 when the quest was turned in and 2 when it was not
                        // yet met. A newly assigned quest passes 0 below.
                        showMessage(taskType, challengePass, 2, target);
                    } else if (chapterFlags[chapter - 1][0] < 0) {
                        // Assigns a new side quest. Column 0 is the type (0 set, 1 item, 2 kill),
                        // column 2 the target.
                        chapterFlags[chapter - 1][0] = (byte) (abs(random.nextInt()) % 3);
                        switch (chapterFlags[chapter - 1][0]) {
                            case 0: {
                                chapterFlags[chapter - 1][2] = (byte) (abs(random.nextInt()) % 5);
                                break;
                            }
                            case 1: {
                                chapterFlags[chapter - 1][2] = (byte) (abs(random.nextInt()) % 12 + 50);
                                // 57 is redirected to 58, so 58 comes up twice as often as the
                                // other items.
                                if (chapterFlags[chapter - 1][2] == 57) {
                                    chapterFlags[chapter - 1][2] = 58;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // -1 marks "no target". The quest text prints only the task name
                                // for it.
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
            // Any confirmed option reopens lists at page 1, row 1.
            listSelection = 1;
            listPage = 1;
        } else if ((keyState & 0x2000) != 0) {
            gameState = 12;
        }
        int selIdx = subMenuSelection;
        if (subMenuSelection == 4 && canPartyHero == 0) {
            --selIdx;
        }
        // The offset of 30 plus 3 lines the cursor up with the first option drawn at y 30.
        drawCursorAt(78, 30 + (3 + (selIdx - 1) * lineHeight));
        drawCursor();
    }

    private static void clearScreen() {
        fillWhite();
    }

    private static void fillWhite() {
        graphics.setColor(0x00FFFFFF);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    /** Shows the splash images, then switches to the loading state. */
    private static void updateSplash() {
        clearScreen();
        try {
            // The array is created only when null, so at frame 18 the same array is reused. At
            // frame 36 the images are released afterwards.
            if ((frame % 18) == 0 && images == null) {
                images = new Image[3];
            }
            if (frame == 0) {
                images[0] = loadImage("a");
            } else if (frame == 18) {
                images[0] = loadImage("b");
                images[1] = loadImage("d");
            } else if (frame == 36) {
                backgroundImage = loadImage("logo");
            }
        } catch (Exception e) {}
        if (frame < 18) {
            graphics.drawImage(images[0], 120, 160, 3);
        } else if (frame < 36) {
            graphics.drawImage(images[0], 0, 0, 20);
            graphics.drawImage(images[1], 120, 160, 3);
        }
        // The post-increment compares the old value, so the call that loads the logo, which draws
        // nothing, also ends the splash.
        if (frame++ == 36) {
            splashDuration = 25;
            images = null;
            System.gc();
            frame = 0;
            gameState = 2;
        }
        // Skipping loads the logo at once and shortens loading to 10.
        if (skipSplash) {
            splashDuration = 10;
            backgroundImage = loadImage("logo");
            gameState = 2;
        }
    }

    /** Loads resources one step per call while drawing the progress bar. */
    private static void updateLoading() {
        // Starts from -1 so the first call runs step 0. Steps 0, 1, 2, 5 and 10 onward only
        // advance the bar.
        initStep++;
        if (initStep == 3) {
            setLineHeight(defaultFont.getHeight());
            random = new Random(System.currentTimeMillis());
            // Both arrays are sized by resourcePaths so index i names the same resource in each.
            images2 = new Image[resourcePaths.length];
            idTable = new int[resourcePaths.length];
            for (int i = 0; i < resourcePaths.length; i++) {
                images2[i] = loadImage(resourcePaths[i]);
                // Records each path's hash against its slot in images2.
                storeId(hashName(resourcePaths[i]), i);
            }
        } else if (initStep == 4) {
            map = new TileMap(240, 320, 24, 24);
        } else if (initStep == 6) {
            inventory = new SpriteList();
            actors = new SpriteList();
            createSprite(1, 0, 0, 0);
            createSprite(8, 0, 0, 0);
            createSprite(7, 0, 0, 0);
            createSprite(12, 0, 0, 0);
            cursor = loadLevelData(resourcePaths[22], 30, 30);
            cursor.active = true;
        } else if (initStep == 7) {
            statusBarX = 24;
            statusBarY = 24;
            statusIcons = buildBorderPoints(statusBarX, statusBarY);
            backdrop = buildBorderPoints(240, 320);
            leftPanel = buildBorderPoints(46, 56);
            priceRightPanel = buildBorderPoints(193, 56);
            bottomPanel = buildBorderPoints(240, 263);
            headerPanel = buildBorderPoints(240, 56);
            hudPanel = buildBorderPoints(44, 40);
            dialogBox = buildBorderPoints(240, 80);
        } else if (initStep == 8) {
            int i = stageTiles.length;
            while (--i >= 0) {
                int j;
                // Converts tile units to pixels in place: columns 1 and 2 are scaled by 24, column
                // 3 becomes its width in tiles times 24 plus the already scaled column 1, and
                // column 4 (this update clause, run after the body) becomes its height in tiles
                // times 24 plus the already scaled column 2. For example, 2,1,3,2 becomes
                // 48,24,120,72. Because the table is changed in place, this must run only once.
                for (j = stageTiles[i].length; --j >= 0; stageTiles[i][j][4] = (short) (stageTiles[i][j][4] * 24 + stageTiles[i][j][2])) {
                    stageTiles[i][j][1] *= 24;
                    stageTiles[i][j][2] *= 24;
                    stageTiles[i][j][3] = (short) (stageTiles[i][j][3] * 24 + stageTiles[i][j][1]);
                }
            }
            chapterProgress = new byte[5][2];
            chapterFlags = new byte[5][3];
        } else if (initStep == 9) {
            hasSave2 = hasSaveRecord();
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(5388684); // 0x52398C
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 120, 160, 3);

        // Loading lasts until initStep reaches splashDuration+2: 27 calls after the normal splash,
        // 12 after a skipped one. Both pass step 9, so every load step runs.
        if (initStep < splashDuration + 2) {
            drawHealthBar(graphics, 83, 256, 15209046, 15209046, 8851344, 2105405, initStep, splashDuration, 73, 9);
        } else {
            mainMenuSelection = 1;
            gameState = 3;
            // Resetting to -1 and 10 makes a later loading pass start at step 0 with the short
            // duration.
            initStep = -1;
            splashDuration = 10;
            assetsReady = true;
            loadMusic(true);
            setMusicPlaying(assetsReady);
        }

    }

}
