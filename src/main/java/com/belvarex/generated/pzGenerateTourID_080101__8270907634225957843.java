/*
 * Turns a control page's pyTourID into an attribute string for markup, with a leading space, or an
 * empty string when there is no page or no non-empty id, so callers can append the result
 * unconditionally.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGenerateTourID_080101__8270907634225957843 extends pega_uiengine_harness implements Function{

   private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

   public pzGenerateTourID_080101__8270907634225957843(){}

   public Object invoke(Object aArgs[]) throws Exception {
     String pzReturnValue = pzGenerateTourID08_01_01(
      (ClipboardPage) aArgs[0]);
     return pzReturnValue;
   }

   /**
    * Generates the tour id attribute to be used in control(s)
    * Param PageRef - Control page which is to be checked if/what tour id need to be generated
    */
   public static final String pzGenerateTourID08_01_01(ClipboardPage pageRef)
   {
	   
	 String   tourID = "";
     if(pageRef != null )
     {
      tourID = pageRef.getStringIfPresent("pyTourID");
     }
     
     // A null page leaves the id empty and also takes this branch.
     if ( tourID == null || tourID.isEmpty() || tourID.equals("")) 
     {
        return "";
     }
     else
     {
        // The id is placed between single quotes as read, so "step1" yields "
        // data-tour-id='step1'".
        String returnTourID = " data-tour-id='"+tourID+"'";
        return returnTourID;
     }
	   
   }

//==== META-DATA ====

   private final static String[] pzMetadataString = {
       "pzGenerateTourID",
       "RULE-UTILITY-FUNCTION HARNESS PZGENERATETOURID #20180713T133339.904 GMT",
       "08-01-01",
       "20180713T133339.904 GMT",
       "Pega-UIEngine",
       "Final"
     };

     public final String[] pzGetMetaData() {
         return pzMetadataString;
     }

     public static String[] getRuleSetForUnqualifiedVersion() {
         return new String[] { pzMetadataString[4], pzMetadataString[2] };
     }

  //==== END META-DATA ====

}
