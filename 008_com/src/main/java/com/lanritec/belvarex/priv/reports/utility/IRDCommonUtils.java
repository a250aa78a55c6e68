package com.lanritec.belvarex.priv.reports.utility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;
import java.util.Map;

/**
 * Common utilities to be shared between changes made within the RDB handler,
 *  parser, and optimizer.
 *
 */
public interface IRDCommonUtils
{
  /**
   * VERSION registers this interface's revision identifier with ModuleVersion when the interface
   * is first loaded.
   */
  String VERSION = ModuleVersion.register("$Id: IRDCommonUtils.java 198319 2016-06-16 11:07:33Z DevAlpha $");

  /**
   * Both booleans select which boundary of the date range the condition gives, and the result is
   * returned as a string.
   */
  String getStartOrEndDate( String sCondition, boolean bStart, boolean bEnd, PRThread oPRThread );

  /**
   * This overload counts iDays from the boundary, and the two flags decide whether weekends and
   * holidays are counted among those days.
   */
  String getStartOrEndDate( String sCondition, boolean bStart, int iDays,
    boolean bIncludeWeekend, boolean bIncludeHoliday, PRThread oPRThread );

  /**
   *
   * Check for the Compatibility of Respective Column
   *
   * @param sColumnName , columntype we are trying to check against the type
   * @param sProposedColType
   *
   * @return State
   *
   */
  boolean checkCompatibilityOfColumnTypes( String sColumnName, String sProposedColType );

  /**
   *
   * Remove the token from the expression and returns the updated expression
   *
   * @param sExpr the expression
   * @param sToken the token to remove
   *
   * @return the updated expression
   */
  String removeTokenFromExpression( String sExpr, String sToken );

  /**
   *
   * Gives the tokens in the logic
   *
   * @param sLogic the logic
   * @param oMap the Map containing the columns and their data types
   * @param bAcceptParamaters whether to consider params as token
   * @param sParamMarker the string that marks a param if bAcceptParamaters is true
   * @param oPRThread the PRThread
   *
   * @return List containing the tokens
   *
   */
  List<String> getTokenListFromLogic( String sLogic, Map oMap, boolean bAcceptParamaters, String sParamMarker, PRThread oPRThread );

}
