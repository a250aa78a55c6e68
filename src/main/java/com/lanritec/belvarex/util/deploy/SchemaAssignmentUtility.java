package com.lanritec.belvarex.util.deploy;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.util.anttasks.condition.versioncomparison.ProductVersionComparisonCondition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * Usage SchemaAssignmentUtility:</P>
 * <p>
 * returns sets of tables to be remaped or moved
 * </p>
 * <p>
 * Usage:
 * com.lanritec.belvarex.util.deploy.SchemaAssignmentUtility -m <METHOD> -d <JDBC Driver PATH> -e <JDBC Driver Class> -l
 * <JDBC URL> -u <USERNAME> -p <PASSWORD> -c <CONNECTION PROPS> -s <SCHEMA> -r <RULES TABLE LIST> -f <OUTPUT FILE>
 * -b <PR4BASE>
 * </P>
 *
 *                       <p>
 *                       -m <METHOD> Name of a [list of] method, separated by commas,Valid methods are remap,
 *                       remaptorules, move, movetorules, check, movedata.
 *                       </p>
 *
 *                       <p>
 *                       -d <JDBC Driver Path> path to a jdbc driver
 *                       </P>
 *
 *                       <p>
 *                       -e <JDBC Driver Class> fully qualified java class name of the JDBC driver.
 *                       </p>
 *
 *                       <p>
 *                       -l <JDBC URL> database url
 *                       </p>
 *
 *                       <p>
 *                       -u <USERNAME> database user
 *                       </P>
 *
 *                       <p>
 *                       -p <PASSWORD> database password
 *                       </p>
 *
 *                       <p>
 *                       -c<CONNECTION PROPS> (OPTIONAL) path to a properties file Can be specified instead of
 *                       username/password
 *                       </p>
 *
 *                       <p>
 *                       -s <SCHEMA> database schema name
 *                       </p>
 *
 *                       <p>
 *                       -r <RULES TABLE LIST> (OPTIONAL) path to a list of rules tables
 *                       </p>
 *
 *                       <p>
 *                       -f <OUTPUT FILE> one or more comma separated list of paths to an output file. They must
 *                       match the number and order of the list of methods. If an entry is empty the output will
 *                       print to standard out.
 *                       </p>
 *
 *                       <p>
 *                       -b <PR4BASE> (OPTIONAL) The name of the pr4_base table, defaults to pr4_base
 *                       </P>
 *
 *                       <p>
 *                       -D <PLATFORM> database platform, -S <DATA SCHEMA> data schema name, -v <VERSION> Pega
 *                       version before the upgrade, -k skip truncatable tables, -w move the complete schema
 *                       </p>
 *
 */
public class SchemaAssignmentUtility {

    /**
     * Valid schema assignment strategies for retrieving tables.
     */
    public static enum SAU_Method {
        /**
         * Data-Admin-DB-Table records for tables that do not belong in the rules schema
         */
        GET_REMAP("remap", DEFAULT_DATABASE),
        /**
         * Data-Admin-DB-Table records from data for tables that belong in rules
         */
        GET_REMAP_TO_RULES("remaptorules", PEGADATA),
        /**
         * Tables to move to the rules schema
         */
        GET_MOVE("move", DEFAULT_DATABASE),
        /**
         * Tables from data that belong in rules
         */
        GET_MOVE_TO_RULES("movetorules", PEGADATA),
        /**
         * Data-Admin-DB-Table records mapped to the wrong database
         */
        CHECK("check", DEFAULT_DATABASE),
        /**
         * Data-Admin-DB records for mapped to shipped classes in Data Schema
         */
        MOVE_DATA("movedata", PEGADATA);

        private String command;
        private String dbName;

        private SAU_Method(String command, String dbName) {
            this.command = command;
            this.dbName = dbName;
        }

        String getCommand() {
            return command;
        }

        String getDBName() {
            return dbName;
        }

        /**
         * Matching is case-insensitive, so "Move" and "MOVE" both select GET_MOVE; a null or
         * unknown command throws IllegalStateException rather than returning null.
         */
        static SAU_Method getMethod(String command) {
            if (command == null) {
                throw new IllegalStateException("-m parameter must be a valid method for the SchemaAssignmentUtility");
            }
            for (SAU_Method method : values()) {
                if (method.getCommand().equalsIgnoreCase(command))
                    return method;
            }
            throw new IllegalStateException("-m option '" + command + "' is not a valid option for this utility.");
        }
    };

