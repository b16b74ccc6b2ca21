package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;

public abstract class PlotPanel extends JPanel {
    /**
     * I keep referring to my JPanel as the canvas below.
     */
    // Graphics paths
    public ArrayList paths = new ArrayList();

    /**
     * A shape in math coordinates with its own color and stroke. The no-argument form takes the
     * panel's defaults at the time it is constructed.
     */
    public class Path {
	public GeneralPath generalPath;
	public Color color;
	public Stroke stroke;
	public boolean isFilled;

	public Path() {
	    generalPath = new GeneralPath();
	    color = defaultColor;
	    stroke = defaultStroke;
	    isFilled = false;
	}

	public Path(GeneralPath generalPath, Color color, Stroke stroke,
		    boolean isFilled) {
	    this.generalPath = generalPath;
	    this.color = color;
	    this.stroke = stroke;
	    this.isFilled = isFilled;
	}
    }

    // Lines
    Stroke defaultStroke = new BasicStroke();
    Color defaultColor = Color.black;
    

    // Points
    public ArrayList points = new ArrayList();

    public class SymbolPlacement {
	Point2D.Double xy;
	double size;
	Color color;
	int symbol;

	public SymbolPlacement(double x, double y, double size, Color color,
			       int symbol) {
	    xy = new Point2D.Double(x, y);
	    this.size = size;
	    this.color = color;
	    this.symbol = symbol;
	}
    }

    // Text notations (ie. "BLAH #2" in the upper left-hand corner)
    public ArrayList notations = new ArrayList();

    public class Notation {
	String text; // text of notation

	int corner; // corner position

	double offset; // true position is offset by this many font sizes

	// (remember to add .2 for -line spacing)

	public Notation(String text, int corner, double offset) {
	    this.text = text;
	    this.corner = corner;
	    this.offset = offset;
	}

    }

    public static final int NORTHEAST_CORNER = 1;
    public static final int NORTHWEST_CORNER = 2;
    public static final int SOUTHEAST_CORNER = 3;
    public static final int SOUTHWEST_CORNER = 4;

    // Legend items
    public ArrayList legendItems = new ArrayList();

    public class LegendItem {
	String text;
	Color color;
	Stroke stroke;
	public LegendItem (String text, Color color, Stroke stroke) {
	    this.text = text;
	    this.color = color;
	    this.stroke = stroke;
	}
    }

    // XLabel items
    public ArrayList xLabels = new ArrayList();

    public class Label {
	String text;
	double x;
	public Label (String text, double x) {
	    this.text = text;
	    this.x = x;
	}
    }

    // Tick marks
    private GeneralPath pTicksHorz = new GeneralPath();
    private GeneralPath pTicksVert = new GeneralPath();
    private GeneralPath sTicksHorz = new GeneralPath();
    private GeneralPath sTicksVert = new GeneralPath();
    private GeneralPath xLabelTicks = new GeneralPath();

    // Axis labels, Title
    private String axisLabelHorz = "";
    private String axisLabelVert = "";
    private String plotTitle = "";
    private String topTitle = "";
    public static final int TOP_POSITION = 1;
    public static final int LEFT_POSITION = 2;
    public static final int OFF_POSITION = 3;
    public static final int BOTH_POSITION = 4;
    int plotTitlePosition = TOP_POSITION;
    boolean showXAxisText = true;
    boolean showYAxisText = true;

    // legend spacing, offsets
    private Insets plotInsets;

    // the text-only mode
    private int textOnlyMode = 0;
    // Tick labels and their positions along the x and y axes
    private ArrayList tickLabelsHorz = new ArrayList();
    private ArrayList tickLabelsVert = new ArrayList();
    private ArrayList tickLabelPositionsHorz = new ArrayList();
    private ArrayList tickLabelPositionsVert = new ArrayList();

    // Setable minimum and maximum limits along the x and y axes
    private double minHorz = 0;
    private double maxHorz = 1;
    private double minVert = 0;
    private double maxVert = 1;

    private boolean scaleChanged; // Does the ticks' scale need to be redrawn?
    private int width, height; // size of canvas

    private int lastXAxisLength; // size of x-axis of canvas

    private int lastYAxisLength; // size of y-axis of canvas

    private float lastPrimaryTickSize;

    private float lastSecondaryTickSize;

    /**
     * Constructor with the title on top and both axis texts shown.
     * 
     * @param insets
     *                the Legend-spacing, offset
     */
    public PlotPanel(Insets insets) {
	this(insets, TOP_POSITION, true, true);
    }

