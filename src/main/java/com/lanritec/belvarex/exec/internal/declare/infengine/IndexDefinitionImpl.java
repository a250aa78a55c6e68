/*
 * Holds an index rule's settings for the engine, copied once from an IndexRuleImpl when
 * constructed. The constructor builds one property mapping per map entry and drops entries that
 * fail configuration. Besides the getters, estimateSize() sums a memory estimate over the fields
 * and mappings. hasStringGroup() checks whether any function-style source property is a string
 * group or string list on the page-context or applies-to class.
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
  private static final String VERSION = ModuleVersion.register("$Id: IndexDefinitionImpl.java 14285 2011-09-19 18:25:19Z ChrisTaylor $");

  private static final LogHelper oLog = new LogHelper(IndexDefinitionImpl.class);

  protected final String mObjectClass;
  protected final String mPurpose;
  private   final String mPageContextClass;
  private   final String mPageContextPath;
  /**
   * Filled only in the constructor, in the order of the source's map entries; never changed
   * afterwards.
   */
  private final Collection<PropertyMappingImpl> mPropertyMaps = new ArrayList<PropertyMappingImpl>();

  private final String mIndexClass;
  private final boolean mIndexWithBlankProperties;

  private final StringMap mWhenRuleKeys;

  private final String mRuleKey;
  private final String mRuleSet;
  private final String mAvailability;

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
    // The map object from the source is stored as is, and the getter hands out that same
    // reference.
    mWhenRuleKeys = aSource.getWhenRuleKeys();
    List lstMapEntries=aSource.getIndexPropertyMapEntries();
    for(int i=0;i<lstMapEntries.size();i++)
    {
      IndexPropertyMapEntry ipme=(IndexPropertyMapEntry)lstMapEntries.get(i);
      // A mapping that raises ConfigurationException is only logged at debug level and skipped, so
      // the index ends up with fewer mappings than the rule lists.
      try
      {
        mPropertyMaps.add(new PropertyMappingImpl(this, ipme.getFromProperty(), ipme.getToProperty()));
      }
      catch (ConfigurationException cEx)
      {
        oLog.debug("Error adding mapping: " + ipme, cEx);
      }
    }
    mRuleKey = aSource.getHandle();
    mRuleSet = aSource.getRuleSetName();
    // Availability is not taken from the source here; getAvailability() always returns null.
    mAvailability=null;
  }

  /**
   * Counts 11 field slots, then adds estimates for each string, the when-rule map and the mapping
   * list. With two mappings, the list adds its own overhead plus two times the entry overhead and
   * the mapping's own estimate. mWhenRuleKeys must be a HashStringMap for the cast to succeed.
   */
  public int estimateSize()
  {
    int size = 0;
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*11;
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mIndexClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mAvailability, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPageContextClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mObjectClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPageContextPath, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPurpose, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleKey, false, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleSet, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateHashStringMap((HashStringMap)mWhenRuleKeys);
    if (mPropertyMaps != null)
    {
      size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
      for(PropertyMapping pmap : mPropertyMaps)
      {
        size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
        size += ((PropertyMappingImpl)pmap).estimateSize();
      }
    }
    return size;
  }

  public String getRuleKey()
  {
    return mRuleKey;
  }

  public String getRuleSet()
  {
    return mRuleSet;
  }

  public String getPageContextClass()
  {
    return mPageContextClass;
  }

  public String getPageContextPath()
  {
    return mPageContextPath;
  }

  public String getPurpose()
  {
    return mPurpose;
  }

  /**
   * A read-only view, so callers cannot add or remove mappings. Elements are PropertyMappingImpl
   * instances.
   */
  public Collection getPropertyMappings()
  {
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

  /**
   * Looks up properties on the page-context class when one is set and non-empty, and otherwise on
   * the applies-to class. It returns false when that class is unknown to the dictionary.
   */
  public boolean hasStringGroup()
  {
    String classForFromProperties;
    if(mPageContextClass!=null && mPageContextClass.length()>0)
    {
       classForFromProperties = mPageContextClass;
    }
    else
    {
       classForFromProperties = mObjectClass;
    }
    ClassInfo ci = EngineDictionary.getInstance().getClassInfo(classForFromProperties);
    if(ci!=null)
    {
      Iterator propItr = mPropertyMaps.iterator();
      while(propItr.hasNext())
      {
        PropertyMapping propMap = (PropertyMapping)propItr.next();
        String fromProp = propMap.getFromProperty();
        // Only source properties that start with '.' and end with "()" are checked. For example,
        // ".Codes()" is looked up as ".Codes", and the method returns true if that property's mode
        // is string group or string list.
        if(fromProp.charAt(0)=='.' && fromProp.endsWith("()"))
        {
          //Strip off the braces
         fromProp=fromProp.substring(0,fromProp.length()-2);
          ImmutablePropertyInfo propInfo = ci.getImmutablePropertyInfo(fromProp);
          if(propInfo!=null && (propInfo.isModeStringGroup() || propInfo.isModeStringList()))
          {
            return true;
          }
        }
      }
    }
    return false;
  }
}
