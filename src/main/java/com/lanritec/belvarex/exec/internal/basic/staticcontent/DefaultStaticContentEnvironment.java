/*
 * Configures the static-content environment with three fixed URL roots passed to
 * StaticContentEnvironmentCalculator, reads the absolute-URL setting once when an instance is
 * created, and takes its conclusion cache from the engine.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DefaultStaticContentEnvironment
  extends StaticContentEnvironmentCalculator
{

  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: DefaultStaticContentEnvironment.java 0 2019-10-10 14:58:59Z - $");
  private static final LogHelper oLog = new LogHelper(DefaultStaticContentEnvironment.class);
  // Setting http/enforceabsoluteurl: whether absolute URLs are generated in the Static tag.
  private final boolean enforceAbsoluteURL = PREngineProvider.getExec().getSettings().getAsBoolean("http/enforceabsoluteurl", false);

  /**
   * Field initialisers run after the super call and before this body, so the setting is already
   * loaded when the check below reads it.
   */
  public DefaultStaticContentEnvironment()
  {
    super("file://web:/", "file://default:/", "file://llc:/LLC/");
    if (enforceAbsoluteURL)
      oLog.info("Generate absolute URLs in Static tag (prconfig.xml): %s", new Object[]{Boolean.valueOf(enforceAbsoluteURL)});
  }

  public boolean isAbsoluteURLEnforced()
  {
    return enforceAbsoluteURL;
  }

  /**
   * Takes the cache from the engine on every call rather than keeping its own.
   */
  @Override
  public ConclusionCache getConclusionCache()
  {
    return PREngineProvider.getExec().getConclusionCache();
  }
}