    /**
     * Constructor.
     * 
     * @param insets
     *                the Legend-spacing, offset
     * @param plotTitlePosition
     *                the position of the title of the plot
     * @param showXAxisText
     *                show the X-axis title text
     * @param showYAxisText
     *                show the Y-axis title text
     */
    public PlotPanel(Insets insets, int plotTitlePosition,
	    boolean showXAxisText, boolean showYAxisText) {
	super();
	// Cloned so later changes to the caller's Insets do not move the plot. setPlotInsets copies
	// the fields and getPlotInsets returns a copy for the same reason.
	plotInsets = (Insets) insets.clone();
	this.plotTitlePosition = plotTitlePosition;
        this.showXAxisText = showXAxisText;
	this.showYAxisText = showYAxisText;
	setBackground(Color.white);
	setForeground(Color.black);
	setOpaque(true);
    }

    private int panelFontSize = 12;
    private Font panelFont = new Font("Arial",Font.PLAIN,panelFontSize);
    /** Set the default font size for all the text strings. */
	public void setPanelFontSize(int panelFontSize) { 
	    this.panelFontSize = panelFontSize;
	    String fontName;
	    int fontStyle;
	    // Keeps the current font's name and style, falling back to plain Arial when no font is
	    // set.
	    if (panelFont == null) {
		fontName = "Arial";
		fontStyle = Font.PLAIN;
	    } else {
		fontName = panelFont.getFontName();
		fontStyle = panelFont.getStyle();
	    }
	    panelFont = new Font(fontName,fontStyle,panelFontSize);
	}
    /** Get the default font size for all the text strings. */
	public int getPanelFontSize() {
	    return panelFontSize;
	}
    /** Set the default font object for all the text strings. */
	public void setPanelFont( Font panelFont ) {
	    this. panelFont =panelFont;
	    panelFontSize = panelFont.getSize();
	}
    /** Get the default font object for all the text strings. */
	public Font getPanelFont() {
	    return panelFont;
	}
	public void setLegendCorner( int legendCorner ) {
	    this.legendCorner = legendCorner;
	}
    /** The corner in for the legend. */
    private int legendCorner = NORTHEAST_CORNER;

    /**
     * Set the mode for which this Panel paints the title and the axis text.
     */
    public static final int LEFT_TITLE_ONLY_MODE = 1;
    public static final int LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE = 2;
    public static final int BOTTOM_TEXT_ONLY_MODE = 3;


    /**
     * Set the text only mode.
     * 
     * @param mode
     *                the text only mode, 0 for painting everything.
     */
    public void setTextOnlyMode(int mode) {
	this.textOnlyMode = mode;
    }

    /**
     * Test if this Panel is in text only mode.
     * 
     * @return true if in text only mode.
     */
    public boolean isTextOnlyMode() {
	return textOnlyMode != 0;
    }

    /**
     * Make the lists needed for painting.
     */
    public abstract void makeLists();

    /**
     * Sets the minimum and maximum limits along the axes
     * 
     * @param minHorz
     *                the mimumum location along the horizontal axis
     * @param maxHorz
     *                maximum location along the horizontal axis
     * @param minVert
     *                minimum location along the vertical axis
     * @param maxVert
     *                maximum location along the vertical axis
     */
    public void setLimits(double minHorz, double maxHorz, double minVert,
	    double maxVert) {
	this.minHorz = minHorz;
	this.maxHorz = maxHorz;
	this.minVert = minVert;
	this.maxVert = maxVert;
	scaleChanged = true;
    }

    /**
     * Sets the horizontal and vertical axis labels
     * 
     * @param horizontalLabel
     *                horizontal axis label, which appears below the horizontal
     *                axis
     * @param verticalLabel
     *                vertical axis label, which appears to the left of the
     *                vertical axis
     */
    public void setAxisLabels(String horizontalLabel, String verticalLabel) {
	axisLabelHorz = horizontalLabel;
	axisLabelVert = verticalLabel;
    }

    /**
     * Sets the plot title
     * 
     * @param title
     *                appears centered at the top of the plot
     */
    public void setPlotTitle(String title) {
	plotTitle = title;
    }

    /**
     * Sets the top title
     * 
     * @param title
     *                appears centered at the top of the plot
     */
    public void setTopTitle(String title) {
	topTitle = title;
    }

