/*
 * Gives a running connector the engine context it was created with: a PRThread for the requestor,
 * database and page creation, and the calling rule's PublicAPI for parameters, properties, the
 * dictionary and the pxRequestor page. Dynamic settings are read through the engine's system
 * settings. The typed overloads fall back to a default when a setting is unset, empty, unreadable
 * or malformed. Authentication profiles are opened from the profile class by pyProfileName, and
 * password work is passed on to MiscServiceUtils. Both fields are set once in the constructor, so
 * one instance serves one thread and stack frame.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.connect.oauth2.OAuth2Client;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * What the engine hands a connector (ConnectorBaseImpl and its kinds) while it runs: the thread,
 * requestor, parameter page and public API of the rule that calls it, and the lookups of settings,
 * passwords, records and authentication profiles that connectors make through them.
 */
public class PRConnectorUtilsPriv implements ConnectorUtilsPriv
{
	private static final LogHelper oLog = new LogHelper(PRConnectorUtilsPriv.class);

	/**
	 * This is the class of the page that getAuthProfileFromRecord creates and opens.
	 */
	private static final String AUTH_PROFILE_CLASS = "Data-Admin-Security-AuthenticationProfile";

	private final PRThread mThread;

	private final PublicAPI mStackPtr;

	public PRConnectorUtilsPriv(PRThread aThread, PublicAPI aStackPtr)
	{
		mThread = aThread;
		mStackPtr = aStackPtr;
	}

	public PRRequestor getRequestor()
	{
		return mThread.getRequestor();
	}

	public ParameterPage getParameterPage()
	{
		return mStackPtr.getParameterPage();
	}

	public PRThread getThread()
	{
		return mThread;
	}

	/** The user identifier on the requestor page of the thread. */
	public String getOperatorID()
	{
		ClipboardPage requestorPage = mStackPtr.findPage("pxRequestor");
		// The result is null when the stack frame finds no pxRequestor page.
		return requestorPage == null ? null : requestorPage.getString("pyUserIdentifier");
	}

	public String getStringIndirect(ClipboardPage aPage, String aReference)
	{
		// aPage must be a ClipboardPageAPI, otherwise the cast throws ClassCastException.
		return ((ClipboardPageAPI) aPage).getStringIndirect(aReference);
	}

	public String decodePassword(String aEncodedPwd)
	{
		return MiscServiceUtils.decodePassword(aEncodedPwd);
	}

	/**
	 * The field value with its indirection resolved (a reference to a property of aPage or of a
	 * named page), decrypted where it is a stored password.
	 */
	public String resolvePassword(String aFldString, ClipboardPage aPage)
	{
		return MiscServiceUtils.resolvePassword(mThread, aFldString, aPage);
	}

	public ClipboardProperty getProperty(String aName)
	{
		return mStackPtr.getProperty(aName);
	}

	public ClipboardProperty getIfPresent(String aName)
	{
		return mStackPtr.getIfPresent(aName);
	}

	public String getDynamicSetting(String aClass, String aKey)
	{
		// This form has no fallback, so engine exceptions reach the caller. The typed overloads
		// reach it only through readDynamicSetting, which catches them.
		return PREngineProvider.getExec().getSystemSettings().getDynamic(aClass, aKey);
	}

	public String getDynamicSetting(String aClass, String aKey, String aDefault)
	{
		String value = readDynamicSetting(aClass, aKey);
		return value == null ? aDefault : value;
	}

	public int getDynamicSetting(String aClass, String aKey, int aDefault)
	{
		String value = readDynamicSetting(aClass, aKey);
		if (value == null)
			return aDefault;
		try
		{
			// Surrounding whitespace is trimmed, so " 30 " gives 30, while "30s" or a value beyond
			// the int range gives aDefault.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return aDefault;
		}
	}

	/** Only "true" or "false" (in any case) parse as a boolean; anything else gives the default. */
	public boolean getDynamicSetting(String aClass, String aKey, boolean aDefault)
	{
		String value = readDynamicSetting(aClass, aKey);
		if (value == null)
			return aDefault;
		// After trimming, " TRUE " gives true, while "yes" or "1" gives aDefault.
		value = value.trim();
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return aDefault;
	}

	/** The setting, or null when it is unset or cannot be read. */
	private String readDynamicSetting(String aClass, String aKey)
	{
		try
		{
			String value = getDynamicSetting(aClass, aKey);
			// An empty string is treated like an unset setting, so every typed overload returns
			// its default for it.
			return (value == null || value.length() == 0) ? null : value;
		}
		catch (RuntimeException e)
		{
			// Any runtime failure of the lookup is logged and turned into null, so callers fall
			// back to their default instead of failing.
			oLog.error("Unable to read dynamic setting " + aClass + " " + aKey, e);
			return null;
		}
	}

	public Database getDatabase()
	{
		return mThread.getDatabase();
	}

	/**
	 * The authentication profile that the record names in pyAuthenticationProfile (opened by its
	 * pyProfileName), or null when it names none or no such profile exists.
	 */
	public ClipboardPage getAuthProfileFromRecord(ClipboardPage aRecord)
	{
		String profileName = getStringIndirect(aRecord, "pyAuthenticationProfile");
		// A null or blank profile name returns before any page is created or the database is
		// called.
		if (profileName == null || profileName.trim().length() == 0)
			return null;
		ClipboardPage authPage = mThread.createPage(AUTH_PROFILE_CLASS, null);
		authPage.putString("pyProfileName", profileName);
		try
		{
			// The page carries only its key property when it is opened. A DatabaseException
			// becomes an unchecked PRRuntimeException naming the profile.
			return getDatabase().open(authPage, false);
		}
		catch (DatabaseException e)
		{
			throw new PRRuntimeException("Unable to open authentication profile " + profileName, e);
		}
	}

	/** Opens the instance of the class with the given key (its pzInsKey is the class and the key). */
	public ClipboardPage openServerPage(String aClassName, String aKey) throws DatabaseException
	{
		// The key is the upper-cased class name, one space, then aKey as given; for example class
		// "Data-Foo" with key "A1" opens "DATA-FOO A1".
		return getDatabase().open(aClassName.toUpperCase() + " " + aKey, false);
	}

	public PublicAPI getPublicAPI()
	{
		return mStackPtr;
	}

	public ClipboardPage invokeConnector(ClipboardPage aNickProfile, ClipboardPage aConfigData, ParameterPage aConnectorParms)
	{
		throw new UnsupportedOperationException("The connector activity run from a nickname profile: no part of this version holds it");
	}

	public boolean isAncestorOf(String aInheritedClass, String aDerivedClass) throws BadClassDefinitionException
	{
		ClassInfo ancestor = mStackPtr.getDictionary().getClassInfo(aInheritedClass);
		// An unknown ancestor class throws BadClassDefinitionException instead of giving false;
		// the derived class is left for ClassInfo.isAncestorOf to judge.
		if (ancestor == null)
			throw new BadClassDefinitionException(aInheritedClass, "No class definition of " + aInheritedClass);
		return ancestor.isAncestorOf(aDerivedClass);
	}

	public OAuth2Client getOAuth2Client(ClipboardPage aNickProfile, String aAccessGroup)
	{
		throw new UnsupportedOperationException("OAuth2ClientImpl's AuthenticationSource, OAuth2Constants and OAuth2CryptoUtils: no part of this version holds them");
	}

	public void incrementExternalSystemUpdateCount(ClipboardPage aNickProfile)
	{
		throw new UnsupportedOperationException("The update count of a nickname profile's external system: no part of this version holds it");
	}
}
