package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.PRException;

import java.io.PrintWriter;

/**
 * <p>Data Dictionary Cache management API.</p>
 * <ul>
 * <li>Property Definition Cache Report</li>
 * <li>Clear Property Definition Cache</li>
 * <li>Conclusion Cache In Memory Report</li>
 * <li>Clear Conclusion Cache In Memory</li>
 * <li>Conclusion Cache In Database Report</li>
 * <li>Clear Conclusion Cache In Database</li>
 * </ul>
 *
 */
public class DictionaryCacheAPI extends ManagementAPIHelper {

	public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software";

	public static final String VERSION = ModuleVersion.register("$Id: DictionaryCacheAPI.java,v 1.6 2006/04/26 21:10:09 asmith Exp $"); 

	private final static LogHelper oLog = new LogHelper(DictionaryCacheAPI.class);

	// report filename constants
	
	private static final String REPORT_FOLDER = "DictionaryCache/";
	private static final String DICTIONARY_CACHE = "DictionaryCache";
	private static final String PROPERTY_DEFINITION_CACHE_REPORT_PREFIX = "DictionaryPropertyInfoReport_";	
	private static final String CONCLUSION_CACHE_IN_MEMORY_REPORT_PREFIX = "DictionaryConclusionMemoryReport_";
	private static final String CONCLUSION_CACHE_IN_DATABASE_REPORT_PREFIX = "DictionaryConclusionDatabaseReport_";
	
    
	private static final String FILE = "File";
	private static final String NUMBER_CLEARED = "NumberCleared";
	private static final String NUMBER_DUMPED = "NumberDumped";

    
	/**
	 * @return Formatted XML string from operation
	 */
	public static String PropertyDefinitionCacheReport() {
		
		int numDefs;
		String urlFilename;
		PrintWriter pw = null;
		
		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);

		// Get report filename
		String filename = REPORT_FOLDER + PROPERTY_DEFINITION_CACHE_REPORT_PREFIX + 
			                              System.currentTimeMillis() + ".csv";
		// Invoke cache method
		try {         
			// The file name carries the current time in milliseconds, so repeated reports do not
			// overwrite each other.
			pw = new PrintWriter(createPRWriter("file://diagnostic:/SystemManagement/" + filename));
			// Now dump the cached property info
			numDefs = com.lanritec.belvarex.data.external.dictionary.DictionaryCache.dumpCachedPropertyDefinitions(pw);
			urlFilename = "?path=/SystemManagement/" + filename;
			appendSimpleElement(sb,"FileURL",urlFilename);
			appendSimpleElement(sb,NUMBER_DUMPED,numDefs);
		} catch (PRException e) {
			String msg = "Exception creating report file for Property Definition Cache Report: " + 
				         "file://diagnostic:/SystemManagement/" + filename;
			processException(sb, msg, DICTIONARY_CACHE);
		} finally {
			// The writer is closed on both success and failure; it stays null if createPRWriter
			// throws.
			if (pw != null) {
				pw.close();
			}
		}
		
		// Finish page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	}   

	/**
	 * @return Formatted XML string from operation
	 */
	public static String ClearPropertyDefinitionCache() {
		
		// Invoke cache method
		int numDefs = com.lanritec.belvarex.data.external.dictionary.DictionaryCache.clearPropertyDefinitions();

		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);
		// The count is taken before the response is built, so the cache is cleared even if
		// building the page fails.
		appendSimpleElement(sb,NUMBER_CLEARED,numDefs);
       
		// Finish and return page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	} 
	
	
	/**
	 * Reports the in-memory conclusion cache to a timestamped CSV file and returns its URL and the
	 * number of entries dumped.
	 */
	public static String ConclusionCacheInMemoryReport() {
        
		String filename;
		String urlFilename;
		int numDefs;
		PrintWriter pw = null;
		
		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);

		// Same timestamp for the stored file and its URL
		long timestamp = System.currentTimeMillis();

