package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.PegaSearch;

/**
 * ArchiveValidator checks whether the environment supports archival
 * and whether a class is external.
 */
public class ArchiveValidator {
	
    private static final String VERSION = ModuleVersion.register("$Id:ArchiveValidator.java$");
    public static final LogHelper oLog = new LogHelper("datastoreexecutor.ArchiveValidator");
  
 private PRSessionProviderForModules sessionProvider;
 private PRDataProviderForModules dataProvider;
 private PegaSearch pegaSearchProvider;
	  
    @Inject
    public ArchiveValidator(PRSessionProviderForModules sessionProvider , PRDataProviderForModules dataProvider, PegaSearch pegaSearchProvider)
    {
      this.sessionProvider = sessionProvider;
      this.dataProvider = dataProvider;
      this.pegaSearchProvider = pegaSearchProvider;
    }
    
    /**
     * Validate the system, and determines if we're able to crawl
     */ 
    public boolean skipCaseCrawling() 
    {
    	// Crawling is allowed only when the environment is single tenant, on cloud, on the
    	// supported database type and not using search as a service; any one failing check skips
    	// it.
    	return isMT() || !isOnCloud() || !isDatabaseTypeSupported() || isSearchAsServiceEnabled();
    }

    /**
     * Determines whether the class is an external class; classes without table information are treated as external
     */	
    public boolean isExternalClass(String className) 
    {			
        TableInformation tableInfo = dataProvider.getTableInformation(className);
        // A class with no table information is reported as external.
        if (tableInfo != null) return tableInfo.isExternal();
        else return true;
    }
    
    /**
     * checks whether environment is multitenant
     */
    public boolean isMT() 
    {
    	return sessionProvider.getRequestorUtils().isMultiTenantEnvironment();    	
    }
    
    /**
     * checks whether environment is on cloud
     */
    public boolean isOnCloud()
    {
    	return sessionProvider.isPegaCloud();
    }
    
    /**
     * checks whether database is Postgres (database type 6)
     */
    public boolean isDatabaseTypeSupported()
    {
    	try 
        {
			// Only database type 6 is accepted; every other type, or a failure to read the type,
			// counts as unsupported.
			return dataProvider.getDatabaseType() == 6;
		} 
	    catch (DatabaseException e) 
	    {
	    	oLog.error("Error trying to determine if this environment can support archival (is it running Postgres)", e);
	    	// A lookup failure is logged and treated as unsupported, which makes skipCaseCrawling
	    	// return true instead of propagating the exception.
	    	return false;
		}
    }    
    
    /**
     * checks whether search as a service is enabled
     */
    public boolean isSearchAsServiceEnabled()
    {
    	return pegaSearchProvider.getPegaSearchManager().getSettings().isSearchServiceEnabled();
    }
}
