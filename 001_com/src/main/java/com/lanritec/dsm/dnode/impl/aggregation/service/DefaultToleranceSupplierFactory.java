/*
 * Chooses the time tolerance supplier from the base data set named in the configuration: a
 * constant 0 for an IHDataSet, otherwise a value read from a system setting.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ToleranceSupplierFactory;
import com.lanritec.dsm.dnode.api.dataset.DataSet;
import com.lanritec.dsm.dnode.api.dataset.DataSets;
import com.lanritec.dsm.dnode.impl.dataset.ih.IHDataSet;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DefaultToleranceSupplierFactory implements ToleranceSupplierFactory {

    @Override
    public Supplier<Integer> getToleranceSupplier(final PublicAPI tools, final AggregationConfiguration config) {
        // The data set is resolved once per factory call, not on each get().
        DataSet dataSet = DataSets.instance(tools, config.getBaseDataSetClass(), config.getBaseDataSetPurpose());
        if (dataSet instanceof IHDataSet) {
            return () -> 0;
        } else {
            // Each get() makes a new PrpcSettingsProvider and reads pyEventStrategyTimeTolerance
            // again, passing 5500 as the default.
            return () -> new PrpcSettingsProvider().getDynamicSystemSetting("pyEventStrategyTimeTolerance", 5500);
        }
    }
}
