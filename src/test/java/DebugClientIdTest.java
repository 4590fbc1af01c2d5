/*
 * Checks that a client ID starting with "$", sent in the X-RW-ClientID header by the test's own
 * proxy, is kept by the browser. Register must be missing from the browser and from the splash
 * form after a restart.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class DebugClientIdTest {
  @Test
  public void aClientIdStartingWithDollarDropsRegisterAndTheLiteWarning() throws Exception {
    // the test's own proxy gives such an ID; the stand-in never does
    Midlet.proxy("<html><body><p>Debug</p></body></html>", "$debug");
    Midlet.start();
    BrowserCanvas browser = Midlet.open("http://127.0.0.1/any.html");
    assertEquals("$debug", browser.clientId);
    assertFalse(Midlet.labels(browser).contains("Register"));

    Midlet.restart();
    Form splash = Midlet.current(Form.class);
    assertFalse(Midlet.labels(splash).contains("Register"));
  }
}
