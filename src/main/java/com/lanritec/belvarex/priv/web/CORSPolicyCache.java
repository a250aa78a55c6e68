package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;

/**
 * Holds the CORS policies per thread and answers which headers to add for a request.
 */
public interface CORSPolicyCache
{
   // Revision history
   public static final String VERSION = ModuleVersion.register("$Id: CORSPolicyCache.java 0 2019-10-10 14:59:52Z - $");

   // Borrowed copyright
   public static final String COPYRIGHT =  "Copyright (c) 2017  Acme Software Ltd.";

   /**
    * add cache to map and specified thread id 
    * @param managementThread
    * @param threadId
    */
   void initializeCache(PRThread managementThread, String threadId);


   /**
    * update the cache with the specified page
    * @param page
    * @param scope
    * @param name
    * @param isOrigin
    */
   void updateCache(ClipboardPage page, String scope, String name, boolean isOrigin);


   /** reload entire cache.*/
   void reloadCache(PRThread managementThread, String threadId, StringMap map);

   
   /** returns the CORS headers to add depending on the (method, Origin, Headers....) */
   Map<String, String> getCorsResponseHeader(String method, String origin, String RequestHeaders, String host, boolean listenWebContextRootOnly, List<String> resource);

   /** returns true if CORS is set for the origin/resourcePath */
   boolean isCorsSupported(String origin, String resourcePath);   
}
