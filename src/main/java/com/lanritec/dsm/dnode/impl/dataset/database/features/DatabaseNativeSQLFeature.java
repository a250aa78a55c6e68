/*
 * Supplies a native SQL builder for one class name, with the exposed-logic flag false unless
 * given. Each call looks up the class's property-to-column map through DatabaseAPIUtils, then
 * builds a select either over the given projections or over that map.
 */
package com.lanritec.dsm.dnode.impl.dataset.database.features;

import com.lanritec.dsm.dnode.util.DatabaseAPIUtils;
import com.lanritec.dsm.dnode.util.PropertyToColumnMap;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DatabaseNativeSQLFeature extends NativeSQLFeature {

    private final String className;

    public DatabaseNativeSQLFeature(String className) {
        this(className, false);
    }

    public DatabaseNativeSQLFeature(String className, boolean forceExposedLogic) {
        super(forceExposedLogic);
        this.className = className;
    }

    @Override
    public NativeSQLBuilder getNativeSQLBuilder(PublicAPI tools, String... projections) {
        PropertyToColumnMap propertyToColumnMap = DatabaseAPIUtils.getPropertyToColumnMap(tools, className);
        // A null or empty projections array falls through to the map-based builder below.
        if (projections != null && projections.length != 0) {
            return DatabaseAPIUtils.createSelectStarBuilder(tools, className, projections);
        }

        return DatabaseAPIUtils.createSelectStarBuilder(className, propertyToColumnMap);
    }
}
