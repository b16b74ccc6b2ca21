/*
 * Builds a second Swing window where the user sets axis limits, a start date, which quantities to
 * plot, an error-bar style, DOM labelling and a page grid, then draws summary plots for the DOMs
 * selected in the main window's table and exports them. On Display, processTextFields checks each
 * entry field and stores it in the limit objects and layout ints. updateLayout then makes one
 * MultimonSummaryPlot per checked quantity and packs them into PageList pages of rows × cols
 * slots, which are stacked in allPagesPanel. Export reads those pages back out of allPagesPanel,
 * so Display must run first. The window uses the main display's export chooser, DOM table, name
 * lookup and monitoring files, but keeps its own copy of the start date.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.MultiPagePSGraphics2D;
import org.freehep.graphicsbase.util.export.ExportFileType;

/**
 * The panel is its own frame's content pane, and the constructor creates and shows that frame at
 * once.
 */
public class MultimonSummaryDisplay extends JPanel
{
   /**
    * Main window this one reads from: initial hour limits and start date, DOM table, names,
    * monitoring files, export chooser and frame position. It must be fully built before this class
    * is constructed, because createWindowAndGUI reads its fields straight away.
    */
   private MultimonDisplay multimonDisplay;
   // store display parameters
   int displayNRows;
   /**
    * These ints hold the last values accepted by processTextFields: 2 rows, 1 column, 12 pt font
    * and a 200 pt margin until the user changes them. PageList and the plot setup read them, so
    * they must be committed before updateLayout runs.
    */
   int displayNCols;
   int fontSize;
   int bottomMargin;
   /**
    * Private copy of the main window's start date. processTextFields changes it in place with
    * setTime rather than replacing it, and the same Date object is handed to every plot.
    */
   private Date d0;

   // constructor
   public MultimonSummaryDisplay(MultimonDisplay multimonDisplay)
   {
      // Must be assigned before createWindowAndGUI, which dereferences multimonDisplay for the
      // hour limits, the start date and the frame location.
      this.multimonDisplay = multimonDisplay;
      createWindowAndGUI();
   } // end constructor

   // functions to clear display
   public void clearDisplay()
   {
      // Makes Display the Enter-key default again and empties the page area, so Export reports
      // that no plots are displayed until Display is pressed again.
      frame.getRootPane().setDefaultButton(displayButton);
      allPagesPanel.removeAll();
      allPagesPanel.repaint();
   } // end clearDisplay

   // create limits objects

   private PlotLimits hourLimits = new PlotLimits();

   /**
    * Each limits object is a min/max pair, seeded in createWindowAndGUI and overwritten by
    * processTextFields. hourLimits is shared as the time axis of every plot; each of the others
    * goes only to the plot of its own quantity.
    */
   private PlotLimits rateLimits = new PlotLimits();

   private PlotLimits tempLimits = new PlotLimits();

   private PlotLimits presLimits = new PlotLimits();

   private PlotLimits voltLimits = new PlotLimits();

   // displays and entry fields for parameters
   private JFormattedTextField minHourField;

   private JFormattedTextField maxHourField;

   private JFormattedTextField startDateField;

   private JCheckBox ratesCheckBox;

   private JFormattedTextField minRateField;

   private JFormattedTextField maxRateField;

   private JCheckBox tempsCheckBox;

   private JFormattedTextField minTempField;

   private JFormattedTextField maxTempField;

   private JCheckBox pressCheckBox;

   private JFormattedTextField minPresField;

   private JFormattedTextField maxPresField;

   private JCheckBox voltsCheckBox;

   private JFormattedTextField minVoltField;

   private JFormattedTextField maxVoltField;

   /**
    * The four radio buttons are joined in errorBarsButtonGroup, so exactly one is selected. "None"
    * is selected at startup, and DisplayButtonHandler maps the selection to a MultimonSummaryPlot
    * error-bar constant.
    */
   private JRadioButton errorBarsOffButton = new JRadioButton("None");

   private JRadioButton errorBarsMinMaxButton = new JRadioButton("Minimum and maximum");

   private JRadioButton errorBarsSigmaButton = new JRadioButton("Sigma of distribution");

   private JRadioButton errorBarsSigmaMeanButton = new JRadioButton("Uncertainty of mean");

   private ButtonGroup errorBarsButtonGroup = new ButtonGroup();

   /**
    * The four layout fields use DecimalFormat("#") and are read with intValue, so only whole
    * numbers reach displayNRows, displayNCols, fontSize and bottomMargin.
    */
   private JFormattedTextField displayNRowsField;

   private JFormattedTextField displayNColsField;

   private JFormattedTextField fontSizeField;

   private JFormattedTextField bottomMarginField;

   /**
    * Shown and hidden together with bottomMarginField by nameCheckBoxHandler.
    */
   private JLabel bottomMarginLabel;

   private JCheckBox domIDCheckBox;

   private JCheckBox nicknameCheckBox;

   private JCheckBox mbidCheckBox;

   private JCheckBox positionCheckBox;

   /**
    * Initial states of the four naming check boxes: nickname and position on, DOM ID and MBID off.
    * The margin field therefore starts visible.
    */
   private boolean defaultDOMIDCheckBox = false;

   private boolean defaultMBIDCheckBox = false;

   private boolean defaultNicknameCheckBox = true;

   private boolean defaultPositionCheckBox = true;

   // action buttons
   JButton mainWindowButton;

   /**
    * Also registered as the root pane's default button, so pressing Enter in a field acts like
    * clicking Display.
    */
   JButton displayButton;

   JButton exportButton;

   // window definitions
   public JFrame frame;

   /**
    * Holds one child panel per page once Display has run. ExportButtonHandler takes these children
    * as the pages to write.
    */
   JPanel allPagesPanel;

   JScrollPane plotScrollPane;

