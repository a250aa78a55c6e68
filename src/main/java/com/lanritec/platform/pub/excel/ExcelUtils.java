package com.lanritec.platform.pub.excel;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {
   private static final String VERSION = ModuleVersion.register("$Id: ExcelUtils.java 0 2019-10-10 14:59:58Z - $");
   public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor";
   private static final LogHelper oLog = new LogHelper(ExcelUtils.class);

   private ExcelUtils() {
   }

   /////////////////////////////////////////
   // Methods dealing with Template Reading
   /////////////////////////////////////////

   /**
    * Gets a map survey of template data using Excel InputStream
    * @param is InputStream to the Excel sheet
    * @param hasHeader boolean value to determine if the template has headers
    * if there are more than 1 row
    * @param doNotCloseWorkbook boolean value indicating if workbook needs to be
    * closed after the operation is done.
    * @return Map object survey of template sheets
    */
   public static Map<String, Object> getTemplateDataAsMap(InputStream is, boolean hasHeader,
         boolean doNotCloseWorkbook) {
      Map<String, Object> templateData = null;
      if (!doNotCloseWorkbook) { //explicitly close the workbook at end.
         // try-with-resources closes the workbook, which is built from the stream; any parse
         // failure returns null.
         try (Workbook workbook = new XSSFWorkbook(is)) {
            templateData = processTemplateDataToMap(workbook, hasHeader, false);
         } catch (Exception e) {
            logMessage(null, null, "Invalid template. Could not create property mapping using this template.", false);
            return null;
         }
      } else { //dont close the workbook
         try {
            // The workbook here is never closed by this method and is not returned, only the
            // extracted map.
            Workbook workbook = new XSSFWorkbook(is);
            templateData = processTemplateDataToMap(workbook, hasHeader, false);
         } catch (Exception e) {
            logMessage(null, null, "Invalid template. Could not create property mapping using this template.", false);
            return null;
         }
      }
      return templateData;
   }

   /**
    * Gets a map survey of template data using Excel InputStream
    * @param is InputStream to the Excel sheet
    * @param hasHeader boolean value to determine if the template has headers
    * if there are more than 1 row
    * @param doNotCloseWorkbook boolean value indicating if workbook needs to be
    * closed after the operation is done.
    * @return Map object survey of template sheets including styling details
    */
   public static Map<String, Object> getTemplateDataAsMapWithStyles(InputStream is, boolean hasHeader,
         boolean doNotCloseWorkbook) {
      Map<String, Object> templateData = null;
      if (!doNotCloseWorkbook) { //explicitly close the workbook at end.
         try (Workbook workbook = new XSSFWorkbook(is)) {
            templateData = processTemplateDataToMap(workbook, hasHeader, true);
         } catch (Exception e) {
            logMessage(null, null, "Invalid template. Could not create property mapping using this template.", false);
            return null;
         }
      } else { //dont close the workbook
         try {
            Workbook workbook = new XSSFWorkbook(is);
            templateData = processTemplateDataToMap(workbook, hasHeader, true);
         } catch (Exception e) {
            logMessage(null, null, "Invalid template. Could not create property mapping using this template.", false);
            return null;
         }
      }
      return templateData;
   }

   /**
    * Gets a map survey of template data using opened Excel workbook
    * @param workbook opened Workbook instance of Excel sheet
    * @param hasHeader boolean value to determine if the template has headers
    * if there are more than 1 row
    * @param doNotCloseWorkbook boolean value indicating if workbook needs to be
    * closed after the operation is done.
    * @return Map object survey of template sheets
    */
   public static Map<String, Object> getTemplateDataAsMap(Workbook workbook, boolean hasHeader,
         boolean doNotCloseWorkbook) {
      // The map is built before close, because cell values and styles are read from the open
      // workbook.
      Map<String, Object> templateData = processTemplateDataToMap(workbook, hasHeader, false); //dont include styles for map surveys
      if (!doNotCloseWorkbook) {
         try {
            workbook.close();
         } catch (IOException e) {
            logMessage(null, null, e.getMessage(), false);
         }
      }
      return templateData;
   }

   /**
    * Gets a map survey of template data using opened Excel workbook
    * @param workbook opened Workbook instance of Excel sheet
    * @param hasHeader boolean value to determine if the template has headers
    * if there are more than 1 row
    * @param doNotCloseWorkbook boolean value indicating if workbook needs to be
    * closed after the operation is done.
    * @return Map object survey of template sheets including styling details
    */
   public static Map<String, Object> getTemplateDataAsMapWithStyles(Workbook workbook, boolean hasHeader,
         boolean doNotCloseWorkbook) {
      Map<String, Object> templateData = processTemplateDataToMap(workbook, hasHeader, true);
      if (!doNotCloseWorkbook) {
         try {
            workbook.close();
         } catch (IOException e) {
            logMessage(null, null, e.getMessage(), false);
         }
      }
      return templateData;
   }

   public static List<Object> getMetadataAsList(Sheet inputSheet, int startRowIndex) {
      return getMetadataAsList(inputSheet, startRowIndex, true);
   }

   public static List<Object> getMetadataAsList(Sheet inputSheet, int startRowIndex, boolean includeStyle) {
      List<Object> templateData = new ArrayList<>();
      Cell propertyCell = null;
      //Get the Properties
      Row propertyRow = inputSheet.getRow(startRowIndex);
      // getLastCellNum is one past the last cell index, so gaps in the row add null entries to
      // keep list positions aligned with column indexes.
      int numberOfHeaderColumns = propertyRow.getLastCellNum();
      for (int j = 0; j < numberOfHeaderColumns; j++) {
         propertyCell = propertyRow.getCell(j);
         templateData.add(includeStyle ? getCellValueWithStyle(propertyCell) : getCellValue(propertyCell));
      }
      return templateData;
   }

   public static Map<String, Object> getMetadataFromTemplateSheet(Sheet inputSheet, boolean includeStyle) {
      if (inputSheet == null) {
         return null;
      }
      Map<String, Object> templateData = null;
      String cellValue;
      int rowCount = inputSheet.getLastRowNum();
      for (int i = 0; i <= rowCount; i++) {
         Row propertyRow = inputSheet.getRow(i);
         int numberOfHeaderColumns = propertyRow == null ? 0 : (int) propertyRow.getLastCellNum();
         for (int j = 0; j < numberOfHeaderColumns; j++) {
            Cell propertyCell = propertyRow.getCell(j);
            cellValue = propertyCell == null || !(CellType.STRING.equals(propertyCell.getCellType())
                  || (CellType.FORMULA.equals(propertyCell.getCellType())
                        && CellType.STRING.equals(propertyCell.getCachedFormulaResultType())))
                  ? null : propertyCell.getStringCellValue().trim();
            // A metadata section starts at the first cell, scanning row by row then left to right,
            // whose trimmed text is wrapped in braces; cells ending in "const}" are skipped.
            // Cells that do not hold text are skipped.
            if (cellValue != null && cellValue.startsWith("{") && cellValue.endsWith("}")
                  && !cellValue.endsWith("const}")) { //first header row of metadata section
               templateData = new HashMap<>();
               templateData.put("metadata", getMetadataAsList(inputSheet, i, includeStyle));
               // startAt is the 0-based row index of the marker row; only the first match is used
               // and later markers are ignored.
               templateData.put("startAt", i);
               return templateData;
            }
         }
      }
      // Null means no marker cell was found in the sheet.
      return templateData;
   }

   public static Map<String, Map<String, Object>> getMetadataFromTemplateWorkbook(InputStream is, boolean includeStyle) {
      try (Workbook workbook = new XSSFWorkbook(is)) {
         return getMetadataFromTemplateWorkbook(workbook, includeStyle);
      } catch (Exception e) {
         logMessage(null, null, "Invalid template. Could not create property mapping using this template.", false);
         return null;
      }
   }

   public static Map<String, Map<String, Object>> getMetadataFromTemplateWorkbook(Workbook template, boolean includeStyle) {
      Sheet sheet = null;
      Map<String, Map<String, Object>> templateData = new HashMap<>();
      Map<String, Object> sheetData;
      int sheetCount = template.getNumberOfSheets();
      for (int i = 0; i < sheetCount; i++) {
         sheet = template.getSheetAt(i);
         sheetData = getMetadataFromTemplateSheet(sheet, includeStyle);
         // Sheets without a metadata marker are left out, so an empty map means no sheet had one.
         if (sheetData != null) {
            templateData.put(sheet.getSheetName(), sheetData);
         }
      }
      return templateData;
   }


   /**
    * Processes the Template Workbook into map object
    * @param workbook workbook from which the data needs to be parsed from
    * @param hasHeader boolean value indicating if the sheets has headers
    * @param includeStyle boolean value indication if style need to be included in the
    * return map
    * @return Map object that contains the data of the sheets along with sheet name
    */
   private static Map<String, Object> processTemplateDataToMap(Workbook workbook, boolean hasHeader,
         boolean includeStyle) {
      Map<String, Object> templateData = new HashMap<>();
      Sheet sheet = null;
      int numberOfColumns;
      // Every sheet is tried; sheets that break the row count rule are logged and skipped, not
      // reported as failures.
      for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
         sheet = workbook.getSheetAt(i);
         // getLastRowNum is 0-based and counts through trailing rows, so numberofRows is the last
         // row index plus one, not the count of physical rows.
         int numberofRows = sheet.getLastRowNum() + 1;
         // Hidden sheets are always read by the single-row rule, even when hasHeader is true.
         if (hasHeader && !workbook.isSheetHidden(i)) {
            if (numberofRows == 2) { // header sheet must have exactly 2 rows
               //Get the Labels
               Row headerRow = sheet.getRow(0);
               //Get the Properties
               Row propertyRow = sheet.getRow(1);
               int numberOfHeaderColumns = (int) headerRow.getLastCellNum();
               //Map Labels and Properties
               Map<String, Object> headerLabelToPropertyMap = new HashMap<>();
               Cell propertyCell = null;
               for (int j = 0; j < numberOfHeaderColumns; j++) {
                  // Every header cell up to the last one must exist and hold text, or this throws
                  // and the whole call fails.
                  String keyStringValue = headerRow.getCell(j).getStringCellValue();
                  propertyCell = propertyRow.getCell(j);
                  Object contentCellValue = null;
                  if (includeStyle) {
                     contentCellValue = getCellValueWithStyle(propertyCell);
                  } else {
                     contentCellValue = getCellValue(propertyCell);
                  }
                  // Keys are prefixed with the column index, e.g. column 2 labelled "Name" gives
                  // "2_Name"; this keeps repeated labels apart and is what
                  // getMetadataByColumnIndex parses back.
                  headerLabelToPropertyMap.put(String.valueOf(j) + "_" + keyStringValue, contentCellValue);
               }
               templateData.put(sheet.getSheetName(), headerLabelToPropertyMap);
            } else {
               logMessage(null, null, MessageResource.getMessage(
                     "Invalid template. {0} has {1} row(s) which is not allowed. This sheet will be excluded from parsing. NOTE: Template sheet with header must have 2 rows(header & property info)",
                     new String[] {sheet.getSheetName(), numberofRows + ""}), false);
            }
         } else {
            //sheet without headers (or hidden sheet) must have exactly 1 row
            if (numberofRows == 1) {
               Row contentRow = sheet.getRow(0);
               numberOfColumns = (int) contentRow.getLastCellNum();
               if (includeStyle) {
                  List<Object> propertyList = new ArrayList<>();
                  Cell contentCell = null;
                  for (int j = 0; j < numberOfColumns; j++) {
                     contentCell = contentRow.getCell(j);
                     propertyList.add(getCellValueWithStyle(contentCell));
                  }
                  templateData.put(sheet.getSheetName(), propertyList);
               } else {
                  List<String> propertyList = new ArrayList<>();
                  Cell contentCell = null;
                  for (int j = 0; j < numberOfColumns; j++) {
                     contentCell = contentRow.getCell(j);
                     // Without styles, each cell must exist and hold text; gaps or numeric cells
                     // throw.
                     propertyList.add(contentCell.getStringCellValue());
                  }
                  templateData.put(sheet.getSheetName(), propertyList);
               }
            } else {
               logMessage(null, null, MessageResource.getMessage(
                     "Invalid template. {0} has {1} row(s) which is not allowed. This sheet will be excluded from parsing. NOTE: Template sheet without header must have only 1 row(property info)",
                     new String[] {sheet.getSheetName(), numberofRows + ""}), false);
            }
         }
      }
      return templateData;
   }

   ////////////////////////////////////////////////////
   // Cell processing methods
   ////////////////////////////////////////////////////

   /**
    * Retrieve cell value
    * @param cell Excel cell object
    * @return object retrieved from the cell. This is normally String or numeric values
    * based on cell type.
    */
   public static Object getCellValue(Cell cell) {
      if (cell == null) {
         return null;
      }
      Object cellValue = null;
      CellType type = cell.getCellType();
      try {
         if (CellType.STRING.equals(type)) {
            cellValue = cell.getStringCellValue();
         } else if (CellType.NUMERIC.equals(type)) {
            cellValue = getCellValueForNumericCell(cell);
         } else if (CellType.BOOLEAN.equals(type)) {
            cellValue = cell.getBooleanCellValue();
         } else if (CellType.FORMULA.equals(type)) {
            cellValue = getCellValueForFormulaCell(cell);
         } else {
            // Blank and error cells fall through here and come back as formatted text, so a blank
            // cell yields a String rather than null.
            cellValue = (new DataFormatter()).formatCellValue(cell);
         }
      } catch (Exception e) {
         // If typed extraction throws, the DataFormatter text is tried; if that also fails, null
         // is returned after logging.
         try {
            cellValue = (new DataFormatter()).formatCellValue(cell);
         } catch (Exception ie) {
            logMessage(null, null, "Could not get cell value", false);
         }
      }
      return cellValue;
   }

   /**
    * Returns cell value with style information about the cell
    * @param cell Excel cell object
    * @return Return List object that contains value and style for cell.
    */
   private static List<Object> getCellValueWithStyle(Cell cell) {
      if (cell == null) {
         return null;
      }
      List<Object> cellValueAndStyle = new ArrayList<>();
      cellValueAndStyle.add(getCellValue(cell));
      // The CellStyle object is kept as is, so it stays tied to the source workbook; use
      // cloneCellStyle to apply it elsewhere.
      cellValueAndStyle.add(cell.getCellStyle());
      return cellValueAndStyle;
   }

   ////////////////////////////////////////////////////
   // Private methods for processing based on cell type
   ////////////////////////////////////////////////////

   private static Object getCellValueForNumericCell(Cell cell) {
      Object cellValue = null;
      // Date-formatted cells return a java.util.Date before any number formatting is tried.
      if (DateUtil.isCellDateFormatted(cell)) {
         return cell.getDateCellValue();
      }
      /*
       * read styling info of cell and check if it is a percentage format. This is a special case
       * which is not handled by the Dataformatter.
       */
      String dataFormat = cell.getCellStyle().getDataFormatString();
      String cellValueStr = (new DataFormatter()).formatCellValue(cell);

      // A blank formatted value leaves the result null rather than an empty string.
      if (cellValueStr != null && !"".equals(cellValueStr.trim())) {
         try {
            // The percent check runs before the '.' check, so "12.50%" becomes a String from
            // getFormattedPercentValue rather than a Double; a NumberFormatException anywhere here
            // falls back to the formatted text.
            if (dataFormat.contains("%")) {
               cellValue = getFormattedPercentValue(cell);
            } else if (cellValueStr.indexOf('.') >= 0) { //its double
               cellValue = Double.parseDouble(cellValueStr.toString());
            } else { // Parse Integer
               cellValue = Integer.parseInt(cellValueStr.toString());
            }
         } catch (NumberFormatException e) {
            cellValue = cellValueStr;
         }
      }
      return cellValue;
   }

   private static Object getCellValueForFormulaCell(Cell cell) {
      Object cellValue = null;
      // A new evaluator is created per cell, so a sheet with many formulas creates many
      // evaluators.
      FormulaEvaluator evaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
      // Formula types not handled below (such as blank results) leave the value null.
      CellValue formulaOutput = evaluator.evaluate(cell);
      CellType type = formulaOutput.getCellType();
      if (CellType.STRING.equals(type)) {
         cellValue = formulaOutput.getStringValue();
      } else if (CellType.NUMERIC.equals(type)) {
         cellValue = formulaOutput.getNumberValue();
         // The date check reads the formula cell's own style, so a date-formatted formula converts
         // its numeric result to a Date; otherwise the result stays a Double, unlike plain numeric
         // cells which may become Integer.
         if (DateUtil.isCellDateFormatted(cell)) {
            cellValue = DateUtil.getJavaDate((Double) cellValue);
         }
      } else if (CellType.BOOLEAN.equals(type)) {
         cellValue = formulaOutput.getBooleanValue();
      } else if (CellType.ERROR.equals(type)) {
         // The error code is read from the cell's cached value, not from the evaluator result, so
         // it reflects the last saved computation.
         cellValue = getStringValueForFormulaError(cell.getErrorCellValue());
      }
      return cellValue;
   }

   private static Object getStringValueForFormulaError(byte errorCode) {
      // Codes not listed below map to an empty string, not null.
      String value = "";
      if (errorCode == FormulaError.NAME.getCode()) {
         value = "#NAME?";
      } else if (errorCode == FormulaError.NA.getCode()) {
         value = "#N/A";
      } else if (errorCode == FormulaError.DIV0.getCode()) {
         value = "#DIV/0!";
      } else if (errorCode == FormulaError.NULL.getCode()) {
         value = "#NULL!";
      } else if (errorCode == FormulaError.NUM.getCode()) {
         value = "#NUM!";
      } else if (errorCode == FormulaError.REF.getCode()) {
         value = "#REF!";
      } else if (errorCode == FormulaError.VALUE.getCode()) {
         value = "#VALUE!";
      }
      return value;
   }

   private static String getFormattedPercentValue(Cell cell) {

      Double value = BigDecimal.valueOf(cell.getNumericCellValue()).movePointRight(2).doubleValue();

      // Double.toString always yields a '.' for finite values, so index 1 exists; e.g. 0.125 * 100
      // gives "12.5" -> "12.5%", and 0.25 * 100 gives "25.0" -> fraction "0" dropped -> "25%". In
      // exponent form (e.g. 1.0E7) the fraction keeps the exponent text.
      String[] percentToken = value.toString().split("\\.");
      String percent = percentToken[0];
      String fraction = percentToken[1];
      if (fraction.matches("0*")) {
         fraction = null;
      }
      if (fraction != null) {
         percent = percent + "." + fraction;
      }
      return percent + "%";
   }

   ///////////////////////////////////
   // Misc utility methods
   ///////////////////////////////////

   /**
    * Method creates a map object with key as column index and Value as cell property value.
    */
   public static Map<Integer, Object> getMetadataByColumnIndex(Object sheetMetadata) {
      Map<Integer, Object> updatedMetadata = new HashMap<>();
      // The argument must be a Map with String keys as built by processTemplateDataToMap; anything
      // else throws ClassCastException.
      Map<String, Object> metadata = (Map<String, Object>) sheetMetadata;
      Set<Entry<String, Object>> entrySet = metadata.entrySet();
      Iterator<Entry<String, Object>> iterator = entrySet.iterator();
      while (iterator.hasNext()) {
         Entry<String, Object> entry = iterator.next();
         String key = entry.getKey();
         try {
            // Takes the digits before the first '_'; e.g. "2_Name" maps to column 2. Keys with no
            // '_' or a non-numeric prefix are logged and skipped.
            int ci = Integer.parseInt(key.substring(0, key.indexOf("_")));
            Object value = entry.getValue();
            updatedMetadata.put(ci, value);
         } catch (Exception e) {
            logMessage(null, null,
                  MessageResource.getMessage("Could not process column label. Reason is {0}",
                        new String[] {e.getMessage()}),
                  false);
         }
      }
      return updatedMetadata;
   }

   public static void addMessage(PublicAPI tools, String outputPageName, String message, boolean doLog) {
      if (doLog) {
         oLog.error(message);
      }
      addMessage(tools, outputPageName, message);
   }

   public static void logMessage(PublicAPI tools, String outputPageName, String message, boolean doAdd) {
      oLog.error(message);
      if (doAdd) {
         addMessage(tools, outputPageName, message);
      }
   }

   private static void addMessage(PublicAPI tools, String outputPageName, String message) {
      ClipboardPage targetPage = null;
      // A null or blank page name sends the message to the primary page. A null tools throws, so
      // the logging helpers here pass doAdd false whenever tools is null.
      if (outputPageName == null || "".equals(outputPageName.trim())) {
         targetPage = tools.getPrimaryPage();
      } else {
         targetPage = tools.findPage(outputPageName, true);
      }
      // If findPage gives null, the message is silently dropped.
      if (targetPage != null) {
         targetPage.addMessage(message);
      }
   }

   ////////////////////////////////////
   // Excel Sheet Processing Methods
   ////////////////////////////////////

   public static void updateCellValue(Sheet sheet, int rowPosition, int colPosition, String value) {
      // The row and cell must already exist; this does not create them.
      sheet.getRow(rowPosition).getCell(colPosition).setCellValue(value);
   }

   public static Sheet cloneAndPopulateSheet(Workbook targetWorkBook, String targetSheetName, int sheetPosition) {
      Sheet targetSheet = null;

      try {
         // cloneSheet appends the copy at the end; renaming it may fail on a duplicate or invalid
         // name, in which case the copy is still returned under its default name.
         targetSheet = targetWorkBook.cloneSheet(sheetPosition);

         targetWorkBook.setSheetName(targetWorkBook.getSheetIndex(targetSheet), targetSheetName);
      } catch (Exception e) {
         logMessage(null, null, e.getMessage(), false);
      }

      return targetSheet;
   }

   public static void applyHyperlinkToCell(Cell cell, String hyperLinkType, ClipboardProperty hyperLinkProp) {
      if (hyperLinkProp == null) {
         return;
      }
      applyHyperlinkToCell(cell, hyperLinkType, hyperLinkProp.getStringValue());
   }

   public static void applyHyperlinkToCell(Cell cell, String hyperLinkType, String hyperLinkData) {
      Hyperlink hyperLink = null;

      try {
         Workbook wb = cell.getSheet().getWorkbook();
         CreationHelper createHelper = wb.getCreationHelper();

         if ("EMAIL".equalsIgnoreCase(hyperLinkType)) {
            hyperLink = createHelper.createHyperlink(HyperlinkType.EMAIL);
         } else if ("URL".equalsIgnoreCase(hyperLinkType)) {
            hyperLink = createHelper.createHyperlink(HyperlinkType.URL);
         } else if ("SHEET".equalsIgnoreCase(hyperLinkType)) {
            hyperLink = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
         }

         if (hyperLink != null) {
            hyperLink.setAddress(hyperLinkData);
         }

         // An unknown type leaves hyperLink null, and that null is still passed to setHyperlink.
         cell.setHyperlink(hyperLink);
      } catch (Exception e) {
         logMessage(null, null, e.getMessage(), false);
      }
   }

   public static CellStyle getCellStyleFromCell(Workbook wb, String sheetName, int ri, int ci) {
      //clone style from given sheet.
      CellStyle cellStyle = null;

      try {
         Sheet sheet = wb.getSheet(sheetName);

         // This style is replaced by the cloned one below; if the sheet, row or cell is missing,
         // the blank style created here is returned instead.
         cellStyle = wb.createCellStyle();

         Row row = sheet.getRow(ri);
         Cell cell = row.getCell(ci);

         cellStyle = cloneCellStyle(wb, cell.getCellStyle());
      } catch (Exception e) {
         logMessage(null, null, e.getMessage(), false);
      }

      return cellStyle;
   }

   public static CellStyle cloneCellStyle(Workbook targetWb, CellStyle styleToClone) {
      CellStyle cellStyle = null;

      try {
         // A new style is added to the target workbook on every call, and workbooks limit how many
         // styles they can hold.
         cellStyle = targetWb.createCellStyle();
         cellStyle.cloneStyleFrom(styleToClone);
      } catch (Exception e) {
         logMessage(null, null, e.getMessage(), false);
      }

      return cellStyle;
   }

   //////////////////////////////////////////////////////////////////
   // Utility Methods
   //////////////////////////////////////////////////////////////////

   public static ClipboardPage getTemplateRFB(PublicAPI tools, String templateName) {
      ClipboardPage templatePage = null;
      // The name must split into exactly three '!'-separated parts; only the first two are used as
      // application name and file name, and the file type is always xlsx.
      String[] tokens = templateName.split("!");
      try {
         if (tokens.length != 3) {
            logMessage(null, null, "template name isn't valid", false);
            return null;
         }

         StringMap keys = new HashStringMap();
         keys.putString("pxObjClass", "Rule-File-Binary");
         keys.putString("pyApplicationName", tokens[0]);
         keys.putString("pyFileName", tokens[1]);
         keys.putString("pyFileType", "xlsx");

         // Only DatabaseException is caught; a lookup that finds nothing may still return null,
         // which callers then dereference.
         templatePage = tools.getDatabase().open(keys, true);
      } catch (DatabaseException e) {
         logMessage(null, null, "Template instance not found in DB", false);
      }

      return templatePage;
   }

   public static InputStream generateWBFromTemplateAsStream(PublicAPI tools, String outputPageName,
         String templateName) {
      if (templateName == null) {
         addMessage(tools, outputPageName, "Template Name is Null.", true);
         return null;
      }
      InputStream is = null;
      try {
         is = generateWBFromTemplateAsStream(getTemplateRFB(tools, templateName));
      } catch (Exception e) {
         String message = MessageResource.getMessage(
               "Exception in generating Excel Sheet as Template Name is invalid.", new String[] {templateName});
         addMessage(tools, outputPageName, message, true);
      }
      return is;
   }

   public static InputStream generateWBFromTemplateAsStream(ClipboardPage templatePage) {
      InputStream is = null;
      // Null or empty decoded content returns null instead of an empty stream.
      byte[] bytes = Base64Util.decodeToByteArray(templatePage.getString("pyFileSource"));
      if (bytes == null || bytes.length == 0) {
         logMessage(null, null, "Template RFB is empty", false);
         return null;
      }

      is = new ByteArrayInputStream(bytes);
      return is;
   }

   public static Workbook generateWBFromTemplate(PublicAPI tools, String outputPageName, String templateName) {
      Workbook wb = null;
      try {
         // A null stream from the call above makes XSSFWorkbook throw, and that surfaces as this
         // generic message with a null result.
         wb = new XSSFWorkbook(generateWBFromTemplateAsStream(tools, outputPageName, templateName));
      } catch (Exception e) {
         addMessage(tools, outputPageName, "Exception in generating Workbook from Template Name.", true);
      }
      return wb;
   }

   public static Workbook generateWBFromTemplate(PublicAPI tools, String outputPageName, InputStream is) {
      Workbook wb = null;
      try {
         wb = new XSSFWorkbook(is);
      } catch (Exception e) {
         addMessage(tools, outputPageName, "Exception in generating Workbook from Template Name.", true);
      }
      return wb;
   }
}
