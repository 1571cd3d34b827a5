/*
 * Calls the canvas's key handlers directly on the title menu while the loop is frozen, checking
 * its input state: heldKeys, seenKeys, keyState, pendingReleases and inputLockFrames. The first
 * test checks that a press replaces the held mask, that a release after a frame has seen the key
 * clears it, and that a release before any frame keeps the key for exactly one frame. The second
 * checks that resetInput clears the masks and ignores presses until its frame count runs down.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeyInputTest {

    private static int field(String name) {
        return Phone.num(null, name);
    }

    /** The title menu, reading keys, held between two frames. */
    private static void freezeOnTitle() throws Exception {
        Phone.start();
        Phone.waitFor("menu input", () -> Phone.state() == 3 && field("menuBarHeight") == 30);
        Phone.freeze();
    }

    @Test
    public void pressReplacesTheMaskAndReleaseClearsASeenKeyOrLetsAnUnseenOneCountForOneFrame() throws Exception {
        freezeOnTitle();
        try {
            Phone.call("resetInput", 0);
            // digits 2, 8, 4, 6, 5 share the masks of up, down, left, right, fire
            int[][] codes = {{Phone.UP, 50, 4}, {Phone.DOWN, 56, 256}, {Phone.LEFT, 52, 16}, {Phone.RIGHT, 54, 64},
                    {Phone.FIRE, 53, 32}};
            for (int[] c : codes) {
                Phone.call("keyPressed", c[0]);
                // After the previous pair's key, heldKeys holds only this key's mask, so a press
                // replaces the mask rather than adding to it.
                assertEquals("key " + c[0], c[2], field("heldKeys"));
                Phone.call("keyPressed", c[1]);
                assertEquals("key " + c[1], c[2], field("heldKeys"));
            }
            // A code that maps to no key leaves heldKeys at 0.
            Phone.call("keyPressed", 999);
            assertEquals("unknown code", 0, field("heldKeys"));
            Phone.call("keyPressed", Phone.RIGHT);
            Phone.set("seenKeys", 64); // a frame has seen it
            Phone.call("keyReleased", Phone.RIGHT);
            assertEquals(0, field("heldKeys"));
            assertEquals(0, field("pendingReleases"));
            Phone.call("resetInput", 0);
            // Starting the selection at 5 makes a single move visible: 5 - 1 = 4 after the frames
            // run.
            Phone.set("mainMenuSelection", 5);
            Phone.call("keyPressed", Phone.LEFT);
            Phone.call("keyReleased", Phone.LEFT); // before any frame saw it
            assertEquals(16, field("heldKeys"));
            assertEquals(16, field("pendingReleases"));
        } finally {
            Phone.thaw();
        }
        Phone.frames(3);
        assertEquals("the menu moved once", 4, field("mainMenuSelection"));
        // Once a frame has counted the early release, both the held key and its pending release
        // are cleared.
        assertEquals(0, field("heldKeys"));
        assertEquals(0, field("pendingReleases"));
    }

    @Test
    public void resetInputClearsTheMasksAndLocksPressesUntilItsFramesHavePassed() throws Exception {
        freezeOnTitle();
        try {
            Phone.call("keyPressed", Phone.UP);
            Phone.set("seenKeys", 4);
            Phone.set("keyState", 4);
            // Sets the lock to 1000 frames and clears all three masks, including the key a frame
            // had already seen.
            Phone.call("resetInput", 1000);
            assertEquals(1000, field("inputLockFrames"));
            assertEquals(0, field("heldKeys"));
            assertEquals(0, field("seenKeys"));
            assertEquals(0, field("keyState"));
            Phone.call("keyPressed", Phone.UP);
            assertEquals("locked", 0, field("heldKeys"));
            // Passing below 998 shows the loop lowers the count once per frame.
            Phone.waitFor("lock counted down by the loop", () -> field("inputLockFrames") < 998);
            Phone.call("resetInput", 0);
            Phone.call("keyPressed", Phone.UP);
            assertEquals("unlocked", 4, field("heldKeys"));
            // Leaves the input unlocked with no key held, for the tests that follow.
            Phone.call("resetInput", 0);
        } finally {
            Phone.thaw();
        }
    }
}
