/*
 * Tells whether the first date-time string is strictly later than the second, putting the current
 * date-time in place of either string when it is empty. Parsing uses the current thread's
 * DateTimeUtils, and a string that fails to parse raises a localized error. The current date-time
 * comes from a library function reached through method-handle call sites. Each site is linked
 * lazily, once, and the nested cell class caches either the result or the linkage error in a
 * three-slot array. Later calls reuse the cached site or rethrow the same error.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CompareDates_080101_5395365660026225285 extends pega_rules_datetime implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

  @Override
  public Object invoke(Object[] inputs) throws Exception {
    boolean pzReturnValue = CompareDates08_01_01((String)inputs[0], (String)inputs[1]);
    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean CompareDates08_01_01(String strDate1, String strDate2)
  {
    PublicAPI tools = null;
    // Without a current thread there is no PublicAPI for the localized error message, so the call
    // fails up front.
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
    }
    else {
      throw new PRAppRuntimeException("Pega-ProCom", 0.0D, "Unable to obtain current thread");
    }

    DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();

    // Each empty input is replaced on its own, so two empty inputs mean two separate reads of the
    // current time.
    if (strDate1.length() == 0) {
      strDate1 = currentDateTimeFirstSite();
    }

    Date d1 = dtu.parseDateTimeString(strDate1);

    if (strDate2.length() == 0) {
      strDate2 = currentDateTimeSecondSite();
    }

    Date d2 = dtu.parseDateTimeString(strDate2);

    // compareTo is positive only when d1 is later, so equal dates give false.
    if ((d1 != null) && (d2 != null)) {
      if (d1.compareTo(d2) > 0) {
        return true;
      }
      return false;
    }
    // Reached when either string did not parse to a Date.
    throw new PRRuntimeError(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "IncorrectDate"));
  }

  private static final String[] pzMetadataString = { "CompareDates", "RULE-UTILITY-FUNCTION DATETIME COMPAREDATES #20180713T131432.968 GMT", "08-01-01", "20180713T131432.968 GMT", "Pega-RULES", "Yes" };

  @Override
  public final String[] pzGetMetaData() { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }


  public CompareDates_080101_5395365660026225285()
  {
  }

  // Links the CurrentDateTime library function on first use and caches the call site
  private static String currentDateTimeFirstSite()
  {
    // Slot 0 caches this call site, slot 2 the second one, and slot 1 the bootstrap handle both
    // share.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(0,
            LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "CurrentDateTime", noArgStringType(),
            "pega_rules_datetime", "CurrentDateTime--()"), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call-site descriptor to match the target type ()String exactly, and
      // the String cast supplies that return type.
      return (String)((CallSite)linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw without wrapping, checked exceptions included.
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Finds the static linkFunction method on the linkage handler, with the bootstrap signature
   * below, and caches it in slot 1.
   */
  private static MethodHandle linkFunctionHandle()
  {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1,
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures become the matching LinkageError, so a single stored error
        // type covers every failure.
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType()
  {
    // The usual bootstrap shape: lookup, name, requested type, then any extra static arguments,
    // returning a CallSite.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType noArgStringType()
  {
    Class<?>[] parameters = {};
    return MethodType.methodType(String.class, parameters);
  }

  private static String currentDateTimeSecondSite()
  {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2,
            LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "CurrentDateTime", noArgStringType(),
            "pega_rules_datetime", "CurrentDateTime--()"), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  // Holds each linked value or the linkage error, set once per cell
  private static final class LinkageCell
  {
    /**
     * Slot indexes are fixed: 0 and 2 hold the two CurrentDateTime call sites, 1 the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) { this.value = value;
      this.error = error; }


    static LinkageCell keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet lets only the first store win; a racing thread gets back the cell already
      // stored, not its own.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return (LinkageCell)cells.get(cell);
    }

    Object get()
    {
      // A cached failure is rethrown each time instead of retrying the link.
      if (this.error != null) {
        throw this.error;
      }

      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // arguments[2] is the requested MethodType, and the linked target must match it exactly.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Calls a bootstrap whose first parameter is a Lookup and that takes at least two parameters,
     * then returns its result cast to the class in arguments[2]; Errors pass through and anything
     * else becomes a BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
      // default, replaced by the access, method or field error that matches the exception type.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original's cause when present, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast erases to Throwable, so any exception is rethrown without being declared;
     * the RuntimeException return type lets callers write throw pass(x), though it never returns
     * normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T)thrown;
    }
  }
}
