package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Generates an excel report on a Pivot DataGrid.
 */
public class PivotTableDataGridGenerator extends ExcelDataGridGenerator {
	public static final String VERSION = ModuleVersion.register("$Id: PivotTableDataGridGenerator.java 0 2019-10-10 14:59:45Z - $");
 
	protected int headerRowIndex;
    protected int headerDepth = 0;
    // when set, the first vertical header cell is skipped once
    protected boolean bSkipFirst = false;
    private ClipboardPage tempResultPage;
    
    /**
     * Constructor for the PivotTableDataGridGenerator.
     * @param params The report context holding the report information and results.
     * @param workbook The SXSSF Excel workbook created by the session.
     */
	public PivotTableDataGridGenerator(ReportContext params, SXSSFWorkbook workbook) {
		super(params, workbook);
		// Fields must be created before the temp page, and headerDepth must be known before
		// setDataGridStartIndex can place the data rows.
		generateReportUIFields();
		// A scratch page of the report class through which header and value strings are passed to
		// fillDataCell.
		this.tempResultPage = pega.createPage(rdPage.getString("pyClassName"), "");
	}
	
	/** Sets the start index where the Pivot data grid will be created.
	 * @param dataGridStartIndex An integer that represents the row index that the generated Pivot DataGrid will start at.
	 */
	@Override
	public void setDataGridStartIndex(int dataGridStartIndex) {
		this.headerRowIndex = dataGridStartIndex;
		// Data starts right below all header levels.
		this.dataRowStartIndex = headerRowIndex + headerDepth;
	}
	
	/**
	 * Generates ReportUI fields for a Pivot results set based on the data available in the contentPage.
	 * This method customizes it in way that while calculating the headerDepth for Pivot results,
	 * it excludes the result fields for which the display values are set to false. On the other hand,
	 * it also considers if the column functions are available in the results.
	 */
	protected void generateReportUIFields() {
		ClipboardPage firstResultPage = null;
        ClipboardProperty resultsProperty = contentPage.getProperty("pxResults");
        if (!resultsProperty.isEmpty()) {
            firstResultPage = resultsProperty.getPageValue(1);
        }
		ClipboardProperty fieldPages = rdPage.getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields");
		Iterator<ClipboardProperty> iterator = fieldPages.iterator();
		// The list is indexed by field position (pzUIIndex minus one), so hidden columns get a
		// null entry to keep positions aligned.
		reportUIFields = new ArrayList<ReportUIField>(fieldPages.size());

        int count = 0;
		while (iterator.hasNext()) {
			ClipboardPage column = iterator.next().getPageValue();

            ClipboardProperty functionProp = column.getIfPresent("pyFunction");
            boolean bNotFunctionCol = functionProp == null || functionProp.getStringValue().trim().isEmpty();

			if (!column.getBoolean("pyHide")) {
				ReportUIField field = getReportUIField(column, firstResultPage);
				reportUIFields.add(field);

                if (bNotFunctionCol) count++;
			} else {
				reportUIFields.add(null);
			}

            // Only non-function columns that display their values add a header row.
            if (bNotFunctionCol && column.getBoolean("pyDisplayValues")) {
                headerDepth++;
            }
        }

        // When every visible non-function column has its own header row, the first vertical header
        // is not drawn; the pivot header then has one row fewer than counted.
        if (count == headerDepth) {
            // every visible non-function column adds a header row
            headerDepth--;
            bSkipFirst = true;
        }

        // One extra header level for the column-function row.
        headerDepth++;
	}
	
