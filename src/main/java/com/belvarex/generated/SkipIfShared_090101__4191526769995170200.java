/*
 * Decides whether a message should be skipped. The static method returns true, and logs the
 * message, only when the requestor's tenant ID hash equals "SHARED" ignoring case and its node
 * reports a multi-tenant environment; otherwise it returns false. invoke unpacks the argument
 * array and delegates to it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 *  This utility function is to decide whether to parse a message
 */
public class SkipIfShared_090101__4191526769995170200 extends pegaaes_pegaaes
    implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

     /**
      * aArgs[0] must be a PublicAPI and aArgs[1] a String, or the casts throw ClassCastException.
      */
     public Object invoke(Object[] aArgs) throws Exception
     {
                  Boolean pzReturnValue = SkipIfShared09_01_01((PublicAPI) aArgs[0], (String) aArgs[1]);
        return pzReturnValue;
     }
     
     public static final Boolean SkipIfShared09_01_01(PublicAPI tools, String message) {
         Boolean SkipParse = false;
         PRRequestor req = tools.getThread().getRequestor();
         // The cast assumes the requestor is a PegaRequestor; any other PRRequestor implementation
         // throws ClassCastException.
         String tId = ((PegaRequestor) req).getTenantIDHash(); 
         boolean isMTSystem =  ((PegaNode) tools.getThread().getRequestor().getNode()).isMultiTenantEnvironment();
         // Calling equalsIgnoreCase on the literal means a null hash yields false instead of
         // throwing.
         if (("SHARED".equalsIgnoreCase(tId)) && isMTSystem) {
        	 
          	 SkipParse = true;
          	 
               oLog.infoForced(new StringBuilder()
                       .append("Skipping parsing for this alert. Its an MT env and some node sent this ")
                       .append(message)
                       .append(" via shared AES URL.").toString());
         }
         else {
          SkipParse = false;
         }
         return SkipParse;
     }
            
     private static final String[] pzMetadataString = { "SkipIfShared", "RULE-UTILITY-FUNCTION PEGAAES SKIPIFSHARED--(PUBLICAPI,STRING) #20210617T022802.495 GMT", "09-01-01", "20210617T022802.495 GMT", "PegaAES", "Yes" };

     public final String[] pzGetMetaData()
     {
         return pzMetadataString;
     }

     public static String[] getRuleSetForUnqualifiedVersion()
     {
         // Builds a new two-element array from metadata entries 4 and 2, in that order, on each
         // call.
         return new String[] {pzMetadataString[4], pzMetadataString[2]};
     }

}
