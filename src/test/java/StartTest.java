/*
 * Checks start-up: an alert warning of the Lite version, then the splash form with its title text
 * and its six commands in order. Pausing and resuming while the URL box shows must not bring the
 * splash back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void liteWarningThenSplashWithItsCommandsAndNoSplashOnResume() throws Exception {
    Midlet.start();
    Alert warning = Midlet.current(Alert.class);
    assertTrue(warning.getString().startsWith("This is a Lite version of WebViewer"));
    Midlet.fire("OK");
    Form splash = Midlet.current(Form.class);
    assertEquals("ExampleMobile\nWebViewer Lite 1.5.1", ((StringItem) splash.get(0)).getText());
    assertEquals("URL,Bookmarks,User's Guide,About,Exit,Register", Midlet.labels(splash));

    Midlet.fire("URL");
    Midlet.current(TextBox.class);
    // pauseApp then startApp act as the device suspending and resuming the MIDlet.
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    assertNotSame(splash, Midlet.current());
  }
}
