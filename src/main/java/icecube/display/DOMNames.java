package icecube.display;

import icecube.daq.db.domprodtest.BasicDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class maps the DOM MBIDs to DOM IDs, nicknames, positions and
 * explanations. Entries can also be looked up by DOM ID, nickname or position.
 *<br>
 * Data is read in from a flat file or from the database.
 *<br>
 * The file is expected to be tab or vertical bar delimited. The first line
 * is a header with the column names "MBID", "Nickname", "DomID", "Position",
 * and optionally "Explanation". The alternatives "name"/"thename",
 * "thedomid" and "location"/"dor" are also accepted. The column headers
 * are not case-sensitive.
 *<br>
 * MBIDs are expected to be hex digits, case does not matter.
 *<br>
 * Leading and trailing blanks are removed. The nickname need not be unique.
 *<br>
 * The explanation field is merely helpful. It may be empty.
 */

public class DOMNames implements Serializable 
{
  // Key type of each HashMap
  private HashMap mbidToDomIDMap;     // Long
  private HashMap mbidToPositionMap;  // Long
  private HashMap domIDToNicknameMap; // String
  private HashMap stringToDomIDMap;   // String
  private HashMap stringToPositionMap;// String
  private HashMap stringToMBIDMap;    // String
  private HashMap nameToExplanationMap;// String

  // Strings of zeros used to zero-extend hex numbers
  static String[] zeroString = new String[12];
  /**
   * zeroString[i] holds i zeros, for i from 0 to 11. longToString uses it to left-pad hex to 12
   * digits.
   */
  static
  {
    zeroString[0] = "";
    for(int i=1;i<12;i++) zeroString[i] = "0"+zeroString[i-1];
  }

  public DOMNames(String filename) throws IOException 
  {
    this(new File(filename));
  }  

  public DOMNames(File file) throws IOException 
  {
    this(new BufferedReader(new FileReader(file)));
  }  

  public DOMNames(InputStream inputStream) throws IOException 
  {
    this(new BufferedReader(new InputStreamReader(inputStream)));
  }

  public DOMNames(BufferedReader fBufReader) throws IOException 
  {
    mbidToDomIDMap = new HashMap();
    mbidToPositionMap = new HashMap();
    domIDToNicknameMap = new HashMap();
    stringToDomIDMap = new HashMap();
    stringToPositionMap = new HashMap();
    stringToMBIDMap = new HashMap();
    nameToExplanationMap = new HashMap();

    try
    {
      //       Read the first line, it should be header with column names.
      String lineBuf = fBufReader.readLine();
      if(lineBuf==null) throw new IOException("DOM names data file is empty");
      // Without a limit, split drops trailing empty header names. Data lines use -1, which keeps
      // trailing empty fields, so a row with empty last values still has the full count.
      String[] lineTokens = lineBuf.split("[\\t|]");
      int nColumns = lineTokens.length;

      //       Now find which column is which.
      int mbidIndex = -1,  nicknameIndex = -1,  domIDIndex = -1,  positionIndex = -1, explanationIndex = -1;
      // If a name appears twice in the header, the later column wins.
      for (int i = 0; i < nColumns; i++) 
      {
        if (lineTokens[i].trim().equalsIgnoreCase("mbid")) mbidIndex = i;
        if (lineTokens[i].trim().equalsIgnoreCase("nickname")) nicknameIndex = i;
        if (lineTokens[i].trim().equalsIgnoreCase("domID")) domIDIndex = i;
        if (lineTokens[i].trim().equalsIgnoreCase("position")) positionIndex = i;
        if (lineTokens[i].trim().equalsIgnoreCase("explanation")) explanationIndex = i;
      }
    
      // Add in some common variations for field names in the header line
      if (nicknameIndex<0) for(int i=0;i<lineTokens.length;i++)
        if (lineTokens[i].trim().equalsIgnoreCase("name")) nicknameIndex = i;
      
      if (nicknameIndex<0) for(int i=0;i<lineTokens.length;i++)
        if (lineTokens[i].trim().equalsIgnoreCase("thename")) nicknameIndex = i;
      
      if (domIDIndex<0) for(int i=0;i<lineTokens.length;i++)
        if (lineTokens[i].trim().equalsIgnoreCase("thedomid")) domIDIndex = i;
      
      if (positionIndex<0) for (int i = 0; i <lineTokens.length; i++) 
         if (lineTokens[i].trim().equalsIgnoreCase("location")) positionIndex = i;
      
      if (positionIndex<0) for (int i = 0; i < lineTokens.length; i++)
        if (lineTokens[i].trim().equalsIgnoreCase("dor")) positionIndex = i;
      

      // Explanation is the only optional column.
      if(mbidIndex<0 || nicknameIndex<0 || domIDIndex<0 || positionIndex<0)
        throw new IOException("Header line is missing required item(s).\n"+lineBuf);

      while ((lineBuf=fBufReader.readLine()) != null) 
      {
        lineTokens = lineBuf.split("[\\t|]", -1);
        // Any row with a different field count aborts the whole read. This includes a blank line,
        // unless there is only one column.
        if(lineTokens.length != nColumns)
          throw new IOException("Inconsistent column count in line:\n"+lineBuf);
        add(lineTokens[mbidIndex],lineTokens[domIDIndex],lineTokens[nicknameIndex],
        lineTokens[positionIndex], 
        explanationIndex==-1 ? null : lineTokens[explanationIndex]);
      }
    }
    finally
    {
      // Closes the reader even on failure, including a reader supplied by the caller.
      fBufReader.close();
    }
  }
  
