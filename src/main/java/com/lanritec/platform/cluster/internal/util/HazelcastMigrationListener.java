package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.internal.ClusterAlertEvent;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.cluster.MigrationPayload;

/**
 * A migration listener class for handling Hazelcast migrations events.
 *
 */
public class HazelcastMigrationListener implements MigrationListener
{
    /**
     * Registering the file identifier at class load time makes it known to the module version
     * registry; the field itself is never read here.
     */
    private static final String VERSION = ModuleVersion.register("$Id: HazelcastMigrationListener.java $");

    /**
     * {@link LogHelper} for logging relating to this class.
     */
    private static final LogHelper oLog = new LogHelper("DistributedDiagnostics");

    /**
     * {@link String} to use if we don't have an address for a member
     */
    private static final String UNKNOWN = "<unknown>";

    /**
     * The cluster alert event to create appropriate alerts.
     */
    private final ClusterAlertEvent clusterAlertEvent;

    /**
     * Handle to the diagnostic module
     */
    private final Diagnostic diagnostic;

    /**
     * Constructor for HazelcastMigrationListener class
     *
     * @param alertEvent alert builder
     * @param diag       diagnostic interface
     */
    public HazelcastMigrationListener(final ClusterAlertEvent alertEvent,
                                      final Diagnostic diag)
    {
        clusterAlertEvent = alertEvent;
        diagnostic = diag;
    }

    /**
     * The {@code migrationStarted} event is fired when a partition migration starts
     *
     * @param migrationEvent {@link MigrationEvent} corresponding to migration attempt.
     */
    @Override
    public void migrationStarted(MigrationEvent migrationEvent)
    {
        // Started and completed migrations are routine rebalancing, so they are logged at info
        // level and raise no alert.
        oLog.info(formatMigrationEvent(migrationEvent));

        // Every migration phase is also published as a diagnostic event, so started, completed and
        // failed events all reach the same consumers.
        publishDiagnosticEvent(migrationEvent);
    }

    /**
     * The {@code migrationCompleted} event is fired when a partition migration
     * operation is completed successfully.
     *
     * @param migrationEvent {@link MigrationEvent} corresponding to migration attempt.
     */
    @Override
    public void migrationCompleted(MigrationEvent migrationEvent)
    {
        oLog.info(formatMigrationEvent(migrationEvent));

        publishDiagnosticEvent(migrationEvent);
    }

    /**
     * The {@code migrationFailed} event is fired when a partition migration
     * operation is failed.
     *
     * @param migrationEvent {@link MigrationEvent} corresponding to migration attempt.
     */
    @Override
    public void migrationFailed(MigrationEvent migrationEvent)
    {
        // log it and create a warn alert
        oLog.warnForced(formatMigrationEvent(migrationEvent));
        // Only a failed migration raises an alert; it is built from the same event that was logged
        // just before.
        oLog.alert(clusterAlertEvent.PEGA0091(migrationEvent));

        publishDiagnosticEvent(migrationEvent);
    }

    /**
     * Helper method to get the old owner's address
     *
     * @param event {@link MigrationEvent} to get the old owner from
     * @return {@link String} representing the address of the old owner
     */
    private String getOldOwner(MigrationEvent event)
    {
        // Either the owner or its address may be null, for example when a partition has no
        // previous owner, so this placeholder keeps the log text and payload free of nulls.
        String oldOwner = UNKNOWN;
        if (event.getOldOwner() != null && event.getOldOwner().getAddress() != null)
        {
            oldOwner = event.getOldOwner().getAddress().toString();
        }

        return oldOwner;
    }

    /**
     * Helper method to get the new owner's address
     *
     * @param event {@link MigrationEvent} to get the new owner from
     * @return {@link String} representing the address of the new owner
     */
    private String getNewOwner(MigrationEvent event)
    {
        // Same null handling as for the old owner: a missing member or address is reported as the
        // placeholder rather than failing the listener.
        String newOwner = UNKNOWN;
        if (event.getNewOwner() != null && event.getNewOwner().getAddress() != null)
        {
            newOwner = event.getNewOwner().getAddress().toString();
        }

        return newOwner;
    }

    /**
     * Method to format a {@link MigrationEvent} into a log message
     *
     * @param event {@link MigrationEvent} to format to log message {@link String}
     * @return {@link String} for log message.
     */
    private String formatMigrationEvent(MigrationEvent event)
    {
        // getStatus() is assumed to be non-null here; only the owner lookups guard against nulls.
        // An example result is "Migration of partition 12 STARTED. The old owner was <unknown> and
        // the new owner is ...".
        return String.format("Migration of partition %d %s. The old owner was %s and the new owner is %s", event.getPartitionId(), event.getStatus().name(), getOldOwner(event), getNewOwner(event));
    }

    /**
     * Builds a MIGRATION diagnostic event whose message matches the log line and fills its payload
     * with the same fields. The cast relies on Events.MIGRATION always producing a
     * MigrationPayload; any other payload type would throw ClassCastException.
     */
    private void publishDiagnosticEvent(MigrationEvent migrationEvent)
    {
        // gather up the info
        Event<?> diagnosticEvent = Events.MIGRATION.getEvent(formatMigrationEvent(migrationEvent));
        MigrationPayload payload = (MigrationPayload) diagnosticEvent.getPayLoad();
        payload.setPartitionId(migrationEvent.getPartitionId());
        payload.setStatus(migrationEvent.getStatus().name());
        payload.setOldOwner(getOldOwner(migrationEvent));
        payload.setNewOwner(getNewOwner(migrationEvent));

        // publish
        diagnostic.publish(diagnosticEvent);
    }


}
