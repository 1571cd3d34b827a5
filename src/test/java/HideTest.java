/*
 * Starts a game with music playing and the menu selection left at 3, then makes a Form current so
 * the canvas is hidden. The pause menu must open with the selection reset to 1, and the music
 * player must no longer be STARTED.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;

public class HideTest {

    @Test
    public void hidingTheCanvasDuringPlayOpensThePauseMenuAndStopsTheMusic() throws Exception {
        Phone.newGame();
        // left on another entry, as after an earlier pause menu
        Phone.set("mainMenuSelection", 3);
        assertEquals(Player.STARTED, ((Player) Phone.get("bgmPlayer")).getState());
        // another screen comes up, as for a call
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        Phone.waitFor("pause menu", () -> (Boolean) Phone.get("gamePaused"));
        assertEquals(1, Phone.num(null, "mainMenuSelection"));
        assertNotEquals(Player.STARTED, ((Player) Phone.get("bgmPlayer")).getState());
    }
}
