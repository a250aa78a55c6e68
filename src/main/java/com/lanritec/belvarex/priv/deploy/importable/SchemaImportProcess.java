package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;
import java.util.Set;

/**
 * Represents a component which could be imported as part of an archive.
 * This component represents the set schema changes detected in the archive.
 */
public interface SchemaImportProcess extends ImportProcess {

    public static final String VERSION = ModuleVersion.register("$Id: SchemaImportProcess.java 0 2019-10-10 14:59:43Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

    /**
     * Does the archive being imported contain any schema changes?
     *
     * @return true if any schema changes are discovered
     */
    public boolean hasSchemaChanges();

    /**
     * Get the model of inter-dependent schema changes in the import archive.
     *
     * @return GeneratedSchemaChanges describing the schema changes in the archive
     */
    public GeneratedSchemaChanges getSchemaChanges();

    /**
     * Provide a new instance of the schema changes data set, as a result of the
     * previous data set becoming stale due to some user action (for example selecting a
     * view or deselecting a view)
     *
     * @return latest view
     */
    public GeneratedSchemaChanges regenerateSchemaChanges();

    /**
     * Update the schema changes indication, based on the user selecting or
     * deselecting a checkbox to use this particular view.
     *
     * @param instanceKey Instance Key managing this view
     * @param schemaInstanceName The schema name for this view control instance
     * @param selected true if the view is to be created, false if not
     */
    public void setViewSelected(String instanceKey, String schemaInstanceName, boolean selected);

    /**
     * Populate the given property with information about all referenced database tables,
     * and the effects expected to be performed in each.
     *
     * @param schemaTables Property pre-populated with model information only
     */
    public void populatePageWithTableChanges(ClipboardProperty schemaTables);

    /**
     * Populate the given property with information about all referenced database views
     * and control instances, and the type of operation to be performed on each view.
     *
     * @param schemaViews Property pre-populated with model information only
     */
    public void populatePageWithViewChanges(ClipboardProperty schemaViews);

    /**
     * Provides the property optimization information for the import archive
     * @return property optimization information
     */
    public Map<String, Set<String>> getPropertyOptimizationInfo();

    /**
     * Sets a boolean flag that indicates if properties in the import archive
     * need to be optimized as part of the actual import.
     *
     * @param optimize
     */
    public void setOptimizeOnImport(boolean optimize);

    /**
     * Determines if properties in the current import archive are to be
     * optimized during import.
     * @return true if properties are to be optimized during import
     */
    public boolean isOptimizeOnImport();

    /**
     * Queue UAS execution after import if needed
     * @param execUASAfterImport
     */
    public void setQueueUASAfterImport(boolean execUASAfterImport);

    /**
     * is UAS execution queued
     * @return true if UAS execution is queued, false otherwise
     */
    public boolean isQueueUASAfterImport();

    /**
     * does the import archive have core classes included
     * @return true if core classes are included
     */
    public boolean containsCoreClasses();
}
