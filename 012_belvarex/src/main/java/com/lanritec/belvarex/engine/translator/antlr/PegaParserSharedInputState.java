/*
 * Extends the parser's shared input state with a getter and setter for its inherited token buffer,
 * so a buffer can be installed after construction, as PegaParserWrapper.getInstance does.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.ParserSharedInputState;
import com.lanritec.antlr.TokenBuffer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wraps the base input state class and gives access to its
 * TokenBuffer element.
 * 
 */
public class PegaParserSharedInputState extends ParserSharedInputState
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

    public static final String VERSION = ModuleVersion
        .register("$Id: PegaParserSharedInputState.java,v 1.4 2006/04/26 21:10:44 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(
        PegaParserSharedInputState.class);

    public TokenBuffer getInputBuffer()
    {
        return input;
    }

    /**
     * Replaces the buffer with no checks; a null argument is stored as given.
     */
    public void setInputBuffer(TokenBuffer tb)
    {
        input = tb;
    }
}
