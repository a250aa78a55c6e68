/*
 * Looks up the functions object for a data set identified by purpose and class.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface AggregateDataSetFunctionsLoader {
	
	AggregateDataSetFunctions getAggregateDataSetFunctions(PublicAPI tools, 
			String dataSetPurpose, String dataSetClass);

}
