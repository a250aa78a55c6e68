/*
 * Service contract for replaying aggregates of a data set and updating aggregation configuration
 * from a clipboard page.
 */
package com.lanritec.dsm.dnode.api.aggregation.service;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface AggregationConfigurationService {

    void replayAggregates(PublicAPI tools, String dataSet, String va);

    void updateConfiguration(PublicAPI tools, ClipboardPage clipboardPage);
}
