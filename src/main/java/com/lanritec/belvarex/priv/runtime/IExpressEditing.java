/*
 * Declares express-editing helpers over a PublicAPI: reading the class of the current work object,
 * optionally at a reference, and setting a class name on a child page with a boolean result.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Methods used during express editing.
 */
public interface IExpressEditing
{
  static final String VERSION = ModuleVersion.register("$Id$");

  public String getClassFromCurrentWorkObject( PublicAPI aPublicApi, String aReference );
  public String getClassFromCurrentWorkObject( PublicAPI aPublicApi );
  public boolean setClassName(PublicAPI aPublicApi, ClipboardPage aChild, String aClassName);
}
