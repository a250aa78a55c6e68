/*
 * Identifies a storage stream's format from its first four bytes and holds the per-version
 * constants used to read it. getStreamVersion matches the leading bytes against the nested
 * signatures and returns a one-character code, reporting Version3 streams as VERSION4 and anything
 * unmatched as VERSION_BOGUS. isValidStreamVersion is the boolean form of that check. Version4 and
 * Version5 also define the mode codes for values, and Version5 converts between its stream modes
 * and property modes.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

public class StorageStreamVersionInfo
{
  
  /**
   * RCS artifact.
   **/
  private static final String VERSION = ModuleVersion.register("$Id: $");
  

  /**
   * Besides VERSION_BOGUS, getStreamVersion can return only VERSION4 through VERSION7; DEFAULT is
   * never returned by it.
   */
  public static final char VERSION4 = '4';
  public static final char VERSION5 = '5';
  public static final char VERSION6 = '6';
  public static final char VERSION7 = '7';
  public static final char DEFAULT = 'D';
  public static final char VERSION_BOGUS = '!';
  
  static final int SIGNATURE_LENGTH = 4;
  static final int BYTE_LENGTH = 1;
  static final int INTEGER_LENGTH = 4;
  static final char STREAM_MODE_BOGUS = '!';
  
  /**
   * True whenever one of the five signatures matches the start of aStream; a null or too-short
   * stream gives false.
   */
  public static boolean isValidStreamVersion(byte[] aStream) throws InvalidStreamError
  {
    return VERSION_BOGUS != getStreamVersion(aStream);
  }
  
  public static char getStreamVersion(byte[] aStream) throws InvalidStreamError
  {
    char version = VERSION_BOGUS;
    // Checks run in the order 7, 5, 6, then 4 or 3, and the first match wins. The signatures all
    // differ within their first four bytes, so at most one can match. For example, a stream
    // beginning with the bytes T, d, 3, C matches Version3 and yields '4'.
    if (compareSignature(aStream, Version7.SIGNATURE_BYTES))
    {
      version = VERSION7;
    }
    else if (compareSignature(aStream, Version5.SIGNATURE_BYTES))
    {
      version = VERSION5;
    }
    else if (compareSignature(aStream, Version6.SIGNATURE_BYTES))
    {
      version = VERSION6;
    }
    else if (compareSignature(aStream, Version4.SIGNATURE_BYTES) || compareSignature(aStream, Version3.SIGNATURE_BYTES) )
    {
      version = VERSION4;
    }

    return version;
  }
  
  /**
   * Only the first signature.length bytes are compared, and later bytes are ignored. A null
   * stream, or one shorter than the signature (a three-byte array against a four-byte signature),
   * returns false. The first differing byte returns false at once.
   */
  private static boolean compareSignature(byte[] stream, byte[] signature) 
  {
    boolean result = true;
    if(stream != null && stream.length >= signature.length)
    {
      for(int idx=0; idx<signature.length; idx++)
      {
        if(stream[idx] != signature[idx]) return false;
      }
    }
    else
    {
      result = false;
    }
    return result;
  }

  static class Version3
  {
    static final String SIGNATURE = "Td3C";
    static final byte[] SIGNATURE_BYTES = new byte[]{'T','d','3','C'};
  }
  
  static class Version4
  {
    static final String SIGNATURE = "pR4d";
    static final byte[] SIGNATURE_BYTES = new byte[]{'p','R','4','d'};

    /**
     * These codes differ from Version5: here 'S' means a string, but in Version5 it means a page.
     * A mode character is therefore only meaningful together with the stream version.
     */
    static final char STREAM_MODE_NOVALUE = ' ';
    static final char STREAM_MODE_STRING = 'S';
    static final char STREAM_MODE_PAGE = 'P';
    static final char STREAM_MODE_LIST = 'L';
  }

  static class Version5
  {
    static final String SIGNATURE = "Pr5d";
    static final byte[] SIGNATURE_BYTES = new byte[]{'P','r','5','d'};
    
    static final char STREAM_MODE_NOVALUE = '?';
    static final char STREAM_MODE_STRING = 's';
    static final char STREAM_MODE_STRING_LIST = 'l';
    static final char STREAM_MODE_STRING_GROUP = 'g';
    static final char STREAM_MODE_PAGE = 'S';
    static final char STREAM_MODE_PAGE_LIST = 'L';
    static final char STREAM_MODE_PAGE_GROUP = 'G';
    static final char STREAM_MODE_JAVAOBJECT = 'J';
    static final char STREAM_MODE_JAVAOBJECT_LIST = 'o';
    static final char STREAM_MODE_JAVAOBJECT_GROUP = 'O';
    static final char STREAM_MODE_UNKNOWN_LIST = 'u';
    static final char STREAM_MODE_UNKNOWN_GROUP = 'U';

    /**
     * 'U' is shared with STREAM_MODE_UNKNOWN_GROUP, so a status character cannot be told from a
     * mode character by its value alone.
     */
    static final char STREAM_PAGE_STATUS_VALID = 'Y';
    static final char STREAM_PAGE_STATUS_INVALID = 'N';
    static final char STREAM_PAGE_STATUS_UNKNOWN = 'U';
    
    // property modes use the same characters as the version 5 stream modes
    static char streamMode2PropertyMode(char aStreamMode)
    {
          // Each of the eleven listed modes returns its own character unchanged. Anything else,
          // including STREAM_MODE_NOVALUE, gives '?'.
          char propMode = '?';
          switch (aStreamMode)
          {
            case STREAM_MODE_STRING:
              propMode = 's';
              break;
            case STREAM_MODE_PAGE:
              propMode = 'S';
              break;
            case STREAM_MODE_PAGE_LIST:
              propMode = 'L';
              break;
            case STREAM_MODE_PAGE_GROUP:
              propMode = 'G';
              break;
            case STREAM_MODE_STRING_LIST:
              propMode = 'l';
              break;
            case STREAM_MODE_STRING_GROUP:
              propMode = 'g';
              break;
            case STREAM_MODE_JAVAOBJECT:
                propMode = 'J';
                break;
            case STREAM_MODE_JAVAOBJECT_LIST:
                propMode = 'o';
                break;
            case STREAM_MODE_JAVAOBJECT_GROUP:
                propMode = 'O';
                break;
            case STREAM_MODE_UNKNOWN_LIST:
              propMode = 'u';
              break;
            case STREAM_MODE_UNKNOWN_GROUP:
              propMode = 'U';
              break;
          }
          return propMode;
    }
        
        static char propertyModeToStreamMode(char aStreamMode)
        {
          // Unlisted characters fall back to STREAM_MODE_NOVALUE. For the eleven listed ones this
          // switch is the inverse of streamMode2PropertyMode, so a round trip returns the original
          // character.
          char streamMode = STREAM_MODE_NOVALUE;
          switch (aStreamMode)
          {
            case 's':
              streamMode = STREAM_MODE_STRING;
              break;
            case 'S':
              streamMode = STREAM_MODE_PAGE;
              break;
            case 'L':
              streamMode = STREAM_MODE_PAGE_LIST;
              break;
            case 'G':
              streamMode = STREAM_MODE_PAGE_GROUP;
              break;
            case 'l':
              streamMode = STREAM_MODE_STRING_LIST;
              break;
            case 'g':
              streamMode = STREAM_MODE_STRING_GROUP;
              break;
            case 'J':
                streamMode = STREAM_MODE_JAVAOBJECT;
                break;
            case 'o':
                streamMode = STREAM_MODE_JAVAOBJECT_LIST;
                break;
            case 'O':
                streamMode = STREAM_MODE_JAVAOBJECT_GROUP;
                break;
            case 'u':
              streamMode = STREAM_MODE_UNKNOWN_LIST;
              break;
            case 'U':
              streamMode = STREAM_MODE_UNKNOWN_GROUP;
              break;
          }
          return streamMode;
        }
  }
  
  static class Version6
  {
    static final String SIGNATURE = "PR6d";
    static final byte[] SIGNATURE_BYTES = {'P','R','6','d'};
  }
  
  static class Version7
  {
    static final String SIGNATURE = "PR7d";
    static final byte[] SIGNATURE_BYTES = {'P','R','7','d'};
  }
}
