/**
 * A form input whose checked state is held by its submission flag. setSelected turns submission on
 * or off, and selecting an item that has a form asks that form to clear the rest of its
 * group.
 */
class RadioInput
    extends FormInput {
    /**
     * Default selection mode
     */
    private boolean checked;
    private HtmlForm form;

    boolean isSelected() {
        return isSubmittable();
    }

    void setSelected(boolean b) {
        setEnabled(b);   // to enable the submission
        // Only selecting calls clearGroup; deselecting never touches other items.
        if (b && form != null) {
            // For radiobox, remove previous selection
            form.clearGroup(this);
        }
    }

    void reset() {
        setSelected(checked);
    }

    RadioInput(HtmlForm    form, 
               String      name, 
               String      value, 
               boolean     selection) {
        super(name, value, selection);
        this.checked = selection;
        this.form = form;
    }
}
