/*
 * Loads tile layers from a resource and paints them as coloured rectangles inside a clipped screen
 * area. load must run before any getter or draw; after release those calls throw a
 * NullPointerException. draw clears the view to black and paints every cell of layer 0, while
 * drawLayer paints only the non-zero cells of a chosen layer into a sub-rectangle.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The stage map: layers of tile codes read from a .j10 file (u8 layer count, u8 rows, u8 columns,
 * then the cells layer by layer, row by row). There is no tile sheet, so each tile value is drawn
 * as a flat colour.
 */
public class TileMap {

    /**
     * The colour is the tile value modulo six; for example, tile 16 gives 16 % 6 = 4, which is
     * 0x2a3a6a.
     */
    private static final int[] COLORS = {0x3a5a2a, 0x4a6a3a, 0x6a6a6a, 0x8a7a5a, 0x2a3a6a, 0x505050};

    private final int viewWidth;
    private final int viewHeight;
    private final int tileWidth;
    private final int tileHeight;
    private byte[][][] layers;

    public TileMap(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void load(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        try {
            DataInputStream data = new DataInputStream(in);
            // The three header values are unsigned bytes, so each lies in 0..255.
            int count = data.readUnsignedByte();
            int rows = data.readUnsignedByte();
            int columns = data.readUnsignedByte();
            layers = new byte[count][rows][columns];
            for (int l = 0; l < count; l++) {
                for (int r = 0; r < rows; r++) {
                    // readFully requires each row to be complete; a short file raises
                    // EOFException, which the catch reports as IllegalArgumentException carrying
                    // the path.
                    data.readFully(layers[l][r]);
                }
            }
            data.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(path);
        }
    }

    public void release() {
        layers = null;
    }

    public int getRowCount(int layer) {
        return layers[layer].length;
    }

    public int getColumnCount(int layer) {
        // Uses row 0, so every row is taken to be as wide as the first.
        return layers[layer][0].length;
    }

    public int getTile(int layer, int row, int column) {
        // Cells outside the map read as 0, the same value as an empty cell.
        if (row < 0 || column < 0 || row >= layers[layer].length || column >= layers[layer][row].length) {
            return 0;
        }
        return layers[layer][row][column];
    }

    /** Fills the whole view with layer 0 seen from (viewX, viewY). */
    public void draw(Graphics g, int viewX, int viewY) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        drawCells(g, 0, viewX, viewY, true);
    }

    /** Draws layer into the screen rectangle (x, y, width, height), leaving 0 cells out. */
    public void drawLayer(Graphics g, int layer, int x, int y, int viewX, int viewY, int width, int height) {
        g.setClip(x, y, width, height);
        // Shifting the camera by the rectangle's origin puts world point (viewX, viewY) at screen
        // point (x, y). With x 10 and viewX 50, the camera becomes 40 and world x 50 lands at
        // screen x 10.
        drawCells(g, layer, viewX - x, viewY - y, false);
    }

    private void drawCells(Graphics g, int layer, int viewX, int viewY, boolean all) {
        // Every cell is painted, not only the visible ones; the clip discards whatever falls
        // outside.
        for (int r = 0; r < getRowCount(layer); r++) {
            for (int c = 0; c < getColumnCount(layer); c++) {
                int tile = layers[layer][r][c];
                if (tile != 0 || all) {
                    g.setColor(COLORS[tile % COLORS.length]);
                    g.fillRect(c * tileWidth - viewX, r * tileHeight - viewY, tileWidth, tileHeight);
                }
            }
        }
    }
}
