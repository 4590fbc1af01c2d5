/*
 * Defines a focusable page control: how it paints over laid-out items, what activating it does,
 * and which item indices it covers, one item by default.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

abstract class Control
{
    abstract void paint(Graphics graphics, Vector items, boolean highlight);
    abstract void action(BrowserCanvas browser, Displayable display);
    abstract int getIndex();
    int getSpan() { return 1; }
    void select(int index) { }
}
