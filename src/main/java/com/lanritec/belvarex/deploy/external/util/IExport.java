/*
 * Names the deploy layer's export interface and nests a class-list helper type in it. The nested
 * helper extends the package's IClassListHelper by its full name, because inside IExport the
 * simple name would refer to the nested interface itself, and an interface cannot extend itself.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Export;

/**
 * An export of rule and data instances into an archive, as the deploy provider creates it.
 */
public interface IExport extends Export
{
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Finds the classes of the current database's inheritance hierarchy, so that an export or an
     * extract can extend its class list to the descendants of a class.
     */
    public interface IClassListHelper extends com.lanritec.belvarex.deploy.external.util.IClassListHelper
    {
    }
}
