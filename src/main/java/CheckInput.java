/**
 * Keeps a checkbox's checked state in the inherited enabled flag, so only checked boxes with a
 * name are submitted; the checked field holds the initial state, which reset restores.
 */
class CheckInput extends FormInput {
  private boolean checked;
  
  CheckInput(String name, String value, boolean checked) {
    super(name, value, checked);
    this.checked = checked;
  }
  
  boolean isChecked() {
    return isSubmittable();
  }
  
  void setChecked(boolean checked) {
    setEnabled(checked);
  }
  
  void reset() {
    setChecked(checked);
  }
}
