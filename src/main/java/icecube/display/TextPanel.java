package icecube.display;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Base for panels that lay out text in columns. Text is queued per line, and processLine() draws
 * the queue and moves the baseline down.
 */
public abstract class TextPanel extends JPanel {

/**
Subclasses must define refreshText, which has the responsibility
to update all text drawn on the panel.  Whenever the panel is
painted, the graphics context is initialized and refreshText
is called.
*/
protected abstract void refreshText();

public TextPanel() {
	setBackground(Color.white);
	setForeground(Color.black);
	setOpaque(true);
}

/**
The panel font, initialized to 12 point Arial.  Subclasses are free
to change it by calling setPanelFontSize or setPanelFont.  The drawing
font is reset to the panel font during each call of paintComponent.
To print with a different font, call setDrawingFontSize() or
setDrawingFont().
*/
private int panelFontSize = 12;
/**
 * Takes effect at the next paint, when the drawing font is reset to this font.
 */
private Font panelFont = new Font("Arial", Font.PLAIN, panelFontSize);

/**
The graphics context (Graphics2D) for the panel.
*/
protected Graphics2D graphics2D;

/**
The fontRenderContext used by various Swing classes.  This 
is updated when the display is updated.
*/
protected FontRenderContext fontRenderContext;

/**
The font currently used for printing.
*/
Font drawingFont;

/**
The font size currently used for printing.
*/
int drawingFontSize;

/**
 * Captured in paintComponent. The column setters read them, so they are only meaningful during a
 * paint.
 */
private int width;
private int height;
private Insets insets;

private int             lineColumns;
private float[]	        columnPosition;

/**
 * Keeps the name and style of the current panel font and replaces only the size.
 */
public void setPanelFontSize(int newPanelFontSize) {
	this.panelFontSize = newPanelFontSize;
	String name;
	int style;
	if(panelFont == null) {
		name = "Arial";
		style = Font.PLAIN;
	} else {
		name = panelFont.getFontName();
		style = panelFont.getStyle();
	}
	panelFont = new Font(name, style, panelFontSize);
}

public void setPanelFont(Font newPanelFont) {
	this.panelFont = newPanelFont;
	this.panelFontSize = newPanelFont.getSize();
}

public int getPanelFontSize() {
	return this.panelFontSize;
}

public Font getPanelFont() {
	return this.panelFont;
}

/**
 * Affects only text laid out later in the current paint. The next paint resets it to the panel
 * font.
 */
protected void setDrawingFontSize(int newsize) {
	drawingFontSize = newsize;
	String name;
	int style;
	if(drawingFont == null) {
		name = "Arial";
		style = Font.PLAIN;
	} else {
		name = drawingFont.getFontName();
		style = drawingFont.getStyle();
	}
	drawingFont = new Font(name, style, drawingFontSize);
}

protected void setDrawingFont(Font newfont) {
	drawingFont = newfont;
	drawingFontSize = newfont.getSize();
}

protected int getDrawingFontSize() {
	return drawingFontSize;
}

protected Font getDrawingFont() {
	return drawingFont;
}

/**
A TextGroup is an array of TextLayout instances.  Each line
is printed using an array of TextGroup instances.
*/
private class TextGroup{
	ArrayList textLayouts;  // an array of TextLayout objects
	int 	firstColumn;
	int	    lastColumn;
    int     justifyOffset;
    float   advance;
    float   visibleAdvance;
    Color   color;

