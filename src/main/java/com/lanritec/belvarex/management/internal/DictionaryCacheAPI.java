package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.dictionary.ConclusionSummaryBean;
import com.lanritec.belvarex.pub.context.ThreadContainer;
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
	private static final String CONCLUSION_CACHE_VALIDATION_REPORT_PREFIX = "DictionaryConclusionValidationReport_";
	private static final String CONCLUSION_CACHE_IN_DATABASE_REPORT_PREFIX = "DictionaryConclusionDatabaseReport_";
	
    
	private static final String FILE = "File";
	private static final String NUMBER_CLEARED = "NumberCleared";
	private static final String NUMBER_DUMPED = "NumberDumped";
	private static final String NUMBER_VALIDATED = "NumberValidated";

    
	/**
	 * Reports the cached property definitions (the property info conclusions of the conclusion
	 * cache) to a timestamped CSV file and returns its URL and the number dumped.
	 *
	 * @return Formatted XML string from operation
	 */
	public static String PropertyDefinitionCacheReport() {
		
		long numDefs;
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
			numDefs = PREngineProvider.getExec().getConclusionCache().dumpFromMemory(pw, PropertyInfoConclusion.getType(), 0L);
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
		long numDefs = PREngineProvider.getExec().getConclusionCache().clearFromMemory(PropertyInfoConclusion.getType());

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
		long numDefs;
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
			numDefs = PREngineProvider.getExec().getConclusionCache().dumpCachedConclusionsFromMemory(pw);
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
		long numDefs = PREngineProvider.getExec().getConclusionCache().clearConclusionsFromMemory();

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
		long numDefs;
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
			numDefs = PREngineProvider.getExec().getConclusionCache().dumpCachedConclusionsFromDatabase(pw);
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
		long numDefs = PREngineProvider.getExec().getConclusionCache().clearConclusions();

		// Construct response page
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);
		appendSimpleElement(sb,NUMBER_CLEARED,numDefs);
	       
		// Finish and return page
		finish(sb, DICTIONARY_CACHE);        
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Validates the cached conclusions, writing what it finds to a report file; the caller's
	 * text is handed on unchanged as the clauses that limit which conclusions are checked.
	 */
	public static String ValidateConclusionCache(String aSampleOnly) {

		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);

		long timestamp = System.currentTimeMillis();
		String filename = "file://diagnostic:/SystemManagement/" + REPORT_FOLDER +
		           CONCLUSION_CACHE_VALIDATION_REPORT_PREFIX + timestamp + ".txt";
		String urlFilename = "?path=/SystemManagement/" +
		              REPORT_FOLDER + CONCLUSION_CACHE_VALIDATION_REPORT_PREFIX +
		              timestamp + ".txt";
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(createPRWriter(filename));
			int numChecked = PREngineProvider.getExec().getConclusionCache().validateConclusions(ThreadContainer.get(), aSampleOnly, pw, false);
			appendSimpleElement(sb,"FileURL",urlFilename);
			appendSimpleElement(sb,NUMBER_VALIDATED,numChecked);
		} catch (PRException e) {
			String msg = "Exception creating report file for Conclusion Cache Validation: " +
				         filename;
			processException(sb, msg, DICTIONARY_CACHE);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}

		finish(sb, DICTIONARY_CACHE);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * One element per conclusion type of the cache: its name, id, count, size estimate, prune age,
	 * minimum size and high-water mark.
	 */
	public static String Summary() {

		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, DICTIONARY_CACHE);
		ConclusionSummaryBean[] beans = PREngineProvider.getExec().getConclusionCache().getSummary();
		appendSimpleElement(sb, "TotalCount", PREngineProvider.getExec().getConclusionCache().getTotalCount());
		appendSimpleElement(sb, "TotalSizeEstimate", PREngineProvider.getExec().getConclusionCache().getTotalSizeEstimate());
		for (int i = 0; beans != null && i < beans.length; i++) {
			appendElementStart(sb, "ConclusionType");
			appendSimpleElement(sb, "TypeName", beans[i].getTypeName());
			appendSimpleElement(sb, "TypeID", String.valueOf(beans[i].getTypeId()));
			appendSimpleElement(sb, "Count", String.valueOf(beans[i].getCount()));
			appendSimpleElement(sb, "SizeEstimate", String.valueOf(beans[i].getSizeEstimate()));
			appendSimpleElement(sb, "PruneAtAge", String.valueOf(beans[i].getPruneAtAge()));
			appendSimpleElement(sb, "AbsoluteMinSize", String.valueOf(beans[i].getAbsoluteMinSize()));
			appendSimpleElement(sb, "HighWaterMark", String.valueOf(beans[i].getHighWaterMark()));
			appendElementEnd(sb, "ConclusionType");
		}
		finish(sb, DICTIONARY_CACHE);
		return StringBufferFactory.exchangeForString(sb);
	}

}
