package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.deploy.internal.query.revalidate.ApplicationNameAndVersion;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Set;

/**
 * Entry point for queueing post-import work; each call queues one item and returns its id, with
 * the import key supplied by the implementation rather than by callers.
 */
public interface OperationScheduler {
    public final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Schedules the scalar property optimization for the given class and properties
     * 
     * @return the id of the queued item
     * @throws PRException
     */
    public String scheduleScalarPropertyOptimization(String stringClassName, Set<String> cpPkg) throws PRException;

    /**
     * Schedules the rule declare index optimization for the given key
     * 
     * @return the id of the queued item
     * @throws PRException
     */
    public String scheduleRuleDeclareIndexOptimization(String ruleDeclareIndexKey) throws PRException;

    /**
     * Schedules revalidate-and-save for the given application and version along with the agent log page and the
     * classes to process
     * 
     * @return the id of the queued item
     * @throws PRException
     */
    public String scheduleRevalidateAndSave(ClipboardPage agentLogPage, String applicationName,
            String applicationVersion, List<String> classes) throws PRException;

    /**
     * Schedules an update of the given dependent applications along with the agent log page,
     * returning the id of the queued item.
     */
    public String scheduleUpdateDependentApplications(ClipboardPage agentLogPage,
            List<ApplicationNameAndVersion> applications) throws PRException;
}
