/*
 * Implements the StructuredUtils calls that map between clipboard pages and streams or strings for
 * a given connector class. Each of the four methods throws the UnsupportedOperationException built
 * by missing, whose message names the connector class passed in, so no page is read or written.
 * The thread and PublicAPI given to the constructor are kept in final fields.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StructuredUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The structured-data mapping that the Map-Structured activity method calls, for a thread and the
 * stack frame of the activity. The map converters that the connector class names are not shipped in
 * any part, so each mapping fails naming that.
 */
public class PRStructuredUtils implements StructuredUtils
{
	private final PRThread mThread;

	private final PublicAPI mTools;

	public PRStructuredUtils(PRThread aThread, PublicAPI aStackPtr)
	{
		mThread = aThread;
		mTools = aStackPtr;
	}

	/**
	 * It builds the exception instead of throwing it, so each caller's throw statement shows that
	 * the method never returns normally. A null class name appears as "null" in the message.
	 */
	private static UnsupportedOperationException missing(String aConnectorClass)
	{
		return new UnsupportedOperationException("Structured map converter " + aConnectorClass + ": no part of this version holds it");
	}

	public void mapToClipboard(ClipboardPage aTarget, InputStream aInputStream, String aConnectorClass)
	{
		throw missing(aConnectorClass);
	}

	public void mapToClipboard(ClipboardPage aTarget, String aContents, String aConnectorClass)
	{
		throw missing(aConnectorClass);
	}

	public ByteArrayOutputStream mapFromClipboardToStream(ClipboardPage aSource, String aConnectorClass)
	{
		throw missing(aConnectorClass);
	}

	public String mapFromClipboardToString(ClipboardPage aSource, String aConnectorClass)
	{
		throw missing(aConnectorClass);
	}
}
