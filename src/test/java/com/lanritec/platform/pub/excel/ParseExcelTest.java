/*
 * Checks ParseExcel against in-memory workbooks whose Orders sheet holds one string cell per row,
 * with clipboard pages and properties mocked. Sheet-wise parsing must write into the
 * pySheets(Orders) page of the target. A header row that does not match the mapping must leave the
 * property untouched. A page-qualified reference must write into the page found through the API.
 */
package com.lanritec.platform.pub.excel;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ParseExcelTest {

    /**
     * JUnit builds a new instance for each test, so these mocks start fresh every time.
     */
    private final PublicAPI tools = mock(PublicAPI.class);
    private final ClipboardPage target = mock(ClipboardPage.class);
    private final ClipboardProperty name = mock(ClipboardProperty.class);

    /**
     * Writes each argument into column 0 of its own row, starting at row 0; the caller closes the
     * workbook.
     */
    private static Workbook orders(String... cells) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Orders");
        for (int i = 0; i < cells.length; i++) {
            sheet.createRow(i).createCell(0).setCellValue(cells[i]);
        }
        return workbook;
    }

    @Test
    public void sheetWiseDataGoesToTheSheetPageOfTheGivenTarget() throws Exception {
        ClipboardProperty sheets = mock(ClipboardProperty.class);
        ClipboardPage ordersPage = mock(ClipboardPage.class);
        when(target.getProperty("pySheets(Orders)")).thenReturn(sheets);
        when(sheets.getPageValue()).thenReturn(ordersPage);
        when(ordersPage.getProperty(".Name")).thenReturn(name);
        ParseExcel parser = new ParseExcel(tools, null, target);
        parser.setSheetWiseData(true);

        try (Workbook workbook = orders("Ann")) {
            parser.parseExcelIntoClipboardPage(workbook, Collections.singletonMap("Orders", Arrays.asList("{.Name}")), null);
        }

        // The cast selects the Object overload of setValue for verification.
        verify(name).setValue((Object) "Ann");
    }

    @Test
    public void headerThatDoesNotMatchLeavesTheTargetUntouched() throws Exception {
        when(target.getProperty(".Name")).thenReturn(name);
        ParseExcel parser = new ParseExcel(tools, null, target);
        parser.setHasHeader(true);
        // The header cell reads Surname while the key names Name, so the mapping does not match
        // and nothing may be set on name.
        Map<String, Object> metadata = Collections.singletonMap("0_Name", "{.Name}");

        try (Workbook workbook = orders("Surname", "Ann")) {
            parser.parseExcelIntoClipboardPage(workbook, Collections.singletonMap("Orders", metadata), null);
        }

        verifyZeroInteractions(name);
    }

    @Test
    public void pageQualifiedReferenceFillsThatPage() throws Exception {
        ClipboardPage customer = mock(ClipboardPage.class);
        when(tools.getPrimaryPage()).thenReturn(target);
        // The primary page is stubbed for the one-argument constructor, but Customer.Name must
        // reach the customer page returned by findPage.
        when(tools.findPage("Customer", false)).thenReturn(customer);
        when(customer.getProperty(".Name")).thenReturn(name);

        try (Workbook workbook = orders("Ann")) {
            new ParseExcel(tools).parseExcelIntoClipboardPage(workbook,
                    Collections.singletonMap("Orders", Arrays.asList("{Customer.Name}")), null);
        }

        verify(name).setValue((Object) "Ann");
    }
}
