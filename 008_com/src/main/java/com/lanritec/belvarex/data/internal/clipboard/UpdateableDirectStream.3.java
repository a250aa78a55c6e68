package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * A direct stream that can be edited in place, growing its byte buffer or moving single sections
 * when an edit needs more room. Section IDs are single chars, with ' ' meaning no section. Before
 * any write, a buffer shared with another stream is first copied into a private one.
 */
public final class UpdateableDirectStream extends DirectStream
{
    /**
     * Reset to -1 whenever the buffer is rebuilt, because any index it held refers to the old
     * layout.
     */
    private int mLastEmptyStringIndex;
    /**
     * When true the byte stream belongs to someone else, so it must be copied before writing and
     * must never be handed back to ByteArrayFactory.
     */
    private boolean mSharedBuffer = false;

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

}
