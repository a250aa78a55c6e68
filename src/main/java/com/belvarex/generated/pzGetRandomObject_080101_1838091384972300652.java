/*
 * Chooses the Random instance for the current call. It uses a Random passed as parameter
 * pxRandomObj on the thread's parameter page, or else the inherited shared randomObj.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Random;

public class pzGetRandomObject_080101_1838091384972300652 extends pega_decisionengine_random implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_decisionengine_random.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    final Random pzReturnValue = pzGetRandomObject08_01_01();

    return pzReturnValue;
  }
  
  public static final Random pzGetRandomObject08_01_01()
  {
    final PublicAPI tools = ThreadContainer.get().getPublicAPI();
    final ParameterPage param = tools.getParameterPage();
    Random random;
    // With no parameter page or no such key, callers share randomObj. Placing a Random under
    // pxRandomObj lets a caller supply its own, for example a seeded one for repeatable sequences.
    if ((param == null) || (!(param.containsKey("pxRandomObj"))))
    {
      random = randomObj;
    }
    else
    {

      // The stored value is cast, so an object of another type fails with ClassCastException.
      random = (Random)param.getObject("pxRandomObj");
    }

    return random;
  }
  
  /**
   * Fixed descriptor; getRuleSetForUnqualifiedVersion reads its ruleset and version entries.
   */
  private static final String[] pzMetadataString =
    { "pzGetRandomObject", 
    "RULE-UTILITY-FUNCTION RANDOM PZGETRANDOMOBJECT--() #20180713T140318.314 GMT", "08-01-01", "20180713T140318.314 GMT", "Pega-DecisionEngine", 
    "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
