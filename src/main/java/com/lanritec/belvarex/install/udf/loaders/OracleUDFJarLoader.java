/*
 * Installs the class files of a jar into one or two Oracle schemas by staging them in a temporary
 * table. The table is dropped (errors ignored) and recreated, then one row per class entry is
 * inserted as name plus bytes. Next, each target schema gets a "create or replace java class"
 * statement per class that reads its blob back from that table, and finally the table is dropped
 * again. On a database error a banner is logged and the exception is rethrown, leaving the table
 * for the next run's leading drop to remove.
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;
import com.lanritec.belvarex.install.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class OracleUDFJarLoader extends AbstractUDFJarLoader {

    private static final String VERSION = "$Id: OracleUDFJarLoader.java 185388 2016-04-04 11:07:47Z DevUserOne $";

    private static final String TABLE_NAME = "pz_blobtable";

    static final String DROP_TABLE_SQL = "drop table " + TABLE_NAME;
    /**
     * The class name column holds at most 96 characters, so an Oracle insert of a longer jar entry
     * name fails.
     */
    static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + " (pzclassname varchar2(96), pzbinarycontent blob)";
    /**
     * The first placeholder takes the entry name and the second the entry's bytes, bound in that
     * order in loadClassesToTemporaryTable.
     */
    static final String LOAD_TEMP_SQL = "insert into " + TABLE_NAME + " values (?, ?)";

    /**
     * The logger is static, so a handler added by any constructor applies to the messages of every
     * instance.
     */
    private static Logger logger = Logger.getLogger(OracleUDFJarLoader.class.getSimpleName());    
    private Loggable oLog = new Loggable(logger);

    public OracleUDFJarLoader(ConnectionWrapper connection, String jarPath, String jarName, boolean dataOnly, boolean rulesOnly, Handler handler) {
        super(connection, jarPath, jarName, dataOnly, rulesOnly, handler);

        if (handler != null) {
            logger.addHandler(handler);
        }
    }

    /**
     * jarName is filled in by the builder's validation, so this constructor sees a non-null name
     * only when called from build().
     */
    public OracleUDFJarLoader(UDFJarLoaderBuilder builder) {
        this(builder.getConnection(), builder.getJarPath(), builder.getJarName(), builder.isDataOnly(), builder.isRulesOnly(), builder.getLogHandler());
    }

    @Override
    public void load() throws SQLException, IOException {
        oLog.writeMessage("Loading UDF jar on Oracle DB");
        installJarOnOracle();
    }

    private void installJarOnOracle() throws SQLException, IOException {
        // Upper-casing both names makes two names that differ only in case the same string before
        // duplicates are removed.
        String dataSchema = connection.getDataSchema().toUpperCase();
        String rulesSchema = connection.getRulesSchema().toUpperCase();

        // Get the schemas to load the jar onto, does NOT contain duplicates.
        Set<String> schemas = getSchemasToLoad(rulesSchema, dataSchema);

        try {
            // Dropping first clears a table left by an earlier failed run; without it the create
            // would fail because the table already exists.
            dropTemporaryTable();
            createTemporaryTable();

            // Load classes to the temporary table.
            Set<String> classesLoaded = loadClassesToTemporaryTable();

            // Link the temporary table to the class definitions in the target schemas.
            for (String schema : schemas) {
                // Every schema is created from the same staged rows, so all schemas receive an
                // identical set of classes.
                loadClassesToSchemas(schema, classesLoaded);
            }

            // Drop the temporary table, if this fails, do not report the error; it is dropped again on the next run.
            dropTemporaryTable();
        } 
        catch (SQLException ex) {
        	// The temporary table is not dropped on this path; the rethrow keeps the failure
        	// visible to the caller.
        	oLog.writeErrorException(ex, "Encountered database error attempting to load jar into Oracle: ");
        	oLog.writeMessage("\n*****************************************************************************************************\n\n" +
                        "Encountered database error attempting to load UDF library onto Oracle, clean schema before running again.\n\n" +
                        "*****************************************************************************************************");
            throw ex;
        }
    }

    /**
     * Every SQLException is swallowed, including the one raised on a first run when the table does
     * not exist yet.
     */
    private void dropTemporaryTable() {
        try (Statement s = connection.createStatement()) {
            s.executeUpdate(DROP_TABLE_SQL);
        } catch (SQLException e) {
            // Dropping of the table is best effort.
        }
    }

    private void createTemporaryTable() throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.executeUpdate(CREATE_TABLE_SQL);
        }
    }

    /**
     * Keys are full entry names such as "a/b/C.class"; Collectors.toMap would throw
     * IllegalStateException if two entries shared a name.
     */
    private Set<String> loadClassesToTemporaryTable() throws SQLException, IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            oLog.writeMessage("Getting the jar file from " + jarPath);
            
            // Find all the class files in the jar.
            Map<String, JarEntry> classesToLoad = jar.stream()
                .filter(entry -> entry.getName().endsWith(".class"))
                .collect(Collectors.toMap(entry -> entry.getName(), entry -> entry));
            
            try (PreparedStatement p = connection.prepareStatement(LOAD_TEMP_SQL)) {
                // Load every class file from the jar to the temporary table.
                for (String className : classesToLoad.keySet()) {
                    InputStream stream = jar.getInputStream(classesToLoad.get(className));
                    p.setString(1, className);
                    p.setBinaryStream(2, stream, stream.available());
                    // One insert runs per class entry, so the table ends with exactly one row per
                    // key in the map.
                    p.execute();
                }
            }
            
            // The loaded class names are returned so each schema loads exactly these classes.
            return classesToLoad.keySet();
        }
    }

    /**
     * A failure partway through stops the loop, and classes already created in this schema stay in
     * place.
     */
    private void loadClassesToSchemas(String schema, Set<String> classNames) throws SQLException {
        try (Statement s = connection.createStatement()) {
            for (String className : classNames) {                
                s.executeUpdate(getLoadSQL(schema, className));
                oLog.writeMessage("Java class " + className + " loaded to the database in schema " + schema + ".");
            }
            oLog.writeMessage("Jar file successfully loaded.");
        }
    }

    /**
     * For example, schema "APP" and class "a/B.class" give "create or replace java class schema
     * APP using blob(select pzbinarycontent from pz_blobtable where pzclassname='a/B.class')"; the
     * schema is inserted unquoted.
     */
    static String getLoadSQL(String schema, String className) {
        // Quotes in the class name are doubled so it stays a single SQL literal.
        return "create or replace java class schema " + schema + " using blob(select pzbinarycontent from " + TABLE_NAME + " where pzclassname='" + className.replace("'", "''") + "')";
    }

}
