/*
 * Reads database custom properties from a clipboard data page named in a DatabaseConfiguration,
 * and runs DDL updates through an executor. retrieveCustomProperties finds the page through the
 * thread's public API, checks that it exists and chooses the list property from the page's class.
 * It then collects the pyName/pyValue pairs of each entry into a map and fails if the map ends up
 * empty. isCustomInfoToDBConnectionEnabled reports whether a custom-info page is configured, and
 * executeUpdates prepares and then executes the executor chosen for a DDL wrapper and connection.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomPropertiesHelper 
{
	private static final String VERSION = ModuleVersion.register("$Id: CustomPropertiesHelper.java 191442 2016-05-06 13:18:56Z AlexMorgan $");
	
	private static final LogHelper oLog = new LogHelper(CustomPropertiesHelper.class);

	
	/**
	 * Throws DatabaseException when mThread is null, the page cannot be found, the page's class is
	 * neither supported list class, or no entry has a usable key. A successful return therefore
	 * always holds at least one entry.
	 */
	public static Map<String,String> retrieveCustomProperties(DatabaseConfiguration aConfiguration, IPRThread mThread) throws DatabaseException
	{
		
		
		Map<String,String> customProperties = new HashMap<String,String>();
		
		String customInfoPageName = aConfiguration.getCustomInfoDataPage();
		if (mThread != null) 
		{
			ClipboardPage page = mThread.getPublicAPI().findPage(customInfoPageName, true);
			validateDataPageForNonNull(aConfiguration, customInfoPageName, page);
			// getDatapageStructure returns pxResults or pyCustomProperties, so the same loop reads
			// either page layout.
			ClipboardProperty keysPage = page.getProperty(getDatapageStructure(aConfiguration, customInfoPageName, page));
			if (oLog.isDebugEnabled())
			{
				logDebugMessage("started retreiving custom properties from the data page " + customInfoPageName
						+ " which is defined for db " + aConfiguration.getName());
			}
			Iterator currIter = keysPage.iterator();
			while(currIter.hasNext()) 
			{
				ClipboardProperty curr = (ClipboardProperty) currIter.next();
				ClipboardPage currentKeyValue = curr.getPageValue();
				
				String key = currentKeyValue.getString("pyName");
				
			    String value = currentKeyValue.getString("pyValue");
			    // Entries whose key is null, empty or only whitespace are skipped, while values
			    // are stored as found, null included. A repeated key keeps the value of its last
			    // entry.
			    if (key != null && key.trim().length() > 0)
			    {
			    	customProperties.put(key,value);	
			    }			
			}
			// Checked after the loop, so a page whose entries all have blank keys fails the same
			// way as a page with no entries.
			validateCustomPropertiesEmpty(aConfiguration, customProperties, customInfoPageName);
			if (oLog.isDebugEnabled())
			{
				logDebugMessage("Finished retrieving Custom Properties from data page " + customInfoPageName
						+ " which is defined for db " + aConfiguration.getName());
			}
		}
		else 
		{
			throw new DatabaseException("Unable to retrieve custom properties from data page due to PRThread is not available");
		}
		return customProperties;
	}


	private static void validateCustomPropertiesEmpty(DatabaseConfiguration aConfiguration,
			Map<String, String> customProperties, String customInfoPageName) throws DatabaseException 
	{
		if(customProperties.isEmpty())
		{
			String message= " Custom properties are empty in data page "+ customInfoPageName + " which is defined for db " + aConfiguration.getName();
			throw new DatabaseException(message);
		}
	}


	private static void validateDataPageForNonNull(DatabaseConfiguration aConfiguration, String aCustomInfoPageName,
			ClipboardPage aPage) throws DatabaseException 
	{
		if(aPage==null) 
		{
			String message="Unable to retrieve custom properties from data page. Data Page "+ aCustomInfoPageName + " is not availbe which is defined for db " + aConfiguration.getName();
			throw new DatabaseException(message);
		}
	}


	// Returns the name of the list property holding the key/value pages, depending on the data page class
	private static String getDatapageStructure(DatabaseConfiguration aConfiguration, String aCustomInfoPageName,
			ClipboardPage aPage) throws DatabaseException
	{
		ClipboardProperty pxObjClass = aPage.getProperty("pxObjClass");
		// A missing pxObjClass gives null, which matches neither class name and leads to the
		// exception below.
		if("Code-Pega-List".equals(pxObjClass!=null?pxObjClass.getStringValue():null))
			return "pxResults";
		else if("Code-Pega-DBApplicationContext".equals(pxObjClass!=null?pxObjClass.getStringValue():null))
			return "pyCustomProperties";
			
		throw new DatabaseException("Unable to retrieve custom properties from data page. Data Page "+ aCustomInfoPageName + " is not Code-Pega-List");
	}
    
	public static boolean isCustomInfoToDBConnectionEnabled(DatabaseConfiguration aConfiguration)
	{
		String customInfoPageName = aConfiguration.getCustomInfoDataPage();
		// Only null disables the feature; an empty page name counts as configured.
		return customInfoPageName != null ;
	}
	
	public static void executeUpdates(DDLExecutionWrapper aDDLWrapper,DatabaseConnectionImpl aConnection) throws DatabaseException
	{
		Executor executor = ExecutorFactory.getExecutor(aDDLWrapper,aConnection);
		try 
		{
			// prepare runs before execute; an SQLException from either one is wrapped in a
			// DatabaseException that keeps the cause.
			executor.prepare();
			executor.execute();
		}
		catch (SQLException e) 
		{
			throw new DatabaseException(e,"Unable to update Custom Properties in Session ");
		}
	}
	
	private static void logDebugMessage(String message) 
	{
		oLog.debug(message);
	}
}
