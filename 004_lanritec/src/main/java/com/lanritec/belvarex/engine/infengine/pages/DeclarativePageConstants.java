package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;

public abstract class DeclarativePageConstants
{

	/**
	 * Upper bound on ruleset-list associations kept for declarative pages, read once from settings
	 * at class load with a default of 9000.
	 */
	public static final int gMaximumRulesetListAssociations = Settings.getAsInt( "DeclarePages/MaximumRulesetListAssociations",  9000 );
	/**
	 * Associations younger than this many minutes are not pruned; the default is 60.
	 */
	public static final int gMinimumPruningAge = Settings.getAsInt( "DeclarePages/MinimumPruningAgeForAssociationsInMinutes", 60 );
	
	// Whether to use the synchronized page classes
	public static final boolean gUseSynchPages = Settings.getAsBoolean( "DeclarePages/UseSynchronizedPages", false );
	
	// Default idle time, in seconds, used when a definition has no timeout
	public static final int gDefaultIdleTimeSeconds = Settings.getAsInt( "DeclarePages/DefaultIdleTimeSeconds", 86400 );
	
	// Memory usage percent limit for declarative page instances
	public static final int gMemoryUsagePercentLimit = Settings.getAsInt( "DeclarePages/MemoryUsagePercentLimit", 5 );
	
	// Switch for the cached declarative page property lookup
	public static final boolean gUseCachedLookup = Settings.getAsBoolean( "DeclarePages/UseCachedLookup", true );

	/**
	 * Delimiter used when building declarative page keys; it is not final, so assigning it changes
	 * every key built afterwards.
	 */
	public static String sKeyDelim = "$";
	public static final String gNameNotFound = "px";
	public static final LogHelper oLog = new LogHelper( DeclarativePageDefinition.class );
	public static final String sDeclPagePrefix = "Declare_";
	public static final int SCOPE_THREAD = 0;
	public static final int SCOPE_NODE = 1;
	public static final int NUM_SCOPES = 2;
	public static boolean gEnabled = Settings.getAsBoolean( "DeclarePages/Enabled", true );
	
	
	/**
	 * Runs once when the class loads, after gEnabled is read, so the message appears once per
	 * node.
	 */
	static
	{
		if (!gEnabled)
		{
			oLog.infoForced("Declarative pages disabled on this node.");
		}		
	}




}
