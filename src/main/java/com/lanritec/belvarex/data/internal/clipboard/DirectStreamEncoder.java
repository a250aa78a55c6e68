package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoConclusionImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.IOException;
import java.io.InputStream;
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
 *  Converts a clipboard page or PropertyStream to a DirectStream.
 *
 */
public class DirectStreamEncoder
{
  private static final String VERSION = ModuleVersion.register( "$Id: DirectStreamEncoder.java 207693 2016-08-11 23:17:59Z builder $");

  protected static final LogHelper oLog = new LogHelper(DirectStreamEncoder.class);

  static  final        int MB                =  1024 * 1024;

  /**
   * Encoders whose size, not counting the string section, exceeds this size
   * will not be re-used.
   */
  static final int STREAM_THREASHOLD  =  20 * MB;

  /**
   * If the byte array of the string section exceeds this size, it is replaced
   * by one of {@link #STRING_SECTION_DEFAULT} size on cleanup.
   */
  static final int STRING_SECTION_THREASHOLD  =  20 * MB;

  /**
   * Size to reset string section to if it grows bigger than {@link #STRING_SECTION_THREASHOLD}.
   */
  static final int STRING_SECTION_DEFAULT     =   1 * MB;

  /**
   * Flag indicating if the encoder pool is enabled.  The pool may be disabled
   * using the processor parameter "clipboard/encoder/poolConfig = no-pool".
   * The encoder pool is enabled by default.
   */
  static final boolean gEncoderPoolEnabled;

  /**
   * Flag indicating if the encoder's contents should be cleared / reset before
   * it's released to the pool.  This may be enabled using the processor parameter
   * "clipboard/encoder/poolConfig = reset-contents".  Contents will not be reset
   * by default.
   */
  static final boolean gResetEncoderContents;

  /**
   * Flag indicating if duplicates should be removed within the AttributeSection.
   * Set by "clipboard/encoder/removeDuplicatesInAttrSec"; true by default.
   */
  static final boolean gRemoveAttributeSecDuplicates;

  /**
   * Initial size of the byte array of each stream section.
   */
  static final int STREAM_SECTION_DEFAULT_BYTE_ARRAY_SIZE = 1024;

  static
  {
    boolean bEncoderPoolEnabled  = true;
    boolean bResetEncoderContents = false;
    // Read once at class load. Changing the setting takes effect only after a restart.
    String  sEncoderHandling     = PREngineProvider.getExec().getSettings().getSetting("clipboard/encoder/poolConfig", "default");

    if (sEncoderHandling.equalsIgnoreCase("no-pool"))
    {
      // The encoder pool has been explicitly disabled.
      bEncoderPoolEnabled = false;
      oLog.warnForced("DirectStreamEncoder pool has been disabled");
    }
    else if (sEncoderHandling.equalsIgnoreCase("reset-contents"))
    {
      // The encoder pool has been enabled and additional resets
      // will be performed to try and reduce heap size further.
      bResetEncoderContents = true;
      oLog.infoForced("DirectStreamEncoder is performing additional content resets");
    }
    else if (!sEncoderHandling.equalsIgnoreCase("default"))
    {
      // We read a value that we didn't understand.
      oLog.error("Encountered unknown value for poolConfig: \"" + sEncoderHandling + "\"; assuming \"default\"");
    }
    gEncoderPoolEnabled = bEncoderPoolEnabled;
    gResetEncoderContents = bResetEncoderContents;

    // Like poolConfig, this is fixed for the life of the class.
    gRemoveAttributeSecDuplicates =
      PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/encoder/removeDuplicatesInAttrSec", true);

  }

  /**
   *  Pool for DSEs
   */
  static List gEncoderPool = new ArrayList();

  private byte[] mByteStream;
  protected ClipboardPageAPI mTopLevelPage;
  protected StringSection mStringSection;
  protected PageSection mPageSection;
  protected PageListSection mPageListSection;
  protected AttributeSection mAttributeSection;
  protected ReferenceSection mReferenceSection;
  protected boolean mSortProperties;
  protected boolean mBreakOutEmbeddedStreams;
  protected HashMap mEmbeddedStreams;
  protected ClipboardPageAPI.GetStreamFormParameter mParameters;
  protected StorageStreamCommon.RefPropSerializationVersions mRefPropSerializationVersion = StorageStreamCommon.DEFAULT_REF_PROP_SERIALIZATION_VERSION;
  Boolean mShouldWriteBlankProperties = null;
  boolean mPageHasMessages;

  /**
   * Private constructor
   */
  private DirectStreamEncoder()
  {
    mStringSection = new StringSection();
    mPageSection = new PageSection();
    mAttributeSection = new AttributeSection();
    mReferenceSection = new ReferenceSection();
    mPageListSection = new PageListSection();
  }

  /**
   * Clears the encoder pool.  The approximate size of each pooled encoder
   * is logged at warn level.
   */
  public static void shutdown()
  {
    if (gEncoderPoolEnabled)
    {
      // Only entries currently in the pool are logged and dropped. Encoders still in use are not
      // affected and may be released back afterwards.
      synchronized (gEncoderPool)
      {
        if (oLog.isWarnEnabled())
        {
          for (int i = 0; i < gEncoderPool.size(); ++i)
          {
            DirectStreamEncoder dseRef = (DirectStreamEncoder) gEncoderPool.get(i);
            oLog.warn("Final approx. size for entry #" + i + ": " + dseRef.getTotalApproxSize());
          }
        }
        gEncoderPool.clear();
      }
    }
  }

  /**
   * Reserve an encoder for use.  An encoder will be obtained from the
   * encoder pool if available but will be dynamically created when
   * the encoder pool is disabled.
   *
   * @return  An encoder instance.
   */
  static DirectStreamEncoder acquireEncoder()
  {
    DirectStreamEncoder encoder;
    if (gEncoderPoolEnabled)
    {
      synchronized (gEncoderPool)
      {
        // The pool is used LIFO: the most recently released encoder is reused first.
        if (gEncoderPool.size() == 0)
        {
          encoder = new DirectStreamEncoder();
        }
        else
        {
          int iLastIndex = gEncoderPool.size() - 1;
          encoder = (DirectStreamEncoder) gEncoderPool.remove(iLastIndex);
        }
      }
    }
    else
    {
      encoder = new DirectStreamEncoder();
    }
    return encoder;
  }

  /**
   * Calculates and returns the approximate memory consumed by this encoder.
   *
   * @return  The total memory used by this encoder.
   */
  int getTotalApproxSize()
  {
    return mStringSection.getApproxSize() +
           mPageListSection.getApproxSize() +
           mPageSection.getApproxSize() +
           mAttributeSection.getApproxSize() +
           mReferenceSection.getApproxSize();
  }

  /**
   * Places the provided encoder in a pool for later re-use.  The encoder
   * may be too big to be added to the pool (see static member
   * variables), in which case the encoder will not be pooled for later
   * re-use.
   *
   * Most data in the encoder will be nulled out / cleaned up before the
   * encoder is re-added to the pool.
   *
   * @param aEncoder    The encoder that is ready for re-use.
   */
  static void releaseEncoder(DirectStreamEncoder aEncoder)
  {
    boolean iReleaseToPool = true;
    int iTotalSize = -1;
    if (!gEncoderPoolEnabled)
    {
      iReleaseToPool = false;
    }
    else if (aEncoder.mPageSection.mPageEntries.size() > 1000)
    {
      // More than 1000 page entries -- don't pool this encoder.
      iReleaseToPool = false;
    }
    else
    {
      // Test to see if the size of everything but the string section is breaking the threshold.
      iTotalSize = aEncoder.getTotalApproxSize();
      // The string section does not count toward the 20 MB limit. Its own cleanup shrinks it once
      // it is over STRING_SECTION_THREASHOLD.
      if ((iTotalSize - aEncoder.mStringSection.getApproxSize()) > STREAM_THREASHOLD)
      {
        iReleaseToPool = false;
      }
    }

    if (iReleaseToPool)
    {
      // The encoder is good -- let's clear it out and put it back in the pool
      // for re-use.
      aEncoder.mByteStream = null;
      aEncoder.mTopLevelPage = null;

      // The page and page list sections must clean up their entries while mItemCount still counts
      // them. Their own cleanup clears the count last.
      aEncoder.mPageSection.cleanup();
      aEncoder.mAttributeSection.cleanup();
      aEncoder.mStringSection.cleanup();
      aEncoder.mReferenceSection.cleanup();
      aEncoder.mPageListSection.cleanup();

      aEncoder.mSortProperties          = false;
      aEncoder.mBreakOutEmbeddedStreams = false;
      aEncoder.mEmbeddedStreams         = null;
      aEncoder.mParameters              = null;
      aEncoder.mRefPropSerializationVersion = StorageStreamCommon.DEFAULT_REF_PROP_SERIALIZATION_VERSION;
      aEncoder.mShouldWriteBlankProperties = null;
      aEncoder.mPageHasMessages = false;

      // Only the add is synchronized. The reset above touches an encoder that no other thread can
      // yet reach.
      synchronized (gEncoderPool)
      {
        gEncoderPool.add(aEncoder);
      }
    }
    else if (oLog.isDebugEnabled())
    {
      // Log that we're not pooling this encoder -- it's too big.
      if (iTotalSize == -1)
      {
        // Total size hasn't been calculated yet -- better calculate that now.
        iTotalSize = aEncoder.getTotalApproxSize();
      }
      oLog.debug("Not releasing BIG encoder of size" + iTotalSize);
    }
  }

  /**
   * Converts a ClipboardPageAPI or PropertyStream to a DirectStream.
   *
   * @param aInputPage                       page to be encoded
   * @param aSortProperties                  whether a sorted clipboard is desired
   * @param aForceNeverCacheResultsProperty  whether to force any CacheResults properties to be treated as non-cached
   *
   * @return  the DirectStream instance that represents the input object
   */
  public static DirectStream encode(Object aInputPage, boolean aSortProperties, boolean aForceNeverCacheResultsProperty)
  {
    return (DirectStream)encode(aInputPage, false, aSortProperties, aForceNeverCacheResultsProperty, null);
  }

