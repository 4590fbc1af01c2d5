/*
 * Draws the on-page box of a text input: a rectangle, dotted when selected, holding the
 * FormInput's current value. The value is drawn line by line and clipped to the box, and a
 * password input shows one '*' per character.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

class TextBoxItem extends Item {
  private FormInput owner;
  private int width, height;
  private Font font;
  private int inputType;
  
  
  TextBoxItem(FormInput owner, int x, int y, int width, int height,
      int inputType, Font font) {
    super(x, y);
    this.owner = owner;
    this.width = width;
    this.height = height;
    this.font = font;
    this.inputType = inputType;
  }
  
  int getHeight() {
    return height;
  }
  
  int getWidth() {
    return width;
  }
  
  
  /* Draw a box around the text value. */
  void paint(Graphics graphics, boolean selected) {
    // Without a font nothing is drawn, not even the box.
    if (font != null) {
      graphics.setFont(font);
      graphics.setStrokeStyle(selected ? Graphics.DOTTED : Graphics.SOLID);
      // width - 1 keeps the right edge inside the item's width.
      graphics.drawRect(x, y, width - 1, height);
      
      /* Don't bother drawing any text if there is no text value to draw. */
      String value = owner.getValue();
      if (value != null && value.length() > 0) {
        
        /* Modify the clip so we don't paint outside the textarea boundaries.
         * Save the old one so we can restore it. */
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect intersects with the existing clip, so text never draws outside the box or
        // outside the area being repainted.
        graphics.clipRect(x, y, width, height);
        
        /* Mask password input. */
        if (inputType == TextField.PASSWORD) {
          char[] hide = new char[value.length()];
          for (int i = 0; i < hide.length; i++) {
            hide[i] = '*';
          }
          value = new String(hide);
        }
        
        int py = y, oldPos;
        // Each pass draws the text up to the next '\n' and then moves down one font height.
        // Example: "ab\ncd" draws "ab" and then "cd" one line lower; a trailing '\n' ends the loop
        // because newPos reaches the length.
        for (int newPos = 0; newPos < value.length(); newPos = oldPos + 1) {
          oldPos = value.indexOf('\n', newPos);
          
          /* Are we done for this line? */
          if (oldPos < 0) {
            graphics.drawSubstring(value, newPos, value.length() - newPos,
                x + 1, py, Graphics.TOP | Graphics.LEFT);
            break;
          } else {
            
            /* Write the text for the current line. */
            if (oldPos - newPos > 0) {
              graphics.drawSubstring(value, newPos, oldPos - newPos,
                  x + 1, py, Graphics.TOP | Graphics.LEFT);
            }
            
            /* Advance to next line, but abort if the next line would be
             * outside the bounds of the current height. */
            py += font.getHeight();
            // Lines that would start below the box are not drawn.
            if (py >= y + height) {
              break;
            }
          }
        }
        
        /* Reset the clip after modifying it. */
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }
}