	TextGroup(TextLayout tl, int fc, int lc, int jo, Color c) {
		textLayouts = new ArrayList();
        if(tl != null) {
	        textLayouts.add(tl);
        }
		firstColumn = fc;
		lastColumn  = lc;
        justifyOffset = jo;
        color = c;
	}
}

private ArrayList  textGroups;

/**
Remove prior content from the current line.
*/
protected void deleteLine() {
	textGroups = new ArrayList();
	nextColumn = 0;
}

/**
Set up columns to fit text.
*/
protected void setColumnWidthsFromText(int space, int justifyFlag) {

	// Columns with no text get width 0.
	float[] columnWidth = new float[lineColumns];

	for(int n=0; n<textGroups.size(); n++) {
		TextGroup tg = (TextGroup) textGroups.get(n);
		if(tg.firstColumn != tg.lastColumn) {
			throw new RuntimeException(
				"cannot fit column widths, some text spans multiple columns.");
		}
		tg.advance = 0f;
		tg.visibleAdvance = 0f;
		for(int m=0; m<tg.textLayouts.size(); m++) {
			TextLayout tl = (TextLayout) tg.textLayouts.get(m);
			tg.visibleAdvance = tg.advance + tl.getVisibleAdvance();
			tg.advance += tl.getAdvance();
		}
		if(tg.firstColumn >= lineColumns) {
			throw new RuntimeException("bug in column numbering");
		}
		// Adds space on each side plus one pixel, e.g. visibleAdvance 40 with space 3 gives 47.
		columnWidth[tg.firstColumn] = tg.visibleAdvance + 2*space + 1;
	}

	//left justify
	columnPosition[0] = 0f;
	for(int n=0; n<lineColumns; n++) {
		columnPosition[n+1] = columnPosition[n] + columnWidth[n];
	}
	// move text for justification
	float textWidth = columnPosition[lineColumns];
	float xj = 0f;
	if      (justifyFlag > 0) {
		xj = insets.left + justifyFlag;
	} else if(justifyFlag == 0) {
		// Zero centres the text in the full panel width, not the area inside the insets.
		xj = 0.5f*(width - textWidth);
	} else if(justifyFlag < 0) {
		xj = width - insets.right + justifyFlag - textWidth;
	}
    // Shifts all lineColumns+1 edges, including the right edge of the last column.
    for(int n=0; n<=lineColumns; n++) {
		columnPosition[n] += xj;
	}
}

/**
Supply the set of column widths as a fraction of the width
of the panel.
*/
protected void setColumnWidthsByFraction(float[] fraction) {
	if(textGroups.size() > 0 && lineColumns != fraction.length) {
		throw new IllegalArgumentException(
			"cannot change number of columns until current line is processed");
	}
	// The grid range refers to the old column numbering, so it is cleared when the count changes.
	if(lineColumns != fraction.length) {
		stopGrid();
	}
	// Usable width, e.g. a width of 200 with insets of 5 and 5 gives 189.
	float width = this.width - insets.left - insets.right - 1;
	lineColumns = fraction.length;
	columnPosition = new float[lineColumns+1];
	columnPosition[0] = insets.left;
	for(int n=0; n<lineColumns; n++) {
		columnPosition[n+1] = columnPosition[n] + fraction[n]*width;
	}
	// Pins the last edge to the right inset so the fractions cannot leave a gap or overrun.
	columnPosition[lineColumns] = this.width - insets.right - 1;
}

/**
 * There is no clamp to the panel, so the widths may run past the right inset.
 */
protected void setColumnWidthsAbsolute(float[] widths) {
	if(textGroups.size() > 0 && lineColumns != widths.length) {
		throw new IllegalArgumentException(
			"cannot change number of columns until current line is processed");
	}
	if(lineColumns != widths.length) {
		stopGrid();
	}
	lineColumns = widths.length;
	columnPosition = new float[lineColumns+1];
	columnPosition[0] = insets.left;
	for(int n=0; n<lineColumns; n++) {
		columnPosition[n+1] = columnPosition[n] + widths[n];
	}
}

/**
Flush the current line to the display buffer.
*/
protected void processLine() {

	float ascent = 0f;
	float descent = 0f;
	float leading = 0f;

	for(int n=0; n<textGroups.size(); n++) {
		TextGroup tg = (TextGroup) textGroups.get(n);
		tg.advance = 0f;
		tg.visibleAdvance = 0f;
		for(int m=0; m<tg.textLayouts.size(); m++) {
			TextLayout tl = (TextLayout) tg.textLayouts.get(m);
			if(tl.getAscent() > ascent) {
				ascent = tl.getAscent();
			}
			if(tl.getDescent() > descent) {
				descent = tl.getDescent();
			}
			if(tl.getLeading() > leading) {
				leading = tl.getLeading();
			}
			tg.visibleAdvance = tg.advance + tl.getVisibleAdvance();
			tg.advance += tl.getAdvance();
		}
	}

	// A line with no text still advances by the metrics of the drawing font.
	if(ascent+descent+leading == 0) {
		TextLayout tl = 
        	new TextLayout("Sample group", drawingFont, fontRenderContext);
		ascent = tl.getAscent();
		descent = tl.getDescent();
		leading = tl.getLeading();
	}

	if(firstGridColumn >= 0) {
		drawHorizontalGridLine();
	}

	// Set after a grid line, so text does not touch the line above it.
	if(needLeading) {
		yNext += leading + extraLeading;
	}
	needLeading = false;
	yNext += ascent;

	for(int n=0; n<textGroups.size(); n++) {
		TextGroup tg = (TextGroup) textGroups.get(n);
		float xNext = columnPosition[tg.firstColumn];
		if(firstGridColumn >= 0) {
			if(tg.firstColumn>=firstGridColumn 
				&& tg.lastColumn<=lastGridColumn) {
				// Moves text one pixel clear of the vertical grid line at the column's left edge.
				xNext += 1;
			}
		}
		float cWidth = columnPosition[tg.lastColumn+1] - xNext;
		float jWidth = 0;
		
		xNext += tg.justifyOffset;
		// A negative offset aligns right, zero centres in the column span, and a positive offset
		// indents from the left.
		if     (tg.justifyOffset < 0) {
			xNext += cWidth - tg.visibleAdvance;
		} else if(tg.justifyOffset == 0) {
			xNext += 0.5*(cWidth - tg.visibleAdvance);
		}
        graphics2D.setColor(tg.color);
		for(int m=0; m<tg.textLayouts.size(); m++) {
			TextLayout tl = (TextLayout) tg.textLayouts.get(m);
	        tl.draw(graphics2D, xNext, yNext);
			xNext += tl.getAdvance();
		}
        // Each group sets its own colour. The colour is reset so that grid lines are drawn in
        // black.
        graphics2D.setColor(Color.black);
		if(firstGridColumn >= 0) {
			if(tg.firstColumn>=firstGridColumn 
				&& tg.lastColumn<=lastGridColumn) {
				xNext = columnPosition[tg.firstColumn];
				drawLine(xNext, yNext - leading-extraLeading - ascent,
						xNext, yNext + descent+2f*leading + extraLeading);
				xNext = columnPosition[tg.lastColumn+1];
				drawLine(xNext, yNext - leading-extraLeading - ascent,
						xNext, yNext + descent+2f*leading + extraLeading);
			}
		}
	}
	yNext += descent + leading + extraLeading;
	// When a grid is drawn, the line above already holds the gap. lastLeading is therefore zeroed
	// so drawHorizontalGridLine adds no second gap.
	if(gridActive) {
		yNext += leading;
		lastLeading = 0;
		drawHorizontalGridLine();
	} else {
		lastLeading = leading;
	}
	textGroups = new ArrayList();
	nextColumn = 0;
}

/**
Add text to the current line, spanning the specified columns.
*/
protected void printToRange(TextLayout tl, int fc, int lc, int justify,
                            Color color) {
	// The range is inclusive and must lie within the current column count.
	if(fc > lc || fc < 0 || lc >= lineColumns) {
		throw new IllegalArgumentException(
			"illegal column range: "+fc+"-"+lc+" with lineColumns="+lineColumns);
	}
    // A null layout still occupies the columns, and grid edges are drawn for it.
    nextColumn = lc+1;
	textGroups.add(new TextGroup(tl, fc, lc, justify, color));
}

protected void printToRange(String s, int fc, int lc, int justify, 
                            Color color) {
	TextLayout tl = null;
    // TextLayout rejects empty strings, so empty or null text becomes an empty group.
    if(s != null && !s.equals("")) {
	    tl = new TextLayout(s, drawingFont, fontRenderContext);
    }
    printToRange(tl, fc, lc, justify, color);
}

/**
Print across all columns of the line.
*/
protected void print(TextLayout tl, int justifyOffset, Color color) {
    // Spans every current column.
    printToRange(tl, 0, lineColumns-1, justifyOffset, color);
}

protected void print(String s, int justifyOffset, Color color) {
    printToRange(s, 0, lineColumns-1, justifyOffset, color);
}

/**
The column number to be used for the next call to printToNextColumn.
Whenever text is added to the line, this is set to the column after
the last one used.  It is reset to zero when processLine is called.
*/
private int nextColumn = 0;

protected void printToNextColumn(TextLayout tl, int justifyOffset, Color color) {
    printToRange(tl, nextColumn, nextColumn, justifyOffset, color);
}

protected void printToNextColumn(String s, int justifyOffset, Color color) {
    printToRange(s, nextColumn, nextColumn, justifyOffset, color);
}

protected void printToNextColumn(TextLayout tl, int nColumns, 
                                 int justifyOffset, Color color) {
    // Throws when the span runs past the last column.
    printToRange(tl, nextColumn, nextColumn + nColumns - 1,
                    justifyOffset, color);
}

protected void printToNextColumn(String s, int nColumns, 
                                 int justifyOffset, Color color) {
    printToRange(s, nextColumn, nextColumn + nColumns - 1,
                    justifyOffset, color);
}

/**
Add text to the location after other text on the line.
*/
protected void printAppend(TextLayout tl) {
	int nGroups = textGroups.size();
	if(nGroups == 0) {
		throw new RuntimeException("printAppend must follow other print calls.");
	}
	TextGroup tg = (TextGroup) textGroups.get(nGroups - 1);
	// Drawn right after the previous layout's advance, and justified together with it as one
	// group.
	tg.textLayouts.add(tl);
}

protected void printAppend(String s) {
	if(s != null && !s.equals("")) {
		printAppend(new TextLayout(s, drawingFont, fontRenderContext));
	}
}

/**
Set up for horizontal grid lines.  This defines what columns will
have an active grid line underneath them for the next print command.
*/
private boolean gridActive = false;
private int firstGridColumn = -1;
private int lastGridColumn  = -1;
private boolean needLeading = false;
private float lastLeading = 0;

/**
extraLeading is the extra vertical space to be added to the distance
between lines of text.
*/
private float extraLeading = 0;

/**
yNext is the current location of the baseline of the next print
command.
*/
private float yNext;

/**
 * (-1, -1) turns the grid off. Any other range must fit the current columns.
 */
protected void setGridRange(int fc, int lc) {
	firstGridColumn = fc;
	lastGridColumn  = lc;
	// The next grid line first adds the last line's leading as a gap above itself.
	gridActive = false;
	if(fc == -1 && lc == -1) return;  
	if(fc > lc || lc >= lineColumns || fc < 0) {
		throw new RuntimeException(
			"illegal grid range: "+fc+"-"+lc+" with lineColumns="+lineColumns);
	}
}

protected void stopGrid() {
    setGridRange(-1, -1);
}

protected void setExtraLeading(float leading) {
	extraLeading = leading;
}

protected void addVerticalSpace(float leading) {
	yNext += leading;
}

private void drawHorizontalGridLine() {
	// An invalid range draws nothing, and the grid state is left unchanged.
	if(firstGridColumn > lastGridColumn 
		||lastGridColumn >= lineColumns  
		|| firstGridColumn < 0) {
		return;
	}
	if(!gridActive) {
		yNext += lastLeading;
	}
	drawLine(columnPosition[firstGridColumn], yNext,
				columnPosition[lastGridColumn+1], yNext);
	gridActive = true;
	needLeading = true;
}

public void paintComponent(Graphics g) {
    
	width = getWidth();
	height = getHeight();

	graphics2D = (Graphics2D) g;
	graphics2D.setColor(getBackground());
	graphics2D.fillRect(0, 0, width, height);

	insets = getInsets();
	// Drawing is clipped to the area inside the insets.
	graphics2D.setClip(insets.left,
						insets.top, 
						width-insets.left-insets.right,
						height-insets.top-insets.bottom);

	// each paint starts with one column across the panel's present width
	lineColumns = 1;
	columnPosition = new float[2];
	columnPosition[0] = insets.left;
	columnPosition[1] = width-insets.right;

	// All layout state starts fresh on every paint, because refreshText rebuilds the whole panel.
	yNext = insets.top;
    nextColumn = 0;
	textGroups = new ArrayList();
	firstGridColumn = -1;
	lastGridColumn = -1;
	lastLeading = 0;
	gridActive = false;
	needLeading = false;
    graphics2D.setColor(getForeground());

	fontRenderContext = graphics2D.getFontRenderContext();
	drawingFont = panelFont;
	drawingFontSize = panelFontSize;

    refreshText();
}

private int round(float d) {
	// Rounds halves upward, e.g. 2.5 gives 3 and -1.5 gives -1.
	return (int) Math.floor(d + 0.5f);
}

private void drawLine(float x1, float y1, float x2, float y2) {
    graphics2D.drawLine(round(x1), round(y1), round(x2), round(y2));
}

}
