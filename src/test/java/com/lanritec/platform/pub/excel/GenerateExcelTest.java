/*
 * Checks that a template cell referencing Customer.Name is filled from the page named Customer.
 * The mocked API returns that page, whose .Name property is the text Ann, and the same cell in the
 * output workbook must hold Ann.
 */
package com.lanritec.platform.pub.excel;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class GenerateExcelTest {

    @Test
    public void pageQualifiedReferenceIsFilledFromThatPage() throws Exception {
        PublicAPI tools = mock(PublicAPI.class);
        ClipboardPage customer = mock(ClipboardPage.class);
        ClipboardProperty name = mock(ClipboardProperty.class);
        when(tools.findPage("Customer")).thenReturn(customer);
        when(customer.getIfPresent(".Name")).thenReturn(name);
        // The type code 'T' and the string value are stubbed together; the generator is expected
        // to read this property with getStringValue.
        when(name.getType()).thenReturn('T');
        when(name.getStringValue()).thenReturn("Ann");

        try (Workbook template = new XSSFWorkbook(); Workbook output = new XSSFWorkbook()) {
            template.createSheet("Orders").createRow(0).createCell(0).setCellValue("{Customer.Name}");

            new GenerateExcel(tools).generateExcelFromClipboardPage(template, output, false);

            assertEquals("Ann", output.getSheet("Orders").getRow(0).getCell(0).getStringCellValue());
        }
    }
}
