package com.lanritec.belvarex.exec.internal.declare;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The declarative conversion run through the launcher as bin/belvarex runs it (needs bin/setup-db.sh
 * after mvn package): the engine starts, and the converter, built on the thread of the node's APP
 * requestor, refuses a thread without a home directory. The access group's home directory reaches the
 * thread page only for an authenticated requestor, and the APP requestor is not authenticated.
 */
public class DeclarativeConversionUtilityImplTest
{
  @Test
  public void theConverterRefusesTheApplicationRequestorWithoutAHomeDirectory() throws Exception {
    LauncherRun r = LauncherRun.run(DeclarativeConversionUtilityImpl.class.getName(), "-nowrite");
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    assertTrue(r.log, r.log.contains("cannot be blank\tpxRequestor.pxHomeDirectory\t" + DeclarativeConversionUtilityImpl.class.getName()));
  }
}
