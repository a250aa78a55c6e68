/*
 * Declares per-cell runtime work while a cell is streamed: custom styles, error labels, images,
 * test IDs, inspector data, error message markup and client validation attributes, plus a begin
 * and end pair around each cell and default-value setters.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for Cell related runtime methods.
 */
public interface ICellRuntime
{
  static final String VERSION = ModuleVersion.register("$Id: ICellRuntime.java 126295 2015-03-03 05:09:35Z JamieCross $");

  String getCustomStyle(boolean aCellEditable, String aName, String aValue, String aBuddyName);

  String getLabelForError(String aName, String aValue);
  
  void includeImage(String aRuleName, String aRuleClass, boolean aAppendCSS);
  
  /**
   * Gives access to the control runtime, the same type that IAutoStreamRuntime.getControl returns.
   */
  IControlRuntime getControl();  

  String getTestIdIfEnabled(String aMainReference);
  
  String getTestIdIfEnabled(String aMainReference, boolean addTestId);
  
  String getInspectorData(String aPurpose, String aBuddyName);
  
  String getInspectorData(String aPurpose, String aBuddyName, String aModePurpose);  

  String getInspectorData(String aMainReference, String aBuddyName, String aModePurpose, String aSecondaryReference );

  String getInspectorDataDynamic( String aMainReference, String aBuddyName );
  
  String getInspectorDataDynamic( String aMainReference, String aBuddyName, String aModePurpose );
  
  void clean(); 
  
  /**
   * Opens a cell from its class, rule name, source, view styles, row, a mode flag and worklist;
   * the matching endCell takes only a buddy name.
   */
  void beginCell( String aCellClass, String aCellRuleName, String aSource, String aViewStyles, String cellRow, boolean aMode, String aCellWorklist );
  
  void endCell( String aBuddyName );
  
  void setCellDefaultValue( boolean aIsCellEditable, String aCellClass, String aCellStandardProperty, Object aValue );
  
  /**
   * Differs from beginCell only in also taking the buddy name up front, just as
   * setCellDefaultValueWhen adds a buddy name to setCellDefaultValue.
   */
  void beginCellWhen( String aCellClass, String aCellRuleName, String aSource, String aViewStyles, String cellRow, boolean aMode, String aCellWorklist, String aBuddyName );

  void setCellDefaultValueWhen( boolean aIsCellEditable, String aCellClass, String aCellStandardProperty, String aBuddyName, Object aValue );

  String getErrorMessagesHTML( String aPage, String aPageName );

  String getClientValidationAttributes(String aMainReference, String aBuddyName, String aPage, String aPageName);

  }
