/*
 * Extends the directory chooser with an accessory panel where the user picks an export format and
 * decides how output file names are built. The format radio buttons write the chosen extension
 * into a label, and getFormat reads it back from there. The naming check boxes all go through
 * NameButtonHandler.processOptions. It enables the four prefix boxes only while per-DOM naming is
 * on and shows a sample prefix. Callers then call getPrefix once per mbid with a DOMNames lookup.
 * approveSelection keeps the dialog open until per-DOM naming is on or a base name is typed.
 */
package icecube.display;

import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog box for choosing directory and file details when exporting data.
 */
public class ExportChooser extends JDirectoryChooser {

   private
   JCheckBox separateByDOMCheckBox = new JCheckBox("Name output files by DOM");
   private
   JCheckBox positionCheckBox = new JCheckBox("Position-");
   private
   JCheckBox domIDCheckBox = new JCheckBox("DOMID-");
   private
   JCheckBox nicknameCheckBox = new JCheckBox("Nickname-");
   private
   JCheckBox mbidCheckBox = new JCheckBox("mbid-");
   /**
    * Holds the extension with its leading dot; this label is the only record of the chosen format.
    */
   private
   JLabel extensionField = new JLabel(".pdf");
   private
   JTextField baseNameField = new JTextField("");
   /**
    * Shows a sample of the file-name prefix; when no prefix applies it keeps placeholder text
    * drawn in a transparent color, so it still takes layout space.
    */
   private
   JLabel prefixField = new JLabel("");

   private
   JRadioButton pdfButton = new JRadioButton("pdf");
   private
   JRadioButton psButton = new JRadioButton("ps");
   private
   JRadioButton epsButton = new JRadioButton("eps");
   private
   JRadioButton gifButton = new JRadioButton("gif");
   private
   JRadioButton pngButton = new JRadioButton("png");
   private
   JRadioButton txtButton = new JRadioButton("txt");

   /**
    * Makes the six format buttons mutually exclusive; setFormat searches its members by action
    * command.
    */
   private
   ButtonGroup formatButtonGroup = new ButtonGroup();

   public
   void setFormat(String extension) {
      // Matches case-insensitively against the action commands set in setupDialog, so "PNG"
      // selects pngButton and sets the label to ".png". The label is set here because setSelected
      // does not fire the button's action listener.
      Enumeration buttons = formatButtonGroup.getElements();
      while (buttons.hasMoreElements()) {
	 JRadioButton button = (JRadioButton) buttons.nextElement();
	 String actionCommand = button.getActionCommand();
	 if (actionCommand.equalsIgnoreCase(extension)) {
	    button.setSelected(true);
	    extensionField.
	       setText("." + extension.toLowerCase());
	    return;
	 }
      }
      // Reached for any extension with no button, such as "jpg", and also for null, since
      // equalsIgnoreCase(null) is false.
      throw new
         IllegalArgumentException("Invalid file format: " + extension);
   }

   public
   String getFormat() {
      String extension = extensionField.getText();
      // Drops the leading dot, so ".pdf" yields "pdf"; both writers of extensionField always
      // prepend that dot.
      return extension.substring(1,extension.length());
   }

   public
   String getBaseName() {
      return baseNameField.getText();
   }

   public
   void setBaseName(String nameStem) {
      baseNameField.setText(nameStem);
   }

   public
   boolean getSeparateByDOMFlag() {
      return separateByDOMCheckBox.isSelected();
   }

   public
   void setSeparateByDOMFlag(boolean flag) {
      separateByDOMCheckBox.setSelected(flag);
      // setSelected fires no action event, so the enabled state and sample prefix are refreshed by
      // hand here and in the two setters below.
      nameButtonHandler.processOptions();
   }

   /**
    *  sets the properties of ExportChooser to export files by DOM
    *  parameters are booleans for position, domID, nickname, and mbid.
    */
   public
   void setPrefixOptions(boolean positionFlag,
                         boolean domIDFlag,
                         boolean nicknameFlag,
                         boolean mbidFlag) {
      positionCheckBox.setSelected(positionFlag);
      domIDCheckBox.setSelected(domIDFlag);
      nicknameCheckBox.setSelected(nicknameFlag);
      mbidCheckBox.setSelected(mbidFlag);
      nameButtonHandler.processOptions();
   }