   // create main frame
   private void createWindowAndGUI()
   {
      // The frame belongs to this object. It is sized, placed beside the main window and made
      // visible at the end of this method.
      frame = new JFrame("MultimonDisplay Summary");

      // frame content
      frame.setContentPane(this);

      // close behavior
      frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

      // Swing expects a content pane to be opaque, so this panel paints its own background.
      setOpaque(true);

      // use grid bag layout
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      // create panels

      // panel to hold controls
      JPanel leftPanel = new JPanel();
      // A fixed 350-pixel width with height 0 lets the outer GridBag (fill VERTICAL, weighty 1)
      // stretch the control column to the full height while its width stays put.
      leftPanel.setPreferredSize(new Dimension(350, 0));
      leftPanel.setLayout(new GridBagLayout());
      leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      c.fill = GridBagConstraints.VERTICAL;
      c.weightx = 0.0;
      c.weighty = 1.0;
      // With weightx 0 on the controls and weightx 1 on the scroll pane added next, all extra
      // frame width goes to the plot area.
      add(leftPanel, c);

      // panel to hold graphs
      allPagesPanel = new JPanel();
      // Both scroll bars are always shown, so the viewport does not resize when pages overflow.
      // That matters because PageList sizes every page from the viewport's extent.
      plotScrollPane = new JScrollPane(allPagesPanel,
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      add(plotScrollPane, c);

      // find size for buttons
      Dimension buttonSize = new JButton("XXXXXmm").getPreferredSize();
      // find height for text fields
      int prefHeight = (int)(new JTextField().getPreferredSize().getHeight());

      // leftPanel

      GridBagConstraints cLeft = new GridBagConstraints();
      cLeft.fill = GridBagConstraints.HORIZONTAL;
      cLeft.weightx = 1.0;
      cLeft.weighty = 1.0;
      // glue above the panels takes up the extra height
      leftPanel.add(Box.createVerticalGlue(), cLeft);
      cLeft.weighty = 0.0;

      // main window panel

      // create buttons
      mainWindowButton = new JButton("Main");
      mainWindowButton.addActionListener(new MainWindowButtonHandler());
      mainWindowButton.setFocusable(false);

      // group buttons
      JPanel mainWindowPanel = new JPanel();
      mainWindowPanel.setLayout(new BoxLayout(mainWindowPanel, BoxLayout.Y_AXIS));
      mainWindowPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Select DOMs in Main Window"));
      // place buttons at right
      JPanel mainWindowPanel1 = new JPanel();
      mainWindowPanel1.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
      mainWindowPanel1.setLayout(new BoxLayout(mainWindowPanel1, BoxLayout.X_AXIS));
      mainWindowPanel1.add(Box.createHorizontalGlue());
      // set same size
      mainWindowButton.setPreferredSize(buttonSize);
      mainWindowPanel1.add(mainWindowButton);
      // add to the panels
      mainWindowPanel.add(mainWindowPanel1);
      // gridy values 1, 2 and 3 stack the main-window, error-bar and configuration panels in that
      // order below the glue.
      cLeft.gridy = 1;
      leftPanel.add(mainWindowPanel, cLeft);

      // error bar panel

      // group buttons
      errorBarsButtonGroup.add(errorBarsOffButton);
      errorBarsButtonGroup.add(errorBarsMinMaxButton);
      errorBarsButtonGroup.add(errorBarsSigmaButton);
      errorBarsButtonGroup.add(errorBarsSigmaMeanButton);
      errorBarsOffButton.setSelected(true);
      // group panels
      JPanel errorBarsPanel = new JPanel();
      errorBarsPanel.setLayout(new GridBagLayout());
      errorBarsPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Error bars"));
      // use grid bag contraints
      GridBagConstraints cPlot = new GridBagConstraints();
      cPlot.fill = GridBagConstraints.HORIZONTAL;
      cPlot.anchor = GridBagConstraints.WEST;
      cLeft.gridy = 2;
      leftPanel.add(errorBarsPanel, cLeft);

      // fill with components
      // add a requested space at the top
      cPlot.weightx = 1.0;
      cPlot.weighty = 0.0;
      cPlot.gridx = 0;
      // The 300-pixel rigid strut in row 0 sets a minimum width for the error-bar panel. The radio
      // buttons go in rows 1 to 4 below it.
      errorBarsPanel.add(Box.createRigidArea(new Dimension(300, 0)), cPlot);
      // place the actual grid components
      cPlot.weightx = 0.0;
      cPlot.weighty = 1.0;
      cPlot.insets = new Insets(3, 3, 3, 3);
      cPlot.gridx = 0;
      cPlot.gridy = 1;
      errorBarsPanel.add(errorBarsOffButton, cPlot);
      cPlot.gridy = 2;
      errorBarsPanel.add(errorBarsMinMaxButton, cPlot);
      cPlot.gridy = 3;
      errorBarsPanel.add(errorBarsSigmaButton, cPlot);
      cPlot.gridy = 4;
      errorBarsPanel.add(errorBarsSigmaMeanButton, cPlot);

      // create components for axis limit entry

      // create two number formats
      // most exacting format
      DecimalFormat focusFormat = new DecimalFormat("############.######");
      // medium format
      DecimalFormat displayFormat = new DecimalFormat("###,###,###.######");
      // display format normally, exacting format while editing
      DefaultFormatterFactory formatterFactory =
         new DefaultFormatterFactory(new NumberFormatter(displayFormat),
            new NumberFormatter(displayFormat),
            new NumberFormatter(focusFormat));

      // create each text field with those formats
      // for hour axis
      minHourField = new JFormattedTextField(formatterFactory);
      // Only the double values are copied, not the main display's PlotLimits object, so editing
      // hour limits here leaves the main window's limits unchanged.
      this.hourLimits.min = multimonDisplay.hourLimits.min;
      minHourField.setValue(new Double(hourLimits.min));

      maxHourField = new JFormattedTextField(formatterFactory);
      this.hourLimits.max = multimonDisplay.hourLimits.max;
      maxHourField.setValue(new Double(hourLimits.max));

      // create date field
      startDateField =
         new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
      // clone date so that updating this date does not update main date
      d0 = (Date)multimonDisplay.d0.clone();
      startDateField.setValue(d0);

      // for rate axis
      ratesCheckBox = new JCheckBox("Rate", true);
      ratesCheckBox.setFocusable(false);
      minRateField = new JFormattedTextField(formatterFactory);
      this.rateLimits.min = 0;
      minRateField.setValue(new Double(rateLimits.min));

      maxRateField = new JFormattedTextField(formatterFactory);
      this.rateLimits.max = 1;
      maxRateField.setValue(new Double(rateLimits.max));

      // for temperature axis
      tempsCheckBox = new JCheckBox("Temperature", true);
      tempsCheckBox.setFocusable(false);
      minTempField = new JFormattedTextField(formatterFactory);
      this.tempLimits.min = -40;
      minTempField.setValue(new Double(tempLimits.min));

      maxTempField = new JFormattedTextField(formatterFactory);
      this.tempLimits.max = 0;
      maxTempField.setValue(new Double(tempLimits.max));

      // for pressure axis
      pressCheckBox = new JCheckBox("Pressure", false);
      pressCheckBox.setFocusable(false);
      minPresField = new JFormattedTextField(formatterFactory);
      this.presLimits.min = 0;
      minPresField.setValue(new Double(presLimits.min));

      maxPresField = new JFormattedTextField(formatterFactory);
      this.presLimits.max = 100;
      maxPresField.setValue(new Double(presLimits.max));

      // for voltage axis
      voltsCheckBox = new JCheckBox("Voltage", false);
      voltsCheckBox.setFocusable(false);
      minVoltField = new JFormattedTextField(formatterFactory);
      this.voltLimits.min = 0;
      minVoltField.setValue(new Double(voltLimits.min));

      maxVoltField = new JFormattedTextField(formatterFactory);
      this.voltLimits.max = 2;
      maxVoltField.setValue(new Double(voltLimits.max));

      // create DOM plot settings
      domIDCheckBox = new JCheckBox("DOM ID", defaultDOMIDCheckBox);
      mbidCheckBox = new JCheckBox("MBID", defaultMBIDCheckBox);
      nicknameCheckBox = new JCheckBox("Nickname", defaultNicknameCheckBox);
      positionCheckBox = new JCheckBox("Position", defaultPositionCheckBox);
      domIDCheckBox.setFocusable(false);
      mbidCheckBox.setFocusable(false);
      nicknameCheckBox.setFocusable(false);
      positionCheckBox.setFocusable(false);
      // All four naming boxes share one handler, which shows the bottom-margin controls only while
      // at least one name option is checked.
      domIDCheckBox.addActionListener(nameCheckBoxHandler);
      mbidCheckBox.addActionListener(nameCheckBoxHandler);
      nicknameCheckBox.addActionListener(nameCheckBoxHandler);
      positionCheckBox.addActionListener(nameCheckBoxHandler);

      // display parameters

      displayNRowsField = new JFormattedTextField(new DecimalFormat("#"));
      displayNRows = 2;
      displayNRowsField.setValue(new Integer(displayNRows));

      displayNColsField = new JFormattedTextField(new DecimalFormat("#"));
      displayNCols = 1;
      displayNColsField.setValue(new Integer(displayNCols));

      fontSizeField = new JFormattedTextField(new DecimalFormat("#"));
      fontSize = 12;
      fontSizeField.setValue(new Integer(fontSize));

      bottomMarginField = new JFormattedTextField(new DecimalFormat("#"));
      bottomMargin = 200;
      bottomMarginField.setValue(new Integer(bottomMargin));

      bottomMarginLabel = new JLabel("pt margin");

      // action buttons
      displayButton = new JButton("Display");
      displayButton.addActionListener(new DisplayButtonHandler());
      displayButton.setFocusable(false);

      exportButton = new JButton("Export");
      exportButton.addActionListener(new ExportButtonHandler());
      exportButton.setFocusable(false);

      // box of plot limits

      // group panels
      JPanel plotPanel = new JPanel();
      plotPanel.setLayout(new GridBagLayout());
      plotPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Configure Display"));
      // use grid bag contraints
      GridBagConstraints cPlot1 = new GridBagConstraints();
      cPlot1.fill = GridBagConstraints.HORIZONTAL;
      cPlot1.anchor = GridBagConstraints.WEST;
      cLeft.gridy = 3;
      leftPanel.add(plotPanel, cLeft);

      // fill with components
      // create spaces in grid slots; width chosen manually
      cPlot1.weightx = 1.0;
      cPlot1.weighty = 0.0;
      cPlot1.gridx = 0;
      // Row 0 holds only rigid struts that fix the seven column widths (40, 10, 80, 75, 10, 80, 20
      // px). The columns hold the label or check box, a gap, the date, the minimum, "to", the
      // maximum and the unit.
      plotPanel.add(Box.createRigidArea(new Dimension(40, 0)), cPlot1);
      cPlot1.gridx = 1;
      plotPanel.add(Box.createRigidArea(new Dimension(10, 0)), cPlot1);
      cPlot1.gridx = 2;
      plotPanel.add(Box.createRigidArea(new Dimension(80, 0)), cPlot1);
      cPlot1.gridx = 3;
      plotPanel.add(Box.createRigidArea(new Dimension(75, 0)), cPlot1);
      cPlot1.gridx = 4;
      plotPanel.add(Box.createRigidArea(new Dimension(10, 0)), cPlot1);
      cPlot1.gridx = 5;
      plotPanel.add(Box.createRigidArea(new Dimension(80, 0)), cPlot1);
      cPlot1.gridx = 6;
      plotPanel.add(Box.createRigidArea(new Dimension(20, 0)), cPlot1);
      // place the actual grid components
      cPlot1.weightx = 0.0;
      cPlot1.weighty = 1.0;
      cPlot1.insets = new Insets(3, 3, 3, 3);
      cPlot1.gridy = 1;
      cPlot1.gridx = 0;
      // In the Times row the label spans columns 0 and 1, leaving column 2 for the start-date
      // field. The quantity rows below have no date, so their check boxes span columns 0 to 2.
      cPlot1.gridwidth = 2;
      plotPanel.add(new JLabel(" Times"), cPlot1);
      cPlot1.gridx = 2;
      cPlot1.gridwidth = 1;
      // set width for date field
      startDateField.setPreferredSize(new Dimension(80, prefHeight));
      plotPanel.add(startDateField, cPlot1);
      cPlot1.gridx = 3;
      plotPanel.add(minHourField, cPlot1);
      cPlot1.gridx = 4;
      plotPanel.add(new JLabel("to"), cPlot1);
      cPlot1.gridx = 5;
      plotPanel.add(maxHourField, cPlot1);
      cPlot1.gridx = 6;
      plotPanel.add(new JLabel("hrs"), cPlot1);
      cPlot1.gridy = 2;
      cPlot1.gridx = 0;
      cPlot1.gridwidth = 3;
      plotPanel.add(ratesCheckBox, cPlot1);
      cPlot1.gridx = 3;
      cPlot1.gridwidth = 1;
      plotPanel.add(minRateField, cPlot1);
      cPlot1.gridx = 4;
      plotPanel.add(new JLabel("to"), cPlot1);
      cPlot1.gridx = 5;
      plotPanel.add(maxRateField, cPlot1);
      cPlot1.gridx = 6;
      plotPanel.add(new JLabel("kHz"), cPlot1);
      cPlot1.gridy = 3;
      cPlot1.gridx = 0;
      cPlot1.gridwidth = 3;
      plotPanel.add(tempsCheckBox, cPlot1);
      cPlot1.gridx = 3;
      cPlot1.gridwidth = 1;
      plotPanel.add(minTempField, cPlot1);
      cPlot1.gridx = 4;
      plotPanel.add(new JLabel("to"), cPlot1);
      cPlot1.gridx = 5;
      plotPanel.add(maxTempField, cPlot1);
      cPlot1.gridx = 6;
      plotPanel.add(new JLabel("C"), cPlot1);
      cPlot1.gridy = 4;
      cPlot1.gridx = 0;
      cPlot1.gridwidth = 3;
      plotPanel.add(pressCheckBox, cPlot1);
      cPlot1.gridx = 3;
      cPlot1.gridwidth = 1;
      plotPanel.add(minPresField, cPlot1);
      cPlot1.gridx = 4;
      plotPanel.add(new JLabel("to"), cPlot1);
      cPlot1.gridx = 5;
      plotPanel.add(maxPresField, cPlot1);
      cPlot1.gridx = 6;
      plotPanel.add(new JLabel("kPa"), cPlot1);
      cPlot1.gridy = 5;
      cPlot1.gridx = 0;
      cPlot1.gridwidth = 3;
      plotPanel.add(voltsCheckBox, cPlot1);
      cPlot1.gridx = 3;
      cPlot1.gridwidth = 1;
      plotPanel.add(minVoltField, cPlot1);
      cPlot1.gridx = 4;
      plotPanel.add(new JLabel("to"), cPlot1);
      cPlot1.gridx = 5;
      plotPanel.add(maxVoltField, cPlot1);
      cPlot1.gridx = 6;
      plotPanel.add(new JLabel("kV"), cPlot1);
      // add display parameters
      cPlot1.gridy = 6;
      cPlot1.gridx = 0;
      cPlot1.insets = new Insets(4, 6, 4, 3);
      plotPanel.add(fontSizeField, cPlot1);
      cPlot1.gridx = 1;
      cPlot1.gridwidth = 2;
      cPlot1.insets = new Insets(0, 3, 0, 3);
      plotPanel.add(new JLabel("pt font"), cPlot1);
      cPlot1.gridwidth = 1;
      cPlot1.gridy = 7;
      cPlot1.gridx = 0;
      cPlot1.insets = new Insets(0, 6, 0, 3);
      plotPanel.add(bottomMarginField, cPlot1);
      cPlot1.gridx = 1;
      cPlot1.gridwidth = 2;
      cPlot1.insets = new Insets(0, 3, 0, 3);
      plotPanel.add(bottomMarginLabel, cPlot1);
      cPlot1.gridwidth = 1;
      cPlot1.gridy = 8;
      cPlot1.gridx = 0;
      cPlot1.insets = new Insets(0, 6, 0, 3);
      plotPanel.add(displayNRowsField, cPlot1);
      cPlot1.gridx = 1;
      cPlot1.gridwidth = 2;
      cPlot1.insets = new Insets(0, 3, 0, 3);
      plotPanel.add(new JLabel("rows"), cPlot1);
      cPlot1.gridwidth = 1;
      cPlot1.gridy = 9;
      cPlot1.gridx = 0;
      cPlot1.insets = new Insets(0, 6, 3, 3);
      plotPanel.add(displayNColsField, cPlot1);
      cPlot1.gridx = 1;
      cPlot1.gridwidth = 2;
      cPlot1.insets = new Insets(0, 3, 0, 3);
      plotPanel.add(new JLabel("columns"), cPlot1);
      // add buttons
      cPlot1.gridx = 5;
      cPlot1.gridwidth = 2;
      // fill NONE with an EAST anchor keeps the buttons at buttonSize on the right edge instead of
      // stretching across two columns. anchor and fill are set back to WEST and HORIZONTAL for the
      // check boxes that follow.
      cPlot1.anchor = GridBagConstraints.EAST;
      cPlot1.fill = GridBagConstraints.NONE;
      cPlot1.insets = new Insets(0, 3, 0, 6);
      cPlot1.gridy = 6;
      displayButton.setMinimumSize(buttonSize);
      displayButton.setMaximumSize(buttonSize);
      plotPanel.add(displayButton, cPlot1);
      cPlot1.gridy = 7;
      exportButton.setMinimumSize(buttonSize);
      exportButton.setMaximumSize(buttonSize);
      plotPanel.add(exportButton, cPlot1);
      // add DOM plot settings
      cPlot1.anchor = GridBagConstraints.WEST;
      cPlot1.fill = GridBagConstraints.HORIZONTAL;
      cPlot1.gridx = 3;
      cPlot1.gridwidth = 2;
      cPlot1.insets = new Insets(2, 0, 5, 0);
      cPlot1.gridy = 6;
      plotPanel.add(domIDCheckBox, cPlot1);
      cPlot1.gridy = 7;
      plotPanel.add(mbidCheckBox, cPlot1);
      cPlot1.gridy = 8;
      plotPanel.add(nicknameCheckBox, cPlot1);
      cPlot1.gridy = 9;
      plotPanel.add(positionCheckBox, cPlot1);

      // display window

      frame.setSize(1100, 850);
      // Places the window 40 points to the right of the main window's top-left corner, at the same
      // height, so the main window stays partly visible.
      Point mainWindowPosition = multimonDisplay.frame.getLocation();
      // start 40 points to right of main display
      int xPosition = (int)mainWindowPosition.getX() + 40;
      int yPosition = (int)mainWindowPosition.getY();
      frame.setLocation(xPosition, yPosition);

      frame.setVisible(true);
      // Enter in any text field now triggers Display. clearDisplay sets this again.
      frame.getRootPane().setDefaultButton(displayButton);

   } // end createWindowAndGUI


   /**
    * The bottom margin only matters when DOM names are printed, so this hides the margin field and
    * its label when all four naming boxes are cleared. While hidden, processTextFields skips the
    * margin and plots keep the last accepted bottomMargin.
    */
   private ActionListener nameCheckBoxHandler = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         // is at least one selected
         boolean anyNameSelected = false;
         if (domIDCheckBox.isSelected())
         {
            anyNameSelected = true;
         }
         if (mbidCheckBox.isSelected())
         {
            anyNameSelected = true;
         }
         if (nicknameCheckBox.isSelected())
         {
            anyNameSelected = true;
         }
         if (positionCheckBox.isSelected())
         {
            anyNameSelected = true;
         }
         // set visibilities
         bottomMarginLabel.setVisible(anyNameSelected);
         bottomMarginField.setVisible(anyNameSelected);

      } // end actionPerformed
   }; // end nameCheckBoxHandler

   // inner class for export button press
   class ExportButtonHandler implements ActionListener
   {
      /**
       * Writes the displayed pages with the main window's export chooser. eps, gif and png produce
       * one file per page; ps and pdf produce one multi-page file. The chooser's separate-by-DOM
       * option is suppressed during the export and restored afterwards.
       */
      public void actionPerformed(ActionEvent e)
      {

         Component[] pages = allPagesPanel.getComponents();

         // No pages means Display has not run since construction or since clearDisplay, or it ran
         // with no quantity checked.
         if (pages.length == 0)
         {
            JOptionPane.showMessageDialog(frame,
               "No plots are displayed.  Choose Display before Export.");
            return;
         } // end if

         // size of pages
         Dimension pageSize = pages[0].getSize(new Dimension());

         // do not set separate by DOM as that is not applicable
         boolean separateByDOMFlag = multimonDisplay.exportChooser.getSeparateByDOMFlag();
         multimonDisplay.exportChooser.setDisplaySeparateByDOMCheckBox(false);
         multimonDisplay.exportChooser.setSeparateByDOMFlag(false);

         // The chooser's selected file is used as the output directory, and the base name and
         // format are read from it after approval.
         int returnVal = multimonDisplay.exportChooser.showOpenDialog(frame);

         // try to write export files
         try
         {

            if (returnVal != JFileChooser.APPROVE_OPTION)
            {
               // Cancelling is signalled with a bare exception. The outer catch ignores it, so
               // control drops straight to the restore steps without any message.
               throw new Exception();
            }

            File exportDirectory = multimonDisplay.exportChooser.getSelectedFile();
            String fileroot = multimonDisplay.exportChooser.getBaseName();
            String fileext = multimonDisplay.exportChooser.getFormat();

            // indicate it is working
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // After this message the exception bypasses the inner catch and reaches the silent
            // outer catch, so only the "not implemented" dialog is shown.
            if (fileext.equals("txt"))
            {
               JOptionPane.showMessageDialog(frame,
                  "Sorry, 'txt' export format is not implemented.");
               throw new Exception();
            }
            else
            {
               VectorGraphics g = null;
               try
               {
                  // For eps, gif and png each page is written to its own file by a FreeHEP
                  // ExportFileType with default Properties.
                  if (fileext.equals("eps") || fileext.equals("gif") || fileext.equals("png"))
                  {

                     // we create a standard file type object, depending on the requested file extension
                     // that will be used for each figure
                     ExportFileType t = null;
                     // this is used to provide options for writing the files.  Here we choose defaults.
                     Properties prop = new Properties();

                     if (fileext.equals("eps"))
                     {
                        t = new EPSExportFileType();
                     }
                     else if (fileext.equals("gif"))
                     {
                        t = new GIFExportFileType();
                     }
                     else if (fileext.equals("png"))
                     {
                        t = new ImageExportFileType("png") { };
                     }

                     // make sure sequence numbers are added if there is more than one page
                     boolean needSequenceNumbers = (pages.length > 1);
                     int sequenceNumber = 1;

                     // now write the files
                     for (int i = 0; i < pages.length; i++)
                     {

                        // construct base filename
                        String filename = "";
                        if (!fileroot.equals(""))
                        {
                           if (filename.equals(""))
                           {
                              filename = fileroot;
                           }
                           else
                           {
                              filename = filename + "-" + fileroot;
                           } // end if
                        } // end if
                        // add sequence number if needed
                        if (needSequenceNumbers)
                        {
                           filename = filename + "-" + sequenceNumber;
                           sequenceNumber++;
                        }
                        // export to file
                        File f = new File(exportDirectory, filename + "." + fileext);
                        // Renders the page component into file f in the chosen format, using the
                        // default Properties created above.
                        t.exportToFile(f, pages[i], frame, prop, null);

                     } // end for

                  }
                  else if (fileext.equals("ps") || fileext.equals("pdf"))
                  {

                     // Here we use a vector graphics object directly
                     // This will keep acumulating figures until endExport() has been called
                     MultiPageDocument gmp = null;

                     for (int i = 0; i < pages.length; i++)
                     {

                        // this creates an exporter for a single file
                        if (g == null)
                        {
                           // construct base filename
                           String filename = "";
                           if (!fileroot.equals(""))
                           {
                              if (filename.equals(""))
                              {
                                 filename = fileroot;
                              }
                              else
                              {
                                 filename = filename + "-" + fileroot;
                              } // end if
                           } // if

                           File f = new File(exportDirectory, filename + "." + fileext);
                           if (fileext.equals("pdf"))
                           {

                              g = new PDFGraphics2D(f, pageSize);

                           }
                           else if (fileext.equals("ps"))
                           {

                              g = new MultiPagePSGraphics2D(f, pageSize);

                           }
                           else
                           {

                              throw new IllegalArgumentException(
                                 "Unknown graphics format: "
                                    + fileext);

                           }
                           // allow multiple pages to be put into the file
                           gmp = (MultiPageDocument)g;
                           gmp.setMultiPage(true);

                           // This will say that the exporting starts
                           g.startExport();

                        } // end if

                        // open new page
                        gmp.openPage(pages[i]);
                        // add current figure as new page/slide
                        pages[i].print(g);
                        // close page
                        gmp.closePage();

                     } // end for

                     // close file

                     // This will stop the writing process and close the file
                     g.endExport();

                  }
                  else
                  {
                     // Any other format falls to the inner catch and shows the generic error
                     // dialog.
                     throw new Exception();
                  }

               } // end try
               catch (Exception ee)
               {
                  // close the file of a pdf or ps export that failed
                  if (g != null) g.endExport();
                  JOptionPane.showMessageDialog(frame, "Error while writing graphics.");
               } // end catch

            }
         } // end try
         catch (Exception eee)
         {
         }

         // Always reached. It restores the user's separate-by-DOM choice, re-shows its check box
         // in the chooser, and clears the wait cursor that may have been set after the dialog was
         // approved.
         multimonDisplay.exportChooser.setSeparateByDOMFlag(separateByDOMFlag);
         multimonDisplay.exportChooser.setDisplaySeparateByDOMCheckBox(true);
         frame.setCursor(Cursor.getDefaultCursor());

      } // end actionPerformed

   } // end class ExportButtonHandler

   // inner class for main window button
   class MainWindowButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Shows the main window again so DOMs can be selected in its table before pressing
         // Display here.
         multimonDisplay.frame.setVisible(true);
      } // end actionPerformed

   } // end class MainWindowButtonHandler

   // inner class for display button
   class DisplayButtonHandler implements ActionListener
   {
      /**
       * Text fields are checked first, so a bad entry aborts before anything else changes and the
       * old plots stay on screen. Then the DOM list and selection are checked and the MBIDs read.
       * New pages are fully built and configured before the old ones are removed from
       * allPagesPanel.
       */
      public void actionPerformed(ActionEvent e)
      {

         if (!processTextFields())
         {
            return;
         }

         if (multimonDisplay.doms == null)
         {
            JOptionPane.showMessageDialog(frame, "No DOMs listed.");
            return;
         } // end if

         // get current selected items
         int[] selectedRows = multimonDisplay.domsTable.getSelectedRows();
         if (selectedRows.length == 0)
         {
            JOptionPane.showMessageDialog(frame, "No DOM selected for plot.");
            return;
         }
         Long[] selectedMBIDs = new Long[selectedRows.length];
         String mbid;
         for (int i = 0; i < selectedRows.length; i++)
         {
            // translate MBID (column 3) from string to Long
            mbid = (String)multimonDisplay.doms.getValueAt(selectedRows[i], 3);
            selectedMBIDs[i] = DOMNames.stringToLong(mbid);
         }

         // indicate it is working
         frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // file changes if real time so check for files changes
         if (multimonDisplay.realTimeData)
         {
            // For real-time data the monitoring file list is refreshed before any plot is built,
            // so the new plots see files added since the last Display.
            multimonDisplay.moniFiles.update();
         } // end if

         // update layout
         PageList pageList = updateLayout(selectedMBIDs);

         boolean showDOMID = domIDCheckBox.isSelected();
         boolean showMBID = mbidCheckBox.isSelected();
         boolean showNickname = nicknameCheckBox.isSelected();
         boolean showPosition = positionCheckBox.isSelected();

         // The button group guarantees one selection, so exactly one branch below fires. The
         // initial OFF value only stands if none matched.
         int errorBarsMode = MultimonSummaryPlot.ERROR_BARS_OFF;
         if (errorBarsOffButton.isSelected())
         {
            errorBarsMode = MultimonSummaryPlot.ERROR_BARS_OFF;
         }
         if (errorBarsMinMaxButton.isSelected())
         {
            errorBarsMode = MultimonSummaryPlot.ERROR_BARS_MIN_MAX;
         }
         if (errorBarsSigmaButton.isSelected())
         {
            errorBarsMode = MultimonSummaryPlot.ERROR_BARS_SIGMA;
         }
         if (errorBarsSigmaMeanButton.isSelected())
         {
            errorBarsMode = MultimonSummaryPlot.ERROR_BARS_SIGMA_MEAN;
         }


         // clear old displays
         allPagesPanel.removeAll();

         // One column with one row per page stacks the pages vertically in the scroll pane. With
         // no quantity checked nPages is 0, GridLayout(0, 1) is still legal, and the panel stays
         // empty.
         allPagesPanel.setLayout(new GridLayout(pageList.pages.length, 1));

         for (int i = 0; i < pageList.pages.length; i++)
         {

            // Iterate over child components in the Page, calling make lists and
            // setting components.
            Component[] comps = pageList.pages[i].getComponents();
            for (int j = 0; j < comps.length; j++)
            {
               // Only real plots are configured. BackgroundPanel fillers from fillAnyBlankSpaces
               // are skipped. makeLists is called only after the font, naming, margin and
               // error-bar settings are applied to the plot.
               if (comps[j] instanceof MultimonSummaryPlot)
               {
                  MultimonSummaryPlot plot = (MultimonSummaryPlot)comps[j];
                  plot.setPanelFontSize(fontSize);
                  plot.setDOMNamingPreferences(showDOMID, showMBID, showNickname,
                     showPosition);
                  plot.setBottomMargin(bottomMargin);
                  plot.setErrorBarsMode(errorBarsMode);
                  plot.makeLists();
               }
            }

            // Add the page into the allPagesPanel
            allPagesPanel.add(pageList.pages[i]);
         }

         // update display
         allPagesPanel.validate();
         plotScrollPane.validate();
         allPagesPanel.repaint();

         frame.setCursor(Cursor.getDefaultCursor());

      } // end actionPerformed

      /**
       * Checks the fields in a fixed order: date, hours, rate, temperature, pressure, voltage,
       * font, margin, rows, columns. At the first bad field it focuses that field, shows a message
       * and returns false. Fields checked before the failure have already stored their new values.
       */
      private boolean processTextFields()
      {

         try
         {
            // commitEdit throws when the text cannot be parsed. The general catch turns that, or a
            // null value, into the "Invalid start date" message.
            startDateField.commitEdit();
            // Copies the time into the existing d0 rather than storing the field's Date, so d0
            // keeps its identity as the object passed to plots.
            d0.setTime(((Date)startDateField.getValue()).getTime());

         } // end try

         catch (Exception e)
         {
            startDateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid start date.");
            return false;
         } // end catch

         try
         {
            minHourField.commitEdit();
            // The formatter may yield a Long or a Double, so the value is read through Number.
            hourLimits.min = ((Number)minHourField.getValue()).doubleValue();
         } // end try

         catch (Exception e)
         {
            minHourField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid time limits.");
            return false;
         } // end catch

         try
         {
            maxHourField.commitEdit();
            hourLimits.max = ((Number)maxHourField.getValue()).doubleValue();
            // The maximum must be strictly greater than the minimum: min 5, max 5 is rejected.
            // ParameterError only routes the range failure into the same catch and message as a
            // parse failure.
            if (hourLimits.max <= hourLimits.min)
            {
               throw new ParameterError();
            }
         } // end try

         catch (Exception e)
         {
            maxHourField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid time limits.");
            return false;
         } // end catch

         try
         {
            minRateField.commitEdit();
            rateLimits.min = ((Number)minRateField.getValue()).doubleValue();
         } // end try

         catch (Exception e)
         {
            minRateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
            return false;
         } // end catch

         try
         {
            maxRateField.commitEdit();
            rateLimits.max = ((Number)maxRateField.getValue()).doubleValue();
            // The same strict max > min rule applies to each quantity's limits, checked only after
            // its minimum was accepted.
            if (rateLimits.max <= rateLimits.min)
            {
               throw new ParameterError();
            }
         } // end try

         catch (Exception e)
         {
            maxRateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
            return false;
         } // end catch

         try
         {
            minTempField.commitEdit();
            tempLimits.min = ((Number)minTempField.getValue()).doubleValue();
         } // end try

         catch (Exception e)
         {
            minTempField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid temperature limits.");
            return false;
         } // end catch

         try
         {
            maxTempField.commitEdit();
            tempLimits.max = ((Number)maxTempField.getValue()).doubleValue();
            if (tempLimits.max <= tempLimits.min)
            {
               throw new ParameterError();
            }
         } // end try

         catch (Exception e)
         {
            maxTempField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid temperature limits.");
            return false;
         } // end catch

         try
         {
            minPresField.commitEdit();
            presLimits.min = ((Number)minPresField.getValue()).doubleValue();
         } // end try

         catch (Exception e)
         {
            minPresField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid pressure limits.");
            return false;
         } // end catch

         try
         {
            maxPresField.commitEdit();
            presLimits.max = ((Number)maxPresField.getValue()).doubleValue();
            if (presLimits.max <= presLimits.min)
            {
               throw new ParameterError();
            }
         } // end try

         catch (Exception e)
         {
            maxPresField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid pressure limits.");
            return false;
         } // end catch

         try
         {
            minVoltField.commitEdit();
            voltLimits.min = ((Number)minVoltField.getValue()).doubleValue();
         } // end try

         catch (Exception e)
         {
            minVoltField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid voltage limits.");
            return false;
         } // end catch

         try
         {
            maxVoltField.commitEdit();
            voltLimits.max = ((Number)maxVoltField.getValue()).doubleValue();
            if (voltLimits.max <= voltLimits.min)
            {
               throw new ParameterError();
            }
         } // end try

         catch (Exception e)
         {
            maxVoltField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid voltage limits.");
            return false;
         } // end catch

         // font size
         try
         {
            fontSizeField.commitEdit();
            // intValue drops any fraction. The only rule is a size of at least 1.
            fontSize = ((Number)fontSizeField.getValue()).intValue();
            if (fontSize < 1)
            {
               throw new ParameterError();
            } // end if
         }
         catch (Exception e)
         {
            fontSizeField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Font size too small.");
            return false;
         }

         // bottom margin

         // only process if field is visible
         if (bottomMarginField.isVisible())
         {
            try
            {
               bottomMarginField.commitEdit();
               bottomMargin = ((Number)bottomMarginField.getValue()).intValue();
               // Margins below 30 pt are rejected so there is room for the x-axis labels.
               if (bottomMargin < 30)
               {
                  throw new ParameterError();
               } // end if
            }
            catch (Exception e)
            {
               bottomMarginField.requestFocus();
               JOptionPane.showMessageDialog(frame,
                  "Margin too small, need to have room for x axis labels.");
               return false;
            }
         }

         // number of rows
         try
         {
            displayNRowsField.commitEdit();
            // Rows have only a lower bound of 1. Columns below are limited to 1 through 4.
            displayNRows = ((Number)displayNRowsField.getValue()).intValue();
            if (displayNRows < 1)
            {
               throw new ParameterError();
            } // end if
         }
         catch (Exception e)
         {
            displayNRowsField.requestFocus();
            JOptionPane.showMessageDialog(frame,
               "Invalid number of rows (must be at least 1).");
            return false;
         }

         // number of columns
         try
         {
            displayNColsField.commitEdit();
            displayNCols = ((Number)displayNColsField.getValue()).intValue();
            if ((displayNCols < 1) || (displayNCols > 4))
            {
               throw new ParameterError();
            } // end if
         }
         catch (Exception e)
         {
            displayNColsField.requestFocus();
            JOptionPane.showMessageDialog(frame,
               "Invalid number of columns (1-4 allowed).");
            return false;
         }

         return true;

      } // end processTextFields

      /**
       * Builds the plots for the checked quantities and packs them into pages of rows × cols
       * slots, rounding the page count up. Example: a 2 × 1 grid with three quantities gives
       * nPositions 2 and nPages (3 + 1) / 2 = 2. The first page holds two plots, and the second
       * holds one plot plus one blank filler.
       */
      private PageList updateLayout(Long[] selectedMBIDs)
      {

         // number of position where could fit plots
         int nPositions = displayNRows * displayNCols;

         // find number of requested plots
         int nRequestedPlots = 0;
         if (ratesCheckBox.isSelected())
         {
            nRequestedPlots++;
         }
         if (tempsCheckBox.isSelected())
         {
            nRequestedPlots++;
         }
         if (pressCheckBox.isSelected())
         {
            nRequestedPlots++;
         }
         if (voltsCheckBox.isSelected())
         {
            nRequestedPlots++;
         }

         // find number of pages necessary (rounding up)
         int nPages = (nRequestedPlots + nPositions - 1) / nPositions;

         // create class to store list or paged panels
         PageList pageList = new PageList(nPages);

         // create frames and set limits
         if (ratesCheckBox.isSelected())
         {
            pageList.addPlot(new MultimonSummaryPlot(MultimonSummaryPlot.RATE_PLOT_TYPE, hourLimits,
               rateLimits, d0, selectedMBIDs, multimonDisplay.domNames,
               multimonDisplay.moniFiles, frame));
         }

         if (tempsCheckBox.isSelected())
         {
            pageList.addPlot(new MultimonSummaryPlot(MultimonSummaryPlot.TEMPERATURE_PLOT_TYPE,
               hourLimits, tempLimits, d0, selectedMBIDs, multimonDisplay.domNames,
               multimonDisplay.moniFiles, frame));
         }

         if (pressCheckBox.isSelected())
         {
            pageList.addPlot(new MultimonSummaryPlot(MultimonSummaryPlot.PRESSURE_PLOT_TYPE,
               hourLimits, presLimits, d0, selectedMBIDs, multimonDisplay.domNames,
               multimonDisplay.moniFiles, frame));
         }

         if (voltsCheckBox.isSelected())
         {
            pageList.addPlot(new MultimonSummaryPlot(MultimonSummaryPlot.VOLTAGE_PLOT_TYPE,
               hourLimits, voltLimits, d0, selectedMBIDs, multimonDisplay.domNames,
               multimonDisplay.moniFiles, frame));

         }

         // fill any blank spaces with empty graphs
         pageList.fillAnyBlankSpaces();

         return pageList;

      } // end updateLayout

   } // end class DisplayButtonHandler

   // inner class for parameter out of range errors
   private static class ParameterError extends Exception
   {
   } // end class ParameterError

   // inner class for page storage
   private class PageList
   {
      /**
       * pages is sized up front by the caller. pageNum is the page that receives the next plot,
       * and position is the next free slot on that page.
       */
      JPanel[] pages;

      int pageNum = 0;

      int position = 0;

      // constructor to initialize objects
      public PageList(int nPages)
      {
         pages = new JPanel[nPages];
         for (int i = 0; i < nPages; i++)
         {
            // create panel to hold a page
            pages[i] = new BackgroundPanel();
            // Every page gets the viewport's current visible size as its preferred size, so one
            // page fills the visible plot area. The grid uses the row and column counts current at
            // construction time.
            pages[i].setPreferredSize(
               plotScrollPane.getViewport().getExtentSize());
            pages[i].setLayout(new GridLayout(displayNRows, displayNCols));

         } // end for
      } // end constructor

      // function to add items one at a time
      public void addPlot(JPanel plot)
      {

         // The caller must add no more than pages.length × rows × cols plots, which updateLayout
         // ensures by computing nPages from the same count.
         pages[pageNum].add(plot);

         position++;
         // When the current page's grid is full, the next plot starts slot 0 of the following
         // page.
         if (position >= (displayNRows * displayNCols))
         {
            pageNum++;
            position = 0;
         }

      } // end addPlot

      // fill all blank spaces with empty boxes so fill all graphs
      public void fillAnyBlankSpaces()
      {

         // position 0 means either no plots were added or the last page is already full, so
         // nothing needs padding.
         if (position > 0)
         {
            while (position < (displayNRows * displayNCols))
            {

               pages[pageNum].add(new BackgroundPanel());
               position++;

            } // end while
            pageNum++;
            position = 0;

         } // end if
      } // end fillAnyBlankSpaces
   } // end class PageList

   // plain white panel used for pages and empty plot slots
   protected static class BackgroundPanel extends JPanel
   {
      /**
       * Plain white panel used both as a page container and as the blank filler for unused grid
       * slots.
       */
      public BackgroundPanel()
      {
         setBackground(Color.white);
         setOpaque(true);
      } // end constructor

      // function to take care of redrawing
      public void paintComponent(Graphics g)
      {
         // Only paintComponent is overridden, so the panel paints its own white background and any
         // plots added to it are still drawn by the normal child painting.
         g.setColor(getBackground());
         g.fillRect(0, 0, getWidth(), getHeight());
      } // end paintComponent

   } // end class BackgroundPanel

} // end class MultimonSummaryDisplay
