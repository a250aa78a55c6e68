/*
 * Emits markup and Java source into an assembly stream so that a cell is wrapped in a refreshable
 * div. invoke unpacks four positional arguments for the static generator. The generator asks two
 * harness library functions for the client-side properties of a when condition and for the
 * properties to track. Those functions are reached through call sites that are linked on first
 * use. Each linked result, or the error raised while linking it, is cached in a shared three-slot
 * array, so later calls from any thread reuse it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateCellRefreshDiv_080101_1838361167773897067 extends pega_uiengine_pzcontrol implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object p[]) throws Exception
  {
    // A wrong type at any of positions 0 to 3 fails here with a ClassCastException; the result is
    // always null because all output goes to the stream.
    pzGenerateCellRefreshDiv08_01_01((String) (p[0]),(ClipboardPage) (p[1]),(IAssemblyStreamSupport) (p[2]),(PublicAPI) (p[3]));
     return null;
}

public static final void pzGenerateCellRefreshDiv08_01_01(String whenCondition, ClipboardPage cellPage, IAssemblyStreamSupport stream, PublicAPI tools) {
    //Propname without dots are considered as absolute properties
      String strFilteredXML = getClientWhenProperties(whenCondition); 

     // The CellId attribute value is left without its closing quote; that quote comes from either
     // the thread_name text or the final "' >".
     stream.emitASconst("<div id='CT' " + " RCW = '" + strFilteredXML  + "' RC = '" + whenCondition + "'"+ " CellId = '" + cellPage.getString("pyCellId")  );
      // The emitted if runs later, inside the generated code, so the thread_name attribute is
      // written only when the runtime thread name contains one of the two markers.
      stream.emitln(
          "\n	if(" +
          "tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) {"
          );
      stream.emitASconst("' thread_name = '");
      stream.emitAS("tools.getThread().getName()");
      stream.emitln("}");
      stream.emitASconst("' >");    

      // Register the properties of the when condition with the change tracker of the cell.
      Set<String> aPropsToCheckInTracker = new HashSet<String>();
      // Copying into a HashSet drops duplicate property names; the order in which tracking calls
      // are emitted follows the set's iteration order.
      aPropsToCheckInTracker.addAll(getPropsForTracking(false,whenCondition));       
      // With no properties to track, no tracking code is emitted at all.
      if (!aPropsToCheckInTracker.isEmpty()) {
        stream.emitln("try{");
        // Every increaseIndent here is matched by a decreaseIndent below. The emitted check limits
        // tracking to requests that carry a non-empty AJAXTrackID parameter.
        stream.increaseIndent().emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
        stream.increaseIndent().emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker cellChangeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
        for(Iterator iter = aPropsToCheckInTracker.iterator(); iter.hasNext();) {
          String strProp = (String) iter.next();
          // A name starting with a dot is relative to the step page. For example, ".Amount"
          // becomes tools.getStepPage().getReference()+".Amount" at runtime, while "Amount" is
          // passed as a literal.
          if(strProp.startsWith(".")) {
            stream.emitln("cellChangeTracker.trackValueChanges(" + "tools.getStepPage().getReference()+\"" + strProp +"\", -1);");
          } else {
            stream.emitln("cellChangeTracker.trackValueChanges(" + "\"" + strProp +"\", -1);");
          }
        }
        // Closes the emitted if and then the try, in the reverse of the order they were opened.
        stream.decreaseIndent().emitln("}");
        stream.decreaseIndent().emitln("}catch(Exception e){}");
      }

  }

  
  private static final String[] pzMetadataString = { "pzGenerateCellRefreshDiv", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECELLREFRESHDIV #20180713T133344.854 GMT", "08-01-01",
      "20180713T133344.854 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    // Returns the shared array itself, not a copy.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a fresh two-element array from the fifth and third metadata entries.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

// Calls GetClientWhenProperties of the pega_uiengine_harness library through a lazily linked call site.
private static String getClientWhenProperties(String strCondition) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // The bootstrap receives the lookup, name, method type, library name and signature in
            // that order; site checks the linked target against the type at index 2.
            linked = Linkage.keep(0,
                    Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "GetClientWhenProperties", clientWhenPropertiesType(),
                    "pega_uiengine_harness", "GetClientWhenProperties--(String)"), null);
        } catch (LinkageError error) {
            // Caching the error means every later call rethrows the same LinkageError from get()
            // instead of trying to link again.
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        // invokeExact requires the call's static types to match exactly; the String cast and
        // String argument give (String)String, the type returned by clientWhenPropertiesType.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(strCondition);
    } catch (Throwable thrown) {
        // pass always throws, so the throw statement is never reached; it only tells the compiler
        // this path ends. Checked exceptions from the target propagate unwrapped.
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle linkFunctionHandle() {
    // Slot 1 holds the bootstrap handle that both call sites share, so it is looked up at most
    // once.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
                    null);
        } catch (ReflectiveOperationException error) {
            // A reflective failure, such as a missing linkFunction, is turned into the matching
            // LinkageError before it is cached.
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
    // Matches the standard bootstrap shape: a lookup, a name and a method type, followed by extra
    // arguments.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType clientWhenPropertiesType() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(String.class, parameters);
}

// Calls pzGetPropsForTracking of the pega_uiengine_harness library through a lazily linked call site.
private static Set getPropsForTracking(boolean bTrackCells, String propertyName) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2,
                    Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGetPropsForTracking", propsForTrackingType(),
                    "pega_uiengine_harness", "pzGetPropsForTracking--(boolean,String)"), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    try {
        // The primitive boolean argument and the Set cast make the call type (boolean,String)Set,
        // as invokeExact needs.
        return (Set) ((CallSite) linked.get()).getTarget().invokeExact(bTrackCells, propertyName);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodType propsForTrackingType() {
    Class<?>[] parameters = {boolean.class, String.class};
    return MethodType.methodType(Set.class, parameters);
}

// Holds a linked value or the error raised while linking it.
private static final class Linkage {
    /**
     * Slot 0 holds the GetClientWhenProperties call site, slot 1 the bootstrap handle, and slot 2
     * the pzGetPropsForTracking call site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
        // If two threads link the same slot at once, compareAndSet keeps only the first Linkage
        // stored, and reading the slot back gives every caller that same one.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        // A failed link is remembered, so each later get() rethrows the original error.
        if (error != null) {
            throw error;
        }
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            }
            // Rejects a call site whose target type differs from the requested MethodType, so the
            // later invokeExact never runs against a mismatched target.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return made;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            // Passing the bootstrap's result through an identity handle for the class at index 2
            // converts it to that type or fails.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
        // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
        // cause is that exception; a cause that is already a LinkageError is returned as is.
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
        }
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so any Throwable, checked or not, is
        // rethrown without being declared.
        throw (T) thrown;
    }
}

}