    private static final String BELVAREX = "BelvaRex";
    private static final String PEGADATA = "PegaDATA";
    private static final String mUsageMessage = "SchemaAssignmentUtility: returns sets of tables to be remaped or moved\n" + "Usage: com.lanritec.belvarex.util.deploy.SchemaAssignmentUtility -m <METHOD> -d <JDBC Driver PATH> -e <JDBC Driver Class> -l <JDBC URL> -u <USERNAME> -p <PASSWORD> -c <CONNECTION PROPS> -s <SCHEMA>\n" + "-r <RULES TABLE LIST> -f <OUTPUT FILE> -n <DADN>\n -b <PR4BASE>" + "where\n" + "<METHOD>\t\t\tremap, remaptorules, move, moveadmin, movetorules\n" + "<JDBC DRIVER PATH> path to a jdbc driver\n" + "<JDBC Driver Class> fully qualified java class name of the JDBC driver\n" + "<JDBC URL>\t\t\tdatabase url\n" + "<USERNAME>\t\t\tdatabase user\n" + "<PASSWORD>\t\t\tdatabase password\n" + "<CONNECTION PROPS>\tpath to a properties file (Can be specified instead of username/password\n" + "<SCHEMA>\t\t\tdatabase schema name\n" + "<RULES TABLE LIST>\tpath to a list of rules tables\n" + "<OUTPUT FILE>\t\t(OPTIONAL) an output file (If not specified the output will print to standard out)\n" + "<DADN>\t\t\t\t(OPTIONAL) The name of the Data-Admin-DB-Name to get the instances from, defaults to BelvaRex\n" + "<PR4BASE>\t\t\t(OPTIONAL) The name of the pr4_base table, defaults to pr4_base";
    private final String mSchema;
    private final SchemaAssignmentUtilityDataModel mModel;

    private static final String DEFAULT_DATABASE = "BelvaRex";

    private Set<String> mRuleIndexClassNames;
    private Set<String> mRuleTables;
    private boolean mIsCompleteMove;
    private String mDataSchema;
    private String sourcePegaVersion;
    private boolean skipTruncates;

    public SchemaAssignmentUtility(SchemaAssignmentUtilityDataModel aModel, String SchemaName,
            String pathToRuleTablesFile) throws IOException {
        this.mSchema = SchemaName;
        this.mRuleTables = getListOfRulesTables(pathToRuleTablesFile);
        mModel = aModel;
    }

    @VisibleForTesting
    public SchemaAssignmentUtility(SchemaAssignmentUtilityDataModel aModel, SAU_Method aMethod, String SchemaName,
            boolean skipTruncates) {
        this.skipTruncates = skipTruncates;
        this.mSchema = SchemaName;
        this.mRuleTables = getRuleTables(aMethod, skipTruncates);
        mModel = aModel;
    }

    public SchemaAssignmentUtility(SchemaAssignmentUtilityDataModel aModel, SAU_Method aMethod, String SchemaName,
            boolean skipTruncates, boolean isCompleteMove, String dataSchema, String sourcePegaVersion) {
        this.mSchema = SchemaName;
        this.mRuleTables = getRuleTables(aMethod, skipTruncates);
        mModel = aModel;
        mIsCompleteMove = isCompleteMove;
        mDataSchema = dataSchema;
        this.skipTruncates = skipTruncates;
        this.sourcePegaVersion = sourcePegaVersion;
    }

    /**
     * @param aMethod - a valid and non-null method
     * @return Rules table list
     */
    private Set<String> getRuleTables(SAU_Method aMethod, boolean skipTruncates) {

        // Only GET_MOVE, GET_REMAP and CHECK draw on the master schema; every other method gets an
        // empty set, so shouldBeRemapped and shouldBeMoved see no listed rules tables for them.
        MasterSchemaParser aSchemaXMLParser = new MasterSchemaParser();
        switch (aMethod) {
        case GET_MOVE:
            return aSchemaXMLParser.getRuleTablesNoViews(skipTruncates);
        case GET_REMAP:
            return aSchemaXMLParser.getRuleTablesWithViews();
        case CHECK:
            // CHECK upper-cases the names because getSetOfIncorrectlyMappedTables looks them up
            // with an exact contains on an upper-cased table name.
            Set<String> ruleTables = aSchemaXMLParser.getRuleTablesWithViews();
            List<String> ruleTablesUpper = new ArrayList<>();
            for (String table : ruleTables)
                ruleTablesUpper.add(table.toUpperCase());
            Set<String> ruleTableSet = new HashSet<>(ruleTablesUpper);
            return ruleTableSet;
        default:
            return new HashSet<>();
        }
    }

