/*
 * Decodes base-64 style text from a wrapped stream into bytes, using A-Z, a-z, 0-9, '-' and '_'
 * for the values 0 to 63. read hands out the bytes left in b0..b2 and, when none remain, calls
 * fill to gather four 6-bit values in c0..c3 and turn them into up to three bytes. A trailing
 * group of two or three values ends the stream, and an unknown character makes fill throw
 * EOFException.
 */
package com.lanritec.belvarex.exec.internal.util.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class Base64AltInputStream extends InputStream
{
    private static final String VERSION = ModuleVersion.register
        (
                "$Id: Base64AltUtilImpl.java 28767 2012-06-05 11:04:35Z DeveloperC $"
        );
	private static int SKIPCHAR = -99;
	InputStream in = null;
	byte b0 = 0;
	byte b1 = 0;
	byte b2 = 0;
	byte c0 = 0;
	byte c1 = 0;
	byte c2 = 0;
	byte c3 = 0;
	/**
	 * Index of the next byte in b0..b2 to hand out; 3 means none are left.
	 */
	int  outNext = 3;
	boolean atEOF = false;
	boolean supportLegacyPaddingChar = false;

	public Base64AltInputStream(InputStream aIn,boolean supportLegacyPaddingChar)
	{
		in = aIn;
		outNext = 3;
		atEOF = false;
		this.supportLegacyPaddingChar = supportLegacyPaddingChar;
	}

	@Override
	public int read() throws IOException
	{
		int retval = 0;

		if (outNext < 3)
		{
			switch (outNext++)
			{
				case 0: retval = (int) b0; break;
				case 1: retval = (int) b1; break;
				case 2: retval = (int) b2; break;
			}

			// Masking removes byte sign extension, so values stay in 0..255 and never clash with
			// -1.
			return retval & 0xFF;
		}
		else if (atEOF)
		{
			return -1;
		}

		fill();

		// After fill there are bytes ready or atEOF is set, so this call returns data or -1.
		return read();
	}

	private final int get1()
	{
		// E.g. values 19, 22, 5 and 46 give bytes 77, 97 and 110 through get1 to get3.
		return ((c0 & 63) << 2) | ((c1 & 48) >>> 4);
	}

	private final int get2()
	{
		return ((c1 & 15) << 4) | ((c2 & 60) >>> 2);
	}

	private final int get3()
	{
		return ((c2 & 3) << 6)  | (c3 & 63);
	}

        
	// Maps an input character to its 6-bit value; padding characters map to 65,
	// '*' is skipped and anything else is invalid (-1)
	private final int check(int ch)
	{
		if (ch >= 'A' && ch <= 'Z')
			return ch - 'A';
		else if (ch >= 'a' && ch <= 'z')
			return ch - 'a' + 26;
		else if (ch >= '0' && ch <= '9')
			return ch - '0' + 52;
		else if (ch != '(' && (!supportLegacyPaddingChar || ch != '['))
		{
			switch (ch)
			{
			case '-':
				return 62;
			case '_':
				return 63;
			case '*':
				return SKIPCHAR;
			default:
				return -1;
			}//end switch
			
		} // end if		
		// Padding thus comes back as 65, which fill's range check drops without ending the read.
		return 'A'; 
	}//end check()

        
	private void fill() throws IOException, EOFException
	{
		int ready = 0;

		for (;ready < 4;)
		{
			int ch = in.read();

			if (ch == -1)
			{
				atEOF = true;
				break;
			}

			ch = check(ch);

                        if (ch == -1)
                        {
                            throw new EOFException("Invalid Base64Stream");
                        }

			if (ch != SKIPCHAR)
			{
				if (ch >= 0 && ch < 65)
				{
					switch (ready++)
					{
						case 0: c0 = (byte) ch; break;
						case 1: c1 = (byte) ch; break;
						case 2: c2 = (byte) ch; break;
						case 3: c3 = (byte) ch; break;
					}//end switch
				}
			}

		}//end for

		if (ready == 0) return;

		// Two values carry one byte and three carry two; they go at the end of b0..b2 so that
		// outNext points at the first of them.
		if (ready == 2)
		{
			b2 = (byte) get1();
			outNext = 2;
			atEOF = true;
		}
		else if (ready == 3)
		{
			b1 = (byte) get1();
			b2 = (byte) get2();
			outNext = 1;
			atEOF = true;
		}
		else
		{
			b0 = (byte) get1();
			b1 = (byte) get2();
			b2 = (byte) get3();
			outNext = 0;
		}
	}
}