   /**
    * Displays the separate by DOM check box if flag is true, otherwise hides
    * it.  Use this to properly manage the user interface.
    */
   public
   void setDisplaySeparateByDOMCheckBox(boolean flag) {
      // Visibility of separateByDOMCheckBox also decides which warning approveSelection shows.
      separateByDOMCheckBox.setVisible(flag);
      positionCheckBox.setVisible(flag);
      domIDCheckBox.setVisible(flag);
      nicknameCheckBox.setVisible(flag);
      mbidCheckBox.setVisible(flag);
      prefixField.setVisible(flag);
      nameButtonHandler.processOptions();
   }
      
   public
   String getPrefix(Long mbid, DOMNames domNames) {
      // Joins position, DOM ID and nickname in that order with "-", skipping boxes that are
      // unticked and lookups that return null. It reads only the four prefix boxes, not
      // separateByDOMCheckBox.
      String result = null;

      if (positionCheckBox.isSelected()) {
	 String position = domNames.position(mbid);
	 if (position != null) {
	    result = position;
	 }
      }

      if (domIDCheckBox.isSelected()) {
	 String domID = domNames.domID(mbid);
	 if (domID != null) {
	    result = (result==null) ? domID : result + "-" + domID;
	 }
      }

      if (nicknameCheckBox.isSelected()) {
	 String nickname = domNames.nickname(mbid);
	 if (nickname != null) {
	    result = (result==null) ? nickname : result + "-" + nickname;
	 }
      }

      // The mbid string is appended when its box is ticked, and also used alone when nothing else
      // was found, so the result is never null. For example, with only position ticked and no
      // position known for this mbid, the prefix is just the mbid string.
      if (result==null || mbidCheckBox.isSelected()) {
	 String mbidString = DOMNames.longToString(mbid);
	 result = (result==null) ? mbidString : result + "-" + mbidString;
      }

      return result;
   }

   /**
    * Alpha 0, so text drawn in this color is not visible.
    */
   private
   Color invisible = new Color(0,0,0,0);
   
   /**
    * Constructs a new dialog box with default directory set to dir.
    * @param dir the default directory.
    */
   public
   ExportChooser(File dir) {
      super(dir);
      // Runs after super so the chooser exists before the accessory panel and listeners are added.
      setupDialog();
   }

   /**
    * Constructs a new dialog box with default directory set to dirPath.
    * @param dirPath the default directory.
    */
   public
   ExportChooser(String dirPath) {
      super(dirPath);
      setupDialog();
   }

   /**
    * Constructs a new dialog box with a default directory.
    */
   public
   ExportChooser() {
      setupDialog();
   }

   public
   void approveSelection() {
      // Blocks closing when per-DOM naming is off and the base name is exactly empty; a name of
      // only spaces passes. Returning without calling super leaves the dialog open.
      if (!separateByDOMCheckBox.isSelected() && 
          baseNameField.getText().equals("")) {
         if (separateByDOMCheckBox.isVisible()) {
            JOptionPane.showMessageDialog(null,
                                          "Either name by DOM" +
                                          " or supply a file name.");
         }
         else {
            JOptionPane.showMessageDialog(null,"Please supply a file name.");
         }
	 return;
      }
      super.approveSelection();
   }
   
