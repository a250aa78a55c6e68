package com.lanritec.dsm.dnode.api.dataflow.service;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Configuration wrapper class that is capable of converting between an
 * {@link ActivityRunConfig} and {@link ClipboardPage}.
 */
public class ActivityRunConfig {
    private static final String ACTIVITY_NAME         = "pyActivityName";
    private static final String CALL_PARAMS           = "pyCallParams";

    private final String        activityClassName;
    private final ClipboardPage page;

    /**
     * Keeps the given page itself rather than a copy, so later changes to that page are visible
     * through this config.
     */
    ActivityRunConfig(String activityClassName, ClipboardPage page) {
        this.activityClassName = activityClassName;
        this.page = page;
    }

    /**
     * Construct a new builder
     *
     * @param tools the requestor
     * @param activityClassName the class name
     * @param activityName the activity name
     * @return a new ActivityRunConfig Builder
     */
    public static ActivityRunConfigBuilder builder(PublicAPI tools, String activityClassName, String activityName) {
        return new ActivityRunConfigBuilder(tools, activityClassName, activityName);
    }

    /**
     * Converts a ClipboardPage to a {@link ActivityRunConfig}
     *
     * @param activityClassName the applies-to class of the activity
     * @param config            configuration, stored as a
     *                          Clipboard page containing the activity name and parameters.
     * @return new run config instance
     */
    public static ActivityRunConfig from(String activityClassName, ClipboardPage config) {
        return new ActivityRunConfig(activityClassName, config);
    }

    public StringMap getActivityKeys() {
        StringMap keys = new HashStringMap();
        // The activity is identified by its applies-to class plus its name, both held as strings.
        keys.putString("pyClassName", activityClassName);
        keys.putString(ACTIVITY_NAME, getActivityName());

        return keys;
    }

    public String getActivityName() {
        return this.page.getString(ACTIVITY_NAME);
    }

    public ParameterPage getParameters() {
        // The call parameters property may be absent, in which case null is passed on for
        // conversion.
        ClipboardProperty callParams = this.page.getIfPresent(CALL_PARAMS);

        return DataFlowRunConfig.paramsFromProperty(callParams);
    }

    /**
     * @return a copy of the ClipboardPage holding the configuration
     */
    public ClipboardPage getPage() {
        // A copy is returned so callers cannot change the stored configuration through it.
        return this.page.copy();
    }

    /**
     * Returns the string form of the activity keys.
     */
    @Override
    public String toString() {
        return this.getActivityKeys().toString();
    }

    /**
     * Builds the config of an activity run on a new page of the activity's name and parameters.
     */
    public static class ActivityRunConfigBuilder {

        private final String activityClassName;
        private final ClipboardPage page;

        ActivityRunConfigBuilder(PublicAPI tools, String activityClassName, String activityName) {
            this.activityClassName = activityClassName;
            this.page = tools.createPage("Embed-Decision-DDF-ActivityRunConfig", "");
            this.page.putString(ACTIVITY_NAME, activityName);
        }

        public ActivityRunConfig build() {
            return new ActivityRunConfig(activityClassName, page);
        }
    }
}
