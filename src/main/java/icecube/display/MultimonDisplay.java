/*
 * Builds the main Swing window: a left column of controls (directory search, DOM table, buttons
 * for the other windows, plot settings, real-time updates) beside a scrolling area of plot pages.
 * Search reads the optional From/To window, scans the directory through MoniFileSearch, fills the
 * DOM table, and resets the start date and hour range to cover the data found. Display checks
 * every entry field into the limit objects, then builds plots for each selected DOM and lays them
 * out with PageList on pages of rows by columns. Export writes those pages either as one image
 * file per page or as PDF/PostScript documents. When real-time data is on, the updater calls
 * updateDisplay, which rescans the files, lists new DOMs and rebuilds the plot data in place. The
 * start date is changed with setTime on the single d0 object rather than by replacing it, so every
 * plot keeps the Date object it was given.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.export.ExportFileType;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.MultiPagePSGraphics2D;

/**
 * Main window of the multimon display: finds the DOMs in a directory of
 * .moni files, shows per-DOM plots and passports, and opens the summary and
 * optical sensitivity windows, which work on the DOMs selected here.
 */
public class MultimonDisplay extends JPanel implements Updateable
{
   // state read by the summary and optical sensitivity windows
   public JFrame frame;
   /**
    * Time-axis range in hours after d0; search sets it to cover the data found, and Display reads
    * it back from the hour fields.
    */
   PlotLimits hourLimits = new PlotLimits();
   /**
    * Midnight that starts the time axis; changed only in place with setTime, never reassigned
    * after the constructor.
    */
   Date d0;
   ExportChooser exportChooser;
   /**
    * Null until a search finds data, and null again after a search that finds none; handlers check
    * it before using the table model.
    */
   DOMsTableData doms = null;
   JTable domsTable;
   boolean realTimeData = false;
   /**
    * Replaced by each search; null before the first one.
    */
   MoniFileSearch moniFiles;
   DOMNames domNames;
   File moniDir;
   boolean scanSubdirectories = true;
   /**
    * Search window in seconds since the epoch; plus or minus Double.MAX_VALUE stands for a blank
    * field, meaning no limit on that side.
    */
   double minDesiredTime = -Double.MAX_VALUE;
   double maxDesiredTime = Double.MAX_VALUE;

   private SpikesSummary spikesSummary;
   private MultimonSummaryDisplay summaryDisplay;
   private OpticalSensitivityDisplay opticalSensitivityDisplay;
   private MultimonDisplayUpdater updater;
   /**
    * Milliseconds since the epoch of the last updateDisplay call; 0 until the first one.
    */
   private long lastUpdateTime = 0;

   // store display parameters
   int displayNRows;
   int displayNCols;
   int fontSize;
   private AverageOption averageOption = new AverageOption();
   /**
    * Top 10, left 75, bottom 45 and right 25 pixels, passed to every plot.
    */
   private Insets plotInsets = new Insets(10, 75, 45, 25);

   // create limits objects
   private PlotLimits rateLimits = new PlotLimits();
   private PlotLimits tempLimits = new PlotLimits();
   private PlotLimits presLimits = new PlotLimits();
   private PlotLimits voltLimits = new PlotLimits();
   private PlotLimits currLimits = new PlotLimits();

   // displays and entry fields for parameters
   private JTextField directoryField;
   private JCheckBox scanSubdirectoriesCheckBox;
   private JFormattedTextField fromTimeField;
   private JFormattedTextField toTimeField;
   private JFormattedTextField startDateField;
   private JFormattedTextField minHourField;
   private JFormattedTextField maxHourField;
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
   private JCheckBox currsCheckBox;
   private JFormattedTextField minCurrField;
   private JFormattedTextField maxCurrField;
   private JCheckBox rateHistogramCheckBox;
   private JCheckBox passportCheckBox;
   private JCheckBox averagesCheckBox;
   private JFormattedTextField dtAverageField;
   private JFormattedTextField displayNRowsField;
   private JFormattedTextField displayNColsField;
   private JFormattedTextField fontSizeField;
   private JCheckBox domIDCheckBox = new JCheckBox("DOM ID", false);
   private JCheckBox mbidCheckBox = new JCheckBox("MBID", false);
   private JCheckBox nicknameCheckBox = new JCheckBox("Nickname", true);
   private JCheckBox positionCheckBox = new JCheckBox("Position", true);
   private JCheckBox realTimeCheckBox;
   private JFormattedTextField updatePeriodField;

   // action buttons
   JButton browseButton;
   JButton searchButton;
   JButton summaryButton;
   JButton opticalSensitivityButton;
   JButton displayButton;
   JButton exportButton;

   // window definitions
   JPanel allPagesPanel;
   JScrollPane plotScrollPane;

   // format of the From/To search times
   private DateFormat timeWindowFormat = new SimpleDateFormat("yyyy.MM.dd-HH:mm");

   // constructor
   public MultimonDisplay()
   {
      // start on today's date until a search finds data
      d0 = startOfDay(System.currentTimeMillis());
      hourLimits.min = 0;
      hourLimits.max = 24;

      // The GUI is built before anything else because the frame is the parent of the dialogs below
      // and the updater reads the period field.
      createWindowAndGUI();

      domNames = DOMNames.readFromStandardLocations(frame);
      try
      {
         // A calibration read failure only warns; the window stays usable.
         TestStationCalibration.readFiles();
      }
      catch (IOException e)
      {
         JOptionPane.showMessageDialog(frame, "Error while reading test-station calibration files.\n"
            + e.getMessage() + "\nWill proceed anyway.", "Warning", JOptionPane.WARNING_MESSAGE);
      }
      exportChooser = new ExportChooser();
      // The updater starts with the period field's value of 60 seconds; it is switched on and off
      // only by the real-time check box.
      updater = new MultimonDisplayUpdater(this, ((Number)updatePeriodField.getValue()).doubleValue());
   } // end constructor

