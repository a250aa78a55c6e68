package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.InputBuffer;
import com.lanritec.antlr.LexerSharedInputState;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * because PegaLexer can re-use InputBuffer's we need a PegaLexerSharedInputState
 * that gives access to the InputBuffer it holds
 */
public class PegaLexerSharedInputState extends LexerSharedInputState {
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$
    public static final String VERSION =
        ModuleVersion.register("$Id: PegaLexerSharedInputState.java,v 1.3 2006/04/26 21:10:45 devuser Exp $"); //NON-NLS-1$

    // logging
    private static final LogHelper oLog = new LogHelper(PegaLexerSharedInputState.class);

    /** standard constructor */
    public PegaLexerSharedInputState(InputBuffer inbuf) {
        // The buffer passed in becomes the input field that getInputBuffer returns.
        super(inbuf);
    }

    /** expose the input buffer being scanned */
    public InputBuffer getInputBuffer() {
        // Returns the buffer itself, not a copy, so the caller can reset and reuse it.
        return input;
    }

} // PegaLexerSharedInputState
