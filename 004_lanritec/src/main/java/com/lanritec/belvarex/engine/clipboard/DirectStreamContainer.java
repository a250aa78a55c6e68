/*
 * Presents one page inside a DirectStream as a StorageStream: a top-level page index plus a
 * reference path from the top select which page each lookup reads. Clipboard pages are filled
 * lazily. expandToProperty turns one stream entry at a time into a ClipboardPropertyImpl, and
 * mExpandedProperties records names already expanded or removed so that reads such as
 * getStringValue, keySet and size hide them. Nested pages and list elements are not expanded on
 * the spot; they are backed by containers from copy(index, false), which share the same stream.
 * applyToPage, toPage and adoptList all go through addToClipboardObject, and writes are allowed
 * only when the stream is an UpdateableDirectStream.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Storage stream that wraps a direct stream and exposes one page of it,
 * expanding its properties onto clipboard objects on demand.
 */
public class DirectStreamContainer implements StorageStream {
    public static final String COPYRIGHT = "Copyright (c) 2004  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: DirectStreamContainer.java,v 1.28 2006/12/13 18:47:02 devuser Exp $");
    private static final LogHelper oLog = new LogHelper(DirectStreamContainer.class);
    /**
     * Read once when the class loads, defaulting to true. It decides whether a
     * JavaObjectSerializationException raised while expanding a property is rethrown or handled by
     * substituting the dictionary attribute.
     */
    private static final boolean gHandleBadAttributeFromStream = Settings.getAsBoolean("Compatibility/HandleBadAttributeFromStream", true);

    /**
     * Index of the page in the stream that this container shows. Constructed containers start at 0
     * and copy sets other values. A value of -1 means there is no top-level page, and isValid,
     * applyToStringMap, expandAllToProperties and toPage test for it.
     */
    private int mTopLevelPageIndex = 0;

    /**
     * Path from the top page to this page, passed to every _DSCOnly lookup and to mergeReferences
     * so names resolve relative to this page. It stays null in constructed containers; copy fills
     * it from getReferenceByPageIndex when it moves to another page.
     */
    private String mReferenceFromTop;

    /**
     * Names that were expanded onto a page or removed from this view. It is created on first use,
     * so null means nothing has been expanded or removed yet.
     */
    private HashSet mExpandedProperties;

    /**
     * Cached result of getNumProperties for this page, where -1 means not read yet. size() fills
     * it on first use and never refreshes it afterwards.
     */
    private int mNumPropsInStream = -1;

    /**
     * The stream this container reads from. Copies share this instance, except a deep copy of an
     * updateable stream.
     */
    DirectStream mDirectStream;

    /**
     * Used only by copy, which assigns every field it needs on the new instance.
     */
    private DirectStreamContainer() {
    }

    /**
     * Keeps the updateable stream as given, so writes through this container change that stream
     * directly.
     */
    public DirectStreamContainer(UpdateableDirectStream aDirectStream) {
        mDirectStream = aDirectStream;
    }

    /**
     * When ClipboardPageFactory.gUseStreamPageAsDefault is set, the stream is passed through
     * UpdateableDirectStreamFactory.acquire so this container becomes updateable. Otherwise it
     * stays read-only, and writing methods throw or report false.
     */
    public DirectStreamContainer(DirectStream aDirectStream) {
        if (ClipboardPageFactory.gUseStreamPageAsDefault) {
            mDirectStream = UpdateableDirectStreamFactory.acquire(aDirectStream);
        } else {
            mDirectStream = aDirectStream;
        }
    }

    /**
     * Matches the instanceof test the writing methods use: addPropertyStreamElement, remove of
     * strings and clearMessages act only on an UpdateableDirectStream.
     */
    public boolean isUpdateable() {
        if (mDirectStream instanceof UpdateableDirectStream) {
            return true;
        } else {
            return false;
        }
    }

    public int getLength() {
        return mDirectStream.getLength();
    }
    /**
     * Only the first property of the reference is checked. For example, "A.B" returns null once A
     * has been expanded or removed, because the page itself now owns A and everything under it.
     */
    public String getStringValue(String aReference) {
        if (mExpandedProperties != null && mExpandedProperties.contains(PropertyReference.getFirstProperty(aReference))) {
            return null;
        } else {
            return mDirectStream.getStringValue_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aReference);
        }
    }

    /**
     * Unlike getStringValue, the whole reference is compared with the expanded set, and ' ' is
     * returned for a match. Otherwise the mode is derived from the entry's 'A' (attribute) field.
     */
    public char getMode(String aReference) {
        if (mExpandedProperties != null && mExpandedProperties.contains(aReference)) {
            return ' ';
        }
        String attr = mDirectStream.getPropertyFieldValue_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aReference, 'A');
        return PropertyInfoBase.getModeFromAttribute(attr);
    }

    public byte[] getByteArray() {
        return mDirectStream.getByteArray();
    }

    public String toString() {
        return mDirectStream.toString();
    }

    /**
     * Package-private; passes any InvalidStreamError from the stream's own dump straight to the
     * caller.
     */
    String dump() throws InvalidStreamError {
        return mDirectStream.dump();
    }

    /**
     * Copies the same page deeply, so the copy keeps the reference and gets its own clone of the
     * expanded set.
     */
    public StorageStream copy() {
        return copy(mTopLevelPageIndex, true);
    }

    /**
     * Staying on the same index keeps the reference and a clone of the expanded set, so the copy
     * hides the same names. Moving to another index gives a fresh view with no expanded set. For
     * example, copy(5, false) on a container at page 0 returns a container sharing this stream,
     * with index 5 and the reference of page 5.
     */
    public StorageStream copy(int aTopLevelPageIndex, boolean aDeepCopy) {
        DirectStreamContainer copy = new DirectStreamContainer();

        // aDeepCopy chooses between a deep or a shallow copy of an updateable stream
        if (mDirectStream instanceof UpdateableDirectStream) {
            if (aDeepCopy) {
                // make new copy of original stream
                copy.mDirectStream = UpdateableDirectStreamFactory.acquire(mDirectStream);
            } else {
                // use the same stream (shared state)
                copy.mDirectStream = mDirectStream;
            }
        } else {
            // read-only objects share the stream!
            copy.mDirectStream = mDirectStream;
        }

        // The clone keeps later expansions through the copy from changing this container's set,
        // and the reverse.
        if (mTopLevelPageIndex == aTopLevelPageIndex) {
            copy.mTopLevelPageIndex = mTopLevelPageIndex;
            copy.mReferenceFromTop = mReferenceFromTop;
            if (mExpandedProperties != null) {
                copy.mExpandedProperties = (HashSet) mExpandedProperties.clone();
            }
        } else {
            copy.mTopLevelPageIndex = aTopLevelPageIndex;
            // Looked up on the copy's stream, which may be a fresh deep copy; its content matches
            // the original at the moment of copying.
            copy.mReferenceFromTop = copy.mDirectStream.getReferenceByPageIndex(copy.mTopLevelPageIndex);
        }

        return copy;
    }

    /**
     * Return true if the page is valid, that is, if either there is no top level page or its valid bit is 'Y'
     */
    public boolean isValid() {
        // no top level page, so there is no valid bit to check
        if (mTopLevelPageIndex == -1) {
            return true;
        }

        // Any validity character other than 'Y' makes the page invalid.
        char isValid = mDirectStream.getPageValidity(mTopLevelPageIndex);
        return (isValid == 'Y');
    }

    public void applyToPage(ClipboardPage cpSource) throws InvalidStreamError {
        applyToPage(cpSource, false);
    }

    /**
     * Walks the raw entries of the top page without consulting mExpandedProperties, so expanded or
     * removed-by-marking names are still written. Deleted entries are skipped, and a missing value
     * is stored as "".
     */
    public void applyToStringMap(StringMap cpSource) throws InvalidStreamError {
        if (mTopLevelPageIndex == -1) {
            return;
        }
        int numProperties = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
        int propOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
        for (int i = 0; i < numProperties; i++) {
            if (!mDirectStream.isDeletedPropertyEntry(propOffset)) {
                char mode = mDirectStream.getPropertyMode(propOffset);
                // only string and unknown mode properties are applied
                if (mode == 's' || mode == '?') {
                    String name = mDirectStream.getPropertyName(propOffset);
                    String value = mDirectStream.getStringUsingIndex(mDirectStream.getPropertyValueIndex(propOffset));
                    cpSource.putString(name, (value == null) ? "" : value);
                }
            }
            // Entries are a fixed 24 bytes each. The offset advances for deleted entries too,
            // since numProperties counts every entry slot.
            propOffset += 24; // size of property entry
        }
    }

    /**
     * Apply the top level of properties to a page.
     * 
     * @param bExpandAll
     *            If <code>true</code>, will expand all properties at this level instead of just top level properties
     */
    public void applyToPage(ClipboardPage cpSource, boolean bExpandAll) throws InvalidStreamError {
        // The page must be a ClipboardPageImpl, and the validity is stored as 1 for valid and -1
        // for invalid.
        addToClipboardObject((ClipboardObject) cpSource, bExpandAll);
        ((ClipboardPageImpl) cpSource).mPageValid = isValid() ? 1 : -1;
    }

    /**
     * Fills a list property with its elements. For a non-page target, addToClipboardObject expands
     * the list whatever bExpandAll says.
     */
    public void adoptList(ClipboardPropertyImpl cpiList, boolean bExpandAll) throws InvalidStreamError {
        addToClipboardObject(cpiList, bExpandAll);
    }

    // Expands all the top level properties of the stream onto the page.
    public void expandAllToProperties(ClipboardPage aTargetPage) throws InvalidStreamError {
        // A view with no top-level page leaves the target page untouched.
        if (mTopLevelPageIndex == -1) {
            return;
        }
        int numProperties = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
        int propOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
        for (int i = 0; i < numProperties; i++) {
            if (!mDirectStream.isDeletedPropertyEntry(propOffset)) {
                String name = mDirectStream.getPropertyName(propOffset);
                // expandToProperty itself skips names already on the page or already in the
                // expanded set, so repeated calls add nothing twice.
                expandToProperty(aTargetPage, name);
            }
            propOffset += 24; // size of property entry
        }
        // after expanding all the properties, the page no longer needs the stream
        ((ClipboardPageImpl) aTargetPage).mActivePropertyStream = null;
    }

    // Removes a property (or other type of page reference) from the stream.
    // Returns true if stream was changed.
    public boolean remove(String aPropertyName) {
        // A string entry in an updateable stream is deleted from the stream itself, using the name
        // merged with this page's reference, and deleteProperty's result is returned. Any other
        // mode, or a read-only stream, only records the name in the expanded set so later lookups
        // hide it. A name absent from the stream returns false.
        int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aPropertyName);
        if (propOffset >= 0) {
            if (mDirectStream.getPropertyMode(propOffset) == 's' && mDirectStream instanceof UpdateableDirectStream) {
                return ((UpdateableDirectStream) mDirectStream).deleteProperty(DirectStream.mergeReferences(aPropertyName, mReferenceFromTop));
            } else {
                if (mExpandedProperties == null) {
                    mExpandedProperties = new HashSet();
                }
                mExpandedProperties.add(aPropertyName);
                return true;
            }
        }
        return false;
    }

    // Expands a single named property.
    // Returns true if something was expanded onto the page, false if property was already expanded or is not present in the stream.
    public boolean expandToProperty(ClipboardPage aTargetPage, String aPropertyName) throws InvalidStreamError {
        try {
            // If this property is already loaded in the page, skip attempting to expand.
            if ((((ClipboardPageImpl) aTargetPage).mContent).containsKey(aPropertyName)) {
                return false;
            }

            // Don't load properties that were already expanded or removed.
            if (mExpandedProperties != null && mExpandedProperties.contains(aPropertyName)) {
                return false;
            }

            // An offset of -1 means the stream has no entry by this name on this page.
            int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aPropertyName);
            if (propOffset == -1) {
                return false;
            }

            // The new property is created for the target page but attached only at the end,
            // through put, after its value or backing stream is set.
            ClipboardPropertyImpl newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire((ClipboardObject) aTargetPage);
            char sectionID = mDirectStream.getPropertySectionID(propOffset);
            String attribute = mDirectStream.getPropertyAttributeString(propOffset);
            String messages = mDirectStream.getPropertyMessages(propOffset);
            // The entry's message string is parsed once, and the resulting list goes to whichever
            // adopt call sets the value.
            List msgList = StorageStreamCommon.parseMessageString(messages);
            boolean stringValue = false;
            // Section 'S' holds string, Java object and list values. stringValue true means
            // newProp already adopted a concrete value here; false leaves it to the stream-backed
            // adopt further down.
            if (sectionID == 'S') {
                int valueIndex = mDirectStream.getPropertyValueIndex(propOffset);
                // An index of -1 means no stored value. List modes stay stream-backed, while
                // scalars adopt an empty null value, using the InputStream overload for mode 'J'.
                if (valueIndex == -1) {
                    // no value stored for this property
                    char mode = PropertyInfoBase.getModeFromAttribute(attribute);
                    if (PropertyInfoBase.isModeList(mode)) {
                        stringValue = false;
                    } else {
                        stringValue = true;
                        if (mode == 'J') {
                            newProp.adopt(true, aPropertyName, attribute, (InputStream) null, msgList);
                        } else {
                            newProp.adopt(true, aPropertyName, attribute, (String) null, msgList);
                        }
                    }
                } else if (mDirectStream.isStringBinary(valueIndex)) {
                    // String lists and Java object lists stay stream-backed. A single binary value
                    // is adopted from its input stream, and a null stream is flagged as empty.
                    if (DirectStream.isStringList(attribute) || DirectStream.isJavaObjectList(attribute)) {
                        stringValue = false;
                    } else {
                        stringValue = true;
                        InputStream value = mDirectStream.getObjectValueInputStream(valueIndex);
                        try {
                            newProp.adopt((value == null), aPropertyName, attribute, value, msgList);
                        } catch (JavaObjectSerializationException joseEx) {
                            // With the compatibility setting off, the failure propagates.
                            // Otherwise the attribute is rebuilt as "@Z:<entry code>:" from the
                            // dictionary entry for this page class and property, or left unchanged
                            // if the dictionary has none. The problem is logged, and the property
                            // falls through to the stream-backed adopt with that attribute.
                            if (!gHandleBadAttributeFromStream) {
                                throw joseEx;
                            }

                            // The stream attribute is wrong; build the attribute from the dictionary instead
                            String oldAttribute = attribute;
 
                            ImmutablePropertyInfo ipi = (((ClipboardPageImpl) aTargetPage).getThread().getDictionary()).getImmutablePropertyInfo(aTargetPage.getClassName(), aPropertyName);
                            
                            if (ipi != null) {
                                attribute = StringUtils.concat(0, "@Z:", ipi.getEntryCode(), ":");
                            }
                            oLog.error(StringUtils.concat(0, "Problem reading java object from stream for ", aPropertyName, "; substituting dictionary attribute '", attribute, "' for invalid stream attribute '",
                                    oldAttribute, "'"));
                            stringValue = false;
                        }
                    }
                } else {
                    stringValue = true;
                    String value = mDirectStream.getStringUsingIndex(valueIndex);
                    // Names listed in StorageStreamCommon.gInternFields have their value pooled,
                    // so repeated values share one instance. A zero-length value is adopted with
                    // the empty flag set.
                    if (StorageStreamCommon.gInternFields.contains(aPropertyName)) {
                        value = StringPool.add(value);
                    }
                    newProp.adopt(((value.length() == 0) ? true : false), aPropertyName, attribute, value, msgList);
                }
            }
            DirectStreamContainer copiedStream = null;
            if (!stringValue) {
                // For section 'P' the value index is a page index. A shallow copy pointed at that
                // page backs the property, so the nested page is expanded only when it is used.
                if (sectionID == 'P') {
                    // replace value page with a stream reference to just that page
                    int pageIndex = mDirectStream.getPropertyValueIndex(propOffset);
                    copiedStream = (DirectStreamContainer) copy(pageIndex, false);
                    newProp.adopt(aPropertyName, attribute, '?', copiedStream, msgList);
                } else {
                    // leave this page alone; only expand one level
                    newProp.adopt(aPropertyName, attribute, '?', this, msgList);
                }
            }

            ((ClipboardPageImpl) aTargetPage).put(newProp.getName(), newProp, false, true, true);

            // The name is recorded only after the put succeeds. From then on it is hidden from
            // getStringValue, keySet and size, and further expandToProperty calls skip it.
            if (mExpandedProperties == null) {
                mExpandedProperties = new HashSet<String>();
            }
            mExpandedProperties.add(aPropertyName);

            return true;
        } catch (JavaObjectSerializationException josEx) {
            throw josEx;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuffer().append("caught exception while expanding property ").append(aPropertyName).append(" on page ").append(aTargetPage.getReference()).toString(),
                    ex);
        }
    }

    /**
     * Only string values with no message list are accepted, and only on an updateable stream. The
     * name is merged with mReferenceFromTop so the property lands on this page, not on the top
     * page.
     */
    public void addPropertyStreamElement(String aName, String aAttrib, char aType, Object aData, List aMessageList) {
        if (mDirectStream instanceof UpdateableDirectStream) {
            if (aType != 's') {
                throw new PRRuntimeException("only supported mode is String");
            }
            if (aMessageList != null) {
                throw new PRRuntimeException("aMessageList must be null");
            }
            ((UpdateableDirectStream) mDirectStream).addStringProperty(DirectStream.mergeReferences(aName, mReferenceFromTop), aAttrib, (String) aData);
        } else {
            throw new PRRuntimeException("not supported with DirectStream implementation");
        }
    }

    /**
     * This stream kind does not support naming notes; every call throws.
     */
    public void notePropertyNamed() {
        throw new PRRuntimeException("not supported");
    }

    /**
     * Checks the stream entry only, not mExpandedProperties. A name hidden by remove or already
     * expanded therefore still reports true until it is actually deleted from the stream.
     */
    public boolean contains(String aName) {
        int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aName);
        return (propOffset >= 0);
    }

    public int size() {
        // The count is read once and cached. Later deletions made through remove are not
        // subtracted from it here.
        if (mNumPropsInStream == -1) {
            mNumPropsInStream = mDirectStream.getNumProperties(mTopLevelPageIndex);
        }
        
        int numExpanded = 0;
        if (mExpandedProperties != null) {
            numExpanded = mExpandedProperties.size();
        }

        // For example, 10 properties in the stream with 3 names expanded or removed gives 7.
        return mNumPropsInStream - numExpanded;
    }

    /**
     * Returns -1 when the entry is absent and 0 when it has no value. Strings report their length,
     * lists their element count, and pages or groups the number of properties on the referenced
     * page. Every other mode gives 0.
     */
    public int size(String aReference) {
        int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aReference);
        if (propOffset < 0) {
            return -1;
        }
        int valueIndex = mDirectStream.getPropertyValueIndex(propOffset);
        if (valueIndex < 0) {
            return 0;
        }
        char mode = mDirectStream.getPropertyMode(propOffset);
        if (mode == 's') {
            return mDirectStream.getStringLength(valueIndex);
        } else if (mode == 'l') {
            return mDirectStream.getStringListSize(mDirectStream.getStringOffset(valueIndex));
        } else if (mode == 'L') {
            return mDirectStream.getPageListSize(mDirectStream.getPageListOffset(valueIndex));
        } else if (PropertyInfoImpl.isModePage(mode) || PropertyInfoImpl.isModeGroup(mode)) {
            // number of properties on the page (or group) is the size
            return mDirectStream.getNumProperties(valueIndex);
        } else {
            return 0;
        }
    }

    public boolean isPage() {
        return true;
    }

    /**
     * Always false, whatever the stream holds.
     */
    public boolean hasMessages() throws InvalidStreamError {
        // message detection is not implemented for this stream
        return false;
    }

    /**
     * The trailing true is passed through to clearMessagesOnPage. A read-only stream is left
     * unchanged and false is returned, so callers know nothing was cleared.
     */
    public boolean clearMessages(boolean aPageMessagesOnly) throws InvalidStreamError {
        // return true if we could
        boolean canClear = true;
        if (mDirectStream instanceof UpdateableDirectStream) {
            ((UpdateableDirectStream) mDirectStream).clearMessagesOnPage(mTopLevelPageIndex, aPageMessagesOnly, true);
        } else {
            canClear = false;
        }
        return canClear;
    }

    /**
     * noBS is ignored. The length covers the whole underlying stream, not just the page this
     * container shows.
     */
    public int estimateDataSize(boolean noBS) {
        // the stream length serves as the estimate
        return mDirectStream.getLength();
    }

    public char getVersion() {
        return mDirectStream.getVersion();
    }

    /**
     * True once any property has been expanded or removed from the stream.
     */
    public boolean hasStreamChanged() {
        if (mExpandedProperties != null && mExpandedProperties.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Transfers data stored in the stream to a Clipboard*Impl object. Used by toPage(), applyToPage() and adoptList().
     */
    private final void addToClipboardObject(ClipboardObject aTargetObject, boolean bExpandAll) throws InvalidStreamError {
        // For a page target, the method sets up the page's streams, copies page messages and
        // pxObjClass, and attaches any Java page object. It then expands list elements, or every
        // property when bExpandAll is set.
        boolean targetIsPage = (aTargetObject instanceof ClipboardPage);

        if (targetIsPage) {

            ((ClipboardPageImpl) aTargetObject).mActivePropertyStream = this.copy();
            ((ClipboardPageImpl) aTargetObject).mOriginalPropertyStream = this;
            // if we have messages, let's bring them to the page
            String messages = mDirectStream.getPageMessages(mTopLevelPageIndex);
            if ((messages != null) && (messages.length() > 0)) {
                List messageList = StorageStreamCommon.parseMessageString(messages);
                Iterator iterator = messageList.iterator();
                while (iterator.hasNext()) {
                    ((ClipboardPageImpl) aTargetObject).addMessage((String) iterator.next(), true);
                }
            }
            // Read through getStringValue, so it is null if pxObjClass was already expanded or
            // removed here. A null class is stored as "".
            String objectClass = StringPool.add(getStringValue("pxObjClass"));
            ((ClipboardPageImpl) aTargetObject).mObjectClass = (objectClass == null ? "" : objectClass);
            // A Java page's pzJavaPageObject property carries the wrapped object. The wrapper is
            // attached to the page when present, and the property is removed afterwards either
            // way, so it does not remain as an ordinary property.
            if (((ClipboardPageImpl) aTargetObject).isJavaPage()) {
                ClipboardProperty javaObjectProp = ((ClipboardPageImpl) aTargetObject).getIfPresent("pzJavaPageObject");
                if (javaObjectProp != null) {
                    PRObjectWrapper wrapper = (PRObjectWrapper) javaObjectProp.getObjectValue();
                    if (null == wrapper) {
                        // the value may be null if the object was not serializable
                        ClipboardPageImpl coPage = (ClipboardPageImpl) aTargetObject;
                        if (oLog.isWarnEnabled()) {
                            oLog.warn(new StringBuffer().append("Java property has null value, perhaps it was not")
                                    .append(" serializable, on page: \"").append(coPage.getName()).append("\" of class: \"")
                                    .append(coPage.getClassName()).append("\"").toString());
                        }
                    } else {
                        ((ClipboardPageImpl) aTargetObject).attachJavaObject(wrapper);
                    }
                    javaObjectProp.removeFromClipboard();
                }
            }

        }
        // a list property is always filled; a page only when bExpandAll is set
        if (bExpandAll || !targetIsPage) {
            if (targetIsPage) {
                expandAllToProperties((ClipboardPage) aTargetObject);
            } else {
                String listPropName = ((ClipboardProperty) aTargetObject).getName();
                // The list's own entry is found by the target property's name relative to this
                // page. A value offset of -1 means an empty list, and the target is left with no
                // elements.
                int listPropOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, listPropName);
                int listOffset = mDirectStream.getPropertyValueOffset(listPropOffset);
                if (listOffset != -1) {
                    String listAttribute = mDirectStream.getPropertyAttributeString(listPropOffset);
                    char sectionID = mDirectStream.getPropertySectionID(listPropOffset);

                    // For a page list, each element gets a shallow copy of this container pointed
                    // at the element's page index. The element's page is then read lazily from the
                    // shared stream.
                    if (sectionID == 'L') { // page list property

                        // get number of properties
                        int numProperties = mDirectStream.getPageListSize(listOffset);

                        // convert all page list entries to properties and adopt them
                        for (int i = 0; i < numProperties; i++) {
                            ClipboardPropertyImpl newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(aTargetObject);

                            // retrieve page index
                            int listEntryOffset = mDirectStream.getPageListEntryOffset(listOffset, i);
                            int elemPageValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
                            // get messages on this property if any
                            String msgs = mDirectStream.getPageListEntryMessages(listEntryOffset);
                            List messageList = null;
                            if (null != msgs && msgs.length() > 0) {
                                messageList = StorageStreamCommon.parseMessageString(msgs);
                            }

                            // create a stream for just that index
                            DirectStreamContainer copiedStream = (DirectStreamContainer) this.copy(elemPageValueIndex, false);

                            // Element attributes carry the scalar mode and an "@E" marker exactly
                            // when that element has messages.
                            String elemAttribute = convertListAttributeToElementAttribute(listAttribute, (messageList != null));
                            // Elements are unnamed, so "" is passed as the name.
                            newProp.adopt("", elemAttribute, 'S', copiedStream, messageList);
                            ((ClipboardPropertyImpl) aTargetObject).addFromStorageForm(newProp);
                        }
                    } else if (sectionID == 'S') {
                        // string list or java list
                        int numProperties = mDirectStream.getStringListSize(listOffset);
                        for (int i = 0; i < numProperties; i++) {
                            ClipboardPropertyImpl newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(aTargetObject);
                            int listEntryOffset = mDirectStream.getStringListEntryOffset(listOffset, i);
                            // get messages on this property if any
                            String msgs = mDirectStream.getStringListEntryMessages(listEntryOffset);
                            List messageList = null;
                            if (null != msgs && msgs.length() > 0) {
                                messageList = StorageStreamCommon.parseMessageString(msgs);
                            }
                            String elemAttribute = convertListAttributeToElementAttribute(listAttribute, (messageList != null));

                            int elemStringValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
                            // An element with no stored value becomes an empty null InputStream
                            // for mode 'J' and "" for any other mode.
                            if (elemStringValueIndex == -1) {
                                // no value stored for this element
                                char elemMode = PropertyInfoBase.getModeFromAttribute(elemAttribute);
                                if (elemMode == 'J') {
                                    newProp.adopt(true, "", elemAttribute, (InputStream) null, messageList);
                                } else {
                                    newProp.adopt(true, "", elemAttribute, "", messageList);
                                }
                            } else if (mDirectStream.isStringBinary(elemStringValueIndex)) {
                                InputStream value = mDirectStream.getObjectValueInputStream(elemStringValueIndex);
                                newProp.adopt((value == null), "", elemAttribute, value, messageList);
                            } else {
                                String value = mDirectStream.getStringUsingIndex(elemStringValueIndex);
                                newProp.adopt(((value == null || value.length() == 0) ? true : false), "", elemAttribute, value, messageList);
                            }
                            ((ClipboardPropertyImpl) aTargetObject).addFromStorageForm(newProp);
                        }
                    } else {
                        // Reached when the entry's section is neither 'L' nor 'S', for example a
                        // page entry adopted into a list property.
                        throw new PRRuntimeException("trying to adopt non list stream into a list property");
                    }
                }
            }
        }
    }

    private String convertListAttributeToElementAttribute(String aListAttribute, boolean aElementHasMessages) {
        /*
         * Convert a list attribute to the attribute for the elements of the list:
         * the aggregate mode becomes the scalar mode, and the "@E" marker is added or removed
         * depending on whether the element has messages.
         */
        int posEntryCode = aListAttribute.indexOf("@Z:");
        char listMode = aListAttribute.charAt(posEntryCode + 3);
        char elemMode = PropertyInfoBase.convertAggregateModeToScalar(listMode);

        StringBuffer buff = StringBufferFactory.acquire(aListAttribute.length());
        // The prefix up to and including "@Z:" and the suffix after the mode character come from
        // StringPool, so repeated attribute pieces share instances.
        buff.append(StringPool.add(aListAttribute, 0, posEntryCode + 3)).append(elemMode).append(StringPool.add(aListAttribute, posEntryCode + 4));
        
        // Only the first "@E" is found, and only those two characters are removed.
        int errorOffset = buff.indexOf("@E");
        if (aElementHasMessages && errorOffset == -1) {
            buff.append("@E");
        } else if (!aElementHasMessages && errorOffset >= 0) {
            buff.delete(errorOffset, errorOffset + 2);
        }

        return StringBufferFactory.exchangeForString(buff);
    }

    /**
     * Return a <code>ClipboardPage</code> implementation that contains a page equivalent to the one that was originally converted to bytes.
     * 
     * @param bExpandAll
     *            If <code>true</code>, will expand all properties at this level instead of just top level properties
     * @return a <code>ClipboardPage</code> with all the properties of the item that was saved
     */
    public ClipboardPage toPage(boolean bExpandAll) throws InvalidStreamError {
        // A fresh page is filled from this stream. With no top-level page it is returned empty,
        // and its validity is not set.
        ClipboardPageImpl bpCopy = new ClipboardPageImpl();

        // a stream without a top level page yields an empty page
        if (mTopLevelPageIndex >= 0) {
            addToClipboardObject(bpCopy, bExpandAll);
            bpCopy.mPageValid = isValid() ? 1 : -1;
        }
        return bpCopy;
    }

    public ClipboardPage toPage() throws InvalidStreamError {
        return toPage(false);
    }

    /**
     * Returns null when the name has no entry on this page.
     */
    public String getAttribute(String aPropertyName) {
        String attr = null;
        // call this with the property name
        int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aPropertyName);
        if (propOffset >= 0) {
            attr = mDirectStream.getPropertyAttributeString(propOffset);
        }

        return attr;
    }

    public String getAttribute(String aTopLevelClass, String aReference) {
        String attr = null;
        String refToProperty = aReference;
        boolean useSingularModeOfAggregate = false;

        // an indexed reference to a list element uses the list's attribute converted to the element form
        if ((aReference.charAt(aReference.length() - 1) == ')') && PropertyReference.isIndex(PropertyReference.getSubscriptOfLastProperty(aReference))) {
            refToProperty = PropertyReference.removeSubscript(aReference);
            useSingularModeOfAggregate = true;
        }

        int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, refToProperty);
        if (propOffset >= 0) {
            attr = mDirectStream.getPropertyAttributeString(propOffset);
            if (useSingularModeOfAggregate) {
                attr = convertListAttributeToElementAttribute(attr, (getMessages(aReference) != null));
            }
        } else {
            // property not in the stream: build the attribute from the dictionary entry code
            String leafClassName = getClassName(aTopLevelClass, PropertyReference.removeLastProperty(aReference));
            ImmutablePropertyInfo propInfo = DictionaryImpl.getDictionary().getImmutablePropertyInfo(leafClassName, PropertyReference.getLastProperty(aReference, false, false));
            if (propInfo != null) {
                String entryCode = propInfo.getEntryCode();
                StringBuffer buff = StringBufferFactory.acquire(8);
                buff.append("@Z:").append(entryCode).append(":");
                attr = StringBufferFactory.exchangeForString(buff);
            }
        }

        return attr;
    }

    /**
     * For "A.B", the page A.B is located in the stream and its pxObjClass is used. If that is
     * empty, the class of "A" is resolved recursively, and the dictionary entry for B on that
     * class supplies the embedded page class. Returns "" when the page is not in the stream or the
     * dictionary has no entry.
     */
    public String getClassName(String aTopLevelClass, String aReference) {
        if (aReference.length() == 0) {
            // empty reference is this page: answer the class passed in
            return aTopLevelClass;
        }
        int pageIndex = mDirectStream.getReferencePageIndex(aReference, mReferenceFromTop);
        if (pageIndex == -1) {
            return "";
        }

        String className = mDirectStream.getStringValue_DSCOnly(pageIndex, mReferenceFromTop, "pxObjClass");
        if (className == null || className.length() == 0) {
            // no pxObjClass on the page: use the page property's type information
            String parentClassName = getClassName(aTopLevelClass, PropertyReference.removeLastProperty(aReference));
            PropertyInfoImpl propInfo = (PropertyInfoImpl) DictionaryImpl.getDictionary().getImmutablePropertyInfo(parentClassName, PropertyReference.getLastProperty(aReference));
            if (propInfo == null) {
                return "";
            }

            // use the embedded page class as if it were pxObjClass of the page in question
            className = propInfo.getSpecificEmbeddedPageClass();
        }
        return className;
    }

    public boolean canHandleComplexReferences() {
        return true;
    }

    /**
     * Returns null, not an empty set, when the page has no entries or every entry is deleted,
     * expanded or removed. Each name is read through the index stored 8 bytes into its 24-byte
     * entry.
     */
    public Set keySet() {
        int numProps = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
        if (numProps <= 0) {
            return null;
        }
        int streamOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
        HashSet set = null;
        for (int j = 0; j < numProps; j++) {
            if (!mDirectStream.isDeletedPropertyEntry(streamOffset)) {
                String name = mDirectStream.getStringUsingOffsetToIndex(streamOffset + 8);
                // expanded or removed properties are not listed
                if (mExpandedProperties == null || !mExpandedProperties.contains(name)) {
                    if (set == null) {
                        set = new HashSet();
                    }
                    set.add(name);
                }
            }
            streamOffset += 24; // size of property entry
        }

        return set;
    }

    /**
     * Reads the entry's 'M' field and returns null when there is none. Otherwise the stored string
     * is parsed and rendered again through messageListToString with true.
     */
    public String getMessages(String aReference) {
        String messages = mDirectStream.getPropertyFieldValue_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aReference, 'M');
        if (messages == null) {
            return null;
        }
        List msgList = StorageStreamCommon.parseMessageString(messages);
        return ClipboardUtilities.messageListToString(msgList, true);
    }
}
