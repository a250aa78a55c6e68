package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.export.ReportExportTimer;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Generates/propagates excel files from data stored in report pages
 */
public abstract class ExcelDataGridGenerator {
  public static final String VERSION = ModuleVersion.register("$Id: ExcelDataGridGenerator.java 0 2019-10-10 14:59:44Z - $");

  /**
   * RD SOURCE Configuration
   */
  protected Configuration.RDSource rdSource;

  /**
   * Clipboard page of the content.
   */
  protected ClipboardPage contentPage;
  protected ClipboardPage rdPage;

  protected PegaStreamAPI pega;
  protected SXSSFWorkbook workbook;
  protected SXSSFSheet sheet;

  /**
   * Controls for the grid
   */
  protected List<ReportUIField> reportUIFields;

  protected ReportExportTimer timer;

  protected long queryTimeoutInMillis;

  protected boolean needsResize;
  protected int columnStartIndex;
  protected CellStyle headerCellStyle;
  protected int horizontalColumnStartIndex=-1;

  protected int dataRowStartIndex;
  protected int columnCount;

  /**
   * Number of data cells considered for auto sizing.
   */
  static final int NUM_DATA_CELLS_TO_AUTOSIZE = 1000;

  /**
   * Maximum column width allowed in Excel
   */
  private static final int MAX_CELL_WIDTH = (255 * 256);

  /**
   * Factor applied to the auto sized column width, bounded by MAX_CELL_WIDTH.
   */
  private static final double CELL_WIDTH_SCALE = 1.1;

  /**
   * The results count excludes the header row.
   */
  private int resultsCount;

  public ExcelDataGridGenerator(ReportContext params, SXSSFWorkbook workbook) {
    this.pega = params.pega;
    this.contentPage = params.contentPage;
    this.rdPage = params.rdPage;
    this.rdSource = params.rdSource;
    this.workbook = workbook;
    this.sheet = workbook.getSheet("Data");
    headerCellStyle = workbook.createCellStyle();
    Font font = workbook.createFont();
    font.setBold(true);
    headerCellStyle.setFont(font);

    resetResultsCount();
  }

  /***
   * Create a ReportUIField from the column
   *
   * @return the UI field
   */
  protected ReportUIField getReportUIField(ClipboardPage column, ClipboardPage firstResultPage) {
    String fieldName = column.getString(".pyFieldName");
    String propertyReference = rdSource.mapColumn(fieldName, column.getString(".pyFunction"));
    String propertyClass = rdPage.getString("pyClassName");
    if (firstResultPage != null) {
      propertyClass = firstResultPage.getProperty(propertyReference).getParentPage().getClassName();
    }

    return ReportUIFieldFactory.getReportUIField(pega, column, workbook.createCellStyle(),
        workbook.getCreationHelper(), propertyReference, propertyClass);
  }

  /***
   * Create a ReportUIField from the column
   *
   * @return the UI field
   */
  protected ReportUIField getReportUIFieldForHeader(ClipboardPage column, ClipboardPage firstResultPage) {
    String fieldName = column.getString(".pyFieldName");
    String propertyReference = rdSource.mapColumn(fieldName, column.getString(".pyFunction"));
    String propertyClass = rdPage.getString("pyClassName");
    if (firstResultPage != null) {
      propertyClass = firstResultPage.getProperty(propertyReference).getParentPage().getClassName();
    }

    return ReportUIFieldFactory.getReportUIFieldForHeader(pega, column, propertyReference, propertyClass);

  }
  /**
   * Generates the header row and adds it to the workbook at the current row.
   */
  protected abstract void generateHeaderRow();

  /**
   * Generates the data from the data pages and adds the generated sheet to the workbook.
   */
  protected abstract void generateDataRows();

  /**
   * Sets the index of the row where the header will be written, assuming there are filters
   * @param rowStartindex
   */
  public abstract void setDataGridStartIndex(int rowStartindex);

