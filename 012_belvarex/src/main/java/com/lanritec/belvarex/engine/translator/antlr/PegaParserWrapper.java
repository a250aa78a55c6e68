/*
 * Builds parsers whose trees are made by PegaASTFactory with PRAbstractSyntaxTree as the node
 * class, and lets them be cleared for reuse. getInstance wraps a token source in a
 * PegaTokenBuffer, installs it in a PegaParserSharedInputState and builds the parser on that
 * state.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.ParserSharedInputState;
import com.lanritec.antlr.TokenStream;
import com.lanritec.belvarex.engine.translator.PegaParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wraps the Antlr PegaParser class for use in Pega code conventions.
 * 
 */
public class PegaParserWrapper extends PegaParser
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

    public static final String VERSION = ModuleVersion
        .register("$Id: PegaParserWrapper.java,v 1.4 2006/04/26 21:10:44 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(
        PegaParserWrapper.class);

    public PegaParserWrapper(ParserSharedInputState state)
    {
        super(state);
        setASTFactory(new PegaASTFactory());
        setASTNodeClass("com.lanritec.belvarex.engine.translator.PRAbstractSyntaxTree");
    }

    /** Resets the current state of the PegaParserWrapper so that it can be reused. */
    public void reset()
    {
        // Clears per-run state; to parse a different token source, the buffer's input can be
        // replaced through PegaTokenBuffer.setInput.
        getInputState().reset();
        returnAST = null;
        traceDepth = 0;
    }

    public static PegaParserWrapper getInstance(TokenStream lexer)
    {
        PegaParserWrapper ppw = null;
        // Each call creates its own input state and buffer, so parsers from getInstance share no
        // input.
        PegaParserSharedInputState psis = new PegaParserSharedInputState();
        PegaTokenBuffer ptb = new PegaTokenBuffer(lexer);
        psis.setInputBuffer(ptb);
        ppw = new PegaParserWrapper(psis);
        return ppw;
    }
}
