package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.UTF8OutputStreamWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.pub.util.PRFileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class UTF8OutputStreamWriterImpl extends Writer implements UTF8OutputStreamWriter
{
	private static final String VERSION = ModuleVersion.register("$Id: UTF8OutputStreamWriterImpl.java 596 2009-10-05 15:57:42Z devuser3 $");

	protected static final boolean gUseLegacyConverter = PREngineProvider
			.getExec().getSettings().getAsBoolean(
					"initialization/legacyutf8", false);

	private final OutputStream mTarget;

	private final int[] mCharsRead = new int[1];

	private final char[] mTemp = new char[1];
	static final private int iCommonBufferSize = PREngineProvider.getExec().getSettings().getAsInt("initialization/commonstreamarraysize", 65536);
	private char[] mCharBuffer = null;
	int mCharBufferIndex = 0;
	private byte[] mByteBuffer = null;
	int mByteBufferIndex = 0;

	public UTF8OutputStreamWriterImpl(OutputStream aTarget) throws IOException
	{
		this(aTarget, true);
	}

	protected UTF8OutputStreamWriterImpl(OutputStream aTarget, boolean aWriteSignature) throws IOException
	{
		mTarget = aTarget;
		// Both buffers come from shared factories and are handed back in close; an instance that
		// is never closed does not return them.
		mCharBuffer = CharArrayFactory.acquire(iCommonBufferSize);
		mByteBuffer = ByteArrayFactory.acquire(iCommonBufferSize);
		if(aWriteSignature)
		{
			// Write the UTF-8 byte order mark once per stream instance.
			mTarget.write(PRFileUtil.UTF8_BOM);
		}
	}

	public void write(int c) throws IOException
	{
		mTemp[0] = (char) c;
		write(mTemp);
	}

	public void write(char aSource[]) throws IOException
	{
		write(aSource, 0, aSource.length);
	}

	public void write(String aSource) throws IOException
	{
		write(aSource, 0, aSource.length());
	}

	public void write(String aSource, int aOffset, int aLength) throws IOException
	{
		if (! gUseLegacyConverter)
		{
			// Text as long as the whole buffer or longer bypasses it: buffered text is flushed first so
			// output order is kept, then the text is encoded straight away.
			if (aLength >= mCharBuffer.length)
			{
				// First empty the current contents of the write buffer
				int nTaken = flushCharBufferForBypass(aSource.charAt(aOffset));

				// Take a temp char buffer, write straight to the stream
				char cTemp[] = CharArrayFactory.acquire(aLength);
				aSource.getChars(aOffset + nTaken, aOffset + aLength, cTemp, 0);
				flushCharBufferToStream(cTemp, 0, aLength - nTaken);
				CharArrayFactory.release(cTemp);
			}
			else
			{
				// If the text fits the buffer but not the space left, the buffer is flushed first,
				// so one write is never split across two flushes.
				if((mCharBuffer.length - mCharBufferIndex) < aLength)
				{
					// Here, length is okay, but remaining contents not enough
					flushCharBufferForRoom(aLength);
				}
				aSource.getChars(aOffset, aOffset + aLength, mCharBuffer, mCharBufferIndex);
				mCharBufferIndex += aLength;
			}
		}
		else
		{
			// The legacy path encodes and writes at once with no buffering, so flush and close
			// only flush the target.
			mTarget.write(aSource.substring(aOffset, aOffset + aLength).getBytes("UTF-8")); // $NON-NLS-1$
		}
	}

	public void write(char aSource[], int aOffset, int aLength) throws IOException
	{
		if(aLength == 0)
		{
			// Nothing to do
			return;
		}

		if (! gUseLegacyConverter)
		{
			if(aLength >= mCharBuffer.length)
			{
				int nTaken = flushCharBufferForBypass(aSource[aOffset]);
				flushCharBufferToStream(aSource, aOffset + nTaken, aLength - nTaken);
			}
			else
			{
				if((mCharBuffer.length - mCharBufferIndex) < aLength)
				{
					flushCharBufferForRoom(aLength);
				}
				System.arraycopy(aSource, aOffset, mCharBuffer, mCharBufferIndex, aLength);
				mCharBufferIndex += aLength;
			}
		}
		else
		{
			mTarget.write((new String(aSource, aOffset, aLength)).getBytes("UTF-8")); // $NON-NLS-1$
		}
	}

	/**
	 * Flushes the buffer to make room for aLength chars; a high surrogate at its end stays buffered,
	 * so that it is converted together with the low half that the next write brings.
	 */
	private void flushCharBufferForRoom(int aLength) throws IOException
	{
		int nKeep = (aLength < mCharBuffer.length
				&& UTF8StreamUtilsImpl.getInstance().isHighSurrogate(mCharBuffer[mCharBufferIndex - 1])) ? 1 : 0;
		flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex - nKeep);
		if (nKeep == 1)
			mCharBuffer[0] = mCharBuffer[mCharBufferIndex - 1];
		mCharBufferIndex = nKeep;
	}

	/**
	 * Empties the buffer before a write that bypasses it; a high surrogate at its end is written
	 * together with aFirst, the first char of that write. Returns how many chars of the write were
	 * so written, 1 or 0.
	 */
	private int flushCharBufferForBypass(char aFirst) throws IOException
	{
		int nTaken = 0;
		if (mCharBufferIndex > 0)
		{
			flushCharBufferForRoom(1);
			if (mCharBufferIndex == 1)
			{
				mCharBuffer[1] = aFirst;
				flushCharBufferToStream(mCharBuffer, 0, 2);
				nTaken = 1;
			}
			mCharBufferIndex = 0;
		}
		return nTaken;
	}

	private void flushCharBufferToStream(char[] aInput, int aOffset, int aLength) throws IOException
	{
		int nCurrentPosition = aOffset;
		int nLengthRemaining = aLength;
		// The exact UTF-8 size is worked out first; when it equals the char count every char is
		// 7-bit ASCII and is copied byte for byte, e.g. 10 chars needing 10 bytes.
		int nCalcByteLength = UTF8StreamUtilsImpl.getInstance().calculateBytesRequiredForStorage(aInput, aOffset, aLength);
		int nBytesRead;
		int i;

		// When the encoded size exceeds the shared byte buffer, a temporary array of that full
		// size is taken instead.
		if(nCalcByteLength > mByteBuffer.length)
		{
			// Here, temporary byte buffer is needed to hold a potentially
			// much larger byte array than the converted chars.

			// Get a temp array
			byte[] bContent = ByteArrayFactory.acquire(nCalcByteLength);
			if(nCalcByteLength == aLength)
			{
				/*
				 * Optimization possible here since all characters are 7-bit ascii
				 */
				for(i = 0; i < aLength; i++)
				{
					int nCharIndex = i + aOffset;
					bContent[i] = (byte)aInput[nCharIndex];
				}
				mTarget.write(bContent, 0, aLength);
			}
			else
			{
				while(nLengthRemaining != 0)
				{
					nBytesRead = UTF8StreamUtilsImpl.getInstance().convert(aInput, nCurrentPosition, nLengthRemaining,
							bContent, 0, bContent.length,
	nCalcByteLength, mCharsRead);

					// A conversion returning no bytes while chars remain would loop forever, so it
					// is treated as a fatal error.
					if(nBytesRead == 0)
					{
						// Read pointer moved though no conversion data returned.
						throw new RuntimeException("Read underflow in UTF-16 -> UTF-8 conversion");
					}
					mTarget.write(bContent, 0, nBytesRead);

					// The converter reports how many chars it used through mCharsRead, which moves
					// the read position and shrinks what is left.
					nCurrentPosition += mCharsRead[0];
					nLengthRemaining -= mCharsRead[0];
					nCalcByteLength -= nBytesRead;
				}
			}
		}
		else
		{
			// Here, just use the index buffer
			if(nCalcByteLength == aLength)
			{
				/*
				 * Optimization possible here since all characters are 7-bit
				 * ANSI IRV ascii
				 */
				for(i = 0; i < aLength; i++)
				{
					int nCharIndex = i + aOffset;
					mByteBuffer[i] = (byte)aInput[nCharIndex];
				}
				mTarget.write(mByteBuffer, 0, aLength);
			}
			else
			{
				while(nLengthRemaining != 0)
				{
					nBytesRead = UTF8StreamUtilsImpl.getInstance().convert(aInput, nCurrentPosition, nLengthRemaining,
							mByteBuffer, 0, mByteBuffer.length,
	nCalcByteLength, mCharsRead);

					if(nBytesRead == 0)
					{
						// Read pointer moved though no conversion data returned.
						throw new RuntimeException("Read underflow in UTF-16 -> UTF-8 conversion");
					}
					mTarget.write(mByteBuffer, 0, nBytesRead);

					nCurrentPosition += mCharsRead[0];
					nLengthRemaining -= mCharsRead[0];
					nCalcByteLength -= nBytesRead;
				}
			}
		}
	}

	public void flush() throws IOException
	{
		flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
		mCharBufferIndex = 0;
		mTarget.flush();
	}

	public void close() throws IOException
	{
		// The buffer must be flushed before the target is closed, or buffered text would be lost;
		// after close the buffers are null and any further write fails, while a second close does
		// nothing.
		if (mCharBuffer == null)
			return;
		flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
		mCharBufferIndex = 0;
		mTarget.close();
		CharArrayFactory.release(mCharBuffer);
		ByteArrayFactory.release(mByteBuffer);
		mCharBuffer = null;
		mByteBuffer = null;
	}
}
