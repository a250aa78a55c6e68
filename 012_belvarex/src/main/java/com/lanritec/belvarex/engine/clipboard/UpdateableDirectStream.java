package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.ByteArrayUtil;
import com.lanritec.belvarex.util.collections.StringPool;

/**
 * A DirectStream whose byte buffer can be modified in place. In every index, a value of 0 or more
 * is an entry offset in use, -1 is a free slot, and a value below -1 is the negated offset of
 * space that can be reused. Because of this encoding, entry offsets 0 and 1 can never be marked
 * reusable.
 */
public class UpdateableDirectStream extends DirectStream
{
	public static final String COPYRIGHT =
		"Copyright (c) 2005  Example Vendor";

	public static final String VERSION = ModuleVersion.register("$Id: UpdateableDirectStream.java,v 1.79 2006/06/06 20:49:34 jdoe Exp $");


	private static final LogHelper oLog = new LogHelper(UpdateableDirectStream.class);


	// default initial stream size
	static final int INITIAL_STREAM_SIZE_DEFAULT = 4096;

	// this is the smallest stream size that the class accepts.
	static final int INITIAL_STREAM_SIZE_MINIMUM = 512;

	static final int TYPICAL_BYTES_PER_PROPERTY = 250;

	// the following percentages determine what percentage of the initial stream is divided between the different sections in the stream
	private static final double INITIAL_SECTIONSIZE_PAGE = .2;
	private static final double INITIAL_SECTIONSIZE_REFERENCE = .05;
	private static final double INITIAL_SECTIONSIZE_STRING = .69;
	private static final double INITIAL_SECTIONSIZE_PAGELIST = .01;
	private static final double INITIAL_SECTIONSIZE_ATTRIBUTE = .05;

	// number of property entries allocated for a new top level and a new embedded page
	private static final int INITIAL_NUMTOPLEVELPAGEPROPERTYENTRIES = 10;
	private static final int INITIAL_NUMEMBEDDEDPAGEPROPERTYENTRIES = 5;

	private static final int ANTICIPATED_BYTES_PER_PAGELIST_ENTRY = 90;
	private static final int ANTICIPATED_BYTES_PER_PAGE_ENTRY = 240;
	private static final int ANTICIPATED_BYTES_PER_STRING_ENTRY = 34;

	private static final double INDEX_FULL_GROWTH_PERCENTAGE = .5;
	private static final double INDEX_AGGRESSIVE_GROWTH_PERCENTAGE = 1.0;
	private static final double INDEX_PARTIAL_GROWTH_PERCENTAGE = .2;

	// this is the point in the index at which we start searching for an empty index.
	private static final double EMPTY_INDEX_SEARCH_START_PERCENTAGE = 0.6666666666666666;

	// template for an unused property entry: unused hash code followed by -1s.
	private static byte[] mInitializedProperty = new byte[24];
	private static int NUM_INDEXES_IN_INITIALIZED_BLOCK = 50;
	// block of empty (-1) indexes
	private static byte[] mInitializedIndexes = new byte[NUM_INDEXES_IN_INITIALIZED_BLOCK * 4];

	private int mLastEmptyStringIndex;
	private boolean mSmallInitialSize = false; // small streams get fewer initial property entries per page
	private boolean mSharedBuffer = false;

	UpdateableDirectStream()
	{
		super();
		// Both templates are static and are rebuilt by every constructor. The bytes written are
		// identical each time.
		ByteArrayUtil.putByteArray(mInitializedProperty, 0, false, HASHCODE_UNUSED, 8);
		// fill all other slots with -1s
		for (int i = 0; i < 4; i++) {
			ByteArrayUtil.putInt(mInitializedProperty, 8 + i * 4, false, -1);
		}

		int cursor = 0;
		for (int i = 0; i < NUM_INDEXES_IN_INITIALIZED_BLOCK; i++) {
			ByteArrayUtil.putInt(mInitializedIndexes, cursor, false, -1);
			cursor += 4;
		}
	}

	void initializeStreamWithEstimatedNumProperties(int aEstimatedNumProperties)
	{
		// The estimate is converted to bytes at 250 per property. For example, 20 properties start
		// with a 5000-byte stream, and the top page gets exactly 20 entries.
		initializeStream(aEstimatedNumProperties * TYPICAL_BYTES_PER_PROPERTY, ' ', aEstimatedNumProperties);
	}

	// create a stream from scratch
	void initializeStream(int aInitialSize, char aSectionThatStartsSmall, int aNumPropsInTopPage)
	{
		// Values below 512, including zero and negative sizes, are raised to 512 so that every
		// section gets some room.
		if (aInitialSize < INITIAL_STREAM_SIZE_MINIMUM) {
			aInitialSize = INITIAL_STREAM_SIZE_MINIMUM;
		}

		mLength = aInitialSize;
		// Streams under 1024 bytes allocate only one property entry per new page unless a count is
		// given. See addPageWithoutReference.
		mSmallInitialSize = aInitialSize < 1024;
		mByteStream = ByteArrayFactory.acquire(mLength);

		mLastEmptyStringIndex = -1;

		int cursor = 0;
		// write the header
		ByteArrayUtil.putStringISO8859(mByteStream, cursor, false, "PR6d");
		cursor += 4;
		ByteArrayUtil.putInt(mByteStream, cursor, false, 5);
		cursor += 4;

		// skip the section table
		cursor += 25;
		int sectSize;

		/*****************************************/
		// write out the reference section
		writeSectionTableEntry(mByteStream, 0, 'R', cursor);
		ByteArrayUtil.putInt(mByteStream, cursor, false, 8);
		cursor += 4;
		ByteArrayUtil.putInt(mByteStream, cursor, false, 0); //numindexes
		// The percentages are applied to the total size. For 4096 bytes this gives reference 204,
		// attribute 204, pagelist 40, page 819 and string 2826 bytes.
		sectSize = (int)(aInitialSize * INITIAL_SECTIONSIZE_REFERENCE);
		if (aSectionThatStartsSmall == 'R') {
			// The section named by aSectionThatStartsSmall gets a fixed 150 bytes instead of its
			// share. The space character, passed by initializeStreamWithEstimatedNumProperties,
			// matches no section.
			sectSize = 150;
		}
		cursor += sectSize;

		/*****************************************/
		// write out the attribute section
		writeSectionTableEntry(mByteStream, 1, 'A', cursor);

		ByteArrayUtil.putInt(mByteStream, cursor, false, 8);
		cursor += 4;
		ByteArrayUtil.putInt(mByteStream, cursor, false, 0); //numindexes

		sectSize = (int)(aInitialSize * INITIAL_SECTIONSIZE_ATTRIBUTE);
		if (aSectionThatStartsSmall == 'A') {
			sectSize = 150;
		}
		cursor += sectSize;

		/*****************************************/
		// write out the pagelist section
		writeSectionTableEntry(mByteStream, 2, 'L', cursor);

		sectSize = (int)(aInitialSize * INITIAL_SECTIONSIZE_PAGELIST);
		if (aSectionThatStartsSmall == 'L') {
			sectSize = 150;
		}

		// At least one index is always allocated. For 4096 bytes, 40 / 90 = 0 is raised to 1
		// index.
		int numPageListIndexes = Math.max(1, sectSize / ANTICIPATED_BYTES_PER_PAGELIST_ENTRY);
		ByteArrayUtil.putInt(mByteStream, cursor, false, 8 + numPageListIndexes * 4);
		cursor += 4;

		//numindexes
		ByteArrayUtil.putInt(mByteStream, cursor, false, numPageListIndexes);
		cursor += 4;

		// write empty indexes
		for (int i = 0; i < numPageListIndexes; i++) {
			// indicates a missing value
			ByteArrayUtil.putInt(mByteStream, cursor, false, -1);
			cursor += 4;
		}
		cursor += sectSize - numPageListIndexes * 4; // the rest of the section is left for entries

		/*****************************************/
		// write out the page section
		writeSectionTableEntry(mByteStream, 3, 'P', cursor);

		sectSize = (int)(aInitialSize * INITIAL_SECTIONSIZE_PAGE);
		if (aSectionThatStartsSmall == 'P') {
			sectSize = 150;
		}

		// For 4096 bytes, the page section gets 819 / 240 = 3 indexes.
		int numPageIndexes = Math.max(1, sectSize / ANTICIPATED_BYTES_PER_PAGE_ENTRY);
		ByteArrayUtil.putInt(mByteStream, cursor, false, 8 + numPageIndexes * 4);
		cursor += 4;

		//numindexes
		ByteArrayUtil.putInt(mByteStream, cursor, false, numPageIndexes);
		cursor += 4;

		// write empty indexes
		for (int i = 0; i < numPageIndexes; i++) {
			// indicates a missing value
			ByteArrayUtil.putInt(mByteStream, cursor, false, -1);
			cursor += 4;
		}
		cursor += sectSize - numPageIndexes * 4; // the rest of the section is left for entries

		/*****************************************/
		// write out the string section
		writeSectionTableEntry(mByteStream, 4, 'S', cursor);

		sectSize = (int)(aInitialSize * INITIAL_SECTIONSIZE_STRING);
		if (aSectionThatStartsSmall == 'S') {
			sectSize = 150;
		}

		// For 4096 bytes, the string section gets 2826 / 34 = 83 indexes. They are written as one
		// 50-index block plus 33 single entries.
		int numStringIndexes = Math.max(1, sectSize / ANTICIPATED_BYTES_PER_STRING_ENTRY);
		ByteArrayUtil.putInt(mByteStream, cursor, false, 8 + numStringIndexes * 4);
		cursor += 4;
		//numindexes

		ByteArrayUtil.putInt(mByteStream, cursor, false, numStringIndexes);
		cursor += 4;

		// Whole blocks of preformatted -1 indexes are copied in one step. The remainder is written
		// one int at a time below.
		int numIndexBlocks = numStringIndexes / NUM_INDEXES_IN_INITIALIZED_BLOCK;
		// print out a bunch of indexes at a time
		for (int i = 0; i < numIndexBlocks; i++) {
			ByteArrayUtil.putByteArray(mByteStream, cursor, false, mInitializedIndexes, mInitializedIndexes.length);
			cursor += 4 * NUM_INDEXES_IN_INITIALIZED_BLOCK;
		}
		// then place any remainder individually
		int remainingStringIndexes = numStringIndexes % NUM_INDEXES_IN_INITIALIZED_BLOCK;
		for (int i = 0; i < remainingStringIndexes; i++) {
			// indicates a missing value
			ByteArrayUtil.putInt(mByteStream, cursor, false, -1);
			cursor += 4;
		}

		calculateSectionInfo();
		// The top-level page is created last because addPage writes into the page section, and
		// that needs the section info computed just before.
		addPage(null, true, aNumPropsInTopPage);
	}

	// use for creating a stream from an existing byte stream
	void initializeStream(byte[] aByteArray, int aLength, boolean aCopyStream)
	{
		mLength = aLength;
		mLastEmptyStringIndex = -1;

		// When aCopyStream is false, the caller's array becomes this stream's buffer and is
		// modified directly by later updates.
		if (aCopyStream) {
			mByteStream = ByteArrayFactory.acquire(mLength);
			System.arraycopy(aByteArray, 0, mByteStream, 0, mLength);
		}
		else {
			mByteStream = aByteArray;
		}

		calculateSectionInfo();
	}

	// the given buffer is shared; it is copied before the stream is first modified
	void initializeStreamWithoutCopying(byte[] aByteArray, int aLength)
	{
		mLength = aLength;
		mByteStream = aByteArray;
		// With the shared flag set, copyBufferIfShared makes a private copy before the first
		// write, so the caller's array is never modified.
		mSharedBuffer = true;
		calculateSectionInfo();
	}

	void cleanForReuse()
	{
		// A shared buffer belongs to someone else, so it is not returned to the pool.
		if (!mSharedBuffer) {
			ByteArrayFactory.release(mByteStream);
		}

		mByteStream = null;
		mSharedBuffer = false;
	}

	/***********************************************************************/
	// String Section Methods
	/** Marks a string index as unused and as reusable. */
	void deleteString(int aIndex)
	{
		// A -1 index means there is no string, so there is nothing to delete.
		if (aIndex == -1) {
			return;
		}
		copyBufferIfShared();
		int indexOffset = getStringIndexOffset(aIndex);

		// access the integer stored at offset "indexOffset" in the stream;
		int stringEntryOffset = ByteArrayUtil.getInt(mByteStream, indexOffset);

		// only entries in use (positive offsets) are marked reusable by negating their offset
		if (stringEntryOffset > 0) {
			ByteArrayUtil.putInt(mByteStream, indexOffset, false, (-stringEntryOffset));
		}
	}

	/**
	 * Deletes the string at the given index within a String List String Entry.  The value and message strings
	 * of the element are deleted and all following elements are shifted back one spot within the same entry.
	 */
	void deleteStringFromList(int aIndexInList, int aStringEntryIndex)
	{
		// String lists are stored as entries with a negative length, the same marking as binary
		// entries.
		if (!isStringBinary(aStringEntryIndex)) {
			throw new InvalidParameterException("aStringEntryIndex", this.getClass().getName(), "deleteStringFromList(int, int)", "string entry at index " + aStringEntryIndex + " is not a list");
		}
		copyBufferIfShared();
		int stringEntryOffset = getStringOffset(aStringEntryIndex);

		int listSize = getStringListSize(stringEntryOffset);

		if (aIndexInList >= listSize) {
			throw new InvalidParameterException("aIndexInList", this.getClass().getName(), "deleteStringFromList(int, int)", "attempted to delete index " + aIndexInList + " in string list of size " + listSize);
		}

		//offset to entry at aIndexInList
		int listEntryOffset = getStringListEntryOffset(stringEntryOffset, aIndexInList);

		// delete components of the list entry
		deleteString(getListEntryValueIndex(listEntryOffset));
		deleteString(getListEntryMessagesIndex(listEntryOffset));

		// move all subsequent entries back one spot in the list, over-writing the item deleted
		if (aIndexInList < listSize - 1) {
			int cursor = listEntryOffset;
			for (int i = aIndexInList; i < listSize - 1; i++) {
				// size of each "list entry" is 8 bytes
				ByteArrayUtil.putByteArray(mByteStream, cursor, false, mByteStream, cursor + 8, 8);
				cursor += 8;
			}
		}

		// reduce the entry size
		int originalSize = Math.abs(ByteArrayUtil.getInt(mByteStream, stringEntryOffset));
		// Lists keep a negative entry size. Removing an element shrinks the size by 8 bytes.
		ByteArrayUtil.putInt(mByteStream, stringEntryOffset, false, -(originalSize - 8));
		// reduce list size
		ByteArrayUtil.putInt(mByteStream, stringEntryOffset + 4, false, listSize - 1);
	}

	private int addStringToList(int aIndexInList, String aValue, int aStringListIndex)
	{
		int stringIndex = -1;
		// A null or empty value adds no string and stores index -1 in the list element.
		if (aValue != null && aValue.length() > 0) {
			stringIndex = addString(aValue);
		}
		return addStringToList(aIndexInList, stringIndex, aStringListIndex);
	}

	private int addJavaObjectToList(int aIndexInList, byte[] aValue, int aStringListIndex)
	{
		int stringIndex = addSerializedJavaObject(aValue, -1);
		return addStringToList(aIndexInList, stringIndex, aStringListIndex);
	}

	private void updateStringInList(int aIndexInList, String aValue, int aStringListIndex)
	{
		int entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
		int stringIndex = getListEntryValueIndex(entryOffset);

		int newStringIndex = updateString(stringIndex, aValue);

		// re-acquire entry offset (may have changed in other operations)
		entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
		setListEntryValue(entryOffset, newStringIndex);
	}

	private void updateJavaObjectInList(int aIndexInList, byte[] aValue, int aStringListIndex)
	{
		int entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
		int stringIndex = getListEntryValueIndex(entryOffset);

		int newStringIndex = updateJavaObject(stringIndex, aValue);
		// re-acquire entry offset (may have changed in other operations)
		entryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
		setListEntryValue(entryOffset, newStringIndex);
	}

	/** Uses this stream to make a place for an string entry of the given length. */
	private int prepareStringEntry(
		int aNewSizeInBytes)
	{
		// The index comes from reuseStringEntry, which may already point at reusable space. Only
		// when no space is recorded is the entry appended.
		int newIndex = reuseStringEntry(aNewSizeInBytes, -1);

		// offset in section to the next free slot
		int entryOffset = getStringOffsetFromEntries(newIndex);
		// -1 means no entry space is available, so the entry is appended to the section.
		// A value below -1 marks reusable space at that offset.
		if (entryOffset == -1) {
			// 4 extra bytes hold the entry's length header.
			ensureCapacity('S', aNewSizeInBytes + 4);
			entryOffset = getSectionEntriesSize('S');
			changeSectionSize('S', aNewSizeInBytes + 4);
		}
		else if (entryOffset < -1) {
			// Reusable space is stored negated, so it is turned back into a real offset.
			entryOffset = -entryOffset;
		}

		// put the entry offset into the index
		ByteArrayUtil.putInt(mByteStream, getStringIndexOffset(newIndex), false, entryOffset);

		// write the size of the entry
		ByteArrayUtil.putInt(mByteStream, getStringSectionEntriesOffset() + entryOffset, false, aNewSizeInBytes);

		return newIndex;
	}

