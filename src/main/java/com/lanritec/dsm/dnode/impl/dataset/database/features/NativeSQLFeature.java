/*
 * Base for features that hand out a NativeSQLBuilder for given projections, carrying an
 * exposed-logic flag that is fixed at construction.
 */
package com.lanritec.dsm.dnode.impl.dataset.database.features;

import com.lanritec.dsm.dnode.api.dataset.operation.features.Feature;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public abstract class NativeSQLFeature implements Feature {

    private final boolean forceExposedLogic;

    protected NativeSQLFeature(boolean forceExposedLogic) {
        this.forceExposedLogic = forceExposedLogic;
    }

    @Override
    public Class<? extends Feature> featureClass() {
        // Returns the base class rather than getClass(), so every subclass reports the same
        // feature class.
        return NativeSQLFeature.class;
    }

    public abstract NativeSQLBuilder getNativeSQLBuilder(PublicAPI tools, String... projections);

    public boolean forceExposedLogic() {
        return forceExposedLogic;
    }
}
