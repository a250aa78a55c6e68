/*
 * Declares generation of dynamic layouts from a template-info page and a layout page, plus cell
 * template metadata by column index.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface for generating specific Skins based on template rule.
 *
 */
public interface ILayoutGenerator
{
    String  COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
    String  VERSION = ModuleVersion.register("$Id: ILayoutGenerator.java 0 2019-10-10 14:59:55Z - $");

    void generateDynamicLayout(ClipboardPage templateInfo, boolean inline, ClipboardPage layout);

    /**
     * Same signature as generateCellTemplateMetaData in
     * IDynamicLayoutCellTemplateMetaDataGeneratorImpl.
     */
    void generateCellTemplateMetaData(ClipboardPage columnList, int columnIndex, boolean isForPreRenderingMethod);

}
