/*
 * Checks the Back command and the history list. Back appears only once there is a page to return
 * to, returns to that page, and goes away when the history empties. The history holds at most ten
 * URLs.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class HistoryTest {
  @Before
  public void start() throws Exception {
    Midlet.start();
  }

  @Test
  public void backAppearsAfterTheFirstNavigationReturnsAndGoesWhenHistoryEmpties() {
    String first = Midlet.page("/first.html", "<html><body><a href=\"second.html\">Second</a></body></html>");
    Midlet.page("/second.html", "<html><body><p>Second page</p></body></html>");
    BrowserCanvas browser = Midlet.open(first);
    assertFalse(Midlet.labels(browser).contains("Back"));
    // The page's only link holds focus, so FIRE follows it.
    Midlet.key(browser, Canvas.FIRE);
    Midlet.loaded();
    assertEquals("Second page", Midlet.text(browser));
    assertTrue(Midlet.labels(browser).contains("Back"));

    Midlet.fire("Back");
    Midlet.loaded();
    assertEquals(first, browser.getCurrentUrl());
    assertEquals("Second", Midlet.text(browser));
    // Returning to the first page empties the history, so Back is removed.
    assertFalse(Midlet.labels(browser).contains("Back"));
  }

  @Test
  public void historyKeepsTheLastTenPages() {
    String[] urls = new String[12];
    for (int i = 0; i < urls.length; i++) {
      urls[i] = Midlet.page("/page" + i + ".html", "<html><body><p>Page " + i + "</p></body></html>");
      Midlet.open(urls[i]);
    }
    Vector<?> history = (Vector<?>) Midlet.field(Midlet.current(), "history");
    // Twelve opens push the eleven earlier URLs, urls[0] to urls[10], and the cap of ten drops the
    // oldest. The current page, urls[11], is not in the history.
    assertEquals(10, history.size());
    assertEquals(urls[1], history.firstElement());
    assertEquals(urls[10], history.lastElement());
  }
}
