/*
 * Adapts the import-agnostic scheduling calls to the data model by supplying the import key fixed
 * at construction as the first argument of each model call. It adds no checks and returns the
 * model's id unchanged, so results and exceptions are exactly the model's.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.deploy.internal.query.revalidate.ApplicationNameAndVersion;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Set;

public class OperationSchedulerImpl implements OperationScheduler {
    private final static String VERSION = ModuleVersion.register("$Id:$");
    private OperationSchedulerDataModel model;
    /**
     * Set once in the constructor and passed unchanged to every queued item, tying all items from
     * one scheduler to the same import; a null key is passed through as is.
     */
    private String importKey;

    /**
     * Neither argument is checked, so a null model fails only on the first schedule call.
     */
    public OperationSchedulerImpl(OperationSchedulerDataModel model, String importKey) {
        this.model = model;
        this.importKey = importKey;
    }

    @Override
    public String scheduleScalarPropertyOptimization(String stringClassName, Set<String> cpPkg) throws PRException {
        return model.queuePageForScalarPropertyOptimization(importKey, stringClassName, cpPkg);
    }

    @Override
    public String scheduleRuleDeclareIndexOptimization(String ruleDeclareIndexKey) throws PRException {
        return model.queuePageForRuleDeclareIndexOptimization(importKey, ruleDeclareIndexKey);
    }

    @Override
    public String scheduleRevalidateAndSave(ClipboardPage agentLogPage, String applicationName,
            String applicationVersion, List<String> classes) throws PRException {
        return model.queuePageForRevalidateAndSave(importKey, agentLogPage, applicationName, applicationVersion,
                classes);
    }

    @Override
    public String scheduleUpdateDependentApplications(ClipboardPage agentLogPage,
            List<ApplicationNameAndVersion> applications) throws PRException {
        return model.queuePageForUpdateDependentAplications(importKey, agentLogPage, applications);
    }

}
