/*
 * Reads markup from a Reader one token at a time: callers call next() repeatedly and, by the
 * returned type, read getTagName, getAttribute or getText for that token. Characters pass through
 * advance(), which keeps a current character and a one-character lookahead refilled from a
 * 128-char buffer. Text and attribute values collect in a growable textBuf. Open tag names sit on
 * a stack so that each end tag must match the innermost open tag, and any mismatch or malformed
 * tag throws IOException.
 */
import java.io.IOException;
import java.io.Reader;

/*
 * A minimal non-validating pull tokenizer for HTML-like markup.  It returns
 * start tags, end tags and text, expanding entity references in text and
 * attribute values.
 */
class HtmlTokenizer {
  
  /**
   * These are the token types next() returns, and ENTITY is reported as TEXT. The numeric order
   * matters, because next() joins tokens whose kind is TEXT or above.
   */
  static final int END_DOCUMENT = 1;
  static final int START_TAG = 2;
  static final int END_TAG = 3;
  static final int TEXT = 4;
  static final int ENTITY = 6;
  
  
  /* The stack of open tag names, used to check end tags. */
  private String[] openTags = new String[4];
  /**
   * The number of names in openTags; each end tag pops one.
   */
  private int stackDepth;
  
  /* The input. */
  private Reader reader;
  
  /* The input buffer. */
  private char[] inBuf = new char[128];
  /**
   * inPos is the next unread slot of inBuf, and inLen is how many chars the last read filled.
   */
  private int inPos, inLen;
  
  /* End of input, the number of characters read, and the current and next
   * character. */
  private boolean eof;
  private int charCount, current, lookahead;
  
  /* A buffer for the textual value of the current token. */
  private char[] textBuf = new char[128];
  private int textLen;
  
  /* The type of the token that has just been read. */
  private int tokenType;
  
  
  /* The text of the current token, built on demand. */
  private String allText;
  
  /* Whether the text read so far is whitespace only. */
  private boolean blank;
  
  /* The name of the current tag. */
  private String tagName;
  
  /* True if the current tag was an empty element (ended with "/>"). */
  private boolean pendingSelfClose;
  
