/*
 * Unlike ICellToFieldModelUtils, which returns a field page, writes into a given target cell page
 * from a source page, through a PublicAPI.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IFieldToCellModelUtils
{
  static final String VERSION = ModuleVersion.register("$Id$");
  public void updateCellPage(PublicAPI aPublicApi, ClipboardPage aSourcePage, ClipboardPage aTargetPage);
}
