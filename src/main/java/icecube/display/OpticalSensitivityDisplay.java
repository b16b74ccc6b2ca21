/*
 * Searches the monitoring data in the main display's time range for lux runs with illumination and
 * lists them in a table whose checkboxes choose the runs to show. It lays out one header panel and
 * one plot per chosen run for each DOM selected in the main window, arranged on fixed-size pages,
 * and exports those pages as a text table or as graphics files. Search calls updateLuxRunsTable,
 * which builds LuxRun entries that read each DOM's rate lists and work out a median temperature.
 * Display validates the fields, rebuilds the pages through PageList and asks each plot to build
 * its lists. Export walks the pages built by the last Display and uses the selectedRows and layout
 * values that Display stored.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.MultiPagePSGraphics2D;
import org.freehep.graphicsbase.util.export.ExportFileType;

/**
 * The panel is the content pane of its own frame, and the nested handlers and helpers read and
 * write its fields directly. Shared state (luxRuns, refMBID, selectedRows, displayNRows,
 * displayNCols, fontSize) is set by Search and Display and is later read by the layout, table
 * model and export code.
 */
public class OpticalSensitivityDisplay extends JPanel {

    /** the main window display */

    private MultimonDisplay multimonDisplay;

    /** reference MBID */

    private Long refMBID = null;
    /**
     * Row indices from the main window's DOM table, captured at the last Display. Graphics export
     * compares their count with the page count to decide whether file names need sequence numbers.
     */
    private int[] selectedRows = null;

    /** list of lux runs found in the selected time range */

    private ArrayList luxRuns = new ArrayList();

    /** model for lux-runs listing table */

    LuxRunsTableModel luxRunsTableModel = new LuxRunsTableModel(this);

    /** number of rows per display page */

    int displayNRows;

    /** number of columns per display page */

    int displayNCols;

    /** displayed text size */

    int fontSize;

    /** insets for plots */

    Insets plotInsets;

    private JTable luxRunsTable;
    private JScrollPane luxRunsTablePane;
    private JFormattedTextField displayNRowsField;
    private JFormattedTextField displayNColsField;
    private JFormattedTextField fontSizeField;
    private JCheckBox domIDCheckBox;
    private JCheckBox nicknameCheckBox;
    private JCheckBox mbidCheckBox;
    /**
     * Initial states of the three naming checkboxes. These choose which DOM names the headers and
     * plots show when Display builds them.
     */
    private boolean defaultDOMIDCheckBox = true;
    private boolean defaultMBIDCheckBox = false;
    private boolean defaultNicknameCheckBox = true;
    private JRadioButton showRatesRadioButton;
    private boolean defaultShowRatesRadioButton = false;
    private JRadioButton showSensitivityRadioButton;
    /**
     * Search is the frame's default button until a search runs, then Display takes over.
     * clearDisplay sets Search back.
     */
    JButton searchButton;
    JButton mainWindowButton;
    JButton displayButton;
    JButton exportButton;
    /**
     * Closing the frame only hides it, so the table, fields and pages keep their state until the
     * frame is shown again.
     */
    public JFrame frame;
    /**
     * Holds one child per page in a single-column GridLayout. Both the Display and the Export
     * handlers walk its children to find the plots.
     */
    JPanel allPagesPanel;
    /**
     * Viewport around allPagesPanel. Its visible extent sets the preferred size of every new page.
     */
    JScrollPane plotScrollPane;

   //---------------------------------------------------------------------------

    /**
     * Creates new Optical Sensitivity Display.
    **/
    public OpticalSensitivityDisplay(MultimonDisplay multimonDisplay) {

        // Must be set before createWindowAndGUI, which reads the main frame's location to place
        // this window.
        this.multimonDisplay = multimonDisplay;

        createWindowAndGUI();
    }

   //---------------------------------------------------------------------------

    /**
     * Clear the entire optical-sensitivity display window.
     */
    public void clearDisplay() {

        // Replaces the run list rather than clearing it, then fires a data change so the table
        // shows zero rows. The next search then finds no earlier runs to recycle, so every
        // checkbox starts unticked.
        luxRuns = new ArrayList();
        luxRunsTableModel.fireTableDataChanged();

        // set default button back to "Search"
        frame.getRootPane().setDefaultButton( searchButton );

        // Drops every page and plot from the scroll area. The repaint clears what was drawn.
        allPagesPanel.removeAll();
        allPagesPanel.repaint();
    }

    /**
     * Reads the combined lux log for the main display's directory, subdirectory flag and time
     * range, and rebuilds luxRuns from the runs that have illumination entries. A run whose start
     * time matches an earlier entry reuses that LuxRun object, so its Show tick and cached rate
     * lists survive the new search.
     */
    private void updateLuxRunsTable() {

        LuxLog combinedLuxLog = new LuxLog( multimonDisplay.moniDir, multimonDisplay.scanSubdirectories, 
                                            multimonDisplay.minDesiredTime, multimonDisplay.maxDesiredTime );
        ArrayList runList = combinedLuxLog.getRunList();

        // The old list is kept only for the recycling search below. After the loop nothing refers
        // to it.
        ArrayList previousLuxRuns = luxRuns;
        luxRuns = new ArrayList();

        for (int i=0; i<runList.size(); i++) {
            LuxLog.RunData rd = (LuxLog.RunData)runList.get(i);

            // only runs with illumination are shown

            if (rd.illumList.size() == 0) continue;

            LuxRun luxRun = null;
            double t = 0.;
            // Linear search by exact start time. On a match, luxRun and t hold that entry and its
            // time. Otherwise t ends as the last entry's start time, which differs from
            // rd.startTime.
            for (int j=0; j<previousLuxRuns.size(); j++) {
                luxRun = (LuxRun)previousLuxRuns.get(j);
                t = luxRun.runData.startTime;
                if (t == rd.startTime) {
                    break;
                }
            }

            // this run shows up in the previous table--recycle it

            if (t == rd.startTime) {
                // The reused run refreshes its DOM rates against the current DOM list. Lists
                // already cached are kept, and only DOMs without one are read again.
                luxRun.updateMBIDList();
                luxRuns.add( luxRun );

            // make a new entry

            } else {
                luxRuns.add( new LuxRun(rd) );
            }
        }
        // The table model reads luxRuns live, so this notification is what makes the table show
        // the new list.
        luxRunsTableModel.fireTableDataChanged();
    }
    
   //---------------------------------------------------------------------------

