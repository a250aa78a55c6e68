package com.lanritec.belvarex.common;

import com.lanritec.belvarex.pub.util.StringMap;

/**
 * The dictionary's names as the current engine reads them: the key property name of each kind of
 * declarative rule, and property names. They are the older engine's dictionary names
 * (engine.DictionaryName), which the build holds.
 */
public final class DictionaryName
{
  private DictionaryName()
  {
  }

  /** Rule class to the property that names the key of a declarative rule of that class. */
  public static final StringMap oDeclarativeKeyNames = com.lanritec.belvarex.engine.DictionaryName.oDeclarativeKeyNames;

  public static final class PropertyName
  {
    private PropertyName()
    {
    }

    public static final String sTenantName = com.lanritec.belvarex.engine.DictionaryName.PropertyName.sTenantName;
    public static final String sContentType = com.lanritec.belvarex.engine.DictionaryName.PropertyName.sContentType;
  }
}
