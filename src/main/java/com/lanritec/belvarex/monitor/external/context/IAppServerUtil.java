/*
 * Declares one query for the application server's node name, plus a registered VERSION string.
 */
package com.lanritec.belvarex.monitor.external.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IAppServerUtil {

    static final String VERSION = ModuleVersion.register("$Id: IAppServerUtil.java 28680 2012-06-04 11:39:03Z JordanBlake $");

    public String getAppServerNodeName();
}
