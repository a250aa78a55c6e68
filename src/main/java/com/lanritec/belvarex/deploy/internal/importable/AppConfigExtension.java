/*
 * Import extension that saves app preferences carried in the import options. When executed, it
 * checks whether the options have preferences; if so it logs them at debug level and hands the
 * JSON object, together with the log manager's overall log, to a new AppConfigManagerImpl to save.
 * With no preferences, execute does nothing.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.appconfig.AppConfigManagerImpl;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.pub.PRException;

import org.json.simple.JSONObject;

/**
 * Extension point to persist app config settings
 */
public class AppConfigExtension implements ImportExtension
{
  private static final long serialVersionUID = 1L;
  static final LogHelper oLog = new LogHelper(AppConfigExtension.class);

  private final ImportOptions importOptions;
  private final LogManager logManager;

  public AppConfigExtension(final ImportOptions importOptions, final LogManager logManager)
  {
    this.importOptions = importOptions;
    this.logManager = logManager;
  }

  @Override
  public void execute() throws PRException
  {
    // getAppPreferences is only read after this check, once for the debug text and once for
    // saving.
    if (importOptions.hasAppPreferences())
    {
      oLog.debug("App preferences is " + importOptions.getAppPreferences());
      JSONObject appPreferences = importOptions.getAppPreferences();
      AppConfigManagerImpl manager = new AppConfigManagerImpl();
      manager.saveConfigurations(appPreferences, logManager.getOverallLog());
    }
  }
}
