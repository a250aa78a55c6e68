/*
 * Reports as the string "true" or "false" whether search is accessible to the current requestor.
 * On a multi-tenant node, only a tenant ID hash equal to "shared" (ignoring case) gives "true"; on
 * any other node the answer is always "true". The invoke entry point casts its first argument to
 * the API handle and delegates to the static method.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzSearchAccessible_080101_461780340726076509 extends pega_searchengine_pzsearchengine implements Function
{


  private static final LogHelper oLog = new LogHelper(pega_searchengine_pzsearchengine.class);




	@Override
	public Object invoke(final Object[] aArgs) throws Exception
	{
		// Only aArgs[0] is read, and it must be a PublicAPI or the cast throws ClassCastException.
		String pzReturnValue = pzSearchAccessible08_01_01((PublicAPI) aArgs[0]);
		return pzReturnValue;
	}

  	public static final String pzSearchAccessible08_01_01(final PublicAPI tools) {



    	if (((PegaNode) tools.getRequestor().getNode()).isMultiTenantEnvironment()) {


      	String tenantId = ((PegaRequestor) tools.getRequestor()).getTenantIDHash();

      	// For example, a tenant hash of "SHARED" passes this check, and any other tenant hash
      	// returns "false".
      	if (!tenantId.equalsIgnoreCase("shared")) {
        	return "false";
      	}
    	}

    	return "true";

  	}



  // Implementation of the metadata generation

  private static final String pzMetadataString[] = { "pzSearchAccessible",
	  "RULE-UTILITY-FUNCTION PZSEARCHENGINE PZSEARCHACCESSIBLE #20180713T132854.079 GMT",
	  "08-01-01",
	  "20180713T132854.079 GMT",
	  "Pega-SearchEngine",
	  "Final"
  };





    @Override
    public final String[] pzGetMetaData() { return pzMetadataString; }




    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns elements 4 and 2 of the metadata array, in that order.
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }







}
