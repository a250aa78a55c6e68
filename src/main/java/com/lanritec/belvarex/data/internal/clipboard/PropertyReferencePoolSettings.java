package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Contains all the configurable settings for PropertyReferencePool
 *
 */
public final class PropertyReferencePoolSettings
{
	private static final String VERSION = ModuleVersion.register( "$Id: $" );

	/*
	 * Max size for the PropertyReferencePool instance
	 */
	public static final int POOL_MAX = 100000;
	
	/*
	 * Indicates whether the PropertyReferencePool is to be enabled
	 */
	public static final boolean ENABLE_POOL = PREngineProvider.getExec().getSettings().getAsBoolean( "cache/propertyreferencepool/enable", true );
	
	/*
	 * Cache type to be used to create caches to save regular and parameterized datapages base property references
	 */
	public static final String CACHE_TYPE_FOR_REGULAR_REFERENCES = PREngineProvider.getExec().getSettings().getSetting( "cache/propertyreferencepool/regularreferences/cachetype", "CONCURRENT_MAP_WITH_PRUNING" );
	/**
	 * Each setting is read once, when this class is first loaded, so a changed value takes effect
	 * only after a restart.
	 */
	public static final String CACHE_TYPE_FOR_PARAMETERIZED_DATA_PAGES_PROPERTY_REFERENCES = PREngineProvider.getExec().getSettings().getSetting( "cache/propertyreferencepool/parameterizeddatapages/cachetype", "SIMPLE_BOUNDED_CACHE" );
	
	/* Cache type to be used for holding property references from automation pages */
	public static final String CACHE_TYPE_FOR_AUTOMATION_PROPERTY_REFERENCES = PREngineProvider.getExec().getSettings().getSetting( "cache/propertyreferencepool/automationpages/cachetype", "BOUNDED_CACHE_WITH_TTL_EXPIRY" );
	
	/*
	 * Defines TTL for regular and parameterized data pages cases, read in seconds
	 */
	public static final int REGULAR_PAGES_TTL = PREngineProvider.getExec().getSettings().getAsInt( "cache/propertyreferencepool/regularreferences/ttl", 12*60*60 );
	
	/**
	 * Read in seconds like the regular TTL; the default 60*60 gives 3600 seconds, one hour,
	 * against 43200 seconds (twelve hours) for regular references.
	 */
	public static final int PARAMETERIZED_DATA_PAGES_TTL = PREngineProvider.getExec().getSettings().getAsInt( "cache/propertyreferencepool/parameterizeddatapages/ttl", 60*60 );
	
	/**
	 * Default of 60 seconds keeps automation page references far shorter-lived than the other two
	 * caches.
	 */
	public static final int AUTOMATION_PAGES_TTL = PREngineProvider.getExec().getSettings().getAsInt( "cache/propertyreferencepool/automationpages/ttl", 60 );
	
	/* 
	 * If set ensures that property references are pruned until we reach softPolicy limit. 
	 * Applicable when custom pruning logic is used
	 */
	public static final boolean PRUNE_TO_SOFT_POLICY = PREngineProvider.getExec().getSettings().getAsBoolean( "collections/mru/prunetosoftpolicy", true );
	
	/*
	 * Boolean telling whether external custom pruning logic is used or default pruning policy used by the respective cache is used
	 * Default value is true, false will always revert to default pruning policy used in cache based on cache type configured
	 */
	public static final boolean USE_CUSTOM_PRUNING_LOGIC = PREngineProvider.getExec().getSettings().getAsBoolean( "cache/propertyreferencepool/usecustompruning", true );
	
	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private PropertyReferencePoolSettings(){
	}
}
