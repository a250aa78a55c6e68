package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base token holding the type, text and source position; one instance can be filled again through
 * set.
 */
public abstract class Token
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: Token.java,v 1.1 2007/02/05 16:40:12 jsmith Exp $");

    protected String text;
    /**
     * Type 0 is used by the parser as the end-of-line token.
     */
    protected int type;
    protected int lineNo;
    protected int pos;

    /**
     * There can be many token types.  Token types are determined by the subclass of
     * the Tokenizer used.
     */
   
    public void set(int type, String text, int lineNo, int pos)
    {
        this.type = type;
        this.text = text;
        this.lineNo = lineNo;
        this.pos = pos;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String aText)
    {
        text = aText;
    }
   
    public int getType()
    {
        return type;
    }
   
    public void setType(int aType)
    {
        type = aType;
    }

    /**
     * Subclasses define printable descriptions for the token type.
     */
   
    public abstract String getTokenDesc();

    public int getLineNo()
    {
        return lineNo;
    }
    public int getPos()
    {
        return pos;
    }
}
