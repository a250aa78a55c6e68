/*
 * Walks a report row tree. A row with entries in .pyGrouping is handled by calling the library
 * function pzSetRows on each child page in list order. A row with no groupings has
 * pzSetAggregateValueGroup2 called on each page of .pyAggGrouping(1).pyValues. Both calls go
 * through call sites linked lazily on first use and cached in Linkage.cells: 0 for pzSetRows, 1
 * for the shared bootstrap handle, 2 for the aggregate function. A link failure is cached and
 * rethrown on every later call.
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

public class pzSetRows_080101_8748079118921021170 extends pega_reporting_reportdata implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  // ***********************************************************************
  //
  // Name:     pzSetRows
  // Type:     libraryFunction
  // Invoked:  dynamically
  //
  // ***********************************************************************

  public Object invoke(Object[] aArgs) throws Exception
  {
    // The single argument must be the row page; the function has no result, so invoke returns
    // null.
    pzSetRows08_01_01(  (ClipboardPage) aArgs[0]     );

    return null;
  }

  public static final void pzSetRows08_01_01(  ClipboardPage pgRow) 
  //begin method body
  {
    ClipboardProperty cpChild = pgRow.getProperty( ".pyGrouping");
    // Rows with groupings only descend into their children; the aggregate values are visited only
    // for rows without groupings.
    if ( cpChild.size() > 0 )
    {
      for (int j = 0; j < cpChild.size(); j++) 
      {
        // Page lists are indexed from 1, so j+1 maps loop index 0 to the first child page.
        ClipboardPage pgChildRow = cpChild.getPageValue(j+1);
        callPzSetRows ( pgChildRow );
      }
    }
    else
    {
    	// Only the first aggregate grouping's values are visited; with an empty list nothing is
    	// called.
    	ClipboardProperty cpValues = pgRow.getProperty(".pyAggGrouping(1).pyValues");
      for (int j =  0; j < cpValues.size(); j++) 
      {
        ClipboardPage pgValue = cpValues.getPageValue(j+1);
        // Each value page is passed on its own, and any exception from the linked function
        // propagates out and stops the loop.
        String[] ss = callAggregateValueGroup2( pgValue );
      }
    }
  }
  //end method body

  private static final String[] pzMetadataString = {
     "pzSetRows",
     "RULE-UTILITY-FUNCTION REPORTDATA PZSETROWS #20180713T134330.322 GMT",
     "08-01-01",
     "20180713T134330.322 GMT",
     "Pega-Reporting",
     "Final"
 };

 public final String[] pzGetMetaData()
  //begin method body
 {
    return pzMetadataString;
 }
  //end method body

  //  pzSetRows_08.01.01.getRuleSetForUnqualifiedVersion() returns
  //    the rule set and version of the qualified version of this unqualified rule.
  public static String[] getRuleSetForUnqualifiedVersion()
    //begin method body
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
    //end method body
  
  private static void callPzSetRows(final ClipboardPage pgRow) {
      // The first call binds the site to pzSetRows--(ClipboardPage) in pega_reporting_reportdata.
      // bind rejects a site whose target type is not (ClipboardPage)void.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
          try {
              final MethodHandle handle = linkerHandle();
              final MethodHandles.Lookup caller = MethodHandles.lookup();
              final Object[] tuple = new Object[] { caller, "pzSetRows", pzSetRowsType(), "pega_reporting_reportdata", "pzSetRows--(ClipboardPage)" };
              linked = Linkage.store(0, Linkage.bind(handle, tuple), (LinkageError)null);
          }
          catch (LinkageError err) {
              // The LinkageError is stored so that later calls fail the same way without
              // relinking.
              linked = Linkage.store(0, null, err);
          }
      }
      try {
          ((CallSite)linked.get()).getTarget().invokeExact(pgRow);
      }
      catch (Throwable t) {
          // Exceptions from the target, checked or not, leave this method unchanged.
          throw Linkage.<RuntimeException>rethrow(t);
      }
  }
  
  private static MethodHandle linkerHandle() {
      // Cell 1 holds the one stored bootstrap handle that both call sites use.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              linked = Linkage.store(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), (LinkageError)null);
          }
          catch (ReflectiveOperationException err) {
              linked = Linkage.store(1, null, Linkage.toLinkageError(err));
          }
          catch (LinkageError err2) {
              linked = Linkage.store(1, null, err2);
          }
      }
      return (MethodHandle)linked.get();
  }
  
  private static MethodType linkerType() {
      final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType pzSetRowsType() {
      final Class<?>[] parameters = new Class[] { ClipboardPage.class };
      return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static String[] callAggregateValueGroup2(final ClipboardPage pgValue) {
      // Cell 2 links pzSetAggregateValueGroup2 in the same way, expecting the type
      // (ClipboardPage)String[].
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
          try {
              final MethodHandle handle = linkerHandle();
              final MethodHandles.Lookup caller = MethodHandles.lookup();
              final Object[] tuple = new Object[] { caller, "pzSetAggregateValueGroup2", aggregateValueGroup2Type(), "pega_reporting_reportdata", "pzSetAggregateValueGroup2--(ClipboardPage)" };
              linked = Linkage.store(2, Linkage.bind(handle, tuple), (LinkageError)null);
          }
          catch (LinkageError err) {
              linked = Linkage.store(2, null, err);
          }
      }
      try {
          // The cast to String[] is needed for invokeExact to match the call site's exact return
          // type.
          return (String[])((CallSite)linked.get()).getTarget().invokeExact(pgValue);
      }
      catch (Throwable t) {
          throw Linkage.<RuntimeException>rethrow(t);
      }
  }
  
  private static MethodType aggregateValueGroup2Type() {
      final Class<?>[] parameters = new Class[] { ClipboardPage.class };
      return MethodType.methodType(String[].class, parameters);
  }
  
  private static final class Linkage
  {
      static final AtomicReferenceArray<Linkage> cells;
      final Object value;
      final LinkageError error;
      
      Linkage(final Object value, final LinkageError error) {
          this.value = value;
          this.error = error;
      }
      
      static Linkage store(final int cell, final Object o, final LinkageError err) {
          // The first writer wins, and later stores return the existing entry.
          Linkage.cells.compareAndSet(cell, null, new Linkage(o, err));
          return Linkage.cells.get(cell);
      }
      
      Object get() {
          if (this.error != null) {
              throw this.error;
          }
          return this.value;
      }
      
      static Object bind(final MethodHandle ptr, final Object... args) {
          try {
              final Object site = ptr.invokeWithArguments(args);
              if (!(site instanceof CallSite)) {
                  throw new ClassCastException();
              }
              final MethodType type = ((CallSite)site).getTarget().type();
              // args[2] is the expected MethodType from the tuple; a site with any other target
              // type is rejected.
              if (type.equals(args[2])) {
                  return site;
              }
              throw new WrongMethodTypeException();
          }
          catch (Error err) {
              throw err;
          }
          catch (Throwable t) {
              throw new BootstrapMethodError(t);
          }
      }
      
      static Object bindConstant(final MethodHandle ptr, final Object... args) {
          try {
              if (ptr.type().parameterCount() < 2 || ptr.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              final MethodHandle constant = MethodHandles.identity((Class)args[2]);
              return constant.invoke(ptr.invokeWithArguments(args));
          }
          catch (Error err) {
              throw err;
          }
          catch (Throwable t) {
              throw new BootstrapMethodError(t);
          }
      }
      
      static LinkageError toLinkageError(final ReflectiveOperationException ex) {
          if (ex.getCause() instanceof LinkageError) {
              return (LinkageError)ex.getCause();
          }
          LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
          if (ex instanceof IllegalAccessException) {
              err = new IllegalAccessError(ex.getMessage());
          }
          if (ex instanceof NoSuchMethodException) {
              err = new NoSuchMethodError(ex.getMessage());
          }
          if (ex instanceof NoSuchFieldException) {
              err = new NoSuchFieldError(ex.getMessage());
          }
          // The new error's cause is the exception's own cause when there is one, otherwise the
          // exception itself.
          err.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return err;
      }
      
      static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
          throw (T)t;
      }
      
      static {
          // Three cells, one per cached linkage: two call sites and the bootstrap handle.
          cells = new AtomicReferenceArray<Linkage>(3);
      }
  }
}
