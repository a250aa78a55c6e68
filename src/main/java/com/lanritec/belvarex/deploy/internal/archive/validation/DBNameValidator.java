/*
 * Checks whether a database-name page describes a usable connection. isValid reads the name from
 * the page's pyRWDatabase property, can register the connection with the ConnectionManager for the
 * length of the check, runs testConnection, and unregisters in a finally block. testConnection
 * validates a copy of the page, then asks the thread's database for a live test; either step
 * reports failure as a PRException. registerAllDBs and unregisterAllDBs keep a set of pages
 * registered between the two calls.
 */
package com.lanritec.belvarex.deploy.internal.archive.validation;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ConfigurationException;

import java.util.Set;

public class DBNameValidator {

    private static final String VERSION = ModuleVersion.register( "$Id: DBNameValidator.java 152874 2015-09-09 13:23:12Z JaneSample $" );
    private static final LogHelper oLog = new LogHelper(DBNameValidator.class);

    static final String CONNECTION_TEST_NULL = "Data-Admin-DB-Name page cannot be null";

    private PRThread aThread;
    private ConnectionManager connectionManager;

    public DBNameValidator(PRThread aThread, ConnectionManager connectionManager) {
        this.aThread = aThread;
        this.connectionManager = connectionManager;
    }

    /**
     * The && short-circuits, so a failed registration skips the connection test and returns false.
     * The finally still unregisters whenever registerDB is true, even after a failed registration.
     */
    public boolean isValid(final ClipboardPage dbNamePage, boolean registerDB) {

        final String dbName = getDBNameValue(dbNamePage);

        try {

            return registerDB(dbNamePage, registerDB, dbName) && isConnectionValid(dbNamePage, registerDB);

        } finally {

            unregisterDB(dbName, registerDB);
        }
    }

    private boolean isConnectionValid(ClipboardPage dbNamePage, boolean isDefinedInDB) {

        // This receives the caller's registerDB flag. When it is false, the caller's own page is
        // changed, and the property stays set after isValid returns.
        if (!isDefinedInDB) {
            // Mark the page as not persisted before testing it
            dbNamePage.putString("pxNotPersisted", "true");
        }

        // Any PRException, from validation or from the live test, becomes false and its message is
        // dropped; testConnection gives the reason.
        try {
            testConnection(dbNamePage);
            return true;
        } catch (final PRException e) {
            // a failed test means the connection is not valid
        }

        return false;
    }

    private boolean registerDB(ClipboardPage dbNamePage, boolean registerDB, String dbName) {

        if (registerDB) {

            try {

                // Only ConfigurationException and NullPointerException become a logged warning and
                // a false result; other exceptions propagate.
                connectionManager.registerDB(dbNamePage, null);

            } catch (ConfigurationException | NullPointerException e) {

                oLog.warn("Failed to temporarily register Database connection for DB Name '" + dbName + "'", e);

                return false;
            }
        }

        return true;
    }

    private void unregisterDB(String dbName, boolean registerDB) {

        if (registerDB) {
            connectionManager.unregisterDB(dbName);
        }
    }

    public void registerAllDBs(final Set<ClipboardPage> pages) {

        for (final ClipboardPage dbNamePage : pages) {

            // The result is ignored, so a page that fails to register is only logged and the loop
            // goes on.
            registerDB(dbNamePage, true, getDBNameValue(dbNamePage));
        }
    }

    public void unregisterAllDBs(final Set<ClipboardPage> pages) {

        for (final ClipboardPage dbNamePage : pages) {

            unregisterDB(getDBNameValue(dbNamePage), true);
        }
    }

    private String getDBNameValue(ClipboardPage dbNamePage) {

        return dbNamePage.getString("pyRWDatabase");
    }

    public void testConnection(final ClipboardPage dbNamePage) throws PRException {

        if (dbNamePage == null) {
            throw new PRException( CONNECTION_TEST_NULL );
        }

        checkConnectionValidity(dbNamePage);

        testDatabaseConnection(dbNamePage);
    }

    void testDatabaseConnection(final ClipboardPage dbNamePage) throws PRException {
        aThread.getDatabase().testConnection(dbNamePage, aThread);
    }

    void checkConnectionValidity(final ClipboardPage dbNamePage) throws PRException {

        // Validation runs on a copy, so messages it attaches stay off the caller's page.
        final ClipboardPage connectionTestPage = dbNamePage.copy();

        PREngineProvider.getData().invokeDatabaseConfigurationValidateDBPage(connectionTestPage, aThread);

        // Any message counts as failure; the exception lists the pyRWDatabase value and then every
        // message.
        if (connectionTestPage.hasMessages()) {
            throw new PRException( "Validation of "+getDBNameValue(dbNamePage)+" failed:\n" + connectionTestPage.getMessagesAll() );
        }
    }
}
