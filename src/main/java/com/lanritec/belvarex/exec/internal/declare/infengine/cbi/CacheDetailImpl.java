/*
 * Collects one CacheDetailEntryImpl per cached class from the iterator and sorts the entries by
 * class name through their compareTo. The constructor consumes the whole iterator, and every
 * element must be an ICacheClassDetails or null, or the cast fails.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CacheDetailImpl implements CacheDetail
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: CacheDetailImpl.java 0 2019-10-10 14:59:00Z - $");
  
  private String mRuleSetList;
  private List mCacheClassEntries;
  
  
  public CacheDetailImpl(String aRuleSetList, Iterator aEntries)
  {
    mCacheClassEntries = new ArrayList();
    mRuleSetList = aRuleSetList;
    while (aEntries.hasNext())
    {
      ICacheClassDetails iccdEntry = (ICacheClassDetails) aEntries.next();
      // Skips nulls and the RuntimeCacheImpl.oNotAccessible marker, so inaccessible classes never
      // appear as rows.
      if ((iccdEntry != null) && (iccdEntry != RuntimeCacheImpl.oNotAccessible))
      {
        mCacheClassEntries.add(new CacheDetailEntryImpl(iccdEntry));
      }
    }
    Collections.sort(mCacheClassEntries);
  }
  
  
  /**
   * @return the ruleSetList
   */
  public String getRuleSetList()
  {
    return mRuleSetList;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail#getEntryList()
   */
  public List getEntryList()
  {
    // Returns the internal sorted list itself rather than a copy.
    return mCacheClassEntries;
  }


}
