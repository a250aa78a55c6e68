package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringUtils;

public class SystemSettings
	implements PRSystemSettings
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SystemSettings.java,v 1.9 2006/06/12 21:01:20 dev3 Exp $");
	
	/**
	 * LogHelper for logging and tracing.
	 **/
	private static final LogHelper oLog =
		new LogHelper(SystemSettings.systemSettingsClass != null ?
			SystemSettings.systemSettingsClass :
			(SystemSettings.systemSettingsClass = classForName("com.lanritec.belvarex.util.SystemSettings")));
	
	/**
	 * These messages are thrown for a null or empty key or owning ruleset.
	 */
	private static final String sKeyMessage = "SystemSettings - Key must have a non-null, non zero length value";
	private static final String sORSMessage = "SystemSettings - OwningRuleset must have a non-null, non zero length value";

	/**
	 * Property path built by initializeProductionInformation and read by get(). It is null until
	 * then.
	 */
	private static String oSettingProperty;

	// Constants defining various classes that contain settings
	private static final String sRuleSettingsClass = "Rule-Admin-System-Settings";
	private static final String sDataSettingsClass = "Data-Admin-System-Settings";

	private static boolean oInitialized = false;

	/**
	 * Must run before get() returns any value. It selects the setting for the production level of
	 * the pxAdminSystem page, building a path such as ".pyProductionLevel(<level>).pySetting".
	 */
	public static void initializeProductionInformation()
	{
		ClipboardPage cpProcess = PREnvironment.getNodeContainer().getPage("pxProcess");
		oSettingProperty = StringUtils.concat(0,".pyProductionLevel(",cpProcess.getPage("pxAdminSystem").getString("pyProductionLevel"), ").pySetting");
		oInitialized = true;
	}

	private static final SystemSettings self = new SystemSettings();

	static
	{
		// Runs after self is created, so the singleton always starts uninitialized.
		oInitialized = false;		
	}

	public static PRSystemSettings getInstance()
	{
		return self;
	}

	/**
	 * Opens the settings instance keyed by class, ruleset, owner and purpose. Every failure yields
	 * null: open failures are logged, earlier ones are not.
	 */
	private ClipboardPage getSettingPage(String aSettingsClass, String aOwningRuleset, String aKey )
	{
		ClipboardPage settingPage = null;
		try
		{
			PRThread thread = ThreadContainer.get();
					
			// Get the page where this setting lives 
			HashStringMap openPage = new HashStringMap();
			openPage.putString( "pxObjClass", aSettingsClass );
			openPage.putString( "pxRuleSetName", aOwningRuleset );
			openPage.putString( "pyOwner", aOwningRuleset );
			openPage.putString( "pyPurpose", aKey );			
			try
			{					
				settingPage = thread.getDatabase().open(openPage,false);
			}
			catch(Throwable e)
			{
				oLog.error("failed to get setting", e);
			}
		}
		catch(Exception e)
		{
		  return null;
		}
		return settingPage;		
	}


	/**
	 * Get the value of the system setting associated with the specified OwningRuleset and Key.
	 * If no such setting exists, returns null.
	 *
	 * @param aOwningRuleset The ruleset that owns this setting.
	 * @param aKey The key for the setting.
	 * @return The string associated with that key. If no such setting, returns null.
	 */
	public String get(String aOwningRuleset, String aKey)
	{
		// Before initialization this returns null without checking its arguments.
		if ( !oInitialized ) return null;
		if (aKey == null || aKey.length() == 0)
		{
			throw new InvalidParameterException(sKeyMessage);
		}
		if (aOwningRuleset == null || aOwningRuleset.length() == 0)
		{
			throw new InvalidParameterException(sORSMessage);
		}
	
		ClipboardPage settingPage = getSettingPage(sRuleSettingsClass,aOwningRuleset,aKey);
		if(settingPage==null)
		{
	  	return null;
		}
		// Rule settings hold one value per production level, so the value is read through the path
		// built at initialization.
		return settingPage.getString(oSettingProperty);
	}

	/**
	 * Get the value of the system setting associated with the specified OwningRuleset and Key.
	 * If no such setting exists, returns null.
	 *
	 * @param aOwningRuleset The ruleset that owns this setting.
	 * @param aKey The key for the setting.
	 * @return The string associated with that key. If no such setting, returns null.
	 */
	public String getDynamic(String aOwningRuleset, String aKey)
	{
		if (aKey == null || aKey.length() == 0)
		{
			throw new InvalidParameterException(sKeyMessage);
		}
		if (aOwningRuleset == null || aOwningRuleset.length() == 0)
		{
			throw new InvalidParameterException(sORSMessage);
		}

		// Data settings keep a single .pySetting value, so this does not depend on initialization.
		ClipboardPage settingPage = getSettingPage(sDataSettingsClass,aOwningRuleset,aKey);
		if(settingPage==null)
		{
	  	return null;
		}
		return settingPage.getString(".pySetting");
	}

	/**
	 * Set the value of the setting in the data table for the specified OwningRuleset and Key.
	 *
	 * @param aOwningRuleset The ruleset that owns this setting.
	 * @param aKey The key for the setting.
	 * @param aValue The value of the setting. This value can be null.
	 * @return <code>true</code> if the data was set, <code>false</code> if unable to do so.
	 *
	 */
	public boolean setDynamic(String aOwningRuleset, String aKey, String aValue)
	{
		if (aKey == null || aKey.length() == 0)
		{
			throw new InvalidParameterException(sKeyMessage);
		}
		if (aOwningRuleset == null || aOwningRuleset.length() == 0)
		{
			throw new InvalidParameterException(sORSMessage);
		}

		String timestamp = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
	
		ClipboardPage settingPage =
			getSettingPage(sDataSettingsClass,aOwningRuleset, aKey);
			
		// Make a new settings page if one did not already exist
		if(settingPage==null)
		{
			settingPage = ClipboardPageFactory.acquire();
			settingPage.putString( "pxObjClass", sDataSettingsClass );
			settingPage.putString( "pyOwner", aOwningRuleset );
			settingPage.putString( "pyPurpose", aKey );
			settingPage.putString( "pyPurpose", aKey );
			settingPage.putString( "pyPurpose", aKey );

			ClipboardPage process = PREnvironment.getNodeContainer().getPage("pxProcess");
			String sSystemName = process.getString("pxSystemName");
			settingPage.putString( "pxCreateDateTime", timestamp );
			settingPage.putString( "pxCreateSystemID", sSystemName );
			settingPage.putString( "pxCreateOperator", "system" );
			settingPage.putString( "pxCreateOpName", "System" );
			settingPage.putString( "pxUpdateSystemID", sSystemName );
			settingPage.putString( "pyLabel", "" );
			settingPage.putString( "pyDescription", "" );
			settingPage.putString( "pyUsage", "" );		
		}
		settingPage.putString( "pxUpdateDateTime", timestamp );
		settingPage.putString( "pxUpdateOperator", "system" );
		settingPage.putString( "pxUpdateOpName", "System" );

		settingPage.putString( ".pySetting", aValue );
	
		// Save the setting page
		PRThread thread = ThreadContainer.get();
		try
		{
			// Only a DatabaseException is turned into false. Other exceptions reach the caller.
			thread.getDatabase().save(settingPage,false, true);
		}
		catch(DatabaseException dbex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Remove the setting associated with OwningRuleset and Key.
	 *
	 * @param aOwningRuleset The ruleset that owns this setting.
	 * @param aKey The key for the setting.
	 * @return <code>true</code> if the data was removed. If the delete operation failed,
	 *         returns <code>false</code>.
	 */
	public boolean remove(String aOwningRuleset, String aKey)
	{
		// Unlike the other methods, this does not check its arguments. Any exception, including
		// one from bad arguments, is returned as false.
		ClipboardPage openPage = ClipboardPageFactory.acquire();
		try
		{
			PRThread thread = ThreadContainer.get();
	
			// Identify the setting to delete
			openPage.putString( "pxObjClass", sDataSettingsClass );
			openPage.putString( "pyOwner", aOwningRuleset );
			openPage.putString( "pyPurpose", aKey );
			
			thread.getDatabase().delete(openPage,false);		
		}
		catch(Exception e)
		{
		  return false;
		}
	 return true;
	}

	static Class systemSettingsClass;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}; // SystemSettings class
