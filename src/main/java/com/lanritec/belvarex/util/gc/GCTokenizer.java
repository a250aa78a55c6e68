package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

/**
 * This interface is used by GCParser extensions to pull valid GC log file tokens
 * from gc logs.
 */
public interface GCTokenizer {
    /** Current CVS revision, automatically updated on checkin */
    static String VERSION = ModuleVersion.register("$Id: GCTokenizer.java,v 1.1 2007/02/05 16:40:12 jdoe Exp $");

    static String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /**
     * Returns null when no more tokens remain; GCParser.la treats null as end of input.
     */
    Token nextToken() throws IOException;

    /**
     * Recycle this token. The tokenizer can pool token instances for better performance,
     * so it is important that parser code recycles tokens when done with them so that the
     * pool doesn't get exhausted mainly because a recycle is never called.
     * @param aToken the Token to return to the pool
     */
    void recycleToken(Token aToken);

    void cleanup();
}
