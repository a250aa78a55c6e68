/*
 * Writes a report as one header row followed by one row per result. The constructor builds the
 * ordered field list once. generateHeaderRow writes sanitized captions with an autofilter over
 * them. generateDataRows streams result pages from PagedReportRunner and fills each cell through
 * its field, stopping when the truncation check says so. setDataGridStartIndex places the header
 * row and starts data directly beneath it.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.PagedReportRunner;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class StandardDataGridGenerator extends ExcelDataGridGenerator {

  public static final String VERSION = ModuleVersion
      .register("$Id: StandardDataGridGenerator.java 0 2019-10-10 14:59:45Z - $"); //$NON-NLS-1$

  /**
   * Number of header rows; data rows start this far below the header row.
   */
  private static int COLUMN_HEADER_SIZE = 1;
  
  protected int headerRowIndex;
  
  public StandardDataGridGenerator(ReportContext params, SXSSFWorkbook workbook) {
    super(params, workbook);
    generateReportUIFields();
  }

  /**
   * The first result page is passed to getReportUIField for each column and is null when there are
   * no results.
   */
  protected void generateReportUIFields() {
    ClipboardPage firstResultPage = null;
    ClipboardProperty resultsProperty = contentPage.getProperty("pxResults");
    if (resultsProperty.size() > 0) {
      firstResultPage = resultsProperty.getPageValue(1);
    }

    ClipboardProperty fieldPages = rdPage.getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields");
    boolean isSummary = rdPage.getPage(".pyContent").getBoolean(".pxIsSummary");
    boolean usesSpreadSheetStyle = rdPage.getPage(".pyUI").getPage(".pyBody").getBoolean(".pySpreadSheetStyle");

    Queue<ReportUIField> listFields;
    // Summary reports not in spreadsheet style sort plain columns by sortOrder through compareTo;
    // otherwise ArrayDeque keeps the configured order.
    if (isSummary && !usesSpreadSheetStyle) {
      listFields = new PriorityQueue<>(fieldPages.size());
    } else {
      listFields = new ArrayDeque<>(fieldPages.size());
    }
    List<ReportUIField> summaryFields = new ArrayList<>(fieldPages.size());

    Iterator<ClipboardProperty> iterator = fieldPages.iterator();
    while (iterator.hasNext()) {
      ClipboardPage column = iterator.next().getPageValue();
      ReportUIField field = getReportUIField(column, firstResultPage);
      // Don't print columns with summary functions yet
      if (!column.getString(".pyFunction").isEmpty()) {
        summaryFields.add(field);
      } else {
        // Skip fields that should be hidden
        if (!column.getBoolean("pyHide")) {
          listFields.add(field);
        }
      }
    }
    reportUIFields = new ArrayList<>(fieldPages.size());
    // Polling is needed because iterating a PriorityQueue does not yield its elements in sorted
    // order.
    while (!listFields.isEmpty()) {
      reportUIFields.add(listFields.poll());
    }
    reportUIFields.addAll(summaryFields);
    this.columnCount = reportUIFields.size();
  }

  protected void generateHeaderRow() {
    Row headerRow = sheet.createRow(headerRowIndex);
    int columnIndex = columnStartIndex;
    for (ReportUIField uiField : reportUIFields) {
      String columnHeader = uiField.getColumnHeader();
      Cell cell = headerRow.createCell(columnIndex++);
      // Clean any vulnerabilities that may ship with the column names
      cell.setCellValue(ExcelSecurityUtils.cleanValueOfVulnerabilities(columnHeader));
      cell.setCellStyle(headerCellStyle);
    }

    // The filter spans exactly the header cells: starting at column 0 with 5 fields it covers
    // columns 0 to 4 on the header row.
    sheet.setAutoFilter(
        new CellRangeAddress(headerRowIndex, headerRowIndex, columnStartIndex, columnStartIndex + reportUIFields.size() - 1));
  }

  protected void generateDataRows() {
    int rowIndex = dataRowStartIndex;

    for (ClipboardPage resultPage : new PagedReportRunner(pega, contentPage)) {
      int columnIndex = columnStartIndex;
      Row row = sheet.createRow(rowIndex++);
      // Cells are written in reportUIFields order, so each value lines up under the header created
      // from the same list.
      for (ReportUIField uiField : reportUIFields) {
        Cell cell = row.createCell(columnIndex++);
        fillDataCell(cell, uiField, resultPage);
      }
      
      incrementResultsCount();
      updateQueryTimeout();
      
      // Checked after the row is written and counted, so the row that reaches the limit stays in
      // the sheet.
      if (shouldTruncateRows()) {
        break;
      }

      // After the first 1000 rows, autosize the columns
      if (rowIndex - dataRowStartIndex == 1000) {
        autoSizeColumns();
      }

    }
  }
  
  @Override
  public void setDataGridStartIndex(int dataGridStartIndex) {
    // With a start index of 3, the header goes on row 3 and data begins on row 4.
    this.headerRowIndex = dataGridStartIndex;
    this.dataRowStartIndex = headerRowIndex + COLUMN_HEADER_SIZE;
  }
}
