/*
 * Holds a select input's options as FormEntry objects and derives its submitted value and
 * displayed label from which entries are selected. A single-choice group with nothing selected
 * treats the first option as chosen.
 */
import java.util.Enumeration;
import java.util.Vector;

class ChoiceGroup extends FormInput
{
    Vector options;
    boolean multiple;

    ChoiceGroup(String name, boolean multiple)
    {
        super (name, null, true);
        this.multiple = multiple;
        options = new Vector();
    }

    String getValue()
    {
        int index;
        if ((index = getSelectedIndex()) < 0) return null;
        return ((FormEntry) options.elementAt(index)).value;
    }

    String getLabel()
    {
        if (options.isEmpty()) return null;
        // A multiple-choice group shows a fixed placeholder instead of any option name.
        if (multiple) return "(multiple)";
        return ((FormEntry) options.elementAt(getSelectedIndex())).name;
    }

    void deselectOthers(FormEntry fe)
    {
        for (Enumeration e = options.elements(); e.hasMoreElements();)
        {
            FormEntry f = (FormEntry) e.nextElement();
            if (f != fe) f.setSelected(false);
        }
    }

    int getSelectedIndex()
    {
        int index = 0;
        for (Enumeration e = options.elements(); e.hasMoreElements(); index++)
            if (((FormEntry) e.nextElement()).selected) return index;
        // Example: three options with none selected give 0 for a single-choice group and -1 for a
        // multiple one; an empty group gives -1 either way.
        return multiple ? -1 : (options.isEmpty() ? -1 : 0);
    }

    void select(int index)
    {
        // -1 clears every entry, since deselectOthers(null) matches no entry to keep.
        if (index == -1) deselectOthers(null);
        else ((FormEntry) options.elementAt(index)).setSelected(true);
    }

    void reset()
    {
        for (Enumeration e = options.elements(); e.hasMoreElements();)
            ((FormEntry) e.nextElement()).reset();
    }
}
