/*
 * Edits a form input's value in a full-screen LCDUI TextBox. action copies the owner's current
 * value into a new TextBox, shows it, and remembers the screen it replaced. commandAction writes
 * the text back on OK, then restores that screen and drops both references. action must run before
 * commandAction, since both fields are set only there. paint and select do nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

class TextInputForm
    extends Control
    implements CommandListener {

    private FormInput owner;
    private int index;
    private int capacity;
    private int constraints;
    private TextBox textBox = null;
    private Displayable returnTo = null;
    
    void paint(Graphics graphics, Vector items, boolean current) {
    }

    void select(int index) {
    }

    void action(BrowserCanvas browser, Displayable current) {
        String value = owner.getValue();
        // fall back to a default capacity when none is given
        int cap =  capacity <= 0 ? 1024 : capacity;
        textBox = new TextBox(null, null, cap, constraints);
        // The device may grant less than was asked for, so the value is cut to the real maximum:
        // with max 256 and a 300-character value, only the first 256 characters are kept and
        // setString does not throw.
        int max = textBox.getMaxSize();
        if (value != null && max < value.length() ) {
            value = value.substring(0, max);
        }
        textBox.setString(value);

        textBox.addCommand(WebViewerMidlet.okCommand);
        textBox.addCommand(WebViewerMidlet.cancelCommand);
        textBox.setCommandListener(this);

        // Kept so that commandAction can return to the screen that opened the box.
        returnTo = current;
        WebViewerMidlet.display.setCurrent(textBox); 
    }

    public void commandAction(Command c, Displayable d) {
        if (c == WebViewerMidlet.okCommand) {
            // Only OK writes back; Cancel leaves the owner's value as it was.
            owner.setValue(textBox.getString());
        }
        WebViewerMidlet.display.setCurrent(returnTo);
        // Both references are cleared, so the next action builds a fresh box.
        returnTo = null;
        textBox = null;
    }

    int getIndex() {
        return index;
    }

    TextInputForm(FormInput owner, int index, int capacity, int constraints) {
        this.owner = owner;
        this.index = index;
        this.capacity = capacity;
        this.constraints = constraints;
    }
}
