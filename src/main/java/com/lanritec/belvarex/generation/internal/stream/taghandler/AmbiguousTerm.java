package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class to
 * wrap an ambiguity (something made up only of other tags resolving to >1 values).
 * This is typically a special kind of reference with either an alternate accessor
 * or unusual inlining issues.
 **/
class AmbiguousTerm implements IScalarPart
{
    private static final String VERSION = ModuleVersion.register("$Id: AmbiguousTerm.java 596 2009-10-05 15:57:42Z devuser $");

    private final static LogHelper
      oLog = new LogHelper(AmbiguousTerm.class);

    private final String
      mTerm;

    /**
     * aValue is stored as given; null is not rejected.
     */
    public AmbiguousTerm(String aValue)
    {
        super();

        mTerm = aValue;
    }
   
    /**
     * An ambiguous term cannot result in Java, by definition.
     **/
    public String getJava()
    {
        // Callers must check for AmbiguousTerm before asking for Java. Use getTerm to get the raw
        // text instead.
        throw new IllegalStateException("Cannot generate Java given ambiguous inputs");
    }

    /**
     * Return the actual term that was found.
     **/
    public String getTerm()
    {
        return mTerm;
    }
}
