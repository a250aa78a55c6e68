/*
 * Implements the design template editing interface with both updateCellModel overloads throwing
 * UnsupportedOperationException. The class keeps no state, so every call fails the same way,
 * whatever its arguments.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IDesignTemplateEditing;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Applies a design template's model to a cell while a section is edited. Only the accessors
 * (UIEngine.getDesignTemplateEditing, DesignTemplateUtils.getDesignTemplateEditing) are in the
 * build; the editing has no caller in the build and is not joined.
 */
public class DesignTemplateEditing implements IDesignTemplateEditing
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void updateCellModel(PublicAPI thread, ClipboardPage cellModelTemp, ClipboardPage templateModel)
  {
    // Callers get an unchecked exception, not a no-op; code reaching this method must be ready to
    // catch it.
    throw new UnsupportedOperationException("DesignTemplateEditing.updateCellModel is not part of this build");
  }

  @Override
  public void updateCellModel(PublicAPI thread, ClipboardPage cellModelTemp, ClipboardPage templateModel, ClipboardPage regionModel)
  {
    throw new UnsupportedOperationException("DesignTemplateEditing.updateCellModel is not part of this build");
  }
}
