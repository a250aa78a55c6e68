/*
 * Provides the job scheduler's alert service through AbstractAsyncProcessorAlertService, which is
 * given a supplier of SystemSettings. The no-argument constructor's supplier reads the settings
 * from the running engine on each call, instead of once at construction; the other constructor
 * accepts any supplier.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.internal.AbstractAsyncProcessorAlertService;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;

import java.util.function.Supplier;

public class JobSchedulerAlertServiceImpl extends AbstractAsyncProcessorAlertService implements JobSchedulerAlertService {

    private  static final String VERSION =ModuleVersion.register("$Id:$");


    public JobSchedulerAlertServiceImpl() {
        this(()-> PREngineProvider.getExec().getSystemSettings());
    }
    
    public JobSchedulerAlertServiceImpl(Supplier<SystemSettings> settingsSupplier) {
        super(settingsSupplier);
    }
}
