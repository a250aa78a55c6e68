package com.lanritec.belvarex.web.impl;

import com.lanritec.jcraft.jzlib.GZIPOutputStream;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.HttpOutputSupport;
import com.lanritec.belvarex.util.IDirectStreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;

/**
 * DirectStreamWriter buffers characters till a certain limit, and if more
 * characters are sent flushes the buffer and streams directly to the user's
 * browser.  Also accepts no-argument close() and flush() calls, in which the
 * buffer is flushed.  The HTTP headers are emitted on the first write to the
 * underlying stream.  Can also obfuscate URL parameter values as the
 * output is being written.
 */
public class DirectStreamWriter extends Writer implements IDirectStreamWriter {

	/**
	 * Registered module version.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: DirectStreamWriter.java 151016 2015-08-28 08:46:16Z jdoe $");

	/**
	 * Log4j category for logging debug/error messages.
	 */
	private static final LogHelper oLog = new LogHelper(DirectStreamWriter.class);

	/**
	 * This is the default size to use for the buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * This is the buffer size used for new writers.
	 */
	private static int gUseDefaultSize = DEFAULT_BUFFER_SIZE;

	/**
	 * This is default number of characters to write between flushes on the
	 * underlying output stream.
	 */
	private static final int DEFAULT_FLUSH_SIZE = 16384;

	/**
	 * This is the number of characters to write between flushes on the
	 * underlying output stream, used for new writers.
	 */
	private static int gMinCharsForFlush = DEFAULT_FLUSH_SIZE;

	/**
	 * The servlet response that we will be streaming on.
	 */
	HttpServletResponse mServletResponse;

	/**
	 * We keep a reference to the output stream so the owner of the Writer
	 * doesn't need to do flush/closes in the correct seq.
	 */
	private OutputStream mOut;

	/**
	 * Number of characters currently held in the buffer.
	 */
	private int mCBufSize;

	/**
	 * Total size of data written to stream
	 */
	private int mTotalSize;

	/**
	 * Writer used for charset conversion
	 */
	private Writer mOutWriter;

	/**
	 * Characters held back while they may belong to a URL segment to obfuscate.
	 */
	private StringBuilder mURLBuf = new StringBuilder(2048);	// just to start, will resize

	/**
	 * Whether nothing has been written to the underlying stream yet.
	 */
	private boolean mIsFirstWrite = true;
	/**
	 * Whether we should look if the first 5 chars to see if 'xml' (or <?xml)
	 */
	private boolean mMustSetIsXML = true;
	/**
	 * Whether we are writing XML instead of HTML
	 */
	private boolean mIsXML = false;
	/**
	 * Whether secure cookies should be used
	 */
	private boolean mUseSecureCookies = false;
	/**
	 * Whether to use no-cache headers (e.g. if generated page is streamed).
	 */
	private boolean mUseNoCacheHeaders = false;
	/**
	 * Whether to use URL encryption
	 */
	private boolean mUseURLEncryption = false;
	/**
	 * Whether to use gzip compression
	 */
	private boolean mUseCompression = false;
	/**
	 * Relation between writer and stream; open or closed.
	 */
	private boolean mIsOpen = true;
	/**
	 * Cached state variable.
	 */
	private boolean mDebugEnabled = false;
	/**
	 * Whether the output size should be counted
	 */
	private boolean outputSizeCounting = false;

	/**
	 * Result map to emit HTTP headers from.
	 */
	private Map mResultMap = null;
	/**
	 * Requestor page
	 */
	private ClipboardPage mRequestorPage = null;
	/**
	 * Remote client's ID; used only for logging
	 */
	private String mRemoteClientId = null;
	/**
	 * List of content encodings allowed, from the client's request.
	 */
	private String mAllowedEncodings = null;
	/**
	 * Key to use to obfuscate values; null for not necessary
	 */
	private String mURLEncryptionKey = null;
	/**
	 * Key bytes to use to obfuscate values; null for not necessary
	 */
	private byte[] mURLEncryptionKeyBytes = null;

	/**
	 * Main character buffer; written to the underlying stream when full
	 * or flushed.  Writes at least as large as the buffer bypass it.
	 */
	private char[] mCBuf;
	private int mCBufLimit;	// convenience

	// delimiter that preceded the parameter being scanned
	private static final int DELIM_UNKNOWN = 0;
	private static final int DELIM_SQUOTE = 1;
	private static final int DELIM_DQUOTE = 2;
	private static final int DELIM_ESQUOTE = 3;
	private static final int DELIM_EDQUOTE = 4;
	/**
	 * The number of characters that were sent since the last flush to the
	 * underlying stream.
	 */
	private int mCharsSinceFlush;

