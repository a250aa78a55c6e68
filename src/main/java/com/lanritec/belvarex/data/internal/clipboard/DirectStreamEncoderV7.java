/*
 * Serialises a clipboard page tree into one byte array and wraps it in a DirectStreamV7. encode()
 * creates a fresh encoder whose three section writers fill up while PageSection.addPage walks the
 * page recursively. addProperty puts strings and binaries in StringSection, nested pages back into
 * PageSection and page lists into PageListSection, which calls addPage again for each element.
 * Every page, list, string and binary is referred to by index or offset, with -1 for none. The
 * sections are laid out only after the walk, in a fixed order, because building the page section
 * adds strings and offsets the others depend on.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoConclusionImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 *  Converts a clipboard page to a version 7 DirectStream (DirectStreamV7).
 *
 *  Layout written (and read back by DirectStreamV7):
 *  "PR7d", section count, one 5-byte entry (id, offset) per section, then the sections
 *  P (pages), S (strings), L (page lists), M (messages) and H (hash tables), and after the
 *  hash section the reusable-area block (three counts, all 0 for a fresh stream).
 *  The hash section must follow the messages section directly: readers find the hash tables
 *  one int past the end of the messages section.
 *
 */
public class DirectStreamEncoderV7
{
  private static final String VERSION = ModuleVersion.register( "$Id: DirectStreamEncoderV7.java $");

  /**
   * Shared by all encoders; used to warn about page Java objects that cannot be serialised.
   */
  protected static final LogHelper oLog = new LogHelper(DirectStreamEncoderV7.class);

  /** Header: 4 bytes of signature, 4-byte section count and five 5-byte section entries. */
  static final int NUM_SECTIONS = 5;
  /**
   * With 5-byte entries this is 8 + 5 * 5 = 33, so the page section, written first, starts at byte
   * 33.
   */
  static final int HEADER_LENGTH = 8 + NUM_SECTIONS * DirectStreamV7.SIZE_OF_SECTIONENTRY;

  /**
   * The final stream, allocated once in encode at its exact size. putInt and putBytes write into
   * it and never grow it.
   */
  private byte[] mByteStream;
  protected ClipboardPageAPI mTopLevelPage;
  protected StringSection mStringSection;
  protected PageSection mPageSection;
  protected PageListSection mPageListSection;
  /**
   * When set, each page's properties are visited in Collator order of the page's map keys before
   * hash ordering is applied.
   */
  protected boolean mSortProperties;
  protected boolean mBreakOutEmbeddedStreams;
  /**
   * Maps the reference of a page list to the list of separately encoded element streams. It stays
   * null unless at least one list is broken out; when it exists, encode returns this map instead
   * of the stream.
   */
  protected HashMap mEmbeddedStreams;
  /**
   * May be null; every use checks for null first. Passivation is read from it.
   */
  protected ClipboardPageAPI.GetStreamFormParameter mParameters;
  protected StorageStreamCommon.RefPropSerializationVersions mRefPropSerializationVersion = StorageStreamCommon.DEFAULT_REF_PROP_SERIALIZATION_VERSION;
  /**
   * Set in encode from the page and the parameters. It is consulted only for mode 's' properties,
   * to decide whether a blank value is still written.
   */
  Boolean mShouldWriteBlankProperties = null;

  /**
   * Private because instances are created only by encode, one per call, so section state never
   * carries over between encodes.
   */
  private DirectStreamEncoderV7()
  {
    mStringSection = new StringSection();
    mPageSection = new PageSection();
    mPageListSection = new PageListSection();
  }

  /**
   * Converts a ClipboardPageAPI to a DirectStreamV7.
   *
   * @param aInputPage                       page to be encoded
   * @param aSortProperties                  whether a sorted clipboard is desired
   * @param aForceNeverCacheResultsProperty  whether to force any CacheResults properties to be treated as non-cached
   *
   * @return  the DirectStreamV7 instance that represents the input page
   */
  public static DirectStreamV7 encode(ClipboardPageAPI aInputPage, boolean aSortProperties, boolean aForceNeverCacheResultsProperty)
  {
    // With break-out false, no embedded-stream map is ever created, so the general encode returns
    // the stream itself and the cast holds.
    return (DirectStreamV7) encode(aInputPage, false, aSortProperties, aForceNeverCacheResultsProperty, null);
  }

