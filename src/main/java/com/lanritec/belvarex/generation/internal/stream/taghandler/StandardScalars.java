/*
 * Binds each stream scalar to one ScalarDirective, fixed when the constant is declared. getJava
 * only forwards to that directive, so a constant's expression is always whatever its directive
 * gives.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The stream scalars that a when expression turns into a fixed Java expression ($this-value,
 * $page-name, ...), each with the expression of its {@link ScalarDirective}.
 */
public enum StandardScalars
{
    THIS_VALUE(ScalarDirective.THIS_VALUE),
    THIS_NAME(ScalarDirective.THIS_NAME),
    THIS_MESSAGE(ScalarDirective.THIS_MESSAGE),
    PAGE_NAME(ScalarDirective.PAGE_NAME),
    PAGE_CLASS(ScalarDirective.PAGE_CLASS),
    PAGE_MESSAGE(ScalarDirective.PAGE_MESSAGE),
    PAGE_ALL_MESSAGES(ScalarDirective.PAGE_ALL_MESSAGES);

    private static final String VERSION = ModuleVersion.register("$Id: StandardScalars.java $"); //$NON-NLS-1$

    /**
     * Set once by the constructor from the constant's declaration; every call of getJava reads it.
     */
    private final ScalarDirective mDirective;

    StandardScalars(ScalarDirective aDirective)
    {
        mDirective = aDirective;
    }

    /**
     * @return the Java expression that gives the scalar's value in a generated stream
     */
    public String getJava()
    {
        return mDirective.getJava();
    }
}
