/*
 * Works the bookmark list through its commands. Bookmarks are added from pages, edited, cancelled,
 * deleted, and opened by Go or by the list's select command. The tests check that the list and
 * deletions survive a restart on the same in-memory record stores. Before each test, the browser
 * is brought back from an alert or a list left by an earlier one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class BookmarksTest {
  @Before
  public void startOnTheBrowser() throws Exception {
    Midlet.start();
    // The MIDlet is started only once per JVM, so a test can begin on whatever screen an earlier
    // test left behind.
    if (Midlet.current() instanceof Alert) {
      Midlet.fire("OK");
    }
    if (Midlet.current() instanceof List) {
      Midlet.fire("Back");
    }
  }

  private static String title(String title) {
    return "<html><head><title>" + title + "</title></head><body><p>" + title + " page</p></body></html>";
  }

  private static List bookmarks() {
    // Bookmarks is picked only once the current screen offers it, so fire does not fail while
    // another screen is still showing.
    Midlet.waitUntil("the browser", () -> Midlet.labels(Midlet.current()).contains("Bookmarks"));
    Midlet.fire("Bookmarks");
    return Midlet.current(List.class);
  }

  /** Selects the list's entry and opens it in the edit form. */
  private static Form edit(List list, int index) {
    list.setSelectedIndex(index, true);
    Midlet.fire("Edit");
    return Midlet.current(Form.class);
  }

  @Test
  public void bookmarksAreAddedEditedDeletedOpenedAndKeptOverARestart() throws Exception {
    String alpha = Midlet.page("/alpha.html", title("Alpha"));
    String beta = Midlet.page("/beta.html", title("Beta"));
    Midlet.open(alpha);
    Midlet.fire("Add Bookmark");
    Midlet.open(beta);
    Midlet.fire("Add Bookmark");
    List list = bookmarks();
    // Earlier tests may have left bookmarks, so entries are found from the end: n - 2 and n - 1
    // are the two just added.
    int n = list.size();
    assertEquals("Alpha", list.getString(n - 2));
    assertEquals("Beta", list.getString(n - 1));

    // In the edit form, field 0 holds the title and field 1 the URL.
    Form form = edit(list, n - 1);
    assertEquals("Beta", ((TextField) form.get(0)).getString());
    assertEquals(beta, ((TextField) form.get(1)).getString());
    ((TextField) form.get(0)).setString("Beta two");
    ((TextField) form.get(1)).setString(alpha);
    Midlet.fire("OK");
    Midlet.current(List.class);
    // Reopening the entry and cancelling proves Cancel drops the edit: the title stays "Beta two".
    form = edit(list, n - 1);
    ((TextField) form.get(0)).setString("Dropped");
    Midlet.fire("Cancel");
    Midlet.current(List.class);
    assertEquals("Beta two", list.getString(n - 1));
    list.setSelectedIndex(n - 2, true);
    Midlet.fire("Delete");
    assertEquals(n - 1, list.size());
    // Deleting Alpha at n - 2 moves "Beta two" up into its place, now pointing at the alpha URL.
    assertEquals("Beta two", list.getString(n - 2));

    list.setSelectedIndex(n - 2, true);
    Midlet.fire("Go");
    BrowserCanvas browser = Midlet.loaded();
    assertEquals(alpha, browser.getCurrentUrl());
    bookmarks();
    Midlet.fire("Back");
    // Back from the list must return to the very canvas that was showing, not a new one.
    assertSame(browser, Midlet.current(BrowserCanvas.class));

    Midlet.restart();
    // After a restart an alert comes first and is dismissed with OK.
    Midlet.fire("OK");
    list = bookmarks();
    assertEquals(n - 1, list.size());
    assertEquals("Beta two", list.getString(n - 2));
    list.setSelectedIndex(n - 2, true);
    List selected = list;
    // SELECT_COMMAND is what the list sends when an entry is picked directly. It is run on the
    // event thread, as the device does, and must open the entry just as Go does.
    Midlet.onEventThread(() -> Midlet.access().commandAction(List.SELECT_COMMAND, selected));
    assertEquals(alpha, Midlet.loaded().getCurrentUrl());

    list = bookmarks();
    while (list.size() > 0) {
      // Every non-empty list offers Go, Edit and Delete; once the last entry is gone, only Back
      // and New are left.
      assertTrue(Midlet.labels(list).matches(".*Go.*") && Midlet.labels(list).matches(".*Edit.*Delete.*"));
      list.setSelectedIndex(0, true);
      Midlet.fire("Delete");
    }
    assertEquals("Back,New", Midlet.labels(list));
    Midlet.restart();
    Midlet.fire("OK");
    // The second restart proves that the deletions were stored as well.
    assertEquals(0, bookmarks().size());
  }

  @Test
  public void aBlankTitleBecomesUntitledAndALongPageTitleIsCutTo30() {
    List list = bookmarks();
    Midlet.fire("New");
    Form form = Midlet.current(Form.class);
    assertEquals("", ((TextField) form.get(0)).getString());
    assertEquals("http://", ((TextField) form.get(1)).getString());
    ((TextField) form.get(0)).setString("  ");
    Midlet.fire("OK");
    Midlet.current(List.class);
    // A title of only spaces is saved as "Untitled".
    assertEquals("Untitled", list.getString(list.size() - 1));
    Midlet.fire("Back");

    Midlet.open(Midlet.page("/long-title.html", title("A page title that runs on well past thirty characters")));
    Midlet.fire("Add Bookmark");
    // The expected text is the first 30 characters of the page title: the title is cut without
    // adding any mark.
    assertEquals("A page title that runs on well", bookmarks().getString(list.size() - 1));
  }

  @Test
  public void aUrlLongerThanItsFieldsIsKeptWhole() {
    // Builds 600 'q' characters, so the link's URL is far longer than a text field would usually
    // show.
    String query = new String(new char[600]).replace('\0', 'q');
    String link = Midlet.page("/long", title("Long")) + "?" + query;
    Midlet.open(Midlet.page("/to-long.html", "<html><body><a href=\"long?" + query + "\">Long</a></body></html>"));
    Midlet.key((BrowserCanvas) Midlet.current(), javax.microedition.lcdui.Canvas.FIRE);
    assertEquals(link, Midlet.loaded().getCurrentUrl());
    Midlet.fire("URL");
    assertEquals("http://", Midlet.current(TextBox.class).getString());
    Midlet.fire("Cancel");
    Midlet.current(BrowserCanvas.class);
    Midlet.fire("Add Bookmark");
    List list = bookmarks();
    // The bookmark's URL field must hold the whole link, query included.
    assertEquals(link, ((TextField) edit(list, list.size() - 1).get(1)).getString());
    Midlet.fire("Cancel");
    Midlet.current(List.class);
  }
}
