/*
 * Operations on one aggregate data set: an asynchronously computed start date, truncation, and a
 * change check.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

public interface AggregateDataSetFunctions {

	ListenableFuture<Date> getStartDate(PublicAPI tools);

	void truncate(PublicAPI tools);

	boolean hasChanged(PublicAPI tools);

}
