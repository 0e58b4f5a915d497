import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point of the application.
 */
public class MStarMidlet
    extends javax.microedition.midlet.MIDlet
{
   /**
    * Static, so the count survives while this MIDlet instance stays loaded. startApp uses it to
    * tell the first launch from a call after pauseApp.
    */
   public static int startCount = 0;

   protected void destroyApp(boolean b) throws MIDletStateChangeException
   {
   }


   // members
   private Display display;
   private PuzzleCanvas canvas;


   /**
    * Startet die Anwendung beim ersten Aufruf,
    *      sonst wird sie fortgesetzt
    */
   protected void startApp()
   {
      // Only the first call creates the canvas and starts its thread. Later calls leave that
      // thread alone.
      if(startCount==0)
      {
         // starte Thread
         PuzzleCanvas puz= new PuzzleCanvas(this, 0);
         puz.startThread();
         this.startCount++;
      }
      else
      {
         onResume();
      }
   }


   protected void pauseApp()
   {
   }


   /**
    * Beendet die Anwendung
    */
   public final void exitApp()
   {
      // A failed destroyApp is ignored so that notifyDestroyed is still reached.
      try
      {
         destroyApp(false);
      }
      catch(MIDletStateChangeException ex)
      {
      }
      notifyDestroyed();
   }


   /**
    * Creates the display and the main screen and sets it as current.
    */
   public void initDisplay()
   {
      display = Display.getDisplay(this);
      canvas = new PuzzleCanvas(this);
      display.setCurrent(canvas);
   }


   public void onResume()
   {

   }


   /**
    * Creates the display and the main screen.
    */
   public void initialize()
   {
      initDisplay();
   }


   /**
    * The application was resumed
    */
   public void resumeApp()
   {
      onResume();
   }
}
