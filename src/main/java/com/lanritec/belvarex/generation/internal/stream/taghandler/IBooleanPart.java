package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for any part that builds the source for an java expression.  
 *
 */
public interface IBooleanPart extends IScalarPart
{
    /**
     * Adds no members of its own; getJava is inherited from IScalarPart.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IBooleanPart.java 28676 2012-06-04 11:23:43Z JaneRoe $");
}
