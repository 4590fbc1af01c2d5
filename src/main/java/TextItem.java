/*
 * Draws one string at its position in a given font, sized by the font's height and the string's
 * width. Highlighting paints a black box one pixel larger than the text and draws the text in
 * white, then restores the previous color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextItem extends Item
{
    private String text;
    private Font font;

    TextItem(String text, int x, int y, Font font)
    {
        super(x, y); this.text = text; this.font = font;
    }

    int getHeight()
    {
        return font.getHeight();
    }

    int getWidth()
    {
        return font.stringWidth(text);
    }

    void paint(Graphics graphics, boolean highlight)
    {
        int color = graphics.getColor();
        graphics.setFont(font);
        if (highlight)
        {
            graphics.setColor(0x00000000);
            graphics.fillRect(x - 1, y - 1, getWidth() + 1, getHeight() + 1);
            graphics.setColor(0x00ffffff);
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }
}
