package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Edits a DirectStream byte buffer in place. In each section's index, -1 marks an unused index, a
 * value below -1 is the negated offset of an unused entry, and 0 or more is the offset of a live
 * entry.
 */
public final class UpdateableDirectStream extends DirectStream {
    /**
     * This is the last string index found empty. Scans start just after it and wrap around, so
     * repeated adds don't rescan the front of the index.
     */
    private int mLastEmptyStringIndex;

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

}
