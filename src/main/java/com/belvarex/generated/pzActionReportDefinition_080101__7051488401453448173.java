/*
 * Appends the client-side fragment for a reportDefinition action through pzActionAppendConstant
 * and pzActionAppendValue to the first-use assembler held on pyGenJava. The pieces are read from
 * the action page and form ["reportDefinition", [class, name with &-joined parameters, display
 * mode, target, shortcut handle, report action]], plus a closing bracket for navigation actions.
 * For the class, name, each parameter value, target and shortcut, a runtime-linked isLiteral check
 * decides between appending the text as is and passing it to pzActionAppendValue with the row and
 * grid context. The nested Linkage class and the isLiteral methods link that check lazily, with
 * one cached call site per use.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;
import java.util.List;

/**
 * The Generated Java class for the Rule : Rule-Utility-Function PZCONTROL  pzActionReportDefinition 
 **/

public class pzActionReportDefinition_080101__7051488401453448173 extends pega_uiengine_pzcontrol implements Function    { 

    private   static final LogHelper oLog              = new LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);
    public Object invoke(Object[] aArgs) throws Exception {
        // Seven positional arguments map, in order, to action page, cell page, row flag, grid
        // flag, navigation flag, property reference list and generation page.
        pzActionReportDefinition08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3], (Boolean)aArgs[4], (List)aArgs[5], (ClipboardPage)aArgs[6]);
        return null;
    }
    public static final void pzActionReportDefinition08_01_01( ClipboardPage pgActionAPI , ClipboardPage cellPage , boolean bIsRowAction , boolean bIsGrid , boolean bIsNavigationAction , List propRefList , ClipboardPage pyGenJava ){ 
        PRThread thrHandle = ThreadContainer.get();
        thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        if(pyGenJava != null){
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        }

        String sObjClass = pgActionAPI.getString("pyClass");
        String reportName = pgActionAPI.getString("pyName");
        String reportTarget = pgActionAPI.getString("pyTarget");
        String shortcutHandle = pgActionAPI.getString("pyShortcutHandle");
        String displayMode = pgActionAPI.getString("pyDisplayMode");
        String reportAction = pgActionAPI.getString("pyReportAction");
        // Each field sits between quote-comma separators, so an empty field still yields an empty
        // slot and keeps every later field at its position.
        pzActionAppendConstant( "[\"reportDefinition\", [\"", assembler);
        // The five literal checks call the same linked function, but each has its own cache cell
        // (0, then 2 to 5), so each check links once.
        if(!isLiteral(sObjClass)){
            pzActionAppendValue( sObjClass,  cellPage,  bIsGrid,  bIsRowAction,  propRefList, assembler);
        }else{
            pzActionAppendConstant( sObjClass, assembler);
        }
        pzActionAppendConstant( "\",\"", assembler);
        if(!isLiteralSite1(reportName)){
            pzActionAppendValue( reportName,  cellPage,  bIsGrid,  bIsRowAction,  propRefList, assembler);
        }else{
            pzActionAppendConstant( reportName, assembler);
        }

        // Parameters go straight after the report name inside the same quoted slot. For example,
        // named parameters A with value 1 and B with value "x" give MyReport&A=1&B=x, if isLiteral
        // accepts both values.
        ClipboardProperty rdParameters = pgActionAPI.getProperty("pyReportDefParams");
        Iterator rdIter = rdParameters.iterator();
        new StringBuffer();
        String strRdParamName = "";
        String strRdParamValue = "";
        int tempCount = 0;
        ClipboardProperty rdProp = null;
        ClipboardPage rdPage = null;
        while (rdIter.hasNext()) {
            rdProp = (ClipboardProperty)rdIter.next();
            rdPage = rdProp.getPageValue();
            strRdParamName = rdPage.getString("pyName");
            // Entries with an empty pyName are skipped whole and add neither name, value nor
            // separator.
            if(!("".equals(strRdParamName))) {
                strRdParamValue = rdPage.getString("pyValue");    
                // An ampersand inside a value is encoded as %26 so it cannot be read as a
                // parameter separator; "a&b" becomes "a%26b". The literal check below therefore
                // sees the encoded text.
                if(strRdParamValue.contains("&")) {
                   strRdParamValue = strRdParamValue.replace("&", "%26");
                }
                // tempCount becomes 1 after the first named parameter, so the "&" that separates
                // the parameters from the report name is written once.
                if(tempCount==0){
                   pzActionAppendConstant("&", assembler);
                   tempCount++;                               
                }  
                pzActionAppendConstant(strRdParamName+"=", assembler);

                if(!isLiteralSite2(strRdParamValue)){
                    pzActionAppendValue( strRdParamValue,  cellPage,  bIsGrid,  bIsRowAction,  propRefList, assembler);
                }else{
                    // Literal values lose one pair of enclosing double quotes, so "\"Open\""
                    // becomes Open; a value that does not both start and end with a quote is left
                    // as it is.
                    pzActionAppendConstant( strRdParamValue.replaceAll("^\"(.*)\"$","$1") , assembler);
                }
                // A separator follows a parameter only while the iterator still holds entries.
                if(rdIter.hasNext()){
                   pzActionAppendConstant("&", assembler);
                }
            }
        }

        // The display mode is appended as constant text with no literal check, as is the report
        // action further down.
        pzActionAppendConstant("\",\"" + displayMode, assembler); 
        pzActionAppendConstant( "\",\"",assembler); 
        if(!isLiteralSite3(reportTarget)){
            pzActionAppendValue( reportTarget,  cellPage,  bIsGrid,  bIsRowAction,  propRefList, assembler);
        }else{
            pzActionAppendConstant( reportTarget, assembler);
        }
        pzActionAppendConstant( "\",\"",assembler);
        if(!isLiteralSite4(shortcutHandle)){
            pzActionAppendValue( shortcutHandle,  cellPage,  bIsGrid,  bIsRowAction,  propRefList, assembler);
        }else{
            pzActionAppendConstant( shortcutHandle, assembler);
        }
        pzActionAppendConstant( "\",\"",assembler); 
        pzActionAppendConstant(reportAction, assembler);    
        pzActionAppendConstant( "\"]",assembler); 
        // The inner array was closed just above; this bracket closes the outer array for
        // navigation actions only, and otherwise it stays open.
        if(bIsNavigationAction){
            pzActionAppendConstant( "]" , assembler) ;
        }
    }
    private static final String[] pzMetadataString = {
        "pzActionReportDefinition",        
        "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONREPORTDEFINITION #20180713T133344.590 GMT",        
        "08-01-01",        
        "20180713T133344.590 GMT",        
        "Pega-UIEngine",        
        "Final"};        

    public final String[] pzGetMetaData() {    
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {pzMetadataString[4], pzMetadataString[2]}; 
    }

