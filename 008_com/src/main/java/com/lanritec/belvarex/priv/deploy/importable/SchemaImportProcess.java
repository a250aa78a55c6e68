package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;
import java.util.Set;

/**
 * This is to preview the information about what artifacts will be impacted in 
 * source and target machine if this import is successful
 */
public interface SchemaImportProcess extends ImportProcess{

	/** Current Source Version **/
	public static final String VERSION = ModuleVersion.register("$Id$");
	/**
	 * Reports whether the import would change the database schema; the details come from
	 * getSchemaChanges or regenerateSchemaChanges.
	 */
	boolean hasSchemaChanges();
	
	/**
	 * Returns the schema changes that were performed based on the state of the import
	 * and the target machine at the time this interactive process was started.  This 
	 * may have since changed as a restore operation was performed.  To ensure the 
	 * report is correct, call regenerateSchemaChanges.  
	 * @return
	 */
	GeneratedSchemaChanges getSchemaChanges();
	
	/**
	 * Refreshes the schema changes data for this import process based on the state 
	 * of the target machine at the time of this call.
	 * @return
	 */
	GeneratedSchemaChanges regenerateSchemaChanges();
	
	/**
	 * Marks one view on one index as selected or cleared, according to fSelect.
	 */
	void setViewSelected(String viewName, String indexName, boolean fSelect);
	
	/**
	 * Copies the pending table or view changes onto the pages listed in cpChanges.
	 */
	void populatePageWithTableChanges(ClipboardProperty cpChanges);
	void populatePageWithViewChanges(ClipboardProperty cpChanges);
	/**
	 * Maps a name to the set of property names that may be optimized, and toggles whether that
	 * optimization runs during import.
	 */
	Map<String,Set<String>> getPropertyOptimizationInfo();
	void setOptimizeOnImport(boolean isOptimizeOnImport);
	boolean isOptimizeOnImport();
	/**
	 * Sets whether UAS work is queued once the import finishes.
	 */
	void setQueueUASAfterImport(boolean isQueueUASAfterImport);
	boolean isQueueUASAfterImport();
	/**
	 * Reports whether the import holds core classes.
	 */
	boolean containsCoreClasses();
}
