/*
 * Looks up a class's index structure for the given tenant ids; the result may be empty.
 */
package com.lanritec.platform.pegasearch.indexer;

import java.util.Optional;
import java.util.Set;

public interface StructureProvider {
    Optional<ClassIndexStructure> getIndexStructure(String className, Set<String> assetTenantIds, String insTenantId);
}
