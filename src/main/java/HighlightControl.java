/*
 * Outlines a run of consecutive laid-out items and, when activated, either submits its form or
 * resets its inputs. The run is built by select calls: the first call fixes start and every call
 * extends count by one. With a primary input it submits. That input, and a secondary input set to
 * 0 along with it, is enabled only for the duration of the submit call. Without a primary input it
 * resets the form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class HighlightControl extends Control
{
    /**
     * Submitted if primary is not null, reset otherwise.
     */
    private HtmlForm form;
    private FormInput primary, secondary;
    private int start = -1, count = 0;

    HighlightControl(HtmlForm form, FormInput primary, FormInput secondary)
    {
        super();
        this.form = form;
        this.primary = primary;
        this.secondary = secondary;
    }

    void paint(Graphics graphics, Vector items, boolean current)
    {
        if (count > 0)
        {
            // Builds the bounding box of the run: minX from the first item and minY from the
            // smallest y. When an item starts a lower line, the finished line's right edge counts
            // toward the width, and the last item closes the final line. maxX and maxY are the
            // width and height relative to minX and minY. Example: items at x 10 width 20 and x 32
            // width 15, both at y 5 height 10, give maxX 37 and maxY 10.
            int minX = -1, minY = -1, maxX = 0, maxY = 0;
            Item lastItem = null;
            try
            {
                for (int i = 0; i < count; i++)
                {
                    Item item = (Item) items.elementAt(start + i);
                    if (i == 0)
                    {
                        minX = item.x;
                        minY = item.y;
                    }
                    else if (item.y < minY) minY = item.y;
                    if (i != 0 && item.y > lastItem.y)
                    {
                        int maxWidth = lastItem.x + lastItem.getWidth() - minX;
                        if (maxWidth > maxX) maxX = maxWidth;
                        maxY = item.y + item.getHeight() - minY;
                    }
                    if (i == count - 1)
                    {
                        int maxWidth = item.x + item.getWidth() - minX;
                        if (maxWidth > maxX) maxX = maxWidth;
                    }
                    int maxHeight = item.y + item.getHeight() - minY;
                    if (maxHeight > maxY) maxY = maxHeight;
                    lastItem = item;
                }
                graphics.setStrokeStyle(Graphics.SOLID);
                // Only a control without a secondary input gets an outline; the two extra lines
                // lie just inside the right and bottom edges, doubling their thickness.
                if (secondary == null)
                {
                    graphics.drawRect(minX, minY, maxX, maxY);
                    graphics.drawLine(minX + maxX - 1, minY, minX + maxX - 1, minY + maxY - 1);
                    graphics.drawLine(minX, minY + maxY - 1, minX + maxX - 1, minY + maxY - 1);
                }
            }
            catch (ArrayIndexOutOfBoundsException ignore)
            {
            }
        }
    }

    void action(BrowserCanvas browser, Displayable display)
    {
        if (form != null)
        {
            if (primary != null)
            { 
                primary.setEnabled(true);
                if (secondary != null)
                {
                    primary.setValue("0");
                    secondary.setValue("0");
                    secondary.setEnabled(true);
                }
                form.submit(browser);
                // Disabled again after the submit, so the inputs stay inactive until this control
                // is activated next.
                primary.setEnabled(false);
                if (secondary != null) secondary.setEnabled(false);
            }
            else form.resetInputs();
        }
    }
    
    int getIndex() { return start; }
    int getSpan() { return count; }
    /**
     * count++ == 0 holds only on the first call, so start keeps the first index and later calls
     * only lengthen the run; until then start is -1 and getSpan returns 0.
     */
    void select(int index) { if (count++ == 0) start = index; }
}
