package com.lanritec.belvarex.priv.context.embedded;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class EmbeddedEnvironmentUtils
{

  /**
   * VERSION identifier.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Private constructor to prevent class instantiation.
   */
  private EmbeddedEnvironmentUtils()
  {
  }

  /**
   * Determine if the Junit mode is enabled.
   *
   * @return <code>true</code> if Junit mode is enabled, <code>false</code>
   * otherwise
   */
  public static boolean isJUnitModeEnabled()
  {
    // Only a stored Boolean.TRUE counts; a missing entry or any other value, including the string
    // "true", means JUnit mode is off.
    return Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"));
  }
}
