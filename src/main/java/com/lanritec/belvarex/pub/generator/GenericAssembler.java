package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for generic assembler functions (use by both Runtime and validating assembly)
 *
 */
public interface GenericAssembler
{
    /**
     * Registered with ModuleVersion on first use to identify this module.
     */
    String VERSION    = ModuleVersion.register("$Id: GenericAssembler.java 0 2019-10-10 14:59:54Z - $");
    String COPYRIGHT  = "Copyright (c) 2009  Pegasystems Inc.";

    /**
     * Get the fully define name of the primary class
     * @return Java name of primary class
     */
    public String getDefinedPrimaryPageClass();

}
