package com.lanritec.decision.vbd.node;

import java.util.Map;

/**
 * Provides access to configuration information and prpcconfig.
 * <p/>
 * 
 * Key values are generally provided as prpc-config values.
 * You can also use Dynamic System Settings to store some parameters in the database
 *
 */
public interface VBDSettingsProvider {


    /**
     * Save a dynamic system setting in the database, under "Data-Admin-System-Settings" class
     * @param name of setting
     * @param value of setting
     * @return true if it was able to save it
     */
    boolean saveDynamicSetting(String name, String value);


    /**
     * Remove a dynamic system setting from the database, under "Data-Admin-System-Settings" class
     * @param name of setting
     * @return true if it was able to remove it
     */
    boolean removeDynamicSetting(String name);


    /**
     * Get a dynamic system setting from the database, under "Data-Admin-System-Settings" class
     * 
     * @return null if setting is not present
     */
    String getDynamicSetting(String name);

    /**
     * @param name the setting
     * @param defaultValue the value if not specified
     * @return the prpc setting value read from prpcconfig only. If there is no prpc setting, defaultValue is returned
     */
    String getPRConfigSetting(String name, String defaultValue);

    /**
     * Checks prpc setting, and if it doesn't exist, checks dynamic system setting, and if doesn't exist uses the default value
     * @param name the setting
     * @param defaultValue the value if not specified
     * @return the value of the parameter or the default value if doesn't exist.
     */
    String getPRConfigOrDynamicSystemSetting(String name, String defaultValue);

    /**
     * The cluster port, falling back to prconfig. Default is 5751
     */
    int getClusterPort();


    /**
     * The behavior of automatically incrementing cluster port if it is allocated, falling back to prconfig. Default is true
     */
    boolean isClusterPortAutoincrement();


    /**
     * Returns the amount of allocated memory in MB that hazelcast will take from the JVM, that is, used for storage.
     * <p/>
     * By default it is 1000; Setting can be found in prpc-config and over-ridden
     *
     */
    int getAllocatedMemory();


    /**
     * @return the cluster license key for transportation in the cluster or null if it is not configured.
     */
    String getClusterLicenseKey();


    /**
     * Retrieves all the dynamic system settings which names have the prefix specified.
     * @param prefix the prefix which setting names must have
     * @return a map of setting names and values
     */
    Map<String, String> getDynamicSettingsStartsWith(String prefix);

}
