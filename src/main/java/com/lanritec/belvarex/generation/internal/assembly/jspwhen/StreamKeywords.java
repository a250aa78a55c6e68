/*
 * Lists the keywords of JSP when expressions as enum constants, each holding the dollar-prefixed
 * spelling it is registered with, and getKeyName hands that spelling back for matching against the
 * parser's keyword text.
 */
package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The keywords a JSP when expression may use, under the spelling they are registered with; the
 * parser's keyword text is matched to them without regard to case.
 */
public enum StreamKeywords
{
    MODE_INPUT("$mode-input"), //$NON-NLS-1$
    MODE_DISPLAY("$mode-display"), //$NON-NLS-1$
    SAVE("$save"), //$NON-NLS-1$
    IS_PRESENT("$is-present"), //$NON-NLS-1$
    HAS_VALUE("$has-value"), //$NON-NLS-1$
    INPUT_ENABLED("$input-enabled"), //$NON-NLS-1$
    THIS("$this"), //$NON-NLS-1$
    THIS_VALUE("$this-value"), //$NON-NLS-1$
    THIS_NAME("$this-name"), //$NON-NLS-1$
    THIS_DEFINITION("$this-definition"), //$NON-NLS-1$
    THIS_MESSAGE("$this-message"), //$NON-NLS-1$
    THIS_QUALIFIER("$this-qualifier"), //$NON-NLS-1$
    PAGE_NAME("$page-name"), //$NON-NLS-1$
    PAGE_CLASS("$page-class"), //$NON-NLS-1$
    PAGE_MESSAGE("$page-message"), //$NON-NLS-1$
    PAGE_ALL_MESSAGES("$page-allmessages"), //$NON-NLS-1$
    PAGE_DEFINITION("$page-definition"), //$NON-NLS-1$
    STREAM_DEFINITION("$stream-definition"), //$NON-NLS-1$
    STREAM_HANDLE("$stream-handle"); //$NON-NLS-1$

    /**
     * Static, so the registration call runs once when the enum is initialized, which is after all
     * the constants above are built.
     */
    private static final String VERSION = ModuleVersion.register("$Id: StreamKeywords.java $"); //$NON-NLS-1$

    /**
     * Always the text passed by the constant, such as "$this-value" for THIS_VALUE.
     */
    private final String mKeyName;

    StreamKeywords(String aKeyName)
    {
        mKeyName = aKeyName;
    }

    public String getKeyName()
    {
        return mKeyName;
    }
}
