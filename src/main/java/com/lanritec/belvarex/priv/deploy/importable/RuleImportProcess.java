package com.lanritec.belvarex.priv.deploy.importable;

import com.google.common.collect.FluentIterable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;

/**
 * Represents a component which can be imported as part of an archive.
 * This component represents a set of rules (and work objects and...)
 * in which the structure (rulesets and instance types) is retained.
 */
public interface RuleImportProcess extends ImportProcess {

    public static final String VERSION = ModuleVersion.register("$Id: RuleImportProcess.java 0 2019-10-10 14:59:43Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

    /**
     * Does the archive being imported contain any instances of the given type?
     * Should stop after the first instance since it is used to determine which
     * portlets show as part of the import UI wizard.
     * @param pageClass Instance class to check
     * @return true if any instances with this pxObjClass are found; otherwise false.
     */
    public boolean hasInstancesOfType(String pageClass);

    /**
     * Given the instance type (pxObjClass) determine how many pagings there are.
     *
     * @param pageClass Class of instance to check
     * @return Number of pages of output for this instance type
     */
    public int getCountOfPagesForType(String pageClass);

    /**
     * Provide a page of instances for the requested type. This is expected to
     * support one level of filtering (the name contains the value)...
     *
     * @param pageClass Class of the rules
     * @param page Page number
     * @param filterSortConfig Configuration for which page should be shown and what filtering should be done.
     * @return List of the instances to be shown to the user.
     */
    public List<Inventory.InventoryInstance> getPageForType(String pageClass, int page, FilterSortConfiguration filterSortConfig);

    /**
     * Returns every matching instance without paging, unlike getPageForType.
     */
    public FluentIterable<Inventory.InventoryInstance> getAllForType(String pageClass, FilterSortConfiguration filterSortConfig);

    /**
     * Get the archive information
     *
     * @return The archive information
     */
    public ImportableInfo getArchiveInfo();

    public ImportOptions getOptions();

    /**
     * Each entry comes from one "name:version" string; see PreRequisiteRSV.
     */
    public List<PreRequisiteRSV> getMissingRuleSetPrerequisites();

    /**
     * Checks the ABV prerequisites against the given property, which holds Embed-AppMetadata
     * pages.
     */
    public List<PreRequisiteRSV> getMissingABVPrerequisites(ClipboardProperty abvProperties);

    /**
     * RuleImportInspector copies getCompileLibraries into pyCompileLibraries on the step page as
     * "true" or "false".
     */
    public void setCompileLibraries(boolean flag);

    public boolean getCompileLibraries();

    /**
     * All operators will be imported into INSECURE mode. Specifically, any
     * OPERATOR instances currently marked as secured insecure. and all OPERATOR
     * instances in the import archive will be marked as INSECURE.
     *
     * @throws PRException
     */
    void setInsecureModeForOperators() throws PRException;

    /**
     * Prepare a page with all of the information present in the inventory instances,
     * which means this becomes information which has been sent from the server to
     * the client and back again.
     *
     * @param pxResults Page of data INSTANCES to be populated with data; assumed to be cleared already.
     */
    public void populateImportedDataInstances(ClipboardProperty pxResults);

    /**
     * Determine a list of RuleDeclareIndex names which should be considered for optimization
     *
     * @return A list of RuleDeclareIndex names which should be optimized. Returns an empty list if no optimization is recommended.
     */
    public List<String> getRuleDeclareIndexOptimizationCandidates();

    /**
     * Setter used to control whether to update the table columns and its values associated with each rule instance on import
     */
    public void setPerformPostImportColumnPopulation(boolean performPopulation);

    /**
     * Get list of ClassMigration objects
     * @param forPreview boolean flag to indicate whether list is for preview
     * @return List<ClassMigration>
     * @throws PRException
     */
    public List<ClassMigration> getClassMigrations(boolean forPreview) throws PRException;

    /**
     * Set the flag which indicates whether to perform instance migration in the
     * subsequent calls to doImport
     * @param flag boolean value
     */
    public void setPerformInstanceMigration(boolean flag);

}
