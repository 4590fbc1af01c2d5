/*
 * Fetches a web page through a proxy and lays its content out into a list of positioned items and
 * clickable hit areas for a browser canvas. run() posts an XML request naming the page URL to the
 * proxy and stores any session cookie or client ID the reply carries. It then hands an XML reply
 * to parse(), which tokenizes it and turns tags and text into layout changes. Layout goes through
 * layoutText, addTextField, newLine and raiseLineHeight, which share cursorX, cursorY, lineHeight
 * and the current font. The items, hitAreas and anchors collections belong to the caller and are
 * filled in place. The volatile cancelled flag is checked between steps, and setStatus reports
 * progress to the host canvas until the load is cancelled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/** PageLoader.
 * This class loads a web page given by URL through the proxy server and
 * lays out its content into a list of items (model).
 */

class PageLoader
        implements Runnable {
    /** Request header "User-Agent" for this client */
    private static final String USER_AGENT = "SampleBrowser/1.5.1L " + System.getProperty("microedition.platform");

    /** The product code and version for the "vid" and "ver" attributes of "req" */
    private static final String PRODUCT_CODE        = "88";
    private static final String PRODUCT_VERSION     = "1.5.1L";

    /** Request header "Accept-Language" for this client */
    private static String acceptLanguage = System.getProperty("microedition.locale");

    /** Proxy server that every request is posted to; the system property "webviewer.proxy" sets another */
    private static String proxyUrl = System.getProperty("webviewer.proxy");

    /** Value sent as the "l" attribute of the "display" element */
    final private static int PAGE_WIDTH = 22000;

    /**
     * Layout width in pixels, copied from the host canvas. Text wraps against it, and field and
     * drop-down widths are capped by it.
     */
    private int pageWidth;

    /**
     * Canvas height copied in the constructor. Here it is only sent to the proxy in the "display"
     * element; layout never reads it.
     */
    private int pageHeight;

    /** Browser canvas component */
    private BrowserCanvas host;

    /** Current URL */
    private String url;

    /** POSTDATA to send in request */
    private String body;

    /** Referer to send in request, or null */
    private String referer;

    /** Flag to send no-cache  fields */
    private boolean noCache;

    /** Stop flag */
    volatile boolean cancelled = false;

    /** Current progress value */
    private int progress = 0;

    /** Current status message */
    private String status = "Contacting server";

    /** Page content list */
    private Vector items;

    /** Hit area list (array) */
    private Vector hitAreas;

    /** Collection of anchor names */
    private Hashtable anchors;

    /** Page load count */
    private int loadCount = 0;

    /** Current text insertion x-position */
    private int cursorX = 0;

    /** Current text insertion y-position */
    private int cursorY = 0;

    /** Font stack for formatting */
    private Stack fontStack;

    /** Current font for layout */
    private Font font;

    /** Current line height for layout */
    private int lineHeight;


    static {
        // When the system property is absent, every request goes to the built-in default proxy
        // address.
        if (proxyUrl == null) {
            proxyUrl = "http://203.0.113.10/Web/";
        }
        // Append the generic language as a lower-priority alternative.
        if (acceptLanguage != null && acceptLanguage.length() > 2) {
            // For example, the locale "en-US" becomes "en-US, en;q=0.5". A two-letter locale such
            // as "en" is sent unchanged.
            acceptLanguage = acceptLanguage + ", " + acceptLanguage.substring(0, 2) + ";q=0.5";
        }
    }

    /** Initializes the loader thread.
     * @param currentUrl page to load
     * @param referer URL of previous page (for the "ref" attribute),
     * or null if none
     * @param reload true to send the "noCache" attribute
     */
    PageLoader(BrowserCanvas host, String currentUrl, String body, String referer,
            boolean reload, Vector items, Vector hitAreas, Hashtable anchors) {
        // The collections are kept by reference and not copied, so the canvas sees items and hit
        // areas appear while parsing is still running.
        this.host = host;
        this.url = currentUrl;
        this.body = body;
        this.referer = referer;
        this.noCache = reload;
        this.items = items;
        this.hitAreas = hitAreas;
        this.anchors = anchors;
        // Layout starts in small plain proportional text, the same font that a heading end tag
        // restores.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Take the page size from the canvas
        pageWidth = host.width;
        // The size is read once here, so a later canvas resize does not change the layout of this
        // load.
        pageHeight = host.canvasHeight;

        // lineHeight is the height of the line being built; newLine moves cursorY down by this
        // amount.
        lineHeight = font.getHeight();
    }

    /** Fetches the page. */

    public void run() {
        // Extract the anchor name, if any, from the given URL
        String targetAnchor = null;
        // origUrl keeps the fragment, so the host is given the full URL even though the fragment
        // is never sent to the proxy.
        String origUrl = url;
        // For "page.html#top", targetAnchor becomes "top" and url becomes "page.html".
        int anchorPos = url.indexOf('#');
        if (anchorPos >= 0) {
            targetAnchor = url.substring(anchorPos + 1);
            url = url.substring(0, anchorPos);
        }
        HttpConnection conn = null;
        InputStream in = null;
        OutputStreamWriter out = null;
        try {
            // HTTPS is refused before any connection opens; the exception is caught below and
            // reported through setStatus with the current status text.
            if (url.toLowerCase().startsWith("https:")) {
                throw new IOException("HTTPS is not supported");
            }

            setStatus("Contacting server", 0, null);
            // The connection always goes to the proxy. The page URL travels inside the XML body,
            // not in the connection address.
            conn = (HttpConnection) Connector.open(proxyUrl);

            conn.setRequestMethod(HttpConnection.POST);
            // A session ID stored from an earlier reply's Set-Cookie header is sent back as the
            // JSESSIONID cookie.
            if (host.sessionId != null) {
                conn.setRequestProperty("Cookie", "JSESSIONID=" + host.sessionId);
            }
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Accept", "text/xml");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (acceptLanguage != null) {
                conn.setRequestProperty("Accept-Language", acceptLanguage);
            }
            // The client ID comes from an earlier reply's X-RW-ClientID header, which this method
            // stores further down.
            String clientId = host.clientId;
            if (clientId != null) {
                conn.setRequestProperty("X-RW-ClientID", clientId);
            }

            // Yield to other threads, then stop if cancelled. The return still runs the finally
            // block, which closes the connection.
            Thread.yield();
            if (cancelled) {
                return;
            }

            // Post the request
            out = new OutputStreamWriter(conn.openOutputStream());

            // The request has this shape: req with vid and ver attributes, containing uri,
            // display, an optional caller body, then the closing tag.
            out.write("<req vid=\"" + PRODUCT_CODE + "\" ver=\"" + PRODUCT_VERSION + "\">");
            out.write("<uri");
            if (referer != null) {
                // The referer sits in an attribute value, so double quotes are escaped too. The
                // URL is element content, so quotes are left as they are.
                out.write(" ref=\"" + escapeXml(referer, true) + '"');
            }
            if (noCache) {
                out.write(" noCache=\"1\"");
            }
            out.write('>' + escapeXml(url, false) + "</uri>");

            out.write("<display width=\"" + pageWidth + "\" height=\"" + pageHeight +
                    "\" l=\"" + PAGE_WIDTH + "\" cookies=\"1\"/>");

            // The body is written as given, without escaping, so the caller must supply
            // well-formed XML. The field is cleared afterwards, so the loader no longer holds the
            // string.
            if (body != null) {
                out.write(body);
                body = null;
            }

            out.write("</req>");
            // Closing the writer ends the request body before the reply stream is opened.
            out.close();

            Thread.yield();
            if (cancelled) {
                return;
            }

            // The first phase is marked complete at 100 before the next phase starts at 0.
            setStatus("Contacting server", 100, null);
            setStatus("Waiting for reply", 0, null);

            in = conn.openInputStream();

            Thread.yield();
            if (cancelled) {
                return;
            }

            // Check for cookies
            String cookies = conn.getHeaderField("Set-Cookie");
            if (cookies != null) {
                String cookieName = "JSESSIONID=";
                // For "JSESSIONID=abc123; Path=/" the stored ID is "abc123". With no ';' after the
                // name, the rest of the header is taken. Only the one header value returned by
                // getHeaderField is checked.
                int start = cookies.indexOf(cookieName);
                if (start != -1) {
                    int end = cookies.indexOf(';', start);
                    if (end == -1) {
                        host.sessionId = cookies.substring(start + cookieName.length());
                    } else {
                        host.sessionId = cookies.substring(start + cookieName.length(), end);
                    }
                }
            }

            // Check for persistent client ID
            String newClientId = conn.getHeaderField("X-RW-ClientID");
            // A new client ID is stored in the "clientID" record store, encoded with writeUTF. It
            // is then reused on later requests through host.clientId.
            if (newClientId != null) {
                RecordStore db = null;
                ByteArrayOutputStream bout = null;
                DataOutputStream dout = null;
                byte[] data = null;

                try {
                    db = RecordStore.openRecordStore("clientID", true);
                    bout = new ByteArrayOutputStream();
                    dout = new DataOutputStream(bout);
                    dout.writeUTF(newClientId);
                    dout.flush();
                    data = bout.toByteArray();

                    // Re-use record 1 rather than adding a new record each time
                    try {
                        // The first save finds no record 1 and falls back to addRecord. In a new
                        // record store the first record added gets ID 1, so later saves overwrite
                        // it.
                        db.setRecord(1, data, 0, data.length);
                    } catch (InvalidRecordIDException ex) {
                        // record doesn't exist yet
                        db.addRecord(data, 0, data.length);
                    }

                    // host.clientId changes only after the record write succeeds. An exception
                    // before this point leaves the old ID in use.
                    host.clientId = newClientId;

                    // A client ID starting with '$' turns on the canvas debug mode and removes the
                    // register command from the canvas.
                    if (newClientId.length() > 0 && newClientId.charAt(0) == '$') {
                        BrowserCanvas.debugMode = true;
                        host.removeCommand(WebViewerMidlet.registerCommand);
                    }
                } catch (Exception ex) {
                    // storing the ID is optional - ignore failures
                } finally {
                    // The record store is closed whether or not the write succeeded. A failure
                    // while closing is ignored, like a failure while storing.
                    if (db != null) {
                        try {
                            db.closeRecordStore();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // The host's URL is updated as soon as the reply headers have arrived, before the body
            // is laid out.
            host.setCurrentUrl(origUrl);

            setStatus("Waiting for reply", 100, null);
            // Only a text/xml reply is laid out; any other type leaves the collections untouched.
            // getLength returns -1 when the length is unknown, and parse treats any value of 0 or
            // less as unknown.
            if (conn.getType().startsWith("text/xml")) {
                parse(in, (int) conn.getLength());
            }

            Thread.yield();
            if (cancelled) {
                return;
            }

            // Check for URL fragment identifier
            if (targetAnchor != null) {
                // Scrolling happens after parsing, because parse is what fills the anchors table
                // with y-positions.
                host.scrollToAnchor(targetAnchor);
                host.repaint();
            }
        } catch (OutOfMemoryError err) {
            // On running out of memory, the URL strings are dropped and garbage collection is
            // requested before the error is reported with the last status and progress.
            url = referer = null;
            System.gc();

            setStatus(status, progress, err);
        } catch (Exception ex) {
            Thread.yield();
            // Any other failure, including the HTTPS refusal, is shown with the status and
            // progress that were current when it happened.
            setStatus(status, progress, ex);
        } finally {
            // The streams and the connection are closed on every exit path, including the early
            // returns on cancel.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /** Set status message and progress indicator, and display it on the GUI.
     * Does nothing once the loader is cancelled.
     */
    private void setStatus(String message, int percent, Throwable error) {
        // Once the load is cancelled, neither the GUI nor the saved status and progress change any
        // more.
        if (cancelled) {
            return;
        }
        host.updateStatus(message, percent, error);
        status = message;
        progress = percent;
    }

    /** Parses the server response.
     * @param in response stream
     * @param len byte length of response
     */

    private void parse(InputStream in, int len)
            throws IOException {
        try {
            // With a known length on one of the first three loads of this loader, the whole reply
            // is read into memory before tokenizing. Otherwise the tokenizer reads straight from
            // the connection.
            if (loadCount < 3 && len > 0) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream(len < 256 ? len : 256);
                byte[] chunk = new byte[256];
                int done = 0;
                int l = 0;
                while (done < len) {
                    // Each read asks for at most 256 bytes and never more than remain. For len 600
                    // the requests are 256, 256 and 88 bytes.
                    l = in.read(chunk, 0, (len - done < 256 ? len - done : 256));
                    Thread.yield();
                    // On cancel or early end of stream the loop stops, and the partial buffer is
                    // still tokenized below.
                    if (cancelled || l == -1) {
                        break;
                    }
                    buf.write(chunk, 0, l);
                    done += l;
                }
                // The network stream is closed here, and the tokenizer reads the in-memory copy
                // instead.
                in.close();
                in = new ByteArrayInputStream(buf.toByteArray());
                loadCount++;
            }
            // The reader decodes bytes with the platform default character encoding.
            HtmlTokenizer tk = new HtmlTokenizer(new InputStreamReader(in));

            // Each parse starts with an empty font stack. Start tags for b, i, tt, pre and a link
            // push the current font, and their end tags pop it.
            fontStack = new Stack();
            LinkItem link = null;
            HighlightControl button = null;
            HtmlForm form = null;
            FormInput textArea = null;
            ChoiceGroup menu = null;
            String optionValue = null;
            String optionText = null;
            boolean optionIsDefault = false;
            boolean inHead = false;
            boolean inTitle = false;
            boolean inPre = false;
            // Values: -1 outside any list, 0 inside an unordered list, and 1 or more as the next
            // number inside an ordered list.
            int listLevel = -1;     // -1 means outside of list
            // Holds the listLevel values of enclosing lists while a nested list is open. It is
            // null when no outer list is saved.
            Stack saveList = null;

            // Runs until the tokenizer reports the end of the document or the load is cancelled.
            for (; ;) {
                Thread.yield();
                if (cancelled) {
                    break;
                }

                switch (tk.next()) {
                    case HtmlTokenizer.END_DOCUMENT:
                        // Returning here still runs the finally block, which trims both
                        // collections.
                        setStatus("Done loading", 100, null);
                        return;

                    case HtmlTokenizer.START_TAG:
                        if (len > 0) {
                            // Progress compares characters read with the byte length. For example,
                            // 300 characters of a 1200-byte reply gives 25 percent.
                            setStatus("Loading text", tk.getCharCount() * 100 / len, null);
                        } else {
                            setStatus("Loading text", 69, null);
                        }

                        String t = tk.getTagName();
                        // Inside the head, only a title start tag has any effect; every other tag
                        // is ignored until the head ends.
                        if (inHead) {
                            if (t.equals("title")) {
                                inTitle = true;
                            }
                        } else if (t.equals("head")) {
                            inHead = true;
                        } else if ("/p/br/div/form/center/li/ul/ol/h1/h2/h3/h4/h5/h6/blockquote/dt/dd/pre/address/".
                                indexOf('/' + t + '/') != -1) {
                            // t is one of the block-level tags listed above.

                            if (cursorX > 0 || inPre) {
                                // A block tag leaves the current line if text is on it or inside
                                // pre. Every tag except br also adds a third of the font height as
                                // spacing, so a 12-pixel font adds 4 pixels.
                                if (t.equals("br") == false) {
                                    // Add paragraph spacing
                                    cursorY += font.getHeight() / 3;
                                }
                                newLine(font.getHeight());
                            }

                            // The marker gets two non-breaking spaces for each saved outer list,
                            // up to four. For example, the third item of an ordered list nested
                            // inside one other list gets two spaces followed by "3.".
                            if (t.equals("li")) {
                                StringBuffer mark = new StringBuffer(2);
                                if (saveList != null) {
                                    for (int i = 0; i < saveList.size() && i < 4; i++) {
                                        mark.append('\u00a0').append('\u00a0');     // 2 non-breaking spaces
                                    }
                                }
                                if (listLevel > 0) {
                                    mark.append(String.valueOf(listLevel++));
                                    mark.append('.');
                                } else {
                                    mark.append('*');
                                }

                                layoutText(mark.toString(), null);
                                // A space-wide gap separates the marker from the item text that
                                // follows.
                                cursorX += font.charWidth(' ');
                            } else if (t.equals("ul") || t.equals("ol")) {
                                // Opening a list inside another list saves the outer level, so the
                                // matching end tag can restore its numbering.
                                if (listLevel >= 0) {
                                    if (saveList == null) {
                                        saveList = new Stack();
                                    }
                                    saveList.push(new Integer(listLevel));
                                }
                                // Ordered lists start counting at 1; 0 marks an unordered list,
                                // whose items get "*".
                                listLevel = t.equals("ol") ? 1 : 0;
                            } else if (t.charAt(0) == 'h') {
                                // Among the block tags, only h1 to h6 start with 'h'. h1 and h2
                                // use a large bold font and the others a medium bold font. The
                                // heading font is not pushed on the stack.
                                char headSize = t.charAt(1);
                                int fontSize = (headSize == '1' || headSize == '2') ?
                                    Font.SIZE_LARGE : Font.SIZE_MEDIUM;
                                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
                            } else if (t.equals("form")) {
                                // A new form replaces the current one. The form end tag only
                                // breaks the line, so later inputs still join this form until
                                // another form starts.
                                form = new HtmlForm(tk.getAttribute("action"), tk.getAttribute("method"),
                                        tk.getAttribute("enctype"), tk.getAttribute("accept-charset"));
                            } else if (t.equals("pre")) {
                                // Preformatted text switches to monospace with the same style and
                                // size, and pushes the old font so the pre end tag can restore it.
                                inPre = true;
                                fontStack.push(font);
                                font = Font.getFont(Font.FACE_MONOSPACE, font.getStyle(), font.getSize());
                            }
                        } else if (t.equals("a")) {
                            // A link start tag inside an open link first closes that link: its hit
                            // area is kept only if it covers any items, and its bold font is
                            // popped.
                            String href = tk.getAttribute("href");
                            if (href != null) {
                                if (link != null) { // Already in an anchor
                                    if (link.getSpan() > 0) {
                                        hitAreas.addElement(link);
                                    }
                                    popFont();
                                }
                                link = new LinkItem(href);
                                fontStack.push(font);
                                // Link text is drawn bold by adding bold to the current style.
                                font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
                            }
                            // A named anchor records the current y-position for scrollToAnchor.
                            // One tag can carry both href and name.
                            String name = tk.getAttribute("name");
                            if (name != null && anchors != null) {
                                anchors.put(name, new Integer(cursorY));
                            }
                        } else if (t.equals("b")) {
                            // Bold and italic add their style bit to the current font and push the
                            // old font for the end tag.
                            fontStack.push(font);
                            font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
                        } else if (t.equals("i")) {
                            fontStack.push(font);
                            font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_ITALIC, font.getSize());
                        } else if (t.equals("input")) {
                            String inputType = tk.getAttribute("type");
                            // A missing type is treated as text. The defaults are 20 columns, one
                            // row and no length limit (-1).
                            if (inputType == null || inputType.equals("text") || inputType.equals("password")) {
                                int columns = 20;
                                int rows = 1;
                                int maxLength = -1;
                                // Both numbers are parsed in one try block. A bad maxlength
                                // therefore also skips parsing size, and the field keeps 20
                                // columns.
                                try {
                                    String value = tk.getAttribute("maxlength");
                                    if (value != null) {
                                        maxLength = Integer.parseInt(value);
                                    }
                                    value = tk.getAttribute("size");
                                    if (value != null) {
                                        columns = Integer.parseInt(value);
                                    }
                                } catch (NumberFormatException ex) {
                                    // bogus HTML -- fall through and use defaults
                                }
                                String value = tk.getAttribute("value");
                                if (value == null) {
                                    value = "";
                                }

                                // Only a password input gets the TextField.PASSWORD constraint;
                                // plain text inputs get no constraint flags.
                                addTextField(tk.getAttribute("name"), value,
                                        rows, columns, maxLength,
                                        ("password".equals(inputType) ? TextField.PASSWORD : 0), form);
                            } else if (inputType.equals("checkbox")) {
                                // A checkbox with no value attribute submits "on".
                                String value = tk.getAttribute("value");
                                if (value == null) {
                                    value = "on";
                                }
                                CheckInput field = new CheckInput(tk.getAttribute("name"), value,
                                        (tk.getAttribute("checked") != null));
                                if (form != null) {
                                    form.addInput(field);
                                }
                                // Checkbox size (height) equals font size, minus padding
                                final int size = font.getHeight() - 2;
                                // The hit area records items.size() before the box item is added,
                                // which is the index that box item will get.
                                hitAreas.addElement(new ToggleControl(field, items.size()));
                                // For a 14-pixel font the box is 12 pixels. It wraps to a new line
                                // when fewer than 12 pixels remain, otherwise the current line
                                // grows to 14 pixels if needed.
                                if (size > pageWidth - cursorX) {
                                    newLine(size + 2);
                                } else {
                                    raiseLineHeight(size + 2);
                                }
                                items.addElement(new TextBoxItem(field, cursorX, cursorY, size, size, 0, null));
                                cursorX += size + 1;        // 1 pixel padding
                            } else if (inputType.equals("radio")) {
                                String value = tk.getAttribute("value");
                                if (value == null) {
                                    value = "on";
                                }
                                // The radio button is given the current form, which may be null,
                                // and joins the form's radio set when there is one.
                                RadioInput field = new RadioInput(form, tk.getAttribute("name"), value,
                                        (tk.getAttribute("checked") != null));
                                if (form != null) {
                                    form.addRadio(field);
                                }
                                // Radio buttons use the full font height, two pixels more than
                                // checkboxes.
                                final int size = font.getHeight();
                                hitAreas.addElement(new ToggleControl(field, items.size()));
                                if (size > pageWidth - cursorX) {
                                    newLine(size + 2);
                                } else {
                                    raiseLineHeight(size + 2);
                                }
                                items.addElement(new TextBoxItem(field, cursorX, cursorY, size, size, 0, null));
                                cursorX += size + 1;        // 1 pixel padding
                            } else if (inputType.equals("submit") || inputType.equals("reset")) {
                                String label = tk.getAttribute("value");
                                FormInput field = null;
                                // A reset button creates no form field, so its control holds a
                                // null field. A submit button adds a field named by the tag, with
                                // its label as the value.
                                if (inputType.equals("reset")) {
                                    if (label == null || label.length() == 0) {
                                        label = "Reset";
                                    }
                                } else {
                                    if (label == null || label.length() == 0) {
                                        label = "Submit";
                                    }
                                    field = new FormInput(tk.getAttribute("name"), label, false);
                                    if (form != null) {
                                        form.addInput(field);
                                    }
                                }
                                // Pad with non-breaking spaces
                                label = '\u00a0' + label + '\u00a0';
                                // The control has no second field; image inputs use that slot for
                                // their y-coordinate field.
                                HighlightControl widget = new HighlightControl(form, field, null);
                                // The button moves to a new line only when it does not fit and the
                                // current line already has content.
                                if (font.stringWidth(label) >= pageWidth - cursorX && cursorX > 0) {
                                    newLine(font.getHeight() + 1);      // Extra space above
                                }
                                // layoutText returns the rightmost x reached, and one pixel of
                                // padding follows the button.
                                cursorX = layoutText(label, widget) + 1;        // 1 pixel pad
                                hitAreas.addElement(widget);
                                // Clears any button element left open, so later text is no longer
                                // attached to it.
                                button = null;
                            } else if (inputType.equals("hidden")) {
                                // A hidden input is recorded only when it has a name and sits in a
                                // form; it adds no item or hit area.
                                if (form != null) {
                                    String name = tk.getAttribute("name");
                                    if (name != null) {
                                        String value = tk.getAttribute("value");
                                        if (value == null) {
                                            value = "";
                                        }
                                        form.addInput(new FormInput(name, value, true));
                                    }
                                }
                            } else if (inputType.equals("image")) {
                                // The coordinate fields are named "name.x" and "name.y", or just
                                // "x" and "y" when the input has no name.
                                String imageName = tk.getAttribute("name");
                                if (imageName == null) {
                                    imageName = "";
                                }
                                if (imageName.length() > 0) {
                                    imageName += '.';
                                }
                                // Both coordinate fields start with null values.
                                FormInput btnX = new FormInput(imageName + 'x', null, false);
                                FormInput btnY = new FormInput(imageName + 'y', null, false);
                                if (form != null) {
                                    form.addInput(btnX);
                                    form.addInput(btnY);
                                }
                                HighlightControl widget = new HighlightControl(form, btnX, btnY);
                                String label = tk.getAttribute("alt");
                                if (label != null) {
                                    // Only alt text is drawn. Without it the control is still
                                    // added, but no items are drawn for it.
                                    cursorX = layoutText(label, widget) + 1;
                                }
                                hitAreas.addElement(widget);
                                button = null;
                            }
                        } else if (t.equals("select")) {
                            // While a menu is open, text tokens are kept as option text instead of
                            // being laid out.
                            menu = new ChoiceGroup(tk.getAttribute("name"), tk.getAttribute("multiple") != null);
                        } else if (t.equals("option")) {
                            // The value and default flag are held until the option's end tag adds
                            // the entry.
                            optionValue = tk.getAttribute("value");
                            optionIsDefault = (tk.getAttribute("selected") != null);
                        } else if (t.equals("textarea")) {
                            // Defaults are three rows and 30 columns. The initial value starts as
                            // null and is filled by the text inside the element.
                            int rows = 3;
                            int columns = 30;
                            try {
                                String value = tk.getAttribute("rows");
                                if (value != null) {
                                    rows = Integer.parseInt(value);
                                }
                                value = tk.getAttribute("cols");
                                if (value != null) {
                                    columns = Integer.parseInt(value);
                                }
                            } catch (NumberFormatException ex) {
                                // bogus HTML -- fall through and use defaults
                            }
                            // textArea stays set until the end tag, so the text token in between
                            // becomes the field's value.
                            textArea = addTextField(tk.getAttribute("name"), null,
                                    rows, columns, -1, 0, form);
                        } else if (t.equals("tt")) {
                            // tt switches to monospace, keeping style and size, and pushes the old
                            // font.
                            fontStack.push(font);
                            font = Font.getFont(Font.FACE_MONOSPACE, font.getStyle(), font.getSize());
                        } else if (t.equals("button")) {
                            // A button with no type, or type submit, gets a submit field in the
                            // form. Any other type gets a control with a null field.
                            String type = tk.getAttribute("type");
                            FormInput field = null;
                            if (type == null || type.equals("submit")) {
                                String label = tk.getAttribute("value");
                                if (label == null) {
                                    label = "";
                                }
                                field = new FormInput(tk.getAttribute("name"), label, false);
                                if (form != null) {
                                    form.addInput(field);
                                }
                            }
                            // Until the button end tag, the text that follows is attached to this
                            // control.
                            button = new HighlightControl(form, field, null);
                            if (cursorX > 0) {
                                newLine(font.getHeight() + 1);  // Extra space above
                            }
                        }
                        break;

                    case HtmlTokenizer.END_TAG:
                        t = tk.getTagName();
                        // Inside the head, only the title and head end tags change state;
                        // everything else is skipped.
                        if (inHead) {
                            if (inTitle && t.equals("title")) {
                                inTitle = false;
                            } else if (t.equals("head")) {      // end of head
                                inHead = false;
                            }
                            break;
                        }
                        if ("/p/br/div/form/center/li/ul/ol/h1/h2/h3/h4/h5/h6/blockquote/dt/dd/pre/address/".
                                indexOf('/' + t + '/') != -1) {
                            // Reset previous size if necessary
                            // We know this is one of the above
                            if (t.charAt(0) == 'h') {
                                // Ending a heading always restores the default small plain font,
                                // not the font that was in use before the heading.
                                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            } else if (t.equals("ul") || t.equals("ol")) {
                                // Restore the enclosing list's level. When no saved level is left,
                                // saveList goes back to null.
                                if (saveList != null) {
                                    try {
                                        listLevel = ((Integer) saveList.pop()).intValue();
                                    } catch (EmptyStackException ex) {
                                    }
                                    if (saveList.empty()) {
                                        saveList = null;
                                    }
                                } else {
                                    // Ending a top-level list leaves list mode.
                                    listLevel = -1;
                                }
                            } else if (t.equals("pre")) {
                                popFont();
                                inPre = false;
                            }
                            // Same line break and spacing as for the start tags, except that an
                            // empty line inside pre is not broken here.
                            if (cursorX > 0) {
                                if (t.equals("br") == false) {
                                    // Add paragraph spacing
                                    cursorY += font.getHeight() / 3;
                                }
                                newLine(font.getHeight());
                            }
                        } else if (t.equals("a")) {
                            // The link is kept as a hit area only if it covers at least one item.
                            // Its bold font is popped either way.
                            if (link != null) {
                                if (link.getSpan() > 0) {
                                    hitAreas.addElement(link);
                                }
                                popFont();
                                link = null;
                            }
                        } else if (t.equals("b") ||
                                t.equals("i") ||
                                t.equals("tt")) {
                            // popFont ignores an empty stack, so unmatched end tags leave the font
                            // unchanged.
                            popFont();
                        } else if (t.equals("option")) {
                            // Add to current menu (if any)
                            if (menu != null) {
                                // For example, <option>Red</option> with no value attribute adds
                                // an entry whose name and value are both "Red".
                                if (optionText == null) {
                                    // Option without text
                                    optionText = "";
                                }
                                menu.options.addElement(new FormEntry(menu, optionText,
                                        ((optionValue == null) ? optionText : optionValue),
                                        optionIsDefault));
                            }
                            // Clearing these values keeps them from carrying over into the next
                            // option.
                            optionValue = optionText = null;
                        } else if (t.equals("select") && menu != null) {
                            // Finish menu entry - size to largest
                            menu.options.trimToSize();
                            if (form != null) {
                                form.addInput(menu);
                            }
                            // Like the other controls, the choice control is given the index of
                            // the item added below.
                            hitAreas.addElement(new ChoiceControl(menu, items.size(), font));
                            // The width is the widest option label, capped at pageWidth minus the
                            // font height, plus the font height for the button. With pageWidth
                            // 176, a 14-pixel font and a 200-pixel label, the label is capped to
                            // 162 and the total width is 176.
                            int dropDownWidth = 0;
                            Enumeration en = menu.options.elements();
                            while (en.hasMoreElements()) {
                                FormEntry entry = (FormEntry) en.nextElement();
                                // Get width of optionText
                                int width = font.stringWidth(entry.name);
                                if (width > dropDownWidth) {
                                    dropDownWidth = width;
                                    if (dropDownWidth > pageWidth - font.getHeight()) {
                                        // Leave some room for the button
                                        dropDownWidth = pageWidth - font.getHeight();
                                        break;
                                    }
                                }
                            }
                            dropDownWidth += font.getHeight();  // Add button width etc.
                            // A drop-down that does not fit in the remaining space moves to a new
                            // line two pixels taller than the font.
                            if (dropDownWidth > pageWidth - cursorX) {
                                newLine(font.getHeight() + 2);
                            } else {
                                raiseLineHeight(font.getHeight() + 2);
                            }
                            items.addElement(new TextBoxItem(menu, cursorX, cursorY,
                                    dropDownWidth, font.getHeight(), 0, null));
                            cursorX += dropDownWidth + 1;       // 1 pixel padding
                            // Closing the menu lets later text tokens be laid out as page text
                            // again.
                            menu = null;
                        } else if (t.equals("textarea")) {
                            if (textArea != null) {
                                // A textarea with no text inside still submits an empty string
                                // rather than a null value.
                                if (textArea.getValue() == null) {
                                    // Ensure field exists as empty string
                                    textArea.setValue("");
                                }
                                textArea = null;
                            }
                        } else if (t.equals("button") && button != null) {
                            // As with links, the button is kept as a hit area only if text was
                            // laid out for it.
                            if (button.getSpan() > 0) {
                                hitAreas.addElement(button);
                            }
                            button = null;
                            if (cursorX > 0) {
                                newLine(font.getHeight());
                            }
                        }
                        break;

                    case HtmlTokenizer.TEXT:
                        // Head text is used only inside a title, and each title text token
                        // replaces the page title.
                        if (inHead) {
                            if (inTitle) {
                                host.pageTitle = tk.getText();
                            }
                            break;
                        }
                        String text = tk.getText();
                        if (text == null) {
                            text = "";
                        }
                        if (menu != null) {
                            // Within <select> content - save text
                            optionText = text;
                            break;
                        }
                        if (textArea != null) {
                            // Within <textarea> content - initial value
                            textArea.setValue(text);
                            break;
                        }

                        // At the start of a line outside pre, leading characters up to and
                        // including the space character are dropped before layout.
                        if (cursorX > 0 || inPre) {
                            // Text inside a link or a button element becomes part of that
                            // control's hit area.
                            layoutText(text, link != null ? link : button);
                        } else {
                            // Strip leading whitespace
                            int i = 0;
                            for (; i < text.length() && text.charAt(i) <= ' '; i++) {
                                continue;
                            }
                            if (i > 0) {
                                text = text.substring(i);
                            }
                            layoutText(text, link != null ? link : button);
                        }
                        break;
                }
            }
        } finally {
            // The collections are trimmed whether parsing ends normally, is cancelled or throws.
            hitAreas.trimToSize();
            items.trimToSize();
        }
    }

    /** Adds a text field, password field or text area.
     * @param name field name for form data, or null if none.
     * @param value initial (default) value for the field, or null if none
     * @param rows number of rows
     * @param columns number of columns wide
     * @param maxLength maximum input length, or -1 if not limited
     * @param mode input constraint flags
     * @param form current HTML form, or null
     */
    private FormInput addTextField(String name, String value,
            int rows, int columns, int maxLength, int mode, HtmlForm form) {
        // Start a new line, or raise the line height to fit the field
        if (cursorX > 0) {
            // A field always starts at the left edge: a line with text on it is ended, and
            // otherwise the current line grows to hold the field. The height is the row count
            // times the font height, plus 2.
            newLine(rows * font.getHeight() + 2);
        } else {
            raiseLineHeight(rows * font.getHeight() + 2);
        }

        // Width from the column count, limited to the page width
        int fieldWidth = columns * font.charWidth(' ');
        // For example, 20 columns with a 5-pixel space gives 100 pixels. A field at least as wide
        // as the page is capped at the page width.
        if (fieldWidth >= pageWidth) {
            fieldWidth = pageWidth;
        }

        FormInput field = new FormInput(name, value, true);

        // The hit area gets items.size(), the index of the text box item added next.
        hitAreas.addElement(new TextInputForm(field, items.size(), maxLength, mode));
        items.addElement(new TextBoxItem(field, cursorX, cursorY + 1, fieldWidth,
                rows * font.getHeight(), mode, font));

        if (form != null) {
            form.addInput(field);
        }
        cursorX += fieldWidth + 1;      // add 1 pixel padding to right side
        // The canvas is repainted only when the host's atEnd flag is set.
        if (host.atEnd) {
            host.repaint();
        }
        return field;
    }

    /** Break string into lines and add as a hit target to current model.
     * @param text string to layout
     * @param control Control associated with added item, or null if none
     * @return rightmost x-position reached by the laid-out text
     */
    private int layoutText(String text, Control control) {
        // Words are split at spaces and measured one at a time. Words that fit stay on the current
        // line, and one TextItem is emitted for each line, at each break and at the last word. A
        // word that does not fit ends the line and is laid out again on the next one.
        int len = text.length();
        int result = 0;
        // startWord is the x-position where the current line's text item will start; lineMark is
        // the index in text where that line begins.
        int startWord = cursorX;
        int lineMark = 0;
        int breakAt = 0;
        int w = 0;
        for (int i = 0; i < len;) {
            int nextStop = text.indexOf(' ', i);
            if (nextStop < 0) {
                nextStop = len;
            }

            int l = nextStop - i;
            // nextStop is 0 only when the text starts with a space. Then nothing is measured, and
            // only the space width is added below.
            if (nextStop > 0) {
                w = font.substringWidth(text, i, l);
                if (w >= pageWidth - cursorX) {
                    // breakAt points at the space before this word, so the emitted line ends just
                    // before that space.
                    breakAt = i - 1;
                    // A word that is alone on an empty line and still too wide is shortened one
                    // character at a time from the end until it fits.
                    if (lineMark == i && cursorX == 0) {
                        // Word too long for line, need to break it
                        for (int chars = 1;; chars++) {
                            Thread.yield();
                            if (cancelled) {
                                return result;
                            }
                            w = font.substringWidth(text, i, nextStop - i - chars);
                            if (w <= pageWidth - cursorX) {
                                // The fitting part is emitted as its own line. i then points at
                                // the leftover tail, which is measured again on the next line.
                                breakAt = i = nextStop - chars;
                                break;
                            }
                        }
                    }
                    // Break line at last space if room
                    if (breakAt > lineMark) {
                        if (control != null) {
                            // The control is told the index of the item about to be added, so each
                            // line of a wrapped link or button joins it.
                            control.select(items.size());
                        }
                        raiseLineHeight(font.getHeight());
                        items.addElement(new TextItem(text.substring(lineMark, breakAt), startWord, cursorY, font));
                        // The line's right edge: the word moved to the next line is not on it.
                        w = startWord + font.substringWidth(text, lineMark, breakAt - lineMark);
                        if (w > result) {
                            result = w;
                        }
                    }
                    // Move the "carriage"
                    newLine(font.getHeight());
                    startWord = 0;
                    lineMark = i;
                    // Lay out the current word again on the new line
                    continue;
                } else {
                    // The word is the last one when nothing follows it except at most one trailing
                    // space.
                    if (nextStop + 1 >= len) {
                        // Last word - add the rest of the line
                        if (control != null) {
                            control.select(items.size());
                        }
                        raiseLineHeight(font.getHeight());
                        items.addElement(new TextItem(text.substring(lineMark, nextStop), startWord, cursorY, font));
                        // cursorX stays at the end of the text, so the next call continues on the
                        // same line.
                        cursorX += w;
                        if (cursorX > result) {
                            result = cursorX;
                        }
                    } else {
                        cursorX += w;
                    }
                }
            }
            // Each space counts one space width, so a run of spaces widens the gap by one space
            // width per space.
            if (nextStop < len) {
                // skip to next character and count a space at the end
                cursorX += font.charWidth(' ');
            }
            i = nextStop + 1;
        }
        // The canvas is repainted only when the host's atEnd flag is set.
        if (host.atEnd) {
            host.repaint();
        }
        return result;
    }

    /** Escape text for XML via "<", ">" and "&" characters, optionally also
     * double quotes, and non-ASCII characters as numeric references.
     * @param text XML field text
     * @param escapeQuote true if double quotes are to be escaped
     */
    final static String escapeXml(String text, boolean escapeQuote) {
        // For example, "a<b" becomes "a&lt;b", and é becomes "&#233;". Characters up to 127 other
        // than the listed ones are copied unchanged.
        int len = text.length();
        StringBuffer buff = new StringBuffer(len); // minimum
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    buff.append("&lt;");
                    break;
                case '>':
                    buff.append("&gt;");
                    break;
                case '&':
                    buff.append("&amp;");
                    break;
                // When quotes are not escaped, the double quote falls through to the default
                // branch and is copied unchanged.
                case '"':
                    if (escapeQuote) {
                        buff.append("&quot;");
                        break;
                    }
                // else fall through
                default:
                    if (c > 127) {
                        buff.append("&#").append((int) c).append(';');
                    } else {
                        buff.append(c);
                    }
            }
        }
        return buff.toString();
    }

    /**
     * Restores the font saved by the matching start tag. On an empty stack the current font is
     * kept.
     */
    private void popFont() {
        try {
            font = (Font) fontStack.pop();
        } catch (EmptyStackException ex) {
        }
    }

    /**
     * Moves down by the height of the finished line, then starts the new line with the given
     * height. With lineHeight 14 and newHeight 20, cursorY grows by 14 and the next line is 20
     * pixels high.
     */
    private void newLine(int newHeight) {
        cursorX = 0;
        cursorY += lineHeight;
        lineHeight = newHeight;
    }

    /**
     * The line height only grows, so the tallest item on a line sets how far the next newLine
     * moves down.
     */
    private void raiseLineHeight(int newHeight) {
        if (newHeight > lineHeight) {
            lineHeight = newHeight;
        }
    }
}
