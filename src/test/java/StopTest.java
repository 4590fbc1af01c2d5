/*
 * Starts a load held back by the server gate and ends it twice, once with the Stop command and
 * once by pausing the MIDlet. Either way the status must read Done loading and Stop must leave the
 * commands.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StopTest {
  @Test
  public void stopAndPauseEndTheLoadAndRemoveStop() throws Exception {
    Midlet.start();
    String url = Midlet.page("/slow.html", "<html><body><p>Slow page</p></body></html>");
    BrowserCanvas browser = Midlet.startSlowLoad(url);
    Midlet.fire("Stop");
    assertEquals("Done loading", Midlet.field(browser, "status"));
    Midlet.waitUntil("Stop to go", () -> !Midlet.labels(browser).contains("Stop"));
    // Releasing the gate lets the held reply arrive; after a short wait the canvas must still show
    // no text, so a stopped load drops its late reply.
    Midlet.gate.countDown();
    Thread.sleep(300);
    assertEquals("", Midlet.text(browser));

    BrowserCanvas paused = Midlet.startSlowLoad(url);
    // Pausing must end a load in progress just as Stop does.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals("Done loading", Midlet.field(paused, "status"));
    Midlet.waitUntil("Stop to go", () -> !Midlet.labels(paused).contains("Stop"));
    Midlet.gate.countDown();
  }
}
