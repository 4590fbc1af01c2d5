import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/*
 * MicroEmulator's window picks a menu entry on its own thread: it shows the screen again (its event
 * thread rebuilds the menu from the screen's commands) and calls commandAction at once. The canvas's
 * commands must change only on the event thread, after that rebuild.
 */
public class MenuThreadTest {
  @Test
  public void menuBackAndStopChangeTheCommandsOnlyOnTheEventThread() throws Exception {
    Midlet.start();
    String first = Midlet.page("/first.html", "<html><body><a href=\"second.html\">Second</a></body></html>");
    Midlet.page("/second.html", "<html><body><p>Second page</p></body></html>");
    BrowserCanvas browser = Midlet.open(first);
    Midlet.key(browser, Canvas.FIRE);
    Midlet.loaded();
    assertTrue(pickFromMenu(browser, "Back").contains("Back"));
    Midlet.loaded();
    assertEquals(first, browser.getCurrentUrl());
    assertFalse(Midlet.labels(browser).contains("Back"));

    Midlet.startSlowLoad(Midlet.page("/slow.html", "<html><body><p>Slow</p></body></html>"));
    assertTrue(pickFromMenu(browser, "Stop").contains("Stop"));
    Midlet.waitUntil("Stop to go", () -> !Midlet.labels(browser).contains("Stop"));
    Midlet.gate.countDown();
  }

  /** Picks the command as the window's menu does while the event thread is busy; returns the commands it left meanwhile. */
  private static String pickFromMenu(BrowserCanvas browser, String label) throws Exception {
    CountDownLatch busy = new CountDownLatch(1);
    CountDownLatch held = new CountDownLatch(1);
    WebViewerMidlet.display.callSerially(() -> {
      held.countDown();
      try {
        busy.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    held.await();
    Command command = null;
    for (Command c : Midlet.commands(browser)) {
      if (c.getLabel().equals(label)) {
        command = c;
      }
    }
    try {
      Midlet.access().setCurrent(browser);
      Midlet.access().commandAction(command, browser);
      return Midlet.labels(browser);
    } finally {
      busy.countDown();
    }
  }
}
