/*
 * Starts the game: the first startApp builds the RaceGame canvas, shows it and runs it on a new
 * game thread, and each call clears the paused flag. destroyApp sets the flags that stop the game
 * loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    static RaceGame canvas;
    static MainMidlet instance;
    protected boolean started = false;

    protected final void startApp() {
        // The guard keeps the canvas and thread from being created again when the app resumes.
        if (!started) {
            started = true;
            instance = this;
            canvas = new RaceGame(this);
            MainCanvas.running = true;
            setScreen(canvas);
            MainCanvas.gameThread = new Thread(canvas);
            MainCanvas.gameThread.start();
        }
        MainCanvas.paused = false;
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        MainCanvas.paused = true;
        MainCanvas.running = false;
    }

    public final void setScreen(Displayable d) {
        // A null screen falls back to the game canvas.
        if (d == null) {
            d = canvas;
        }
        Display.getDisplay(this).setCurrent(d);
    }
}
