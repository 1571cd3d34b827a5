/*
 * Starts the MIDlet and picks new game on the title menu, expecting the intro (state 26) with text
 * laid out and still waiting after five frames. Digit 0 then starts play in chapter 1, stage 1,
 * with the hero at (120, 336) and stored in slot 0 of the actors list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameShowsTheIntroThenAnyKeyStartsStageOneOneWithTheHeroAtItsStart() throws Exception {
        Phone.start();
        Phone.waitFor("menu input", () -> Phone.state() == 3 && Phone.num(null, "menuBarHeight") == 30);
        Phone.key(Phone.FIRE); // entry 1, new game
        assertEquals(26, Phone.state());
        assertTrue("intro laid out", Phone.num(null, "textPageCount") > 0);
        Phone.frames(5);
        assertEquals("the intro waits for a key", 26, Phone.state());
        Phone.key(48); // digit 0: any key
        Phone.waitFor("play", () -> Phone.state() == 12);
        assertEquals(1, Phone.num(null, "chapter"));
        assertEquals(1, Phone.num(null, "currentStage"));
        Object hero = Phone.player();
        assertEquals(120, Phone.num(hero, "posX"));
        assertEquals(336, Phone.num(hero, "posY"));
        // assertSame checks that the hero is the very object in slot 0, read through the list's
        // private items array.
        assertSame(hero, Phone.element(Phone.read(Phone.get("actors"), "items"), 0));
    }
}
