package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Static helpers that build the default field format page for a report column from its aggregate
 * function, calculation and data type.
 */
public class ReportColumnFormat
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  public static final String VERSION   = ModuleVersion.register("$Id: ReportColumnFormat.java 0 2019-10-10 14:59:43Z - $");

  private static final LogHelper oLog = new LogHelper(ReportColumnFormat.class);

  /**
   * Set the format for the given column
   *
   * @param tools Pega API
   * @param field a field on the report definition
   * @param controlName name of the control
   */
  public static void setFormatForColumn(PublicAPI tools, ClipboardPage field, String controlName)
  {
    ClipboardPage controlPage;
    String function = field.getString(".pyFunction").toLowerCase();
    String dataType = field.getString(".pyDataType").toLowerCase();

    ClipboardPage fieldFormat = tools.createPage("Embed-ReportHtmlProp", "");
    ClipboardProperty modes = fieldFormat.getProperty(".pyModes");

    // Index 1 is a blank mode; the control mode added next lands at index 2, which every later
    // step edits.
    modes.add(tools.createPage("Embed-Control-Mode", ""));

    ParameterPage controlParams = new ParameterPage();
    controlParams.putString("ControlName", controlName);

    // An empty control name skips the lookup and falls through to the data-type defaults below.
    controlPage = !controlName.isEmpty() ? tools.findPage("D_pzReport_GetControl", controlParams) : null;

    // The named control is honoured only when it renders automatically and the function keeps the
    // column's own type: none, max or min.
    if (controlPage != null && controlPage.getString(".pyAutoHTML").equals("true") && (function.isEmpty() || function.equals("max") || function.equals("min")))
    {
      modes.add(controlPage.getProperty(".pyModes").getPageValue(2));

      if (function.isEmpty())
      {
        if ("decimal".equals(dataType) || "double".equals(dataType) || "integer".equals(dataType))
        {
          // Plain numeric columns with no function are left aligned.
          modes.getPageValue(2).putString(".pyTextAlign", "Left");
        }
      }
    }
    else if (!function.isEmpty() && ("count".equals(function) || "countdistinct".equals(function)))
    {
      // Counts are always integers whatever the column type, so the integer control is used.
      controlParams.putString("ControlName", "pxInteger");
      controlPage = tools.findPage("D_pzReport_GetControl", controlParams);
      modes.add(controlPage.getProperty(".pyModes").getPageValue(2));
    }
    else
    {
      String calcName;
      // A recognised calculation prefix such as "@pxMonth(...)" takes priority over the plain
      // data-type format.
      if (!"".equals(calcName = getPrimaryCalculationName(field.getString(".pyFieldName"))) && isAllowedFunction(calcName))
      {
        controlPage = getControlPageBasedOnDataType(tools, dataType);
        modes.add(controlPage.getProperty(".pyModes").getPageValue(2));
        setOptionsBasedOnCalculation(fieldFormat, calcName.toLowerCase());
      }
      else
      {
        controlPage = getControlPageBasedOnDataType(tools, dataType);
        modes.add(controlPage.getProperty(".pyModes").getPageValue(2));
        setOptionsBasedOnDataType(fieldFormat, dataType, function);
      }
    }

    // Any aggregate function right-aligns the value, overriding the left alignment set above.
    if (!function.isEmpty())
    {
      modes.getPageValue(2).putString(".pyTextAlign", "Right");
    }

    fieldFormat.putString(".pyAutoHTML", "true");
    // controlPage is set on every branch, but the find calls can return null, which would fail
    // here.
    fieldFormat.putString(".pyPropertyName", controlPage.getString(".pyStreamName"));
    fieldFormat.putString(".pyLabel", controlPage.getString(".pyLabel"));
    field.putPage(".pyFieldFormat", fieldFormat);

    // The format page is created top level only to be built; once stored on the field it is
    // dropped from the clipboard.
    fieldFormat.removeFromClipboard();
  }

  /**
   * Set the options for a particular column based on its data-type.
   *
   * @param format The format page to be set.
   * @param dataType The data type specified in (column-name).pyDataType.
   * @param function The aggregate function, if applicable.
   */
  private static void setOptionsBasedOnDataType(ClipboardPage format, String dataType, String function)
  {
    // Lower-cased again so callers may pass either case.
    dataType = dataType.toLowerCase();
    ClipboardPage mode2 = format.getProperty(".pyModes").getPageValue(2);
    if ("date".equals(dataType))
    {
      mode2.putString(".pyFormatType", "date");
    }
    else if ("text".equals(dataType) || "textencrypted".equals(dataType) || "password".equals(dataType) || "identifier".equals(dataType))
    {
      mode2.putString(".pyFormatType", "text");
    }
    else if ("timeofday".equals(dataType))
    {
      mode2.putString(".pyFormatType", "datetime");
      mode2.putString(".pyDateTimeFormat", "DateTime-Custom");
      mode2.putString(".pyCustDateTime", "hh:mm:ss a");
    }
    else if (function.isEmpty() && ("decimal".equals(dataType) || "double".equals(dataType) || "integer".equals(dataType)))
    {
      mode2.putString(".pyTextAlign", "Left");
    }
    else if (!function.isEmpty())
    {
      mode2.putString(".pyTextAlign", "Right");
    }

    // Applies alongside the format type above, so text columns get both the text format and
    // localised values.
    if ("truefalse".equals(dataType) || "text".equals(dataType))
    {
      mode2.putString(".pyContent", "localizevalue");
    }
  }

  /**
   * Set the options for a particular column based on the calculation the property is using.
   *
   * @param fieldFormat The format page to be modified.
   * @param calculation The name of the calculation extracted from the property's pyFieldName.
   */
  private static void setOptionsBasedOnCalculation(ClipboardPage fieldFormat, String calculation)
  {
    // The calculation name must already be lower case; pxDayOfWeek and pxDayOfMonth pass the
    // allow-list but get no options here.
    ClipboardPage mode2 = fieldFormat.getProperty(".pyModes").getPageValue(2);
    if ("pxmonth".equals(calculation))
    {
      mode2.putString(".pyFormatType","datetime");
      mode2.putString(".pyDateTimeFormat","DateTime-Custom");
      mode2.putString(".pyCustDateTime","MM/yyyy");
    }
    else if ("pxyear".equals(calculation))
    {
      mode2.putString(".pyFormatType","datetime");
      mode2.putString(".pyDateTimeFormat","DateTime-Custom");
      mode2.putString(".pyCustDateTime","yyyy");
    }
    else if ("pxday".equals(calculation))
    {
      mode2.putString(".pyFormatType","date");
      mode2.putString(".pyDateFormat","Date-Short");
    }
    else if ("pxhour".equals(calculation))
    {
      mode2.putString(".pyFormatType","datetime");
      mode2.putString(".pyDateTimeFormat","DateTime-Custom");
      mode2.putString(".pyCustDateTime","hh");
    }
    else if ("pxquarter".equals(calculation))
    {
      mode2.putString(".pyFormatType","datetime");
      mode2.putString(".pyDateFormat","Date-Short");
    }
    else if ("pxweek".equals(calculation))
    {
      mode2.putString(".pyFormatType","datetime");
      mode2.putString(".pyDateTimeFormat","Date-Short");
    }
  }

  /**
   * Calculations are only allowed if they are listed as an allowed function in the fixed list below.
   *
   * @param function The name of the calculation extracted from the property's pyFieldName.
   * @return Is this function allowed?
   */
  private static boolean isAllowedFunction(String function)
  {
    // Matching ignores case, so "@PXMONTH(...)" is allowed too.
    String[] allowedFunctions =
    {
      "pxMonth",
      "pxYear",
      "pxDay",
      "pxHour",
      "pxQuarter",
      "pxWeek",
      "pxDayOfWeek",
      "pxDayOfMonth"
    };

    for (String allow : allowedFunctions)
    {
      if (allow.equalsIgnoreCase(function))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the calculation applied to this field. Only apply formatting if some of the top functions are used.
   * If the name of the function doesn't match something you will receive ""
   * Cases handled include pyfieldname: "CreateDate"   .pyFunction: "pxMonth"     and
   *                               "@pxDay(CreateDate)"
   * @param fieldName The name of the property from the report field
   * @return The name of the calculation. If there was no secondary calculation applied, return ""
   */
  private static String getPrimaryCalculationName(String fieldName)
  {
    // A '(' before index 3 leaves no room for "@" plus a name; a missing '(' gives -1 and also
    // returns "".
    if (fieldName.length() < 2 || fieldName.indexOf('(') < 3)
    {
      //if the field is "@pxDay(CreateDate)" this is the min size. If there is anything smaller then it cannot be parsed
      return "";
    }

    if (fieldName.startsWith("@"))
    {
      // "@pxDay(CreateDate)" gives "pxDay", the text between '@' and the first '('.
      return fieldName.substring(1, fieldName.indexOf('('));
    }
    else
    {
      return "";
    }
  }

  /**
   * Get the Control Page based off the data type passed in.
   * @param tools PublicAPI
   * @param dataType The Datatype of the property found within the report
   * @return The page of the control to be used to format this property
   */
  private static ClipboardPage getControlPageBasedOnDataType(PublicAPI tools, String dataType)
  {
    dataType = dataType.toLowerCase();
    ParameterPage params = new ParameterPage();
    params.putString("ControlName", "");

    if ("date".equals(dataType) || "datetime".equals(dataType) || "timeofday".equals(dataType))
    {
      params.putString("ControlName", "pxDateTime");
    }
    else if ("decimal".equals(dataType) || "double".equals(dataType))
    {
      params.putString("ControlName", "pxNumber");
    }
    else if ("integer".equals(dataType))
    {
      params.putString("ControlName", "pxInteger");
    }
    else if ("identifier".equals(dataType) || "password".equals(dataType) || "text".equals(dataType) || "textencrypted".equals(dataType))
    {
      params.putString("ControlName", "pxDisplayText");
    }
    else if ("truefalse".equals(dataType))
    {
      params.putString("ControlName", "pxCheckbox");
    }
    else
    {
      // Unknown data types display as text.
      params.putString("ControlName", "pxDisplayText");
    }

    // The control page comes from the D_pzReport_GetControl data page keyed by control name.
    return tools.findPage("D_pzReport_GetControl", params);
  }
}
