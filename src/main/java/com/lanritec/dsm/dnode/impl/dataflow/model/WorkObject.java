/*
 * Wraps the clipboard page of a data flow run work object and reads its properties through named
 * getters, turning stored strings into numbers, dates, warnings and `WorkObjectStatus` values. The
 * run config is resolved lazily. It comes from the options page embedded in the work object page
 * when one is there; otherwise it comes from the supplier function, run through `ServiceHelper` in
 * a PRPC context. The loaded config's page is then written back onto the wrapped page. The wrapped
 * page is therefore shared state: `from(page, options)` and the lazy load both add the options
 * page to it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.util.migration.DataFlowRunMigrationTool;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper for a work object arrived from a data flow run.
 * This should be a good place to hide knowledge about the actual performed composition of the object
 * and provide named getters.
 */
public class WorkObject {

    public static final String WORK_OBJECT_ID = "pyWorkObjectID";
    public static final String LABEL_KEY = "pyLabel";
    public static final String LABEL = "Data Flow Work Item";
    public static final String APPLICATION_NAME = "pxApplication";

    public static final String WORK_OBJECT_CLASS = "Pega-DM-DDF-Work";

    /**
     * Work object id.
     */
    public static final String ID_KEY = "pyID";
    public static final String ID_PREFIX_KEY = "pyWorkIDPrefix";

    public static final int ID_MAX_LENGTH = 32;
    /**
     * Internal work object id
     */
    public static final String INS_KEY = "pzInsKey";

    public static final String STOPPED_PAUSED_MANUALLY = "pxPausedStoppedManually";

    /**
     * Indicates status of the dataflow that corresponds to WorkObject
     */
    public static final String STATUS = "pyContactType";
    public static final String STATUS_UPDATED = "statusUpdated";
    /**
     * Unlike most keys here, this is a dotted path into the metadata page rather than a top-level
     * property name.
     */
    public static final String PREVIOUS_STATUS = ".pxMetaData.pxPreviousState";

    /**
     * Keeps failure metadata of the workobject
     */
    public static final String ERROR_MSG = "pxErrorMessage";
    public static final String ERROR_COUNT = "pyWorkListInteger1";
    public static final String ERROR_STACKTRACE = "pxErrorStackTrace";

    public static final String WARNINGS = "pxWarningsToDisplay";

    /**
     * Activation time of the work object
     */
    public static final String ACTIVATION_TIME = "pxCreateDateTime";

    public static final String LAST_UPDATE_TIME = "pyCustomerSatisfiedTimestamp";

    /**
     * Both counts are stored as text and parsed to `long` by `getExpectedRecords` and
     * `getPartitionsCount`.
     */
    public static final String EXPECTED_RECORDS = "pyWorkListText1";
    public static final String PARTITIONS_COUNT = "pyWorkListText2";

    /**
     * Page key for the data flow run config
     */
    public static final String OPTIONS_PAGE_KEY = "pyOptions";

    /**
     * The job meta data page key of the work object
     */
    public static final String META_DATA_PAGE_KEY = "pxMetaData";

    /**
     * Last update time of data flow run config
     */
    public static final String CONFIG_UPDATE_TIME = "pxSaveDateTime";


    /**
     * Built from `META_DATA_PAGE_KEY`, giving ".pxMetaData.pxPrimarySource.pyAppliesTo" and
     * ".pxMetaData.pxPrimarySource.pyRuleName".
     */
    public static final String PRIMARY_SOURCE_CLASS = "." + META_DATA_PAGE_KEY + ".pxPrimarySource.pyAppliesTo";
    public static final String PRIMARY_SOURCE_RULE_NAME = "." + META_DATA_PAGE_KEY + ".pxPrimarySource.pyRuleName";

    /**
     * Holds the constant name of a `DataFlowRunMigrationTool.Version`, read back by
     * `getWorkObjectVersion`.
     */
    public static final String MIGRATION_VERSION = "pyCustomer";

    private final ClipboardPage page;
    private final Function<PublicAPI, DataFlowRunConfig> runConfigSupplier;

    /**
     * Cached config, null until the first `getRunConfig` call; `loadRunConfigFromDb` also assigns
     * it directly.
     */
    private DataFlowRunConfig runConfig;

    private WorkObject(ClipboardPage workObjectPage, Function<PublicAPI, DataFlowRunConfig> runConfigSupplier) {
        this.page = workObjectPage;
        this.runConfigSupplier = runConfigSupplier;
    }

    private WorkObject(ClipboardPage workObjectPage, ClipboardPage runOptionsPage) {
        // The resulting supplier ignores the `PublicAPI` and always builds the config from the
        // given options page.
        this(workObjectPage, publicApi -> DataFlowRunConfig.from(runOptionsPage));
    }

    public static WorkObject from(ClipboardPage workObjectPage, Function<PublicAPI, DataFlowRunConfig> runConfigSupplier) {
        return new WorkObject(workObjectPage, runConfigSupplier);
    }

