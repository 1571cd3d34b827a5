/*
 * Opens the ring menu with SOFT1 four times and picks one direction each time with FIRE, expecting
 * the matching screen state. SOFT2 returns to play state 12, and a second SOFT2 closes the ring,
 * so gamePaused is false before the next round.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest {

    @Test
    public void eachScreenOfTheRingMenuOpensAndBackReturnsToPlay() throws Exception {
        Phone.newGame();
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.DOWN};
        int[] screens = {20, 24, 19, 21}; // equipment, quest log, status, system menu
        for (int i = 0; i < keys.length; i++) {
            Phone.key(Phone.SOFT1);
            assertTrue("ring menu open", (Boolean) Phone.get("gamePaused"));
            Phone.key(keys[i]);
            Phone.key(Phone.FIRE);
            assertEquals(screens[i], Phone.state());
            // The quest log must also have laid out at least one page of text.
            if (screens[i] == 24) {
                assertTrue("quest log text", (Integer) Phone.get("textPageCount") > 0);
            }
            Phone.key(Phone.SOFT2);
            assertEquals(12, Phone.state());
            Phone.key(Phone.SOFT2); // closes the ring
            assertFalse((Boolean) Phone.get("gamePaused"));
        }
    }
}
