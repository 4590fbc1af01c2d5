/*
 * Follows the user's path from the splash form through the URL box to a loaded page, then through
 * its link and back into the URL box. The page mixes a doctype, a comment, a script, entities and
 * a non-ASCII title, so the checks show what survives loading: the comment and scripted output
 * vanish, &nbsp; becomes U+00A0 and &amp; is decoded.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class OpenUrlTest {
  @Test
  public void typedUrlLoadsThroughTheProxyAndItsLinkFollows() throws Exception {
    Midlet.start();
    String next = Midlet.page("/next.html", "<html><body><p>The next page.</p></body></html>");
    String url = Midlet.page("/index.html", "<!DOCTYPE html><html><head><title>Caf\u00e9 &amp; more</title>"
        + "</head><body><!-- a comment --><script>document.write('<p>scripted</p>')</script>"
        + "<p>Hello&nbsp;world, caf\u00e9.</p><p><a href=\"next.html\">Next page</a></p></body></html>");
    Midlet.fire("OK");
    Midlet.waitUntil("the splash form", () -> Midlet.labels(Midlet.current()).contains("URL"));
    Midlet.fire("URL");
    TextBox box = Midlet.current(TextBox.class);
    assertEquals("http://", box.getString());
    box.setString(url);
    // Setting the gate before OK holds the server's reply, so the canvas can be seen waiting with
    // a Stop command before countDown releases it.
    Midlet.gate = new CountDownLatch(1);
    Midlet.fire("OK");
    BrowserCanvas browser = Midlet.current(BrowserCanvas.class);
    Midlet.waitUntil("the wait for the reply", () -> Midlet.field(browser, "status") == "Waiting for reply");
    assertTrue(Midlet.labels(browser).contains("Stop"));
    Midlet.gate.countDown();
    Midlet.loaded();

    assertEquals("Hello\u00a0world, caf\u00e9.\nNext page", Midlet.text(browser));
    assertEquals("Caf\u00e9 & more", browser.getPageTitle());
    assertEquals(url, browser.getCurrentUrl());
    assertFalse(Midlet.labels(browser).contains("Stop"));
    Vector<?> links = (Vector<?>) Midlet.field(browser, "links");
    // The link's relative href next.html is stored resolved against the page URL, so it equals the
    // full address that Midlet.page returned.
    assertEquals(next, Midlet.field(links.elementAt(0), "url"));

    Midlet.key(browser, Canvas.FIRE);
    Midlet.loaded();
    assertEquals(next, browser.getCurrentUrl());
    assertEquals("The next page.", Midlet.text(browser));

    Midlet.fire("URL");
    box = Midlet.current(TextBox.class);
    assertEquals(next, box.getString());
    Midlet.fire("Clear");
    assertEquals("http://", box.getString());
    Midlet.fire("Cancel");
    Midlet.current(BrowserCanvas.class);
  }
}
