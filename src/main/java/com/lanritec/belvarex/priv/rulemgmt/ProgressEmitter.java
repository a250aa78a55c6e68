/*
 * Declares a single accessor through which a caller obtains the current LogMessage status report.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ProgressEmitter
{

    String COPYRIGHT = "Copyright (c) 2015  Example Software Co.";

    String VERSION = ModuleVersion
            .register("$Id: ProgressEmitter.java 0 2019-10-10 14:59:48Z - $");

    public LogMessage getLogMessage();
}
