/*
 * Implements IFieldToCellModelUtils with an updateCellPage that always throws
 * UnsupportedOperationException and never touches either page.
 */
package com.lanritec.belvarex.session.internal.mgmt.fieldmodel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IFieldToCellModelUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Writes a field model back into a section cell's model. Only the engine's accessor
 * (UIEngine.getFieldToCellModelUtils) is in the build; the conversion has no caller in the build
 * and is not joined.
 */
public class FieldToCellModelUtils implements IFieldToCellModelUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void updateCellPage(PublicAPI aPublicApi, ClipboardPage aSourcePage, ClipboardPage aTargetPage)
  {
    // Unchecked and unconditional: neither aSourcePage nor aTargetPage is read or changed, so a
    // caller never sees a partial update.
    throw new UnsupportedOperationException("FieldToCellModelUtils.updateCellPage is not part of this build");
  }
}
