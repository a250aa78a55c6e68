/*
 * Declares generation of one dynamic layout cell and of cell template metadata for a column list
 * by column index; generateCellTemplateMetaData has the same signature as ILayoutGenerator's.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IDynamicLayoutCellTemplateMetaDataGeneratorImpl
{
    String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    String VERSION = ModuleVersion.register("$Id: IDynamicLayoutCellTemplateMetaDataGeneratorImpl.java 0 2019-10-10 14:59:55Z - $");

    public void generateCellTemplateMetaData(ClipboardPage columnList, int columnIndex, boolean isForPreRenderingMethod);

    public void generateCell(ClipboardPage cell, int index, boolean inPreRenderedContent);
}
