/*
 * Renders a text header for one DOM, identified by its mbid: a large title line built from the
 * naming preferences, then a table of cleaned monitoring statistics with one column per period.
 * refreshText lays everything out through inherited TextPanel calls. It first prints a sample row
 * to size the columns, discards it, then prints a period header row and one row per quantity. The
 * naming flags are stored by setDOMNamingPreferences and read only inside refreshText, so changes
 * take effect the next time it runs. Periods whose summary is null get blank cells, which keeps
 * the grid aligned.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;

/**
 * PassportHeaderPanel shows a DOM's title line and a table summarizing
 * its cleaned monitoring data for each period.
*/
public class PassportHeaderPanel extends TextPanel
{
    /**
     * These formats are shared by all rows: one decimal for duration, temperature and current, two
     * for rates, three for pressure over temperature, and none for spike counts and HV.
     */
    private DecimalFormat oneTenthFormatter=new DecimalFormat("0.0");
    private DecimalFormat formatter2Digits=new DecimalFormat("0.00");    
    private DecimalFormat formatter3Digits=new DecimalFormat("0.000");    
    private DecimalFormat integerFormatter=new DecimalFormat("0");    

    protected Long mbid;
    protected DOMNames domNames;
    protected SpikesSummary spikesSummary;
    protected boolean showDOMID=false;
    protected boolean showMBID=false;
    protected boolean showNickname=false;
    protected boolean showPosition=false;
    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor builds its font.
     */
    protected String  fontName = FontFinder.findLucidaSansRegular();


    public PassportHeaderPanel(Long mbid, DOMNames domNames,
			       SpikesSummary spikesSummary,
			       int fontSize)
    {
	this.mbid = mbid;
	this.domNames = domNames;
	this.spikesSummary = spikesSummary;
	setPanelFont(new Font(fontName,Font.PLAIN,fontSize));
    }

    public void setDOMNamingPreferences(boolean showDOMID,
					boolean showMBID,
					boolean showNickname,
					boolean showPosition)
    {
	this.showDOMID=showDOMID;
	this.showMBID=showMBID;
	this.showNickname=showNickname;
	this.showPosition=showPosition;
    }

    public Long getMBID()
    {
	return mbid;
    }


