package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class PageMetaData 
{
  private static final String VERSION = ModuleVersion.register("$Id: PageMetaData.java 39238 2012-11-13 17:03:01Z TaylorBrooks $");
 
  private static StaticI si = PREngineProvider.getData().getPageMetaDataStaticCaller();
  /**
   * The class offers only static members and cannot be instantiated from outside.
   */
  private PageMetaData() {}

  /**
   * The two overloads differ only in their input, either a live page with its thread or a page
   * name alone; both return whatever record the implementation creates.
   */
  public static I getNew(ClipboardPage aPage, IPRThread aPRThread) {return si.getNew(aPage, aPRThread);}
  public static I getNew(String aPageName) {return si.getNew(aPageName);}
  public static String extractClassDescription(ClipboardPage aPage) {return si.extractClassDescription(aPage);}
  public static String extractAdditionalInfo(ClipboardPage aPage) {return si.extractAdditionalInfo(aPage);}
  
  public interface I 
  {
    void recordPassivation(IPRThread aPRThread, ClipboardPageAPI aPage);
    void recordActivation();

    void hit();

    long getActivationCount();
    long getPassivationCount();

    long getUseCount();

    long getLastActivationTimestamp();
		long getLastPassivationTimestamp();
    long getLastUseTimestamp();

    long getCreatedTimestamp();
    long getDeletionTimestamp();

    long getEstimatedSize();

    boolean wasPreviouslyPassivated();

    void accumulateHistoricalMetaData(I aHistoricalMetaData, ClipboardPageAPI aCurrentPage, IPRThread aPRThread);

    String getPageName();
    String getClassDescription();
    String getAdditionalInfo();
    String getCreationStack();
	String getDeletionStack();

    void setEstimatedSize(long aEstimatedSize);    
    
    long getDeletionCount();
  }
  
  public interface StaticI
  {
    I getNew(ClipboardPage aPage, IPRThread aPRThread);
    I getNew(String aPageName);
    String extractClassDescription(ClipboardPage aPage);
    String extractAdditionalInfo(ClipboardPage aPage);
  }
}
