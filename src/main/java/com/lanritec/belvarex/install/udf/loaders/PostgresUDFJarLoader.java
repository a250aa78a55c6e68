/*
 * Installs a whole jar file into one or two PostgreSQL schemas through the sqlj database
 * functions. For each schema the jar is stored under the name schema plus jarName, joined with no
 * separator. A jar_repository lookup on that name decides between replacing the stored jar and
 * installing it fresh. A fresh install also appends the name to the schema's classpath. A database
 * error is logged and rethrown, which stops the remaining schemas while leaving earlier ones
 * installed.
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;
import com.lanritec.belvarex.install.Loggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class PostgresUDFJarLoader extends AbstractUDFJarLoader {

    private static final String VERSION = "$Id: PostgresUDFJarLoader.java 182937 2016-03-21 13:48:52Z DevUserTwo $";

    private static Logger logger = Logger.getLogger(PostgresUDFJarLoader.class.getSimpleName());
    private Loggable oLog = new Loggable(logger);

    /**
     * The install and replace calls take the jar bytes, the stored name and a boolean, in that
     * order.
     */
    static final String sPGInstallJar = "select sqlj.install_jar(?, ?, ?)";
    static final String sPGReplaceJar = "select sqlj.replace_jar(?, ?, ?)";
    /**
     * set_classpath takes the schema and the full new path; get_classpath returns the current path
     * for a schema.
     */
    static final String sPGSetClassPath = "select sqlj.set_classpath(?, ?)";
    static final String sPGGetClassPath = "select sqlj.get_classpath(?)";
    /**
     * The query reads every stored jar name, and the match against the wanted name is made in
     * Java.
     */
    static final String sPGCheckForJar = "select jarname from sqlj.jar_repository";
    /**
     * Sent as the third, boolean argument of both install_jar and replace_jar, and always false
     * here.
     */
    static final boolean sPGDescriptorVar = false;

    public PostgresUDFJarLoader(ConnectionWrapper connection, String jarPath, String jarName, boolean dataOnly, boolean rulesOnly, Handler handler) {
        super(connection, jarPath, jarName, dataOnly, rulesOnly, handler);

        if (handler != null) {
            logger.addHandler(handler);
        }
    }

    /**
     * jarName comes from the builder's validation, so it is non-null only when this runs inside
     * build().
     */
    public PostgresUDFJarLoader(UDFJarLoaderBuilder builder) {
        this(builder.getConnection(), builder.getJarPath(), builder.getJarName(), builder.isDataOnly(), builder.isRulesOnly(), builder.getLogHandler());
    }

    @Override
    public void load() throws SQLException, IOException {
        oLog.writeMessage("Loading UDF jar on Postgres DB");
        installJarOnPostgres();
    }

    private void installJarOnPostgres() throws SQLException, IOException {
        File jarFile = new File(jarPath);

        // Lower-casing both names makes names that differ only in case the same string before
        // duplicates are removed.
        String dataSchema = connection.getDataSchema().toLowerCase();
        String rulesSchema = connection.getRulesSchema().toLowerCase();

        // Get the schemas to load the jar onto, does NOT contain duplicates.
        Set<String> schemas = getSchemasToLoad(rulesSchema, dataSchema);

        try {
            for (String schema : schemas) {
                // look for existing jar already loaded in the schema. Load a new jar or replace existing depending on whether
                // it is present or not.
                if (isJarLoadedPostgres(schema, jarName, connection)) {
                    replaceJarOnPostgres(jarFile, schema, jarName, connection);
                }
                else {
                    loadJarIntoPostgres(jarFile, schema, jarName, connection);
                }

                oLog.writeMessage("Jar file successfully loaded to schema " + schema);
            }
        } catch (SQLException ex) {
        	oLog.writeErrorMessage("Encountered a database problem when attempting to load jar onto PostgreSQL: " + ex.getMessage());
        	oLog.writeErrorMessage("\n*****************************************************************************************************\n\n" +
                        "Encountered database error attempting to load UDF library onto PostgreSQL, clean schema before running again.\n\n" +
                        "*****************************************************************************************************");
            throw ex;
        }
    }

    /**
     * Checks if the jar is already installed in the Postgres DB
     */
    private boolean isJarLoadedPostgres(String aSchema, String aPGJarName, ConnectionWrapper aConnection) throws SQLException {
        // For example, schema "data" and jarName "UDFLIB" give "dataUDFLIB", and the comparison
        // below is exact and case-sensitive.
        String installedJarName = aSchema + aPGJarName;

        // Rows with a null name are skipped, and the scan stops at the first match.
        try (PreparedStatement pPGCheckForJar = aConnection.prepareCall(sPGCheckForJar); ResultSet rs = pPGCheckForJar.executeQuery()) {
            while (rs.next()) {
                String pgJarName = rs.getString(1);
                if (pgJarName != null && pgJarName.equals(installedJarName)) {
                    oLog.writeMessage("Jar is already loaded in schema " + aSchema + " --replacing it.");
                    return true;
                }
            }
        }

        oLog.writeMessage("Jar is not already loaded in schema " + aSchema);
        return false;
    }

    /**
     * Replaces the UDF jar loaded into the PostgreSQL database.
     */
    private void replaceJarOnPostgres(File aJarFile, String aSchema, String aPGJarName, ConnectionWrapper aConnection) throws SQLException, IOException {
        oLog.writeMessage("Replacing " + aPGJarName + " in schema " + aSchema);

        // The same naming rule as isJarLoadedPostgres makes the replace target the jar that lookup
        // found.
        String installedJarName = aSchema + aPGJarName;
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(aJarFile);
        } catch (FileNotFoundException ex) {
            oLog.writeErrorMessage("Could not find jar file \"" + aJarFile.getName() + "\"");
            throw ex;
        }

        try {
            try (CallableStatement stmt = aConnection.prepareCall(sPGReplaceJar)) {
                // The file length is narrowed to int, so the jar must be under 2^31 bytes for the
                // length to be right.
                stmt.setBinaryStream(1, inputStream, (int) aJarFile.length());
                stmt.setString(2, installedJarName);
                stmt.setBoolean(3, sPGDescriptorVar);
                // The classpath is left untouched because the stored name is unchanged and the
                // schema's existing entry still names it.
                stmt.execute();
            }
        } finally {
            try {
                // A failure to close is only logged here, so a successful replace is not turned
                // into an error.
                inputStream.close();
            } catch (IOException ex) {
            	oLog.writeErrorException(ex, "Unable to close Input stream of jar " + aJarFile);
            }
        }
    }

    /**
     * Loads a jar file into the PostgreSQL database and appends it to the schema classpath.
     */
    private void loadJarIntoPostgres(File aJarFile, String aSchema, String aPGJarName, ConnectionWrapper aConnection) throws SQLException, IOException {
        String installedJarName = aSchema + aPGJarName;
        String newClassPath = "";

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(aJarFile);
        } catch (FileNotFoundException ex) {
            oLog.writeErrorMessage("Could not find jar file \"" + aJarFile.getName() + "\"");
            throw ex;
        }

        try {
            // All three statements are closed together when the block ends, before the input
            // stream is closed in the finally.
            try (CallableStatement stmt = aConnection.prepareCall(sPGInstallJar); CallableStatement CPstmt = aConnection.prepareCall(sPGSetClassPath); CallableStatement checkCPstmt = aConnection.prepareCall(sPGGetClassPath)) {
                // Determine what needs to be appended to the classpath.
                checkCPstmt.setString(1, aSchema);
                try (ResultSet currCP = checkCPstmt.executeQuery()) {
                    // The return of next() is not checked; the code relies on get_classpath
                    // yielding one row.
                    currCP.next();
                    String currCPStr = currCP.getString(1);
                    // For example, a current path "x" gives "x:dataUDFLIB", and a null path gives
                    // just "dataUDFLIB".
                    if (currCPStr != null) {
                        newClassPath = currCPStr + ":" + installedJarName;
                    }
                    else {
                        newClassPath = installedJarName;
                    }
                }

                // The jar is installed before the classpath is set, so the new entry names a jar
                // that already exists.
                stmt.setBinaryStream(1, inputStream, (int) aJarFile.length());
                stmt.setString(2, installedJarName);
                stmt.setBoolean(3, sPGDescriptorVar);
                stmt.execute();

                CPstmt.setString(1, aSchema);
                CPstmt.setString(2, newClassPath);
                CPstmt.execute();
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
            	oLog.writeErrorMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString());
                // An IOException from close is rethrown and, as with any exception thrown in
                // finally, it replaces an SQLException already propagating from the try block.
                throw ex;
            }
        }
    }
}
