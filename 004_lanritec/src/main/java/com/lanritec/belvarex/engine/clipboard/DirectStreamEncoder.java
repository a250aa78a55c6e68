/*
 * Serializes a clipboard page tree, or a property stream, into one byte array: a header, a
 * five-entry section locator table and five sections for pages, strings, attributes, references
 * and page lists. The static encode method takes a pooled encoder and calls PageSection.addPage on
 * the input. That call walks the tree recursively and, through addProperty, fills every other
 * section as a side effect. encode then computes each section's absolute offset from the finished
 * lengths, writes the header and locators, and copies each section into place. Sections hold
 * indexes into one another, so string, page and page-list indexes handed out during the walk must
 * stay valid until writeSection runs; per-call state is reset in releaseEncoder before an encoder
 * is pooled again.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>This class takes a ClipboardPageAPI and turns it into a DirectStream by walking the
 * page tree and serializing the tree into a binary format.  The tree is broken down into 5 
 * sections, each of which manages data for a certain type of element in the tree.  For example,
 * the pages get put into the page section; the attributes get put into the attribute section, etc.
 * </p>
 *
 * @version $Revision: 1.44 $
 * @date    $Date: 2006/10/27 19:17:01 $
 *
 */
public class DirectStreamEncoder
{
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
    public static final String VERSION = 
    	com.lanritec.belvarex.priv.ModuleVersion.register("$Id: DirectStreamEncoder.java,v 1.44 2006/10/27 19:17:01 jdoe Exp $");    
	
	
	protected static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(DirectStreamEncoder.class);
    /**
     * Stack of idle encoders shared across threads; each access synchronizes on the list itself.
     * acquireEncoder pops from the end and releaseEncoder pushes onto it, so the most recently
     * released encoder, with its already grown buffers, is reused first.
     */
    private static java.util.List gEncoderPool = new java.util.ArrayList();
    
    
    /**
     * The page, attribute, reference and page-list sections all store indexes into this one string
     * section, so one encode call must use a single instance for all of them.
     */
    protected StringSection mStringSection = new StringSection();
    protected PageSection mPageSection = new PageSection();
    protected PageListSection mPageListSection;
    protected AttributeSection mAttributeSection = new AttributeSection();
    protected ReferenceSection mReferenceSection = new ReferenceSection();

    /**
     * Root of the tree being encoded; it stays null when the input is not a ClipboardPageAPI.
     * addPage reads it to reach the dictionary for a Java page's property definition, and
     * addPageList reads it to build lightweight row references relative to the root.
     */
    protected ClipboardPageAPI mTopLevelPage;
    
    /**
     * Output buffer sized from the section lengths; every ByteArrayUtil put may return a different
     * array, so the field is reassigned after each write.
     */
    private byte[] mByteStream;
    /**
     * When true, page properties and lightweight columns are first visited in collator order of
     * their names before the stable hash sort, so the flag only decides the order of names whose
     * hashes tie.
     */
    protected boolean mSortProperties;
    /**
     * When true, page lists on pages whose class name starts with "Code-" are encoded as separate
     * streams collected in mEmbeddedStreams instead of inline.
     */
    protected boolean mBreakOutEmbeddedStreams;
    /**
     * Created lazily by addPageList; maps a page-list property reference to the list of streams
     * encoded for its elements, and encode adds the main stream under the empty key.
     */
    protected java.util.HashMap mEmbeddedStreams;
    
    
    /**
     * Private so that instances come only from acquireEncoder.
     */
    private DirectStreamEncoder()
    {
    	mPageListSection = new PageListSection();
    }

    /**
     * Shuts down the direct stream encoder by freeing the encoder pool.
     */
    public static void shutdown()
    {
    	// Clears the pool under its own lock; encoders already handed out are not affected and go
    	// back into the pool when released.
    	synchronized (gEncoderPool)
    	{
    		gEncoderPool.clear();
    	}
    }
    
    
    /**
     * Returns an idle encoder, or a new one when the pool is empty. The caller holds it alone
     * until releaseEncoder, so a nested encode call made from addPageList gets a different encoder
     * while the outer one is still busy.
     */
    static DirectStreamEncoder acquireEncoder()
    {
    	DirectStreamEncoder encoder;
    	synchronized (gEncoderPool)
    	{
    		if (gEncoderPool.size() == 0)
    		{
    			encoder = new DirectStreamEncoder();
    		}
    		else
    		{
    			encoder = (DirectStreamEncoder) gEncoderPool.remove(gEncoderPool.size() - 1);
    		}
    	}
    	return encoder;
    }

    
    /**
     * Resets an encoder and returns it to the pool. Sections keep their buffers and entry objects
     * but their counts drop to zero, so later writes overwrite the old bytes; the caller must not
     * use the encoder after this call.
     */
    static void releaseEncoder(DirectStreamEncoder aEncoder)
    {
        //free up some resources
        aEncoder.mByteStream = null;
    	aEncoder.mTopLevelPage = null;

    	// Section cleanup resets counters and cleans in-use entries; the underlying byte buffers
    	// are kept for the next use.
    	aEncoder.mPageSection.cleanup();
    	aEncoder.mAttributeSection.cleanup();
    	aEncoder.mStringSection.cleanup();
    	aEncoder.mReferenceSection.cleanup();
        aEncoder.mPageListSection.cleanup();

        // Flags and the embedded stream map are cleared because encode sets them fresh on each
        // call; encode has already taken its own reference to the map before this runs.
        aEncoder.mSortProperties = false;
        aEncoder.mBreakOutEmbeddedStreams = false;
        aEncoder.mEmbeddedStreams = null;
        
    	synchronized (gEncoderPool)
    	{
    		gEncoderPool.add(aEncoder);
    	}
    }
    
    
    /**
     * Calls the three-argument form with breakout off, so mEmbeddedStreams is never created and
     * the result is always a single DirectStream, which makes the cast hold.
     */
    public static com.lanritec.belvarex.engine.clipboard.DirectStream encode(Object aInputPage, boolean aSortProperties)
    {
        return (com.lanritec.belvarex.engine.clipboard.DirectStream) encode(aInputPage,false,aSortProperties);
    }
    
    
    /**
     * Encodes a ClipboardPage or a PropertyStream. It returns a DirectStream, or, when any page
     * list was broken out, a HashMap holding the broken-out stream lists plus the main stream
     * under the key "". Only a ClipboardPageAPI input becomes mTopLevelPage.
     */
    public static Object encode(Object aInputPage, boolean aBreakOutEmbeddedStreams, boolean aSortProperties)
    {
    	// get a new encoder
    	DirectStreamEncoder encoder = acquireEncoder();
    	
    	if (aInputPage instanceof ClipboardPageAPI)
    	{
    		encoder.mTopLevelPage = (ClipboardPageAPI) aInputPage;
    	}

        encoder.mSortProperties = aSortProperties;
        encoder.mBreakOutEmbeddedStreams = aBreakOutEmbeddedStreams;
        
    	// add the top level input object to the page section
    	encoder.mPageSection.addPage(aInputPage, false, "", false);

    	// Section count written to the header; it must match the five locator entries and the five
    	// writeSection calls below.
    	int numSections = 5;
    	
    	// The first section starts after the 8-byte header (four-character tag plus section count)
    	// and one 5-byte locator per section (ID byte plus int offset): 8 + 5 * (1 + 4) = 33.
    	int pageOffset = 8 + (numSections * (1 + 4));
		// These offsets are right only because addPage has already filled every section. Each
		// getLength must equal the bytes its writeSection later writes, or sections would overlap
		// or leave gaps. The physical order is page, string, attribute, reference, page list.
		int stringOffset = pageOffset + encoder.mPageSection.getLength();
		int attrOffset = stringOffset + encoder.mStringSection.getLength();
		int refOffset = attrOffset + encoder.mAttributeSection.getLength();
        int pageListOffset = refOffset + encoder.mReferenceSection.getLength();
		int finalSize = pageListOffset + encoder.mPageListSection.getLength();
		// Acquired at the computed total; DirectStream is given finalSize as the used length
		// together with the array.
		encoder.mByteStream = com.lanritec.belvarex.priv.factory.ByteArrayFactory.acquire(finalSize);
		
		int offset = 0;
		
		// write the header
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putStringISO8859(encoder.mByteStream, offset, true, "PR6d");
		offset += 4;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putInt(encoder.mByteStream, offset, true, numSections);
		offset += 4;
		
		// write the section locator table
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putByte(encoder.mByteStream, offset, true, (byte)'P');
		offset++;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putInt(encoder.mByteStream, offset, true, pageOffset);
		offset += 4;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putByte(encoder.mByteStream, offset, true, (byte)'A');
		offset++;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putInt(encoder.mByteStream, offset, true, attrOffset);
		offset += 4;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putByte(encoder.mByteStream, offset, true, (byte)'S');
		offset++;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putInt(encoder.mByteStream, offset, true, stringOffset);
		offset += 4;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putByte(encoder.mByteStream, offset, true, (byte)'R');
		offset++;
		encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putInt(encoder.mByteStream, offset, true, refOffset);
		offset += 4;
        encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putByte(encoder.mByteStream, offset, true, (byte)'L');
        offset++;
        encoder.mByteStream = com.lanritec.belvarex.util.ByteArrayUtil.putInt(encoder.mByteStream, offset, true, pageListOffset);
        offset += 4;
		
		// write each section
		encoder.mByteStream = encoder.mPageSection.writeSection(encoder.mByteStream, pageOffset);
		encoder.mByteStream = encoder.mStringSection.writeSection(encoder.mByteStream, stringOffset);
		encoder.mByteStream = encoder.mAttributeSection.writeSection(encoder.mByteStream, attrOffset);
		encoder.mByteStream = encoder.mReferenceSection.writeSection(encoder.mByteStream, refOffset);
		encoder.mByteStream = encoder.mPageListSection.writeSection(encoder.mByteStream, pageListOffset);
		
		// The stream is built before the encoder is released, because releaseEncoder drops
		// mByteStream.
		com.lanritec.belvarex.engine.clipboard.DirectStream stream = new com.lanritec.belvarex.engine.clipboard.DirectStream(encoder.mByteStream, finalSize);
		
		// Captured before release, since releaseEncoder nulls the field; the map itself survives
		// and can be returned to the caller.
		java.util.HashMap embeddedStreamMap = encoder.mEmbeddedStreams;
		
		if (embeddedStreamMap != null)
		{
		    // The main stream goes under the empty key, next to the per-reference stream lists
		    // added by addPageList.
		    embeddedStreamMap.put("",stream);
		}
        
		// return the encoder to the pool
		releaseEncoder(encoder);
		
		if (embeddedStreamMap != null)
		{
		    return embeddedStreamMap;
		}
		
		return stream;
    }
    
