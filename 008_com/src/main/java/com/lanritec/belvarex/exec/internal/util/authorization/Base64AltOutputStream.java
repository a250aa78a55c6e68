/*
 * Encodes bytes written to it as base-64 style characters on the wrapped stream, looking each
 * 6-bit value up in Base64AltUtil.encodingChars. write collects bytes three at a time in b0..b2,
 * and process emits four characters for each full group. flush then writes two or three characters
 * for a trailing one or two bytes, with no padding characters, and does not flush the wrapped
 * stream itself.
 */
package com.lanritec.belvarex.exec.internal.util.authorization;

import com.lanritec.belvarex.exec.external.util.Base64AltUtil;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

@Deprecated
public class Base64AltOutputStream extends OutputStream
{
    private static final String VERSION = ModuleVersion.register
       (
            "$Id: Base64AltUtilImpl.java 28767 2012-06-05 11:04:35Z DeveloperC $"
       );
	OutputStream out = null;
	byte b0 = 0;
	byte b1 = 0;
	byte b2 = 0;
	/**
	 * Number of bytes held in b0..b2 between calls, from 0 to 2.
	 */
	int  inCount = 0;

	public Base64AltOutputStream(OutputStream aOut)
	{
		out = aOut;
		inCount = 0;
	}

        
	@Override
	public void write(int b) throws IOException
	{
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
				process();
				inCount = 0;
				b0 = b1 = b2 = 0;
				break;
		}
	}

        
	@Override
	public void flush() throws IOException
	{
		switch (inCount)
		{
			case 1:
				out.write(Base64AltUtil.encodingChars[get1()]);
				out.write(Base64AltUtil.encodingChars[get2()]);
				break;
			case 2:
				out.write(Base64AltUtil.encodingChars[get1()]);
				out.write(Base64AltUtil.encodingChars[get2()]);
				out.write(Base64AltUtil.encodingChars[get3()]);
				break;
		}
	}

	private final int get1()
	{
		// Top six bits of b0; e.g. bytes 0x4D 0x61 0x6E yield 19, 22, 5 and 46 through get1 to
		// get4.
		return (b0 & 252) >> 2;
	}

	private final int get2()
	{
		return ((b0 & 3) << 4) | ((b1 & 240) >>> 4);
	}

	private final int get3()
	{
		return ((b1 & 15) << 2) | ((b2 & 192) >>> 6);
	}

	private final int get4()
	{
		return ((b2 & 63));
	}

	private void process() throws IOException
	{
		int c1 = get1();
		int c2 = get2();
		int c3 = get3();
		int c4 = get4();

		out.write(Base64AltUtil.encodingChars[c1]);
		out.write(Base64AltUtil.encodingChars[c2]);
		out.write(Base64AltUtil.encodingChars[c3]);
		out.write(Base64AltUtil.encodingChars[c4]);
	}
}
