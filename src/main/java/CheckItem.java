/**
 * A form input whose checked state is held by its submission flag. setSelected turns submission on
 * or off, and selecting an item that has a listener asks that Form2 to clear the rest of its
 * group.
 */
class CheckItem
    extends FormInput {
    /**
     * Default selection mode
     */
    private boolean checked;
    private Form2  listener;

    boolean isSelected() {
        return isSubmittable();
    }

    void setSelected(boolean b) {
        setEnabled(b);   // to enable the submission
        // Only selecting calls clearGroup; deselecting never touches other items.
        if (b && listener != null) {
            // For radiobox, remove previous selection
            listener.clearGroup(this);
        }
    }

    void reset() {
        setSelected(checked);
    }

    CheckItem(Form2       listener, 
              String      mode, 
              String      value, 
              boolean     selection) {
        super(mode, value, selection);
        this.checked = selection;
        this.listener = listener;
    }
}
