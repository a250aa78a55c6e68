package com.lanritec.belvarex.priv.document;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.document.workbook.PRWorkbook;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**********************************************************************
 * Converts between Pega Rule files and clipboard pages. Implementations are
 * responsible for the correct imports and exports of a matrix into this format.
 **********************************************************************/
public interface PRDocumentConverter {

  /**
   * Registers this interface's revision string with the module version registry when the class
   * loads.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRDocumentConverter.java 180191 2016-03-07 08:47:24Z ChrisParker $");
  /**
   * Rule type names a converter deals with, namely decision tables and map values.
   */
  public static final String DECISIONTABLE_RULETYPE = "DecisionTable";
  public static final String MAPVALUE_RULETYPE = "MapValue";

  /**
   * Write the file fName to the belvaRex clipboard under whatever path argument.
   *
   * @param arg_fName - full path to the PEGA-CAT file to be imported.
   * @param publicAPI - the PublicAPI
   * @return the newly created clipboard page
   */
  ClipboardPage importDocument(String arg_fName, PublicAPI publicAPI);

  /**
   * Creates a PEGA-CAT file of the page given in the arg_page ClipboardPage.
   *
   * @param arg_page clipboard page (decision table, thread currently)
   * @param fName full path to the PEGA-CAT file to be created.
   * @param publicAPI - the PublicAPI
   */
  void exportDocument(ClipboardPage arg_page, String fName, PublicAPI publicAPI);

  /**
   * Verifies that the matrix is fine.
   *
   * @param arg_workbook - The PRWorkbook object
   * @param publicAPI - the PublicAPI
   * @return true if the workbook is valid
   */
  boolean validate(PRWorkbook arg_workbook, PublicAPI publicAPI);
}
