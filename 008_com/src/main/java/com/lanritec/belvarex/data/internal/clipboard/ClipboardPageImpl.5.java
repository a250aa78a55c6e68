package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Clipboard page backed by a map of property name to property. Most of this file is the putAll
 * merge, which copies a source map or page into this page under a MergeStrategy.
 */
public class ClipboardPageImpl extends ClipboardPageBase implements
    ClipboardPageAPI,
    ClipboardPage {

  private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);
  /**
   * Defaults to true. When set, the Java object wrapper is copied before the entries; otherwise it
   * is copied after them (see the end of putAll).
   */
  private static final boolean gUseB22400 = PREngineProvider.getExec().getSettings()
      .getAsBoolean("/Compatibility/UseB22400", true);

  HashMap mContent;
  protected String mObjectClass;
  StorageStream mActivePropertyStream;

  /**
   * Method to put all the entries of a map into the page.
   *
   * @param aSource is the source map. This may be a ClipboardPage.
   * @param aPutAllOption is the put-all option, converted to a merge strategy.
   * @throws ReadOnlyException if the page is read only.
   * @throws InvalidParameterException if aSource is null.
   */
  @Override
  void putAllAndReconcileRefProps(Map aSource,
      byte aPutAllOption,
      boolean  aAvoidChangeTracking,
      ClipboardPageBase aTopLevelDestinationPage,
      boolean aBypassReadOnly) {

    ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
    this.putAll(aSource, MergeStrategy.convertToStrategy(aPutAllOption), false, null, false, referencePropertyDuplicator);
    if (aSource instanceof ClipboardPage) {
      // Reference properties are duplicated only after every entry is in place, and only when the
      // source is a page.
      referencePropertyDuplicator.execute();
    }
  }

  void expandAllIfUnexpandedReferenceProperties(ClipboardPage aSource) {
    if (mActivePropertyStream != null && ! mActivePropertyStream.isFullyExpanded())
      mActivePropertyStream.expandAllIfUnexpandedReferenceProperties(aSource);
  }


  /**
   * Method to put all the entries of a map into the page.
   *
   * @param aSource is the source map. This may be a ClipboardPage.
   * @param strategy is the merge strategy.
   * @throws ReadOnlyException if the page is read only.
   * @throws InvalidParameterException if aSource is null.
   */

  @Override
  public void putAll(Map aSource, MergeStrategy strategy) {
    ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
    this.putAll(aSource, strategy, false, null, false, referencePropertyDuplicator);
  }


  @Override
  void putAll(Map aSource,
              MergeStrategy strategy,
              boolean  aAvoidChangeTracking,
              ClipboardPageBase aTopLevelDestinationPage,
              boolean aBypassReadOnly,
              ReferencePropertyDuplicator referencePropertyDuplicator) {
    // The current parent of this page becomes the prospective parent passed on to every property
    // copy.
    this.putAll(aSource,strategy,aAvoidChangeTracking,aTopLevelDestinationPage,
      aBypassReadOnly, referencePropertyDuplicator, this.getParent());
  }

  void putAll(Map aSource,
              MergeStrategy strategy,
              boolean  aAvoidChangeTracking,
              ClipboardPageBase aTopLevelDestinationPage,
              boolean aBypassReadOnly,
              ReferencePropertyDuplicator referencePropertyDuplicator,
              ClipboardObject aProspectiveParent) {
    if (isReadOnly() && !aBypassReadOnly) {
      throw new ReadOnlyException(getReference(),
                                   getClass().getName(),
                                   "putAll(Map, byte, boolean, ReadOnlyBasicPage, boolean)");
    }
    if (aSource == null) {
      throw new InvalidParameterException("aSource", getClass().getName(), "putAll(Map, byte)", "cannot be null.  page: "+getReference());
    }
    // Merging a page into itself changes nothing, so this returns early instead of reading and
    // writing the same map.
    if (equals(aSource)) {
      return;
    }

    // Change tracking can be skipped only for a plain OVERRIDE copy from a non-virtual page into a
    // target with at most one property. With one property, it is skipped only if that property is
    // pxObjClass and matches the source class.
    if (!aAvoidChangeTracking
        && strategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE
        && aSource instanceof ClipboardPageAPI
        && !((ClipboardPageAPI)aSource).isVirtualPage()
        && size()<=1
        && checkSafetyOfAutoChainAvoidance()
        && (
           !(aSource instanceof ClipboardPageBase)
             || ((ClipboardPageBase)aSource).checkSafetyOfAutoChainAvoidance()
           )
        ) {
      boolean canAvoidChangeTracking = false;
      int numPropsInTarget = size();
      if (numPropsInTarget==0) {
        // target is empty, so we can definitely avoid change tracking
        canAvoidChangeTracking = true;
      } else if (numPropsInTarget==1) {
        // target only has pxObjClass. So go for the overhead of getting that and compare the values,
        // and overriding the pageClass only if it is the same.
        String targetClass = getStringIfPresent("pxObjClass");
        if (targetClass != null) {
          String sourceClass = ((ClipboardPage)aSource).getStringIfPresent("pxObjClass");
          if (sourceClass != null && sourceClass.equals(targetClass)) {
            canAvoidChangeTracking = true;
          }
        }
      }
      if (canAvoidChangeTracking) {
        aAvoidChangeTracking = true;
        // This page becomes the top-level destination for the untracked copy.
        aTopLevelDestinationPage = this;
      }
    }

    // Deleted-property changes are carried over only when the source is its own top-level page.
    if (aAvoidChangeTracking &&
        strategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE &&
        aSource instanceof ClipboardPageBase &&
        ((ClipboardPageBase)aSource).getTopLevelPage("Code-") == aSource) { // merging entries from a top level page
      ChangedPropertyListsImpl.copyDeletedChanges((ClipboardPageBase)aSource, this, aTopLevelDestinationPage);
    }


    // The quick way copies every source value as it stands. It needs untracked changes and a
    // non-virtual source page.
    boolean canUseTheQuickWay = aAvoidChangeTracking &&
                                aSource instanceof ClipboardPageAPI &&
                                !(aSource instanceof VirtualClipboardPageImpl) &&
                                !(aSource instanceof VirtualClipboardPageImplWrapper);

    if ( canUseTheQuickWay ){
      int numPropsInTarget = size();
      // A target with exactly one property keeps the quick way only if that property is pxObjClass
      // with the same value as the source. More than one property always forces the entry-by-entry
      // copy.
      if (numPropsInTarget==1) {
        // target page only has pxObjClass, so use the quick way only if the source has the same class.
        String targetClass = getStringIfPresent("pxObjClass", false, true);
        if (targetClass != null) {
          String sourceClass = ((ClipboardPage)aSource).getStringIfPresent("pxObjClass");
          if (sourceClass==null || !sourceClass.equals(targetClass)) {
            canUseTheQuickWay = false;
          }
        } else {
          canUseTheQuickWay = false; // there was some page level property, but not pxObjClass; we can't trust the quick way
        }
      } else if (numPropsInTarget>1) {
        canUseTheQuickWay = false;
      }
    }

    boolean sourceIsSpecialJavaPage = false;
    if (aSource instanceof ClipboardPageAPI) {
      if (((ClipboardPageAPI) aSource).isSpecialJavaPage())
        sourceIsSpecialJavaPage = true;
    }

    ClipboardProperty parentProperty = getParentProperty();
    // A page under a special Java property is marked special before anything is copied into it.
    if (parentProperty != null && (((PegaClipboardProperty)parentProperty).isSpecialJavaProperty() && ! isSpecialJavaPage())) {
      setAsSpecialJavaPage(true, false);
    }

    if (gUseB22400 && ! sourceIsSpecialJavaPage)
      copyJavaObjectWrapper(aSource);

    if (sourceIsSpecialJavaPage) {
      // When the wrapper copy handles a special Java source, nothing else is copied. Subscripts
      // are not refreshed either.
      if (copiedWithWrapper(aSource, referencePropertyDuplicator))
        return;
    }
    if (aSource instanceof ClipboardPageImpl)
      ((ClipboardPageImpl)aSource).expandAllIfUnexpandedReferenceProperties((ClipboardPage)aSource);

    // Any setting other than exactly "false", null included, enables deferred copying of
    // association properties.
    AutoPopulateDuplicator autoPopulateDuplicator =  !("false").equals(reconcileAutoPopulatePropOnCopy) ?
        new AutoPopulateDuplicatorImpl() : DoNothing_AutoPopulateDuplicator.getInstance();

    if (canUseTheQuickWay) {
      ClipboardPageAPI sourcePage = (ClipboardPageAPI)aSource;
      Collection values = ((sourcePage instanceof ClipboardPageImpl) ? ((ClipboardPageImpl)sourcePage).copyValues() : sourcePage.values());
      int expandedCountBefore = 0;
      for (Iterator valItr = values.iterator(); valItr.hasNext();) {

        ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI)valItr.next();
        if(sourceProp != null) {
          copyNonAutoPopulateProperties(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage,
              referencePropertyDuplicator, aProspectiveParent, autoPopulateDuplicator);
        }
        // Counts every value, nulls included, so the total can be compared with the source map
        // size after the loop.
        expandedCountBefore++;
      }
      autoPopulateDuplicator.execute();
      if (sourcePage instanceof ClipboardPageImpl) {
        ClipboardPageImpl sPageImpl = (ClipboardPageImpl)aSource;
        // If copying expanded the source, its map grew. For example, 3 counted values against 5
        // entries now. Then the copied stream no longer matches, so the target is emptied and
        // refilled entry by entry.
        if (expandedCountBefore == sPageImpl.mContent.size()) {
          // the source was not expanded during the copy, so its stream can be copied as well
          if (sPageImpl.mActivePropertyStream != null) {
            mActivePropertyStream = sPageImpl.mActivePropertyStream.copy();
          }
        } else {
          // the source was expanded during the copy; clear and fall back to the entry by entry copy below
          clear(true,true);
          // Reference properties queued by the abandoned quick copy are dropped so the fallback
          // does not queue them twice.
          referencePropertyDuplicator.clear();
          canUseTheQuickWay = false;
        }
      }
    }

    if (!canUseTheQuickWay) {

      // copy pxObjClass first
      if (strategy.getMergeOperation('S') == MergeStrategy.PUTALL_OPERATION.OVERRIDE ||
          mObjectClass == null || mObjectClass.length() == 0)
      {
        ClipboardPropertyImpl copyProp = null;
        if (aSource instanceof ClipboardPage) {
          ClipboardProperty sourceClassProp = ((ClipboardPage)aSource).getIfPresent("pxObjClass");
          if (sourceClassProp != null) {
            copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
            copyProp.mimic(sourceClassProp, referencePropertyDuplicator, null);
          }
        } else {
          Object className = aSource.get("pxObjClass");
          if (className instanceof String) {
            copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 's');
            copyProp.setName("pxObjClass");
            copyProp.setValue(className);
          }
        }

        if (copyProp != null) {
          // The old class property is removed before the new one is put in its place.
          removeOverride("pxObjClass", true, false, true);
          put(true, "pxObjClass",  copyProp, !aAvoidChangeTracking, false, true, true, true);
        }
      }

      Map.Entry sourceEntry = null;
      if (aSource.size() > 0) {
        Iterator sourceIterator = aSource.entrySet().iterator();
        while (sourceIterator.hasNext()) {
          boolean putEntry = false;

          sourceEntry = (Map.Entry)sourceIterator.next();

          // Every key must be a String. Any other key stops the copy with an exception, possibly
          // after earlier entries were already copied.
          if (!(sourceEntry.getKey() instanceof String)){
            throw new InvalidParameterException("aSource", getClass().getName(), "putAll(Map, byte)", "entry key must be a String.  page: "+getReference());
          }
          if ( sourceEntry.getKey().equals("pxObjClass") ) continue;  // pxObjClass was handled above
          // skip pxListSubscript when the source page is an element of a list property
          if ( sourceEntry.getKey().equals("pxListSubscript") ) {
            ClipboardProperty parent = ((ClipboardPageAPI)aSource).getParentProperty();
            if (parent != null && parent instanceof ClipboardPropertyBase) {
              ClipboardPropertyBase grandParent = (ClipboardPropertyBase) parent.getParentProperty();
              if (grandParent != null && grandParent.checkMode() == 'L') continue;
            }
          } 

          String sourceReference;
          Object key = sourceEntry.getKey();
          sourceReference = (String)key;
          if (sourceReference != null) {
            // An empty key becomes "none" only on a group page; otherwise it stays empty. A key
            // without a leading dot gets one, so "pyLabel" becomes ".pyLabel".
            if (sourceReference.length() == 0) {
              if (isGroup()) {
                sourceReference = "none";
              }
            } else if (sourceReference.charAt(0) != '.') {
              StringBuilder buff = StringBuilderFactory.acquire(256);              buff.append('.').append(sourceReference);
              sourceReference = StringBuilderFactory.exchangeForString(buff);
            }
          }

          // OVERRIDE always replaces. The other strategies look at whether the target already has
          // the property and what its mode is.
          if ( strategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE ){
            putEntry = true;
          } else {

            PropertyReference.I ref;

            try {
              ref = PropertyReferencePoolImpl.get(sourceReference);
            } catch ( PRRuntimeException e ) {
              // A key that cannot be parsed as a property reference is reported against this page.
              throw new InvalidReferenceException(getReference(), "source property '"+sourceReference+"' invalid");
            }

            // A property missing from the target is always copied whole.
            if (!ref.exists(this)) {
              putEntry = true;

            } else if ( sourceEntry.getValue() instanceof ClipboardProperty ){

              // When the target property exists but the source value is not a ClipboardProperty,
              // the entry is not put.
              ClipboardPropertyImpl targetProp = ((ClipboardPropertyImpl)ref.get(this));
              ClipboardPropertyAPI sourceProp = null;
              if (sourceEntry.getValue() instanceof VirtualClipboardPropertyImpl) {
                sourceProp = ((VirtualClipboardPropertyImpl)sourceEntry.getValue()).getClipboardPropertyImpl(this);
              } else {
                sourceProp = (ClipboardPropertyAPI)sourceEntry.getValue();
              }

              // process according to each strategy
              boolean mergeCompatible = arePropertiesCompatibleForMerge(sourceProp, targetProp);
              // The merge operation is chosen by the target's mode.
              char mode = targetProp.checkMode();

              if (mergeCompatible) {
                MergeStrategy.PUTALL_OPERATION mergeOption = strategy.getMergeOperation(mode);
                // A custom merge function writes into the target itself, so the entry is not put
                // afterwards.
                if( mergeOption == MergeStrategy.PUTALL_OPERATION.CUSTOM) {
                  // invoke the custom merge functions
                  strategy.getMergeFunction().apply(sourceProp, targetProp);
                  putEntry = false;

                } else if (mergeOption == MergeStrategy.PUTALL_OPERATION.OVERRIDE) {
                  putEntry = true;

                } else if (mode == 'S') {

                  ClipboardPageBase embedTargetPage = (ClipboardPageBase)targetProp.getPageValue();
                  // Embedded pages, groups and lists merge recursively. Read-only is bypassed for
                  // the nested pages.
                  embedTargetPage.putAll(sourceProp.getPageValue(), strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);

                } else if (mode == 'G') {

                  for (Iterator sourceIter = sourceProp.iterator(); sourceIter.hasNext();) {
                    ClipboardProperty embedSourceProp = (ClipboardProperty)sourceIter.next();
                    String embedSourcePageName = embedSourceProp.getName();
                    ClipboardPageBase targetSourcePage = (ClipboardPageBase)targetProp.getPageValue(embedSourcePageName);
                    targetSourcePage.putAll(embedSourceProp.getPageValue(), strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                  }
                } else if (mode == 'L') {

                  if (mergeOption == MergeStrategy.PUTALL_OPERATION.MODEL) {
                    int numSourcePages = sourceProp.size();
                    if (numSourcePages >= 1) {

                      // An empty target list counts as one page, so the first source page merges
                      // into target element 1. With 2 source pages and 5 target pages, elements
                      // 1-2 merge from matching source pages. Elements 3-5 take source page 1 as
                      // the model.
                      int numTargetPages = Math.max(1,targetProp.size());
                      // first copy the pages present in both source and target lists
                      int i;
                      for (i=1; i<=numSourcePages && i<=numTargetPages; i++) {
                        ClipboardPageImpl embedTargetPage = (ClipboardPageImpl)targetProp.getPageValue(i);
                        embedTargetPage.putAll(sourceProp.getPageValue(i), strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                      }
                      // remaining target pages take the first source page as model
                      ClipboardPage embedSourcePage = sourceProp.getPageValue(1);
                      for ( ; i<=numTargetPages; i++) {
                        ClipboardPageImpl embedTargetPage = (ClipboardPageImpl)targetProp.getPageValue(i);
                        embedTargetPage.putAll(embedSourcePage, strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                      }
                    }
                  } else { // copy page by page.
                    // Each source element merges into the target element at the same 1-based
                    // index.
                    for (int i=1; i<=sourceProp.size(); i++) {
                      ClipboardPage embedSourcePage = sourceProp.getPageValue(i);
                      ClipboardPageBase embedTargetPage = (ClipboardPageBase)targetProp.getPageValue(i);
                      embedTargetPage.putAll(embedSourcePage, strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                    }
                  }
                }
                // treating lists of primitive and value property same way
                else if ( mode == 'l' || mode == 'g') {
                  if(mergeOption == MergeStrategy.PUTALL_OPERATION.MODEL) {
                    int numSourcePages = sourceProp.size();
                    // For value lists and value groups, MODEL copies the whole source only when
                    // the target is empty; otherwise the target is left unchanged.
                    if (numSourcePages >= 1 && targetProp.size() == 0) { // merge by model is possible only if target list is empty
                      putEntry = true;
                    }
                  } else if (mergeOption == MergeStrategy.PUTALL_OPERATION.MERGE) {
                    if(mode == 'l') {
                      copyIndividualEntriesFromListProperty(sourceProp, targetProp);
                    } else if(mode == 'g') {
                      copyIndividualEntriesFromGroupProperty(sourceProp, targetProp);
                      }
                  }
                }
                else if (mergeOption == MergeStrategy.PUTALL_OPERATION.MERGE) {
                  // MERGE writes value-list and value-group entries one by one. Other modes are
                  // replaced whole.
                  if (mode == 'o') {
                    copyIndividualEntriesFromListProperty(sourceProp, targetProp);
                  } else if (mode == 'O') {
                    copyIndividualEntriesFromGroupProperty(sourceProp, targetProp);
                  } else {
                    putEntry = true;
                  }
                } // end putEntry checks on target MODE
              }
            }
          }

          if (putEntry) {
            Object value = sourceEntry.getValue();

            // Virtual properties are resolved into real properties before copying. Plain values
            // from a non-page map are stored by type, and pages are stored as copies.
            if (value instanceof VirtualClipboardPropertyImpl) {
              ClipboardPropertyBase sourceProp = ((VirtualClipboardPropertyImpl)value).getClipboardPropertyImpl(this, aAvoidChangeTracking);
              copyNonAutoPopulateProperties(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage,
                  referencePropertyDuplicator, aProspectiveParent, autoPopulateDuplicator);

            } else if (value instanceof ClipboardProperty) {
              ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI)value;
              copyNonAutoPopulateProperties(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage,
                  referencePropertyDuplicator, aProspectiveParent, autoPopulateDuplicator);

            } else if (value instanceof String) {

              putString(sourceReference, (String) sourceEntry.getValue());

            } else if (value instanceof ClipboardPage) {

              putPage(sourceReference, ((ClipboardPage)value).copy());

            } else {
              putObject(sourceReference, sourceEntry.getValue());
            }
            putEntry = false;
          }
        }
        // Deferred association copies run only after all other entries are in place.
        autoPopulateDuplicator.execute();
      }
    }

    if (aSource instanceof ClipboardPage) {
      ((ClipboardPageAPI)aSource).considerVLCopyAlert(null,aProspectiveParent);
    }
    if (!gUseB22400 && ! sourceIsSpecialJavaPage)
      copyJavaObjectWrapper(aSource);

    // After the copy, the subscripts are reset to this page's own position instead of the
    // source's. Without a grandparent, they are overwritten only if already present. Under a
    // group, pxSubscript is always set.
    ClipboardProperty parentProp = getParentProperty();
    if (parentProp != null) {
      ClipboardPropertyAPI grandparentProp = (ClipboardPropertyAPI)parentProp.getParentProperty();
      if (grandparentProp == null) {
        if (containsKey("pxSubscript", true))
          putString("pxSubscript", parentProp.getName());
        if (gAutoListSubscript && containsKey("pxListSubscript", true) && parentProp.isListElement() && ! parentProp.hasReference())
          putString("pxListSubscript", Integer.toString(parentProp.indexOf()));

      } else {
        if (grandparentProp.checkMode() == 'G' )
          putString("pxSubscript", parentProp.getName());
        else if (gAutoListSubscript  && grandparentProp.checkMode() == 'L' && parentProp.isListElement() && ! parentProp.hasReference())
          putString("pxListSubscript", Integer.toString(parentProp.indexOf()));
      }
    }

  }

  /**
   * Association properties are queued for the deferred copier when it is active. All others are
   * copied immediately.
   */
  private void copyNonAutoPopulateProperties(ClipboardPropertyAPI sourceProp, boolean avoidChangeTracking,
      ClipboardPageBase topLevelDestinationPage, ReferencePropertyDuplicator referencePropertyDuplicator,
      ClipboardObject prospectiveParent, AutoPopulateDuplicator autoPopulateDuplicator) {
    if(autoPopulateDuplicator instanceof AutoPopulateDuplicatorImpl
        && sourceProp.isDefinedAsAssociation()) {
      autoPopulateDuplicator.addCopyOperation(this, sourceProp, avoidChangeTracking,
          topLevelDestinationPage,referencePropertyDuplicator, prospectiveParent);
    } else {
      putCopy(sourceProp, avoidChangeTracking, topLevelDestinationPage, referencePropertyDuplicator, prospectiveParent);
    }
  }

  private void expandIfPropertyIsUnknown(ClipboardPropertyAPI prop) {
    // expand properties whose mode is not yet known, so that their mode can be compared
    char mode = prop.checkMode();
    // Unknown modes are resolved by expanding the property stream, so the mode comparison below
    // uses the real mode.
    if (mode == '?' || mode == 'u' || mode == 'U')  {
      prop.expandStream(true);
      if (oLog.isDebugEnabled())
        oLog.debug("Property "+prop.getName()+" on page "+getName()+" had mode "+PropertyInfoBase.getModeName(mode)+".  Mode is now: "+PropertyInfoBase.getModeName(prop.checkMode()));
    }
  }

  private boolean arePropertiesCompatibleForMerge(ClipboardPropertyAPI sourceProp, ClipboardPropertyImpl targetProp) {
    expandIfPropertyIsUnknown(sourceProp);
    boolean isCompatible = false;
    if (sourceProp.checkMode() == targetProp.checkMode()) {
      isCompatible = true;
    } else if (sourceProp.checkMode() == 'S'
        && (targetProp.checkMode() == 'G' || targetProp.checkMode() == 'g')) {
      isCompatible = true;
      oLog.warn("Found properties with different modes in source and target pages. "
          + "Trying our luck in merging them");
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug(
            "Source property " + sourceProp.getName() + " of mode " + sourceProp.checkMode()
                + " is NOT mergeCompatible with target property "+
                targetProp.getName() + " of mode " + targetProp.checkMode());
      }
    }
    return isCompatible;
  }

  private void copyIndividualEntriesFromListProperty(ClipboardProperty aSourceProp, ClipboardProperty aTargetProp) {
    // List indexes are 1-based. Each source entry overwrites the target entry at the same index.
    for (int index = 1; index <= aSourceProp.size(); index++) {
      ClipboardProperty srcProp = aSourceProp.getPropertyValue(index);
      ClipboardProperty targetProp = (ClipboardProperty) aTargetProp.getPropertyValue(index);
      targetProp.setValue(srcProp);
    }
  }

  private void copyIndividualEntriesFromGroupProperty(ClipboardProperty aSourceProp, ClipboardProperty aTargetProp) {
    Iterator sourcePropIter = aSourceProp.iterator();
    while(sourcePropIter.hasNext()) {
      ClipboardProperty srcProp = (ClipboardProperty) sourcePropIter.next();
      // Each source group entry overwrites the target entry of the same name.
      ClipboardProperty targetProp = (ClipboardProperty) aTargetProp.getPropertyValue(srcProp.getName());
      targetProp.setValue(srcProp);
    }
  }

}
