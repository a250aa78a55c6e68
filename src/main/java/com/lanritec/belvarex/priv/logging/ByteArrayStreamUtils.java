package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class providing the utility methods that allow writing and reading strings, ints and
 * longs from binary streams. Strings are converted into byte arrays and back using UTF-8, and
 * written to or read from the streams as a length-prefixed byte array; an empty or missing
 * string is written as length zero.
 * <p>
 */
class ByteArrayStreamUtils
{
  public static final String VERSION = 
    ModuleVersion.register("$Id: ByteArrayStreamUtils.java 0 2019-10-10 14:59:46Z - $");

  protected static final int oByteLengthByte = 1;
  protected static final int oByteLengthInt = 4;
  protected static final int oByteLengthLong = 8;

  /*--------------------------------------------------------------------------*/
  // Static methods
  /*--------------------------------------------------------------------------*/
  
  /**
   * Retrieves a <em>byte[]</em> from a String.
   * @param aInput The input String.
   * @return The resulting array, or <em>null</em> when aInput is <em>null</em>.
   * @throws IOException if the UTF-8 encoding is not supported.
   */  
  protected static byte[] getByteArrayFromString( String aInput )
    throws IOException
  {
    if ( aInput == null )
    {
      return null;
    }
    
    return aInput.getBytes( "UTF-8" );
  }

  protected static void writeIntToStream( OutputStream aTarget, int aValue )
    throws IOException
  {
    int nByteValue;
    // Writes the four bytes most significant first, for example 0x01020304 as 01 02 03 04, which
    // is the order readIntFromStream expects.
    for ( int idx = oByteLengthInt - 1; idx >= 0; --idx )
    {
      nByteValue = (aValue >>> (8 * idx));
      // OutputStream.write keeps only the low eight bits of its argument, so the higher bits left
      // by the shift are dropped.
      aTarget.write( nByteValue );
    }
  }

  protected static void writeLongToStream( OutputStream aTarget, long aValue )
    throws IOException
  {
    long lValue;
    // Same big-endian order as writeIntToStream, eight bytes, matching readLongFromStream.
    for ( int idx = oByteLengthLong - 1; idx >= 0; --idx )
    {
      lValue = (aValue >>> (8 * idx));
      aTarget.write( (byte)lValue );
    }    
  }
  
  protected static void writeByteArrayToStream( OutputStream aTarget, byte[] aContent )
    throws IOException
  {
    if ( aContent == null )
    {
      // A null array is written as a bare zero length with no content, the same bytes an empty
      // array would produce.
      writeIntToStream( aTarget, 0 );
    }
    else
    {
      writeIntToStream( aTarget, aContent.length );
      aTarget.write( aContent );
    }
  }
  
  protected static void writeStringToStream( OutputStream aTarget, String aInput )
    throws IOException
  {
    byte[] bInput = getByteArrayFromString(aInput);
    writeByteArrayToStream(aTarget, bInput);
  }
 
  protected static long readLongFromStream( InputStream aSource )
    throws IOException
  {
    long lByte;
    long lRetVal = 0;
    
    // The mask turns an end-of-stream -1 into 0xFF instead of failing, so a truncated stream
    // yields a wrong value rather than an exception.
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 56;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 48;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 40;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 32;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 24;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 16;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte << 8;
    lByte = aSource.read() & 0xFF;
    lRetVal |= lByte;
    
    return lRetVal;
    
  }

  protected static int readIntFromStream( InputStream aSource )
    throws IOException
  {
    return ((aSource.read() & 0xFF) << 24)
          | ((aSource.read() & 0xFF) << 16)
          | ((aSource.read() & 0xFF) << 8)
          | (aSource.read() & 0xFF);
  }

  protected static String readStringFromStream( InputStream aSource )
    throws IOException
  {
    int nLen = readIntFromStream( aSource );
    byte[] bContent;
    
    // Length zero is read back as null, so an empty string written here comes back as null, not as
    // "".
    if ( nLen == 0 )
    {
      return null;
    }
    else
    {
      bContent = new byte[nLen];
      // Read calls are repeated until nLen bytes are filled or the stream ends.
      int nRead = 0;
      while ( nRead < nLen )
      {
        int nCount = aSource.read( bContent, nRead, nLen - nRead );
        if ( nCount < 0 )
        {
          break;
        }
        nRead += nCount;
      }
      
      return new String( bContent, "UTF-8" );
    }
  }
  
  protected static int getSizeForByteArray( byte[] aContent )
  {
    return (aContent == null) ? 0 : aContent.length;
  }
}

// Local variables:
// mode: Java
// End:
