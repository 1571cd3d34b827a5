/*
 * Loads each of the 15 stages, chapters 1 to 5 with themes 1 to 3, with the hero placed at the
 * point passed to loadStage. Each stage is checked for a merchant tile 15 on its home stage only
 * and for tile 16 on every chest listed for that theme. It must also hold at least one actor of
 * type 16 or more. After two frames the game must still be in play state 12.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StagesTest {

    /** Every stage loads with its merchant, chests and monsters in place, and is drawn. */
    @Test
    public void everyStageLoadsWithItsMerchantChestsAndMonsters() throws Exception {
        Phone.newGame();
        int[][] merchants = (int[][]) Phone.get("merchantTiles");
        int[][][] chests = (int[][][]) Phone.get("chestTable");
        for (int chapter = 1; chapter <= 5; chapter++) {
            for (int theme = 1; theme <= 3; theme++) {
                String stage = chapter + "-" + theme;
                Phone.freeze();
                Phone.set("chapter", chapter);
                Phone.set("currentStage", theme);
                Object hero = Phone.player();
                Phone.place(hero, 252, 264);
                Phone.call("loadStage", chapter, theme, 252, 264);
                Object map = Phone.get("map");
                int layer = Phone.num(null, "layer");
                int[] merchant = merchants[chapter - 1];
                // The home theme is 2 in chapters 3 and 5 and 1 otherwise. For example, chapter 3
                // has its merchant only on stage 3-2.
                boolean home = theme == (chapter == 3 || chapter == 5 ? 2 : 1);
                assertEquals(stage, home, Phone.get("hasMerchant"));
                assertEquals(stage, home, Phone.tile(map, layer, merchant[0], merchant[1]) == 15);
                for (int[] chest : chests[chapter - 1]) {
                    // Column 6 of a chest row names the theme whose map holds it, and columns 0
                    // and 1 give its cell.
                    if (chest[6] == theme) {
                        assertEquals(stage + " chest", 16, Phone.tile(map, layer, chest[0], chest[1]));
                    }
                }
                Object actors = Phone.get("actors");
                int monsters = 0;
                // Counting starts at slot 1, as TileRulesTest's removal loop does, so slot 0 is
                // never counted as a monster.
                for (int i = 1; i < Phone.num(actors, "count"); i++) {
                    Object actor = Phone.sprite("actors", i);
                    if (actor != null && Phone.num(actor, "type") >= 16) {
                        monsters++;
                    }
                }
                assertTrue(stage + " monsters", monsters > 0);
                Phone.thaw();
                Phone.frames(2);
                assertEquals(stage, 12, Phone.state());
            }
        }
    }
}
