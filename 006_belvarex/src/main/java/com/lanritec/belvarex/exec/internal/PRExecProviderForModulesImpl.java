/*
 * Gives modules access to the executor's settings, crypto service, system settings and date-time
 * utilities by returning whatever each implementation class's static getInstance method yields,
 * holding no state of its own.
 */
package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.internal.basic.SystemSettingsImpl;
import com.lanritec.belvarex.exec.internal.basic.config.SettingsImpl;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

public class PRExecProviderForModulesImpl implements PRExecProviderForModules
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Software Corp.";
  public static final String VERSION = "$Id: PRExecProviderForModulesImpl.java 0 2019-10-10 14:58:58Z - $";

  public Settings getSettings()
  {
    return SettingsImpl.getInstance();
  }

  public IPRCrypto getCrypto()
  {
    return PRCryptoImpl.getInstance();
  }

  public SystemSettings getSystemSettings()
  {
    return SystemSettingsImpl.getInstance();
  }

  public PRDateTimeUtils getDateTimeUtils()
  {
    // The cast narrows the value returned by getInstance to the PRDateTimeUtils interface type
    // that this method declares as its result.
    return (PRDateTimeUtils)PRDateTimeUtilsImpl.getInstance();
  }
}
