/*
 * Assigns hierarchical row ids to the grouped rows of a report page. generateRowIds08_01_01 walks
 * the .pyGrouping list and writes each row's id and level, plus a zero child count for leaf rows.
 * It then stores the number of rows on the parent page. Rows that have their own .pyGrouping are
 * passed, with their new id and the next level, to a generateRowIds target reached through
 * invokeLinked, whose call site and linker handle are resolved once and cached in
 * LinkageCell.cells along with any link failure.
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

public class generateRowIds_080101_976849413056839637
  extends pega_reporting_reportdata
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);
  
  public Object invoke(Object[] paramArrayOfObject)
    throws Exception
  {
    // Element 2 is cast to Integer and unboxed, so a null level throws NullPointerException before
    // any row is touched.
    generateRowIds08_01_01((ClipboardPage)paramArrayOfObject[0], (String)paramArrayOfObject[1], (Integer)paramArrayOfObject[2]);
    return null;
  }
  

  
  /**
   * Ids are built as parent + "_row" + position, starting at 1. With parent "R" and level 0, a
   * grouping of three rows gives R_row1, R_row2 and R_row3, each with .pyGroupingLevel "0", and
   * the parent's .pyChildCount becomes "3".
   */
  public static final void generateRowIds08_01_01(ClipboardPage cp, String prRowIdParent, int iLevel)
  {
  ClipboardPage cpRow = null;
  int tRowCount = 1;
  String tRowId = null;
  ClipboardProperty rpGroup = null;
  // When .pyGrouping has no entries the loop is skipped and the page's child count is written as
  // "0".
  ClipboardProperty pcGroup = cp.getProperty(".pyGrouping");
  java.util.Iterator iterator = pcGroup.iterator();
  while (iterator.hasNext())
  {
    rpGroup = (ClipboardProperty)iterator.next();
    cpRow = rpGroup.getPageValue();
    tRowId = prRowIdParent + "_row" + tRowCount;
    cpRow.putString(".pyRowIdValue", tRowId);
    // getIfPresent returns null when the row has no nested grouping, and that null is what marks a
    // leaf row here.
    ClipboardProperty childPC = cpRow.getIfPresent(".pyGrouping");
    if (childPC != null)
    {
// The id is read back from the row just written, so the nested call gets the same value as tRowId;
// on this branch the row's own .pyChildCount is not written here.
invokeLinked(cpRow, cpRow.getString(".pyRowIdValue"), iLevel+1);
     } 
    else
    {
cpRow.putString(".pyChildCount", "0");
     } 
// Every row gets the caller's level, not level+1; only nested rows are passed the incremented
// level.
cpRow.putString(".pyGroupingLevel", "" + iLevel);
tRowCount++;
   } 
// tRowCount ends one past the last position, so subtracting 1 gives the number of rows visited.
cp.putString(".pyChildCount", "" + (tRowCount-1));
} 

  private static final String[] pzMetadataString = { "generateRowIds", "RULE-UTILITY-FUNCTION REPORTDATA GENERATEROWIDS #20180713T134328.662 GMT", "08-01-01", "20180713T134328.662 GMT", "Pega-Reporting", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

/**
 * Slot 0 holds the call site for a (ClipboardPage, String, int) target with no result, built once
 * and then reused; a LinkageError during linking is cached and rethrown on later calls.
 */
private static void invokeLinked(ClipboardPage param, java.lang.String prRowIdParent, int iLevel) {
    int link = 0;
    LinkageCell cell = LinkageCell.cells.get(link);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(link, LinkageCell.site(linkerHandle(), MethodHandles.lookup(), "generateRowIds", targetType(), "pega_reporting_reportdata", "generateRowIds--(ClipboardPage,String,int)"), null);
      } catch(LinkageError le) {
        cell = LinkageCell.keep(link, null, le);
      }
    }
    // The int argument must stay a primitive int for invokeExact to match targetType.
    try {
      ((CallSite)cell.get()).getTarget().invokeExact(param, prRowIdParent, iLevel);
    } catch (Throwable ex) {
      throw LinkageCell.pass(ex);
    }
  }

  /**
   * Looks up the static linkFunction once and caches it in slot 1; lookup failures are converted
   * by failure and cached too.
   */
  private static MethodHandle linkerHandle() {
    int link = 1;
    LinkageCell cell = LinkageCell.cells.get(link);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(link, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
      } catch(ReflectiveOperationException e) {
        cell = LinkageCell.keep(link, null, LinkageCell.failure(e));
      } catch(LinkageError le) {
        cell = LinkageCell.keep(link, null, le);
      }
    }

    return (MethodHandle) cell.get();
  }

  //(Lookup,String,MethodType,Object...)CallSite
  private static MethodType linkerType() {
    Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, array);
  }

  //(ClipboardPage,String,int)void
  private static MethodType targetType() {
    // Must list the same types, in the same order, that invokeLinked passes to invokeExact.
    Class<?>[] array = { ClipboardPage.class, String.class, int.class };
    return MethodType.methodType(Void.TYPE, array);
  }

  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    LinkageCell(Object o, LinkageError e) {
      this.value = o;
      this.error = e;
    }

    /**
     * If another thread stored a cell first, this new cell is dropped and the existing one is
     * returned.
     */
    static LinkageCell keep(int n, Object o, LinkageError e) {
      cells.compareAndSet(n, null, new LinkageCell(o, e));
      return cells.get(n);
    }

    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * The target's type is compared against arguments[2]; the exceptions thrown inside the try are
     * themselves wrapped in BootstrapMethodError by the last catch.
     */
    static Object site(MethodHandle linker, Object... arguments) {
       try {
          Object obj = linker.invokeWithArguments(arguments);
          // if bootstrap didn't really return a CallSite, this will throw CCE

          if (!((obj) instanceof CallSite))
            throw new ClassCastException();

          // If bootstrap provided a bogus target whose type doesn't match,
          // throw a a WMTE
          if (!((CallSite)obj).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return obj;

        }
        catch (Error e) {
          throw e;
        }
        catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle linker, Object... arguments) {
      try {
        if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(linker.invokeWithArguments(arguments));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * For example, an IllegalAccessException with no cause yields an IllegalAccessError whose
     * cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();

      LinkageError err = new IncompatibleClassChangeError(e.getMessage());

      if(e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if(e instanceof NoSuchMethodException) {
        err =  new NoSuchMethodError(e.getMessage());
      }
      if(e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }

      err.initCause((e.getCause() != null) ? e.getCause() : e);
      return err;
    }

    /**
     * Rethrows any throwable unchanged while appearing unchecked to callers.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
