package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.text.DateFormat;
import java.util.Date;

/** This class represents a page that has been 
 *  loaded using a declarative page definition 
 *  @see com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinition 
 */
public class DeclarativePageInstance extends DeclarativePageConstants
{
  public static final String   COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String   VERSION   = ModuleVersion.register("$Id: DeclarativePageInstance.java,v 1.16 2007/03/20 21:17:10 devuser_a Exp $");

  /**  reference to the page instance (runtime) itself   */
  private final ClipboardPage mPage;
  /**  the name of the page  */
  private final String mPageName;
  /**  date time the page instance was created  */
  private final long   mLoadDateTime;
  /**  ruleset list associated   */
  private final String mRsList;
  /**  hash code for ruleset list  */
  private final String mRsListHash; 
  /**  pzInsKey of the declarative page definition  */
  private final String mRDPpzInsKey;  
  /**  number of times the page was referenced  */
  private long         mUsageCount;
  /**  date time object was touched last time  */
  private long         mLastAccess;
  /** size of instance */
  private final long mSize;
  /** idle time allowed in milliseconds */
  private final int mIdleTime;
  /** allow idle or not */
  private final boolean mAllowIdle;
  /** has a problem been detected on the page at instance creation time */
  private final boolean mHasLoadProblem;
  /** problem detected on the page at instance creation time */
  private final RuntimeException mLoadProblem;
  /** String that identifies this instance in the trace */
  private final String mDiagId;

  /** Create new DeclarativePageInstance 
  * @param aRDPpzInsKey pzInsKey of the declarative page definition
  * @param aPage the Clipboard page that stores the data
  * @param aPageName the name of the page
  * @param aRsListHash the hash code of the ruleset list
  * @param aAllowIdle whether the page is allowed to idle
  * @param aIdleTime indicates the idle time allowed in milliseconds
  * @param aRsList the ruleset list used to load the page
  * @param aLoadProblem problem detected while loading the page, or null
  */
  
  public DeclarativePageInstance(String aRDPpzInsKey, ClipboardPage aPage, String aPageName, String aRsListHash,
    boolean aAllowIdle, int aIdleTime,
    String aRsList, RuntimeException aLoadProblem)
  {
    // Fields are assigned before the size estimate, and that estimate casts the page to
    // ClipboardPageAPI, so a page of any other type fails construction with a ClassCastException.
    mRDPpzInsKey=aRDPpzInsKey; 
    mPage=aPage;
    mPageName=aPageName;
    mRsListHash=aRsListHash;
    mRsList=aRsList;
    // Estimate the size of the page 
    mSize=((ClipboardPageAPI) mPage).estimateDataSize(); 
    mAllowIdle=aAllowIdle;
    mIdleTime=aIdleTime;
    // A load problem is kept with the instance so callers can still see it through hasLoadProblem
    // and getLoadProblem.
    if(aLoadProblem!=null)
    {
      // if there is a load problem on the page, we want to keep it
      mHasLoadProblem=true;
      mLoadProblem=aLoadProblem;
      // initialize the next access date time stamp 
      // to wait the allowed idle time, before retrying 
      mLoadDateTime=System.currentTimeMillis()+aIdleTime;
      // add problem on the page
      mPage.addMessage(aLoadProblem.getMessage());
    }
    else
    {
      // Without a problem, the load time is simply the creation time and the problem fields are
      // left empty.
      mLoadDateTime=System.currentTimeMillis();
      mLoadProblem=null;
      mHasLoadProblem=false;
    }
    // Stored under Hash (estimated size=xxxx)
    mDiagId=StringUtils.concat(0,"Stored under ",mRsListHash," (estimated size=",Long.toString(mSize),")");
  } 

  /**
   * Built once in the constructor from the ruleset-list hash and the size estimate; it never
   * changes afterwards.
   */
  public String getDiagId()
  {
  	return mDiagId;
  }
  
  /** get pzInskey of the declarative page definition  */
  public  String getRDPKey() 
  {
    return mRDPpzInsKey; 
  }
  
  /**
   * Last access is 0 until getPage is first called, so a page that has never been read shows the
   * epoch as its last access time.
   */
  public String toString()
  {
    // The buffer comes from a pool and is given back through exchangeForString, so it must not be
    // used after the return.
    StringBuffer sb = StringBufferFactory.acquire();
    DateTimeUtils dtu = PRDateTimeUtils.getInstance(); 
    sb.append(getDiagId());
    sb.append(" (last access=");
    sb.append(dtu.formatDateTime(dtu.formatDateTimeStamp(new Date(mLastAccess)),null,null,null));
    sb.append(")");
    sb.append("(usage count=");
    sb.append(mUsageCount);
    sb.append(")");
    return StringBufferFactory.exchangeForString(sb);
  }
  
  
  public long getLastAccess() { return mLastAccess; }
  
  public long getUsageCount() { return mUsageCount; }
  
  public long getLoadDateTime() { return mLoadDateTime; }
  
  public long getSize() { return mSize; }
  
  public RuntimeException getLoadProblem() { return mLoadProblem; }
  
  public boolean hasLoadProblem() { return mHasLoadProblem; }
  
  public String getName() { return mPageName; }
  
  public int getAllowedIdleTime() { return mIdleTime; }
  
  public boolean getAllowIdle() { return mAllowIdle; }
  
  /** get the actual page  */
  public ClipboardPage getPage() 
  {
    // Every getPage call counts as a use: it stamps the access time and increments the counter, so
    // internal reads that should not count must use other getters.
    mLastAccess=System.currentTimeMillis(); 
    // The counter and the stamp are updated without synchronization, so concurrent callers can
    // lose increments.
    mUsageCount++;  
    return mPage; 
  } 
  
  /** get the hashcode of the list of rulesets used to load the page instance */
  public  String getRsListHash() 
  {
    return mRsListHash; 
  } 
  
  /** get the list of rulesets used to load the page instance */
  public  String getRsList() 
  {
    return mRsList; 
  } 
  
  // satisfy lru list 
  public long size()
  {
    return mSize;
  }

  public StringMap toStringMap()
  {

      // A new formatter is made on each call, so this map uses the default locale's long format,
      // unlike toString.
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
      StringMap attr = new HashStringMap();

      attr.putString("pagename",          getName());
      attr.putString("size",              Long.toString(getSize()));
      attr.putString("loaddatetime",      df.format(new Date(getLoadDateTime())));
      attr.putString("allowidle",         Boolean.toString(getAllowIdle()));
      attr.putString("allowedidletime",   Long.toString(getAllowedIdleTime()));
      // A missing load problem is stored as an empty string rather than omitted, so the key is
      // always present.
      attr.putString("loadproblem",       getLoadProblem()!=null?getLoadProblem().getMessage():"");
      attr.putString("usagecount",        Long.toString(getUsageCount()));
      attr.putString("lastaccess",        df.format(new Date(getLastAccess())));
      attr.putString("defkey",            mRDPpzInsKey);

      return attr;
  }

}
