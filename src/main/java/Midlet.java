import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
  implements Runnable
{
  static Midlet instance;
  static BalletCanvas gameCanvas;
  boolean loopStarted;

  public Midlet()
  {
    Midlet.instance = this;
    Midlet.gameCanvas = new BalletCanvas();
    Display.getDisplay(this).setCurrent(Midlet.gameCanvas);
  }

  // javax.microedition.midlet.MIDlet

  /**
   * Called when the MIDlet is started or resumed.
   */
  public void startApp()
  {
    BalletCanvas.needsClear = true;

    // The canvas main loop runs on its own thread so that startApp can return to the platform.
    // It starts here rather than in the constructor, as the platform finds the MIDlet's
    // resources only once it has started the MIDlet; on a resume the loop is already running.
    // The canvas is already the current screen when the loop starts.
    if (!loopStarted)
    {
      loopStarted = true;
      new Thread(instance).start();
    }
  }

  /**
   * Called when the MIDlet loses focus and pauses running.
   */
  public void pauseApp()
  {
    BalletCanvas.pendingResume = true;
  }

  /**
   * Called when the MIDlet stops running. Does nothing.
   */
  public void destroyApp(boolean unconditional)
  {
  }

  // java.lang.Runnable

  /**
   * <p>
   * Runs the game canvas's main loop on this thread.</p>
   */
  public void run()
  {
    Midlet.gameCanvas.gameLoop();
  }

  public static void openUrl(String url)
  {
    try
    {
      Midlet.instance.platformRequest(url);

      Thread.sleep(100);
    }
    catch (Exception e)
    {
    }
  }

  void quit()
  {
    // notifyDestroyed does not call destroyApp itself, so the cleanup hook is run first.
    destroyApp(false);
    notifyDestroyed();
  }

}
