/*
 * Drives a full-screen canvas in one of two modes, chosen by bit 0x1000 of flags. With the bit
 * set, a background thread runs the game loop, updating and drawing a frame about every 100 ms,
 * and key and pointer events go to the game. Without it, run paints once, waits for a key release
 * or frameDelay ms, then passes flags to handleCommand. When resumable is set, hideNotify and
 * showNotify mark the shared game screen inactive and release all sounds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Variant of GameCanvas, adding an optional blocking synchronous
//  mode for menus and the like.
public final class GameScreen extends GameCanvas
  implements Runnable
{
  private Adventure game;
  public int frameDelay;
  public int flags;
  public Thread thread = null;
  public boolean running;
  public boolean active;
  public boolean resumable;
  public boolean needsResume = false;
  public boolean skipResume = false;

  private boolean ignoreHide = true;
  private int skipShow = 1;
  private long lastFrameTime;

  public GameScreen(Adventure game, int frameDelay, int flags)
  {
    // Passing false lets key events reach keyPressed and the other handlers.
    super(false);
    setFullScreenMode(true);
    this.game = game;
    this.frameDelay = frameDelay;
    this.flags = flags;
  }

  public void initCanvas(boolean async, boolean resumable)
  {
    this.running = async;
    this.active = resumable;
    thread = new Thread(this);
    thread.start();
  }

  public void paint(Graphics g)
  {
    super.paint(g);
  }

  protected void keyPressed(int k)
  {
    if ((flags & 0x1000) != 0) {
      game.onKeyPress(k);
    }
  }

  protected void keyRepeated(int k) {
    if ((flags & 0x1000) != 0) {
      game.onKeyPress(k);
    }
  }

  protected void pointerPressed(int x, int y) {
    if ((flags & 0x1000) != 0) {
      game.onPointerPress(x, y, 0);
    }
  }

  protected void keyReleased(int k) {
    if ((flags & 0x1000) != 0) {
      game.onKeyRelease(k);
    } else {
      // A release replaces flags with 3 and wakes the waiting run thread, so handleCommand then
      // gets 3 | 1024 = 1027.
      flags = 3;
      synchronized(this) {
        notifyAll();
      }
    }
  }

  public void run()
  {
    if ((flags & 0x1000) != 0) {
      // Asynchronous mode: game loop, one frame at most every 100 ms.
      do {
        if (active) {
          game.updateFrame();
          game.drawScene(getGraphics());
          flushGraphics();

          // When the game raises flag 20, the loop clears the shared game screen, switches to
          // screen 3 and resets the flag before the thread ends.
          if (Adventure.flags[20]) {
            Adventure.gameScreen.active = false;
            Adventure.gameScreen.running = false;
            Adventure.gameScreen = null;
            Adventure.sceneState = 200;
            game.goToScreen(3);
            Adventure.flags[20] = false;
            return;
          }
        }
        // A frame that took 30 ms leads to a 70 ms sleep. lastFrameTime starts at 0, so the first
        // pass never sleeps.
        long t = System.currentTimeMillis() - lastFrameTime;
        if (t < 100) {
          try { Thread.sleep(100 - t); } catch (Exception e2) { }
        }
        lastFrameTime = System.currentTimeMillis();
      } while (running);
    }
    else
    {
      // Synchronous mode: paint once, then wait for a key release or the timeout.
      game.drawScene(getGraphics());
      flushGraphics();
      synchronized(this)
      {
        // Object.wait(0) waits until notified, so a frameDelay of 0 waits for a key release with
        // no timeout.
        try { wait(frameDelay); } catch (Exception e2) { }
      }
      // 128 << 3 is 1024, and it is OR'd in whether the wait ended by a key release or by the
      // timeout.
      game.handleCommand(flags | 128 << 3, false);
    }
  }

  public void hideNotify()
  {
    // The first hide notification is ignored.
    if (ignoreHide) { ignoreHide = false; return; }
    if (!resumable) return;
    needsResume = true;
    if (!Adventure.gameOver) {
      Adventure.confirmPending = true;
      if (Adventure.gameScreen != null) {
        Adventure.gameScreen.active = false;
      }
      Adventure.releaseAllSounds();
    } else {
      Adventure.gameOver = false;
    }
  }

  public void showNotify()
  {
    // Restart the loop thread if it has finished.
    if (!thread.isAlive()) {
      // A finished Thread cannot be started again, so a new one runs run; in synchronous mode this
      // paints and waits once more.
      thread = new Thread(this);
      thread.start();
    }
    game.drawScene(getGraphics());
    flushGraphics();
    if (!resumable) return;
    needsResume = true;
    // skipShow is reset to 1 after each handled show, so skipped and handled shows alternate.
    if (skipShow > 0) {
      skipShow--;
      return;
    }
    if (!skipResume) {
      Adventure.confirmPending = true;
      Adventure.gameOver = false;
      if (Adventure.gameScreen != null) {
        Adventure.gameScreen.active = false;
      }
      Adventure.releaseAllSounds();
    } else {
      skipResume = false;
    }
    skipShow = 1;
  }
}
