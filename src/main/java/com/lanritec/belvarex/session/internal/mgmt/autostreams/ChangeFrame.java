package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IChangeFrame;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents collection of changes for each change frame in a multi
 * threaded scenario. - Property names collected - Collection of ChangeElements
 * 
 * A Change Frame provides access to collection of scalar change properties,
 * property names. Merge changes method given source and destination pages
 * merge source changes in destination page.
 * 
 */
public class ChangeFrame implements IChangeFrame {

  private static final String VERSION = ModuleVersion.register("$Id: ChangeFrame.java 131204 2015-04-09 05:35:08Z JordanBlake $");

  // Maintains references for all ADDDELETE
  private Set<ChangeElement> mAddDeleteChangeElements;

  // Maintains reference for all change elements in the Frame including
  // elements
  // that are replaced by non-scalar changes
  // In case of Non-scalar change, only the container object assigned with list
  // action is recorded here
  private Set mValueChanges;

  // List changes
  private Set<String> mOverRideChanges;

  private StreamChangeTracker mChangeTracker;

  private int mThreadUseCount;
  private int mId;

  private Set<String> mScalarPropNames;
  private Set<String> mListPropNames;
  private Set<String> mDeletePropNames;
  private boolean initailzed;

  private ChangeFrame(Set<ChangeElement> aAddDeleteChangeElements,
      Set aValueChanges, Set<String> aOverRideChanges, StreamChangeTracker aChangeTracker) {
    mAddDeleteChangeElements = aAddDeleteChangeElements;
    mValueChanges = aValueChanges;
    mOverRideChanges = aOverRideChanges;
    mChangeTracker = aChangeTracker;
    mThreadUseCount = 0;
  }

  @Override
  public void setId(int aId) {
    mId = aId;
  }

  @Override
  public int getId() {
    return mId;
  }

  public Set<ChangeElement> getAddDeleteChangeElements() {
    return mAddDeleteChangeElements;
  }

  public Set getValueChanges() {
    return mValueChanges;
  }

  public Set<String> getOverRideChanges() {
    return mOverRideChanges;
  }

  /**
   * Creates a ChangeFrame from the given changes.
   * 
   * @param aAddDeleteChangeElements
   * @param aValueChanges
   * @param aOverRideChanges
   * @param aChangeTracker
   * @return the new ChangeFrame
   */
  public static ChangeFrame getChangeFrame(
      Set<ChangeElement> aAddDeleteChangeElements, Set aValueChanges,
      Set<String> aOverRideChanges, StreamChangeTracker aChangeTracker) {
    return new ChangeFrame(aAddDeleteChangeElements, aValueChanges,
        aOverRideChanges, aChangeTracker);
  }

  @Override
  public void mergeChange(ClipboardPage aSourcePage,
      ClipboardPage aDestinationPage) {
    // Lazy instantiation of ChangeFrame for save the storage of changes.
    // Changes are processed and change elements are decomposed when there
    // is request for comparison.
    if (!initailzed) {
      // The first merge turns the raw change sets into property-name sets and then drops the raw
      // sets, so later calls reuse the names and getPropertiesCount switches to counting names.
      initalize();
    }
    mergeAddDeleteChanges(aSourcePage, aDestinationPage);

    // Scalar changes
    mergeScalarChanges(aSourcePage, aDestinationPage);

    // List Changes
    // Doing this at the end as index info may have impact on application of
    // changes
    overrideListChanges(aSourcePage, aDestinationPage);

  }

  @Override
  public void incrementThreadUse() {
    this.mThreadUseCount++;

    if (MultiThreadHelper.mtLog.isDebugEnabled()) {
      MultiThreadHelper.mtLog.debug(mId + " is incremented to "
          + this.mThreadUseCount);
    }
  }

  @Override
  public void decrementThreadUse() {
    // The count never goes below zero, so an extra decrement is ignored.
    if (this.mThreadUseCount > 0) {
      this.mThreadUseCount--;
    }
    if (MultiThreadHelper.mtLog.isDebugEnabled() && this.mThreadUseCount <= 0) {

      MultiThreadHelper.mtLog.debug(mId + " is reduced to "
          + this.mThreadUseCount);
    }
  }

  @Override
  public int getThreadUseCount() {
    return this.mThreadUseCount;
  }

  @Override
  public boolean isAnyThreadUsing() {
    return this.mThreadUseCount > 0;
  }

