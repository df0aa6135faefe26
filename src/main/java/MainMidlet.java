/*
 * Routes MIDlet lifecycle events to one shared game canvas, built at construction; exit requests
 * run cleanup and then tell the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
 
    public static GameCanvas canvas;

    public MainMidlet() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
        
    }

    public void startApp() {
        canvas.startOrResume();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
    }

    public void exitRequested() {
        // The platform does not call destroyApp after notifyDestroyed, so shutdown must run here
        // first.
        destroyApp(false);
        notifyDestroyed();
    }
}
