/*
 * Getters that hand out the engine's services: repository manager, e-mail client, rule generation,
 * OpenAPI generator and automation proxy. Callers obtain a service here rather than building it.
 */
package com.lanritec.platform.integrationengine;

import com.lanritec.platform.integrationengine.automation.AutomationProxy;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;
import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneration;

/**
 * Entry point to the integration engine's services: repositories, the e-mail client, rule
 * generation and OpenAPI generation.
 */
public interface IntegrationEngine
{
    RepositoryManager getRepositoryManager();

    PegaEmailClient getPegaEmailClient();

    RuleGeneration getRuleGenerationManager();

    OpenAPIGenerator getOpenAPIGenerator();

    /**
     * The proxy that runs an automation named by its IAutomation key.
     */
    AutomationProxy getAutomationProxy();
}