    /**
     * Sets the title position
     * 
     * @param position
     *                one of TOP_POSITION, LEFT_POSITION, OFF_POSITION or
     *                BOTH_POSITION
     */
    public void setTitlePosition(int position) {
	plotTitlePosition = position;
    }

    /**
     * Return a copy of the Insets for the legend offsets.
     * 
     * @return cloned Insets
     */
    public Insets getPlotInsets() {
	return (Insets) plotInsets.clone();
    }

    /**
     * Set the spacing for the legend and the location of the plot. This specify
     * the spacing around the edges of the legend. The left,right,top,bottom
     * define the spacing from the edges of the canvas panel to the legend.
     * 
     * @param insets
     */
    public void setPlotInsets(Insets insets) {
	plotInsets.left = insets.left;
	plotInsets.right = insets.right;
	plotInsets.top = insets.top;
	plotInsets.bottom = insets.bottom;
    }

    /**
     * This must never call 'this.getGraphics()'. This paints the plot area.
     * 
     * @param gin
     *                - the Graphics context
     */
    public void paintComponent(Graphics gin) {
	// Work on a copy so the rotations, clip and colors set here do not leak into the caller's
	// Graphics; each exit below disposes vg.
	Graphics sg = gin.create();
	sg.setColor(getBackground());
	sg.fillRect(0, 0, getWidth(), getHeight());
	VectorGraphics vg = VectorGraphics.create(sg);
	width = getWidth();
	height = getHeight();

	vg.setColor(getForeground());
	vg.setFont(panelFont);
	// Tick sizes follow the font on every paint, overriding the initial 8 and 5; a 12-point font
	// gives 6 and 3.6.
	primaryTickSize = 0.5f * panelFontSize;
	secondaryTickSize = 0.3f * panelFontSize;
	FontRenderContext frc = vg.getFontRenderContext();
	
	// BOTTOM_TEXT_ONLY_MODE skips all titles. A left title is drawn in any other mode when
	// non-empty, while TOP and BOTH titles need mode 0.
	if (textOnlyMode != BOTTOM_TEXT_ONLY_MODE) {
	    // Draw title centered at the top of page (if there is a title).
	    if (plotTitlePosition == TOP_POSITION && textOnlyMode == 0)
		vg.drawString(plotTitle, (width + plotInsets.left
			- plotInsets.right) / 2, plotInsets.top - .2
			* panelFontSize, 2, 3);
	    // Draw title rotated along the left side of the page.
	    else if (plotTitlePosition == LEFT_POSITION && !plotTitle.equals("")) {
		// In the rotated frame, x = -height / 2 is the vertical middle of the panel, so the title
		// reads upward along the left edge. Rotating back is required because later drawing
		// assumes unrotated coordinates.
		vg.rotate(-Math.PI / 2);
		vg.drawString(plotTitle, (float) (-height / 2),
			panelFontSize / 2f, 2, 1);
		vg.rotate(Math.PI / 2);
	    } else if (plotTitlePosition == BOTH_POSITION && textOnlyMode == 0) {
		vg.drawString(topTitle, (width + plotInsets.left
			- plotInsets.right) / 2, plotInsets.top - .2
			* panelFontSize, 2, 3);
		// Draw title rotated along the left side of the page.
		vg.rotate(-Math.PI / 2);
		vg.drawString(plotTitle, (float) (-height / 2),
			panelFontSize / 2f, 2, 1);
		vg.rotate(Math.PI / 2);
	    }
	}
	// Only paint what is needed for this mode.
	if (textOnlyMode == LEFT_TITLE_ONLY_MODE) {
	    vg.dispose();
	    return;
	}
	int xAxisLength = width - plotInsets.left - plotInsets.right;
	// The extra pixel below the top inset matches the top + 1 in getTransform and in the vertical
	// scale length below. Changing one without the others shifts the ticks against the plotted
	// data.
	int yAxisLength = (height - plotInsets.top - 1) - plotInsets.bottom;
	// Tick paths are rebuilt when the limits, either axis length or the font-derived tick sizes
	// differ from the last paint.
	scaleChanged = scaleChanged || (xAxisLength != lastXAxisLength)
		|| (yAxisLength != lastYAxisLength)
		|| (primaryTickSize != lastPrimaryTickSize)
		|| (secondaryTickSize != lastSecondaryTickSize);
	lastXAxisLength = xAxisLength;
	lastYAxisLength = yAxisLength;
	lastPrimaryTickSize = primaryTickSize;
	lastSecondaryTickSize = secondaryTickSize;
	if (scaleChanged) {
	    // Draw tick marks and labels along the horizontal axis (if not sure
	    // where the 3 and 7 come from, check the definition of the
	    // drawLinearScale method)
	    drawLinearScale(minHorz, maxHorz, width
		    - (plotInsets.left + plotInsets.right), 3, 7,
		    RIGHT_TICKS, pTicksHorz, sTicksHorz, tickLabelsHorz,
		    tickLabelPositionsHorz);
	    // Draw tick marks and labels along the vertical axis
	    drawLinearScale(minVert, maxVert, height
		    - (plotInsets.top + 1 + plotInsets.bottom), 3, 7,
		    LEFT_TICKS, pTicksVert, sTicksVert, tickLabelsVert,
		    tickLabelPositionsVert);
	    if (xLabels.size() > 0) {
		xLabelTicks.reset();
		xLabelTicks.moveTo(0, 0);
		xLabelTicks.lineTo(xAxisLength, 0);
		double scaleFactor = xAxisLength / (maxHorz - minHorz);
		float x;
		for (int i = 0; i < xLabels.size(); i++) {
		    Label label = (Label) xLabels.get(i);
		    x = (float) ((label.x - minHorz) * scaleFactor);
		    xLabelTicks.moveTo(x, 0);
		    xLabelTicks.lineTo(x, primaryTickSize);
		}

	    }
	}

	if ((textOnlyMode == 0 || textOnlyMode == BOTTOM_TEXT_ONLY_MODE)
		&& showXAxisText) {
	    if (xLabels.size() == 0) {
		float position = primaryTickSize + .2f * panelFontSize
			+ (1 + height - plotInsets.bottom);
		// Label positions are measured from the start of the axis, so the left inset is added
		// here. Labels sit one tick length plus 0.2 font sizes below the axis.
		for (int i = 0; i < tickLabelPositionsHorz.size(); i++)
		    vg.drawString((String) tickLabelsHorz.get(i),
			    ((Float) tickLabelPositionsHorz.get(i)).floatValue()
				    + plotInsets.left, position, 2, 1);
	    } else {
		// While rotated, x is the negated screen y, so -position puts each label below the axis
		// and the label's pixel x becomes the rotated y. The rotation is undone before anything
		// else is drawn.
		vg.rotate(-Math.PI / 2);
		double scaleFactor = xAxisLength / (maxHorz - minHorz);
		float position = primaryTickSize + .2f * panelFontSize
			+ (1 + height - plotInsets.bottom);
		for (int i = 0; i < xLabels.size(); i++) {
		    Label label = (Label) xLabels.get(i);
		    vg.drawString(label.text, -position, (float) (plotInsets.left
			    + scaleFactor * (label.x - minHorz)), 3, 2);
		}
		vg.rotate(Math.PI / 2);
	    }
	}

	if ((textOnlyMode == 0 || textOnlyMode == LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE)
		&& showYAxisText) {

	    float position = -primaryTickSize - .2f * panelFontSize
		    + plotInsets.left;
	    // Vertical positions are measured upward from the bottom inset, hence height - bottom
	    // minus each position.
	    for (int i = 0; i < tickLabelPositionsVert.size(); i++)
	        vg.drawString((String) tickLabelsVert.get(i), position,
	        	-((Float) tickLabelPositionsVert.get(i)).floatValue()
	        		+ height - plotInsets.bottom, 3, 2);
        }

	// Draw the horizontal axis label below the horizontal axis
	if ((textOnlyMode == 0 || textOnlyMode == BOTTOM_TEXT_ONLY_MODE)
		&& showXAxisText && !axisLabelHorz.equals("")) {
	    vg.drawString(axisLabelHorz, (float) ((width + plotInsets.left
			    - plotInsets.right) / 2), height - plotInsets.bottom
			    + primaryTickSize + 1.4f * panelFontSize + 1, 2, 1);
        }

	// Draw the vertical axis label to the left of the vertical axis
	if ((textOnlyMode == 0 || textOnlyMode == LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE)
		&& showYAxisText && !axisLabelVert.equals("")) {
	    vg.rotate(-Math.PI / 2);
	    float position;
	    // The left title sits half a font size from the edge, so the axis label moves out to 1.7
	    // font sizes to clear it.
	    if (plotTitlePosition == LEFT_POSITION || plotTitlePosition == BOTH_POSITION)
		position = panelFontSize * 1.7f;
	    else
		position = panelFontSize * 0.2f;
	    vg.drawString(axisLabelVert,
		    (float) -((height + plotInsets.top - plotInsets.bottom) / 2),
		    position, 2, 1);
	    vg.rotate(Math.PI / 2);
	}

	// Notations, legend, ticks and plot contents are only painted
	// when not in a text-only mode.
	if (textOnlyMode != 0) {
	    vg.dispose();
	    return;
	}

	// Draw the notations
	if (notations != null) {
	    for (int i = 0; i < notations.size(); i++) {
		Notation notation = (Notation) notations.get(i);
		if (notation.corner == NORTHEAST_CORNER) {
		    // Offset counts font sizes. North corners add 0.2 and south corners subtract it,
		    // keeping the text off the inset edge. Example: offset 1 at the northeast corner with
		    // a 12-point font puts the text 14.4 pixels below the top inset.
		    vg.drawString(notation.text, (float) (width - plotInsets.right), (float) (plotInsets.top + (notation.offset + .2)
			    * panelFontSize), 3, 1);
		} else if (notation.corner == NORTHWEST_CORNER) {
		    vg.drawString(notation.text, (float) (plotInsets.left + .5
			    * panelFontSize), (float) (plotInsets.top + (notation.offset + .2)
			    * panelFontSize), 1, 1);
		} else if (notation.corner == SOUTHWEST_CORNER) {
		    vg.drawString(notation.text, (float) (plotInsets.left + .5
			    * panelFontSize), (float) (height - plotInsets.bottom + (notation.offset - .2)
			    * panelFontSize), 1, 3);
		} else if (notation.corner == SOUTHEAST_CORNER) {
		    vg.drawString(notation.text, (float) (width - plotInsets.right),(float) ((height
			    - plotInsets.bottom + (notation.offset - .2)
			    * panelFontSize)), 3, 3);
		}
	    }
	}
	// Display the legend
	if (legendItems != null) {

	    // find the width, height and starting point of the legend box
	    float legendTextWidth = 0;
	    for (int i = 0; i < legendItems.size(); i++) {
		LegendItem legendItem = (LegendItem) legendItems.get(i);
		TextLayout textLayout = new TextLayout(legendItem.text,
			panelFont, frc);
		float advance = textLayout.getAdvance();
		if (advance > legendTextWidth)
		    legendTextWidth = advance;
	    }
	    // The legend box is as wide as the widest text plus 0.2 font sizes, and each entry takes
	    // 1.5 font sizes of height.
	    legendTextWidth += .2f * panelFontSize;
	    float legendHeight = 1.5f * panelFontSize * legendItems.size();

	    // get coordinates of first legend entry
	    float xLegendText = 0;
	    float yLegendText = 0;
	    if (legendCorner == NORTHEAST_CORNER) {
		xLegendText = width - plotInsets.right - legendTextWidth;
		yLegendText = plotInsets.top + panelFontSize * 0.2f;
	    } else if (legendCorner == SOUTHEAST_CORNER) {
		xLegendText = width - plotInsets.right - legendTextWidth;
		yLegendText = height - plotInsets.bottom - legendHeight;
	    } else if (legendCorner == NORTHWEST_CORNER) {
		// Western legends start 6 font sizes in because each sample line reaches 5 font sizes left
		// of its text. With a 12-point font, the line runs from left + 12 to left + 60 and the
		// text starts at left + 72.
		xLegendText = plotInsets.left + 6 * panelFontSize;
		yLegendText = plotInsets.top + panelFontSize * 0.2f;
	    } else if (legendCorner == SOUTHWEST_CORNER) {
		xLegendText = plotInsets.left + 6 * panelFontSize;
		yLegendText = height - plotInsets.bottom - legendHeight;
	    }

	    // Draw the legend text and lines
	    for (int i = 0; i < legendItems.size(); i++) {
		LegendItem legendItem = (LegendItem) legendItems.get(i);
		vg.drawString(legendItem.text, xLegendText, yLegendText, 1, 1);
		// Entries with a null stroke get text only.
		if (legendItem.stroke != null) {
		    vg.setColor(legendItem.color);
		    vg.setStroke(legendItem.stroke);
		    drawLine(vg, xLegendText - 5 * panelFontSize, yLegendText
			    + .5f * panelFontSize, xLegendText - 1 * panelFontSize, yLegendText
			    + .5f * panelFontSize);
		    // Restore the defaults so the next entry's text and the tick marks use the default
		    // color and stroke.
		    vg.setColor(defaultColor);
		    vg.setStroke(defaultStroke);
		}
		yLegendText += 1.5f * panelFontSize;
	    }
	}

	// Draw tick marks
	AffineTransform xlate = AffineTransform.getTranslateInstance(
		plotInsets.left, height - plotInsets.bottom);
	// Named x labels replace the numeric horizontal ticks. The translation puts the path origin at
	// the plot's bottom-left corner, where RIGHT_TICKS hang below the axis.
	if (xLabels.size() == 0) {
	    vg.draw(pTicksHorz.createTransformedShape(xlate));
	    vg.draw(sTicksHorz.createTransformedShape(xlate));
	} else {
	    vg.draw(xLabelTicks.createTransformedShape(xlate));
	}
	// Rotating by -90 degrees about the axis origin turns the vertical scale's path x into upward
	// screen distance, and its negative LEFT_TICKS y into ticks left of the axis.
	xlate.rotate(-Math.PI / 2);
	vg.draw(pTicksVert.createTransformedShape(xlate));
	vg.draw(sTicksVert.createTransformedShape(xlate));

	// Set the clipping area to the area within the tick marks
	vg.clipRect(plotInsets.left, plotInsets.top, width - plotInsets.left
		- plotInsets.right, height - plotInsets.top - plotInsets.bottom);

	// Draw the paths using the saved transformation mapping math
	// coordinates to canvas pixels
	AffineTransform xform = getTransform();
	// Paths and points are drawn inside the clip to the plot area, after the ticks and legend so
	// those are not clipped. A path with a null stroke is only filled, and only if isFilled; a
	// fill is painted over the path's outline.
	if (paths != null) {
	    for (int i = 0; i < paths.size(); i++) {
		Path p = (Path) paths.get(i);
		// Transform from math coordinates to canvas pixels
		Shape xpath = p.generalPath.createTransformedShape(xform);
		// Set color, stroke and draw
		vg.setColor(p.color);
		if (p.stroke != null) {
		    vg.setStroke(p.stroke);
		    vg.draw(xpath);
		}
		// Set fill and fill
		if (p.isFilled)
		    vg.fill(xpath);
	    }
	    vg.setColor(Color.black);
	}
	// Draw the points using the saved transformation from math to canvas
	// coordinates
	if (points != null) {
	    // One point object is reused as the destination of every transform.
	    Point2D.Double newXY = new Point2D.Double();
	    for (int i = 0; i < points.size(); i++) {
		SymbolPlacement p = (SymbolPlacement) points.get(i);
		vg.setColor(p.color);
		// Transform from math coordinates to canvas pixels
		xform.transform(p.xy, newXY);
                vg.fillSymbol(newXY.x, newXY.y, p.size, p.symbol);
	    }
	    vg.setColor(Color.black);
	}
	vg.dispose();
    }