	/** Uses this stream to make a place for an PL entry of the given length. */
	private int preparePageListEntry(
		int aNewSize)
	{
		int reusableEntryIndex = findReusablePageListEntryIndex(aNewSize, -1);
		int entryOffset = -1;
		if (reusableEntryIndex >= 0) {
			entryOffset = getPageListOffset(reusableEntryIndex);
		}
		else {
			// no index is free, so expand the index of the section
			reusableEntryIndex = expandCapacity('L', 0, -1);
		}

		if (entryOffset == -1) {
			ensureCapacity('L', aNewSize);
			// Pagelist entry offsets are handled here as absolute stream offsets. They are
			// converted back to section-relative values when written to the index.
			entryOffset = getSectionEntriesOffset('L') + getSectionEntriesSize('L');
			changeSectionSize('L', aNewSize);
		}
		else if (entryOffset < -1) {
			entryOffset = -entryOffset;
		}

		// put the entry offset into the index
		ByteArrayUtil.putInt(mByteStream, getPageListIndexOffset(reusableEntryIndex), false, entryOffset - getSectionEntriesOffset('L'));

		// write the size of the entry
		ByteArrayUtil.putInt(mByteStream, entryOffset, false, aNewSize);

		return reusableEntryIndex;
	}

	/** Marks a pagelist index as unused and as reusable. */
	private void writeUnusedPageListEntry(int aUnusedPageListIndex, int aOffset)
	{
		int newValueOffsetForReusedIndex = -1;
		int entryOffset = aOffset - getSectionEntriesOffset('L');
		// Offsets 0 and 1 cannot be stored negated, so such space is marked simply free (-1) and
		// is not reused.
		if (entryOffset > 1) { // mark the space to be reclaimed
			newValueOffsetForReusedIndex = -entryOffset;
		}
		ByteArrayUtil.putInt(mByteStream, getPageListIndexOffset(aUnusedPageListIndex), false, newValueOffsetForReusedIndex);
	}

	int addPageToListProperty(
		String aReference,
		int aIndexInList,
		boolean aAddNewEntry,
		boolean aAddingEmbeddedStreamElement)
	{
		copyBufferIfShared();
		int propOffset = getPropertyOffset(aReference);

		if (getPropertySectionID(propOffset) != 'L') {
			throw new PRRuntimeException("addPageToList can't add a page to non-page list property " + aReference);
		}

		int pageListIndex = getPropertyValueIndex(propOffset);
		// A pagelist property whose value index is -1 has no list entry yet. The first added page
		// creates it.
		boolean newList = pageListIndex == -1;

		int pageListSize = 0;
		if (!newList) {
			pageListSize = getPageListSize(getPageListOffset(pageListIndex));
		}

		// An index of -1 appends at the end.
		if (aIndexInList == -1) {
			aIndexInList = pageListSize;
		}

		boolean inserting = false; // true if this is insert rather than add or update
		if (aIndexInList < pageListSize) {
			inserting = true;
		}

		// Positions past the end are rejected. Equal to the size means appending.
		if (pageListSize < aIndexInList) {
			throw new IndexOutOfBoundsException(
				"attempted to add list element " + (aIndexInList + 1) + " to property " + aReference + " which currently only has " + pageListSize + " elements.");
		}

		if (newList || aAddNewEntry) {
			StringBuffer buff = StringBufferFactory.acquire(256);
			// The reference for the new page gets a one-based subscript. For example, list
			// position 0 of .Items becomes "Items(1)".
			buff.append(aReference).append('(').append(aIndexInList + 1).append(')');
			String refWithSubscript = StringPool.add(buff);
			StringBufferFactory.release(buff);
			// When inserting, existing references must be renumbered before the new page's
			// reference is added. Otherwise the new reference would collide with the element it
			// displaces.
			if (inserting) {
				insertPageListReference(aReference, aIndexInList);
			}

			int pageIndex;

			if (aAddingEmbeddedStreamElement) {
				// An embedded stream element is placed without creating a page, so the list
				// element holds -1.
				pageIndex = -1;
			}
			else {
				pageIndex = addPage(refWithSubscript);
			}

			pageListIndex = addPageToList(aIndexInList, pageIndex, pageListIndex);
		}

		if (newList) {
			// re-retrieve property (because offsets may have changed)
			propOffset = getPropertyOffset(aReference);
			setPropertyField(propOffset, 'V', pageListIndex);
		}

		return aIndexInList;
	}

	// rewrites the page list so that element i moves to position aNewPositionArray[i]
	void rewriteSortedPageList(final String aPageListPropertyReference, int[] aNewPositionArray, final int aNumEntries)
	{
		copyBufferIfShared();
		// get the old list from the property
		int listIndex = getPropertyFieldIndex(aPageListPropertyReference, 'V');
		// The first 4 bytes of a pagelist entry are the element count.
		int listOffset = getPageListOffset(listIndex) + 4;
		int listSize = aNumEntries * 8;

		byte[] reorderedListBuff = ByteArrayFactory.acquire(listSize);

		int cursor = 0;

		for (int i = 0; i < aNumEntries; i++) {
			// read from old position to new position in the new list buffer
			ByteArrayUtil.putByteArray(reorderedListBuff, aNewPositionArray[i] * 8, false, mByteStream, listOffset + cursor, 8);
			cursor += 8;
		}

		// write the reordered entries back into the list
		ByteArrayUtil.putByteArray(mByteStream, listOffset, false, reorderedListBuff, listSize);
		ByteArrayFactory.release(reorderedListBuff);

		// now reorder the associated page list references
		reorderPageListReferences(aPageListPropertyReference, aNewPositionArray, aNumEntries);
	}

	/**
	 * Rebuilds the whole reference section through an encoder. Renamed references hash
	 * differently, so entries cannot be edited in place without breaking the section's hash order.
	 */
	private void reorderPageListReferences(
		String aReferenceWithoutSubscript,
		int[] aNewPositionArray,
		final int aNumEntries)
	{
		PropertyReference refToList = PropertyReferencePool.get(aReferenceWithoutSubscript);
		// Only the subscript on the last node, the list itself, is rewritten.
		int listNode = refToList.size() - 1;

		// loop through the references
		DirectStreamEncoder encoder = DirectStreamEncoder.acquireEncoder();
		DirectStreamEncoder.ReferenceSection refSection = encoder.mReferenceSection;

		int offset = 4;
		int numIndexes = ByteArrayUtil.getInt(mByteStream, getReferenceSectionOffset() + offset);
		offset += 4;
		boolean deleteRef = false;
		for (int i = 0; i < numIndexes; i++) {
			int stringReferenceIndex = getReferenceStringIndex(getReferenceSectionOffset() + offset);
			int refPageIndex = getReferencePageIndex(getReferenceSectionOffset() + offset);
			String refString = getStringUsingIndex(stringReferenceIndex, true);
			if (refString.startsWith(aReferenceWithoutSubscript)) {
				PropertyReference thisRef = PropertyReferencePool.get(refString);
				// Reference subscripts are one-based and array positions are zero-based. For
				// example, "List(3)" is position 2.
				int thisSubscript = thisRef.getSubscriptInt(listNode) - 1; // encoded to be one-based!

				// determine whether it moves in the reordered array
				if (thisSubscript != aNewPositionArray[thisSubscript]) {
					// -1 means delete
					if (aNewPositionArray[thisSubscript] == -1) {
						deleteString(stringReferenceIndex);
						deleteRef = true;
					}
					else {
						thisSubscript = aNewPositionArray[thisSubscript];
						thisRef = thisRef.replaceSubscript(listNode, thisSubscript + 1); // convert back to one-based list subscript
						refString = thisRef.toString();
						stringReferenceIndex = updateString(stringReferenceIndex, refString);
					}
				}
			}

			// Deleted references are left out of the rebuilt section, which shrinks it.
			if (!deleteRef) {
				refSection.addReference(refString, stringReferenceIndex, refPageIndex);
			}
			else {
				deleteRef = false; // reset for next iteration of loop
			}

			// Each reference entry is 16 bytes (8-byte hash, string index, page index).
			offset += 16;
		}

		refSection.writeSection(mByteStream, getReferenceSectionOffset(), false);
		DirectStreamEncoder.releaseEncoder(encoder);
	}

	// shifts the references of all elements at or after aIndexToInsertAt up by one position
	private void insertPageListReference(String aReferenceWithoutSubscript, int aIndexToInsertAt)
	{
		int listIndex = getPropertyFieldIndex(aReferenceWithoutSubscript, 'V');
		int listSize = getPageListSize(getPageListOffset(listIndex));

		int[] newPositionArray = IntArrayFactory.acquire(listSize);
		for (int i = 0; i < listSize; i++) {
			if (i < aIndexToInsertAt) {
				newPositionArray[i] = i;
			}
			else {
				newPositionArray[i] = i + 1;
			}
		}

		reorderPageListReferences(aReferenceWithoutSubscript, newPositionArray, listSize);
		IntArrayFactory.release(newPositionArray);
	}

	private void removePageListReference(String aReferenceWithoutSubscript, int aIndexToRemove)
	{
		int listIndex = getPropertyFieldIndex(aReferenceWithoutSubscript, 'V');
		int listSize = getPageListSize(getPageListOffset(listIndex));

		if (aIndexToRemove >= listSize) {
			return;
		}

		// Maps the removed position to -1 and shifts later ones down. For example, removing 1 from
		// 4 elements gives [0, -1, 1, 2].
		int[] newPositionArray = IntArrayFactory.acquire(listSize);
		for (int i = 0; i < listSize; i++) {
			if (i < aIndexToRemove) {
				newPositionArray[i] = i;
			}
			else if (i > aIndexToRemove) {
				newPositionArray[i] = i - 1;
			}
			else {
				newPositionArray[i] = -1;
			}
		}

		reorderPageListReferences(aReferenceWithoutSubscript, newPositionArray, listSize);
		IntArrayFactory.release(newPositionArray);
	}

	// writes a copy of the list with a new entry inserted at aNewEntryPosition,
	// or a new one element list if there is no original list
	private void writeListWithNewEntry(int aTargetOffset, int aSourceOffset, int aNewEntryPosition, int aNewEntryValueIndex, boolean aIsStringList)
	{
		int targetCursor = aTargetOffset;

		// there is no original list
		if (aSourceOffset < 0) {
			// the size of the entry
			if (aIsStringList) {
				// The new list entry is 12 bytes (count plus one 8-byte element), stored negated
				// to mark a list. Only string lists carry this size field. Pagelist entries start
				// with the count.
				ByteArrayUtil.putInt(mByteStream, targetCursor, false, -12);
				targetCursor += 4;
			}

			// and the size of the list
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, 1);
			targetCursor += 4;

			// and the valueIndex for the new element
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, aNewEntryValueIndex);
			targetCursor += 4;

