package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.ReportFilter;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.TempFile;
import org.apache.poi.util.TempFileCreationStrategy;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Saves a report definition and the data returned as a spreadsheet.
 * This is the main class responsible for the excel export.
 * It creates the workbook and handles some rendering
 * aspects of the resulting worksheet and generates/propagates the data sheet.
 */
@SuppressWarnings({"unused", "WeakerAccess", "RedundantSuppression"})
public class ExcelReportExporter extends ReportDefinitionExporter {
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";
  private static final LogHelper oLog = new LogHelper(ExcelReportExporter.class);
  public static final String VERSION = ModuleVersion.register("$Id: ExcelReportExporter.java 0 2019-10-10 14:59:45Z - $");

  /**
   * The Apache POI library creates temp files while it is building the spreadsheet.
   * This strategy controls where those temp files are created.
   *
   * See PegaTempFileCreationStrategy
   */
  protected static TempFileCreationStrategy tempFileCreationStrategy = new PegaTempFileCreationStrategy();


  protected static final int COLUMN_START_INDEX = 0;
  protected static final int TITLE_ROW_INDEX = 0;
  protected static final int FILTER_ROW_INDEX = 1;
  protected static final int HEADER_ROW_INDEX = 0;
  /**
   * POI's workbook
   */
  protected SXSSFWorkbook workbook;
  protected SXSSFSheet dataSheet;
  protected SXSSFSheet infoSheet;
  /**
   * Sheet names
   */
  protected static final String DATA_SHEET_NAME = "Data";
  protected static final String INFO_SHEET_NAME = "Info";
  /**
   * Format for local file timestamp
   */
  protected static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
  /**
   * Title font size
   */
  protected static final short TITLE_HEIGHT_IN_POINTS = 20;

  protected final boolean useInfoSheet;

  protected static StringMap useInfoWorksheetKeys = new HashStringMap();

  static {
    useInfoWorksheetKeys.put("pyClassName", "@baseclass");
    useInfoWorksheetKeys.put("pyBlockName", "pyEnableExcelInfoWorksheet");
  }

  public ExcelReportExporter(ClipboardPage rdPage, PegaStreamAPI pega) {
    super(rdPage, pega);

    /*
     * Set the tempfileCreationstrategy in here since if we intend to set it,
     * it must happen before any usage of the TempFile class.
     */
    TempFile.setTempFileCreationStrategy(tempFileCreationStrategy);
    // Evaluated once here, so the sheet layout does not change for the rest of this export.
    useInfoSheet = useInfoSheet();
  }

  /**
   * Sets the creation strategy used by the TempFile class.
   *
   * @param tfcs
   */
  public static void setTempFileCreationStrategy(TempFileCreationStrategy tfcs) {
    tempFileCreationStrategy = tfcs;
  }

  @Override
  protected PRFile createFile() throws IOException {
    String fileLocation = getFileLocation();
    return new PRFile(fileLocation);
  }

  protected String getFileLocation() throws IOException {
    String fileLocation;

    // A background run with a non-empty fileLocation parameter uses that path as is. Every other
    // run builds a name of the form title_yyyy-MM-dd_HH-mm-ss.xlsx.
    if (pega.getParamValue("reportRunMode").equals("background") &&
        !pega.getParamValue("fileLocation").isEmpty()) {
      fileLocation = pega.getParamValue("fileLocation");
    } else {
      // A shared SimpleDateFormat is not thread-safe, so calls to it are synchronized on the
      // formatter.
      final String timestamp;
      synchronized (TIMESTAMP_FORMAT) {
        timestamp = TIMESTAMP_FORMAT.format(new Date());
      }
      final String customFileName = pega.getParamValue("ViewPurpose");
      final String title;
      if (customFileName.isEmpty()) {
        title = getTitle();
      } else {
        title = pega.getLocalizedTextForString("pyCaption", customFileName);
      }
      // The characters " ? * < > | : and the space are replaced with '_' before the name is
      // URL-encoded, so "A: B" becomes "A__B_<timestamp>.xlsx".
      final String rawFileName = String.format("%s_%s.xlsx", title, timestamp);
      // Must use UTF-8 - ISO-8859-1 causes multibyte chars to be replaced by '?'.
      fileLocation = URLEncoder.encode(rawFileName.replaceAll("[\"?*<>|: ]", "_"), "utf-8")
          // URLEncoder encodes parens as %28 and %29
          .replace("%28", "(")  // change back to parens
          .replace("%29", ")");  // change back to parens
    }

    return fileLocation;
  }

