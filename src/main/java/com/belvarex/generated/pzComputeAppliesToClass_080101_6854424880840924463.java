/*
 * Works out which class a step page's page reference applies to. From the step page it walks up
 * through the parents: the first "Rule-Obj-Model" ancestor supplies the root class name and its
 * pyPagesAndClasses list and ends the walk, while any "Rule-Obj-Mapping-JSON" page met on the way
 * sets a list-property prefix. The prefix joined with the step page's pyPageRef is resolved by a
 * function linked as findClassOfPageReference. That call site and the bootstrap handle are cached
 * once in a two-slot array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzComputeAppliesToClass_080101_6854424880840924463 extends pega_integrationengine_default implements Function
{
 private static final LogHelper oLog = new LogHelper(pega_integrationengine_default.class);

  @Override
  public Object invoke(final Object[] aArgs) throws Exception
  {
    // aArgs holds the PublicAPI and then the step page; the result is the resolved class name.
    final String pzReturnValue = pzComputeAppliesToClass08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return pzReturnValue;
  }

 static public final String pzComputeAppliesToClass08_01_01(PublicAPI tools, ClipboardPage stepPage)
 {
String appliesToClass = null;
String objClass = null;
ClipboardPage myStepPage = null;
String rootClassName = null;
ClipboardProperty pagesAndClasses = null;
String myListProperty = "";

// Loop through parent pages and find appliesToClass; for JSON mapping rule, use the list property
myStepPage = stepPage;
// The walk stops at the first model page or when getParentPage returns null; without a model
// ancestor, rootClassName and pagesAndClasses stay null and are passed on as null.
while ( myStepPage != null )
{
	// Identify what kind of parent we are interacting with
	objClass = myStepPage.getString("pxObjClass");
	// Class names are matched ignoring case.
	if ( objClass.equalsIgnoreCase("Rule-Obj-Model") )
	{
		appliesToClass = myStepPage.getString("pyClassName");
		rootClassName = appliesToClass;
		pagesAndClasses = myStepPage.getProperty("pyPagesAndClasses");
		break;
	}
	else if ( objClass.equalsIgnoreCase("Rule-Obj-Mapping-JSON") )
	{
		// The walk does not stop here, so with several JSON mapping pages the last one met, the
		// highest below any model page, sets the prefix.
		myListProperty = myStepPage.getString("pyListProperty");
	}
	myStepPage = myStepPage.getParentPage();
	
}

// The prefix is joined without a separator, so "A" and ".B" give "A.B"; with no JSON mapping page
// the prefix stays "" and pyPageRef is used alone.
String pPropPage = myListProperty + stepPage.getString("pyPageRef");
// The class found at the model page is replaced by the linked function's answer; the root class is
// still passed to it separately as rootClassName.
appliesToClass = callFindClassOfPageReference(pPropPage, pagesAndClasses, rootClassName, tools);
return appliesToClass;
 }

  // Rule metadata
  final private static String[] pzMetadataString = {
    "pzComputeAppliesToClass"
    ,"RULE-UTILITY-FUNCTION DEFAULT PZCOMPUTEAPPLIESTOCLASS--(PUBLICAPI,CLIPBOARDPAGE) #20180713T132834.445 GMT"
    ,"08-01-01"
    ,"20180713T132834.445 GMT"
    ,"Pega-IntegrationEngine"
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
private static String callFindClassOfPageReference(String arg0,ClipboardProperty arg1,String arg2,PublicAPI arg3) {
  // Slot 0 caches the findClassOfPageReference call site; a link failure is stored once and
  // rethrown on every later call.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(0,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"findClassOfPageReference",findClassOfPageReferenceType(),"pega_rules_utilities","findClassOfPageReference--(Strine3f043b445cf2d5f4b7ae0fe1d218d58"),null);
    } catch (final LinkageError e) {linkage = Linkage.keep(0,null,e);}}
  try {
    // invokeExact needs exactly (String, ClipboardProperty, String, PublicAPI)String, which site
    // checked when linking.
    return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0,arg1,arg2,arg3);
  }    catch (final Throwable t) {throw Linkage.pass(t);} }
// Linkage: - inner class ---------------------------------:|
private static final class Linkage {
  /**
   * Only two slots are used here: 0 for the call site and 1 for the bootstrap handle.
   */
  final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
  final Object value; final LinkageError error;
  // Ctor ---
  Linkage(Object val, LinkageError err) {
    value = val;
    error = err;
  }
  // Store Value or Error Once, Return Cached Cell ---
  static Linkage keep(int i, Object v, LinkageError e) {
    // compareAndSet keeps the first outcome, so racing threads all end up with the same cell.
    cells.compareAndSet(i,null,new Linkage(v,e));
    return cells.get(i);
  }
  Object get() {
    // A stored failure is thrown on each access, never retried.
    if (error != null) {throw error;}
    else {
      return value;
    }
  }
  /**
   * Requires a bootstrap whose first parameter is a Lookup and converts its result to the Class in
   * ba[2].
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
      // The bootstrap must return a CallSite whose target type equals arg[2], the type the caller
      // will use with invokeExact.
      Object res=handle.invokeWithArguments(arg);
      if (!(res instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
      if (!((CallSite)res).getTarget().type().equals(arg[2])) throw new WrongMethodTypeException();
      return res;
    } catch (final Error e) {throw e;}
    catch (final Throwable t) {throw new BootstrapMethodError(t);} }
  // Linkage Failure: Convert Reflective Exception ----------|
  static LinkageError failure(ReflectiveOperationException ex) {
    // A LinkageError cause is returned directly; otherwise the reflective exception is mapped to
    // the matching error, with its cause attached.
    if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
    LinkageError err=new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
        err.initCause(ex.getCause()==null?ex:ex.getCause());
        return err; }
  // Linkage: Rethrow Exception -----------------------------|
  static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
    // The erased cast lets any Throwable escape without a throws clause.
    throw (T)thr; } }
// Fnc: --------------------------------------------------:|
private static MethodHandle linkFunctionHandle() {
  // Slot 1 holds the bootstrap handle, looked up once and cached even when the lookup fails.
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
  return MethodType.methodType(CallSite.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class});
}
// Method Type ------------------------------------------:|
private static MethodType findClassOfPageReferenceType() {
  // Must equal the linked target's type exactly, because site checks it with equals.
  return MethodType.methodType(String.class,new Class[]{String.class,ClipboardProperty.class,String.class,PublicAPI.class});
}

}
