package com.lanritec.belvarex.engine.clipboard;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {


//fields  shared between main page and embedded pages
private StreamPageImpl             mTopOfStreamPage;

//  embedded
private StreamPageImpl             mParentStreamPage;
private HashMap                      mEmbeddedPageListStreams;
private String                      mReferenceFromTopOfStreamPage;
private int                          mReferenceFromTopOfStreamPageNodes;


//true if the reference names a Code- page list (mode 'L') that should be held as embedded stream pages:
//either embedded pages already exist for it, or the stream itself holds no entries for it
private boolean isReferenceToEmbeddedStreamPageList (String absolutRef) {
  boolean embedStream = false;
  String leafClassName = mTopOfStreamPage.getClassName(null, PropertyReference.removeLastProperty(absolutRef));
  if (leafClassName.startsWith("Code-")) {
    char mode = PropertyInfoBase.getModeFromAttribute(mTopOfStreamPage.getAttribute(null, absolutRef, false));
    if (mode == 'L') {
      embedStream = true;
      boolean haveEmbeddedPageList = false;
      if (mTopOfStreamPage.mEmbeddedPageListStreams != null) {
        List embeddedPageList = (List)mTopOfStreamPage.mEmbeddedPageListStreams.get(PropertyReferencePool.get(absolutRef));
        if (embeddedPageList != null && embeddedPageList.size() > 0) {
          haveEmbeddedPageList = true;
        }
      }
      // If the stream already holds entries for this list but no embedded pages exist, the list
      // stays in stream form, so stream and embedded storage are never mixed for one list.
      if (!haveEmbeddedPageList && mTopOfStreamPage.sizeInStream(null, absolutRef, -1, mode, true) > 0) {
        embedStream = false;
      }
    }
  }
  return embedStream;
}

String getReferenceFromTopOfStreamPage () {
  String refToThis = "";
  // The top page has no reference to itself, so it yields the empty string.
  if (mTopOfStreamPage != this) {
    refToThis = mReferenceFromTopOfStreamPage;
  }
  return refToThis;
}


//lookup page ref and forward to that page
//check stream for embedded page
//if found, forward to it
//if not found, check if the reference is to an embedded page. if so, create a new embedded page
//from value; otherwise put the value into the stream
public void putPageOverride(String aReference, ClipboardPage aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges) {
  String absoluteRef = createAbsoluteReference(aReference);
  
  if (haveEmbeddedStreamPages() ) {
    //track down an embedded page that this ref leads to
    StringBuffer remainingRef = StringBufferFactory.acquire(256);
    StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
    if (embeddedStreamPage != null) {
      //found one in the list!
      String ref = StringPool.add(remainingRef);
      // The buffer is pooled and goes back on both paths. It is released only after its contents
      // are copied into the pooled string.
      StringBufferFactory.release(remainingRef);
      embeddedStreamPage.putPageOverride(ref, aValue, aOverrideReadOnly, aClearMessages, aTrackChanges);
      return;
    }
    StringBufferFactory.release(remainingRef);  //not found; call code below to add one in
  }
  // either no parent embedded pages, or was not a ref to an embedded page
  boolean embedStream = isReferenceToEmbeddedStreamPage(absoluteRef);
  if (embedStream) {
    //no embedded page, but its the proper ref to create one
    createEmbeddedStreamPage(absoluteRef, aValue, aClearMessages, aTrackChanges);
  }
  else {
  //insert the value and return
    absoluteRef = createOrUpdateProperty(null, absoluteRef, false, aValue != null ? aValue.getAttachedJavaObject(false) : null, null,'S',aClearMessages,!aTrackChanges, false);
    // Byte 1 and the untrack flag are passed to putAllIntoReference as they stand. The value's own
    // messages are copied separately below.
    putAllIntoReference(absoluteRef, aValue, (byte) 1, !aTrackChanges, this, aOverrideReadOnly);
    if (aValue != null) {
      String pageMsgs = ((ClipboardPageAPI)aValue).getRawMessages();
      if (pageMsgs.length() > 0) {
        // Messages are attached to the page index of the newly created reference, so this must run
        // after createOrUpdateProperty has returned the updated reference.
        getStream().addMessageToPage(getStream().getReferencePageIndex(absoluteRef), pageMsgs);
      }
    }
  }
}


//creates (or adopts) a stream page for the given value and places it into the embedded page list
//at the position named by the last subscript of aAbsoluteRef
private StreamPageImpl createEmbeddedStreamPage (String aAbsoluteRef, ClipboardPage aValue, boolean aClearMessages, boolean aTrackChanges) {
  String refToEmbeddedPageListString = PropertyReference.removeSubscript(aAbsoluteRef);
  PropertyReference refToEmbeddedPageList = PropertyReferencePool.get(refToEmbeddedPageListString);
  if  (mTopOfStreamPage.mEmbeddedPageListStreams == null) {
    mTopOfStreamPage.mEmbeddedPageListStreams = new HashMap();
  }
  List embeddedPageList = (List)mTopOfStreamPage.mEmbeddedPageListStreams.get(refToEmbeddedPageList);
  if (embeddedPageList == null) {
    //no list yet. create it.
    embeddedPageList = new ArrayList();
    mTopOfStreamPage.mEmbeddedPageListStreams.put(refToEmbeddedPageList,embeddedPageList);
  }
  String subscript = PropertyReference.getSubscriptOfLastProperty(aAbsoluteRef);
  boolean hasSymbolicSubscript = PropertyReference.isSymbolic(subscript)  ;
  boolean insertNewEntry = false;
  //<append> means append to end, <prepend> means insert at beginning, <insert> inserts at its index and <last> replaces the current last page
  int index;
  if (hasSymbolicSubscript) {
    if (subscript.equalsIgnoreCase("<last>")) {
      // On an empty list this gives -1, so the later set call throws instead of replacing a page.
      index = embeddedPageList.size()-1;
    }
    else if (subscript.equalsIgnoreCase("<append>")) {
      index = embeddedPageList.size();
      insertNewEntry = true;
    }
    else if (subscript.equalsIgnoreCase("<prepend>")) {
      index = 0;
      insertNewEntry = true;
    }
    else {
      if (!subscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length())) {
        throw new InvalidReferenceException(aAbsoluteRef, "unrecognized symbolic " + subscript + " subscript");
      }
      try {
        // The symbolic index is 1-based, so "<insert>1" yields list position 0, the same as
        // "<prepend>".
        index = PropertyReference.getSymbolicIndex(subscript) - 1;
        insertNewEntry = true;
      }
      catch (NumberFormatException nfe) {
        throw new InvalidReferenceException(aAbsoluteRef, "subscript " + subscript + " missing index");
      }
    }
  }
  else {
    index = PropertyReference.stringToIndex(subscript)-1;
  }
  
  StreamPageImpl embeddedPage = null;                                              
  //a stand-alone top-level stream page is used as is; any other stream page is copied
  if (aValue instanceof StreamPageImpl) {
    StreamPageImpl sourcePage = (StreamPageImpl)aValue;
    // A page that is itself embedded, or has a parent, is copied so that it is never owned by two
    // containers.
    if (sourcePage.mTopOfStreamPage != sourcePage || sourcePage.getParent() != null) {
      embeddedPage = (StreamPageImpl)sourcePage.copy();
    }
    else {
      embeddedPage = sourcePage;
    }

  }
  else { 
    embeddedPage = (StreamPageImpl)ClipboardPageFactory.acquire(this);
    if (aValue != null) {
     try {
        embeddedPage.adoptStreamForm(((ClipboardPageAPI)aValue).getStreamForm('6', false));
      }
      catch (InvalidStreamError ex) {
        throw new PRRuntimeException("caught InvalidStreamError while converting " + aValue.getReference() + " to V6 form.", ex);
      }
  	  }
  }
  // Embedded pages always point to the top-of-stream page as parent, not to an intermediate
  // embedded page, because the list map lives only on the top page.
  embeddedPage.mParentStreamPage = mTopOfStreamPage;
  embeddedPage.mReferenceFromTopOfStreamPage = refToEmbeddedPageListString;
  // The node count of the list reference is stored alongside the string so later lookups need not
  // parse it again.
  embeddedPage.mReferenceFromTopOfStreamPageNodes = refToEmbeddedPageList.size();

  // Symbolic inserts and an index equal to the list size add a new entry, and every other numeric
  // index replaces one. For example, with 3 pages "<insert>2" gives index 1 and shifts the old
  // second page to position 3, while "(2)" replaces the second page. An index past the size makes
  // add/set throw IndexOutOfBoundsException.
  if (insertNewEntry || index == embeddedPageList.size() ) {
    embeddedPageList.add(index, embeddedPage);
  }
   else {
    embeddedPageList.set(index, embeddedPage);
    
  }
  
  // The stream only records that the entry exists; the page data itself lives in the embedded page
  // object, which is why the value is passed as null here.
  aAbsoluteRef = createOrUpdateProperty(null, aAbsoluteRef, false, null/*aValue*/, null, 'S', aClearMessages, !aTrackChanges, true);

  return embeddedPage;
}


