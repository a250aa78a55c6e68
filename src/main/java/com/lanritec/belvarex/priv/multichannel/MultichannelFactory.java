/*
 * Lazily created singleton factory for paragraph and menu localization managers. The first
 * getInstance call finds the concrete factory class by name and creates it through reflection, and
 * later calls reuse that cached instance.
 */
package com.lanritec.belvarex.priv.multichannel;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class MultichannelFactory {
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MultichannelFactory.java 0 2019-10-10 14:59:47Z - $");
  private static final LogHelper oLog = new LogHelper(MultichannelFactory.class);

  private static MultichannelFactory instance;

  /**
   * Synchronized so that concurrent first calls create only one instance. If loading fails, the
   * error is logged and rethrown as MultichannelException, instance stays null, and a later call
   * tries again.
   */
  public static synchronized MultichannelFactory getInstance() throws MultichannelException {
    if (instance == null) {
      try {
        instance = (MultichannelFactory) Class.forName("com.lanritec.belvarex.integration.multichannel.internal.DefaultMultichannelFactory").newInstance();
      } catch (Exception e) {
        oLog.error("Can't create push notification factory", e);
        throw new MultichannelException("Can't create multichannel factory", e);
      }
    }
    return instance;
  }

  public abstract ParagraphManager createParagraphManager();
  public abstract MenuLocalizationManager createMenuLocalizationManager();
}
