/*
 * Holds the properties of one clipboard page or list, either as an undecoded byte buffer or as
 * decoded PropertyStreamElement entries. Page streams key their entries by name in a HashMap, and
 * list streams keep them in order in an ArrayList. expand passes the buffer to
 * PropertyStreamDecoder, which fills the matching container through addPropertyStreamElement and
 * notePropertyNamed; the buffer is then dropped. applyToPage, toPage and adoptList turn the
 * entries into clipboard properties through addToClipboardObject. For pages, entries that are not
 * expanded stay on a copy of this stream that becomes the page's active stream, and
 * expandToProperty or expandAllToProperties pull them out later. Messages, the change flag and the
 * valid status travel with the stream into copies and target pages.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.collections.StringPool;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Storage Stream of PropertyStreamElement storage unit(s) (SU) holding property
 * data in a virtual stream. A pages, for instance can be streamed as one
 * property for each named simple property or embedded subpage, or entire lists
 * can be streamed in this form.
 */
public class PropertyStream
        implements StorageStream
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    /**
     * Registers the identifier string with ModuleVersion when the class is loaded.
     */
    public static final String VERSION = ModuleVersion
            .register("$Id: PropertyStream.java,v 1.52 2006/09/10 19:28:36 jdoe Exp $");

    // lazily resolved class objects
    static Class stringClass;
    static Class propertyStreamClass;

    /**
     * The logger's class is looked up by name, and a lookup failure surfaces as
     * NoClassDefFoundError from classForName.
     */
    private static final LogHelper oLog =
            new LogHelper(propertyStreamClass == null ? (propertyStreamClass = classForName(
                    "com.lanritec.belvarex.engine.clipboard.PropertyStream")) : propertyStreamClass);

    public static int mExpandedProperties = 0;
    public static int mTopLevelPagesWithDatabaseStreams = 0;
    /**
     * Shared by every instance and incremented by noteStreamHasChanged each time any stream goes
     * from unchanged to changed.
     */
    public static int mTopLevelPagesWithExpandedDatabaseStreams = 0;

    /**
     * Starts true. addToClipboardObject clears it on the page's active copy, so the first later
     * edit to that copy counts once in the static counter.
     */
    private boolean mStreamHasChanged = true;

    /**
     * Only one of the two containers is used, chosen by mIsPage. initContainers creates it lazily,
     * or the decoder fills it during expand.
     */
    protected ArrayList mListProperties = null;
    protected HashMap mPageProperties = null;
    /**
     * An element that a page stream is still building before its name is known; notePropertyNamed
     * files it under its name.
     */
    protected PropertyStreamElement mNextPageProperty = null;
    /**
     * A non-null value means the stream has not been decoded yet. expand sets it to null after
     * decoding.
     */
    protected byte[] mByteStream = null;
    protected int mOriginalByteStreamLength = 0;
    /**
     * The start and length of this stream's data inside mByteStream, which can be a larger shared
     * buffer; copies carry the same values.
     */
    protected int nOffset = -1;
    protected int nLength = -1;
    /**
     * The stream format character. Tests elsewhere in this class compare it with '4' and '5' to
     * choose the storage-mode letters.
     */
    protected char mVersion = '!';
    protected boolean mIsPage = true;
    protected List sMessageList = null;
    /**
     * A value of 1 means valid; clearMessages sets it, and it is copied onto the target page's
     * mPageValid.
     */
    protected int mValidStatus = 0;

    private static final int INITIAL_ALLOCATION = 75;

    protected PropertyStream()
    {
    }

    /**
     * Wraps an encoded region without decoding it. For version '4' only type 'P' is a page; for
     * any other version 'S', 'G', 'g' and 'O' are pages. For example, version '5' with type 'P'
     * yields a list stream.
     */
    protected PropertyStream(char cVer, char cPSType, byte[] bSource, int nStartAt,
            int nPropLength)
    {
        mOriginalByteStreamLength = bSource.length;
        mByteStream = bSource;
        nOffset = nStartAt;
        nLength = nPropLength;
        mVersion = cVer;
        if (mVersion == '4')
        {
            mIsPage = (cPSType == 'P');
        }
        else
        {
            mIsPage =
                    (cPSType == 'S') ||
                            (cPSType == 'G') ||
                            (cPSType == 'g') ||
                            (cPSType == 'O');
        }
    }

    /**
     * An empty in-memory stream that is always tagged version '5'; its containers are created when
     * the first element is added.
     */
    protected PropertyStream(boolean aIsPage)
    {
        mVersion = '5';
        mIsPage = aIsPage;
    }

    /**
     * The containers are new HashMap and ArrayList copies, so adding or removing entries on one
     * stream leaves the other unchanged. The elements themselves, the byte buffer and the message
     * list are shared by reference.
     */
    protected PropertyStream(PropertyStream aSourceStream)
    {
        if (aSourceStream.mPageProperties != null)
        {
            mPageProperties = new HashMap(aSourceStream.mPageProperties);
        }
        if (aSourceStream.mListProperties != null)
        {
            mListProperties = new ArrayList(aSourceStream.mListProperties);
        }
        mByteStream = aSourceStream.mByteStream;
        nOffset = aSourceStream.nOffset;
        nLength = aSourceStream.nLength;
        mVersion = aSourceStream.mVersion;
        sMessageList = aSourceStream.sMessageList;
        mIsPage = aSourceStream.mIsPage;
        mValidStatus = aSourceStream.mValidStatus;
        mStreamHasChanged = aSourceStream.mStreamHasChanged;
        mOriginalByteStreamLength = aSourceStream.mOriginalByteStreamLength;
    }

    /**
     * Returns the length of the whole buffer given at construction, not nLength. The value
     * survives expand and is 0 for streams built in memory.
     */
    public final int getLength()
    {
        return mOriginalByteStreamLength;
    }

    public final StorageStream copy()
    {
        return new PropertyStream(this);
    }

    public final boolean isUpdateable()
    {
        return true;
    }

    public final boolean isValid()
    {
        return mValidStatus == 1;
    }

    /**
     * Creates only the container that matches the stream kind, so the other one stays null.
     */
    private void initContainers()
    {
        if (isPage())
        {
            if (mPageProperties == null)
            {
                mPageProperties = new HashMap(INITIAL_ALLOCATION);
            }
        }
        else
        {
            if (mListProperties == null)
            {
                mListProperties = new ArrayList(INITIAL_ALLOCATION);
            }
        }
    }

    public final void applyToPage(ClipboardPage cpSource)
            throws InvalidStreamError
    {
        applyToPage(cpSource, false);
    }

    /**
     * Copies only string-mode and no-value entries, using the mode letters of this stream's
     * version; an entry with null data is stored as "". getIterator expands the stream first.
     */
    public final void applyToStringMap(StringMap cpSource)
            throws InvalidStreamError
    {
        for (Iterator iProperties = getIterator(); iProperties.hasNext();)
        {
            PropertyStreamElement pseProperty =
                    (PropertyStreamElement) iProperties.next();
            if (StorageStreamCommon.isStringMode(mVersion, pseProperty.mStorageMode) ||
                    StorageStreamCommon.isNoValueMode(mVersion, pseProperty.mStorageMode))
            { // string mode if has value - must be "" if no value
                cpSource.putString(pseProperty.mName,
                        pseProperty.mObjData == null ? "" : (String) pseProperty.mObjData);
            }
        }
    }

    /**
     * Decodes any remaining bytes first, then places the entries on the page. cpSource must be a
     * ClipboardPageImpl, because of the casts here and in addToClipboardObject.
     */
    public final void applyToPage(ClipboardPage cpSource,
            boolean bExpandAll)
            throws InvalidStreamError
    {
        if (mByteStream != null)
        {
            expand(bExpandAll);
        }
        addToClipboardObject((ClipboardObject) cpSource, bExpandAll);
        ((ClipboardPageImpl) cpSource).mPageValid = mValidStatus;
    }

    /**
     * For a list stream, a null list means the stream was never decoded. expand does nothing once
     * the buffer has been cleared.
     */
    public final void adoptList(ClipboardPropertyImpl cpiList, boolean bExpandAll)
            throws InvalidStreamError
    {
        if (mListProperties == null)
        {
            expand();
        }
        addToClipboardObject(cpiList, bExpandAll);
    }

    public final void expand()
            throws InvalidStreamError
    {
        expand(false);
    }

    /**
     * The check and the clearing happen under the stream's lock, so concurrent callers decode once
     * and later callers find the buffer null. If the decoder throws, the buffer is kept and a
     * later call tries again.
     */
    public final synchronized void expand(boolean aExpandAll)
            throws InvalidStreamError
    {
        if (mByteStream != null)
        {
            PropertyStreamDecoder.expand(this, mVersion, aExpandAll);
            mByteStream = null;
        }
    }

    /**
     * Moves entries onto a page or list target. Page streams record themselves as the page's
     * original stream, pass their messages on, install an active copy, settle the object class and
     * Java object, and then expand either all entries or none. List streams always expand every
     * entry.
     */
    private final void addToClipboardObject(ClipboardObject coTarget,
            boolean bExpandAll)
            throws InvalidStreamError
    {

        // A page stream may only target a ClipboardPageImpl. Otherwise a PRRuntimeException is
        // thrown that names the property reference, or an empty name if the target is not a
        // property.
        if (isPage())
        {
            if (!(coTarget instanceof ClipboardPageImpl))
            {
                String propName = "";
                if (coTarget instanceof ClipboardProperty)
                {
                    propName = ((ClipboardProperty) coTarget).getReference();
                }
                throw new PRRuntimeException(
                        "Attempted to expand Page or Group stream onto non-Page property " +
                                propName);
            }
            ((ClipboardPageImpl) coTarget).mOriginalPropertyStream = this;
            // Stream-level messages are added to the page before any property is placed.
            if (sMessageList != null)
            {
                for (Iterator iMsgs = sMessageList.iterator(); iMsgs.hasNext();)
                {
                    ((ClipboardPageImpl) coTarget).addMessage((String) iMsgs.next(), true);
                }
            }
        }

        // For an empty stream, only the original stream and the messages are set on the target,
        // and no active stream is assigned.
        if (size() == 0)
        {
            return;
        }

        // The page gets a copy with independent maps and the change flag cleared, so removing
        // expanded entries from the copy does not alter this stream.
        if (isPage())
        {
            ((ClipboardPageImpl) coTarget).mActivePropertyStream = copy();
            ((PropertyStream) ((ClipboardPageImpl) coTarget).mActivePropertyStream).mStreamHasChanged =
                    false;

            // now figure out what can be expanded
            String objectClass = getStringValue("pxObjClass");
            ((ClipboardPageImpl) coTarget).mObjectClass = objectClass == null ? "" : objectClass;

            // On a Java page, the wrapper held by pzJavaPageObject is attached to the page. The
            // property is then removed whether the wrapper was null (which only logs a warning) or
            // not.
            if (((ClipboardPageImpl) coTarget).isJavaPage())
            {
                ClipboardProperty javaObjectProp =
                        ((ClipboardPageImpl) coTarget).getIfPresent("pzJavaPageObject");
                if (javaObjectProp != null)
                {
                    PRObjectWrapper wrapper =
                            (PRObjectWrapper) javaObjectProp.getObjectValue();
                    if (wrapper == null)
                    {
                        ClipboardPageImpl coPage = (ClipboardPageImpl) coTarget;
                        if (oLog.isWarnEnabled())
                        {
                            oLog.warn(
                                    "Java property has null value, perhaps it was not serializable, on page: \"" +
                                            coPage.getName() + "\" of class: \"" + coPage.getClassName() + "\"");
                        }
                    }
                    else
                    {
                        ((ClipboardPageImpl) coTarget).attachJavaObject(wrapper);
                    }
                    javaObjectProp.removeFromClipboard();
                }
            }

            // The messages are already on the page. Nulling the copy's reference leaves this
            // stream's list untouched.
            if (((ClipboardPageImpl) coTarget).mActivePropertyStream != null)
            {
                ((PropertyStream) ((ClipboardPageImpl) coTarget).mActivePropertyStream).sMessageList =
                        null;
            }
        }

        // Page entries are expanded here only when bExpandAll is set; otherwise they stay pending
        // in the active stream for expansion on demand.
        if (bExpandAll || !((isPage())))
        {
            Collection pseCollection;
            if (isPage())
            {
                // specifically: is a page
                PropertyStream sourceStream =
                        (PropertyStream) ((ClipboardPageImpl) coTarget).mActivePropertyStream;
                // iterate over a copy of the active stream's property map
                HashMap clonedMap = (HashMap) sourceStream.mPageProperties.clone();
                pseCollection = clonedMap.values();
            }
            else
            {
                // Lists are iterated over a clone as well, so the source list is not changed while
                // the loop runs.
                pseCollection = (Collection) mListProperties.clone();
            }
            Iterator iProperties = pseCollection.iterator();

            // optimize loading for lightweights...
            if (!(isPage()) &&
                    (coTarget instanceof ClipboardProperty) &&
                    (((ClipboardPropertyImpl) coTarget).checkMode() == 'L') &&
                    ((ClipboardProperty) coTarget).isLightweight())
            {
                StringMap row = new HashStringMap();
                while (iProperties.hasNext())
                {
                    PropertyStreamElement pseProperty =
                            (PropertyStreamElement) iProperties.next();
                    PropertyStream streamedPage = (PropertyStream) pseProperty.mObjData;
                    streamedPage.applyToStringMap(row);
                    ((ClipboardProperty) coTarget).add(row);
                    row.clear();
                }
            }
            else
            {
                while (iProperties.hasNext())
                {
                    ClipboardPropertyImpl cpiNew = null;

                    PropertyStreamElement pseProperty =
                            (PropertyStreamElement) iProperties.next();
                    // createProperty can return null; that element is skipped and, for a page,
                    // stays pending in the active stream.
                    cpiNew =
                            PropertyStreamDecoder.createProperty(pseProperty, coTarget, mVersion);
                    if (cpiNew != null)
                    {
                        if (isPage())
                        {
                            // For a page, expanded elements are removed from the cloned map, since
                            // the iterator comes from clonedMap.values(), and also from the active
                            // stream, so elements placed on the page are no longer pending there.
                            iProperties.remove();
                            ((PropertyStream) ((ClipboardPageImpl) coTarget).mActivePropertyStream).mPageProperties
                                    .remove(pseProperty.mName);
                        }

                        putPropertyOntoClipboard(cpiNew, coTarget, pseProperty);

                        // With bExpandAll, every new property except mode 's' expands its own
                        // stream recursively.
                        if (bExpandAll && (cpiNew.checkMode() != 's'))
                        {
                            cpiNew.expandStream(true);
                        }
                    }
                }
            }
        }

        // Once every pending entry has been placed, the active stream is dropped from the page.
        if ((isPage()) && (((ClipboardPageImpl) coTarget).mActivePropertyStream != null) &&
                (((ClipboardPageImpl) coTarget).mActivePropertyStream.size() == 0))
        {
            ((ClipboardPageImpl) coTarget).mActivePropertyStream = null;
        }
    }

    /**
     * Expands every entry of this stream onto the page, removing each one from this stream's own
     * map even when createProperty returns null, so the map is empty afterwards.
     */
    public final void expandAllToProperties(ClipboardPage aTargetPage)
            throws InvalidStreamError
    {
        if (!(isPage()))
        {
            throw new InvalidStreamError(getClass().getName(), "expandAllToProperties(ClipboardPage)",
                    "attempting to expand onto a page from a list stream: " +
                            ((ClipboardPageImpl) aTargetPage).getReference());
        }
        // pxObjClass is placed first so that the page's class is known before the other properties
        // are put.
        expandToProperty(aTargetPage, "pxObjClass"); // ensure class is set so other props don't beat us going in
        PropertyStreamElement pseProperty = null;
        ClipboardPropertyImpl newProp = null;
        for (Iterator iProperties = mPageProperties.values().iterator();
                iProperties.hasNext();)
        {
            pseProperty = (PropertyStreamElement) iProperties.next();
            newProp =
                    PropertyStreamDecoder.createProperty(pseProperty, (ClipboardObject)
                            aTargetPage, mVersion);
            iProperties.remove();
            if (newProp != null)
            {
                putPropertyOntoClipboard(newProp, (ClipboardObject) aTargetPage, pseProperty);
            }
        }
    }

    /**
     * Version '5' marks no value with '?' and strings with 's'; other versions use ' ' and 'S'.
     * The method returns "" for no value, the string for string mode, and null when the name is
     * absent or has another mode. For example, a version-'5' entry with mode 'S' returns null.
     * Calling it on a list stream throws.
     */
    public final String getStringValue(String aPropertyName)
    {
        if (!(isPage()))
        {
            throw new InvalidParameterException("aPropertyName", getClass().getName(),
                    "getStringValue(String)",
                    "attempting to get a property from a list stream: " + aPropertyName);
        }
        initContainers();

        PropertyStreamElement element =
                (PropertyStreamElement) mPageProperties.get(aPropertyName);
        if (element != null)
        {
            boolean stringMode = false;
            if (mVersion == '5')
            {
                if (element.mStorageMode == '?')
                {
                    return "";
                }
                stringMode = element.mStorageMode == 's';
            }
            else
            {
                if (element.mStorageMode == ' ')
                {
                    return "";
                }
                stringMode = element.mStorageMode == 'S';
            }
            if (stringMode)
            {
                return (String) element.mObjData;
            }
        }
        return null;
    }

    /**
     * A property whose mode is still '?' takes its mode from the entry's storage mode. Page
     * targets receive the property through put, and list targets through addFromStorageForm. A
     * property that ends up in mode 'S' then looks up its dictionary definition.
     */
    private void putPropertyOntoClipboard(ClipboardPropertyImpl aNewProp,
            ClipboardObject aTargetObject, PropertyStreamElement aPropertyElement)
            throws InvalidStreamError
    {
        if (aNewProp != null)
        {
            if (aNewProp.checkMode() == '?')
            {
                correctMode(aPropertyElement.mStorageMode, aNewProp, aPropertyElement);
            }
            if (aTargetObject instanceof ClipboardPage)
            {
                ((ClipboardPageImpl) aTargetObject).put(aNewProp.getName(), aNewProp, false,
                        true, true);
            }
            else
            {
                ((ClipboardPropertyImpl) aTargetObject).addFromStorageForm(aNewProp);
            }
            if (aNewProp.checkMode() == 'S')
            {
                aNewProp.lookupDictionaryDefinition();
            }
        }
    }

    /**
     * The stream is marked changed even when no entry had that name; the return value tells
     * whether one was removed.
     */
    public final boolean remove(String aPropertyName)
    {
        if (!(isPage()))
        {
            throw new InvalidParameterException("aPropertyName", getClass().getName(),
                    "remove(String)",
                    "attempting to remove a named property from a list stream: " + aPropertyName);
        }
        PropertyStreamElement propertyElement =
                (PropertyStreamElement) mPageProperties.remove(aPropertyName);
        noteStreamHasChanged();
        if (propertyElement == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns false, leaving the entry in place, when the name is absent, the stream is not
     * decoded, or createProperty yields null. Otherwise the entry is removed from this stream
     * before the property is placed.
     */
    public final boolean expandToProperty(ClipboardPage aTargetPage,
            String aPropertyName)
            throws InvalidStreamError
    {
        if (!(isPage()))
        {
            throw new InvalidStreamError(getClass().getName(), "expandToProperty(ClipboardPage, String)",
                    "attempting to expand onto a page from a list stream: " +
                            ((ClipboardPageImpl) aTargetPage).getReference() + "." + aPropertyName);
        }
        PropertyStreamElement propertyElement = null;
        if (mPageProperties != null)
        {
            propertyElement = (PropertyStreamElement) mPageProperties.get(aPropertyName);
        }
        if (propertyElement == null)
        {
            return false;
        }

        ClipboardPropertyImpl newProp =
                PropertyStreamDecoder.createProperty(propertyElement, (ClipboardObject)
                        aTargetPage, mVersion);
        if (newProp == null)
        {
            return false;
        }

        mPageProperties.remove(aPropertyName);
        putPropertyOntoClipboard(newProp, (ClipboardObject) aTargetPage, propertyElement);
        return true;
    }

    /**
     * Maps a storage mode to a property mode: 'P' becomes 'S', 'S' becomes 's', and 'L' depends on
     * the list's first element. For example, a list whose first element is stored as 'P' gives
     * mode 'L'. Any other storage mode leaves the property unchanged.
     */
    private static void correctMode(char aType,
            ClipboardPropertyImpl aProperty,
            PropertyStreamElement pseStorage)
            throws InvalidStreamError
    {
        switch (aType)
        {
            case 'L':
                // the list mode is determined by looking at the first element of the list stream
                char cElementType = ' ';
                // The entry's data for mode 'L' is expected to be the nested list stream.
                PropertyStream psList = (PropertyStream) pseStorage.mObjData;
                // A decoded list is inspected directly. A still-encoded list is read through
                // peekIntoList, which gets the element type without a full expand.
                if (psList.mByteStream == null)
                {
                    if ((psList.mListProperties != null) &&
                            (psList.mListProperties.size() > 0))
                    {
                        PropertyStreamElement pseListMember =
                                (PropertyStreamElement) psList.mListProperties.get(0);
                        cElementType = pseListMember.mStorageMode;
                    }
                    else
                    {
                        // An empty decoded list has no element type and falls through to mode 'u'
                        // below.
                        cElementType = ' ';
                    }
                }
                else
                {
                    cElementType = PropertyStreamDecoder.peekIntoList(psList);
                }
                if (cElementType == 'S')
                {
                    aProperty.setMode('l');
                }
                else if (cElementType == 'P')
                {
                    aProperty.setMode('L');
                }
                else if (cElementType == ' ')
                {
                    // empty list with no element type: mode is unannotated, or u
                    aProperty.setMode('u');
                }
                else
                {
                    // Any element type other than string, page or none makes the whole property
                    // invalid.
                    throw new InvalidStreamError("PropertyStream",
                            "correctMode(char, ClipboardPropertyImpl)", aProperty.getName() +
                            " list contains a non-string, non-page property: (" + cElementType + ")");
                }
                break;
            case 'P':
                aProperty.setMode('S');
                break;
            case 'S':
                aProperty.setMode('s');
                break;
            default:
                break;
        }
    }

    /**
     * The element constructor rejects a null name or attribute and passes String data through
     * StringPool. On a page, an entry with the same name replaces the earlier one; on a list,
     * entries are appended in call order.
     */
    public final void addPropertyStreamElement(String aName, String aAttrib,
            char aType, Object aData, List aMessageList)
    {
        initContainers();
        PropertyStreamElement pseNewProperty =
                new PropertyStreamElement(aName, aAttrib, aType, aData, aMessageList);

        if (isPage())
        {
            mPageProperties.put(aName == null ? null : aName, pseNewProperty);
        }
        else
        {
            mListProperties.add(pseNewProperty);
        }
        noteStreamHasChanged();
    }

    /**
     * The element is created before the name check, but on a failed check it is never stored. List
     * streams ignore the name.
     */
    protected final PropertyStreamElement addPropertyStreamElement(String aName)
    {
        initContainers();
        PropertyStreamElement pseNewProperty = new PropertyStreamElement(aName);
        if (isPage())
        {
            if ((aName == null) || (aName.length() == 0))
            {
                throw new InvalidParameterException("aName", getClass().getName(),
                        "addPropertyStreamElement(String)",
                        "property name cannot be null or empty when added to page stream");
            }
            mPageProperties.put(aName, pseNewProperty);
        }
        else
        {
            mListProperties.add(pseNewProperty);
        }
        noteStreamHasChanged();
        return pseNewProperty;
    }

    /**
     * On a page, the new element is parked until notePropertyNamed files it. A second call before
     * that replaces the parked element, which is then lost.
     */
    protected final PropertyStreamElement addPropertyStreamElement()
    {
        initContainers();
        PropertyStreamElement pseNewProperty = new PropertyStreamElement();
        if (isPage())
        {
            mNextPageProperty = pseNewProperty;
        }
        else
        {
            mListProperties.add(pseNewProperty);
        }
        noteStreamHasChanged();
        return pseNewProperty;
    }

    /**
     * The static counter rises only on a change from unchanged to changed, so repeated edits to
     * one stream count once.
     */
    private void noteStreamHasChanged()
    {
        if (!mStreamHasChanged)
        {
            mTopLevelPagesWithExpandedDatabaseStreams++;
        }
        mStreamHasChanged = true;
    }

    /**
     * Files the parked element under whatever mName the decoder has set by now, replacing any
     * entry of the same name. It does nothing for lists or when nothing is parked.
     */
    public final void notePropertyNamed()
    {
        if (isPage() && (mNextPageProperty != null))
        {
            mPageProperties.put(mNextPageProperty.mName, mNextPageProperty);
            mNextPageProperty = null;
        }
    }

    /**
     * Looks only at decoded entries and does not expand the stream; it always returns false for
     * lists.
     */
    public final boolean contains(String aName)
    {
        if (isPage())
        {
            return mPageProperties.containsKey(aName);
        }
        return false;
    }

    /**
     * Counts decoded entries only, so a stream that has not been expanded reports 0.
     */
    public final int size()
    {
        if ((mPageProperties == null) && (mListProperties == null))
        {
            return 0;
        }
        if (isPage())
        {
            return mPageProperties.size();
        }
        return mListProperties.size();
    }

    public final boolean isPage()
    {
        return mIsPage;
    }

    /**
     * Checks stream-level messages first, then each entry, recursing into nested streams;
     * getIterator decodes the stream if needed.
     */
    public final boolean hasMessages()
            throws InvalidStreamError
    {
        if ((sMessageList != null) && (sMessageList.size() > 0))
        {
            return true;
        }
        Iterator iterProperties = getIterator();
        if (iterProperties == null)
        {
            return false;
        }
        while (iterProperties.hasNext())
        {
            PropertyStreamElement pse = (PropertyStreamElement) iterProperties.next();
            if (pse.hasMessages())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes first, then returns a live iterator over the container, or null when no container
     * exists.
     */
    Iterator getIterator()
            throws InvalidStreamError
    {
        expand();
        Iterator iterator = null;
        if (isPage())
        {
            if (mPageProperties != null)
            {
                iterator = mPageProperties.values().iterator();
            }
        }
        else
        {
            if (mListProperties != null)
            {
                iterator = mListProperties.iterator();
            }
        }
        return iterator;
    }

    /**
     * Stream-level messages are always dropped. With aPageMessagesOnly, entries keep their own
     * messages, but nested streams are still visited. Afterwards the stream is marked changed and
     * valid.
     */
    public final boolean clearMessages(boolean aPageMessagesOnly)
            throws InvalidStreamError
    {
        sMessageList = null;
        Iterator iterProperties = getIterator();
        if (iterProperties == null)
        {
            return true;
        }
        while (iterProperties.hasNext())
        {
            PropertyStreamElement pse = (PropertyStreamElement) iterProperties.next();
            pse.clearMessages(aPageMessagesOnly);
        }
        noteStreamHasChanged();
        mValidStatus = 1;
        return true;
    }

    /**
     * Page entries are listed in Collator order of their names, and list entries are numbered from
     * 1. The pooled buffer is copied into a String before it is released.
     */
    public final String toString()
    {
        Iterator iterator;
        StringBuffer buff = StringBufferFactory.acquire(10240);

        if (isPage())
        {
            if (mPageProperties != null)
            {
                TreeMap tm = new TreeMap(Collator.getInstance());
                tm.putAll(mPageProperties);
                Collection propertyCollection = tm.values();
                buff.append("unexpanded page containing ").append(mPageProperties.size()).append(
                        " properties");
                for (iterator = propertyCollection.iterator(); iterator.hasNext();)
                {
                    PropertyStreamElement pse = (PropertyStreamElement) iterator.next();
                    buff.append("\n   -").append(pse.toString());
                }
            }
        }
        else
        {
            if (mListProperties != null)
            {
                buff.append("unexpanded list containing ").append(mListProperties.size()).append(
                        " properties");
                int counter = 1;
                for (iterator = mListProperties.iterator(); iterator.hasNext();)
                {
                    PropertyStreamElement pse = (PropertyStreamElement) iterator.next();
                    buff.append("\n   ").append(counter++).append(") ").append(
                            pse.toString());
                }
            }
        }
        String value = buff.substring(0, buff.length());
        StringBufferFactory.release(buff);
        return value;
    }

    /**
     * Sums the entry estimates, plus the raw buffer length unless noBS is set. Nested streams are
     * always estimated with noBS true.
     */
    public int estimateDataSize(boolean noBS)
    {
        int total = 0;
        PropertyStreamElement pse;
        if (mListProperties != null)
        {
            for (int indx = 0; indx < mListProperties.size(); indx++)
            {
                pse = (PropertyStreamElement) mListProperties.get(indx);
                if (pse != null)
                {
                    total += pse.estimateDataSize();
                }
            }
        }
        if (mPageProperties != null)
        {
            for (Iterator it = mPageProperties.values().iterator(); it.hasNext();)
            {
                pse = (PropertyStreamElement) it.next();
                if (pse != null)
                {
                    total += pse.estimateDataSize();
                }
            }
        }
        if (!noBS && (mByteStream != null))
        {
            total += mByteStream.length;
        }
        return total;
    } // estimateDataSize

    // ---------------------------------------------
    // StringMap implementation
    // ---------------------------------------------

    public char getVersion()
    {
        return mVersion;
    }

    public boolean hasStreamChanged()
    {
        return mStreamHasChanged;
    }

    /**
     * Builds a fresh ClipboardPageImpl, then follows the same steps as applyToPage.
     */
    public final ClipboardPage toPage(boolean bExpandAll)
            throws InvalidStreamError
    {
        ClipboardPageImpl bpCopy = new ClipboardPageImpl();
        if (mByteStream != null)
        {
            expand(bExpandAll);
        }
        addToClipboardObject(bpCopy, bExpandAll);
        bpCopy.mPageValid = mValidStatus;
        return bpCopy;
    }

    public final ClipboardPage toPage()
            throws InvalidStreamError
    {
        return toPage(false);
    }

    /**
     * Returns the buffer itself, which is null once the stream has been expanded.
     */
    public final byte[] getByteArray()
    {
        return mByteStream;
    }

    /**
     * Not supported by property streams; always throws.
     * 
     * @param aTopLevelClass
     *            the class associated with the top level property
     * @param aReference
     *            the property name
     */
    public String getClassName(String aTopLevelClass, String aReference)
    {
        throw new PRRuntimeException("not supported");
    }

    /**
     * Determines if this implementation can accept references through the use
     * of dot operators and square brackets. Property streams cannot.
     */
    public boolean canHandleComplexReferences()
    {
        return false;
    }

    /**
     * Returns the set of top-level property names, or null for a list stream
     * or an empty page stream.
     */
    public Set keySet()
    {
        // The returned set is the map's live key view, so it reflects later additions and
        // removals.
        if ((mIsPage) && (mPageProperties != null) && (mPageProperties.size() > 0))
        {
            return mPageProperties.keySet();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the propertyMode of the property referenced by aReference.
     */
    public char getMode(String aReference)
    {
        // 32 is the space character, which is returned when the property is absent or the stream
        // is a list.
        char mode = 32; // the default "null" value
        if ((mIsPage) && (mPageProperties != null))
        {
            // the property for the reference
            PropertyStreamElement elem =
                    (PropertyStreamElement) mPageProperties.get(aReference);
            if (elem != null)
            {
                mode = elem.getMode();
            }
        }
        return mode;
    }

    /**
     * returns the annotation for the top level property aPropertyName.
     * 
     * @param aPropertyName
     *            -- simple property name.
     */
    public String getAttribute(String aPropertyName)
    {
        String attr = null;
        if ((mIsPage) && (mPageProperties != null))
        {
            PropertyStreamElement elem =
                    (PropertyStreamElement) mPageProperties.get(aPropertyName);
            if (elem != null)
            {
                attr = elem.mAttribute;
            }
        }
        return attr;
    }

    /**
     * Not supported by property streams; always throws.
     */
    public String getAttribute(String aTopLevelClass,
            String aReference)
    {
        throw new PRRuntimeException("not supported");
    }

    public int size(String aReference)
    {
        throw new PRRuntimeException("not supported");
    }

    /**
     * Returns null when the property is absent, has no message list, or the stream is a list;
     * otherwise the list is formatted by ClipboardUtilities.
     */
    public String getMessages(String aReference)
    {
        List msgList = null;
        if ((mIsPage) && (mPageProperties != null))
        {
            PropertyStreamElement elem =
                    (PropertyStreamElement) mPageProperties.get(aReference);
            if (elem != null)
            {
                msgList = elem.mMessageList;
            }
        }

        if (msgList == null)
        {
            return null;
        }
        return ClipboardUtilities.messageListToString(msgList, true);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // ================================================================
    /**
     * A single property entry held by this stream.
     */
    class PropertyStreamElement
    {

        /**
         * mStorageMode is the letter from the stream. mPropertyMode stays ' ' until getMode
         * computes and caches it.
         */
        String mName = null;
        String mAttribute = null;
        char mStorageMode = '?';
        char mPropertyMode = ' ';
        char mPropertyType = '?';
        Object mObjData = null;
        List mMessageList = null;

        protected PropertyStreamElement()
        {
        }

        /**
         * The type letter is used both as the storage mode and as the property type. String data
         * is pooled: fields listed in gInternFields are added to StringPool, and the others go
         * through StringPool.get.
         */
        protected PropertyStreamElement(String aName, String aAttrib, char aType,
                Object aData, List aMessageList)
        {
            if (aName == null)
            {
                throw new InvalidParameterException("aName", getClass().getName(),
                        "PropertyStreamElement", "cannot be null");
            }
            if (aAttrib == null)
            {
                throw new InvalidParameterException("aAttrib", getClass().getName(),
                        "PropertyStreamElement", "cannot be null");
            }
            mName = aName;
            mPropertyType = aType;
            mAttribute = aAttrib;
            mStorageMode = aType;
            mObjData = aData;

            if (aData instanceof String)
            {
                String theData = (String) aData;
                if (StorageStreamCommon.gInternFields.contains(mName))
                {
                    mObjData = StringPool.add(theData);
                }
                else
                {
                    mObjData = StringPool.get(theData);
                }
            }
            mMessageList = aMessageList;
        }

        protected PropertyStreamElement(String aName)
        {
            mName = aName;
        }

        char getType()
        {
            return mPropertyType;
        }

        /**
         * Without an attribute, the mode is derived from the storage mode on every call and is not
         * cached. With an attribute, it is computed once from the attribute and then cached.
         */
        char getMode()
        {
            if (mPropertyMode == ' ')
            {
                if (mAttribute == null)
                {
                    return StorageStreamCommon.Version5.streamMode2PropertyMode(mStorageMode);
                }
                mPropertyMode = PropertyInfoBase.getModeFromAttribute(mAttribute);
            }
            return mPropertyMode;
        }

        boolean hasMessages()
                throws InvalidStreamError
        {
            if ((mMessageList != null) && (mMessageList.size() > 0))
            {
                return true;
            }
            if (mObjData instanceof PropertyStream)
            {
                return ((PropertyStream) mObjData).hasMessages();
            }
            return false;
        }

        /**
         * Element messages are kept when aPageMessagesOnly is set; nested streams are cleared
         * recursively either way.
         */
        void clearMessages(boolean aPageMessagesOnly)
                throws InvalidStreamError
        {
            if (!aPageMessagesOnly)
            {
                mMessageList = null;
            }
            if (mObjData instanceof PropertyStream)
            {
                ((PropertyStream) mObjData).clearMessages(aPageMessagesOnly);
            }
        }

        /**
         * Produces text such as name (s) = "abc"; a nested stream appears as <property stream> and
         * a missing name as <unnamed>.
         */
        public String toString()
        {
            String value;

            if (mObjData == null)
            {
                value = "null";
            }
            else if (mObjData instanceof PropertyStream)
            {
                value = "<property stream>";
            }
            else
            {
                value = new StringBuffer().append("\"").append(mObjData.toString()).append(
                        "\"").toString();
            }
            String name;
            if (mName == null)
            {
                name = "<unnamed>";
            }
            else
            {
                name = mName;
            }
            return new StringBuffer().append(name).append(" (").append(mStorageMode).append(
                    ") = ").append(value).toString();
        }

        /**
         * Counts two bytes per character of the name, the attribute and any string data, and adds
         * a nested stream's estimate without its raw buffer. For example, name "ab", attribute "x"
         * and data "hello" give 4 + 2 + 10 = 16.
         */
        protected int estimateDataSize()
        {
            int partial = mName.length() * 2 + mAttribute.length() * 2;

            if ((stringClass == null ? (stringClass = PropertyStream
                    .classForName("java.lang.String")) : stringClass).isInstance(mObjData))
                return partial + ((String) mObjData).length() * 2;
            else if ((propertyStreamClass == null ? (propertyStreamClass =
                    PropertyStream.classForName("com.lanritec.belvarex.engine.clipboard.PropertyStream")) : propertyStreamClass).isInstance(mObjData))
                return partial + ((PropertyStream) mObjData).estimateDataSize(true);
            return partial;
        }
    } // class PropertyStreamElement
}
