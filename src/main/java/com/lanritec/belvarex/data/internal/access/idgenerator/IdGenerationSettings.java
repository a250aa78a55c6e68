/*
 * Reads ID-generation settings from the engine settings on each call, without caching: whether to
 * use the old generator, whether to retry on failure and how many times, and the interval that
 * reserved ids advance by. The public constants hold the setting keys and their defaults, and each
 * getter falls back to its default when the setting is absent.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public class IdGenerationSettings
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  public static final String USE_OLD_ID_GENERATOR = "pega/sequenceid/useOldOOTBIDGenerator";
  public static final String SETTING_UPDATE_INTERVAL = "pega/sequenceid/update-interval";
  /**
   * Fallback step when the update-interval setting is absent.
   */
  public static final int DEFAULT_UPDATE_INTERVAL = 500;
  public static final String SETTING_SHOULD_RETRY_ON_FAILURE = "pega/sequenceid/shouldretry";
  public static final boolean DEFAULT_SHOULD_RETRY_ON_FAILURE = false;
  public static final String SETTING_MAX_RETRY = "pega/sequenceid/maxretry";
  public static final int DEFAULT_MAX_RETRY = 2;

  public static boolean shouldUseOldIdGenerator() {
    return PREngineProvider.getExec().getSettings().getAsBoolean("pega/sequenceid/useOldOOTBIDGenerator", false);
  }

  public static boolean shouldRetry() {
    return PREngineProvider.getExec().getSettings().getAsBoolean("pega/sequenceid/shouldretry", false);
  }

  public static int getMaxRetryCount() {
    return PREngineProvider.getExec().getSettings().getAsInt("pega/sequenceid/maxretry", 2);
  }

  public static int getUpdateInterval() {
    return PREngineProvider.getExec().getSettings().getAsInt("pega/sequenceid/update-interval", 500);
  }
}