    /**
     * @param aMethod - a valid and non-null method
     * @return Table list
     */
    private Set<String> getDataTables(SAU_Method aMethod) {
        // Mirrors getRuleTables for data tables; methods other than GET_MOVE, GET_REMAP and CHECK
        // get an empty set.
        MasterSchemaParser aSchemaXMLParser = new MasterSchemaParser();
        switch (aMethod) {
        case GET_MOVE:
            return aSchemaXMLParser.getDataTablesNoViews();
        case GET_REMAP:
            return aSchemaXMLParser.getDataTablesWithViews();
        case CHECK:
            Set<String> dataTables = aSchemaXMLParser.getDataTablesWithViews();
            List<String> dataTablesUpper = new ArrayList<>();
            for (String table : dataTables)
                dataTablesUpper.add(table.toUpperCase());
            Set<String> dataTableSet = new HashSet<>(dataTablesUpper);
            return dataTableSet;
        default:
            return new HashSet<>();
        }
    }

    /**
     * This is the primary method used to find records that need to be acted upon
     *
     * @param fromDADN - the Data-Admin-DB-Name to pull the records from
     * @return a set of tables (returned as strings strings to be remapped
     * @throws Exception
     */
    public Set<String> getSetOfTablesToRemap(String fromDADN) throws Exception {

        return convertDADBTsToStrings(getTablesToRemap(fromDADN));
    }

    public Set<String> getSetOfTablesToRemapToRules(String fromDADN) throws Exception {
        return convertDADBTsToStrings(getTablesToRemapToRules(fromDADN));
    }

    public Set<String> getSetOfTablesToMoveToRules(String fromDADN) throws Exception {
        // Unlike the remap variants, this yields upper-case table names rather than instance keys,
        // so the result can be removed from the move set by table name.
        return getTablesToRemapToRules(fromDADN).stream().map(DataAdminDBTable::getTableName).map(t -> t.toUpperCase())
                .collect(Collectors.toSet());
    }

    /**
     * This set returns DATA-ADMIN-DB-TABLE records in uppercase with the instance key as the value
     *
     * @param tables
     * @return set (upper case instance keys)
     */
    private Set<String> convertDADBTsToStrings(Set<DataAdminDBTable> tables) {
        return tables.stream().map(dadbt -> dadbt.getInsKey().toUpperCase()).collect(Collectors.toSet());

    }

    /**
     * Returns the upper case names of the tables to move to the rules schema.
     *
     * @param fromDADN
     * @return returns a set of table names to be moved
     */
    public Set<String> getSetOfTablesToMove(String fromDADN) throws Exception {

        // The order of steps matters: rules tables and movable mapped tables are added first, the
        // PegaDATA tables bound for rules are removed, infrastructure tables may be added,
        // truncatable tables are dropped, and the existence check runs last on the final set.
        Set<String> set = new HashSet<>();
        // Add rules tables in upper case
        mRuleTables.forEach(table -> set.add(table.toUpperCase()));

        // getTablesToMove(fromDADN) returns Data-Admin-DB-Table records for tables that should be moved
        getTablesToMove(fromDADN).forEach(dadbt -> set.add(dadbt.pyTableName.toUpperCase()));

        // Remove the tables of "PegaDATA" that belong in rules
        getSetOfTablesToMoveToRules("PegaDATA").forEach(table -> set.remove(table));

        // if complete move is set we need to append all tables already available in
        // schema which are part of infrastructure or created by tenannt/customer".
        if (mIsCompleteMove) {
            // Any table in the schema that is neither mapped by a Data-Admin-DB-Table record nor
            // listed in the master schema is treated as customer or infrastructure created, and is
            // moved as well.
            Set<String> nonPegaTables = getCustomerOrInfrastructureCreatedTables(this.mSchema);
            System.out.println("Non pega tables present in schema: " + nonPegaTables);
            set.addAll(nonPegaTables);
        }

        // This runs after the complete-move step, so truncatable tables are dropped even when they
        // were brought in as non-Pega tables.
        if (skipTruncates)
            set.removeAll(getTruncatableTableSet());

        // checking the tables that actually exist in the schema
        mModel.getExistingTablesFromDBMetadata(set);

        return set;

    }