// Lazily linked call sites for library functions; each cell is linked once and caches its result or error.
private final static class Linkage {
    /**
     * Six cells: 0 and 2 to 5 each hold one isLiteral call site, and cell 1 holds the linker
     * method handle; an empty cell means not yet linked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

    /**
     * A cell holds either a linked value or the LinkageError from the failed attempt, and get
     * reports whichever one is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell, so when threads link at the same time the
     * first stored result wins and every caller gets that one back.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on every use, so a link that failed once is never retried.
     */
    Object get() {
        if (error != null) throw error;
        return value;
    }

    /**
     * arguments[2] is the expected MethodType, such as (String)boolean for isLiteral. The
     * bootstrap must return a CallSite whose target has exactly that type, otherwise
     * WrongMethodTypeException is thrown. Errors pass through, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
        try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
            if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))
                throw new java.lang.invoke.WrongMethodTypeException();
            return made;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup; its result is cast
     * through an identity handle on the class given in arguments[2].
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return java.lang.invoke.MethodHandles.identity(
                (Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Maps a reflective failure to the matching LinkageError, or to IncompatibleClassChangeError
     * for any other kind; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException)
            error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException)
            error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException)
            error = new NoSuchFieldError(thrown.getMessage());
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        // The unchecked cast lets callers rethrow checked throwables unchanged; the
        // RuntimeException return type exists only so that callers can write throw.
        throw (T) thrown;
    }
}

/**
 * Links cell 0 on first use by asking the linker for an "isLiteral" site of type (String)boolean,
 * with the library and function named by the two trailing strings. A linking error, including one
 * raised while getting the linker, is cached in the cell.
 */
private static boolean isLiteral(String value) {
    Linkage linked = Linkage.cells.get(0);
    try {
        if (linked == null) linked = Linkage.keep(0, Linkage.site(
            linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral",
            isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
    } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
    }
    try {
        // invokeExact needs an exact (String)boolean call, which the String argument and the
        // boolean cast provide; anything the target throws is rethrown unchanged.
        return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}

/**
 * Looks up the static linkFunction once and caches it in cell 1. A failed lookup is cached as a
 * LinkageError, which reaches every later caller and every isLiteral cell that links through it.
 */
private static java.lang.invoke.MethodHandle linkHandle() {
    Linkage linked = Linkage.cells.get(1);
    try {
        if (linked == null) linked = Linkage.keep(1,
            java.lang.invoke.MethodHandles.lookup().findStatic(
                com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class,
                "linkFunction", linkerType()), null);
    } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
    } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType linkerType() {
    // Lookup, name, MethodType, then the extra static arguments as an Object array, returning a
    // CallSite: the shape that site invokes the linker with.
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class,
        java.lang.invoke.MethodType.class, Object[].class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

private static java.lang.invoke.MethodType isLiteralType() {
    Class<?>[] parameters = {String.class};
    return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
}

/**
 * Works like isLiteral but caches in cell 2; isLiteralSite2 to isLiteralSite4 use cells 3 to 5 the
 * same way.
 */
private static boolean isLiteralSite1(String value) {
    Linkage linked = Linkage.cells.get(2);
    try {
        if (linked == null) linked = Linkage.keep(2, Linkage.site(
            linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral",
            isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
    } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
    }
    try {
        return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}

private static boolean isLiteralSite2(String value) {
    Linkage linked = Linkage.cells.get(3);
    try {
        if (linked == null) linked = Linkage.keep(3, Linkage.site(
            linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral",
            isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
    } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
    }
    try {
        return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}

private static boolean isLiteralSite3(String value) {
    Linkage linked = Linkage.cells.get(4);
    try {
        if (linked == null) linked = Linkage.keep(4, Linkage.site(
            linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral",
            isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
    } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
    }
    try {
        return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}

private static boolean isLiteralSite4(String value) {
    Linkage linked = Linkage.cells.get(5);
    try {
        if (linked == null) linked = Linkage.keep(5, Linkage.site(
            linkHandle(), java.lang.invoke.MethodHandles.lookup(), "isLiteral",
            isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
    } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
    }
    try {
        return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}
}
