package com.lanritec.belvarex.priv.document;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.document.workbook.PRWorkbook;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This class converts a PR Rule to a Spreadsheet and back
 */
public interface PRDocumentTranslator {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * Registers this file's version string with ModuleVersion when the interface is first loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRDocumentTranslator.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Used to mark a decision table rule
   */
  public static final String DECISIONTABLE_RULETYPE = "DecisionTable";

  /**
   * Used to mark a map value rule
   */
  public static final String MAPVALUE_RULETYPE = "MapValue";

  /**
   * Invokes the toolkit helper for the requested rule type, which, in turn, calls the document
   * converter to convert the doc into a rule. The method also updates the created rule page for
   * ready consumption by the framework. It then calls the intermediate save, enveloper to take care
   * of the rest.
   *
   * @param inputURL
   *            String
   * @param api
   *            javaAPI
   *
   * @return clipboard page
   */
  public ClipboardPage importDocument(String inputURL, PublicAPI api);

  /**
   * Exports a rule page to a document.
   *
   * @param refPage
   *            Reference data page
   * @param outputURL
   *            location of the output document
   * @param api
   *            javaAPI
   */
  public void exportDocument(ClipboardPage refPage, String outputURL, PublicAPI api);

  /**
   * Validates a workbook.
   *
   * @param book
   *            the workbook to validate
   * @param api
   *            javaAPI
   *
   * @return whether valid or not
   */
  public boolean validate(PRWorkbook book, PublicAPI api);
}
