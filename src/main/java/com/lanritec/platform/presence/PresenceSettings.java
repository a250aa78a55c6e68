/*
 * Reads operator-presence and browser-requestor limits from the system Configuration through typed
 * environment settings, each declared with its key and default. The getters read the configuration
 * on every call. Presence counts as enabled only when its flag is true and the cluster protocol
 * given at construction is not STANDALONE.
 */
package com.lanritec.platform.presence;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.amazonaws.util.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;

public class PresenceSettings {

    private static final String VERSION = ModuleVersion.register("$Id: PresenceSettings.java 207693 2016-08-11 23:17:59Z jdoe $");
    /**
     * Defaults here: presence and publishing on, technology "database", 50 ms between consecutive
     * replaces, 2 missable client heartbeats, max active browser sessions -1 and blocking off.
     */
    public static final EnvironmentSetting<Boolean> PRESENCE_ENABLED = env("operatorpresence/enabled", true, describe("To enable presence service"));
    private static final EnvironmentSetting<String> PRESENCE_TECHNOLOGY = env("initialization/operatorpresence/technology", "database", describe("Technology used for operator presence"));
    public static final EnvironmentSetting<Integer> PRESENCE_REPLACE_INTERVAL = env("operatorpresence/replaceintervalinmillis", 50, describe("operatorpresence/replaceintervalinmillis"));
    public static final EnvironmentSetting<Boolean> PRESENCE_PUBLISH_ENABLED = env("operatorpresence/publish/enable", true, describe("operatorpresence/publish/enable"));
    public static final EnvironmentSetting<Integer> MAX_CLIENT_HEARTBEATS_MISSABLE = env("operatorpresence/max-client-heartbeats-missable", 2, describe("operatorpresence/max-client-heartbeats-missable"));
    public static final EnvironmentSetting<Integer> MAX_ALLOWED_SESSIONS = env("cluster/requestors/browser/maxactive", -1, describe("cluster/requestors/browser/maxactive"));
    public static final EnvironmentSetting<Boolean> SHOULD_BLOCK_REQUEST = env("cluster/requestors/browser/maxactive/block", false, describe("cluster/requestors/browser/maxactive/block"));

    /**
     * Key and ruleset of the system setting whose changes the presence service's blacklist
     * listener subscribes to in single-tenant environments.
     */
    public static final String BLACKISTED_OPERATORS_SETTING_NAME = "operatorpresence/blacklisted/operators";
    public static final String BLACKISTED_OPERATORS_SETTING_RULESET = "Pega-Engine";

    private final Configuration mSystemSettings;
    private final ClusterConfig.ClusterProtocol mClusterProtocl;

    public PresenceSettings(final Configuration systemSettings, final ClusterConfig.ClusterProtocol aClusterProtocl) {
        mSystemSettings = systemSettings;
        mClusterProtocl = aClusterProtocl;
    }

    public boolean isPresenceEnabled() {
        // Example: with the flag true but a STANDALONE protocol, the result is false.
        return mSystemSettings.get(PRESENCE_ENABLED) && !ClusterConfig.ClusterProtocol.STANDALONE.equals(mClusterProtocl);

    }

    public boolean isPublishEnabled() {
        return mSystemSettings.get(PRESENCE_PUBLISH_ENABLED);
    }

    public int getMaxActiveSessionsAllowed() {
        return mSystemSettings.get(MAX_ALLOWED_SESSIONS);
    }

    public boolean shouldBlockRequest() {
        return mSystemSettings.get(SHOULD_BLOCK_REQUEST);
    }

    public int getMaxClientHeartbeatsMissable() {
        return mSystemSettings.get(MAX_CLIENT_HEARTBEATS_MISSABLE);
    }

    public long getIntervalForConsecutiveReplaceInMillis() {
        return mSystemSettings.get(PRESENCE_REPLACE_INTERVAL);
    }

    public long getMaxAttemptsForConsecutiveReplace() {
        // Fixed at 10; no setting controls it.
        return 10;
    }

    public PresenceGridType getPresenceTechnology() {
        // The stored name is upper-cased and mapped to the enum, so the default "database" gives
        // DATABASE. A value whose upper-cased form matches neither constant makes valueOf throw
        // IllegalArgumentException.
        return PresenceGridType.valueOf(StringUtils.upperCase(mSystemSettings.get(PRESENCE_TECHNOLOGY)));
    }


    public enum PresenceGridType {

        HAZELCAST, DATABASE
    }
}
