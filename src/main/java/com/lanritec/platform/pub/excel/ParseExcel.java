/*
 * Copies cell values from .xlsx workbooks into clipboard properties named by a per-sheet template.
 * The public methods take a stream or an opened Workbook, select sheets by name and fetch each
 * sheet's metadata. preProcessSheet then checks the header and picks the target page and first
 * row, parseSheet turns the metadata into a column lookup, readRows walks rows and cells, and
 * processCell resolves a property reference and writes the value. startAt, hasHeader, targetPage,
 * tempTargetPage and rowInProgress are instance fields changed during a parse, so values from one
 * sheet carry into the next. Failures caught here are reported as ExcelUtils messages.
 */
package com.lanritec.platform.pub.excel;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ParseExcel {

    private static final String VERSION = ModuleVersion.register("$Id: ParseExcel.java 0 2019-10-10 14:59:58Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

    /**
     * Logs only the names of sheets skipped by parseExcelIntoClipboardPage.
     */
    private static final LogHelper oLog = new LogHelper(ParseExcel.class);

    /**
     * Supplies the primary page, page lookup and page creation, and goes to ExcelUtils with
     * reported messages.
     */
    private PublicAPI tools = null;
    private String outputPageName = null;
    /**
     * Page that receives cell values. preProcessSheet replaces null with the primary page, and in
     * sheet-wise mode swaps in each sheet's own page, so it ends up holding the last sheet's page.
     */
    private ClipboardPage targetPage = null;

    /**
     * Base page that sheet-wise mode returns to before descending into the next sheet's page;
     * copied from targetPage at the start of each workbook parse.
     */
    private ClipboardPage tempTargetPage = null;
    /**
     * When true, each sheet writes into the page held by the property pySheets(<sheet name>) of
     * the base page.
     */
    private boolean sheetWiseData = false;
    /**
     * Read only by preProcessSheet; parseExcel clears it before every sheet, so only the
     * parseExcelIntoClipboardPage path checks a header row.
     */
    private boolean hasHeader = false;

    /**
     * True from the start of each row until the first "()" list reference in that row appends a
     * new page.
     */
    private boolean rowInProgress = false;

    /**
     * Zero-based index of the first row read; -1 marks a sheet whose header failed validation.
     */
    private int startAt = 0;

    /** 
     * Generic constructor 
     * @param tools
     * */
    public ParseExcel(PublicAPI tools) {
        this.tools = tools;
    }

    /**
     * Constructor with the page that receives parse messages
     * @param tools
     * @param outputPageName
     */
    public ParseExcel(PublicAPI tools, String outputPageName) {
        this.tools = tools;
        this.outputPageName = outputPageName;
    }

    /**
     * Constructor with the page that receives parse messages and the page that receives the data
     * @param tools
     * @param outputPageName
     * @param targetPage
     */
    public ParseExcel(PublicAPI tools, String outputPageName, ClipboardPage targetPage) {
        this.tools = tools;
        this.outputPageName = outputPageName;
        this.targetPage = targetPage;
    }

    public void setOutputPageName(String outputPageName) {
        this.outputPageName = outputPageName;
    }

    public void setTargetPage(ClipboardPage targetPage) {
        this.targetPage = targetPage;
    }

    public void setSheetWiseData(boolean sheetWiseData) {
        this.sheetWiseData = sheetWiseData;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    /**
     * <b> parseExcelIntoClipboardPage </b><br>
     * The overloaded method would accept an uploaded file stream and process all sheets<br>
     * If only specific sheets are to be processed a list of sheet names can be sent in
     * @param uploadedIS
     * @param templateMap
     * @param sheets
     */
    public void parseExcelIntoClipboardPage(final InputStream uploadedIS, Map<String, Object> templateMap, List<String> sheets) {
        // A null or empty template map is reported as ABORT_PARSING_EMPTY_TEMPLATE and the stream
        // is not read.
        if (templateMap != null && templateMap.isEmpty() == false) {
            // The workbook is closed when parsing ends; an IOException from opening or closing it
            // becomes a PARSE_FAILED_WITH_EXCEPTION message on the output page.
            try (Workbook wb = new XSSFWorkbook(uploadedIS)) {
                parseExcelIntoClipboardPage(wb, templateMap, sheets);
             } catch (IOException ioe) {
                 String message = MessageResource.getMessage(MessageResource.PARSE_FAILED_WITH_EXCEPTION, new String[] { ioe.getMessage() });
                 ExcelUtils.addMessage(tools, outputPageName, message, true);
            } 
        } else {
            ExcelUtils.addMessage(tools, outputPageName, MessageResource.ABORT_PARSING_EMPTY_TEMPLATE, true);
        }		
    }

    /**
     * Used when the workbook is already opened by the caller
     * @param workbook
     * @param templateMap
     * @param sheets
     */
    public void parseExcelIntoClipboardPage(Workbook workbook, Map<String, Object> templateMap, List<String> sheets) {
        if (templateMap != null && templateMap.isEmpty() == false) {
            try {
                // Records the base page before sheet-wise mode replaces targetPage.
                tempTargetPage = targetPage;
                int numberOfSheets = workbook.getNumberOfSheets();
                for (int i = 0; i < numberOfSheets; i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    String sheetName = sheet.getSheetName();

                    // A null or empty list selects every sheet; otherwise the name must match
                    // exactly.
                    if (sheets == null || sheets.isEmpty() || sheets.contains(sheetName)) {
                        Object sheetMetadata = templateMap.get(sheetName);
                        // A sheet with no template entry is only logged, not added to the output
                        // page, and the loop moves to the next sheet.
                        if (sheetMetadata != null) {
                            processSheet(sheet, sheetMetadata);
                        } else {
                            String message = MessageResource.getMessage(MessageResource.ABORT_PARSING_METADATA_NOT_FOUND, new String[] { sheetName });
                            ExcelUtils.logMessage(null, null, message, false);
                        }
                    } else {
                        oLog.info("Skipped " + sheetName);
                    }
                }
            } catch (Exception e) {
                String message = MessageResource.getMessage(MessageResource.PARSE_FAILED_WITH_EXCEPTION, new String[] { e.getMessage() });
                ExcelUtils.addMessage(tools, outputPageName, message, true);
            }
        } else {
            ExcelUtils.addMessage(tools, outputPageName, MessageResource.ABORT_PARSING_EMPTY_TEMPLATE, true);
        }		
    }

    /**
     * <b> parseExcel </b><br>
     * The overloaded method would accept an uploaded file stream and process all sheets<br>
     * If only specific sheets are to be processed a list of sheet names can be sent in<br>
     * The template map holds, per sheet name, a map with the keys "startAt" and "metadata"
     * @param uploadedIS
     * @param templateMap
     * @param sheets
     */
    public void parseExcel(final InputStream uploadedIS, Map<String, Map<String, Object>> templateMap, List<String> sheets) {
        if (templateMap != null && templateMap.isEmpty() == false) {
            try (Workbook wb = new XSSFWorkbook(uploadedIS)) {
                parseExcel(wb, templateMap, sheets);
             } catch (IOException ioe) {
                 String message = MessageResource.getMessage(MessageResource.PARSE_FAILED_WITH_EXCEPTION, new String[] { ioe.getMessage() });
                 ExcelUtils.addMessage(tools, outputPageName, message, true);
            } 
        } else {
            ExcelUtils.addMessage(tools, outputPageName, MessageResource.ABORT_PARSING_EMPTY_TEMPLATE, true);
        }		
    }

    /**
     * If input is already available as workbook
     * @param workbook
     * @param templateMap
     * @param sheets
     */
    public void parseExcel(Workbook workbook, Map<String, Map<String, Object>> templateMap, List<String> sheets) {
        if (templateMap != null && templateMap.isEmpty() == false) {
            try {
                tempTargetPage = targetPage;
                int numberOfSheets = workbook.getNumberOfSheets();

                for (int i = 0; i < numberOfSheets; i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    String sheetName = sheet.getSheetName();

                    if (sheets == null || sheets.isEmpty() || sheets.contains(sheetName)) {						
                        Map<String, Object> sheetMetadata = templateMap.get(sheetName);
                        if (sheetMetadata != null) {
                            // With hasHeader cleared, preProcessSheet skips the header check and
                            // only sets startAt to 0 and chooses the target page.
                            hasHeader = false;
                            preProcessSheet(sheet, sheetMetadata);
                            // Overrides the 0 from preProcessSheet; startAt 2 skips rows 0 and 1.
                            // The entry must be an Integer, since a missing entry or another type
                            // throws and the outer catch then ends the loop.
                            startAt = (int) sheetMetadata.get("startAt");
                            parseSheet(sheet, sheetMetadata.get("metadata"));
                        } else {
                            String message = MessageResource.getMessage(MessageResource.ABORT_PARSING_METADATA_NOT_FOUND, new String[] { sheetName });
                            ExcelUtils.logMessage(null, null, message, false);
                        }
                    } else {
                        // Skipped sheets go to ExcelUtils here, whereas the other overload logs
                        // them through oLog.
                        ExcelUtils.logMessage(null, null, "Skipped " + sheetName, false);
                    }
                }
            } catch (Exception e) {
                String message = MessageResource.getMessage(MessageResource.PARSE_FAILED_WITH_EXCEPTION, new String[] { e.getMessage() });
                ExcelUtils.addMessage(tools, outputPageName, message, true);
            }
        } else {
            ExcelUtils.addMessage(tools, outputPageName, MessageResource.ABORT_PARSING_EMPTY_TEMPLATE, true);
        }		
    }

    private void processSheet(Sheet sheet, Object sheetMetadata) {
        preProcessSheet(sheet, sheetMetadata);
        // A failed header check leaves startAt at -1, so the sheet is not read.
        if (startAt >= 0)
            parseSheet(sheet, sheetMetadata);
    }

    private void preProcessSheet(Sheet sheet, Object sheetMetadata) {
        String sheetName = sheet.getSheetName();
        // Header mode: row 0 must match the metadata's column labels and data starts at row 1.
        if (hasHeader) {
            if (!compareColumnLabels(sheetMetadata, sheet.getRow(0))) {
                startAt = -1;
                String message = MessageResource.getMessage(MessageResource.ABORT_PARSING_COLUMN_VALIDATION_FAILED, new String[] { sheetName });
                ExcelUtils.addMessage(tools, outputPageName, message, true);
            } else {
                startAt = 1;
            }
        } else {
            startAt = 0;
        }
        if (startAt >= 0) {
            // With no target page given, the primary page becomes both target and base, and stays
            // so for later sheets.
            if (targetPage == null) {
                targetPage = tools.getPrimaryPage();
                tempTargetPage = targetPage;
            }
            if (sheetWiseData) {
                // Returns to the base page first, because targetPage still holds the previous
                // sheet's page; sheet "Orders" then reads into pySheets(Orders).
                targetPage = tempTargetPage;
                String targetPropertyName = "pySheets(" + sheetName + ")";
                targetPage = targetPage.getProperty(targetPropertyName).getPageValue();
            }

        }
    }

    /**
     * Map keys have the form "<index>_<header text>", with index counting header cells from 0 in
     * iterator order, so a gap between defined cells does not advance it. Headers "Name" and "Age"
     * need keys "0_Name" and "1_Age"; extra metadata keys are not checked.
     */
    private boolean compareColumnLabels(Object sheetMetadata, Row headerRow) {
        if (headerRow == null) {
            return false;
        }
        // List metadata carries no column labels, so there is nothing to compare.
        if (!(sheetMetadata instanceof Map)) {
            return true;
        }

        Map<String, Object> metadata = (Map<String, Object>) sheetMetadata;
        int index = -1;
        Iterator<Cell> cells = headerRow.cellIterator();
        while (cells.hasNext()) {
            Cell targetCell = cells.next();
            String headerText = targetCell.getStringCellValue();

            String columnLabel = ++index + "_" + headerText;
            if (!metadata.containsKey(columnLabel))
                return false;
        }

        return true;
    }

    /**
     * List metadata is indexed by column directly; Map metadata is first converted by
     * ExcelUtils.getMetadataByColumnIndex into a map keyed by Integer column index, and an empty
     * result is logged with the sheet left unread.
     */
    private void parseSheet(Sheet sheet, Object sheetMetadata) {
        if (sheetMetadata instanceof List) {
            readRows(sheet, sheetMetadata);
        } else {
            if (sheetMetadata instanceof Map) {
                Map<Integer, Object> updatedMetadata = ExcelUtils.getMetadataByColumnIndex(sheetMetadata);
                if (!updatedMetadata.isEmpty()) {
                    readRows(sheet, updatedMetadata);
                } else {
                    String message = MessageResource.getMessage(MessageResource.COULD_NOT_PROCESS_METADATA_FOR_SHEET, new String[] { sheet.getSheetName() });
                    ExcelUtils.logMessage(tools, outputPageName, message, false);
                }
            } else {
                String message = MessageResource.getMessage(MessageResource.ABORT_PARSING_METADATA_NOT_VALID, new String[] { sheet.getSheetName() });
                ExcelUtils.logMessage(tools, outputPageName, message, false);
            }
        }
    }

    private void readRows(Sheet sheet, Object sheetMetadata) {
        int numberOfRows = sheet.getLastRowNum();
        // Runs through the last row inclusive; getLastRowNum is zero-based.
        for (int ri = startAt; ri <= numberOfRows; ri++) {
            // getRow returns null for a row never written, which then counts as having no cells.
            Row row = sheet.getRow(ri);
            // Set for every row so the first list reference in it appends a new page.
            rowInProgress = true;
            // getLastCellNum is one past the last cell's index, or -1 for a row with no cells, in
            // which case the loop body is not entered.
            int numberOfCells = row != null ? (int) row.getLastCellNum() : 0;

            for (int ci = 0; ci < numberOfCells; ci++) {
                // A blank gap can give a null cell, which is skipped like a column with no
                // template entry.
                Cell cell = row.getCell(ci);
                Object clipboardProperty = null;
                try {
                    // A List shorter than the row throws on get, which the catch logs as extra
                    // columns; a Map returns null for an unmapped column and the cell is skipped.
                    if (sheetMetadata instanceof List)
                        clipboardProperty = ((List) sheetMetadata).get(ci);
                    if (sheetMetadata instanceof Map)
                        clipboardProperty = ((Map) sheetMetadata).get(ci);

                    if (cell != null && clipboardProperty != null) {
                        processCell(cell, clipboardProperty, sheet.getSheetName());
                    }
                } catch (Exception e) {
                    ExcelUtils.logMessage(null, null, "Sheet " + sheet.getSheetName() + " has more columns than template", false);
                }
            }
        }
    }

    private void processCell(Cell cell, Object clipboardProperty, String sheetName) {
        // Only string references are written; cells mapped to any other kind of value are ignored.
        if (clipboardProperty instanceof String) {
            ClipboardProperty targetProperty = null;

            try {
                // If resolution throws, the failure is logged and targetProperty stays null, so
                // the cell is skipped.
                targetProperty = getTargetClipboardProperty(targetPage, clipboardProperty.toString());
            } catch (Exception e) {
                String message = MessageResource.getMessage(MessageResource.COULD_NOT_GET_CLIPBOARD_PROPERTY, new String[] { sheetName, e.getMessage() });
                ExcelUtils.logMessage(tools, outputPageName, message, false);
            }
            if (targetProperty != null) {
                // A false result, including one for a null cell value, is logged as
                // COULD_NOT_SET_CLIPBOARD_PROPERTY with the sheet name.
                boolean setFlag = setClipboardPropertyValue(targetProperty, ExcelUtils.getCellValue(cell));
                if (!setFlag) {
                    String message = MessageResource.getMessage(MessageResource.COULD_NOT_SET_CLIPBOARD_PROPERTY, new String[] { sheetName });
                    ExcelUtils.logMessage(tools, outputPageName, message, false);
                }
            }
        }
    }

    /**
     * Braces are removed first, so "{.Name}" is handled as ".Name". A reference without a dot
     * yields null, one starting with a dot is read from targetPage, and any other from the page
     * named by its first token. The null targetPage check applies to named-page references too.
     */
    private ClipboardProperty getTargetClipboardProperty(ClipboardPage targetPage, String targetProperty) {

        if (targetPage == null)
            return null;

        targetProperty = targetProperty.replaceAll("\\{", "");
        targetProperty = targetProperty.replaceAll("}", "");

        if (targetProperty.indexOf('.') == -1)
            return null;

        if (targetProperty.startsWith("."))
            return getPropertyFromTargetPage(targetPage, targetProperty);
        else
            return getPropertyFromNonTargetPage(targetProperty);

    }

    private ClipboardProperty getPropertyFromNonTargetPage(String targetProperty) {
        String[] targetPropTokens = targetProperty.split("\\.");
        // For "Customer.Address.City" the page name is "Customer" and ".Address.City" is resolved
        // on that page.
        String targetPageName = targetPropTokens[0];
        ClipboardPage clipboardPage = tools.findPage(targetPageName, false);
        // A page that findPage cannot return gives null, so the cell is skipped.
        if (clipboardPage == null)
            return null;

        // Passes the reference without the page name, so token 1 is the first property after it.
        return getPropertyFromTargetPage(clipboardPage, targetProperty.substring(targetPageName.length()));
    }

    /**
     * Resolves one token per call and recurses on the rest until a token without parentheses
     * remains.
     */
    private ClipboardProperty getPropertyFromTargetPage(ClipboardPage targetPage, String targetProperty) {
        // Example : .HobbyList().Stocks().Quote(1) 
        targetProperty = targetProperty.split(" ")[0];	// this is to handle .Quote (1) and make it just .Quote   
        String[] targetPropTokens = targetProperty.split("\\.");	// tokens 1) empty 2)HobbyList() 3) Stocks() 4)Quote(1)
        String currentPropToken = targetPropTokens[1];	// this is the immediate property token so for 1st recursion is 'HobbyList()'

        int psi = currentPropToken.indexOf("(");		// Parenthesis Start Index  eg: HobbyList()
        int pse = currentPropToken.indexOf(")");		// Parenthesis end index, example: HobbyList()

        if (currentPropToken.endsWith("()")) {	// Grid,List or lists-Prop without index
            // A "()" token steps into the last entry of that list, which
            // getComplexPropertyPageValue appends first when needed.
            targetPage = getComplexPropertyPageValue(targetPage, currentPropToken);
            // remove the current cumulative 1st one and update the targetPropert reference
            targetProperty = targetProperty.substring(1);	// remove the . at start
            // Cuts the leading token: ".HobbyList().Stocks().Quote(1)" becomes
            // ".Stocks().Quote(1)". If the consumed token was the last one, indexOf returns -1 and
            // substring throws, which processCell catches and logs.
            targetProperty = targetProperty.substring(targetProperty.indexOf('.'), targetProperty.length());
            return getPropertyFromTargetPage(targetPage, targetProperty);
        } else if (psi != -1 && pse != -1 && pse > psi) {	//Grid row with index, example: HobbyList(1) 
            // The indexed token is passed whole, so getProperty("HobbyList(1)") yields that
            // entry's page.
            targetPage = targetPage.getProperty(currentPropToken).getPageValue();
            // remove the current cumulative 1st one and update the targetPropert reference
            targetProperty = targetProperty.substring(1);	// remove the . at start
            targetProperty = targetProperty.substring(targetProperty.indexOf('.'), targetProperty.length());
            return getPropertyFromTargetPage(targetPage, targetProperty);
        } else if (psi == -1 && pse == -1) {
            // Passes the whole remaining reference, leading dot included, such as ".Quote", to
            // getProperty.
            return targetPage.getProperty(targetProperty);
        }
        return null;
    }

    private ClipboardPage getComplexPropertyPageValue(ClipboardPage targetPage, String targetProperty) {
        // Strips "()" so "HobbyList()" reads the list property HobbyList.
        ClipboardProperty prop = targetPage.getProperty(targetProperty.replace("()", ""));

        // Only the first "()" list within a row, or a list that is still empty, appends a page;
        // later list properties in that same row write into that last entry.
        if (rowInProgress || prop.size() == 0) {
            // With columns ".Items().Name" and ".Items().Qty", each row appends one page to Items
            // and both columns fill that page.
            prop.add(tools.createPage("", ""));
            rowInProgress = false;
        }
        // size() serves as the index of the last entry, so when an append brings the list to 3
        // pages, page 3 is returned.
        return prop.getPageValue(prop.size());
    }

    /** 
     * Sets the value with the setter matching its type, falling back to its string form
     */
    private boolean setClipboardPropertyValue(ClipboardProperty targetProperty, Object value) {
        boolean setFlag = false;
        // A null property or value returns false, which processCell reports.
        if (targetProperty != null && value != null) {
            try {
                if (value instanceof String) {
                    setFlag = targetProperty.setValue(value.toString());
                } else if (value instanceof Integer) {
                    setFlag = targetProperty.setValue(((Integer) value).intValue());
                } else if (value instanceof Double) {
                    setFlag = targetProperty.setValue(((Double) value).doubleValue());
                } else if (value instanceof Date) {
                    setFlag = targetProperty.setValue((Date) value);
                } else if (value instanceof Boolean) {
                    setFlag = targetProperty.setValue(((Boolean) value).booleanValue());
                } else {
                    setFlag = targetProperty.setValue(value);
                }
            } catch (Exception e) {
                try {
                    setFlag = targetProperty.setValue(value.toString());
                } catch (Exception ie) {
                    // Only when the string form also fails is anything logged, with that
                    // exception's message as the substitute.
                    ExcelUtils.logMessage(null, null, MessageResource.getMessage(MessageResource.COULD_NOT_SET_CLIPBOARD_PROPERTY, new String[] { ie.getMessage() }), false);
                    setFlag = false;
                }
            }

        }
        return setFlag;
    }
}
