package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

//
//<code>PRSystemSettings</code> provides an interface to the <code>prsystem.ini</code> settings 
// at runtime
public interface PRSystemSettings
{
    /**
     * Registers this file's version string when the interface is loaded.
     */
    String VERSION   = ModuleVersion.register("$Id: PRSystemSettings.java 0 2019-10-10 14:59:57Z - $");
    String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";

    //
    // @param aSection section name within prsystem.ini (e.g. 'BelvaRex - JDBC - logMetrics')
    // @param aKey key name within the section (e.g. 'appendEntries')
    //
    // @return the setting value for the requested aSection and aKey.
    String get(String aSection,String aKey);
    
    //
    // @param aSection section name within prsystem.ini (e.g. 'BelvaRex - JDBC - logMetrics')
    // @param aKey key name within the section (e.g. 'appendEntries')
    //
    // @return the dynamic setting value for the requested aSection and aKey. If there is no dynamic 
    // setting, then the value from the prsystem.ini file will be returned.
    // If there also is no setting in the prsystem.ini file, then null will be returned.
    String getDynamic(String aSection,String aKey);
    
    //
    // @param aSection section name within prsystem.ini (e.g. 'BelvaRex - JDBC - logMetrics')
    // @param aKey key name within the section (e.g. 'appendEntries')
    // @param aValue new setting value
    //
    // @return whether the setting has been modified successfully with the new value.
    boolean setDynamic(String aSection,String aKey, String aValue);

    //
    // Helper to normalize SQL types to be used with ARM.
    //
    // @param aKey the java.sql.Types id or a string
    //
    // @return the normalized key in "java.sql.Types:name" if java.sql.Types id is supplied or 
    // "java.sql.Types:#" (# is id passed in but not known -- could be non-standard vendor type)
    String normalizeDBSettingKey(String aKey) throws IllegalArgumentException;
    
    // Return the specified Setting as set in the prsystem.ini file.
    //
    // @param aSection section name within prsystem.ini (e.g. 'BelvaRex - JDBC - logMetrics')
    // @param aKey key name within the section (e.g. 'appendEntries')
    // @param aSetMissingDefault Should the Default Pega value be set
    //        when that particular setting has no prsystem.ini mapping
    // @param aDecryptPassword Should the encrypted values for passwords be decrypted.
    //
    // @return the raw FS setting for the requested aSection and aKey.
    String getFSSetting(String aSection,String aKey,boolean aSetMissingDefault, boolean aDecryptPassword);
    

    // Returns the supported environment levels (such as PROD, QA, Staging, Dev).
    //
    // @return the configured environment levels
    StringMap getSupportedEnvironmentLevels();
    
    // Return the current environment level.
    //
    // @return the current level
    int getCurrentEnvironmentLevel();

    //
    // Looks up an environment specific setting.
    //
    // @param aSection section name within prsystem.ini (e.g. 'BelvaRex - JDBC - logMetrics')
    // @param aKey key name within the section (e.g. 'appendEntries')
    // @param aEnvironmentLevels the environment levels to consider
    //
    // @return the prsystem.ini environment key where the setting was found, otherwise null
    String lookupEnvironmentSetting(String aSection,String aKey, StringMap aEnvironmentLevels);

    //
    // Find the first defined value for the environment setting, starting at aEnvironmentLevel
    // and then going down until PROD.
    //
    // @param aSection section name within prsystem.ini (e.g. 'BelvaRex - JDBC - logMetrics')
    // @param aKey key name within the section (e.g. 'appendEntries')
    // @param aEnvironmentLevel the level to start at
    //   
    // @return the setting value for the requested aSection and aKey
    String getEnvironmentSetting(String aSection,String aKey,int aEnvironmentLevel);

    //
    // @param aSection section name
    // @param aKey key name within the section
    //
    // @return the ApplicationSetting clipboard page for the requested aSection and aKey
    public ClipboardPage lookupApplicationSettingPage(String aSection,String aKey);

    //
    // @param aSection section name
    // @param aKey key within section
    // @param aDefaultValue value to use when no setting is found; may be null
    //
    // @return the value, in order, dynamic, prsystem.ini, aDefaultValue or null
    String lookupApplicationSetting(String aSection,String aKey,String aDefaultValue);
}