   private
   void setupDialog() {
      setDialogTitle("Export");
      setApproveButtonText("Done");
      // Removes any tooltip from the approve button.
      setApproveButtonToolTipText(null);

      // Matches the initial ".pdf" in extensionField.
      pdfButton.setSelected(true);
      // Each action command must equal its extension text, because formatButtonHandler builds the
      // extension from it and setFormat matches against it.
      pdfButton.setActionCommand("pdf");
      psButton.setActionCommand("ps");
      epsButton.setActionCommand("eps");
      gifButton.setActionCommand("gif");
      pngButton.setActionCommand("png");
      txtButton.setActionCommand("txt");

      pdfButton.addActionListener(formatButtonHandler);
      psButton.addActionListener(formatButtonHandler);
      epsButton.addActionListener(formatButtonHandler);
      gifButton.addActionListener(formatButtonHandler);
      pngButton.addActionListener(formatButtonHandler);
      txtButton.addActionListener(formatButtonHandler);


      // Starts with per-DOM naming off and all four prefix parts ticked but disabled, the state
      // processOptions produces for these selections.
      separateByDOMCheckBox.setSelected(false);
      positionCheckBox.setSelected(true);
      domIDCheckBox.setSelected(true);
      nicknameCheckBox.setSelected(true);
      mbidCheckBox.setSelected(true);
      positionCheckBox.setEnabled(false);
      nicknameCheckBox.setEnabled(false);
      domIDCheckBox.setEnabled(false);
      mbidCheckBox.setEnabled(false);

      // One shared handler, so any naming box change recomputes everything from the current state
      // of all five boxes.
      separateByDOMCheckBox.addActionListener(nameButtonHandler);
      positionCheckBox.addActionListener(nameButtonHandler);
      domIDCheckBox.addActionListener(nameButtonHandler);
      nicknameCheckBox.addActionListener(nameButtonHandler);
      mbidCheckBox.addActionListener(nameButtonHandler);

      setPreferredSize(new Dimension(400,400));

      // The format column sits on the left and the name panel on the right, with a 5-pixel gap
      // between them.
      JPanel accessoryPanel = new JPanel();
      accessoryPanel.setLayout(new BoxLayout(accessoryPanel,BoxLayout.X_AXIS));
      JPanel formatPanel = new JPanel();
      formatPanel.setPreferredSize(new Dimension(75,180));
      JPanel namePanel = new JPanel();
      namePanel.setPreferredSize(new Dimension(310,180));
      accessoryPanel.add(formatPanel);
      accessoryPanel.add(Box.createHorizontalStrut(5));
      accessoryPanel.add(namePanel);

      formatButtonGroup.add(pdfButton);
      formatButtonGroup.add(psButton);
      formatButtonGroup.add(epsButton);
      formatButtonGroup.add(gifButton);
      formatButtonGroup.add(pngButton);
      formatButtonGroup.add(txtButton);

      formatPanel.setLayout(new BoxLayout(formatPanel,BoxLayout.Y_AXIS));
      formatPanel.setBorder(BorderFactory.createTitledBorder
			    (BorderFactory.createLineBorder
			     (Color.GRAY),"Format"));

      formatPanel.add(pdfButton);
      formatPanel.add(psButton);
      formatPanel.add(epsButton);
      formatPanel.add(gifButton);
      formatPanel.add(pngButton);
      formatPanel.add(txtButton);
      formatPanel.add(Box.createVerticalGlue());

      pdfButton.setFocusable(false);
      psButton.setFocusable(false);
      epsButton.setFocusable(false);
      gifButton.setFocusable(false);
      pngButton.setFocusable(false);
      txtButton.setFocusable(false);

      // namePanel is a three-column grid.
      namePanel.setLayout(new GridBagLayout());
      namePanel.setBorder(BorderFactory.createTitledBorder
			  (BorderFactory.createLineBorder
			   (Color.GRAY),"File names"));

      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;

      // Row 0 holds spacers only: 30 pixels fix column 0, 50 pixels fix column 2, and column 1
      // takes all extra width. The prefix boxes start in column 1 and so appear indented under the
      // per-DOM box.
      c.weightx = 0.;
      c.weighty = 0.;
      c.gridx = 0;
      namePanel.add(Box.createRigidArea(new Dimension(30,0)), c);
      c.gridx = 2;
      namePanel.add(Box.createRigidArea(new Dimension(50,0)), c);
      c.weightx =  1.;
      c.gridx = 1;
      namePanel.add(Box.createHorizontalGlue(), c);

      c.weightx = 0.;
      // The check-box and prefix rows share extra height; the base-name row (weighty 0) does not
      // grow.
      c.weighty = 1.;
      c.insets = new Insets(3,3,3,3);
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 3;
      namePanel.add(separateByDOMCheckBox, c);
      c.gridx = 1;
      c.gridy = 2;
      c.gridwidth = 2;
      namePanel.add(positionCheckBox, c);
      c.gridx = 1;
      c.gridy = 3;
      c.gridwidth = 2;
      namePanel.add(domIDCheckBox, c);
      c.gridx = 1;
      c.gridy = 4;
      c.gridwidth = 2;
      namePanel.add(nicknameCheckBox, c);
      c.gridx = 1;
      c.gridy = 5;
      c.gridwidth = 2;
      namePanel.add(mbidCheckBox, c);
      c.gridx = 0;
      c.gridy = 6;
      c.gridwidth = 3;
      namePanel.add(prefixField, c);
      c.weighty = 0.;
      c.insets = new Insets(0,3,5,3);
      c.gridx = 0;
      c.gridy = 7;
      c.gridwidth = 2;
      // The base name spans columns 0 and 1, and the extension label sits in column 2 after it.
      namePanel.add(baseNameField, c);
      c.gridx = 2;
      c.gridy = 7;
      c.gridwidth = 1;
      namePanel.add(extensionField, c);


      // Gives the label the longest sample text, hidden by a transparent foreground, until
      // processOptions first replaces it.
      prefixField.setText("position-domID-nickname-MBID-");
      prefixField.setForeground(new Color(0,0,0,0));  // totally transparent

      separateByDOMCheckBox.setFocusable(false);
      positionCheckBox.setFocusable(false);
      domIDCheckBox.setFocusable(false);
      nicknameCheckBox.setFocusable(false);
      mbidCheckBox.setFocusable(false);

      // The built panel appears next to the directory list.
      setAccessory(accessoryPanel);
   }

