/*
 * Builds the text of a "runScript" client action: a JSON-style array holding a function name and
 * then a parenthesised, comma-separated argument list, with each piece added through
 * pzActionAppendConstant. When pyGenJava is null the method runs in runtime mode, resolving
 * property references at once and streaming them through tools. Otherwise it writes equivalent
 * Java statements to the FirstUseAssembler stored on pyGenJava, so that resolution happens when
 * that code later runs. The literal check and script-tag formatting go through lazily linked call
 * sites cached in the five CallSiteLinkage cells, and cell 1 holds the linker handle that builds
 * the other four.
 */
package com.belvarex.generated;

import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionRunScript_080401__3145033515887706315 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{

    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Unpacks aArgs by position, so the array order must match the parameters of
     * pzActionRunScript08_04_01; the Boolean and Integer slots are unboxed, so a null there throws
     * NullPointerException, and the result is always null.
     */
    public Object invoke(Object[] aArgs)
        throws Exception
    {
        pzActionRunScript08_04_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1], (Boolean) aArgs[2], (Boolean) aArgs[3], (Integer) aArgs[4], (java.util.List) aArgs[5], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[6]);
        return null;
    }

    /**
     * Output shape, traced for function name myFn with one literal parameter 'a': the appends give
     * ["runScript", [" then myFn then ( then \"a\" then )"], that is ["runScript",
     * ["myFn(\"a\")"], plus one more ] when bIsNavigationAction is true.
     */
    public static final void pzActionRunScript08_04_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsNavigationAction, int uniqueID, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava)
    {
        com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI();
        com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler = null;
        // Runtime mode is the default, so assembler stays null and is passed as null to every
        // append helper unless pyGenJava supplies an instance.
        boolean isRunTime = true;
        if(pyGenJava != null)
        {
            assembler = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
            isRunTime = false;
        }
        String functionName = pgActionAPI.getString("pyFunctionName");
        pzActionAppendConstant((new StringBuilder("[\"runScript\", [\"")).toString(), assembler);
        // If pzScriptTagFormatting changes the name, the else branch emits the formatted text
        // directly, with quotes removed and crossScriptingFilter applied; property resolution
        // happens only when formatting leaves the name unchanged.
        String formattedFunctionName = pzScriptTagFormatting(functionName);
        if(functionName.equals(formattedFunctionName))
        {
            // A non-literal name is treated as a property reference and resolved to a token before
            // it is written.
            if(!linkIsLiteral(functionName))
            {
                // Validation runs only when the bDesignMode parameter is exactly the string
                // "true"; any other value, including null, skips it.
                if("true".equals(tools.getParamValue("bDesignMode")))
                    pzValidatePropRef(functionName, cellPage, tools);
                String token = functionName;
                // The grid tokenizer is used only when there is no cell page and the name starts
                // with "."; its result is wrapped in double quotes in design mode so that the
                // emitted Java receives a string literal.
                if(cellPage == null && functionName.startsWith("."))
                {
                    token = pzGridActionTokenizer(functionName, propRefList);
                    if(!isRunTime)
                        token = (new StringBuilder("\"")).append(token).append("\"").toString();
                } else
                {
                    token = pzControlActionTokenizer(functionName, propRefList, bIsGrid, isRunTime);
                }
                // Both modes apply the same steps: format the token, strip every double and single
                // quote, then append with normal formatting; the design-mode line simply defers
                // these steps to when the emitted code runs.
                if(isRunTime)
                {
                    ((com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)tools).appendFormatted(linkScriptTag(token).replaceAll("\"", "").replaceAll("'", ""), (byte)1);
                } else
                {
                    pzActionAppendln((new StringBuilder("tools.appendFormatted(pega_uiengine_pzcontrol.pzScriptTagFormatting(")).append(token).append(").replaceAll(\"\\\"\",\"\").replaceAll(\"\\'\", \"\"), StreamBuilder.FMT_NORMAL)").toString(), assembler, false, false);
                }
            } else
            {
                // A literal name is written as fixed text with all quotes removed and then passed
                // through crossScriptingFilter.
                pzActionAppendConstant(com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(formattedFunctionName.replaceAll("\"", "").replaceAll("'", "")), assembler);
            }
        } else
        {
            pzActionAppendConstant(com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(formattedFunctionName.replaceAll("\"", "").replaceAll("'", "")), assembler);
        }
        pzActionAppendConstant("(", assembler);
        // Parameters are handled in list order; each element is a page whose pyValue is the
        // argument text and whose pxListSubscript is used only to name variables in design-mode
        // output.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpParameters = pgActionAPI.getProperty("pyParameters");
        for(Iterator cpIter = cpParameters.iterator(); cpIter.hasNext();)
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpProp = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)cpIter.next();
            com.lanritec.belvarex.pub.clipboard.ClipboardPage cpPage = cpProp.getPageValue();
            String strParamValue = cpPage.getString("pyValue");
            String pageIndex = cpPage.getString("pxListSubscript");
            String strFormattedParamValue = pzScriptTagFormatting(strParamValue);
            if(strFormattedParamValue.equals(strParamValue))
            {
                // Literals and values that are not property references become quoted constants.
                // For example, 'it's' loses one leading and one trailing quote to give it's, the
                // inner ' becomes &#39;, and the appended text is \"it&#39;s\".
                if(linkIsLiteralParam(strParamValue) || !com.lanritec.belvarex.pub.util.StringUtils.isPropertyReference(strParamValue))
                {
                    strParamValue = strParamValue.replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
                    // Backslashes are doubled before quotes are escaped, so that the backslashes
                    // added for a double quote on the next line are not doubled again; a double
                    // quote in the value becomes three backslashes followed by the quote.
                    strParamValue = strParamValue.replaceAll("\\\\", "\\\\\\\\");
                    strParamValue = strParamValue.replaceAll("\"", "\\\\\\\\\\\\\"").replaceAll("'", "&#39;");
                    pzActionAppendConstant((new StringBuilder("\\\"")).append(strParamValue).append("\\\"").toString(), assembler);
                } else
                {
                    if("true".equals(tools.getParamValue("bDesignMode")))
                        pzValidatePropRef(strParamValue, cellPage, tools);
                    String token = strParamValue;
                    // For a parameter starting with "." with no cell page, the choice of tokenizer
                    // depends on bIsGrid. For the function name above, the grid tokenizer is
                    // chosen regardless of bIsGrid.
                    if(cellPage == null && strParamValue.startsWith("."))
                    {
                        if(!bIsGrid)
                            token = pzControlActionTokenizer(strParamValue, propRefList, bIsGrid, isRunTime);
                        else
                        {
                            token = pzGridActionTokenizer(strParamValue, propRefList);
                            if(!isRunTime)
                                token = (new StringBuilder("\"")).append(token).append("\"").toString();
                        }
                    } else
                    {
                        token = pzControlActionTokenizer(strParamValue, propRefList, bIsGrid, isRunTime);
                    }
                    // At runtime an unchanged formatted reference is wrapped in \" on both sides,
                    // like a literal argument, while one changed by formatting is written bare.
                    if(isRunTime)
                    {
                        String strPropReference = token;
                        String strFormattedPropReference = linkScriptTagParam(strPropReference);
                        if(strPropReference.equals(strFormattedPropReference))
                        {
                            ((com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)tools).appendString("\\\"");
                            ((com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)tools).appendFormatted(strFormattedPropReference.replaceAll("\"", "").replaceAll("'", ""), (byte)1);
                            ((com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)tools).appendString("\\\"");
                        } else
                        {
                            ((com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)tools).appendFormatted(strFormattedPropReference.replaceAll("\"", "").replaceAll("'", ""), (byte)1);
                        }
                    } else
                    {
                        // Design mode declares locals named with uniqueID and the parameter's
                        // pxListSubscript appended, e.g. uniqueID 7 and subscript 2 give
                        // strPropReference72, so that several parameters in one emitted block get
                        // distinct variable names.
                        pzActionAppendln((new StringBuilder("String strPropReference")).append(uniqueID).append(pageIndex).append(" = ").append(token).append(";").toString(), assembler, false, false);
                        pzActionAppendln((new StringBuilder("String strFormattedPropReference")).append(uniqueID).append(pageIndex).append(" = pega_uiengine_pzcontrol.pzScriptTagFormatting(strPropReference").append(uniqueID).append(pageIndex).append(");").toString(), assembler, false, false);
                        pzActionAppendln((new StringBuilder("if(strPropReference")).append(uniqueID).append(pageIndex).append(".equals(strFormattedPropReference").append(uniqueID).append(pageIndex).append(")) {").toString(), assembler, false, false);
                        // The emitted statement appends the two characters \" when it runs,
                        // matching the runtime branch above.
                        pzActionAppendln("tools.appendString(\"\\\\\\\"\");", assembler, false, false);
                        pzActionAppendln((new StringBuilder("tools.appendFormatted(strFormattedPropReference")).append(uniqueID).append(pageIndex).append(".replaceAll(\"\\\"\",\"\").replaceAll(\"\\'\", \"\"), StreamBuilder.FMT_NORMAL);").toString(), assembler, false, false);
                        pzActionAppendln("tools.appendString(\"\\\\\\\"\");", assembler, false, false);
                        pzActionAppendln("} else {", assembler, false, false);
                        pzActionAppendln((new StringBuilder("tools.appendFormatted(strFormattedPropReference")).append(uniqueID).append(pageIndex).append(".replaceAll(\"\\\"\",\"\").replaceAll(\"\\'\", \"\"), StreamBuilder.FMT_NORMAL);").toString(), assembler, false, false);
                        pzActionAppendln("}", assembler, false, false);
                    }
                }
            } else
            {
                if("event".equals(strFormattedParamValue))
                    strFormattedParamValue = "event";
                // Values changed by script-tag formatting are appended unquoted and unfiltered, so
                // they pass into the argument list as written.
                pzActionAppendConstant(strFormattedParamValue, assembler);
            }
            // A comma is added only when another parameter follows, so an empty pyParameters list
            // yields myFn().
            if(cpIter.hasNext())
                pzActionAppendConstant(",", assembler);
        }

        // Closes the argument list, the string and the inner array; navigation actions need one
        // extra ] to close their enclosing array.
        pzActionAppendConstant(")\"]", assembler);
        if(bIsNavigationAction)
            pzActionAppendConstant("]", assembler);
    }

    /**
     * Index 2 and index 4 are read by getRuleSetForUnqualifiedVersion; pzGetMetaData returns this
     * shared array itself, so changes made by a caller are seen by every later caller.
     */
    private static final String pzMetadataString[] = {
        "pzActionRunScript", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONRUNSCRIPT #20190828T114745.385 GMT", "08-04-01", "20190919T061924.069 GMT", "Pega-UIEngine", 
        "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Returns a new two-element array, element 4 first and then element 2.
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }

    /**
     * The first call links cell 0 to isLiteral through the linker handle; a LinkageError raised
     * while linking is stored in the cell, so every later call rethrows that same error instead of
     * retrying.
     */
    private static boolean linkIsLiteral(String literalValue)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if(linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", booleanStringType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch(LinkageError e)
            {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try
        {
            // invokeExact needs the target type (String)boolean exactly, which site checked
            // against booleanStringType while linking.
            return (boolean)((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(literalValue);
        }
        catch(Throwable t2)
        {
            throw CallSiteLinkage.pass(t2);
        }
    }

    /**
     * Cell 1 caches a handle to the static linkFunction of IdyLibraryCallLinkageHandler;
     * reflective lookup failures are turned into LinkageErrors by failure, so get rethrows them on
     * each call.
     */
    private static java.lang.invoke.MethodHandle linkHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if(linkage == null)
            try
            {
                linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
            }
            catch(ReflectiveOperationException e)
            {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            }
            catch(LinkageError e)
            {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    /**
     * The type of the linker method: it takes a Lookup, a name, a MethodType and an Object array,
     * and returns a CallSite.
     */
    private static java.lang.invoke.MethodType linkerType()
    {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] {
            java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class
        });
    }

    private static java.lang.invoke.MethodType booleanStringType()
    {
        return java.lang.invoke.MethodType.methodType(Boolean.TYPE, new Class[] {
            java.lang.String.class
        });
    }

    /**
     * Same pattern as linkIsLiteral, using cell 2 and a String-to-String call site for
     * pzScriptTagFormatting.
     */
    private static String linkScriptTag(String tagValue)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if(linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "pzScriptTagFormatting", stringStringType(), "pega_uiengine_pzcontrol", "pzScriptTagFormatting--(String)"), null);
            }
            catch(LinkageError e)
            {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try
        {
            return (String)((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(tagValue);
        }
        catch(Throwable t2)
        {
            throw CallSiteLinkage.pass(t2);
        }
    }

    private static java.lang.invoke.MethodType stringStringType()
    {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, new Class[] {
            java.lang.String.class
        });
    }

    /**
     * Links the same isLiteral target as linkIsLiteral but in cell 3, so the two sites are linked
     * and cached separately.
     */
    private static boolean linkIsLiteralParam(String literalValue)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if(linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral", booleanStringType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch(LinkageError e)
            {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try
        {
            return (boolean)((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(literalValue);
        }
        catch(Throwable t2)
        {
            throw CallSiteLinkage.pass(t2);
        }
    }

    /**
     * Same target as linkScriptTag, cached separately in cell 4.
     */
    private static String linkScriptTagParam(String tagValue)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if(linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "pzScriptTagFormatting", stringStringType(), "pega_uiengine_pzcontrol", "pzScriptTagFormatting--(String)"), null);
            }
            catch(LinkageError e)
            {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try
        {
            return (String)((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(tagValue);
        }
        catch(Throwable t2)
        {
            throw CallSiteLinkage.pass(t2);
        }
    }



    // Lazily links library call sites once and caches either the result or the linkage error per cell.
    private static final class CallSiteLinkage
    {

        /**
         * Five slots, one fixed index per linking method above; a null slot means that site has
         * not been linked yet.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first result per cell; a thread that loses a race discards
         * its own result and returns the winner's, so all callers share one outcome.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a failed link keeps failing in the same way.
         */
        Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }

        /**
         * p[2] must be the expected MethodType: the factory result is rejected unless it is a
         * CallSite whose target has exactly that type. Errors propagate unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle factory, Object... p)
        {
            try
            {
                Object cs = factory.invokeWithArguments(p);
                if(!(cs instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if(!((java.lang.invoke.CallSite)cs).getTarget().type().equals(p[2]))
                    throw new WrongMethodTypeException();
                else
                    return cs;
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a factory taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle of class p[2], which casts it to that class.
         */
        static Object constant(java.lang.invoke.MethodHandle factory, Object... p)
        {
            try
            {
                if(factory.type().parameterCount() < 2 || factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                else
                    return java.lang.invoke.MethodHandles.identity((Class)p[2]).invoke(factory.invokeWithArguments(p));
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception is mapped by type,
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if(e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() != null ? e.getCause() : ((Throwable) (e)));
            return err;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged; the
         * RuntimeException return type only lets callers write throw pass(t), and the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
            throws T
        {
            throw (T)t;
        }

    }

}
