/*
 * Builds column-header grouping pages for a report result. For each page in cpColGrouping it
 * creates an Embed-ReportResultGrouping node with the group's caption, index, field and path.
 * Nested .pyAggGrouping entries are built through linkColumnHeaderNode, which calls this same
 * function through a lazily linked call site cached in LinkageCell slot 0, with the linker handle
 * in slot 1. It then appends one leaf node per column caption and adds the finished node to
 * cppxColumns. Nothing is returned; the output is the pages added to the target property.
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

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzColumnHeaderNode_080101__3012035717450425733 extends pega_reporting_reportdata implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  /**
   * @see com.lanritec.belvarex.pub.runtime.Function#invoke(java.lang.Object[])
   */
  public Object invoke(Object[] aArgs) throws Exception {
    // The function is void, so the Function adapter returns null after the call.
    pzColumnHeaderNode08_01_01((ClipboardProperty)(aArgs[0]), (ClipboardProperty)(aArgs[1]), (java.lang.String[])(aArgs[2]), (int[])(aArgs[3]), (java.lang.String[])(aArgs[4]));
    return null;
  }

  /**
   * The three arrays are read in parallel with indexes from 0 to arColumnCaptions.length - 1. If
   * arColumnIndex or arColumnFieldNames is shorter, the inner loop throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final void pzColumnHeaderNode08_01_01(ClipboardProperty cpColGrouping, ClipboardProperty cppxColumns, String[] arColumnCaptions, int[] arColumnIndex, String[] arColumnFieldNames)
  {
      PublicAPI tools = null;

      PRThread thisThread = ThreadContainer.get();

      if( thisThread != null )
      {
          tools = thisThread.getPublicAPI();
      }

      // Fails when there is no current thread, or the thread has no PublicAPI.
      if( tools == null )
      {
          throw new PRRuntimeError( "Can't get a PublicAPI reference in Rule-Utility-Function ReportData.pzColumnHeaderNode" );
      }


      for ( int t = 0 ; t < cpColGrouping.size(); t++ ){
    	  // The loop reads list positions 1 through size().
    	  ClipboardPage pgColNode = cpColGrouping.getPageValue(t + 1);
		  ClipboardPage pgNewColNode = tools.createPage("Embed-ReportResultGrouping","");
    	
		  // The page is detached right after creation; it is attached only where it is added to
		  // cppxColumns below.
		  pgNewColNode.removeFromClipboard();
		  pgNewColNode.putString(".pyFieldCaption", pgColNode.getString(".pyFieldCaption"));
		  pgNewColNode.putString(".pzUIIndex", pgColNode.getString(".pzUIIndex"));
		  // The fields shift: the target's pzFieldName gets the source's pyPropertyReference, and
		  // the target's pyPropertyReference gets the source's pyPropertyHandle.
		  pgNewColNode.putString(".pzFieldName", pgColNode.getString(".pyPropertyReference"));
		  pgNewColNode.putString(".pyPropertyReference", pgColNode.getString(".pyPropertyHandle"));
		  pgNewColNode.putString(".pzDDPath",pgColNode.getString(".pzDDPath"));
		  // Group nodes are flagged "true" here; the leaf column nodes below are flagged "false".
		  pgNewColNode.putString(".pzIsGroupByCaption", "true");
		
		  
		  // Nested grouping: build its header nodes recursively
		  if (pgColNode.getProperty(".pyAggGrouping").size() > 0) {
			  ClipboardProperty cp1 = pgColNode.getProperty(".pyAggGrouping");
	   	      ClipboardProperty cp2 = pgNewColNode.getProperty(".pyGrouping");

	   	      // Nested nodes go into this node's .pyGrouping before the leaves, and each level
	   	      // gets the full column set again. With two captions and one nested group,
	   	      // .pyGrouping holds the nested node (with its own two leaves), then leaf 1, then
	   	      // leaf 2.
	   	      linkColumnHeaderNode(cp1, cp2, arColumnCaptions, arColumnIndex, arColumnFieldNames);
		  }
			
		  // Add the column fields for each group
		  for (int i = 0; i < arColumnCaptions.length; i++)  { 
			  ClipboardPage pgColNode1 = tools.createPage("Embed-ReportResultGrouping","");
	    	
			  pgColNode1.removeFromClipboard();
			  pgColNode1.putString(".pyFieldCaption", arColumnCaptions[i]);
			  pgColNode1.putString(".pzIsGroupByCaption", "false");
			  pgColNode1.putString(".pzFieldName", arColumnFieldNames[i]);
			  // Stores the int column index as its decimal string.
			  pgColNode1.putString(".pzUIIndex", new StringBuilder().append(arColumnIndex[i]).toString());
			  pgNewColNode.getProperty(".pyGrouping").add(pgColNode1);
			  
			
		  }//for inner
		
		  // Added only after all of its children are in place.
		  cppxColumns.add(pgNewColNode);	
	  } //for outer
  }


  private static final String[] pzMetadataString = {"pzColumnHeaderNode",
      "RULE-UTILITY-FUNCTION REPORTDATA PZCOLUMNHEADERNODE--(CLIPBOARDPRD0A84D755EA8ACF1C8175CADFDF7E383 #20180713T134328.733 GMT",
      "08-01-01",
      "20180713T134328.733 GMT",
      "Pega-Reporting",
      "Final"
      };

public final String[] pzGetMetaData() { return pzMetadataString; }

public static String[] getRuleSetForUnqualifiedVersion(){
   String[] pzReturn = {pzMetadataString[4],pzMetadataString[2]};
   return pzReturn;
}

/**
 * Two cached slots: 0 holds the recursive call site and 1 holds the linker handle. A slot keeps
 * either a value or the LinkageError from making it, and stored errors are rethrown on every later
 * use.
 */
