package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.text.NumberFormat;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class pxFormatNumber_080504__6812283857736942459 extends pega_uiengine_formatter implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

 // Rule to Java invoker
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = pxFormatNumber08_05_04((String) aArgs[0],(String) aArgs[1],(Boolean) aArgs[2],(Integer) aArgs[3],(String) aArgs[4],(String) aArgs[5],(String) aArgs[6],(String) aArgs[7],(String) aArgs[8],(String) aArgs[9],(String) aArgs[10],(Boolean) aArgs[11],(HashMap) aArgs[12]);
    return pzReturnValue;
  }

//      Arguments
    // String   value               : The number to format, as a string
    // String   aLocale             : The locale as chosen by the user
    // boolean  bSeparators         : Is the numeric separator / thousands sign in use or not?
    // integer  decimalPrecision    : Precision value (-1 keeps the value's scale, -999 leaves it to the property type)
    // String   scale               : Scale  (percentage, thousands, millions etc)
    // String   negativeFormat      : parens, minus, styleref, their Style variants, or none
    // String   negativeFormatStyle : Style class used by the styled negative formats
    // String   symbol              : Symbol (constant, reference, currency, none)
    // String   symbolValue         : Symbol value (property reference or constant)
    // String   roundingMethod      : Rounding mode name, empty for the default
    // String   valueType           : "constant" marks a value to localize
    // boolean  bLocalize           : Whether a constant value is localized
    // HashMap  currencyParamsMap   : Currency configuration settings
 public static final String pxFormatNumber08_05_04( String value, String aLocale, boolean bSeparators, int decimalPrecision, String scale, String negativeFormat, String negativeFormatStyle, String symbol, String symbolValue, String roundingMethod, String valueType, boolean bLocalize, HashMap currencyParamsMap )  {

	String result;
    PublicAPI tools = null;

      PRThread thisThread = ThreadContainer.get();
      if (thisThread != null)
      {
        tools = thisThread.getPublicAPI();
      }

            //  Localize the string constant
        if (tools != null && bLocalize && "constant".equals(valueType) && value!=null)
        {
          // Constants are localized only when a thread context exists; without one the value is
          // used as given.
          value = tools.getLocalizedTextForString(".pyCaption", value);
        }

        result = value;

    // Without a thread context nothing is formatted and the value is returned as given, without
    // encoding.
    if (tools != null)
    {
      // Variables to store the configuration parameters for formatting currencies.
        String currencyType = "";
        String otherCurrencySymbolValue = "";
        String currencyPosition = "default";
        String displayCurrencyAs = "";
        boolean useTrailingIsoCode = false;
        boolean isCurrFromQualifier = false;
        String displayCurrencyString = "";
        String symbolPosition = "left";

        String forNumberFormatTemplate = tools.getParamValue("forNumberFormatTemplate");
        boolean isCurrWithNoDecimal = false;


        // Extracts the configuration parameters for formatting currencies.
        if(currencyParamsMap != null) {

          if(currencyParamsMap.get("currencyType")!=null) {
            currencyType = (String)currencyParamsMap.get("currencyType");
          }
          if(currencyParamsMap.get("otherCurrencySymbolValue")!=null) {
            otherCurrencySymbolValue = (String)currencyParamsMap.get("otherCurrencySymbolValue");
          }
          if(currencyParamsMap.get("currencyPosition")!=null) {
            currencyPosition = (String)currencyParamsMap.get("currencyPosition");
          }
          if(currencyParamsMap.get("displayCurrencyAs")!=null) {
            displayCurrencyAs = (String)currencyParamsMap.get("displayCurrencyAs");
          }
          if(currencyParamsMap.get("useTrailingIsoCode")!=null) {
            useTrailingIsoCode = Boolean.parseBoolean((String)currencyParamsMap.get("useTrailingIsoCode"));
          }
          if(currencyParamsMap.get("symbolPosition")!=null && !"".equals((String)currencyParamsMap.get("symbolPosition"))){
            symbolPosition = (String)currencyParamsMap.get("symbolPosition");
          }
        }

        Dictionary dictionary = tools.getDictionary();
        String curr = null;
        // When rendering a stream, the currency comes from the pyCurrency qualifier of the active property.
        if (symbol!=null && symbol.equals("currency")){
          // Only a stream toolkit exposes the active property, so the pyCurrency qualifier is read
          // only there; any lookup failure leaves curr null.
          if(tools instanceof StreamBuilderToolKit){
            ClipboardProperty baseProp = ((StreamBuilderToolKit) tools).getActive();
            try{
              if(baseProp != null && dictionary.hasQualifier(baseProp,"pyCurrency")){
                ClipboardProperty prop = dictionary.getPropertyViaQualifier(baseProp, "pyCurrency");
                if( prop!= null) {
                  curr = prop.getStringValue();
                  isCurrFromQualifier = true;
                }
              }
            }catch (Exception ex){
            }
          }
          else {   // Otherwise the value itself is passed on as the currency
            isCurrFromQualifier = false;
            // Outside a stream the value string itself is passed as the currency argument to the
            // formatter.
            curr = value;
          }
        }

        String requestorLocale = null;
        if(tools.findPage("pxRequestor")!=null){
          requestorLocale = tools.findPage("pxRequestor").getString(".pxReqLocale");
        }
        // Either one of aLocale or requestorLocale can still be null
        Locale defaultLocale = null;
        String[] locTokens = null;
        // The requestor locale is used only when no locale is passed; an empty passed locale
        // yields no locale at all. "de_DE" gives language and country, and "de" gives language
        // only.
        if (aLocale == null && requestorLocale != null && !"".equals(requestorLocale))
        {
          locTokens = requestorLocale.split("_");
        }
        else if (aLocale != null && !"".equals(aLocale))
        {
          locTokens = aLocale.split("_");
        }
        if(locTokens != null)
          defaultLocale = locTokens.length == 2 ? new Locale(locTokens[0],locTokens[1]) : new Locale(locTokens[0]);

        // Fetch the display currency based on the configuration settings on currency presented by the user.
        try{
          if ("currency".equalsIgnoreCase(symbol)){
            if ("other".equalsIgnoreCase(currencyType) && !"".equals(otherCurrencySymbolValue)){
              if("currencySymbol".equalsIgnoreCase(displayCurrencyAs)){
                // A symbol is localized only when the locale has a country; with language alone
                // the currency's default symbol is used.
                if (defaultLocale != null && defaultLocale.getCountry() != null && !defaultLocale.getCountry().isEmpty())
                  displayCurrencyString = ((PegaAPI)tools).getCurrencyProperties(otherCurrencySymbolValue).getSymbol(defaultLocale);
                else
                  displayCurrencyString = ((PegaAPI)tools).getCurrencyProperties(otherCurrencySymbolValue).getSymbol();
              }
              else if("currencyCode".equalsIgnoreCase(displayCurrencyAs)){
                displayCurrencyString = ((PegaAPI)tools).getCurrencyProperties(otherCurrencySymbolValue).getCurrencyCode();
              }
              else if("currencyName".equalsIgnoreCase(displayCurrencyAs)){
                displayCurrencyString = ((PegaAPI)tools).getCurrencyProperties(otherCurrencySymbolValue).getCurrencyName();
              }
            }
            else if ("local".equalsIgnoreCase(currencyType) && defaultLocale != null && defaultLocale.getCountry() != null && !defaultLocale.getCountry().isEmpty() && !"currencySymbol".equalsIgnoreCase(displayCurrencyAs)){
              if("currencyCode".equalsIgnoreCase(displayCurrencyAs)){
                displayCurrencyString = ((PegaAPI)tools).getCurrencyProperties(defaultLocale).getCurrencyCode();
              }
              else if("currencyName".equalsIgnoreCase(displayCurrencyAs)){
                displayCurrencyString = ((PegaAPI)tools).getCurrencyProperties(defaultLocale).getCurrencyName();
              }
            }
            // The trailing ISO code applies only when codes are displayed, so it is cleared for
            // symbols and names.
            if(!"currencyCode".equalsIgnoreCase(displayCurrencyAs)){
              useTrailingIsoCode = false;
            }
          }
        }catch(Exception ex){
          // Fall back to the default settings.
        }


              // Nulls are normalized here because every later check uses equals on these values
              // directly.
              if (scale == null)
                scale = "none";
        if (negativeFormat == null)
          negativeFormat = "none";
        if (negativeFormatStyle == null)
          negativeFormatStyle = "";
        if (symbol == null)
          symbol = "none";
        if (symbolValue == null)
          symbolValue = "";
        String scaleSymbol = "";
        String tempSymbolValueLeft = "";
        String tempSymbolValueRight = "";

        BigDecimal zeroValue = new BigDecimal(0);
        BigDecimal bigValue;
        BigDecimal singleMinusDecimal;

        // Guard for non-decimal value

        try
        {
          // Any value BigDecimal cannot parse is returned filtered rather than formatted, so text
          // such as a localized constant passes through unchanged apart from encoding.
          bigValue = new BigDecimal( value );
        }
        catch (NumberFormatException nfe)
        {
                                                        // Filter out any HTML/javascript code contained in input string
          return StringUtils.crossScriptingFilter(value);

        }

        // Scaling shifts the decimal point only; e.g. 1234567 in millions becomes 1.234567 with
        // "M" appended later, and 0.125 as a percentage becomes 12.5 with "%".
        if (scale.equals("percentage"))
          {
            bigValue = bigValue.movePointRight(2);
            scaleSymbol = "%";
          }
          else if (scale.equals("thousands"))
          {
            bigValue = bigValue.movePointRight(-3);
            scaleSymbol = "K";
          }
          else if (scale.equals("millions"))
          {
            bigValue = bigValue.movePointRight(-6);
            scaleSymbol = "M";
          }
          else if (scale.equals("billions"))
          {
            bigValue = bigValue.movePointRight(-9);
            scaleSymbol = "B";
          }
          else if (scale.equals("trillions"))
          {
            bigValue = bigValue.movePointRight(-12);
            scaleSymbol = "T";
          }
      // None or other types do not need to be handled here.

          String bigValueString = bigValue.toString();

          // Is the value negative?  Keep a label to check later, then modulus the value for use in our formatters.
            boolean addMinus = false;
            // The sign is removed before formatting so the negative style chosen below decides how
            // it is shown; addMinus records that the input was below zero.
            if (bigValue.compareTo(zeroValue) < 0)
            {
              singleMinusDecimal = new BigDecimal(-1);
              bigValue = bigValue.negate();
              addMinus = true;
            }

          // Sentinels: -1 becomes the value's own scale, so "12.340" keeps three places; -999
          // becomes -1, which is passed on to the formatter as is.
          if (decimalPrecision==-1)
          {
            // -1 keeps the value at its true scale
            decimalPrecision = bigValue.scale();
          }
          else if (decimalPrecision==-999)
          {
            // -999 leaves the precision to the decimal type conversions.
            decimalPrecision = -1;
          }
          // Currencies matched here are forced to zero decimal places; a match is a substring test
          // on the display string or, with no display string, on the locale's symbol.
          String[] currenciesWithNoDecimalPrecisions = {"JPY", "Yen", "￥"};


          String symbolFromLocale = null;
          try{
            if( defaultLocale != null && (defaultLocale.getCountry() == null || defaultLocale.getCountry().isEmpty()) )
              symbolFromLocale = PRNumberFormat.getCurrency(defaultLocale, null).getSymbol(defaultLocale);
            else
              symbolFromLocale = ((PegaAPI)tools).getCurrencyProperties(((PegaAPI)tools).getCurrencyProperties(defaultLocale).getCurrencyCode()).getSymbol(defaultLocale);
          }catch(Exception ex){
            //If symbolFromLocale is null or contains an invalid currency, we need not do any validation here.
          }
          for(String currency : currenciesWithNoDecimalPrecisions) {
              // The display string is checked first; the locale symbol is used only when no
              // display string was resolved, so a configured other-currency overrides the locale.
              if(symbol.equals("currency") && (displayCurrencyString.indexOf(currency) > -1 || ("").equals(displayCurrencyString) && symbolFromLocale != null && symbolFromLocale.indexOf(currency) > -1)) {
                decimalPrecision = 0;
                isCurrWithNoDecimal = true;
                break;
            }
          }

          // With no locale at all and an other-currency, the resolved display string becomes the
          // currency handed to the formatter.
          if ( defaultLocale == null && aLocale == null && currencyType.equalsIgnoreCase("other") && curr == null){
            curr = displayCurrencyString;
          }

          // Percentages are never formatted as currency, even when the symbol type is currency.
          if (symbol.equals("currency") && !scale.equals("percentage"))
          {
            if (! "".equals(roundingMethod))
            {
              result = PRNumberFormat.format(aLocale, "\tcurrency_default".toString(),  bSeparators, curr, decimalPrecision, bigValue, NumberFormat.getRoundingMode(roundingMethod));
            }
            else
            {
              //Use currency to format instead of decimal to extract the trailing and leading separately.
              result = PRNumberFormat.format(aLocale, "\tcurrency_default".toString(),  bSeparators, curr, decimalPrecision, bigValue);
            }
          }
          else {
            if (! "".equals(roundingMethod))
            {
              result = PRNumberFormat.format(aLocale, "\tdecimal_default".toString(),  bSeparators, curr, decimalPrecision, bigValue, NumberFormat.getRoundingMode(roundingMethod));

            }
            else
            {

              result = PRNumberFormat.format(aLocale, "\tdecimal_default".toString(),  bSeparators, curr, decimalPrecision, bigValue);
            }

          }

          //Updating the locale with requestor locale if passed locale is null
          if(aLocale == null)
            aLocale = requestorLocale;
        //we are using this parameter to pass decimal separator and number seperator for number format template
        //if currency format is chosen the separator and currency symbol will be captured by the CurrencyFormat
        if(!symbol.equals("currency") && "true".equals(forNumberFormatTemplate)){
          // A 12-character result is split on fixed positions: separators at index 3 and 7 and the
          // digits around them, giving "sep||dec||digits" for the template.
          if(result.length() ==12){  //for locale like de_DE result.len will be 12 and decimal symbol will be at 7th index.
            char numSeparator = result.charAt(3);
            char decSeparator = result.charAt(7);
            String localeDigits = (result.substring(0,3)) + (result.substring(4,7)) + (result.substring(8));
            tools.putParamValue("localeNumFormat",numSeparator + "||" + decSeparator + "||" + localeDigits);
          }
          else if(result.length() == 11) {
            char numSeparator = (char)0;
            char decSeparator = result.charAt(6);
            String localeDigits = (result.substring(0,6)) + (result.substring(7));
            tools.putParamValue("localeNumFormat",numSeparator + "||" + decSeparator + "||" + localeDigits);
          }else if("hi_IN".equals(aLocale) || "en_IN".equals(aLocale)){
            tools.putParamValue("localeNumFormat",aLocale);
          }

        }

        // Extract the display symbols to display to the end user.
        if (symbol.equals("constant"))
          if("right".equals(symbolPosition)){
            tempSymbolValueRight = symbolValue;
          }
          else{
            tempSymbolValueLeft = symbolValue;
          }
        else if (symbol.equals("reference"))
        {
          ClipboardProperty referencedProp = tools.getIfPresent(symbolValue);
          if("right".equals(symbolPosition)){
            tempSymbolValueRight = (referencedProp != null && referencedProp.getStringValue().length() > 0
                ? referencedProp.getStringValue()
                : "~symbolPlaceholder~");
          }
          else{
            tempSymbolValueLeft = (referencedProp != null && referencedProp.getStringValue().length() > 0
                ? referencedProp.getStringValue()
                : "~symbolPlaceholder~");
          }

        }
        else if (symbol.equals("currency"))
            {
            // Try to extract symbol. Remove negative symbol for currency when currency style is none.
            String negSymbol = "";
            // For currency, the minus sign for the none style is added here in front of the
            // symbol; the general minus step below skips currency so it is not added twice.
            if(addMinus && negativeFormat.equals("none")) {
                  negSymbol = "-";
              }

            // Assumes the formatted string is the number followed or prefixed by the currency symbol.
                    String currSymbolLeft = "";
                    boolean isDefaultRight = false;    // default is on the left
            // Handle the currency symbols if property is explicitly defined & populated.
                    if( isCurrFromQualifier && curr!=null && !"".equals(curr) && (result.startsWith(curr) || result.endsWith(curr)) ){
                      if( result.startsWith(curr) ){
                        result = result.substring(curr.length());
                      }
                      else if (result.endsWith(curr)){
                        // The extra -1 also drops the character before a trailing currency string,
                        // so the separator between number and symbol goes too; if the symbol
                        // directly follows the digits, the last digit is lost.
                        result =  result.substring(0,(result.length()-curr.length()-1));    // From result remove the symbol
                        isDefaultRight = true;
                      }
                      currSymbolLeft = curr;
                      displayCurrencyString = curr;
                    }
            // Else if the currency string is a character that the JVM recognizes
                    else if( Character.getType(result.charAt(0)) == 26 ) {  // which is currency symbol type as per JVM spec
                      char currencySymbol = result.charAt(0);
                      result = result.substring(1);
                      currSymbolLeft = currencySymbol + "";
                    }
                    else if( Character.getType(result.charAt(result.length()-1)) == 26 ) {  // check if the currency symbol is on the right
                      int len = result.length();
                      char currencySymbol = result.charAt(len-1);
                      // Drops the last two characters, the trailing symbol and the character
                      // before it, assuming a single separator stands between number and symbol; a
                      // symbol with no separator would cost the last digit.
                      result = result.substring(0,len-2);
                      currSymbolLeft = currencySymbol + "";
                      isDefaultRight = true;
                    }
                    else
                    {
            // Compare the symbol based on the configuration settings.
                      String currentDisplaySymbol = "";
                      try{
                      // A locale without a country has its symbol taken from the language-level
                      // currency; otherwise the country's currency code is resolved and its
                      // localized symbol used.
                      if( defaultLocale != null && (defaultLocale.getCountry() == null || defaultLocale.getCountry().isEmpty()) )   // checking for region name
                        currentDisplaySymbol = PRNumberFormat.getCurrency(defaultLocale, null).getSymbol(defaultLocale);
                      else
                        currentDisplaySymbol = ((PegaAPI)tools).getCurrencyProperties(((PegaAPI)tools).getCurrencyProperties(defaultLocale).getCurrencyCode()).getSymbol(defaultLocale);
                      }catch(Exception ex){
                        //If currentDisplaySymbol cannot be resolved it stays empty and the result is left as is.
                      }
                      // If no symbol can be resolved, or it is absent from the result, the result
                      // keeps it and currSymbolLeft stays empty, so no repositioning happens.
                      if(!"".equals(currentDisplaySymbol)){
                        if(result.startsWith(currentDisplaySymbol)){
                          currSymbolLeft = result.substring(0,currentDisplaySymbol.length()); // this remains same
                          result = (result.substring(currentDisplaySymbol.length())).trim();   // Strip from the result
                        }
                        else if(result.endsWith(currentDisplaySymbol)) {
                          int len = result.length();
                          currSymbolLeft = result.substring(len-currentDisplaySymbol.length());
                          result = (result.substring(0,(len-currentDisplaySymbol.length()))).trim();   // Strip it from the result.
                          isDefaultRight = true;
                        }
                      }
                    }

          // Setting the locale numFormat to have a common equivalent of locale format
          if("true".equals(forNumberFormatTemplate)){
            // A 13-character result after stripping has one extra space left by the symbol; trim
            // brings it back to the 12-character layout expected below.
            if(result.length() == 13){ // after strip currency symbol if extra char observed remove it
              result = result.trim();
            }

            // Same fixed-position split as the decimal branch, applied once the currency symbol
            // has been stripped so only number characters remain.
            if(result.length() ==12){  //for locale like de_DE result.len will be 12 and decimal symbol will be at 7th index.
              char numSeparator = result.charAt(3);
              char decSeparator = result.charAt(7);
              String localeDigits = (result.substring(0,3)) + (result.substring(4,7)) + (result.substring(8));
              tools.putParamValue("localeNumFormat",numSeparator + "||" + decSeparator + "||" + localeDigits);
            }else if("hi_IN".equals(aLocale) || "en_IN".equals(aLocale)){
              tools.putParamValue("localeNumFormat",aLocale);
            }else if(isCurrWithNoDecimal){
              char numSeparator = result.charAt(3);
              char decSeparator = '.';
              String localeDigits = "1234506789";
              tools.putParamValue("localeNumFormat",numSeparator + "||" + decSeparator + "||" + localeDigits);
            }
          }

          // Positioning of the symbols w.r.t Configuration Settings.
                    String currSymbolRight = "";
                    // Repositioning happens only when a symbol was found and stripped; otherwise
                    // just the sign and scale symbol are added.
                    if (!"".equals(currSymbolLeft)) {
                // In case the user wants to view the value in a different format than the one displayed in the configuration settings.
                      if(!"".equals(displayCurrencyString)){
                        currSymbolLeft = displayCurrencyString;
                      }
                      else if("local".equalsIgnoreCase(currencyType) && "currencyName".equalsIgnoreCase(displayCurrencyAs)){
                        currSymbolLeft = ((PegaAPI)tools).getCurrencyProperties(currSymbolLeft).getCurrencyName();
                      }
                      // The symbol goes right when the locale put it there and the position is
                      // default, or when right is requested explicitly; it is then preceded by a
                      // space.
                      if((isDefaultRight && "default".equalsIgnoreCase(currencyPosition)) || ("right".equals(currencyPosition))){
                        currSymbolRight = " " + currSymbolLeft;   // if default position, add a space
                        currSymbolLeft = "";
                // Add the trailing currency symbol if config setting provides it.
                        if(useTrailingIsoCode){
                  // The trailing ISO code form puts " /" before the right-hand symbol, e.g. "100 /
                  // USD".
                  currSymbolRight = " " + "/" + currSymbolRight;
                        }
                      }
                // Add space between currency and value in case of ISO CODE or Currency Name based on the configuration setting.
                      if(!"".equals(currSymbolLeft) && ("currencyCode".equalsIgnoreCase(displayCurrencyAs) || "currencyName".equalsIgnoreCase(displayCurrencyAs))) {
                        currSymbolLeft += " ";
                      }
                      result = negSymbol + currSymbolLeft + result
                + scaleSymbol + currSymbolRight ;    // add the right currency symbol back if any
           }
                    else {
                      // Remove the negative symbol from the result if currency style is none.
                      result = negSymbol + result
                + scaleSymbol;
                    }
            if("true".equals(forNumberFormatTemplate)) {
              tools.putParamValue("currencySymbolCalc",currSymbolLeft + "||" + currSymbolRight);
            }
        }

          // Non-currency values with the none style get a plain leading minus; other styles are
          // applied after encoding below.
          if (addMinus && negativeFormat.equals("none") && !(symbol.equals("currency")))
          {
              result = "-" + result;
          }

          // Strip quotes from the symbol values
          if (!tempSymbolValueLeft.equals(""))
          {
            // Quotes are removed from symbol values because they end up inside the HTML output.
            tempSymbolValueLeft = tempSymbolValueLeft.replaceAll("\"","");
            tempSymbolValueLeft = tempSymbolValueLeft.replaceAll("'","");
          }
          if (!tempSymbolValueRight.equals(""))
          {
            tempSymbolValueRight = tempSymbolValueRight.replaceAll("\"","");
            tempSymbolValueRight = tempSymbolValueRight.replaceAll("'","");
          }

          // Scale symbol should be added to the result if scaleSymbol is not empty and currency style is none.
          if ( !"".equals(scaleSymbol) && !"currency".equals(symbol)){
            result = result + scaleSymbol;
          }

          // Differentiate the negativeFormat to be used based on the plain text output & HTML output.
          if ("true".equals(tools.getParamValue("FORMAT_PLAIN_TXT"))) {
            if ("parensStyle".equals(negativeFormat))
              negativeFormat = "parens";
              else if("minusStyle".equals(negativeFormat))
                  negativeFormat = "minus";
              else if("styleref".equals(negativeFormat))
                  negativeFormat = "minus"; // Style negative format needs styling info, so the fallback is minus.
          }
          if("true".equals(forNumberFormatTemplate)){
            tools.putParamValue("symbolValueCalc",tempSymbolValueLeft + "||" + tempSymbolValueRight);
          }
          // Encode the displayed text for HTML output.
          if (!"true".equals(tools.getParamValue("FORMAT_PLAIN_TXT"))) {
            result = StringUtils.crossScriptingFilter(result);
            tempSymbolValueLeft = StringUtils.crossScriptingFilter(tempSymbolValueLeft);
            tempSymbolValueRight = StringUtils.crossScriptingFilter(tempSymbolValueRight);
            negativeFormatStyle = StringUtils.crossScriptingFilter(negativeFormatStyle);
          }
          // Check if number has negative format and apply it.
          // Always apply parentheses around number if negative format uses parentheses.
          if (addMinus) {
              // Parentheses wrap the symbol values as well as the number.
              if (negativeFormat.contains("parens")) {
                  result = "(" + tempSymbolValueLeft + result + tempSymbolValueRight + ")";
                  if(negativeFormat.equals("parensStyle")){
                      result ="<span id=\"pyNegativeFormatValue\" class=\"" + negativeFormatStyle + "\">" + result + "</span>";
                  }
              } else
              if (negativeFormat.contains("minus")) {
                // When the result starts with a currency character the minus goes after the left
                // symbol value, between it and the currency.
                if (Character.getType(result.charAt(0)) == 26) {
                    result = tempSymbolValueLeft + "-" + result + tempSymbolValueRight;// (accounting format currency symbol on far left justified)
                } else {
                    result = "-" + tempSymbolValueLeft + result + tempSymbolValueRight;
                }
                  if(negativeFormat.equals("minusStyle")){
                      result ="<span id=\"pyNegativeFormatValue\" class=\"" + negativeFormatStyle + "\">" + result + "</span>";
                  }
              } else
              if (negativeFormat.equals("styleref")) {
                  result = "<span id=\"pyNegativeFormatValue\" class=\"" + negativeFormatStyle + "\">" + tempSymbolValueLeft + result + tempSymbolValueRight + "</span>";
              } else {
                  result = tempSymbolValueLeft + result + tempSymbolValueRight;
              }
          } else {
              result = tempSymbolValueLeft + result + tempSymbolValueRight;
          }
        }

    return result;  }

private static final String[] pzMetadataString = new String[]{

"pxFormatNumber",
"RULE-UTILITY-FUNCTION FORMATTER PXFORMATNUMBER--(STRING,STRING,B587B3B1C87F03CE6672550A389D404FA #20201216T092229.214 GMT",
"08-05-04",
"20201216T092229.214 GMT",
"Pega-UIEngine",
"Final"

};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    String[] rsetInfo = new String[2];
    rsetInfo[0] = pzMetadataString[4];
    rsetInfo[1] = pzMetadataString[2];
    return rsetInfo;
  }
}
