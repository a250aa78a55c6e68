package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

public final class UpdateableDirectStream extends DirectStream {
    private static final String VERSION = ModuleVersion.register("$Id: UpdateableDirectStream.java 80862 2014-02-07 07:51:43Z jdoe $");
    private static final long serialVersionUID = 7526472395733876147L;
    private static final LogHelper oLog = new LogHelper(UpdateableDirectStream.class);
    static final int INITIAL_STREAM_SIZE_DEFAULT = 4096;
    static final int INITIAL_STREAM_SIZE_MINIMUM = 512;
    static final int TYPICAL_BYTES_PER_PROPERTY = 250;
    private static final double INITIAL_SECTIONSIZE_PAGE = 0.2;
    private static final double INITIAL_SECTIONSIZE_REFERENCE = 0.05;
    private static final double INITIAL_SECTIONSIZE_STRING = 0.69;
    private static final double INITIAL_SECTIONSIZE_PAGELIST = 0.01;
    private static final double INITIAL_SECTIONSIZE_ATTRIBUTE = 0.05;
    private static final int INITIAL_NUMTOPLEVELPAGEPROPERTYENTRIES = 10;
    private static final int INITIAL_NUMEMBEDDEDPAGEPROPERTYENTRIES = 5;
    private static final int ANTICIPATED_BYTES_PER_PAGELIST_ENTRY = 90;
    private static final int ANTICIPATED_BYTES_PER_PAGE_ENTRY = 240;
    private static final int ANTICIPATED_BYTES_PER_STRING_ENTRY = 34;
    private static final double INDEX_FULL_GROWTH_PERCENTAGE = 0.5;
    private static final double INDEX_AGGRESSIVE_GROWTH_PERCENTAGE = 1.0;
    private static final double INDEX_PARTIAL_GROWTH_PERCENTAGE = 0.2;
    private static final double EMPTY_INDEX_SEARCH_START_PERCENTAGE = 0.6666666666666666;
    private static final char PAGEFIELD_MESSAGES = 'M';
    private static final char PAGEFIELD_STATUS = 'S';
    private static final char PAGEFIELD_COUNT = 'C';
    private static final int OFFSET_PAGEENTRY_COUNT = 5;
    private static final int OFFSET_PAGEENTRY_MESSAGES = 1;
    private static final int OFFSET_PAGEENTRY_STATUS = 0;
    private static byte[] mInitializedProperty = new byte[24];
    private static int NUM_INDEXES_IN_INITIALIZED_BLOCK = 50;
    private static byte[] mInitializedIndexes = new byte[UpdateableDirectStream.NUM_INDEXES_IN_INITIALIZED_BLOCK * 4];
    private int mLastEmptyStringIndex;
    private boolean mSmallInitialSize = false;
    private boolean mSharedBuffer = false;

    static boolean isStringList(String aAttributeString) {
        char mode = PropertyInfoBase.getModeFromAttribute(aAttributeString);
        return mode == 'l';
    }

    static boolean isJavaObjectList(String aAttributeString) {
        char mode = PropertyInfoBase.getModeFromAttribute(aAttributeString);
        return mode == 'o';
    }

    private static char deriveSectionIDFromAttribute(String aAttribute) {
        char mode = PropertyInfoBase.getModeFromAttribute(aAttribute);
        char sectionID;
        switch (mode) {
            case 'G':
            case 'S':
            case 'U':
            case 'g':
                sectionID = 'P';
                break;
            case 'L':
                sectionID = 'L';
                break;
            default:
                sectionID = 'S';
                break;
        }
        return sectionID;
    }

    private static char sectionIndex2ID(int aSection) {
        switch (aSection) {
            case 0:
                return 'S';
            case 1:
                return 'P';
            case 2:
                return 'A';
            case 3:
                return 'R';
            case 4:
                return 'L';
            default:
                throw new InvalidParameterException("aSectionID", "DirectStream", "getSectionInfoIndex(char)",
                        "invalid section id: " + aSection);
        }
    }

