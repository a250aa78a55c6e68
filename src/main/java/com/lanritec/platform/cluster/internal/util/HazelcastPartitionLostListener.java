package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.partition.PartitionLostEvent;
import com.hazelcast.partition.PartitionLostListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.internal.ClusterAlertEvent;

/**
 * Listener class to handle partition lost warning from Hazelcast. Raised when data
 * loss is about to occur.
 *
 */
public class HazelcastPartitionLostListener implements PartitionLostListener
{
    /**
     * Registers the file identifier with the module version registry; the field itself is not
     * read.
     */
    private static final String VERSION = ModuleVersion.register("$Id: HazelcastPartitionLostListener.java $");

    /**
     * {@link LogHelper} for logging relating to this class.
     */
    private static final LogHelper oLog = new LogHelper("DistributedDiagnostics");

    /**
     * The cluster alert event to create appropriate alerts.
     */
    private final ClusterAlertEvent clusterAlertEvent;

    /**
     * Constructor for HazelcastPartitionLostListener class
     *
     * @param alertEvent alert builder
     */
    public HazelcastPartitionLostListener(final ClusterAlertEvent alertEvent)
    {
        // The alert builder is stored once, and every lost partition turns into a PEGA0090 alert
        // through it.
        this.clusterAlertEvent = alertEvent;
    }

    /**
     * When data loss is about to occur, this event is fired.
     *
     * @param partitionLostEvent {@link PartitionLostEvent} that represents this event.
     */
    @Override
    public void partitionLost(PartitionLostEvent partitionLostEvent)
    {
        // log it and create a warn alert
        oLog.warn("Node %s indicated that partition %d was lost on %d node(s). ",
                partitionLostEvent.getEventSource().toString(),
                partitionLostEvent.getPartitionId(),
                (partitionLostEvent.getLostBackupCount() + 1)); // +1 for the primary that was lost.

        // An alert is raised for every lost partition, whatever the backup count is, in addition
        // to the warning above.
        oLog.alert(clusterAlertEvent.PEGA0090(partitionLostEvent));
    }
}
