/*
 * Serves as the integration engine's entry point by holding one instance each of a repository
 * manager, an email client, a rule generator, an OpenAPI generator, an automation proxy and an
 * email client proxy factory. All six arrive together through Guice constructor injection, are
 * stored unchanged and are only read back through getters afterwards. Callers reach every
 * integration service through this single object rather than wiring the services themselves.
 */
package com.lanritec.platform.integrationengine.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationengine.IntegrationEngine;
import com.lanritec.platform.integrationengine.automation.AutomationProxy;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;
import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneration;

public class IntegrationEngineImpl implements IntegrationEngine {
    /**
     * Registers this class's version string with ModuleVersion once, when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private RepositoryManager repoMgr;
    private PegaEmailClient emailClient;
    private RuleGeneration ruleManager;
    private OpenAPIGenerator openAPIGenerator;
    private AutomationProxy automationProxy;
    private EmailClientProxyFactory emailClientProxyFactory;

    /**
     * Guice calls this constructor with all six collaborators. It is protected, so code outside
     * the package must go through injection or a subclass.
     */
    @Inject
    protected IntegrationEngineImpl(RepositoryManager repoMgr, PegaEmailClient emailClient,
                                    RuleGeneration ruleManager, OpenAPIGenerator openAPIGenerator,
                                    AutomationProxy automationProxy, EmailClientProxyFactory emailClientProxyFactory) {
        this.repoMgr = repoMgr;
        this.emailClient = emailClient;
        this.ruleManager = ruleManager;
        this.openAPIGenerator = openAPIGenerator;
        this.automationProxy = automationProxy;
        this.emailClientProxyFactory = emailClientProxyFactory;
    }

    @Override
    public RepositoryManager getRepositoryManager() {
        return this.repoMgr;
    }

    @Override
    public PegaEmailClient getPegaEmailClient() {
        return this.emailClient;
    }

    @Override
    public AutomationProxy getAutomationProxy() {return this.automationProxy;}

    @Override
    public RuleGeneration getRuleGenerationManager () {return ruleManager;}

    @Override
    public OpenAPIGenerator getOpenAPIGenerator() {return openAPIGenerator;}

    /**
     * Returns the same factory instance that was injected, so every caller shares it.
     */
    public EmailClientProxyFactory getEmailClientProxyFactory() {
        return emailClientProxyFactory;
    }

}
