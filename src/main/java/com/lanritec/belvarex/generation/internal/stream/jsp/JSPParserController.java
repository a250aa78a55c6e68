/*
 * Holds the compilation context and compiler for one compile and starts parsing. parse wraps the
 * JSP string in a JSPReader and passes it to JSPParser, which calls back getCompiler for the tag
 * library map and getJSPCompilationContext for TLD lookups and class loading.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

final class JSPParserController {
    private final JSPCompiler mCompiler;
    private final JSPCompilationContext mCtxt;
    
    private static final String VERSION = ModuleVersion.register("$Id: JSPParserController.java 69724 2013-09-24 19:19:02Z JaneDoe $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    JSPParserController(  JSPCompilationContext aCtxt, JSPCompiler aCompiler) {
        mCtxt = aCtxt;
        mCompiler = aCompiler;
    }

    JSPNode.Nodes parse(String aJSP, JSPNode aParent) throws JSPException {
        JSPReader jspReader = new JSPReader(aJSP);
        return JSPParser.parse(this, jspReader, aParent);
    }
    
    JSPCompiler getCompiler() {
        return mCompiler;
    }
    
    JSPCompilationContext getJSPCompilationContext() {
        return mCtxt;
    }
}
