/*
 * Checks two ExcelUtils helpers on in-memory POI workbooks. Template metadata must find the first
 * marker row even when a numeric cell sits above it, and a cell formatted 0% must read back as its
 * displayed percentage.
 */
package com.lanritec.platform.pub.excel;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelUtilsTest {

    @Test
    public void markerIsFoundBelowANumericCell() throws Exception {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Orders");
            // The numeric cell in row 0 must be passed over, not stop the scan; the marker in row
            // 1 gives startAt 1, a zero-based row index.
            sheet.createRow(0).createCell(0).setCellValue(2024);
            sheet.createRow(1).createCell(0).setCellValue("{.Name}");

            Map<String, Object> metadata = ExcelUtils.getMetadataFromTemplateSheet(sheet, false);

            assertEquals(1, metadata.get("startAt"));
        }
    }

    @Test
    public void percentCellGivesThePlainPercentage() throws Exception {
        try (Workbook workbook = new XSSFWorkbook()) {
            CellStyle percent = workbook.createCellStyle();
            percent.setDataFormat(workbook.createDataFormat().getFormat("0%"));
            Row row = workbook.createSheet("Rates").createRow(0);
            Cell cell = row.createCell(0);
            // 0.07 shown with the format 0% reads as 7%, not 0.07.
            cell.setCellValue(0.07);
            cell.setCellStyle(percent);

            assertEquals("7%", ExcelUtils.getCellValue(cell));
        }
    }
}