private static final class LinkageCell {
  static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
  final Object value;
  final LinkageError error;

  LinkageCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * The first compareAndSet wins, so concurrent linkers all use one stored cell.
   */
  static LinkageCell keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new LinkageCell(value, error));
    return cells.get(cell);
  }

  Object get() {
    if (this.error != null)
      throw this.error;
    return this.value;
  }

  /**
   * Accepts only a CallSite whose target type equals arguments[2]. Non-Error failures are wrapped
   * in BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof java.lang.invoke.CallSite))
        throw new ClassCastException();
      if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))
        throw new WrongMethodTypeException();
      return made;
    } catch (Error error) {
      throw error;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * The bootstrap must take a Lookup first and have at least two parameters. Its result is checked
   * against the class in arguments[2].
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
      throw error;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * Uses the cause when it is already a LinkageError. Otherwise it maps the reflective exception
   * to the matching error type.
   */
  static LinkageError failure(ReflectiveOperationException thrown) {
    if (thrown.getCause() instanceof LinkageError)
      return (LinkageError) thrown.getCause();
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException)
      error = new IllegalAccessError(thrown.getMessage());
    if (thrown instanceof NoSuchMethodException)
      error = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException)
      error = new NoSuchFieldError(thrown.getMessage());
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

/**
 * The invokeExact statement has no result, so its call type returns void and matches
 * columnHeaderNodeType. Assigning the result would change the type and fail.
 */
private static void linkColumnHeaderNode(ClipboardProperty cp1, ClipboardProperty cp2, String[] captions, int[] indexes, String[] fields) {
  LinkageCell linked = LinkageCell.cells.get(0);
  if (linked == null)
    try {
      // Passes the lookup, the function name, the expected type (read by site as arguments[2]),
      // and the class and signature strings for the linker.
      linked = LinkageCell.keep(0, LinkageCell.site(linkerHandle(), MethodHandles.lookup(),"pzColumnHeaderNode", columnHeaderNodeType(), "pega_reporting_reportdata", "pzColumnHeaderNode--(ClipboardPrd0a84d755ea8acf1c8175cadfdf7e383"), null);
    } catch (LinkageError error) {
      linked = LinkageCell.keep(0, null, error);
    }
  try {
    ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cp1, cp2, captions, indexes, fields);
  } catch (Throwable thrown) {
    throw LinkageCell.<RuntimeException>pass(thrown);
  }
}

private static java.lang.invoke.MethodHandle linkerHandle() {
  LinkageCell linked = LinkageCell.cells.get(1);
  if (linked == null)
    try {
      // Reflective lookup failures are turned into LinkageErrors so that slot 1 can cache them.
      linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
    } catch (ReflectiveOperationException error) {
      linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
    } catch (LinkageError error) {
      linked = LinkageCell.keep(1, null, error);
    }
  return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType linkerType() {
  Class<?>[] parameters = new Class[4];
  parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
  parameters[1] = java.lang.String.class;
  parameters[2] = java.lang.invoke.MethodType.class;
  parameters[3] = java.lang.Object[].class;
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

/**
 * Mirrors pzColumnHeaderNode08_01_01's five parameters with a void return. It must match the
 * linked target exactly.
 */
private static java.lang.invoke.MethodType columnHeaderNodeType() {
  Class<?>[] parameters = new Class[5];
  parameters[0] = com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class;
  parameters[1] = com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class;
  parameters[2] = java.lang.String[].class;
  parameters[3] = int[].class;
  parameters[4] = java.lang.String[].class;
  return java.lang.invoke.MethodType.methodType(Void.TYPE, parameters);
}
}
