/*
 * Turns job scheduler failures into alerts sent through LogHelper. A job's name selects its
 * AlertType: the delayed queue processor schedule has its own types, and every other job uses the
 * generic ones. Each type builds its text from the job's config and string arguments, and logAlert
 * attaches the thread's requestor when it is a PegaRequestor. The node id included in the messages
 * is read once, in the constructor.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * JobScheduler alert logger.
 */
public class JobSchedulerAlertLoggerImpl implements JobSchedulerAlertLogger {

    private static final String VERSION = "$Id$";
    /**
     * Replaced by the second constructor, which takes the LogHelper to use.
     */
    private LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
    private final String nodeId;
    private final static String DELAYED_QP_JOBSCHEDULER = "pzDelayedQueueProcessorSchedule";
    /**
     * Filled once by createAlertRepoMap in each constructor and only read after that; a job name
     * missing from it gets the generic execution alert.
     */
    private Map<String, AlertType> alertNumberRepoMap=new HashMap<>();


    private static final String EMPTY_STRING = "";
    
    @Inject
    public JobSchedulerAlertLoggerImpl(PRSessionProviderForModules sessionProvider) {
        // The session provider and its node container must be non-null here, or construction
        // fails.
        this.nodeId = sessionProvider.getNodeContainer().getNodeUniqueID();
        createAlertRepoMap();
    }

    @VisibleForTesting
    public JobSchedulerAlertLoggerImpl(PRSessionProviderForModules sessionProvider, LogHelper oLog) {
        this.oLog = oLog;
        this.nodeId = sessionProvider.getNodeContainer().getNodeUniqueID();
        createAlertRepoMap();
    }

    private void createAlertRepoMap() {
        alertNumberRepoMap.put(DELAYED_QP_JOBSCHEDULER, AlertType.DELAYED_JOB_EXECUTION_FAILED);
    }

    @Override
    public void logJobExecutionFailureAlert(JobScheduleConfig jobConfig, Throwable runException, PRThread thread){
        // A null exception raises no alert. Otherwise jobConfig must be non-null, because its name
        // selects the alert type.
        if(runException != null){
            AlertType alert = alertNumberRepoMap.getOrDefault(jobConfig.getName(), AlertType.JOB_EXECUTION_FAILED);
            // nodeId and the error message fill the two %s of JOB_EXECUTION_FAILED in that order.
            // DELAYED_JOB_EXECUTION_FAILED has only one %s, and String.format ignores the extra
            // argument.
            alert.logAlert(thread, oLog,runException,jobConfig,nodeId,getErroMsg(runException));
        }

    }

    /**
     * Prefers the root cause's message, then the direct cause's, then the exception's own. For
     * example, a RuntimeException("outer") wrapping an IOException("disk full") gives "disk full".
     * A null message is formatted as "null".
     */
    private String getErroMsg(Throwable runException) {
        String errmsg = EMPTY_STRING;
        if(null != runException){
            Throwable cause = ExceptionUtils.getRootCause(runException);
            cause = null ==cause?runException.getCause():cause;
            errmsg = cause !=null?cause.getMessage():runException.getMessage();
        }
        return errmsg;
    }

    /**
     * jobName fills the single %s of the generic text. For the delayed job, jobName and then
     * nodeId fill the two %s of the second text. A null config is acceptable because neither
     * registration message reads it.
     */
    @Override
    public void logRegistrationFailureAlert(String jobName, Throwable runException){
        // add the generic registration failure logging
        AlertType.JOB_REGISTRATION_FAILED.logAlert(null,oLog,runException,null,jobName);
        // Add a specifc one for delayed job
        if(DELAYED_QP_JOBSCHEDULER.equals(jobName)){
            AlertType.DELAYED_JOB_REGISTRATION_FAILED.logAlert(null,oLog, runException,null,jobName,nodeId);
        }
    }


    /**
     * Possible AlertTypes for registering
     */
    enum AlertType {
        /**
         * Each constant carries the alert code passed to LogHelper and its own message text. The
         * two DELAYED constants share one code and differ only in their text.
         */
        JOB_EXECUTION_FAILED("PEGA0099") {
            @Override
            public String getMessage(JobScheduleConfig config,String... args) {
                // With name "J1", class "C", activity "A" and args ["node1", "timeout"], this
                // gives: Job Scheduler "J1" activity "C:A" execution failed in node node1 with
                // error msg: timeout.
                return String.format(
                        "Job Scheduler \"" + config.getName() + "\" activity \"" + config.getAssociatedClass() + ":"
                                + config.getActivityName() + "\" execution failed in node %s with error msg: %s",
                        args);
            }
        },
        DELAYED_JOB_EXECUTION_FAILED("PEGA0102") {
            @Override
            public String getMessage(JobScheduleConfig config,String... args) {
                String jobName = config.getName();
                String className = config.getAssociatedClass();
                String activityName = config.getActivityName();
                return String.format("Job Scheduler \"" + jobName + "\" activity \"" + className + ":"
                        + activityName + "\" execution failed in node %s which will cause delayed Queue Processor use cases to stop processing",args);
            }
        },
        DELAYED_JOB_REGISTRATION_FAILED("PEGA0102") {
            @Override
            public String getMessage(JobScheduleConfig config,String... args) {
                // Reads only args; config is ignored, so callers pass null.
                return String.format(
                        "Job Scheduler \"%s\" registration failed in node %s which will cause delayed Queue Processor use cases to stop processing",
                            args);
            }
        },
        JOB_REGISTRATION_FAILED("PEGA0098") {
            @Override
            public String getMessage(JobScheduleConfig config,String... args) {
                return String.format("Job Scheduler %s registration failed", args);
            }
        };

        private final String alertType;

        AlertType(String alertType) {
            this.alertType = alertType;
        }

        public void logAlert(PRThread prThread, LogHelper oLog, Throwable runException, JobScheduleConfig config,
                             String... args) {
            // A thread whose requestor is a PegaRequestor gets the requestor-specific alert. A
            // null thread, as registration alerts pass, or any other requestor uses the overload
            // without one.
            if (prThread != null && prThread.getRequestor() instanceof PegaRequestor) {
                oLog.alert((PegaRequestor) prThread.getRequestor(), getAlertType(), getMessage(config,args), 0L, 0L,
                        runException);
            } else {
                oLog.alert(getAlertType(), getMessage(config,args), 0L, 0L, runException);
            }
        }

        public String getAlertType() {
            return alertType;
        }

        /**
         * Each constant supplies its own text, and the args fill its %s placeholders in order.
         */
        public abstract String getMessage(JobScheduleConfig config,String... additionalMsgArgs);

    }

}
