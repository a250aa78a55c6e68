package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for generic assembler and local assembler
 *
 */
public interface GenericAssemblerValidator extends GenericAssembler
{
    /**
     * Adds the generated class names for parameters, local variables, and pages and classes on top
     * of the generic assembler.
     */
    String VERSION    = ModuleVersion.register("$Id: GenericAssemblerValidator.java 0 2019-10-10 14:59:54Z - $");
    String COPYRIGHT  = "Copyright (c) 2009  Pegasystems Inc.";

    /**
     * Return the name of the Java class to use for variable values in use for the current assembly
     *
     * @return The name of the Java class to use for variable values in use.
     */
    String getLocalParametersName();

    /**
     * Return the name of the Java class to use for referenced pages and classes.
     *
     * @return The name of the Java class to use for referenced pages and classes.
     */
    String getPagesAndClassesName();

    /**
     * Return the name of the Java class to use for parameter values in use for the current assembly
     *
     * @return The name of the Java class to use for parameter values in use.
     */
    String getParametersName();
}