   /**
    * Handles user clicks on format buttons; the extension comes straight from the action command,
    * e.g. "eps" gives ".eps".
    */
   private
   ActionListener formatButtonHandler = new ActionListener() {
         public
         void actionPerformed(ActionEvent e) {
            extensionField.setText("." + e.getActionCommand());
         }
      };

   /**
    * Field initializers run before any constructor body, so both handlers exist by the time
    * setupDialog registers them.
    */
   private
   NameButtonHandler nameButtonHandler = new NameButtonHandler();
   private
   class NameButtonHandler implements ActionListener {
      public
      void actionPerformed(ActionEvent e) {
	 processOptions();
      }
      
      public
      void processOptions() {

	 // The four prefix boxes are editable only while per-DOM naming is on.
	 boolean enabled = separateByDOMCheckBox.isSelected();
	 positionCheckBox.setEnabled(enabled);
	 domIDCheckBox.setEnabled(enabled);
	 nicknameCheckBox.setEnabled(enabled);
	 mbidCheckBox.setEnabled(enabled);
	 String prefixString = null;

	 if (positionCheckBox.isSelected()) prefixString = "Position";
	 if (domIDCheckBox.isSelected()) {
	    prefixString = (prefixString==null) ? "DOMID" :
	       prefixString + "-DOMID";
	 }
	 if (nicknameCheckBox.isSelected()) {
	    prefixString = (prefixString==null) ? "Nickname" :
	       prefixString + "-Nickname";
	 }
	 // If position, DOM ID and nickname are all unticked, mbid is forced on, so the prefix is
	 // never empty; unticking mbid in that state re-ticks it at once. This mirrors the fallback in
	 // getPrefix.
	 if (!positionCheckBox.isSelected() &&
	     !nicknameCheckBox.isSelected() &&
	     !domIDCheckBox.isSelected()) {
	    mbidCheckBox.setSelected(true);
	 }
	 if (mbidCheckBox.isSelected()) {
	    prefixString = (prefixString==null) ? "mbid" :
	       prefixString+"-mbid";
	 }
	 // The trailing dash separates the prefix from the base name: position and mbid ticked give
	 // "Position-mbid-".
	 if (prefixString != null) prefixString = prefixString + "-";
	 
	 // The sample is shown in black only while per-DOM naming is on.
	 if (separateByDOMCheckBox.isSelected() && prefixString != null) {
	    prefixField.setText(prefixString);
	    prefixField.setForeground(Color.BLACK);
	 }
	 else {
	    // Otherwise the label keeps its row with invisible text.
	    prefixField.setForeground(invisible);  // make text invisible
	    prefixField.setText("no prefix");
         }
      }
   }
}
