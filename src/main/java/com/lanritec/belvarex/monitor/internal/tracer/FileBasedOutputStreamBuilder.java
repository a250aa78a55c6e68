package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * <p/>
 * 1. Read the root directory as the basis for a PRFile. The root directory
 * name is the source id; the root directory represents a tracer 
 * session.
 * 2. Write two dummy events to the top and bottom of the export file:
 *    TOP:<tracelog>
 *    BOTTOM:</tracelog>
 * 3. Use a PRInputStream to read every file in the trace session directory.
 * 4. Send the bytes to the output stream.
 * 5. Close the PRInputStream.
 * 
 */
class FileBasedOutputStreamBuilder implements OutputStreamBuilder
{

	// For Serializable
	private static final long serialVersionUID = 1L;

	/**
	 * Closing marker, written once after the last session file whether or not any files were read.
	 */
	private static final byte[] STREAM_END = new byte[] { 0x3c, 0x2f, 0x74,
			0x72, 0x61, 0x63, 0x65, 0x6c, 0x6f, 0x67, 0x3e };

	/**
	 * Opening marker, always written first so an empty or missing session still yields a well
	 * formed wrapper.
	 */
	private static final byte[] STREAM_START = new byte[] { 0x3c, 0x74, 0x72,
			0x61, 0x63, 0x65, 0x6c, 0x6f, 0x67, 0x3e };

	private String sourceId;

	/**
	 * 
	 * @param sourceId
	 *            the name of the tracer session directory.
	 */
	public FileBasedOutputStreamBuilder(String sourceId)
	{
		// Used both in the export path and in the download file name, so it must pass
		// isDirectoryName for any files to be read.
		this.sourceId = sourceId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.belvarex.util.OutputStreamBuilder#build(java.io.OutputStream)
	 */
	public long build(OutputStream os) throws IOException
	{
		// The path is built before validation; the name check below gates any use of it.
		PRFile directory = new PRFile("file://diagnostic:/Tracer/" + sourceId);
		byte[] buffer = new byte[1024];
		int readLen;
		PRInputStream pris;
		BufferedInputStream bis;
		long streamLen = 0;

		// The opening marker counts toward the returned length even when no session files follow.
		os.write(STREAM_START);
		streamLen += STREAM_START.length;

		// Read in each file out of the log directory, then send it in a syntax
		// we are happy with.
		if (isDirectoryName(sourceId) && directory.exists() && directory.isDirectory())
		{
			// Array of all files/dirs in this directory
			PRFile[] files = directory.listFiles();

			// Files are appended in the order listListFiles returns them, with no separator
			// between files.
			for (int i = 0; i < files.length; i++)
			{
				pris = new PRInputStream(files[i]);
				bis = new BufferedInputStream(pris);

				while ((readLen = bis.read(buffer)) != -1)
				{
					// The count is added before the write, so a failing write still leaves the
					// count including the failed bytes when the exception propagates.
					streamLen += readLen;
					os.write(buffer, 0, readLen);
				}

				pris.close();
				bis.close();
				pris = null;
				bis = null;
			}
		}
		os.write(STREAM_END);

		// The returned total is the marker lengths plus every byte copied, matching what was
		// written to the stream.
		streamLen += STREAM_END.length;
		return streamLen;
	}

	/**
	 * A session id names exactly one directory directly below the tracer
	 * directory.
	 */
	private static boolean isDirectoryName(String name)
	{
		// Rejects empty, "." and "..", any slash or backslash, and NUL, so the name cannot reach
		// outside one directory level below Tracer.
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	public boolean modifyResponseHeaders(HttpServletResponse response) 
	{
		// The session id is placed inside the quoted file name, so a name like "abc" downloads as
		// "abc.xml".
		response.setHeader("Content-Disposition",
				"attachment; filename=\"" + sourceId + ".xml\"");
		return true;
	}
}
