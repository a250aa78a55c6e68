package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.JobSummary;

import java.util.Set;

/**
 * This class implements JobSummary interface and provides the job summary's getter implementation for it.
 */
public class JobSummaryImpl implements JobSummary {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String jobStatus;
    private final String jobScope;
    private final String ruleSet;
    private final boolean isRulesetLocked;
    private final String name;
    private final String schedule;
    /**
     * These two fields are not final because only the longer constructor sets them; the shorter
     * one leaves isStartup false and nodeClassification null.
     */
    private boolean isStartup;
    private Set<String> nodeClassification;
    private final String handle;

    /**
     * Constructs a jobSummary object including the startup flag and node classification.
     *
     * @param iRuleSet            - the RuleSet of the job.
     * @param iIsRulesetLocked    - If the RuleSet of the job is locked.
     * @param iName               - the name of the job.
     * @param iSchedule           - the schedule of the job.
     * @param iJobStatus          - the job status.
     * @param iJobScope           - the job scope.
     * @param iIsStartup          - whether the job is a startup job.
     * @param iNodeClassification - node classification
     * @param iHandle             the handle
     */
    public JobSummaryImpl(String iRuleSet, boolean iIsRulesetLocked, String iName, String iSchedule, String iJobStatus,
            String iJobScope, boolean iIsStartup, Set<String> iNodeClassification, String iHandle) {
        // Delegates the common fields first, then sets the startup flag and node classification on
        // top.
        this(iRuleSet, iIsRulesetLocked, iName, iSchedule, iJobStatus, iJobScope, iHandle);
        this.isStartup = iIsStartup;
        this.nodeClassification = iNodeClassification;

    }

    /**
     * Constructs a jobSummary object.
     *
     * @param iRuleSet         - the RuleSet of the job.
     * @param iIsRulesetLocked - If the RuleSet of the job is locked.
     * @param iName            - the name of the job.
     * @param iSchedule        - the schedule of the job.
     * @param iJobStatus       - the job status.
     * @param iJobScope        - the job scope.
     * @param iHandle          the handle
     */
    public JobSummaryImpl(String iRuleSet, boolean iIsRulesetLocked, String iName, String iSchedule, String iJobStatus,
            String iJobScope, String iHandle) {
        super();
        this.ruleSet = iRuleSet;
        this.isRulesetLocked = iIsRulesetLocked;
        this.name = iName;
        this.schedule = iSchedule;
        this.jobStatus = iJobStatus;
        this.jobScope = iJobScope;
        this.handle = iHandle;
    }

    @Override
    public String getJobStatus() {
        return jobStatus;
    }

    @Override
    public String getRuleSet() {
        return ruleSet;
    }

    @Override
    public String getSchedule() {
        return schedule;
    }

    @Override
    public String getJobScope() {
        return jobScope;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isRulesetLocked() {
        return isRulesetLocked;
    }

    @Override
    public Set<String> getNodeClassification() {
        // May be null when the shorter constructor was used; the set is stored and returned as
        // given, not copied.
        return nodeClassification;
    }

    @Override
    public boolean isStartup() {
        return isStartup;
    }

    @Override
    public String getHandle() {
        return handle;
    }
}
