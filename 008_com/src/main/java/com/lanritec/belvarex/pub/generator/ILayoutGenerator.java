package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Define the interface for layout generator.
 */
public interface ILayoutGenerator
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id : ILayoutGenerator.java 113947 2016-05-18 09:26:37Z TaylorQuinn$" ); //$NON-NLS-1$

  /**
   * To generate DynamicLayout and InLineDynamicLayout.
   */
  void generateDynamicLayout(ClipboardPage layout, boolean form, ClipboardPage options );

  /**
   * To generate template metadata for a layout cell.
   */
  void generateCellTemplateMetaData(ClipboardPage p, int cellNum, boolean rowPerRow_PatternDisplay);
}
