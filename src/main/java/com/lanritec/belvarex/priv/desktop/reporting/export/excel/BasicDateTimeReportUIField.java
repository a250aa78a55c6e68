package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * A class that represents a property column in the result set table
 * whose property type is Date, TimeOfDay or DateTime
 */
public class BasicDateTimeReportUIField extends ReportUIField {
  public static final String VERSION =
      ModuleVersion.register("$Id: BasicDateTimeReportUIField.java 0 2019-10-10 14:59:44Z - $");

  /**
   * Built-in Excel number-format indexes for the date, time and date-time cell styles.
   */
  private static final short DATE_FORMAT_INDEX = 14;
  private static final short TIME_FORMAT_INDEX = 21;
  private static final short DATETIME_FORMAT_INDEX = 22;
  private PegaStreamAPI pega;
  protected String locale = null;
  protected String timeZone = null;

  /**
   * Constructor
   * @param pega The API that provides abstractions to create the UI stream
   * @param column The page representing the column in the result set table
   * @param cellStyle The style for the data cells of this column
   * @param creationHelper The helper object used to create this Excel workbook
   * @param propertyReference The fully weighted property reference to which this column refers
   */
  public BasicDateTimeReportUIField(PegaStreamAPI pega, ClipboardPage column,
      CellStyle cellStyle, CreationHelper creationHelper, String propertyReference){
    super(pega,column,cellStyle,propertyReference);
    this.pega = pega;
    // Locale and time zone are read once from the requestor page when the field is built.
    locale = pega.findPage("pxRequestor").getString(".pxReqLocale");
    timeZone = pega.findPage("pxRequestor").getString(".pyUseTimeZone");
    applyDataFormat();
  }

  protected void applyDataFormat(){
    // Any type other than DATE or TIME gets the date-time format.
    if(dataType == DataType.DATE){
      cellStyle.setDataFormat(DATE_FORMAT_INDEX);
    } else if(dataType == DataType.TIME){
      cellStyle.setDataFormat(TIME_FORMAT_INDEX);
    } else {
      cellStyle.setDataFormat(DATETIME_FORMAT_INDEX);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getFormattedValue(ClipboardPage resultPage){
    String value = getUnformattedValue(resultPage);
    // An empty value produces an empty cell (null); a value that cannot be parsed also returns
    // null.
    if(value.isEmpty())
      return null;

    try{
      if(dataType == DataType.DATE){
        // Dates are parsed in GMT, so no requestor time zone shift applies to date-only values.
        Date propDateValue = PRDateFormat.parseAsDate(pega.getRequestor().getLocale(), "GMT", null, value);
        return adjustDateForExcel(propDateValue, false, false);
      } else if(dataType == DataType.TIME){
        Date propDateValue = PRDateFormat.parseInternalTime(value);
        propDateValue = adjustDateForExcel(propDateValue, true, false);
        // the date part is 1/1/1900 (Excel day 1), so subtracting 1 leaves only the time of day
        return (propDateValue != null)  ? DateUtil.getExcelDate(propDateValue) - 1 : null;
      } else {
        // Date-times are parsed in the requestor's pyUseTimeZone and then shifted in
        // adjustDateForExcel.
        Date propDateValue = PRDateFormat.parseAsDateTime(pega.getRequestor().getLocale(),
          pega.getRequestor().getRequestorPage().getString("pyUseTimeZone"), null, value);
        return adjustDateForExcel(propDateValue, false, true);
      }
    } catch(InvalidValueException e){
    }
    return null;
  }

  /**
   * Adjust the java.util.Date object to work with Excel
   * @param input - The date object parsed from a date/time
   * @param forTime - True if this is a time column
   * @param forDateTime - True if this is a DateTime column
   * @return adjusted date object
   */
  private Date adjustDateForExcel(Date input, boolean forTime, boolean forDateTime){
    if(input != null) {
      long time = input.getTime();
      // Excel cells have no time zone, so the JVM default offset is removed. For DateTime the
      // user's offset is then added. Example: default UTC+1 and user UTC-5 give -3600000 +
      // -18000000 = -21600000 ms.
      int millsToAdjust = -1 * TimeZone.getDefault().getOffset(time);
      if(forDateTime){
        millsToAdjust += TimeZone.getTimeZone(timeZone).getOffset(time);
      }
      Calendar cal = GregorianCalendar.getInstance();
      cal.setTime(input);
      cal.add(Calendar.MILLISECOND, millsToAdjust);
      // get just the time for Time column (time-only property).
      if ( forTime ) {
        // For time-only values the date is pinned to 1/1/1900 so only the time of day is kept.
        cal.set(1900, 0 ,1);
      }
      return cal.getTime();
    }
    return input;
  }

}
