package com.lanritec.belvarex.deploy.external;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* Runs a rule installation which installs all the install rules in the
* default context.
*/
public interface Installer
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized, so the revision can be reported at run time.
     */
    String VERSION = ModuleVersion.register("$Id$");


    /**
    * Run the installer. This is usually configured with an import source and
    * a ruleset and version.
    */
    public void run() throws com.lanritec.belvarex.pub.PRException;

}
