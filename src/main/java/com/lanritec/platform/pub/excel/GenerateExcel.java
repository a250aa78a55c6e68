/*
 * Fills Excel workbooks with clipboard data using Apache POI, in one of two modes. In map mode, a
 * metadata map keyed by sheet name lists a property reference and a style for each column, and
 * values are written down each column from a start row. In template mode, every cell of a template
 * workbook is copied into a target workbook, and any string cell wrapped in braces is replaced by
 * the value of the clipboard property it names, with page-list references spreading over one row
 * per entry. References resolve against sourcePage or against pages found by name through
 * PublicAPI, and values are typed by the property's type code. Call the setters (above all
 * setSourcePage for map mode) before a generate method; saving writes and then closes the
 * workbook.
 */
package com.lanritec.platform.pub.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;


public class GenerateExcel {

	private static final String VERSION = ModuleVersion.register("$Id: GenerateExcel.java 0 2019-10-10 14:59:58Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	
	/**
	 * Used to look up pages by name and handed to ExcelUtils when reporting messages.
	 */
	private PublicAPI tools = null;
	private String outputFilePath = null;
	/**
	 * Page that receives error messages through ExcelUtils.addMessage.
	 */
	private String outputPageName = null;
	/**
	 * Read only by the map-mode path: when true, visible sheets start writing at row 1 so row 0
	 * keeps its header.
	 */
	private boolean hasHeader = false;
	/**
	 * References that start with '.' resolve against this page; verifyParameters rejects a
	 * map-mode run while it is null.
	 */
	private ClipboardPage sourcePage;
	/**
	 * When false, applyCellStyle does nothing and cells keep whatever style they already have.
	 */
	private boolean applyCellStyle = true;
	/**
	 * Used instead of the column style for hyperlink cells whose source value does not split into
	 * exactly three parts.
	 */
	private CellStyle alternateHyperLinkCellStyle = null;

	/**
	 * Both are created lazily by setDateFormat from the first date cell's workbook and then reused
	 * for later cells.
	 */
	private CreationHelper createHelper = null;
	private DataFormat dateFormat = null;

	/**
	 * Leaves sourcePage and outputPageName null, so they must be set through the setters before
	 * running map mode.
	 */
	public GenerateExcel(PublicAPI tools) {
		this.tools = tools;
	}

	public GenerateExcel(PublicAPI tools, String outputPageName) {
		this(tools, null, outputPageName, null, false);
	}

	public GenerateExcel(PublicAPI tools, String outputPageName, String outputFilePath) {
		this(tools, null, outputPageName, outputFilePath, false);
	}

	public GenerateExcel(PublicAPI tools, ClipboardPage sourcePage, String outputPageName, String outputFilePath,
			boolean hasHeader) {
		this.tools = tools;
		this.outputPageName = outputPageName;
		this.outputFilePath = outputFilePath;
		this.hasHeader = hasHeader;
		this.sourcePage = sourcePage;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public void setOutputPageName(String outputPageName) {
		this.outputPageName = outputPageName;
	}

	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}

	public void setSourcePage(ClipboardPage sourcePage) {
		this.sourcePage = sourcePage;
	}

	public boolean isApplyCellStyle() {
		return applyCellStyle;
	}

	public void setApplyCellStyle(boolean applyCellStyle) {
		this.applyCellStyle = applyCellStyle;
	}

	/**
	 * @return the alternateHyperLinkCellStyle
	 */
	public CellStyle getAlternateHyperLinkCellStyle() {
		return alternateHyperLinkCellStyle;
	}

	/**
	 * @param alternateHyperLinkCellStyle the alternateHyperLinkCellStyle to set
	 */
	public void setAlternateHyperLinkCellStyle(CellStyle alternateHyperLinkCellStyle) {
		this.alternateHyperLinkCellStyle = alternateHyperLinkCellStyle;
	}

	/**
	 * Parses the stream as an XLSX workbook and closes the stream after a successful parse, then
	 * delegates to the Workbook overload. An IOException adds a message and returns false.
	 */
	public boolean generateExcelFromClipboardPage(InputStream is, Map<String, Object> templateMap, boolean saveToDir) {
		boolean generateFlag = false;
		// create excel workbook instance
		try {
			Workbook wb = new XSSFWorkbook(is);
			is.close();
			return generateExcelFromClipboardPage(wb, templateMap, saveToDir);
		} catch (IOException e) {
			String message = MessageResource.getMessage("Failed to generate excel. Reason is {0}",
					new String[] { e.getMessage() });
			ExcelUtils.addMessage(tools, outputPageName, message, true);
		}
		return generateFlag;
	}

	/**
	 * Map mode: a sheet with no entry in templateMap is logged and left untouched. A failing sheet
	 * adds a message but neither stops the loop nor changes the result, and a failed save does not
	 * either. The method returns false only when verification fails, the workbook has no sheets,
	 * or an exception escapes.
	 */
	public boolean generateExcelFromClipboardPage(Workbook wb, Map<String, Object> templateMap, boolean saveToDir) {
		boolean generateFlag = false;

		if (verifyParameters(wb, templateMap, false) == false)
			return false;

		try {
			int numberOfSheets = wb.getNumberOfSheets();
			if (numberOfSheets == 0) {
				ExcelUtils.logMessage(null, null, "Template does not have any sheet", false);
				return false;
			}

			for (int i = 0; i < numberOfSheets; i++) {
				// Example: with hasHeader true, a visible sheet starts at row 1 and a hidden sheet
				// starts at row 0; with hasHeader false, every sheet starts at 0.
				int startAt = hasHeader ? (wb.isSheetHidden(i) ? 0 : 1) : 0;
				Sheet sheet = wb.getSheetAt(i);
				String sheetName = sheet.getSheetName();
				if (templateMap.containsKey(sheetName)) {
					boolean sheetProcessFlag = populateSheet(sheet, templateMap.get(sheetName), startAt);
					if (sheetProcessFlag == false) {
						String message = MessageResource.getMessage("Processign failed for sheet: {0}",
								new String[] { sheetName });
						ExcelUtils.addMessage(tools, outputPageName, message, true);
					}
				} else {
					ExcelUtils.logMessage(null, null,
							MessageResource.getMessage("Skipped generation of sheet: {0}", new String[] { sheetName }),
							false);
				}
			}

			if (saveToDir && !saveToOutputFile(wb)) {
				String message = MessageResource.getMessage("Failed during saving the excel file to {0}",
						new String[] { outputFilePath });
				ExcelUtils.addMessage(tools, outputPageName, message, true);
			}
		} catch (Exception e) {
			String message = MessageResource.getMessage(
					"SEVERE: It should not have reached here. Something went really wrong. Reason can be {0}",
					new String[] { e.getMessage() });
			ExcelUtils.addMessage(tools, outputPageName, message, true);
			return false;
		}
		generateFlag = true;
		return generateFlag;
	}

	/**
	 * Opens the template page twice, giving separate source and target workbooks, so placeholders
	 * are read from one copy while the other is overwritten. The try-with-resources closes both
	 * workbooks and both streams once generation and any save finish.
	 */
	public boolean generateExcelFromClipboardPage(String templateName, boolean saveToDir) {
		boolean generateFlag = false;
		ClipboardPage templatePage = ExcelUtils.getTemplateRFB(tools, templateName);
		if (templatePage == null) {
			ExcelUtils.addMessage(tools, outputPageName, "Target workbook instance is null.", true);
			return generateFlag;
		}
		try (InputStream is = ExcelUtils.generateWBFromTemplateAsStream(templatePage);
				Workbook sourceWb = ExcelUtils.generateWBFromTemplate(tools, outputPageName, is);
				InputStream inputStream = ExcelUtils.generateWBFromTemplateAsStream(templatePage);
				Workbook targetWb = ExcelUtils.generateWBFromTemplate(tools, outputPageName, inputStream);) {
			// Only the source is checked here. A null target makes getSheet return null, so every
			// sheet is then reported as failed.
			if (sourceWb != null)
				generateFlag = generateExcelFromClipboardPage(sourceWb, targetWb, saveToDir);
			else {
				ExcelUtils.addMessage(tools, outputPageName, "Target workbook instance is null.", true);
				generateFlag = false;
			}
		} catch (IOException e) {
			generateFlag = false;
		}

		// Reached after both success and IOException, so the loaded template page does not stay on
		// the clipboard.
		templatePage.removeFromClipboard();

		return generateFlag;
	}

	/**
	 * Template mode: each source sheet is copied into the target sheet of the same name, which is
	 * created if absent. As in map mode, per-sheet and save failures are only reported and the
	 * method still returns true.
	 */
	public boolean generateExcelFromClipboardPage(Workbook sourceWb, Workbook targetWb, boolean saveToDir) {
		boolean generateFlag = false;

		try {
			int numberOfSheets = sourceWb.getNumberOfSheets();
			if (numberOfSheets == 0) {
				ExcelUtils.logMessage(null, null, "Template does not have any sheet", false);
				return false;
			}

			for (int i = 0; i < numberOfSheets; i++) {
				Sheet inputSheet = sourceWb.getSheetAt(i);
				String inputSheetName = inputSheet.getSheetName();

				Sheet outputSheet = getSheet(targetWb, inputSheetName);

				boolean sheetProcessFlag = populateSheet(inputSheet, outputSheet);
				if (sheetProcessFlag == false) {
					String message = MessageResource.getMessage("Processign failed for sheet: {0}",
							new String[] { inputSheetName });
					ExcelUtils.addMessage(tools, outputPageName, message, true);
				}
			}

			if (saveToDir && !saveToOutputFile(targetWb)) {
				String message = MessageResource.getMessage("Failed during saving the excel file to {0}",
						new String[] { outputFilePath });
				ExcelUtils.addMessage(tools, outputPageName, message, true);
			}
		} catch (Exception e) {
			String message = MessageResource.getMessage(
					"SEVERE: It should not have reached here. Something went really wrong. Reason can be {0}",
					new String[] { e.getMessage() });
			ExcelUtils.addMessage(tools, outputPageName, message, true);
			return false;
		}
		generateFlag = true;
		return generateFlag;
	}

	/**
	 * Returns null only for a null workbook; otherwise it returns the existing sheet or a new one
	 * with that name.
	 */
	private Sheet getSheet(Workbook wb, String sheetName) {
		if (wb == null)
			return null;

		Sheet sheet = wb.getSheet(sheetName);
		if (sheet == null) {
			sheet = wb.createSheet(sheetName);
		}

		return sheet;
	}

	/**
	 * A null or blank path counts as success without writing anything. After a successful write
	 * the workbook is closed and cannot be used again.
	 */
	private boolean saveToOutputFile(Workbook wb) {
		if (outputFilePath == null || outputFilePath.trim().length() <= 0)
			return true;

		try (OutputStream os = new PROutputStream(new PRFile(outputFilePath));) {
			wb.write(os);
			wb.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Passing nextGenAPI as true would let a null or empty map through; the one caller here passes
	 * false.
	 */
	private boolean verifyParameters(Workbook wb, Map<String, Object> templateMap, boolean nextGenAPI) {
		if (templateMap == null || templateMap.isEmpty()) {
			if (!nextGenAPI) {
				ExcelUtils.addMessage(tools, outputPageName, "Looks like template is empty.", true);
				return false;
			}
		}

		if (wb == null) {
			ExcelUtils.addMessage(tools, outputPageName, "Target workbook instance is null.", true);
			return false;
		}

		if (sourcePage == null) {
			ExcelUtils.addMessage(tools, outputPageName, "Target workbook instance is null.", true);
			return false;
		}

		return true;
	}

	/**
	 * List metadata is written as it stands, while Map metadata is first re-keyed by column index
	 * through ExcelUtils.getMetadataByColumnIndex. An empty re-keyed map, an unknown type or any
	 * exception (for example a bad cast in populateRows) all end in returning false.
	 */
	private boolean populateSheet(Sheet sheet, Object sheetMetadata, int startAt) {
		try {
			if (sheetMetadata instanceof List<?>) {
				populateRows(sheet, sheetMetadata, startAt, true);
				return true;
			} else if (sheetMetadata instanceof Map<?, ?>) {
				Map<Integer, Object> updatedMetadata = ExcelUtils.getMetadataByColumnIndex(sheetMetadata);
				if (!updatedMetadata.isEmpty()) {
					populateRows(sheet, updatedMetadata, startAt, true);
					return true;
				} else {
					String message = MessageResource.getMessage(
							"Abort generating sheet {0}. Metadata is neither Map or List",
							new String[] { sheet.getSheetName() });
					ExcelUtils.addMessage(tools, outputPageName, message, true);
				}
			} else {
				String message = MessageResource.getMessage(
						"Abort generating sheet {0}. Metadata is neither Map or List",
						new String[] { sheet.getSheetName() });
				ExcelUtils.addMessage(tools, outputPageName, message, true);
			}

		} catch (Exception e) {
			ExcelUtils.logMessage(null, null, "Sheet " + sheet.getSheetName() + " generation failed", false);
		}

		return false;
	}

	/**
	 * Output rows advance by how many rows each input row filled. Example: input rows 0 and 1 give
	 * outputRowNum 2; if row 2 holds a list placeholder with 5 entries, it fills output rows 2 to
	 * 6 and outputRowNum becomes 7, so input row 3 lands on output row 7.
	 */
	private boolean populateSheet(Sheet inputSheet, Sheet outputSheet) {
		boolean populateSheetFlag = false;
		if (outputSheet == null)
			return populateSheetFlag;

		try {
			int outputRowNum = 0;
			int noOfRows = inputSheet.getLastRowNum();
			for (int rowNum = 0; rowNum <= noOfRows; rowNum++) {
				Row inputRow = inputSheet.getRow(rowNum);
				// The output row is created even when the input row is missing, and a missing row
				// still advances the count by one, so gaps are kept.
				Row outputRow = getRow(outputSheet, outputRowNum);
				if (inputRow != null) {
					int noOfRowsUpdated = populateRows(inputRow, outputRow);
					outputRowNum += noOfRowsUpdated;
				} else {
					outputRowNum++;
				}
			}

			populateSheetFlag = true;
		} catch (Exception e) {
			String message = MessageResource.getMessage("Failed to generate excel. Reason is {0}",
					new String[] { inputSheet.getSheetName() });
			ExcelUtils.addMessage(tools, outputPageName, message, true);
		}

		return populateSheetFlag;
	}

	private Row getRow(Sheet sheet, int rowIndex) {
		Row outputRow = sheet.getRow(rowIndex);
		if (outputRow == null) {
			outputRow = sheet.createRow(rowIndex);
		}

		return outputRow;
	}

	/**
	 * In a List, an element's position is its column index; in a Map, the key is. Each entry must
	 * itself be a List holding the property reference at index 0 and a CellStyle at index 1, or
	 * the unchecked casts throw.
	 */
	private void populateRows(Sheet sheet, Object sheetMetadata, int startAt, boolean cloneStyle) {
		if (sheetMetadata instanceof List<?>) {
			List<Object> propertyRefs = (List<Object>) sheetMetadata;
			for (int ci = 0; ci < propertyRefs.size(); ci++) {
				startPopulatingRows(sheet, (List<Object>) propertyRefs.get(ci), startAt, ci, cloneStyle);
			}
		} else if (sheetMetadata instanceof Map<?, ?>) {
			Map<Integer, Object> propertyRefMap = (Map<Integer, Object>) sheetMetadata;

			Iterator<Integer> iterator = propertyRefMap.keySet().iterator();
			while (iterator.hasNext()) {
				int ci = iterator.next();
				startPopulatingRows(sheet, (List<Object>) propertyRefMap.get(ci), startAt, ci, cloneStyle);
			}
		}
	}

	/**
	 * Columns whose first element is not a String are skipped. With cloneStyle, the style is
	 * copied into the sheet's own workbook through ExcelUtils; otherwise the given object is used
	 * as it is.
	 */
	private void startPopulatingRows(Sheet sheet, List<Object> cellData, int startAt, int columnIndex,
			boolean cloneStyle) {
		Object propertyRef = cellData.get(0);

		if (propertyRef instanceof String) {
			CellStyle style = cloneStyle
					? ExcelUtils.cloneCellStyle(sheet.getWorkbook(), (CellStyle) cellData.get(1))
					: (CellStyle) cellData.get(1);
			populateColumn(sheet, (String) propertyRef, style, startAt, columnIndex);
		}
	}

	/**
	 * getLastCellNum is one past the last cell and -1 for an empty row, which skips the loop. The
	 * method returns the largest number of rows any placeholder in this row filled, never less
	 * than 1. Example: placeholders filling 3 and 5 rows give 5.
	 */
	private int populateRows(Row inputRow, Row outputRow) {
		int maxNoOfRowsUpdated = 1;

		int lastCellNum = inputRow.getLastCellNum();

		for (int cellNum = 0; cellNum < lastCellNum; cellNum++) {
			Cell inputCell = inputRow.getCell(cellNum);
			Cell outputCell = getCell(outputRow, cellNum);

			if (inputCell != null) {
				CellType cellType = inputCell.getCellType();
				outputCell.setCellType(cellType);
				// Styles belong to one workbook, so the input style is cloned into the output
				// workbook before use.
				CellStyle style = ExcelUtils.cloneCellStyle(outputCell.getSheet().getWorkbook(),
						inputCell.getCellStyle());

				if (cellType == CellType.STRING) {
					String cellValue = inputCell.getStringCellValue().trim();
					// a value wrapped in braces is a property reference
					if (cellValue.startsWith("{") && cellValue.endsWith("}")) {
						// The reference still carries its braces, which populateColumn strips. It
						// writes from this cell's row downward and may also fill rows below this
						// one.
						int noOfRowsUpdated = populateColumn(outputCell.getSheet(),
								inputCell.getStringCellValue().trim(), style, outputCell.getRowIndex(),
								outputCell.getColumnIndex());
						maxNoOfRowsUpdated = Math.max(maxNoOfRowsUpdated, noOfRowsUpdated);
					} else {
						// Hyperlinks are copied only for plain string cells and not for
						// placeholders.
						if (inputCell.getHyperlink() != null)
							outputCell.setHyperlink(inputCell.getHyperlink());

						setCellValue(outputCell, ExcelUtils.getCellValue(inputCell), style);
					}
				} else {
					// setCellValue(Object) handles only String, Integer, Double, Date and Boolean;
					// any other value leaves the cell with just its copied type and style.
					setCellValue(outputCell, ExcelUtils.getCellValue(inputCell), style);
				}
			}
		}

		return maxNoOfRowsUpdated;
	}

	private Cell getCell(Row row, int colIndex) {
		Cell outputCell = row.getCell(colIndex);
		if (outputCell == null) {
			outputCell = row.createCell(colIndex);
		}

		return outputCell;
	}

	/**
	 * Strips every brace and treats the first space-separated token as the reference; a second
	 * token of HYPERLINK switches to hyperlink handling. A reference with '()' fills one row per
	 * list entry and returns the entry count; other references fill one cell and return 1.
	 */
	private int populateColumn(Sheet sheet, String propertyRef, CellStyle cellStyle, int rowIndex, int columnIndex) {
		propertyRef = propertyRef.replaceAll("\\{", "");
		propertyRef = propertyRef.replaceAll("}", "");

		// Example: in "A.L().M().X", indexOf finds '()' at 3 and lastIndexOf at 7, so a nested
		// list is logged and skipped.
		if (propertyRef.indexOf("()") != propertyRef.lastIndexOf("()")) {
			ExcelUtils.logMessage(null, null,
					MessageResource.getMessage("Cannot process multilevel pagelist type property {0}",
							new String[] { propertyRef }),
					false);
			return 1;
		}

		Row row = getRow(sheet, rowIndex);
		Cell cell = getCell(row, columnIndex);

		String[] cellTokens = propertyRef.split(" ");

		propertyRef = cellTokens[0];

		// The column style is applied before any value, so even a blank result keeps the style.
		applyCellStyle(cell, cellStyle, false);

		// A reference with no dot, or one ending in "const", is written as literal text; only the
		// first token is kept, so anything after a space is dropped.
		if (propertyRef.indexOf('.') != -1 && !propertyRef.endsWith("const")) {
			int numberOfRows = 1;
			if (isComplexProperty(propertyRef)) {
				ClipboardProperty sourceProperty = getComplexProperty(sourcePage, propertyRef);
				if (sourceProperty == null) {
					cell.setCellValue("");
					return numberOfRows;
				}
				numberOfRows = sourceProperty.size();
				if (numberOfRows > 0) {
					// Example: "Order.Items().Name" has "()." at index 11, and adding 2 gives
					// ".Name", so the leading dot is kept for the lookup on each entry page.
					propertyRef = propertyRef.substring(propertyRef.indexOf("().") + 2);

					// List entries are read with 1-based indexes, and each one writes the next row
					// down in the same column.
					for (int i = 1; i <= numberOfRows; i++) {
						ClipboardProperty property = null;
						CellStyle inputCellStyle = null;
						row = getRow(sheet, rowIndex);
						cell = getCell(row, columnIndex);

						// The entry's value is split on '|'. With exactly three parts, the first
						// names the displayed property, and the second part goes to
						// ExcelUtils.applyHyperlinkToCell together with the property named by the
						// third. Any other split shows the property named by the first part, using
						// the alternate style.
						if (cellTokens.length == 2 && "HYPERLINK".equalsIgnoreCase(cellTokens[1])) {
							ClipboardProperty tokenProperty = sourceProperty.getPageValue(i).getIfPresent(propertyRef);
							String hyperlink = null;
							if (tokenProperty != null) {
								hyperlink = tokenProperty.getStringValue();
								String[] hyperlinkTokens = hyperlink.split("\\|");
								if (hyperlinkTokens.length == 3) {
									property = sourceProperty.getPageValue(i).getProperty(hyperlinkTokens[0]);
									ExcelUtils.applyHyperlinkToCell(cell, hyperlinkTokens[1],
											sourceProperty.getPageValue(i).getProperty(hyperlinkTokens[2]));
									inputCellStyle = cellStyle;
								} else if (hyperlinkTokens.length > 0) {
									property = sourceProperty.getPageValue(i).getIfPresent(hyperlinkTokens[0]);
									inputCellStyle = alternateHyperLinkCellStyle;
								}
							} else {
								// If the entry lacks the hyperlink property, property stays null
								// and setCellValue leaves the cell blank with the column style.
								inputCellStyle = cellStyle;
							}
						} else {
							property = sourceProperty.getPageValue(i).getIfPresent(propertyRef);
							inputCellStyle = cellStyle;
						}

						setCellValue(cell, property, inputCellStyle);
						rowIndex = rowIndex + 1;
					}
				} else {
					// An empty list blanks the cell and returns 0; the template path's Math.max
					// with 1 still moves on by one row.
					cell.setCellValue("");
				}
			} else {
				ClipboardProperty sourceProperty = null;
				CellStyle inputCellStyle = null;

				// Single-value hyperlinks split on ':', not on '|' as in the list branch. The
				// source reference itself may be simple or list-style.
				if (cellTokens.length == 2 && "HYPERLINK".equalsIgnoreCase(cellTokens[1])) {
					ClipboardProperty sourceProp = getClipboardProperty(propertyRef, sourcePage);
					if (sourceProp != null) {
						String[] hyperlinkTokens = sourceProp.getStringValue().split("\\:");
						if (hyperlinkTokens.length == 3) {
							propertyRef = hyperlinkTokens[0];
							sourceProperty = getSimpleProperty(sourcePage, propertyRef);
							ClipboardProperty hyperlinkProp = getClipboardProperty(hyperlinkTokens[2], sourcePage);
							ExcelUtils.applyHyperlinkToCell(cell, hyperlinkTokens[1], hyperlinkProp);
							inputCellStyle = cellStyle;
						} else if (hyperlinkTokens.length > 0) {
							propertyRef = hyperlinkTokens[0];
							sourceProperty = getSimpleProperty(sourcePage, propertyRef);
							inputCellStyle = alternateHyperLinkCellStyle;
						} else {
							ExcelUtils.logMessage(null, null, MessageResource
									.getMessage("Cannot process Hyperlink type property", hyperlinkTokens), false);
							return 1;
						}
					} else {
						// A hyperlink reference that is not found leaves sourceProperty null, so
						// the cell is written as an empty string.
						inputCellStyle = cellStyle;
					}
				} else {
					sourceProperty = getSimpleProperty(sourcePage, propertyRef);
					inputCellStyle = cellStyle;
				}

				if (sourceProperty != null) {
					setCellValue(cell, sourceProperty, inputCellStyle);
				} else {
					cell.setCellValue("");
				}
			}
			return numberOfRows;
		} else {
			cell.setCellValue(propertyRef);
		}

		return 1;
	}

	/**
	 * For a reference without a leading dot, the first segment names a page found through
	 * tools.findPage, so curSourcePage is ignored, and the method recurses on the rest. Example:
	 * "Order.Items().Name" finds page Order, and ".Items().Name" splits into "", "Items()",
	 * "Name", so "Items" is returned.
	 */
	private ClipboardProperty getComplexProperty(ClipboardPage curSourcePage, String propertyRef) {
		if (propertyRef.indexOf('.') != 0) {
			String[] sourcePropToken = propertyRef.split("\\.");
			String pageRef = sourcePropToken[0];
			curSourcePage = tools.findPage(pageRef);

			if (curSourcePage == null)
				return null;

			propertyRef = propertyRef.substring(propertyRef.indexOf('.'), propertyRef.length());
			return getComplexProperty(curSourcePage, propertyRef);
		} else {
			String[] sourcePropToken = propertyRef.split("\\.");
			String propToken = sourcePropToken[1];
			if (propToken.endsWith("()")) {
				return curSourcePage.getIfPresent(propToken.replace("()", ""));
			} else {
				// A segment without '()' descends into the embedded page it names; the next two
				// lines cut ".A.B().X" to ".B().X" for the recursion.
				curSourcePage = curSourcePage.getIfPresent(propToken).getPageValue();
				propertyRef = propertyRef.substring(1);
				propertyRef = propertyRef.substring(propertyRef.indexOf('.'), propertyRef.length());
				return getComplexProperty(curSourcePage, propertyRef);
			}
		}

	}

	/**
	 * "Page.Prop" becomes findPage("Page") and ".Prop". Only the segment after the first dot is
	 * kept, so "Page.A.B" looks up ".A". References that start with '.' are read from
	 * curSourcePage.
	 */
	private ClipboardProperty getSimpleProperty(ClipboardPage curSourcePage, String propertyRef) {
		if (propertyRef.indexOf('.') != 0) {
			String[] sourcePropToken = propertyRef.split("\\.");
			String pageRef = sourcePropToken[0];
			propertyRef = "." + sourcePropToken[1];
			curSourcePage = tools.findPage(pageRef);
			if (curSourcePage == null) {
				return null;
			}

			return getSimpleProperty(curSourcePage, propertyRef);
		}

		return curSourcePage.getIfPresent(propertyRef);
	}

	/**
	 * Chooses the cell type from the property's one-letter type code: C, D and M are written as
	 * dates, N as an integer, R and E as doubles, S as a boolean, and T and unknown codes as text.
	 * A null property gives a blank cell, and any failure falls back to the string value and logs.
	 */
	private void setCellValue(Cell cell, ClipboardProperty property, CellStyle cellStyle) {
		if (cell == null)
			return;

		applyCellStyle(cell, cellStyle, false);

		if (property == null) {
			cell.setCellType(CellType.BLANK);
			return;
		}

		try {
			switch (property.getType()) {
			case 'C':
				setDateValueToCell(cell, property);
				break;
			case 'D':
				setDateValueToCell(cell, property);
				break;
			case 'M':
				setDateValueToCell(cell, property);
				break;
			case 'N':
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(property.toInteger());
				break;
			case 'R':
				setDoubleValueToCell(cell, property);
				break;
			case 'S':
				cell.setCellType(CellType.BOOLEAN);
				cell.setCellValue(property.toBoolean());
				break;
			case 'E':
				setDoubleValueToCell(cell, property);
				break;
			case 'T':
				setStringValueToCell(cell, property);
				break;
			default:
				setStringValueToCell(cell, property);
				break;
			}
		} catch (Exception e) {
			setDefaultValueOnException(cell, property);
			ExcelUtils.logMessage(null, null, MessageResource.getMessage(
					"Could not set value for property {0}. Reason is - {1}", new String[] { property.getAbsoluteReference(), e.getMessage() }),
					false);
		}
	}

	private void setDefaultValueOnException(Cell cell, ClipboardProperty property) {
		cell.setCellType(CellType.STRING);
		cell.setCellValue(property.getStringValue());
	}

	private void setStringValueToCell(Cell cell, ClipboardProperty property) {
		try {
			cell.setCellType(CellType.STRING);
			cell.setCellValue(property.getStringValue());
		} catch (Exception e) {
			setDefaultValueOnException(cell, property);
			ExcelUtils.logMessage(null, null, "Exception adding String value to cell " + e, false);
		}
	}

	/**
	 * The date format is set on the style before the value; an empty property is written as an
	 * empty string.
	 */
	private void setDateValueToCell(Cell cell, ClipboardProperty property) {
		try {
			setDateFormat(cell);
			if (property.isEmpty() == false) {
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(property.toDate());
			} else {
				cell.setCellValue("");
			}
		} catch (Exception e) {
			setDefaultValueOnException(cell, property);
			ExcelUtils.logMessage(null, null, "Exception adding Date value to cell " + e, false);
		}
	}

	/**
	 * Changes the style object already on the cell, so every cell sharing that style shows dates
	 * as dd-MMM-yyyy.
	 */
	private void setDateFormat(Cell cell) {
		short format = 0;
		if (dateFormat == null) {
			if (createHelper == null) {
				createHelper = cell.getSheet().getWorkbook().getCreationHelper();
			}
			dateFormat = createHelper.createDataFormat();
		}
		format = dateFormat.getFormat("dd-MMM-yyyy");
		cell.getCellStyle().setDataFormat(format);
	}

	private void setDoubleValueToCell(Cell cell, ClipboardProperty property) {
		try {
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(property.toDouble());
		} catch (Exception e) {
			setDefaultValueOnException(cell, property);
			ExcelUtils.logMessage(null, null, "Exception adding Double value to cell " + e, false);
		}
	}

	private boolean isComplexProperty(String propertyRef) {
		return propertyRef.indexOf("()") != -1;
	}

	/**
	 * Used for copied template cells, and returns true even when the value's type matched no
	 * branch. On failure it retries with toString, and the style is applied after the value.
	 */
	private boolean setCellValue(Cell cell, Object value, CellStyle cellStyle) {
		boolean setFlag = false;
		try {
			if (value instanceof String) {
				cell.setCellValue(value.toString());
			} else if (value instanceof Integer) {
				cell.setCellValue((int) value);
			} else if (value instanceof Double) {
				cell.setCellValue((double) value);
			} else if (value instanceof Date) {
				cell.setCellValue((java.util.Date) value);
			} else if (value instanceof Boolean) {
				cell.setCellValue((boolean) value);
			}

			setFlag = true;
		} catch (Exception e) {
			try {
				cell.setCellValue(value.toString());
			} catch (Exception ie) {
				ExcelUtils.logMessage(null, null, ie.getMessage(), false);
				setFlag = false;
			}
		}

		applyCellStyle(cell, cellStyle, false);

		return setFlag;
	}

	/**
	 * Every call in this class passes doClone as false, so the given style object is set directly.
	 */
	private void applyCellStyle(Cell cell, CellStyle cellStyle, boolean doClone) {
		if (applyCellStyle) {
			if (doClone) {
				CellStyle createCellStyle = cell.getSheet().getWorkbook().createCellStyle();
				createCellStyle.cloneStyleFrom(cellStyle);
				cell.setCellStyle(createCellStyle);
			} else
				cell.setCellStyle(cellStyle);
		}
	}

	private ClipboardProperty getClipboardProperty(String propertyRef, ClipboardPage sourcePage) {
		ClipboardProperty sourceProperty = null;
		if (isComplexProperty(propertyRef))
			sourceProperty = getComplexProperty(sourcePage, propertyRef);
		else
			sourceProperty = getSimpleProperty(sourcePage, propertyRef);

		return sourceProperty;
	}

	/**
	 * Runs the List path of map mode without verifyParameters or populateSheet's catch. sourcePage
	 * must already be set, and exceptions reach the caller.
	 */
	public void populateTableInSheet(Sheet targetSheet, List<Object> metaData, int rowIndex, boolean cloneStyle) {
		populateRows(targetSheet, metaData, rowIndex, cloneStyle);
		return;
	}

}
