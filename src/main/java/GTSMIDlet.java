/*
 * Creates the GameCanvas on the first startApp and publishes this MIDlet and the canvas in static
 * fields; later startApp calls resume it. pauseApp pauses the canvas, and destroyApp stops the
 * loop, closes the music and notifies the platform.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one GameCanvas runs its own loop and ends the MIDlet through destroyApp.
 */
public class GTSMIDlet extends MIDlet {

    public static GTSMIDlet instance;
    /** The screen MenuScreen returns to: the game. */
    public static Displayable mainScreen;
    private GameCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            mainScreen = canvas;
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        // The flag makes repeated calls return at once, so cleanup and notifyDestroyed run only
        // once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameCanvas.running = false;
        if (GameCanvas.bgmPlayer != null) {
            GameCanvas.bgmPlayer.close();
        }
        notifyDestroyed();
    }
}
