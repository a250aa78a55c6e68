/*
 * Front for logging administration that mostly forwards to other services. Category details are
 * fetched as a byte stream from the categories manager that PegaManagement returns for a given
 * node id, then rebuilt into a fresh clipboard page. Single-logger reads and writes go to the
 * local LoggerManagement, which does its own privilege checks, and category application goes to
 * the default categories manager with aLastWriteWins true. The external log URL comes from an
 * environment setting, falling back to a dynamic system setting.
 */
package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggerManagement;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManagerWithoutPrivilegeCheck;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;

import java.util.Optional;

import javax.inject.Inject;

public class LoggingServiceManagerImpl implements LoggingServiceManager, LoggingServiceManagerWithoutPrivilegeCheck {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String EXTERNAL_LOG_PROPERTY_NAME = "ExternalLogURL";

    @VisibleForTesting
    static final String EXTERNAL_LOG_PROPERTY_RULSET = "Pega-ProCom";

    private final PegaManagement mPegaManagement;
    private final ClipboardUtilities.StaticI mClipboardUtilities;
    private final LoggerManagement mLoggerManagement;
    private final Configuration configuration;
    private final SystemSettings systemSettings;

    @Inject
    public LoggingServiceManagerImpl(PegaManagement aPegaManagement,
                                     ClipboardUtilities.StaticI aClipboardUtilities,
                                     LoggerManagement aLoggerManagement,
                                     Configuration configuration,
                                     SystemSettings systemSettings) {
        mPegaManagement = aPegaManagement;
        mClipboardUtilities = aClipboardUtilities;
        mLoggerManagement = aLoggerManagement;
        this.configuration = configuration;
        this.systemSettings = systemSettings;
    }

    @Override
    public ClipboardPage getLoggerDetailsOfCategory(String aNodeId, String aCategoryName) {
        // No privilege check happens here; any check is made by the manager PegaManagement returns
        // for aNodeId.
        byte[] categoryDetailsStream = mPegaManagement
                .getCategoriesInfoManager(aNodeId)
                .getCategoryDetailsStream(aCategoryName);


        ClipboardPage instancePage = mClipboardUtilities.acquireLegacyPage();
        try {
            ((ClipboardPageAPI) instancePage).adoptStreamForm(categoryDetailsStream);
            return instancePage;
        } catch (InvalidStreamError invalidStreamError) {
            throw new PRRuntimeException(invalidStreamError);
        }
    }

    /**
     * Delegates straight through, so the privilege check and validation of LoggerManagement apply.
     */
    @Override
    public void setLoggerLevel(String pLogName, String level) {
        mLoggerManagement.setLoggerLevel(pLogName, level);
    }

    @Override
    public String getLoggerLevel(String pLog) {
        return mLoggerManagement.getLoggerLevel(pLog);
    }

    @Override
    public void applyLoggingLevelForCategory(ClipboardPage categoryInstance) {
        // aLastWriteWins true means every listed logger takes the category's configured level,
        // whatever its current level.
        mPegaManagement.getCategoriesInfoManager().applyLoggingLevelForCategoryInstance(categoryInstance, true);
    }

    /**
     * The returned categories manager must also implement
     * LoggingCategoryInfoManagerWithoutPrivilegeCheck or the cast throws ClassCastException.
     */
    @Override
    public void applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(ClipboardPage aCategoryInstance) {
        ((LoggingCategoryInfoManagerWithoutPrivilegeCheck) mPegaManagement.getCategoriesInfoManager()).applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(aCategoryInstance, true);
    }

    @Override
    public Optional<String> getExternalUrl() {
        // The environment setting takes precedence over the dynamic system setting
        String prConfig = configuration.get(EnvironmentSettings.env(
                EXTERNAL_LOG_PROPERTY_NAME,
                (String) null,
                new EnvironmentSetting.Metadata("External log URL."))
        );
        // A non-null environment value wins; otherwise the dynamic setting is used, and the
        // Optional is empty only when both are null.
        return null != prConfig ? Optional.of(prConfig) : Optional.ofNullable(systemSettings.getDynamic(EXTERNAL_LOG_PROPERTY_RULSET, EXTERNAL_LOG_PROPERTY_NAME));
    }
}
