/*
 * Follows a link, then uses Reload, checking through the server's recorded request that the same
 * URL is fetched again with a no-cache header and that reloading adds nothing to the back history.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ReloadTest {
  @Test
  public void reloadLoadsTheCurrentUrlAgainWithNoCacheAndLeavesHistory() throws Exception {
    Midlet.start();
    String first = Midlet.page("/first.html", "<html><body><a href=\"second.html\">Second</a></body></html>");
    String second = Midlet.page("/second.html", "<html><body><p>Second page</p></body></html>");
    BrowserCanvas browser = Midlet.open(first);
    Midlet.key(browser, Canvas.FIRE);
    Midlet.loaded();
    // Following a link sends no Cache-Control, so the header seen after Reload comes from Reload
    // itself.
    assertNull(Midlet.headers.getFirst("Cache-Control"));

    Midlet.fire("Reload");
    Midlet.loaded();
    // After the reload the recorded request is a single GET of /second.html.
    assertEquals("GET /second.html\n", Midlet.received);
    assertEquals("no-cache", Midlet.headers.getFirst("Cache-Control"));
    assertEquals(second, browser.getCurrentUrl());
    assertEquals("Second page", Midlet.text(browser));
    // History holds only the first page: following the link pushed it, and Reload pushed nothing.
    assertEquals(new Vector<>(java.util.Arrays.asList(first)), Midlet.field(browser, "history"));
  }
}
