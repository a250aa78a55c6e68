/*
 * Loads the virtual table's rule candidates from the rule tables and reloads parts of it for one
 * instance or handle. loadTable runs one load for each class whose loader is customized in the
 * config, then a default load. Each load goes through loadTablesByQueryLoader, which repairs zero
 * checksums and loads again if any are found. The single-instance, on-change and custom queries
 * are built once per call from a RuleSpecificQueryTemplate. The config, table locator and query
 * factory set in the constructor are shared by every query.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.generation.internal.vtable.dao.impl.ChecksumBatchDriver;
import com.lanritec.belvarex.generation.internal.vtable.dao.impl.CustomQuery;
import com.lanritec.belvarex.generation.internal.vtable.dao.impl.OnChangeQuery;
import com.lanritec.belvarex.generation.internal.vtable.dao.impl.ReloadInsIdQuery;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDataAccessObject;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.CustomQueryFactory;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryFactory;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * DAO to encapsulate all the operations on virtual table.
 * <br><br>
 * Virtual table supports following operations:<br>
 * Load Operation - Loads minimal information corresponding to rules cache available in RULE_OBJ_* tables to VT<br>
 * Reload Operation - Reloads the virtual table based on the given insId or handle. 
 * <br><br>
 *
 */
public class VirtualTableDataAccessObjectImpl implements VirtualTableDataAccessObject
{
  private static final String VERSION = ModuleVersion.register("$Id: VirtualTableDataAccessObjectImpl.java 184871 2016-03-31 13:34:34Z DevUserOne $");

  private static final LogHelper oLog = new LogHelper(VirtualTableDataAccessObjectImpl.class);
  private static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

  final RuleContainerFactory mFactory;
  final VirtualTableConfig mConfig;
  final VirtualTableDbTableLocator mDbTableLocator;

  /**
   * Chooses the query template for an object class; getQueryFactory is the only place it is used.
   */
  private RuleSpecificQueryFactory ruleSpecificQueryFactory;

  /**
   * Constructor arguments are intended to be self explanatory.
   * @param aConfig
   * @param aDbTableLocator
   * @param aFactory 
   * @param aRuleSpecificQueryFactory
   */
  public VirtualTableDataAccessObjectImpl(VirtualTableConfig aConfig, VirtualTableDbTableLocator aDbTableLocator, RuleContainerFactory aFactory, RuleSpecificQueryFactory aRuleSpecificQueryFactory)
  {
    mFactory = aFactory;
    mConfig = aConfig;
    mDbTableLocator = aDbTableLocator;
    ruleSpecificQueryFactory = aRuleSpecificQueryFactory;
  }

  @SuppressWarnings("unchecked")
  public Collection<VirtualTableCandidate> loadTable(IPRThread aThread) throws DatabaseException
  {
    // One factory per load, bound to the calling thread, builds the loader for every class below.
    VirtualTableQueryInitialLoaderFactory loadQueryFactory = new VirtualTableQueryInitialLoaderFactory(aThread, mFactory, mConfig, mDbTableLocator, ruleSpecificQueryFactory);
    List<VirtualTableCandidate> allCandidates = new ArrayList<VirtualTableCandidate>();

    // If this set is empty, only the default load below runs.
    Set<String> classesWithLoadQueryCustomized = mConfig.getCustomQueryLoaderSet();
    for(String classLoadType : classesWithLoadQueryCustomized)
    {
      // Two separate loaders are built for the same class: the first runs the initial load with
      // the checksum listener attached, and the second is used only for the rerun after repair, so
      // no listener is added to it.
      allCandidates.addAll(loadTablesByQueryLoader(aThread, loadQueryFactory.createInstance(classLoadType), loadQueryFactory.createInstance(classLoadType)));
    }
    // A null load type asks the factory for the default loader. Results of all loads are appended
    // in order with no duplicate removal.
    allCandidates.addAll(loadTablesByQueryLoader(aThread, loadQueryFactory.createInstance(null), loadQueryFactory.createInstance(null)));
    return allCandidates;
  }

