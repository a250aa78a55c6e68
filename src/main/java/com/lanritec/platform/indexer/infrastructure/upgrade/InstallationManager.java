package com.lanritec.platform.indexer.infrastructure.upgrade;

/**
 * Manages upgrade detection tasks.
 *
 */
public interface InstallationManager {

    /**
     * Inspects the status of installation and upgrade.
     *
     * @return The installation type.
     */
    InstallationType findInstallationType();

    /**
     * Stores the given installation type.
     *
     * @param newInstallationType The installation type to be set.
     */
    void writeInstallationType(InstallationType newInstallationType);

    /**
     * Determines whether the Platform install/upgrade is still in progress.
     *
     * @return A boolean describing whether an upgrade is in progress or not.
     */
    boolean isPlatformUpgradeInProgress();
}
