package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.PagedReportRunner;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Implementation of ExcelDataGridGenerator for categorized reports
 */
public class CategorizedDataGridGenerator extends StandardDataGridGenerator {
  public static final String VERSION =
      ModuleVersion.register("$Id: CategorizedDataGridGenerator.java 0 2019-10-10 14:59:44Z - $");

  private XSSFCellStyle categorizedHeaderCellStyle;

  public CategorizedDataGridGenerator(ReportContext params, SXSSFWorkbook workbook){
    super(params, workbook); 
    createCategorizedHeaderStyle();
  }

  /**
   * Creates the cell style used for the category header rows
   */
  private void createCategorizedHeaderStyle(){
    categorizedHeaderCellStyle = (XSSFCellStyle) workbook.createCellStyle();
    XSSFColor color = new XSSFColor();
    // Fill colour for the category header rows; the value is an RGB hex string.
    color.setARGBHex("D7D7D7");
    categorizedHeaderCellStyle.setFillForegroundColor(color);
    categorizedHeaderCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
  }

  /**
   * Overriden so that hidden columns are skipped while categorized columns are always kept,
   * which gives the set of columns for the report.
   */
  @Override
  protected void generateReportUIFields(){
    ClipboardPage firstResultPage = null;
    ClipboardProperty resultsProperty = contentPage.getProperty(".pxResults");
    // Only the first result page, if any, is passed to the field builders; an empty result passes
    // null.
    if (resultsProperty.size() > 0)
      firstResultPage = resultsProperty.getPageValue(1);

    ClipboardProperty fieldPages = rdPage.getPage(".pyUI")
      .getPage(".pyBody")
      .getProperty(".pyUIFields");
    reportUIFields = new ArrayList<ReportUIField>(fieldPages.size());
    Iterator<ClipboardProperty> fieldPageIterator = fieldPages.iterator();
    while (fieldPageIterator.hasNext()) {
      ClipboardPage column = fieldPageIterator.next().getPageValue();

      // Category columns are kept even when hidden, because they are needed to build the category
      // rows.
      if (fieldIsCategory(column)){
          reportUIFields.add(getReportUIFieldForHeader(column,firstResultPage));
      } else if (!column.getBoolean(".pyHide")){
          reportUIFields.add(getReportUIField(column,firstResultPage));
      }
    }
    columnCount = reportUIFields.size();
  }

