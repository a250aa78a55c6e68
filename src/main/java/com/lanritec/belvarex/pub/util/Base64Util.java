/*
 * Static helpers convert between raw bytes, strings, serialized objects and their Base64 form.
 * Decoding always goes through decode(InputStream), which wraps the data in Base64InputStream and
 * drains it into a ByteArrayOutputStream. Encoding writes into createEncodingOutputStream layered
 * over a BufferedOutputStream and a ByteArrayOutputStream. It then closes the encoder before the
 * buffer, so the final group reaches the array. The methods that return strings, arrays or objects
 * catch failures and return null instead of throwing.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * static utility methods to encode and decode data into strings or streams. 
 */ 
public class Base64Util {
     public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
     public static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 0 2019-10-10 14:59:56Z - $");
     /**
      * Charset name used by toBytes and fromBytes, for the decoded text in decode(String), and for
      * reading encoded output back as a String.
      */
     public static final String CHAR_ENCODING = "UTF-8";

    /**
     * Decode the received Base64 string.
     *
     * @param s
     *            string with Base64 characters
     * @return	decoded string
     */
    public static String decode(String s)
    {
        // Passing null makes decode(String, byte[]) take a 4096-byte buffer from ByteArrayFactory
        // and release it afterwards.
        return decode(s, null);
    }
 
