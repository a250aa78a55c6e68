package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.deploy.internal.query.revalidate.ApplicationNameAndVersion;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Set;

/**
 * Persistence side of scheduling; every method takes the import key explicitly so each queued item
 * records which import produced it.
 */
public interface OperationSchedulerDataModel {
    public final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Queues the scalar property optimization for the given class and properties
     * 
     * @return the id of the queued item
     * @throws PRException
     */
    public String queuePageForScalarPropertyOptimization(String importKey, String stringClassName, Set<String> cpPkg)
            throws PRException;

    /**
     * Queues the rule declare index optimization for the given key and returns the id of the
     * queued item.
     */
    public String queuePageForRuleDeclareIndexOptimization(String importKey, String ruleDeclareIndexKey)
            throws PRException;

    /**
     * Queues revalidate-and-save for the given application and version along with the agent log page and the
     * classes to process
     * 
     * @return the id of the queued item
     * @throws PRException
     */
    public String queuePageForRevalidateAndSave(String importKey, ClipboardPage agentLogPage, String applicationName,
            String applicationVersion, List<String> classes) throws PRException;

    /**
     * Queues an update of the given dependent applications along with the agent log page and
     * returns the id of the queued item.
     */
    public String queuePageForUpdateDependentAplications(String importKey, ClipboardPage agentLogPage,
            List<ApplicationNameAndVersion> applications) throws PRException;

}