    /**
     * Rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
     */
    private int round(float x) {
	return (int) Math.floor(x + 0.5f);
    }

    private void drawLine(VectorGraphics vg, float x1, float y1, float x2,
	    float y2) {
	vg.drawLine(round(x1), round(y1), round(x2), round(y2));
    }

    /**
     * Returns the matrix which transforms math coordinates to pixel coordinates
     * in the PlotPanel used the last time it was drawn
     * 
     * @return Returns the transformation mapping (x,y) points in math
     *               coordinates to the corresponding pixel coordinates
     */
    public AffineTransform getTransform() {
	// Maps minHorz to plotInsets.left and maxHorz to width - plotInsets.right. The y axis is
	// flipped, so maxVert lands at plotInsets.top + 1 and minVert at height - plotInsets.bottom.
	// Example: width 400, left inset 50, right inset 30 and limits 0..10 give m00 = 32 and m02 =
	// 50, so x = 10 maps to 370. Width and height come from the last paint and are 0 before the
	// first one; equal limits divide by zero.
	double m00 = (width - plotInsets.left - plotInsets.right)
		/ (maxHorz - minHorz);
	double m01 = 0;
	double m02 = plotInsets.left - minHorz * (width - plotInsets.left
		- plotInsets.right) / (maxHorz - minHorz);
	double m10 = 0;
	double m11 = -(height - (plotInsets.top + 1) - plotInsets.bottom)
		/ (maxVert - minVert);
	double m12 = plotInsets.top + 1 + maxVert
		* (height - (plotInsets.top + 1) - plotInsets.bottom)
		/ (maxVert - minVert);
	// AffineTransform's constructor takes m00, m10, m01, m11, m02, m12 in this column order.
	return new AffineTransform(m00, m10, m01, m11, m02, m12);
    }