//embedded pages: reordering a pageList embedded in this page

void rewriteSortedPageList (StreamPropertyImpl aPageListProperty, List aSortedList) {
  boolean atLeastOneChange = false;
  int numEntries = aSortedList.size();
  int[] newPositions = IntArrayFactory.acquire(numEntries);
  for (int i= 0; i < numEntries; i++) {
    ClipboardProperty prop = (ClipboardProperty)aSortedList.get(i);
    int originalIndex = prop.indexOf()-1;
    // newPositions is indexed by the original 0-based position and holds the new position. For
    // example, sorted order [p3,p1,p2] gives newPositions = {1,2,0}. The sorted list must be a
    // permutation of indexes 1..numEntries, or this throws or leaves stale slots.
    newPositions[originalIndex] = i;
    if  (!atLeastOneChange && originalIndex  != i) atLeastOneChange = true;
  }

  if (atLeastOneChange) {
    String pageListPropRef = aPageListProperty.getReferenceFromTopOfStream();
    getStream().rewriteSortedPageList(pageListPropRef, newPositions, numEntries);
      
    if (haveEmbeddedStreamPages() && mTopOfStreamPage.mEmbeddedPageListStreams.get(PropertyReferencePool.get(pageListPropRef)) != null) {
      PropertyReference ref = PropertyReferencePool.get(pageListPropRef);
      List embeddedPageList = (List)mTopOfStreamPage.mEmbeddedPageListStreams.get(ref);
  
      // The list is copied before being filled, because writing into the original while reading
      // from it would overwrite entries that are not yet moved.
      List sortedPageList = new ArrayList(embeddedPageList);
      for (int i =0; i < numEntries; i++) {
        sortedPageList.set(newPositions[i], embeddedPageList.get(i));
      }
      // The reordered list replaces the old one in the map, so anyone holding the old list keeps
      // the unsorted order.
      mTopOfStreamPage.mEmbeddedPageListStreams.put(ref, sortedPageList);
    }
    // Expanded pages are bound to positions, so they are dropped whenever any entry moved.
    removeExpandedPages(pageListPropRef); //expanded pages are position based, so they must be invalidated
  }
  // The pooled array is released even when nothing changed. It must not be used after this point.
  IntArrayFactory.release(newPositions);  
}

