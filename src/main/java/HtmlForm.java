/*
 * Collects the inputs of one form and submits them: submit serializes the method, enctype, charset
 * and each submittable input as small XML elements, then loads the action URL with that text.
 * Radio buttons come in through addRadio, which also lists them so that clearGroup can deselect
 * others with the same name. resetInputs returns every input to its default.
 */
import java.util.Enumeration;
import java.util.Vector;

class HtmlForm {
  
  private String action, method;
  
  /* Passed on with the submitted data when set. */
  private String enctype, charset;
  
  /* All connected inputs.  Radio buttons are also kept separately so the
   * others of a group can be deselected. */
  private Vector inputs;
  private Vector radios;
  
  
  
  
  /* Initialize an empty form with the required configuration. */
  HtmlForm(String action, String method, String enctype, String charset) {
    this.action = action;
    this.method = method;
    this.enctype = enctype;
    this.charset = charset;
    inputs = new Vector();
    radios = new Vector();
  }
  
  
  /* Given an input that has been selected, deselect all other radio buttons
   * with the same name. */
  void clearGroup(RadioInput selected) {
    Enumeration radioEn = radios.elements();
    while (radioEn.hasMoreElements()) {
      RadioInput radio = (RadioInput)radioEn.nextElement();
      // Buttons are grouped by equal names, and the selected one is left alone.
      if (radio != selected && radio.getName().equals(selected.getName())) {
        radio.setSelected(false);
      }
    }
  }
  
  
  void addRadio(RadioInput input) {
    radios.addElement(input);
    // Radio buttons also go into inputs, so they are submitted and reset like the rest.
    addInput(input);
  }
  
  
  void addInput(FormInput input) {
    inputs.addElement(input);
  }
  
  
  /* Serialize the submittable inputs and load the action with them. */
  void submit(BrowserCanvas browser) {
    StringBuffer sb = new StringBuffer();
    sb.append("<f");
    if (method != null) {
      sb.append(" method=\"");
      // Example: method "post" and one enabled input q with value x give <f method="post"><nv
      // n="q" v="x"/></f>.
      sb.append(PageLoader.escapeXml(method, true));
      sb.append('"');
    }
    if (enctype != null) {
      sb.append(" enctype=\"");
      sb.append(PageLoader.escapeXml(enctype, true));
      sb.append('"');
    }
    if (charset != null) {
      sb.append(" charset=\"");
      sb.append(PageLoader.escapeXml(charset, true));
      sb.append('"');
    }
    sb.append('>');
    
    Enumeration en = inputs.elements();
    while (en.hasMoreElements()) {
      FormInput child = (FormInput)en.nextElement();
      if (child.isSubmittable()) {
        
        /* A multiple-choice list is a special case, where the name is submitted
         * once for every selected option. */
        if (child instanceof ChoiceGroup &&
            ((ChoiceGroup)child).multiple) {
          // Each selected option adds its own nv element under the same name, so with none
          // selected the list submits nothing.
          String name = child.getName();
          Enumeration optionsEn = ((ChoiceGroup)child).options.elements();
          while (optionsEn.hasMoreElements()) {
            FormEntry fe = (FormEntry)optionsEn.nextElement();
            if (fe.selected) {
              sb.append("<nv n=\"");
              sb.append(PageLoader.escapeXml(name, true));
              sb.append("\" v=\"");
              sb.append(PageLoader.escapeXml(fe.value, true));
              sb.append("\"/>");
            }
          }
          
        } else if (child.getValue() != null) {
          // An input with no value, such as a single select with no options, is left out, as a
          // multiple select with nothing selected is.
          sb.append("<nv n=\"");
          sb.append(PageLoader.escapeXml(child.getName(), true));
          sb.append("\" v=\"");
          sb.append(PageLoader.escapeXml(child.getValue(), true));
          sb.append("\"/>");
        }
      }
    }
    sb.append("</f>");
    
    // The current URL is saved for the loader, and the serialized form goes in as the body
    // argument of loadPage.
    browser.saveCurrentUrl();
    browser.loadPage(action, sb.toString(), false);
  }
  
  
  void resetInputs() {
    Enumeration en = inputs.elements();
    while (en.hasMoreElements()) {
      FormInput input = (FormInput)en.nextElement();
      input.reset();
    }
  }
}
