import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ClientIdTest {
  @Test
  public void theClientIdIsKeptAndSentAfterARestartAndTheSessionCookieIsSentBack() throws Exception {
    Midlet.start();
    String first = Midlet.page("/first.html", "<html><body><p>First</p></body></html>");
    String second = Midlet.page("/second.html", "<html><body><p>Second</p></body></html>");
    BrowserCanvas browser = Midlet.open(first);
    String id = browser.clientId;
    assertNotNull(id);
    Midlet.open(second);
    // the stand-in fetched with the session of the first page: the JSESSIONID came back to it
    assertEquals("visited=/first.html", Midlet.headers.getFirst("Cookie"));
    assertEquals(id, browser.clientId);

    Midlet.restart();
    assertTrue(Midlet.current() instanceof Alert);
    browser = Midlet.open(first);
    // sent again, so the stand-in gave no new one
    assertEquals(id, browser.clientId);
    assertTrue(Midlet.labels(browser).contains("Register"));
  }
}
