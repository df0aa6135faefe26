/*
 * MIDlet entry point that creates one static GameCanvas, starts or resumes it in startApp, and
 * calls GameCanvas.shutdown on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

   public static GameCanvas canvas;

   public Main(){
      canvas=new GameCanvas(this,Display.getDisplay(this));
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
      // Runs the destroy step before notifyDestroyed ends the MIDlet.
      this.destroyApp(false);
      notifyDestroyed();
   }
}
