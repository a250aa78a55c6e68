/*
 * Decides whether one date-time string relates to another in the way a comparator says, where the
 * comparator is either a symbol or an English phrase. invoke unpacks a three-element argument
 * array into the static comparison method. That method replaces a null or empty date with the
 * current date-time. It gets the current date-time through a call site that is linked lazily via
 * IdyLibraryCallLinkageHandler.linkFunction. LinkageCell keeps each linking outcome in a shared
 * two-slot array, whether a bootstrap handle, a call site or a linkage error, so later calls reuse
 * the first outcome instead of linking again.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class compareTwoDateTimes_080301_2984784136419661870 extends pega_rules_expressionevaluators implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

    public compareTwoDateTimes_080301_2984784136419661870()
    {
    }

    /**
     * Expects aArgs to hold the left date, the comparator and the right date as Strings, in that
     * order; the boolean result is boxed so callers receive an Object.
     */
    public Object invoke(Object[] aArgs)
        throws Exception
    {
        Boolean pzReturnValue = Boolean.valueOf(compareTwoDateTimes08_03_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2]));
        return pzReturnValue;
    }

    public static final boolean compareTwoDateTimes08_03_01(String lDate, String comparator, String rDate)
    {
        // The parser comes from the calling thread's container, so parsing uses whatever date-time
        // utilities that thread carries.
        DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
        // The current date-time is fetched even when both dates are supplied, so the first
        // invocation always triggers linking of the CurrentDateTime call.
        String currentDate = currentDateTime();
        Date oDate1 = null;
        Date oDate2 = null;
        // A null or empty left date means now; for example, lDate "" with "<" and a future rDate
        // returns true.
        if(lDate == null || lDate.length() == 0) {
            lDate = currentDate;
        }
        oDate1 = dtu.parseDateTimeString(lDate);
        if(rDate == null || rDate.length() == 0) {
            rDate = currentDate;
        }
        oDate2 = dtu.parseDateTimeString(rDate);
        // Both parse results are checked before throwing so one message can name both bad inputs,
        // for example " The first date x could not be parsed The second date y could not be
        // parsed".
        if(oDate1 == null || oDate2 == null) {
            String message = new String();
            if(oDate1 == null) {
                message = (new StringBuilder(String.valueOf(message))).append(" The first date ").append(lDate).append(" could not be parsed").toString();
            }
            if(oDate2 == null) {
                message = (new StringBuilder(String.valueOf(message))).append(" The second date ").append(rDate).append(" could not be parsed").toString();
            }
            throw new PRAppRuntimeException("Pega-RULES", 0.0D, message);
        }
        // Date.equals compares millisecond timestamps, so two strings in different formats that
        // parse to the same instant count as equal.
        boolean bEquals = oDate1.equals(oDate2);
        boolean bAfter = oDate1.after(oDate2);
        // Before is derived as neither equal nor after, which for two non-null Dates gives the
        // same answer as Date.before.
        boolean bBefore = !bEquals && !bAfter;
        // Symbolic comparators are matched exactly and case-sensitively; a null comparator throws
        // NullPointerException here.
        if(comparator.equals("="))
        {
            if(bEquals) {
                return true;
            } else {
                return false;
            }
        }
        if(comparator.equals(">"))
        {
            if(bAfter) {
                return true;
            } else {
                return false;
            }
        }
        if(comparator.equals("<"))
        {
            if(bBefore) {
                return true;
            } else {
                return false;
            }
        }
        if(comparator.equals("<="))
        {
            if(bBefore || bEquals) {
                return true;
            } else {
                return false;
            }
        }
        if(comparator.equals(">="))
        {
            if(bAfter || bEquals) {
                return true;
            } else {
                return false;
            }
        }
        if(comparator.equals("!="))
        {
            if(bEquals) {
                return false;
            } else {
                return true;
            }
        }
        // Phrase comparators are matched after upper-casing, so "is after", "Is After" and "IS
        // AFTER" all select the same branch.
        String uComparator = comparator.toUpperCase();
        if(uComparator.equals("EQUALS") || uComparator.equals("IS EQUAL TO"))
        {
            if(bEquals) {
                return true;
            } else {
                return false;
            }
        }
        if(uComparator.equals("IS AFTER"))
        {
            if(bAfter) {
                return true;
            } else {
                return false;
            }
        }
        if(uComparator.equals("IS BEFORE"))
        {
            if(bBefore) {
                return true;
            } else {
                return false;
            }
        }
        if(uComparator.equals("IS BEFORE OR EQUAL TO"))
        {
            if(bBefore || bEquals) {
                return true;
            } else {
                return false;
            }
        }
        if(uComparator.equals("IS AFTER OR EQUAL TO"))
        {
            if(bAfter || bEquals) {
                return true;
            } else {
                return false;
            }
        }
        if(uComparator.equals("DOES NOT EQUAL") || uComparator.equals("IS NOT EQUAL TO"))
        {
            if(bEquals) {
                return false;
            } else {
                return true;
            }
        } else
        {
            // Any other comparator, including one that differs only in spacing such as "IS
            // AFTER", raises an exception that names it.
            throw new PRAppRuntimeException("Pega-RULES", 0.0D, (new StringBuilder(" Invalid comparator ")).append(comparator).toString());
        }
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes what later
     * callers see.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Index 4 and index 2 are the two values getRuleSetForUnqualifiedVersion returns, in that
     * order.
     */
    private static final String pzMetadataString[] = {
        "compareTwoDateTimes", "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS COMPARETWODATETIMES #20181226T151255.200 GMT", "08-03-01", "20181226T151255.200 GMT", "Pega-RULES", "Final"
    };

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }

    // Links the library function CurrentDateTime once and calls it through the cached call site.
    private static String currentDateTime()
    {
        // Slot 0 holds the linked CurrentDateTime call site; a null slot means no linking has been
        // attempted yet.
        LinkageCell linked = LinkageCell.cells.get(0);
        if(linked == null)
            try
            {
                // Passes a lookup of this class, the name, the expected ()String type and two
                // further arguments to the bootstrap; callSite then checks that the target has
                // exactly that type.
                linked = LinkageCell.keep(0, LinkageCell.callSite(linkFunctionHandle(), MethodHandles.lookup(), "CurrentDateTime", currentDateTimeType(), "pega_rules_datetime", "CurrentDateTime--()"), null);
            }
            catch(LinkageError linkageFailure)
            {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // from get() instead of retrying.
                linked = LinkageCell.keep(0, null, linkageFailure);
            }
        String result;
        try
        {
            // invokeExact needs the exact ()String shape, which callSite has already verified; the
            // String cast is part of that exact call shape.
            result = (String)((CallSite)linked.get()).getTarget().invokeExact();
        }
        catch(Throwable thrown)
        {
            // pass rethrows any Throwable unchecked, so checked exceptions from the target reach
            // the caller unwrapped.
            throw LinkageCell.pass(thrown);
        }
        return result;
    }

    private static MethodHandle linkFunctionHandle()
    {
        // Slot 1 holds the bootstrap handle, which is resolved with findStatic on first use.
        LinkageCell linked = LinkageCell.cells.get(1);
        if(linked == null)
        {
            try
            {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch(ReflectiveOperationException linkageFailure)
            {
                // Reflective failures are converted to the matching LinkageError, so both catch
                // paths store an Error.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(linkageFailure));
            }
            catch(LinkageError linkageFailure)
            {
                linked = LinkageCell.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType linkFunctionType()
    {
        Class<?> parameterTypes[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType currentDateTimeType()
    {
        Class<?> parameterTypes[] = new Class<?>[0];
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final class LinkageCell
    {

        /**
         * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target
         * type equals arguments[2], the requested MethodType; Errors pass through unchanged and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object result = bootstrap.invokeWithArguments(arguments);
                if(!(result instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through an identity handle of the class in
         * arguments[2], which fails on a value of the wrong type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rethrows the stored linkage error if there is one; otherwise returns the stored handle
         * or call site.
         */
        Object get()
        {
            if(error != null)
                throw error;
            return value;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still empty, so when two threads
         * link at once the first stored result wins and both return it through cells.get.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * T is inferred as RuntimeException where this is called, and erasure makes the cast do
         * nothing at run time, so any Throwable, checked or not, is thrown without being declared;
         * the RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
            throws T
        {
            throw (T)t;
        }

        /**
         * Returns the cause directly when it is already a LinkageError; otherwise maps the
         * reflective exception to its Error counterpart, falls back to
         * IncompatibleClassChangeError, and chains the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if((e.getCause() instanceof LinkageError))
                return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if((e instanceof IllegalAccessException))
                error = new IllegalAccessError(e.getMessage());
            if((e instanceof NoSuchMethodException))
                error = new NoSuchMethodError(e.getMessage());
            if((e instanceof NoSuchFieldException))
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * Slot 0 is the CurrentDateTime call site and slot 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
    }


}