    /**
     * Base for every section and per-page entry. It holds an append-only buffer from
     * ByteArrayFactory, a write cursor mCurrentLength that also counts the bytes used, and an item
     * count whose meaning each subclass defines. Each writeX helper appends at the cursor and
     * returns the offset where the value began; callers keep that offset as a pointer or as a slot
     * to patch later.
     */
    private abstract class StreamSection
    {
        protected byte[] mByteSection = com.lanritec.belvarex.priv.factory.ByteArrayFactory.acquire(1024);
        protected int mCurrentLength = 0;
        protected int mItemCount = 0;
        
		protected StreamSection()
		{
		}

		/**
		 * Copies this section, with any header it defines, into aByteArray at aOffset and returns
		 * the possibly reallocated array; the bytes written must equal getLength().
		 */
		abstract byte[] writeSection(byte[] aByteArray, int aOffset);
		abstract int getLength();

		/**
		 * Resets the counters only; the buffer is kept and later appends overwrite its old
		 * contents.
		 */
		void cleanup()
		{
			mItemCount = 0;
			mCurrentLength = 0;
		}

        /**
         * Passing allow-resize true lets ByteArrayUtil grow the buffer, and the returned array
         * replaces mByteSection.
         */
        protected int writeInt(int aInt)
        {
            // write the int at the next position and 
            // update the section size
            mByteSection = com.lanritec.belvarex.util.ByteArrayUtil.putInt(mByteSection, mCurrentLength, true, aInt);
            
            int valueOffset = mCurrentLength;
            mCurrentLength += 4;
            
            return valueOffset;
        }
        
		protected int writeByte(int aInt)
		{
			// Keeps only the low 8 bits, so a char ID such as 'P' or 'Y' becomes a single byte; a
			// value of 0x150 would be stored as 0x50.
			return writeByte((byte)(aInt & 0xFF));
		}

		protected int writeByte(byte aByte)
		{
			// write the byte at the next position and 
			// update the section size
			mByteSection = com.lanritec.belvarex.util.ByteArrayUtil.putByte(mByteSection, mCurrentLength, true, aByte);
			
			int valueOffset = mCurrentLength;
			mCurrentLength ++;
			
			return valueOffset;
		}

		protected int writeString(String aString)
        {
			// write the string at the next position and update
			// the section size
            mByteSection = com.lanritec.belvarex.util.ByteArrayUtil.putStringUTF16(mByteSection, mCurrentLength, true, aString);

            int valueOffset = mCurrentLength;
            // The cursor moves two bytes per char to match the UTF-16 write; a 3-char string moves
            // it by 6.
            mCurrentLength += aString.length() * 2; //2 bytes for each character
            
            return valueOffset;
        }
        
		/**
		 * Appends the first aLength bytes of aByteArray and returns the offset where they start.
		 */
		protected int writeByteArray(byte[] aByteArray, int aLength)
		{
		    mByteSection = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(mByteSection, mCurrentLength, true, aByteArray, aLength);

		    int valueOffset = mCurrentLength;
		    mCurrentLength += aLength;

		    return valueOffset;
		}

    }
    
    
	/**
	 * Collects pairs of a reference string and the page index it names. Each record holds an
	 * 8-byte hash of the reference, the reference's string-section index and the page index;
	 * records are sorted by hash when the section is written.
	 */
	class ReferenceSection extends StreamSection
	{
		/**
		 * HashedReference objects in insertion order until writeSection sorts them.
		 */
		java.util.List mReferenceList = new java.util.ArrayList();

		ReferenceSection()
		{
			super();
		}

		private class HashedReference
		{
		    /**
		     * Only the first 8 bytes are used, both by the comparator and by the writer.
		     */
		    byte[] mHashcode;
			int mStringRefIndex;
			int mPageIndex;

			void cleanup()
			{
			}

			/**
			 * Adds the reference text to the string section as a new item on every call. The
			 * string section does not deduplicate, so the same text added twice gets two string
			 * indexes.
			 */
			HashedReference(String aReference, int aPageIndex)
			{
				//if this is a new string reference, we will add it to the string section
				this(aReference, mStringSection.addString(aReference), aPageIndex);
			}

			HashedReference(String aReference, int aStringIndex, int aPageIndex)
			{
				mStringRefIndex = aStringIndex;
				mHashcode = com.lanritec.belvarex.engine.clipboard.DirectStream.hash(aReference);
				mPageIndex = aPageIndex;
			}

		}

		/**
		 * Orders references by the first 8 bytes of their hashes. Equal hashes compare as equal,
		 * and the stable list sort then keeps their insertion order.
		 */
		private class HashedReferenceComparator implements java.util.Comparator
		{
		    HashedReferenceComparator()
			{
			}

			public int compare(Object o1, Object o2)
			{
				byte[] hash1 = ((HashedReference)o1).mHashcode;
				byte[] hash2 = ((HashedReference)o2).mHashcode;
				
				return com.lanritec.belvarex.util.ByteArrayUtil.compare(hash1, 0, hash2, 0, 8);
			}
		}

		/**
		 * Clears the reference list as well, since its records live in the list rather than in the
		 * byte buffer and would otherwise be written again on the next use.
		 */
		void cleanup()
		{
			super.cleanup();

			java.util.Iterator iterator = mReferenceList.iterator();
			HashedReference ref;
			
			while (iterator.hasNext())
			{
				ref = (HashedReference) iterator.next();
				ref.cleanup();
			}
			mReferenceList.clear();
		}

		/**
		 * For references whose text is not yet in the string section.
		 */
		void addReference(String aReference, int aIndex)
		{
			mReferenceList.add(new HashedReference(aReference,aIndex));
			mItemCount++;
		}

		/**
		 * For callers that already hold the string index of the reference text.
		 */
		void addReference(String aReference, int aStringIndex, int aIndex)
		{
			mReferenceList.add(new HashedReference(aReference, aStringIndex, aIndex));
			mItemCount++;
		}

		int getLength()
		{
			// An 8-byte header (length and count) plus 16 bytes per reference: 8 for the hash, 4
			// for the string index and 4 for the page index. Three references give 8 + 48 = 56.
			return 8 + mItemCount * (8 + 4 + 4);
		}

		byte[] writeSection(byte[] aByteArray, int aOffset)
		{
		    return writeSection(aByteArray,aOffset,true);
		}

