/*
 * Chooses which ReportUIField subclass formats a report column in a spreadsheet export. The choice
 * depends on the report-level ignore-formatting flag, whether the column is a date or time type,
 * and a control classification from getFormatTypeForColumn. That method may look up the property's
 * control in the dictionary and database, and it writes what it finds back onto the column's
 * .pyFieldFormat page. Later checks such as hasControlDefinedOnColumn and the merged-mode read
 * read that page, so the classification must run before them.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.export.ReportUIUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;

public class ReportUIFieldFactory {
  /**
   * Factory to create the various types of report fields
   */

  public static final String VERSION = ModuleVersion.register("$Id: ReportUIFieldFactory.java 0 2019-10-10 14:59:45Z - $");  //$NON-NLS-1$

  private enum ColumnFormatType {
    AUTO_CONTROL,
    NON_AUTO_CONTROL,
    NO_CONTROL
  }

  public static ReportUIField getReportUIField(PegaStreamAPI pega, ClipboardPage columnPage, CellStyle cellStyle,
      CreationHelper creationHelper, String propertyReference, String propertyClass) {

    final boolean ignoreFormatting = isIgnoreFormatting(columnPage.getTopLevelPage());
    ColumnFormatType formatType = getFormatTypeForColumn(pega, columnPage, propertyReference, propertyClass);

    // Count-summarized columns hold counts, so even date columns skip this branch and take the
    // general path below.
    if (!ReportUIUtils.isColumnSummarizedByCount(columnPage) && isDateTimeColumn(columnPage)) {
      if (ignoreFormatting || formatType == ColumnFormatType.NO_CONTROL) {
        return new BasicDateTimeReportUIField(pega, columnPage, cellStyle, creationHelper, propertyReference);
      }

      // The pyAutoHTML key only exists once a control was recorded on the format page. A non-auto
      // control without that key therefore falls through to the basic date-time field below.
      if (hasControlDefinedOnColumn(columnPage) && (formatType == ColumnFormatType.NON_AUTO_CONTROL)) {
        return new NonAutoReportUIField(pega, columnPage, cellStyle, propertyReference);
      }

      return formatType == ColumnFormatType.AUTO_CONTROL
          ? new DateTimeReportUIField(pega, columnPage, cellStyle, creationHelper, propertyReference)
          : new BasicDateTimeReportUIField(pega, columnPage, cellStyle, creationHelper, propertyReference);
    }

    if (ignoreFormatting) {
      return new ReportUIField(pega, columnPage, cellStyle, propertyReference);
    } else {
      if (formatType == ColumnFormatType.NO_CONTROL) {
        return new NoControlReportUIField(pega, columnPage, cellStyle, propertyReference);

      } else if (formatType == ColumnFormatType.AUTO_CONTROL) {

        // Reads the second mode page of the merged modes. When the name was already present,
        // AUTO_CONTROL is only returned if exactly two modes exist.
        ClipboardPage modePage = columnPage.getPage(".pyFieldFormat").getProperty(".pyMergedModes").getPageValue(2);
        if (isNumericFormat(modePage)) {
          return new NumericReportUIField(pega, columnPage, cellStyle, creationHelper, propertyReference);
        } else if (isDateTimeFormat(modePage)) {
          return new DateTimeReportUIField(pega, columnPage, cellStyle, creationHelper, propertyReference);
        } else {
          return new AutoGenReportUIField(pega, columnPage, cellStyle, propertyReference);
        }
      }

      // Only NON_AUTO_CONTROL reaches here.
      return new NonAutoReportUIField(pega, columnPage, cellStyle, propertyReference);
    }

  }

  /**
   * Header fields get no cell style and no date-time special case, so only the control
   * classification and the ignore flag matter.
   */
  public static ReportUIField getReportUIFieldForHeader(PegaStreamAPI pega, ClipboardPage columnPage,
      String propertyReference, String propertyClass) {

    ColumnFormatType formatType = getFormatTypeForColumn(pega, columnPage, propertyReference, propertyClass);

    if ((formatType == ColumnFormatType.NO_CONTROL) || isIgnoreFormatting(columnPage.getTopLevelPage())) {
      return new ReportUIField(pega, columnPage, null, propertyReference);

    } else if (formatType == ColumnFormatType.AUTO_CONTROL) {
      return new AutoGenReportUIField(pega, columnPage, null, propertyReference);
    } else {
      return new NonAutoReportUIField(pega, columnPage, null, propertyReference);
    }

  }

  /**
   * Tests presence of the key, not its value, so a stored "false" still counts as a defined
   * control.
   */
  private final static boolean hasControlDefinedOnColumn(ClipboardPage column) {
    ClipboardPage formatPage = column.getPage(".pyFieldFormat");
    return formatPage.containsKey("pyAutoHTML");
  }

  /**
   * The flag sits on the top-level report definition page, so every column of one report shares
   * the same setting.
   */
  private final static boolean isIgnoreFormatting(ClipboardPage rdPage) {
    return rdPage.getPage(".pyUI").getBoolean(".pyIgnoreFormattingExcelExport");
  }

  private final static boolean isDateTimeColumn(ClipboardPage column) {

    // Lower-cased so that types such as "DateTime" or "TimeOfDay" match.
    String dataType = column.getString(".pyDataType").toLowerCase();
    return dataType.equals("date") || dataType.equals("datetime") || dataType.equals("timeofday");
  }

  /**
   * Two paths exist: a property name already stored on the format page, or a dictionary lookup of
   * the column's underlying property.
   */
  final private static ColumnFormatType getFormatTypeForColumn(PegaStreamAPI pega, ClipboardPage column,
      String propertyReference, String propertyClass) {
    ClipboardPage formatPage = column.getPage(".pyFieldFormat");

    String htmlProperty = formatPage.getString(".pyPropertyName");
    // A non-empty name means a control is already recorded. Auto needs .pyAutoHTML true and
    // exactly two merged modes; otherwise the column is treated as a non-auto control.
    if (!htmlProperty.isEmpty()) {
      // we already have this property set on a column

      ClipboardProperty cpMerged = formatPage.getIfPresent(".pyMergedModes");
      // handle modes
      boolean isAuto = formatPage.getBoolean(".pyAutoHTML") && (cpMerged != null) && (cpMerged.size() == 2);

      return isAuto ? ColumnFormatType.AUTO_CONTROL : ColumnFormatType.NON_AUTO_CONTROL;
    } else {
      // check if underlying property has control
      int dotIndex = propertyReference.lastIndexOf(".");
      // Keeps the text after the last dot, so "Address.City" gives "City". A reference without a
      // dot gives index -1 and keeps the whole string.
      String propertyName = propertyReference.substring(dotIndex + 1);

      String controlName = pega.getDictionary().fromDefinition(propertyClass, propertyName, "pyStreamName");
      if ((controlName != null) && !controlName.equals("")) {
        // underlying property has control, check if auto-generated

        // store the prop name in the temp page
        formatPage.putString(".pyPropertyName", controlName);

        try {
          StringMap keys = new HashStringMap();
          keys.putString("pxObjClass", "Rule-HTML-Property");
          keys.putString("pyStreamName", controlName);
          // A null result, meaning no control instance was found, falls through to NO_CONTROL.
          ClipboardPage controlPage = pega.getDatabase().open(keys, false);

          if (controlPage != null) {
            // check if auto-generated
            boolean isAutoGenControl = controlPage.getBoolean("pyAutoHTML");
            // Stored as a string so the first branch and hasControlDefinedOnColumn see it on later
            // calls.
            formatPage.putString(".pyAutoHTML", String.valueOf(isAutoGenControl));

            if (isAutoGenControl) {
              // set the merged modes from the html property instance
              formatPage.put(".pyMergedModes", controlPage.getProperty("pyModes"));
              return ColumnFormatType.AUTO_CONTROL;
            } else {
              // there is a non auto-generated control defined for the property
              return ColumnFormatType.NON_AUTO_CONTROL;
            }
          }
        } catch (DatabaseException dbex) {
          // treat an unreadable control as no control
          return ColumnFormatType.NO_CONTROL;
        }
      }
    }
    return ColumnFormatType.NO_CONTROL;
  }

  /**
   * Exact, case-sensitive comparison, unlike the lower-cased data type check in isDateTimeColumn.
   */
  private static final boolean isDateTimeFormat(ClipboardPage modePage) {
    String formatType = modePage.getString(".pyFormatType");
    if ("date".equals(formatType) || "datetime".equals(formatType)) {
      return true;
    }

    return false;
  }

  private static final boolean isNumericFormat(ClipboardPage modePage) {
    String formatType = modePage.getString(".pyFormatType");
    if ("number".equals(formatType)) {
      return true;
    }
    return false;
  }

}
