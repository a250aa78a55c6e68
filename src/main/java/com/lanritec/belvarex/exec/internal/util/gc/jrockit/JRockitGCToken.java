package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Token whose type indexes TOKEN_DESCRS in JRockitGCTokenTypes.
 */
public class JRockitGCToken extends Token implements JRockitGCTokenTypes
{
    public final static String COPYRIGHT = "Copyright (c) 2008  Example Software Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: JRockitGCToken.java 0 2019-10-10 14:59:04Z - $");

    /**
     *  Gets the tokenDesc attribute of the JRockitToken object
     *
     *@return    The tokenDesc value
     */
    @Override
    public String getTokenDesc()
    {

        // No range check, unlike getTokenDescrByType; a type outside 0..19 throws
        // ArrayIndexOutOfBoundsException.
        return TOKEN_DESCRS[type];
    }


    /**
     *  Gets the description of a token type, or "???" if the type is out of range.
     *
     *@param  aType  the token type
     *@return        The tokenTypeDescrByType value
     */
    public static String getTokenDescrByType(int aType)
    {
        if (aType >= 0 && aType < TOKEN_DESCRS.length)
        {
            return TOKEN_DESCRS[aType];
        }
        return "???";
    }


    /**
     *  Gets the token type for a description, or -1 if unknown.
     *
     *@param  s  the token description
     *@return    The tokenType value
     */
    public static int getTokenType(String s)
    {
        int i;
        for (i = 0; i < TOKEN_DESCRS.length; i++)
        {
            if (TOKEN_DESCRS[i].equals(s))
            {
                return i;
            }
        }
        return -1;
    }


    @Override
    public String toString()
    {
        if (type == NEWLINE)
        {
            // The newline ends the dumped line so output mirrors the log's line structure.
            return "NEWLINE" + ",\n";
        }
        else
        {
            return getTokenDesc() + ",";
        }
    }
}
