/*
 * Reads a schema script named by the first argument, splits it on semicolons and runs each
 * non-blank piece as one statement against the database URL from the engine settings. main owns
 * the connection and the character loop, while submitStmt trims, skips empty pieces, logs a prefix
 * and executes. The driver class, user and password come from the settings, with the class
 * constants used when the settings give none. Any driver, file, read or SQL failure is logged and
 * ends the run, so the statements after it are not run.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC Client to process set-up of BelvaRex Database Table
 *
 */
public final class CreateSchema
    {
    public static final String      COPYRIGHT =
        "Copyright (c) 2003  Example Software Corp.";

    public static final String      VERSION =
        ModuleVersion.register("$Id: CreateSchema.java,v 1.7 2006/04/26 21:10:43 devuser Exp $");

    private static final LogHelper oLog =
        new LogHelper(CreateSchema.class);

    private static final String sDriver = "com.mckoi.JDBCDriver";
    private static final String sUserName = "<db-user>";
    private static final String sPassword = "<db-password>";

    public static void main(String[] args)
        {
        Settings    settings = PREngineProvider.getExec().getSettings();
        // The URL has no fallback; whatever the settings return is passed straight to
        // getConnection.
        String      dbURL = settings.getSetting("database/databases/belvarex/url");
        // The driver, user and password are those of the engine's settings where they give them.
        String      driver = settings.getSetting("database/drivers", sDriver);
        // The script path must be given as the first argument; with none, this line throws before
        // anything is logged.
        String      schemaFile = args[0];

        try
            {
            Class.forName(driver);
            Reader schemaReader = new FileReader(schemaFile);
            StringBuffer sql = new StringBuffer();

            Connection connection =
                DriverManager.getConnection(dbURL, settings.getSetting("database/databases/belvarex/userName", sUserName), settings.getSetting("database/databases/belvarex/password", sPassword));
            try
                {
                oLog.info("Using JDBC URL " + dbURL);

                // Every ';' ends a statement wherever it appears in the text, e.g. "a;;b" runs a,
                // skips the blank piece, then runs b at end of file.
                while (true)
                    {
                    int nextChar = schemaReader.read();
                    if (nextChar == -1)
                        {
                        // End of file flushes the text after the last ';', so the final statement
                        // needs no terminator.
                        submitStmt(connection, sql);
                        break;
                        }
                    else if (nextChar == ';')
                        {
                        submitStmt(connection, sql);
                        // A fresh buffer keeps the submitted text out of the next statement.
                        sql = new StringBuffer();
                        }
                    else
                        {
                        sql.append((char)nextChar);
                        }
                    }
                }
            finally
                {
                // Closes the connection even when a statement or a read fails; the catch clauses
                // below then log the cause.
                connection.close();
                }
            }
        catch (ClassNotFoundException ex)
            {
            oLog.error("Could not find driver class " + driver, ex);
            }
        catch (FileNotFoundException ex)
            {
            oLog.error("Could not open schema file " + schemaFile, ex);
            }
        catch (IOException ex)
            {
            oLog.error("Problem reading schema file " + schemaFile, ex);
            }
        catch (SQLException ex)
            {
            oLog.error("Database problem", ex);
            }
        }

    /**
     * Executes the buffered statement unless it is blank.
     */
    private static void submitStmt(Connection aConnection, StringBuffer aSQL)
        throws SQLException
        {
        // The trimmed text only decides whether there is anything to run and how long the logged
        // prefix may be.
        String sql = aSQL.toString().trim();
        int len = sql.length();
        if (len == 0)
            {
            // do nothing
            }
        else
            {
            Statement stmt = aConnection.createStatement();
            try
                {
                // Caps the logged prefix at 50 characters, e.g. a 20-character statement gives 20
                // and a 200-character one gives 50.
                int dispLen = 50 > len ? len : 50;
                oLog.info("Ran SQL " + aSQL.substring(0, dispLen) + "...");
                // Runs the buffer as read; an SQLException here propagates to main and stops the
                // script.
                stmt.execute(aSQL.toString());
                }
            finally
                {
                stmt.close();
                }
            }
        }
    }