    private Set<String> getCustomerOrInfrastructureCreatedTables(String schema) throws Exception {
        Set<String> tablesInSchema = mModel.getAllTablesFromDBMetadata(schema);
        Set<String> allValidPegaTables = new HashSet<>();
        Set<DataAdminDBTable> dadts = getAllDADT(schema);
        dadts.forEach(dadt -> allValidPegaTables.add(dadt.getTableName().toUpperCase()));
        MasterSchemaParser aSchemaXMLParser = new MasterSchemaParser();
        Set<String> allTablesInMasterXML = aSchemaXMLParser.getAllTablesNoViews();
        allTablesInMasterXML.forEach(table -> allValidPegaTables.add(table.toUpperCase()));
        // The comparison is exact against upper-cased names, so it assumes the metadata call
        // returns table names in upper case; otherwise every table would look customer-created.
        return tablesInSchema.stream().filter(table -> !allValidPegaTables.contains(table))
                .collect(Collectors.toSet());
    }

    /**
     * This is the primary method used to find records that need to be acted upon
     *
     * @param fromDADN - the Data-Admin-DB-Name to pull the records from
     * @return the Data-Admin-DB-Table records for tables to be moved
     */
    private Set<DataAdminDBTable> getTablesToMove(String fromDADN) throws Exception {
        // getAllIndexes names on rules and cache this
        mRuleIndexClassNames = getRuleIndexClassNames(this.mSchema);

        // getDADTforDADN gets DataAdminDBTable records for the DADN
        return getDADTForDADN(fromDADN, this.mSchema).stream()
                .filter(dataAdminDBTable -> shouldBeMoved(dataAdminDBTable)).collect(Collectors.toSet());
    }

    /**
     * This is the primary method used to find records that need to be acted upon
     *
     * @param fromDADN - the Data-Admin-DB-Name to pull the records from
     * @return the Data-Admin-DB-Table records for tables to be remapped
     */
    private Set<DataAdminDBTable> getTablesToRemap(String fromDADN) throws Exception {

        // getAllIndexes names on rules
        mRuleIndexClassNames = getRuleIndexClassNames(this.mSchema);

        return getDADTForDADN(fromDADN, this.mSchema).stream()
                .filter(dataAdminDBTable -> shouldBeRemapped(dataAdminDBTable)).collect(Collectors.toSet());
    }

    /**
     * This is the primary method used to find records that need to be acted upon
     *
     * @param fromDADN - the Data-Admin-DB-Name to pull the records from
     * @return a set of dataAdminDBTables to remap to BelvaRex
     * @throws Exception
     */
    private Set<DataAdminDBTable> getTablesToRemapToRules(String fromDADN) throws Exception {
        // returns DADBTs for specified DADN which match a list of hard coded strings
        Set<String> tablesToMoveToRules = Sets.newHashSet("PR_LINK_FEATURE");
        // Only tables whose upper-cased name is in the fixed list are selected, currently just
        // PR_LINK_FEATURE.
        return getDADTForDADN(fromDADN, this.mSchema).stream()
                .filter(dadbt -> tablesToMoveToRules.contains(dadbt.pyTableName.toUpperCase()))
                .collect(Collectors.toSet());
    }

    private Set<DataAdminDBTable> getAllTables() throws Exception {
        // getAllIndexes names on rules
        mRuleIndexClassNames = getRuleIndexClassNames(this.mSchema);
        return getAllDADT(this.mSchema);
    }

    /**
     * Simple utility to determine if the logging object should write to an external file or to System.out.
     *
     * @param filename - a filepath to write to if applicable
     * @return the stream to write to
     * @throws java.io.IOException
     */
    static final PrintStream getPrintStream(String filename) throws IOException {
        PrintStream ps;
        // A null or empty filename means standard output.
        if (filename == null || "".equals(filename)) {
            ps = System.out;
        } else {
            ps = new PrintStream(new File(filename));
        }
        return ps;
    }

    private static void writeSetToFile(String fileName, Set<String> set) throws IOException {

        PrintStream ps;
        if (Strings.isNullOrEmpty(fileName)) {
            ps = System.out;
        } else {
            ps = new PrintStream(new File(fileName));
        }

        if (ps == System.out) {
            set.forEach(ps::println);
            ps.flush();
            return;
        }

        // A file stream is closed after writing; System.out is left open so that later output
        // can still be printed to standard output.
        try (final PrintStream lps = ps) {
            set.forEach(lps::println);
        }

    }

