package com.lanritec.belvarex.deploy.external.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * <p>
 * IUpgrader provides access to UpgradeEngine through Java Interface
 * </p>
 */
public interface IUpgrader {
    String VERSION = ModuleVersion.register("$Id: IUpgrader.java 148554 2015-08-12 16:03:40Z DeveloperFive $");

    /**
     * Runs upgrade.
     * 
     * @throws PRException
     */
    void runUpgrade() throws PRException;

}