    /**
     * Given the upper and lower bounds, draws the tick marks and the labels
     * 
     * @param value0
     *                the lower limit of the axis
     * @param value1
     *                the upper limit of the axis
     * @param scaleSize
     *                the physical size of the scale
     * @param minPrimary
     *                the minimum spacing between primary tick marks allowed
     *                (measured in pixels)
     * @param minSeparation
     *                the minimum spacing between secondary tick marks allowed
     *                (measured in pixels)
     * @param location
     *                either LEFT_TICKS, RIGHT_TICKS or BOTH_TICKS
     * @param primaryTicks
     *                the GeneralPath containing primary tick marks
     * @param secondaryTicks
     *                the GeneralPath containing secondary tick marks
     * @param labels
     *                the return labels are appended to this list
     * @param positions
     *                the positions of the return labels are appended to this
     *                list.
     */

    private static int primarySteps[] = { 2, 2, 5, 5, 5, 10, 10, 10, 20, 20, 50, 50 };
    private static int secondarySteps[] = { 2, 10, 5, 10, 20, 10, 20, 50, 20,
	    100, 50, 100 };
    public static final int LEFT_TICKS = 0;
    public static final int RIGHT_TICKS = 1;
    public static final int BOTH_TICKS = 2;
    protected float primaryTickSize = 8;
    protected float secondaryTickSize = 5;

