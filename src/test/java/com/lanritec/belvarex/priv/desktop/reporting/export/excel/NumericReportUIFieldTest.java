/*
 * Checks that a decimal report column with automatic decimal places gives each formatted value its
 * own Excel data format, so that a whole number formatted next does not rewrite the format of a
 * fractional one. Deep-stubbed mocks stand in for the stream API and for the column's clipboard
 * pages. A streaming workbook supplies the base cell style and the creation helper.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.Test;

public class NumericReportUIFieldTest {

    @Test
    public void automaticDecimalsKeepEachValuesFormat() throws Exception {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        PegaStreamAPI pega = mock(PegaStreamAPI.class, RETURNS_DEEP_STUBS);
        when(pega.getAuthorizationHandle().getABACSecurityPolicyEngine()).thenReturn(null);
        when(pega.getParamValue("symbolValueCalc")).thenReturn("");
        ClipboardPage column = mock(ClipboardPage.class, RETURNS_DEEP_STUBS);
        ClipboardPage modePage = mock(ClipboardPage.class);
        when(column.getPage(".pyFieldFormat").getProperty(".pyMergedModes").getPageValue(2)).thenReturn(modePage);
        when(column.getString(".pyFunction")).thenReturn("");
        when(column.getString(".pyDataType")).thenReturn("Decimal");
        // The decimal places come from mode page 2 of the column's merged modes, and this setting
        // is what the per-value format depends on here.
        when(modePage.getInteger("pyDecimalPlaces")).thenReturn(-999);
        ClipboardPage fractional = mock(ClipboardPage.class, RETURNS_DEEP_STUBS);
        when(fractional.getString(".Amount")).thenReturn("1.5");
        ClipboardPage whole = mock(ClipboardPage.class, RETURNS_DEEP_STUBS);
        when(whole.getString(".Amount")).thenReturn("2");
        NumericReportUIField field = new NumericReportUIField(pega, column, workbook.createCellStyle(),
                workbook.getCreationHelper(), ".Amount");

        field.getFormattedValue(fractional);
        // The style is taken before the second call so the assertion shows whether formatting "2"
        // changed the object already handed back for "1.5".
        CellStyle fractionalStyle = field.getCellStyle();
        field.getFormattedValue(whole);

        // For "1.5" the positive and negative sections keep an optional two-place fraction
        // "##0.##". The whole value "2" gets "##0" with no fraction, and both formats end in an
        // empty quoted suffix.
        assertEquals("##0.##\"\";-##0.##\"\"", fractionalStyle.getDataFormatString());
        assertEquals("##0\"\";-##0\"\"", field.getCellStyle().getDataFormatString());
        // dispose deletes the temporary files that the streaming workbook writes its rows to.
        workbook.dispose();
    }
}