    private void createWindowAndGUI() {

        // The panel becomes its own frame's content pane. HIDE_ON_CLOSE keeps this object and its
        // state when the window is closed.
        frame = new JFrame("Optical Sensitivity");
        frame.setContentPane(this);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setOpaque(true);

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        //===== contents of left-side panel =====

        JPanel leftPanel = new JPanel();
        // Fixed preferred width of 350 px. Height 0 is fine because the GridBag constraints below
        // stretch the panel vertically.
        leftPanel.setPreferredSize(new Dimension(350,0));
        leftPanel.setLayout(new BoxLayout(leftPanel,BoxLayout.Y_AXIS));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // weightx 0 keeps the left panel at its preferred width, so all extra horizontal space
        // goes to the plot scroll pane added next.
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0.;
        c.weighty = 1.;
        add(leftPanel, c);

        //===== scrolling panel for plots =====

        plotInsets = new Insets(0, 0, 0, 0);
        // Pixel margins handed to every plot constructor. The larger left and bottom margins leave
        // room beside and below each plot.
        plotInsets.left = 65;
        plotInsets.bottom = 40;
        plotInsets.top = 10;
        plotInsets.right = 25;

        allPagesPanel = new JPanel();
        // Both scroll bars are always shown, so the viewport extent does not change as pages are
        // added. Each new page copies that extent.
        plotScrollPane = new JScrollPane( allPagesPanel,
                                          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                          JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.;
        add(plotScrollPane, c);

        //===== "List Lux Runs" panel =====

        Dimension buttonSize = new JButton("XXXXXmm").getPreferredSize();
        int prefHeight = (int)(new JTextField().getPreferredSize().getHeight());

        searchButton = new JButton("Search");
        searchButton.addActionListener(new SearchButtonHandler());
        searchButton.setFocusable(false);
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS)); 
        searchPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
                                "List Lux Runs"));
        JPanel searchPanel1 = new JPanel();
        searchPanel1.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
        searchPanel1.setLayout(new BoxLayout(searchPanel1, BoxLayout.X_AXIS)); 
        searchPanel1.add(Box.createHorizontalGlue());
        searchButton.setPreferredSize( buttonSize );
        searchPanel1.add( searchButton );
        searchPanel.add(searchPanel1);
        leftPanel.add(searchPanel);

        //===== lux runs table panel =====

        luxRunsTable = new JTable();
        // Rows cannot be selected, because runs are chosen only through the editable Show checkbox
        // column.
        luxRunsTable.setRowSelectionAllowed(false);
        luxRunsTable.setModel(luxRunsTableModel);
        // Column widths follow the model's columns, in order Show, Date and Temp.
        luxRunsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        luxRunsTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        luxRunsTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.X_AXIS)); 
        tablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
                                "Select Lux Runs"));
        JPanel tablePanel2 = new JPanel();
        tablePanel2.setLayout(new BoxLayout(tablePanel2, BoxLayout.Y_AXIS)); 
        tablePanel2.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
        luxRunsTable.setFocusable(false);
        luxRunsTablePane = new JScrollPane( luxRunsTable );
        luxRunsTablePane.setFocusable(false);

        tablePanel2.add( luxRunsTablePane );
        tablePanel.add(tablePanel2);
        tablePanel.add(Box.createHorizontalGlue());
        // The large preferred height lets the table panel take most of the left column's height in
        // the vertical BoxLayout.
        tablePanel.setPreferredSize(new Dimension( 500, 1000));
        leftPanel.add(tablePanel);

        //===== "select DOMs" panel =====

        mainWindowButton = new JButton("Main");
        mainWindowButton.addActionListener(new MainWindowButtonHandler());
        mainWindowButton.setFocusable(false);
        JPanel mainWindowPanel = new JPanel();
        mainWindowPanel.setLayout(new BoxLayout(mainWindowPanel, BoxLayout.Y_AXIS)); 
        mainWindowPanel.setBorder(BorderFactory.createTitledBorder(
                                    BorderFactory.createLineBorder(Color.GRAY),
                                    "Select DOMs in Main Window"));
        JPanel mainWindowPanel1 = new JPanel();
        mainWindowPanel1.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
        mainWindowPanel1.setLayout(new BoxLayout(mainWindowPanel1, BoxLayout.X_AXIS)); 
        mainWindowPanel1.add(Box.createHorizontalGlue());
        mainWindowButton.setPreferredSize( buttonSize );
        mainWindowPanel1.add( mainWindowButton );
        mainWindowPanel.add(mainWindowPanel1);
        leftPanel.add(mainWindowPanel);

        //===== "Display" panel =====

        domIDCheckBox = new JCheckBox("DOM ID", defaultDOMIDCheckBox);
        mbidCheckBox = new JCheckBox("MBID", defaultMBIDCheckBox);
        nicknameCheckBox = new JCheckBox("Nickname", defaultNicknameCheckBox);
        domIDCheckBox.setFocusable(false);
        mbidCheckBox.setFocusable(false);
        nicknameCheckBox.setFocusable(false);

        // The ButtonGroup keeps exactly one of the two buttons selected. With
        // defaultShowRatesRadioButton false, Compute sensitivity starts selected.
        showRatesRadioButton = new JRadioButton(
                "Show Lux rates"
                );
        showRatesRadioButton.setSelected(defaultShowRatesRadioButton);
        showSensitivityRadioButton = new JRadioButton(
                "Compute sensitivity");
        showSensitivityRadioButton.setSelected(! defaultShowRatesRadioButton);
        ButtonGroup radioButtons = new ButtonGroup();
        radioButtons.add(showRatesRadioButton);
        radioButtons.add(showSensitivityRadioButton);

        // The "#" pattern parses digits into a Number. The typed text only becomes the field's
        // value when processTextFields calls commitEdit.
        displayNRowsField = new JFormattedTextField(new DecimalFormat("#"));
        // The starting layout is 3 rows by 2 columns per page with 10 pt text. These values stand
        // until a valid Display replaces them.
        displayNRows = 3;
        displayNRowsField.setValue(new Integer(displayNRows));

        displayNColsField = new JFormattedTextField(new DecimalFormat("#"));
        displayNCols = 2;
        displayNColsField.setValue(new Integer(displayNCols));

        fontSizeField = new JFormattedTextField(new DecimalFormat("#"));
        fontSize = 10;
        fontSizeField.setValue(new Integer(fontSize));

        displayButton = new JButton("Display");
        displayButton.addActionListener(new DisplayButtonHandler(this));
        displayButton.setFocusable(false);

        exportButton = new JButton("Export");
        exportButton.addActionListener(new ExportButtonHandler());
        exportButton.setFocusable(false);

        JPanel plotPanel = new JPanel();
        plotPanel.setLayout(new GridBagLayout());
        plotPanel.setBorder(BorderFactory.createTitledBorder(
                                    BorderFactory.createLineBorder(Color.GRAY),
                                    "Configure Display"));
        // The configuration panel is a five-column GridBag: columns 0 to 3 hold controls, and
        // column 4 holds only height spacers for rows 1 to 5.
        GridBagConstraints cPlot = new GridBagConstraints();
        cPlot.fill = GridBagConstraints.HORIZONTAL;
        cPlot.anchor = GridBagConstraints.WEST;
        leftPanel.add(plotPanel);

        // set minimum horizontal sizes:

        cPlot.weightx = 1.;
        cPlot.weighty = 0.;
        cPlot.gridx = 0;
        plotPanel.add( Box.createRigidArea( new Dimension( 35,0 )), cPlot );
        cPlot.gridx = 1;
        plotPanel.add( Box.createRigidArea( new Dimension( 75,0 )), cPlot );
        cPlot.gridx = 2;
        plotPanel.add( Box.createRigidArea( new Dimension( 80,0 )), cPlot );
        cPlot.gridx = 3;
        plotPanel.add( Box.createRigidArea( new Dimension( 120,0 )), cPlot );

        // stretch in the vertical:
        
        cPlot.weightx = 0.;
        cPlot.weighty = 1.;
        cPlot.gridx = 4;
        cPlot.gridy = 1;
        plotPanel.add( Box.createRigidArea( new Dimension( 0,30 )), cPlot );
        cPlot.gridy = 2;
        plotPanel.add( Box.createRigidArea( new Dimension( 0,30 )), cPlot );
        cPlot.gridy = 3;
        plotPanel.add( Box.createRigidArea( new Dimension( 0,30 )), cPlot );
        cPlot.gridy = 4;
        plotPanel.add( Box.createRigidArea( new Dimension( 0,30 )), cPlot );
        cPlot.gridy = 5;
        plotPanel.add( Box.createRigidArea( new Dimension( 0,30 )), cPlot );

        // GUI components

        cPlot.weightx = 0.;
        cPlot.weighty = 0.;

        // Row 1: font-size field, its label, the DOM ID box, then the Display button. The button's
        // EAST anchor and NONE fill keep it at buttonSize, and the next row starts by restoring
        // WEST and HORIZONTAL.
        cPlot.gridy = 1;
        cPlot.gridx = 0;
        cPlot.insets = new Insets(0,6,0,3);
        plotPanel.add( fontSizeField, cPlot );
        cPlot.gridx = 1;
        cPlot.insets = new Insets(0,3,0,3);
        plotPanel.add( new JLabel("pt font"), cPlot );
        cPlot.gridx = 2;
        plotPanel.add( domIDCheckBox, cPlot );
        cPlot.gridx = 3;
        cPlot.anchor = GridBagConstraints.EAST;
        cPlot.fill = GridBagConstraints.NONE;
        cPlot.insets = new Insets(0,3,0,6);
        displayButton.setMinimumSize( buttonSize );
        displayButton.setMaximumSize( buttonSize );
        displayButton.setPreferredSize( buttonSize );
        plotPanel.add( displayButton, cPlot );

        // Row 2 repeats the pattern: the rows field, the MBID box, and the Export button at the
        // fixed button size.
        cPlot.anchor = GridBagConstraints.WEST;
        cPlot.fill = GridBagConstraints.HORIZONTAL;
        cPlot.gridy = 2;
        cPlot.gridx = 0;
        cPlot.insets = new Insets(0,6,0,3);
        plotPanel.add( displayNRowsField, cPlot );
        cPlot.gridx = 1;
        cPlot.insets = new Insets(0,3,0,3);
        plotPanel.add( new JLabel("rows   "), cPlot );
        cPlot.gridx = 2;
        plotPanel.add( mbidCheckBox, cPlot );
        cPlot.gridx = 3;
        cPlot.anchor = GridBagConstraints.EAST;
        cPlot.fill = GridBagConstraints.NONE;
        cPlot.insets = new Insets(0,3,0,6);
        exportButton.setMinimumSize( buttonSize );
        exportButton.setMaximumSize( buttonSize );
        exportButton.setPreferredSize( buttonSize );
        plotPanel.add( exportButton, cPlot );

        // Row 3 has only three cells: the columns field, its label and the Nickname box.
        cPlot.anchor = GridBagConstraints.WEST;
        cPlot.fill = GridBagConstraints.HORIZONTAL;
        cPlot.gridy = 3;
        cPlot.gridx = 0;
        cPlot.insets = new Insets(0,6,0,3);
        plotPanel.add( displayNColsField, cPlot );
        cPlot.gridx = 1;
        cPlot.insets = new Insets(0,3,0,3);
        plotPanel.add( new JLabel("columns"), cPlot );
        cPlot.gridx = 2;
        plotPanel.add( nicknameCheckBox, cPlot );

        cPlot.gridy = 4;
        cPlot.gridx = 0;
        // gridwidth 4 lets the two radio buttons span columns 0 to 3. It is never reset, because
        // nothing is added after them.
        cPlot.gridwidth = 4;
        cPlot.insets = new Insets(0,6,0,3);
        plotPanel.add( showSensitivityRadioButton, cPlot );

        cPlot.gridy = 5;
        plotPanel.add( showRatesRadioButton, cPlot );

        //===== top window =====

        frame.setSize(925,850);

        // place this frame slightly to the right of the main window

        Point mainWindowPosition = multimonDisplay.frame.getLocation();
        int xPosition = (int)mainWindowPosition.getX() + 40;
        int yPosition = (int)mainWindowPosition.getY();
        frame.setLocation( xPosition, yPosition );
        frame.setVisible(true);

        // make "search" the initial default button
        frame.getRootPane().setDefaultButton( searchButton );
    }

    //--------------------------------------------------------------

    /**
     * JPanel which keeps its background white
     */

    protected static class BackgroundPanel extends JPanel {
        public BackgroundPanel() {
            setBackground(Color.white);
            setOpaque(true);
        }
                                                                                                                             
        public void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    //--------------------------------------------------------------

    /**
     * class for keeping track of what goes on which page.
     */

    private class PageList {

        JPanel[] pages;
        int pageNum;
        GridBagConstraints cPage;

        /**
         * Empties allPagesPanel, so any earlier display is discarded, and stacks nPages fresh
         * pages in one column. Each page's preferred size copies the viewport's current extent, so
         * one page fills the visible scroll area.
         */
        public PageList(int nPages) {
            
            pageNum = 0;
            cPage = new GridBagConstraints();

            allPagesPanel.removeAll();
            allPagesPanel.setLayout( new GridLayout(nPages, 1) );
            pages = new JPanel[nPages];

            for (int i=0; i<nPages; i++) {
                pages[i] = new BackgroundPanel();
                pages[i].setPreferredSize(
                        plotScrollPane.getViewport().getExtentSize() );
                pages[i].setLayout(new GridBagLayout());

                allPagesPanel.add( pages[i] );
            }

            cPage.fill = GridBagConstraints.BOTH;
            cPage.weightx = 1.;
            cPage.weighty = 1.;
            cPage.gridx = 0;
            cPage.gridy = 0;
        }

        /**
         * Adds one panel at the cursor, then advances it. With 3 rows and 2 columns, six calls
         * fill cells (0,0) through (1,2); the sixth sets gridy to 3, which moves to the next page
         * with the cursor reset to (0,0).
         */
        public void addPanel( JPanel panel ) {

            pages[ pageNum ].add( panel, cPage );

            // location on the page where we put it

            cPage.gridx++;

            // next line on the current page

            if(cPage.gridx >= displayNCols) {
                cPage.gridy++;
                cPage.gridx = 0;
            }

            // next page

            if(cPage.gridy >= displayNRows) {
                pageNum++;
                cPage.gridx = 0;
                cPage.gridy = 0;
            }
        }

        /**
         * Adds a panel spanning gridwidth columns, then sets gridwidth back to 1 so later single
         * cells are unaffected. A header with width 2 on a 2-column page moves gridx to 2, which
         * wraps the cursor to the start of the next row.
         */
        public void addPanel( JPanel panel, int gridwidth ) {

            cPage.gridwidth = gridwidth;
            pages[ pageNum ].add( panel, cPage );
            cPage.gridwidth = 1;

            // location on the page where we put it

            cPage.gridx += gridwidth;

            // next line on the current page

            if(cPage.gridx >= displayNCols) {
                cPage.gridy++;
                cPage.gridx = 0;
            }

            // next page

            if(cPage.gridy >= displayNRows) {
                pageNum++;
                cPage.gridx = 0;
                cPage.gridy = 0;
            }
        }

        /**
         * Pads the rest of the current page with blank panels and moves to the next page, so the
         * next DOM starts at the top of a page. At (0,0) nothing happens, so no empty page is
         * produced. Example with 3 rows and 2 columns and the cursor at gridx 1, gridy 2: one
         * filler goes in, gridy becomes 3, and the loop stops.
         */
        public void fillAnyBlankSpaces() {

            if(cPage.gridx > 0 || cPage.gridy > 0) {

                while(cPage.gridy < displayNRows) {
                    pages[ pageNum ].add( new BackgroundPanel(), cPage );
                    cPage.gridx++;

                    // next row

                    if(cPage.gridx >= displayNCols) {
                        cPage.gridy++;
                        cPage.gridx = 0;
                    }
                }
                        
                pageNum++;

                cPage.gridx = 0;
                cPage.gridy = 0;
            }
        }
    }

    //--------------------------------------------------------------

    /**
     * event handler for Display button
     */

    static class DisplayButtonHandler implements ActionListener {
        /**
         * The window whose fields this static handler reads and fills in.
         */
        private final OpticalSensitivityDisplay display;

        DisplayButtonHandler(OpticalSensitivityDisplay display) {
            this.display = display;
        }

        /**
         * Stops at the first failure, in this order: text fields, DOM list, reference board,
         * selected rows. The pages already shown stay untouched in that case. Otherwise it
         * rebuilds all pages, then has each plot build its data lists while the wait cursor is
         * showing.
         */
        public void actionPerformed(ActionEvent e) {

            // check if text field values are valid

            if (! processTextFields()) return;

            if (display.multimonDisplay.doms == null) {
                JOptionPane.showMessageDialog( display.frame,
                                               "No DOMs listed." );
                return;
            }

            // Stored on the window because the layout step passes the reference board's MBID and
            // rate list to each sensitivity plot.
            display.refMBID =  display.multimonDisplay.doms.getRefMBID();

            if (display.refMBID == null) {
                JOptionPane.showMessageDialog( display.frame,
                                               "No reference PMT board found." );
                return;
            }

            // Kept on the window for the export handler, which needs the number of DOMs from the
            // last Display.
            display.selectedRows = display.multimonDisplay.domsTable.getSelectedRows();

            if(display.selectedRows.length == 0) {
                JOptionPane.showMessageDialog( display.frame,
                                               "No DOM selected for plot." );
                return;
            }

            display.frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));

            // The boolean result is not used. This call rebuilds every page and plot from the
            // current settings.
            checkSelectionAndLayout( display.selectedRows );

            // tell plot objects to build their data lists;
            // Swing repaints them whenever needed.

            Component[] pages = display.allPagesPanel.getComponents();
            // Only plot panels get makeLists. Headers and blank fillers on the same pages are
            // skipped.
            for (int i=0; i<pages.length; i++) {
                if ( pages[i] instanceof JPanel ) {
                    Component[] comps = ((JPanel)pages[i]).getComponents();
                    for (int j=0; j<comps.length; j++) {
                        if(comps[j] instanceof OpticalSensitivityPlotPanel) {
                            ((OpticalSensitivityPlotPanel)comps[j]).makeLists();
                        }
                    }
                }
            }
            display.frame.setCursor( Cursor.getDefaultCursor() );
            // Repainting after makeLists draws the plots with their new lists.
            display.allPagesPanel.repaint();
        }

        /**
         * Commits and checks the three fields in order: font size, rows, columns. Any exception,
         * whether a parse failure, a bad cast or the range check, jumps to the catch, which
         * focuses the field and shows a message. Values checked before a failure stay stored. For
         * example, font 12 with rows 0 stores fontSize 12, then reports the rows and returns
         * false.
         */
        private boolean processTextFields() {

            // font size

            try {
                display.fontSizeField.commitEdit();
                display.fontSize = ((Number)display.fontSizeField.getValue()).intValue();
                if (display.fontSize < 1) throw new ParameterError();

            } catch (Exception e) {
                display.fontSizeField.requestFocus();
                JOptionPane.showMessageDialog( display.frame,
                                               "Font size too small." );
                return false;
            }

            // number of rows per page

            try {
                display.displayNRowsField.commitEdit();
                display.displayNRows = ((Number)display.displayNRowsField.getValue()).intValue();
                if (display.displayNRows < 1) throw new ParameterError();

            } catch (Exception e) {
                display.displayNRowsField.requestFocus();
                JOptionPane.showMessageDialog( display.frame,
                                               "Invalid number of rows (must be at least 1)." );
                return false;
            }

            // number of columns per page

            try {
                display.displayNColsField.commitEdit();
                display.displayNCols = ((Number)display.displayNColsField.getValue()).intValue();
                // Columns are limited to 1 through 4. A value of 5 throws ParameterError and gives
                // the 1-4 message.
                if (display.displayNCols < 1 || display.displayNCols > 4) throw new ParameterError();

            } catch (Exception e) {
                display.displayNColsField.requestFocus();
                JOptionPane.showMessageDialog( display.frame,
                                               "Invalid number of columns (1-4 allowed)." );
                return false;
            }

            return true;
        }

        /**
         * Marker exception with no data, thrown only to reach the matching catch with the field's
         * message.
         */
        private static class ParameterError extends Exception {
        }

      //------------------------------------------------------------------
        
        private boolean checkSelectionAndLayout(int[] rows) {

            // Number of cells on one page.
            int nPositions = display.displayNRows * display.displayNCols;

            // Counts runs whose Show box is ticked. Only those get a plot for each DOM.
            int nSelectedLuxRuns = 0;
            for (int i=0; i<display.luxRuns.size(); i++) {
                LuxRun luxRun = (LuxRun)display.luxRuns.get(i);
                if (luxRun.isVisible.booleanValue() == true) {
                    nSelectedLuxRuns++;
                }
            }

            // One header spans a full row, displayNCols cells, plus one cell per visible run.
            int nSubpanelsPerDOM = nSelectedLuxRuns + display.displayNCols;
            // Ceiling division gives pages per DOM, multiplied by the DOM count because each DOM
            // starts on a new page. Example: 3 rows by 2 columns (6 cells) and 5 visible runs give
            // 7 cells, so (7+5)/6 = 2 pages per DOM, and 6 pages for 3 DOMs.
            int nPages = rows.length * ((nSubpanelsPerDOM + nPositions - 1)/nPositions);

            // PageList is an inner class, so this static handler creates it through the window
            // instance.
            PageList pageList = display.new PageList( nPages );

            for (int i=0; i<rows.length; i++) {

                Long mbid = display.multimonDisplay.doms.getMBIDAt(rows[i]);

                // text panel for DOM header

                OpticalSensitivityTextPanel textPanel = null;
                // The header type follows the radio button: rate text in rates mode, sensitivity
                // text otherwise. The same choice picks the plot type below.
                if(display.showRatesRadioButton.isSelected()) {
                    textPanel = new LuxRateText( mbid, display.multimonDisplay.domNames, display.fontSize );
                } else {
                    textPanel = new SensitivityText( mbid, display.multimonDisplay.domNames, display.fontSize );
                }
                textPanel.setDOMNamingPreferences(display.domIDCheckBox.isSelected(),
                                                  display.mbidCheckBox.isSelected(),
                                                  display.nicknameCheckBox.isSelected());
                // make some space around header:

                textPanel.setBorder( BorderFactory.createEmptyBorder(20,20,20,20) );
                // The header takes the whole first row of its DOM's first page.
                pageList.addPanel( textPanel, display.displayNCols );

                // add plots for this DOM

                for (int ip=0; ip<display.luxRuns.size(); ip++) {
                    LuxRun luxRun = (LuxRun)display.luxRuns.get(ip);

                    if (luxRun.isVisible.booleanValue() == false) continue;

                    // domRates holds only DOMs for which a rate list was found, so this may be
                    // null. It is passed to the plot as is.
                    MultimonReader.LuxRateList luxRateList = (MultimonReader.LuxRateList)luxRun.domRates.get(mbid);

                    OpticalSensitivityPlotPanel plot = null;
                    if (display.showRatesRadioButton.isSelected()) {
                        plot = new LuxRatePlot(
                                mbid, luxRun.temperature, luxRateList, 
                                display.multimonDisplay.domNames, display.plotInsets, display.fontSize );
                    } else {
                        // In sensitivity mode each plot also gets the reference board's rate list
                        // from the same run. It is null when that run has no rates for the
                        // reference board.
                        MultimonReader.LuxRateList refLuxRateList = (MultimonReader.LuxRateList)luxRun.domRates.get(display.refMBID);
                        plot = new SensitivityPlot(
                                mbid, display.refMBID, luxRun.temperature, luxRateList, refLuxRateList, 
                                display.multimonDisplay.domNames, display.plotInsets, display.fontSize );
                    }
                    plot.setDOMNamingPreferences(display.domIDCheckBox.isSelected(),
                                                 display.mbidCheckBox.isSelected(),
                                                 display.nicknameCheckBox.isSelected());
                    pageList.addPanel( plot );
                    // The plot goes both on the page and into its DOM's header panel.
                    textPanel.addPlot( plot );
                }

                // subsequent DOMs start on a new page

                pageList.fillAnyBlankSpaces();
            }

            // After the per-DOM padding the cursor is already at the start of a page, so this call
            // normally changes nothing.
            pageList.fillAnyBlankSpaces();

            // Validation lays out the newly added pages and plots so they have sizes before they
            // are repainted.
            display.allPagesPanel.validate();
            display.plotScrollPane.validate();

            return true;
        }
    }

    //--------------------------------------------------------------
    
    /**
     * event handler for "Main" button.
     */

    class MainWindowButtonHandler implements ActionListener {

        /**
         * Brings back the main window, where the DOM selection that Display reads is changed.
         */
        public void actionPerformed(ActionEvent e) {
            multimonDisplay.frame.setVisible( true );
        }
    }

    /**
     * event handler for "search" button.
     */

    class SearchButtonHandler implements ActionListener {

        /**
         * Reruns the lux-run search with the wait cursor showing and removes every displayed page.
         * Display then becomes the default button.
         */
        public void actionPerformed(ActionEvent e) {
            frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
            updateLuxRunsTable();

            allPagesPanel.removeAll();
            allPagesPanel.repaint();

            // change default button to "Display" instead of "Search"

            frame.getRootPane().setDefaultButton( displayButton );

            frame.setCursor( Cursor.getDefaultCursor() );
        }
    }

    //--------------------------------------------------------------
    
    private class FATTempDiviner {
        /**
         * Parallel arrays indexed by temperature band: the label text, the board temperature the
         * band is centred on, and the suffix letters available for labels in that band.
         */
        private String[] dflTemps = { "-55", "-45", "-20", "+25" };
        private double[] mbTemps = { -45., -33., -10., 30. };
        /**
         * A single space yields one label with no suffix, because trim turns it into an empty
         * string. "AB" and "ABC" yield two and three lettered labels.
         */
        private String[] suffixSets = { " ", "AB", " ", "ABC" };
        /**
         * Maps each MBID to the list of labels already given to it. A new instance is made for
         * each text export, so labels start fresh each time.
         */
        Map map;

	public FATTempDiviner() {
            map = new HashMap();
	}

	/**
	 * Picks the band whose centre is nearest to mbTemp and returns the first label of that band
	 * not yet used for this MBID. Once all are used it returns the band text plus "X". Example:
	 * -30 has deltas 15, 3, 20 and 60, so band 1, giving "-45A", then "-45B", then "-45X". A tie
	 * keeps the lower index, because the test is a strict less-than.
	 */
	public String divine(Long mbid, double mbTemp) {
		
            ArrayList usedLabels = (ArrayList)map.get(mbid);
            if(usedLabels == null) {
                usedLabels = new ArrayList();
                map.put(mbid,usedLabels);
            }

            // which temperature band does this measurement belong to?

            double smallestDelta = 1000.;
            // Starts at band 0 with a delta of 1000, so a temperature more than 1000 from every
            // centre falls in band 0.
            int tempIndex = 0;
            for(int i=0; i<4; i++) {
                double delta = Math.abs(mbTemps[i] - mbTemp);
                if(delta < smallestDelta) {
                    tempIndex = i;
                    smallestDelta = delta;
                }
            }
            String dflTemp = dflTemps[tempIndex];
            String suffixSet = suffixSets[tempIndex];

            // look for an available label
            
            for(int i=0; i<suffixSet.length(); i++) {

                String label = dflTemp + suffixSet.substring(i,i+1).trim();

                if(!usedLabels.contains(label)) {
                    usedLabels.add(label);
                    return label;
                }
            }

            // ran out of easy labels
            
            return dflTemp + "X";
	}
}


    /** 
     * event handler for export button 
     */
    class ExportButtonHandler implements ActionListener {

        /**
         * Needs pages from an earlier Display. Every format takes the page size from the first
         * page, and the export chooser supplies the folder, base name, format and whether to split
         * files by DOM. Text export returns inside the first try; graphics formats continue below.
         */
        public void actionPerformed(ActionEvent e) {
            Component[] pages = allPagesPanel.getComponents();
            if (pages.length == 0) {
                JOptionPane.showMessageDialog(frame, "No plots are displayed.  Choose Display before Export.");
                return;
            }
            Dimension pageSize = pages[0].getSize(new Dimension());
            int returnVal = multimonDisplay.exportChooser.showOpenDialog(frame);
            if (returnVal != JFileChooser.APPROVE_OPTION) return;
            File exportDirectory = multimonDisplay.exportChooser.getSelectedFile();
            String fileroot = multimonDisplay.exportChooser.getBaseName();
            String fileext = multimonDisplay.exportChooser.getFormat();
            boolean nameByDOM = multimonDisplay.exportChooser.getSeparateByDOMFlag();

            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // text format export
            
            try {

                // Writes one tab-separated row per SensitivityPlot. Headers, fillers and rate
                // plots are skipped, so if no sensitivity plot is displayed no file is opened.
                if(fileext.equals("txt")) {

                    PrintStream out = null;
                    // lastMBID starts at 0 and is set when each file opens. lambdaList is cleared
                    // for each new file, so each file gets its own wavelength header columns.
                    long lastMBID = 0;
                    double[] lambdaList = null;
                    DecimalFormat fmt2 = new DecimalFormat("0.00");
                    DecimalFormat fmt1 = new DecimalFormat("0.0");
                    DecimalFormat fmt0 = new DecimalFormat("0");
		    FATTempDiviner fatTempDiviner = new FATTempDiviner();
                    DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");

                    for (int i = 0; i < pages.length; i++) {
                        if ( pages[i] instanceof JPanel ) {

                            // panel contains components:

                            Component[] comps = ((JPanel)pages[i]).getComponents();
                            for (int j=0; j<comps.length; j++) {
                                if (comps[j] instanceof SensitivityPlot) {
                                    SensitivityPlot plot = (SensitivityPlot)comps[j];
                                    Long mbid = plot.getMBID();

                                    // need new output file?

                                    if (nameByDOM && mbid.longValue() != lastMBID && out != null) {
                                        out.close();
                                        out = null;
                                        lambdaList = null;
                                    }

                                    // open a new output file

                                    if (out == null) {
                                        lastMBID = mbid.longValue();
                                        String prefix = "";
                                        if (nameByDOM) {
                                            prefix = multimonDisplay.exportChooser.getPrefix(mbid, multimonDisplay.domNames);
                                        }

                                        String filename = "";
                                        if(!prefix.equals("")) {
                                            filename = prefix;
                                        }
                                        if(!fileroot.equals("")) {
                                            if(filename.equals("")) {
                                                filename = fileroot;
                                            } else {
                                                filename = filename + "-" + fileroot;
                                            }
                                        }
                                        File f = new File( exportDirectory, filename + "." + fileext );
                                        out = new PrintStream( new FileOutputStream( f ) );
                                        // The fixed header columns. The newline comes later, after
                                        // the wavelength columns taken from the first plot that
                                        // has a wavelength list.
                                        out.print("mbid\tnickname\tdomid\tallDOMsTemp\tfatTemp\ttemp\tdate\tstation");
                                    }

                                    // A plot without a wavelength list gets no row. Its file may
                                    // still have been opened.
                                    if(plot.getLambdaList() == null) continue;

                                    // write column headers
                                    
                                    if (lambdaList == null) {
                                        // The first listed plot in a file sets the wavelength
                                        // columns. Later rows look up their efficiency at those
                                        // same wavelengths, so every row lines up with the header.
                                        lambdaList = plot.getLambdaList();
                                        for (int il=0; il<lambdaList.length; il++) {
                                            out.print("\teff"+fmt0.format(lambdaList[il]));
                                        }
                                        out.print("\n");
                                    }

                                    // write info for this plot

                                    out.print(DOMNames.longToString(mbid));
                                    String nickname = multimonDisplay.domNames.nickname(mbid);
                                    out.print("\t");
                                    if(nickname != null) out.print(nickname);
                                    String domID = multimonDisplay.domNames.domID(mbid);
                                    out.print("\t");
                                    if(domID != null) out.print(domID);
                                    double allDOMsTemp = plot.getAllDOMsTemp();
                                    out.print("\t");
                                    if (!Double.isNaN(allDOMsTemp)) {
                                        out.print(fmt1.format(allDOMsTemp));
                                    }
                                    out.print("\t");
                                    if (!Double.isNaN(allDOMsTemp)) {
					// The FAT label comes from the all-DOMs temperature. One diviner serves the
					// whole export, so repeated runs of one DOM in the same band get successive
					// labels.
					out.print(fatTempDiviner.divine(mbid, allDOMsTemp));
                                    }
                                    double temp = plot.getTemperature();
                                    out.print("\t");
                                    if (!Double.isNaN(temp)) {
                                        out.print(fmt1.format(temp));
                                    }
                                    Date date = plot.getDate();
                                    out.print("\t");
                                    if (date != null) {
                                        out.print(dateTimeFormatter.format(date));
                                    }
                                    String stationName = plot.getStationName();
                                    out.print("\t"+stationName);

                                    for (int il=0; il<lambdaList.length; il++) {
                                        // A NaN efficiency leaves the cell empty. Other values are
                                        // printed with two decimals.
                                        double eff = plot.getEfficiency( lambdaList[il] );
                                        out.print("\t");
                                        if (!Double.isNaN(eff)) {
                                            out.print(fmt2.format(eff));
                                        }
                                    }
                                    out.print("\n");
                                }
                            }
                        }
                    }
                    // Closes the last file still open. Files closed on a DOM change were closed
                    // above.
                    if (out != null) {
                        out.close();
                    }
                    // Text export ends here, so the graphics code below runs only for other
                    // formats.
                    frame.setCursor( Cursor.getDefaultCursor() );
                    return;
                }

            } catch(IOException ee) {
                // Opening a file can throw an IOException, which ends the export with a message
                // and the default cursor.
                JOptionPane.showMessageDialog(frame, 
                        "Text file could not be written.\n"
                        + ee.getClass() + "\n" + ee.getMessage() );
                frame.setCursor( Cursor.getDefaultCursor() );
                return;
            }

            // create a list of mbid's for the pages

            Long[] mbidList = new Long[ pages.length ];

            // Takes each page's MBID from its first component, either a plot or a header. File
            // naming and splitting by DOM below compare these MBIDs between neighbouring pages.
            for (int i = 0; i < pages.length; i++) {
                Component[] comps = ((JPanel)pages[i]).getComponents();
                if( comps[0] instanceof OpticalSensitivityPlotPanel) {
                    mbidList[i] = ((OpticalSensitivityPlotPanel)comps[0]).getMBID();
                } else if( comps[0] instanceof OpticalSensitivityTextPanel) {
                    mbidList[i] = ((OpticalSensitivityTextPanel)comps[0]).getMBID();
                }
            }

            // graphic file formats:

            try {

                // gif, png, eps

                if(fileext.equals("eps") ||
                   fileext.equals("gif") ||
                   fileext.equals("png") ) {

                    // Chooses a FreeHEP export type from the extension. Only the three extensions
                    // checked above reach here. prop is left empty.
                    ExportFileType t = null;
                    Properties prop = new Properties();
                    if(fileext.equals("eps")) {
                        t = new EPSExportFileType();

                    } else if(fileext.equals("gif")) {
                        t = new GIFExportFileType();

                    } else if(fileext.equals("png")) {
                        t = new ImageExportFileType("png") { };
                    }

                    // In by-DOM mode, numbers are needed only when there are more pages than DOMs
                    // from the last Display, meaning some DOM spans several pages. Otherwise any
                    // export of more than one page needs them.
                    boolean needSequenceNumbers;
                    if(nameByDOM) {
                        needSequenceNumbers = pages.length > selectedRows.length;
                    } else {
                        needSequenceNumbers = pages.length > 1;
                    }
                    // Numbers run 1, 2, … across the export and restart at 1 at each DOM change in
                    // by-DOM mode. Example: two DOMs with two pages each give names ending -1, -2,
                    // -1, -2.
                    int sequenceNumber = 1;

                    for (int i = 0; i < pages.length; i++) {

                        String prefix = "";
                        if (nameByDOM) {
                            prefix = multimonDisplay.exportChooser.getPrefix(mbidList[i], multimonDisplay.domNames);
                        }
                        String filename = "";
                        if(!prefix.equals("")) {
                            filename = prefix;
                        }
                        if(!fileroot.equals("")) {
                            if(filename.equals("")) {
                                filename = fileroot;
                            } else {
                                filename = filename + "-" + fileroot;
                            }
                        }
                        if(needSequenceNumbers) {
                            if(nameByDOM && i > 0 && !mbidList[i].equals(mbidList[i-1])) sequenceNumber = 1;
                            filename = filename + "-" + sequenceNumber;
                            sequenceNumber++;
                        }
                        File f = new File( exportDirectory, filename + "." + fileext );
                        // Each page component becomes its own image file.
                        t.exportToFile( f, pages[i], frame, prop, null );
                    }

                } else {

                    // pdf or postscript

                    VectorGraphics g = null;
                    MultiPageDocument gmp = null;

                    for (int i = 0; i < pages.length; i++) {
                        // Closes the previous DOM's document when the MBID changes. g is never
                        // null here because the first page always opens a document.
                        if( nameByDOM && i > 0 && !mbidList[i].equals(mbidList[i-1]) ) {
                            g.endExport();
                            g = null;
                        }
                        if(g == null) {
                            String prefix = "";
                            if (nameByDOM) {
                                prefix = multimonDisplay.exportChooser.getPrefix(mbidList[i], multimonDisplay.domNames);
                            }
                            String filename = "";
                            if(!prefix.equals("")) {
                                filename = prefix;
                            }
                            if(!fileroot.equals("")) {
                                if(filename.equals("")) {
                                    filename = fileroot;
                                } else {
                                    filename = filename + "-" + fileroot;
                                }
                            }
                            File f = new File( exportDirectory, filename + "." + fileext );

                            // new PDF file
    
                            if(fileext.equals("pdf")) {
                                // Every page uses the first page's size.
                                g = new PDFGraphics2D( f, pageSize );

                            // new PS file
    
                            } else if(fileext.equals("ps")) {
                                g = new MultiPagePSGraphics2D( f, pageSize );
                            } else {
                                // Only pdf and ps are handled. This unchecked exception is not
                                // caught by the IOException handler below.
                                throw new IllegalArgumentException("Unknown graphics format: "+fileext);
                            }
                            gmp = (MultiPageDocument)g;
                            // Multi-page mode and startExport must come before the first openPage.
                            gmp.setMultiPage(true);
                            g.startExport();
                        }
                        // Each page is opened, printed into the vector graphics, then closed,
                        // giving one document page per panel.
                        gmp.openPage( pages[i] );

                        pages[i].print(g);
                        gmp.closePage();
                    }
                    // Closes the last document still open.
                    g.endExport();
                }
            } catch(IOException ee) {
                JOptionPane.showMessageDialog(frame, "Error while writing graphics.");
            }
            // Restores the cursor after either graphics path, including after the IOException
            // message.
            frame.setCursor( Cursor.getDefaultCursor() );
        }
    }

    //--------------------------------------------------------------

    /**
     * table model for the table of lux runs
     */
     
    private static class LuxRunsTableModel extends AbstractTableModel {

        /**
         * Static, so it keeps an explicit reference to the window and reads display.luxRuns on
         * every call. Each replacement of that list therefore needs a fireTableDataChanged.
         */
        private DateFormat dateTimeFormatter;
        private DecimalFormat tempFormatter;
        private final OpticalSensitivityDisplay display;

        private LuxRunsTableModel(OpticalSensitivityDisplay display) {
            this.display = display;
            dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
            tempFormatter = new DecimalFormat("0.0");
        }

        public int getColumnCount() {
            return 3;
        }
                                                                                                                             
        public int getRowCount() {
            // One row per run in the current list, and zero right after clearDisplay.
            return display.luxRuns.size();
        }
                                                                                                                             
        public String getColumnName(int col) {
            if (col == 0) return "Show";
            if (col == 1) return "Date";
            if (col == 2) return "Temp (\u00b0C)";
            return null;
        }
                                                                                                                             
        public Object getValueAt(int row, int col) {
            LuxRun luxRun = (LuxRun)display.luxRuns.get(row);
            // Column 0 returns the run's Boolean. Together with getColumnClass this makes the
            // table draw an editable checkbox.
            if (col == 0) return luxRun.isVisible;
            if (col == 1) return dateTimeFormatter.format(luxRun.date);
            if (col == 2) {
                // The temperature is NaN when no non-reference DOM had rates for the run.
                if (Double.isNaN(luxRun.temperature)) return "no data";
                return tempFormatter.format(luxRun.temperature);
            }
            return null;
        }
                                                                                                                             
        public void setValueAt(Object value, int row, int col) {
            LuxRun luxRun = (LuxRun)display.luxRuns.get(row);
            // Only the Show column is written back. The flag is what the Display handler counts
            // and filters on.
            if (col == 0) luxRun.isVisible = (Boolean)value;
        }
                                                                                                                             
        public Class getColumnClass(int col) {
            if (col == 0) return Boolean.class;
            if (col == 1) return String.class;
            if (col == 2) return String.class;
            return null;
        }
                                                                                                                             
        /**
         * Only column 0 is editable. Date and temperature are read-only.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == 0) return true;
            return false;
        }
    }

   //---------------------------------------------------------------------------

    /**
     * optical sensitivity data from a lux run
     */
     
    private class LuxRun {

        /**
         * A run from the lux log with its Show flag, start date, median temperature, and rate
         * lists keyed by MBID.
         */
        public LuxLog.RunData runData;
        public Boolean isVisible;
        public Date date;
        public double temperature;
        public HashMap domRates;

        /**
         * Start times are in seconds, so they are multiplied by 1000 for Date. For example, 1.5 s
         * becomes 1500 ms. New runs start unticked, and the constructor reads rates for every
         * currently listed DOM.
         */
        public LuxRun(LuxLog.RunData rd) {

            runData = rd;
            isVisible = new Boolean(false);
            date = new Date( (long)(rd.startTime*1000.) );
            domRates = new HashMap();

            updateMBIDList();
        }

       //---------------------------------------------------------------------------

        public void updateMBIDList() {

            // temperatures of the non-reference DOMs

            ArrayList temps = new ArrayList();

            // find and save rates data

            HashMap previousDOMRates = domRates;
            // Rebuilds the map from the current DOM list, reusing cached lists from the old map.
            // DOMs no longer listed drop out.
            domRates = new HashMap();

            Long[] mbidList = new Long[0];
            // Without a DOM list the map stays empty and the temperature becomes NaN.
            if(multimonDisplay.doms != null) {
                mbidList = multimonDisplay.doms.getMBIDList();
            }
            for(int i=0; i<mbidList.length; i++) {

                Long mbid = mbidList[i];

                // have rates for this DOM already?

                MultimonReader.LuxRateList luxRateList = (MultimonReader.LuxRateList)previousDOMRates.get(mbid);

                // search for file containing rates

                if(luxRateList == null) {

                    HashMap readers = (HashMap)multimonDisplay.moniFiles.readerMaps.get(mbid);
                    // Copies the readers into a list so they can be scanned by index. The first
                    // file found with rates for this run is the one used.
                    ArrayList readerList = new ArrayList( readers.values() );

                    // scan selected files

                    for(int j=0; j<readerList.size(); j++) {
                        MultimonReader mr = (MultimonReader)readerList.get(j);
                        Double t1 = mr.getFirstTime();
                        Double t2 = mr.getLastTime();
                        if(t1 == null || t2 == null) continue;

                        // this monigram file starts after or ends before the current run

                        if(t1 > runData.endTime || t2 < runData.startTime) continue;

                        // A read error is reported in a dialog and the scan goes on to the next
                        // file, with luxRateList still unset.
                        try {
                            luxRateList = mr.getLuxRateList(runData);

                        } catch(IOException e) {

                            JOptionPane.showMessageDialog( frame,
                                                        "File read error: "
                                                        + mr.getFile().getAbsolutePath() + "\n"
                                                        + e.getMessage());
                        }

                        // stop at the first file with rates for this run

                        if(luxRateList != null && luxRateList.size() > 0) break;
                        // An empty list is treated like none. The reset leaves the list null if no
                        // file had rates.
                        luxRateList = null;
                    }
                }

                // got some data

                if(luxRateList != null) {
                    // Only DOMs with a rate list get an entry, so lookups for other DOMs return
                    // null.
                    domRates.put( mbid, luxRateList );

                    // don't consider reference boards for median temp

                    if(! ReferenceBoards.isKnown(mbid.longValue())) {
                        // Reference boards are left out, so the median reflects only the other
                        // DOMs.
                        temps.add( new Double(luxRateList.temperature) );
                    }
                }
            }

            // save the median temperature

            Collections.sort(temps);
            int n = temps.size();
            if(n > 0) {
                // The median of the sorted temperatures. For odd n both indices point to the
                // middle value. For even n it averages the two middle values. Example: -20, -18,
                // -10, -5 gives (-18 + -10)/2 = -14.
                double temp1 = ((Double)temps.get((n-1)/2)).doubleValue();
                double temp2 = ((Double)temps.get(n/2)).doubleValue();
                temperature = (temp1+temp2)/2.;
            } else {
                temperature = Double.NaN;
            }
        }
    }




 }
