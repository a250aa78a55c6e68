package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;

public final class UpdateableDirectStream extends DirectStream {

    private boolean mSmallInitialSize = false;

    // image used to pre-initialize property entry of a new page

    private static byte[]              mInitializedProperty            = new byte[24];

    /**
     * Page header layout is a status byte at offset 0, an int at offset 1 (field 'M') and an int
     * at offset 5 (field 'C'), so property entries start at offset 9. These positions must match
     * the header that addPageWithoutReference writes.
     */
    void setPageField(int aPageIndex, char aFieldCode, int aFieldValue) {
        try {
            // The shared buffer is copied before any write so other holders of the same bytes
            // never see this change.
            copyBufferIfShared();
            int fieldPosition = -1;

            switch (aFieldCode) {

            case 'C':
                fieldPosition = 5;
                break;

            case 'M':
                fieldPosition = 1;
                break;

            case 'S':
                fieldPosition = 0;
                break;

            default:
                throw new PRRuntimeException("unknown field code: " + aFieldCode);
            }

            // the status field is a single byte, the others are ints
            if (aFieldCode == 'S') {
                ByteArrayUtil.putByte(getByteStream(),
                                      getPageOffset(aPageIndex) + fieldPosition,
                                      false, aFieldValue, getEnvAdapter());
            } else {
                ByteArrayUtil.putInt(getByteStream(),
                                     getPageOffset(aPageIndex) + fieldPosition,
                                     false, aFieldValue, getEnvAdapter());
            }
        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }

    private int addPage(String aReference) {
        return addPage(aReference, true, -1);
    }

    /**
     * An empty or null reference means the top level page. It is created without an entry in the
     * reference section, because it is always found at page index 0.
     */
    private int addPage(String aReference, boolean aStartingPage,
                        int aNumProps) {
        boolean topLevelPage = false;
        if (aReference == null || aReference.length() == 0) {
            topLevelPage = true;
        }

        int index = addPageWithoutReference(topLevelPage, aStartingPage, aNumProps);

        if (!topLevelPage) {
            addReference(aReference, index);
        }
        return index;

    }

    /**
     * Creates a page entry and registers it in the page index, and returns that index. A top level
     * page always takes index 0, and only one may exist. Other pages take a free index, and the
     * index is grown when none is free.
     */
    int addPageWithoutReference(boolean aTopLevelPage, boolean aIsStartingPage, int aNumProps) {

        try {

            int index;
            if (aTopLevelPage) {
                index = 0;
                if (getPageEntryOffset(index) >= 0) {
                    throw new InvalidParameterException("aReference", getClass()
                                                                              .getName(),
                                                        "addPage(String)",
                                                        "attempted to create top level page when one is already present");
                }
            } else {
                index = findEmptyIndex('P');
            }

            // A return of -1 means no free index, so the index is expanded and the new slot is
            // used.
            if (index == -1) {
                index = expandCapacity('P', 0, -1);
            }

            int numProps;
            // A negative aNumProps asks for the default capacity: 1 entry when mSmallInitialSize
            // is set, 10 for the top level page, and 5 for other pages.
            if (aNumProps >= 0) {
                numProps = aNumProps;
            } else {
                numProps = mSmallInitialSize ? 1 : (index == 0) ? 10 : 5;
            }
            // A 9 byte header plus 24 bytes per property entry. For example, 5 properties take 5 *
            // 24 + 9 = 129 bytes, and 10 properties take 249 bytes.
            int entrySize = (numProps * 24) + 9;

            /*
             * note pageEntryOffset is relative to the section entries
             */

            // determine where the page will go - either at free space at end, or into a defunct page entry

            int pageEntryOffset = reusePageEntry(entrySize);
            // When no defunct entry of sufficient size can be reused, the page is appended at the
            // current end of the section's entries and the section is grown by entrySize.
            if (pageEntryOffset == -1) {
                ensureCapacity('P', entrySize);
                pageEntryOffset = getSectionEntriesSize('P');
                changeSectionSize('P', entrySize);
            }

            // write the page header fields into the byte array

            // IMPORTANT NOTE:  adding a page might change the buffer - any intermediate pointers into it
            // are stable only until the next call to ensureCapacity (which followed duly below)

            int offset = getSectionEntriesOffset('P') + pageEntryOffset;

            // Header byte 0 holds 'Y' for a starting page and 'U' otherwise. The int at offset 1
            // starts at -1, and the int at offset 5 holds the property capacity.
            ByteArrayUtil.putByte(getByteStream(), offset, false,
                                  aIsStartingPage ? 'Y' : 'U',
                                  getEnvAdapter());
            offset++;
            ByteArrayUtil.putInt(getByteStream(), offset, false, -1,
                                 getEnvAdapter());
            offset += 4;
            ByteArrayUtil.putInt(getByteStream(), offset, false, numProps,
                                 getEnvAdapter());
            offset += 4;

            // register the pin in the page index as pointing to this page

            setPageEntryOffset(index, pageEntryOffset);

            // initialize the property entries

            initializePropertyEntries(index, 0, numProps);
            return index;

        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }

    /**
     * Overwrites aNumberPropertiesToInitialize consecutive 24 byte entries with the template
     * image, starting aFirstEntryOffsetRelativeToPage bytes after the page's first property entry.
     */
    private void initializePropertyEntries(int aPageIndex,
                                           int aFirstEntryOffsetRelativeToPage,
                                           int aNumberPropertiesToInitialize) {

        try {

            int entryOffset = aFirstEntryOffsetRelativeToPage +
            getFirstPropertyEntryOffset(aPageIndex);

            int numProperties = aNumberPropertiesToInitialize;
            for (int p = 0; p < numProperties; p++) {
                ByteArrayUtil.putByteArray(getByteStream(), entryOffset, false,
                                           mInitializedProperty,
                                           24,
                                           getEnvAdapter());
                entryOffset += 24;
            }

        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }

    /**
     * Maps aReference to aPageIndex in the reference section. The count is stored at section
     * offset + 4, and sorted 16 byte entries start at offset + 8. Each entry holds an 8 byte hash,
     * the string index of the reference, and the page index. An existing reference is re-pointed
     * instead of being duplicated.
     */
    void addReference(String aReference, int aPageIndex) {

        // Stays null on the re-point path, so the release in the finally block then receives null.
        byte[] hashCode = null;
        try {

            int sectOffset = getReferenceSectionOffset();
            int numIndexes = ByteArrayUtil.getInt(getByteStream(), sectOffset +
                                                  4);

            int newRefOffset = binarySearchOnHashedReference(aReference,
                                                             sectOffset +
                                                             8,
                                                             numIndexes,
                                                             16,
                                                             false);

            // A non-negative result is the offset of the matching entry. The page index is the
            // last int of the entry, at 8 + 4 bytes.
            if (newRefOffset >= 0) {

                // reference already exists, re-assign to new page

                ByteArrayUtil.putInt(getByteStream(), newRefOffset +
                                     8 + 4,
                                     false, aPageIndex, getEnvAdapter());

            } else {

                // put the reference in the string section, and get the lookup index for it


                // IMPORTANT NOTE:  adding a string might change the buffer - any intermediate pointers into it
                // are stable only until the next call to ensureCapacity (which followed duly below)

                int refIdentifierIndex = addString(aReference);

                // adding a string can re-allocate more space, need to re-assign buffer vars in case

                ensureCapacity('R',
                               16);
                // addString and ensureCapacity may move the sections, so the section offset is
                // read again and the insertion point is searched again. numIndexes is a count
                // rather than a position, so it stays valid.
                sectOffset = getReferenceSectionOffset();

                // The final argument is true, which asks for the insertion point rather than an
                // exact match.
                newRefOffset = binarySearchOnHashedReference(aReference,
                                                             sectOffset +
                                                             8,
                                                             numIndexes,
                                                             16,
                                                             true);

                if (numIndexes > 0) {

                    /*
                     *
                     * need to shift existing index entries that come after this one
                     * (starting at end of index section, and moving up to the insertion point)
                     *
                     */

                    int lastRefOffset = (numIndexes - 1) *
                    16 +
                    getSectionEntriesOffset('R');

                    // Entries are moved one slot up, starting from the last one and working down
                    // to the insertion point. Because copying goes from the back, each source slot
                    // is moved before it is overwritten.
                    if (newRefOffset <= lastRefOffset) {
                        int offset;
                        for (offset = lastRefOffset; offset >= newRefOffset; offset -=
                                                                                     16) {
                            ByteArrayUtil.putByteArray(getByteStream(),
                                                       offset +
                                                       16,
                                                       false,
                                                       getByteStream(), offset,
                                                       16,
                                                       getEnvAdapter());
                        }
                    }
                }
                // now insert the index entry

                hashCode = hash(aReference,
                                       false, getEnvAdapter());

                // The 8 byte hash comes first because the binary search compares on it.
                ByteArrayUtil.putByteArray(getByteStream(), newRefOffset, false,
                                           hashCode,
                                           8,
                                           getEnvAdapter());
                ByteArrayUtil.putInt(getByteStream(),
                                     newRefOffset +
                                     8,
                                     false, refIdentifierIndex, getEnvAdapter());
                ByteArrayUtil.putInt(getByteStream(),
                                     newRefOffset +
                                     8 + 4,
                                     false, aPageIndex, getEnvAdapter());

                // The count in the stream, the section size and the calculated index count are all
                // updated together. All three must agree for later searches to be correct.
                ByteArrayUtil.putInt(getByteStream(), sectOffset +
                                     4,
                                     false, numIndexes + 1, getEnvAdapter());
                changeSectionSize('R',
                                  16);
                incrementSectionNumIndexes('R');

            }
        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        } finally {
            // The hash buffer is returned to the adapter only when the hash code map is not in
            // use.
            if (!StorageStreamCommonImpl.gUseHashCodeMap)
                StorageStreamCommonImpl.getEnvAdapter()
                                       .release(hashCode);
        }
    }

    int getSectionNumIndexes(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        return getCalculatedSectionInfo()[calcOffset][4];
    }

    private void incrementSectionNumIndexes(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        getCalculatedSectionInfo()[calcOffset][4]++;
    }

    /**
     * Counts the bytes from the start of the entries to the end offset, inclusive. For example,
     * entries from 100 to 149 give 50.
     */
    private int getSectionEntriesSize(char aSectionID) {
        return (getSectionEndOffset(aSectionID) - getSectionEntriesOffset(aSectionID) + 1);
    }

    private int getSectionEndOffset(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        return getCalculatedSectionInfo()[calcOffset][2];
    }

    /**
     * Returns the section whose next-section offset is the last byte of the stream. Exactly one of
     * the five sections is expected to end the stream, and the method throws otherwise.
     */
    private char getLastSectionInStream() {
        for (int idx = 0; idx < 5; idx++) {
            char sectionID = sectionIndex2ID(idx);
            if (getSectionNextSectionOffset(sectionID) ==
                getByteStream().length - 1) return sectionID;
        }

        throw new PRRuntimeException("could not identify last section in stream");
    }

    private int getSectionNextSectionOffset(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        return getCalculatedSectionInfo()[calcOffset][3];
    }

    /**
     * Moves the section's end offset by aChangeInBytes. A negative value shrinks the section. The
     * stream length is adjusted only when this section ends the stream. The new size is then
     * written into the section's first int.
     */
    private void changeSectionSize(char aSectionID, int aChangeInBytes)  {

        try {

            int calcOffset = sectionID2Index(aSectionID);

            // if the given section is the last one in the stream, that's the only one that can grow (without
            // using the max capacity allocated previously), so if it grows please update the stream length

            getCalculatedSectionInfo()[calcOffset][2] +=
                    aChangeInBytes;

            if (getCalculatedSectionInfo()[calcOffset][3] ==
                getByteStream().length - 1) {
                // The length is the end offset + 1, because end offsets are inclusive.
                this.setLength(getCalculatedSectionInfo()[calcOffset][2] + 1);
            }

            ByteArrayUtil.putInt(getByteStream(),
                                 getSectionBeginOffset(aSectionID), false,
                                          getSectionSize(aSectionID),
                                          getEnvAdapter());

            incrementBytesInUseCount(aChangeInBytes);
        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }

    /**
     * Uses the absolute value of the stored int, so the sign of that int does not affect the
     * result, which is halved. For example, a stored value of -20 or 20 gives 10.
     */
    private int getStringEntryLength(int aStringEntryOffset) {
        if (aStringEntryOffset < 0)
            throw new InvalidParameterException("aEntryOffset", getClass()
                                                                        .getName(),
                                                "getStringEntryLength(int)",
                                                "cannot be negative");
        try {
            return (Math.abs(ByteArrayUtil.getInt(getByteStream(),
                                                          getStringSectionEntriesOffset() +
                                                          aStringEntryOffset)) / 2);
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    private int getEntryOffset(char aSectionID, int aEntryIndex) {
        try {

            switch (aSectionID) {
            case 'P':
                return getPageOffset(aEntryIndex);
            case 'L':
                return getPageListOffset(aEntryIndex);
            case 'S':
                return getStringOffset(aEntryIndex);
            default:
                throw new InvalidParameterException("aSectionID must be a section that has an index");
            }
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /**
     * Gives the byte size of the entry at aEntryIndex for the three indexed sections. Any other
     * section is rejected.
     */
    private int getEntrySize(char aSectionID, int aEntryIndex) {
        try {
            switch (aSectionID) {
            case 'P':
                return getPageEntrySize(aEntryIndex);
            case 'L':
                int pageListSectionRelativeOffset = getPageListOffsetFromEntries(aEntryIndex);
    
                return getPageListLength(pageListSectionRelativeOffset);
    
            case 'S':
                int stringSectionRelativeOffset = getStringOffsetFromEntries(aEntryIndex);
                return getStringEntrySizeInBytes(stringSectionRelativeOffset);
            default:
                throw new InvalidParameterException("aSectionID must be a section that has an index");
            }
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /**
     * The absolute value of the stored int plus its own 4 byte prefix. For example, a stored value
     * of -20 gives 24 bytes.
     */
    private int getStringEntrySizeInBytes(int aStringEntryOffset) {
        if (aStringEntryOffset < 0)
            throw new InvalidParameterException("aEntryOffset", getClass()
                                                                        .getName(),
                                                "getStringEntrySizeInBytes(int)",
                                                "cannot be negative");
        try {
            return (Math.abs(ByteArrayUtil.getInt(getByteStream(),
                                                          getStringSectionEntriesOffset() + aStringEntryOffset))) +
                    4;
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /**
     * Index slots are 4 bytes each and start 8 bytes into the page list section. For example,
     * index 3 is at section offset + 20.
     */
    private int getPageListIndexOffset(int aPageListIndex) {
        return getPageListSectionOffset() +
                8 +
                (aPageListIndex * 4);
    }

    /**
     * A 4 byte element count followed by 8 bytes per element. For example, 3 elements take 28
     * bytes.
     */
    private int getPageListLength(int aPageListOffset) {

        if (aPageListOffset < 0) {
            throw new PRRuntimeException("negative offset for page list entry");
        }

        try {
            int numElements = ByteArrayUtil.getInt(getByteStream(),
                                                           getSectionEntriesOffset('L') + aPageListOffset);

            return (numElements * 8) +
            4;

        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }

    /**
     * Returns the index of the page that holds the last property, or -1 when that page has no
     * reference. A trailing numeric or <last> subscript drops the whole last element. Any other
     * subscript drops only the subscript, so the page is the group itself.
     */
    private int getLeafPageIndex(PropertyReference.I aReference, boolean aFailIfDeleted) {
        try {
            // argument checking

            if (aReference == null || aReference.size() == 0) {
                throw new InvalidReferenceException(String.valueOf(aReference),
                                                    "empty or null property reference");
            }

            // jump to the leaf page

            int pageIndex = -1;
            PropertyReferenceImpl refToLastPage = null;

            if (aReference.hasSubscript(aReference.size() - 1)) {
                String lastSubscript = aReference.getLastSubscript();
                if (PropertyReferenceUtilities.isIndex(lastSubscript) ||
                    PropertyReferenceUtilities.isSymbolic(lastSubscript)) {
                    refToLastPage = (PropertyReferenceImpl)aReference.removeLastProperty();
                } else {
                    refToLastPage = (PropertyReferenceImpl)aReference.removeSubscript();
                }
            } else {
                refToLastPage = (PropertyReferenceImpl)aReference.removeLastProperty();            }

            // change any <last> symbolics to 1-based indexes

            if (refToLastPage.hasSymbolicSubscript()) {
                PropertyReferenceImpl leafPageRef = refToLastPage;
                for (int i = 0; i < leafPageRef.size(); i++) {
                    ReferenceElement element = leafPageRef.getElement(i);
                    if (element.hasSymbolicSubscript()) {
                        if (!element.getSubscript().equalsIgnoreCase("<last>")) {
                            throw new InvalidReferenceException(aReference.toString(),
                                                                "invalid symbolic subscript for property access " +
                                                                leafPageRef.toString(0, i + 1));
                        }

                        int listPropOffset = getPropertyOffset(leafPageRef.subReference(0, i + 1), aFailIfDeleted); // get the reference to the list with the subscript only on the last element removed
                        int numEntries = getPageListSize(getPropertyValueOffset(listPropOffset));
                        leafPageRef = leafPageRef.replaceSubscript(i, numEntries); // get the reference to the list with the subscript of the last element numeric
                    }
                }
                refToLastPage = leafPageRef;
            }

            // get the page index

            pageIndex = getReferencePageIndex(refToLastPage.toString());
            if (pageIndex >= 0) {
                return pageIndex;
            }
        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
        return -1;
    }

    /*
     * return offset is relative to property entries subsection within given relative page index
     */

    private int getPropertyOffsetFromPage(int aPageIndex,
                                          String aPotentiallySubscriptedPropName,
                                          boolean aFailIfDeleted) {

        try {

            if (aPageIndex == -1) {
                throw new InvalidParameterException("aPageIndex cannot be -1");
            }

            // strip off any subscripted property and any description

            String propName = PropertyReferenceImpl.removeSubscript(aPotentiallySubscriptedPropName);
            String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aPotentiallySubscriptedPropName,
                                                                                     getEnvAdapter());

            // get the value index for this and use this as the page index for the subscript

            int absPropOffset = getPropertyOffset(aPageIndex, propName, aFailIfDeleted);

            if (absPropOffset != -1 && subscript != null &&
                !PropertyReferenceUtilities.isSymbolic(subscript) &&
                !PropertyReferenceUtilities.isIndex(subscript)) {

                aPageIndex = getPropertyValueIndex(absPropOffset);
                absPropOffset = getPropertyOffset(aPageIndex, subscript,
                                                  aFailIfDeleted);

            }
            // The offset is relative to the first property entry of the page where the property
            // was finally found. That may be the group element's page rather than aPageIndex.
            return absPropOffset == -1 ? -1
                                        : absPropOffset -
                                          getFirstPropertyEntryOffset(aPageIndex);

        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /**
     * Returns the index stored in field 'V', 'M' or 'A' of a property, or -1 when the property
     * does not exist. For a numeric or <last> element of a string or page list, 'V' and 'M' come
     * from that list element and are -1 when it is out of range. 'A' always comes from the
     * property entry itself.
     */
    private int getPropertyFieldIndex(String aReference, char aFieldCode) {

        try {
            // get the offset for this property entry

            int propOffset = getPropertyOffset(aReference);

            if (propOffset == -1) {
                return -1;
            }    // property doesn't exist

            char sectionID = getPropertySectionID(propOffset);

            int propertyFieldIndex = getPropertyFieldIndex(propOffset,
                                                           aFieldCode);
            // if the property is a list, the value and messages indexes come from the list element

            int listEntryOffset = -1;
            boolean isReferenceToListElement = false;

            if (sectionID == 'S' ||
                sectionID == 'L') {

                // if this property reference ends in a subscript, check to see if it maps to
                // a valid element within the list - if not return -1

                String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aReference,
                                                                                         getEnvAdapter());
                if (subscript != null &&
                    (PropertyReferenceUtilities.isIndex(subscript) ||
                     PropertyReferenceUtilities.isSymbolic(subscript))) {
                    isReferenceToListElement = true;
                    listEntryOffset = getListElementOffsetUsingSubscript(subscript,
                                                                         propOffset);
                }
            }

            switch (aFieldCode) {

            case 'V':
                if (isReferenceToListElement) {
                    if (listEntryOffset == -1) {
                        propertyFieldIndex = -1;
                    } else {
                        propertyFieldIndex = getListEntryValueIndex(listEntryOffset);
                    }
                }
                break;

            case 'M':
                if (isReferenceToListElement) {
                    if (listEntryOffset == -1) {
                        propertyFieldIndex = -1;
                    } else {
                        propertyFieldIndex = getListEntryMessagesIndex(listEntryOffset);
                    }
                }
                break;

            case 'A':
                break;

            default:
                throw new PRRuntimeException("unknown field code: " +
                                             aFieldCode);
            }

            return propertyFieldIndex;
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /*
     * aPropName is a simple name, no subscripts
     */

    private int getPropertyOffset(int aPageIndex, String aPropName) {
        try {
            return getPropertyOffset(aPageIndex, aPropName, true);
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /*
     * this will return the list entry offset, or -1 if the list element does not exist
     */

    private int getListElementOffsetUsingSubscript(String aSubscript,
                                                   int aPropertyOffset) {

        try {

            char sectionID = getPropertySectionID(aPropertyOffset);

            boolean useLast = false;

            // result is either <last> (indicating last list entry) or "invalid"

            if (PropertyReferenceUtilities.isSymbolic(aSubscript)) {
                if (!aSubscript.equalsIgnoreCase("<last>")) {
                    throw new InvalidParameterException("unrecognized symbolic for get: " +
                                                        aSubscript);
                }

                useLast = true;
            }

            // get the page list offset

            int propValueIndex = getPropertyValueIndex(aPropertyOffset);
            // A value index of -1 means the property has no list yet, so no element exists.
            if (propValueIndex == -1) {
                return -1;
            }

            // get the page list or string list offset (offset relative to section)

            int listOffset;
            int listSize;
            if (sectionID == 'S') {
                listOffset = getStringOffset(propValueIndex);
                listSize = getStringListSize(listOffset);
            } else {
                listOffset = getPageListOffset(propValueIndex);
                listSize = getPageListSize(listOffset);
            }

            int listIndex;
            if (useLast) {
                listIndex = listSize - 1;
            } else {
                listIndex = Integer.parseInt(aSubscript) - 1;
                if (listIndex >= listSize) {
                    return -1;
                }
            }

            int listEntryOffset;
            if (sectionID == 'S') {
                listEntryOffset = getStringListEntryOffset(listOffset,
                                                           listIndex);
            } else {
                listEntryOffset = getPageListEntryOffset(listOffset,
                                                         listIndex);
            }
            return listEntryOffset;

        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }

    /**
     * The index for the page, page list and string sections starts 4 bytes after the section's
     * beginning.
     */
    private int getIndexBeginningOffset(char aSectionID) {
        int sectionOffset;
        switch (aSectionID) {
            case 'P':
                sectionOffset = getPageSectionOffset();
                break;
            case 'L':
                sectionOffset = getPageListSectionOffset();
                break;
            case 'S':
                sectionOffset = getStringSectionOffset();
                break;
            default:
                throw new InvalidParameterException("aSection",
                                                    getClass().getName(),
                                                    "getIndexBeginningOffset(char)",
                                                    "only Page, Page List, and String sections allowed");
        }

        return sectionOffset + 4;
    }

    /**
     * This must stay consistent with the entry size that addPageWithoutReference computes: a 9
     * byte header plus 24 bytes per property entry.
     */
    private int getPageEntrySize(int aPageIndex) {
        try {
            return getNumPropEntries(aPageIndex) * 24 +
            9;
        } catch (BadStreamDataException sdse) {
            throw new PRRuntimeException(sdse);
        }
    }

    /**
     * Counts from the section's beginning, including its header, to the inclusive end offset. This
     * is the value that changeSectionSize writes into the stream.
     */
    private int getSectionSize(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        return getCalculatedSectionInfo()[calcOffset][2]  -
        getCalculatedSectionInfo()[calcOffset][0] + 1;
    }

    int getSectionBeginOffset(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        return getCalculatedSectionInfo()[calcOffset][0];
    }

    int getSectionEntriesOffset(char aSectionID) {
        int calcOffset = sectionID2Index(aSectionID);
        return getCalculatedSectionInfo()[calcOffset][1];
    }

    int getPropertyOffset(String aReference) {
        return getPropertyOffset(aReference, true);
    }

    private int getPropertyOffset(String aReference, boolean aFailIfDeleted) {
        PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
        return getPropertyOffset(ref, aFailIfDeleted);
    }

    /**
     * Resolves the page that contains the property and then looks up the last property name there.
     * It returns -1 when that page has no reference. Any <last> subscripts in the page path are
     * first turned into numeric indexes, the same way as in getLeafPageIndex.
     */
    private int getPropertyOffset(PropertyReference.I aReference, boolean aFailIfDeleted) {
        try {
            // argument checking

            if (aReference == null || aReference.size() == 0) {
                throw new InvalidReferenceException(String.valueOf(aReference),
                                                    "empty or null property reference");
            }

            // just a reference to the containing page

            PropertyReferenceImpl refToLastPage = (PropertyReferenceImpl)aReference.removeLastProperty();

            // change any <last> symbolics to 1-based indexes

            if (refToLastPage.hasSymbolicSubscript()) {
                PropertyReferenceImpl leafPageRef = refToLastPage;
                for (int i = 0; i < leafPageRef.size(); i++) {
                    ReferenceElement element = leafPageRef.getElement(i);
                    if (element.hasSymbolicSubscript()) {
                        if (!element.getSubscript().equalsIgnoreCase("<last>")) {
                            throw new InvalidReferenceException(aReference.toString(),
                                                                "invalid symbolic subscript for property access " +
                                                                leafPageRef.toString(0, i + 1));
                        }

                        int listPropOffset = getPropertyOffset(leafPageRef.subReference(0, i + 1), aFailIfDeleted); // get the reference to the list with the subscript only on the last element removed
                        int numEntries = getPageListSize(getPropertyValueOffset(listPropOffset));
                        leafPageRef = leafPageRef.replaceSubscript(i, numEntries); // get the reference to the list with the subscript of the last element numeric
                    }
                }
                refToLastPage = leafPageRef;
            }

            // get the page index

            int pageIndex = getReferencePageIndex(refToLastPage.toString());
            if (pageIndex < 0) {
                return -1;
            }

            // now jump directly to the last page and get the property from there

            return getPropertyOffset(pageIndex, aReference.getLastProperty(false, false), aFailIfDeleted);

        } catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }
}
