/*
 * Supplies one process-wide ApplicationAssetManagerFactory, loaded by reflection from a fixed
 * implementation class name. Callers get the factory through getInstance and then call create to
 * obtain a manager.
 */
package com.lanritec.belvarex.priv.mobile.asset;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public abstract class ApplicationAssetManagerFactory {

  public final static String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: ApplicationAssetManagerFactory.java 0 2019-10-10 14:59:47Z - $");

  /**
   * Must name a subclass with an accessible no-argument constructor, since the instance is built
   * through Class.newInstance.
   */
  private final static String DISCOVERERFACTORYIMPL = "com.lanritec.belvarex.integration.mobile.internal.asset.DefaultApplicationAssetManagerFactory";

  private static ApplicationAssetManagerFactory instance;

  /**
   * Create instance of the application asset manager
   *
   * @return application asset manager
   */
  public abstract ApplicationAssetManager create();

  /**
   * Synchronized, so concurrent first calls load the class only once. If loading or construction
   * fails, the cause is wrapped in a PRException and instance stays null, so the next call tries
   * again.
   */
  public static synchronized ApplicationAssetManagerFactory getInstance() throws PRException {

    if (instance == null) {
      try {
        instance = (ApplicationAssetManagerFactory) Class.forName(DISCOVERERFACTORYIMPL).newInstance();
      }
      catch (Exception e) {
        throw new PRException("Can't create metadata discoverer factory", e);
      }
    }

    return instance;
  }

}
