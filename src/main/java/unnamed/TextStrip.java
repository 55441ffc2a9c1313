package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class for rendering non-contiguous characters from a strip image
 */
public final class TextStrip {

    private final Image image;
    private final short[] xOffsets;
    private final byte[] widths;

    public final int rowHeight;
    private int gap;

    private final int breakValue;

    public int totalHeight;
    public int maxWidth;
    private int lineCount;
    private short[] lineWidths;
    private final int[] codes;
    private final byte[] charWidths;
    private final short[] lineStarts;
    private int alignment;
    private boolean highlighted=false;
    private Image highlightImage=null;

    /**
     * Constructor to create a multiline text object.
     */
    public TextStrip(Image image,
                     int[] codes,
		    short[] xOffsets,
		     byte[] widths,
		        int rowHeight,
		        int breakValue,
		     int gap) {
        this.image=image;
        this.codes=codes;
        this.charWidths = widths;
	this.breakValue=breakValue;
	// Room for a line per character plus one, as many as newlines and wrap points can make.
	lineWidths=new short[codes.length + 1];
	lineStarts=new short[codes.length + 1];
        this.gap = gap;

	this.xOffsets = new short[codes.length];
	this.widths = new byte [codes.length];

	short curlineWidth = 0, maxLineWidth = 0;
	short numLines = 0;

	for (int i = 0; i < codes.length; i++ ) {
	    int code=codes[i];

	    // Code -1 leaves width 0, so paint and wrap treat it as an empty glyph; -2 is a newline
	    // kept as width -2.
	    if (code == -1) {
	    } else if (code == -2) { // \n
		if (curlineWidth > maxLineWidth)		      
		    maxLineWidth = curlineWidth;
		lineStarts[numLines] = (short)i;
		this.lineWidths[numLines] = curlineWidth;

		numLines++;

		curlineWidth = 0;
		this.widths[i] = -2;
	    } else {
		this.xOffsets[i] = xOffsets[code];
		byte width=widths[code];
		this.widths[i] = width;

		curlineWidth += width;
	    }
	}

	// Make sure to handle last width
	this.lineWidths[numLines] = curlineWidth;
	
	if (curlineWidth > maxLineWidth)
	    maxLineWidth = curlineWidth;
	
        this.lineCount=numLines + 1;
        // totalHeight is the pixel height of all rows, e.g. 3 rows of 10 with gap 2 gives 34;
        // maxWidth holds the widest line.
        this.totalHeight=(rowHeight + gap) * lineCount - gap;
	this.maxWidth = maxLineWidth;
        this.rowHeight=rowHeight;


    }


    /**
     * Turns on/off highlight property.
     */
    public void setHighlight(boolean on, IconLoader iconLoader) {
        highlighted=on;
        if (highlighted && highlightImage==null) {
            highlightImage=iconLoader.invertImage(image, true);
        } else if (!highlighted) {
            highlightImage=null;
        }
    }

    /**
     * Draws the text at the given position.
     * Characters starting right of the clip region are skipped.
     */
    public void paint(int x, int y, Graphics g) {
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipW = g.getClipWidth();
	int clipH = g.getClipHeight();
	int clipRight = clipX + clipW;
	int xStart = x;
	
	// If (alignment) -> adjust x for the strings that follows the first
	boolean right=(alignment==Graphics.RIGHT);
	boolean center=(alignment==Graphics.HCENTER);
	if (center) {
	    // Alignment is taken from the line widths, so call wrap first to set it; until then it is
	    // left-aligned.
	    x = xStart - lineWidths[0] / 2;
	} else if (right) {
	    x = xStart - lineWidths[0];
	}
	
	int lineNo = 0;
	for (int i = 0; i < xOffsets.length; i++) {
	    int width = widths [i];

	    if (width == 0) {
		continue;
	    }

	    // Both -2 newlines and -3 wrap points start a new line.
	    if (width < 0 )  {
		// Line change
		lineNo++;
		if (center) {
		    x = xStart - lineWidths[lineNo] / 2;
		} else if (right) {
		    x = xStart - lineWidths[lineNo];
		} else {
		    x = xStart;
		}
		y += rowHeight + gap;
	    } else {
		// Skip characters beyond the clip area
		if (x >= clipRight) {
		    continue;
		}

		// Set the clip region to this character only
		g.clipRect(x, y, width, rowHeight);

		// The character starts somewhere within the clip
		// region, so let's draw the image with a suitable
		// offset
		int xpos = x - xOffsets [i];
		
		if (highlighted && highlightImage!=null) {
		    g.drawImage(highlightImage, xpos, y, Graphics.LEFT | Graphics.TOP);
		} else {
		    g.drawImage(image, xpos, y, Graphics.LEFT | Graphics.TOP);
		}
		
		// Next X
		x += width;
		
		// Remember to reset the clip region
		g.setClip(clipX, clipY, clipW, clipH);
	    }
	}


    }

    /**
     * Performs word-wrapping of the text.
     */
    public void wrap(int maxWidth, int nextMaxWidth, int gap, int alignment) {
	this.alignment=alignment; // RIGHT, LEFT, HCENTER
	this.gap = gap;

	int curLine = 0;

	short currentWidth = 0;
	short textWidth = 0;

	int lastBreakIndex = -1;
	int beginLineIndex = 0;
	short beginLineWidth = 0;

	for (int i = 0; i < widths.length; i++) {
	    byte width = widths [i];

	    // Was this marked for later wrap?
	    if (width == -3) {
		// re-retrieve width
		widths[i] = width = charWidths[codes[i]];
	    } else if (width == -2) { // -2 = newline
		// Always carriage-return
		lineWidths[curLine] = currentWidth;

		if (currentWidth > textWidth)
		    textWidth = currentWidth;

		currentWidth = 0;
		beginLineIndex = i + 1;
		curLine++;
		continue;
	    }

	    int code=codes[i];
	    // Width before the break char is what the line keeps if it wraps here, so the break char
	    // drops out of both lines.
	    if (code == breakValue) {
		lastBreakIndex = i;
		beginLineWidth = currentWidth;
	    }
	    
	    currentWidth += width;

	    // Wraps only at a break after the line start; a word with no break stays on one long line.
	    if (currentWidth > maxWidth && lastBreakIndex > beginLineIndex) {
		// A previous break is available so use it
		widths[lastBreakIndex]=-3;
		beginLineIndex = lastBreakIndex + 1;

		lineWidths[curLine] = beginLineWidth;

		if (beginLineWidth > textWidth)
		    textWidth = beginLineWidth;
		
		currentWidth -= beginLineWidth;
		curLine++;
	    }

	    // Only the first line uses maxWidth; every later one uses nextMaxWidth, for example a
	    // hanging indent.
	    if (curLine > 0)
		maxWidth = nextMaxWidth;
	}

	// Maybe widest line is last
	lineWidths[curLine] = currentWidth;

	if (currentWidth > textWidth)
	    textWidth = currentWidth;

	// now time to calculate real line number
	this.lineCount=curLine + 1;
        this.maxWidth=textWidth;
        this.totalHeight=(rowHeight + gap) * lineCount - gap;

    }

}
