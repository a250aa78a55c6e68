package com.lanritec.belvarex.deploy.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/** Hotfix commit on the started engine (needs bin/setup-db.sh after mvn package). */
public class InstalledHotFixMgmtImplTest
{
  @Test
  public void commitTakesTheHotfixLockAndEnds() throws Exception {
    LauncherRun r = LauncherRun.run(InstalledHotFixMgmtImpl.class.getName(), "commit");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Successfully acquired database lock for Hotfix Management."));
  }

  @Test
  public void anyOtherActionIsRefused() throws Exception {
    LauncherRun r = LauncherRun.run(InstalledHotFixMgmtImpl.class.getName(), "publish");
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("Valid values are 'commit' or 'rollback'"));
  }
}
