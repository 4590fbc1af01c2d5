/*
 * Checks that an https URL, a reply the tokenizer rejects and a refused connection each show an
 * alert with a fixed message. An error that arrives while another screen is shown waits until the
 * browser is back.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ErrorsTest {
  /**
   * Dismissing the alert with OK must lead back to a loaded browser page.
   */
  private static void assertAlertReturnsToThePage(String message) {
    assertEquals(message, Midlet.current(Alert.class).getString());
    Midlet.fire("OK");
    Midlet.loaded();
  }

  @Test
  public void httpsUnreadableRepliesAndConnectionErrorsShowAlertsAlsoWhenTheyCameWhileHidden() throws Exception {
    // the test's own proxy answers markup that HtmlTokenizer can't read
    HttpServer proxy = Midlet.proxy("<html><body><b>bold</i></body></html>", null);
    Midlet.start();
    Midlet.enter("https://secure.example/");
    assertAlertReturnsToThePage("HTTPS is not supported");
    Midlet.enter("http://127.0.0.1/unreadable.html");
    assertAlertReturnsToThePage("unexpected error");

    // The gate holds the reply so that the bookmark list can be opened while the load is still
    // running.
    Midlet.gate = new CountDownLatch(1);
    Midlet.enter("http://127.0.0.1/unreadable.html");
    BrowserCanvas browser = Midlet.current(BrowserCanvas.class);
    Midlet.fire("Bookmarks");
    List bookmarks = Midlet.current(List.class);
    Midlet.gate.countDown();
    Midlet.waitUntil("the load to fail", () -> Midlet.field(browser, "status") == "Done loading");
    // The pause leaves time for a wrongly timed alert to appear; the list must still be the
    // current screen.
    Thread.sleep(200);
    assertSame(bookmarks, Midlet.current());
    Midlet.fire("Back");
    assertAlertReturnsToThePage("unexpected error");

    // Stopping the proxy makes the next load fail, which must show "Connection refused".
    proxy.stop(0);
    Midlet.enter("http://127.0.0.1/any.html");
    assertAlertReturnsToThePage("Connection refused");
  }
}
