/*
 * Base for laid-out page elements: an x and y position, with size and painting supplied by
 * subclasses.
 */
import javax.microedition.lcdui.Graphics;

abstract class Item
{
    protected int x, y;

    Item(int x, int y)
    {
        this.x = x; this.y = y;
    }

    abstract int getHeight();
    abstract int getWidth();
    abstract void paint(Graphics graphics, boolean highlight);
}