   public static void main(String[] args)
   {
      // The window is built on the Swing event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            new MultimonDisplay();
         }
      });
   } // end main

   // create main frame
   private void createWindowAndGUI()
   {
      frame = new JFrame("MultimonDisplay");
      // This panel itself becomes the frame's content pane.
      frame.setContentPane(this);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      setOpaque(true);

      // use grid bag layout
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      // panel to hold controls
      JPanel leftPanel = new JPanel();
      // The width is fixed at 380 pixels; the height of 0 is overridden because the panel fills
      // vertically with weighty 1.
      leftPanel.setPreferredSize(new Dimension(380, 0));
      leftPanel.setLayout(new GridBagLayout());
      leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      c.fill = GridBagConstraints.VERTICAL;
      // The control column gets weightx 0 so that all extra width goes to the plot area, which has
      // weightx 1.
      c.weightx = 0.0;
      c.weighty = 1.0;
      add(leftPanel, c);

      // panel to hold graphs
      allPagesPanel = new JPanel();
      plotScrollPane = new JScrollPane(allPagesPanel,
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      add(plotScrollPane, c);

      // find size for buttons
      Dimension buttonSize = new JButton("XXXXXmm").getPreferredSize();

      GridBagConstraints cLeft = new GridBagConstraints();
      cLeft.fill = GridBagConstraints.HORIZONTAL;
      cLeft.weightx = 1.0;
      cLeft.weighty = 0.0;

      // find DOMs panel

      directoryField = new JTextField(new File("").getAbsolutePath());
      browseButton = new JButton("Browse");
      browseButton.addActionListener(new BrowseButtonHandler());
      browseButton.setFocusable(false);
      scanSubdirectoriesCheckBox = new JCheckBox("Scan subdirectories", scanSubdirectories);
      scanSubdirectoriesCheckBox.setFocusable(false);
      fromTimeField = new JFormattedTextField(timeWindowFormat);
      toTimeField = new JFormattedTextField(timeWindowFormat);
      searchButton = new JButton("Search");
      searchButton.addActionListener(new SearchButtonHandler());
      searchButton.setFocusable(false);

      JPanel searchPanel = new JPanel();
      searchPanel.setLayout(new GridBagLayout());
      searchPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Find DOMs"));
      GridBagConstraints cSearch = new GridBagConstraints();
      cSearch.fill = GridBagConstraints.HORIZONTAL;
      cSearch.anchor = GridBagConstraints.WEST;
      cSearch.insets = new Insets(2, 3, 2, 3);
      cSearch.gridy = 0;
      // The directory field spans columns 0 to 2, leaving column 3 for Browse; the From/To row
      // below uses the same four columns.
      cSearch.gridwidth = 3;
      cSearch.weightx = 1.0;
      searchPanel.add(directoryField, cSearch);
      cSearch.gridx = 3;
      cSearch.gridwidth = 1;
      cSearch.weightx = 0.0;
      searchPanel.add(browseButton, cSearch);
      cSearch.gridy = 1;
      cSearch.gridx = 0;
      searchPanel.add(new JLabel("From"), cSearch);
      cSearch.gridx = 1;
      cSearch.weightx = 1.0;
      searchPanel.add(fromTimeField, cSearch);
      cSearch.gridx = 2;
      cSearch.weightx = 0.0;
      searchPanel.add(new JLabel("to"), cSearch);
      cSearch.gridx = 3;
      cSearch.weightx = 1.0;
      searchPanel.add(toTimeField, cSearch);
      cSearch.weightx = 0.0;
      cSearch.gridy = 2;
      cSearch.gridx = 0;
      cSearch.gridwidth = 3;
      searchPanel.add(scanSubdirectoriesCheckBox, cSearch);
      cSearch.gridx = 3;
      cSearch.gridwidth = 1;
      searchPanel.add(searchButton, cSearch);
      cLeft.gridy = 0;
      leftPanel.add(searchPanel, cLeft);

      // DOMs table panel

      domsTable = new JTable();
      // Clicks on the header sort the table; see HeaderMouseHandler.
      domsTable.getTableHeader().addMouseListener(new HeaderMouseHandler());
      JScrollPane domsTablePane = new JScrollPane(domsTable);
      domsTablePane.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Select DOMs"));
      cLeft.gridy = 1;
      // Only the table gets weighty 1, so it takes the spare vertical space; the weight and fill
      // are reset at once for the panels below.
      cLeft.weighty = 1.0;
      cLeft.fill = GridBagConstraints.BOTH;
      leftPanel.add(domsTablePane, cLeft);
      cLeft.weighty = 0.0;
      cLeft.fill = GridBagConstraints.HORIZONTAL;

      // other windows panel

      summaryButton = new JButton("Summary");
      summaryButton.addActionListener(new SummaryButtonHandler());
      summaryButton.setFocusable(false);
      opticalSensitivityButton = new JButton("Optical Sensitivity");
      opticalSensitivityButton.addActionListener(new OpticalSensitivityButtonHandler());
      opticalSensitivityButton.setFocusable(false);
      JPanel windowsPanel = new JPanel();
      windowsPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Other Windows"));
      windowsPanel.add(summaryButton);
      windowsPanel.add(opticalSensitivityButton);
      cLeft.gridy = 2;
      leftPanel.add(windowsPanel, cLeft);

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

      // Uses the short date style of the default locale.
      startDateField =
         new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
      startDateField.setValue(d0);
      minHourField = new JFormattedTextField(formatterFactory);
      maxHourField = new JFormattedTextField(formatterFactory);
      // Fills the start date and hour fields from d0 and hourLimits as set in the constructor.
      showHourLimits();

      ratesCheckBox = new JCheckBox("Rate", true);
      minRateField = new JFormattedTextField(formatterFactory);
      minRateField.setValue(new Double(0));
      maxRateField = new JFormattedTextField(formatterFactory);
      maxRateField.setValue(new Double(1));

      tempsCheckBox = new JCheckBox("Temperature", true);
      minTempField = new JFormattedTextField(formatterFactory);
      minTempField.setValue(new Double(-40));
      maxTempField = new JFormattedTextField(formatterFactory);
      maxTempField.setValue(new Double(0));

      pressCheckBox = new JCheckBox("Pressure", false);
      minPresField = new JFormattedTextField(formatterFactory);
      minPresField.setValue(new Double(0));
      maxPresField = new JFormattedTextField(formatterFactory);
      maxPresField.setValue(new Double(100));

      voltsCheckBox = new JCheckBox("Voltage", false);
      minVoltField = new JFormattedTextField(formatterFactory);
      minVoltField.setValue(new Double(0));
      maxVoltField = new JFormattedTextField(formatterFactory);
      maxVoltField.setValue(new Double(2));

      currsCheckBox = new JCheckBox("Current", false);
      minCurrField = new JFormattedTextField(formatterFactory);
      minCurrField.setValue(new Double(0));
      maxCurrField = new JFormattedTextField(formatterFactory);
      maxCurrField.setValue(new Double(100));

      rateHistogramCheckBox = new JCheckBox("Rate histogram", false);
      passportCheckBox = new JCheckBox("Passport", false);
      averagesCheckBox = new JCheckBox("Plot averages", averageOption.plotAverages);
      dtAverageField = new JFormattedTextField(formatterFactory);
      dtAverageField.setValue(new Double(averageOption.dtAverage));

      // The row, column and font fields use an integer pattern; processCount later checks their
      // ranges.
      displayNRowsField = new JFormattedTextField(new DecimalFormat("#"));
      displayNRows = 3;
      displayNRowsField.setValue(new Integer(displayNRows));
      displayNColsField = new JFormattedTextField(new DecimalFormat("#"));
      displayNCols = 2;
      displayNColsField.setValue(new Integer(displayNCols));
      fontSizeField = new JFormattedTextField(new DecimalFormat("#"));
      fontSize = 12;
      fontSizeField.setValue(new Integer(fontSize));

      displayButton = new JButton("Display");
      displayButton.addActionListener(new DisplayButtonHandler());
      displayButton.setFocusable(false);
      exportButton = new JButton("Export");
      exportButton.addActionListener(new ExportButtonHandler());
      exportButton.setFocusable(false);

      // box of plot limits

      JPanel plotPanel = new JPanel();
      plotPanel.setLayout(new GridBagLayout());
      plotPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Configure Display"));
      GridBagConstraints cPlot = new GridBagConstraints();
      cPlot.fill = GridBagConstraints.HORIZONTAL;
      cPlot.anchor = GridBagConstraints.WEST;
      cLeft.gridy = 3;
      leftPanel.add(plotPanel, cLeft);

      // create spaces in grid slots; width chosen manually
      int[] columnWidths = {40, 10, 80, 75, 10, 80, 30};
      cPlot.weightx = 1.0;
      for (int i = 0; i < columnWidths.length; i++)
      {
         cPlot.gridx = i;
         plotPanel.add(Box.createRigidArea(new Dimension(columnWidths[i], 0)), cPlot);
      }
      // place the actual grid components
      cPlot.weightx = 0.0;
      cPlot.insets = new Insets(2, 3, 2, 3);
      cPlot.gridy = 1;
      cPlot.gridx = 0;
      cPlot.gridwidth = 2;
      // Row 1 puts the Times label in columns 0 and 1 and the start date in column 2; addLimitsRow
      // then fills columns 3 to 6 of the same row.
      plotPanel.add(new JLabel(" Times"), cPlot);
      cPlot.gridx = 2;
      cPlot.gridwidth = 1;
      plotPanel.add(startDateField, cPlot);
      // The hour row passes no check box, because the time axis is used by every plot.
      addLimitsRow(plotPanel, cPlot, 1, null, minHourField, maxHourField, "hrs");
      addLimitsRow(plotPanel, cPlot, 2, ratesCheckBox, minRateField, maxRateField, "kHz");
      addLimitsRow(plotPanel, cPlot, 3, tempsCheckBox, minTempField, maxTempField, "C");
      addLimitsRow(plotPanel, cPlot, 4, pressCheckBox, minPresField, maxPresField, "kPa");
      addLimitsRow(plotPanel, cPlot, 5, voltsCheckBox, minVoltField, maxVoltField, "kV");
      addLimitsRow(plotPanel, cPlot, 6, currsCheckBox, minCurrField, maxCurrField, "mA");
      cPlot.gridy = 7;
      cPlot.gridx = 0;
      cPlot.gridwidth = 3;
      plotPanel.add(rateHistogramCheckBox, cPlot);
      cPlot.gridx = 3;
      plotPanel.add(passportCheckBox, cPlot);
      cPlot.gridy = 8;
      cPlot.gridx = 0;
      plotPanel.add(averagesCheckBox, cPlot);
      cPlot.gridx = 3;
      cPlot.gridwidth = 1;
      plotPanel.add(new JLabel("every"), cPlot);
      cPlot.gridx = 5;
      plotPanel.add(dtAverageField, cPlot);
      cPlot.gridx = 6;
      plotPanel.add(new JLabel("hrs"), cPlot);
      // add display parameters
      JFormattedTextField[] displayFields = {fontSizeField, displayNRowsField, displayNColsField};
      String[] displayLabels = {"pt font", "rows", "columns"};
      JCheckBox[] nameCheckBoxes = {domIDCheckBox, mbidCheckBox, nicknameCheckBox, positionCheckBox};
      // Rows 9 to 12 each get a naming check box in columns 3 and 4; the first three of those rows
      // also get a font, rows or columns field in column 0 with its label in columns 1 and 2.
      for (int i = 0; i < nameCheckBoxes.length; i++)
      {
         cPlot.gridy = 9 + i;
         if (i < displayFields.length)
         {
            cPlot.gridx = 0;
            plotPanel.add(displayFields[i], cPlot);
            cPlot.gridx = 1;
            cPlot.gridwidth = 2;
            plotPanel.add(new JLabel(displayLabels[i]), cPlot);
         }
         cPlot.gridx = 3;
         cPlot.gridwidth = 2;
         plotPanel.add(nameCheckBoxes[i], cPlot);
         cPlot.gridwidth = 1;
      }
      // add buttons
      cPlot.gridx = 5;
      cPlot.gridwidth = 2;
      cPlot.anchor = GridBagConstraints.EAST;
      cPlot.fill = GridBagConstraints.NONE;
      cPlot.gridy = 9;
      displayButton.setPreferredSize(buttonSize);
      plotPanel.add(displayButton, cPlot);
      cPlot.gridy = 10;
      exportButton.setPreferredSize(buttonSize);
      plotPanel.add(exportButton, cPlot);

      // real-time data panel

      realTimeCheckBox = new JCheckBox("Real-time data", realTimeData);
      realTimeCheckBox.setFocusable(false);
      realTimeCheckBox.addActionListener(new RealTimeCheckBoxHandler());
      updatePeriodField = new JFormattedTextField(formatterFactory);
      // The update period is in seconds, 60 by default.
      updatePeriodField.setValue(new Double(60));
      updatePeriodField.setPreferredSize(new Dimension(60, updatePeriodField.getPreferredSize().height));
      JPanel realTimePanel = new JPanel();
      realTimePanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(Color.GRAY), "Updates"));
      realTimePanel.add(realTimeCheckBox);
      realTimePanel.add(new JLabel("every"));
      realTimePanel.add(updatePeriodField);
      realTimePanel.add(new JLabel("sec"));
      cLeft.gridy = 4;
      leftPanel.add(realTimePanel, cLeft);

      // display window

      frame.setSize(1200, 950);
      frame.setVisible(true);
      // Enter runs Search at first; a successful search makes Display the default button.
      frame.getRootPane().setDefaultButton(searchButton);

   } // end createWindowAndGUI

   // place a check box (or none), a min and max field and units on one row
   private void addLimitsRow(JPanel panel, GridBagConstraints c, int row, JCheckBox checkBox,
      JFormattedTextField minField, JFormattedTextField maxField, String units)
   {
      // Layout: check box in columns 0 to 2, minimum in 3, "to" in 4, maximum in 5, units in 6.
      c.gridy = row;
      if (checkBox != null)
      {
         checkBox.setFocusable(false);
         c.gridx = 0;
         c.gridwidth = 3;
         panel.add(checkBox, c);
         // The caller's constraints are left with gridwidth 1 and gridx 6, so the caller sets
         // gridx and gridy before adding anything else.
         c.gridwidth = 1;
      }
      c.gridx = 3;
      panel.add(minField, c);
      c.gridx = 4;
      panel.add(new JLabel("to"), c);
      c.gridx = 5;
      panel.add(maxField, c);
      c.gridx = 6;
      panel.add(new JLabel(units), c);
   } // end addLimitsRow

   // midnight (local time) of the day of this time
   private static Date startOfDay(long millis)
   {
      // Uses the default time zone, so for example 14:30 on any day gives 00:00 of that same local
      // day.
      Calendar day = Calendar.getInstance();
      day.setTimeInMillis(millis);
      day.set(Calendar.HOUR_OF_DAY, 0);
      day.set(Calendar.MINUTE, 0);
      day.set(Calendar.SECOND, 0);
      day.set(Calendar.MILLISECOND, 0);
      return day.getTime();
   } // end startOfDay

   // show start date and hour limits in their fields
   private void showHourLimits()
   {
      startDateField.setValue(d0);
      minHourField.setValue(new Double(hourLimits.min));
      maxHourField.setValue(new Double(hourLimits.max));
   } // end showHourLimits

   // read a pair of limit fields; false (after a message) if invalid
   private boolean processLimits(JFormattedTextField minField, JFormattedTextField maxField,
      PlotLimits limits, String message)
   {
      // Tracks which field is being read so that focus goes back to the one that failed.
      JFormattedTextField field = minField;
      try
      {
         minField.commitEdit();
         double min = ((Number)minField.getValue()).doubleValue();
         field = maxField;
         maxField.commitEdit();
         double max = ((Number)maxField.getValue()).doubleValue();
         // Equal limits are rejected as well, for example 5 to 5.
         if (max <= min)
         {
            throw new ParameterError();
         }
         // The limits change only when both values parse and are in order; a failure leaves the
         // previous values in place.
         limits.min = min;
         limits.max = max;
      } // end try
      catch (Exception e)
      {
         field.requestFocus();
         JOptionPane.showMessageDialog(frame, message);
         return false;
      } // end catch
      return true;
   } // end processLimits

   // read a whole-number field; false (after a message) if below minimum or above maximum
   private boolean processCount(JFormattedTextField field, int min, int max, String message)
   {
      try
      {
         field.commitEdit();
         // intValue drops any fraction.
         int value = ((Number)field.getValue()).intValue();
         // Both bounds are inclusive; for example, columns accepts 1 to 4.
         if ((value < min) || (value > max))
         {
            throw new ParameterError();
         }
      }
      catch (Exception e)
      {
         field.requestFocus();
         JOptionPane.showMessageDialog(frame, message);
         return false;
      }
      return true;
   } // end processCount

   // read an optional From/To time (blank: no limit); null if invalid
   private Double processTimeWindowField(JFormattedTextField field, double blankValue)
   {
      // A blank field means no limit and returns blankValue without parsing.
      if (field.getText().trim().equals(""))
      {
         return new Double(blankValue);
      }
      try
      {
         field.commitEdit();
         // Converts the parsed Date from milliseconds to seconds, for example 90,000 ms to 90.0.
         return new Double(((Date)field.getValue()).getTime() / 1000.0);
      }
      catch (Exception e)
      {
         field.requestFocus();
         JOptionPane.showMessageDialog(frame, "Invalid time window (use yyyy.mm.dd-hh:mm).");
         // Null tells the caller to stop; the message has already been shown.
         return null;
      }
   } // end processTimeWindowField

   // inner class for parameter out of range errors
   private static class ParameterError extends Exception
   {
   } // end class ParameterError

   // Updateable: rescan the files and redraw the displayed plots
   public void updateDisplay()
   {
      // Does nothing before a successful search, but the update time is still recorded below.
      if (doms != null)
      {
         // Rescans the files so that new data and new DOMs are seen.
         moniFiles.update();

         // add DOMs whose files appeared since the search
         List listedMBIDs = Arrays.asList(doms.getMBIDList());
         Long[] mbidList = moniFiles.getMBIDList();
         boolean added = false;
         for (int i = 0; i < mbidList.length; i++)
         {
            if (!listedMBIDs.contains(mbidList[i]))
            {
               doms.addMBID(mbidList[i]);
               added = true;
            }
         }
         if (added)
         {
            // The table is re-sorted with the current selection, and the rows that sort returns
            // are selected again.
            selectRows(doms.sort(domsTable.getSelectedRows()));
         }

         // rebuild the plots from the new data
         Component[] pages = allPagesPanel.getComponents();
         for (int i = 0; i < pages.length; i++)
         {
            // Each page is a panel built by PageList; only the plots are rebuilt, while passport
            // headers and blank fillers are left as they are.
            Component[] comps = ((JPanel)pages[i]).getComponents();
            for (int j = 0; j < comps.length; j++)
            {
               if (comps[j] instanceof MultimonDisplayPlot)
               {
                  ((MultimonDisplayPlot)comps[j]).makeLists();
               }
            }
         }
         allPagesPanel.repaint();
      }
      // Recorded even when there is no data yet.
      lastUpdateTime = Calendar.getInstance().getTimeInMillis();
   } // end updateDisplay

   public long getLastUpdateTime()
   {
      return lastUpdateTime;
   } // end getLastUpdateTime

   // select these rows of the DOM table
   private void selectRows(int[] rows)
   {
      // An empty array leaves no row selected.
      domsTable.clearSelection();
      for (int i = 0; i < rows.length; i++)
      {
         domsTable.addRowSelectionInterval(rows[i], rows[i]);
      }
   } // end selectRows

   // inner class for clicks on the DOM table header: sort by that column
   class HeaderMouseHandler extends MouseAdapter
   {
      public void mouseClicked(MouseEvent e)
      {
         // The header point is turned into a model column so that dragged columns still sort
         // correctly; a point outside every column gives a negative index.
         int column = domsTable.convertColumnIndexToModel(
            domsTable.getTableHeader().columnAtPoint(e.getPoint()));
         // Clicks before any search, or outside a column, are ignored.
         if ((doms == null) || (column < 0))
         {
            return;
         }
         // Passes the current selection to sort and selects again the rows it returns.
         selectRows(doms.sort(column, domsTable.getSelectedRows()));
      } // end mouseClicked

   } // end class HeaderMouseHandler

   // inner class for browse button
   class BrowseButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // The chooser opens at the folder currently typed in the field.
         JFileChooser chooser = new JFileChooser(directoryField.getText());
         chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
         {
            directoryField.setText(chooser.getSelectedFile().getAbsolutePath());
         }
      } // end actionPerformed

   } // end class BrowseButtonHandler

   // inner class for search button
   class SearchButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Both time fields are checked before any state changes, so an invalid entry leaves the
         // previous search and plots in place.
         Double minTime = processTimeWindowField(fromTimeField, -Double.MAX_VALUE);
         if (minTime == null)
         {
            return;
         }
         Double maxTime = processTimeWindowField(toTimeField, Double.MAX_VALUE);
         if (maxTime == null)
         {
            return;
         }
         moniDir = new File(directoryField.getText().trim());
         scanSubdirectories = scanSubdirectoriesCheckBox.isSelected();
         minDesiredTime = minTime.doubleValue();
         maxDesiredTime = maxTime.doubleValue();

         // indicate it is working
         frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // clear old displays
         allPagesPanel.removeAll();
         allPagesPanel.repaint();
         if (summaryDisplay != null)
         {
            summaryDisplay.clearDisplay();
         }
         if (opticalSensitivityDisplay != null)
         {
            opticalSensitivityDisplay.clearDisplay();
         }

         // The new search is given the current real-time setting and the time window in seconds.
         moniFiles = new MoniFileSearch(moniDir, scanSubdirectories, realTimeData,
            minDesiredTime, maxDesiredTime, frame, domNames);
         spikesSummary = new SpikesSummary(moniDir, scanSubdirectories);
         Long[] mbidList = moniFiles.getMBIDList();

         frame.setCursor(Cursor.getDefaultCursor());

         // no file with data in the time window
         if (moniFiles.minTimeAvailable > moniFiles.maxTimeAvailable)
         {
            doms = null;
            // An empty model clears the table.
            domsTable.setModel(new DOMsTableData());
            JOptionPane.showMessageDialog(frame, "No *.moni files with data found in " + moniDir.getPath());
            return;
         }

         doms = new DOMsTableData(domNames);
         doms.fill(mbidList, domNames);
         domsTable.setModel(doms);
         doms.setupToolTips(domsTable);

         // show the time range of the data found, from the start of its first day
         d0.setTime(startOfDay((long)(moniFiles.minTimeAvailable * 1000)).getTime());
         double t0 = d0.getTime() / 1000.0;
         // Example: data from 1.5 to 26.2 hours after that midnight gives an hour range of floor 1
         // to ceil 27.
         hourLimits.min = Math.floor((moniFiles.minTimeAvailable - t0) / 3600);
         hourLimits.max = Math.ceil((moniFiles.maxTimeAvailable - t0) / 3600);
         // Equal limits occur when both ends fall on the same whole hour, for example both exactly
         // 3.0, giving 3 to 4.
         if (hourLimits.max <= hourLimits.min)
         {
            hourLimits.max = hourLimits.min + 1;
         }
         showHourLimits();

         frame.getRootPane().setDefaultButton(displayButton);

      } // end actionPerformed

   } // end class SearchButtonHandler

   // inner class for summary button
   class SummaryButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // The window is created once, with this display passed in so it can read the selected
         // DOMs; later clicks only show it again.
         if (summaryDisplay == null)
         {
            summaryDisplay = new MultimonSummaryDisplay(MultimonDisplay.this);
         }
         else
         {
            summaryDisplay.frame.setVisible(true);
         }
      } // end actionPerformed

   } // end class SummaryButtonHandler

   // inner class for optical sensitivity button
   class OpticalSensitivityButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         if (opticalSensitivityDisplay == null)
         {
            opticalSensitivityDisplay = new OpticalSensitivityDisplay(MultimonDisplay.this);
         }
         else
         {
            opticalSensitivityDisplay.frame.setVisible(true);
         }
      } // end actionPerformed

   } // end class OpticalSensitivityButtonHandler

   // inner class for the real-time data check box
   class RealTimeCheckBoxHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            // The period is checked whether the box is being ticked or unticked.
            updatePeriodField.commitEdit();
            double period = ((Number)updatePeriodField.getValue()).doubleValue();
            if (period <= 0)
            {
               throw new ParameterError();
            }
            updater.setPeriod(period);
         }
         catch (Exception ee)
         {
            // An invalid period unticks the box, so real-time mode ends up off.
            realTimeCheckBox.setSelected(false);
            updatePeriodField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid update period.");
         }
         realTimeData = realTimeCheckBox.isSelected();
         // Before the first search there is no file search to update.
         if (moniFiles != null)
         {
            moniFiles.setRealTimeData(realTimeData);
         }
         updater.setEnabled(realTimeData);
      } // end actionPerformed

   } // end class RealTimeCheckBoxHandler

   // inner class for display button
   class DisplayButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {

         // All fields are checked first, even when no DOMs are listed.
         if (!processTextFields())
         {
            return;
         }

         if (doms == null)
         {
            JOptionPane.showMessageDialog(frame, "No DOMs listed.");
            return;
         } // end if

         // get current selected items
         int[] selectedRows = domsTable.getSelectedRows();
         if (selectedRows.length == 0)
         {
            JOptionPane.showMessageDialog(frame, "No DOM selected for plot.");
            return;
         }

         // indicate it is working
         frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // file changes if real time so check for files changes
         if (realTimeData)
         {
            // Only in real-time mode are the files rescanned before plotting.
            moniFiles.update();
         } // end if

         averageOption.plotAverages = averagesCheckBox.isSelected();

         boolean showDOMID = domIDCheckBox.isSelected();
         boolean showMBID = mbidCheckBox.isSelected();
         boolean showNickname = nicknameCheckBox.isSelected();
         boolean showPosition = positionCheckBox.isSelected();

         // plot types: 0 rate, 1 temperature, 2 pressure, 3 voltage, 4 current
         JCheckBox[] typeCheckBoxes = {ratesCheckBox, tempsCheckBox, pressCheckBox, voltsCheckBox, currsCheckBox};
         // Must stay in the same order as the check boxes above, since each index also serves as
         // the plot type.
         PlotLimits[] typeLimits = {rateLimits, tempLimits, presLimits, voltLimits, currLimits};

         PageList pageList = new PageList();
         for (int i = 0; i < selectedRows.length; i++)
         {
            Long mbid = doms.getMBIDAt(selectedRows[i]);
            ArrayList plots = new ArrayList();
            // The passport header spans a full row of displayNCols, and the passport rate
            // histogram follows it using the rate limits.
            if (passportCheckBox.isSelected())
            {
               PassportHeaderPanel header = new PassportHeaderPanel(mbid, domNames, spikesSummary, fontSize);
               header.setDOMNamingPreferences(showDOMID, showMBID, showNickname, showPosition);
               pageList.addPanel(header, displayNCols);
               // Order for each DOM: passport header and histogram, then the ticked plot types,
               // then the rate histogram.
               plots.add(newPlot(MultimonDisplayPlot.PASSPORT_RATE_HISTOGRAM_TYPE, rateLimits, mbid));
            }
            for (int type = 0; type < typeCheckBoxes.length; type++)
            {
               if (typeCheckBoxes[type].isSelected())
               {
                  plots.add(newPlot(type, typeLimits[type], mbid));
               }
            }
            if (rateHistogramCheckBox.isSelected())
            {
               plots.add(newPlot(MultimonDisplayPlot.RATE_HISTOGRAM_TYPE, rateLimits, mbid));
            }
            for (int j = 0; j < plots.size(); j++)
            {
               MultimonDisplayPlot plot = (MultimonDisplayPlot)plots.get(j);
               plot.setDOMNamingPreferences(showDOMID, showMBID, showNickname, showPosition);
               // Each plot builds its data lists before it is placed on a page.
               plot.makeLists();
               pageList.addPanel(plot, 1);
            }

            // subsequent DOMs start on a new page
            pageList.fillAnyBlankSpaces();
         }

         // clear old displays
         allPagesPanel.removeAll();
         // One column of pages, one page for each grid row.
         allPagesPanel.setLayout(new GridLayout(pageList.pages.size(), 1));
         for (int i = 0; i < pageList.pages.size(); i++)
         {
            allPagesPanel.add((JPanel)pageList.pages.get(i));
         }

         // update display
         allPagesPanel.validate();
         plotScrollPane.validate();
         allPagesPanel.repaint();

         frame.setCursor(Cursor.getDefaultCursor());

      } // end actionPerformed

      private MultimonDisplayPlot newPlot(int plotType, PlotLimits valueLimits, Long mbid)
      {
         // Every plot gets the same hourLimits, averageOption, d0 and limit objects, along with
         // the current file search and font size.
         return new MultimonDisplayPlot(plotType, hourLimits, averageOption, valueLimits, d0,
            mbid, domNames, moniFiles, spikesSummary, frame, plotInsets, fontSize);
      } // end newPlot

      private boolean processTextFields()
      {

         try
         {
            startDateField.commitEdit();
            // d0 changes here even if a later field fails.
            d0.setTime(((Date)startDateField.getValue()).getTime());

         } // end try

         catch (Exception e)
         {
            startDateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid start date.");
            return false;
         } // end catch

         // Pairs are checked in this order and the chain stops at the first failure; pairs already
         // checked keep their new values.
         if (!processLimits(minHourField, maxHourField, hourLimits, "Invalid time limits.")
            || !processLimits(minRateField, maxRateField, rateLimits, "Invalid rate limits.")
            || !processLimits(minTempField, maxTempField, tempLimits, "Invalid temperature limits.")
            || !processLimits(minPresField, maxPresField, presLimits, "Invalid pressure limits.")
            || !processLimits(minVoltField, maxVoltField, voltLimits, "Invalid voltage limits.")
            || !processLimits(minCurrField, maxCurrField, currLimits, "Invalid current limits."))
         {
            return false;
         }

         // averaging interval
         try
         {
            dtAverageField.commitEdit();
            double dtAverage = ((Number)dtAverageField.getValue()).doubleValue();
            // Zero and negative intervals are rejected.
            if (dtAverage <= 0)
            {
               throw new ParameterError();
            } // end if
            averageOption.dtAverage = dtAverage;
         }
         catch (Exception e)
         {
            dtAverageField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid averaging interval.");
            return false;
         }

         if (!processCount(fontSizeField, 1, Integer.MAX_VALUE, "Font size too small.")
            || !processCount(displayNRowsField, 1, Integer.MAX_VALUE,
               "Invalid number of rows (must be at least 1).")
            || !processCount(displayNColsField, 1, 4, "Invalid number of columns (1-4 allowed)."))
         {
            return false;
         }
         // The counts are copied only after all three have passed their ranges.
         fontSize = ((Number)fontSizeField.getValue()).intValue();
         displayNRows = ((Number)displayNRowsField.getValue()).intValue();
         displayNCols = ((Number)displayNColsField.getValue()).intValue();

         return true;

      } // end processTextFields

   } // end class DisplayButtonHandler

   // inner class for page storage: each page holds rows x columns panels
   private class PageList
   {
      /**
       * Finished and partly filled pages, in display order.
       */
      ArrayList pages = new ArrayList();

      /**
       * The page being filled; null means the next addPanel starts a new page.
       */
      JPanel page = null;

      GridBagConstraints cPage = new GridBagConstraints();

      public PageList()
      {
         cPage.fill = GridBagConstraints.BOTH;
         cPage.weightx = 1.0;
         cPage.weighty = 1.0;
      } // end constructor

      // add a panel gridwidth columns wide, starting a new page when needed
      public void addPanel(JPanel panel, int gridwidth)
      {
         if (page == null)
         {
            // Each page is given the viewport's visible size at the time it is created.
            page = new MultimonSummaryDisplay.BackgroundPanel();
            page.setPreferredSize(plotScrollPane.getViewport().getExtentSize());
            page.setLayout(new GridBagLayout());
            pages.add(page);
            cPage.gridx = 0;
            cPage.gridy = 0;
         }
         cPage.gridwidth = gridwidth;
         page.add(panel, cPage);
         // Example with 2 columns and 3 rows: a full-width header moves to row 1, two plots fill
         // row 1 and two more fill row 2, which moves gridy to 3 and closes the page.
         cPage.gridx += gridwidth;
         if (cPage.gridx >= displayNCols)
         {
            cPage.gridy++;
            cPage.gridx = 0;
         }
         // Closing the page here means a full page never takes another panel.
         if (cPage.gridy >= displayNRows)
         {
            page = null;
         }
      } // end addPanel

      // fill the rest of the page with empty boxes
      public void fillAnyBlankSpaces()
      {
         // Adds one-column blanks until the page closes; for example, 3 plots on a 3 by 2 page get
         // 3 blanks. Does nothing if the page is already closed.
         while (page != null)
         {
            addPanel(new MultimonSummaryDisplay.BackgroundPanel(), 1);
         }
      } // end fillAnyBlankSpaces

   } // end class PageList

   // inner class for export button press
   class ExportButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         Component[] pages = allPagesPanel.getComponents();
         if (pages.length == 0)
         {
            JOptionPane.showMessageDialog(frame,
               "No plots are displayed.  Choose Display before Export.");
            return;
         } // end if

         // size of pages
         Dimension pageSize = pages[0].getSize(new Dimension());

         int returnVal = exportChooser.showOpenDialog(frame);
         if (returnVal != JFileChooser.APPROVE_OPTION)
         {
            return;
         }
         File exportDirectory = exportChooser.getSelectedFile();
         String fileroot = exportChooser.getBaseName();
         String fileext = exportChooser.getFormat();
         boolean nameByDOM = exportChooser.getSeparateByDOMFlag();

         // Rejected before any work or file is started.
         if (fileext.equals("txt"))
         {
            JOptionPane.showMessageDialog(frame,
               "Sorry, 'txt' export format is not implemented.");
            return;
         }

         // indicate it is working
         frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // the DOM of each page, from its first panel
         Long[] mbidList = new Long[pages.length];
         int nDOMs = 0;
         for (int i = 0; i < pages.length; i++)
         {
            Component first = ((JPanel)pages[i]).getComponent(0);
            if (first instanceof PassportHeaderPanel)
            {
               mbidList[i] = ((PassportHeaderPanel)first).getMBID();
            }
            else
            {
               mbidList[i] = ((MultimonDisplayPlot)first).getMBID();
            }
            if ((i == 0) || !mbidList[i].equals(mbidList[i - 1]))
            {
               nDOMs++;
            }
         }

         try
         {
            if (fileext.equals("eps") || fileext.equals("gif") || fileext.equals("png"))
            {
               ExportFileType t = null;
               Properties prop = new Properties();
               if (fileext.equals("eps"))
               {
                  t = new EPSExportFileType();
               }
               else if (fileext.equals("gif"))
               {
                  t = new GIFExportFileType();
               }
               else
               {
                  t = new ImageExportFileType("png") { };
               }

               // make sure sequence numbers are added if there is more than one page
               boolean needSequenceNumbers = pages.length > (nameByDOM ? nDOMs : 1);
               int sequenceNumber = 1;
               for (int i = 0; i < pages.length; i++)
               {
                  String filename = exportFileName(nameByDOM, mbidList[i], fileroot);
                  if (needSequenceNumbers)
                  {
                     // The count starts again at 1 for each new DOM.
                     if (nameByDOM && (i > 0) && !mbidList[i].equals(mbidList[i - 1]))
                     {
                        sequenceNumber = 1;
                     }
                     filename = filename + "-" + sequenceNumber;
                     sequenceNumber++;
                  }
                  // Each page becomes its own file in the chosen directory.
                  t.exportToFile(new File(exportDirectory, filename + "." + fileext),
                     pages[i], frame, prop, null);
               }
            }
            else
            {
               // pdf or postscript: one multi-page file, or one a DOM
               VectorGraphics g = null;
               MultiPageDocument gmp = null;
               for (int i = 0; i < pages.length; i++)
               {
                  // When naming by DOM, a change of DOM closes the previous document so the next
                  // page opens a new file.
                  if (nameByDOM && (i > 0) && !mbidList[i].equals(mbidList[i - 1]))
                  {
                     g.endExport();
                     g = null;
                  }
                  if (g == null)
                  {
                     File f = new File(exportDirectory,
                        exportFileName(nameByDOM, mbidList[i], fileroot) + "." + fileext);
                     if (fileext.equals("pdf"))
                     {
                        g = new PDFGraphics2D(f, pageSize);
                     }
                     else
                     {
                        g = new MultiPagePSGraphics2D(f, pageSize);
                     }
                     // Both graphics classes are used as multi-page documents with one page per
                     // displayed page.
                     gmp = (MultiPageDocument)g;
                     gmp.setMultiPage(true);
                     g.startExport();
                  }
                  // Each page is opened, printed into the graphics and closed in turn.
                  gmp.openPage(pages[i]);
                  pages[i].print(g);
                  gmp.closePage();
               }
               // Closes the last document, which is the only one when not naming by DOM.
               g.endExport();
            }
         } // end try
         catch (IOException ee)
         {
            JOptionPane.showMessageDialog(frame, "Error while writing graphics.");
         } // end catch

         // The cursor is reset after both success and a write error.
         frame.setCursor(Cursor.getDefaultCursor());

      } // end actionPerformed

      // file name without extension: DOM prefix (if by DOM), then base name
      private String exportFileName(boolean nameByDOM, Long mbid, String fileroot)
      {
         // Example: a DOM prefix P and base name run give "P-run"; an empty base name gives the
         // prefix alone.
         String filename = nameByDOM ? exportChooser.getPrefix(mbid, domNames) : "";
         if (!fileroot.equals(""))
         {
            filename = filename.equals("") ? fileroot : filename + "-" + fileroot;
         }
         return filename;
      } // end exportFileName

   } // end class ExportButtonHandler

} // end class MultimonDisplay
