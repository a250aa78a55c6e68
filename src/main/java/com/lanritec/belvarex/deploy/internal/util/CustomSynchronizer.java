/*
 * Adds nothing to ISynchronizer except a VERSION constant. It only gives custom-mode synchronizers
 * a type of their own.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.ISynchronizer;

/**
 * The synchronizer a caller gives for an import in CUSTOM mode
 * ({@link IImportRuleOptions#setCustomSynchronizer}): it decides, in place of the standard
 * synchronization, what becomes of each instance of the archive's inventory.
 */
public interface CustomSynchronizer extends ISynchronizer
{
    public static final String VERSION = "$Id:$";
}
