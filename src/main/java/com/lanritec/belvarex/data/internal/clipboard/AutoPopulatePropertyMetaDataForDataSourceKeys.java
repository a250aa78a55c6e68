package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * AutoPopulatePropertyMetaDataForDataSourceKeys class stores properties related to auto-populate 
 * that pertain specifically to DataSource keys. These attributes include:
 * 	1)	DataSource keys & their default values, if any. 
 *  2)	DataSource keys & corresponding runtime values. 
 */
class AutoPopulatePropertyMetaDataForDataSourceKeys
{
    private static final String VERSION = ModuleVersion.register("$Id: AutoPopulatePropertyMetaDataForDataSourceKeys.java 181207 2016-03-11 09:44:26Z AlexExample $");

    /**
     * Shared placeholder instance whose maps stay null unless a setter is called on it, which
     * would affect every holder of this reference.
     */
    static final AutoPopulatePropertyMetaDataForDataSourceKeys gNullObject = new AutoPopulatePropertyMetaDataForDataSourceKeys();

	/**
     * DataSource keys & their default values, if any.
     */
    private Map<String, String> mDataSourceKeysWithDefValues;

    /**
     * DataSource keys & their corresponding runtime values, if any.
     */
    private Map<String, String> mDataSourceKeysWithRuntimeValues;
    
    
    /**
     * Returns the data source key(s) & their default value(s)
     * @return the mDataSourceKeysWithDefValues
     */
    Map<String, String> getDataSourceKeysWithDefValues()
    {
        // Returns the stored map itself, or null if never set.
        return mDataSourceKeysWithDefValues;
    }

    /**
     * Sets the data source key(s) & their default value(s)
     * @param aDataSourceKeysWithDefValues the mDataSourceKeysWithDefValues to set
     */
    void setDataSourceKeysWithDefValues( Map<String, String> aDataSourceKeysWithDefValues )
    {
        // Stores the caller's map by reference rather than a copy.
        mDataSourceKeysWithDefValues = aDataSourceKeysWithDefValues;
    }
    
    /**
     * Returns the data source key(s) & their runtime value(s)
     * @return the mDataSourceKeysWithRuntimeValues
     */
    Map<String, String> getDataSourceKeysWithRuntimeValues()
    {
        // Returns the stored map itself, or null if never set.
        return mDataSourceKeysWithRuntimeValues;
    }

    /**
     * Sets the data source key(s) & their runtime value(s)
     * @param aDataSourceKeysWithRuntimeValues the mDataSourceKeysWithRuntimeValues to set
     */
    void setDataSourceKeysWithRuntimeValues( Map<String, String> aDataSourceKeysWithRuntimeValues )
    {
        // Stores the caller's map by reference; null clears it.
        mDataSourceKeysWithRuntimeValues = aDataSourceKeysWithRuntimeValues;
    }
    
    
}
