import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {

    // -----------------------------
    // FIELDS
    // -----------------------------
    public static GameScreen core;

    // -----------------------------
    // CONSTRUCTOR
    // -----------------------------
    public Mid() {
        core = new GameScreen(this);
    }

    // -----------------------------
    // MIDLET METHODS
    // -----------------------------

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
