import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class SettingsHelpTest {

    @Test
    public void settingsTogglesMusic() throws Exception {
        Phone.start();
        title(4);
        assertEquals(4, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("assetsReady"));
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("assetsReady"));
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.state());
    }

    @Test
    public void helpTopicsAndAboutShowTheirTextAndPageOn() throws Exception {
        Phone.start();
        title(5);
        String[] tags = {"I", "G", "C", "S"};
        for (int i = 0; i < tags.length; i++) {
            Phone.key(Phone.FIRE);
            assertEquals(7 + i, Phone.state());
            assertEquals(section(tags[i]), shownText());
            Phone.key(Phone.SOFT2);
            assertEquals(5, Phone.state());
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.state());

        title(6);
        assertEquals(6, Phone.state());
        assertEquals(section("A"), shownText());
        Phone.freeze();
        Phone.call("setText", section("A") + "\\p" + section("A"));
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
        Phone.waitFor("title menu", () -> Phone.state() == 3 && (Integer) Phone.get("fadeHeight") == 30);
        Phone.set("mainMenuSelection", entry);
        Phone.key(Phone.FIRE);
    }

    private static String shownText() {
        return new String((char[]) Phone.get("text"), 0, (Integer) Phone.get("textLength"));
    }

    /** The text between the first two closing tags </tag> of /script.txt (UTF-16LE after a BOM). */
    private static String section(String tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = SettingsHelpTest.class.getResourceAsStream("/script.txt")) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        byte[] b = out.toByteArray();
        String all = new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE).replaceAll("[\r\n]", "");
        Matcher m = Pattern.compile("</" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(all);
        assertTrue(tag, m.find());
        return m.group(1);
    }
}