			// start an empty list of messages for this element
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, -1);
			targetCursor += 4;
		}
		// there is a pre-existing list
		else {
			int sourceCursor = aSourceOffset;

			if (aIsStringList) {
				// the entry size
				int originalSize = Math.abs(ByteArrayUtil.getInt(mByteStream, sourceCursor));
				// The copy is one element larger, so the size grows by 8.
				ByteArrayUtil.putInt(mByteStream, targetCursor, false, -(originalSize + 8));
				targetCursor += 4;
				sourceCursor += 4;
			}

			// pre-insertion entry count
			int originalCount = Math.abs(ByteArrayUtil.getInt(mByteStream, sourceCursor));
			sourceCursor += 4;

			// entry count
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, originalCount + 1);
			targetCursor += 4;

			if (aNewEntryPosition > 0) {
				// copy all preceding elements
				ByteArrayUtil.putByteArray(mByteStream, targetCursor, false, mByteStream, sourceCursor, aNewEntryPosition * 8);
				sourceCursor += aNewEntryPosition * 8;
				targetCursor += aNewEntryPosition * 8;
			}

			// write a new value
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, aNewEntryValueIndex);
			targetCursor += 4;

			// start an empty list of messages for this element
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, -1);
			targetCursor += 4;

			// Elements after the insertion point keep their order, each one slot later.
			if (aNewEntryPosition < originalCount) {
				// copy all following elements after the element that we just inserted.
				ByteArrayUtil.putByteArray(mByteStream, targetCursor, false, mByteStream, sourceCursor, (originalCount - aNewEntryPosition) * 8);
			}
		}
	}

	// new copy of the list while removing the target entry
	private void writeListWhileRemovingEntry(int aTargetOffset, int aSourceOffset, int aDeletedEntryPosition, boolean aIsStringList)
	{
		int targetCursor = aTargetOffset;
		int sourceCursor = aSourceOffset;

		if (aIsStringList) {
			// the entry size
			int originalSize = Math.abs(ByteArrayUtil.getInt(mByteStream, sourceCursor));
			// The copy has one element fewer, so the size drops by 8.
			ByteArrayUtil.putInt(mByteStream, targetCursor, false, -(originalSize - 8));
			targetCursor += 4;
			sourceCursor += 4;
		}

		// pre-removal entry count
		int originalCount = Math.abs(ByteArrayUtil.getInt(mByteStream, sourceCursor));
		sourceCursor += 4;

		// entry count
		ByteArrayUtil.putInt(mByteStream, targetCursor, false, originalCount - 1);
		targetCursor += 4;

		if (aDeletedEntryPosition > 0) {
			// copy all preceding elements
			int bytesToCopy = aDeletedEntryPosition * 8;
			ByteArrayUtil.putByteArray(mByteStream, targetCursor, false, mByteStream, sourceCursor, bytesToCopy);
			targetCursor += bytesToCopy;
			sourceCursor += bytesToCopy;
		}

		// skip entry of element that is being deleted
		sourceCursor += 8;

		// After the removed element, only the remaining elements are copied. For a final element
		// the copy is skipped.
		if (aDeletedEntryPosition < originalCount - 1) { // if it is not the final element
			// copy all following elements
			ByteArrayUtil.putByteArray(mByteStream, targetCursor, false, mByteStream, sourceCursor, (originalCount - aDeletedEntryPosition - 1) * 8);
		}
	}

	/***********************************************************************/

	int addString(
		String aValue)
	{
		copyBufferIfShared();

		return addString(aValue, -1);
	}

	int updateString(int aIndex, String aNewValue)
	{
		copyBufferIfShared();
		deleteString(aIndex);

		// an empty string is simply deleted
		if (aNewValue.length() == 0) {
			return -1;
		}

		// Passing the old index lets the value keep the same string index when possible, so
		// references to that index stay valid.
		return addString(aNewValue, aIndex);
	}

	private int addSerializedJavaObject(byte[] aValue, int aPossibleIndex)
	{
		// A null object stores no entry.
		if (aValue == null) {
			return -1;
		}

		int index = reuseStringEntry(aValue.length, aPossibleIndex);

		// offset to the entry
		int stringEntryOffset = getStringOffsetFromEntries(index);
		// -1 means no entry space is available, so the entry is appended to the section.
		// A value below -1 marks reusable space at that offset.
		if (stringEntryOffset == -1) {
			int bytesToWrite = bytesToWrite(aValue);
			ensureCapacity('S', bytesToWrite);
			stringEntryOffset = getSectionEntriesSize('S');
			changeSectionSize('S', bytesToWrite);
		}
		else if (stringEntryOffset < -1) {
			stringEntryOffset = -stringEntryOffset;
		}

		int offset = getStringSectionEntriesOffset() + stringEntryOffset;
		// a negative length marks the entry as binary
		ByteArrayUtil.putInt(mByteStream, offset, false, -aValue.length);
		offset += 4;

		ByteArrayUtil.putByteArray(mByteStream, offset, false, aValue, 0, aValue.length);
		ByteArrayUtil.putInt(mByteStream, getStringIndexOffset(index), false, stringEntryOffset);
		return index;
	}

	int updateJavaObject(int aIndex, byte[] aNewValue)
	{
		copyBufferIfShared();
		deleteString(aIndex);
		return addSerializedJavaObject(aNewValue, aIndex);
	}

	private int addString(String aValue, int aPossibleIndex)
	{
		if (aValue == null || aValue.length() == 0) {
			return -1;
		}

		// find an index, and possibly reusable space large enough for the string
		int index = reuseStringEntry(aValue.length() * 2, aPossibleIndex);

		// offset to the entry
		int stringEntryOffset = getStringOffsetFromEntries(index);

		// The index may already point at reusable space. Its length header is overwritten below.
		if (stringEntryOffset < -1) { // reuse the space of a deleted string
			stringEntryOffset = -stringEntryOffset;
		}
		else if (stringEntryOffset == -1) {
			int bytesToWrite = bytesToWrite(aValue);
			ensureCapacity('S', bytesToWrite); // expand only if needed
			stringEntryOffset = getSectionEntriesSize('S');
			changeSectionSize('S', bytesToWrite);
		}

		int offset = getStringSectionEntriesOffset() + stringEntryOffset;

		ByteArrayUtil.putInt(mByteStream, offset, false, aValue.length() * 2);
		offset += 4;

		ByteArrayUtil.putStringUTF16(mByteStream, offset, false, aValue);
		ByteArrayUtil.putInt(mByteStream, getStringIndexOffset(index), false, stringEntryOffset);
		return index;
	}

	private static int bytesToWrite(String aValue)
	{
		// For example, "abc" needs 4 + 3 * 2 = 10 bytes.
		return 4 + (aValue.length() * 2);
	}

	private static int bytesToWrite(byte[] aValue)
	{
		return 4 + aValue.length;
	}

	/* finds an index that is not used.  does not start searching at the beginning. */
	private int findEmptyIndex(char aSection)
	{
		int offsetToCount = getSectionBeginOffset(aSection) + 4;
		int numIndexes = ByteArrayUtil.getInt(mByteStream, offsetToCount);
		int curOffset = offsetToCount + 4;

		int startIndex;
		if (aSection == 'S' && mLastEmptyStringIndex != -1) {
			startIndex = mLastEmptyStringIndex + 1;
		}
		else {
			startIndex = (int)(numIndexes * EMPTY_INDEX_SEARCH_START_PERCENTAGE);
		}

		curOffset += startIndex * 4;
		// run through each int until you reach one that has a -1 in it
		// we do it in two parts-- first from the start index to the end of the indexes
		for (int i = startIndex; i < numIndexes; i++) {
			if (ByteArrayUtil.getInt(mByteStream, curOffset) == -1) {
				if (aSection == 'S') {
					mLastEmptyStringIndex = i;
				}

				return i;
			}

			curOffset += 4;
		}

		// then from the beginning to the start index
		curOffset = offsetToCount + 4;
		for (int i = 0; i < startIndex; i++) {
			if (ByteArrayUtil.getInt(mByteStream, curOffset) == -1) {
				if (aSection == 'S') {
					mLastEmptyStringIndex = i;
				}

				return i;
			}

			curOffset += 4;
		}

		// no empty index in the whole index
		return -1;
	}

	/**
	 * Gives up a reusable string entry too small to be worth keeping, returning its index as free.
	 * The threshold is max(10, length / 1000), so a 50000-byte stream discards entries of 50 bytes
	 * or less.
	 */
	private int findUnderusedStringIndex()
	{
		// offset in the stream to the section.
		int sectOffset = getSectionBeginOffset('S');
		// number of indexes in the section
		int numIndexes = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);

		// offset to the first index, immediately after numindexes
		int curOffset = sectOffset + 8;

		// reusable entries no larger than 10 bytes, or .1% the size of the stream if that is larger,
		// give up their space and their index is reused
		int maxSizeEntryToDiscard = Math.max(10, mLength / 1000);
		int beginEntriesOffset = getSectionEntriesOffset('S');

		for (int i = 0; i < numIndexes; i++) {
			int entryOffset = ByteArrayUtil.getInt(mByteStream, curOffset);

			// only reusable entries (< -1) are considered
			if (entryOffset < -1) {
				entryOffset = -entryOffset;

				int entryLength = ByteArrayUtil.getInt(mByteStream, beginEntriesOffset + entryOffset);

				// A negative length marks a binary or list entry. Such entries are never discarded
				// here.
				if (entryLength >= 0 && entryLength <= maxSizeEntryToDiscard) {
					ByteArrayUtil.putInt(mByteStream, getStringIndexOffset(i), false, -1);
					return i;
				}
			}

			curOffset += 4;
		}

		// nothing was found
		return -1;
	}

	/**
	 * Marks the remainder of a reused string entry as reusable space under the given index.
	 * Remainders of 5 bytes or less are not recorded.
	 */
	private void writeUnusedStringEntry(int aIndex, int aEntryOffset, int aSizeInBytes)
	{
		// The remainder's own length header takes 4 bytes, so the recorded size excludes it.
		// Leftovers of 5 bytes or less could hold at most one byte of content and are not
		// recorded.
		if (aSizeInBytes > 5) {
			ByteArrayUtil.putInt(mByteStream, getSectionEntriesOffset('S') + aEntryOffset, false, aSizeInBytes - 4);
			ByteArrayUtil.putInt(mByteStream, getStringIndexOffset(aIndex), false, -aEntryOffset);
		}
	}

	private int findReusableStringEntryIndex(String aStringValue, int aPossibleIndex)
	{
		return findReusableStringEntryIndex(aStringValue.length() * 2, aPossibleIndex);
	}

	private int reuseStringEntry(int aRequiredSizeInBytes, int aPossibleIndex)
	{
		// find a free string index, used for the remainder of a reused entry
		// or returned if nothing can be reused
		int emptyIndex = findEmptyIndex('S');
		if (emptyIndex == -1) {
			emptyIndex = findUnderusedStringIndex();
		}
		if (emptyIndex == -1) {
			emptyIndex = expandCapacity('S', 0, -1);
		}

		int offsetToCount = getIndexBeginningOffset('S');
		int curOffset = offsetToCount + 4;

		// check if the specified string position is available
		if (aPossibleIndex > getStringSectionNumIndexes()) {
			aPossibleIndex = -1;
		}
		if (aPossibleIndex >= 0) {
			int offset = curOffset + (aPossibleIndex) * 4;
			int indexValue = ByteArrayUtil.getInt(mByteStream, offset);

			// check for free string position
			if (indexValue == -1) {
				return aPossibleIndex;
			}
			// check for reusable string
			else if (indexValue < -1) {
				indexValue = -indexValue;
				int lengthInChars = getStringEntryLength(indexValue);
				int lengthInBytes = 2 * lengthInChars;

				// if true, this string entry is large enough to reuse.
				if (lengthInBytes >= aRequiredSizeInBytes) {
					// The reused entry keeps its 4-byte header and the requested bytes. The rest
					// becomes reusable space under the spare index.
					writeUnusedStringEntry(emptyIndex, indexValue + 4 + aRequiredSizeInBytes, (lengthInBytes - aRequiredSizeInBytes));
					return aPossibleIndex;
				}
			}
		}

		int numIndexes = getStringSectionNumIndexes();
		// The scan continues after the last index found, wrapping once through all indexes.
		int curIndex = mLastEmptyStringIndex + 1;
		curOffset += curIndex * 4;

		for (int i = 0; i < numIndexes; i++) {
			// goes through the list until the end, then goes back to the beginning.
			if (curIndex >= numIndexes) {
				curIndex = 0;
				curOffset = offsetToCount + 4;
			}

			int indexValue = ByteArrayUtil.getInt(mByteStream, curOffset);

			// check for free string position
			if (indexValue == -1) {
				mLastEmptyStringIndex = curIndex;
				return curIndex;
			}
			// check for reusable string
			else if (indexValue < -1) {
				indexValue = -indexValue;
				int lengthInChars = getStringEntryLength(indexValue);
				int lengthInBytes = 2 * lengthInChars;

				// if true, this string entry is large enough to reuse.
				if (lengthInChars >= aRequiredSizeInBytes) {
					mLastEmptyStringIndex = curIndex;
					writeUnusedStringEntry(emptyIndex, indexValue + 4 + aRequiredSizeInBytes, (lengthInBytes - aRequiredSizeInBytes));
					return curIndex;
				}
			}

			curOffset += 4;
			curIndex++;
		}

		// nothing was found, so use the empty index found earlier.
		return emptyIndex;
	}

	private int findReusableStringEntryIndex(int aEntrySize, int aPossibleIndex)
	{
		// find a free string index
		int numIndexes = getStringSectionNumIndexes();

		int offsetToCount = getIndexBeginningOffset('S');
		int curOffset = offsetToCount + 4;

		// check if the specified string position is available
		if (aPossibleIndex >= 0) {
			int indexValue = ByteArrayUtil.getInt(mByteStream, curOffset + (aPossibleIndex * 4));

			// check for free string position
			if (indexValue == -1) {
				return aPossibleIndex;
			}
			// check for reusable string
			else if (indexValue < -1) {
				indexValue = -indexValue;

				// if true, this string entry is large enough to reuse.
				if (getStringEntryLength(indexValue) * 2 >= aEntrySize) {
					return aPossibleIndex;
				}
			}
		}

		int curIndex = mLastEmptyStringIndex + 1;
		curOffset += curIndex * 4;

		for (int i = 0; i < numIndexes; i++) {
			// goes through the list until the end, then goes back to the beginning.
			if (curIndex >= numIndexes) {
				curIndex = 0;
				curOffset = offsetToCount + 4;
			}

			int indexValue = ByteArrayUtil.getInt(mByteStream, curOffset);

			// check for free string position
			if (indexValue == -1) {
				mLastEmptyStringIndex = curIndex;
				return curIndex;
			}
			// check for reusable string
			else if (indexValue < -1) {
				indexValue = -indexValue;

				// if true, this string entry is large enough to reuse.
				if (getStringEntryLength(indexValue) * 2 >= aEntrySize) {
					mLastEmptyStringIndex = curIndex;
					return curIndex;
				}
			}

			curOffset += 4;
			curIndex++;
		}

		// nothing was found
		return -1;
	}

	private int findReusablePageListEntryIndex(
		int aEntrySize,
		int aPossibleIndex)
	{
		int numIndexes = getSectionNumIndexes('L');
		int firstEmptyIndex = -1;
		int offsetToCount = getIndexBeginningOffset('L');
		int curOffset = offsetToCount + 4;

		// check if the specified position is available
		if (aPossibleIndex >= 0) {
			// A free hinted index is remembered but not returned at once. A reusable entry found
			// later in the scan is preferred.
			int indexValue = ByteArrayUtil.getInt(mByteStream, curOffset + (aPossibleIndex * 4));

			// check for free position
			if (indexValue == -1) {
				firstEmptyIndex = aPossibleIndex;
			}
			// check for reusable entry
			else if (indexValue < -1) {
				indexValue = -indexValue;

				// if true, this pagelist entry is large enough to reuse.
				if (getPageListLength(getPageListOffset(indexValue)) >= aEntrySize) {
					return aPossibleIndex;
				}
			}
		}

		for (int i = 0; i < numIndexes; i++) {
			int indexValue = ByteArrayUtil.getInt(mByteStream, curOffset);

			if (indexValue == -1) {
				if (firstEmptyIndex == -1) {
					firstEmptyIndex = i;
				}
			}
			else {
				// check for reusability
				if (indexValue < -1) {
					indexValue = -indexValue; // held in index as negative value

					int entryLength = getPageListLength(indexValue);

					// if true, this pagelist entry is large enough to reuse.
					if (entryLength >= aEntrySize) {
						return i;
					}
				}
			}

			curOffset += 4;
		}

		// When no reusable entry is large enough, the first free index is returned, or -1.
		return firstEmptyIndex;
	}

	private void updateIndex(char aSection, int aIndex, int aNewValue)
	{
		int offsetToCount = getIndexBeginningOffset(aSection);
		ByteArrayUtil.putInt(mByteStream, offsetToCount + 4 + (aIndex * 4), false, aNewValue);
	}

	private void ensureCapacity(char aSection, int aNumBytes)
	{
		if (!enoughRoomInSection(aSection, aNumBytes)) {
			expandCapacity(aSection, aNumBytes, -1);
		}
	}

	private boolean enoughRoomInSection(char aSection, int aNumBytes)
	{
		// The section end is inclusive, so the room is the space up to the byte before the next
		// section.
		int bytesNeeded = getSectionEndOffset(aSection) + (aNumBytes) - (getSectionNextSectionOffset(aSection) - 1);

		return bytesNeeded <= 0;
	}

	// the percentage of indexes in the section that have entries.
	private double indexesInUse(char aSection)
	{
		int numIndexes = getSectionNumIndexes(aSection);
		if (numIndexes > 0) {
			int firstIndexOffset = getSectionBeginOffset(aSection) + 8;
			int numIndexesInUse = 0;
			int indexOffset = firstIndexOffset;
			for (int i = 0; i < numIndexes; i++) {
				// Only indexes of 0 or more count as in use. Free (-1) and reusable (< -1) indexes
				// do not.
				if (ByteArrayUtil.getInt(mByteStream, indexOffset) >= 0) {
					numIndexesInUse++;
				}
				indexOffset += 4;
			}

			return ((double)numIndexesInUse) / ((double)numIndexes);
		}
		else {
			return 0.0;
		}
	}

	private byte[] copySectionWhileExpandingIndexes(char aSection, boolean aAggressivelyGrowIndex, byte[] aToBuffer, int aToOffset, int aIndexOfExpandingEntry)
	{
		boolean copyAsBlock = true;
		if (sectionHasIndex(aSection)) {
			int numIndexes = getSectionNumIndexes(aSection);

			int numAddedIndexes = 0;
			// Index growth depends on occupancy. With 20 indexes, over 90% in use adds 10, over
			// 70% adds 4, and otherwise none are added. Aggressive growth doubles the count,
			// adding at least 3.
			if (numIndexes > 0) {
				if (aAggressivelyGrowIndex) {
					numAddedIndexes = Math.max(3, (int)(numIndexes * INDEX_AGGRESSIVE_GROWTH_PERCENTAGE));
				}
				else {
					double pctIndexesInUse = indexesInUse(aSection);
					if (pctIndexesInUse > .7) {
						if (pctIndexesInUse > .90) {
							numAddedIndexes = Math.max(2, (int)(numIndexes * INDEX_FULL_GROWTH_PERCENTAGE));
						}
						else {
							numAddedIndexes = Math.max(1, (int)(numIndexes * INDEX_PARTIAL_GROWTH_PERCENTAGE));
						}
					}
				}
			}
			else {
				// A section with no indexes always gets 10.
				numAddedIndexes = 10; // if there are no indexes, then add a good, healthy amount to the section.
			}

			if (numAddedIndexes > 0) {
				int newTotalIndexes = numIndexes + numAddedIndexes;
				aToBuffer = ByteArrayUtil.putInt(aToBuffer, aToOffset + 4, true, newTotalIndexes);

				// now format both indexes and entries.
				int targetIndexCursor = aToOffset + 8;
				// Entries begin after the enlarged index. Every entry is therefore copied and
				// given a new offset, and reusable space is dropped, with its index written as -1.
				int targetBeginEntries = targetIndexCursor + (newTotalIndexes) * 4; // all indexes are 4 bytes
				int targetEntryCursor = targetBeginEntries;

				for (int i = 0; i < numIndexes; i++) {
					// The expanding entry is skipped here and copied last, so it ends at the end
					// of the section where it can grow.
					if (i != aIndexOfExpandingEntry) {
						// write the value of the old entry to the new entry
						int entryOffset = getEntryOffset(aSection, i);
						if (entryOffset >= 0) {
							aToBuffer = ByteArrayUtil.putInt(aToBuffer, targetIndexCursor, true, targetEntryCursor - targetBeginEntries);

							// now copy the entire entry
							int entryLength = getEntrySize(aSection, i);
							aToBuffer = ByteArrayUtil.putByteArray(aToBuffer, targetEntryCursor, true, mByteStream, entryOffset, entryLength);
							targetEntryCursor += entryLength;
						}
						else {
							ByteArrayUtil.putInt(aToBuffer, targetIndexCursor, true, -1);
						}
					}
					targetIndexCursor += 4;
				}

				// the expanding entry is written last
				if (aIndexOfExpandingEntry != -1) {
					int targetExpandingIndexOffset = aToOffset + 8 + 4 * aIndexOfExpandingEntry;
					int entryOffset = getEntryOffset(aSection, aIndexOfExpandingEntry);
					if (entryOffset >= 0) {
						aToBuffer = ByteArrayUtil.putInt(aToBuffer, targetExpandingIndexOffset, true, targetEntryCursor - targetBeginEntries);

						// now copy the entire entry
						int entryLength = getEntrySize(aSection, aIndexOfExpandingEntry);
						aToBuffer = ByteArrayUtil.putByteArray(aToBuffer, targetEntryCursor, true, mByteStream, entryOffset, entryLength);
						targetEntryCursor += entryLength;
					}
					else {
						ByteArrayUtil.putInt(aToBuffer, targetExpandingIndexOffset, true, -1);
					}
				}

				// now write the section length
				aToBuffer = ByteArrayUtil.putInt(aToBuffer, aToOffset, true, targetEntryCursor - aToOffset);

				// The added indexes follow the old ones and start free.
				for (int i = 0; i < numAddedIndexes; i++) {
					aToBuffer = ByteArrayUtil.putInt(aToBuffer, targetIndexCursor, true, -1);
					targetIndexCursor += 4;
				}

				copyAsBlock = false;

				if (aAggressivelyGrowIndex) {
					UpdateableDirectStreamFactory.logIndexExpansion(aSection, newTotalIndexes);
				}
			}
		}

		// Sections without growth are copied byte for byte, keeping their offsets and reusable
		// space.
		if (copyAsBlock) {
			aToBuffer = ByteArrayUtil.putByteArray(aToBuffer, aToOffset, true, mByteStream, getSectionBeginOffset(aSection), getSectionSize(aSection));
		}
		return aToBuffer;
	}

	/**
	 * Each section table entry is 5 bytes, a 1-byte section ID followed by a 4-byte offset,
	 * starting right after the 8-byte header. Entry 2 therefore sits at bytes 18..22, and five
	 * entries fill the 25 bytes that the stream initializers skip.
	 */
	private static void writeSectionTableEntry(byte[] aBuffer, int aIndex, char aSection, int aSectionOffset)
	{
		ByteArrayUtil.putByte(aBuffer, 8 + (aIndex * 5), false, aSection);
		ByteArrayUtil.putInt(aBuffer, 9 + (aIndex * 5), false, aSectionOffset);
	}

	private void updateSectionOffsetInSectionTable(char aSection, int aNewOffset)
	{
		int streamOffset = 4;
		int numSections = ByteArrayUtil.getInt(mByteStream, streamOffset);

		streamOffset += 4;
		for (int i = 0; i < numSections; i++) {
			char sectID = (char)ByteArrayUtil.getByte(mByteStream, streamOffset);
			streamOffset++;

			// update the section offset in the section table
			if (sectID == aSection) {
				ByteArrayUtil.putInt(mByteStream, streamOffset, false, aNewOffset);
				return;
			}

			streamOffset += 4;
		}
	}

	private int expandCapacity(char aSection, int aBytesNeeded, int aIndexOfExpandingEntry)
	{
		return expandCapacity(true, aSection, aBytesNeeded, aIndexOfExpandingEntry);
	}

	private int expandCapacity(boolean aExpandExtraInSection, char aSection, int aBytesNeeded, int aIndexOfExpandingEntry)
	{
		// A request for 0 bytes means only more indexes are needed. That case uses a smaller 1.4
		// multiplier for the whole buffer.
		boolean expandingBecauseWeNeedIndexes = aBytesNeeded == 0;

		double totalBufferMultiplier;
		double nonFocussedSectionMultiplier;

		if (expandingBecauseWeNeedIndexes) {
			totalBufferMultiplier = 1.4;
			nonFocussedSectionMultiplier = 1.2;
		}
		else if (aExpandExtraInSection) {
			totalBufferMultiplier = 1.5;
			nonFocussedSectionMultiplier = 1.2;
		}
		else {
			totalBufferMultiplier = 1.5;
			nonFocussedSectionMultiplier = 1.5;
		}

		// first, determine if there is enough room after the last section.
		// if there is, move only the expanding section to the end of the buffer
		if (aExpandExtraInSection && aSection != ' ') {
			char lastSectID = getLastSectionInStream();
			if (aSection != lastSectID) {
				// The space after the last section is checked first. When it is large enough, only
				// the growing section is moved there, which avoids copying the whole buffer.
				int unusedRoomInLastSection = mByteStream.length - 1 - getSectionEndOffset(lastSectID);
				int originalSectionSize = getSectionSize(aSection);
				int estimatedNewSectionSize = originalSectionSize * 2 + aBytesNeeded;

				// Half the free tail must hold twice the section plus the request. For example, a
				// 1000-byte section needing 200 bytes requires at least 4400 free bytes.
				if (unusedRoomInLastSection / 2 >= estimatedNewSectionSize) {
					byte[] movingSectionBuff = ByteArrayFactory.acquire(estimatedNewSectionSize);
					movingSectionBuff = copySectionWhileExpandingIndexes(aSection, expandingBecauseWeNeedIndexes, movingSectionBuff, 0, aIndexOfExpandingEntry);
					int expandedSize = ByteArrayUtil.getInt(movingSectionBuff, 0);
					int expandedSizeWithRoomToGrow = (int)((aBytesNeeded + Math.max(originalSectionSize, expandedSize)) * totalBufferMultiplier);
					boolean movedSection = false;
					if (unusedRoomInLastSection / 2 >= expandedSizeWithRoomToGrow) {
						// The moved section is placed at the end of the buffer. Its old space is
						// left in place, and only the section table points to the new copy.
						int newPosition = mByteStream.length - expandedSizeWithRoomToGrow;
						ByteArrayUtil.putByteArray(mByteStream, newPosition, false, movingSectionBuff, expandedSize);
						updateSectionOffsetInSectionTable(aSection, newPosition);
						calculateSectionInfo();
						movedSection = true;
						if (aExpandExtraInSection && !expandingBecauseWeNeedIndexes) {
							UpdateableDirectStreamFactory.logSectionExpansion(aSection, expandedSizeWithRoomToGrow);
						}
					}

					ByteArrayFactory.release(movingSectionBuff);

					if (movedSection) {
						return findEmptyIndex(aSection);
					}
				}
			}
		}

		// The new buffer is the bytes in use plus the request, times the multiplier. For example,
		// (10000 + 200) * 1.5 = 15300 bytes.
		byte[] newBuffer = ByteArrayFactory.acquire((int)((mBytesInUse + aBytesNeeded) * totalBufferMultiplier));

		// WRITE HEADER
		int cursor = 0;
		System.arraycopy(mByteStream, cursor, newBuffer, cursor, 4);
		cursor += 4;
		ByteArrayUtil.putInt(newBuffer, cursor, false, 5);
		cursor += 4;
		// skip the section table
		cursor += 25;

		int sectSizeWithExtra = 0;
		int sectBytesInUse = 0;
		int origBytesInUse = 0;

		char curSection = ' ';

		// write out each section except the one being expanded; that one is written last.
		for (int sectionTableIndex = 0; sectionTableIndex < 5; sectionTableIndex++) {
			curSection = sectionIndex2ID(sectionTableIndex);

			// The targeted section is written last so it has the buffer's free tail to grow into.
			// Other sections get 20% or 50% slack.
			if (!aExpandExtraInSection || curSection != aSection) {
				newBuffer = copySectionWhileExpandingIndexes(curSection, false, newBuffer, cursor, -1);
				writeSectionTableEntry(newBuffer, sectionTableIndex, curSection, cursor);

				origBytesInUse = getSectionSize(curSection);
				sectBytesInUse = ByteArrayUtil.getInt(newBuffer, cursor);

				sectSizeWithExtra = (int)(Math.max(origBytesInUse, sectBytesInUse) * nonFocussedSectionMultiplier);

				cursor += sectSizeWithExtra;
			}
		}

		int newSizeOfTargetedSection = 0;
		if (aExpandExtraInSection) {
			curSection = aSection;
			newBuffer = copySectionWhileExpandingIndexes(aSection, expandingBecauseWeNeedIndexes, newBuffer, cursor, aIndexOfExpandingEntry);
			writeSectionTableEntry(newBuffer, sectionID2Index(aSection), aSection, cursor);

			origBytesInUse = getSectionSize(aSection);
			sectBytesInUse = ByteArrayUtil.getInt(newBuffer, cursor);

			sectSizeWithExtra = (int)((aBytesNeeded + Math.max(origBytesInUse, sectBytesInUse)) * totalBufferMultiplier);
			newSizeOfTargetedSection = sectSizeWithExtra;

			cursor += sectSizeWithExtra;
		}

		// Indexes are renumbered by the copy, so the cached string search position is reset.
		mLastEmptyStringIndex = -1;
		if (!mSharedBuffer) {
			ByteArrayFactory.release(mByteStream);
		}

		mByteStream = newBuffer;
		mSharedBuffer = false;
		calculateSectionInfo();
		// curSection is the last section written, so its end marks the used length of the stream.
		mLength = getSectionEndOffset(curSection) + 1;

		if (aExpandExtraInSection && !expandingBecauseWeNeedIndexes) {
			UpdateableDirectStreamFactory.logSectionExpansion(aSection, newSizeOfTargetedSection);
		}
		UpdateableDirectStreamFactory.logBufferExpansion(mLength);

		if (aSection != ' ') {
			// return an empty index in the expanded section
			return findEmptyIndex(aSection);
		}
		else {
			return -1;
		}
	}

	// copy a shared buffer before it is modified
	private void copyBufferIfShared()
	{
		// Rewriting the whole stream through expandCapacity with section ' ' puts every section
		// into a newly acquired array. The shared array stays untouched, and expandCapacity does
		// not release it because the flag is still set at that point.
		if (mSharedBuffer) {
			UpdateableDirectStreamFactory.logSharedStreamCopies();
			expandCapacity(false, ' ', 0, -1);
			mSharedBuffer = false;
		}
	}

	private int findReusableAttributeEntryOffset()
	{
		int numEntries = getSectionNumIndexes('A');
		int entriesOffset = getSectionEntriesOffset('A');

		int offset = entriesOffset;

		for (int i = 0; i < numEntries; i++) {
			char sectionID = (char)ByteArrayUtil.getByte(mByteStream, offset);
			// An attribute entry is 5 bytes, a section ID then a string index. An ID other than S,
			// P or L, including the ' ' written by deleteAttribute, marks it free.
			if (sectionID == ' ' || (sectionID != 'S' && sectionID != 'P' && sectionID != 'L')) // if not in use
			{
				return offset - entriesOffset;
			}
			offset += 5;
		}

		return -1;
	}

	/**
	 * Add an attribute for this section.  Return offset to created attribute entry.
	 */
	int addAttribute(
			char aSectionID,
			String aAttributeString)
	{
		if (aAttributeString == null || aAttributeString.length() == 0) {
			throw new InvalidParameterException("aAttributeString", this.getClass().getName(), "addAttribute(char, String)", "cannot be null or empty");
		}

		copyBufferIfShared();
		// find a free attribute entry
		boolean reusingEntry = false;
		int entryOffset = findReusableAttributeEntryOffset();
		if (entryOffset == -1) {
			// When nothing is free, the entry is appended at the current end of the attribute
			// entries.
			entryOffset = getSectionEntriesSize('A');
		}
		else {
			reusingEntry = true;
		}

		writeAttribute(aSectionID, aAttributeString, entryOffset, reusingEntry);
		// add to attribute count
		if (!reusingEntry) {
			int countOffset = getSectionBeginOffset('A') + 4;
			int numEntries = getSectionNumIndexes('A');
			ByteArrayUtil.putInt(mByteStream, countOffset, false, numEntries + 1);
			incrementSectionNumIndexes('A');
		}

		return entryOffset;
	}

	void updateAttribute(
			int aEntryOffset,
			char aSectionID,
			String aNewAttributeString)
	{
		copyBufferIfShared();
		ByteArrayUtil.putByte(mByteStream, getAttributeOffset(aEntryOffset), false, aSectionID);
		int originalStringIndex = ByteArrayUtil.getInt(mByteStream, getAttributeOffset(aEntryOffset) + 1);
		int newStringIndex = updateString(originalStringIndex, aNewAttributeString);
		// The string index is rewritten only when updateString placed the value under a different
		// index.
		if (newStringIndex != originalStringIndex) {
			ByteArrayUtil.putInt(mByteStream, getAttributeOffset(aEntryOffset) + 1, false, newStringIndex);
		}
	}

	// for a list element reference, the list's attribute takes the element's mode, type and class
	// where the list's own are unknown
	String updatePropertyAttribute(
			String aReference,
			String aAttribute)
	{
		copyBufferIfShared();
		int propOffset = getPropertyOffset(aReference);
		char sectionID = getPropertySectionID(propOffset);
		int attrOffset = getPropertyFieldIndex(propOffset, 'A');

		// Only list properties take their mode, type and class from the element's attribute. This
		// happens only when the reference ends in a valid list subscript and the list's own value
		// is unknown.
		if (sectionID == 'S' || sectionID == 'L') {

			String subscript = PropertyReference.getSubscriptOfLastProperty(aReference);
			if (subscript != null && PropertyReference.isValidListSubscript(subscript)) {
				String currentAttribute = getPropertyAttributeString(propOffset);
				PropertyInfoBase currentPropInfo = DictionaryCache.getPropertyInfo(PropertyInfoBase.getEntryCodeFromAttribute(currentAttribute));
				ImmutablePropertyInfo newPropInfo = DictionaryCache.getPropertyInfo(PropertyInfoBase.getEntryCodeFromAttribute(aAttribute));

				char elemMode = newPropInfo.getMode();
				char listMode = currentPropInfo.getMode();
				if (PropertyInfoBase.isModeUnknown(listMode) && !PropertyInfoBase.isModeUnknown(elemMode)) {
					currentPropInfo = currentPropInfo.changeMode(PropertyInfoBase.convertScalarModeToList(elemMode));
				}

				char elemType = newPropInfo.getType();
				char listType = currentPropInfo.getType();
				if (PropertyInfoBase.isTypeUnknown(listType) && !PropertyInfoBase.isTypeUnknown(elemType)) {
					currentPropInfo = currentPropInfo.changeType(elemType);
				}

				String elemClass = newPropInfo.getEmbeddedPageClass();
				String listClass = currentPropInfo.getEmbeddedPageClass();
				if (listClass.length() == 0 && elemClass.length() > 0) {
					currentPropInfo = currentPropInfo.changeClass(elemClass);
				}

				aAttribute = PropertyInfoBase.changeEntryCode(currentAttribute, currentPropInfo.getEntryCode());
			}
		}

		updateAttribute(attrOffset, sectionID, aAttribute);
		return aAttribute;
	}

	/** Writes an attribute entry. */
	private void writeAttribute(
			char aSectionID,
			String aAttributeString,
			int aEntryOffset,
			boolean aReusingEntry)
	{
		int reuseStringIndex = -1; // default is to use a free index
		if (aReusingEntry) {
			// retrieve the string index in order to reuse the string entry
			reuseStringIndex = ByteArrayUtil.getInt(mByteStream, getSectionEntriesOffset('A') + aEntryOffset + 1);
		}

		// write the string
		int attributeStringIndex = addString(aAttributeString, reuseStringIndex);
		// if writing at end of section, then expand the section
		boolean writingAtEndOfSection = (getSectionEntriesOffset('A') + aEntryOffset) > getSectionEndOffset('A');

		if (writingAtEndOfSection) {
			// size of the section id and the index of the attribute string
			ensureCapacity('A', 5);
			changeSectionSize('A', 5);
		}

		int offset = getSectionEntriesOffset('A') + aEntryOffset;

		ByteArrayUtil.putByte(mByteStream, offset, false, aSectionID);
		offset++;

		// write the index of the string
		ByteArrayUtil.putInt(mByteStream, offset, false, attributeStringIndex);
	}

	void deleteAttribute(int aEntryOffset)
	{
		copyBufferIfShared();
		int offset = getSectionEntriesOffset('A') + aEntryOffset;
		// remove the attribute string
		int stringIndex = ByteArrayUtil.getInt(mByteStream, offset + 1);
		deleteString(stringIndex);
		// write ' ' over original section id
		ByteArrayUtil.putByte(mByteStream, offset, false, ' ');
	}

	private void deletePropertyValue(int aPageIndex, int aPropOffsetFromPage)
	{
		int absFirstPropOffset = getFirstPropertyEntryOffset(aPageIndex);

		char sectionID = getPropertySectionID(aPropOffsetFromPage + absFirstPropOffset);
		int valueIndex = getPropertyValueIndex(aPropOffsetFromPage + absFirstPropOffset);

		switch (sectionID) {
			case 'L':
				deletePageList(valueIndex);
				break;
			case 'P':
				deletePage(valueIndex, true);
				break;
			case 'S':
				deleteString(valueIndex);
				break;
			default:
				throw new PRRuntimeException("unknown section ID: " + sectionID);
		}
	}

	boolean deleteProperty(String aReference)
	{
		PropertyReference ref = PropertyReferencePool.get(aReference);

		// get page
		int pageIndex = getLeafPageIndex(ref, true);

		if (pageIndex >= 0) {
			copyBufferIfShared();
			int propOffset = getPropertyOffsetFromPage(pageIndex, ref.getLastProperty(false, true), true);

			if (propOffset >= 0) {
				deleteProperty(pageIndex, propOffset);
				return true;
			}
		}

		return false;
	}

	boolean deletePropertyValue(String aReference)
	{
		copyBufferIfShared();
		PropertyReference ref = PropertyReferencePool.get(aReference);

		// get page
		int leafPageIndex = getLeafPageIndex(ref, false);

		String propName = ref.getLastProperty(false, true);
		int propOffsetFromPage = getPropertyOffsetFromPage(leafPageIndex, propName, false);

		if (propOffsetFromPage >= 0) {
			int absFirstPropOffset = getFirstPropertyEntryOffset(leafPageIndex);

			// Embedded pages keep their entry and index and are only emptied, so the property
			// still points to a valid page.
			if (getPropertySectionID(propOffsetFromPage + absFirstPropOffset) == 'P') {
				// embedded pages are cleared, not deleted
				clearPage(getPropertyValueIndex(propOffsetFromPage + absFirstPropOffset));
			}
			else {
				deletePropertyValue(leafPageIndex, propOffsetFromPage);

				// now that the value is deleted, remove index
				setPropertyField(propOffsetFromPage + absFirstPropOffset, 'V', -1);
			}
			return true;
		}
		return false;
	}

	private void deleteProperty(int aPageIndex, int aPropOffsetInPage)
	{
		int absBeginPropsOffset = getFirstPropertyEntryOffset(aPageIndex);

		char sectionID = getPropertySectionID(aPropOffsetInPage + absBeginPropsOffset);
		int valueIndex = getPropertyFieldIndex(aPropOffsetInPage + absBeginPropsOffset, 'V');

		if (sectionID == 'S') {
			// if string list mode, delete each string in the list
			String attr = getPropertyAttributeString(aPropOffsetInPage + absBeginPropsOffset);
			char mode = PropertyInfoBase.getModeFromAttribute(attr);
			// A string list owns the value and messages strings of each element. They are freed
			// before the list entry itself.
			if (PropertyInfoBase.isModeList(mode) && valueIndex != -1) {
				int listOffset = getStringOffset(valueIndex);
				int numEntries = getStringListSize(listOffset);
				int cursor = listOffset + 8;
				for (int i = 0; i < numEntries; i++) {
					deleteString(getListEntryValueIndex(cursor));
					deleteString(getListEntryMessagesIndex(cursor));
					cursor += 8;
				}
			}

			deleteString(valueIndex);
		}
		else if (sectionID == 'P') {
			deletePage(valueIndex, true);
		}
		else if (sectionID == 'L') {
			// delete the pagelist entry and all pages in the list
			deletePageList(valueIndex);
		}

		// re-retrieve this offset -- it may have changed
		absBeginPropsOffset = getFirstPropertyEntryOffset(aPageIndex);

		deleteString(getPropertyFieldIndex(aPropOffsetInPage + absBeginPropsOffset, 'M'));
		deleteAttribute(getPropertyFieldIndex(aPropOffsetInPage + absBeginPropsOffset, 'A'));

		setPropertyField(aPropOffsetInPage + absBeginPropsOffset, 'V', -1);
		setPropertyField(aPropOffsetInPage + absBeginPropsOffset, 'M', -1);
		setPropertyField(aPropOffsetInPage + absBeginPropsOffset, 'A', -1);
	}

	void deletePage(int aPageIndex, boolean aDeleteReference)
	{
		if (aPageIndex == -1) {
			return;
		}
		copyBufferIfShared();
		clearPage(aPageIndex);

		if (aDeleteReference) {
			deleteReferenceByPageIndex(aPageIndex);
		}

		int pageOffset = getPageOffset(aPageIndex);
		writeUnusedPageEntry(aPageIndex, pageOffset - getSectionEntriesOffset('P'), getPageEntrySize(aPageIndex));
	}

	void clearPage(int aPageIndex)
	{
		if (aPageIndex == -1) {
			return;
		}
		copyBufferIfShared();

		int numPropEntries = getNumPropEntries(aPageIndex);
		int cursor = 0;
		int absFirstPropEntryOffset = getFirstPropertyEntryOffset(aPageIndex);
		for (int i = 0; i < numPropEntries; i++) {
			// skip deleted properties
			if (!isDeletedPropertyEntry(cursor + absFirstPropEntryOffset)) {
				deleteProperty(aPageIndex, cursor);
			}

			absFirstPropEntryOffset = getFirstPropertyEntryOffset(aPageIndex);
			// The name string is freed for every entry, deleted or not. This leaves the page with
			// no named properties.
			deleteString(getPropertyFieldIndex(cursor + absFirstPropEntryOffset, 'N')); // free up this string for potential reuse
			setPropertyField(cursor + absFirstPropEntryOffset, 'N', -1); // clear field name index for this field
			cursor += 24;
		}

		deleteString(getPageMessagesIndex(aPageIndex));
	}

	private void deletePageList(int aPageListIndex)
	{
		if (aPageListIndex == -1) {
			return;
		}

		int listOffset = getPageListOffset(aPageListIndex);
		int numEntries = getPageListSize(listOffset);

		// The 4-byte element count precedes the 8-byte elements.
		int cursor = listOffset + 4;
		for (int i = 0; i < numEntries; i++) {
			deletePage(getListEntryValueIndex(cursor), true);
			deleteString(getListEntryMessagesIndex(cursor));
			cursor += 8;
		}

		writeUnusedPageListEntry(aPageListIndex, listOffset);
	}

	private void deleteReferenceByPageIndex(int aPageIndex)
	{
		int sectOffset = getReferenceSectionOffset();

		// number of references
		int numIndexes = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);

		// offset to the first reference, immediately after numindexes
		int cursor = sectOffset + 8;

		// look for page index
		boolean foundPageIndex = false;
		for (int i = 0; i < numIndexes; i++) {
			int pageIndex = this.getReferencePageIndex(cursor);
			if (pageIndex == aPageIndex) {
				foundPageIndex = true;
				break;
			}
			cursor += 16;
		}

		if (foundPageIndex) {
			// deleteReference takes an offset relative to the section start.
			this.deleteReference(cursor - sectOffset);
		}
	}

	private void deleteReference(int aOffsetInSection)
	{
		int refSectionOffset = getSectionBeginOffset('R');

		// delete string
		int lastReferenceOffset;
		deleteString(getReferenceStringIndex(refSectionOffset + aOffsetInSection));

		// get number of indices in reference section
		int numIndexes = ByteArrayUtil.getInt(mByteStream, refSectionOffset + 4);
		// The last position whose following entry still needs to be shifted down. For example,
		// with 3 references the loop stops at the second one.
		lastReferenceOffset = (numIndexes - 2) * 16 + getSectionEntriesOffset('R');

		// shift the following references back one spot
		for (int offset = refSectionOffset + aOffsetInSection; offset <= lastReferenceOffset; offset += 16) {
			// a reference is 16 bytes: 8 byte hash, 4 byte string index, 4 byte page index
			ByteArrayUtil.putByteArray(mByteStream, offset, false, mByteStream, offset + 16, 16);
		}

		// update number of references
		ByteArrayUtil.putInt(mByteStream, refSectionOffset + 4, false, numIndexes - 1);

		// update size of section
		changeSectionSize('R', -16);
	}

	private void deleteReference(String aReference)
	{
		int sectOffset = getReferenceSectionOffset();

		// number of references
		int numIndexes = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);
		// References are kept in hash order, so a binary search finds them.
		int refOffset = binarySearchOnHashedReference(aReference, sectOffset + 8, numIndexes, 16, false);
		if (refOffset >= 0) {
			deleteReference(refOffset - sectOffset);
		}
	}

	boolean addStringProperty(String aAbsoluteReference, String aAttributeString, String aValue)
	{
		copyBufferIfShared();
		int valueIndex = addString(aValue);
		return addOrUpdateProperty(aAbsoluteReference, null, -1, 'S', aAttributeString, valueIndex);
	}

	boolean addStringProperty(String aSimplePropName, int aPageIndex, String aAttributeString,
	String aValue)
	{
		copyBufferIfShared();
		int valueIndex = addString(aValue);
		return addOrUpdateProperty(null, aSimplePropName, aPageIndex, 'S', aAttributeString, valueIndex);
	}

	boolean addJavaObjectProperty(String aReference, String aAttributeString,
	byte[] aValue)
	{
		copyBufferIfShared();
		int valueIndex = addSerializedJavaObject(aValue, -1);
		return addOrUpdateProperty(aReference, null, -1, 'S', aAttributeString, valueIndex);
	}

	boolean addStringListProperty(String aReference, String aAttributeString)
	{
		copyBufferIfShared();

		// the list entry is created when the first element is added
		return addOrUpdateProperty(aReference, null, -1, 'S', aAttributeString, -1);
	}

	void addStringToListProperty(String aReference, int aIndexInList, String aValue, boolean aInsert)
	{
		copyBufferIfShared();
		addStringToListProperty(aReference, aIndexInList, aValue, aInsert, false);
	}

	void addJavaObjectToListProperty(String aReference, int aIndexInList, byte[] aValue, boolean aInsert)
	{
		copyBufferIfShared();
		addStringToListProperty(aReference, aIndexInList, aValue, aInsert, true);
	}

	private void addStringToListProperty(String aReference, int aIndexInList, Object aValue, boolean aInsert, boolean aIsJavaObject)
	{
		int propOffset = getPropertyOffset(aReference);

		if (getPropertySectionID(propOffset) != 'S') {
			throw new PRRuntimeException("addStringToListProperty can't add a string to non-string list property " + aReference);
		}

		int stringListIndex = getPropertyValueIndex(propOffset);
		boolean newList = stringListIndex == -1;

		int stringListSize = 0;
		if (!newList) {
			stringListSize = getStringListSize(getStringOffset(stringListIndex));
		}

		if (aIndexInList == -1) {
			aIndexInList = stringListSize;
		}

		// Indexes past the end are rejected. The list size itself appends.
		if (stringListSize < aIndexInList) {
			throw new IndexOutOfBoundsException(
				"attempted to add list element " + (aIndexInList + 1) + " to property " + aReference + " which currently only has " + stringListSize + " elements.");
		}

		// An update overwrites the element in place. An insert, or the first element of a new
		// list, rebuilds the list entry with one more element.
		if (newList || aInsert) {
			if (aIsJavaObject) {
				stringListIndex = addJavaObjectToList(aIndexInList, (byte[])aValue, stringListIndex);
			}
			else {
				stringListIndex = addStringToList(aIndexInList, (String)aValue, stringListIndex);
			}
		}
		else { // updating
			if (aIsJavaObject) {
				updateJavaObjectInList(aIndexInList, (byte[])aValue, stringListIndex);
			}
			else {
				updateStringInList(aIndexInList, (String)aValue, stringListIndex);
			}
		}

		if (newList) {
			// re-retrieve property (because offsets may have changed)
			propOffset = getPropertyOffset(aReference);
			setPropertyField(propOffset, 'V', stringListIndex);
		}
	}

	void removeStringFromListProperty(String aReference, int aIndexInList)
	{
		copyBufferIfShared();
		int propOffset = getPropertyOffset(aReference);

		if (getPropertySectionID(propOffset) != 'S') {
			throw new PRRuntimeException("removeStringFromListProperty can't remove a string from non-string list property " + aReference);
		}
		int stringListIndex = getPropertyValueIndex(propOffset);

		int stringListSize = 0;

		if (stringListIndex >= 0) {
			stringListSize = getStringListSize(getStringOffset(stringListIndex));
		}

		// Unlike the clear operations, removal throws on an invalid index.
		if (aIndexInList < 0 || aIndexInList >= stringListSize) {
			throw new IndexOutOfBoundsException(
				"attempted to remove list element " + (aIndexInList + 1) + " from property " + aReference + " which currently only has " + stringListSize + " elements.");
		}

		// write the new list without the specified element.
		removeStringFromList(stringListIndex, aIndexInList);
	}

	/** Clears a value in the list without removing an element. */
	void clearStringInListProperty(String aReference, int aIndexInList)
	{
		copyBufferIfShared();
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

		if (aIndexInList < 0 || aIndexInList >= stringListSize) {
			// Clearing an element that does not exist does nothing.
			return; //not a valid index
		}
		// clear the string value
		updateStringInList(aIndexInList, "", stringListIndex);
		// get rid of any messages info
		int entryOffset = getStringListEntryOffset(listOffset, aIndexInList);
		int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
		if (originalMessagesIndex != -1) {
			deleteString(originalMessagesIndex);
			setListEntryMessages(entryOffset, -1);
		}
	}

	void removePageFromListProperty(String aReference, int aIndexInList)
	{
		copyBufferIfShared();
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
			// An index of -1 means the last element.
			aIndexInList = listSize - 1;
		}

		if (aIndexInList < 0 || aIndexInList >= listSize) {
			throw new IndexOutOfBoundsException(
				"attempted to remove list element " + (aIndexInList + 1) + " to property " + aReference + " which currently only has " + listSize + " elements.");
		}

		// update references that point to this page and the following pages
		removePageListReference(aReference, aIndexInList);

		// write the new list without the element
		removePageFromList(listIndex, aIndexInList);
	}

	void clearPageInListProperty(String aReference, int aIndexInList)
	{
		copyBufferIfShared();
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

		if (aIndexInList < 0 || aIndexInList >= listSize) {
			return; // not a valid index
		}
		// remove child page properties and values, but not the actual page element
		int elementEntryOffset = getPageListEntryOffset(getPageListOffset(listIndex), aIndexInList);

		// this is the value index for the page that is the element in the list
		int pageIndex = getListEntryValueIndex(elementEntryOffset);
		clearPage(pageIndex);

		// get rid of any messages info
		int originalMessagesIndex = getListEntryMessagesIndex(elementEntryOffset);
		if (originalMessagesIndex != -1) {
			deleteString(originalMessagesIndex);
			setListEntryMessages(elementEntryOffset, -1);
		}
	}

	int addPageToList(
		int aIndexInList,
		int aPageIndex,
		int aPageListIndex)
	{
		int curSize = 4;
		int originalOffset = -1;

		// Returns the list index to store in the property. An existing list keeps its original
		// index.
		int originalPageListIndex = aPageListIndex;
		if (originalPageListIndex >= 0) {
			// offset to list entry from section entries
			originalOffset = getPageListOffsetFromEntries(originalPageListIndex);

			// the element count at the beginning of the list entry
			int curCount = ByteArrayUtil.getInt(mByteStream, originalOffset + getSectionEntriesOffset('L'));
			curSize = curCount * 8 + 4;

			// Appending checks whether the 8 bytes after the list are free. If so, the element is
			// written there instead of copying the list.
			if (aIndexInList == curCount) {
				// appending: if the space right after the list is free, the new element is written
				// there in place instead of copying the whole list
				int abuttingEntryOffset = originalOffset + curSize;
				boolean foundAbuttingEntry = false;
				boolean appendOK = false;
				boolean anyEntriesAfterThisOne = false;

				int numIndexes = getSectionNumIndexes('L');

				int offsetToCount = getIndexBeginningOffset('L');
				int indexCursor = offsetToCount + 4;

				for (int i = 0; i < numIndexes; i++) {
					int indexValue = ByteArrayUtil.getInt(mByteStream, indexCursor);

					if (indexValue != -1) { // skip free positions
						boolean entryInUse;

						// check for reusable entry
						if (indexValue < -1) {
							indexValue = -indexValue;
							entryInUse = false;
						}
						else {
							entryInUse = true;
						}

						// The first index at or after the byte just past the list decides the
						// outcome. In-use space blocks the append, while reusable space is
						// absorbed into the list.
						if (indexValue >= abuttingEntryOffset) {
							anyEntriesAfterThisOne = true;
							if (indexValue <= abuttingEntryOffset + 8) {
								if (entryInUse) {
									appendOK = false;
								}
								else {
									// the reusable space is taken over by the list
									updateIndex('L', i, -1);
									appendOK = true;
								}

								foundAbuttingEntry = true;
								break;
							}
						}
					}

					indexCursor += 4;
				}

				// the list is at the end of the section's entries
				if (!foundAbuttingEntry) {
					// the offset just past the appended element
					int offsetOfLastByteWhenAppending = abuttingEntryOffset + getSectionEntriesOffset('L') + 8;

					// Appending past the section's space expands it, with this list copied last.
					// The list's offset must then be read again.
					if (offsetOfLastByteWhenAppending >= getSectionNextSectionOffset('L')) {
						// expanding moves the list, so recompute the offsets
						expandCapacity('L', 8, aPageListIndex);

						originalOffset = getPageListOffsetFromEntries(originalPageListIndex);
						abuttingEntryOffset = originalOffset + curSize;
					}
					appendOK = true;
				}

				if (appendOK) {
					// write the new element
					int absAbuttingEntryOffset = abuttingEntryOffset + getSectionEntriesOffset('L');
					ByteArrayUtil.putInt(mByteStream, absAbuttingEntryOffset, false, aPageIndex);
					ByteArrayUtil.putInt(mByteStream, absAbuttingEntryOffset + 4, false, -1);

					// update the element count
					ByteArrayUtil.putInt(mByteStream, originalOffset + getSectionEntriesOffset('L'), false, curCount + 1);

					// Growing into space counted inside the section must not grow the section
					// again.
					if (!anyEntriesAfterThisOne) {
						// grow the section
						changeSectionSize('L', 8);
					}

					// This branch returns the page index, not the list index.
					return aPageIndex;
				}
			}
		}

		int newSize = curSize + 8;

		//find a place to write the new entry
		int newPageListIndex = preparePageListEntry(newSize);

		// compute offset to the new entry
		int entryOffset = getPageListOffsetFromEntries(newPageListIndex);

		// retrieve the original entry offset - value may have changed during preparePageListEntry.
		originalOffset = getPageListOffsetFromEntries(originalPageListIndex);

		// A new list has no source, and -1 tells writeListWithNewEntry to write a one-element
		// list.
		int absOriginalOffset = originalOffset == -1 ? -1 : originalOffset + getSectionEntriesOffset('L');
		writeListWithNewEntry(entryOffset + getSectionEntriesOffset('L'), absOriginalOffset, aIndexInList, aPageIndex, false);

		if (aPageListIndex != -1) {
			// the original index points to the new entry
			updateIndex('L', aPageListIndex, entryOffset);

			// make block at original offset reusable
			updateIndex('L', newPageListIndex, originalOffset == 0 ? -1 : -originalOffset);
			newPageListIndex = aPageListIndex;
		}

		return newPageListIndex;
	}

	private void removePageFromList(
		int aListIndex,
		int aIndexInList)
	{
		// delete the page that the list entry is pointing to as well as any associated messages
		int elementEntryOffset = getPageListEntryOffset(getPageListOffset(aListIndex), aIndexInList);

		deletePage(getListEntryValueIndex(elementEntryOffset), false);
		deleteString(getListEntryMessagesIndex(elementEntryOffset));

		int originalOffset = getPageListOffsetFromEntries(aListIndex);
		int curSize = ByteArrayUtil.getInt(mByteStream, originalOffset + getSectionEntriesOffset('L')) * 8 + 4;
		int newSize = curSize - 8;

		// Write new list.
		int newIndex = preparePageListEntry(newSize);

		// compute offset to the new entry
		int newEntryOffset = getPageListOffsetFromEntries(newIndex);

		// retrieve offset to obtain the updated pl entry offset
		if (originalOffset != -1) {
			originalOffset = getPageListOffsetFromEntries(aListIndex);
		}

		int absOriginalOffset = originalOffset == -1 ? -1 : originalOffset + getSectionEntriesOffset('L');
		writeListWhileRemovingEntry(newEntryOffset + getSectionEntriesOffset('L'), absOriginalOffset, aIndexInList, false);

		updateIndex('L', aListIndex, newEntryOffset);
		// The old space goes to the new index as a non-negative offset, which looks like an entry
		// in use.
		updateIndex('L', newIndex, originalOffset);
	}

	private int
		addStringToList(
		int aIndexInList,
		int aValueIndex,
		int aStringListIndex)
	{
		int curSize = 4;
		int originalOffset = -1;
		if (aStringListIndex >= 0) {

			// offset to list entry from section entries
			originalOffset = getStringOffsetFromEntries(aStringListIndex);
			if (originalOffset >= 0) {
				// the entry size; negative for lists
				curSize = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + originalOffset);

				// List entries store a negative size, so a non-negative size means a plain string
				// or an invalid target.
				if (curSize >= 0) {
					throw new InvalidParameterException("aStringListIndex", this.getClass().getName(), "addStringToList(int, String, int)", "attempted to add string to non-list entry");
				}

				curSize = Math.abs(curSize);
			}
		}

		int newSize = curSize + 8;

		//find a place to write the new entry
		int newIndex = prepareStringEntry(newSize);

		// retrieve the original entry offset - value may have changed during prepareStringEntry.
		if (originalOffset >= 0) {
			// prepareStringEntry can expand and move the string section, so the offset of the
			// source list is read again.
			originalOffset = getStringOffsetFromEntries(aStringListIndex);
		}

		// compute offset to the new entry
		int entryOffset = getStringOffset(newIndex);

		int absOriginalOffset = originalOffset == -1 ? -1 : originalOffset + getStringSectionEntriesOffset();
		writeListWithNewEntry(entryOffset, absOriginalOffset, aIndexInList, aValueIndex, true);

		if (aStringListIndex != -1) {
			// the original index points to the new entry
			updateIndex('S', aStringListIndex, entryOffset - getStringSectionEntriesOffset()); // index values are in relation to the entries, not the section

			// make block at original offset reusable
			updateIndex('S', newIndex, -originalOffset);

			// write the size of the reusable block
			ByteArrayUtil.putInt(mByteStream, absOriginalOffset, false, curSize);
			newIndex = aStringListIndex;
		}

		return newIndex;
	}

	private void removeStringFromList(
		int aStringListIndex,
		int aIndexInList)
	{
		// delete the value and messages of the element
		int elementEntryOffset = getStringListEntryOffset(getStringOffset(aStringListIndex), aIndexInList);
		deleteString(getListEntryValueIndex(elementEntryOffset));
		deleteString(getListEntryMessagesIndex(elementEntryOffset));

		int originalOffset = getStringOffsetFromEntries(aStringListIndex);

		int curSize = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + originalOffset);
		if (curSize >= 0) {
			throw new
				InvalidParameterException("aStringListIndex", this.getClass().getName(), "removeStringFromList(int, int)", "attempted to remove string from non-list entry");
		}
		curSize = Math.abs(curSize);
		int newSize = curSize - 8;

		// Write new list.
		int newIndex = prepareStringEntry(newSize);

		// compute offset to the new entry
		int listEntryOffset = getStringOffset(newIndex);

		// prepareStringEntry may have moved the section, so the source offset is read again.
		if (originalOffset >= 0) {
			originalOffset = getStringOffsetFromEntries(aStringListIndex);
		}

		int absOriginalOffset = originalOffset == -1 ? -1 : originalOffset + getStringSectionEntriesOffset();

		writeListWhileRemovingEntry(listEntryOffset, absOriginalOffset, aIndexInList, true);

		// the original index points to the new entry
		updateIndex('S', aStringListIndex, listEntryOffset - getStringSectionEntriesOffset());

		// newIndex takes the original offset
		updateIndex('S', newIndex, originalOffset);
	}

	// Add an embedded page property
	boolean addPageProperty(String aReference, String aAttributeString)
	{
		int existingPageIndex = getReferencePageIndex(aReference);
		// do not overwrite values-- this method can't be used to change the attribute string
		if (existingPageIndex != -1) {
			return false;
		}
		copyBufferIfShared();

		if (aAttributeString == null) {
			aAttributeString = "@Z:S?N";
		}

		int valueIndex = addPage(aReference);
		return addOrUpdateProperty(aReference, null, -1, 'P', aAttributeString, valueIndex);
	}

	int addGroupProperty(String aReference, String aAttributeString)
	{
		int existingPageIndex = getReferencePageIndex(aReference);
		// do not overwrite values-- this method can't be used to change the attribute string
		if (existingPageIndex != -1) {
			// An existing group page is returned as is, without touching its attribute.
			return existingPageIndex;
		}
		copyBufferIfShared();

		if (aAttributeString == null) {
			aAttributeString = "@Z:U?N";
		}

		int valueIndex = addPage(aReference);
		addOrUpdateProperty(aReference, null, -1, 'P', aAttributeString, valueIndex);
		return valueIndex;
	}

	boolean addPageListProperty(String aReference, String aAttributeString)
	{
		copyBufferIfShared();
		// the page list entry is created when the first page is added
		return addOrUpdateProperty(aReference, null, -1, 'L', aAttributeString, -1);
	}

	// add or append a message to this property
	void addMessage(String aReference, String aMessage)
	{
		copyBufferIfShared();
		int propOffset = getPropertyOffset(aReference);
		// Messages can only be added to an existing property that has not been deleted.
		if (propOffset < 0 || isDeletedPropertyEntry(propOffset)) {
			throw new PRRuntimeException("cannot add message to non-existant property: " + aReference);
		}

		int originalMessagesIndex = getPropertyFieldIndex(propOffset, 'M');
		int newMsgIndex = addMessageToExisting(originalMessagesIndex, aMessage);
		// need to re-retrieve property offset -- it may have been moved
		propOffset = getPropertyOffset(aReference);
		setPropertyField(propOffset, 'M', newMsgIndex);
		String origAttr = this.getPropertyAttributeString(propOffset);
		// The "@E" marker is added to the attribute only when it is missing, so nothing is written
		// when it is already present.
		String updatedAttr = PropertyInfoBase.addAttribute(origAttr, "@E");
		if (!origAttr.equals(updatedAttr)) {
			int attrOffset = this.getPropertyFieldIndex(propOffset, 'A');
			updateAttribute(attrOffset, getPropertySectionID(propOffset), updatedAttr);
		}

		// mark the parent page as invalid
		setParentPageValidity(aReference, 'N');
	}

	void clearMessage(String aReference, String aMessage)
	{
		copyBufferIfShared();
		int propOffset = getPropertyOffset(aReference);
		if (propOffset < 0 || isDeletedPropertyEntry(propOffset)) {
			throw new PRRuntimeException("cannot add message to non-existant property: " + aReference);
		}

		int originalMessagesIndex = getPropertyFieldIndex(propOffset, 'M');
		int newMsgIndex = clearMessageFromExisting(originalMessagesIndex, aMessage);
		// need to re-retrieve property offset -- it may have been moved
		propOffset = getPropertyOffset(aReference);
		setPropertyField(propOffset, 'M', newMsgIndex);

		String origAttr = this.getPropertyAttributeString(propOffset);
		String updatedAttr = newMsgIndex == -1 ? PropertyInfoBase.removeAttribute(origAttr, "@E") : PropertyInfoBase.addAttribute(origAttr, "@E");
		if (!origAttr.equals(updatedAttr)) {
			int attrOffset = this.getPropertyFieldIndex(propOffset, 'A');
			updateAttribute(attrOffset, getPropertySectionID(propOffset), updatedAttr);
		}
	}

	// add or append a message to the page
	void addMessageToPage(int aPageIndex, String aMessage)
	{
		copyBufferIfShared();
		int originalMessagesIndex = getPageMessagesIndex(aPageIndex);
		int newMsgIndex = addMessageToExisting(originalMessagesIndex, aMessage);
		setPageField(aPageIndex, 'M', newMsgIndex);
		// set to invalid
		this.setPageField(aPageIndex, 'S', 'N');
	}

	void clearMessageFromListProperty(String aReference, int aIndex, String aMessage)
	{
		copyBufferIfShared();
		int propOffset = getPropertyOffset(aReference);
		if (propOffset < 0 || isDeletedPropertyEntry(propOffset)) {
			throw new PRRuntimeException("cannot add message to non-existant property: " + aReference);
		}

		char section = getPropertySectionID(propOffset);
		int listOffset = getPropertyValueOffset(propOffset);
		int entryOffset;
		if (section == 'S') {
			entryOffset = getStringListEntryOffset(listOffset, aIndex);
		}
		else {
			entryOffset = getPageListEntryOffset(listOffset, aIndex);
		}

		int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
		int newMsgIndex = clearMessageFromExisting(originalMessagesIndex, aMessage);

		// re-retrieve offsets
		propOffset = getPropertyOffset(aReference);
		listOffset = getPropertyValueOffset(propOffset);
		if (section == 'S') {
			entryOffset = getStringListEntryOffset(listOffset, aIndex);
		}
		else {
			entryOffset = getPageListEntryOffset(listOffset, aIndex);
		}

		setListEntryMessages(entryOffset, newMsgIndex);
		setParentPageValidity(aReference, 'N');
	}

	// add or append a message to a list element
	void addMessageToListProperty(String aReference, int aIndex, String aMessage)
	{
		copyBufferIfShared();

		int propOffset = getPropertyOffset(aReference);
		if (propOffset < 0 || isDeletedPropertyEntry(propOffset)) {
			throw new PRRuntimeException("cannot add message to non-existant property: " + aReference);
		}
		char section = getPropertySectionID(propOffset);
		int listOffset = getPropertyValueOffset(propOffset);
		int entryOffset;
		if (section == 'S') {
			entryOffset = getStringListEntryOffset(listOffset, aIndex);
		}
		else {
			entryOffset = getPageListEntryOffset(listOffset, aIndex);
		}

		int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
		int newMsgIndex = addMessageToExisting(originalMessagesIndex, aMessage);
		// re-retrieve offsets
		propOffset = getPropertyOffset(aReference);
		listOffset = getPropertyValueOffset(propOffset);
		if (section == 'S') {
			entryOffset = getStringListEntryOffset(listOffset, aIndex);
		}
		else {
			entryOffset = getPageListEntryOffset(listOffset, aIndex);
		}
		setListEntryMessages(entryOffset, newMsgIndex);

		// mark the parent page as invalid
		setParentPageValidity(aReference, 'N');
	}

	// set the parent page's validation field to aValidity
	private void setParentPageValidity(String aPropertyReference, char aValidity)
	{
		String parentPageRef = PropertyReference.removeLastProperty(aPropertyReference);
		int parentPageIndex = getReferencePageIndex(parentPageRef);
		setPageField(parentPageIndex, 'S', aValidity);
	}

	void setListEntryMessages(int aOffsetToEntry, int aMessagesIndex)
	{
		copyBufferIfShared();
		// The messages index is the second int of an 8-byte list element.
		ByteArrayUtil.putInt(mByteStream, aOffsetToEntry + 4, false, aMessagesIndex);
	}

	void setListEntryValue(int aOffsetToEntry, int aValueIndex)
	{
		copyBufferIfShared();
		ByteArrayUtil.putInt(mByteStream, aOffsetToEntry, false, aValueIndex);
	}

	// append or add if necessary
	private int addMessageToExisting(int aExistingMessageIndex, String aNewMessage)
	{
		if (aNewMessage == null || aNewMessage.length() == 0) {
			return aExistingMessageIndex;
		}

		// Messages are stored as one string with one message per line. The new message is appended
		// on a new line.
		StringBuffer buff = StringBufferFactory.acquire(256);
		// check if message is already present
		if (aExistingMessageIndex != -1) {
			String origMsgs = getStringUsingIndex(aExistingMessageIndex);
			// A message already present after a newline is not added again.
			if (origMsgs.indexOf("\n" + aNewMessage) > 0) {
				StringBufferFactory.release(buff);
				return aExistingMessageIndex;
			}
			deleteString(aExistingMessageIndex);
			buff.append(origMsgs).append('\n');
		}
		buff.append(aNewMessage);

		int newMsgIndex = addString(StringBufferFactory.exchangeForString(buff));
		return newMsgIndex;
	}

	private int clearMessageFromExisting(int aExistingMessageIndex, String aMessage)
	{
		// removes the message from the messages string if it exists
		if (aMessage == null || aMessage.length() == 0) {
			return aExistingMessageIndex;
		}

		StringBuffer buff = StringBufferFactory.acquire(256);

		if (aExistingMessageIndex != -1) {
			String origMsgs = getStringUsingIndex(aExistingMessageIndex);
			// Only the first occurrence is removed, along with one adjacent newline. For example,
			// removing "b" from "a\nb\nc" leaves "a\nc".
			int startIdx = origMsgs.indexOf(aMessage);
			// we found the message we wanted to remove
			if (startIdx >= 0) {
				int endIdx = origMsgs.indexOf('\n', startIdx);
				// if last line
				if (endIdx == -1 || endIdx + 1 == origMsgs.length()) {
					// go back one char to remove the preceding '\n'
					buff.append(origMsgs.substring(0, (startIdx > 0) ? (startIdx - 1) : startIdx));
				}
				else {
					if (startIdx == 0) {
						buff.append(origMsgs.substring(endIdx + 1, origMsgs.length()));
					}
					else {
						// go back one more char to remove the '\n'
						buff.append(origMsgs.substring(0, startIdx - 1)).append(origMsgs.substring(endIdx, origMsgs.length()));
					}
				}

			}
			else {
				buff.append(origMsgs);
			}

			// The result is always stored as a new string. When every message is removed,
			// addString gets an empty string and returns -1.
			deleteString(aExistingMessageIndex);
		}

		int newMsgIndex = addString(StringBufferFactory.exchangeForString(buff));
		return newMsgIndex;
	}

	// adds a property without a value; the section is derived from the attribute
	boolean addEmptyProperty(String aReference, String aAttributeString)
	{
		copyBufferIfShared();
		return addOrUpdateProperty(aReference, null, -1, deriveSectionIDFromAttribute(aAttributeString), aAttributeString, -1);
	}

	/** Adds a new property with a value with the given attribute string, or updates the attribute string of an existing property if a property already exists. */
	private boolean addOrUpdateProperty(
		String aAbsoluteReference,
		String aSimplePropName,
		int aPageIndex,
		char aValueSectionID,
		String aAttributeString,
		int aValueIndex)
	{
		boolean addedNewProperty = true;
		PropertyReference absoluteRef = null;
		int propOffset = -1;
		String propName = null;

		// determine if using absolute reference or paged properties
		boolean usingAbsoluteRef;
		int leafPageIndex;

		if (aAbsoluteReference != null) {
			usingAbsoluteRef = true;
			absoluteRef = PropertyReferencePool.get(aAbsoluteReference);
			leafPageIndex = getLeafPageIndex(absoluteRef, false);
			propName = absoluteRef.getLastProperty(false, true);
			propOffset = getPropertyOffset(absoluteRef, false);
		}
		else {
			usingAbsoluteRef = false;
			leafPageIndex = aPageIndex;
			propName = aSimplePropName;
			propOffset = getPropertyOffset(aPageIndex, aSimplePropName);
		}

		// Check if this already exists
		int propOffsetFromPage = getPropertyOffsetFromPage(leafPageIndex, propName, false);

		// if the property is found on the page
		if (propOffset >= 0) {
			// A property entry with an attribute index of 0 or more already holds a value, which
			// is replaced. A slot without one is filled as new.
			int attrOffset = getPropertyFieldIndex(propOffset, 'A');

			boolean updatingProperty = attrOffset >= 0;

			if (updatingProperty) {
				// if property exists, delete previous value
				deletePropertyValue(leafPageIndex, propOffsetFromPage);
				// and set the value of the property
				setPropertyField(propOffset, 'V', aValueIndex);

				int originalMessagesIndex = getPropertyFieldIndex(propOffset, 'M');
				if (originalMessagesIndex != -1) {
					deleteString(originalMessagesIndex);
					setPropertyField(propOffset, 'M', -1);
				}

				updateAttribute(attrOffset, aValueSectionID, aAttributeString);
				addedNewProperty = false;
			}
			else {
				int nameStringIndex = addString(propName);
				attrOffset = addAttribute(aValueSectionID, aAttributeString);

				// addString can cause offsets to shift.  don't trust propOffset anymore.
				if (usingAbsoluteRef) {
					propOffset = getPropertyOffset(absoluteRef, false);
				}
				else {
					propOffset = getPropertyOffset(aPageIndex, aSimplePropName);
				}

				setPropertyField(propOffset, 'N', nameStringIndex);
				setPropertyField(propOffset, 'V', aValueIndex);

				setPropertyField(propOffset, 'M', -1);
				setPropertyField(propOffset, 'A', attrOffset);
			}
		}
		// Entry doesn't exist, so create a new one
		else {
			String leafPageRef = null;
			String subscript = null;
			int relativePageIndex = -1;

			if (usingAbsoluteRef) {
				subscript = absoluteRef.getLastSubscript();
			}

			if (subscript != null) {
				// A reference ending in a list index or symbolic subscript cannot name a new
				// property. A group subscript becomes the property name on the subscripted page.
				if (PropertyReference.isIndex(subscript) || PropertyReference.isSymbolic(subscript)) {
					throw new PRRuntimeException("addProperty does not accept reference ending in index");
				}
				else {
					leafPageRef = absoluteRef.removeSubscript().toString();
					propName = subscript;
				}
			}
			else if (usingAbsoluteRef) {
				leafPageRef = absoluteRef.removeLastProperty().toString();
			}

			if (usingAbsoluteRef) {
				relativePageIndex = getReferencePageIndex(leafPageRef);
			}
			else {
				relativePageIndex = aPageIndex;
			}

			// get string index for string in property name
			int nameStringIndex = addString(propName);
			// add to attribute section and get index
			int attrOffset = addAttribute(aValueSectionID, aAttributeString);

			// A page with no deleted entry gets more entries, which can move the page.
			int emptyEntryOffsetRelToThisPagesPropEntries = findReusablePropertyEntryOffset(relativePageIndex);

			if (emptyEntryOffsetRelToThisPagesPropEntries == -1) {
				emptyEntryOffsetRelToThisPagesPropEntries = expandPageCapacity(relativePageIndex, 1);
			}

			int absBeginOfPagesPropEntries = getFirstPropertyEntryOffset(relativePageIndex);
			// Entries are sorted by name hash. The search returns where the new name belongs, and
			// the free slot is moved there by shifting the entries in between.
			propOffset = binarySearchOnHashedReference(propName, absBeginOfPagesPropEntries, getNumPropEntries(relativePageIndex), 24, true);

			if (isDeletedPropertyEntry(propOffset)) {
				// delete pointer to string that was stored in this space
				deleteString(getPropertyFieldIndex(propOffset, 'N'));
			}
			else if (absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries < propOffset) { // need to shift entries back
				// The free slot lies before the insertion point, so entries move down by one slot
				// and the new entry goes into the slot just before the found position.
				for (int offset = absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries; offset < propOffset; offset += 24) {
					ByteArrayUtil.putByteArray(mByteStream, offset, false, mByteStream, offset + 24, 24);
				}
				// the entries were shifted back one spot, so the new property goes one spot earlier
				propOffset -= 24;
			}
			else if (absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries > propOffset) { // need to shift entries forward

				// The free slot lies after the insertion point, so entries move up one slot and
				// the new entry takes the found position.
				for (int offset = absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries; offset > propOffset; offset -= 24) {
					ByteArrayUtil.putByteArray(mByteStream, offset, false, mByteStream, offset - 24, 24);
				}
			}

			byte[] hashCode = hash(propName);
			ByteArrayUtil.putByteArray(mByteStream, propOffset, false, hashCode, 8);
			setPropertyField(propOffset, 'N', nameStringIndex);
			setPropertyField(propOffset, 'V', aValueIndex);
			setPropertyField(propOffset, 'A', attrOffset);
			setPropertyField(propOffset, 'M', -1);
		}

		return addedNewProperty;
	}

	private int findReusablePropertyEntryOffset(int aPageIndex)
	{
		int numProperties = getNumPropEntries(aPageIndex);

		int propOffset = 0;
		int absOffsetToFirstProperty = getFirstPropertyEntryOffset(aPageIndex);
		for (int i = 0; i < numProperties; i++) {
			if (isDeletedPropertyEntry(absOffsetToFirstProperty + propOffset)) {
				return propOffset;
			}
			propOffset += 24;
		}

		return -1;
	}

	private void setPropertyField(int aPropertyOffset, char aFieldCode, int aValue)
	{
		int i;

		switch (aFieldCode) {
			case 'N':
				i = 8;
				break;
			case 'V':
				i = 12;
				break;
			case 'M':
				i = 16;
				break;
			case 'A':
				i = 20;
				break;
			default:
				throw new PRRuntimeException("unknown field code: " + aFieldCode);
		}

		ByteArrayUtil.putInt(mByteStream, aPropertyOffset + i, false, aValue);
	}

	/** Enlarges the given page to have capacity for the given number of properties. Returns the offset of the first new property entry within the page's property entries. */
	private int expandPageCapacity(
		int aPageIndex,
		int aNumPropertiesToAdd)
	{
		// A page index with no entry (negative offset) cannot be expanded.
		if (getPageEntryOffset(aPageIndex) < 0) {
			throw new InvalidParameterException("aPageIndex", this.getClass().getName(), "expandPageCapacity(int, int)", "page index cannot be negative");
		}
		int numPropEntries = getNumPropEntries(aPageIndex);

		// grow by at least half the current size
		aNumPropertiesToAdd = Math.max(aNumPropertiesToAdd, numPropEntries / 2);
		int bytesNeeded = aNumPropertiesToAdd * 24;
		int abuttingEntryIndex = findAbuttingPageEntry(aPageIndex);
		// A following entry that is free and large enough lets the page grow in place. Otherwise
		// the page is copied to new space and its old space is marked reusable.
		if (abuttingEntryIndex >= 0) {
			boolean mustRelocate = true;
			int abuttingEntryOffset = getPageEntryOffset(abuttingEntryIndex);
			if (abuttingEntryOffset < 0) { // the following entry is free space
				abuttingEntryOffset = Math.abs(abuttingEntryOffset);

				int emptyEntrySize = ByteArrayUtil.getInt(mByteStream, getSectionEntriesOffset('P') + abuttingEntryOffset);
				if (emptyEntrySize >= bytesNeeded) { // the page can grow in place
					mustRelocate = false;
					// the remainder of the free space stays free
					writeUnusedPageEntry(abuttingEntryIndex, abuttingEntryOffset + bytesNeeded, emptyEntrySize - bytesNeeded);
				}
			}

			if (mustRelocate) {
				// an index for the free space the page leaves behind
				int emptyPageIndex = findEmptyIndex('P');
				if (emptyPageIndex == -1) {
					emptyPageIndex = expandCapacity('P', 0, -1);
				}

				int pageSize = getPageEntrySize(aPageIndex);

				// check whether the section has free space that is large enough
				int newPageOffset = reusePageEntry(pageSize + bytesNeeded);

				if (newPageOffset == -1) {
					ensureCapacity('P', pageSize + bytesNeeded);
					newPageOffset = getSectionEntriesSize('P');
					changeSectionSize('P', pageSize + bytesNeeded);
				}

				int oldPageOffset = getPageEntryOffset(aPageIndex);
				ByteArrayUtil.putByteArray(mByteStream, getSectionEntriesOffset('P') + newPageOffset, false, mByteStream, getSectionEntriesOffset('P') + oldPageOffset, pageSize);
				setPageEntryOffset(aPageIndex, newPageOffset);

				writeUnusedPageEntry(emptyPageIndex, oldPageOffset, pageSize);
			}
		}
		else { // the page is the last entry in the section, so extend the section
			if (!enoughRoomInSection('P', bytesNeeded)) {
				expandCapacity('P', bytesNeeded, aPageIndex);
			}
			changeSectionSize('P', bytesNeeded);
		}

		// A page entry is a 9-byte header followed by 24-byte property entries. Page size minus 9
		// is therefore the offset, from the first property entry, just past the old entries, which
		// is where the new ones begin.
		int firstNewEntryOffset = getPageEntrySize(aPageIndex) - 9;

		initializePropertyEntries(aPageIndex, firstNewEntryOffset, aNumPropertiesToAdd);

		// update count in page entry
		int newPropTotal = numPropEntries + aNumPropertiesToAdd;
		setPageField(aPageIndex, 'C', newPropTotal);

		UpdateableDirectStreamFactory.logPageExpansion(newPropTotal);
		return firstNewEntryOffset;
	}

	// returns an offset from the section entries, or -1
	private int reusePageEntry(int aRequiredSize)
	{
		// goes through the page entry index until it finds free space that is large enough
		for (int i = 0; i < getSectionNumIndexes('P'); i++) {
			int emptyEntryOffset = getPageEntryOffset(i);
			// if < -1, then it's reusable space
			if (emptyEntryOffset < -1) {
				emptyEntryOffset = Math.abs(emptyEntryOffset);
				int absoluteEntryOffset = getSectionEntriesOffset('P') + emptyEntryOffset;
				int emptyEntrySize = ByteArrayUtil.getInt(mByteStream, absoluteEntryOffset);
				// The first reusable space large enough is taken. Any leftover is kept under the
				// same index, or dropped if it is too small for a page.
				if (emptyEntrySize >= aRequiredSize) { // this location's size is big enough
					// the remainder stays free
					writeUnusedPageEntry(i, emptyEntryOffset + aRequiredSize, emptyEntrySize - aRequiredSize);
					return emptyEntryOffset;
				}
			}
		}

		return -1;
	}

	/**
	 * Rewrites the stream with no reusable space and no deleted property entries. Sections are
	 * placed in the order P, A, S, R, L. Index offsets are relative to each section, so references
	 * between sections stay valid.
	 */
	void defragmentStream()
	{
		byte[] newBuffer = ByteArrayFactory.acquire(mBytesInUse);

		int cursor = 0;
		System.arraycopy(mByteStream, cursor, newBuffer, cursor, 4);
		cursor += 4;
		ByteArrayUtil.putInt(newBuffer, cursor, false, 5);
		cursor += 4;
		// skip the section table
		cursor += 25;

		int pageSectionOffset = cursor;
		// write page section header
		writeSectionTableEntry(newBuffer, 0, 'P', pageSectionOffset);

		// Trailing unused indexes are dropped. Earlier free ones keep their position so that
		// existing index numbers stay valid.
		int numIndexes = getNumberOfUsedIndexesInSection('P');

		int pageSectionIndexCursor = cursor + 8;
		int pageSectionEntriesStart = pageSectionIndexCursor + numIndexes * 4;
		int pageSectionEntryCursor = pageSectionEntriesStart;

		// write page section blocks
		for (int i = 0; i < numIndexes; i++) {
			int pageEntryOffset = getPageOffset(i);
			if (pageEntryOffset >= 0) {
				int newPageSize = defragmentPage(pageEntryOffset, newBuffer, pageSectionEntryCursor);
				ByteArrayUtil.putInt(newBuffer, pageSectionIndexCursor, false, pageSectionEntryCursor - pageSectionEntriesStart);

				pageSectionEntryCursor += newPageSize;
			}
			else {
				ByteArrayUtil.putInt(newBuffer, pageSectionIndexCursor, false, -1);
			}

			pageSectionIndexCursor += 4;
		}

		cursor = pageSectionEntryCursor;
		ByteArrayUtil.putInt(newBuffer, pageSectionOffset, false, cursor - pageSectionOffset);
		ByteArrayUtil.putInt(newBuffer, pageSectionOffset + 4, false, numIndexes);

		// defragment Attribute Section
		int attributeSectionOffset = cursor;
		writeSectionTableEntry(newBuffer, 1, 'A', attributeSectionOffset);

		int numAttributesToKeep = 0;
		int numAttributes = getSectionNumIndexes('A');

		// keep all attributes up to the last one in use
		int lastAttributeOffset = (numAttributes - 1) * 5;
		// Attributes are addressed by offset, so only trailing free ones can be removed. Free ones
		// in the middle are kept.
		for (int i = numAttributes; i > 0; i--) { // starting at end, find first attribute that is used
			if (getAttributeSectionID(lastAttributeOffset) != ' ') {
				numAttributesToKeep = i;
				break;
			}
			lastAttributeOffset -= 5;
		}

		int sizeOfAttributes = numAttributesToKeep * 5;
		int sizeOfAttributeSection = sizeOfAttributes + 8;

		ByteArrayUtil.putInt(newBuffer, attributeSectionOffset, false, sizeOfAttributeSection);
		ByteArrayUtil.putInt(newBuffer, attributeSectionOffset + 4, false, numAttributesToKeep);
		ByteArrayUtil.putByteArray(newBuffer, attributeSectionOffset + 8, false, mByteStream, getSectionEntriesOffset('A'), sizeOfAttributes);

		cursor += sizeOfAttributeSection;

		// defragment String Section
		int stringSectionOffset = cursor;
		writeSectionTableEntry(newBuffer, 2, 'S', stringSectionOffset);

		numIndexes = getNumberOfUsedIndexesInSection('S');

		int stringSectionIndexCursor = cursor + 8;
		int stringSectionEntriesStart = stringSectionIndexCursor + numIndexes * 4;
		int stringSectionEntryCursor = stringSectionEntriesStart;

		// write string section blocks
		for (int i = 0; i < numIndexes; i++) {
			int stringEntryOffset = getStringOffset(i);
			if (stringEntryOffset >= 0) {
				ByteArrayUtil.putInt(newBuffer, stringSectionIndexCursor, false, stringSectionEntryCursor - stringSectionEntriesStart);

				// the length is negative for binary entries
				int stringEntryLength = Math.abs(ByteArrayUtil.getInt(mByteStream, stringEntryOffset)) + 4;

				ByteArrayUtil.putByteArray(newBuffer, stringSectionEntryCursor, false, mByteStream, stringEntryOffset, stringEntryLength);
				stringSectionEntryCursor += stringEntryLength;
			}
			else {
				ByteArrayUtil.putInt(newBuffer, stringSectionIndexCursor, false, -1);
			}

			stringSectionIndexCursor += 4;
		}

		cursor = stringSectionEntryCursor;
		ByteArrayUtil.putInt(newBuffer, stringSectionOffset, false, cursor - stringSectionOffset);
		ByteArrayUtil.putInt(newBuffer, stringSectionOffset + 4, false, numIndexes);

		// copy the Reference Section as a whole
		int referenceSectionOffset = cursor;
		writeSectionTableEntry(newBuffer, 3, 'R', referenceSectionOffset);

		// The reference section has no free space inside it, so it is copied unchanged.
		int referenceSectionLength = getSectionSize('R');
		ByteArrayUtil.putByteArray(newBuffer, referenceSectionOffset, false, mByteStream, getSectionBeginOffset('R'), referenceSectionLength);

		cursor = referenceSectionOffset + referenceSectionLength;

		// defragment PageList Section
		int pageListSectionOffset = cursor;
		writeSectionTableEntry(newBuffer, 4, 'L', pageListSectionOffset);

		numIndexes = getNumberOfUsedIndexesInSection('L');

		int pageListSectionIndexCursor = cursor + 8;
		int pageListSectionEntriesStart = pageListSectionIndexCursor + numIndexes * 4;
		int pageListSectionEntryCursor = pageListSectionEntriesStart;

		// write pagelist section blocks
		for (int i = 0; i < numIndexes; i++) {
			int pageListEntryOffset = getPageListOffset(i);
			if (pageListEntryOffset >= 0) {
				int pageListEntryCount = ByteArrayUtil.getInt(mByteStream, pageListEntryOffset); // element count
				// A pagelist entry is a 4-byte count plus 8 bytes per element.
				int pageListEntryLength = 4 + pageListEntryCount * 8;
				ByteArrayUtil.putInt(newBuffer, pageListSectionIndexCursor, false, pageListSectionEntryCursor - pageListSectionEntriesStart);
				ByteArrayUtil.putByteArray(newBuffer, pageListSectionEntryCursor, false, mByteStream, pageListEntryOffset, pageListEntryLength);
				pageListSectionEntryCursor += pageListEntryLength;
			}
			else {
				ByteArrayUtil.putInt(newBuffer, pageListSectionIndexCursor, false, -1);
			}

			pageListSectionIndexCursor += 4;
		}

		cursor = pageListSectionEntryCursor;
		ByteArrayUtil.putInt(newBuffer, pageListSectionOffset, false, cursor - pageListSectionOffset);
		ByteArrayUtil.putInt(newBuffer, pageListSectionOffset + 4, false, numIndexes);

		// release the original buffer unless it is shared
		if (!mSharedBuffer) {
			ByteArrayFactory.release(mByteStream);
		}

		mByteStream = newBuffer;
		mSharedBuffer = false;
		mLastEmptyStringIndex = -1;
		calculateSectionInfo();
		mLength = getSectionEndOffset('L') + 1;
		UpdateableDirectStreamFactory.logStreamDefragmentation();
	}

	private int defragmentPage(int aSourcePageEntryOffset, byte[] aTargetBuffer, int aTargetOffset)
	{
		int sourceCursor = aSourcePageEntryOffset;
		int targetCursor = aTargetOffset;

		// copy the validity and messages fields
		ByteArrayUtil.putByteArray(aTargetBuffer, targetCursor, false, mByteStream, sourceCursor, 5);

		sourceCursor += 5;
		targetCursor += 5;

		// the number of properties is rewritten below
		int targetPropertyCountOffset = targetCursor;
		int numPropEntries = ByteArrayUtil.getInt(mByteStream, sourceCursor);

		targetCursor += 4;
		sourceCursor += 4;

		// copy properties that are not deleted
		int numPropCopied = 0;
		for (int i = 0; i < numPropEntries; i++) {
			// Deleted property entries are dropped. The page ends up with exactly as many entries
			// as it has properties, so the next add will expand it.
			if (!isDeletedPropertyEntry(sourceCursor)) {
				ByteArrayUtil.putByteArray(aTargetBuffer, targetCursor, false, mByteStream, sourceCursor, 24);
				targetCursor += 24;

				numPropCopied++;
			}
			sourceCursor += 24;
		}

		// rewrite new number of properties in buffer
		ByteArrayUtil.putInt(aTargetBuffer, targetPropertyCountOffset, false, numPropCopied);
		return targetCursor - aTargetOffset;
	}

	// the number of indexes up to and including the last one in use
	private int getNumberOfUsedIndexesInSection(char aSectionID)
	{
		int numIndexes = getSectionNumIndexes(aSectionID);
		// last index
		int offset = getSectionEntriesOffset(aSectionID) - 4;
		// Scans back from the last index to find the last one in use.
		for (int i = numIndexes - 1; i >= 0; i--) {
			int indexValue = ByteArrayUtil.getInt(mByteStream, offset);
			if (indexValue >= 0) {
				return (i + 1);
			}

			offset -= 4;
		}

		return 0;
	}

	public byte[] getByteArray()
	{
		// Only the used length is copied. Slack at the end of the buffer is not returned.
		byte[] newArray = new byte[mLength];
		System.arraycopy(mByteStream, 0, newArray, 0, mLength);
		return newArray;
	}

	// marks the page entry space at aEntryOffset as free under the given index.
	// does not check to ensure there is ample room to write the new entry
	private void writeUnusedPageEntry(int aPageIndex, int aEntryOffset, int aNewSize)
	{
		if (aPageIndex < 0) {
			throw new InvalidParameterException("aPageIndex", this.getClass().getName(), "writeUnusedPageEntry()", "must be a valid index");
		}

		// A reusable page entry is recorded as a negated offset, and -0 and -1 cannot be told
		// apart from "in use" or "free". The first two bytes are therefore given up, and the
		// recorded size shrinks by the same amount.
		if (aEntryOffset == 0 || aEntryOffset == 1) {
			// offsets 0 and 1 can't be negated to mark free space, so start at 2
			aNewSize -= 2 - aEntryOffset;
			aEntryOffset = 2;
		}

		// free space is recorded only if it can hold an empty page
		if (aNewSize >= 9) {
			// a free page entry has its size written into the entry
			ByteArrayUtil.putInt(mByteStream, getSectionEntriesOffset('P') + aEntryOffset, false, aNewSize);
		}
		else {
			aEntryOffset = -1;
		}

		setPageEntryOffset(aPageIndex, aEntryOffset == -1 ? -1 : -aEntryOffset);
	}

	private void setPageEntryOffset(int aIndex, int aNewOffset)
	{
		int numIndexes = getPageSectionNumIndexes();

		// Only existing indexes can be set. The page index is never grown here.
		if (aIndex >= numIndexes) {
			throw new PRRuntimeException("attempt to retrieve page at index " + aIndex + " when list contains only " + numIndexes);
		}
		if (aIndex < 0) {
			throw new PRRuntimeException("cannot set entry offset for page index of -1");
		}

		ByteArrayUtil.putInt(mByteStream, getPageSectionOffset() + 8 + (aIndex * 4), false, aNewOffset);
	}

	private int findAbuttingPageEntry(
		int aPageIndex)
	{
		int pageOffset = getPageEntryOffset(aPageIndex);
		int bytesInPage = getPageEntrySize(aPageIndex);
		int nextEntryOffset = pageOffset + bytesInPage;
		// When nothing follows the page in the section, the caller can extend the section instead
		// of searching for neighbours.
		if (getSectionEntriesSize('P') == nextEntryOffset) {
			return -1; // the page is the last entry in the section
		}

		// otherwise, search the entire index for the closest following entry
		int closestFollowingPageIndex = -1;
		int closestFollowingPageOffset = Integer.MAX_VALUE;
		for (int i = 0; i < getSectionNumIndexes('P'); i++) {
			int entryOffset = getPageEntryOffset(i);
			if (entryOffset != -1) {
				int absEntryOffset = Math.abs(entryOffset);
				// Reusable entries are stored negated, so the absolute value is compared. An exact
				// match is the directly adjacent entry.
				if (absEntryOffset == nextEntryOffset) {
					return i;
				}
				else if (absEntryOffset > nextEntryOffset && absEntryOffset < closestFollowingPageOffset) {
					closestFollowingPageIndex = i;
					closestFollowingPageOffset = absEntryOffset;
				}
			}
		}
		return closestFollowingPageIndex;
	}

	// clear just messages
	void clearMessagesOnPage(int aPageIndex, boolean aPageMessagesOnly, boolean aClearNestedMessages)
	{
		copyBufferIfShared();
		int msgsIndex = getPageMessagesIndex(aPageIndex);
		if (msgsIndex != -1) {
			deleteString(msgsIndex);
			setPageField(aPageIndex, 'M', -1);
		}

		// mark page valid
		if (!aPageMessagesOnly) {
			// Unless only page messages are cleared, the page is marked valid ('Y') again.
			setPageField(aPageIndex, 'S', 'Y');
		}

		if (!aClearNestedMessages) {
			return;
		}

		int numProps = getNumProperties(aPageIndex);
		if (numProps <= 0) {
			return;
		}

		// clear messages of the properties, list elements and embedded pages
		int firstPropOffset = getFirstPropertyEntryOffset(aPageIndex);
		int propOffsetFromPage = 0;

		int numEntries = getNumPropEntries(aPageIndex);
		for (int i = 0; i < numEntries; i++) {
			if (!isDeletedPropertyEntry(firstPropOffset + propOffsetFromPage)) {
				if (!aPageMessagesOnly) {
					int originalMessagesIndex = getPropertyFieldIndex(firstPropOffset + propOffsetFromPage, 'M');
					if (originalMessagesIndex != -1) {
						String attr = this.getPropertyAttributeString(firstPropOffset + propOffsetFromPage);
						// A property with the "@X" attribute keeps its messages.
						if (!PropertyInfoBase.isAttributePresent(attr, "@X")) {
							deleteString(originalMessagesIndex);
							setPropertyField(firstPropOffset + propOffsetFromPage, 'M', -1);

							// remove error marker
							removeErrorFromPropertyAttribute(aPageIndex, propOffsetFromPage);
							// Updating attributes can move the page section.
							firstPropOffset = getFirstPropertyEntryOffset(aPageIndex); // reset
						}
					}
				}

				int valueIndex = getPropertyValueIndex(firstPropOffset + propOffsetFromPage);
				if (valueIndex >= 0) {
					char valueSection = getPropertySectionID(firstPropOffset + propOffsetFromPage);
					if (valueSection == 'P') {
						clearMessagesOnPage(valueIndex, aPageMessagesOnly, aClearNestedMessages);
						firstPropOffset = getFirstPropertyEntryOffset(aPageIndex); // reset
					}
					else if (valueSection == 'L') {
						int listOffset = getPageListOffset(valueIndex);
						// The size is read again on every pass because nested clears can move
						// sections.
						for (int j = 0; j < getPageListSize(listOffset); j++) {
							int entryOffset = getPageListEntryOffset(listOffset, j);
							if (!aPageMessagesOnly) {
								// remove list element messages too
								int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
								if (originalMessagesIndex != -1) {
									deleteString(originalMessagesIndex);
									ByteArrayUtil.putInt(mByteStream, entryOffset + 4, false, -1);
								}
							}

							int entryValueIndex = getListEntryValueIndex(entryOffset);
							if (entryValueIndex < 0) {
								continue;
							}

							clearMessagesOnPage(entryValueIndex, aPageMessagesOnly, aClearNestedMessages);
							firstPropOffset = getFirstPropertyEntryOffset(aPageIndex); // reset
						}
					}
					else if (valueSection == 'S' && !aPageMessagesOnly) {
						if (this.isStringBinary(valueIndex)) {
							if (this.isStringList(getPropertyAttributeString(firstPropOffset + propOffsetFromPage))) {
								int listOffset = getStringOffset(valueIndex);
								for (int j = 0; j < getStringListSize(listOffset); j++) {
									int entryOffset = getStringListEntryOffset(listOffset, j);

									int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
									if (originalMessagesIndex != -1) {
										deleteString(originalMessagesIndex);
										ByteArrayUtil.putInt(mByteStream, entryOffset + 4, false, -1);
									}
								}
							}
						}
					}
				}
			}

			propOffsetFromPage += 24;
		}
	}

	void clearMessagesOnProperty(String aReference)
	{
		copyBufferIfShared();
		PropertyReference absoluteRef = PropertyReferencePool.get(aReference);
		// get page
		int leafPageIndex = getLeafPageIndex(absoluteRef, false);

		if (leafPageIndex == -1) {
			return;
		}

		String subscript = PropertyReference.getSubscriptOfLastProperty(aReference);
		String propName;
		// A group subscript names an embedded page property. Other subscripts may name a list
		// element, which is handled below.
		if (PropertyReference.isValidGroupSubscript(subscript)) { // embedded page property
			propName = absoluteRef.getLastProperty(false, true);
		}
		else {
			propName = absoluteRef.getLastProperty();
		}

		int propOffsetFromPage = getPropertyOffsetFromPage(leafPageIndex, propName, false);
		if (propOffsetFromPage == -1) {
			return;
		}

		int absBeginPropsOffset = this.getFirstPropertyEntryOffset(leafPageIndex);
		char sectionID = getPropertySectionID(propOffsetFromPage + absBeginPropsOffset);

		// the reference may specify a list element (e.g. .FOO(1))
		int listEntryOffset = -1;
		boolean isReferenceToListElement = false;
		if (sectionID == 'S' || sectionID == 'L') { // if it's a string or pagelist
			if (subscript != null && (PropertyReference.isIndex(subscript) || PropertyReference.isSymbolic(subscript))) {
				isReferenceToListElement = true;
				listEntryOffset = getListElementOffsetUsingSubscript(subscript, propOffsetFromPage + absBeginPropsOffset);
			}
		}

		int msgsIndex;
		if (!isReferenceToListElement) {
			msgsIndex = getPropertyFieldIndex(propOffsetFromPage + absBeginPropsOffset, 'M');
		}
		else if (listEntryOffset == -1) { // element doesn't exist
			msgsIndex = -1;
		}
		else {
			msgsIndex = getListEntryMessagesIndex(listEntryOffset);
		}
		if (msgsIndex != -1) {
			deleteString(msgsIndex);
			// A negative listEntryOffset means the messages belong to the property itself.
			if (listEntryOffset < 0) {
				setPropertyField(propOffsetFromPage + absBeginPropsOffset, 'M', -1);
			}
			else {
				this.setListEntryMessages(listEntryOffset, -1);
			}
		}

		if (isReferenceToListElement) {
			if (sectionID == 'L' && listEntryOffset != -1) {
				// clear all messages on the embedded page
				int valueIndex = getListEntryValueIndex(listEntryOffset);
				if (valueIndex >= 0) {
					clearMessagesOnPage(valueIndex, false, true);
				}
			}
		}
		else {
			// remove error marker
			removeErrorFromPropertyAttribute(leafPageIndex, propOffsetFromPage);

			absBeginPropsOffset = this.getFirstPropertyEntryOffset(leafPageIndex);

			int valueIndex = getPropertyValueIndex(propOffsetFromPage + absBeginPropsOffset);

			if (valueIndex >= 0) {
				char valueSection = getPropertySectionID(propOffsetFromPage + absBeginPropsOffset);
				if (valueSection == 'P') { // clear all messages on the embedded page
					clearMessagesOnPage(valueIndex, false, true);
				}
				else if (valueSection == 'L') {
					int listOffset = getPageListOffset(valueIndex);
					for (int j = 0; j < getPageListSize(listOffset); j++) {
						int entryOffset = getPageListEntryOffset(listOffset, j);

						int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
						if (originalMessagesIndex != -1) {
							deleteString(originalMessagesIndex);
							setListEntryMessages(entryOffset, -1);
						}

						int entryValueIndex = getListEntryValueIndex(entryOffset);
						if (entryValueIndex < 0) {
							continue;
						}

						clearMessagesOnPage(entryValueIndex, false, true);
					}
				}
				else if (valueSection == 'S') {
					if (this.isStringList(getPropertyAttributeString(propOffsetFromPage + absBeginPropsOffset))) {
						int listOffset = getStringOffset(valueIndex);
						for (int j = 0; j < getStringListSize(listOffset); j++) {
							int entryOffset = getStringListEntryOffset(listOffset, j);

							int originalMessagesIndex = getListEntryMessagesIndex(entryOffset);
							if (originalMessagesIndex != -1) {
								deleteString(originalMessagesIndex);
								setListEntryMessages(entryOffset, -1);
							}
						}
					}
				}
			}
		}
	}

	private void removeErrorFromPropertyAttribute(int aPageIndex, int aPropOffsetFromPage)
	{
		int absFirstPropOffset = this.getFirstPropertyEntryOffset(aPageIndex);
		String origAttr = this.getPropertyAttributeString(absFirstPropOffset + aPropOffsetFromPage);
		String updatedAttr = PropertyInfoBase.removeAttribute(origAttr, "@E");
		if (!origAttr.equals(updatedAttr)) {
			int attrOffset = this.getPropertyFieldIndex(absFirstPropOffset + aPropOffsetFromPage, 'A');
			updateAttribute(attrOffset, getPropertySectionID(absFirstPropOffset + aPropOffsetFromPage), updatedAttr);
		}
	}

	void setPageField(int aPageIndex, char aFieldCode, int aValue)
	{
		copyBufferIfShared();
		int i;

		switch (aFieldCode) {
			case 'S':
				i = 0;
				break;
			case 'M':
				i = 1;
				break;
			case 'C':
				i = 5;
				break;
			default:
				throw new PRRuntimeException("unknown field code: " + aFieldCode);
		}

		// The validity field 'S' is a single byte at the start of the page entry. 'M' (messages
		// index) and 'C' (property count) are ints at offsets 1 and 5.
		if (aFieldCode == 'S') {
			ByteArrayUtil.putByte(mByteStream, getPageOffset(aPageIndex) + i, false, aValue);
		}
		else {
			ByteArrayUtil.putInt(mByteStream, getPageOffset(aPageIndex) + i, false, aValue);
		}
	}

	private int addPage(String aReference)
	{
		return addPage(aReference, true, -1);
	}

	private int addPage(String aReference, boolean aStartValid, int aInitialNumProps)
	{
		boolean topLevelPage = false;

		// If adding top-level page
		if (aReference == null || aReference.length() == 0) {
			topLevelPage = true;
		}

		int index = addPageWithoutReference(topLevelPage, aStartValid, aInitialNumProps);

		// If adding embedded page, add reference
		if (!topLevelPage) {
			addReference(aReference, index);
		}

		return index;
	}

	int addPageWithoutReference(
		boolean aTopLevelPage,
		boolean aStartValid,
		int aInitialNumProps)
	{
		int index;

		// Find unused index
		if (aTopLevelPage) {
			// The top-level page always uses index 0. Creating it a second time throws.
			index = 0;
			if (getPageEntryOffset(index) >= 0) {
				throw new InvalidParameterException("aReference", this.getClass().getName(), "addPage(String)", "attempted to create top level page when one is already present");
			}
		}
		else {
			index = findEmptyIndex('P');
		}

		if (index == -1) {
			index = expandCapacity('P', 0, -1);
		}

		// Determine the number of property entries to allocate
		int numEntries;

		// An explicit count wins, even 0. Otherwise small streams get 1 entry, the top page 10 and
		// embedded pages 5.
		if (aInitialNumProps >= 0) {
			numEntries = aInitialNumProps;
		}
		else if (mSmallInitialSize) { // on very small streams, do not allocate too much space
			numEntries = 1;
		}
		else {
			numEntries = index == 0 ? INITIAL_NUMTOPLEVELPAGEPROPERTYENTRIES : INITIAL_NUMEMBEDDEDPAGEPROPERTYENTRIES;
		}
		// For example, 5 entries make a page of 5 * 24 + 9 = 129 bytes.
		int pageSize = numEntries * 24 + 9;
		int pageEntryOffset = reusePageEntry(pageSize);
		if (pageEntryOffset == -1) {
			ensureCapacity('P', pageSize);
			pageEntryOffset = getSectionEntriesSize('P');
			changeSectionSize('P', pageSize);
		}

		int offset = getSectionEntriesOffset('P') + pageEntryOffset;

		// Write page entry: validity, messages index and property count
		ByteArrayUtil.putByte(mByteStream, offset, false, aStartValid ? 'Y' : 'U');
		offset++;
		ByteArrayUtil.putInt(mByteStream, offset, false, -1);
		offset += 4;
		ByteArrayUtil.putInt(mByteStream, offset, false, numEntries);
		offset += 4;

		// Write pointer to page entry in pages index
		setPageEntryOffset(index, pageEntryOffset);
		// Initialize property entries
		initializePropertyEntries(index, 0, numEntries);

		return index;
	}

	// the offset to the property entries is fetched again because it may have moved
	private void initializePropertyEntries(int aPageIndex, int aFirstEntryOffsetFromPage, int aNumPropertiesToInitialize)
	{
		// The page's current offset is used, because the page may have moved before this call.
		int entryOffset = aFirstEntryOffsetFromPage + getFirstPropertyEntryOffset(aPageIndex);

		for (int i = 0; i < aNumPropertiesToInitialize; i++) {
			// copy the unused property template to the stream
			ByteArrayUtil.putByteArray(mByteStream, entryOffset, false, mInitializedProperty, mInitializedProperty.length);
			entryOffset += 24;
		}
	}

	void addReference(
		String aReference,
		int aPageIndex)
	{
		int sectOffset = getReferenceSectionOffset();

		// number of references
		int numIndexes = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);

		// Use binary search to find reference
		int newRefOffset = binarySearchOnHashedReference(aReference, sectOffset + 8, numIndexes, 16, false);

		// An existing reference is pointed at the new page without adding a string.
		if (newRefOffset >= 0) {
			// reference found -- update the page index
			ByteArrayUtil.putInt(mByteStream, newRefOffset + 8 + 4, false, aPageIndex);
		}
		else {
			// add the reference string to the string section
			int refIndex = addString(aReference);

			// prepare to put in new entry
			ensureCapacity('R', 16);

			// the section may have moved, so find the insertion point again
			sectOffset = getReferenceSectionOffset();
			newRefOffset = binarySearchOnHashedReference(aReference, sectOffset + 8, numIndexes, 16, true);
			if (numIndexes > 0) {
				// shift the following references forward one spot
				int lastRefOffset = (numIndexes - 1) * 16 + getSectionEntriesOffset('R');

				if (newRefOffset <= lastRefOffset) {
					// Entries are shifted from the end backwards so that each is copied before it
					// is overwritten.
					for (int offset = lastRefOffset; offset >= newRefOffset; offset -= 16) {
						ByteArrayUtil.putByteArray(mByteStream, offset + 16, false, mByteStream, offset, 16);
					}
				}
			}

			// write new entry: hash code, string index and page index
			byte[] hashCode = hash(aReference);
			ByteArrayUtil.putByteArray(mByteStream, newRefOffset, false, hashCode, 8);

			ByteArrayUtil.putInt(mByteStream, newRefOffset + 8, false, refIndex);
			ByteArrayUtil.putInt(mByteStream, newRefOffset + 8 + 4, false, aPageIndex);
			// write new no. of indexes
			ByteArrayUtil.putInt(mByteStream, sectOffset + 4, false, numIndexes + 1);

			changeSectionSize('R', 16);
			// The count is stored in the stream and also in the cached section info. Both must be
			// increased.
			incrementSectionNumIndexes('R');
		}
	}

}
