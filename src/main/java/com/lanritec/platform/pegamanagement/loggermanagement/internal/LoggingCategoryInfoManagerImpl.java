/*
 * Applies the configured level of a logging category to each logger the category lists, and
 * reports a category's loggers with their current levels. Category pages come from LoggersUtil,
 * and each level change or read goes through the injected LoggerManagement. Reapplying all
 * persisted categories uses the unchecked path with aLastWriteWins false, so a logger already more
 * verbose than its category's level keeps its level. applyLoggingLevelForCategoryInstance checks
 * privileges and follows the caller's aLastWriteWins flag.
 */
package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.pegamanagement.loggermanagement.InsufficientPrivilegeException;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggerManagement;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggerManagementWithoutPrivilegeCheck;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManagerWithoutPrivilegeCheck;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;

public class LoggingCategoryInfoManagerImpl implements LoggingCategoryInfoManager,
        LoggingCategoryInfoManagerWithoutPrivilegeCheck {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(LoggingCategoryInfoManagerImpl.class);

    private final Database mDatabase;
    private final ClipboardUtilities.StaticI mClipboardUtilities;
    /**
     * Cast to LoggerManagementWithoutPrivilegeCheck on the unchecked paths, so the injected object
     * has to implement both interfaces or those paths throw ClassCastException.
     */
    private final LoggerManagement mLogManager;

    @Inject
    public LoggingCategoryInfoManagerImpl(@Nullable Database aDB,
                                          ClipboardUtilities.StaticI aClipboardUtilities,
                                          LoggerManagement aLogManager) {
        mDatabase = aDB;
        mClipboardUtilities = aClipboardUtilities;
        mLogManager = aLogManager;
    }

    @Override
    public void applyPersistedLogLevels() {
        ClipboardPage categoriesInfoFromDB = getCategoriesFromDB();
        setLoggerLevelForCategories(categoriesInfoFromDB);
    }

    private ClipboardPage getCategoriesFromDB() {
        return LoggersUtil.getInstance().getCategoriesInfoFromDB(mClipboardUtilities, mDatabase);
    }

    private void setLoggerLevelForCategories(ClipboardPage categoriesInfo) {
        // pxResults holds the rows of the list query, read below by index from 1 to size.
        ClipboardProperty listOfCategories = categoriesInfo.getProperty("pxResults");

        if (listOfCategories.isEmpty()) {
            oLog.warn("There are no categories in the DB");
            return;
        }
        for (int i = 1; i <= listOfCategories.size(); i++) {
            ClipboardPage categoryInstance = listOfCategories.getPageValue(i);
            // Persisted levels go through with aLastWriteWins false, so only loggers whose current
            // level is no more verbose than the configured one are changed.
            applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(categoryInstance, false);
        }
    }

    @Override
    public void applyLoggingLevelForCategoryInstance(ClipboardPage aCategoryInstance, boolean aLastWriteWins) {
        // Each logger change below also checks the set-level privilege, so callers need both
        // privileges; a failure partway leaves earlier loggers already changed.
        checkSecurity(LoggingServiceManager.LoggingServiceMgmt.applyLoggingLevelForCategory);
        applyLoggingLevelForLoggers(aCategoryInstance, aLastWriteWins, true);

    }

    private void checkSecurity(SystemOperation aOperation) {
        if (!aOperation.checkPrivilege()) {
            throw new InsufficientPrivilegeException("No sufficient privileges");
        }
    }
    /**
     * Reads the category's configured level once and walks pyLoggers; with aLastWriteWins true the
     * short-circuit skips reading each logger's current level.
     */
    private void applyLoggingLevelForLoggers(ClipboardPage aCategoryInstance, boolean aLastWriteWins, boolean aCheckPrivilege) {
        String configuredLogLevel = aCategoryInstance.getString(PROP_CONFIGURED_LOG_LEVEL);
        ClipboardProperty loggersList = aCategoryInstance.getProperty(PROP_LOGGERS);
        Iterator loggersIterator = loggersList.iterator();

        while (loggersIterator.hasNext()) {
            ClipboardProperty logger = (ClipboardProperty)loggersIterator.next();
            ClipboardPage loggerPage = logger.getPageValue();
            String loggerName = loggerPage.getString(PROP_LOGGER_NAME);
            if(aLastWriteWins || currentLevelIsLessSpecific(loggerName, configuredLogLevel)) {
                if(aCheckPrivilege) {
                    mLogManager.setLoggerLevel(loggerName, configuredLogLevel);
                } else {
                    ((LoggerManagementWithoutPrivilegeCheck) mLogManager).setLoggerLevelWithoutPrivilegeCheck(loggerName, configuredLogLevel);
                }
            }

        }
    }

    @Override
    public ClipboardPage getCategoryDetails(String aCategoryName) {
        return LoggersUtil.getInstance().getCategoryInstanceFromDB(aCategoryName, mClipboardUtilities, mDatabase);
    }

    @Override
    public byte[] getCategoryDetailsStream(String aCategoryName) {
        // Only this stream form checks the viewer privilege; getCategoryDetails itself does not,
        // and populateCurrentLevelForAllLoggers checks again per logger through getLoggerLevel.
        checkSecurity(LoggingServiceManager.LoggingServiceMgmt.getLoggerDetailsOfCategory);

        try {
            ClipboardPage categoryInstance = getCategoryDetails(aCategoryName);
            populateCurrentLevelForAllLoggers(categoryInstance);
            // Serialises the category page, now including each logger's pyCurrentLogLevel, into
            // bytes that adoptStreamForm can rebuild into a page.
            byte[] results = ((ClipboardPageAPI) categoryInstance).getStreamForm(true);
            return results;
        } catch (InvalidStreamError invalidStreamError) {
            throw new PRRuntimeException(invalidStreamError);
        }
    }

    private void populateCurrentLevelForAllLoggers(ClipboardPage categoryInstance) {
        Iterator it = categoryInstance.getProperty(PROP_LOGGERS).iterator();
        while (it.hasNext()) {
            ClipboardProperty logger = (ClipboardProperty) it.next();
            ClipboardPage pageValue = logger.getPageValue();
            String loggerName = pageValue.getString(PROP_LOGGER_NAME);
            // Writes the live level onto each logger's embedded page, changing the page loaded
            // from the database in place.
            pageValue.putString(PROP_CURRENT_LOG_LEVEL, mLogManager.getLoggerLevel(loggerName));
        }
    }

    /**
     * True when the requested level is as verbose as or more verbose than the logger's current
     * one: with current INFO, requesting DEBUG or INFO gives true and ERROR gives false. The
     * current level comes back as text and is parsed again with Level.valueOf.
     */
    boolean currentLevelIsLessSpecific(String aLoggerName, String aRequestedLevel) {
        Level requestedLevel = LoggersUtil.getInstance().getLevel(aRequestedLevel);
        return requestedLevel.isLessSpecificThan(Level.valueOf(((LoggerManagementWithoutPrivilegeCheck) mLogManager).getLoggerLevelWithoutPrivilegeCheck(aLoggerName)));
    }

    @Override
    public void applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(ClipboardPage aCategoryInstance, boolean aLastWriteWins) {
        // Same walk as the checked path, but each level change goes through
        // setLoggerLevelWithoutPrivilegeCheck.
        applyLoggingLevelForLoggers(aCategoryInstance, aLastWriteWins, false);
    }
}
