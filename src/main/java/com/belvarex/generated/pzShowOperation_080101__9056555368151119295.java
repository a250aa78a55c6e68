/*
 * Asks the database's schema designer utility whether an operation should be shown, optionally for
 * a named database, and reports false on any failure.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzShowOperation_080101__9056555368151119295 extends pega_rulesengine_dbschemautils implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rulesengine_dbschemautils.class);

  // ***********************************************************************
  //
  // Name:     pzShowOperation
  // Type:     libraryFunction
  // Invoked:  dynamically
  //
  // ***********************************************************************

  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are tools, database name and operation, in that order; the boolean result is boxed
    // for the caller.
    boolean pzReturnValue = pzShowOperation08_01_01(  (PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2]     );

    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean pzShowOperation08_01_01(  PublicAPI tools, String dbname, String operation) 
  //begin method body
  {
    try {
      // A null or empty database name uses the single-argument check; any other name is passed on
      // to the two-argument form.
      if (dbname==null || dbname.isEmpty())
      {
        return ((PegaDatabase) tools.getDatabase()).getPegaSchemaDesignerUtility().showOperation(operation);
      }
      return ((PegaDatabase) tools.getDatabase()).getPegaSchemaDesignerUtility().showOperation(operation,dbname);
    }
    catch (Throwable ignore) {
    }
    // Reached only after a Throwable, including a failed cast of the database object, has been
    // caught and ignored, so the function answers false.
    return false;
  }
  //end method body

  private static final String[] pzMetadataString = {
     "pzShowOperation",
     "RULE-UTILITY-FUNCTION DBSCHEMAUTILS PZSHOWOPERATION--(PUBLICAPI,STRING,STRING) #20180713T132723.164 GMT",
     "08-01-01",
     "20180713T132723.164 GMT",
     "Pega-RulesEngine",
     "Final"
 };

 public final String[] pzGetMetaData()
  //begin method body
 {
    return pzMetadataString;
 }
  //end method body

  //  pzShowOperation_08.01.01.getRuleSetForUnqualifiedVersion() returns
  //    the rule set and version of the qualified version of this unqualified rule.
  public static String[] getRuleSetForUnqualifiedVersion()
    //begin method body
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
    //end method body
}
