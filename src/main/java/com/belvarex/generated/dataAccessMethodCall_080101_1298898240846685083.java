/*
 * Emits the statement that runs a data access step: either a call to a method already named in
 * pyParamMethodName or, when none is named, a keys map built from pyParamKeys followed by a
 * tools.doAction call on it. The keys code comes from a library function addStringMap, reached
 * through a lazily linked call site rather than a direct call. The nested Linkage class keeps the
 * bootstrap handle and the call site in two atomic slots. The first result stored in each slot is
 * reused by every later call, and a stored failure is rethrown each time.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.MethodHandles;

public class dataAccessMethodCall_080101_1298898240846685083 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodCall_080101_1298898240846685083()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodCall08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodCall08_01_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    JavaGeneratorExtended generator = (JavaGeneratorExtended)context.getObject(".pyAssembler");
    fua.isEditing();
    String methodName = context.getString("pyParamMethodName");
    ExpressionMap keyMap = (ExpressionMap)context.getObject("pyParamKeys");
    String keysName;
    // A null method name selects the inline path: keys code plus a doAction call, instead of
    // calling a separate method.
    if (methodName == null)
    {
      // The variable name comes from getUniqueID so that the declaration in keyCode and the
      // doAction argument on the next line refer to the same identifier.
      keysName = fua.getUniqueID("keys");
      String keyCode = linkAddStringMap(keysName, keyMap);
      fua.addCode(keyCode);
      // tools.getStepPage and tools.getParameterPage here are part of the emitted text, so they
      // are evaluated when the built code runs, not now.
      fua.addCode("tools.doAction(").append(keysName).append(", tools.getStepPage(), tools.getParameterPage());\n");
    }
    else
      fua.addCode(methodName).append("();\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodCall",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODCALL #20180713T132723.113 GMT",
        "08-01-01",
        "20180713T132723.113 GMT",
        "Pega-RulesEngine",
        "Yes"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }

    // Links addStringMap of the pega_rules_decision library once through the linkage handler, then calls it
    private static java.lang.String linkAddStringMap(java.lang.String parm1, com.lanritec.belvarex.pub.generator.ExpressionMap parm2)
    {
        // Slot 0 holds the call site for addStringMap; null means no thread has linked it yet.
        Linkage fetch = Linkage.cells.get(0);
        if (fetch == null)
        {
            try
            {
                // The bootstrap is the handler's linkFunction; site passes it the lookup, the
                // method name, the expected type and two library strings, then checks the type of
                // the returned site.
                fetch = Linkage.keep(0, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "addStringMap", addStringMapType(), "pega_rules_decision", "addStringMap--(String,com.lanritec.p9a9c671cccf7adfdda0c0e9f58ab0390"), null);
            }
            catch (java.lang.LinkageError e)
            {
                // The linkage failure is stored in the slot, so later calls rethrow this same
                // error instead of retrying the link.
                fetch = Linkage.keep(0, null, e);
            }
        }
        try
        {
            // invokeExact needs the static types (String, ExpressionMap) returning String to match
            // the target exactly; site already checked that the target type equals
            // addStringMapType, so the cast to String is required here.
            java.lang.String result = (java.lang.String) ((java.lang.invoke.CallSite) fetch.get()).getTarget().invokeExact(parm1, parm2);
            return result;
        }
        catch (java.lang.Throwable fail)
        {
            // Any throwable from the target, checked ones included, leaves the method unchanged;
            // writing throw in front of pass tells the compiler this path ends.
            throw Linkage.pass(fail);
        } // end of try and catch
    } // end of linkAddStringMap

    private static java.lang.invoke.MethodHandle linkHandle()
    {
        // Slot 1 caches the bootstrap handle, which every call site in this class shares.
        Linkage fetch = Linkage.cells.get(1);
        if (fetch == null)
        {
            try
            {
                // findStatic succeeds only if linkFunction has exactly the shape built by
                // linkFunctionType: Lookup, String, MethodType and Object[], returning CallSite.
                fetch = Linkage.keep(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch (java.lang.ReflectiveOperationException e)
            {
                // failure converts the reflective exception into a LinkageError so that it fits
                // the error field; for example, a NoSuchMethodException becomes a
                // NoSuchMethodError with the same message.
                fetch = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (java.lang.LinkageError e)
            {
                fetch = Linkage.keep(1, null, e);
            }
        }
        // get either returns the cached handle or throws the cached error.
        return (java.lang.invoke.MethodHandle) fetch.get();
    } // end of linkHandle

    private static java.lang.invoke.MethodType linkFunctionType()
    {
        java.lang.Class<?>[] argArray = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, argArray);
    } // end of linkFunctionType

    private static java.lang.invoke.MethodType addStringMapType()
    {
        java.lang.Class<?>[] argArray = {java.lang.String.class, com.lanritec.belvarex.pub.generator.ExpressionMap.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, argArray);
    } // end of addStringMapType

    private static final class Linkage
    {
        /**
         * Two slots: index 0 for the addStringMap call site and index 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(2);

        /**
         * Holds either a linked value with a null error, or a null value with the error that
         * linking raised; get chooses between them by checking error.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object v, java.lang.LinkageError e)
        {
            this.value = v;
            this.error = e;
        } // end of Linkage ctor

        static Linkage keep(int index, java.lang.Object site, LinkageError e)
        {
            // compareAndSet installs the entry only if the slot is still empty, so when two
            // threads link at once the loser's result is dropped and both return whatever the slot
            // now holds.
            cells.compareAndSet(index, null, new Linkage(site, e));
            Linkage sure = cells.get(index);
            return sure;
        } // end of keep

        java.lang.Object get()
        {
            if (error != null)
            {
                throw error;
            }
            else
            {
                return value;
            }
        } // end of get

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args)
        {
            try
            {
                java.lang.Object object = bootstrap.invokeWithArguments(args);
                if (! (object instanceof java.lang.invoke.CallSite))
                {
                    throw new java.lang.ClassCastException();
                } // end of if
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) object;
                java.lang.invoke.MethodType callSiteType = callSite.getTarget().type();
                // args[2] is the expected MethodType passed by the caller; a site whose target has
                // any other type is rejected, so the later invokeExact cannot fail on type.
                if (!callSiteType.equals(args[2]))
                {
                    throw new java.lang.invoke.WrongMethodTypeException();
                } // end of if
                return callSite;
            }
            catch (java.lang.Error fail)
            {
                // Errors pass through unchanged; every other throwable, checked or runtime, is
                // wrapped in BootstrapMethodError so callers only ever see LinkageError
                // subclasses.
                throw fail;
            }
            catch (java.lang.Throwable fail)
            {
                throw new java.lang.BootstrapMethodError(fail);
            }
        } // end of site

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args)
        {
            try
            {
                // Requires a bootstrap that takes at least two parameters, the first a Lookup; its
                // result then passes through identity for the class in args[2], which throws
                // ClassCastException if the value is not of that class, and that exception is
                // wrapped below.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                {
                    throw new java.lang.BootstrapMethodError();
                } // end of if
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (java.lang.Error fail)
            {
                throw fail;
            }
            catch (java.lang.Throwable fail)
            {
                throw new java.lang.BootstrapMethodError(fail);
            }
        } // end of constant

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e)
        {
            // A LinkageError already present as the cause is returned as is.
            if (e.getCause() instanceof java.lang.LinkageError)
            {
                return (java.lang.LinkageError) e.getCause();
            }
            // The default mapping is IncompatibleClassChangeError; the checks below replace it for
            // access failures, missing methods and missing fields.
            java.lang.LinkageError r = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException)
            {
                r = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException)
            {
                r = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException)
            {
                r = new java.lang.NoSuchFieldError(e.getMessage());
            }
            // The cause is e's own cause when present, otherwise e itself, so the original
            // reflective failure stays in the chain.
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        } // end of failure

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable issue) throws T
        {
            throw (T) issue;
        } // end of pass
    } // end of Linkage
}
