/*
 * Writes a path string onto each value page listed under .pyValues of a parameter page, with one
 * branch for grouped pages and one for leaf pages. When the page has a non-empty .pyAggGrouping
 * list, each grouping page gets a path from the library function pzGetDDPath, is passed with that
 * path to the library function named pzSetDDPathForAggValue, and has its own value pages stamped
 * with it; the parameter page's own values then get the unchanged input string. Otherwise one path
 * is computed from the page's own caption and index and written to its values. Each library
 * function is linked on first use, and the link or its failure is kept in a shared four-cell
 * cache.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Adapts the generic Function entry point to the typed static method and carries the rule
 * metadata.
 */
public class pzSetDDPathForAggValue_080101_7411839048990279411 extends pega_reporting_reportdata implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  /**
   * Expects exactly the order page, string, page; a wrong type fails in the casts, and a shorter
   * array fails on indexing. The result is always null.
   */
  public Object invoke(Object[] parameterValues)
    throws Exception
  {
    pzSetDDPathForAggValue08_01_01((ClipboardPage)parameterValues[0], (String)parameterValues[1], (ClipboardPage)parameterValues[2]); return null;
  }

  public static final void pzSetDDPathForAggValue08_01_01(ClipboardPage parameterPage, String inputParameter, ClipboardPage contentPage)
  {
    // A missing or empty grouping list sends control to the leaf branch below.
    ClipboardProperty aggNodes = parameterPage.getIfPresent(".pyAggGrouping");

    if ((aggNodes != null) && (aggNodes.size() > 0))
    {
      int childCount = aggNodes.size();

      for (int childIndex = 0; childIndex < childCount; ++childIndex)
      {
        // The loop counts from 0 while getPageValue is called with 1 to childCount, so childIndex
        // 0 reads the first grouping page.
        ClipboardPage aggPage = aggNodes.getPageValue((childIndex + 1));

        String fieldCaption = aggPage.getString(".pyFieldCaption");
        int uiIndex = aggPage.getInteger(".pzUIIndex");
        // The path is computed once per grouping page and reused both for the set call and for
        // stamping that page's values.
        String ddPath = getDDPathForAgg(uiIndex, fieldCaption, contentPage, inputParameter);
        setDDPathForAggValue(aggPage, ddPath, contentPage);

        // A grouping page without .pyValues is still passed to the set call; only the stamping is
        // skipped.
        ClipboardProperty aggValues = aggPage.getIfPresent(".pyValues");

        if (aggValues != null)
        {
          for (int valueIndex = 0; valueIndex < aggValues.size(); ++valueIndex)
          {
            ClipboardPage valuePage = aggValues.getPageValue((valueIndex + 1));
            valuePage.putString(".pzDDPath", ddPath);
          }

        }

      }

      // After every grouping is handled, the parameter page's own values receive the raw input
      // string, not a derived path.
      ClipboardProperty aggValues = parameterPage.getIfPresent(".pyValues");

      if (aggValues != null)
      {
        for (int valueIndex = 0; valueIndex < aggValues.size(); ++valueIndex)
        {
          ClipboardPage valuePage = aggValues.getPageValue((valueIndex + 1));
          valuePage.putString(".pzDDPath", inputParameter);
        }

        return;
      }
    }
    else
    {
      // Leaf branch: the path comes from cache cell 3, not cell 0, so it uses its own call site.
      String fieldCaption = parameterPage.getString(".pyFieldCaption");
      int uiIndex = parameterPage.getInteger(".pzUIIndex");
      String ddPath = getDDPathForLeaf(uiIndex, fieldCaption, contentPage, inputParameter);
      ClipboardProperty aggValues = parameterPage.getIfPresent(".pyValues");

      if (aggValues != null)
        for (int valueIndex = 0; valueIndex < aggValues.size(); ++valueIndex)
        {
          ClipboardPage valuePage = aggValues.getPageValue((valueIndex + 1));
          valuePage.putString(".pzDDPath", ddPath);
        }
    }
  }

  /**
   * Six fixed entries; pzGetMetaData returns this same array to every caller.
   */
  private static final String[] pzMetadataString = { "pzSetDDPathForAggValue", "RULE-UTILITY-FUNCTION REPORTDATA PZSETDDPATHFORAGGVALUE #20180713T134330.319 GMT", "08-01-01", "20180713T134330.319 GMT", "Pega-Reporting", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array from the fifth and third metadata entries, in that order.
    String[] result = { pzMetadataString[4], pzMetadataString[2] };
    return result;
  }

  // Lazily links and calls the library function pzGetDDPath (cache cell 0).
  private static String getDDPathForAgg(int uiIndex, String fieldName, ClipboardPage contentPage, String ddPath) {
    // An empty cell means no link attempt has been made yet.
    CallSiteCache cite = (CallSiteCache)CallSiteCache.cells.get(0);
    if (cite == null)
      try {
        // If another thread fills the cell first, keep returns that thread's entry, so all callers
        // share one call site.
        cite = CallSiteCache.keep(0, CallSiteCache.createCallSite(linkerHandle(), MethodHandles.lookup(), "pzGetDDPath", getDDPathType(), "pega_reporting_reportdata", "pzGetDDPath--(int,String,ClipboardPage,String)"), null);
      }
      catch (LinkageError error)
      {
        // The error is cached so later calls rethrow it without trying to link again.
        cite = CallSiteCache.keep(0, null, error);
      }
    try
    {
      // invokeExact needs the call type (int,String,ClipboardPage,String)String; the cast and the
      // primitive int keep it equal to getDDPathType, which createCallSite already checked against
      // the target.
      return (String)((CallSite)cite.get()).getTarget().invokeExact(uiIndex, fieldName, contentPage, ddPath);
    }
    catch (Throwable thrown) {
      // pass rethrows the throwable unchanged, so the throw keyword here is only for the compiler.
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * The bootstrap handle in cell 1 is shared by all three call sites and is resolved by whichever
   * of them links first.
   */
  private static MethodHandle linkerHandle() {
    CallSiteCache cite = (CallSiteCache)CallSiteCache.cells.get(1);
    if (cite == null)
      try {
        cite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
      }
      catch (ReflectiveOperationException error) {
        // Reflection failures are turned into LinkageError so that they fit the cached error
        // field.
        cite = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      }
      catch (LinkageError error) {
        cite = CallSiteCache.keep(1, null, error);
      }
    return (MethodHandle)cite.get();
  }

  private static MethodType linkerType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
  }

  private static MethodType getDDPathType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, String.class, ClipboardPage.class, String.class });
  }

  // Lazily links and calls the library function pzSetDDPathForAggValue (cache cell 2).
  private static void setDDPathForAggValue(ClipboardPage parameterPage, String inputParameter, ClipboardPage contentPage) {
    CallSiteCache cite = (CallSiteCache)CallSiteCache.cells.get(2);
    if (cite == null)
      try {
        cite = CallSiteCache.keep(2, CallSiteCache.createCallSite(linkerHandle(), MethodHandles.lookup(), "pzSetDDPathForAggValue", setDDPathType(), "pega_reporting_reportdata", "pzSetDDPathForAggValue--(ClipboardPage,String,ClipboardPage)"), null);
      }
      catch (LinkageError error)
      {
        cite = CallSiteCache.keep(2, null, error);
      }
    try
    {
      ((CallSite)cite.get()).getTarget().invokeExact(parameterPage, inputParameter, contentPage);
    }
    catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static MethodType setDDPathType() {
    return MethodType.methodType(Void.TYPE, new Class[] { ClipboardPage.class, String.class, ClipboardPage.class });
  }

  // Lazily links and calls the library function pzGetDDPath (cache cell 3).
  private static String getDDPathForLeaf(int uiIndex, String fieldName, ClipboardPage contentPage, String ddPath) {
    CallSiteCache cite = (CallSiteCache)CallSiteCache.cells.get(3);
    if (cite == null)
      try {
        cite = CallSiteCache.keep(3, CallSiteCache.createCallSite(linkerHandle(), MethodHandles.lookup(), "pzGetDDPath", getDDPathType(), "pega_reporting_reportdata", "pzGetDDPath--(int,String,ClipboardPage,String)"), null);
      }
      catch (LinkageError error)
      {
        cite = CallSiteCache.keep(3, null, error);
      }
    try
    {
      return (String)((CallSite)cite.get()).getTarget().invokeExact(uiIndex, fieldName, contentPage, ddPath);
    }
    catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  // Holds each linked value or linkage error once, shared across threads.
  private static final class CallSiteCache
  {
    /**
     * Cells: 0 aggregate path, 1 bootstrap handle, 2 set function, 3 leaf path.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

    /**
     * An entry holds either a value with a null error or a null value with an error.
     */
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // Only the first entry for a cell is installed; reading the cell back returns the winner
      // instead of this thread's own entry.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return (CallSiteCache)cells.get(cell);
    }

    /**
     * A cached failure is thrown again on every use, so a cell that failed to link keeps failing.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object createCallSite(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object callSite = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals arguments[2], the
        // requested MethodType; otherwise linking fails here instead of at invokeExact.
        if (!(callSite instanceof CallSite))
          throw new ClassCastException();
        if (!(((CallSite)callSite).getTarget().type().equals(arguments[2]))) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      LinkageError linkageError;
      // A LinkageError cause is returned as it is. Otherwise the exception type is mapped:
      // IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
      // NoSuchFieldException to NoSuchFieldError, and any other type to
      // IncompatibleClassChangeError.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }

      linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        linkageError = new IllegalAccessError(thrown.getMessage());
      }

      if ((thrown instanceof NoSuchMethodException)) {
        linkageError = new NoSuchMethodError(thrown.getMessage());
      }

      if ((thrown instanceof NoSuchFieldException)) {
        linkageError = new NoSuchFieldError(thrown.getMessage());
      }

      // The cause is the original exception's cause when there is one, otherwise the exception
      // itself.
      linkageError.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return linkageError;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The cast to T is erased at run time, so checked exceptions escape unwrapped; the
      // RuntimeException return type lets callers write throw pass(x).
      throw (T) thrown;
    }
  }
}
