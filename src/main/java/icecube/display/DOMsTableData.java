/*
 * Serves a list of DOM mainboard IDs (MBIDs) to a JTable as four string columns. Position,
 * nickname and DOM ID are looked up per row through a DOMNames object, and the MBID column is
 * formatted by DOMNames.longToString. Row order is the order of mbidList: the sort methods reorder
 * that array in place with the inner comparators, notify listeners, and remember the last column
 * so a later sort() can apply it again. The selection-aware sort follows selected rows by MBID
 * across the reorder. setupToolTips installs a renderer on each of the table's first four columns
 * that shows the cell text, and nickname explanations, as tooltips.
 */
package icecube.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 *This class contains the data for the DOMs JTable.
 *<br>Four columns are visible: Position, Nickname, DOM ID, MBID.
 */

public class DOMsTableData extends AbstractTableModel 
{
  /**
   * Mirrors mbidList.length and is the row count; fill and addMBID keep the two in step.
   */
  private int nDOMs;
  private Long[] mbidList;
  private DOMNames domNames;
  /**
   * -1 means no sort has been requested yet, so the no-argument sorts only fire a data change.
   */
  private int sortColumn;

  public DOMsTableData() 
  {
    nDOMs = 0;
    mbidList = new Long[0];
    sortColumn = -1;
  }

  public DOMsTableData(DOMNames domNames) {
    this();
    this.domNames = domNames;
  }
  
  public void setupToolTips(JTable domsTable)
  {
    TableColumnModel domsTableColumnModel = domsTable.getColumnModel();
    domsTableColumnModel.getColumn(0).setCellRenderer(
        new DomsTableCellRenderer(this,0));
    domsTableColumnModel.getColumn(1).setCellRenderer(
        new DomsTableCellRenderer(this,1));
    domsTableColumnModel.getColumn(2).setCellRenderer(
        new DomsTableCellRenderer(this,2));
    domsTableColumnModel.getColumn(3).setCellRenderer(
        new DomsTableCellRenderer(this,3));
  }


  /**
   * The array is stored by reference, not copied, so later sorts reorder the caller's array as
   * well.
   */
  public void fill(Long[] mbidList, DOMNames domNames) {
    this.mbidList = mbidList;
    nDOMs = mbidList.length;
    this.domNames = domNames;
    fireTableDataChanged();
  }
  
  /** 
    Add a single MBID to the end of the DOM list.
  */
  public void addMBID(Long mbid) {
    // Grows the array by one slot per call and puts the new MBID last. No change event is fired
    // and the stored sort column is not applied, so a view stays stale until a later fill or sort
    // call.
    Long[] mbidListExtended = new Long[mbidList.length+1];
    System.arraycopy(mbidList, 0, mbidListExtended, 0, mbidList.length);
    mbidList = mbidListExtended;
    mbidList[mbidList.length-1] = mbid;
    nDOMs = mbidList.length;
  }  

  public int getNDOMs() {
    return nDOMs;
  }

  public Long[] getMBIDList() {
    // Returns a copy so callers cannot reorder or replace the model's rows.
    Long[] mbidListCopy = new Long[mbidList.length];
    System.arraycopy(mbidList, 0, mbidListCopy, 0, mbidList.length);
    return mbidListCopy;
  }
  
  public Long getMBIDAt(int row) { return mbidList[row]; }

  // returns the reference board MBID, or null if no reference board.
  public Long getRefMBID() 
  {
    // Returns the first MBID that ReferenceBoards reports as a reference PMT board; any later
    // matches are ignored.
    for(int i=0;i<mbidList.length;i++) 
      if(ReferenceBoards.isRefPMTBoard(mbidList[i].longValue())) 
        return mbidList[i];
    
    return null;
  }

  public int getColumnCount() { return 4; }

  public int getRowCount() { return nDOMs; }

  public String getColumnName(int col) {
    if (col == 0) return "Position";
    else if (col == 1) return "Nickname";
    else if (col == 2) return "DOM ID";
    else return "MBID";
  }

  /**
   * Name columns return "" rather than null when domNames is absent or has no entry, so renderers
   * always receive a String.
   */
  public Object getValueAt(int row, int col) {
    if (col == 0) 
    {
      if(domNames==null) return "";
      String pos = domNames.position(mbidList[row]);
      if(pos==null) return "";
      else return pos;
    } 
    else if (col == 1) 
    {
      if(domNames==null) return "";
      String nickname = domNames.nickname(mbidList[row]);
      if(nickname==null) return "";
      else return nickname;
    } 
    else if (col ==2 ) 
    {
      if(domNames==null) return "";
      String domid = domNames.domID(mbidList[row]);
      if(domid==null) return "";
      else return domid;
    }
    else return DOMNames.longToString(mbidList[row]);
  }
  
  public Class getColumnClass(int col) {
    return String.class;
  }

