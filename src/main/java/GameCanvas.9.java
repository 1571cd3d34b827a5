import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean running = true;
    public static boolean paused;
    public static boolean alive = true;
    public static int frameCount;
    public static int energy;
    public static int cursorX;
    public static int keyState;
    public static int frameCount2;
    public static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Font defaultFont = Font.getDefaultFont();
    public static boolean gameOver;
    private static int mainMenuSelection = 1;
    public static Image[] images2;
    private static int[] idTable;
    private static final String[] helpTitles = {"\u6e38\u620f\u7b80\u4ecb", "\u73a9\u6cd5\u6307\u5357", "\u64cd\u4f5c\u8bf4\u660e", "\u5236\u4f5c"};
    private static String[] zoneNames = {"\u96ea\u6781\u754c", "\u6b7b\u708e\u754c", "\u6697\u5ca9\u754c", "\u70bd\u6c99\u754c", "\u751f\u6b7b\u754c"};
    private static String[] skillNames = {"\u98de\u6bdb\u817f", "\u8fdc\u53e4\u795e\u529b", "\u5929\u4f7f\u4e4b\u773c", "\u51b0\u51bb\u6c34\u6676", "\u5723\u7bad\u795d\u798f"};
    private static String[] equipLabels = {"\u6b66\u5668:", "\u94e0\u7532:", "\u624b\u5957:", "\u9774\u5b50:"};
    public static TileMap map;
    public static int viewX;
    public static int viewY;
    public static int mapWidth;
    public static int mapHeight;
    public static int counter;
    public static int layer;
    public static int backLayerId;
    public static int frontLayerId;
    // Tag names searched for in text resources
    public static final char[][] keyChars = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
    // Characters following a backslash: line break and page break
    public static final char[] keyChars2 = {'n', 'p'};
    private static char[] text;
    private static int textLength;
    private static int pageCount2;
    private static int lineCount;
    private static int textHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] pageStarts;
    private static int[] pageBreaks;
    private static int lineHeight;
    private static int textMode;
    private static int scrollCounter;
    private static int wrapMode;
    private static int scrollOffset;
    private static int textWidth;

    /**
     * Each item row is {x, y, icon id} relative to the grid origin. The caller's colour is
     * restored, and the clip ends reset to the full 240 by 320 screen.
     */
    private static void drawItemGrid(int[][] items, int startX, int startY, int width, int height) {
        int len = items.length;
        int prevColor = graphics.getColor();
        graphics.setClip(startX, startY, width, height);
        graphics.clipRect(startX, startY, width, height);
        graphics.setColor(2038073);
        graphics.fillRect(startX, startY, width, height);
        graphics.setColor(prevColor);
        for(int i = 0; i < len; ++i) {
            drawStatusIcon(items[i][2], items[i][0] + startX, items[i][1] + startY);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Ids -6 to -1 are 16 by 16 cells of images2[20] and 0 to 9 come from images2[17]; any other
     * id draws nothing.
     */
    private static void drawStatusIcon(int id, int x, int y) {
        switch(id) {
        case -6:
            drawSprite(images2[20], 32, 0, 16, 16, x, y, 0);
            return;
        case -4:
            drawSprite(images2[20], 16, 0, 16, 16, x, y, 0);
            return;
        case -3:
            drawSprite(images2[20], 47, 0, 16, 16, x, y, 0);
            return;
        case -2:
            drawSprite(images2[20], 64, 0, 16, 16, x, y, 0);
            return;
        case -1:
            drawSprite(images2[20], 0, 0, 16, 16, x, y, 0);
            return;
        case 0:
            drawSprite(images2[17], 11, 0, 8, 8, x, y, 0);
            return;
        case 1:
            drawSprite(images2[17], 11, 10, 8, 8, x, y, 0);
            return;
        case 2:
            drawSprite(images2[17], 76, 33, 8, 8, x, y, 0);
            return;
        case 3:
            drawSprite(images2[17], 67, 33, 8, 8, x, y, 0);
            return;
        case 4:
            drawSprite(images2[17], 0, 0, 8, 8, x, y, 0);
            return;
        case 5:
            drawSprite(images2[17], 23, 0, 8, 8, x, y, 0);
            return;
        case 6:
            drawSprite(images2[17], 0, 10, 8, 8, x, y, 0);
            return;
        case 7:
            drawSprite(images2[17], 23, 10, 8, 8, x, y, 0);
            return;
        case 8:
            drawSprite(images2[17], 32, 0, 10, 10, x, y, 0);
            return;
        case 9:
            drawSprite(images2[17], 32, 11, 10, 10, x, y, 0);
            return;
        }
    }

    /**
     * The old map is released and collected before the new one loads. A layer id of -1 means that
     * layer is unused.
     */
    private static void loadStage(int stageType, int stageNum, int playerGridX, int playerGridY) {
        setActive(false);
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

        // The resource name is stageType-stageNum, e.g. /3-2.j10. Cells are 24 pixels, so 40
        // columns make a map 960 wide.
        map.load("/" + stageType + "-" + stageNum + ".j10");
        mapWidth = map.getColumnCount(0) * 24;
        mapHeight = map.getRowCount(0) * 24;

        viewX = getGapDistance(240, mapWidth, playerGridX);
        viewY = getGapDistance(320, mapHeight, playerGridY);

        spawnLevelObjects();

        // Keys held during loading are ignored for the next two frames.
        resetInput(2);
    }

    public final void run() {
        Thread.yield();
        endLoading();
        while(running) {
            long currentTime = System.currentTimeMillis();
            if(frameCount2 > 0) --frameCount2;

            repaintNow();

            // Each frame lasts at least 80 ms, about 12 frames a second; the wait yields instead
            // of sleeping.
            while(System.currentTimeMillis() - currentTime < 80) {
                Thread.yield();
            }

            currentTime = System.currentTimeMillis();
        }

        GTSMIDlet.instance.destroyApp(true);
    }

    private static void endLoading() {
        alive = false;
    }

    public GameCanvas() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void resume() {
        // The display is set again only after pause(); otherwise only a repaint is requested.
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

    public final void hideNotify() {
        // Clears held keys so none stay pressed after the canvas is hidden.
        resetInput(1);
        if(gameState == 12 && !gameOver) {
            gameOver = true;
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
     * Nokia codes -1 to -7 are up, down, left, right, fire and the left and right soft keys; 48 to
     * 57 are digits 0 to 9, 42 is * and 35 is #. Digits 2, 4, 6, 8 and 5 share the masks of the
     * arrows and fire, so both -1 and 50 give 4. Unknown codes give 0.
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

    public final void keyPressed(int keyCode) {
        // Presses are ignored while the lock from resetInput still has frames left; a press
        // replaces the held mask rather than adding to it.
        if(frameCount2 > 0) return;
        frameCount = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if((cursorX & mask) != 0) {
            frameCount &= ~mask;
        } else {
            energy |= mask;
        }
    }

    /**
     * frames is how many run-loop frames ignore presses; at 80 ms a frame, 2 is about 160 ms.
     */
    private static void resetInput(int frames) {
        frameCount2 = frames;
        cursorX = 0;
        keyState = 0;
        frameCount = 0;
    }

    /**
     * Draws one width by height cell of the sheet. The clip is set to the target rectangle and the
     * whole sheet is placed so the cell lands there; for example, cell (32,0) drawn at (100,50)
     * puts the sheet at (68,50). The clip is left set, so callers reset it.
     */
    public static final void drawSprite(Image spriteSheet, int srcX, int srcY, int width, int height, int destX, int destY, int transformType) {
        int imgW = spriteSheet.getWidth();
        int imgH = spriteSheet.getHeight();
        int actualSrcX = srcX;
        int actualSrcY = srcY;

        // 8192, 16384 and 180 are DirectGraphics FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_180.
        // The flipped sheet mirrors the cell's position: for an 80 wide sheet with srcX 16 and
        // width 16, x becomes 48.
        if (transformType == 8192) {
            actualSrcX = imgW - srcX - width;
        } else if (transformType == 16384) {
            actualSrcY = imgH - srcY - height;
        } else if (transformType == 180) {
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
     * Returns null on any failure, so callers must handle a missing image.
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
     * hash * 33 + char, starting at 0 and wrapping on overflow; "AB" gives 65 * 33 + 66 = 2211.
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
     * Returns the first matching slot; an id not in idTable throws.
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
     * Any exception is printed and the SpriteData is still returned, uninitialised if reading
     * stopped early.
     */
    public static SpriteData loadLevelData(String fileName, int offsetX, int offsetY) {
        short[][] vertexData = null;
        byte[][] frameData = null;
        short[][] frameMeta = null;
        short[][] owners = null;
        SpriteData levelData = null;
        levelData = new SpriteData();

        try {
            DataInputStream stream;
            stream = new DataInputStream("a".getClass().getResourceAsStream("/" + fileName + ".sfb"));
            stream.skip(9L);

            // left and top are subtracted from every sprite position below.
            short left = readShort(stream);
            short top = readShort(stream);
            readShort(stream);
            readShort(stream);
            int spriteEntriesCount = 0;
            int totalFrames = 0;
            int count = readShort(stream);
            int[][] ids = new int[count][2];

            for(int i = 0; i < count; ++i) {
                int type = stream.readByte();
                ids[i][0] = type;
                ids[i][1] = readInt(stream);
            }

            count = readShort(stream);
            vertexData = new short[count][4];

            int i;
            for(i = 0; i < count; ++i) {
                for(int j = 0; j < 4; ++j) {
                    vertexData[i][j] = readShort(stream);
                }
            }

            count = readShort(stream);
            frameData = new byte[count][];
            frameMeta = new short[count][3];

            for(int idx = 0; idx < count; ++idx) {
                short entryCount = readShort(stream);
                short owner = readShort(stream);
                short ownerFlags = readShort(stream);
                // Each frame entry is 6 bytes. Shorts are cut to their low byte, so 200 becomes
                // -56, and field 3 keeps only its low 2 bits.
                byte[] frameEntries = new byte[entryCount * 6];

                int k;
                for(k = 0; k < entryCount; ++k) {
                    frameEntries[k * 6 + 0] = stream.readByte();
                    byte typeByte = stream.readByte();

                    // Field 1 becomes the idTable slot of the id whose type matches; the last
                    // match wins, and no match leaves 0.
                    for(int m = 0; m < ids.length; ++m) {
                        if(ids[m][0] == typeByte) {
                            frameEntries[k * 6 + 1] = (byte)indexOfId(ids[m][1]);
                        }
                    }

                    frameEntries[k * 6 + 2] = (byte)readShort(stream);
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
            short[][] spriteLists = new short[count][];
            owners = new short[count][2];

            for(i = 0; i < count; ++i) {
                short l = readShort(stream);
                short ownerb = (short)(readShort(stream) & 3);
                // Each sprite entry is 5 shorts. The first two are made relative to left and top,
                // and the fourth keeps only its low 2 bits.
                short[] spriteEntries = new short[l * 5];

                int p;
                for(p = 0; p < l; ++p) {
                    spriteEntries[p * 5 + 0] = (short)(readShort(stream) - left);
                    spriteEntries[p * 5 + 1] = (short)(readShort(stream) - top);
                    spriteEntries[p * 5 + 2] = readShort(stream);
                    spriteEntries[p * 5 + 3] = (short)(readShort(stream) & 3);
                    spriteEntries[p * 5 + 4] = readShort(stream);
                }

                spriteLists[i] = spriteEntries;
                owners[i][0] = l;
                owners[i][1] = ownerb;
            }

            levelData.init(spriteLists, owners, frameData, frameMeta, vertexData);
            levelData.offsetX = offsetX;
            levelData.offsetY = offsetY;
            System.gc();
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }

        return levelData;
    }

    private static void setLineHeight(int lineHeight) {
        setTextLayout(lineHeight, 0);
    }

    private static void setTextLayout(int height, int wrap) {
        // 3 pixels of spacing between lines.
        lineHeight = height + 3;
        wrapMode = wrap;
    }

    private static void clearText() {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageStarts = null;
        scrollCounter = -1;
        pageCount2 = 0;
        scrollOffset = boxWidth >> 1;
    }

    private static int getPageCount() {
        return pageCount2;
    }

    private static void setText(String content) {
        textLength = content.length();
        text = null;
        text = new char[textLength];
        content.getChars(0, textLength, text, 0);
    }

    private static boolean isScrollDone() {
        if(-scrollOffset > textWidth) {
            return true;
        }
        return false;
    }

    private static void resetScroll() {
        scrollOffset = textWidth + 10;
    }

    private static boolean hasPage(int pageIdx) {
        // True when pageIdx is past the last page.
        if(pageIdx > pageCount2) {
            return true;
        }
        return false;
    }

    /**
     * startPage is 1-based. Mode 3 centres each line, mode 4 scrolls all lines upward one pixel
     * per call, and mode 5 scrolls one line left two pixels per call; other modes draw
     * left-aligned. Anchor 20 is Graphics.TOP | LEFT.
     */
    private static void drawTextPage(Graphics g, int startPage, int width, int height) {
        int firstLineX = width;
        int posY = height;
        int ascent = 0;
        int startAbsX = 0;
        int snshint = 0;
        int aLineStartIdx = 0;
        int startLineY = 0;
        char[] textArr = text;
        int currentLine;
        currentLine = pageStarts[startPage - 1];
        int endLine;
        // A page ends just before the next page's first line, or at the last line for the final
        // page; the do-while always draws at least one line.
        endLine = startPage < pageCount2 ? pageStarts[startPage] - 1 : lineCount;
        Font font = g.getFont();
        switch(textMode) {
        case 3:
            // Centred lines
            do {
                startAbsX = lineStarts[currentLine - 1];
                aLineStartIdx = lineEnds[currentLine - 1];
                snshint = aLineStartIdx - startAbsX;
                if (snshint != 0) {
                    // For a 200 wide box and a 120 wide line the line starts (200 - 120) / 2 = 40
                    // pixels in.
                    g.drawChars(textArr, startAbsX, snshint, width + (boxWidth - font.charsWidth(textArr, startAbsX, snshint)) / 2, posY, 20);
                }

                posY += lineHeight;
            } while(currentLine++ < endLine);

            return;
        case 4:
            // Whole text scrolling upwards
            startPage = pageStarts[0];
            endLine = lineCount;
            posY = height + boxHeight;
            // The counter grows by one per call from lineHeight. Once it passes textHeight +
            // boxHeight the text has left the box and scrolling restarts; a negative counter, as
            // set by clearText, restarts it too.
            scrollCounter = scrollCounter >= 0 && scrollCounter <= textHeight + boxHeight ? ++scrollCounter : lineHeight;
            startLineY = posY - scrollCounter;
            g.setClip(width, height, boxWidth, boxHeight);

            do {
                startAbsX = lineStarts[startPage - 1];
                aLineStartIdx = lineEnds[startPage - 1];
                snshint = aLineStartIdx - startAbsX;
                // Only lines from one line above the box down to its bottom edge are drawn.
                if(snshint != 0 && startLineY > height - lineHeight && startLineY < posY) {
                    g.drawChars(textArr, startAbsX, snshint, firstLineX, startLineY, 20);
                }

                startLineY += lineHeight;
            } while(startPage++ < endLine);

            return;
        case 5:
            // Single line scrolling to the left
            g.setClip(width, height, boxWidth, boxHeight);
            // Once the text has fully passed its start (offset below -textWidth), it restarts half
            // a box to the right.
            scrollOffset = -scrollOffset > textWidth ? boxWidth >> 1 : scrollOffset - 2;
            g.drawChars(textArr, 0, textArr.length, firstLineX + scrollOffset, posY, 20);
            return;
        default:
            do {
                startAbsX = lineStarts[currentLine - 1];
                aLineStartIdx = lineEnds[currentLine - 1];
                snshint = aLineStartIdx - startAbsX;
                if (snshint != 0) {
                    g.drawChars(textArr, startAbsX, snshint, firstLineX, posY, 20);
                }

                posY += lineHeight;
            } while(currentLine++ < endLine);

        }
    }

    private static boolean isPunctuation(int charCode) {
        String punctuationSet = ",./?;':!，。/？；：！”、";
        if(punctuationSet.indexOf(charCode) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Splits text into lines and pages for a box of pageWidth by pageHeight. Line numbers kept in
     * pageStarts and page numbers in pageBreaks are 1-based. Text is capped at 100 lines and 60
     * pages; longer text overruns the temporary arrays.
     */
    private static void layoutText(Font font, int mode, int pageWidth, int pageHeight) {
        // setText or readTextResource must run first.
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

                // lineWidth starts with the first char, and the loop adds the width of the char it
                // will take next, so a line stops before it reaches boxWidth.
                int lineWidth = font.charWidth(textArr[currentChar]);
                if(!isPunctuation(textArr[currentChar])) {
                    if(lineHeightAccumulator >= boxHeight) {
                        tmpPageStarts[pageTotal++] = lineTotal;
                        atLineStart = true;
                        // A two-character escape at the very end of the text does not open a page
                        // of its own.
                        if(currentChar == length - 2 && textArr[currentChar] == '\\') {
                            atLineStart = false;
                            --pageTotal;
                        }

                        // The first line on a page counts its font height without the 3 pixel gap,
                        // and each line then adds lineHeight. With lineHeight 15 and a 60 pixel
                        // box, the sum after n lines is 12 + 15n, so the fifth line starts a new
                        // page.
                        lineHeightAccumulator = lineHeight - 3;
                    }

                    while(lineWidth < boxWidth && currentChar < length) {
                        char c;
                        if((c = textArr[currentChar++]) == '\\') {
                            if((c = textArr[currentChar]) == keyChars2[0]) {
                                ++currentChar;
                                lineBreak = true;
                                break;
                            }

                            if(c == keyChars2[1]) {
                                tmpPageBreaks[breakTotal++] = pageTotal;
                                // A \p at the start of a line, other than at the very start of the
                                // text, is skipped by moving that line's start past it, and the
                                // line goes on.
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
                                // The recorded break is the page that the next line will open.
                                tmpPageBreaks[breakTotal - 1] = pageTotal + 1;
                                break;
                            }
                        }

                        atLineStart = false;
                        lineWidth += font.charWidth(textArr[currentChar < length ? currentChar : length - 1]);
                    }

                    // After \n or \p the two escape chars are left out of the line.
                    tmpLineEnds[lineTotal - 1] = lineBreak ? currentChar - 2 : currentChar;
                    lineHeightAccumulator += lineHeight;
                } else {
                    // Punctuation stays on the previous line
                    ++currentChar;
                    // The line just opened for the punctuation is dropped and the previous line's
                    // end moves past it; only lines after the first can take it.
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
            // lineStart and lineEnd track the last word boundary; the next line starts at
            // lineStart.
            int lineEnd = 0;
            int wordWidth = 0;

            while(currentChar < length) {
                tmpLineStarts[lineTotal++] = lineStart;
                if(lineHeightAccumulator >= boxHeight) {
                    tmpPageStarts[pageTotal++] = lineTotal;
                    lineHeightAccumulator = lineHeight - 3;
                    // pageBreaks gets the first page and each page opened after a \p.
                    if(newPage) {
                        tmpPageBreaks[breakTotal++] = pageTotal;
                        newPage = false;
                    }
                }

                while(currentChar < length) {
                    char c = textArr[currentChar++];
                    if(c == '\\') {
                        if((c = textArr[currentChar]) == keyChars2[0]) {
                            ++currentChar;
                            lineBreak = true;
                            lineStart = currentChar;
                            lineEnd = currentChar - 2;
                            lineWidthSum = wordWidth;
                            wordWidth = 0;
                            break;
                        }

                        if(c == keyChars2[1]) {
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
                        // When the word just ended would overflow, the line ends at the previous
                        // boundary. The word's width carries over as lineWidthSum, and stepping
                        // back one char makes the space be read again for the next line.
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

                    // Adds the width of the next char ahead; at the end of the text it repeats the
                    // last char's width.
                    wordWidth += font.charWidth(textArr[currentChar < length ? currentChar : length - 1]);
                }

                // Without a closing escape, the last line runs to the end of the text.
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
        pageCount2 = pageTotal;
        // Used by scroll mode 4; with lineHeight 15 and 8 lines this is 130.
        textHeight = lineHeight * lineTotal + 10;
        // Mode 5 draws the whole text on one line, so it needs the full width and starts half a
        // box in.
        if(mode == 5) {
            textWidth = font.charsWidth(textArr, 0, textArr.length);
            scrollOffset = boxWidth >> 1;
        }
    }

    private static void loadTextWithFont(String fileName, int charSetType, Font customFont, int wrapType, int width, int height) {
        readTextResource(fileName, charSetType, null);
        layoutText(customFont, wrapType, width, height);
    }

    private static void loadTextFormatted(String fileName, int textType, String extra, Font customFont, int wrapType, int width, int height) {
        readTextResource(fileName, textType, extra);
        layoutText(customFont, wrapType, width, height);
    }

    /**
     * Collects the text between the first and the second closing tag whose name matches
     * keyChars[textType]. For example, it keeps everything after the first </H> up to the next
     * </H>. CR and LF are dropped. End of file ends the search with whatever was gathered. An
     * IOException becomes IllegalArgumentException.
     */
    private static void readTextResource(String fileName, int textType, String extra) {
        try {
            DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(fileName));

            int tagLength = keyChars[textType].length;
            char[] tagName = null;
            char[] tmpTagBuf;
            // Type 5 matches a tag made of 'D' followed by extra, so extra must not be null here.
            if(textType == 5) {
                tmpTagBuf = new char[tagLength + extra.length()];
                System.arraycopy(keyChars[textType], 0, tmpTagBuf, 0, tagLength);
                char[] extraChars;
                System.arraycopy(extraChars = extra.toCharArray(), 0, tmpTagBuf, tagLength, extraChars.length);
                tagLength += extra.length();
                tagName = tmpTagBuf;
            } else {
                tmpTagBuf = new char[tagLength];
                System.arraycopy(keyChars[textType], 0, tmpTagBuf, 0, tagLength);
                tagName = tmpTagBuf;
            }

            // A closing tag name may hold at most 9 chars before '>', and a section at most 1024
            // chars; longer input overruns these buffers.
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
                    // 60, 47 and 62 are '<', '/' and '>'.
                    if((c = readChar(inputStream)) != 10 && c != 13) {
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

                                    // A mismatch zeroes tagIndex, so nonzero means the names
                                    // matched.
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

                        // Nothing is stored until a matched tag has been seen and a plain
                        // character follows it; the second match ends the section.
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
        int b1 = dis.read();
        int b2 = dis.read();
        // read() returns -1 at end of stream, so the OR is negative exactly when either byte is
        // missing.
        if((b1 | b2) < 0) {
            throw new EOFException();
        } else {
            // Bytes 0x34 then 0x12 give 0x1234; values above 0x7FFF come back negative after the
            // short cast.
            return (short)((b2 << 8) + (b1 << 0));
        }
    }

    private static int readInt(DataInputStream dis) throws IOException {
        int b1 = dis.read();
        int b2 = dis.read();
        int b3 = dis.read();
        int b4 = dis.read();
        if((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        } else {
            // Bytes 0x78 0x56 0x34 0x12 give 0x12345678.
            return (b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0);
        }
    }

    private static char readChar(DataInputStream dis) throws IOException {
        int b1 = dis.read();
        int b2 = dis.read();
        if((b1 | b2) < 0) {
            throw new EOFException();
        } else {
            // Text resources are therefore read as UTF-16 little-endian, two bytes per char.
            return (char)((b2 << 8) + (b1 << 0));
        }
    }
}
