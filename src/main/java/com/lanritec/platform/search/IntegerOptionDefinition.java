package com.lanritec.platform.search;

/**
 * Definition used to access integer search parameter options with a name and a default setting value.
 */

public interface IntegerOptionDefinition
{

  /**
   * Returns the setting name.
   *
   * @return the name
   */
  public String getSettingName();

  /**
   * Returns a default value for the given configuration option.
   *
   * @return the default value
   */
  public int getDefaultValue();

}
