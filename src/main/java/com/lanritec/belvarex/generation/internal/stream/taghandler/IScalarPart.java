package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for any part that returns the source for an java expression.  
 *
 */
public interface IScalarPart
{
    /**
     * Implementers supply only getJava, which returns the source text of a Java expression.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IScalarPart.java 28676 2012-06-04 11:23:43Z JaneRoe $");

    /**
     * Return value as a java expression
     */ 
    public String getJava();
}
