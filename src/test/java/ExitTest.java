/*
 * Checks that Exit during a load held by the gate sets the loader's cancelled flag and ends the
 * MIDlet. The gate is then released so the held answer finishes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitStopsLoadingAndEndsTheMidlet() throws Exception {
    Midlet.start();
    BrowserCanvas browser = Midlet.startSlowLoad(Midlet.page("/slow.html", "<html><body><p>Slow</p></body></html>"));
    PageLoader loader = (PageLoader) Midlet.field(browser, "loader");
    Midlet.fire("Exit");
    assertTrue(loader.cancelled);
    Midlet.waitUntil("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WebViewerMidlet));
    Midlet.gate.countDown();
  }
}
