package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.util.ByteArrayUtil;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.Collator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/*
 * Read access to a clipboard byte stream made of string, page, attribute,
 * reference and page list sections.
 */

public class DirectStream {
	public final static String COPYRIGHT = "Copyright (c) 2004  Example Systems Inc.";
	public final static String VERSION = ModuleVersion.register("$Id: DirectStream.java,v 1.88 2006/05/09 19:09:13 jdoe Exp $");

	private final static LogHelper oLog = new LogHelper(DirectStream.class);

	// constants for denoting section ID's in the byte stream
	static final char SECTIONID_STRING = 'S';
	static final char SECTIONID_PAGE = 'P';
	static final char SECTIONID_ATTRIBUTE = 'A';
	static final char SECTIONID_REFERENCE = 'R';
	static final char SECTIONID_PAGELIST = 'L';
	static final char SECTIONID_DELETED = ' ';

	// field codes for the fields of a property entry
	static final char PROPFIELD_VALUE = 'V';
	static final char PROPFIELD_MESSAGES = 'M';
	static final char PROPFIELD_ATTRIBUTE = 'A';
	static final char PROPFIELD_NAME = 'N';

	// constants for retrieving page fields
	static final char PAGEFIELD_MESSAGES = 'M';
	static final char PAGEFIELD_STATUS = 'S';
	static final char PAGEFIELD_COUNT = 'C';

	// these are the offsets of each component of a page entry in the page section
	static final int OFFSET_PAGEENTRY_COUNT = 5; // number of properties on this page
	static final int OFFSET_PAGEENTRY_MESSAGES = 1; // index into string section that points to page messages
	static final int OFFSET_PAGEENTRY_STATUS = 0; // page validity

	// these are the offsets of each component of a property entry in the page section
	static final int OFFSET_PROPENTRY_NAME = 8; // index into string section for property name
	static final int OFFSET_PROPENTRY_VALUE = 12; // index into string, page, or page list section for property value
	static final int OFFSET_PROPENTRY_MESSAGES = 16; // index into string section for property messages
	static final int OFFSET_PROPENTRY_ATTRIBUTE = 20; // offset into attribute section for attribute entry
	static final int SIZE_OF_PROPERTYENTRY = 24;
	static final int SIZE_OF_REFERENCEENTRY = 16;

	static final int SIZE_OF_ATTRIBUTEENTRY = 5; // section ID + string index

	static final int SIZE_OF_PAGEENTRY_HEADER = 9; // status byte + messages index + count

	static final int SIZE_OF_SECTIONENTRY = 5; // section type + begin offset

	static final int HASHCODE_LENGTH = 8;