    /**
     * Decode the received Base64 string.
     *
     * @param s
     *            string with Base64 characters
     * @param aBuffer
     *            buffer to use for reading in the base64 stream, can be null and a byte buffer will be created and destroyed
     * @return decoded string
     */
    public static String decode(String s, byte[] aBuffer)
    {
        String result = null;
        byte[] buffer = null;
        
		// scrub the string to make sure newlines aren't present.
		s = s.replaceAll("\n", "");
		
		// account for missing pads on the string
		int lengthMod = s.length()%4;
		if (lengthMod != 0){
			for (int i = 0; i< (4-lengthMod); i++)
				s += '=';
		}
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(toBytes(s));
            InputStream is = decode(bais);
            // A caller-supplied buffer is used as is and never released; only a buffer taken here
            // is handed back in finally.
            if (aBuffer == null) {
                buffer = ByteArrayFactory.acquire(4096);
            } else {
                buffer = aBuffer;
            }
            int len;
            // Drains the decoder in chunks of buffer size. The array form of read() is inherited
            // from InputStream and calls the single-byte read() repeatedly.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            // Decoded bytes are read as UTF-8 text. Any failure above leaves result null, and that
            // null is what gets returned.
            result = baos.toString(CHAR_ENCODING);
        } catch (Exception e) { }
        finally {
            if (aBuffer == null) {
                ByteArrayFactory.release(buffer);
            }
        }
        return result;
    }

    /**
     * Decodes the received byte array containing Base64 data into a decoded byte array. 
     *
     * @param aInByteArray byte array of base64 data
     * @return byte array of decoded data
     */
    public static byte[] decode(byte[] aInByteArray) {
        byte[] buffer = null;
        try {
            InputStream bais = new ByteArrayInputStream(aInByteArray);
            InputStream is = decode(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Unlike decode(String), this path neither strips line breaks nor adds missing pads.
            // Base64InputStream skips line breaks itself, but input whose symbol count is not a
            // multiple of four throws, and the method returns null.
            buffer = ByteArrayFactory.acquire(4096);
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
        } finally {
            ByteArrayFactory.release(buffer);
        }
        return null;
    }

    /**
     * translate a String into a byte array using UTF-8
     *
     * @param s
     * @return bytes
     */
    static byte[] toBytes(String s)
    {
        try
        {
            // Null passes through as null, so a wrapping decode call gets a null array, fails
            // inside its try block and returns null.
            if (null == s)
                return null;

			return s.getBytes(CHAR_ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            return null;
        }
    }

    /**
     * translate an array of bytes into a String using UTF-8
     *
     * @param b64
     * @return decoded string
     */
    static String fromBytes(byte[] b64)
    {
        try
        {
            if (null == b64) return null;

			return new String(b64, CHAR_ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * translate a string of base64 into a byte array
     *
     * @param s
     * @return decoded bytes.
     */
    public static byte[] decodeToByteArray(String s)
    {
        // A null or malformed string ends as null from decode(byte[]) rather than as an exception.
        return decode(toBytes(s));
    }

    /**
     * Decode base64 data into an object
     *
     * @param b64
     *            string base64 with characters
     * @return The original object created from the base64 string.
     */
    public static Object decodeToObject(String b64)
    {
        return decodeToObject(toBytes(b64)); 
    }

    /**
     * Decode base64 data into an object
     *
     * @param aInByteArray byte array base64 data
     * @return The original object created from the base64 byte array.
     */
    public static Object decodeToObject(byte[] aInByteArray)
    {
            // Chains the byte array, the Base64 decoder and ObjectInputStream so the object is
            // rebuilt while decoding, with no intermediate decoded array. Any failure, such as an
            // unknown class or truncated data, returns null.
            try
            {
                // translate the bytes to a stream
                InputStream bais = new ByteArrayInputStream(aInByteArray);

                // decode the bytes to a stream of object data
                InputStream isB64 = decode(bais);

                // convert the streamed object data into an object
                ObjectInputStream ois = new ObjectInputStream(isB64);

                // convert the object stream to an object
                return ois.readObject();
            } catch (Exception e)
            {
            }
		return null;
    }

    /**
	 * @param aObj
	 * @return the encoded string
	 */
	public static String encodeObject(Object aObj)
	{
		// Output includes line breaks, because encodeObjectToByteArray uses the default of
		// createEncodingOutputStream. A null array from a failure becomes a null string through
		// fromBytes.
		byte[] b64 = encodeObjectToByteArray(aObj);
		return Base64Util.fromBytes(b64 );
	}

	/**
	 * encode the received object and return the result as a byte array
	 *
	 * @param aObj
	 * @return a base64 encoded byte array
	 */
	public static byte[] encodeObjectToByteArray(Object aObj)
	{
		try                                                                               
           {                                                                                
               // set up low level stream to hold bytes                                     
               ByteArrayOutputStream baos = new ByteArrayOutputStream();            
               // The encoder is closed before bufos, so its final group reaches the buffer before
               // the buffer is flushed into baos. Reversing that order would leave the tail out of
               // the returned array.
               OutputStream bufos = new BufferedOutputStream(baos);                                
                                                                                            
               // make base 64 filter
               OutputStream encodedStream = Base64Util.createEncodingOutputStream( bufos );

               // object stream
               ObjectOutputStream oos = new ObjectOutputStream( encodedStream );

               // write the object
               oos.writeObject( aObj );

               // finish the base64 output
               encodedStream.close();

               // flush the buffered bytes
               bufos.close();                                                             

               // return the binary as the captured byte array
               return baos.toByteArray();                                                    
           }                                                                                
           catch (Exception ex )                                                            
           {                                                                                
           }                                                                                
           return null;                                                                                             
	}

	/**
     * Return the received stream wrapped in a Base64Decoding stream.
     *
     * @param is
     *            inputStream to decode
     * @return input stream that you can read from to obtain unencoded data.
     */
    public static InputStream decode(InputStream is)
    {
        // Returns a lazy decoder: nothing is read until the caller reads. Closing the result uses
        // InputStream's default close, which does nothing, so is stays open.
        return new Base64InputStream(is);
    }

    /**   
     * Encodes the received byte array into Base64.
     * @param aInByteArray byte array of data to encode
     * @return byte array in base64  
     */
    public static byte[] encode(byte[] aInByteArray)
    {
        try 
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream bos = new BufferedOutputStream(baos);
            // Uses the default of createEncodingOutputStream, which adds line breaks, unlike
            // encodeToString(byte[]), which passes false.
            OutputStream encodedStream = Base64Util.createEncodingOutputStream( bos );
            encodedStream.write(aInByteArray);
            // Closing the encoder first writes its final group into bos; closing bos then pushes
            // the buffered bytes into baos.
            encodedStream.close();
            bos.close();
            return baos.toByteArray();
        }
        catch ( Exception ex )
        {}
        return null;
	
    }

    /**
     * Encodes the received byte array into a Base64 encoded String.
     * Equivalent to encodeToString( byte[] aInByteArray, false).
     *
     * @param aInByteArray encode this binary byte array in base64.
     * @return Base64 encoded string equivalent of the received raw bytes.
     */
    public static String encodeToString(byte[] aInByteArray)
    {
        // Line breaks are off by default here, while encode(String) and encode(byte[]) default to
        // on.
        return encodeToString(aInByteArray, false);
    }

	/**
	 * Encodes the received byte array into a Base64 encoded String.
	 * 
	 * @param aInByteArray bytes to encode, 
	 * @param aIncludeLineBreaks adds line breaks to encoded value.
	 * @return Base64 encoded string equivalent of the received raw bytes.
	 */
    public static String encodeToString(byte[] aInByteArray, boolean aIncludeLineBreaks)
    {
        try 
        {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(baos);
			OutputStream encodedStream = Base64Util.createEncodingOutputStream( bos, aIncludeLineBreaks );

			encodedStream.write(aInByteArray);
			encodedStream.close();
			bos.close();
			
			// The encoded bytes are read back as UTF-8 text.
			return baos.toString(CHAR_ENCODING);
		}
		catch ( Exception ex )
		{}
		return null;
	}
    /**
     * Encode the string.
     *
     * @param s
     *            string to encode
     * @return base64 encoded string
     */
    public static String encode(String s)
    {
        // Defaults to line breaks on; call encode(s, false) to leave them out.
        return encode(s, true);
    }

	public static String encode(String s, boolean aIncludeLineBreaks)
	{
        // UTF_8.name() gives "UTF-8", the same charset as CHAR_ENCODING.
        return encode(s, StandardCharsets.UTF_8.name(), aIncludeLineBreaks);
	}
	
    /**
     * Encode the string.
     *
     * @param s
     *            string to encode
     * @param encoding
     *            character encoding to use
     * @param aIncludeLineBreaks  add line breaks to output if true
     * @return base64 encoded string
     */
    public static String encode(String s, String encoding, boolean aIncludeLineBreaks)
    {

		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(baos);
			OutputStream es = Base64Util.createEncodingOutputStream( bos, aIncludeLineBreaks );
			// The text is turned into bytes with the given charset, but the Base64 result is
			// always read back as UTF-8. An unknown charset name or a null s throws inside the try
			// block and gives null.
			byte[] theBytes = s.getBytes(encoding);
			es.write(theBytes, 0, theBytes.length );
			es.close();
			bos.close();
			return baos.toString(CHAR_ENCODING);
		}
		catch ( Exception ex )
		{}
		return null;
	}

	
	/**
	 * @param s
	 * @return base64 as a byte array
	 */
	public static byte[] encodeToByteArray(String s)
	{
	
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(baos);
			// Uses the default with line breaks, matching encode(String) rather than
			// encodeToString.
			OutputStream es = Base64Util.createEncodingOutputStream( bos );
			byte[] theBytes = s.getBytes(CHAR_ENCODING);
			es.write(theBytes, 0, theBytes.length );
			es.close();
			bos.close();
			return baos.toByteArray();
		}
		catch ( Exception ex )
		{}
		return null;
	}
	
	/**
     * Return the received stream wrapped in a Base64OutputStream.
     *
     * @param os
     *            outputStream to wrap
     * @return output stream that you can write raw data to be Base64Encoded.
     */
    public static OutputStream encode(OutputStream os)
    {
        // Wraps os in Base64OutputStream, whose close() only finishes the encoding and leaves os
        // open. The result also includes line breaks by default.
        return encode(os, true);
    }

	/**
	 * Return the received stream wrapped in a Base64OutputStream.
	 * 
	 * @param os outputStream to wrap
	 * @param aIncludeLineBreaks - inserts line breaks into the output. 
	 * @return output stream that you can write raw data to be Base64Encoded.
	 */
	public static OutputStream encode(OutputStream os, boolean aIncludeLineBreaks)
	{
		return new Base64OutputStream(os, aIncludeLineBreaks);
	}


	/**  
     * Return the received stream wrapped in a Base64EncodingOutputStream.
     *
     * @param os
     *            outputStream to wrap
     * @return output stream that you can write raw data to be Base64Encoded.
     */
	public static OutputStream createEncodingOutputStream(OutputStream os)
	{
		// Line breaks default to on for every encoder here that is created without the flag.
		return createEncodingOutputStream(os, true);
	}

	
	/**  
     * Return the received stream wrapped in a Base64EncodingOutputStream.
     *
     * @param os
     *            outputStream to wrap
     * @param aIncludeLineBreaks adds line breaks to the Base64 output
     * @return output stream that you can write raw data to be Base64Encoded.
     */

	public static OutputStream createEncodingOutputStream(OutputStream os, boolean aIncludeLineBreaks)
 	{
        // Returns the base encoder rather than Base64OutputStream, so close() behaves as
        // Base64EncodingOutputStream defines it.
        return new Base64EncodingOutputStream(os, aIncludeLineBreaks);
    }
}
