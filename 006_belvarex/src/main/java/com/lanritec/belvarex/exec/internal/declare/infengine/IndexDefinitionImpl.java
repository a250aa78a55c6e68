/*
 * Holds a fixed snapshot of one index rule. The constructor copies the applies-to class, index
 * class, purpose, page context, blank-indexing flag, when-rule keys, handle and rule set from an
 * IndexRuleImpl. It also turns each of the rule's map entries into a PropertyMappingImpl that
 * points back at this definition. After construction the fields are only read: by the getters, by
 * estimateSize, which adds up field, string and collection estimates from the engine's memory
 * estimator, and by hasStringGroup, which checks the mapped source properties against the engine
 * dictionary.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.PropertyMapping;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.IndexPropertyMapEntry;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.IndexRuleImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class IndexDefinitionImpl implements IndexDefinition
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: IndexDefinitionImpl.java 0 2019-10-10 14:59:00Z - $");

    private static final LogHelper oLog = new LogHelper(IndexDefinitionImpl.class);

    protected final String mObjectClass;
    protected final String mPurpose;
    private final String mPageContextClass;
    private final String mPageContextPath;

    /**
     * Filled only by the constructor; entries whose mapping could not be built are left out, so
     * its size can be smaller than the source's entry count.
     */
    private final Collection<PropertyMappingImpl> mPropertyMaps = new ArrayList<PropertyMappingImpl>();

    private final String mIndexClass;

    private final boolean mIndexWithBlankProperties;

    private final StringMap mWhenRuleKeys;

    private final String mRuleKey;
    private final String mRuleSet;
    /**
     * Assigned null by the constructor, so getAvailability returns null and estimateSize passes
     * null for it.
     */
    private final String mAvailability;
    // instances of this class are immutable

    @Override
    public String toString()
    {
        return getRuleKey();
    }

    public IndexDefinitionImpl(IndexRuleImpl aSource)
    {
        mObjectClass = aSource.getAppliesTo();
        mIndexClass = aSource.getIndexClass();
        mPurpose = aSource.getPurpose();
        mPageContextClass = aSource.getPageContextClass();
        mPageContextPath = aSource.getPageContext();
        mIndexWithBlankProperties = aSource.getIndexEvenIfBlank();
        mWhenRuleKeys = aSource.getWhenRuleKeys();

        // The list is raw and each element is cast to IndexPropertyMapEntry; an element of any
        // other type throws ClassCastException and aborts construction.
        List lstMapEntries = aSource.getIndexPropertyMapEntries();
        for (int i=0; i<lstMapEntries.size(); i++)
        {
            IndexPropertyMapEntry ipme = (IndexPropertyMapEntry)lstMapEntries.get(i);
            try
            {
                // The mapping receives this definition before mRuleKey and mRuleSet are assigned
                // below, so anything it reads from the definition during its own construction sees
                // those two as null.
                mPropertyMaps.add(new PropertyMappingImpl(this, ipme.getFromProperty(), ipme.getToProperty()));
            }
            catch (ConfigurationException cEx)
            {
                // A rejected mapping is logged at debug level only and dropped; the loop carries
                // on with the remaining entries.
                oLog.debug("Error adding mapping: "+ipme, cEx);
            }
        }

        mRuleKey = aSource.getHandle();
        mRuleSet = aSource.getRuleSetName();
        mAvailability = null;
    }

    public int estimateSize() {

        int size = 0;

        // The per-field cost is counted 11 times, which matches the number of instance fields this
        // class declares.
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 11;
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mIndexClass, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mAvailability, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPageContextClass, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mObjectClass, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPageContextPath, true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPurpose, true, false);

        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleKey, false, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleSet, true, false);

        // The cast requires the when-rule map from the source rule to be a HashStringMap; any
        // other StringMap implementation throws ClassCastException here.
        size += PREngineProvider.getExec().getMemoryEstimator().estimateHashStringMap((HashStringMap)mWhenRuleKeys);

        if (mPropertyMaps != null) {
            size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
            // Each mapping adds one list-entry overhead plus its own estimate, so the total grows
            // linearly with the number of mappings kept.
            for (PropertyMapping pmap: mPropertyMaps)
            {
                size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
                size += ((PropertyMappingImpl)pmap).estimateSize();
            }
        }

        return size;
    }

    @Override
    public String getRuleKey()
    {
        return mRuleKey;
    }

    public String getRuleSet() {
        return mRuleSet;
    }

    @Override
    public String getPageContextClass()
    {
        return mPageContextClass;
    }

    public String getPageContextPath()
    {
        return mPageContextPath;
    }

    @Override
    public String getPurpose()
    {
        return mPurpose;
    }

    public Collection getPropertyMappings()
    {
        // Returns a read-only view of the live collection, not a copy; since only the constructor
        // adds to it, the view does not change afterwards.
        return Collections.unmodifiableCollection(mPropertyMaps);
    }

    public String getIndexClass()
    {
        return mIndexClass;
    }

    public StringMap getWhenRuleKeys()
    {
        return mWhenRuleKeys;
    }

    public boolean indexWithBlankProperties()
    {
        return mIndexWithBlankProperties;
    }

    public String getAvailability()
    {
        return mAvailability;
    }

    public String getObjectClass()
    {
        return mObjectClass;
    }

    public boolean hasStringGroup()
    {
        ClassInfo ci;
        String classForFromProperties;

        // A null or empty page context class falls back to the applies-to class. For example, with
        // a blank context and an object class of Work-A, properties are looked up on Work-A.
        if(mPageContextClass == null || mPageContextClass.length() <= 0)
        {
            classForFromProperties = mObjectClass; 
        }
        else
        {
            classForFromProperties = mPageContextClass; 
        }
        
        ci = EngineDictionary.getInstance().getClassInfo(classForFromProperties);

        if(ci != null)
        {
            for(Iterator propItr = mPropertyMaps.iterator();propItr.hasNext();)
            {
                PropertyMapping propMap = (PropertyMapping)propItr.next();
                String fromProp = propMap.getFromProperty();
                // Only mappings whose source has the form ".Name()" are checked. The trailing "()"
                // is stripped, so ".Items()" is looked up as ".Items".
                if(fromProp.charAt(0) == '.' && fromProp.endsWith("()"))
                {
                    ImmutablePropertyInfo propInfo;
                    fromProp = fromProp.substring(0,fromProp.length()-2);
                    propInfo = ci.getImmutablePropertyInfo(fromProp);
                    if(propInfo != null)
                    {
                        // The first qualifying property in string-group or string-list mode ends
                        // the scan with true.
                        if(propInfo.isModeStringGroup() || propInfo.isModeStringList())
                        {
                            return true;
                        }
                    }
                }
            }
        }
        // Also reached when the class is not found in the dictionary or no mapping qualifies.
        return false;
    }
}
