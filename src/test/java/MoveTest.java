/*
 * Drives a page of thirty paragraphs, four of them links, with arrow keys and checks which link is
 * selected and whether the view has scrolled after each press. Midlet helpers serve the page, send
 * keys and read private fields by name, so assertAt relies on the canvas keeping fields named
 * selectedIndex and scrollY.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MoveTest {
  /**
   * selected indexes the page's links in document order, 0 to 3 here for Links 1, 3, 12 and 14;
   * scrolled only tells whether scrollY is above zero, not by how much.
   */
  private static void assertAt(BrowserCanvas browser, int selected, boolean scrolled) {
    assertEquals(selected, Midlet.field(browser, "selectedIndex"));
    assertEquals(scrolled, (Integer) Midlet.field(browser, "scrollY") > 0);
  }

  @Test
  public void upDownStepLinksLeftRightScrollPagesFireFollowsHeldKeysRepeat() throws Exception {
    Midlet.start();
    String target = Midlet.page("/to3.html", "<html><body><p>Link 3 target</p></body></html>");
    StringBuilder html = new StringBuilder("<html><body>");
    // Only paragraphs 1, 3, 12 and 14 become links, and 12 lies far enough below 3 that reaching
    // it takes a page down, as the checks show.
    for (int i = 1; i <= 30; i++) {
      html.append(i == 1 || i == 3 || i == 12 || i == 14 ? "<p><a href=\"to" + i + ".html\">Link " + i + "</a></p>"
          : "<p>Line " + i + "</p>");
    }
    BrowserCanvas browser = Midlet.open(Midlet.page("/move.html", html + "</body></html>"));
    assertAt(browser, 0, false);
    Midlet.key(browser, Canvas.DOWN); // Link 3 is on screen
    assertAt(browser, 1, false);
    Midlet.key(browser, Canvas.DOWN); // Link 12 is below it: a page down
    assertAt(browser, 2, true);
    Midlet.key(browser, Canvas.DOWN);
    assertAt(browser, 3, true);
    Midlet.key(browser, Canvas.UP);
    assertAt(browser, 2, true);
    Midlet.key(browser, Canvas.UP); // Link 3 is above the view: a page up
    assertAt(browser, 1, false);
    Midlet.key(browser, Canvas.RIGHT); // the first link in view is selected
    assertAt(browser, 2, true);
    Midlet.key(browser, Canvas.LEFT);
    assertAt(browser, 0, false);

    // keyRepeated is called directly instead of through Midlet.key, so a held DOWN must step like
    // a press; the paint after it lets the move settle before the check.
    Midlet.onEventThread(() -> browser.keyRepeated(browser.getKeyCode(Canvas.DOWN)));
    Midlet.paint(browser);
    assertAt(browser, 1, false);
    // FIRE follows the selected Link 3, whose href to3.html resolves against /move.html to the
    // target page served earlier.
    Midlet.key(browser, Canvas.FIRE);
    Midlet.loaded();
    assertEquals(target, browser.getCurrentUrl());
    assertEquals("Link 3 target", Midlet.text(browser));
  }
}
