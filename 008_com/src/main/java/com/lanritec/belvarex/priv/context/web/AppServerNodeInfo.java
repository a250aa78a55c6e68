package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface AppServerNodeInfo
{

  static final String VERSION = ModuleVersion.register("$Id: AppServerNodeInfo.java 69724 2013-09-24 19:19:02Z asmith $");


  /**
   * Returns the nodeinfo
   * @param serverInfo - name of appserver
   * @return Map nodeinfo
   *
   */
   public Map getNodeInfo(String serverInfo);

   /**
    * Returns the major collection count as text, or null when it cannot be determined.
    */
   public String getMajorGCCount();



}