  @Override
  protected void generateDataRows(){
    int rowIndex = dataRowStartIndex;
    // numColumns is the number of data columns, that is every field minus the category fields.
    int numColumns = reportUIFields.size() - getSortLimit();
    // The counts must be placed on the first row of each group before the rows are written,
    // because a row only starts a new category when its pyCount is set.
    setCountOnCategorizedColumns();

    for (ClipboardPage resultPage : new PagedReportRunner(pega, contentPage)) {
      String count = resultPage.getStringIfPresent(".pyCount");
      if(!StringUtils.isEmpty(count)){
        // this row is for categories and count
        ReportUIField[] categories = getCategorizedFields();
        String categoryName = getCategoryLabel(resultPage, categories);
        // The count cell goes in the last data column, numColumns - 1; buildCategorizedHeaderRow
        // raises this to at least 1.
        buildCategorizedHeaderRow(sheet.createRow(rowIndex++), categoryName, Integer.parseInt(count), numColumns - 1);
      }
      int columnIndex = columnStartIndex;
      Row row = sheet.createRow(rowIndex++);

      for (ReportUIField uiField : reportUIFields){
        if(!fieldIsCategory(uiField)){
          // With a single data column its cells are merged over columns 0 and 1, so they line up
          // with the category row that uses two cells.
          if(numColumns == 1){
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(),row.getRowNum(),0,1));
          }
          Cell cell = row.createCell(columnIndex++);
          fillDataCell(cell, uiField, resultPage);
        }
      }
      incrementResultsCount();
      updateQueryTimeout();
      // The row limit and timeout are checked after each row; once they are reached, the rows
      // written so far are kept and the rest are dropped.
      if(shouldTruncateRows()){
        return;
      }
      // Columns are auto-sized only once, when 1000 rows have been written (category rows
      // included), to limit the cost of sizing.
      if((rowIndex - dataRowStartIndex) == 1000){
        autoSizeColumns();
      }
    }
  }

  /**
   * Builds the row in the excel at the specified row index.
   * @param row the row which will be modifiied to be the category row. 
   * @param label the label of this categorization.
   * @param count the number of rows in this category
   * @param countCellPosition the column of the count cell; the cells before it are merged together.
   */
  protected void buildCategorizedHeaderRow(Row row, String label, int count, int countCellPosition){
    countCellPosition = countCellHasToBeAtLeastSecondColumn(countCellPosition); // make sure we dont have -1
    Cell headerCell = row.createCell(0);
    headerCell.setCellValue(ExcelSecurityUtils.cleanValueOfVulnerabilities(label));
    headerCell.setCellStyle(categorizedHeaderCellStyle);
    
    // We need to mergeCells if merging 2 or more cells. If merging one cell, then 0,0 attempting to be merged.
    if(countCellPosition > 1) sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(),row.getRowNum(),0,countCellPosition-1));
   
    Cell sumCell = row.createCell(countCellPosition);
    sumCell.setCellValue(count);
    sumCell.setCellStyle(categorizedHeaderCellStyle);
  }
  
  /**
   * Make sure we cannot have -1 which would be what 0th position is minus 1,
   * as the count cell could otherwise end up in the first column.
   * @param theCountCellPosition the requested count cell position
   * @return the position, at least 1
   */
  private int countCellHasToBeAtLeastSecondColumn(int theCountCellPosition) {
    // Example: one data column gives position 0, which becomes 1, so the label and the count get
    // separate cells.
    return Math.max(1, theCountCellPosition);
  }

  /**
   * Builds a string to be used for the category label next to this section of data. 
   * For example: "Category1: value1/Category2: value2"
   * If you are overriding this to change the category labels, be sure to override both this method and the
   * data cell value methods so that the category labels match what the categories are above.
   * @param resultPage The result set row page
   * @param categories All of the categories of the data
   * @return The constructed label string
   */
  protected String getCategoryLabel(ClipboardPage resultPage, ReportUIField[] categories){
    StringBuilder sb = new StringBuilder();
    // Categories are joined in sort order, for example "Region: East/Type: A".
    for(int i = 0; i < categories.length; i++){
      if(i!=0){
        sb.append("/");
      }
      sb.append(categories[i].getColumnHeader());
      sb.append(": ");
      sb.append(categories[i].getFormattedValue(resultPage));
    }
    return sb.toString();
  }

  /**
   * Overriden to remove all of the columns that are for categorization to get the # of columns for just the data
   */
  @Override
  protected void generateHeaderRow(){
    Row headerRow = sheet.createRow(headerRowIndex);
    // With one data column the header is placed in a single cell merged over columns 0 and 1, to
    // match the data rows.
    if(getColumnCount() == 1){
      // only one data column, so its header spans 2 cells
      for(ReportUIField uiField : reportUIFields){
        if(fieldIsCategory(uiField)) continue;
      
        String columnHeader = uiField.getColumnHeader();
        Cell cell = headerRow.createCell(columnStartIndex);
        cell.setCellValue(ExcelSecurityUtils.cleanValueOfVulnerabilities(columnHeader));
        cell.setCellStyle(headerCellStyle);
        break; // should only be one column
      }
      sheet.addMergedRegion(new CellRangeAddress(headerRow.getRowNum(),headerRow.getRowNum(),0,1));
      return;
    }

    int columnIndex = columnStartIndex;
    for(ReportUIField uiField : reportUIFields){
      if(!fieldIsCategory(uiField)){
        String columnHeader = uiField.getColumnHeader();
        Cell cell = headerRow.createCell(columnIndex++);
        cell.setCellValue(ExcelSecurityUtils.cleanValueOfVulnerabilities(columnHeader));
        cell.setCellStyle(headerCellStyle);
      }
    }
  }

  /**
   * Checks to determine if this field is a categorization column.
   */
  protected boolean fieldIsCategory(ReportUIField uiField){
    int sortOrder = uiField.getSortOrder();
    // Sort order 0 or below means the field is not sorted, so it is never a category.
    return 0 < sortOrder && sortOrder <= getSortLimit();
  }

  /**
   * Checks to determine if this field is a categorization column.
   */
  protected boolean fieldIsCategory(ClipboardPage field){
    int sortOrder = field.getInteger(".pySortOrder");
    return 0 < sortOrder && sortOrder <= getSortLimit();
  }

  /**
   * Runs through each result page of the report setting the total of results
   * that had the same categorization. 
   */
  public void setCountOnCategorizedColumns(){
    // This is a full extra pass over the results; it runs before the rows are written and adds
    // pyCount to the first page of each run of equal keys. The rows must already be in category
    // order.
    PagedReportRunner runner = new PagedReportRunner(pega, contentPage);
    ReportUIField[] categories = getCategorizedFields();
    int counter = 1;
    String lastKey = null;
    ClipboardPage headerPage = null;

    for(ClipboardPage resultPage : runner){
      String thisRowKey = getCategorizedRowKey(categories, resultPage);
      // The first row starts the first group; it is counted by the initial counter of 1.
      if(lastKey == null){
        headerPage = resultPage;
        lastKey = thisRowKey;
        continue;
      } 
      if(lastKey.equals(thisRowKey)){
        counter++;
      } else {
        headerPage.putString(".pyCount", String.valueOf(counter));
        headerPage = resultPage;
        lastKey = thisRowKey;
        counter = 1;
      }
    }

    // An empty result set has no group to count.
    if(headerPage == null) return;
    // make sure the last item counter is set
    headerPage.putString(".pyCount", String.valueOf(counter));
  }

  /**
   * This method creates the string used as a key to differentiate the row categories. 
   * If this string is modified in the overriding getCategoryLabel method, it should also be modified here.
   */
  private String getCategorizedRowKey(ReportUIField[] fields, ClipboardPage page){
    StringBuilder sb = new StringBuilder();
    for(ReportUIField field : fields){
      // The "$$" separator keeps keys distinct across fields, for example "a"+"bc" versus
      // "ab"+"c".
      sb.append("$$");
      sb.append(field.getUnformattedValue(page));
    }
    return sb.toString();
  }

  /**
   * Returns an array of the UIFields, ordered by their sortOrder (sort order 1 at index 0).
   * @return the UIFields that are categorized (sort order <= sort limit).
   */
  protected ReportUIField[] getCategorizedFields(){
    // The array is sized to the sort limit and indexed by sort order minus 1; a missing sort order
    // leaves a null entry.
    ReportUIField[] categories = new ReportUIField[getSortLimit()];
    for(ReportUIField uiField : reportUIFields){
      if(fieldIsCategory(uiField)){
        categories[uiField.getSortOrder()-1] = uiField;
      }
    }
    return categories;
  }

  /**
   * Returns the number of fields in the report that are categorizations vs. actual data.
   * All fields with a sort order less than or equal to this method's return value will be treated as categorized.
   * @return the number of categorization sort fields
   */
  private int getSortLimit(){
    return rdPage.getPage(".pyUI")
      .getPage(".pyBody")
      .getInteger(".pyGroupingSortNumber");
  }

  /**
   * Adds the data cells of a row, skipping the categorized columns. The category rows
   * are created in generateDataRows().
   */
  protected void addFieldToRow(Row row, int sortLimit, int columnIndex, ClipboardPage resultPage){
    for (ReportUIField uiField : reportUIFields){
      if(!fieldIsCategory(uiField)){
        Cell cell = row.createCell(columnIndex++);
        fillDataCell(cell, uiField, resultPage);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getColumnCount(){
    // categorized columns are not shown as data columns
    return columnCount - getSortLimit();
  }
}