  /**
   * Converts a ClipboardPageAPI to a DirectStreamV7.
   * If embedded streams were broken out then the generated HashMap will contain mappings
   * from reference names to lists of DirectStreamV7 objects (the top-level stream under "").
   * Otherwise this method returns the DirectStreamV7 directly.
   *
   * @param aInputPage                       page to be encoded
   * @param aBreakOutEmbeddedStreams         if embedded stream should be programmatically separated from the rest of the page
   * @param aSortProperties                  whether a sorted clipboard is desired
   * @param aForceNeverCacheResultsProperty  whether to force any CacheResults properties to be treated as non-cached
   * @param aParameters                      stream form parameters, may be null
   *
   * @return  the DirectStreamV7 instance that represents the input page, or a map of streams
   */
  public static Object encode(ClipboardPageAPI aInputPage,
                              boolean aBreakOutEmbeddedStreams,
                              boolean aSortProperties,
                              boolean aForceNeverCacheResultsProperty,
                              ClipboardPageAPI.GetStreamFormParameter aParameters)
  {
    // Passivation changes behaviour further down: transient properties are kept, and link
    // serialisation is told that it is passivating.
    boolean isPassivation = (aParameters != null && aParameters.mIsPassivation);

    String objClass = aInputPage.getRawString("pxObjClass", true);
    // Runs before the encoder is created and before any property is read, so whatever it does to
    // the page becomes part of what is encoded.
    StorageStreamCommonImpl.calculateChecksumAndUpdatePage(aParameters, isPassivation, objClass, aInputPage);

    DirectStreamEncoderV7 encoder = new DirectStreamEncoderV7();
    encoder.mTopLevelPage = aInputPage;
    encoder.mShouldWriteBlankProperties = ClipboardUtilitiesImpl.shouldEncodeEmptyProperiesofThePage(aInputPage, aParameters);
    if (aParameters != null)
      encoder.mRefPropSerializationVersion = aParameters.mUseReferencePropertySerializationVersion;
    encoder.mParameters = aParameters;
    encoder.mSortProperties = aSortProperties;
    encoder.mBreakOutEmbeddedStreams = aBreakOutEmbeddedStreams;

    DirectStreamV7 stream = null;
    try
    {
      // add top level page (index 0) to the page section
      encoder.mPageSection.addPage(aInputPage, false, "", false, aForceNeverCacheResultsProperty);

      // Strings used by the other sections (page references) must be in before the string
      // section is laid out, so the page, message and hash data are built first.
      byte[] pageSection = encoder.mPageSection.buildSection();
      byte[] messageSection = encoder.mPageSection.getMessageSection();
      byte[] hashSection = encoder.mPageSection.getHashSection();
      // The page list section is complete at this point, because page lists are only added during
      // the addPage walk above.
      byte[] pageListSection = encoder.mPageListSection.buildSection();
      // Built last because PageSection.buildSection adds page reference strings. Building it
      // earlier would leave those strings out of the written section.
      byte[] stringSection = encoder.mStringSection.buildSection();

      // Sections are placed back to back after the header in P, S, L, M, H order. For example,
      // with a 33-byte header, a 60-byte page section and a 20-byte string section, strings start
      // at 93 and page lists at 113.
      int pageOffset = HEADER_LENGTH;
      int stringOffset = pageOffset + pageSection.length;
      int pageListOffset = stringOffset + stringSection.length;
      int messageOffset = pageListOffset + pageListSection.length;
      int hashOffset = messageOffset + messageSection.length;
      // reusable-area block: orphaned page entries, orphaned page list entries, orphaned string bytes
      int finalSize = hashOffset + hashSection.length + 12;

      encoder.mByteStream = new byte[finalSize];
      int byteOffset = 0;
      encoder.putBytes(byteOffset, StorageStreamVersionInfo.Version7.SIGNATURE_BYTES);
      byteOffset += 4;
      encoder.putInt(byteOffset, NUM_SECTIONS);
      byteOffset += 4;
      // Entries are listed in the same order as the sections are placed; each holds the section id
      // byte and the section's absolute offset.
      byteOffset = encoder.putSectionEntry(byteOffset, DirectStreamV7.SECTIONID_PAGE, pageOffset);
      byteOffset = encoder.putSectionEntry(byteOffset, DirectStreamV7.SECTIONID_STRING, stringOffset);
      byteOffset = encoder.putSectionEntry(byteOffset, DirectStreamV7.SECTIONID_PAGELIST, pageListOffset);
      byteOffset = encoder.putSectionEntry(byteOffset, DirectStreamV7.SECTIONID_MESSAGES, messageOffset);
      byteOffset = encoder.putSectionEntry(byteOffset, DirectStreamV7.SECTIONID_HASHES, hashOffset);

      encoder.putBytes(pageOffset, pageSection);
      encoder.putBytes(stringOffset, stringSection);
      encoder.putBytes(pageListOffset, pageListSection);
      encoder.putBytes(messageOffset, messageSection);
      encoder.putBytes(hashOffset, hashSection);
      int trailerOffset = hashOffset + hashSection.length;
      encoder.putInt(trailerOffset, 0);
      encoder.putInt(trailerOffset + 4, 0);
      encoder.putInt(trailerOffset + 8, 0);

      try
      {
        // The constructor reads the bytes back. If it rejects them, the encoder state and the
        // error are logged and the failure surfaces as an InvalidParameterException on aInputPage.
        stream = new DirectStreamV7(encoder.mByteStream, finalSize, StorageStreamCommonImpl.getEnvAdapter());
      }
      catch (BadStreamDataException ex)
      {
        StorageStreamCommonImpl.logV7Stream(encoder, null, ex);
        throw new InvalidParameterException("aInputPage", "com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoderV7", "encode", "Invalid stream data", ex);
      }
    }
    catch (RuntimeException ex)
    {
      // An InvalidParameterException was already logged where it was raised, so only other runtime
      // failures are logged here, with whatever stream exists (possibly null), before being
      // rethrown unchanged.
      if (!(ex instanceof InvalidParameterException))
      {
        StorageStreamCommonImpl.logV7Stream(encoder, stream, ex);
      }
      throw ex;
    }

    HashMap embeddedStreamMap = encoder.mEmbeddedStreams;
    if (embeddedStreamMap != null)
    {
      // make sure the top level stream is part of the return object
      embeddedStreamMap.put("", stream);
      return embeddedStreamMap;
    }
    return stream;
  }

