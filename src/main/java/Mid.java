/*
 * Passes MIDlet lifecycle events to one shared GameScreen, which pauses on pauseApp and, on
 * destroy, is set to state -2, released and cleared.
 */
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {

    public static GameScreen core;

    public Mid() {
        core = new GameScreen(this);
    }

    public void startApp() {
        core.resumeDisplay();
    }

    public void pauseApp() {
        GameScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.state = -2;
        core.releaseResources();
        core = null;

        System.gc();
        notifyDestroyed();
    }
}
