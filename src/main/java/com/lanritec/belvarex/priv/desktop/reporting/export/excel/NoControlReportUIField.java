/*
 * Formats a report column that has no display control. A STRING value is replaced by its localized
 * pyCaption text when the lookup returns one. Values of other types go straight to
 * getReturnObject.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.apache.poi.ss.usermodel.CellStyle;

public class NoControlReportUIField extends ReportUIField {
  private static final String VERSION = ModuleVersion.register("$Id: NoControlReportUIField.java 0 2019-10-10 14:59:45Z - $");

  private PegaStreamAPI pega;

  public NoControlReportUIField(PegaStreamAPI pega, ClipboardPage column, CellStyle cellStyle, String propertyReference) {
    super(pega,column, cellStyle, propertyReference);
    this.pega=pega;
  }

  @Override
  public Object getFormattedValue(ClipboardPage resultPage) {
    String value = getUnformattedValue(resultPage);
    if ( dataType == ReportUIField.DataType.STRING) { // if string, try localization.
      String localizedText = pega.getLocalizedTextForString("pyCaption", value, (byte) 0);
      // When the lookup returns null, the raw value is passed to getReturnObject as for non-string
      // types.
      if ( localizedText != null) {  // may be null
        return localizedText;
      }
    }
    return getReturnObject(value);
  }

}
