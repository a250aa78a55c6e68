package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/* Pega Function java source generated from pzGenerateNoRowsMessage. Version: 08.01.01 *DO NOT EDIT* */ 

@SuppressWarnings("serial")
public class pzGenerateNoRowsMessage_080101_7988470477817772316 extends pega_uiengine_harness implements Function
{
    @Override
    public Object invoke(Object[] params) throws Exception{
         pzGenerateNoRowsMessage08_01_01((ClipboardPage)params[0],(String)params[1],(ClipboardPage)params[2]);
         return null;
    }
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);


/**
	Generate Java code for the "No Records" message for list and grid controls.
	Depending on the grid properties, the generated code either appends a localized
	caption or includes a section (pySectionForNoRows, or pyGridNoResultsMessage by default).
 **/ 
public static final void pzGenerateNoRowsMessage08_01_01(ClipboardPage pzGenerateNoRowsMessage_pzNoRows$thePage,
                                                         String pagelistclass,
                                                         ClipboardPage pyGenJava)
{
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    IAssemblyStreamSupport pegaObject = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
    ClipboardPage pg_pyGridProps=pzGenerateNoRowsMessage_pzNoRows$thePage.getPage("pyGridProps");
	String pyEditValue = pg_pyGridProps.getString("pyEditingMode");
	boolean bShowCustomNoRowsMsg = pg_pyGridProps.getBoolean("pyShowCustomNoRowsMsg");
	boolean bShowCustomNoRowsMsgOnFilter = pg_pyGridProps.getBoolean("pyShowCustomNoRowsMsgOnFilter");
    boolean bFilteredGrid = pg_pyGridProps.getBoolean("pyGridFiltering");
	boolean bIncludeOnLoadMessage = bShowCustomNoRowsMsg && pg_pyGridProps.getBoolean("pyHideGridHeaderWhenNoRows") && !bFilteredGrid && !"readWrite".equalsIgnoreCase(pyEditValue);
		
	boolean bhasFilterMsg = bFilteredGrid && !"readWrite".equalsIgnoreCase(pyEditValue);

	boolean bDesignMode = tools.getParamValue("bDesignMode").equals("true");

	String ruleForCustomNoRowsMsg = pg_pyGridProps.getString("pyRuleForCustomNoRowsMsg").equals("") ? "section" : pg_pyGridProps.getString("pyRuleForCustomNoRowsMsg");

    String ruleForCustomNoRowsMsgOnFilter = pg_pyGridProps.getString("pyRuleForCustomNoRowsMsgOnFilter").equals("") ? "section" : pg_pyGridProps.getString("pyRuleForCustomNoRowsMsgOnFilter");

	String tempNoRespgClassName = pagelistclass;
    if("".equals(tempNoRespgClassName)){
        tempNoRespgClassName = "@baseclass";
    }

	boolean bTreegrid = "true".equals(tools.getParamValue("bTreegrid"));
	boolean bFixedCol = "true".equals(tools.getParamValue("bFixedCol"));

  {
    if (tools != null) {
    	// The generated code saves the RenderSingle param in tempRenderSingle1 and restores it after the message is rendered.
    	pegaObject.emitln("\n\t\t\t\t\t\t\t\t String tempRenderSingle1 = tools.getParamValue(\"RenderSingle\");");
    	pegaObject.emitln("\n\t\t\t\t\t\t\t\t tools.putParamValue(\"RenderSingle\",\"\"); ");    	
    	pegaObject.emitln("\n\t\t\t\t\t\t\t\t\t ClipboardPage tempNoRespg = tools.createPage(\"" + tempNoRespgClassName + "\"," + " \"tempNoRespg\");");    	
    	pegaObject.emitln("\n\t\t\t\t\t\t\t\t\t tools.putParamValue(\"noResParam\",\"tempNoRespg\"); ");    	
    	pegaObject.emitln("\n\t\t\t\t\t\t\t\t\t PRStackFrame frame = pega.pushStackFrame(\"GridNoResults\", null, tempNoRespg, false, false); ");    	
		// For filtered read-only grids, the showOnLoadMsg param decides at run time between the on-load and the on-filter message.
  	if (bhasFilterMsg) {
        	pegaObject.emitln("if(tools.getParamValue(\"showOnLoadMsg\").equals(\"showOnLoadMsg\")) {");
  	}
     // ***************** To show OnLoadLevelMessage *********************************//
     if (!ruleForCustomNoRowsMsg.equals("section") && bShowCustomNoRowsMsg) {
        String sFieldValueForNoRows = pg_pyGridProps.getString("pyFieldValueForNoRows");
            if (bDesignMode && isLiteralValue(sFieldValueForNoRows))
            {
                tools.putParamValue("pzPLPropClass",tempNoRespgClassName.trim());
                validateFieldValue(".pyCaption", sFieldValueForNoRows, pg_pyGridProps, tools);
                tools.getParameterPage().remove("pzPLPropClass");
            }

            sFieldValueForNoRows = (sFieldValueForNoRows.equals("") && bShowCustomNoRowsMsg) || !bShowCustomNoRowsMsg ? "GridNoResultsOnLoad" : sFieldValueForNoRows;
            pegaObject.emitln("tools.appendString(tools.getLocalizedTextForString(\"pyCaption\",\"" + sFieldValueForNoRows + "\"));");
        } else {
            String sSectionForNoRows = pg_pyGridProps.getString("pySectionForNoRows");
            sSectionForNoRows = (sSectionForNoRows.equals("") && bShowCustomNoRowsMsg) || !bShowCustomNoRowsMsg ? "pyGridNoResultsMessage" : sSectionForNoRows;
	        pegaObject.emit(generateInclude("gridNoRowsMesgIncl", sSectionForNoRows, null, "Rule-HTML-Section", false, null, pyGenJava));
	        pegaObject.emitln("(); ");
        }
        // ***************** To show OnFilterLevelMessage *******************************//
        if (bhasFilterMsg) {
        	pegaObject.emitln("}else{");
           if (!ruleForCustomNoRowsMsgOnFilter.equals("section") && bShowCustomNoRowsMsgOnFilter) {
                String sFieldValueForNoRows = pg_pyGridProps.getString("pyFieldValueForNoRowsOnFilter");
                if (bDesignMode && isLiteralFilterValue(sFieldValueForNoRows))
                    {
                        tools.putParamValue("pzPLPropClass",tempNoRespgClassName.trim());
                        validateFilterFieldValue(".pyCaption", sFieldValueForNoRows, pg_pyGridProps, tools);
                        tools.getParameterPage().remove("pzPLPropClass");
                    }
                sFieldValueForNoRows = (sFieldValueForNoRows.equals("") && bShowCustomNoRowsMsgOnFilter) || !bShowCustomNoRowsMsgOnFilter ? "GridNoResultsOnFiltering" : sFieldValueForNoRows;
                pegaObject.emitln("tools.appendString(tools.getLocalizedTextForString(\"pyCaption\",\"" + sFieldValueForNoRows + "\"));");
            } else {
            	String sSectionForNoRows = pg_pyGridProps.getString("pySectionForNoRowsOnFilter");
            	sSectionForNoRows = (sSectionForNoRows.equals("") &&  bShowCustomNoRowsMsgOnFilter) || !bShowCustomNoRowsMsgOnFilter ? "pyGridNoResultsMessage" : sSectionForNoRows;
	            pegaObject.emit(generateFilterInclude("gridNoRowsMesgIncl", sSectionForNoRows, null, "Rule-HTML-Section", false, null, pyGenJava));
	            pegaObject.emitln("(); ");
            }
        	pegaObject.emitln("}");
        }
        pegaObject.emitln("\n\t\t\t\t\t\t\t\t\t  pega.popStackFrame(frame, false);  ");
        pegaObject.emitln("\n\t\t\t\t\t\t\t\t tools.putParamValue(\"RenderSingle\",tempRenderSingle1); ");
        pegaObject.emitln("\n\t\t\t\t\t\t\t\t tools.putParamValue(\"showOnLoadMsg\", \"\"); ");
        // Tree grids and fixed-column grids do not remove the temporary page here.
		if(!bTreegrid && !bFixedCol) {
   		pegaObject.emitln("\n tempNoRespg.removeFromClipboard();");
   		}
    }
  }
}

    private static final String[] pzMetadataString = {"pzGenerateNoRowsMessage",
            "RULE-UTILITY-FUNCTION HARNESS PZGENERATENOROWSMESSAGE #20180713T133339.845 GMT", "08-01-01",
            "20180713T133339.845 GMT", "Pega-UIEngine", "Final"};

    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    private static boolean isLiteralValue(String value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(linkFunction(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
                        "isLiteral--(String)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkFunction() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType isLiteralType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static void validateFieldValue(String property, String fieldValue, ClipboardPage page, PublicAPI publicApi) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(linkFunction(), MethodHandles.lookup(), "pzValidateFieldValue", validateFieldValueType(),
                        "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(property, fieldValue, page, publicApi);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType validateFieldValueType() {
        Class<?>[] parameters = {String.class, String.class, ClipboardPage.class, PublicAPI.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static String generateInclude(String includeName, String ruleName, String context, String ruleType,
            boolean flag, String options, ClipboardPage genJava) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(linkFunction(), MethodHandles.lookup(), "pzGenerateInclude", generateIncludeType(),
                        "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(includeName, ruleName, context, ruleType,
                    flag, options, genJava);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType generateIncludeType() {
        Class<?>[] parameters = {String.class, String.class, String.class, String.class, boolean.class, String.class,
                ClipboardPage.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static boolean isLiteralFilterValue(String value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(linkFunction(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
                        "isLiteral--(String)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void validateFilterFieldValue(String property, String fieldValue, ClipboardPage page,
            PublicAPI publicApi) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(linkFunction(), MethodHandles.lookup(), "pzValidateFieldValue", validateFieldValueType(),
                        "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(property, fieldValue, page, publicApi);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String generateFilterInclude(String includeName, String ruleName, String context, String ruleType,
            boolean flag, String options, ClipboardPage genJava) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(linkFunction(), MethodHandles.lookup(), "pzGenerateInclude", generateIncludeType(),
                        "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(includeName, ruleName, context, ruleType,
                    flag, options, genJava);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily links and caches the library call sites used by this function. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
