/*
 * Declares two operations on a clipboard page for one cell, picked by number, each with a
 * row-per-row pattern display flag.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * interface IDynamicLayoutCellTemplateMetaDataGeneratorImpl - generates layout cell template metadata
 */

public interface IDynamicLayoutCellTemplateMetaDataGeneratorImpl
{
  /**
   * Holds the value that ModuleVersion.register returns for this interface's version string.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IDynamicLayoutCellTemplateMetaDataGeneratorImpl.java 203715 2016-07-15 09:35:05Z JordanBlake $");

  void generateCellTemplateMetaData(ClipboardPage p, int cellNum, boolean rowPerRow_PatternDisplay);

/**
 * Takes the same arguments as generateCellTemplateMetaData.
 */
public void generateCell(ClipboardPage p, int cellNum, boolean rowPerRow_PatternDisplay);
}
