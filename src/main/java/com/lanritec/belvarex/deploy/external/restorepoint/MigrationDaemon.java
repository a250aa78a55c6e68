package com.lanritec.belvarex.deploy.external.restorepoint;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Interface for an entity which supports execution of migration (data scripts or data correction tasks) via the
 * Daemon framework.
 * 
 */
public interface MigrationDaemon extends Runnable, EventSubscriber
{
    /**
     * Version.
     */
    String VERSION = "$Id:$";

    /** Default interval (in seconds) between executions of the MigrationDaemon. */
    public static final int DEFAULT_EXECUTION_INTERVAL = 120;

    /** Name of the prconfig setting that indicates the execution interval for the MigrationDaemon. */
    public static final String EXECUTION_INTERVAL_PRCONFIG_SETTING = "migrationDaemon/interval";

    /**
     * Must return a non-null, non-empty name for the implementing Daemon, suitable to use in log entries or diagnostics.
     */
    public String getDaemonName();

    /**
     * Allows any necessary initial setup once the Daemon has been created and initialized by the framework.
     * 
     * @param oPRNode
     *            The node in whose JVM the Daemon thread is running.
     */
    public void initialize(IPRNode oPRNode);

    /**
     * Performs the processing for the process. The method will be called by the Daemon framework. The internal logic is
     * responsible to guard itself against concurrent execution, or against interference with ongoing other processing
     * in the environment, for example the performMigration method might be executed in different nodes of a cluster - if
     * concurrent execution is not feasible, the implementation might set up/query the node's status processing to
     * indicate whether a current pessimistic lock exists, and then continue accordingly.
     * 
     * @param oPRRequestor
     *            The current IPRRequestor in which thread the Daemon is executing.
     */
    public void performMigration(IPRRequestor oPRRequestor, Object oRequestorNodeId, Object oEventPublisher,
            Object[] aDataObjects, Map aDaemonParams);
}
