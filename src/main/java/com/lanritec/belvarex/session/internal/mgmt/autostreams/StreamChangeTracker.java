/*
 * Tracks clipboard changes on a thread so a client receives only what changed. Each tracker
 * registers watch elements for scalar values, for embedded changes under pages, lists and groups,
 * and for additions and removals. The static trackChangeForAjaxDrift matches each reported change
 * against every tracker's aggregate references and records ChangeElements; scalar watches keep a
 * baseline that is re-read and compared when changes are requested. getChangesAsJSON merges all of
 * this into one JSON object and can reset the baselines. The nested StreamChangeTrackerMap holds a
 * thread's trackers, the page and property filters that let change reporting return early, and the
 * optimizer.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonpCharacterEscapes;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.external.mgmt.autostreams.ISharedStreamChangeTracker;
import com.lanritec.belvarex.session.external.mgmt.autostreams.IWatchElement;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This class enables tracking of changes to data or page for automation.
 **/

public class StreamChangeTracker implements Serializable, IStreamChangeTracker {
  private static final String VERSION = ModuleVersion.register("$Id: StreamChangeTracker.java 203691 2016-07-15 08:45:56Z jdoe $");

  /**
   * oLog carries ordinary diagnostics, oLogDetails logs tracker creation and discard (with a stack
   * when MultiThreadHelper.gPrintStackTrace is set) and dumps watch lists, and oLogTracker logs
   * watch and change events for data pages only.
   */
  protected static final LogHelper oLog = new LogHelper(StreamChangeTracker.class);
  protected static final LogHelper oLogDetails = new LogHelper(StreamChangeTracker.class.getName() + ".details");
  protected static final LogHelper oLogTracker = new LogHelper(StreamChangeTracker.class.getName() + ".tracking");

  private static final long serialVersionUID = 124599932113589531L;

  /**
   * Sequence number issued by the owning map's getNextTrackerSequence; it is also the key under
   * which the map stores this tracker, and createJSONRootNodeForDifferentChangeType parses it with
   * Long.parseLong for the "ID" field, so it has to stay numeric.
   */
  final String mID;
  /**
   * Page name and window ID the tracker was created for; matchesKeyRef compares them when a caller
   * asks for an existing tracker by ID, and matchesKeyRefNotNull uses them to find stale trackers
   * to drop.
   */
  private final String mForPageName;
  private final String mForWindowID;

  /** The thread for which this instance of this listener is registered. */
  protected final String mThreadName;

  /**
   * Owning map shared by all trackers of the thread; registration, removal and filter refreshes
   * all go through it, and its optimizer and removed-element set are shared with the other
   * trackers.
   */
  private final StreamChangeTrackerMap mMap;

  /**
   * references of interest
   */
  final Map<String, WatchElement> mReferencesOfInterest;

  /**
   * scalars for optimized queries
   */
  final Map<String, WatchElement> mScalarsOfInterest;

  /**
   * scalar watch elements grouped by top page name
   */
  final Map<String, List<WatchElement>> mWatchElementsByPageName;

  /**
   * initial values of the watched elements
   */
  final Set<WatchElement> mInitialValues;

  /**
   * changes for scalars
   */
  Set mValueChanges;

  /**
   * embedded changes for lists and groups
   */
  final Set<String> mEmbeddedChanges;

  /**
   * add/remove changes for lists and groups
   */
  final Set<String> mAddDeleteChanges;

  /**
   * Compiled regular expressions for the top-level page names this tracker accepts; null means
   * every page is accepted (see isPageTracked).
   */
  private Set<Pattern> mPagesToTrack;

  /**
   * Transient runtime links that are not serialized; after deserialization they are null, which is
   * why several methods reload mThread from ThreadContainer and resetRequestorIfNull restores
   * mRequestor before use.
   */
  transient IPRThread mThread;
  transient IPRRequestor mRequestor;
  /**
   * One-entry cache of the last page resolved by name in getValueOfReference and
   * getAggregateValues, so a batch of reads on the same page looks it up once; clearLookasidePage
   * empties it before and after each batch.
   */
  transient String mLookasidePageName;
  transient ClipboardPage mLookasidePage;

  /**
   * When false, trackChangeForAjaxDrift skips this tracker entirely; startTracking and
   * stopTracking toggle it and discardTracker clears it.
   */
  private boolean mIsTracking = true;

  /** Indicates if to encode the values for xss */
  private boolean mIsXSSEncoded = false;

  /** Use path compression */
  protected boolean mUsePathCompression = true;

  /** Propagate changes if any, to proxy tracker. */
  protected boolean mPropagateRequestorChanges = true;

  /**
   * When true, reading changes with aResetRequestorScopeValues set also empties the embedded and
   * add/remove change sets (see appendPagesNode and appendAddRemoveNode).
   */
  private boolean mIsAutoClear = false;

  /** This is a flag which will alow us to invalidate changes to Embedded and scalar overwritten
   * lists and pages when the fod specifies a change to the list/page itself ( ie group or list or
   * page change )
   * */
  boolean mIsForRequestorPageTracking;

  /**
   * References of lists and pages that were added, deleted or overwritten while
   * mIsForRequestorPageTracking is set; isInvalidatedList drops later changes under these prefixes
   * and overrideListChanges copies these properties wholesale.
   */
  final Set<String> mOverRideChanges;

  /**
   * Every add/delete ChangeElement recorded while tracking the requestor page;
   * mergeAddDeleteChanges replays the deletions and getChangeFrame exposes them.
   */
  final Set<ChangeElement> mAddDeleteChangeElements;

  /**
   * Time of the last reset of the change lists
   */
  Date mLastResetTime;

  /**
   * List of elements which were removed and need removed to be reported
   */
  Set<WatchElement> mRemovedElements;

  /**
   * Key under which requestor-scoped scalars are grouped in the requestor's shared tracker info;
   * setPortalThreadName rejects blank values.
   */
  String mPortalThreadName = "STANDARD";
  private static final String DELETE = "delete";
  /**
   * A distinct instance compared with ==, not by content, so it marks "the value vanished" apart
   * from any string actually read from the clipboard; getScalarChanges and clearChangeList convert
   * it back to null.
   */
  private static final String NULL_STRING = new String();
  @SuppressWarnings("rawtypes")
  private static final Map NULL_MAP = Collections.unmodifiableMap(new HashMap(0));

  protected final static Pattern gSplitAtDot = Pattern.compile("\\.");

  /**
   * Empty array passed to List.toArray so segment lists become String[] of the right size.
   */
  protected final static String[] oString = new String[0];

  /**
   * Single mapper shared by all trackers; getJSONString briefly swaps its factory's character
   * escapes and restores them afterwards.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Supplies the flags that switch the PAL counters and timers on, and the stat finders used to
   * locate those counters.
   */
  private static StreamChangeTrackerUtils mTrackerUtils = StreamChangeTrackerUtils.getInstance();

  /**
   * Lifetime of the page a watch belongs to: Thread pages are private to this thread, Requestor
   * and Node pages are shared and are also registered with the requestor's shared tracker info.
   */
  protected enum PageScope {
    Node, Requestor, Thread
  }