  /* The attributes of the current tag as name/value pairs. */
  private int attrCount;
  /**
   * Each name is at an even index and its value at the next odd index.
   */
  private String[] attrs = new String[16];
  
  
  
  
  /* Move one step forward, returning the character that was current. */
  private final int advance() throws IOException {
    // The returned char is the one being consumed; current takes the lookahead, and the lookahead
    // is refilled from inBuf.
    int chr = current;
    
    current = lookahead;
    // eof turns true only once the -1 lookahead has moved into current, so the last real character
    // is still returned first.
    if (current == -1) {
      eof = true;
      return chr;
    }
    
    charCount++;
    
    if (inPos >= inLen) {
      // A read that returns zero or fewer chars, including -1 at end of stream, makes -1 the
      // lookahead.
      inLen = reader.read(inBuf, 0, inBuf.length);
      if (inLen <= 0) {
        lookahead = -1;
        return chr;
      }
      inPos = 0;
    }
    
    lookahead = inBuf[inPos++];
    return chr;
  }
  
  
  private final void fail() throws IOException {
    throw new IOException("unexpected error");
  }
  
  
  /* Append a character to textBuf, growing it if needed.  Zero is
   * skipped. */
  private final void appendChar(int codepoint) {
    // A zero is dropped, so a numeric reference to 0 adds nothing to the text.
    if (codepoint == 0) {
      return;
    }
    
    if (textLen == textBuf.length) {
      // Grows by about a third plus four: a full 128-char buffer becomes 512 / 3 + 4 = 174 chars.
      char[] t = new char[(textLen << 2) / 3 + 4];
      System.arraycopy(textBuf, 0, t, 0, textLen);
      textBuf = t;
    }
    textBuf[textLen++] = (char)codepoint;
  }
  
  
  /* Read the next char and raise an exception if it doesn't match the
   * specified value. */
  private final void expect(char c) throws IOException {
    if (advance() != c) {
      fail();
    }
  }
  
  
  /* Advance past whitespace and control characters. */
  private final void skipWhitespace() throws IOException {
    while (!eof && current <= 32) {
      advance();
    }
  }
  
  
  /* Build a String from the chars in the textBuffer starting at offset and up
   * to textLen.  textLen is then restored to offset. */
  private final String takeText(int offset) {
    // Callers save textLen as offset before appending, so an attribute value can be taken out
    // without disturbing text gathered earlier.
    String s = new String(textBuf, offset, textLen - offset);
    textLen = offset;
    return s;
  }
  
  
  /* Read a name starting with a letter, underscore or colon and continuing
   * with letters, digits, underscores, hyphens, colons and periods. */
  private final String readName() throws IOException {
    int offset = textLen;
    
    // Fails unless the name starts with a letter, '_' or ':', so a '!' after '<' throws
    // IOException.
    int c = current;
    if ((c < 'a' || c > 'z') &&
        (c < 'A' || c > 'Z') &&
        (c != '_') && (c != ':')) {
      fail();
    }
    do {
      appendChar(advance());
      c = current;
    } while ((c >= 'a' && c <= 'z') ||
        (c >= 'A' && c <= 'Z') ||
        (c >= '0' && c <= '9') ||
        (c == '_') || (c == '-') ||
        (c == ':') || (c == '.'));
    
    return takeText(offset);
  }
  
  
  /* Determine the type of token that starts at the current char. */
  private final int tokenKind() {
    // Decided from current and lookahead alone, without consuming any input.
    switch (current) {
      case -1:
        return END_DOCUMENT;
        
      case '<':
        switch (lookahead) {
          // Any '<' not followed by '/' counts as a start tag.
          case '/':
            return END_TAG;
          default:
            return START_TAG;
        }
        
      case '&':
        return ENTITY;
        
      default:
        return TEXT;
    }
  }
  
  
  /* Ensure that an array holds at least reqLen elements, growing it with
   * room for 16 more. */
  private static final String[] grow(String[] src, int reqLen) {
    // Example: storing an eighth attribute asks for 18 slots, and the 16-slot array becomes 34
    // slots.
    if (src.length >= reqLen) {
      return src;
    }
    String[] dst = new String[reqLen + 16];
    System.arraycopy(src, 0, dst, 0, src.length);
    return dst;
  }
  
  
  /* Read an entity reference and append its value to textBuf.  Returns
   * whether the value is whitespace only. */
  final boolean readEntity() throws IOException {
    // Skips the '&', collects chars up to ';' and then skips the ';'; at end of input the name
    // runs to the end.
    advance();
    
    int offset = textLen;
    while (!eof && current != ';') {
      appendChar(advance());
    }
    String name = takeText(offset);
    advance();
    boolean flag;
    
    if (name.charAt(0) == '#') {
      // The part after '#' is parsed as decimal, so any other form, such as a hex reference, makes
      // parseInt throw NumberFormatException out of next().
      int ch = Integer.parseInt(name.substring(1));
      if (ch > 0xFFFF) {
        // A code point above 0xFFFF goes in as its UTF-16 surrogate pair.
        appendChar(0xD7C0 + (ch >> 10));
        ch = 0xDC00 + (ch & 0x3FF);
      }
      appendChar(ch);
      // Only the code point itself decides whether the text is blank: 32 or below counts as
      // whitespace.
      return ch <= 32;
      
    }
    
    /* Unknown entities are kept as their name. */
    if ("amp".equals(name)) {
      name = "&";
    } else if ("quot".equals(name)) {
      name = "\"";
    } else if ("gt".equals(name)) {
      name = ">";
    } else if ("lt".equals(name)) {
      name = "<";
    }
    
    // The result stays whitespace-only unless the expanded text has a char above 32.
    flag = true;
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (ch > 32) {
        flag = false;
      }
      appendChar(ch);
    }
    