  /**
   * Converts a ClipboardPageAPI or PropertyStream to a DirectStream.
   * If embedded streams were broken out then the generated
   * HashMap will contain mappings from reference names to DirectStream
   * objects.  Otherwise this method will return the DirectStream directly.
   *
   * @param aInputPage                       page to be encoded
   * @param aBreakOutEmbeddedStreams         if embedded stream should be programmatically separated from the rest of the page
   * @param aSortProperties                  whether a sorted clipboard is desired
   * @param aForceNeverCacheResultsProperty  whether to force any CacheResults properties to be treated as non-cached
   * @param aParameters                      stream form parameters, may be null
   *
   * @return  the DirectStream instance that represents the input object, or a map of streams
   */
  public static Object encode(Object aInputPage,
                              boolean aBreakOutEmbeddedStreams,
                              boolean aSortProperties,
                              boolean aForceNeverCacheResultsProperty,
                              ClipboardPageAPI.GetStreamFormParameter aParameters)
  {
    try
    {
      // Is this object being passivated
      boolean isPassivation = (aParameters != null && aParameters.mIsPassivation);

      // Calculate checksum if required
      if(aInputPage instanceof ClipboardPageAPI)
      {
        ClipboardPageAPI inputAsClipboardPage = (ClipboardPageAPI) aInputPage;
        String objClass = inputAsClipboardPage.getRawString("pxObjClass", true);
        // This runs before the encoder is chosen, so it can update the page before any property is
        // read.
        StorageStreamCommonImpl.calculateChecksumAndUpdatePage(aParameters, isPassivation, objClass,
                                                               inputAsClipboardPage);

        // Pages of class "System-SavedPages" or "System-Requestor-Context" are always treated as passivation.
        if (objClass != null && !isPassivation && (objClass.equals("System-SavedPages") || objClass.equals("System-Requestor-Context")))
        {
          // Passivated encoders are created fresh and never pooled. Their sections are not shared
          // with pooled encoders.
          isPassivation = true;
        }
      }

      // Get an encoder to use.
      DirectStreamEncoder encoder = isPassivation ?
        new DirectStreamEncoder() : acquireEncoder();

      if (aInputPage instanceof ClipboardPageAPI)
      {
        encoder.mTopLevelPage   = (ClipboardPageAPI) aInputPage;
        // Computed once per top-level page. addProperty relies on it when deciding whether to skip
        // blank 's' properties.
        encoder.mShouldWriteBlankProperties = ClipboardUtilitiesImpl.shouldEncodeEmptyProperiesofThePage(encoder.mTopLevelPage, aParameters);
      }

      if (aParameters != null)
        encoder.mRefPropSerializationVersion = aParameters.mUseReferencePropertySerializationVersion;

      encoder.mParameters  = aParameters;
      encoder.mSortProperties  = aSortProperties;
      encoder.mBreakOutEmbeddedStreams = aBreakOutEmbeddedStreams;

      // add top level page to the page section
      encoder.mPageSection.addPage(aInputPage, false, "", false, aForceNeverCacheResultsProperty);

      // header (magic + section count) plus tag and offset for each section
      int count = 5; // 5 sections
      // Header is 4 bytes of magic plus a 4-byte section count, then five entries of a 1-byte tag
      // and a 4-byte offset: 8 + 5*5 = 33, so the page section starts at byte 33.
      int pageOffset = 8+count*5;

      // Sections are laid out page, string, attribute, reference, page list. Every length must be
      // final here, before any section is written, because the offsets go into the header.
      int stringOffset = pageOffset + encoder.mPageSection.getLength();
      int attrOffset = stringOffset + encoder.mStringSection.getLength();
      int refOffset = attrOffset + encoder.mAttributeSection.getLength();
      int pageListOffset = refOffset + encoder.mReferenceSection.getLength();

      // Example: with page length 100, string 200, attribute 50, reference 24 and page list 8, the
      // offsets are 33, 133, 333, 383 and 407, and finalSize is 415.
      int finalSize = pageListOffset + encoder.mPageListSection.getLength();

      // The array may be larger than finalSize. finalSize is passed to DirectStream so it reads
      // only the encoded bytes.
      encoder.mByteStream = ByteArrayFactory.acquire(finalSize);

      // encode the header
      int byteOffset = 0;
      encoder.mByteStream = ByteArrayUtil.putStringISO8859(encoder.mByteStream, byteOffset, true, "PR6d", StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      // a negative section count marks a stream that holds messages
      if (encoder.mPageHasMessages)
      {
        // Readers take a negative count, e.g. -5, to mean that some message string in the stream
        // is non-blank. Its absolute value is still the section count.
        count = -count;
      }
      encoder.mByteStream = ByteArrayUtil.putInt(encoder.mByteStream, byteOffset, true, count, StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      // Header tags are written in the order P, A, S, R, L, which is not the physical order. A
      // reader must find sections by tag, not by the order of the entries.
      encoder.mByteStream = ByteArrayUtil.putByte(encoder.mByteStream, byteOffset, true, 'P', StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 1;
      encoder.mByteStream = ByteArrayUtil.putInt(encoder.mByteStream, byteOffset, true, pageOffset, StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      encoder.mByteStream = ByteArrayUtil.putByte(encoder.mByteStream, byteOffset, true, 'A', StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 1;
      encoder.mByteStream = ByteArrayUtil.putInt(encoder.mByteStream, byteOffset, true, attrOffset, StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      encoder.mByteStream = ByteArrayUtil.putByte(encoder.mByteStream, byteOffset, true, 'S', StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 1;
      encoder.mByteStream = ByteArrayUtil.putInt(encoder.mByteStream, byteOffset, true, stringOffset, StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      encoder.mByteStream = ByteArrayUtil.putByte(encoder.mByteStream, byteOffset, true, 'R', StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 1;
      encoder.mByteStream = ByteArrayUtil.putInt(encoder.mByteStream, byteOffset, true, refOffset, StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      encoder.mByteStream = ByteArrayUtil.putByte(encoder.mByteStream, byteOffset, true, 'L', StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 1;
      encoder.mByteStream = ByteArrayUtil.putInt(encoder.mByteStream, byteOffset, true, pageListOffset, StorageStreamCommonImpl.getEnvAdapter());
      byteOffset += 4;

      // encode the sections
      encoder.mByteStream = encoder.mPageSection.writeSection(encoder.mByteStream, pageOffset);
      encoder.mByteStream = encoder.mStringSection.writeSection(encoder.mByteStream, stringOffset);
      encoder.mByteStream = encoder.mAttributeSection.writeSection(encoder.mByteStream, attrOffset);
      encoder.mByteStream = encoder.mReferenceSection.writeSection(encoder.mByteStream, refOffset);
      encoder.mByteStream = encoder.mPageListSection.writeSection(encoder.mByteStream, pageListOffset);

      DirectStream stream;
      try
      {
        stream = new DirectStream(encoder.mByteStream, finalSize, StorageStreamCommonImpl.getEnvAdapter());
      }
      catch (BadStreamDataException ex)
      {
        throw new InvalidParameterException("aInputPage", "com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoder", "encode", "Invalid stream data", ex);
      }

      HashMap embeddedStreamMap = encoder.mEmbeddedStreams;
      // The map is created only when a page list from a "Code-" class was broken out. The
      // top-level stream is stored under the empty reference.
      if (embeddedStreamMap != null)
      {
        // make sure the top level stream is part of the return object
        embeddedStreamMap.put("", stream);
      }

      // Send the encoder back. Do not pool passivated encoders
      if (!isPassivation)
      {
        // The encoder is released only after mEmbeddedStreams has been read. Releasing it resets
        // that field to null.
        releaseEncoder(encoder);
      }

      if (embeddedStreamMap == null)
        return stream;

      return embeddedStreamMap;
    }
    catch (BadStreamDataException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * Helper methods for writing DirectStreams
   */
  abstract private class StreamSection
  {
    protected byte[] mByteSection;
    protected int  mCurrentLength;
    protected int  mItemCount;

    protected StreamSection()
    {
      mByteSection = ByteArrayFactory.acquire(STREAM_SECTION_DEFAULT_BYTE_ARRAY_SIZE);
      mCurrentLength = 0;
      mItemCount = 0;
    }

    /**
     * Gets an approximate size for this Stream section.
     * NOTE: length of String section might not accurately
     * reflect the data it holds.
     */
    int getApproxSize()
    {
      // This is buffer capacity, not bytes used, so a pooled encoder is measured by what it holds
      // onto.
      return mByteSection == null ? 0 : mByteSection.length;
    }

    /**
     * Clears / cleans up the section.
     *
     * @param aIsStringSection    Flag indicating we're cleaning up the string section
     */
    void cleanup(boolean aIsStringSection)
    {
      // may only clean up big string sections -- all others are normal cleanup.
      if (gResetEncoderContents)
      {
        // Resetting of the encoder has been requested.
        if (mByteSection.length > STREAM_SECTION_DEFAULT_BYTE_ARRAY_SIZE)
        {
          // Contents of this section exceeds the default.  Re-create it to free up
          // additional memory.  Release existing array first.
          ByteArrayFactory.release(mByteSection);
          mByteSection = null;
          mByteSection = ByteArrayFactory.acquire(STREAM_SECTION_DEFAULT_BYTE_ARRAY_SIZE);
        }
      }
      else if (aIsStringSection && mByteSection.length > STRING_SECTION_THREASHOLD)
      {
        // Reset string section
        ByteArrayFactory.release(mByteSection);
        mByteSection = null;
        mByteSection = ByteArrayFactory.acquire(STRING_SECTION_DEFAULT);
      }

      // we won't need the item count or length anymore
      mItemCount = 0;
      mCurrentLength = 0;
    }

    /**
     * Clears / cleans up a section that is not the string section.
     */
    void cleanup()
    {
      cleanup(false);
    }

    protected int writeInt(int aInt)
    {
      try
      {
        // putInt may return a larger array, so the buffer is reassigned. The offset before the
        // write is returned so that callers can patch the value later.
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

    protected int writeByte(int aInt)
    {
      // Only the low 8 bits are kept, e.g. 'Y' (89) is written as the byte 0x59.
      return writeByte((byte) (aInt & 0xFF));
    }

    protected int writeByte(byte aByte)
    {
      mByteSection = ByteArrayUtil.putByte(mByteSection, mCurrentLength, true, aByte, StorageStreamCommonImpl.getEnvAdapter());
      int valueOffset = mCurrentLength;
      mCurrentLength += 1;
      return valueOffset;
    }

    protected int writeString(String aString)
    {
      mByteSection = ByteArrayUtil.putStringUTF16(mByteSection, mCurrentLength, true, aString, StorageStreamCommonImpl.getEnvAdapter());
      int valueOffset = mCurrentLength;
      // The advance assumes 2 bytes per UTF-16 char, e.g. "abc" takes 6 bytes. This must match
      // what putStringUTF16 writes.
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
     * Returns the length of the section, assuming the section will be written out.
     *
     * @return            length of section
     */
    abstract int getLength();

    /**
     * Write the section into the given byte array, at the specified offset
     *
     * @param aByteArray  array to add the section to
     * @param aOffset     offset into array to place section
     */
    abstract byte[] writeSection(byte[] aByteArray, int aOffset);
  }

  //////////////////////////////////////
  // String section

  /**
   * String to index mapping for duplicate strings
   */
  class StringSection extends StreamSection
  {
    private final static int defaultByteArraySize = 2048;

    private byte[] mIndex;
    private HashMap<String,Integer> mUnique;

    StringSection()
    {
      super();
      mIndex = ByteArrayFactory.acquire(defaultByteArraySize);
      mUnique = new HashMap<String,Integer>();
    }

    public int addMessage( String msgs )
    {
      // Any non-blank message marks the whole stream, which makes the header section count
      // negative.
      if ( !StringUtils.isBlank( msgs ) )
      {
        DirectStreamEncoder.this.mPageHasMessages = true;
      }
      return addString( msgs );
    }

    @Override
    void cleanup()
    {
      super.cleanup(true);

      if (gResetEncoderContents)
      {
        if (mIndex.length != defaultByteArraySize)
        {
          // Re-create the index array with the default size.
          mIndex = ByteArrayFactory.acquire(defaultByteArraySize);
        }
      }
      // The dedup map is replaced on every cleanup so that indexes from a previous stream are
      // never reused.
      mUnique = null;
      mUnique = new HashMap<String,Integer>();
    }

    /**
     * Add string to the string section. Return the index we use to retrieve
     * this string.
     */
    int addString(String aString)
    {
      try
      {
        // Null and "" both map to -1, and readers must treat -1 as no value. This is why
        // addString(null) is used as "no message".
        if ((aString == null) || (aString.length() == 0))
        {
          // no entry for null or empty strings
          return -1;
        }

        int iCount;
        // do we have an entry?
        if (!mUnique.containsKey(aString))
        {
          // no -- create an entry
          iCount = forceAddString(aString);

          // remember that we have this one
          mUnique.put(aString, iCount);
        }
        else
        {
          // yes -- get the existing entry
          iCount = mUnique.get(aString);
        }
        return iCount;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Forces the addition of a string already known to be unique.  NOTE that
     * this implementation should not serve as a replacement for other calls to
     * "addString", only those strings that can be guaranteed to be unique w/o
     * extra calculation or lookup cost.
     */
    protected int forceAddString(String aString) throws BadStreamDataException
    {
      int stringOffset = writeLengthEncodedString(aString);
      // Example: the third item (count 2) has its offset at mIndex bytes 8–11.
      mIndex = ByteArrayUtil.putInt(mIndex, mItemCount * 4, true, stringOffset, StorageStreamCommonImpl.getEnvAdapter());
      mItemCount++;
      return mItemCount - 1;
    }

    /**
     * Add some binary data to the string section
     */
    int addBinary(byte[] aByteArray, int aLength)
    {
      try
      {
        // An empty array yields -1, the same as a null string.
        if (aLength == 0)
        {
          return -1;
        }
        // A binary item is marked by a negative length, e.g. 40 bytes is stored as -40. Strings
        // store their positive byte length, so readers can tell the two apart.
        int stringOffset = writeInt(-aLength);
        writeByteArray(aByteArray, aLength);
        mIndex = ByteArrayUtil.putInt(mIndex, mItemCount * 4, true, stringOffset, StorageStreamCommonImpl.getEnvAdapter());
        mItemCount++;
        return mItemCount - 1;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
      * Flatten this string section into the provided byte array at the specified offset.
      *
      * @return the resulting array
      */
    byte[] writeSection(byte[] aByteArray, int aOffset)
    {
      try
      {
        int offset = aOffset;
        byte[] target = aByteArray;
        target = ByteArrayUtil.putInt(target, offset, true, getLength(), StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        target = ByteArrayUtil.putInt(target, offset, true, mItemCount, StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        // Only mItemCount*4 bytes of mIndex are copied, so leftover entries from earlier use are
        // ignored.
        target = ByteArrayUtil.putByteArray(target, offset, true, mIndex, mItemCount * 4, StorageStreamCommonImpl.getEnvAdapter());
        offset += mItemCount * 4;
        target =  ByteArrayUtil.putByteArray(target, offset, true, mByteSection, mCurrentLength, StorageStreamCommonImpl.getEnvAdapter());

        return target;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Get the length of the string section, in bytes
     */
    int getLength()
    {
      // Made up of the 4-byte length, the 4-byte count, the index table and the data. Example: 3
      // items and 60 data bytes give 8 + 12 + 60 = 80.
      return 8 + mItemCount * 4 + mCurrentLength;
    }

    /**
     * Write a length-encoded string and return the offset where it was written
     */
    private int writeLengthEncodedString(String aString)
    {
      if (aString.length() == 0)
      {
        return -1;
      }

      // The prefix is a byte count, not a char count, e.g. "pyID" gives 8.
      int offset = writeInt(aString.length() * 2);
      writeString(aString);
      return offset;
    }
  }

  /**
   * Writer for AttributeSection
   */
  protected class AttributeSection extends StreamSection
  {
    private HashMap<String,Integer> mUniqueAttribute = new HashMap<String,Integer>();

    int addAttribute(char aSectionID, String aAttribute)
    {
      try
      {
        int attrStringIndex = 0;
        if (gRemoveAttributeSecDuplicates)
        {
          // reuse the entry written earlier for an identical attribute
          Integer attrSectOffset = 0;
          // Duplicates are looked up only by attribute text, so the first entry's section ID is
          // reused even if a later call passes a different aSectionID.
          if ((attrSectOffset = mUniqueAttribute.get(aAttribute)) != null)
          {
            return attrSectOffset.intValue();
          }
          // With deduplication on, each distinct attribute is added to the string section exactly
          // once, so forceAddString cannot create duplicates. With it off, addString still
          // deduplicates the strings, but the 5-byte entries repeat.
          attrStringIndex = mStringSection.forceAddString(aAttribute);
        }
        else
        {
          attrStringIndex = mStringSection.addString(aAttribute);
        }
        int attrSectOffset = writeByte(aSectionID);
        writeInt(attrStringIndex);
        // The map is filled in both modes but only read when deduplication is on.
        mUniqueAttribute.put(aAttribute, attrSectOffset);
        mItemCount++;
        return attrSectOffset;
      }
      catch (BadStreamDataException e)
      {
        throw new PRRuntimeException(e);
      }
    }

    @Override
    byte[] writeSection(byte[] aByteArray, int aOffset)
    {
      try
      {
        int offset = aOffset;
        byte[] target = aByteArray;
        target = ByteArrayUtil.putInt(target, offset, true, getLength(), StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        target = ByteArrayUtil.putInt(target, offset, true, mItemCount, StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        target = ByteArrayUtil.putByteArray(target, offset, true, mByteSection, mCurrentLength, StorageStreamCommonImpl.getEnvAdapter());

        return target;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    @Override
    int getLength()
    {
      return 8 + mCurrentLength;
    }

    @Override
    void cleanup()
    {
      super.cleanup();
      mUniqueAttribute = new HashMap<String,Integer>();
    }
  }

  /**
   * Writer for ReferenceSection
   */
  class ReferenceSection extends StreamSection
  {
    List mReferenceList;

    ReferenceSection()
    {
      super();
      mReferenceList = new ArrayList();
    }

    /**
     * Helper class for sorting the references by hash code
     */
    private class HashedReferenceComparator implements Comparator
    {
      public int compare(Object aObj1, Object aObj2)
      {
        byte[] hash1 = ((HashedReference)aObj1).mHashcode;
        byte[] hash2 = ((HashedReference)aObj2).mHashcode;

        // Only 8 bytes are compared because only 8 are written. References whose hashes agree in
        // those bytes sort as equal.
        return ByteArrayUtil.compare(hash1, 0, hash2, 0, 8);  // only care about the first 8 bytes
      }
    }

    /**
     * Helper class for collecting the data for each fixed-size block.
     */
    private class HashedReference
    {
      byte[] mHashcode;
      int mStringRefIndex;
      int mPageIndex;

      /**
       * Creates a hashed reference, adding the reference to the string section.
       *
       * @param aReference    reference of the page entry for which this hashed reference gets persisted
       * @param aPageIndex    index of entrypage to be persisted
       * @param aForceNeverCacheResultsProperty
       */
      HashedReference(String aReference, int aPageIndex, boolean aForceNeverCacheResultsProperty)
      {
        this(aReference, mStringSection.addString(aReference), aPageIndex, aForceNeverCacheResultsProperty);
      }

      /**
       * this constructor is for cases where we want to reuse existing string lookup data.
       *
       * @param aReference    reference of the page entry for which this hashed reference gets persisted
       * @param aStringIndex  index into the string section
       * @param aPageIndex    index of entrypage to be persisted
       * @param aForceNeverCacheResultsProperty
       */
      HashedReference(String aReference, int aStringIndex, int aPageIndex, boolean aForceNeverCacheResultsProperty)
      {
        mStringRefIndex = aStringIndex;
        try
        {
          mHashcode = DirectStream.hash(aReference, aForceNeverCacheResultsProperty, StorageStreamCommonImpl.getEnvAdapter());
        }
        catch (BadStreamDataException ex)
        {
          throw new PRRuntimeException(ex);
        }
        mPageIndex = aPageIndex;
      }

      /**
       * Clears out the hashcode member for reset / cleanup.
       */
      void cleanup()
      {
        // Hash arrays go back to the env adapter only when reset-contents is on and hash-code
        // mapping is off. Otherwise the list is simply cleared.
        if (gResetEncoderContents)
        {
          // release the hashcode, then drop our reference to it
          if (!StorageStreamCommonImpl.gUseHashCodeMap)
          {
            StorageStreamCommonImpl.getEnvAdapter().release(mHashcode);
          }
          mHashcode = null;
        }
      }
    }

    @Override
    void cleanup()
    {
      super.cleanup();

      // Clean out each HashedReference
      for (Iterator iterator = mReferenceList.iterator(); iterator.hasNext();)
      {
        HashedReference ref = (HashedReference)iterator.next();
        ref.cleanup();
      }
      mReferenceList.clear();
    }

    /**
     * Add a reference to the ReferenceSection
     *
     * @param aReference    String reference of the page entry for which this reference gets persisted
     * @param aIndex        index of entrypage to be persisted
     * @param aForceNeverCacheResultsProperty
     */
    void addReference(String aReference, int aIndex, boolean aForceNeverCacheResultsProperty)
    {
      mReferenceList.add(new HashedReference(aReference, aIndex, aForceNeverCacheResultsProperty));
      mItemCount++;
    }

    /**
     * Add a reference to the ReferenceSection using existing string data.
     *
     * @param aReference    String reference of the page entry for which this reference gets persisted
     * @param aStringIndex  index in the string section for the Reference string
     * @param aIndex        index of entrypage to be persisted
     */
    void addReference(String aReference, int aStringIndex, int aIndex)
    {
      // Use the String data
      mReferenceList.add(new HashedReference(aReference, aStringIndex, aIndex, false));
      mItemCount++;
    }

    /**
      * Get the length of the reference section, in bytes
      */
    int getLength()
    {
      // Example: 10 references take 8 + 160 = 168 bytes.
      return 8 + (mItemCount * 16);  // 16 == fixed-size block == 8 bytes of hashcode plus 8 bytes of offsets
    }

    /**
     * @see com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoder.StreamSection#getApproxSize()
     */
    @Override
    int getApproxSize()
    {
      // The buffer itself is unused here, so the estimate is mostly the computed length.
      int overhead = getLength();
      return overhead + super.getApproxSize();
    }

    @Override
    byte[] writeSection(byte[] aByteArray, int aOffset)
    {
      return writeSection(aByteArray, aOffset, true);
    }

    /**
     * Write the section into the given byte array, at the specified offset
     *
     *
     * @param aByteArray     array to add the section to
     * @param aOffset        offset into array to place section
     * @param aAllowResize   if the array is allowed to grow.
     */
    byte[] writeSection(byte[] aByteArray, int aOffset, boolean aAllowResize)
    {
      try
      {
        // Sorting here changes mReferenceList itself. Calling writeSection again re-sorts the same
        // data.
        Collections.sort(mReferenceList, new HashedReferenceComparator());
        int offset = aOffset;
        byte[] target = aByteArray;
        target = ByteArrayUtil.putInt(target, offset, aAllowResize, getLength(), StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        target = ByteArrayUtil.putInt(target, offset, aAllowResize, mItemCount, StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        for (Iterator iterator = mReferenceList.iterator(); iterator.hasNext();)
        {
          HashedReference ref = (HashedReference)iterator.next();
          target = ByteArrayUtil.putByteArray(target, offset, aAllowResize, ref.mHashcode, 8, StorageStreamCommonImpl.getEnvAdapter());
          offset += 8;
          target = ByteArrayUtil.putInt(target, offset, aAllowResize, ref.mStringRefIndex, StorageStreamCommonImpl.getEnvAdapter());
          offset += 4;
          target = ByteArrayUtil.putInt(target, offset, aAllowResize, ref.mPageIndex, StorageStreamCommonImpl.getEnvAdapter());
          offset += 4;
        }
        return target;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }
  }

  /**
   * Writer for PageSection entries
   */
  class PageSection extends StreamSection
  {

    /** Initial capacity of the page entry list. */
    private final int defaultListSize = 16;

    List mPageEntries;

    PageSection()
    {
      super();
      mPageEntries = new ArrayList(defaultListSize);
    }

    /**
     * Holds the hash of the last property written, which is only used for debug-level collision
     * logging. It is released when the page finishes.
     */
    private byte[] mLastHashCode;//store the previous hashcode to make sure we do not have a hash collision

    /**
     * Clears / cleans up the PageSection.
     */
    @Override
    void cleanup()
    {
      //clearing each PageEntry
      for (int iCount = 0; iCount < mItemCount; iCount++)
      {
        PageEntry ref = (PageEntry) mPageEntries.get(iCount);
        ref.cleanup();
      }

      if (!StorageStreamCommonImpl.gUseHashCodeMap)
      {
        StorageStreamCommonImpl.getEnvAdapter().release(mLastHashCode);
      }

      // With reset-contents on, the list of pooled PageEntry objects is dropped unless it happens
      // to hold exactly 16.
      if (gResetEncoderContents && (mPageEntries.size() != defaultListSize))
      {
        // Go with the default list size.
        mPageEntries = new ArrayList(defaultListSize);
      }
      // call standard cleanup method
      super.cleanup();
    }

    /**
     * @see com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoder.StreamSection#getApproxSize()
     */
    @Override
    int getApproxSize()
    {
      int size = 0;
      if (mPageEntries != null)
      {
        for (Iterator iterator = mPageEntries.iterator(); iterator.hasNext();)
        {
          PageEntry entry = (PageEntry) iterator.next();
          // Counts buffer capacity summed over every kept entry, including ones not used in the
          // last encode.
          size += entry.mByteSection.length;
        }
      }
      return size;
    }

    /**
     * Builds the reference to a property from the reference of its page.
     */
    String getReferenceToThisProp(String aReferenceFromTop, String propName, boolean aIsGroup)
    {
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
     * Orders property objects by the hash of their names.
     */
    private class HashedPropertyNameComparator implements Comparator
    {
      private boolean mHashingClipboardProperties;

      HashedPropertyNameComparator(boolean aHashingClipboardProperties)
      {
        mHashingClipboardProperties = aHashingClipboardProperties;
      }

      public int compare(Object aObj1, Object aObj2)
      {
        byte[] hash1 = null;
        byte[] hash2 = null;
        try
        {
          hash1 = DirectStream.hash(getNameFromPropertyObject(aObj1), false, StorageStreamCommonImpl.getEnvAdapter());
          hash2 = DirectStream.hash(getNameFromPropertyObject(aObj2), false, StorageStreamCommonImpl.getEnvAdapter());
          // Properties are ordered by the first 8 bytes of their name hash. Readers depend on this
          // order.
          int result = ByteArrayUtil.compare(hash1, 0, hash2, 0, 8);  // only care about the first 8 bytes
          return result;
        }
        catch (BadStreamDataException ex)
        {
          throw new PRRuntimeException(ex);
        }
        finally
        {
          // The temporary hashes are released whether or not the compare succeeds.
          if (!StorageStreamCommonImpl.gUseHashCodeMap)
          {
            StorageStreamCommonImpl.getEnvAdapter().release(hash1);
            StorageStreamCommonImpl.getEnvAdapter().release(hash2);
          }
        }
      }

      /**
       * Gets the property name from a clip property or stream property.
       * NOTE: it is expected that the caller is paying attention to
       * what type of object propertyObject is, clip or stream.
       *
       * @param aPropertyObject      ClipboardProperty or PropertyStreamElement
       * @return                    the name of the property (e.g. "pyMaster")
       */
      private String getNameFromPropertyObject(Object aPropertyObject)
      {
        if (mHashingClipboardProperties)
        {
          return ((ClipboardProperty) aPropertyObject).getName();
        }
        return ((PropertyStream.PropertyStreamElement) aPropertyObject).mName;
      }
    }

    /**
     * Orders lightweight property names by their hash.
     */
    private class HashedStringComparator implements Comparator
    {
      public int compare(Object aObj1, Object aObj2)
      {
        byte[] hash1 = null;
        byte[] hash2 = null;
        try
        {
          hash1 = DirectStream.hash((String) aObj1, false, StorageStreamCommonImpl.getEnvAdapter());
          hash2 = DirectStream.hash((String) aObj2, false, StorageStreamCommonImpl.getEnvAdapter());
          int result = ByteArrayUtil.compare(hash1, 0, hash2, 0, 8);  // only care about the first 8 bytes
          return result;
        }
        catch (BadStreamDataException ex)
        {
          throw new PRRuntimeException(ex);
        }
        finally
        {
          if (!StorageStreamCommonImpl.gUseHashCodeMap)
          {
            StorageStreamCommonImpl.getEnvAdapter().release(hash1);
            StorageStreamCommonImpl.getEnvAdapter().release(hash2);
          }
        }
      }
    }

    /**
     * Byte data of a single page entry.
     */
    protected class PageEntry  extends StreamSection
    {
      protected PageEntry()
      {
        super();
      }

      /**
       * Get the length of the PageEntry, in bytes
       */
      int getLength()
      {
        return mCurrentLength;
      }

      /**
       * Write the PageEntry into the given byte array, at the specified offset
       *
       * @param aByteArray  array to add the section to
       * @param aOffset     offset into array to place section
       */
      byte[] writeSection(byte[] aByteArray, int aOffset)
      {
        byte[] target = aByteArray;
        target = ByteArrayUtil.putByteArray(target, aOffset, true, mByteSection, mCurrentLength, StorageStreamCommonImpl.getEnvAdapter());
        return target;
      }
    }

    /**
     * Adds a page to the PageSection.
     *
     * @param aPage                  the page to add
     * @param aIsGroup               whether the page is the value of a group property
     * @param aReferenceFromTop      reference to this page from the page with which we started the process
     * @param aIsGroupElement        must be set to true if caller is serializing a group element otherwise false
     * @param aForceNeverCacheResultsProperty
     *
     * @return index into the page section that represents the added page.
     */
    int addPage(Object aPage,
                boolean aIsGroup,
                String aReferenceFromTop,
                boolean aIsGroupElement,
                boolean aForceNeverCacheResultsProperty)
    {
      // A null page is taken as the clipboard branch, but code below calls methods on
      // clipboardPage. A null page therefore cannot be encoded.
      boolean addingClipboardPage = (aPage == null || aPage instanceof ClipboardPage);

      ClipboardPageAPI clipboardPage = null;
      PropertyStream propertyStream  = null;

      try
      {
        if (addingClipboardPage)
        {
          clipboardPage = (ClipboardPageAPI) aPage;
          // The page is flagged as being encoded so that it is not changed while being read. The
          // finally block at the end always clears the flag.
          clipboardPage.setIsBeingEncoded(true); // tell clip page not to change it.
        }
        else
        {
          propertyStream = (PropertyStream) aPage;
        }


        // The index is reserved before any nested page is added, so this page's index stays lower
        // than those of its children even though they are written first.
        int curIndex = mItemCount;
        mItemCount++;

        StorageStreamCommonImpl.serializeChangeList(clipboardPage, mParameters);

        boolean pageHasSerializableJavaObject = false;

        // Group pages carry no Java page object, so it is only serialized for other pages.
        if(!aIsGroup)
        {
          // Only a clipboard page can carry an attached Java object; a PropertyStream page has none.
          PRObjectWrapper javaPageObject = addingClipboardPage ? clipboardPage.getAttachedJavaObject(false) : null;

          if (addingClipboardPage && (clipboardPage.extendsEmbedJavaClass() || javaPageObject != null))
          {
            boolean serializeObject = true;

            if (clipboardPage.extendsEmbedJavaClass())
            {
              ClipboardProperty parentProp = clipboardPage.getParentProperty();
              if( parentProp != null && parentProp.isListElement() )
              {
                parentProp = parentProp.getParentProperty();
              }
              EngineDictionary.I dict = (EngineDictionary.I) mTopLevelPage.getDictionary();
              ClipboardPage propDef = null;

              if( dict != null && parentProp != null)
              {
                  propDef = dict.getPropertyDefinition(parentProp);
              }
              if( propDef != null)
              {
                  String serializeFlag = propDef.getString("pySerializeJavaObject");
                  // A property definition may turn serialization off through
                  // pySerializeJavaObject. With no definition or no parent, the default is true.
                  serializeObject = StringUtils.interpretBoolean(serializeFlag);
              }
            }
            else
            {
              if(javaPageObject != null && (javaPageObject instanceof PRObjectWrapperExtended))
              {
                PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended) javaPageObject;
                serializeObject = wrapper.isSerializable();
              }
            }

            if(serializeObject && javaPageObject != null)
            {

              if (javaPageObject instanceof Serializable)
              {
                // Store the java page object in the property "pzJavaPageObject" so it is persisted with the page
                ClipboardProperty javaObjectProp = clipboardPage.getProperty("pzJavaPageObject");
                // The object is stored on the page, so it is encoded like any other property.
                // pageHasSerializableJavaObject lets values() include it.
                javaObjectProp.setValue(javaPageObject);
                pageHasSerializableJavaObject = true;
              }
              else
              {
                // Record and log that the java page object can't be serialized.
                String message = "Java page not serializable on " + aReferenceFromTop +
                                 ": page name: \"" + clipboardPage.getName() +
                                 "\", page class: \"" + clipboardPage.getClassName() + "\", Java Class: " + javaPageObject.getClass().getName();

                if(mParameters != null)
                  mParameters.addUnserializableJavaObjectMessage(message);

                if (oLog.isWarnEnabled())
                  oLog.warn(message);
              }
            }
          }
        }

        // Link properties are added only for the encode and are removed after the properties are
        // written. An exception in between skips the removal.
        if(!aIsGroup && addingClipboardPage) // add the link serialization properties before encoding
        {
          StorageStreamCommonImpl.addLinkSerializationProperties(clipboardPage, mRefPropSerializationVersion,
            mParameters != null && mParameters.mIsPassivation, null);
        }

        PageEntry entry;

        // Pooled encoders keep their PageEntry objects, so an existing entry is reused when one is
        // free at this index.
        if (curIndex == mPageEntries.size())
        {
          // need to add a new item
          entry = new PageEntry();
          mPageEntries.add(entry);
        }
        else
        {
          entry = (PageEntry) mPageEntries.get(curIndex);
        }


        Map propertyMap;
        if (addingClipboardPage)
        {
          // An empty pxSubscript on a group element is taken from the reference, e.g. ".Goals(k)"
          // gives "k". This writes to the source page.
          if (aIsGroupElement && clipboardPage.getString("pxSubscript").length() == 0)
          {
            //the page name is called pxSubscript and it might be empty for grouped or listed pages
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
            ClipboardPage page = (aPage instanceof ClipboardPage) ? (ClipboardPage) aPage : null;
            ClipboardProperty parent = null;
            if (page != null && page.getParentProperty() != null)
            {
              parent = page.getParentProperty().getParentProperty();
            }

            if (ClipboardPageBase.gAutoListSubscript)
            {
              // The list subscript is filled in only when the page's grandparent property is in
              // list mode ('L').
              if (parent != null && parent.getMode() == 'L')
              {
                clipboardPage.putStringOverride("pxListSubscript",
                        getSubscriptFromLastPropertyInReference(aReferenceFromTop),
                        true, false, false, false, true);
              }
            }
          }

          propertyMap = clipboardPage;
        }
        else
        {
          try
          {
            propertyStream.expand();
          }
          catch (InvalidStreamError ex)
          {
            throw new PRRuntimeException("caught invalid stream error", ex);
          }
          if (aIsGroupElement)
          {
            String existingSub = propertyStream.getStringValue("pxSubscript");
            if (existingSub == null || existingSub.length() == 0)
            {
              final String aPropInfoCode = "@Z:s?N:";
              final char   aPropertyMode = 's';

              //the page name is called pxSubscript and it might be empty for grouped or listed pages
              // in case the page is a grouped page the pxSubscript is extracted from the page reference,
              // e.g., .Goals(k) -+> k will be taken as the subscript
              String subscriptValue = getSubscriptFromLastPropertyInReference(aReferenceFromTop);

              propertyStream.addPropertyStreamElement("pxSubscript"
                                                      , aPropInfoCode
                                                      , aPropertyMode
                                                      , subscriptValue
                                                      , null
              );
            }
          }

          else
          {
            // Only a clipboard page has a parent property; for a stream page, page stays null.
            ClipboardPage page = (aPage instanceof ClipboardPage) ? (ClipboardPage) aPage : null;
            ClipboardProperty parent = null;
            if (page != null)
            {
              parent = page.getParentProperty();
            }

            if (ClipboardPageBase.gAutoListSubscript)
            {
              if  (parent != null && parent.getMode() == 'L')
              {
                String existingListSub = propertyStream.getStringValue("pxListSubscript");
                if (existingListSub == null || existingListSub.length() == 0)
                {
                  final String aPropInfoCode = "@Z:s?N:";
                  final char   aPropertyMode = 's';

                  String subscriptValue = getSubscriptFromLastPropertyInReference(aReferenceFromTop);

                  propertyStream.addPropertyStreamElement("pxListSubscript"
                                                          , aPropInfoCode
                                                          , aPropertyMode
                                                          , subscriptValue
                                                          , null
                  );
                }
              }
            }
          }
          propertyMap = propertyStream.mPageProperties;
        }


        // Sort enumeration depending on whether caller requested sort
        Iterator pageIterator = null;
        if (propertyMap == null)
        {
          pageIterator = null;
        }
        else
        {
          if (mSortProperties)
          {
            // The sort uses a Collator, so ordering follows the locale. Keys that compare equal
            // collapse into one entry.
            TreeMap tm = new TreeMap(Collator.getInstance());
            tm.putAll(propertyMap);
            pageIterator = tm.values().iterator();
          }
          else
          {
            Collection temp = null;
            if (propertyMap instanceof ClipboardPageBase )
            {
              temp = ((ClipboardPageBase)propertyMap).values(false, pageHasSerializableJavaObject);
            }
            else
            {
              temp = propertyMap.values();
            }
            pageIterator = temp.iterator();
          }
        }

        List listByHashCode = new ArrayList();

        while ((pageIterator != null) && pageIterator.hasNext())
        {
          listByHashCode.add(pageIterator.next());
        }

        //sort all properties on the source page by the hash code of their names
        Collections.sort(listByHashCode, new HashedPropertyNameComparator(addingClipboardPage));


        boolean isPageValid = false;
        if (addingClipboardPage)
        {
          isPageValid = clipboardPage.isValid();
        }
        else
        {
          isPageValid = propertyStream.mValidStatus == 1;
        }

        // Each page entry starts with a validity byte 'Y' or 'N', a 4-byte message index and a
        // 4-byte property count.
        entry.writeByte(isPageValid ? 'Y' : 'N');

        String rawMessages;
        if (addingClipboardPage)
        {
          rawMessages = clipboardPage.getRawMessages();
        }
        else
        {
          rawMessages = ClipboardUtilitiesImpl.messageListToString(propertyStream.sMessageList,false);
        }


        int messageString = mStringSection.addMessage(rawMessages);
        entry.writeInt(messageString);
        // -1 holds the place until the number of properties actually written is known. Skipped
        // properties do not count.
        int numPropsOffset = entry.writeInt(-1); // will be filled in after we're done.
        int numProps = 0;

        String propName;

        // Iterate through all of the source properties for this page
        for (Iterator hashedIterator = listByHashCode.iterator(); hashedIterator.hasNext();)
        {
          Object prop = hashedIterator.next();

          if (addingClipboardPage)
          {
            propName = ((ClipboardProperty)prop).getName();
          }
          else
          {
            propName = ((PropertyStream.PropertyStreamElement)prop).mName;
          }

          if (addProperty(entry, aPage, prop, aReferenceFromTop, null, null, null, aIsGroup, aForceNeverCacheResultsProperty, propName))
          {
            numProps++;
          }
        }
        if (!StorageStreamCommonImpl.gUseHashCodeMap)
        {
          StorageStreamCommonImpl.getEnvAdapter().release(mLastHashCode);
        }
        mLastHashCode = null;

        // stash the number of properties in the correct place
        ByteArrayUtil.putInt(entry.mByteSection, numPropsOffset, false, numProps, StorageStreamCommonImpl.getEnvAdapter());

        if(!aIsGroup && addingClipboardPage) // remove the link serialization properties added above
        {
          StorageStreamCommonImpl.removeLinkSerializationProperties(clipboardPage);
        }

        // The returned index is the page's slot in the page index table, not a byte offset.
        return curIndex;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
      catch (BadReferenceException ex)
      {
        throw new InvalidReferenceException(ex.getRef(), ex.getReason(),ex);
      }
      finally
      {
        // The flag is cleared even when encoding fails. Otherwise the page would stay locked.
        if (addingClipboardPage)
        {
          clipboardPage.setIsBeingEncoded(false); // tell clip page that they can change it.
        }
      }

    }

    /**
     * Extract the pxSubscript value from a reference, e.g.
     * .Goals(k)  => k will be extracted
     * .pxResults  => empty string
     *
     * @param aReferenceFromTop
     * @return
     * @throws BadReferenceException
     */
    private String getSubscriptFromLastPropertyInReference(String aReferenceFromTop)
    throws BadReferenceException
    {

      // note:
      // true => stripOrinalSubscripts will remove the () at the end of the string
      // true => unescape ()
      return PropertyReferenceUtilities.getLastProperty(aReferenceFromTop,false,true, StorageStreamCommonImpl.getEnvAdapter());
    }

    /**
     * Lightweight Pages do not need to be created and are persisted minimal information.
     */
    int addLightweightPage(ClipboardPage aParentPage, List aColumnNames, List aColumnInfos, String[] aRowData)
    {
      try
      {
        int curIndex = mItemCount;
        mItemCount++;

        PageEntry entry;

        if (curIndex == mPageEntries.size())
        {
          // need to add a new item
          entry = new PageEntry();
          mPageEntries.add(entry);
        }
        else
        {
          entry = (PageEntry) mPageEntries.get(curIndex);
        }

        // Need to ensure the column names are sorted
        Map columnPositionMap = null;

        // Sorting by Collator maps column names to their positions. Duplicate names keep only the
        // last position.
        if (mSortProperties)
        {
          columnPositionMap = new TreeMap(Collator.getInstance());
          int columnPos = 0;
          Iterator columnNameIter = aColumnNames.iterator();
          while (columnNameIter.hasNext())
          {
            columnPositionMap.put(columnNameIter.next(), IntegerPool.get(columnPos));
            columnPos++;
          }
        }

        // Map the lightweight property names to their position in the column array.
        Iterator columnPositionIterator = null;
        if (mSortProperties)
        {
          columnPositionIterator = columnPositionMap.values().iterator();
        }
        //sort all lightweight properties on the source Row by the hash code of their names.
        Map columnPositionMapByHashcode = new TreeMap(new HashedStringComparator());
        int colIdx = 0;
        // Only columns present both in the name list and in the row are used. Example: 5 names and
        // a 3-value row give 3 columns.
        while (colIdx < Math.min(aRowData.length, aColumnNames.size()))
        {
          int currColumn = colIdx;
          if (mSortProperties)
          {
            currColumn =  ((Integer)columnPositionIterator.next()).intValue();
            if (currColumn >= aRowData.length )
            {
              // When sorting, a skipped column does not advance colIdx. If more than
              // aRowData.length names map to positions beyond the row, this loop runs out of
              // positions and fails.
              continue;
            }
          }
          columnPositionMapByHashcode.put(aColumnNames.get(currColumn), IntegerPool.get(currColumn));
          colIdx++;
        }

        entry.writeByte('Y');
        int messageString = mStringSection.addString(null);
        entry.writeInt(messageString); // no messages
        int numPropsOffset = entry.writeInt(-1); // will be filled in after we're done.
        int numProps = 0;

        for (Iterator hashedIterator = columnPositionMapByHashcode.values().iterator(); hashedIterator.hasNext();)
        {
          colIdx = ((Integer)hashedIterator.next()).intValue();
          if (colIdx >= aRowData.length)
          {
            continue;
          }
          if (addProperty(entry,
                          aParentPage,
                          null,
                          null,
                          (String) aColumnNames.get(colIdx),
                          (ImmutablePropertyInfo) aColumnInfos.get(colIdx),
                          aRowData[colIdx],
                          false,
                          false,
                          null))
          {
            numProps++;
          }
        }
        if (!StorageStreamCommonImpl.gUseHashCodeMap)
        {
          StorageStreamCommonImpl.getEnvAdapter().release(mLastHashCode);
        }
        mLastHashCode = null;

        // stash the number of properties in the correct place
        ByteArrayUtil.putInt(entry.mByteSection, numPropsOffset, false, numProps, StorageStreamCommonImpl.getEnvAdapter());

        return curIndex;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Add a property to the PageEntry section
     *
     *
     * @param aEntry                    entry to add property to
     * @param aParent                   page that holds the property
     * @param aPropertyObject           property to add (Clip or Stream)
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
                                Object aParent,
                                Object aPropertyObject,
                                String aReferenceToThisProp,
                                String aName,
                                ImmutablePropertyInfo aPropInfo,
                                String aPropertyValue,
                                boolean aIsGroupElement,
                                boolean aForceNeverCacheResultsProperty,
                                String aPropName)
    {
      boolean addingClipboardProperty = aPropertyObject == null || aPropertyObject instanceof ClipboardProperty;
      ClipboardPropertyAPI clipboardProperty = null;
      PropertyStream.PropertyStreamElement propStreamElement = null;

      if (addingClipboardProperty)
      {
        clipboardProperty = (ClipboardPropertyAPI) aPropertyObject;
      }
      else
      {
        propStreamElement = (PropertyStream.PropertyStreamElement) aPropertyObject;
      }

      char propMode;
      String propertyValue = aPropertyValue;

      // A null property object means a lightweight column. Its mode comes from the supplied
      // property info.
      if (aPropertyObject == null) // only for lightweight props
      {
        propMode = aPropInfo.getMode();
      }
      else
      {

        if (addingClipboardProperty)
        {
          // A virtual property is encoded through its feature property when it has one.
          if (aPropertyObject instanceof VirtualClipboardPropertyImpl)
          {
            VirtualClipboardPropertyImpl vProp = (VirtualClipboardPropertyImpl)aPropertyObject;
            if (vProp.getFeatureProp() != null)
            {
              clipboardProperty = vProp.getFeatureProp();
            }
          }
          // The parent is taken from the property itself, which replaces the caller's aParent.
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
        else
        {
          propMode = propStreamElement.getMode();
          aName = propStreamElement.mName;
          if (PropertyInfoBase.isModeString(propMode))
          {
            propertyValue = (String)propStreamElement.mObjData;
          }
          else if (PropertyInfoBase.isModeUnknown(propMode))
          {
            propertyValue = "";
            // For mode 'u' the list mode is taken from the first element. An empty list keeps 'u'.
            if (propMode == 'u')
            {
              List propList = ((PropertyStream)propStreamElement.mObjData).mListProperties;
              if ((propList != null) && (propList.size() > 0))
              {
                PropertyStream.PropertyStreamElement firstElem = (PropertyStream.PropertyStreamElement)propList.get(0);
                char elemMode = firstElem.getMode();
                propMode = PropertyInfoBase.convertScalarModeToList(elemMode);
              }
            }
          }
        }
      }

      // Properties in modes 'r' and 'y' are never encoded. Since this runs first, the 'y' test in
      // the list branch never matches.
      if (propMode == 'r' || propMode == 'y')
      {
        return false;
      }

      if (addingClipboardProperty && clipboardProperty != null)
      {
        // If the ClipboardProperty is blank, we don't include it
        if (propMode == 's' && !ClipboardUtilitiesImpl.shouldEncodeProperty(propertyValue, clipboardProperty.hasBackReference(),mShouldWriteBlankProperties))
        {
          return false;
        }
      }


      // The property must have a name
      if ((aName == null) || (aName.length() == 0))
      {
        throw new PRRuntimeException("attempted to place unnamed property into storage stream: " + getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement));
      }
      // pzStatus is never encoded.
      if (aName.equals("pzStatus"))
      {
        return false;
      }

      // Skip properties that are transient for the class of the parent page
      if (addingClipboardProperty)
      {
        // The transient check is skipped during passivation and for group elements, so those
        // properties are always kept.
        if ((mParameters == null || !mParameters.mIsPassivation) &&
            aParent != null && (aParent instanceof ClipboardPage) &&
            (clipboardProperty == null || !clipboardProperty.isGroupElement()))
        {
          String aClassName = ((ClipboardPage)aParent).getClassName();

          PropertyInfoConclusionImpl conclusion;

          // look up the property conclusion for this property name
          conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aName);

          if(conclusion != null)
          {
            // Without a thread context the default shared tenant and the engine dictionary are
            // used.
            TenantIdentifier tiRef = TenantIdentifier.oDefaultShared;
            PRThread prtRef = ThreadContainer.get();
            if(prtRef != null)
            {
              tiRef = ((IPRRequestor) prtRef.getRequestor()).getTenantIdentifier();
            }

            boolean isTransient = conclusion.isTransientProperty(tiRef, aClassName, (prtRef == null) ? DictionaryImpl.getDictionary() : (EngineDictionary.I)ThreadContainer.get().getDictionary());

            // if it is transient then remove from serialization
            if (isTransient)
              return false;
          }
        }
      }

      try
      {
        //hash the name of the property and write the value into the byteArray of the PageEntry section
        //the hashed value can later be compared to any property names during subsequent parses.
        byte[] hashCode = DirectStream.hash(aName, false, StorageStreamCommonImpl.getEnvAdapter());
        // Only 8 hash bytes are stored per property, the same width used for sorting.
        aEntry.writeByteArray(hashCode, 8);  // only write the first 8 bytes

        // If debug logging is enabled then check if this hashcode is the same as the last one written.
        if (oLog.isDebugEnabled() && mLastHashCode != null)
        {
          int result = ByteArrayUtil.compare(hashCode, 0, mLastHashCode, 0, 8); // only care about the first 8 bytes
          if (result == 0)
          {
            oLog.debug("Property name hash collision.  Name: " + aName + "  Hash: " + DirectStream.hashToString(mLastHashCode, 0));
          }
        }
        if (!StorageStreamCommonImpl.gUseHashCodeMap)
        {
          StorageStreamCommonImpl.getEnvAdapter().release(mLastHashCode);
        }

        // The previous hash is released only after the debug comparison has used it.
        mLastHashCode = hashCode;


        //write the string for the string section
        int nameIndex = mStringSection.addString(aName);
        aEntry.writeInt(nameIndex);

        int valueIndex = -1;
        char attributeSection = 'S';

        if ("pyConclusionObject".equals(aPropName) && addingClipboardProperty && clipboardProperty != null)
        {
          // pyConclusionObject is always encoded as a Java object
          clipboardProperty.setMode('J');
          propMode = 'J';
        }
        boolean isEmpty = false;
        if (addingClipboardProperty)
        {
          if (clipboardProperty != null)
          {
            clipboardProperty.setIsBeingEncoded(true); // tell clipboard property/page that they can not be modified
            isEmpty = clipboardProperty.isEmpty(true);
            // The mode is re-read so that setMode('J') above, or any change made while reading, is
            // what gets used.
            propMode = clipboardProperty.getPropertyInfo().getMode(); // re-read the mode from the property info
          }
        }
        else
        {
          isEmpty = (propStreamElement.mObjData == null);
        }

        if (PropertyInfoBase.isModePage(propMode) || PropertyInfoBase.isModeGroup(propMode))
        {
          ClipboardPage internalPageValue = null;

          if (addingClipboardProperty)
          {
            if (clipboardProperty != null)
            {
              try
              {
                internalPageValue = StorageStreamCommonImpl.getPageValueForStream(clipboardProperty, mRefPropSerializationVersion);
              }
              finally
              {
                // For a virtual parent page the reference is looked up again on the top-level page
                // after the value has been read.
                if (((ClipboardPageAPI) clipboardProperty.getParentPage()).isVirtualPage())
                {
                  // look the reference up again on the top level page
                  ((ClipboardPageAPI) aParent).getTopLevelPage().getIfPresent(aReferenceToThisProp);
                }
              }
              isEmpty = clipboardProperty.isEmpty();
            }
          }


          // Add the page of the property to the page section; properties with a reference are kept even when empty.
          if (!isEmpty || (clipboardProperty != null && clipboardProperty.hasReference()))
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

            String refToProp = getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement);
            // The nested page is added before this entry's remaining ints are written. Its bytes
            // go into its own PageEntry, so the offsets here are not affected.
            valueIndex = mPageSection.addPage(pageObject, PropertyInfoBase.isModeGroup(propMode), refToProp, aIsGroupElement, false);

            //add a reference to the reference section (e.g ..m_Work(11))
            mReferenceSection.addReference(refToProp, valueIndex, false);
          }
          attributeSection = 'P';
        }
        else if (PropertyInfoBase.isModeList(propMode))
        {
          if ((propMode == 'l') || (propMode == 'u') || (propMode == 'y') || (propMode == 'o'))
          {
            // it is a list of some sort -- determine size so we can allocate
            // an array of the right size.  The +4 is for the length element
            // at the start.

            if (!isEmpty)
            {
              int entriesInList;

              // entriesInList is the number of the items in the list for the property
              if (addingClipboardProperty)
              {
                entriesInList = clipboardProperty.size();
              }
              else
              {
                try
                {
                  ((PropertyStream)propStreamElement.mObjData).expand();
                  entriesInList = ((PropertyStream)propStreamElement.mObjData).size();
                }
                catch (InvalidStreamError ex)
                {
                  throw new PRRuntimeException("caught invalid stream error", ex);
                }
              }
              // the list size is not the amount of values in the list, but the amount of bytes that the list occupies
              // Each item uses a 4 byte value index and a 4 byte message index.
              int listSize = (4 + (entriesInList * 8));

              byte[] listBuff = ByteArrayFactory.acquire(listSize);

              int offset = 0;

              // Write out list size as first 4 bytes of info in list

              listBuff = ByteArrayUtil.putInt(listBuff, offset, true, entriesInList, StorageStreamCommonImpl.getEnvAdapter());
              offset += 4;

              Iterator iterator;
              if (addingClipboardProperty)
              {
                iterator = clipboardProperty.iterator();
              }
              else
              {
                try
                {
                  iterator = ((PropertyStream)propStreamElement.mObjData).getIterator();
                }
                catch (InvalidStreamError ex)
                {
                  throw new PRRuntimeException("caught invalid stream error", ex);
                }
              }

              while ((iterator != null) && iterator.hasNext())
              {
                // Each item: 4 byte index of the value (string or Java object binary),
                // then 4 byte string index of its messages.
                Object propObject = iterator.next();
                ClipboardPropertyAPI elemClipboardProp = null;
                PropertyStream.PropertyStreamElement elemPropStream = null;
                char iPropMode;
                String elemMsgs;

                if (addingClipboardProperty)
                {
                  elemClipboardProp = (ClipboardPropertyAPI) propObject;
                  iPropMode = elemClipboardProp.getMode();
                  elemMsgs = elemClipboardProp.getRawMessages();
                }
                else
                {
                  elemPropStream = (PropertyStream.PropertyStreamElement) propObject;
                  iPropMode = elemPropStream.getMode();
                  elemMsgs = ClipboardUtilitiesImpl.messageListToString(elemPropStream.mMessageList,false);
                }

                // Java-object elements are stored as negative-length binary items, and other
                // elements as string indexes.
                if (iPropMode == 'J')
                {
                  int iStrOffset = -1;

                  if (addingClipboardProperty)
                  {
                    iStrOffset = addJavaObject(elemClipboardProp);
                  }
                  else
                  {
                    try
                    {
                      // Get Stream value and serialize it

                      InputStream iStream = (InputStream)elemPropStream.mObjData;
                      Object javaObject = StorageStreamCommonImpl.inputStreamToJavaObject(iStream);
                      byte[] streamedObject = StorageStreamCommonImpl.javaObjectToByteArray(javaObject,mParameters);
                      iStrOffset = addJavaObject(streamedObject);
                    }
                    catch (ClassNotFoundException ex)
                    {
                      throw new PRRuntimeException("caught ClassNotFoundException during Java Object manipulation",ex);
                    }
                    catch (IOException ex)
                    {
                      throw new PRRuntimeException("caught IOException during Java Object manipulation",ex);
                    }
                  }

                  listBuff = ByteArrayUtil.putInt(listBuff, offset, true, iStrOffset, StorageStreamCommonImpl.getEnvAdapter());
                  offset += 4;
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

                  int iStringIndex = mStringSection.addString(value);
                  listBuff = ByteArrayUtil.putInt(listBuff, offset, true, iStringIndex, StorageStreamCommonImpl.getEnvAdapter());
                  offset += 4;
                }
                int errorStrIndex = mStringSection.addMessage(elemMsgs);
                listBuff = ByteArrayUtil.putInt(listBuff, offset, true, errorStrIndex, StorageStreamCommonImpl.getEnvAdapter());
                offset += 4;
              }
              // The whole list is one binary item in the string section, so valueIndex refers to
              // it there.
              valueIndex = mStringSection.addBinary(listBuff, listSize);

              // The temporary buffer is released only after addBinary has copied it.
              ByteArrayFactory.release(listBuff);
            }
            attributeSection = 'S';

          }
          else if (PropertyInfoBase.isModePageList(propMode))
          {
            if (!isEmpty)
            {
              String parentClass;
              if (addingClipboardProperty)
              {
                 parentClass = ((ClipboardPage) aParent).getClassName();
              }
              else
              {
                parentClass = ((PropertyStream)aParent).getStringValue("pxObjClass");
              }
              valueIndex = mPageListSection.addPageList(parentClass, aPropertyObject, getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement), aForceNeverCacheResultsProperty);
            }
            // Page lists are indexed in the page list section, so the 'L' tag tells readers which
            // table valueIndex points into.
            attributeSection = 'L';
          }
          else
          {
            throw new PRRuntimeException("unsupported property mode " + PropertyInfoBase.getModeName(propMode) + " for property " + getReferenceToThisProp(aReferenceToThisProp, aPropName, aIsGroupElement));
          }
        }
        else
        {
          if (PropertyInfoBase.isModeJavaObject(propMode) || "pyConclusionObject".equalsIgnoreCase(aPropName))
          {

            if (!isEmpty)
            {
              if (addingClipboardProperty)
              {
                valueIndex = addJavaObject(clipboardProperty);
              }
              else
              {
                try
                {
                  // Get Stream value and serialize it

                  InputStream iStream = (InputStream)propStreamElement.mObjData;
                  Object javaObject = StorageStreamCommonImpl.inputStreamToJavaObject(iStream);
                  byte[] streamedObject = StorageStreamCommonImpl.javaObjectToByteArray(javaObject,mParameters);
                  valueIndex = addJavaObject(streamedObject);
                }
                catch (ClassNotFoundException ex)
                {
                  throw new PRRuntimeException("caught ClassNotFoundException during Java Object manipulation",ex);
                }
                catch (IOException ex)
                {
                  throw new PRRuntimeException("caught IOException during Java Object manipulation",ex);
                }
              }
            }
            attributeSection = 'S';
          }
          // Handle simple string property types.
          else if (PropertyInfoBase.isModeString(propMode) || PropertyInfoBase.isModeUnknown(propMode))
          {
            if (!addingClipboardProperty)
            {
              propertyValue = (String) propStreamElement.mObjData;
            }
            if (propertyValue != null && propertyValue.length() > 0)
            {
              valueIndex = mStringSection.addString(propertyValue);
            }
            attributeSection = 'S';
          }
          else
          {
            throw new PRRuntimeException("unsupported property mode " + PropertyInfoImpl.getModeName(propMode));
          }
        }

        // valueIndex stays -1 for empty values and skipped pages.
        aEntry.writeInt(valueIndex);
        // Add the associated message for the property to the string section (if there's actually a property to work on.)
        String msgs = null;
        if (aPropertyObject != null)
        {
          if (addingClipboardProperty)
          {
            msgs = clipboardProperty.getRawMessages();
          }
          else
          {
            msgs = ClipboardUtilitiesImpl.messageListToString(propStreamElement.mMessageList,false);
          }
        }

        int msgsIndex = mStringSection.addMessage(msgs);
        aEntry.writeInt(msgsIndex);

        // Get the attribute and write it out in the attribute section.
        String attr;
        if (aPropertyObject != null)
        {
          if (addingClipboardProperty)
          {
            attr = clipboardProperty.getAttribute();
          }
          else
          {
            attr = propStreamElement.mAttribute;
            if (attr == null)
            {
              // Stream elements with no attribute get the default attribute for their mode.
              attr = PropertyInfoBase.getDefaultAttribute(propMode);
            }
          }
        }
        else // lightweight properties build their attribute from the property info
        {
          StringBuilder attrBuff = StringBuilderFactory.acquire(6);
          // Example: an entry code of "s?N" gives the attribute "@Z:s?N:".
          attrBuff.append("@Z:").append(aPropInfo.getEntryCode()).append(":");
          attr  = StringBuilderFactory.exchangeForString(attrBuff);

        }
        int attrSectOffset = mAttributeSection.addAttribute(attributeSection, attr);
        aEntry.writeInt(attrSectOffset);
        return true;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);

      }
      finally
      {
        if (addingClipboardProperty && clipboardProperty != null)
        {
          // Cleared even on failure so that the property does not stay locked.
          clipboardProperty.setIsBeingEncoded(false); // tell clipboard property/page that they can now be modified
        }
      }
    }

    private int addJavaObject(ClipboardProperty aValue)
    {
      byte[] javaObject = StorageStreamCommonImpl.javaPropertyToByteArray(aValue,mParameters);
      return addJavaObject(javaObject);
    }

    private int addJavaObject(byte[] aValue)
    {
      int index = -1;
      if (aValue != null)
      {
        index = mStringSection.addBinary(aValue, aValue.length);
      }

      return index;

    }

    byte[] writeSection(byte[] aByteArray, int aOffset)
    {
      try
      {
        int offset = aOffset;
        byte[] target = aByteArray;
        target = ByteArrayUtil.putInt(target, offset, true, getLength(), StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        target = ByteArrayUtil.putInt(target, offset, true, mItemCount, StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;

        int indexOffset = offset;
        offset += mItemCount * 4;
        int beginEntriesOffset = offset;
        for (int iCount = 0; iCount < mItemCount; iCount++)
        {
          PageEntry entry = (PageEntry) mPageEntries.get(iCount);
          // Each index slot holds the entry's offset from the first entry, not from the section
          // start. Example: entries of 20 and 30 bytes get 0 and 20.
          target = ByteArrayUtil.putInt(target, indexOffset, true, offset - beginEntriesOffset, StorageStreamCommonImpl.getEnvAdapter());
          indexOffset += 4;
          target = entry.writeSection(target, offset);
          offset += entry.getLength();
        }
        return target;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Get the length of the page section, in bytes
     */
    int getLength()
    {
      int lengthOfPageEntries = 0;

      for (int iCount = 0; iCount < mItemCount; iCount++)
      {
        lengthOfPageEntries += ((PageEntry) mPageEntries.get(iCount)).getLength();
      }
      // Made up of the length, the count, 4 bytes of index per page and the entry bytes. This must
      // match writeSection exactly because it sets the header offsets.
      return 8 + (mItemCount * 4) + lengthOfPageEntries;
    }
  }

  /**
   * Writer for PageListSection entries
   */
  private class PageListSection extends StreamSection
  {
    /** Initial capacity of the page list entry list. */
    private final int defaultListSize = 8;

    private List mPageListEntries;

    PageListSection()
    {
      super();
      mPageListEntries = new ArrayList(defaultListSize);
    }

    /**
     * @see com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoder.StreamSection#getApproxSize()
     */
    @Override
    int getApproxSize()
    {
      // This is a fixed estimate of 1024 bytes per kept entry, not a measured size.
      int length = (mPageListEntries != null) ? (mPageListEntries.size() * 1024) : 0; // 1024 bytes assumed for each entry
      return length + super.getApproxSize();
    }

    /**
     * Clears / cleans up the PageListSection.
     */
    @Override
    void cleanup()
    {
      //clear each pageList entry
      for (int iCount = 0; iCount < mItemCount; iCount++)
      {
        PageListEntry ref = (PageListEntry) mPageListEntries.get(iCount);
        ref.cleanup();
      }

      if (gResetEncoderContents)
      {
        if (mPageListEntries.size() != defaultListSize)
        {
          mPageListEntries = new ArrayList(defaultListSize);
        }
      }
      super.cleanup();
    }

    /**
     * Adds a page list to the PageList Section.
     *
     * @param aParentPageClass    the class of the parent page
     * @param aPageListObject     Clip or Stream
     * @param aReferenceToThisProp    reference to this property from the page with which we started the generation
     * @param aForceNeverCacheResultsProperty
     * @return                    index into the page list section represents the added page list.
     */
    int addPageList(String aParentPageClass, Object aPageListObject, String aReferenceToThisProp, boolean aForceNeverCacheResultsProperty)
    {
      int curIndex = mItemCount;
      mItemCount++;
      PageListEntry entry;

      if (curIndex == mPageListEntries.size())
      {
        // need to add a new item
        entry = new PageListEntry();
        mPageListEntries.add(entry);
      }
      else
      {
        entry = (PageListEntry) mPageListEntries.get(curIndex);
      }

      // Inquire enumerated type
      boolean addingClipboardProperty = aPageListObject == null || aPageListObject instanceof ClipboardProperty;

      ClipboardPropertyAPI clipboardProperty = null;
      PropertyStream.PropertyStreamElement propStreamElem = null;

      if (addingClipboardProperty)
      {
        clipboardProperty = (ClipboardPropertyAPI) aPageListObject;
      }
      else
      {
        propStreamElem = (PropertyStream.PropertyStreamElement) aPageListObject;
      }

      // Determine number of pages in page list
      int entriesInList;
      if (addingClipboardProperty)
      {
        entriesInList = clipboardProperty.size();
      }
      else
      {
        // Lookup  size in page stream
        try
        {
          ((PropertyStream)propStreamElem.mObjData).expand();
        }
        catch (InvalidStreamError ex)
        {
          throw new PRRuntimeException("caught invalid stream error", ex);
        }
        entriesInList = ((PropertyStream)propStreamElem.mObjData).size();
      }

      // Write out the size of the page list first
      // we do not optimize away 0 size because on the read stage we must create the page list.
      entry.writeInt(entriesInList);

      // Cycle through page list
      if (entriesInList > 0)
      {

        Iterator iterator; // enumeration of pages in the list.
        if (addingClipboardProperty)
        {
          iterator = clipboardProperty.iterator();
        }
        else
        {
          try
          {
            iterator = ((PropertyStream) propStreamElem.mObjData).getIterator();
          }
          catch (InvalidStreamError ex)
          {
            throw new PRRuntimeException("caught invalid stream error", ex);
          }
        }

        if (addingClipboardProperty && clipboardProperty.isLightweight())
        {
          // This is a lightweight page list.  Build the PageList using
          // the column data.  No Pages need be made.
          List colNames = clipboardProperty.getColumnNames();
          List colInfos = clipboardProperty.getColumnInfos();
          String propReference = clipboardProperty.getReference(mTopLevelPage);
          // Lightweight rows are given 1-based references, e.g. ".Rows(1)", ".Rows(2)".
          int rowIndex = 1;
          while (iterator.hasNext())
          {
            // Use the next row of the list
            String[] rowData = (String[]) iterator.next();

            // add a lightweight page and record its index
            int index = mPageSection.addLightweightPage(clipboardProperty.getParentPage(), colNames, colInfos, rowData);

            // Add the lightweight page to the reference section so it can be looked up later
            StringBuilder buff = StringBuilderFactory.acquire(256);
            buff.append(propReference);
            buff.append('(');
            buff.append(rowIndex++);
            buff.append(')');
            mReferenceSection.addReference(StringBuilderFactory.exchangeForString(buff), index, false);

            // write a look-up entry for this row
            entry.writeInt(index);

            // Use a null message for these pages
            index = mStringSection.addString(null);
            entry.writeInt(index);
          }
        }
        else
        {
          // This is a page list with real pages, thus write them to the
          // streams.
          ArrayList streamList = null;
          boolean listUsesEmbeddedStreams = false;
          // With breakout on and a "Code-" parent class, each element is encoded as its own stream
          // and stored in the map. The list entry then holds -1 indexes.
          if ((mBreakOutEmbeddedStreams) &&
              (aParentPageClass != null) &&
              (aParentPageClass.startsWith("Code-")))
          {
            listUsesEmbeddedStreams = true;
          }

          if (listUsesEmbeddedStreams)
          {
            if (mEmbeddedStreams == null)
            {
              mEmbeddedStreams = new HashMap();
            }
            streamList = (ArrayList)mEmbeddedStreams.get(aReferenceToThisProp);
            if (streamList == null)
            {
              streamList = new ArrayList(entriesInList);
              mEmbeddedStreams.put(aReferenceToThisProp, streamList);
            }
          }

          // Page list subscripts start at 1, e.g. ".List(1)", and match the references added
          // below.
          int listIndex = 1; // starting index of page list is 1
          while ((iterator != null) && iterator.hasNext())
          {
            Object propObject = iterator.next();

            // Indexes
            ClipboardPropertyAPI elemClipboardProp = null;

            try
            {

              // Page List entry based on enumeration type
              Object pageObject;
              String elemMsgs;

              if (addingClipboardProperty)
              {
                elemClipboardProp = (ClipboardPropertyAPI) propObject;
                elemClipboardProp.setIsBeingEncoded(true); // tell clipboard property/page that they can not be modified
                pageObject = StorageStreamCommonImpl.getPageValueForStream(elemClipboardProp, mRefPropSerializationVersion);
                elemMsgs = elemClipboardProp.getRawMessages();
              }
              else
              {
                // Page list page object from stream
                PropertyStream.PropertyStreamElement elemPropStream = (PropertyStream.PropertyStreamElement) propObject;
                pageObject = elemPropStream.mObjData;
                elemMsgs = ClipboardUtilitiesImpl.messageListToString(elemPropStream.mMessageList,false);
              }

              // Write out index to page and message
              // Depending on whether we are using embedded streams or not we write to different sections.  If we are
              // we encode the page now and keep the encoded DS, but don't insert it into the page section.

              // string index of message
              int pageIndex = -1;
              int msgsIndex = -1;
              if (listUsesEmbeddedStreams)
              {
                // This is a recursive encode, which takes another encoder from the pool. The
                // element pages are not added to this stream's page section.
                streamList.add(encode(pageObject, mSortProperties, false));
              }
              else
              {
                // get the index within the page section we will use; then store the page and add the ref to the reference section
                String elemRef = PropertyReferenceImpl.addSubscript(aReferenceToThisProp, listIndex);
                pageIndex = mPageSection.addPage(pageObject, false, elemRef, false, aForceNeverCacheResultsProperty);
                //create a true reference with the correct reference from the page to the page section, e.g., .m_myList(23)
                mReferenceSection.addReference(elemRef, pageIndex, aForceNeverCacheResultsProperty );
                msgsIndex = mStringSection.addMessage(elemMsgs);
              }
              entry.writeInt(pageIndex);
              entry.writeInt(msgsIndex);
              // increment list index
              listIndex++;
            }
            finally
            {
              if (addingClipboardProperty)
              {
                // The property is assigned only in the clipboard branch, so the flag is cleared
                // only there.
                elemClipboardProp.setIsBeingEncoded(false); // tell clipboard property/page that they can now be modified
              }
            }
          }
        }
      }
      return curIndex;
    }

    /**
      * Flatten this page list section into the provided byte array at the specified offset.
      *
      * @return the resulting array
      */
    byte[] writeSection(byte[] aByteArray, int aOffset)
    {
      // Length | NumberOfPageListEntries |  PageListEntries[]

      try
      {
        int offset = aOffset;
        byte[] target = aByteArray;
        target = ByteArrayUtil.putInt(target, offset, true, getLength(), StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;
        target = ByteArrayUtil.putInt(target, offset, true, mItemCount, StorageStreamCommonImpl.getEnvAdapter());
        offset += 4;

        int indexOffset = offset;
        offset += mItemCount * 4;
        int beginEntriesOffset = offset;

        for (int iCount = 0; iCount < mItemCount; iCount++)
        {
          PageListEntry entry = (PageListEntry) mPageListEntries.get(iCount);
          // write the index of the current entry
          target = ByteArrayUtil.putInt(target, indexOffset, true, offset - beginEntriesOffset, StorageStreamCommonImpl.getEnvAdapter());
          indexOffset += 4;
          // serialize the current entry
          target = entry.writeSection(target, offset);
          offset += entry.getLength();
        }
        return target;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }

    /**
     * Get the length of the page list section, in bytes
     */
    int getLength()
    {
      int lengthOfPageListEntries = 0;
      for (int iCount = 0; iCount < mItemCount; iCount++)
      {
        lengthOfPageListEntries += ((PageListEntry) mPageListEntries.get(iCount)).getLength();
      }
      // The same layout as the page section: the length, the count, an index table of relative
      // offsets, then the entries.
      return 8 + mItemCount * 4 + lengthOfPageListEntries;
    }

    /**
     * Byte data of a single page list entry: the entry count followed by
     * a page index and a message index for each element.
     */
    protected class PageListEntry extends StreamSection
    {
      protected PageListEntry()
      {
        super();
      }

      int getLength()
      {
        return  mCurrentLength;
      }

      byte[] writeSection(byte[] aByteArray, int aOffset)
      {
        byte[] target = aByteArray;
        target = ByteArrayUtil.putByteArray(target, aOffset, true, mByteSection, mCurrentLength, StorageStreamCommonImpl.getEnvAdapter());
        return target;
      }
    }
  }
}
