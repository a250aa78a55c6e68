/*
 * Adds one named value to a Gson JsonObject for a control action, either directly at run time or,
 * when a FirstUseAssembler is passed, by emitting Java source text that does the same later. The
 * value is sorted into one of several kinds: a quoted literal, a grid row action, a param.
 * reference, or a property reference wrapped in token delimiters. Property references are appended
 * to the caller's lpropRef list, which is shared and changed in place. Two helpers reach other
 * library functions through call sites that are linked on first use and cached in a three-slot
 * array, so a linkage failure is remembered and rethrown on each later call.
 */
package com.belvarex.generated;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringEscapeUtils;

public class pzActionAppendJsonValue_080101_8840743628340845986
	extends pega_uiengine_pzcontrol
	implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
  
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // Arguments are unpacked by position; those at 4, 5 and 7 are cast to Boolean and unboxed, so
    // a null in any of them throws NullPointerException before the method body runs.
    pzActionAppendJsonValue08_01_01((String)aArgs[0], (String)aArgs[1], (JsonObject)aArgs[2], (ClipboardPage)aArgs[3], (Boolean)aArgs[4], (Boolean)aArgs[5], (List)aArgs[6], (Boolean)aArgs[7], (FirstUseAssembler)aArgs[8]);
    
    return null;
  }
  
  public static final void pzActionAppendJsonValue08_01_01(String strConfigValue, String strConfigName, JsonObject jObject, ClipboardPage cpSubparamsPage, boolean bIsGrid, boolean bIsRowAction, List lpropRef, boolean bRunTimeEvaluation, FirstUseAssembler fuaTrack)
  {
    boolean isRunTime = true;
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI api = thrHandle.getPublicAPI();
    // A non-null assembler switches every branch below from calling addProperty to emitting code,
    // and the emitted fragment is wrapped in braces here and at the end so its statements form one
    // block.
    if (fuaTrack != null)
    {
      isRunTime = false;
      fuaTrack.addCode("{");
    }
    else
    {
      StreamBuilderToolKit tools = (StreamBuilderToolKit)api;
    }
    if (isLiteralString(strConfigValue))
    {
      // After trimming, one pair of matching outer quotes is removed, e.g. `  "abc" ` becomes abc
      // and 'x' becomes x; a value like "abc' has no matching pair and is kept untrimmed.
      if ((strConfigValue.length() > 0) && (((strConfigValue.trim().startsWith("\"")) && (strConfigValue.trim().endsWith("\""))) || ((strConfigValue.trim().startsWith("'")) && (strConfigValue.trim().endsWith("'"))))) {
        strConfigValue = strConfigValue.trim();
        strConfigValue = strConfigValue.substring(1, strConfigValue.length() - 1);
      }
      if (isRunTime) {
        jObject.addProperty(strConfigName, strConfigValue);
      } else {
        // The value is escaped with escapeJava so it forms a valid Java string literal, but the
        // property name is inserted as it stands, so it must not contain quotes or backslashes.
        fuaTrack.addCode("jObject.addProperty(\"" + strConfigName + "\", \"" + StringEscapeUtils.escapeJava(strConfigValue) + "\");");
      }
    }
    else
    {
      // Property references are checked against the subparams page only while generating code and
      // only when the parameter bDesignMode is exactly "true".
      if ((!isRunTime) && ("true".equals(api.getParamValue("bDesignMode")))) {
        pzValidatePropRef(strConfigValue, cpSubparamsPage, api);
      }
      if (bIsRowAction)
      {
        if (isRunTime)
        {
          // At run time the tokenizer result is stored even when it is empty.
          String gridActionToken = pzGridActionTokenizer(strConfigValue, lpropRef);
          
          jObject.addProperty(strConfigName, gridActionToken);
        }
        else
        {
          String gridActionToken = pzGridActionTokenizer(strConfigValue, lpropRef);
          // When the tokenizer returns nothing, a token call is emitted only for a value with a
          // dot that is not at the start, such as Page.Prop; a value like .Prop then adds no
          // property at all.
          if (!gridActionToken.equals("")) {
            fuaTrack.addCode("jObject.addProperty(\"" + strConfigName + "\", \"" + gridActionToken + "\");");
          } else if ((!strConfigValue.startsWith(".")) && (strConfigValue.contains("."))) {
            String tokenSplSymbolsStart = "#~";
            String tokenSplSymbolsEnd = "~#";
            strConfigValue = strConfigValue;
            fuaTrack.addCode("jObject.addProperty(\"" + strConfigName + "\",\"" + tokenSplSymbolsStart + "\"+pzAuto.getUIComponentRuntime().generateActionToken(\"" + strConfigValue + "\")+\"" + tokenSplSymbolsEnd + "\");");
          }
        }
      }
      else if (strConfigValue.toLowerCase().startsWith("param."))
      {
        if (isRunTime) {
          // The reference is turned into a token, that parameter's value is read, and the result
          // is URL-encoded through the linked urlEncode call.
          jObject.addProperty(strConfigName, urlEncode(api.getParamValue(((PegaStreamAPI)api).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(strConfigValue))));
        } else {
          fuaTrack.addCode("jObject.addProperty(\"" + strConfigName + "\",pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\"" + strConfigValue + "\"))));");
        }
      }
      else
      {
        String tokenSplSymbolsStart = "#~";
        String tokenSplSymbolsEnd = "~#";
        // The delimiters mark the token, e.g. .Name becomes #~.Name~# by default and ^~.Name~^
        // when bRunTimeEvaluation is set.
        if (bRunTimeEvaluation)
        {
          tokenSplSymbolsStart = "^~";
          tokenSplSymbolsEnd = "~^";
        }
        // Each reference is added to lpropRef at most once across calls that share the same list.
        if (!lpropRef.contains(strConfigValue)) {
          lpropRef.add(strConfigValue);
        }
        if (isRunTime)
        {
          // In a grid, a reference starting with a dot is wrapped as it stands, with no token
          // generated.
          if ((bIsGrid) && (strConfigValue.startsWith(".")))
          {
            jObject.addProperty(strConfigName, tokenSplSymbolsStart + strConfigValue + tokenSplSymbolsEnd);
          }
          else
          {
            try
            {
              jObject.addProperty(strConfigName, tokenSplSymbolsStart + ((PegaStreamAPI)api).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(strConfigValue) + tokenSplSymbolsEnd);
            }
            catch (Exception e)
            {
              // If token generation throws, the raw reference is stored with no delimiters.
              jObject.addProperty(strConfigName, strConfigValue);
            }
          }
        }
        else {
          // The emitted code calls generateActionToken when the generated code runs; unlike the
          // run-time path above, it has no grid shortcut and no fallback on failure.
          fuaTrack.addCode("jObject.addProperty(\"" + strConfigName + "\",\"" + tokenSplSymbolsStart + "\"+pzAuto.getUIComponentRuntime().generateActionToken(\"" + strConfigValue + "\")+\"" + tokenSplSymbolsEnd + "\");");
        }
      }
    }
    if (!isRunTime) {
      fuaTrack.addCode("}");
    }
  }
  
  private static final String[] pzMetadataString = { "pzActionAppendJsonValue", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDJSONVALUE--(STRINGACB09CCC7E1E4BFE081C49611BF196BF #20180713T133342.963 GMT", "08-01-01", "20180713T133342.963 GMT", "Pega-UIEngine", "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns elements 4 and 2 of the metadata array, in that order, in a new array on each call.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
  
  // Calls pega_rules_string.isLiteral through a lazily linked call site.
  private static boolean isLiteralString(String v)
  {
    pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage result;
    // Slot 0 holds the linked site. On first use it is built from the bootstrap handle; a
    // LinkageError, including the BootstrapMethodError from site, is cached in its place so later
    // calls rethrow it without linking again.
    if ((result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.cells.get(0)) == null) {
      try
      {
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(0, pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError err)
      {
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(0, null, err);
      }
    }
    try
    {
      // invokeExact needs the target type to be exactly (String)boolean, which site has already
      // checked against isLiteralType; anything the target throws is rethrown unchanged through
      // pass.
      return ((boolean)((CallSite)result.get()).getTarget().invokeExact(v));
    }
    catch (Throwable t)
    {
      throw pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.pass(t);
    }
  }
  
  private static MethodHandle linkageHandle()
  {
    pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage result;
    // Slot 1 caches the bootstrap handle that the other slots use to link their targets.
    if ((result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.cells.get(1)) == null) {
      try
      {
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageHandleType()), null);
      }
      catch (ReflectiveOperationException ex)
      {
        // A failed reflective lookup is turned into the matching LinkageError so it can be cached
        // like the errors in the other slots.
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(1, null, pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.failure(ex));
      }
      catch (LinkageError err)
      {
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(1, null, err);
      }
    }
    return (MethodHandle)result.get();
  }
  
  private static MethodType linkageHandleType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
  }
  
  private static MethodType isLiteralType()
  {
    return MethodType.methodType(Boolean.TYPE, new Class[] { String.class });
  }
  
  // Calls pega_uiengine_pzcontrol.pzURLEncodeString through a lazily linked call site.
  private static String urlEncode(String v)
  {
    pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage result;
    // Slot 2 follows the same link-once pattern as isLiteralString, with the target type
    // (String)String.
    if ((result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.cells.get(2)) == null) {
      try
      {
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(2, pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.site(linkageHandle(), MethodHandles.lookup(), "pzURLEncodeString", urlEncodeType(), "pega_uiengine_pzcontrol", "pzURLEncodeString--(String)"), null);
      }
      catch (LinkageError err)
      {
        result = pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.keep(2, null, err);
      }
    }
    try
    {
      return ((String)((CallSite)result.get()).getTarget().invokeExact(v));
    }
    catch (Throwable t)
    {
      throw pzActionAppendJsonValue_080101_8840743628340845986.CallSiteLinkage.pass(t);
    }
  }
  
  private static MethodType urlEncodeType()
  {
    return MethodType.methodType(String.class, new Class[] { String.class });
  }
  
  // Caches linked call sites (or the linkage error) per slot.
  private static final class CallSiteLinkage
  {
    /**
     * Slots: 0 for isLiteral, 1 for the bootstrap handle, 2 for URL encoding; null means not yet
     * linked.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;
    
    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteLinkage keep(int i, Object value, LinkageError error)
    {
      // compareAndSet stores only the first result for a slot, so threads that link at the same
      // time all end up using the stored one.
      cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
      return (CallSiteLinkage)cells.get(i);
    }
    
    Object get()
    {
      // A cached error is rethrown as the same instance on every call.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bsm, Object... args)
    {
      try
      {
        // args[2] is the MethodType given by the caller. A result that is not a CallSite, or whose
        // target type differs, raises an exception that the Throwable branch below wraps in
        // BootstrapMethodError; Errors pass through unwrapped.
        Object res = bsm.invokeWithArguments(args);
        if (!(res instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)res).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return res;
      }
      catch (Error ex)
      {
        throw ex;
      }
      catch (Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }
    
    static Object constant(MethodHandle bsm, Object... args)
    {
      try
      {
        if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object res = bsm.invokeWithArguments(args);
        return MethodHandles.identity((Class)args[2]).invoke(res);
      }
      catch (Error ex)
      {
        throw ex;
      }
      catch (Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException ex)
    {
      // A LinkageError cause is returned as it is; otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
      // anything else becomes IncompatibleClassChangeError.
      if ((ex.getCause() instanceof LinkageError)) {
        return (LinkageError)ex.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if ((ex instanceof IllegalAccessException)) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if ((ex instanceof NoSuchMethodException)) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if ((ex instanceof NoSuchFieldException)) {
        err = new NoSuchFieldError(ex.getMessage());
      }
      err.initCause(ex.getCause() == null ? ex : ex.getCause());
      return err;
    }
    
    // Rethrows any throwable without wrapping it.
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      // The cast to T is erased, so checked throwables leave without wrapping; the return type
      // lets callers write throw pass(t).
      throw (T)t;
    }
  }
}
