package com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;

import javax.inject.Provider;

/**
 * Fuses the new multi-store resolvers with the old single-store ones. Wraps each legacy resolver into an adapter that
 * resolves the correct type from the resolution context.
 *
 */
public abstract class AbstractMergedResolverProvider<P, L> implements Provider<Map<Integer, Provider<P>>>
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Map with the new resolvers */
    private final Map<Integer, Provider<P>> newResolvers;

    /** Map with the legacy resolvers */
    private final Map<Integer, Provider<L>> legacyResolvers;

    /**
     * Creates a new provider with the two input maps.
     *
     * @param newResolvers the new resolvers
     * @param legacyResolvers the legacy resolvers
     */
    AbstractMergedResolverProvider(final Map<Integer, Provider<P>> newResolvers,
                                   final Map<Integer, Provider<L>> legacyResolvers)
    {
        this.newResolvers = Objects.requireNonNull(newResolvers);
        this.legacyResolvers = Objects.requireNonNull(legacyResolvers);
    }

    @Override
    public Map<Integer, Provider<P>> get()
    {
        // New resolvers are added first and legacy ones after; ImmutableMap.Builder.build throws
        // IllegalArgumentException if both maps share a priority key, so priorities must be
        // distinct across the two maps.
        final ImmutableMap.Builder<Integer, Provider<P>> combinedResolvers = ImmutableMap.<Integer, Provider<P>>builder().putAll(newResolvers);
        // Each legacy provider is wrapped lazily, so provider.get and the adapter are invoked on
        // every get of the combined provider, not when the map is built.
        legacyResolvers.forEach((priority, provider) ->
                combinedResolvers.put(priority, () -> createAdapter(provider.get())));

        return combinedResolvers.build();
    }

    /**
     * Creates a new adapter for the input legacy resolver API that has the provided adapted type in it.
     *
     * @param legacyResolver the legacy resolver
     * @return the adapted version of the legacy resolver
     */
    protected abstract P createAdapter(final L legacyResolver);
}
