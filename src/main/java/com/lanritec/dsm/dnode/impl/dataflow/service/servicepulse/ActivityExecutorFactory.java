/*
 * Defines a factory that builds one activity executor per data flow run. The platform
 * implementation runs the requested activity inside a platform context under the run's user and
 * access group. Before the run, it renames the run's options page with a clock-based suffix. Any
 * failure is wrapped in an ActivityExecutionException that names the activity.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.activity.PRPCActivities;
import com.lanritec.dsm.dnode.impl.dataflow.exception.ActivityExecutionException;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Clock;

/**
 * Creates an implementation of ActivityExecutor
 */
public interface ActivityExecutorFactory {

    /**
     * Create an executor for the given run configuration
     */
    ActivityExecutor create(DataFlowRunConfig runConfig);

    /**
     * Interface for running PRPC activity and getting the resulting ParameterPage.
     */
    interface ActivityExecutor {
        ParameterPage runActivity(ActivityRunConfig activityRunConfig) throws ActivityExecutionException;
    }

    class PlatformActivityExecutor implements ActivityExecutor {
        final Clock clock;
        final DataFlowRunConfig runConfig;

        /**
         * Assisted injection means the Clock comes from the injector and the run config is the
         * argument passed to create().
         */
        @Inject
        public PlatformActivityExecutor(Clock clock, @Assisted DataFlowRunConfig runConfig) {
            this.clock = clock;
            this.runConfig = runConfig;
        }

        @Override
        public ParameterPage runActivity(ActivityRunConfig activityRunConfig)
                throws ActivityExecutionException {
            try {
                return ServiceHelper.executeInPrpcContext(
                        new PrpcRunnable<ParameterPage>(runConfig.getUserId(), runConfig.getAccessGroup()) {
                            @Override
                            public ParameterPage run(PublicAPI tools) {
                                // Rename the page with the current time in milliseconds as suffix
                                final ClipboardPage temporaryOptions = runConfig.getPage();
                                // The suffix is the clock's epoch milliseconds, so a clock reading
                                // 1700000000000 gives the name RunOptions1700000000000. Two runs
                                // within the same millisecond get the same name.
                                temporaryOptions.rename("RunOptions" + clock.millis());
                                return PRPCActivities.prePostActivity(tools, temporaryOptions, activityRunConfig);
                            }
                        }
                );
            } catch (Throwable t) {
                // Catching Throwable also wraps Errors and unchecked exceptions, and the original
                // is kept as the cause.
                throw new ActivityExecutionException("Activity " + activityRunConfig.getActivityName() + " failed to execute", t);
            }
        }
    }
}
