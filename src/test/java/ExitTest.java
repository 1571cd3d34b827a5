/*
 * Selects entry 7 on the title menu and presses FIRE through keyPressed and keyReleased directly.
 * It then waits until the emulator's current MIDlet changes, and checks that running is false and
 * the MIDlet's destroyed flag is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitOnTheTitleEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone.start();
        // A menuBarHeight of 30 is what these tests wait for before the menu reads keys.
        Phone.waitFor("menu input", () -> Phone.state() == 3 && Phone.num(null, "menuBarHeight") == 30);
        Phone.set("mainMenuSelection", 7);
        // Phone.key would wait for frames, which end here
        Phone.call("keyPressed", Phone.FIRE);
        Phone.call("keyReleased", Phone.FIRE);
        // notifyDestroyed reached the emulator: the game is no longer its MIDlet
        Phone.waitFor("notifyDestroyed", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertEquals(false, Phone.get("running"));
        assertEquals("destroyApp ran", true, Phone.read(Phone.midlet, "destroyed"));
    }
}
