/*
 * Declares the single callback through which each named import option applies itself, with its
 * argument if it has one, to an ImportOptions object.
 */
package com.lanritec.belvarex.deploy.external.importable.commands;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;

/**
 * An option of an import as the import commands take it, keyed by its name in the maps of code,
 * rule and application bundle options: it sets what it stands for on the import options.
 */
public interface ImportOptionCommand
{
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Sets the option on the import options.
     *
     * @param aOptions the options of the import
     * @param aArgument the value given with the option, or null for an option without one
     */
    void execute(ImportOptions aOptions, String aArgument);
}
