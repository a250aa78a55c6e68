/*
 * Describes a class for a custom index by reusing the inherited description logic with a fixed
 * index name and the CUSTOM index type. Unlike the inherited describe, it only asks that the
 * dictionary knows the class. The class's kind (rule, work or data) and whether that kind's
 * indexing is on play no part.
 */
package com.lanritec.platform.pegasearch.internal.structure;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.Collection;
import java.util.Optional;

/**
 * Describes a class as a custom index holds it: every known class goes to that index, whatever
 * its kind, with its properties described as for the standard indexes.
 */
public class CustomIndexDescriptionHelper extends IndexDescriptionHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public CustomIndexDescriptionHelper(FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache,
                                      PRDataProviderForModules dataProvider, PRThread thread) {
    // No relevant-records cache is passed; the superclass constructor does not keep that argument.
    super(ftsSettings, dataCache, dataProvider, null, thread);
  }

  public Optional<IndexDescription> describe(String customIndexName, String className, String tenantId,
                                             Collection<String> properties) {
    if (thread.getDictionary().getClassInfo(className) == null) {
      return Optional.empty();
    }
    // The model page is null when the data model cache has no entry. Every property is then
    // returnable and stored under its plain name.
    return Optional.of(describe(customIndexName, IndexType.CUSTOM, className, modelPage(className, tenantId), properties));
  }
}
