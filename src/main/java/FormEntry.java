/**
 * One option of a ChoiceGroup, holding its name, submitted value, current selection and the
 * initial selection that reset restores. In a single-choice group, selecting an entry calls the
 * owner's deselectOthers.
 */
class FormEntry {
  
  /* The name and the submitted value of this option. */
  String name, value;
  
  /* Whether this entry is currently selected. */
  boolean selected;
  
  private ChoiceGroup owner;
  private boolean initialSelected;
  
  
  
  
  FormEntry(ChoiceGroup owner, String name, String value,
      boolean initialSelected) {
    this.owner = owner;
    this.name = name;
    this.value = value;
    this.initialSelected = initialSelected;
    // The initial selection goes through setSelected, so a selected entry in a single choice also
    // makes the owner deselect the others.
    setSelected(initialSelected);
  }
  
  
  /* Set the selected flag; in a non-multiple choice, selecting this entry
   * deselects the others. */
  void setSelected(boolean selected) {
    this.selected = selected;
    if (selected && owner != null && !owner.multiple) {
      owner.deselectOthers(this);
    }
  }
  
  
  /* Restore the initial selection for a form reset. */
  void reset() {
    setSelected(initialSelected);
  }
}
