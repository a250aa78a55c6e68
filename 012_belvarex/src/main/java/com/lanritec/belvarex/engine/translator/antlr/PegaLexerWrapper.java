package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.LexerSharedInputState;
import com.lanritec.belvarex.engine.translator.PegaLexer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wraps the base lexer class so that it can be reset and reused.
 * 
 */
public class PegaLexerWrapper extends PegaLexer
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

    public static final String VERSION = ModuleVersion
        .register("$Id: PegaLexerWrapper.java,v 1.4 2006/04/26 21:10:44 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(
        PegaLexerWrapper.class);

    public PegaLexerWrapper(LexerSharedInputState state)
    {
        super(state);
    }

    /** Resets the current PegaLexerWrapper state so that it can be reused. */
    public void reset()
    {
        // Clears the token text first so no characters from the previous run carry into the next
        // token.
        resetText();
        saveConsumedInput = true;
        caseSensitive = true;
        caseSensitiveLiterals = true;
        // Column counting returns to a tab width of 8 so reported positions match a new lexer.
        this.tabsize = 8;
        _returnToken = null;
        commitToPath = false;
        traceDepth = 0;
        // Input state is reset last, after every lexer-side field is back to its starting value.
        inputState.reset();
    }
}
