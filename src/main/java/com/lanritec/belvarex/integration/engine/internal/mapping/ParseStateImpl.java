package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
  This class represents the state of a parse operation over either
  a byte stream or a character stream.
*/
public class ParseStateImpl 
implements ParseState
{
	/* *-----------------------------------------------------------------------
	 * Constants
	 * ------------------------------------------------------------------------ */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION   = ModuleVersion.register("$Id: ParseStateImpl.java,v 1.7 2006/04/26 21:10:41 userB Exp $");

	private static final LogHelper oLog        = new LogHelper(ParseStateImpl.parseStateImplClass == null ?
      (ParseStateImpl.parseStateImplClass = loadClass("com.lanritec.belvarex.integration.engine.internal.mapping.ParseStateImpl")) : ParseStateImpl.parseStateImplClass);
  private static final int ST_UNKNOWN = 0;
  private static final int ST_BYTE = 1;
  private static final int ST_CHAR = 2;

  /* *-----------------------------------------------------------------------
   * Members
   * ------------------------------------------------------------------------ */

  private InputStream stream = null;
  private Reader              reader = null;
  private boolean               mGotStreamObject = false;
  /**
   * Fixed by the constructor: the byte parse methods use stream and the char methods use reader,
   * and the other one stays null.
   */
  private int                   streamType       = ST_UNKNOWN;
  private String                lastToken        = null;
  private long								streamOffset	   = 0;
  private boolean               endOfStream      = false;
  private String                characterEncoding = "default";
  private boolean               defaultEncoding   = true;

  /* *-----------------------------------------------------------------------
   * Accessors and mutators
   * ------------------------------------------------------------------------ */

	/**
		A constructor for a parser driven by an input stream.
	*/
	public ParseStateImpl(InputStream stream)
	{
    streamType = ST_BYTE;
    this.stream = stream;
	}

	/**
		A constructor for a parser driven by a reader.
	*/
	public ParseStateImpl(Reader reader)
	{
    streamType = ST_CHAR;
    this.reader = reader;
	}

	/**
		Returns the character encoding used for parsing strings off a byte stream.
		By default, the character encoding is "default" which means use the system default
		encoding.
	*/
  public String getCharacterEncoding()
  {
    return characterEncoding;
  }

	/**
		Allows the parser to set the character encoding used to read strings off a
		byte stream.
	*/
  public void setCharacterEncoding(String value)
  {
    // The name "default" in any letter case means the platform encoding; any other name is passed
    // to the String constructor.
    defaultEncoding = value.equalsIgnoreCase("default");
    this.characterEncoding = value;
  }

    /**
     * Returns true if the parser is a byte stream parser; false otherwise.
     */
    public boolean isByteStream() {
      return streamType == ST_BYTE;
    }

    /**
     * Returns true if the parser is a character stream parser; false otherwise.
     */
    public boolean isCharacterStream() {
        return streamType == ST_CHAR;
    }

    /**
     * Returns the last value parsed from the stream.
   */
  public String getLastToken()
  {
    return lastToken;
  }

  /**
   * Allows the parser to set the latest token off the stream.
   */
  public void setLastToken(String value)
  {
      // After the raw stream or reader has been handed out, this object no longer tracks the
      // position, so its state calls are refused.
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 
    this.lastToken = value;
  }

  /**
   * Returns the location in the stream that parsing has reached. This value methodically increasing
   * value may be useful when logging the location of an exception in the parsing. */
  public long getStreamOffset()
  {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 
      return streamOffset;
  }

  /**
   * Allows the parser to get access to the raw input stream that is being parsed.
   */
  public InputStream getInputStream()
  {
      // The raw stream may be handed out only once; afterwards every state-keeping method on this
      // object throws.
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } else {
          mGotStreamObject = true;
          return stream;
      }
  }

  /**
   * Allows the parser to get access to the raw reader that is being parsed.
   */
  public Reader getReader()
  {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } else {
          mGotStreamObject = true;
          return reader;
      }
  }


    /* *-----------------------------------------------------------------------
   * Methods
   * ------------------------------------------------------------------------ */

  /**
   * Skip over a subset of bytes in the source input stream. The number of bytes to
   * be skipped is passed at skipSize. This method returns the actual number of bytes
	 * that were skipped.
   *
   * @param skipSize The number of bytes to skip.
   * @return The actual number of bytes that were skipped.
   * @exception IOException If an error occurs while reading from the stream.
   */
  public long skipBytes (long skipSize)
    throws IOException
    {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 
      // InputStream.skip never returns -1, so the offset always grows by the count, which may be
      // less than asked.
      long count = stream.skip (skipSize);
      if(count != -1) {
          streamOffset += count;
      }
      return count;
    }

  /**
   * Skip over a subset of characters in the source reader. The number of characters to
   * be skipped is passed at skipSize. This method returns the actual number of characters
	 * that were skipped, or -1 if the end of the stream has been reached.
   *
   * @param skipSize The number of characters to skip.
   * @return The actual number of characters that were skipped.
   * @exception IOException If an error occurs while reading from the reader.
   */
  public long skipCharacters (long skipSize)
    throws IOException
    {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 

      // The temporary buffer has to hold skipSize chars, so skips past int range are truncated by
      // the cast. One read may skip fewer.
      char [] temp = CharArrayFactory.acquire((int)skipSize);
      int count = -1;

      try {
          count = reader.read(temp, 0, (int) skipSize);
      if(count != -1) {
          streamOffset += (long)count;
      }
      } finally {
          CharArrayFactory.release(temp);
      }
      return count;
    }
    /**
     * Indicates if the stream end has been reached.
   */
  public boolean isEndOfStream()
  {
    return endOfStream;
  }

  /**
		Parses a fixed size column from the current location. The size in bytes of the
		field is passed.  The caller determines the type of binary encoding:
		BigEndian (network byte order), or LittleEndian.  The byte columns will be
		interpreted and returned as a long integer value.  The returned value is also
		stored in the lastToken state value; it is null when the end of the stream
		has been reached.
   *
   * @param  columnWidth The number of bytes in the column.
   * @param  littleEndian
   *         true if little endian encoding; false if big endian encoding.
   * @return The parsed value, or null at the end of the stream.
   */
  public String parseFixedBinary (int columnWidth, boolean littleEndian)
  {
    if ( mGotStreamObject ) {
        throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
    } 

    lastToken = null;
    // A buffer of exactly the column width, so the whole array read is one column.
    byte[] result = new byte[columnWidth];
    try {
      int size = stream.read(result);
      while (size != -1 && size < columnWidth) {
          int more = stream.read(result, size, columnWidth - size);
          if (more == -1) {
              break;
          }
          size += more;
      }

      // At end of stream lastToken stays null and nothing is thrown; a short read throws after the
      // offset has already moved.
      endOfStream = size == -1;
			if (!endOfStream) {
				streamOffset += size;
          // force failure on read less than desired bytes
          if (size != columnWidth) {
              throw (new PRRuntimeException
                      ("Attempting to read more data than available on stream."));
          }
          lastToken = convertFixedBinary(result, littleEndian);
			}

    } catch(IOException ioe) {
      throw (new PRRuntimeException
             ("Error reading from input stream.", ioe));
    }
    return lastToken;
  }

  /**
   * Parses a packed decimal value from the current location. The total number of digits
	 * is given by totalDigits.  The decimal places count the portion of the
	 * number following the decimal place.
   * The byte columns will be interpreted and returned as a packed decimal string
	 * value.  The returned value is also stored in the lastToken state value; it is
	 * null when the end of the stream has been reached.
   *
   * @param  totalDigits  Total number of digits in the number.
   * @param  decimalPlaces  Number of decimal places.
   * @return The parsed value, or null at the end of the stream.
   */
  public String parsePackedDecimal (int totalDigits, int decimalPlaces)
  {
    if ( mGotStreamObject ) {
        throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
    } 
    lastToken = null;
    // Each digit is one nibble plus one sign nibble; example: 5 digits, 2 places give 8 nibbles,
    // so 4 bytes.
    int nibbles = totalDigits + decimalPlaces + 1;
    int columnWidth;
    columnWidth = nibbles / 2 + (nibbles % 2);
    byte[] result = new byte[columnWidth];

    try {
      int size = stream.read(result);
      while (size != -1 && size < columnWidth) {
          int more = stream.read(result, size, columnWidth - size);
          if (more == -1) {
              break;
          }
          size += more;
      }
      endOfStream = size == -1;

			if (!endOfStream) {
				streamOffset += size;
          // force failure on read less than desired bytes
          if (size != columnWidth) {
              throw (new PRRuntimeException
                      ("Attempting to read more data than available on stream."));
          }
          lastToken = StringUtils.fromPackedDecimal(result, decimalPlaces);
			}

    } catch(IOException ioe) {
      throw (new PRRuntimeException
             ("Error reading from input stream.", ioe));
    }
    return lastToken;
  }

  /**
   * Parses a section of bytes as text after skipping skipSize bytes. The columnWidth 
	 * value specifies how many bytes to extract from the stream.
   *
   * @param  skipSize  The number of bytes to skip first.
   * @param  columnWidth  The number of bytes to be parsed.
   * @return The parsed value as a string.
   */
  public String parseBytesText (long skipSize, int columnWidth)
  {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 
      lastToken = null;
      byte[] result = ByteArrayFactory.acquire(columnWidth);
      try {
          // The skip goes through skipBytes, which repeats the stream-object check and adds to the
          // offset on its own.
          skipBytes(skipSize);
          int size = stream.read(result, 0, columnWidth);
          while (size != -1 && size < columnWidth) {
              int more = stream.read(result, size, columnWidth - size);
              if (more == -1) {
                  break;
              }
              size += more;
          }
          endOfStream = size == -1;

          if (!endOfStream) {
              streamOffset += size;
              if (defaultEncoding) {
                  // The string is built from the full width before the length check, so a short
                  // read throws only after the token is set.
                  lastToken = new String(result, 0, columnWidth);
              } else {
                  lastToken = new String(result, 0, columnWidth, characterEncoding);
              }
              if (size != columnWidth) {
                  throw (new PRRuntimeException
                          ("Attempting to read more data than available on stream."));
              }
          }
      } catch(IOException ioe) {
          throw (new PRRuntimeException
                  ("Error reading from input stream.", ioe));
      } finally {
          ByteArrayFactory.release(result);
      }
      return lastToken;
  }

  /**
   * Parses a section of bytes after skipping skipSize bytes. The columnWidth 
	 * value specifies how many bytes to extract from the stream.  The returned
	 * value is a byte array.
   *
   * @param  skipSize  The number of bytes to skip first.
   * @param  columnWidth  The number of bytes to be parsed.
   * @return The parsed value as a byte array.
   */
  public byte[] parseBytesRaw (long skipSize, int columnWidth)
  {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 
      lastToken = null;
      // On end of stream the zero-filled array is still returned, and lastToken stays null.
      byte[] result = new byte[columnWidth];
      try {
          skipBytes(skipSize);
          int size = stream.read(result);
          while (size != -1 && size < columnWidth) {
              int more = stream.read(result, size, columnWidth - size);
              if (more == -1) {
                  break;
              }
              size += more;
          }
          endOfStream = size == -1;
          if (!endOfStream) {
              streamOffset += size;
              if (size != columnWidth) {
                  throw (new PRRuntimeException
                          ("Attempting to read more data than available on stream."));
              }
          }
      } catch(IOException ioe) {
          throw (new PRRuntimeException
                  ("Error reading from input stream.", ioe));
      }
      return result;
  }

  /**
   * Parses a section of characters after skipping skipSize characters. The columnWidth 
	 * value specifies how many characters to extract from the reader.
   *
   * @param  skipSize  The number of characters to skip first.
   * @param  columnWidth  The number of characters to be parsed.
   * @return The parsed value as a string.
   */
  public String parseCharsText (long skipSize, int columnWidth)
  {
      if ( mGotStreamObject ) {
          throw (new PRRuntimeException("This method may not be called after the getInputStream() or the getReader() method has been called."));
      } 
      lastToken = null;
      // The pooled array may be longer than columnWidth; only the first columnWidth characters are
      // used.
      char[] result = CharArrayFactory.acquire(columnWidth);
      try {
          skipCharacters(skipSize);
          int size = reader.read(result, 0, columnWidth);
          while (size != -1 && size < columnWidth) {
              int more = reader.read(result, size, columnWidth - size);
              if (more == -1) {
                  break;
              }
              size += more;
          }
          endOfStream = size == -1;

          if (!endOfStream) {
              streamOffset += size;
              lastToken = new String(result, 0, columnWidth);
              if (size != columnWidth) {
                  throw (new PRRuntimeException
                          ("Attempting to read more data than available on reader."));
              }
          }
      } catch(IOException ioe) {
          throw (new PRRuntimeException
                  ("Error reading from reader.", ioe));
      } finally {
          CharArrayFactory.release(result);
      }
      return lastToken;
  }

  /**
   * Builds an unsigned value; example big endian {0x01,0x02} gives 258, and little endian gives
   * 513.
   */
  private String convertFixedBinary(byte [] value, boolean littleEndian)
    {
      long result = 0;
      int length = value.length;
      for(int indx = 0; indx < length; indx++) {
          // shift as long so columns wider than four bytes keep their high bytes
          if(littleEndian) {
              result += ((long) (value[length - indx - 1] & 0xff)) << ((length - indx - 1) * 8);
          } else {
              result += ((long) (value[indx] & 0xff)) << ((length - indx - 1) * 8);
          }
      }

      return Long.toString(result);
    }


    /* *-----------------------------------------------------------------------
     * Generated Utility Methods
     * ------------------------------------------------------------------------ */
    static Class parseStateImplClass;

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
