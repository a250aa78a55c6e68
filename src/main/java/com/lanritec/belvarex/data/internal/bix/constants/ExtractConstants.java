/*
 * Holds string constants for the extract code: setting keys, mostly under a "BIX/" prefix, plus a
 * few plain names, a relative folder name, a default absolute directory, a URI-style resource
 * location and the start of an error message. There is no state and there are no methods, so
 * callers read the static fields directly and must match each value exactly.
 */
package com.lanritec.belvarex.data.internal.bix.constants;

public class ExtractConstants {
    public static final String ON_PEGACLOUD = "onPegaCloud";
    public static final String DEPLOYMENT_TOPOLOGY = "DeploymentTopology";
    public static final String EXPLICIT_INTERNAL_FILTER = "ExplicitInternalFilter";
    public static final String RELATIVE_DESTINATION_PATH_ONCLOUD = "bix";
    public static final String PEGA_RULES = "Pega-RULES";
    /**
     * A URI-style location string, unlike the plain relative and absolute paths around it.
     */
    public static final String RESOURCE_PATH = "file://pegacloudrepository:/";
    public static final String RELATIVE_DESTINATION_PATH = "BIX/relativeDestinationPathOnCloud";
    public static final String SHARED_PATH = "BIX/sharedPath";
    public static final String USE_CUSTOMERS_SFTP = "BIX/useCustomersSFTP";
    public static final String USE_ISOFORMATS_FOR_TIMEOFDAY_XML = "BIX/useISOFormatsInXMLForTimeOfDay";
    public static final String GENERATE_XSD_FORALLPROPERTIES = "BIX/generateXSDForAllProperties";
    public static final String BIX_SELECT_QUERY_TIMEOUT = "BIX/selectQueryTimeout";
    public static final String BIX_SET_DELIMITER_CSV_MANIFEST = "BIX/setCommandLineDelimiterForCSVManifestFile";
    public static final String BIX_IGNORE_CLASSNAME_IN_ZIP_FILE = "BIX/ignoreExtractClassNameInZipFileOnCloud";
    /**
     * Unlike most keys here, this one uses a lowercase "bix/" prefix, so a case-sensitive lookup
     * must use this exact spelling.
     */
    public static final String RETAIN_ORIGINAL_NAME_CSV = "bix/retainOriginalFileNameForCSV";
    /**
     * An absolute directory used as the default location when no shared path is set.
     */
    public static final String DEFAULT_SHARED_PATH_ONCLOUD = "/usr/local/tomcat/work/BIXExtracts";
    /**
     * Ends with ": " so that the offending directory path can be appended directly after it.
     */
    public static final String BIX_FILEPERMISSION_ERROR = "No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: ";
    public static final String ENABLE_DICTIONARYLOOKUP_FOR_CSV = "BIX/enableDictionaryLookUpForCSV";
    public static final String ENABLE_DICTIONARYLOOKUP_FOR_DBEXTRACT = "BIX/enableDictionaryLookUpForDBExtract";
}