  /**
   * Fills the cell passed with the data based on the UI Field
   *
   */
  protected void fillDataCell(Cell cell, ReportUIField reportUIField, ClipboardPage resultPage) {
    // Null or blank values leave the cell empty, without a type or a style.
    Object obj = reportUIField.getFormattedValue(resultPage);
    if (obj == null || String.valueOf(obj).trim().isEmpty()) {
      return;
    }

    CellStyle cellStyle = reportUIField.getCellStyle();
    cell.setCellType(reportUIField.getCellType());

    switch (reportUIField.getDataType()) {
      case STRING:
        // Text is passed through the formula injection guard before it is written.
        cell.setCellValue(ExcelSecurityUtils.cleanValueOfVulnerabilities(obj.toString()));
        break;
      case NUMERIC:
      // NUMERIC falls through to here, so both numeric and time values are written as doubles
      // parsed from the string form.
      case TIME:
        cell.setCellValue(Double.parseDouble(obj.toString()));
        break;
      case DATE:
      case DATETIME:
        cell.setCellValue((Date) obj);
        break;
    }
      cell.setCellStyle(reportUIField.getCellStyle());
  }

  /**
   * Updates the remaining query time and stores it on the content page,
   * so that it can be used to truncate rows.
   */
  protected void updateQueryTimeout() {
    // Stores the remaining time both on this object and on the content page, so that later row
    // loops can decide whether to truncate.
    queryTimeoutInMillis = timer.getTimeLeft();
    rdPage.getPage(".pyContent").putString(".pyQueryTimeoutValue", Long.toString(queryTimeoutInMillis));
  }

  /**
   * Typically used to stop traversing rows of data for the report when the timeout is reached.
   *
   * @return true if no query time is left.
   */
  protected boolean shouldTruncateRows() {
    // A zero or negative remaining time means truncate.
    return queryTimeoutInMillis <= 0;
  }

  public void setReportExportTimer(ReportExportTimer timer) {
    this.timer = timer;
    // The budget starts at the full limit until the first update call.
    queryTimeoutInMillis = timer.getTimeLimit();
  }

  /**
   * Call once on a sheet used by UIField  in this report
   */
  protected void prepareColumnsForResize() {
      try {
        // Rows must be flushed before tracking starts. If the flush fails, needsResize stays false
        // and no auto sizing happens.
        sheet.flushRows();
      } catch (IOException e) {
        return;
      }

      /*
      Need to track every column that has values that is in a flushed row
       */
      sheet.trackAllColumnsForAutoSizing();
      // Tells autoSizeColumns that tracking is active, so it runs exactly once.
      needsResize = true;
  }

  /**
   * Auto sizes all columns of the grid once, then stops tracking them.
   */
  protected void autoSizeColumns() {
    if (needsResize) {
      // Resizes only indexes 0 to size-1, so this assumes the grid starts at column 0.
      for (int i=0; i<reportUIFields.size(); i++) {
        autoSizeColumn(i);
      }
      sheet.untrackAllColumnsForAutoSizing();
      needsResize = false;
    }
  }

  /**
   * autosize column and set width bounded by a range
   *
   * @param column
   */
  private void autoSizeColumn(int column) {
    // causes the column to be auto sized based on rows that are tracked
    sheet.autoSizeColumn(column, true);

    int width = sheet.getColumnWidth(column);

    // For example, a width of 10000 becomes 11000, and anything over 65280 (255 characters) is
    // capped.
    width = Math.min((int)(width * CELL_WIDTH_SCALE), MAX_CELL_WIDTH);

    sheet.setColumnWidth(column, width);

  }

  /**
   * Generates the entire spreadsheet
   */
  public void generateDataGrid() {
    // The order is fixed: tracking must be on before rows are written, and sizing must run after
    // all data rows exist.
    resetResultsCount();
    prepareColumnsForResize();

    generateHeaderRow();

    generateDataRows();

    autoSizeColumns();
  }

  /**
   *
   * @return the UI fields of the grid
   */
  public List<ReportUIField> getReportUIFields() { return reportUIFields; }

  /**
   *
   * @return the number of columns created
   */
  public int getColumnCount() { return columnCount; }

  /**
  *
  * @return the first row index used for data
  */
 public int getDataRowStartIndex() { return dataRowStartIndex; }

 /**
  * Sets the first index of the columns, typically 0
  * @param columnStartIndex
  */
 public void setColumnStartIndex(int columnStartIndex) {
   this.columnStartIndex = columnStartIndex;
 }

 /**
  * Sets count of results to 0.
  */
 protected void resetResultsCount() {
   resultsCount = 0;
 }

 /**
  * Increments results count by one.
  */
 protected void incrementResultsCount() {
   resultsCount++;
 }

 /**
  *
  * @return the count of results of the spreadsheet, excludes the header row, if any
  */
 public int getResultsCount() {
   return resultsCount;
 }
}
