/*
 * Configures the Guice bindings for the integration engine. Interfaces are bound to their
 * implementations, concrete helper classes are registered explicitly, and a named map links
 * automation keys to automation handlers. Apart from the two bindings scoped with Singleton, each
 * injection point receives a new instance. The map is built with MapBinder, so consumers inject
 * Map<IAutomation, Automation> qualified with @Named("automationBinder"). Adding a handler means
 * one more addBinding line with an unused key, because a duplicate key makes injector creation
 * fail.
 */
package com.lanritec.platform.integrationengine.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationengine.IntegrationEngine;
import com.lanritec.platform.integrationengine.IntegrationEnginePriv;
import com.lanritec.platform.integrationengine.IntegrationEnginePrivImpl;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.AutomationProxy;
import com.lanritec.platform.integrationengine.automation.AutomationProxyImpl;
import com.lanritec.platform.integrationengine.automation.AutomationResource;
import com.lanritec.platform.integrationengine.automation.IAutomation;
import com.lanritec.platform.integrationengine.automation.email.CreateEmailAutomation;
import com.lanritec.platform.integrationengine.automation.email.GetEmailStatusAutomation;
import com.lanritec.platform.integrationengine.automation.email.ReadEmailAutomation;
import com.lanritec.platform.integrationengine.automation.email.SendEmailAutomation;
import com.lanritec.platform.integrationengine.automation.internal.AutomationFactory;
import com.lanritec.platform.integrationengine.automation.internal.AutomationUtility;
import com.lanritec.platform.integrationengine.automation.ruleUIComponent.GetComponentDefinitionAutomation;
import com.lanritec.platform.integrationengine.automation.ruleUIComponent.RuleComponentSchemaAutomation;
import com.lanritec.platform.integrationengine.automation.ruleUIComponent.ShowPageAutomation;
import com.lanritec.platform.integrationengine.automation.ruleUIComponent.SyncComponentAutomation;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilderFactory;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.internal.EmailAccountUtility;
import com.lanritec.platform.integrationengine.client.email.internal.EmailClientConfigBuilderFactoryImpl;
import com.lanritec.platform.integrationengine.client.email.internal.EmailClientProxyFactoryImpl;
import com.lanritec.platform.integrationengine.client.email.internal.EmailClientUtils;
import com.lanritec.platform.integrationengine.client.email.internal.EmailMessageUtility;
import com.lanritec.platform.integrationengine.client.email.internal.PegaEmailClientImpl;
import com.lanritec.platform.integrationengine.email.EmailListenerDelegate;
import com.lanritec.platform.integrationengine.internal.IntegrationEngineImpl;
import com.lanritec.platform.integrationengine.internal.email.EmailListenerDelegateImpl;
import com.lanritec.platform.integrationengine.internal.email.LogServiceEmail;
import com.lanritec.platform.integrationengine.internal.email.PRStringFormatWrapper;
import com.lanritec.platform.integrationengine.internal.email.ThrottlingExceptionMatcher;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;
import com.lanritec.platform.integrationengine.openapigen.internal.OpenAPIGeneratorImpl;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;
import com.lanritec.platform.integrationengine.repository.internal.RepositoryManagerImpl;
import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneration;
import com.lanritec.platform.integrationengine.rulegeneration.RuleGenerationManager;

import javax.inject.Singleton;

public class IntegrationEngineModule extends AbstractModule {
   /**
    * Registers this class's version identifier with ModuleVersion when the class loads; nothing in
    * this class reads the field.
    */
   private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    @Override
    protected void configure() {

        // These interface-to-class bindings have no scope, so each injection builds a new
        // implementation instance.
        bind(IntegrationEngine.class).to(IntegrationEngineImpl.class);
        bind(RepositoryManager.class).to(RepositoryManagerImpl.class);
        bind(PegaEmailClient.class).to(PegaEmailClientImpl.class);
        bind(RuleGeneration.class).to(RuleGenerationManager.class);
        bind(OpenAPIGenerator.class).to(OpenAPIGeneratorImpl.class);
        bind(AutomationProxy.class).to(AutomationProxyImpl.class);
        // Binding a concrete class to itself registers it with the injector in advance, so a
        // missing dependency shows up when the injector is created rather than on first use.
        bind(EmailMessageUtility.class);

        bind(AutomationFactory.class);
        bind(AutomationUtility.class);
        bind(EmailAccountUtility.class);
        bind(EmailClientUtils.class);

        // The name qualifier keeps this map apart from any other Map<IAutomation, Automation>
        // binding in the injector.
        MapBinder<IAutomation, Automation> automationBinder = MapBinder.newMapBinder(binder(), IAutomation.class,
                Automation.class, Names.named("automationBinder")); //$NON-NLS-1$
        automationBinder.addBinding(AutomationResource.EMAIL.CREATE_EMAIL).to(CreateEmailAutomation.class);
        automationBinder.addBinding(AutomationResource.EMAIL.SEND_EMAIL).to(SendEmailAutomation.class);
        automationBinder.addBinding(AutomationResource.EMAIL.GET_EMAIL_STATUS).to(GetEmailStatusAutomation.class);
        automationBinder.addBinding(AutomationResource.EMAIL.READ_EMAIL).to(ReadEmailAutomation.class);
        // handlers to manage UI-Automation Rules
        automationBinder.addBinding(AutomationResource.COMPONENT.CREATE_SCHEMA).to(RuleComponentSchemaAutomation.class);
        automationBinder.addBinding(AutomationResource.PAGE.SHOW_PAGE).to(ShowPageAutomation.class);
        automationBinder.addBinding(AutomationResource.COMPONENT.SYNC_COMPONENT).to(SyncComponentAutomation.class);
        automationBinder.addBinding(AutomationResource.COMPONENT.GET_COMPONENT_DEFINITION).to(GetComponentDefinitionAutomation.class);

        bind(IntegrationEnginePriv.class).to(IntegrationEnginePrivImpl.class);
        // Singleton scope means every consumer of this binding shares one delegate for the life of
        // the injector.
        bind(EmailListenerDelegate.class).to(EmailListenerDelegateImpl.class).in(Singleton.class);
        bind(LogServiceEmail.class);
        bind(EmailClientConfigBuilderFactory.class).to(EmailClientConfigBuilderFactoryImpl.class);
        bind(EmailClientProxyFactory.class).to(EmailClientProxyFactoryImpl.class);

        // One shared instance per injector, as with the email listener delegate.
        bind(PRStringFormatWrapper.class).in(Singleton.class);
        // Unscoped; Guice builds it through the constructor marked @Inject, which takes system
        // settings from PRExecProviderForModules.
        bind(ThrottlingExceptionMatcher.class);

    }

}
