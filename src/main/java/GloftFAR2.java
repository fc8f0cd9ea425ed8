/*
 * Builds the game canvas on the first start and reuses it on later starts; quitting sets the game
 * state to -1 before reporting the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftFAR2 extends MIDlet {

    public static GloftFAR2 instance;
    static GameCanvas canvas;

    public GloftFAR2() {
        // Set here so the static quitApp can reach the running MIDlet.
        instance = this;
    }

    protected void startApp() {
        if(canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    // Ends the game loop.
    protected void destroyApp(boolean unconditional) {
        GameCanvas.gameState = -1;
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
