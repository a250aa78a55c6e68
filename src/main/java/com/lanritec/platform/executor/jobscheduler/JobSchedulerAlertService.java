/*
 * Marker type that adds no members to the async processor alert service contract.
 */
package com.lanritec.platform.executor.jobscheduler;

import com.lanritec.platform.executor.asyncprocessor.AsyncProcessorAlertService;

public abstract interface JobSchedulerAlertService
  extends AsyncProcessorAlertService
{}
