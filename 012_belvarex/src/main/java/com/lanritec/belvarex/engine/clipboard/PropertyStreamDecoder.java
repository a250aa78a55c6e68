package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.util.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Decodes property streams. The version 4 and version 5 stream formats
 * each have their own reader.
 *
 */
public class PropertyStreamDecoder
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PropertyStreamDecoder.java,v 1.34 2006/04/26 21:10:45 devuser Exp $");


    /**
     * By default only top-level properties are decoded, and children are expanded lazily.
     */
    private final static boolean EXPAND_ALL_DEFAULT = false;

     /**
      * The class is resolved once by name and cached for the logger.
      */
     static Class cachedDecoderClass;
    protected static final LogHelper oLog = new LogHelper(
        ((cachedDecoderClass == null) ? (cachedDecoderClass = loadClass("com.lanritec.belvarex.engine.clipboard.PropertyStreamDecoder")) : cachedDecoderClass)
       );

/******************************************************************************
* Public Methods
* ==============
******************************************************************************/


	// ===================================================================
	//
	//! Master expansion method. Populates the property stream with its elements,
	//! using the reader for the given stream version.
	//!
	//! \param psObject The property stream to be expanded with sub objects
	//! \param cVersion The stream version ('4' selects the version 4 reader)
	//! \param bExpandAll Whether child streams should be expanded as well
	//! \exception InvalidStreamError
	//
	public static void expand(PropertyStream psObject, char cVersion, boolean bExpandAll) throws InvalidStreamError
		{ if (cVersion == '4')
            V4Reader.expand(psObject, bExpandAll);
		else
            V5Reader.expand(psObject, bExpandAll);
		}


	// ===================================================================
	//
	//! Performs a scan of a list PropertyStream object returning a character that
	//! indicates the storage mode of the first element in the list.
	//!
	//! \param psList The list property stream we are about to scan
	//! \return The "storage mode" character used for the storage of objects in the list.
	//
	protected static char peekIntoList(PropertyStream psList) throws InvalidStreamError
	{
		// A list with zero length returns ' ' without reading a byte. A null list or a missing
		// byte array throws.
		char cListType = ' ';
		if (psList != null && psList.mByteStream !=null)
		{
			if (psList.nLength > 0)
			{
				switch (psList.mVersion)
				{
                    case '4':
                        return V4Reader.peekIntoList(psList.mByteStream, psList.nOffset);
                    case '5':
                        return V4Reader.peekIntoList(psList.mByteStream, psList.nOffset);
                    default:
                        throw new InvalidStreamError(
                                "PropertyStreamDecoder",
                                "peekIntoList(PropertyStream)",
                                "Fatal Error; PropertyStream has invalid version");
				}
			}
		}
		else
		{
			throw new InvalidStreamError(
						"PropertyStreamDecoder",
						"peekIntoList(PropertyStream)",
						"Invalid list object; Objec is null of byte array not available");
		}
		return cListType;
	}


	// ===================================================================
	//
	//! Converts a property stream element into a property
	//!
	//! \param pseElement The stream element to be converted
	//! \param coTarget The target object this property is associated with
	//! \param cVersion The internal property stream format under which this element was created
	//! \return A new clipboard property object.
	//! \exception InvalidStreamError
	//
	public static ClipboardPropertyImpl createProperty(PropertyStream.PropertyStreamElement pseElement, ClipboardObject coTarget, char cVersion) throws InvalidStreamError
	{
        // The counter is incremented before the version is checked, so calls that then throw are
        // counted too.
        PropertyStream.mExpandedProperties++;
		switch (cVersion)
		{
            case '4':
                return V4Reader.createProperty(pseElement, coTarget);
            case '5':
                return V5Reader.createProperty(pseElement, coTarget);
            default:
                throw new InvalidStreamError
                (   "PropertyStreamDecoder",
                    "createProperty(PropertyStream.PropertyStreamElement, ClipboardObjectImpl, char)",
                    "Invalid Stream Version"
                );
		}
	}

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            // A missing class is rethrown as an Error, so failing to resolve it while initialising
            // the static logger surfaces as an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    static class V5Reader
    {
        static final char PAGE_STATUS_VALID = 'Y';
        static final char PAGE_STATUS_INVALID = 'N';
        static final char PAGE_STATUS_UNKNOWN = 'U';

        /**
         * The page header is the 1-byte status plus two 4-byte ints for the message length and the
         * op field length: 1 + 4 + 4 = 9.
         */
        static final int V5PAGE_HEADER_LENGTH = 9;
        /**
         * The property header is the 1-byte type plus six 4-byte ints for total, name, attribute,
         * messages, op fields and value: 1 + 24 = 25.
         */
        static final int V5PROPERTY_HEADER_LENGTH = 25;

        // ===================================================================
        //
        //! Creates a property stream from a byte array.
        //!
        //! \param bSource A byte stream to use as the source of the data
        //! \param nStartPoint An integer start point within the byte stream where
        //!     this stream actually starts (typically 0)
        //! \param aIsPage A boolean flag indicating if this source represents a page.
        //! \return A new property stream populated from the byte array
        //! \exception InvalidStreamError
        //
        public static PropertyStream create(byte[] bSource, int nStartPoint, boolean aIsPage) throws InvalidStreamError
        {
            return create(bSource, nStartPoint, aIsPage, EXPAND_ALL_DEFAULT);
        }

        // ===================================================================
        //
        //! Creates a property stream from a byte array. The stream is treated
        //! as a page when aIsPage is set.
        //!
        //! \param bSource A byte stream to use as the source of the data
        //! \param nStartPoint An integer start point within the byte stream where
        //!     this stream actually starts (typically 0)
        //! \param aIsPage A boolean flag indicating if this source represents a page.
        //! \param aExpandAll Whether the whole stream should be decoded, or if only the top level
        //!     properties should be decoded.
        //! \return A new property stream populated from the byte array
        //! \exception InvalidStreamError
        //
        static PropertyStream create(byte[] bSource, int nStartPoint, boolean aIsPage, boolean aExpandAll)
            throws InvalidStreamError
        {
            PropertyStream psRetVal = new PropertyStream();
            psRetVal.mVersion = '5';
            psRetVal.mIsPage = aIsPage;
            // The stream runs from nStartPoint to the end of the array.
            return populate(psRetVal, bSource, nStartPoint, (bSource.length - nStartPoint), aExpandAll);
        }


        // ===================================================================
        //
        //! Converts a stream element to a property
        //!
        //! \param pseElement The stream element to convert into a property
        //! \param aTarget The target object this property is associated with.
        //!     This could be a Page, Page List, or Embedded Page.
        //! \return A newly created property.  NOTE: not all elements will create
        //!     properties.  For the pzStatus element of a page, no property is
        //!     created and null is returned.
        //! \exception InvalidStreamError
        //
        static ClipboardPropertyImpl createProperty(PropertyStream.PropertyStreamElement pseElement, ClipboardObject aTarget)
            throws InvalidStreamError
        {
            // A property is acquired for every element, including the pzStatus case that returns
            // null.
            ClipboardPropertyImpl cpiNew = 
                (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(aTarget);

            switch (pseElement.mStorageMode)
            {
                case 'G':
                case 'L':
                case 'O':
                case 'S':
                case 'U':
                case 'g':
                case 'l':
                case 'o':
                case 'u':
                {
                    // These modes carry a nested PropertyStream as their value. mObjData must hold
                    // one, or the cast fails.
                    cpiNew.adopt(
                            pseElement.mName, 
                            pseElement.mAttribute,
                            convertStreamModeToPropertyMode(pseElement.mStorageMode),
                            (PropertyStream)pseElement.mObjData,
                            pseElement.mMessageList);
                }
                break;
                case 'J':
                {
                    cpiNew.adopt(
                            ((pseElement.mStorageMode == '?') ?
                                    true :
                                    false),
                            pseElement.mName,
                            pseElement.mAttribute,
                            (InputStream)pseElement.mObjData,
                            pseElement.mMessageList);
                }
                break;
                default:
                {
                    // The pzStatus property of a page does not become a property
                    if ((aTarget instanceof ClipboardPage) &&
                        (pseElement.mName.equals("pzStatus"))) { 
                        return null;
                    }
                    cpiNew.adopt(
                            ((pseElement.mStorageMode == '?') ?
                                true :
                                false),
                            pseElement.mName, 
                            pseElement.mAttribute,
                            (String)pseElement.mObjData,
                            pseElement.mMessageList);
                }
                break;
            }
            return cpiNew;
        }


        // Stream modes and property modes share the same characters in version 5
        static private char convertStreamModeToPropertyMode(char aStreamMode)
        {
            // In version 5 the stream mode is returned unchanged. Only the listed characters are
            // accepted, and any other throws.
            switch(aStreamMode)
            {
                case '?':
                case 'G':
                case 'J':
                case 'L':
                case 'O':
                case 'S':
                case 'U':
                case 'g':
                case 'l':
                case 'o':
                case 's':
                case 'u':
                    return aStreamMode;
                default:
                    throw new InvalidParameterException(
                        "aStreamMode", 
                        "PropertyStreamDecoder.V5Reader", 
                        "convertStreamModeToPropertyMode(char)",
                        "unknown stream mode: '" + aStreamMode + "'");
            }
        }


        // ===================================================================
        //
        //! Expands the specified property stream instance by processig the byte source
        //! within it. The members are populated with sub-properties.
        //!
        //! \param psExpand The property stream object to be expanded.
        //! \param bExpandAll Whether the whole stream should be decoded, or if only the top level
        //!     properties should be decoded.
        //! \return A reference to the property stream passed (for chaining purposes)
        //! \exception InvalidStreamError
        //
        protected static PropertyStream expand(PropertyStream psExpand, boolean bExpandAll) throws InvalidStreamError
        {
            return populate(psExpand, psExpand.mByteStream, psExpand.nOffset, psExpand.nLength, bExpandAll);
        }


        // ===================================================================
        //
        //! Populates a property stream from a byte array.
        //!
        //! \param psRetVal A property stream instance to be populated
        //! \param bSource A byte stream to use as the source of the data
        //! \param nStartPoint An integer start point within the byte stream where
        //!     this stream actually starts (typically 0)
        //! \param nLength An integer indicating the number of bytes (within the bytestream
        //!     that belong to this property stream object.
        //! \param bExpandAll Whether the whole stream should be decoded, or if only the top level
        //!     properties should be decoded.
        //! \return A property stream object populated with elements.
        //! \exception InvalidStreamError
        //
        private static PropertyStream populate(PropertyStream psRetVal, byte[] bSource, int nStartPoint, int nLength, boolean bExpandAll)
            throws InvalidStreamError
        {
            // This records the length of the whole backing array, not just this stream's slice.
            psRetVal.mOriginalByteStreamLength = bSource.length;
            int nSourceIndex = nStartPoint;

            if (psRetVal.isPage())
            {
                char cStatus;
                int nMessageLen;
                int nOpFieldLen;
                String sMessages;
                if (nLength < V5PAGE_HEADER_LENGTH)
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V5Reader",
                                "populate(PropertyStream, byte [], int, int, bool)",
                                "Corrupted stream; Page stream shorter than total size");

                // The status byte comes first in the page header, followed by the two length ints.
                cStatus = (char)ByteArrayUtil.getByte(bSource, nSourceIndex);
                nSourceIndex += 1;
                switch (cStatus)
                {
                    case PAGE_STATUS_INVALID:
                        // Page status is kept as -1 for invalid, 0 for unknown and 1 for valid.
                        // Any other status byte means the stream is corrupt.
                        psRetVal.mValidStatus = -1;
                        break;
                    case PAGE_STATUS_UNKNOWN:
                        psRetVal.mValidStatus = 0;
                        break;
                    case PAGE_STATUS_VALID:
                        psRetVal.mValidStatus = 1;
                        break;
                    default:
                        throw new InvalidStreamError(
                                    "PropertyStreamDecoder.V5Reader",
                                    "populate(PropertyStream, byte [], int, int, bool)",
                                    "Corrupted stream; Invalid page status byte");
                }

                nMessageLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nOpFieldLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;

                // There should be at least the number of bytes in nMessageLen and nOpfield
                // len left to read if the stream is intact.
                int nRemaining = (nLength - (nSourceIndex - nStartPoint));
                // Both lengths are checked against the bytes left in this stream, not the whole
                // array. A corrupt header therefore cannot make the reads run past nLength.
                if ((nMessageLen < 0) || (nMessageLen > nRemaining))
                    throw new InvalidStreamError(
                                    "PropertyStreamDecoder.V5Reader",
                                    "populate(PropertyStream, byte [], int, int, bool)",
                                    "Stream corruption; Nonsensical message length, or " +
                                    "abnormal termination of stream (" + nMessageLen + ")");

                // The op fields follow the messages, so they must fit in what is left after the
                // messages. With 100 bytes remaining and a message length of 60, the op field
                // length may be at most 40.
                nRemaining -= nMessageLen; // go ahead and decrement remaining by message length
                if ((nOpFieldLen < 0) || (nOpFieldLen > nRemaining))
                    throw new InvalidStreamError(
                                    "PropertyStreamDecoder.V5Reader",
                                    "populate(PropertyStream, byte [], int, int, bool)",
                                    "Stream corruption; Nonsensical opfield length, or " +
                                    "abnormal termination of stream");

                // get the message list, if it exists
                if (nMessageLen > 0)
                {
                    // Byte lengths are halved to get UTF-16 char counts, so 10 bytes decode to 5
                    // chars. The index still advances by the full byte length, so an odd trailing
                    // byte is skipped rather than decoded.
                    sMessages = ByteArrayUtil.getStringUTF16(bSource, nSourceIndex, nMessageLen/2);
                    nSourceIndex += nMessageLen;

                    // parse the message output (xml)
                    psRetVal.sMessageList = StorageStreamCommon.parseMessageString(sMessages);
                }

                // skip op fields
                nSourceIndex += nOpFieldLen;
            }

            // At this point any page header has been consumed. The bytes we have available
            // are nLength - (nSourceIndex - nStartPoint). We continue as long as
            // V5PROPERTY_HEADER_LENGTH or more bytes are available.

            while ((nLength - (nSourceIndex - nStartPoint)) >= V5PROPERTY_HEADER_LENGTH)
            {
                char cType;
                String sPropName;
                String sAttrName;
                List msgList = null;
                int nTotalLen;
                int nNameLen;
                int nAttributeLen;
                int nOpFieldsLen;
                int nMessagesLen;

                // Property Value
                int nValueLen;

                cType = (char)ByteArrayUtil.getByte(bSource, nSourceIndex);
                nSourceIndex += 1;


                nTotalLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nNameLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nAttributeLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nMessagesLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nOpFieldsLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nValueLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;

                // If this is < 25, this is totally corrupted. This is minimum length.
                if (nTotalLen < V5PROPERTY_HEADER_LENGTH)
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V5Reader",
                                "populate(PropertyStream, byte [], int, int, bool)",
                                "Stream Property Corrupted; Total length is less than minimum length (" +
                                "nTotalLen = " + nTotalLen +
                                ", Start = " + nStartPoint +
                                ", Len = " + nLength +
                                ", Pos = " + nSourceIndex + ")");

                // The 25 header bytes are already consumed, so what is left must cover the rest of
                // the declared total. With nTotalLen = 60, at least 35 bytes must remain.
                if ((nLength - (nSourceIndex - nStartPoint)) < (nTotalLen - V5PROPERTY_HEADER_LENGTH))
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V5Reader",
                                "populate(PropertyStream, byte [], int, int, bool)",
                                "Stream Corruption; Stream too short or length property corrupted.");

                // For 'J' and '?' a zero or negative value length means no value bytes and is
                // accepted. For every other type a negative length fails the check below.
                int nValueBytes = (((cType == 'J') || (cType == '?')) && (nValueLen <= 0)) ? 0 : nValueLen;
                // The lengths are summed as a long so that large values cannot wrap to a negative
                // int and slip past the bound. Two lengths of 0x7FFFFFF0 each would overflow an
                // int sum.
                if ((nNameLen < 0) || (nAttributeLen < 0) || (nMessagesLen < 0) ||
                    (nOpFieldsLen < 0) || (nValueBytes < 0) ||
                    (((long)nNameLen + nAttributeLen + nMessagesLen + nOpFieldsLen + nValueBytes) >
                        (nLength - (nSourceIndex - nStartPoint))))
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V5Reader",
                                "populate(PropertyStream, byte [], int, int, bool)",
                                "Stream Corruption; Property field lengths are invalid or exceed the stream.");

                // If we get here, we should be able to at least expect all the header stuff to be legitimate
                sPropName = ByteArrayUtil.getStringUTF16(bSource, nSourceIndex, nNameLen/2, true);
                nSourceIndex += nNameLen;
                sAttrName = ByteArrayUtil.getStringUTF16(bSource, nSourceIndex, nAttributeLen/2, true);
                nSourceIndex += nAttributeLen;

                if (nMessagesLen > 0)
                {
                    String sMsgs;
                    sMsgs = ByteArrayUtil.getStringUTF16(bSource, nSourceIndex, nMessagesLen/2);
                    nSourceIndex += nMessagesLen;

                    // parse out the messages
                    msgList = StorageStreamCommon.parseMessageString(sMsgs);
                }

                // skip op fields
                nSourceIndex += nOpFieldsLen;

                Object objHandle = null;
                // An 's' value is raw UTF-16 with no length prefix, so nValueLen bytes decode to
                // nValueLen / 2 chars.
                if (cType == 's')
                {
                    // no length prefix; assume the nValueLen is the length
                    String sStorage;

                    sStorage = ByteArrayUtil.getStringUTF16(bSource, nSourceIndex, nValueLen/2);

                    nSourceIndex += nValueLen;
                    objHandle = sStorage;
                }
                else if (cType == 'J')
                {
                    // If we have length, set up the input stream
                    if (nValueLen > 0)
                    {
                        // The input stream reads the source array in place over [nSourceIndex,
                        // nSourceIndex + nValueLen). It does not take its own copy of the bytes.
                        objHandle = new ByteArrayInputStream(bSource, nSourceIndex, nValueLen);
                        nSourceIndex += nValueLen;
                    }
                    else
                    {
                        // Just set it, and let someone else strategize further
                        objHandle = null;
                    }
                }
                else if (cType == '?')
                {
                    // In theory, this should have a null value; but we won't assume. Like an 's' value,
                    // any bytes are decoded as a string.
                    if (nValueLen > 0)
                    {
                        // Error of sorts. If the type is UnKnown, we can't handle some residual byte stream
                        // because we can't tell what it is. Decode it as a string and go from there.

                        oLog.error(
                            "Stream property mode is UNKNOWN, but has a value length of " + nValueLen + ".  " +
                            "Assuming it is a " + "STRING" + "."
                        );

                        objHandle = ByteArrayUtil.getStringUTF16(bSource, nSourceIndex, nValueLen/2);
                        nSourceIndex += nValueLen;
                    }
                }
                else
                {
                    // Property Stream. Or undefined.
                    int nOffset = 0;
                    // Values of these types start with a 4-byte prefix that is not part of the
                    // child stream. With nValueLen = 100 the child starts 4 bytes in and is 96
                    // bytes long.
                    if ((cType == 'S') ||
                        (cType == 'g') ||
                        (cType == 'G') ||
                        (cType == 'O'))
                        nOffset = 4;
                    // This keeps the child length from going negative when the value is shorter
                    // than its prefix.
                    if (nValueLen < nOffset)
                        throw new InvalidStreamError(
                                "PropertyStreamDecoder.V5Reader",
                                "populate(PropertyStream, byte [], int, int, bool)",
                                "Stream Corruption; Value length shorter than required prefix.");
                    PropertyStream psChild = new PropertyStream('5', cType,
                                bSource, (nSourceIndex + nOffset), (nValueLen - nOffset));
                    // With bExpandAll set, expansion recurses into every nested stream now.
                    // Otherwise children keep only their byte range and are decoded on demand.
                    if (bExpandAll)
                        psChild.expand(bExpandAll);
                    objHandle = psChild;
                    nSourceIndex += nValueLen;
                }

                psRetVal.addPropertyStreamElement(sPropName, sAttrName, cType, objHandle, msgList);

            } // end while stream length is longer than minimum property length

            // At this point, we should have consumed all the bytes in the stream.
            if ((nLength - (nSourceIndex - nStartPoint)) != 0)
                throw new InvalidStreamError(
                                "PropertyStreamDecoder.V5Reader",
                                "populate(PropertyStream, byte [], int, int, bool)",
                                "Abnormal stream; excess bytes remain after property parse.");

            return psRetVal;
        }


        // ===================================================================
        //
        //! Performs a scan of a list PropertyStream object returning a character that
        //! indicates the storage mode of the first element in the list.
        //!
        //! \param bSource The byte array containing the stream
        //! \param nOffset The offset in this stream where the data is.
        //! \return The "storage mode" character of the first element.
        //
        static public char peekIntoList(byte[] bSource, int nOffset)
        {
            // Reads the first byte at nOffset, which is the type byte of the first element in the
            // list.
            return (char)ByteArrayUtil.getByte(bSource, nOffset);
        }
    }


    static class V4Reader
    {
        /**
         * The header is a 4-byte type field plus four 4-byte ints for total, name, attribute and
         * value: 20.
         */
        static final int V4_HEADER_LEN = 20;

        // ===================================================================
        //
        //! Creates a property stream from a byte array.
        //!
        //! \param bSource A byte stream to use as the source of the data
        //! \param nStartPoint An integer start point within the byte stream where
        //!     this stream actually starts (typically 0)
        //! \param aIsPage A boolean flag indicating if this source represents a page.
        //! \return A new property stream populated from the byte array
        //! \exception InvalidStreamError
        //
        public static PropertyStream create(byte[] bSource, int nStartPoint, boolean aIsPage) throws InvalidStreamError
        {
            PropertyStream psRetVal = new PropertyStream();
            psRetVal.mVersion = '4';
            psRetVal.mIsPage = aIsPage;
            // The stream runs from nStartPoint to the end of the array. Children are never
            // expanded here.
            return populate(psRetVal, bSource, nStartPoint, (bSource.length - nStartPoint), false);
        }


        static ClipboardPropertyImpl createProperty(PropertyStream.PropertyStreamElement pseElement, ClipboardObject coTarget)
        {
            ClipboardPropertyImpl cpiNew = null;

            switch (pseElement.mStorageMode)
            {
                case 'L':
                case 'P':
                {
                    cpiNew = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(coTarget);
                    cpiNew.adopt(
                            pseElement.mName, 
                            pseElement.mAttribute,
                            convertStreamModeToPropertyMode(pseElement.mStorageMode),
                            (PropertyStream)pseElement.mObjData,
                            null);
                }
                break;
                case ' ':
                case 'S':
                {
                    // For the pzStatus property of a page, don't create a property;
                    // just update the status in the target page. An empty pxObjClass
                    // creates no property either.
                    if ((coTarget instanceof ClipboardPage) &&
                        (pseElement.mName.equals("pzStatus"))) { 
                        // A missing status value marks the page invalid. Otherwise only "valid",
                        // in any case, marks it valid.
                        String sData = (String)pseElement.mObjData;
                        if (sData == null) {
                            ((ClipboardPageImpl)coTarget).setValid(false);
                        } else {
                            ((ClipboardPageImpl)coTarget).setValid(sData.equalsIgnoreCase("valid"));
                        }
                        return cpiNew;
                    }

                    // A pxObjClass with no value produces no property, and null is returned.
                    if ((pseElement.mName.equals("pxObjClass")) && 
                        ((pseElement.mObjData == null) || 
                         (((String)pseElement.mObjData).length() == 0)))
                        return null;

                    cpiNew = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(coTarget);
                    cpiNew.adopt(
                            ((pseElement.mStorageMode == ' ') ?
                                    true :
                                    false),
                            pseElement.mName, 
                            pseElement.mAttribute,
                            (String)pseElement.mObjData,
                            null);
                }
                break;
                default:
                // Storage modes not handled above produce no property, and null is returned.
                break;
            }
            return cpiNew;
        }


        static private char convertStreamModeToPropertyMode(char aStreamMode)
        {
            switch(aStreamMode)
            {
                // Version 4 modes map onto property modes: ' ' and 'L' become '?', 'P' becomes
                // 'S', and 'S' becomes 's'. Any other mode throws.
                case ' ':
                case 'L':
                    return '?';
                case 'P':
                    return 'S';
                case 'S':
                    return 's';
                default:
                    throw new InvalidParameterException(
                        "aStreamMode", 
                        "PropertyStreamDecoder.V4Reader", 
                        "convertStreamModeToPropertyMode(char)",
                        "unknown stream mode: '" + aStreamMode + "'");
            }
        }


        // ===================================================================
        //
        //! Expands the specified property stream instance by processig the byte source
        //! within it. The members are populated with sub-properties.
        //!
        //! \param psExpand The property stream object to be expanded.
        //! \param bExpandAll Whether child streams should be expanded as well
        //! \return A reference to the property stream passed (for chaining purposes)
        //! \exception InvalidStreamError
        //
        protected static PropertyStream expand(PropertyStream psExpand, boolean bExpandAll) throws InvalidStreamError
        {
            return populate(psExpand, psExpand.mByteStream, psExpand.nOffset, psExpand.nLength, bExpandAll);
        }


        // ===================================================================
        //
        //! Populates a property stream from a byte array.
        //!
        //! \param psRetVal A property stream instance to be populated
        //! \param bSource A byte stream to use as the source of the data
        //! \param nStartPoint An integer start point within the byte stream where
        //!     this stream actually starts (typically 0)
        //! \param nLength An integer indicating the number of bytes (within the bytestream
        //!     that belong to this property stream object.
        //! \param bExpandAll Whether child streams should be expanded as well
        //! \return A property stream object populated with elements.
        //! \exception InvalidStreamError
        //
        private static PropertyStream populate(PropertyStream psRetVal, byte[] bSource, int nStartPoint, int nLength, boolean bExpandAll)
            throws InvalidStreamError
        {
            int nSourceIndex = nStartPoint;

            // Elements are read back to back. Each pass consumes exactly the 20-byte header plus
            // the name, attribute and value bytes.
            while ((nLength - (nSourceIndex - nStartPoint)) >= V4_HEADER_LEN)
            {
                char cType;
                String sPropName;
                String sAttrName;
                int nTotalLen;
                int nNameLen;
                int nAttrLen;
                int nValueLen;

                // The type character occupies a 4-byte field
                cType = (char)ByteArrayUtil.getByte(bSource, nSourceIndex);
                // Only the first byte of the type field is read, but all 4 bytes are skipped.
                nSourceIndex += 4;
                nTotalLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nNameLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nAttrLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;
                nValueLen = ByteArrayUtil.getInt(bSource, nSourceIndex);
                nSourceIndex += 4;

                if (nTotalLen < V4_HEADER_LEN)
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                                "Stream Property Corrupted; Total length is less than minimum length");

                if ((nLength - (nSourceIndex - nStartPoint)) < (nTotalLen - V4_HEADER_LEN))
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                                "Stream Corruption; Stream too short or length property corrupted.");

                // A ' ' element never carries value bytes, whatever nValueLen says. An 'S' element
                // with a zero or negative length carries none either. Every other type must have a
                // non-negative length.
                int nValueBytes = ((cType == ' ') || ((cType == 'S') && (nValueLen <= 0))) ? 0 : nValueLen;
                if ((nNameLen < 0) || (nAttrLen < 0) || (nValueBytes < 0) ||
                    (((long)nNameLen + nAttrLen + nValueBytes) > (nLength - (nSourceIndex - nStartPoint))))
                    throw new InvalidStreamError(
                                "PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                                "Stream Corruption; Property field lengths are invalid or exceed the stream.");

                sPropName = ByteArrayUtil.getStringISO8859(bSource, nSourceIndex, nNameLen);
                nSourceIndex += nNameLen;

                sAttrName = ByteArrayUtil.getStringISO8859(bSource, nSourceIndex, nAttrLen);
                nSourceIndex += nAttrLen;

                // Now we should be in the value space of the property. Its really only hard
                //	body data for scalars; everything else is a byte array that we sort of
                //	pass around.
                Object objHandle = null;
                if (cType == 'S')
                {
                    // An empty scalar is stored as mode ' ' with a null value. createProperty then
                    // treats it like any other ' ' element.
                    if (nValueLen <= 0)
                        cType = ' ';
                    else
                    {
                        String sValue;
                        sValue = ByteArrayUtil.getStringISO8859(bSource, nSourceIndex, nValueLen);
                        nSourceIndex += nValueLen;
                        objHandle = sValue;
                    }
                }
                else if (cType != ' ')
                {
                    // Property Stream. Or undefined.
                    int nOffset = 0;
                    // A 'P' value starts with a 4-byte prefix. The child stream covers nValueLen -
                    // 4 bytes after it, and the whole nValueLen is still consumed.
                    if (cType == 'P')
                        nOffset = 4;
                    // This keeps the child length from going negative when the value is shorter
                    // than its prefix.
                    if (nValueLen < nOffset)
                        throw new InvalidStreamError(
                                "PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                                "Stream Corruption; Value length shorter than required prefix.");
                    PropertyStream psChild = new PropertyStream('4', cType,
                                bSource, (nSourceIndex + nOffset), (nValueLen - nOffset));
                    // With bExpandAll set, expansion recurses into every nested stream now.
                    // Otherwise children keep only their byte range and are decoded on demand.
                    if (bExpandAll)
                        psChild.expand(bExpandAll);
                    objHandle = psChild;
                    nSourceIndex += nValueLen;
                }
                
                // The page status comes from the pzStatus element. Null or "invalid" gives -1,
                // "valid" gives 1, and any other text gives 0. The comparison is case sensitive.
                if (sPropName.equals("pzStatus")) 
                {
                    String sData = (String)objHandle;

                    if (sData == null || sData.equals("invalid"))
                        psRetVal.mValidStatus = -1;
                    else if (sData.equals("valid"))
                        psRetVal.mValidStatus = 1;
                    else
                        psRetVal.mValidStatus = 0;
                }

                psRetVal.addPropertyStreamElement(sPropName, sAttrName, cType, objHandle, null);

            } // end while stream length is longer than minimum property length

            // At this point, we should have consumed all the bytes in the stream.
            if ((nLength - (nSourceIndex - nStartPoint)) != 0)
                throw new InvalidStreamError(
                            "PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                            "Irregular Stream Size. Stream is corrupted. SourceIndex = " + nSourceIndex + ", Len = " + nLength + ", Start = " + nStartPoint);

            return psRetVal;
        }


        // ===================================================================
        //
        //! Performs a scan of a list PropertyStream object returning a character that
        //! indicates the storage mode of the first element in the list.
        //!
        //! \param bSource The byte array containing the stream
        //! \param nOffset The offset in this stream where the data is.
        //! \return The "storage mode" character of the first element.
        //
        static public char peekIntoList(byte[] bSource, int nOffset)
        {
            // Reads the first byte at nOffset, which is the type byte of the first element in the
            // list.
            return (char)ByteArrayUtil.getByte(bSource, nOffset);
        }
    }
}
