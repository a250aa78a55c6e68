/*
 * Holds the database alert settings as immutable values. Each constructor parameter carries an
 * @Env annotation with a setting name, a default value and a description. The constructor copies
 * each argument into a public final field of the same name, so readers use the fields directly and
 * an instance never changes once built.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Env;

public final class AlertDatabaseSettings {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * The setting key for this threshold ends in MS. Its default is 100, against 10000 for
     * acquiring a new connection in the next field.
     */
    public final int acquireConnectionAlertThreshold;
    public final int acquireInitialConnectionAlertThreshold;
    /**
     * This switch goes with the three interaction byte fields after it. The warning level defaults
     * to 50 and the error level defaults to -1.
     */
    public final boolean alertInteractionByteEnabled;
    public final int alertInteractionByteWarnMB;
    public final int alertInteractionByteErrorMB;
    public final boolean alertInteractionByteWarnTraceback;
    /**
     * The setting key for this threshold has no unit in its name. Its default is 500.
     */
    public final int opTimeThreshold;
    public final int alertPackagingTimeThreshold;
    /**
     * Its description says it suppresses prepared statement bind variable values in diagnostics.
     * It defaults to true.
     */
    public final boolean opSuppressInserts;

    /**
     * Parameters are positional, so this order decides which annotated setting ends up in which
     * field.
     */
    public AlertDatabaseSettings(@Env(name = "alerts/database/acquireConnectionAlertMS", defaultValue = "100", description = "Threshold time for alert when acquiring a cached connection") int acquireConnectionAlertThreshold,
            @Env(name = "alerts/database/acquireInitialConnectionAlertMS", defaultValue = "10000", description = "Threshold time for alert when acquiring a new connection") int acquireInitialConnectionAlertThreshold,
            @Env(name = "alerts/database/interactionbytethreshold/enabled", defaultValue = "true", description = "Are interaction byte threshold alerts enabled?") boolean alertInteractionByteEnabled, 
            @Env(name = "alerts/database/interactionbytethreshold/warnmb", defaultValue = "50", description = "Interaction byte threshold for warning alerts") int alertInteractionByteWarnMB, 
            @Env(name = "alerts/database/interactionbytethreshold/errormb", defaultValue = "-1", description = "Interaction byte threshold for error alerts") int alertInteractionByteErrorMB, 
            @Env(name = "alerts/database/interactionbytethreshold/warntraceback", defaultValue = "false", description = "Tracebacks for byte threshold warnings?") boolean alertInteractionByteWarnTraceback, 
            @Env(name = "alerts/database/operationtimethreshold", defaultValue = "500", description = "Operation time threshold") int opTimeThreshold, 
            @Env(name = "alerts/database/packagingTime/warnMs", defaultValue = "-1", description = "Packaging time threshold") int alertPackagingTimeThreshold,
            @Env(name = "alerts/database/operationtimethreshold/suppressinserts", defaultValue = "true", description = "Suppress prepared statement bind variable values in diagnostics") boolean opSuppressInserts) {
        // Arguments are stored unchanged with no range check, so zero or negative thresholds such
        // as the -1 defaults reach readers as given.
        this.acquireConnectionAlertThreshold = acquireConnectionAlertThreshold;
        this.acquireInitialConnectionAlertThreshold = acquireInitialConnectionAlertThreshold;
        this.alertInteractionByteEnabled = alertInteractionByteEnabled;
        this.alertInteractionByteWarnMB = alertInteractionByteWarnMB;
        this.alertInteractionByteErrorMB = alertInteractionByteErrorMB;
        this.alertInteractionByteWarnTraceback = alertInteractionByteWarnTraceback;
        this.opTimeThreshold = opTimeThreshold;
        this.alertPackagingTimeThreshold = alertPackagingTimeThreshold;
        this.opSuppressInserts = opSuppressInserts;
    }
}
