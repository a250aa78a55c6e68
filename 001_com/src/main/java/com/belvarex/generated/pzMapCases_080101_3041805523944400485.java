/*
 * Builds the case hierarchy map for a work page: it finds the top-level cover case and hands it,
 * under the page name pyTopCaseWork, to pzLoadCaseHierarchy together with the work objects that
 * have pending saves. pzMapCases08_01_01 first resolves the cover page, then the top-level key and
 * class. It then takes the top case from the clipboard, from a stub page, or from the database,
 * depending on whether the page is loaded and whether its case type is circumstanced. The
 * pyReference value HasTopCase on pyTopCaseMap marks a map as done. Calls to getPublicAPI and
 * isAncestorOf are bound lazily through call sites cached in Linkage.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.database.DeferredOperation;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzMapCases_080101_3041805523944400485
        extends com.belvarex.generated.pega_processengine_workutilities
        implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_processengine_workutilities.class);

  /**
   * Entry point through Function: args must hold the top case map page, the work page and the
   * parameter page, in that order, and nothing is returned.
   */
  public Object invoke(Object[] args) throws Exception
  {
    pzMapCases08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)args[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)args[1], (com.lanritec.belvarex.pub.runtime.ParameterPage)args[2]);
    return null;
  }
  public static final void pzMapCases08_01_01 (com.lanritec.belvarex.pub.clipboard.ClipboardPage pyTopCaseMap, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyCurrentWorkPage, com.lanritec.belvarex.pub.runtime.ParameterPage pyCurrentParameterPage)
  {
    // A map already marked HasTopCase is left as it is, so repeated calls do no work.
    if(pyTopCaseMap.getString("pyReference").equals("HasTopCase")) { return ; } 
    // Unless the parameter AlwaysBuildTheTree is exactly "true", the tree is built only when at
    // least one of the two dependency checks on the work page holds.
    if(!(pyCurrentParameterPage.getString("AlwaysBuildTheTree").equals("true")) && !pzCoveredAreDependent(pyCurrentWorkPage) && !pzHasDependents(pyCurrentWorkPage)) { return ; } 
    PublicAPI tools = currentPublicApi();
    com.lanritec.belvarex.pub.clipboard.ClipboardPage coverPage = null ;
    String topCaseKey = "";
    // An empty pxCoverInsKey means the work page is its own cover, and a key whose page is not on
    // the clipboard also falls back to the work page.
    String coverKey = pyCurrentWorkPage.getString(".pxCoverInsKey");
    if(coverKey.equals("")) { coverPage = pyCurrentWorkPage; } 
    else { coverPage = tools.findPageByHandle(coverKey); if(coverPage==null) { coverPage = pyCurrentWorkPage; } }  
    String coverHandle = coverPage.getString(".pzInsKey");
    // When the cover page has no pzInsKey, a work page that is its own cover ends the call;
    // otherwise the handle is asked of the database, and a DatabaseException leaves it empty.
    if(coverHandle.equals("")) { if(coverKey.equals("")) { return ; } try { coverHandle = tools.getDatabase().getHandle(coverPage); } catch (DatabaseException e) { coverHandle = ""; } } 
    // The returned map supplies both pzInsKey and pxObjClass of the top-level cover, and an empty
    // key ends the call.
    com.lanritec.belvarex.pub.util.StringMap returnMap = pxGetTopLevelCoverKeyAndClass(coverPage.getString(".pxObjClass"),coverHandle);
    topCaseKey = returnMap.getString("pzInsKey");
    if(topCaseKey==null || topCaseKey.equals("")) { return ; } 
    com.lanritec.belvarex.priv.database.PegaDatabase db = (com.lanritec.belvarex.priv.database.PegaDatabase)tools.getDatabase();
    java.util.Iterator deferredOps = db.getDeferredOps().iterator();
    // Work objects with pending saves, keyed by pzInsKey
    java.util.Map deferredWOMap = new java.util.HashMap(); DeferredOperation op; 
    // Only SaveInstance operations whose instance class has Work- as an ancestor are kept; when
    // two saves share one pzInsKey, the later one in iteration order replaces the earlier one in
    // the map.
    while(deferredOps.hasNext()) {
      op = (DeferredOperation)deferredOps.next();
      com.lanritec.belvarex.pub.clipboard.ClipboardPage instancePage = null ;
      if(op instanceof DeferredOperation.SaveInstance)
      { DeferredOperation.SaveInstance tempOpVal = (DeferredOperation.SaveInstance)op; instancePage = tempOpVal.getInstance(); if(isAncestorOf(tools, instancePage.getString("pxObjClass"),"Work-")) { deferredWOMap.put(instancePage.getString("pzInsKey"),instancePage); }  }  
    }
    com.lanritec.belvarex.pub.clipboard.ClipboardPage topCasePage = tools.findPageByHandle(topCaseKey);
    if(topCasePage!=null)
    {
      // When the top case page is already named pyTopCaseWork, it is loaded as it is.
      if(!topCasePage.getName().equals("pyTopCaseWork"))
      {
        // The rename is applied to the copy, so the page found by handle keeps its own name.
        com.lanritec.belvarex.pub.clipboard.ClipboardPage topPageCopy = topCasePage.copy();
        topPageCopy.rename("pyTopCaseWork");
        // Marking the map before pzLoadCaseHierarchy runs means any later call with this map
        // returns at the first check.
        pyTopCaseMap.putString("pyReference","HasTopCase");
        pzLoadCaseHierarchy(pyTopCaseMap, topPageCopy, deferredWOMap);
      }
      else
      {
        pyTopCaseMap.putString("pyReference","HasTopCase");
        pzLoadCaseHierarchy(pyTopCaseMap, topCasePage, deferredWOMap);
      }
    }
    else
    {
      // When the case is not on the clipboard, the class from the top-level lookup is needed to
      // find the case type, so an empty class ends the call.
      String topCaseClass = returnMap.getString("pxObjClass");
      if(topCaseClass==null || "".equals(topCaseClass)) { return ; } 
      com.lanritec.belvarex.pub.util.StringMap caseTypeKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
      caseTypeKeys.putString("pxObjClass", "Rule-Obj-CaseType");
      caseTypeKeys.putString("pyClassName",topCaseClass);
      caseTypeKeys.putString("pyPurpose","pyDefault");
      String strCircumstanceType = "";
      // Rule resolution stats for the default case type of the top class give its circumstance
      // type; if the lookup throws, the error is logged and the empty type sends control to the
      // database open below.
      try { RuleResolutionCandidates rrCandidates = ((PegaDatabase)tools.getDatabase()).openAllVersionsWithStats(caseTypeKeys);
        strCircumstanceType = rrCandidates.getStats().getCircumstanceType();
      } catch(DatabaseException dbe) { oLog.infoForced(dbe); }
      // Without circumstancing, a stub page holding the key is enough; otherwise open the case
      if(strCircumstanceType.equals("NONE")) {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage topPage = tools.createPage(topCaseClass,"pyTopCaseWork");
        // Only pzInsKey is set on the new page, and no case data is read from storage.
        topPage.putString("pzInsKey",topCaseKey);
        pyTopCaseMap.putString("pyReference","HasTopCase");
        pzLoadCaseHierarchy(pyTopCaseMap, topPage, deferredWOMap);
      } else
      {
        try
        {
          com.lanritec.belvarex.pub.clipboard.ClipboardPage cpOpenResult = tools.getDatabase().open(topCaseKey, true);
          // When the open yields no page or throws, a message goes on the current work page and
          // pyTopCaseMap stays unmarked, so the first check does not stop a later call.
          if(cpOpenResult != null)
          {
            cpOpenResult.rename("pyTopCaseWork");
            pyTopCaseMap.putString("pyReference","HasTopCase");
            pzLoadCaseHierarchy(pyTopCaseMap, cpOpenResult, deferredWOMap);
          }
          else
          {
            pyCurrentWorkPage.addMessage("pyFailedToOpenTopCase");
          }
        }
        catch(com.lanritec.belvarex.pub.database.DatabaseException e)
        {
          pyCurrentWorkPage.addMessage(e.getMessage()); 
        }
      }
    }
  }
  private static final String[] pzMetadataString = new String[] 
  {"pzMapCases","RULE-UTILITY-FUNCTION WORKUTILITIES PZMAPCASES #20180713T133140.762 GMT","08-01-01","20180713T133140.762 GMT","Pega-ProcessEngine","Final"};
  public final String[] pzGetMetaData()
  {
    // Returns the shared array itself on each call, not a copy.
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call, with element 4 first and element 2 second.
    return new String[] { pzMetadataString[4], pzMetadataString[2]};
  }
  private static PublicAPI currentPublicApi()
  {
    // Slot 0 holds the getPublicAPI call site; the first call links it, and a LinkageError raised
    // during linking is stored so that every later call rethrows it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    try { linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "getPublicAPI", getPublicApiType(), "pega_rules_utilities", "getPublicAPI--()"), null);}
    catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
    // invokeExact needs the call type ()PublicAPI exactly, and the cast supplies it; any checked
    // exception from the target is rethrown unwrapped by pass.
    try { return (PublicAPI)((CallSite)linked.get()).getTarget().invokeExact(); }
    catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }
  private static MethodHandle linkFunctionHandle()
  {
    // Slot 1 caches the bootstrap handle shared by both call sites, found by static lookup with
    // the type from linkFunctionType.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);}
    catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
    catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
    return (MethodHandle)linked.get();
  }
  private static MethodType linkFunctionType()
  {
    // This is the bootstrap shape: lookup, name, method type and trailing extra arguments,
    // returning a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  private static MethodType getPublicApiType()
  {
    Class<?>[] parameters = {};
    return MethodType.methodType(PublicAPI.class, parameters);
  }
  private static boolean isAncestorOf(PublicAPI api, String className, String ancestorClass)
  {
    // Slot 2 holds the isAncestorOf call site, which is linked and cached in the same way as slot
    // 0.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    try { linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isAncestorOf", isAncestorOfType(), "pega_rules_default", "isAncestorOf--(Activity,String,String)"), null);}
    catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
    // The boolean cast and the argument types form (PublicAPI,String,String)boolean, which must
    // equal isAncestorOfType for invokeExact to succeed.
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(api, className, ancestorClass); }
    catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }
  private static MethodType isAncestorOfType()
  {
    Class<?>[] parameters = {PublicAPI.class, String.class, String.class};
    return MethodType.methodType(boolean.class, parameters);
  }
  // Lazily linked call sites and handles, cached per slot together with any linkage failure
  private static final class Linkage
  {
    /**
     * There are three slots, indexed 0 to 2 as used above, and an empty slot means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps whichever entry reaches an empty slot first; a thread that loses the
      // race gets the winner's entry back, so all callers share one linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    Object get()
    {
      // A cached failure is rethrown as the same error object on every call.
      if (error != null)
      throw error;
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // arguments[2] is the expected MethodType, passed as the third bootstrap argument after
        // the lookup and the name.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
        throw new ClassCastException();
        // A result that is not a CallSite, or whose target type differs from the requested type,
        // is rejected; these exceptions and any other non-Error throwable are wrapped in
        // BootstrapMethodError, while Errors pass through unchanged.
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
        throw new WrongMethodTypeException();
        return made;
      }
      catch (Error error)
      { throw error; }
      catch (Throwable thrown)
      { throw new BootstrapMethodError(thrown); }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      { throw error; }
      catch (Throwable thrown)
      { throw new BootstrapMethodError(thrown); }
    }
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned directly; otherwise the exception type picks the error,
      // so NoSuchMethodException becomes NoSuchMethodError with the same message, and any type not
      // listed becomes IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError)
      return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
      error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
      error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
      error = new NoSuchFieldError(thrown.getMessage());
      // The original cause is attached as the cause, or the exception itself when it has no cause.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    /**
     * Rethrows any throwable, checked or not, without declaring it; T is inferred as an unchecked
     * type at the call site, and the RuntimeException return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    { throw (T)thrown; }
  }
}
