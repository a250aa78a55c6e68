/*
 * Wires the rule execution engine: rule keys and handles, the virtual table with its dependency
 * tracking and loadtime, the intrinsic page and property utilities, rule-specific strategy
 * factories, invokedynamic support and declarative processing. Aspect lookup is bridged to the
 * engine's generator through one fixed instance. IdyManager comes from a provider that asks the
 * singleton IdyBuilder to configure one. A MapBinder also publishes a registry from Class to
 * object, keyed by factory interface, so code that injects the map can look up those factories by
 * type.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.autochain.DeclarativeCache;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.internal.QueryBuilderImpl;
import com.lanritec.platform.executionengine.ExecutionEngine;
import com.lanritec.platform.executionengine.declare.autochain.internal.DeclarativeCacheImpl;
import com.lanritec.platform.executionengine.declare.autochain.internal.DeclareExpressionUtils;
import com.lanritec.platform.executionengine.declare.trigger.DeclareTriggerStateManagerImpl;
import com.lanritec.platform.executionengine.internal.ExecutionEngineImpl;
import com.lanritec.platform.executionengine.internal.intrinsic.PageListUtilityImpl;
import com.lanritec.platform.executionengine.internal.intrinsic.PageUtilityImpl;
import com.lanritec.platform.executionengine.internal.intrinsic.PropertyUtilityImpl;
import com.lanritec.platform.executionengine.intrinsic.PageListUtility;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.invokedynamic.IdyBuilder;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyBuilderDefault;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;
import com.lanritec.platform.executionengine.vtable.RuleAspectProvider;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableClientHelper;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory;
import com.lanritec.platform.executionengine.vtable.asm.internal.AssemblyClassNameGeneratorImpl;
import com.lanritec.platform.executionengine.vtable.asm.internal.ClassNameInputFactoryImpl;
import com.lanritec.platform.executionengine.vtable.asm.internal.DefaultGeneratedPathProvider;
import com.lanritec.platform.executionengine.vtable.asm.internal.GeneratedPathProvider;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.containers.internal.RuleContainerFactoryImpl;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryFactory;
import com.lanritec.platform.executionengine.vtable.dependency.internal.VirtualTableDependencyTrackerImpl;
import com.lanritec.platform.executionengine.vtable.dependency.internal.VirtualTableForStateToken;
import com.lanritec.platform.executionengine.vtable.internal.DefaultVirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.internal.LoadtimeImpl;
import com.lanritec.platform.executionengine.vtable.internal.RuleDispatcherImpl;
import com.lanritec.platform.executionengine.vtable.internal.VirtualRuleCacheSysMgmtImpl;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableClientHelperImpl;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.key.internal.VirtualRuleKeyFactoryImpl;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategyFactory;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategyFactoryImpl;
import com.lanritec.platform.executionengine.vtable.value.RuleSpecificCandidateBuilderFactory;

import java.util.List;

public class ExecutionEngineModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");


  @Override
  protected void configure()
  {
    // Configure VRS-based components
    bind(RuleAspectProvider.class).toInstance(new BridgeRuleAspectProvider());
    bind(VirtualRuleKeyFactory.class).to(VirtualRuleKeyFactoryImpl.class).in(Singleton.class);
    bind(RuleHandleFactory.class).to(VirtualRuleKeyFactoryImpl.class).in(Singleton.class);
    bind(VirtualTableConfig.class).to(DefaultVirtualTableConfig.class).in(Singleton.class);
    bind(RuleContainerFactory.class).to(RuleContainerFactoryImpl.class).in(Singleton.class);
    bind(ExecutionEngine.class).to(ExecutionEngineImpl.class).in(Singleton.class);

    // Support for bridge bytecode plumbing
    bind(ClassNameGeneratorFactory.class).to(ClassNameInputFactoryImpl.class);
    // The three bytecode helpers get no scope here, so each injection builds a new one unless the
    // class itself declares a scope.
    bind(AssemblyClassNameGenerator.class).to(AssemblyClassNameGeneratorImpl.class);
    bind(GeneratedPathProvider.class).to(DefaultGeneratedPathProvider.class);

    // Configure VTable-based components
    bind(RuleDispatcher.class).to(RuleDispatcherImpl.class).in(Singleton.class);
    bind(PageListUtility.class).to(PageListUtilityImpl.class).in(Singleton.class);
    bind(PropertyUtility.class).to(PropertyUtilityImpl.class).in(Singleton.class);
    bind(PageUtility.class).to(PageUtilityImpl.class).in(Singleton.class);
    bind(QueryBuilderFactory.class).to(QueryBuilderImpl.class).in(Singleton.class);

    // register Key factory with containers class
    MapBinder<Class, Object> registry = MapBinder.newMapBinder(binder(),Class.class, Object.class);
    // Each registry entry is keyed by an interface class. An entry linked to VirtualRuleKeyFactory
    // resolves through that key's singleton binding.
    registry.addBinding(VirtualRuleKeyFactory.class).to(VirtualRuleKeyFactory.class);
    // RuleHandleFactory.class maps to the VirtualRuleKeyFactory binding, so the registry returns
    // one object for both keys. MapBinder rejects duplicate keys by default, so another module
    // adding one of these classes would fail when the injector is created.
    registry.addBinding(RuleHandleFactory.class).to(VirtualRuleKeyFactory.class);
    registry.addBinding(QueryBuilderFactory.class).to(QueryBuilderImpl.class);

    bind(Loadtime.class).to(LoadtimeImpl.class).in(Singleton.class);
    bind(VirtualTableDependencyTracker.class).to(VirtualTableDependencyTrackerImpl.class).in(Singleton.class);
    // VirtualTableImpl is scoped on its own key, and VirtualTable and VirtualTableForStateToken
    // both link to it, so all three keys share one table.
    bind(VirtualTableImpl.class).in(Singleton.class);
    bind(VirtualTableClientHelper.class).to(VirtualTableClientHelperImpl.class).in(Singleton.class);
    bind(VirtualTable.class).to(VirtualTableImpl.class);
    bind(VirtualTableForStateToken.class).to(VirtualTableImpl.class);

    bind(VirtualRuleCacheSysMgmt.class).to(VirtualRuleCacheSysMgmtImpl.class).in(Singleton.class);

    // Same pattern: the implementation is the singleton, so the strategy, candidate-builder and
    // query factory interfaces all return that one object.
    bind(RuleSpecificStrategyFactoryImpl.class).in(Singleton.class);
    bind(RuleSpecificStrategyFactory.class).to(RuleSpecificStrategyFactoryImpl.class);
    bind(RuleSpecificCandidateBuilderFactory.class).to(RuleSpecificStrategyFactoryImpl.class);
    bind(RuleSpecificQueryFactory.class).to(RuleSpecificStrategyFactoryImpl.class);

    bind(IdyBuilder.class).to(IdyBuilderDefault.class).in(Singleton.class);
    // No scope is set, so each injection of IdyManager calls the provider again and gets a
    // separately configured manager.
    bind(IdyManager.class).toProvider(IdyManagerProvider.class);

    bind(DeclarativeCache.class).to(DeclarativeCacheImpl.class);
    bind(DeclareExpressionUtils.class).in(Singleton.class);

    // Trigger state is held in one manager shared across the injector.
    bind(DeclareTriggerStateManager.class).to(DeclareTriggerStateManagerImpl.class).in(Singleton.class);    
  }


  /**
   * Delegates aspect lookup to the legacy generator.
   */
  @VisibleForTesting
  public static class BridgeRuleAspectProvider implements RuleAspectProvider
  {
    /**
     * Each call goes to whatever generator PREngineProvider returns at that moment, with no
     * caching here. A FirstUseAssemblerException from the generator passes straight to the caller.
     * The class is bound with toInstance, so one provider object serves every injection.
     */
    @Override
    public List<String> getAspectsForClass(PRThread aThread, ClassDefinition type) throws FirstUseAssemblerException
    {
      return PREngineProvider.getGen().getAspectsForClass(aThread, type);
    }
  }

  /**
   * Guice constructs this provider with the IdyBuilder binding and calls get for every IdyManager
   * request.
   */
  public static class IdyManagerProvider implements Provider<IdyManager>
  {

    /**
     * Set once in the constructor. IdyBuilder is bound as a singleton, so every manager comes from
     * the same builder.
     */
    private final IdyBuilder bldr;


    @Inject
    public IdyManagerProvider(final IdyBuilder bldr)
    {
      this.bldr = bldr;
    }


    @Override
    public IdyManager get()
    {
      // The result of configure is cast to IdyManager; if the builder returned any other type, the
      // cast would throw ClassCastException during provisioning.
      return (IdyManager) bldr.configure();
    }

  }

}