	/**
	 * Generates the column headers of a Pivot Data Grid, level by level.
	 */
	@Override
	protected void generateHeaderRow() {
		ClipboardProperty groupingsProperty = contentPage.getPage(".pxSummaryResults").getPage(".pxColumns").getProperty(".pyGrouping");
        
        int headerIndex = headerRowIndex - 1;
        int columnIndex;
        int lastColIndex = 0;
        Row headerRow = null;
        
        // generate headers by location across each row
        Queue<Integer> startIndex = new ArrayDeque<Integer>();
        Queue<Iterator<ClipboardProperty>> groupingIteratorQueue = new ArrayDeque<Iterator<ClipboardProperty>>(groupingsProperty.size());
        groupingIteratorQueue.add(groupingsProperty.iterator());
        startIndex.add(columnStartIndex);
        // The maximum value forces a new header row for the first level.
        columnIndex = Integer.MAX_VALUE;
        while (!groupingIteratorQueue.isEmpty()) {
            Iterator<ClipboardProperty> groupingIterator = groupingIteratorQueue.poll();
            int nextIndex = startIndex.poll();
            // The queue is breadth-first, so a start column lower than the previous one means the
            // next grouping level has begun, and with it a new header row.
            if (nextIndex < columnIndex) {
                headerIndex++;
                headerRow = sheet.createRow(headerIndex);
            }
            columnIndex = nextIndex;
            // generate horizontal headers from the grouping property
            while (groupingIterator.hasNext()) {
                ClipboardPage groupingPage = groupingIterator.next().getPageValue();
                ClipboardProperty resultProperty = groupingPage.getIfPresent(".pyPropertyReference");
                boolean bHorizontalColumn = resultProperty != null;
                int colSpan = 0;
                // check if next level of grouping exists
                ClipboardProperty nextLevelGroupingProp = groupingPage.getIfPresent(".pyGrouping");
                if (bHorizontalColumn) {
                    
                    ClipboardProperty prop = pega.getProperty(resultProperty.getStringValue());
                    ReportUIField uiField = getReportUIFieldFromResult(groupingPage);
                    tempResultPage.putString(uiField.getPropertyReference(), prop.getStringValue().trim());
                    Cell cell = headerRow.createCell(columnIndex);
                    fillDataCell(cell, uiField, tempResultPage);
                    
                    CellStyle style = workbook.createCellStyle();
                    style.cloneStyleFrom(headerCellStyle);
                    // Keeps the number format of the value while using the header look, in a new
                    // style so the shared header style is not changed.
                    style.setDataFormat(cell.getCellStyle().getDataFormat());
                    cell.setCellStyle(style);
                    
                    colSpan = getColumnSpan(groupingPage);
                    if (colSpan > 1) {
                        // Horizontal headers span all leaf columns under them, e.g. a group with
                        // two children of three leaves each spans six columns.
                        sheet.addMergedRegion(new CellRangeAddress(headerIndex, headerIndex, columnIndex, columnIndex + colSpan - 1));
                    }
                } else {
                    if(bSkipFirst) {
                        // skip this field once in header creation, then reset the flag
                        bSkipFirst = false;
                        continue;
                    }

                    // generate vertical header, no need to merge, just fill data cell
                    String columnHeader = pega.getLocalizedTextForString(".pyCaption", groupingPage.getString(".pyFieldCaption"));
                    Cell cell = headerRow.createCell(columnIndex);
                    
                    cell.setCellValue(ExcelSecurityUtils.cleanValueOfVulnerabilities(columnHeader));
                    cell.setCellStyle(headerCellStyle);
                    
                    colSpan = 1;
                }
                
                
                if (nextLevelGroupingProp != null) {
                    ArrayList<ClipboardProperty> nextList = new ArrayList<ClipboardProperty>();
                    Iterator<ClipboardProperty> nextGroupings = nextLevelGroupingProp.iterator();
                    while (nextGroupings.hasNext()) {
                        nextList.add(nextGroupings.next());
                    }
                    groupingIteratorQueue.add(nextList.iterator());
                    // Child groupings start at the parent's first column.
                    startIndex.add(columnIndex);
                    nextList = null; 
                }
                // A leaf that sits above the last header row is merged down to the bottom header
                // row.
                if (nextLevelGroupingProp == null && headerIndex < headerRowIndex + headerDepth - 1) {
                    sheet.addMergedRegion(new CellRangeAddress(headerIndex, headerRowIndex + headerDepth - 1, columnIndex, columnIndex));
                }
                
                columnIndex += colSpan;  
            }
            if (headerIndex == headerRowIndex) {
                // Only the columns of the first header row are covered by the auto filter.
                lastColIndex = columnIndex;
            }
        }
        // The last column reached is used to size the grouping array for each data row.
        columnCount = columnIndex;
		
        int lastHeaderRowIndex = headerRowIndex + headerDepth - 1;
		sheet.setAutoFilter(new CellRangeAddress(lastHeaderRowIndex, lastHeaderRowIndex, columnStartIndex, lastColIndex - 1));
	}
    
    /**
     * Recursively find the column span for a particular result to be used when merging the header cell
     *
     * @param groupingPage The result page to find the column span for.
     * @return The column span for the result.
     */
    private int getColumnSpan(ClipboardPage groupingPage) {
        int colSpan = 0;
        if (resultHasGrouping(groupingPage)) {
            Iterator<ClipboardProperty> groupingIterator = groupingPage.getProperty(".pyGrouping").iterator();
            while (groupingIterator.hasNext()) {
                ClipboardPage groupingPageInner = groupingIterator.next().getPageValue();
                colSpan += getColumnSpan(groupingPageInner);
            }
        } else {
            colSpan = 1;
        }
        return colSpan;
    }
	
