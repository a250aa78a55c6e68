/*
 * Package-private holder for a data mapping name and a map of its parameters with default values;
 * both fields are set and read through plain accessors.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

class AutoPopulatePropertyMetaDataForDataMapping {

    private static final String VERSION = ModuleVersion.register("$Id: AutoPopulatePropertyMetaDataForDataMapping.java 184227 2016-03-29 09:23:08Z mbrown $");    
    /**
     * Shared instance whose name and map are both null, for use in place of a null reference.
     */
    static final AutoPopulatePropertyMetaDataForDataMapping gNullObject = new AutoPopulatePropertyMetaDataForDataMapping();
    
    
    private String mDataMappingName;
    private Map<String, String> mDataMappingParamsWithDefValues;
    
    String getDataMappingName() {
        return mDataMappingName;
    }
    void setDataMappingName(String aDataMappingName) {
        this.mDataMappingName = aDataMappingName;
    }
    Map<String, String> getDataMappingParamsWithDefValues() {
        return mDataMappingParamsWithDefValues;
    }
    void setDataMappingParamsWithDefValues(Map<String, String> aDataMappingKeysWithDefValues) {
        this.mDataMappingParamsWithDefValues = aDataMappingKeysWithDefValues;
    }
    
}