  /**
   * Writes into the final array without growing it; the offsets come from the layout in encode,
   * which sized the array exactly. A BadStreamDataException becomes an unchecked
   * PRRuntimeException.
   */
  private void putInt(int aOffset, int aValue)
  {
    try
    {
      ByteArrayUtil.putInt(mByteStream, aOffset, false, aValue, StorageStreamCommonImpl.getEnvAdapter());
    }
    catch (BadStreamDataException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  private void putBytes(int aOffset, byte[] aBytes)
  {
    System.arraycopy(aBytes, 0, mByteStream, aOffset, aBytes.length);
  }

  /**
   * Writes the section id as one byte (the char is cut to its low byte) followed by the int
   * offset, and returns the offset of the next entry.
   */
  private int putSectionEntry(int aOffset, char aSectionID, int aSectionOffset)
  {
    mByteStream[aOffset] = (byte) aSectionID;
    putInt(aOffset + 1, aSectionOffset);
    return aOffset + DirectStreamV7.SIZE_OF_SECTIONENTRY;
  }

  /**
   * Growable byte buffer for the pieces of the stream.
   */
  private static class StreamSection
  {
    /**
     * This is only the initial capacity; mCurrentLength, not the array length, marks the bytes
     * written so far.
     */
    protected byte[] mByteSection = new byte[1024];
    protected int mCurrentLength = 0;

    /**
     * Appends an int and returns the offset it was written at, which callers keep as the value's
     * position. The array returned by ByteArrayUtil replaces mByteSection, which lets the buffer
     * grow past its first 1024 bytes.
     */
    protected int writeInt(int aInt)
    {
      try
      {
        mByteSection = ByteArrayUtil.putInt(mByteSection, mCurrentLength, true, aInt, StorageStreamCommonImpl.getEnvAdapter());
        int valueOffset = mCurrentLength;
        mCurrentLength += 4;
        return valueOffset;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Only the low 8 bits are stored, so writeByte('Y') and writeByte(marker) each take one byte.
     */
    protected int writeByte(int aInt)
    {
      mByteSection = ByteArrayUtil.putByte(mByteSection, mCurrentLength, true, (byte) (aInt & 0xFF), StorageStreamCommonImpl.getEnvAdapter());
      int valueOffset = mCurrentLength;
      mCurrentLength += 1;
      return valueOffset;
    }

    protected int writeString(String aString)
    {
      mByteSection = ByteArrayUtil.putStringUTF16(mByteSection, mCurrentLength, true, aString, StorageStreamCommonImpl.getEnvAdapter());
      int valueOffset = mCurrentLength;
      // Two bytes per UTF-16 char, so "ab" advances the length by 4.
      mCurrentLength += aString.length() * 2;
      return valueOffset;
    }

    protected int writeByteArray(byte[] aByteArray, int aLength)
    {
      mByteSection = ByteArrayUtil.putByteArray(mByteSection, mCurrentLength, true, aByteArray, aLength, StorageStreamCommonImpl.getEnvAdapter());
      int valueOffset = mCurrentLength;
      mCurrentLength += aLength;
      return valueOffset;
    }

    /**
     * Overwrites an int that was already written, such as a length or count known only after later
     * writes. It does not move mCurrentLength, so the offset must lie below it.
     */
    protected void patchInt(int aOffset, int aInt)
    {
      try
      {
        ByteArrayUtil.putInt(mByteSection, aOffset, false, aInt, StorageStreamCommonImpl.getEnvAdapter());
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Copies only the written bytes and drops the unused capacity.
     */
    protected byte[] toByteArray()
    {
      byte[] result = new byte[mCurrentLength];
      System.arraycopy(mByteSection, 0, result, 0, mCurrentLength);
      return result;
    }
  }

  //////////////////////////////////////
  // String section

  /**
   * String section: length, number of entries, then the entries. An entry is a string
   * (byte length, hash, UTF-16 chars) or binary data (negated byte length, bytes). Strings and
   * binaries are referred to by their byte offset from the first entry; -1 means no value.
   */
  class StringSection extends StreamSection
  {
    /**
     * Counts strings and binaries alike; written after the section length.
     */
    private int mItemCount;
    /**
     * Maps each string to the offset of its entry, so equal strings are stored once and share one
     * offset; binaries are not deduplicated.
     */
    private HashMap<String,Integer> mUnique = new HashMap<String,Integer>();

    int addMessage(String aMsgs)
    {
      // Blank text, as judged by StringUtils.isBlank, counts as no messages and gets -1 instead of
      // an entry.
      if (StringUtils.isBlank(aMsgs))
      {
        return -1;
      }
      return addString(aMsgs);
    }

    int addString(String aString)
    {
      // Both null and "" give -1 and add nothing.
      if ((aString == null) || (aString.length() == 0))
      {
        return -1;
      }
      Integer existing = mUnique.get(aString);
      if (existing != null)
      {
        return existing.intValue();
      }
      // An entry is the byte length, String.hashCode(), then the chars. "ab" takes 4 + 4 + 4 = 12
      // bytes, so the next entry starts 12 bytes later.
      int offset = writeInt(aString.length() * 2);
      writeInt(aString.hashCode());
      writeString(aString);
      mItemCount++;
      mUnique.put(aString, offset);
      return offset;
    }

    int addBinary(byte[] aByteArray, int aLength)
    {
      if (aLength == 0)
      {
        return -1;
      }
      // The negated length marks a binary rather than a string: a 10-byte array is written as -10
      // followed by its 10 bytes.
      int offset = writeInt(-aLength);
      writeByteArray(aByteArray, aLength);
      mItemCount++;
      return offset;
    }

    byte[] buildSection()
    {
      StreamSection section = new StreamSection();
      // The length counts its own int and the count int, so a single 12-byte string entry gives
      // 20. Entry offsets stay relative to the first entry because the 8 header bytes are
      // prepended only here.
      section.writeInt(8 + mCurrentLength);
      section.writeInt(mItemCount);
      section.writeByteArray(mByteSection, mCurrentLength);
      return section.toByteArray();
    }
  }

  //////////////////////////////////////
  // Page section

  /**
   * Writer for the page section, and for the message and hash sections that hang off the pages.
   */
  class PageSection
  {
    /**
     * A page's position in this list is the page index used everywhere else; index 0 is the
     * top-level page, since encode adds it first.
     */
    List<PageEntry> mPageEntries = new ArrayList<PageEntry>();

    /**
     * Both stay null until buildSection runs; encode reads them only afterwards.
     */
    private byte[] mMessageSection;
    private byte[] mHashSection;

    /**
     * One property of a page entry: the 16-byte property entry plus the messages kept for it.
     */
    class PropertyEntry
    {
      /**
       * Needed for the hash bucket and for the name hash that write stores, in addition to the
       * name's string index.
       */
      String mName;
      int mNameIndex;
      int mValueIndex = -1;
      int mAttributeIndex = -1;
      int mMessagesIndex = -1;
      /** (list index, message index) pairs for list elements with messages. */
      List<int[]> mListMessages;
      /**
       * Set by buildHashTable and has no meaning before it runs.
       */
      int mBucket;

      /**
       * aListIndex is 0-based in both callers: scalar lists count from 0, and page lists pass
       * their 1-based index minus one.
       */
      void addListMessage(int aListIndex, int aMessagesIndex)
      {
        if (mListMessages == null)
        {
          mListMessages = new ArrayList<int[]>();
        }
        mListMessages.add(new int[] { aListIndex, aMessagesIndex });
      }

      boolean hasMessages()
      {
        // Messages on list elements alone are enough for the property to get an entry in the
        // message section.
        return mMessagesIndex != -1 || mListMessages != null;
      }
    }

    /**
     * Data of a single page entry.
     */
    class PageEntry
    {
      /** Link holding properties added to this page for the encode; removed once written. */
      List<ClipboardProperty> mLinkSerializationProperties;
      /** Link holding properties added to pages below this one for the encode; removed once written. */
      List<ClipboardProperty> mChildEntryLinkSerializationProperties;
      /** Set when a reference property of the page was written. */
      boolean mReferencePropertiesMarker;
      /** Set when the page value streamed for the property being added holds a forward link. */
      boolean mChildEntryReferencePropertiesMarker;
      /** Set when a transient property of the page was left out. */
      boolean mTransientPropertiesMarker;

      /**
       * Copied from the page's isValid(); lightweight pages keep true.
       */
      boolean mValid = true;
      int mMessagesIndex = -1;
      String mReferenceFromTop;
      List<PropertyEntry> mProperties = new ArrayList<PropertyEntry>();

      /**
       * The string offset of mReferenceFromTop. buildSection sets it only for pages with messages
       * or reference properties; otherwise it stays -1.
       */
      int mReferenceIndex = -1;
      /**
       * Offset of this page's message block from the start of the message section, set by
       * buildSection.
       */
      int mMessagesOffset = -1;
      /**
       * Offset of this page's bucket table, counted from the int after the hash section length.
       */
      int mHashTableOffset = -1;

      boolean hasMessages()
      {
        if (mMessagesIndex != -1)
        {
          return true;
        }
        for (PropertyEntry prop : mProperties)
        {
          if (prop.hasMessages())
          {
            return true;
          }
        }
        return false;
      }

      /**
       * Only the reference and transient flags go into the marker byte. buildSection also ORs
       * every page's marker into the section-wide byte.
       */
      byte getMarker()
      {
        byte marker = 0;
        if (mReferencePropertiesMarker)
          marker |= DirectStreamV7.REFERENCE_PROP_MARKER;
        if (mTransientPropertiesMarker)
          marker |= DirectStreamV7.TRANSIENT_PROP_MARKER;
        return marker;
      }

      /**
       * Orders the properties by hash bucket and returns the bucket table: for each bucket the
       * slot of its first property, or -1. Properties of one bucket sit next to each other.
       */
      int[] buildHashTable()
      {
        // numBuckets becomes the smallest power of two not below the property count, and at least
        // 1. Five properties give 8 buckets; none give one empty bucket.
        int numBuckets = 1;
        while (numBuckets < mProperties.size())
        {
          numBuckets <<= 1;
        }
        for (PropertyEntry prop : mProperties)
        {
          // With a power-of-two count, the mask keeps the low bits. With 8 buckets, a javaHash
          // result ending in binary 101 lands in bucket 5.
          prop.mBucket = (numBuckets - 1) & DirectStreamV7.javaHash(prop.mName.hashCode());
        }
        // Collections.sort is stable, so properties that share a bucket keep the order in which
        // addPage visited them.
        Collections.sort(mProperties, new Comparator<PropertyEntry>()
        {
          public int compare(PropertyEntry aProp1, PropertyEntry aProp2)
          {
            return aProp1.mBucket < aProp2.mBucket ? -1 : (aProp1.mBucket == aProp2.mBucket ? 0 : 1);
          }
        });
        // Buckets with no property keep -1.
        int[] buckets = new int[numBuckets];
        for (int i = 0; i < numBuckets; i++)
        {
          buckets[i] = -1;
        }
        for (int slot = 0; slot < mProperties.size(); slot++)
        {
          int bucket = mProperties.get(slot).mBucket;
          if (buckets[bucket] == -1)
          {
            buckets[bucket] = slot;
          }
        }
        return buckets;
      }

      /**
       * Must run after buildHashTable, because it writes the properties in their current order and
       * the bucket table points at those slots. The layout is a valid byte, a marker byte, four
       * ints, then 16 bytes per property, so a page with 2 properties takes 2 + 16 + 32 = 50
       * bytes.
       */
      void write(StreamSection aTarget)
      {
        aTarget.writeByte(mValid ? 'Y' : 'N');
        aTarget.writeByte(getMarker());
        aTarget.writeInt(mMessagesOffset);
        aTarget.writeInt(mProperties.size());
        aTarget.writeInt(mReferenceIndex);
        aTarget.writeInt(mHashTableOffset);
        for (PropertyEntry prop : mProperties)
        {
          // The name hash stored here is String.hashCode(), not the javaHash value used to choose
          // the bucket.
          aTarget.writeInt(prop.mName.hashCode());
          aTarget.writeInt(prop.mNameIndex);
          aTarget.writeInt(prop.mValueIndex);
          aTarget.writeInt(prop.mAttributeIndex);
        }
      }

      /**
       * Removes the properties recorded for this entry from the clipboard, then drops both lists,
       * so a second call removes nothing.
       */
      void removeLinkSerializationProperties()
      {
        removeAll(mLinkSerializationProperties);
        removeAll(mChildEntryLinkSerializationProperties);
        mLinkSerializationProperties = null;
        mChildEntryLinkSerializationProperties = null;
      }

      private void removeAll(List<ClipboardProperty> aProps)
      {
        if (aProps != null)
        {
          for (ClipboardProperty prop : aProps)
          {
            if (prop != null)
            {
              ((ClipboardPropertyBase) prop).removeFromClipboard(true, false, true);
            }
          }
        }
      }
    }

    /**
     * Builds the page section. Also builds the hash section and the message section, and adds
     * the page references they need to the string section.
     */
    byte[] buildSection()
    {
      // hash section: length, number of tables, then per page: number of buckets and the buckets.
      // A page's table offset counts from the int after the section length.
      StreamSection hashes = new StreamSection();
      // A placeholder for the section length, patched once all tables have been written.
      hashes.writeInt(-1);
      hashes.writeInt(mPageEntries.size());
      for (PageEntry entry : mPageEntries)
      {
        int[] buckets = entry.buildHashTable();
        // writeInt returns the offset from the section start; subtracting 4 makes it relative to
        // the table-count int. The first page's table therefore sits at 4.
        entry.mHashTableOffset = hashes.writeInt(buckets.length) - 4;
        for (int i = 0; i < buckets.length; i++)
        {
          hashes.writeInt(buckets[i]);
        }
      }
      hashes.patchInt(0, hashes.mCurrentLength);
      mHashSection = hashes.toByteArray();

      // message section: length, number of pages with messages, (page index, offset) pairs with
      // offsets from the first block, then one block per page: number of properties with
      // messages, page messages, and per property: entry length, name, messages and
      // (list index, messages) pairs.
      List<Integer> pagesWithMessages = new ArrayList<Integer>();
      StreamSection blocks = new StreamSection();
      List<Integer> blockOffsets = new ArrayList<Integer>();
      for (int pageIndex = 0; pageIndex < mPageEntries.size(); pageIndex++)
      {
        PageEntry entry = mPageEntries.get(pageIndex);
        // Pages with no page, property or list-element messages get no block and keep
        // mMessagesOffset at -1.
        if (!entry.hasMessages())
        {
          continue;
        }
        pagesWithMessages.add(IntegerPool.get(pageIndex));
        blockOffsets.add(IntegerPool.get(blocks.mCurrentLength));
        // The property count is unknown until the loop ends, so a zero is written and patched
        // afterwards.
        int countOffset = blocks.writeInt(0);
        blocks.writeInt(entry.mMessagesIndex);
        int count = 0;
        for (PropertyEntry prop : entry.mProperties)
        {
          if (!prop.hasMessages())
          {
            continue;
          }
          int pairs = prop.mListMessages == null ? 0 : prop.mListMessages.size();
          // The entry length counts its own int plus the name and messages ints (3 ints), plus 8
          // bytes per pair. One list message gives 12 + 8 = 20.
          blocks.writeInt(3 * 4 + pairs * 2 * 4);
          blocks.writeInt(prop.mNameIndex);
          blocks.writeInt(prop.mMessagesIndex);
          for (int i = 0; i < pairs; i++)
          {
            int[] pair = prop.mListMessages.get(i);
            blocks.writeInt(pair[0]);
            blocks.writeInt(pair[1]);
          }
          count++;
        }
        blocks.patchInt(countOffset, count);
      }
      // Blocks start after the length, the count and one 8-byte pair per page, so with two pages
      // that have messages, the blocks start at 24.
      int blocksStart = 8 + pagesWithMessages.size() * 8;
      StreamSection messages = new StreamSection();
      messages.writeInt(blocksStart + blocks.mCurrentLength);
      messages.writeInt(pagesWithMessages.size());
      for (int i = 0; i < pagesWithMessages.size(); i++)
      {
        int pageIndex = pagesWithMessages.get(i).intValue();
        int blockOffset = blockOffsets.get(i).intValue();
        messages.writeInt(pageIndex);
        // For example, with blocksStart 24 and a second block at 20, the pair stores 20 and that
        // page's header stores 44.
        messages.writeInt(blockOffset);
        // the page header counts its messages offset from the start of the section
        mPageEntries.get(pageIndex).mMessagesOffset = blocksStart + blockOffset;
      }
      messages.writeByteArray(blocks.mByteSection, blocks.mCurrentLength);
      mMessageSection = messages.toByteArray();

      // page references are kept for pages whose messages or reference properties are found
      // through the top-level page
      for (PageEntry entry : mPageEntries)
      {
        // Must come after the message pass, which is the only place mMessagesOffset is set, and
        // before the entry writes below, which write mReferenceIndex.
        if (entry.mMessagesOffset != -1 || entry.mReferencePropertiesMarker)
        {
          entry.mReferenceIndex = mStringSection.addString(entry.mReferenceFromTop);
        }
      }

      // page section: length, reference/transient marker of all pages, number of pages, the
      // index of page entry offsets (from the first entry), then the entries
      StreamSection entries = new StreamSection();
      int[] entryOffsets = new int[mPageEntries.size()];
      byte marker = 0;
      for (int i = 0; i < mPageEntries.size(); i++)
      {
        PageEntry entry = mPageEntries.get(i);
        // Entry offsets are relative to the first entry, as in the string and page list sections.
        entryOffsets[i] = entries.mCurrentLength;
        entry.write(entries);
        marker |= entry.getMarker();
      }
      StreamSection section = new StreamSection();
      // The length is the sum of the length int, the marker field, the count int, one int per page
      // offset and the entries.
      section.writeInt(4 + DirectStreamV7.PAGEENTRY_VALID + 4 + entryOffsets.length * 4 + entries.mCurrentLength);
      section.writeByte(marker);
      section.writeInt(entryOffsets.length);
      for (int i = 0; i < entryOffsets.length; i++)
      {
        section.writeInt(entryOffsets[i]);
      }
      section.writeByteArray(entries.mByteSection, entries.mCurrentLength);
      return section.toByteArray();
    }

    byte[] getMessageSection()
    {
      return mMessageSection;
    }

    byte[] getHashSection()
    {
      return mHashSection;
    }

    /**
     * Builds the reference to a property from the reference of its page.
     */
    String getReferenceToThisProp(String aReferenceFromTop, String propName, boolean aIsGroup)
    {
      // A null reference gives null. Lightweight properties always get null, since no page
      // reference is passed for them.
      String propRef = null;
      if (aReferenceFromTop != null)
      {
        if (aIsGroup)
        {
          propRef = PropertyReferenceImpl.addSubscript(aReferenceFromTop, propName);
        }
        else
        {
          propRef = PropertyReferenceImpl.addProperty(aReferenceFromTop, propName);
        }
      }
      return propRef;
    }

    /**
     * Adds a page to the PageSection.
     *
     * @param aPage                  the page to add
     * @param aIsGroup               whether the page is the value of a group property
     * @param aReferenceFromTop      reference to this page from the top-level page
     * @param aIsGroupElement        must be set to true if caller is serializing a group element otherwise false
     * @param aForceNeverCacheResultsProperty
     *
     * @return index into the page section that represents the added page.
     */
    int addPage(ClipboardPage aPage,
                boolean aIsGroup,
                String aReferenceFromTop,
                boolean aIsGroupElement,
                boolean aForceNeverCacheResultsProperty)
    {
      ClipboardPageAPI clipboardPage = (ClipboardPageAPI) aPage;
      try
      {
        // Set for the whole call and cleared in the finally block, even when encoding a nested
        // page throws.
        clipboardPage.setIsBeingEncoded(true); // tell clip page not to change it.

        // The index is reserved before any nested page is added.
        int curIndex = mPageEntries.size();
        PageEntry entry = new PageEntry();
        // Adding the entry first gives the parent a lower index than any page nested under it.
        mPageEntries.add(entry);
        entry.mReferenceFromTop = aReferenceFromTop;

        // Runs for every page, group values included, before any property is read.
        StorageStreamCommonImpl.serializeChangeList(clipboardPage, mParameters);

        boolean pageHasSerializableJavaObject = false;

        // Java object handling and link serialisation properties apply only to pages that are not
        // group values.
        if (!aIsGroup)
        {
          PRObjectWrapper javaPageObject = clipboardPage.getAttachedJavaObject(false);

          // For pages of an embed-Java class, the decision comes from the pySerializeJavaObject
          // setting on the definition of the property holding the page; for a list element, the
          // list property is looked up instead. For other pages with an attached object, a
          // PRObjectWrapperExtended is asked, and any other wrapper is serialised by default.
          if (clipboardPage.extendsEmbedJavaClass() || javaPageObject != null)
          {
            boolean serializeObject = true;

            if (clipboardPage.extendsEmbedJavaClass())
            {
              ClipboardProperty parentProp = clipboardPage.getParentProperty();
              if (parentProp != null && parentProp.isListElement())
              {
                parentProp = parentProp.getParentProperty();
              }
              EngineDictionary.I dict = (EngineDictionary.I) mTopLevelPage.getDictionary();
              ClipboardPage propDef = null;

              if (dict != null && parentProp != null)
              {
                propDef = dict.getPropertyDefinition(parentProp);
              }
              if (propDef != null)
              {
                String serializeFlag = propDef.getString("pySerializeJavaObject");
                serializeObject = StringUtils.interpretBoolean(serializeFlag);
              }
            }
            else
            {
              if (javaPageObject instanceof PRObjectWrapperExtended)
              {
                serializeObject = ((PRObjectWrapperExtended) javaPageObject).isSerializable();
              }
            }

            if (serializeObject && javaPageObject != null)
            {
              // A Serializable object is stored in pzJavaPageObject and encoded with the page's
              // properties. Otherwise the page is still encoded without it, and a message goes to
              // the parameters and to the log.
              if (javaPageObject instanceof Serializable)
              {
                // Store the java page object in the property "pzJavaPageObject" so it is persisted with the page
                ClipboardProperty javaObjectProp = clipboardPage.getProperty("pzJavaPageObject");
                javaObjectProp.setValue(javaPageObject);
                // Passed to ClipboardPageBase.values in the unsorted path below.
                pageHasSerializableJavaObject = true;
              }
              else
              {
                String message = "Java page not serializable on " + aReferenceFromTop +
                                 ": page name: \"" + clipboardPage.getName() +
                                 "\", page class: \"" + clipboardPage.getClassName() + "\", Java Class: " + javaPageObject.getClass().getName();

                if (mParameters != null)
                  mParameters.addUnserializableJavaObjectMessage(message);

                if (oLog.isWarnEnabled())
                  oLog.warn(message);
              }
            }
          }

          // add the link serialization properties before encoding; the entry records them
          StorageStreamCommonImpl.addLinkSerializationProperties(clipboardPage, mRefPropSerializationVersion,
            mParameters != null && mParameters.mIsPassivation, entry);
        }

        if (aIsGroupElement && clipboardPage.getString("pxSubscript").length() == 0)
        {
          // in case the page is a grouped page the pxSubscript is extracted from the page reference,
          // e.g., .Goals(k) -+> k will be taken as the subscript
          clipboardPage.putStringOverride("pxSubscript",
              getSubscriptFromLastPropertyInReference(aReferenceFromTop),
              true, false, false, false, true);
        }
        else
        {
          // For pages in a list-mode parent, fill in the list subscript
          // if we're using AUTO subscripts
          ClipboardProperty parent = null;
          if (clipboardPage.getParentProperty() != null)
          {
            // The page's parent property is its list element, and that element's parent is the
            // list itself, whose mode is checked for 'L' below.
            parent = clipboardPage.getParentProperty().getParentProperty();
          }

          if (ClipboardPageBase.gAutoListSubscript)
          {
            if (parent != null && parent.getMode() == 'L')
            {
              clipboardPage.putStringOverride("pxListSubscript",
                      getSubscriptFromLastPropertyInReference(aReferenceFromTop),
                      true, false, false, false, true);
            }
          }
        }

        // The iterator is created after the subscripts above were set, so those overrides are
        // among the properties encoded.
        Iterator pageIterator;
        if (mSortProperties)
        {
          // Values are ordered by Collator on the page's map keys. buildHashTable later reorders
          // by bucket, and this order survives only within each bucket.
          TreeMap tm = new TreeMap(Collator.getInstance());
          tm.putAll(clipboardPage);
          pageIterator = tm.values().iterator();
        }
        else
        {
          Collection temp;
          if (clipboardPage instanceof ClipboardPageBase)
          {
            // For a ClipboardPageBase the values are taken with the Java-object flag set above;
            // other pages use their plain values().
            temp = ((ClipboardPageBase) clipboardPage).values(false, pageHasSerializableJavaObject);
          }
          else
          {
            temp = clipboardPage.values();
          }
          pageIterator = temp.iterator();
        }

        entry.mValid = clipboardPage.isValid();
        // Page-level messages; -1 when blank.
        entry.mMessagesIndex = mStringSection.addMessage(clipboardPage.getRawMessages());

        while (pageIterator.hasNext())
        {
          ClipboardProperty prop = (ClipboardProperty) pageIterator.next();
          // prop.getName() serves as aPropName, the name used for references and for the
          // pyConclusionObject test.
          addProperty(entry, clipboardPage, prop, aReferenceFromTop, null, null, null, aIsGroup, aForceNeverCacheResultsProperty, prop.getName());
        }

        if (!aIsGroup) // remove the link serialization properties added above
        {
          // Removal happens after all properties, nested pages included, have been written, so the
          // added properties end up in the stream but are not left on the page.
          entry.removeLinkSerializationProperties();
          StorageStreamCommonImpl.removeLinkSerializationProperties(clipboardPage, mRefPropSerializationVersion);
        }

        // The index of this page's entry, which the caller uses as a property value index or a
        // page list element.
        return curIndex;
      }
      catch (BadReferenceException ex)
      {
        // A BadReferenceException from reading a subscript out of the reference is rethrown as an
        // InvalidReferenceException with the same reference and reason.
        throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
      }
      finally
      {
        clipboardPage.setIsBeingEncoded(false); // tell clip page that they can change it.
      }
    }

    /**
     * Extract the pxSubscript value from a reference, e.g.
     * .Goals(k)  => k will be extracted
     */
    private String getSubscriptFromLastPropertyInReference(String aReferenceFromTop)
    throws BadReferenceException
    {
      return PropertyReferenceUtilities.getLastProperty(aReferenceFromTop, false, true, StorageStreamCommonImpl.getEnvAdapter());
    }

    /**
     * Lightweight Pages do not need to be created and are persisted with minimal information.
     */
    int addLightweightPage(ClipboardPage aParentPage, String aReferenceFromTop, List aColumnNames, List aColumnInfos, String[] aRowData)
    {
      // As in addPage, the index is the entry's position in mPageEntries. The entry keeps the
      // default validity and has no page messages.
      int curIndex = mPageEntries.size();
      PageEntry entry = new PageEntry();
      mPageEntries.add(entry);
      entry.mReferenceFromTop = aReferenceFromTop;

      // Columns beyond the shorter of the row and the name list are dropped, so a 5-value row with
      // 3 names gives 3 properties.
      int numColumns = Math.min(aRowData.length, aColumnNames.size());
      for (int colIdx = 0; colIdx < numColumns; colIdx++)
      {
        // No property object is passed, so addProperty takes the mode from the column info and the
        // value from the row.
        addProperty(entry,
                    aParentPage,
                    null,
                    null,
                    (String) aColumnNames.get(colIdx),
                    (ImmutablePropertyInfo) aColumnInfos.get(colIdx),
                    aRowData[colIdx],
                    false,
                    false,
                    null);
      }
      return curIndex;
    }

    /**
     * Add a property to the page entry.
     *
     * @param aEntry                    entry to add property to
     * @param aParent                   page that holds the property
     * @param aPropertyObject           property to add, null for lightweight properties
     * @param aReferenceToThisProp      reference to the page holding this property, from the top level page
     * @param aName                     for Lightweight properties the name must be supplied explicitly
     * @param aPropInfo                 needed only for LW
     * @param aPropertyValue            for lightweight properties the property value must be supplied explicitly
     * @param aIsGroupElement           flag indicating if the parent of this property is a group page
     * @param aForceNeverCacheResultsProperty
     * @param aPropName                 name used for references and to compare with the special property name "pyConclusionObject"
     * @return                          true if property was added, false otherwise
     */
    private boolean addProperty(PageEntry aEntry,
                                ClipboardPage aParent,
                                ClipboardProperty aPropertyObject,
                                String aReferenceToThisProp,
                                String aName,
                                ImmutablePropertyInfo aPropInfo,
                                String aPropertyValue,
                                boolean aIsGroupElement,
                                boolean aForceNeverCacheResultsProperty,
                                String aPropName)
    {
      ClipboardPropertyAPI clipboardProperty = (ClipboardPropertyAPI) aPropertyObject;
      char propMode;
      String propertyValue = aPropertyValue;

      if (aPropertyObject == null) // only for lightweight props
      {
        propMode = aPropInfo.getMode();
      }
      else
      {
        // A virtual property with a feature property is encoded from the feature property,
        // including its name, page and mode.
        if (aPropertyObject instanceof VirtualClipboardPropertyImpl)
        {
          VirtualClipboardPropertyImpl vProp = (VirtualClipboardPropertyImpl) aPropertyObject;
          if (vProp.getFeatureProp() != null)
          {
            clipboardProperty = vProp.getFeatureProp();
          }
        }
        aParent = clipboardProperty.getParentPage();
        aPropInfo = clipboardProperty.getPropertyInfo();
        propMode = aPropInfo.getMode();
        aName = clipboardProperty.getName();
        if (clipboardProperty.isString())
        {
          propertyValue = clipboardProperty.getStringValue();
        }
        else if (clipboardProperty.isUnknown())
        {
          propertyValue = "";
        }
      }

      // Properties in modes 'r' and 'y' are never encoded.
      if (propMode == 'r' || propMode == 'y')
      {
        return false;
      }

      // Applies only to mode 's' properties that have an object. Whether a blank value is kept
      // depends on the property's back reference and on mShouldWriteBlankProperties.
      if (clipboardProperty != null)
      {
        // If the ClipboardProperty is blank, we don't include it
        if (propMode == 's' && !ClipboardUtilitiesImpl.shouldEncodeProperty(propertyValue, clipboardProperty.hasBackReference(), mShouldWriteBlankProperties))
        {
          return false;
        }
      }

      if ((aName == null) || (aName.length() == 0))
      {
        // The message falls back on aPropName because aName is empty.
        throw new PRRuntimeException("attempted to place unnamed property into storage stream: " + getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement));
      }
      // pzStatus is never encoded.
      if (aName.equals("pzStatus"))
      {
        return false;
      }

      // Skip properties that are transient for the class of the parent page
      if (aPropertyObject != null)
      {
        // Transient properties are kept during passivation, when there is no parent page and for
        // group elements. Otherwise the dictionary conclusion for the name decides, judged against
        // the parent page's class.
        if ((mParameters == null || !mParameters.mIsPassivation) &&
            aParent != null &&
            !clipboardProperty.isGroupElement())
        {
          String aClassName = aParent.getClassName();
          PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aName);
          if (conclusion != null)
          {
            // Without a thread, the default shared tenant and the global dictionary are used; with
            // one, its requestor's tenant and the thread's dictionary are used.
            TenantIdentifier tiRef = TenantIdentifier.oDefaultShared;
            PRThread prtRef = ThreadContainer.get();
            if (prtRef != null)
            {
              tiRef = ((IPRRequestor) prtRef.getRequestor()).getTenantIdentifier();
            }

            boolean isTransient = conclusion.isTransientProperty(tiRef, aClassName, (prtRef == null) ? DictionaryImpl.getDictionary() : (EngineDictionary.I) ThreadContainer.get().getDictionary());

            if (isTransient)
            {
              // The page records that something was left out, which ends up in its marker byte.
              aEntry.mTransientPropertiesMarker = true;
              return false;
            }
          }
        }
      }

      PropertyEntry propEntry = new PropertyEntry();
      propEntry.mName = aName;
      // From here on the property is always added, with value index -1 when it has no value.
      propEntry.mNameIndex = mStringSection.addString(aName);

      try
      {
        // This exact-case match forces mode J on the property; the branch test further down also
        // accepts other cases of the name.
        if ("pyConclusionObject".equals(aPropName) && clipboardProperty != null)
        {
          // pyConclusionObject is always encoded as a Java object
          clipboardProperty.setMode('J');
          propMode = 'J';
        }
        boolean isEmpty = false;
        if (clipboardProperty != null)
        {
          clipboardProperty.setIsBeingEncoded(true); // tell clipboard property/page that they can not be modified
          // isEmpty(true) is used by the list and Java-object branches; the page branch
          // re-evaluates emptiness with isEmpty() after fetching the page value.
          isEmpty = clipboardProperty.isEmpty(true);
          propMode = clipboardProperty.getPropertyInfo().getMode(); // re-read the mode from the property info
        }

        int valueIndex = -1;

        if (PropertyInfoBase.isModePage(propMode) || PropertyInfoBase.isModeGroup(propMode))
        {
          ClipboardPage internalPageValue = null;
          boolean childHasReference = false;
          if (clipboardProperty != null)
          {
            try
            {
              // Reset before and after, so the flag that getPageValueForStream sets through aEntry
              // reflects only this property's page value and does not leak into the next property.
              aEntry.mChildEntryReferencePropertiesMarker = false;
              internalPageValue = StorageStreamCommonImpl.getPageValueForStream(clipboardProperty, mRefPropSerializationVersion, aEntry);
              childHasReference = aEntry.mChildEntryReferencePropertiesMarker;
              aEntry.mChildEntryReferencePropertiesMarker = false;
            }
            finally
            {
              if (((ClipboardPageAPI) clipboardProperty.getParentPage()).isVirtualPage())
              {
                // look the reference up again on the top level page
                ((ClipboardPageAPI) aParent).getTopLevelPage().getIfPresent(aReferenceToThisProp);
              }
            }
            isEmpty = clipboardProperty.isEmpty();
          }

          // properties with a reference are kept even when empty
          if (clipboardProperty != null && internalPageValue != null && (!isEmpty || clipboardProperty.hasReference()))
          {
            // Group values reference their elements by subscript, other pages by property name.
            String refToProp = getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement);
            // This recurses: the nested page takes the next page index, and that index becomes
            // this property's value.
            valueIndex = addPage(internalPageValue, PropertyInfoBase.isModeGroup(propMode), refToProp, aIsGroupElement, false);
            // The flag is applied to the child's entry, which exists only now that addPage has
            // returned its index.
            if (childHasReference)
            {
              // the page written for the property carries the forward link
              mPageEntries.get(valueIndex).mReferencePropertiesMarker = true;
            }
          }
        }
        else if (PropertyInfoBase.isModeList(propMode))
        {
          if ((propMode == 'l') || (propMode == 'u') || (propMode == 'o'))
          {
            if (!isEmpty && clipboardProperty != null)
            {
              // binary entry: number of elements, then one value index per element
              int entriesInList = clipboardProperty.size();
              StreamSection listBuff = new StreamSection();
              // For example, the strings "a", "b", "a" give count 3 and offsets x, y, x, because
              // equal strings share one entry. The whole buffer is then stored as a single binary.
              listBuff.writeInt(entriesInList);
              int listIndex = 0;
              Iterator iterator = clipboardProperty.iterator();
              while (iterator != null && iterator.hasNext())
              {
                ClipboardPropertyAPI elemClipboardProp = (ClipboardPropertyAPI) iterator.next();
                if (elemClipboardProp.getMode() == 'J')
                {
                  // Java-object elements are stored as binaries and other elements by their string
                  // value; an element with no bytes or an empty value gives -1.
                  listBuff.writeInt(addJavaObject(elemClipboardProp));
                }
                else
                {
                  listBuff.writeInt(mStringSection.addString(elemClipboardProp.getStringValue()));
                }
                int elemMsgsIndex = mStringSection.addMessage(elemClipboardProp.getRawMessages());
                if (elemMsgsIndex != -1)
                {
                  // listIndex counts from 0 here.
                  propEntry.addListMessage(listIndex, elemMsgsIndex);
                }
                listIndex++;
              }
              // The value index is the offset of that binary in the string section.
              valueIndex = mStringSection.addBinary(listBuff.mByteSection, listBuff.mCurrentLength);
            }
          }
          else if (PropertyInfoBase.isModePageList(propMode))
          {
            if (!isEmpty && clipboardProperty != null)
            {
              // Here the value index is the page list's index in the page list section, not a
              // string offset.
              valueIndex = mPageListSection.addPageList(aParent.getClassName(), clipboardProperty,
                  getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement), aForceNeverCacheResultsProperty, propEntry);
            }
          }
          else
          {
            // List modes other than these are rejected with an exception rather than dropped.
            throw new PRRuntimeException("unsupported property mode " + PropertyInfoBase.getModeName(propMode) + " for property " + getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement));
          }
        }
        else if (PropertyInfoBase.isModeJavaObject(propMode) || "pyConclusionObject".equalsIgnoreCase(aPropName))
        {
          if (!isEmpty && clipboardProperty != null)
          {
            // -1 when serialisation yields no bytes.
            valueIndex = addJavaObject(clipboardProperty);
          }
        }
        else if (PropertyInfoBase.isModeString(propMode) || PropertyInfoBase.isModeUnknown(propMode))
        {
          // Null and empty strings get no string entry, and the value index stays -1.
          if (propertyValue != null && propertyValue.length() > 0)
          {
            valueIndex = mStringSection.addString(propertyValue);
          }
        }
        else
        {
          throw new PRRuntimeException("unsupported property mode " + PropertyInfoBase.getModeName(propMode));
        }

        propEntry.mValueIndex = valueIndex;
        if (clipboardProperty != null)
        {
          // Lightweight properties have no messages.
          propEntry.mMessagesIndex = mStringSection.addMessage(clipboardProperty.getRawMessages());
        }

        String attr;
        if (clipboardProperty != null)
        {
          attr = clipboardProperty.getAttribute();
        }
        else // lightweight properties build their attribute from the property info
        {
          StringBuilder attrBuff = StringBuilderFactory.acquire(6);
          attrBuff.append("@Z:").append(aPropInfo.getEntryCode()).append(":");
          attr = StringBuilderFactory.exchangeForString(attrBuff);
        }
        // Attributes go through the same deduplication, so identical attributes are stored once.
        propEntry.mAttributeIndex = mStringSection.addString(attr);

        aEntry.mProperties.add(propEntry);
        return true;
      }
      finally
      {
        if (clipboardProperty != null)
        {
          clipboardProperty.setIsBeingEncoded(false); // tell clipboard property/page that they can now be modified
        }
      }
    }

    private int addJavaObject(ClipboardProperty aValue)
    {
      // Serialisation is done by StorageStreamCommonImpl with the stream parameters; null bytes
      // mean the property has no value.
      byte[] javaObject = StorageStreamCommonImpl.javaPropertyToByteArray(aValue, mParameters);
      if (javaObject == null)
      {
        return -1;
      }
      return mStringSection.addBinary(javaObject, javaObject.length);
    }
  }

  //////////////////////////////////////
  // Page list section

  /**
   * Writer for the page list section: length, number of page lists, the index of page list
   * offsets (from the first page list), then the page lists, each a count and its page indexes.
   */
  private class PageListSection
  {
    /**
     * One buffer per page list, each holding a count followed by page indexes; buildSection joins
     * them.
     */
    private List<StreamSection> mPageListEntries = new ArrayList<StreamSection>();

    /**
     * Adds a page list to the page list section. Messages of the list elements are recorded on
     * the property entry of the list.
     *
     * @return index into the page list section that represents the added page list.
     */
    int addPageList(String aParentPageClass, ClipboardPropertyAPI aPageList, String aReferenceToThisProp,
                    boolean aForceNeverCacheResultsProperty, PageSection.PropertyEntry aPropEntry)
    {
      // The index is reserved before any element is added, so page lists nested inside the
      // elements get higher indexes.
      int curIndex = mPageListEntries.size();
      StreamSection entry = new StreamSection();
      mPageListEntries.add(entry);

      int entriesInList = aPageList.size();
      // we do not optimize away 0 size because on the read stage we must create the page list.
      entry.writeInt(entriesInList);
      if (entriesInList == 0)
      {
        return curIndex;
      }

      Iterator iterator = aPageList.iterator();
      if (aPageList.isLightweight())
      {
        // This is a lightweight page list. Build the pages from the column data.
        List colNames = aPageList.getColumnNames();
        List colInfos = aPageList.getColumnInfos();
        // Lightweight rows get 1-based subscripts, like full page lists, so the second row is
        // referenced with subscript 2.
        int rowIndex = 1;
        while (iterator.hasNext())
        {
          String[] rowData = (String[]) iterator.next();
          String elemRef = PropertyReferenceImpl.addSubscript(aReferenceToThisProp, rowIndex++);
          entry.writeInt(mPageSection.addLightweightPage(aPageList.getParentPage(), elemRef, colNames, colInfos, rowData));
        }
        return curIndex;
      }

      ArrayList streamList = null;
      // Lists are broken out only on pages whose class starts with "Code-", and only when the
      // caller asked for break-out.
      if (mBreakOutEmbeddedStreams && aParentPageClass != null && aParentPageClass.startsWith("Code-"))
      {
        if (mEmbeddedStreams == null)
        {
          mEmbeddedStreams = new HashMap();
        }
        // The map accumulates per reference, so a reference met twice appends to the same list.
        streamList = (ArrayList) mEmbeddedStreams.get(aReferenceToThisProp);
        if (streamList == null)
        {
          streamList = new ArrayList(entriesInList);
          mEmbeddedStreams.put(aReferenceToThisProp, streamList);
        }
      }

      int listIndex = 1; // starting index of page list is 1
      while (iterator.hasNext())
      {
        ClipboardPropertyAPI elemClipboardProp = (ClipboardPropertyAPI) iterator.next();
        try
        {
          elemClipboardProp.setIsBeingEncoded(true);
          ClipboardPage pageObject = StorageStreamCommonImpl.getPageValueForStream(elemClipboardProp, mRefPropSerializationVersion);
          int pageIndex = -1;
          // Broken-out elements are encoded by a separate encode call with a fresh encoder that
          // sorts like this one and never breaks out further. This stream stores -1 in their place
          // and records no element messages for them.
          if (streamList != null)
          {
            // each element is encoded as a stream of its own; the list holds -1 for it
            streamList.add(encode((ClipboardPageAPI) pageObject, mSortProperties, false));
          }
          else
          {
            String elemRef = PropertyReferenceImpl.addSubscript(aReferenceToThisProp, listIndex);
            pageIndex = mPageSection.addPage(pageObject, false, elemRef, false, aForceNeverCacheResultsProperty);
            // Element messages are stored under the 0-based list index, hence listIndex - 1.
            int msgsIndex = mStringSection.addMessage(elemClipboardProp.getRawMessages());
            if (msgsIndex != -1)
            {
              aPropEntry.addListMessage(listIndex - 1, msgsIndex);
            }
          }
          // Written for every element, -1 for broken-out ones, so the number of entries matches
          // the count written earlier.
          entry.writeInt(pageIndex);
          listIndex++;
        }
        finally
        {
          elemClipboardProp.setIsBeingEncoded(false);
        }
      }
      return curIndex;
    }

    byte[] buildSection()
    {
      StreamSection entries = new StreamSection();
      int[] entryOffsets = new int[mPageListEntries.size()];
      for (int i = 0; i < entryOffsets.length; i++)
      {
        StreamSection listEntry = mPageListEntries.get(i);
        // writeByteArray returns the offset where each list starts, relative to the first list.
        entryOffsets[i] = entries.writeByteArray(listEntry.mByteSection, listEntry.mCurrentLength);
      }
      StreamSection section = new StreamSection();
      // For example, two lists of one page each (8 bytes apiece) give offsets 0 and 8 and a length
      // of 8 + 8 + 16 = 32.
      section.writeInt(8 + entryOffsets.length * 4 + entries.mCurrentLength);
      section.writeInt(entryOffsets.length);
      for (int i = 0; i < entryOffsets.length; i++)
      {
        section.writeInt(entryOffsets[i]);
      }
      section.writeByteArray(entries.mByteSection, entries.mCurrentLength);
      return section.toByteArray();
    }
  }
}
