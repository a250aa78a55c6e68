/*
 * Builds the rows of a report data explorer and keeps its navigation trail. A request names a
 * result type, and getExplorerResults clears the output page's .pxResults list, then fills it with
 * ReportLLC listings or folder rows. It stamps each row with the report page name, stores the
 * count, and sorts every list except the fixed menus. Search types gather fields, calculations and
 * related data first, then delete rows whose label or data type does not match. The trail methods
 * push a snapshot of the explorer page before moving on and restore an earlier one when going
 * back, refreshing the back label and result count.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stateless holder of static entry points; every method works only on the clipboard pages and
 * PublicAPI passed in.
 */
public class ReportExplorer
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
  /**
   * Evaluated once at class initialisation, which registers this class's revision string with
   * ModuleVersion.
   */
  public static final String VERSION = ModuleVersion.register(("$Id: ReportExplorer.java 0 2019-10-10 14:59:43Z - $"));
  /**
   * Used in this class only by getJoinResults, when no join matches the requested prefix.
   */
  static final LogHelper oLog = new LogHelper(ReportExplorer.class);

  /**
   * Parameter-driven entry point. The report page is resolved from the step page and the
   * ReportPage parameter, and results go to the page named by OutputPage, or to the step page when
   * that parameter is null or empty.
   */
  public static void getExplorerResults (PublicAPI tools) {
  	
  	ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
  	
  	String targetPage = tools.getParamValue("OutputPage");
  	ClipboardPage output = targetPage==null||targetPage.length()==0 ? tools.getStepPage() : tools.findPage(targetPage);
  	
  	getExplorerResults(tools, rd, tools.getParamValue("Type"), tools.getParamValue("Value"), tools.getParamValue("DataType"), output);
  }
  
  /**
   * The type is lowercased, so "FieldsAndRelated" and "fieldsandrelated" reach the same branch. An
   * unrecognised type leaves an empty list with a count of "0".
   */
  public static void getExplorerResults (PublicAPI tools, ClipboardPage rd, String type, String value, String dataType, ClipboardPage output) {
  	boolean sort = true;
  	type = type.toLowerCase();

  	// Each call rebuilds the list from scratch; without this removal, rows from the previous
  	// request would stay ahead of the new ones.
  	output.remove(".pxResults");
  	
  	if ("columns".equals(type)) {
    	getColumnsResults(tools, output);
    	// Menu folders keep the order they were added in, so sorting is turned off for them.
    	sort = false;
    } else if ("filters".equals(type)) {
    	getFiltersResults(tools, output);
    	sort = false;
    } else if ("fields".equals(type)) {
    	getFieldsResults(tools, output, rd);
    } else if ("fieldsandrelated".equals(type)) {
    	getFieldsResults(tools, output, rd);
    	getRelatedResults(tools, output, rd);
    } else if ("calculations".equals(type)) {
    	getCalculationsResults(tools, output);
    } else if ("related".equals(type)) {
    	getRelatedResults(tools, output, rd);
    } else if ("association".equals(type)) {
    	getAssociationResults(tools, output, rd, value);
    } else if ("index".equals(type)) {
    	getIndexResults(tools, output, rd, value);
    } else if ("join".equals(type)) {
    	getJoinResults(tools, output, rd, value);
    } else if ("search".equals(type)) {
    	getSearchResults(tools, output, rd, value, true, true, dataType);
    } else if ("searchrestricted".equals(type)) {
    	getSearchResults(tools, output, rd, value, false, true, dataType);
    } else if ("searchnocalc".equals(type)) {
    	getSearchResults(tools, output, rd, value, true, false, dataType);
    } else if ("class".equals(type)) {
    	getClassResults(tools, output, value);
    }
  	
  	// When a report page is known, tag each result with its name so the page can be reused by another report.
  	ClipboardProperty cpResults = output.getProperty(".pxResults");
  	int resultCount = cpResults.size();
  	if (rd != null) {
  		String pName = tools.getParamValue("ReportPage");
    	// The explicit parameter wins over the page's own name, so rows point to the name the
    	// caller used to find the report.
    	pName = pName!=null && !pName.isEmpty() ? pName : rd.getName();
    	for (int i = 1; i <= resultCount; i++) {
    		cpResults.getPageValue(i).putString(".pyReportPage", pName);
    	} 
  	}
  	// A list of zero or one row is already in order, so Report.sort is skipped.
  	if (resultCount < 2 ) { sort = false; }
  	// Stored as text; for example, three rows give ".pxResultCount" = "3".
  	output.putString(".pxResultCount", ""+resultCount);
  	
  	if (sort) {
  		Report.sort(tools, output);
  	}

  	
  }
  
  /**
   * Appends one folder node at position size+1, which puts it after all existing rows. The action
   * goes into both .pyPropertyName and .pyDataType, so choosing the "Fields" folder sends
   * "FieldsAndRelated" back as the next request's type.
   */
  private static void addFolder(PublicAPI tools, ClipboardProperty cpResults, String label, String action) {
  	int cnt = cpResults.size();	
  	ClipboardPage pgRow = cpResults.getPageValue(cnt+1);
  	pgRow.putString(".pxObjClass", "Data-Report-ExplorerNode");
  	pgRow.putString(".pyType", "Folder");
  	pgRow.putString(".pyLabel", tools.getLocalizedTextForString("pyCaption", label));
  	pgRow.putString(".pyPropertyName", action);
  	pgRow.putString(".pyDataType", action);  	
  }
  
  private static void getColumnsResults(PublicAPI tools, ClipboardPage output) {
  	ClipboardProperty cpResults = output.getProperty(".pxResults");
    // The Columns menu offers both fields and calculations, while the Filters menu below offers
    // fields only.
    addFolder(tools, cpResults, "Fields", "FieldsAndRelated");
    addFolder(tools, cpResults, "Calculations", "Calculations");
  }

  private static void getFiltersResults(PublicAPI tools, ClipboardPage output) {
    ClipboardProperty cpResults = output.getProperty(".pxResults");
    addFolder(tools, cpResults, "Fields", "FieldsAndRelated");
  }	
  
  /**
   * Walks the report's .pyJoinInfo entries and lists the class of the first one whose .pyPrefix
   * equals prefix. If none matches, the error is logged and output keeps an empty list.
   */
  private static void getJoinResults(PublicAPI tools, ClipboardPage output, ClipboardPage rdPage, String prefix) {
  	ClipboardProperty cpJoinResults = rdPage.getPage(".pyUI").getPage(".pySource").getProperty(".pyJoinInfo");
  	Iterator<ClipboardProperty> iterJoinResults = cpJoinResults.iterator();
  	// look for join with right prefix
  	while (iterJoinResults.hasNext()) {
  		ClipboardProperty cpProp = iterJoinResults.next();
			ClipboardPage pgProp = cpProp.getPageValue();
			if (prefix.equals(pgProp.getString(".pyPrefix"))) {
				String className = pgProp.getString(".pyJoinClassName");
				String classLabel = tools.getDictionary().fromDefinition(className, "pyLabel");
				ReportLLC llc = new ReportLLC.SingleJoinLLC(tools, className, prefix, classLabel);	    			
				llc.listFor(output, false);
				return;
			}
  	}  	
  	oLog.error("could not find manual Join with prefix "+prefix+" in report");
  }
  
  private static void getIndexResults(PublicAPI tools, ClipboardPage output, ClipboardPage rdPage, String name) {
  	boolean useImplementationClass = rdPage.getPage(".pyUI").getPage(".pySource").getBoolean(".pyUseImplementationClass");  					    	
		// The report's .pyClassName is resolved through getWorkPoolOrImplClass, with the report's
		// .pyUseImplementationClass flag deciding which class comes back; the other report-based
		// lookups below resolve it the same way.
		String className = ((PegaAPI)tools).getWorkPoolOrImplClass(rdPage.getString(".pyClassName"), useImplementationClass);

  	ReportLLC llc = new ReportLLC.SingleIndexLLC(tools, className, className, name, "", true);
  	llc.listFor(output, false);
  }
  
  private static void getAssociationResults(PublicAPI tools, ClipboardPage output, ClipboardPage rdPage, String name) {
  	boolean useImplementationClass = rdPage.getPage(".pyUI").getPage(".pySource").getBoolean(".pyUseImplementationClass");  					    	
		String className = ((PegaAPI)tools).getWorkPoolOrImplClass(rdPage.getString(".pyClassName"), useImplementationClass);

  	ReportLLC llc = new ReportLLC.SingleAsscLLC(tools, className, name, "", true);
  	llc.listFor(output, false);
  }  
  
  /**
   * Lists the properties of any class named by value, so this branch needs no report page.
   */
  private static void getClassResults(PublicAPI tools, ClipboardPage output, String className) {
  	String classLabel = tools.getDictionary().fromDefinition(className, "pyLabel");
  	ReportLLC llc = new ReportLLC.PropListLLC(tools, className, classLabel);
  	llc.listFor(output, true);  	
  }
  
  private static void getFieldsResults(PublicAPI tools, ClipboardPage output, ClipboardPage rdPage) {
  	boolean useImplementationClass = rdPage.getPage(".pyUI").getPage(".pySource").getBoolean(".pyUseImplementationClass");  					    	
		String className = ((PegaAPI)tools).getWorkPoolOrImplClass(rdPage.getString(".pyClassName"), useImplementationClass);

  	String classLabel = tools.getDictionary().fromDefinition(className, "pyLabel");
  	ReportLLC llc = new ReportLLC.PropListLLC(tools, className, classLabel);
  	// Field lists for the report class are read with the cache bypassed; the search's field lister
  	// does the same.
  	llc.setIgnoreCacheForRead(true);
  	llc.listFor(output, true);  	

  		 	
  }  
  
  private static void getCalculationsResults(PublicAPI tools, ClipboardPage output) {
  	ReportLLC llc = new ReportLLC.CalcListLLC(tools);
  	llc.listFor(output, false);
  }  
  
  /**
   * Produces association and index rows for the report class, then one Join folder per entry in
   * .pyJoinInfo. The search path runs this on a scratch page to learn which related items to drill
   * into.
   */
  private static void getRelatedResults(PublicAPI tools, ClipboardPage output, ClipboardPage rdPage) {

  	// Do associations & index
  	boolean useImplementationClass = rdPage.getPage(".pyUI").getPage(".pySource").getBoolean(".pyUseImplementationClass");  					    	
		String className = ((PegaAPI)tools).getWorkPoolOrImplClass(rdPage.getString(".pyClassName"), useImplementationClass);

    ArrayList<ReportLLC> llcs = new ArrayList<ReportLLC>();
    llcs.add(new ReportLLC.AsscListLLC(tools, className));
    llcs.add(new ReportLLC.IndexListLLC(tools, className));
    
    for (ReportLLC llc : llcs) {    			
    	llc.listFor(output, true);    		
    }
  	
  	// Add joins to results
    ClipboardProperty cpResults = output.getProperty(".pxResults");
  	ClipboardProperty cpJoinResults = rdPage.getPage(".pyUI").getPage(".pySource").getProperty(".pyJoinInfo");
  	Iterator<ClipboardProperty> iterJoinResults = cpJoinResults.iterator();
  	while (iterJoinResults.hasNext()) {
  		ClipboardProperty cpProp = iterJoinResults.next();
			ClipboardPage pgProp = cpProp.getPageValue();
	    // size+1 appends the folder after every row added so far, including the association and
	    // index rows.
	    int cnt = cpResults.size();	
	  	ClipboardPage pgRow = cpResults.getPageValue(cnt+1);
	  	String jClass = pgProp.getString(".pyJoinClassName");
		  String jLabel = tools.getDictionary().fromDefinition(jClass, "pyLabel");
	  	pgRow.putString(".pxObjClass", "Data-Report-ExplorerNode");
	  	pgRow.putString(".pyLabel", tools.getLocalizedTextForString("pyCaption", jLabel));
	  	pgRow.putString(".pyType", "Folder");
	  	pgRow.putString(".pyDataType", "Join");
	  	// The join prefix goes into both .pyPrefix and .pyPropertyName, so selecting the folder
	  	// yields a "join" request whose value is that prefix.
	  	pgRow.putString(".pyPrefix", pgProp.getString(".pyPrefix"));  	
	  	pgRow.putString(".pyPropertyName", pgProp.getString(".pyPrefix"));
	  	pgRow.putString(".pyClassName", jClass);
	  }  																			

  }  

  /**
   * The flags pick the listers: "search" uses both related data and calculations,
   * "searchrestricted" drops related data, and "searchnocalc" drops calculations. Matching is a
   * case-insensitive substring test on each row's label.
   */
  private static void getSearchResults(PublicAPI tools, ClipboardPage output, ClipboardPage rdPage, String value, boolean includeRelated, boolean includeCalc, String dataType) {
  	value = value.toLowerCase();
  	
  	boolean useImplementationClass = rdPage.getPage(".pyUI").getPage(".pySource").getBoolean(".pyUseImplementationClass");  					    	
		String className = ((PegaAPI)tools).getWorkPoolOrImplClass(rdPage.getString(".pyClassName"), useImplementationClass);
		String classLabel = tools.getDictionary().fromDefinition(className, "pyLabel");
  	
    // LLC 1: Look in fields
    ArrayList<ReportLLC> llcs = new ArrayList<ReportLLC>();
    ReportLLC r = new ReportLLC.PropListLLC(tools, className, classLabel);
    r.setIgnoreCacheForRead(true);
    llcs.add(r);
    
    // LLC 2: Look in calculations
    if (includeCalc) {
    	llcs.add(new ReportLLC.CalcListLLC(tools));
    }
    
    // LLC 3,4,5: Look in related data
    if (includeRelated) {
	    // Related rows are built on a separate scratch page so they only drive which single
	    // listers are added and never appear in output themselves.
	    ClipboardPage pgRelated = tools.createPage("Code-Pega-List", "ReportExplorerRelatedTemp");
	    getRelatedResults(tools, pgRelated, rdPage);
	    ClipboardProperty cpRelated = pgRelated.getProperty(".pxResults");
	    Iterator<ClipboardProperty> it = cpRelated.iterator();
	    while (it.hasNext()) {
	    	ClipboardPage pgR = it.next().getPageValue();
	    	String type = pgR.getString(".pyDataType").toLowerCase();
	    	if ("association".equals(type)) {
	    		llcs.add(new ReportLLC.SingleAsscLLC(tools, pgR.getString(".pyClassName"), pgR.getString(".pyPropertyName"), pgR.getString(".pyLabel")));
	    	} else if ("index".equals(type)) {
	    		// Unlike the association lister, the index lister also gets the report's own class
	    		// next to the related row's class.
	    		llcs.add(new ReportLLC.SingleIndexLLC(tools, pgR.getString(".pyClassName"), className, pgR.getString(".pyPropertyName"), pgR.getString(".pyLabel")));
	    	} else if ("join".equals(type)) {
	    		classLabel = tools.getDictionary().fromDefinition(pgR.getString(".pyClassName"), "pyLabel");
	    		llcs.add(new ReportLLC.SingleJoinLLC(tools, pgR.getString(".pyClassName"), pgR.getString(".pyPrefix"), classLabel));	    			
	    	}
	    }
    }
        
    for (ReportLLC llc : llcs) {    			
    	llc.listFor(output, true);    		
    }
 
    // Now weed out the non-matching results
    ClipboardProperty cpResults = output.getProperty(".pxResults");
    int size = cpResults.size();
    
    if (dataType==null) {
    	dataType = "";
    } else {
    	// Spaces are removed as well as case, so "Date Time" and "datetime" compare equal.
    	dataType = dataType.toLowerCase().replaceAll(" ", "");
    }
    boolean checkDT = (dataType!=null && !dataType.isEmpty());
   
    // Walks from the end so that removing row i never shifts a row not yet visited. For example,
    // with 5 rows, removing row 3 moves rows 4 and 5, which have already been checked.
    for (int i = size; i > 0; i--) {
    	ClipboardPage pg = cpResults.getPageValue(i);
    	String label = pg.getString(".pyLabel").toLowerCase();
    	String dt = pg.getString(".pyDataType").toLowerCase().replaceAll(" ", "");
    	// A row with an empty data type passes the type test and is judged only by its label. An
    	// empty search value is contained in every label, so it keeps every row that passes the
    	// type test.
    	if (checkDT && !dt.isEmpty() && !dt.equals(dataType)) {
    		cpResults.remove(i);
    	} else if (!label.contains(value)) {
    		cpResults.remove(i);
    	} else {
    		// Surviving rows are flagged selected; removed rows are gone from the list entirely.
    		pg.putString(".pySelected", "true");
    	}
    		
    	
    }

  }
  
  public static void addMarkerToTrail (PublicAPI tools) {
  	String explorerPage = tools.getParamValue("ExplorerPage");
  	// Uses the page named by ExplorerPage if given, otherwise the primary page; a page that cannot
  	// be found ends the call in the next method without a change.
  	ClipboardPage explorer =  explorerPage!=null && explorerPage.length()!=0 ? tools.findPage(explorerPage, null) : tools.getPrimaryPage();
  	addMarkerToTrail(tools, explorer);
  }
  
  public static void addMarkerToTrail (PublicAPI tools, ClipboardPage output) {
  	if (output==null) { return; }
  	
  	String sType = output.getString(".pyType").toLowerCase();
  	
  	String sBackLabel = tools.getParamValue("ForceLabelTo");
  	// The label is set before the snapshot is taken, so the pushed marker carries the back label
  	// and its refreshed count.
  	setBackLabel(tools, output, sBackLabel);

    // Scratch page that holds the snapshot of the explorer's current state, taken through
    // copyTrailDataToPage.
    ClipboardPage pgMarker = tools.createPage("Data-Report-Explorer", "DRETemp");
    copyTrailDataToPage(output, pgMarker);

    ClipboardProperty cpTrail = output.getProperty(".pyTrail");
    // After the cut the trail is [first entry, new marker], so consecutive searches never stack
    // up.
    if ("search".equals(sType) || "searchrestricted".equals(sType)) {
    	// A search keeps the trail at one level below the top
    	removeOtherTrails(cpTrail);
    }
    cpTrail.add(pgMarker);
    
    // The named scratch page is dropped from the clipboard once it has been added to the trail.
    pgMarker.removeFromClipboard();
  }
  
  public static void removeOtherTrails(ClipboardProperty trail) {
  	int count = trail.size(); 
  	// Always removes position 2, because each removal shifts the next entry into it. For a trail
  	// of 4, three removals leave only entry 1; a trail of 0 or 1 is left unchanged.
  	for (int i = 2; i <= count; i++) {
  		trail.remove(2);
  	}
  }
  
  public static void goBackToPreviousMarker (PublicAPI tools) {
  	String explorerPage = tools.getParamValue("ExplorerPage");	
  	// Without an ExplorerPage parameter, the D_pxReport_Explorer page is used.
  	ClipboardPage explorer = explorerPage!=null && explorerPage.length()!=0 ? tools.findPage(explorerPage) : tools.findPage("D_pxReport_Explorer");

  	goBackToPreviousMarker(explorer);
  }
  
  public static void goBackToPreviousMarker (ClipboardPage output) {
  	// Restore the previous marker and drop the last one from the trail
  	ClipboardProperty cpTrail = output.getProperty(".pyTrail");
  	
  	// A trail of one entry or none has nothing to return to, so the call fails instead of emptying
  	// it.
  	if (cpTrail.size() <= 1) {
  		throw new PRRuntimeException("Not able to return back when already at the top level of the Data Explorer");
  	}
  	
  	// Copies the entry before the last into the explorer page, then removes the last entry. For a
  	// trail of 3, entry 2 is restored and 2 entries remain.
  	copyTrailDataToPage(cpTrail.getPageValue(cpTrail.size()-1), output);
  	cpTrail.remove(cpTrail.size());
  }

  /**
   * Only these six text fields travel between the explorer page and trail entries; .pyValue and
   * .pyReportPage are not copied.
   */
  public static void copyTrailDataToPage (ClipboardPage original, ClipboardPage newpage) {
  	newpage.putString(".pySearchText", original.getString(".pySearchText"));
    newpage.putString(".pyFieldText", original.getString(".pyFieldText"));
    newpage.putString(".pyClassName", original.getString(".pyClassName"));
    newpage.putString(".pyLabel", original.getString(".pyLabel"));
    newpage.putString(".pyType", original.getString(".pyType"));  	
    newpage.putString(".pyCount", original.getString(".pyCount"));    
  }
  
  public static void setBackLabel (PublicAPI tools, ClipboardPage output, String backlabel) {
  	String sType = output.getString(".pyType").toLowerCase();
  	// Find out what type of going back this results in
  	if (backlabel.length() > 0 ) {
  		output.putString(".pyLabel", backlabel);
  	} else if ("columns".equals(sType) || "filters".equals(sType)) {
  		output.putString(".pyLabel", "");
  	} else if (sType.startsWith("search")) {
  		output.putString(".pyLabel", "Search results");
  	} else if (sType.startsWith("fields")) {
  		output.putString(".pyLabel", "Fields");
  	} else if ("related".equals(sType)) {
  		output.putString(".pyLabel", "Related");
  	} else if ("association".equals(sType) || "index".equals(sType) || "join".equals(sType)) {
  		// For drill-down types the label is the value that was opened, such as the join prefix or
  		// the association name.
  		output.putString(".pyLabel", output.getString(".pyValue"));
  	} else if ("calculations".equals(sType)) {
  		output.putString(".pyLabel", "Calculations");
  	} else {
  		output.putString(".pyLabel", "Back");
  	}
  	
  	setResultsCountForBackLabel(tools, output, "D_pxReport_ExplorerResults");
  }
  
  /**
   * Looks up the named page with the explorer's Type, Value and ReportPage as parameters, and
   * copies that page's .pxResultCount into .pyCount, so the back link shows how many rows it leads
   * to.
   */
  public static void setResultsCountForBackLabel(PublicAPI tools, ClipboardPage output, String nameOfPage) {
  	ParameterPage params = new ParameterPage();
  	params.putParamValue("Type", output.getString(".pyType"));
  	params.putParamValue("Value", output.getString(".pyValue"));
  	params.putParamValue("ReportPage", output.getString(".pyReportPage"));  	
  	ClipboardPage pgResults = tools.findPage(nameOfPage, params);
  	output.putString(".pyCount", pgResults.getString(".pxResultCount"));
  }
  
  
  
}
