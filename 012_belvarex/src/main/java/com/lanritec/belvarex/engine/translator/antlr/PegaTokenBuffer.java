/*
 * Extends the token buffer so the token source it reads from can be swapped after construction,
 * letting one buffer and its parser be reused for new input.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.TokenBuffer;
import com.lanritec.antlr.TokenStream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wraps the Antlr TokenBuffer class so that its input stream can be replaced. 
 * 
 */
public class PegaTokenBuffer extends TokenBuffer
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

    public static final String VERSION = ModuleVersion
        .register("$Id: PegaTokenBuffer.java,v 1.3 2006/04/26 21:10:45 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(PegaTokenBuffer.class);

    public PegaTokenBuffer(TokenStream input_)
    {
        super(input_);
    }

    public void setInput(TokenStream input_)
    {
        // Only the source reference changes; tokens already buffered are not cleared here.
        input = input_;
    }
}