    protected static int sectionID2Index(char aSectionID) {
        int idx = DirectStream.sectionID2Index(aSectionID);
        if (idx == -1) {
            throw new InvalidParameterException("aSectionID", "DirectStream", "getSectionInfoIndex(char)",
                    "invalid section id: " + aSectionID);
        }
        return idx;
    }

    UpdateableDirectStream() {
        super(StorageStreamCommonImpl.getEnvAdapter());
        try {
            // The shared template property entry is 24 bytes: 8 bytes of unused hash code followed
            // by four -1 field indexes. Every construction rewrites these static arrays with the
            // same values.
            ByteArrayUtil.putByteArray(mInitializedProperty, 0, false, HASHCODE_UNUSED, 8,
                    StorageStreamCommonImpl.getEnvAdapter());
            for (int i = 0; i < 4; i++) {
                ByteArrayUtil.putInt(mInitializedProperty, 8 + i * 4, false, -1, getEnvAdapter());
            }
            int cursor = 0;
            for (int i = 0; i < NUM_INDEXES_IN_INITIALIZED_BLOCK; i++) {
                ByteArrayUtil.putInt(mInitializedIndexes, cursor, false, -1, getEnvAdapter());
                cursor += 4;
            }
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    void initializeStreamWithEstimatedNumProperties(int aEstimatedNumProperties) {
        // Sizes the stream at 250 bytes per expected property, so 10 properties ask for 2500 bytes
        // and 1 property is raised to the 512 minimum. A blank section id makes no section start
        // small.
        initializeStream(aEstimatedNumProperties * 250, ' ', aEstimatedNumProperties);
    }

    void initializeStream(int aInitialSize, char aSectionThatStartsSmall, int aNumPropsInTopPage) {
        // Requests below 512 bytes are raised to 512 so every section keeps room for its header
        // words and at least one index slot.
        if (aInitialSize < 512) {
            aInitialSize = 512;
        }
        try {
            setLength(aInitialSize);
            // Recorded before the buffer is acquired; a stream under 1024 bytes is treated as
            // small.
            mSmallInitialSize = aInitialSize < 1024;
            initByteStream(ByteArrayFactory.acquire(getLength()));
            mLastEmptyStringIndex = -1;
            int cursor = 0;
            ByteArrayUtil.putStringISO8859(getByteStream(), cursor, false, "PR6d", getEnvAdapter());
            cursor += 4;
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 5, getEnvAdapter());
            cursor += 4;
            // The 25 bytes skipped here hold the five section table entries written below, five
            // bytes each: slots 0 to 4 for R, A, L, P and S.
            cursor += 25;
            writeSectionTableEntry(getByteStream(), 0, 'R', cursor);
            // The section starts with its used size (8, covering only this size word and the count
            // word) followed by an entry count of zero.
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 8, getEnvAdapter());
            cursor += 4;
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 0, getEnvAdapter());
            // With the 4096 default this reserves 204 bytes for the reference section; an
            // aSectionThatStartsSmall of 'R' pins it to 150 instead.
            int sectSize = (int) (aInitialSize * 0.05);
            if (aSectionThatStartsSmall == 'R') {
                sectSize = 150;
            }
            cursor += sectSize;
            writeSectionTableEntry(getByteStream(), 1, 'A', cursor);
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 8, getEnvAdapter());
            cursor += 4;
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 0, getEnvAdapter());
            sectSize = (int) (aInitialSize * 0.05);
            if (aSectionThatStartsSmall == 'A') {
                sectSize = 150;
            }
            cursor += sectSize;
            writeSectionTableEntry(getByteStream(), 2, 'L', cursor);
            sectSize = (int) (aInitialSize * 0.01);
            if (aSectionThatStartsSmall == 'L') {
                sectSize = 150;
            }
            // At least one index slot is always written, so a 512-byte stream (5 bytes of
            // page-list space) still gets one slot; 4096 gives 40 / 90, which is also 1.
            int numPageListIndexes = Math.max(1, sectSize / 90);
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 8 + numPageListIndexes * 4, getEnvAdapter());
            cursor += 4;
            ByteArrayUtil.putInt(getByteStream(), cursor, false, numPageListIndexes, getEnvAdapter());
            cursor += 4;
            for (int i = 0; i < numPageListIndexes; i++) {
                ByteArrayUtil.putInt(getByteStream(), cursor, false, -1, getEnvAdapter());
                cursor += 4;
            }
            // The index slots are carved out of sectSize, so the page-list section spans exactly
            // sectSize bytes after its two header words.
            cursor += sectSize - numPageListIndexes * 4;
            writeSectionTableEntry(getByteStream(), 3, 'P', cursor);
            sectSize = (int) (aInitialSize * 0.2);
            if (aSectionThatStartsSmall == 'P') {
                sectSize = 150;
            }
            // With 4096 bytes this is 819 / 240 = 3 page index slots, each initialized to -1
            // meaning unused.
            int numPageIndexes = Math.max(1, sectSize / 240);
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 8 + numPageIndexes * 4, getEnvAdapter());
            cursor += 4;
            ByteArrayUtil.putInt(getByteStream(), cursor, false, numPageIndexes, getEnvAdapter());
            cursor += 4;
            for (int i = 0; i < numPageIndexes; i++) {
                ByteArrayUtil.putInt(getByteStream(), cursor, false, -1, getEnvAdapter());
                cursor += 4;
            }
            cursor += sectSize - numPageIndexes * 4;
            writeSectionTableEntry(getByteStream(), 4, 'S', cursor);
            sectSize = (int) (aInitialSize * 0.69);
            if (aSectionThatStartsSmall == 'S') {
                sectSize = 150;
            }
            // With 4096 bytes this is 2826 / 34 = 83 string index slots: one 50-slot block copy
            // plus 33 single writes.
            int numStringIndexes = Math.max(1, sectSize / 34);
            ByteArrayUtil.putInt(getByteStream(), cursor, false, 8 + numStringIndexes * 4, getEnvAdapter());
            cursor += 4;
            ByteArrayUtil.putInt(getByteStream(), cursor, false, numStringIndexes, getEnvAdapter());
            cursor += 4;
            // fill the string index table with unused markers, a block at a time
            int numIndexBlocks = numStringIndexes / NUM_INDEXES_IN_INITIALIZED_BLOCK;
            for (int i = 0; i < numIndexBlocks; i++) {
                ByteArrayUtil.putByteArray(getByteStream(), cursor, false, mInitializedIndexes,
                        mInitializedIndexes.length, getEnvAdapter());
                cursor += 4 * NUM_INDEXES_IN_INITIALIZED_BLOCK;
            }
            int remainingStringIndexes = numStringIndexes % NUM_INDEXES_IN_INITIALIZED_BLOCK;
            for (int i = 0; i < remainingStringIndexes; i++) {
                ByteArrayUtil.putInt(getByteStream(), cursor, false, -1, getEnvAdapter());
                cursor += 4;
            }
            try {
                calculateSectionInfo();
            } catch (BadStreamDataException ex) {
                throw new InvalidParameterException("this",
                        "com.lanritec.belvarex.data.internal.clipboard.UpdateableDirectStream",
                        "initializeStream(int, char, int)", "Bad stream data", ex);
            }
            // Every fresh stream gets a top-level page with a null reference; aNumPropsInTopPage
            // only sizes its property table.
            addPage(null, true, aNumPropsInTopPage);
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * When aCopyStream is false the caller's array becomes the stream buffer itself, and it is not
     * marked shared, so cleanForReuse will release it to ByteArrayFactory.
     */
    void initializeStream(byte[] aByteArray, int aLength, boolean aCopyStream) {
        setLength(aLength);
        if (aCopyStream) {
            initByteStream(ByteArrayFactory.acquire(getLength()));
            System.arraycopy(aByteArray, 0, getByteStream(), 0, getLength());
        } else {
            initByteStream(aByteArray);
        }
        try {
            calculateSectionInfo();
            return;
        } catch (BadStreamDataException ex) {
            throw new InvalidParameterException("this",
                    "com.lanritec.belvarex.data.internal.clipboard.UpdateableDirectStream",
                    "initializeStream(byte[], int, boolean)", "Bad stream data", ex);
        }
    }

    /**
     * The caller keeps ownership of aByteArray: mSharedBuffer stops cleanForReuse from releasing
     * it, and mutators call copyBufferIfShared first.
     */
    void initializeStreamWithoutCopying(byte[] aByteArray, int aLength) {
        setLength(aLength);
        initByteStream(aByteArray);
        mSharedBuffer = true;
        try {
            calculateSectionInfo();
            return;
        } catch (BadStreamDataException ex) {
            throw new InvalidParameterException("aByteArray",
                    "com.lanritec.belvarex.data.internal.clipboard.UpdateableDirectStream",
                    "initializeStreamWithoutCopying", "Bad stream data", ex);
        }
    }

    /**
     * Only buffers this stream acquired go back to the factory; a shared buffer is just dropped.
     */
    void cleanForReuse() {
        if (!mSharedBuffer) {
            ByteArrayFactory.release(getByteStream());
        }
        initByteStream(null);
        mSharedBuffer = false;
    }

    /**
     * An index of -1 means no string was ever stored, so there is nothing to free.
     */
    void deleteString(int aIndex) {
        if (aIndex == -1) {
            return;
        }
        try {
            copyBufferIfShared();
            int indexOffset = getStringIndexOffset(aIndex);
            int stringEntryOffset = ByteArrayUtil.getInt(getByteStream(), indexOffset);
            // a negative offset marks the entry as free for reuse
            if (stringEntryOffset > 0) {
                ByteArrayUtil.putInt(getByteStream(), indexOffset, false, -stringEntryOffset, getEnvAdapter());
            }
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * List entries are 8 bytes each, a value string index and a messages string index, so both
     * referenced strings are freed before the entry is removed.
     */
    void deleteStringFromList(int aIndexInList, int aStringEntryIndex) {
        try {
            if (!isStringBinary(aStringEntryIndex)) {
                throw new InvalidParameterException("aStringEntryIndex", getClass().getName(),
                        "deleteStringFromList(int, int)",
                        "string entry at index " + aStringEntryIndex + " is not a list");
            }
            copyBufferIfShared();
            int stringEntryOffset = getStringOffset(aStringEntryIndex);
            int listSize = getStringListSize(stringEntryOffset);
            if (aIndexInList >= listSize) {
                throw new InvalidParameterException("aIndexInList", getClass().getName(),
                        "deleteStringFromList(int, int)",
                        "attempted to delete index " + aIndexInList + " in string list of size " + listSize);
            }
            int listEntryOffset = getStringListEntryOffset(stringEntryOffset, aIndexInList);
            deleteString(getListEntryValueIndex(listEntryOffset));
            deleteString(getListEntryMessagesIndex(listEntryOffset));
            // Later entries shift down one 8-byte slot at a time, front to back, so each copy
            // reads a slot before it is overwritten. Deleting the last entry needs no shift.
            if (aIndexInList < listSize - 1) {
                int cursor = listEntryOffset;
                for (int i = aIndexInList; i < listSize - 1; i++) {
                    ByteArrayUtil.putByteArray(getByteStream(), cursor, false, getByteStream(), cursor + 8, 8,
                            getEnvAdapter());
                    cursor += 8;
                }
            }
            // The stored size goes negative and 8 bytes smaller; a list of 3 entries becomes 2
            // with its size word lowered by 8.
            int originalSize = Math.abs(ByteArrayUtil.getInt(getByteStream(), stringEntryOffset));
            ByteArrayUtil.putInt(getByteStream(), stringEntryOffset, false, -(originalSize - 8), getEnvAdapter());
            ByteArrayUtil.putInt(getByteStream(), stringEntryOffset + 4, false, listSize - 1, getEnvAdapter());
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    private int addStringToList(int aIndexInList, String aValue, int aStringListIndex) {
        int stringIndex = -1;
        // Null and empty values store no string; the list entry gets index -1.
        if (aValue != null && aValue.length() > 0) {
            stringIndex = addString(aValue);
        }
        return addStringToList(aIndexInList, stringIndex, aStringListIndex);
    }

    private int addJavaObjectToList(int aIndexInList, byte[] aValue, int aStringListIndex) {
        int stringIndex = addSerializedJavaObject(aValue, -1);
        return addStringToList(aIndexInList, stringIndex, aStringListIndex);
    }

    private void updateStringInList(int aIndexInList, String aValue, int aStringListIndex) {
        try {
            int entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
            int stringIndex = getListEntryValueIndex(entryOffset);
            int newStringIndex = updateString(stringIndex, aValue);
            // updateString may move or grow the section, so the list entry offset is looked up
            // again before writing the new index.
            entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
            setListEntryValue(entryOffset, newStringIndex);
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    private void updateJavaObjectInList(int aIndexInList, byte[] aValue, int aStringListIndex) {
        try {
            int entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
            int stringIndex = getListEntryValueIndex(entryOffset);
            int newStringIndex = updateJavaObject(stringIndex, aValue);
            // Same re-lookup as for strings: updateJavaObject can shift buffer offsets.
            entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
            setListEntryValue(entryOffset, newStringIndex);
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    private int prepareStringEntry(int aNewSizeInBytes) {
        try {
            // A reused entry comes back with a negative offset (freed earlier) or -1 (nothing
            // reusable), in which case space is appended at the end of the string section.
            int newIndex = reuseStringEntry(aNewSizeInBytes, -1);
            int entryOffset = getStringOffsetFromEntries(newIndex);
            if (entryOffset == -1) {
                // The 4 extra bytes hold the size word written just below in front of the entry.
                ensureCapacity('S', aNewSizeInBytes + 4);
                entryOffset = getSectionEntriesSize('S');
                changeSectionSize('S', aNewSizeInBytes + 4);
            } else if (entryOffset < -1) {
                entryOffset = -entryOffset;
            }
            ByteArrayUtil.putInt(getByteStream(), getStringIndexOffset(newIndex), false, entryOffset, getEnvAdapter());
            ByteArrayUtil.putInt(getByteStream(), getStringSectionEntriesOffset() + entryOffset, false, aNewSizeInBytes,
                    getEnvAdapter());
            return newIndex;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    private int preparePageListEntry(int aNewSize) {
        try {
            int reusableEntryIndex = findReusablePageListEntryIndex(aNewSize, -1);
            int entryOffset = -1;
            if (reusableEntryIndex >= 0) {
                entryOffset = getPageListOffset(reusableEntryIndex);
            } else {
                // No free slot was found, so a new page-list index slot is made and the entry is
                // appended at the section end.
                reusableEntryIndex = expandCapacity('L', 0, -1);
            }
            if (entryOffset == -1) {
                ensureCapacity('L', aNewSize);
                entryOffset = getSectionEntriesOffset('L') + getSectionEntriesSize('L');
                changeSectionSize('L', aNewSize);
            } else if (entryOffset < -1) {
                entryOffset = -entryOffset;
            }
            // Page-list index slots hold offsets relative to the section's entries start, not
            // absolute buffer positions.
            ByteArrayUtil.putInt(getByteStream(), getPageListIndexOffset(reusableEntryIndex), false,
                    entryOffset - getSectionEntriesOffset('L'), getEnvAdapter());
            ByteArrayUtil.putInt(getByteStream(), entryOffset, false, aNewSize, getEnvAdapter());
            return reusableEntryIndex;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    private void writeUnusedPageListEntry(int aUnusedPageListIndex, int aOffset) {
        try {
            int newValueOffsetForReusedIndex = -1;
            int entryOffset = aOffset - getSectionEntriesOffset('L');
            // Storing the negated relative offset lets a later preparePageListEntry reuse this
            // space; a tiny offset stores -1 instead, meaning no space to reuse.
            if (entryOffset > 1) {
                newValueOffsetForReusedIndex = -entryOffset;
            }
            ByteArrayUtil.putInt(getByteStream(), getPageListIndexOffset(aUnusedPageListIndex), false,
                    newValueOffsetForReusedIndex, getEnvAdapter());
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    int addPageToListProperty(String aReference, int aIndexInList, boolean aAddNewEntry,
            boolean aAddingEmbeddedStreamElement) {
        try {
            copyBufferIfShared();
            int propOffset = getPropertyOffset(aReference);
            if (getPropertySectionID(propOffset) != 'L') {
                throw new PRRuntimeException("addPageToList can't add a page to non-page list property " + aReference);
            }
            int pageListIndex = getPropertyValueIndex(propOffset);
            boolean newList = pageListIndex == -1;
            int pageListSize = 0;
            if (!newList) {
                pageListSize = getPageListSize(getPageListOffset(pageListIndex));
            }
            // -1 means append at the end of the list.
            if (aIndexInList == -1) {
                aIndexInList = pageListSize;
            }
            boolean inserting = false;
            if (aIndexInList < pageListSize) {
                inserting = true;
            }
            // Indexes may equal the current size (append) but not exceed it; a list of 2 accepts 0
            // to 2.
            if (pageListSize < aIndexInList) {
                throw new IndexOutOfBoundsException("attempted to add list element " + (aIndexInList + 1)
                        + " to property " + aReference + " which currently only has " + pageListSize + " elements.");
            }
            if (newList || aAddNewEntry) {
                StringBuilder buff = StringBuilderFactory.acquire(256);
                // Page references use 1-based subscripts, so index 0 of Items becomes Items(1).
                buff.append(aReference).append('(').append(aIndexInList + 1).append(')');
                String refWithSubscript = StringBuilderFactory.exchangeForString(buff);
                // Existing references for entries at and after this position are renumbered before
                // the new page takes the slot.
                if (inserting) {
                    insertPageListReference(aReference, aIndexInList);
                }
                int pageIndex;
                if (aAddingEmbeddedStreamElement) {
                    pageIndex = -1;
                } else {
                    pageIndex = addPage(refWithSubscript);
                }
                pageListIndex = addPageToList(aIndexInList, pageIndex, pageListIndex);
            }
            if (newList) {
                // Adding a page can move the buffer contents, so the property offset is read again
                // before its value field is set to the new list.
                propOffset = getPropertyOffset(aReference);
                setPropertyField(propOffset, 'V', pageListIndex);
            }
            return aIndexInList;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    void rewriteSortedPageList(String aPageListPropertyReference, int[] aNewPositionArray, int aNumEntries) {
        try {
            copyBufferIfShared();
            int listIndex = getPropertyFieldIndex(aPageListPropertyReference, 'V');
            // Skips the list's 4-byte size word to reach the 8-byte entries.
            int listOffset = getPageListOffset(listIndex) + 4;
            int listSize = aNumEntries * 8;
            byte[] reorderedListBuff = ByteArrayFactory.acquire(listSize);
            int cursor = 0;
            for (int i = 0; i < aNumEntries; i++) {
                // Entry i is written to slot aNewPositionArray[i], so the array must be a
                // permutation of 0 to aNumEntries - 1, or entries are lost or written out of
                // bounds.
                ByteArrayUtil.putByteArray(reorderedListBuff, aNewPositionArray[i] * 8, false, getByteStream(),
                        listOffset + cursor, 8, getEnvAdapter());
                cursor += 8;
            }
            ByteArrayUtil.putByteArray(getByteStream(), listOffset, false, reorderedListBuff, listSize, getEnvAdapter());
            ByteArrayFactory.release(reorderedListBuff);
            // Page references carry positional subscripts, so they are renumbered to match the new
            // order.
            reorderPageListReferences(aPageListPropertyReference, aNewPositionArray, aNumEntries);
            return;
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }
}
