/*
 * Checks that archiving turns on once the node's current production level reaches the configured
 * level, and that a setting which is not a number is refused.
 */
package com.lanritec.decision.adm.configuration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ArchiveProductionLevelCaptureSettingTest {

    @Test
    public void dataIsArchivedFromTheSetLevelUpAsTheNodesLevelChanges() {
        AtomicInteger level = new AtomicInteger(2);
        // The supplier is read on every call, so changing level later changes the answer: 2 is
        // below 3, and 3 reaches it.
        ArchiveEnvironmentSetting setting = new ArchiveProductionLevelCaptureSetting("3", level::get);
        assertFalse(setting.archivingEnabledForEnvironment());
        level.set(3);
        assertTrue(setting.archivingEnabledForEnvironment());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSettingThatIsNoLevelIsRefused() {
        new ArchiveProductionLevelCaptureSetting("production", () -> 5);
    }
}
