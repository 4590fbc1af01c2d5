import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StopTest {
  /** Starts loading a page that the page server holds back, and waits for the Stop command. */
  private static BrowserCanvas startSlowLoad(String url) {
    Midlet.gate = new CountDownLatch(1);
    Midlet.enter(url);
    BrowserCanvas browser = Midlet.current(BrowserCanvas.class);
    Midlet.waitUntil("Stop", () -> Midlet.labels(browser).contains("Stop"));
    return browser;
  }

  @Test
  public void stopAndPauseEndTheLoadAndRemoveStop() throws Exception {
    Midlet.start();
    String url = Midlet.page("/slow.html", "<html><body><p>Slow page</p></body></html>");
    BrowserCanvas browser = startSlowLoad(url);
    Midlet.fire("Stop");
    assertEquals("Done loading", Midlet.field(browser, "status"));
    assertFalse(Midlet.labels(browser).contains("Stop"));
    Midlet.gate.countDown();
    Thread.sleep(300);
    assertEquals("", Midlet.text(browser));

    browser = startSlowLoad(url);
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals("Done loading", Midlet.field(browser, "status"));
    assertFalse(Midlet.labels(browser).contains("Stop"));
    Midlet.gate.countDown();
  }
}
