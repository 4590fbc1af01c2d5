/*
 * Draws and toggles a checkbox or radio button, using the laid-out Item at its index for position
 * and size. A CheckInput is drawn as a box with an X when checked. A RadioInput is drawn as a
 * circle that is filled when selected. The current control gets a dotted outline.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ToggleControl extends Control
{
    private FormInput element;
    private int index;

    ToggleControl(FormInput element, int index)
    {
        this.element = element;
        this.index = index;
    }

    void paint(Graphics graphics, Vector items, boolean current)
    {
        try
        {
            graphics.setStrokeStyle(Graphics.SOLID);
            // An index past the end of items throws ArrayIndexOutOfBoundsException, which is
            // caught below, so nothing is drawn.
            Item item = (Item) items.elementAt(index);
            if (element instanceof CheckInput && ((CheckInput) element).isChecked())
            {
                graphics.drawLine(item.x, item.y, item.x + item.getWidth(), item.y + item.getHeight());
                graphics.drawLine(item.x, item.y + item.getHeight(), item.x + item.getWidth(), item.y);
            }
            else if (element instanceof RadioInput && ((RadioInput) element).isSelected())
            {
                graphics.fillArc(item.x + 2, item.y + 2, item.getWidth() - 4, item.getHeight() - 4, 0, 360);
            }
            if (element instanceof RadioInput) graphics.drawArc(item.x, item.y, item.getWidth(), item.getHeight(), 0, 360);
            // Switching to DOTTED after the marks makes only the outline drawn next dotted; the
            // next paint resets the stroke to SOLID first.
            if (current) graphics.setStrokeStyle(Graphics.DOTTED);
            if (current || element instanceof CheckInput)
                graphics.drawRect(item.x, item.y, item.getWidth(), item.getHeight());
        }
        catch (ArrayIndexOutOfBoundsException ignore)
        {
        }
    }

    void action(BrowserCanvas browser, Displayable display)
    {
        // A checkbox flips on each action, while a radio button is only ever set here, never
        // turned off by a second action.
        if (element instanceof CheckInput) ((CheckInput) element).setChecked(!((CheckInput) element).isChecked());
    	else ((RadioInput) element).setSelected(true); // radio button
    }

    int getIndex()
    {
        return index;
    }
}
