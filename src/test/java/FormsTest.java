/*
 * Drives a page of two forms with the keypad and checks the request each submit sends to the page
 * server. Further tests cover the reset button, selects with no selection, and the layout after an
 * image button. The trailing comments in FORMS give the focus index of each control: the radios
 * are 5 and 6, the multiple select 8, and the second form's text field and submit 14 and 15.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class FormsTest {
  private static final String FORMS = "<html><body><form action=\"answer\" method=\"get\">"
      + "<input name=\"user\" value=\"bob\"><input type=\"password\" name=\"pw\">" // controls 0, 1
      + "<textarea name=\"note\">hello</textarea>" // 2
      + "<input type=\"checkbox\" name=\"cb\" value=\"yes\" checked><input type=\"checkbox\" name=\"cb2\">" // 3, 4
      + "<input type=\"radio\" name=\"color\" value=\"red\" checked><input type=\"radio\" name=\"color\" value=\"blue\">"
      + "<select name=\"size\"><option>S<option selected>M<option>L</select>" // 7
      + "<select name=\"tags\" multiple><option value=\"a\">A<option value=\"b\" selected>B<option value=\"c\">C</select>"
      + "<input type=\"hidden\" name=\"h\" value=\"secret\"><input value=\"nameless\">" // 9
      + "<input type=\"submit\" name=\"go\" value=\"Send\"><input type=\"image\" name=\"img\" alt=\"Img\">" // 10, 11
      + "<button name=\"btn\" value=\"bv\">Button</button><input type=\"reset\"></form>" // 12, 13
      + "<form action=\"answer\" method=\"post\"><input name=\"q\" value=\"post value\"><input type=\"submit\"></form>"
      + "</body></html>";
  /**
   * DEFAULTS is what the first form sends untouched: the empty password, unchecked cb2, the
   * nameless input and the buttons are left out.
   */
  private static final String DEFAULTS = "user=bob&pw=&note=hello&cb=yes&color=red&size=M&tags=b&h=secret";

  private BrowserCanvas browser;

  @Before
  public void openTheForms() throws Exception {
    Midlet.start();
    Midlet.page("/answer", "<html><body><p>Received</p></body></html>");
    browser = Midlet.open(Midlet.page("/forms.html", FORMS));
  }

  /** Steps to the page's control and fires it, as the keypad does. */
  private void activate(int control) {
    // Moves focus one step per key toward the control. The cap of 40 steps ends the loop even if
    // the control is never reached.
    for (int i = 0, at; i < 40 && (at = (Integer) Midlet.field(browser, "selectedIndex")) != control; i++) {
      Midlet.key(browser, at < control ? Canvas.DOWN : Canvas.UP);
    }
    Midlet.key(browser, Canvas.FIRE);
  }

  private void type(int control, String text, String command) {
    activate(control);
    // A text control opens a TextBox, and the typed text is kept only when OK is picked.
    Midlet.current(TextBox.class).setString(text);
    Midlet.fire(command);
    Midlet.current(BrowserCanvas.class);
  }

  private void choose(int control, int option, String command) {
    activate(control);
    // A select opens a List: the option is marked, then OK keeps the choice and Cancel drops it.
    Midlet.current(List.class).setSelectedIndex(option, true);
    Midlet.fire(command);
    Midlet.current(BrowserCanvas.class);
  }

  private String submit(int control) {
    activate(control);
    Midlet.loaded();
    assertEquals("Received", Midlet.text(browser));
    String received = Midlet.received;
    // Back reloads the form page, so the next submit starts again from the defaults, as the
    // assertions after the first submit show.
    Midlet.fire("Back");
    Midlet.loaded();
    return received;
  }

  @Test
  public void formsSendWhatABrowserSendsAndTheAnswerShows() {
    type(0, "bobby", "OK");
    activate(1);
    assertEquals(TextField.PASSWORD, Midlet.current(TextBox.class).getConstraints() & TextField.PASSWORD);
    Midlet.current(TextBox.class).setString("pw");
    Midlet.fire("OK");
    Midlet.current(BrowserCanvas.class);
    type(2, "dropped", "Cancel");
    activate(3);
    activate(4);
    activate(6);
    choose(7, 0, "Cancel");
    choose(7, 2, "OK");
    choose(8, 2, "OK");
    // Trace: the user and pw fields take the typed text, and note stays "hello" after Cancel.
    // Toggling cb drops it, and cb2 sends "on" since it has no value. Blue clears red. Size takes
    // L. Tags keeps b and adds c, so tags appears twice. Only the fired submit adds go=Send.
    assertEquals("GET /answer?user=bobby&pw=pw&note=hello&cb2=on&color=blue&size=L&tags=b&tags=c&h=secret&go=Send\n",
        submit(10));
    // The image button adds its name with ".x" and ".y" coordinates, both 0 here.
    assertEquals("GET /answer?" + DEFAULTS + "&img.x=0&img.y=0\n", submit(11));
    assertEquals("GET /answer?" + DEFAULTS + "&btn=bv\n", submit(12));
    type(14, "post value 2", "OK");
    // POST sends the path without a query and puts the fields in the body, with spaces as '+'.
    assertEquals("POST /answer\nq=post+value+2", submit(15));
  }

  @Test
  public void resetRestoresEveryDefault() {
    type(0, "bobby", "OK");
    activate(3);
    activate(6);
    choose(7, 2, "OK");
    choose(8, 0, "OK");
    // Control 13 is the reset input; the submit that follows must send the defaults plus go=Send.
    activate(13);
    assertEquals("GET /answer?" + DEFAULTS + "&go=Send\n", submit(10));
  }

  @Test
  public void aSingleSelectWithNoneSelectedSendsItsFirstOptionAMultipleOneAndAnEmptyOneNothing() {
    browser = Midlet.open(Midlet.page("/selects.html", "<html><body><form action=\"answer\">"
        + "<select name=\"one\"><option>A<option>B</select><select name=\"many\" multiple><option>X</select>"
        + "<select name=\"none\"></select><input type=\"submit\"></form></body></html>"));
    // The three selects take controls 0 to 2, so 3 is the submit. Only the single select sends a
    // value, its first option.
    assertEquals("GET /answer?one=A\n", submit(3));
  }

  @Test
  public void textAfterAnImageButtonFollowsItsLabel() {
    browser = Midlet.open(Midlet.page("/image.html", "<html><body><form action=\"answer\">AB "
        + "<input type=\"image\" alt=\"Img\">CD</form></body></html>"));
    TextItem label = Midlet.item(browser, "Img");
    // The text "CD" must begin one pixel to the right of the image button's label.
    assertEquals(label.x + label.getWidth() + 1, Midlet.item(browser, "CD").x);
  }
}
