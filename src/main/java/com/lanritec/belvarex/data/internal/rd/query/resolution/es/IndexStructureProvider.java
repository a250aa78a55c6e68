/*
 * Wraps another StructureProvider and remembers each answer keyed by base class and included
 * descendants, so repeat requests do not reach the wrapped provider. The cache lives as long as
 * this instance and is held in a plain HashMap.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.StructureProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Caches requested index structures by base class and included descendants.
 */
@SuppressWarnings("PMD.CommentRequired")
class IndexStructureProvider implements StructureProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<Pair<String, Set<String>>, Optional<ClassIndexStructure>> indexStructureMap = new HashMap<>();

    private final StructureProvider structureProvider;

    IndexStructureProvider(StructureProvider structureProvider) {
        this.structureProvider = Objects.requireNonNull(structureProvider);
    }

    @Override
    public Optional<ClassIndexStructure> getIndexStructure(String baseClass, Set<String> includedDescendants, String tenantId) {
        // The tenant id is not part of the key, so a later call with the same class and
        // descendants but another tenant gets the first cached result. Empty Optionals are cached
        // too. Mutating a descendants set after it is used as a key breaks lookups for that entry.
        return indexStructureMap.computeIfAbsent(Pair.of(baseClass, includedDescendants),
                rq -> structureProvider.getIndexStructure(baseClass, includedDescendants, tenantId));
    }
}
