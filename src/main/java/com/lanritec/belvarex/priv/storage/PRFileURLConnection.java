package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This is a URLConnection handler for a <code>pegavfs</code> URLs.
 **/
public class PRFileURLConnection extends URLConnection
{
	public static final String COPYRIGHT = "Copyright (c) 2009  Pegasystems Inc."; //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: PRFileURLConnection.java 0 2019-10-10 14:59:51Z - $");  //$NON-NLS-1$

	/**
	 * the URL file spec.
	 **/
	protected String mURLFile;

	/**
	 * Stays null for a directory, so getInputStream returns null rather than throwing in that
	 * case.
	 */
	private InputStream mInputStream;
	/**
	 * Remains -1 until connect reads a regular file, and also stays -1 for directories or if the
	 * connect fails.
	 */
	private int mLength=-1;
	private boolean mIsDir;
	private long mLastModified;
	// contentType is the temporary buffer
	protected String contentType;

	/**
	 * Package-private: connections are created only through PRFileURLHandler.openConnection.
	 */
	PRFileURLConnection(URL aUrl) throws MalformedURLException
	{
		super(aUrl);

		// internal checks in URL handler.
		String protocol = url.getProtocol();
		// Rejects any URL whose protocol is not pegavfs, even when it was routed to this class
		// directly.
		if (!PRFileURLHandler.PEGA_VFS_PROTOCOL.equals(protocol))
		{
			throw new MalformedURLException("unsupported protocol for PRFileURLConnection: " + protocol); //$NON-NLS-1$
		}
		mURLFile = url.getFile();
		if (!mURLFile.startsWith(PRFileURLHandler.VFS_URL_PREFIX))
		{
			throw new MalformedURLException("file must include VFS prefix for PRFileURLConnection: " + mURLFile); //$NON-NLS-1$
		}
	}

	public void connect()
	throws IOException
	{
		if (!connected)
		{
			// Goes through getFile so that subclasses can supply a different PRFile.
			PRFile f = getFile(mURLFile);
			mLastModified = f.lastModified();

			if (f.isDirectory())
			{
				mIsDir = true;
				mInputStream = null;
			}
			else
			{
				mInputStream = new BufferedInputStream(new PRInputStream(f));
				// available() reports only what can be read without blocking, so the content
				// length may be smaller than the file size.
				mLength = mInputStream.available();
			}
			connected = true;
		}
	}

	/**
	 * attempts to get the PRFile. Subclasses in this package can override this
	 * to provide custom behavior.
	 **/
	PRFile getFile(String path)
	{
		return new PRFile(path);
	}

	public int getContentLength()
	{
		try
		{
			// If connect fails, this returns -1 instead of throwing.
			if(!connected) connect();
		}
		catch (IOException ioe)
		{
			//ignore exception
		}
		return mLength;
	}

	/**
	 * attempts to determine the content type, first from the name, then from the
	 * contents of the stream
	 **/
	public String getContentType()
	{
		// The content type is worked out once and cached, and a name-based guess takes priority
		// over reading the stream.
		if (contentType == null)
		{
			contentType = guessContentTypeFromName(mURLFile);

			if (contentType == null)
			{
				// We need to connect if we havent yet done so
				if(!connected)
				{
					try
					{
						connect();
					}
					catch (IOException ioe)
					{
						//ignore...
						return null;
					}
				}
				try
				{
					InputStream is = getInputStream();	// make sure we're connected
					// guessContentTypeFromStream requires a stream that supports mark and reset.
					// The BufferedInputStream does, but the stream is null for a directory.
					if (is != null)
						contentType = guessContentTypeFromStream(is);
				}
				catch (IOException ioe)
				{
					//ignore exception.
				}
			}
		}
		return contentType;
	}

	public boolean getDoInput()
	{
		return true;
	}

	public boolean getDoOutput()
	{
		return false;
	}

	public InputStream getInputStream() throws IOException
	{
		if(!connected) connect();
		return mInputStream;
	}

	public long getLastModified()
	{
		try
		{
			if(!connected) connect();
		}
		catch (IOException ioe)
		{
			//ignore exception, just return last modified time...
		}
		// Returns 0 if connect failed before the timestamp was read.
		return mLastModified;
	}

}
