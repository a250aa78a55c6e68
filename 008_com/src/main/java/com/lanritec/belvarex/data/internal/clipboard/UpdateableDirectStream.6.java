package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 * This is a direct stream whose bytes can be changed in place. It tracks whether its buffer is
 * shared so that writers copy the buffer first and defragmentation knows whether it may release
 * the old buffer.
 */
public final class UpdateableDirectStream extends DirectStream {
  private boolean                        mSharedBuffer = false;
  private int                            mLastEmptyStringIndex;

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
}
