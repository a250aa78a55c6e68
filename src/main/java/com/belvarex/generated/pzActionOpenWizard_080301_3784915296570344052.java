/*
 * Builds the client action text for opening a wizard, shaped as ["openWizard", ["<class>",{<json
 * params>}, "<label>"], in one of two modes. When pyGenJava is null, values are gathered into a
 * JsonObject and appended directly (run time). Otherwise a FirstUseAssembler taken from pyGenJava
 * receives Java source lines that rebuild the same JSON in a local jObject (generation).
 * Parameters come from the pages under pyParameters, and defaults for targetActivity and className
 * are added only when no parameter supplied them. The isLiteral checks are linked lazily through
 * method-handle call sites that CallLinkage caches per cell.
 */
package com.belvarex.generated;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionOpenWizard_080301_3784915296570344052 extends pega_uiengine_pzcontrol
implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Casts the seven slots by position; slots 2 to 4 are unboxed, so a null Boolean throws
     * NullPointerException. The method always returns null.
     */
    public Object invoke(
        Object aArgs[])
    throws Exception
    {
        /**
         * Macro generated invoke method which will call actual generated method.
         */
    
        pzActionOpenWizard08_03_01(
            (ClipboardPage)aArgs[0],
            (ClipboardPage)aArgs[1],
            (java.lang.Boolean)aArgs[2],
            (java.lang.Boolean)aArgs[3],
            (java.lang.Boolean)aArgs[4],
            (List)aArgs[5],
            (ClipboardPage)aArgs[6]);
        return null;
    }

    public final static void pzActionOpenWizard08_03_01(
        ClipboardPage pgActionAPI,
        ClipboardPage cellPage,
        boolean bIsRowAction, 
        boolean bIsGrid,
        boolean bIsNavigationAction,
        List propRefList, 
        ClipboardPage pyGenJava)
    {
        PRThread thrHandle = ThreadContainer.get();
        thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        // Mode switch used throughout: isRunTime stays true only when pyGenJava is null. In
        // generation mode the assembler is read from pyFUAInstance and later calls use it without
        // a null check.
        boolean isRunTime = true;
        if(pyGenJava!=null)
        {
            assembler = ((FirstUseAssembler)pyGenJava.getObject("pyFUAInstance"));
            isRunTime = false;
        }
        String className = pgActionAPI.getString("pyClass");          
        String wizardLabel = pgActionAPI.getString("pywizardLabel");
        ClipboardProperty cpParams = pgActionAPI.getProperty("pyParameters");   
    
        String paramName = "";
        String paramValue = "";
        boolean isActivityParam = false;
        boolean isClassNameParam = false;
        // The same append helpers serve both modes; they receive a null assembler at run time.
        pzActionAppendConstant("[\"openWizard\", [\"", assembler);   
        //call pzActionAppendValue for the class name
        pzActionAppendValue(className, cellPage, bIsGrid, bIsRowAction,
                propRefList, assembler);
        pzActionAppendConstant("\",", assembler);   	    		
        //Building object of key/value pairs for new appendValue
        JsonObject jsonObject = null;
        // The parameter loop only runs when a pyParameters property exists.
        if(cpParams != null)
        {
            if (!isRunTime) {
                // Opens a scope in the generated code so the local jObject does not clash with
                // other generated locals; the matching brace is emitted after the JSON is
                // appended.
                assembler.addCode("{");//Define Scope section 1
                assembler.addCode("com.google.gson.JsonObject jObject = new com.google.gson.JsonObject();");
            }
            Iterator<ClipboardProperty> iterParams = cpParams.iterator();
            jsonObject = new JsonObject();
            while(iterParams.hasNext())
            {
                ClipboardPage pgParams = iterParams.next().getPageValue();       
                //encode key for back-compatibility, as it was done in old case for "pyName" key.
                paramName = XMLUtils.encodeString(pgParams.getString("pyName"));    
                // The name match is case-insensitive, so "PYACTIVITY" is also renamed to
                // targetActivity. These flags persist across iterations, so one matching parameter
                // is enough to suppress the matching default after the loop.
                if ("pyActivity".equalsIgnoreCase(paramName)) {
                    isActivityParam = true;
                    paramName = "targetActivity";
                } else if("className".equalsIgnoreCase(paramName)) {
                    isClassNameParam = true;
                }
                // The value is trimmed before either branch; navigation values are trimmed again
                // below.
                paramValue = pgParams.getString("pyValue");
                paramValue = paramValue.trim();
                if (bIsNavigationAction) {
                    paramValue = paramValue.trim();
                    // Strips one pair of quotes only when they are both the first and last
                    // characters: "\"Work-Cover\"" becomes Work-Cover, while "\"Work" stays
                    // unchanged.
                    paramValue = paramValue.replaceAll("^\"(.*)\"$","$1");
                    if (isRunTime) {
                        jsonObject.addProperty(paramName, paramValue);
                    }
                    else {                    
                        // In navigation generation mode the value is spliced into the emitted
                        // string literal as is, after quote stripping only.
                        assembler.addCode("jObject.addProperty(\"" + paramName + "\", \"" + paramValue + "\");");
                    }
                } else { 
                    // At run time the trimmed value is stored unchanged, with no literal check.
                    if (isRunTime) {
                        jsonObject.addProperty(paramName, paramValue);
                    } else {      
                        // Non-literal values, such as property references, are resolved by
                        // pzActionAppendJsonValue, which receives both the JsonObject and the
                        // assembler.
                        if(!isLiteralParam(paramValue)){                    
                            pzActionAppendJsonValue(paramValue, paramName, jsonObject, cellPage, bIsGrid, bIsRowAction,
                                    propRefList, false, assembler);
                        } else {
                            // A literal has every double quote removed and is then encoded:
                            // "\"Hello\"" becomes Hello before encodeString.
                            if(paramValue.indexOf("\"")!=-1)
                            {
                                paramValue = paramValue.replaceAll("\"","");
                            }
                            paramValue = XMLUtils.encodeString(paramValue.trim());
                            assembler.addCode("jObject.addProperty(\"" + paramName + "\", \"" + paramValue + "\");");                                                                             
                        }
                    }   
                }
            }               
        } 
        //default target activity when none was given.
        if (!isActivityParam) {
            // The default is applied in whichever mode is active, as a direct property or an
            // emitted addProperty line.
            if (isRunTime) {
                jsonObject.addProperty("targetActivity", "PegaAccel-.StartWizard");
            } else {
                assembler.addCode("jObject.addProperty(\"targetActivity\", \"PegaAccel-.StartWizard\");");
            }            
        }
        // The className entry falls back to the pyClass value, resolved the same way as a
        // non-literal parameter.
        if (!isClassNameParam) {
            //Call pzActionAppendJsonValue for the parameter.
            pzActionAppendJsonValue(className, "className", jsonObject, cellPage, bIsGrid, bIsRowAction,
                    propRefList, false, assembler);
        }     
        // At run time the finished JSON text is appended as a constant. In generation mode the
        // emitted code appends jObject.toString() through tools.appendFormatted when the generated
        // code runs.
        if (isRunTime) {
            pzActionAppendConstant(jsonObject.toString(), assembler);
        } else {                              
            assembler.addCode("\n\t\t" + "tools.appendFormatted(jObject.toString(),StreamBuilder.FMT_NORMAL);");
            assembler.addCode("}");//End scope section 1        	    		    	   
        }
        pzActionAppendConstant(", \"", assembler);
        // A non-literal label is resolved through pzActionAppendValue; a literal is filtered for
        // cross-scripting and appended as is.
        if (!isLiteralLabel(wizardLabel))
        {   
            //we need call pzActionAppendValue for the label
            pzActionAppendValue(wizardLabel, cellPage, bIsGrid, bIsRowAction,
                    propRefList, assembler);
        }
        else
        {
            // Item has been defined as a literal		
            wizardLabel = StringUtils.crossScriptingFilter(wizardLabel);
            pzActionAppendConstant(wizardLabel, assembler);
        }   
        pzActionAppendConstant("\"]", assembler);  
        // Only navigation actions get this extra bracket. Otherwise the outer array opened at the
        // start is still open when the method returns.
        if(bIsNavigationAction) {
        pzActionAppendConstant("]", assembler);
        }
    }
    

    private static final String pzMetadataString[] = {
        "pzActionOpenWizard", 
        "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENWIZARD--(CLIPBOARDPAB453FA71666B0404864BD1CD8DD4CDFE #20190514T042647.204 GMT",
        "08-03-01",
        "20190514T042647.204 GMT",
        "Pega-UIEngine",
        "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
 
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Returns elements 4 and 2 in a fresh array, leaving the shared metadata untouched.
        return (new String[]{pzMetadataString[4], pzMetadataString[2]}); 
    }

    // Calls the pega_rules_string isLiteral library function through a lazily bootstrapped call site.
    private static boolean isLiteralParam(String value)
    {
        // Cell 0 caches this site. On first use it is linked by calling the linkFunction bootstrap
        // with the lookup, the name isLiteral, the type (String)boolean, and the library and
        // signature strings. A LinkageError is cached too, so each later call rethrows the same
        // error instead of relinking.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0,
                        CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(),
                        "pega_rules_string", "isLiteral--(String)"), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (String)boolean, which site checks
            // when linking. Any throwable from the call is rethrown unchanged by pass.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkFunctionHandle()
    {
        // Cell 1 caches the bootstrap handle shared by both isLiteral sites. Reflective lookup
        // failures are turned into the matching LinkageError by failure and cached like other link
        // errors.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
                        linkFunctionType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkFunctionType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        // Describes linkFunction as taking (Lookup, String, MethodType, Object[]) and returning
        // CallSite; findStatic fails if the real method differs.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType isLiteralType()
    {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Same isLiteral library call as isLiteralParam, linked through its own call site.
    private static boolean isLiteralLabel(String value)
    {
        // Uses cell 2, so this site is linked and cached apart from isLiteralParam.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2,
                        CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(),
                        "pega_rules_string", "isLiteral--(String)"), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage
    {
        /**
         * Three lazily filled slots: 0 for the parameter site, 1 for the bootstrap handle and 2
         * for the label site. A null slot means not yet linked.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a result only into an empty cell, and the value is re-read
         * afterwards. If two threads link at once, both end up using whichever result was stored
         * first.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked object, or throws the stored LinkageError on every call when linking
         * failed.
         */
        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type, then extra values, so arguments[2] is the
         * requested MethodType. The result must be a CallSite whose target has exactly that type.
         * Errors pass through as they are; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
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

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is set to
         * the original's cause, or to the original when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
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

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unwrapped.
         * The declared RuntimeException return type only lets callers write throw pass(x); the
         * method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
