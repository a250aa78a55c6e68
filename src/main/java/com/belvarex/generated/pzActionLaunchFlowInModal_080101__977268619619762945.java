package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionLaunchFlowInModal_080101__977268619619762945 extends pega_uiengine_pzcontrol implements Function {

    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Default constructor.
     */
    public pzActionLaunchFlowInModal_080101__977268619619762945() {}

    /*
     *  Executes the function with the arguments unpacked from params.
     *  @return always null
     */
    @Override
    public Object invoke(Object[] params) throws Exception {
        pzActionLaunchFlowInModal08_01_01(((ClipboardPage)params[0]) /* pgActionAPI */, ((ClipboardPage)params[1]) /* cellPage */, ((Boolean)params[2]).booleanValue() /* bIsRowAction */, ((Boolean)params[3]).booleanValue() /* bIsGrid */, ((Boolean)params[4]).booleanValue() /* bIsNavigationAction */, (List)params[5] /* propRefList */, ((ClipboardPage)params[6]) /* pyGenJava */);
        return null;
    }
    
    /**
     * Java code for the RULE-UTILITY-FUNCTION PZACTIONLAUNCHFLOWINMODAL version 08-01-01.
     * @param pgActionAPI  The action page holding the flow settings and parameters.
     * @param cellPage  The current cell page that this button lives in.
     * @param bIsRowAction  Is this a row action?
     * @param bIsGrid  Is this in a grid?
     * @param bIsNavigationAction  Is this a navigation action?
     * @param propRefList  The list of property references that need to have page tags prepended to them before rendering to the UI. 
     * @param pyGenJava  The code generation page; may be null.
     */     
    public static final void pzActionLaunchFlowInModal08_01_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, ClipboardPage pyGenJava) {

        PRThread thrHandle = ThreadContainer.get();

        PublicAPI tools = thrHandle.getPublicAPI();

        FirstUseAssembler assembler = null;

        if (pyGenJava != null) { 
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance"); 
        }

        // Sets a parameter on the current thread so the launch-flow scripts are included.
        tools.putParamValue("includeLaunchFlowScripts", "true");

        // Extract property details
        String selectedFlow = pgActionAPI.getString("pySelectedFlow");
        String usingPage = pgActionAPI.getString("pyUsingPage");
        String className = pgActionAPI.getString("pyFlowClass");
        
        // Override className if this is a navigation action and use pyFlowName for the flow 
        if (bIsNavigationAction) {
            selectedFlow = pgActionAPI.getString("pyFlowName");
            className = pgActionAPI.getString("pyClassName");
        }
                
        // See if the default modal template should be overridden
        boolean overrideTemplate = (pgActionAPI.getIfPresent("pyOverrideTemplate") != null) ? pgActionAPI.getBoolean("pyOverrideTemplate") : false;
        // Without pyOverrideTemplate present and true, the modal uses pyModalFlowTemplate.
        String strTemplateName = ( overrideTemplate ) ? pgActionAPI.getString("pyCustomTemplateName") : "pyModalFlowTemplate";

		// Determine format to use, default to none
		String formatStyle = "";
		
		if (bIsNavigationAction && pgActionAPI.getIfPresent("pyFormatStyle") != null) {
			formatStyle = pgActionAPI.getString("pyFormatStyle");
            if (!"".equals(formatStyle)) {
            	// Spaces become underscores and the result is lower-cased; for example "Big Form"
            	// becomes "big_form".
            	formatStyle = formatStyle.replaceAll(" ", "_").toLowerCase();
            }
		} else if (pgActionAPI.getIfPresent("pyFormat") != null) {
			String formatName = pgActionAPI.getString("pyFormat");
            if ("Other".equals(formatName) && pgActionAPI.getIfPresent("pyFormatOther") != null) {
                formatStyle = pgActionAPI.getString("pyFormatOther").trim();
                if (!"".equals(formatStyle))
                    formatStyle = formatStyle.replaceAll(" ", "_").toLowerCase() + "_modal";
            }
        }

        // Start assembling the behavior string
        pzActionAppendConstant("[\"launchFlowInModal\", [\"", assembler);
        pzActionAppendValue(selectedFlow, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);

        pzActionAppendConstant("\", \"" + className + "\", \"", assembler);

        // Gather parameters.  When called by launchFlow: pyCallParams contains key value pairs where the value can be a property
        ClipboardProperty cpParameters = pgActionAPI.getProperty("pyCallParams");

        // When called by NAVIGATE, can have multiple pyFlowParameters pages
        if (bIsNavigationAction) {
            cpParameters = pgActionAPI.getProperty("pyFlowParameters");
        }

        // For navigation the entries are pages carrying pyName and pyValue; otherwise each entry
        // is a named property whose value is either a literal or a property reference.
        Iterator cpIter = cpParameters.iterator();
        String strParamName = "";
        String strParamValue = "";

        while (cpIter.hasNext()) {
            ClipboardProperty cpProp = (ClipboardProperty) cpIter.next();
            
            // When NAVIGATE action, cpParameters is a list and the cpProp object is a page
            if (bIsNavigationAction) {    
                ClipboardPage cpPage = cpProp.getPageValue();
                strParamName = cpPage.getString("pyName");
                strParamValue = cpPage.getString("pyValue");

                // Navigation parameter values are written verbatim, never resolved against the
                // cell page.
                pzActionAppendConstant("&" + strParamName + "=" + strParamValue, assembler);
            } else {
                strParamValue = cpProp.getStringValue();
                strParamName = cpProp.getName();

                pzActionAppendConstant("&" + strParamName + "=", assembler);
                // Non-literal values go through pzActionAppendValue so property references are
                // resolved and recorded in propRefList; literals are appended as text.
                if (!isLiteral(strParamValue)) {
                    pzActionAppendValue(strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
                } else {
                    pzActionAppendConstant(strParamValue, assembler);
                }
            }
        }

        // Close the behavior string
        pzActionAppendConstant("\", \"" + usingPage + "\", \":event\", \"" + formatStyle + "\", \"" + strTemplateName + "\"]", assembler);
        
        // The navigation form opens one more array level than it closes above, so the extra
        // bracket balances it.
        if (bIsNavigationAction) {
            pzActionAppendConstant("]", assembler);
        }
        return;
  }



    /**
     * Immutable metadata about the pzActionLaunchFlowInModal rule, 
     * or the relevant version of it for this class only, as an array of Strings:
     * <ul><li>0: rule name (unqualified) = “pzActionLaunchFlowInModal”</li><li>1: operation name and full qualified version of the specific ruleset that requested this version = "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONLAUNCHFLOWINMODAL #20180713T133343.142 GMT"</li><li>2: piecewise unqualified ruleset version = “08-01-01”</li><li>3: complete qualified version = “20180713T133343.142 GMT”</li><li>4: rule set to which this class and all related artifacts belong (unqualified) = “Pega-UIEngine”</li><li>5: rule set maturity level = “Final”</li></ul>
     */
    private static final String[] pzMetadataString = new String[]{"pzActionLaunchFlowInModal", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONLAUNCHFLOWINMODAL #20180713T133343.142 GMT", "08-01-01", "20180713T133343.142 GMT", "Pega-UIEngine", "Final"};
    /** {@inheritDoc} */
    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString; 
    }
  
    /**
     * Identify the latest unqualified ruleset version and rule set under which the corresponding rule instance belongs.
     * @return an array of Strings:
     * <ul><li>0: rule set</li><li>1: latest ruleset version</li></ul>
     */     
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { "Pega-UIEngine", "08-01-01" };
    }

    // Calls the library function pega_rules_string isLiteral(String) through a lazily linked call site.
    private static boolean isLiteral(String value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
                        "isLiteral--(String)"), null);
            } catch (LinkageError error) {
                // A failed link is cached too, so every later call rethrows the same error instead
                // of retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The target was checked to match isLiteralType() when linked, so invokeExact needs
            // the (String)boolean shape here; pass rethrows any failure, including a cached
            // LinkageError, unchanged and undeclared.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap handle for library function calls.
    private static MethodHandle linkFunctionHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkFunctionType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType isLiteralType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Caches each linked value, or the error that linking raised, once per cell.
    private static final class Linkage {
        /**
         * Cell 0 holds the isLiteral call site and cell 1 the bootstrap handle; each is linked at
         * most once per class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell wins; a thread that loses the race discards
            // its own result and returns the stored one, so every caller sees the same value or
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a site whose target has another type
                // is rejected, which is what makes the invokeExact in isLiteral valid.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned directly; otherwise the
            // reflective exception type selects the matching Error, defaulting to
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    
}
