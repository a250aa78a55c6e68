package com.lanritec.belvarex.data.internal.clipboard.directstream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DirectStreamV7
implements Serializable
{

    private static final long serialVersionUID = 7526473395622876257L;
    /**
     * Besides marking a valid entry, this value is added in offset arithmetic as the width of the
     * page section's one-byte marker field, which sits between the section's size int and its
     * index count.
     */
    public static final int PAGEENTRY_VALID = 1;
    /**
     * Byte count of the array that hash() builds: one 4-byte int.
     */
    public static final int HASHCODE_LENGTH = 4;
    /**
     * Section IDs are single bytes in the header's section table. sectionID2Index maps 'S', 'P',
     * 'L', 'M' and 'H' to rows of the offset table and rejects any other ID.
     */
    public static final char SECTIONID_STRING = 83;
    public static final char SECTIONID_PAGE = 80;
    public static final char SECTIONID_PAGELIST = 76;
    public static final char SECTIONID_MESSAGES = 77;
    public static final char SECTIONID_HASHES = 72;
    public static final char SECTIONID_DELETED = ' ';
    /**
     * Field codes that getPropertyFieldIndex accepts. Each one selects one of the three index ints
     * in a property entry, and any other code throws IllegalArgumentException.
     */
    public static final char PROPFIELD_VALUE = 86;
    public static final char PROPFIELD_ATTRIBUTE = 65;
    public static final char PROPFIELD_NAME = 78;
    /**
     * Byte positions inside a 16-byte property entry. Position 0 holds the entry's stored hash,
     * which lookups compare against the reference's hash code.
     */
    public static final int OFFSET_PROPENTRY_NAME = 4;
    public static final int OFFSET_PROPENTRY_VALUE = 8;
    public static final int OFFSET_PROPENTRY_ATTRIBUTE = 12;
    public static final int SIZE_OF_PROPERTYENTRY = 16;
    public static final int SIZE_OF_ATTRIBUTEENTRY = 5;
    /**
     * The page entry header is laid out as a status byte (0), a reference and transient marker
     * byte (1), a messages offset (2), a property slot count (6), a full reference string index
     * (10) and a hash table offset (14). That gives 1 + 1 + 4*4 = 18 bytes before the first
     * property entry.
     */
    public static final int SIZE_OF_PAGEENTRY_HEADER = 18;
    public static final int OFFSET_PAGEENTRY_HEADER_REFERENCEPROP_STATUS = 1;
    public static final int OFFSET_PAGEENTRY_HEADER_MESSAGES_OFFSET = 2;
    public static final int OFFSET_PAGEENTRY_HEADER_NO_OF_PROPS = 6;
    public static final int OFFSET_PAGEENTRY_HEADER_FULL_REFERENCE_OFFSET = 10;
    public static final int OFFSET_PAGEENTRY_HEADER_HASHTABLE_OFFSET = 14;
    /**
     * A section table entry is a 1-byte ID followed by a 4-byte offset. calculateSectionInfo and
     * dump step through the table using the literal sizes 1 and 4.
     */
    public static final int SIZE_OF_SECTIONENTRY = 5;
    /**
     * Column indexes for each row of mCalculatedSectionInfo. SECTIONINFO_INVALID matches the -1
     * that sectionID2Index returns for unknown IDs.
     */
    public static final int SECTIONINFO_BEGINOFFSET = 0;
    protected static final int SECTIONINFO_ENTRIESOFFSET = 1;
    public static final int SECTIONINFO_ENDOFFSET = 2;
    protected static final int SECTIONINFO_NEXTSECTIONOFFSET = 3;
    protected static final int SECTIONINFO_NUMINDEXES = 4;
    public static final int SECTIONINFO_INVALID = -1;
    /**
     * Row indexes of mCalculatedSectionInfo, one per section kind, so the array's first dimension
     * has SECTIONINFO_NUMSECTIONS = 5 rows.
     */
    public static final int SECTIONINFO_STRING = 0;
    public static final int SECTIONINFO_PAGE = 1;
    public static final int SECTIONINFO_PAGELIST = 2;
    public static final int SECTIONINFO_MESSAGES = 3;
    public static final int SECTIONINFO_HASH = 4;
    public static final int SECTIONINFO_NUMSECTIONS = 5;
    /**
     * Selectors for getPropertyOffset_Complex and getValueOROffset_Internal. VALUE asks for the
     * final value index, and OFFSET asks for the absolute offset of the final property entry.
     */
    public static final int VALUE = 0;
    public static final int OFFSET = 1;
    public static final int LENGTH_OF_STRING_IN_STRING_SECTION = 4;
    /**
     * Used throughout as the width of any 4-byte int field, not only stored hashes, for example
     * when stepping over counts, offsets and message index pairs.
     */
    public static final int LENGTH_OF_HASH = 4;
    public static final int POSITION_OF_MODE = 6;
    private static final int LIST_APPEND = -1;
    /**
     * Mode characters as stored in attribute text. getAttributeSectionID switches on such
     * characters to decide whether a value index points into the page, page list or string
     * section.
     */
    private static final char MODE_UNKNOWN = 63;
    private static final char MODE_STRING = 115;
    public static final char MODE_STRING_LIST = 108;
    public static final char MODE_STRING_GROUP = 103;
    public static final char MODE_PAGE = 83;
    public static final char MODE_PAGE_LIST = 76;
    public static final char MODE_UNKNOWN_LIST = 117;
    public static final char MODE_UNKNOWN_GROUP = 85;
    public static final char MODE_PAGE_GROUP = 71;
    public static final char MODE_JAVAOBJECT = 74;
    public static final char MODE_JAVAOBJECT_LIST = 111;
    public static final char MODE_JAVAOBJECT_GROUP = 79;
    public static final char MODE_JAVAPROPERTY = 114;
    private static final char MODE_JAVAPROPERTY_LIST = 121;
    private static final char MODE_UNRESOLVED = 32;
    public static final char STREAM_VERSION_6 = 54;
    public static final char STREAM_VERSION_7 = 55;
    /**
     * Bit flags tested with a bitwise AND against the page section's marker byte and against each
     * page entry's marker byte. Both can be set at once, so a byte of 48 reports both reference
     * and transient properties.
     */
    public static final byte REFERENCE_PROP_MARKER = 16;
    public static final byte TRANSIENT_PROP_MARKER = 32;
    /**
     * Indexed as
     * [SECTIONINFO_STRING..SECTIONINFO_HASH][SECTIONINFO_BEGINOFFSET..SECTIONINFO_NUMINDEXES].
     * Slots for sections absent from the stream stay 0.
     */
    private int mCalculatedSectionInfo[][] = new int[5][5];
    /**
     * Count of the bytes the layout accounts for: header, section table, each listed section's
     * size and the reusable-area block. calculateSectionInfo sets it, and dump reports it next to
     * mLength.
     */
    public int mBytesInUse = 0;
    /**
     * May be longer than mLength, and only the first mLength bytes belong to the stream.
     * getByteArray can replace this array with a trimmed copy.
     */
    private byte mByteStream[];
    /**
     * Logical stream length. getByteArray trims to it, and dump and assemblePropertiesForToString
     * size their buffers from it.
     */
    private int mLength;
    /**
     * Lends out and takes back pooled StringBuffers, char arrays and byte arrays. Releasing a
     * StringBuffer through it yields the String built in that buffer.
     */
    final DirectStreamEnvironmentAdapter mEnvAdapter;
    /**
     * Filled only by dump(boolean), which replaces it with a new list holding each string value it
     * renders, in stream order.
     */
    public List mListOfStrings;
    /**
     * Section selectors understood by dump(byte[], int, byte[], int): 0 renders a page buffer, 1
     * renders one property entry and 2 renders a run of string entries.
     */
    static final int PAGE = 0;
    static final int PROPERTY = 1;
    static final int STRING = 2;

    public static char getModeFromAttribute(String aAttribute)
    {
        if(aAttribute.length() < 4)
            return '?';
        int entryCodeStart = aAttribute.indexOf("@Z");
        return aAttribute.charAt(entryCodeStart + 3);
    }

    /**
     * Only these sections carry an index table between their header and their entries.
     */
    protected static boolean sectionHasIndex(char aSection)
    {
        return aSection == 'P' || aSection == 'L' || aSection == 'M';
    }

    /**
     * Leaves mByteStream null and every section offset at 0. The buffer comes later through
     * initByteStream and setLength, and calculateSectionInfo has to run after that before any
     * offset getter returns meaningful values.
     */
    protected DirectStreamV7(DirectStreamEnvironmentAdapter aEnvAdapter)
    {
        mEnvAdapter = aEnvAdapter;
    }

    /**
     * The array is kept by reference, not copied, and aLength may be shorter than the array. A
     * malformed section table makes calculateSectionInfo throw BadStreamDataException, so no
     * object is built.
     */
    public DirectStreamV7(byte aByteArray[], int aLength, DirectStreamEnvironmentAdapter aEnvAdapter)
        throws BadStreamDataException
    {
        mByteStream = aByteArray;
        mLength = aLength;
        // calculateSectionInfo reads only the byte array, so it can run before the final adapter
        // field is assigned.
        calculateSectionInfo();
        mEnvAdapter = aEnvAdapter;
    }

    protected DirectStreamEnvironmentAdapter getEnvAdapter()
    {
        return mEnvAdapter;
    }

    /**
     * Section getters return absolute byte positions in mByteStream, taken from
     * mCalculatedSectionInfo. A section that the header never listed reads as 0.
     */
    public int getStringSectionOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_BEGINOFFSET];
    }

    protected int getBytesInUseCount()
    {
        return mBytesInUse;
    }

    /**
     * Adds to mBytesInUse with no range check, so a negative increment lowers it.
     */
    protected void incrementBytesInUseCount(int aIncrement)
    {
        mBytesInUse += aIncrement;
    }

    /**
     * Returns the current array itself. After getByteArray trims, results obtained earlier still
     * refer to the old, released array.
     */
    protected byte[] getByteStream()
    {
        return mByteStream;
    }

    /**
     * Only swaps the array. The section offsets still describe the old layout until
     * calculateSectionInfo runs again.
     */
    protected void initByteStream(byte aByteStream[])
    {
        mByteStream = aByteStream;
    }

    /**
     * aLength must not exceed the array length, because getByteArray copies mLength bytes out of
     * the array.
     */
    protected void setLength(int aLength)
    {
        mLength = aLength;
    }

    /**
     * Index counts come from each section's count int. For the page section this is the number of
     * page index slots, blank ones included.
     */
    protected int getStringSectionNumIndexes()
    {
        return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_NUMINDEXES];
    }

    public int getPageSectionNumIndexes()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_NUMINDEXES];
    }

    public int getStringSectionEntriesOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_ENTRIESOFFSET];
    }

    private int getPageSectionEntriesOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_ENTRIESOFFSET];
    }

    public int getPageSectionOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_BEGINOFFSET];
    }

    public int getMessageSectionOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_MESSAGES][SECTIONINFO_BEGINOFFSET];
    }

    /**
     * The section table has no attribute section. Attribute text lives in the string section and
     * is reached through a property entry's attribute index, so this returns -1.
     */
    public int getAttributeSectionOffset()
    {
        return -1;
    }

    public int getPageListSectionEntriesOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_ENTRIESOFFSET];
    }

    /**
     * Message entries begin after the section's size int, its count int and its 8-byte index
     * pairs, as computed in calculateSectionInfo.
     */
    public int getMessageSectionEntriesOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_MESSAGES][SECTIONINFO_ENTRIESOFFSET];
    }

    public int getPageListSectionOffset()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_BEGINOFFSET];
    }

    protected int getPageListSectionNumIndexes()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_NUMINDEXES];
    }

    public int getMessagesSectionNumIndexes()
    {
        return mCalculatedSectionInfo[SECTIONINFO_MESSAGES][SECTIONINFO_NUMINDEXES];
    }

    /**
     * Maps a section ID byte to its row in mCalculatedSectionInfo. Any other ID gives -1.
     */
    protected static int sectionID2Index(char aSectionID)
    {
        switch(aSectionID)
        {
        default:
            // Unknown IDs give -1, which calculateSectionInfo turns into a BadStreamDataException.
            return -1;

        case 83: // 'S'
            return SECTIONINFO_STRING;

        case 80: // 'P'
            return SECTIONINFO_PAGE;

        case 76: // 'L'
            return SECTIONINFO_PAGELIST;

        case 77: // 'M'
            return SECTIONINFO_MESSAGES;

	    case 72: //'H'
            return SECTIONINFO_HASH;
            
        }
    }

    /**
     * Must run after mByteStream is set and before any getter. It overwrites the row of each
     * listed section and leaves the rows of unlisted sections as they were, which is 0 for a new
     * object.
     */
    protected void calculateSectionInfo()
        throws BadStreamDataException
    {
        // The stream header starts at byte 4 with the section count. A table of 5-byte entries
        // follows it: a 1-byte section ID and a 4-byte section offset. The bytes in use begin as
        // the header plus that table.
        int streamOffset = 4;
        // Bytes 0 to 3 of the header are not read here.
        int numSections = ByteArrayUtil.getInt(mByteStream, streamOffset);
        streamOffset += 4;
        // For 5 sections the count starts at 8 + 5*5 = 33 bytes.
        mBytesInUse = streamOffset + numSections * 5;
        for(int i = 0; i < numSections; i++)
        {
            char sectID = (char)ByteArrayUtil.getByte(mByteStream, streamOffset);
            streamOffset++;
            int sectOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += 4;
            int sectIndex = sectionID2Index(sectID);
            // A section listed twice is not rejected: the later entry overwrites the earlier row.
            if(sectIndex == -1)
                throw new BadStreamDataException((new StringBuilder("Encountered invalid section ID \"")).append(sectID).append("\" in storage stream").toString(), null);
            mCalculatedSectionInfo[sectIndex][SECTIONINFO_BEGINOFFSET] = sectOffset;
            // Every section begins with its own byte size. The end offset is inclusive, so a
            // section at 100 with size 40 ends at 139.
            int sectSize = ByteArrayUtil.getInt(mByteStream, sectOffset);
		mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENDOFFSET] = sectOffset + sectSize - 1;
		// The page section has one extra status byte (PAGEENTRY_VALID) between its size and its
		// index count, so its count is read one byte later than in the other sections.
		if(sectID == 'P')
			mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES] = ByteArrayUtil.getInt(mByteStream, sectOffset + LENGTH_OF_HASH + PAGEENTRY_VALID);
		else
			mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES] = ByteArrayUtil.getInt(mByteStream, sectOffset + LENGTH_OF_HASH);
            // The entries start after the size and count ints plus the index table. Message
            // indexes are pairs of ints; page and page list indexes are single ints. For example,
            // a page section at 100 with 3 indexes has entries at 100 + 8 + 1 + 3*4 = 121.
            if(sectionHasIndex(sectID))
            {
		     	// For messages, a section at 300 with 2 index pairs has its entries at 300 + 8 +
		     	// 2*8 = 324.
		     	if(sectID == SECTIONID_MESSAGES)	
			    	mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENTRIESOFFSET] = sectOffset + 8 + mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES]*2*4;
		    	else if(sectID == SECTIONID_PAGE)
			    	mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENTRIESOFFSET] = sectOffset + 8 + PAGEENTRY_VALID + mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES]*4;
		        else
			    	mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENTRIESOFFSET] = sectOffset + 8 + mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES]*4; 
            } else
            {
                // The string and hash sections have no index table, so their entries start right
                // after the size and count ints.
                mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENTRIESOFFSET] = sectOffset + 8;
            }
            // Only each section's declared size is added, so gaps between sections are not
            // counted.
            mBytesInUse += sectSize;
        }

        // For each section, the next section is the one with the lowest begin offset past this
        // section's end. If none exists, the last byte of the array is used.
        for(int sectIndex = 0; sectIndex < 5; sectIndex++)
        {
            int nextSectOffset = mByteStream.length - 1;
            for(int testIndex = 0; testIndex < 5; testIndex++)
            {
                // Sections absent from the header keep begin offset 0, which is never past another
                // section's end, so they are skipped. For example, if this section ends at 139 and
                // the others start at 200 and 150, 200 is taken first and then replaced by 150.
                if(sectIndex == testIndex || mCalculatedSectionInfo[testIndex][SECTIONINFO_BEGINOFFSET] >= nextSectOffset || mCalculatedSectionInfo[testIndex][SECTIONINFO_BEGINOFFSET] <= mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENDOFFSET])
                    continue;
                nextSectOffset = mCalculatedSectionInfo[testIndex][SECTIONINFO_BEGINOFFSET];
            }

            mCalculatedSectionInfo[sectIndex][SECTIONINFO_NEXTSECTIONOFFSET] = nextSectOffset;
        }
        // The reusable-area block sits right after the hash section. It holds a page index count,
        // a page list index count and one more int, and then the listed offsets. That is why it
        // adds 12 bytes plus 4 bytes per listed offset.
        int orphanedStuffInfoOffset = mCalculatedSectionInfo[SECTIONINFO_HASH][SECTIONINFO_ENDOFFSET];
        // The block starts on the byte after the hash section's inclusive end.
        orphanedStuffInfoOffset++;
        int pageIndexes = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
        orphanedStuffInfoOffset += LENGTH_OF_HASH;

        // The block's third int is not read here; dump reports it as potential orphan string
        // bytes.
        int pageListIndexes = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
        // With 2 reusable page offsets and 1 page list offset, the block adds 12 + 8 + 4 = 24
        // bytes.
        mBytesInUse += 12 + pageIndexes*LENGTH_OF_HASH + pageListIndexes*LENGTH_OF_HASH;

    }

    protected int searchUsingHashTable(Object aReference, int aIndexOffset, int aNumIndexes, int aIndexSize)
        throws BadStreamDataException
    {
        // Delegates with aIsSubscript false, so the plain hashCode of aReference chooses the
        // bucket.
        return searchUsingHashTable(aReference, aIndexOffset, aNumIndexes, aIndexSize, false);
    }

    	
    /**
     * This bit mixing must match the hashing used when the stream was written, or lookups land in
     * the wrong bucket.
     */
    public static int javaHash(int h) {
        // With 16 buckets, h = 1048576 has low bits 0 before mixing. It mixes to 1048833 and then
        // to 1122579, whose low four bits pick bucket 3.
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }
    
    /**
     * Returns the absolute offset of the matching 16-byte property entry, or -1 when the page has
     * no entries or no entry matches.
     */
    protected int searchUsingHashTable(Object aReference, int aPageIndexOffset, int aNumIndexes, int aIndexSize, boolean aIsSubscript) throws BadStreamDataException {
        // A page with no property slots returns -1 without reading its hash table.
        if(aNumIndexes == 0){    	
            return -1; 
        }

        // foundIndex decides the result at the end, because propOffset keeps the last entry tried
        // even when no name matched.
        boolean foundIndex = false;
        int hashInt = 0;
        // Subscript lookups use the ReferenceString's subscript hash and length, so aReference
        // must then be a ReferenceString or the cast throws ClassCastException. The stored entry
        // hashes are compared with this unmixed value; only the bucket choice uses the mixed one.
        if(aIsSubscript)
            hashInt = ((ReferenceString)aReference).hashCodeForSubscript();
        else
            hashInt = aReference.hashCode();
        
        // javaHash() : Use java's internal hash scrambling code. This prevents bunching all strings with the same prefix (eg. "Work1", "Work2", etc) from evenly populating the string hashtable
        int javaHashInt = javaHash(hashInt);

        // the hash tables start one int past the end of the messages section
        int hashHeaderRelativeOffset = mCalculatedSectionInfo[SECTIONINFO_MESSAGES][SECTIONINFO_ENDOFFSET] + 1 + 4;

        // The page header is 18 bytes and sits right before the property entries. Its hash table
        // offset field is at byte 14 of that header.
        int hashSectionOffset = aPageIndexOffset - SIZE_OF_PAGEENTRY_HEADER + OFFSET_PAGEENTRY_HEADER_HASHTABLE_OFFSET;
        // The header's value is relative to the hash table base. For example, messages ending at
        // 399 give a base of 404; a page table offset of 20 then puts the bucket count at 424 and
        // bucket 0 at 428. With 8 buckets, a mixed hash of 45 picks bucket 45 & 7 = 5, read at
        // 448.
        int hashTableRelativeOffset = ByteArrayUtil.getInt(mByteStream, hashSectionOffset);

        // The first int of a page's hash table is its number of buckets
        int numOfBuckets = ByteArrayUtil.getInt(mByteStream, hashHeaderRelativeOffset + hashTableRelativeOffset);
        
        // numOfBuckets is always going to be power of 2.
        int bucketIndex = ((numOfBuckets - 1) & javaHashInt);

        // A bucket holds a property slot number within the page, not a byte offset. Slot 2 becomes
        // aPageIndexOffset + 32.
        int propOffset = ByteArrayUtil.getInt(mByteStream, hashHeaderRelativeOffset + hashTableRelativeOffset + 4 + bucketIndex*4);

        // propOffset < 0 if there are no properties in this bucket
        if (propOffset >=0) {
        	// From here propOffset is absolute. The bucket's entry is the head of a run of entries
        	// that share the bucket.
        	propOffset = aPageIndexOffset + (propOffset) * SIZE_OF_PROPERTYENTRY; // Offset of actual property start
        	int hash;
	        // The entry's stored hash is its first int.
	        hash = ByteArrayUtil.getInt(mByteStream, propOffset);
	    	// A stored hash of -1 skips the hash check, so the entry is matched by name comparison
	    	// alone.
	    	if(-1 == hash) {    		
	    		// isEqualToLengthEncodedByteArray compares the text at the entry's name index with
	    		// the reference: first the length, then the characters.
	    		if(isEqualToLengthEncodedByteArray(aReference, mByteStream, propOffset, aIsSubscript))
	    	        foundIndex = true;
	    	} else {    		
	    		// The head entry needs both a hash match and a name match. A hash match alone
	    		// never counts, so a colliding name falls through to the chain scan.
	    		if(hash == hashInt && isEqualToLengthEncodedByteArray(aReference, mByteStream, propOffset, aIsSubscript))
	    	        foundIndex = true;
	    		else if (!foundIndex) {
	    	  		// If there is a chain of properties hashed to the same bucket, the properties will be continuous   		
	    	  	    int nextBucketIndex = -1;
	    	  		// The run for this bucket ends where the next filled bucket's run begins, so
	    	  		// the search looks forward for that bucket.
	    	  		bucketIndex += 1;  		
	    	  	    // The entries that share this bucket run up to the first entry of the next
	    	  	    // non-empty bucket. If no later bucket is filled, they run to the end of the
	    	  	    // page's entries.
	    	  	    while (bucketIndex < numOfBuckets && nextBucketIndex == -1) {
	    					// Empty buckets hold a negative value and keep the loop going.
	    					nextBucketIndex = ByteArrayUtil.getInt(mByteStream, hashHeaderRelativeOffset + hashTableRelativeOffset + 4 + bucketIndex*4);
	    	                if(nextBucketIndex >= 0) {		                	
	    						// Uses the same slot-to-offset conversion as for the head entry.
	    						nextBucketIndex = (nextBucketIndex) * SIZE_OF_PROPERTYENTRY + aPageIndexOffset; // Offset of actual property start	 
	    					}
	    		    	// Incrementing on every pass lets the loop stop at numOfBuckets even when
	    		    	// no later bucket is filled.
	    		    	bucketIndex += 1;
	    	  	    }
	    	  	    
	    			if(nextBucketIndex < 0){
                		// With 5 entries starting at 200, the scan stops at 200 + 5*16 = 280.
                		nextBucketIndex = aPageIndexOffset + aNumIndexes * SIZE_OF_PROPERTYENTRY;
	    			}    			
		  	    
		    		// For example, a head at slot 3 and a next filled bucket starting at slot 6
		    		// mean slots 4 and 5 are compared. Slot 6 itself is not checked.
		    		if (nextBucketIndex > 0) {   		
		                propOffset += SIZE_OF_PROPERTYENTRY;
		        	    while(propOffset < nextBucketIndex) {      	   
		    	            hash = ByteArrayUtil.getInt(mByteStream, propOffset);
		    	            // Chain entries always need a hash match. Unlike at the head, a stored
		    	            // -1 does not skip the hash check here.
		    	            if(hash == hashInt && isEqualToLengthEncodedByteArray(aReference, mByteStream, propOffset, aIsSubscript)) {
		    	                foundIndex = true;
		    	                // Stops at the first match and leaves propOffset on it.
		    	                break;
		    	            }
		    	            propOffset += SIZE_OF_PROPERTYENTRY;
		    	        }
		    		}    	
	    		}
	    	}   	
        }
        if(foundIndex)
            return propOffset;
        else
            return -1;
    }

    public String getStringUsingRelativeOffset(int aIndex)
        throws BadStreamDataException
    {
        // Strings read this way are not added to the environment's string pool.
        return getStringUsingRelativeOffset(aIndex, false);
    }

    /**
     * Relative offsets are byte distances, not ordinal numbers: with the entries starting at 2000,
     * index 48 gives 2048. No upper bound is checked.
     */
    public int getStringAbsoluteOffset(int aRelativeOffset)
        throws BadStreamDataException
    {
        // String indexes are byte offsets relative to the start of the string entries. Negative
        // indexes mean no string.
        if(aRelativeOffset < 0)
            return -1;
        
        return getStringSectionEntriesOffset() + aRelativeOffset;
    }

    /**
     * aAddToStringPool is passed through to ByteArrayUtil.getStringUTF16. Names and attribute
     * texts pass true; values read through the one-argument form pass false.
     */
    protected String getStringUsingRelativeOffset(int aIndex, boolean aAddToStringPool)
        throws BadStreamDataException
    {
        // Any negative index means an absent string and gives null rather than an exception.
        if(aIndex <= -1)
            return null;
        int offset = getStringAbsoluteOffset(aIndex);
        if(offset < 0)
            return null;
        else
            return lengthEncodedByteArrayToString(mByteStream, offset, aAddToStringPool);
    }

    public int getStringLength(int aIndex)
        throws BadStreamDataException
    {
        // Any negative index gives 0: -1 here, and the others through the -1 that
        // getStringAbsoluteOffset returns.
        if(aIndex == -1)
            return 0;
        int offset = getStringAbsoluteOffset(aIndex);
        // The stored length is in bytes and is negative for binary entries. Both cases are
        // reported as characters, so -10 and 10 both give 5.
        if(offset < 0)
            return 0;
        else
            return Math.abs(ByteArrayUtil.getInt(mByteStream, offset)) / 2;
    }

    public boolean isStringBinary(int aIndex)
        throws BadStreamDataException
    {
        // Unlike in getStringLength, -1 throws here, while other negative indexes return false.
        if(aIndex == -1)
            throw new IllegalArgumentException((new StringBuilder("aIndex ")).append(getClass().getName()).append("isStringBinary(int) cannot use -1 as index").toString());
        int offset = getStringAbsoluteOffset(aIndex);
        if(offset < 0)
            return false;
        else
            return ByteArrayUtil.getInt(mByteStream, offset) < 0;
    }

    /**
     * ByteArrayInputStream does not copy, so the stream reads straight from mByteStream. A text
     * entry, which has a positive length, throws BadStreamDataException instead.
     */
    public InputStream getObjectValueInputStream(int aIndex)
        throws BadStreamDataException
    {
        if(aIndex == -1)
            return null;
        int offset;
        offset = getStringAbsoluteOffset(aIndex);
        if(offset == -1)
            return null;
        else
            return lengthEncodedByteArrayToInputStream(mByteStream, offset);
    }

    /**
     * The section is not stored in the property entry; it is derived from the mode character of
     * the entry's attribute text.
     */
    public char getPropertySectionID(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        if(aPropertyEntryOffset == -1)
            throw new IllegalArgumentException((new StringBuilder("aPropertyEntryOffset ")).append(getClass().getName()).append("getPropertySectionID(int) cannot use -1 as offset").toString());
        // The attribute index is a relative offset into the string section. getAttributeSectionID
        // resolves it and reads its mode character.
        int attrOffset = getPropertyFieldIndex(aPropertyEntryOffset, 'A');
        return getAttributeSectionID(attrOffset);
    }

    public String getPropertyName(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        int nameIndex = getPropertyFieldIndex(aPropertyEntryOffset, 'N');
        return getStringUsingRelativeOffset(nameIndex, true);
    }

    public char getPropertyMode(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        // A missing property, a missing attribute or an attribute offset that does not resolve all
        // give '?', which fetchAllProperties shows as an unknown mode.
        if(aPropertyEntryOffset <= -1)
            return '?';
        int aEntryOffset = getPropertyFieldIndex(aPropertyEntryOffset, 'A');
        if(aEntryOffset <= -1)
            return '?';
        // The mode sits 14 bytes into the attribute entry: past the 4-byte length and the 4-byte
        // hash, then 6 bytes into the UTF-16 text, which is its fourth character.
        int aOffset = getStringAbsoluteOffset(aEntryOffset);
        if(aOffset < 0)
            return '?';
        else
            return ByteArrayUtil.getChar(mByteStream, (aOffset + POSITION_OF_MODE + LENGTH_OF_HASH)+LENGTH_OF_HASH);
    }

    public char getPropertyType(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        if(aPropertyEntryOffset <= -1)
            return '?';
        int aEntryOffset = getPropertyFieldIndex(aPropertyEntryOffset, 'A');
        if(aEntryOffset <= -1)
            return '?';
        // The type is read 16 bytes into the attribute entry, which is the fifth character of its
        // text, one character after the mode.
        int aOffset = getStringAbsoluteOffset(aEntryOffset);
        if(aOffset < 0)
            return '?';
        else
            return ByteArrayUtil.getChar(mByteStream, aOffset + 8 + 8);
    }

    public String getPropertyAttributeString(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        // Through getAttributeString, a negative attribute index gives "" rather than null.
        int attrOffset = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
        return getAttributeString(attrOffset);
    }

    public int getPropertyValueIndex(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        return getPropertyFieldIndex(aPropertyEntryOffset, 'V');
    }

    /**
     * A property entry is 16 bytes: a hash, then the name, value and attribute indexes at offsets
     * 4, 8 and 12.
     */
    public int getPropertyFieldIndex(int aPropertyOffset, char aFieldCode)
        throws BadStreamDataException
    {
        // Only -1 is rejected; any other offset is read from directly.
        if(aPropertyOffset == -1)
            throw new IllegalArgumentException("trying to get field value for nonexistant property");
        int fieldOffset;
        switch(aFieldCode)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder("unknown field code: ")).append(aFieldCode).toString());

        case 65: // 'A'
            fieldOffset = OFFSET_PROPENTRY_ATTRIBUTE;
            break;

        case 78: // 'N'
            fieldOffset = OFFSET_PROPENTRY_NAME;
            break;

        case 86: // 'V'
            fieldOffset = OFFSET_PROPENTRY_VALUE;
            break;
        }
        // The result is an index, not an absolute offset. For names and attributes it is a
        // relative offset into the string section; for values it is whatever the attribute's mode
        // says, such as a page index or a page list index.
        return ByteArrayUtil.getInt(mByteStream, aPropertyOffset + fieldOffset);
    }

    public int getPropertyValueOffset(int aPropertyEntryOffset)
        throws BadStreamDataException
    {
        // The section is resolved before the value index is checked, so even a property whose
        // value is -1 goes through its attribute's mode lookup.
        char propValueSection = getPropertySectionID(aPropertyEntryOffset);
        int valueIndex = getPropertyValueIndex(aPropertyEntryOffset);
        // A value of -1 gives -1 whatever the section.
        if(valueIndex == -1)
            return -1;
        int valueOffset;
        // For example, a 'P' value of 3 becomes the absolute entry offset of page 3, and an 'S'
        // value of 48 becomes the string entries start + 48.
        switch(propValueSection)
        {
        case 83: // 'S'
            return getStringAbsoluteOffset(valueIndex);

        case 80: // 'P'
            valueOffset = getPageOffset(valueIndex);
            break;

        case 76: // 'L'
            valueOffset = getPageListOffset(valueIndex);
            break;

        default:
            valueOffset = -1;
            break;
        }
        return valueOffset;
    }

    public int getPageOffset(int aIndex)
        throws BadStreamDataException
    {
        // Resolution takes two steps: the index table gives an offset relative to the page entries
        // start, which is then made absolute, so entries at 121 and a table value of 40 give 161.
        // Any negative table value gives -1, including the negated offsets that dump reports as
        // blank entries.
        int entryOffset = getPageEntryOffset(aIndex);
        if(entryOffset < 0)
            return -1;
        else
            return getPageSectionEntriesOffset() + entryOffset;
    }

    /**
     * The page index table starts after the size int, the status byte and the count int.
     * Out-of-range indexes give -1 instead of reading outside the table.
     */
    public int getPageEntryOffset(int aIndex)
        throws BadStreamDataException
    {
        int numIndexes = getPageSectionNumIndexes();
        // With the page section at 100, index 2 is read at 100 + 9 + 8 = 117.
        if(aIndex >= 0 && aIndex < numIndexes)
            return ByteArrayUtil.getInt(mByteStream, (getPageSectionOffset() + 8 + PAGEENTRY_VALID) + aIndex * 4);
        else
            return -1;
    }

    /**
     * Page-like modes ('U', 'g', 'G', 'O', 'S') keep their value in the page section and 'L' in
     * the page list section. Every other mode keeps its value in the string section.
     */
    public char getAttributeSectionID(int aEntryOffset)
        throws BadStreamDataException
    {
        char secId = 'S';
        // Reads through getByteArray() rather than mByteStream, so the first call may trim the
        // buffer and release the old array through the adapter.
        char mode = ByteArrayUtil.getChar(getByteArray(), (getStringAbsoluteOffset(aEntryOffset) + POSITION_OF_MODE + LENGTH_OF_HASH)+LENGTH_OF_HASH);
        switch(mode)
        {
        case 85: // 'U'
        case 103: // 'g'
        case 71: // 'G'
        case 79: // 'O'
        case 83: // 'S'
            secId = 'P';
            break;

        case 76: // 'L'
            secId = 'L';
            break;
        }
        return secId;
    }

    public String getAttributeString(int aEntryOffset)
        throws BadStreamDataException
    {
        // Any negative index gives "", so a missing attribute yields an empty string rather than
        // null.
        if(aEntryOffset <= -1)
            return "";
        else
            return getStringUsingRelativeOffset(aEntryOffset, true);
    }

    public int getPageListOffset(int aIndex)
        throws BadStreamDataException
    {
        // Same two-step resolution as getPageOffset, with the table value relative to the page
        // list entries start: entries at 400 and a table value of 24 give 424.
        int entryOffset = getPageListOffsetFromEntries(aIndex);
        if(entryOffset < 0)
            return -1;
        else
            return getPageListSectionEntriesOffset() + entryOffset;
    }

    /**
     * -1 means no list and gives -1. Indexes at or beyond the table size throw.
     */
    protected int getPageListOffsetFromEntries(int aIndex)
        throws BadStreamDataException
    {
        if(aIndex == -1)
            return -1;
        int numIndexes = getPageListSectionNumIndexes();
        // With 3 page lists, indexes 0 to 2 are read and index 3 throws.
        if(aIndex >= numIndexes)
            throw new BadStreamDataException((new StringBuilder("attempt to retrieve page list at index ")).append(aIndex).append(" when index list contains only ").append(numIndexes).toString(), null);
        else
            return ByteArrayUtil.getInt(mByteStream, (getPageListSectionOffset() + 8)+ aIndex * LENGTH_OF_HASH);
    }

    /**
     * Resolves the offset stored in index pair aIndex against the message entries start. An index
     * of -1 gives -1.
     */
    public int getMessagesOffset(int aIndex) throws BadStreamDataException
    {
           int entryOffset = getMessagesOffsetFromEntries(aIndex);
           if(entryOffset < 0)
               return -1;
           else
               return getMessageSectionEntriesOffset() + entryOffset;
    }

     protected int getMessagesOffsetFromEntries(int aIndex) throws BadStreamDataException
     {
            if(aIndex == -1)
                return -1;
            // Pairs are 8 bytes, and the offset is their second int: pair 2 of a section at 500 is
            // read at 500 + 8 + 16 + 4 = 528.
            int numIndexes = getMessagesSectionNumIndexes();
            if(aIndex >= numIndexes)
                throw new BadStreamDataException((new StringBuilder("attempt to retrieve page list at index ")).append(aIndex).append(" when index list contains only ").append(numIndexes).toString(), null);
            else
                return ByteArrayUtil.getInt(mByteStream, (getMessageSectionOffset() + 8)+aIndex*2*LENGTH_OF_HASH+LENGTH_OF_HASH);
    }

    /**
     * A page list starts with its element count. A negative offset means no list and gives 0.
     */
    public int getPageListSize(int aOffsetToList)
        throws BadStreamDataException
    {
        if(aOffsetToList < 0)
            return 0;
        else
            return ByteArrayUtil.getInt(mByteStream, aOffsetToList);
    }

    /**
     * The slot count at header byte 6 includes deleted entries; getNumProperties skips those.
     */
    public int getNumPropEntries(int aPageIndex)
        throws BadStreamDataException
    {
        int pageOffset = getPageOffset(aPageIndex);
        if(pageOffset < 0)
            return 0;
        else
            return ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_HEADER_NO_OF_PROPS);
    }

    /**
     * Counts only the entries whose value index is not -2, unlike getNumPropEntries.
     */
    public int getNumProperties(int aPageIndex)
        throws BadStreamDataException
    {
        // Page -1 would make getFirstPropertyEntryOffset throw, so it is answered here. A missing
        // page gives 0 slots, so the loop never reads from the unresolved offset.
        if(aPageIndex == -1)
            return 0;
        int numProps = 0;
        int numPropEntries = getNumPropEntries(aPageIndex);
        int propOffset = getFirstPropertyEntryOffset(aPageIndex);
        for(int i = 0; i < numPropEntries; i++)
        {
            // Deleted slots still advance the offset by 16, because they keep their place in the
            // page.
            if(!isDeletedPropertyEntry(propOffset))
                numProps++;
            propOffset += SIZE_OF_PROPERTYENTRY;
        }

        return numProps;
    }

    public boolean isDeletedPropertyEntry(int aPropOffset)
        throws BadStreamDataException
    {
        // A value index of -2 marks a deleted entry. Such entries still take up a slot in the
        // page.
        return getPropertyFieldIndex(aPropOffset, 'V') == -2;
    }

    /**
     * Finds page-level messages: the page header's messages field locates the page's block, the
     * block's second int is the message string index, and that index is read as a string.
     */
    public String getPageMessages(int aPageIndex)throws BadStreamDataException
    {
    	int  messagesPageEntryOffset = getPageMessagesIndex(aPageIndex);
    	int offset = getPageMessageOffset(messagesPageEntryOffset);
    	return getStringUsingRelativeOffset(offset);  	
    }
   
   
    protected int getPageMessagesIndex(int aPageIndex)throws BadStreamDataException
    {
        int pageOffset = getPageOffset(aPageIndex);
        // The value read is relative to the start of the messages section; getPageMessageOffset
        // resolves it.
        if(pageOffset < 0)
            return -1;
        else
            return ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_HEADER_MESSAGES_OFFSET);
    }

    /**
     * A page list is a count int followed by 4-byte page indexes. Positions at or past the count
     * give -1.
     */
    public int getPageListEntryOffset(int aOffsetToList, int aListIndex)
        throws BadStreamDataException
    {
        // A negative list offset throws here, while getPageListSize returns 0 for it. The
        // exception message includes toString() of the whole stream.
        if(aOffsetToList < 0)
            throw new BadStreamDataException((new StringBuilder("encountered deleted entry during page list entry lookup; list index: ")).append(aListIndex).append("\n").append(toString()).toString(), null);
        int numEntries = getPageListSize(aOffsetToList);
        // With a list at 500 holding 3 entries, list index 1 is at 500 + 4 + 4 = 508, and index 3
        // gives -1.
        if(aListIndex >= numEntries)
            return -1;
        else
            return aOffsetToList + 4 + aListIndex * LENGTH_OF_HASH;
    }

    public int getListEntryValueIndex(int aOffsetToEntry)
        throws BadStreamDataException
    {
        // An entry's first int is its value index: a page index for page lists, and a string
        // offset for string lists.
        if(aOffsetToEntry < 0)
            return -1;
        else
            return ByteArrayUtil.getInt(mByteStream, aOffsetToEntry);
    }

    protected int getListEntryMessagesIndex(int aOffsetToEntry) throws BadStreamDataException
    {
     	 // The second int at the entry position is read as the entry's message string index.
     	 if(aOffsetToEntry < 0)
             return -1;
         else
             return ByteArrayUtil.getInt(mByteStream, aOffsetToEntry+4); 	
    }

    public String getPageListEntryMessages(int aOffsetToEntry)throws BadStreamDataException
    {
    	// A negative entry offset becomes index -1, which resolves to null.
    	int stringIndex = getListEntryMessagesIndex(aOffsetToEntry);         
        return getStringUsingRelativeOffset(stringIndex);  
    }
    
    /**
     * A string list has its count at +4 and its elements from +8. A list index of -1 selects the
     * last element, so with 3 elements it resolves to element 2.
     */
    public int getStringListEntryOffset(int aOffsetToList, int aListIndex)
        throws BadStreamDataException
    {
        // Unlike getStringListSize, this method throws for a negative list offset.
        if(aOffsetToList < 0)
            throw new BadStreamDataException((new StringBuilder("encountered deleted entry during string list entry lookup; list index: ")).append(aListIndex).append("\n").append(toString()).toString(), null);
        // The list entry's first int is its stored length, as for any string-section entry, so the
        // element count is the second int.
        int numEntries = ByteArrayUtil.getInt(mByteStream, aOffsetToList + 4);
        if(aListIndex == -1)
            aListIndex = numEntries - 1;
        else
        if(aListIndex >= numEntries)
            return -1;
        // With a list at 600 holding 4 elements, index 2 is at 600 + 8 + 8 = 616.
        return aOffsetToList + 8 + aListIndex * 4;
    }

    public String getStringListEntryMessages(int aOffsetToEntry)throws BadStreamDataException
      {
      	     int msgOffset = getListEntryMessagesIndex(aOffsetToEntry);         
             return getStringUsingRelativeOffset(msgOffset);  
      }
      
      

    public int getStringListSize(int aOffsetToList)
        throws BadStreamDataException
    {
        if(aOffsetToList < 0)
            return 0;
        else
            return ByteArrayUtil.getInt(mByteStream, aOffsetToList + 4);
    }

    /**
     * Dispatches on the runtime type. A reference that is neither a String nor a ReferenceString
     * never matches.
     */
    private boolean isEqualToLengthEncodedByteArray(Object aString, byte aByteArray[], int aPropOffset, boolean aIsSubscript)
        throws BadStreamDataException
    {
        if(aString instanceof String)
            return isEqualToLengthEncodedByteArray((String)aString, aByteArray, aPropOffset);
        if(aString instanceof ReferenceString)
            return isEqualToLengthEncodedByteArray((ReferenceString)aString, aByteArray, aPropOffset, aIsSubscript);
        else
            return false;
    }

    /**
     * Lengths are compared first, because the stored byte length divided by 2 must equal the
     * character count before any characters are compared.
     */
    private boolean isEqualToLengthEncodedByteArray(String aString, byte aByteArray[], int aOffset)
        throws BadStreamDataException
    {
        // The property entry's name index sits at +4. It resolves to the string entry, whose first
        // int is a byte length.
        int stringRefOffset = ByteArrayUtil.getInt(aByteArray, aOffset + 4);
        int stringAbsOffset = getStringAbsoluteOffset(stringRefOffset);
        // For example, "Name" is stored with length 8, which gives 4 characters. A binary entry's
        // negative length can never equal a string length, so it never matches.
        int strLen = ByteArrayUtil.getInt(aByteArray, stringAbsOffset) / 2;
        if(strLen != aString.length())
            return false;
        else
            return ByteArrayUtil.compareWithString(aByteArray, stringAbsOffset + 8, aString) == 0;
    }

    private boolean isEqualToLengthEncodedByteArray(ReferenceString aString, byte aByteArray[], int aOffset, boolean aIsSubscript)
        throws BadStreamDataException
    {
        int stringRefOffset = ByteArrayUtil.getInt(aByteArray, aOffset + 4);
        int stringAbsOffset = getStringAbsoluteOffset(stringRefOffset);
        int strLen = ByteArrayUtil.getInt(aByteArray, stringAbsOffset) / 2;
        // In subscript mode, only the subscript's length and characters are compared with the
        // stored name.
        if(strLen != aString.length(aIsSubscript))
            return false;
        if(aIsSubscript)
            return ByteArrayUtil.compareWithStringSubscript(aByteArray, stringAbsOffset + 8, aString) == 0;
        else
            return ByteArrayUtil.compareWithString(aByteArray, stringAbsOffset + 8, aString) == 0;
    }

    /**
     * Strings start 8 bytes in, after the length and the hash. A negative length means binary data
     * and is rejected.
     */
    private String lengthEncodedByteArrayToString(byte aByteArray[], int aOffset, boolean aAddToStringPool)
        throws BadStreamDataException
    {
        // For example, a stored length of -10 gives -5 and throws, while 10 gives 5 characters
        // read from offset + 8.
        int strLen = ByteArrayUtil.getInt(aByteArray, aOffset) / 2;
        if(strLen < 0)
            throw new BadStreamDataException((new StringBuilder("attempted to get string value from binary string entry.  offset: ")).append(aOffset).append("  length: ").append(strLen).toString(), null);
        else
            return ByteArrayUtil.getStringUTF16(aByteArray, aOffset + 8, strLen, aAddToStringPool, mEnvAdapter);
    }

    /**
     * Binary entries store the negated byte length, and their data starts right after the length
     * with no hash field. Positive lengths are rejected.
     */
    private static InputStream lengthEncodedByteArrayToInputStream(byte aByteArray[], int aOffset)
        throws BadStreamDataException
    {
        // For example, a stored length of -12 yields a stream over the 12 bytes from offset + 4. A
        // length of 0 passes the check and gives an empty stream.
        int length = ByteArrayUtil.getInt(aByteArray, aOffset);
        if(length > 0)
            throw new BadStreamDataException("attempted to get java object value from normal string entry", null);
        length = -length;
        InputStream inputStream = new ByteArrayInputStream(aByteArray, aOffset + 4, length);
        return inputStream;
    }

    /**
     * Trims the backing buffer to mLength on first use and hands the larger buffer back to the
     * environment adapter. Later calls return the trimmed array directly.
     */
    public byte[] getByteArray()
    {
        // Only a call made while the buffer is longer than mLength copies; after that the lengths
        // match and the same array is returned.
        if(mByteStream.length != mLength)
        {
            byte newArray[] = new byte[mLength];
            System.arraycopy(mByteStream, 0, newArray, 0, mLength);
            // The old array is handed to the adapter's release; arrays obtained earlier from
            // getByteStream still point to it.
            mEnvAdapter.release(mByteStream);
            mByteStream = newArray;
        }
        return mByteStream;
    }

    /**
     * Deleted entries are skipped before anything is put into the map, so only live properties
     * appear.
     */
    private void getPropertiesForToString(int aPageIndex, String aPropPrefix, HashMap aPropertyMap)
        throws BadStreamDataException
    {
        // A missing page adds nothing to the map.
        if(getPageOffset(aPageIndex) == -1)
            return;
        int numProperties = getNumPropEntries(aPageIndex);
        int propOffset = getFirstPropertyEntryOffset(aPageIndex);
        StringBuffer propBuff = null;

        for(int i = 0; i < numProperties; i++)
        {
            StringBuffer nameBuff = mEnvAdapter.acquireStringBuffer(256);
            String name = getPropertyName(propOffset);
            if(aPropPrefix != null)
                nameBuff.append(aPropPrefix);
            // Keys are prefix + '.' + name, so "Top" and "Amount" give "Top.Amount". A null prefix
            // gives ".Amount", and a null name is written as "<empty>".
            nameBuff.append('.').append(name != null ? name : "<empty>");
            name = mEnvAdapter.release(nameBuff);
            propBuff = mEnvAdapter.acquireStringBuffer(256);
            // The key is built before the deleted check, but deleted entries never reach the map.
            if(isDeletedPropertyEntry(propOffset))
            {
                propOffset += SIZE_OF_PROPERTYENTRY;
                continue;
            }
            String attr = getPropertyAttributeString(propOffset);
            // Each value starts with the attribute text in parentheses.
            propBuff.append('(').append(attr).append(')');
            char mode = getPropertyMode(propOffset);
            // Only modes 's', '?' and 'l' get a value part; any other mode stores just the
            // attribute.
            if(mode == 's' || mode == '?')
            {
                String value;
                if(mode == '?')
                {
                    value = "<unknown mode prevents value display>";
                } else
                {
                    value = getStringUsingRelativeOffset(getPropertyValueIndex(propOffset));
                    if(value == null)
                        value = "<null>";
                }
                propBuff.append(' ').append(value);
                // A list index of -1 asks for the property-level message, looked up by the entry's
                // name index.
                String msgs = getMessagesForProperty(aPageIndex, getPropertyFieldIndex(propOffset, 'N'), -1);
                if(msgs != null)
                {
                    msgs = msgs.replaceAll("\n", "\\n");
                    propBuff.append(" [").append(msgs).append(']');
                }
            } else
            if(mode == 'l')
            {
                propBuff.append(' ');
                int listIndex = getPropertyValueIndex(propOffset);
                if(listIndex == -1)
                {
                    propBuff.append("<empty list>");
                } else
                {
                    // The list value is a relative offset into the string section. A negative one
                    // is not resolved, so nothing follows the space.
                    int listOffset = getStringAbsoluteOffset(listIndex);
                    if(listOffset >= 0)
                    {
                        int numListProperties = getStringListSize(listOffset);
                        // List elements are joined with " | ", and each is followed by its own
                        // message in brackets when it has one.
                        for(int j = 0; j < numListProperties; j++)
                        {
                            int listEntryOffset = getStringListEntryOffset(listOffset, j);
                            int elemStringValueIndex = getListEntryValueIndex(listEntryOffset);
                            String value = getStringUsingRelativeOffset(elemStringValueIndex);
                            if(value == null)
                                value = "<null>";
                            if(j > 0)
                                propBuff.append(" | ");
                            propBuff.append(value);
                            // j is passed as the list index, so each element's message is looked
                            // up by its 0-based position.
                            String msgs = getMessagesForProperty(aPageIndex, getPropertyFieldIndex(propOffset, 'N'), j);
                            if(msgs != null)
                            {
                                // Each newline in an element's message becomes a single backslash.
                                msgs = msgs.replace('\n', '\\');
                                propBuff.append(" [").append(msgs).append(']');
                            }
                        }
                    }
                }
            }
            // A later entry with the same key replaces the earlier one in the map.
            aPropertyMap.put(name, mEnvAdapter.release(propBuff));
            propOffset += SIZE_OF_PROPERTYENTRY;
        }
    }

    /**
     * Renders every property reachable from page 0, one line each.
     */
    @Override
    public String toString()
    {
        // The walk starts at page 0, the top-level page.
        List propertyList = new ArrayList();
        // toString drops any error message that fetchAllProperties returns, so the text then holds
        // only the lines collected before the failure.
        fetchAllProperties(0, propertyList, "");
        return assemblePropertiesForToString(propertyList);
    }

    /**
     * Recurses into page and page list values and adds " -->" to the prefix at each level. Any
     * exception ends the walk, and its message is returned instead of "".
     */
    public String fetchAllProperties(int aIndex, List aPropertyList, String aPrefix)
    {
        try
        {
            // A missing page yields 0 slots. Page -1 makes getFirstPropertyEntryOffset throw, and
            // the catch below returns that exception's message.
            int numProperties = getNumPropEntries(aIndex);
            int propOffset = getFirstPropertyEntryOffset(aIndex);
            StringBuffer propBuff = null;

            for(int i = 0; i < numProperties; i++)
            {
                StringBuffer nameBuff = mEnvAdapter.acquireStringBuffer(256);
                String name = getPropertyName(propOffset);
                nameBuff.append('.').append(name != null ? name : "<empty>");
                name = mEnvAdapter.release(nameBuff);
                propBuff = mEnvAdapter.acquireStringBuffer(256);
                // Each line reads prefix, '.', name, a space, then the attribute in parentheses,
                // as in " -->.Amount (attr) 12".
                propBuff.append(aPrefix).append(name).append(' ');
                // Deleted entries add no line.
                if(isDeletedPropertyEntry(propOffset))
                {
                    propOffset += SIZE_OF_PROPERTYENTRY;
                    continue;
                }
                String attr = getPropertyAttributeString(propOffset);
                propBuff.append('(').append(attr).append(')');
                char mode = getPropertyMode(propOffset);
                if(mode == 's' || mode == '?')
                {
                    String value;
                    if(mode == '?')
                    {
                        value = "<unknown mode prevents value display>";
                    } else
                    {
                        value = getStringUsingRelativeOffset(getPropertyValueIndex(propOffset));
                        if(value == null)
                            value = "<null>";
                    }
                    propBuff.append(' ').append(value);
                    // Messages are looked up in this page, with -1 for the property-level message.
                    String msgs = getMessagesForProperty(aIndex, getPropertyFieldIndex(propOffset, 'N'), -1);
                    if(msgs != null)
                    {
                        msgs = msgs.replaceAll("\n", "\\n");
                        propBuff.append(" [").append(msgs).append(']');
                    }
                    // The finished line becomes a String by releasing its buffer to the adapter.
                    aPropertyList.add(mEnvAdapter.release(propBuff));
                } else
                if(mode == 'l')
                {
                    propBuff.append(' ');
                    int listIndex = getPropertyValueIndex(propOffset);
                    if(listIndex == -1)
                    {
                        propBuff.append("<empty list>");
                    } else
                    {
                        int listOffset = getStringAbsoluteOffset(listIndex);
                        if(listOffset >= 0)
                        {
                            int numListProperties = getStringListSize(listOffset);
                            for(int j = 0; j < numListProperties; j++)
                            {
                                int listEntryOffset = getStringListEntryOffset(listOffset, j);
                                int elemStringValueIndex = getListEntryValueIndex(listEntryOffset);
                                String value = getStringUsingRelativeOffset(elemStringValueIndex);
                                if(value == null)
                                    value = "<null>";
                                if(j > 0)
                                    propBuff.append(" | ");
                                propBuff.append(value);
                                String msgs = getMessagesForProperty(aIndex, getPropertyFieldIndex(propOffset, 'N'), j);
                                if(msgs != null)
                                {
                                    msgs = msgs.replace('\n', '\\');
                                    propBuff.append(" [").append(msgs).append(']');
                                }
                            }
                        }
                    }
                    aPropertyList.add(mEnvAdapter.release(propBuff));
                } else
                if(mode == 'S' || mode == 'G' || mode == 'g')
                {
                    // Page-valued modes 'S', 'G' and 'g' add the parent line first and then the
                    // child page's lines with one more " -->", so children follow their parent. A
                    // mode that matches none of the branches adds no line.
                    int pageIndex = getPropertyValueIndex(propOffset);
                    if(pageIndex == -1)
                    {
                        propBuff.append("<empty Page>");
                        aPropertyList.add(mEnvAdapter.release(propBuff));
                    } else
                    {
                        aPropertyList.add(mEnvAdapter.release(propBuff));
                        // The child's return value is ignored: an exception inside it ends only
                        // the child's walk, and this loop goes on with the next slot.
                        fetchAllProperties(pageIndex, aPropertyList, (new StringBuffer(aPrefix)).append(" -->").toString());
                    }
                } else
                if(mode == 'L')
                {
                    // Each page in the list is walked in turn at the same deeper prefix.
                    int pageListIndex = getPropertyValueIndex(propOffset);
                    if(pageListIndex == -1)
                    {
                        propBuff.append("<empty PageList>");
                        aPropertyList.add(mEnvAdapter.release(propBuff));
                    } else
                    {
                        aPropertyList.add(mEnvAdapter.release(propBuff));
                        int pageListEntry = getPageListOffset(pageListIndex);
                        // When getPageListOffset gives -1, getPageListSize gives 0, so nothing is
                        // walked.
                        int numListEntries = getPageListSize(pageListEntry);
                        for(int j = 0; j < numListEntries; j++)
                        {
                            int listEntryOffset = getPageListEntryOffset(pageListEntry, j);
                            int listEntryPageIndex = getListEntryValueIndex(listEntryOffset);
                            fetchAllProperties(listEntryPageIndex, aPropertyList, (new StringBuffer(aPrefix)).append(" -->").toString());
                        }

                    }
                }
                propOffset += SIZE_OF_PROPERTYENTRY;
            }

            // An empty string means the walk finished without an exception.
            return "";
        }
        catch(Exception ex)
        {
            // The message, which may be null, becomes the result; lines already added stay in the
            // list.
            return ex.getMessage();
        }
    }

    private String assemblePropertiesForToString(List aPropertyList)
    {
        Iterator iter = aPropertyList.iterator();
        // Capacity is sized from the stream length, and each rendered line is followed by a
        // newline.
        StringBuffer buff = mEnvAdapter.acquireStringBuffer(mLength);
        while(iter.hasNext())
            buff.append(iter.next()).append('\n');
        return mEnvAdapter.release(buff);
    }

    public String dump()
        throws BadStreamDataException
    {
        // Renders every section, not only the string section.
        return dump(false);
    }

    /**
     * Any exception is caught and noted at the end, so a partial dump is still returned.
     */
    public String dump(boolean aStringSectionOnly)
        throws BadStreamDataException
    {
        // Capacity of four characters per stream byte.
        StringBuffer buff = mEnvAdapter.acquireStringBuffer(mLength * 4);
        // mBytesInUse is printed as calculateSectionInfo last set it, including any change made
        // through incrementBytesInUseCount.
        buff.append("Total stream size: ").append(mLength).append("  Bytes in use: ").append(mBytesInUse).append("\n\n");
        buff.append("Section Table").append('\n');
        try
        {
            // The section table is read again here rather than taken from mCalculatedSectionInfo,
            // so unknown IDs are listed instead of rejected.
            int numSections = ByteArrayUtil.getInt(mByteStream, 4);
            // Each of these stays -1 unless the table lists that section.
            int pageSectOffset = -1;
            int stringSectOffset = -1;
            int pageListSectOffset = -1;
            int messagesSecOffset = -1;
            // Bucket tables are read at the hash section start + 4 plus each page's table offset.
            // searchUsingHashTable uses messages end + 1 + 4 instead, which is the same base when
            // the hash section directly follows the messages section.
            int hashSectionOffset = -1;
            int streamOffset = 8;
            for(int i = 0; i < numSections; i++)
            {
                char sectID = (char)ByteArrayUtil.getByte(mByteStream, streamOffset);
                streamOffset++;
                int sectOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                streamOffset += 4;
                if(sectID == 'P')
                {
                    buff.append("\tPage section offset: ");
                    pageSectOffset = sectOffset;
                } else
                if(sectID == 'S')
                {
                    buff.append("\tString section offset: ");
                    stringSectOffset = sectOffset;
                } else
                if(sectID == 'L')
                {
                    buff.append("\tPage List section offset: ");
                    pageListSectOffset = sectOffset;
                } else
                if(sectID == 'M')
                {
                    buff.append("\tMessages section offset: ");
                    messagesSecOffset = sectOffset;
		    	}
		    else if(sectID == 'H')
		    {
			  	buff.append("\tHash section offset: ");
			   	hashSectionOffset = sectOffset;
		    }
		    else
                    buff.append((new StringBuilder("\tUnknown section identifier '")).append(sectID).append("' for offset: ").toString());
                buff.append(sectOffset).append("\n");
            }

            HashSet stringListIndexes = new HashSet();
            if(!aStringSectionOnly)
            {
                buff.append("\nPage Section").append("\n");
                streamOffset = pageSectOffset;
                // Each section starts with its size int, printed as the section length.
                int sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
                streamOffset += 4;
                buff.append("\tSection length: ").append(sectionLength).append("\n");
                // The byte after the page section's size is the section-wide marker byte, tested
                // for the reference and transient flags.
                byte ch = ByteArrayUtil.getByte(mByteStream, streamOffset);
                streamOffset++;
                buff.append("\tHas Reference: ").append((ch & REFERENCE_PROP_MARKER) != 0 ? 'Y' : 'N').append("\n");
                buff.append("\tHas Transient: ").append((ch & TRANSIENT_PROP_MARKER) != 0 ? 'Y' : 'N').append("\n");
                buff.append("\tOffsets relative to: ").append(getPageSectionEntriesOffset()).append("\n");
                int numPages = ByteArrayUtil.getInt(mByteStream, streamOffset);
                streamOffset += 4;
                buff.append("\t\t\nNum page indexes: ").append(numPages).append("\n");
                // The raw index table is listed first, and then each index is resolved to its page
                // entry.
                int i = 0;
                for(; i < numPages; i++)
                {
                    int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                    streamOffset += 4;
                    buff.append("\t\t").append(i).append(") ").append(indexOffset).append("\n");
                }

                for(i = 0; i < numPages; i++)
                {
                    int pageEntryOffset = getPageEntryOffset(i);
                    // Page index values below -1 mark blank, reusable page entries whose offset is
                    // stored negated.
                    if(pageEntryOffset < -1)
                    {
                        pageEntryOffset = Math.abs(pageEntryOffset);
                        // A blank entry's size is the first int at its un-negated offset from the
                        // page entries start.
                        buff.append("\n\tBlank Page entry at index ").append(i).append(", offset: ").append(pageEntryOffset).append(", size: ").append(ByteArrayUtil.getInt(mByteStream, pageEntryOffset + getPageSectionEntriesOffset())).append("\n");
                    } else
                    if(pageEntryOffset >= 0)
                    {
                        // The header fields are read in layout order, which leaves streamOffset on
                        // the first property entry.
                        streamOffset = getPageOffset(i);
                        buff.append("\n\tPage at index ").append(i).append(", offset: ").append(streamOffset - getPageSectionEntriesOffset()).append("\n");
                        char status = (char)ByteArrayUtil.getByte(mByteStream, streamOffset);
                        streamOffset++;
                        byte reference = ByteArrayUtil.getByte(mByteStream, streamOffset);
                        streamOffset++;
                        int pageMsgsOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                        streamOffset += 4;
                        int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset);
                        streamOffset += LENGTH_OF_HASH;
                        int referenceFromTopOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                        streamOffset += LENGTH_OF_HASH;
                        int hashTableOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                        streamOffset += LENGTH_OF_HASH;
                        String referenceFromTop = getStringUsingRelativeOffset(referenceFromTopOffset);
                        // numProps counts only entries that are not deleted, and it is what the
                        // page line shows as Num entries.
                        int numProps = getNumProperties(i);
                        buff.append("\tStatus: ").append(status).append(" Reference Properties Marker : ").append((reference & REFERENCE_PROP_MARKER) != 0 ? 'Y' : 'N').append(" Transient Properties Marker : ").append((reference & TRANSIENT_PROP_MARKER) != 0 ? 'Y' : 'N').append(" Msgs Offset: ").append(pageMsgsOffset).append("  Num entries: ").append(numProps).append(referenceFromTop != null ? (new StringBuilder("  Reference from top (only populated for certain cases) : ")).append(referenceFromTop).toString() : "").append(" Hash table offset - "+hashTableOffset).append("\n");
                        buff.append("\t\tBucket index").append("\t").append("PropertyEntry Offset").append("\n");               	
                        // Bucket values are property slot numbers. Negative ones mark empty
                        // buckets and are not printed.
                        int absOffsetInHashSection = hashTableOffset + hashSectionOffset + 4;
                        int numOfBuckets = ByteArrayUtil.getInt(mByteStream, absOffsetInHashSection );
                        absOffsetInHashSection = absOffsetInHashSection + LENGTH_OF_HASH;
                        for (int j = 0; j < numOfBuckets; j++) {
                    		int propOffset = ByteArrayUtil.getInt(mByteStream, absOffsetInHashSection + j*LENGTH_OF_HASH );
                    		if(propOffset >= 0)
                    			buff.append("\t\t").append(j).append("\t").append(propOffset).append("\n");
                    	}
                    	
                        if(numEntries > 0)
                            buff.append("\n\t\tHash\tOffset\tName Index\tName\tValue\tAttr").append("\n");
                        int undeletedPropsDisplayed = 0;
                        for(int j = 0; j < numEntries; j++)
                        {
                            // Absolute offset of this 16-byte entry, used for the mode lookup and
                            // printed in the row.
                            int propOffset = streamOffset;
                            String hashCode = hashToString(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            int nameOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            int valueOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            int attrOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            String name = "";
                            try
                            {
                                name = getStringUsingRelativeOffset(nameOffset);
                            }
                            catch(BadStreamDataException ex)
                            {
                                // Unreadable names are shown as "<BAD-DATA>", and the listing
                                // continues.
                                name = "<BAD-DATA>";
                            }
                            try
                            {
                                // The value indexes of 'l' mode properties are remembered in
                                // stringListIndexes for the string section listing.
                                if(getPropertyMode(propOffset) == 'l')
                                    stringListIndexes.add(new Integer(valueOffset));
                            }
                            catch(Throwable e)
                            {
                                // Any failure in the mode lookup is printed to standard error and
                                // otherwise ignored.
                                e.printStackTrace();
                            }
                            // A null name marks an empty slot. Once all live properties have been
                            // shown, the remaining slots are summed up in one line.
                            if(name != null)
                                undeletedPropsDisplayed++;
                            else
                            if(name == null && undeletedPropsDisplayed == numProps)
                            {
                                // For example, with 8 slots and 5 live properties, "<remaining 3
                                // slots are empty>" is printed once the fifth named entry has been
                                // shown and a null name follows.
                                buff.append("\t\t").append(hashCode).append("\t").append(propOffset).append(" <remaining ").append(numEntries - numProps).append(" slots are empty>").append("\n");
                                break;
                            }
                            buff.append("\t\t").append(hashCode).append("\t").append(propOffset).append("\t").append(nameOffset).append("\t").append(name != null ? name : "<empty slot>").append("\t").append(valueOffset).append("\t").append(attrOffset);
                            // Named entries whose attribute index is -1 are tagged "<deleted>".
                            if(attrOffset == -1 && name != null)
                                buff.append("  <deleted>");
                            buff.append("\n");
                        }

                    }
                }

                buff.append("\nPage List Section").append("\n");
                streamOffset = pageListSectOffset;
                // The page list section is printed the same way: length, index count, raw index
                // table, then each resolved list.
                sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
                streamOffset += 4;
                buff.append("\tSection length: ").append(sectionLength).append("\n");
                buff.append("\tOffsets relative to: ").append(getPageListSectionEntriesOffset()).append("\n");
                int numPageLists = ByteArrayUtil.getInt(mByteStream, streamOffset);
                streamOffset += 4;
                buff.append("\tNum page list indexes: ").append(numPageLists).append("\n");
                i = 0;
                for(; i < numPageLists; i++)
                {
                    int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                    streamOffset += 4;
                    buff.append("\t\t").append(i).append(") ").append(indexOffset).append("\n");
                }

                for(i = 0; i < numPageLists; i++)
                {
                    streamOffset = getPageListOffset(i);
                    // A list whose index resolves to -1 is skipped, because -1 minus the entries
                    // offset is negative.
                    if(streamOffset - getPageListSectionEntriesOffset() < 0)
                        continue;
                    buff.append("\n\tPage List at index ").append(i).append(", offset: ").append(streamOffset - getPageListSectionEntriesOffset()).append("\n");
                    int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset);
                    streamOffset += 4;
                    for(int j = 0; j < numEntries; j++)
                    {
                        int valueIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                        streamOffset += 4;
                        buff.append("\t\t").append(j).append(") Page index: ").append(valueIndex).append("\n");
                    }

                }

                buff.append("\nMessages Section").append("\n");
                streamOffset = messagesSecOffset;
                // The messages section holds a count of (page index, offset) pairs followed by
                // per-page blocks.
                sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
                streamOffset += 4;
                buff.append("\tSection length: ").append(sectionLength).append("\n");
                buff.append("\tMessages entries offsets relative to: ").append(getMessageSectionEntriesOffset()).append("\n");
                int numPagesWithMessages = ByteArrayUtil.getInt(mByteStream,streamOffset);
                streamOffset += LENGTH_OF_HASH;
                buff.append("\n\t\tNum page indexes: ").append(numPagesWithMessages).append(" (Page_Index Offset)").append("\n");
                i = 0;
                for(; i < numPagesWithMessages; i++)
                {
                	   int pageIndex   = ByteArrayUtil.getInt(mByteStream, streamOffset);
                       streamOffset += LENGTH_OF_HASH;
                	   int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                       streamOffset += LENGTH_OF_HASH;
                       buff.append("\t\t").append(i).append(") ").append(pageIndex).append(" ").append(indexOffset).append("\n");
                }
                for(i = 0; i < numPagesWithMessages; i++)
                {
                    // getMessagesOffset resolves pair i to the absolute position of its block, and
                    // pairs that do not resolve are skipped.
                    streamOffset = getMessagesOffset(i);
                    if(streamOffset - getMessageSectionEntriesOffset() < 0)
                        continue;
                       int beginOffSet = streamOffset;
                       int numEntries = ByteArrayUtil.getInt(mByteStream,streamOffset);
                       streamOffset += LENGTH_OF_HASH;
                       // A block starts with its entry count and its page-level message index,
                       // followed by its entries.
                       int msgIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                       buff.append("\n\tPage with Messages at index ").append(i).append(", offset: ").append(beginOffSet - getMessageSectionEntriesOffset()).append(", numberofentries: "+numEntries).append(", MsgsIndex: "+msgIndex).append("\n");
                       streamOffset += LENGTH_OF_HASH;
                    	for(int j = 0; j < numEntries; j++)
                        {
                            int lengthOfEachEntry = ByteArrayUtil.getInt(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            int valueIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            buff.append("\t\t").append(j).append(") Property Index: ").append(valueIndex).append(" length : ").append(lengthOfEachEntry);
                            int msgsIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                            streamOffset += LENGTH_OF_HASH;
                            buff.append("  Msgs: ").append(msgsIndex).append("\n");
                            // The entry length covers the three ints just read, so what remains is
                            // (list index, message index) pairs: a length of 28 leaves 16 bytes,
                            // which is two pairs.
                            lengthOfEachEntry -= 3*LENGTH_OF_HASH;
                            int index = 0;
                            while(lengthOfEachEntry > 0){
                                int listIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                                streamOffset += LENGTH_OF_HASH;
                                int mesgIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                                streamOffset += LENGTH_OF_HASH;
                                buff.append("\t\t\t").append(index+1).append(") ").append(listIndex).append(" ").append(mesgIndex).append("\n");
                            lengthOfEachEntry -= (2*LENGTH_OF_HASH);
                            index++;
                           }
                        }
                }
            }
            buff.append("\nString Section").append("\n");
            streamOffset = stringSectOffset;
            // The string section is walked sequentially from its first entry rather than through
            // an index table.
            int sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += 4;
            buff.append("\tSection length: ").append(sectionLength).append("\n");
            int numStrings = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += 4;
            // mListOfStrings is replaced on each dump and receives each rendered value in order.
            mListOfStrings = new ArrayList(numStrings);
            buff.append("\tNum entries: ").append(numStrings).append("\n");
            buff.append("\tOffsets relative to: ").append(getStringSectionEntriesOffset()).append("\n");
            if(numStrings > 0)
                buff.append("\t  Offset\tLength\tValue").append("\n");
            int emptyIndexStart = -1;
            int stringLength = 0;
            // stringOffset is relative to the string entries start and begins at the first entry.
            int stringOffset = 0;
            for(int i = 0; i < numStrings; i++)
                if(stringOffset == -1)
                {
                    if(emptyIndexStart == -1)
                        emptyIndexStart = i;
                } else
                {
                    int hashCode1 = -1;
                    if(emptyIndexStart != -1)
                    {
                        buff.append("\t").append(emptyIndexStart).append("-").append(i - 1).append(") ").append("<empty indexes>\n");
                        emptyIndexStart = -1;
                    }
                    buff.append("\t").append(i).append(") ").append(stringOffset);
                    String stringValue;
                    // String index values below -1 mark unused space whose offset is stored
                    // negated.
                    if(stringOffset < -1)
                    {
                        stringValue = "<unused>";
                        // An unused block's size is its first int, read at its un-negated offset.
                        stringLength = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + Math.abs(stringOffset));
                        stringOffset = LENGTH_OF_HASH;
                    } else
                    {
                        // A negative length marks binary data, string lists included.
                        stringLength = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + stringOffset);
                        if(stringLength < 0)
                        {
                            hashCode1 = -1;
                            // string lists of 'l' mode properties are shown element by element
                            if(stringListIndexes.contains(new Integer(i)))
                            {
                                int propOffset = getStringSectionEntriesOffset() + stringOffset;
                                int numListProperties = getStringListSize(propOffset);
                                StringBuffer propBuff = mEnvAdapter.acquireStringBuffer(256);
                                propBuff.append("<list of ").append(numListProperties).append(">");

                                for(int j = 0; j < numListProperties; j++){
                                    int listEntryOffset = getStringListEntryOffset(propOffset, j);
                                    int elemStringValueIndex = getListEntryValueIndex(listEntryOffset);
                                    String value = getStringUsingRelativeOffset(elemStringValueIndex);
                                    if(value == null)
                                        value = "<null>";
                                    propBuff.append(value);
                                }

                                stringValue = mEnvAdapter.release(propBuff);
                            } else
                            {
                                stringValue = "<binary>";
                            }
                            stringLength = -stringLength;
                        } else
                        {
                            // Text entries carry a hash int after their length, and it is shown in
                            // the row.
                            hashCode1 = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + Math.abs(stringOffset+4));
                            // For example, a 3-character text has length 6, so with the extra 4
                            // here and the 4 + 6 below, the next entry begins 14 bytes later.
                            stringOffset += LENGTH_OF_HASH;
                            stringValue = ByteArrayUtil.getStringUTF16(mByteStream, getStringSectionEntriesOffset() + stringOffset + 4, stringLength / 2, mEnvAdapter);
                            int lengthInChars = stringLength / 2;
                            // For example, a 300-character value prints its first 256 characters
                            // followed by "<truncated from length 300>".
                            if(lengthInChars > 256)
                                stringValue = (new StringBuilder(String.valueOf(stringValue.substring(0, 256)))).append("<truncated from length ").append(lengthInChars).append(">").toString();
                        }
                    }
                    // Binary entries have no hash, so they advance by only 4 + length.
                    stringOffset += 4 + stringLength;
                    buff.append("\t").append(stringLength).append("\t").append(hashCode1).append("\t").append(stringValue).append("\n");
                    mListOfStrings.add(stringValue);
                }

            // A run of empty indexes at the end is reported after the loop.
            if(emptyIndexStart != -1)
            {
                buff.append("\t").append(emptyIndexStart).append("-").append(numStrings - 1).append(") ").append("<empty indexes>\n");
                emptyIndexStart = -1;
            }
            if(!aStringSectionOnly)
            {
                buff.append("\nReusable area information");
                // The reusable-area block is read as in calculateSectionInfo, starting right after
                // the hash section's inclusive end.
                int sectionInfo[][] = getCalculatedSectionInfo();
                int orphanedStuffInfoOffset = sectionInfo[SECTIONINFO_HASH][SECTIONINFO_ENDOFFSET];
                orphanedStuffInfoOffset++;
                int pageIndexes = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
                orphanedStuffInfoOffset += LENGTH_OF_HASH;
                int pageListIndexes = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
                orphanedStuffInfoOffset += LENGTH_OF_HASH;
                // This third int is only printed.
                int potentialOrphanStringLengths = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
                orphanedStuffInfoOffset += LENGTH_OF_HASH;
                buff.append("\n\t Orphan(Reusable) page entry offsets : ");
                for(int i = 0; i < pageIndexes; i++)
                {
                    int index = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
                    orphanedStuffInfoOffset += LENGTH_OF_HASH;
                    buff.append((new StringBuilder(String.valueOf(index))).append(" ").toString());
                }

                buff.append("\n\t Orphan(Reusable) pagelist entry offsets : ");
                for(int i = 0; i < pageListIndexes; i++)
                {
                    int index = ByteArrayUtil.getInt(mByteStream, orphanedStuffInfoOffset);
                    orphanedStuffInfoOffset += LENGTH_OF_HASH;
                    buff.append((new StringBuilder(String.valueOf(index))).append(" ").toString());
                }

                buff.append("\n\t Potential orphan strings bytes : " + potentialOrphanStringLengths);
            }
        }
        catch(Exception ex)
        {
            // Only the exception's class name is added; the output built so far is kept and
            // returned.
            buff.append("\nCaught exception " + ex.getClass().getName() + " during stream dump.");
        }
        return mEnvAdapter.release(buff);
    }

    /**
     * Dumps a standalone buffer. Section 0 is a page, 1 a single property entry and 2 a string
     * area holding numStrings entries.
     */
    String dump(byte aByteArray[], int aSectionID, byte aStringSection[], int numStrings)
        throws BadStreamDataException
    {
        // Works only on aByteArray, with offsets relative to that array's own start.
        StringBuffer buff = mEnvAdapter.acquireStringBuffer(100);
        int streamOffset = 0;
        switch(aSectionID)
        {
        case 0: // '\0'
        {
            char status = (char)ByteArrayUtil.getByte(aByteArray, streamOffset);
            // Skips the status byte and the byte after it.
            streamOffset += 2;
            int pageMsgsOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
            streamOffset += 4;
            int numEntries = ByteArrayUtil.getInt(aByteArray, streamOffset);
            streamOffset += 4;
            buff.append("\tStatus: ").append(status).append(" Msgs Offset: ").append(pageMsgsOffset).append("  Num entries: ").append(numEntries).append("\n");
            if(numEntries > 0)
                buff.append("\t\tHash\tOffset\tName Index\tName\tValue\tAttr").append("\n");
            for(int j = 0; j < numEntries; j++)
            {
                String hashCode = Integer.toString(ByteArrayUtil.getInt(aByteArray, streamOffset));
                streamOffset += 4;
                int nameOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
                streamOffset += 4;
                int valueOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
                streamOffset += 4;
                int attrOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
                streamOffset += 4;
                String name = "";
                try
                {
                    // The displayed name is decoded from the position that the value field gives,
                    // within aByteArray.
                    int strLen = ByteArrayUtil.getInt(aByteArray, valueOffset) / 2;
                    name = ByteArrayUtil.getStringUTF16(aByteArray, valueOffset + 4 + 4, strLen, false, mEnvAdapter);
                }
                catch(BadStreamDataException ex)
                {
                    name = "<BAD-DATA>";
                }
                buff.append("\t\t").append(hashCode).append("\t").append("\t").append(nameOffset).append("\t").append(name != null ? name : "<empty slot>").append("\t").append(valueOffset).append("\t").append(attrOffset);
            }

            break;
        }

        case 1: // '\001'
        {
            // A single property entry: hash, name index, value index and attribute index, 4 bytes
            // each.
            String hashCode = Integer.toString(ByteArrayUtil.getInt(aByteArray, streamOffset));
            streamOffset += 4;
            int nameOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
            streamOffset += 4;
            int valueOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
            streamOffset += 4;
            int attrOffset = ByteArrayUtil.getInt(aByteArray, streamOffset);
            streamOffset += 4;
            String name = "";
            try
            {
                int strLen = ByteArrayUtil.getInt(aByteArray, valueOffset) / 2;
                name = ByteArrayUtil.getStringUTF16(aByteArray, valueOffset + 4 + 4, strLen, false, mEnvAdapter);
            }
            catch(BadStreamDataException ex)
            {
                name = "<BAD-DATA>";
            }
            buff.append("\t\t").append(hashCode).append("\t").append("\t").append(nameOffset).append("\t").append(name != null ? name : "<empty slot>").append("\t").append(valueOffset).append("\t").append(attrOffset);
            break;
        }

        case 2: // '\002'
        {
            int emptyIndexStart = -1;
            int stringLength = 0;
            int stringOffset = 0;
            // The same sequential walk as the string section of dump(boolean), with offsets taken
            // from the start of aByteArray; numStrings sets how many entries are read.
            for(int i = 0; i < numStrings; i++)
                if(stringOffset == -1)
                {
                    if(emptyIndexStart == -1)
                        emptyIndexStart = i;
                } else
                {
                    int hashCode1 = -1;
                    if(emptyIndexStart != -1)
                    {
                        buff.append("\t").append(emptyIndexStart).append("-").append(i - 1).append(") ").append("<empty indexes>\n");
                        emptyIndexStart = -1;
                    }
                    buff.append("\t").append(i).append(") ").append(stringOffset);
                    String stringValue;
                    if(stringOffset < -1)
                    {
                        stringValue = "<unused>";
                        stringLength = ByteArrayUtil.getInt(aByteArray, Math.abs(stringOffset));
                        stringOffset = 4;
                    } else
                    {
                        stringLength = ByteArrayUtil.getInt(aByteArray, stringOffset);
                        if(stringLength < 0)
                        {
                            hashCode1 = -1;
                            stringValue = "<binary>";
                            stringLength = -stringLength;
                        } else
                        {
                            hashCode1 = ByteArrayUtil.getInt(aByteArray, Math.abs(stringOffset+4));
                            stringOffset += LENGTH_OF_HASH;
                            stringValue = ByteArrayUtil.getStringUTF16(aByteArray, stringOffset + 4, stringLength / 2, mEnvAdapter);
                            int lengthInChars = stringLength / 2;
                            if(lengthInChars > 256)
                                stringValue = (new StringBuilder(String.valueOf(stringValue.substring(0, 256)))).append("<truncated from length ").append(lengthInChars).append(">").toString();
                        }
                    }
                    stringOffset += 4 + stringLength;
                    buff.append("\t").append(stringLength).append("\t").append(hashCode1).append("\t").append(stringValue).append("\n");
                }

            break;
        }

        // Selector 3 and any other value give an empty result.
        case 3: // '\003'
        default:
            break;
        }
        return mEnvAdapter.release(buff);
    }

    /**
     * Returns the page whose property area contains the given offset, or -1 when no page does.
     */
    private int getPageIndexforValidPropertyIndex(int aPropIndex)
        throws BadStreamDataException
    {
        int streamOffset = getPageSectionOffset();
        // Skips the section size and the marker byte to reach the page index count.
        streamOffset += LENGTH_OF_HASH + PAGEENTRY_VALID;
        int numPages = ByteArrayUtil.getInt(mByteStream, streamOffset);
        streamOffset += LENGTH_OF_HASH;
        for(int i = 0; i < numPages; i++)
        {
            int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_HASH;
            // A page qualifies when its table value is at most aPropIndex and aPropIndex is below
            // its slot count times 16. The first such page is returned.
            if(indexOffset <= aPropIndex)
            {
                int numProps = ByteArrayUtil.getInt(mByteStream, indexOffset + OFFSET_PAGEENTRY_HEADER_NO_OF_PROPS);
                if(aPropIndex < numProps * SIZE_OF_PROPERTYENTRY)
                    return i;
            }
        }

        return -1;
    }

    /**
     * Resolves the property the same way as getPropertyOffset_Complex. The page and list position
     * reached are then used to look up the messages. Returns "" when the property is not found.
     */
    public String getMessagesForProperty(int aRelativePageIndex, String aPropName, boolean aIsAtomic)throws BadStreamDataException, BadReferenceException
    {
    	// Negative page indexes throw here, unlike getPropertyIndex_Atomic, which returns -1 for
    	// page -1.
    	if(aRelativePageIndex < 0)
            throw new IllegalArgumentException((new StringBuilder("aRelativePageIndex ")).append(getClass().getName()).append(" getPropertyOffset(int, String, String) cannot be negative").toString());
        int pageIndex = aRelativePageIndex;
        int propOffset = -1;
        int listIndex = -1;
        int listOffset = -1;
         // The atomic lookup treats the whole name as one property of the given page, so no list
         // index is set.
         if(aIsAtomic)
        	propOffset = getPropertyIndex_Atomic(aRelativePageIndex, aPropName, true);
        else
        {
            // The char array comes from the adapter and goes back in the finally block, even when
            // the walk throws.
            char arr[] = getEnvAdapter().acquireCharArray(aPropName.length());
            try
            {
                String propName = aPropName;
                propName.getChars(0, aPropName.length(), arr, 0);
                ReferenceString propRef = new ReferenceString();
                boolean isLast = false;
                propRef.initialize(arr, aPropName.length());
                boolean hasSubscript = false;
                while(propRef.hasNext()) 
                {
                    propRef.next();
                    hasSubscript = propRef.hasSubscript();
                    isLast = !propRef.hasNext();
                    boolean isListSubscript = false;
                    if(propRef.isElementValid())
                    {
                        // The list position is reset for each element, so only the last element's
                        // subscript can select a list message.
                        listIndex = -1;
                        listOffset = -1;
                        // A missing element ends the walk with propOffset -1, which gives ""
                        // below.
                        propOffset = getPropertyOffset_Atomic(pageIndex, propRef, true);
                        if(propOffset == -1)
                            break;
                        if(hasSubscript)
                        {
                            // Numeric or symbolic subscripts select list elements. Any other
                            // subscript is a key that is looked up in the page named by the
                            // property's value.
                            isListSubscript = PropertyReferenceUtilities.isIndex(propRef) || PropertyReferenceUtilities.isSymbolic(propRef);
                            if(!isListSubscript)
                            {
                                pageIndex = getPropertyValueIndex(propOffset);
                                propOffset = getPropertyIndex_Atomic(pageIndex, propRef, true, true);
                            }
                        }
                        if(propOffset == -1)
                            break;
                        char sectionID = getPropertySectionID(propOffset);
                        int propertyFieldIndex = getPropertyFieldIndex(propOffset, PROPFIELD_VALUE);
                        // An element without a value index ends the walk, and that element's own
                        // offset then stands for the result.
                        if(propertyFieldIndex < 0)
                            break;
                        boolean useLast = false;
                        switch(sectionID)
                        {
                        case 76: // 'L'
                        case 83: // 'S'
                            if(isListSubscript)
                            {
                                if(PropertyReferenceUtilities.isSymbolic(propRef) && propRef.equalsIgnoreCase("<last>", true))
                                    useLast = true;
                                int listSize;
                                if(sectionID == 'S')
                                {
                                    listOffset = getStringAbsoluteOffset(propertyFieldIndex);
                                    listSize = getStringListSize(listOffset);
                                } else
                                {
                                    listOffset = getPageListOffset(propertyFieldIndex);
                                    listSize = getPageListSize(listOffset);
                                }
                                if(useLast)
                                {
                                    listIndex = listSize - 1;
                                } else
                                {
                                    // Subscripts are 1-based, so "(1)" selects list index 0.
                                    listIndex = propRef.getSubscriptInInt() - 1;
                                    // A subscript past the end of the list sets list index -1 and
                                    // leaves the switch. On the last element, that means the
                                    // property-level message is looked up.
                                    if(listIndex >= listSize)
                                    {
                                        listIndex = -1;
                                        break;
                                    }
                                }
                                // On the last element the list position is kept for the message
                                // lookup, instead of moving into the list element's page.
                                if(isLast || listIndex < 0)
                                    break;
                                int pageListEntryOffset = getPageListEntryOffset(listOffset, listIndex);
                                // The selected element's value becomes the page for the next
                                // element.
                                pageIndex = getListEntryValueIndex(pageListEntryOffset);
                            }
                            break;

                        case 80: // 'P'
                            // A page value becomes the page for the next element.
                            pageIndex = propertyFieldIndex;
                            break;

                        default:
                            break;
                        }
                        if(isLast)
                            break;
                    }
                } 
            }
            finally
            {
                getEnvAdapter().release(arr);
            }
        } 
        if(propOffset >= 0) 
        {
        	 // The page reached and the property's name index select an entry in the page's
        	 // message block, and listIndex -1 means the property-level message. The result is
        	 // null when the page has no messages or none for this property.
        	 return getMessagesForProperty(pageIndex,getPropertyFieldIndex(propOffset, 'N'),listIndex);
        }
        return "";
    }

    public int getPropertyOffset_Atomic(int aRelativePageIndex, String aReference)
        throws BadStreamDataException, BadReferenceException
    {
        // Defaults to skipping deleted entries.
        return getPropertyOffset_Atomic(aRelativePageIndex, aReference, true);
    }

    public int getPropertyOffset_Atomic(int aRelativePageIndex, String aReference, boolean aFailIfDeleted)
        throws BadStreamDataException, BadReferenceException
    {
        // String references are looked up by their full text, with no subscript handling.
        return getPropertyIndex_Atomic(aRelativePageIndex, aReference, aFailIfDeleted);
    }

    public int getPropertyOffset_Atomic(int aRelativePageIndex, ReferenceString aReference)
        throws BadStreamDataException, BadReferenceException
    {
        return getPropertyOffset_Atomic(aRelativePageIndex, aReference, true);
    }

    public int getPropertyOffset_Atomic(int aRelativePageIndex, ReferenceString aReference, boolean aFailIfDeleted)
        throws BadStreamDataException, BadReferenceException
    {
        // Always a non-subscript lookup; subscript lookups go through getPropertyIndex_Atomic
        // directly.
        return getPropertyIndex_Atomic(aRelativePageIndex, aReference, aFailIfDeleted, false);
    }

    /**
     * Returns -1 for page -1, for a missing page, or, when aFailIfDeleted is set, for a deleted
     * entry.
     */
    public int getPropertyIndex_Atomic(int aRelativePageIndex, String aPropName, boolean aFailIfDeleted)
        throws BadStreamDataException
    {
        // Page -1 means no page and gives -1 without reading the stream.
        if(aRelativePageIndex == -1)
            return -1;
        int propOffset = -1;
        int pageOffset = getPageOffset(aRelativePageIndex);
        if(pageOffset >= 0)
        {
            // The slot count, deleted slots included, bounds the hash search.
            int numIndexes = ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_HEADER_NO_OF_PROPS);
            // Entries begin right after the 18-byte header, and the last argument selects a
            // non-subscript lookup.
            propOffset = searchUsingHashTable(aPropName, (pageOffset + SIZE_OF_PAGEENTRY_HEADER), numIndexes, SIZE_OF_PROPERTYENTRY, false);
            // With aFailIfDeleted false, a deleted entry's offset is returned like any other.
            if(aFailIfDeleted && propOffset >= 0 && isDeletedPropertyEntry(propOffset))
                return -1;
        }
        return propOffset;
    }

    public int getPropertyIndex_Atomic(int aRelativePageIndex, ReferenceString aPropName, boolean aFailIfDeleted, boolean aIsSubscript)
        throws BadStreamDataException
    {
        if(aRelativePageIndex == -1)
            return -1;
        int pageOffset = getPageOffset(aRelativePageIndex);
        if(pageOffset < 0)
            return -1;
        int numIndexes = ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_HEADER_NO_OF_PROPS);
        // aIsSubscript makes the search use the reference's subscript hash and compare only its
        // subscript text.
        int propOffset = searchUsingHashTable(aPropName, pageOffset + SIZE_OF_PAGEENTRY_HEADER, numIndexes, SIZE_OF_PROPERTYENTRY, aIsSubscript);
        if(aFailIfDeleted && propOffset >= 0 && isDeletedPropertyEntry(propOffset))
            return -1;
        else
            return propOffset;
    }

    public String getFromTopLevelPage(String aRef)
        throws BadStreamDataException, BadReferenceException
    {
        // Page 0 is the top-level page, the same starting page that toString uses.
        return getStringValue_Complex(0, aRef);
    }

    /**
     * -1 (no value index) maps to "", and a missing path (-2) maps to null.
     */
    public String getStringValue_Complex(int aTopLevelPageIndex, String aReference)
        throws BadStreamDataException, BadReferenceException
    {
        // 0 is VALUE, so the result is a value index: -1 for no value and -2 for a missing path
        // element.
        int stringOffset = getPropertyOffset_Complex(aTopLevelPageIndex, aReference, 0);
        if(stringOffset == -1)
            return "";
        if(stringOffset >= 0)
            return getStringUsingRelativeOffset(stringOffset);
        else
            return null;
    }

    /**
     * Produces the 4-byte big-endian form of String.hashCode. Empty input throws.
     */
    public static byte[] hash(String aInputString, boolean aForceNeverCacheResultsProperty, DirectStreamEnvironmentAdapter aEnv)
        throws BadStreamDataException
    {
        // An empty input throws before any hashing.
        if(aInputString.length() == 0)
            throw new BadStreamDataException("attempted to hash zero length string", null);
        byte hashCode[] = null;
        if(hashCode == null)
        {
        	hashCode = new byte[HASHCODE_LENGTH];
    		    
		// For example, "a".hashCode() is 97, so the four bytes hold the int 97.
		int hashInt = aInputString.hashCode();
		ByteArrayUtil.putInt(hashCode, 0, false, hashInt,aEnv);
		for(int i = HASHCODE_LENGTH ; i < HASHCODE_LENGTH ; i++){
		    	hashCode[i] = '*';
		}
        }
        return hashCode;
    }

    public static String hashToString(byte aByteArray[], int aOffset)
        throws BadStreamDataException
    {
        // Stored hashes print as signed decimals, so a stored -1 prints as "-1".
        int hashCode = ByteArrayUtil.getInt(aByteArray, aOffset);
	
        return Integer.toString(hashCode);
    }

    /**
     * The first property entry follows the 18-byte page header.
     */
    public int getFirstPropertyEntryOffset(int aPageIndex)
        throws BadStreamDataException
    {
        // Page -1 throws IllegalArgumentException, which getNumProperties avoids by checking for
        // it first.
        if(aPageIndex == -1)
            throw new IllegalArgumentException("aPageIndex cannot be -1");
        int pageOffset = getPageOffset(aPageIndex);
        return pageOffset + SIZE_OF_PAGEENTRY_HEADER;
    }

    public int getLength()
    {
        return mLength;
    }

    public char getVersion()
    {
        // Fixed version character, matching STREAM_VERSION_7.
        return '7';
    }

    public int[][] getCalculatedSectionInfo()
    {
        // Returns the live array, so any change made through it alters what every section getter
        // returns.
        return mCalculatedSectionInfo;
    }

    public int getPageSectionEnd()
    {
        return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_ENDOFFSET];
    }

    public String getMessagesForProperty(int aPageIndex, int propertyFieldIndex, int index)
    throws BadStreamDataException
    {
        String messages = null;
        int messageSectionOffset = getMessageSectionOffset();
        int pageOffset = getPageOffset(aPageIndex);
        // The page header's messages field is relative to the messages section start. -1 means the
        // page has no messages, so null is returned.
        int pageEntryOffset = ByteArrayUtil.getInt(mByteStream, pageOffset + OFFSET_PAGEENTRY_HEADER_MESSAGES_OFFSET);
        // For example, a messages section at 300 and a header value of 24 place the page's block
        // at 324.
        int pageMessagesOffset = messageSectionOffset + pageEntryOffset;
        if(pageEntryOffset == -1)
            return messages;
        // The block is scanned for the property's name index and, for list elements, for the list
        // position.
        int propertyEntryOffset = getPropertyMessageOffset(pageMessagesOffset, propertyFieldIndex,index);
        if(propertyEntryOffset == -1)
            return messages;
        // A negative message index gives null.
        messages = getStringUsingRelativeOffset(propertyEntryOffset);
        return messages;
    }

    private int getPageMessageOffset(int msgsOffset) throws BadStreamDataException
    {
        // msgsOffset is relative to the messages section. The block's second int, after its entry
        // count, is the page-level message string index.
        if(msgsOffset < 0)
            return -1;     
        else
            return ByteArrayUtil.getInt(mByteStream, getMessageSectionOffset() + msgsOffset + LENGTH_OF_HASH);  
    }
    /**
     * A page's message block is a count int, another int, and then entries of: length, property
     * name index, message index, and (list index, message index) pairs for list elements. -1 as
     * the list index asks for the property-level message.
     */
    public int getPropertyMessageOffset(int pageMessagesOffset, int propertyNameIndex,int aListindex) throws BadStreamDataException
    {
        int offset = pageMessagesOffset;
        int numEntries = ByteArrayUtil.getInt(mByteStream, offset);
        // Skips the entry count and the page-level message index to reach the first entry.
        offset += 8;
        int length = 0;
        int propOffset = -1;
        for(int i = 0; i < numEntries; i++)
        {
            // An entry's length covers its own length field, so the next entry starts at the
            // entry's start + length.
            length = ByteArrayUtil.getInt(mByteStream, offset);
            offset += +LENGTH_OF_HASH;
            if(propertyNameIndex == ByteArrayUtil.getInt(mByteStream, offset))
            {
                offset += LENGTH_OF_HASH; //now we are at the messages index
                if(aListindex == -1){
                	// For a property-level request, the message index follows the name index
                	// directly.
                	propOffset = ByteArrayUtil.getInt(mByteStream, offset); //if it's not list, it directly points to the msgs index
                	return propOffset;
                }
                boolean found = false;
	        	// This leaves only the pair area of the entry: the length minus three ints.
	        	int entryLength = length -(2*LENGTH_OF_HASH+LENGTH_OF_HASH);
	        	// Moves past the property's message index to the first pair.
	        	offset += LENGTH_OF_HASH;
	        	while(entryLength!=0){
	        	 	// Each pair is (list index, message index), and its list index is compared
	        	 	// with the requested position.
	        	 	if(aListindex == ByteArrayUtil.getInt(mByteStream, offset)){
				    found = true;
				    break;	
				}
	        		// For example, an entry of length 28 has 28 - 12 = 16 bytes of pairs, so at
	        		// most two pairs are checked.
	        		offset += 2*LENGTH_OF_HASH;
	        		entryLength -= 2*(LENGTH_OF_HASH);
	        	} 	
	        	if(found){
	        		// The message index is the second int of the matching pair.
	        		propOffset = ByteArrayUtil.getInt(mByteStream, offset+LENGTH_OF_HASH); //points to list message
	        		return propOffset; 
	        	}
            }
            else{
            	// not a match: step back over the name index, then jump the entry length to the next entry
            	offset  = (offset- LENGTH_OF_HASH)+  length;
            }
        }
        // No matching entry gives -1, and so does a name match without the requested list
        // position; in that second case scanning goes on through the following entries.
        return propOffset;
    }
    
    /**
     * Only walks and prints the page indexes of the message section. The stream bytes are left
     * unchanged.
     */
    public void clearMessageSection() throws BadStreamDataException
    {
        int messageSectionOffset =  getMessageSectionOffset();
        // The page count is the section's second int, after its size.
        int noOfPageIndexes = ByteArrayUtil.getInt(mByteStream, messageSectionOffset+4);
        int pageIndexOffset = messageSectionOffset + 8;//forward by a hash length and another hash length(as this one gives the number of page indexes)
        for(int i=0;i<noOfPageIndexes;i++){
            int pageIndex = ByteArrayUtil.getInt(mByteStream, pageIndexOffset);
            System.out.println(pageIndex);
            // Each index pair is 8 bytes, and only its page index half is printed.
            pageIndexOffset += 2*LENGTH_OF_HASH;
        } 
    }
    
    public int getNumOfMessageSectionEntries() throws BadStreamDataException
    {
        int messageSectionOffset =  getMessageSectionOffset();
        // Counts (page index, offset) pairs, not messages.
        int noOfPageIndexes = ByteArrayUtil.getInt(mByteStream, messageSectionOffset+4);
        return noOfPageIndexes; 
    }
   
    /**
     * Index pairs start after the section size and count ints and are 8 bytes each. Pair 2 of a
     * section at 500 is at 500 + 8 + 16 = 524.
     */
    public int getIndexOfPage(int messageOffset,int i) throws BadStreamDataException
    {
        // skip the section length and the page index count; each page entry holds a page index and an offset
        int pageIndexOffset =  messageOffset + 2*LENGTH_OF_HASH + i*2*LENGTH_OF_HASH;
        // The page index sits at the returned position and its block offset 4 bytes later, as dump
        // reads them.
        return pageIndexOffset; 
    }
    
    public int getNoOfPropertiesWithMessages(int offset) throws BadStreamDataException
    {
        int messageSectionOffset =  getMessageSectionOffset();
        // offset is relative to the messages section, and the block's first int is its entry
        // count.
        int pageEntryOffset = messageSectionOffset+ offset;
        // Reads through getByteArray, so the buffer may be trimmed first.
        int noOfPropertiesWithMessages = ByteArrayUtil.getInt(getByteArray(), pageEntryOffset);
        return noOfPropertiesWithMessages; 
    }
    
    
    /**
     * Here each entry's length includes its own 4-byte field, so stepping forward adds just the
     * length. Each list message pair takes 8 bytes.
     */
    public int getNoOfListPropertiesWithMessages(int messageOffset) throws BadStreamDataException
    {
        int messageSectionOffset =  getMessageSectionOffset();
        int pageEntryOffset = messageSectionOffset + messageOffset;
        // Entries follow the block's count and its page-level message index.
        int propertyEntryOffset = pageEntryOffset + 2*LENGTH_OF_HASH;
        int noOfEntries = ByteArrayUtil.getInt(getByteArray(), pageEntryOffset);
        int length;
        int noOfListEntries = 0; 
        for(int i=0;i<noOfEntries;i++)
        {
            length = ByteArrayUtil.getInt(getByteArray(),propertyEntryOffset);
            // With length 12 + 8n, (length - 8) / 8 equals n under integer division: 28 gives 2
            // and 12 gives 0.
            if(length>2*LENGTH_OF_HASH)// if length is not greater than 2 INT then it is not property that has list of messages
                noOfListEntries = noOfListEntries + ((length-8)/8);
            propertyEntryOffset = propertyEntryOffset + length;//length already covers its own field
        } 
        return noOfListEntries;
    }
    
	//Returns true if at least one property is a reference, else false.
	public boolean containsAnyReferenceProperty(int offSet)
	{	
		// The offset is absolute. Marker bytes sit at the page section start + 4 and at byte 1 of
		// each page entry.
		byte reference = ByteArrayUtil.getByte(mByteStream, offSet);  	
		return ((reference & REFERENCE_PROP_MARKER) != 0);	
	}
	
	//Returns true if at least one property is transient, else false.
	public boolean containsAnyTransientProperty(int offSet)
	{	
		byte reference = ByteArrayUtil.getByte(mByteStream, offSet);  	
		// Reads the same kind of marker byte as the reference check but tests the other bit.
		return  ((reference & TRANSIENT_PROP_MARKER) != 0);	
	}

	public byte getPageSectionReferenceAndTransientMarker()
	{
		// The section-wide marker byte follows the page section's 4-byte size.
		int refAndTransientMarkerOffset = (mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_BEGINOFFSET] + LENGTH_OF_HASH);
		return ByteArrayUtil.getByte(mByteStream, refAndTransientMarkerOffset);
	}
	
	/**
	 * A page that cannot be found is reported as valid ('Y'). Otherwise the status byte at the
	 * start of the page entry is returned.
	 */
	public char getPageValidity(int aPageIndex) throws BadStreamDataException 
	{
		int pageOffset = getPageOffset(aPageIndex);
		if(pageOffset < 0){
			// A page that does not resolve counts as valid.
			return 'Y';
		}
		else{
			// Page entries begin with their status byte.
			return (char)ByteArrayUtil.getByte(mByteStream, pageOffset);
		}
	}
	
	public String getReferenceByPageIndex(int aPageIndex) throws BadStreamDataException 
	{
		// Page 0 is the top-level page and has no reference string.
		if (aPageIndex == 0) {
			return "";
		}
		int pageEntryOffset = getPageOffset(aPageIndex);
		// Header byte 10 holds the string index of the page's full reference, and a negative index
		// gives null.
		int stringOffset = ByteArrayUtil.getInt(mByteStream, (pageEntryOffset + OFFSET_PAGEENTRY_HEADER_FULL_REFERENCE_OFFSET));
		return getStringUsingRelativeOffset(stringOffset);
	}
   
    /**
     * Resolves the value index for one path element. List subscripts are 1-based, and "<last>"
     * picks the final element. Out-of-range subscripts give -1.
     */
    private int getValueOROffset_Internal(char aSectionID, ReferenceString aStringRef, boolean aIsListSubscript, int aPropertyFieldIndex, int aValueOROffset) throws BadStreamDataException
    {
    	int retIndex = -1;
        int listIndex = -1;
        int listOffset = -1;
        // Negative field indexes, such as -1 for no value or -2 for deleted, are returned
        // unchanged at the end.
        if (aPropertyFieldIndex >= 0 ) {

    		// A string value has no further offset to follow, so asking for its offset gives -1.
    		if (aValueOROffset == OFFSET && aSectionID == SECTIONID_STRING) {
    			return retIndex;
    		}

    		// Page sections pass the page index through; sections other than 'S', 'L' and 'P' give
    		// -1.
    		switch(aSectionID)
            {
	            case SECTIONID_STRING: 
	            case SECTIONID_PAGELIST: 
	                if(aIsListSubscript)
	                {
	                    boolean useLast = false;
	                    // A symbolic "<last>" subscript, matched ignoring case, picks the final
	                    // element.
	                    if(PropertyReferenceUtilities.isSymbolic(aStringRef) && aStringRef.equalsIgnoreCase("<last>", true))
	                        useLast = true;
	                    int listSize;
	                    if(aSectionID == SECTIONID_STRING)
	                    {
	                        listOffset = getStringAbsoluteOffset(aPropertyFieldIndex);
	                        listSize = getStringListSize(listOffset);
	                    } else
	                    {
	                        listOffset = getPageListOffset(aPropertyFieldIndex);
	                        listSize = getPageListSize(listOffset);
	                    }
	                    if(useLast)
	                    {
	                        listIndex = listSize - 1;
	                    } else
	                    {
	                        // For example, subscript 3 on a list of 5 gives list index 2, while
	                        // subscript 6 gives 5, which is out of range and returns -1.
	                        listIndex = aStringRef.getSubscriptInInt() - 1;
	                        if(listIndex >= listSize)
	                        {
	                            return -1;
	                        }
	                    }
	                    // A subscript of 0 or below makes listIndex negative, so nothing is read
	                    // and the result is -1.
	                    if(listIndex >= 0)
	                    {
	                    	if (aSectionID == SECTIONID_STRING) {
			                    int stringListEntryOffset = getStringListEntryOffset(listOffset, listIndex);
			                    // For a string list, the element's value index is a string offset;
			                    // for a page list, it is a page index.
			                    retIndex = getListEntryValueIndex(stringListEntryOffset);
	                    	} else {
		                        int pageListEntryOffset = getPageListEntryOffset(listOffset, listIndex);
		                        retIndex = getListEntryValueIndex(pageListEntryOffset);
	                    	}
	                    }
	                } else
	                {
	                    // Without a list subscript, the list's own index is the value.
	                    retIndex = aPropertyFieldIndex;
	                }
	                break;
	
	            case SECTIONID_PAGE: 
	                retIndex = aPropertyFieldIndex;
	                break;

	            default:
	                break;
            }
            
            return retIndex;
        }
        return aPropertyFieldIndex;
    }
    
    /**
     * Walks a dotted reference one element at a time, using each page-valued property as the page
     * for the next element. A missing element gives -2. With OFFSET the last property entry offset
     * is returned; with VALUE its value index is returned.
     */
    public int getPropertyOffset_Complex(int pageIndex, String aPropName, int aValueOROffset)
            throws BadStreamDataException, BadReferenceException {

        // The char array comes from the adapter and is released in the finally block.
        char arr[] = getEnvAdapter().acquireCharArray(aPropName.length());
    	int valueIndex = -1;
    	int propOffset = -1;
        // An empty name gives -1, the same result as a property without a value.
        if (aPropName == null || aPropName.length() <= 0) {
        	return propOffset;
        }

        try {
            aPropName.getChars(0, aPropName.length(), arr, 0);
            ReferenceString propRef = new ReferenceString();
            boolean isLast = false;
            propRef.initialize(arr, aPropName.length());
            boolean hasSubscript = false;
            while(propRef.hasNext()) {
                propRef.next();
                hasSubscript = propRef.hasSubscript();
                isLast = !propRef.hasNext();
                boolean isListSubscript = false;
                if(propRef.isElementValid())
                {
                    // A missing element stops the walk with -2, which tells a broken path apart
                    // from a property without a value.
                    propOffset = getPropertyOffset_Atomic(pageIndex, propRef, true);
                    if(propOffset == -1) {                    
	                	return -2;
	                }
                    if(hasSubscript)
                    {
                        // Numeric or symbolic subscripts index into a list. Any other subscript is
                        // a key that is looked up, by its subscript text, in the page named by the
                        // property's value.
                        isListSubscript = PropertyReferenceUtilities.isIndex(propRef) || PropertyReferenceUtilities.isSymbolic(propRef);
                        if(!isListSubscript)
                        {
                            pageIndex = getPropertyValueIndex(propOffset);
                            propOffset = getPropertyIndex_Atomic(pageIndex, propRef, true, true);
                            if(propOffset == -1) {
            	                return -2;
            	        	}
                        }
                    }
                    // For OFFSET, the last element's entry offset is returned before its value is
                    // resolved.
                    if (isLast && aValueOROffset == OFFSET)
                    {
                    	return propOffset;
                    }
                    char sectionID = getPropertySectionID(propOffset);
                    int propertyValueIndex = getPropertyFieldIndex(propOffset, PROPFIELD_VALUE);
                    // Resolves the element's value index, selecting a list element when there is a
                    // list subscript.
                    valueIndex = getValueOROffset_Internal(sectionID, propRef, isListSubscript, propertyValueIndex, aValueOROffset);
                    // A list subscript that selects nothing, for example one out of range, counts
                    // as a broken path.
                    if (isListSubscript && valueIndex < 0) 
                    {                    
	                	return -2;
	                }
                    if (valueIndex < 0) 
                    {
                		// Without a list subscript, a negative value index, such as -1 for no
                		// value, is returned as it is and ends the walk.
                		return valueIndex; 
                  	}

                    // Only non-string values point to a page, which then becomes the context for
                    // the next path element.
                    if (sectionID != 'S') {
                    	 pageIndex = valueIndex;
                    }

                }
            }
        } finally {
            getEnvAdapter().release(arr);
        }

        // For example, for "Order.Amount" where Order's mode maps to the page section and its
        // value is page 4, Amount is found in page 4 and its value index is returned for VALUE.
        if(aValueOROffset == VALUE) {
        	return valueIndex;
        } 
        else if(aValueOROffset == OFFSET) {
        	return propOffset;
        } else {
        	// Any selector other than VALUE or OFFSET gives -1.
        	return -1;
        }
    }
}
