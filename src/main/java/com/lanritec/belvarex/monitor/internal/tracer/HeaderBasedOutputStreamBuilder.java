/*
 * Writes a fixed wrapper element around the raw bytes of a tracer event file, copying at most the
 * length captured in the snapshot, so events appended after the download began are left out. build
 * returns the total number of bytes written, and modifyResponseHeaders makes the response a file
 * attachment named after the target.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletResponse;

/**
 * Download of a header-based tracer queue: the events of its event file as they stood when the
 * builder was made (event count and file length), inside one tracelog element.
 */
class HeaderBasedOutputStreamBuilder implements OutputStreamBuilder
{
	private static final long serialVersionUID = 1L;

	private static final byte[] STREAM_START = "<tracelog>".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] STREAM_END = "</tracelog>".getBytes(StandardCharsets.US_ASCII);

	private final String mTargetId;
	private final String mEventFilePath;
	private final long[] mEventCountAndFileLength;

	HeaderBasedOutputStreamBuilder(String aTargetId, String aEventFilePath, long[] aEventCountAndFileLength)
	{
		mTargetId = aTargetId;
		mEventFilePath = aEventFilePath;
		mEventCountAndFileLength = aEventCountAndFileLength;
	}

	public long build(OutputStream os) throws IOException
	{
		long streamLen = 0;
		os.write(STREAM_START);
		streamLen += STREAM_START.length;
		// no queue for the target, or an empty one: only the enclosing element
		if (mEventFilePath != null && mEventCountAndFileLength != null && mEventCountAndFileLength[0] > 0)
		{
			// The snapshot length, not the file's current length, bounds the copy: with a
			// 5000-byte snapshot and a file that is now 9000 bytes, the loop stops after 5000.
			long remaining = mEventCountAndFileLength[1];
			byte[] buffer = new byte[8192];
			try (InputStream in = new BufferedInputStream(new FileInputStream(mEventFilePath)))
			{
				int readLen;
				// Reading also stops at end of file, so a file shorter than the snapshot ends the
				// copy early without an error.
				while (remaining > 0 && (readLen = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)
				{
					os.write(buffer, 0, readLen);
					streamLen += readLen;
					remaining -= readLen;
				}
			}
		}
		os.write(STREAM_END);
		streamLen += STREAM_END.length;
		return streamLen;
	}

	public boolean modifyResponseHeaders(HttpServletResponse response)
	{
		response.setHeader("Content-Disposition", "attachment; filename=\"" + mTargetId + ".xml\"");
		return true;
	}
}