  /**
   * Obtains the title from the report definition, localized and cleaned
   * of spreadsheet formula vulnerabilities.
   *
   * @return The report title
   */
  public String getTitle() {
    String rawReportTitle = rdPage.getString(".pyReportTitle");

    return ExcelSecurityUtils.cleanValueOfVulnerabilities(pega.getLocalizedTextForString("pyCaption", rawReportTitle));
  }


  @Override
  public void processReportResults(ReportContext params) {
    createWorkbook();
    dataSheet = workbook.createSheet(DATA_SHEET_NAME);
    if (useInfoSheet) {
      infoSheet = workbook.createSheet(INFO_SHEET_NAME);
    }

    fillDataFromPage(params);
  }

  /**
   * Creates the report workbook in its own method to allow subclasses to
   * override the creation.
   */
  protected void createWorkbook() {
    // The streaming workbook keeps one row in memory, so earlier rows are flushed to temp files
    // and cannot be revisited.
    workbook = new SXSSFWorkbook(1);  // keep one row in memory
  }

  /**
   * Saves the workbook to the file
   *
   * @param file the name of the spreadsheet
   */
  @Override
  public void writeFile(final PRFile file) throws IOException {
    // The outputstream should be auto closed even if exception occurs while writing to the stream
    try(PROutputStream oStream = new PROutputStream(file)) {
      workbook.write(oStream);
    }

    // Runs only when the write succeeds; if the write throws, the temp files are not deleted here.
    workbook.dispose(); // Delete all underlying temp files.
  }

  /**
   * Indicates whether or not the info worksheet should be created.
   * @return the result of the pyEnableExcelInfoWorksheet when rule.
   */
  protected boolean useInfoSheet() {
    return pega.evaluateWhen(useInfoWorksheetKeys);
  }

  /**
   * Fills the workbook with headers and data.
   *
   * @param params The report context instance
   */
  protected void fillDataFromPage(ReportContext params) {

    changeDefaultAuthorsToCurrentOperatorId();

    // generate the workbook
    ExcelDataGridGenerator excelDataGridGenerator = DataGridGeneratorFactory.getDataGridGenerator(params, workbook);
    excelDataGridGenerator.setReportExportTimer(reportExportTimer);
    excelDataGridGenerator.setColumnStartIndex(COLUMN_START_INDEX);

    // add title cell
    addTitle();

    // Without an Info sheet, the title takes row 0 and the optional filter row takes row 1, so the
    // grid starts at row 1 or row 2. With an Info sheet, those go there and the data grid starts
    // at row 0.
    int headerRowIndex = 0;

    if (useInfoSheet) {
      // filter
      addFilterRow();

      // info
      addGeneratedOn(params.contentPage.getDate("pxQueryTimeStamp"));
      addGeneratedBy();
    } else {

      // filter - this might get removed, depending on user 'setting'
      if (shouldAddFilterRow()) {
        addFilterRow();
        headerRowIndex = 2;
      } else {
        headerRowIndex = 1;
      }
    }

    //---- Grid ---- //
    excelDataGridGenerator.setDataGridStartIndex(headerRowIndex);

    // generate the data grid
    excelDataGridGenerator.generateDataGrid();

    if (useInfoSheet) {
      // The count is known only after generateDataGrid has run.
      addResultsCount(excelDataGridGenerator.getResultsCount());
    }
  }

  /**
   * Sets the creator of the workbook to the current operator id.
   */
  protected void changeDefaultAuthorsToCurrentOperatorId() {
    String operatorId = pega.findPage("OperatorID").getString(".pyUserIdentifier");

    POIXMLProperties  props = workbook.getXSSFWorkbook().getProperties();
    POIXMLProperties.CoreProperties  coreProp = props.getCoreProperties();
    coreProp.setCreator(operatorId);
  }


