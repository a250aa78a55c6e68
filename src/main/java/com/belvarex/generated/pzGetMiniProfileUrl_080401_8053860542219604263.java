/*
 * Builds an encrypted URL action string that sets a user identifier, registers a local UI action
 * for the operator mini profile, and returns the string. The two library calls, for the public API
 * and for URL encryption, are reached through call sites that are linked on first use and cached
 * in Linkage. Linkage holds three cells: call site 0 for getPublicAPI, bootstrap handle 1 shared
 * by both links, and call site 2 for pzEncryptURLActionString. Both successes and LinkageErrors
 * are cached, so a failed link fails the same way on every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGetMiniProfileUrl_080401_8053860542219604263 extends pega_social_utilities implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_social_utilities.class); 

    @Override
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pzGetMiniProfileUrl08_04_01((String)aArgs[0]);
        return pzReturnValue;
    }


    public static final String pzGetMiniProfileUrl08_04_01(String operatorID)
    {
        try
        {
            PublicAPI tools = getPublicApi();

            // The operator id is appended as is: op1 gives
            // pyActivity=@baseclass.pzSetUserIdentifier&UserIdentifier=op1, which is then
            // encrypted with target Thread.
            String miniProfileURL = "pyActivity=@baseclass.pzSetUserIdentifier&UserIdentifier=" + operatorID;
            miniProfileURL = encryptUrlAction(tools, "Thread", miniProfileURL);

            // The UI action is registered only after encryption succeeds and before the URL is
            // returned.
            PegaAPI pega = (PegaAPI) tools;
            ClipboardPage actionPage = pega.getUIEngine().getUIActionPage("localAction");
            actionPage.getPage("pyActionAPI").putString("pyLocalAction", "pyOperatorMiniProfile");
            pega.getUIEngine().getUIAction(actionPage).register();
            return miniProfileURL;
        }
        catch (Exception e)
        {
            // Exceptions are logged and the method returns null. Errors, including a cached
            // LinkageError rethrown through Linkage.pass, are not Exceptions and so propagate to
            // the caller.
            oLog.error(e);
        }
        return null;
    }
    private static final String pzMetadataString[] =
    { "pzGetMiniProfileUrl", "RULE-UTILITY-FUNCTION UTILITIES PZGETMINIPROFILEURL--(STRING) #20190620T071243.680 GMT", "08-04-01", "20190620T071243.680 GMT", "Pega-Social", "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion() {
            return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
    private static PublicAPI getPublicApi() {
        //Link #0: getPublicAPI call site.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
        try {
        // When several threads race here, each builds a call site, but keep stores only the first.
        // Every thread then uses that stored cell.
        cell = Linkage.keep(0, Linkage.site(linkHandle(),
        MethodHandles.lookup(), "getPublicAPI", getPublicApiType(), "pega_rules_utilities", "getPublicAPI--()"), null);
        } catch (LinkageError e) { cell = Linkage.keep(0, null, e); } }
        try {
        // invokeExact needs the call's exact static type: no arguments and a PublicAPI result,
        // matching getPublicApiType. Changing the cast or the arguments breaks the call at run
        // time.
        return (PublicAPI) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle linkHandle() {
        //Link #1: bootstrap handle for library calls.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
        try {
        // The bootstrap is the static linkFunction with the type (Lookup, String, MethodType,
        // Object[]) returning CallSite. A reflective lookup failure is turned into a LinkageError
        // and cached like any other.
        cell = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,
        "linkFunction", linkFunctionType()), null);
        } catch (ReflectiveOperationException e) { cell = Linkage.keep(1, null, Linkage.failure(e)); }
        catch (LinkageError e) { cell = Linkage.keep(1, null, e); } }
        return (MethodHandle) cell.get();
    }
    private static MethodType linkFunctionType() {
        //Parameter types
        Class<?>[] arguments = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        MethodType type = MethodType.methodType(CallSite.class, arguments);
        return type;
    }
    private static MethodType getPublicApiType() {
        //Parameter types
        Class<?>[] arguments = { };
        MethodType type = MethodType.methodType(PublicAPI.class, arguments);
        return type;
    }
    private static String encryptUrlAction(PublicAPI tools, String target, String actionString) {
        //Link #2: pzEncryptURLActionString call site.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
        try {
        cell = Linkage.keep(2, Linkage.site(linkHandle(),
        MethodHandles.lookup(), "pzEncryptURLActionString", encryptUrlActionType(), "pega_rules_utilities", "pzEncryptURLActionString--(PublicAPI,String,String)"), null);
        } catch (LinkageError e) { cell = Linkage.keep(2, null, e); } }
        try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(tools, target, actionString);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType encryptUrlActionType() {
        //Parameter types
        Class<?>[] arguments = { PublicAPI.class, String.class, String.class };
        MethodType type = MethodType.methodType(String.class, arguments);
        return type;
    }
    /***
     * Cache of linked call sites.
     */
    private final static class Linkage {
        /**
         * One slot per link id, from 0 to 2; each method reads and writes only its own fixed
         * index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value; final LinkageError error;
        //Base constructor.
        Linkage(Object object, LinkageError exception) { value = object; error = exception; }
        //Keep the first linkage stored for a cell.
        static Linkage keep(int id, Object object, LinkageError exception) {
        // The compareAndSet succeeds only while the slot is null. The cell read back is whichever
        // entry won, which may be another thread's.
        cells.compareAndSet(id, null, new Linkage(object, exception)); return cells.get(id); }
        //Get target value.
        Object get() { if (error != null) { throw error; } return value; }
        //Bootstrap a call site and check its type.
        static Object site(MethodHandle handle, Object... parameters) {
        // The bootstrap result must be a CallSite whose target type equals parameters[2], the
        // requested MethodType. Those mismatch exceptions are RuntimeExceptions, so the outer
        // catch wraps them into BootstrapMethodError, which callers then cache as a LinkageError.
        try { Object object = handle.invokeWithArguments(parameters);
        if (object instanceof CallSite) {
        if (((CallSite) object).getTarget().type().equals(parameters[2])) { return object; }
        { throw new WrongMethodTypeException(); } }
        { throw new ClassCastException(); }
        } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        //Bootstrap a constant value.
        static Object constant(MethodHandle handle, Object... parameters) {
        // A constant bootstrap needs at least two parameters with a Lookup first. Its result is
        // passed through an identity handle for the class in parameters[2], so a value of the
        // wrong type fails inside the try.
        try { if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
        return MethodHandles.identity((Class<?>) parameters[2]).invoke(handle.invokeWithArguments(parameters)); }
        { throw new BootstrapMethodError(); }
        } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        //Map a reflective failure to a linkage error.
        static LinkageError failure(ReflectiveOperationException exception) {
        // A cause that is already a LinkageError is returned unchanged. Otherwise the exception
        // type picks the error: NoSuchMethodException becomes NoSuchMethodError with the same
        // message, and any unlisted type becomes IncompatibleClassChangeError.
        if (exception.getCause() instanceof LinkageError) { return (LinkageError) exception.getCause(); }
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) { error = new IllegalAccessError(exception.getMessage()); }
        if (exception instanceof NoSuchMethodException) { error = new NoSuchMethodError(exception.getMessage()); }
        if (exception instanceof NoSuchFieldException) { error = new NoSuchFieldError(exception.getMessage()); }
        error.initCause(exception.getCause() == null ? exception : exception.getCause()); return error; }
        //Rethrow any throwable unchecked.
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
