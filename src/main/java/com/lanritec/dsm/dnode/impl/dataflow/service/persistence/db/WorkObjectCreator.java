/*
 * Builds a new run's work object page, stamps the run id onto the config's run options page, and
 * saves both pages in one commit. When the config has no run id, one is generated from the prefix
 * set by withIdPrefix, so withIdPrefix must be called before create for the prefix to show in the
 * id.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;

/**
 * Creates and stores the work object of a new run, with its run options stored beside it under
 * the run id. A config without a run id gets a new one: the prefix, then the time in base 36 and
 * a random suffix ("DF-KQ2Z7M1A-3F9X"), at most 32 characters.
 */
class WorkObjectCreator {

    private final DataFlowRunConfig runConfig;
    /**
     * Empty by default, so an id is generated without a prefix and the work object stores an empty
     * prefix.
     */
    private String idPrefix = "";

    WorkObjectCreator(DataFlowRunConfig runConfig) {
        this.runConfig = runConfig;
    }

    WorkObjectCreator withIdPrefix(String idPrefix) {
        // A null prefix becomes "", which keeps null out of the generated id and out of the stored
        // prefix property.
        this.idPrefix = StringUtils.defaultString(idPrefix);
        return this;
    }

    ClipboardPage create(PublicAPI tools) {
        // A blank run id in the config counts as absent; the chosen id is used for both the work
        // object and the run options, so the two pages share the same key.
        String runId = StringUtils.isBlank(runConfig.getRunId()) ? newId() : runConfig.getRunId();

        ClipboardPage workObject = tools.createPage(WorkObject.WORK_OBJECT_CLASS, "");
        workObject.putString(WorkObject.ID_KEY, runId);
        workObject.putString(WorkObject.ID_PREFIX_KEY, idPrefix);
        workObject.putString(WorkObject.LABEL_KEY, WorkObject.LABEL);
        if (StringUtils.isNotBlank(runConfig.getApplicationName())) {
            workObject.putString(WorkObject.APPLICATION_NAME, runConfig.getApplicationName());
        }
        workObject.getProperty(WorkObject.ACTIVATION_TIME).setValue(new Date());

        ClipboardPage runOptions = runConfig.getPage();
        // Writes the id onto the config's own options page, so a generated id is also visible
        // through that page after create returns.
        runOptions.putString(DataFlowRunConfig.RUN_ID, runId);
        try {
            // Both saves go into one commit, so an exception before the commit stores neither
            // page; DatabaseException is rethrown unchecked through Throwables.propagate.
            tools.getDatabase().save(workObject, false, false);
            tools.getDatabase().save(runOptions, false, false);
            tools.getDatabase().commit();
        } catch (DatabaseException e) {
            throw Throwables.propagate(e);
        }
        return workObject;
    }

    private String newId() {
        String time = Long.toString(System.currentTimeMillis(), 36);
        // The bound 36^4 = 1679616 keeps the suffix to at most four base-36 digits, and it is not
        // zero-padded, so a draw of 35 gives just "z".
        String suffix = Integer.toString(ThreadLocalRandom.current().nextInt(36 * 36 * 36 * 36), 36);
        String id = (idPrefix + time + "-" + suffix).toUpperCase(Locale.ROOT);
        // When the id is too long its head is cut, so the prefix is lost before the time or
        // suffix: with a 30-character prefix, an 8-character time, "-" and a 4-character suffix
        // the id is 43 characters, and its first 11 are dropped.
        return id.length() <= WorkObject.ID_MAX_LENGTH ? id : id.substring(id.length() - WorkObject.ID_MAX_LENGTH);
    }
}
