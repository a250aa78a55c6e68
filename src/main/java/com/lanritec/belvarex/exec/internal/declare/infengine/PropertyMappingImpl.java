/*
 * Holds one mapping of a Rule-Declare-Index definition, pairing a "from" property on the source
 * page with a "to" property on the index class. The values come either from a property-map page or
 * directly as strings, and construction fails if the "from" value is empty. The mapping is
 * immutable after construction and also reports an estimate of its memory footprint.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.PropertyMapping;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ConfigurationException;

public class PropertyMappingImpl implements PropertyMapping {
    private static final String VERSION = ModuleVersion.register("$Id: PropertyMappingImpl.java 16561 2011-11-02 14:00:45Z BhavnaBalani $" );
    private final IndexDefinitionImpl mIndexDefinitionImpl;
    private final String mFromProperty;
    private final String mToProperty;

    /**
     * Reads the "from" value from pySourcePageProperty and the "to" value from
     * pyIndexClassProperty, then delegates to the string constructor, so the blank check applies
     * to page-built mappings too.
     */
    protected PropertyMappingImpl(IndexDefinitionImpl aIndexDefinitionImpl, ClipboardPage aPropertyMapPage) throws ConfigurationException {
        this(aIndexDefinitionImpl, aPropertyMapPage.getString("pySourcePageProperty"), aPropertyMapPage.getString("pyIndexClassProperty"));
    }

    protected PropertyMappingImpl(final IndexDefinitionImpl aIndexDefinitionImpl, final String aFromPropertyValue, final String aToPropertyValue) throws ConfigurationException {
        mIndexDefinitionImpl = aIndexDefinitionImpl;
        // Only the "from" value is checked; an empty "to" value is accepted as is. The message
        // names the owning definition's class and purpose.
        if (aFromPropertyValue.length() == 0) {
            System.out.println(mIndexDefinitionImpl.mPurpose);
            throw new ConfigurationException("The Rule-Declare-Index definition for class " + mIndexDefinitionImpl.mObjectClass + ", purpose " + mIndexDefinitionImpl.mPurpose + " has a blank \"from\" property",   // Exception message is NON-LOCALIZED
                                             "The Rule-Declare-Index definition for class " + mIndexDefinitionImpl.mObjectClass + ", purpose " + mIndexDefinitionImpl.mPurpose + " has a blank \"from\" property", 0);
        }
        mFromProperty = aFromPropertyValue;
        mToProperty = aToPropertyValue;
    }

    /**
     *  Estimated memory size of this mapping.
     */
    int estimateSize() {
        int size = 0;
        // Counts two field slots plus each property string's own estimate; the referenced index
        // definition is not added to this total.
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*2;     // 2 fields (String x 2) in this class.
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFromProperty,true,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mToProperty,true,false);
        return size;
    }

    /**
     * @return The mFromProperty
     */
    @Override
    public String getFromProperty() {
        return mFromProperty;
    }

    /**
     * @return The mToProperty
     */
    @Override
    public String getToProperty() {
        return mToProperty;
    }

    /**
     * Returns the definition passed in at construction.
     */
    public IndexDefinition getIndexDefinition() {
        return mIndexDefinitionImpl;
    }
}
