/*
 * Checks in-page anchors. Opening a URL with a fragment loads the page once and scrolls to the
 * named anchor. On a page opened without one, firing a same-page hash link scrolls there and
 * changes the current URL without a new request.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AnchorTest {
  @Test
  public void aFragmentLoadsThenScrollsAndAHashLinkJumpsWithoutALoad() throws Exception {
    Midlet.start();
    StringBuilder html = new StringBuilder("<html><body><p><a href=\"#end\">To the end</a></p>");
    for (int i = 1; i <= 30; i++) {
      html.append("<p>Line ").append(i).append("</p>");
    }
    String url = Midlet.page("/anchors.html", html + "<p><a name=\"end\">End</a></p></body></html>");

    BrowserCanvas browser = Midlet.open(url + "#end");
    assertEquals("GET /anchors.html\n", Midlet.received);
    // The anchors table maps an anchor name to its y offset. Thirty lines above "end" push it
    // below the first screen, so the next check proves the view really scrolled.
    int end = (Integer) ((Hashtable<?, ?>) Midlet.field(browser, "anchors")).get("end");
    assertTrue(end > browser.getHeight());
    assertEquals(end, Midlet.field(browser, "scrollY"));

    browser = Midlet.open(url);
    assertEquals(0, Midlet.field(browser, "scrollY"));
    String request = Midlet.received;
    Midlet.key(browser, Canvas.FIRE);
    assertEquals(end, Midlet.field(browser, "scrollY"));
    assertEquals(url + "#end", browser.getCurrentUrl());
    // servePage builds a new string for each request, so the same object shows that the hash link
    // sent nothing to the server.
    assertSame(request, Midlet.received);
  }
}
