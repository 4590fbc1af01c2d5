/*
 * Feeds markup strings to HtmlTokenizer and checks the tokens it returns. The tests cover entity
 * expansion in text and attribute values, self-closing tags, either quote around values, and an
 * IOException on mismatched end tags.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class HtmlTokenizerTest {
  /** The tokens of the markup: <tag>, </tag> or the text, each followed by '|'. */
  private static String tokens(String markup) throws IOException {
    HtmlTokenizer tk = new HtmlTokenizer(new StringReader(markup));
    StringBuilder s = new StringBuilder();
    // next() is called until END_DOCUMENT. Its type picks the format, and any other token is read
    // with getText.
    for (int type; (type = tk.next()) != HtmlTokenizer.END_DOCUMENT;) {
      s.append(type == HtmlTokenizer.START_TAG ? "<" + tk.getTagName() + ">"
          : type == HtmlTokenizer.END_TAG ? "</" + tk.getTagName() + ">" : tk.getText()).append('|');
    }
    return s.toString();
  }

  @Test
  public void entitiesExpandInTextAndAttributeValues() throws IOException {
    // Named entities and the numeric references &#233; and &#65; are all expanded inside one text
    // token.
    assertEquals("<p>|x <>&\"\u00e9A y|</p>|", tokens("<p>x &lt;&gt;&amp;&quot;&#233;&#65; y</p>"));
    HtmlTokenizer tk = new HtmlTokenizer(new StringReader("<a href=\"?a=1&amp;b=&#233;\">"));
    tk.next();
    assertEquals("?a=1&b=\u00e9", tk.getAttribute("href"));
  }

  @Test
  public void aSelfClosedTagIsFollowedByItsEndTag() throws IOException {
    // A self-closed tag yields a start token followed at once by its end token.
    assertEquals("<p>|a|<br>|</br>|b|</p>|", tokens("<p>a<br/>b</p>"));
  }

  @Test
  public void attributeValuesTakeEitherQuote() throws IOException {
    HtmlTokenizer tk = new HtmlTokenizer(new StringReader("<input name='one' value=\"two words\"/>"));
    assertEquals(HtmlTokenizer.START_TAG, tk.next());
    assertEquals("one", tk.getAttribute("name"));
    assertEquals("two words", tk.getAttribute("value"));
    // An attribute the tag lacks gives null.
    assertNull(tk.getAttribute("type"));
  }

  @Test(expected = IOException.class)
  public void aMismatchedEndTagFails() throws IOException {
    // </b> arrives while <i> is still open, so the tokenizer throws.
    tokens("<b><i>x</b></i>");
  }
}
