/*
 * Declares a tracker of clipboard changes. Value, page and add/remove watches are overloaded for a
 * ClipboardProperty, a ClipboardPage or a page name. Start, stop, clear and discard calls manage
 * tracking. Changes come back as JSON Strings, some forms sorted and some resetting values. Enable
 * and disable pairs govern XSS encoding and path compression.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;

public interface IStreamChangeTracker
{
  public final static String VERSION = ModuleVersion.register("$Id: IStreamChangeTracker.java 0 2019-10-10 14:59:49Z - $");

  public final static String COPYRIGHT = "Copyright (c) 2011  Example Software Ltd.";

  /**
   * The two options are separate bits, so both fit in one options value: OPTION_FORMAT_VALUE |
   * OPTION_XSS_ENCODE is 3L.
   */
  public final static long   OPTION_FORMAT_VALUE = 1L;
  public final static long   OPTION_XSS_ENCODE   = 2L;

  public String getID();

  public boolean trackValueChanges(ClipboardProperty pPage, long options);

  public boolean trackValueChanges(String pPageName, long options);

  public boolean trackOnlyOnce(String pPageName, long options);

  public boolean trackOnlyOnce(ClipboardProperty pPage, long options);

  public boolean trackPageChanges(ClipboardProperty pPage, boolean includeSubPages, long options);

  /**
   * In this ClipboardPage overload the flag is named includeAllPropertiesOnSubPages; the other two
   * overloads name it includeSubPages.
   */
  public boolean trackPageChanges(ClipboardPage pPage, boolean includeAllPropertiesOnSubPages, long options);

  public boolean trackPageChanges(String pageName, boolean includeSubPages, long options);

  public boolean trackAddRemoveTo(ClipboardProperty pTargetPage);

  public boolean trackAddRemoveTo(ClipboardPage pTargetPage);

  public boolean trackAddRemoveTo(String sTargetPageName);

  public void removeWatch(ClipboardProperty pPage);

  public void removeWatch(ClipboardPage pPage);

  public void removeWatch(String pPageName);

  public void removeWatchesOnTopLevelPage(String pageName);

  public void startTracking();

  public void stopTracking();

  public void clearChangeList();

  public void clearWatchList();

  public void discardTracker();

  public boolean hasChanges();

  public String getChangesAsJSON();

  public String getChangesAsJSONUnSorted();

  public String getChangesAsJSON(boolean includeFormattedValues);

  public String getChangesAsJSONAndResetValues();

  public String getCurrentValuesAsJSON();

  @java.lang.Deprecated
  public void setIsProxyForRequestorChanges(boolean isForRequestorPage);

  public void setPropagateRequestorChangesToProxy(boolean isForRequestorPage);
  
  public void setAutoClearOnRead(boolean isAutoClear);

  public void disableXSSEncoding();

  public void enableXSSEncoding();
  
  public void disablePathCompression();

  public void enablePathCompression();
  
  public void mergeChanges(ClipboardPage mainPage, ClipboardPage changePage, List<String> listOfIgnorablePaths);

  public void setIsForRequestorPageTracking(boolean isForRequestorPage);

  @java.lang.Deprecated
  public void setConsumesProxyTracks(boolean isConsumer);

  /**
   * @deprecated
   */
  @java.lang.Deprecated
  public void setIsProxyFor(String portalThreadId);

  public void setPortalThreadName(String portalThreadId);

  /**
   * This method sits apart from the other JSON getters and combines the unsorted form with the
   * reset form.
   */
  public String getChangesAsJSONUnSortedAndResetValues();

}
