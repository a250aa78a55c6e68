package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCacheStrategy;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConclusionTypeConfigImpl implements ConclusionTypeConfig {

	private static final String VERSION = ModuleVersion.register("$Id: ConclusionTypeConfigImpl.java 108247 2014-10-10 09:14:26Z mbrown $");

	/** internal logging */
	private static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);


	/**
	 * Not referenced by the code shown here.
	 */
	private static int MAX_MAP_SIZE = 50000;
	
	private int mAbsoluteMinSize;
	private long mPruneAtAge;
	private int mAbsoluteMaxSize;
	private int highWaterMark = 0;
    private ConclusionCacheStrategy cacheStrategy;
    
    /**
     * Each value is resolved from the type-specific setting, then the default setting, then the
     * metadata.
     */
    public ConclusionTypeConfigImpl(CacheElementMetaData aCacheMetaData){
    	
        mAbsoluteMinSize = this.getAbsoluteMinSize(aCacheMetaData);
        mAbsoluteMaxSize = this.getAbsoluteMaxSize(aCacheMetaData);
        mPruneAtAge = this.getPruneAge(aCacheMetaData);
        cacheStrategy = getStrategy(aCacheMetaData);   
    }

	public int getmAbsoluteMinSize() {
		return mAbsoluteMinSize;
	}
	public void setmAbsoluteMinSize(int mAbsoluteMinSize) {
		this.mAbsoluteMinSize = mAbsoluteMinSize;
	}

	public long getmPruneAtAge() {
		return mPruneAtAge;
	}
	public void setmPruneAtAge(long mPruneAtAge) {
		this.mPruneAtAge = mPruneAtAge;
	}

	public int getmAbsoluteMaxSize() {
		return mAbsoluteMaxSize;
	}	
	public void setmAbsoluteMaxSize(int mAbsoluteMaxSize) {
		this.mAbsoluteMaxSize = mAbsoluteMaxSize;
	}
	public int getHighWaterMark() {
		return highWaterMark;
	}
	public void setHighWaterMark(int highWaterMark) {
		this.highWaterMark = highWaterMark;
	}
    
    public ConclusionCacheStrategy getStrategy(){
        return this.cacheStrategy;
    }
    
	private static ConclusionCacheStrategy getStrategy(CacheElementMetaData aCacheMetaData){
        // Strategy lookup order is type-specific setting, then "conclusioncache/default/strategy",
        // then the metadata's own strategy.
        ConclusionCacheStrategy strategy = getStrategyFromConfigSettings("conclusioncache/"+aCacheMetaData.getTypeName()+"/strategy");
        if (strategy == null){
            strategy = getStrategyFromConfigSettings("conclusioncache/default/strategy");
        }
        if (strategy == null){
            strategy = aCacheMetaData.getStrategy();
        }
        return strategy;
    }
	
	/**
	 * Returns the prune at age that we want to set as the minimum age (in ms). We look for a
	 * prop entry for this specific conclusion type and if not found a prop entry for
	 * all conclusions types and if still not found use the default from the cache metadata.
	 * @param aCacheMetaData
	 * @return pruneAtAge the pruning age that we want to set for a given type of conclusion
	 */
	private long getPruneAge(CacheElementMetaData aCacheMetaData){
		// Prune age is in milliseconds; type-specific setting beats the default setting.
		Long pruneAtAge = getConfigSettingAsLong("conclusioncache/"+aCacheMetaData.getTypeName()+"/pruneatage");
		if( pruneAtAge == null ){
			pruneAtAge = getConfigSettingAsLong("conclusioncache/default/pruneatage");
		}
		if( oLog.isDebugEnabled() ){
			if( pruneAtAge != null ){
				oLog.debug("Setting " + aCacheMetaData.getTypeName() + " minimum prune age to "+ pruneAtAge + " milliseconds");
			}
			else{
				oLog.debug("Leaving " + aCacheMetaData.getTypeName() + " minimum prune age at class default of "+ aCacheMetaData.getPruneAtAge()+ " miliseconds");
			}
		}
		if( pruneAtAge == null ){
			pruneAtAge = aCacheMetaData.getPruneAtAge();
		}
		// Negative or over-int ages are clamped to Integer.MAX_VALUE, e.g. -1 becomes 2147483647
		// ms, about 24.8 days.
		if( pruneAtAge < 0 || pruneAtAge > java.lang.Integer.MAX_VALUE ){
			pruneAtAge = new Long((long)java.lang.Integer.MAX_VALUE);
		}
		return pruneAtAge;
	}
	
	private int getAbsoluteMaxSize(CacheElementMetaData aCacheMetaData) {

		Integer absoluteMaxSize = getConfigSettingAsInteger("conclusioncache/"+aCacheMetaData.getTypeName()+"/maximumsize");

		// If a value for this specific class isn't set, use the default if there is one
		if (absoluteMaxSize == null)
			absoluteMaxSize = getConfigSettingAsInteger("conclusioncache/default/maximumsize");

		// last resort - use the class specific max size set in the source if a max (i.e. overall
		// for any conclusion class) is not set
		if (absoluteMaxSize == null)
			absoluteMaxSize = aCacheMetaData.getAbsoluteMaxSize();

		if (oLog.isDebugEnabled())
			oLog.debug("Setting " + aCacheMetaData.getTypeName() + " maximum cache size to " + absoluteMaxSize + " entries");

		return absoluteMaxSize;
	}

	private int getAbsoluteMinSize(CacheElementMetaData aCacheMetaData) {

		Integer absoluteMinSize = getConfigSettingAsInteger("conclusioncache/"+aCacheMetaData.getTypeName()+"/minimumsize");

		// If a value for this specific class isn't set, use the default if there is one
		if (absoluteMinSize == null)
			absoluteMinSize = getConfigSettingAsInteger("conclusioncache/default/minimumsize");

		// last resort - use the class specific min size set in the source if a min (i.e. overall
		// for any conclusion class) is not set
		if (absoluteMinSize == null)
			absoluteMinSize = aCacheMetaData.getAbsoluteMinSize();


		if (oLog.isDebugEnabled())
			oLog.debug("Setting " + aCacheMetaData.getTypeName() + " minimum cache size to " + absoluteMinSize + " entries");

		return absoluteMinSize;
	}

	private static Integer getConfigSettingAsInteger(String aKey) {

		// First try the passed fully-qualified key
		if (oLog.isDebugEnabled())
			oLog.debug("Reading " + aKey + " from settings file");

		String configSetting = PREngineProvider.getExec().getSettings().getSetting(aKey);

		if (configSetting != null) {
			try {
				// An unparseable value is logged and treated as unset, so lookup falls through to
				// the next source.
				return new Integer(configSetting);
			}
			catch (NumberFormatException nfe) {
				oLog.warn("Exception parsing config setting " + aKey + " as an integer, skipping...", nfe);
				return null;
			}
		}
		else
			return null;

	}
	
	private static Long getConfigSettingAsLong(String aKey){
		// First try the passed fully-qualified key
		if (oLog.isDebugEnabled())
			oLog.debug("Reading " + aKey + " from settings file");

		String configSetting = PREngineProvider.getExec().getSettings().getSetting(aKey);

		if (configSetting != null) {
			try {
				return new Long(configSetting);
			}
			catch (NumberFormatException nfe) {
				oLog.warn("Exception parsing config setting " + aKey + " as a long, skipping...", nfe);
				return null;
			}
		}
		else
			return null;
	}
    
    private static ConclusionCacheStrategy getStrategyFromConfigSettings(String key) {
        
        ConclusionCacheStrategy strategy = null;
        
        String configSetting = PREngineProvider.getExec().getSettings().getSetting(key);
        if (configSetting != null) {
            try{
                // Upper-cased so setting values are case-insensitive, e.g. "lru" maps to the enum
                // constant named LRU if one exists.
                strategy = ConclusionCacheStrategy.valueOf(configSetting.toUpperCase());
            }catch (IllegalArgumentException ex) {
                // Unknown names are logged and ignored, leaving the strategy to the next fallback.
                oLog.infoForced(String.format("Unrecognized value '%1$s' for setting '%2$s'", configSetting, key));
            }
        }
        
        return strategy;
    }

}
