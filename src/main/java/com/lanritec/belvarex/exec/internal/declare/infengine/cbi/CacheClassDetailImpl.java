/*
 * Captures a reporting snapshot of one cached class. It keeps the rule set list and digested key,
 * plus sorted lists of rule keys, watched properties and required rules taken from an
 * ICacheClassDetails. Watched properties and required rules are wrapped in PropertyInterestImpl
 * and RuleInterestImpl before sorting, so those wrappers must be comparable with each other.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheClassDetailImpl implements CacheClassDetail
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: CacheClassDetailImpl.java 0 2019-10-10 14:59:00Z - $");
  
  private String mRuleSetList;
  private List mRuleList;
  private List mPropertyInterestList;
  private List mRuleInterestList;
  private String mDigestedKey;
  
  public CacheClassDetailImpl(String aRuleSetList, ICacheClassDetails aClass)
  {
    mRuleSetList = aRuleSetList;
    mDigestedKey = aClass.getDigestedKey();
    
    // The list returned by getRuleKeys is kept and sorted in place, not copied. Unlike the two
    // interest lists it is not null-checked, so getRuleKeys must return a list.
    mRuleList = aClass.getRuleKeys();
    Collections.sort(mRuleList);
    
    mPropertyInterestList = new ArrayList();
    List lstInterestingProperties = aClass.getWatchedProperties();
    // A null source list leaves the interest list empty rather than null.
    if (lstInterestingProperties != null)
    {
      for (int i = 0; i < lstInterestingProperties.size(); i++)
      {
        mPropertyInterestList.add(new PropertyInterestImpl(aClass, (String) lstInterestingProperties.get(i)));
      }

      Collections.sort(mPropertyInterestList);
    }
    
    mRuleInterestList = new ArrayList();
    // Each element must be a RequiredRuleReference, because the loop casts it before wrapping.
    List lstInterestingRules = aClass.getRequiredRules();
    if (lstInterestingRules != null)
    {
      for (int i = 0; i < lstInterestingRules.size(); i++)
      {
        mRuleInterestList.add(new RuleInterestImpl(
                                (RequiredRuleReference) lstInterestingRules.get(i)));
      }
      Collections.sort(mRuleInterestList);
    }
  }
  
  
  public String getRuleSetList()
  {
    return mRuleSetList;
  }
  
  public String getDigestedKey()
  {
    return mDigestedKey;
  }
  

  /**
   * @return List<String>  list of rule keys 
   */
  public List getRules()
  {
    return mRuleList;
  }

  /**
   * @return List<PropertyInterest> list of
   *         PropertyInterest entries
   */
  public List getPropertiesOfInterest()
  {
    return mPropertyInterestList;
  }

  /**
   * @return List<RuleInterest> list of
   *         RuleInterest entries
   */
  public List getRulesOfInterest()
  {
    return mRuleInterestList;
  }

}
