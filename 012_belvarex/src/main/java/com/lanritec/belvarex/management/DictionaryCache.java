package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>Pega Rules Engine Management Bean.</p>
 * <p>Extends <code>MBeanHelper</code>, and is supported by
 * <code>DictionaryCacheAPI</code>.</p>  
 */
public class DictionaryCache extends MBeanHelper {	

	private final static LogHelper oLog = new LogHelper(DictionaryCache.class);

	public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software";

	public static final String VERSION = ModuleVersion.register("$Id: DictionaryCache.java,v 1.6 2006/05/25 21:45:41 jdoe Exp $"); 

	private static final String MBEANMAJORVERSION = "1";

	private static final String MBEANMINORVERSION = "0";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.DictionaryCacheAPI";

	private static final String MBEANNAME = "DictionaryCache";

	/** Category name */
	private static String Category = "Advanced";

	/**
	 * Get category name
	 */
	public String getCategory() {
		return Category;
	}

	/**
	 * Set category name
	 */
	public void setCategory(String aCategory) {
		// Category is static and shared by all instances of this bean.
		Category = aCategory;
	}

	/**
	 * Get MBean name.
	 */
	public String getName() {
		return MBEANNAME;
	}

	/**
	 * Get MBean major version.
	 */
	public String getMajorVersion() {
		return MBEANMAJORVERSION;
	}

	/**
	 * Get MBean minor version.
	 */
	public String getMinorVersion() {
		return MBEANMINORVERSION;
	}	

	/**
       * Get property definition cache report.
	 * 
	 * @return Formatted XML string from operation
	 */
	public String PropertyDefinitionCacheReport() {
  	
		// Each operation name must match a public static no-argument method on DictionaryCacheAPI,
		// as null type and value lists are passed.
		return invokeOperation(CLASSNAME, "PropertyDefinitionCacheReport", null, null);

	}

	/**
       * Clear property definition cache.
	 * 
	 * @return Formatted XML string from operation
	 */
	public String ClearPropertyDefinitionCache() {
  	
		// Clearing is done by the API; the returned XML carries the count of entries cleared.
		return invokeOperation(CLASSNAME, "ClearPropertyDefinitionCache", null, null);
		
	} 

    /**
       * Get conclusion cache in memory report.
     * 
     * @return Formatted XML string from operation
     */
    public String ConclusionCacheInMemoryReport() {
    	
        return invokeOperation(CLASSNAME, "ConclusionCacheInMemoryReport", null, null);

    }

    /**
       * Clear concusion cache in memory.
     * 
     * @return Formatted XML string from operation
     */
    public String ClearConclusionCacheInMemory() {
    	
        return invokeOperation(CLASSNAME, "ClearConclusionCacheInMemory", null, null);
      
    } 
    
    /**
       * Get conclusion cache in database report.
     * 
     * @return Formatted XML string from operation
     */
    public String ConclusionCacheInDatabaseReport() {
    	
        // The database report writes a file under diagnostic storage and returns its URL and dump
        // count.
        return invokeOperation(CLASSNAME, "ConclusionCacheInDatabaseReport", null, null);

    }

    /**
     * Clear concusion cache in database.
     * 
     * @return Formatted XML string from operation
     */
    public String ClearConclusionCacheInDatabase() {
    	
        // This clears the database conclusion cache through the engine's clearConclusions call.
        return invokeOperation(CLASSNAME, "ClearConclusionCacheInDatabase", null, null);
      
    } 

}
