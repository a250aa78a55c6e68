package com.lanritec.belvarex.data.internal.clipboard;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

public final class UpdateableDirectStream extends DirectStream {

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
                    updateJavaObjectInList(aIndexInList, (byte[]) (byte[])aValue, stringListIndex);
                } else {
                    updateStringInList(aIndexInList, (String) aValue, stringListIndex);
                }
            } else {
                // a new list element needs to be created: either the list is new,
                // or aInsert == true, in which case we're inserting a new member of the list
                if (aIsJavaObject) {
                    stringListIndex = addJavaObjectToList(aIndexInList, (byte[]) (byte[])aValue, stringListIndex);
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
}
