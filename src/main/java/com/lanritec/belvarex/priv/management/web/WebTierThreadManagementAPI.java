package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ThreadManagementAPI;

/**
 * APIs for listing thread status.
 *
 */
public class WebTierThreadManagementAPI extends ThreadManagementAPI {
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  
	public static final String VERSION = ModuleVersion.register("$Id: WebTierThreadManagementAPI.java,v 1.4 2006/04/26 21:06:21 devtwo Exp $");
  
          private static final LogHelper oLog = new LogHelper(WebTierThreadManagementAPI.class);
          
          /**
           * Build a String representing the status of each active thread.
           */
	public static String ThreadStatus() {
      // initial buffer size is only an estimate
      StringBuffer sb = StringBufferFactory.acquire(3000);
      
      // Null filters are passed so that every active thread is listed.
      getThreadStatus( sb, null, null );
      
      // The buffer goes back to the factory here, so sb must not be used after this call.
      return StringBufferFactory.exchangeForString(sb);
      }

	
}