    private void addTickMark(GeneralPath gp, int location, float tickPosition,
	    float tickLength) {
	// An unknown location adds nothing to the path.
	switch (location) {
	case LEFT_TICKS:
	    gp.moveTo(tickPosition, 0);
	    gp.lineTo(tickPosition, -tickLength);
	    break;

	case RIGHT_TICKS:
	    gp.moveTo(tickPosition, 0);
	    gp.lineTo(tickPosition, tickLength);
	    break;

	case BOTH_TICKS:
	    gp.moveTo(tickPosition, -tickLength);
	    gp.lineTo(tickPosition, tickLength);
	    break;
	}
    }

    private void drawLinearScale(double value0, double value1, int scaleSize,
	    int minPrimary, int minSeparation, int location,
	    GeneralPath primaryTicks, GeneralPath secondaryTicks, ArrayList labels,
	    ArrayList positions) {
	// The magnitude below is the power of ten at or above the range. A zero range takes the log of
	// zero, giving magnitude 0 and NaN ratios, so no index qualifies.
	double range = Math.abs(value1 - value0);
	int sign = (value1 - value0 > 0) ? 1 : -1;

	// get initial scale (ie. 10^ceil(log10(range)))
	double magnitude = Math.pow(10.0, Math.ceil(Math.log(range)
		/ Math.log(10.0)));
	double scaleLength = scaleSize;

	// approximate number of primary ticks (should be >= 1)
	double minNP = magnitude * minPrimary / range;

	// approximate number of secondary ticks (should be <= 1)
	double maxNPNS = scaleLength * magnitude / (range * minSeparation);

	// optimum index: be careful that optimum primary tick sizes along the
	// two axes are the same size
	int optimal = -1;
	int oldPS = -1;

	// Reason for setting this to Integer.MAX_VALUE:
	/*
	 * parallel optimal ticks will have primary tick sizes of the same order
	 * of magnitude.
	 */

	int oldP = Integer.MAX_VALUE;

	// Because primarySteps never decreases, the first entry with primarySteps > minNP fixes the
	// primary step. Later entries with that same primary step replace it while their secondary
	// step grows and stays below maxNPNS. Example: a range of 7 over 320 pixels gives magnitude
	// 10, minNP about 4.29 and maxNPNS about 65.3, so index 4 wins, with primary ticks every 10/5
	// = 2 units and secondary ticks every 10/20 = 0.5. If no entry qualifies, optimal stays -1 and
	// only the bare baselines are drawn, with no labels.
	for (int i = 0; i < primarySteps.length; i++) {
	    if (primarySteps[i] > minNP && secondarySteps[i] < maxNPNS
		    && primarySteps[i] <= oldP && secondarySteps[i] > oldPS) {
		optimal = i;
		oldP = primarySteps[i];
		oldPS = secondarySteps[i];
	    }
	}
	// Clear old tick marks and labels
	primaryTicks.reset();
	secondaryTicks.reset();
	labels.clear();
	positions.clear();
	// Each tick path starts with the full baseline, so the axis line is drawn even when no ticks
	// qualify.
	primaryTicks.moveTo(0, 0);
	primaryTicks.lineTo((float) scaleLength, 0);
	secondaryTicks.moveTo(0, 0);
	secondaryTicks.lineTo((float) scaleLength, 0);

	if (optimal >= 0) {

	    // Draw secondary marks
	    double size = magnitude / secondarySteps[optimal];
	    // Tick indices are truncated relative to the midpoint index, so both ends move toward the
	    // middle and every tick stays within the limits, even when the limits are negative.
	    // Example: value0 = -7, value1 = -1 and size 2 give average -2, limit0 -3 and limit1 -1,
	    // so ticks fall at -6, -4 and -2. Truncating -0.5 directly would give 0, which lies
	    // outside the range.
	    int average = (int) (0.5 * (value0 + value1) / size);
	    int limit0 = (int) (value0 / size - average) + average;
	    int limit1 = (int) (value1 / size - average) + average;
	    double val;
	    float tickPosition;
	    for (int iv = Math.min(limit0, limit1); iv <= Math.max(
		    limit0, limit1); iv++) {
		val = iv * size;
		tickPosition = interpolate(val, scaleLength, value0, value1);
		addTickMark(secondaryTicks, location, tickPosition,
			secondaryTickSize);
	    }

	    // Draw primary marks
	    size = magnitude / primarySteps[optimal];
	    // ndigits is the number of decimals the primary step needs. Size 0.5 gives floor(log10
	    // 0.5) = -1, so one decimal; sizes of 1 or more give none.
	    int ndigits = (int) Math.floor((Math.log(size) / Math
		    .log(10)));
	    ndigits = -Math.min(ndigits, 0);
	    average = (int) (0.5 * (value0 + value1) / size);
	    limit0 = (int) (value0 / size - average) + average;
	    limit1 = (int) (value1 / size - average) + average;
	    for (int iv = Math.min(limit0, limit1); iv <= Math.max(
		    limit0, limit1); iv++) {
		val = iv * size;
		tickPosition = interpolate(val, scaleLength, value0, value1);
		addTickMark(primaryTicks, location, tickPosition,
			primaryTickSize);
		labels.add(fixedPrecision(val, ndigits));
		positions.add(new Float(tickPosition));
	    }
	}
    }

