package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * AutoPopulatePropertyMetaDataForDataSource class stores
 * the properties and their values required for autopopulate auto-map functionalities 
 * that pertain to DataSources. These attributes include:
 * 	1)	DataSourceName
 *  2)	DataSourceparameters & their default values, if any. 
 *  3)	DataSourceparameters & corresponding runtime values. 
 */
class AutoPopulatePropertyMetaDataForDataSource
{
    private static final String VERSION = ModuleVersion.register("$Id: AutoPopulatePropertyMetaDataForDataSource.java 181207 2016-03-11 09:44:26Z AlexExample $");

    /**
     * Shared placeholder instance with every field null, so callers can hold a non-null reference
     * when no data source metadata exists; mutating it through the setters changes it for every
     * holder.
     */
    static final AutoPopulatePropertyMetaDataForDataSource gNullObject = new AutoPopulatePropertyMetaDataForDataSource();

	/**
	 * DataSourceName
	 */
    private String mDataSourceName;
    
    /**
     * DataSource parameters & their default values, if any.
     */
    private Map<String, String> mDataSourceParamsWithDefValues;

    /**
     * DataSource parameters & their corresponding runtime values, if any.
     */
    private Map<String, String> mDataSourceParamsWithRuntimeValues;

    
    /**
     * Returns the DataSource Name
     * @return the mDataSourceName
     */
    String getDataSourceName()
    {
        // Null until set; nothing here supplies a default name.
        return mDataSourceName;
    }

    /**
     * Sets the DataSource Name
     * @param aDataSourceName the DataSource Name to set
     */
    void setDataSourceName( String aDataSourceName )
    {
        mDataSourceName = aDataSourceName;
    }
    
    /**
     * Returns the data source parameters & their default values
     * @return the mDataSourceParamsWithDefValues
     */
    Map<String, String> getDataSourceParamsWithDefValues()
    {
        // Returns the stored map itself, so changes the caller makes are seen by this object; null
        // until set.
        return mDataSourceParamsWithDefValues;
    }

    /**
     * Sets data source parameters & their default values
     * @param aDataSourceParamsWithDefValues the mDataSourceParamsWithDefValues to set
     */
    void setDataSourceParamsWithDefValues( Map<String, String> aDataSourceParamsWithDefValues )
    {
        // Keeps the caller's map by reference; passing null clears the defaults.
        mDataSourceParamsWithDefValues = aDataSourceParamsWithDefValues;
    }
    
    /**
     * Returns the data source parameters & their runtime values
     * @return the mDataSourceParamsWithRuntimeValues
     */
    Map<String, String> getDataSourceParamsWithRuntimeValues()
    {
        // Returns the stored map itself, or null if never set; it is held apart from the defaults,
        // so a caller wanting the runtime value over the default must look in both.
        return mDataSourceParamsWithRuntimeValues;
    }

    /**
     * Sets data source parameters & their runtime values
     * @param aDataSourceParamsWithRuntimeValues the mDataSourceParamsWithRuntimeValues to set
     */
    void setDataSourceParamsWithRuntimeValues( Map<String, String> aDataSourceParamsWithRuntimeValues )
    {
        // Keeps the caller's map by reference; later changes to that map show through here.
        mDataSourceParamsWithRuntimeValues = aDataSourceParamsWithRuntimeValues;
    }
}
