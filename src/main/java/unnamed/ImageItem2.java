/*
 * Contract for a bounded, selectable item carrying a title, a label, rows of text and a
 * replaceable image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageItem2 extends Bounds
{
    public abstract String[][] getRows();

    public abstract boolean isSelected();
    
    public abstract String getTitle();

    public abstract Image getImage();

    public abstract void setImage(Image image);

    public abstract String getLabel();
}