  /**
   * Takes its ID from the map, so the map must exist before construction; the tracker is not
   * registered here, and callers put it in the map themselves.
   */
  public StreamChangeTracker(StreamChangeTrackerMap aMap, IPRThread aThread, String aPageName, String aWindowID, Set aPagesToTrack) {
    mThread = aThread;
    mRequestor = mThread.getRequestor();
    mID = aMap.getNextTrackerSequence();

    mForPageName = aPageName;
    mForWindowID = aWindowID;
    mThreadName = mThread.getName();
    mMap = aMap;

    mReferencesOfInterest = new HashMap<>();
    mScalarsOfInterest = new HashMap<>();
    mWatchElementsByPageName = new HashMap<>();
    mInitialValues = new HashSet<>();
    mValueChanges = new HashSet();
    mEmbeddedChanges = new HashSet<>();
    mAddDeleteChanges = new HashSet<>();

    mAddDeleteChangeElements = new HashSet<>();
    mOverRideChanges = new HashSet<>();

    mLastResetTime = new Date();

    // Each non-blank name is compiled as a regular expression; blank names are skipped, so a set
    // holding only blanks yields an empty, non-null filter that rejects every page, while a null
    // set leaves the filter null and accepts every page.
    if (aPagesToTrack != null) {
      mPagesToTrack = new HashSet<Pattern>();
      Iterator pageIter = aPagesToTrack.iterator();
      String pageName = null;
      while (pageIter.hasNext()) {
        pageName = (String) pageIter.next();
        if (!StringUtils.isBlank(pageName)) {
          mPagesToTrack.add(Pattern.compile(pageName));
        }
      }
    }

    // Logs at warn level with an optional stack so the place that creates trackers can be found
    // when too many accumulate.
    if (oLogDetails.isWarnEnabled()) {
      oLogDetails.warn("A new tracker is being created " + mID + ":" + mThreadName, MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
    }
  }

  IPRRequestor getRequestor() {
    return mRequestor;
  }

  /**
   * Always creates and registers a new tracker, configured for requestor-page tracking: no
   * propagation to the requestor's shared info, no auto clear, override recording on, and both
   * add/remove and embedded-change watches on the given page.
   */
  @Deprecated
  public static StreamChangeTracker getChangeTrackerForRequestorPage(IPRThread aThread, ClipboardPage localPage) {
    StreamChangeTracker tracker = null;

    StreamChangeTrackerMap map = ((PRThreadImpl) aThread).getStreamChangeTrackerMap(true);
    tracker = new StreamChangeTracker(map, aThread, "pxRequestor", "pxRequestor", null);
    map.put(aThread, tracker.getID(), tracker);

    tracker.setPropagateRequestorChangesToProxy(false);
    tracker.setAutoClearOnRead(false);
    tracker.setIsForRequestorPageTracking(true);
    tracker.trackAddRemoveTo(localPage);
    tracker.trackPageChanges(localPage, true, 0);
    return tracker;
  }

  /**
   * Returns the live list of scalar watches indexed under the top page name, or null when none
   * exist; callers must not keep it across removals.
   */
  List<WatchElement> getWatchElementsForPage(String pageName) {
    return mWatchElementsByPageName.get(pageName);
  }

  /**
   * True only when the page has a non-empty list in the per-page index;
   * removeFromWatchElementsByPage deletes empty lists, so absence and emptiness are both handled.
   */
  boolean doesPageHaveTrackedElements(String pageName) {
    return mWatchElementsByPageName.get(pageName) != null ? !mWatchElementsByPageName.get(pageName).isEmpty() : false;
  }

  /**
   * Factory method for getting an instance of StreamChangeTracker.
   *
   * @param aThread
   *          The managing thread.
   * @param aID
   *          The ID of an existing instance of StreamChangeTracker, or initial code to be
   *          assigned to the a new instance.
   * @return a StreamChangeTracker.
   */

  public static StreamChangeTracker getChangeTrackerFor(IPRThread aThread, String aID) {
    // Same as the full factory with no page name, window ID or page filter.
    return getChangeTrackerFor(aThread, aID, null, null);
  }

  /**
   * Factory method for getting an instance of StreamChangeTracker with optimized tracking of
   * subscriptions based on pages being changed. Using this overloaded method avoids unnecessary
   * computation for changes in pages that are not part of the application.
   *
   * @param thread
   *          The managing thread.
   * @param id
   *          The ID of an existing instance of StreamChangeTracker, or initial code to be
   *          assigned
   * @param pagesToTrack
   *          This contains a set of patterns of the page names for which the streams need to be
   *          tracked.
   * @return a StreamChangeTracker.
   */
  public static StreamChangeTracker getChangeTrackerFor(IPRThread thread, String id, Set pagesToTrack) {
    // Same as the full factory with no page name or window ID, so any existing tracker with the
    // given ID matches.
    return getChangeTrackerFor(thread, id, null, null, pagesToTrack);
  }

  /**
   * Factory method for getting an instance of StreamChangeTracker.
   *
   * @param thread
   *          The managing thread.
   * @param id
   *          The ID of an existing instance of StreamChangeTracker, or initial code to be
   *          assigned
   *          to the a new instance.
   * @param pageName
   *          Used in determining validity of a given stream tracker.
   * @param windowID
   *          Used in determining validity of a given stream tracker.
   * @return a StreamChangeTracker.
   */

  public static StreamChangeTracker getChangeTrackerFor(IPRThread thread, String id, String pageName, String windowID) {
    // Same as the full factory without a page filter.
    return getChangeTrackerFor(thread, id, pageName, windowID, null);
  }

  /**
   * Factory method for getting an instance of StreamChangeTracker with optimized tracking of
   * subscriptions based on pages being changed. Using this overloaded method avoids unnecessary
   * computation for changes in pages that are not part of the application.
   *
   * @param thread
   *          The managing thread.
   * @param id
   *          The ID of an existing instance of StreamChangeTracker, or initial code to be
   *          assigned
   * @param pageName
   *          Used in determining validity of a given stream tracker.
   * @param windowID
   *          Used in determining validity of a given stream tracker.
   * @param pagesToTrack
   *          This contains a set of patterns of the page names for which the streams need to be
   *          tracked.
   * @return a StreamChangeTracker.
   */
  public static StreamChangeTracker getChangeTrackerFor(IPRThread thread, String id, String pageName, String windowID, Set pagesToTrack) {
    // With a non-empty ID the existing tracker is reused only when its page name and window ID
    // match, a null on either side counting as a match; without an ID, trackers for the same page
    // are discarded first. A new tracker is created and registered whenever none was reused,
    // including when the ID was unknown.
    StreamChangeTracker tracker = null;
    StreamChangeTrackerMap map = ((PRThreadImpl) thread).getStreamChangeTrackerMap(true);

    if (id != null && id.length() > 0) {
      tracker = map.get(id);
      if (tracker != null && !tracker.matchesKeyRef(pageName, windowID)) {
        tracker = null;
      }
    } else {
      // Without an ID the caller starts afresh, so a tracker left over for the same page and
      // window would otherwise linger and keep matching changes.
      map.removeStaleTracker(thread, pageName, windowID);
    }
    if (tracker == null) {
      tracker = new StreamChangeTracker(map, thread, pageName, windowID, pagesToTrack);
      map.put(thread, tracker.getID(), tracker);
    }
    return tracker;
  }

  /**
   * Lookup only: returns null rather than creating a tracker when the ID is empty, unknown or
   * registered for another page or window.
   */
  static StreamChangeTracker getChangeTrackerIfExists(IPRThread thread, String id, String pageName, String windowID) {
    StreamChangeTracker tracker = null;

    StreamChangeTrackerMap map = ((PRThreadImpl) thread).getStreamChangeTrackerMap(true);

    if (id != null && id.length() > 0) {
      tracker = map.get(id);
      if (tracker != null && !tracker.matchesKeyRef(pageName, windowID)) {
        tracker = null;
      }
    }
    return tracker;
  }

  /**
   * Cheap pre-check clipboard code can call before building change details: false when the thread
   * has no trackers, when the object is the class property, when it has no top-level page for the
   * given prefix, or when its top page holds no aggregate watches. A null object passes.
   */
  public static boolean maybeTrackChangeForAjaxDrift(ClipboardObject aObject) {
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if (thread == null) {
      return false;
    }
    StreamChangeTrackerMap map = thread.getStreamChangeTrackerMap(false);

    if (map == null || map.isEmpty()) {
      return false;
    }

    if (aObject != null) {

      if (aObject instanceof ClipboardProperty) {
        ClipboardProperty theProperty = (ClipboardProperty) aObject;
        String name = theProperty.getName();
        if ("pxObjClass".equals(name)) {
          return false;
        }
      }

      ClipboardPage topLevelPage = aObject.getTopLevelPage("Code-");
      if (topLevelPage == null) {
        return false;
      }
      String topPageName = aObject.getTopLevelPage().getName();
      if (!map.mPagesOfInterest.contains(topPageName)) {
        return false;
      }
    }

    return true;
  }

  /**
   * This method recieves reports of potential changes to the the clipboard. For performance
   * it returns early when the thread has no trackers or when the change cannot be of interest
   * to any of them. Otherwise this method enumerates each of the references being
   * tracked to see if any match the change being reported. When a match is found the tracker
   * records the change as a value change, an addition or a deletion.
   *
   *
   * @param aProperty
   *          The property that changed
   * @param aPropName
   *          Can be specified if the property reference is in text format and not as a
   *          ClipboardProperty object.
   * @param aOldValue
   *          The old value of the property (only specified when the ClipboardProperty is
   *          string)
   * @param aNewValue
   *          The new value of the property (only specified when the ClipboardProperty is
   *          string)
   * @param aParentPage
   *          The page containing the property
   * @param aParentProperty
   *          The property containing the changed property
   */
  @SuppressWarnings("deprecation")
  public static void trackChangeForAjaxDrift(ClipboardProperty aProperty, String aPropName, String aOldValue, String aNewValue, ClipboardPage aParentPage,
      ClipboardProperty aParentProperty, List<ReferenceAndContext> aAllRefsBeforeDeletion, boolean isAddRemove) {
    // Runs on the thread that made the change, so it reads that thread's tracker map; with no
    // thread or no trackers there is nothing to record.
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if (thread == null) {
      return;
    }
    StreamChangeTrackerMap map = thread.getStreamChangeTrackerMap(false);

    if (map == null || map.isEmpty()) {
      return;
    }

    // PAL is fetched only when counters are enabled; the finally block checks the same flag before
    // using it.
    IPAL pal = mTrackerUtils.shouldEnableChangeTrackingCounters() ? (IPAL) thread.getPAL() : null;

    int numRemoved = 0;
    try {

      String propName = null;
      boolean propNameChecked = false;

      ClipboardPropertyAPI theProperty = (ClipboardPropertyAPI) aProperty;
      if (theProperty != null) {
        propName = theProperty.getName();
        // The optimizer sees every change by property name before any filtering, so fetchValue can
        // later tell whether a scalar with that name might have changed since the last reset.
        map.mOptimizer.registerChange(propName, isAddRemove);
        // When every registered aggregate watch is scalar, a property whose name is not watched
        // cannot matter; group elements are let through because their own name is the group
        // subscript, not the group's property name (see getReferenceStrings).
        if (map.mOnlyScalarRefs && !StringUtils.isBlank(propName)) {
          if (!map.mPropertiesOfInterest.contains(propName)) {
            if (!(theProperty.isGroupElement())) {
              return;
            }
          } else {
            propNameChecked = true;
          }
        }

        if ("pxObjClass".equals(propName)) {
          return;
        }

        // An old value without a new one means the caller did not supply it; for a string property
        // the current value is read so the comparison below is meaningful. A failure here is
        // logged and leaves the new value null.
        if (aOldValue != null && aNewValue == null && theProperty.checkMode() == 's') {
          try {
            aNewValue = theProperty.getStringValue(true);
          } catch (WrongModeException e) {
            if (oLog.isInfoEnabled()) {
              oLog.info(" Cannot get original value (WrongModeException) for property : " + propName, e);
            }
          }
        }
        if (aParentPage == null) {
          aParentPage = theProperty.getParentPage();
        }
      } else if (aPropName != null) {
        propName = aPropName;
        map.mOptimizer.registerChange(propName, isAddRemove);
        if (map.mOnlyScalarRefs) {
          if (!map.mPropertiesOfInterest.contains(propName)) {
            return;
          } else {
            propNameChecked = true;
          }
        }

        if ("pxObjClass".equals(propName)) {
          return;
        }
        // Names not starting with a Unicode identifier character, or empty names, cannot be
        // matched by any watch reference.
        if (propName.length() < 1 || !Character.isUnicodeIdentifierStart(propName.charAt(0))) {
          return;
        }

      }

      // A reported change whose new value equals the old one is not a change; when aOldValue is
      // null this test is skipped and a null aNewValue later signals an addition or deletion.
      if (aOldValue != null) {
        if (aOldValue.equals(aNewValue)) {
          return;
        }
      }

      if (aParentPage == null) {
        return;
      }
      // Only changes under top-level pages that some aggregate watch lives on are of interest; the
      // set is kept by the map's refreshElement.
      String topPageName = aParentPage.getTopLevelPage().getName();

      if (!map.mPagesOfInterest.contains(topPageName)) {
        return;
      }

      String fullReference = null;
      String[] splitRef = null;
      boolean splitCreated = false;
      if (theProperty != null) {
        // On deletion the property is detached, so its path is rebuilt from the reference captured
        // before deletion: when both its top page and parent page are embedded, the prefix comes
        // from walking up the parent page's parent property and the captured reference is appended
        // directly; otherwise the top page name is prefixed to it.
        if (aAllRefsBeforeDeletion != null && !aAllRefsBeforeDeletion.isEmpty()) {
          ReferenceAndContext rac = aAllRefsBeforeDeletion.get(0);
          if (rac != null && rac.mReference != null) {
            try {
              if (rac.mTopLevelPage != null && rac.mTopLevelPage.getParentPage() != null && rac.mParentPage != null && rac.mParentPage.getParentPage() != null) {
                ClipboardProperty theProp = rac.mParentPage.getParentProperty();
                if (theProp != null) {
                  StringBuilder aFullRef = new StringBuilder(512);
                  List<String> segments = new ArrayList<String>();
                  boolean isValid = getReferenceStrings(theProp, null, aFullRef, segments).length() > 0;
                  if (isValid) {
                    aFullRef.append(rac.mReference.toString());
                    fullReference = aFullRef.toString();
                    splitRef = segments.toArray(oString);
                    splitCreated = true;
                  }
                }
              }
            } catch (Throwable ex) {
              oLog.error("Exception while evaluating refernce of topLevelPage", ex);
            }
            if (fullReference == null) {
              fullReference = rac.mReference.toString();
              if (fullReference != null) {
                fullReference = topPageName + fullReference;
              }
            }
          }
        }
        // Normal case: walk the property and its parents to build the dotted path and its segments
        // in one pass; an empty top page name means the property is detached and nothing can
        // match.
        if (fullReference == null) {
          StringBuilder aFullRef = new StringBuilder(512);
          List<String> segments = new ArrayList<String>();
          boolean isValid = getReferenceStrings(theProperty, aParentProperty, aFullRef, segments).length() > 0;
          if (!isValid) {
            oLog.debug("Abandon property tracking check (unable to resolve reference)");
            return;
          }
          fullReference = aFullRef.toString();
          splitRef = segments.toArray(oString);
          splitCreated = true;
        }
        // For a non-deletion report without a new value, a string property's current value is read
        // so the change is classified as a value change rather than an addition.
        if (aNewValue == null && aAllRefsBeforeDeletion == null) {
          if (theProperty.checkMode() == 's') {
            aNewValue = theProperty.getStringValue(true);
          }
        }
      } else if (aPropName != null && aParentPage != null) {
        StringBuilder aFullRef = new StringBuilder(512);
        List<String> segments = new ArrayList<String>();
        boolean isValid = getReferenceStrings(aPropName, aParentPage, aFullRef, segments).length() > 0;
        if (!isValid) {
          oLog.debug("Abandon property tracking check (unable to resolve reference)");
          return;
        }
        fullReference = aFullRef.toString();
        splitRef = segments.toArray(oString);
        splitCreated = true;
      }
      if (fullReference == null) {
        return;
      }

      boolean interestingProperty = false;
      // Decides whether any segment after the top page names a watched property; subscripts are
      // stripped first, so "Items(3)" is looked up as "Items". In scalar-only mode just the last
      // segment is checked, since earlier ones were vetted by name above.
      if (!propNameChecked) {
        if (!splitCreated) {
          splitRef = gSplitAtDot.split(fullReference, 0);
          splitCreated = true;
        }

        if (splitRef.length > 1) {
          if ("pxObjClass".equals(splitRef[splitRef.length - 1])) {
            return;
          }
          int startAt = map.mOnlyScalarRefs ? splitRef.length - 1 : 1;

          if (startAt > 0) {
            for (int ipos = startAt; ipos < splitRef.length; ++ipos) {
              String sref = splitRef[ipos];
              int idx = sref.indexOf('(');
              if (idx > 0) {
                sref = sref.substring(0, idx);
              }
              if (map.mPropertiesOfInterest.contains(sref)) {
                interestingProperty = true;
                break;
              }
            }
          }

          // An uninteresting property is still processed on a multi-thread requestor; elsewhere it
          // ends here.
          if (!interestingProperty && !thread.getRequestor().isMultiThreadRequestor()) {
            return;
          }
        }
      }

      boolean isAddition = false;
      boolean isDeletion = false;
      boolean isValueChange = false;
      String changeType = null;
      // Classification: with neither value present, a deletion is assumed when pre-deletion
      // references were given or only a name was reported, an addition when a property object
      // arrived without a parent property, and anything else is ignored; any non-null value makes
      // it a value change.
      if (aOldValue == null && aNewValue == null) {
        if (aAllRefsBeforeDeletion != null) {
          isDeletion = true;
          changeType = " delete ";
        } else if (aNewValue == null && aPropName != null) {
          isDeletion = true;
          changeType = " delete ";
        } else {
          if (aNewValue == null && aParentProperty == null) {
            isAddition = true;
            changeType = " add ";
          } else {
            return;
          }
        }

      } else {
        isValueChange = true;
        changeType = " change ";
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug("Tracking" + changeType + "for " + fullReference);
      }


      for (StreamChangeTracker tracker : map.getTrackers()) {
        // Only trackers for requestor-page tracking see changes that the segment scan above did
        // not mark interesting.
        if (!tracker.mIsForRequestorPageTracking && !interestingProperty) {
          continue;
        }
        if (!tracker.mIsTracking) {
          continue;
        }
        String id = tracker.getID();
        Iterator<WatchElement> itr = tracker.mReferencesOfInterest.values().iterator();
        while (itr.hasNext()) {
          WatchElement element = itr.next();
          // Watches flagged deleted by removeWatchOnDeletedPage are pruned lazily here; the count
          // is subtracted from the PAL watch counter in the finally block.
          if (element.mIsDeleted) {
              itr.remove();
              ++numRemoved;
              continue;
          }

          boolean isAddedValueChange = false;
          String addedValueChange = null;
          String addedValueReference = null;
          String[] addedValueSplitRef = null;

          boolean addChange = false;
          int debugMessage = 0;

          // Three ways to match: the change path equals the watch path; the watch has wildcard
          // segments and is compared segment by segment; or the change path starts with the watch
          // path, that is, it lies inside the watched page, list or group.
          if (fullReference.equals(element.getReferenceFull())) {
            addChange = true;
            debugMessage = 1;

          } else if (element.mLeadingPartialRef != null) {
            boolean isChange = false;
            if (!splitCreated) {
              splitRef = gSplitAtDot.split(fullReference, 0);
              splitCreated = true;
            }

            if (splitRef.length >= 1) {
              boolean matchedWildElement = false;
              boolean isMatch = true;
              int idx = 0;
              // Fixed segments must be equal; a wildcard segment matches by prefix or, when the
              // change adds a whole list or group, by equality with the wildcard segment minus its
              // last character. A change path longer than the watch matches once all watch
              // segments agree.
              for (String sref : element.mSplitRef) {
                if (idx < splitRef.length) {
                  boolean isPropertyListOrGroup = theProperty != null && (theProperty.isList() || theProperty.isGroup());
                  if (element.mSplitRefIsWild[idx]) {
                    if (splitRef[idx].startsWith(sref) || isAddition && isPropertyListOrGroup && splitRef[idx].equals(sref.substring(0, sref.length() - 1))) {
                      matchedWildElement = true;
                    } else {
                      isMatch = false;
                      break;
                    }
                  } else if (!splitRef[idx].equals(sref)) {
                    isMatch = false;
                    break;
                  }
                } else {
                  // The change path ended before the watch did, so it matches only if some
                  // wildcard segment matched. If an added page lands exactly one level above the
                  // watch's last segment of a value-tracking watch, that segment is read from the
                  // new page and reported as a value change.
                  isChange = false;
                  isMatch = matchedWildElement;

                  boolean canTrackValueWildElement = isAddition && element.mTrackValues &&
                                                     (idx == element.mSplitRef.length - 1);
                  boolean isPropPage = theProperty != null && theProperty.isPage();


                  if (isMatch && canTrackValueWildElement && isPropPage) {
                    ClipboardPage page = theProperty.getPageValue();
                    if (page != null) {
                      addedValueChange = page.getStringIfPresent(element.mSplitRef[idx], true);
                      if (addedValueChange != null) {
                        isAddedValueChange = true;
                        addedValueReference = fullReference + '.' + element.mSplitRef[idx];
                        // Builds the split path of the reported value: the change's own leading
                        // segments, then the watch's remaining ones. With a 2-segment change and a
                        // 3-segment watch, idx is 2, so 2 change segments and 1 watch segment are
                        // copied.
                        addedValueSplitRef = new String[element.mSplitRef.length];
                        System.arraycopy(splitRef, 0, addedValueSplitRef, 0, idx);
                        System.arraycopy(element.mSplitRef, idx, addedValueSplitRef, idx, element.mSplitRef.length - idx);
                        isMatch = true;
                        if (oLog.isDebugEnabled()) {
                          oLog.debug(id + " Addition and report as change: " + fullReference);
                        }
                      }
                    }
                  }
                  break;
                }
                ++idx;
              }
              isChange = isMatch;
            }
            if (isChange) {
              addChange = true;
              debugMessage = 2;

            }
          } else if (fullReference.startsWith(element.getReferenceFull())) {
            addChange = true;
            debugMessage = 3;
          }
          if (addChange) {
            // For add/delete watches, an addition or deletion counts only at the watch's own depth
            // and only for a list or group property, or for a list element whose last segment ends
            // with ")"; otherwise both flags are cleared, so only embedded or value tracking can
            // still record it.
            if (element.mSplitRef != null && element.mTrackAddDelete && (isAddition || isDeletion)) {
              boolean considerReference = true;
              if (splitRef.length != element.mSplitRef.length) {
                considerReference = false;
              } else {
                char mode = theProperty.getMode();
                if (mode != 'l' && mode != 'g') {
                  if (mode != 'L' && mode != 'G') {
                    if (!splitRef[splitRef.length - 1].endsWith(")")) {
                      considerReference = false;
                    }

                  } else {
                    // total override of list or page at the current path
                    considerReference = true;
                  }

                } else {
                  // add/delete of list or page at the current path
                  considerReference = true;
                }
              }

              if (!considerReference) {
                isDeletion = isAddition = false;
              }
            }

            boolean isEmbeddedValueChange = isValueChange && element.mTrackEmbedded;
            // Java binds | tighter than &&, so this is (isDeletion or isAddition) and the watch
            // tracks add/delete.
            boolean isAddDeleteElementChange = isDeletion | isAddition && element.mTrackAddDelete;
            boolean isAddTrackValueChange = (isValueChange || isAddedValueChange) && element.mTrackValues;
            // A match that none of the watch's enabled tracking kinds cares about records nothing.
            if (!isEmbeddedValueChange && !isAddDeleteElementChange && !isAddTrackValueChange) {
              continue;
            }
            // An addition counts as a list when the added property is itself a list; a deletion
            // when the removed property sits inside a list (see isPropertyAListElement).
            boolean tempIsmList = false;
            if (isAddition) {
              tempIsmList = theProperty != null ? theProperty.isList() : false;
            } else if (isDeletion) {
              tempIsmList = isPropertyAListElement(theProperty);
            }

            // When a page addition was turned into a value change above, the change is filed under
            // the composed value reference instead of the page's path.
            String refForChangeElement = isAddedValueChange ? addedValueReference : fullReference;

            // After a requestor-page tracker has recorded an override of a list or page, changes
            // beneath it are redundant because the whole property is copied by
            // overrideListChanges.
            if (isInvalidatedList(tracker, refForChangeElement)) {
              continue;
            }

            ChangeElement change = new ChangeElement(refForChangeElement, element.mScope);
            change.mIsList = tempIsmList;
            change.mIsPage = theProperty != null ? theProperty.isPage() : false;
            change.mHasElementChange = isValueChange && element.mTrackEmbedded;
            change.mHasAddDelete = (isDeletion || isAddition) && element.mTrackAddDelete;
            change.addOrDelete = isDeletion ? "delete" : (isAddition ? "add" : "");
            change.mSplitRef = isAddedValueChange ? addedValueSplitRef : splitRef;
            if ((isValueChange || isAddedValueChange) && element.mTrackValues) {
              change.mNewValue = isAddedValueChange ? addedValueChange : aNewValue;
              change.mHasValueChange = true;
            }
            // The watch element files the change; it keeps the element's scope and, for value
            // changes, the new value.
            element.addChange(change);

            if (oLog.isDebugEnabled()) {
              String elementValue = " ElementValue? ";
              String addDel = " Add/Del? ";
              String aNew = " New: ";
              if (debugMessage == 1) {
                oLog.debug(id + " AJAX Change Exact - " + element.getReferenceFull() + elementValue + change.mHasElementChange + addDel + change.mHasAddDelete);
                if (change.mHasValueChange) {
                  oLog.debug(id + " AJAX Change Exact - " + element.getReferenceFull() + " Value? " + change.mHasValueChange + aNew + change.mNewValue);
                }
              } else if (debugMessage == 2) {
                oLog.debug(id + " AJAX Change Wild - " + element.getReferenceFull() + elementValue + change.mHasElementChange + addDel + change.mHasAddDelete);
                if (change.mHasValueChange) {
                  oLog.debug(id + " AJAX Change Wild - " + element.getReferenceFull() + " Value? " + change.mHasValueChange + aNew + change.mNewValue);
                }
              } else if (debugMessage == 3) {
                oLog.debug(id + " AJAX Change Leading - " + element.getReferenceFull() + elementValue + change.mHasElementChange + addDel + change.mHasAddDelete);
              }
            }

          }
        }

      }

    } finally {
      // Watches pruned in the loop are subtracted from the shared watch count even when a filter
      // returned early.
      if (numRemoved > 0 && mTrackerUtils.shouldEnableChangeTrackingCounters()) {
          ((PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount())).add(-numRemoved);
      }
    }
  }

  /**
   * This method returns true for either of two cases - 1) the clipboardproperty is an element of
   * another list 2) the clipboardproperty is an element of page which is singular in nature but is
   * a
   * part of list at the peer level.
   * @param theProperty contains the clipboardproperty which needs to be checked
   */
  private static boolean isPropertyAListElement(ClipboardPropertyAPI theProperty) {
    // True for a property whose parent is a list property, or that reports itself as a list
    // element; false for null.
    return (theProperty != null && (theProperty.getParent() != null && theProperty.getParent() instanceof ClipboardProperty)
                                   && ((ClipboardProperty) (theProperty.getParent())).isList() || theProperty != null && theProperty.isListElement());
  }

  /**
   * This method returns true if an StreamChangeTracker object with flag mIsForRequestorPageTracking
   * set to true has already over ridden a certain list with add/delete/overWrite ops.
   * @param tracker The tracker which contains the lists which have been invalidated, because of an add/delete op
   * @param refForChangeElement Contains an reference which is to be checked
   */
  private static boolean isInvalidatedList(StreamChangeTracker tracker, String refForChangeElement) {

    // Only requestor-page trackers record overrides; a reference is invalidated when it starts
    // with any recorded override path, so "P.L" also covers "P.L(2).X".
    if (tracker.mIsForRequestorPageTracking) {
      for (String curr : tracker.mOverRideChanges) {

        if (refForChangeElement.startsWith(curr)) {
          return true;
        }
      }
    }

    return false;

  }

  /**
   * This method compares two references which may contain multidimensional indices. The function
   * performs a numeric comparison of index values instead of lexicographical comparison.
   *
   * @param reference
   *          contains a valid reference string
   * @param aOther
   *          contains another reference to compare with
   */
  public static int compareReferences(String reference, String aOther) {
    // Compares the base names before the first "(" and, when equal, the first subscripts as
    // integers, so "L(10)" sorts after "L(9)" (10 - 9 = 1) instead of before it as plain string
    // order would give. Equal subscripts recurse on the text after the first ")"; non-numeric
    // subscripts and all other cases fall back to String.compareTo.
    int beginIndex1 = reference.indexOf('(');
    int beginIndex2 = aOther.indexOf('(');

    if (beginIndex1 > -1 && beginIndex2 > -1) {
      String baseString1 = reference.substring(0, beginIndex1);
      String baseString2 = aOther.substring(0, beginIndex2);

      if (baseString1.equals(baseString2)) {
        int endIndex1 = reference.indexOf(')');
        int endIndex2 = aOther.indexOf(')');

        String listIndex1 = reference.substring(beginIndex1 + 1, endIndex1);
        String listIndex2 = aOther.substring(beginIndex2 + 1, endIndex2);
        try {
          int intIndex1 = Integer.valueOf(listIndex1);
          int intIndex2 = Integer.valueOf(listIndex2);
          int result = intIndex1 - intIndex2;
          if (result != 0) {
            return result;
          }
          // If either reference ends right after its subscript there is nothing further to compare
          // numerically, and the plain string comparison below decides.
          if (reference.length() == (endIndex1 + 1) || aOther.length() == (endIndex2 + 1)) {
           // nothing to do
          } else {
            String substring3 = reference.substring(endIndex1 + 1);
            String substring4 = aOther.substring(endIndex2 + 1);
            return compareReferences(substring3, substring4);
          }
        } catch (NumberFormatException e) {
          // This is not a list.
        }

      }
    }

    return reference.compareTo(aOther);
  }

  /**
   * Compare two nullable strings, first need not be nonnull.
   **/
  boolean matchesKeyRef(String aPageName, String aWindowID) {
    // A null on either side matches anything, so a tracker created without page or window matches
    // every request, and a request without them matches every tracker.
    return equalOrNull(mForPageName, aPageName) && equalOrNull(mForWindowID, aWindowID);
  }

  private boolean equalOrNull(String first, String second) {
    if (first == second) {
      return true;
    }
    if (first == null || second == null) {
      return true;
    }
    if (first.equals(second)) {
      return true;
    }
    return false;
  }

  /**
   * Compare two nullable strings, first need not be nonnull.
   **/
  boolean matchesKeyRefNotNull(String aPageName, String aWindowID) {
    // Stricter variant for removing stale trackers: the page name must match exactly, null only
    // matching null, while the window ID is still lenient.
    return equalOrNotNull(mForPageName, aPageName) && equalOrNull(mForWindowID, aWindowID);
  }

  private boolean equalOrNotNull(String first, String second) {
    if (first == second) {
      return true;
    }
    if (first == null && second != null) {
      return false;
    }
    if (first != null && second == null) {
      return false;
    }
    if (first.equals(second)) {
      return true;
    }
    return false;
  }

  /**
   * Builds a watch element and registers it, or returns the one already registered for the same
   * full reference so that repeated track calls share one element. Scalars go to the hash map used
   * for re-reading values, aggregates to the list scanned by trackChangeForAjaxDrift; null is
   * returned for untracked or unresolved pages.
   */
  private WatchElement getNewElement(Object aProp, boolean aIsScalar, boolean aForListAddRemove) {
    WatchElement element = constructWatchElement(aProp, aForListAddRemove);

    if (element == null) {
      return null;
    }
    // A missing or symbolic top page name means the reference cannot be resolved to a real page,
    // so nothing is watched.
    if (element.mTopPageName == null || element.mTopPageName.length() == 0 || BasicReference.symbolicPageName(element.mTopPageName)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug(mID + ":" + mThreadName + " Unable to AJAX track property (problem constructing reference): " + element.getReferenceFull());
      }
      element = null;
    } else {
      WatchElement existingElement = null;
      // Scalars with wildcard segments in the middle cannot be read by one reference, so they are
      // handled with the aggregates.
      if (aIsScalar && !element.mIntermediateWildSegments) {
        // Use hash map for speed if possible
        existingElement = mScalarsOfInterest.get(element.getReferenceFull());
        if (existingElement == null) {
          mScalarsOfInterest.put(element.getReferenceFull(), element);
          // Only references without subscripts feed the optimizer's property list; it is keyed by
          // the split segments.
          if (element.getReferenceFull().indexOf('(') < 0) {
            mMap.mOptimizer.addPropertiesToTrack(element.mSplitRef);
          }
          addToWatchElementsByPage(element);
          if (oLog.isDebugEnabled()) {
            oLog.debug(mID + ":" + mThreadName + " AJAX Tracking scalar " + element.mScope + " Value - " + element.getReferenceFull());
          }
        } else {
          // Registering the same reference with another scope keeps the first element and logs the
          // mismatch.
          if (element.mScope != existingElement.mScope) {
            oLog.error(mID + ":" + mThreadName + " Mismatched scopes for " + element.getReferenceFull() + " old: " +
                       existingElement.mScope +
                       " new: " + element.mScope);
          }
          element = existingElement;
          if (oLog.isDebugEnabled()) {
            oLog.debug(mID + ":" + mThreadName + " AJAX re-tracking scalar " + element.mScope + " Value - " + element.getReferenceFull());
          }
        }
      } else {
        // We have to look at all changes atm but are sub-optimal (faster to look at existing references first)

        existingElement = mReferencesOfInterest.get(element.getReferenceFull());
        if (existingElement == null) {
          mReferencesOfInterest.put(element.getReferenceFull(), element);
          // Adds the element's page and property names to the map's filters, provided this tracker
          // is registered.
          mMap.refresh(this, element);
          if (oLog.isDebugEnabled()) {
            oLog.debug(mID + ":" + mThreadName + " AJAX Tracking aggregate " + element.mScope + " Value - " + element.getReferenceFull());
          }
        } else {
          if (element.mScope != existingElement.mScope) {
            oLog.error(mID + ":" + mThreadName + " Mismatched scopes for " + element.getReferenceFull() + " old: " +
                       existingElement.mScope +
                       " new: " + element.mScope);
          }
          element = existingElement;
          if (oLog.isDebugEnabled()) {
            oLog.debug(mID + ":" + mThreadName + " AJAX re-tracking aggregate " + element.mScope + " Value - " + element.getReferenceFull());
          }
        }
      }

      // The watch counter and its peak are raised only for newly registered elements; a reused
      // element that was flagged deleted is revived instead.
      if (existingElement == null) {
        if (mThread == null) {
          mThread = (IPRThread) ThreadContainer.get();
        }

        if (mTrackerUtils.shouldEnableChangeTrackingCounters()) {
          IPAL pal = (IPAL) mThread.getPAL();
          PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
          curCount.increment();
          PALCount maxCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchMaxCount());
          if (curCount.getCount() > maxCount.getCount()) {
            maxCount.increment();
          }
        }
      } else {
        if (element.mIsDeleted) {
          element.mIsDeleted = false;
        }
      }
    }

