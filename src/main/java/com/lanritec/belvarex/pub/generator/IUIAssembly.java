package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;

/**
 * Assembler Interface for the UI assembler DAOs.
 */
public interface IUIAssembly
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register(
          "$Id: IUIAssembly.java 203720 2016-07-15 09:58:19Z JordanBlake $"); //$NON-NLS-1$
  /**
   * Marker value for a section that is included inside a layout cell.
   */
  String SECTION_INCLUDE_IN_CELL = "Cell";

  /**
   * Returns the code assembled for the control described by paramPage in the given assembly
   * context.
   */
  String assembleControl( ClipboardPage paramPage, ClipboardPage options );
  /**
   * @param pParamName parameter name
   * @return Return whether the supplied parameter is template component or not.
   */
  boolean isTemplateComponent( String pParamName );
  
  /**
   * Assemble code to display the layout/section header.
   */

  void assembleLayoutHeader(ClipboardPage paramPage, ClipboardPage layout, ClipboardPage section, HashStringMap properties);

  /**
   * Assemble layout/section container.
   */
  void assembleLayoutContainer(ClipboardPage paramPage, ClipboardPage layout, ClipboardPage section, HashStringMap properties);

  /**
   * Generate code for displaying an included section.
   */
  String assembleSectionInclude(ClipboardPage paramPage, String key);

  /**
   * @return Return whether the supplied layout is template component or not.
   */
  boolean isTemplateComponent( ClipboardPage layout );

  /**
   * The emitMetadata family writes one key into the metadata being built; defaultValue and
   * mappedValue are the two candidate values, and indexName gives the repeating index where one
   * applies.
   */
  void emitMetadata( String key, String defaultValue, String mappedValue, String indexName );

  /**
   * Like emitMetadata, but writes nothing when the value is empty.
   */
  void emitMetadataIfNotEmpty( String key, String defaultValue, String mappedValue, String indexName );

  void emitNewMetadataInstance( String key );

  /**
   * Raw variants write the value as given rather than in the form emitMetadata uses.
   */
  void emitMetadataAsRaw( String key, String defaultValue, String mappedValue );

  void emitMetadataAsRawIfNotEmpty( String key, String defaultValue, String mappedValue );

  /**
   * Embeds a value under key instead of writing it as a plain metadata entry.
   */
  void emitEmbedMetadata( String key, String defaultValue, String mappedValue );

  void emitEmbedMetadataInArray(String key, String controlName, String templateName);

  /**
   * Starts a new metadata instance under key that begins as null rather than empty.
   */
  void emitNewMetadataInstanceWithNull( String key );

  void emitMetadataInitialization( String key );

  /**
   * Assemble code for a repeating dynamic layout component - pattern, grid, etc.
   */
  void assembleRepeatingDynamicLayout(ClipboardPage paramPage, ClipboardPage layout, ClipboardPage section, Object[] args);

  /**
   * Generate code to display a DynamicLayout group.
   */
  void assembleDynamicLayoutGroup( ClipboardPage paramPage, ClipboardPage layout, ClipboardPage section, Object[] args);

  /**
   * Generate code to display a layout group.
   */
  void assembleLayoutGroup(ClipboardPage paramPage, ClipboardPage layout, Object[] args);

  /**
   * @param pStreamHash to set
   */
  void setStreamHash(String pStreamHash);
  /**
   * @return the StreamHash
   */
  String getStreamHash();
  /**
   * @return the value of UniqueID
   */
  String getStreamUniqueID();
  
  /**
   * @return the value of DynamicLayoutUnitqueCounter
   */
  public int getUnitqueCounter();
  /**
   * Add a marker before the template code of dynamic layout .
   */
  void emitNonTemplateMarker();
  /**
   * Return the marker added before the template code of dynamic layout
   */
  String getNonTemplateMarker();

  /**
   * Determine whether the passed string is a valid client expression.
   */
  public boolean isValidClientExpression( String pExpr );
  
  /**
   * @return true if the StreamHash contains a non-template component
   */
  public boolean hasNonTemplateComponent();
  
  /**
   * Generate code for displaying an included section within a layout.
   */
  public String assembleSectionInclude(ClipboardPage paramPage, String sKey, ClipboardPage layout);

  /**
   * Generate code to display a tree grid.
   */
  String assembleTreeGrid(ClipboardPage paramPage, ClipboardPage section, ClipboardPage layout, HashStringMap properties);
  
}
