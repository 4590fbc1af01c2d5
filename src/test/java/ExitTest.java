import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitStopsLoadingAndEndsTheMidlet() throws Exception {
    Midlet.start();
    Midlet.gate = new CountDownLatch(1);
    Midlet.enter(Midlet.page("/slow.html", "<html><body><p>Slow</p></body></html>"));
    BrowserCanvas browser = Midlet.current(BrowserCanvas.class);
    Midlet.waitUntil("Stop", () -> Midlet.labels(browser).contains("Stop"));
    PageLoader loader = (PageLoader) Midlet.field(browser, "loader");
    Midlet.fire("Exit");
    assertTrue(loader.cancelled);
    Midlet.waitUntil("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WebViewerMidlet));
    Midlet.gate.countDown();
  }
}
