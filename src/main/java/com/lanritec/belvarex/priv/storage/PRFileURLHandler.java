package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * This is a URL handler for URLs of the form pegavfs:file://&lt;filename&gt;.
 **/
public class PRFileURLHandler extends URLStreamHandler
{
	public static final String COPYRIGHT = "Copyright (c) 2009  Pegasystems Inc."; //$NON-NLS-1$
	public static final String VERSION = ModuleVersion.register("$Id: PRFileURLHandler.java 0 2019-10-10 14:59:51Z - $"); //$NON-NLS-1$

	/**
	 * The scheme name that this handler and PRFileURLConnection both accept.
	 */
	public static final String PEGA_VFS_PROTOCOL = "pegavfs";

	/**
	 * The file part of every accepted URL must start with this prefix.
	 */
	static final String VFS_URL_PREFIX = "file://";

	// singleton instance of this handler.
	private static final PRFileURLHandler gInstance = new PRFileURLHandler();



	/**
	 * used to get the singleton instance of the file url handler.
	 **/
	public static final PRFileURLHandler getInstance()
	{
		return gInstance;
	}

	protected URLConnection openConnection(URL aU) throws IOException
	{
		String host = aU.getHost();
        /* host must be empty or localhost */
        if ((host != null) && (host.length() != 0) && !("localhost".equals(host))) {
        	throw new MalformedURLException("Invalid host name for PRFileURLHandler"); //$NON-NLS-1$
        }
        return new PRFileURLConnection(aU);
	}

	/**
	 * Checks the protocol and normalizes backslashes to forward slashes before
	 * the standard URL parsing.
	 **/
	protected void parseURL(URL url, String str, int start, int end)
	{
		String protocol = url.getProtocol();
		if (!PEGA_VFS_PROTOCOL.equals(protocol))
		{
			throw new IllegalArgumentException("unsupported protocol for PRFileURLHandler: " + protocol); //$NON-NLS-1$
		}

		// With end < start there is nothing to parse, so the URL is left unchanged.
		if (end < start) return;

		// Backslashes are accepted as separators and converted to forward slashes.

		String parseString = ""; //$NON-NLS-1$
		if (start<end) parseString = str.substring(start, end).replace('\\', '/');
		super.parseURL(url, parseString, 0, parseString.length());
	}

	protected String toExternalForm(URL url)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(PEGA_VFS_PROTOCOL).append(":"); //$NON-NLS-1$
		// Rebuilds the URL as protocol plus file, so the host, ref and query are not part of the
		// external form.
		sb.append(url.getFile());
		return sb.toString();
	}
}
