/*
 * Gives the deploy classes their own name for the engine's archive interface; the only member it
 * adds is the version registration.
 */
package com.lanritec.belvarex.deploy.external.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;

/**
 * An archive of rule and data instances as the deploy classes read it: a step of an application
 * bundle, or an archive given on its own to an import.
 */
public interface IPegaArchive extends PegaArchive
{
    static final String VERSION = ModuleVersion.register("$Id:$");
}
