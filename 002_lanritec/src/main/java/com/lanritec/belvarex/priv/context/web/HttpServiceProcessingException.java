/*
 * Runtime exception raised while processing an HTTP service request, carrying two hints for
 * whoever catches it: whether the session should be invalidated and an HTTP status code to send.
 * The constructors pass their arguments straight to PRRuntimeException, and both hints are set
 * afterwards through setters.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class HttpServiceProcessingException extends PRRuntimeException
{

	public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: HttpServiceProcessingException.java 0 2019-10-10 14:59:42Z - $");

	static final long serialVersionUID = 1605070119251920000L;
	private static final LogHelper oLog = new LogHelper(HttpServiceProcessingException.class);
	/**
	 * Defaults to false, so the session is kept unless the code that throws asks otherwise.
	 */
	private boolean mInvalidateSession = false;
	/**
	 * Zero means no status code has been set; setUseHttpError writes this field and getStatusCode
	 * reads it back.
	 */
	private int mUseHttpError = 0;

	public HttpServiceProcessingException()
	{
		super();
	}

	public HttpServiceProcessingException(Throwable aCause)
	{
		super(aCause);
	}

	public HttpServiceProcessingException(int aSeverity)
	{
		super(aSeverity);
	}

	public HttpServiceProcessingException(String aMessage)
	{
		super(aMessage);
	}

	public HttpServiceProcessingException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}

	public HttpServiceProcessingException(String aMessageName, String aMessageParms)
	{
		super(aMessageName, aMessageParms);
	}

	public HttpServiceProcessingException(int aSeverity, String aMessageName, String aMessageParms)
	{
		super(aSeverity, aMessageName, aMessageParms);
	}

	public boolean getInvalidateSession()
	{
		return mInvalidateSession;
	}

	public void setInvalidateSession(boolean aInvalidateSession)
	{
		mInvalidateSession = aInvalidateSession;
	}

	public int getStatusCode()
	{
		return mUseHttpError;
	}

	public void setUseHttpError(int aUseHttpError)
	{
		mUseHttpError = aUseHttpError;
	}
}
