/*
 * Declares a single factory method that builds a field ClipboardPage from a public API handle,
 * control and rule set names, and a property page.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <!-- REGISTER_VERSION --><br>
 * $Id$
 */
public interface IPropertyToFieldModelUtils
{
  static final String VERSION = ModuleVersion.register("$Id$");

  ClipboardPage createFieldPage(PublicAPI api, String controlName, String ruleSetName, String rsVersion, ClipboardPage prop);
}