	static final byte[] HASHCODE_UNUSED;
	static {
		HASHCODE_UNUSED = new byte[] { (byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f };
	}

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Constructors

	/**************************************************************************************************/
	/**************************************************************************************************/

	DirectStream() {
	}

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Setting / Calculating Values

	/**************************************************************************************************/
	/**************************************************************************************************/

	// constructor only for retrieval
	public DirectStream(byte[] aByteArray, int aLength) {
		mByteStream = aByteArray;
		mLength = aLength;
		calculateSectionInfo();
	}

	// keeps track of the number of indexes within each section
	void incrementSectionNumIndexes(char aSectionID) {
		int section = sectionID2Index(aSectionID);
		mCalculatedSectionInfo[section][SECTIONINFO_NUMINDEXES]++;
	}

	static boolean isStringList(String aAttributeString) {
		char mode = PropertyInfoBase.getModeFromAttribute(aAttributeString);
		return (mode == 'l');
	}

	static boolean isJavaObjectList(String aAttributeString) {
		char mode = PropertyInfoBase.getModeFromAttribute(aAttributeString);
		return (mode == 'o');
	}

	static boolean sectionHasIndex(char aSection) {
		return (aSection == SECTIONID_PAGE) || (aSection == SECTIONID_PAGELIST) || (aSection == SECTIONID_STRING);
	}

	int getStringSectionOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_BEGINOFFSET];
	}

	int getReferenceSectionOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_REFERENCE][SECTIONINFO_BEGINOFFSET];
	}

	static char deriveSectionIDFromAttribute(String aAttribute) {
		char mode = PropertyInfoBase.getModeFromAttribute(aAttribute);
		char sectionID;

		switch (mode) {
		case 'G':
		case 'S':
		case 'U':
		case 'g':
			sectionID = SECTIONID_PAGE;
			break;
		case 'L':
			sectionID = SECTIONID_PAGELIST;
			break;
		default:
			sectionID = SECTIONID_STRING;
		}
		return sectionID;
	}

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Direct calculation / retrieval methods

	/**************************************************************************************************/
	/**************************************************************************************************/

	// number of indexes in the string section (empty entries included)
	int getStringSectionNumIndexes() {
		return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_NUMINDEXES];
	}

	int getSectionEntriesSize(char aSection) {
		return getSectionEndOffset(aSection) - getSectionEntriesOffset(aSection) + 1;
	} // end getSectionEntriesSize()

	// number of indexes in the page section (empty entries included)
	int getPageSectionNumIndexes() {
		return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_NUMINDEXES];
	}

	int getStringSectionEntriesOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_ENTRIESOFFSET];
	}

	private int getPageSectionEntriesOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_ENTRIESOFFSET];
	}

	int getPageEntrySize(int aPageIndex) {
		int numProps = getNumPropEntries(aPageIndex);

		return SIZE_OF_PAGEENTRY_HEADER + numProps * SIZE_OF_PROPERTYENTRY;

	} // end getPageEntrySize()

	int getPageSectionOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_BEGINOFFSET];
	}

	int getAttributeSectionOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_ATTRIBUTE][SECTIONINFO_BEGINOFFSET];
	}

	private int getPageListSectionEntriesOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_ENTRIESOFFSET];
	}

	// get the direct byte offset into the stream of the page list section
	int getPageListSectionOffset() {
		return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_BEGINOFFSET];
	}

	private int getPageListSectionNumIndexes() {
		return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_NUMINDEXES];
	}

	static int sectionID2Index(char aSectionID) {
		switch (aSectionID) {
		case SECTIONID_STRING:
			return SECTIONINFO_STRING;
		case SECTIONID_PAGE:
			return SECTIONINFO_PAGE;
		case SECTIONID_ATTRIBUTE:
			return SECTIONINFO_ATTRIBUTE;
		case SECTIONID_REFERENCE:
			return SECTIONINFO_REFERENCE;
		case SECTIONID_PAGELIST:
			return SECTIONINFO_PAGELIST;
		default:
			throw new InvalidParameterException("aSectionID", "DirectStream", "getSectionInfoIndex(char)",
					"invalid section id: " + aSectionID);
		}
	} // end sectionID2Index()

	static char sectionIndex2ID(int aSection) {
		switch (aSection) {
		case SECTIONINFO_STRING:
			return SECTIONID_STRING;
		case SECTIONINFO_PAGE:
			return SECTIONID_PAGE;
		case SECTIONINFO_ATTRIBUTE:
			return SECTIONID_ATTRIBUTE;
		case SECTIONINFO_REFERENCE:
			return SECTIONID_REFERENCE;
		case SECTIONINFO_PAGELIST:
			return SECTIONID_PAGELIST;
		default:
			throw new InvalidParameterException("aSectionID", "DirectStream", "getSectionInfoIndex(char)",
					"invalid section id: " + aSection);
		}
	}

	int getSectionEndOffset(char aSection) {
		int section = sectionID2Index(aSection);
		return mCalculatedSectionInfo[section][SECTIONINFO_ENDOFFSET];
	} // end getSectionEndOffset()

	char getLastSectionInStream() {
		for (int section = 0; section < SECTIONINFO_NUMSECTIONS; section++) {
			char sectionID = sectionIndex2ID(section);
			if (getSectionNextSectionOffset(sectionID) == (mByteStream.length - 1)) {
				return sectionID;
			}
		}
		throw new PRRuntimeException("could not identify last section in stream");
	}

	/** get the byte size of the section represented by the given section ID. */
	int getSectionSize(char aSection) {
		int section = sectionID2Index(aSection);
		return (mCalculatedSectionInfo[section][SECTIONINFO_ENDOFFSET] - mCalculatedSectionInfo[section][SECTIONINFO_BEGINOFFSET]) + 1;
	} // end getSectionSize()

	int getSectionNumIndexes(char aSection) {
		int section = sectionID2Index(aSection);
		return mCalculatedSectionInfo[section][SECTIONINFO_NUMINDEXES];
	} // end getSectionNumIndexes()

	// get the direct byte offset into the stream represented
	//  by this object of the table represented by the given section
	int getSectionBeginOffset(char aSection) {
		int section = sectionID2Index(aSection);
		return mCalculatedSectionInfo[section][SECTIONINFO_BEGINOFFSET];
	} // end getSectionBeginOffset()

	int getSectionNextSectionOffset(char aSection) {
		int section = sectionID2Index(aSection);
		return mCalculatedSectionInfo[section][SECTIONINFO_NEXTSECTIONOFFSET];
	} // end getSectionNextSectionOffset()

	// get the direct byte offset into the stream represented
	//  by this object of the list of entries for the section
	//  represented by the given section ID.
	//  only sections with an index have this value differ from the begin offset plus header.
	int getSectionEntriesOffset(char aSection) {
		int section = sectionID2Index(aSection);
		return mCalculatedSectionInfo[section][SECTIONINFO_ENTRIESOFFSET];

	} // end getSectionEntriesOffset()

	/** add the size increase (in bytes) to the end offset for the section
	 *  represented by the given section ID.
	 */
	void changeSectionSize(char aSection, int aNumBytes) {
		int section = sectionID2Index(aSection);
		mCalculatedSectionInfo[section][SECTIONINFO_ENDOFFSET] += aNumBytes;
		// if this is the last section, we need to increase the length
		if (mCalculatedSectionInfo[section][SECTIONINFO_NEXTSECTIONOFFSET] == (mByteStream.length - 1)) {
			mLength = mCalculatedSectionInfo[section][SECTIONINFO_ENDOFFSET] + 1;
		}
		ByteArrayUtil.putInt(mByteStream, getSectionBeginOffset(aSection), false, getSectionSize(aSection));
		mBytesInUse += aNumBytes;
	}

	/** calculate the table information for the sections */
	void calculateSectionInfo() {
		int streamOffset, sectionOffset, sectionSize;
		char sectionID;
		int section; // index in the array of sections
		int numSections;

		streamOffset = 4; // four bytes is length
		numSections = ByteArrayUtil.getInt(mByteStream, streamOffset);
		streamOffset += 4; // four bytes for number of sections
		mBytesInUse = streamOffset + (numSections * SIZE_OF_SECTIONENTRY);

		for (int i = 0; i < numSections; i++) {
			sectionID = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
			streamOffset++; // one byte for ID
			sectionOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4; // four bytes for offset
			section = sectionID2Index(sectionID);

			mCalculatedSectionInfo[section][SECTIONINFO_BEGINOFFSET] = sectionOffset;

			// size stored at the beginning of the section
			// this is the size of the whole section INCLUDING the index and size
			sectionSize = ByteArrayUtil.getInt(mByteStream, sectionOffset);
			// the -1 so that the size includes the actual ending byte offset
			mCalculatedSectionInfo[section][SECTIONINFO_ENDOFFSET] = sectionOffset + sectionSize - 1;

			mCalculatedSectionInfo[section][SECTIONINFO_NUMINDEXES] = ByteArrayUtil.getInt(mByteStream, sectionOffset + 4);
			if (sectionHasIndex(sectionID)) {
				// if this section has an index, the entries begin after it
				// 8 = 4 (section size) + 4 (number of index entries) 
				// 4 = int
				mCalculatedSectionInfo[section][SECTIONINFO_ENTRIESOFFSET] = sectionOffset + 8 + (mCalculatedSectionInfo[section][SECTIONINFO_NUMINDEXES] * 4);
			} else {
				// no index, so just go over the size and count integers
				mCalculatedSectionInfo[section][SECTIONINFO_ENTRIESOFFSET] = sectionOffset + 8;
			} // end if this section has no index

			// add this section's size to the number of bytes in use
			// NOTE: this is the size of the whole section,
			//  not just the size of the entries section
			mBytesInUse += sectionSize;
		} // end for each section

		// loop through again and place "next section offset" into each
		//  section table row
		for (int currentSection = 0; currentSection < SECTIONINFO_NUMSECTIONS; currentSection++) {
			int nextSectionOffset = mByteStream.length - 1; // assume last position in end stream array
			// for each section...
			for (int loopSectionInfo = 0; loopSectionInfo < SECTIONINFO_NUMSECTIONS; loopSectionInfo++) {
				// if it's the current section, skip it
				if (currentSection == loopSectionInfo)
					continue;

				// is it the closest one after the current section?
				if (mCalculatedSectionInfo[loopSectionInfo][SECTIONINFO_BEGINOFFSET] < nextSectionOffset
						&& mCalculatedSectionInfo[loopSectionInfo][SECTIONINFO_BEGINOFFSET] > mCalculatedSectionInfo[currentSection][SECTIONINFO_ENDOFFSET]) {
					nextSectionOffset = mCalculatedSectionInfo[loopSectionInfo][SECTIONINFO_BEGINOFFSET];
				}
			} // end for each section table

			// place value into row
			mCalculatedSectionInfo[currentSection][SECTIONINFO_NEXTSECTIONOFFSET] = nextSectionOffset;
		} // end for each section table

	} // end calculateSectionInfo()

	// here aIndexSize should be the number of bytes for both the index _and_ the name of the item
	int binarySearchOnHashedReference(String aReference, int aIndexOffset, int aNumIndexes, int aIndexSize, boolean aSearchForInsert) {

		if (aNumIndexes == 0)
			return (aSearchForInsert ? aIndexOffset : -1);

		byte[] hashCode = hash(aReference);
		boolean foundIndex = false;
		boolean needToCheckChaining = false;

		int top = aNumIndexes - 1;
		int bottom = 0;
		int currentIndex = top / 2;
		int nameIndex; // index of name in string section
		int nameOffset; // offset into string section for name

		int currentOffset;
		do {
			// OFFSET OF CURRENT ENTRY
			currentOffset = aIndexOffset + (currentIndex * aIndexSize);

			// does this entry have the same hash code as the reference
			int compareResult = ByteArrayUtil.compare(hashCode, 0, mByteStream, currentOffset, HASHCODE_LENGTH);
			boolean done = false;
			if (compareResult == 0) {
				nameIndex = ByteArrayUtil.getInt(mByteStream, currentOffset + HASHCODE_LENGTH);
				nameOffset = getStringOffset(nameIndex);

				// now that the hash codes are the same, see if the name is the same
				if (!(nameOffset == -1 || !isEqualToLengthEncodedByteArray(aReference, mByteStream, nameOffset))) {
					foundIndex = true;
					break;
				} else {
					// we've found the same hash code but for a different reference
					needToCheckChaining = true;
					break;
				}
			} else {

				if (compareResult < 0) {
					if (currentIndex == bottom)
						done = true;
					else
						top = currentIndex - 1;
				} else { // compareResult > 0
					if (currentIndex == top)
						done = true;
					else
						bottom = currentIndex + 1;
				} // end if the reference we're looking for is at a higher or lower position than where we currently are

			}

			if (!done) {
				int newIndex = bottom + ((top - bottom) / 2);
				done = (newIndex == currentIndex);
				currentIndex = newIndex;
			}

			// if we haven't found the index we're looking for..
			if (done) {
				if (aSearchForInsert) {
					// return the offset where the reference should be inserted,
					//  past the current entry if its hash is smaller
					if (compareResult > 0)
						return currentOffset + aIndexSize;
					else
						return currentOffset;
				} // end if we're searching for an insert index
				else
					break;
			}

		} while (true);

		// look through the entries that share the hash code
		if (needToCheckChaining) {
			int originalIndex = currentIndex;

			// check forwards
			for (currentIndex = originalIndex + 1; currentIndex < aNumIndexes; currentIndex++) {
				// OFFSET OF CURRENT ENTRY
				currentOffset = aIndexOffset + (currentIndex * aIndexSize);

				// is it the same hash code?
				int compareResult = ByteArrayUtil.compare(hashCode, 0, mByteStream, currentOffset, HASHCODE_LENGTH);
				if (compareResult != 0)
					break;

				nameIndex = ByteArrayUtil.getInt(mByteStream, currentOffset + HASHCODE_LENGTH);
				nameOffset = getStringOffset(nameIndex);
				if (!(nameOffset == -1 || !isEqualToLengthEncodedByteArray(aReference, mByteStream, nameOffset))) {
					foundIndex = true;
					break;
				}
			} // end for each chained reference forwards

			if (!foundIndex) {
				// check backwards
				for (currentIndex = originalIndex - 1; currentIndex >= 0; currentIndex--) {
					// OFFSET OF CURRENT ENTRY
					currentOffset = aIndexOffset + (currentIndex * aIndexSize);

					// is it the same hash code?
					int compareResult = ByteArrayUtil.compare(hashCode, 0, mByteStream, currentOffset, HASHCODE_LENGTH);
					if (compareResult != 0) {
						// we were at the first one with that hash code, so set currentOffset to
						//  where we previously were
						currentOffset += aIndexSize;
						break;
					}

					nameIndex = ByteArrayUtil.getInt(mByteStream, currentOffset + HASHCODE_LENGTH);
					nameOffset = getStringOffset(nameIndex);

					// see if this entry's name is the same
					if (!(nameOffset == -1 || !isEqualToLengthEncodedByteArray(aReference, mByteStream, nameOffset))) {
						foundIndex = true;
						break;
					}
				} // end for each chained reference backwards

			}
		} // end if the entry we found is not exactly the one we were looking for 
		//  but shares its hash code

		if (foundIndex || aSearchForInsert) {
			return currentOffset;
		} else {
			return -1;
		}
	} // end binarySearchOnHashedReference()

	// returns null if the string cannot be found (either because of a bad index or a bad offset to index)
	String getStringUsingIndex(int aIndex) {
		return getStringUsingIndex(aIndex, false);
	}

	String getStringUsingIndex(int aIndex, boolean aAddToStringPool) {
		if (aIndex == -1)
			return null;

		int offset = getStringOffset(aIndex);
		if (offset < 0) {
			return null;
		}

		return lengthEncodedByteArrayToString(mByteStream, offset, aAddToStringPool);

	} // end getStringUsingIndex(int, boolean)

	// returns 0 if the string cannot be found (either because of a bad index or a bad offset to index)
	int getStringLength(int aIndex) {
		int offset, length;

		if (aIndex == -1)
			return 0;

		offset = getStringOffset(aIndex);
		if (offset < 0) {
			return 0;
		}

		length = Math.abs(ByteArrayUtil.getInt(mByteStream, offset)) / 2;
		return length;

	} // end getStringLength

	// convenience method that returns the absolute value of the length of a string entry in chars
	// pass in an offset into the string section (returned by 'get string offset')
	int getStringEntryLength(int aEntryOffset) {
		if (aEntryOffset < 0) {
			throw new InvalidParameterException("aEntryOffset", this.getClass().getName(), "getStringEntryLength(int)",
					"cannot be negative");
		}
		// remember, this is a signed int in case it's negative
		int length = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + aEntryOffset);
		return Math.abs(length) / 2;
	}

	// convenience method that returns the size in bytes of a string entry
	// pass in an offset into the string section (returned by 'get string offset')
	int getStringEntrySizeInBytes(int aEntryOffset) {
		if (aEntryOffset < 0) {
			throw new InvalidParameterException("aEntryOffset", this.getClass().getName(), "getStringEntrySizeInBytes(int)",
					"cannot be negative");
		}
		// remember, this is a signed int in case it's negative
		int length = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + aEntryOffset);
		return Math.abs(length) + 4; // add four bytes for the length value
	}

	// returns if the value of this index is stored in binary format
	boolean isStringBinary(int aIndex) {

		if (aIndex == -1) {
			throw new InvalidParameterException("aIndex", this.getClass().getName(), "isStringBinary(int)",
					"cannot use -1 as index");
		}

		int offset = getStringOffset(aIndex);
		if (offset < 0) {
			return false;
		}
		int lengthFlag = ByteArrayUtil.getInt(mByteStream, offset);
		return (lengthFlag < 0);

	} // end isStringBinary(int)

	// returns null if the binary value cannot be found (either because of a bad index or a bad offset to index)
	Object getObjectValue(int aIndex) {

		if (aIndex == -1)
			return null;

		int offset = getStringOffset(aIndex);
		if (offset == -1) {
			return null;
		}

		return lengthEncodedByteArrayToJavaObject(mByteStream, offset);

	} // end getObjectValue(int)

	InputStream getObjectValueInputStream(int aIndex) {

		if (aIndex == -1)
			return null;

		int offset = getStringOffset(aIndex);
		if (offset == -1) {
			return null;
		}

		return lengthEncodedByteArrayToInputStream(mByteStream, offset);

	} // end getObjectValueInputStream(int)

	// returns the section ID which this property is meant to represent
	char getPropertySectionID(int aPropertyEntryOffset) {

		if (aPropertyEntryOffset == -1) {
			throw new InvalidParameterException("aPropertyEntryOffset", this.getClass().getName(), "getPropertySectionID(int)",
					"cannot use -1 as offset");
		}

		int attrOffset = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
		return getAttributeSectionID(attrOffset);

	} // end getPropertySectionID(int)

	// the aPropertyEntryOffset is an offset into the stream relative to nothing
	String getPropertyName(int aPropertyEntryOffset) {
		int nameIndex = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_NAME);
		return getStringUsingIndex(nameIndex, true);
	}

	char getPropertyMode(int aPropertyEntryOffset) {
		int attrIndex = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
		String attr = getAttributeString(attrIndex);
		return PropertyInfoBase.getModeFromAttribute(attr);
	}

	String getPropertyMessages(int aPropertyEntryOffset) {
		int msgsIndex = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_MESSAGES);
		return getStringUsingIndex(msgsIndex);
	}

	String getPropertyAttributeString(int aPropertyEntryOffset) {
		// get attribute offset
		int attrOffset = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
		return getAttributeString(attrOffset);
	}

	// the aPropertyEntryOffset is an offset into the stream relative to nothing
	int getPropertyFieldIndex(int aPropertyOffset, char aFieldCode) {
		int valueOffsetInEntry, propertyFieldIndex;

		if (aPropertyOffset == -1) {
			throw new InvalidParameterException("aPropertyOffset", this.getClass().getName(), "getPropertyFieldIndex(int, char)",
					"trying to get field value for non-existant property");
		}

		switch (aFieldCode) {
		case PROPFIELD_NAME:
			valueOffsetInEntry = OFFSET_PROPENTRY_NAME;
			break;
		case PROPFIELD_VALUE:
			valueOffsetInEntry = OFFSET_PROPENTRY_VALUE;
			break;
		case PROPFIELD_MESSAGES:
			valueOffsetInEntry = OFFSET_PROPENTRY_MESSAGES;
			break;
		case PROPFIELD_ATTRIBUTE:
			valueOffsetInEntry = OFFSET_PROPENTRY_ATTRIBUTE;
			break;
		default:
			throw new PRRuntimeException("unknown field code: " + aFieldCode);
		}

		// grab the field value stored in the property entry
		propertyFieldIndex = ByteArrayUtil.getInt(mByteStream, aPropertyOffset + valueOffsetInEntry);

		return propertyFieldIndex;
	}

	int getPropertyValueIndex(int aPropertyEntryOffset) {
		return getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_VALUE);
	}

	// returns the absolute offset of the property's value entry in its section
	int getPropertyValueOffset(int aPropertyEntryOffset) {
		char propValueSection;
		int valueIndex, valueOffset;

		propValueSection = getPropertySectionID(aPropertyEntryOffset);
		valueIndex = getPropertyValueIndex(aPropertyEntryOffset);
		if (valueIndex == -1)
			return -1;

		switch (propValueSection) {
		case SECTIONID_STRING:
			valueOffset = getStringOffset(valueIndex);
			break;
		case SECTIONID_PAGELIST:
			valueOffset = getPageListOffset(valueIndex);
			break;
		case SECTIONID_PAGE:
			valueOffset = getPageOffset(valueIndex);
			break;
		default:
			valueOffset = -1;
		}

		return valueOffset;
	}

	int getPageOffset(int aIndex) {
		int entryOffset = getPageEntryOffset(aIndex);
		if (entryOffset < 0)
			return -1;
		return getPageSectionEntriesOffset() + entryOffset;
	}

	int getPageEntryOffset(int aIndex) {
		int numIndexes = getPageSectionNumIndexes();
		if (aIndex >= numIndexes) {
			throw new PRRuntimeException("attempt to retrieve page at index " + aIndex + " when list contains only " + numIndexes);
		}
		// this is ok, it just means somebody has a deleted page in their page-valued
		//   property and is trying to retrieve its projection
		if (aIndex < 0)
			return -1;

		// 8 = 4 (section size) + 4 (number of index entries)
		return ByteArrayUtil.getInt(mByteStream, getPageSectionOffset() + 8 + (aIndex * 4));
	}

	int getAttributeOffset(int aEntryOffset) {
		return getAttributeSectionOffset() + 8 + aEntryOffset;
	}

	char getAttributeSectionID(int aEntryOffset) {
		// first byte is the section ID
		return (char) ByteArrayUtil.getByte(mByteStream, getAttributeOffset(aEntryOffset));
	}

	String getAttributeOfDeepestExistingProperty(int aParentPageIndex, String aReference, StringBuffer aRemainingReference) {
		if ((aReference == null) || (aReference.length() == 0)) {
			return null;
		}

		String attr = null;
		int propOffset;
		char type;

		// with a parent page, look up the property on that page; otherwise
		//  work through the absolute reference
		if (aParentPageIndex >= 0) {
			propOffset = getPropertyOffset(aParentPageIndex, aReference);

			if (propOffset >= 0) {
				attr = getPropertyAttributeString(propOffset);
				type = PropertyInfoBase.getTypeFromAttribute(attr);
				if (PropertyInfoBase.isTypeUnknown(type)) {
					attr = null;
				} // end if we found a property but it's of an unknown type
			} // end if we found a property 
		} else {
			// "break down" the reference from the end of the string so that we don't try 
			//  to assemble the whole thing
			String propRef = aReference;
			while (propRef.length() > 0) {
				propOffset = getPropertyOffset(propRef);
				if (propOffset < 0) {
					propRef = PropertyReference.removeLastProperty(propRef);
					continue;
				}

				// encountered a property that existed.  if its type is known, return it
				attr = getPropertyAttributeString(propOffset);
				type = PropertyInfoBase.getTypeFromAttribute(attr);
				if (!PropertyInfoBase.isTypeUnknown(type)) {
					aRemainingReference.append(propRef);
					break;
				} else {
					attr = null;
					propRef = PropertyReference.removeLastProperty(propRef);
					continue;
				}
			} // end for each potentially shorter reference
		} // end if we were operating on an absolute reference

		return attr;
	} // end getAttributeOfDeepestExistingProperty

	String getAttributeString(int aEntryOffset) {
		// if they gave us "empty", return an empty string
		if (aEntryOffset == -1) {
			return "";
		}

		int offsetToIndex = getAttributeOffset(aEntryOffset) + 1; // offset inside to string index

		return getStringUsingOffsetToIndex(offsetToIndex, true);
	}

	int getPageListOffset(int aIndex) {
		int entryOffset = getPageListOffsetFromEntries(aIndex);
		if (entryOffset < 0)
			return -1;
		return getPageListSectionEntriesOffset() + entryOffset;
	}

	// offset of the page list entry relative to the section entries
	int getPageListOffsetFromEntries(int aIndex) {
		if (aIndex == -1)
			return -1;

		int numIndexes = getPageListSectionNumIndexes();
		if (aIndex >= numIndexes) {
			throw new PRRuntimeException("attempt to retrieve page list at index " + aIndex + " when index list contains only "
					+ numIndexes);
		}

		return ByteArrayUtil.getInt(mByteStream, getPageListSectionOffset() + 8 + (aIndex * 4));
	} // end getPageListOffsetFromEntries

	// takes a string index and returns the absolute offset of the string entry
	int getStringOffset(int aIndex) {
		// sign of the property being deleted
		if (aIndex < 0) {
			return -1;
		}

		// offset into the section where the string is
		int entryOffset = getStringOffsetFromEntries(aIndex);
		if (entryOffset < 0)
			return -1;

		return getStringSectionEntriesOffset() + entryOffset;
	}

	int getEntryOffset(char aSectionID, int aIndex) {
		switch (aSectionID) {
		case SECTIONID_STRING:
			return getStringOffset(aIndex);
		case SECTIONID_PAGE:
			return getPageOffset(aIndex);
		case SECTIONID_PAGELIST:
			return getPageListOffset(aIndex);
		default:
			throw new InvalidParameterException("aSectionID must be a section that has an index");
		}
	}

	int getEntrySize(char aSectionID, int aIndex) {
		switch (aSectionID) {
		case SECTIONID_STRING:
			return getStringEntrySizeInBytes(getStringOffsetFromEntries(aIndex));
		case SECTIONID_PAGE:
			return getPageEntrySize(aIndex);
		case SECTIONID_PAGELIST:
			return getPageListLength(getPageListOffsetFromEntries(aIndex));
		default:
			throw new InvalidParameterException("aSectionID must be a section that has an index");
		}
	}

	// offset of the string entry relative to the section entries
	int getStringOffsetFromEntries(int aIndex) {
		
		if (aIndex < 0) {
			throw new InvalidParameterException("aIndex", this.getClass().getName(), "getStringSectionOffset(int)",
					"index cannot be negative");
		}

		int numIndexes = getStringSectionNumIndexes();
		if (aIndex >= numIndexes) {
			throw new PRRuntimeException("attempt to retrieve string at index " + aIndex + " when list contains only " + numIndexes);
		}

		int indexOffset = getStringIndexOffset(aIndex);
		int entryOffset = ByteArrayUtil.getInt(mByteStream, indexOffset);

		return entryOffset;
	} // end getStringOffsetFromEntries()

	// this always assumes a positive index
	int getStringIndexOffset(int aIndex) {
		return getStringSectionOffset() + 8 + (aIndex * 4);

	}

	int getPageListIndexOffset(int aIndex) {
		return getPageListSectionOffset() + 8 + (aIndex * 4);
	}

	// reads the string index stored at the given offset and returns that string
	String getStringUsingOffsetToIndex(int aOffsetToIndex) {
		return getStringUsingOffsetToIndex(aOffsetToIndex, false);
	}

	String getStringUsingOffsetToIndex(int aOffsetToIndex, boolean aAddToStringPool) {

		int stringIndex = ByteArrayUtil.getInt(mByteStream, aOffsetToIndex);

		if (stringIndex < 0)
			return "";

		// get the string offset using the index
		int offset = getStringOffset(stringIndex);
		if (offset < 0) {
			return "";
		}

		return lengthEncodedByteArrayToString(mByteStream, offset, aAddToStringPool);
	}

	int getPageListSize(int aOffsetToList) {
		if (aOffsetToList < 0) {
			return 0;
		}

		return ByteArrayUtil.getInt(mByteStream, aOffsetToList);
	} // end getPageListSize()

	// returns the full byte length of this list (the size integer
	//  and the entries themselves)
	int getPageListLength(int aEntryOffset) {
		if (aEntryOffset < 0) {
			throw new PRRuntimeException("negative offset for page list entry");
		}

		int count = ByteArrayUtil.getInt(mByteStream, getSectionEntriesOffset('L') + aEntryOffset);
		// 4 for the size integer, 8 for each entry
		return (4 + (count * 8));
	}

	int getNumPropEntries(int aPageIndex) {
		int pageOffset = getPageOffset(aPageIndex);
		if (pageOffset < 0) {
			return 0;
		}

		return ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_COUNT);
	} // end getNumPropEntries(int)

	// counts the property entries that aren't deleted
	int getNumProperties(int aPageIndex) {
		if (aPageIndex == -1) {
			return 0;
		}

		// iterate over each property and increment counter if the attribute isn't deleted
		int numProps = 0;
		int numPropEntries = getNumPropEntries(aPageIndex);
		int propOffset = getFirstPropertyEntryOffset(aPageIndex);
		for (int i = 0; i < numPropEntries; i++) {
			if (!isDeletedPropertyEntry(propOffset)) {
				numProps++;
			}
			propOffset += SIZE_OF_PROPERTYENTRY;
		} // end for each property entry
		return numProps;
	} // end getNumProperties(int)

	// a property entry is deleted when it has no attribute
	boolean isDeletedPropertyEntry(int aPropOffset) {
		return (getPropertyFieldIndex(aPropOffset, PROPFIELD_ATTRIBUTE) == -1);
	} // end isDeletedPropertyEntry(int)

	// aPageIndex is relative, retrieves page messages for current page
	String getPageMessages(int aPageIndex) {
		return getStringUsingIndex(getPageMessagesIndex(aPageIndex));
	}

	int getPageMessagesIndex(int aPageIndex) {
		int pageOffset = getPageOffset(aPageIndex);
		if (pageOffset < 0) {
			return -1;
		}
		return ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_MESSAGES);
	}

	int getPageListEntryOffset(int aOffsetToList, int aListIndex) {
		if (aOffsetToList < 0) {
			throw new PRRuntimeException("encountered deleted entry during page list entry lookup; list index: " + aListIndex + "\n"
					+ toString());
		}

		int numEntries = getPageListSize(aOffsetToList);
		if (aListIndex >= numEntries) {
			return -1;
		} else {
			int entryOffset = aOffsetToList + 4 + (aListIndex * 8); // 4 for list size int, 8 for each entry
			return entryOffset;
		} // end if the offset is beyond the array bounds
	}

	private int getPageListEntryValueOffset(int aOffsetToEntry) {
		int pageIndex = getListEntryValueIndex(aOffsetToEntry);
		int pageOffset = getPageOffset(pageIndex);
		return pageOffset;
	}

	int getListEntryValueIndex(int aOffsetToEntry) {
		if (aOffsetToEntry < 0) {
			return -1;
		}
		return ByteArrayUtil.getInt(mByteStream, aOffsetToEntry);
	}

	int getListEntryMessagesIndex(int aOffsetToEntry) {
		if (aOffsetToEntry < 0) {
			return -1;
		}
		return ByteArrayUtil.getInt(mByteStream, aOffsetToEntry + 4); // four for value index
	}

	String getPageListEntryMessages(int aOffsetToEntry) {
		int stringIndex = getListEntryMessagesIndex(aOffsetToEntry);
		return getStringUsingIndex(stringIndex);
	}

	int getStringListEntryOffset(int aOffsetToList, int aListIndex) {
		if (aOffsetToList < 0) {
			throw new PRRuntimeException("encountered deleted entry during string list entry lookup; list index: " + aListIndex + "\n"
					+ toString());
		}

		int numEntries = ByteArrayUtil.getInt(mByteStream, aOffsetToList + 4);

		// -1 denotes the last list entry
		if (aListIndex == -1) {
			aListIndex = numEntries - 1;
		}
		else if (aListIndex >= numEntries) {
			return -1;
		}
		return aOffsetToList + 8 + (aListIndex * 8); // 8 for list size int + number elements int

	} // end getStringListEntryOffset

	String getStringListEntryMessages(int aOffsetToEntry) {
		int msgOffset = getListEntryMessagesIndex(aOffsetToEntry);
		return getStringUsingIndex(msgOffset);
	}

	int getStringListSize(int aOffsetToList) {
		if (aOffsetToList < 0) {
			return 0;
		} else {
			return ByteArrayUtil.getInt(mByteStream, aOffsetToList + 4); // 4 bytes for size
		}
	}

	//  COMPARISON AND CONVERSION

	/** compare the length encoded byte array at a given offset to a string representing the same. */
	private static boolean isEqualToLengthEncodedByteArray(String aString, byte[] aByteArray, int aOffset) {
		// first four bytes are the length IN BYTES, so we need to divide by two to get the length in chars
		int strLen = ByteArrayUtil.getInt(aByteArray, aOffset) / 2;
		if (strLen != aString.length()) {
			return false;
		}

		// lengths are equal, so compare the characters
		return ByteArrayUtil.compareWithString(aByteArray, aOffset + 4, aString) == 0;
	} // end isEqualToLengthEncodedByteArray(String,byte[],int)

	/** convert from the length "encoded" byte array (first four bytes are the length) to a string.
	  * offset is the offset of the beginning of the stuff to deal with (length and data) typically.
	  * 
	  * this does not do any checking of size to ensure we don't run out of bounds! */
	private static String lengthEncodedByteArrayToString(byte[] aByteArray, int aOffset) {
		return lengthEncodedByteArrayToString(aByteArray, aOffset, false);
	}

	/** convert from the length "encoded" byte array (first four bytes are the length) to a string.
	  * offset is the offset of the beginning of the stuff to deal with (length and data) typically.
	  * 
	  * this does not do any checking of size to ensure we don't run out of bounds! */
	private static String lengthEncodedByteArrayToString(byte[] aByteArray, int aOffset, boolean aAddToStringPool) {
		try {
			int strLen = ByteArrayUtil.getInt(aByteArray, aOffset) / 2;
			// a negative length marks a binary (java object) entry
			if (strLen < 0) {
				throw new PRRuntimeException("attempted to get string value from binary string entry.  offset: " + aOffset
						+ "  length: " + strLen);
			}
			// string begins at the offset plus four (one int)
			return ByteArrayUtil.getStringUTF16(aByteArray, aOffset + 4, strLen, aAddToStringPool);

		} catch (InvalidStreamError ex) {
			throw new PRRuntimeException("stream error", ex);
		} // end try / catch
	} // end lengthEncodedByteArrayToString(byte[],int,boolean)

	/** convert from the length "encoded" byte array (first four bytes are the length) to an Object.
	  * offset is the offset of the beginning of the stuff to deal with (length and data) typically.
	  * 
	  * this does not do any checking of size to ensure we don't run out of bounds! */
	private static Object lengthEncodedByteArrayToJavaObject(byte[] aByteArray, int aOffset) {
		InputStream inputStream = lengthEncodedByteArrayToInputStream(aByteArray, aOffset);

		Object value = null;
		try {
			ObjectInputStream objectStream = new PRObjectInputStream(inputStream);
			value = objectStream.readObject();

		} catch (Exception ex) {
			String message = "Exception caught during deserialization of Java Object value at offset: " + aOffset
					+ ".  Message: " + ex.getMessage();
			oLog.info(message, ex);
			throw new JavaObjectSerializationException(message, ex);

		} // end try / catch

		return value;
	} // end lengthEncodedByteArrayToJavaObject(byte[],int)

	private static InputStream lengthEncodedByteArrayToInputStream(byte[] aByteArray, int aOffset) {
		int length = ByteArrayUtil.getInt(aByteArray, aOffset);
		// binary entries are stored with a negative length
		if (length > 0) {
			throw new PRRuntimeException("attempted to get java object value from normal string entry");
		}
		length = -length;

		InputStream inputStream = new ByteArrayInputStream(aByteArray, aOffset + 4, length);
		return inputStream;
	}

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Stream Modification

	/**************************************************************************************************/
	/**************************************************************************************************/

	/** generate a byte array out of the stream.
	  * 
	  * the returned byte array will have only the bytes in use in it;
	  * if the backing array is larger, it is copied and the original
	  * is released to the pool
	  */
	public byte[] getByteArray() {
		byte[] array;

		// if the length hasn't changed, we don't need to shrink the array
		if (mByteStream.length != mLength) {
			array = new byte[mLength];

			System.arraycopy(mByteStream, 0, array, 0, mLength);
			ByteArrayFactory.release(mByteStream); // throw the original into the pool
			mByteStream = array;
		} else
			array = mByteStream;

		return array;
	} // end getByteArray()

	private void getPropertiesForToString(int aPageIndex, String aPropPrefix, HashMap aPropertyMap) {
		if (getPageOffset(aPageIndex) == -1)
			return;

		String name, attr, value;
		char mode;
		int numProperties = getNumPropEntries(aPageIndex);
		int propOffset = getFirstPropertyEntryOffset(aPageIndex);
		StringBuffer nameBuff, propBuff;
		for (int i = 0; i < numProperties; i++) {
			nameBuff = StringBufferFactory.acquire(256);
			name = getPropertyName(propOffset);
			if (aPropPrefix != null) {
				nameBuff.append(aPropPrefix);
			}
			nameBuff.append('.').append((name == null) ? "<empty>" : name);
			name = StringBufferFactory.exchangeForString(nameBuff);
			propBuff = StringBufferFactory.acquire(256);

			int attrIndex = getPropertyFieldIndex(propOffset, PROPFIELD_ATTRIBUTE);
			if (attrIndex != -1) {
				attr = getPropertyAttributeString(propOffset);
				propBuff.append('(').append(attr).append(')');
				mode = getPropertyMode(propOffset);
				// 's' is a plain string, '?' an unknown mode
				if (mode == 's' || mode == '?') {
					if (mode == '?') {
						value = "<unknown mode prevents value display>";
					} else {
						value = getStringUsingIndex(getPropertyValueIndex(propOffset));
						if (value == null)
							value = "<null>";
					}
					propBuff.append(' ').append(value);
					String msgs = getStringUsingIndex(getPropertyFieldIndex(propOffset, PROPFIELD_MESSAGES));
					if (msgs != null) {
						msgs = msgs.replace("\n", "\\n");
						propBuff.append(" [").append(msgs).append(']');
					} // end if the are messages
				} else if (mode == 'l') {
					propBuff.append(' ');
					int listIndex = getPropertyValueIndex(propOffset);
					if (listIndex == -1) {
						propBuff.append("<empty list>");
					} else {
						// expand the list one element at a time
						int listOffset = getStringOffset(listIndex);
						if (listOffset >= 0) {
							int numListProperties = getStringListSize(listOffset);
							for (int j = 0; j < numListProperties; j++) {
								int listEntryOffset = getStringListEntryOffset(listOffset, j);
								int elemStringValueIndex = getListEntryValueIndex(listEntryOffset);
								value = getStringUsingIndex(elemStringValueIndex);
								if (value == null)
									value = "<null>";
								// pipe between elements
								if (j > 0)
									propBuff.append(" | ");
								propBuff.append(value);
								// square brackets around messages
								int elemStringMessageIndex = getListEntryMessagesIndex(listEntryOffset);
								String msgs = getStringUsingIndex(elemStringMessageIndex);
								if (msgs != null) {
									msgs = msgs.replace('\n', '\\');
									propBuff.append(" [").append(msgs).append(']');
								}
							} // end for each list entry
						}
					}
				} // end if it's a list
				aPropertyMap.put(name, StringBufferFactory.exchangeForString(propBuff));
			}
			propOffset += SIZE_OF_PROPERTYENTRY;
		} // end while there are properties to list
	}

	public String toString() {
		HashMap propertyMap = new HashMap();

		// do the top level
		getPropertiesForToString(0, "", propertyMap);

		// now use the references
		String refName;
		int refIndex, pageIndex, streamOffset;
		streamOffset = getReferenceSectionOffset();
		streamOffset += 4; // four bytes of section size
		int numRefs = ByteArrayUtil.getInt(mByteStream, streamOffset);
		streamOffset += 4;
		for (int i = 0; i < numRefs; i++) {
			streamOffset += 8; // 8 bytes of hashcode
			refIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			pageIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			// add the page from the reference to this set of properties
			refName = getStringUsingIndex(refIndex);
			getPropertiesForToString(pageIndex, refName, propertyMap);
		}

		return sortAndAssemblePropertiesForToString(propertyMap);

	} // end toString()

	String toString(int aPageIndex, String aRefFromTop) {
		HashMap propertyMap = new HashMap();

		getPropertiesForToString(aPageIndex, aRefFromTop, propertyMap);

		return sortAndAssemblePropertiesForToString(propertyMap);
	} // end toString(int, String)

	private String sortAndAssemblePropertiesForToString(HashMap aPropertyMap) {

		// sort by property name
		TreeMap tm = new TreeMap(Collator.getInstance());
		tm.putAll(aPropertyMap);
		Iterator iter = tm.entrySet().iterator();

		StringBuffer buff = StringBufferFactory.acquire(mLength);
		Map.Entry entry;

		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();

			buff.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
		}

		return StringBufferFactory.exchangeForString(buff);
	}

	/** For debugging purposes only.  Gives more detailed representation than 'toString'
	  * and shows everything in the stream, even things that aren't properties.
	  *  
	  * @return the dump of the whole stream
	  */
	String dump() {
		StringBuffer buff;
		int i;

		buff = StringBufferFactory.acquire(mLength * 4);

		// table of contents
		buff.append("Total stream size: ").append(mLength).append("  Bytes in use: ").append(mBytesInUse).append("\n\n");
		buff.append("Section Table\n");
		try {
			int numSections = ByteArrayUtil.getInt(mByteStream, 4);

			int pageSectOffset = -1, attrSectOffset = -1, stringSectOffset = -1, refSectOffset = -1, pageListSectOffset = -1, streamOffset;
			char sectID;
			int sectOffset;

			// dump the table of contents out
			streamOffset = 8; // 4 bytes length + 4 bytes number sections
			for (i = 0; i < numSections; i++) {
				sectID = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
				streamOffset++; // one byte for ID
				sectOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4; // four bytes for offset

				if (sectID == 'P') {
					buff.append("\tPage section offset: ");
					pageSectOffset = sectOffset;
				} else if (sectID == 'A') {
					buff.append("\tAttribute section offset: ");
					attrSectOffset = sectOffset;
				} else if (sectID == 'S') {
					buff.append("\tString section offset: ");
					stringSectOffset = sectOffset;
				} else if (sectID == 'R') {
					buff.append("\tReference section offset: ");
					refSectOffset = sectOffset;
				} else if (sectID == 'L') {
					buff.append("\tPage List section offset: ");
					pageListSectOffset = sectOffset;
				} else {
					buff.append("\tUnknown section identifier '").append(sectID).append("' for offset: ");
				} // end if we know what the section is

				buff.append(sectOffset).append("\n");

			} // end for each section

			int beginAttrs;
			// holds string indexes that belong to string list property values, so that
			//  when we display the strings we can expand them
			HashSet stringListIndexes = new HashSet();

			// dump page section
			buff.append("\nPage Section\n");
			streamOffset = pageSectOffset;
			int sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tSection length: ").append(sectionLength).append("\n");
			// these offsets are relative to the entries array
			buff.append("\tOffsets relative to: ").append(getPageSectionEntriesOffset()).append("\n");
			int numPages = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\t\t\nNum page indexes: ").append(numPages).append("\n");
			for (i = 0; i < numPages; i++) {
				int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4;
				buff.append("\t\t").append(i).append(") ").append(indexOffset).append("\n");
			} // end for each page index

			for (i = 0; i < numPages; i++) {
				int pageEntryOffset = getPageEntryOffset(i);
				if (pageEntryOffset < -1) {
					pageEntryOffset = Math.abs(pageEntryOffset);
					buff.append("\n\tBlank Page entry at index ").append(i).append(", offset: ").append(pageEntryOffset).append(
							", size: ").append(ByteArrayUtil.getInt(mByteStream, pageEntryOffset + getPageSectionEntriesOffset()))
							.append("\n");
				} else if (pageEntryOffset >= 0) {
					streamOffset = getPageOffset(i);
					buff.append("\n\tPage at index ").append(i).append(", offset: ").append(
							streamOffset - getPageSectionEntriesOffset()).append("\n");
					char status = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
					streamOffset++;
					int pageMsgsOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
					streamOffset += 4;
					int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset);
					streamOffset += 4;
					int numProps = getNumProperties(i);
					buff.append("\tStatus: ").append(status).append("  Page Msgs: ").append(pageMsgsOffset).append("  Num entries: ")
							.append(numEntries).append("  Num props: ").append(numProps).append("\n");

					if (numEntries > 0)
						buff.append("\t\tHash\tOffset\tName Index\tName\tValue\tMsgs\tAttr\n");

					int undeletedPropsDisplayed = 0;
					for (int j = 0; j < numEntries; j++) {
						int propOffset = streamOffset;
						String hashCode = hashToString(mByteStream, streamOffset);
						streamOffset += 8;
						int nameOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
						streamOffset += 4;
						int valueOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
						streamOffset += 4;
						int msgsOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
						streamOffset += 4;
						int attrOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
						streamOffset += 4;

						String name = getStringUsingIndex(nameOffset);
						// if this property is a string list, store the index of the value entry
						if (getPropertyMode(propOffset) == 'l') {
							stringListIndexes.add(IntegerPool.get(valueOffset));
						} // end if it's a string list property
						// keep track of the number of actual property entries
						if (name != null) {
							undeletedPropsDisplayed++;
						} else if (name == null && undeletedPropsDisplayed == numProps) {
							// signal that this is it for properties
							buff.append("\t\t").append(hashCode).append("\t").append(propOffset).append(" <remaining ").append(
									(numEntries - numProps)).append(" slots are empty>\n");
							break;
						}
						// display it all
						buff.append("\t\t").append(hashCode).append("\t").append(propOffset).append("\t").append(nameOffset).append(
								"\t").append(name == null ? "<empty slot>" : name).append("\t").append(valueOffset).append("\t")
								.append(msgsOffset).append("\t").append(attrOffset);
						// if we're deleted, then say so
						if ((attrOffset == -1) && (name != null)) {
							buff.append("  <deleted>");
						}
						buff.append("\n");
					} // end for each index entry

				} // end if this page is present

			} // end for each page

			// dump page list section
			buff.append("\nPage List Section\n");
			streamOffset = pageListSectOffset;
			sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tSection length: ").append(sectionLength).append("\n");
			// these offsets are relative to the entries array
			buff.append("\tOffsets relative to: ").append(getPageListSectionEntriesOffset()).append("\n");
			int numPageLists = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tNum page list indexes: ").append(numPageLists).append("\n");
			for (i = 0; i < numPageLists; i++) {
				int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4;
				buff.append("\t\t").append(i).append(") ").append(indexOffset).append("\n");
			} // end for each page list index

			for (i = 0; i < numPageLists; i++) {
				streamOffset = getPageListOffset(i);
				if ((streamOffset - getPageListSectionEntriesOffset()) >= 0) {
					buff.append("\n\tPage List at index ").append(i).append(", offset: ").append(
							streamOffset - getPageListSectionEntriesOffset()).append("\n");
					int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset);
					streamOffset += 4;
					for (int j = 0; j < numEntries; j++) {
						int valueIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
						streamOffset += 4;
						int msgsIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
						streamOffset += 4;
						buff.append("\t\t").append(j).append(") Page index: ").append(valueIndex).append("  Msgs: ")
								.append(msgsIndex).append("\n");
					} // end for each list entry
				} // end if the list is present
			} // end for each list

			// dump attribute section
			buff.append("\nAttribute Section\n");
			streamOffset = attrSectOffset;
			sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tSection length: ").append(sectionLength).append("\n");
			int numAttr = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tNum attributes: ").append(numAttr).append("\n");
			beginAttrs = streamOffset;
			buff.append("\tOffsets relative to: ").append(beginAttrs).append("\n");
			if (numAttr > 0)
				buff.append("\tOffset\tSection\tString index\n");
			for (i = 0; i < numAttr; i++) {
				buff.append("\t").append((streamOffset - beginAttrs));
				char section = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
				streamOffset++;
				int attrStringOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4;
				buff.append("\t").append(section).append("\t").append(attrStringOffset).append("\n");

			} // end for each attribute

			// dump string section
			buff.append("\nString Section\n");
			streamOffset = stringSectOffset;
			sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tSection length: ").append(sectionLength).append("\n");
			int numStrings = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tNum entries: ").append(numStrings).append("\n");
			// these offsets are relative to the entries array
			buff.append("\tOffsets relative to: ").append(getStringSectionEntriesOffset()).append("\n");
			if (numStrings > 0)
				buff.append("\t  Offset\tLength\tValue").append("\n");
			int emptyIndexStart = -1;
			for (i = 0; i < numStrings; i++) {
				// the string section holds string lists and binary values too
				int stringOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4;

				if (stringOffset == -1) {
					if (emptyIndexStart == -1)
						emptyIndexStart = i;
				} else {
					if (emptyIndexStart != -1) {
						buff.append("\t").append(emptyIndexStart).append("-").append(i - 1).append(") <empty indexes>\n");
						emptyIndexStart = -1;
					}
					buff.append("\t").append(i).append(") ").append(stringOffset);
					String stringValue;
					int stringLength;
					if (stringOffset < -1) {
						stringValue = "<unused>";
						stringLength = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + Math.abs(stringOffset));

					} else {
						stringLength = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + stringOffset);
						// negative length indicate that the stream is saving this string value as binary data
						if (stringLength < 0) {
							if (stringListIndexes.contains(IntegerPool.get(i))) {
								// it's a string list value
								int propOffset = getStringSectionEntriesOffset() + stringOffset;
								int numListProperties = getStringListSize(propOffset);
								StringBuffer propBuff = StringBufferFactory.acquire(256);
								propBuff.append("<list of ").append(numListProperties).append(">");
								for (int j = 0; j < numListProperties; j++) {
									int listEntryOffset = getStringListEntryOffset(propOffset, j);
									int elemStringValueIndex = getListEntryValueIndex(listEntryOffset);
									String value = getStringUsingIndex(elemStringValueIndex);
									if (value == null)
										value = "<null>";
									// pipe between elements
									if (j > 0)
										propBuff.append(" | ");
									propBuff.append(value);
									// square brackets around messages
									int elemStringMessageIndex = getListEntryMessagesIndex(listEntryOffset);
									String msgs = getStringUsingIndex(elemStringMessageIndex);
									if (msgs != null) {
										msgs = msgs.replace('\n', '\\');
										propBuff.append(" [").append(msgs).append(']');
									}
								} // end for each list property
								stringValue = StringBufferFactory.exchangeForString(propBuff);
							} // end if the index belongs to a string list property
							else {
								stringValue = "<binary>";
							} // end if the index wasn't found to be in a list property
							stringLength = -stringLength;
						} else {
							try {
								// string begins at the offset plus four (one int)
								stringValue = ByteArrayUtil.getStringUTF16(mByteStream, getStringSectionEntriesOffset()
										+ stringOffset + 4, stringLength / 2);
								// truncate long values
								int lengthInChars = stringLength / 2;
								if (lengthInChars > 256) {
									stringValue = stringValue.substring(0, 256)
									+ "<truncated from length " + lengthInChars + ">";
								} // end if the string was too big
							} catch (InvalidStreamError ex) {
								throw new PRRuntimeException("caught InvalidStreamError during getStringUTF16", ex);
							} // end try / catch

						} // end if it's a binary string
					} // end if it's an unused entry
					buff.append("\t").append(stringLength).append("\t").append(stringValue).append("\n");
				} // end if the string wasn't empty
			} // end for each string

			if (emptyIndexStart != -1) {
				buff.append("\t").append(emptyIndexStart).append("-").append(numStrings - 1).append(") <empty indexes>\n");
				emptyIndexStart = -1;
			}

			// dump reference section
			buff.append("\nReference Section\n");
			streamOffset = refSectOffset;
			sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tSection length: ").append(sectionLength).append("\n");
			int numRefs = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;
			buff.append("\tNum entries: ").append(numRefs).append("\n");
			if (numRefs > 0)
				buff.append("\tHash\tRef Index\tRef\tPage").append("\n");
			for (i = 0; i < numRefs; i++) {
				int refIndex, pageIndex;
				String ref;
				String hashCode = hashToString(mByteStream, streamOffset);
				streamOffset += 8;
				refIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4;
				pageIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
				streamOffset += 4;
				ref = getStringUsingIndex(refIndex);
				buff.append("\t").append(hashCode).append("\t").append(refIndex).append("\t").append(ref).append("\t").append(
						pageIndex).append("\n");

			} // end for each reference

		} catch (Exception ex) {
			buff.append("\nCaught exception ").append(ex.getClass().getName()).append(" during stream dump.");
		}
		return StringBufferFactory.exchangeForString(buff);

	} // end dump

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Search / Compare / String Pool / Hash Code / Binary Search

	/**************************************************************************************************/
	/**************************************************************************************************/

	// resolves the reference relative to the page at aRelativePageIndex
	int getPropertyOffset_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference) {
		return getPropertyOffset_DSCOnly(aRelativePageIndex, aReferenceFromTop, aReference, true);
	} // end getPropertyOffset_DSCOnly(int, String, String)

	// resolves the reference relative to the page at aRelativePageIndex
	int getPropertyOffset_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference, boolean aFailIfDeleted) {

		if (aRelativePageIndex < 0) {
			throw new InvalidParameterException("aRelativePageIndex", this.getClass().getName(),
					"getPropertyOffset(int, String, String)", "cannot be negative");
		}

		String propName = PropertyReference.getNameIfAtomic(aReference);
		if (propName != null) {
			return getPropertyOffset(aRelativePageIndex, aReference, aFailIfDeleted);
		}

		// a page below the top level needs the reference from the top level page
		if (aRelativePageIndex > 0 && aReferenceFromTop == null) {
			throw new InvalidParameterException("aReferenceFromTop", this.getClass().getName(),
					"getPropertyOffset(int, String, String)", "must provide reference from top level page");
		}

		int propOffset;
		int pageIndex;

		int lastPeriodPos = aReference.lastIndexOf('.');
		if (lastPeriodPos == -1 || lastPeriodPos == 0) {
			int openParenPos = aReference.lastIndexOf('(');
			int closeParenPos = aReference.lastIndexOf(')');
			propName = PropertyReference.removeSubscript(aReference);

			// subscript can be a symbolic subscript
			String subscript = StringPool.add(aReference, openParenPos + 1, closeParenPos);

			propOffset = getPropertyOffset_DSCOnly(aRelativePageIndex, aReferenceFromTop, propName, aFailIfDeleted);
			// for <last> or a plain index, return the list property itself;
			//  otherwise the subscript names a property on the page
			boolean useLast = false;
			if (subscript.equalsIgnoreCase("<last>")) {
				useLast = true;
			}
			if (useLast || PropertyReference.isIndex(subscript)) {
				return propOffset;
			} else {
				if (propOffset == -1)
					return -1;

				pageIndex = getPropertyValueIndex(propOffset);

				return getPropertyOffset(pageIndex, subscript, aFailIfDeleted);
			} // end if we can/cannot do handle the remaining reference with the indexes that already exist
		} // if there isn't any page indexing BEFORE the last one
		else {
			String refToLastPage = PropertyReference.removeLastProperty(aReference);
			pageIndex = getReferencePageIndex(refToLastPage, aReferenceFromTop);
			if (pageIndex < 0)
				return -1;
			return getPropertyOffset(pageIndex, PropertyReference.getLastProperty(aReference, false, false), aFailIfDeleted);

		}// if there are some pages in the reference, that aren't just a property

	} // end getPropertyOffset_DSCOnly(int, String, String, boolean)

	// aRelativePageIndex relative to 0 of page section
	//  returns absolute offset
	int getPropertyOffset(int aRelativePageIndex, String aPropName) {
		return getPropertyOffset(aRelativePageIndex, aPropName, true);
	}

	// as opposed to the "getAbsolute" offset version
	int getPropertyOffsetRelFromFirstPropOnPage(int aRelativePageIndex, String aPropName) {
		return getPropertyOffsetRelFromFirstPropOnPage(aRelativePageIndex, aPropName, true);
	}

	private int getPropertyOffset(int aRelativePageIndex, String aPropName, boolean aFailIfDeleted) {
		if (aRelativePageIndex == -1) {
			return -1;
		}

		String propName = PropertyReference.getNameIfAtomic(aPropName);

		if (propName != null) {
			int pageOffset = getPageOffset(aRelativePageIndex);
			// read the number of property entries directly
			int numIndexes = ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_COUNT);
			int propOffset = binarySearchOnHashedReference(propName, pageOffset + SIZE_OF_PAGEENTRY_HEADER, numIndexes,
					SIZE_OF_PROPERTYENTRY, false);
			if (aFailIfDeleted && propOffset >= 0 && getPropertyFieldIndex(propOffset, PROPFIELD_ATTRIBUTE) == -1) {
				return -1;
			}
			return propOffset;
		} // end if it's an atomic reference

		// not atomic, so it must be a single property with a subscript
		if (aPropName.indexOf('.', 1) >= 0) {
			throw new PRRuntimeException("aPropName may only be a property name (with or without subscript)");
		}
		propName = PropertyReference.removeSubscript(aPropName);
		String subscript = PropertyReference.getSubscriptOfLastProperty(aPropName);
		int propOffset = getPropertyOffset(aRelativePageIndex, propName, aFailIfDeleted);

		// for a symbolic or index subscript, return the list property itself
		if (PropertyReference.isSymbolic(subscript) || PropertyReference.isIndex(subscript)) {
			return propOffset;
		} else {
			if (propOffset == -1)
				return -1;

			int pageIndex = getPropertyValueIndex(propOffset);
			return getPropertyOffset(pageIndex, subscript, aFailIfDeleted);
		} // end if the subscript names a property on the value page
	} // end getPropertyOffset(int, String, boolean)

	// as opposed to the "getAbsolute" offset version
	private int getPropertyOffsetRelFromFirstPropOnPage(int aRelativePageIndex, String aPropName, boolean aFailIfDeleted) {
		if (aRelativePageIndex == -1) {
			return -1;
		}

		String propName = PropertyReference.getNameIfAtomic(aPropName);

		if (propName != null) {
			int pageOffset = getPageOffset(aRelativePageIndex);
			int firstPropOffset = pageOffset + SIZE_OF_PAGEENTRY_HEADER;
			// read the number of property entries directly
			int numIndexes = ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_COUNT);
			int propOffset = binarySearchOnHashedReference(propName, firstPropOffset, numIndexes, SIZE_OF_PROPERTYENTRY, false);
			if (aFailIfDeleted && propOffset >= 0 && getPropertyFieldIndex(propOffset, PROPFIELD_ATTRIBUTE) == -1) {
				return -1;
			}
			return propOffset == -1 ? propOffset : propOffset - firstPropOffset;
		} // end if it's an atomic reference

		// not atomic, so it must be a single property with a subscript
		if (aPropName.indexOf('.', 1) >= 0) {
			throw new PRRuntimeException("aPropName may only be a property name (with or without subscript)");
		}
		propName = PropertyReference.removeSubscript(aPropName);
		String subscript = PropertyReference.getSubscriptOfLastProperty(aPropName);
		int propOffset = getPropertyOffsetRelFromFirstPropOnPage(aRelativePageIndex, propName, aFailIfDeleted);

		if (propOffset == -1)
			return -1;

		// for a symbolic or index subscript, return the list property itself
		if (PropertyReference.isSymbolic(subscript) || PropertyReference.isIndex(subscript)) {
			return propOffset;
		} else {
			int pageIndex = getPropertyValueIndex(propOffset + getFirstPropertyEntryOffset(aRelativePageIndex));
			return getPropertyOffsetRelFromFirstPropOnPage(pageIndex, subscript, aFailIfDeleted);
		} // end if the subscript names a property on the value page
	} // end getPropertyOffsetRelFromFirstPropOnPage(int, String, boolean)

	int getPropertyOffset(String aReference) {
		return getPropertyOffset(aReference, true);
	}

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Direct retrieval of information

	/**************************************************************************************************/
	/**************************************************************************************************/

	int getPropertyValueIndex(String aReference) {
		return getPropertyFieldIndex(aReference, PROPFIELD_VALUE);
	} // end getPropertyValueIndex(String)

	//	the simplest method to get a property offset
	int getPropertyOffset(String aReference, boolean aFailIfDeleted) {		
		PropertyReference ref = PropertyReferencePool.get(aReference);
		return getPropertyOffset(ref, aFailIfDeleted);
	} // end getPropertyOffset(String, boolean)

	int getPropertyOffset(PropertyReference aReference, boolean aFailIfDeleted) {
		if (aReference == null || aReference.size() == 0) {
			throw new InvalidReferenceException(aReference.toString(), "empty or null property reference");
		}

		int propOffset;
		int pageIndex;

		PropertyReference refToLastPage = aReference.removeLastProperty();

		// if the reference contains a symbolic subscript, it has to be replaced
		//  by the actual list size
		if (refToLastPage.hasSymbolicSubscript()) {
			PropertyReference leafPageRef = refToLastPage;

			// walk through the list of references, replace the symbolic subscript with the size of the list
			for (int i = 0; i < leafPageRef.size(); i++) {
				ReferenceElement element = leafPageRef.getElement(i);
				if (element.hasSymbolicSubscript()) {
					if (element.getSubscript().equalsIgnoreCase("<last>")) {
						int listPropOffset = getPropertyOffset(leafPageRef.subReference(0, i + 1), aFailIfDeleted);
						int numEntries = getPageListSize(getPropertyValueOffset(listPropOffset));
						// now set the subscript element to that value
						leafPageRef = leafPageRef.replaceSubscript(i, numEntries);
					} else {
						throw new InvalidReferenceException(aReference.toString(), "invalid symbolic subscript for property access "
								+ leafPageRef.toString(0, i + 1));
					}
				} // end if that element in the reference has a symbolic subscript
			} // end for each element in the potentially modified ref

			refToLastPage = leafPageRef;
		} // end if the reference has a symbolic subscript ('<last>' etc.)

		pageIndex = getReferencePageIndex(refToLastPage.toString());
		// if this page reference doesn't exist, bail out here.
		if (pageIndex < 0)
			return -1;

		String propName = aReference.getLastProperty(false, false);
		propOffset = getPropertyOffset(pageIndex, propName, aFailIfDeleted);

		return propOffset;

	} // end getPropertyOffset(PropertyReference, boolean)

	// index of the page holding the last property of the reference
	int getLeafPageIndex(PropertyReference aReference, boolean aFailIfDeleted) {
		if (aReference == null || aReference.size() == 0) {
			throw new InvalidReferenceException(aReference.toString(), "empty or null property reference");
		}

		int pageIndex;
		PropertyReference refToLastPage = null;
		if (aReference.hasSubscript(aReference.size() - 1)) {
			String lastSubscript = aReference.getLastSubscript();

			// for a simple index or symbolic subscript (like <last>),
			//  strip off the entire last property
			if (PropertyReference.isIndex(lastSubscript) || PropertyReference.isSymbolic(lastSubscript)) {
				refToLastPage = aReference.removeLastProperty();
			}
			// otherwise, the reference we're interested in is to a page that's being pointed to
			//  by a complex subscript
			else {
				refToLastPage = aReference.removeSubscript();
			}
		} else {
			refToLastPage = aReference.removeLastProperty();
		}

		// if the reference contains a symbolic subscript, it has to be replaced
		//  by the actual list size
		if (refToLastPage.hasSymbolicSubscript()) {
			PropertyReference leafPageRef = refToLastPage;

			// walk through the list of references, replace the symbolic subscript with the size of the list
			for (int i = 0; i < leafPageRef.size(); i++) {
				ReferenceElement element = leafPageRef.getElement(i);
				if (element.hasSymbolicSubscript()) {
					if (element.getSubscript().equalsIgnoreCase("<last>")) {
						int listPropOffset = getPropertyOffset(leafPageRef.subReference(0, i + 1), aFailIfDeleted);
						int numEntries = getPageListSize(getPropertyValueOffset(listPropOffset));
						// now set the subscript element to that value
						leafPageRef = leafPageRef.replaceSubscript(i, numEntries);
					} else {
						throw new InvalidReferenceException(aReference.toString(), "invalid symbolic subscript for property access "
								+ leafPageRef.toString(0, i + 1));
					}
				} // end if that element in the reference has a symbolic subscript
			} // end for each element in the potentially modified ref

			refToLastPage = leafPageRef;
		} // end if the reference has a symbolic subscript ('<last>' etc.)

		pageIndex = getReferencePageIndex(refToLastPage.toString());
		// if this page reference doesn't exist, bail out here.
		if (pageIndex < 0)
			return -1;
		else
			return pageIndex;

	} // end getLeafPageIndex(PropertyReference, boolean)

	// retrieve the final property of the reference relative to the current page
	int getPropertyOffsetFromPage(int aPageIndex, String aPotentiallySubscriptedPropName, boolean aFailIfDeleted) {

		if (aPageIndex == -1) {
			throw new InvalidParameterException("aPageIndex cannot be -1");
		}

		int absPropOffset, absPageIndex;
		String propName = PropertyReference.removeSubscript(aPotentiallySubscriptedPropName);
		String subscript = PropertyReference.getSubscriptOfLastProperty(aPotentiallySubscriptedPropName);
		absPropOffset = getPropertyOffset(aPageIndex, propName, aFailIfDeleted);

		// with no subscript or an index/symbolic one, the offset refers to the list property itself
		if (absPropOffset == -1 || subscript == null || PropertyReference.isSymbolic(subscript) || PropertyReference.isIndex(subscript)) {
			return absPropOffset == -1 ? -1 : (absPropOffset - getFirstPropertyEntryOffset(aPageIndex));
		}

		// search for the subscript
		absPageIndex = getPropertyValueIndex(absPropOffset);
		absPropOffset = getPropertyOffset(absPageIndex, subscript, aFailIfDeleted);
		// return the relative offset!
		return absPropOffset == -1 ? -1 : (absPropOffset - getFirstPropertyEntryOffset(absPageIndex));

	} // end getPropertyOffsetFromPage

	char getPageValidity(int aPageIndex) {
		int pageOffset = getPageOffset(aPageIndex);
		if (pageOffset < 0) // non-existant pages are reported as valid
			return 'Y';
		return (char) ByteArrayUtil.getByte(mByteStream, pageOffset);
	}

	String getStringValue_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference) {
		return getPropertyFieldValue_DSCOnly(aRelativePageIndex, aReferenceFromTop, aReference, PROPFIELD_VALUE);
	}

	String getStringValue(String aReference) {
		return getPropertyFieldValue(-1, null, aReference, PROPFIELD_VALUE);
	}

	int getListElementOffsetUsingSubscript(String aSubscript, int aPropertyOffset) {
		int listEntryOffset, listOffset;

		char sectionID = getPropertySectionID(aPropertyOffset);

		boolean useLast = false;

		// handle symbolic subscripts
		if (PropertyReference.isSymbolic(aSubscript)) {
			if (aSubscript.equalsIgnoreCase("<last>")) {
				useLast = true;
			} else {
				throw new InvalidParameterException("unrecognized symbolic for get: " + aSubscript);
			}
		} // end if the subscript is symbolic

		int propValueIndex = getPropertyValueIndex(aPropertyOffset);
		if (propValueIndex == -1)
			return -1;
		// now we have to go down one more level to get the property list value
		int listSize;
		if (sectionID == SECTIONID_STRING) {
			listOffset = getStringOffset(propValueIndex);
			listSize = getStringListSize(listOffset);
		} else {
			listOffset = getPageListOffset(propValueIndex);
			listSize = getPageListSize(listOffset);
		}

		int listIndex;
		if (useLast)
			listIndex = (listSize - 1);
		else {
			// explicit one-based subscript; convert to zero-based index
			listIndex = Integer.parseInt(aSubscript) - 1;
			// an index past the end of the list is not an error
			if (listIndex >= listSize) {
				return -1;
			}
		}
		// an empty list or a subscript of zero has no element
		if (listIndex < 0)
			return -1;

		if (sectionID == SECTIONID_STRING) {
			listEntryOffset = getStringListEntryOffset(listOffset, listIndex);
		} else {
			listEntryOffset = getPageListEntryOffset(listOffset, listIndex);
		}

		return listEntryOffset;

	} // end getListElementOffsetUsingSubscript()

	// field code is the entry within the property entry
	int getPropertyFieldIndex(String aReference, char aFieldCode) {

		int propOffset, listEntryOffset = -1, propertyFieldIndex;
		char sectionID;
		String subscript;
		boolean isReferenceToListElement = false;

		propOffset = getPropertyOffset(aReference);
		if (propOffset == -1)
			return -1;

		sectionID = getPropertySectionID(propOffset);

		// it's a list element reference only if the subscript is either
		//  an index or a symbolic that denotes a specific element
		propertyFieldIndex = getPropertyFieldIndex(propOffset, aFieldCode);

		if (sectionID == SECTIONID_STRING || sectionID == SECTIONID_PAGELIST) {
			subscript = PropertyReference.getSubscriptOfLastProperty(aReference);
			if (subscript != null) {
				if (PropertyReference.isIndex(subscript) || PropertyReference.isSymbolic(subscript)) {
					isReferenceToListElement = true;
					listEntryOffset = getListElementOffsetUsingSubscript(subscript, propOffset);
				} // end if the reference explicitly denotes a list
			} // end if the property reference even has a subscript
		} // end if we're even in a list section

		switch (aFieldCode) {
		case PROPFIELD_VALUE:
			if (isReferenceToListElement) {
				if (listEntryOffset == -1)
					return -1;

				propertyFieldIndex = getListEntryValueIndex(listEntryOffset);
			} // end if the last segment of the reference is a list reference
			break;
		case PROPFIELD_MESSAGES:
			if (isReferenceToListElement) {
				if (listEntryOffset == -1)
					return -1; // null message on empty list
				propertyFieldIndex = getListEntryMessagesIndex(listEntryOffset);
			} // end if the last segment of the reference is a list reference
			break;
		case PROPFIELD_ATTRIBUTE:
			break;
		default:
			throw new PRRuntimeException("unknown field code: " + aFieldCode);
		}

		return propertyFieldIndex;
	} // end getPropertyFieldIndex(String, char)

	// looks the property up on the parent page if one is given, otherwise by absolute reference
	String getPropertyFieldValue(int aParentPageIndex, String aPropName, String aAbsoluteReference, char aFieldCode) {
		int propOffset;

		if (aParentPageIndex >= 0) {
			propOffset = getPropertyOffset(aParentPageIndex, aPropName);
		} else {
			propOffset = getPropertyOffset(aAbsoluteReference);
		}

		if (propOffset == -1)
			return null;

		// if we don't have the absolute reference from the top level, let the reference
		//  just be passed in
		return getPropertyFieldValue(propOffset, (aAbsoluteReference == null ? aPropName : aAbsoluteReference), aFieldCode);

	} // end getPropertyFieldValue(int, String, String, char)

	String getPropertyFieldValue(int aPropOffset, String aReference, char aFieldCode) {

		int propertyFieldIndex;
		char sectionID;
		int listEntryOffset = -1;
		String value;
		boolean isReferenceToListElement = false;

		if (aPropOffset == -1)
			return null;

		sectionID = getPropertySectionID(aPropOffset);

		// it's a list element reference only if the subscript is either
		//  an index or a symbolic that denotes a specific element
		propertyFieldIndex = getPropertyFieldIndex(aPropOffset, aFieldCode);

		String subscript = PropertyReference.getSubscriptOfLastProperty(aReference);
		if (subscript != null) {
			if (PropertyReference.isIndex(subscript) || PropertyReference.isSymbolic(subscript)) {
				if (sectionID == SECTIONID_PAGE) {
					throw new InvalidReferenceException(aReference, "reference implies a list where value is actually page");
				}
				isReferenceToListElement = true;
				listEntryOffset = getListElementOffsetUsingSubscript(subscript, aPropOffset);
			} // end if the reference explicitly denotes a list
		} // end if the property reference even has a subscript

		switch (aFieldCode) {
		case PROPFIELD_ATTRIBUTE:
			// if we want the current attribute
			return getAttributeString(propertyFieldIndex);
		case PROPFIELD_MESSAGES:
			if (!isReferenceToListElement) {
				return getStringUsingIndex(propertyFieldIndex);
			}
			if (listEntryOffset == -1)
				return null; // null message on empty list
			return getStringUsingIndex(getListEntryMessagesIndex(listEntryOffset));
		case PROPFIELD_VALUE:
			if (sectionID != SECTIONID_STRING) {
				throw new WrongModeException(aReference + " is not a String property");
			}
			if (!isReferenceToListElement) {
				// intern the values of selected fields
				String propName = BasicReference.getLastProperty(aReference);
				boolean useStringPool = StorageStreamCommon.gInternFields.contains(propName);
				value = getStringUsingIndex(propertyFieldIndex, useStringPool);
			} else if (listEntryOffset == -1) {
				value = null;
			} else {
				value = getStringUsingIndex(getListEntryValueIndex(listEntryOffset));
			}
			// a value that isn't set is treated as empty
			return (value == null ? "" : value);
		default:
			throw new PRRuntimeException("unknown field code: " + aFieldCode);
		}

	} // end getPropertyFieldValue(int, String, char)

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   DPI retrieval DSC methods

	/**************************************************************************************************/
	/**************************************************************************************************/

	String getPropertyFieldValue_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference, char aFieldCode) {
		int propOffset, listIndex = -1, listOffset = -1, listEntryOffset;
		char sectionID;
		int propertyFieldIndex;

		propOffset = getPropertyOffset_DSCOnly(aRelativePageIndex, aReferenceFromTop, aReference);
		if (propOffset == -1)
			return null;

		sectionID = getPropertySectionID(propOffset);
		propertyFieldIndex = getPropertyFieldIndex(propOffset, aFieldCode);

		// see if the reference ends in a list subscript, like abcde(1) or abcde(<last>)
		if (sectionID == SECTIONID_STRING || sectionID == SECTIONID_PAGELIST) {
			if (aReference.charAt(aReference.length() - 1) == ')') {
				int openParen = aReference.lastIndexOf('(');
				if (openParen >= 0) {
					String subscript = StringPool.add(aReference, openParen + 1, aReference.length() - 1);

					if (PropertyReference.isIndex(subscript) || PropertyReference.isSymbolic(subscript)) {
						// handle symbolics
						boolean useLast = false;
						if (PropertyReference.isSymbolic(subscript)) {
							if (subscript.equalsIgnoreCase("<last>")) {
								useLast = true;
							}
							// any other symbolic is not supported
							else {
								throw new InvalidReferenceException(mergeReferences(aReference, aReferenceFromTop),
										"unrecognized symbolic " + subscript + " subscript for property "
										+ PropertyReference.getLastProperty(aReference));
							}
						} // end if the subscript is symbolic

						// get value index of property
						int propValueIndex = getPropertyValueIndex(propOffset);
						// get the list info out of the property value
						int listSize;
						if (sectionID == SECTIONID_STRING) {
							listOffset = getStringOffset(propValueIndex);
							listSize = getStringListSize(listOffset);
						} else {
							listOffset = getPageListOffset(propValueIndex);
							listSize = getPageListSize(listOffset);
						}

						// if it was a symbolic value for the last index in the list
						if (useLast)
							listIndex = (listSize - 1);
						// if it was a normal index
						else {
							// convert from one-based subscript to zero-based index
							listIndex = Integer.parseInt(subscript) - 1;

							// an index past the end of the list is not an error
							if (listIndex >= listSize) {
								return null;
							}
						}
						// an empty list or a subscript of zero has no element
						if (listIndex < 0)
							return null;
					} // end if there's an index
				} // end if there's a possible opening parenthesis
			} // end if the char at the end is a closing parenthesis
		} // 	end if the final property value is a list

		switch (aFieldCode) {
		case PROPFIELD_ATTRIBUTE:
			// if we want the current attribute
			return getAttributeString(propertyFieldIndex);
		case PROPFIELD_MESSAGES: {
			if (listIndex < 0) {
				return getStringUsingIndex(propertyFieldIndex);
			}
			int stringIndex;
			if (sectionID == SECTIONID_STRING) {
				listEntryOffset = getStringListEntryOffset(listOffset, listIndex);
				stringIndex = getListEntryMessagesIndex(listEntryOffset);
			} else {
				listEntryOffset = getPageListEntryOffset(listOffset, listIndex);
				stringIndex = getListEntryMessagesIndex(listEntryOffset);
			} // end if the list is a string list
			return getStringUsingIndex(stringIndex);
		}
		case PROPFIELD_VALUE: {
			if (sectionID != SECTIONID_STRING) {
				throw new PRRuntimeException("cannot get string value from non-string property");
			}
			String value;
			if (listIndex < 0) {
				value = getStringUsingIndex(propertyFieldIndex);
			} else {
				int stringIndex;
				if (sectionID == SECTIONID_STRING) {
					listEntryOffset = getStringListEntryOffset(listOffset, listIndex);
					stringIndex = getListEntryValueIndex(listEntryOffset);
				} else {
					listEntryOffset = getPageListEntryOffset(listOffset, listIndex);
					stringIndex = getListEntryValueIndex(listEntryOffset);
				} // end if the list is a string list
				value = getStringUsingIndex(stringIndex);
			}

			// a value that isn't set is treated as empty
			return (value == null ? "" : value);
		}
		} // end switch on field code

		throw new PRRuntimeException("unknown field code: " + aFieldCode);

	} // end getPropertyFieldValue_DSCOnly(int,String,String,char)

	static String mergeReferences(String aReference, String aReferenceFromTop) {

		String fullRef;
		if (aReference == null || aReference.length() == 0) {
			fullRef = aReferenceFromTop;
		} else if (aReference.charAt(0) == '.' && (aReferenceFromTop == null || aReferenceFromTop.length() <= 0)) {
			fullRef = aReference;
		} else {
			StringBuffer buff = StringBufferFactory.acquire(256);

			if (aReferenceFromTop != null) {
				buff.append(aReferenceFromTop);
			}
			if (aReference.charAt(0) != '.')
				buff.append('.');
			buff.append(aReference);
			fullRef = StringPool.add(buff);
			StringBufferFactory.release(buff);
		}
		return fullRef;
	} // end mergeReferences(String, String)

	/** returns the page index for the merged reference, or -1 for a reference that doesn't exist
	 */
	int getReferencePageIndex(String aReference, String aReferenceFromTop) {
		return getReferencePageIndex(mergeReferences(aReference, aReferenceFromTop));
	}

	int getReferencePageIndex(String aReference) {
		if (aReference.length() == 0) {
			return 0;
		}

		int offset = getReferenceSectionOffset();
		int numIndexes = ByteArrayUtil.getInt(mByteStream, offset + 4);
		int indexOffset = binarySearchOnHashedReference(aReference, offset + 8, numIndexes,
				SIZE_OF_REFERENCEENTRY, false);
		if (indexOffset < 0)
			return -1;
		else
			return getReferencePageIndex(indexOffset);

	} // getReferencePageIndex(String)

	int getReferencePageIndex(int aReferenceOffset) {
		// 8 bytes for hashcode, 4 for string index
		return ByteArrayUtil.getInt(mByteStream, aReferenceOffset + 12);
	}

	int getReferenceStringIndex(int aReferenceOffset) {
		return ByteArrayUtil.getInt(mByteStream, aReferenceOffset + 8); // 8 for hashcode
	}

	String getReferenceByPageIndex(int aPageIndex) {
		// top level reference is always ""
		if (aPageIndex == 0)
			return "";

		int i, stringIndex;
		int sectOffset = getReferenceSectionOffset();
		int numIndexes = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);
		int cursor = sectOffset + 8; // 4 bytes for section size, 4 bytes for num entries
		for (i = 0; i < numIndexes; i++) {

			int pageIndex = getReferencePageIndex(cursor);
			if (pageIndex == aPageIndex) {
				stringIndex = getReferenceStringIndex(cursor);
				return getStringUsingIndex(stringIndex, true);
			} // end if we found the page we were looking for

			cursor += SIZE_OF_REFERENCEENTRY;
		}

		return null;
	} // end getReferenceByPageIndex(int)

	/** Returns the 8-byte hash code of the string, built from String.hashCode()
	  * and cached per string.
	 */
	static byte[] hash(String aInputString) {
		if (aInputString.length() == 0) {
			throw new PRRuntimeException("attempted to hash zero length string");
		}

		byte[] hashCode;
		synchronized (gHashCodeMap) {
			hashCode = (byte[]) gHashCodeMap.get(aInputString);
			if (hashCode == null) {
				hashCode = new byte[HASHCODE_LENGTH];

				// first four bytes are the integer hashcode, the
				//   last four bytes are a fixed filler
				int hashInt = aInputString.hashCode();
				ByteArrayUtil.putInt(hashCode, 0, false, hashInt);
				hashCode[4] = 42;
				hashCode[5] = 42;
				hashCode[6] = 42;
				hashCode[7] = 42;

				gHashCodeMap.put(aInputString, hashCode);
			} // end shared hashcode doesn't already exist
		} // end synchronized on the cache

		return hashCode;
	} // end hash(String)

	static String hashToString(byte[] aByteArray, int aOffset) {
		int hashCode = ByteArrayUtil.getInt(aByteArray, aOffset);
		return Integer.toString(hashCode);
	} // end hashToString()

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   Structural / Physical / Offset 

	/**************************************************************************************************/
	/**************************************************************************************************/

	// get the offset to the first property entry in the page
	int getFirstPropertyEntryOffset(int aPageIndex) {
		if (aPageIndex == -1) {
			throw new InvalidParameterException("aPageIndex cannot be -1");
		}

		int offset = getPageOffset(aPageIndex);
		// the first property entry follows the page entry header
		return offset + SIZE_OF_PAGEENTRY_HEADER;

	} // end getFirstPropertyEntryOffset()

	public int getLength() {
		return mLength;
	}

	public char getVersion() {
		return '6';
	} // end getVersion()

	// the index begins after the section size, so we
	//  advance the offset by four
	int getIndexBeginningOffset(char aSection) {
		int sectOffset;

		switch (aSection) {
		case SECTIONID_STRING:
			sectOffset = getStringSectionOffset();
			break;
		case SECTIONID_PAGE:
			sectOffset = getPageSectionOffset();
			break;
		case SECTIONID_PAGELIST:
			sectOffset = getPageListSectionOffset();
			break;
		default:
			throw new InvalidParameterException("aSection", getClass().getName(), "getIndexBeginningOffset(char)",
					"only Page, Page List, and String sections allowed");
		}

		return sectOffset + 4; // four bytes for table size

	} // end getIndexBeginningOffset(char)

	/**************************************************************************************************/
	/**************************************************************************************************/

	//   These methods are the general heavy lifters

	/**************************************************************************************************/
	/**************************************************************************************************/

	boolean hasMessages(int aPageIndex) {
		if (aPageIndex < 0) {
			return false;
		}
		if (getPageMessagesIndex(aPageIndex) >= 0) {
			return true;
		}

		int numProps = getNumPropEntries(aPageIndex);
		if (numProps <= 0) {
			return false;
		}

		int propOffset = getFirstPropertyEntryOffset(aPageIndex);

		for (int i = 0; i < numProps; i++) {
			if (isDeletedPropertyEntry(propOffset)) {
				propOffset += SIZE_OF_PROPERTYENTRY;
				continue;
			}

			// first look directly at the property
			if (getPropertyFieldIndex(propOffset, PROPFIELD_MESSAGES) >= 0) {
				return true;
			}

			char mode = getPropertyMode(propOffset);

			// if we're on a page-valued property
			if (PropertyInfoBase.isModePage(mode) || PropertyInfoBase.isModeGroup(mode)) {
				if (hasMessages(getPropertyValueIndex(propOffset))) {
					return true;
				} // end if messages exists on that page
			}
			// if it's a list of some kind
			else if (PropertyInfoBase.isModeList(mode)) {
				boolean isPageList = PropertyInfoBase.isModePageList(mode);
				int valueOffset = getPropertyValueOffset(propOffset);
				int numEntries = (isPageList ? getPageListSize(valueOffset) : getStringListSize(valueOffset));
				for (int j = 0; j < numEntries; j++) {
					int entryOffset = (isPageList ? getPageListEntryOffset(valueOffset, j) : getStringListEntryOffset(valueOffset, j));
					if (getListEntryMessagesIndex(entryOffset) >= 0) {
						return true;
					}
					if (isPageList && hasMessages(getListEntryValueIndex(entryOffset))) {
						return true;
					}
				} // end for each list entry
			} // end if it's a list

			propOffset += SIZE_OF_PROPERTYENTRY;
		} // end for each property on the page

		return false;
	} // end hasMessages()

	/** per-section info: begin offset, entries offset, end offset, next section offset, number of indexes */
	private int[][] mCalculatedSectionInfo = new int[SECTIONINFO_NUMSECTIONS][SECTIONINFO_NUMSECTIONS];

	/** the raw byte array itself */
	byte[] mByteStream;

	/** the number of valid bytes in the byte array */
	int mLength;

	/** number of bytes in use rather than just allocated */
	int mBytesInUse = 0;

	// positions of each value within a row of the section info array
	static final int SECTIONINFO_BEGINOFFSET = 0;

	static final int SECTIONINFO_ENTRIESOFFSET = 1;

	static final int SECTIONINFO_ENDOFFSET = 2;

	static final int SECTIONINFO_NEXTSECTIONOFFSET = 3;

	static final int SECTIONINFO_NUMINDEXES = 4;

	// rows of the section info array
	static final int SECTIONINFO_STRING = 0;

	static final int SECTIONINFO_PAGE = 1;

	static final int SECTIONINFO_ATTRIBUTE = 2;

	static final int SECTIONINFO_REFERENCE = 3;

	static final int SECTIONINFO_PAGELIST = 4;

	static final int SECTIONINFO_NUMSECTIONS = 5;

	/** a cache of string to hash code */
	private static final HashMap gHashCodeMap = new HashMap();

}
