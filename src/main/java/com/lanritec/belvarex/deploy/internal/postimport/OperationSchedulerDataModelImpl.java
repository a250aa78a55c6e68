/*
 * Turns each scheduling request into a rule queue item tagged with the import key, saves it
 * through the current thread and returns the item's id. Every public method follows the same
 * order: fetch the thread with getThread, build the item, save it, then read its id, so an item is
 * only constructed once a thread is present.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.deploy.internal.query.revalidate.ApplicationNameAndVersion;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.RuleQueueItem;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes.ImportPropertyOptimizationItem;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes.ImportRevalidateAndSaveItem;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes.ImportUpdateDependentApplicationsItem;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OperationSchedulerDataModelImpl implements OperationSchedulerDataModel {

    private final static String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String queuePageForScalarPropertyOptimization(String importKey, String stringClassName, Set<String> cpPkg)
            throws PRException {
        final PRThread thread = getThread();
        // The property set is copied into a new ArrayList in the set's iteration order; a null set
        // fails here with a NullPointerException before anything is saved.
        RuleQueueItem queueItem = new ImportPropertyOptimizationItem(stringClassName, new ArrayList<>(cpPkg), importKey);
        queueItem.save(thread);
        return queueItem.getID();

    }

    @Override
    public String queuePageForRuleDeclareIndexOptimization(String importKey, String ruleDeclareIndexKey)
            throws PRException {
        final PRThread thread = getThread();
        // Uses the two-argument constructor of the same item type used for scalar property
        // optimization, given only the index key and the import key.
        RuleQueueItem queueItem = new ImportPropertyOptimizationItem(ruleDeclareIndexKey, importKey);
        queueItem.save(thread);
        return queueItem.getID();
    }

    @Override
    public String queuePageForRevalidateAndSave(String importKey, ClipboardPage agentLogPage, String applicationName,
            String applicationVersion, List<String> classes) throws PRException {
        final PRThread thread = getThread();
        RuleQueueItem queueItem = new ImportRevalidateAndSaveItem(agentLogPage, applicationName, applicationVersion,
                classes, importKey);
        queueItem.save(thread);
        return queueItem.getID();
    }

    @Override
    public String queuePageForUpdateDependentAplications(String importKey, ClipboardPage agentLogPage,
            List<ApplicationNameAndVersion> applications) throws PRException {
        final PRThread thread = getThread();
        RuleQueueItem queueItem = new ImportUpdateDependentApplicationsItem(agentLogPage, applications, importKey);
        queueItem.save(thread);
        return queueItem.getID();
    }

    /**
     * When ThreadContainer.get() returns null, this throws an unchecked IllegalStateException
     * instead of a PRException, so handlers catching only PRException let it pass, and no item is
     * built or saved.
     */
    private PRThread getThread() {
        final var thread = ThreadContainer.get();
        if (thread == null) {
            throw new IllegalStateException("PRThread context not available!");
        }
        return thread;
    }

}
