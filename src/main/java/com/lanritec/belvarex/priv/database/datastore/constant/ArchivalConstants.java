/*
 * String constants shared by the archival code, grouped by the layer that uses them: class and
 * property names, status values and function names for the data layer; table prefixes, alias
 * prefixes and set operators for building SQL; and file layout, column aliases, activity
 * parameters, search-index field names and search property names for the services. Nothing here is
 * computed, and every constant is a compile-time string that callers combine with their own
 * values. The private constructor leaves the class as a namespace only.
 */
package com.lanritec.belvarex.priv.database.datastore.constant;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ArchivalConstants
{

  public static final String COPYRIGHT = "Copyright (c) 2018  Acme Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ArchivalConstants.java 0 2019-10-10 14:59:42Z - $");
  
  // layer Data
  public static final String            CLASSNAME_ATTACHMENT_ECM          = "Data-WorkAttach-ECM";
  public static final String            CLASSNAME_SOCIALMESSAGE           = "PegaSocial-Message";
  public static final String            CLASSNAME_DATAWORKATTACH          = "Data-WorkAttach";
  public static final String            CLASSNAME_DATA_RETENTION_POLICY   = "Data-Retention-Policy";
  public static final String            CLASSNAME_DATACORR                = "Data-Corr";
  /**
   * The METADATAINFO_ constants that follow sit beside this class name and hold property-name
   * strings, each written with the "py" prefix.
   */
  public static final String            METADATAINFO_CLASSNAME            = "Data-ArchivalMetadata";
  public static final String            METADATAINFO_STATUS               = "pyArchiveStatus";
  public static final String            METADATAINFO_ISPARENT             = "pyIsParent";
  public static final String            METADATAINFO_CLASS                = "pyObjClass";
  public static final String            METADATAINFO_INSKEY               = "pyInsKey";
  public static final String            METADATAINFO_PARENTINSKEY         = "pyParentInsKey";
  public static final String            METADATAINFO_PYCOMMENT            = "pyComment";
  public static final String            METADATAINFO_FILELOCATION         = "pyFileLocation";
  public static final String            METADATAINFO_ROOTLOCATION         = "pyRootLocation";
  public static final String            METADATAINFO_ARCHIVEDATETIME      = "pyArchiveDateTime";
  public static final String            METADATAINFO_SECSTORAGETYPE       = "pySecondaryStorageType";
  public static final String            METADATAINFO_BATCHNAME            = "pyBatchName";
  public static final String            METADATAINFO_CASE_RESOLVEDDATETIME= "pyCaseResolvedDateTime";
  public static final String            METADATAINFO_TABLENAME            = "pyTableName";
  public static final String            METADATAINFO_SCHEMANAME           = "pySchemaName";
  public static final String            METADATAINFO_SEARCHINDEXNAME      = "pySearchIndexName";
  public static final String            METADATAINFO_KEYCOLUMNNAME        = "pyKeyColumnName";
  public static final String            PROPERTYNAME_PYPURPOSE            = "pyPurpose";
  public static final String            PROPERTYVALUEE_PYPOLICY           = "pyPolicy";
  public static final String            PREFIX_CASETYPE                   = "CaseType";
  public static final String            PROPERTYNAME_PXSTORAGETYPE        = "pxStorageType";
  public static final String            FUNCTION_DIFFERENCEINDAYS         = "DifferenceInDays";
  public static final String            FUNCTION_CURRENTDATETIME          = "CurrentDateTime";
  public static final String            PROPERTYNAME_ISENABLED            = "pyPolicyEnabled";
  /**
   * The STATUS_ values are hyphenated or single-word strings; each is spelled exactly as it is
   * written, so any comparison with a stored status must match that spelling.
   */
  public static final String            STATUS_PENDINGARCHIVE             = "Pending-Archive";
  public static final String            STATUS_READYFORARCHIVE            = "Archive-Ready";
  public static final String            STATUS_ARCHIVESHARED              = "Archived-Shared";
  public static final String            STATUS_ARCHIVEEXTERNAL            = "Archived-External";
  public static final String            STATUS_ARCHIVEFAILED              = "Archive-Failed";
  public static final String            STATUS_ARCHIVED                   = "Archived";
  public static final String            STATUS_PENDINGPURGE               = "Pending-Purge";
  public static final String            STATUS_INDEXINGFAILED             = "Indexing-Failed";
  /**
   * Free-text comment whose name pairs it with STATUS_ARCHIVEFAILED.
   */
  public static final String            COMMENT_FOR_ARCHIVEFAILED         = "Archived failed due to unresolved child case(s)";
  
  public static final String            POST                              = "post";

  /**
   * Contains parentheses, so it is a column expression rather than a plain identifier and cannot
   * be used where only a simple name is accepted.
   */
  public static final String            STATUS_COUNT_COLUNM               = "pySummaryCount(1)";

  // layer DB storage
  public static final String BASETABLE_PREFIX                        = "PC0";
  /**
   * Short prefixes; the _ALIASPREFIX ones are meant for aliases, so each is short enough to be
   * combined with a suffix such as a counter and still stay compact.
   */
  public static final String PREFIX                                  = "DA";
  public static final String ARCHIVALTASK_BATCHPREFIX                = "AT";
  public static final String MAINCLASS_ALIASPREFIX                   = "MC";
  public static final String PULSEREPLY_ALIASPREFIX                  = "PRC";
  public static final String HISTORYCLASS_ALIASPREFIX                = "HC";
  /**
   * Plain "UNION", with no surrounding spaces and without ALL; in SQL it removes duplicate rows,
   * and the SPACE constant is needed on each side when it is joined into a query.
   */
  public static final String SETOPERATION                  = "UNION";
  public static final String SPACE = " ";
  
  // layer Services
  public static final String        ARCHIVALTASK_COMMENT_SUCCESS                = "SUCCESS";
  /**
   * Format string with a single %s: String.format with the argument "timeout" yields "Copier
   * failed to archive because of ::timeout".
   */
  public static final String        ARCHIVALTASK_FAILURE_MESSAGE                = "Copier failed to archive because of ::%s";

  /**
   * These values name the storage type and the folder names under which archived files are
   * written, together with the file extension and the field delimiter used inside the files.
   */
  public static final String            SECONDARY_STORAGETYPE             = "S3";
  public static final String            ARCHIVAL_TEMP_FOLDER                   = "DATAARCHTemp";
  public static final String            ARCHIVAL_ROOT_FOLDER                   = "archive";
  public static final String            ARCHIVAL_FOLDER                   = "archivedclasses";
  public static final String            RESOURCE_PATH                     = "pegacloudfilestorage"; 
  public static final String            FILE_FORMAT                       = "csv";
  public static final String            FILE_DELIMETER                    = ","; 
  /**
   * The separator has several characters and mixes symbols, so it is less likely than a single
   * comma to occur inside a column value; "=" joins a name to its value.
   */
  public static final String            DELIMETER_CONCATENATE_COLUMNS     = "&&&&@@@@";
  public static final String            DELIMETER_CONCATENATE_VALUE       = "=";
  public static final String            FUNCTION_CONCATENATE              = "Concatenate";
  /**
   * Lower-case aliases with parent_ or child_ prefixes, so that columns taken from a parent row
   * and from a child row can both appear in one result without clashing.
   */
  public static final String            PARENT_PZINSKEY                       = "parent_pzinskey";
  public static final String            CHILD_PZINSKEY                        = "child_pzinskey";  
  public static final String            CHILD_PYCASEID                        = "child_pycaseid";
  public static final String            CHILD_PYCASE_RESOLVED_DATETIME                        = "child_pycaseresolveddatetime";
  public static final String            CHILD_PYCASENAME                        = "child_pycasename";
  /**
   * CamelCase keys, unlike the lower-case column aliases above, so the two sets are not
   * interchangeable.
   */
  public static final String            PARENTINSKEY                      = "parentInsKey";
  public static final String            INSKEY                            = "insKey";
  public static final String            IMMEDIATEPARENTINSKEY             = "immediateParentInsKey";
  /**
   * Upper-case alias names, distinct in case and spelling from the lower-case child_ aliases
   * above.
   */
  public static final String            CASEID_ALIAS                      = "CASEID_ALIAS";
  public static final String            CASENAME_ALIAS                      = "CASENAME_ALIAS";
  public static final String            CASE_RESOLVEDDATETIME_ALIAS           = "CASE_RESOLVEDDATETIME_ALIAS";

  public static final String            INSCLASS                          = "insClass";
  public static final String            PARENTCLASS                       = "parentClass";
  public static final String            STATUSWORK                        = "statusWork";
  /**
   * Name of the activity to call; the ACTIVITY_PARAMETER_ constants are the parameter names passed
   * to it.
   */
  public static final String            DATABROKER_SERVICE_ACTIVITY            = "pzDataBrokerService";
  public static final String            DATABROKER_SERVICE_ACTIVITY_PARAMETER  = "DataBrokerService";
  public static final String            ACTIVITY_PARAMETER_CLASSNAME           = "className";
  public static final String            ACTIVITY_PARAMETER_COLUMNLIST           = "columnList";
  public static final String            ACTIVITY_PARAMETER_CASESTOBEINDEXED           = "casesToBeIndexed";
  /**
   * Unlike SETOPERATION, this carries its own spaces and ALL, so it can sit directly between two
   * SELECT strings: "SELECT a FROM t" + UNION + "SELECT a FROM u" gives "SELECT a FROM t UNION ALL
   * SELECT a FROM u", keeping duplicate rows.
   */
  public static final String UNION = " UNION ALL ";
  /**
   * Lower-case category tokens; PULSEWITHREPLIES is a separate token of its own, not PULSE joined
   * with REPLY by code.
   */
  public static final String CASES = "cases"; 
  public static final String PULSE = "pulse";
  public static final String REPLY = "reply";
  public static final String PULSEWITHREPLIES = "pulsewithreplies";
  public static final String LINKATTACH = "linkattach";
  public static final String DATAATTACH = "dataattach";
  public static final String DATAEMAIL = "dataemail";
  public static final String PARENTCTEPREFIX = "L0";
  public static final String SOCIALATTACHMENTS = "socialattachments"; 
  public static final String ATTACHMENTREFERENCES = "attachmentreferences"; 

  /**
   * Section names, paired in order with the MATCH_ and UNMATCH_ patterns below.
   */
  public static final String DYNAMIC_TEMPLATES = "dynamic_templates"; 
  public static final String DYNAMIC_MODEL = "models"; 
  public static final String DYNAMIC_OTHERS = "others"; 
  
  /**
   * Patterns ending in "*" match by prefix: "_m_*" covers any name that starts with "_m_", while
   * MATCH_OTHERS matches every name and so also covers the other two patterns.
   */
  public static final String MATCH_MODEL = "_m_*"; 
  public static final String UNMATCH_MODEL = "_u_*"; 
  public static final String MATCH_OTHERS = "*";
  
  /**
   * Field names with a leading underscore, the same prefix style that the patterns above test
   * against.
   */
  public static final String NAME_FIELD = "_instancename";
  public static final String DEFAULT_FIELD = "_content";
  public static final String CLASSGROUP_FIELD = "_classgroup";


  public static final String RAW = "raw";
  
  /**
   * A flag property name paired with the property name that holds the location of the archived
   * file.
   */
  public static final String IS_ARCHIVED = "pyIsArchived";
  public static final String ARCHIVAL_FILE_LOCATION = "pyArchivedFileLocation";
  
  public static final String STEPPAGE = "Embed-ReportContent";
  
  /**
   * Search parameter property names, all with the "py" prefix; SEARCHRESULTS names where the
   * results go rather than an input.
   */
  public static final String SEARCHARCHIVEDONLY = "pySearchArchivedOnly";
  public static final String SEARCHSTRING = "pySearchString";
  public static final String SEARCHTYPE = "pySearchType";
  public static final String SEARCHONPROPERTY = "pySearchOnPropertyName";
  public static final String MAXRECORDS = "pyMaxRecords";
  public static final String FIELDNAME = "pyFieldName";
  public static final String SEARCHRESULTS = "pySearchResults";
  public static final String SEARACHMETHOD = "pySearchMethod";

  /**
   * Prefix for archived search index names, distinct from the "archive" root folder name above.
   */
  public static final String INDEX_PREFIX = "archived";

  
  private ArchivalConstants() {
    // Prevent instantiation of this class
  }

}