    return flag;
  }
  
  
  /* Read text up to the given delimiter, expanding entities; a space
   * delimiter also stops at any whitespace or '>'.  Returns whether the text
   * was whitespace only. */
  private final boolean readUntil(int c) throws IOException {
    boolean blank = true;
    int chr = current;
    // With a space delimiter the text stops at whitespace or '>'; with a quote or '<' it stops
    // only at that char or at end of input.
    while (!eof &&
        chr != c &&
        (c != ' ' || (chr > 32 && chr != '>'))) {
      if (chr == '&') {
        // An entity that expands to non-whitespace marks the text as not blank.
        if (!readEntity()) {
          blank = false;
        }
      } else {
        if (chr > 32) {
          blank = false;
        }
        appendChar(advance());
      }
      chr = current;
    }
    return blank;
  }
  
  
  
  
  HtmlTokenizer(Reader reader) throws IOException {
    this.reader = reader;
    // The first two chars come straight from the reader; inBuf starts empty, so the first advance
    // fills it.
    current = reader.read();
    lookahead = reader.read();
    eof = current == -1;
    // Counts from 1 because current already holds the first character.
    charCount = 1;
  }
  
  
  /* Return the current character number. */
  int getCharCount() {
    return charCount;
  }
  
  
  /* Return the text of the current token. */
  String getText() {
    if (allText == null) {
      // takeText(0) empties textBuf, so the text is cached in allText for repeat calls until
      // next() clears it.
      allText = takeText(0);
    }
    return allText;
  }
  
  
  String getTagName() {
    return tagName;
  }
  
  
  /* Return the value of the attribute with the given name, or null if it
   * doesn't exist.  If the same name occurs multiple times as an attribute,
   * the *last* value is returned. */
  String getAttribute(String name) {
    // Searches the pairs from last to first: with three attributes it checks name slots 4, 2 and
    // then 0.
    int index = (attrCount << 1) - 2;
    while (index >= 0) {
      if (attrs[index].equals(name)) {
        return attrs[index + 1];
      }
      index -= 2;
    }
    return null;
  }
  
  
  /* Read and return the type of the next token.  Consecutive text and
   * entities are joined into one TEXT token. */
  int next() throws IOException {
    
    /* An empty element is followed by an end tag. */
    if (pendingSelfClose) {
      // No input is read here and tagName keeps its start-tag value, so "<br/>" yields a matching
      // END_TAG for br.
      tokenType = END_TAG;
      pendingSelfClose = false;
      stackDepth--;
      return tokenType;
    }
    
    // The text buffer and the whitespace flag start afresh for each token.
    textLen = 0;
    blank = true;
    
    // Loops while the token just read is text and the next one is text or an entity, joining them;
    // tags and END_DOCUMENT return after one pass.
    do {
      attrCount = 0;
      tagName = null;
      allText = null;
      tokenType = tokenKind();
      
      switch (tokenType) {
        
        case START_TAG:
          
          /* Skip the '<', read the tag name and push it. */
          advance();
          tagName = readName();
          // The stack grows as needed, so nesting depth has no fixed limit.
          openTags = grow(openTags, stackDepth + 1);
          openTags[stackDepth++] = tagName;
          
          /* Parse the attributes, if any. */
          for (;;) {
            skipWhitespace();
            int c = current;
            
            if (c == '/') {
              // The empty element still returns START_TAG now, and the next call reports its
              // END_TAG.
              pendingSelfClose = true;
              advance();
              skipWhitespace();
              expect('>');
              break;
            } else if (c == '>') {
              advance();
              break;
            } else if (c == -1) {
              fail();
            }
            
            /* Read and store the name of the attribute. */
            String aname = readName();
            if (aname.length() == 0) {
              fail();
            }
            
            skipWhitespace();
            expect('=');
            skipWhitespace();
            
            c = advance();
            // Only single- or double-quoted values are accepted; anything else throws IOException.
            if (c != '\'' && c != '"') {
              fail();
              c = ' ';
            }
            int at = attrCount++;
            // Makes room for this pair plus one more.
            attrs = grow(attrs, (at << 1) + 4);
            attrs[at << 1] = aname;
            
            /* Read the value into textBuf. */
            int offset = textLen;
            // Reads the value up to the matching quote, expanding entities on the way.
            readUntil(c);
            attrs[(at << 1) + 1] = takeText(offset);
            
            /* Skip the closing quote. */
            if (c != ' ') {
              advance();
            }
          }
          
          break;
          
        case END_TAG:
          // The two advances skip "</".
          advance();
          advance();
          tagName = readName();
          
          /* The end tag must match the last open tag. */
          if (stackDepth == 0) {
            // An end tag with nothing open, or one that names a different tag from the innermost
            // open one, throws IOException.
            fail();
          } else if (!tagName.equals(openTags[--stackDepth])) {
            fail();
          }
          skipWhitespace();
          expect('>');
          break;
          
        case TEXT:
          // blank stays true only while every joined piece is whitespace.
          blank &= readUntil('<');
          break;
          
        case ENTITY:
          blank &= readEntity();
          // Reported as TEXT so that it merges with the text around it.
          tokenType = TEXT;
          break;
          
      }
    } while (tokenType > TEXT ||
        (tokenType == TEXT && tokenKind() >= TEXT));
    
    // A tag always leaves blank false, so it only ever reports blank text.
    blank &= tokenType == TEXT;
    return tokenType;
  }
}
