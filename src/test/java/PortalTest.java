/*
 * Walks the hero right through the portal at the edge of stage 1-1 into 1-2 and left back again,
 * checking after each trip the chapter, the arrival position and one feature of the map that was
 * loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PortalTest {

    /** The portal on the right edge of 1-1 leads to 1-2, and the one on the left edge of 1-2 back. */
    @Test
    public void thePortalTakesTheHeroFromOneOneToOneTwoAndBack() throws Exception {
        Phone.newGame();
        Object hero = Phone.player();
        Phone.freeze();
        Object actors = Phone.get("actors");
        // Clears every monster slot after 0 so nothing gets in the hero's way.
        for (int i = 1; i < Phone.num(actors, "count"); i++) {
            actors.getClass().getMethod("remove", int.class).invoke(actors, i);
        }
        // Puts the hero at (312, 312) facing 4, the same way the RIGHT walk goes, close to the
        // right edge.
        Phone.place(hero, 312, 312);
        Phone.write(hero, "direction", (byte) 4);
        Phone.thaw();
        Phone.hold(Phone.RIGHT, 4);
        // Travel is done once play state 12 is back and currentStage has changed.
        Phone.waitFor("travel to 1-2", () -> Phone.state() == 12 && (Integer) Phone.get("currentStage") == 2);
        assertEquals(1, Phone.get("chapter"));
        // the arrival cell (12, 1) of the portal row in portalTable
        assertEquals(36, Phone.num(hero, "posX"));
        assertEquals(300, Phone.num(hero, "posY"));
        Object map = Phone.get("map");
        assertEquals("1-2 is loaded: its chest", 16,
                map.getClass().getMethod("getTile", int.class, int.class, int.class).invoke(map, 2, 2, 12));
        Phone.hold(Phone.LEFT, 4);
        Phone.waitFor("travel to 1-1", () -> Phone.state() == 12 && (Integer) Phone.get("currentStage") == 1);
        assertEquals(1, Phone.get("chapter"));
        // Back in 1-1, the hero arrives at x 324 by the right-hand portal.
        assertEquals(324, Phone.num(hero, "posX"));
        assertEquals("1-1 is loaded: its merchant", Boolean.TRUE, Phone.get("hasMerchant"));
    }
}
