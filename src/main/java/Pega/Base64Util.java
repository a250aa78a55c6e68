package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.pub.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

//-----  PRPC Java Source File : Base64Util  ---------------------------

/**
 * Methods for performing Base64 encoding and decoding.
 * <p>
 * RFC 2045, Multipurpose Internet Mail Extensions (MIME) Part One,
 * Format Of Internet Message Bodies, section 6.8
 * describes Base64 encoded format.
 */
public class Base64Util {
	// ----- Constants ----------------------------------------------------
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: Base64Util.java,v 1.7 2006/04/26 21:06:27 jdoe Exp $");

	// ----- Methods -----------------------------------------------------

	public static String decode(String s) {
		// Every failure, including invalid length, is swallowed and null is returned instead of an
		// exception.
		String result = null;
		byte[] buffer = null;

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(
					s.getBytes("UTF-8"));
			InputStream is = decode(bais);
			// The pooled buffer must go back through release in finally even when decoding fails.
			buffer = ByteArrayFactory.acquire(4096);
			int len;
			// Base64InputStream overrides only read(), so the bulk read is served one byte at a
			// time by InputStream's default.
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			is.close();

			// The decoded bytes are taken as UTF-8 text; other binary content may not round-trip.
			result = baos.toString("UTF-8");

		} catch (Exception e) {
		} finally {
			ByteArrayFactory.release(buffer);
		}

		return result;
	}

	public static byte[] decode(byte[] aInByteArray) {
		try {
			InputStream bais = new java.io.ByteArrayInputStream(aInByteArray);
			InputStream is = decode(bais);

			// Decode into output byte array (via output stream)
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) != -1) {
				baos.write(b);
			}
			is.close();
			baos.flush();

			// Returns null, not an empty array, if any step throws.
			return baos.toByteArray();
		} catch (Exception e) {
		}

		return null;
	}

	public static byte[] decodeToByteArray(String s) {
		byte[] result = null;
		byte[] buffer = null;

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(
					s.getBytes("UTF-8"));
			InputStream is = decode(bais);
			buffer = ByteArrayFactory.acquire(4096);
			int len;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			is.close();

			result = baos.toByteArray();

		} catch (Exception e) {
		} finally {
			ByteArrayFactory.release(buffer);
		}

		return result;
	}

	public static InputStream decode(InputStream is) {
		return new Base64InputStream(is);
	}

	public static byte[] encode(byte[] aInByteArray) {
		try {
			// Output stream wrapped in output stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			java.io.OutputStream bos = new BufferedOutputStream(baos);
			java.io.OutputStream encodedStream = encode(bos);

			// Encode into output byte array (via output stream)
			encodedStream.write(aInByteArray);
			// The flushes run in order so buffered data reaches baos before toByteArray; whether a
			// final partial group is written on flush depends on Base64OutputStream.
			encodedStream.flush();
			bos.flush();

			return baos.toByteArray();
		}

		catch (Exception e) {
		}

		return null;
	}

	public static String encode(String s) {
		try {

			// Output stream wrapped in output stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(baos);
			OutputStream es = encode(bos);

			// Encode the UTF-8 bytes of the string
			byte theBytes[] = s.getBytes("UTF-8");
			es.write(theBytes, 0, theBytes.length);
			es.flush();
			bos.flush();

			// Encoded output is ASCII, so reading it as UTF-8 keeps it unchanged.
			return baos.toString("UTF-8");
		}

		catch (Exception e) {
		}

		return null;
	}

	public static byte[] encodeToByteArray(String s) {
		try {

			// Output stream wrapped in output stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(baos);
			OutputStream es = encode(bos);

			// Encode into output byte array
			byte theBytes[] = s.getBytes("UTF-8");
			es.write(theBytes, 0, theBytes.length);
			es.flush();
			bos.flush();

			return baos.toByteArray();
		}

		catch (Exception e) {
		}

		return null;
	}

	public static java.io.OutputStream encode(java.io.OutputStream os) {
		return new Base64OutputStream(os);
	}

} // end of Base64Util class declaration
