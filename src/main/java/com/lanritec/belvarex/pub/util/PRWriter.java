/*
 * Encodes characters onto a single output stream in an encoding resolved through PRFileUtil,
 * optionally preceded by UTF8_BOM. Every usable constructor funnels into init, which writes the
 * mark to the raw stream and then wraps that stream. After that, write, flush and close simply
 * delegate to the one OutputStreamWriter.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

@SuppressWarnings("serial")
public class PRWriter extends Writer {
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public final static String VERSION = ModuleVersion.register("$Id: PRWriter.java 0 2019-10-10 14:59:57Z - $");

	private final static byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private OutputStreamWriter mWriter = null;
	
	public PRWriter(OutputStream aOutStream, String aEncoding) throws
		UnsupportedEncodingException, IOException {
		// By default the mark is written whenever the resolved encoding is UTF8.
		this(aOutStream, aEncoding, true);
	}
		
	public PRWriter(OutputStream aOutStream, String aEncoding, boolean aIncludeBOM) throws
		UnsupportedEncodingException, IOException {
		init(aOutStream, aEncoding, aIncludeBOM);
	}

	public PRWriter(File aFile, String aEncoding) throws
		FileNotFoundException, UnsupportedEncodingException, IOException
	{
		throw new IOException("Raw File-System Access is no longer supported.");
	}
	
	public PRWriter(PRFile aFile, String aEncoding) throws
		FileNotFoundException, UnsupportedEncodingException, IOException
	{
		this(new PROutputStream(aFile), aEncoding, true);
	}
	
	public PRWriter(String aFileSpec, String aEncoding) throws
		FileNotFoundException, UnsupportedEncodingException, IOException
	{
		this(new PROutputStream(aFileSpec), aEncoding, true);
	}
	
	private void init(OutputStream aStream, String aEncoding, boolean aIncludeBOM) throws
		UnsupportedEncodingException, IOException
	{
		String javaEncoding = PRFileUtil.getJavaEncoding(aEncoding);
		// Needed because the BOM test below calls equals on aEncoding. After this step, a null
		// encoding is judged by its resolved name, so the mark is written when that name is
		// "UTF8".
		if (aEncoding == null)
		{
			// No encoding given; use the resolved Java encoding
			aEncoding = javaEncoding;
		}
		if (aIncludeBOM && "UTF8".equals(javaEncoding) && !aEncoding.equals("<JAVA>"))
		{
	      	// Goes to the raw stream ahead of the writer, so it precedes every encoded character.
	      	aStream.write(UTF8_BOM);   
		}
		
		// Unlike the compressor variant, no BufferedOutputStream is added around the stream.
		mWriter = new OutputStreamWriter(aStream, javaEncoding);
	}
	
	/**
	 * Closes the writer and thereby flushes it and closes the base stream.
	 * See OutputStreamWriter close for more information.
	 */
	public void close() throws IOException {
		mWriter.close();
	}
	
	public void flush() throws IOException {
		mWriter.flush();
	}
	
	public void write(char[] aCbuf, int aOff, int aLen) throws IOException {
		mWriter.write(aCbuf, aOff, aLen);
	}
}