    protected void refreshText()
    {

	//
	// get the configured font size - used later
	//
	int fontSize=getPanelFontSize();


	//
	// first big line - DOMID, nickname, etc.
	//

	String domid=null;

	if(domNames!=null) domid=domNames.domID(mbid);


	// The title is drawn at one and a half times the configured size using integer arithmetic, so
	// 11 becomes 16.
	setDrawingFontSize(fontSize*3/2);

	String title=null;

	if(domNames!=null)
	    {
		// Title parts join in a fixed order (DOM ID, mbid, nickname), separated by " / ". A null
		// DOM ID or a null or empty nickname is skipped.
		if(showDOMID && domid!=null)
		    title=domid;


		if(showMBID)
		    {
			if(title==null) title=DOMNames.longToString(mbid);
			else title=title
				 +" / "+DOMNames.longToString(mbid);
		    }

		if(showNickname)
		    {
			String nickname=domNames.nickname(mbid);
			if(nickname!=null && !nickname.equals(""))
			    {
				if(title==null) title=nickname;
				else title=title
					 +" / "+nickname;
			    }
		    }

		// If no part was chosen or found, the mbid string is used, so the position is never the
		// whole title. For example, with only showPosition set, the title is the mbid followed by
		// " / " and the position.
		if(title==null) title=DOMNames.longToString(mbid);

		if(showPosition)
		    {
			String position=domNames.position(mbid);
			if(position!=null && !position.equals(""))
			    {
				title=title
				    +" / "+position;
			    }
		    }

	    }

	print(title, 1, Color.black);
	processLine();

	setDrawingFontSize(fontSize);
	addVerticalSpace(fontSize/2);
	print("Monitoring summary (cleaned)", 1, Color.black);
	processLine();
	addVerticalSpace(fontSize/2);


	SpikesSummary.HistoCleanSummary[] histoCleanSummaries;

	
	//
	// now, a table summarizing the DOM monitoring
	// rows: data types
	// columns: periods
	//


	//
	// The periods are referred to by name.  Normal DOMs use the
	// standard set; DOMs whose ID starts with "A" get an extra
	// M55 period.
	//
	String[] normalPeriodNames={"M20","M45A","M45B","5E7"};
	String[] aDOMPeriodNames={"M20","M45A","M45B","M55","5E7"};

	String[] periodNames=normalPeriodNames;
	// A DOM ID starting with "A" selects the five-period list that includes M55. A null DOM ID, as
	// happens when domNames is null, keeps the four-period list.
	if(domid!=null && domid.startsWith("A")) periodNames=aDOMPeriodNames;

	// The returned array is read by the same index as periodNames, and any entry may be null for a
	// period with no data.
	histoCleanSummaries=spikesSummary.getHistoCleanSummaries(mbid,
							       periodNames);

	final int nPeriods=periodNames.length;

	//
	// keep track of which periods are missing completely
	//
	boolean[] empty=new boolean[nPeriods];
	int i;
	// Recorded once, so every row below can leave a blank cell for a missing period instead of
	// reading a null summary.
	for(i=0; i<nPeriods; i++)
	    empty[i]=(histoCleanSummaries[i]==null);
	    

	setExtraLeading(0.1f*fontSize);

	float words=0.1f; // 10%
	// These are eight equal starting fractions of 10% each; the widths are recomputed from text
	// just after.
	float[] widths={words,words,words,words,
		       words,words,words,words};
	setColumnWidthsByFraction(widths);

	// sample line used only to size the columns
	printToNextColumn("Duration  net", 0, Color.black);

	// This is a placeholder row: the label column, an "XXXXXX" cell per period, and the kPa/°K
	// unit text. setColumnWidthsFromText sizes the columns from it with fontSize/4 padding, and
	// deleteLine then removes it, so it is never shown.
	for(i=0; i<nPeriods; i++)
	    {
		printToNextColumn("XXXXXX", 0, Color.black);
	    }


	printToNextColumn("kPa/°K", 0, Color.black); 


	
	setColumnWidthsFromText(fontSize/4, 1);
	deleteLine();

	// The header row spans only the period columns. Column 0 holds the row labels, so period i
	// goes to column i+1.
	setGridRange(1,nPeriods);

	for(i=0; i<nPeriods; i++)
	    {
		printToRange(periodNames[i],
			     i+1,
			     i+1, 0, Color.black);
	    }
	processLine();

	// Data rows widen the grid back to column 0, so the two-part labels land in the label column.
	setGridRange(0,nPeriods);


	printToRange("Duration",0,0,1,Color.black);
	printToRange("net",0,0,-1,Color.black);

	// Duration in hours counts each clean sample as 0.9 seconds. For example, 40000 samples give
	// 36000 s, which divided by 3600 prints as 10.0.
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].nCleanSamples*0.9/3600.0), 0, Color.black);
	    }

	printToNextColumn("hrs", 1, Color.black);

	processLine();


	// Only the first row of each quantity group prints the group name. The following rows print
	// just min, max, avg and so on in the same label column.
	printToRange("Temp",0,0,1,Color.black);
	printToRange("min",0,0,-1,Color.black);

	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].minTemp), 0, Color.black);
	    }
	
	printToNextColumn("°C", 1, Color.black);
	processLine();


	printToRange("max",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].maxTemp), 0, Color.black);
	    }
	
	printToNextColumn("°C", 1, Color.black);
	processLine();


	printToRange("avg",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].avgTemp), 0, Color.black);
	    }
	
	printToNextColumn("°C", 1, Color.black);
	processLine();


	printToRange("Rate",0,0,1,Color.black);
	printToRange("min",0,0,-1,Color.black);

	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].minRate), 0, Color.black);
	    }
	
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("max",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].maxRate), 0, Color.black);
	    }
	
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	// The rate avg and width rows print the fitted mean and the fitted width, not a plain average.
	printToRange("avg",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].fitMean), 0, Color.black);
	    }
	
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("width",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].fitWidth), 0, Color.black);
	    }
	
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("spikes",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		// Spike counts and HV values print with no decimals. DecimalFormat rounds half-even, so
		// 1.5 shows as 2 and 2.5 also shows as 2.
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(integerFormatter.format(histoCleanSummaries[i].nSpikes), 0, Color.black);
	    }
	
	// The spike row has no unit, but an empty unit cell is still printed so the row fills the same
	// columns as the others.
	printToNextColumn("", 1, Color.black);
	processLine();


	printToRange("HV",0,0,1,Color.black);
	printToRange("min",0,0,-1,Color.black);

	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(integerFormatter.format(histoCleanSummaries[i].minHV), 0, Color.black);
	    }
	
	printToNextColumn("volts", 1, Color.black);
	processLine();


	printToRange("max",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(integerFormatter.format(histoCleanSummaries[i].maxHV), 0, Color.black);
	    }
	
	printToNextColumn("volts", 1, Color.black);
	processLine();


	printToRange("avg",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(integerFormatter.format(histoCleanSummaries[i].avgHV), 0, Color.black);
	    }
	
	printToNextColumn("volts", 1, Color.black);
	processLine();


	printToRange("Current",0,0,1,Color.black);
	printToRange("min",0,0,-1,Color.black);

	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].minCurrent), 0, Color.black);
	    }
	
	printToNextColumn("mA", 1, Color.black);
	processLine();


	printToRange("max",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].maxCurrent), 0, Color.black);
	    }
	
	printToNextColumn("mA", 1, Color.black);
	processLine();


	printToRange("avg",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].avgCurrent), 0, Color.black);
	    }
	
	printToNextColumn("mA", 1, Color.black);
	processLine();


	printToRange("P/T",0,0,1,Color.black);
	printToRange("avg",0,0,-1,Color.black);
	
	for(i=0; i<nPeriods; i++)
	    {
		if(empty[i])
		    printToNextColumn("", 0, Color.black);
		else
		    printToNextColumn(formatter3Digits.format(histoCleanSummaries[i].avgPOverT), 0, Color.black);
	    }
	printToNextColumn("kPa/°K", 1, Color.black);
	processLine();

	// Ends the table grid that the setGridRange calls above began.
	stopGrid();


    }



}
