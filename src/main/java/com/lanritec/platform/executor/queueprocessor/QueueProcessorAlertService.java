/*
 * Queue processor form of the async alert service contract, adding no methods.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.platform.executor.asyncprocessor.AsyncProcessorAlertService;

public interface QueueProcessorAlertService extends AsyncProcessorAlertService
{}
