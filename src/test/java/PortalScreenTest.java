/*
 * Checks the Form screen that the title menu's option 3 opens and that Back closes, and that
 * beating the final boss opens it with the score. press sends keys without waiting for frames,
 * because the canvas stops repainting while the Form is shown; text joins the Form's StringItems
 * and back fires the Form's first command. Each test leaves the title showing so the other can
 * start from it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PortalScreenTest {

    @Test
    public void portalOpensFromTheTitleAndBackReturnsToTheGame() throws Exception {
        Phone.start();
        // start may come back at once if another class already booted the game, so the menu bar
        // height is checked again.
        Phone.waitFor("title menu", () -> (Integer) Phone.get("menuBarHeight") == 30);
        Phone.set("mainMenuSelection", 3);
        press(Phone.FIRE);
        Phone.waitFor("portal screen", () -> Phone.current() instanceof Form);
        assertTrue(text().contains("132"));
        back();
        Phone.waitFor("game canvas", () -> Phone.current() == Phone.canvas);
        assertEquals(3, Phone.state());
    }

    @Test
    public void killingTheFinalBossSendsTheScoreToThePortal() throws Exception {
        Phone.newGame();
        Object hero = Phone.player();
        Phone.freeze();
        Phone.set("chapter", 5);
        Phone.set("currentStage", 3);
        Phone.call("loadStage", 5, 3, 180, 216); // the boss stage: boss at (180, 120)
        // A huge hp keeps the hero alive however long the fight lasts.
        Phone.write(hero, "hp", 1000000);
        Phone.write(hero, "direction", (byte) 2); // facing up, at the boss
        Phone.place(hero, 180, 216);
        Phone.set("bossSealed", false); // the gate talk is over
        Phone.set("totalKills", 6);
        Object actors = Phone.get("actors");
        // Every actor of type 16 in the stage is set to 1 hp, so a single hit is enough.
        for (int i = 1; i < Phone.num(actors, "count"); i++) {
            Object a = Phone.sprite("actors", i);
            if (a != null && Phone.num(a, "type") == 16) {
                Phone.write(a, "hp", 1);
            }
        }
        Phone.thaw();

        // FIRE stays pressed while waiting, so the hero keeps shooting until gameWon is set, and
        // is released only then.
        Phone.waitFor("input lock", () -> ((Integer) Phone.get("inputLockFrames")) <= 0);
        Phone.call("keyPressed", Phone.FIRE); // shoot until the boss falls
        Phone.waitFor("boss killed", () -> (Boolean) Phone.get("gameWon"));
        Phone.call("keyReleased", Phone.FIRE);
        assertTrue("end text", (Boolean) Phone.get("dialogOpen"));
        // At most 10 presses; page is read before each one, and the wait ends on either a new page
        // or the Form appearing.
        for (int i = 0; i < 10 && !(Phone.current() instanceof Form); i++) { // page through the end text
            int page = (Integer) Phone.get("page");
            press(Phone.FIRE);
            Phone.waitFor("next page", () -> Phone.current() instanceof Form || (Integer) Phone.get("page") > page);
        }
        assertTrue("portal screen", Phone.current() instanceof Form);
        assertTrue(text(), text().contains("score 70"));
        // Under the Form, the game has already gone back to gameState 3.
        assertEquals(3, Phone.state());
        back(); // leaves the title showing for the other test
        Phone.waitFor("game canvas", () -> Phone.current() == Phone.canvas);
    }

    /** A key press; the canvas may be hidden by it, so no frames are awaited. */
    private static void press(int code) throws Exception {
        // Besides the input lock, waits for seenKeys to be 0; no frames are awaited because a
        // hidden canvas paints none and frames would time out.
        Phone.waitFor("input lock", () -> ((Integer) Phone.get("inputLockFrames")) <= 0 && (Integer) Phone.get("seenKeys") == 0);
        Phone.call("keyPressed", code);
        Phone.call("keyReleased", code);
    }

    private static String text() {
        // Assumes the current screen is a Form holding only StringItems; anything else fails with
        // a ClassCastException.
        Form f = (Form) Phone.current();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            s.append(((StringItem) f.get(i)).getText());
        }
        return s.toString();
    }

    /** Presses the screen's Back command, as the phone's soft key does. */
    private static void back() throws Exception {
        Displayable d = Phone.current();
        // getCommands is reached by reflection and its first command is taken as Back, which is
        // then fired through the display access just as a soft key would fire it.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Command c = (Command) ((Vector<?>) m.invoke(d)).get(0);
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().commandAction(c, d);
    }
}
