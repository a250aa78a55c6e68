/*
 * An unchecked Error type with status and message constructors plus text and stack-trace helpers.
 * Every constructor and method throws UnsupportedOperationException with a message naming itself.
 * So no instance can be built, and Validate.evaluate() ends with that exception rather than a
 * ZeusError.
 */
package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ZeusError
	extends Error
{

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Vendor Inc.";

	public static final String VERSION =
		ModuleVersion.register("$Id: ZeusError.java,v 1.5 2006/04/26 21:06:28 devuser Exp $");


	/**
	 * Throwable is Serializable, so a fixed id keeps the serialized form stable.
	 */
	static final long serialVersionUID = 1605070119251920000L;

	public ZeusError(int aStatus, String aMsgDescr)
	{
		throw new UnsupportedOperationException("ZeusError.ZeusError(int,String)");
	}

	public ZeusError(Throwable aException, int aStatus)
	{
		throw new UnsupportedOperationException("ZeusError.ZeusError(Throwable, int)");

	}

	public ZeusError(Throwable aException, int aStatus, String aMsgDescr)
	{
		throw new UnsupportedOperationException("ZeusError.ZeusError(Throwabel, int, String)");
	}

	public final String getMessageDescr()
	{
		throw new UnsupportedOperationException("ZeusError.getMessageDescr");
	}

	public final String getMessageText()
	{
		throw new UnsupportedOperationException("ZeusError.getMessageText");
	}

	/**
	 * Both static helpers throw as well, so they give callers no stack-trace text.
	 */
	public static final String GetStackTrace(Throwable aThrown)
	{
		throw new UnsupportedOperationException("ZeusError.GetStackTrace(Throwable)");
	}

	public static final String GetStackTrace()
	{
		throw new UnsupportedOperationException("ZeusError.GetStackTrace()");
	}

	final void ReportStatus()
	{
		throw new UnsupportedOperationException("ZeusError.ReportStatus");
	}
}
