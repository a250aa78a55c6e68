/*
 * Reads aggregation configuration records of class "Data-Admin-DataFlowScheduler-Aggregation" and
 * wraps each clipboard page in an AggregationConfiguration. One lookup returns every record as a
 * list, and the other narrows the query to one pyKey and returns its first match or null.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationLoader;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.dsm.dnode.impl.dataflow.util.Functions;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implementation of the AggregationConfigurationLoader
 */
public class AggregationConfigurationLoaderImpl implements AggregationConfigurationLoader {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AggregationConfiguration> getAggregationConfigurations(PublicAPI publicAPI) {

        // Only the record class filters the query, so each stored record becomes one list element.
        // The publicAPI argument is cast before use and must also implement that private API type.
        return Functions.observable(PegaObjectBrowser.getBuilderWithWhereClause("Data-Admin-DataFlowScheduler-Aggregation")
            .build())
            .transform((publicAPI1, clipboardPage) -> new AggregationConfiguration(clipboardPage))
            .toList(ClipboardPageAdapter.getRegularAPI((PegaAPI)publicAPI));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregationConfiguration getAggregationConfiguration(PublicAPI publicAPI,
                                                                String aggregationConfigName) {
        try {
            // Narrows the query to records whose pyKey equals the given name. A
            // NoSuchElementException raised during the lookup becomes a null result, so callers
            // must handle null rather than an exception.
            return Functions.observable(PegaObjectBrowser.getBuilderWithWhereClause("Data-Admin-DataFlowScheduler-Aggregation")
                .where("pyKey", ListCondition.Operator.EQUALS, aggregationConfigName)
                .build())
                .transform((publicAPI1, clipboardPage) -> new AggregationConfiguration(clipboardPage))
                .first(publicAPI);
        } catch (NoSuchElementException e) {
            return null;
        }
    }
}
