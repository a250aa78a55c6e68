/*
 * Copies each grouping page in cpColGrouping into a new detached "Embed-ReportResultGrouping" page
 * and appends it to cpRows, descending into nested groupings as deep as the source goes. For each
 * source page, four string fields are copied, .pyValues is filled by the function linked as
 * pzCreateColumnNode, and any .pyGrouping children are handed to the function linked as
 * pzColumnNode, the same name as this entry. Both linked calls are resolved lazily through one
 * shared bootstrap handle, and every outcome, success or failure, is cached once in the Linkage
 * cells array. invoke only adapts an Object[] to the static entry.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzColumnNode_080101_150376190342199556 extends pega_reporting_reportdata implements Function
{
 private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  @Override
  public Object invoke(final Object[] aArgs) throws Exception
  {
    // aArgs must hold two ClipboardProperty values in order, the groupings to read and then the
    // list to append to; the result is always null because the work is done on cpRows.
    pzColumnNode08_01_01((ClipboardProperty)aArgs[0], (ClipboardProperty)aArgs[1]);
    return null;
  }

 static public final void pzColumnNode08_01_01(ClipboardProperty cpColGrouping, ClipboardProperty cpRows)
 {
PublicAPI tools;
tools=null;
ClipboardPage pgRowNode=null,pgNewRowNode=null;
// The PublicAPI comes from the current thread's context, and no page can be created without it, so
// the method fails before touching either property.
PRThread thisThread = ThreadContainer.get();
if (thisThread != null) {  
  tools = thisThread.getPublicAPI(); 
  } 
if(tools==null) 
  { 
  throw new PRRuntimeError("Can't get a PublicAPI reference in Rule-Utility-Function ReportData.pzColumnNode");     
  } 
// Pages are read 1-based, so index t+1 is used: a size of 3 copies pages 1, 2 and 3, and an empty
// list appends nothing.
for (int t = 0; t < cpColGrouping.size(); t++) {
    ClipboardProperty cp1 = null;
    ClipboardProperty cp2 = null;
    pgRowNode = cpColGrouping.getPageValue(t+1);
    pgNewRowNode = tools.createPage("Embed-ReportResultGrouping", "");
// Detaching keeps the fresh page out of the clipboard, so it exists only as the element added to
// cpRows at the end of this pass.
pgNewRowNode.removeFromClipboard();
pgNewRowNode.putString(".pyFieldCaption",pgRowNode.getString(".pyFieldCaption"));
pgNewRowNode.putString(".pyPropertyReference",pgRowNode.getString(".pyPropertyReference"));
pgNewRowNode.putString(".pzUIIndex",pgRowNode.getString(".pzUIIndex"));
pgNewRowNode.putString(".pzDDPath",pgRowNode.getString(".pzDDPath"));
ClipboardProperty cpAggGroup = pgRowNode.getProperty(".pyAggGrouping");
ClipboardProperty cpNewValue = pgNewRowNode.getProperty(".pyValues");
    // .pyValues is filled from .pyAggGrouping before any nested grouping is handled.
    callCreateColumnNode(cpAggGroup, cpNewValue);
    // Only a source page with at least one nested grouping is descended, and each level writes its
    // children into the new page's own .pyGrouping.
    if (pgRowNode.getProperty(".pyGrouping").size() > 0) {
      cp1 = pgRowNode.getProperty(".pyGrouping");
      cp2 = pgNewRowNode.getProperty(".pyGrouping");
      callColumnNode(cp1, cp2);
      }
    // The page is appended only after its values and children are complete.
    cpRows.add(pgNewRowNode);
    }
 }

  // Rule metadata
  final private static String[] pzMetadataString = {
    "pzColumnNode"
    ,"RULE-UTILITY-FUNCTION REPORTDATA PZCOLUMNNODE #20180713T134328.737 GMT"
    ,"08-01-01"
    ,"20180713T134328.737 GMT"
    ,"Pega-Reporting"
    ,"Final"
  };

  @Override
  final public String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Pairs the ruleset name at index 4 with the version at index 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

// Linkage: +-----------------------------------------------:|
private static void callCreateColumnNode(ClipboardProperty arg0,ClipboardProperty arg1) {
  // Slot 0 caches the pzCreateColumnNode call site; after the first attempt the stored outcome is
  // reused, so a link failure is rethrown on every call and never retried.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(0,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"pzCreateColumnNode",pagePropertiesType(),"pega_reporting_reportdata","pzCreateColumnNode--(ClipboardProperty,ClipboardProperty)"),null);
    } catch (final LinkageError e) {linkage = Linkage.keep(0,null,e);}}
  // Any Throwable from the target, checked or not, is captured and rethrown unchanged through
  // pass.
  Throwable t$ = null;
  try {
    ((CallSite)linkage.get()).getTarget().invokeExact(arg0,arg1);
  }    catch (final Throwable t) {t$=t;}
  finally {if (t$ != null) {throw Linkage.pass(t$);}} }
// Fnc: --------------------------------------------------:|
private static MethodHandle linkFunctionHandle() {
  // Slot 1 holds the bootstrap handle shared by both call sites; a reflective lookup failure is
  // turned into a LinkageError by failure and cached just like a success.
  Linkage l$ = (Linkage)Linkage.cells.get(1);
  if (l$ == null) {
    try {
      l$ = Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
    } catch (final ReflectiveOperationException e) {l$ = Linkage.keep(1,null,Linkage.failure(e));}
    catch (final LinkageError e2) {l$ = Linkage.keep(1,null,e2);}}
  return (MethodHandle)l$.get();
}
// Method Type ------------------------------------------:|
private static MethodType linkFunctionType() {
  // The bootstrap shape is (Lookup, name, MethodType, Object[]) returning a CallSite; the trailing
  // array receives the class name and signature key passed to site.
  return MethodType.methodType(CallSite.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class});
}
// Method Type ------------------------------------------:|
private static MethodType pagePropertiesType() {
  return MethodType.methodType(void.class,new Class[]{ClipboardProperty.class,ClipboardProperty.class});
}
// Linkage: +-----------------------------------------------:|
private static void callColumnNode(ClipboardProperty arg0,ClipboardProperty arg1) {
  // Slot 2 caches the nested pzColumnNode call site with the same keep-once rule as slot 0.
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(2,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"pzColumnNode",pagePropertiesType(),"pega_reporting_reportdata","pzColumnNode--(ClipboardProperty,ClipboardProperty)"),null);
    } catch (final LinkageError e) {linkage = Linkage.keep(2,null,e);}}
  Throwable t$ = null;
  try {
    ((CallSite)linkage.get()).getTarget().invokeExact(arg0,arg1);
  }    catch (final Throwable t) {t$=t;}
  finally {if (t$ != null) {throw Linkage.pass(t$);}} }
// Linkage: - inner class ---------------------------------:|
private static final class Linkage {
  /**
   * Three slots: 0 for the pzCreateColumnNode site, 1 for the bootstrap handle, 2 for the
   * pzColumnNode site; null means not yet attempted.
   */
  final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
  final Object value; final LinkageError error;
  // Ctor ---
  Linkage(Object val, LinkageError err) {
    value = val;
    error = err;
  }
  // Store Value or Error Once, Return Cached Cell ---
  static Linkage keep(int i, Object v, LinkageError e) {
    // compareAndSet stores only the first outcome; when two threads link at once, the later cell
    // is dropped and both return the winner.
    cells.compareAndSet(i,null,new Linkage(v,e));
    return cells.get(i);
  }
  Object get() {
    if (error != null) {throw error;}
    else {
      return value;
    }
  }
  /**
   * Runs a bootstrap method whose first parameter is a Lookup and converts its result to the Class
   * in ba[2] through an identity handle; any non-Error is wrapped in BootstrapMethodError.
   */
  static Object constant(MethodHandle bsm, Object... ba) {
    try {
      if (bsm.type().parameterCount() < 2 ||
	  bsm.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
      return MethodHandles.identity((Class<?>)ba[2]).invoke(bsm.invokeWithArguments(ba)); }
    catch (final Error e) {throw e;}
    catch (final Throwable t) {throw new BootstrapMethodError(t);} }
  // Linkage: Call Site -------------------------------------|
  static Object site(MethodHandle handle, Object... arg) {
    try {
      // The elements of arg become the bootstrap arguments; the result must be a CallSite whose
      // target type equals arg[2], so the callers' invokeExact cannot hit a type mismatch.
      Object res=handle.invokeWithArguments(arg);
      if (!(res instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
      if (!((CallSite)res).getTarget().type().equals(arg[2])) throw new WrongMethodTypeException();
      return res;
    } catch (final Error e) {throw e;}
    catch (final Throwable t) {throw new BootstrapMethodError(t);} }
  // Linkage Failure: Convert Reflective Exception ----------|
  static LinkageError failure(ReflectiveOperationException ex) {
    // A cause that is already a LinkageError is returned as is; otherwise the exception type picks
    // the matching error, with IncompatibleClassChangeError for any other type, and the cause or
    // the exception itself is attached.
    if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
    LinkageError err=new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
        err.initCause(ex.getCause()==null?ex:ex.getCause());
        return err; }
  // Linkage: Rethrow Exception -----------------------------|
  static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
    // The cast to T is erased, so thr is thrown as is; the RuntimeException return type only lets
    // callers write throw pass(t).
    throw (T)thr; } }

}
