/*
 * Declares one conversion step that builds a field page from a source clipboard page and a class
 * name, reporting failure through PRException.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface ICellToFieldModelUtils
{
  static final String VERSION = ModuleVersion.register("$Id$");
  public ClipboardPage getFieldPage(ClipboardPage aSourcePage, String aClassName) throws PRException;
}
