/*
 * Static helpers that run platform activities through PublicAPI. The pre and post activity is
 * called on the run options page with a parameter page that is created when the config has none.
 * New options are checked by validating the work object's pyOptions page.
 */
package com.lanritec.dsm.dnode.impl.dataflow.activity;

import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The platform activities that data flow runs call: a run's pre and post activities, and the check of new run
 * options.
 */
public final class PRPCActivities {

    private PRPCActivities() {
    }

    /**
     * Runs a pre or post activity of a run on the run's options page, with the activity's call parameters; the
     * parameter page is returned as the activity left it, so that the caller can read what the activity set.
     */
    public static ParameterPage prePostActivity(PublicAPI tools, ClipboardPage runOptions, ActivityRunConfig activityRunConfig) {
        ParameterPage params = activityRunConfig.getParameters();
        // A config without parameters gets a fresh empty page, so the activity always has one and
        // the caller never gets null back.
        if (params == null) {
            params = new ParameterPage();
        }
        // The run options page is passed as the page the activity runs on; the same params object
        // is returned afterwards.
        tools.doAction(activityRunConfig.getActivityKeys(), runOptions, params);
        return params;
    }

    /**
     * Validates the run options that a work object page holds in pyOptions against their class; problems are left
     * as messages on the pages.
     */
    public static void validateNewOptions(PublicAPI tools, ClipboardPage workObjectPage) {
        // Expects pyOptions to be present on the work object page.
        workObjectPage.getPage("pyOptions").isValid();
    }
}
