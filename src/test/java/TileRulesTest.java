/*
 * Checks TileMap loading and the game's tile rules on a game started once for the class. The first
 * test compares every cell of 1-1.j10 with the raw file bytes. The second writes codes straight
 * into the live collision layer and asks canEnterTile and moveSprite who may enter.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class TileRulesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    /** A .j10 map: layer count, rows, columns, then every cell layer by layer, row by row. */
    @Test
    public void aMapLoadsEveryCellOfEveryLayer() throws Exception {
        Object map = Phone.game.getClassLoader().loadClass("TileMap")
                .getConstructor(int.class, int.class, int.class, int.class).newInstance(240, 320, 24, 24);
        map.getClass().getMethod("load", String.class).invoke(map, "/1-1.j10");
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/1-1.j10"));
        // The header is three single bytes: layers, rows and columns. The cell bytes follow in
        // that same order, which the loop below reads in step.
        int layers = file.read(), rows = file.read(), cols = file.read();
        assertEquals(4, ((byte[][][]) Phone.read(map, "layers")).length);
        for (int l = 0; l < layers; l++) {
            assertEquals(rows, map.getClass().getMethod("getRowCount", int.class).invoke(map, l));
            assertEquals(cols, map.getClass().getMethod("getColumnCount", int.class).invoke(map, l));
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    assertEquals("cell " + l + "," + r + "," + c, file.read(), Phone.tile(map, l, r, c));
                }
            }
        }
        // Row 15 and column -1 lie outside the map, and tile gives 0 there rather than throwing.
        assertEquals("outside", 0, Phone.tile(map, 2, 15, 0));
        assertEquals("outside", 0, Phone.tile(map, 2, 0, -1));
    }

    /** Who may enter a cell, by tile code, in the collision layer (2 in chapter 1). */
    @Test
    public void tileCodesDecideWhoEntersWhichHalf() throws Exception {
        Phone.freeze();
        try {
            // Writes go to layer 2 of the running game's map, so each code takes effect at once
            // and must be reset to 0 afterwards.
            byte[][] cells = ((byte[][][]) Phone.read(Phone.get("map"), "layers"))[2];
            // Type 15 is the hero and type 1 an arrow, as used throughout these checks.
            int hero = 15, arrow = 1;
            cells[10][10] = 5;
            assertFalse("wall", enter(hero, true) || enter(hero, false) || enter(arrow, false));
            cells[10][10] = 3;
            assertTrue("3: upper half", enter(hero, true) && !enter(hero, false));
            cells[10][10] = 16;
            assertTrue("16: lower half", !enter(hero, true) && enter(hero, false));
            cells[10][10] = 2;
            assertTrue("2: projectiles", enter(arrow, true) && enter(arrow, false) && !enter(hero, false));
            cells[10][10] = 1;
            assertTrue("1: projectiles, lower half", enter(arrow, false) && !enter(arrow, true) && !enter(hero, false));
            // With a 1 also in cell [11][10], the arrow's lower-half entry, allowed a step before,
            // is refused.
            cells[11][10] = 1;
            assertFalse("1 over 1", enter(arrow, false));
            // Both cells are restored to 0 so the rest of the test and later tests find open
            // ground.
            cells[11][10] = 0;
            cells[10][10] = 0;
            assertTrue("open", enter(hero, true) && enter(arrow, false));
            assertFalse("off the map", (Boolean) Phone.call("canEnterTile", -1, 10, hero, false));

            // the hero stepping down into the cell: a merchant (15) blocks it
            Object actors = Phone.get("actors");
            // The actors past slot 0 are removed so that only the tile under test can stop the
            // step.
            for (int i = 1; i < Phone.num(actors, "count"); i++) {
                actors.getClass().getMethod("remove", int.class).invoke(actors, i);
            }
            assertTrue("open", stepDownInto());
            cells[10][10] = 15;
            assertFalse("merchant", stepDownInto());
            cells[10][10] = 0;
        } finally {
            Phone.thaw();
        }
    }

    private static boolean enter(int type, boolean upperHalf) throws Exception {
        return (Boolean) Phone.call("canEnterTile", 10, 10, type, upperHalf);
    }

    private static boolean stepDownInto() throws Exception {
        Object hero = Phone.player();
        // nextY 260 is 24 pixels below 236, a downward move with direction 1, and moveSprite
        // returns whether it went through.
        Phone.place(hero, 252, 236);
        Phone.write(hero, "direction", (byte) 1);
        Phone.write(hero, "nextY", 260);
        return (Boolean) Phone.call("moveSprite", hero);
    }
}
