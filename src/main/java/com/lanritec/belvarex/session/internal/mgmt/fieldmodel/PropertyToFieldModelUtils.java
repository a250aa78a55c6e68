/*
 * Implements IPropertyToFieldModelUtils with a createFieldPage that always throws
 * UnsupportedOperationException instead of returning a page.
 */
package com.lanritec.belvarex.session.internal.mgmt.fieldmodel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPropertyToFieldModelUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Builds a field model from a property rule. Only the engine's accessor
 * (UIEngine.getPropertyToFieldModelUtils) is in the build; the conversion has no caller in the
 * build and is not joined.
 */
public class PropertyToFieldModelUtils implements IPropertyToFieldModelUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public ClipboardPage createFieldPage(PublicAPI api, String controlName, String ruleSetName, String rsVersion, ClipboardPage prop)
  {
    // Raised for every combination of arguments, including nulls; no ClipboardPage, and no null,
    // is ever returned.
    throw new UnsupportedOperationException("PropertyToFieldModelUtils.createFieldPage is not part of this build");
  }
}
