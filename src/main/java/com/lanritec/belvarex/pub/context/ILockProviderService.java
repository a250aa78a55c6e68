package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * <p>
 * Service that hands out and takes back lock providers.
 * </p>
 * 
 */
public interface ILockProviderService {

  /**
   * Pool-style service. Every provider taken from getLockProvider should go back through
   * returnLockProvider.
   */
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Co.";

  public static final String VERSION = ModuleVersion
      .register("$Id: ILockProviderService.java 0 2019-10-10 14:59:53Z - $");

  /**
   * params carries keys such as ILockProvider.LOCK_PROVIDER_NAME and RESOURCE_NAME.
   */
  public ILockProvider getLockProvider(Map<String, Object> params);

  public void returnLockProvider(ILockProvider lockProvider);
}
