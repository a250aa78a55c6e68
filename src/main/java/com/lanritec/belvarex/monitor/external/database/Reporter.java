/*
 * A factory for IAction objects that also exposes a Throwable through getCreatedStackTrace and a
 * flag for database tracing.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

public interface Reporter {

    static final String VERSION = ModuleVersion.register("$Id: Reporter.java 98660 2014-07-22 13:34:02Z MorganHale $");

    /**
     * inserts is a raw List, so its element type is not checked at compile time.
     */
    IAction createAction(long aConnectionID, PRThread thread, ReporterOperation reporterOp, int count, String sqlStr, String aSQLOperation, String aDBName, String aTableName, List inserts, String aClass, String aNote);

    Throwable getCreatedStackTrace();

    boolean isInDBTrace();

}
