/*
 * Streams Base64 text out as bytes arrive: write holds up to three bytes in b0 to b2 and emits
 * four chars for each full group, and close, through writeEncodingTerminator, writes out the
 * remainder.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes the bytes written to it as Base64 (A-Z, a-z, 0-9, '+', '/') onto the wrapped stream:
 * each group of three bytes becomes four chars; the terminator written at the end encodes a
 * trailing partial group and pads it with '=' to four chars, as Base64InputStream reads it.
 * With line breaks, a '\n' follows every 76 chars.
 */
class Base64EncodingOutputStream extends OutputStream
{
	private static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 0 2019-10-10 14:59:56Z - $");

	/**
	 * Indexed by the 6-bit values 0 to 63 that get1 to get4 produce.
	 */
	static final byte[] encodingChars =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	static final int LINE_LENGTH = 76;

	OutputStream out = null;
	boolean includeLineBreaks = true;
	byte b0 = 0;
	byte b1 = 0;
	byte b2 = 0;
	int inCount = 0;
	int lineCount = 0;

	public Base64EncodingOutputStream(OutputStream aOut)
	{
		this(aOut, true);
	}

	public Base64EncodingOutputStream(OutputStream aOut, boolean aIncludeLineBreaks)
	{
		out = aOut;
		includeLineBreaks = aIncludeLineBreaks;
	}

	public void write(int b) throws IOException
	{
		// inCount++ tests the old count, so the third byte (count 2) completes the group.
		switch (inCount++)
		{
			case 0:
				b0 = (byte) b;
				break;
			case 1:
				b1 = (byte) b;
				break;
			case 2:
				b2 = (byte) b;
				emit(get1(), get2(), get3(), get4());
				inCount = 0;
				// Zeroing the bytes matters: a partial group in the terminator encodes the unused
				// low bits of its last byte as zeros.
				b0 = b1 = b2 = 0;
				break;
		}
	}

	/**
	 * Writes the trailing partial group (if any), padded with '='; the stream can be written
	 * again afterwards, starting a new group.
	 */
	protected void writeEncodingTerminator() throws IOException
	{
		switch (inCount)
		{
			// One byte, such as 0x4D: get1 is 0x4D >> 2 = 19 ('T') and get2 is (0x4D & 0x03) << 4
			// = 16 ('Q'), giving "TQ==".
			case 1:
				emit(get1(), get2(), -1, -1);
				break;
			case 2:
				emit(get1(), get2(), get3(), -1);
				break;
		}
		inCount = 0;
		b0 = b1 = b2 = 0;
		out.flush();
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		writeEncodingTerminator();
		out.close();
	}

	private final int get1()
	{
		// Masking after the byte is widened to int drops the sign bits that a negative byte
		// brings.
		return (b0 & 0xFC) >> 2;
	}

	private final int get2()
	{
		return ((b0 & 0x03) << 4) | ((b1 & 0xF0) >>> 4);
	}

	private final int get3()
	{
		return ((b1 & 0x0F) << 2) | ((b2 & 0xC0) >>> 6);
	}

	private final int get4()
	{
		return b2 & 0x3F;
	}

	private void emit(int c1, int c2, int c3, int c4) throws IOException
	{
		// The break is written before a group once a line is full, so each line holds 19 groups
		// and the output never ends with '\n'.
		if (includeLineBreaks && lineCount >= LINE_LENGTH)
		{
			out.write('\n');
			lineCount = 0;
		}
		out.write(encodingChars[c1]);
		out.write(encodingChars[c2]);
		out.write(c3 < 0 ? '=' : encodingChars[c3]);
		out.write(c4 < 0 ? '=' : encodingChars[c4]);
		lineCount += 4;
	}
}
