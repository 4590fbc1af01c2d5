/*
 * Paints a select box for a ChoiceGroup and, when activated, opens a system List dialog of its
 * options. The dialog is exclusive or multiple to match the group and starts with the group's
 * current selection. On OK it copies the choices back to the group. Both OK and Cancel return to
 * the screen that was current when the dialog opened. The dialog and that screen are held only
 * while the dialog is open.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

class ChoiceControl extends Control implements CommandListener
{
    private ChoiceGroup group;
    private int index;
    private Font font;
    private List dialog = null;
    private Displayable returnTo = null;

    ChoiceControl(ChoiceGroup group, int index, Font font)
    {
        this.group = group;
        this.index = index;
        this.font = font;
    }

    void paint(Graphics graphics, Vector items, boolean current)
    {
        try
        {
            graphics.setStrokeStyle(current ? Graphics.DOTTED : Graphics.SOLID);
            Item item = (Item) items.elementAt(index);
            graphics.setFont(font);
            // Label box: its width leaves a square the height of the item on the right for the
            // drop-down marker. Example: a 60-wide, 12-high item gets a 47-wide label box and a
            // marker square starting at x+48.
            graphics.drawRect(item.x, item.y, item.getWidth() - item.getHeight() - 1, item.getHeight());
            String label = group.getLabel();
            if (label != null)
            {
                // The clip is saved and restored, so a long label is cut at the label box without
                // narrowing later drawing.
                int x = graphics.getClipX();
                int y = graphics.getClipY();
                int width = graphics.getClipWidth();
                int height = graphics.getClipHeight();
                graphics.clipRect(item.x, item.y, item.getWidth() - item.getHeight(), item.getHeight());
                graphics.drawString(label, item.x, item.y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(x, y, width, height);
            }
            graphics.drawRect(item.x + item.getWidth() - item.getHeight(), item.y, item.getHeight() - 1, item.getHeight());
            // The filled circle is inset 2 pixels on each side inside the marker square.
            graphics.fillArc(item.x + item.getWidth() - item.getHeight() + 2, item.y + 2, item.getHeight() - 4, item.getHeight() - 4, 0, 360);
        }
        catch (ArrayIndexOutOfBoundsException ignore)
        {
        }
    }

    void action(BrowserCanvas browser, Displayable current)
    {
        dialog = new List(null, group.multiple ? List.MULTIPLE : List.EXCLUSIVE);
        for (Enumeration e = group.options.elements(); e.hasMoreElements();)
            dialog.append(((FormEntry) e.nextElement()).name, null);
        if (group.multiple)
        {
            int i = 0;
            for (Enumeration e = group.options.elements(); e.hasMoreElements(); i++)
                dialog.setSelectedIndex(i, ((FormEntry) e.nextElement()).selected);
        }
        else if (!group.options.isEmpty()) dialog.setSelectedIndex(group.getSelectedIndex(), true);
        dialog.addCommand(WebViewerMidlet.okCommand);
        dialog.addCommand(WebViewerMidlet.cancelCommand);
        dialog.setCommandListener(this);
        // Remembered so commandAction can restore the page screen after OK or Cancel.
        returnTo = current;
        WebViewerMidlet.display.setCurrent(dialog);
    }

    public void commandAction(Command command, Displayable current)
    {
        if (command == WebViewerMidlet.okCommand)
        {
            // A multiple dialog copies each check state to the option at the same position,
            // skipping positions with no option; a single dialog selects the chosen index through
            // the group.
            if (group.multiple)
            {
                for (int i = 0; i < dialog.size(); i++)
                {
                    try { ((FormEntry) group.options.elementAt(i)).setSelected(dialog.isSelected(i)); }
                    catch (ArrayIndexOutOfBoundsException ignore) { }
                }
            }
            else group.select(dialog.getSelectedIndex());
        }
        // Cancel falls straight through to here, leaving the group unchanged.
        WebViewerMidlet.display.setCurrent(returnTo);
        returnTo = null;
        dialog = null;
    }
    
    int getIndex() { return index; }
}
