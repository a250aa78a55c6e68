/*
 * Provides the one-argument where-clause function by forwarding to the two-argument getWhereClause
 * function with a null mode, through a method handle linked on first use. invoke unpacks the page,
 * and the static wrapper calls invokeLinked. invokeLinked gets the linker handle from
 * linkerHandle, asks it for a call site matching targetType, then invokes that site's target
 * exactly. The nested Linkage class holds two shared cells, 0 for the call site and 1 for the
 * linker handle. Each cell stores either the value or the LinkageError raised while obtaining it,
 * so a failure is remembered and rethrown on every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class getWhereClause_080101_8206456163409305408 extends pega_wb_reportcontentbuilder implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         String pzReturnValue = getWhereClause08_01_01((ClipboardPage) aArgs[0]);
         return pzReturnValue;
      }

      public static final String getWhereClause08_01_01(ClipboardPage pgParamsPage)
      {
             // The mode argument is always null on this path. The cast keeps the linked call typed
             // as String.
             return (String) ((Object)invokeLinked(pgParamsPage,null));
      }

         private static final String pzMetadataString[] = {"getWhereClause", "RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETWHERECLAUSE #20180713T131743.826 GMT", "08-01-01", "20180713T131743.826 GMT", "Pega-WB",  "Final"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }

         // Calls the (ClipboardPage,String) overload through a lazily linked call site
         private static String invokeLinked(ClipboardPage pgParamsPage, java.lang.String strMode)
         {
             // If cell 0 is empty, this thread tries to link. keep lets only the first stored
             // Linkage survive, so racing threads all end up with the same site or the same error.
             Linkage linked = Linkage.cells.get(0);
             if (linked==null)
            try
            {
                // The bootstrap arguments are the lookup, the function name, the expected type,
                // and two strings naming the owning library and the signature descriptor. site
                // rejects a result whose target type differs from targetType.
                linked = Linkage.keep(0, Linkage.site(linkerHandle(), MethodHandles.lookup(), "getWhereClause" , targetType(), "pega_wb_reportcontentbuilder", "getWhereClause--(ClipboardPage,String)"), null);
            }
            catch (LinkageError e)
            {
                // The failure is cached as well, so later calls rethrow the same error instead of
                // relinking.
                linked = Linkage.keep(0, null, e);
            }
            try
            {
                // get throws the cached error if linking failed. Otherwise invokeExact needs
                // exactly (ClipboardPage,String)String, which site has already verified.
                return (String) ((CallSite)linked.get()).getTarget().invokeExact(pgParamsPage,strMode);
             }
             catch (Throwable Throwable)
             {
                 // pass rethrows the original Throwable unwrapped, checked exceptions included.
                 // The throw keyword only satisfies Java's rule that the method must return or
                 // throw.
                 throw Linkage.pass(Throwable);
             }
        }
         private static MethodHandle linkerHandle()
         {
            // Cell 1 caches the linker handle, found once through findStatic on
            // IdyLibraryCallLinkageHandler.linkFunction with the linkerType signature.
            Linkage linked = Linkage.cells.get(1);
            if (linked==null)
            try
            {
                java.lang.invoke.MethodHandle linker = MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType());
                linked = Linkage.keep(1, linker, null);
            }
            catch (ReflectiveOperationException e)
            {
                // failure turns a reflective lookup exception into the matching LinkageError, so
                // cell 1 only ever holds that kind of error.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linkage.keep(1, null, e);
            }
            // Throws the cached error if the lookup failed, so site is never given a missing
            // bootstrap handle.
            return (MethodHandle)linked.get();
         }
        private static MethodType linkerType()
        {
            // This is the standard bootstrap shape: Lookup, name, MethodType, then an Object array
            // for the extra static arguments.
            Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }
        private static MethodType targetType()
        {
            // Must match the types used by invokeExact in invokeLinked, or site throws
            // WrongMethodTypeException.
            Class<?>[] parameters = new Class[] {ClipboardPage.class,String.class};
            return MethodType.methodType(String.class, parameters);
        }
        // Caches each linked value or its linkage failure, first writer wins
        private static final class Linkage
        {
            /**
             * Two shared cells: index 0 holds the call site and index 1 the linker handle. A null
             * cell means linking has not been attempted yet.
             */
            static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
            /**
             * value holds the successful result. error, when non-null, takes precedence in get.
             */
            final Object value;
            final LinkageError error;

            Linkage(Object pValue, LinkageError pError){value = pValue;error = pError;}

            static Linkage keep(int pIndex, Object pValue, LinkageError pError)
            {
                // compareAndSet writes only into an empty cell. The re-read returns whichever
                // Linkage won, so a losing thread drops its own result.
                cells.compareAndSet(pIndex, null, new Linkage(pValue, pError));
                return cells.get(pIndex);
            }
            Object get()
            {
                if (error != null) throw error;
                return value;
            }
            static Object site(MethodHandle bootstrap, Object... arguments)
            {
                try
                {
                    // invokeWithArguments spreads the array, so arguments[2] is the MethodType the
                    // caller passed. A non-CallSite result or a target of another type is refused.
                    Object result = bootstrap.invokeWithArguments(arguments);
                    if (!(result instanceof CallSite))
                        throw new ClassCastException();
                    if (!( (CallSite)result).getTarget().type().equals(arguments[2]))
                        throw new WrongMethodTypeException();
                    return result;
                }
                catch (Error e)
                {
                    throw e;
                }
                catch (Throwable ex)
                {
                    // ClassCastException and WrongMethodTypeException are not Errors, so they land
                    // here and become BootstrapMethodError. That is a LinkageError, which lets the
                    // caller's catch cache it. Errors in the branch above pass through unchanged.
                    throw new BootstrapMethodError(ex);
                }
            }
            static Object constant(MethodHandle bootstrap, Object... arguments)
            {
                try
                {
                    if ((bootstrap.type().parameterCount()>= 2) && (bootstrap.type().parameterType(0)== MethodHandles.Lookup.class))
                        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    throw new BootstrapMethodError();
                }
                catch (Error e)
                {
                    throw e;
                }
                catch (Throwable ex)
                {
                    throw new BootstrapMethodError(ex);
                }
            }

            static LinkageError failure(ReflectiveOperationException e)
            {
                // A LinkageError already inside the exception is reused as is. Otherwise the error
                // type is picked by exception class, with IncompatibleClassChangeError as the
                // default.
                if (e.getCause()instanceof LinkageError) return (LinkageError) e.getCause();
                LinkageError result = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
                // The cause is the exception's own cause when it has one; otherwise it is the
                // reflective exception itself.
                result.initCause(e.getCause()==null?e:e.getCause());
                return result;
            }
            /**
             * T is inferred as an unchecked type, so the erased cast throws any Throwable without
             * declaring it. The RuntimeException return type only lets callers write throw
             * pass(...).
             */
            static <T extends Throwable> RuntimeException pass(Throwable ex) throws T
            {
                throw (T)ex;
            }
        }
     }