		/**
		 * Sorts the list in place before writing, so a second call on the same contents produces
		 * the same bytes. aAllowResize is passed to every put, so a caller can require the target
		 * to be large enough already.
		 */
		byte[] writeSection(byte[] aByteArray, int aOffset, boolean aAllowResize)
		{
			Collections.sort(mReferenceList, new HashedReferenceComparator());

			byte[] target = aByteArray;
			int offset = aOffset;
			// The length written includes this 8-byte header.
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, offset, aAllowResize, getLength());
			offset += 4;
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, offset, aAllowResize, mItemCount);
			offset += 4;

			HashedReference ref;
			for (java.util.Iterator hashedIterator = mReferenceList.iterator(); hashedIterator.hasNext();)
			{
				ref = (HashedReference)hashedIterator.next();
                target = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(target,offset,aAllowResize,ref.mHashcode,8);
                offset += 8;
                
                target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target,offset,aAllowResize,ref.mStringRefIndex);
				offset += 4;
				target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target,offset, aAllowResize, ref.mPageIndex);
				offset += 4;
			}
			return target;
		}
	}


	/**
	 * One 5-byte record per written property. Each record holds a section ID byte saying where the
	 * property's value lives ('P' page, 'S' string section, 'L' page list) and the string index of
	 * the attribute text. Page entries refer to a record by its byte offset, not by item number.
	 */
	protected class AttributeSection extends StreamSection 
	{
		protected AttributeSection()
		{
			super();
		}

		int addAttribute(char aSectionID, String aAttribute)
		{
			// A null or empty attribute gets string index -1.
			int attrStringIndex = mStringSection.addString(aAttribute);

			int attrSectOffset = writeByte(aSectionID);
			writeInt(attrStringIndex);

			mItemCount++;
			// The offset is relative to the section's data after its 8-byte header; the third
			// attribute added starts at 10.
			return attrSectOffset;
		}

		/**
		 * Writes the total length, the item count, then the raw 5-byte records.
		 */
		byte[] writeSection(byte[] aByteArray, int aOffset)
		{
			byte[] target = aByteArray;
			int offset = aOffset;
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, offset, true, getLength());
			offset += 4;
			
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, offset, true, mItemCount);
			offset += 4;

			target = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(target,offset,true,mByteSection,mCurrentLength);
			
			return target;
		}

		int getLength()
		{
			// 8 header bytes plus 5 bytes per attribute.
			return 8 + mCurrentLength;
		}
	}


	/**
	 * Stores strings and binary blobs, one new item per add call. mByteSection holds the data,
	 * each item with a 4-byte length prefix. mIndex holds one 4-byte data offset per item, so the
	 * offset of item n sits at byte 4n of mIndex.
	 */
	private class StringSection extends StreamSection
	{
		/**
		 * Separate buffer for the item offsets, grown through putInt in the same way as the data
		 * buffer.
		 */
		private byte[] mIndex = com.lanritec.belvarex.priv.factory.ByteArrayFactory.acquire(2048);

		StringSection()
		{
			super();
		}

		/**
		 * mIndex is left as is; only mItemCount limits how much of it is written.
		 */
		void cleanup()
		{
			super.cleanup();
		}

		/**
		 * Returns -1 for a null or empty string, and callers write that -1 as the value; otherwise
		 * it returns the new item number. After two adds, adding "ab" writes int 4 and four UTF-16
		 * bytes at the data cursor, stores that cursor at byte 8 of mIndex, and returns 2.
		 */
		int addString(String aString)
		{
			if (aString == null || aString.length() == 0)
			{
				return -1;
			}

			int stringOffset = writeLengthEncodedString(aString);
			mIndex = com.lanritec.belvarex.util.ByteArrayUtil.putInt(mIndex, mItemCount * 4, true, stringOffset);
			mItemCount++;
			return mItemCount - 1;
		}

		/**
		 * Stores a blob with its length negated, which sets it apart from strings, whose prefix is
		 * positive; a 28-byte list buffer is stored as -28 followed by 28 bytes. A zero length
		 * stores nothing and returns -1.
		 */
		int addBinary(byte[] aByteArray, int aLength)
		{
		    if (aLength == 0)
		    {
		        return -1;
		    }
		    
		    int stringOffset = writeInt(-aLength);
		    writeByteArray(aByteArray, aLength);
		    mIndex = com.lanritec.belvarex.util.ByteArrayUtil.putInt(mIndex, mItemCount * 4, true, stringOffset);
		    mItemCount++;
		    
		    return mItemCount - 1;   
		}

		/**
		 * Layout: total length, item count, the 4n-byte offset index, then the data.
		 */
		byte[] writeSection(byte[] aByteArray, int aOffset)
		{
			byte[] target = aByteArray;
			int offset = aOffset;
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, offset, true, getLength());
			offset += 4;
			
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, offset, true, mItemCount);
			offset += 4;
			
			target = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(target, offset, true, mIndex, mItemCount * 4);
			offset += mItemCount * 4;
			
			target = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(target, offset, true, mByteSection, mCurrentLength);
			
			return target;
		}

		int getLength()
		{
			// For the strings "ab" and "xyz" the data is (4 + 4) + (4 + 6) = 18 bytes, so the
			// length is 8 + 8 + 18 = 34.
			return 8 + mItemCount * 4 + mCurrentLength;
		}

		/**
		 * The prefix is the byte length, twice the char count; the returned offset points at the
		 * prefix, and that is what the index records.
		 */
		private int writeLengthEncodedString(String aString)
        {
			if (aString.length() == 0)
			{
			    return -1;
			}
			
            int offset = writeInt(aString.length() * 2);
            
            writeString(aString);
            
            return offset;
        }
	}
	

    /**
     * One entry per page-list property. Each entry holds the element count, then two ints per
     * element: the element's page index (or -1) and the string index of its messages. Entry
     * objects are reused across pooled uses, like page entries.
     */
    private class PageListSection extends StreamSection
    {
        /**
         * Only grows; slots beyond mItemCount hold entries that were cleaned and wait for reuse.
         */
        private java.util.List mPageListEntries = new java.util.ArrayList(8);

        PageListSection()
        {
            super();
        }

        /**
         * Only in-use entries are cleaned; later slots were already cleaned when the encoder was
         * last released.
         */
        void cleanup()
        {
            for (int i = 0; i < mItemCount; i++)
            {
                ((PageListEntry) mPageListEntries.get(i)).cleanup();
            }
            super.cleanup();
        }

        /**
         * Reserves the list index before any element is added, so nested page lists inside the
         * elements get later indexes. Accepts a ClipboardProperty (null counts as one) or a
         * PropertyStreamElement whose data is a PropertyStream, and returns the reserved index.
         */
        int addPageList(String aParentPageClass, Object aPageListObject, String aReferenceToThisProp)
        {
            //get the next index
            int curIndex = mItemCount;
            mItemCount++;
            
            // The reserved index is never above the list size, so either an existing entry is
            // reused or exactly one is appended.
            if (curIndex == mPageListEntries.size())
            {
                mPageListEntries.add(new PageListEntry());
            }
            
            //get the entry associated with this index
            PageListEntry entry = (PageListEntry) mPageListEntries.get(curIndex);
            
            // switch -- separate handling for incoming objects of different types
            boolean addingClipboardProperty = ((aPageListObject == null) || (aPageListObject instanceof ClipboardProperty));
            ClipboardPropertyAPI clipboardProperty = null;
            com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement propStreamElem = null;
            
            if (addingClipboardProperty)
            {
                clipboardProperty = (ClipboardPropertyAPI) aPageListObject;
            }
            else
            {
                propStreamElem = (com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement) aPageListObject;
            }

            int entriesInList;
            if (addingClipboardProperty)
            {
                entriesInList = clipboardProperty.size();
            }
            else
            {
                // A property stream must be expanded before its size and iterator are read; an
                // InvalidStreamError is rethrown as a runtime exception.
                try
                {
                    ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElem.mObjData).expand();
                }
                catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ex)
                {
                    throw new com.lanritec.belvarex.pub.PRRuntimeException("caught invalid stream error",ex); //EXCEPTION
                }
                
                entriesInList = ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElem.mObjData).size();
            }
            
            // write the number of entries in this list
            entry.writeInt(entriesInList);
            
            // With a count of zero the entry holds only the count, 4 bytes.
            if (entriesInList > 0)
            {
                // get an iterator through the entries in this list
                java.util.Iterator iterator;
                
                if (addingClipboardProperty)
                {
                    iterator = clipboardProperty.iterator();
                }
                else
                {
                    try
                    {
                        iterator = ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElem.mObjData).getIterator();
                    }
                    catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ex)
                    {
                        throw new com.lanritec.belvarex.pub.PRRuntimeException("caught invalid stream error",ex); //EXCEPTION
                    }
                }
                int index;
                
                // Lightweight lists yield rows as String arrays rather than properties, and each
                // row becomes its own page through addLightweightPage.
                if (addingClipboardProperty && clipboardProperty.isLightweight())
                {
                    List colNames = clipboardProperty.getColumnNames();
                    List colInfos = clipboardProperty.getColumnInfos();
                    String propReference = clipboardProperty.getReference(mTopLevelPage);
                    // Row subscripts start at 1, so the second row of reference R is registered as
                    // R(2).
                    int rowIndex = 1;
                    
                    while (iterator.hasNext())
                    {
                        String[] rowData = (String[])iterator.next();
                        index = mPageSection.addLightweightPage(clipboardProperty.getParentPage(), colNames, colInfos, rowData);
                        StringBuffer buff = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(256);
                        buff.append(propReference).append('(').append(rowIndex++).append(')');
                        mReferenceSection.addReference(com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(buff), index);
                        entry.writeInt(index);
                        // addString(null) returns -1, so each lightweight row is written with no
                        // messages.
                        index = mStringSection.addString(null);
                        entry.writeInt(index);
                    }
                }
                else
                {
                    // a page list holds either clipboard pages or property streams;
                    //   each element is added like an embedded page
                    
                    java.util.ArrayList streamList = null;
                    boolean listUsesEmbeddedStreams = false;
                    
                    // Breakout applies only when the caller asked for it and the parent page's
                    // class name starts with "Code-". The elements of such a list are then not
                    // added to this stream's sections.
                    if (mBreakOutEmbeddedStreams && aParentPageClass != null && aParentPageClass.startsWith("Code-"))
                    {
                        listUsesEmbeddedStreams = true;
                    }
                    
                    if (listUsesEmbeddedStreams)
                    {
                        if (mEmbeddedStreams == null)
                        {
                            mEmbeddedStreams = new java.util.HashMap();
                        }
                        
                        // Lists that share a reference share one stream list; new streams are
                        // appended, not replaced.
                        streamList = (java.util.ArrayList) mEmbeddedStreams.get(aReferenceToThisProp);
                        
                        if (streamList == null)
                        {
                            streamList = new java.util.ArrayList(entriesInList);
                            mEmbeddedStreams.put(aReferenceToThisProp,streamList);
                        }
                    }
                    
                    // Element subscripts start at 1.
                    int listIndex = 1;
                    
                    while (iterator != null && iterator.hasNext())
                    {
                        Object propObject = iterator.next();

                        Object pageObject;
                        String elemMsgs;
                        
                        if (addingClipboardProperty)
                        {
                            ClipboardPropertyAPI elemClipboardProp = (ClipboardPropertyAPI) propObject;

                            // Unless reference properties are disabled globally, a reference
                            // element is replaced by an internal page that carries the reference
                            // string, the reference page name and the parent level, so the
                            // reference is stored instead of the target page.
                            if (!com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.gDisableReferenceProperties &&
                                elemClipboardProp.hasReference() &&
                                elemClipboardProp.isDefinedAsReference())
                            {
                                ClipboardPage internalPageValue = elemClipboardProp.createInternalPage();
                                internalPageValue.putString("pzReferenceString" ,elemClipboardProp.getReferenceString());
                                internalPageValue.putString("pzReferencePageNameString",elemClipboardProp.getReferencePageNameString());
                                internalPageValue.getProperty("pzReferenceParentIndex").setValue(elemClipboardProp.getReferenceParentLevel());
                                pageObject = internalPageValue;
                            }
                            else
                            {
                                pageObject = elemClipboardProp.getPageValue();
                            }
                            
                            elemMsgs = elemClipboardProp.getRawMessages();
                        }
                        else
                        {
                            com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement elemPropStream = (com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement) propObject;
                            
                            pageObject = elemPropStream.mObjData;
                            
                            elemMsgs = com.lanritec.belvarex.engine.clipboard.ClipboardUtilities.messageListToString(elemPropStream.mMessageList, false);
                        }

                        index = -1;
                        int msgsIndex = -1;
                        
                        // Each broken-out element is encoded by a nested encode call with breakout
                        // off and the same sort flag. That call takes its own pooled encoder, and
                        // the element gets -1 in both of its slots here.
                        if (listUsesEmbeddedStreams)
                        {
                            // get the compiled version of the text object
                            Object stream = com.lanritec.belvarex.engine.clipboard.DirectStreamEncoder.encode(pageObject,false,mSortProperties);
                            // store the stream in the list (additional streams will be stored in a HashMap)
                            streamList.add(stream);
                        }
                        else
                        {
                            // page list elements use a subscripted reference to identify themselves
                            String elemRef = com.lanritec.belvarex.engine.clipboard.PropertyReference.addSubscript(aReferenceToThisProp, listIndex);
                            // add the element to the page section
                            index = mPageSection.addPage(pageObject,false,elemRef,false);
                            // add the element reference to the reference section
                            mReferenceSection.addReference(elemRef, index);
                            // add the rawMessage to the string section
                            msgsIndex = mStringSection.addString(elemMsgs);
                        }
                        
                        // Two ints per element; with the count this makes the entry 4 + 8n bytes,
                        // which is 28 for three elements.
                        entry.writeInt(index);
                        entry.writeInt(msgsIndex);
                        listIndex++;
                    }
                }
            }
            
            // The caller writes this list index into the property's value slot.
            return curIndex;
        }
        
        /**
         * Writes the length, the count, an index of each entry's offset relative to the first
         * entry, then the entries. With two entries of 12 and 28 bytes the index holds 0 and 12,
         * and the section is 8 + 8 + 40 = 56 bytes.
         */
        byte[] writeSection(byte[] aByteArray, int aOffset)
        {
            byte[] target = aByteArray;
            int offset = aOffset;

            target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target,offset,true,getLength());
            offset += 4;
            
            target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target,offset,true,mItemCount);
            offset += 4;
            
            int indexOffset = offset;
            offset += mItemCount * 4;
            int beginEntriesOffset = offset;
            
            for (int i = 0; i < mItemCount; i++)
            {
                PageListEntry entry = (PageListEntry) mPageListEntries.get(i);
                
                target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target, indexOffset, true, offset - beginEntriesOffset);
                indexOffset += 4;
                
                target = entry.writeSection(target, offset);
                offset += entry.getLength();
            }
            return target;
        }

        int getLength()
        {
            int lengthOfPageListEntries = 0;
            for (int i = 0; i < mItemCount; i++)
            {
                lengthOfPageListEntries += ((PageListEntry) mPageListEntries.get(i)).getLength();
            }
            // Must match what writeSection writes; it sums the lengths of the live entries only.
            return 8 + mItemCount * 4 + lengthOfPageListEntries;
        }

        /**
         * A bare buffer with no header; its length is just the bytes appended.
         */
        protected class PageListEntry extends StreamSection
        {
            protected PageListEntry()
            {
                super();
            }
            
            int getLength()
            {
                return mCurrentLength;
            }
            
            byte[] writeSection(byte[] aByteArray, int aOffset)
            {
                byte[] target = aByteArray;
                
                target = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(target,aOffset,true,mByteSection,mCurrentLength);
                
                return target;
            }
        }
        
    }
	
	
	/**
	 * One entry per page, in index order. An entry holds a valid byte ('Y' or 'N'), the string
	 * index of the page messages, a property count, and a 24-byte record per written property.
	 * Index 0 is the root, because encode adds it first and each page reserves its index before
	 * recursing into child pages.
	 */
	private class PageSection extends StreamSection
	{
		private java.util.List mPageEntries = new java.util.ArrayList(16);
		/**
		 * Hash of the previous property record, used only for the debug collision check; it is
		 * reset after each page.
		 */
		private byte[] mLastHashCode;
		

		PageSection()
		{
			super();
		}

		void cleanup()
		{
			for (int i = 0; i < mItemCount; i++)
			{
				((PageEntry) mPageEntries.get(i)).cleanup();
			}
			super.cleanup();
		}

		//Accepts either a clipboard page or a PropertyStream,
		//determines which it is, and takes the appropriate action.
		int addPage(Object aPage, boolean aIsGroup, String aReferenceFromTop, boolean aIsGroupElement)
		{
		    // switch -- separate handling for incoming objects of different types
            boolean addingClipboardPage = ((aPage == null) || (aPage instanceof ClipboardPage));
            // Takes a ClipboardPage (null counts as one) or a PropertyStream. aIsGroup makes child
            // references use subscripts instead of property names. aIsGroupElement adds a
            // pxSubscript from the reference when the page lacks one.
            ClipboardPageBase clipboardPage = null;
            PropertyStream propertyStream = null;
            
            if (addingClipboardPage)
            {
                clipboardPage = (ClipboardPageBase) aPage;
            }
            else
            {
                propertyStream = (PropertyStream) aPage;
            }

			// get the next index
			int curIndex = mItemCount;
			// The index is taken before any child is added, so children added through addProperty
			// get higher indexes and the parent's index stays fixed.
			mItemCount++;

		 
			
			// if this is a Java BLOB page then see if it can be represented as a serialized
			// java stream
			if (addingClipboardPage && clipboardPage.isJavaPage())
			{
				
			    // there's a property on the class to tell us whether we 
                // should serialize the Java objects on this class (Java Class 
                // Serialization).  Figure that out first.  
                boolean serializeObject = true;
                
                // For an element of a page list, the definition is looked up on the list property
                // one level up.
                ClipboardProperty parentProp = clipboardPage.getParentProperty();
                
                if ((parentProp != null) && (parentProp.isListElement()))
                {
                    parentProp = parentProp.getParentProperty();
                }
                    
                if (parentProp != null) {
                    ClipboardPage propDef = 
                    		((DictionaryImpl)mTopLevelPage.getDictionary()).getPropertyDefinition(parentProp);
					    								
					if (propDef != null) {
						// Without a definition, serialization stays on; otherwise the definition's
						// pySerializeJavaObject value decides.
						serializeObject = 
				        	com.lanritec.belvarex.pub.util.StringUtils.interpretBoolean(propDef.getString("pySerializeJavaObject"));
					}
				}
                	
                // if this page is persistable then we may need to serialize the object
				// (if the Java Object is serializable)
				if (serializeObject) {
				    com.lanritec.belvarex.pub.clipboard.PRObjectWrapper javaPageObject = clipboardPage.getAttachedJavaObject(false);
				
				    if (javaPageObject != null)
				    {
				        // test whether the object is serializable
				        if (javaPageObject instanceof java.io.Serializable)
				        {
				            // Set before the properties are collected below, so the wrapper is
				            // among the properties written for this page.
				            ClipboardProperty javaObjectProp = clipboardPage.getProperty("pzJavaPageObject");
				            javaObjectProp.setValue(javaPageObject);
				        }
				        else
				        {
				            if (oLog.isWarnEnabled())
				            {
				                oLog.warn(new StringBuffer().append("Java page not serializable, page name: \"").append(clipboardPage.getName()).append("\", page class: \"").append(clipboardPage.getClassName()).append("\", Java Class: ").append(javaPageObject.getClass().getName()).toString());
				            }
				        }
				    }
				}	//end if(serializeObject)
			}	//end if (page is Java)		
			
			 
            // Reuses a pooled entry when one exists at this index, otherwise appends exactly one.
            if (curIndex == mPageEntries.size())
            {
                mPageEntries.add(new PageEntry());
            }
			
			//get the entry associated with this index
			PageEntry entry = (PageEntry) mPageEntries.get(curIndex);
			
			// as in properties, a Page (or Page List) contains another Page by value, or
			//   the embeddedPValueStream
			// since Page lists wrap properly with properties, handling for them will look
			//   exactly like Page handling
			
			Map propertyMap;
            
            if (addingClipboardPage)
            {
                // Done before the properties are collected, so the new pxSubscript is written with
                // the page; its value is the last part of aReferenceFromTop.
                if (aIsGroupElement && clipboardPage.getString("pxSubscript").length() == 0)
                {
                    // create a pxSubscript property on the Page Group element page based on its position in the group
                    clipboardPage.putStringOverride("pxSubscript",PropertyReference.getLastProperty(aReferenceFromTop,false,true),true,false,false);
                }
            
                propertyMap = clipboardPage;
            }
            else
            {
                try
                {
                    // Expansion fills mPageProperties, which is read below.
                    propertyStream.expand();
                }
                catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ex)
                {
                    throw new com.lanritec.belvarex.pub.PRRuntimeException("caught invalid stream error",ex); //EXCEPTION
                }
                
                if (aIsGroupElement)
                {
                    String existingSubscript = propertyStream.getStringValue("pxSubscript");
                    
                    if (existingSubscript == null || existingSubscript.length() == 0)
                    {
                        // create a pxSubscript property on the Page Group element page based on its position in the group
                        propertyStream.addPropertyStreamElement("pxSubscript","@Z:s?N:",'s',PropertyReference.getLastProperty(aReferenceFromTop,false,true),null);
                    }
                }
                
                propertyMap = propertyStream.mPageProperties;
            }
            
			java.util.Iterator pageIterator; 
			
			// A page with no property map is written with a count of zero.
			if (propertyMap == null)
			{
			    pageIterator = null;
			}
			else if (mSortProperties)
            {
                // The collator orders by the map keys. That order survives only among properties
                // whose name hashes are equal, because the stable hash sort below decides the
                // rest.
                java.util.TreeMap tm = new java.util.TreeMap(Collator.getInstance());
                tm.putAll(propertyMap);
                pageIterator = tm.values().iterator();
            }
			else
			{
			    pageIterator = propertyMap.values().iterator();
			}
            
            // Properties are written in the order of the 8-byte hashes of their names.
            // Collections.sort is stable, so ties keep the iteration order chosen above.
            java.util.List listByHashCode = new java.util.ArrayList();
			
			while (pageIterator != null && pageIterator.hasNext())
			{
			    listByHashCode.add(pageIterator.next());
			}
			
			//create a new list with all properties in proper order
			Collections.sort(listByHashCode, this.new HashedPropertyNameComparator(addingClipboardPage));

			boolean isPageValid;
			
			if (addingClipboardPage)
			{
			    isPageValid = clipboardPage.isValid();
			}
			else
			{
			    // A property stream marks a valid page with status 1; any other status is written
			    // as 'N'.
			    isPageValid = (propertyStream.mValidStatus == 1);
			}
            
			// write valid status to the section
			entry.writeByte(isPageValid ? (byte)'Y' : (byte)'N');

			// write the page message(s) to the section
			String rawMessages;
			
            if (addingClipboardPage)
            {
                rawMessages = clipboardPage.getRawMessages();
            }
            else
            {
                rawMessages = com.lanritec.belvarex.engine.clipboard.ClipboardUtilities.messageListToString(propertyStream.sMessageList, false);
            }
            
            // An empty or null message string stores -1.
            entry.writeInt(mStringSection.addString(rawMessages));
			
            // The count is written as -1 and patched after the loop, because addProperty may skip
            // properties and the real count is known only at the end.
            int numPropsOffset = entry.writeInt(-1);
			int numPropsWritten = 0;
			Object prop;
            String propName;
			String propRef;
			
			// for each property or page group element (they look similar):
			for (java.util.Iterator hashedIterator = listByHashCode.iterator(); hashedIterator.hasNext();)
			{
				prop = hashedIterator.next();
				if (addingClipboardPage)
                {
				    propName = ((ClipboardProperty)prop).getName();
                }
                else
                {
                    propName = ((com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement)prop).mName;
                }
			
				// In a group, child references subscript the group reference; otherwise the
				// property name is appended to it.
				if (aIsGroup)
				{
					propRef = PropertyReference.addSubscript(aReferenceFromTop, propName);
				}
				else
				{
					propRef = PropertyReference.addProperty(aReferenceFromTop, propName);
				}
				
				if (addProperty(entry, aPage, prop, propRef, null, null, null, aIsGroup))
				{
				    numPropsWritten++;
				}
			}
			
			mLastHashCode = null;
			// Patched in place without resize, since the slot lies inside bytes already written.
			// mByteSection is read only now because addProperty may have replaced the entry's
			// array while appending.
			com.lanritec.belvarex.util.ByteArrayUtil.putInt(entry.mByteSection, numPropsOffset, false, numPropsWritten);

			return curIndex;
		}	// end addPage method


        /**
         * Builds a page entry directly from one row of a lightweight list, using the column names,
         * their property infos and the row values. No page object exists, so addProperty receives
         * a name, an info and a value instead of a property.
         */
        int addLightweightPage(ClipboardPage aParentPage,List aColumnNames,List aColumnInfos,String[] aRowData)
        {
            // get next index
            int curIndex = mItemCount;
            mItemCount++;
            
            if (curIndex == mPageEntries.size())
            {
                mPageEntries.add(new PageEntry());
            }
            
            //get the entry associated with this index
            PageEntry entry = (PageEntry) mPageEntries.get(curIndex);
            // map column names to column positions
            java.util.Map columnPositionMap = null;
            
            // With sorting on, columns are visited in collator order of their names, each mapped
            // to its original position.
            if (mSortProperties)
            {
                columnPositionMap = new java.util.TreeMap(Collator.getInstance());
                int columnPos = 0;
                
                for (java.util.Iterator columnNameIter = aColumnNames.iterator(); columnNameIter.hasNext();++columnPos)
                {
                    columnPositionMap.put((String)columnNameIter.next(),com.lanritec.belvarex.priv.util.IntegerPool.get(columnPos));
                }
            }
            
            java.util.Iterator columnPositionIterator = null;
            
            if (mSortProperties)
            {
                columnPositionIterator = columnPositionMap.values().iterator();
            }
            
            // sort the column names by hash code
            java.util.Map columnPositionMapByHashcode = new java.util.TreeMap(this.new HashedStringComparator());
            
            // Columns are keyed in a TreeMap ordered by name hash, so records come out in the same
            // hash order that addPage uses. At most min(row length, column count) columns are
            // taken.
            int colIdx = 0;
            int currColumn;
            
            while (colIdx < Math.min(aRowData.length,aColumnNames.size()))
            {
                currColumn = colIdx;
                
                if (mSortProperties)
                {
                    currColumn = ((Integer)columnPositionIterator.next()).intValue();
                    
                    // skip columns that have no value in this row
                    if (currColumn >= aRowData.length)
                    {
                        continue;
                    }
                }
                
                columnPositionMapByHashcode.put(aColumnNames.get(currColumn),com.lanritec.belvarex.priv.util.IntegerPool.get(currColumn));
                ++colIdx;
            }

            // Rows are written as valid and with no messages.
            entry.writeByte('Y');
            // write a null rawMessages pointer into the page entry
            entry.writeInt(mStringSection.addString(null));
            // set up the property count fixup
            int numPropsOffset = entry.writeInt(-1);
            int numPropsWritten = 0;
            
            // for each property in the page
            for (java.util.Iterator hashedIterator = columnPositionMapByHashcode.values().iterator(); hashedIterator.hasNext();)
            {
                // The map value is the column's position in both the name and the row arrays.
                colIdx = ((Integer)hashedIterator.next()).intValue();
                
                // add the property
                if (colIdx < aRowData.length && addProperty(entry, aParentPage, null, null, (String)aColumnNames.get(colIdx), (ImmutablePropertyInfo)aColumnInfos.get(colIdx), (String)aRowData[colIdx], false))
                {
                    numPropsWritten++;
                }
            }
            
            mLastHashCode = null;
            // fix up the property count
            com.lanritec.belvarex.util.ByteArrayUtil.putInt(entry.mByteSection, numPropsOffset, false, numPropsWritten);
            
            return curIndex;
        }
		

		private boolean addProperty(PageEntry aEntry, Object aParent, Object aPropertyObject, String aReferenceToThisProp, 
		    						String aName, ImmutablePropertyInfo aPropInfo, String aValue, boolean aIsGroupElement)
		{
			// addProperty handles both pages and page group elements (they appear the same in the PropertySection)
		    
			// properties are written into the entry, starting at the entry's mCurrentLength
			// properties consist of a hashcode (8 bytes), an integer index for the name,
			//   an integer index for the value, an integer index for the messages,
			//   and an integer which points to the attribute for the property


			boolean addingClipboardProperty = ((aPropertyObject == null) || (aPropertyObject instanceof ClipboardProperty));
			// A null aPropertyObject means the lightweight path, where name, info and value come
			// from the arguments. That path still counts as a clipboard property, with
			// clipboardProperty left null.
			ClipboardPropertyAPI clipboardProperty = null;
			com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement propStreamElement = null;

			if (addingClipboardProperty)
            {
                clipboardProperty = (ClipboardPropertyAPI) aPropertyObject;
            }
            else
            {
                propStreamElement = (com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement) aPropertyObject;
            }
			
			char propMode;
			boolean isDefinedAsReference = false;
			int index;
			
			if (aPropertyObject != null)
			{
			    if (addingClipboardProperty)
                {
			        // aParent, aPropInfo, aName and aValue are overwritten from the property
			        // itself; the arguments matter only on the lightweight path.
			        aParent = clipboardProperty.getParentPage();
			        aPropInfo = clipboardProperty.getPropertyInfo();
			        propMode = aPropInfo.getMode();
			        
			        if (PropertyInfoBase.isModePage(propMode) || PropertyInfoBase.isModeGroup(propMode))
			        {
                        isDefinedAsReference = clipboardProperty.isDefinedAsReference();
			        }
			        
                    aName = clipboardProperty.getName();
                    
                    // Non-string properties leave aValue null; their values are read later
                    // according to their mode.
                    if (clipboardProperty.isString())
                    {
                        aValue = clipboardProperty.getStringValue();
                    }
                    else if (clipboardProperty.isUnknown())
                    {
                        //don't bother getting the value of an unknown property
                        aValue = "";
                    }
                }
			    else
			    {
	                propMode = propStreamElement.getMode();
	                aName = propStreamElement.mName;
	                
	                if (PropertyInfoBase.isModeString(propMode))
	                {
	                    aValue = (String) propStreamElement.mObjData;
	                }
	                else if (PropertyInfoBase.isModeUnknown(propMode))
	                {
	                    aValue = "";
	                    
	                    // For a stream element of mode 'u', the list mode is derived from the
	                    // first element's scalar mode; an empty list keeps 'u'.
	                    if (propMode == 'u')
	                    {
	                        // an unknown list streamed out as 'u': attempt to determine the
	                        // mode by looking at the first child in the list
	                        java.util.List propList = ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElement.mObjData).mListProperties;
	                            
	                        if (propList != null && propList.size() > 0)
	                        {
	                            com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement listElem = (com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement) propList.get(0);
	                            char elemMode = listElem.getMode();
	                            propMode = PropertyInfoBase.convertScalarModeToList(elemMode);
	                        }
	                    }  // end if unspecified list lacking info
	                }
                }
			}
			else
			{
			    propMode = aPropInfo.getMode();
			}

			// certain properties are never written to the persisted stream
			if (propMode == 'r'    // Java related read only property 
			|| propMode == 'y')	   // Java related module info property
			{
				// Nothing has been written to the entry yet, so returning false leaves it
				// unchanged and the caller does not count the property.
				return false;
			}
            
            // if a string property should not be streamed out
            // (e.g. because it's empty or has the default value) then skip it
			
            if (addingClipboardProperty && propMode == 's' && 
			        !com.lanritec.belvarex.engine.clipboard.ClipboardUtilities.shouldWritePropertyToStream((ClipboardPage)aParent,aValue))
			{
				// For string mode on clipboard properties, lightweight columns included,
				// shouldWritePropertyToStream decides whether the value is stored; a skipped
				// property leaves the entry unchanged.
				return false; 
			}

			// don't stream out properties with a null name
			if ( aName == null || aName.length() == 0)
			{
				// The name is checked before any bytes are written, so a failure leaves the entry
				// without a partial record.
				throw new com.lanritec.belvarex.pub.PRRuntimeException("attempted to place unnamed property into storage stream: " + aReferenceToThisProp); //EXCEPTION
			}
			
            //  These internal properties do not need be written out as part
            //  of DirectStream
            if (aName.equals("pzStatus"))
            {
                // Skipped before any write, like the mode checks above.
                return false;
            }

			// write the hashcode for the property name
			byte[] hashCode = com.lanritec.belvarex.engine.clipboard.DirectStream.hash(aName);
			
			// Record layout from here: 8-byte name hash, name index, value int, messages index,
			// attribute offset, 24 bytes in all.
			aEntry.writeByteArray(hashCode, 8);
			
			//flag collisions only in DEBUG
			//
			if (oLog.isDebugEnabled())
			{
			    // Records are in hash order, so a repeat of the previous hash means two names
			    // share a hash; this is only logged.
			    if (mLastHashCode != null)
			    {
			        int result = com.lanritec.belvarex.util.ByteArrayUtil.compare(hashCode, 0, mLastHashCode, 0, 8);
			    
			        if (result == 0)
			        {
			            oLog.debug(new StringBuffer().append("Property name hash collision.  Name: ").append(aName).append("  Hash: ").append(com.lanritec.belvarex.engine.clipboard.DirectStream.hashToString(mLastHashCode, 0)).toString());
			        }
			    }
			}
			
			mLastHashCode = hashCode;

			// write the property name index 
			int nameIndex = mStringSection.addString(aName);
			
			aEntry.writeInt(nameIndex);

			char attributeSection = 'S';
			boolean isEmpty = false;
			
			if (addingClipboardProperty)
            {
				if (clipboardProperty != null)
                {
                    isEmpty = clipboardProperty.isEmpty();
                }
            }
            else
            {
                // A stream element counts as empty when it carries no data.
                isEmpty = propStreamElement.mObjData == null;
            }
            
			if (PropertyInfoBase.isModePage(propMode) || PropertyInfoBase.isModeGroup(propMode))
			{
			    ClipboardPage internalPageValue = null;
			    
			    // a reference property is streamed as an internal page holding the reference
				if (addingClipboardProperty && clipboardProperty != null)
				{
                    // Writing a page property as a reference needs all of these: reference
                    // properties not disabled, a non-group mode, the property defined as a
                    // reference, and reference streaming turned on. The internal page is then
                    // marked non-empty so it is always written.
                    if (!com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.gDisableReferenceProperties &&
                        !PropertyInfoBase.isModeGroup(propMode) &&
                        isDefinedAsReference &&
                        com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.gStreamReferenceProperties)
                    {
                        internalPageValue = clipboardProperty.createInternalPage();
                        internalPageValue.putString("pzReferenceString",clipboardProperty.getReferenceString());
                        internalPageValue.putString("pzReferencePageNameString",clipboardProperty.getReferencePageNameString());
                        internalPageValue.getProperty("pzReferenceParentIndex").setValue(clipboardProperty.getReferenceParentLevel());
						isEmpty = false;
                    }
                    else
                    {
                        internalPageValue = clipboardProperty.getPageValue();
                    }
				}
			
				index = -1;
				if (!isEmpty)
				{
					Object pageObject;
					
					if (addingClipboardProperty)
                    {
						pageObject = internalPageValue;
                    }
                    else
                    {
                        pageObject = propStreamElement.mObjData;
                    }
					
        			// The child page is added recursively, and its reference is registered in the
        			// reference section against the index it receives.
        			index = mPageSection.addPage(pageObject, PropertyInfoBase.isModeGroup(propMode), aReferenceToThisProp,aIsGroupElement);
	            	mReferenceSection.addReference(aReferenceToThisProp, index);
				}
				// -1 marks an empty page or group.
				aEntry.writeInt(index);
				attributeSection = 'P';
			}
            else if (PropertyInfoBase.isModeList(propMode)) //property list
            {
                // Value lists of modes 'l', 'u', 'y' and 'o' become one binary blob in the string
                // section.
                if (propMode == 'l' || propMode == 'u' || propMode == 'y' || propMode == 'o')
                {
                    index = -1;
                    if (!isEmpty)
                    {
                        int size;
                        
                        if (addingClipboardProperty)
                        {
                            size = clipboardProperty.size();
                        }
                        else
                        {
                            try
                            {
                                ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElement.mObjData).expand();
                                size = ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElement.mObjData).size();
                            }
                            catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ex)
                            {
                                throw new com.lanritec.belvarex.pub.PRRuntimeException("caught invalid stream error",ex); //EXCEPTION
                            }
                        }
                        
                        // allocate a buffer representing the entire list in the string section
                        // include the size (4 bytes) plus 8 bytes per object entry (4 bytes address and 4 bytes rawMessage)
                        int listSize = (size * (4 + 4)) + 4;
                        // Three elements need 4 + 3 * 8 = 28 bytes: the count, then a value index
                        // and a messages index per element.
                        byte[] listBuff = com.lanritec.belvarex.priv.factory.ByteArrayFactory.acquire(listSize);
                        
                        int offset = 0;
                        
                        // write the size
                        listBuff = com.lanritec.belvarex.util.ByteArrayUtil.putInt(listBuff, offset, true, size);
                        
                        offset += 4;
                        
                        java.util.Iterator iterator;
                        
                        if (addingClipboardProperty)
                        {
                            iterator = clipboardProperty.iterator();
                        }
                        else
                        {
                            try
                            {
                                iterator = ((com.lanritec.belvarex.engine.clipboard.PropertyStream)propStreamElement.mObjData).getIterator();
                            }
                            catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ex)
                            {
                                throw new com.lanritec.belvarex.pub.PRRuntimeException("caught invalid stream error",ex); //EXCEPTION
                            }
                        }
                        
                        // loop through all of the objects in the list
                        while (iterator != null && iterator.hasNext())
                        {
                            Object propObject = iterator.next();
                            
                            ClipboardPropertyAPI elemClipboardProp = null;
                            com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement elemPropStream = null;
                            char elemMode;
                            String elemMsgs;
                            
                            if (addingClipboardProperty)
                            {
                                elemClipboardProp = (ClipboardPropertyAPI) propObject;
                                elemMode = elemClipboardProp.getMode();
                                
                                elemMsgs = elemClipboardProp.getRawMessages();
                            }
                            else
                            {
                                elemPropStream = (com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement) propObject;
                                elemMode = elemPropStream.getMode();
                                
                                elemMsgs = com.lanritec.belvarex.engine.clipboard.ClipboardUtilities.messageListToString(elemPropStream.mMessageList, false);
                            }
                            
                            index = -1;
                            
                            // Java object elements are serialized to bytes and stored as binary
                            // items; other elements are stored as strings, so an empty value
                            // stores -1.
                            if (elemMode == 'J')
                            {
                                if (addingClipboardProperty)
                                {
                                    index = addJavaObject(elemClipboardProp);
                                }
                                else
                                {
                                    try
                                    {
                                        // The stream data is read back into an object and
                                        // serialized again; class lookup and IO failures are
                                        // rethrown as runtime exceptions.
                                        Object javaObject = com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.inputStreamToJavaObject((java.io.InputStream)elemPropStream.mObjData);
                                        byte[] streamedObject = com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.javaObjectToByteArray(javaObject);
                                        index = addJavaObject(streamedObject);
                                    }
                                    catch (ClassNotFoundException ex)
                                    {
                                        throw new com.lanritec.belvarex.pub.PRRuntimeException("caught ClassNotFoundException during Java Object manipulation", ex); //EXCEPTION
                                    }
                                    catch (java.io.IOException ex)
                                    {
                                        throw new com.lanritec.belvarex.pub.PRRuntimeException("caught IOException during Java Object manipulation", ex); //EXCEPTION
                                    }
                                }
                            }
                            else
                            {
                                String value;
                                if (addingClipboardProperty)
                                {
                                    value = elemClipboardProp.getStringValue();
                                }
                                else
                                {
                                    value = (String) elemPropStream.mObjData;
                                }
                                
                                index = mStringSection.addString(value);
                            }


                            // write the index into the stringSection (and the objects are all written into the stringSection)
                            listBuff = com.lanritec.belvarex.util.ByteArrayUtil.putInt(listBuff, offset, true, index);
                            offset += 4;
                            
                            index = mStringSection.addString(elemMsgs);
                            
                            // write the index into the stringSection
                            listBuff = com.lanritec.belvarex.util.ByteArrayUtil.putInt(listBuff, offset, true, index);
                            offset += 4;
                        }

                        // add the array of objects and messages to the string section
                        //   and return the index
                        index = mStringSection.addBinary(listBuff, listSize);
                        // release the array (so it can be reused)
                        com.lanritec.belvarex.priv.factory.ByteArrayFactory.release(listBuff);
                    }

                    // write the objects index into the property
                    aEntry.writeInt(index);
                    // The value slot holds the blob's string index, or -1 for an empty list.
                    // addBinary has copied the bytes before the buffer goes back to the factory.
                    attributeSection = 'S';
                }
                else if (PropertyInfoBase.isModePageList(propMode)) //page list
                {
                    int offset;

                    if (!isEmpty)
                    {
                        String parentClass;
                        if (addingClipboardProperty)
                        {
                            // addPageList uses the parent class to decide whether the list is
                            // broken out into embedded streams.
                            parentClass = ((ClipboardPage)aParent).getClassName();
                        }
                        else
                        {
                            parentClass = ((com.lanritec.belvarex.engine.clipboard.PropertyStream)aParent).getStringValue("pxObjClass");
                        }
                        
                        offset = mPageListSection.addPageList(parentClass,aPropertyObject,aReferenceToThisProp);
                    }
                    else
                    {
                        // The value slot holds the index from addPageList, or -1 for an empty
                        // list.
                        offset = -1;
                    }
                    
                    aEntry.writeInt(offset);
                    attributeSection = 'L';
                }
                else
                {
                    // Any other list mode is rejected.
                    throw new com.lanritec.belvarex.pub.PRRuntimeException("unsupported property mode " + PropertyInfoBase.getModeName(propMode) + " for property " + aReferenceToThisProp); //EXCEPTION
                }
            }
            else if (PropertyInfoBase.isModeJavaObject(propMode))
            {
                // Non-empty Java objects are stored as binary items in the string section; stream
                // data is read back and serialized again first.
                if (!isEmpty)
                {
                    if (addingClipboardProperty)
                    {
                        index = addJavaObject(clipboardProperty);
                    }
                    else
                    {
                        try
                        {
                            Object javaObject = com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.inputStreamToJavaObject((java.io.InputStream)propStreamElement.mObjData);
                            byte[] streamedObject = com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.javaObjectToByteArray(javaObject);
                            index = addJavaObject(streamedObject);
                        }
                        catch (ClassNotFoundException ex)
                        {
                            throw new com.lanritec.belvarex.pub.PRRuntimeException("caught ClassNotFoundException during Java Object manipulation", ex); //EXCEPTION
                        }
                        catch (java.io.IOException ex)
                        {
                            throw new com.lanritec.belvarex.pub.PRRuntimeException("caught IOException during Java Object manipulation", ex); //EXCEPTION
                        }
                    }
                }
                else
                {
                    index = -1;
                }

                aEntry.writeInt(index);
                attributeSection = 'S';
            }
            else if (PropertyInfoBase.isModeString(propMode) || PropertyInfoBase.isModeUnknown(propMode))
            {
                // Stream elements read their value here; the clipboard path set aValue earlier,
                // using "" for unknown properties.
                if (!addingClipboardProperty)
                {
                    aValue = (String) propStreamElement.mObjData;
                }
            
                // Null and empty values both store -1.
                if (aValue == null || aValue.length() <= 0)
                {
                    index = -1;
                }
                else
                {
                    index = mStringSection.addString(aValue);
                }

                aEntry.writeInt(index);
                attributeSection = 'S';
            }
            else
            {
                throw new com.lanritec.belvarex.pub.PRRuntimeException("unsupported property mode " + PropertyInfoImpl.getModeName(propMode)); //EXCEPTION
            }
			
			// write the message
			String msgs = null;
			
			if (aPropertyObject != null)
			{
			    if (addingClipboardProperty)
                {
			        msgs = clipboardProperty.getRawMessages();
                }
                else
                {
                    msgs = com.lanritec.belvarex.engine.clipboard.ClipboardUtilities.messageListToString(propStreamElement.mMessageList, false);
                }
			}
			
			// Lightweight columns have no property object, so msgs stays null and -1 is stored.
			int msgsIndex = mStringSection.addString(msgs);
            
			aEntry.writeInt(msgsIndex);
			
			// write the attribute
			String attr;
			
			if (aPropertyObject != null)
			{
			    if (addingClipboardProperty)
                {
			        attr = clipboardProperty.getAttribute();
                }
                else
                {
                    // A stream element without an attribute falls back to the default attribute
                    // for its mode.
                    attr = propStreamElement.mAttribute;
                     
                    if (attr == null)
                    {
                       attr = PropertyInfoBase.getDefaultAttribute(propMode);
                    }
                }
			}
			else
			{
			    StringBuffer attrBuff = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(6);
			    // Lightweight columns build the attribute from the column info's entry code,
			    // placed between "@Z:" and ":".
			    attrBuff.append("@Z:").append(aPropInfo.getEntryCode()).append(":");
			    attr = com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(attrBuff);
			}
			
			// The offset of the attribute record is the last of the five fields in the property
			// record.
			int attrSectOffset = mAttributeSection.addAttribute(attributeSection, attr);
			aEntry.writeInt(attrSectOffset);

			return true;
		}

		/**
		 * Same layout as the page-list section: length, count, an index of entry offsets relative
		 * to the first entry, then the entries. Offsets come from a running total, so entries may
		 * differ in size, and page 0 sits at relative offset 0.
		 */
		byte[] writeSection(byte[] aByteArray, int aOffset)
		{
			//offset points to the next available byte in which to write the section

			byte[] target = aByteArray;
			int offset = aOffset;

			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target,offset,true,getLength());
			offset += 4;
			
			target = com.lanritec.belvarex.util.ByteArrayUtil.putInt(target,offset,true,mItemCount);
			offset += 4;
			
			//offset is now located at the index

			int indexOffset = offset;
			offset += mItemCount * 4;
			//offset is now located at the start of the object's data
			int beginEntriesOffset = offset;

			for (int i = 0; i < mItemCount; i++)
			{
				PageEntry entry = (PageEntry) mPageEntries.get(i);
				
				//write the entry's offset, relative to the start of the entries, into the index
				target = com.lanritec.belvarex.util.ByteArrayUtil.putInt( target, indexOffset, true, offset - beginEntriesOffset);
				indexOffset += 4;
				
				target = entry.writeSection(target, offset);
				offset += entry.getLength();
			}
			return target;
		}

		int getLength()
		{
			int lengthOfPageEntries = 0;
			for (int i = 0; i < mItemCount; i++)
			{
				lengthOfPageEntries += ((PageEntry) mPageEntries.get(i)).getLength();
			}
			// An entry is 9 bytes plus 24 per property, so pages with one and two properties are
			// 33 and 57 bytes, and the section is 8 + 8 + 90 = 106.
			return 8 + mItemCount * 4 + lengthOfPageEntries;
		}


		/**
		 * Per-page buffer holding the valid byte, the messages index, the count and the property
		 * records; it has no header of its own.
		 */
		protected class PageEntry extends StreamSection
		{
			protected PageEntry()
			{
				super();
			}

			int getLength()
			{
				return mCurrentLength;
			}
			
			byte[] writeSection(byte[] aByteArray, int aOffset)
			{
				byte[] target = aByteArray;
				
				target = com.lanritec.belvarex.util.ByteArrayUtil.putByteArray(target,aOffset,true,mByteSection,mCurrentLength);
				
				return target;
			}
		}

        //Compares ClipboardProperty or PropertyStream.PropertyStreamElement objects
        //by the hash of their names.  The constructor is told which of the two
        //kinds of object will be compared.
        
        private class HashedPropertyNameComparator implements java.util.Comparator
        {
            private boolean mHashingClipboardProperties;
            
            HashedPropertyNameComparator(boolean aHashingClipboardProperties)
            {
                mHashingClipboardProperties = aHashingClipboardProperties;
            }
            
            
            /**
             * Hashes both names on each comparison. The order matches the hashes written into the
             * records, since both come from DirectStream.hash.
             */
            public int compare(Object o1, Object o2)
            {
                byte[] hash1 = com.lanritec.belvarex.engine.clipboard.DirectStream.hash(getNameFromPropertyObject(o1));
                byte[] hash2 = com.lanritec.belvarex.engine.clipboard.DirectStream.hash(getNameFromPropertyObject(o2));
                
                int result = com.lanritec.belvarex.util.ByteArrayUtil.compare(hash1, 0, hash2, 0, 8);

                return result;
            }
            
            //Get the name of a ClipboardProperty or PropertyStream.PropertyStreamElement
            private String getNameFromPropertyObject(Object aPropertyObject)
            {
                if (mHashingClipboardProperties)
                {
                    return ((ClipboardProperty)aPropertyObject).getName();
                }
                else
                {
                    return ((com.lanritec.belvarex.engine.clipboard.PropertyStream.PropertyStreamElement)aPropertyObject).mName;
                }
            }
        }
        
        
        /**
         * Orders column names by hash in the same way as HashedPropertyNameComparator, so
         * lightweight pages use the same record order as ordinary pages.
         */
        private class HashedStringComparator implements java.util.Comparator
        {
            HashedStringComparator()
            {
            }
            
            
            public int compare(Object o1, Object o2)
            {
                byte[] hash1 = com.lanritec.belvarex.engine.clipboard.DirectStream.hash((String)o1);
                byte[] hash2 = com.lanritec.belvarex.engine.clipboard.DirectStream.hash((String)o2);
                
                int result = com.lanritec.belvarex.util.ByteArrayUtil.compare(hash1,0,hash2,0,8);

                return result;
            }
        }


        /**
         * Serializes the Java object property to bytes and stores them as a binary item.
         */
        private int addJavaObject(ClipboardProperty aValue)
        {
            byte[] javaObject = com.lanritec.belvarex.engine.clipboard.StorageStreamCommon.javaPropertyToByteArray(aValue);
            
            return addJavaObject(javaObject);
        }
        
        private int addJavaObject(byte[] aValue)
        {
            int index = -1;
            // A null array stores nothing and yields -1, and addBinary also returns -1 for a
            // zero-length array.
            if (aValue != null)
            {
                index = mStringSection.addBinary(aValue, aValue.length);
            }
            
            return index;
        }

	}
}