    return element;
  }

  void addToWatchElementsByPage(WatchElement element) {
    if (element == null) {
      return;
    }
    List<WatchElement> existingScalars = mWatchElementsByPageName.get(element.mTopPageName);
    if (null == existingScalars) {
      existingScalars = new ArrayList<WatchElement>();
      mWatchElementsByPageName.put(element.mTopPageName, existingScalars);
    }
    existingScalars.add(element);
  }

  /**
   * Accepts a ClipboardProperty, a ClipboardPage or a reference string; any other type yields
   * null, as does a top page excluded by mPagesToTrack.
   */
  private WatchElement constructWatchElement(Object aProp, boolean aForListAddRemove) {
    WatchElement element = null;
    if (aProp instanceof ClipboardProperty) {
      ClipboardProperty prop = (ClipboardProperty) aProp;
      StringBuilder aFullRef = new StringBuilder(512);
      List<String> segments = new ArrayList<String>();
      String topLevelPageName = getReferenceStrings(prop, null, aFullRef, segments);

      if (!isPageTracked(topLevelPageName)) {
        return null;
      }
      element = new WatchElement(this, topLevelPageName, aFullRef, segments);
      logTrackerInformation("Watch:Prop", element, null);
    } else if (aProp instanceof ClipboardPage) {
      ClipboardPage page = (ClipboardPage) aProp;
      String topLevelPageName = page.getTopLevelPage().getName();
      if (!isPageTracked(topLevelPageName)) {
        return null;
      }
      element = new WatchElement(this, page, topLevelPageName);
      logTrackerInformation("Watch:Page", element, null);
    } else if (aProp instanceof String) {
      String name = (String) aProp;
      // Spaces are removed and entry handles converted to references, so differently written forms
      // of the same reference share one watch key.
      String ref = StringUtils.replaceAll(name, " ", "");

      if (BasicReference.isEntryHandle(ref)) {
        String entryHandle = ref;
        ref = BasicReference.entryHandle2Reference(ref);
        oLog.debug("Converted entry handle " + entryHandle + " to reference " + ref);
      }

      String topPageName = null;
      if (ref.indexOf('.') >= 0) {
        topPageName = BasicReference.getFirstPage(ref);
      } else {
        topPageName = ref;
      }
      // For a parameterized data page findScopeOfPage writes the resolved page's actual name into
      // buf, and that name replaces the first segment as the top page name.
      DeclarativePageDefinition pageDef = getDeclarePageDef(topPageName);
      boolean aIsReadonlyDP = pageDef != null && pageDef.getType() == DeclarativePageConstantsAPI.Type.readonly;
      StringBuilder buf = StringBuilderFactory.acquire(256);
      PageScope scope = findScopeOfPage(topPageName, buf, null, pageDef);
      topPageName = buf.length() > 0 ? buf.toString() : topPageName;
      StringBuilderFactory.release(buf);


      if (!isPageTracked(topPageName)) {
        return null;
      }

      element = new WatchElement(this, ref, aForListAddRemove, topPageName, scope, aIsReadonlyDP);
      logTrackerInformation("Watch:String", element, null);
    }
    return element;
  }

  /**
   * Data pages are recognized by the "D_" and "Declare_" prefixes only; used to restrict
   * oLogTracker output.
   */
  private boolean isDataPage(String pageName) {
    return pageName != null && (pageName.startsWith("D_") || pageName.startsWith("Declare_"));
  }

  /**
   * Patterns are matched with find(), so a pattern matches anywhere in the name: "Work" accepts
   * both "pyWorkPage" and "WorkList".
   */
  private boolean isPageTracked(String aTopLevelPage) {
    // when the mPagesToTrack is specified, then we need to track only the pages mentioned in it.
    if (mPagesToTrack != null) {
      for (Pattern pageName : mPagesToTrack) {
        if (pageName.matcher(aTopLevelPage).find()) {
          return true;
        }
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("Ignoring trackChangerequest as the page " + aTopLevelPage + " is not part of pagesToTrack");
      }
      return false;
    }
    // return true if mPagesToTrack is not specified.
    return true;
  }

  /**
   * Accessor for the identifying code of a StreamChangeTracker.
   *
   * @return A StreamChangeTracker ID/code.
   */
  @Override
  public String getID() {
    return mID;
  }

  /**
   * Accessor for the code and managing thread of a StreamChangeTracker.
   *
   * @return A description of a StreamChangeTracker.
   */
  public String getDescriptiveID(String aPrefix) {
    return aPrefix + " (tracker " + mThreadName + ":" + mID + ") (for page " + mForPageName + ") (for windowID " + mForWindowID + ")";
  }

  @Override
  public void removeWatchesOnTopLevelPage(String aName) {
   mMap.removeWatchOnDeletedPage(aName);
  }

  /**
   * Registers a scalar value watch and captures its current value as the baseline. isNew is true
   * the first time value tracking is asked for on the element, even if it already existed for
   * another purpose; only then is a baseline read and the element queued for the Initial report.
   */
  private boolean addWatchElementForValueChangesTracking(Object aProp, long aOptions, boolean aOnlyOnce) {
    WatchElement element = getNewElement(aProp, true, false);
    if (element != null) {
      boolean isNew = !element.mTrackValues;
      // A track-once watch is flagged deleted at once: it still reports its initial value, and the
      // next pass over the scalars prunes it.
      if (aOnlyOnce && !element.mTrackValues) {
        element.mIsDeleted = true;
      }

      element.mIsScalar = true;
      if (!element.mIsDeleted) {
        element.mTrackValues = true;
      }
      element.mOptions = aOptions;

      if (isNew) {
        clearLookasidePage();

        // A plain reference yields a String and a wildcard reference a Map of subscript to value;
        // the same map object is kept as both the thread baseline and the proxy baseline that
        // getAggregateValues falls back to for read-only data pages.
        Object values = getScalarValues(element, false);
        if (values == null) {
          element.mOriginalValue = null;
          element.mOriginalAggregateValues = null;
          element.mOriginalProxyAggregateValues = null;
        } else {
          if (values instanceof String) {
            element.mOriginalValue = (String) values;
            element.mOriginalAggregateValues = null;
            element.mOriginalProxyAggregateValues = null;
          } else if (values instanceof Map) {
            element.mOriginalValue = null;
            element.mOriginalAggregateValues = (Map) values;
            element.mOriginalProxyAggregateValues = (Map) values;
          }
        }
        if (!mInitialValues.contains(element)) {
          mInitialValues.add(element);
        }
        // Shared-scope scalars are also announced to the requestor so other trackers of the
        // requestor can report their changes.
        if (element.mScope == PageScope.Requestor || element.mScope == PageScope.Node) {
          addRequestorWatch(element, values);
        }
        clearLookasidePage();
      } else if (element.mScope == PageScope.Requestor || element.mScope == PageScope.Node) {
        // A repeated registration re-announces the shared watch with the baseline it already has
        // instead of reading the value again.
        Object values = element.mOriginalValue == null ? element.mOriginalAggregateValues : element.mOriginalValue;
        addRequestorWatch(element, values);
      }

      return true;
    } else {
      // The failure log needs a printable reference: a property's own reference, otherwise the
      // argument is treated as a string.
      String propRef = "";
      if (aProp instanceof ClipboardProperty) {
        propRef = ((ClipboardProperty) aProp).getReference();
      } else {
        propRef = (String) aProp;
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug(mID + ":" + mThreadName + " Cannot track non-String property: " + propRef);
      }
      return false;
    }
  }

  private boolean trackValueChanges(ClipboardProperty aProp, long aOptions, boolean aOnlyOnce) {
    ClipboardPropertyAPI property = (ClipboardPropertyAPI) aProp;
    // A mode of '?' means the mode is not yet known; calling getMode resolves it so isString
    // answers correctly.
    if (property.checkMode() == '?') {
      property.getMode();
    }
    if (property.isString()) {
      return addWatchElementForValueChangesTracking(aProp, aOptions, aOnlyOnce);
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug(mID + ":" + mThreadName + " Cannot track non-String property: " + aProp.getReference());
      }
      return false;
    }
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aProp
   *          The property to track.
   *
   * @return true if the property is a string property and is now being tracked
   */
  @Override
  public boolean trackValueChanges(ClipboardProperty aProp, long aOptions) {
    return trackValueChanges(aProp, aOptions, false);
  }

  private boolean trackValueChanges(String aProp, long aOptions, boolean aOnlyOnce) {
    return addWatchElementForValueChangesTracking(aProp, aOptions, aOnlyOnce);
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aProp
   *          The property to track.
   *
   * @return true if the property is now being tracked
   */
  @Override
  public boolean trackValueChanges(String aProp, long aOptions) {
    return trackValueChanges(aProp, aOptions, false);
  }

  /**
   * This method registers a property on the thread for a single report of its value.
   *
   * @param aProp
   *          The property to track
   * @param aOptions
   *          tracking options; bit 0x02 requests XSS encoding of the reported values
   * @return
   *         true if the property is a string property and is now being tracked
   *         false otherwise
   */
  @Override
  public boolean trackOnlyOnce(ClipboardProperty aProp, long aOptions) {
    return trackValueChanges(aProp, aOptions, true);
  }

  /**
   * This method registers a property on the thread for a single report of its value.
   *
   * @param aProp
   *          The property to track
   * @param aOptions
   *          tracking options; bit 0x02 requests XSS encoding of the reported values
   * @return
   *         true if the property is now being tracked
   *         false otherwise
   */
  @Override
  public boolean trackOnlyOnce(String aProp, long aOptions) {
    return trackValueChanges(aProp, aOptions, true);
  }

  /**
   * Page-change watches always track embedded changes; aSendValues additionally makes matching
   * value changes carry their new values.
   */
  private boolean addWatchElementForPageChangesTracking(Object aProp, boolean aSendValues, long aOptions) {
    WatchElement element = getNewElement(aProp, false, false);
    if (element != null) {
      element.mOptions = aOptions;
      element.mTrackValues = aSendValues;
      element.mTrackEmbedded = true;
      return true;
    }
    return false;
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aProp
   *          The property to track
   * @param aSendValues
   *          Include values in result for any new items.
   *
   * @return true if the property exists and the property supports embedded tracking
   */
  @Override
  public boolean trackPageChanges(ClipboardProperty aProp, boolean aSendValues, long aOptions) {
    // Only pages, lists and groups can contain embedded changes; scalar properties are refused.
    if (aProp.isList() || aProp.isPage() || aProp.isGroup()) {
      boolean isWatchElemntAdded = addWatchElementForPageChangesTracking(aProp, aSendValues, aOptions);
      if (isWatchElemntAdded) {
          return true;
      }
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " Cannot track page changes to : " + aProp.getReference());
    }
    return false;
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aPage
   *          The property to track
   * @param aSendValues
   *          Include values in result for any new items.
   *
   * @return true if the property exists and the property supports embedded tracking
   */
  @Override
  public boolean trackPageChanges(ClipboardPage aPage, boolean aSendValues, long aOptions) {
    if (addWatchElementForPageChangesTracking(aPage, aSendValues, aOptions)) {
        return true;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " Cannot track page changes to : " + aPage.getReference());
    }
    return false;
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aPage
   *          The property to track
   * @param aSendValues
   *          Include values in result for any new items.
   *
   * @return true if the property exists and the property supports embedded tracking
   */
  @Override
  public boolean trackPageChanges(String aPage, boolean aSendValues, long aOptions) {
    if (addWatchElementForPageChangesTracking(aPage, aSendValues, aOptions)) {
        return true;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " Cannot track page changes to : " + aPage);
    }
    return false;
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aProp
   *          The property to track
   * @return true if the property is a list and hence supported for add/remove
   */
  @Override
  public boolean trackAddRemoveTo(ClipboardProperty aProp) {
    // Add/remove watches on properties are limited to lists and groups, and are built with the
    // list add/remove option.
    if (aProp.isList() || aProp.isGroup()) {
      WatchElement element = getNewElement(aProp, false, true);
      if (element != null) {
        element.mTrackAddDelete = true;
        return true;
      }
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " Cannot track add/remove to : " + aProp.getReference());
    }
    return false;
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aProp
   *          The property to track
   * @return true if the given property name refers to a existing page
   */
  @Override
  public boolean trackAddRemoveTo(ClipboardPage aProp) {
    if (aProp != null) {
      // A page watch is built without the list add/remove option, unlike the property and string
      // forms.
      WatchElement element = getNewElement(aProp, false, false);
      if (element != null) {
        element.mTrackAddDelete = true;
        return true;
      }
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " Cannot track add/remove to : " + (aProp == null ? null : aProp.getReference()));
    }
    return false;
  }

  /**
   * This method registers a property on the thread that can then be
   * checked after processing to determine any differences.
   *
   * @param aProp
   *          The property to track
   * @return true if the given property name refers to a existing page/list
   */
  @Override
  public boolean trackAddRemoveTo(String aProp) {
    WatchElement element = getNewElement(aProp, false, true);
    if (element != null) {
      element.mTrackAddDelete = true;
      return true;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " Cannot track add/remove to : " + aProp);
    }
    return false;
  }

  /**
   * This method removes a property being tracked on the thread.
   *
   * @param aProp
   *          The property to stop tracking
   */
  @Override
  public void removeWatch(ClipboardProperty aProp) {
    // The reference is rebuilt exactly as when the watch was created, so the lookup key matches.
    StringBuilder aFullRef = new StringBuilder(512);
    List<String> segments = new ArrayList<String>();
    getReferenceStrings(aProp, null, aFullRef, segments);
    removeElement(aFullRef.toString());
  }

  /**
   * This method removes a page being tracked on the thread.
   *
   * @param aPage
   *          The page to stop tracking
   */
  @Override
  public void removeWatch(ClipboardPage aPage) {
    removeElement(aPage.getReference());
  }

  /**
   * This method removes a property being tracked on the thread.
   *
   * @param aRef
   *          The reference to stop tracking
   */
  @Override
  public void removeWatch(String aRef) {
    // Normalizes the reference the same way constructWatchElement does; when the top page resolves
    // to another name (a parameterized data page), the first segment is replaced so the key
    // matches the stored element.
    String ref = StringUtils.replaceAll(aRef, " ", "");
    String topPageName;
    if (ref.indexOf('.') >= 0) {
      topPageName = BasicReference.getFirstPage(ref);
    } else {
      topPageName = ref;
    }
    StringBuilder buf = StringBuilderFactory.acquire(256);
    DeclarativePageDefinition pageDef = getDeclarePageDef(topPageName);
    findScopeOfPage(topPageName, buf, null, pageDef);
    topPageName = buf.length() > 0 ? buf.toString() : topPageName;
    StringBuilderFactory.release(buf);
    if (ref != null && !topPageName.equalsIgnoreCase(BasicReference.getFirstPage(ref))) {
      int idx = ref.indexOf(".");
      if (idx > 0) {
        ref = topPageName + ref.substring(idx);
      }
    }
    removeElement(ref);
  }

  /**
   * Looks in the scalar map first and then in the aggregate map. A removed element is queued for
   * the WatchRemoved report, withdrawn from the requestor's shared info when shared, and the map's
   * filters are recomputed.
   */
  private void removeElement(String aFullReference) {
    WatchElement existingElement = mScalarsOfInterest.remove(aFullReference);
    removeFromWatchElementsByPage(existingElement);
    if (existingElement == null) {
      existingElement = mReferencesOfInterest.remove(aFullReference);
    }
    if (existingElement == null) {
      if (oLog.isDebugEnabled()) {
        oLog.debug(getDescriptiveID("removeElement") + " reference not found " + aFullReference);
      }
    } else {
      if (mRemovedElements == null) {
        mRemovedElements = new HashSet<WatchElement>();
      }
      mRemovedElements.add(existingElement);
      if (existingElement.mScope != PageScope.Thread) {
        removeRequestorWatch(existingElement);
      }
      mMap.refreshAll();

      if (mTrackerUtils.shouldEnableChangeTrackingCounters()) {
        if (mThread == null) {
          mThread = (IPRThread) ThreadContainer.get();
        }

        IPAL pal = (IPAL) mThread.getPAL();
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
        curCount.add(-1);
      }
    }
  }

  /**
   * Determines the page scope.
   */
  protected PageScope findScopeOfPage(String aName, StringBuilder aBuf, WatchElement aWatch, DeclarativePageDefinition aDpDef) {
    // Thread scope is the default. A data page takes its scope from its definition; otherwise
    // thread-level pages are Thread, "pxProcess" is Node, and a page that exists on the requestor
    // is Requestor.
    PageScope theScope = PageScope.Thread;

    if (aDpDef != null) {
      DeclarativePageConstantsAPI.Scope dpScope = aDpDef.getScope();
      if (dpScope == DeclarativePageConstantsAPI.Scope.node) {
        theScope = PageScope.Node;
      } else if (dpScope == DeclarativePageConstantsAPI.Scope.requestor) {
        theScope = PageScope.Requestor;
      }
      // A parameterized data page is looked up on the thread so its actual page name can be
      // returned through aBuf.
      if (aDpDef.hasParameters()) {
        ClipboardPage declarepage = mThread.getPage(aName);
        if (aBuf != null) {
          aBuf.append(declarepage.getName());
        }
      }
    } else if (mThread.isThreadLevelPage(aName)) {
      theScope = PageScope.Thread;
    } else if ("pxProcess".equals(aName)) {
      theScope = PageScope.Node;
    } else {
      if (mRequestor.pageExists(aName)) {
        theScope = PageScope.Requestor;
      }
    }
    return theScope;
  }

  /**
   * Returns null unless declarative pages are enabled and the name is a data page name;
   * getDefinitionIfPresent returns only definitions that are already available.
   */
  protected DeclarativePageDefinition getDeclarePageDef(String aName) {
    resetRequestorIfNull();

    if (DeclarativePageConstantsAPI.gEnabled && aName != null && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aName)) {
      return PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(mThread, mRequestor, aName);
    }

    return null;
  }

  /**
   * This method starts tracking changes on the thread.
   */
  @Override
  public void startTracking() {
    mIsTracking = true;
  }

  /**
   * This method stops tracking changes on the thread.
   */
  @Override
  public void stopTracking() {
    mIsTracking = false;
  }

  /**
   * This method clears the list of changes but retains all list of
   * references being tracked.
   */
  @Override
  public void clearChangeList() {
    // Drops recorded changes while keeping the watches, and restarts the optimizer window from
    // now. Each surviving scalar's baseline is then re-read, so later reports only show changes
    // made after this call.
    mInitialValues.clear();
    mValueChanges.clear();
    mEmbeddedChanges.clear();
    mAddDeleteChanges.clear();
    mAddDeleteChangeElements.clear();
    mOverRideChanges.clear();

    mMap.mOptimizer.reset();

    mLastResetTime = new Date();

    int numRemoved = 0;
    clearLookasidePage();
    for (Iterator<WatchElement> itr = mScalarsOfInterest.values().iterator(); itr.hasNext();) {
      WatchElement element = itr.next();
      // Deleted scalars are pruned here, with their page index entries and the watch counter.
      if (element.mIsDeleted) {
        itr.remove();
        removeFromWatchElementsByPage(element);
        ++numRemoved;
        continue;
      }
      if (element.mIsScalar && element.mTrackValues) {
        Object values = getScalarValues(element, false);
        if (values == null) {
          // A value that could no longer be read becomes a sentinel so the baseline of the
          // matching kind is set to null below.
          if (element.mOriginalValue != null) {
            values = NULL_STRING;
          } else if (element.mOriginalAggregateValues != null) {
            values = NULL_MAP;
          }
        }
        if (values instanceof String) {
          String currentValue = (values == NULL_STRING) ? null : (String) values;
          element.mOriginalValue = currentValue;
          element.mOriginalAggregateValues = null;
        } else if (values instanceof Map) {
          @SuppressWarnings("unchecked")
          Map currentValue = (values == NULL_MAP) ? null : (Map) values;
          element.mOriginalValue = null;
          element.mOriginalAggregateValues = currentValue;
        } else {
          element.mOriginalValue = null;
          element.mOriginalAggregateValues = null;
        }
      }
    }
    clearLookasidePage();

    if (numRemoved > 0 && mTrackerUtils.shouldEnableChangeTrackingCounters()) {
      if (mThread == null) {
        mThread = (IPRThread) ThreadContainer.get();
      }

      IPAL pal = (IPAL) mThread.getPAL();
      PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
      curCount.add(-numRemoved);
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " clearChangeList()");
    }
  }

  /**
   * Removes the element from its page's list and drops the list once empty, which keeps
   * doesPageHaveTrackedElements accurate.
   */
  void removeFromWatchElementsByPage(WatchElement element) {
    if (element == null) {
      return;
    }
    List<WatchElement> references = mWatchElementsByPageName.get(element.getTopPageName());
    if (null != references) {
      references.remove(element);
      if (references.isEmpty()) {
        mWatchElementsByPageName.remove(element.getTopPageName());
      }
    }
  }

  /**
   * Forgets every watch of this tracker without touching recorded changes or the map's filters;
   * callers do those steps. Counters are not lowered for a multi-thread requestor's pxRequestor
   * tracker.
   */
  protected void clearAllWatchs() {
    if (mTrackerUtils.shouldEnableChangeTrackingCounters()) {
      if (mThread == null) {
        mThread = (IPRThread) ThreadContainer.get();
      }

      if (mRequestor == null) {
        mRequestor = mThread.getRequestor();
      }
      if (!mRequestor.isMultiThreadRequestor() || !"pxRequestor".equalsIgnoreCase(mForPageName)) {

        IPAL pal = (IPAL) mThread.getPAL();
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
        curCount.add(-mReferencesOfInterest.size());

        curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
        curCount.add(-mScalarsOfInterest.size());
      }
    }
    mReferencesOfInterest.clear();
    mScalarsOfInterest.clear();
    mWatchElementsByPageName.clear();

    if (oLogDetails.isWarnEnabled()) {
      oLogDetails.warn("Discarding tracker " + getID(), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
    }
  }

  /**
   * This method clears the list of watch and as well as changes.
   */
  @Override
  public void clearWatchList() {

    // Order matters: watches are cleared first so the map's refreshAll rebuilds its filters
    // without them, then the change lists are cleared. The tracker stays registered.
    clearAllWatchs();
    mMap.remove(this, false);

    clearChangeList();
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " clearWatchList()");
    }
  }

  /**
   * Disposes the thread tracker instance and stops its tracking.
   */
  @Override
  public void discardTracker() {
    // Reloads the thread if it was lost through serialization; clearAllWatchs needs it for the
    // counters.
    if (mThread == null) {
      mThread = (IPRThread) ThreadContainer.get();
    }

    clearAllWatchs();
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " discardTracker()");
    }
    if (oLogDetails.isWarnEnabled()) {
      oLogDetails.warn("Discarding tracker " + getID(), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
    }
    // Removes the tracker from the map, which also rebuilds the shared page filter, then withdraws
    // all of its requestor scalars from the shared info.
    mMap.remove(this, true);
    mIsTracking = false;

    mRequestor.getStreamChangeTrackerInfo().removeRequestorWatchedScalars(mPortalThreadName, mThreadName, mID);

  }

  /**
   * This method disables encoding of XSS for the values
   */
  @Override
  public void disableXSSEncoding() {
    mIsXSSEncoded = false;
  }

  /**
   * This method enables encoding of XSS for the values
   */
  @Override
  public void enableXSSEncoding() {
    mIsXSSEncoded = true;
  }

  /**
   * This method turns off the default path compression
   */
  @Override
  public void disablePathCompression() {
    mUsePathCompression = false;
  }

  /**
   * This method turns on the default path compression
   */
  @Override
  public void enablePathCompression() {
    mUsePathCompression = true;
  }

  /**
   * Determines if the proxy tracker also consumes the wrapped threads requestor
   * changes.
   *
   * @param aPropagateRequestorChanges
   *          whether requestor scoped changes are propagated
   */
  @Override
  @Deprecated
  public void setPropagateRequestorChangesToProxy(boolean aPropagateRequestorChanges) {
    mPropagateRequestorChanges = aPropagateRequestorChanges;
  }

  /**
   * Determines if tracker clear its deltas on read.
   * Defaults to false.
   *
   * @param aAutoClear
   *          whether to clear the deltas on read
   */
  @Override
  public void setAutoClearOnRead(boolean aAutoClear) {
    mIsAutoClear = aAutoClear;
  }

  /**
   * Adds Watch for requestor scoped element.
   *
   * @param aElement
   *          WatchElement to watch for requestor
   * @param aCurrentValue
   *          Initial value of the scalar
   */
  protected void addRequestorWatch(WatchElement aElement, Object aCurrentValue) {
    // Only scalars of Requestor or Node scope are announced, and only when this tracker propagates
    // requestor changes.
    if (mPropagateRequestorChanges) {
      if (aElement.mScope == PageScope.Requestor || aElement.mScope == PageScope.Node) {
        resetRequestorIfNull();
        ISharedStreamChangeTracker sharedStreamChangeTracker = mRequestor.getStreamChangeTrackerInfo();
        if (aElement.mIsScalar) {
          sharedStreamChangeTracker.addTrackerToRequestorWatchedScalars(mPortalThreadName, aElement, mThreadName, mID);
        }
      }
    }

  }

  /**
   * This method removes the watched element
   */
  protected void removeRequestorWatch(WatchElement aElement) {
    // Mirror of addRequestorWatch: withdraws a shared-scope scalar so other trackers stop
    // reporting it.
    if (mPropagateRequestorChanges) {
      if (aElement.mScope != PageScope.Thread) {
        resetRequestorIfNull();
        if (aElement.mIsScalar) {
          mRequestor.getStreamChangeTrackerInfo().removeRequestorWatchedScalars(mPortalThreadName, aElement, mThreadName, mID);
        }
      }
    }
  }

  @Override
  public boolean hasChanges() {
    // Checks in order of cost: the recorded sets, then re-reading this tracker's scalars, then the
    // requestor's shared scalars; the first positive answer ends the search.
    boolean changes = !mValueChanges.isEmpty() || !mInitialValues.isEmpty()
        || !mEmbeddedChanges.isEmpty() || !mAddDeleteChanges.isEmpty();

    if (!changes) {
      changes = hasScalarChanges(mScalarsOfInterest.values());
    }

    // a change on the requestor is reported once an add watch call is made
    if (!changes) {
      resetRequestorIfNull();
      Set<IWatchElement> setOfWatchElements = mRequestor.getStreamChangeTrackerInfo().retrieveListOfUniqueRequestorWatchElements(mPortalThreadName);
      changes = hasScalarChanges(setOfWatchElements);
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " hasChanges: " + changes);
    }
    return changes;
  }

  @Override
  public void mergeChanges(ClipboardPage originalPage, ClipboardPage localPage, List<String> exceptionList) {
    // Applies requestor-page changes back to the original page: deletions first, then scalar
    // values, then whole-property overrides, so an override is not undone by an earlier step.
    mergeAddDeleteChanges(originalPage, localPage);
    mergeScalarChanges(originalPage, localPage, exceptionList);
    overrideListChanges(originalPage, localPage);
  }

  public ChangeFrame getChangeFrame() {
    // Snapshot of the add/delete elements, value changes and overrides, built by ChangeFrame from
    // this tracker's sets.
    return ChangeFrame.getChangeFrame(mAddDeleteChangeElements, mValueChanges, mOverRideChanges, this);
  }

  private void overrideListChanges(ClipboardPage originalPage, ClipboardPage localPage) {
    for (String listRef : mOverRideChanges) {
      String ref = listRef;
      // The property reference is everything from the first dot, so "pxRequestor.L" gives ".L",
      // which is resolved against either page.
      String propName = ref.substring(ref.indexOf("."));
      ClipboardProperty localProp = localPage.getIfPresent(propName);
      ClipboardProperty originalProp = originalPage.getIfPresent(propName);
      // we hope that a group override doesnt bring about a completely differnt structure.
      if ((localProp == null && originalProp != null) || (originalProp != null && localProp.getMode() != originalProp.getMode())) {
        originalPage.remove(propName);
      }
      if (localProp != null) {
        originalPage.getProperty(propName).setValue(localPage.getProperty(propName));
      }
    }
  }

  private void mergeAddDeleteChanges(ClipboardPage originalPage, ClipboardPage localPage) {
    for (ChangeElement next : mAddDeleteChangeElements) {
      // Only deletions are replayed here; additions reach the original through the value and
      // override merges.
      if (next.addOrDelete.equals(DELETE)) {
        String ref = next.mReference;
        String propName = ref.substring(ref.indexOf("."));
        originalPage.remove(propName);
      }
    }
  }

  private void mergeScalarChanges(ClipboardPage originalPage, ClipboardPage localPage, List<String> exceptionList) {
    if (originalPage == null) {
      return;
    }
    // Processes value changes in sorted order together with freshly computed scalar changes,
    // without resetting any baseline. References starting with "." are skipped; string properties
    // are copied as strings and others as whole properties.
    Set orderedChanges = new TreeSet(mValueChanges);
    getScalarChanges(orderedChanges, false, false, false, false);
    for (Object next : orderedChanges) {
      String ref = null;
      String sval = null;
      boolean reportChangedValue = true;
      if (next instanceof WatchElement) {
        WatchElement element = (WatchElement) next;
        ref = element.getReferenceFull();
        sval = element.mReportValue;
        reportChangedValue = sval != null;
      } else if (next instanceof ChangeElement) {
        ChangeElement change = (ChangeElement) next;
        ref = change.mReference;
        sval = change.mNewValue;

        // Covers both null and the same object; an unchanged value is not copied back.
        if (change.mOriginalValue == change.mNewValue) {
          reportChangedValue = false;
        } else if (change.mOriginalValue != null) {
          if (change.mOriginalValue.equals(change.mNewValue)) {
            reportChangedValue = false;
          }
        }
      }
      if (reportChangedValue) {

        if (!ref.startsWith(".")) {// do not want to put in scalar changes in the group and page surrounded by (). eg. (pxRequestor).XYZ
          String propName = ref.substring(ref.indexOf("."));
          ClipboardProperty localProp = localPage.getIfPresent(propName);
          if (localProp != null) {
            char mode = localProp.getMode();
            if (mode == 's') {
              originalPage.putString(propName, localPage.getString(propName));

            } else {
              originalPage.put(localProp);
            }
          }
        }
      }
    }

    // The sorted set, which now includes the scalar changes just found, replaces the value change
    // set.
    mValueChanges = orderedChanges;
  }

  /**
   * This method returns all changes that have occured to properties being tracked in JSON format.
   * All
   * properties content are resolved to text format.
   *
   * @return JSON representation of all changed properties
   */
  @Override
  public String getChangesAsJSON() {
    // Resets requestor-scope baselines, keeps this tracker's own baselines, and sorts references.
    return getChangesAsJSON(true, false, true);
  }

  @Override
  public String getChangesAsJSONUnSorted() {
    return getChangesAsJSON(true, false, false);
  }

  @Override
  public String getChangesAsJSON(boolean aResetValues) {
    return getChangesAsJSON(aResetValues, false, true);
  }

  /**
   * This method returns all changes that have occured to properties being tracked in JSON format.
   * All
   * properties content are resolved to text format.
   *
   * @return JSON representation of all changed properties
   */
  @Override
  public String getChangesAsJSONAndResetValues() {
    // Same as getChangesAsJSON() but also clears the recorded changes and resets baselines after
    // reporting.
    return getChangesAsJSON(true, true, true);
  }

  @Override
  public String getChangesAsJSONUnSortedAndResetValues() {
    return getChangesAsJSON(true, true, false);
  }


  /**
   * This method returns all changes that occur to properties being
   * tracked, in JSON format. All properties content are resolved to text format except for pages.
   *
   * @param aResetRequestorScopeValues
   *          Indicates whether to reset the values of Requestor scoped elements
   * @param aResetValues
   *          Indicates whether to reset the values being tracked
   * @param sort
   *          Indicates whether to sort the elements before returning.
   * @return JSON representation of all changed elements
   */
  private String getChangesAsJSON(boolean aResetRequestorScopeValues, boolean aResetValues, boolean sort) {
    // Flags in order: reset requestor-scope baselines, reset this tracker's baselines and change
    // sets, sort references.
    ObjectNode rootNode = buildJSONRootNode(objectMapper, aResetRequestorScopeValues, aResetValues, sort);
    return getJSONString(objectMapper, rootNode);

  }

  /**
   * @param aResetRequestorScopeValues
   *          Indicates whether to reset the value for Requestor Scope
   * @param aResetValues
   *          Indicates whether to reset the values being tracked
   * @param sort
   *          Indicates whether to sort the elements being returned
   */
  protected ObjectNode buildJSONRootNode(ObjectMapper mapper, boolean aResetRequestorScopeValues, boolean aResetValues, boolean sort) {
    if (mThread == null) {
      mThread = (IPRThread) ThreadContainer.get();
    }

    // PAL is needed both for counters and for the report timer, so it is fetched if either is
    // enabled.
    IPAL pal = (mTrackerUtils.shouldEnableChangeTrackingCounters() || mTrackerUtils.shouldEnableChangeTrackingTimers()) ? (IPAL) mThread.getPAL() : null;
    PALDuration reportTimer = null;
    if (mTrackerUtils.shouldEnableChangeTrackingTimers()) {
      reportTimer = (PALDuration) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerReportTime());
      reportTimer.startRecursiveTiming();
    }

    clearLookasidePage();
    try {
      // Initial values are taken and cleared first, then value changes are computed; a reference
      // present in both is reported once, in Initial, with its newest value.
      Map<WatchElement, WatchElement> orderedInitialValues = populateInititalValues(sort);

      Set<ChangeElement> orderedValueChanges = populateChangedValues(aResetRequestorScopeValues, aResetValues, sort);

      Object[] reconsiledRes = reconcileInitialValuesWithChanges(orderedInitialValues, orderedValueChanges, sort);
      // A null result from reconciliation means nothing overlapped, so the original collections
      // are used unchanged.
      orderedInitialValues = (Map<WatchElement, WatchElement>) (reconsiledRes != null ? reconsiledRes[0] : orderedInitialValues);
      orderedValueChanges = (Set<ChangeElement>) (reconsiledRes != null ? reconsiledRes[1] : orderedValueChanges);

      return createJSONRootNodeForDifferentChangeType(mapper, aResetRequestorScopeValues, orderedInitialValues.keySet(), orderedValueChanges);
    } finally {
      if (reportTimer != null) {
        reportTimer.stopTiming();
      }
      if (oLog.isInfoEnabled() || oLogDetails.isInfoEnabled()) {
        String id = getDescriptiveID("getChanges");

        if (oLog.isInfoEnabled()) {
          reportPAL(pal, id);
        }
        if (oLogDetails.isInfoEnabled()) {
          reportWatches(id);
        }
      }

      // The reset runs in finally, after the JSON was built, so the reported changes are not lost
      // before they are serialized.
      if (aResetValues) {
        mInitialValues.clear();
        mValueChanges.clear();
        mEmbeddedChanges.clear();
        mAddDeleteChanges.clear();
        mAddDeleteChangeElements.clear();
        mOverRideChanges.clear();
        mMap.mOptimizer.reset();
        mLastResetTime = new Date();
      }
      clearLookasidePage();
    }
  }

  /**
   * JSONP escapes are installed on the shared factory only for this write and restored in finally,
   * even when serialization fails; on failure an empty string is returned. XSS filtering of the
   * whole text follows when enabled.
   */
  protected String getJSONString(ObjectMapper objectMapper, ObjectNode rootNode) {
    String jsonString = "";
    JsonFactory factory = objectMapper.getFactory();
    CharacterEscapes oldCharacterEscapes = factory.getCharacterEscapes();
    try {
      factory.setCharacterEscapes(JsonpCharacterEscapes.instance());
      jsonString = objectMapper.writeValueAsString(rootNode);

      if (mIsXSSEncoded) {
        jsonString = StringUtils.crossScriptingFilter(jsonString);
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug(mID + ":" + mThreadName + " getChangesAsJSON: " + jsonString);
      }
    } catch (JsonProcessingException e) {
      oLog.error("Error Preparing getChanges as JSONNode : ", e);
    } finally {
      factory.setCharacterEscapes(oldCharacterEscapes);
    }
    return jsonString;
  }

  protected ObjectNode createJSONRootNodeForDifferentChangeType(ObjectMapper mapper, boolean aResetRequestorScopeValues, Set<WatchElement> orderedInitialValues,
      Set<ChangeElement> orderedValueChanges) {
    // Sections are added in a fixed order; "p": 1 tells the reader that values are nested by path
    // segment instead of keyed by full reference.
    ObjectNode rootNode = mapper.createObjectNode();

    rootNode.set("ID", LongNode.valueOf(Long.parseLong(this.mID)));

    if (mUsePathCompression) {
      rootNode.put("p", 1);
    }

    appendInitialNode(mapper, rootNode, orderedInitialValues);
    appendValuesNode(mapper, rootNode, orderedValueChanges);
    appendPagesNode(mapper, rootNode, aResetRequestorScopeValues);
    appendAddRemoveNode(mapper, rootNode, aResetRequestorScopeValues);
    // The WatchRemoved step returns the removed watches of Requestor scope, which go into
    // RequestorWatchRemoved instead.
    Set orderedChangesRequestor = appendWatchRemovedNode(mapper, rootNode);
    appendRequestorWatchRemovedNode(mapper, rootNode, orderedChangesRequestor);
    appendRequestorWatchScalarChangesNode(mapper, rootNode);

    return rootNode;
  }

  private Set<ChangeElement> populateChangedValues(boolean aResetRequestorScopeValues, boolean aResetValues, boolean sort) {
    // Starts from the recorded value changes and adds the scalar changes found by re-reading; the
    // optimizer may skip unchanged scalars.
    Set<ChangeElement> orderedValueChanges = sort ? new TreeSet<ChangeElement>(mValueChanges) : new HashSet<ChangeElement>(mValueChanges);
    getScalarChanges(orderedValueChanges, aResetRequestorScopeValues, aResetValues, sort, true);
    return orderedValueChanges;
  }

  private Map<WatchElement, WatchElement> populateInititalValues(boolean sort) {
    Map<WatchElement, WatchElement> orderedInitialValues = copySetToMap(mInitialValues, sort);
    expandValuesForInitialWatchElements(orderedInitialValues);
    // Initial values are reported once per registration, so the set is emptied regardless of the
    // reset flags.
    mInitialValues.clear();
    return orderedInitialValues;
  }


  private void appendRequestorWatchScalarChangesNode(ObjectMapper mapper, ObjectNode rootNode) {
    resetRequestorIfNull();
    ArrayNode threadsNode = getRequestorValuesNode(mapper);
    appendRequestorWatchScalarChangesNode(mapper, rootNode, threadsNode);
  }

  /**
   * Builds an array with one object per thread registered in the requestor's shared info under
   * this tracker's portal thread name, each holding per-tracker value nodes; threads without any
   * change are left out.
   */
  private ArrayNode getRequestorValuesNode(ObjectMapper mapper) {
    ArrayNode threadsArrayNode = mapper.createArrayNode();
    Map<String, Map<String, Set<IWatchElement>>> mapOfRequestorWatchElements = mRequestor.getStreamChangeTrackerInfo().getMapOfRequestorWatchedScalars(mPortalThreadName);
    if (null != mapOfRequestorWatchElements) {
      mapOfRequestorWatchElements.forEach((threadName, mapOfThread) -> {
        ObjectNode threadValuesNode = constructJSONNodeWithTrackersInfo(mapper, threadName, mapOfThread);
        if (threadValuesNode.size() > 0)
          threadsArrayNode.add(objectMapper.createObjectNode().set(threadName, threadValuesNode));
      });
    }
    return threadsArrayNode;
  }

  private void appendRequestorWatchScalarChangesNode(ObjectMapper mapper, ObjectNode rootNode, ArrayNode threadsNode) {
    // The RequestorChangeSet section is emitted only when another tracker has requestor changes,
    // and its other sections stay empty.
    if (threadsNode.size() > 0) {
      ObjectNode requestorChangesSet = mapper.createObjectNode();
      requestorChangesSet.set("Initial", mapper.createObjectNode());
      requestorChangesSet.set("Values", threadsNode);
      requestorChangesSet.set("Pages", mapper.createArrayNode());
      requestorChangesSet.set("AddRemove", mapper.createArrayNode());
      requestorChangesSet.set("WatchRemoved", mapper.createArrayNode());
      requestorChangesSet.set("RequestorWatchRemoved", mapper.createArrayNode());
      rootNode.set("RequestorChangeSet", requestorChangesSet);
    }
  }

  private ObjectNode constructJSONNodeWithTrackersInfo(ObjectMapper mapper, String aThreadName, Map<String, Set<IWatchElement>> aMapOfThread) {
    ObjectNode threadValuesNode = mapper.createObjectNode();
    // Changes are computed for every registered tracker, resetting the shared baselines, but the
    // entry whose thread name plus ID equals this tracker's is left out of the output.
    aMapOfThread.forEach((trackerId, setOfWatchElements) -> {
      SortedSet orderedProxyScalarChanges = new TreeSet();
      getProxyScalarChanges(orderedProxyScalarChanges, true, setOfWatchElements);

      if (!(mThreadName + mID).equals(aThreadName + trackerId)) {
        ObjectNode trackerValueNode = constructJSONNodeWithElements(mapper, orderedProxyScalarChanges, true);
        if (trackerValueNode.size() > 0)
          threadValuesNode.set(trackerId, trackerValueNode);
      }
    });
    return threadValuesNode;
  }

  /**
   * Chooses the nested path layout or the flat full-reference layout according to
   * mUsePathCompression.
   */
  private ObjectNode constructJSONNodeWithElements(ObjectMapper mapper, Set orderedElements, boolean sort) {
    if (mUsePathCompression) {
      Map treeChanges = buildReferenceTree(orderedElements, sort);
      return getJSONNodeForValuesTree(mapper, treeChanges, 1);
    } else {
      return getJSONNodeForValuesFlat(mapper, orderedElements);
    }
  }

  private void appendRequestorWatchRemovedNode(ObjectMapper mapper, ObjectNode rootNode, Set orderedChangesRequestor) {
    ArrayNode watchRemovedArray;
    watchRemovedArray = mapper.createArrayNode();

    resetRequestorIfNull();
    // Adds requestor scalars that the shared info reports as deleted for this tracker to the
    // removed requestor watches found locally; either set may be missing.
    Set<IWatchElement> deletedRequestorWatchedScalars = mRequestor.getStreamChangeTrackerInfo().getDeletedRequestorWatchedScalars(mPortalThreadName, mThreadName, mID);

    if (orderedChangesRequestor != null) {
      orderedChangesRequestor.addAll(deletedRequestorWatchedScalars);
    } else {
      orderedChangesRequestor = deletedRequestorWatchedScalars;
    }
    if (orderedChangesRequestor != null) {
      if (mUsePathCompression) {
        Map treeChanges = buildReferenceTree(orderedChangesRequestor, true);
        watchRemovedArray = getJSONNodeWithNamesOnlyTree(treeChanges, mapper);
      } else {
        for (WatchElement change : (Set<WatchElement>) orderedChangesRequestor) {
          watchRemovedArray.add(change.getReferenceFull());
        }
      }
    }
    rootNode.set("RequestorWatchRemoved", watchRemovedArray);
  }

  private Set appendWatchRemovedNode(ObjectMapper mapper, ObjectNode rootNode) {
    Set orderedChanges = null;
    ArrayNode watchRemovedArray = mapper.createArrayNode();
    // Combines this tracker's removed watches with those the map flagged when a page was deleted;
    // the map's set is shared by all trackers, so it is read and cleared under its lock and goes
    // to whichever tracker reports first.
    if (mRemovedElements != null && !mRemovedElements.isEmpty()) {
      orderedChanges = new TreeSet<WatchElement>(mRemovedElements);
      mRemovedElements.clear();
    }
    synchronized (mMap.mRemovedElements) {
      if (!mMap.mRemovedElements.isEmpty()) {
        if (orderedChanges == null) {
          orderedChanges = new TreeSet<WatchElement>(mMap.mRemovedElements);
        } else {
          orderedChanges.addAll(mMap.mRemovedElements);
        }
        mMap.mRemovedElements.clear();
      }
    }
    Set orderedChangesRequestor = null;
    if (orderedChanges != null) {
      for (Iterator itr = orderedChanges.iterator(); itr.hasNext();) {
        WatchElement elem = (WatchElement) itr.next();
        // Requestor-scoped removals are moved out so they are reported under
        // RequestorWatchRemoved.
        if (elem.mScope == PageScope.Requestor) {
          if (orderedChangesRequestor == null) {
            orderedChangesRequestor = new TreeSet<WatchElement>();
          }
          orderedChangesRequestor.add(elem);
          itr.remove();
        }
      }

      if (mUsePathCompression) {
        Map treeChanges = buildReferenceTree(orderedChanges, true);
        watchRemovedArray = getJSONNodeWithNamesOnlyTree(treeChanges, mapper);
      } else {
        for (WatchElement change : (Set<WatchElement>) orderedChanges) {
          watchRemovedArray.add(change.getReferenceFull());
        }
      }
    }
    rootNode.set("WatchRemoved", watchRemovedArray);
    return orderedChangesRequestor;
  }

  private void appendAddRemoveNode(ObjectMapper mapper, ObjectNode rootNode, boolean aResetRequestorScopeValues) {
    ArrayNode addRemoveArrayNode = mapper.createArrayNode();
    // Sorted copy; the recorded set itself is cleared only when auto clear is on and
    // requestor-scope reset was asked for.
    Set orderedChanges = new TreeSet(mAddDeleteChanges);
    for (String change : (Set<String>) orderedChanges) {
      addRemoveArrayNode.add(change);
    }

    if (mIsAutoClear && aResetRequestorScopeValues) {
      mAddDeleteChanges.clear();
    }
    rootNode.set("AddRemove", addRemoveArrayNode);
  }

  private void appendPagesNode(ObjectMapper mapper, ObjectNode rootNode, boolean aResetRequestorScopeValues) {
    ArrayNode pagesArrayNode = mapper.createArrayNode();
    // Embedded changes are written in set order, unsorted.
    for (String change : mEmbeddedChanges) {
      pagesArrayNode.add(change);
    }
    if (mIsAutoClear && aResetRequestorScopeValues) {
      mEmbeddedChanges.clear();
    }
    rootNode.set("Pages", pagesArrayNode);
  }

  private void appendValuesNode(ObjectMapper mapper, ObjectNode rootNode, Set<ChangeElement> orderedValueChanges) {
    rootNode.set("Values", constructJSONNodeWithElements(mapper, orderedValueChanges, (orderedValueChanges instanceof SortedSet)));
  }

  private void appendInitialNode(ObjectMapper mapper, ObjectNode rootNode, Set<WatchElement> orderedInitialValues) {
    rootNode.set("Initial", constructJSONNodeWithElements(mapper, orderedInitialValues, (orderedInitialValues instanceof SortedSet)));
  }

  @Override
  public String getCurrentValuesAsJSON() {
    if (oLog.isDebugEnabled()) {
      oLog.debug(mID + ":" + mThreadName + " getCurrentValuesAsJSON: redirecting to getChangesAsJSON()");
    }

    return getChangesAsJSON(true);
  }

  private void logTrackerInformation(String aApiEvent, WatchElement aWatchElement, ChangeElement aChangeElement) {
    try {
      // Logs watch and change events for data pages only, with the current stack frame label and,
      // when the API exposes them, the stream's class, ruleset and version; trace level adds a
      // stack for Watch events. Any failure while logging is swallowed.
      if (oLogTracker.isDebugEnabled()) {
        // info logging for data pages only (for performance reasons)
        if (aWatchElement != null && isDataPage(aWatchElement.getTopPageName())) {
          // build log string
          String infoFromWatchElement = aWatchElement.mReferenceFull + ", topPageName:" + aWatchElement.getTopPageName() +
                                        ", roDP:" + aWatchElement.mIsReadonlyDP + ", scope:" + aWatchElement.mScope;
          String infoFromStackFrame = mThread.getPublicAPI().getStackFrame().getLabel();
          if (mThread.getPublicAPI() instanceof IStreamBuilderTools) {
            Map streamProperties = ((IStreamBuilderTools) (mThread.getPublicAPI())).getStreamProperties();
            infoFromStackFrame = infoFromStackFrame + " [" + streamProperties.get("pyClassName") + ":" + streamProperties.get("pyRuleSet") + ":" +
                                 streamProperties.get("pyRuleSetVersion") + "]";
          }
          String infoFromChangeElement = aChangeElement != null ? ", change:" + aChangeElement.toString() : "";
          oLogTracker.debug(mID + ", " + aApiEvent + ", " + infoFromWatchElement + ", " + infoFromStackFrame + infoFromChangeElement);
          if (oLogTracker.isTraceEnabled() && aApiEvent.contains("Watch")) {
            oLogTracker.info("Stack trace", new Throwable("Stack trace"));
          }
        }
      }
    } catch (Exception e) {
      oLogTracker.debug("Exception occured while processing logger:", e);
    }
  }

  /**
   * Initial values of aggregate watches are expanded into one scalar element per subscript,
   * spliced between mLeadingPartialRef and the rest of the full reference: if these were "P.L("
   * and "P.L().Name", subscript 2 would give "P.L(2).Name". Null values are dropped and the
   * aggregate entry is removed.
   */
  private void expandValuesForInitialWatchElements(Map<WatchElement, WatchElement> orderedElements) {
    List<WatchElement> newElements = null;
    for (Iterator<Map.Entry<WatchElement, WatchElement>> itr = orderedElements.entrySet().iterator(); itr.hasNext();) {
      WatchElement element = itr.next().getKey();

      if (element.mOriginalAggregateValues == null) {
        // should always be mOriginalValue
        element.mReportValue = element.mOriginalValue;
      } else {
        String referenceTail = element.getReferenceFull().substring(element.mLeadingPartialRef.length());
        for (String subscript : element.mOriginalAggregateValues.keySet()) {
          String sval = element.mOriginalAggregateValues.get(subscript);
          if (sval != null) {
            String fullRef = element.mLeadingPartialRef + subscript + referenceTail;
            WatchElement wref = new WatchElement(this, fullRef, false, element.mOptions);
            wref.mIsScalar = true;
            wref.mReportValue = sval;
            if (newElements == null) {
              newElements = new ArrayList<WatchElement>();
            }
            newElements.add(wref);
          }
        }
        itr.remove();
      }
    }
    // Kludge to avoid concurrent modification exception - The case where inserted elements come
    // later in the iterator
    if (newElements != null) {
      for (WatchElement elem : newElements) {
        orderedElements.put(elem, elem);
      }
    }
  }

  /**
   * Moves a value change into the matching initial value when both name the same reference in the
   * same scope, so it is reported once. Returns null when either collection is empty, and
   * otherwise both updated collections.
   */
  private Object[] reconcileInitialValuesWithChanges(Map<WatchElement, WatchElement> orderedInitialValues, Set<ChangeElement> orderedValueChanges, boolean aSort) {
    if (orderedInitialValues.isEmpty() || orderedValueChanges.isEmpty()) {
      return null;
    }

    if (aSort) {
      if (!(orderedInitialValues instanceof SortedSet)) {
        orderedInitialValues = new TreeMap<WatchElement, WatchElement>(orderedInitialValues);
      }
      if (!(orderedValueChanges instanceof SortedSet)) {
        orderedValueChanges = new TreeSet<ChangeElement>(orderedValueChanges);
      }

      // Quick merge to set initial values

      Iterator<WatchElement> initItr = orderedInitialValues.values().iterator();
      // Merge walk over both sorted collections by plain String.compareTo of the references; equal
      // references in the same scope copy the new value and remove the change.
      Iterator<ChangeElement> valueItr = orderedValueChanges.iterator();
      WatchElement curInit = initItr.next();
      String initRef = curInit.getReferenceFull();
      String initLastRef = ((WatchElement) ((NavigableMap) orderedInitialValues).lastEntry().getValue()).getReferenceFull();
      ChangeElement curValue = valueItr.next();
      String valueRef = curValue.mReference;
      String valueLastRef = ((ChangeElement) ((SortedSet) orderedValueChanges).last()).mReference;

      while (true) {
        boolean advanceInit = false;
        boolean advanceValue = false;

        int compare = initRef.compareTo(valueRef);
        if (compare < 0) {
          advanceInit = true;

        } else if (compare > 0) {
          advanceValue = true;
        } else {
          if (curInit.mScope == curValue.mScope) {
            curInit.mReportValue = curValue.mNewValue;
            valueItr.remove();
          }
          advanceInit = true;
          advanceValue = true;
        }

        if (advanceInit) {
          curInit = initItr.hasNext() ? initItr.next() : null;
          if (curInit == null) {
            break;
          }
          initRef = curInit.getReferenceFull();
          // Once one side passes the last reference of the other, no further match is possible and
          // the walk stops.
          if (initRef.compareTo(valueLastRef) > 0) {
            break;
          }
        }
        if (advanceValue) {
          curValue = valueItr.hasNext() ? valueItr.next() : null;
          if (curValue == null) {
            break;
          }
          valueRef = curValue.mReference;
          if (valueRef.compareTo(initLastRef) > 0) {
            break;
          }
        }
      }

    } else {
      return operateOnUnsortedSets(orderedInitialValues, orderedValueChanges);
    }

    return new Object[] {orderedInitialValues, orderedValueChanges };
  }

  /**
   * Sort the references in order for display
   *
   * @param orderedChanges
   *          the change or watch elements to arrange
   * @return a tree of reference segments
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private Map buildReferenceTree(Collection orderedChanges, boolean sort) {
    // Turns dotted references into nested maps, one level per segment with the element at the
    // leaf: "P.A.B" becomes {P: {A: {B: element}}}. Sorted trees order keys with numeric
    // subscripts via TrackedElementComparator.
    Map treeChanges = sort ? new TreeMap<String, Object>(new TrackedElementComparator()) : new LinkedHashMap<String, Object>();
    for (Object next : orderedChanges) {
      ChangeElement change = null;
      WatchElement watch = null;
      PageScope scope = null;
      String[] splitRef = null;
      if (next instanceof ChangeElement) {
        change = (ChangeElement) next;
        splitRef = (change.mSplitRef == null ? gSplitAtDot.split(change.mReference) : change.mSplitRef);
        scope = change.mScope;
      } else if (next instanceof WatchElement) {
        watch = (WatchElement) next;
        // Aggregate and non-scalar watches are skipped here; aggregate initial values were already
        // expanded into scalar elements.
        if (watch.mLeadingPartialRef != null || !watch.mIsScalar) {
          continue; // Already processed and construct as status agg change
        }
        splitRef = (watch.mSplitRef == null ? gSplitAtDot.split(watch.getReferenceFull()) : watch.mSplitRef);
        watch.mSplitRef = splitRef;
        scope = watch.mScope;
      }
      int splitIdx = splitRef.length;
      Map curMap = treeChanges;
      for (String ref : splitRef) {
        --splitIdx;
        Object val = curMap.get(ref);
        if (val == null) {
          if (splitIdx == 0) {
            curMap.put(ref, next);
          } else {
            val = sort ? (val = new TreeMap<String, Object>(new TrackedElementComparator())) : (val = new LinkedHashMap<String, Object>());
            curMap.put(ref, val);
            // Non-thread scope is stored on each new intermediate map under a marker key, which
            // the JSON writers remove again.
            if (scope != PageScope.Thread) {
              ((Map) val).put("!!pzPageScope", scope);
            }
            curMap = (Map) val;
          }
        } else {
          // A second element at the same leaf, or a leaf where a subtree already exists, is logged
          // and skipped.
          if (splitIdx == 0) {
            if (val != next) {
              if (oLog.isDebugEnabled()) {
                oLog.debug(mID + ":" + mThreadName + " Unexpected element found, expected ChangeElement: " + ref + " : " + val + " : " + next);
              }
            }
            break;
          }
          if (!(val instanceof Map)) {
            if (oLog.isDebugEnabled()) {
              oLog.debug(mID + ":" + mThreadName + " Unexpected element found, expected Map: " + ref + " : " + val + " : " + next);
            }
            break;
          }
          curMap = (Map) val;
        }
      }
    }
    return treeChanges;
  }

  private ObjectNode getJSONNodeForValuesTree(ObjectMapper mapper, Map<String, Object> aChanges, int aLevel) {
    return getJSONNodeForValuesTree(mapper, aChanges, aLevel, null);
  }

  /**
   * Writes one JSON object per tree level. The scope marker is taken out of child maps and, for
   * children of the top level with Node or Requestor scope, emitted as "pzPageScope". Empty
   * children are omitted, and a null value is written as JSON null.
   */
  private ObjectNode getJSONNodeForValuesTree(ObjectMapper mapper, Map<String, Object> aChanges, int aLevel, PageScope parentScope) {
    ObjectNode currentNode = mapper.createObjectNode();
    if (parentScope != null) {
      currentNode.set("pzPageScope", TextNode.valueOf(String.valueOf(parentScope)));
    }
    for (String ref : aChanges.keySet()) {
      Object val = aChanges.get(ref);
      String sval = null;
      PageScope scope = null;
      boolean reportChangedValue = true;
      boolean xssencode = false;
      if (val instanceof WatchElement) {
        WatchElement element = (WatchElement) val;
        sval = element.mReportValue;
        reportChangedValue = sval != null;
        xssencode = (element.mOptions & 0x02) != 0;
        scope = element.mScope;
      } else if (val instanceof ChangeElement) {
        ChangeElement change = (ChangeElement) val;
        sval = change.mNewValue;
        xssencode = change.mXSSEncode;
        scope = change.mScope;
        // A change whose old and new values are both null, or equal, is not reported.
        if (change.mOriginalValue == null && change.mNewValue == null) {
          reportChangedValue = false;
        } else if (change.mOriginalValue != null) {
          if (change.mOriginalValue.equals(change.mNewValue)) {
            // Not a change
            reportChangedValue = false;
          }
        }
      } else if (val instanceof Map) {
        scope = (PageScope) ((Map) val).remove("!!pzPageScope");
      }

      if (reportChangedValue) {
        if (val instanceof Map) {
          PageScope passScope = null;
          // Scope is reported only on top-level page nodes; deeper levels inherit it.
          if (aLevel == 1 && (scope == PageScope.Node || scope == PageScope.Requestor)) {
            passScope = scope;
          }
          ObjectNode childNode = getJSONNodeForValuesTree(mapper, (Map) val, aLevel + 1, passScope);
          if (childNode.size() > 0) {
            currentNode.set(ref, childNode);
          }
        } else if (sval != null) {
          // Encode for XSS when requested by the watch options
          if (xssencode) {
            sval = StringUtils.crossScriptingFilter(sval);
          }
          currentNode.put(ref, sval);
        } else {
          currentNode.set(ref, null);
        }
      }
    }
    return currentNode;
  }

  /**
   * Flattens a tree into an array of names, each map followed by the array of its children: {P:
   * {A: x}} becomes ["P", ["A"]].
   */
  private ArrayNode getJSONNodeWithNamesOnlyTree(Map<String, Object> aChanges, ObjectMapper mapper) {
    ArrayNode list = mapper.createArrayNode();
    for (String ref : aChanges.keySet()) {
      Object val = aChanges.get(ref);
      list.add(ref);
      if (val instanceof Map) {
        ((Map) val).remove("!!pzPageScope");
        list.add(getJSONNodeWithNamesOnlyTree((Map) val, mapper));
      }
    }
    return list;
  }

  /**
   * Flat layout used without path compression: one key per full reference, with the same reporting
   * rules and XSS option as the nested layout.
   */
  private ObjectNode getJSONNodeForValuesFlat(ObjectMapper mapper, Collection orderedElements) {
    ObjectNode currentNode = mapper.createObjectNode();
    String ref = null;
    String sval = null;

    for (Object next : orderedElements) {
      ref = null;
      sval = null;
      boolean reportChangedValue = true;
      boolean xssencode = false;
      if (next instanceof WatchElement) {
        WatchElement element = (WatchElement) next;
        ref = element.getReferenceFull();
        sval = element.mReportValue;
        reportChangedValue = sval != null;
        xssencode = (element.mOptions & 0x02) != 0;
      } else if (next instanceof ChangeElement) {
        ChangeElement change = (ChangeElement) next;
        ref = change.mReference;
        sval = change.mNewValue;
        xssencode = change.mXSSEncode;
        if (change.mOriginalValue == change.mNewValue) {
          reportChangedValue = false;
        } else if (change.mOriginalValue != null) {
          if (change.mOriginalValue.equals(change.mNewValue)) {
            // Not a change
            reportChangedValue = false;
          }
        }
      }
      if (reportChangedValue) {
        if (sval != null) {
          if (xssencode) {
            sval = StringUtils.crossScriptingFilter(sval);
          }
          currentNode.set(ref, TextNode.valueOf(sval));
        } else {
          currentNode.set(ref, null);
        }
      }
    }
    return currentNode;
  }

  /**
   * Walks from a property up through its parents, collecting one segment per level: a list element
   * becomes "Name(index)" using indexOf, a group element "Name(subscript)". The top page name is
   * added last, the list reversed, and the segments joined with dots, so ["Price", "Items(2)",
   * "W"] yields "W.Items(2).Price". Returns the top page name, or "" when none was reached.
   */
  static final String getReferenceStrings(ClipboardProperty aProp, ClipboardProperty aParentProp, StringBuilder aFullRef, List<String> aSegments) {
    ClipboardPage topPage = null;
    ClipboardProperty thisProp = aProp;
    ClipboardProperty parentProp;
    String topPageName = "";
    int fullLength = 0;

    if (thisProp != null) {
      // An explicit parent replaces the property's own parent, for callers whose property has
      // already been detached.
      if (aParentProp == null) {
        parentProp = thisProp.getParentProperty();
      } else {
        parentProp = aParentProp;
      }

      // code below flattened to make faster
      while (thisProp != null) {
        String listref = "";
        if (parentProp == null) {
          if (thisProp.getName().length() > 0) {
            listref = thisProp.getName();
          }
        } else if (parentProp.isList()) {
          if (!thisProp.isListElement()) {
            listref = parentProp.getName();
          } else if (((ClipboardObject) thisProp).getParent() != null) {
            listref = parentProp.getName() + "(" + Integer.toString(thisProp.indexOf()) + ")";
          } else {
            listref = parentProp.getName();
          }
          thisProp = parentProp;
          parentProp = parentProp.getParentProperty();
        } else if (parentProp.isGroup()) {
          listref = parentProp.getName() + "(" + thisProp.getName() + ")";
          parentProp = parentProp.getParentProperty();
        } else {
          listref = thisProp.getName();
        }

        if (listref.length() > 0) {
          aSegments.add(listref);
          fullLength += listref.length() + 1;
        }
        if (parentProp == null) {
          topPage = thisProp.getParentPage();
          break;
        } else {
          thisProp = parentProp;
          parentProp = thisProp.getParentProperty();
        }
      }
    }

    if (topPage != null) {
      topPageName = topPage.getName();
      aSegments.add(topPageName);
    }

    Collections.reverse(aSegments);
    // Each segment counted its length plus one for the dot, so the buffer is sized once before
    // joining.
    aFullRef.ensureCapacity(fullLength);
    for (String segment : aSegments) {
      aFullRef.append(segment).append('.');
    }
    if (aFullRef.length() > 0) {
      aFullRef.setLength(aFullRef.length() - 1); // Remove the trailing dot
    }
    return topPageName;
  }

  /**
   * Same walk as the property variant, starting from a name and its parent page: a top-level page
   * contributes just its name, an embedded page is resolved through its parent property chain.
   */
  static final String getReferenceStrings(String aPropName, ClipboardPage aParentPage, StringBuilder aFullRef, List<String> aSegments) {
    ClipboardPage topPage = null;
    ClipboardProperty thisProp;
    ClipboardProperty parentProp;
    int fullLength = 0;

    if (aPropName != null && aParentPage != null) {
      aSegments.add(aPropName);
      fullLength += aPropName.length() + 1;

      thisProp = aParentPage.getParentProperty();
      parentProp = null;
      if (thisProp == null) {
        topPage = aParentPage;
      } else {
        parentProp = thisProp.getParentProperty();
      }

      // code below flattened to make faster
      while (thisProp != null) {
        String listref = "";
        if (parentProp == null) {
          if (thisProp.getName().length() > 0) {
            listref = thisProp.getName();
          }
        } else if (parentProp.isList()) {
          if (!thisProp.isListElement()) {
            listref = parentProp.getName();
          } else if (((ClipboardObject) thisProp).getParent() != null) {
            listref = parentProp.getName() + "(" + Integer.toString(thisProp.indexOf()) + ")";
          } else {
            listref = parentProp.getName();
          }
          parentProp = parentProp.getParentProperty();
        } else if (parentProp.isGroup()) {
          listref = parentProp.getName() + "(" + thisProp.getName() + ")";
          parentProp = parentProp.getParentProperty();
        } else {
          listref = thisProp.getName();
        }

        if (listref.length() > 0) {
          aSegments.add(listref);
          fullLength += listref.length() + 1;
        }
        if (parentProp == null) {
          topPage = thisProp.getParentPage();
          break;
        } else {
          thisProp = parentProp;
          parentProp = thisProp.getParentProperty();
        }
      }
    }

    String topPageName = "";
    if (topPage != null) {
      topPageName = topPage.getName();
      aSegments.add(topPageName);
    }

    Collections.reverse(aSegments);
    aFullRef.ensureCapacity(fullLength);
    for (String segment : aSegments) {
      aFullRef.append(segment).append('.');
    }
    if (aFullRef.length() > 0) {
      aFullRef.setLength(aFullRef.length() - 1); // Remove the trailing dot
    }
    return topPageName;
  }

  protected void clearLookasidePage() {
    // Remove remnant clipboard pages so that they are untracked
    mLookasidePage = null;
    mLookasidePageName = null;
  }

  /**
   * Reads one reference as a string with data page reloading switched off for the duration and
   * restored in finally. Relative references are evaluated on the step page. A missing property
   * reads as "", a missing page as null, except that a read-only data page whose page is gone
   * returns the baseline so no change is reported.
   */
  protected String getValueOfReference(String aReference, WatchElement element) {
    IPRThread thread = (IPRThread) ThreadContainer.get();
    boolean aBypassAutoChain = element.mBypassAutoChain;
    if (thread != null) {
      // Avoid reloading the Data Page, minimal the impact of AJAX tracker
      boolean avoidDataPageReLoadingPreviousState = thread.getDisableDataPageReLoading();
      try {
        thread.setDisableDataPageReLoading(true);

        Executable exec = (Executable) thread.getPublicAPI();
        ClipboardPage stepPage = exec.getStepPage();

        boolean isRelative = PropertyReference.isRelative(aReference);
        if (isRelative) {
          if (stepPage != null) {
            PropertyReference.I eval = PropertyReferencePool.get(aReference);
            // The first read of a non-aggregate watch passes a probe counter starting at -1; a
            // result of 0 stores 0 on the element, anything else stores -2, and later reads skip
            // the probe because the stored value is no longer -1.
            AtomicInteger feature = getFeatureApplicableOnlyIfNeeded(element);
            String value = eval.getStringIfPresent(stepPage, aBypassAutoChain, feature);
            if (feature != null) {
              element.isNotAutoChainAndAutoPopulate = ((feature.get() == 0) ? 0 : -2);
            }
            return value == null ? "" : value;
          }
          return null;
        }

        String usePageName = PropertyReference.getFirstPage(aReference);
        if (usePageName.length() > 0) {
          if (mLookasidePage != null && mLookasidePageName != null && usePageName.equals(mLookasidePageName)) {
            stepPage = mLookasidePage;
          } else {
            stepPage = exec.findPage(usePageName, true);
            if (stepPage != null) {
              mLookasidePage = stepPage;
              mLookasidePageName = usePageName;
            }
          }
        }
        if (element.mIsReadonlyDP && stepPage == null) {
          return element.mOriginalValue;
        }
        if (stepPage == null) {
          return null;
        }
        PropertyReference.I eval = PropertyReferencePool.get(aReference);
        AtomicInteger feature = getFeatureApplicableOnlyIfNeeded(element);
        String value = eval.getStringIfPresent(stepPage, aBypassAutoChain, feature);
        if (feature != null) {
          element.isNotAutoChainAndAutoPopulate = ((feature.get() == 0) ? 0 : -2);
        }
        return value == null ? "" : value;
      } finally {
        thread.setDisableDataPageReLoading(avoidDataPageReLoadingPreviousState);
      }
    }
    return null;
  }

  /**
   * A probe counter is created only while the element's stored result is still -1 and its property
   * type is not aggregate; otherwise null is passed and the result is left alone.
   */
  private AtomicInteger getFeatureApplicableOnlyIfNeeded(WatchElement wElement) {
    AtomicInteger feature = null;
    // if the element does not have aggregtate type and if the value is not
    // checked yet then enable this feature.
    if (wElement.isNotAutoChainAndAutoPopulate == -1 && !wElement.mHasAggregatePropType) {
      feature = new AtomicInteger(-1);
    }
    return feature;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  protected Map<String, String> getAggregateValues(WatchElement element) {
    IPRThread thread = (IPRThread) ThreadContainer.get();
    String reference = element.mLeadingPartialRef.substring(0, element.mLeadingPartialRef.length() - 1);
    String referenceTail = element.getReferenceFull().substring(element.mLeadingPartialRef.length());

    if (thread != null) {
      // Avoid reloading the Data Page, minimal the impact of AJAX tracker
      boolean avoidDataPageReLoadingPreviousState = thread.getDisableDataPageReLoading();
      try {
        thread.setDisableDataPageReLoading(true);

        ClipboardProperty property = null;
        Executable exec = (Executable) thread.getPublicAPI();
        ClipboardPage stepPage = exec.getStepPage();

        boolean isRelative = PropertyReference.isRelative(reference);
        if (isRelative) {
          if (stepPage != null) {
            property = stepPage.getIfPresent(reference, true);
          }
        }

        String usePageName = PropertyReference.getFirstPage(reference);
        if (usePageName.length() > 0) {
          if (mLookasidePage != null && mLookasidePageName != null && usePageName.equals(mLookasidePageName)) {
            stepPage = mLookasidePage;
          } else {
            stepPage = exec.findPage(usePageName, true);
            if (stepPage != null) {
              mLookasidePage = stepPage;
              mLookasidePageName = usePageName;
            }
          }
        }
        if (stepPage == null && element.mIsReadonlyDP) {
          return element.mOriginalProxyAggregateValues;
        }
        if (stepPage != null) {
          PropertyReference.I eval = PropertyReferencePool.get(reference);
          property = eval.getIfPresent(stepPage, true, true);
        }
        // Only a non-empty list or group yields values; any other property gives null, which the
        // comparison treats as no aggregate value.
        if (property != null) {
          if (property == null || !(property.isList() || property.isGroup()) || property.isEmpty()) {
            return null;
          }

          boolean isList = property.isList();

          Map<String, String> aggvalues;
          // List entries are keyed "1", "2", … in iteration order in a LinkedHashMap; group
          // entries by element name in a TreeMap ordered by GroupComparator. getAppropriateMap
          // relies on these two map types when cloning.
          if (isList) {
            aggvalues = new LinkedHashMap<String, String>();
          } else {
            aggvalues = new TreeMap<String, String>(getComparator());
          }

          int listSubscript = 1;
          for (Iterator<ClipboardProperty> pitr = property.iterator(); pitr.hasNext();) {
            try {
              ClipboardProperty prop = pitr.next();

              String fullRef = null;
              if (isList) {
                fullRef = element.mLeadingPartialRef + listSubscript + referenceTail;
                aggvalues.put(String.valueOf(listSubscript++), getValueOfReference(fullRef, element));
              } else {
                String gsubscript = prop.getName();
                fullRef = element.mLeadingPartialRef + gsubscript + referenceTail;
                aggvalues.put(gsubscript, getValueOfReference(fullRef, element));
              }
            } catch (WrongModeException e) {
              if (oLog.isDebugEnabled()) {
                oLog.debug(mID + ":" + mThreadName + " Cannot get original value (WrongModeException) for: " + element.getReferenceFull(), e);
              }
            }
          }
          return aggvalues;
        }
      } finally {
        thread.setDisableDataPageReLoading(avoidDataPageReLoadingPreviousState);
      }
    }
    return null;
  }

  /**
   * Plain references return a string and references with one wildcard a map of subscript to value;
   * intermediate wildcards and non-scalar elements return null.
   */
  protected Object getScalarValues(WatchElement element, boolean aUseFullRef) {
    if (element.mIsScalar) {
      try {
        if (element.mLeadingPartialRef == null) {
          return getValueOfReference(element.getReferenceFull(), element);
        }
        if (element.mLeadingPartialRef == null) {
          return null;
        }
        if (element.mIntermediateWildSegments) {
          return null;
        }
        return getAggregateValues(element);
      } catch (WrongModeException e) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(mID + ":" + mThreadName + " Cannot get original value (WrongModeException) for: " + element.getReferenceFull(), e);
        }

        Executable exec = (Executable) ThreadContainer.get().getPublicAPI();
        ProcessingStatus status = exec.getStepStatus();
        if ("WrongMode".equals(status.getWorstMessageName())) {
          status.backoutWorst();
        }
        return null;
      } catch (InvalidParameterException e) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(mID + ":" + mThreadName + " Cannot get original value (InvalidParameterException) for: " + element.getReferenceFull(), e);
        }

        Executable exec = (Executable) ThreadContainer.get().getPublicAPI();
        ProcessingStatus status = exec.getStepStatus();
        if ("InvalidParameter".equals(status.getWorstMessageName())) {
          status.backoutWorst();
        }
        return null;
      } catch (InvalidReferenceException e) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(mID + ":" + mThreadName + " Cannot get original value (InvalidReferenceException) for: " + element.getReferenceFull(), e);
        }

        Executable exec = (Executable) ThreadContainer.get().getPublicAPI();
        ProcessingStatus status = exec.getStepStatus();
        if ("InvalidReference".equals(status.getWorstMessageName())) {
          status.backoutWorst();
        }
        return null;
      } catch (IndexOutOfBoundsException e) {
        // Missing properties generate no value; log the suppressed exception
        if (oLog.isDebugEnabled()) {
          oLog.debug(mID + ":" + mThreadName + " Cannot get original value (IndexOutOfBoundsException) for: " + element.getReferenceFull(), e);
        }
        return null;
      }
    }
    return null;
  }

  /**
   * @return a comparator for group subscripts
   */
  private Comparator getComparator() {
    return new GroupComparator(this);
  }

  /**
   * Stops at the first difference without changing any baseline, so hasChanges stays side-effect
   * free apart from pruning deleted elements.
   */
  private boolean hasScalarChanges(Collection<? extends IWatchElement> aCollection) {
    if (null == aCollection) {
      return false;
    }

    clearLookasidePage();

    int numRemoved = 0;
    try {

      for (Iterator<WatchElement> itr = (Iterator<WatchElement>) aCollection.iterator(); itr.hasNext();) {
        WatchElement element = itr.next();
        if (element.mIsDeleted) {
          itr.remove();
          ++numRemoved;
          continue;
        }
        if (element.mIsScalar && element.mTrackValues) {
          String originalValue = element.mOriginalValue;
          Map<String, String> originalAggregateValues = element.mOriginalAggregateValues;

          Object values = getScalarValues(element, false);

          if (values instanceof String) {
            String currentValue = (String) values;
            if (originalValue == currentValue) {
              // nothing to do
            } else if (originalValue == null) {
              return true;
            } else if (!originalValue.equals(currentValue)) {
              return true;
            }
          } else if (values instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> currentValues = (Map<String, String>) values;
            // Works on a clone of the baseline and removes each subscript as it is matched;
            // anything left means subscripts disappeared. A baseline {1: a, 2: b} against current
            // {1: a} leaves 2 and returns true.
            Map<String, String> originalValues = getAppropriateMap(element);
            for (String subscript : currentValues.keySet()) {
              String currentValue = currentValues.get(subscript);
              if (originalValues.containsKey(subscript)) {
                String origValue = originalValues.get(subscript);
                if (origValue == currentValue) {
                  // NOP
                } else if (origValue != null) {
                  if (!origValue.equals(currentValue)) {
                    return true;
                  }
                } else if (currentValue != null) {
                  return true;
                }
                // Clean as we go
                originalValues.remove(subscript);
              } else {
                return true;
              }
            }
            if (!originalValues.isEmpty()) {
              return true;
            }
          } else {
            // The value can no longer be read while a baseline of either kind exists, which counts
            // as a change.
            if (originalValue != null || originalAggregateValues != null) {
              return true;
            }
          }
        }
      }
    } finally {
      clearLookasidePage();

      if (numRemoved > 0 && mTrackerUtils.shouldEnableChangeTrackingCounters()) {
        if (mThread == null) { // Defensive
          mThread = (IPRThread) ThreadContainer.get();
        }

        IPAL pal = (IPAL) mThread.getPAL();
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
        curCount.add(-numRemoved);
      }
    }
    return false;
  }

  /**
   * Compares this tracker's scalars against their baselines and adds the differences to aChanges.
   * Iterating a sorted copy means iterator removal only affects the copy, so deleted elements are
   * collected and removed from the maps afterwards. Shared-scope baselines are never reset from
   * here.
   */
  protected void getScalarChanges(Set aChanges, boolean aResetRequestorValues, boolean aResetValues, boolean aSort, boolean useOptimizer) {
    clearLookasidePage();

    List<WatchElement> removedElements = new ArrayList<WatchElement>();
    getScalarChanges(aChanges, aSort ? new TreeSet(mScalarsOfInterest.values()) : mScalarsOfInterest.values(), removedElements, !mPropagateRequestorChanges, false, aResetValues, useOptimizer);
    if (!removedElements.isEmpty()) {
      // Do removal outside of iterator to avoid concurrent modifications
      for (WatchElement e : removedElements) {
        mScalarsOfInterest.remove(e.getReferenceFull());
        removeFromWatchElementsByPage(e);
      }
    }
    clearLookasidePage();
  }

  /**
   * Checks the requestor's shared watches for another tracker, skipping those no longer valid, and
   * resets shared-scope baselines as they are read; does nothing when this tracker does not
   * propagate requestor changes.
   */
  void getProxyScalarChanges(Set aChanges, boolean aResetRequestorValues, Set<IWatchElement> setOfWatchElements) {
    clearLookasidePage();

    if (mPropagateRequestorChanges) {
      resetRequestorIfNull();

      Set<IWatchElement> unDeletedWatchElementSet = setOfWatchElements;
      unDeletedWatchElementSet = unDeletedWatchElementSet != null ?
          setOfWatchElements.stream().filter(element -> element.isWatchValid()).collect(Collectors.toSet()) :
          unDeletedWatchElementSet;

      getScalarChanges(aChanges, unDeletedWatchElementSet, null, true, aResetRequestorValues, false, false );
    }

    clearLookasidePage();
  }

  /**
   * Restores the thread and requestor from the current thread after deserialization left them
   * null.
   */
  void resetRequestorIfNull() {
    if (mRequestor == null) {
      mThread = (IPRThread) ThreadContainer.get();
      mRequestor = mThread.getRequestor();
    }
  }

  @SuppressWarnings("rawtypes")
  protected void getScalarChanges(Set aChanges, Collection<? extends IWatchElement> aCollection, List aRemovedElements, boolean aProcessRequestor, boolean aResetRequestorValues, boolean aResetValues, boolean useOptimizer) {
    if (null == aCollection) {
      return;
    }
    boolean mayResetValues = aProcessRequestor && aResetRequestorValues;

    int numRead = 0;
    int numChanges = 0;
    int numRemoved = 0;
    for (Iterator<WatchElement> itr = (Iterator<WatchElement>) aCollection.iterator(); itr.hasNext();) {
      WatchElement element = itr.next();
      if (element.mIsDeleted) {
        if (aRemovedElements != null) {
          aRemovedElements.add(element);
        }
        itr.remove();
        ++numRemoved;

        continue;
      }
      ++numRead;
      ChangeElement change = null;
      if (element.mIsScalar && element.mTrackValues) {
        if (fetchValue(useOptimizer, element)) {
          Object values = getScalarValues(element, false);
          Object valuesMaybeNull = values;
          // A value that can no longer be read is mapped to the sentinel of the baseline's kind so
          // that the disappearance is reported; with no baseline it stays null and nothing is
          // reported.
          if (values == null) {
            if (element.mOriginalValue != null) {
              values = NULL_STRING;
            } else if (element.mOriginalAggregateValues != null) {
              values = NULL_MAP;
            }
          }
          if (values instanceof String) {
            String currentValue = (values == NULL_STRING) ? null : (String) values;
            if (element.mOriginalValue == currentValue) {
              // NOP
            } else if (element.mOriginalValue != null) {
              if (!element.mOriginalValue.equals(currentValue)) {
                change = new ChangeElement(element.getReferenceFull(), element.mScope);
                change.mOriginalValue = element.mOriginalValue;
              }
            } else if (currentValue != null) {
              change = new ChangeElement(element.getReferenceFull(), element.mScope);
              change.mOriginalValue = null;
            }

            if (change != null) {
              change.mNewValue = currentValue;
              change.mHasValueChange = true;
              if ((element.mOptions & 0x02) != 0) {
                change.mXSSEncode = true;
              }
              ++numChanges;
              aChanges.add(change);

              logTrackerInformation("scalarChange", element, change);

              if (aResetValues) {
                element.mOriginalValue = currentValue;
                element.mOriginalAggregateValues = null;
              }
            }
          } else if (values instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> currentValues = (Map<String, String>) values;
            Map<String, String> originalValues = getAppropriateMap(element);
            String referenceTail = element.getReferenceFull().substring(element.mLeadingPartialRef.length());
            // Baseline {1: "a", 2: "b"} against current {1: "x"} gives a change for subscript 1
            // from "a" to "x" here, and one for subscript 2 from "b" to null in the leftover loop
            // below.
            for (String subscript : currentValues.keySet()) {
              change = null;
              String currentValue = currentValues.get(subscript);
              if (originalValues.containsKey(subscript)) {
                String origValue = originalValues.get(subscript);
                if (origValue == currentValue) {
                  // NOP
                } else if (origValue != null) {
                  if (!origValue.equals(currentValue)) {
                    change = new ChangeElement(null, element.mScope);
                    change.mOriginalValue = origValue;
                  }
                } else if (currentValue != null) {
                  change = new ChangeElement(null, element.mScope);
                  change.mOriginalValue = null;
                }
                // Clean as we go
                originalValues.remove(subscript);
              } else {
                change = new ChangeElement(null, element.mScope);
                change.mOriginalValue = null;
              }

              if (change != null) {
                change.mReference = element.mLeadingPartialRef + subscript + referenceTail;
                change.mNewValue = currentValue;
                change.mHasValueChange = true;
                if ((element.mOptions & 0x02) != 0) {
                  change.mXSSEncode = true;
                }
                ++numChanges;
                aChanges.add(change);

                logTrackerInformation("scalarChange", element, change);
              }
            }
            if (!originalValues.isEmpty()) {
              for (String subscript : originalValues.keySet()) {
                change = null;

                change = new ChangeElement(null, element.mScope);
                change.mOriginalValue = originalValues.get(subscript);

                change.mReference = element.mLeadingPartialRef + subscript + referenceTail;
                change.mNewValue = null;
                change.mHasValueChange = true;
                if ((element.mOptions & 0x02) != 0) {
                  change.mXSSEncode = true;
                }
                ++numChanges;
                aChanges.add(change);

                logTrackerInformation("scalarChange", element, change);
              }
            }

            if (aResetValues) {
              element.mOriginalValue = null;
              element.mOriginalAggregateValues = (values == NULL_MAP) ? null : currentValues;
            }
          }

          // Shared-scope baselines are reset from the raw read, before sentinel mapping, so a
          // value that vanished clears both baseline kinds.
          if (mayResetValues) {
            if (element.mScope == PageScope.Requestor || element.mScope == PageScope.Node) {
              Object useValues = valuesMaybeNull;
              if (useValues == null) {
                element.mOriginalValue = null;
                element.mOriginalAggregateValues = null;
              } else if (useValues instanceof String) {
                element.mOriginalValue = (String) useValues;
                element.mOriginalAggregateValues = null;
              } else if (useValues instanceof Map) {
                element.mOriginalValue = null;
                element.mOriginalAggregateValues = (Map) useValues;
              }
            }
          }
        }

      }
    }

    // Feeds the counters with the number of elements pruned, read and changed in this pass.
    if (mTrackerUtils.shouldEnableChangeTrackingCounters()) {
      if (mThread == null) { // Defensive, but called from getChanges so usually set
        mThread = (IPRThread) ThreadContainer.get();
      }
      IPAL pal = (IPAL) mThread.getPAL();

      if (numRemoved > 0) {
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount());
        curCount.add(-numRemoved);
      }

      if (numRead > 0) {
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchReadCount());
        curCount.add(numRead);
      }

      if (numChanges > 0) {
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchChangeCount());
        curCount.add(numChanges);
      }
    }
  }

  /**
   * Returns false, meaning the stored baseline can be trusted without a read, only when the
   * optimizer is in use, the probe found no auto-chain or auto-populate on the element, it is
   * thread scoped and not aggregate, and the optimizer saw no change to its segments since the
   * last reset.
   */
  public boolean fetchValue(boolean useOptimizer, WatchElement element) {
    if ((useOptimizer &&
         doesNotHaveAutoPopulateOrAutoChainOrRef(element) &&
         element.mScope == PageScope.Thread &&
         !element.mHasAggregatePropType) &&
         !mMap.mOptimizer.changeDetected(mLastResetTime, element.mSplitRef)) {

      TrackerOptimizationStrategies opt = (TrackerOptimizationStrategies)mMap.mOptimizer;
      // When usage tracking is on, the last segment of each skipped reference is recorded.
      if (TrackerOptimizationStrategies.trackOptimizationUsage) {
        if (opt.proprtiesUsedOptimizer == null){
          opt.proprtiesUsedOptimizer = new HashSet<String>();
        }
        opt.proprtiesUsedOptimizer.add(element.mSplitRef[element.mSplitRef.length-1]);
      }
      return false;
    }
    return true;
  }

  private boolean doesNotHaveAutoPopulateOrAutoChainOrRef(WatchElement element) {
    return element.isNotAutoChainAndAutoPopulate == 0;
  }

  @Override
  public void setIsForRequestorPageTracking(boolean b) {
    mIsForRequestorPageTracking = b;
  }

  /**
   * Logs tracker and watch counts with their peaks, reads and changes, and the report CPU and wall
   * time; only when counters or timers are enabled, info is on and a PAL is given.
   */
  public static void reportPAL(IPAL aPAL, String aDescription) {
    if (mTrackerUtils.shouldEnableChangeTrackingCounters() || mTrackerUtils.shouldEnableChangeTrackingTimers()) {
      if (oLog.isInfoEnabled()) {
        if (aPAL != null) {
          oLog.info(aDescription + (aDescription.length() > 0 ? "\n" : "") +
                    "Trackers: current / peak = " + ((PALCount) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerCount())).getCount() +
                    " / " + ((PALCount) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerMaxCount())).getCount() +
                    "\nWatched elements: current / peak = " + ((PALCount) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchCount())).getCount() + " / " +
                    ((PALCount) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchMaxCount())).getCount() +
                    "\nWatched elements: read / changes = " + ((PALCount) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchReadCount())).getCount() + " / " +
                    ((PALCount) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerWatchChangeCount())).getCount() +
                    "\nReporting time: cpu / wall = " + ((PALDuration) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerReportTime())).getTimes().getThreadCPUSeconds() + " / " +
                    ((PALDuration) aPAL.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerReportTime())).getTimes().getWallSeconds());
        }
      }
    }
  }

  /**
   * Dumps every aggregate and scalar watch in sorted order with its scope and identity hash, so
   * individual element objects can be told apart.
   */
  public void reportWatches(String aDescription) {
    if (oLogDetails.isInfoEnabled()) {
      StringBuilder buf = new StringBuilder(2048);
      buf.append(aDescription).append(aDescription.length() > 0 ? "\n" : "");
      String type = "reference: ";
      for (Iterator<WatchElement> itr = new TreeSet<WatchElement>(mReferencesOfInterest.values()).iterator(); itr.hasNext();) {
        WatchElement element = itr.next();
        buf.append(type).append(element.getReferenceFull())
            .append(" (").append(element.mScope).append(", ").append(System.identityHashCode(element)).append(")\n");
      }
      type = "scalar: ";
      for (Iterator<WatchElement> itr = new TreeSet<WatchElement>(mScalarsOfInterest.values()).iterator(); itr.hasNext();) {
        WatchElement element = itr.next();
        buf.append(type).append(element.getReferenceFull())
            .append(" (").append(element.mScope).append(", ").append(System.identityHashCode(element)).append(")\n");
      }

      oLogDetails.info(buf);
    }
  }

  /**
   * Cross-checks each tracker's requestor-scoped watches against copies of the requestor's shared
   * add/delete and scalar registries, logging each entry's identity hash. Matched entries are
   * removed from the copies; a missing entry, or anything left in the add/delete copy or the
   * collected scalar set, is logged and makes the result false.
   */
  public static boolean diagnoseTrackerPassivation(IPRThread aThread) {
    boolean isValid = true;

    IPRRequestor theRequestor = aThread.getRequestor();
    Map<IWatchElement, Object> addDeleteMap = new HashMap<IWatchElement, Object>(theRequestor.getStreamChangeTrackerInfo().getWatchedAddDelete());

    StreamChangeTrackerMap map = ((PRThreadImpl) aThread).getStreamChangeTrackerMap(true);
    Set<WatchElement> setOfScalars = new HashSet<WatchElement>();
    String type = "";
    for (StreamChangeTracker tracker : map.getTrackers()) {
      // Requestor-page trackers do not register with the shared info and are skipped.
      if (tracker.mIsForRequestorPageTracking) {
        continue;
      }
      Set<WatchElement> setOfScalarWatchElements = new HashSet<WatchElement>((Set) theRequestor.getStreamChangeTrackerInfo().retrieveListOfUniqueRequestorWatchElements(tracker.mPortalThreadName));
      setOfScalars.addAll(setOfScalarWatchElements);

      type = "tracker " + tracker.getID() + " references";
      for (WatchElement element : tracker.mReferencesOfInterest.values()) {
        oLog.infoForced("Content " + type + " WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
      }
      type = "tracker " + tracker.getID() + " scalars";
      for (WatchElement element : tracker.mScalarsOfInterest.values()) {
        oLog.infoForced("Content " + type + " WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
      }

      type = "add/del";
      for (IWatchElement element : addDeleteMap.keySet()) {
        oLog.infoForced("Content " + type + " WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
      }
      type = "scalars";
      for (WatchElement element : setOfScalarWatchElements) {
        oLog.infoForced("Content " + type + " WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
      }

      for (WatchElement element : tracker.mReferencesOfInterest.values()) {
        if (tracker.mPropagateRequestorChanges && element.mScope == PageScope.Requestor) {
          Map<IWatchElement, Object> rmap = null;
          Set<WatchElement> scalarWatchElements = null;
          if (element.mTrackAddDelete) {
            type = "add/del";
            rmap = addDeleteMap;
          } else {
            type = "scalar";
            scalarWatchElements = setOfScalarWatchElements;
          }

          if (rmap != null) {
            if (rmap.containsKey(element)) {
              // Ok
              rmap.remove(element);
            } else {
              isValid = false;
              oLog.infoForced("Missing " + type + " requestor WatchElement (" + System.identityHashCode(element) + "), tracker " + tracker.getID() + ", " + element.getReferenceFull());
            }
          } else if (scalarWatchElements != null) {

            if (scalarWatchElements.contains(element)) {
              scalarWatchElements.remove(element);
            } else {
              isValid = false;
              oLog.infoForced("Missing " + type + " requestor WatchElement (" + System.identityHashCode(element) + "), tracker " + tracker.getID() + ", " + element.getReferenceFull());
            }
          }
        }
      }

      for (WatchElement element : tracker.mScalarsOfInterest.values()) {
        if (tracker.mPropagateRequestorChanges && element.mScope == PageScope.Requestor) {
          Map<IWatchElement, Object> rmap = null;
          Set<WatchElement> scalarWatchElements = null;
          if (element.mTrackAddDelete) {
            type = "add/del";
            rmap = addDeleteMap;
          } else {
            type = "scalar";
            scalarWatchElements = setOfScalarWatchElements;
          }

          if (rmap != null) {
            if (rmap.containsKey(element)) {
              // Ok
              rmap.remove(element);
            } else {
              isValid = false;
              oLog.infoForced("Missing " + type + " requestor WatchElement (" + System.identityHashCode(element) + "), tracker " + tracker.getID() + ", " + element.getReferenceFull());
            }
          } else if (scalarWatchElements != null) {

            if (scalarWatchElements.contains(element)) {
              scalarWatchElements.remove(element);
            } else {
              isValid = false;
              oLog.infoForced("Missing " + type + " requestor WatchElement (" + System.identityHashCode(element) + "), tracker " + tracker.getID() + ", " + element.getReferenceFull());
            }
          }
        }
      }
    }

    type = "add/del";
    for (IWatchElement element : addDeleteMap.keySet()) {
      isValid = false;
      oLog.infoForced("Extraneous " + type + " requestor WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
    }
    type = "scalar";
    for (WatchElement element : setOfScalars) {
      isValid = false;
      oLog.infoForced("Extraneous " + type + " requestor WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
    }

    return isValid;
  }

  public TrackerOptimizationStrategy getOptimizeationStrategy() {
    return mMap.mOptimizer;
  }

  /**
   * Unsorted fallback for reconciliation: each change is looked up among the initial values
   * through one reusable probe element whose reference and hash code are overwritten per change,
   * so no element is allocated per lookup.
   */
  private Object[] operateOnUnsortedSets(Map<WatchElement, WatchElement> orderedInitialValues, Set<ChangeElement> orderedValueChanges) {

    if (orderedValueChanges.size() == 0) {
      return null;
    }

    Iterator<ChangeElement> valueItr = orderedValueChanges.iterator();
    WatchElement tempElement = new WatchElement(this, "", false, 0L);
    while (valueItr.hasNext()) {
      ChangeElement change = valueItr.next();
      if (change.mReference == null) {
        continue;
      }
      tempElement.mReferenceFull = change.mReference;
      tempElement.mHashCode = change.mReference.hashCode();

      WatchElement elem = orderedInitialValues.get(tempElement);
      if (orderedInitialValues.containsKey(tempElement) && elem.mScope == change.mScope) {
        elem.mReportValue = change.mNewValue;
        valueItr.remove();
      }
    }
    return new Object[] {orderedInitialValues, orderedValueChanges };
  }

  /**
   * Maps each element to itself so the reconciliation can look elements up by equality; a TreeMap
   * when sorting, and null for a null set.
   */
  private Map<WatchElement, WatchElement> copySetToMap(Set<WatchElement> aSet, boolean aSort) {
    Map<WatchElement, WatchElement> map = null;
    if (aSet != null) {
      map = aSort ? new TreeMap<>() : new HashMap<>();
      for (WatchElement elem : aSet) {
        map.put(elem, elem);
      }
    }
    return map;
  }

  /**
   * Returns a clone so comparisons can remove matched subscripts without touching the baseline;
   * without a baseline an empty map means every current subscript is new.
   */
  private Map<String, String> getAppropriateMap(WatchElement element) {
    if (element.mOriginalAggregateValues == null) {
      return new TreeMap<String, String>();
    }

    Map<String, String> origMap = element.mOriginalAggregateValues;

    return (origMap instanceof LinkedHashMap) ? (Map<String, String>) ((LinkedHashMap<String, String>) element.mOriginalAggregateValues).clone()
    : (Map<String, String>) ((TreeMap<String, String>) element.mOriginalAggregateValues).clone();
  }

  StreamChangeTrackerMap getStreamChangeTrackerMap() {
    return mMap;
  }

  /**
   * The unique identifier of the thread which uses the listener. Defaults to "STANDARD".
   * A thread with same portal thread is supposed to share the listener's possible
   * add/delete changes over a scalar on the requestor page .
   * @param aPortalThreadName for example a portal thread can be STANDARD thread or BRS web Servlet thread etc
   */
  @Override
  public void setPortalThreadName(String aPortalThreadName) {
    // Blank names are refused with an exception because they key the requestor's shared watch
    // registry.
    if (StringUtils.isBlank(aPortalThreadName)) {
      oLog.error("PortalThreadName can never be null or empty");
      throw new IllegalArgumentException("PortalThreadName can never be null or empty");
    }
    mPortalThreadName = aPortalThreadName;
  }

  @Override
  public void setIsProxyForRequestorChanges(boolean aIsProxy) {
    // NOP
  }

  /**
   *
   * @param aIsPortalThread true on portal thread (B-), false on requestor (A-) thread
   */
  @Override
  public void setConsumesProxyTracks(boolean aIsPortalThread) {
    // NOP
  }

  @Override
  public void setIsProxyFor(String aParentThreadName) {
    // NOP
  }

  /**
   * Orders reference strings with numeric list subscripts; see compareReferences.
   */
  private static class TrackedElementComparator implements Comparator<String> {

    public TrackedElementComparator() {
    }

    @Override
    public int compare(String o1, String o2) {
      return compareReferences(o1, o2);
    }
  }

  /**
   * Files a change matched for a watch into the tracker's sets. Value changes take the scalar
   * baseline as their original value and replace any equal earlier entry; add/delete changes
   * record the watch reference without a trailing "()"; embedded changes record the aggregate
   * watch reference.
   */
  void addChange(WatchElement aWatchElement, ChangeElement aElement) {
    if (aWatchElement.mTrackValues && aElement.mHasValueChange) {
      if (aWatchElement.mIsScalar) {
        aElement.mOriginalValue = aWatchElement.mOriginalValue;
      }
      // Removing before adding makes the set keep the newer object with its newer value instead of
      // the first one added.
      if (mValueChanges.contains(aElement)) {
        mValueChanges.remove(aElement);
      }
      if ((aWatchElement.mOptions & 0x02) != 0) {
        aElement.mXSSEncode = true;
      }
      mValueChanges.add(aElement);
      logTrackerInformation("valueChanges", aWatchElement, null);
    }
    if (aWatchElement.mTrackAddDelete && aElement.mHasAddDelete) {
      if (aWatchElement.mReferenceFull.endsWith("()")) {
        mAddDeleteChanges.add(aWatchElement.mReferenceFull.substring(0, aWatchElement.mReferenceFull.length() - 2));
      } else {
        mAddDeleteChanges.add(aWatchElement.mReferenceFull);
      }
      logTrackerInformation("addDeleteChanges", aWatchElement, null);

      // Requestor-page tracking also keeps the change element, and records lists and pages as
      // overrides so later changes beneath them are ignored.
      if (mIsForRequestorPageTracking) {
        mAddDeleteChangeElements.add(aElement);
        if (aElement.mIsList || aElement.mIsPage) {
          mOverRideChanges.add(aElement.mReference);
        }
      }
    }
    if (aWatchElement.mTrackEmbedded && !aWatchElement.mIsScalar && aElement.mHasElementChange) {
      mEmbeddedChanges.add(aWatchElement.mReferenceFull);
      logTrackerInformation("embeddedChanges", aWatchElement, null);
    }
  }

  /**
   * Per-thread registry of trackers keyed by ID, plus shared filters rebuilt from the trackers'
   * aggregate watches: the top page names and property names that trackChangeForAjaxDrift checks
   * before scanning any tracker.
   */
  public static class StreamChangeTrackerMap implements Serializable {
    private static final long serialVersionUID = -6297227818296955643L;

    private final Map<String, StreamChangeTracker> mMap;
    private final Set<String> mPagesOfInterest;
    private final Set<String> mPropertiesOfInterest;
    private final Set<WatchElement> mRemovedElements;
    /**
     * Counter behind getNextTrackerSequence; it only grows, even when trackers are removed or the
     * map is cleared, so IDs are not reused.
     */
    private long mTrackerSequence;

    /**
     * Stays true until an aggregate watch that is not scalar is registered; while true,
     * trackChangeForAjaxDrift can reject changes by property name alone.
     */
    boolean mOnlyScalarRefs = true;

    /**
     * Set while clear runs so that refreshAll, triggered by the trackers' own cleanup, does not
     * rebuild filters that are about to be emptied.
     */
    boolean mInCleanup = false;

    /**
     * Replaced in put as the tracker count changes, reset on every reset of change lists, and set
     * to null by clear.
     */
    TrackerOptimizationStrategy mOptimizer;

    public StreamChangeTrackerMap() {
      mMap = new HashMap<String, StreamChangeTracker>();
      mPagesOfInterest = new HashSet<String>();
      mPropertiesOfInterest = new HashSet<String>();
      mRemovedElements = new HashSet<WatchElement>();
    }

    Set<WatchElement> getRemovedElements() {
      return mRemovedElements;
    }

    public String getNextTrackerSequence() {
      return Long.toString(++mTrackerSequence);
    }

    /**
     * Withdraws each tracker's shared requestor scalars and clears its watches, filling in a
     * missing thread or requestor from the arguments. Then it lowers the tracker counter, empties
     * the map and filters and drops the optimizer. An empty map is left untouched.
     */
    public void clear(String aName, IPRRequestor aRequestor, IPRThread aThread) {
      if (!mMap.isEmpty()) {
        mInCleanup = true;

        for (StreamChangeTracker tracker : getTrackers()) {
          if (tracker.mThread == null) {
            tracker.mThread = aThread;
          }

          if (tracker.mRequestor == null) {
            tracker.mRequestor = aRequestor;
          }

          if (tracker.mThread != null && tracker.mRequestor != null) {
            aRequestor.getStreamChangeTrackerInfo().removeRequestorWatchedScalars(tracker.mPortalThreadName, tracker.mThreadName, tracker.mID);
            tracker.clearAllWatchs();
          }
        }

        if (aThread != null && mTrackerUtils.shouldEnableChangeTrackingCounters()) {
          // Decrement current while holding on to max
          IPAL pal = (IPAL) aThread.getPAL();
          PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerCount());
          curCount.add(-mMap.size());

          if (oLog.isInfoEnabled()) {
            reportPAL(pal, "(thread clear " + aName + ")");
          }
        }

        mMap.clear();
        mPagesOfInterest.clear();
        mPropertiesOfInterest.clear();
        mOnlyScalarRefs = true;
        mInCleanup = false;
        mOptimizer = null;
      }
    }

    public StreamChangeTracker get(String aID) {
      return mMap.get(aID);
    }

    public boolean isEmpty() {
      return mMap.isEmpty();
    }

    public void put(IPRThread aThread, String aID, StreamChangeTracker aTracker) {
      mMap.put(aID, aTracker);
      // The optimizer is chosen again for the new tracker count, taking the tracker's last reset
      // time.
      mOptimizer = TrackerOptimizationStrategies.getOptimizationStrategy(mOptimizer, aTracker.mLastResetTime, mMap.size());


      if (mTrackerUtils.shouldEnableChangeTrackingCounters()) {
        IPAL pal = (IPAL) aThread.getPAL();
        PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerCount());
        curCount.increment();
        PALCount maxCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerMaxCount());
        if (curCount.getCount() > maxCount.getCount()) {
          maxCount.increment();
        }
      }
    }

    /**
     * Adds a newly watched aggregate's page and property names to the filters, but only if the
     * tracker is still registered.
     */
    public void refresh(StreamChangeTracker aTracker, WatchElement aElement) {
      if (mMap.containsKey(aTracker.getID())) {
        refreshElement(aElement);
      }
    }

    /**
     * Rebuilds the page filter from all registered trackers' aggregate watches; the property name
     * set and mOnlyScalarRefs are only added to, not rebuilt.
     */
    public void refreshAll() {
      if (!mInCleanup) {
        mPagesOfInterest.clear();

        for (StreamChangeTracker tracker : getTrackers()) {
          if (mMap.containsKey(tracker.getID())) {
            for (WatchElement element : tracker.mReferencesOfInterest.values()) {
              refreshElement(element);
            }
          }
        }
      }
    }

    private void refreshElement(WatchElement aElement) {
      mPagesOfInterest.add(aElement.mTopPageName);

      // One non-scalar aggregate is enough to turn off the scalar-only shortcut for the whole
      // thread.
      mOnlyScalarRefs &= aElement.mIsScalar;
      String[] splitRef = aElement.mSplitRef;
      if (splitRef != null && splitRef.length > 1) {
        // Segment 0 is the page and is skipped; subscripts are stripped so "Items(3)" registers
        // "Items".
        for (int ipos = 1; ipos < splitRef.length; ++ipos) {
          String sref = splitRef[ipos];
          int idx = sref.indexOf('(');
          if (idx > 0) {
            mPropertiesOfInterest.add(sref.substring(0, idx));
          } else {
            mPropertiesOfInterest.add(sref);
          }
        }
      }
    }

     /**
      * With aRemoveTracker false the tracker stays registered and only the filters are rebuilt,
      * which clearWatchList uses after dropping a tracker's watches.
      */
     public void remove(StreamChangeTracker aTracker, boolean aRemoveTracker) {
      if (mMap.containsKey(aTracker.getID())) {
        if (aRemoveTracker) {
          if (oLogDetails.isWarnEnabled()) {
            oLogDetails.warn("Discarding tracker " + aTracker.getID(), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
          }

          mMap.remove(aTracker.getID());

          if (mTrackerUtils.shouldEnableChangeTrackingCounters()) {
            IPAL pal = (IPAL) aTracker.mThread.getPAL();
            PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerCount());
            curCount.add(-1);
          }
        }

        refreshAll();
      }
    }

     public void removeStaleTracker(IPRThread aThread, String aPageName, String aWindowID) {
       // Without a page name or window ID nothing identifies a stale tracker, so none are removed.
       if (aPageName != null || aWindowID != null) {
         IPAL pal = mTrackerUtils.shouldEnableChangeTrackingCounters() ? (IPAL) aThread.getPAL() : null;
         boolean anyRemoved = false;


         for (Iterator<StreamChangeTracker> itr = getTrackers().iterator(); itr.hasNext();) {
          StreamChangeTracker tracker = itr.next();
          if (tracker.matchesKeyRefNotNull(aPageName, aWindowID)) {
            if (oLogDetails.isWarnEnabled()) {
              oLogDetails.warn("Discarding tracker " + tracker.getID(), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
            }
            if (pal != null) {
              PALCount curCount = (PALCount) pal.getStatVal(mTrackerUtils.getPalStatFinder().getTrackerCount());
              curCount.add(-1);
            }
            // Removing through the values view iterator also removes the entry from the map.
            itr.remove();
            anyRemoved = true;
          }
        }

        if (anyRemoved) {
          refreshAll();
        }
      }
    }



    /**
     * Called when a top-level page is deleted: thread-scoped scalars on it are flagged deleted,
     * and so are aggregates when the page was in the filter; each is queued for the WatchRemoved
     * report. Flagged elements are pruned later. Any exception is only logged at debug level.
     */
    public void removeWatchOnDeletedPage(String aName) {
      try {
        boolean wasHere = mPagesOfInterest.remove(aName);
        for (StreamChangeTracker tracker : getTrackers()) {
          setDeletedFlagOnWatchElements(tracker, aName);
          if (wasHere) {
            for (Iterator<WatchElement> itr = tracker.mReferencesOfInterest.values().iterator(); itr.hasNext();) {
              WatchElement element = itr.next();
              if (!element.mIsDeleted && element.mTopPageName.equals(aName) && element.mScope == PageScope.Thread) {
                element.setIsDeleted();
                mRemovedElements.add(element);
              }
            }
          }
        }
      } catch (Exception e) {
        oLog.debug("Exception during remove watch from Stream Change Tracker for page : " + aName + ". Reason : ", e);
      }
    }

    Collection<StreamChangeTracker> getTrackers() {
      return mMap.values();
    }

    /**
     * Uses the tracker's per-page scalar index, so only scalars registered for that page are
     * visited.
     */
    private void setDeletedFlagOnWatchElements(StreamChangeTracker tracker, String pageName) {
      if (tracker.doesPageHaveTrackedElements(pageName)) {
        for (WatchElement element : tracker.getWatchElementsForPage(pageName)) {
          if (!element.mIsDeleted && element.mScope == PageScope.Thread) {
            element.setIsDeleted();
            mRemovedElements.add(element);
          }
        }
      }
    }


  }

}
