/*
 * Expects start to run through the splash and loading screens to the title menu, state 3, with
 * music on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndLoadingEndOnTheTitleMenuWithMusicOn() throws Exception {
        Phone.start();
        assertEquals(3, Phone.state());
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
    }
}
