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
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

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
        mLastEmptyStringIndex = -1;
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
        mLastEmptyStringIndex = -1;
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


    /**
     * Reorder every reference in the page list named by aReferenceWithoutSubscript.
     * <p>
     * The array aNewPositionArray must contain the new index position for index N in subscript N.
     * For a list A, B, C, D it may contain:<br>
     *     [3, 0, 1, 2]<br>
     * "A" was previously at index 0 and is now at index 3, "B" was previously at index 1 and is
     * now at index 0, "C" was previously at index 2 and is now at index 1, and "D" was previously
     * at index 3 and is now at index 2.
     * <p>
     * The array aNewPositionArray can also contain a -1, in which case the reference in that
     * position in the page list is removed. If it contained:<br>
     *     [-1, 0, 1, 2]<br>
     * then "A" is removed, and "B", "C" and "D" each move down by one subscript.
     */
    private void reorderPageListReferences(String aReferenceWithoutSubscript, int[] aNewPositionArray, int aNumEntries) {
        // The reference section is rewritten from the encoder in the same order it was read.
        // Deleted references are dropped, and moved ones get their new subscript string.
        try {
            PropertyReference.I refToList = PropertyReferencePoolImpl.get(aReferenceWithoutSubscript);
            int listNode = refToList.size() - 1;
            DirectStreamEncoder encoder = DirectStreamEncoderFactory.acquire();
            DirectStreamEncoder.ReferenceSection refSection = encoder.mReferenceSection;
            // The reference count sits 4 bytes into the section, and the entries start right after
            // it.
            int offset = 4;
            int numIndexes = ByteArrayUtil.getInt(getByteStream(), getReferenceSectionOffset() + offset);

            offset += 4;
            boolean deleteRef = false;
            for (int i = 0;  i < numIndexes;  i ++) {
                int stringReferenceIndex = getReferenceStringIndex(getReferenceSectionOffset() + offset);
                int refPageIndex = getReferencePageIndex(getReferenceSectionOffset() + offset);
                String refString = getStringUsingIndex(stringReferenceIndex, true);
                if (refString.startsWith(aReferenceWithoutSubscript)) {
                    PropertyReference.I thisRef = PropertyReferencePoolImpl.get(refString);
                    // aNewPositionArray is 0-based, but the subscripts in a PropertyReference are
                    // 1-based, so subscript 3 reads slot 2.
                    int thisSubscript = thisRef.getSubscriptInt(listNode) - 1;  //subtract 1 because subscripts in a PropertyReference start at 1, oddly enough
                    // Entries that keep their position are copied through unchanged, with no
                    // string rewrite.
                    if (thisSubscript != aNewPositionArray[thisSubscript]) {
                        if (aNewPositionArray[thisSubscript] == -1) {
                            // The string is freed and deleteRef keeps this entry out of the
                            // rebuilt section.
                            deleteString(stringReferenceIndex); //we're removing this reference
                            deleteRef = true;
                        }
                        else {
                            thisSubscript = aNewPositionArray[thisSubscript];
                            thisRef = thisRef.replaceSubscript(listNode, thisSubscript + 1); //replaceSubscript requires 1-based list
                            refString = thisRef.toString();
                            // The string index can change here, because the rewritten reference
                            // may land in a different entry.
                            stringReferenceIndex = updateString(stringReferenceIndex, refString);
                        }
                    }
                }
                // deleteRef is reset after each entry, so one removal never drops the entries
                // after it.
                if (!deleteRef) {
                    refSection.addReference(refString, stringReferenceIndex, refPageIndex);  //will be in the same order
                }
                else
                    deleteRef = false;  //reset for next time
                // Each reference entry takes 16 bytes.
                offset += 16; //for next reference entry
            } //for
            // The section is written back only after every entry has been visited. An exception
            // before this point leaves the original section in place.
            refSection.writeSection(getByteStream(), getReferenceSectionOffset(), false);
            DirectStreamEncoderFactory.release(encoder);
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Put a new reference into an existing page list
     * @param aReferenceWithoutSubscript reference without subscript
     * @param aIndexToInsertAt where to insert the reference
     */
    private void insertPageListReference(String aReferenceWithoutSubscript, int aIndexToInsertAt) {
        try {
            // The list size comes from the page-list section. The position array has one slot per
            // existing element.
            int listIndex = getPropertyFieldIndex(aReferenceWithoutSubscript, 'V');
            int listSize = getPageListSize(getPageListOffset(listIndex));
            int[] newPositionArray = IntArrayFactory.acquire(listSize);
            for (int i = 0;  i < listSize;  i ++) {
                // Elements before the insert point keep their position, and the rest shift up by
                // one. For size 4 and insert at 1, the array is [0, 2, 3, 4].
                if (i < aIndexToInsertAt)
                    newPositionArray[i] = i;
                else
                    newPositionArray[i] = i + 1;
            }
            reorderPageListReferences(aReferenceWithoutSubscript, newPositionArray, listSize);
            IntArrayFactory.release(newPositionArray);
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Remove a reference into an existing page list
     * @param aReferenceWithoutSubscript reference without subscript
     * @param aIndexToRemove which index to remove
     */
    private void removePageListReference(String aReferenceWithoutSubscript, int aIndexToRemove) {
        try {
            int listIndex = getPropertyFieldIndex(aReferenceWithoutSubscript, 'V');
            int listSize = getPageListSize(getPageListOffset(listIndex));
            // Out-of-range removals are silently ignored.
            if (aIndexToRemove >= listSize)  //can't remove an index bigger than the size of the list!
                return;
            int[] newPositionArray = IntArrayFactory.acquire(listSize);
            // For size 4 and remove at 1, the array is [0, -1, 1, 2]. The removed element is
            // deleted and the later ones move down.
            for (int i = 0;  i < listSize;  i ++) {
                if (i < aIndexToRemove)
                    newPositionArray[i] = i;
                else if (i > aIndexToRemove)
                    newPositionArray[i] = i - 1;
                else
                    newPositionArray[i] = -1; //this is the one we want to remove
            }
            reorderPageListReferences(aReferenceWithoutSubscript, newPositionArray, listSize);
            IntArrayFactory.release(newPositionArray);
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }



    /**
     * Writes a list at aTargetOffset with one new entry inserted at aNewEntryPosition. Each entry
     * is 8 bytes: a value index followed by -1. String lists carry a negative byte size before the
     * count.
     */
    private void writeListWithNewEntry(int aTargetOffset, int aSourceOffset, int aNewEntryPosition, int aNewEntryValueIndex, boolean aIsStringList) {
        int targetCursor = aTargetOffset;
        try {
            // A negative source offset means there is no list yet, so a one-entry list is built.
            if (aSourceOffset < 0) {
                // new List
                if (aIsStringList) {
                    // size
                    ByteArrayUtil.putInt(getByteStream(), targetCursor, false, -(4 + 4*2), getEnvAdapter());
                    // byteSize
                    targetCursor += 4;
                }
                // count
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, 1, getEnvAdapter());
                // 1st idx
                // first is the value index
                targetCursor += 4;
                // The single entry is the value index plus its -1 slot. The string-list size of
                // -(4 + 8) = -12 covers the count and this one 8-byte entry.
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, aNewEntryValueIndex, getEnvAdapter());
                targetCursor += 4;
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, -1, getEnvAdapter());
                targetCursor += 4;
            }
            else {
                // existing list
                int sourceCursor = aSourceOffset;
                if (aIsStringList) {
                    // size
                    int originalSize = Math.abs(ByteArrayUtil.getInt(getByteStream(), sourceCursor));
                    // One 8-byte entry is added, so a stored size of -28 becomes -36. The sign is
                    // dropped on read with abs and restored on write.
                    ByteArrayUtil.putInt(getByteStream(), targetCursor, false, -(originalSize+8), getEnvAdapter());
                    targetCursor += 4;
                    // byteSize
                    sourceCursor += 4;
                }
                // count
                int originalCount = Math.abs(ByteArrayUtil.getInt(getByteStream(), sourceCursor));
                sourceCursor += 4;
                // Target and source may be the same buffer, so the header is written before the
                // entries are copied.
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, originalCount+1, getEnvAdapter());
                targetCursor += 4;
                // write list, leaving a gap for the added structural entry index
                if (aNewEntryPosition > 0) {
                    // copy structural entries until the new entry location
                    ByteArrayUtil.putByteArray(getByteStream(), targetCursor, false, getByteStream(), sourceCursor,
                            aNewEntryPosition*8, getEnvAdapter());
                    // Entries before the insert point are copied first. For position 2, that is 16
                    // bytes.
                    sourceCursor += aNewEntryPosition*8;
                    targetCursor += aNewEntryPosition*8;
                }
                // now write the new entry
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, aNewEntryValueIndex, getEnvAdapter());
                targetCursor += 4;
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, -1, getEnvAdapter());
                targetCursor += 4;
                // The remaining (count - position) entries follow the new one. Appending at the
                // end (position == count) copies nothing.
                if (aNewEntryPosition < originalCount) {
                    ByteArrayUtil.putByteArray(getByteStream(), targetCursor, false, getByteStream(), sourceCursor,
                            (originalCount-aNewEntryPosition)*8, getEnvAdapter());
                }
            }
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    } //writeListWithNewEntry



    /**
     * Write out a structural section list entry, omitting the deleted entry.
     * @param aTargetOffset where the shortened list is written
     * @param aSourceOffset where the original list is read from
     * @param aDeletedEntryPosition position of the entry to leave out
     * @param aIsStringList if true, this is a string offset list so the size goes before the count
     */
    private void writeListWhileRemovingEntry(int aTargetOffset, int aSourceOffset, int aDeletedEntryPosition, boolean aIsStringList) {
        int targetCursor = aTargetOffset;
        int sourceCursor = aSourceOffset;
        try {
            // existing list
            if (aIsStringList) {
                // size
                int originalSize = Math.abs(ByteArrayUtil.getInt(getByteStream(), sourceCursor));
                // The size shrinks by one 8-byte entry, so -36 becomes -28.
                ByteArrayUtil.putInt(getByteStream(), targetCursor, false, -(originalSize-8), getEnvAdapter());
                targetCursor += 4;
                // byteSize
                sourceCursor += 4;
            }
            // count
            int originalCount = Math.abs(ByteArrayUtil.getInt(getByteStream(), sourceCursor));
            sourceCursor += 4;
            ByteArrayUtil.putInt(getByteStream(), targetCursor, false, originalCount-1, getEnvAdapter());
            targetCursor += 4;
            // write list, deleting the deleted entry
            if (aDeletedEntryPosition > 0) {
                // For position 2, the first 16 bytes are copied and the source then skips 8 bytes.
                int bytesToCopy = aDeletedEntryPosition*8; //copy pre-entries
                ByteArrayUtil.putByteArray(getByteStream(), targetCursor, false, getByteStream(), sourceCursor,
                        bytesToCopy, getEnvAdapter());
                targetCursor += bytesToCopy;
                sourceCursor += bytesToCopy;
            }
            // now skip the deleted entry
            sourceCursor += 8;
            // Removing the last entry leaves nothing after it to copy.
            if (aDeletedEntryPosition < originalCount-1) {
                ByteArrayUtil.putByteArray(getByteStream(), targetCursor, false, getByteStream(), sourceCursor,
                        (originalCount-aDeletedEntryPosition-1)*8, getEnvAdapter());
            }
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    int addString(String aValue) {
        // Every mutator unshares the buffer before writing, so other holders of the same bytes
        // never see the change.
        copyBufferIfShared();
        return addString(aValue, -1);
    }


    int updateString(int aIndex, String aNewValue) {
        copyBufferIfShared();
        // The old entry is freed first, so its space, or aIndex itself, can be handed back by
        // addString.
        deleteString(aIndex);
        // An empty string has no entry. The caller gets -1 instead of an index.
        if (aNewValue.length() == 0)
            return -1;  //empty string
        return addString(aNewValue, aIndex);
    }


    /**
     * Store a serialized Java object as an entry of the string section.
     * @param aValue the serialized bytes; null stores nothing
     * @param aPossibleIndex index to reuse if possible, or -1
     * @return the string index used, or -1 for null
     */
    private int addSerializedJavaObject(byte[] aValue, int aPossibleIndex) {
        try {
            if (aValue == null)
                return -1;
            // The size passed here is the raw byte count, unlike addString, which passes
            // characters times 2.
            int index = reuseStringEntry(aValue.length, aPossibleIndex); //note that on this call "aValue.length" is the number of BYTES in the byte array
            int stringEntryOffset = getStringOffsetFromEntries(index);
            // -1 means the chosen index has no entry, so room is reserved at the end of the string
            // section before the offset is taken.
            if (stringEntryOffset == -1) {
                //index has no entry yet, so append one at the end of the section
                int bytesToWrite = bytesToWrite(aValue);
                ensureCapacity('S', bytesToWrite);
                stringEntryOffset = getSectionEntriesSize('S');
                changeSectionSize('S', bytesToWrite);
            }
            else if (stringEntryOffset < -1)
                stringEntryOffset = -stringEntryOffset;

            int offset = getStringSectionEntriesOffset() + stringEntryOffset;
            // A negative length marks a serialized object and counts bytes. A 20-byte object
            // stores -20, while a 10-character string stores +20.
            ByteArrayUtil.putInt(getByteStream(), offset, false, -aValue.length, getEnvAdapter());
                 //negative length is in bytes, not characters (it's a java serialized object)
            offset += 4;
            ByteArrayUtil.putByteArray(getByteStream(), offset, false, aValue, 0, aValue.length, getEnvAdapter());
            // The index is pointed at the entry only after the data is written.
            ByteArrayUtil.putInt(getByteStream(), getStringIndexOffset(index), false, stringEntryOffset, getEnvAdapter());
            return index;
        }
        catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }


    /**
     * Replace the serialized Java object at the given index with aNewValue, passing aIndex
     * as a hint of where to put the new one.
     * @param aIndex index of the existing entry
     * @param aNewValue the new serialized bytes
     * @return the string index used
     */
    int updateJavaObject(int aIndex, byte[] aNewValue) {
        copyBufferIfShared();
        deleteString(aIndex);
        return addSerializedJavaObject(aNewValue, aIndex);
    }


    private int addString(String aValue, int aPossibleIndex) {
        // Null and empty strings are never stored, and both return -1.
        if (aValue == null  || aValue.length() == 0)
            return -1;
        try {
            // The size is given in bytes, so a 5-character string needs 10.
            int index = reuseStringEntry(aValue.length()*2, aPossibleIndex); //note that on this call "aValue.length()" is the number of characters, not bytes
            int stringEntryOffset = getStringOffsetFromEntries(index);
            if (stringEntryOffset < -1) {
                //A negative offset marks an unused entry that is big enough, so the string is
                // written in place there: the 4-byte length first, then the characters.
                stringEntryOffset = -stringEntryOffset;
            }
            else if (stringEntryOffset == -1) {
                //Index at "index" is unused.  This happens quite often in practice, so no warning;
                // the entry is appended at the end of the section.
                int bytesToWrite = bytesToWrite(aValue);
                ensureCapacity('S', bytesToWrite);
                stringEntryOffset = getSectionEntriesSize('S');
                changeSectionSize('S', bytesToWrite);
            }
            int offset = getStringSectionEntriesOffset() + stringEntryOffset;
            // The length is the UTF-16 byte count, so "abc" stores 6 and then 6 bytes of
            // characters.
            ByteArrayUtil.putInt(getByteStream(), offset, false, aValue.length()*2, getEnvAdapter());
                //length * 2 because length is in bytes, not Java Character length
            offset += 4;
            ByteArrayUtil.putStringUTF16(getByteStream(), offset, false, aValue, getEnvAdapter());
            ByteArrayUtil.putInt(getByteStream(), getStringIndexOffset(index), false, stringEntryOffset, getEnvAdapter());
            return index;
        }
        catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
    }


    private static int bytesToWrite(String aValue) {
        // A 4-byte length plus 2 bytes per character, so "abc" needs 10.
        return 4 + aValue.length()*2;
    }


    private static int bytesToWrite(byte[] aValue) {
        return 4 + aValue.length;
    }


    /**
     * Find an unused index in the given section, so that unused entries don't pollute the
     * index any longer than necessary.
     * @param aSection
     * @return -1 if not found
     */
    private int findEmptyIndex(char aSection) {
        try {
            // The index count is at begin + 4, and the index slots start at begin + 8, with 4
            // bytes each.
            int offsetToCount = getSectionBeginOffset(aSection) + 4;
            int numIndexes = ByteArrayUtil.getInt(getByteStream(), offsetToCount);
            int curOffset = offsetToCount + 4;
            int startIndex;
            // String searches resume after the last empty index found. Other sections start at two
            // thirds of the count, so 30 indexes start at 20.
            if (aSection == 'S'  &&  mLastEmptyStringIndex != -1)
                startIndex = mLastEmptyStringIndex + 1;    //only used at the beginning of the computation
            else
                startIndex = (int)(numIndexes * 0.6666666666666666);
            curOffset += (startIndex * 4);
            for (int i = startIndex;  i < numIndexes;  i ++) {
                if (ByteArrayUtil.getInt(getByteStream(), curOffset) == -1) {
                    if (aSection == 'S')
                        mLastEmptyStringIndex = i;
                    return i;
                }
                curOffset += 4;
            }
            // If nothing is found from the start point to the end, the search wraps to scan from 0
            // up to the start point.
            curOffset = offsetToCount + 4;
            for (int i = 0;  i < startIndex;  i ++) {
                if (ByteArrayUtil.getInt(getByteStream(), curOffset) == -1) {
                    if (aSection == 'S')
                        mLastEmptyStringIndex = i;
                    return i;
                }
                curOffset += 4;
            }
            return -1;
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Free the first string index whose unused entry is small enough to discard.
     * @return the freed index, or -1 if none
     */
    private int findUnderusedStringIndex() {
        try {
            int sectOffset = getSectionBeginOffset('S');
            int numIndexes = ByteArrayUtil.getInt(getByteStream(), sectOffset + 4);
            int curOffset = sectOffset + 8;
            // Only freed entries up to this size are discarded. The limit is at least 10 bytes, or
            // a thousandth of the stream length, so 50000 gives 50.
            int maxSizeEntryToDiscard = Math.max(10,  getLength()/1000);
            int beginEntriesOffset = getSectionEntriesOffset('S');
            for (int i = 0;  i < numIndexes;  i ++) {
                int entryOffset = ByteArrayUtil.getInt(getByteStream(), curOffset);
                if (entryOffset < -1) {
                    entryOffset = -entryOffset;
                    int entryLength = ByteArrayUtil.getInt(getByteStream(), beginEntriesOffset + entryOffset);
                    if (entryLength >= 0  &&  entryLength <= maxSizeEntryToDiscard) {
                        // The index is reset to -1, so the small freed space is abandoned and the
                        // index becomes reusable.
                        ByteArrayUtil.putInt(getByteStream(), getStringIndexOffset(i), false, -1, getEnvAdapter());
                        return i;
                    }
                }
                curOffset += 4;
            }
            return -1;
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Record the leftover space at aEntryOffset as an unused string entry held by aIndex.
     * Leftovers of 5 bytes or less are ignored.
     * @param aIndex
     * @param aEntryOffset
     * @param aSizeInBytes
     */
    private void writeUnusedStringEntry(int aIndex, int aEntryOffset, int aSizeInBytes) {
        try {
            // A leftover needs room for its own 4-byte length plus some data. 5 bytes or fewer is
            // not recorded.
            if (aSizeInBytes > 5) {
                // The stored length is the space after the length field, so a 20-byte leftover
                // records 16.
                ByteArrayUtil.putInt(getByteStream(), getSectionEntriesOffset('S') + aEntryOffset, false, aSizeInBytes - 4, getEnvAdapter()); //4 bytes were used by the length bytes
                // The negated offset marks this as an unused entry that is available for reuse.
                ByteArrayUtil.putInt(getByteStream(), getStringIndexOffset(aIndex), false, -aEntryOffset, getEnvAdapter());
            }
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * @return -1 if not found
     */
    private int findReusableStringEntryIndex(String aStringValue, int aPossibleIndex) {
        return findReusableStringEntryIndex(aStringValue.length() * 2, aPossibleIndex);
    }


    /**
     * @param aRequiredSizeInBytes
     * @param aPossibleIndex
     * @return the string index to use
     */
    private int reuseStringEntry(int aRequiredSizeInBytes, int aPossibleIndex) {
        try {
            // An index is secured up front, from an empty slot, an underused one, or a newly added
            // one. It holds any leftover space and is the fallback return.
            int emptyIndex = findEmptyIndex('S');
            if (emptyIndex == -1)
                emptyIndex = findUnderusedStringIndex();
            if (emptyIndex == -1) {
                // expand capacity to get another index
                emptyIndex = expandCapacity('S', 0, -1);
            }
            int offsetToCount = getIndexBeginningOffset('S');
            int curOffset = offsetToCount + 4;
            // A hint beyond the index count is dropped.
            if (aPossibleIndex > getStringSectionNumIndexes())
                aPossibleIndex = -1;
            if (aPossibleIndex >= 0) {
                int offset = curOffset + (aPossibleIndex * 4);
                int indexValue = ByteArrayUtil.getInt(getByteStream(), offset);
                // Reusing the hinted index keeps a string at its old index when possible.
                if (indexValue == -1)
                    return aPossibleIndex;
                else if (indexValue < -1) {
                    indexValue = -indexValue;
                    int lengthInChars = getStringEntryLength(indexValue);
                    // When the freed entry is larger than needed, the tail past the new data is
                    // handed to emptyIndex as a new unused entry.
                    if ((lengthInChars*2) >= aRequiredSizeInBytes) {
                        //Found an empty index entry ... yes, it's ours!
                        writeUnusedStringEntry(emptyIndex, indexValue + 4 + aRequiredSizeInBytes, lengthInChars*2 - aRequiredSizeInBytes);
                        return aPossibleIndex;
                    }
                }
            }
            int numIndexes = getStringSectionNumIndexes();
            // The scan covers every index exactly once, starting after the last empty index and
            // wrapping at numIndexes.
            int curIndex = mLastEmptyStringIndex + 1;
            curOffset += (curIndex * 4);
            for (int j = 0;  j < numIndexes;  j ++) {
                if (curIndex >= numIndexes) {
                    curIndex = 0;
                    curOffset = offsetToCount + 4;
                }
                int indexValue = ByteArrayUtil.getInt(getByteStream(), curOffset);
                if (indexValue == -1) {
                    mLastEmptyStringIndex = curIndex;
                    return curIndex;
                }
                else if (indexValue < -1) {
                    indexValue = -indexValue;
                    int lengthInChars = getStringEntryLength(indexValue);
                    if (lengthInChars >= aRequiredSizeInBytes) {
                        //Found an empty index entry ... yes, it's ours!
                        mLastEmptyStringIndex = curIndex;
                        writeUnusedStringEntry(emptyIndex, indexValue + 4 + aRequiredSizeInBytes, lengthInChars*2 - aRequiredSizeInBytes);
                        return curIndex;
                    }
                }
                curOffset += 4;
                curIndex ++;
            }

            // Nothing was reused, so the index secured at the start is used.
            return emptyIndex;
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    private int findReusableStringEntryIndex(int aEntrySize, int aPossibleIndex) {
        try {
            int numIndexes = getStringSectionNumIndexes();
            int offsetToCount = getIndexBeginningOffset('S');
            int curOffset = offsetToCount + 4;
            if (aPossibleIndex >= 0) {
                int indexValue = ByteArrayUtil.getInt(getByteStream(), curOffset + (aPossibleIndex * 4));
                if (indexValue == -1)
                    return aPossibleIndex;
                else if (indexValue < -1) {
                    indexValue = -indexValue;
                    if (getStringEntryLength(indexValue)*2 >= aEntrySize)
                        //Found an empty index entry ... yes, it's ours!
                        return aPossibleIndex;
                }
            }
            // Same wrap-around scan as in reuseStringEntry, but it only searches. It does not
            // expand or split entries.
            int curIndex = mLastEmptyStringIndex + 1;
            curOffset += (curIndex * 4);
            for (int j = 0;  j < numIndexes;  j ++) {
                if (curIndex >= numIndexes) {
                    curIndex = 0;
                    curOffset = offsetToCount + 4;
                }
                int indexValue = ByteArrayUtil.getInt(getByteStream(), curOffset);
                if (indexValue == -1) {
                    mLastEmptyStringIndex = curIndex;
                    return curIndex;
                }
                else if (indexValue < -1) {
                    indexValue = -indexValue;
                    int lengthInChars = getStringEntryLength(indexValue);
                    if (lengthInChars*2 >= aEntrySize) {
                        //Found an empty index entry ... yes, it's ours!
                        mLastEmptyStringIndex = curIndex;
                        return curIndex;
                    }
                }
                curOffset += 4;
                curIndex ++;
            }

            return -1;
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * @param aEntrySize
     * @param aPossibleIndex
     * @return -1 if not found
     */
    private int findReusablePageListEntryIndex(int aEntrySize, int aPossibleIndex) {
        try {
            int numIndexes = getSectionNumIndexes('L');
            int firstEmptyIndex = -1;
            int offsetToCount = getIndexBeginningOffset('L');
            int curOffset = offsetToCount + 4;
            // An empty hinted index is remembered but not returned at once, because a freed list
            // that is big enough elsewhere is preferred.
            if (aPossibleIndex >= 0) {
                int indexValue = ByteArrayUtil.getInt(getByteStream(), curOffset + (aPossibleIndex * 4));
                if (indexValue == -1)
                    firstEmptyIndex = aPossibleIndex;
                else if (indexValue < -1) {
                    indexValue = -indexValue;
                    if (getPageListLength(getPageListOffset(indexValue)) >= aEntrySize)
                        return aPossibleIndex;
                }
            }
            for (int i = 0;  i < numIndexes;  i ++) {
                int indexValue = ByteArrayUtil.getInt(getByteStream(), curOffset);
                if (indexValue == -1) {
                    if (firstEmptyIndex == -1)
                        firstEmptyIndex = i;
                }
                else if (indexValue < -1) {
                    indexValue = -indexValue;
                    if (getPageListLength(indexValue) >= aEntrySize)
                        return i;
                }
                curOffset += 4;
            }
            // If no freed list is big enough, the first empty index is returned, or -1.
            return firstEmptyIndex;
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


    private void updateIndex(char aSection, int aIndex, int aNewValue) {
        try {
            int offsetToCount = getIndexBeginningOffset(aSection);
            // Index slots start 4 bytes after the count field, 4 bytes each, so index 3 is at
            // count + 16.
            ByteArrayUtil.putInt(getByteStream(), offsetToCount + 4 + (aIndex * 4), false, aNewValue, getEnvAdapter());
        }
        catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }



    private void ensureCapacity(char aSection, int aNumBytes) {
        // The section is only expanded when the bytes will not fit before the next section.
        if (!enoughRoomInSection(aSection, aNumBytes))
            expandCapacity(aSection, aNumBytes, -1);
    }


    private boolean enoughRoomInSection(char aSection, int aNumBytes) {
        // The data must end at or before the byte just before the next section starts.
        int bytesNeeded = getSectionEndOffset(aSection) + aNumBytes -
                        (getSectionNextSectionOffset(aSection) - 1);
        return (bytesNeeded <= 0);
    }



    private double indexesInUse(char aSection) {
        int numIndexes;
        int numIndexesInUse;
        try {
            numIndexes = getSectionNumIndexes(aSection);
            // An empty index gives 0 rather than dividing by zero.
            if (numIndexes <= 0)
                return 0;
            int firstIndexOffset = getSectionBeginOffset(aSection) + 8;
            int indexOffset = firstIndexOffset;
            numIndexesInUse = 0;
            for (int i = 0;  i < numIndexes;  i ++) {
                int entryOffset = ByteArrayUtil.getInt(getByteStream(), indexOffset);
                // Only offsets of 0 or more are live. Both -1 and negated freed offsets count as
                // not in use.
                if (entryOffset >= 0)
                    numIndexesInUse ++;
                indexOffset += 4;
            }
        }
        catch (BadStreamDataException bsde) {
            throw new PRRuntimeException(bsde);
        }
        // The result is a fraction from 0 to 1, so 3 live out of 4 gives 0.75.
        return ((double)numIndexesInUse)/numIndexes;
    }


    /** @return the target buffer, possibly reallocated while copying */
    private byte[] copySectionWhileExpandingIndexes(
        char aSection,
        boolean aAggressivelyGrowIndex,
        byte[] aToBuffer,
        int aToOffset,
        int aIndexOfExpandingEntry)
    {
        // Copies one section into aToBuffer at aToOffset, adding free index slots if the section
        // is indexed and short of them. The layout is a 4-byte size, a 4-byte index count, the
        // index table, then the entries. Index values are offsets into the entries area, and -1
        // means empty. An entry that is left out of the loop is written last, so it can grow at
        // the end of the section without moving the others.
        try
        {
            boolean copyAsBlock = true;

            if (sectionHasIndex(aSection))
            {
                int numIndexes = getSectionNumIndexes(aSection);
                int numAddedIndexes = 0; // Number of added indexes is generally a percentage of the existing number

                if (numIndexes > 0)
                {
                    if (aAggressivelyGrowIndex)
                    {
                        // Aggressive growth doubles the table with a floor of 3: for example, 4
                        // indexes grow to 8, and 1 grows to 4.
                        numAddedIndexes = Math.max(3, (int) (numIndexes * 1.0));
                    }
                    else
                    {
                        // Without aggressive growth, the table only grows past 70% use. Above 90%
                        // it grows by half with a floor of 2: for example, 20 becomes 30. From 70%
                        // to 90% it grows by a fifth with a floor of 1: for example, 20 becomes
                        // 24.
                        double pctIndexesInUse = indexesInUse(aSection);

                        if (pctIndexesInUse > 0.7)
                        {
                            if (pctIndexesInUse > 0.9)
                            {
                                numAddedIndexes = Math.max(2, (int) (numIndexes * 0.5));
                            }
                            else
                            {
                                numAddedIndexes = Math.max(1, (int) (numIndexes * 0.2));
                            }
                        }
                    }
                }
                else
                {
                    // An indexed section with no indexes always gets 10, even when growth is not
                    // aggressive.
                    numAddedIndexes = 10;
                }

                if (numAddedIndexes > 0)
                { // We need to expand the number of indexes in this section
                    int newTotalIndexes = numIndexes + numAddedIndexes;

                    // Write the new number of indexes
                    aToBuffer = ByteArrayUtil.putInt(aToBuffer, aToOffset + 4, true, newTotalIndexes, getEnvAdapter());

                    // Now copy the contents
                    int targetIndexCursor = aToOffset + 8; // 8 bytes for size and num indexes
                    // Entries start after the enlarged table, so the whole entries area moves
                    // forward by numAddedIndexes * 4 bytes. Every index has to be rewritten, not
                    // copied.
                    int targetBeginEntries = targetIndexCursor + newTotalIndexes * 4; // 4 bytes/index: put all indexes before actual entries
                    int targetEntryCursor = targetBeginEntries;

                    // Entries are packed in index order, so gaps left by deleted entries are
                    // squeezed out of the copy.
                    for (int i = 0; i < numIndexes; i++)
                    {
                        if (i != aIndexOfExpandingEntry)
                        { // The index is meant to be copied, not excluded by being expanded...
                            int entryOffset = getEntryOffset(aSection, i);

                            if (entryOffset >= 0)
                            {
                                aToBuffer = ByteArrayUtil.putInt(aToBuffer,
                                    targetIndexCursor,
                                    true,
                                    targetEntryCursor - targetBeginEntries,
                                    getEnvAdapter()); // update the index with the current entry's offset into the entries area of the section
                                int entryLength = getEntrySize(aSection, i);
                                aToBuffer = ByteArrayUtil.putByteArray(aToBuffer,
                                    targetEntryCursor,
                                    true,
                                    getByteStream(),
                                    entryOffset,
                                    entryLength,
                                    getEnvAdapter());
                                targetEntryCursor += entryLength;
                            }
                            else
                            {
                                // No entry for the current index...
                                ByteArrayUtil.putInt(aToBuffer, targetIndexCursor, true, -1, getEnvAdapter()); // index no longer points to an entry
                            }
                        }
                        // else the expanding entry is copied after the loop, behind all other entries
                        targetIndexCursor += 4;
                    }

                    // The slot position comes from the entry's own index number, not from the loop
                    // cursor, so the expanding entry keeps its index.
                    if (aIndexOfExpandingEntry != -1)
                    { // Copy the expanding entry last so that it can grow at the end of the section
                        int targetExpandingIndexOffset = aToOffset + 8 + 4 * aIndexOfExpandingEntry;
                        int entryOffset = getEntryOffset(aSection, aIndexOfExpandingEntry);

                        if (entryOffset >= 0)
                        {
                            aToBuffer = ByteArrayUtil.putInt(aToBuffer,
                                targetExpandingIndexOffset,
                                true,
                                targetEntryCursor - targetBeginEntries,
                                getEnvAdapter()); // update the index with the current entry's offset into the entries area of the section
                            int entryLength = getEntrySize(aSection, aIndexOfExpandingEntry);
                            aToBuffer = ByteArrayUtil.putByteArray(aToBuffer,
                                targetEntryCursor,
                                true,
                                getByteStream(),
                                entryOffset,
                                entryLength,
                                getEnvAdapter());
                            targetEntryCursor += entryLength;
                        }
                        else
                        {
                            // No entry in section for the index...
                            ByteArrayUtil.putInt(aToBuffer, targetExpandingIndexOffset, true, -1, getEnvAdapter()); // index no longer points to an entry
                        }
                    }

                    // Only put the first 4 bytes which denotes corrected section size
                    aToBuffer = ByteArrayUtil.putInt(aToBuffer, aToOffset, true, targetEntryCursor - aToOffset, getEnvAdapter());

                    // Tack on the new indexes to the end of the section
                    for (int i = 0; i < numAddedIndexes; i++)
                    {
                        // The new slots go after the old ones, so existing index numbers stay
                        // valid for callers.
                        aToBuffer = ByteArrayUtil.putInt(aToBuffer, targetIndexCursor, true, -1, getEnvAdapter());
                        targetIndexCursor += 4;
                    }

                    copyAsBlock = false;

                    if (aAggressivelyGrowIndex)
                    {
                        UpdateableDirectStreamFactory.logIndexExpansion(aSection, newTotalIndexes);
                    }
                }
            }

            // This also covers indexed sections whose table was not busy enough to grow, which are
            // copied byte for byte.
            if (copyAsBlock)
            { // For non-indexed sections, or sections which don't need more indexes,
                //     copy their contents 1:1 without any index changes
                aToBuffer = ByteArrayUtil.putByteArray(aToBuffer, aToOffset, true, getByteStream(), getSectionBeginOffset(aSection), getSectionSize(aSection), getEnvAdapter());
            }
            return aToBuffer;
        }
        catch (BadStreamDataException ex)
        {
            // A bad-data exception from the array utilities becomes an unchecked runtime exception
            // here. The other methods do the same.
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Writes a section table entry into the specified location of the aBuffer parameter.
     * 
     * @param aBuffer a buffer large enough to store an entry at the specified location - the caller must ensure this.
     * @param aIndex a 0-based index specifying which entry position in the section table to write.
     * @param aSectionID the ID of the section for which the entry should be generated.
     * @param aOffset the offset to be associated with the section ID in the section table.
     */
    private void writeSectionTableEntry(byte[] aBuffer, int aIndex, char aSectionID, int aOffset)
    {
        try
        {
            // The section table starts at byte 8, after a 4-byte header and a 4-byte entry count,
            // and each entry is 5 bytes. For example, entry 2 has its ID at byte 18 and its offset
            // at bytes 19 to 22.
            ByteArrayUtil.putByte(aBuffer, 8 + aIndex * 5, false, aSectionID, getEnvAdapter());
            ByteArrayUtil.putInt(aBuffer, 9 + aIndex * 5, false, aOffset, getEnvAdapter());
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Points an existing section table entry at a new offset. If the ID is not in the table,
     * nothing is written.
     */
    private void updateSectionOffsetInSectionTable(char aSectionID, int aNewOffset)
    {
        try
        {
            int streamOffset = 4;

            // First, locate the section in the section table
            int numSections = ByteArrayUtil.getInt(getByteStream(), 4);
            streamOffset += 4; // Move past the "# entries" int field

            for (int i = 0; i < numSections; i++)
            {
                char sectID = (char) ByteArrayUtil.getByte(getByteStream(), streamOffset);
                streamOffset += 1; // Step past the section ID

                if (sectID == aSectionID)
                {
                    // It's this entry - update the offset
                    ByteArrayUtil.putInt(getByteStream(), streamOffset, false, aNewOffset, getEnvAdapter());
                    break;
                }
                streamOffset += 4; // Step past the offset and take a look at the next section/offset pair
            }
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Redistributes the contents of the buffer so that the specified section gets extra room, either by moving
     * the section into the free space at the end of the buffer or by copying everything into a larger buffer.
     * 
     * @param aBytesNeeded the number of bytes needed in the section - 0 means more indexes are needed
     * @param aIndexOfExpandingEntry if the section needs to be expanded --- *and* the entry's index
     * is known, specifying it here will insure its index is manipulated to point at the new location of the entry that is
     * about to be expanded (as the index table "moves over").
     * @returns an empty index in the section after the expansion, as found by findEmptyIndex()
     */
    private int expandCapacity(char aSectionID, int aBytesNeeded, int aIndexOfExpandingEntry)
    {
        return expandCapacity(true, aSectionID, aBytesNeeded, aIndexOfExpandingEntry);
    }


    /**
     * With aExpandExtraInSection false, the whole buffer is rebuilt with 1.5 growth for every
     * section, and no section is favoured. A zero aBytesNeeded means the target section needs
     * indexes rather than bytes.
     */
    private int expandCapacity(boolean aExpandExtraInSection, char aSectionID, int aBytesNeeded, int aIndexOfExpandingEntry)
    {
        try
        {
            boolean expandingBecauseWeNeedIndexes = aBytesNeeded == 0;

            double totalBufferMultiplier;
            double nonFocussedSectionMultiplier;

            if (expandingBecauseWeNeedIndexes)
            {
                // Expanding because we need new indexes
                totalBufferMultiplier = 1.4;
                nonFocussedSectionMultiplier = 1.2;
            }
            else if (aExpandExtraInSection)
            {
                totalBufferMultiplier = 1.5;
                // use the smaller multiplier for any unfocussed sections
                // (only applies to sections other than aSectionID)
                nonFocussedSectionMultiplier = 1.2;
            }
            else
            {
                // The expansion is just to compensate the total buffer size.
                totalBufferMultiplier = 1.5;
                nonFocussedSectionMultiplier = 1.5;
            }

            // Try to move just the requested section into the free space at the end of the buffer...
            boolean movedSection = false;

            // The cheaper path: move only the target section into the free tail of the buffer,
            // leaving the other sections in place.
            if (aExpandExtraInSection && aSectionID != ' ')
            {
                char lastSectID = getLastSectionInStream();

                // The last section already borders the free tail, so moving it gains nothing.
                if (aSectionID != lastSectID)
                { // Only allow this if we're not expanding the last section in use
                    // Free bytes after the last section. The move is only tried when half of that
                    // space covers twice the section's size plus the bytes needed.
                    int unusedRoomInLastSection = getByteStream().length - 1 - getSectionEndOffset(lastSectID); // this is how much room is available @ the end of the buffer
                    int originalSectionSize = getSectionSize(aSectionID);
                    int estimatedNewSectionSize = originalSectionSize * 2 + aBytesNeeded;

                    // Only move the section if there is enough free room at the end of the buffer
                    if (unusedRoomInLastSection / 2 >= estimatedNewSectionSize)
                    {
                        // This is scratch space sized from the estimate; putByteArray's returned
                        // buffer is kept in case it had to grow.
                        byte[] movingSectionBuff = ByteArrayFactory.acquire(estimatedNewSectionSize);
                        movingSectionBuff = copySectionWhileExpandingIndexes(aSectionID, expandingBecauseWeNeedIndexes, movingSectionBuff, 0, aIndexOfExpandingEntry);
                        int expandedSize = ByteArrayUtil.getInt(movingSectionBuff, 0); // this is the expanded size of the section

                        // Now estimate the cost of moving the entire section...
                        int expandedSizeWithRoomToGrow = (int) ((aBytesNeeded + Math.max(originalSectionSize, expandedSize)) * totalBufferMultiplier);

                        if (unusedRoomInLastSection / 2 >= expandedSizeWithRoomToGrow)
                        {
                            // The section is placed flush against the end of the buffer. Its old
                            // bytes are left behind unused, and only the section table points to
                            // the new copy.
                            int newPosition = getByteStream().length - expandedSizeWithRoomToGrow;
                            ByteArrayUtil.putByteArray(getByteStream(), newPosition, false, movingSectionBuff, expandedSize, getEnvAdapter()); // copy bytes to chosen position
                            updateSectionOffsetInSectionTable(aSectionID, newPosition); // update the pointer in the section table
                            try
                            {
                                // The cached section offsets and sizes are stale after the table
                                // changes, so they must be rebuilt before findEmptyIndex runs.
                                calculateSectionInfo();
                            }
                            catch (BadStreamDataException ex)
                            {
                                throw new InvalidParameterException("this",
                                    "com.lanritec.belvarex.data.internal.clipboard.UpdateableDirectStream",
                                    "expandCapacity(boolean, char, int, int)",
                                    "Bad stream data",
                                    ex);
                            } // gotta recalculate section info!
                            movedSection = true;

                            if (aExpandExtraInSection && !expandingBecauseWeNeedIndexes)
                            {
                                UpdateableDirectStreamFactory.logSectionExpansion(aSectionID, expandedSizeWithRoomToGrow);
                            }
                        }

                        // The scratch buffer is released whether or not the move happened. If it
                        // did not, the full rebuild below takes over.
                        ByteArrayFactory.release(movingSectionBuff);
                        if (movedSection)
                        {
                            return findEmptyIndex(aSectionID); // once the section is moved, we have the opportunity to take advantage of it with the next put.
                        }
                    }
                }
            }

            // If we made it down here, that means that we weren't able to avoid the expensive full-buffer copy & reposition routine.
            byte[] newBuffer = ByteArrayFactory.acquire((int) ((getBytesInUseCount() + aBytesNeeded) * totalBufferMultiplier));

            int cursor = 0;

            // The 4-byte header is copied unchanged. The table count is then always written as 5,
            // with a fixed 25-byte table of 5 entries of 5 bytes.
            System.arraycopy(getByteStream(), cursor, newBuffer, cursor, 4); // In this case, we can bitwise copy
            cursor += 4; // Skip past the header

            // Put the number section table entries
            ByteArrayUtil.putInt(newBuffer, cursor, false, 5, getEnvAdapter());
            cursor += 4;
            // Skip the section table (25): it's size is constant
            cursor += 25;

            // Copy & compact sections
            int sectSizeWithExtra = 0;
            int sectBytesInUse = 0;
            int origBytesInUse = 0;
            char curSection = ' ';

            // Copy sections that aren't being specifically grown
            for (int sectionTableIndex = 0; sectionTableIndex < 5; sectionTableIndex++)
            {
                curSection = sectionIndex2ID(sectionTableIndex);

                // Every other section gets nonFocussedSectionMultiplier extra room. For example, a
                // 200-byte section at 1.2 takes 240 bytes.
                if (!aExpandExtraInSection || curSection != aSectionID)
                { // Skip aSectionID here if we're expanding it - it is written last
                    newBuffer = copySectionWhileExpandingIndexes(curSection, false, newBuffer, cursor, -1);

                    // Now write the section table entry for this index
                    writeSectionTableEntry(newBuffer, sectionTableIndex, curSection, cursor);

                    // Move past the bytes in use, scaled by nonFocussedSectionMultiplier to leave room for growth
                    origBytesInUse = getSectionSize(curSection);
                    sectBytesInUse = ByteArrayUtil.getInt(newBuffer, cursor);
                    sectSizeWithExtra = (int) (Math.max(origBytesInUse, sectBytesInUse) * nonFocussedSectionMultiplier);
                    cursor += sectSizeWithExtra;
                }
            }

            int newSizeOfTargetedSection = 0;

            // The target section is written last, so its growth room sits at the end of the new
            // buffer.
            if (aExpandExtraInSection)
            { // now write the section...
                curSection = aSectionID;
                newBuffer = copySectionWhileExpandingIndexes(aSectionID, expandingBecauseWeNeedIndexes, newBuffer, cursor, aIndexOfExpandingEntry);
                writeSectionTableEntry(newBuffer, sectionID2Index(aSectionID), aSectionID, cursor);

                // Move past the bytes needed and in use, scaled by totalBufferMultiplier to leave room for growth
                origBytesInUse = getSectionSize(aSectionID);
                sectBytesInUse = ByteArrayUtil.getInt(newBuffer, cursor);
                sectSizeWithExtra = (int) ((aBytesNeeded + Math.max(origBytesInUse, sectBytesInUse)) * totalBufferMultiplier);
                newSizeOfTargetedSection = sectSizeWithExtra;
                cursor += sectSizeWithExtra;
            }

            // Buffer ownership passes to the new array here, and the old one is released unless it
            // was shared.
            mLastEmptyStringIndex = -1;
            if (!mSharedBuffer)
            {
                // don't release a shared buffer.
                ByteArrayFactory.release(getByteStream());
            }
            // Update to point to the new byte stream
            initByteStream(newBuffer);
            mSharedBuffer = false;

            try
            {
                calculateSectionInfo();
            }
            catch (BadStreamDataException ex)
            {
                throw new InvalidParameterException("this", "com.lanritec.belvarex.data.internal.clipboard.UpdateableDirectStream", "expandCapacity(boolean, char, int, int)", "Bad stream data", ex);
            }

            // set the length to the end of the last section written
            setLength(getSectionEndOffset(curSection) + 1);

            if (aExpandExtraInSection && !expandingBecauseWeNeedIndexes)
            {
                UpdateableDirectStreamFactory.logSectionExpansion(aSectionID, newSizeOfTargetedSection);
            }
            UpdateableDirectStreamFactory.logBufferExpansion(getLength());
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }

        // A ' ' target has no section to search, so -1 is returned.
        if (aSectionID == ' ')
        {
            // No section was targeted
            return -1;
        }
        else
        {
            return findEmptyIndex(aSectionID); // If we've expanded the buffer, make a pass to find any empty indexes that we can take advantage of now.
        }
    }


    private void copyBufferIfShared()
    {
        if (mSharedBuffer)
        {
            UpdateableDirectStreamFactory.logSharedStreamCopies();
            // A full rebuild with no target section makes a private copy of the buffer. The flag
            // is cleared again after the rebuild.
            expandCapacity(false, ' ', 0, -1);
            mSharedBuffer = false;
        }
    }


    /**
     * Attribute entries are 5 bytes: a section ID byte followed by a 4-byte string index. The
     * first entry whose ID is not 'S', 'P' or 'L' is returned, measured from the entries start. If
     * none is found, -1 is returned.
     */
    private int findReusableAttributeEntryOffset()
    {
        // A reusable entry is an attribute entry whose section ID is not one of
        // 'S', 'P' or 'L', including the empty value 0x0020 written by deleteAttribute().

        int unused = -1;
        int numAttributes = getSectionNumIndexes('A');
        int entriesOffset = getSectionEntriesOffset('A');
        int offset = entriesOffset;

        for (int i = 0; i < numAttributes; i++)
        {
            char sectionID = (char) ByteArrayUtil.getByte(getByteStream(), offset);

            switch (sectionID)
            {
            case 'S':
            case 'P':
            case 'L':
                break;
            default:
                unused = offset - entriesOffset;
                i = numAttributes; // simulate UNTIL loop exit condition
                break;
            }
            offset = offset + 5;
        }
        // if there was an empty entry then 'unused' will be its offset, otherwise -1
        return unused;
    }


    /**
     * Adds an attribute entry, reusing an empty one where possible, and returns its offset.
     * 
     * @param aSectionID the section the attribute refers to.
     */
    int addAttribute(char aSectionID, String aAttributeString)
    {
        if (aAttributeString == null || aAttributeString.length() == 0)
        {
            // Null or empty attributes are rejected before the buffer is touched.
            throw new InvalidParameterException("aAttributeString", this.getClass().getName(), "addAttribute(char, String)", "cannot be null or empty");
        }

        try
        {
            copyBufferIfShared();
            // check for a reusable entry for this attribute
            boolean reusingEntry = false;
            int entryOffset = findReusableAttributeEntryOffset();
            if (entryOffset == -1)
            {
                // With no free entry, the new one goes right after the last entry, at an offset
                // equal to the current size of the entries area.
                entryOffset = getSectionEntriesSize('A');
            }
            else
            {
                reusingEntry = true;
            }
            writeAttribute(aSectionID, aAttributeString, entryOffset, reusingEntry);

            // A reused entry is already counted. Only an appended one raises the count in the
            // stream and in the cached section info.
            if (!reusingEntry)
            {
                // Now update the number of attributes
                int countOffset = getSectionBeginOffset('A') + 4; // 4 bytes of section size followed by # attributes
                int numAttributes = getSectionNumIndexes('A');

                ByteArrayUtil.putInt(getByteStream(), countOffset, false, numAttributes + 1, getEnvAdapter());
                incrementSectionNumIndexes('A');
            }

            return entryOffset;
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    void updateAttribute(int aEntryOffset, char aSectionID, String aNewAttributeString)
    {
        try
        {
            copyBufferIfShared();
            // The attribute's section byte is updated before its string. updateString may return a
            // different index, and only then is the pointer rewritten.
            ByteArrayUtil.putByte(getByteStream(), getAttributeOffset(aEntryOffset), false, aSectionID, getEnvAdapter());
            int originalStringIndex = ByteArrayUtil.getInt(getByteStream(), getAttributeOffset(aEntryOffset) + 1);
            int newStringIndex = updateString(originalStringIndex, aNewAttributeString);

            if (newStringIndex != originalStringIndex)
            {
                ByteArrayUtil.putInt(getByteStream(), getAttributeOffset(aEntryOffset) + 1, false, newStringIndex, getEnvAdapter());
            }
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Updates the attribute of the referenced property and returns the attribute that was written.
     * 
     * @param aReference String
     * @param aAttribute String
     */
    String updatePropertyAttribute(String aReference, String aAttribute)
    {
        try
        {
            // The list special case below reads the current attribute before it is overwritten, so
            // the order matters.
            copyBufferIfShared();
            int propOffset = getPropertyOffset(aReference);
            char sectionID = getPropertySectionID(propOffset);
            int attrOffset = getPropertyFieldIndex(propOffset, 'A');

            // Special case: for a list element, fill in the list's unknown mode,
            // type and class from the element's new attribute.
            if (sectionID == 'S' || sectionID == 'L')
            {
                String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aReference, getEnvAdapter());

                // This only applies when the reference ends in a valid list subscript. The list's
                // entry code then keeps its current attribute, and only the unknown mode, type or
                // class is filled in from the element's attribute.
                if (subscript != null && PropertyReferenceImpl.isValidListSubscript(subscript))
                {
                    String currentAttribute = getPropertyAttributeString(propOffset);
                    PropertyInfoBase currentPropInfo = DictionaryCacheImpl.getPropertyInfo(PropertyInfoBase.getEntryCodeFromAttribute(currentAttribute));
                    ImmutablePropertyInfo newPropInfo = DictionaryCacheImpl.getPropertyInfo(PropertyInfoBase.getEntryCodeFromAttribute(aAttribute));

                    // Adjust the list's mode
                    char elemMode = newPropInfo.getMode();
                    char listMode = currentPropInfo.getMode();
                    if (PropertyInfoBase.isModeUnknown(listMode) && !PropertyInfoBase.isModeUnknown(elemMode))
                    {
                        currentPropInfo = currentPropInfo.changeMode(PropertyInfoBase.convertScalarModeToList(elemMode));
                    }

                    // Adjust the list's type
                    char elemType = newPropInfo.getType();
                    char listType = currentPropInfo.getType();
                    if (PropertyInfoBase.isTypeUnknown(listType) && !PropertyInfoBase.isTypeUnknown(elemType))
                    {
                        currentPropInfo = currentPropInfo.changeType(elemType);
                    }

                    // Adjust the list's class
                    String elemClass = newPropInfo.getEmbeddedPageClass();
                    String listClass = currentPropInfo.getEmbeddedPageClass();
                    if (listClass.length() == 0 && elemClass.length() > 0)
                    {
                        currentPropInfo = currentPropInfo.changeClass(elemClass);
                    }

                    aAttribute = PropertyInfoBase.changeEntryCode(currentAttribute, currentPropInfo.getEntryCode());
                }
            }

            updateAttribute(attrOffset, sectionID, aAttribute);
            return aAttribute;
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    /**
     * Writes the specified attribute string to the specified entry offset. If aReusingEntry is set to true,
     *    then an attribute entry is being written but the overall size of the section won't be affected by its
     *    insertion, and the offset being passed to this routine has already been determined by using the
     *    findReusableAttributeEntryOffset() method.
     */
    private void writeAttribute(char aSectionID, String aAttributeString, int aEntryOffset, boolean aReusingEntry)
    {
        try
        {
            // Write the string to the string sections (see if we can reuse the original index if the attribute entry is being overwritten)

            int reuseStringIndex = -1;
            // The old string slot is handed to addString so that a reused attribute entry does not
            // leave its old string behind.
            if (aReusingEntry)
            {
                // obtain the existing string pool ID when overwriting an existing attribute entry
                reuseStringIndex = ByteArrayUtil.getInt(getByteStream(), getSectionEntriesOffset('A') + (aEntryOffset) + 1);
            }

            int attributeStringIndex = addString(aAttributeString, reuseStringIndex);

            // True only for an appended entry, which then needs 5 more bytes in section 'A'.
            boolean writingAtEndOfSection = getSectionEntriesOffset('A') + aEntryOffset > getSectionEndOffset('A');

            if (writingAtEndOfSection)
            {
                ensureCapacity('A', 5);
                changeSectionSize('A', 5);
            }
            // Now write the attribute entry: 1 byte section ID followed by 4 bytes string index

            int offset = getSectionEntriesOffset('A') + (aEntryOffset);
            ByteArrayUtil.putByte(getByteStream(), offset, false, aSectionID, getEnvAdapter());
            offset += 1; // write the attribute string index

            ByteArrayUtil.putInt(getByteStream(), offset, false, attributeStringIndex, getEnvAdapter());
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    void deleteAttribute(int aEntryOffset)
    {
        try
        {
            copyBufferIfShared();
            int offset = getSectionEntriesOffset('A') + (aEntryOffset);

            // Un-reference the string with the offset
            int stringIndex = ByteArrayUtil.getInt(getByteStream(), offset + 1);
            // The string is released first, because the index is read from the entry that is about
            // to be blanked.
            deleteString(stringIndex);

            // Now remove the attribute
            ByteArrayUtil.putByte(getByteStream(), offset, false, ' ', getEnvAdapter());
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    private void deletePropertyValue(int aPageIndex, int aPropOffsetFromPage)
    {
        try
        {
            int absFirstPropOffset = getFirstPropertyEntryOffset(aPageIndex);

            // We have to take the property value into account
            char sectionID = getPropertySectionID(aPropOffsetFromPage + absFirstPropOffset);
            int valueIndex = getPropertyValueIndex(aPropOffsetFromPage + absFirstPropOffset);

            // A property's value is kept in a section chosen by its ID. Any ID other than 'L', 'S'
            // or 'P' is an error.
            switch (sectionID)
            {
            case 'L':
                // Remove each item in the list
                deletePageList(valueIndex);
                break;
            case 'S':
                // Remove the string from the stringsect
                deleteString(valueIndex);
                break;
            case 'P':
                // Remove the real page (and its children)
                deletePage(valueIndex, true);
                break;
            default:
                throw new PRRuntimeException("unknown section ID: " + sectionID);
            }

        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


    boolean deleteProperty(String aReference)
    {
        PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
        int pageIndex = getLeafPageIndex(ref, true);

        // A negative page index means no leaf page was found, so false is returned without copying
        // the buffer.
        if (pageIndex >= 0)
        {
            copyBufferIfShared();
            int propOffset = getPropertyOffsetFromPage(pageIndex, ref.getLastProperty(false, true), true);

            if (propOffset >= 0)
            {
                deleteProperty(pageIndex, propOffset);
                return true;
            }
        }
        return false;
    }


    boolean deletePropertyValue(String aReference)
    {
        try
        {
            // get the ref
            // locate the page
            // locate the property
            // delete the data for that property (this will take recursive action to delete children in the data section)
            copyBufferIfShared();
            PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
            int leafPageIndex = getLeafPageIndex(ref, false);

            if (leafPageIndex < 0)
            {
                return false;
            }

            String propName = ref.getLastProperty(false, true);
            int propOffsetFromPage = getPropertyOffsetFromPage(leafPageIndex, propName, false);

            if (propOffsetFromPage < 0)
            {
                return false;
            }

            int absFirstPropOffset = getFirstPropertyEntryOffset(leafPageIndex);

            // A page value is cleared in place, keeping the page. Other values are deleted and the
            // property's 'V' field is set to -1.
            if (getPropertySectionID(propOffsetFromPage + absFirstPropOffset) == 'P')
            {
                // just clear the page rather than deleting it.
                clearPage(getPropertyValueIndex(propOffsetFromPage + absFirstPropOffset));
            }
            else
            {
                deletePropertyValue(leafPageIndex, propOffsetFromPage);
                setPropertyField(propOffsetFromPage + absFirstPropOffset, 'V', -1);
            }

            return true;
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }


	/**
	 * Delete a property on a row given the page index and offset
	 * to the property within the list of properties on that page.
	 */
	private void deleteProperty(int aPageIndex, int aPropOffsetInPage) {
		try {
			// First delete the property value (if applicable), then delete the property strings
			int absBeginPropsOffset = getFirstPropertyEntryOffset(aPageIndex);

			char sectionID = getPropertySectionID(aPropOffsetInPage + absBeginPropsOffset);
			// The 'V' field is read before anything is deleted. Its meaning depends on the
			// section: a string, a page or a page list.
			int valueIndex = getPropertyFieldIndex(aPropOffsetInPage + absBeginPropsOffset, 'V');

			if (sectionID == 'S') {
				// delete the one or many string elements pointed to by the value
				String attr = getPropertyAttributeString(aPropOffsetInPage + absBeginPropsOffset);
				char mode = PropertyInfoBase.getModeFromAttribute(attr);
				// The elements are walked only for list modes. A scalar 'S' value is a single
				// string and is removed just below.
				if (PropertyInfoBase.isModeList(mode) && valueIndex != -1) { // valueIndex is -1 if the list property exists but is empty
    				int listOffset = getStringOffset(valueIndex);
    				int numEntries = getStringListSize(listOffset);
    				// A string list has an 8-byte header and 8-byte entries, each a value index
    				// and a messages index. For example, with 3 entries the entries start at
    				// listOffset+8, +16 and +24.
    				int cursor = listOffset + 8;
    				for (int i = 0; i < numEntries; i++) {
    					deleteString(getListEntryValueIndex(cursor));
    					deleteString(getListEntryMessagesIndex(cursor));
                        cursor += 8;
    				}
				}
                // For a list this deletes the list entry itself after its elements. For a scalar
                // it deletes the single value string. A -1 index is passed through.
                deleteString(valueIndex);

			}
			else if (sectionID == 'P') {
				// recursively delete the page pointed to by the value
				deletePage(valueIndex, true);
			}
			else if (sectionID == 'L') {
				deletePageList(valueIndex);
			}
			
			// Now delete the messages and attribute strings.
			absBeginPropsOffset = getFirstPropertyEntryOffset(aPageIndex);
			// The deletes above can move data, so the property area offset is read again before
			// the remaining fields are read or written.
			deleteString(getPropertyFieldIndex(aPropOffsetInPage + absBeginPropsOffset, 'M'));
			deleteAttribute(getPropertyFieldIndex(aPropOffsetInPage + absBeginPropsOffset, 'A'));
		

			// mark fields as deleted

			setPropertyField(aPropOffsetInPage + absBeginPropsOffset,'V', -1);
			setPropertyField(aPropOffsetInPage + absBeginPropsOffset,'M', -1);
			setPropertyField(aPropOffsetInPage + absBeginPropsOffset,'A', -1);
		} catch (BadStreamDataException ex) {
			// Stream corruption is rethrown unchecked, the same way as in every mutator in this
			// class.
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * Delete a page. Clear all its properties (recursively deleting
	 * embedded pages and page lists), optionally delete its reference,
	 * and then write the page's space to the unused page entries.
	 */
	void deletePage(int aPageIndex, boolean aDeleteReference) {
		try {
			if (aPageIndex == -1) {
				return;
			}
			// Copy-on-write: the buffer must be private before the first byte is changed.
			copyBufferIfShared();

			// Clear the page, a.k.a. delete all properties and page messages
			clearPage(aPageIndex);
			
			// if needed, delete the page reference.
			if (aDeleteReference) {
				// The reference is removed before the page space is released, so no reference is
				// left pointing at a freed page.
				deleteReferenceByPageIndex(aPageIndex);
			}

			// The page is clear, and the reference to the page has been deleted (if necessary)
			// now write it to the pages unused page section
			int pageOffset = getPageOffset(aPageIndex);
			// The unused-page entry records the offset relative to the 'P' entries start, not the
			// absolute stream offset.
			writeUnusedPageEntry(aPageIndex, pageOffset - getSectionEntriesOffset('P'), getPageEntrySize(aPageIndex));
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * This method clears all the properties from the page, but doesn't delete the page.
	 * It's useful when we are replacing all the properties on a page. This does 
	 * recursively delete page lists and embedded pages.
	 */
	void clearPage(int aPageIndex) {
		if (aPageIndex == -1) {
			return;
		}
		try {
			// The buffer is copied before any property is deleted, because clearPage can be called
			// directly and not only from deletePage.
			copyBufferIfShared();
			int numPropEntries = getNumPropEntries(aPageIndex);
			int cursor = 0;
			int absFirstPropEntryOffset = getFirstPropertyEntryOffset(aPageIndex);
			// For every non-deleted property, delete it and then delete reference string
			for (int i = 0; i < numPropEntries; i++) {
				if (! isDeletedPropertyEntry(cursor + absFirstPropEntryOffset)) {
					// call deleteProperty, which deletes the value of this property, but not the reference
					deleteProperty(aPageIndex, cursor);
				}
				
				// deleteProperty may have moved data, so recalculate the offset
                absFirstPropEntryOffset = getFirstPropertyEntryOffset(aPageIndex);
				// The name is deleted for every entry, including ones already marked deleted, so a
				// -1 name index is expected to reach deleteString.
				deleteString(getPropertyFieldIndex(cursor + absFirstPropEntryOffset, 'N'));
				// mark the reference as deleted, too.
				setPropertyField(cursor + absFirstPropEntryOffset, 'N', -1);
				// Property entries are 24 bytes each. For example, entry 2 starts 48 bytes after
				// the first property entry.
				cursor += 24;
			}
			// now delete the "page messages" string
			deleteString(getPageMessagesIndex(aPageIndex));
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * Delete a page list and all the pages in it
	 */
	private void deletePageList(int aPageListIndex) {
		try {
			if (aPageListIndex == -1) {
				return;
			}
			
			int listOffset = getPageListOffset(aPageListIndex);
			int numEntries = getPageListSize(listOffset);
			// Page lists have a 4-byte header (the count), unlike string lists. Entries are 8
			// bytes: page index, then messages index.
			int cursor = listOffset + 4;
			// delete each page in the list
			for (int i = 0; i < numEntries; i++) {
                // true: each page in the list also loses its reference entry.
                deletePage(getListEntryValueIndex(cursor), true);
                deleteString(getListEntryMessagesIndex(cursor));
                cursor += 8;
            }
			// The list's own space is released only after all member pages are gone.
			writeUnusedPageListEntry(aPageListIndex, listOffset);
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * Delete the reference to the given page from the reference table, if there is one.
	 */
	private void deleteReferenceByPageIndex(int aPageIndex) {
		try {
			int sectOffset = getReferenceSectionOffset();
			// The reference section holds its entry count at +4, and its 16-byte entries start at
			// +8.
			int numIndexes = ByteArrayUtil.getInt(getByteStream(), sectOffset + 4);
			// go through the references and find the given aPageIndex
			int cursor = sectOffset + 8;
			boolean foundPageIndex = false;
			for (int i = 0; i < numIndexes; i++) {
				int pageIndex = getReferencePageIndex(cursor);
				if (pageIndex == aPageIndex) {
					foundPageIndex = true;
					break;
				}
				// Reference entries are 16 bytes. The 3rd entry (i=2) starts at sectOffset+8+32.
				cursor += 16;
			}
			// If no reference names the page, nothing changes.
			if (foundPageIndex) {
				// delete the reference at the offset cursor
				deleteReference(cursor - sectOffset);
			}
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * Delete a reference from the reference table given the offset at the reference section.
	 * The references following the deleted one are moved up by one entry.
	 */
	private void deleteReference(int aOffsetInSection) {
		try {
			int refSectionOffset = getSectionBeginOffset('R');
			// Remove the string for the reference code
			deleteString(getReferenceStringIndex(refSectionOffset + aOffsetInSection));
			int numIndexes = ByteArrayUtil.getInt(getByteStream(), refSectionOffset + 4);
			
			// move the references following the deleted reference up by one entry
			int lastRefOffset = (numIndexes - 2)*16 + getSectionEntriesOffset('R');
            for (int offset = refSectionOffset + aOffsetInSection; offset <= lastRefOffset; offset += 16) {
                ByteArrayUtil.putByteArray(getByteStream(), offset, false, getByteStream(),
                        offset + 16, 16, getEnvAdapter());
            }
            // decrement number of indexes count in section
			ByteArrayUtil.putInt(getByteStream(), refSectionOffset + 4, false, numIndexes-1, getEnvAdapter());
			// decrease the section size field
			changeSectionSize('R', -16);
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}

	/**
	 * Delete a reference from the reference table given the reference string. The
	 * reference is found by a binary search on the hashed references.
	 */
	private void deleteReference(String aReference) {
		try {
			int sectOffset = getReferenceSectionOffset();
			int numIndexes = ByteArrayUtil.getInt(getByteStream(), sectOffset + 4);
			// The search expects the 16-byte entries to be ordered by hashed reference.
			int refOffset = binarySearchOnHashedReference(aReference, sectOffset  + 8, numIndexes,
					16, false);
			// A negative result means the reference was not found, and nothing is deleted.
			if (refOffset >= 0) {
				deleteReference((refOffset - sectOffset));
			}
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


    /**
     * Add a string property (or update the current value if one already exists). Given
     * an absolute reference.
     */
    boolean addStringProperty(String aAbsoluteReference, String aAttributeString, String aValue) {
        // copy the buffer before the first write
        copyBufferIfShared();
		// The value string is added before the property entry is written, so the property can
		// point to its index.
		int valueIndex = addString(aValue);

		// A null simple name with page index -1 selects addressing by absolute reference.
		return addOrUpdateProperty(aAbsoluteReference, null, -1, 'S', aAttributeString, valueIndex);
	}


	/**
	 * Add a string property (or update the current value if one already exists). Given
	 * a simple property name and the page index.
	 */
	boolean addStringProperty(String aSimplePropName, int aPageIndex, String aAttributeString, String aValue) {
        // copy the buffer before the first write
        copyBufferIfShared();
		int valueIndex = addString(aValue);

		return addOrUpdateProperty(null, aSimplePropName, aPageIndex, 'S', aAttributeString, valueIndex);
	}


	/**
	 * Add a Java Object property (or update the current value if one already exists).
	 */
	boolean addJavaObjectProperty(String aReference, String aAttributeString, byte[] aValue) {
        // copy the buffer before the first write
		copyBufferIfShared();
		// -1 asks for a new serialized entry rather than replacing one.
		int valueIndex = addSerializedJavaObject(aValue, -1);
		return addOrUpdateProperty(aReference, null, -1, 'S', aAttributeString, valueIndex);
	}


	/**
	 * Add a string list property (or update the current value if one already exists).
	 */
	boolean addStringListProperty(String aReference, String aAttributeString) {
        // copy the buffer before the first write
		copyBufferIfShared();
		// valueIndex of -1 means that the property is an empty list and has no elements
		return addOrUpdateProperty(aReference, null, -1, 'S', aAttributeString, -1);
	}


	/**
	 * aIndexInList is the 0-based index for a string (or Java object) list.
	 * aIndexInList equal to -1 is used for appending to the list.
	 */
	void addStringToListProperty(String aReference, int aIndexInList, String aValue, boolean aInsert) {
		// This overload does not copy the buffer itself.
		addStringToListProperty(aReference, aIndexInList, aValue, aInsert, false);
	}


	/**
	 * aIndexInList is the 0-based index for a string (or Java object) list.
	 * aIndexInList equal to -1 is used for appending to the list.
	 */
	void addJavaObjectToListProperty(String aReference, int aIndexInList, byte[] aValue, boolean aInsert) {
        // copy the buffer before the first write
		copyBufferIfShared();
		addStringToListProperty(aReference, aIndexInList, aValue, aInsert, true);
	}


	/**
	 * aIndexInList is the 0-based index for a string (or Java object) list.
	 * aIndexInList equal to -1 is used for appending to the list.
	 */
    private void addStringToListProperty(String aReference, int aIndexInList, Object aValue, boolean aInsert,
			boolean aIsJavaObject) {
        try {
            int propOffset = getPropertyOffset(aReference);
            if (getPropertySectionID(propOffset) != 'S')
                throw new PRRuntimeException("addStringToListProperty can't add a string to non-string list property "
                        + aReference);

            int stringListIndex = getPropertyValueIndex(propOffset);

            // check if the list size is already >= to the new index
            boolean newList = (stringListIndex == -1);
            int stringListSize = 0;
            if (!newList)
                stringListSize = getStringListSize(getStringOffset(stringListIndex));
            // aIndexInList == -1 means append the new element at the end of the list.
            if (aIndexInList == -1)
                aIndexInList = stringListSize;
            
            // An index equal to the size is allowed and means append. Only a gap past the end is
            // rejected. For example, size 2 accepts index 2 but rejects 3.
            if (stringListSize < aIndexInList) {
                // throw an error
                throw new IndexOutOfBoundsException("attempted to add list element " + (aIndexInList + 1)
                        + " to property " + aReference + " which currently only has " + stringListSize + " elements.");
            } else if (!newList && !aInsert) {
                // change the value string at the indicated place
                if (aIsJavaObject) {
                    updateJavaObjectInList(aIndexInList, (byte[])aValue, stringListIndex);
                } else {
                    updateStringInList(aIndexInList, (String) aValue, stringListIndex);
                }
            } else {
                // a new list element needs to be created: either the list is new,
                // or aInsert == true, in which case we're inserting a new member of the list
                if (aIsJavaObject) {
                    stringListIndex = addJavaObjectToList(aIndexInList, (byte[])aValue, stringListIndex);
                } else {
                    stringListIndex = addStringToList(aIndexInList, (String) aValue, stringListIndex);
                }
                // For an existing list the list index is kept (addStringToList returns the same
                // index), so only a new list needs the 'V' field set.
                if (newList) {
                    // calculate the offset for the property again as this may not have existed
                    propOffset = getPropertyOffset(aReference);
                    setPropertyField(propOffset, 'V', stringListIndex);
                }
            }
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


	/**
	 * Remove the string at the given 0-based index from this property's list.  An illegal
	 * index will result in an IndexOutOfBoundsException.
	 */
	void removeStringFromListProperty(String aReference, int aIndexInList) {
		try {
            copyBufferIfShared();
			// first calculate the offset to the property
			int propOffset = getPropertyOffset(aReference);
			if (getPropertySectionID(propOffset) != 'S')
				throw new PRRuntimeException("removeStringFromListProperty can't remove a string from non-string list property " + aReference);
			int stringListIndex = getPropertyValueIndex(propOffset);
			int stringListSize = 0;
			if (stringListIndex >= 0) {
				stringListSize = getStringListSize(getStringOffset(stringListIndex));
			}
			// Unlike the add path, -1 is not accepted here and is rejected as out of range.
			if ((aIndexInList < 0) || (aIndexInList >= stringListSize)) {
				// throw an error
				throw new IndexOutOfBoundsException("attempted to remove list element " + (aIndexInList + 1) + " from property "
					+ aReference + " which currently only has " + stringListSize + " elements.");
			} else {
				// remove this string from the list
                removeStringFromList(stringListIndex, aIndexInList);
			} 
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }


	/**
	 * Replace the string at the given 0-based index from this property's list with an empty string.
	 * An illegal index will result in a nop. Don't remove it!
	 */
	void clearStringInListProperty(String aReference, int aIndexInList) {
		try {
            copyBufferIfShared();
			// first calculate the offset to the property
			int propOffset = getPropertyOffset(aReference);
			if (getPropertySectionID(propOffset) != 'S') {
				throw new PRRuntimeException("removeStringFromListProperty can't remove a string from non-string list property " + aReference);
			}
			int stringListIndex = getPropertyValueIndex(propOffset);
			int stringListSize = 0;
			int listOffset = -1;
			if (stringListIndex >= 0) {
				listOffset = getStringOffset(stringListIndex);
				stringListSize = getStringListSize(listOffset);
			}
			// An index outside the list is silently ignored. This also covers a list with no
			// elements.
			if ((aIndexInList < 0) || (aIndexInList >= stringListSize)) {
				// do nothing this is an unknown index, already empty
			} else {
			    // clear this string from the list
                updateStringInList(aIndexInList, "", stringListIndex);
                // also delete this string's messages
                int entryOffset = getStringListEntryOffset(listOffset, aIndexInList);
                int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
                // only delete original messages string if we actually had a messages string
                if (originalMessagesIndex != -1) {
                    deleteString(originalMessagesIndex);
                    setListEntryMessages(entryOffset, -1);
                }
			} 
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }
    }

	
	/**
	 * Remove the page at the given 0-based index (or the last page if aIndexInList = -1) from this property's list.  An illegal
	 * index will result in an IndexOutOfBoundsException.
	 */
	void removePageFromListProperty(String aReference, int aIndexInList) {
		try {
            copyBufferIfShared();
			// first calculate the offset to the property
			int propOffset = getPropertyOffset(aReference);
			if (getPropertySectionID(propOffset) != 'L') {
				throw new PRRuntimeException("removePageFromListProperty can't remove a page from non-page list property " + aReference);
			}
			int listIndex = getPropertyValueIndex(propOffset);
			int listSize = 0;
			if (listIndex >= 0) {
				listSize = getPageListSize(getPageListOffset(listIndex));
			}
			// -1 selects the last page. On an empty list it becomes -1 and is rejected below.
			if (aIndexInList == -1) {
				aIndexInList = listSize - 1;
			}
			if ((aIndexInList < 0) || (aIndexInList >= listSize)) {
				// throw an error
				throw new IndexOutOfBoundsException("attempted to remove list element " + (aIndexInList + 1) + " to property "
					+ aReference + " which currently only has " + listSize + " elements.");
			} else {
				// remove the reference to this page from the reference table, then remove this page from the pagelist
				removePageListReference(aReference, aIndexInList);
				removePageFromList(listIndex, aIndexInList);
			} 
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * Replace the page at the given 0-based index (or the last page if aIndexInList = -1) 
	 * from this property's list with a cleared out page.  An illegal index will result
	 * in a noop.  The element is not removed, so the other elements keep their positions.
	 */
	void clearPageInListProperty(String aReference, int aIndexInList) {
		try {
            copyBufferIfShared();
			// first calculate the offset to the property
			int propOffset = getPropertyOffset(aReference);
			if (getPropertySectionID(propOffset) != 'L') {
				throw new PRRuntimeException("removePageFromListProperty can't remove a page from non-page list property " + aReference);
			}
			int listIndex = getPropertyValueIndex(propOffset);
			int listSize = 0;
			if (listIndex >= 0) {
				listSize = getPageListSize(getPageListOffset(listIndex));
			}
			if (aIndexInList == -1) {
				aIndexInList = listSize - 1;
			}
			if ((aIndexInList < 0) || (aIndexInList >= listSize)) {
				// do nothing this is an unknown index, already empty
			} else {
				int elementEntryOffset = getPageListEntryOffset(getPageListOffset(listIndex), aIndexInList);
				int pageIndex = getListEntryValueIndex(elementEntryOffset);
				// Clearing keeps the page and its list slot, so the positions of later elements
				// stay the same.
				clearPage(pageIndex);
				// also delete this entry's messages
				int originalMessagesIndex = getListEntryMessagesIndex(elementEntryOffset);
				if (originalMessagesIndex != -1) {
					deleteString(originalMessagesIndex);
					setListEntryMessages(elementEntryOffset, -1);
				}
			} 
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}

	
	/**
	 * aIndexInList is the 0-based position in the page list at which the page is added.
	 * aPageListIndex equal to -1 creates a new page list.
	 */
	int addPageToList(int aIndexInList, int aPageIndex, int aPageListIndex) {
		try {
			final int LIST_HEADER_SIZE = 4;
			final int LIST_ENTRY_SIZE = 8;

			int curSize = LIST_HEADER_SIZE;
			int sourceOffsetInEntriesOfSectionData = -1;
			int originalPageListIndex = aPageListIndex;
			if (originalPageListIndex >= 0) {
				sourceOffsetInEntriesOfSectionData = getPageListOffsetFromEntries(originalPageListIndex);
				int curCount = ByteArrayUtil.getInt(getByteStream(), sourceOffsetInEntriesOfSectionData + getSectionEntriesOffset('L'));
				// The byte size is the header plus 8 per entry. For example, 3 pages give 4+24 =
				// 28 bytes.
				curSize = (curCount * LIST_ENTRY_SIZE) + LIST_HEADER_SIZE; // 4+(count*8)
				// An in-place extension is tried only when appending at the end. An insert always
				// rewrites the list.
				if (aIndexInList == curCount) {
					// appending: try to extend the list in place
					boolean foundAbuttingEntry = false;
					boolean appendOK = false;
					boolean anyEntriesAfterThisOne = false;
					// This is the entries-relative offset just past the list's last entry, where a
					// new entry would go.
					int abuttingEntryOffset = sourceOffsetInEntriesOfSectionData + curSize;
					int numIndexes = getSectionNumIndexes('L');
					int offsetToCount = getIndexBeginningOffset('L');
					int indexCursor  = offsetToCount + 4;
					for (int i = 0; i < numIndexes; i++, indexCursor += 4) {
						int indexValue = ByteArrayUtil.getInt(getByteStream(), indexCursor);
						// -1 marks an empty index slot that owns no space, so it is skipped.
						if (indexValue == -1) {
							continue;
						}
						// a negative index value marks an unused entry
						boolean entryInUse = true;
						// Values below -1 are the negated offsets of unused entries.
						if (indexValue < -1) {
							indexValue = -indexValue;
							entryInUse = false;
						}
						if (indexValue < abuttingEntryOffset) {
							continue;
						}
						else {
							// Any entry at or past the end means the section does not end at this
							// list, so the section size must not grow.
							anyEntriesAfterThisOne = true;
						}
						// Only an entry starting within 8 bytes of the list's end counts as
						// abutting.
						if (indexValue > (abuttingEntryOffset + LIST_ENTRY_SIZE)) {
							continue;
						}

						// we found the entry which directly abuts the one we're after.
						// If it is in use, we can't append in place.
						if (entryInUse) {
							appendOK = false;
						}
						else {
							// it is unused, so take over its space
							updateIndex('L', i, -1);
							appendOK = true;
						}
						foundAbuttingEntry = true;
						break;
					}
					if (!foundAbuttingEntry) {
						int offsetOfLastByteWhenAppending = abuttingEntryOffset+ getSectionEntriesOffset('L') + LIST_ENTRY_SIZE;
						if (offsetOfLastByteWhenAppending >= getSectionNextSectionOffset('L')) {
							// if we make it here we don't have enough capacity to write the new entry
							expandCapacity('L', LIST_ENTRY_SIZE, aPageListIndex);
							sourceOffsetInEntriesOfSectionData = getPageListOffsetFromEntries(originalPageListIndex);
							abuttingEntryOffset = sourceOffsetInEntriesOfSectionData + curSize;
						}
						appendOK = true;
					}
					if (appendOK) {
						// we found the abutting entry and we're supposed to append
						// to it, or we didn't find the abutting entry and there's
						// room at the end of the stream to append our new entry there
						int absAbuttingEntryOffset = abuttingEntryOffset + getSectionEntriesOffset('L');
						ByteArrayUtil.putInt(getByteStream(), absAbuttingEntryOffset, false, aPageIndex, getEnvAdapter());
						// The new element starts with no messages string.
						ByteArrayUtil.putInt(getByteStream(), absAbuttingEntryOffset + 4, false, -1, getEnvAdapter());
						// The new count is written last, after the 8 bytes of the new entry.
						ByteArrayUtil.putInt(getByteStream(), sourceOffsetInEntriesOfSectionData + getSectionEntriesOffset('L'), false, curCount + 1, getEnvAdapter());
						// The section grows by 8 only when the entry went onto the section's tail.
						// An absorbed unused neighbour is already inside the section.
						if (!anyEntriesAfterThisOne) {
							// we added the new entry to the end of the stream, so we have to increase the size of the section
							changeSectionSize('L', LIST_ENTRY_SIZE);
						}
						// After an in-place append the page list index is unchanged. The return
						// value here is aPageIndex, not the list index.
						return aPageIndex;
					}
				}
			}

			// if we make it here, either we have no list yet, or the list
			// can't be extended in place, so write a new copy of the list.

			int newSize = curSize + LIST_ENTRY_SIZE; // 4+((count+1)*8)
			int newPageListIndex = preparePageListEntry(newSize);
			int entryOffset = getPageListOffsetFromEntries(newPageListIndex);
			// Preparing the new entry can move the old list, so its offset is fetched again.
			sourceOffsetInEntriesOfSectionData = getPageListOffsetFromEntries(originalPageListIndex);
			int absOriginalOffset = sourceOffsetInEntriesOfSectionData == -1 ? -1 : sourceOffsetInEntriesOfSectionData + getSectionEntriesOffset('L');
			writeListWithNewEntry(entryOffset + getSectionEntriesOffset('L'), absOriginalOffset, aIndexInList, aPageIndex, false);
			// now update the indices: the original list index points to the new entry,
			// and the new index marks the old entry as unused
			if (aPageListIndex != -1) {
				updateIndex('L', aPageListIndex, entryOffset);
				// The old space is recorded as unused by negating its offset. 0 cannot be negated
				// distinctly, so it becomes -1.
				updateIndex('L', newPageListIndex, sourceOffsetInEntriesOfSectionData == 0 ? -1 : -sourceOffsetInEntriesOfSectionData);
				// Callers keep using the original list index, which now points to the rewritten
				// list.
				newPageListIndex = aPageListIndex;
			}
			return newPageListIndex;
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * aListIndex is the index of the page list; aIndexInList is the 0-based
	 * position of the page to remove.
	 */
	private void removePageFromList(int aListIndex, int aIndexInList) {
		try {
			final int LIST_HEADER_SIZE = 4;
			final int LIST_ENTRY_SIZE = 8;

			int elementEntryOffset = getPageListEntryOffset(getPageListOffset(aListIndex), aIndexInList);
			// false, because removePageFromListProperty already removed the reference.
			deletePage(getListEntryValueIndex(elementEntryOffset), false);
			deleteString(getListEntryMessagesIndex(elementEntryOffset));
			int originalOffset = getPageListOffsetFromEntries(aListIndex);
			int curSize = ByteArrayUtil.getInt(getByteStream(), originalOffset + getSectionEntriesOffset('L'));
			// The stored count is converted to a byte size. For example, 3 entries give 28 bytes,
			// and the new entry is 20.
			curSize = (curSize * LIST_ENTRY_SIZE) + LIST_HEADER_SIZE; // 4+(count*8)
			int newSize = curSize - LIST_ENTRY_SIZE;
			int newIndex = preparePageListEntry(newSize);
			int newEntryOffset = getPageListOffsetFromEntries(newIndex);
			if (originalOffset != -1)
				originalOffset = getPageListOffsetFromEntries(aListIndex);
			int absOriginalOffset = originalOffset == -1 ? -1 : originalOffset + getSectionEntriesOffset('L');
			writeListWhileRemovingEntry(newEntryOffset + getSectionEntriesOffset('L'), absOriginalOffset, aIndexInList, false);
			// The swap keeps aListIndex valid. The new index takes over the old space.
			updateIndex('L', aListIndex, newEntryOffset);
			updateIndex('L', newIndex, originalOffset);
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}

	
	/**
	 * aIndexInList is the 0-based index for a string (or Java object) list.
	 * aStringListIndex is the index of the string list to modify.
	 * aStringListIndex equal to -1 creates a new string list with this value.
	 * Returns the index of the string list.
	 */
	private int addStringToList(int aIndexInList, int aValueIndex, int aStringListIndex) {
		try {
			int curSize = 4;
			int sourceOffsetInEntriesOfSectionData = -1;
			if (aStringListIndex >= 0) {
				sourceOffsetInEntriesOfSectionData = getStringOffsetFromEntries(aStringListIndex);
				if (sourceOffsetInEntriesOfSectionData >= 0) {
					// a list entry stores its size as a negative number
					curSize = ByteArrayUtil.getInt(getByteStream(), getStringSectionEntriesOffset() + sourceOffsetInEntriesOfSectionData);
					if (curSize >= 0) {
						throw new InvalidParameterException("aStringListIndex", this.getClass().getName(), "addStringToList(int, String, int)", "attempted to add string to non-list entry");
					}
					else {
						curSize = Math.abs(curSize);
					}
				}
			}
			// One more 8-byte element. For example, a 4-byte header with 2 elements is 20 bytes
			// and becomes 28.
			int newSize = curSize + 8;
			int newIndex = prepareStringEntry(newSize);
			// preparing the new entry may have moved the original one
			if (sourceOffsetInEntriesOfSectionData >= 0) {
				// prepareStringEntry can move existing entries, so the original offset is read
				// again.
				sourceOffsetInEntriesOfSectionData = getStringOffsetFromEntries(aStringListIndex);
			}
			int entryOffset = getStringOffset(newIndex);
			int absOriginalOffset = sourceOffsetInEntriesOfSectionData == -1 ? -1 : sourceOffsetInEntriesOfSectionData + getStringSectionEntriesOffset();
			writeListWithNewEntry(entryOffset, absOriginalOffset, aIndexInList, aValueIndex, true);
			if (aStringListIndex != -1) {
				// The list's index is pointed at the new copy, and the temporary index takes the
				// old space, marked unused by negation.
				updateIndex('S', aStringListIndex, entryOffset - getStringSectionEntriesOffset());
				updateIndex('S', newIndex, -sourceOffsetInEntriesOfSectionData);
				// The old location's size field is rewritten as the positive byte size.
				ByteArrayUtil.putInt(getByteStream(), absOriginalOffset, false, curSize, getEnvAdapter());
				newIndex = aStringListIndex;
			}
			return newIndex;
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * aStringListIndex is the index of the string list to modify.
	 * aIndexInList is the 0-based index for a string (or Java object) list.
	 */
	private void removeStringFromList(int aStringListIndex, int aIndexInList) {
		try {
			// first calculate the offset of the string list
			int elementEntryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
			// Remove the string at aIndexInList
			deleteString(getListEntryValueIndex(elementEntryOffset));
			// The element's strings are deleted before the list copy is made, so the copy only
			// moves indexes.
			deleteString(getListEntryMessagesIndex(elementEntryOffset));
			
			int originalOffset = getStringOffsetFromEntries(aStringListIndex);
					
			// a list entry stores its size as a negative number
			int curSize = ByteArrayUtil.getInt(getByteStream(), getStringSectionEntriesOffset() + originalOffset);
			if (curSize >= 0) {
				throw new InvalidParameterException("aStringListIndex", this.getClass().getName(), "removeStringFromList(int, int)", "attempted to remove string from non-list entry");
			}
			curSize = Math.abs(curSize);
			// Allocate space for a smaller list
			int newSize = curSize - 8;
			int newIndex = prepareStringEntry(newSize);

			int listEntryOffset = getStringOffset(newIndex);

			if (originalOffset >= 0) {
				// prepareStringEntry can move data, so the original offset is recomputed.
				originalOffset = getStringOffsetFromEntries(aStringListIndex);
			}
			// now write the list without the index aIndexInList
			int absOriginalOffset = originalOffset == -1 ? -1 : originalOffset + getStringSectionEntriesOffset();
			writeListWhileRemovingEntry(listEntryOffset, absOriginalOffset, aIndexInList, true);
			// now update the strings index section.
			updateIndex('S', aStringListIndex, listEntryOffset - getStringSectionEntriesOffset());
			// The same index swap as for page lists: the original index keeps its identity, and
			// the new index inherits the old space.
			updateIndex('S', newIndex, originalOffset);			
		} catch (BadStreamDataException ex) {
			throw new PRRuntimeException(ex);
		}
	}


	/**
	 * @param aPropertyName
	 *            Name of page property. That is, a reference with one property
	 *            to add to clipboard.
	 * @param aAttributeString
	 *            The attribute string (optional) of the page property added. If
	 *            the string is null then a default value will be used
	 * @return false if the page already exists
	 */

	boolean addPageProperty(
		String aPropertyName,
		String aAttributeString )
	{
		try
		{
			// Adding an existing page is a no-op that returns false and does not touch the buffer.
			int existingPageIndex = getReferencePageIndex( aPropertyName );
			
			if( existingPageIndex != -1 )
			{
				return false; // page already exists
			}
			
			// The buffer may be shared with other streams, so it is copied before any write.
			copyBufferIfShared();
			
			// default attribute string when none is given
			if( aAttributeString == null )
			{
				aAttributeString = "@Z:S?N";
			}
			
			int valueIndex = addPage( aPropertyName );
			
			// The page is stored in section 'P' with its new page index as the value.
			return addOrUpdateProperty( aPropertyName, null, -1, 'P', aAttributeString, valueIndex );
			
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		
	}

	
	/**
	 * @param aPropertyName
	 *            Name of group property. That is, a reference with one property
	 *            to add to clipboard.
	 * @param aAttributeString
	 *            The attribute string (optional) of the group property added.
	 *            If the string is null then a default value will be used
	 * @return index of the new page, or of the existing page if there is one
	 */
	
	int addGroupProperty(
		String aPropertyName,
		String aAttributeString )
	{
		try
		{
			int existingPageIndex = getReferencePageIndex( aPropertyName );
			
			if( existingPageIndex != -1 )
			{
				// Unlike addPageProperty this returns the existing page index, so callers can
				// always use the result.
				return existingPageIndex; // page already exists
			}
			
			copyBufferIfShared();
			
			// default attribute string when none is given
			if( aAttributeString == null )
			{
				aAttributeString = "@Z:U?N";
			}
			
			int valueIndex = addPage( aPropertyName );
			
			// The return value of addOrUpdateProperty is ignored here; the page index is what
			// callers need.
			addOrUpdateProperty( aPropertyName, null, -1, 'P', aAttributeString, valueIndex );
			
			return valueIndex;
			
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		
	}

	
	/**
	 * @param aReference
	 *            Name of page list property to add. That is, a page list
	 *            reference to add to clipboard.
	 * @param aAttribute
	 *            the attribute string of the page list property to be added
	 */
	
	boolean addPageListProperty(
		String aReference,
		String aAttribute )
	{
		copyBufferIfShared();
		return addOrUpdateProperty( aReference, null, -1, 'L', aAttribute, -1 );
	}

	
	/**
	 * @param aPropertyName
	 *            Reference of the property to which the message is added.
	 * @param aMessage
	 *            The text of the message
	 */
	
	void addMessage(
		String aPropertyName,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int propOffset = getPropertyOffset( aPropertyName );
			
			// Messages attach only to live property entries; a deleted entry counts as missing.
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aPropertyName );
			}
			
			int originalMessagesIndex = getPropertyFieldIndex( propOffset, 'M' );
			int newMsgIndex = addMessageToExisting( originalMessagesIndex, aMessage );
			// Adding the message string can move entries in the stream, so the property offset is
			// looked up again before the M field is written.
			propOffset = getPropertyOffset( aPropertyName );
			
			setPropertyField( propOffset, 'M', newMsgIndex );
			
			// add the messages attribute
			
			String origAttr = getPropertyAttributeString( propOffset );
			// The property's attribute gets the "@E" flag; it is rewritten only when it actually
			// changed.
			String updatedAttr = PropertyInfoBase.addAttribute( origAttr, "@E" );
			if( !origAttr.equals( updatedAttr ) )
			{
				int attrOffset = getPropertyFieldIndex( propOffset, 'A' );
				updateAttribute( attrOffset, getPropertySectionID( propOffset ), updatedAttr );
			}
			
			// A page holding a property with a message is marked invalid with 'N'.
			setParentPageValidity( aPropertyName, 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * @param aPropertyName
	 *            Reference of the property from which the message is cleared.
	 * @param aMessage
	 *            The text of the message
	 */
	
	void clearMessage(
		String aPropertyName,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int propOffset = getPropertyOffset( aPropertyName );
			
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aPropertyName );
			}
			
			int originalMessagesIndex = getPropertyFieldIndex( propOffset, 'M' );
			int newMsgIndex = clearMessageFromExisting( originalMessagesIndex, aMessage );
			// The offset is looked up again because the string table changed and entries may have
			// moved.
			propOffset = getPropertyOffset( aPropertyName );
			
			setPropertyField( propOffset, 'M', newMsgIndex );
			
			// add the messages attribute
			
			String origAttr = getPropertyAttributeString( propOffset );
			// The "@E" flag is removed once no messages remain.
			String updatedAttr = newMsgIndex == -1 ? PropertyInfoBase.removeAttribute( origAttr, "@E" ) : PropertyInfoBase.addAttribute( origAttr, "@E" );
			if( !origAttr.equals( updatedAttr ) )
			{
				int attrOffset = getPropertyFieldIndex( propOffset, 'A' );
				updateAttribute( attrOffset, getPropertySectionID( propOffset ), updatedAttr );
			}
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 *
	 * @param aPageIndex
	 *            the page index which to add the message
	 * @param aMessage
	 *            the message to add to the page
	 */
	
	void addMessageToPage(
		int aPageIndex,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			
			int originalMessagesIndex = getPageMessagesIndex( aPageIndex );
			int newMsgIndex = addMessageToExisting( originalMessagesIndex, aMessage );
			setPageField( aPageIndex, 'M', newMsgIndex );
			// Adding a message marks the page itself invalid with status 'N'.
			setPageField( aPageIndex, 'S', 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * @param aReference
	 *            Reference of the list property.
	 * @param aIndex
	 *            Local part of index. This is the relative from aReference,
	 *            which should NOT include any other index.
	 * @param aMessage
	 *            text of message to clear
	 */
	
	void clearMessageFromListProperty(
		String aReference,
		int aIndex,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int entryOffset = -1;
			int propOffset = getPropertyOffset( aReference );
			
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aReference );
			}
			
			char section = getPropertySectionID( propOffset );
			int listOffset = getPropertyValueOffset( propOffset );
			
			// String lists, section 'S', and page lists have different entry layouts, so each uses
			// its own offset lookup.
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			int originalMessagesIndex = getListEntryMessagesIndex( entryOffset );
			int newMsgIndex = clearMessageFromExisting( originalMessagesIndex, aMessage );
			
			// Deleting and adding strings can relocate the list, so the list and entry offsets are
			// worked out again before the messages index is written back.
			propOffset = getPropertyOffset( aReference );
			listOffset = getPropertyValueOffset( propOffset );
			
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			setListEntryMessages( entryOffset, newMsgIndex );
			// Clearing also marks the parent page invalid, the same as adding does.
			setParentPageValidity( aReference, 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * @param aReference
	 *            Reference of the list property.
	 * @param aIndex
	 *            Local part of index. This is the relative from aReference,
	 *            which should NOT include any other index.
	 * @param aMessage
	 *            text of message
	 */
	
	void addMessageToListProperty(
		String aReference,
		int aIndex,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int entryOffset = -1;
			int propOffset = getPropertyOffset( aReference );
			
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aReference );
			}
			
			char section = getPropertySectionID( propOffset );
			int listOffset = getPropertyValueOffset( propOffset );
			
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			int originalMessagesIndex = getListEntryMessagesIndex( entryOffset );
			int newMsgIndex = addMessageToExisting( originalMessagesIndex, aMessage );
			
			// Entry offsets found before addMessageToExisting may be stale after the string table
			// changes, so they are worked out again here.
			propOffset = getPropertyOffset( aReference );
			listOffset = getPropertyValueOffset( propOffset );
			
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			setListEntryMessages( entryOffset, newMsgIndex );
			
			setParentPageValidity( aReference, 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		
	}

	
	/**
	 * Set the validity indicator of page containing property.
	 *
	 * @param aPropertyName
	 *            Reference of the property whose parent page is updated.
	 * @param aValidity
	 *            Validity indicator to set parent page.
	 */
	
	private void setParentPageValidity(
		String aPropertyName,
		char aValidity )
	{
		try
		{
			String parentPageRef = PropertyReferenceUtilities.removeLastProperty( aPropertyName, this.getEnvAdapter() );
			int parentPageIndex = getReferencePageIndex( parentPageRef );
			
			setPageField( parentPageIndex, 'S', (int)aValidity );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Set the messages in the list entry.
	 *
	 * @param aListEntryOffset
	 *            offset to the list entry
	 * @param aMessagesIndex
	 *            the list entry messages index
	 */
	
	void setListEntryMessages(
		int aListEntryOffset,
		int aMessagesIndex )
	{
		try
		{
			copyBufferIfShared();
			// The messages index sits 4 bytes into a list entry, after the value int.
			ByteArrayUtil.putInt( getByteStream(), aListEntryOffset + 4, false, aMessagesIndex, getEnvAdapter() );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Set the value in the list entry.
	 *
	 * @param aListEntryOffset
	 *            offset to the list entry
	 * @param aListEntryValue
	 *            the list entry value
	 */
	
	void setListEntryValue(
		int aListEntryOffset,
		int aListEntryValue )
	{
		try
		{
			copyBufferIfShared();
			ByteArrayUtil.putInt( getByteStream(), aListEntryOffset, false, aListEntryValue, getEnvAdapter() );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Add a message string to an existing message string. Message strings
	 * delimited with newline characters.
	 *
	 * @param aExistingMessageIndex
	 *            existing message string index. This index may be -1 if there
	 *            are no messages.
	 * @param aNewMessage
	 *            message to add onto existing message string
	 * @return new list of messages string table index
	 */
	
	private int addMessageToExisting(
		int aExistingMessageIndex,
		String aNewMessage )
	{
		try
		{
			// A null or empty message leaves the messages as they are and returns the same index.
			if( (aNewMessage == null) || (aNewMessage.length() == 0) )
			{
				return aExistingMessageIndex;
			}
			
			StringBuilder buff = StringBuilderFactory.acquire( 256 );
			
			if( aExistingMessageIndex != -1 )
			{
				String origMsgs = getStringUsingIndex( aExistingMessageIndex );
				
				// A message already present after a newline is not added twice. A match at
				// position 0 gives 0, not > 0, so a first message equal to aNewMessage is appended
				// again.
				if( origMsgs.indexOf( "\n" + aNewMessage ) > 0 )
				{
					StringBuilderFactory.release( buff );
					return aExistingMessageIndex;
				}
				
				// The old joined string is dropped and a new one holding old + '\n' + new is
				// added, so the returned index differs from the input index. For example "A" plus
				// "B" becomes "A\nB" at a new index.
				deleteString( aExistingMessageIndex );
				buff.append( origMsgs ).append( '\n' );
			}
			
			buff.append( aNewMessage );
			
			int newMsgIndex = addString( StringBuilderFactory.exchangeForString( buff ) );
			
			return newMsgIndex;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Remove a message from an existing list of messages. Message strings
	 * delimited with newline characters.
	 *
	 * @param aExistingMessageIndex
	 *            existing message string index. This index may be -1 if there
	 *            are no messages.
	 * @param aMessage
	 *            message to remove from message string index if exists
	 * @return updated message string table index
	 */
	
	private int clearMessageFromExisting(
		int aExistingMessageIndex,
		String aMessage )
	{
		try
		{
			if( (aMessage == null) || (aMessage.length() == 0) )
			{
				return aExistingMessageIndex;
			}
			
			StringBuilder buff = StringBuilderFactory.acquire( 256 );
			
			if( aExistingMessageIndex != -1 )
			{
				String origMsgs = getStringUsingIndex( aExistingMessageIndex );
				
				// Only the first occurrence of aMessage is removed, and it may match part of a
				// longer line.
				int startIdx = origMsgs.indexOf( aMessage );
				
				if( startIdx >= 0 )
				{
					int endIdx = origMsgs.indexOf( '\n', startIdx );
					
					// The match is on the last line. The newline before it is dropped too, unless
					// it is the first line. For example removing "B" from "A\nB" leaves "A".
					if( endIdx == -1 || (endIdx + 1) == origMsgs.length() )
					{
						buff.append( origMsgs.substring( 0, startIdx > 0 ? startIdx - 1
																		 : startIdx ) );
					}
					else
					{
						// The match is on the first line of several, so the text after its newline
						// is kept. For example removing "A" from "A\nB" leaves "B".
						if( startIdx == 0 )
						{
							buff.append( origMsgs.substring( endIdx + 1, origMsgs.length() ) );
						}
						else
						{
							// The match is on a middle line: keep the text before its preceding
							// newline and everything from its ending newline on. For example
							// removing "B" from "A\nB\nC" leaves "A\nC".
							buff.append( origMsgs.substring( 0, startIdx - 1 ) )
								.append( origMsgs.substring( endIdx, origMsgs.length() ) );
						}
					}
				}
				else
				{
					buff.append( origMsgs );
				}
				
				deleteString( aExistingMessageIndex );
			}
			
			// A new string is always added, even when nothing matched or the result is empty. With
			// no existing index the result is the index of an empty string.
			int newMsgIndex = addString( StringBuilderFactory.exchangeForString( buff ) );
			
			return newMsgIndex;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Add an empty property. This is appropriate when a null property is added
	 * but still must be in the stream. Values will be null, attributes will be
	 * empty.
	 *
	 * @param aAbsoluteReference
	 *            absolute reference of property, that is, it starts with a
	 *            single-quoted page reference and ends with the name of the
	 *            property. For example, 'Primary'.Date.
	 * @param aAttribute
	 *            attribute of null property.
	 */
	
	boolean addEmptyProperty(
		String aAbsoluteReference,
		String aAttribute )
	{
		copyBufferIfShared();
		return addOrUpdateProperty( aAbsoluteReference, null, -1, deriveSectionIDFromAttribute( aAttribute ), aAttribute, -1 );
	}

	
	/**
	 * Add or update an existing property. Give either an absolute reference
	 * (page view) or the parent page index and property name (property view).
	 *
	 * @param aAbsoluteRef
	 *            absolute reference of the property. If null, then page index
	 *            and property name are required.
	 * @param aSimplePropName
	 *            Simple (not dot-dot) property name to add to page. Required if
	 *            absolute reference is null.
	 * @param aPageIndex
	 *            index of parent page to which this property should be added.
	 *            It is ignored if the absolute reference is given.
	 * @param aValueSectionID
	 *            section ID of property to add
	 * @param aAttributeString
	 *            attribute of property to add
	 * @param aValue
	 *            value index of property to add; -1 if none
	 * @return true if a new property was added, false if an existing one was
	 *         updated
	 */
	
	private boolean addOrUpdateProperty(
		String aAbsoluteRef,
		String aSimplePropName,
		int aPageIndex,
		char aValueSectionID,
		String aAttributeString,
		int aValue )
	{
		// Held outside the try so finally can release it whatever path is taken.
		byte[] hashCode = null;
		
		try
		{
			boolean addedNewProperty = true;
			int nameStringIndex;
			int propOffset = -1, attrOffset;
			int leafPageIndex;
			int propOffsetFromPage;
			PropertyReference.I absoluteRef = null;
			
			boolean usingAbsoluteRef;
			
			String propName = null;
			
			if( aAbsoluteRef != null )
			{
				usingAbsoluteRef = true;
				absoluteRef = PropertyReferencePoolImpl.get( aAbsoluteRef );
				// The leaf page is resolved from the absolute reference; aPageIndex is ignored on
				// this path.
				leafPageIndex = getLeafPageIndex( absoluteRef, false );
				propName = absoluteRef.getLastProperty( false, true );
				propOffset = getPropertyOffset( absoluteRef, false );
			}
			else
			{
				usingAbsoluteRef = false;
				leafPageIndex = aPageIndex;
				propName = aSimplePropName;
				propOffset = getPropertyOffset( aPageIndex, aSimplePropName );
			}
			
			propOffsetFromPage = getPropertyOffsetFromPage( leafPageIndex, propName, false );
			
			if( propOffset >= 0 )
			{ // update existing property
				attrOffset = getPropertyFieldIndex( propOffset, 'A' );
				// An entry without an attribute was allocated but never filled, so it is filled in
				// rather than updated.
				boolean updatingProperty = attrOffset >= 0;
				
				if( updatingProperty )
				{
					// remove old property value
					deletePropertyValue( leafPageIndex, propOffsetFromPage );
					
					setPropertyField( propOffset, 'V', aValue );
					
					int originalMessagesIndex = getPropertyFieldIndex( propOffset, 'M' );
					
					if( originalMessagesIndex != -1 )
					{
						deleteString( originalMessagesIndex );
						setPropertyField( propOffset, 'M', -1 );
					}
					
					updateAttribute( attrOffset, aValueSectionID, aAttributeString );
					
					addedNewProperty = false;
				}
				else
				{ // the property entry exists but has no attribute; fill in
				  // its {A, N, V, M} fields
					
					nameStringIndex = addString( propName );
					attrOffset = addAttribute( aValueSectionID, aAttributeString );
					
					// addString and addAttribute can grow the stream and move entries, so the
					// property offset is looked up again before its fields are written.
					if( usingAbsoluteRef )
					{
						propOffset = getPropertyOffset( absoluteRef, false );
					}
					else
					{
						propOffset = getPropertyOffset( aPageIndex, aSimplePropName );
					}
					
					setPropertyField( propOffset, 'N', nameStringIndex );
					setPropertyField( propOffset, 'V', aValue );
					setPropertyField( propOffset, 'M', -1 );
					setPropertyField( propOffset, 'A', attrOffset );
				}
			}
			else
			{ // add new property
				String leafPageRef = null;
				String subscript = null;
				int relativePageIndex = -1;
				
				if( usingAbsoluteRef )
				{
					subscript = absoluteRef.getLastSubscript();
				}
				
				// A reference that ends in a string subscript adds a property named by that
				// subscript to the page named without it; numeric or symbolic indexes are refused.
				if( subscript != null )
				{
					if( PropertyReferenceUtilities.isIndex( subscript ) ||
							PropertyReferenceUtilities.isSymbolic( subscript ) )
					{
						throw new PRRuntimeException( "addProperty does not accept reference ending in index" );
					}
					leafPageRef = absoluteRef.removeSubscript().toString();
					propName = subscript; // use the subscript as the name of
					// the property being added
				}
				else if( usingAbsoluteRef )
				{
					leafPageRef = absoluteRef.removeLastProperty().toString();
				}
				
				if( usingAbsoluteRef )
				{
					relativePageIndex = getReferencePageIndex( leafPageRef );
				}
				else
				{
					relativePageIndex = aPageIndex;
				}
				
				nameStringIndex = addString( propName );
				
				attrOffset = addAttribute( aValueSectionID, aAttributeString );
				
				int emptyEntryOffsetRelToThisPagesPropEntries = findReusablePropertyEntryOffset( relativePageIndex );
				
				// allocate a property entry
				if( emptyEntryOffsetRelToThisPagesPropEntries == -1 )
				{
					// No deleted slot can be reused, so the page grows by at least one entry.
					emptyEntryOffsetRelToThisPagesPropEntries = expandPageCapacity( relativePageIndex, 1 );
				}
				
				// find the offset of this page's property entries
				
				int absBeginOfPagesPropEntries = getFirstPropertyEntryOffset( relativePageIndex );
				
				// insert the new property keeping the property entries
				// within the page ordered by hash
				
				propOffset = binarySearchOnHashedReference( propName,
						absBeginOfPagesPropEntries,
						getNumPropEntries( relativePageIndex ),
						24,
						true );
				
				// A deleted entry at the slot is reused in place; only its old name string is
				// released so it does not stay in the string table.
				if( isDeletedPropertyEntry( propOffset ) )
				{
					deleteString( getPropertyFieldIndex( propOffset, 'N' ) );
				}
				else if( absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries < propOffset )
				{
					// The free entry lies before the insertion slot: shift each entry between them
					// down one slot, which frees the slot just before propOffset, hence the step
					// back of 24 below.
					for( int offset = absBeginOfPagesPropEntries +
						emptyEntryOffsetRelToThisPagesPropEntries; offset < propOffset; offset += 24 )
					{
						ByteArrayUtil.putByteArray(
							getByteStream(),
							offset,
							false,
							getByteStream(),
							offset + 24,
							24,
							getEnvAdapter() );
					}
					propOffset -= 24;
				}
				else if( absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries > propOffset )
				{
					// The free entry lies after the insertion slot: shift entries up one slot so
					// that propOffset itself becomes free.
					for( int offset = absBeginOfPagesPropEntries +
						emptyEntryOffsetRelToThisPagesPropEntries; offset > propOffset; offset -= 24 )
					{
						ByteArrayUtil.putByteArray(
							getByteStream(),
							offset,
							false,
							getByteStream(),
							offset - 24,
							24,
							getEnvAdapter() );
					}
				}
				
				hashCode = hash( propName, false, getEnvAdapter() );
				
				// The first 8 bytes of a property entry hold the name hash that the binary search
				// orders by; N, V, M and A follow at offsets 8, 12, 16 and 20, filling the 24-byte
				// entry.
				ByteArrayUtil.putByteArray( getByteStream(),
						propOffset,
						false,
						hashCode,
						8,
						getEnvAdapter() );
				
				setPropertyField( propOffset, 'N', nameStringIndex );
				setPropertyField( propOffset, 'V', aValue );
				setPropertyField( propOffset, 'A', attrOffset );
				setPropertyField( propOffset, 'M', -1 );
			}
			
			return addedNewProperty;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		finally
		{
			// The hash buffer goes back to the environment adapter only when the hash code map is
			// off, and it is released even when the update throws.
			if( !StorageStreamCommonImpl.gUseHashCodeMap )
			{
				getEnvAdapter().release( hashCode );
			}
		}
	}

	
	/**
	 * Find a deleted property entry of this page that can be reused. If there
	 * is none, return -1.
	 *
	 * @param aPageIndex
	 *            parent page index
	 * @return offset of the reusable entry from the page's first property
	 *         entry; -1 if no reusable entry
	 */
	
	private int findReusablePropertyEntryOffset(
		int aPageIndex )
	{
		try
		{
			int numProperties = getNumPropEntries( aPageIndex );
			int propOffset = 0;
			int absOffsetToFirstProperty = getFirstPropertyEntryOffset( aPageIndex );
			
			for( int i = 0; i < numProperties; i++ )
			{
				// Entries are 24 bytes apart; the result is relative to the first entry, so 0
				// means the first slot.
				if( isDeletedPropertyEntry( absOffsetToFirstProperty + propOffset ) )
				{
					return propOffset;
				}
				
				propOffset += 24;
			}
			
			return -1;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Set a value of one of this property's fields. Used to update a value
	 * after it's added.
	 *
	 * @param aPropertyOffset
	 *            offset to property index entry in the index section
	 * @param aFieldCode
	 *            one-character field code from among the fields defined for
	 *            PROPERTY section
	 * @param aValue
	 *            new value of the given field
	 */
	
	private void setPropertyField(
		int aPropertyOffset,
		char aFieldCode,
		int aValue )
	{
		try
		{
			int fieldOffset;
			
			switch( aFieldCode )
			{
			case 'N':
				fieldOffset = 8;
				break;
			case 'V':
				fieldOffset = 12;
				break;
			case 'M':
				fieldOffset = 16;
				break;
			case 'A':
				fieldOffset = 20;
				break;
			default:
				throw new PRRuntimeException( "unknown field code: " + aFieldCode );
			}
			
			ByteArrayUtil.putInt( getByteStream(),
					aPropertyOffset + fieldOffset,
					false,
					aValue,
					getEnvAdapter() );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Expand this page's property capacity, either in place from an abutting
	 * empty entry or by relocating the page entry. Caller must update property
	 * entries.
	 *
	 * @param aPageIndex
	 *            numeric index of the page; that is the index part of the
	 *            "page offset"
	 * @param aNumNewProperties
	 *            number of properties to add
	 * @return offset of the first new property entry from the page's first
	 *         property entry
	 */
	
	private int expandPageCapacity(
		int aPageIndex,
		int aNumNewProperties )
	{
		try
		{
			// A negative page entry offset means the page is unused, so it cannot be expanded.
			if( getPageEntryOffset( aPageIndex ) < 0 )
			{
				throw new InvalidParameterException( "aPageIndex",
					getClass().getName(),
					"expandPageCapacity(int, int)",
					"page index cannot be negative" );
			}
			
			int numPropEntries = getNumPropEntries( aPageIndex );
			
			// always expand the property section by at least half the size of
			// the extant set of properties
			
			aNumNewProperties = Math.max( aNumNewProperties, numPropEntries / 2 );
			
			int bytesNeeded = aNumNewProperties * 24;
			int abuttingEntryIndex = findAbuttingPageEntry( aPageIndex );
			
			if( abuttingEntryIndex >= 0 )
			{ // page is abutted by another entry
				
				boolean mustRelocate = true;
				int abuttingEntryOffset = getPageEntryOffset( abuttingEntryIndex );
				
				// A negative page entry offset marks an unused entry; its absolute value is where
				// the free block starts.
				if( abuttingEntryOffset < 0 )
				{ // page is abutted by an empty entry; expand if there's room
					
					abuttingEntryOffset = Math.abs( abuttingEntryOffset );
					
					// is abutting entry big enough?
					// YES: get more capacity from abutting entry
					// NO: move
					
					int emptyEntrySize = ByteArrayUtil.getInt( getByteStream(), getSectionEntriesOffset( 'P' ) +
							abuttingEntryOffset );
					
					if( emptyEntrySize >= bytesNeeded )
					{ // expand this page and write a new empty entry after this
						// page
						
						mustRelocate = false;
						
						// The page grows in place into the abutting free block, and what remains
						// of the block is written back as a smaller unused entry.
						writeUnusedPageEntry( abuttingEntryIndex, (abuttingEntryOffset + bytesNeeded),
								(emptyEntrySize - bytesNeeded) );
					}
				}
				
				if( mustRelocate )
				{ // must relocate: can't expand page
					
					int emptyPageIndex = findEmptyIndex( 'P' );
					
					if( emptyPageIndex == -1 )
					{
						emptyPageIndex = expandCapacity( 'P', 0, -1 ); // expand
						// page
						// index
					}
					
					int pageSize = getPageEntrySize( aPageIndex );
					// A free block of the full new size is tried first; only when none fits is the
					// page section grown and the new page appended at its end.
					int newPageOffset = reusePageEntry( (pageSize + bytesNeeded) );
					
					if( newPageOffset == -1 )
					{
						ensureCapacity( 'P', (pageSize + bytesNeeded) );
						newPageOffset = getSectionEntriesSize( 'P' );
						changeSectionSize( 'P', (pageSize + bytesNeeded) );
					}
					
					// copy old page entry to new one
					
					int oldPageOffset = getPageEntryOffset( aPageIndex );
					
					ByteArrayUtil.putByteArray( getByteStream(),
							(getSectionEntriesOffset( 'P' ) +
								newPageOffset),
							false,
							getByteStream(),
							(getSectionEntriesOffset( 'P' ) +
								oldPageOffset),
							pageSize,
							getEnvAdapter() );
					
					setPageEntryOffset( aPageIndex, newPageOffset );
					// The old page location becomes an unused entry, reachable through the free
					// page index, so reusePageEntry can hand it out later.
					writeUnusedPageEntry( emptyPageIndex, oldPageOffset, pageSize );
				}
			}
			else
			{
				// With no abutting entry the page is taken to end the section, so the section
				// simply grows by bytesNeeded.
				if( !enoughRoomInSection( 'P', bytesNeeded ) )
				{
					expandCapacity( 'P', bytesNeeded, aPageIndex );
				}
				
				changeSectionSize( 'P', bytesNeeded );
			}
			
			// offset of the first new property entry
			
			int firstNewEntryOffset = getPageEntrySize( aPageIndex ) - 9;
			
			initializePropertyEntries( aPageIndex, firstNewEntryOffset, aNumNewProperties );
			
			int newPropTotal = numPropEntries + aNumNewProperties;
			setPageField( aPageIndex, 'C', newPropTotal );
			
			UpdateableDirectStreamFactory.logPageExpansion( newPropTotal );
			
			return firstNewEntryOffset;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	
	/**
	 * Try to find an existing, unused entry of at least the given size. Writes
	 * the rest of the reused entry back as a new "unused" page entry.
	 *
	 * @param aRequiredSize
	 *            size of needed free entry
	 * @return offset to reusable entry; -1 if no reusable entry found
	 */
	
	private int reusePageEntry(
		int aRequiredSize )
	{
		for( int i = 0; i < getSectionNumIndexes( 'P' ); i++ )
		{
			try
			{
				int emptyEntryOffset = getPageEntryOffset( i );
				
				// Offsets of -1 and above count as in use; only offsets below -1 mark free blocks.
				if( emptyEntryOffset >= -1 )
				{
					continue; // entry is being used
				}
				
				emptyEntryOffset = Math.abs( emptyEntryOffset );
				
				int absoluteEntryOffset = getSectionEntriesOffset( 'P' ) +
					emptyEntryOffset;
				
				int emptyEntrySize = ByteArrayUtil.getInt( getByteStream(), absoluteEntryOffset );
				
				if( emptyEntrySize < aRequiredSize )
				{
					continue; // entry isn't big enough
				}
				
				// The front of the free block is handed out and the remainder, which may be zero
				// bytes, stays as an unused entry.
				writeUnusedPageEntry( i, (emptyEntryOffset + aRequiredSize), (emptyEntrySize - aRequiredSize) );
				
				return emptyEntryOffset;
			}
			catch( BadStreamDataException e )
			{
				throw new PRRuntimeException( e );
			}
		}
		
		return -1;
	}


  /**
   * This algorithm will defrag the binary stream by iterating over all the sections and writing
   * the section and all it's indexes to the new byte array.
   */
  void defragmentStream() {
    try {
      // assume the worst case. The new byte buffer will be the size of all the used bits in the
      // old byte array.
      int reqSize = getBytesInUseCount();
      byte[] defragBuffer = ByteArrayFactory.acquire(reqSize);

      // copy the marker and write the version number
      int curStreamPointer = 0;

      // The first 4 bytes are copied unchanged. The header then holds a 4 byte int and 25 reserved
      // bytes before the section data begins.
      System.arraycopy(getByteStream(), curStreamPointer, defragBuffer, curStreamPointer, 4);
      curStreamPointer += 4;

      ByteArrayUtil.putInt(defragBuffer, curStreamPointer, false, 5, getEnvAdapter());

      curStreamPointer += 4;
      // skip reserved bytes
      curStreamPointer += 25;

      // Defrag the Page Section and create the Page Section Header
      int pageSecHeaderOffset = curStreamPointer;
      // Each section records its start offset in a section table entry. The length and index count
      // in its 8 byte header are filled in once the section has been written.
      writeSectionTableEntry(defragBuffer, 0, 'P', curStreamPointer);

      // set up the index and entry cursors for the page section
      int numPageIndices = getNumberOfUsedIndexesInSection('P');
      int pageIndexBeginOffset = pageSecHeaderOffset + 8;
      // Page instances follow the 8 byte header and one 4 byte index per page. Page offsets are
      // stored relative to where the instances begin.
      int pageInstanceBeginOffset = pageIndexBeginOffset + numPageIndices * 4;
      int pageInstanceCurrentOffset = pageInstanceBeginOffset;

      int pageIndexOffset;
      int pageInstanceLength;
      int curPageIndexOffset = pageIndexBeginOffset;

      for (int index = 0; index < numPageIndices; ++index) {
        // read the pageIndex
        try {
          pageIndexOffset = getPageOffset(index);
        } catch (BadStreamDataException ex) {
          throw new PRRuntimeException(ex);
        }

        // A negative offset marks an empty or recycled slot. Its index is kept as -1 so that page
        // indexes stay stable.
        if (pageIndexOffset >= 0) {
          // if the index isn't -1/empty then copy the page
          pageInstanceLength =
              defragmentPage(pageIndexOffset, defragBuffer, pageInstanceCurrentOffset);

          // update the page index
          ByteArrayUtil.putInt(defragBuffer, curPageIndexOffset, false,
              pageInstanceCurrentOffset - pageInstanceBeginOffset, getEnvAdapter());

          // move current page offset forward
          pageInstanceCurrentOffset += pageInstanceLength;
        } else {
          ByteArrayUtil.putInt(defragBuffer, curPageIndexOffset, false, -1, getEnvAdapter());
        }

        curPageIndexOffset += 4;
      }

      // Update the pageSection length and number valid indexes
      curStreamPointer = pageInstanceCurrentOffset;
      // The section length is measured from the start of the 8 byte header to the end of the last
      // copied instance.
      ByteArrayUtil.putInt(defragBuffer, pageSecHeaderOffset, false, curStreamPointer
          - pageSecHeaderOffset, getEnvAdapter());
      ByteArrayUtil.putInt(defragBuffer, pageSecHeaderOffset + 4, false, numPageIndices, getEnvAdapter());

      // Calculate the size of the attribute section
      int attrSectionHeader = curStreamPointer;

      writeSectionTableEntry(defragBuffer, 1, 'A', attrSectionHeader);

      int lastValidAttrEntry = 0;
      int numAttrIndices = getSectionNumIndexes('A');
      // Attribute index entries are 5 bytes each, so the scan starts at the last entry and walks
      // backwards to find the highest entry whose section ID is not ' '.
      int undeletedAttrIndexOffset = (numAttrIndices - 1) * 5;

      for (int i = numAttrIndices; i > 0; --i) {
        if (getAttributeSectionID(undeletedAttrIndexOffset) != ' ') {
          lastValidAttrEntry = i;

          break;
        }

        undeletedAttrIndexOffset -= 5;
      }

      // The attribute section is an 8 byte header (length, index count) plus 5 bytes per kept
      // entry. For example, with 3 kept entries its length is 8 + 15 = 23 bytes.
      int attrSectionLength =
          8 + lastValidAttrEntry * 5;

      ByteArrayUtil.putInt(defragBuffer, attrSectionHeader, false, attrSectionLength, getEnvAdapter());
      ByteArrayUtil.putInt(defragBuffer, attrSectionHeader + 4, false, lastValidAttrEntry, getEnvAdapter());
      // The attribute entries are copied unchanged and stop after the last kept entry.
      ByteArrayUtil.putByteArray(defragBuffer, attrSectionHeader + 8, false,
          getByteStream(), getSectionEntriesOffset('A'), attrSectionLength
              - 8, getEnvAdapter());

      // point current offset past attribute section
      pageInstanceCurrentOffset += attrSectionLength;

      // defrag string section
      int stringSecBeginOffset = pageInstanceCurrentOffset;

      writeSectionTableEntry(defragBuffer, 2, 'S', stringSecBeginOffset);

      // set up the index and entry cursors for the string section
      numPageIndices = getNumberOfUsedIndexesInSection('S');
      pageIndexBeginOffset = stringSecBeginOffset + 8;
      pageInstanceBeginOffset = pageIndexBeginOffset + numPageIndices * 4;
      pageInstanceCurrentOffset = pageInstanceBeginOffset;
      curPageIndexOffset = pageIndexBeginOffset;

      for (int index = 0; index < numPageIndices; ++index) {
        // read the string offset
        int stringOffset = getStringOffset(index);

        if (stringOffset >= 0) {
          // write the new string offset
          ByteArrayUtil.putInt(defragBuffer, curPageIndexOffset, false, pageInstanceCurrentOffset
              - pageInstanceBeginOffset, getEnvAdapter());

          // A string entry starts with a 4 byte length that may be negative, so the absolute value
          // is taken and the 4 byte prefix is added back. A stored length of -10 copies 14 bytes.
          int stringLength = Math.abs(ByteArrayUtil.getInt(getByteStream(), stringOffset)) + 4;

          ByteArrayUtil.putByteArray(defragBuffer, pageInstanceCurrentOffset, false,
              getByteStream(), stringOffset, stringLength, getEnvAdapter());

          pageInstanceCurrentOffset += stringLength;
        } else {
          ByteArrayUtil.putInt(defragBuffer, curPageIndexOffset, false, -1, getEnvAdapter());
        }

        curPageIndexOffset += 4;
      }

      // Update the string section length and number valid indexes
      curStreamPointer = pageInstanceCurrentOffset;
      ByteArrayUtil.putInt(defragBuffer, stringSecBeginOffset, false, curStreamPointer
          - stringSecBeginOffset, getEnvAdapter());
      ByteArrayUtil.putInt(defragBuffer, stringSecBeginOffset + 4, false, numPageIndices, getEnvAdapter());

      // copy the reference section. There is no defrag that can be performed, this section can
      // only have it's total size adjusted.
      int refSecBeginOffset = pageInstanceCurrentOffset;
      writeSectionTableEntry(defragBuffer, 3, 'R', refSecBeginOffset);

      // The reference section is copied as one block. Its internal offsets do not depend on where
      // the section sits.
      int refSectionSize = getSectionSize('R');
      ByteArrayUtil.putByteArray(defragBuffer, refSecBeginOffset, false, getByteStream(),
          getSectionBeginOffset('R'), refSectionSize, getEnvAdapter());

      curStreamPointer = refSecBeginOffset + refSectionSize;

      // defrag page list section
      int pageListBeginOffset = curStreamPointer;

      writeSectionTableEntry(defragBuffer, 4, 'L',
          pageListBeginOffset);

      // set up the index and entry cursors for the page list section
      numPageIndices = getNumberOfUsedIndexesInSection('L');
      pageIndexBeginOffset = pageListBeginOffset + 8;
      pageInstanceBeginOffset = pageIndexBeginOffset + numPageIndices * 4;
      pageInstanceCurrentOffset = pageInstanceBeginOffset;
      curPageIndexOffset = pageIndexBeginOffset;

      for (int index = 0; index < numPageIndices; ++index) {
        // read the pagelist offset
        int pageListOffset = getPageListOffset(index);

        if (pageListOffset >= 0) {
          // figure out how large the pageListEntry is: a count followed by 8 bytes per page
          int pageCount = ByteArrayUtil.getInt(getByteStream(), pageListOffset);
          // A page list entry is a 4 byte count followed by 8 bytes per page. For example, 3 pages
          // give 4 + 24 = 28 bytes.
          int pageListEntryLength =
              4 + pageCount * 8;

          // write the new pagelist offset
          ByteArrayUtil.putInt(defragBuffer, curPageIndexOffset, false, pageInstanceCurrentOffset
              - pageInstanceBeginOffset, getEnvAdapter());

          // write the new pagelist
          ByteArrayUtil.putByteArray(defragBuffer, pageInstanceCurrentOffset, false,
              getByteStream(), pageListOffset, pageListEntryLength, getEnvAdapter());

          pageInstanceCurrentOffset += pageListEntryLength;
        } else {
          ByteArrayUtil.putInt(defragBuffer, curPageIndexOffset, false, -1, getEnvAdapter());
        }

        curPageIndexOffset += 4;
      }

      // Update the pagelist section length and number valid indexes
      curStreamPointer = pageInstanceCurrentOffset;
      ByteArrayUtil.putInt(defragBuffer, pageListBeginOffset, false, curStreamPointer
          - pageListBeginOffset, getEnvAdapter());
      ByteArrayUtil.putInt(defragBuffer, pageListBeginOffset + 4, false, numPageIndices, getEnvAdapter());

      // now reset the internals to point to the new byte array
      if (!mSharedBuffer) {
        ByteArrayFactory.release(getByteStream());
      }

      initByteStream(defragBuffer);

      // The new buffer belongs to this stream alone, so it must not be treated as shared or
      // released as shared on the next defragment.
      mSharedBuffer = false;
      // Cached string positions point into the old buffer and are reset after the rebuild.
      mLastEmptyStringIndex = -1;

      try {
        // Section offsets are computed again from the rebuilt bytes, so the cached positions match
        // the new layout before the length is set.
        calculateSectionInfo();
      } catch (BadStreamDataException ex) {
        throw new InvalidParameterException("this", UpdateableDirectStream.class.getName(),
            "defragmentStream", "Bad stream data", ex);
      }

      // The stream length is one past the last byte of the page list section, because that section
      // is written last.
      setLength(getSectionEndOffset('L') + 1);

      UpdateableDirectStreamFactory.logStreamDefragmentation();
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  /**
   * This copies one page into the new buffer: a 5 byte header, a 4 byte property count, and then
   * only the 24 byte property records that are not deleted. It returns the number of bytes
   * written.
   */
  private int defragmentPage(int pageIndexOffset, byte[] defragBuffer,
    int defragBufferOffset) {
    int offset = pageIndexOffset;
    int curDefragBufferOffset = defragBufferOffset;

    try {
      // copy the page header
      ByteArrayUtil.putByteArray(defragBuffer, curDefragBufferOffset, false, getByteStream(),
          offset, 5, getEnvAdapter());

      offset += 5;
      curDefragBufferOffset += 5;

      // The source count includes deleted records, so the read offset advances over all of them.
      // The count written out is patched afterwards to the number actually kept.
      int numPropertyRecords = ByteArrayUtil.getInt(getByteStream(), offset);
      int numUndeletedPropertyRecords = 0;
      int propertyCountOffset = curDefragBufferOffset;

      curDefragBufferOffset += 4;
      offset += 4;

      for (int index = 0; index < numPropertyRecords; ++index) {
        // only undeleted properties should be copied to the defrag buffer
        if (!isDeletedPropertyEntry(offset)) {
          ByteArrayUtil.putByteArray(defragBuffer, curDefragBufferOffset, false,
              getByteStream(), offset, 24, getEnvAdapter());

          curDefragBufferOffset += 24;

          numUndeletedPropertyRecords++;
        }

        offset += 24;
      }

      // write out the number of undeleted property records in the page
      ByteArrayUtil.putInt(defragBuffer, propertyCountOffset, false,
          numUndeletedPropertyRecords, getEnvAdapter());

      // return the size of the page
      return curDefragBufferOffset - defragBufferOffset;
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  /**
   * This returns one more than the highest index with a non-negative value, or 0 when every index
   * is empty. It scans backwards from the 4 bytes before the entries area, where the last index
   * sits.
   */
  private int getNumberOfUsedIndexesInSection(char section) {
    try {
      int numIndices = getSectionNumIndexes(section);
      int index = getSectionEntriesOffset(section) - 4;

      // search from the back to the front for the last used index
      for (int i = numIndices - 1; i >= 0; --i) {
        int value = ByteArrayUtil.getInt(getByteStream(), index);

        if (value >= 0) {
          return i + 1;
        }

        index -= 4;
      }

      return 0;
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  /**
   * Return a copy of the underlying array in an unadorned byte[] format.
   */
  @Override
  public byte[] getByteArray() {
    // The copy is trimmed to the logical length, because the backing buffer may be larger than the
    // stream.
    byte[] copy = new byte[getLength()];

    System.arraycopy(getByteStream(), 0, copy, 0, getLength());

    return copy;
  }


  /**
   * Writes a recycled page entry to the stream.
   * 
   * @param pageIndex the page index
   * @param newOffset the offset at which to write the unused entry
   * @param newSize the size of the recycled page
   */
  private void writeUnusedPageEntry(int pageIndex, int newOffset, int newSize) {
    if (pageIndex < 0) {
      throw new InvalidParameterException("aPageIndex",
          UpdateableDirectStream.class.getName(), "writeUnusedPageEntry()",
          "must be a valid index");
    }

    try {
      int actualNewOffset = newOffset;
      int actualNewSize = newSize;

      // Offsets 0 and 1 cannot be used, since the offset is stored negated to mark an unused entry
      // and -0 cannot be told apart. The entry is moved to offset 2 and shrunk by the bytes it
      // skipped.
      if ((newOffset == 0) || (newOffset == 1)) {
        // offsets of 0 or 1 are not used; move the entry to offset 2 and shrink it accordingly
        actualNewSize -= (2 - newOffset);
        actualNewOffset = 2;
      }

      // only entries large enough to hold the 9 byte unused entry header are recorded
      if (actualNewSize >= 9) {
        // The free size is written at the start of the recycled space so it can be found again.
        // The index stores the negated offset to mark the page as unused.
        ByteArrayUtil.putInt(getByteStream(), getSectionEntriesOffset('P') + actualNewOffset,
            false, actualNewSize, getEnvAdapter());
      } else {
        // A fragment that is too small to describe itself is given up, and the index becomes -1.
        actualNewOffset = -1;
      }

      // finally write the new pageEntry's location
      setPageEntryOffset(pageIndex, (actualNewOffset == -1) ? -1 : -(actualNewOffset));
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  private void setPageEntryOffset(int index, int newOffset) {
    try {
      int numIndexes = getPageSectionNumIndexes();

      if (index >= numIndexes) {
        throw new PRRuntimeException("attempt to retrieve page at index " + index
            + " when list contains only " + numIndexes);
      }

      if (index < 0) {
        throw new PRRuntimeException("cannot set entry offset for page index of -1");
      }

      // index entries follow the 8 byte section header
      ByteArrayUtil.putInt(getByteStream(), getPageSectionOffset() + 8 + index * 4, false,
          newOffset, getEnvAdapter());
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  /**
   * Finds the page entry that immediately follows the page at the supplied index, if any.
   * 
   * @param pageIndex the index of the page entry to find following entry for
   * 
   * @return the page index of the entry following the entry at the supplied page index, -1 if the
   *         supplied page is the last page in the section.
   */
  private int findAbuttingPageEntry(int pageIndex) {
    try {
      int pageEntryOffset = getPageEntryOffset(pageIndex);
      int pageEntrySize = getPageEntrySize(pageIndex);
      int followingPageEntryOffset = pageEntryOffset + pageEntrySize;

      // if the page is the last page in the section then there isn't one following.
      if (getSectionEntriesSize('P') == followingPageEntryOffset) {
        return -1;
      }

      int followingPageEntryIndex = -1;
      int followingPageEntryOffset_min = Integer.MAX_VALUE;

      // Free slots are stored as negative offsets, so absolute values are compared. If no entry
      // starts exactly at the end of the page, the nearest entry starting after it is returned.
      for (int i = 0; i < getSectionNumIndexes('P'); i++) {
        int currPageEntryOffset = getPageEntryOffset(i);

        if (currPageEntryOffset != -1) {
          int currAbsPageEntryOffset = Math.abs(currPageEntryOffset);

          if (currAbsPageEntryOffset == followingPageEntryOffset) {
            // found the immediately abutting entry
            return i;
          } else if ((currAbsPageEntryOffset > followingPageEntryOffset)
              && (currAbsPageEntryOffset < followingPageEntryOffset_min)) {
            followingPageEntryIndex = i;
            followingPageEntryOffset_min = currAbsPageEntryOffset;
          }
        }
      }

      return followingPageEntryIndex;
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  /**
   * Clears the messages on the page at the supplied index and, if requested, the messages of its
   * properties, list entries and nested pages.
   */
  void clearMessagesOnPage(int pageIndex, boolean pageOnly, boolean clearNestedMessages) {
    try {
      int numProps;
      int msgsIndex;
      int originalMessagesIndex;
      String origAttrStr;
      int valueIndex;
      int numEntries;
      char valueSecType;
      // The shared buffer is copied before any write, so another stream reading the same bytes
      // never sees these changes.
      copyBufferIfShared();
      msgsIndex = getPageMessagesIndex(pageIndex);

      if (msgsIndex != -1) {
        // erase the page messages offset from the string section
        deleteString(msgsIndex);

        // reset the page messages offset in the page entry
        setPageField(pageIndex, 'M', -1);
      }

      // unless only the page messages are cleared, reset the page status to 'Y'
      if (!pageOnly) {
        // 89 is the character 'Y'.
        setPageField(pageIndex, 'S', 89);
      }

      if (!clearNestedMessages) {
        return;
      }

      // locate number of properties entry and property records for this parent page
      numProps = getNumProperties(pageIndex);

      if (numProps <= 0) {
        return;
      }

      // walk through the property entries of the page
      int entryOffset = getFirstPropertyEntryOffset(pageIndex);
      int propOffsetFromPage = 0;

      // loop through all propertyEntries
      numEntries = getNumPropEntries(pageIndex);

      for (int j = 0; j < numEntries; j++) {
        // Deleted records still take up 24 bytes, so the offset must advance past them.
        if (isDeletedPropertyEntry(entryOffset + propOffsetFromPage)) {
          // skip deleted entries.
          propOffsetFromPage += 24;

          continue;
        }

        if (!pageOnly) {
          originalMessagesIndex = getPropertyFieldIndex(entryOffset + propOffsetFromPage, 'M');

          if (originalMessagesIndex != -1) {
            origAttrStr = getPropertyAttributeString(entryOffset + propOffsetFromPage);

            // properties with the @X attribute keep their messages
            if (!PropertyInfoBase.isAttributePresent(origAttrStr, "@X")) {
              deleteString(originalMessagesIndex);
              
              // erase the property messages offset field
              setPropertyField(entryOffset + propOffsetFromPage, 'M', -1);

              // remove any @E attribute from the property
              removeErrorFromPropertyAttribute(pageIndex, propOffsetFromPage);

              // offsets may have changed, re-calculate
              entryOffset = getFirstPropertyEntryOffset(pageIndex);
            }
          }
        }

        // if the property is a page or a list of pages, recurse.
        valueIndex = getPropertyValueIndex(entryOffset + propOffsetFromPage);

        if (valueIndex < 0) {
          // the property has no value that is accessed by index
          propOffsetFromPage += 24;

          continue;
        }

        valueSecType = getPropertySectionID(entryOffset + propOffsetFromPage);

        if (valueSecType == 'P') {
          // erase the messages on the page value we just encountered
          clearMessagesOnPage(valueIndex, pageOnly, true);

          // offsets may have changed, recalculate
          entryOffset = getFirstPropertyEntryOffset(pageIndex);
        } else if (valueSecType == 'L') {
          // the property is a list of pages: clear each entry and recurse
          int pageListOffset = getPageListOffset(valueIndex);

          // The list size is read on every pass because recursion may change the stream.
          for (int k = 0; k < getPageListSize(pageListOffset); k++) {
            int currPageEntryOffset = getPageListEntryOffset(pageListOffset, k);

            if (!pageOnly) {
              // erase the messages offset from the pageListEntry
              int listEntryMessagesIndex = getListEntryMessagesIndex(currPageEntryOffset);

              if (listEntryMessagesIndex != -1) {
                deleteString(listEntryMessagesIndex);

                // erase the pageListEntry messages field
                ByteArrayUtil.putInt(getByteStream(), currPageEntryOffset
                    + 4, false, -1, getEnvAdapter());
              }
            }

            // get the page index and recurse on that page.
            int listEntryPageIndex = getListEntryValueIndex(currPageEntryOffset);

            if (listEntryPageIndex >= 0) {
              clearMessagesOnPage(listEntryPageIndex, pageOnly, true);

              // offsets may have changed, re-calculate
              entryOffset = getFirstPropertyEntryOffset(pageIndex);
            }
          }
        } else if (valueSecType == 'S') {
          // string list entries are only cleared when not clearing page messages only
          if (!pageOnly) {
            int stringIndex = valueIndex;

            // Only binary strings can hold a string list, so plain string values are skipped.
            if (isStringBinary(stringIndex)) {
              String propertyAttributeString =
                  getPropertyAttributeString(entryOffset + propOffsetFromPage);

              if (isStringList(propertyAttributeString)) {
                int stringOffset = getStringOffset(stringIndex);

                for (int k = 0; k < getStringListSize(stringOffset); k++) {
                  int currStringListEntryOffset = getStringListEntryOffset(stringOffset, k);

                  // erase the messages offset from the string list entry
                  int listEntryMessagesIndex =
                      getListEntryMessagesIndex(currStringListEntryOffset);

                  if (listEntryMessagesIndex != -1) {
                    deleteString(listEntryMessagesIndex);

                    // erase the string list entry messages field
                    ByteArrayUtil.putInt(getByteStream(), currStringListEntryOffset
                        + 4, false, -1, getEnvAdapter());
                  }
                }
              }
            }
          }
        }

        propOffsetFromPage += 24;
      }
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  /**
   * Clears the messages of the referenced property or list element and of the pages it holds.
   */
  void clearMessagesOnProperty(String frPropertyName) {
    try {
      int propOffsetFromPage;
      int absBeginPropsOffset;
      int msgsIndex;
      int valueIndex;
      char valueSecType;
      copyBufferIfShared();

      PropertyReference.I absPropertyRef = PropertyReferencePoolImpl.get(frPropertyName);
      String propertyNameFromAbsRef;

      int leafPageIndex = getLeafPageIndex(absPropertyRef, false);

      // -1 means the page on the property path does not exist, so there is nothing to clear.
      if (leafPageIndex == -1) {
        return;
      }

      // a subscript on the last property may reference a single list element
      String finalSubscript =
          PropertyReferenceUtilities.getSubscriptOfLastProperty(frPropertyName, getEnvAdapter());
      boolean isClearingListElement = false;

      // A group subscript cannot be resolved to a symbolic name, so the last property name is
      // taken without it.
      if (PropertyReferenceImpl.isValidGroupSubscript(finalSubscript)) {
        // group subscript does not indicate a property ref with a valid symbolic name
        propertyNameFromAbsRef = absPropertyRef.getLastProperty(false, true);
      } else {
        propertyNameFromAbsRef = absPropertyRef.getLastProperty();
      }

      propOffsetFromPage =
          getPropertyOffsetFromPage(leafPageIndex, propertyNameFromAbsRef, false);

      if (propOffsetFromPage == -1) {
        // then the property doesn't exist on the page
        return;
      }

      absBeginPropsOffset = getFirstPropertyEntryOffset(leafPageIndex);

      char propSecType = getPropertySectionID(propOffsetFromPage + absBeginPropsOffset);
      int listEntryOffset = -1;

      boolean isListModification = false;

      if ((propSecType == 'S') || (propSecType == 'L')) {
        // Only an index or symbolic subscript on a string or page list targets a single element.
        // Other subscripts clear the whole property.
        if ((finalSubscript != null)
            && (PropertyReferenceUtilities.isIndex(finalSubscript) || PropertyReferenceUtilities.isSymbolic(finalSubscript))) {
          isClearingListElement = true;
          isListModification = true;

          // locate the list element from the subscript
          listEntryOffset = getListElementOffsetUsingSubscript(finalSubscript,
              (propOffsetFromPage + absBeginPropsOffset));
        }
      }

      if (isListModification) {
        if (listEntryOffset == -1) {
          // no such list element
          msgsIndex = -1;
        } else {
          msgsIndex = getListEntryMessagesIndex(listEntryOffset);
        }
      } else {
        // the property messages offset into the string section
        msgsIndex = getPropertyFieldIndex(propOffsetFromPage + absBeginPropsOffset, 'M');
      }

      // delete the messages string and null out the field entry's offset
      if (msgsIndex != -1) {
        deleteString(msgsIndex);

        // A non-negative list entry offset means the messages belong to that element and not to
        // the property field.
        if (listEntryOffset < 0) {
          setPropertyField(propOffsetFromPage + absBeginPropsOffset, 'M', -1);
        } else {
          setListEntryMessages(listEntryOffset, -1);
        }
      }

      if (isClearingListElement) {
        if (isListModification) {
          // for an element of a page list, also clear the messages on its page
          if (propSecType == 'L') {
            if (listEntryOffset != -1) {
              valueIndex = getListEntryValueIndex(listEntryOffset);

              if (valueIndex >= 0) {
                clearMessagesOnPage(valueIndex, false, true);
              }
            }
          }
        }

        // When a single element is cleared, the property's @E attribute and the other elements are
        // left as they are.
        return;
      }

      // remove any @E attribute from the property
      removeErrorFromPropertyAttribute(leafPageIndex, propOffsetFromPage);

      // offsets may have changed, re-calc
      absBeginPropsOffset = getFirstPropertyEntryOffset(leafPageIndex);

      // get the property value type and index, recurse if it's a sub-page
      valueIndex =
          getPropertyValueIndex(propOffsetFromPage + absBeginPropsOffset);

      if (valueIndex >= 0) {
        valueSecType = getPropertySectionID(propOffsetFromPage + absBeginPropsOffset);

        if (valueSecType == 'P') {
          clearMessagesOnPage(valueIndex, false, true);
        } else if (valueSecType == 'L') {
          // If the property is a list of page references then recurse
          int pageListOffset = getPageListOffset(valueIndex);

          for (int k = 0; k < getPageListSize(pageListOffset); k++) {
            int currPageEntryOffset = getPageListEntryOffset(pageListOffset, k);

            // erase the messages offset from the pageListEntry
            int listEntryMessagesIndex = getListEntryMessagesIndex(currPageEntryOffset);

            if (listEntryMessagesIndex != -1) {
              deleteString(listEntryMessagesIndex);
              setListEntryMessages(currPageEntryOffset, -1);
            }

            // get the page index and recurse on that page
            int listEntryPageIndex = getListEntryValueIndex(currPageEntryOffset);

            if (listEntryPageIndex >= 0) {
              clearMessagesOnPage(listEntryPageIndex, false, true);
            }
          }
        } else if (valueSecType == 'S') {
          String propertyAttributeString =
              getPropertyAttributeString(propOffsetFromPage + absBeginPropsOffset);

          if (isStringList(propertyAttributeString)) {
            // the property is a string list: clear the messages of each entry
            int stringOffset = getStringOffset(valueIndex);

            for (int k = 0; k < getStringListSize(stringOffset); k++) {
              int currStringListEntryOffset = getStringListEntryOffset(stringOffset, k);

              // erase the messages offset from the string list entry
              int listEntryMessagesIndex = getListEntryMessagesIndex(currStringListEntryOffset);

              if (listEntryMessagesIndex != -1) {
                deleteString(listEntryMessagesIndex);
                setListEntryMessages(currStringListEntryOffset, -1);
              }
            }
          }
        }
      }
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


  // remove any @E attribute from the property on the page in the stream
  private void removeErrorFromPropertyAttribute(int pageIndex, int propOffsetFromPage) {
    try {
      int absBeginPropsOffset = getFirstPropertyEntryOffset(pageIndex);
      String origAttrStr = getPropertyAttributeString(absBeginPropsOffset + propOffsetFromPage);
      // The attribute string is rewritten only when @E was actually present, which avoids an
      // update when nothing changed.
      String newAttrStr = PropertyInfoBase.removeAttribute(origAttrStr, "@E");

      if (!(origAttrStr.equals(newAttrStr))) {
        int origAttrIndex = getPropertyFieldIndex(absBeginPropsOffset + propOffsetFromPage, 'A');

        // update the attribute string
        updateAttribute(origAttrIndex,
            getPropertySectionID(absBeginPropsOffset + propOffsetFromPage), newAttrStr);
      }
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException(ex);
    }
  }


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
            }
            if (listIndex < 0 || listIndex >= listSize) {
                return -1;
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
