package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Interface for a managed application context whose specializations can be updated.
 */
public interface CustomApplicationContext extends ManagedApplicationContext
{
  static final String VERSION = ModuleVersion.register("$Id: CustomApplicationContext.java 172368 2016-01-23 17:47:32Z devuser1 $");

  /**
   * Called with the specializations to relocalize to; if they equal the current ones the immutable
   * implementation returns without touching the parent or lists.
   */
  public void updateSpecializations(UserSpecializations specializations);
}
