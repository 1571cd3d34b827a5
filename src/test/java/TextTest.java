/*
 * Checks text loading and layout on the game object. readTextResource picks a section of the
 * script, and setText with layoutText splits text into lines and pages. The results are read back
 * through lineStarts, lineEnds, pageStarts and the line and page counts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class TextTest {

    /**
     * Width and height are the text box in pixels, and the font and the 1 are the same ones title
     * entry 6 passes.
     */
    private static void layout(String s, int width, int height) throws Exception {
        Phone.call("setText", s);
        Phone.call("layoutText", Phone.get("defaultFont"), 1, width, height);
    }

    @Test
    public void scriptSectionsAreReadBetweenTheirTwoClosingTags() throws Exception {
        Phone.start();
        Phone.freeze();
        try {
            // as title entry 6 does
            Phone.call("loadTextWithFont", "/script.txt", 1, Phone.get("defaultFont"), 1, 220, 290);
            assertEquals(Phone.section("A"), Phone.shownText());
            assertEquals(1, Phone.num(null, "textPageCount"));
            Phone.call("readTextResource", "/script.txt", 2, null);
            assertEquals(Phone.section("S"), Phone.shownText());
            // As these checks expect, the second argument picks a section and a non-null third one
            // extends its tag: 5 with "21" reads section D21.
            Phone.call("readTextResource", "/script.txt", 5, "21");
            assertEquals(Phone.section("D21"), Phone.shownText());
            Phone.call("readTextResource", "/script.txt", 0, null);
            assertEquals("no </H> section", "", Phone.shownText());
        } finally {
            Phone.thaw();
        }
    }

    @Test
    public void lineAndPageBreakEscapesSplitLinesAndPages() throws Exception {
        Phone.start();
        Phone.freeze();
        try {
            layout("AB\\nCD\\pEF", 220, 290);
            assertEquals(3, Phone.num(null, "lineCount"));
            assertArrayEquals(new int[] {0, 4, 8}, (int[]) Phone.get("lineStarts"));
            assertArrayEquals(new int[] {2, 6, 10}, (int[]) Phone.get("lineEnds"));
            assertEquals(2, Phone.call("getPageCount"));
            assertArrayEquals("first line of each page", new int[] {1, 3}, (int[]) Phone.get("pageStarts"));
            assertEquals(false, Phone.call("isPastLastPage", 2));
            assertEquals("past the last page", true, Phone.call("isPastLastPage", 3));
        } finally {
            Phone.thaw();
        }
    }

    @Test
    public void longTextWrapsByWidthAndHeightAndPunctuationStaysOnItsLine() throws Exception {
        Phone.start();
        Phone.freeze();
        try {
            int w = ((Font) Phone.get("defaultFont")).charWidth('A');
            int lineHeight = Phone.num(null, "lineHeight");
            // three chars a line, two lines a page
            layout("AAAAAAAAA,", 3 * w + 1, 2 * lineHeight);
            assertArrayEquals(new int[] {0, 3, 6}, (int[]) Phone.get("lineStarts"));
            assertArrayEquals("the comma joins line 3", new int[] {3, 6, 10}, (int[]) Phone.get("lineEnds"));
            assertArrayEquals(new int[] {1, 3}, (int[]) Phone.get("pageStarts"));
            assertEquals(2, Phone.num(null, "textPageCount"));
        } finally {
            Phone.thaw();
        }
    }
}
