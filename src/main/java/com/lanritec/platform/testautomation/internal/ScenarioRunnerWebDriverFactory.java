package com.lanritec.platform.testautomation.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.URL;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Factory class to build web driver object
 */
public class ScenarioRunnerWebDriverFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns the web driver object
   * @param gridURL the remote web driver address
   * @param capability the desired capabilities
   * @return a new remote web driver
   */
  public RemoteWebDriver getWebDriverInstance(URL gridURL, DesiredCapabilities capability){
    // Each call returns a new driver connected to the given grid.
    return new RemoteWebDriver(gridURL, capability);
  }
}
