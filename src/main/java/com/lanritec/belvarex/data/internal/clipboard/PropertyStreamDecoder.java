/*
 * Decodes serialized clipboard data from byte arrays into lists of PropertyStream elements, then
 * turns those elements into clipboard properties. The version character, '4' or '5', selects one
 * of two stream layouts. Parsing is lazy: each reader's populate walks one level of property
 * records in a slice of a shared buffer. A nested list or page value becomes a child
 * PropertyStream over a sub-slice, parsed only when expand is called on it, or at once when
 * bExpandAll is true. createProperty later converts one parsed element into a
 * ClipboardPropertyImpl obtained from ClipboardPropertyFactory, using the storage-mode character
 * recorded during parsing.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class PropertyStreamDecoder {

  /**
   * Registered with ModuleVersion when the class is initialized.
   */
  private static final String VERSION = 
      ModuleVersion.register ("$Id: PropertyStreamDecoder.java 95391 2014-06-26 04:50:16Z ExampleUser $");

  private static final boolean EXPAND_ALL_DEFAULT = false;

  /**
   * Logger shared by both readers; V5Reader uses it to report values found on unknown-mode
   * properties.
   */
  protected static final LogHelper oLog = new LogHelper (PropertyStreamDecoder.class);

  /**
   * Parses one level of the slice already recorded in psObject, into psObject itself. '4' selects
   * the V4 layout, and every other character is handed to the V5 reader.
   */
  public static void expand (PropertyStream psObject, char cVersion, boolean bExpandAll) throws InvalidStreamError {
    if (cVersion == '4') {
      V4Reader.expand (psObject, bExpandAll);
    } else {
      V5Reader.expand (psObject, bExpandAll);
    }
  }

  /**
   * Returns the first byte of a list stream's slice as a character; both versions read it the same
   * way. A null stream or buffer, or a version other than '4' or '5', raises InvalidStreamError.
   */
  protected static char peekIntoList (PropertyStream psList) throws InvalidStreamError {
    char cListType = ' ';

    if (psList == null || psList.mByteStream == null) {
      throw new InvalidStreamError ("PropertyStreamDecoder", "peekIntoList(PropertyStream)",
          "Invalid list object; Objec is null of byte array not available");
    }

    // The buffer is read only when the slice is non-empty, so a zero-length list returns the blank
    // default.
    if (psList.nLength > 0) {
      switch (psList.mVersion) {
      case '4' :
        return V4Reader.peekIntoList (psList.mByteStream, psList.nOffset);
      case '5' :
        return V4Reader.peekIntoList (psList.mByteStream, psList.nOffset);
      default :
        throw new InvalidStreamError ("PropertyStreamDecoder", "peekIntoList(PropertyStream)",
            "Fatal Error; PropertyStream has invalid version");
      }
    }
    return cListType;
  }

  /**
   * Builds the property for one parsed element under coTarget by delegating to the reader for
   * cVersion. The shared PropertyStream.mExpandedProperties counter is incremented first, so it
   * also counts calls that then fail on an unknown version. The result can be null, for example
   * for a page's pzStatus element, which the readers do not turn into a property.
   */
  public static ClipboardPropertyImpl createProperty (PropertyStream.PropertyStreamElement pseElement,
      ClipboardObject coTarget, char cVersion) throws InvalidStreamError {

    ClipboardPropertyImpl cpiProp = null;
    PropertyStream.mExpandedProperties++;
    
    switch (cVersion) {
    case '4' :
      cpiProp = V4Reader.createProperty (pseElement, coTarget);
      break;
    case '5' :
      cpiProp = V5Reader.createProperty (pseElement, coTarget);
      break;
    default :
      throw new InvalidStreamError ("PropertyStreamDecoder",
          "createProperty(PropertyStream.PropertyStreamElement, ClipboardObjectImpl, char)",
          "Invalid Stream Version");
    }

    return cpiProp;
  }

  /**
   * Reads the version-4 layout. Each record has a 20-byte header of five 4-byte fields: type,
   * total length, name length, attribute length and value length. The header is followed by name,
   * attribute and value bytes read with getStringISO8859.
   */
  static class V4Reader {

    final static int V4_HEADER_LEN = 20;

    /**
     * Parses a top-level V4 stream from nStartPoint to the end of bSource, recording the whole
     * buffer length as the original stream length.
     */
    public static PropertyStream create (byte[] bSource, int nStartPoint, boolean aIsPage) throws InvalidStreamError {
      PropertyStream psRetVal = new PropertyStream();
      psRetVal.mVersion = '4';
      psRetVal.mIsPage = aIsPage;
      psRetVal.mOriginalByteStreamLength = bSource.length;
      return populate(psRetVal, bSource, nStartPoint, bSource.length - nStartPoint, false);      
    }
    
    /**
     * Turns a V4 element into a property. String-like modes adopt text, while list and page modes
     * adopt their child stream.
     */
    static ClipboardPropertyImpl createProperty (PropertyStream.PropertyStreamElement pseElement, ClipboardObject coTarget) {

      ClipboardPropertyImpl cpiNew = null;

      switch (pseElement.mStorageMode) {
      case ' ' :
      case 'S' :

        // A page's pzStatus string sets the page's validity flag instead of becoming a property:
        // null means invalid, and only "valid", ignoring case, means valid. The method then
        // returns null.
        if (coTarget instanceof ClipboardPage && pseElement.mName.equals ("pzStatus")) {
          String sData = (String) pseElement.mObjData;
          if (sData == null) {
            ((ClipboardPageImpl) coTarget).setValid (false);
          } else {
            ((ClipboardPageImpl) coTarget).setValid (sData.equalsIgnoreCase ("valid"));
          }
          break;
        }

        // A null or empty pxObjClass is dropped, so the caller receives null for it.
        if (pseElement.mName.equals ("pxObjClass")) {
          if (pseElement.mObjData == null || ((String) pseElement.mObjData).length() == 0) {
            break;
          }
        }

        cpiNew = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire (coTarget);
        // The first argument is true for mode ' ', which populate assigns to string records that
        // have no value bytes; their mObjData is null.
        cpiNew.adopt (pseElement.mStorageMode == ' ', pseElement.mName, pseElement.mAttribute,
            (String) pseElement.mObjData, null);

        break;

      // List and page records adopt their child PropertyStream unparsed, with the mode translated.
      // Any other storage mode falls out of the switch and returns null.
      case 'L' :
      case 'P' :
        cpiNew = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire (coTarget);
        cpiNew.adopt (pseElement.mName, pseElement.mAttribute, convertStreamModeToPropertyMode (pseElement.mStorageMode),
            (PropertyStream) pseElement.mObjData, null);
      }

      return cpiNew;
    }

    /**
     * Maps a V4 stream mode onto a property mode: blank and 'L' become '?', 'P' becomes 'S', and
     * 'S' becomes 's'. Any other character throws InvalidParameterException.
     */
    private static char convertStreamModeToPropertyMode(char aStreamMode) {
      char propertyMode;
      switch (aStreamMode) {
        case ' ':   propertyMode = '?';   break;
        case 'L':   propertyMode = '?';   break;
        case 'P':   propertyMode = 'S';   break;
        case 'S':   propertyMode = 's';   break;
        default:
          throw new InvalidParameterException("aStreamMode", "PropertyStreamDecoder.V4Reader", "convertStreamModeToPropertyMode(char)", "unknown stream mode: '"+aStreamMode+"'");
      }
      return propertyMode;
    }
    
    /**
     * Parses the slice recorded in psExpand and appends its elements to psExpand itself.
     */
    protected static PropertyStream expand (PropertyStream psExpand, boolean bExpandAll) throws InvalidStreamError {
      return populate(psExpand, psExpand.mByteStream, psExpand.nOffset, psExpand.nLength, bExpandAll);
    }

    /**
     * Walks consecutive records while at least one full header remains, appends one element per
     * record to psRetVal, and returns it. Example: a string record named "abc" with no attribute
     * and value "hello" has lengths 3, 0 and 5, occupying 20 + 3 + 0 + 5 = 28 bytes, so the index
     * ends 28 past the record start.
     */
    private static PropertyStream populate (PropertyStream psRetVal, byte[] bSource, int nStartPoint, int nLength, boolean bExpandAll)
        throws InvalidStreamError {

      int nSourceIndex = nStartPoint;

      try {
        // The loop compares the bytes left in this slice, not in the whole buffer, so a child
        // slice stops at its own end even though the buffer continues.
        while ((nLength - (nSourceIndex - nStartPoint)) >= V4_HEADER_LEN) {
          char cType;
          String sPropName;
          String sAttrName;
          int nTotalLen;
          int nNameLen;
          int nAttrLen;
          int nValueLen;
          Object objHandle;

          // The type occupies a 4-byte slot, but only its first byte is read.
          cType = (char) ByteArrayUtil.getByte (bSource, nSourceIndex);

          nSourceIndex += 4;
          nTotalLen = ByteArrayUtil.getInt (bSource, nSourceIndex);

          nSourceIndex += 4;
          nNameLen = ByteArrayUtil.getInt (bSource, nSourceIndex);

          nSourceIndex += 4;
          nAttrLen = ByteArrayUtil.getInt (bSource, nSourceIndex);

          nSourceIndex += 4;
          nValueLen = ByteArrayUtil.getInt (bSource, nSourceIndex);

          nSourceIndex += 4;
          // nTotalLen is only checked for plausibility against the remaining bytes. The index
          // advances by the name, attribute and value lengths, not by nTotalLen.
          if (nTotalLen < V4_HEADER_LEN) {
            throw new InvalidStreamError ("PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                "Stream Property Corrupted; Total length is less than minimum length");
          } else if ((nLength - (nSourceIndex - nStartPoint)) < nTotalLen - V4_HEADER_LEN) {
            throw new InvalidStreamError ("PropertyStreamDecoder.V4Reader", "create(byte [], int)",
                "Stream Corruption; Stream too short or length property corrupted.");
          }
          
          sPropName = ByteArrayUtil.getStringISO8859 (bSource, nSourceIndex, nNameLen);
          nSourceIndex += nNameLen;

          sAttrName = ByteArrayUtil.getStringISO8859 (bSource, nSourceIndex, nAttrLen);
          nSourceIndex += nAttrLen;

          objHandle = null;

          // A string record with no value bytes is stored as mode ' ' with a null value, which
          // createProperty treats as the blank form.
          if (cType == 'S') {
            if (nValueLen <= 0) {
              cType = ' ';
            } else {
              String sValue = ByteArrayUtil.getStringISO8859 (bSource, nSourceIndex, nValueLen);
              nSourceIndex += nValueLen;
              objHandle = sValue;
            }
          } else if (cType == ' ') {
            objHandle = null;
          } else {
            // Any other type is a nested container. For 'P', the first 4 value bytes are skipped:
            // a 30-byte 'P' value gives a child over 26 bytes starting 4 bytes in, while the index
            // still moves past all 30.
            int nOffset = 0;
            if (cType == 'P') {
              nOffset = 4;
            }
            PropertyStream psChild = new PropertyStream ('4', cType, bSource, nSourceIndex + nOffset, nValueLen
                - nOffset);
            // With bExpandAll the child is parsed now, recursing through every nested level;
            // otherwise it stays an unparsed slice.
            if (bExpandAll) {
              psChild.expand (bExpandAll);
            }
            objHandle = psChild;
            nSourceIndex += nValueLen;
          }

          // pzStatus also sets the stream's mValidStatus: null or "invalid" gives -1, "valid"
          // gives 1, and any other text gives 0. The element is still appended below.
          if (sPropName.equals ("pzStatus")) {
            String sData = (String) objHandle;
            if (sData == null || sData.equals ("invalid")) {
              psRetVal.mValidStatus = -1;
            } else if (sData.equals ("valid")) {
              psRetVal.mValidStatus = 1;
            } else {
              psRetVal.mValidStatus = 0;
            }
          }

          psRetVal.addPropertyStreamElement (sPropName, sAttrName, cType, objHandle, null);

        }
      } catch (BadStreamDataException ex) {
        // Buffer read failures become an unchecked PRRuntimeException here, whereas V5Reader wraps
        // them in InvalidStreamError.
        throw new PRRuntimeException(ex);
      }

      // Trailing bytes shorter than a header end the loop, but they must number zero; a slice with
      // 7 bytes left over is rejected as corrupt.
      if (nLength - (nSourceIndex - nStartPoint) != 0) {
        throw new InvalidStreamError ("PropertyStreamDecoder.V4Reader", "create(byte [], int)",
            "Irregular Stream Size. Stream is corrupted. SourceIndex = " + nSourceIndex + ", " + "Len = " + nLength
                + ", " + "Start = " + nStartPoint);
      }

      return psRetVal;        
    }    

    /**
     * Reads the byte at nOffset as a character.
     */
    public static char peekIntoList (byte[] bSource, int nOffset) {
      return (char) ByteArrayUtil.getByte (bSource, nOffset);
    }
  }

  /**
   * Reads the version-5 layout, in which each property record has a 25-byte header followed by
   * UTF-16 name, attribute, message and value bytes, plus op fields that are skipped. create marks
   * its stream as a page, and populate reads a 9-byte page header first when isPage() is true.
   */
  static class V5Reader {

    /**
     * Page status byte values, which populate maps to mValidStatus values 1, -1 and 0.
     */
    final static char PAGE_STATUS_VALID = 'Y';
    final static char PAGE_STATUS_INVALID = 'N';
    final static char PAGE_STATUS_UNKNOWN = 'U';

    final static int V5PAGE_HEADER_LENGTH = 9; // status byte + 2 ints
    final static int V5PROPERTY_HEADER_LENGTH = 25; // type byte + 6 ints

    /**
     * Parses a top-level V5 stream from nStartPoint to the end of bSource without expanding
     * children.
     */
    public static PropertyStream create (byte[] bSource, int nStartPoint, boolean aIsPage) throws InvalidStreamError {      
      return create(bSource, nStartPoint, aIsPage, false);
    }
    
    static PropertyStream create (byte[] bSource, int nStartPoint, boolean aIsPage, boolean aExpandAll) throws InvalidStreamError {
      PropertyStream psRetVal = new PropertyStream();
      psRetVal.mVersion = '5';
      psRetVal.mIsPage = true;  // V5 is always a page.
      return populate (psRetVal, bSource, nStartPoint, bSource.length - nStartPoint, aExpandAll);
    }

    /**
     * Builds the property for one V5 element, acquiring it from the factory before the mode is
     * examined. Container modes adopt their child stream and 'J' adopts bytes. Every other mode
     * adopts a string value, unless the element came from JSON and the dictionary marks it as an
     * encoded object.
     */
    static ClipboardPropertyImpl createProperty (PropertyStream.PropertyStreamElement pseElement, ClipboardObject aTarget)
        throws InvalidStreamError {

      ClipboardPropertyImpl cpiNew = null;

      cpiNew = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire (aTarget);

      switch (pseElement.mStorageMode) {
      case 'G' :
      case 'L' :
      case 'O' :
      case 'S' :
      case 'U' :
      case 'g' :
      case 'l' :
      case 'o' :
      case 'u' :
        cpiNew.adopt (pseElement.mName, pseElement.mAttribute,
            convertStreamModeToPropertyMode (pseElement.mStorageMode),
            (PropertyStream)pseElement.mObjData, pseElement.mMessageList);
        break;
      // 'J' values are either a String, which is decoded before adoption, or the InputStream that
      // populate created over the buffer.
      case 'J':
        if(pseElement.mObjData instanceof String){
          // String content is Base64-encoded; decode it into the object's bytes
          byte[] decodedContent = Base64Util.decode(((String)pseElement.mObjData).getBytes());
          adoptJavaObjectFromBytes(pseElement, cpiNew, decodedContent);
        }
        else {
          cpiNew.adopt (pseElement.mStorageMode == '?',
              pseElement.mName, pseElement.mAttribute, (InputStream)pseElement.mObjData, pseElement.mMessageList);
        }
        break;

      default:
      		
      	// pzStatus is not added as a property of a page
        if (aTarget instanceof ClipboardPage && pseElement.mName.equals("pzStatus")) {
         return null;
        } 
        boolean adoptDecodedContent = false;
        // Only elements taken from JSON consult the dictionary; a string parsed from a stream is
        // always adopted as text.
        if(pseElement.mAdoptedFromJSON) {
        	ImmutablePropertyInfo propInfo = null;
    			// When the target is itself a property, its own info is used. Only if that mode is
    			// unknown is it replaced by the parent page class's definition, which the target
    			// property then adopts.
    			if(aTarget instanceof ClipboardPropertyImpl){
    				ClipboardPropertyImpl targetProp = (ClipboardPropertyImpl)aTarget;
    				propInfo = targetProp.getPropertyInfo();
    				if(propInfo.isModeUnknown()){
    		  		ClipboardPageAPI targetPropParentPage = (ClipboardPageAPI) targetProp.getParentPage();
    		  		if (targetPropParentPage != null) {
    		  			// mode is unknown; look the property up in the parent page's class and adopt it
    		  			ClassInfo classInfo = targetPropParentPage.getClassInfo();
    		  			if(classInfo != null) {
    		  				propInfo = classInfo.getImmutablePropertyInfo(targetProp.getName());
    		  				if(propInfo != null) {
    		  					targetProp.adoptDictionaryDefinition(propInfo,true, true);
    		  				}
    		  			}
    		  		}
    				}
    			}else if(aTarget instanceof ClipboardPageAPI) {
    			  // look the property up in the target page's class
    				ClassInfo classInfo = ((ClipboardPageAPI)aTarget).getClassInfo();
    				if(classInfo != null) {
    					propInfo = classInfo.getImmutablePropertyInfo(pseElement.mName);
    		 			if(propInfo != null){
    		 				cpiNew.adoptDictionaryDefinition(propInfo, true, true); 
    		 			}
    				}
    	 		}
    			//decode if dictionary mode is  JAR or Object
    			if(propInfo != null && (propInfo.getMode() == 'J' || propInfo.getMode() == 'o')){
    				// Example: a JSON element named Data under a page whose class defines Data
    				// with mode 'J' is Base64-decoded and adopted as a byte stream instead of as
    				// text.
    				adoptDecodedContent = true;
    			}
        }
        if(adoptDecodedContent) {
          // Content adopted from JSON is Base64-encoded; decode it into the object's bytes
          byte[] decodedContent = Base64Util.decode(((String)pseElement.mObjData).getBytes());
          adoptJavaObjectFromBytes(pseElement, cpiNew, decodedContent);
          
        }else {
          // The boolean is true for mode '?' elements; the value is whatever string or null the
          // element holds.
          cpiNew.adopt (pseElement.mStorageMode == '?',
              pseElement.mName, pseElement.mAttribute, (String) pseElement.mObjData, pseElement.mMessageList);
        }
      }
      return cpiNew;
    }

    /**
     * Wraps the decoded bytes in a new ByteArrayInputStream and adopts them together with the
     * element's message list.
     */
    private static void adoptJavaObjectFromBytes(PropertyStream.PropertyStreamElement pseElement,
        ClipboardPropertyImpl cpiNew, byte[] decodedContent) {
      cpiNew.adopt (pseElement.mStorageMode == '?',
          pseElement.mName, pseElement.mAttribute, new ByteArrayInputStream(decodedContent), pseElement.mMessageList);
    }

    /**
     * Passes known V5 mode characters through unchanged, which acts as a check on them; any other
     * character throws InvalidParameterException.
     */
    private static char convertStreamModeToPropertyMode(char aStreamMode) {
      char propertyMode;
      switch (aStreamMode) {
      case '?': propertyMode = '?'; break;
      case 'G': propertyMode = 'G'; break;
      case 'J': propertyMode = 'J'; break;
      case 'L': propertyMode = 'L'; break;
      case 'O': propertyMode = 'O'; break;
      case 'S': propertyMode = 'S'; break;
      case 'U': propertyMode = 'U'; break;
      case 'g': propertyMode = 'g'; break;
      case 'l': propertyMode = 'l'; break;
      case 'o': propertyMode = 'o'; break;
      case 's': propertyMode = 's'; break;
      case 'u': propertyMode = 'u'; break;
      
      default:
        throw new InvalidParameterException("aStreamMode", "PropertyStreamDecoder.V5Reader", "convertStreamModeToPropertyMode(char)", "unknown stream mode: '"+aStreamMode+"'");
      }
      return propertyMode;
    }
    
    
    /**
     * Parses the slice recorded in psExpand and appends its elements to psExpand itself.
     */
    protected static PropertyStream expand (PropertyStream psExpand, boolean bExpandAll) throws InvalidStreamError {
      return populate(psExpand, psExpand.mByteStream, psExpand.nOffset, psExpand.nLength, bExpandAll);
    }    

    /**
     * Reads the page header when the stream is a page, then consecutive property records up to the
     * end of the slice, appending elements to psRetVal. Example record: type 's', name "ab" (4
     * bytes), and value "xyz" (6 bytes), with no attribute, messages or op fields, takes 25 + 4 +
     * 6 = 35 bytes.
     */
    private static PropertyStream populate(PropertyStream psRetVal, byte[] bSource, int nStartPoint, int nLength, boolean bExpandAll)
        throws InvalidStreamError {

      try {

        // Set on every call, including expand of a child, so for V5 streams it holds the length of
        // the whole shared buffer rather than the slice.
        psRetVal.mOriginalByteStreamLength = bSource.length;
        int nSourceIndex = nStartPoint;
        if (psRetVal.isPage()) {
          // The 9-byte page header must fit before any of it is read.
          if (nLength < V5PAGE_HEADER_LENGTH)
            throw new InvalidStreamError (
                "PropertyStreamDecoder.V5Reader",
                "populate(PropertyStream, byte [], int, int, bool)",
                "Corrupted stream; Page stream shorter than total size");

          // Status byte 'N' gives -1, 'U' gives 0 and 'Y' gives 1; any other byte rejects the
          // stream.
          char cStatus = (char) ByteArrayUtil.getByte (bSource, nSourceIndex++);
          switch (cStatus) {
          case PAGE_STATUS_INVALID:
            psRetVal.mValidStatus = -1;
            break;
          case PAGE_STATUS_UNKNOWN:
            psRetVal.mValidStatus = 0;
            break;
          case PAGE_STATUS_VALID:
            psRetVal.mValidStatus = 1;
            break;
          default: throw new InvalidStreamError (
              "PropertyStreamDecoder.V5Reader",
              "populate(PropertyStream, byte [], int, int, bool)",
              "Corrupted stream; Invalid page status byte");
          }

          int nMessageLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          int nOpFieldLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          // The message length is checked against the bytes left after the page header, and the
          // op-field length against what the messages leave, so negative or overlong values fail
          // before anything is read.
          int nRemaining = nLength - (nSourceIndex - nStartPoint);

          if (nMessageLen < 0 || nMessageLen > nRemaining) {
            throw new InvalidStreamError (
                "PropertyStreamDecoder.V5Reader",
                "populate(PropertyStream, byte [], int, int, bool)",
                "Stream corruption; Nonsensical message length, or abnormal termination of stream (" + nMessageLen + ")");
          }
          nRemaining -= nMessageLen;

          if (nOpFieldLen < 0 || nOpFieldLen > nRemaining) {
            throw new InvalidStreamError (
                "PropertyStreamDecoder.V5Reader",
                "populate(PropertyStream, byte [], int, int, bool)",
                "Stream corruption; Nonsensical opfield length, or abnormal termination of stream");
          }

          if (nMessageLen > 0) {
            // Lengths are in bytes and halved into UTF-16 characters, so a 10-byte message block
            // yields 5 characters.
            String sMessages = ByteArrayUtil.getStringUTF16 (bSource, nSourceIndex, nMessageLen / 2, StorageStreamCommonImpl.getEnvAdapter());
            nSourceIndex += nMessageLen;
            psRetVal.sMessageList = StorageStreamCommonImpl.parseMessageString (sMessages);
          }

          // Page op fields are skipped without being read.
          nSourceIndex += nOpFieldLen;

        } // If isPage

        // A tail of exactly 25 bytes is the smallest property (empty name, no value) and is parsed.
        while ((nLength - (nSourceIndex - nStartPoint)) >= V5PROPERTY_HEADER_LENGTH) {
          char cType;
          String sPropName;
          String sAttrName;
          int nTotalLen;
          int nNameLen;
          int nAttributeLen;
          int nValueLen;
          int nMessagesLen;
          int nOpFieldsLen;
          Object objHandle;

          // Unlike V4, the type here takes a single byte.
          cType = (char) ByteArrayUtil.getByte (bSource, nSourceIndex);
          nSourceIndex += 1;

          nTotalLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          nNameLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          nAttributeLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          nMessagesLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          nOpFieldsLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          nValueLen = ByteArrayUtil.getInt (bSource, nSourceIndex);
          nSourceIndex += 4;

          // As in V4, nTotalLen is only checked for plausibility; the index advances by the
          // individual lengths.
          if (nTotalLen < V5PROPERTY_HEADER_LENGTH) {
            throw new InvalidStreamError (
                "PropertyStreamDecoder.V5Reader",
                "populate(PropertyStream, byte [], int, int, bool)",
                "Stream Property Corrupted; Total length is less than minimum length " + "(nTotalLen = " + nTotalLen
                    + ", Start = " + nStartPoint + ", Len = " + nLength + ", Pos = " + nSourceIndex + ")");
          } else if ((nLength - (nSourceIndex - nStartPoint)) < (nTotalLen - V5PROPERTY_HEADER_LENGTH)) {
            throw new InvalidStreamError (
                "PropertyStreamDecoder.V5Reader",
                "populate(PropertyStream, byte [], int, int, bool)",
                "Stream Corruption; Stream too short or length property corrupted.");
          }

          // Name and attribute lengths are byte counts, halved into character counts.
          sPropName = ByteArrayUtil.getStringUTF16 (bSource, nSourceIndex, nNameLen / 2, true, StorageStreamCommonImpl.getEnvAdapter());
          nSourceIndex += nNameLen;

          sAttrName = ByteArrayUtil.getStringUTF16 (bSource, nSourceIndex, nAttributeLen / 2, true, StorageStreamCommonImpl.getEnvAdapter());
          nSourceIndex += nAttributeLen;

          // Per-property messages stay null when absent and are stored with the element.
          List msgList = null;
          if (nMessagesLen > 0) {
            String sMsgs = ByteArrayUtil.getStringUTF16 (bSource, nSourceIndex, nMessagesLen / 2, StorageStreamCommonImpl.getEnvAdapter());
            nSourceIndex += nMessagesLen;
            msgList = StorageStreamCommonImpl.parseMessageString(sMsgs);
          }

          // Skip the property's op fields; they are not read here.
          nSourceIndex += nOpFieldsLen;

          objHandle = null;

          // Mode 's' holds its value as inline UTF-16 text; 'J' keeps the raw bytes as a
          // stream over the same buffer without copying.
          if (cType == 's') {
            objHandle = ByteArrayUtil.getStringUTF16 (bSource, nSourceIndex, nValueLen / 2, StorageStreamCommonImpl.getEnvAdapter());
            nSourceIndex += nValueLen;
          } else if (cType == 'J') {
            // An empty 'J' value yields a null handle rather than an empty stream.
            if (nValueLen > 0) {
              objHandle = new ByteArrayInputStream (bSource, nSourceIndex, nValueLen);
              nSourceIndex += nValueLen;
            } else {
              objHandle = null;
            }
          } else if (cType == '?') {
            if (nValueLen > 0) {
              // A value on an unknown-mode property is logged and decoded as a string rather than
              // rejected.
              oLog.error ( "Stream property mode is UNKNOWN, but has a value length of " + nValueLen + ".  Assuming it is a STRING.");
              objHandle = ByteArrayUtil.getStringUTF16 (bSource, nSourceIndex, nValueLen / 2, StorageStreamCommonImpl.getEnvAdapter());
              nSourceIndex += nValueLen;
            }
          } else {
            // Every remaining type is a nested container, and 'S', 'g', 'G' and 'O' values begin
            // with 4 bytes that the child slice skips. Example: a 40-byte 'G' value gives a child
            // over 36 bytes starting 4 bytes in, while the index advances all 40.
            int nOffset = 0;
            if (cType == 'S' ||
                cType == 'g' ||
                cType == 'G' ||
                cType == 'O') {
              nOffset = 4;
            }
            PropertyStream psChild = new PropertyStream ('5', cType, bSource, nSourceIndex + nOffset, nValueLen
                - nOffset);

            if (bExpandAll) {
              psChild.expand (bExpandAll);
            }

            objHandle = psChild;
            nSourceIndex += nValueLen;
          }

          psRetVal.addPropertyStreamElement (sPropName, sAttrName, cType, objHandle, msgList);
        }
        // extra bytes remaining - illegal
        if (nLength - (nSourceIndex - nStartPoint) != 0) {
          // Trailing bytes fewer than a 25-byte header end the loop and are rejected here.
          throw new InvalidStreamError ("PropertyStreamDecoder.V5Reader",
              "populate(PropertyStream, byte [], int, int, bool)",
              "Abnormal stream; excess bytes remain after property parse.");
        }
        return psRetVal;
      } catch (BadStreamDataException ex) {
        // Buffer read failures surface as the checked InvalidStreamError.
        throw new InvalidStreamError (ex);
      }
    }

    /**
     * Reads the byte at nOffset as a character.
     */
    public static char peekIntoList (byte[] bSource, int nOffset) {
      return (char) ByteArrayUtil.getByte (bSource, nOffset);
    }

  }

}
