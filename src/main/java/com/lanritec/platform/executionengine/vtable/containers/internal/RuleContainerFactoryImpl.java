/*
 * Builds the rule container that the virtual table uses to run a resolved rule class. The rule
 * class's constructor is looked up, and then a container type is chosen by whether the rule is
 * transient, its aspect name, its class hierarchy and, for decision rules, the candidate's
 * instance class name. The injected class loader, configuration, Loadtime and statistics finder
 * are passed to every container built here. Aspect-only and forced-assembly containers are cached
 * per aspect in concurrent maps, while class-name containers are built on each call.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.automation.AbstractAutomation;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionRule;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.containers.AspectOnlyRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import javax.inject.Inject;

public class RuleContainerFactoryImpl implements RuleContainerFactory {
    private static final String VERSION = ModuleVersion.register("$Id: $");

    /**
     * Constructor signatures are tried in this order: the PegaAPI form first, then the Loadtime
     * form as a fallback.
     */
    private static final Class[] oPegaAssembledClassConstructorArgs = new Class[]{PegaAPI.class};
    private static final Class[] oPegaLoadtimeAssembledClassConstructorArgs = new Class[]{Loadtime.class};

    /**
     * Both caches are keyed by aspect name and start with capacity 12; nothing in this class
     * removes entries, so each aspect keeps its first container.
     */
    private final ConcurrentMap<String, AspectOnlyRuleContainer> mEmptyContainerCache = new ConcurrentHashMap<>(12);
    private final ConcurrentMap<String, ForceAssemblyRuleContainer> mForceContainerCache = new ConcurrentHashMap<>(12);
    private final PRClassLoader loader;
    private final VirtualTableConfig config;
    private final Loadtime loadtime;
    private final PALStatisticFinder statsFinder;

    @Inject
    public RuleContainerFactoryImpl(PRClassLoader classLoader, VirtualTableConfig config, Loadtime loadtime, PALStatisticFinder statsFinder) {
        this.loader = classLoader;
        this.config = config;
        this.loadtime = loadtime;
        this.statsFinder = statsFinder;
    }

    @Override
    public VirtualRuleContainer createExecutableContainer(String aAspect, Class<? extends GeneratedJava> aClass, VirtualRuleKeyStateToken aToken, boolean aIsTransient, VirtualTableCandidate candidate) throws Exception {
        Constructor ctor;
        try {
            // If the class has neither a PegaAPI nor a Loadtime constructor, the second lookup's
            // NoSuchMethodException propagates to the caller.
            ctor = aClass.getConstructor(oPegaAssembledClassConstructorArgs);
        } catch (NoSuchMethodException nsme) {
            ctor = aClass.getConstructor(oPegaLoadtimeAssembledClassConstructorArgs);
        }
        VirtualRuleContainer o;
        // Persistent rules pick a container by aspect, and new-style rule bases get one shared
        // singleton instance.
        if (!aIsTransient) {
            // The When aspect is handled by a helper that splits on AbstractWhen, FUAReusable or
            // neither.
            if (Aspect.When.name().equals(aAspect)) {
                o= getVirtualRuleContainerForWhenAspect(aAspect, aClass, ctor);
            } else if (Aspect.ParamAction.name().equals(aAspect) && AbstractAutomation.class.isAssignableFrom(aClass)) {
                // New-style ParamAction is built with the Loadtime argument; legacy classes take the
                // generic path below.
                o = new SingletonRuleContainer<>((Rule) ctor.newInstance(loadtime), aAspect, statsFinder, loader);
            } else if (isDecisionOrMapRule(candidate) && (Aspect.Action.name().equals(aAspect) || Aspect.Decision.name().equals(aAspect))) {
                // These are the same names isDecisionOrMapRule checked, so one of the three
                // branches below matches the candidate.
                final String className = candidate.getInstanceClass().getName();
                //To-Do: this should be generic instead of building string here
                if ("Rule-Declare-DecisionTable".equals(className) || "Rule-Obj-MapValue".equals(className)) {
                    // The legacy container gets its result by removing it from the parameter page;
                    // toString throws if that entry is missing.
                    o = getVirtualRuleContainerForDecisionRule(aAspect, aClass, ctor, parameterPage -> parameterPage.remove((Object) "DecisionResult").toString());
                } else if ("Rule-Declare-DecisionTree".equals(className)) {
                    // Decision trees leave their result under a different parameter-page key than
                    // tables and map values.
                    o = getVirtualRuleContainerForDecisionRule(aAspect, aClass, ctor, parameterPage -> parameterPage.remove((Object) "DecisionTreeResult").toString());
                } else {
                    // Any other class name yields null here; with a non-null token that null is
                    // wrapped, and under Model it is never reached.
                    o = null;
                }
            } else if (Aspect.Model.name().equals(aAspect)) {
                // A legacy Model class gets a plain executable container from the helper and is
                // wrapped again at the end of this method.
                o = getVirtualRuleContainerForModel(aAspect, aClass, ctor);
            } else if (!FUAReusable.class.isAssignableFrom(aClass)) {
                // A class that is not FUAReusable gets an executable container built from the
                // constructor found above.
                o = new ExecutableRuleContainer(aAspect, ctor, statsFinder,loader);
            } else {
                // The class loader is passed only when the config's peek-classes flag is set;
                // otherwise the container receives null.
                o = new ReusableRuleContainer(aAspect, ctor, config.isPeekClasses() ? loader : null, statsFinder);
            }

            // Wrapping with the state token makes executability follow the token's validity.
            if (aToken != null) {
                // Borrowing, returning and invoking still go to the wrapped container; the wrapper
                // changes only executability and upgrade.
                o = new RuleWithStateToken((ExecutableRuleContainer) o, aToken);
            }
            // transient rules: singletons for new-style When, ParamAction and Model rules, a transient container otherwise
        } else if ((Aspect.When.name().equals(aAspect) && (AbstractWhen.class.isAssignableFrom(aClass))) || (Aspect.ParamAction.name().equals(aAspect) && (AbstractAutomation.class.isAssignableFrom(aClass)))) {
            // New-style When and ParamAction rules are built once with Loadtime and shared even
            // when transient, so no transient container is created for them.
            o = new SingletonRuleContainer<>((Rule)ctor.newInstance(loadtime), aAspect, statsFinder, loader);
        } else if (Aspect.Model.name().equals(aAspect) && (AbstractDataTransform.class.isAssignableFrom(aClass))) {
            // New-style Model rules get the model-specific singleton, mirroring the persistent
            // Model helper.
            o = new SingletonModelRuleContainer((Rule)ctor.newInstance(loadtime), aAspect, statsFinder, loader);
        } else {
            // Any other transient rule falls through to a transient container built from the
            // constructor.
            o = new TransientRuleContainer(aAspect, ctor, statsFinder, loader);
        }

        // Legacy Model classes are wrapped in both the transient and persistent paths, around
        // whatever container was chosen.
        if (Aspect.Model.name().equals(aAspect) && !(AbstractDataTransform.class.isAssignableFrom(aClass))) {
            // The wrapper is applied after the token wrapper, so in the persistent path it may
            // enclose a RuleWithStateToken.
            o = new LegacyModelAspectInvokableRuleContainer((ExecutableRuleContainer) o);
        }
        return o;
    }

    /**
     * Example: an instance class named "Rule-Obj-MapValue" returns true, and any name outside the
     * three listed returns false. The candidate and its instance class must be non-null, or the
     * name lookup throws.
     */
    private boolean isDecisionOrMapRule(VirtualTableCandidate candidate) {
        // True only for the three class names listed; other decision-like classes take the generic
        // path.
        Boolean isDecisionRule = false;
        final String className = candidate.getInstanceClass().getName();
        if ("Rule-Declare-DecisionTree".equals(className) || "Rule-Declare-DecisionTable".equals(className) || "Rule-Obj-MapValue".equals(className)) {
            isDecisionRule = true;
        }
        return isDecisionRule;
    }

    /**
     * A new-style AbstractDecisionRule is built once with Loadtime and shared. A legacy class gets
     * a container that runs the constructor per use and takes its result from the parameter page
     * through the given transformer.
     */
    private VirtualRuleContainer getVirtualRuleContainerForDecisionRule(final String aspect, final Class<? extends GeneratedJava> clazz,
        final Constructor constructor, final Function<ParameterPage, String> resultTransformer) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        VirtualRuleContainer container;
        if (AbstractDecisionRule.class.isAssignableFrom(clazz)) {
            container = new SingletonRuleContainer<>((Rule) constructor.newInstance(loadtime), aspect, statsFinder, loader);
        } else {
            container = new LegacyDecisionAspectInvokableRuleContainer(aspect, constructor, resultTransformer, statsFinder, loader);
        }
        return container;
    }

    /**
     * The choice depends only on whether the class extends AbstractDataTransform; the aspect is
     * passed through unchanged.
     */
    private VirtualRuleContainer getVirtualRuleContainerForModel(final String aspect, final Class<? extends GeneratedJava> clazz, final Constructor constructor) throws InstantiationException,
        IllegalAccessException, InvocationTargetException {
        VirtualRuleContainer container;
        if (AbstractDataTransform.class.isAssignableFrom(clazz)) {
            container = new SingletonModelRuleContainer((Rule) constructor.newInstance(loadtime), aspect, statsFinder, loader);
        } else {
            container = new ExecutableRuleContainer(aspect, constructor, statsFinder, loader);
        }
        return container;
    }

    /**
     * There are three tiers: new-style When rules become shared singletons, legacy reusable
     * classes get a When-specific invokable container, and any other class gets a plain executable
     * container.
     */
    private VirtualRuleContainer getVirtualRuleContainerForWhenAspect(final String aAspect, final Class<? extends GeneratedJava> aClass, final Constructor ctor)
        throws InstantiationException, IllegalAccessException, InvocationTargetException {
        VirtualRuleContainer container;
        if (AbstractWhen.class.isAssignableFrom(aClass)) {
            container = new SingletonRuleContainer<>((Rule) ctor.newInstance(loadtime), aAspect, statsFinder, loader);
        } else if (FUAReusable.class.isAssignableFrom(aClass)) {
            // As in the reusable path, the loader is passed only when the config enables peeking
            // at classes.
            container = new  LegacyWhenAspectInvokableRuleContainer<>(aAspect, ctor, config.isPeekClasses() ? loader : null, statsFinder);
        } else {
            container = new ExecutableRuleContainer(aAspect,  ctor, statsFinder, loader);
        }
        return container;
    }

    @Override
    public AspectOnlyRuleContainer createAspectContainer(String aAspect) {
        // putIfAbsent keeps one container per aspect under races; a losing thread discards its own
        // and uses the stored one.
        AspectOnlyRuleContainer current, container = mEmptyContainerCache.get(aAspect);
        // Reading first means a cached aspect returns without building a throwaway container.
        if (container == null) {
            current = mEmptyContainerCache.putIfAbsent(aAspect, container = new AspectOnlyRuleContainer(aAspect));
            if (current != null) container = current;
        }
        return container;
    }

    @Override
    public ForceAssemblyRuleContainer createForcedAssemblyContainer(String aAspect) {
        // Same get-then-putIfAbsent pattern as createAspectContainer, so concurrent callers for
        // one aspect all receive the stored instance.
        ForceAssemblyRuleContainer current, container = mForceContainerCache.get(aAspect);
        if (container == null) {
            current = mForceContainerCache.putIfAbsent(aAspect, container = new ForceAssemblyRuleContainer(aAspect));
            if (current != null) {
                container = current;
            }
        }
        return container;
    }

    @Override
    public ClassNameRuleContainer createClassNameContainer(String aAspect, String aPackage, String aClassName) {
        // Not cached: every call builds a new container.
        return new ClassNameRuleContainer(aAspect, aPackage, aClassName);
    }
}