  /**
   * Sort the table by a column
   * Column 0 = Position
   *        1 = Nickname
   *        2 = DomID
   *        3 = MBID
   */
  public void sort(int column) 
  {    
    // Out-of-range columns raise an Error, not an exception.
    if(column<0 || column>3) 
      throw new Error("Invalid sort column.");
    sortColumn = column;
    if(column==0) 
      Arrays.sort(mbidList, new PositionOrder());
    else if(column==1) 
      Arrays.sort(mbidList, new NicknameOrder());
    else if(column==2) 
      Arrays.sort(mbidList, new DomIDOrder());
    else if(column==3) 
      Arrays.sort(mbidList, new MBIDOrder());
    fireTableDataChanged();
  }

  /**
   * Sort the table by a column, preserving the mbid's of the current selection.
   * Assumes there are no duplicate mbids.
   * Passes in an array of selected row numbers (before), returns them
   * for after.
   * Column 0 = Position
   *        1 = Nickname
   *        2 = DomID
   *        3 = MBID
   */
  public int[] sort(int column, int[] selectedRows) {
    // MBIDs are collected before sorting because row indices change. Example: list [5,9,3] with
    // rows {0,2} selected gives MBIDs 5 and 3; after an MBID sort the list is [3,5,9], so the
    // result is {0,1}.
    ArrayList selectedMBIDs = new ArrayList();
    
    for(int i=0;i<selectedRows.length;i++) selectedMBIDs.add(mbidList[selectedRows[i]]);
    sort(column);
    
    int n=0;
    int[] newSelectedRows = new int[selectedRows.length];
    // New rows come out in ascending order, not in the order the selection was passed.
    for(int i=0;i<mbidList.length;i++)
    {
      if(selectedMBIDs.contains(mbidList[i]))
        newSelectedRows[n++] = i;
    }
    // Relies on MBIDs being unique, so that each selected MBID is found exactly once.
    if(n!=selectedRows.length) throw new Error("Lost track of selection.");
    return newSelectedRows;
  }

  public void sort()
  {   if(sortColumn!=-1) sort(sortColumn); else fireTableDataChanged(); }

  public int[] sort(int[] selectedRows)
  {   
    // With no stored column, rows are not moved, so the selection is returned unchanged.
    if(sortColumn==-1) { fireTableDataChanged(); return selectedRows; }
    else return sort(sortColumn, selectedRows);
  }
  
  // Handles tooltips for cells
  private static class DomsTableCellRenderer extends DefaultTableCellRenderer
  {
    private int column;
    private final DOMsTableData owner;
    public DomsTableCellRenderer(DOMsTableData owner, int column) {
      this.owner = owner;
      this.column = column;
    }
    
    public void setValue(Object value) {
      // The renderer component is reused for every cell, so the tooltip is cleared first;
      // otherwise the previous cell's tooltip would remain.
      setToolTipText(null);
      if((column==0 || column==2 || column==3) && value instanceof String && !((String)value).equals(""))
        setToolTipText((String)value);
      if(column==1 && value instanceof String && !((String)value).equals(""))
      {
        // A non-empty nickname implies domNames is set, because getValueAt returns "" when it is
        // null.
        String explanation = owner.domNames.explanation((String)value);
        if(explanation==null) setToolTipText((String)value);
        else setToolTipText((String)value+": "+explanation);
      }
        
      super.setValue(value);
    }
  }

  /**
   * Implementation of Comparator interface 
   * to implement sorting by MBID
   */
  private class MBIDOrder implements Comparator {
    public int compare(Object o1, Object o2) {
      // Compares the numeric Long values.
      return ((Long) o1).compareTo((Long) o2);
    }
  }
  
  /**
   * Implementation of Comparator interface 
   * to implement sorting by DomID
   */
  private class DomIDOrder implements Comparator {
    public int compare(Object o1, Object o2) {
      // Without names, all elements compare equal. Arrays.sort on objects is stable, so the
      // current order is kept.
      if (domNames == null) { return 0; }
      String s1 = domNames.domID((Long) o1);
      // Boards without a DOM ID are compared as "zzzzzzzz", which places them after most named
      // boards.
      if (s1 == null) { s1 = "zzzzzzzz"; }
      String s2 = domNames.domID((Long) o2);
      if (s2 == null) { s2 = "zzzzzzzz"; }
      return s1.compareTo(s2);
    }
  }

  /**
   * Implementation of Comparator interface 
   * to implement sorting by position
   */
  private class PositionOrder implements Comparator {
    public int compare(Object o1, Object o2) {
      if (domNames == null) { return 0; }
      String s1 = domNames.position((Long) o1);
      if (s1 == null) { s1 = "zzzzzzzz"; }
      String s2 = domNames.position((Long) o2);
      if (s2 == null) { s2 = "zzzzzzzz"; }
      return s1.compareTo(s2);
    }
  }
  
  /**
   * Implementation of Comparator interface 
   * to implement case-insensitive sorting by nickname
   */
  private class NicknameOrder implements Comparator {
    public int compare(Object o1, Object o2) {
      if (domNames == null) { return 0; }
      String s1 = domNames.nickname((Long) o1);
      if (s1 == null) { s1 = "zzzzzzzz"; }
      String s2 = domNames.nickname((Long) o2);
      if (s2 == null) { s2 = "zzzzzzzz"; }
      // Ignores case, so "abc" and "ABC" compare as equal and keep their existing relative order.
      return s1.compareToIgnoreCase(s2);
    }
  }
}
