/*
 * Loads property info conclusions by passing PropertyInfoConclusion's type ID, the name filter
 * given at construction and the flag false to batchLoadConclusionsWithNameFilter.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * {@link ConclusionsLoader} implementation for caching property info conclusions
 * 
 */
public class PropertyInfoConclusionsLoader extends AbstractConclusionsLoader {

  /**
   * "Subversion" version control string
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  static final LogHelper oLog = new LogHelper(PropertyInfoConclusionsLoader.class);

  /**
   * The filter is fixed for the life of the loader, so every load uses the same filter; a
   * different filter needs a separate loader.
   */
  final String nameFilter;

  public PropertyInfoConclusionsLoader(Supplier<EngineDatabase> databaseSupplier, String nameFilter) {
    super(databaseSupplier, oLog);
    this.nameFilter = nameFilter;
  }

  @Override
  public List<Conclusion> loadConclusions(@Nullable IPRThread aThread) {
    // The type ID is read from PropertyInfoConclusion on each load rather than stored.
    int typeID = getTypeID();
    return batchLoadConclusionsWithNameFilter(aThread, typeID, this.nameFilter, false);
  }

  @Override
  public int getTypeID() {
    return PropertyInfoConclusion.get().getTypeID();
  }

}