  /**
   * Merge cells in the specified row, starting with the first column
   *
   * @param rowIndex The row number to be merged
   * @param numCellsWide The number of cells to merge (1 or less results in a noop)
   */
  protected void mergeCells(int rowIndex, int numCellsWide) {
    if (numCellsWide > 1) {
      // Merges columns 0 to numCellsWide-1 of one row. For example, 3 merges columns A to C.
      dataSheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, numCellsWide - 1));
    }
  }

  /**
   * Adds the report title to worksheet
   */
  protected void addTitle() {
    // create the header style
    CellStyle cellStyle = workbook.createCellStyle();
    Font font = workbook.createFont();
    font.setFontHeightInPoints(TITLE_HEIGHT_IN_POINTS);
    font.setBold(true);
    cellStyle.setFont(font);

    Cell cell;
    if (useInfoSheet) {
      // The title always goes in row 0, column 0 of whichever sheet holds the header info.
      cell = infoSheet.createRow(0).createCell(0);
    } else {
      cell = dataSheet.createRow(0).createCell(0);
    }

    cell.setCellValue(getTitle());
    cell.setCellStyle(cellStyle);
  }

  /**
   * @return true if report header is marked to be displayed.
   */
  protected boolean shouldAddFilterRow() {
    // Any missing page on this chain fails the call, and there is no fallback.
    return rdPage.getPage(".pyUI")
        .getPage(".pyUserInteractions")
        .getPage("pyReportToolbarOptions")
        .getBoolean("pyDisplayReportHeader");
  }

  /**
   * Adds the filter row.
   */
  protected void addFilterRow() {
    Cell cell;
    if (useInfoSheet) {
      cell = infoSheet.createRow(FILTER_ROW_INDEX).createCell(COLUMN_START_INDEX);
    } else {
      cell = dataSheet.createRow(FILTER_ROW_INDEX).createCell(COLUMN_START_INDEX);
    }

    cell.setCellValue(getFilterString());
  }

  /**
   *
   * @return the filter string if the report is set to display it
   */
  protected String getFilterString() {

    // only display the filter if the rule instance enables it.
    if (!rdPage.getPage(".pyUI")
        .getPage(".pyUserInteractions").getPage(".pyReportToolbarOptions").getBoolean(".pyDisplayReportHeader")) {
      // The guard repeats the setting check, so the filter cell is empty when the header display
      // is off.
      return "";
    }

    // Generate the filter string
    ClipboardPage filters = pega.createPage("","tempFiltersForExcelReport");
    ReportFilter.getReportFilters(pega, rdPage, filters, false, false);
    ClipboardProperty results = filters.getProperty(".pxResults");
    Iterator<ClipboardProperty> i = results.iterator();
    String filterString = pega.getLocalizedTextForString("pyCaption", "Filters");
    while (i.hasNext()) {
      ClipboardPage filter = i.next().getPageValue();
      filterString += " ";
      String label = filter.getString(".pyLabel");
      if (filter.getString(".pyCategory").equals("logic")) {
        label = pega.getLocalizedTextForString("pyCaption", label);
      }

      filterString += label;
    }

    /*
     * Remove the spaces between adjacent parentheses in the filter text.
     */
    filterString = filterString.replace("( (", "((").replace(") (", ")(").replace(") )", "))");
    filterString = StringUtils.restoreFilteredString("{rcsf}" + filterString);

    filters.removeFromClipboard();

    return filterString;
  }

  /**
   * Localized. multilingual
   * @param timeStamp
   */
  protected void addGeneratedOn(Date timeStamp) {
    String genOn = pega.getLocalizedTextForString("pyCaption", "GeneratedOn");
    genOn += " ";
    genOn += PRDateFormat.format(pega.getRequestor().getLocale(),
        pega.getRequestor().getRequestorPage().getString("pyUseTimeZone"),
        "\tdatetime_default",
        timeStamp);

    // Rows 2, 3 and 4 of the Info sheet hold the generated-on, generated-by and result-count
    // lines, below the title and filter rows.
    Cell cell = infoSheet.createRow(2).createCell(0);
    cell.setCellValue(genOn);
  }

  /**
   * Localized. multilingual
   */
  protected void addGeneratedBy() {
    String genBy = pega.getLocalizedTextForString("pyCaption", "GeneratedBy");
    genBy += " ";
    genBy += pega.getRequestor().getRequestorPage().getString("pxUserName");

    Cell cell = infoSheet.createRow(3).createCell(0);
    cell.setCellValue(genBy);
  }

  /**
   * Localized. multilingual
   * @param count
   */
  protected void addResultsCount(int count) {
    String resultsCount = pega.getLocalizedTextForString("pyCaption", "NumResults");
    resultsCount += " ";
    resultsCount += count;

    Cell cell = infoSheet.createRow(4).createCell(0);
    cell.setCellValue(resultsCount);
  }


  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    for (Sheet sheet : workbook) {
      for (Row row : sheet) {
        for (Cell cell : row) {
          sb.append("[").append(cell).append("] ");
        }
        sb.append('\n');
      }
      sb.append("---\n"); // sheet separator
    }

    return sb.toString();
  }
}
