/*
 * Emits Java source lines, through the first-use assembler stored on the generation page, that
 * write a hidden HTML input for the cell's property at render time. That input gets an id from the
 * mode page's UI element, a value chosen by the mode page's content setting, a name from the
 * change-tracked entry handle, optional client validation, control action attributes and a
 * bind-properties attribute. invoke unpacks an argument array and calls the generator. The
 * generator reaches two helpers in other classes through lazily linked call sites. Linkage keeps
 * one slot per linked target in a shared atomic array, so the first result stored in a slot,
 * target or error, is what every later call sees.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateHidden_080101_5031283385880410293 extends pega_uiengine_pzcontrol implements Function
{
    /** Standard Pega Log file handle. */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Invoke the pzGenerateHidden08_01_01 method.
     */
    public Object invoke(Object[] aArgs) throws Exception 
    {
        // Reads array slots 0, 1 and 3 and never slot 2, so the array needs at least four entries
        // or an index exception is thrown.
        pzGenerateHidden08_01_01((ClipboardPage)aArgs[0], 
                            (ClipboardPage)aArgs[1], 
                            (ClipboardPage)aArgs[3] == null ? null : (ClipboardPage)aArgs[0] == null ? null : null, 
                            (ClipboardPage)aArgs[3]
                           );
        return null;
    }

    /**
     * Emits the generated code that renders a hidden input for the cell's property.
     */ 
    public static final void pzGenerateHidden08_01_01(ClipboardPage cellPage, ClipboardPage modePage, StringBuffer aDocument, ClipboardPage pyGenJava)
    {
        final PRThread thrHandle = (ThreadContainer.get());
        thrHandle.getPublicAPI();
        // Declare local variables in java source code
        FirstUseAssembler assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        java.lang.String ctrlContent = (java.lang.String)modePage.getStringIfPresent("pyContent");
        java.lang.String propName = (java.lang.String)cellPage.getString("pyValue");
        java.lang.String automationID = linkAutomationId(cellPage,"");
        // Keeps only the text after the last dot, so .Customer.Name becomes Name; a name with no
        // dot, or a null name, is left as it is.
        int indx = -1;
        indx = propName != null ? propName.lastIndexOf(".") : indx;
        if (indx != -1)
        {
            propName = propName.substring(indx+1);
        }
        // Declares bUITemplatized in the generated code; later emitted blocks test it, so this
        // line has to be emitted before them.
        assembler.addCode("boolean bUITemplatized = pzAuto.getUIComponentRuntime().isTemplateRendering();");
        assembler.addCode("pzAuto.getPropertyActionRequest().registerClientParameter(sEntryHandle);");
        // Quotes are escaped twice here: \\\" in this literal becomes \" in the generated source,
        // which becomes a plain quote in the HTML output; automationID is spliced in as is.
        assembler.addCode((new StringBuilder()).append("\n\ttools.appendString(\"<input  type=\\\"hidden\\\" ").append(automationID).append(" id=\\\"").append("\");").toString());
        // The mode page's pyUIElement is read now, at generation time, while getHTMLIDForProperty
        // runs later, at render time.
        assembler.addCode((new StringBuilder()).append("\n\t\ttools.appendString(tools.getHTMLIDForProperty(true,\"").append(modePage.getString("pyUIElement")).append("\"));").toString());
        assembler.addCode("\ntools.appendString(\"\\\" value=\\\"\");");
        // ctrlContent may be null when the mode page lacks it. Any value other than associated,
        // different or constant leaves the value attribute empty.
        if ("associated".equals(ctrlContent) || "different".equals(ctrlContent))
        {
            // In templated rendering the value is a context token for the short property name.
            // Otherwise the active value is written, or activePropValue when isSecuredProp is set;
            // these are names the generated code must find in scope.
            assembler.addCode("if(bUITemplatized){");
            assembler.addCode((new StringBuilder()).append("\n\ttools.appendString(pzAuto.getUIComponentRuntime().getRuntimeContextTree().generateContextToken(\"").append(propName).append("\"));").toString());
            assembler.addCode("}else {");
            assembler.addCode("\n\ttools.appendCSF(isSecuredProp ? activePropValue : pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true));" +
            "}");
        }
        else if ("constant".equals(ctrlContent))
        {
            // If pyConstant is missing, StringBuilder.append of null writes the four characters
            // null into the emitted literal.
            String ctrlConstant = (java.lang.String)modePage.getStringIfPresent("pyConstant");
            assembler.addCode((new StringBuilder()).append("\n\ttools.appendString(\"").append(ctrlConstant).append("\");").toString());
        }
        // Closes the value attribute and opens name, whose value is the change-tracked entry
        // handle of the active property.
        assembler.addCode("\n\ttools.appendString(\"\\\" name=\\\"\");");
        assembler.addCode("\n\ttools.appendString(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getActive().getEntryHandle(),\"entryHandle\"));");
        assembler.addCode("\n\ttools.appendString(\"\\\" \");");   
        if (cellPage != null)
        {
            ClipboardProperty cp_thisCell = cellPage.getParentProperty();
            if (cp_thisCell != null)
            {
                // Emitted only when the cell page sits under a parent property; pyOnInput,
                // pyEditValidate, pyStringType and pegaValidation must be in scope in the
                // generated code.
                assembler.addCode("\n\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType,pegaValidation.toString());");            
            }
        }
        assembler.addCode("\n\ttools.appendString(\" data-ctl \");");  
        // Receives pyGenJava, the page that holds the assembler, and is called between data-ctl
        // and the bind-properties block, so this call order fixes where its output can land.
        linkControlAction(cellPage, modePage, false, pyGenJava);
        // Add Bind properties data attribute
        assembler.addCode("if(bUITemplatized){");
        assembler.addCode("\n\ttools.appendString(\" data-bindprops=\\\"value\\\" \");");
        assembler.addCode("}");
        // Closes the input tag; input is a void element, so no closing element follows.
        assembler.addCode("\n\ttools.appendString(\">\");");
    }

    // Metadata for method, "pzGenerateHidden"
    private static final String[] pzMetadataString =
    {
      "pzGenerateHidden", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEHIDDEN--(CLIPBOARDPAGEE2BC591D2BB656F265183A20B6CFAC93 #20180713T133346.239 GMT", "08-01-01", "20180713T133346.239 GMT", "Pega-UIEngine", "Final"
    };

    /**
     * Access metadata for method "pzGenerateHidden".
     * @return String[] - Meta data for this function. 
     */
    public final String[] pzGetMetaData()
    {
        // Returns the shared static array itself, so changing an entry changes it for every later
        // caller.
        return pzMetadataString;
    }
    
    /**
     * Returns entries 4 and 2 of the metadata array, in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion() { return new String[]{ pzMetadataString[4], pzMetadataString[2] }; }

    // Calls pega_uiengine_harness.pzGenerateAutomationID, linked lazily through the library call linkage handler.
    private static java.lang.String linkAutomationId(ClipboardPage page, java.lang.String text) {
        // Slot 0 holds the automation id call site. Two threads may both link it, but keep returns
        // whichever entry was stored first, so both see the same result.
        var linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets the lookup, method name, expected type, then a class name and
                // signature key; site rejects a target whose type differs from automationIdType.
                linked = Linkage.keep(0, Linkage.site(linkerHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIdType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
            } catch (LinkageError e) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the String cast and exact argument types to match
            // automationIdType; get rethrows a cached error before any call is made.
            return (java.lang.String) ((CallSite)linked.get()).getTarget().invokeExact(page, text);
        } catch (java.lang.Throwable t) {
            // pass rethrows checked throwables unchanged, although this method declares none.
            throw Linkage.pass(t);
        }
    }

    // Bootstrap handle shared by all linked call sites.
    private static MethodHandle linkerHandle() {
        // Slot 1 caches the handle to the static linkFunction method that serves as bootstrap for
        // slots 0 and 2.
        var linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                // Reflective lookup failures become a matching LinkageError, so they are cached
                // and rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // A cached error thrown here is caught by the callers' LinkageError handlers, so their own
        // slot caches it too.
        return (MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkerType() {
        // The exact type linkFunction must have for findStatic to find it.
        return MethodType.methodType(CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class});
    }
    private static java.lang.invoke.MethodType automationIdType() {
        return MethodType.methodType(String.class, new Class<?>[]{ClipboardPage.class, java.lang.String.class});
    }

    // Calls pega_uiengine_pzcontrol.pzGenerateControlAction, linked lazily through the library call linkage handler.
    private static void linkControlAction(ClipboardPage cellPage, ClipboardPage modePage, boolean flag, ClipboardPage genJava) {
        // Slot 2 holds the control action call site, linked and cached the same way as slot 0.
        var linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkerHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        // As a statement, invokeExact has a void return, matching controlActionType's
        // (ClipboardPage, ClipboardPage, boolean, ClipboardPage)void.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, flag, genJava);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodType controlActionType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class});
    }
    
    // Caches each linked target, or the linkage error, once per slot.
    private static final class Linkage {
        /**
         * Three slots: 0 for the automation id call site, 1 for the bootstrap handle, 2 for the
         * control action call site; a slot is filled only by compareAndSet from null.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final java.lang.Object value;
        final java.lang.LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<Linkage>(3);
        }
        
        /**
         * Holds a linked value or the error raised while linking; get checks the error first.
         */
        private Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the slot is null, so the first stored entry stays; the
         * re-read returns that entry, which may not be the one this thread built.
         */
        static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        java.lang.Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires a CallSite whose target type equals arguments[2], the requested MethodType.
         * Errors pass through unchanged; other throwables are wrapped in BootstrapMethodError, a
         * LinkageError, so callers cache them.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new java.lang.ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (java.lang.Error e) { throw e; } catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup, then casts
         * its result through an identity handle for the class in arguments[2].
         */
        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) { throw e; } catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, NoSuchMethodException
         * becomes NoSuchMethodError, and unmatched types fall back to
         * IncompatibleClassChangeError; the cause, or the exception itself, is attached.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            java.lang.LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) e = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchMethodException) e = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchFieldException) e = new NoSuchFieldError(thrown.getMessage());
            e.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return e;
        }

        // Rethrows any throwable without wrapping it.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            // T is inferred as RuntimeException at call sites, so the compiler accepts the
            // unchecked throw; the return type lets callers write throw pass(t).
            throw (T) thrown;
        }
    }
}
