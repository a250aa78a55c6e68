/*
 * Holds one "from"/"to" property pair that belongs to an index definition. The pair is either read
 * from a property-map page through pySourcePageProperty and pyIndexClassProperty, or passed in
 * directly. The page constructor hands both strings to the two-string constructor, which rejects
 * an empty "from" value with a ConfigurationException naming the definition's class and purpose.
 * estimateSize() gives an approximate memory footprint built from the two field slots and the two
 * strings.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.PropertyMapping;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ConfigurationException;

/**
 * @see PropertyMapping
 */
public class PropertyMappingImpl implements PropertyMapping
{
    public final static String VERSION = ModuleVersion.register("$Id: PropertyMappingImpl.java 0 2019-10-10 14:59:00Z - $");

    private final IndexDefinitionImpl mIndexDefinitionImpl;

    private final String mFromProperty;
    private final String mToProperty;

    protected PropertyMappingImpl(IndexDefinitionImpl aIndexDefinitionImpl, ClipboardPage aPropertyMapPage) throws ConfigurationException
    {
        // Goes through the validating constructor, so page-based mappings get the same
        // blank-"from" check.
        this(aIndexDefinitionImpl, 
             aPropertyMapPage.getString("pySourcePageProperty"),
             aPropertyMapPage.getString("pyIndexClassProperty"));
    }

    protected PropertyMappingImpl(
                                  IndexDefinitionImpl aIndexDefinitionImpl,
                                  String aFromPropertyValue,
                                  String aToPropertyValue) throws ConfigurationException
    {
        mIndexDefinitionImpl = aIndexDefinitionImpl;
        // Only the "from" value is checked; an empty "to" value is accepted as is.
        if(aFromPropertyValue.length()==0)
        {
            System.out.println(mIndexDefinitionImpl.mPurpose);
            // The same message is used for both message arguments, with code 0.
            throw new ConfigurationException(
                                             "The Rule-Declare-Index definition for class " + mIndexDefinitionImpl.mObjectClass + ", purpose " + mIndexDefinitionImpl.mPurpose +
                                                             " has a blank \"from\" property",
                                             "The Rule-Declare-Index definition for class " + mIndexDefinitionImpl.mObjectClass + ", purpose " + mIndexDefinitionImpl.mPurpose +
                                                             " has a blank \"from\" property",
                                             0);
        }

        // Both fields are final, so a mapping cannot change once it is built.
        mFromProperty = aFromPropertyValue;
        mToProperty = aToPropertyValue;
    }

    /**
     * Estimate the number of bytes this object takes up in memory.
     */
    int estimateSize()
    {
        int size = 0;

        // Counts one field slot for each string reference.
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 2; // one for each property

        // the two property name strings
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFromProperty, true, false);
        // Total is two field slots plus both string estimates; for example, with a field size of 4
        // and string estimates of 40 and 48, the result is 8 + 40 + 48 = 96.
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mToProperty, true, false);

        return size;
    }

    @Override
    public String getFromProperty()
    {
        return mFromProperty;
    }

    public String getToProperty()
    {
        return mToProperty;
    }

    public IndexDefinition getIndexDefinition()
    {
        // Returns the owning definition given at construction, typed as the public IndexDefinition
        // interface.
        return mIndexDefinitionImpl;
    }

}