  // Tries to build name file using database interfaces. Assumes/queries 5 fields.
  public DOMNames() throws IOException
  {
  	mbidToDomIDMap = new HashMap();
    mbidToPositionMap = new HashMap();
    domIDToNicknameMap = new HashMap();
    stringToDomIDMap = new HashMap();
    stringToPositionMap = new HashMap();
    stringToMBIDMap = new HashMap();
    nameToExplanationMap = new HashMap();
    
  	try {
  	  // Builds the maps from the "domtune" table instead of a file.
  	  BasicDB db = new BasicDB("fat");
  	  Connection conn = db.getConnection();
  	  Statement stmt = conn.createStatement();
  	  try
  	  {
  	  	String qStr = "use fat";
  	  	stmt.execute(qStr);
  	  	// The column order matches add()'s parameter order: MBID, DOM ID, nickname, position,
  	  	// explanation.
  	  	qStr = "select mbid,thedomid,thename,location,explanation from domtune";
  	  	ResultSet rs = stmt.executeQuery(qStr);
  	  	while(rs.next()) 
  	  	{
  	  	  add(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5));
  	  	}
  	  	try { rs.close(); } catch(SQLException se) { }
  	  }
  	  finally
  	  {
  	  	try { stmt.close(); } catch(SQLException se) { }
  	  	try { conn.close(); } catch(SQLException se) { }
  	  }
  	}
  	catch(SQLException se) { throw new IOException(se.getMessage()); }
  }

  // Add a nickname to the list.
  public void add(String mbidString,
    String domIDString, String nicknameString, String positionString, String explanationString) 
  {
    // Rows without an MBID, flagged with "-X", or whose MBID is not valid hex for a signed long
    // are silently skipped.
    if(mbidString==null) return;
    String mbidHex = mbidString.trim().toUpperCase();
    if(mbidHex.endsWith("-X")) return; // Way to flag it as bad in the file
    Long mbid = null;
    try 
    {
      mbid = new Long(Long.parseLong(mbidHex,16));
    } 
    catch(NumberFormatException e) { }
      
    if(mbid==null) return;
    
    // DOM ID and position are uppercased. The nickname keeps its case for display, but it is
    // uppercased wherever it is used as a key.
    String domID = null;
    if(domIDString!=null) 
    {
      domID = domIDString.trim().toUpperCase();
      if(domID.equals("")) domID = null; 
    }
    
    String nickname = null;
    if(nicknameString!=null) 
    {
      nickname = nicknameString.trim();
      if(nickname.equals("")) nickname = null; 
     }
     
    String position = null;
    if(positionString!=null) 
    {
      position = positionString.trim().toUpperCase();
      // "-" means no position. For explanations, only the exact text "NULL" means none.
      if(position.equals("") || position.equals("-")) position = null; 
     }
     
    String explanation = null;
    if(explanationString!=null) 
    {
      explanation = explanationString.trim();
      if(explanation.equals("") || explanation.equals("NULL")) explanation = null; 
     }
     
    // Index by DOM ID, nickname and position, whichever are present.
    if(domID!=null)
    {
      mbidToDomIDMap.put(mbid,domID);
      // The MBID hex key is the text as written, not normalized, so "00AB" and "AB" are different
      // keys.
      stringToDomIDMap.put(mbidHex,domID);
      if(nickname!=null)
        domIDToNicknameMap.put(domID,nickname);

      stringToMBIDMap.put(domID,mbid);
      if(position!=null) stringToPositionMap.put(domID,position);
    } 
    
    if(nickname!=null) 
    {
      stringToMBIDMap.put(nickname.toUpperCase(),mbid);
      if(domID!=null) stringToDomIDMap.put(nickname.toUpperCase(),domID);
      if(position!=null) stringToPositionMap.put(nickname.toUpperCase(),position);
      if(explanation!=null) nameToExplanationMap.put(nickname.toUpperCase(),explanation);
    }
      
    if(position!=null) 
    {
      mbidToPositionMap.put(mbid,position);
      stringToPositionMap.put(mbidHex,position);
      stringToMBIDMap.put(position,mbid);
      // Nicknames are also keyed by position, so nickname(Long) can find DOMs that have no DOM ID.
      if(nickname!=null) domIDToNicknameMap.put(position,nickname);
      if(domID!=null) stringToDomIDMap.put(position,domID);
    }
  }
  
    /**
    * Read nickname data from the standard locations. All of the following
    * sources that are found are read, in this order, later entries being
    * added to earlier ones:
    *
    * <ol>
    * <li>A nicknames.txt file in the same jar/package directory as DOMNames
    * <li>A nicknames.txt file at the top level of the jar
    * <li>The database
    * <li>A nicknames.txt file in the current working directory.
    * </ol>
    * <br>
    * Not guaranteed to find a file; on a read error it will continue but issue a warning.
    */
  public static DOMNames readFromStandardLocations(JFrame frame) 
  {
    // Stays null if no source yields data, and null is then returned.
    DOMNames domNames = null;
    try 
    {
      // If there is a nicknames.txt file at the same location in the
      // package structure as DOMNames.class, read it.
      InputStream nicknameStream = DOMNames.class.getResourceAsStream("nicknames.txt");
      if(nicknameStream!=null) domNames = new DOMNames(nicknameStream);

      // If the program is running from a jar file, and there is a nicknames.txt
      // file at the top level of the jar file, read it (and add to any nicknames
      // already found).
      nicknameStream = DOMNames.class.getResourceAsStream("/nicknames.txt");
      if(nicknameStream!=null)
      {
        DOMNames names = new DOMNames(nicknameStream);
        if(domNames==null) domNames = names;
        else domNames.addAll(names);
      }

      // Try to extract nicknames from the database
      try {
      	// Database failures are ignored without a warning.
      	DOMNames names = new DOMNames();
      	if(domNames==null) domNames = names;
      	else domNames.addAll(names);
      } catch(IOException ioe) { }

      // Look for a nicknames.txt file in the current working directory, add 
      // those nicknames to the list (or define a new list).
      File nicknameFile = new File("nicknames.txt");
      // Sources are merged with addAll, so for shared keys the working-directory file overrides
      // the database and both jar files.
      if(nicknameFile.exists())
      {
        DOMNames names = new DOMNames(nicknameFile);
        if(domNames==null) domNames = names;
        else domNames.addAll(names);
      } 
    } 
    catch(Exception e) 
    {
      // Any other error stops the remaining sources, but the names already read are kept.
      if(frame!=null)
      {
        new ShowMessageDialog(frame,"Error while reading nicknames.txt file.\n"+
      	  e.getMessage()+"\nWill proceed anyway.", "Warning", JOptionPane.WARNING_MESSAGE);
	    }
	    else
	    {
	      System.err.println("Error while reading nicknames.txt file, will proceed anyway.\n"+e.getMessage());
      }
    }
    
    return domNames;
  }  
  
  // Returns the nickname for this DOM specified by MBID, DOMID, nickname or position
  public String nickname(String key) 
  { 
    // The key is tried first as a DOM ID or position, then mapped through MBID hex, nickname or
    // position to a DOM ID. A null key throws.
    String result = (String)domIDToNicknameMap.get(key.toUpperCase()); 
    if(result!=null) return result;
    String domID = (String)stringToDomIDMap.get(key.toUpperCase());
    return (String)domIDToNicknameMap.get(domID);
  }
  
  // Returns the nickname for this DOM specified by MBID
  public String nickname(Long key) 
  { 
    String domID = (String)mbidToDomIDMap.get(key);
    // Falls back to position because add() also keys nicknames by position.
    if(domID==null) domID = (String)mbidToPositionMap.get(key); // nicknames are kept by position too
    if(domID==null) return null;
    return (String)domIDToNicknameMap.get(domID);
  }

  // Returns the explanation for this DOM specified by nickname
  public String explanation(String key) { return (String)nameToExplanationMap.get(key.toUpperCase()); }

  // Returns the MBID for this DOM specified by DOMID, nickname or position
  public Long mbid(String key) { return (Long)stringToMBIDMap.get(key.toUpperCase()); }

  // Returns the domID for this DOM specified by MBID, nickname or position
  public String domID(String key) { return (String)stringToDomIDMap.get(key.toUpperCase()); }

  // Returns the domID for this DOM specified by MBID
  public String domID(Long key) { return (String)mbidToDomIDMap.get(key);}

  // Returns the position for this DOM specified by MBID, DOMID or nickname
  public String position(String key) { return (String)stringToPositionMap.get(key.toUpperCase()); }

  // Returns the position for this DOM specified by MBID
  public String position(Long key) { return (String)mbidToPositionMap.get(key);}
  
  // Form an "also known as" (AKA) string giving DOMID, nickname, and position. 
  // The string does not start or end with blanks, but can have a single blank
  // between names if more than one name is known.
  // Returns null if there is no matching DOM.
  public String getAKA(Long mbid)
  {
    String akaString = null; 
    String domIDString = domID(mbid);
    String nicknameString = nickname(mbid);
    String positionString = position(mbid);
    
    // Names are joined in the order DOM ID, nickname, position, skipping any that are absent.
    if(domIDString!=null) akaString = (akaString==null ? domIDString : akaString+" "+domIDString);
    if(nicknameString!=null) akaString = (akaString==null ? nicknameString : akaString+" "+nicknameString);
    if(positionString!=null) akaString = (akaString==null ? positionString : akaString+" "+positionString);
    return akaString;
  }
  
  // Adds all entries from newNames to this database.
  public void addAll(DOMNames newNames)
  {
    // Entries in newNames replace existing ones with the same key. Entries under keys newNames
    // lacks are kept.
    mbidToDomIDMap.putAll(newNames.mbidToDomIDMap);      
    mbidToPositionMap.putAll(newNames.mbidToPositionMap); 
    domIDToNicknameMap.putAll(newNames.domIDToNicknameMap);
    stringToDomIDMap.putAll(newNames.stringToDomIDMap);  
    stringToPositionMap.putAll(newNames.stringToPositionMap);
    stringToMBIDMap.putAll(newNames.stringToMBIDMap);   
    nameToExplanationMap.putAll(newNames.nameToExplanationMap);
  }

  public static Long stringToLong(String mbidHex) 
  {
    Long result = null;
    try 
    {
      // A malformed or null string becomes an unchecked RuntimeException.
      result = new Long(Long.parseLong(mbidHex,16));
    }
    catch(NumberFormatException e) 
    {
      throw new RuntimeException("invalid hexadecimal string: "+mbidHex);
    }

    return result;
  }

  public static String longToString(Long mbid) 
  {
    // toHexString is lowercase and unsigned, so a negative value gives 16 digits and is rejected.
    // For example, 0xABC becomes "000000000abc".
    String temp = Long.toHexString(mbid.longValue());
    if(temp.length()>12)
      throw new RuntimeException("invalid mbid value, more than 12 hex digits: "+temp);

    return zeroString[12-temp.length()]+temp;
  }  

}
// end DOMNames class
