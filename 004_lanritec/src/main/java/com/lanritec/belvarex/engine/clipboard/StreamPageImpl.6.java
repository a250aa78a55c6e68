/*
 * Implements clipboard page reads and writes over a shared stream, locating each property by this
 * page's index or by an absolute reference. Most public methods first turn an entry handle into a
 * reference and ask PropertyReference to navigate to the page that owns it, delegating the whole
 * call when that page is not this one. Complex references are then offered to any embedded stream
 * page, which receives the rest of the reference and handles the call recursively. Only when
 * neither hand-off applies does the page read or write stream fields: 'V' for values and 'M' for
 * messages.
 */
package com.lanritec.belvarex.engine.clipboard;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.HashSet;
import java.util.Set;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {

  /**
   * Page used to look up property objects and modes by absolute reference, for Java-mode string
   * reads and for object writes.
   */
  private StreamPageImpl mTopOfStreamPage;
  /**
   * Position of this page within the stream; 0 marks a top-level page, as isEmbedded shows, and
   * every page-level stream query is keyed on it.
   */
  private int mPageIndex;

  public Object getObject(String aReference) {
    aReference = PropertyReference.entryHandle2Reference(aReference);

    ClipboardPage basePage;
    // navigateToBasePage fills slot 0 with the owning page and slot 1 with the reference relative
    // to it; the pooled array goes back in the finally block even if navigation throws.
    Object[] objParams = ObjectArrayFactory.acquire(2);
    try {
      PropertyReference.navigateToBasePage(this, aReference, objParams);
      basePage = (ClipboardPage) objParams[0];
      aReference = (String) objParams[1];
    } finally {
      ObjectArrayFactory.release(objParams);
    }

    if (basePage != this)
      return basePage.getObject(aReference);

    String absoluteRef = createAbsoluteReference(aReference);

    // The remaining reference is interned through StringPool before the buffer is released,
    // because the pooled buffer is reused by later calls; the buffer is released on both the found
    // and not-found paths.
    if (haveEmbeddedStreamPages()) {
      StringBuffer remainingRef = StringBufferFactory.acquire(256);
      StreamPageImpl embeddedStreamPage =
        resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
      if (embeddedStreamPage != null) {
        String ref = StringPool.add(remainingRef);
        StringBufferFactory.release(remainingRef);
        return embeddedStreamPage.getObject(ref);
      }
      StringBufferFactory.release(remainingRef);
    }

    Object value = null;
    // The object value is loaded from the stream's 'V' field on first read and cached on the
    // property; an index of -1 means no such field, and a null loaded value leaves the cache empty
    // so the lookup repeats next time.
    ClipboardPropertyBase prop = getProperty(aReference, true, false, false, 'J');
    if (prop != null) {
      if (prop.mObjectValue == null) {
        int valueIndex = getStream().getPropertyFieldIndex(absoluteRef, 'V');
        if (valueIndex != -1)
          prop.mObjectValue = getStream().getObjectValue(valueIndex);
      }

      value = prop.mObjectValue;
    }
    return value;
  }

  @Override
  public String getString(String aReference) {
    return getString(aReference, null, false, false);
  }

  /**
   * At least one of the two references must be given. Atomic names are found by page index and
   * name, while anything else goes through an absolute reference that may belong to an embedded
   * page.
   */
  String getString(String aReference, String aAbsoluteReference, boolean aReturnNullIfNotPresent,
    boolean aAvoidAutoChain) {
    if (aReference == null && aAbsoluteReference == null)
      throw new InvalidParameterException(aReference, this.getClass().getName(), "getString",
        "may not be null");

    int propOffset;
    String simplePropName = null;

    if (aReference != null) {
      aReference = PropertyReference.entryHandle2Reference(aReference);

      ClipboardPage basePage;
      Object[] objParams = ObjectArrayFactory.acquire(2);
      try {
        PropertyReference.navigateToBasePage(this, aReference, objParams);
        basePage = (ClipboardPage) objParams[0];
        aReference = (String) objParams[1];
      } finally {
        ObjectArrayFactory.release(objParams);
      }

      if (basePage != this) {
        return aReturnNullIfNotPresent
          ? basePage.getStringIfPresent(aReference) : basePage.getString(aReference);
      }

      simplePropName = PropertyReference.getNameIfAtomic(aReference);
    }

    propOffset = -1;
    // Only the simple-name branch skips the embedded-page check, since a single name cannot reach
    // into a nested page.
    if (simplePropName != null) {
      propOffset = getStream().getPropertyOffset(mPageIndex, simplePropName);
    } else {
      if (aAbsoluteReference == null)
        aAbsoluteReference = createAbsoluteReference(aReference);

      if (haveEmbeddedStreamPages()) {
        StringBuffer remainingRef = StringBufferFactory.acquire(256);
        StreamPageImpl embeddedStreamPage =
          resolveToEmbeddedStreamPage(aAbsoluteReference, false, remainingRef);
        if (embeddedStreamPage != null) {
          String ref = StringPool.add(remainingRef);
          StringBufferFactory.release(remainingRef);
          return embeddedStreamPage.getString(ref, null, aReturnNullIfNotPresent, aAvoidAutoChain);
        }
        StringBufferFactory.release(remainingRef);
      }

      propOffset = getStream().getPropertyOffset(aAbsoluteReference);
    }

    return getString(propOffset, aReference, aAbsoluteReference, aReturnNullIfNotPresent,
      aAvoidAutoChain);
  }

  private String getString(int aPropOffset, String aReference, String aAbsoluteReference,
    boolean aReturnNullIfNotPresent, boolean aAvoidAutoChain) {
    // When only an absolute reference is supplied, it also serves as the reference for the stream
    // lookup and auto-chaining.
    if (aReference == null)
      aReference = aAbsoluteReference;

    // On Java pages the mode is taken from the stored property if the offset is valid, otherwise
    // from the absolute reference; in mode 'r' the value comes from the property object rather
    // than the raw stream field, and other modes fall through to the stream read.
    if (isJavaPage()) {
      if (aAbsoluteReference == null)
        aAbsoluteReference = createAbsoluteReference(aReference);

      char mode;
      if (aPropOffset >= 0)
        mode = getModeFromProperty(aPropOffset, aAbsoluteReference);
      else
        mode = mTopOfStreamPage.getMode(aAbsoluteReference);

      if (mode == 'r') {
        return (String) (mTopOfStreamPage
          .getProperty(aAbsoluteReference, false, false, aAvoidAutoChain, mode))
            .getValue(mode, aAvoidAutoChain);
      }
    }

    String streamValue = getStream().getPropertyFieldValue(aPropOffset, aReference, 'V');
    String chainedValue = null;
    // autoChain can replace the stored value; a null result keeps the stream value.
    if (!aAvoidAutoChain) {
      chainedValue = StreamPropertyImpl.autoChain(null, aReference, null, this, streamValue);
    }
    String value = (chainedValue == null ? streamValue : chainedValue);

    // This is what separates getString from getStringIfPresent: a missing value becomes "" unless
    // the caller asked for null.
    if (value != null || aReturnNullIfNotPresent)
      return value;

    return "";
  }

  @Override
  public String getStringIfPresent(String aReference) {
    return getString(aReference, null, true, false);
  }

  @Override
  public ClipboardProperty getIfPresent(String aReference) {
    aReference = PropertyReference.entryHandle2Reference(aReference);

    ClipboardPage basePage;
    Object[] objParams = ObjectArrayFactory.acquire(2);
    try {
      PropertyReference.navigateToBasePage(this, aReference, objParams);
      basePage = (ClipboardPage) objParams[0];
      aReference = (String) objParams[1];
    } finally {
      ObjectArrayFactory.release(objParams);
    }

    // Unlike the other accessors, a reference that navigates to no page yields null here instead
    // of a call on a null page.
    if (basePage == null)
      return null;

    if (basePage != this)
      return basePage.getIfPresent(aReference);

    return getIfPresent(aReference, false, false);
  }

  @Override
  public String getMessages(String aReference) {
    aReference = PropertyReference.entryHandle2Reference(aReference);

    ClipboardPage basePage;
    Object[] objParams = ObjectArrayFactory.acquire(2);
    try {
      PropertyReference.navigateToBasePage(this, aReference, objParams);
      basePage = (ClipboardPage) objParams[0];
      aReference = (String) objParams[1];
    } finally {
      ObjectArrayFactory.release(objParams);
    }

    if (basePage != this)
      return basePage.getMessages(aReference);

    return ClipboardUtilities.messageListToString(getRawMessages(aReference, null));
  }

  String getRawMessages(String aRelativeReference, String aAbsoluteReference) {
    if (aRelativeReference == null && aAbsoluteReference == null) {
      throw new InvalidParameterException("aReference", this.getClass().getName(),
        "getMessages(String)", "cannot be null.  page: " + getReference());
    }

    // A null name means the reference is complex and must be resolved through its absolute form.
    String simplePropName = BasicReference.getNameIfAtomic(aRelativeReference);
    boolean referenceIsComplex = (simplePropName == null);

    if (referenceIsComplex) {
      if (aAbsoluteReference == null)
        aAbsoluteReference = createAbsoluteReference(aRelativeReference);

      if (haveEmbeddedStreamPages()) {
        StringBuffer remainingRef = StringBufferFactory.acquire(256);
        StreamPageImpl embeddedStreamPage =
          resolveToEmbeddedStreamPage(aAbsoluteReference, false, remainingRef);
        if (embeddedStreamPage != null) {
          String ref = StringPool.add(remainingRef);
          StringBufferFactory.release(remainingRef);
          return embeddedStreamPage.getRawMessages(ref, null);
        }
        StringBufferFactory.release(remainingRef);
      }
    }

    String msgs;
    // A complex reference is located by absolute reference with no page index (-1), and an atomic
    // one by this page's index and name; a missing field reads as "".
    if (referenceIsComplex)
      msgs = getStream().getPropertyFieldValue(-1, null, aAbsoluteReference, 'M');
    else
      msgs = getStream().getPropertyFieldValue(mPageIndex, simplePropName, null, 'M');

    return msgs == null ? "" : msgs;
  }

  @Override
  public boolean hasMessages(String aReference) {
    aReference = PropertyReference.entryHandle2Reference(aReference);

    ClipboardPage basePage;
    Object[] objParams = ObjectArrayFactory.acquire(2);
    try {
      PropertyReference.navigateToBasePage(this, aReference, objParams);
      basePage = (ClipboardPage) objParams[0];
      aReference = (String) objParams[1];
    } finally {
      ObjectArrayFactory.release(objParams);
    }

    if (basePage != this)
      return basePage.hasMessages(aReference);

    // The reference passed on here is already relative to this page, so the second navigation
    // inside getMessages resolves to this page again.
    return (getMessages(aReference).length() > 0);
  }

  @Override
  public String getMessagesObject() {
    String rawMessages = getStream().getPageMessages(mPageIndex);
    return ClipboardUtilities.messageListToString(rawMessages);
  }

  @Override
  public int getMessageCountAll() {
    // Messages are newline-separated, so the count is the number of newlines plus one; for example
    // "a\nb" gives 2, and a trailing newline as in "a\n" also gives 2.
    String msgs = getMessagesAll();
    if (msgs.length() == 0)
      return 0;
    else {
      int msgCount = 1;
      int index = msgs.indexOf('\n');
      while (index >= 0) {
        msgCount++;
        index = msgs.indexOf('\n', index + 1);
      }

      return msgCount;
    }
  }

  @Override
  public boolean hasMessages() {
    return getStream().hasMessages(mPageIndex);
  }

  @Override
  public boolean isEmbedded() {
    return mPageIndex != 0;
  }

  @Override
  public boolean isEmpty() {
    return (size() == 0);
  }

  @Override
  public boolean isValid() {
    // 'Y' means valid and 'U' means validation is still needed; any other character makes both
    // isValid and needsValidation false.
    char isValid = getStream().getPageValidity(mPageIndex);
    return (isValid == 'Y');
  }

  @Override
  public boolean needsValidation() {
    char isValid = getStream().getPageValidity(mPageIndex);
    return (isValid == 'U');
  }

  @Override
  public Set keySet() {
    // Property entries are fixed 24-unit records starting at the first entry offset, with the name
    // index 8 units in; entries at 100, 124 and 148 read names at 108, 132 and 156. Deleted
    // entries still count toward numProps, so the offset advances past them too.
    int numProps = getStream().getNumPropEntries(mPageIndex);
    if (numProps <= 0)
      return new PropertySet(this, null, false);

    int streamOffset = getStream().getFirstPropertyEntryOffset(mPageIndex);

    HashSet set = null;
    for (int j = 0; j < numProps; j++) {
      if (!getStream().isDeletedPropertyEntry(streamOffset)) {
        String name = getStream().getStringUsingOffsetToIndex(streamOffset + 8);
        // The set is created only once a live entry is seen, so a page with only deleted entries
        // passes null just like an empty page.
        if (set == null)
          set = new HashSet();
        set.add(name);
      }
      streamOffset += 24; // advance to the next property entry
    }

    return new PropertySet(this, set, false);
  }

  @Override
  public void putString(String aReference, String aValue) {
    aReference = PropertyReference.entryHandle2Reference(aReference);

    ClipboardPage basePage;
    Object[] objParams = ObjectArrayFactory.acquire(2);
    try {
      PropertyReference.navigateToBasePage(this, aReference, objParams);
      basePage = (ClipboardPage) objParams[0];
      aReference = (String) objParams[1];
    } finally {
      ObjectArrayFactory.release(objParams);
    }

    if (basePage != this) {
      basePage.putString(aReference, aValue);
      return;
    }

    // Public puts never bypass read-only, always clear messages on the property and always track
    // the change.
    putStringOverride(aReference, aValue, false, true, true);
  }

  /**
   * No read-only check is made here; the override flag is passed on to setValueOverride on the
   * property.
   */
  void putObjectOverride(String aReference, Object aValue, boolean aOverrideReadOnly,
    boolean aClearMessages, boolean aTrackChanges) {
    if (aReference == null) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "putObject",
        "cannot be null.  page: " + getReference());
    }

    String absoluteRef = createAbsoluteReference(aReference);

    if (haveEmbeddedStreamPages()) {
      StringBuffer remainingRef = StringBufferFactory.acquire(256);
      StreamPageImpl embeddedStreamPage =
        resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
      if (embeddedStreamPage != null) {
        String ref = StringPool.add(remainingRef);
        StringBufferFactory.release(remainingRef);

        embeddedStreamPage.putObjectOverride(ref, aValue, aOverrideReadOnly, aClearMessages,
          aTrackChanges);
        return;
      }
      StringBufferFactory.release(remainingRef);
    }
    // The 'J' mode creates or updates an object property, and the call returns the absolute
    // reference that is then used to fetch the property object; the tracking flag is passed
    // inverted.
    absoluteRef = createOrUpdateProperty(null, absoluteRef, false, null, null, 'J',
      false, !aTrackChanges, false);

    ((ClipboardPropertyBase) mTopOfStreamPage.getProperty(absoluteRef, false, false, false, 'J'))
      .setValueOverride(aValue, aOverrideReadOnly, aTrackChanges, aClearMessages, false);
  }

  void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly,
    boolean aClearMessages, boolean aTrackChanges) {
    putStringOverride(aReference, aValue, null, aOverrideReadOnly, aClearMessages, aTrackChanges);
  }

  void putStringOverride(String aReference, String aValue, String aAttribute,
    boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges) {
    if (aReference == null) {
      throw new InvalidParameterException("aReference", this.getClass().getName(),
        "putString(String, String)", "cannot be null.  page: " + getReference());
    }

    // The read-only check comes before any resolution, so even writes that would go to an embedded
    // page are refused on a read-only page unless overridden.
    if (!aOverrideReadOnly && isReadOnly()) {
      throw new ReadOnlyException(getReference(), this.getClass().getName(),
        "putString(String, String)");
    }

    String simplePropName = PropertyReference.getNameIfAtomic(aReference);
    String absoluteRef = createAbsoluteReference(aReference);

    if (simplePropName == null) {
      if (haveEmbeddedStreamPages()) {
        StringBuffer remainingRef = StringBufferFactory.acquire(256);
        StreamPageImpl embeddedStreamPage =
          resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
        if (embeddedStreamPage != null) {
          String ref = StringPool.add(remainingRef);
          StringBufferFactory.release(remainingRef);

          embeddedStreamPage.putStringOverride(ref, aValue, aAttribute, aOverrideReadOnly,
            aClearMessages, aTrackChanges);
          return;
        }
        StringBufferFactory.release(remainingRef);
      }
    } else if (aAttribute == null) {
      // For an atomic name with no given attribute, the attribute comes from the dictionary entry
      // code for this class and property, or the default string attribute when there is no entry;
      // without a dictionary it stays null.
      Dictionary dict = getDictionary();
      if (dict != null) {
        ImmutablePropertyInfo propInfo =
          dict.getImmutablePropertyInfo(getClassName(), simplePropName);
        if (propInfo != null)
          aAttribute = PropertyInfoBase.createAttributeUsingEntryCode(propInfo.getEntryCode());
        else
          aAttribute = PropertyInfoBase.getDefaultAttribute('s');
      }
    }

    // The string is stored in mode 's', and suppression of change tracking is passed as the
    // inverse of aTrackChanges.
    createOrUpdateProperty(simplePropName, absoluteRef, false, aValue,
      aAttribute, 's', aClearMessages,
      !aTrackChanges, false);
  }

  @Override
  public void clearMessages(String aReference) {
    aReference = PropertyReference.entryHandle2Reference(aReference);

    ClipboardPage basePage;
    Object[] objParams = ObjectArrayFactory.acquire(2);
    try {
      PropertyReference.navigateToBasePage(this, aReference, objParams);
      basePage = (ClipboardPage) objParams[0];
      aReference = (String) objParams[1];
    } finally {
      ObjectArrayFactory.release(objParams);
    }

    if (basePage != this) {
      basePage.clearMessages(aReference);
      return;
    }

    // Messages are cleared by absolute reference, after an embedded page has had the chance to
    // take the call.
    String absoluteRef = createAbsoluteReference(aReference);

    if (haveEmbeddedStreamPages()) {
      StringBuffer remainingRef = StringBufferFactory.acquire(256);
      StreamPageImpl embeddedStreamPage =
        resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
      if (embeddedStreamPage != null) {
        String ref = StringPool.add(remainingRef);
        StringBufferFactory.release(remainingRef);

        embeddedStreamPage.clearMessages(ref);
        return;
      }
      StringBufferFactory.release(remainingRef);
    }

    getStream().clearMessagesOnProperty(absoluteRef);
  }

}
