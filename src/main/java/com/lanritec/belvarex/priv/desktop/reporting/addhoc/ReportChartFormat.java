/*
 * Copies each report column's field-format page onto the matching chart axis entries so that chart
 * values are formatted like the report's columns. The one-argument entry point resolves the report
 * page from the step page and the ReportPage parameter, then delegates. Category-axis entries only
 * receive the copied format. Data-axis entries also have their column mode replaced by a chart
 * number-format mode from createNumberFormatMode, which hands currency columns to formatCurrency
 * to derive decimals, separator and currency text from the requestor's locale.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ReportChartFormat
{
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
  public static final String VERSION   = ModuleVersion.register("$Id: ReportChartFormat.java 0 2019-10-10 14:59:43Z - $");

  private static final LogHelper oLog = new LogHelper(ReportChartFormat.class);

  /**
   * Copy the column formatting used by the report to the chart axes
   *
   * @param tools Pega API
   * @param rdPage The report definition page
   */
  public static void copyColumnFormatting(PublicAPI tools, ClipboardPage rdPage)
  {
    ClipboardPage chartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    // Fields are looked up by the same comma-joined key that is built for each axis entry below,
    // so both sides must use the function, property and height order.
    Map<String,Map<String,String>> fieldMap = Report.mapOfFields(rdPage, true);

    String fieldKey;
    String[] axes = { ".pyCategoryAxis", ".pyDataAxis" };
    for (String axis : axes)
    {
      Iterator<ClipboardProperty> axisIter = chartPage.getProperty(axis).iterator();
      while (axisIter.hasNext())
      {
        ClipboardPage axisPage = axisIter.next().getPageValue();
        // For example, function "sum", target ".Amount" and height "1" give the key
        // "sum,.Amount,1"; an axis entry with no matching field keeps its formatting.
        fieldKey = axisPage.getString(".pyFunction") + "," +
                   axisPage.getString(".pyTargetProperty") + "," +
                   axisPage.getString(".pyHeight");

        Map<String,String> field = fieldMap.get(fieldKey);
        if (field == null)
        {
          continue;
        }

        // The field's list subscript is used directly as the index into the report body's
        // .pyUIFields list to find that column's format.
        int columnIndex = Integer.parseInt(field.get(".pxListSubscript"));
        ClipboardPage formatPage = rdPage.getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields").getPageValue(columnIndex).getPage(".pyFieldFormat");
        ClipboardProperty modeList = formatPage.getProperty(".pyModes");
        axisPage.putPage(".pyFieldFormat", formatPage);

        // Only data axes are rebuilt as number formats; category axes keep the column format
        // exactly as copied.
        if (!".pyDataAxis".equals(axis))
        {
          continue;
        }

        // This step runs only when the column format has a second mode, because mode 2 is the one
        // converted for the chart.
        if (!modeList.isEmpty() && modeList.size() >= 2)
        {
          ClipboardPage axisMode = createNumberFormatMode(tools, modeList.getPageValue(2));
          ClipboardProperty axisModeList = axisPage.getPage(".pyFieldFormat").getProperty(".pyModes");
          // Removing index 2 drops the copied control mode; the rebuilt chart mode is
          // then appended, so it sits where the caller later reads it.
          axisModeList.remove(2);
          axisModeList.add(axisMode);
          // The standalone page from createNumberFormatMode is taken off the clipboard once it has
          // been added to the axis mode list.
          axisMode.removeFromClipboard();
        }
      }
    }
  }

  /**
   * Copy the column formatting used by the report to the chart axes
   *
   * @param tools Pega API
   */
  public static void copyColumnFormatting(PublicAPI tools)
  {
    ClipboardPage stepPage = tools.getStepPage();
    String pageName = tools.getParamValue("ReportPage");

    ClipboardPage rdPage = Report.determineReportPage(tools, stepPage, pageName);
    copyColumnFormatting(tools, rdPage);
  }

  /**
   * Create the mode used for number formatting on the chart
   *
   * @param tools Pega API
   * @param aColumnMode the mode from the report page
   * @return the mode to be used on the chart page
   */
  private static ClipboardPage createNumberFormatMode(PublicAPI tools, ClipboardPage aColumnMode)
  {
    ClipboardPage axisMode = tools.createPage("Embed-Control-Mode", "");

    // The mode is tagged as a plain number scale, whichever of the text, currency or symbol
    // branches fills the rest.
    axisMode.putString(".pyChartNumberScale", "number");

    String formatType = aColumnMode.getStringIfPresent(".pyFormatType");
    // Text-formatted columns only carry over their prefix and suffix, and they get no decimal or
    // separator settings.
    if ("text".equalsIgnoreCase(formatType))
    {
      axisMode.putString(".pyAutoPrepend", aColumnMode.getStringIfPresent(".pyAutoPrepend"));
      axisMode.putString(".pyAutoAppend", aColumnMode.getStringIfPresent(".pyAutoAppend"));
    }
    else
    {
      boolean formatCurrency;

      String currencyPosition = aColumnMode.getStringIfPresent(".pyCurrencyPosition");
      String symbol           = aColumnMode.getStringIfPresent(".pySymbol");
      // With no .pySymbol, any currency position marks the column as currency; otherwise only the
      // symbol value "currency" does. For example, a null symbol with position "left" gives true.
      formatCurrency          = symbol == null ? currencyPosition != null : "currency".equals(symbol);

      if (formatCurrency)
      {
        formatCurrency(tools, aColumnMode, axisMode);
      }
      else
      {
        axisMode.putString(".pyDecimalPlaces", aColumnMode.getString(".pyDecimalPlaces"));

        String symbolValue = aColumnMode.getStringIfPresent(".pySymbolValue");
        String prependString = "";
        String appendString = "";

        // A symbol is placed on the left or right only; any other position drops it. For example,
        // "%" with position "Right" becomes the suffix.
        if (symbolValue != null)
        {
          String symbolPosition = aColumnMode.getString(".pySymbolPosition").toLowerCase();
          if ("left".equals(symbolPosition))
          {
            prependString = symbolValue;
          }
          else if ("right".equals(symbolPosition))
          {
            appendString = symbolValue;
          }
        }

        axisMode.putString(".pyAutoPrepend", prependString);
        axisMode.putString(".pyAutoAppend", appendString);
      }

      // This reads back from the axis mode, so the currency path's defaulted decimal places count
      // too; "0" turns separators off and "2" turns them on.
      axisMode.putString(".pySeparators", axisMode.getInteger(".pyDecimalPlaces") == 0 ? "false" : "true");
    }

    return axisMode;
  }

  /**
   * Fill the chart mode with currency formatting based on the requestor's locale
   */
  private static void formatCurrency(PublicAPI tools, ClipboardPage aColumnMode, ClipboardPage aAxisMode)
  {
    String localeString = tools.findPage("pxRequestor").getString(".pxReqLocale");
    Locale locale = PRNumberFormat.getLocale(2, localeString);
    // A locale without a country, such as "fr", becomes fr_US so that the currency lookup has a
    // country to resolve.
    if (locale.getCountry().isEmpty())
    {
      locale = new Locale(locale.getLanguage(), "US", locale.getVariant());
    }

    // The cast requires tools to be a PegaAPI; any other implementation throws ClassCastException
    // here.
    CurrencyProperties currencyProps = ((PegaAPI)tools).getCurrencyProperties(locale);
    String currencyCode = currencyProps.getCurrencyCode();
    Currency currency = Currency.getInstance(currencyCode);

    String numDecimalPlacesString = aColumnMode.getStringIfPresent(".pyDecimalPlaces");

    // A missing value or "-999" falls back to the currency's default fraction digits, for example
    // 2 for USD or 0 for JPY.
    if (numDecimalPlacesString == null || numDecimalPlacesString.equals("-999"))
    {
      numDecimalPlacesString = Integer.toString(currency.getDefaultFractionDigits());
    }

    aAxisMode.putString(".pyDecimalPlaces", numDecimalPlacesString);

    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
    // The locale's grouping separator is stored as the symbol value, for example ',' for en_US.
    aAxisMode.putString(".pySymbolValue", Character.toString(symbols.getGroupingSeparator()));

    boolean notUsingSymbol = true;
    String currencyDisplayType = aColumnMode.getString(".pyDisplayCurrencyAs").toLowerCase();
    String currencyDisplayValue = "";

    // A display type that matches none of the three branches leaves the currency text empty, so
    // nothing is added before or after the value.
    if ("currencysymbol".equals(currencyDisplayType))
    {
      currencyDisplayValue = currencyProps.getSymbol(locale);
      notUsingSymbol = false;
    }
    else if ("currencycode".equals(currencyDisplayType))
    {
      currencyDisplayValue = currencyCode;
    }
    else if ("currencyname".equals(currencyDisplayType))
    {
      currencyDisplayValue = currencyProps.getCurrencyName();
    }

    String prependString = "";
    String appendString = "";

    String currencyPosition = aColumnMode.getString(".pyCurrencyPosition").toLowerCase();
    // Any position other than "right", including a missing or unknown one, puts the currency text
    // before the value.
    if ("right".equals(currencyPosition))
    {
      appendString = currencyDisplayValue;
    }
    else
    {
      prependString = currencyDisplayValue;
    }

    // Codes and names get a separating space while symbols attach directly, for example "USD "
    // with code on the left but "$" with symbol.
    if (notUsingSymbol)
    {
      if(!prependString.isEmpty())
      {
        prependString = prependString + " ";
      }

      if(!appendString.isEmpty())
      {
        appendString = " " + appendString;
      }
    }

    aAxisMode.putString(".pyAutoPrepend", prependString);
    aAxisMode.putString(".pyAutoAppend", appendString);
  }
}
