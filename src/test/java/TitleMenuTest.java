/*
 * Checks the title menu's key handling once its bar has opened.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {

    /** The title menu, once its bar has opened and it reads keys. */
    private static void title() throws Exception {
        Phone.start();
        Phone.waitFor("menu input", () -> Phone.state() == 3 && Phone.num(null, "menuBarHeight") == 30);
    }

    @Test
    public void leftAndRightWrapThroughTheSevenEntriesAndSkipContinueWithoutASave() throws Exception {
        title();
        assertEquals(false, Phone.get("saveExists"));
        assertEquals(1, Phone.num(null, "mainMenuSelection"));
        // Starting from 1, RIGHT skips 2 because there is no save, climbs to 7 and wraps to 1.
        // LEFT then wraps from 1 to 7, falls to 3 and skips back to 1.
        int[] expected = {3, 4, 5, 6, 7, 1, 7, 6, 5, 4, 3, 1};
        for (int i = 0; i < expected.length; i++) {
            Phone.key(i < 6 ? Phone.RIGHT : Phone.LEFT);
            assertEquals("after key " + (i + 1), expected[i], Phone.num(null, "mainMenuSelection"));
        }
    }

    @Test
    public void theEightKeyCheatSequenceSetsCheatMode() throws Exception {
        title();
        int[] sequence = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT};
        // cheatMode is checked before each key, so it must turn on only with the eighth key and
        // not earlier.
        for (int code : sequence) {
            assertEquals(false, Phone.get("cheatMode"));
            Phone.key(code);
        }
        assertEquals(true, Phone.get("cheatMode"));
    }
}