    /**
     * Calls a recursive method to generate the data rows of a Pivot Data Grid.
     */
    @Override
	protected void generateDataRows() {
        ClipboardProperty results = contentPage.getPage(".pxSummaryResults").getPage(".pxRows").getProperty(".pyGrouping");
        Iterator<ClipboardProperty> resultsIterator = results.iterator();
        
        int rowIndex = dataRowStartIndex;
        while (resultsIterator.hasNext()) {
            ClipboardPage groupingPage = resultsIterator.next().getPageValue();
            ClipboardPage[] groupingCols = new ClipboardPage[columnCount];
            String propRef = groupingPage.getString(".pyPropertyReference");
            int index = -1;
            if (!propRef.isEmpty()) {
                // A top-level page with a property reference is itself the first vertical value;
                // otherwise it is only the root.
                groupingCols[0] = groupingPage;
                index = 0;
            }
            rowIndex = generateDataRow(groupingPage, groupingCols, index, rowIndex);
        }
	}
    
    /**
     * Traverse the tree to reach the final level of horizontal results to generate a data row for each path to a final horizontal result.
     *
     * @param resultPage The current result to perform work on.
     * @param groupingCols An array of ClipboardPage objects to hold the vertical result data between iterations.
     * @param index An integer tracking the index of the vertical result being displayed in the generated data row.
     * @param rowIndex An integer tracking the row index for the next generated data row to be created at.
     * @return An integer value representing the index of the row where the next data row is to be created.
     */
    private int generateDataRow(ClipboardPage resultPage, ClipboardPage[] groupingCols, int index, int rowIndex) {
        int currentRowIndex = rowIndex;
        if (resultHasGrouping(resultPage)) {
            index++;
            Iterator<ClipboardProperty> groupingIterator = resultPage.getProperty(".pyGrouping").iterator();
            while (groupingIterator.hasNext()) {
                ClipboardPage groupingPage = groupingIterator.next().getPageValue();
                groupingCols[index] = groupingPage;
                currentRowIndex = generateDataRow(groupingPage, groupingCols, index, currentRowIndex);
            }
        } else {
            int columnIndex = columnStartIndex;
            Row row = sheet.createRow(currentRowIndex++);
            // fill in the vertical columns data
            for (int i = 0; i <= index; i++) {
                ClipboardPage groupingCol = groupingCols[i];
                String propRef = groupingCol.getString(".pyPropertyReference");
                ReportUIField uiField = getReportUIFieldFromResult(groupingCol);
                Cell cell = row.createCell(columnIndex++);
                
                // The owning row page is found by removing the field's reference from the full
                // property reference.
                ClipboardPage resultRowPage = pega.findPage(propRef.replace(uiField.getPropertyReference(), ""));
                fillDataCell(cell, uiField, resultRowPage);
            }
            
            // fill in horizontal row data
            ClipboardProperty values = resultPage.getIfPresent(".pyValues");
            // A leaf is assumed to have pyValues; getIfPresent returns null otherwise, and
            // iterator() then fails.
            Iterator<ClipboardProperty> valuesIterator = values.iterator();
            while (valuesIterator.hasNext()) {
                ClipboardPage valuePage = valuesIterator.next().getPageValue();
                ReportUIField uiField = getReportUIFieldFromResult(valuePage);
                tempResultPage.putString(uiField.getPropertyReference(), valuePage.getString(".pyValue").trim());
                Cell cell = row.createCell(columnIndex++);
                fillDataCell(cell, uiField, tempResultPage);
                incrementResultsCount();
            }
        }
        return currentRowIndex;
    }
    
    /**
     * Method to determine if a particular result has any further groupings.
     *
     * @param result The result page to check if it has groupings.
     * @return True if the result has groupings, false if it does not.
     */
    private boolean resultHasGrouping(ClipboardPage result) {
        ClipboardProperty groupingsProperty = result.getIfPresent(".pyGrouping");
        return groupingsProperty != null && !groupingsProperty.isEmpty();
    }
    
    /**
     * Gets the corresponding, already created ReportUIField.
     *
     * @param resultPage The result page to find the corresponding ReportUIField for.
     * @return The ReportUIField object for the result.
     */
    private ReportUIField getReportUIFieldFromResult(ClipboardPage resultPage) {
        int fieldIndex = resultPage.getInteger(".pzUIIndex");
        // pzUIIndex is 1-based.
        ReportUIField uiField = reportUIFields.get(fieldIndex - 1);
        return uiField;
    }

}
