/*
 * Drives a save-and-continue round trip by key presses alone. A new game is moved to chapter 3 and
 * the hero is raised by direct writes. The system menu saves it, and the title's continue entry
 * loads it back. The reloaded hero and zone are then compared with what was written.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {

    @Test
    public void saveInTheSystemMenuThenContinueFromTheTitleRestoresHeroAndZone() throws Exception {
        Phone.newGame();
        Object hero = Phone.player();
        Phone.freeze();
        Phone.set("chapter", 3);
        Phone.call("resetGame", false, false); // home of zone 3, as a teleport does
        Phone.write(hero, "level", (byte) 7);
        Phone.write(hero, "gold", 1234);
        Phone.write(hero, "maxHp", 345);
        Phone.thaw();

        // SOFT1, DOWN and FIRE open the system menu, which the game reports as state 21.
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // system menu
        assertEquals(21, Phone.state());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // 2: save
        assertTrue((Boolean) Phone.get("saveExists"));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE); // 6: title
        assertEquals(3, Phone.state());

        Phone.waitFor("title menu", () -> (Integer) Phone.get("menuBarHeight") == 30);
        // With a save present, one RIGHT from entry 1 lands on entry 2, continue; TitleMenuTest
        // shows that RIGHT skips it when there is no save.
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.get("mainMenuSelection")); // continue is offered
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.state() == 12);
        // The player is fetched again rather than reusing the earlier reference, so the checks
        // read whatever object the loaded game now holds.
        hero = Phone.player();
        assertEquals(7, Phone.num(hero, "level"));
        assertEquals(1234, Phone.num(hero, "gold"));
        assertEquals(345, Phone.num(hero, "maxHp"));
        assertEquals(3, Phone.get("chapter"));
        // Stage 2 is the home stage of chapter 3, since StagesTest puts the home of chapters 3 and
        // 5 on theme 2 and of the others on theme 1.
        assertEquals(2, Phone.get("currentStage"));
    }
}