    public static WorkObject from(ClipboardPage workObjectPage, ClipboardPage runOptionsPage) {
        // Mutates the caller's work object page by embedding the options, so `getRunConfig` later
        // takes the in-page branch and never calls the supplier.
        workObjectPage.putPage(OPTIONS_PAGE_KEY, runOptionsPage);
        return new WorkObject(workObjectPage, runOptionsPage);
    }


    public Optional<DataFlowRunMigrationTool.Version> getWorkObjectVersion() {
        String migrationVersion = page.getStringIfPresent(MIGRATION_VERSION);
        if (StringUtils.isNotBlank(migrationVersion)) {
            // `valueOf` throws `IllegalArgumentException` if the stored string is not an exact
            // constant name; a blank or absent value gives `Optional.empty()`.
            return Optional.of(DataFlowRunMigrationTool.Version.valueOf(migrationVersion));
        }
        return Optional.empty();
    }

    public ClipboardPage getPage() {
        return page.copy();
    }

    public String getId() {
        return page.getString(ID_KEY);
    }

    public String getPzInsKey() {
        return page.getString(INS_KEY);
    }

    public String getApplicationName() {
        return page.getString(APPLICATION_NAME);
    }

    /**
     * Returns -1 when the property is absent, so "1000" gives 1000 and no property gives -1. A
     * non-numeric value throws `NumberFormatException`.
     */
    public long getExpectedRecords() {
        String expected =  page.getStringIfPresent(EXPECTED_RECORDS);
        if (expected != null) {
            return Long.parseLong(expected);
        }
        return -1;
    }

    /**
     * Absent means 0 here, unlike the -1 used for expected records.
     */
    public long getPartitionsCount() {
        String expected =  page.getStringIfPresent(PARTITIONS_COUNT);
        if (expected != null) {
            return Long.parseLong(expected);
        }
        return 0;
    }

    /**
     * Lookup order is: the cached field, then the embedded options page, then the supplier. Only
     * the first successful result is kept.
     */
    public DataFlowRunConfig getRunConfig() {
        if (runConfig == null) {
            if (page.containsKey(OPTIONS_PAGE_KEY)) {
                // The config is keyed by this work object's `pyID`.
                runConfig = DataFlowRunConfig.from(getId(), page.getPage(OPTIONS_PAGE_KEY));
            } else {
                runConfig = loadRunConfigFromDb(getId());
            }
        }
        return runConfig;
    }

    /**
     * Runs the supplier inside a PRPC context and throws `IllegalStateException` when it yields
     * null. No config is cached in that case, so the next call tries again.
     */
    private DataFlowRunConfig loadRunConfigFromDb(String runId) {
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<DataFlowRunConfig>() {
            @Override
            public DataFlowRunConfig run(PublicAPI tools) {
                runConfig = runConfigSupplier.apply(tools);
                if (runConfig != null) {
                    // Embedding the loaded config page makes later reads, including ones on copies
                    // from `getPage`, find the options without another load.
                    page.putPage(OPTIONS_PAGE_KEY, runConfig.getPage());
                    return runConfig;
                } else {
                    throw new IllegalStateException("Could not find run config of " + runId + " of work object in the database!");
                }
            }
        });
    }

    public Date getActivationTime() {
        return page.getDate(ACTIVATION_TIME);
    }

    public Date getLastUpdateTime() {
        return page.getDate(LAST_UPDATE_TIME);
    }

    public int getErrorCount() {
        return page.getInteger(ERROR_COUNT);
    }

    public String getError() {
        return page.getString(ERROR_MSG);
    }

    public String getErrorStackTrace() {
        return page.getString(ERROR_STACKTRACE);
    }

    public Date getConfigUpdateDateTime() {
        return page.getDate(CONFIG_UPDATE_TIME);
    }

    public List<Warning> getWarnings() {
        List<Warning> warnings = new ArrayList<>();
        // Without the property the result is an empty list. Otherwise each page in the list
        // property becomes one `Warning`, kept in list order.
        ClipboardProperty property = page.getIfPresent(WARNINGS);
        if (property != null) {
            for (ClipboardProperty warning : property) {
                ClipboardPage warningPage = warning.getPageValue();
                warnings.add(Warning.from(warningPage));
            }
        }
        return warnings;
    }

    /**
     * The static form lets callers read the status of a raw page without wrapping it; a blank
     * status yields `INITIALIZING` through `fromName`.
     */
    public static WorkObjectStatus getStatus(ClipboardPage page) {
        String statusString = page.getString(STATUS);
        return WorkObjectStatus.fromName(statusString);
    }

    public WorkObjectStatus getPreviousStatus() {
        String statusString = page.getString(PREVIOUS_STATUS);
        return WorkObjectStatus.fromName(statusString);
    }

    public WorkObjectStatus getStatus() {
        return getStatus(page);
    }

    @Override
    public String toString() {
        // Only the internal key is shown, which keeps the output short and independent of the run
        // config.
        return MoreObjects.toStringHelper(this)
                .add(INS_KEY, getPzInsKey())
                .toString();
    }

    public MetaData getWorkObjectMetaData() {
        return MetaData.from(page.getPage(META_DATA_PAGE_KEY));
    }

}
