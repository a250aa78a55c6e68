/*
 * Maintains the grid column list held in the D_pzGridPanelColumns data page and copies it to and
 * from grid table sections. Each entry in that list carries a column default, header and content
 * page. Reordering, titling, sizing, adding and deleting edit the list in place. saveColumnsToGrid
 * then rebuilds a table's column defaults and the cells of its first two rows from the list, and
 * moveColumnAndSave passes the primary page to GridPanel.savePanel. A second path,
 * showGridColumns, builds a property picker list: it flags relevant-record entries already in the
 * grid, expands page-group entries into their member properties, drops entries missing from the
 * source data page, appends the current grid columns and removes duplicates by property name.
 */
package com.lanritec.belvarex.priv.ui.panels.grid;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ColumnManagement {
	public static final String VERSION = ModuleVersion.register("$Id: ColumnManagement.java 0 2019-10-10 14:59:51Z - $");
	private static final LogHelper oLog = new LogHelper(ColumnManagement.class);

	private static final String COLUMN_DEFAULT = ".pyColumnDefault";
	private static final String COLUMN_HEADER = ".pyColumnHeader";
	private static final String COLUMN_IMPORTANCE = ".pyColumnImportance";
	private static final String ADDED_GRID = "pyIsAddedToGrid";
	private static final String COLUMN_CONTENT = ".pyColumnContent";
	private static final String ROWS = ".pyRows";
	private static final String CELLS = ".pyCells";
	private static final String CELL_VALUE = ".pyValue";
	private static final String FIRST_RESULT = ".pxResults(1)";
	private static final String PX_RESULTS = ".pxResults";
	private static final String PY_PROPERTY_NAME = ".pyPropertyName";
	/**
	 * Each column's importance ("primary" or "secondary") is read and written under this nested
	 * path inside the column default page.
	 */
	private static final String COLUMN_DEFAULT_PROPS = COLUMN_DEFAULT + ".pyGridColumnProps";
	private static final String PRIMARY = "primary";

	private ColumnManagement() {

	}

	/**
	 * Positions are list indexes, and to counts after the removal. For example, moving 1 to 3 in
	 * [A,B,C,D] removes A to give [B,C,D], then inserts at 3 to give [B,C,A,D]. Importance is
	 * rechecked afterwards because the move may place the primary column behind a secondary one.
	 */
	public static void moveColumn(PublicAPI tools, int from, int to) {
		ClipboardProperty columns = getListOfColumns(tools);
		columns.add(to, columns.remove(from));
		enforceColumnImportanceRules(columns);
	}

	/**
	 * Compares the primary's position (from indexOf) with the first secondary's position counted
	 * from 1. If there is no primary, -1 never exceeds anything; if there is no secondary, 9999 is
	 * never exceeded. So only a primary found after a secondary triggers a change. For example,
	 * with [secondary, primary], 2 > 1, so column 2 becomes secondary and column 1 becomes
	 * primary.
	 */
	public static void enforceColumnImportanceRules(ClipboardProperty columns) {
		// Importance rules are that primary column must always be before all
		// secondary columns
		int primaryIndex = indexForPrimary(columns);
		int firstSecondaryIndex = indexForFirstSecondary(columns);

		if (primaryIndex > firstSecondaryIndex) {
			columns.getPageValue(primaryIndex).getPage(COLUMN_DEFAULT_PROPS).putString(COLUMN_IMPORTANCE, "secondary");
			columns.getPageValue(1).getPage(COLUMN_DEFAULT_PROPS).putString(COLUMN_IMPORTANCE, PRIMARY);
		}
	}

	/**
	 * Returns the position of the first column marked primary, or -1 when no column is marked
	 * primary or the list is empty.
	 */
	public static int indexForPrimary(ClipboardProperty columns) {
		Iterator<ClipboardProperty> i = columns.iterator();

		while (i.hasNext()) {
			ClipboardProperty column = i.next();
			ClipboardPage columnContent = column.getPageValue();

			if (isColumnPrimary(columnContent))
				return column.indexOf();
		}
		return -1;
	}

	public static boolean isColumnPrimary(ClipboardPage column) {
		return PRIMARY.equals(column.getPage(COLUMN_DEFAULT_PROPS).getString(COLUMN_IMPORTANCE));
	}

	/**
	 * Counts from 1 so the result lines up with the 1-based getPageValue positions used elsewhere.
	 * The 9999 sentinel means no secondary column exists.
	 */
	public static int indexForFirstSecondary(ClipboardProperty columns) {
		Iterator<ClipboardProperty> i = columns.iterator();
		int count = 1;

		while (i.hasNext()) {
			ClipboardPage column = i.next().getPageValue();

			if (isColumnSecondary(column))
				return count;

			count++;
		}
		return 9999;
	}

	public static boolean isColumnSecondary(ClipboardPage column) {
		return "secondary".equals(column.getPage(COLUMN_DEFAULT_PROPS).getString(COLUMN_IMPORTANCE));
	}

	/**
	 * Writes the title into the header page's .pyValue, which is the same field saveColumnsToGrid
	 * later copies into the table's header row.
	 */
	public static void setColumnTitle(PublicAPI tools, int index, String title) {
		getListOfColumns(tools).getPageValue(index).getPage(COLUMN_HEADER).putString(CELL_VALUE, title);
	}

	/**
	 * Stores width and unit as a pair on the given header page; tools is not used. The min and max
	 * setters below follow the same pattern.
	 */
	public static void setColumnWidth(PublicAPI tools, ClipboardPage columnHeader, String width, String unit) {
		columnHeader.putString(".pyWidth", width);
		columnHeader.putString(".pyWidthUnit", unit);
	}

	public static void setColumnMinWidth(PublicAPI tools, ClipboardPage columnHeader, String minWidth, String minUnit) {
		columnHeader.putString(".pyMinWidth", minWidth);
		columnHeader.putString(".pyMinWidthUnit", minUnit);
	}

	public static void setColumnMaxWidth(PublicAPI tools, ClipboardPage columnHeader, String maxWidth, String maxUnit) {
		columnHeader.putString(".pyMaxWidth", maxWidth);
		columnHeader.putString(".pyMaxWidthUnit", maxUnit);
	}

	/**
	 * The data page's .pxResults is the shared column list that every method in this class reads
	 * or mutates. Callers get the live property, not a copy.
	 */
	public static ClipboardProperty getListOfColumns(PublicAPI tools) {
		return tools.findPage("D_pzGridPanelColumns").getProperty(PX_RESULTS);
	}

	/**
	 * The column count is written first, and then the existing defaults and cells are cleared so
	 * that the appends below do not stack onto old columns. Row 1 receives header cells and row 2
	 * receives content cells, in the list's current order.
	 */
	public static void saveColumnsToGrid(PublicAPI tools, ClipboardPage table) {
		ClipboardProperty columnsToMove = getListOfColumns(tools);

		table.putString(".pyColumnCount", String.valueOf(columnsToMove.size()));

		removeColumnsFromTable(table);

		ClipboardProperty columnDefaults = table.getProperty(".pyColumnDefaults");
		ClipboardProperty columnHeaders = table.getProperty(ROWS).getPageValue(1).getProperty(CELLS);
		ClipboardProperty columnContents = table.getProperty(ROWS).getPageValue(2).getProperty(CELLS);

		Iterator<ClipboardProperty> i = columnsToMove.iterator();

		while (i.hasNext()) {
			ClipboardPage p = i.next().getPageValue();

			columnDefaults.add(p.getPage(COLUMN_DEFAULT));
			columnHeaders.add(p.getPage(COLUMN_HEADER));
			columnContents.add(p.getPage(COLUMN_CONTENT));
		}
	}

	/**
	 * Assumes the table has at least two .pyRows entries; row 1 holds header cells and row 2 holds
	 * content cells.
	 */
	public static void removeColumnsFromTable(ClipboardPage table) {
		table.remove(".pyColumnDefaults");
		table.getProperty(ROWS).getPageValue(1).remove(CELLS);
		table.getProperty(ROWS).getPageValue(2).remove(CELLS);
	}

	/**
	 * The move must finish before the save because the save reads the reordered list.
	 */
	public static void moveColumnAndSave(PublicAPI tools, int from, int to) {
		moveColumn(tools, from, to);
		GridPanel.savePanel(tools, tools.getPrimaryPage());
	}

	/**
	 * Looks up a section rule by class, stream name and class name. On DatabaseException it logs
	 * and returns null, so callers must check for null, as addColumnToGrid does.
	 */
	private static ClipboardPage openSection(PublicAPI tools, String streamName, String className) {
		ClipboardPage pyTableTemplatePage = null;

		HashStringMap smKeys = new HashStringMap();
		smKeys.putString("pxObjClass", "Rule-HTML-Section");
		smKeys.putString("pyStreamName", streamName);
		smKeys.putString("pyClassName", className);

		try {
			pyTableTemplatePage = tools.getDatabase().open(smKeys, false);

		} catch (DatabaseException e) {
			ColumnManagement.oLog.error("Exception opening table template ", e);
		}
		return pyTableTemplatePage;
	}

	private static ClipboardPage openGroupSectionTemplate(PublicAPI tools) {
		return openSection(tools, "pzGroupSectionTemplate", "PegaAccel-Task-ApplicationProfile");

	}

	/**
	 * Stores the value as "." + propertyName (for example, "Name" becomes ".Name"), which is the
	 * form markSelectedColumn matches against. A fresh random UUID gives each added cell its own
	 * cell ID.
	 */
	public static void updateGridColumnCell(PublicAPI tools, String propertyName, ClipboardPage tableCell) {
		tableCell.putString(CELL_VALUE, "." + propertyName);
		tableCell.putString(ColumnManagement.ADDED_GRID, "true");
		tableCell.putString(".pyCellID", UUID.randomUUID().toString());
		tools.applyModel(tableCell, tools.getParameterPage(), "pzSetPreviewLabel");
		tools.applyModel(tableCell, tools.getParameterPage(), "pzSetControlDisplayName");
	}

	public static void updateGridColumnHeader(ClipboardPage tableCellHeader, String label) {
		tableCellHeader.putString(CELL_VALUE, label);
		tableCellHeader.putString(ColumnManagement.ADDED_GRID, "true");
		tableCellHeader.putString(".pyCellID", UUID.randomUUID().toString());
	}

	public static void updateGridColumnDefault(ClipboardPage tableColumnDefault) {
		tableColumnDefault.putString(ColumnManagement.ADDED_GRID, "true");
	}

	/**
	 * Merges the prepared template pages into the three sub-pages of a new column entry, so the
	 * entry holds copies of the template's default, header and content values.
	 */
	public static void updateGridColumnWithCellHeaderDefaults(ClipboardPage cells, ClipboardPage tableCell,
			ClipboardPage tableCellHeader, ClipboardPage tableColumnDefault) {
		cells.getPage(ColumnManagement.COLUMN_DEFAULT).putAll(tableColumnDefault);
		cells.getPage(ColumnManagement.COLUMN_HEADER).putAll(tableCellHeader);
		cells.getPage(ColumnManagement.COLUMN_CONTENT).putAll(tableCell);
	}

	// Collects all items in a page group so these can be added
	// to the column property list.
	public static void populatePageGroupPropertyList(ClipboardPage resultPage,
			List<ClipboardProperty> pageGroupProperties, String currentValue) {
		// Walks every property of the result page but acts only on group properties whose name
		// equals currentValue. Every property on every page of that group is appended to the
		// caller's list, so repeated calls accumulate into the same list.
		Iterator propertyItr = resultPage.entrySet().iterator();
		while (propertyItr.hasNext()) {
			Map.Entry entry = (Map.Entry) propertyItr.next();
			String propName = (String) entry.getKey();

			ClipboardProperty property = resultPage.getProperty(propName);
			if (property.isGroup() && currentValue.equals(property.getName())) {
				Iterator<ClipboardProperty> pageGroupItr = property.iterator();
				while (pageGroupItr.hasNext()) {
					ClipboardPage pageGroupPage = pageGroupItr.next().getPageValue();
					Iterator groupPropItr = pageGroupPage.keySet().iterator();
					while (groupPropItr.hasNext()) {
						String groupPropName = (String) groupPropItr.next();
						pageGroupProperties.add(pageGroupPage.getProperty(groupPropName));
					}
				}
			}
		}
	}

	// Returns a list of all items in a page group.
	public static List<ClipboardProperty> getPropsInPageGroup(PublicAPI tools, String dataPageName,
			String currentValue) {
		// When the data page has no results, an empty list is returned.
		ClipboardPage dataPage = tools.findPage(dataPageName);
		ClipboardProperty dataPageResults = dataPage.getProperty(PX_RESULTS);

		List<ClipboardProperty> pageGroupProperties = new ArrayList<ClipboardProperty>();
		Iterator<ClipboardProperty> resultsIter = dataPageResults.iterator();
		if (resultsIter.hasNext()) {
			// only go to the first data page result
			ClipboardProperty result = resultsIter.next();
			ClipboardPage resultPage = result.getPageValue();
			populatePageGroupPropertyList(resultPage, pageGroupProperties, currentValue);
		}

		return pageGroupProperties;
	}

	/**
	 * Uses the first header cell, column default and content cell of the template section's table
	 * as a blank column. It fills them in and appends them as a new entry at the end of the column
	 * list. If the template cannot be opened, nothing is added and an error is logged.
	 */
	public static void addColumnToGrid(PublicAPI tools, String propertyName, String label) {

		ClipboardPage tempTableSection = openGroupSectionTemplate(tools);

		if (tempTableSection != null) {

			ClipboardPage table = tempTableSection.getPage(".pySections(1).pySectionBody(2).pyTable");

			ClipboardPage tableCellHeader = table.getPage(".pyRows(1).pyCells(1)");
			ClipboardPage tableColumnDefault = table.getPage(".pyColumnDefaults(1)");
			ClipboardPage tableCell = table.getPage(".pyRows(2).pyCells(1)");

			ClipboardProperty cellBody = getListOfColumns(tools);

			updateGridColumnCell(tools, propertyName, tableCell);
			updateGridColumnHeader(tableCellHeader, label);
			updateGridColumnDefault(tableColumnDefault);

			// Index -1 appends a new page to the column list, so the added column always goes
			// last.
			ClipboardPage cells = cellBody.getPageValue(-1);

			cells.putString(".pxObjClass", "Embed-GridPanelColumnInfo");
			updateGridColumnWithCellHeaderDefaults(cells, tableCell, tableCellHeader, tableColumnDefault);
		} else {
			ColumnManagement.oLog.error("Error opening pzGroupSectionTemplate section for table template ");
		}
	}

	/**
	 * Returns true on the first column whose content value equals currentValue exactly, for
	 * example ".Name". An empty list gives false.
	 */
	public static boolean markSelectedColumn(PublicAPI tools, String currentValue) {

		ClipboardProperty selectedGridCells = ColumnManagement.getListOfColumns(tools);

		Iterator<ClipboardProperty> cells = selectedGridCells.iterator();
		while (cells.hasNext()) {

			ClipboardPage cell = cells.next().getPageValue();
			ClipboardPage content = cell.getPage(ColumnManagement.COLUMN_CONTENT);
			if (currentValue.equals(content.getString(ColumnManagement.CELL_VALUE))) {

				return true;
			}
		}
		return false;
	}

	// Checks whether the passed in relevant property exists in the first
	// result page of the source data page. The property names are compared
	// case-insensitively.
	public static boolean filterRelevantRecordPropertiesFromGridPropertyClass(PublicAPI tools, String sourceDPName,
			String relevantRecordPropToSearch) {
		ClipboardPage groupValue = tools.findPage(sourceDPName);
		ClipboardProperty propList = groupValue.getProperty(ColumnManagement.PX_RESULTS);

		// A missing .pxResults or an empty result list yields false. Empty property names are
		// skipped so they never match.
		if (propList != null) {
			Iterator<ClipboardProperty> it = propList.iterator();
			if (it.hasNext()) {
				// only the first result is searched
				ClipboardProperty property = it.next();

				ClipboardPage prop = property.getPageValue();

				Iterator propIt = prop.entrySet().iterator();

				while (propIt.hasNext()) {
					Map.Entry entry = (Map.Entry) propIt.next();
					String propName = (String) entry.getKey();
					if (!propName.isEmpty() && relevantRecordPropToSearch.equalsIgnoreCase(propName)) {

						return true;
					}

				}
			}
		}
		return false;
	}


	public static void markPageGroupFromRelevantRecord(PublicAPI tools, String tableSource,
			List<ClipboardProperty> pageGroupPropertyList, ClipboardProperty masterRelevantRecordList) {
		// Length of the prefix to strip from each property reference, including the dot after it.
		// For example, with tableSource "D_Src", "D_Src.pxResults(1)" is 18 characters, so
		// resultRef is 19, and "D_Src.pxResults(1).Extra(1).Test" becomes "Extra(1).Test".
		int resultRef = ((tableSource + ColumnManagement.FIRST_RESULT).length() + 1);
		for (ClipboardProperty pageGroupProperty : pageGroupPropertyList) {
			// gets the property reference of the original page group property
			// from the the actual page, i.e Extra(1).Test
			String pageGroupPropertyRef = pageGroupProperty.getReference().substring(resultRef);
			// gets the page group page the property was in, i.e Extra
			ClipboardPage pageGroupPropertyPage = pageGroupProperty.getParentPage();
			// returns all the relevant record props for that page group
			ClipboardPage relevantRecordPage = getRelevantRecordPageForClass(tools,
					pageGroupPropertyPage.getClassName());
			// iterates through the returned relevant record items and and finds
			// the property it matches
			Iterator<ClipboardProperty> relevantRecordIter = relevantRecordPage
					.getProperty(ColumnManagement.PX_RESULTS).iterator();
			// Searches the relevant records of the property's page class for the entry whose
			// .pyPropertyName equals the property's own name. Properties with no match add
			// nothing.
			while (relevantRecordIter.hasNext()) {
				ClipboardPage relevantRecordPropPageOrig = relevantRecordIter.next().getPageValue();
				// need to create a temp page to hold the items so that the
				// original relevant record page can be used on the next
				// pageGroupProperty
				ClipboardPage relevantRecordPropPage = tools.createPage(relevantRecordPropPageOrig.getClassName(), "");
				relevantRecordPropPage.putAll(relevantRecordPropPageOrig);
				String propertyName = relevantRecordPropPage.getString(ColumnManagement.PY_PROPERTY_NAME);
				// if found populates the outstanding items, pySelected etc
				if (propertyName.equals(pageGroupProperty.getName())) {
					relevantRecordPropPage.putString(".pySelected", String
							.valueOf(ColumnManagement.markSelectedColumn(tools, "." + pageGroupPropertyRef)));
					// Needs to put in the correct property name eg
					// Extra(1).Test and not Extra.Test, so that it can be
					// located when saving the property panel
					relevantRecordPropPage.putString(ColumnManagement.PY_PROPERTY_NAME, pageGroupPropertyRef);
					// The group page's subscript is stored so the entry records which group member
					// it came from.
					relevantRecordPropPage.putString("pxSubscript", pageGroupPropertyPage.getSubscript());
					masterRelevantRecordList.add(relevantRecordPropPage);
					// Stops at the first matching relevant record, so each group member property
					// adds at most one entry.
					break;
				}
			}
		}
	}

	public static ClipboardPage getRelevantRecordPageForClass(PublicAPI tools, String className) {
		tools.putParamValue("ContextClass", className);
		return tools.findPage("D_pxRelevantRecordsForClass");
	}

	/**
	 * Walks backwards so that removing the current entry never shifts the positions still to be
	 * visited. Entries appended by the page-group branch sit beyond the starting size and are not
	 * revisited. A page-group entry is replaced by one entry per matching member property. Any
	 * other entry gets .pySelected and is removed when the source data page's first result lacks
	 * that property.
	 */
	public static void markGridColumnsFromRelevantRecord(PublicAPI tools, String tableSource,
			ClipboardProperty relevantRecordPage) {
		for (int index = relevantRecordPage.size(); index >= 1; index--) {
			ClipboardPage resultPage = relevantRecordPage.getPageValue(index);
			String currentValue = resultPage.getString(ColumnManagement.PY_PROPERTY_NAME);
			if ("PageGroup".equals(resultPage.getString("pyPropertyMode"))) {
				relevantRecordPage.remove(index);
				markPageGroupFromRelevantRecord(tools, tableSource,
						getPropsInPageGroup(tools, tableSource, currentValue), relevantRecordPage);
			} else {
				resultPage.putString(".pySelected",
						String.valueOf(markSelectedColumn(tools, "." + currentValue)));
				if (!filterRelevantRecordPropertiesFromGridPropertyClass(tools, tableSource, currentValue)) {
					resultPage.getParentProperty().removeFromClipboard();
				}
			}
		}
	}

	/**
	 * Appends one Rule-Obj-Property entry to stepPage for every current grid column. The entry
	 * takes the column's header label, its content value as property name and its column default's
	 * added flag as pySelected. These entries can repeat ones already present, which
	 * showGridColumns removes afterwards.
	 */
	public static void mergeGridColumns(PublicAPI tools, ClipboardProperty stepPage) {

		ClipboardProperty selectedGridCells = ColumnManagement.getListOfColumns(tools);

		Iterator<ClipboardProperty> cells = selectedGridCells.iterator();

		while (cells.hasNext()) {
			ClipboardProperty cellProp = cells.next();
			ClipboardPage cellPage = cellProp.getPageValue();
			ClipboardPage content = cellPage.getPage(ColumnManagement.COLUMN_CONTENT); // D_pzGridPanelColumns.pxResults(i).pyColumnContent
			ClipboardPage header = cellPage.getPage(ColumnManagement.COLUMN_HEADER); // D_pzGridPanelColumns.pxResults(i).pyColumnHeader
			ClipboardPage colDefault = cellPage.getPage(ColumnManagement.COLUMN_DEFAULT);// D_pzGridPanelColumns.pxResults(i).pyColumnDefault

			String val = content.getString(ColumnManagement.CELL_VALUE);
			String label = header.getString(ColumnManagement.CELL_VALUE);
			// Reads the added-to-grid flag from the column default page; only the exact string
			// "true" counts as selected.
			String selected = colDefault.getString(ColumnManagement.ADDED_GRID);

			ClipboardPage cellToBeAdded = tools.createPage("Rule-Obj-Property", "");
			// new entry appended to the step page list
			ClipboardPage resultCell = stepPage.getPageValue(-1);

			resultCell.putString(".pxObjClass", "Rule-Obj-Property");

			cellToBeAdded.putString("pyLabel", label);
			cellToBeAdded.putString("pyPropertyMode", "String");
			// property name without the leading page reference
			cellToBeAdded.putString("pyPropertyName", val.substring(val.indexOf('.') + 1));

			boolean s = "true".equals(selected);

			cellToBeAdded.putString("pySelected", String.valueOf(s));
			// A temporary page is built first and then merged into the appended entry, so the
			// entry keeps the .pxObjClass set above.
			resultCell.putAll(cellToBeAdded);

		}
	}

	/**
	 * Order matters: marking and filtering must run before the grid columns are merged in, and
	 * duplicates are removed only after both. A failure in the duplicate removal is logged and not
	 * rethrown.
	 */
	public static void showGridColumns(PublicAPI tools, String tableSource, ClipboardPage stepPage) {

		ClipboardProperty cp = stepPage.getProperty("pxResults");
		markGridColumnsFromRelevantRecord(tools, tableSource, cp);
		mergeGridColumns(tools, cp);
		// remove duplicate entries from pxResults
		try {
			((PegaAPI) tools).invokeLibraryRuntime("pega_rules_utilities",
					"pzRemoveDuplicatesFromListPage--(String,String)", new Object[] { stepPage.getName(), "pyPropertyName" });
		} catch (Exception e) {
			oLog.error("exception while calling pzRemoveDuplicatesFromListPage for grid runtime editing", e);
		}
	}

	/**
	 * Keeps at least one column: with a single column left, the call returns without removing
	 * anything. When the deleted column was primary, the new first column is marked primary in
	 * both its header and its default properties. For example, deleting primary column 1 of
	 * [P,S,S] leaves [S,S] and promotes the new column 1.
	 */
	public static void deleteGridColumn(PublicAPI tools, int colIndexToBeDeleted, boolean isPrimary) {
		ClipboardProperty listOfColumns = getListOfColumns(tools);
		// If there is only one column left, do nothing.
		if (listOfColumns.size() == 1) {
			return;
		}
		listOfColumns.remove(colIndexToBeDeleted);
		if (listOfColumns.size() > 0 && isPrimary) {
			ClipboardPage p = listOfColumns.getPageValue(1);
			p.getPage("pyColumnHeader").putString("pyColumnImportance", "primary");
			p.getPage("pyColumnDefault").getProperty("pyGridColumnProps")
					.getProperty("pyColumnImportance")
					.setValue("primary");
		}

	}

}
