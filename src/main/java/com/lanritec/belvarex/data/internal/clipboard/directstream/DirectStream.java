package com.lanritec.belvarex.data.internal.clipboard.directstream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DirectStream implements Serializable {
   //-----------------------------------------------------------------------------------------
   private static final long serialVersionUID = 7526473395622876257L;

   //-----------------------------------------------------------------------------------------
   /** The length of a hashcode in StorageStreams */
   public static final int HASHCODE_LENGTH = 8;

   /** Constant used to initialize new hashcodes that are not to be used */
   public final byte[] HASHCODE_UNUSED = {(byte) 127, (byte) 127, (byte) 127, (byte) 127, (byte) 127, (byte) 127, (byte) 127, (byte) 127};

   /** The section id for a string section */
   public static final char SECTIONID_STRING = 'S';
   /** The section id for a page section */
   public static final char SECTIONID_PAGE = 'P';
   /** The section id for a attribute section */
   public static final char SECTIONID_ATTRIBUTE = 'A';
   /** The section id for a reference section */
   public static final char SECTIONID_REFERENCE = 'R';
   /** The section id for a page list section */
   public static final char SECTIONID_PAGELIST = 'L';
   /** The section id representing a section that has been deleted */
   public static final char SECTIONID_DELETED = ' ';

   /** ID used in regular relative properties for field in property entry that contains current value */
   public static final char PROPFIELD_VALUE = 'V';
   /** ID used in regular relative properties for field in property entry that contains validation messages */ 
   public static final char PROPFIELD_MESSAGES = 'M';
   /** ID used in regular relative properties for field in property entry that contains property attributes 
    * (objClass, mode, bindmode and type info) */
   public static final char PROPFIELD_ATTRIBUTE = 'A';
   /** ID used in regular relative properties for field in property entry that contains property name */
   public static final char PROPFIELD_NAME = 'N';

   /** The offset to name in the PropertyEntry */
   public static final int OFFSET_PROPENTRY_NAME = 8;
   /** The offset to value in the PropertyEntry */
   public static final int OFFSET_PROPENTRY_VALUE = 12;
   /** The offset to messages in the PropertyEntry */
   public static final int OFFSET_PROPENTRY_MESSAGES = 16;
   /** The offset to attributes in the PropertyEntry */
   public static final int OFFSET_PROPENTRY_ATTRIBUTE = 20;

   /** The size of a PropertyEntry structure */
   public static final int SIZE_OF_PROPERTYENTRY = 24;

   /** The size of a Reference Entry structure */
   public static final int SIZE_OF_REFERENCEENTRY = 16;
   /** The size of an AttributeEntry structure */
   public static final int SIZE_OF_ATTRIBUTEENTRY = 5;
   /** The size of a Page header structure */
   public static final int SIZE_OF_PAGEENTRY_HEADER = 9;
   /** The size of a SectionTableEntry structure */
   public static final int SIZE_OF_SECTIONENTRY = 5;

   /// Indices into dynamic DS section info array
   /** The index in the SectionInfo array for begin offset */
   protected static final int SECTIONINFO_BEGINOFFSET    = 0;

   /** The index in the SectionInfo array for entries offset */
   protected static final int SECTIONINFO_ENTRIESOFFSET  = 1;

   /** The index in the SectionInfo array for end offset */
   protected static final int SECTIONINFO_ENDOFFSET      = 2;

   /** The index in the SectionInfo array for next offset */
   protected static final int SECTIONINFO_NEXTSECTIONOFFSET  = 3;

   /** The index in the SectionInfo array for number of indexes */
   protected static final int SECTIONINFO_NUMINDEXES     = 4; 

   /** Used to indicate a - 1 index was detected */
   public static final int SECTIONINFO_INVALID = -1;
   //-----------------------------------------------------------------------------------------

   //-----------------------------------------------------------------------------------------
   //// Start indexes into mCalculatedSectionInfo,  DO NOT CHANGE THESE VALUES
   /** The index in the SectionInfo array for string sections */
   public static final int SECTIONINFO_STRING   = 0;

   /** The index in the SectionInfo array for page sections */
   public static final int SECTIONINFO_PAGE     = 1;

   /** The index in the SectionInfo array for attribute sections */
   public static final int SECTIONINFO_ATTRIBUTE   = 2;

   /** The index in the SectionInfo array for reference sections */
   public static final int SECTIONINFO_REFERENCE   = 3;

   /** The index in the SectionInfo array for page list sections */
   public static final int SECTIONINFO_PAGELIST    = 4;

   /** The number of sections */
   public static final int SECTIONINFO_NUMSECTIONS = 5;
   //// End indexes, DO NOT CHANGE THESE VALUES
   //-----------------------------------------------------------------------------------------

   //-----------------------------------------------------------------------------------------
   /** Whether computed hashcodes are cached in the environment's hashcode map
    *  instead of being acquired from (and released to) the environment adapter
    */
   private static boolean gUseHashcodeByteArray = true;

   /** set method to change gUseHashcodeByteArray */
   public static void setUseHashcodeByteArray(boolean aUseHashcodeByteArray) { 
      // This changes global state for every stream in the JVM; hash() and the release in
      // binarySearchOnHashedReference both read the flag, so it should only change when no lookup
      // is in progress.
      gUseHashcodeByteArray = aUseHashcodeByteArray; 
   }

   /** The size of the length prefix of an entry in the string section */
   public static final int LENGTH_OF_STRING_IN_STRING_SECTION = 4;

   /** The byte position of the mode character within an attribute string */
   public static final int POSITION_OF_MODE = 6;

   /**
    * The value -1 stands for appending at the end of a list.
    */
   private static final int LIST_APPEND = -1;


   //-----------------------------------------------------------------------------------------
   //// Property Modes
   private static final char MODE_UNKNOWN          = '?';
   private static final char MODE_STRING           = 's';
   private static final char MODE_STRING_LIST      = 'l';
   private static final char MODE_STRING_GROUP     = 'g';
   private static final char MODE_PAGE             = 'S';
   private static final char MODE_PAGE_LIST        = 'L';
   private static final char MODE_UNKNOWN_LIST     = 'u';
   private static final char MODE_UNKNOWN_GROUP    = 'U';
   private static final char MODE_PAGE_GROUP       = 'G';
   private static final char MODE_JAVAOBJECT       = 'J';
   private static final char MODE_JAVAOBJECT_LIST  = 'o';
   private static final char MODE_JAVAOBJECT_GROUP = 'O';
   public static final char MODE_JAVAPROPERTY      = 'r';
   private static final char MODE_JAVAPROPERTY_LIST = 'y';
   private static final char MODE_UNRESOLVED       = ' ';
   //-----------------------------------------------------------------------------------------

   /** The stream Version 6 that maps directly to strings */
   public static final char STREAM_VERSION_6 = '6';
   //-----------------------------------------------------------------------------------------

   // --- section table info -----------------------
   /** Used to hold master section table information */
   private int[][] mCalculatedSectionInfo = new int[SECTIONINFO_NUMSECTIONS][SECTIONINFO_NUMINDEXES + 1]; 

   /** The length of the stream described */
   private int mLength;

   /**** The byte array stream */
   private byte[] mByteStream;

   /** Number of bytes in use */
   private int mBytesInUse = 0;


   final DirectStreamEnvironmentAdapter mEnvAdapter;

   private boolean hasMessages;

   /** get the mode character from the specified attribute string */
   public static char getModeFromAttribute(String aAttribute) {
      // Strings shorter than 4 characters give MODE_UNKNOWN; longer ones must hold the mode 3
      // characters after the start of "@Z".
      if (aAttribute.length() < 4) return MODE_UNKNOWN;
      // When "@Z" is missing, indexOf returns -1 and this reads the character at index 2 instead
      // of failing.
      int entryCodeStart = aAttribute.indexOf("@Z");
      return aAttribute.charAt(entryCodeStart + 3);
   }

   /** get the type character from the specified attribute string */
   public static char getTypeFromAttribute(String aAttribute) {
      // Like getModeFromAttribute, but the type character is one position further along, at "@Z" +
      // 4.
      if (aAttribute.length() < 4) return MODE_UNKNOWN;
      int entryCodeStart = aAttribute.indexOf("@Z");
      return aAttribute.charAt(entryCodeStart + 4);
   }

   protected DirectStream(DirectStreamEnvironmentAdapter aEnvAdapter) {
      mEnvAdapter = aEnvAdapter;
   }

   /**
    * The section table is parsed before mEnvAdapter is set. Parsing does not use the adapter, but
    * anything added to calculateSectionInfo must not depend on it.
    */
   public DirectStream(byte[] aByteArray, int aLength, DirectStreamEnvironmentAdapter aEnvAdapter) throws BadStreamDataException {
      mByteStream = aByteArray;
      mLength = aLength;
      calculateSectionInfo();
      mEnvAdapter = aEnvAdapter;
   }

   /** get the execution environment adapter for this DS*/
   protected DirectStreamEnvironmentAdapter getEnvAdapter() { return mEnvAdapter; }

   /** get the offset to the string section */
   public int getStringSectionOffset() { return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_BEGINOFFSET]; }

   /** get the number of bytes this property store is actually using (for example returns 73 in a 512 byte array) */
   protected int getBytesInUseCount() { return mBytesInUse; }

   /** Increment the overall bytes this DS is using */
   protected void incrementBytesInUseCount(int aIncrement) { mBytesInUse += aIncrement; }

   /** get the byte stream */
   protected byte[] getByteStream() { return mByteStream; }

   /** set the byte stream without changing the stream length */
   protected void initByteStream(byte[] aByteStream) { 
      mByteStream = aByteStream; 
   }

   /** set the length of the stream; allows enclosed temporary byte arrays to work correctly */
   protected void setLength(int aLength) { mLength = aLength; }
   //-----------------------------------------------------------------------------------------
   //// Section accessors /////////////////////////////////////////////////////////////////////
   /** get the offset to the reference section */
   protected int getReferenceSectionOffset() { return mCalculatedSectionInfo[SECTIONINFO_REFERENCE][SECTIONINFO_BEGINOFFSET]; }

   /** get the number of indexes in the string section */
   protected int getStringSectionNumIndexes() { return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_NUMINDEXES]; }

   /** get the number of indexes in the page section */
   protected int getPageSectionNumIndexes() { return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_NUMINDEXES]; }

   /** get the offset to the beginning of the entries in the string section */
   protected int getStringSectionEntriesOffset() { return mCalculatedSectionInfo[SECTIONINFO_STRING][SECTIONINFO_ENTRIESOFFSET]; }

   /** get the offset to the beginning of the entries in the page section */
   private int getPageSectionEntriesOffset() { return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_ENTRIESOFFSET]; }

   /** get offset to the page section */
   protected int getPageSectionOffset() { return mCalculatedSectionInfo[SECTIONINFO_PAGE][SECTIONINFO_BEGINOFFSET]; }

   /** get offset to the attribute section */
   private int getAttributeSectionOffset() { return mCalculatedSectionInfo[SECTIONINFO_ATTRIBUTE][SECTIONINFO_BEGINOFFSET]; }

   /** get the offset to the beginning of the entries in the page list section */
   private int getPageListSectionEntriesOffset() { return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_ENTRIESOFFSET]; }

   /** get offset to the page list section */
   protected int getPageListSectionOffset() { return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_BEGINOFFSET]; }

   /** get the number of indexes in the page list section */
   private int getPageListSectionNumIndexes() { return mCalculatedSectionInfo[SECTIONINFO_PAGELIST][SECTIONINFO_NUMINDEXES]; }

   /** get the section index (used to interact with the calculatedSectionInfo array) from the specified sectionID */
   protected static int sectionID2Index(char aSectionID) {
      switch (aSectionID) {
         case SECTIONID_STRING:
            return SECTIONINFO_STRING;
         case SECTIONID_PAGE:
            return SECTIONINFO_PAGE;
         case SECTIONID_PAGELIST:
            return SECTIONINFO_PAGELIST;
         case SECTIONID_ATTRIBUTE:
            return SECTIONINFO_ATTRIBUTE;
         case SECTIONID_REFERENCE:
            return SECTIONINFO_REFERENCE;
         default:
            // -1 marks an unknown ID; calculateSectionInfo rejects the stream when it sees it.
            return -1;
      }
   }
   //// End section accessors /////////////////////////////////////////////////////////////////
   //-----------------------------------------------------------------------------------------

   protected static boolean sectionHasIndex(char aSection) { return aSection == SECTIONID_PAGE || aSection == SECTIONID_PAGELIST || aSection == SECTIONID_STRING; }

   /** tablify array mCalculatedSectionInfo */
   protected void calculateSectionInfo() throws BadStreamDataException {
	  int streamOffset = 4;
	  // The entry count at offset 4 is negative when the stream carries attached messages; the
	  // sign is recorded and the count is made positive. For example, -5 means five sections plus
	  // messages.
	  int numSections = ByteArrayUtil.getInt(mByteStream, streamOffset);
	  if (numSections < 0) { //this stream has attached messages
		  hasMessages = true;
	  }
	  numSections = Math.abs(numSections);
	  streamOffset += 4;

	  // The header is the first 8 bytes plus 5 bytes per section table entry (1-byte ID and 4-byte
	  // offset). For five sections that is 8 + 25 = 33 bytes, and each section's size is added
	  // below.
	  mBytesInUse = streamOffset + (numSections * SIZE_OF_SECTIONENTRY);

	  for (int i = 0; i < numSections; i++) {
		 char sectID = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
		 streamOffset++;

		 int sectOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
		 streamOffset += 4;

		 int sectIndex = sectionID2Index(sectID);
		 // Any ID other than S, P, A, R or L stops parsing, including the blank ID used for
		 // deleted sections.
		 if (sectIndex == -1) throw new BadStreamDataException("Encountered invalid section ID \"" + sectID + "\" in storage stream", null);
		 mCalculatedSectionInfo[sectIndex][SECTIONINFO_BEGINOFFSET] = sectOffset;

		 int sectSize = ByteArrayUtil.getInt(mByteStream, sectOffset);
		 // The end offset is inclusive: a section at 100 with a size of 20 ends at 119.
		 mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENDOFFSET] = sectOffset + sectSize - 1;
		 mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES] = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);

		 if (sectionHasIndex(sectID)) {
			 // Indexed sections hold a 4-byte size, a 4-byte count and then 4 bytes per index
			 // before the entries. For example, a section at 200 with 3 indexes has its entries at
			 // 200 + 8 + 12 = 220.
			 mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENTRIESOFFSET] = sectOffset + 8 + (mCalculatedSectionInfo[sectIndex][SECTIONINFO_NUMINDEXES] * 4);
		 } else {
			 // does not have an index (ex: Reference Section)
			 mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENTRIESOFFSET] = sectOffset + 8;
		 }

		 mBytesInUse += sectSize;
	  }

	  // calculate offset to next section
	  for (int sectIndex = 0; sectIndex < SECTIONINFO_NUMSECTIONS; sectIndex++) {
		 // for-statement will find a section beginning greater than currently indexed OR no section found, thus return end
		 int nextSectOffset = mByteStream.length - 1;
		 for (int testIndex = 0; testIndex < SECTIONINFO_NUMSECTIONS; testIndex++) {
			// Sections missing from the table keep a begin offset of 0, which is never past any
			// end, so they are never picked as the next section.
			if (sectIndex != testIndex && mCalculatedSectionInfo[testIndex][SECTIONINFO_BEGINOFFSET] < nextSectOffset 
				  && mCalculatedSectionInfo[testIndex][SECTIONINFO_BEGINOFFSET] > mCalculatedSectionInfo[sectIndex][SECTIONINFO_ENDOFFSET]) {
			   nextSectOffset = mCalculatedSectionInfo[testIndex][SECTIONINFO_BEGINOFFSET];
			}
		 }
		 mCalculatedSectionInfo[sectIndex][SECTIONINFO_NEXTSECTIONOFFSET] = nextSectOffset;
	  }
   }

   /** Does a binary search on the hashed reference in the index starting at aIndexOffset
    * @param aReference    The reference to search on
    * @param aIndexOffset  The offset to begin the search
    * @param aNumIndexes   The number of indexes in the array
    * @param aIndexSize    The size of each entry in the index
    * @param aSearchForInsert  Whether to search for insertion point
    */
   protected int binarySearchOnHashedReference(String aReference, int aIndexOffset, int aNumIndexes, int aIndexSize, boolean aSearchForInsert) throws BadStreamDataException {
      // With an empty index there is nothing to compare, so an insert goes at the start of the
      // index and a lookup fails.
      if (aNumIndexes == 0) return aSearchForInsert ? aIndexOffset : -1;

      byte [] hashCode = hash(aReference, false, getEnvAdapter());
      int currentIndex;
      int currentOffset;
      boolean foundIndex = false;
      boolean needToCheckChaining = false;   

      // binary search for the hash of aReference
      try {
         int top = aNumIndexes - 1;
         int bottom = 0;
         // Index entries are aIndexSize bytes apart and each starts with an 8-byte hash. For page
         // property entries the 4-byte name string index follows the hash, so the matching string
         // can be checked.
         currentIndex = top / 2;
         for (;;)
         {
            currentOffset = aIndexOffset + (currentIndex * aIndexSize);
            // ByteArrayUtil.compare orders the whole 8 bytes, and the index must be sorted in that
            // same order or the search will skip entries.
            int compare = ByteArrayUtil.compare(hashCode, 0, mByteStream, currentOffset, HASHCODE_LENGTH);
            if (compare == 0)
            {
               // found hash
               int stringIndex = ByteArrayUtil.getInt(mByteStream, currentOffset + HASHCODE_LENGTH);
               int stringOffset = getStringOffset(stringIndex);
               // A string offset of -1 marks a freed string slot, and such a slot can never match
               // a reference.
               if (stringOffset != -1 && isEqualToLengthEncodedByteArray(aReference, mByteStream, stringOffset)){
                  foundIndex = true;   
               } else {
                  // hash collision: neighbouring entries with the same hash must be checked
                  needToCheckChaining = true;      
               }
               break;
            }
            boolean done = false;

            if (compare < 0) 
            {
               if (currentIndex == bottom)
                  done = true;
               else {
                  top = currentIndex - 1;
               }
            }
            else 
            {
               if (currentIndex == top)
                  done = true;
               else
                  bottom = currentIndex + 1;
            }

            if (!done)
            {
               int newIndex = bottom + ((top - bottom) / 2);
               // If the narrowed range leaves the probe where it was, the search has converged.
               // For example, with bottom=2 and top=3 after probing 2, the new probe is also 2,
               // and the loop would otherwise repeat forever.
               done = newIndex == currentIndex;
               currentIndex = newIndex;
            }

            // if done, then have found insertion point or item
            if (done)
            {
               if (aSearchForInsert)
               {
                  // A key greater than the final probe is inserted after it; otherwise it goes at
                  // the probe's position and shifts that entry up.
                  if (compare > 0)
                     return currentOffset + aIndexSize;
                  else
                     return currentOffset;
               }
               break;
            }
         }

         // Equal hashes sit next to each other in the sorted index. The binary search may land
         // anywhere inside a run of equal hashes, so the scan goes forward from the hit and then
         // backward until the hash changes.
         if (needToCheckChaining) {
            int chainIndex = currentIndex;
            ++currentIndex;
            while (currentIndex < aNumIndexes) {
               currentOffset = aIndexOffset + (currentIndex * aIndexSize);
               int compare = ByteArrayUtil.compare(hashCode, 0, mByteStream, currentOffset, HASHCODE_LENGTH);
               if (compare == 0)
               {
                  // found hash
                  int stringIndex = ByteArrayUtil.getInt(mByteStream, currentOffset + HASHCODE_LENGTH);
                  int stringOffset = getStringOffset(stringIndex);
                  if (stringOffset != -1 && isEqualToLengthEncodedByteArray(aReference, mByteStream, stringOffset)){
                     foundIndex = true;   
                     break;
                  }
               } else
                  // entry doesn't match, so stop looking forward
                  break;
               // reference chaining, so can't stop yet!
               ++currentIndex;
            }

            // not found among following entries, so check the prior ones
            if (!foundIndex) {
               // check prior entries
               currentIndex = chainIndex - 1;
               while (currentIndex >= 0) {
                  currentOffset = aIndexOffset + (currentIndex * aIndexSize);
                  int compare = ByteArrayUtil.compare(hashCode, 0, mByteStream, currentOffset, HASHCODE_LENGTH);
                  if (compare == 0)
                  {
                     // found hash
                     int stringIndex = ByteArrayUtil.getInt(mByteStream, currentOffset + HASHCODE_LENGTH);
                     int stringOffset = getStringOffset(stringIndex);
                     if (stringOffset != -1 && isEqualToLengthEncodedByteArray(aReference, mByteStream, stringOffset)){
                        foundIndex = true;   
                        break;
                     }
                     --currentIndex;
                  } else {
                     // entry doesn't match, so exit loop
                     currentOffset += aIndexSize;
                     break;
                  }
               }
            }
         }

         // Without aSearchForInsert a miss returns -1. With it, a miss returns currentOffset,
         // which is the insertion point or the edge of the hash run.
         if (!foundIndex && !aSearchForInsert) {
            // didn't find and not searching for insert point, so return -1
            return -1;
         } else {
            // return offset
            return currentOffset;
         }
      } finally {
         // The release must match how hash() produced the array: it is acquired from the adapter
         // only when gUseHashcodeByteArray is false, and cached arrays must never be released. If
         // the flag changes between hash() and this point, the two no longer match.
         if (!gUseHashcodeByteArray) {
            getEnvAdapter().release(hashCode);
         }
      }
   }

   /** get string at index */
   public String getStringUsingIndex(int aIndex) throws BadStreamDataException {
      return getStringUsingIndex(aIndex, false);
   }

   protected String getStringUsingIndex(int aIndex, boolean aAddToStringPool) throws BadStreamDataException {
      if (aIndex == -1) return null;

      int offset = getStringOffset(aIndex);
      if (offset < 0) return null;

      return lengthEncodedByteArrayToString(mByteStream, offset, aAddToStringPool);
   }

   public int getStringLength(int aIndex) throws BadStreamDataException {
      if (aIndex == -1) return 0;

      int offset = getStringOffset(aIndex);
      if (offset < 0) return 0;

      // The length prefix counts bytes and is negative for binary entries, so its absolute value
      // divided by 2 gives UTF-16 characters. For example, -10 gives 5.
      return java.lang.Math.abs(ByteArrayUtil.getInt(mByteStream, offset)) / 2;
   }

   /** determine if string at index is a binary string */
   public boolean isStringBinary(int aIndex) throws BadStreamDataException {
      if (aIndex == -1) throw new IllegalArgumentException("aIndex " + this.getClass().getName() + "isStringBinary(int) cannot use -1 as index");

      int offset = getStringOffset(aIndex);
      if (offset < 0) return false;

      // A negative length prefix marks a binary (Java object) entry rather than text.
      return ByteArrayUtil.getInt(mByteStream, offset) < 0;
   }

   /** retrieve object value as input stream */
   public InputStream getObjectValueInputStream(int aIndex) throws BadStreamDataException {
      if (aIndex == -1) return null;

      int offset = getStringOffset(aIndex);
      if (offset == -1) return null;

      return lengthEncodedByteArrayToInputStream(mByteStream, offset);
   }

   /** get the section ID of the property at the specified offset */
   public char getPropertySectionID(int aPropertyEntryOffset) throws BadStreamDataException {
      if (aPropertyEntryOffset == -1) throw new IllegalArgumentException("aPropertyEntryOffset " + this.getClass().getName() + "getPropertySectionID(int) cannot use -1 as offset");

      int attrOffset = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
      return getAttributeSectionID(attrOffset);
   }

   /** get the property name at the specified offset */
   public String getPropertyName(int aPropertyEntryOffset) throws BadStreamDataException {
      int nameIndex = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_NAME);
      return getStringUsingIndex(nameIndex, true);
   }
   
   private boolean checkedStreamForReferenceProperties = false;
   private boolean containsReferenceProperties;
   
   /**
    * The result is computed once and reused, even if a later call passes different hashes or the
    * stream changes.
    */
   public boolean containsAnyPropertyNameByHash(byte[][] seekHashes) throws BadStreamDataException {
	   if (!checkedStreamForReferenceProperties) {
		   // the stream is scanned only once; the result is cached
		   containsReferenceProperties = containsReferenceProperties(seekHashes);
		   checkedStreamForReferenceProperties = true;
	   }
	   return containsReferenceProperties;
   }
   
   /** returns whether the current stream has any of the properties in the list.
    * Used to quickly know if we need to go down reference properties for events.*/
   public boolean containsReferenceProperties(byte[][] seekHashes) throws BadStreamDataException {
      int numSections = getNumOfSections();
      
      // If the section table has no page section, this stays -1 and the reads below start at
      // offset 3.
      int pageSectOffset = -1;
      
      int streamOffset = 8;
      for (int i = 0; i < numSections; i++) {
         char sectID = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
         streamOffset++;
            
         int sectOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
         streamOffset += 4;

         if (sectID == SECTIONID_PAGE) {
            pageSectOffset = sectOffset;
            break;
         }
      }
      
      streamOffset = pageSectOffset;
      streamOffset += 4;  // offset for number of entries in this (page) section
      
      int numPages = ByteArrayUtil.getInt(mByteStream, streamOffset);
            
      for (int i = 0; i < numPages; i++) {
         int pageEntryOffset = getPageEntryOffset(i);
         // Page index entries below -1 are deleted pages whose offset is stored negated; these
         // hold no properties to scan. An entry of -1 is an empty slot and is skipped as well.
         if (pageEntryOffset < -1) {
             pageEntryOffset = Math.abs(pageEntryOffset);
         } else if (pageEntryOffset >= 0) {
            // Skips the 9-byte page header: a 1-byte status, a 4-byte messages index and a 4-byte
            // entry count.
            streamOffset = getPageOffset(i);
            streamOffset++;  // move past PageStatus
            streamOffset += 4; // move past PageMessages offset
            int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += 4; // size of offset
            for (int j = 0; j < numEntries; j++) {
               // linear search of the property hashes on this page
               for (int seekHashIndex = 0; seekHashIndex < seekHashes.length; seekHashIndex++) {
                  // Each property entry begins with its 8-byte name hash, so comparing at the
                  // entry start checks the name without decoding any string.
                  if (ByteArrayUtil.compare(mByteStream, streamOffset, seekHashes[seekHashIndex], 0, HASHCODE_LENGTH) == 0) {
                     return true;                     
                  }
               }
               // Deleted entries are still scanned, so a hash found in a deleted slot also yields
               // true.
               streamOffset += SIZE_OF_PROPERTYENTRY;
            }
         }
      }
      return false;
   }
   private int getNumOfSections() throws BadStreamDataException {
      int numSections = ByteArrayUtil.getInt(mByteStream, 4);
      numSections = Math.abs(numSections);
      return numSections;
   }

   /** get the mode from the property attribute at the specified offset */
   public char getPropertyMode(int aPropertyEntryOffset) throws BadStreamDataException
   {
      // Offsets of -1 or below, and a missing attribute entry, give MODE_UNKNOWN rather than an
      // exception.
      if (aPropertyEntryOffset <= -1) return MODE_UNKNOWN;
      /*** retrieve the attribute entry offset from the property entry */
      int aEntryOffset = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
      if (aEntryOffset <= -1) return MODE_UNKNOWN;
      /*** retrieve the attribute string index from the attribute section */
      int stringIndex = ByteArrayUtil.getInt(mByteStream, getAttributeOffset(aEntryOffset) + 1);
      if (stringIndex < 0) return MODE_UNKNOWN; // couldn't find mode

      /*** retrive the attribute string using its stringoffset */
      int offset = getStringOffset(stringIndex);
      // The mode is read straight from the string bytes: 4 bytes of length prefix, then 6 more
      // bytes, which is UTF-16 character 3 of the attribute string. This matches the "@Z" + 3
      // position only when "@Z" starts the string.
      return ByteArrayUtil.getChar(mByteStream, offset + LENGTH_OF_STRING_IN_STRING_SECTION + POSITION_OF_MODE);
   }

   public char getPropertyType(int aPropertyEntryOffset) throws BadStreamDataException {
      int attrIndex = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
      String attr = getAttributeString(attrIndex);
      return getTypeFromAttribute(attr);
   }

   public String getPropertyMessages(int aPropertyEntryOffset) throws BadStreamDataException {
      int msgsIndex = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_MESSAGES);
      return getStringUsingIndex(msgsIndex);
   }

   public String getPropertyAttributeString(int aPropertyEntryOffset) throws BadStreamDataException {
      int attrOffset = getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_ATTRIBUTE);
      return getAttributeString(attrOffset);
   }

   /** get the value field index from the specified property entry */
   public int getPropertyFieldIndex(int aPropertyOffset, char aFieldCode) throws BadStreamDataException {
      if (aPropertyOffset == -1) {
         throw new IllegalArgumentException("trying to get field value for nonexistant property");
      }

      int fieldOffset;
      switch (aFieldCode) {
         case PROPFIELD_NAME:
            fieldOffset = OFFSET_PROPENTRY_NAME;
            break;
         case PROPFIELD_VALUE:
            fieldOffset = OFFSET_PROPENTRY_VALUE;
            break;
         case PROPFIELD_MESSAGES:
            fieldOffset = OFFSET_PROPENTRY_MESSAGES;
            break;
         case PROPFIELD_ATTRIBUTE:
            fieldOffset = OFFSET_PROPENTRY_ATTRIBUTE;
            break;
         default:
            throw new IllegalArgumentException("unknown field code: " + aFieldCode);
      }

      return ByteArrayUtil.getInt(mByteStream, aPropertyOffset + fieldOffset);
   }

   /** shortcut to getPropertyFieldIndex(PROPFIELDS_VALUE) */
   public int getPropertyValueIndex(int aPropertyEntryOffset) throws BadStreamDataException {
      return getPropertyFieldIndex(aPropertyEntryOffset, PROPFIELD_VALUE);
   }

   /** get the value offset of the property at the specified offset */
   public int getPropertyValueOffset(int aPropertyEntryOffset) throws BadStreamDataException {
      // The value index is read from a different section depending on the attribute's section ID.
      // Attribute and reference IDs give -1.
      char propValueSection = getPropertySectionID(aPropertyEntryOffset);
      int valueIndex = getPropertyValueIndex(aPropertyEntryOffset);

      if (valueIndex == -1) return -1; // no value

      int valueOffset;
      switch (propValueSection) {
         case SECTIONID_PAGE:
            valueOffset = getPageOffset(valueIndex);
            break;
         case SECTIONID_STRING:
            valueOffset = getStringOffset(valueIndex);
            break;
         case SECTIONID_PAGELIST:
            valueOffset = getPageListOffset(valueIndex);
            break;
         default:
            valueOffset = -1;
            break;
      }

      return valueOffset;
   }

   /*** @return the given page offset */
   public int getPageOffset(int aIndex) throws BadStreamDataException {
      int entryOffset = getPageEntryOffset(aIndex);
      // Negative index entries, whether -1 for empty or below -1 for deleted, both mean the page
      // has no readable data here.
      if (entryOffset < 0) return -1;

      return getPageSectionEntriesOffset() + entryOffset;
   }

   protected int getPageEntryOffset(int aIndex) throws BadStreamDataException {
      int numIndexes = getPageSectionNumIndexes();
      // The upper bound is checked before the negative case, so any negative index returns -1
      // while an index at or past the count throws.
      if (aIndex >= numIndexes) {
         throw new BadStreamDataException("attempt to retrieve page at index " + aIndex + " when list contains only " + numIndexes, null);
      }
      if (aIndex < 0) return -1;

      /*** retrieve the entry offset from the page section index */
      return ByteArrayUtil.getInt(mByteStream, getPageSectionOffset() + 8 + (aIndex * 4));
   }

   protected int getAttributeOffset(int aEntryOffset) {
      // Attribute offsets count from the first entry, past the section's 8-byte size and count
      // header.
      return getAttributeSectionOffset() + 8 + aEntryOffset;
   }

   public char getAttributeSectionID(int aEntryOffset) {
      return (char) ByteArrayUtil.getByte(mByteStream, getAttributeOffset(aEntryOffset));
   }

   public String getAttributeString(int aEntryOffset) throws BadStreamDataException {
      // A property with no attribute entry gives an empty string rather than null.
      if (aEntryOffset == -1) return ""; // no attributes
      return getStringUsingOffsetToIndex(getAttributeOffset(aEntryOffset) + 1, true);
   }

   public int getPageListOffset(int aIndex) throws BadStreamDataException {
      int entryOffset = getPageListOffsetFromEntries(aIndex);
      if (entryOffset < 0) return -1;

      return getPageListSectionEntriesOffset() + entryOffset;
   }

   protected int getPageListOffsetFromEntries(int aIndex) throws BadStreamDataException {
      if (aIndex == -1) return -1;

      int numIndexes = getPageListSectionNumIndexes();
      if (aIndex >= numIndexes) {
         throw new BadStreamDataException("attempt to retrieve page list at index " + aIndex + " when index list contains only " + numIndexes, null);
      }

      return ByteArrayUtil.getInt(mByteStream, getPageListSectionOffset() + 8 + (aIndex * 4));
   }

   /** get length-encode byte array at specified index (i.e. string at specified index) */
   public int getStringOffset(int aIndex) throws BadStreamDataException {
      if (aIndex < 0) return -1;

      int entryOffset = getStringOffsetFromEntries(aIndex);
      if (entryOffset < 0) return -1;

      return getStringSectionEntriesOffset() + entryOffset;
   }

   protected int getStringOffsetFromEntries(int aIndex) throws BadStreamDataException {
      if (aIndex < 0) throw new IllegalArgumentException("aIndex " + this.getClass().getName() + " getStringSectionOffset(int) index cannot be negative");

      int numIndexes = getStringSectionNumIndexes();
      if (aIndex >= numIndexes) {
         throw new BadStreamDataException("attempt to retrieve string at index " + aIndex + " when list contains only " + numIndexes, null);
      }

      return ByteArrayUtil.getInt(mByteStream, getStringIndexOffset(aIndex));
   }

   /** convenience method to return the byte stream offset to the String with the given index */
   protected int getStringIndexOffset(int aIndex) {
      return getStringSectionOffset() + 8 + (aIndex * 4);
   }

   public String getStringUsingOffsetToIndex(int aOffsetToIndex) throws BadStreamDataException {
      return getStringUsingOffsetToIndex(aOffsetToIndex, false);
   }

   String getStringUsingOffsetToIndex(int aOffsetToIndex, boolean aAddToStringPool) throws BadStreamDataException {
      int stringIndex = ByteArrayUtil.getInt(mByteStream, aOffsetToIndex);
      // A negative or freed string index gives an empty string here, whereas getStringUsingIndex
      // gives null.
      if (stringIndex < 0) return "";
      int offset = getStringOffset(stringIndex);
      if (offset < 0) return "";
      return lengthEncodedByteArrayToString(mByteStream, offset, aAddToStringPool);
   }

   public int getPageListSize(int aOffsetToList) throws BadStreamDataException {
      if (aOffsetToList < 0) return 0; // empty
      return ByteArrayUtil.getInt(mByteStream, aOffsetToList);
   }

   public int getNumPropEntries(int aPageIndex) throws BadStreamDataException{
      int pageOffset = getPageOffset(aPageIndex);
      if (pageOffset<0) return 0; // page is empty
      // The property entry count is 5 bytes into the page header, after the status byte and the
      // 4-byte messages index.
      return ByteArrayUtil.getInt(mByteStream, pageOffset + 5);
   }

   public int getNumProperties(int aPageIndex) throws BadStreamDataException{
      if (aPageIndex == -1) return 0;
      int numProps = 0;
      int numPropEntries = getNumPropEntries(aPageIndex);
      int propOffset = getFirstPropertyEntryOffset(aPageIndex);
      for (int i = 0; i < numPropEntries; i++) {
         // if attr offset not -1, then property is actually set
         if (!isDeletedPropertyEntry(propOffset)) ++numProps;
         propOffset += SIZE_OF_PROPERTYENTRY;
      }
      return numProps;
   }

   public boolean isDeletedPropertyEntry(int aPropOffset) throws BadStreamDataException {
      // A property whose attribute field is -1 is treated as deleted, but its slot still counts in
      // the page's entry count.
      return getPropertyFieldIndex(aPropOffset, PROPFIELD_ATTRIBUTE) == -1;
   }

   public String getPageMessages(int aPageIndex) throws BadStreamDataException {
      return getStringUsingIndex(getPageMessagesIndex(aPageIndex));
   }

   protected int getPageMessagesIndex(int aPageIndex) throws BadStreamDataException {
      int pageOffset = getPageOffset(aPageIndex);
      if (pageOffset < 0) return -1;
      // The page messages string index follows the 1-byte status.
      return ByteArrayUtil.getInt(mByteStream, pageOffset + 1);
   }

   /** get the offset to the entry at the specified index */
   public int getPageListEntryOffset(int aOffsetToList, int aListIndex) throws BadStreamDataException {
      if (aOffsetToList < 0) throw new BadStreamDataException("encountered deleted entry during page list entry lookup; list index: " + aListIndex + "\n" + this.toString(), null);

      int numEntries = getPageListSize(aOffsetToList);

      // An index past the end gives -1. Negative indexes are not checked and give offsets before
      // the first entry.
      if (aListIndex >= numEntries) return -1;

      // + 4 to read past list size
      return aOffsetToList + 4 + aListIndex * 8;
   }

   /** get value index of the offset for the specified list entry */
   public int getListEntryValueIndex(int aOffsetToEntry) throws BadStreamDataException {
      if (aOffsetToEntry < 0) return -1;

      return ByteArrayUtil.getInt(mByteStream, aOffsetToEntry);
   }

   /** get messages index of the offset for the specified list entry */
   protected int getListEntryMessagesIndex(int aOffsetToEntry) throws BadStreamDataException {
      if (aOffsetToEntry < 0) return -1;

      return ByteArrayUtil.getInt(mByteStream, aOffsetToEntry + 4);
   }

   /** get the messages of the entry at specified list offset, specified index */
   public String getPageListEntryMessages(int aOffsetToEntry) throws BadStreamDataException {
      int stringIndex = getListEntryMessagesIndex(aOffsetToEntry);
      return getStringUsingIndex(stringIndex);
   }

   /** get the offset to the entry at the specified index
    * @param aListIndex pass in -1 for last entry index
    */
   public int getStringListEntryOffset(int aOffsetToList, int aListIndex) throws BadStreamDataException {
      if (aOffsetToList < 0) throw new BadStreamDataException("encountered deleted entry during string list entry lookup; list index: " + aListIndex + "\n" + this.toString(), null);

      // A string list holds a 4-byte length prefix and then a 4-byte entry count, so the count is
      // at offset + 4 and the entries start at + 8.
      int numEntries = ByteArrayUtil.getInt(mByteStream, aOffsetToList + 4);

      // -1 selects the last entry; on an empty list that gives index -1 and an offset of list + 0.
      if (aListIndex == -1) 
         aListIndex = numEntries - 1; // get last entry
      else if (aListIndex >= numEntries) 
         return -1;

      // + 4 to read past list size + 4 to read past num entries 
      return aOffsetToList + 8 + aListIndex * 8;
   }

   /** get the messages of the entry at specified list offset, specified index */
   public String getStringListEntryMessages(int aOffsetToEntry) throws BadStreamDataException {
      int msgOffset = getListEntryMessagesIndex(aOffsetToEntry);
      return getStringUsingIndex(msgOffset);
   }

   public int getStringListSize(int aOffsetToList) throws BadStreamDataException {
      if (aOffsetToList < 0) return 0; // empty
      return ByteArrayUtil.getInt(mByteStream, aOffsetToList + 4);
   }

   //-----------------------------------------------------------------------------------------

   /** compare a String with the length-encoded byte array at the given offset */
   private static boolean isEqualToLengthEncodedByteArray(String aString, byte[] aByteArray, int aOffset) throws BadStreamDataException {
      // Binary entries have negative lengths, so they never equal a string's length and never
      // match here.
      int strLen = ByteArrayUtil.getInt(aByteArray, aOffset) / 2;
      if (strLen != aString.length()) return false;
      return ByteArrayUtil.compareWithString(aByteArray, aOffset + LENGTH_OF_STRING_IN_STRING_SECTION, aString) == 0;
   }

   /** return length-encoded byte array as Unicode String */
   private String lengthEncodedByteArrayToString(byte[] aByteArray, int aOffset, boolean aAddToStringPool) throws BadStreamDataException {
      // The stored length is in bytes; half of it is the UTF-16 character count passed to
      // getStringUTF16.
      int strLen = ByteArrayUtil.getInt(aByteArray, aOffset) / 2;

      if (strLen < 0)
         throw new BadStreamDataException("attempted to get string value from binary string entry.  offset: " + aOffset + "  length: " + strLen, null);

      return ByteArrayUtil.getStringUTF16(aByteArray, aOffset + LENGTH_OF_STRING_IN_STRING_SECTION, strLen, aAddToStringPool, mEnvAdapter);
   }

   private static InputStream lengthEncodedByteArrayToInputStream(byte[] aByteArray, int aOffset) throws BadStreamDataException {
      int length = ByteArrayUtil.getInt(aByteArray, aOffset);
      // A zero length passes this check and gives an empty stream.
      if (length > 0) throw new BadStreamDataException("attempted to get java object value from normal string entry", null);
      // binary entries store their length negated
      length = -length;
      InputStream inputStream = new ByteArrayInputStream(aByteArray, aOffset + LENGTH_OF_STRING_IN_STRING_SECTION, length);
      return inputStream;
   }

   /** get the a byteArray with the actual length of the stream */
   public byte[] getByteArray() {
      // Returns the backing array itself when it already has the stream length, so callers share
      // it.
      if (mByteStream.length == mLength) {
         // no need to create a "new" byte array
         return mByteStream;
      }

      // trim the backing array to the stream length
      byte[] newArray = new byte[mLength];
      System.arraycopy(mByteStream, 0, newArray, 0, mLength); // copy old array into new array
      // The old array is given back to the adapter, so any reference to it obtained earlier from
      // getByteStream must not be used afterwards.
      mEnvAdapter.release(mByteStream);
      mByteStream = newArray;
      return mByteStream;
   }

   //----------------------------------------------------------------------------
   //// To String ///////////////////////////////////////////////////////////
   //----------------------------------------------------------------------------
   private void getPropertiesForToString(int aPageIndex, String aPropPrefix, HashMap aPropertyMap) throws BadStreamDataException {

	  if (getPageOffset(aPageIndex) == -1) return;

	  int numProperties = getNumPropEntries( aPageIndex);
	  int propOffset = getFirstPropertyEntryOffset( aPageIndex);

	  StringBuffer propBuff = null;

	  for (int i = 0; i < numProperties; i++) {

		 StringBuffer nameBuff = mEnvAdapter.acquireStringBuffer(256);
		 String name = getPropertyName( propOffset);
		 if (aPropPrefix != null) {
			nameBuff.append(aPropPrefix);
		 }
		 nameBuff.append('.').append(name==null?"<empty>":name);

		 // The buffer is turned into a String and returned to the adapter, so it must not be
		 // appended to after this.
		 name = mEnvAdapter.release(nameBuff);

		 propBuff = mEnvAdapter.acquireStringBuffer(256);

		 int attrIndex = getPropertyFieldIndex( propOffset, PROPFIELD_ATTRIBUTE);
		 if (attrIndex != -1)
		 {
			String attr = getPropertyAttributeString( propOffset);
			propBuff.append('(').append(attr).append(')');

			char mode = getPropertyMode( propOffset);
			// Only string and string-list values are printed; other modes show just their
			// attributes.
			if (mode == MODE_STRING || mode == MODE_UNKNOWN) {
			   String value;
			   if (mode == MODE_UNKNOWN) {
				  value = "<unknown mode prevents value display>";
			   } else {
				  value = getStringUsingIndex( getPropertyValueIndex( propOffset));
				  if (value == null) value = "<null>";
			   }

			   propBuff.append(' ').append(value);

			   // extract messages
			   String msgs = getStringUsingIndex( getPropertyFieldIndex( propOffset, PROPFIELD_MESSAGES));
			   if (msgs != null) {
				  // The regex replacement "\\\\n" writes a backslash and an n, keeping each
				  // property on one output line.
				  msgs = msgs.replaceAll("\n", "\\\\n");
				  propBuff.append(" [").append(msgs).append(']');
			   }

			} else if (mode == MODE_STRING_LIST) {
			   propBuff.append(' ');
			   int listIndex = getPropertyValueIndex( propOffset);
			   if (listIndex == -1) {
				  propBuff.append("<empty list>");
			   } else {
				  int listOffset = getStringOffset( listIndex);
				  if (listOffset >= 0) {
					 int numListProperties = getStringListSize( listOffset);
					 int j;
					 for (j = 0; j < numListProperties; j++) {
						int listEntryOffset = getStringListEntryOffset( listOffset, j);
						int elemStringValueIndex = getListEntryValueIndex( listEntryOffset);
						String value = getStringUsingIndex( elemStringValueIndex);
						if (value == null) value = "<null>";

						if (j > 0) propBuff.append(" | ");
						propBuff.append(value);

						int elemStringMessageIndex = getListEntryMessagesIndex( listEntryOffset);
						String msgs = getStringUsingIndex( elemStringMessageIndex);
						if (msgs != null) {
						   // flatten multi-line messages onto one line
						   msgs = msgs.replace('\n', '\\');
						   propBuff.append(" [").append(msgs).append(']');
						}
					 }
				  }
			   }
			}

			aPropertyMap.put(name, mEnvAdapter.release(propBuff));
		 }
		 propOffset += SIZE_OF_PROPERTYENTRY;
	  }
   }

   @Override
   public String toString() {
	  try {
		 HashMap propertyMap = new HashMap();

		 // Page 0 uses an empty prefix, so its names come out as ".name"; pages reached through
		 // references are prefixed with their reference text.
		 getPropertiesForToString(0, "", propertyMap);

		 // process references
         
		 int streamOffset = getReferenceSectionOffset();

		 streamOffset += 4;

		 int numRefs = ByteArrayUtil.getInt(mByteStream, streamOffset);
		 streamOffset += 4;

		 for (int i = 0; i < numRefs; i++) {
			// Skips each reference entry's hash; only the string index and page index are needed
			// here.
			streamOffset += HASHCODE_LENGTH;

			int refIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;

			int pageIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
			streamOffset += 4;

			String ref = getStringUsingIndex(refIndex);
			getPropertiesForToString(pageIndex, ref, propertyMap);
		 }

		 return sortAndAssemblePropertiesForToString(propertyMap);

	  } catch (BadStreamDataException ex) {
		 // A malformed stream produces a marker string instead of an exception, because toString
		 // cannot throw checked exceptions.
		 return "INVALID STREAM: "+ex.getMessage();
	  }
   }

   private String sortAndAssemblePropertiesForToString(HashMap aPropertyMap) {
      // sort property names with the default locale's collator
      TreeMap tm = new TreeMap(Collator.getInstance());

      tm.putAll(aPropertyMap);

      Iterator iter = tm.entrySet().iterator();


      StringBuffer buff = mEnvAdapter.acquireStringBuffer(mLength);

      while (iter.hasNext()) {

         Map.Entry entry = (Map.Entry)iter.next();
         buff.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');

      }

      return mEnvAdapter.release(buff);
   }

   //----------------------------------------------------------------------------
   //// To String END //////////////////////////////////////////////////////
   //----------------------------------------------------------------------------

   /**
    * Textual dump of entire stream.
    */
   public String dump() throws BadStreamDataException {
      return dump(false);
   }

   /**
    * Textual dump of entire stream or just string section if aStringSectionOnly.
    */
   public String dump(boolean aStringSectionOnly) throws BadStreamDataException {
      // The capacity guess of four characters per stream byte only sizes the buffer and does not
      // limit the output.
      StringBuffer buff = mEnvAdapter.acquireStringBuffer(mLength*4);

      buff.append("Total stream size: ").append(mLength).append("  Bytes in use: ").append(mBytesInUse).append("\n\n");
      buff.append("Section Table\n");

      // dump the section table
      try {
         int numSections = getNumOfSections();

         int pageSectOffset = -1;
         int attrSectOffset = -1;
         int stringSectOffset = -1;
         int refSectOffset = -1;
         int pageListSectOffset = -1;

         // LENGTH_OF_STRING_IN_STRING_SECTION is used here only as the number 4: the section count
         // sits at offset 4 and the table starts at 8.
         int streamOffset = LENGTH_OF_STRING_IN_STRING_SECTION;
         streamOffset += 4; // number of sections
         for (int i = 0; i < numSections; i++) {
            char sectID = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
            streamOffset++;

            int sectOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += 4;

            if (sectID == SECTIONID_PAGE) {
               buff.append("\tPage section offset: ");
               pageSectOffset = sectOffset;
            } else if (sectID == SECTIONID_ATTRIBUTE) {
               buff.append("\tAttribute section offset: ");
               attrSectOffset = sectOffset;
            } else if (sectID == SECTIONID_STRING) {
               buff.append("\tString section offset: ");
               stringSectOffset = sectOffset;
            } else if (sectID == SECTIONID_REFERENCE) {
               buff.append("\tReference section offset: ");
               refSectOffset = sectOffset;
            } else if (sectID == SECTIONID_PAGELIST) {
               buff.append("\tPage List section offset: ");
               pageListSectOffset = sectOffset;
            } else {
               buff.append("\tUnknown section identifier '" + sectID + "' for offset: ");
            }

            buff.append(sectOffset).append("\n");
         }

         // used to hold the string indexes that are string list values
         HashSet stringListIndexes = new HashSet();

         if (!aStringSectionOnly) {
            buff.append("\nPage Section\n");
            streamOffset = pageSectOffset;

            int sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\tSection length: ").append(sectionLength).append("\n");

            buff.append("\tOffsets relative to: ").append(getPageSectionEntriesOffset()).append("\n");

            int numPages = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\t\t\nNum page indexes: ").append(numPages).append("\n");

            for (int i = 0; i < numPages; i++) {
               int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
               streamOffset += 4;
               buff.append("\t\t").append(i).append(") ").append(indexOffset).append("\n");
            }

            for (int i = 0; i < numPages; i++) {
                int pageEntryOffset = getPageEntryOffset(i);
                
               // An entry below -1 is a deleted page: its absolute value is the entry offset and
               // its first int is the freed size. An entry of -1 prints nothing.
               if (pageEntryOffset < -1) {
                   // page has been marked as deleted, get new offset value
                 pageEntryOffset = java.lang.Math.abs(pageEntryOffset);
                 buff.append("\n\tBlank Page entry at index ").append(i).append(", offset: ").append(pageEntryOffset)
                                    .append(", size: ").append(ByteArrayUtil.getInt(mByteStream, pageEntryOffset + getPageSectionEntriesOffset())).append("\n");
               } else if (pageEntryOffset >= 0) {
            	  streamOffset = getPageOffset(i);
                  buff.append("\n\tPage at index ")
                    .append(i)
                    .append(", offset: ")
                    .append(streamOffset - getPageSectionEntriesOffset())
                    .append("\n");

                  char status = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
                  streamOffset++;

                  int pageMsgsOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                  streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;

                  int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset); // get getNumPropEntries(i)
                  streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;

                  int numProps = getNumProperties( i);
                  buff.append("\tStatus: ").append(status).append("  Page Msgs: ").append(pageMsgsOffset)
                     .append("  Num entries: ").append(numEntries)
                     .append("  Num props: ").append(numProps)
                     .append("\n");

                  if (numEntries > 0) buff.append("\t\tHash\tOffset\tName Index\tName\tValue\tMsgs\tAttr\n");

                  int undeletedPropsDisplayed = 0;
                  for (int j = 0; j < numEntries; j++) {
                     int propOffset = streamOffset;
                     String hashCode = hashToString(mByteStream, streamOffset);
                     streamOffset += HASHCODE_LENGTH;

                     int nameOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                     streamOffset += 4;

                     int valueOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                     streamOffset += 4;

                     int msgsOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                     streamOffset += 4;

                     int attrOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
                     streamOffset += 4;

                     String name = getStringUsingIndex(nameOffset);

                     // check whether this is a string list value and add its index to the stringListIndexes set
                     // this is used later when dumping the string section -- it'll tell us when to "dump" list
                     if (getPropertyMode(propOffset) == MODE_STRING_LIST) {
                        // String lists live in the string section with a negative length;
                        // recording their indexes lets the string dump print them as lists instead
                        // of as binary.
                        stringListIndexes.add(new Integer(valueOffset));
                     }

                     if (name != null) {
                        ++undeletedPropsDisplayed;
                     } else if (name == null && undeletedPropsDisplayed == numProps) {
                        buff.append("\t\t").append(hashCode).append("\t").append(propOffset)
                           .append(" <remaining ").append(numEntries - numProps).append(" slots are empty>\n");
                        break;
                     }

                     buff.append("\t\t").append(hashCode)
                        .append("\t").append(propOffset)
                        .append("\t").append(nameOffset)
                        .append("\t").append(name == null ? "<empty slot>" : name)
                        .append("\t").append(valueOffset)
                        .append("\t").append(msgsOffset)
                        .append("\t").append(attrOffset);

                     if (attrOffset == -1 && name != null) buff.append("  <deleted>");
                     buff.append("\n");
                  }
               }
            }

            buff.append("\nPage List Section\n");
            streamOffset = pageListSectOffset;

            sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\tSection length: ").append(sectionLength).append("\n");

            buff.append("\tOffsets relative to: ").append(getPageListSectionEntriesOffset()).append("\n");

            // get total number of indexes
            int numPageLists = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;

            buff.append("\tNum page list indexes: ").append(numPageLists).append("\n");

            for (int i = 0; i < numPageLists; i++) {
               int indexOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
               streamOffset += 4;

               buff.append("\t\t").append(i).append(") ").append(indexOffset).append("\n");
            }

            for (int i = 0; i < numPageLists; i++) {
               streamOffset = getPageListOffset(i);
               // getPageListOffset returns -1 for empty slots, which gives a negative difference,
               // so those lists are skipped.
               if (streamOffset - getPageListSectionEntriesOffset() >= 0)
               {
                  buff.append("\n\tPage List at index ").append(i)
                     .append(", offset: ").append(streamOffset - getPageListSectionEntriesOffset())
                     .append("\n");

                  int numEntries = ByteArrayUtil.getInt(mByteStream, streamOffset);
                  streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;

                  for (int j = 0; j < numEntries; j++) {
                     int valueIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                     streamOffset += 4;

                     int msgsIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
                     streamOffset += 4;

                     buff.append("\t\t").append(j).append(") Page index: ").append(valueIndex).append("  Msgs: ").append(msgsIndex)
                        .append("\n");
                  }
               }
            }

            buff.append("\nAttribute Section\n");
            streamOffset = attrSectOffset;

            sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\tSection length: ").append(sectionLength).append("\n");

            int numAttr = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\tNum attributes: ").append(numAttr).append("\n");

            int beginAttrs = streamOffset;
            buff.append("\tOffsets relative to: ").append(beginAttrs).append("\n");

            if (numAttr > 0) buff.append("\tOffset\tSection\tString index\n");
            for (int i = 0; i < numAttr; i++) {
               buff.append("\t").append(streamOffset - beginAttrs);

               char section = (char) ByteArrayUtil.getByte(mByteStream, streamOffset);
               streamOffset++;

               int attrStringOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
               streamOffset += 4;

               buff.append("\t").append(section).append("\t").append(attrStringOffset)
                  .append("\n");
            }
         }

         buff.append("\nString Section\n");
         streamOffset = stringSectOffset;

         int sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
         streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
         buff.append("\tSection length: ").append(sectionLength).append("\n");

         int numStrings = ByteArrayUtil.getInt(mByteStream, streamOffset);
         streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
         buff.append("\tNum entries: ").append(numStrings).append("\n");
         buff.append("\tOffsets relative to: ").append(getStringSectionEntriesOffset()).append("\n");

         if (numStrings > 0) buff.append("\t  Offset\tLength\tValue").append("\n");
         int emptyIndexStart = -1;
         for (int i = 0; i < numStrings; i++) {
            int stringOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += 4;

            // Runs of -1 index slots are folded into one "empty indexes" range line, which is
            // printed when the next used slot appears or after the loop.
            if (stringOffset == -1) {
               if (emptyIndexStart == -1)  emptyIndexStart = i;
               continue;
            } else if (emptyIndexStart != -1) {
               buff.append("\t").append(emptyIndexStart).append("-").append(i - 1).append(") <empty indexes>\n");
               emptyIndexStart = -1;
            }

            buff.append("\t").append(i).append(") ").append(stringOffset);

            String stringValue;
            int stringLength;
            // Offsets below -1 are freed strings; the absolute value still locates the old length
            // prefix.
            if (stringOffset < -1) {
               stringValue = "<unused>";
               stringLength = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + java.lang.Math.abs(stringOffset));
            } else {
               stringLength = ByteArrayUtil.getInt(mByteStream, getStringSectionEntriesOffset() + stringOffset);
               if (stringLength < 0) {
                  if (stringListIndexes.contains(new Integer(i))) { // string is actually a string list, so do special handling
                     int propOffset = getStringSectionEntriesOffset() + stringOffset;
                     int numListProperties =  getStringListSize( propOffset);
                     StringBuffer propBuff = mEnvAdapter.acquireStringBuffer(256);
                     propBuff.append("<list of ").append( numListProperties).append(">");
                     for (int j = 0; j < numListProperties; j++) {
                        int listEntryOffset = getStringListEntryOffset( propOffset, j);
                        int elemStringValueIndex = getListEntryValueIndex( listEntryOffset);
                        String value = getStringUsingIndex( elemStringValueIndex);
                        if (value == null) value = "<null>";

                        if (j > 0) propBuff.append(" | ");
                        propBuff.append(value);

                        int elemStringMessageIndex = getListEntryMessagesIndex( listEntryOffset);
                        String msgs = getStringUsingIndex( elemStringMessageIndex);
                        if (msgs != null) {
                           // flatten multi-line messages onto one line
                           msgs = msgs.replace('\n', '\\');
                           propBuff.append(" [").append(msgs).append(']');
                        }
                     }
                     stringValue = mEnvAdapter.release(propBuff);
                  } else {
                     stringValue = "<binary>";
                  }
                  stringLength = -stringLength; // convert to true length
               } else {
                  stringValue = ByteArrayUtil.getStringUTF16(mByteStream, getStringSectionEntriesOffset() + stringOffset + 4, stringLength / 2, mEnvAdapter);
                  int lengthInChars = stringLength / 2;
                  // Long strings are cut to 256 characters to keep the dump readable.
                  if (lengthInChars > 256) {
                     stringValue = stringValue.substring(0, 256) + "<truncated from length " + lengthInChars + ">";
                  }
               }
            }
            buff.append("\t").append(stringLength).append("\t").append(stringValue).append("\n");
         }

         if (emptyIndexStart != -1) {
            // dump empty indexes at end of list
            buff.append("\t").append(emptyIndexStart).append("-").append(numStrings - 1).append(") <empty indexes>\n");
            emptyIndexStart = -1;
         }

         if (!aStringSectionOnly) {
            buff.append("\nReference Section\n");
            streamOffset = refSectOffset;

            sectionLength = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\tSection length: ").append(sectionLength).append("\n");

            int numRefs = ByteArrayUtil.getInt(mByteStream, streamOffset);
            streamOffset += LENGTH_OF_STRING_IN_STRING_SECTION;
            buff.append("\tNum entries: ").append(numRefs).append("\n");

            if (numRefs > 0) buff.append("\tHash\tRef Index\tRef\tPage").append("\n");
            for (int i = 0; i < numRefs; i++) {
               String hashCode = hashToString(mByteStream, streamOffset);
               streamOffset += HASHCODE_LENGTH;

               int refIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
               streamOffset += 4;

               int pageIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
               streamOffset += 4;

               String ref = getStringUsingIndex(refIndex);

               buff.append("\t").append(hashCode)
                  .append("\t").append(refIndex)
                  .append("\t").append(ref)
                  .append("\t").append(pageIndex)
                  .append("\n");
            }
         }
      } catch (Exception ex) {
         buff.append("\nCaught exception " + ex.getClass().getName() + " during stream dump.");
      }
      return mEnvAdapter.release(buff);
   }
   //-----------------------------------------------------------------------------------------
   //// Methods for dealing with references  //////////////////////////////////////////////////

   /** get the offset of a property, relative to the page specified */
   public int getPropertyOffset_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference) throws BadStreamDataException, BadReferenceException {
      return getPropertyOffset_DSCOnly(aRelativePageIndex, aReferenceFromTop, aReference, true);
   }

   public int getPropertyOffset_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference, boolean aFailIfDeleted) throws BadStreamDataException, BadReferenceException {
      if (aRelativePageIndex < 0) throw new IllegalArgumentException("aRelativePageIndex " + this.getClass().getName() + " getPropertyOffset(int, String, String) cannot be negative");
      String propName = PropertyReferenceUtilities.getNameIfAtomic(aReference);
      // Single names without dots or subscripts go straight to the page lookup; everything below
      // handles dotted or subscripted references.
      if (propName != null) return getPropertyOffset(aRelativePageIndex, aReference, aFailIfDeleted);

      if (aRelativePageIndex > 0 && aReferenceFromTop == null) throw new IllegalArgumentException("aReferenceFromTop " + this.getClass().getName() + "getPropertyOffset(int, String, String) must provide reference from top level page");

      // is reference from top
      int lastPeriodPos = aReference.lastIndexOf('.');
      // A dot at position 0 means the reference is relative to the current page, so only an inner
      // dot splits it into a page path and a final property.
      if (lastPeriodPos != -1 && lastPeriodPos != 0) {
         String refToLastPage = PropertyReferenceUtilities.removeLastProperty(aReference, mEnvAdapter);
         int pageIndex = getReferencePageIndex(refToLastPage, aReferenceFromTop);
         if (pageIndex < 0) return -1;

         // .. and make the lookup with regard to the page
         return getPropertyOffset(pageIndex, PropertyReferenceUtilities.getLastProperty(aReference, false, false, getEnvAdapter()), aFailIfDeleted);
      }

      int openParenPos  = aReference.lastIndexOf('(');
      int closeParenPos = aReference.lastIndexOf(')');
      propName     = PropertyReferenceUtilities.removeSubscript(aReference, mEnvAdapter);

      if (propName.length() == 0) return -1;
      // This assumes a subscript is present: removeSubscript left a non-empty name, so the
      // parentheses are taken to exist.
      String subscript = mEnvAdapter.addStringToPool(aReference, openParenPos + 1, closeParenPos);

      int propOffset = getPropertyOffset_DSCOnly(aRelativePageIndex, aReferenceFromTop, propName, aFailIfDeleted);

      boolean useLast = false;
      if ( subscript.equalsIgnoreCase("<last>") ) useLast = true;
      // Numeric and <last> subscripts index into a list, and the caller resolves them, so the list
      // property's offset is returned unchanged.
      if ( useLast || PropertyReferenceUtilities.isIndex(subscript) ) return propOffset;
      if ( propOffset == -1 ) return -1;

      // the property value is the page holding the subscripted property
      int pageIndex = getPropertyValueIndex(propOffset);

      return getPropertyOffset(pageIndex, subscript, aFailIfDeleted);
   }

   /** get the offset of a property, relative to the page specified */
   protected int getPropertyOffset(int aRelativePageIndex, String aPropName, boolean aFailIfDeleted) throws BadStreamDataException {

      if (aRelativePageIndex == -1) return -1;

      // check if this is an Atomic name
      String propName = PropertyReferenceUtilities.getNameIfAtomic(aPropName);
      if (propName != null) {
         // property name only.. return as expected
         int pageOffset = getPageOffset(aRelativePageIndex);
         // The entry count at page offset + 5 doubles as the number of indexes, because property
         // entries form the sorted hash index themselves.
         int numIndexes = ByteArrayUtil.getInt(mByteStream, pageOffset+5);
         int propOffset = binarySearchOnHashedReference(propName, pageOffset + SIZE_OF_PAGEENTRY_HEADER, numIndexes, SIZE_OF_PROPERTYENTRY, false);
         // A property found but marked deleted (attribute -1) counts as absent only when
         // aFailIfDeleted is set.
         if (aFailIfDeleted && propOffset >= 0 && getPropertyFieldIndex(propOffset, PROPFIELD_ATTRIBUTE) == -1) {
            return -1;
         } else {
            return propOffset;
         }
      }

      // property name has at least one subscript -- remove last subscript.. lookup page, then subscript
      if (aPropName.indexOf('.', 1) >= 0) throw new BadStreamDataException("aPropName may only be a property name (with or without subscript)", null);
      propName = PropertyReferenceUtilities.removeSubscript(aPropName, mEnvAdapter);
      String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aPropName, mEnvAdapter);

      int propOffset = getPropertyOffset(aRelativePageIndex, propName, aFailIfDeleted);

      if (PropertyReferenceUtilities.isSymbolic(subscript) || PropertyReferenceUtilities.isIndex(subscript)) return propOffset;
      if ( propOffset == -1 ) return -1;

      // the property value is the page holding the subscripted property
      int pageIndex = getPropertyValueIndex(propOffset);

      return getPropertyOffset(pageIndex, subscript, aFailIfDeleted);
   }

   /** get the offset of a property, relative to the first property on the page specified */
   private int getPropertyOffsetRelFromFirstPropOnPage(int aRelativePageIndex, String aPropName, boolean aFailIfDeleted) throws BadStreamDataException {
      if (aRelativePageIndex == -1) return -1;

      // check if this is an Atomic name
      String propName = PropertyReferenceUtilities.getNameIfAtomic(aPropName);
      if (propName != null) {
         // property name only.. return as expected
         int pageOffset = getPageOffset(aRelativePageIndex);
         int firstPropOffset = pageOffset + SIZE_OF_PAGEENTRY_HEADER;
         int numIndexes = ByteArrayUtil.getInt(mByteStream, pageOffset+5);
         int propOffset = binarySearchOnHashedReference(propName, firstPropOffset, numIndexes, SIZE_OF_PROPERTYENTRY, false);

         if (aFailIfDeleted && propOffset >= 0 && getPropertyFieldIndex(propOffset, PROPFIELD_ATTRIBUTE) == -1) {
            return -1;
         } else { 
            // The returned offset is relative to the page's first property entry, so 0 is a valid
            // hit and -1 means not found.
            return propOffset == -1 ? propOffset : propOffset - firstPropOffset;
         }
      }

      // property name has at least one subscript -- remove last subscript.. lookup page, then subscript
      if (aPropName.indexOf('.', 1) >= 0) throw new BadStreamDataException("aPropName may only be a property name (with or without subscript)", null);
      propName = PropertyReferenceUtilities.removeSubscript(aPropName, mEnvAdapter);
      String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aPropName, mEnvAdapter);

      int propOffset = getPropertyOffsetRelFromFirstPropOnPage(aRelativePageIndex, propName, aFailIfDeleted);
      if ( propOffset == -1 ) return -1;

      if (PropertyReferenceUtilities.isSymbolic(subscript) || PropertyReferenceUtilities.isIndex(subscript)) return propOffset;

      // the property value is the page holding the subscripted property
      int pageIndex = getPropertyValueIndex(propOffset + getFirstPropertyEntryOffset(aRelativePageIndex));

      return getPropertyOffsetRelFromFirstPropOnPage(pageIndex, subscript, aFailIfDeleted);
   }

   public char getPageValidity(int aPageIndex) throws BadStreamDataException {
      int pageOffset = getPageOffset(aPageIndex);
      // A page that is missing or deleted reports 'Y'.
      if (pageOffset < 0) return 'Y'; // assume a new pvstream
      return (char) ByteArrayUtil.getByte(mByteStream, pageOffset);
   }

   /** returns string value from top-level page */
   public String getFromTopLevelPage(String aRef) throws BadStreamDataException, BadReferenceException {
      return getStringValue_DSCOnly(0, null, aRef);
   }

   /** get string value of the property at the specified relative page offset and the specified reference */
   public String getStringValue_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference) throws BadStreamDataException, BadReferenceException {
      return getPropertyFieldValue_DSCOnly(aRelativePageIndex, aReferenceFromTop, aReference, DirectStream.PROPFIELD_VALUE);
   }

   /** get the specified field of property at the specified relative page offset and the specified reference */
   public String getPropertyFieldValue_DSCOnly(int aRelativePageIndex, String aReferenceFromTop, String aReference, char aFieldCode) throws BadStreamDataException, BadReferenceException {
      int propOffset = getPropertyOffset_DSCOnly(aRelativePageIndex, aReferenceFromTop, aReference);
      if (propOffset == -1) return null;

      char sectionID  = getPropertySectionID(propOffset);
      int  propertyFieldIndex = getPropertyFieldIndex(propOffset, aFieldCode);

      int  listIndex = -1;
      int listOffset = -1; // only used for lists

      // is this a string list (symbolic) with an index?
      if ((sectionID == SECTIONID_STRING || sectionID == SECTIONID_PAGELIST) && aReference.charAt(aReference.length() - 1) == ')') {
         // absolute integer index or list append
         int openParen = aReference.lastIndexOf('(');
         if (openParen >= 0) {
            String subscript = mEnvAdapter.addStringToPool(aReference, openParen + 1, aReference.length() - 1);
            if (PropertyReferenceUtilities.isIndex(subscript) || PropertyReferenceUtilities.isSymbolic(subscript)) { // list index
               boolean useLast = false;
               if (PropertyReferenceUtilities.isSymbolic(subscript)) {
                  if (subscript.equalsIgnoreCase("<last>")) {
                     useLast = true;
                  } else {
                     throw new BadReferenceException(mergeReferences(aReference, aReferenceFromTop),"unrecognized symbolic " + subscript + " subscript for property " + PropertyReferenceUtilities.getLastProperty(aReference, this.getEnvAdapter()));
                  }
               }

               int propValueIndex = getPropertyValueIndex(propOffset); // string/page list index
               int listSize;
               if (sectionID == SECTIONID_STRING) {
                  listOffset = getStringOffset(propValueIndex);
                  listSize = getStringListSize(listOffset);
               } else {
                  listOffset = getPageListOffset(propValueIndex);
                  listSize = getPageListSize(listOffset);
               }

               // Numeric subscripts are 1-based: "(1)" selects list entry 0.
               if (useLast) listIndex = listSize - 1; else listIndex = Integer.parseInt(subscript) - 1;

               // An empty list or a subscript of zero has no element either.
               if ((listIndex >= listSize) || (listIndex < 0)) return null;
            }
         }
      }

      String value;
      switch (aFieldCode) {
         case PROPFIELD_VALUE:
            // Value lookups apply only to string-section properties, so the page-list branch below
            // is never reached for PROPFIELD_VALUE.
            if (sectionID != SECTIONID_STRING) throw new BadStreamDataException("cannot get string value from non-string property", null);

            if (listIndex < 0) { // get entire (non-list) value
               value = getStringUsingIndex(propertyFieldIndex);
            } else { // index into list
               int stringIndex;
               if (sectionID == SECTIONID_STRING) {
                  int stringListEntryOffset = getStringListEntryOffset(listOffset, listIndex);
                  stringIndex = getListEntryValueIndex(stringListEntryOffset);
               } else {
                  int pageListEntryOffset = getPageListEntryOffset(listOffset, listIndex);
                  stringIndex = getListEntryValueIndex(pageListEntryOffset);
               }
               value = getStringUsingIndex(stringIndex);
            }

            // An absent value comes back as "", but a property not found at all returns null
            // before this.
            return value == null ? "" : value; // treat null as empty string
         case PROPFIELD_MESSAGES:
            if (listIndex < 0) return getStringUsingIndex(propertyFieldIndex);
            int stringIndex;
            if (sectionID == SECTIONID_STRING) {
               int stringListEntryOffset = getStringListEntryOffset(listOffset, listIndex);
               stringIndex = getListEntryMessagesIndex(stringListEntryOffset);
            } else {
               int pageListEntryOffset = getPageListEntryOffset(listOffset, listIndex);
               stringIndex = getListEntryMessagesIndex(pageListEntryOffset);
            }

            return getStringUsingIndex(stringIndex);
         case PROPFIELD_ATTRIBUTE:
            return getAttributeString(propertyFieldIndex);
         default:
            throw new BadStreamDataException("unknown field code: " + aFieldCode, null);
      } // end switch
   }

   public String mergeReferences(String aReference, String aReferenceFromTop) {
      // An empty reference falls back to the top reference. Otherwise the parts are joined with a
      // dot unless the reference already starts with one.
      if (aReference == null || aReference.length() == 0) aReference = aReferenceFromTop;
      else if (aReference.charAt(0) != '.' || aReferenceFromTop != null && aReferenceFromTop.length() > 0) {
         StringBuffer fullRef = mEnvAdapter.acquireStringBuffer(256);
         if (aReferenceFromTop != null) fullRef.append(aReferenceFromTop);
         if (aReference.charAt(0) != '.') fullRef.append('.');
         fullRef.append(aReference);
         aReference = mEnvAdapter.addStringToPool(fullRef, 0, fullRef.length());
         mEnvAdapter.release(fullRef);
      }
      return aReference;
   }

   public int getReferencePageIndex(String aReference, String aReferenceFromTop) throws BadStreamDataException {
      return getReferencePageIndex(mergeReferences(aReference, aReferenceFromTop));
   }

   public int getReferencePageIndex(String aReference) throws BadStreamDataException {
      // The empty reference always maps to page 0, the top page, without a search.
      if (aReference.length() == 0) return 0; // top page of PropertyStore is always index 0

      // find reference in reference list
      int offset = getReferenceSectionOffset();
      int numIndexes = ByteArrayUtil.getInt( mByteStream, offset + LENGTH_OF_STRING_IN_STRING_SECTION);
      // Reference entries are 16 bytes: an 8-byte hash, a 4-byte string index and a 4-byte page
      // index, kept sorted by hash for the binary search.
      int indexOffset = binarySearchOnHashedReference(aReference, offset + 8, numIndexes, SIZE_OF_REFERENCEENTRY, false);

      if (indexOffset < 0) return -1;

      return getReferencePageIndex(indexOffset);
   } 

   protected int getReferencePageIndex(int aReferenceOffset) throws BadStreamDataException {
      return ByteArrayUtil.getInt(mByteStream, aReferenceOffset + HASHCODE_LENGTH + 4);
   }
   protected int getReferenceStringIndex(int aReferenceOffset) throws BadStreamDataException {
      return ByteArrayUtil.getInt(mByteStream, aReferenceOffset + HASHCODE_LENGTH);
   }

   public String getReferenceByPageIndex(int aPageIndex) throws BadStreamDataException {
      if (aPageIndex == 0) return "";

      // find reference in reference list
      int sectOffset = getReferenceSectionOffset();
      int numIndexes = ByteArrayUtil.getInt(mByteStream, sectOffset + 4);

      int cursor = sectOffset + 8;
      // The reverse lookup scans every entry in turn, since the index is sorted by hash rather
      // than by page index.
      for (int i = 0; i < numIndexes; i++) {
         int pageIndex = getReferencePageIndex(cursor);
         if (pageIndex == aPageIndex) {
            return getStringUsingIndex(getReferenceStringIndex(cursor), true);
         }
         cursor += SIZE_OF_REFERENCEENTRY;
      }

      // Returns null when no reference points at the page.
      return null;
   }

   //-----------------------------------------------------------------------------------------
   //// Hashing Methods ///////////////////////////////////////////////////////////////////////
   /** creates an 8-byte hashcode from the given string */
   public static byte[] hash(String aInputString, boolean aForceNeverCacheResultsProperty, DirectStreamEnvironmentAdapter aEnv) throws BadStreamDataException {
      byte[] hashCode;

      // An empty string cannot be hashed; a lookup of an empty name fails here instead of matching
      // an entry.
      if (aInputString.length() == 0) throw new BadStreamDataException("attempted to hash zero length string", null);

      if (!gUseHashcodeByteArray) {
         // In this mode the array comes from the environment adapter, and
         // binarySearchOnHashedReference hands it back in its finally block when the flag is
         // false.
         hashCode = aEnv.acquireByteArray(8);
         // use faster inbuilt java.lang.String.hashCode()
         int hashInt = aInputString.hashCode();
         // fill remaining 4 bytes with a constant
         ByteArrayUtil.putInt(hashCode, 0, false, hashInt, aEnv);
         // Bytes 4 to 7 are set to the same constant in both branches, so codes built under either
         // setting compare equal for the same input.
         for (int i = 4; i < 8; i++) hashCode[i] = (byte) 42;
         if (aForceNeverCacheResultsProperty) {
            aEnv.logDebug("Skipping property from Code- page: " + aInputString + "; map size = " + aEnv.getHashCodeMap().size());
         }
      } else { // gUseHashcodeByteArray
         hashCode = (byte[]) aEnv.getHashCodeMap().get(aInputString);
         if (hashCode == null) {
            hashCode = new byte[8];
            // use faster inbuilt java.lang.String.hashCode()
            int hashInt = aInputString.hashCode();
            // fill remaining 4 bytes with a constant
            ByteArrayUtil.putInt(hashCode, 0, false, hashInt, aEnv);
            hashCode[4] = (byte) 42;
            hashCode[5] = (byte) 42;
            hashCode[6] = (byte) 42;
            hashCode[7] = (byte) 42;
            if (aForceNeverCacheResultsProperty) {
               aEnv.logDebug("Skipping property from Code- page: " + aInputString + "; map size = " + aEnv.getHashCodeMap().size());
            } else {
               // Cached arrays are shared by every later caller for the same string, so callers
               // must not modify or release a hashcode taken from the map.
               aEnv.getHashCodeMap().put(aInputString, hashCode);
            }
         }
      }
      return hashCode;
   }

   /** converts the int stored in the first 4 bytes of a hashcode to a string */
   public static String hashToString(byte[] aByteArray, int aOffset) throws BadStreamDataException { 
      // Only the first 4 bytes, the String.hashCode() part, are shown; the constant tail is left
      // out.
      int hashCode = ByteArrayUtil.getInt(aByteArray, aOffset);
      return Integer.toString(hashCode); 
   }
   //// End Hashing Methods END ///////////////////////////////////////////////////////////////
   //-----------------------------------------------------------------------------------------

   //-----------------------------------------------------------------------------------------
   //// Find First Entry Methods //////////////////////////////////////////////////////////////
   /** find the first PropertyEntry offset relative to the given page index */
   public int getFirstPropertyEntryOffset(int aPageIndex) throws BadStreamDataException {
      if (aPageIndex == -1) throw new IllegalArgumentException("aPageIndex cannot be -1");

      int pageOffset = getPageOffset(aPageIndex);
      // 5 + 4 = 9, the same as SIZE_OF_PAGEENTRY_HEADER: the first property entry follows the
      // status, messages and count fields. An empty page gives -1 + 9 = 8.
      return pageOffset + (SIZE_OF_SECTIONENTRY + 4);
   }

   /** get the length of this stream in bytes */
   public int getLength() { return mLength; }

   /** get the version of stream */
   public char getVersion() { return STREAM_VERSION_6; }

   protected int[][] getCalculatedSectionInfo() {
      return mCalculatedSectionInfo;
   }

   public boolean hasMessages() {
      return hasMessages;
   }

   public static final byte[] sig7 = {90, 108, 66, 55};
   public static final byte[] sig6 = {90, 108, 66, 54};
}
