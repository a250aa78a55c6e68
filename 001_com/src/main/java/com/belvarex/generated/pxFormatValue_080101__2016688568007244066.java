/*
 * Turns a raw property value into display text according to the settings on a mode page. It picks
 * a formatter by pyFormatType (text, tel, email, url, date or datetime, truefalse, number), and
 * any other type only goes through the cross-scripting filter. First it builds a masking condition
 * from the mode page and evaluates it as a When condition. The result is passed to the text, tel,
 * email and url formatters, and it makes this method mask the output of the date, truefalse and
 * number formatters. isLiteral is reached through a call site that is linked on first use and kept
 * in LinkageCell slots.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.jsptags.WhenTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wrapper functions
 */
@SuppressWarnings("all") // auto generated class


public class pxFormatValue_080101__2016688568007244066 extends pega_uiengine_formatter implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

  //
  // pxFormatValue :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATVALUE--(STRING,CLIPBOARDPAGE,BOOLEAN,BOOLEAN)
  //
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are taken by position. The two Boolean entries are unboxed, so they must be
    // non-null, and an entry of the wrong type throws ClassCastException.
    String pzReturnValue = pxFormatValue08_01_01((String)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3]);
    return pzReturnValue;
  }


  //
  // pxFormatValue08_01_01 :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATVALUE--(STRING,CLIPBOARDPAGE,BOOLEAN,BOOLEAN)
  //
  public static final String pxFormatValue08_01_01(String value, ClipboardPage modePage, boolean bLocalize, boolean bIncludeAllign)
  {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    String formatType = modePage.getStringIfPresent("pyFormatType");

    // Variable to mark if formatted value should be obfuscated or not
    boolean bObfuscate = false;

    String ctrlContent = modePage.getStringIfPresent("pyContent");

    // Nothing to format until pyFormatType is set
    if (formatType == null)
    {
      // A missing format type yields empty text even when value is not empty. The masking
      // condition and the alignment wrapper are never reached.
      return "";
    }

    //This page property(pyObfuscatedWhenCond) stores the When condition used to obfuscate the data.
    boolean isObfuscatedChecked = modePage.getBoolean("pyObfuscated");
    String obfuscatedWhenOrExpCond = modePage.getStringIfPresent("pyObfuscatedWhenCond");

    // Decides which condition string gets evaluated. If masking is checked and a condition is
    // given, that condition is used with every double quote turned into a single quote, so a ==
    // "x" becomes a == 'x'. If masking is checked with no condition, the string is "true". If
    // masking is unchecked, the string is "false" whatever condition is stored.
    if (isObfuscatedChecked && obfuscatedWhenOrExpCond!=null)
    {
       obfuscatedWhenOrExpCond = obfuscatedWhenOrExpCond.replace("\"","'");
    }
    else if(isObfuscatedChecked)
    {
       obfuscatedWhenOrExpCond = "true";
    }
    else
    {
       obfuscatedWhenOrExpCond = "false";
    }

    try
    {
       // Evaluate the obfuscation condition with the parent page of the active stream pushed as a stack frame
       ClipboardPage pg_usingPage = ((StreamBuilderToolKit)tools).getActive().getParentPage();
       PRStackFrame pz_StackFrame1 = null;
       if (pg_usingPage != null)
       {
          pz_StackFrame1 =  ((PegaAPI)tools).pushStackFrame((String)null, pg_usingPage, false, false, PRStackFrame.Type.EVALUATE_WHEN, "", "");
       }
       bObfuscate = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen((PegaStreamAPI)tools, obfuscatedWhenOrExpCond, (String)null, false);

       // Pops only the frame pushed above, using the same null test, so push and pop stay paired
       // on the normal path.
       if(null != pg_usingPage)
          ((PegaAPI)tools).popStackFrame(pz_StackFrame1, false);

     }
     catch(Exception e)
     {
     }

    //
    // Based on type of control, do the formatting
    //

    if (formatType.equalsIgnoreCase("text"))
    {
      // Prefix and suffix are read with getString rather than getStringIfPresent. ctrlContent goes
      // last, as the sixth argument.
      value = pxFormatText(value, bObfuscate, modePage.getString("pyAutoPrepend"), modePage.getString("pyAutoAppend"), bLocalize, ctrlContent);
    }
    else if (formatType.equalsIgnoreCase("tel"))
    {
       String styleText = modePage.getStringIfPresent("pyStyleNameOther");

       // The style name is placed on the current parameter page before the call, not passed as an
       // argument. It is null when the mode page lacks pyStyleNameOther.
       tools.putParamValue("styleText", styleText);
       value = pxFormatTelephone(value, bObfuscate, bLocalize, ctrlContent);
    }
    else if (formatType.equalsIgnoreCase("email"))
    {
      String styleText = modePage.getStringIfPresent("pyStyleNameOther");

      tools.putParamValue("styleText", styleText);
      value = pxFormatEmail(value, bObfuscate, bLocalize, ctrlContent);
    }
    else if (formatType.equalsIgnoreCase("url"))
    {
      String styleText = modePage.getStringIfPresent("pyStyleNameOther");

      tools.putParamValue("styleText", styleText);
      value = pxFormatUrl(value, bObfuscate, bLocalize, ctrlContent);
    }
    else if (formatType.equalsIgnoreCase("datetime") || ("date").equalsIgnoreCase(formatType))
    {
      String DateTimeFormatCode = modePage.getStringIfPresent("pyDateTimeFormat");
      String dateFormatCode = modePage.getStringIfPresent("pyDateFormat");
      String secondcutoff = modePage.getString("pyDateTimeSecondCutoff");
      tools.putParamValue("pyDateTimeSecondCutoff", secondcutoff);
      // Stores pyFormatType as a parameter. The second statement on this line then reads the
      // optional custom pattern.
      tools.putParamValue("pyFormatType", formatType);      String customFormat = modePage.getStringIfPresent(  "pyCustDateTime");

      if(customFormat!=null)
      {
        // Strips one pair of enclosing double quotes, so "\"MM/dd\"" becomes MM/dd. A value
        // without both quotes is kept as is.
        customFormat = customFormat.replaceAll("^\"(.*)\"$", "$1");
        tools.putParamValue("pyCustDateTime", customFormat);
      }
      // pyDontShowPastFuture becomes a parameter only when the mode page holds it. Otherwise any
      // earlier value of that parameter is left untouched.
      String neverShowPastFutureToUser = modePage.getStringIfPresent("pyDontShowPastFuture");
      if(neverShowPastFutureToUser!=null)
      {
        tools.putParamValue("pyDontShowPastFuture", neverShowPastFutureToUser);
      }
      // The two format codes are read for both types, but datetime uses pyDateTimeFormat and date
      // uses pyDateFormat.
      if("datetime".equalsIgnoreCase(formatType))
      {
        value = pxFormatDateTime(value, DateTimeFormatCode, ctrlContent, bLocalize);
      }
      else if("date".equalsIgnoreCase(formatType))
      {
        value = pxFormatDateTime(value, dateFormatCode, ctrlContent, bLocalize);
      }

      // Masking keeps the length. A formatted "12/05" (5 characters) becomes 5 mask characters.
      if (bObfuscate)
      {
          StringBuffer showValue = new StringBuffer(value);
          int length = value.length();

          for (int i = 0; i < length; i++) {
           showValue.setCharAt(i, '\u25CF');
          }
          value = showValue.toString();
      }
    }
    else if (formatType.equalsIgnoreCase("truefalse"))
    {
      String pyTrueLabel = modePage.getString("pyTrueLabel");
      String pyFalseLabel = modePage.getString("pyFalseLabel");
      String displayValue =  modePage.getString("pyShowValueAs");;
      String pyTrueImage = modePage.getString("pyTrueImage");
      String pyFalseImage = modePage.getString("pyFalseImage");

      // The label and image settings are passed straight through. Masking below hides whatever
      // text comes back, image markup included.
      value = pxFormatTrueFalse(value, pyTrueLabel, pyFalseLabel, bLocalize, displayValue, pyTrueImage, pyFalseImage);
      if(bObfuscate)
      {
         StringBuffer showValue = new StringBuffer(value);
         int length = value.length();
         for (int i = 0; i < length; i++)
         {
             showValue.setCharAt(i, '\u25CF');
         }
         value = showValue.toString();
      }
    }
    else if (formatType.equalsIgnoreCase("number"))
    {
      boolean bSeparators = modePage.getBoolean("pySeparators");
      int decimalPrecision = 0;
      // Decimal places default to 0, and text that is not a whole number also gives 0. For
      // example, "2" yields 2 and "two" yields 0.
      if(modePage.getStringIfPresent("pyDecimalPlaces")!= null)
      {
           try
           {
            decimalPrecision = Integer.parseInt(modePage.getString("pyDecimalPlaces"));
           } catch (NumberFormatException parseException)
           {
             decimalPrecision = 0;
           }

      }
      String scale = modePage.getStringIfPresent("pyScale");
      String negativeFormat = modePage.getStringIfPresent("pyNegativeFormat");
      String negativeFormatStyle = modePage.getStringIfPresent("pyNegativeFormatStyle");
      String symbol = modePage.getStringIfPresent("pySymbol");
      String symbolValue = modePage.getStringIfPresent("pySymbolValue");
      String symbolPosition = modePage.getString("pySymbolPosition");
      String roundingMethod = modePage.getStringIfPresent("pyRoundingMethod");
      // A missing or blank rounding method is sent on as an empty string, never as null.
      if (roundingMethod == null || "".equals(roundingMethod.trim()))
      {
        roundingMethod = "";
      }
      String currencyType = modePage.getString("pyCurrencyType");
      String otherCurrencySymbolValue =  modePage.getString("pyOtherCurrencySymbolValue");
      String currencyPosition = modePage.getString("pyCurrencyPosition");
      String displayCurrencyAs = modePage.getString("pyDisplayCurrencyAs");
      String useTrailingIsoCode = modePage.getString("pyUseTrailingIsoCode");
      // The currency settings are bundled into one map and passed as the last argument of
      // pxFormatNumber.
      HashMap currencyParamsMap = new HashMap();
      currencyParamsMap.put("currencyType", currencyType);

      // a non-literal symbol value names a property whose value is used
      if(!checkLiteral(otherCurrencySymbolValue))
      {
        currencyParamsMap.put("otherCurrencySymbolValue", tools.getProperty(otherCurrencySymbolValue).getStringValue());
      }
      else
      {
        currencyParamsMap.put("otherCurrencySymbolValue", otherCurrencySymbolValue.replaceAll("^\"(.*)\"$", "$1"));
      }
      currencyParamsMap.put("currencyPosition", currencyPosition);
      currencyParamsMap.put("displayCurrencyAs", displayCurrencyAs);
      currencyParamsMap.put("useTrailingIsoCode", useTrailingIsoCode);
      currencyParamsMap.put("symbolPosition", symbolPosition);      
      
      // The second argument is always null here.
      value = pxFormatNumber(value, null, bSeparators, decimalPrecision, scale,
                                   negativeFormat, negativeFormatStyle, symbol, symbolValue, roundingMethod, ctrlContent, bLocalize , currencyParamsMap);

      if (bObfuscate)
      {
          StringBuffer showValue = new StringBuffer(value);
          int length = value.length();

          for (int i = 0; i < length; i++) {
           showValue.setCharAt(i, '\u25CF');
          }
          value = showValue.toString();
      }
    }
    else
    {
          // In case where we do not know the type of field, we will just apply the cross-scripting filter and return the content

         value = StringUtils.crossScriptingFilter(value);

    }

  // Alignment wraps the formatted value in a span. "Right", in any letter case, gives <span
  // class=rightJustifyStyle>value</span>. A missing or unknown pyTextAlign leaves the class empty.
  if ( bIncludeAllign )
  {
    String classValue = "";

    String ctrlTextAlign = modePage.getStringIfPresent("pyTextAlign");
    if(ctrlTextAlign!=null){
      if ( ctrlTextAlign.equalsIgnoreCase("Left") )
      {
      classValue= "leftJustifyStyle";
      }
      else if ( ctrlTextAlign.equalsIgnoreCase("Center") )
      {
      classValue = "centerJustifyStyle";
      }
      else if ( ctrlTextAlign.equalsIgnoreCase("Right") )
      {
      classValue = "rightJustifyStyle";
      }
      else
      {
      classValue = "";
      }
    }
    value = new StringBuilder().append("<span class=").append(classValue).append(">").append(value).append("</span>").toString();

  }

    return value;
  }


  /**
   * Index 0 is the function name, 1 the rule key, 2 the version, 4 the ruleset and 5 a status. The
   * accessors below read these by index.
   */
  private static final String []pzMetadataString = {"pxFormatValue","RULE-UTILITY-FUNCTION FORMATTER PXFORMATVALUE--(STRING,CLIPBOARDPAGE,BOOLEAN,BOOLEAN) #20180713T133337.721 GMT","08-01-01","20180713T133337.721 GMT","Pega-UIEngine","Final"};

  /**
   * Returns the static array itself, not a copy.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  } // End pzGetMetaData


  /**
   * Used to get the ruleset version numbers for all the rules inside the
   * non-incremental (for unqualified lookup) jar file
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Puts the ruleset name at index 4 first, then the version string at index 2.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  } // End getRuleSetForUnqualifiedVersion


  
  // Calls the library function pega_rules_string isLiteral(String) through a lazily linked call site
  private static boolean checkLiteral(String value){
    // Slot 0 caches the linked isLiteral call site. It is read first, so linking happens only on
    // the first call, or on calls that lose the race before any cell is stored.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null){
        try {
            // Passes the bootstrap handle with a lookup, the target name, the (String)boolean type
            // and two strings naming the library and function signature. callSite checks the
            // returned site against that type.
            linked = LinkageCell.keep(0, LinkageCell.callSite(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (LinkageError) null);
        }
        catch (final LinkageError le){
            // A failed link is cached too. Every later call then rethrows the same LinkageError
            // from get() instead of trying to link again.
            linked = LinkageCell.keep(0, null, le);
        }
    }
    try {
        // invokeExact needs the exact (String)boolean type, which the boolean cast supplies. The
        // cached LinkageError thrown by get() also lands in the catch and leaves unchanged.
        return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (final Throwable t) {
        // Rethrows the Throwable as it is, checked or not, without wrapping it.
        throw LinkageCell.<RuntimeException>pass(t);
    }
  }
  
  private static MethodHandle linkageHandle() {
    // Slot 1 caches the bootstrap handle, or the error from looking it up, with the same
    // first-store-wins rule as slot 0.
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
        try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), (LinkageError) null);
        }
        catch (final ReflectiveOperationException reflectiveOperationException) {
            // Reflection failures are turned into a LinkageError by failure(), so both catch paths
            // cache the same kind of error.
            linked = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
        }
        catch (final LinkageError linkageError) {
            linked = LinkageCell.keep(1, null, linkageError);
        }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType() {
    // The bootstrap handle is looked up by this exact type: Lookup, name, requested type and an
    // Object array of extra arguments, returning a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType isLiteralType(){
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(boolean.class, parameters);
  }

    /**
     * Each cell holds either a linked object or the LinkageError raised while producing it. Both
     * cases are cached so linking is tried at most once per slot once a cell is stored.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        /**
         * Shared by all threads. Two slots: 0 for the isLiteral call site, 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(2);
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static LinkageCell keep(final int slot, final Object value, final LinkageError error){
            // The compareAndSet stores only into an empty slot. A thread that loses the race drops
            // its own cell and gets back the winner's cell, so all callers see one result.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }
        
        Object get() {
            if (error != null){
                // Rethrows the same cached error object on every call.
                throw error;
            }
            return value;
        }
        
        static Object callSite(final MethodHandle bm, final Object...args) {
            try {
                // The arguments are passed in order, so args[2] must be the requested MethodType
                // for the check below.
                final Object o = bm.invokeWithArguments(args);
                if (o instanceof CallSite == false){
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested type is rejected here.
                // Without this check the invokeExact in checkLiteral would fail on every call.
                if (((CallSite)o).getTarget().type().equals(args[2]) == false) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } 
            catch (final Error err) {
                // Errors keep their own type. Any other Throwable is wrapped as a
                // BootstrapMethodError.
                throw err;
            } 
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bm, final Object... args) {
            try {
                // The bootstrap must take at least two parameters and a Lookup first. Otherwise it
                // fails before being called.
                if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != MethodHandles.Lookup.class){
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle for the class in
                // args[2]. A result that is not of that type makes the call fail.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bm.invokeWithArguments(args));
            }
            catch (final Error err) {
                throw err;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException roe) {
            // A LinkageError already present as the cause is returned as is.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }
            // The default is IncompatibleClassChangeError. IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching Error types,
            // and each later check overwrites the previous choice.
            LinkageError linkageError = new IncompatibleClassChangeError(roe.getMessage());
            if(roe instanceof IllegalAccessException){
                linkageError = new IllegalAccessError(roe.getMessage());
            }

            if(roe instanceof NoSuchMethodException){
                linkageError = new NoSuchMethodError(roe.getMessage());
            }

            if(roe instanceof NoSuchFieldException){
                linkageError = new NoSuchFieldError(roe.getMessage());
            }

            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause((roe.getCause()==null?roe:roe.getCause()));
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is unchecked and erased, so any Throwable leaves without being
            // wrapped. The RuntimeException return type lets callers write throw pass(t) so the
            // compiler sees the path end.
            throw (T)t;
        }
    }
}
