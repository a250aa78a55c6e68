package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.util.List;
import java.util.Map;

/**
 * The AuthorizationManagementAPI class provides access to the APIs for obtaining information about the Context Manager
 * Cache.
 */
public class AuthorizationManagementAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2005 " + "Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: AuthorizationManagementAPI.java,v 1.3 2006/04/26 21:10:10 devuser1 Exp $");

  private static final LogHelper oLog = new LogHelper(AuthorizationManagementAPI.class);

  /**
   * CONSTANTS Xml tags for generating the operation return messages
   */

  private static final String SUMMARY = "ContextCacheSummary";

  /**
   * Returns summary data about the context manager cache.
   * 
   * @return An output string containing an xml formatted report on the authorization information for a system.
   */
  public static String ContextCacheSummary ()
  {
    return contextCacheSummary(PREngineProvider.getSession().static_AuthorizationContextManager().getContextDump());
  }

  /**
   * Returns summary data about the context manager cache of one tenant.
   *
   * @param tenantID the tenant whose cache is reported
   * @return An output string containing an xml formatted report on the authorization information of the tenant.
   */
  public static String ContextCacheSummary (String tenantID)
  {
    return contextCacheSummary(PREngineProvider.getSession().static_AuthorizationContextManager().getContextDump(tenantID));
  }

  private static String contextCacheSummary (Map mapInfo)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    // The dump maps an application to a map of access groups, each holding a List of locale names;
    // the casts below depend on that shape.

    initialize(sb, SUMMARY);

    // The keys are copied to an array so the loop runs over a fixed snapshot of the top-level
    // keys.
    Object[] oApps = mapInfo.keySet().toArray();
    for (int i = 0; i < oApps.length; i++){
      Map mapAccessGroups = (Map) mapInfo.get(oApps[i]);
      Object[] oAccessGroups = mapAccessGroups.keySet().toArray();
      appendElementWithAtts(sb, "Application");
      // The keys are cast to String; a key of any other type would throw ClassCastException, and
      // nothing here catches it.
      appendAttribute(sb, "name", (String)oApps[i]);
      // finish element with new line.
      appendElementGTNL(sb);
      for (int j = 0; j < oAccessGroups.length; j++){
        List lstLocales = (List) mapAccessGroups.get(oAccessGroups[j]);
        appendElementWithAtts(sb, "AccessGroup");
        appendAttribute(sb, "name", (String)oAccessGroups[j]);
        // finish element with new line.
        appendElementGTNL(sb);
        for (int k = 0; k < lstLocales.size(); k++){
          appendElementWithAtts(sb, "Locale");
          appendAttribute(sb, "name", (String)lstLocales.get(k));
          appendElementWithAttsEnd(sb);
        }
       appendElementEnd(sb, "AccessGroup");
      }
      appendElementEnd(sb, "Application");
    }
    finish(sb, SUMMARY);

    return StringBufferFactory.exchangeForString(sb);
  }
}
