/*
 * Encodes characters written to a Writer onto a primary byte stream and, when one is given, a
 * secondary stream that receives the identical text. Construction resolves the encoding,
 * optionally writes UTF8_BOM to each raw stream, then wraps each stream in a buffered
 * OutputStreamWriter. Every write, flush and close goes to the primary writer first and then to
 * the secondary one. The PRFile and path constructors gzip the secondary stream, so one file gets
 * plain text and the other a compressed copy.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings("serial")
public class PRWriterCompressor extends Writer {

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public final static String VERSION = ModuleVersion.register("$Id: PRWriterCompressor.java 0 2019-10-10 14:59:57Z - $");

	private final static byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private OutputStreamWriter mWriter = null;
	private OutputStreamWriter mSecondaryWriter = null;

	/**
	 * Constructor
	 *
	 * @param aOutStream - OutputStream
	 * @param aSecondaryStream - second OutputStream receiving the same output, may be null
	 * @param aEncoding - file encoding
	 * @throws UnsupportedEncodingException - unsupported file encoding
	 * @throws IOException i/o exception
	 */

	public PRWriterCompressor(OutputStream aOutStream, OutputStream aSecondaryStream, String aEncoding) throws
		UnsupportedEncodingException, IOException {
		// Defaults to writing the byte order mark whenever the resolved encoding is UTF8.
		this(aOutStream, aSecondaryStream, aEncoding, true);
	}

	public PRWriterCompressor(OutputStream aOutStream, OutputStream aSecondaryStream, String aEncoding, boolean aIncludeBOM) throws
		UnsupportedEncodingException, IOException {
		init(aOutStream, aSecondaryStream, aEncoding, aIncludeBOM);
	}

	/**
	 * No longer supported; always throws.
	 *
	 * @param aFile - File
	 * @param aGZIPFile - Compressed File
	 * @param aEncoding - file encoding
	 * @throws IOException always
	 */
	public PRWriterCompressor(File aFile, File aGZIPFile, String aEncoding) throws
		FileNotFoundException, UnsupportedEncodingException, IOException
	{
		throw new IOException("This constructor is no longer supported");
	}

	public PRWriterCompressor(PRFile aFile, PRFile aGZIPFile, String aEncoding) throws
		FileNotFoundException, UnsupportedEncodingException, IOException
	{
		// Only the second file is wrapped in GZIPOutputStream; closing this writer closes that
		// stream too, which completes the compressed data.
		this(new PROutputStream(aFile), new GZIPOutputStream(new PROutputStream(aGZIPFile)), aEncoding, true);
	}

	public PRWriterCompressor(String aFilePathName, String aGZIPFilePathName, String aEncoding) throws
		FileNotFoundException, UnsupportedEncodingException, IOException
	{
		this(new PRFile(aFilePathName), new PRFile(aGZIPFilePathName), aEncoding);
	}

	private void init(OutputStream aStream, OutputStream aSecondaryStream, String aEncoding, boolean aIncludeBOM) throws
		UnsupportedEncodingException, IOException
	{
		String javaEncoding = PRFileUtil.getJavaEncoding(aEncoding);
		// The mark goes out only when it is requested, the resolved Java encoding is exactly
		// "UTF8" and the caller did not pass "<JAVA>". A null aEncoding is allowed in this test
		// because equals is called on the literal.
		if (aIncludeBOM && "UTF8".equals(javaEncoding) && !"<JAVA>".equals(aEncoding))
		{
	      	// Written straight to the raw streams before any writer wraps them, so the mark
	      	// precedes all encoded text in both outputs.
	      	aStream.write(UTF8_BOM);
		      	if (aSecondaryStream != null)
	      		aSecondaryStream.write(UTF8_BOM);
		}

		// Output is buffered, so nothing is guaranteed to reach either stream until flush or
		// close.
		mWriter = new OutputStreamWriter(new BufferedOutputStream(aStream), javaEncoding);
		if (aSecondaryStream != null)
			mSecondaryWriter = new OutputStreamWriter(new BufferedOutputStream(aSecondaryStream), javaEncoding);
	}

	/**
	 * Closes the writer and thereby flushes it and closes the base stream.
	 * See OutputStreamWriter close for more information.
	 */
	public void close() throws IOException {
		mWriter.close();
		if (mSecondaryWriter != null)
			mSecondaryWriter.close();
	}

	public void flush() throws IOException {
		mWriter.flush();
		if (mSecondaryWriter != null)
			mSecondaryWriter.flush();
	}

	public void write(char[] aCbuf, int aOff, int aLen) throws IOException {
		mWriter.write(aCbuf, aOff, aLen);
		if (mSecondaryWriter != null)
			mSecondaryWriter.write(aCbuf, aOff, aLen);
	}
}
