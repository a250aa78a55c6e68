/*
 * Returns the management subset of the full system status as a CompositeData. getManagementStats
 * keeps only the names listed by SS.managementValues(), and getStatus wraps that map in the
 * inherited oSystemStatusType, building the type first if it is still null. Everything here is
 * static, so no instance is needed.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

/**
 * Provides the management subset of the system status as open data.
 *
 * @see SystemHealthAPI
 */

public class SystemManagementAPI extends SystemStatusAPI {

    private static final String VERSION = ModuleVersion.register("$Id: SystemManagementAPI.java 101490 2014-08-15 15:35:14Z MaryMajor $");
    private static final LogHelper oLog = new LogHelper(SystemManagementAPI.class);

    /**
     * A listed name that is absent from total is still added, with a null value.
     */
    private static Map getManagementStats(Map total)
    {
           Map manage = new HashMap();
           OpenTypeField[] fields = SS.managementValues();
           for (OpenTypeField o : fields) {
                  manage.put(o.getName(), total.get(o.getName()));
           }
           return manage;
    }

    public static CompositeData getStatus() {

        // The type is built on first use and then reused by later calls.
        if(oSystemStatusType == null) {
            buildSystemStatusReturnType();
        }

        CompositeType statusType = oSystemStatusType;
        Map m = getManagementStats(getTotalStatus());

        CompositeDataSupport cds = null;
        try {
            // The map's keys must match the item names of statusType. On a mismatch the error is
            // logged and null is returned.
            cds = new CompositeDataSupport(statusType, m);
        }
        catch(OpenDataException ode) {
            oLog.error("Unable to construct open data return object.", ode);
        }

        return cds;
     }

}