  private void mergeAddDeleteChanges(ClipboardPage aSourcePage,
      ClipboardPage aDestinationPage) {
    // Order doesnt matter as we have unique property names
    for (String propName: mDeletePropNames) {
      aDestinationPage.remove(propName);
    }
  }

  private void mergeScalarChanges(ClipboardPage aSourcePage,
      ClipboardPage aDestination) {
    if (aSourcePage == null || aDestination == null) {
      return;
    }
    for (String propName: mScalarPropNames) {
      ClipboardProperty localProp = aSourcePage.getIfPresent(propName);
      if (localProp == null) {
        continue;
      }
      char mode = localProp.getMode();
      // Mode 's' is copied as a string value. Any other mode is copied as the whole property.
      if (mode == 's') {
        aDestination.putString(propName, aSourcePage.getString(propName));
      } else {
        aDestination.put(localProp);
      }
    }
  }

  private void overrideListChanges(ClipboardPage aSourcePage,
      ClipboardPage aDestinationPage) {

    for (String propName : mListPropNames) {
      ClipboardProperty localProp = aSourcePage.getIfPresent(propName);
      ClipboardProperty originalProp = aDestinationPage
          .getIfPresent(propName);
      // A property is removed when the source no longer has it, or when its mode differs from the
      // destination's, so a fresh property of the right mode is built before the value is copied.
      if ((localProp == null && originalProp != null)
          || (originalProp != null && localProp.getMode() != originalProp
              .getMode())) {
        aDestinationPage.remove(propName);
      }
      if (localProp != null) {
        aDestinationPage.getProperty(propName)
            .setValue(aSourcePage.getProperty(propName));
      }
    }
  }

  public List<String> getScalarChanges() {

    List<String> scalarChanges = new ArrayList<String>();

    return scalarChanges;

  }

  @Override
  public void dispose() {
    if (mChangeTracker != null) {
      mChangeTracker.discardTracker();
    }
  }

  private void initalize() {

    initializeScalarPropNames();
    initializeListPropNames();
    initializeDeletePropNames();
    initailzed = true;
    
    // Once these are nulled, calling an initialize step again would fail, so the initailzed flag
    // must be set before any later merge.
    mValueChanges = null;
    mOverRideChanges = null;
    mAddDeleteChangeElements = null;
  }

  private void initializeDeletePropNames() {
    mDeletePropNames = new HashSet<String>();
    for (ChangeElement next : mAddDeleteChangeElements) {

      if (next.addOrDelete.equals("delete")) {
        String ref = next.mReference;
        // The name keeps the leading dot. For example "pyWorkPage.pyStatus" yields ".pyStatus". A
        // reference with no dot makes indexOf return -1 and substring throw.
        String propName = ref.substring(ref.indexOf("."));
        mDeletePropNames.add(propName);
      }
    }
  }

  private void initializeListPropNames() {
    mListPropNames = new HashSet<String>();
    for (String listRef : mOverRideChanges) {
      String ref = listRef;
      String propName = ref.substring(ref.indexOf("."));
      mListPropNames.add(propName);

    }
  }

  private void initializeScalarPropNames() {

    mScalarPropNames = new HashSet<String>();
    Set orderedChanges = mValueChanges;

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

        // The same reference, including both values being null, means no change. Otherwise equals
        // is used, and only when the original value is non-null.
        if (change.mOriginalValue == change.mNewValue) {
          reportChangedValue = false;

        } else if (change.mOriginalValue != null
            && change.mOriginalValue.equals(change.mNewValue)) {
          reportChangedValue = false;
        }

      }

      // References that are already relative (starting with ".") are skipped. Only references that
      // begin with a page name are reduced to a property name.
      if (reportChangedValue && !ref.startsWith(".")) {
        String propName = ref.substring(ref.indexOf("."));
        mScalarPropNames.add(propName);
      }
    }

  }

  @Override
  public int getPropertiesCount() {
    // Before the first merge this counts raw change entries, and afterwards it counts distinct
    // property names, so the two values can differ for the same frame.
    if (initailzed) {
      return mDeletePropNames.size() + mListPropNames.size()
          + mScalarPropNames.size();
    } else {
      return mAddDeleteChangeElements.size() + mOverRideChanges.size()
          + mValueChanges.size();

    }
  }

}