    private static void printUsage() {
        System.out.println(mUsageMessage);
    }

    /**
     *
     * @param table the specific table to compare against
     * @return True - if the table is an member of the mRuleIndexClassNames
     */
    boolean isRuleIndexTable(DataAdminDBTable table) {
        // This needs mRuleIndexClassNames to be loaded first by getTablesToMove, getTablesToRemap
        // or getAllTables.
        for (String s : mRuleIndexClassNames) {
            if (s.equalsIgnoreCase(table.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Utility method to determine if the specified table should be remapped or not.
     *
     * @param table An individual table to check
     * @return true - if the table should be remapped false - if the table should not be remapped (belongs in the Rules
     *         Schema)
     */
    private boolean shouldBeRemapped(DataAdminDBTable table) {
        // This is the exact inverse of shouldBeMoved's table-based checks: a listed rules table, a
        // RULE- class, or an INDEX- class indexing rules stays in rules, and anything else is
        // remapped.
        String classname = table.pyClassName.toUpperCase();

        if (containsIgnoreCase(mRuleTables, table.pyTableName)) {
            return false;
        }
        if (classname.startsWith("RULE-")) {
            return false;
        }
        if (classname.startsWith("INDEX-")) {
            if (isRuleIndexTable(table)) {
                return false;
            }
        }
        return true;
    }

    private boolean shouldBeMoved(DataAdminDBTable table) {
        // After split schema upgrade, there is no way to determine based on DADT table mapping
        // Hence no need to do partial move, we will move entire schema from source to target db.
        if (isVersionAfterSplitSchemaModel(this.sourcePegaVersion))
            return true;

        String classname = table.pyClassName.toUpperCase();
        if (containsIgnoreCase(mRuleTables, table.pyTableName)) {
            return true;
        }
        if (classname.startsWith("RULE-")) {
            return true;
        }
        if (classname.startsWith("INDEX-")) {
            if (isRuleIndexTable(table)) {
                return true;
            }
        }
        return false;
    }

    private boolean isVersionAfterSplitSchemaModel(String version) {
        if (Objects.isNull(version) || version.isEmpty())
            return false;

        ProductVersionComparisonCondition condition = new ProductVersionComparisonCondition();
        condition.setVersion(version);
        condition.withCompareType(ProductVersionComparisonCondition.CompareType.LESS);
        condition.setCompareToVersion("07-10");
        // The result is true when the version is not less than "07-10", so "07-10" itself counts
        // as after the split.
        return !condition.eval();

    }

    private static boolean containsIgnoreCase(Iterable<String> collection, String value) {
        for (String v : collection) {
            if (value.equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    private Set<String> getRuleIndexClassNames(String schema) throws Exception {
        return mModel.getIndexesOnRulesTables(schema);
    }

    /**
     * @param pathToRuleTablesFile
     * @return the table names, one per line of the file
     * @throws java.io.IOException
     */
    static Set<String> getListOfRulesTables(String pathToRuleTablesFile) throws IOException {
        File f = new File(pathToRuleTablesFile);
        if (!f.exists()) {
            throw new FileNotFoundException("File " + pathToRuleTablesFile + " not found.");
        }

        Scanner scan = null;
        try {
            scan = new Scanner(f);
            // The "\A" delimiter reads the whole file as one token. An empty file makes next()
            // throw NoSuchElementException.
            String text = scan.useDelimiter("\\A").next();
            text = text.replace("\r", "");
            // After removing carriage returns, lines are split on "\n", which handles both Windows
            // and Unix line endings. Blank lines become empty entries and are kept.
            String[] tables = text.split("\n");
            return new HashSet<>(Arrays.asList(tables));
        } finally {
            if (scan != null)
                scan.close();
        }

    }

    /**
     * @return dataAdminDBTables - a Set if DataAdminDBTable records
     * @throws Exception
     */
    private Set<DataAdminDBTable> getDADTForDADN(String DADN, String schema) throws Exception {

        return mModel.getDADTForDADN(DADN, schema);

    }

    /**
     * @return dataAdminDBTables - a Set if DataAdminDBTable records
     * @throws Exception
     */
    private Set<DataAdminDBTable> getAllDADT(String schema) throws Exception {

        return mModel.getAllDADT(schema);

    }

    /**
     * Validate table set.
     *
     * @param set a set of tables
     * @throws Exception
     */
    public Set<String> validateTableSet(Set<String> set) throws Exception {
        return mModel.validateTableSet(set);
    }

    /**
     * @return the set of upper case names written to the output
     */
    public Set<String> performAction(SAU_Method method, String outputFileName) throws Exception {
        Set<String> results = null;
        Set<String> explicitlyMappedTables = null;
        String DADN = method.getDBName();
        switch (method) {
        case GET_MOVE:
            // Only the move variants are checked for explicitly mapped tables; if any are found,
            // nothing is written and an exception aborts the run.
            results = getSetOfTablesToMove(DADN);
            explicitlyMappedTables = validateTableSet(results);
            break;
        case GET_REMAP:
            results = getSetOfTablesToRemap(DADN);
            break;
        case CHECK:
            results = getSetOfIncorrectlyMappedTables();
            break;
        case GET_MOVE_TO_RULES:
            results = getSetOfTablesToMoveToRules(DADN);
            explicitlyMappedTables = validateTableSet(results);
            break;
        case GET_REMAP_TO_RULES:
            results = getSetOfTablesToRemapToRules(DADN);
            break;
        case MOVE_DATA:
            // MOVE_DATA reads from the data schema given with -S, not from the -s schema.
            results = mModel.getDataTablesMappedToShippedClasses(this.mDataSchema);
            break;
        default:
            throw new UnsupportedOperationException("'" + method.getCommand() + "' is not a supported operation.");
        }
        if (explicitlyMappedTables != null && !explicitlyMappedTables.isEmpty()) {
            System.out.println(
                    "\nThis system uses a non-standard configuration and requires special considerations during upgrade.");
            System.out.println("Please contact Pega Global Customer Service before continuing.\n");
            System.out.println("The following Data-Admin-DB-Table records are explictly mapped to a schema:");
            for (String table : explicitlyMappedTables) {
                System.out.println(table);
            }
            throw new IllegalStateException(
                    "Encountered a Data-Admin-DB-Table(s) (" + explicitlyMappedTables + ") mapped to an explicit schema");
        }

        writeSetToFile(outputFileName, results);
        return results;
    }

    /**
     * @return Table list which required remap operation
     */
    public Set<String> getSetOfIncorrectlyMappedTables() throws Exception {
        Set<DataAdminDBTable> all = getAllTables();
        Set<String> results = new HashSet<>();
        Set<String> dataTables = getDataTables(SAU_Method.CHECK);
        Set<String> rulesTables = getRuleTables(SAU_Method.CHECK, false);
        for (DataAdminDBTable table : all) {
            // A record is flagged when its database name is BelvaRex but its table is a master
            // data table, or the reverse. Records mapped to any other database are ignored.
            if (BELVAREX.equalsIgnoreCase(table.pyDatabaseName) && dataTables.contains(table.pyTableName.toUpperCase())) {
                System.out.println(table.pzInsKey.toUpperCase() + " is mapped to rules it should be mapped to data");
                results.add(table.pzInsKey.toUpperCase());
            } else if (PEGADATA.equalsIgnoreCase(table.pyDatabaseName)
                    && rulesTables.contains(table.pyTableName.toUpperCase())) {
                System.out.println(table.pzInsKey.toUpperCase() + " is mapped to data it should be mapped to rules");
                results.add(table.pzInsKey.toUpperCase());
            }
        }
        return results;
    }

    private Set<String> getTruncatableTableSet() {
        MasterSchemaParser aSchemaXMLParser = new MasterSchemaParser();
        // Truncatable tables are the rules tables present only when truncatable tables are
        // included, for example 10 with and 7 without gives 3.
        Set<String> allTables = aSchemaXMLParser.getRuleTablesNoViews(false);
        Set<String> allNonCachedTablesInMaster = aSchemaXMLParser.getRuleTablesNoViews(true);
        allTables.removeAll(allNonCachedTablesInMaster);
        return allTables.stream().map(String::toUpperCase).collect(Collectors.toSet());
    }

    static Map<String, String> processCmdArgs(String aCmdSpec, String[] aArgs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < aArgs.length; i++) {
            String arg = aArgs[i];
            if (isFlag(arg)) {
                String flag = arg.substring(1);
                // This is a plain substring search, so an undeclared flag whose letters happen to
                // appear in the spec, such as "-+", still passes.
                int pos = aCmdSpec.indexOf(flag);
                if (pos == -1) {
                    System.out.println("Unrecognized parameter '" + arg + "'");
                    System.out.println(mUsageMessage);
                    System.exit(1);
                }
                if (hasArg(aCmdSpec, flag)) {
                    i++;
                    // If a value flag is the last argument, aArgs[i] throws
                    // ArrayIndexOutOfBoundsException.
                    m.put(arg, aArgs[i]);
                } else {
                    // Flags that take no value map to "", so callers test them for presence with
                    // != null.
                    m.put(arg, "");
                }
            }
        }
        return m;
    }

    static boolean isFlag(String aArg) {
        return aArg != null && aArg.length() > 1 && aArg.indexOf("-") == 0;
    }

    // a flag followed by '+' in the spec takes a value
    static boolean hasArg(String aSpec, String aFlag) {
        int pos = aSpec.indexOf(aFlag);
        // When a flag ends the spec, there is no "+" after it, so it takes no value.
        if (aSpec.length() == pos + 1)
            return false;
        if (aSpec.charAt(pos + aFlag.length()) == '+')
            return true;
        return false;
    }

    public static void main(String[] args) {
        // system exit codes
        // standard exit code is 0

        Map<String, String> mArgs = processCmdArgs("m+" + "d+" + "e+" + "l+" + "u+" + "p+" + "c+" + "s+" + "r+" + "f+"
                + "r+" + "b+" + "D+" + "S+" + "v+" + "kw", args);

        String methodString = mArgs.get("-m");
        String jdbcDriverPath = mArgs.get("-d");
        String jdbcURL = mArgs.get("-l");
        String jdbcDriverClass = mArgs.get("-e");
        String jdbcUsername = mArgs.get("-u");
        String jdbcPassword = mArgs.get("-p");
        String jdbcProps = mArgs.get("-c");
        String jdbcSchema = mArgs.get("-s");
        String rulesTableList = mArgs.get("-r");
        String filename = mArgs.get("-f");
        String baseTable = mArgs.get("-b");
        String dbPlatform = mArgs.get("-D");
        String skipTruncates = mArgs.get("-k");
        String moveCompelteSchema = mArgs.get("-w");
        String dataSchema = mArgs.get("-S");
        String preupgradePegaVersion = mArgs.get("-v");
        int exitCode = 0;

        System.out.println("Platform = " + dbPlatform);
        System.out.println("skipTruncates value = " + skipTruncates);
        System.out.println("moveCompelteSchema value = " + moveCompelteSchema);

        try {
            // There should be one outputFile for every method
            String[] methods = methodString.split(",");
            String[] files = filename.split(",");

            if (methods.length != files.length) {
                throw new IllegalStateException(
                        "The number of specified methods (-m) must match the number of output files (-f): mLength=" + methods.length
                                + ", fLength=" + files.length);
            }

            if (jdbcSchema == null || "".equals(jdbcSchema)) {
                throw new IllegalStateException("-s parameter must be provided");
            }

            System.out.println("Filename:" + filename);
            final SchemaAssignmentUtilityDataModel model = new SchemaAssignmentUtilityDataModelImpl(jdbcDriverPath,
                    jdbcURL, jdbcDriverClass, dbPlatform, jdbcUsername, jdbcPassword, jdbcProps, jdbcSchema, baseTable);
            for (int i = 0; i < methods.length; i++) {
                SAU_Method method = SAU_Method.getMethod(methods[i]);
                System.out.println("Executing method '" + method + "' -- writing output to '" + files[i] + "'");
                final SchemaAssignmentUtility su;
                // Given -r, the file-based constructor is used, and the skip-truncate,
                // complete-move, data-schema and version options are ignored.
                if (rulesTableList == null) {
                    su = new SchemaAssignmentUtility(model, method, jdbcSchema, skipTruncates != null, moveCompelteSchema != null,
                            dataSchema, preupgradePegaVersion);
                } else {
                    su = new SchemaAssignmentUtility(model, jdbcSchema, rulesTableList);
                }
                su.performAction(method, files[i]);
            } // end of for loop
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            exitCode = 1;
        } finally {
            if (exitCode != 0) {
                printUsage();
            }
            // The exit always happens here, so the exit code is 1 on any exception and 0
            // otherwise.
            System.exit(exitCode);
        }

    }

}