    /**
     * value0 maps to 0 and value1 maps to size; 4 on 0..7 with size 320 gives about 182.9. Equal
     * limits divide by zero.
     */
    private static float interpolate(double value, double size, double value0,
	    double value1) {
	return (float) (size * (value - value0) / (value1 - value0));
    }

    private static String fixedPrecision(double d, int ndigits) {
	String dstring = java.math.BigDecimal.valueOf(d).toPlainString();
	StringBuffer buffer = new StringBuffer(dstring);

	// locate the decimal point in the string
	// add a decimal point at the end if none is found
	int index = dstring.lastIndexOf(".");
	// toPlainString gives no point for whole values that Double.toString writes in exponent form;
	// 1.0E10 gives "10000000000". Appending one keeps the length arithmetic below uniform.
	if (index < 0) {
	    buffer.append(".");
	    index = buffer.length() - 1;
	}

	// We want ndigits after the decimal point. If this is a whole number,
	// note
	// that we move backward to the first character after the decimal point,
	// so we still need to move one more place right to get ndigits digits
	// after it
	if (ndigits == 0)
	    index--;
	// setLength cuts the string to ndigits places after the point, and drops the point itself when
	// ndigits is 0. It pads with '\0' characters, which the loop turns into '0'. Digits are
	// truncated, not rounded, which also trims float noise: 0.30000000000000004 becomes "0.3" when
	// ndigits is 1. Example: 2.0 with ndigits 2 becomes "2.00", and 4.0 with ndigits 0 becomes
	// "4".
	buffer.setLength(index + ndigits + 1);

	// zero-pad the string
	for (int i = 0; i < buffer.length(); i++)
	    if (buffer.charAt(i) == '\0')
		buffer.setCharAt(i, '0');

	return buffer.toString();
    }
}
