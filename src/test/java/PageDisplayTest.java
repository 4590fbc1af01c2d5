/*
 * Loads small pages and checks both the text laid out on the canvas and the font of the item
 * holding chosen words. Each test starts the MIDlet afresh through the Before method. Midlet.text
 * joins laid-out rows with newlines, so the expected strings show content and line breaks
 * together.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class PageDisplayTest {
  @Before
  public void start() throws Exception {
    Midlet.start();
  }

  /**
   * Reads the private font field of the laid-out item that Midlet.item finds for the given text.
   */
  private static Font font(BrowserCanvas browser, String text) {
    return (Font) Midlet.field(Midlet.item(browser, text), "font");
  }

  @Test
  public void headingsStylesPreAndEntitiesShowAsOnTheirPage() {
    BrowserCanvas browser = Midlet.open(Midlet.page("/display.html", "<html><body><h1>Big</h1><h3>Small</h3>"
        + "<p>Plain <b>bold</b> <i>italic</i> <tt>tele</tt><br>next</p><pre>a  b\nc</pre>"
        + "<p>&lt;&amp;&gt; &copy; &#65;</p></body></html>"));
    // The pre block keeps its double space and newline, br starts a new row, and entities, named
    // and numeric, are decoded, &#65; to A.
    assertEquals("Big\nSmall\nPlain bold italic tele\nnext\na  b\nc\n<&> \u00a9 A", Midlet.text(browser));
    // Heading sizes step down from large for h1 to medium for h3, both bold, while plain paragraph
    // text is small.
    assertEquals(Font.STYLE_BOLD, font(browser, "Big").getStyle());
    assertEquals(Font.SIZE_LARGE, font(browser, "Big").getSize());
    assertEquals(Font.STYLE_BOLD, font(browser, "Small").getStyle());
    assertEquals(Font.SIZE_MEDIUM, font(browser, "Small").getSize());
    assertEquals(Font.STYLE_PLAIN, font(browser, "Plain").getStyle());
    assertEquals(Font.SIZE_SMALL, font(browser, "Plain").getSize());
    assertEquals(Font.STYLE_BOLD, font(browser, "bold").getStyle());
    assertEquals(Font.STYLE_ITALIC, font(browser, "italic").getStyle());
    assertEquals(Font.FACE_MONOSPACE, font(browser, "tele").getFace());
    assertEquals(Font.FACE_MONOSPACE, font(browser, "a  b").getFace());
    assertEquals(Font.FACE_PROPORTIONAL, font(browser, "next").getFace());
  }

  @Test
  public void listsAreMarkedAndNumberedAndIndentedWhenNested() {
    // No li is closed, so each new li or the end of its list has to end the open item.
    BrowserCanvas browser = Midlet.open(Midlet.page("/lists.html", "<html><body><ul><li>apple<li>pear"
        + "<ol><li>one<li>two</ol><li>plum</ul><ol><li>first<li>second</ol></body></html>"));
    // Bullets use *, ordered items count from 1 within each list, a nested list is indented by two
    // no-break spaces, and the second ol restarts at 1.
    assertEquals("* apple\n* pear\n\u00a0\u00a01. one\n\u00a0\u00a02. two\n* plum\n1. first\n2. second",
        Midlet.text(browser));
  }

  @Test
  public void longLinesWrapAndOverLongWordsBreakWithinTheScreen() {
    String words = "a long line of ordinary words that has to wrap around on such a narrow phone screen";
    String word = "Supercalifragilisticexpialidocious-and-then-some-more-letters-to-break";
    BrowserCanvas browser = Midlet.open(Midlet.page("/wrap.html", "<html><body><p>" + words + "</p><p>" + word
        + "</p></body></html>"));
    String text = Midlet.text(browser);
    // The long word is the last paragraph, so every row from the one holding Super onward belongs
    // to it; joining them with nothing must give the word back, so breaking it neither loses nor
    // adds characters.
    String[] wordRows = text.substring(text.indexOf("Super")).split("\n");
    assertTrue(wordRows.length > 1);
    assertEquals(word, String.join("", wordRows));
    // The sentence with its row breaks turned back into spaces must equal the original, so
    // ordinary text wraps only at spaces.
    assertEquals(words, text.substring(0, text.indexOf("\nSuper")).replace('\n', ' '));
    // Every laid-out item must end at or before the canvas's right edge.
    for (Object line : (java.util.Vector<?>) Midlet.field(browser, "lines")) {
      assertTrue(((Item) line).x + ((Item) line).getWidth() <= browser.getWidth());
    }
  }
}
