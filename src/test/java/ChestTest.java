/*
 * Checks a one-time chest in stage 1-1. With every other actor removed, the hero starts at (204,
 * 264) facing up with 100 gold and walks onto the chest, which must set the opened flag and add
 * 3000 gold. Walking off and back onto it must leave the gold at 3100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChestTest {

    /** The 1-1 chest (tile 16 at row 8, col 8) opens under the hero once and gives 3000 gold. */
    @Test
    public void steppingOnTheChestOpensItOnceForThreeThousandGold() throws Exception {
        Phone.newGame();
        // Index 5 of a chest row is its opened flag: 0 before the hero steps on it and 1 after.
        int[] chest = ((int[][][]) Phone.get("chestTable"))[0][0];
        assertEquals(0, chest[5]);
        Object hero = Phone.player();
        Phone.freeze();
        Object actors = Phone.get("actors");
        for (int i = 1; i < Phone.num(actors, "count"); i++) {
            // Only empties slots, so the loop bound stays valid while removing.
            actors.getClass().getMethod("remove", int.class).invoke(actors, i);
        }
        Phone.place(hero, 204, 264);
        Phone.write(hero, "direction", (byte) 2);
        Phone.write(hero, "gold", 100);
        Phone.thaw();
        Phone.hold(Phone.UP, 6);
        assertEquals("opened", 1, chest[5]);
        assertEquals(3100, Phone.num(hero, "gold"));
        assertEquals("its message", Boolean.TRUE, Phone.get("dialogOpen"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("dialog closed", () -> !(Boolean) Phone.get("dialogOpen"));
        Phone.hold(Phone.DOWN, 4);
        Phone.hold(Phone.UP, 6);
        // Confirms the hero actually reached the chest again, so the unchanged gold is not just a
        // missed step.
        assertTrue("back on the chest", Phone.num(hero, "posY") <= 216);
        assertEquals("an open chest gives nothing", 3100, Phone.num(hero, "gold"));
    }
}
