/*
 * Declares one method, getGenerateMVRCommand, returning an MVRCommand, plus a
 * ModuleVersion-registered version constant.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface MVRCommandFactory
{
    static final String VERSION = ModuleVersion
	    .register("$Id$");

    public MVRCommand getGenerateMVRCommand();
}
