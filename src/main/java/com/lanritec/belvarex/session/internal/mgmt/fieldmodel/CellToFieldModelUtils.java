/*
 * Implements ICellToFieldModelUtils with a getFieldPage that always throws
 * UnsupportedOperationException, whatever page or reference is passed.
 */
package com.lanritec.belvarex.session.internal.mgmt.fieldmodel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ICellToFieldModelUtils;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Turns a section cell's model into the field model of the field designer. Only the engine's
 * accessor (UIEngine.getCellToFieldModelUtils) is in the build; the conversion has no caller in
 * the build and is not joined.
 */
public class CellToFieldModelUtils implements ICellToFieldModelUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public ClipboardPage getFieldPage(ClipboardPage aPageAndParameters, String aPageRef) throws PRException
  {
    // Thrown unconditionally, before the page or the reference is used; callers get an unchecked
    // exception, not a PRException.
    throw new UnsupportedOperationException("CellToFieldModelUtils.getFieldPage is not part of this build");
  }
}
