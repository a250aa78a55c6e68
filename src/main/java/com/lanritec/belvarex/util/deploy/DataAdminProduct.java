package com.lanritec.belvarex.util.deploy;

/**
 * 
 * interface for objects that represent a data admin product record.
 *
 */
public interface DataAdminProduct {

    public static final String VERSION = "$Id: DataAdminProduct.java 148554 2015-08-12 16:03:40Z DavisWalsh $";

    /**
     * provides the pxInsName of the data admin product
     * 
     * @return the pxInsName of the data admin product 
     */
    public String getInsName();
    
    /**
     * tells whether or not the data admin product is an internal record. Implementation decides what is or isn't an internal record
     * 
     * @return true if the data admin product is an internal record, false otherwise
     */
    public boolean isInternal();
    
    /**
     * provides the version from which the data admin product will be upgraded from.
     * 
     * @return the version from which the data admin product will be upgraded.
     */
    public String getUpgradeFromVersion();

    /**
     * provides the the build name from which the data admin product will be upgraded
     * 
     * @return the build name from which the data admin product will be upgraded.
     */
    public String getBuildName();
}
