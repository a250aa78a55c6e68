/*
 * Wraps Base64EncodingOutputStream so that flush() and close() both just write the encoding
 * terminator. close() never closes the wrapped stream, so the caller keeps ownership of it and
 * must close it separately.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * class compute Base64 output data
 *
 */
public class Base64OutputStream extends Base64EncodingOutputStream
{
    public static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 0 2019-10-10 14:59:56Z - $");

	/**
	 * @param aOut
	 */
	public Base64OutputStream(OutputStream aOut)
	{
		super(aOut);
	}
	
	/**
	 * @param aOut
	 * @param aIncludeLineBreaks
	 */
	public Base64OutputStream(OutputStream aOut, boolean aIncludeLineBreaks)
	{
		super(aOut, aIncludeLineBreaks);
	}

	/*
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException
	{
		writeEncodingTerminator();
    }

	/*
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException
	{
		// Should not close the underlying stream, only write the final group.
		flush();
	}
}