public  Object remove(Object aReference) {
  aReference = PropertyReference.entryHandle2Reference((String)aReference);

  Object[] objParams = ObjectArrayFactory.acquire(2);
  ClipboardPage basePage;
  try {
    PropertyReference.navigateToBasePage(this, (String)aReference, objParams);
    basePage = (ClipboardPage)objParams[0];
    aReference = objParams[1];
  }
  finally {
    ObjectArrayFactory.release(objParams);
  }
  // When the reference leads to another page, the removal is done there and its result is
  // returned.
  if (basePage != this) {
	  return basePage.remove(aReference);
  }
  
  return removeOverride((String)aReference, false, true, false);                                                       
}

Object removeOverride(String aReference,
                      boolean aOverrideProtection,
                      boolean aTrackChange,
                      boolean aBypassReadOnly) {
  // An empty reference is rejected here, because it would otherwise name the whole page.
  if (aReference == null || aReference.length() == 0) {
    throw new InvalidParameterException("aReference", getClass().getName(), "removeOverride","cannot be null or empty");
  } 
  String absoluteRef = createAbsoluteReference(aReference);
  //track down an embedded page that this ref leads to
  if (haveEmbeddedStreamPages() ) {
    StringBuffer remainingRef = StringBufferFactory.acquire(256);
    StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
    if (embeddedStreamPage != null) {
      //found one in the list!
      String ref = StringPool.add(remainingRef);
      StringBufferFactory.release(remainingRef);
      return embeddedStreamPage.removeOverride(ref, aOverrideProtection, aTrackChange, aBypassReadOnly);
    }
    StringBufferFactory.release(remainingRef);  //not found
  }  

  // either no parent embedded pages, or was not a ref to an embedded page
  removeOrClearProperty(absoluteRef, aBypassReadOnly, aOverrideProtection, !aTrackChange /*untrack*/, false);
  if (isReferenceToEmbeddedStreamPage(absoluteRef)) {
    String refToEmbeddedPageListString = PropertyReference.removeSubscript(absoluteRef);
    PropertyReference refToEmbeddedPageList = PropertyReferencePool.get(refToEmbeddedPageListString);
    List  embeddedPageList = (List)mTopOfStreamPage.mEmbeddedPageListStreams.get(refToEmbeddedPageList);
    String subscript = PropertyReference.getSubscriptOfLastProperty(absoluteRef);
    boolean hasSymbolicSubscript = PropertyReference.isSymbolic(subscript)  ;
    int index;
    if (hasSymbolicSubscript) {
      // Only <last> is meaningful when removing. <append>, <prepend> and <insert> name positions
      // that do not exist yet.
      if (!subscript.equalsIgnoreCase("<last>")) {
        throw new InvalidReferenceException(absoluteRef, "unrecognized symbolic during remove " + subscript);
      }
      index = embeddedPageList.size()-1;
    }
    else {
      index = PropertyReference.stringToIndex(subscript)-1;
    }
    // Removing shifts the later embedded pages down one place, matching the renumbered stream
    // entries.
    StreamPageImpl embeddedPage = (StreamPageImpl)embeddedPageList.remove(index);
    removeEmbeddedStreamPage(embeddedPage);
  }  
  else if ( isReferenceToEmbeddedStreamPageList(absoluteRef)) {
    //the whole embedded page list was removed, so clear it
    clearEmbeddedPageLists(false, absoluteRef, false );
  } 
  return null;
}

//detaches an embedded page from its containing stream page
private void removeEmbeddedStreamPage(StreamPageImpl aEmbeddedPage) {
  // The parent link and reference are cleared so the detached page acts again as a stand-alone
  // page, which lets createEmbeddedStreamPage adopt it without copying.
  aEmbeddedPage.mParentStreamPage = null;
  aEmbeddedPage.mReferenceFromTopOfStreamPage = null;
  aEmbeddedPage.mReferenceFromTopOfStreamPageNodes = 0;
}

}
