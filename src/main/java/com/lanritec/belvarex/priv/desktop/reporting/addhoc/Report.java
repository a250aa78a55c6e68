/*
 * Static helpers that read and edit a report-definition clipboard page. They find the report page
 * from a step page or a named page, toggle display flags such as summary group headings and actual
 * versus simulated data, and renumber column sort and group orders. They also register data-access
 * prefixes (associations, declared indexes, joins, pages) on the report. Most edits work on the
 * field list at .pyUI.pyBody.pyUIFields, and setHideGroupHeadings ends by calling
 * cleanupColumnSorting so the sort and group numbering match the new field order.
 * addDataAccessPrefix tries each prefix kind in turn and treats a thrown exception as "not this
 * kind".
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Raw collections in cleanupColumnSorting and the untyped iterators elsewhere would otherwise
 * produce compiler warnings.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Report {
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Software Ltd.";
	// Registers the module id string with ModuleVersion when the class loads and keeps the
	// returned value.
	public static final String VERSION = ModuleVersion.register("$Id: Report.java 0 2019-10-10 14:59:43Z - $");

	private static final LogHelper oLog = new LogHelper(Report.class);


	// Compares case-sensitively, so only the exact string "true" in .pyContent.pxIsSummary counts
	// as a summary report; an empty value gives false.
	public static boolean isSummary(ClipboardPage rd) {
		String sIsSummary = rd.getPage(".pyContent").getString(".pxIsSummary");
		return "true".equals(sIsSummary);
	}

	
	
	// Deletes the cached D_pxReport_Columns instance whose parameters match this report page and
	// type. If no declarative page utilities are available, nothing is deleted.
	public static void clearColumnsPage(PegaAPI pega, String reportPage, String type){
		ParameterPage pgParams = new ParameterPage();
		pgParams.putString("ReportPage", reportPage);
		pgParams.putString("Type", type);
		if(pega.getDeclarativePageUtils() != null){
			pega.getDeclarativePageUtils().deleteDeclarativePageInstance("D_pxReport_Columns", pgParams);
		}
	}
	
	// Same as the two-argument form, but the IncludePlaceholder parameter is part of the match, so
	// only the instance built with that flag value is removed.
	public static void clearColumnsPage(PegaAPI pega, String reportPage, String type, String includePlaceholder){
		ParameterPage pgParams = new ParameterPage();
		pgParams.putString("ReportPage", reportPage);
		pgParams.putString("Type", type);	
		pgParams.putString("IncludePlaceholder", includePlaceholder);		
		if(pega.getDeclarativePageUtils() != null){
			pega.getDeclarativePageUtils().deleteDeclarativePageInstance("D_pxReport_Columns", pgParams);
		}
	}

	// Removes the single D_pxReport_Filters instance keyed by report page and placeholder flag.
	// Unlike clearColumnsPage, it does not test the utilities for null first.
	public static void clearFiltersPage(PegaAPI pega, String reportPage, String includePlaceholder) {
		ParameterPage pgParams = new ParameterPage();
		pgParams.putString("ReportPage", reportPage);
		pgParams.putString("IncludePlaceholder", includePlaceholder);
		pega.getDeclarativePageUtils().deleteDeclarativePageInstance("D_pxReport_Filters", pgParams);
	}
	
	// Drops every D_pxReport_Filters instance, whatever parameters it was built with.
	public static void expireFiltersPages(PegaAPI pega) {
		pega.getDeclarativePageUtils().deleteAllInstancesOfDeclarativePage("D_pxReport_Filters");
	}
	

	// Walks up the parent chain until it reaches a page whose class starts with the
	// report-definition class or is exactly Code-Pega-List. A report-definition page is returned
	// itself, and a list page gives its embedded .pyReportDefinition. It returns null for null
	// input or when it runs out of parents.
	public static ClipboardPage determineReportPage(ClipboardPage primaryPage) {
		if (primaryPage == null) {
			return null;
		}
		
		String objClass = primaryPage.getString(".pxObjClass");
		// The loop stops on the first matching ancestor, so an inner report definition wins over
		// an outer one.
		while (!objClass.startsWith("Rule-Obj-Report-Definition") && !objClass.equals("Code-Pega-List")) {
			primaryPage = primaryPage.getParentPage();
			if (primaryPage == null) {
				return null;
			}
			objClass = primaryPage.getString(".pxObjClass");
		}
		if (objClass.startsWith("Rule-Obj-Report-Definition")) {
			return primaryPage;
		}

		return primaryPage.getPage(".pyReportDefinition");
	}
	

	// pageName chooses the start page. Null or empty means the primary page, ".pyX" means an
	// embedded page of the primary page, "Top.pyX" means a top-level page found by name and then
	// its embedded page, and "Top" means that top-level page. The result is then resolved with the
	// one-argument form.
	public static ClipboardPage determineReportPage(PublicAPI tools, ClipboardPage primaryPage, String pageName) {
		if (pageName == null || pageName.isEmpty()) {
			return determineReportPage(primaryPage);
		}
		if (pageName.startsWith(".")) {
			if (primaryPage == null) {
				return null;
			}
			return determineReportPage(primaryPage.getPage(pageName));
		}
		int ix = pageName.indexOf(".");
		if (ix > -1) {
			// For "Top.pyX", ix is 3, so findPage gets "Top" and substring(ix) keeps the leading
			// dot, giving ".pyX" for getPage.
			primaryPage = tools.findPage(pageName.substring(0, ix));
			if (primaryPage == null) {
				return null;
			}
			return determineReportPage(primaryPage.getPage(pageName.substring(ix)));
		}

		return determineReportPage(tools.findPage(pageName));
	}

	
	
	// Reads the report from the step page, or from the page named by the ReportPage parameter. Any
	// UseActual value other than the exact string "false", including a missing one, selects actual
	// data.
	public static void setReportEditModeActualData(PublicAPI tools) {	
		ClipboardPage rdPage = determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
		boolean actual = !"false".equals(tools.getParamValue("UseActual"));
		setReportEditModeActualData(rdPage, actual);
	}
	
	// Precondition: .pzReportDesignMode must be "true" in any letter case, or a PRRuntimeException
	// is thrown before anything is written. The flag is stored as the text "true" or "false".
	public static void setReportEditModeActualData(ClipboardPage rd, boolean actual) {
		if (!"true".equalsIgnoreCase(rd.getString(".pzReportDesignMode"))) {
			throw new PRRuntimeException("cannot toggle actual/simulated data unless report is in edit mode");
		}
		ClipboardPage userInterations = rd.getPage(".pyUI").getPage(".pyUserInteractions");
		userInterations.putString(".pzRunTimeActualResults", actual + "");
	}


	public static void setHideGroupHeadings(PublicAPI tools) {	
		ClipboardPage rdPage = determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
		// Reads the Hide parameter as a boolean from the current parameter page.
		boolean bHide = tools.getParameterPage().getAsBoolean("Hide");
		setHideGroupHeadings(rdPage, bHide);
	}


	// Only allowed on summary reports. It always writes the spreadsheet style and the opposite
	// expand-all flag, and reorders fields only when the hidden state actually changes.
	public static void setHideGroupHeadings(ClipboardPage rd, boolean hide) {
		if (!isSummary(rd)) {
			throw new PRRuntimeException("cannot toggle set the group heading unless the report is a summary report");
		}
		
		ClipboardPage pgUI = rd.getPage(".pyUI");
		ClipboardPage pgBody = pgUI.getPage(".pyBody");
		ClipboardPage pgInterations = pgUI.getPage(".pyUserInteractions");
		// The previous state must be read before the put below overwrites it; otherwise the
		// no-change test could never see a change.
		boolean wasHidden = "true".equals(pgBody.getString(".pySpreadSheetStyle"));
		pgBody.putString(".pySpreadSheetStyle", String.valueOf(hide));
		pgInterations.putString(".pyExpandAllGroupBy", String.valueOf(!hide));

		// Returning here skips the field reordering and the sort cleanup when the state is
		// unchanged. The two flags above have still been rewritten.
		if (hide == wasHidden) {
			return;
		}

		
		// only group-by columns show in the group-by section and we want to keep them in the same order
		// TreeMap will sort the keys (which are the sort index) in ascending order.
		TreeMap<Integer,ClipboardPage> pages = new TreeMap<Integer, ClipboardPage>();  

		int index = 0;
		// Aggregate columns get keys 901, 902 and so on in list order, which keeps them after
		// group-by columns whose sort orders are below 901.
		int aggIndex = 900;
		Iterator<ClipboardProperty> it = pgBody.getProperty(".pyUIFields").iterator();
		while (it.hasNext()) {
			ClipboardPage pgField = it.next().getPageValue();
			if (pgField.getString(".pyFunction").isEmpty()) {     // group-by column
				// Example of hiding: group-by A with sort order 2, aggregate S, and group-by B
				// with sort order 1 give {1:B, 2:A, 901:S}. The list is rebuilt as B, A, S.
				if (hide) {
					pages.put(pgField.getInteger(".pySortOrder"), pgField);
					
				} else {
					// When headings are shown again, group-by columns are numbered 1, 2, 3 in
					// their current list order, and aggregates lose their sort order and sort
					// type.
					index++;
					pgField.putString(".pySortOrder", ""+index);
				}
			} else {
				aggIndex++;
				if (!hide) {
					pgField.putString(".pySortOrder", "");
					pgField.putString(".pySortType", "");
				}
				pages.put(aggIndex, pgField);
			}
		}
		if (hide) {
			// The field list is emptied and then refilled in key order; this only happens when
			// hiding.
			pgBody.remove(".pyUIFields");
			ClipboardProperty uiFields = pgBody.getProperty(".pyUIFields");
			for (ClipboardPage pg : pages.values()) {
				uiFields.add(pg);
			}
		}

		// Run in both directions so group order, sort order and the summary flags are recomputed
		// from the field list as it now stands.
		cleanupColumnSorting(rd);
	}
	
	// Recomputes .pyGroupOrder, .pySortOrder and .pySortType for every UI field and sets the
	// summary flags on .pyContent and .pyUI. Group-by columns (empty .pyFunction) are ranked by
	// their sort order. Aggregates and any overflow group-by columns are then numbered after them.
	// Fields are addressed by their position in the list, counted from 1 as iTemp does.
	public static void cleanupColumnSorting(ClipboardPage rd) {
        ClipboardPage pgUi = rd.getPage(".pyUI");
        ClipboardPage pg_pyBody = pgUi.getPage(".pyBody");
        ClipboardPage pgContent = rd.getPage(".pyContent");
        
        // hmGroups maps a sort order to the 1-based positions of group-by fields that share it,
        // and hmCombo does the same for aggregates. Entries built in the second pass store 900
        // plus the position.
        int aggCnt = 0;
        int grpCnt = 0;
        TreeMap hmGroups = new TreeMap();
        HashMap hmCombo = new HashMap();
        ClipboardPage pg_UIFields=null;
        ClipboardProperty UIFields = pg_pyBody.getProperty(".pyUIFields");
        Iterator itr_fields = UIFields.iterator();
        int iTemp = 0;
        List list = new ArrayList();
        while(itr_fields.hasNext()) {
        	ClipboardProperty cp_aResult = (ClipboardProperty) itr_fields.next();
        	ClipboardPage pg_aResult = cp_aResult.getPageValue();
        	// Every group order is cleared first, so fields not revisited below end up with an
        	// empty group order.
        	pg_aResult.putString(".pyGroupOrder", "");
        	String strOrder = pg_aResult.getString(".pySortOrder");
        	String strFunction = pg_aResult.getString(".pyFunction");
        	String strType = pg_aResult.getString(".pySortType");

        	// A group-by column with a sort type but no order is placed near the end (998). One
        	// with an order but no type is treated as ascending. These two changes are local and
        	// only affect the ranking.
        	if (strFunction.equals("") && !strType.equals("") && strOrder.equals("")) 
        		strOrder = "998";
        	if (strFunction.equals("") && strType.equals("") && !strOrder.equals("")) 
        		strType = "ASC";
        	iTemp++;
            if(!pg_aResult.getString(".pyFunction").equals("")) {
                aggCnt++;
                // Aggregates without a sort order are not put in hmCombo, so the final pass does
                // not renumber them.
                if (!strOrder.equals("")) {
                    Integer IntOrder = new Integer(strOrder);
                    if (!hmCombo.containsKey(IntOrder)) {
                        list = new ArrayList();
                        list.add(new Integer(iTemp));
                        Collections.sort(list);
                    }
                    else {
                        list = (List)hmCombo.get(IntOrder);
                        list.add(new Integer(iTemp));
                        Collections.sort(list);
                    }
                    hmCombo.put(IntOrder, list);
                }
            }
            else {
                // An unsorted group-by column gets order 999, which ranks it after every sorted
                // one.
                if (strOrder.equals(""))
                    strOrder = "999";
                Integer IntOrder = new Integer(strOrder);
                if (!hmGroups.containsKey(IntOrder)) {
                    list = new ArrayList();
                    list.add(new Integer(iTemp));
                    Collections.sort(list);
                }
                else {
                    list = (List)hmGroups.get(IntOrder);
                    list.add(new Integer(iTemp));
                    Collections.sort(list);
                }
                hmGroups.put(IntOrder, list);
                
                grpCnt++;
            }
        }
        // The report is a summary report exactly when at least one field has an aggregate
        // function.
        if (aggCnt == 0){
            pgContent.putString(".pxIsSummary", "false");
            pgUi.putString(".pzIsSummary", "false");
        }else{
            pgContent.putString(".pxIsSummary", "true");
            pgUi.putString(".pzIsSummary", "true");
        }
        SortedSet sortedset = new TreeSet(hmGroups.keySet());
        Iterator it_sorted = sortedset.iterator();
        // iSortOrder is the next number to hand out. It grows by one for each group-by field that
        // gets a group order.
        int iSortOrder = 1;
        while(it_sorted.hasNext()) {
            Integer IntTemp = (Integer)it_sorted.next();
            
            List list_temp = (List)hmGroups.get(IntTemp);
            for (int j=0;j<list_temp.size();j++) {
                int iOrder = IntTemp.intValue();
                // unsorted group-by columns are skipped when there are no aggregates
                if (aggCnt != 0 || iOrder != 999) {
                    Integer IntIndex = (Integer)list_temp.get(j);
                    int iIndex = IntIndex.intValue();
                    pg_UIFields = UIFields.getPageValue(iIndex);

                    if (pg_UIFields != null) {
                    	if (aggCnt > 0) {
                    		pg_UIFields.putString(".pyGroupOrder", ""+iSortOrder);
                            // With aggregates, every group-by column but the last numbered one
                            // gets a sort order below grpCnt. The last is pushed into hmCombo to
                            // be numbered with the aggregates.
                            if (iSortOrder < grpCnt) {
                                pg_UIFields.putString(".pySortOrder", "" + iSortOrder);
                                if (pg_UIFields.getString(".pySortType").equals(""))
                                    pg_UIFields.putString(".pySortType", "ASC");
                            }
                            else {
                                // Example: group-by at position 1 with order "2", group-by at
                                // position 2 unsorted, and a sum at position 3 with no order.
                                // Position 1 gets group and sort order 1, and position 2 gets
                                // group order 2 and goes into hmCombo as {999:[902]}.
                                String strOrder = pg_UIFields.getString(".pySortOrder");
                                if (strOrder.equals(""))
                                    strOrder = "999";
                                Integer IntOrder = new Integer(strOrder);
                                if (!hmCombo.containsKey(IntOrder)) {
                                    list = new ArrayList();
                                    list.add(new Integer(900+iIndex));
                                    Collections.sort(list);
                                }
                                else {
                                    list = (List)hmCombo.get(IntOrder);
                                    list.add(new Integer(900+iIndex));
                                    Collections.sort(list);
                                }
                                hmCombo.put(IntOrder, list);
                            }
                        }
                        else {
                            pg_UIFields.putString(".pySortOrder", "" + iSortOrder);
                            if (pg_UIFields.getString(".pySortType").length() == 0)
                                pg_UIFields.putString(".pySortType", "ASC");
                        }
                        iSortOrder++;
                    }
                }
            }
        }
        sortedset = new TreeSet(hmCombo.keySet());
        it_sorted = sortedset.iterator();
        // Steps back one, so the first combo entry reuses the number of the last group-by slot. In
        // the example above, 3 becomes 2 and position 2 gets sort order 2.
        if (iSortOrder > 1)
            iSortOrder--;
        while(it_sorted.hasNext()) {
            Integer IntTemp = (Integer)it_sorted.next();
            List list_temp = (List)hmCombo.get(IntTemp);
            for (int j=0;j<list_temp.size();j++) {
                Integer IntIndex = (Integer)list_temp.get(j);
                int iIndex = IntIndex.intValue();
                // Removes the 900 offset added in the group pass, so the entry points back to its
                // 1-based list position.
                if (iIndex > 900)
                    iIndex -= 900;
                pg_UIFields = UIFields.getPageValue(iIndex);
                if (pg_UIFields != null) {
                	pg_UIFields.putString(".pySortOrder", "" + iSortOrder);
                    if (pg_UIFields.getString(".pySortType").equals(""))
                        pg_UIFields.putString(".pySortType", "ASC");
                }
                iSortOrder++;
            }
        }
	}

	// Makes sure .pyPagesAndClasses maps prefix to className. If the same prefix already maps to
	// another class, it throws "Duplicate page found". If the pair already exists, nothing
	// changes.
	public static void addPrefixToPagesAndClasses(PublicAPI tools, ClipboardPage rdPage, String prefix, String className) {

		ClipboardProperty propPAC = rdPage.getProperty(".pyPagesAndClasses");
		Iterator iterPages = propPAC.iterator();
		boolean bNeedToAdd = true;
		while (iterPages.hasNext()) {
			ClipboardPage page = ((ClipboardProperty)
				iterPages.next()).getPageValue();
			String sPageClass = page.getString(".pyPagesAndClassesClass");
			String sPageName = page.getString(".pyPagesAndClassesPage");
			if (className.equals(sPageClass)) {
				if (prefix.equals(sPageName)) {
					bNeedToAdd = false;
				}
			} else {
				if (prefix.equals(sPageName)) {
					throw new PRRuntimeException("Duplicate page found");
				}
			}
		}

		if (bNeedToAdd) {
			// Builds a new entry, appends it, and then runs the pzUpgradePageReferences activity
			// with the report page as step page and the current parameters. After that, the
			// standalone page made by createPage is removed from the clipboard.
			ClipboardPage pgNew = tools.createPage("Embed-PagesAndClasses", "");
			pgNew.putString(".pyPagesAndClassesClass", className);
			pgNew.putString(".pyPagesAndClassesPage", prefix);
			propPAC.add(pgNew);

			HashStringMap hsmKeys = new HashStringMap();
			hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
			hsmKeys.putString("pyActivityName", "pzUpgradePageReferences");
			tools.doActivity(hsmKeys, rdPage, tools.getParameterPage());
			pgNew.removeFromClipboard();
		}
	}

	// Looks the prefix up in .pyUI.pySource.pyJoinInfo and returns that join's class name. It
	// throws when there is no match, which addDataAccessPrefix relies on.
	public static String getJoinPrefix(PublicAPI tools, ClipboardPage rdPage,
			String prefix) {

		ClipboardProperty cbpIndexes = rdPage
				.getPage(".pyUI")
				.getPage(".pySource")
				.getProperty(".pyJoinInfo");
		Iterator<ClipboardProperty> itr = cbpIndexes.iterator();
		while (itr.hasNext()) {
			ClipboardPage pgIndex = itr.next().getPageValue();
			String sPrefix = pgIndex.getString(".pyPrefix");
			if (prefix.equals(sPrefix)) {
				return pgIndex.getString(".pyJoinClassName");
			}
		}

		throw new PRRuntimeException("did not find join with prfix " + prefix);
	}

	// If an index entry with indexName already exists, its stored prefix is returned (the last
	// match wins) and the prefix argument is ignored. Otherwise the prefix is first registered in
	// pages and classes, which can throw, and then a new index info entry is appended.
	public static String getDeclareIndexPrefix(PublicAPI tools,
			ClipboardPage rdPage, String prefix, String indexName,
			String indexClass, String indexType) {
		ClipboardProperty cbpIndexes = rdPage
				.getPage(".pyUI")
				.getPage(".pySource")
				.getProperty(".pyIndexInfo");
		Iterator iterIndexes = cbpIndexes.iterator();
		boolean bNewDeclareIndex = true;
		while (iterIndexes.hasNext()) {
			ClipboardPage pgIndex = ((ClipboardProperty) iterIndexes.next())
					.getPageValue();
			String sIndexName = pgIndex.getString(".pyIndexName");
			String sPrefix = pgIndex.getString(".pyPrefix");
			if (indexName.equals(sIndexName)) {
				bNewDeclareIndex = false;
				prefix = sPrefix;
			}
		}

		if (bNewDeclareIndex) {
			addPrefixToPagesAndClasses(tools, rdPage, prefix, indexClass);
			ClipboardPage pgNew = tools.createPage("Embed-ReportIndexInfo", "");
			pgNew.putString(".pyIndexName", indexName);
			pgNew.putString(".pyIndexType", indexType);
			pgNew.putString(".pyIndexClassName", indexClass);
			pgNew.putString(".pyPrefix", prefix);
			cbpIndexes.add(pgNew);
			pgNew.removeFromClipboard();
		}

		return prefix;
	}

	// Returns at once when some index entry already uses this prefix. Otherwise it opens the
	// Rule-Declare-Index keyed by the report's class with the prefix as purpose, and registers it
	// with the prefix as both prefix and index name, the rule's class-to-write as class, and type
	// INNER.
	public static String addDeclareIndexPrefix(PublicAPI tools,
			ClipboardPage rdPage, String prefix) {

		ClipboardProperty cbpIndexes = rdPage
				.getPage(".pyUI")
				.getPage(".pySource")
				.getProperty(".pyIndexInfo");
		Iterator iterIndexes = cbpIndexes.iterator();
		while (iterIndexes.hasNext()) {
			ClipboardPage pgIndex = ((ClipboardProperty) iterIndexes.next())
					.getPageValue();
			String sPrefix = pgIndex.getString(".pyPrefix");
			if (prefix.equals(sPrefix)) {
				return sPrefix;
			}
		}

		String className = "";
		String indexType = "INNER";
		HashStringMap smKeys = new HashStringMap();
		smKeys.putString("pxObjClass", "Rule-Declare-Index");
		smKeys.putString("pyClassName", rdPage.getString(".pyClassName"));
		smKeys.putString("pyPurpose", prefix);
		try {
			// A missing rule or a database failure both become a PRRuntimeException, which the
			// caller in addDataAccessPrefix treats as "not an index".
			ClipboardPage temp = tools.getDatabase().open(smKeys, false);
			if (temp == null) {
				throw new PRRuntimeException(
						"null page after opening Rule-Declare-Index " + prefix);
			}
			className = temp.getString(".pyClassToWrite");
		} catch (DatabaseException e) {
			throw new PRRuntimeException(
					"exception opening Rule-Declare-Index " + prefix, e);
		}

		return getDeclareIndexPrefix(tools, rdPage, prefix, prefix, className,
				indexType);

	}

	// Always opens the Rule-Obj-Association first, so an unknown prefix throws even if the report
	// already lists it. Returns the associated class, and appends an association entry only when
	// no entry has both this class and this purpose.
	public static String addAssociationPrefix(PublicAPI tools,
			ClipboardPage rdPage, String prefix) {

		String className = "";
		HashStringMap smKeys = new HashStringMap();
		smKeys.putString("pxObjClass", "Rule-Obj-Association");
		smKeys.putString("pyClassName", rdPage.getString(".pyClassName"));
		smKeys.putString("pyPurpose", prefix);
		try {
			ClipboardPage temp = tools.getDatabase().open(smKeys, false);
			if (temp == null) {
				throw new PRRuntimeException(
						"null page after opening Rule-Obj-Association "
								+ prefix);
			}
			className = temp.getString(".pyAccessToClass");
		} catch (DatabaseException e) {
			throw new PRRuntimeException(
					"exception opening Rule-Obj-Association " + prefix, e);
		}

		ClipboardProperty cbpAssocs = rdPage
				.getPage(".pyUI")
				.getPage(".pySource")
				.getProperty(".pyAssociations");
		Iterator iterAssocs = cbpAssocs.iterator();
		boolean bNewAssociation = true;
		while (iterAssocs.hasNext()) {
			ClipboardPage pgAssoc = ((ClipboardProperty) iterAssocs.next())
					.getPageValue();
			String sClassName = pgAssoc.getString(".pyAssociatedClass");
			String sPrefix = pgAssoc.getString(".pyPurpose");
			// Both class and purpose must match; the same purpose pointing at another class is
			// treated as a new association.
			if (className.equals(sClassName) && prefix.equals(sPrefix)) {
				bNewAssociation = false;
			}
		}
		if (bNewAssociation) {
			addPrefixToPagesAndClasses(tools, rdPage, prefix, className);
			ClipboardPage pgNew = tools.createPage("Embed-ReportAssociation", "");
			pgNew.putString(".pyAssociatedClass", className);
			pgNew.putString(".pyClassName", rdPage.getString(".pyClassName"));
			pgNew.putString(".pyPurpose", prefix);
			cbpAssocs.add(pgNew);
			pgNew.removeFromClipboard();
		}

		return className;

	}

	// Classifies a value and returns {kind, prefix, property}. Examples: "@@x" gives calculation,
	// "Total" gives constant, ".pyLabel" gives property with "pyLabel", and "param.Foo" gives
	// parameter with prefix "Param". For "P.Q", association, declared index, join and existing
	// pages are tried in that order, and constant is the fallback.
	public static String[] addDataAccessPrefix(PublicAPI tools, ClipboardPage rd, String value) {
		if (value.startsWith("@@")) {
			return new String[] { "calculation", "", value };
		}

		int dotIndex = value.indexOf(".");
		if (dotIndex == -1) {
			return new String[] { "constant", "", value };
		}
		if (dotIndex == 0) {
			return new String[] { "property", "", value.substring(1) };
		}
		String prefix = value.substring(0, dotIndex);
		String prop = value.substring(dotIndex + 1);
		// The check ignores letter case, but the returned prefix is always spelled "Param".
		if ("param".equalsIgnoreCase(prefix)) {
			return new String[] { "parameter", "Param", prop };
		}

		try {
			// The association and index attempts change the report when they succeed, by adding
			// entries to pages and classes and to the source lists.
			addAssociationPrefix(tools, rd, prefix);
			return new String[] { "association", prefix, prop };
		} catch(Throwable t){
			try {
				// The index form returns the stored prefix, which can differ from the typed one
				// when the index already exists under another prefix.
				String ixPrefix = addDeclareIndexPrefix(tools, rd, prefix);
				return new String[] { "index", ixPrefix, prop };
			} catch (Throwable t2) {
				try {
					getJoinPrefix(tools, rd, prefix);
					return new String[] { "join", prefix, prop };
				} catch (Throwable t3) {

					// check for pages perhaps it is a declare page
					ClipboardProperty propPAC = rd.getProperty(".pyPagesAndClasses");
					Iterator iterPages = propPAC.iterator();
					while(iterPages.hasNext()) {
						ClipboardPage page = ((ClipboardProperty) iterPages.next()).getPageValue();
						String sPageName = page.getString(".pyPagesAndClassesPage");
						if (prefix.equals(sPageName)) {
							return new String[] { "page", prefix, prop };
						}
					}
					
					// No source matched, so the whole dotted text is kept unchanged as a constant.
					return new String[] { "constant", "", value };
				}
			}
		}

	}


	// Builds one map per UI field, holding the result-page property its value is read from plus
	// its sort, label and type settings. Summary outputs are numbered per kind: fields avg, sum,
	// count, avg map to .pyAverageSum(1), .pySummaryValue(1), .pySummaryCount(1) and
	// .pyAverageSum(2).
	public static Map<String, Map<String, String>> mapOfFields(ClipboardPage rdPage, boolean includeFieldIndexInKey) {
		
		ClipboardProperty cbpFields = rdPage.getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields"); 
		Iterator fields = cbpFields.iterator();
		// Each average has both a sum slot and a count slot, and the two counters advance
		// together.
		int avgCntPropNameCount = 1;
		Map<String, Map<String, String>> allFields = new HashMap<String, Map<String, String>>();
		int mapSummaryCount = 1;
		int mapSummaryValue = 1;
		int mapAverageSum = 1;
		// Counts calculated columns per data type. The second "@@" column of type Decimal maps to
		// .pyDecimalValue(2), and the stored value is the next index to use, as text.
		Map<String, String> calculationsMap = new HashMap<String, String>();
		int columnIndex = 1;

		while(fields.hasNext()) {
			ClipboardPage field = ((ClipboardProperty) fields.next()).getPageValue();
			String function = field.getString(".pyFunction") != null ? field.getString(".pyFunction") : "";
			String fieldName = field.getString(".pyFieldName");
			Map<String, String> fieldMap = new HashMap<String, String>();
			if ("avg".equalsIgnoreCase(function)) {
				fieldMap.put(".pyAvgCntPropertyName", ".pyAverageCount(" + avgCntPropNameCount + ")");
				fieldMap.put(".pyPropertyName", ".pyAverageSum(" + mapAverageSum + ")");
				mapAverageSum++;
				avgCntPropNameCount++;
			} else if ("sum".equalsIgnoreCase(function) || "min".equalsIgnoreCase(function) || "max".equalsIgnoreCase(function)) {
				fieldMap.put(".pyPropertyName", ".pySummaryValue(" + mapSummaryValue + ")");
				mapSummaryValue++;
			} else if ("count".equalsIgnoreCase(function) || "countdistinct".equalsIgnoreCase(function)) {
				fieldMap.put(".pyPropertyName", ".pySummaryCount(" + mapSummaryCount + ")");
				mapSummaryCount++;
			} else if (fieldName.startsWith("@@") && function.isEmpty()) {
				fieldMap.put(".pyGroupOrder", field.getString(".pyGroupOrder"));

				String dataType = field.getString(".pyDataType");
				if (!calculationsMap.containsKey(dataType)) {
					fieldMap.put(".pyPropertyName", ".py" + dataType + "Value(1)");
					calculationsMap.put(dataType, "2");
				} else {
					int value = Integer.parseInt(calculationsMap.get(dataType));
					fieldMap.put(".pyPropertyName", ".py" + dataType + "Value(" + value + ")");
					calculationsMap.put(dataType, String.valueOf(value + 1));
				}
			} else if (function.isEmpty()) {
				fieldMap.put(".pyGroupOrder", field.getString(".pyGroupOrder"));
				fieldMap.put(".pyPropertyName", fieldName);
			}
			// columnIndex is the 1-based column position and is stored both as .pyHeight and as
			// .pxListSubscript.
			fieldMap.put(".pyHeight", Integer.toString(columnIndex));
			fieldMap.put(".pySortOrder", field.getString(".pySortOrder"));
			fieldMap.put(".pySortType", field.getString(".pySortType"));
			fieldMap.put(".pyDataType", field.getString(".pyDataType"));
			fieldMap.put(".pyTargetProperty",field.getString(".pyFieldName"));
			fieldMap.put(".pyFunction", function);
			fieldMap.put(".pyLabel", field.getString(".pyFieldLabel"));
			fieldMap.put(".pxListSubscript", Integer.toString(columnIndex));
			// Without the index in the key, two columns with the same function and field name
			// share a key, and the later one replaces the earlier.
			if (includeFieldIndexInKey) {
				allFields.put(function + "," + fieldName + "," + columnIndex, fieldMap);
			} else {
				allFields.put(function + "," + fieldName, fieldMap);
			}
			columnIndex++;
		}
		
		return allFields;
	}	
	
  
  	// Sorts .pxResults ascending by .pyLabel with no custom comparator. tools must really be a
  	// PegaAPI for the cast to succeed. A failed sort is only logged and the list is left as is.
  	public static void sort(PublicAPI tools, ClipboardPage output) {
	    String[] ar_sortKey = new String[1];
	    boolean[] ar_sortOrder = new boolean[1];
	    String[] ar_comparator = new String[1];
	    ar_sortKey[0] = ".pyLabel";
	    ar_sortOrder[0] = true;
	    ar_comparator[0] = "";
	    if (!((PegaAPI) tools).sortPageList(output.getProperty(".pxResults"), 
		    ar_sortKey, 
		    ar_sortOrder, 
		    ar_comparator)){
	    	oLog.error("Failed to sort the page list for explorer results");
	    }
	}


	public static boolean isPivotTableReport(PublicAPI tools) {
		return isPivotTableReport(tools, tools.getStepPage());
	}
	

    public static boolean isPivotTableReport(PublicAPI tools, ClipboardPage rdPage){
        boolean bIsPivotTable = false;
        // Non-summary reports are never pivot tables. For summary reports, the first field with
        // the display-values flag set decides.
        if (rdPage.getPage(".pyContent").getBoolean(".pxIsSummary")) {
        	Iterator<ClipboardProperty> uiFieldsItr = rdPage.getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields").iterator();
        	while(uiFieldsItr.hasNext()){
        		ClipboardPage cp_UIField = uiFieldsItr.next().getPageValue();
        		if(cp_UIField.getBoolean("pyDisplayValues")){
        			bIsPivotTable=true;
        			break;
        		}
        	}
        }
        return bIsPivotTable;
    }


	 // A categorized report needs both grouping enabled and grouping exported to Excel on
	 // .pyUI.pyBody.
	 public static boolean isCategorizedReport(ClipboardPage rdPage){
	        ClipboardPage pgBody = rdPage.getPage(".pyUI").getPage(".pyBody");
	        return pgBody.getBoolean(".pyGroupingEnabled") && pgBody.getBoolean(".pyExportGroupingToExcel");
	 }


}
