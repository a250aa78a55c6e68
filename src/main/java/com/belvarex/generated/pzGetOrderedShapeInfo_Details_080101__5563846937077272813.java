/*
 * Fills the results page's pyOrderedShapes list with the shapes of a flow definition in a chosen
 * order. It starts from the flow's start activity. If that shape is a start event, it adds it,
 * extends the list along the most likely path, records the last shape reached, then adds the
 * remaining connected shapes and finally any unattached ones. Otherwise it drops the start entry
 * from pyShapes and only collects unattached shapes. One Vector of examined shape names is shared
 * by the remaining and unattached passes. The path steps are library functions reached through
 * call sites cached in Linkage, with cells 0, 2 and 3 for the three steps and cell 1 for their
 * shared bootstrap handle.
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
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGetOrderedShapeInfo_Details_080101__5563846937077272813 extends pega_processarchitect_pzprocessarchitect implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class); 

    @Override
    public Object invoke(Object[] aArgs) throws Exception
    {
        pzGetOrderedShapeInfo_Details08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1]);
        return null;
    }


    public static final void pzGetOrderedShapeInfo_Details08_01_01(ClipboardPage flowDefinitionPage, ClipboardPage resultsPage)
    {
        // This list is the output accumulator. Each helper appends to it in place, so the call
        // order below is the order of shapes in the result.
        ClipboardProperty orderedShapes = resultsPage.getProperty(".pyOrderedShapes");
        String startTask = flowDefinitionPage.getString(".pyStartActivity");

        // With no start activity, nothing is added and the results page is left as it was.
        if (startTask.length() == 0)
        {
            return;
        }

        // The start shape is looked up in pyShapes by its name as the list key.
        ClipboardPage startTaskPage = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes(" + startTask + ")").getPageValue();

        // Only the two start-event classes trigger the path walk. Any other class takes the branch
        // that removes the start entry.
        if (startTaskPage.getString("pxObjClass").equals("Data-MO-Event-Start") || startTaskPage.getString("pxObjClass").equals("Data-MO-Event-Start-StartScreenFlow"))
        {
            addShapeToPath(flowDefinitionPage,startTask,orderedShapes);
            buildMostLikelyPath(flowDefinitionPage,startTask,orderedShapes);

            // The entry at position size() is read right after the most likely path is built and
            // before the remaining shapes are added. Its pyMOId is stored as
            // pyEndOfMostLikelyPathShape, so moving this block after buildRemainingPath would
            // change the recorded shape.
            if (orderedShapes.size() > 0)
            {
                resultsPage.putString("pyEndOfMostLikelyPathShape",orderedShapes.getPageValue(orderedShapes.size()).getString(".pyMOId"));
            }

            // The start task is marked as examined first. The same Vector then goes to the
            // remaining pass and to the unattached pass, so shapes already placed are known to
            // both.
            Vector shapesExamined = new Vector();
            shapesExamined.add(startTask);
            buildRemainingPath(flowDefinitionPage,startTask,orderedShapes,shapesExamined);

            //add unattached shapes if necessary
            pzBuildUnattachedPath(flowDefinitionPage,orderedShapes,shapesExamined);
        }
        else
        {
            Vector shapesExamined = new Vector();

            // The start shape's entry is removed from the flow definition page itself, not from a
            // copy, before unattached shapes are collected.
            if (startTaskPage != null) flowDefinitionPage.remove(".pyModelProcess.pyShapes(" + startTask + ")");

            pzBuildUnattachedPath(flowDefinitionPage,orderedShapes,shapesExamined);
        }
    }
    private static final String pzMetadataString[] =
    { "pzGetOrderedShapeInfo_Details", "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT PZGETORDEREDSHAPEINFO_DETAILS #20180713T141333.236 GMT", "08-01-01", "20180713T141333.236 GMT", "Pega-ProcessArchitect", "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion() {
            return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
    private static void addShapeToPath(ClipboardPage flowDefinition, String startTask, ClipboardProperty orderedShapes) {
        //Link #0: AddShapeToPath call site.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
        try {
        // The call-site name and the signature string after the class name tell the bootstrap
        // which library function to bind. The call site's type must match addShapeToPathType
        // exactly, or site rejects it.
        cell = Linkage.keep(0, Linkage.site(linkHandle(),
        MethodHandles.lookup(), "AddShapeToPath", addShapeToPathType(), "pega_processarchitect_pzprocessarchitect", "AddShapeToPath--(ClipboardPage,String,ClipboardProperty)"), null);
        } catch (LinkageError e) { cell = Linkage.keep(0, null, e); } }
        try {
        ((CallSite) cell.get()).getTarget().invokeExact(flowDefinition, startTask, orderedShapes);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    /**
     * The single bootstrap handle is found once and cached in cell 1. All three step links go
     * through it, so a failure to find linkFunction makes every step throw that same cached error.
     */
    private static MethodHandle linkHandle() {
        //Link #1: bootstrap handle for library calls.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
        try {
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
    private static MethodType addShapeToPathType() {
        //Parameter types
        Class<?>[] arguments = { ClipboardPage.class, String.class, ClipboardProperty.class };
        MethodType type = MethodType.methodType(void.class, arguments);
        return type;
    }
    private static void buildMostLikelyPath(ClipboardPage flowDefinition, String startTask, ClipboardProperty orderedShapes) {
        //Link #2: BuildMostLikelyPath call site.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
        try {
        cell = Linkage.keep(2, Linkage.site(linkHandle(),
        MethodHandles.lookup(), "BuildMostLikelyPath", addShapeToPathType(), "pega_processarchitect_pzprocessarchitect", "BuildMostLikelyPath--(ClipboardPage,String,ClipboardProperty)"), null);
        } catch (LinkageError e) { cell = Linkage.keep(2, null, e); } }
        try {
        ((CallSite) cell.get()).getTarget().invokeExact(flowDefinition, startTask, orderedShapes);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static void buildRemainingPath(ClipboardPage flowDefinition, String startTask, ClipboardProperty orderedShapes, Vector shapesExamined) {
        //Link #3: BuildRemainingPath call site.
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
        try {
        // The four-argument type includes the shared Vector. The invokeExact call below must pass
        // exactly these static types, which is why shapesExamined is declared as Vector.
        cell = Linkage.keep(3, Linkage.site(linkHandle(),
        MethodHandles.lookup(), "BuildRemainingPath", buildRemainingPathType(), "pega_processarchitect_pzprocessarchitect", "BuildRemainingPath--(ClipboardPad243669d719ef5953da776b5c476f7e9"), null);
        } catch (LinkageError e) { cell = Linkage.keep(3, null, e); } }
        try {
        ((CallSite) cell.get()).getTarget().invokeExact(flowDefinition, startTask, orderedShapes, shapesExamined);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType buildRemainingPathType() {
        //Parameter types
        Class<?>[] arguments = { ClipboardPage.class, String.class, ClipboardProperty.class, Vector.class };
        MethodType type = MethodType.methodType(void.class, arguments);
        return type;
    }
    /***
     * Cache of linked call sites.
     */
    private final static class Linkage {
        /**
         * Four slots: 0, 2 and 3 for the step call sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value; final LinkageError error;
        //Base constructor.
        Linkage(Object object, LinkageError exception) { value = object; error = exception; }
        //Keep the first linkage stored for a cell.
        static Linkage keep(int id, Object object, LinkageError exception) {
        // A slot is written at most once. A later keep for the same id, even one carrying a new
        // error, returns the stored entry unchanged.
        cells.compareAndSet(id, null, new Linkage(object, exception)); return cells.get(id); }
        //Get target value.
        Object get() { if (error != null) { throw error; } return value; }
        //Bootstrap a call site and check its type.
        static Object site(MethodHandle handle, Object... parameters) {
        try { Object object = handle.invokeWithArguments(parameters);
        if (object instanceof CallSite) {
        // parameters[2] is the MethodType passed by the caller, such as buildRemainingPathType. A
        // mismatch raises WrongMethodTypeException, which the outer catch wraps into
        // BootstrapMethodError.
        if (((CallSite) object).getTarget().type().equals(parameters[2])) { return object; }
        { throw new WrongMethodTypeException(); } }
        { throw new ClassCastException(); }
        } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        //Bootstrap a constant value.
        static Object constant(MethodHandle handle, Object... parameters) {
        // A handle whose first parameter is not a Lookup, or that has fewer than two parameters,
        // is rejected with BootstrapMethodError before it is invoked.
        try { if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
        return MethodHandles.identity((Class<?>) parameters[2]).invoke(handle.invokeWithArguments(parameters)); }
        { throw new BootstrapMethodError(); }
        } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        //Map a reflective failure to a linkage error.
        static LinkageError failure(ReflectiveOperationException exception) {
        // The new error's cause is the original exception's own cause when there is one, or the
        // exception itself otherwise. An IllegalAccessException, for example, becomes an
        // IllegalAccessError with the same message.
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
