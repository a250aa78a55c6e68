/*
 * Implements a clipboard page whose properties live in an UpdateableDirectStream instead of
 * separate property objects. A top-of-stream page owns the stream, and embedded pages reached from
 * it are built on demand by createExpandedPage as light pages that share that stream. Each such
 * page carries its absolute reference from the top and is registered in the top page's
 * mExpandedPages map under that reference. When list elements are inserted or deleted, or a
 * subtree is removed, the helpers below re-key or discard these pages so map keys and page
 * references stay in step with the stream. put checks a property against read-only, mode, group
 * and reservation rules, clears any existing value, then writes the new value by mode.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: StreamPageImpl.java,v 1.113 2007/04/16 21:37:20 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper(StreamPageImpl.class);

  /**
   * Orders pages by the string order of their reference from the top of the stream page, so pages
   * in the same stream sort by their path.
   */
  protected class ComparatorByReferenceFromTopOfStreamPage implements Comparator {
    public int compare(Object o1, Object o2) {
      StreamPageImpl p1 = (StreamPageImpl) o1;
      StreamPageImpl p2 = (StreamPageImpl) o2;
      return p1.getReferenceFromTopOfStreamPage().compareTo(p2.getReferenceFromTopOfStreamPage());
    }
  }
  /**
   * An inner class needs an enclosing instance, so this page exists only to create the shared
   * comparator below.
   */
  private static final StreamPageImpl gComparatorOwner = new StreamPageImpl();
  private static final ComparatorByReferenceFromTopOfStreamPage gComparatorByReferenceFromTopOfStreamPage = gComparatorOwner.new ComparatorByReferenceFromTopOfStreamPage();

  /**
   * Owned by the top-of-stream page and shared by every expanded page built from it; null once a
   * page has been reset, which makes getStream throw.
   */
  private UpdateableDirectStream mStream;
  /**
   * Points to this page itself for a top-of-stream page, and to the owning top page for an
   * expanded page.
   */
  private StreamPageImpl mTopOfStreamPage;
  private StreamPageImpl mParentStreamPage;
  /**
   * Expanded StreamPropertyImpl objects of this page; they are detached one by one through
   * finishExpandedPropertyRemoval before the page itself is discarded.
   */
  HashMap mExpandedProperties;

  /**
   * Only the top page's map is used: expanded pages keyed by their absolute reference from the
   * top.
   */
  private HashMap mExpandedPages;
  private HashMap mEmbeddedPageListStreams;
  /**
   * Page position inside the stream, passed to getPropertyOffset; 0 for a newly constructed page
   * and -1 after a reset.
   */
  private int mPageIndex;
  private String mReferenceFromTopOfStreamPage;
  /**
   * Number of nodes in mReferenceFromTopOfStreamPage, taken from PropertyReferencePool when the
   * page is expanded.
   */
  private int mReferenceFromTopOfStreamPageNodes;
  private boolean mIsGroup;
  ClipboardObject mParentDirectory;

  private String mClassName;


  /**
   * Builds a top-of-stream page whose stream is sized for the expected number of properties.
   */
  StreamPageImpl(int aEstimatedNumProperties) {
    initialize();
    mStream = UpdateableDirectStreamFactory.acquire(aEstimatedNumProperties);
    mPageIndex = 0;
    ClipboardPageFactory.incrementStreamPageInstancesConstructed();
  }


  /**
   * With aCreateWithoutStream true the page has no stream yet, so getStream throws until one is
   * assigned.
   */
  StreamPageImpl(boolean aCreateWithoutStream) {
    initialize();
    if (aCreateWithoutStream) {
      mStream = null;
    }
    else {
      mStream = UpdateableDirectStreamFactory.acquire();
    }
    mPageIndex = 0;
    ClipboardPageFactory.incrementStreamPageInstancesConstructed();
  }


  StreamPageImpl() {
    this(false);
  }


  /**
   * Resets every field to the state of a standalone top page. The stream is released only when
   * this page was already its own top, so a shared stream is never returned to the pool by an
   * expanded page; on first construction mTopOfStreamPage is still null, so nothing is released.
   */
  private void initialize() {
    super.initializeAttributes();
    if (mTopOfStreamPage == this) {
      UpdateableDirectStreamFactory.release(mStream);
    }
    mStream = null;
    mPageIndex = -1;
    mTopOfStreamPage = this;
    mParentStreamPage = null;
    mReferenceFromTopOfStreamPage = null;
    mReferenceFromTopOfStreamPageNodes = 0;
    mExpandedPages = null;
    mExpandedProperties = null;
    mEmbeddedPageListStreams = null;
    mIsGroup = false;
    mClassName = "";
  }


  /**
   * Discards an expanded page and resets it, which leaves it with no stream. The map entry is
   * removed only if it still maps to this page, because list re-keying may already have stored
   * another page under the same reference. A top page is only detached from its parent.
   */
  void removeExpandedPage() {
    if (this != mTopOfStreamPage) {
      if (mTopOfStreamPage.mExpandedPages.get(mReferenceFromTopOfStreamPage) == this) {
        mTopOfStreamPage.mExpandedPages.remove(mReferenceFromTopOfStreamPage);
      }
      initialize();
    }
    else {
      setParent(null);
    }
    ClipboardPageFactory.incrementStreamPageInstancesRemoved();
  }


  UpdateableDirectStream getStream() {
    if (mStream == null) {throw new StalePropertyReferenceException();}
    return mStream;
  }


  /**
   * Discards every expanded page whose reference starts with aAbsoluteReference. Values are first
   * copied into a pooled array because removeExpandedPage changes the map while the loop runs; the
   * array may be longer than the map, so the loop stops at collectionSize.
   */
  private void removeExpandedPages(String aAbsoluteReference) {
    if (mTopOfStreamPage.mExpandedPages != null) {
      if (mTopOfStreamPage.mExpandedPages.size() > 0) {
        Collection expandedPages = mTopOfStreamPage.mExpandedPages.values();
        final int collectionSize = expandedPages.size();
        Object[] iterArray = ObjectArrayFactory.acquire(collectionSize);
        try {
          Object[] oExpanded = expandedPages.toArray(iterArray);
          StreamPageImpl page;
          for (int i = 0; i < collectionSize; ++i) {
            page = (StreamPageImpl) oExpanded[i];
            if (page.mReferenceFromTopOfStreamPage.startsWith(aAbsoluteReference)) {
              if (page.mExpandedProperties != null && page.mExpandedProperties.size() > 0) {
                // Each property is removed from the map before finishExpandedPropertyRemoval is
                // called on it, which keeps the iterator valid.
                Iterator propIter = page.mExpandedProperties.values().iterator();
                StreamPropertyImpl propToRemove;
                while (propIter.hasNext()) {
                  propToRemove = (StreamPropertyImpl) propIter.next();
                  propIter.remove();
                  propToRemove.finishExpandedPropertyRemoval();
                }
              }
              page.removeExpandedPage();
            }
          }
        }
        finally {
          ObjectArrayFactory.release(iterArray);
        }
      }
    }
  }
  /**
   * Shifts expanded pages of a list up by one after an insert: every entry whose subscript on the
   * list node is at least aInsertedIndex + 1 is re-keyed. For aInsertedIndex 1, pages at
   * subscripts 2 and 3 move to 3 and 4.
   */
  private void bumpExpandedPagesInList(String aAbsoluteReferenceToList,int aInsertedIndex) {
      if (mTopOfStreamPage.mExpandedPages != null) {
        if (mTopOfStreamPage.mExpandedPages.size() > 0) {
            PropertyReference listRef=PropertyReferencePool.get(aAbsoluteReferenceToList);
            Collection expandedPages = mTopOfStreamPage.mExpandedPages.values();
            final int collectionSize = expandedPages.size();
            Object[] iterArray = ObjectArrayFactory.acquire(collectionSize);
            try {
            Object[] oExpanded = expandedPages.toArray(iterArray);            
            StreamPageImpl page;
            for (int i = 0; i < collectionSize; ++i) {
              page = (StreamPageImpl) oExpanded[i];
              String entryRef=page.mReferenceFromTopOfStreamPage;
              if (entryRef.startsWith(aAbsoluteReferenceToList)) {
                    PropertyReference ref=PropertyReferencePool.get(entryRef);
                    // listRef.size() - 1 is the position of the list node inside the entry's
                    // reference, since the entry reference begins with the list reference.
                    int entryIndex=ref.getSubscriptInt(listRef.size()-1);
                    if(entryIndex>=aInsertedIndex+1) {
                        String newEntryRef=ref.replaceSubscript(listRef.size()-1,entryIndex+1).toString();
                        page.mReferenceFromTopOfStreamPage=newEntryRef;       
                        // Iteration order is arbitrary: if the page at 3 moves first, key 4
                        // already holds it when the page at 4 is handled, so that key must not be
                        // removed; the identity check prevents this.
                        if (mTopOfStreamPage.mExpandedPages.get(entryRef) == page) {
                            mTopOfStreamPage.mExpandedPages . remove(entryRef) ;
                        }
                        mTopOfStreamPage.mExpandedPages .put(newEntryRef,page) ;                    
                     }
                }
            }          
            }
        finally {
          ObjectArrayFactory.release(iterArray);
        }
        }
        }
    }


  /**
   * Mirrors the insert case after a delete: the element at subscript aDeletedIndex + 1 is
   * discarded together with its expanded properties, and higher subscripts shift down by one. For
   * aDeletedIndex 1, the page at 2 is dropped and the page at 3 becomes 2.
   */
  private void removeExpandedPagesInList(String aAbsoluteReferenceToList, int aDeletedIndex) {
    if (mTopOfStreamPage.mExpandedPages != null) {
      if (mTopOfStreamPage.mExpandedPages.size() > 0) {
        PropertyReference listRef = PropertyReferencePool.get(aAbsoluteReferenceToList);
        Collection expandedPages = mTopOfStreamPage.mExpandedPages.values();
        final int collectionSize = expandedPages.size();
        Object[] iterArray = ObjectArrayFactory.acquire(collectionSize);
        try {
          Object[] oExpanded = expandedPages.toArray(iterArray);
          StreamPageImpl page;
          for (int i = 0; i < collectionSize; ++i) {
            page = (StreamPageImpl) oExpanded[i];
            String entryRef = page.mReferenceFromTopOfStreamPage;
            if (entryRef.startsWith(aAbsoluteReferenceToList)) {
              PropertyReference ref = PropertyReferencePool.get(entryRef);
              int entryIndex = ref.getSubscriptInt(listRef.size() - 1);
              if (entryIndex > aDeletedIndex + 1) {
                String newEntryRef = ref.replaceSubscript(listRef.size() - 1, entryIndex - 1).toString();
                page.mReferenceFromTopOfStreamPage = newEntryRef;
                // The deleted page may still be keyed at the new reference; since
                // removeExpandedPage only removes its key when the key still maps to it, the
                // shifted page stored here survives.
                if (mTopOfStreamPage.mExpandedPages.get(entryRef) == page) {
                  mTopOfStreamPage.mExpandedPages.remove(entryRef);
                }
                mTopOfStreamPage.mExpandedPages.put(newEntryRef, page);
              }
              else if (entryIndex == aDeletedIndex + 1) {
                if (page.mExpandedProperties != null && page.mExpandedProperties.size() > 0) {
                  Iterator propIter = page.mExpandedProperties.values().iterator();
                  StreamPropertyImpl propToRemove;
                  while (propIter.hasNext()) {
                    propToRemove = (StreamPropertyImpl) propIter.next();
                    propIter.remove();
                    propToRemove.finishExpandedPropertyRemoval();
                  }
                }
                page.removeExpandedPage();
              }
            }
          }
        }
        finally {
          ObjectArrayFactory.release(iterArray);
        }
      }
    }
  }


  /**
   * Builds an expanded page that views the embedded page at aReference inside this stream, sharing
   * the top page and the stream and copying this page's parent stream page.
   */
  private StreamPageImpl createExpandedPage(int aPageIndex, String aReference) { // expects absolute reference
    StreamPageImpl newPage = (StreamPageImpl) ClipboardPageFactory.acquireEmpty(this);
    newPage.mTopOfStreamPage = mTopOfStreamPage;
    newPage.mParentStreamPage = mParentStreamPage;
    newPage.mPageIndex = aPageIndex;
    newPage.mStream = getStream();
    newPage.mReferenceFromTopOfStreamPage = aReference;
    newPage.mReferenceFromTopOfStreamPageNodes = PropertyReferencePool.get(aReference).size();

    // The attribute stored in the stream for aReference decides whether the new page is a group
    // and supplies a fallback class name.
    String attr = mTopOfStreamPage.getAttribute(null, aReference, false);
    newPage.mIsGroup = PropertyInfoBase.isModeGroup(PropertyInfoBase.getModeFromAttribute(attr));

    int propOffset = newPage.mStream.getPropertyOffset(newPage.mPageIndex, "pxObjClass");
    boolean pxObjClassWasPresent = (propOffset != -1);
    // The class name is read from the pxObjClass value in the stream; when that is missing or
    // empty, the embedded class from the attribute is used instead.
    newPage.mClassName = newPage.mStream.getPropertyFieldValue(propOffset, "pxObjClass", 'V');
    if (newPage.mClassName == null) {newPage.mClassName = "";}
    if (newPage.mClassName.length() == 0) {
      newPage.mClassName = PropertyReference.getEmbeddedClassFromAttribute(attr);
    }
    // A non-group page that lacked pxObjClass gets it written into the stream, bypassing read-only
    // and without tracking the change.
    if (!newPage.mIsGroup && !pxObjClassWasPresent && newPage.mClassName.length() != 0) {
      newPage.putStringOverride("pxObjClass", newPage.mClassName, "@Z:sIY:", true, false, false);
    }
    return newPage;
  }


  /**
   * Creates the property at the absolute reference with the given attribute when the stream has no
   * offset for it; otherwise only its attribute changes.
   */
  void setAttribute(String aReference, String aAttribute) { // expects relative reference
    String absoluteRef = createAbsoluteReference(aReference);
    int propOffset = getStream().getPropertyOffset(absoluteRef);
    if (propOffset == -1) {
      absoluteRef = createOrUpdateProperty(null, absoluteRef, true, null, aAttribute, PropertyInfoBase.getModeFromAttribute(aAttribute), false, false, false);
    }
    else {
      updatePropertyAttribute(absoluteRef, aAttribute);
    }
  }


  private void updatePropertyAttribute(String aAbsoluteReference, String aAttribute) { // expects absolute reference
    // The stream returns the attribute it actually stored, and that value, not the one requested,
    // is pushed to the expanded objects.
    String adoptedAttribute = getStream().updatePropertyAttribute(aAbsoluteReference, aAttribute);
    // A reference ending in a list subscript is cut back to the list itself, because the expanded
    // property object is held for the whole list.
    if (PropertyReference.isValidListSubscript(PropertyReference.getSubscriptOfLastProperty(aAbsoluteReference))) {
      aAbsoluteReference = PropertyReference.removeSubscript(aAbsoluteReference);
    }
    updateExpandedPropertyAttribute(aAbsoluteReference, adoptedAttribute);
  }


  /**
   * Keeps any already expanded property in step with a changed attribute: mode and entry code are
   * replaced, and for a list each element gets the entry code of the scalar counterpart of the
   * list mode.
   */
  private void updateExpandedPropertyAttribute(String aAbsoluteReference, String aAttribute) { // expects absolute reference
    char mode = PropertyInfoBase.getModeFromAttribute(aAttribute);
    StreamPropertyImpl prop = mTopOfStreamPage.findProperty(aAbsoluteReference);
    if (prop != null) {
      prop.mMode = mode;
      prop.mEntryCode = PropertyInfoBase.getEntryCodeFromAttribute(aAttribute);
      String elemEntryCode = DictionaryCache.getPropertyInfo(prop.mEntryCode).changeMode(PropertyInfoBase.convertAggregateModeToScalar(mode)).getEntryCode();
      if (PropertyInfoBase.isModeList(mode)) {
        Iterator iter = prop.iterator();
        while (iter.hasNext()) {
          ((StreamPropertyImpl) iter.next()).mEntryCode = elemEntryCode;
        }
      }
    }

    if (PropertyInfoBase.isModeGroup(mode)) {
      // update the group flag on the page if it is already expanded
      StreamPageImpl pageValue = getPage(null, aAbsoluteReference, true, true, mode);
      if (pageValue != null) {
        pageValue.mIsGroup = PropertyInfoBase.isModeGroup(mode);
      }
    }
  }


  /**
   * Stores aProperty at a reference relative to this page. References that fall inside an embedded
   * stream page are handed to that page with the rest of the reference; otherwise the property is
   * checked, any existing value is cleared, and the value is written according to its mode.
   */
  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly) {
    if (aProperty == null) {throw new InvalidParameterException("aProperty", this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot be null.  page: " + getReference());}
    if (!aBypassReadOnly && isReadOnly()) {throw new ReadOnlyException(getReference(), this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)");}
    
    String absoluteRef = createAbsoluteReference(aReference);
    // delegate to an embedded stream page if the reference resolves into one
    if (haveEmbeddedStreamPages()){
	    // The buffer receives the part of the reference left after the embedded page; it is
	    // released on both paths.
	    StringBuffer remainingRef = StringBufferFactory.acquire(256);
	    StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
	    if (embeddedStreamPage != null) {
	      String ref = StringPool.add(remainingRef);
	      StringBufferFactory.release(remainingRef);
	      embeddedStreamPage.put(ref, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly);
	      return;
	    }
	    else {
	      StringBufferFactory.release(remainingRef);
	    }
    }
    
    // short circuit the case where the property is put onto itself
    if (findProperty(aReference) == aProperty) {return;}
    
    // prevent side-effects when putting a property onto itself
    if (mTopOfStreamPage == aProperty.getTopLevelPage() && getReference().equals(aProperty.getReference())) {
      // The property is copied so that clearing the existing value below cannot also change the
      // value being written.
      aProperty = ((ClipboardPropertyBase) aProperty).copy();
    }
    ClipboardPropertyBase prop = (ClipboardPropertyBase) aProperty;

    // don't allow non-visible scalar properties on non-Java pages
    if (!isJavaPage()){
		char propMode = prop.getMode();    
		if (propMode == 'r'){
			  throw new WrongModeException(prop.getReference(), prop.getModeName(), getClassName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "any non-"+PropertyInfoImpl.getModeName('r'));

		}	
    }
    
    
    // if this is a group, disallow incorrect property modes
    if (isGroup() && !prop.isUnknown()) {
      // In a page group only non-group page properties are accepted; in a string group only
      // strings. Properties of unknown mode skip both checks.
      if (isPageGroup()) {
        if (prop.isGroup()) {
          throw new WrongModeException(prop.getReference(), prop.getModeName(), this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
        }
        else if (!prop.isPage()) {
          throw new WrongModeException(aProperty.getReference(), aProperty.getModeName(), this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
        }
      }
      else if (isStringGroup()) {
        if (!prop.isString()) {
          throw new WrongModeException(prop.getReference(), prop.getModeName(), this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "String", getReference() + " is a String Group");
        }
      }
    }

    // An existing reserved, non-empty value can only be rewritten with the bypass flag, except
    // that putting an equal string onto a string property is a silent no-op. A protected property
    // is refused even with the bypass flag.
    int existingPropOffset = getStream().getPropertyOffset(absoluteRef);
    if (existingPropOffset != -1) {
      if (hasAccessReserved(aReference) && !isEmpty(aReference) && !aBypassReadOnly) {
        if (getMode(aReference) == 's' && prop.isString() && getString(aReference).equals(prop.getStringValue())) {return;}
        throw new UnmodifiablePropertyException(absoluteRef, this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is reserved");
      }
      if (hasAttrProtected(aReference)) {throw new UnmodifiablePropertyException(absoluteRef, this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is protected");}
      removeOrClearProperty(absoluteRef, aBypassReadOnly, false, !aTrackChange, true); // clear rather than remove
    }

    // if the value is a Java Page, there may be a JavaObject wrapper that should be set
    PRObjectWrapper wrapper = null;
    // The Java object wrapper of an incoming Java page is taken before any value is written.
    if (prop.checkMode() == 'S') {
      ClipboardPageBase pageValue = (ClipboardPageBase) prop.getPageValue();
      if (pageValue.isJavaPage()) {
        wrapper = pageValue.getAttachedJavaObject(false);
      }
    }

    // set the attribute unless the property is a visible or non-visible scalar
    char mode = prop.checkMode();
    // Scalars keep their attribute through putStringOverride below; every other mode, and any
    // unknown mode, has its attribute written first.
    if (PropertyInfoBase.isModeUnknown(mode) || !(mode == 's' || mode == 'r')) {
      setAttribute(aReference, prop.getAttribute());
    }
    switch (mode) {
      case 'L':
      case 'l':
      case 'o':
      case 'u':
      case 'y':
        int i;
        int size = prop.size();
        // List subscripts start at 1, and each element is put through this method again so it goes
        // through the same checks.
        for (i = 1; i <= size; ++i) {
          String refWithSubscript = PropertyReference.addSubscript(aReference, i);
          put(refWithSubscript, prop.getPropertyValue(i), aTrackChange, aFromStorageForm, aBypassReadOnly);
        }
        break;
      case 'G':
      case 'O':
      case 'S':
      case 'U':
      case 'g':
        putPageOverride(aReference, prop.getPageValue(), aBypassReadOnly, true, aTrackChange);
        break;
      case 'J':
        putObjectOverride(aReference, prop.getObjectValue(), aBypassReadOnly, true, aTrackChange);
        break;
      case 'r':
      case 's':
        putStringOverride(aReference, prop.getStringValue(), prop.getAttribute(), aBypassReadOnly, true, aTrackChange);
        break;
      default:
        break;
    }
    // Messages attached to the incoming property are carried over to the new absolute reference.
    String rawMessages = prop.getRawMessages();
    if (rawMessages.length() > 0) {addMessage(rawMessages, absoluteRef);}

    // if this is a Java Page, there may be a JavaObject wrapper that should be set
    if (wrapper != null) {
      ClipboardPropertyBase parentProp = (ClipboardPropertyBase) mTopOfStreamPage.getProperty(absoluteRef);
      PRObjectWrapper thisWrapper = getAttachedJavaObject();
      if (null != thisWrapper) {

        if (oLog.isDebugEnabled()) {
          oLog.debug("setting Java object value for " + parentProp.getReference());
        }
        PRThread thread = getThread();
        PublicAPI tools = null;
        if (thread != null) {tools = thread.getPublicAPI();}
        try {
          thisWrapper.prSet(tools, prop, prop.getName(), wrapper);
        }
        catch (PRRuntimeException ex) {
          // Runtime exceptions of the platform pass through unchanged; any other exception is
          // wrapped with the page reference.
          throw ex;
        }
        catch (Exception ex) {
          throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
        }
      }
    }

    // The change is recorded once, for the finished property, after all elements and values have
    // been written.
    if (aTrackChange){
    	trackChange(getProperty(aReference));
      }
  }


}
