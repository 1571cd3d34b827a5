/*
 * open and submitScore only append a line and show the form, so lines pile up across calls. Any
 * command returns to the screen passed in.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the game portal's screen (its ranking and "more games" service is a server that
 * is not rebuilt here): a plain form that tells what the portal would be asked, and Back returns
 * to the screen it was opened from.
 */
public class MenuScreen extends Form implements CommandListener {

    private final Display display;
    private final Displayable returnScreen;

    public MenuScreen(Display display, Displayable returnScreen) {
        super("Portal");
        this.display = display;
        this.returnScreen = returnScreen;
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    /** Shows the portal page of game gameId. */
    public void open(int gameId) {
        append("Game " + gameId + ": the ranking and more games need the portal service.");
        display.setCurrent(this);
    }

    /** Shows the score that would be sent for game gameId. */
    public void submitScore(int gameId, int score) {
        append("Game " + gameId + ": score " + score + " to send.");
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        display.setCurrent(returnScreen);
    }
}
