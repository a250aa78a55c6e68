/*
 * Runs an activity, named by class and activity name, against a content page, and can put that
 * page through a locale conversion around the call. invoke unpacks a six-element argument array by
 * position and delegates to callContentActivity08_01_01. That method sets a parameter, builds the
 * activity keys and calls doActivity. In a finally block it then either converts the page back or
 * puts back a copy taken before conversion. The two locale helpers reach their targets through
 * call sites linked on first use and cached in Linkage cells 0 and 2, while cell 1 holds the
 * factory handle both helpers fetch before linking.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

//------------------------------------------------------------------------------
// RULE-UTILITY-FUNCTION  LISTVIEW : callContentActivity
//------------------------------------------------------------------------------

public class callContentActivity_080101_5151693915626284150 extends pega_wb_listview implements Function {

  private final static LogHelper oLog = new LogHelper(pega_wb_listview.class);

//------------------------------------------------------------------------------
public Object invoke(Object[] aArgs) throws Exception {

  // Argument order is fixed: class name, activity name, content page, page name, restore flag,
  // tools; a null at index 4 fails on unboxing before anything runs.
  callContentActivity08_01_01((String)aArgs[0],
			(String)aArgs[1],
			(ClipboardPage)aArgs[2],
			(String)aArgs[3],
			((Boolean)aArgs[4]).booleanValue(),
			(PublicAPI)aArgs[5]);
  return null;
}

//------------------------------------------------------------------------------
public static final void callContentActivity08_01_01(String strClassName, String strActivityName, ClipboardPage pgContentPage, String strContentPageName, boolean bRestorePage, PublicAPI tools) {


  // The page's own pyTranslateFromLocale flag decides whether conversion and the cleanup in
  // finally happen at all; when false the activity runs on the page as is.
  boolean bTranslateFromLocale = pgContentPage.getBoolean(".pyTranslateFromLocale");

  ClipboardPage pgCopyPage  = null;
  boolean       bConverted  = false;

  try {
    if (bTranslateFromLocale) {
      // The snapshot is taken before conversion so the finally block can put the page back if
      // conversion does not report success.
      pgCopyPage = (ClipboardPage) pgContentPage.copy();
      // bConverted is set only if this call returns; if it throws, the flag stays false and the
      // finally block falls back to the snapshot.
      bConverted = convertPageFromLocale(pgContentPage, false);
    }


    // The page name goes on the current parameter page, the same page passed to doActivity below,
    // so the activity can read it as pyContentPage.
    tools.putParamValue("pyContentPage", strContentPageName);
    HashStringMap activityKeys = new HashStringMap();
    activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
    activityKeys.putString("pyClassName", strClassName);
    activityKeys.putString("pyActivityName", strActivityName);
    tools.doActivity(activityKeys, pgContentPage, tools.getParameterPage());
  } finally {
    if (bTranslateFromLocale) {
      if (bConverted) {
        // After a successful conversion the page is converted back only when the caller asked for
        // it; with bRestorePage false it is left in its converted form.
        if (bRestorePage) { restorePageFromLocale(pgContentPage, true); };
      } else {
        // Conversion returned false or threw, so the page is replaced by the snapshot taken before
        // it.
        pgContentPage.replace(pgCopyPage, true);
      }
    }
  }

}

//------------------------------------------------------------------------------
  private final static String[] pzMetadataString = {
    "callContentActivity",
    "RULE-UTILITY-FUNCTION LISTVIEW CALLCONTENTACTIVITY #20180713T131742.436 GMT",
    "08-01-01",
    "20180713T131742.436 GMT",
    "Pega-WB",
    "Final"
  };

  public final String[] pzGetMetaData(){
    return pzMetadataString;
  }

  /**
   * Builds a fresh two-element array of ruleset name then version, here Pega-WB and 08-01-01.
   */
  public static String[] getRuleSetForUnqualifiedVersion(){
    return new String[]{
      pzMetadataString[4] /*ruleset name*/,
      pzMetadataString[2] /*version*/
    };
  }

  private final static boolean convertPageFromLocale(ClipboardPage param0, boolean param1) {
  // Cell 0 caches the linked call site; the first call links it, later calls reuse it or rethrow
  // the stored error if linking failed.
  Linkage singleton$=Linkage.cells.get(0);
  if (singleton$==null) {
    try {
      final MethodHandle robust$=linkFunctionHandle();
      // The factory gets a lookup, the target name, the expected type and two descriptor strings;
      // site checks that the returned call site has exactly the type from
      // convertPageFromLocaleType.
      singleton$=Linkage.keep(0,Linkage.site(robust$,MethodHandles.lookup(),"convertPageFromLocale",convertPageFromLocaleType(),"pega_wb_reportcontentbuilder","convertPageFromLocale--(ClipboardPage,boolean)"),null);
    } catch(LinkageError e$) {
      // A linking failure is cached like a success, so every later call throws the same error
      // without retrying.
      singleton$=Linkage.keep(0,null,e$);
    }
  }
  try {
    // invokeExact needs the call shape (ClipboardPage,boolean)boolean exactly, which is why the
    // result is cast to boolean and the arguments keep their declared types.
    return (boolean)((CallSite)singleton$.get()).getTarget().invokeExact(param0,param1);
  } catch(Throwable t$) {
    throw Linkage.pass(t$);
  }
}

  private final static MethodHandle linkFunctionHandle() {
    // Cell 1 holds the handle for IdyLibraryCallLinkageHandler.linkFunction, looked up once and
    // shared by both helpers.
    Linkage singleton$=Linkage.cells.get(1);
  if (singleton$==null) {
    try {
      singleton$=Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
    } catch(ReflectiveOperationException e$) {
      singleton$=Linkage.keep(1,null,Linkage.failure(e$));
    } catch(LinkageError e$) {
      singleton$=Linkage.keep(1,null,e$);
    }
  }
  return (MethodHandle)singleton$.get();
}

  private final static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class);
}

  private final static MethodType convertPageFromLocaleType() {
    return MethodType.methodType(boolean.class,ClipboardPage.class,boolean.class);
}

  private final static boolean restorePageFromLocale(ClipboardPage param0, boolean param1) {
  Linkage singleton$=Linkage.cells.get(2);
  if (singleton$==null) {
    try {
      final MethodHandle robust$=linkFunctionHandle();
      // Caches its call site in cell 2, linked with the same target name, type and descriptors as
      // the one in cell 0.
      singleton$=Linkage.keep(2,Linkage.site(robust$,MethodHandles.lookup(),"convertPageFromLocale",convertPageFromLocaleType(),"pega_wb_reportcontentbuilder","convertPageFromLocale--(ClipboardPage,boolean)"),null);
    } catch(LinkageError e$) {
      singleton$=Linkage.keep(2,null,e$);
    }
  }
  try {
    return (boolean)((CallSite)singleton$.get()).getTarget().invokeExact(param0,param1);
  } catch(Throwable t$) {
    throw Linkage.pass(t$);
  }
}

  // Lazily linked call sites and handles, cached per cell index
  private final static class Linkage {

    static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;
    Linkage(Object value,LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static Linkage keep(int index,Object value,LinkageError error) {
      // compareAndSet installs the entry only if the slot is still empty, so when two threads link
      // at once the first stored result wins and both return it.
      cells.compareAndSet(index,null,new Linkage(value,error));
      return cells.get(index);
    }

    Object get() {
      if (error!=null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle factory,Object... args) {
      try {
        // The arguments reach the factory in order: lookup, name, type, then any descriptors, so
        // args[2] is the requested MethodType.
        Object value=factory.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A call site whose target type differs from the requested one is rejected here at link
        // time rather than at the first invokeExact.
        if (!((CallSite)value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle factory,Object... args) {
      try {
        if  (factory.type().parameterCount()<2||factory.type().parameterType(0)!= MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
        return MethodHandles.identity((Class<?>)args[2]).invoke(factory.invokeWithArguments(args));
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if  (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
      }
      // Starts from IncompatibleClassChangeError and narrows by exception kind; for example a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception, while a LinkageError already carried as cause is returned as is.
      LinkageError result=new IncompatibleClassChangeError(cause.getMessage());
      if  (cause instanceof IllegalAccessException) {
        result=new IllegalAccessError(cause.getMessage());
      }
      if  (cause instanceof NoSuchMethodException) {
        result=new NoSuchMethodError(cause.getMessage());
      }
      if  (cause instanceof NoSuchFieldException) {
        result=new NoSuchFieldError(cause.getMessage());
      }
      result.initCause(cause.getCause()==null?cause:cause.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      // The unchecked cast lets a checked Throwable escape without a throws clause; the
      // RuntimeException return type only lets callers write throw Linkage.pass(t), which ends the
      // path for the compiler.
      throw (T)exception;
    }
  }
}
