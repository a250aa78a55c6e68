/*
 * Declares a UI assembler that turns clipboard pages (control, layout, container, section and
 * context pages) into output. The output is either returned as a String or, for the void assemble
 * and emit methods, kept by the implementation. It also exposes per-stream state: a settable
 * stream hash, a unique ID, a counter and a non-template marker.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;

public interface IUIAssembly
{
  String COPYRIGHT = "Copyright (c) 2011  Example Software Corp.";
  String VERSION = ModuleVersion.register("$Id: IUIAssembly.java 0 2019-10-10 14:59:55Z - $");  

  // To include part inside a cell
  String SECTION_INCLUDE_IN_CELL = "Cell";
  
  String assembleControl(ClipboardPage aControlPage, ClipboardPage aContextPage);
  
  boolean isTemplateComponent(String aComponentName);
  
  boolean isTemplateComponent(ClipboardPage aComponentPage);
  
  void assembleLayoutHeader(ClipboardPage aLayoutPage, ClipboardPage aContainerPage, ClipboardPage aContextPage, HashStringMap aParams);
  
  void assembleLayoutContainer(ClipboardPage aLayoutPage, ClipboardPage aContainerPage, ClipboardPage aContextPage, HashStringMap aParams);
  
  /**
   * The include type is a plain String, so nothing in the signature limits it to
   * SECTION_INCLUDE_IN_CELL.
   */
  String assembleSectionInclude(ClipboardPage aSectionPage, String aIncludeType);
  
  void emitMetadata(String aName, String aKey, String aValue, String aDefault);
  
  void emitMetadataIfNotEmpty(String aName, String aKey, String aValue, String aDefault);
  
  void emitNewMetadataInstance(String aName);
  
  void emitMetadataAsRaw(String aName, String aKey, String aValue);
  
  void emitMetadataAsRawIfNotEmpty(String aName, String aKey, String aValue);
  
  void emitEmbedMetadata(String aName, String aKey, String aValue);
  
  void emitEmbedMetadataInArray(String aName, String aKey, String aValue);
  
  void emitNewMetadataInstanceWithNull(String aName);
  
  void emitMetadataInitialization(String aName);
  
  void assembleRepeatingDynamicLayout(ClipboardPage aLayoutPage, ClipboardPage aContainerPage, ClipboardPage aContextPage, Object[] aArgs);
  
  void assembleDynamicLayoutGroup(ClipboardPage aLayoutPage, ClipboardPage aContainerPage, ClipboardPage aContextPage, Object[] aArgs);
  
  void assembleLayoutGroup(ClipboardPage aLayoutPage, ClipboardPage aContextPage, Object[] aArgs);
  
  void setStreamHash(String aStreamHash);
  
  String getStreamHash();
  
  String getStreamUniqueID();
  
  int getUnitqueCounter();
  
  void emitNonTemplateMarker();
  
  String getNonTemplateMarker();
  
  boolean isValidClientExpression(String aExpression);
  
  boolean hasNonTemplateComponent();
  
  String assembleSectionInclude(ClipboardPage aSectionPage, String aIncludeType, ClipboardPage aContextPage);
  
  String assembleTreeGrid(ClipboardPage aLayoutPage, ClipboardPage aContainerPage, ClipboardPage aContextPage, HashStringMap aParams);
}