  public Collection<VirtualTableCandidate> loadTablesByQueryLoader(IPRThread aThread,
      AbstractVirtualTableCacheQuery<Collection<VirtualTableCandidate>> aMainLoader,
      AbstractVirtualTableCacheQuery<Collection<VirtualTableCandidate>> aChecksumReloader) throws DatabaseException
  {
    ChecksumBatchDriver fixer = new ChecksumBatchDriver(mConfig, mDbTableLocator);
    // The listener is added before the query runs, so each row it is told about during the query
    // is checked; rows with a zero checksum have their class recorded under their table.
    aMainLoader.addListener(fixer);
    Collection<VirtualTableCandidate> candidates = aMainLoader.query(aThread);

    // If we didn't have check sums, we have to fix them in the DB and reload
    if (fixer.hasMissingChecksums())
    {
      oLog.infoForced("Invalid checksums detected in rule tables");

      // For each recorded table, rows of the recorded classes are selected in batches of the
      // configured checksum batch size and written back until a selection comes back empty.
      fixer.fixChecksums(aThread);

      oLog.infoForced("Reloading VTable with correct checksums");
      // The first result is discarded, so callers only see candidates loaded after the repair.
      candidates = aChecksumReloader.query(aThread);
    }

    return candidates;
  }

  public Collection<VirtualTableCandidate> reloadForInsId(IPRThread aThread, VirtualRuleKey aKey, String aInsId, boolean aForceAssembly, boolean aCrossTenant) throws DatabaseException
  {
    // The cross-tenant flag is used both to choose the template and again by the query itself.
    RuleSpecificQueryTemplate queryFactory = getQueryFactory(aKey.getObjClass(), aCrossTenant);
    // The mapper is built with the caller's force-assembly flag; the on-change load below always
    // passes false.
    ReloadInsIdQuery<Collection<VirtualTableCandidate>> reloader = new ReloadInsIdQuery<Collection<VirtualTableCandidate>>(mConfig, mDbTableLocator, PRModulesProvider.get().getExecutionEngine().getCacheDataToCandidateMapper(aThread, mConfig, aForceAssembly), aKey.getObjClass(), aInsId, aCrossTenant, queryFactory);
    return reloader.query(aThread);
  }

  /**
   * runs the custom query and build the specified object based on ResultCollector interface
   * subclass can have a custom object to be returned
   */
  public <T> T runCustomQuery(IPRThread aThread, String aObjClass, boolean aCrossTenant, ParameterPage params, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, CustomQueryFactory customQueryFactory) throws DatabaseException{
    RuleSpecificQueryTemplate queryFactory = customQueryFactory.getQuery(mConfig, mDbTableLocator);
    CustomQuery<T> customQuery = new CustomQuery<T>(mConfig, mDbTableLocator, aCollector, queryFactory, params, aCrossTenant);
    // The query's own return value is ignored; the caller's collector accumulates rows while the
    // query runs, and its collect result is returned.
    customQuery.query(aThread); // Do not assign the accessable rules to the query object, return aCollector instead 
    return aCollector.collect();
  }

  public Collection<VirtualTableCandidate> loadChangesForHandle(IPRThread aThread, VirtualRuleKey aKey, String aHandle) throws DatabaseException
  {
    // Change loads always request the cross-tenant template, whatever the caller's context.
    RuleSpecificQueryTemplate queryFactory = getQueryFactory(aKey.getObjClass(), true);
    // The class definition is passed here, whereas the reload for one instance passes only the
    // class name.
    OnChangeQuery<Collection<VirtualTableCandidate>> loader = new OnChangeQuery<Collection<VirtualTableCandidate>>(mConfig, mDbTableLocator, PRModulesProvider.get().getExecutionEngine().getCacheDataToCandidateMapper(aThread, mConfig, false), aKey.getObjClassDefinition(), aHandle, queryFactory);
    return loader.query(aThread);
  }

  protected RuleSpecificQueryTemplate getQueryFactory(String objClass, boolean aCrossTenant){
    // Subclasses can override getQueryFactory to change which template the reload and change
    // queries use.
    return ruleSpecificQueryFactory.getConcreteQuery(objClass, aCrossTenant, mConfig, mDbTableLocator);
  }

}
