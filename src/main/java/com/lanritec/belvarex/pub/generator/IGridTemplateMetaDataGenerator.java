/*
 * Declares generation of grid template metadata and provides shared String constants. The
 * constants name generated methods, pages and properties used by grid assembly, so generated code
 * and its callers can refer to the same identifiers.
 * IAssemblyStreamSupport.getGridTemplateMetaDataGenerator returns an implementation built from a
 * grid page and its columns page.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  Interface for all grid control template generator's implementation classes.
 */
public interface IGridTemplateMetaDataGenerator
{
    String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    String VERSION = ModuleVersion.register("$Id: IGridTemplateMetaDataGenerator.java 0 2019-10-10 14:59:55Z - $");

    /**
     * The four GRID_*_METHOD_NAME constants are names for methods in generated code, so changing
     * one changes the emitted identifier.
     */
    public final static String GRID_WRAPPER_METHOD_NAME = "gridTemplateInit";
    public final static String GRID_METHOD_NAME = "gridTemplateMain";
    public final static String GRID_BODY_METHOD_NAME = "gridTemplateBody";
    public final static String GRID_PARTIAL_METHOD_NAME = "gridTemplatePartial";
    /**
     * Public constant for clearing personalization
     */
    public final static String GRID_TEMPLATE_DISCARD_PERSONALIZATION = "gridTemplateDiscardPersonalization";

    /**
     * Paired with GRID_TEMPLATE_DISCARD_PERSONALIZATION above as another personalization method
     * name.
     */
    public final static String GRID_TEMPLATE_RESET_PERSONALIZATION = "gridTemplateResetPersonalization";

    public static final String TREEGRID_METHOD_NAME = "treeGridConstructMetadata";

    public static final String GRID_SECTIONS_METHOD_NAME = "generateGridSections";

    public static final String GRID_DT_FOR_PROP_EXTRACT = "pzExtractGridProperties";

    public static final String GRID_CONFIG_PAGE = "temp_gridConfigPage";

    /**
     * A dotted property path rather than a plain name.
     */
    public static final String GRID_PAGE_LIST = "pzGridWrapper.pyPageListProperty";

    public static final String GRID_ROW_PAGE = "gridResultsPage";

    public static final String PX_GRID = "pxGrid";

    public static final String GRID_WRAPPER = "gridWrapper";

    public static final String GRID_TABLE = "gridTable";

    public static final String GRID_ROWOPERATIONS = "rowOperations";

    public static final String GRID_SECTIONSINFO = "gridSectionsInfo";

    public static final String METADATA_PAGE = "metadataPage";

    public static final String GET_GRID_METADATA = "getGridMetaData";

    public static final String GRID_CATEGORIZE_SECTION = "pyGridCategorizeAction";

    /**
     * Interface to add init data to template generation such as JavaScript (Controls.js for example)
     * @param result Location where generated component assigned into component
     */
    void generateTemplateCode(StringBuffer result);

    /**
     * Takes no arguments and returns nothing, so it works on state the implementation already
     * holds.
     */
    void addTypeInfoToMetadata();

    /**
     * Takes the name of a template child method and returns a String body.
     */
    String generateChildrenBody(String TemplateChildMethodName);

    void includeScripts();
}
