/*
 * Declares two conversions that can fail with DatabaseException. One turns a constraint page into
 * another clipboard page, with a flag to skip continue-evaluation. The other turns an expression
 * page into a raw List, with a flag to force conversion.
 */
package com.lanritec.belvarex.exec.external.declare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

public interface DeclarativeConversionUtility 
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeConversionUtility.java 28680 2012-06-04 11:39:03Z JohnDoe $");
  public ClipboardPage convertConstraintInstance(ClipboardPage oConstraintInst,boolean bSkipContinueEvaluation) throws DatabaseException;
  public List convertExpressionInstance(ClipboardPage oExpressionPage,boolean bforceConvertFlag) throws DatabaseException;
}
