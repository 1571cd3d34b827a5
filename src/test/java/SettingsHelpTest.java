/*
 * Walks the settings, help and about screens reached from the title menu. title() waits until the
 * menu reads keys, jumps to an entry by writing mainMenuSelection and presses FIRE. Each test then
 * checks the state number and shown text, with SOFT2 leading back to the title. States used: 3
 * title, 4 settings, 5 help, 6 about, and 7 to 10 for the four help topics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsHelpTest {

    @Test
    public void settingsTogglesMusic() throws Exception {
        Phone.start();
        title(4);
        assertEquals(4, Phone.state());
        // Music starts on, as StartTest checks, so the first FIRE turns it off and the second
        // turns it back on.
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("musicOn"));
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.state());
    }

    @Test
    public void helpTopicsAndAboutShowTheirTextAndPageOn() throws Exception {
        Phone.start();
        title(5);
        String[] tags = {"I", "G", "C", "S"};
        // Topic i opens state 7 + i and shows script sections I, G, C and S in turn. SOFT2 returns
        // to help, and DOWN then moves to the next topic.
        for (int i = 0; i < tags.length; i++) {
            Phone.key(Phone.FIRE);
            assertEquals(7 + i, Phone.state());
            assertEquals(Phone.section(tags[i]), Phone.shownText());
            Phone.key(Phone.SOFT2);
            assertEquals(5, Phone.state());
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.state());

        title(6);
        assertEquals(6, Phone.state());
        assertEquals(Phone.section("A"), Phone.shownText());
        Phone.freeze();
        // Two copies of the about text joined by a \p page break give exactly two pages. RIGHT
        // therefore reaches page 2 and stays there on the next press.
        Phone.call("setText", Phone.section("A") + "\\p" + Phone.section("A"));
        Phone.call("layoutText", Phone.get("defaultFont"), 1, 220, 290);
        Phone.thaw();
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.get("page"));
        Phone.key(Phone.RIGHT); // no page 3
        assertEquals(2, Phone.get("page"));
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.get("page"));
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.state());
    }

    private static void title(int entry) throws Exception {
        // The bar height must reach 30 as well as the state being 3, because TitleMenuTest treats
        // that as the point where the menu starts reading keys.
        Phone.waitFor("title menu", () -> Phone.state() == 3 && (Integer) Phone.get("menuBarHeight") == 30);
        Phone.set("mainMenuSelection", entry);
        Phone.key(Phone.FIRE);
    }
}
