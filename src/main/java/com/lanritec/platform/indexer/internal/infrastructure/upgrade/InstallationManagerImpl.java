/*
 * Reads and records the indexer's installation state on the current data admin product instance
 * page obtained from the facade. The state is kept as a string in the pyAccelStatus property.
 * Reading turns that string back into an InstallationType, while writing fetches the page, sets
 * the property and writes the whole page back. Whether a platform upgrade is in progress is taken
 * straight from the facade.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.DataAdminProductFacade;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationManager;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationType;

import javax.inject.Inject;

/**
 * {@link InstallationManager} implementation.
 *
 */
public class InstallationManagerImpl implements InstallationManager
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(InstallationManagerImpl.class);

    private static final String ACCEL_STATUS = "pyAccelStatus";
    private static final String PY_NAME = "pyName";
    private final DataAdminProductFacade dataAdminProductFacade;

    @Inject
    public InstallationManagerImpl(final DataAdminProductFacade dataAdminProductFacade)
    {
        this.dataAdminProductFacade = dataAdminProductFacade;
    }

    @Override
    public InstallationType findInstallationType()
    {
        ClipboardPage page = dataAdminProductFacade.fetchCurrentDataAdminProductInstance();
        return resolveType(page);
    }

    @Override
    public void writeInstallationType(final InstallationType type)
    {
        // Only ONGOING_UPGRADE and NORMAL_START may be stored; any other value, null included, is
        // logged as a warning and dropped without an exception, so FRESH_START_OR_UPGRADE is never
        // written here.
        if (InstallationType.ONGOING_UPGRADE != type && InstallationType.NORMAL_START != type)
        {
            oLog.warnForced("[Indexer][Upgrade] Saving installation status '%s' is forbidden.", type);
        }
        else
        {
            // A fresh page is fetched for each write, and only pyAccelStatus is changed on it
            // before writePage.
            ClipboardPage page = dataAdminProductFacade.fetchCurrentDataAdminProductInstance();

            page.putString(ACCEL_STATUS, type.getName());

            dataAdminProductFacade.writePage(page);
        }
    }

    @Override
    public boolean isPlatformUpgradeInProgress()
    {
        return dataAdminProductFacade.isClusterUpgrading();
    }

    private InstallationType resolveType(final ClipboardPage daoPage)
    {
        String pyAccelStatus = daoPage.getString(ACCEL_STATUS);
        String pyName = daoPage.getString(PY_NAME);

        // The name check comes before the status is looked at, so an instance with an empty or
        // missing name yields NORMAL_START whatever pyAccelStatus holds.
        if (Strings.isNullOrEmpty(pyName))
        {
            // No product instance recorded: treated as a normal start.
            return InstallationType.NORMAL_START;
        }

        return InstallationType.fromName(pyAccelStatus);
    }
}
