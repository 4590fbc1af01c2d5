/**
 * A named form value with an enabled flag and a default. isSubmittable needs both the flag and a
 * name, and reset returns the value to its default, which is the constructor value or, if that was
 * null, the first value set.
 */
class FormInput {
  private String name;
  private String defaultValue;
  private String value;
  
  /* Only enabled inputs with a name are submitted. */
  private boolean enabled;
  
  
  
  
  FormInput(String name, String value, boolean enabled) {
    this.name = name;
    defaultValue = this.value = value;
    this.enabled = enabled;
  }
  
  
  boolean isSubmittable() {
    return enabled && name != null;
  }
  
  
  void setEnabled(boolean state) {
    enabled = state;
  }
  
  
  String getName() {
    return name;
  }
  
  
  String getValue() {
    return value;
  }
  
  
  void setValue(String value) {
    if (this.defaultValue == null) {
      this.defaultValue = value;
    }
    this.value = value;
  }
  
  
  void reset() {
    value = defaultValue;
  }
}
