/*
 * Builds a health snapshot as JMX open data. getStatusMap keeps only the fields named by
 * SS.healthValues() from the full status map, and getStatus wraps them in a CompositeData whose
 * type is built from that same field list. sendHealthNotification sends this snapshot for the
 * current node, but only when listeners are registered. The built type is cached in a static
 * field, so all instances share it.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.external.open.SystemHealthMonitor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.MBeanManagement;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

/**
 * Contains information about a system's health. It provides a separate interface from SystemManagement.
 *
 * Call sendHealthNotification() to trigger health calculations and notifications to registered listeners.
 */

public class SystemHealthAPI extends SystemStatusAPI implements SystemHealthMonitor {

    private static final String VERSION = ModuleVersion.register("$Id: SystemHealthAPI.java 101490 2014-08-15 15:35:14Z MaryMajor $");
    private static final LogHelper oLog = new LogHelper(SystemManagementAPI.class);
    private static final String MBEAN_NAME = "com.lanritec.belvarex.management.internal.open.SystemHealth";

    /**
     * Stays null until a build succeeds; after a failed build it is still null, so the next call
     * tries again.
     */
    private static CompositeType gStatusReturnType = null;

    private CompositeType getStatusReturnType() {
        if(gStatusReturnType != null) {
            return gStatusReturnType;
        }

        try {
            // The item names come from the same field list that getHealthStats uses for its keys,
            // so the map's key set and the type's item names match.
            gStatusReturnType = OpenTypeUtils.buildCompositeType("SystemHealthStatus", "Describes the health of the system." , SS.healthValues());
        }
        catch(OpenDataException ode) {
            // On failure the method returns null, and getStatus then has no type to build its
            // result with.
            oLog.error("Unable to build the SystemHealthStatus open type", ode);
        }

        return gStatusReturnType;
    }

    /**
     * A listed name that is missing from total is stored with a null value. For example, a total
     * map of 10 entries with 3 health fields listed gives a map of 3 keys.
     */
    private Map getHealthStats(Map total)
    {
        Map health = new HashMap();
        OpenTypeField[] fields = SS.healthValues();
        for (OpenTypeField o : fields) {
               health.put(o.getName(), total.get(o.getName()));
        }
        return health;
    }


    public CompositeData getStatus() {
        CompositeData cd = null;
        try {
            Map m = getStatusMap();
            cd = new CompositeDataSupport(getStatusReturnType(), m);
        }
        catch(OpenDataException ode) {
            // If a value does not fit its item type, the error is logged and null is returned
            // instead of a status.
            oLog.error("Unable to build response object for getStatus", ode);
        }
        return cd;
    }

    @Override
    public Map getStatusMap(){
    	return getHealthStats(getTotalStatus());
    }

    @Override
    public void sendHealthNotification () {
        String nodeID = oNode.getNodeUniqueID();
        // Building the status is skipped when nobody is listening for this node's health bean.
        if(MBeanManagement.hasListeners(nodeID, MBEAN_NAME)) {
            MBeanManagement.sendNotification(nodeID, MBEAN_NAME, "pega.system.health", getStatus());
        }
     }
}
