package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

/**
 * All tokenizer implementations should support this interface.  Note that this
 * implementation does not assume any specific attributes with in any token.
 */
public interface GCTokenizer
{
    // the string used by source control to identify
    // the version of the file. 
    public static final String COPYRIGHT  = "Copyright (c) 2007  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register
        ("$Id: GCTokenizer.java 0 2019-10-10 14:59:04Z - $");
  
    
    /**
     * Returns null at end of input, which GCParser.la relies on.
     */
    public Token nextToken() throws IOException;
    /**
     * Tokens are pooled, so a token must not be kept after it is recycled.
     */
    public void recycleToken( Token t );
    
    public void cleanup();
}
