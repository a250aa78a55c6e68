package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public class pzShowFAButtons_080101_7707797582773513555 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  // ***********************************************************************
  //
  // Name:     pzShowFAButtons
  // Type:     libraryFunction
  // Invoked:  dynamically
  //
  // ***********************************************************************

  public Object invoke(Object[] aArgs) throws Exception
  {
    // Returns the inverse of the stream's pyShowFAButtons save value.
    boolean pzReturnValue = pzShowFAButtons08_01_01();

    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean pzShowFAButtons08_01_01() 
  //begin method body
  {
	PRThread thrHandle = ThreadContainer.get();
	PublicAPI tools = thrHandle.getPublicAPI();
    String sFAButtons = ((StreamBuilderToolKit) tools).getSaveValue("pyShowFAButtons");
    // parseBoolean is true only for "true" in any case. A missing, null or other value gives
    // false, so the function returns true.
    boolean bShowFAButtons = Boolean.parseBoolean(sFAButtons);
    // A true save value hides the buttons: the method returns false in that case.
    if (bShowFAButtons ) {
    	return false;
    }
    return true; 
  }
  //end method body

  private static final String[] pzMetadataString = {
     "pzShowFAButtons",
     "RULE-UTILITY-FUNCTION HARNESS PZSHOWFABUTTONS #20180713T133341.336 GMT",
     "08-01-01",
     "20180713T133341.336 GMT",
     "Pega-UIEngine",
     "Final"
 };

 public final String[] pzGetMetaData()
  //begin method body
 {
    return pzMetadataString;
 }
  //end method body

  //  pzShowFAButtons_08.01.01.getRuleSetForUnqualifiedVersion() returns
  //    the rule set and version of the qualified version of this unqualified rule.
  public static String[] getRuleSetForUnqualifiedVersion()
    //begin method body
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
    //end method body
}
