package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Provides utility functions for the Validation Grid.
 */
public interface ValidationGridUtils
{
  //----------------------------------------------------------------------------
  // interface version

  String VERSION = "$Id:$";

  //----------------------------------------------------------------------------
  // API

  /**
   * Uses the field and it's associated propRef to define which stages are included in the validation.
   *
   * @param aGridPage    the  standard page of reporting information.
   * @param aField       the standard property describing the top level field (cell OR row OR column).
   */
  public boolean addStagesForField(final ClipboardPage aGridPage, final ClipboardProperty aField);

  /**
   * Selects the validation rules for the descendent fields and adds them, and their human readable names to the validation value
   * + StageName pages array.
   *
   * @param aGridPage    the standard page of reporting information.
   * @param aStageName   a string containing the staging name.
   * @param aResultPage  a standard page containing the validation details.
   */
  public boolean addValidationsToStageForField(final ClipboardPage aGridPage, final String aStageName, final ClipboardPage aResultPage);

  /**
   * Determines the immediate top level and end point descendent field definitions for the class then passes them to the description function
   *
   * @param aGridBuild    A boolean used to signify that with the rows and columns
   * @param className     The class definition.
   * @return ClipboardPage A page comprising the class field elements.
   */
  public ClipboardPage getListOfFieldsForValidationGrid(boolean aGridBuild, String className);

  /**
   * Takes the property definition, and determines the direction of travel (row or column), and gets the valid stages and validation rules for that property.
   *
   * @param sourceProp       The field property under test.
   * @param validationFields A grid page for reference.
   * @return Boolean result of test for valid profile reference.
   */
  public boolean populateFieldsForValidationGrid(ClipboardProperty sourceProp, ClipboardPage validationFields);

  /**
   * Converts a list of validations with stage and field names alloctaed into a 2d list with appropriate numbering for a grid layout.
   *
   * @param validationFields A standard page comprising of Class field(selected), stages and validations.
   * @return the grid entries arranged by row and column
   */
  public ValidationGridEntry[][] pieceTogether2DGridArray(ClipboardPage validationFields);
}