		// Fully qualified filename
		filename = "file://diagnostic:/SystemManagement/" + REPORT_FOLDER + 
		           CONCLUSION_CACHE_IN_MEMORY_REPORT_PREFIX + timestamp + ".csv"; 
		
	    // URL of locally stored dump file
		urlFilename = "?path=/SystemManagement/" + 
		              REPORT_FOLDER + CONCLUSION_CACHE_IN_MEMORY_REPORT_PREFIX + 
		              timestamp + ".csv";
		
		// Invoke method
		try {         
			// One timestamp feeds both filename and urlFilename, keeping the returned link
			// pointing at the file just written.
			pw = new PrintWriter(createPRWriter(filename));
			// Now dump the cached conclusize property info from the memory cache
			// into the PrintWriter
			numDefs = com.lanritec.belvarex.data.external.dictionary.DictionaryCache.dumpCachedConclusionsFromMemory(pw);
			appendSimpleElement(sb,"FileURL",urlFilename);
			appendSimpleElement(sb,NUMBER_DUMPED,numDefs);
		} catch (PRException e) {
			String msg = "Exception creating report file for Conclusion Cache In Memory Report: " + 
				         filename;
			// On failure the response holds the error and no FileURL or count.
			processException(sb, msg, DICTIONARY_CACHE);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		
		// Finish page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	}   
  
	/**
	 * Empties the in-memory conclusion cache and reports how many entries were removed.
	 */
	public static String ClearConclusionCacheInMemory() {
	        
		// Invoke method
		int numDefs = com.lanritec.belvarex.data.external.dictionary.DictionaryCache.clearConclusionsFromMemory();

		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);
		appendSimpleElement(sb,NUMBER_CLEARED,numDefs);
	       
		// Finish and return page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	} 

	/**
	 * Same flow as the in-memory report, but dumping conclusions from the database cache.
	 */
	public static String ConclusionCacheInDatabaseReport() {
        
		String filename;
		String urlFilename;
		int numDefs;
		PrintWriter pw = null;
		
		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);

		// Same timestamp for the stored file and its URL
		long timestamp = System.currentTimeMillis();

		// Fully qualified filename
		filename = "file://diagnostic:/SystemManagement/" + REPORT_FOLDER + 
		           CONCLUSION_CACHE_IN_DATABASE_REPORT_PREFIX + timestamp + ".csv"; 
		
	    // URL of locally stored dump file
		urlFilename = "?path=/SystemManagement/" + 
		              REPORT_FOLDER + CONCLUSION_CACHE_IN_DATABASE_REPORT_PREFIX + 
		              timestamp + ".csv";
		
		// Invoke method
		try {         
			// The writer is closed after the dump and again in finally; a second close on
			// PrintWriter has no effect.
			pw = new PrintWriter(createPRWriter(filename));
			// Now dump the cached conclusize property info from the database cache
			// into the PrintWriter
			numDefs = com.lanritec.belvarex.data.external.dictionary.DictionaryCache.dumpCachedConclusionsFromDatabase(pw);
			// Close writer
			pw.close();
			appendSimpleElement(sb,"FileURL",urlFilename);
			appendSimpleElement(sb,NUMBER_DUMPED,numDefs);
		} catch (PRException e) {
			String msg = "Exception creating report file for Conclusion Cache In Database Report: " + 
				         filename;
			processException(sb, msg, DICTIONARY_CACHE);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		
		// Finish page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	}   
  
	/**
	 * Empties the conclusion cache held in the database and reports how many entries were removed.
	 */
	public static String ClearConclusionCacheInDatabase() {
	        
		// Invoke method
		int numDefs = com.lanritec.belvarex.data.external.dictionary.DictionaryCache.clearConclusions();

		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);
		appendSimpleElement(sb,NUMBER_CLEARED,numDefs);
	       
		// Finish and return page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	} 

}