	/**
	 * The minimum number of characters to write between flushes on the
	 * underlying output stream.
	 */
	private int mMinCharsForFlush;

	/**
	 * Total chars streamed so far (streamed means written to underlying 
	 * stream not just DS's private buffer).  The main point of this
	 * variable is for debugging purposes.
	 */
	private int mTotalStreamed;

	/**
	 * C'tor.
	 * @param aResp the servlet response to stream to
	 */
	public DirectStreamWriter(HttpServletResponse aResp) {
		super();
		mServletResponse = aResp;
		mCBuf = new char[gUseDefaultSize];
		mCBufLimit = gUseDefaultSize;
		mCBufSize = 0;
		mTotalSize = 0;
		mTotalStreamed = 0;
		mDebugEnabled = oLog.isDebugEnabled();
		mCharsSinceFlush = 0;
		mMinCharsForFlush = gMinCharsForFlush;
	}

	/**
	 * Sets the default buffer size of the direct stream writer
	 * @param aValue
	 * 		If the value entered is less then 0 then the default value is 4096
	 * 		if the value is 0 then the buffer size is not changed.
	 * @return integer
	 * 		the old buffer size
	 */
	public int setDefaultBufferSize(int aValue) {
		int oldSize = gUseDefaultSize;
		// Changes the static default, so only writers constructed later are affected; existing
		// buffers keep their size. A negative value restores 4096, and zero leaves the value
		// unchanged.
		gUseDefaultSize = aValue > 0 ? aValue : 
			aValue == 0 ? gUseDefaultSize : DEFAULT_BUFFER_SIZE;
		return oldSize;
	}

	/**
	 * Sets the minimum number of characters to write between flushes on the
	 * underlying output stream.
	 * @param aValue The number of characters that should be sent between
	 * flushes/calls to writer.flush().  If the value is negative then we revert
	 * to the default value, if the value is 0 then the value is not changed.
	 * @return The old number of characters.
	 */
	public int setMinCharsForFlush(int aValue) {
		int oldSize = gMinCharsForFlush;
		// Static like the buffer size. Only writers constructed later pick up the new threshold.
		gMinCharsForFlush = aValue > 0 ? aValue : 
			aValue == 0 ? gMinCharsForFlush : DEFAULT_FLUSH_SIZE;
		return oldSize;
	}

	/**
	 * Close writer and underlying stream.
	 * @exception IOException if the print writer has encountered an error
	 */
	public void close() throws IOException {
		synchronized (lock) {
			if (!mIsOpen) {
				return;
			}
			appendToOutBuffer(mURLBuf);	// best if write to output first
			mURLBuf.setLength(0); // let buffer be reclaimed
			flushBuffer();
			if (mOutWriter != null) {
				// Closing the charset writer also closes the wrapped compression and servlet
				// streams, which finishes any gzip or zip trailer.
				mOutWriter.close();	// must do this first
			}
			if (mDebugEnabled && mTotalStreamed > 0) {
				oLog.debug(mRemoteClientId + ": closed stream ("
					+ mTotalStreamed + " characters streamed)");
			}
			mOutWriter = null;
			mOut = null;
			mCBuf = null;
			mIsOpen = false;
		}
	}

	/**
	 * See flush(aFlushOut).
	 *
	 * @exception IOException If the writer has encountered an error
	 */
	public void flush() throws IOException {
		flush(false);
	}

	/**
	 * Flush buffer contents.  Note that if we need to do encrypted segment
	 * obfuscation, a pending segment is not flushed until it is complete.
	 * Streamed and pending totals are written to the debug log.
	 *
	 * @param aForceFlush true to always flush, false to only flush after
	 * min characters written
	 * @exception IOException If the writer has encountered an error
	 */
	public void flush(boolean aForceFlush) throws IOException {
		synchronized (lock) {
			flushBuffer();
			// A forced flush is skipped when nothing has been written since the last one. An
			// unforced flush waits for mMinCharsForFlush characters.
			if ((mOutWriter != null) && (
				(aForceFlush && mCharsSinceFlush > 0) 
				|| (mCharsSinceFlush >= mMinCharsForFlush))) {
				mOutWriter.flush();
				// This is reset before the message below is built, so the message's
				// pending-for-flush part reflects the count after the reset.
				mCharsSinceFlush = 0;
				if (mDebugEnabled && mTotalSize > 0) {
					StringBuilder msg = new StringBuilder(1024);
					msg.append(mRemoteClientId).append(": flushed stream (");
					msg.append(mTotalStreamed).append(" characters streamed so far");
					if (mTotalSize > mTotalStreamed) {
						msg.append("; ").append(mTotalSize - mTotalStreamed)
							.append(" characters pending for Encrypted URL");
					}
					if (mCharsSinceFlush > 0) {
						msg.append("; ").append(mCharsSinceFlush)
							.append(" characters pending for flush to network");
					}
					msg.append(")");
					oLog.debug(msg);
				}
			}
		}
	}

