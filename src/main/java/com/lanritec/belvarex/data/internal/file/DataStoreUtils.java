package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DataStoreUtils
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private DataStoreUtils()
  {
  }

  /**
   * Both stream constructors call this first, so in a multi-tenant environment they throw
   * UnsupportedOperationException before borrowing any connection.
   */
  public static void validateMT()
  {
    if (PREngineProvider.getData().isMultiTenantEnvironment())
    {
      throw new UnsupportedOperationException("This feature is not supported for MT environments");
    }
  }

}
