package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.engine.translator.SemanticAnalyzer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wraps the SemanticAnalyzer class for use in Pega code conventions.
 * 
 */
public class SemanticAnalyzerWrapper extends SemanticAnalyzer
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

    public static final String VERSION = ModuleVersion
        .register("$Id: SemanticAnalyzerWrapper.java,v 1.2 2006/04/26 21:10:45 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(
        SemanticAnalyzerWrapper.class);

    public SemanticAnalyzerWrapper()
    {
        super();
        // Create an ASTFactory using PRAbstractSyntaxTree objects
        setASTFactory(new PegaASTFactory());
        // The node class must match the AST factory set just above, so built trees use
        // PRAbstractSyntaxTree nodes.
        setASTNodeClass("com.lanritec.belvarex.engine.translator.PRAbstractSyntaxTree");
    }

    /** Resets the current state of this object so that it can be reused. */
    public void reset()
    {
        // Drops the context and tree left by the last run, so a pooled analyzer keeps no state
        // from earlier input.
        oContext = null;
        // The node level counter starts again at zero for the next tree walk.
        aCounterLevelOfNode = 0;
        _retTree = null;
        // Reset inherited instance fields
        returnAST = null;
        traceDepth = 0;
    }
}
