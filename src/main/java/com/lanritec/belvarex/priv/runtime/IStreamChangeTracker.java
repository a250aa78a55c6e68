package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;

/**
 * Tracks changes on a set of watched clipboard paths.
 * <!-- REGISTER_VERSION --><br>
 * $Id: IStreamChangeTracker.java 203691 2016-07-15 08:45:56Z $
 */
public interface IStreamChangeTracker
{

  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: IStreamChangeTracker.java 203691 2016-07-15 08:45:56Z DevUserH $");

  /** options for watch constructors: format result */
  public static final long OPTION_FORMAT_VALUE = 1L;
  /** options for watch constructors: XSS encode result */
  public static final long OPTION_XSS_ENCODE = 2L;

  /**
   * Returns the tracker's id. setIsProxyFor takes a tracker id of this kind.
   */
  public String getID();

  /**
   * options is a bit mask built from the OPTION_ constants. For example, 1L|2L = 3L asks for both
   * formatting and XSS encoding.
   */
  public boolean trackValueChanges(ClipboardProperty property, long options);

  /**
   * Same as the property form, but the property is given by name.
   */
  public boolean trackValueChanges(String propertyName, long options);

  /**
   * Tracks the property once only. options is the same bit mask.
   */
  public boolean trackOnlyOnce(String propertyName, long options);

  /**
   * Same as the by-name form, but takes the property object.
   */
  public boolean trackOnlyOnce(ClipboardProperty property, long options);

  /**
   * recursive decides whether nested pages are watched too.
   */
  public boolean trackPageChanges(ClipboardProperty page, boolean recursive, long options);

  /**
   * Same as above, but takes the page object.
   */
  public boolean trackPageChanges(ClipboardPage page, boolean recursive, long options);

  /**
   * Same as above, but the page is given by name.
   */
  public boolean trackPageChanges(String page, boolean recursive, long options);

  /**
   * Watches elements being added to or removed from the list property.
   */
  public boolean trackAddRemoveTo(ClipboardProperty property);

  /**
   * Same as above, but takes the list page.
   */
  public boolean trackAddRemoveTo(ClipboardPage listpage);

  /**
   * Same as above, but the page is given by name.
   */
  public boolean trackAddRemoveTo(String pageName);

  /**
   * Removes the watch set on this property.
   */
  public void removeWatch(ClipboardProperty property);

  /**
   * Removes the watch set on this page.
   */
  public void removeWatch(ClipboardPage page);

  /**
   * Removes the watch set on the named page.
   */
  public void removeWatch(String pageName);

  /**
   * Removes every watch under the named top-level page.
   */
  public void removeWatchesOnTopLevelPage(String pageName);

  /**
   * Starts tracking. stopTracking ends it.
   */
  public void startTracking();

  /**
   * Stops tracking that startTracking began.
   */
  public void stopTracking();

  /**
   * remove all changes in tracker.
   */
  public void clearChangeList();

  /** remove all watched values in tracker */
  public void clearWatchList();

  /**
   * discard the tracker
   */
  public void discardTracker();

  /** any tracked values changed? */
  public boolean hasChanges();

  /**
   * print changes as JSONObject string
   */
  public String getChangesAsJSON();

  /**
   * Like getChangesAsJSON, but the output is not sorted.
   */
  public String getChangesAsJSONUnSorted();

  /**
   * resetTrackerValues decides whether the tracked values are reset after reading.
   */
  public String getChangesAsJSON(boolean resetTrackerValues);

  /**
   * Reads the changes and resets the values, the same as passing true to the overload above.
   */
  public String getChangesAsJSONAndResetValues();

  /**
   * Returns the current watched values as JSON, not the changes.
   */
  public String getCurrentValuesAsJSON();

  /**
   * Deprecated. setPropagateRequestorChangesToProxy is the non-deprecated member on this topic.
   */
  @Deprecated
  public void setIsProxyForRequestorChanges(boolean proxy);

  /**
   * Controls whether requestor changes are passed on to the proxy.
   */
  public void setPropagateRequestorChangesToProxy(boolean propagate);

  /**
   * Sets whether changes are cleared when they are read.
   */
  public void setAutoClearOnRead(boolean autoClearOnGet);

  /** turn off XSS encoding */
  public void disableXSSEncoding();

  /** turn ON XSS encoding */
  public void enableXSSEncoding();

  /**
   * block path compression in label generation
   */
  public void disablePathCompression();

  /**
   * reactivate path compression in label generation
   */
  public void enablePathCompression();

  /**
   * Merge changes from source into target page properties as noted in paths collection
   */
  public void mergeChanges(ClipboardPage sourceData, ClipboardPage contentData, List<String> trackedPaths);

  /**
   * Marks this tracker as one that tracks requestor pages.
   */
  public void setIsForRequestorPageTracking(boolean isRequesterPageTrack);

  /**
   * Deprecated. Avoid it in new callers.
   */
  @Deprecated
  public void setConsumesProxyTracks(boolean consumesProxyPage);

  /**
   * Deprecated. It takes a tracker id of the kind getID returns.
   */
  @Deprecated
  public void setIsProxyFor(String trackerID);

  /**
   * Sets the portal thread name for this tracker.
   */
  public void setPortalThreadName(String portalName);

  /**
   * Unsorted output, with the values reset after reading.
   */
  public String getChangesAsJSONUnSortedAndResetValues();
}
