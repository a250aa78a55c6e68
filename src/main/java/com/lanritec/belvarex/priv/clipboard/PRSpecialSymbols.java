/*
 * Constants for entry handle markers. Each marker is the introducer character followed by a type
 * character, and the two-character separators are built from these pairs.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * List all Special Symbol defines. 
 */

public final class PRSpecialSymbols{

    /**
     * Class Constructor.
     */
    private PRSpecialSymbols()
    {
        // nothing to do
    }
    

    public static final String VERSION = ModuleVersion.register("$Id: PRSpecialSymbols.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

    /**
     * Prefix shared by every separator below.
     */
    public static final char cEntryHandleIntroducerChar = '$';
    /**
     * Upper- and lower-case letters are distinct markers, so page P and property p cannot be
     * confused.
     */
    public static final char cEntryHandlePageChar = 'P';
    public static final char cEntryHandlePropertyChar = 'p';
    public static final char cEntryHandleGroupChar = 'g';
    public static final char cEntryHandleListChar = 'l';
    /**
     * Upper-case O, distinct from the lower-case type characters above.
     */
    public static final char ENTRY_HANDLE_ONLYONCE_CHAR = 'O';
    /**
     * Each separator is the introducer followed by its type character; the page separator, for
     * example, is "$P".
     */
    public static final String cEntryHandlePageSep = new String(new char[]{cEntryHandleIntroducerChar,cEntryHandlePageChar});
    public static final String cEntryHandlePropertySep = new String(new char[]{cEntryHandleIntroducerChar,cEntryHandlePropertyChar});
    public static final String cEntryHandleGroupSep = new String(new char[]{cEntryHandleIntroducerChar,cEntryHandleGroupChar});
    public static final String cEntryHandleListSep = new String(new char[]{cEntryHandleIntroducerChar,cEntryHandleListChar});
    public static final String sEntryHandleOnlyOnceSep = new String(new char[]{cEntryHandleIntroducerChar,ENTRY_HANDLE_ONLYONCE_CHAR});
    /**
     * Opening and closing characters that enclose a symbolic subscript.
     */
    public static final char cEntryHandleSymbolicSubscriptChar = '[';
    public static final char cEntryHandleSymbolicSubscriptEndChar = ']';

}
