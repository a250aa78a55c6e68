/*
 * Builds an Excel date or date-time format for a report column and attaches it to the column's
 * cell style, then leaves value formatting to the parent class. The constructor takes the mode
 * page at index 2 of the column's merged modes. For a STRING column, it sets the data type to DATE
 * or DATETIME from that page's format type. The first getFormattedValue call derives the format
 * from a result page, and later calls reuse it.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.ibm.icu.text.SimpleDateFormat;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.export.ReportUIUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Locale;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.util.DateFormatConverter;

public class DateTimeReportUIField extends BasicDateTimeReportUIField {
  public static final String VERSION = ModuleVersion.register("$Id: DateTimeReportUIField.java 0 2019-10-10 14:59:44Z - $");

  protected PegaStreamAPI pega;
  protected ClipboardPage modePage;
  protected final DataFormat dataFormat;
  /**
   * Set after the first build even when no pattern was found, so the build runs at most once per
   * field.
   */
  private boolean isdataFormatSet = false;

  public DateTimeReportUIField(PegaStreamAPI pega,
      ClipboardPage column, CellStyle cellStyle, CreationHelper creationHelper,
      String propertyReference) {
    super(pega, column, cellStyle, creationHelper, propertyReference);
    this.pega=pega;

    ClipboardPage formatPage = column.getPage(".pyFieldFormat");
    modePage = formatPage.getProperty(".pyMergedModes").getPageValue(2);

    // check for the HTML control case to know if we have a date or a datetime
    if (dataType == DataType.STRING) {
      String formatType = modePage.getString(".pyFormatType");
      if ("date".equals(formatType)) {
        dataType = DataType.DATE;
      } else {
        dataType = DataType.DATETIME;
      }
    }

    dataFormat = creationHelper.createDataFormat();
  }

  private void buildDataFormatString(ClipboardPage resultPage) {
    if (isdataFormatSet) {
      return;
    }

    // The date format code is read back from the PRDateFormatCodeforTemplate parameter after this
    // call; the formatted value the call returns is discarded.
    pega.putParamValue("forDateTimeFormatTemplate", "true");
    ReportUIUtils.getControlFormattedValue(pega, resultPage.getProperty(propertyReference), modePage);
    String dataFormatCode = pega.getParamValue("PRDateFormatCodeforTemplate");
    SimpleDateFormat format = (SimpleDateFormat) (Object) PRDateFormat.getFormat(locale, dataFormatCode);
    String javaDateFormat = format.toPattern();

    if (javaDateFormat != null && !javaDateFormat.isEmpty()) {
      // For example, "en_US" gives Locale("en","US") and "fr" gives Locale("fr"); any other token
      // count keeps only the first token.
      String[] locTokens = locale.split("_");
      // locale string is either "language" or "language_country"
      Locale defaultLocale = locTokens.length == 2 ? new Locale(locTokens[0],locTokens[1]) :
          new Locale(locTokens[0]);
      // The converted Excel pattern is registered with the workbook, and the index it returns
      // becomes the style's format.
      this.cellStyle.setDataFormat(dataFormat.getFormat(DateFormatConverter.convert(defaultLocale, javaDateFormat)));
    }
    isdataFormatSet = true;

  }

  @Override
  public Object getFormattedValue(ClipboardPage resultPage) {
    // The first row formatted decides the number format used by every row of this column.
    buildDataFormatString(resultPage);
    return super.getFormattedValue(resultPage);
  }
}
