/*
 * Generates database DDL and DML scripts, source-schema XML snapshots and reversal scripts for a
 * rules schema, a data schema and a customer-data schema. Callers reach it through the public
 * generate methods or through main, which parses flags, opens a JDBC connection, picks a generator
 * (a platform-specific subclass for ZOS) and dispatches on the -a action. Each action builds
 * schema managers from a cached master XML resource, from the live connection or from saved XML
 * files, and asks them for create, drop or update statements filtered by XPath; update statements
 * come from comparing the master against a live manager. Output mode (statement list or script) is
 * state held on a manager, so each pass sets the mode right before asking for statements. Results
 * are written twice: once as one numbered file per statement, with a running counter shared across
 * folders, and once as a combined script per kind using a platform-specific separator.
 */
package com.lanritec.belvarex.data.ddl;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.ddl.SchemaManager.DatabasePlatform;
import com.lanritec.belvarex.util.SchemaGeneratorUtil;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;

/**
 * Instances carry per-run flags, while the logger and setupProperties are static and shared by
 * every instance; each constructor call reloads setupProperties from its own file store.
 */
@SuppressWarnings({"PMD.ExcessiveParameterList", "PMD.TooManyStaticImports", "PMD.SystemPrintln",
                      "PMD.ExcessiveImports", "PMD.TooManyMethods", "PMD.GodClass",
                      "PMD.CollapsibleIfStatements", "PMD.PreserveStackTrace"})
public class SchemaGenerator
{
    // Selects every child of any triggers element; XPATH_OR joins it with the view and routine
    // queries to pick the objects the reverse action drops and re-creates.
    private static final String PEGA_TRIGGERS_ALL = "//pega:triggers/*";
    // Matches triggers whose enclosing table lists "data" as one of its comma-separated schematype
    // tokens; tokenize is an XPath 2.0 function, so this filter needs an XPath 2.0 engine. For
    // example schematype="rules,data" matches, while schematype="customerdata" does not, because
    // tokens are compared whole.
    private static final String PEGA_TRIGGER_SCHEMATYPE_DATA =
            "//pega:trigger[tokenize(ancestor::pega:table/@schematype, ',')[.='data']]";
    // Same token match as the data trigger query, but for the customerdata token, used when
    // dropping master triggers from the customer-data schema.
    private static final String PEGA_TRIGGER_SCHEMATYPE_CUSTOMERDATA =
            "//pega:trigger[tokenize(ancestor::pega:table/@schematype, ',')[.='customerdata']]";
    // XPath union operator used to join several queries into one filter expression, e.g. views |
    // triggers | routines.
    private static final String XPATH_OR = "|";
    // Children of routine groups that carry no filter attribute; getDropSQLFromMaster combines it
    // with the schema-type filter to pick master routines for the drop script.
    private static final String PEGA_ROUTINE_GROUP_FILTER_NON_UDF = "//pega:routineGroup[not(@filter)]/*";
    // Children of every routine group except the three stream-reading groups named here; group
    // names are lower-cased before comparison, so the exclusion holds whatever case the XML uses.
    private static final String PEGA_ROUTINE_GROUP_IGNORE_UDF =
            "//pega:routineGroup[not(lower-case(@name)='pr_read_decimal_from_stream')"
                    + " and not(lower-case(@name)='pr_read_from_stream')"
                    + " and not(lower-case(@name)='pr_read_int_from_stream')]/*";
    // Every child of any view group, i.e. all views in the loaded schema XML.
    private static final String PEGA_VIEW_GROUP = "//pega:viewGroup/*";

    // Keys as they appear in the map built by processCmdArgs, which keeps the leading dash of each
    // flag.
    private static final String ARG_DATASCHEMA = "-dataschema";
    private static final String ARG_CUSTOMERDATASCHEMA = "-customerdataschema";
    private static final String ARG_ZOS_PROPFILE = "-zosPropFile";
    private static final String ARG_ZOS_PROPSTRING = "-zosPropString";

    // Entity names handed to setEntityValue on each schema manager built here; the *_QUAL entries
    // receive the bare schema name and the *_TBL_QUAL entries the name with a trailing dot, e.g.
    // DATA becomes "DATA." so it can prefix table names.
    protected static final String ENTITY_SCHEMA_CUSTOMERDATA_QUAL = "customer_data_schema_qual";
    protected static final String ENTITY_SCHEMA_CUSTOMERDATA_TBL_QUAL = "customer_data_schema_tbl_qual";
    protected static final String ENTITY_SCHEMA_DATA_QUAL = "data_schema_qual";
    protected static final String ENTITY_SCHEMA_DATA_TBL_QUAL = "data_schema_tbl_qual";
    protected static final String ENTITY_SCHEMA_RULE_QUAL = "rules_schema_qual";
    protected static final String ENTITY_SCHEMA_RULE_TBL_QUAL = "rules_schema_tbl_qual";

    private static final String ZOS_MISSING_PROPS_MESSAGE = "";

    // Source XML file names written by the source action and read by the clone action, one per
    // schema type; getSourceFileName and getSourceXMLFileName both map a SchemaType to these.
    static final String BELVAREX_SOURCE = "belvarex-source.xml";
    static final String PEGADATA_SOURCE = "pegadata-source.xml";
    static final String CUSTOMERDATA_SOURCE = "customerdata-source.xml";

    // Appended to the -o output directory to form the file store base, three directory levels
    // above the output folder.
    private static final String BACKTRACK_TO_BASEDIR_PATH = "/../../../";

    private static final String VERSION = "$Id: SchemaGenerator.java 188603 2016-04-20 21:25:46Z jdoe $"; //$NON-NLS-1$

    /* Logger for the SchemaGenerator */
    protected static Logger oLog = Logger.getLogger(SchemaGenerator.class.getSimpleName());

    /* instance varaible used for multitenant install */
    private final boolean bMultitenantMode;

    /* instance varaible used for runInTransaction mode */
    private boolean bZeroDownTime = false;

    /* if set, then use statements for drops file */
    private boolean bPrintDropsAsStatements = false;
    /* created from belvarex-master.xml */
    protected SchemaManager schemaMngrFromXML = null;

    // Supplies the setup properties at construction and receives printXML, printStatements and
    // printScript calls for source and clone output; the install, upgrade and drop paths write
    // directly with java.io instead.
    private SchemaGeneratorFileStore mFileStore = null;

    // Set from the -supressTruncate flag in main; generateUpgradeDDL ORs it with onlyData before
    // passing the result to the master manager.
    private boolean supressTruncate = false;

    /* common setup database properties for all instances of SchemaGenerator. */
    protected static Properties setupProperties = null;

    /**
     * File store for schema artifacts. Must be set before any artifacts
     * can be browsed or imported; also needed for export.
     *
     * @param fileStore
     */
    public SchemaGenerator(SchemaGeneratorFileStore fileStore, boolean aMultitenantMode)
    {
        // Reassigning the static field replaces whatever an earlier instance loaded, so every
        // SchemaManager built afterwards by any instance, including through the static
        // getCustomSchemaManager, uses this store's properties.
        mFileStore = fileStore;
        bMultitenantMode = aMultitenantMode;
        setupProperties = mFileStore.loadSetupDatabaseProperties();
    }

    public SchemaGenerator(SchemaGeneratorFileStore fileStore)
    {
        // Defaults to single-tenant mode.
        this(fileStore, false);
    }

    private boolean isMultitenantMode()
    {
        return bMultitenantMode;
    }

    // Only consulted in generateUpgradeDDL, and there it takes effect only when onlyData is also
    // true.
    private boolean isZeroDownTime()
    {
        return bZeroDownTime;
    }

    public void setZeroDownTime(boolean zeroDownTime)
    {
        this.bZeroDownTime = zeroDownTime;
    }

    // Schema categories; toString returns the lower-case label, which is the string passed to
    // GetSchemaTypeFilter, used as keys in managerTypeMap and stored in the getSchemaToTypesMap
    // lists.
    public enum SchemaType
    {
        RULES("rules"), DATA("data"), CUSTOMERDATA("customerdata");
        private final String type;

        SchemaType(String type)
        {
            this.type = type;
        }

        public String toString()
        {
            return this.type;
        }
    };

    // Case in which a database stores unquoted identifiers; getCaseSchemeForDB picks it from
    // DatabaseMetaData and isMultiTenantEnvironment folds names to it before metadata lookups.
    public enum IdentifierCase
    {
        MIXED, UPPER, LOWER
    };

