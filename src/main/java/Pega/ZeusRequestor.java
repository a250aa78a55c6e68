/*
 * Declares a requestor API for connections, requests and responses, preferences, security checks,
 * session state and string encoding. Every constructor and method throws
 * UnsupportedOperationException. Its message is "ZeusRequestor." plus the member name, with a
 * parameter list added for the constructor. The only constructor is private and both static
 * factories throw, so no instance can exist and the instance methods cannot be reached. The static
 * members can be called, but each one throws, so callers must expect this unchecked exception from
 * any member.
 */
package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Hashtable;

public class ZeusRequestor
{
	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Vendor Inc.";

	public static final String VERSION =
		ModuleVersion.register("$Id: ZeusRequestor.java,v 1.4 2006/04/26 21:06:28 devuser Exp $");


	/**
	 * Private, so outside code can only get an instance from the factories below, and this
	 * constructor throws anyway.
	 */
	private ZeusRequestor(String aName)
	{
		throw new UnsupportedOperationException("ZeusRequestor.ZeusRequestor(String)");
	}

	/**
	 * Both factories throw before returning, so callers never get back an instance or null.
	 */
	public static ZeusRequestor validateConnection(String aConnection)
	{
		throw new UnsupportedOperationException("ZeusRequestor.validateConnection");
	}

	public static ZeusRequestor createConnection(String aConnectionParms)
	{
		throw new UnsupportedOperationException("ZeusRequestor.createConnection");
	}


	/**
	 * This method and the instance methods that follow need an object, which no shown path can
	 * create.
	 */
	public void disconnectAndExit()
	{
		throw new UnsupportedOperationException("ZeusRequestor.disconnectAndExit");
	}

	public String getConnectionName()
	{
		throw new UnsupportedOperationException("ZeusRequestor.getConnectionName");
	}

	public String getResponse(String aType)
	{
		throw new UnsupportedOperationException("ZeusRequestor.getResponse");
	}

	public void runRequest(String aQuery, String aPost)
	{
		throw new UnsupportedOperationException("ZeusRequestor.runRequest");
	}

	public void endOfInteraction()
	{
		throw new UnsupportedOperationException("ZeusRequestor.endOfInteraction");
	}

	public void serverShutdown()
	{
		throw new UnsupportedOperationException("ZeusRequestor.serverShutdown");
	}

	public void supplyConnectionInfo(String aType, Hashtable aData)
	{
		throw new UnsupportedOperationException("ZeusRequestor.supplyConnectionInfo");
	}


	/**
	 * Static lookups such as frames and preferences throw instead of returning an empty string or
	 * null.
	 */
	public static String getFrame(String aConnection, String aFrame)
	{
		throw new UnsupportedOperationException("ZeusRequestor.getFrame");
	}

	public static String getPreference(String aSection, String aName)
	{
		throw new UnsupportedOperationException("ZeusRequestor.getPreference");
	}

	public static final String getRequestorFailCount()
	{
		throw new UnsupportedOperationException("ZeusRequestor.getRequestorFailCount");
	}

	public static final String getRequestorId()
	{
		throw new UnsupportedOperationException("ZeusRequestor.getRequestorId");
	}

	public static final String getRequestorName()
	{
		throw new UnsupportedOperationException("ZeusRequestor.getRequestorName");
	}

	public static final String getSystemStatus()
	{
		throw new UnsupportedOperationException("ZeusRequestor.getSystemStatus");
	}

	/**
	 * Both security checks throw rather than return false, so callers get an exception, not a
	 * denial.
	 */
	public static final boolean havePrivilegeSecurity(Activity aCaller,
	                                                  String aPrivilege,
	                                                  String aClassName,
	                                                  Page aPage)
	{
		throw new UnsupportedOperationException("ZeusRequestor.havePrivilegeSecurity");
	}

	public static final boolean haveRoleSecurity(String aValue)
	{
		throw new UnsupportedOperationException("ZeusRequestor.haveRoleSecurity");
	}

	public static final boolean isRequestorAuthenticated()
	{
		throw new UnsupportedOperationException("ZeusRequestor.isRequestorAuthenticated");
	}

	public static final boolean lockSession()
	{
		throw new UnsupportedOperationException("ZeusRequestor.lockSession");
	}

	/**
	 * No field backs this setting, and the getter below also throws, so no value passes between
	 * them.
	 */
	public static final void setPersistentContext(boolean persistentContext)
	{
		throw new UnsupportedOperationException("ZeusRequestor.setPersistentContext");
	}

	public static final boolean persistentContext()
	{
		throw new UnsupportedOperationException("ZeusRequestor.persistentContext");
	}

	public static final int getOperatorSessions(String aOperator)
	{
		throw new UnsupportedOperationException("ZeusRequestor.getOperatorSessions");
	}

	/**
	 * Logging throws too, so using it in an error path would raise a second exception.
	 */
	public static void logOutput(String aText)
	{
		throw new UnsupportedOperationException("ZeusRequestor.logOutput");
	}

	public static void setPreference(String aSection, String aName, String aValue)
	{
		throw new UnsupportedOperationException("ZeusRequestor.setPreference");
	}

	/**
	 * The string encoders and the query parser throw for every input, including null and empty
	 * strings.
	 */
	public static String makeEscapedString(String s)
	{
		throw new UnsupportedOperationException("ZeusRequestor.makeEscapedString");
	}

	public static String makeXMLString(String aData)
	{
		throw new UnsupportedOperationException("ZeusRequestor.makeXMLString");
	}

	public static Hashtable parseQueryString(String s)
	{
		throw new UnsupportedOperationException("ZeusRequestor.parseQueryString");
	}

	private static String parseName(String s, StringBuffer sb)
	{
		throw new UnsupportedOperationException("ZeusRequestor.parseName");
	}
}
