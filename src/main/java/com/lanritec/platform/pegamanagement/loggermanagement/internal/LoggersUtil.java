/*
 * Shared helper, reached through a replaceable static instance, that loads Data-Logger-Category
 * records through the Database API and turns level names into Log4j Level objects. Both database
 * lookups log a failure as a warning and return a page anyway rather than throwing, while an
 * unrecognised level name throws PRRuntimeException.
 */
package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManager;

import org.apache.logging.log4j.Level;

public class LoggersUtil {
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(LoggersUtil.class);
    /**
     * Not final: setInstance replaces it, so every later getInstance caller sees the replacement.
     */
    private static LoggersUtil gInstance = new LoggersUtil();
    public static final String INVALID_LOGGING_LEVEL_SPECIFIED = "Invalid logging level specified: ";

    /**
     * Method to retrieve the singleton Instance of this class
     */
    public static LoggersUtil getInstance() {
        return gInstance;
    }

    protected void setInstance(LoggersUtil instance) {
        gInstance = instance;
    }

    LoggersUtil() {

    }

    /**
     * Builds a list criteria page for Data-Logger-Category, passes it to Database.list and returns
     * that same page; on DatabaseException the page is returned as built, with a warning logged.
     */
    public ClipboardPage getCategoriesInfoFromDB(ClipboardUtilities.StaticI aClipboardUtilities, Database aDatabase) {
        ClipboardPage criteriaPage = aClipboardUtilities.acquireLegacyPage();
        criteriaPage.putString("pxObjClass", "Code-Pega-List");
        criteriaPage.putString("pyObjClass", "Data-Logger-Category");
        criteriaPage.putString("pyMaxRecords", "0");

        try {
            aDatabase.list(criteriaPage, false);
        } catch (DatabaseException e) {
            oLog.warn("Error in retrieving instances of Data-Logger-Category from database", e);
        }
        return criteriaPage;
    }

    public ClipboardPage getCategoryInstanceFromDB(String categoryName, ClipboardUtilities.StaticI aClipboardUtilities, Database aDatabase) {

        ClipboardPage page = aClipboardUtilities.acquireLegacyPage();
        page.putString("pxObjClass", "Data-Logger-Category");
        page.putString(LoggingCategoryInfoManager.PROP_LOGGER_CATEGORY_NAME, categoryName);

        try {
            // On success the page returned by open replaces the key page; on failure the caller
            // gets back the key page holding only the class and the category name.
            page = aDatabase.open(page, false);
        } catch (DatabaseException e) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("Unable to find instance for the logging category with name : " + categoryName);
            }
        }
        return page;
    }

    /**
     * Matching is exact and case-sensitive: "DEBUG" maps to Level.DEBUG, while "debug" or null
     * throws PRRuntimeException with that text appended to the message.
     */
    public Level getLevel(String level) {
        Level reqLevel;
        if ("ALERT".equals(level)) {
            // ALERT is not a built-in Level, so forName registers it (or returns the existing one)
            // before valueOf, which would otherwise throw IllegalArgumentException.
            Level.forName("ALERT", 50);
            reqLevel = Level.valueOf("ALERT");
        } else if ("ALL".equals(level)) {
            reqLevel = Level.ALL;
        } else if ("DEBUG".equals(level)) {
            reqLevel = Level.DEBUG;
        } else if ("ERROR".equals(level)) {
            reqLevel = Level.ERROR;
        } else if ("FATAL".equals(level)) {
            reqLevel = Level.FATAL;
        } else if ("INFO".equals(level)) {
            reqLevel = Level.INFO;
        } else if ("OFF".equals(level)) {
            reqLevel = Level.OFF;
        } else if ("WARN".equals(level)) {
            reqLevel = Level.WARN;
        } else {
            throw new PRRuntimeException(INVALID_LOGGING_LEVEL_SPECIFIED + level);
        }
        return reqLevel;
    }
}
