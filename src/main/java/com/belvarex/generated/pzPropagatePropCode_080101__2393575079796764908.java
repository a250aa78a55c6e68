/*
 * Generates Java source text through a first-use assembler kept on the assembler context page; the
 * generated code sets each listed target property on a child page from its source, and can then
 * apply a named data transform. invoke unpacks five arguments and hands them to the static worker.
 * The worker rewrites each pair's pyTo and pyFrom into qualified references, has the assembler
 * generate the set code, then puts the original values back. Page names are cleaned through
 * external functions whose call sites are built on first use and cached in a four-slot Linkage
 * table shared by all threads. When editing, the worker also opens the data transform rule and
 * records any lookup error as a message on the pyDataTransform property.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzPropagatePropCode_080101__2393575079796764908 extends pega_processengine_casetypefua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);


    /**
     * aArgs must hold, in order, the property list, class name, circumstance value, PublicAPI and
     * assembler context page; a wrong type in any slot fails with ClassCastException. Always
     * returns null, because all output goes into the assembler.
     */
    @Override
    public Object invoke(final Object[] aArgs) throws java.lang.Exception
    {
        final ClipboardProperty pyProperties = (ClipboardProperty) aArgs[0];
        final String className = (String) aArgs[1];
        final String circumstanceValue = (String) aArgs[2];
        final com.lanritec.belvarex.pub.runtime.PublicAPI tools = (com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[3];
        final ClipboardPage aAssemblerContext = (ClipboardPage) aArgs[4];

        pzPropagatePropCode08_01_01(pyProperties, className, circumstanceValue, tools, aAssemblerContext);
        return null;
    }

    public static final void pzPropagatePropCode08_01_01(final ClipboardProperty pyProperties, final String className, final String circumstanceValue,
            final com.lanritec.belvarex.pub.runtime.PublicAPI tools, final ClipboardPage aAssemblerContext)
    {
        FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
        ClipboardPage pgCaseType = fua.getDefinition();
        String cleanClassName = cleanPageName(tools, className);

        String paramName = "ChildPage" + cleanClassName;
        // The emitted line finds the work page by a parameter named after the cleaned class name;
        // for example, a cleaned name of Order gives the parameter ChildPageOrder.
        fua.addCode("\t\t\tClipboardPage pgWork = tools.findPage(tools.getParamValue(\"" + paramName + "\"));");
        fua.addCode("LogTraceMessage(\"Looking for properties to propagate for " + className + "\");\n");
        // A null circumstance also takes this branch, since "".equals(null) is false.
        if( !"".equals(circumstanceValue)) {
            // With a circumstance, targets use the qualified name, such as ChildPageOrder_Rush,
            // and the emitted line stores pgWork's name under it; the pgWork lookup above keeps
            // the plain name.
            paramName = "ChildPage" + cleanClassName + "_" + cleanCircumstancePageName(tools, circumstanceValue);
            fua.addCode("\t\t\ttools.putParamValue(\"" + paramName + "\",\"\"+pgWork.getName());");
        }
        for (Iterator itProps = pyProperties.iterator(); itProps.hasNext();)
        {
            ClipboardProperty cpProp = (ClipboardProperty) itProps.next();
            ClipboardProperty cpTo = cpProp.getProperty("pyTo");
            String sTo = cpTo.getStringValue();
            // Pairs with no target produce no code and are left unchanged.
            if (sTo.equals(""))
            {
                continue;
            }
            // indexOf not equal to 0 means the target does not start with a dot, so one is
            // inserted: Total and .Total both become ChildPageOrder.Total.
            if (sTo.indexOf(".") != 0)
            {
                cpTo.setValue(paramName + "." + sTo);
            }
            else
            {
                cpTo.setValue(paramName + sTo);
            }

            ClipboardProperty cpFrom = cpProp.getProperty("pyFrom");
            String sFrom = cpFrom.getStringValue();

            // An empty source generates nothing, but the target was already rewritten, so it is
            // restored before skipping.
            if (sFrom.equals(""))
            {
                cpTo.setValue(sTo);
                continue;
            }
            // A source without a leading dot is taken from the primary page, so Amount becomes
            // Primary.Amount; .Amount is left as is.
            if (sFrom.indexOf(".") != 0)
            {
                cpFrom.setValue("Primary." + sFrom);
            }

            // The trace text uses the unqualified sFrom and sTo, because only the properties were
            // rewritten, not these locals.
            fua.addCode("LogTraceMessage(\"Propagating from " + sFrom + " to " + sTo + "\");\n");
            // The generator reads the rewritten values of cpTo and cpFrom, so the rewriting above
            // must happen before this call.
            fua.addCode(fua.generateJavaForPropertySet(cpTo, cpFrom));

            // Messages raised during generation are read before the value is restored and added
            // back afterward, so they stay attached to the property that the user edits.
            if (cpTo.getMessageCount() > 0)
            {
                String sMsg = cpTo.getMessages();
                cpTo.setValue(sTo);
                cpTo.addMessage(sMsg);
            }
            else
            {
                cpTo.setValue(sTo);
            }

            if (cpFrom.getMessageCount() > 0)
            {
                String sMsg = cpFrom.getMessages();
                cpFrom.setValue(sFrom);
                cpFrom.addMessage(sMsg);
            }
            else
            {
                cpFrom.setValue(sFrom);
            }
        }

        // The data transform settings are read from the page that holds the pyProperties list.
        ClipboardPage pgClass = pyProperties.getParentProperty().getPageValue();
        String strDataTransform = pgClass.getString("pyDataTransform");
        if(!strDataTransform.equals("")){
            // Each transform call gets a fresh parameter page, with pyParentPageName preset to the
            // primary page's reference.
            fua.addCode("\t\t\t\t\t\tdtParams = new ParameterPage();\n");
            fua.addCode("\t\t\t\t\t\tdtParams.putParamValue(\"pyParentPageName\", tools.getPrimaryPage().getReference());\n");
            // If no parameter list is present, only pyParentPageName is passed.
            ClipboardProperty cpDataTransformParams = pgClass.getIfPresent("pyDataTransformParams");
            if(cpDataTransformParams!=null) {
                for(Iterator dtpIt = cpDataTransformParams.iterator();dtpIt.hasNext();){
                    ClipboardProperty cp_curParam = (ClipboardProperty) dtpIt.next();
                    ClipboardPage pg_curParam = cp_curParam.getPageValue();
                    String curParamName = pg_curParam.getString("pyParametersParamName");
                    // Blank names and pyParentPageName are skipped; the latter was already set
                    // above and must not be overwritten.
                    if(curParamName.equals("") || curParamName.equals("pyParentPageName")){
                        continue;
                    }
                    String curParamValue = pg_curParam.getString("pyParametersParamValue");
                    // The parameter value is compiled as a string expression, and its tertiary
                    // form is spliced into the emitted putParamValue call.
                    CodeGenerator theCodeParam = fua.getJavaForExpression(curParamValue, cp_curParam ,fua.getStringCodeGenerator(), true);

                    fua.addCode("\t\t\t\t\t\tdtParams.putParamValue(\"" + curParamName + "\", " + theCodeParam.getTertiary() + ");\n");
                }
            }
            //Apply the data transform
            fua.addCode("\t\t\t\t\t\ttools.applyModel(workPage, dtParams, \"" + strDataTransform + "\");\n");

            //When editing, report a missing data transform or register its parameter references
            if(fua.isEditing() && !(pgCaseType.getString("pyRuleAvailable").equals("Blocked"))) {
                // These keys identify the transform rule by its class, the target class name and
                // the transform name.
                HashStringMap mapDT = new HashStringMap();
                mapDT.putString("pxObjClass", "Rule-Obj-Model");
                mapDT.putString("pyClassName", className);
                mapDT.putString("pyModelName", strDataTransform);
                ClipboardProperty cpDTName = pgClass.getProperty("pyDataTransform");
                try {
                    // A null result means the rule was not found. The error message names the
                    // class and transform and is attached to the pyDataTransform property instead
                    // of being thrown.
                    ClipboardPage pgDT = fua.openRule(mapDT, false);
                    if(pgDT == null) {
                        String errMessage="Database-Instance-NotFound\tRule-Obj-Model "+mapDT.getString("pyClassName")+"."+mapDT.getString("pyModelName");
                        cpDTName.addMessage(errMessage);
                    } else {
                        createParameterReferences(fua,pgDT,cpDataTransformParams,className);
                    }
                } catch(DatabaseException de){
                    // Database failures are also reported as messages, so code generation itself
                    // still finishes.
                    cpDTName.addMessage(de.getMessage());
                }
            }
        }
    }


    /***************************************************************************
    ***** This part deals with the meta-data associated with this rule. ******
    ***************************************************************************/

    private static final String pzMetadataString[] = {
        "pzPropagatePropCode", "RULE-UTILITY-FUNCTION CASETYPEFUA PZPROPAGATEPROPCODE #20180713T133137.449 GMT", //$NON-NLS-1$
        "08-01-01", "20180713T133137.449 GMT", "Pega-ProcessEngine", "Final" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    };
    /**
     * Returns the shared metadata array itself, not a copy.
     */
    @Override
    public final String[] pzGetMetaData()
    {
        return (pzMetadataString);
    }

    /**
     * Returns metadata elements 4 and 2, in that order.
     */
    static public String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

    /**
     * Cell 0 caches the call site on first use. Whether linking succeeds or fails, the outcome is
     * stored, so a linking error is thrown again by get on every later call. invokeExact needs the
     * String cast and (PublicAPI, String) arguments to match pageNameCleanType exactly.
     */
    private static String cleanPageName(com.lanritec.belvarex.pub.runtime.PublicAPI tools, String value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzPageNameClean", pageNameCleanType(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), null);
        } catch (LinkageError error) {linked = Linkage.keep(0, null, error);}
        try {return (String) ((CallSite) linked.get()).getTarget().invokeExact(tools, value);} catch (Throwable t) {throw Linkage.pass(t);}
    }
    /**
     * Cell 1 holds the linking handler's static linkFunction handle, which serves as the bootstrap
     * method for cells 0, 2 and 3; reflective lookup failures are stored as the matching
     * LinkageError.
     */
    private static MethodHandle linkageHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
        } catch (ReflectiveOperationException roe) {linked = Linkage.keep(1, null, Linkage.failure(roe));} catch (LinkageError error) {linked = Linkage.keep(1, null, error);}
        return (MethodHandle) linked.get();
    }
    private static MethodType linkFunctionType() {Class<?> linkage_parameters[] = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, linkage_parameters);}
    private static MethodType pageNameCleanType() {Class<?> parameters[] = {com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class};return MethodType.methodType(java.lang.String.class, parameters);}
    /**
     * Links the same external function as cleanPageName but caches it in its own cell 2, so the
     * two are linked separately.
     */
    private static String cleanCircumstancePageName(com.lanritec.belvarex.pub.runtime.PublicAPI tools, String value) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            linked = Linkage.keep(2, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzPageNameClean", pageNameCleanType(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), null);
        } catch (LinkageError error) {linked = Linkage.keep(2, null, error);}
        try {return (String) ((CallSite) linked.get()).getTarget().invokeExact(tools, value);} catch (Throwable t) {throw Linkage.pass(t);}
    }
    /**
     * Cell 3 holds a void call site; a null paramsProperty is passed through unchanged.
     */
    private static void createParameterReferences(FirstUseAssembler assembler, ClipboardPage dtPage, ClipboardProperty paramsProperty,
            String className) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3, Linkage.site(linkageHandle(), MethodHandles.lookup(), "createReferencesForParameters", createReferencesType(), "pega_rules_pegarulesutilities", "createReferencesForParameters--(f79b39116a487374c2e8708cf6ea1566"), null);
        } catch (LinkageError error) {linked = Linkage.keep(3, null, error);}
        try {((CallSite) linked.get()).getTarget().invokeExact(assembler, dtPage, paramsProperty, className);} catch (Throwable t) {throw Linkage.pass(t);}
    }
    private static MethodType createReferencesType() {Class<?> parameters[] = {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class};return MethodType.methodType(void.class, parameters);}
    /**
     * A cached linking outcome: either a value or the error raised while producing it.
     */
    private static final class Linkage {
        /**
         * The four slots are indexed 0 to 3 by the callers above, and an empty slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {this.value = value; this.error = error;}
        /**
         * compareAndSet lets only the first outcome stored for a slot win when threads race; each
         * caller then uses whatever the slot holds.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {if (error != null) throw error; return value;}
        /**
         * bootstrap_arguments are lookup, name, MethodType, then extra data. The result must be a
         * CallSite whose target type equals that MethodType (index 2), or linking fails. Checked
         * exceptions are wrapped in BootstrapMethodError, and Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap_method, Object... bootstrap_arguments) {
            try {
                Object object = bootstrap_method.invokeWithArguments(bootstrap_arguments);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) object).getTarget().type().equals(bootstrap_arguments[2])) throw new WrongMethodTypeException();
                return object;
            } catch (Error error) {throw error;} catch (Throwable t) {throw new BootstrapMethodError(t);}
        }
        static Object constant(MethodHandle bootstrap_method, Object... bootstrap_arguments) {
            try {
                if (bootstrap_method.type().parameterCount() < 2 || bootstrap_method.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) bootstrap_arguments[2]).invoke(bootstrap_method.invokeWithArguments(bootstrap_arguments));
            } catch (Error error) {throw error;} catch (Throwable t) {throw new BootstrapMethodError(t);}
        }
        /**
         * Maps a reflective exception to the matching LinkageError. IncompatibleClassChangeError
         * is the default, and the access, method and field cases replace it. A LinkageError cause
         * is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }
        /**
         * Rethrows any Throwable, checked ones included, without wrapping. The RuntimeException
         * return type lets callers write throw before the call.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {throw (T) t;}
    }
}
