/*
 * Static byte helpers: lowercase hex encoding and decoding, a formatter that renders bytes as Java
 * byte-literal source text with a line break after every six, and a position-based XOR against a
 * 256-byte mask. The hex methods share the digits table, so they produce only lowercase and accept
 * only lowercase.
 */
package com.lanritec.belvarex.crypto;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

/**
 * Utility functions.
 */
public class Util
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: Util.java,v 1.3 2006/04/26 21:10:58 devuser Exp $");

	private static final LogHelper oLog = new LogHelper(Util.class);

	// XOR mask applied in blocks of 256 bytes
	private static final byte[] xorMask = new byte[256];
	
	/**
	 * A digit's index in this string is its value; encoding reads it with charAt and decoding with
	 * indexOf.
	 */
	private static String digits = "0123456789abcdef";

	/**
	 * Convert a byte array to hexadecimal characters.
	 */
	public static String toHex(byte[] data, int length)
	{
		StringBuffer buf = StringBufferFactory.acquire(length * 2);
		
		for (int i = 0; i != length; i++) {
			// Masking with 0xff turns a signed byte into 0-255; for example, 0xAB becomes 171 and
			// is written as 'a' (171>>4=10) then 'b' (171&0xf=11).
			int		v = data[i] & 0xff;

			buf.append(digits.charAt(v >> 4));
			buf.append(digits.charAt(v & 0xf));
		}

		return StringBufferFactory.exchangeForString(buf);
	}

	/**
	 * Convert a byte array to hexadecimal characters.
	 */
	public static String toHex(byte[] data)
	{
		return toHex(data,data.length);
	}

	/**
	 * Convert a string of hexadecimal characters to a byte array.
	 */
	public static byte[] fromHex(
		String	data)
	{
		// An odd trailing character is dropped by the integer division, and uppercase digits throw
		// NumberFormatException because digits holds only lowercase.
		int			length = data.length() / 2;
		byte[]	buf = new byte[length];
		int d1;
		int d2;
		int v;

		for (int i = 0; i != length; i++) {
			d1 = digits.indexOf(data.charAt(i * 2));
			d2 = digits.indexOf(data.charAt(i * 2 + 1));

			if (d1 < 0) {
				throw new NumberFormatException("invalid character '" + data.charAt(i * 2) + "'");
			}

			if (d2 < 0) {
				throw new NumberFormatException("invalid character '" + data.charAt(i * 2 + 1) + "'");
			}

			v = (d1 << 4) + d2;

			buf[i] = (byte)v;
		}
		return buf;
	}

	/**
	 * Convert a byte array to a set of hexadecimal characters that can
	 * be converted to a code string.
	 */
	public static String toHex4Java(byte[] data, int length)
	{
		// Each byte takes 12 characters ("(byte)0x", two digits, ", "), plus room for a separator
		// after every six bytes.
		StringBuffer buf = StringBufferFactory.acquire(length*12+(length/6)*2);
		int v;
		int num = 0;		

		for (int i = 0; i!=length; i++) {
			v = (int)data[i]&0xff;

			buf.append("(byte)0x");
			buf.append(digits.charAt(v >> 4));
			buf.append(digits.charAt(v & 0xf));
			buf.append(", ");
			if (++num >= 6) {
				num = 0;
				buf.append(PREnvironment.sLineSeparator);
			}
		}

		return StringBufferFactory.exchangeForString(buf);	
	}

	/**
	 * Convert a byte array to a set of hexadecimal characters that can
	 * be converted to a code string.
	 */
	public static String toHex4Java(byte[] data)
	{
		return toHex4Java(data,data.length);
	}

	/**
	 * Obfuscate a value
	 */
	public static byte[] obfuscate(byte[] aInput)
	{
		int numBytes = aInput.length;
		byte[] output = new byte[numBytes];
		
		int idx = 0;

		// XOR the leading remainder bytes, so the rest is a whole number of 256-byte blocks.
		int nOdd = numBytes%256;
		// For 300 bytes, nOdd is 44, so bytes 0-43 use mask 0-43 and bytes 44-299 use the full
		// mask 0-255. The mask position depends only on index and length, so applying the method
		// twice restores the input, and empty input gives an empty array.
		for (idx = 0; idx<nOdd; idx++) {
			output[idx] = (byte)(aInput[idx] ^ xorMask[idx]);
		}

		int jdx;
		while (idx < numBytes) {
			for (jdx = 0; jdx<256; jdx++) {
				output[idx] = (byte)(aInput[idx] ^ xorMask[jdx]);
				idx++;
			}
		}
		
		return output;
	}
}
