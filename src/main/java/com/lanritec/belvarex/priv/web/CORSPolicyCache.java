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
    * @param tenantName
    * @param className
    * @param delete
    */
   void updateCache(ClipboardPage page, String tenantName, String className, boolean delete);


   /** reload entire cache.*/
   void reloadCache(PRThread managementThread, String tenantName, StringMap map);

   
   /** returns the CORS headers to add depending on the (method, Origin, Headers....) */
   Map<String, String> getCorsResponseHeader(String tenantName, String resourcePath, String origin, String method, boolean preflight, List<String> reqHeaders);

   /** returns true if CORS is set for the origin/resourcePath */
   boolean isCorsSupported(String origin, String resourcePath);   
}