	/**
	 * Wrties to the output. Flushes buffer automatically if there's enough text.
	 *
	 * @exception IOException If an I/O error has occurred or the writer is closed.
	 */
	public void write(char[] aCbuf, int aOff, int aLen) throws IOException {
		// The last test catches int overflow when aOff + aLen wraps negative, for example aOff=1
		// and aLen=Integer.MAX_VALUE.
		if ((aOff < 0) || (aOff > aCbuf.length) || (aLen < 0) ||
			(aOff + aLen > aCbuf.length) || (aOff + aLen < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (aLen == 0) {
			return;
		}
		synchronized (lock) {
			ensureOpen();
			if (mUseURLEncryption && !mIsXML) {
				writeWithURLObfuscation(aCbuf, aOff, aLen);
			} else if (aLen >= mCBufLimit) {
				// Buffered characters must go out first so the large write does not overtake them.
				if (mCBufSize > 0) {
					flushBuffer();
				}
				mTotalSize += aLen;
				writeUnderlyingStream(aCbuf, aOff, aLen);
			} else {
				int b = aOff;
				int t = aOff + aLen;
				while (b < t) {
					// The copy is limited to the free room in the buffer. Example: with limit
					// 4096, 4000 used and 300 incoming, 96 are copied, the buffer is flushed, then
					// 204 are copied.
					int d = Math.min(mCBufLimit - mCBufSize, t - b);
					System.arraycopy(aCbuf, b, mCBuf, mCBufSize, d);
					b += d;
					mCBufSize += d;
					mTotalSize += d;
					if (mCBufSize >= mCBufLimit) {
						flushBuffer();
					}
				}
			}
			// this flush doesn't have to be forced
			if ((mCharsSinceFlush + mCBufSize) >= mMinCharsForFlush) {
				flush();
			}
		}
	}

	/**
	 * Checks if stream has been written to yet.
	 */
	public boolean hasData() {
		// mTotalSize excludes characters held in mURLBuf, so both are checked.
		return mTotalSize > 0 || mURLBuf.length() > 0;
	}

	/**
	 * Gets the number of characters written to this writer. It
	 * includes obfuscated characters.
	 * @return an integer equal to the number of characters written to the
	 * output.
	 */
	@Override
	public int getCharsWritten() {
		return mTotalSize;
	}

	/**
	 * Return whether the string is XML (see if starts with "<?xml")
	 */
	public boolean isXML() {
		// Detection is decided only once, and only after at least five characters are in the
		// buffer. A shorter buffer leaves the answer open.
		if (mMustSetIsXML && mCBufSize >= 5) {
			if (mCBuf[0] == '<' && mCBuf[1] == '?' && mCBuf[2] == 'x' && mCBuf[3] == 'm' && mCBuf[4] == 'l') {
				mIsXML = true;
			} else {
				mIsXML = false;
			}
			mMustSetIsXML = false;
		}
		return mIsXML;
	}

	/**
	 * Set whether to use secure cookies
	 */
	public void setUseSecureCookies(boolean aValue) {
		mUseSecureCookies = aValue;
	}

	/**
	 * Set whether to use no-cache headers
	 */
	public void setUseNoCacheHeaders(boolean aValue) {
		mUseNoCacheHeaders = aValue;
	}

	/**
	 * Set the result map whose headers should be emitted with the response.
	 */
	public void setResultMap(Map aValue) {
		mResultMap = aValue;
	}

	/**
	 * Set the requestor page for access to clip page values.
	 */
	public void setRequestorPage(ClipboardPage aValue) {
		mRequestorPage = aValue;
	}

	/**
	 * Set whether to use compression
	 */
	public void setUseCompression(boolean aValue) {
		mUseCompression = aValue;
	}

	/**
	 * Set the allowed encodings
	 */
	public void setAllowedEncodings(String aValue) {
		mAllowedEncodings = aValue;
	}

	/**
	 * Enable / Disable destream output size counting
	 */
	@Override
	public void setOutputSizeCounting(boolean value) {
		outputSizeCounting = value;
	}
	
	/**
	 * Set whether to use URL encryption. Note that this is not applied to
	 * XML as it could corrupt an XML file.<br><br>
	 *
	 * When enabled, the values of the pyActivity and pyStream parameters
	 * found in the output are obfuscated with the URL encryption key.
	 */
	public void setURLEncryption(boolean aValue) {
		mUseURLEncryption = aValue;
	}

	/**
	 * Set URL encryption key.
	 */
	public void setURLEncryptionKey(String aValue) {
		mURLEncryptionKey = aValue;
		if (aValue != null) {
			// Only a non-null key replaces the key bytes. Passing null keeps any bytes set
			// earlier.
			mURLEncryptionKeyBytes = PREngineProvider.getSession().formatKey(aValue);
		}
	}

	/**
	 * Reset the buffer size.  Buffered characters are flushed first.
	 * @param aValue buffer size; ignored unless positive
	 */
	public void setBufferSize(int aValue) {
		if (aValue > 0) {
			synchronized (lock) {
				try {
					// A failed flush is only logged. The new array then replaces the old one,
					// along with whatever it still held.
					flushBuffer();
				} catch (IOException e) {
					oLog.warn("Problem resizing buffer", e);
				}
				mCBuf = new char[aValue];
				mCBufLimit = aValue;
			}
		}
	}

	// private methods only below this line
	
	/**
	 * Checks to see that output stream is open. Assumes lock is held on this object.
	 */
	private void ensureOpen() throws IOException {
		if (!mIsOpen) {
			throw new IOException("Stream closed");
		}
	}

	/**
	 * Flush the stream if this has buffered characters.
	 */
	private void flushBuffer() throws IOException {
		synchronized (lock) {
			ensureOpen();
			if (mCBufSize == 0) {
				return;
			}
			writeUnderlyingStream(mCBuf, 0, mCBufSize);
			mCBufSize = 0;
		}
	}

	/**
	 * Writes characters to underlying stream. This is the single spot that 
	 * a Writer is used. The caller's code (above) does the buffering and such.
	 * On the first call the HTTP status and headers are emitted and the
	 * output stream is set up.
	 *
	 * @param aCbuf character buffer of characters to stream
	 * @param aOff offset with which to begin encoding buffer
	 * @param aLen number of characters to write from buffer
	 */
	private void writeUnderlyingStream(char[] aCbuf, int aOff, int aLen) throws IOException {
		// Headers are set up once, on the first write, so every status, header and encoding choice
		// must be made before output reaches the stream.
		if (mIsFirstWrite) {
			mIsFirstWrite = false;
			// Decide XML vs HTML before choosing the default content type.
			if (mMustSetIsXML && aLen >= 5) {
				if (aCbuf[aOff] == '<' && aCbuf[aOff + 1] == '?' && aCbuf[aOff + 2] == 'x' && aCbuf[aOff + 3] == 'm' && aCbuf[aOff + 4] == 'l') {
					mIsXML = true;
				} else {
					mIsXML = false;
				}
				mMustSetIsXML = false;
			}
			
			if (mRemoteClientId == null) {
				mRemoteClientId = ThreadContext.get("stack") + "|" + ThreadContext.get("userid");
				mRemoteClientId = (mRemoteClientId == null ? "unknown" : mRemoteClientId);
			}
			
			// Build the custom header and put it in the resultHeaders
			// Set the result status code in the servlet response
			Map resultHeaders = new HashMap();
			int status = HttpOutputSupport.buildCustomHeaders(mRequestorPage, resultHeaders);
			if(statusCodeProvider != null) {
				// When a status provider is set, its code replaces the status computed from the
				// custom headers.
				status = statusCodeProvider.getStatusCode();
			}
			mServletResponse.setStatus(status);

			if (status == HttpServletResponse.SC_SEE_OTHER && WebTierConstants.oLogHTTP303.isInfoEnabled()) {
				WebTierConstants.oLogHTTP303.info("DirectStreamWriter.writeUnderlyingStream(): Redirecting to location -->" + resultHeaders.get("Location") + ". Http return code was set by buildCustomHeaders()");
			} else if (status == 500 && WebTierConstants.oLogHTTP500.isInfoEnabled()) {
				WebTierConstants.oLogHTTP500.info("Internal server error; sending http 500 response. Error Message:"
						+ "Unknown", new Throwable());
			}

			//get a default content-type if need be
			String sContentType = (String) resultHeaders.get("Content-Type");

			if (sContentType == null) {
				if (mIsXML) {
					sContentType = "text/xml;charset=UTF-8";
				} else {
					sContentType = "text/html;charset=UTF-8";
				}
			}

			// Pick up the IOS response cookie rebound header from the requestor page and put it in the result map.
			// Also pass on the flag telling whether the WebTier just created a new session.
			if(mRequestorPage != null && mResultMap != null) {
				// These entries go into the result map before header emission below, so
				// emitHttpHeaders can see them.
				mResultMap.put("X-iOS-SetCookieRebound", mRequestorPage.getObject("pxIOSCookieReboundHeader"));
				mResultMap.put("HttpSessionIsNew", mRequestorPage.getObject("pxHttpSessionIsNew"));
			}

			if(mResultMap != null) {
				Map responseHeaders = (Map) mResultMap.get("com.lanritec.web.response.headers");
				if (responseHeaders == null) {
					// The header map is created on demand and stored back, so later readers of the
					// result map find the merged headers.
					responseHeaders = new HashMap();
					mResultMap.put("com.lanritec.web.response.headers", responseHeaders);
				}
				// put the custom headers from the requestor page and mergedResult page into the resultmap.
				responseHeaders.putAll(resultHeaders);
			}

			// Outputs not needed when Stop command is executed
			boolean stopPending = mRequestorPage == null ? false : "true".equalsIgnoreCase(mRequestorPage.getString("pxStopPending"));
			// Headers are emitted before getOutputStream, because the servlet response cannot
			// change headers once the body has started.
			sContentType = HttpHeaderManager.emitHttpHeaders(mResultMap, mServletResponse, true, sContentType, stopPending);
			mOut = mServletResponse.getOutputStream();
			if(outputSizeCounting) {
				// The counter wraps the raw stream beneath any compression, so it counts bytes
				// actually sent. bytesCount is non-null only if counting was enabled before the
				// first write.
				counter = new OutputSizeCounter(mOut);
				mOut = counter;
			}
			boolean bGZIPOk = false;
			boolean bZIPOk = false;
			int compressBufSize = 512;
			if (mUseCompression && mAllowedEncodings != null) {
				// This is a substring test, so any listed encoding containing "gzip" qualifies.
				// gzip is preferred over compress when both appear.
				if (mAllowedEncodings.indexOf("gzip") > -1) {
					bGZIPOk = true;
				} else if (mAllowedEncodings.indexOf("compress") > -1) {
					bZIPOk = true;
				}
				if (bGZIPOk) {
					// Content-Encoding is set here, after the other headers were emitted, and
					// before any body byte is written.
					mServletResponse.setHeader("Content-Encoding", "gzip");
					mOut = getGZIPOutputStream(mOut, compressBufSize);
				} else if (bZIPOk) {
					mServletResponse.setHeader("Content-Encoding", "x-compress");
					mOut = new ZipOutputStream(mOut);
					((ZipOutputStream) mOut).putNextEntry(new ZipEntry("content"));
				}
			}
			// The writer always encodes UTF-8, matching the charset in the default content types.
			mOutWriter = new OutputStreamWriter(mOut, "utf-8");// NON-NLS throws
																// UnsupportedEncodingException
			mIsOpen = true;
		}

		try {
			mOutWriter.write(aCbuf, aOff, aLen);
			mTotalStreamed += aLen;
			mCharsSinceFlush += aLen;
			if (mDebugEnabled) {
				oLog.debug(mRemoteClientId + ": streamed " + aLen
					+ " characters to browser");
			}
		} catch (SocketException se) {
			if (oLog.isWarnEnabled()) {
				oLog.warn(StringUtils.concat(0,
					"Error writing output data to client: ", mRemoteClientId,
					": ", se.getMessage()));
			}
		} catch (IOException ioe) {
			if (oLog.isWarnEnabled()) {
				oLog.warn(StringUtils.concat(0,
					"Error writing output data to client: ", mRemoteClientId),
					ioe);
			}
		}
	}

	/**
	 * Return a GZIPOutputStream stream from the input OutputStream.
	 * Will return the input stream if a GZIPOutputStream object cannot be built.
	 * @param aStream OutputStream to convert 
	 * @param aCompressBufSize the size of the buffer of the GZipOutputStream
	 * @return OutputStream the GZIPOutputStream if successful.
	 */
	private OutputStream getGZIPOutputStream(OutputStream aStream, int aCompressBufSize) {
		OutputStream returnStream = aStream;
		GZIPOutputStream theStream;
		try {
			theStream = new GZIPOutputStream(aStream, aCompressBufSize);
			// Sync flush makes each flush push the compressed data written so far to the client,
			// so streamed pages appear incrementally.
			theStream.setSyncFlush(true);
			returnStream = theStream;
		} catch (IOException e) {
			oLog.error("Problem getting GZIPOutputStream", e);
		}
		return returnStream;
	}

	private static enum ScanState {
		LOOKING, POSSIBLE, COMPLETE
	}

	private int mState = 0;
	private int mDelimiter = DELIM_UNKNOWN;
	private int mSegBegin = -1; // start idx
	private int mSegEnd = -1; // end idx
	private ScanState mScanState = ScanState.LOOKING;
	private IDirectStreamWriter.StatusCodeProvider statusCodeProvider;

	/**
	 * This writes the output to the out buffer, after processing for URL
	 * obfuscation.  Each character is fed to a state machine that looks for
	 * pyActivity= and pyStream= parameters.  Characters that may be part of
	 * such a parameter are held back in the URL buffer; if the match fails
	 * they are written out unchanged, and once the parameter value is
	 * complete its value is obfuscated and written out.  Since the data can
	 * arrive in chunks, the scan state is kept between calls.
	 */
	private void writeWithURLObfuscation(char[] aCbuf, int aOff, int aLen) throws IOException {
		for (int pos = aOff; pos < aOff + aLen; pos++) {
			char ch = aCbuf[pos];
			// Passes the held-back length before this character is added, so the recorded segment
			// bounds are indices into mURLBuf. A match starts at the index the current character
			// will take once appended.
			ScanState scan = matchForURLObfuscation(ch, mURLBuf.length());
			// On LOOKING, any characters held back from a failed match are emitted unchanged
			// before the current character, keeping the original order.
			if (scan == ScanState.LOOKING) {
				// No match possible: push any held-back characters and the
				// current char to the output.
				if (mScanState == ScanState.POSSIBLE) {
					appendToOutBuffer(mURLBuf);
					mURLBuf.setLength(0); // let buffer be reclaimed
					mScanState = ScanState.LOOKING;
				}
				appendToOutBuffer(ch);
			} else if (scan == ScanState.POSSIBLE) {
				mURLBuf.append(ch);
				mScanState = ScanState.POSSIBLE;
			} else if (scan == ScanState.COMPLETE) {
				// Obfuscate the held-back segment, push the output, and add char.
				finishObfuscation();
				appendToOutBuffer(ch);
			}
		}
	}

	/**
	 * Obfuscate the matched segment of the URL buffer, push the buffer to
	 * output and reset the scan state.
	 */
	private void finishObfuscation() throws IOException {
		int len = mURLBuf.length();
		if (len > 0) {
			if (mSegBegin < 0) {
				mSegBegin = len;
				mSegEnd = len;
			} else if (mSegEnd < 0) {
				mSegEnd = len;
			}
			for (int done = 0; done < mSegBegin; done++) {
				appendToOutBuffer(mURLBuf.charAt(done));
			}
			if (mSegEnd > mSegBegin) {
				String clear = mURLBuf.substring(mSegBegin, mSegEnd);
				String obfuscated = PREngineProvider.getSession().obfuscateSegment(clear, mURLEncryptionKeyBytes);
				appendToOutBuffer(obfuscated);
				for (int done = mSegEnd; done < len; done++) {
					appendToOutBuffer(mURLBuf.charAt(done));
				}
			}
		}
		// All scan state is reset together so the next character starts a fresh match with no
		// stale bounds or delimiter.
		mURLBuf.setLength(0); // let buffer be reclaimed
		mSegBegin = -1;
		mSegEnd = -1;
		mScanState = ScanState.LOOKING;
		mDelimiter = DELIM_UNKNOWN;
	}

	/**
	 * Append single character to output and to mTotalSize, flush if full.
	 */
	private void appendToOutBuffer(char ch) throws IOException {
		// The buffer is flushed as soon as it fills, so on entry mCBufSize is always below
		// mCBufLimit and this index is in range.
		mCBuf[mCBufSize++] = ch;
		mTotalSize++;
		if (mCBufSize >= mCBufLimit) {
			flushBuffer();
		}
	}

	/**
	 * Push a sequence of characters to the out buffer.
	 */
	private void appendToOutBuffer(CharSequence buf) throws IOException {
		for (int pos = 0; pos < buf.length(); pos++) {
			appendToOutBuffer(buf.charAt(pos));
		}
	}

	/**
	 * Return POSSIBLE if matched current stuff to a pattern but not done yet,
	 * COMPLETE if done, LOOKING if no match possible yet.
	 */
	private ScanState matchForURLObfuscation(char ch, int pos) {
		// State numbers group by role. 0-8 find an opening delimiter (quote, &#39; or &quot;).
		// 10-26 match "pyActivity=" or "pyStream=". 30-61 scan the value until the delimiter that
		// opened it. 70 signals completion.
		switch (mState) {
			case 0: // looking for a delimiter or 'p'
				if( ch == '&' ) mState = 1; // possible entity-encoded quote
				else if( ch == '\'' ) { mState = 10; mDelimiter = DELIM_SQUOTE; }
				else if( ch == '"' ) { mState = 10; mDelimiter = DELIM_DQUOTE; }
				else if( ch == 'p') { mState = 11; mDelimiter = DELIM_UNKNOWN; mSegBegin = pos; } // unquoted, e.g. in a URL
				break;
			case 1: // "&"
				if( ch == '#' ) mState = 2;
				else if( ch == 'q' ) mState = 5;
				else mState = 0;
				break;
			case 2: // "&#"
				if( ch == '3' ) mState = 3;
				else mState = 0;
				break;
			case 3: // "&#3"
				if( ch == '9' ) mState = 4;
				else mState = 0;
				break;
			case 4: // "&#39"
				if( ch == ';' ) { mState = 10; mDelimiter = DELIM_ESQUOTE; } // '
				else mState = 0;
				break;
			case 5: // "&q"
				if( ch == 'u' ) mState = 6;
				else mState = 0;
				break;
			case 6: // "&qu"
				if( ch == 'o' ) mState = 7;
				else mState = 0;
				break;
			case 7: // "&quo"
				if( ch == 't' ) mState = 8;
				else mState = 0;
				break;
			case 8: // "&quot"
				if( ch == ';' ) { mState = 10; mDelimiter = DELIM_EDQUOTE; } // "
				else mState = 0;
				break;
			// Note: All chars are matched case-sensitively.
			case 10: // delimiter just found, expect 'p'
				// Any character other than 'p' after a delimiter abandons the match. That
				// character is not re-examined as a possible new delimiter.
				if ( ch == 'p' ) { mState = 11; mSegBegin = pos; }
				else mState = 0; 
				break;
			case 11: // "p"
				if ( ch == 'y' ) mState = 12;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 12: // "py"
				if ( ch == 'A' ) mState = 13;
				else if ( ch == 'S' ) mState = 21;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 13: // "pyA"
				if ( ch == 'c' ) mState = 14;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 14: // "pyAc"
				if ( ch == 't' ) mState = 15;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 15: // "pyAct"
				if ( ch == 'i' ) mState = 16;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 16: // "pyActi"
				if ( ch == 'v' ) mState = 17;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 17: // "pyActiv"
				if ( ch == 'i' ) mState = 18;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 18: // "pyActivi"
				if ( ch == 't' ) mState = 19;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 19: // "pyActivit"
				if ( ch == 'y' ) mState = 20;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 20: // "pyActivity"
				// The opening delimiter chooses the value scanner, so the value must end with the
				// same kind of quote it started with.
				if ( ch == '=' ) {
					if (mDelimiter == DELIM_SQUOTE) mState = 60;
					else if (mDelimiter == DELIM_DQUOTE) mState = 61;
					else if ( mDelimiter == DELIM_ESQUOTE) mState = 40; // &#39;
					else if ( mDelimiter == DELIM_EDQUOTE) mState = 50; // &quot;
					else mState = 30; // unquoted
				} else { mState = 0; mSegBegin = -1;}
				break;
			case 21: // "pyS"
				if ( ch == 't' ) mState = 22;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 22: // "pySt"
				if ( ch == 'r' ) mState = 23;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 23: // "pyStr"
				if ( ch == 'e' ) mState = 24;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 24: // "pyStre"
				if ( ch == 'a' ) mState = 25;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 25: // "pyStrea"
				if ( ch == 'm' ) mState = 26;
				else { mState = 0; mSegBegin = -1;}
				break;
			case 26: // "pyStream"
				if ( ch == '=' ) {
					if (mDelimiter == DELIM_SQUOTE) mState = 60;
					else if (mDelimiter == DELIM_DQUOTE) mState = 61;
					else if (mDelimiter == DELIM_ESQUOTE) mState = 40; // &#39;
					else if (mDelimiter == DELIM_EDQUOTE) mState = 50; // &quot;
					else mState = 30; // unquoted
				} else { mState = 0; mSegBegin = -1;}
				break;
			// Only a full &#39; or &quot; after '&' ends an unquoted value (states 31-38). Any
			// other character after '&' returns here and clears the tentative end.
			case 30: // unquoted value; ends at &, a quote or backslash
				if ( ch == '&' ) { mState = 31; mSegEnd = pos; }
				else if ( ch == '\'' ) { mState = 70; mSegEnd = pos; }
				else if ( ch == '"' ) { mState = 70; mSegEnd = pos; }
				else if ( ch == '\\' ) { mState = 39; mSegEnd = pos; }
				break;
			case 31: // ...value&
				if( ch == '#' ) mState = 32;
				else if( ch == 'q' ) mState = 35;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 32: // ...value&#
				if( ch == '3' ) mState = 33;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 33: // ...value&#3
				if( ch == '9' ) mState = 34;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 34: // ...value&#39
				if( ch == ';' ) mState = 70;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 35: // ...value&q
				if( ch == 'u' ) mState = 36;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 36: // ...value&qu
				if( ch == 'o' ) mState = 37;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 37: // ...value&quo
				if( ch == 't' ) mState = 38;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 38: // ...value&quot
				if( ch == ';' ) mState = 70;
				else { mState = 30; mSegEnd = -1; }
				break;
			case 39: // ...value\ ; an escaped quote ends the value
				if( ch == '"' ) { mState = 70; mSegEnd = pos-1; }
				else { mState = 30; mSegEnd = -1; }
				break;
			case 40: // value delimited by &#39;
				// Inside an &#39;-delimited value, every other character, including raw quotes,
				// stays part of the value.
				if ( ch == '&' ) { mState = 41; mSegEnd = pos; }
				break;
			case 41: // ...value&
				if( ch == '#' ) mState = 42;
				else { mState = 40; mSegEnd = -1; }
				break;
			case 42: // ...value&#
				if( ch == '3' ) mState = 43;
				else { mState = 40; mSegEnd = -1; }
				break;
			case 43: // ...value&#3
				if( ch == '9' ) mState = 44;
				else { mState = 40; mSegEnd = -1; }
				break;
			case 44: // ...value&#39
				if( ch == ';' ) mState = 70;
				else { mState = 40; mSegEnd = -1; }
				break;
			case 50: // value delimited by &quot;
				if ( ch == '&' ) {
					mState = 54;
					mSegEnd = pos;
				}
				break;
			case 54: // ...value&
				if( ch == 'q' ) mState = 55;
				else { mState = 50; mSegEnd = -1; }
				break;
			case 55: // ...value&q
				if( ch == 'u' ) mState = 56;
				else { mState = 50; mSegEnd = -1; }
				break;
			case 56: // ...value&qu
				if( ch == 'o' ) mState = 57;
				else { mState = 50; mSegEnd = -1; }
				break;
			case 57: // ...value&quo
				if( ch == 't' ) mState = 58;
				else { mState = 50; mSegEnd = -1; }
				break;
			case 58: // ...value&quot
				if( ch == ';' ) mState = 70;
				else { mState = 50; mSegEnd = -1; }
				break;
			case 60: // in '...' 
				if ( ch == '\'' ) {
					mState = 70;
					mSegEnd = pos; // a legit close
				} else mState = 60;
				break;
			case 61: // in "...." 
				if ( ch == '"' ) {
					mState = 70;
					mSegEnd = pos; // a legit close
				} else mState = 61;
				break;
			case 70: // handled after the switch
				break;
			default:
				mState = 0;
				mSegBegin = -1;
				mSegEnd = -1;
				break;
		}
		// State 70 is consumed here and reset to 0, so the next call starts looking again.
		if (mState == 0) {
			return ScanState.LOOKING;
		} else if (mState == 70) {
			mState = 0;
			return ScanState.COMPLETE;
		}
		return ScanState.POSSIBLE;
	}

	public boolean headersWritten() {
		// This becomes true as soon as the first underlying write begins, even if that write then
		// fails.
		return !mIsFirstWrite;
	}
	
	@Override
	public void setStatusCodeProvider(StatusCodeProvider provider) {
		statusCodeProvider = provider;
		
	}

	private OutputSizeCounter counter;
	
	@Override
	public Long bytesCount() {
		if(counter == null) {
			return null;
		}
		return counter.bytesCount();
	}
}
