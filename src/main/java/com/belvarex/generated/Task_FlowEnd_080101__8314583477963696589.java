/*
 * Generates Java source for the end step of a flow into a FirstUseAssembler. invoke unpacks the
 * assembler and step name for Task_FlowEnd08_01_01, which reads the step's shape page from the
 * assembler's definition. If that shape inherits from Data-MO-Event-End and has a non-empty
 * .pyStatus, it emits code that evaluates the status and stores it in .pxTaskStatus on the
 * pxThread page. It then always emits code that records the last step and status, sets
 * flowHasEnded and closes a block. The class test goes through a call site linked on first use,
 * and Linkage caches the linked value or its LinkageError in a shared two-slot array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Task_FlowEnd_080101__8314583477963696589 extends pega_processengine_flowfua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    /**
     * Expects aArgList[0] to be a FirstUseAssembler and aArgList[1] the step name; a shorter array
     * or other types throw before any code is emitted, and the result is always null.
     */
    @Override
    public Object invoke(Object[] aArgList)
      throws Exception
    {
      // Generated cast for the function signature instead of Object
      Task_FlowEnd08_01_01((FirstUseAssembler) aArgList[0], (String) aArgList[1]);

      // this is a proc, so just return null
      return null;
    }

    //******************************************************************************
    public static final void Task_FlowEnd08_01_01(FirstUseAssembler oFUA, String sStep)
    {
    /*
        Example of relevant shape definition in the "pyModelProcess" property:
        .pyModelProcess.pyShapes(Task_FlowEnd)
        -----------------------------------------------------------------------
        Property Name     Type
        -----------------------------------------------------------------------
        pyModelProcess    Page List
        .pxObjClass       String pxShape
        .pxModelKeys      String Task_FlowEnd
        .ShapeID          String Task_FlowEnd
        .ShapeType        String FlowEnd
        .pyLabel          String End
        .shapeName        String Task_FlowEnd
        .pxClassList      String Data-MO-Event-End
        .offset           String 1
        .pxRule           Embedded-Flow Process
        .EmbeddedShape    String TRUE
        .pyStatus         String "Resolved-Completed"
     */
      // Grab designated step page, navigate to key step properties
      ClipboardPage oDefinition = oFUA.getDefinition();
      // The step name becomes the list subscript, so sStep "Task_FlowEnd" reads
      // ".pyModelProcess.pyShapes(Task_FlowEnd)".
      ClipboardPage oShapePage = oDefinition.getProperty(".pyModelProcess.pyShapes(" + sStep + ")").getPageValue();
      // Stays null for shapes outside the end-event class, which skips all status code below.
      ClipboardProperty cpTerminalStatus = null;

      // Only end-event shapes carry a terminal status
      if (isOrInheritsFromLinked((PublicAPI)null,oShapePage,"Data-MO-Event-End"))
      {
        // getIfPresent can give null when the property is absent, and the null check below handles
        // that case.
        cpTerminalStatus = oShapePage.getIfPresent(".pyStatus");
      }

      // Primary end status logic based on setting of property in flow.
      if (cpTerminalStatus != null && cpTerminalStatus.getStringValue().length() > 0)
      {
        // Generate the expression
        // Leaves "tertiary" as the handle to the scalar String result
        CodeGenerator cgExpression = oFUA.getJavaForExpression(cpTerminalStatus.getStringValue(), cpTerminalStatus, oFUA.getStringCodeGenerator(), true);
        // Contribute any special code from the expression generation to mainline
        //   Note that we need to indent and terminate the method call(s)
        oFUA.addCode("\t\tString status = " + cgExpression.getTertiary() + ";\n");
        // The expression's code is assigned once to the local status and then written, so the
        // emitted code evaluates the expression a single time.
        oFUA.addCode("\t\ttools.findPage(\"pxThread\").getProperty(\".pxTaskStatus\").setValue(status);\n");
      }

      // These statements are emitted for every end step. The status copied here is whatever
      // .pxTaskStatus holds at run time, whether or not the code above set it.
      oFUA.addCode("\t\t// Set step ending properties\n");
      oFUA.addCode("\t\tcurrentFlow.putString(\".pyLastFlowStep\", taskName);\n");
      oFUA.addCode("\t\tcurrentFlow.putString(\".pxLastActivityStatus\", tools.findPage(\"pxThread\").getString(\".pxTaskStatus\"));\n");
      oFUA.addCode("\t\t\n");
      oFUA.addCode("\t\t// All we need to do on a FLOWEND is set the flag to true\n");
      oFUA.addCode("\t\tflowHasEnded = true;\n");
      // The emitted brace closes a block this method never opens, so the assembler must already
      // hold an open block when this runs.
      oFUA.addCode("\t}\n");
      oFUA.addCode("\t\n");
    } // Task_FlowEnd08_01_01

    //****************************************************************************************
    private static final String pzMetadataString[] = {
     /* 0 */ "Task_FlowEnd",
     /* 1 */ "RULE-UTILITY-FUNCTION FLOWFUA TASK_FLOWEND #" + "20180713T133137.851 GMT",
     /* 2 */ "08-01-01",
     /* 3 */ "20180713T133137.851 GMT",
     /* 4 */ "Pega-ProcessEngine",
     /* 5 */ "Final"};

    @Override
    public final String[] pzGetMetaData()
    {
      // Returns the shared static array itself, so a caller writing into it changes it for every
      // later caller.
      return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
      // Builds a fresh array holding metadata entry 4 followed by entry 2.
      return new String[]{pzMetadataString[4],pzMetadataString[2]};
    }

    // Lazily links the library call pega_rules_utilities.isOrInheritsFrom and invokes it
    private static boolean isOrInheritsFromLinked(PublicAPI arg0, ClipboardPage arg1, String arg2) {
        MethodHandle thunk;
        boolean result;
        // Slot 0 is empty on the first call, so linking runs then. Racing first callers may each
        // link, but keep stores only one Linkage, and every caller goes on with that stored one.
        Linkage context = Linkage.cells.get(0);
        if (context == null) {
            try {
                // Linkage.site checks that the returned site's target type equals args[2], which
                // is the (PublicAPI, ClipboardPage, String)boolean type built here.
                context = Linkage.keep(0, Linkage.site(Task_FlowEnd_080101__8314583477963696589.bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
            }
            catch (LinkageError error) {
                // A failed link is cached too, so later calls rethrow the same error instead of
                // linking again.
                context = Linkage.keep(0, null, error);
            }
        }
        try {
            // get throws any cached error inside this try, so the error reaches the caller through
            // pass.
            CallSite site = (CallSite)((Object)context.get());
            thunk = site.getTarget();
            // invokeExact needs the exact call type, and the boolean cast makes it match the
            // site's (PublicAPI, ClipboardPage, String)boolean target.
            result = (boolean)thunk.invokeExact(arg0, arg1, arg2);
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included, so the throw of its
            // return value is never reached.
            throw Linkage.pass(throwable);
        }
        return result;
    }

    private static MethodHandle bootstrapHandle() {
        Object value;
        // Slot 1 caches the bootstrap handle. A cached error there is thrown from get, and the
        // LinkageError catch during linking then stores it in slot 0.
        Linkage context = Linkage.cells.get(1);
        if (context == null) {
            try {
                value = MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", Task_FlowEnd_080101__8314583477963696589.linkFunctionType());
                context = Linkage.keep(1, value, null);
            }
            catch (ReflectiveOperationException error) {
                context = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                context = Linkage.keep(1, null, error);
            }
        }
        value = context.get();
        return (MethodHandle) value;
    }

    private static MethodType linkFunctionType() {
        // The trailing Object[] receives the two extra strings that isOrInheritsFromLinked passes
        // to the bootstrap method.
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        MethodType type = MethodType.methodType(CallSite.class, parameterTypes);
        return type;
    }

    private static MethodType isOrInheritsFromType() {
        Class<?>[] parameterTypes = new Class[]{PublicAPI.class, ClipboardPage.class, String.class};
        // Boolean.TYPE is primitive boolean, which matches the cast at invokeExact.
        MethodType type = MethodType.methodType(Boolean.TYPE, parameterTypes);
        return type;
    }

    // Per-slot cache of a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Index 0 holds the isOrInheritsFrom call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage repl = new Linkage(value, error);
            // compareAndSet fills only an empty slot. Reading the slot back returns the winner,
            // which may be another thread's Linkage.
            cells.compareAndSet(index, null, repl);
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle creator, Object ... args) {
            try {
                Object site = creator.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType type = ((CallSite)site).getTarget().type();
                // args[2] is the expected MethodType, and any other target type fails the link.
                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle creator, Object ... args) {
            try {
                if (creator.type().parameterCount() < 2 || creator.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle value = MethodHandles.identity((Class<?>)args[2]);
                return value.invoke(creator.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a wrapped LinkageError as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The error's cause is set to the exception's own cause if
         * it has one, otherwise to the exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
