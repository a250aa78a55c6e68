/*
 * Checks that filling a numeric data cell writes the value without adding a cell style to the
 * workbook. A streaming workbook supplies a real cell, and the report field is mocked.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.Test;

public class ExcelDataGridGeneratorTest {

    @Test
    public void numericCellAddsNoWorkbookStyle() throws Exception {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        Cell cell = workbook.createSheet("Data").createRow(0).createCell(0);
        // The anonymous subclass empties row generation and the start index setter, so the test
        // drives fillDataCell alone.
        ExcelDataGridGenerator generator = new ExcelDataGridGenerator(new ReportContext(), workbook) {
            protected void generateHeaderRow() {}
            protected void generateDataRows() {}
            public void setDataGridStartIndex(int rowStartindex) {}
        };
        ReportUIField field = mock(ReportUIField.class);
        ClipboardPage resultPage = mock(ClipboardPage.class);
        when(field.getFormattedValue(resultPage)).thenReturn(2.5);
        when(field.getDataType()).thenReturn(ReportUIField.DataType.NUMERIC);
        when(field.getCellType()).thenReturn(ReportUIField.DataType.NUMERIC.cellType);
        when(field.getCellStyle()).thenReturn(workbook.createCellStyle());
        // The count is taken after the field's own style is created, so only styles that
        // fillDataCell adds would change it.
        int styles = workbook.getNumCellStyles();

        generator.fillDataCell(cell, field, resultPage);

        assertEquals(2.5, cell.getNumericCellValue(), 0);
        // An equal count shows fillDataCell created no new style for the numeric value 2.5.
        assertEquals(styles, workbook.getNumCellStyles());
        // A streaming workbook keeps temporary files, and dispose removes them.
        workbook.dispose();
    }
}
