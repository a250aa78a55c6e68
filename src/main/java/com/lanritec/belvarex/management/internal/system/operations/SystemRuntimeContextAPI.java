/*
 * Answers questions about the system runtime context by forwarding each call to the
 * SystemRuntimeContextRulesResolveManager taken from the module provider's executor. No state is
 * kept: every method looks the manager up again on each call, so it uses whatever manager the
 * executor holds at that moment. Only validateSystemRuntimeContext adds logic of its own, turning
 * a thrown exception into its message.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.ISystemRuntimeContextAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;

/**
 * Implementation class for all SysRtCtx related APIs
 */
public class SystemRuntimeContextAPI implements ISystemRuntimeContextAPI
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Checks, by class, rule ID and rule key, whether the rule resolves in the system runtime
     * context; the answer comes from the manager.
     */
    @Override
    public boolean isRuleResolvable(String className, String ruleID, String ruleKey)
    {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();

        return systemRuntimeContextConditionManager.isRuleResolvableInSysRuntimeContext(className, ruleID, ruleKey);
    }

    /**
     * The same check, with the rule's keys given as a StringMap instead of an ID and a key string.
     */
    @Override
    public boolean isRuleResolvable(String className, StringMap keys)
    {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();

        return systemRuntimeContextConditionManager.isRuleResolvableInSysRuntimeContext(className, keys);
    }

    @Override
    public List<String> getRuleSetsFromContext()
    {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();

        return systemRuntimeContextConditionManager.getRulesetsFromContext();
    }
    
    
    /**
     * Calls the same manager method as validateApplication, so both give the same result for the
     * same name and version.
     */
    @Override
    public boolean applicationPassesMBO(String appName, String appVersion)
    {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();

        return systemRuntimeContextConditionManager.validateApplication(appName, appVersion);
    }

    @Override
    public boolean validateApplication(String appName, String appVersion) {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();

        return systemRuntimeContextConditionManager.validateApplication(appName, appVersion);
    }

    /**
     * Returns null when validation throws nothing, and the exception's message otherwise; an
     * exception whose message is null also yields null.
     */
    @Override
    public String validateSystemRuntimeContext() {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();
        try {
            systemRuntimeContextConditionManager.validateSystemRuntimeContext();
            return null;
        }catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * A DatabaseException from the manager is not caught here and reaches the caller.
     */
    @Override
    public ClipboardPage getSystemRuntimeContextAsApplication() throws DatabaseException {
        SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager = PRModulesProvider.get()
                .getPegaExecutor().getSystemRuntimeContextConditionManager();
        return systemRuntimeContextConditionManager.getSystemRuntimeContextAsApplication();
    }
}
