package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.UpdateDependentAppsMetadata;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This interface provides calls that are used by importable itself when the 
 * user is expected to make some decisions about the import to go further.  The
 * import will generally be blocked until the user provides some input.
 *
 */
public interface RuleImportProcess extends ImportProcess{

	/** Current Source Version **/
	public static final String VERSION = ModuleVersion.register("$Id$");
	/**
	 * className selects the inventory type; getCountOfPagesForType sets the valid range of nPage
	 * for getPageForType under the given filter and sort.
	 */
	boolean hasInstancesOfType(String className);
	int getCountOfPagesForType(String className);
	List<Inventory.InventoryInstance> getPageForType(String className, int nPage,  FilterSortConfiguration fsc);
	/**
	 * Returns every instance of the type as a stream instead of one page at a time, using the same
	 * filter and sort configuration.
	 */
	Stream<Inventory.InventoryInstance> getAllForType(String className, FilterSortConfiguration fsc);
	
	/**
	 * Returns information derived about the archive.  This may not be valid for old-format archives or
	 * archives that were not obtained through the studio, so should not be relied upon.
	 * @return
	 */
	ImportableInfo getArchiveInfo();
	
	/**
	 * The options that govern this import, such as merge choices.
	 */
	ImportOptions getOptions();
	
	/**
	 * Returns any rule sets in the import that are not in either the import or the target machine.
	 * @return
	 */
	List<PreRequisiteRSV> getMissingRuleSetPrerequisites();
	/**
	 * Returns any rule sets in the import that are not in either the import or the target machine.
	 * Compares the ABV found on the rulesets on the import machine and the target machine.
	 * @param cpLibrariesInImports
	 * @return
	 */
	List<PreRequisiteRSV> getMissingABVPrerequisites(ClipboardProperty cpLibrariesInImports);
	
	/**
	 * Defines whether post-import JSP compilation should be performed.
	 * @param compileLibraries
	 */
	void setCompileLibraries(boolean compileLibraries);
	
	/**
	 * Returns whether post-import JSP compilation should be performed.
	 * @return
	 */
	boolean getCompileLibraries();
	
	/**
	 * Switches ruleset security for operators to secure mode for the duration of the import.
	 * @throws PRException
	 */
	void setInsecureModeForOperators() throws PRException;
	
	/**
	 * Fills cpList with the data instances brought in by the import.
	 */
	void populateImportedDataInstances(ClipboardProperty cpList);
	/**
	 * Names of Declare Index rules the import found as candidates for optimization.
	 */
	List<String> getRuleDeclareIndexOptimizationCandidates();
	
	/**
	 * A simple toggle hook to turn off post-import column population
	 *
	 */
	void setPerformPostImportColumnPopulation(boolean perform);
	
	/**
	 * From the 'CLASS_CLASSNAME' records in the import are their new intended ancestor classes. We then query the destination machine for the 
	 * classes that exist. If a record for a class exists on both the import and destination machines, we grab the existing ancestor 
	 * class then compare that to the import machine's record of the ancestor class. If they are different then a migration is needed. 
	 * @param performDelta
	 * @return
	 */
	List<ClassMigration> getClassMigrations(boolean performDelta) throws PRException;
	
	/**
	 * Once the final decision to perform an instance migration has been determined during import, you must let the import know.
	 * @param performInstanceMigration
	 */
	void setPerformInstanceMigration(boolean performInstanceMigration);
	

	/**
	 * Sets whether dependent applications are updated by the import.
	 * @param importUpdateDependentApplicationsFlag
	 */
	void setImportUpdateDependentApplicationsFlag(ImportUpdateDependentApplicationsFlag importUpdateDependentApplicationsFlag);
	
	/**
	 * When we import a rule, and it is not new to the importing system,
	 * or there are no conflicts, then UpdateDependentAppsMetadata is set
	 * as MANUAL_TRACING
	 * 
	 * @return
	 */
	Set<UpdateDependentAppsMetadata> getCandidatesForUpdateDependentAppsMetadata();
	
	/**
	 * When we import a rule and there are no conflicts or conflicts are resolved by modifying a rule
	 * then UpdateDependentAppsMetadata is set as MANUAL_TRACING and we track known dependencies.
	 * 
	 * @param candidates
	 */
	void populateUpdateDependentAppsMetadata(Set<UpdateDependentAppsMetadata> candidates);
	
}
