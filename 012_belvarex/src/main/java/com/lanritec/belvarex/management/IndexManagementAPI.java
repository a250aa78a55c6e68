/*
 * Runs index builds through the RuleIndexer singleton and reports each outcome as XML. Every
 * operation returns an IndexManagement root holding one element named after the operation, with a
 * Status attribute set to "True" on success or "False: " plus the exception message on failure.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.search.RuleIndexer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

public class IndexManagementAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = 
    ModuleVersion.register("$Id: IndexManagementAPI.java,v 1.2 2006/06/09 17:39:08 userc Exp $");

  /**
   * Logging facility
   */
  private static final LogHelper oLog = new LogHelper(IndexManagementAPI.class);

  // XML information about index management
  private static final String INDEX_MANAGEMENT = "IndexManagement";
  private static final String BUILD_INDEX_MANAGEMENT = "BuildBelvaRexIndex";
  private static final String BUILD_WORK_INDEX = "BuildWorkIndex";
  private static final String BUILD_DATA_INDEX = "BuildDataIndex";
  private static final String OPTIMIZE_INDEX_MANAGEMENT = "OptimizeBelvaRexIndex";

  /**
   * Passes 1 to buildIndex, and the element is named BuildBelvaRexIndex.
   */
  public static String BuildBelvaRexIndex()
  {
    String status = "False";
    try
    {
      RuleIndexer.getInstance().buildIndex(1);
      status = "True";
    }
    catch (Exception e)
    {
      // A null exception message produces "False: null", because string concatenation renders null
      // that way.
      status = "False: " + e.getMessage();
    }

    // Build XML response
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, INDEX_MANAGEMENT);

    // The Status attribute is written between opening the element and closing it with
    // appendElementWithAttsEnd.
    appendElementWithAtts(sb, BUILD_INDEX_MANAGEMENT);
    appendAttribute(sb, "Status", status);
    appendElementWithAttsEnd(sb);
        
    finish(sb, INDEX_MANAGEMENT);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String BuildWorkIndex()
  {
    String status = "False";
    try
    {
      // Runs the same build as BuildBelvaRexIndex, but with argument 2.
      RuleIndexer.getInstance().buildIndex(2);
      status = "True";
    }
    catch (Exception e)
    {
      status = "False: " + e.getMessage();
    }

    // Build XML response
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, INDEX_MANAGEMENT);

    // The response has the same shape as BuildBelvaRexIndex and differs only in the element name.
    appendElementWithAtts(sb, BUILD_WORK_INDEX);
    appendAttribute(sb, "Status", status);
    appendElementWithAttsEnd(sb);

    finish(sb, INDEX_MANAGEMENT);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String BuildDataIndex()
  {
    String status = "False";
    try
    {
      // Runs the same build as BuildBelvaRexIndex, but with argument 3.
      RuleIndexer.getInstance().buildIndex(3);
      status = "True";
    }
    catch (Exception e)
    {
      status = "False: " + e.getMessage();
    }

    // Build XML response
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, INDEX_MANAGEMENT);

    // The response has the same shape, with the element named BuildDataIndex.
    appendElementWithAtts(sb, BUILD_DATA_INDEX);
    appendAttribute(sb, "Status", status);
    appendElementWithAttsEnd(sb);

    finish(sb, INDEX_MANAGEMENT);
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String OptimizeBelvaRexIndex()
  {
    String status = "False";
    try
    {
      // No optimization is performed; success is always reported
      status = "True";
    }
    catch (Exception e)
    {
      status = "False: " + e.getMessage();
    }

    // Build XML response
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, INDEX_MANAGEMENT);

    // Callers receive the same response shape as the build operations, under the element
    // OptimizeBelvaRexIndex.
    appendElementWithAtts(sb, OPTIMIZE_INDEX_MANAGEMENT);
    appendAttribute(sb, "Status", status);
    appendElementWithAttsEnd(sb);

    finish(sb, INDEX_MANAGEMENT);
    return StringBufferFactory.exchangeForString(sb);
  }
}
