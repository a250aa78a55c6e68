/*
 * Builds the client-side action text that opens a URL in a browser window. It appends pieces in a
 * fixed order through the inherited pzActionAppendConstant, pzActionAppendValue and
 * pzActionAppendString helpers: a ["openUrlInWindow", [" prefix, the URL with its query
 * parameters, then the window name, options and two flags. Settings are read from the action page;
 * values that are not literals are resolved as expressions against the cell page. When a pyGenJava
 * page is passed, the code runs in generation mode: it writes into that page's FirstUseAssembler
 * and emits run-time checks instead of reading run-time values. Literal checks go through call
 * sites that are linked on first use and kept in the nested LinkageCache.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionOpenUrlInWindow_080401__4843073552509365974 extends pega_uiengine_pzcontrol implements Function
{
  /**
   * Used only to log an encoding failure while data transform parameters are written; it is keyed
   * to the superclass.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
  
  /**
   * Expects seven entries in the order of the static method's parameters, with the three flags as
   * Boolean objects. An entry of another type throws ClassCastException, and a null flag throws
   * NullPointerException on unboxing.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzActionOpenUrlInWindow08_04_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], ((Boolean)aArgs[2]).booleanValue(), ((Boolean)aArgs[3]).booleanValue(), ((Boolean)aArgs[4]).booleanValue(), (List)aArgs[5], (ClipboardPage)aArgs[6]);
    return null;
  }
  
  /**
   * Every block below appends to the same output, so reordering blocks reorders the produced text.
   */
  public static final void pzActionOpenUrlInWindow08_04_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, ClipboardPage pyGenJava)
  {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    FirstUseAssembler assembler = null;
    
    // Run time is the default. A non-null pyGenJava switches to generation mode and supplies the
    // assembler from its pyFUAInstance entry; at run time assembler stays null and is passed to
    // the helpers as is.
    boolean isRunTime = true;
    if (pyGenJava != null)
    {
      assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
      isRunTime = false;
    }
    

    // Opens the outer action array, the inner argument array and the URL string.
    pzActionAppendConstant("[\"openUrlInWindow\", [\"", assembler);
    
    String sOptions = pgActionAPI.getString("pyOptions");
    String sReplace = pgActionAPI.getString("pyReplace");
    String sUrl = "";
    new StringBuffer();
    // Outside navigation actions the parameter separator is HTML-escaped as &amp;; navigation
    // actions use a bare &.
    String strAmpChar = "&amp;";
    if (bIsNavigationAction)
    {
      strAmpChar = "&";
    }
    // Each flag is true only for the exact lowercase text true; any other value, including an
    // empty one, counts as false.
    boolean useAlternateUrlBase = "true".equals(pgActionAPI.getProperty("pyUseAlternateUrlBase").getStringValue());
    boolean useNoEncodingUrl = "true".equals(pgActionAPI.getProperty("pyNoEncodingUrl").getStringValue());
    
    // The default URL is the current request URI plus the fixed pzProcessURLInWindow activity. In
    // generation mode the URI expression is emitted as text, so it is evaluated when the assembled
    // code runs.
    if (!useAlternateUrlBase)
    {
      if (isRunTime)
      {
        pzActionAppendConstant(tools.findPage("pxThread", false).getString("pxReqURI"), assembler);
      } else
      {
        pzActionAppendString("tools.findPage(\"pxThread\", false).getString(\"pxReqURI\")", assembler);
      }
      pzActionAppendConstant("?pyActivity=@baseclass.pzProcessURLInWindow", assembler);
    }
    else
    {
      sUrl = pgActionAPI.getString("pyUrlBase");
      // Navigation actions take the full URL from pyUrl instead of pyUrlBase, and that URL is
      // always appended as a constant.
      if (bIsNavigationAction)
      {
        sUrl = pgActionAPI.getString("pyUrl");
      }
      if ((bIsNavigationAction) || (isLiteral0(sUrl))) {
        // The regex removes exactly one pair of enclosing double quotes, so "abc" becomes abc. A
        // value that lacks either outer quote is left unchanged.
        pzActionAppendConstant(sUrl.replaceAll("^\"(.*)\"$", "$1"), assembler);
      } else {
        pzActionAppendValue(sUrl, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
      }
    }
    String strDTName = "";
    ClipboardProperty propDataTransform = pgActionAPI.getProperty("pyPreDataTransform");
    boolean hasDataTransform = false;
    // Data transform parameters are written only for the default URL and only when the transform
    // page has a non-blank pyName. hasDataTransform records this so the primary page block knows
    // it needs a separator.
    try {
      if (propDataTransform != null)
      {
        ClipboardPage pgDataTransform = propDataTransform.getPageValue();
        strDTName = pgDataTransform.getString("pyName");
        
        if ((!useAlternateUrlBase) && (strDTName.trim().length() > 0))
        {
          pzActionAppendConstant(strAmpChar + "pyDataTransform=" + strDTName + strAmpChar + "pyDataTransformParams=[", assembler);
          ClipboardProperty params = pgDataTransform.getProperty("pyDataTransformParams");
          Iterator itdtparams = params.iterator();
          
          // length counts the entries written so far, so a comma goes before the second and each
          // later one: three literal params give a,b,c.
          int length = 0;
          Map<String, String> dynamicParamsMap = new HashMap();
          String name;
          while (itdtparams.hasNext())
          {
            ClipboardPage temp = ((ClipboardProperty)itdtparams.next()).getPageValue();
            name = temp.getString("pyName");
            String value = temp.getString("pyValue");
            // Entries with an empty name are skipped. A literal value is written inline, while a
            // non-literal one is held in dynamicParamsMap and written in the separate dynamic
            // list.
            if (!name.equals(""))
            {
              if (isLiteral1(value))
              {
                length++;
                if (length >= 2) {
                  pzActionAppendConstant(",", assembler);
                }
                // The name has its enclosing quotes removed, is URL-encoded as UTF-8, and is
                // wrapped in backslash-escaped quotes so it stays inside the surrounding quoted
                // string.
                pzActionAppendConstant("\\\"" + URLEncoder.encode(name.replaceAll("^\"(.*)\"$", "$1"), "UTF-8") + "\\\":", assembler);
                if (bIsNavigationAction) {
                  pzActionAppendConstant("\\\"" + URLEncoder.encode(value.replaceAll("^\"(.*)\"$", "$1"), "UTF-8") + "\\\"", assembler);
                } else if (isLiteral2(value))
                {
                  if (!name.equals("")) {
                    pzActionAppendConstant("\\\"" + URLEncoder.encode(value.replaceAll("^\"(.*)\"$", "$1"), "UTF-8") + "\\\"", assembler);
                  }
                } else
                  pzActionAppendValue(value, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
              }
              else {
                // Because this is a HashMap, a repeated name keeps only its last value, and the
                // dynamic list comes out in no fixed order.
                dynamicParamsMap.put(name, value);
              }
            }
          }
          pzActionAppendConstant("]", assembler);
          if (dynamicParamsMap.size() > 0)
          {
            pzActionAppendConstant(strAmpChar + "pyDataTransformDynamicParams=[", assembler);
            // The comma counter restarts so the dynamic list gets its own separators.
            length = 0;
            for (Map.Entry<String, String> entry : dynamicParamsMap.entrySet())
            {
              name = (String)entry.getKey();
              String value = (String)entry.getValue();
              length++;
              if (length >= 2) {
                pzActionAppendConstant(",", assembler);
              }
              pzActionAppendConstant("\\\"" + URLEncoder.encode(name.replaceAll("^\"(.*)\"$", "$1"), "UTF-8") + "\\\":", assembler);
              // Dynamic values are always resolved as expressions against the cell page, never
              // written as text.
              pzActionAppendValue(value, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
            }
            pzActionAppendConstant("]", assembler);
          }
          hasDataTransform = true;
        }
      }
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this handler is not expected to run.
      oLog.error("Encoding format not supported : " + e.getMessage());
    }
    
    // The activity name has its enclosing quotes stripped and becomes the pyPreActivity parameter,
    // which is added only for the default URL.
    String sUrlActivity = pgActionAPI.getString("pyActivity").replaceAll("^\"(.*)\"$", "$1");
    if ((!useAlternateUrlBase) && (sUrlActivity.trim().length() > 0)) {
      // When generating code, the separator is chosen at run time: a bare & if URL encryption is
      // on, otherwise &amp;.
      if (!isRunTime)
      {
        assembler.emitln("if(pzAuto.isURLEncryptionEnabled()) {");
        pzActionAppendConstant("&pyPreActivity=" + sUrlActivity, assembler);
        assembler.emitln("} else {");
        // This branch writes &amp; even for navigation actions, unlike strAmpChar.
        pzActionAppendConstant("&amp;pyPreActivity=" + sUrlActivity, assembler);
        assembler.emitln("}");
      }
      else {
        pzActionAppendConstant(strAmpChar + "pyPreActivity=" + sUrlActivity, assembler);
      }
    }
    ClipboardProperty cpParams = null;
    boolean hasURLParams = false;
    cpParams = pgActionAPI.getProperty("pyQueryString");
    if (cpParams != null)
    {
      Iterator iterParams = cpParams.iterator();
      ClipboardPage pgParams = null;
      String sName = "";
      String sValue = "";
      // With an alternate base, the query string starts with ?, which is added once and only if at
      // least one entry exists.
      if (iterParams.hasNext()) {
        if (useAlternateUrlBase) {
          pzActionAppendConstant("?", assembler);
        }
      }
      while (iterParams.hasNext())
      {
        pgParams = ((ClipboardProperty)iterParams.next()).getPageValue();
        sName = pgParams.getString("pyName");
        sValue = pgParams.getString("pyValue");
        if (!"".equals(sName)) {
          // Under an alternate base, the entry whose pxListSubscript is 1 follows the ? directly.
          // Every other entry gets a separator: at run time a bare & regardless of strAmpChar, and
          // in generation mode the emitted encryption check.
          if ((useAlternateUrlBase) && (pgParams.getString("pxListSubscript").equals("1")))
          {
            pzActionAppendConstant(sName + "=", assembler);
          } else if (!isRunTime)
          {
            assembler.emitln("if(pzAuto.isURLEncryptionEnabled()) {");
            pzActionAppendConstant("&" + sName + "=", assembler);
            assembler.emitln("} else {");
            pzActionAppendConstant(strAmpChar + sName + "=", assembler);
            assembler.emitln("}");
          }
          else {
            pzActionAppendConstant("&" + sName + "=", assembler);
          }
          // This is set for any named entry, so the primary page block adds a separator before its
          // own parameter.
          hasURLParams = true;
          
          // Navigation and literal values are XML-encoded with their quotes stripped. Other values
          // are resolved as expressions, always with the grid flag false.
          if (bIsNavigationAction)
            pzActionAppendConstant(XMLUtils.encodeString(sValue.replaceAll("^\"(.*)\"$", "$1")), assembler);
          else if (isLiteral3(sValue)) {
            pzActionAppendConstant(XMLUtils.encodeString(sValue.replaceAll("^\"(.*)\"$", "$1")), assembler);
          } else
            pzActionAppendValue(sValue, cellPage, false, bIsRowAction, propRefList, assembler);
        }
      }
    }
    // Unlike the earlier flags, this comparison ignores case, so TRUE also enables the primary
    // page parameter.
    boolean bUsePrimaryPage = "true".equalsIgnoreCase(pgActionAPI.getProperty("pyUsePrimaryPage").getStringValue());
    if ((!useAlternateUrlBase) && (bUsePrimaryPage)) {
      // A separator is needed only if some parameter already precedes this one: a query entry, the
      // data transform or the pre-activity.
      if ((hasURLParams) || (hasDataTransform) || ((!useAlternateUrlBase) && (sUrlActivity.trim().length() > 0))) {
        if (!isRunTime)
        {
          assembler.emitln("if(pzAuto.isURLEncryptionEnabled()) {");
          pzActionAppendConstant("&", assembler);
          assembler.emitln("} else {");
          pzActionAppendConstant(strAmpChar, assembler);
          assembler.emitln("}");
        }
        else {
          pzActionAppendConstant(strAmpChar, assembler);
        }
      }
      pzActionAppendConstant("pzPrimaryPageName=", assembler);
      
      if (isRunTime) {
        // At run time the current step page reference is written. In generation mode a call that
        // produces a token for the step page is emitted instead.
        pzActionAppendConstant(tools.getStepPage().getReference(), assembler);
      } else {
        pzActionAppendString("pzAuto.getUIComponentRuntime().generateActionTokenForStepPage()", assembler);
      }
    }
    // Closes the URL string and opens the window name string.
    pzActionAppendConstant("\", \"", assembler);
    
    String sWindowName = pgActionAPI.getString("pyWindowName");
    // A literal window name is written without its enclosing quotes; anything else is resolved as
    // an expression.
    if (!isLiteral4(sWindowName)) {
      pzActionAppendValue(sWindowName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    } else {
      pzActionAppendConstant(sWindowName.replaceAll("^\"(.*)\"$", "$1"), assembler);
    }
    // Options and replace are inserted as raw text, with no stripping or encoding. The two
    // booleans are written as the words true or false.
    pzActionAppendConstant("\", \"" + sOptions + "\", \"" + sReplace + "\",\":event\"," + "\"" + useAlternateUrlBase + "\", \"" + useNoEncodingUrl + "\"]", assembler);
    
    // Closes the outer array opened at the start. For other actions that bracket is still open
    // when this method returns.
    if (bIsNavigationAction) {
      pzActionAppendConstant("]", assembler);
    }
  }
  
  /**
   * getRuleSetForUnqualifiedVersion reads entries from this array by index, so the order of the
   * entries must stay fixed.
   */
  private static final String[] pzMetadataString = { "pzActionOpenUrlInWindow", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENURLINWINDOW #20190717T074339.248 GMT", "08-04-01", "20191031T072346.716 GMT", "Pega-UIEngine", "Final" };
  
  /**
   * Returns the shared array itself, so a caller that changes an entry changes it for every later
   * call.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  /**
   * Builds a new two-element array on each call from the metadata entries at indexes 4 and 2, in
   * that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
  
  // Each isLiteral helper links the pega_rules_string isLiteral function once through its own cache cell and calls it.
  private static boolean isLiteral0(String text) { LinkageCache linked = LinkageCache.cells.get(0); if (linked == null) try { linked = LinkageCache.keep(0, LinkageCache.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); } catch (LinkageError error) { linked = LinkageCache.keep(0, null, error); }  try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text); } catch (Throwable throwable) { throw LinkageCache.<RuntimeException>pass(throwable); }  }
  
  /**
   * Uses cell 2, because cell 1 belongs to linkFunctionHandle; the five literal helpers use cells
   * 0, 2, 3, 4 and 5. The first call links the call site and stores it, and later calls reuse it.
   * A linking failure is stored too and rethrown on every call. invokeExact needs the exact
   * (String)boolean type, which the boolean cast and the String argument supply.
   */
  private static boolean isLiteral1(String text) { LinkageCache linked = LinkageCache.cells.get(2); if (linked == null) try { linked = LinkageCache.keep(2, LinkageCache.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); } catch (LinkageError error) { linked = LinkageCache.keep(2, null, error); }  try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text); } catch (Throwable throwable) { throw LinkageCache.<RuntimeException>pass(throwable); }  }
  
  private static boolean isLiteral2(String text) { LinkageCache linked = LinkageCache.cells.get(3); if (linked == null) try { linked = LinkageCache.keep(3, LinkageCache.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); } catch (LinkageError error) { linked = LinkageCache.keep(3, null, error); }  try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text); } catch (Throwable throwable) { throw LinkageCache.<RuntimeException>pass(throwable); }  }
  
  private static boolean isLiteral3(String text) { LinkageCache linked = LinkageCache.cells.get(4); if (linked == null) try { linked = LinkageCache.keep(4, LinkageCache.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); } catch (LinkageError error) { linked = LinkageCache.keep(4, null, error); }  try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text); } catch (Throwable throwable) { throw LinkageCache.<RuntimeException>pass(throwable); }  }
  
  private static boolean isLiteral4(String text) { LinkageCache linked = LinkageCache.cells.get(5); if (linked == null) try { linked = LinkageCache.keep(5, LinkageCache.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); } catch (LinkageError error) { linked = LinkageCache.keep(5, null, error); }  try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text); } catch (Throwable throwable) { throw LinkageCache.<RuntimeException>pass(throwable); }  }
  
  /**
   * Looks up the static linkFunction bootstrap once and caches it in cell 1. Reflective lookup
   * failures are converted by failure into the matching LinkageError, so they are cached like
   * other linkage errors.
   */
  private static MethodHandle linkFunctionHandle() { LinkageCache linked = LinkageCache.cells.get(1); if (linked == null) try { linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null); } catch (ReflectiveOperationException error) { linked = LinkageCache.keep(1, null, LinkageCache.failure(error)); } catch (LinkageError error) { linked = LinkageCache.keep(1, null, error); }  return (MethodHandle)linked.get(); }
  
  /**
   * The bootstrap signature (Lookup, String, MethodType, Object[]) returning CallSite, which the
   * findStatic lookup must match exactly.
   */
  private static MethodType linkFunctionType() { Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(CallSite.class, parameters); }
  
  /**
   * (String)boolean; createCallSite rejects a linked target whose type differs from this.
   */
  private static MethodType isLiteralType() { Class<?>[] parameters = { String.class }; return MethodType.methodType(boolean.class, parameters); }
  
  /**
   * Six write-once cells shared by all threads. Each holds either a linked value or the error from
   * linking it.
   */
  private static final class LinkageCache { static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(6);
    final Object value;
    final LinkageError error;
    
    LinkageCache(Object value, LinkageError error) { this.value = value;this.error = error; }
    
    static LinkageCache keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet lets only the first thread store a result. A thread that loses the race
      // returns the stored winner, so all callers share one call site or one error.
      cells.compareAndSet(cell, null, new LinkageCache(value, error));
      return (LinkageCache)cells.get(cell);
    }
    
    Object get()
    {
      // A stored failure is rethrown on every access, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }
    
    /**
     * Rejects a bootstrap handle that takes fewer than two parameters or whose first parameter is
     * not Lookup. The result then passes through an identity handle for the class in arguments[2],
     * which converts it to that type. Errors propagate unchanged; other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) { throw e;
      } catch (Throwable t) { throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * arguments must be the lookup, the name and the MethodType, followed by any extra arguments.
     * A result that is not a CallSite, or whose target type differs from arguments[2], raises an
     * exception that the catch wraps in BootstrapMethodError.
     */
    static Object createCallSite(MethodHandle bootstrap, Object... arguments) { try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error e) { throw e;
      } catch (Throwable t) { throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and anything
     * else maps to IncompatibleClassChangeError, with the original cause, or the exception itself,
     * attached.
     */
    static LinkageError failure(ReflectiveOperationException check) {
      if ((check.getCause() instanceof LinkageError)) return (LinkageError)check.getCause();
      LinkageError error = new IncompatibleClassChangeError(check.getMessage());
      if ((check instanceof IllegalAccessException)) error = new IllegalAccessError(check.getMessage());
      if ((check instanceof NoSuchMethodException)) error = new NoSuchMethodError(check.getMessage());
      if ((check instanceof NoSuchFieldException)) error = new NoSuchFieldError(check.getMessage());
      error.initCause(check.getCause() == null ? check : check.getCause());
      return error;
    }
    
    /**
     * Throws any Throwable without declaring it, because the cast to T is erased. The
     * RuntimeException return type lets callers write throw pass(...), so no return statement is
     * needed after the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
