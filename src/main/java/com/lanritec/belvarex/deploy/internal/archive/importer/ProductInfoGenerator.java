package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This interface abstracts generation of product messages for an Install or Upgrade. 
 */
public interface ProductInfoGenerator
{
    /** VERSION of this file */
    public final static String VERSION = ModuleVersion.register("$Id: ProductInfoGenerator.java 148554 2015-08-12 16:03:40Z JordanReed $");
    
    /**
     * Get the product version that we're Upgrading from
     * 
     * @return upgradeFromVersion
     * @throws DatabaseException
     */
    public String getUpgradeFromVersion() throws DatabaseException;
    
    /**
     * Put a message in pr_sys_product for an Upgrade
     * @param upgradeFromVersion
     * @throws DatabaseException
     */
    public void saveUpgradeProductInfo(String upgradeFromVersion) throws DatabaseException;
    
    /**
     * put a message in pr_sys_product for an Install
     * @throws DatabaseException
     */
    public void saveInstallProductInfo() throws DatabaseException;
}
