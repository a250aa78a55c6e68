/*
 * Collects a diagnostic snapshot of the running JVM, its classloaders, security manager and the
 * etier environment for a remote caller. invoke ignores its inputs, fills one map through
 * SnoopUtils helpers, nests the environment details under "etierenv" and wraps everything under
 * "etierSnoop".
 */
package com.lanritec.belvarex.etier.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.util.crypto.JCECapabilities;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.context.web.SnoopUtils;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class for returning etier environment information.
 */

public class EtierSnoopImpl implements EngineServant
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Software Co.";

  public static final String VERSION =
    ModuleVersion.register("$Id: EtierSnoopImpl.java,v 1.2 2006/04/26 21:10:35 devuser Exp $");

  private final static LogHelper oLog = new LogHelper(EtierSnoopImpl.class);


  public Object[] invoke(Object[] aInput, Map aInfo)
  {
    Map wrapperMap = new HashMap();
    Map resultMap = new HashMap();

    SnoopUtils.gatherJVMInfo(resultMap);
    SnoopUtils.gatherClassloaders(resultMap, this.getClass());
    SnoopUtils.gatherSecurityManager(resultMap);
    // The session's etier environment is cast to JNDIEnvironment, so any other type fails here
    // with a ClassCastException.
    Map envinfo = SnoopUtils.gatherEnvironment((JNDIEnvironment) PREngineProvider.getSession().getEtierEnvironment());

    // The JCE summary goes into the environment map, so callers find it under "etierenv", not at
    // the top level.
    envinfo.put("JCE Capabilities", JCECapabilities.formatSummaryCapabilityInfo());

    resultMap.put("etierenv", envinfo);

    wrapperMap.put("etierSnoop", resultMap);

    return ObjectArrayFactory.acquire(wrapperMap);
  }

}