    /**
     * Creates the master schema manager that represents belvarex-master.xml.
     *
     * @param aDBPlatform
     *            The platform to create the schemaManager for.
     * @return The master schema manager.
     * @throws Exception
     */
    public SchemaManager getMasterSchemaManager(final SchemaManager.DatabasePlatform aDBPlatform,
                                                String rulesSchema, String dataSchema, String customerDataSchema) throws Exception
    {
        // Logs the resolved resource URL, which is null when the resource is not on the classpath;
        // in that case the openStream call below throws NullPointerException.
        oLog.log(Level.INFO, "URL: " + getClass().getResource("/schema/belvarex-master.xml"));
        // The master manager is built once per instance; later calls return the cached one
        // unchanged, so the platform and schema names from the first call stay in effect for the
        // life of this generator.
        if (schemaMngrFromXML == null)
        {
            try (InputStream in = getClass().getResource("/schema/belvarex-master.xml").openStream())
            {
                schemaMngrFromXML = new SchemaManager(in, aDBPlatform, setupProperties);
                // Table qualifiers get a trailing dot, e.g. customer schema CUST gives "CUST.",
                // while the plain qualifiers hold the bare name.
                schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_DATA_QUAL, dataSchema);
                schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_TBL_QUAL,
                                                 customerDataSchema + ".");
                schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_QUAL, customerDataSchema);
                schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_DATA_TBL_QUAL, dataSchema + ".");
                schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_RULE_QUAL, rulesSchema);
                schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_RULE_TBL_QUAL, rulesSchema + ".");
            }
        }
        return schemaMngrFromXML;
    }

    /**
     * Create a SchemaManager of the source schema from the source XML file of the given schema type.
     *
     * @param aDBPlatform
     * @param aRulesSchema
     * @param aDataSchema
     * @param aCustomerDataSchema
     * @param aSchemaType
     * @param aNextTblNum
     * @param aNextLobNum
     * @return SchemaManager based on the source schema XML file, or null if the file does not exist
     * @throws Exception
     */
    public SchemaManager getSourceSchemaManager(final SchemaManager.DatabasePlatform aDBPlatform,
                                                String aRulesSchema, String aDataSchema, String aCustomerDataSchema, SchemaType aSchemaType, int aNextTblNum,
                                                int aNextLobNum) throws Exception
    {
        // Returns null when the file store yields no file for this type or the file is absent;
        // generateCloneDDL treats null as "skip" for data and customer data but as fatal for
        // rules.
        File sourceFile = mFileStore.getSourceXML(getSourceXMLFileName(aSchemaType));
        if (sourceFile != null && sourceFile.exists())
        {
            try (InputStream in = new FileInputStream(sourceFile))
            {
                oLog.log(Level.INFO, "URL: " + in.getClass().getResource(sourceFile.getName()));
                SchemaManager schemaFromXML = new SchemaManager(in, aDBPlatform, setupProperties);
                schemaFromXML.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_QUAL, aCustomerDataSchema);
                schemaFromXML.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_TBL_QUAL, aCustomerDataSchema + ".");
                schemaFromXML.setEntityValue(ENTITY_SCHEMA_DATA_QUAL, aDataSchema);
                schemaFromXML.setEntityValue(ENTITY_SCHEMA_DATA_TBL_QUAL, aDataSchema + ".");
                schemaFromXML.setEntityValue(ENTITY_SCHEMA_RULE_QUAL, aRulesSchema);
                schemaFromXML.setEntityValue(ENTITY_SCHEMA_RULE_TBL_QUAL, aRulesSchema + ".");
                return schemaFromXML;
            }
        }
        return null;
    }

    public SchemaManager getSchemaManagerFromConnection(Connection c, String rulesSchema, String dataSchema,
            String customerDataSchema, SchemaType type) throws Exception
    {
        return getSchemaManagerFromConnection(c, rulesSchema, dataSchema, customerDataSchema, type, null);
    }

    public SchemaManager getSchemaManagerFromConnection(Connection c, String rulesSchema, String dataSchema,
            String customerDataSchema, SchemaType type, List<String> tables) throws Exception
    {
        // Chooses which live schema to read: rules by default, or the data or customer-data schema
        // for those types.
        String schemaToUse = rulesSchema;
        if (type == SchemaType.DATA)
        {
            schemaToUse = dataSchema;
        }
        else if (type == SchemaType.CUSTOMERDATA)
        {
            schemaToUse = customerDataSchema;
        }
        // When the rules and data schema names match ignoring case, the reader gets the
        // single-schema label instead of the type label, e.g. rules APP and data app give
        // SCHEMA_TYPE_SINGLE for every requested type.
        String schemaTypeLabel = rulesSchema.equalsIgnoreCase(dataSchema) ? SchemaManager.SCHEMA_TYPE_SINGLE : type.toString();
        // tables is passed to the SchemaManager constructor as given; the five-argument overload
        // passes null and writeSourceXML passes the migrate lists.
        SchemaManager schemaFromDB = new SchemaManager(schemaToUse, c, tables, schemaTypeLabel, setupProperties);
        schemaFromDB.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_QUAL, customerDataSchema);
        schemaFromDB.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_TBL_QUAL, customerDataSchema + ".");
        schemaFromDB.setEntityValue(ENTITY_SCHEMA_DATA_QUAL, dataSchema);
        schemaFromDB.setEntityValue(ENTITY_SCHEMA_DATA_TBL_QUAL, dataSchema + ".");
        schemaFromDB.setEntityValue(ENTITY_SCHEMA_RULE_QUAL, rulesSchema);
        schemaFromDB.setEntityValue(ENTITY_SCHEMA_RULE_TBL_QUAL, rulesSchema + ".");

        return schemaFromDB;
    }

    /**
     * Set or reset drops file format to use statements. Default is set to commands.
     *
     * @param statements
     */
    public void setPrintDropsAsStatements(boolean statements)
    {
        // Read by generateInstallDDL, generateCloneDDL and generateDropDDL; main sets it when the
        // -q key is present in the parsed arguments.
        bPrintDropsAsStatements = statements;
    }

    /**
     * Hook for platform-specific cleanup; does nothing by default.
     *
     * @throws SQLException
     *             Thrown an error occurs.
     */
    public void cleanup() throws SQLException
    {
    }

    /*
     * * * * * *
     *
     * INSTALL : Generation of all DDL's for installation of Pega Rules DB schema objects. This is generated in
     * batchscripts format and in statements format.
     *
     * * * * * *
     */

    public List<String> generateDDLForSchema(String db, String rulesSchema, String dataSchema,
            String customerDataSchema, String schemaType) throws Exception
    {
        // No output mode is set here, so the cached master manager keeps whatever mode an earlier
        // call left it in.
        DatabasePlatform platform = getDBPlatform(db);
        SchemaManager manager = getMasterSchemaManager(platform, rulesSchema, dataSchema, customerDataSchema);
        manager.setMultiTenantInstall(isMultitenantMode());
        // The raw type string goes straight into the schema-type filter, e.g. "data" limits output
        // to objects of that type.
        return manager.getCreateDDL(platform, rulesSchema, new XPathFilter[]
        { XPathFilter.GetSchemaTypeFilter(schemaType) });

    }

    /**
     * Generate all the install DDL's for given database platform
     *
     * @param aDBTypeString
     *            The human-readable type of DB Platform
     * @param aOutputFilePath
     *            The output file path
     * @param aDBSchema
     *            The Rules schema
     * @param aDBDataSchema
     *            The Data schema. Defaults to the Rules schema if empty.
     * @param aDBCustomerDataSchema
     *            The CustomerData schema. Defaults to the Data schema if empty.
     * @throws Exception
     */
    @SuppressWarnings({ "PMD.NcssMethodCount" })
    public void generateInstallDDL(String aDBTypeString, String aOutputFilePath, String aDBSchema,
            String aDBDataSchema, String aDBCustomerDataSchema) throws Exception
    {

        // Passes an empty property-file argument; this class does not read it.
        generateInstallDDL(getDBPlatform(aDBTypeString), aOutputFilePath, "", aDBSchema, aDBDataSchema,
                aDBCustomerDataSchema);
    }

    /**
     *
     * @param aDBPlatform
     * @param aOutputFilePath
     * @param aPropFile
     *            The property file path (for ZOS only)
     * @param aSchema
     *            The Rules schema
     * @param aDBDataSchema
     *            The Data schema. Defaults to the Rules schema if empty.
     * @param aDBCustomerDataSchema
     *            The CustomerData schema. Defaults to the Data schema if empty.
     * @throws Exception
     */

    public void generateInstallDDL(SchemaManager.DatabasePlatform aDBPlatform, String aOutputFilePath,
            String aPropFile, String aSchema, String aDBDataSchema, String aDBCustomerDataSchema)
            throws Exception
    {
        // The rules schema is required; the data schema defaults to it and the customer-data
        // schema defaults to the resolved data schema, e.g. (R, "", null) resolves to R, R, R.
        if (Strings.isNullOrEmpty(aSchema))
        {
            throw new IllegalStateException("Schema name not provided");
        }

        String dbDataSchema = aDBDataSchema;
        if (Strings.isNullOrEmpty(dbDataSchema))
        {
            dbDataSchema = aSchema;
        }

        String dbCustomerDataSchema = aDBCustomerDataSchema;
        if (Strings.isNullOrEmpty(dbCustomerDataSchema))
        {
            dbCustomerDataSchema = dbDataSchema;
        }

        SchemaManager masterSchema = getMasterSchemaManager(aDBPlatform, aSchema, dbDataSchema,
                dbCustomerDataSchema);
        // Multitenant mode is only switched on here, never off, on a manager that is cached for
        // this instance.
        if (isMultitenantMode())
        {
            masterSchema.setMultiTenantInstall(true);
        }

        // Groups types by schema name so each schema is processed once with all its types in one
        // filter, e.g. rules R, data D, customer D gives {D=[data, customerdata], R=[rules]}, data
        // schema first.
        Map<String, List<String>> schemaToTypesMap = getSchemaToTypesMap(aSchema, dbDataSchema,
                dbCustomerDataSchema);

        // One bucket per output artifact; each loop below fills exactly one bucket, and the drop
        // statement bucket stays empty unless drops are requested as statements.
        List<String> createStmtDDL = new LinkedList<>();
        List<String> createScriptDDL = new LinkedList<>();
        List<String> dropScriptDDL = new LinkedList<>();
        List<String> createUdfStmtDDL = new LinkedList<>();
        List<String> udfDropScriptDDL = new LinkedList<>();
        List<String> udfCreateScriptDDL = new LinkedList<>();
        List<String> dropStmtDDL = new LinkedList<>();

        // Generate CreateDDL statements artifacts
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
        // Non-UDF objects in list mode: InverseFilter excludes UDF rendering while the type filter
        // limits output to the types mapped to this schema.
        for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
        {
            createStmtDDL.addAll(masterSchema.getCreateDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
            { XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
              XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
        }

        // Generate CreateSQl Script Files
        masterSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        // The mode must be reset before each pass because it is state on the cached manager and
        // changes the form getCreateDDL returns.
        for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
        {
            createScriptDDL.addAll(masterSchema.getCreateDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
            { XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
              XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
        }

        // Generate DropSQl Script Files
        masterSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        // Drop scripts use the same pair of filters as the create passes, so they cover exactly
        // the created non-UDF objects.
        for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
        {
            dropScriptDDL.addAll(masterSchema.getDropDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
            { XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
              XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
        }

        // Optionally generate DropSQl statement files
        if (bPrintDropsAsStatements)
        {
            // List mode is needed here because the preceding pass left the manager in script mode.
            masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
            for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
            {
                dropStmtDDL.addAll(masterSchema.getDropDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
                { XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
                  XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
            }
        }

        // Generate CreateUdf Statement Files
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
        // UDF passes use RENDER_USER_DEFINED_FUNCTIONS directly instead of its inverse, so UDF
        // objects go to their own statement folder and scripts.
        for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
        {
            createUdfStmtDDL.addAll(masterSchema.getCreateDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
            { XPathFilter.RENDER_USER_DEFINED_FUNCTIONS, XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
        }

        // Generate DropUdf Script Files
        masterSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
        {
            udfDropScriptDDL.addAll(masterSchema.getDropDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
            { XPathFilter.RENDER_USER_DEFINED_FUNCTIONS, XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
        }

        // Generate CreateUdf Script Files
        masterSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
        {
            udfCreateScriptDDL.addAll(masterSchema.getCreateDDL(aDBPlatform, entry.getKey(), new XPathFilter[]
            { XPathFilter.RENDER_USER_DEFINED_FUNCTIONS, XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
        }


        // Output location; create if nonexisting...
        File ddlFilePath = new File(aOutputFilePath + File.separator + "install" + File.separator);
        // The mkdirs result is ignored; if a folder cannot be created the writers below throw
        // FileNotFoundException.
        ddlFilePath.mkdirs();

        File stmtFilePath = new File(aOutputFilePath + File.separator + "install" + File.separator + "statements");
        stmtFilePath.mkdirs();

        File udfStmtFilePath = new File(aOutputFilePath + File.separator + "install" + File.separator
                + "udfstatements");
        udfStmtFilePath.mkdirs();

        // Names start with a separator because they are concatenated straight onto directory
        // paths, e.g. separator + platform + "_udf".
        String ddlFileName = File.separator + aDBPlatform;
        String dropFileName = File.separator + "drop_" + aDBPlatform;
        String udfFileName = File.separator + aDBPlatform + "_udf";
        String udfDropFileName = File.separator + "drop_udf_" + aDBPlatform;
        String udfCreateFileName = File.separator + "create_udf_" + aDBPlatform;

        oLog.log(Level.INFO, "ddlFilePath: " + ddlFilePath.getCanonicalPath());
        oLog.log(Level.INFO, "stmtFilePath: " + stmtFilePath.getCanonicalPath());
        oLog.log(Level.INFO, "udfStmtFilePath: " + udfStmtFilePath.getCanonicalPath());

        // The counter starts at 10 and steps by 10; threading it through each printStatements call
        // keeps numbers unique across the statements, udfstatements and dropstatements folders,
        // e.g. three creates use 00010 to 00030 and the first UDF file gets 00040.
        int lineCount = 10;
        lineCount = printStatements(createStmtDDL, stmtFilePath, lineCount, ddlFileName);
        lineCount = printStatements(createUdfStmtDDL, udfStmtFilePath, lineCount, udfFileName);

        // print drop statement files only when required
        if (dropStmtDDL != null)
        {
            File dropStmtFilePath = new File(aOutputFilePath + File.separator + "install" + File.separator
                    + "dropstatements");
            dropStmtFilePath.mkdirs();
            lineCount = printStatements(dropStmtDDL, dropStmtFilePath, lineCount, dropFileName);
        }

        // All four combined scripts land in the install folder and are overwritten on each run,
        // since append is false.
        printScript(createScriptDDL, ddlFilePath, ddlFileName, aDBPlatform);
        printScript(dropScriptDDL, ddlFilePath, dropFileName, aDBPlatform);
        printScript(udfDropScriptDDL, ddlFilePath, udfDropFileName, aDBPlatform);
        printScript(udfCreateScriptDDL, ddlFilePath, udfCreateFileName, aDBPlatform);
    }

    public void generateUpgradeDDL(String aDBPlatform, String aOutputFilePath, String aDBProperties, String aSchema, String aDataSchema,
            String aCustomerDataSchema, String aDriverPath, String aDriverClass, String aUrl,
            String aUsername, String aPassword)
    {
        // Logs the connection details with the password masked.
        oLog.info(aDriverPath + "," + aDriverClass + "," + aUrl + "," + aDBProperties + "," + aUsername + ",****");
        // The connection is closed by try-with-resources; any exception is logged and rethrown as
        // IllegalStateException, so callers see one unchecked type.
        try (Connection connection = getDBConnection(aDriverPath, aDriverClass, aUrl, aDBProperties, aUsername, aPassword))
        {
            if (connection != null)
            {
                generateUpgradeDDL(getDBPlatform(aDBPlatform), aOutputFilePath, aSchema, aDataSchema,
                        aCustomerDataSchema, connection);
            }
        }
        catch (Exception ex)
        {
            oLog.log(Level.SEVERE, "Error generating upgrade ddl for " + aDBPlatform + ", " + aSchema, ex);
            throw new IllegalStateException("Error generating upgrade ddl for " + aDBPlatform + ", " + aSchema, ex);
        }
    }

    /**
     * Generate all ugprade ddl for an existing db.
     *
     * @param aDBPlatform The platform to generate ddl for.
     * @param aOutputFilePath The directory to save the ddl
     * @param aSchema The rules schema (always required)
     * @param aDataSchema The data schema name. Defaults to the rules schema if empty.
     * @param aCustomerDataSchema The customer data schema name. Defaults to the data schema if empty.
     * @param aConnection The database connection, used to read the existing database structures.
     * @return The next statement file counter.
     *
     * @throws Exception
     */
    public int generateUpgradeDDL(SchemaManager.DatabasePlatform aDBPlatform, String aOutputFilePath,
            String aSchema, String aDataSchema, String aCustomerDataSchema, Connection aConnection) throws Exception
    {
        // Delegates with onlyData false, so objects of all three schema types are compared.
        return generateUpgradeDDL(aDBPlatform, aOutputFilePath, aSchema, aDataSchema, aCustomerDataSchema, aConnection, false);
    }

    public void saveCurrentSchemaState(String databaseID, String aDataSchema, Connection aConnection)
            throws Exception
    {
        // Reads the live data schema without a table list; the database ID stamped on it is what
        // validateSchemaFile later compares against getUniqueName(url, dataSchema).
        SchemaManager scm = new SchemaManager(aDataSchema, aConnection, null, SchemaType.DATA.toString(),
                setupProperties);
        scm.setDatabaseID(databaseID);
        String currentSchemaState = scm.toString();

        // The timestamp keeps successive snapshots apart, giving names of the form
        // Reverse_yyyy-MM-dd_HH-mm-ss.xml; the Reverse_ prefix is what searchReversalSchemaFile
        // filters on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String sDate = sdf.format(new Date());
        String fileName = "Reverse_" + sDate + ".xml";
        // The path is relative to the working directory and the logs folder is not created here,
        // so a missing folder makes the PrintWriter throw FileNotFoundException.
        File schemaStateFile = new File("." + File.separator + "logs" + File.separator + fileName);
        try (PrintWriter pw = new PrintWriter(schemaStateFile))
        {
            pw.print(currentSchemaState);
        }
        oLog.log(Level.INFO, "Cuurent state of schema " + aDataSchema + " saved to "
                + schemaStateFile.getAbsolutePath());
    }

    /**
     * Generate all ugprade ddl for an existing db.
     *
     * @param aDBPlatform The platform to generate ddl for.
     * @param aOutputFilePath The directory to save the ddl
     * @param aSchema The rules schema (always required)
     * @param aDataSchema The data schema name. Defaults to the rules schema if empty.
     * @param aCustomerDataSchema The customer data schema name. Defaults to the data schema if empty.
     * @param aConnection The database connection, used to read the existing database structures.
     * @return The next statement file counter.
     * @throws Exception
     */
    @SuppressWarnings({ "PMD.NcssMethodCount", "PMD.NPathComplexity" })
    public int generateUpgradeDDL(final SchemaManager.DatabasePlatform aDBPlatform, String aOutputFilePath,
            String aSchema, String aDataSchema, String aCustomerDataSchema, Connection aConnection, boolean onlyData)
            throws Exception
    {
        oLog.log(Level.INFO, "Schema: " + aSchema);
        String dataSchema = aDataSchema;
        String customerDataSchema = aCustomerDataSchema;
        // Same defaulting as install: data falls back to rules, customer data to the resolved data
        // schema.
        if (Strings.isNullOrEmpty(aSchema))
        {
            throw new IllegalStateException("Schema name not provided");
        }
        if (Strings.isNullOrEmpty(dataSchema))
        {
            dataSchema = aSchema;
        }
        if (Strings.isNullOrEmpty(customerDataSchema))
        {
            customerDataSchema = dataSchema;
        }
        SchemaManager masterSchema = getMasterSchemaManager(aDBPlatform, aSchema, dataSchema, customerDataSchema);

        // Make sure we don't cause ID's to get embedded
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
        // Truncation is suppressed for data-only runs or when -supressTruncate was given.
        masterSchema.setSuppressTruncate(onlyData | this.supressTruncate);

        // Three live readers, one per type, all reading through the same connection; each is
        // logged as XML before comparison.
        SchemaManager schemaFromDB = getSchemaManagerFromConnection(aConnection, aSchema, dataSchema, customerDataSchema,
                SchemaType.RULES);
        oLog.log(Level.INFO, "Writing XML representation of database to log \n" + schemaFromDB.toString());

        List<String> altersScripts = new LinkedList<>();
        List<String> udfStmts = new LinkedList<>();
        List<String> dependantStmts = new LinkedList<>();

        SchemaManager dataSchemaFromDB = getSchemaManagerFromConnection(aConnection, aSchema, dataSchema, customerDataSchema,
                SchemaType.DATA);
        SchemaManager customerDataSchemaFromDB = getSchemaManagerFromConnection(aConnection, aSchema, dataSchema, customerDataSchema,
                SchemaType.CUSTOMERDATA);
        oLog.log(Level.INFO, "Writing XML representation of database to log \n" + dataSchemaFromDB.toString());
        oLog.log(Level.INFO, "Writing XML representation of database to log \n" + customerDataSchemaFromDB.toString());

        // Map the schema type to the schemaManager reference
        Map<String, SchemaManager> managerTypeMap = new HashMap<>();
        // Keys are the lower-case type labels, matching the strings stored in the
        // getSchemaToTypesMap lists.
        managerTypeMap.put(SchemaType.RULES.toString(), schemaFromDB);
        managerTypeMap.put(SchemaType.DATA.toString(), dataSchemaFromDB);
        managerTypeMap.put(SchemaType.CUSTOMERDATA.toString(), customerDataSchemaFromDB);

        // The transactional path applies only when zero-downtime mode was set and onlyData is
        // true; otherwise the full comparison below runs.
        if (isZeroDownTime() && onlyData)
        {
            // generate just the alters that we need to upgrade data schema in transaction
            oLog.info("Generating zero down time DDL scripts");

            // Data and customer-data changes are classified separately and then concatenated, data
            // first, in each of the three lists.
            DDLScriptsList scriptsList = getZeroDownTimeScripts(masterSchema, aDBPlatform, dataSchemaFromDB, dataSchema, SchemaType.DATA);
            DDLScriptsList customerDataScriptsList = getZeroDownTimeScripts(masterSchema, aDBPlatform, customerDataSchemaFromDB, customerDataSchema, SchemaType.CUSTOMERDATA);

            // populate DDL and UDF statement list.
            altersScripts.addAll(scriptsList.getAltersStmts());
            udfStmts.addAll(scriptsList.getUdfStmts());
            dependantStmts.addAll(scriptsList.getDependantStmts());
            // populate customer data ddls and udfs
            altersScripts.addAll(customerDataScriptsList.getAltersStmts());
            udfStmts.addAll(customerDataScriptsList.getUdfStmts());
            dependantStmts.addAll(customerDataScriptsList.getDependantStmts());
        }
        else
        {
            // Generate "alters" statements artifacts
            Map<String, List<String>> schemaToTypesMap = getSchemaToTypesMap(aSchema, dataSchema,
                    customerDataSchema, onlyData);
            // onlyData drops the rules entry from the map, so a data-only run compares only data
            // and customer-data objects.
            for (Map.Entry<String, List<String>> entry : schemaToTypesMap.entrySet())
            {
                // The lookup uses the first type listed for the schema, so when data and customer
                // data share a schema (list [data, customerdata]) the live data reader is the
                // baseline for both types.
                SchemaManager dbSchemaToUse = managerTypeMap.get(entry.getValue().get(0));
                // Non-UDF alters and UDF updates come from two comparisons with complementary
                // filters against the same live reader.
                altersScripts.addAll(masterSchema.getUpdateDDL(dbSchemaToUse, aDBPlatform, entry.getKey(),
                        new XPathFilter[]
                        { XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
                          XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
                udfStmts.addAll(masterSchema.getUpdateDDL(dbSchemaToUse, aDBPlatform, entry.getKey(),
                        new XPathFilter[]
                        { XPathFilter.RENDER_USER_DEFINED_FUNCTIONS, XPathFilter.GetSchemaTypeFilter(entry.getValue()) }));
            }
        }

        // Output location; create if nonexisting...
        File ddlFilePath = new File(aOutputFilePath + File.separator + "update");
        // Everything for upgrades goes under the update folder, with per-statement files in
        // subfolders.
        ddlFilePath.mkdirs();

        File stmtFilePath = new File(
                ddlFilePath + File.separator + "statements");
        stmtFilePath.mkdirs();

        File udfStmtFilePath = new File(
                ddlFilePath + File.separator + "udfstatements");
        udfStmtFilePath.mkdirs();

        String ddlFileName = File.separator + aDBPlatform;
        String udfFileName = File.separator + aDBPlatform + "_udf";

        // Numbering restarts at 10 for this run; the returned counter is passed by main to
        // generateUpgradeDML so DML statement files continue it.
        int lineCount = 10;
        lineCount = printStatements(altersScripts, stmtFilePath, lineCount, ddlFileName);
        lineCount = printStatements(udfStmts, udfStmtFilePath, lineCount, udfFileName);

        // Both scripts are overwritten; the alters script is the file generateUpgradeDML later
        // appends to when DDL was produced.
        printScript(udfStmts, ddlFilePath, udfFileName, aDBPlatform);
        printScript(altersScripts, ddlFilePath, ddlFileName, aDBPlatform);

        //print a seperate dependants file for zero down time upgrade
        if (isZeroDownTime() && onlyData)
        {
            // Only written on the zero-downtime data path, into its own dependants folder.
            File dependantsFilePath = new File(ddlFilePath + File.separator + "dependants");
            dependantsFilePath.mkdirs();

            String dependantsFileName = File.separator + aDBPlatform + "_dependants";
            // Dependants also get numbered statement files, continuing the shared counter.
            lineCount = printStatements(dependantStmts, dependantsFilePath, lineCount, dependantsFileName);
            // Add transaction boundaries to dependent statements.
            List<String> dependantStmtList = new ArrayList<>(dependantStmts);

            // Boundaries are added to a copy so the numbered statement files keep the plain
            // statements and only the combined script carries them.
            SchemaGeneratorUtil.appendTransactionBoundaries(dependantStmtList, aDBPlatform);

            printScript(dependantStmtList, ddlFilePath, dependantsFileName, aDBPlatform);
        }

        // Returns 10 when no statement file was written, which generateUpgradeDML reads as "no DDL
        // generated".
        return lineCount;
    }

    public void generateUpgradeDML(SchemaManager.DatabasePlatform aDBPlatform, String aOutputFilePath,
            String aSchema, String aDataSchema, String aCustomerDataSchema, boolean isMT, boolean onlyData, int aLineCount)
            throws Exception
    {
        String dataSchema = aDataSchema;
        String customerDataSchema = aCustomerDataSchema;

        int lineCount = aLineCount;
        // A counter other than the starting 10 means DDL statement files were just written, e.g.
        // two alters move it to 30, so the DML script is appended to the existing update script
        // instead of replacing it.
        boolean generatedDDL = lineCount != 10;

        // requires schema to be set
        if (Strings.isNullOrEmpty(aSchema))
        {
            throw new IllegalStateException("Schema name not provided");
        }

        if (Strings.isNullOrEmpty(dataSchema))
        {
            dataSchema = aSchema;
        }

        if (Strings.isNullOrEmpty(customerDataSchema))
        {
            customerDataSchema = dataSchema;
        }

        SchemaManager masterSchema = getMasterSchemaManager(aDBPlatform, aSchema, dataSchema, customerDataSchema);
        // Qualifiers are set directly on top of the entity values set when the master was first
        // loaded.
        masterSchema.setRulesSchemaQualifier(aSchema);
        masterSchema.setDataSchemaQualifier(dataSchema);
        masterSchema.setCustomerDataSchemaQualifier(customerDataSchema);
        masterSchema.setMultiTenantInstall(isMT);

        // Make sure we don't cause ID's to get embedded
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);

        List<String> dmlUpdates = null;
        List<String> dmlUpdatesScript = null;

        // get only the updates required for data schema
        if (onlyData)
        {
            // Data-only runs combine data and customer-data DML; the data call gets aSchema, which
            // main has already replaced with the data schema when -onlyData is true.
            dmlUpdates = masterSchema.getUpdateDMLForData(aDBPlatform, aSchema);
            dmlUpdates.addAll(masterSchema.getUpdateDMLForCustomerData(aDBPlatform, customerDataSchema));
        }
        else
        {
            // Full runs take all DML for the rules schema in one call.
            dmlUpdates = masterSchema.getUpdateDML(aDBPlatform, aSchema);
        }

        // generate the script format for merge statements
        masterSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);

        // The same calls are repeated in script mode, because a single mode change applies to
        // every later call on the manager.
        if (onlyData)
        {
            dmlUpdatesScript = masterSchema.getUpdateDMLForData(aDBPlatform, aSchema);
            dmlUpdatesScript.addAll(masterSchema.getUpdateDMLForCustomerData(aDBPlatform, customerDataSchema));
        }
        else
        {
            dmlUpdatesScript = masterSchema.getUpdateDML(aDBPlatform, aSchema);
        }

        // Output location; create update folder if nonexisting...
        File dmlFilePath = new File(aOutputFilePath + File.separator + "update"
                + File.separator);

        File stmtFilePath = new File(aOutputFilePath + File.separator + "update"
                + File.separator + "statements" + File.separator);
        // The statements folder is created only when no DDL was generated; otherwise
        // generateUpgradeDDL has already made it.
        if (!generatedDDL)
        {
            stmtFilePath.mkdirs();
        }

        String dmlFileName = File.separator + aDBPlatform;
        // DML statement numbering continues from the DDL counter, and the combined script below is
        // appended only when DDL was generated.
        lineCount = printStatements(dmlUpdates, stmtFilePath, lineCount, dmlFileName);

        // append to prior created sql file when DDL has been generated.
        printScript(dmlUpdatesScript, dmlFilePath, dmlFileName, aDBPlatform, generatedDDL);
    }


    /**
     * Generate install DDL based on belvarex-source.xml, pegadata-source.xml and customerdata-source.xml. The source
     * files can come from another database by running the -a source action on this utility, or it can be manually
     * added. belvarex-source.xml is required; the other files are optional.
     *
     * WARNING: These files must be in the format that this utility produces or errors may be produced when creating the
     * database.
     *
     * @param aTargetDBPlatform
     * @param aTargetRulesSchema
     * @param aTargetDataSchema
     * @param aTargetCustomerDataSchema
     * @throws Exception
     */
    public void generateCloneDDL(final DatabasePlatform aTargetDBPlatform, String aTargetRulesSchema,
            String aTargetDataSchema, String aTargetCustomerDataSchema) throws Exception
    {

        String targetRulesSchema = aTargetRulesSchema;
        String targetDataSchema = aTargetDataSchema;
        String targetCustomerDataSchema = aTargetCustomerDataSchema;

        // Same defaulting rule as the other generators: data falls back to rules, customer data to
        // the resolved data schema.
        if (Strings.isNullOrEmpty(targetDataSchema))
        {
            targetDataSchema = targetRulesSchema;
        }

        if (Strings.isNullOrEmpty(targetCustomerDataSchema))
        {
            targetCustomerDataSchema = targetDataSchema;
        }

        // -1 means no table or LOB number has been taken yet; after the rules file is loaded each
        // becomes that file's current number plus one, e.g. 41 gives 42.
        int iNextTbl = -1;
        int iNextLob = -1;

        List<String> dropStmts = new ArrayList<>();

        // XPathFilters for table and index filters
        XPathFilter xpfPega = new XPathFilter("//pega:table | //pega:index");

        // Stay null unless the rules source file exists; the rules results become the accumulators
        // for the other two files.
        List<String> ddlList = null;
        List<String> ddlScript = null;

        List<SchemaParseError> errors = null;

        // Generate the schema manager for belvarex-source.xml
        SchemaManager sourceRulesSchema = getSourceSchemaManager(aTargetDBPlatform, targetRulesSchema, targetDataSchema,
                targetCustomerDataSchema, SchemaType.RULES, iNextTbl, iNextLob);

        // The rules source file is mandatory: without it nothing is written and
        // IllegalStateException is thrown.
        if (sourceRulesSchema != null)
        {

            // Generate the create script first
            sourceRulesSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
            // Script form first and list form second; both use the table-and-index filter, so only
            // tables and indexes are cloned.
            ddlScript = sourceRulesSchema.getCreateDDL(aTargetDBPlatform, targetRulesSchema, new XPathFilter[]
            { xpfPega });

            // Then generate the create statements
            sourceRulesSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
            ddlList = sourceRulesSchema.getCreateDDL(aTargetDBPlatform, targetRulesSchema, new XPathFilter[]
            { xpfPega });

            if (bPrintDropsAsStatements)
            {
                sourceRulesSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
                // Drop statements for the rules objects, collected only when drops are requested
                // as statements.
                dropStmts.addAll(sourceRulesSchema.getDropDDL(aTargetDBPlatform, targetRulesSchema, new XPathFilter[]
                { xpfPega }));
            }

            // The rules manager's error list is reused as the accumulator for errors from the
            // other two files.
            errors = sourceRulesSchema.getSchemaParseErrors();

            // get an generate the pegadata-source.xml next

            if (sourceRulesSchema.getCurrTblNum() != -1)
            {
                // Carries table numbering forward so later files could continue after the rules
                // file's last number.
                iNextTbl = sourceRulesSchema.getCurrTblNum() + 1;
            }
            if (sourceRulesSchema.getCurrLobNum() != -1)
            {
                iNextLob = sourceRulesSchema.getCurrLobNum() + 1;
            }

            // Generate the schema manager for pegadata-source.xml
            SchemaManager sourceDataSchema = getSourceSchemaManager(aTargetDBPlatform, targetRulesSchema,
                    targetDataSchema, targetCustomerDataSchema, SchemaType.DATA, iNextTbl, iNextLob);

            // An absent data source file is logged and skipped, not treated as an error.
            if (sourceDataSchema != null)
            {
                // Generate the create script first
                sourceDataSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
                // Data DDL is appended after the rules DDL, keeping the order rules, data,
                // customer data.
                ddlScript.addAll(sourceDataSchema.getCreateDDL(aTargetDBPlatform, targetDataSchema, new XPathFilter[]
                { xpfPega }));

                // Then generate the create statements
                sourceDataSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
                ddlList.addAll(sourceDataSchema.getCreateDDL(aTargetDBPlatform, targetDataSchema, new XPathFilter[]
                { xpfPega }));

                if (bPrintDropsAsStatements)
                {
                    sourceDataSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
                    dropStmts.addAll(sourceDataSchema.getDropDDL(aTargetDBPlatform, targetDataSchema,
                            new XPathFilter[]
                            { xpfPega }));
                }

                // Adds to the rules manager's own list, so the check below sees all errors.
                errors.addAll(sourceDataSchema.getSchemaParseErrors());
            }
            else
            {
                oLog.log(Level.INFO, "Skipping DDL generation from pegadata-source.xml: file does not exist.");
            }

            // Generate the schema manager for customerdata-source.xml
            SchemaManager sourceCustomerDataSchema = getSourceSchemaManager(aTargetDBPlatform, targetRulesSchema,
                    targetDataSchema, targetCustomerDataSchema, SchemaType.CUSTOMERDATA, iNextTbl, iNextLob);

            // Customer-data output is appended last; an absent file is only logged.
            if (sourceCustomerDataSchema != null)
            {
                // Generate the create script first
                sourceCustomerDataSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
                ddlScript.addAll(sourceCustomerDataSchema.getCreateDDL(aTargetDBPlatform, targetCustomerDataSchema,
                        new XPathFilter[]
                        { xpfPega }));

                // Then generate the create statements
                sourceCustomerDataSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
                ddlList.addAll(sourceCustomerDataSchema.getCreateDDL(aTargetDBPlatform, targetCustomerDataSchema,
                        new XPathFilter[]
                        { xpfPega }));

                if (bPrintDropsAsStatements)
                {
                    sourceCustomerDataSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
                    dropStmts.addAll(sourceCustomerDataSchema.getDropDDL(aTargetDBPlatform, targetCustomerDataSchema,
                            new XPathFilter[]
                            { xpfPega }));
                }

                errors.addAll(sourceCustomerDataSchema.getSchemaParseErrors());
            }
            else
            {
                oLog.log(Level.INFO, "Skipping DDL generation from customerdata-source.xml: file does not exist.");
            }

            // Display list items
            int lineCount =10;
            // Written through the file store into clone/statements with the platform name as
            // prefix; the returned counter continues into the drop statement files.
            lineCount = mFileStore.printStatements(ddlList, "clone/statements", aTargetDBPlatform.name(),
                      lineCount);

            // Display script format
            mFileStore.printScript(ddlScript, "clone", aTargetDBPlatform.name(),
                                   getStatementSeparator(aTargetDBPlatform), false);

            // Drop statements are numbered after the create statements even though they go to
            // their own folder.
            if (dropStmts != null)
            {
                String dropFileName = "drop_" + aTargetDBPlatform;
                mFileStore.printStatements(dropStmts, "clone/dropstatements", dropFileName, lineCount);
            }

            // Errors are checked only after all files are written, so incomplete DDL is left on
            // disk and the exception marks it as not to be applied automatically.
            if (!errors.isEmpty())
            {
                oLog.log(Level.SEVERE, "Found errors generating ddl to clone the source schema.");
                oLog.log(Level.SEVERE, "The generated sql is incomplete");
                for (SchemaParseError err : errors)
                {
                    oLog.log(Level.SEVERE, "ERROR: " + err.message);
                }
                throw new Exception("Generated DDL cannot be applied automatically due to parsing errors.");
            }
        }
        else
        {
            throw new IllegalStateException("Unable to acquire SchemaManager for belvarex-source.xml");
        }

    }

    /**
     * Get the master schemas from the sql-xml-definitions and only generate the update DDL for the rules objects that
     * are represented in the master schema.
     *
     * @param aDBPlatform
     * @param aCustomerDataSchema
     * @param aDataSchema
     * @param aRulesSchema
     * @param aOutputFilePath
     * @param c
     * @throws Exception
     */
    public void generateRulesObjectsUpgrade(SchemaManager.DatabasePlatform aDBPlatform, Connection c,
            String aOutputFilePath, String aRulesSchema, String aDataSchema, String aCustomerDataSchema)
            throws Exception
    {
        // Same defaulting and required-rules-schema rule as the other upgrade paths.
        String dataSchema = aDataSchema;
        String customerDataSchema = aCustomerDataSchema;

        // requires schema to be set
        if (Strings.isNullOrEmpty(aRulesSchema))
        {
            throw new IllegalStateException("Schema name not provided");
        }

        if (Strings.isNullOrEmpty(dataSchema))
        {
            dataSchema = aRulesSchema;
        }

        if (Strings.isNullOrEmpty(customerDataSchema))
        {
            customerDataSchema = dataSchema;
        }

        // The live rules schema is read directly, without the qualifier entity values that
        // getSchemaManagerFromConnection sets.
        SchemaManager rulesSchemaMgr = new SchemaManager(aRulesSchema, c, null, SchemaType.RULES.toString(),
                setupProperties);

        SchemaManager masterSchema = getMasterSchemaManager(aDBPlatform, aRulesSchema, dataSchema, customerDataSchema);

        // Make sure we don't cause ID's to get embedded
        masterSchema.setSuppressTruncate(true);
        // Truncation is suppressed for the rules, script and UDF passes so only the dedicated pass
        // below can emit truncate statements.
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);

        // Generate the master rules table upgrade statements
        List<String> updateList = masterSchema.getUpdateDDL(rulesSchemaMgr, aDBPlatform, aRulesSchema, new XPathFilter[]
        {
          XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
          XPathFilter.GetSchemaTypeFilter("rules") });

        // Script form of the same comparison, written later as the combined update script.
        masterSchema.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        List<String> updateScript = masterSchema.getUpdateDDL(rulesSchemaMgr, aDBPlatform, aRulesSchema,
                new XPathFilter[]
                { XPathFilter.InverseFilter(XPathFilter.RENDER_USER_DEFINED_FUNCTIONS),
                  XPathFilter.GetSchemaTypeFilter("rules") });

        // Generate the master UDF upgrade statments
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
        // UDF updates go only to numbered statement files; no UDF script is written by this
        // method.
        List<String> udfStmts = masterSchema.getUpdateDDL(rulesSchemaMgr, aDBPlatform, aRulesSchema, new XPathFilter[]
        { XPathFilter.RENDER_USER_DEFINED_FUNCTIONS, XPathFilter.GetSchemaTypeFilter("rules") });

        // collect the truncate statements for the pr_data_products and pr_data_restore tables
        masterSchema.setMode(SchemaManager.OutputMode.DDL_LIST);
        // Truncation is re-enabled for this pass alone, limited to the two tables in the filter.
        masterSchema.setSuppressTruncate(false);
        List<String> truncateProducts = masterSchema.getUpdateDDL(rulesSchemaMgr, aDBPlatform, aRulesSchema,
                new XPathFilter[]
                { new XPathFilter("//pega:table[@name='pr_data_products' or @name='pr_data_restore']") });

        List<String> filteredTruncateProducts = new ArrayList<>();
        // Keeps only statements containing TRUNCATE in any case, e.g. "truncate table x", dropping
        // any other updates the comparison produced for those tables.
        for (String sql : truncateProducts)
        {
            if (sql.toUpperCase().contains("TRUNCATE"))
            {
                filteredTruncateProducts.add(sql);
            }
        }

        // generate the grants statements and put them at the beginning of the updateList and updateScript collections
        if (DatabasePlatform.ORACLE.equals(aDBPlatform))
        {
            // Grants are placed before the updates in both list and script; grantsScript is a
            // separate copy because grantsStatements itself becomes the new updateList.
            List<String> grantsStatements = getGrants(aDBPlatform, c, aRulesSchema, dataSchema, customerDataSchema);
            List<String> grantsScript = new ArrayList<>();
            grantsScript.addAll(grantsStatements);

            // append the updated list
            grantsStatements.addAll(updateList);
            updateList = grantsStatements;

            // append the update script
            grantsScript.addAll(updateScript);
            updateScript = grantsScript;
        }

        // Truncates always go last, after grants and table updates.
        updateScript.addAll(filteredTruncateProducts);
        updateList.addAll(filteredTruncateProducts);

        // Output location; create if nonexisting...
        File ddlFilePath = new File(aOutputFilePath + File.separator + "update" + File.separator);
        ddlFilePath.mkdirs();

        File stmtFilePath = new File(aOutputFilePath + File.separator + "update" + File.separator + "statements"
                + File.separator);
        stmtFilePath.mkdirs();

        File udfStmtFilePath = new File(aOutputFilePath + File.separator + "update" + File.separator
                + "udfstatements" + File.separator);
        udfStmtFilePath.mkdirs();

        String ddlFileName = File.separator + aDBPlatform;
        String udfFileName = File.separator + aDBPlatform + "_udf";

        // Rule updates are numbered first, then UDF statements continue the same counter.
        int lineCount = 10;
        lineCount = printStatements(updateList, stmtFilePath, lineCount, ddlFileName);
        lineCount = printStatements(udfStmts, udfStmtFilePath, lineCount, udfFileName);

        // Only the non-UDF script is written, overwriting any earlier one.
        printScript(updateScript, ddlFilePath, ddlFileName, aDBPlatform);

    }

    /**
     * Generate the drop DDL's for a given production schema. Includes customer_data_schema objects by default.
     *
     * @param aDBPlatform
     * @param aOutputFilePath
     * @param aSchema
     * @param aDataSchema
     * @param aCustomerDataSchema
     * @param aConnection
     * @throws Exception
     */
    public void generateDropDDL(SchemaManager.DatabasePlatform aDBPlatform, String aOutputFilePath,
            String aSchema, String aDataSchema, String aCustomerDataSchema,
            Connection aConnection) throws Exception
    {
        oLog.log(Level.INFO, "Schema: " + aSchema);
        String dataSchema = aDataSchema;
        String customerDataSchema = aCustomerDataSchema;
        // The rules schema is required; data and customer data default as in the other generators.
        if (Strings.isNullOrEmpty(aSchema))
        {
            throw new IllegalStateException("Schema name not provided");
        }
        if (Strings.isNullOrEmpty(dataSchema))
        {
            dataSchema = aSchema;
        }
        if (Strings.isNullOrEmpty(customerDataSchema))
        {
            customerDataSchema = dataSchema;
        }
        List<String> dropsSingleScript = new LinkedList<>();
        List<String> dropStmts = new LinkedList<>();

        // Order of schemas matters. Schema duplicates (if exist) in the subsequent connections are ignored.
        // First element that was checked is rules then data and then customer data schema
        final Map<String, SchemaManager> schemasFromDB = getSchemaManagersForSchemas(aConnection, aSchema,
                dataSchema, customerDataSchema);
        // Each entry is one distinct schema name with the live reader built for it by
        // getSchemaManagersForSchemas.
        for (Map.Entry<String, SchemaManager> schemaEntry : schemasFromDB.entrySet())
        {
            String schema = schemaEntry.getKey();
            SchemaManager manager = schemaEntry.getValue();
            oLog.log(Level.INFO, "Writing XML representation of " + schema + " schema to log \n"
                    + manager.toString());
            manager.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
            // Drops everything the live reader found, with no XPath filter.
            dropsSingleScript.addAll(manager.getDropDDL(aDBPlatform, schema));

            // Optionally generate DropSQl statement files
            if (bPrintDropsAsStatements)
            {
                manager.setMode(SchemaManager.OutputMode.DDL_LIST);
                dropStmts.addAll(manager.getDropDDL(aDBPlatform, schema));
            }
        }

        // Output single drop ddl location; create if nonexisting...
        File ddlFilePath = new File(aOutputFilePath + File.separator + "drop" + File.separator);
        ddlFilePath.mkdirs();

        String ddlFileName = File.separator + aDBPlatform + "_drops";

        // All drops for all schemas go into one combined script in the drop folder.
        printScript(dropsSingleScript, ddlFilePath, ddlFileName, aDBPlatform);

        if (dropStmts != null)
        {
            File dropStmtFilePath = new File(aOutputFilePath + File.separator + "drop" + File.separator
                    + "dropstatements" + File.separator);
            String dropFileName = File.separator + "drop_" + aDBPlatform;
            dropStmtFilePath.mkdirs();
            // Drop statement numbering restarts at 10, since this folder is not shared with other
            // output.
            printStatements(dropStmts, dropStmtFilePath, 10, dropFileName);
        }
    }

    /**
     * Generate Schema managers for given rulesSchema, dataSchema and customerDataSchema. Don't generate SchemaManager
     * for any other subsequent schemas with a possible duplicate.
     *
     * @param aConnection
     * @param aSchema
     * @param dataSchema
     * @param customerDataSchema
     * @return map of the schema names and their respective schema managers
     * @throws Exception
     */
    Map<String, SchemaManager> getSchemaManagersForSchemas(Connection aConnection, String aSchema,
                                                           String dataSchema, String customerDataSchema) throws Exception
    {
        // The rules reader is stored first; data and customer-data readers are built only for
        // names not yet present, e.g. R, R, C yields R mapped to the rules reader and C to the
        // customer-data reader, with no data reader.
        Map<String, SchemaManager> managers = new HashMap<>();
        managers.put(aSchema,
                     getSchemaManagerFromConnection(aConnection, aSchema, dataSchema, customerDataSchema,
                                                    SchemaType.RULES));
        if (managers.get(dataSchema) == null)
        {
            managers.put(dataSchema,
                         getSchemaManagerFromConnection(aConnection, aSchema, dataSchema, customerDataSchema,
                                                        SchemaType.DATA));
        }
        if (managers.get(customerDataSchema) == null)
        {
            managers.put(customerDataSchema,
                         getSchemaManagerFromConnection(aConnection, aSchema, dataSchema, customerDataSchema,
                                                        SchemaType.CUSTOMERDATA));
        }
        return managers;
    }

    public void generateSourceXML(final String aSchema, String aDataSchema, String aCustomerDataSchema,
            final Connection aConnection, boolean onlyData, List<String> tables, List<String> adminTables,
            List<String> dataTables) throws Exception
    {
        oLog.log(Level.INFO, "Schema: " + aSchema);
        String dataSchema = aDataSchema;
        String customerDataSchema = aCustomerDataSchema;
        if (Strings.isNullOrEmpty(aSchema))
        {
            throw new IllegalStateException("Schema name not provided");
        }
        if (Strings.isNullOrEmpty(dataSchema))
        {
            dataSchema = aSchema;
        }
        if (Strings.isNullOrEmpty(customerDataSchema))
        {
            customerDataSchema = dataSchema;
        }
        // The rules XML is always written; data and customer-data XML only when their names
        // differ, case-sensitively, from the preceding schema, e.g. R, R, C writes the rules and
        // customer-data files.
        writeSourceXML(aConnection, aSchema, dataSchema, customerDataSchema, SchemaType.RULES, tables);
        if (!aSchema.equals(dataSchema))
        {
            // The data schema source is limited to the user's data tables plus the admin tables
            // routed to it by main.
            writeSourceXML(aConnection, aSchema, dataSchema, customerDataSchema, SchemaType.DATA,
                    getDataTablesOrEmptyList(adminTables, dataTables));
        }
        if (!dataSchema.equals(customerDataSchema))
        {
            // The customer-data source gets an empty table list.
            writeSourceXML(aConnection, aSchema, dataSchema, customerDataSchema, SchemaType.CUSTOMERDATA,
                    new ArrayList<String>());
        }
    }

    protected List<String> getAdminTablesOrEmptyList(List<String> adminTables)
    {
        // utility method to return an empty list if passed list is null
        if (adminTables != null)
        {
            // Returns the caller's list itself, so changes to the result affect the caller.
            return adminTables;
        }
        else
        {
            return new ArrayList<>();
        }
    }

    protected List<String> getDataTablesOrEmptyList(List<String> adminTables, List<String> dataTables)
    {
        // utility method to return an unique list that has the user specified dataSchema tables and admin tables
        // entrusted to be migrated to dataSchema.
        List<String> tablesList = new ArrayList<>();
        // Both arguments must be non-null; main passes empty lists when no files were supplied.
        if (!dataTables.isEmpty())
        {
            tablesList.addAll(dataTables);
        }
        if (!adminTables.isEmpty())
        {
            tablesList.addAll(adminTables);
        }
        // distinct keeps the first occurrence in order, e.g. data [A, B] and admin [B, C] give [A,
        // B, C].
        return tablesList.stream().distinct().collect(Collectors.toList());
    }

    protected void writeSourceXML(final Connection conn, String rulesSchema, String dataSchema,
                                  String customerDataSchema, SchemaType type, List<String> tables) throws Exception
    {
        // The type label is reset after construction because getSchemaManagerFromConnection gives
        // the single-schema label when rules and data names match.
        SchemaManager schemaFromDB = getSchemaManagerFromConnection(conn, rulesSchema, dataSchema,
                                                                    customerDataSchema, type, tables);
        schemaFromDB.setSchemaType(type.toString());
        String xml = schemaFromDB.toString();
        oLog.log(Level.INFO, "Source XML:");
        oLog.log(Level.INFO, xml);

        // The XML string is also logged in full before being written.
        mFileStore.printXML(xml, getSourceFileName(type));

    }

    protected String getSourceFileName(final SchemaType type)
    {
        switch (type)
        {
            case RULES:
                return BELVAREX_SOURCE;
            case DATA:
                return PEGADATA_SOURCE;
            case CUSTOMERDATA:
                return CUSTOMERDATA_SOURCE;
        }

        // Not reached with the three current constants; a null type fails earlier at the switch
        // with NullPointerException.
        throw new IllegalStateException("Invalid schema type: " + type.toString());
    }

    /**
     * This utility method loops through the collection and stores each execution script in individual files.
     *
     * @param statements
     *            Statements to store, one per file.
     * @param directory
     *            File directory to store the individual files in.
     * @param aStartingCount
     *            Starting counter used on the last file extension.
     * @param fileName
     *            File name prefix to be used in each individual file.
     * @return The next number to be used on the incremented count.
     * @throws IOException
     *             Thrown if an error occurs creating the print writer.
     */
    @SuppressWarnings("PMD.DefaultPackage")
    protected static int printStatements(Collection<String> statements, File directory, int aStartingCount,
            String fileName) throws IOException
    {
        int startingCount = aStartingCount;
        PrintWriter eachStmtPW = null;
        try
        {
            // Each statement gets its own file; an empty collection writes nothing and returns the
            // starting count.
            for (String stmt : statements)
            {
                // Pads with zeros and keeps the last five digits: 10 gives "000010" then "00010";
                // counts above 99999 lose their leading digits, e.g. 100010 also gives "00010".
                String ddlSfx = "0000" + startingCount; // $NON-NLS-1$
                startingCount += 10;
                ddlSfx = ddlSfx.substring(ddlSfx.length() - 5);
                // The path is the canonical directory plus fileName (which starts with a
                // separator), the suffix and ".sql"; an existing file of that name is overwritten.
                eachStmtPW = new PrintWriter(directory.getCanonicalPath() + File.separator + fileName + ddlSfx
                        + ".sql");
                eachStmtPW.print(stmt);
                eachStmtPW.flush();
                eachStmtPW.close();
                // Nulled after closing so the finally block only closes a writer left open by an
                // exception mid-loop.
                eachStmtPW = null;
            }
        }
        finally
        {
            if (eachStmtPW != null)
            {
                eachStmtPW.flush();
                eachStmtPW.close();
            }
        }
        // Returns the next unused count, i.e. the starting count plus 10 per statement written.
        return startingCount;
    }

    /**
     * This utility method loops through and stores each statement in a script file.
     *
     * @param script
     *            Statements to store in the script.
     * @param directory
     *            File directory to store the script file in.
     * @param fileName
     *            File name of the script, without extension.
     * @throws IOException
     *             Thrown if an error occurs creating the print writer.
     */
    @SuppressWarnings("PMD.DefaultPackage")
    protected static void printScript(Collection<String> script, File directory, String fileName,
            final DatabasePlatform aDBPlatform, boolean append) throws IOException
    {
        // The separator is looked up per platform and added only between statements, never to a
        // single-statement script.
        String separator = getStatementSeparator(aDBPlatform);
        final boolean multipleLines = script.size() > 1;
        try (PrintWriter ddlScriptPW = new PrintWriter(new FileWriter(directory + File.separator + fileName + ".sql",
                        append)))
        {
            for (String updateStatement : script)
            {
                ddlScriptPW.print(updateStatement);
                // A separator line follows each non-blank statement unless it already ends with
                // the separator and a blank line; e.g. with ";" "DROP TABLE T\n" is followed by
                // ";\n", while "...;\n\n" is left as is.
                if (              multipleLines
                                  && !"".equals(updateStatement.trim().replaceAll("(\\r|\\n)", ""))
                                  && !updateStatement.endsWith(separator + "\n\n"))
                {
                    ddlScriptPW.print(separator + "\n");
                }
            }
        }
    }

    protected static void printScript(Collection<String> script, File directory, String fileName,
            final DatabasePlatform aDBPlatform) throws IOException
    {
        // Overload that overwrites the script file instead of appending.
        printScript(script, directory, fileName, aDBPlatform, false);
    }

    protected static void printLines(Set<String> lines, File directory, String fileName, boolean append,
            String fileExtension) throws IOException
    {

        // Same rule as printScript but adds a plain newline: one line set writes no newline, and
        // blank lines or lines already ending in a blank line get none.
        final boolean multipleLines = lines.size() > 1;
        try (PrintWriter printWriter = new PrintWriter(new FileWriter(directory + File.separator + fileName
                + fileExtension, append)))
        {
            for (String line : lines)
            {
                printWriter.print(line);
                if (multipleLines && !"".equals(line.trim().replaceAll("(\\r|\\n)", ""))
                        && !line.endsWith("\n\n"))
                {
                    printWriter.println();
                }
            }
        }

    }

    private static String getStatementSeparator(DatabasePlatform aDBPlatform)
    {
        // Separators by platform: "@" for LUW and ZOS, "/" for ORACLE, "go" for MSSQL, ";" for
        // POSTGRES.
        switch (aDBPlatform)
        {
            case LUW:
            case ZOS:
                return "@";
            case ORACLE:
                return "/";
            case MSSQL:
                return "go"; // non-standard
            case POSTGRES:
                return ";";
            default:
                return "";
        }
    }

    /**
     * Returns true if the argument looks like a command-line flag: a '-' followed by at least one character.
     *
     * @param aArg
     *            Command-line argument.
     */
    private static boolean isFlag(String aArg)
    {
        // A dash followed by at least one character, e.g. "-s" is a flag while "-" alone and "s"
        // are not.
        if (aArg != null && aArg.length() > 1 && aArg.indexOf("-") == 0) // $NON-NLS-1$
        {
            return true;
        }
        return false;
    }

    private static boolean hasArg(String aSpec, String aFlag)
    {
        // Looks at the character right after the first occurrence of the flag in the spec; '+'
        // means a value follows, e.g. spec "d+o+" and flag "o" are found at 2 and the character at
        // 3 is '+'.
        int pos = aSpec.indexOf(aFlag);
        if (aSpec.length() == pos + 1)
        {
            return false;
        }
        if (aSpec.charAt(pos + aFlag.length()) == '+')
        {
            return true;
        }
        return false;
    }

    private static Connection getDBConnection(String driverPath, String driverClass, String url,
            String connectionProps, String username, String password) throws Exception
    {

        // Either a connection properties string or both username and password must be supplied.
        if (   Strings.isNullOrEmpty(connectionProps)
                && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) )
        {
            throw new IllegalStateException("No authorization data provided: please provide either Kerberos connection "
                    + "information or username and password.");
        }

        JDBCUtils utils = new JDBCUtils();
        // The driver class is loaded from the given path before DriverManager is asked for a
        // connection.
        utils.loadDriverClass(driverPath, driverClass);

        // Explicit username and password are put after the parsed properties, so they replace
        // same-named keys from the properties string.
        Properties p = utils.parsePropertiesString(connectionProps);
        if (username != null && !"".equals(username)) {
            p.put("user", username);
        }
        if (password != null && !"".equals(password)) {
            p.put("password", password);
        }
        Connection conn = DriverManager.getConnection(url, p);
        if (conn == null)
        {
            throw new Exception("Unable to obtain connection to database");
        }
        return conn;
    }

    /**
     * Command-line syntax: -<flag>[+] ('+' in the specification indicates the flag must have a parameter string
     * after it). Returns a map of flag to parameter.
     */
    private static Map<String, String> processCmdArgs(String aCmdSpec, String[] aArgs)
    {
        // Keys keep their dash; a flag whose spec entry has '+' takes the next argument as its
        // value even if that argument looks like a flag, and other flags map to "". Arguments that
        // are neither flags nor consumed values are ignored, and a valued flag in last position
        // throws ArrayIndexOutOfBoundsException.
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < aArgs.length; i++)
        {
            String arg = aArgs[i];
            if (isFlag(arg))
            {
                String flag = arg.substring(1);
                int pos = aCmdSpec.indexOf(flag);
                if (pos == -1)
                {
                    // Unknown flags stop argument processing with IllegalArgumentException.
                    throw new IllegalArgumentException("Unrecognized parameter '" + arg + "'");
                }
                else if (hasArg(aCmdSpec, flag))
                {
                    m.put(arg, aArgs[++i]);
                }
                else
                {
                    m.put(arg, "");
                }
            }
        }
        return m;
    }

    /**
     * Converts the provided string value into a database platform enumeration. Throws an illegal state exception of the
     * string value does not match a recognized database platform.
     *
     * @param sDB
     *            A string representative of a database platform.
     * @return The recognized database platform
     * @throws IllegalStateException
     */
    public static DatabasePlatform getDBPlatform(String sDB)
    {
        // Matching is case-insensitive with aliases: ORACLEDATE maps to ORACLE, UDB to LUW and
        // DB2ZOS to ZOS; null or any other value throws IllegalStateException.
        if ("ORACLE".equalsIgnoreCase(sDB) || "ORACLEDATE".equalsIgnoreCase(sDB)) // $NON-NLS-1$ // $NON-NLS-2$
        {
            return DatabasePlatform.ORACLE;
        }
        else if ("MSSQL".equalsIgnoreCase(sDB)) // $NON-NLS-1$
        {
            return DatabasePlatform.MSSQL;
        }
        else if ("LUW".equalsIgnoreCase(sDB) || "UDB".equalsIgnoreCase(sDB)) // $NON-NLS-1$ //$NON-NLS-2$
        {
            return DatabasePlatform.LUW;
        }
        else if ("ZOS".equalsIgnoreCase(sDB) || "DB2ZOS".equalsIgnoreCase(sDB)) // $NON-NLS-1$ // $NON-NLS-2$
        {
            return DatabasePlatform.ZOS;
        }
        else if ("POSTGRES".equalsIgnoreCase(sDB))
        {
            return DatabasePlatform.POSTGRES;
        }
        else
        {
            throw new IllegalStateException(
                    "Invalid database platform '" + sDB + "' provided. Use " + "one of: ORACLEDATE, MSSQL, LUW, ZOS, POSTGRES.");
        }
    }

    /**
     * Main class method for SchemaGenerator
     */
    public static void main(String[] args)
    {
        // The spec lists each accepted flag name followed by '+', meaning every flag here expects
        // a value.
        Map<String, String> mArgs = processCmdArgs(
                "d+o+" + "a+p+s+username+password+url+connprops+"
                        + "driverpath+driverclass+dataschema+customerdataschema+" + "zosPropFile+zosPropString+"
                        + "onlyData+td+targetrules+targetdata+"
                        // source action args
                        + "mqmigrateTables+migrateAdminTables+migrateDataTablesToRules+migrateDataSchemaTables+"
                        // upgrade action args
                        + "genDDL+genDML+"
                        + "tempDir+reversalSchemaFile+runInTransaction+supressTruncate+",
                args);


        // The action flag is the only one checked for presence up front; others are validated by
        // the generators.
        String sAction = mArgs.get("-a");
        if (sAction == null)
        {
            throw new IllegalArgumentException("Action parameter ('-a') must be specified.");
        }

        String sOutDir = mArgs.get("-o");

        // The Rules schema must always exist
        String sDB = mArgs.get("-d");
        String sProps = mArgs.get("-p");
        String sSchema = mArgs.get("-s");
        String sDataSchema = mArgs.get(ARG_DATASCHEMA);
        String sCustomerDataSchema = mArgs.get(ARG_CUSTOMERDATASCHEMA);
        String sPrintDropsAsStatements = mArgs.get("-q");

        /*
         * -onlyData : Generate ddl for only data objects
         */
        DatabasePlatform dbPlatform = getDBPlatform(sDB);
        // getDBPlatform runs before this point, so an invalid -d throws outside the try block,
        // without the wrapping or log flushing below.
        SchemaGenerator sg = null;
        // The file store base sits three levels above the output folder.
        SchemaGeneratorFileStore fileStore = new SchemaGeneratorFileStoreImpl(sOutDir + BACKTRACK_TO_BASEDIR_PATH,
                sDB);
        // Opened by whichever branch needs it and closed in the finally block.
        Connection c = null;
        try
        {
            if ("install".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                // Only the presence of -m matters; its value is ignored.
                String bIsMT = mArgs.get("-m");

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    // ZOS install needs a live connection; install for other platforms works
                    // without one.
                    c = getConnectionFromArguments(mArgs);

                    if (zosFile != null)
                    {
                        // A ZOS property file takes precedence over a property string; neither
                        // present throws IllegalArgumentException.
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), bIsMT != null);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, bIsMT != null);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore, bIsMT != null);
                }

                if (sg.isMultitenantMode())
                {
                    oLog.log(Level.INFO, "Generating Multitenant DDL...");
                }
                if (sPrintDropsAsStatements != null)
                {
                    sg.setPrintDropsAsStatements(true);
                }

                sg.generateInstallDDL(dbPlatform, sOutDir, sProps, sSchema, sDataSchema, sCustomerDataSchema);
            }
            else if ("upgrade".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                String sOnlyData = mArgs.get("-onlyData"); // $NON-NLS-1$
                // Only the value "true", in any case, enables zero-downtime mode, DDL generation
                // or DML generation.
                final boolean isZeroDownTime = "true".equalsIgnoreCase(mArgs.get("-runInTransaction")); // tests for downtime
                // flag
                final boolean sGenDDL = "true".equalsIgnoreCase(mArgs.get("-genDDL")); // tests for ddl
                final boolean sGenDML = "true".equalsIgnoreCase(mArgs.get("-genDML")); // tests for dml

                c = getConnectionFromArguments(mArgs);

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    if (zosFile != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), false);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, false);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore);
                    // Zero-downtime mode is applied only to the non-ZOS generator.
                    sg.setZeroDownTime(isZeroDownTime);
                }

                // define properties
                sg.supressTruncate = "true".equalsIgnoreCase(mArgs.get("-supressTruncate"));

                // Compared case-sensitively, unlike the other boolean flags; when true the rules
                // schema is replaced by the data schema, so later calls treat the data schema as
                // the rules schema too.
                final boolean onlyData = "true".equals(sOnlyData); // $NON-NLS-1$
                if (onlyData)
                {
                    sSchema = sDataSchema;
                }
                int lineCount = 10;
                // The snapshot target is the data schema, or the rules schema when no data schema
                // was given; its database ID is built from the URL and that name.
                String snapshotSchema = Strings.isNullOrEmpty(sDataSchema) ? sSchema : sDataSchema;
                String uniqueFileName = getUniqueName(mArgs.get("-url"), snapshotSchema);
                // The snapshot is saved before any DDL or DML is generated, so it records the
                // pre-upgrade state that the reverse action restores from.
                sg.saveCurrentSchemaState(uniqueFileName, snapshotSchema, c);
                // DDL runs first so its returned counter can tell generateUpgradeDML whether to
                // append to the update script.
                if (sGenDDL)
                {
                    lineCount = sg.generateUpgradeDDL(dbPlatform, sOutDir, sSchema, sDataSchema, sCustomerDataSchema,
                            c, onlyData);
                }
                if (sGenDML)
                {
                    // Checks the live schema for a tenant ID column to decide multitenant DML.
                    final boolean isMT = sg.isMultiTenantEnvironment(c, sSchema);
                    sg.generateUpgradeDML(dbPlatform, sOutDir, sSchema, sDataSchema, sCustomerDataSchema, isMT,
                            onlyData, lineCount);
                }
            }
            else if ("clone".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                c = getConnectionFromArguments(mArgs);

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    if (zosFile != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), false);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, false);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore);
                }

                if (sPrintDropsAsStatements != null)
                {
                    sg.setPrintDropsAsStatements(true);
                }

                sg.generateCloneDDL(dbPlatform, sSchema, sDataSchema, sCustomerDataSchema);
            }
            else if ("rulesObjects".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                c = getConnectionFromArguments(mArgs);

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    if (zosFile != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), false);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, false);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore);
                }

                sg.generateRulesObjectsUpgrade(dbPlatform, c, sOutDir, sSchema, sDataSchema, sCustomerDataSchema);
            }
            else if ("drops".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                c = getConnectionFromArguments(mArgs);

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    if (zosFile != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), false);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, false);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore);
                }

                if (sPrintDropsAsStatements != null)
                {
                    sg.setPrintDropsAsStatements(true);
                }

                sg.generateDropDDL(dbPlatform, sOutDir, sSchema, sDataSchema, sCustomerDataSchema, c);
            }
            else if ("source".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                // Compared case-sensitively, as in the upgrade action.
                final boolean onlyData = "true".equals(mArgs.get("-onlyData")); // $NON-NLS-1$

                //create the lists for schema types
                List<String> tables = null;
                List<String> dataTables = new ArrayList<>();
                List<String> adminTables = new ArrayList<>();


                //if a list of tables is provided, the file request was correct and they wish to filter schemas into source xml
                try
                {
                    // A missing flag makes new File(null) throw NullPointerException, caught here,
                    // leaving tables null; with tables null all three extra table files below are
                    // skipped.
                    tables = fileToStringList(new File(mArgs.get("-migrateTables")));
                }
                catch (NullPointerException e)
                {
                    //catch if file was not supplied
                    oLog.info("A list of tables to migrate was not provided.");
                }

                //checks to see if the file for admin tables was provided
                String adminTablesFile = mArgs.get("-migrateAdminTables");
                if (adminTablesFile != null && tables != null)
                {
                    // With separate rules and data schemas and not data-only, admin tables go to
                    // adminTables for the data schema source; otherwise they join the rules table
                    // list.
                    if (!sSchema.equals(sDataSchema) && !onlyData)
                    {
                        adminTables.addAll(fileToStringList(new File(adminTablesFile)));
                    }
                    else
                    {
                        tables.addAll(fileToStringList(new File(adminTablesFile)));
                    }
                }

                //checks to see if the file for data tables to migrate to rules was provided
                String dataTablesToMoveToRulesFile = mArgs.get("-migrateDataTablesToRules");
                if (dataTablesToMoveToRulesFile != null && tables != null)
                {
                    // Tables marked to move to rules are also routed to adminTables in the
                    // split-schema case, otherwise to the rules list.
                    if (!sSchema.equals(sDataSchema) && !onlyData)
                    {
                        adminTables.addAll(fileToStringList(new File(dataTablesToMoveToRulesFile)));
                    }
                    else
                    {
                        tables.addAll(fileToStringList(new File(dataTablesToMoveToRulesFile)));
                    }
                }

                //checks to see if the file for data tables was provided
                String dataTablesFile = mArgs.get("-migrateDataSchemaTables");
                if (dataTablesFile != null && tables != null)
                {
                    // Data schema tables go to dataTables in the split-schema case; otherwise they
                    // join the rules list.
                    if (!sSchema.equals(sDataSchema) && !onlyData)
                    {
                        dataTables.addAll(fileToStringList(new File(dataTablesFile)));
                    }
                    else
                    {
                        tables.addAll(fileToStringList(new File(dataTablesFile)));
                    }
                }

                c = getConnectionFromArguments(mArgs);

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    if (zosFile != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), false);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, false);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore);
                }

                // Data-only source extraction treats the data schema as the rules schema.
                if (onlyData)
                {
                    sSchema = sDataSchema;
                }

                sg.generateSourceXML(sSchema, sDataSchema, sCustomerDataSchema, c, onlyData, tables, adminTables,
                        dataTables);
            }
            else if ("reverse".equalsIgnoreCase(sAction))
            {
                // The reverse action opens and closes its own connection, so c stays null here.
                handleReverseAction(mArgs);
            }
            else if ("propfileonly".equalsIgnoreCase(sAction)) // $NON-NLS-1$
            {
                String bIsMT = mArgs.get("-m");

                if (dbPlatform.equals(DatabasePlatform.ZOS))
                {
                    String zosFile = mArgs.get(ARG_ZOS_PROPFILE);
                    String zosProps = mArgs.get(ARG_ZOS_PROPSTRING);

                    // Only ZOS builds a connection here; for other platforms this action only
                    // constructs the generator and logs.
                    c = getConnectionFromArguments(mArgs);

                    if (zosFile != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, new File(zosFile), bIsMT != null);
                    }
                    else if (zosProps != null)
                    {
                        sg = new ZosSchemaGenerator(fileStore, c, zosProps, bIsMT != null);
                    }
                    else
                    {
                        throw new IllegalArgumentException(ZOS_MISSING_PROPS_MESSAGE);
                    }
                }
                else
                {
                    sg = new SchemaGenerator(fileStore, bIsMT != null);
                }

                if (sg.isMultitenantMode())
                {
                    oLog.log(Level.INFO, "Generating Properties for Multitenant Systems...");
                }

            }
            else
            {
                throw new Exception("Action parameter ('-a') of '" + sAction + "' is not recognized.");
            }

        }
        catch (Exception ex)
        {
            // Handlers are flushed before the RuntimeException propagates so buffered log records
            // are written out.
            flushHandlers();
            throw new RuntimeException("Error during execution of " + sAction + " on platform " + dbPlatform
                    + " using schemas " + sSchema + ", " + sDataSchema + ", " + sCustomerDataSchema, ex);

        }
        finally
        {
            try
            {
                // Close failures are logged, not thrown, so they do not replace an exception
                // already propagating from the try block.
                if (c != null)
                {
                    c.close();
                }
                c = null;
            }
            catch (SQLException e)
            {
                oLog.log(Level.SEVERE, "Unable to close connection for " + c + "\n" + e.getMessage(), e);
                c = null;
            }
        }
    }

    /**
     * Flush all handlers that have been attached to the logger. Perform this method before throwing an exception to
     * make sure all logs are saved.
     */
    public static void flushHandlers()
    {
        // Flushes only handlers attached directly to this logger, not parent handlers.
        for (Handler handler : oLog.getHandlers())
        {
            handler.flush();
        }
    }

    public static void handleReverseAction(Map<String, String> mArgs) throws Exception
    {
        String sOutDir = mArgs.get("-o");
        String sDB = mArgs.get("-d");
        String sSchema = mArgs.get("-s");
        String sDataSchema = mArgs.get(ARG_DATASCHEMA);
        String sCustomerDataSchema = mArgs.get(ARG_CUSTOMERDATASCHEMA);
        String surl = mArgs.get("-url");
        String sReversalSchemaFile = mArgs.get("-reversalSchemaFile");

        // All inputs are validated before any connection is opened.
        validateInputsForReverseAction(mArgs);

        try (Connection conn = getConnectionFromArguments(mArgs))
        {
            DatabasePlatform dbPlatform = getDBPlatform(sDB);
            SchemaGeneratorFileStore fileStore = new SchemaGeneratorFileStoreImpl(
                    sOutDir + BACKTRACK_TO_BASEDIR_PATH, sDB);
            // A fresh generator, whose constructor also loads the setup properties used by the
            // reversal manager.
            SchemaGenerator sg = new SchemaGenerator(fileStore);
            SchemaManager oldSchemaManager = sg.getReversalSchemaManager(dbPlatform, surl, sSchema,
                    sDataSchema, sCustomerDataSchema, sReversalSchemaFile);
            // Drop statements are generated before restore statements, both from the same snapshot
            // manager.
            generateStatementsForDropAction(sOutDir, sDB, sSchema, sDataSchema, sCustomerDataSchema,
                    surl, oldSchemaManager, conn);
            generateStatementsForRestoreAction(sOutDir, sDB, sSchema, sDataSchema, sCustomerDataSchema,
                    surl, oldSchemaManager);
        }
    }

    private static void validateInputsForReverseAction(Map<String, String> mArgs)
    {
        String sOutDir = mArgs.get("-o");
        String sDB = mArgs.get("-d");
        String sSchema = mArgs.get("-s");
        String sDataSchema = mArgs.get(ARG_DATASCHEMA);
        String sCustomerDataSchema = mArgs.get(ARG_CUSTOMERDATASCHEMA);
        String surl = mArgs.get("-url");

        // Every check runs and logs before the single throw, so all bad inputs are reported
        // together.
        File f = new File(sOutDir);
        boolean insufficientInput = false;
        if (sOutDir == null || sOutDir.length() == 0 || !f.exists() || !f.isDirectory())
        {
            insufficientInput = true;
            oLog.log(Level.SEVERE, "Invalid Output Directory " + sOutDir);
        }
        if (sDB == null || sDB.length() == 0)
        {
            insufficientInput = true;
            oLog.log(Level.SEVERE, "Invalid Database Platform " + sDB);
        }

        if (sSchema == null || sSchema.length() == 0)
        {
            insufficientInput = true;
            oLog.log(Level.SEVERE, "Invalid Rules Schema " + sSchema);
        }
        if (sDataSchema == null || sDataSchema.length() == 0)
        {
            insufficientInput = true;
            oLog.log(Level.SEVERE, "Invalid Data Schema " + sDataSchema);
        }
        if (sCustomerDataSchema == null || sCustomerDataSchema.length() == 0)
        {
            insufficientInput = true;
            oLog.log(Level.SEVERE, "Invalid CustomerData Schema " + sCustomerDataSchema);
        }
        if (surl == null || surl.length() == 0)
        {
            insufficientInput = true;
            oLog.log(Level.SEVERE, "Invalid Database URL " + surl);
        }
        if (insufficientInput)
        {
            throw new IllegalStateException("Invalid Inputs ");
        }

    }

    private static void generateStatementsForRestoreAction(String outDir, String dbName, String rulesSchema,
            String dataSchema, String customerDataSchema, String jdbcUrl, SchemaManager oldSchemaManager)
            throws Exception
    {
        DatabasePlatform dbPlatform = getDBPlatform(dbName);
        // Re-creates views, triggers and routines from the snapshot in the data schema.
        List<String> createSQls = oldSchemaManager.getCreateDDL(dbPlatform, dataSchema,
                new XPathFilter[]
                { new XPathFilter(PEGA_VIEW_GROUP + XPATH_OR + PEGA_TRIGGERS_ALL + XPATH_OR + PEGA_ROUTINE_GROUP_IGNORE_UDF) });

        // Customer-data objects are added only when that schema differs from the data schema,
        // avoiding duplicates.
        if (!customerDataSchema.equals(dataSchema))
        {
            createSQls.addAll(oldSchemaManager.getCreateDDL(dbPlatform, customerDataSchema, new XPathFilter[]
            { new XPathFilter(PEGA_VIEW_GROUP + XPATH_OR + PEGA_TRIGGERS_ALL + XPATH_OR + PEGA_ROUTINE_GROUP_IGNORE_UDF) }));
        }

        // Output creatSQl locations; create if nonexisting...
        File createDDLFilePath = new File(
                outDir + File.separator + "reverse" + File.separator + "create" + File.separator);
        createDDLFilePath.mkdirs();

        // The combined create script is overwritten; numbered create statement files follow in
        // their own folder.
        String createDDLFileName = File.separator + dbPlatform + "_create";
        printScript(createSQls, createDDLFilePath, createDDLFileName, dbPlatform);

        // print create statement files only when required
        if (createSQls != null)
        {
            File createStmtFilePath = new File(outDir + File.separator + "reverse" + File.separator + "create"
                    + File.separator + "createstatements" + File.separator);
            String createFileName = File.separator + "create_" + dbPlatform;
            createStmtFilePath.mkdirs();
            printStatements(createSQls, createStmtFilePath, 10, createFileName);
        }
    }

    private static void generateStatementsForDropAction(String outDir, String dbName, String rulesSchema,
                                                        String dataSchema, String customerDataSchema, String jdbcUrl,
                                                        SchemaManager oldSchemaManager,
                                                        Connection aConnection) throws Exception
    {
        // Builds its own generator and master manager, independent of the caller's.
        DatabasePlatform dbPlatform = getDBPlatform(dbName);
        SchemaGeneratorFileStore fileStore = new SchemaGeneratorFileStoreImpl(
                outDir + BACKTRACK_TO_BASEDIR_PATH, dbName);
        SchemaGenerator sg = new SchemaGenerator(fileStore);
        SchemaManager customerDataSchemaManager = sg.getSchemaManagerFromConnection(aConnection, rulesSchema,
                dataSchema,
                customerDataSchema, SchemaType.CUSTOMERDATA);
        SchemaManager dbSchemaManager = sg.getSchemaManagerFromConnection(aConnection, rulesSchema, dataSchema,
                customerDataSchema, SchemaType.DATA);

        SchemaManager masterSchemaManager = sg.getMasterSchemaManager(dbPlatform, rulesSchema, dataSchema,
                customerDataSchema);

        // Drops for the snapshot's views, triggers and routines.
        List<String> dropSQls = oldSchemaManager.getDropDDL(dbPlatform, dataSchema, new XPathFilter[]
        { new XPathFilter(PEGA_VIEW_GROUP + XPATH_OR + PEGA_TRIGGERS_ALL + XPATH_OR + PEGA_ROUTINE_GROUP_IGNORE_UDF) });

        // Drops for the same object kinds as they exist now in the live data schema, used to limit
        // the snapshot drops.
        List<String> existingObjectsSQL = dbSchemaManager.getDropDDL(dbPlatform, dataSchema, new XPathFilter[]
        { new XPathFilter(PEGA_VIEW_GROUP + XPATH_OR + PEGA_TRIGGERS_ALL + XPATH_OR + PEGA_ROUTINE_GROUP_IGNORE_UDF) });

        if (!customerDataSchema.equals(dataSchema))
        {
            dropSQls.addAll(oldSchemaManager.getDropDDL(dbPlatform, customerDataSchema, new XPathFilter[]
            { new XPathFilter(PEGA_VIEW_GROUP + XPATH_OR + PEGA_TRIGGERS_ALL + XPATH_OR + PEGA_ROUTINE_GROUP_IGNORE_UDF) }));
        }
        // Live customer-data drops are always added, even when it shares the data schema.
        existingObjectsSQL.addAll(
                customerDataSchemaManager.getDropDDL(dbPlatform, customerDataSchema, new XPathFilter[]
                { new XPathFilter(PEGA_VIEW_GROUP + XPATH_OR + PEGA_TRIGGERS_ALL + XPATH_OR + PEGA_ROUTINE_GROUP_IGNORE_UDF) }));

        // Handle triggers and non UDF routines from master in addition to the ones from restore point.
        List<String> masterObjectsSQL = getDropSQLFromMaster(masterSchemaManager, dbPlatform, rulesSchema,
                dataSchema, customerDataSchema);
        // retainAll keeps only statements textually identical to a drop for an existing object, so
        // objects missing from the live schema are not dropped; the same limit applies to the
        // master objects.
        dropSQls.retainAll(existingObjectsSQL);
        masterObjectsSQL.retainAll(existingObjectsSQL);
        // The HashSet removes duplicates between snapshot and master drops but has no defined
        // order, so the combined script's statement order is not that of either list.
        Set<String> dropSQLsSet = new HashSet<>(dropSQls);
        dropSQLsSet.addAll(masterObjectsSQL);

        // Output respective drop locations: create if nonexisting...
        File dropDDLFilePath = new File(
                outDir + File.separator + "reverse" + File.separator + "drop" + File.separator);
        dropDDLFilePath.mkdirs();

        String dropDDLFileName = File.separator + dbPlatform + "_drops";
        // The combined drop script includes both snapshot and master objects.
        printScript(new ArrayList<>(dropSQLsSet), dropDDLFilePath, dropDDLFileName, dbPlatform);

        // print drop statement files only when required
        if (dropSQls != null)
        {
            // Numbered statement files contain only the snapshot drops, without the extra master
            // objects that the combined script includes.
            File dropStmtFilePath = new File(outDir + File.separator + "reverse" + File.separator + "drop"
                    + File.separator + "dropstatements" + File.separator);
            String dropFileName = File.separator + "drop_" + dbPlatform;
            dropStmtFilePath.mkdirs();
            printStatements(dropSQls, dropStmtFilePath, 10, dropFileName);
        }
    }

    /**
     * Get list of Drop DDLs based on the master-schema XML. Intention is to get rid of deleted Triggers and Routines
     * objects from the master in addition to the ones from restore point
     *
     * @param masterSchemaManager
     * @param dataSchema
     * @param customerDataSchema
     * @return
     * @throws IOException
     * @throws InvalidSchemaXMLException
     * @throws SchemaManagerTransformerException
     */
    private static List<String> getDropSQLFromMaster(SchemaManager masterSchemaManager,
            DatabasePlatform dbPlatform,
            String rulesSchema,
            String dataSchema,
            String customerDataSchema) throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException
    {
        // Master views for data-type objects in the data schema, then for customer-data objects in
        // the customer-data schema.
        List<String> dropSQls = masterSchemaManager.getDropDDL(dbPlatform, dataSchema, new XPathFilter[]
        {
          XPathFilter.GetSchemaTypeFilter("data"),
          new XPathFilter(PEGA_VIEW_GROUP) });

        dropSQls.addAll(
                masterSchemaManager.getDropDDL(dbPlatform, customerDataSchema, new XPathFilter[]
                { XPathFilter.GetSchemaTypeFilter("customerdata"),
                  new XPathFilter(PEGA_VIEW_GROUP) }));

        // Master triggers whose table schematype includes the matching token, per schema.
        List<String> dropTriggerSQLs = masterSchemaManager.getDropDDL(dbPlatform, dataSchema, new XPathFilter[]
        {
          new XPathFilter(
                  PEGA_TRIGGER_SCHEMATYPE_DATA) });

        dropTriggerSQLs.addAll(
                masterSchemaManager.getDropDDL(dbPlatform, customerDataSchema, new XPathFilter[]
                { new XPathFilter(
                        PEGA_TRIGGER_SCHEMATYPE_CUSTOMERDATA) }));

        // Master routines from groups without a filter attribute, limited by schema type.
        List<String> dropnonUDFs = masterSchemaManager.getDropDDL(dbPlatform, dataSchema, new XPathFilter[]
        { XPathFilter.GetSchemaTypeFilter("data"),
          new XPathFilter(PEGA_ROUTINE_GROUP_FILTER_NON_UDF) });

        dropnonUDFs.addAll(
                masterSchemaManager.getDropDDL(dbPlatform, customerDataSchema, new XPathFilter[]
                { XPathFilter.GetSchemaTypeFilter("customerdata"),
                  new XPathFilter(PEGA_ROUTINE_GROUP_FILTER_NON_UDF) }));

        // Order of the result: views, then triggers, then routines.
        dropSQls.addAll(dropTriggerSQLs);
        dropSQls.addAll(dropnonUDFs);

        return dropSQls;
    }

    /**
     * @param dbPlatform Database platform
     * @param jdbcUrl JDBC url
     * @param rulesSchema Rules schema name
     * @param dataSchema Data schema name
     * @param customerDataSchema Customer Data schema name
     * @param aReversalSchemaFile
     * @throws ParserConfigurationException, InvalidSchemaXMLException, IOException
     */
    private SchemaManager getReversalSchemaManager(DatabasePlatform dbPlatform, String jdbcUrl, String rulesSchema,
                                                   String dataSchema, String customerDataSchema, String aReversalSchemaFile)
            throws ParserConfigurationException, InvalidSchemaXMLException, IOException
    {
        String reversalSchemaFile = aReversalSchemaFile;
        // With no file name given, ./logs is searched for the one snapshot matching this database.
        if (Strings.isNullOrEmpty(reversalSchemaFile))
        {
            reversalSchemaFile = searchReversalSchemaFile(dbPlatform, jdbcUrl, rulesSchema, dataSchema,
                    customerDataSchema);
        }

        // The name is resolved relative to ./logs, and the file must carry the expected database
        // ID.
        SchemaManager sm = validateSchemaFile(
                "." + File.separator + "logs" + File.separator + reversalSchemaFile, dbPlatform,
                rulesSchema, dataSchema, customerDataSchema, jdbcUrl);
        oLog.log(Level.INFO, "Using Schema File " + reversalSchemaFile + " for Reversal");
        return sm;
    }

    SchemaManager validateSchemaFile(String schemaFilePath, DatabasePlatform dbPlatform, String rulesSchema,
            String dataSchema, String customerDataSchema, String jdbcUrl)
            throws ParserConfigurationException, InvalidSchemaXMLException, IOException
    {
        File schemaFile = new File(schemaFilePath);
        if (!schemaFile.exists())
        {
            // BuildException from the build-tool library signals a missing file.
            throw new BuildException("Invalid schema file for reversal " + schemaFilePath);
        }
        // The expected ID is built from the URL and data schema and compared, ignoring case, with
        // the ID stored in the file.
        String databaseID = getUniqueName(jdbcUrl, dataSchema);
        SchemaManager sm = getCustomSchemaManager(dbPlatform, rulesSchema, dataSchema,
                customerDataSchema, jdbcUrl, schemaFile);
        if (!sm.getDatabaseID().toString().equalsIgnoreCase(databaseID))
        {
            throw new BuildException(
                    "Database ID mismatch. Expected ID " + databaseID + ", provided ID " + sm.getDatabaseID());
        }
        return sm;
    }

    private String searchReversalSchemaFile(
            DatabasePlatform dbPlatform, String jdbcUrl, String rulesSchema, String dataSchema,
            String customerDataSchema)
    {
        File logsDir = new File("." + File.separator + "logs");

        // Accepts only Reverse_ files that pass validateSchemaFile; any exception, including an ID
        // mismatch, rejects the file and is logged at FINE.
        FileFilter ff = pathname -> {
            boolean accepted = false;

            try
            {
                accepted = pathname.getName().startsWith("Reverse_")
                        && validateSchemaFile(pathname.getAbsolutePath(), dbPlatform, rulesSchema, dataSchema,
                                              customerDataSchema, jdbcUrl) != null;
            }
            catch (Exception e)
            {
                oLog.log(Level.FINE, "not accepted: " + pathname);
            }
            return accepted;
        };

        // Exactly one matching file is required; zero or several throw BuildException, the latter
        // after logging every match.
        if (logsDir.isDirectory() && logsDir.exists())
        {
            File[] files = logsDir.listFiles(ff);
            if (files.length == 0)
            {
                throw new BuildException("No schema files found for reversal in logs directory");
            }
            else if (files.length > 1)
            {
                oLog.log(Level.SEVERE,
                        "Multiple schema files found for reversal in logs directory. Set the reversal.schema.file.name property in setupDatabase.properties");
                oLog.log(Level.SEVERE, "Files Found: ");
                for (File f : files)
                {
                    oLog.log(Level.SEVERE, f.getName());
                }

                throw new BuildException(
                        "Multiple schema files found for reversal in logs directory. Set the reversal.schema.file.name property in setupDatabase.properties");
            }
            else
            {
                // Returns the bare name; getReversalSchemaManager adds the logs path back.
                return files[0].getName();
            }
        }
        throw new BuildException("Couldn't retrieve details about Schema File required for Reversal");
    }

    public static SchemaManager getCustomSchemaManager(DatabasePlatform dbPlatform, String rulesSchema,
            String dataSchema, String customerDataSchema, String jdbcUrl, File customSchemaFile)
            throws ParserConfigurationException, InvalidSchemaXMLException, IOException
    {

        // Same entity setup as the master and source managers; reads the static setupProperties,
        // so a SchemaGenerator must have been constructed first.
        try (InputStream in = new FileInputStream(customSchemaFile))
        {
            SchemaManager schemaMngrFromXML = new SchemaManager(in, dbPlatform, setupProperties);
            schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_QUAL, customerDataSchema);
            schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_CUSTOMERDATA_TBL_QUAL, customerDataSchema + ".");
            schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_DATA_QUAL, dataSchema);
            schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_DATA_TBL_QUAL, dataSchema + ".");
            schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_RULE_QUAL, rulesSchema);
            schemaMngrFromXML.setEntityValue(ENTITY_SCHEMA_RULE_TBL_QUAL, rulesSchema + ".");
            return schemaMngrFromXML;
        }
    }

    private static String getUniqueName(String url, String sDataSchema)
    {
        String uniqueFileName = sDataSchema + url; // url used to uniquely identify the database
        uniqueFileName = uniqueFileName.replaceAll("[/:@;=]", ""); // strip URL separator characters
        return uniqueFileName;
    }

    private List<String> getGrants(SchemaManager.DatabasePlatform aDBPlatform, Connection c, String aRulesSchema,
            String aDataSchema, String aCustomerDataSchema) throws Exception
    {
        // Reads the live rules schema and renders all of its create DDL in list mode.
        SchemaManager con = getSchemaManagerFromConnection(c, aRulesSchema, aDataSchema, aCustomerDataSchema,
                SchemaType.RULES);

        con.setSchemaType("rules");
        con.setMode(SchemaManager.OutputMode.DDL_LIST);

        List<String> all = con.getCreateDDL(aDBPlatform);
        List<String> grants = new ArrayList<>();
        // Keeps only statements starting with "grant" in any case; the rest go to a discarded
        // list.
        splitListUsingPrefix("grant", all, grants, new ArrayList<String>());

        return grants;
    }

    private boolean isMultiTenantEnvironment(final Connection conn, String aSchemaName) throws Exception
    {
        // Get the data base metadata information
        boolean hasTenantIdColumn = false;
        String schemaName = aSchemaName;
        DatabaseMetaData dbMetaData = conn.getMetaData();
        String baseTableName = "pr4_base";
        String tenantIdColumn = "pzTenantId";

        // Folds names to the database's stored case, e.g. for upper-case storage the lookup uses
        // PR4_BASE and PZTENANTID.
        IdentifierCase dbCaseScheme = getCaseSchemeForDB(dbMetaData);
        if (dbCaseScheme == IdentifierCase.LOWER)
        {
            schemaName = schemaName.toLowerCase();
            baseTableName = baseTableName.toLowerCase();
            tenantIdColumn = tenantIdColumn.toLowerCase();
        }
        else if (dbCaseScheme == IdentifierCase.UPPER)
        {
            schemaName = schemaName.toUpperCase();
            baseTableName = baseTableName.toUpperCase();
            tenantIdColumn = tenantIdColumn.toUpperCase();
        }

        // look for the tenant id column on the base table
        try (ResultSet resultSetColumn = dbMetaData.getColumns(null, schemaName, baseTableName, tenantIdColumn))
        {
            // Column 4 of a getColumns row is COLUMN_NAME; only the first row is checked.
            if (resultSetColumn.next())
            {
                String columnName = resultSetColumn.getString(4);
                if (columnName.equalsIgnoreCase(tenantIdColumn))
                {
                    hasTenantIdColumn = true;
                }
            }
        }

        return hasTenantIdColumn;
    }

    private IdentifierCase getCaseSchemeForDB(DatabaseMetaData aDBMetaData) throws SQLException
    {
        // Upper-case storage is checked first, so a driver reporting both is treated as
        // upper-case.
        if (aDBMetaData.storesUpperCaseIdentifiers())
        {
            return IdentifierCase.UPPER;
        }
        else if (aDBMetaData.storesLowerCaseIdentifiers())
        {
            return IdentifierCase.LOWER;
        }
        else
        {
            return IdentifierCase.MIXED;
        }
    }

    /**
     * Generate the list of tables from the given file. Each line is a table
     *
     * @param file
     * @return
     */
    private static List<String> fileToStringList(File file)
    {
        List<String> stringList = new ArrayList<>();
        // An unreadable or empty file yields an empty list; read errors are logged and return
        // whatever lines were read so far.
        if (file.canRead() && file.length() > 0)
        {
            try (BufferedReader reader = new BufferedReader(new FileReader(file)))
            {
                boolean more = true;
                while (more)
                {
                    String s = reader.readLine();
                    if (s == null)
                    {
                        more = false;
                    }
                    else
                    {
                        // Lines are kept verbatim, including blank ones and surrounding spaces.
                        stringList.add(s);
                    }
                }
            }
            catch (Exception e)
            {
                oLog.log(Level.SEVERE, "Encounter the following exception: ", e);
            }
        }
        return stringList;
    }

    /**
     * Utility method to generate an instance of a connection based on the arguments passed to ddl gen.
     * @param args Map generated by the main method of ddl gen.
     * @return Connection object
     * @throws Exception
     */
    private static Connection getConnectionFromArguments(Map<String, String> args) throws Exception
    {
        // Collects the connection flags and delegates to getDBConnection, which enforces the
        // credential rule.
        String sConnProps = args.get("-connprops");
        String sDriverPath = args.get("-driverpath");
        String sDriverClass = args.get("-driverclass");
        String sUsername = args.get("-username");
        String sPassword = args.get("-password");
        String surl = args.get("-url");
        return getDBConnection(sDriverPath, sDriverClass, surl, sConnProps, sUsername, sPassword);
    }

    /**
     * splitListUsingPrefix splits the contents of a given List in to two lists where one contains all values that start
     * with the specified prefix and the other contains all the values that do not start with the prefix.
     *
     * @param aPrefix
     *            The string that we are validating the beginning of each item of the original list against.
     * @param originalList
     *            The original list of Strings.
     * @param matchesPrefix
     *            An empty list that contains all the items that start with the specified prefix string.
     * @param notMatching
     *            An empty list that contains all the items that do not start with the specified prefix string.
     */
    private static void splitListUsingPrefix(String aPrefix, List<String> originalList, List<String> matchesPrefix,
            List<String> notMatching)
    {

        // All four arguments must be non-null; the two output lists are appended to, not cleared.
        String prefix = aPrefix;

        // do some extra validation...
        if (prefix == null)
        {
            throw new IllegalArgumentException("prefix cannot be null");
        }

        if (originalList == null)
        {
            throw new IllegalArgumentException("origionalList cannot be null");
        }

        if (matchesPrefix == null)
        {
            throw new IllegalArgumentException("matchesPrefix cannot be null");
        }

        if (notMatching == null)
        {
            throw new IllegalArgumentException("notMatching cannot be null");
        }

        // first uppercase the prefix...
        prefix = prefix.toUpperCase();

        // now go through the original list and look for matches...
        for (String elem : originalList)
        {
            // if the current item matches, add this element to list of matches
            // else add it to the list of non-matches.
            if (elem.toUpperCase().startsWith(prefix))
            {
                // Case-insensitive prefix match, e.g. "GRANT SELECT ON T" matches prefix "grant".
                matchesPrefix.add(elem);
            }
            else
            {
                notMatching.add(elem);
            }
        }

    }

    /**
     *
     * Scans given schemaType and returns source xml name used for ddl generation.
     *
     * @param aSchemaType
     * @return pegaSourceXMLName name used for ddl generation
     */
    private static String getSourceXMLFileName(SchemaType aSchemaType)
    {
        // Same mapping as getSourceFileName; a null type fails at the switch with
        // NullPointerException.
        switch (aSchemaType)
        {
            case RULES:
                return BELVAREX_SOURCE;
            case DATA:
                return PEGADATA_SOURCE;
            case CUSTOMERDATA:
                return CUSTOMERDATA_SOURCE;
            default:
                throw new IllegalStateException("Invalid schema type passed: " + aSchemaType);
        }
    }

    /**
     * This utility method collects the ddl which can run in a transaction, the ddl for dependent objects which runs
     * with its own transaction boundaries, and the UDF ddl.
     *
     * @param masterSchemaManager
     * @param aDBPlatform
     * @param dataSchemaFromDB
     * @param dataSchema
     * @param type
     * @return DDLScriptsList that contains altersStmts, udfStmts and dependantStmts
     * @throws IOException
     * @throws SchemaManagerTransformerException
     * @throws InvalidSchemaXMLException
     */
    @SuppressWarnings("PMD")
    private DDLScriptsList getZeroDownTimeScripts(SchemaManager masterSchemaManager, DatabasePlatform aDBPlatform,
            SchemaManager dataSchemaFromDB, String dataSchema, SchemaType type)
            throws IOException, InvalidSchemaXMLException, SchemaManagerTransformerException
    {
        List<String> altersScripts = new ArrayList<>();
        List<String> udfScripts = new ArrayList<>();
        List<String> dependantScripts = new ArrayList<>();

        // The master returns grouped changes, each with a change type and a transaction flag, for
        // one schema type.
        List<SchemaChanges> schemaChanges = masterSchemaManager.getUpdateDDLForData(dataSchemaFromDB, aDBPlatform,
                dataSchema, type.toString());

        //Categorize the ddl scripts into alter(table and sequence ddl's in tran), alter(with tran boundaries), UDF's
        for (SchemaChanges sc : schemaChanges)
        {
            // Dependents go to their own list only when flagged to run in a transaction; changes
            // matching none of the three branches, including dependents with that flag false, are
            // not collected.
            if (sc.runInTransaction() && sc.getChangeType() == DDLChangeType.TABLES_DEPENDENTS)
            {
                dependantScripts.addAll(sc.getUpdates());
            }
            else if (sc.getChangeType() == DDLChangeType.TABLES)
            {
                altersScripts.addAll(sc.getUpdates());
            }
            else if (sc.getChangeType() == DDLChangeType.UDF)
            {
                udfScripts.addAll(sc.getUpdates());
            }
        }

        // Returned lists are the ones built here, in the order the master reported the changes.
        DDLScriptsList scriptsLists = new DDLScriptsList();
        scriptsLists.setAltersStmts(altersScripts);
        scriptsLists.setUdfStmts(udfScripts);
        scriptsLists.setDependantStmts(dependantScripts);

        return scriptsLists;
    }

    /**
     * Creates a mapping between schemas and respective schema types. Always handle DataSchema and respective Customer
     * Data Schema (appended to the object in the list). Also Handle respective Rules Schema (appended to the object in
     * the list).
     *
     * @param rulesSchema
     * @param dataSchema
     * @param customerDataSchema
     * @return
     */
    @SuppressWarnings("PMD")
    static Map<String, List<String>> getSchemaToTypesMap(String rulesSchema, String dataSchema,
            String customerDataSchema)
    {
        // Includes the rules schema, since onlyData is false.
        return getSchemaToTypesMap(rulesSchema, dataSchema, customerDataSchema, false /* Only data */);
    }

    /**
     * Creates a mapping between schemas and respective schema types. Always handle DataSchema and respective Customer
     * Data Schema (appended to the object in the list). Also Handle respective Rules Schema (appended to the object in
     * the list) if onlyData is false (Caller wants to generate statements for all objects).
     *
     * @param rulesSchema
     * @param dataSchema
     * @param customerDataSchema
     * @param onlyData
     *            Flag to indicate if caller only wants to generate sql statements for DataSchema Objects
     * @return
     */
    static Map<String, List<String>> getSchemaToTypesMap(String rulesSchema, String dataSchema,
            String customerDataSchema, boolean onlyData)
    {
        // LinkedHashMap keeps insertion order: data schema first, then customer data, then rules,
        // with shared names merged into one entry, e.g. R, R, R gives {R=[data, customerdata,
        // rules]}.
        Map<String, List<String>> schemaToTypesMap = new LinkedHashMap<>();
        getOrCreateTypeList(schemaToTypesMap, dataSchema).add(SchemaType.DATA.toString());
        getOrCreateTypeList(schemaToTypesMap, customerDataSchema).add(SchemaType.CUSTOMERDATA.toString());
        if (!onlyData)
        {
            getOrCreateTypeList(schemaToTypesMap, rulesSchema).add(SchemaType.RULES.toString());
        }
        return schemaToTypesMap;
    }

    private static List<String> getOrCreateTypeList(Map<String, List<String>> schemaToTypesMap, String schemaName)
    {
        // Creates and stores an empty list on first use so later calls for the same schema add to
        // it.
        List<String> typeList = schemaToTypesMap.get(schemaName);
        if (typeList == null)
        {
            typeList = new ArrayList<>();
            schemaToTypesMap.put(schemaName, typeList);
        }
        return typeList;
    }

}
