/*
 * Reads virtual table candidates from the rule database: a full initial load, a reload of one
 * instance id, a load of changes for one handle, and caller-defined custom queries. Every path
 * gets a query template from a factory, wraps it in a query object with the shared config and
 * table locator, and runs it on the given thread. Candidate queries turn rows into candidates
 * through a mapper obtained from the execution engine. The initial load runs once per class with a
 * customized loader and once more generically, and each run detects missing checksums, repairs
 * them and reloads, so the returned candidates carry corrected checksums.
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
 * Concrete implementation for the {@link VirtualTableDataAccessObject} interface.
 *
 */
public class VirtualTableDataAccessObjectImpl  implements VirtualTableDataAccessObject {
  private static final String VERSION = ModuleVersion.register("$Id: VirtualTableDataAccessObjectImpl.java 184871 2016-03-31 13:34:34Z devuser $");

  private static final LogHelper oLog = new LogHelper(VirtualTableDataAccessObjectImpl.class);
  private static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

  final RuleContainerFactory                  mFactory;
  final VirtualTableConfig                    mConfig;
  final VirtualTableDbTableLocator            mDbTableLocator;
  /**
   * Supplies class-specific query templates for reload and change loads, and is also handed to the
   * initial loader factory.
   */
  private RuleSpecificQueryFactory            ruleSpecificQueryFactory;

  /**
   * Construct an instance of the DAO.
   * @param aConfig Configuration for the accessor
   * @param aDbTableLocator Locator for virtual table DB tables
   */
  public VirtualTableDataAccessObjectImpl(VirtualTableConfig aConfig, VirtualTableDbTableLocator aDbTableLocator, RuleContainerFactory aFactory, RuleSpecificQueryFactory aRuleSpecificQueryFactory) {
    mFactory = aFactory;
    mConfig = aConfig;
    mDbTableLocator = aDbTableLocator;
    ruleSpecificQueryFactory = aRuleSpecificQueryFactory;
  }

  @Override
  public Collection<VirtualTableCandidate> loadTable(IPRThread aThread) throws DatabaseException {
    // The loader factory is bound to this thread, so a fresh one is built on each call.
    VirtualTableQueryInitialLoaderFactory loadQueryFactory = new VirtualTableQueryInitialLoaderFactory(aThread, mFactory, mConfig, mDbTableLocator, ruleSpecificQueryFactory);

    List<VirtualTableCandidate> allCandidates = new ArrayList<>();
    Set<String> classesWithLoadQueryCustomized = mConfig.getCustomQueryLoaderSet();

    for (String classLoadType : classesWithLoadQueryCustomized) {
      // Two separate query objects are built for each class, one for the first pass and one for a
      // possible checksum reload; with two customized classes, for example, there are three loader
      // runs and six query objects.
      allCandidates.addAll(loadTablesByQueryLoader(aThread, loadQueryFactory.createInstance(classLoadType), loadQueryFactory.createInstance(classLoadType)));
    }
    // The generic load (null class) runs last and its candidates are appended; results of all runs
    // are concatenated in one list without removing duplicates.
    allCandidates.addAll(loadTablesByQueryLoader(aThread, loadQueryFactory.createInstance(null), loadQueryFactory.createInstance(null)));
    return allCandidates;

  }


  public Collection<VirtualTableCandidate> loadTablesByQueryLoader(IPRThread aThread, AbstractVirtualTableCacheQuery<Collection<VirtualTableCandidate>> aMainLoader, AbstractVirtualTableCacheQuery<Collection<VirtualTableCandidate>> aChecksumReloader) throws DatabaseException {
    ChecksumBatchDriver fixer = new ChecksumBatchDriver(mConfig, mDbTableLocator);
    // The fixer must be registered before the query runs so it sees every row the first pass
    // reads.
    aMainLoader.addListener(fixer);
    Collection<VirtualTableCandidate> candidates = aMainLoader.query(aThread);
    if (fixer.hasMissingChecksums()) {
      oLog.infoForced("Invalid checksums detected in rule tables");
      // Checksums are repaired in the database first, then the whole set is queried again with the
      // second loader and the first pass's candidates are discarded.
      fixer.fixChecksums(aThread);

      oLog.infoForced("Reloading VTable with correct checksums");
      candidates = aChecksumReloader.query(aThread);
    }
    return candidates;
  }

  @Override
  public Collection<VirtualTableCandidate> reloadForInsId(IPRThread aThread, VirtualRuleKey aKey, String aInsId, boolean aForceAssembly, boolean aCrossTenant) throws DatabaseException {
    // The cross-tenant flag chooses both the template and the query's scope; aForceAssembly is
    // passed only to the candidate mapper.
    RuleSpecificQueryTemplate queryFactory = getQueryFactory(aKey.getObjClass(), aCrossTenant);
    ReloadInsIdQuery<Collection<VirtualTableCandidate>>
    reloader = new ReloadInsIdQuery<Collection<VirtualTableCandidate>>(mConfig, mDbTableLocator,
                                                                       PRModulesProvider.get().getExecutionEngine().getCacheDataToCandidateMapper(aThread, mConfig, aForceAssembly),
                                                                       aKey.getObjClass(),
                                                                       aInsId, aCrossTenant, queryFactory);
    return reloader.query(aThread);
  }

  @Override
public <T> T runCustomQuery(IPRThread aThread, String aObjClass, boolean aCrossTenant, ParameterPage params, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, CustomQueryFactory customQueryFactory) throws DatabaseException {
		// The template comes from the caller's factory rather than from the stored rule-specific
		// one.
		RuleSpecificQueryTemplate queryFactory = customQueryFactory
				.getQuery(mConfig, mDbTableLocator);
    CustomQuery<T> customQuery = new CustomQuery<T>(mConfig, mDbTableLocator, aCollector, queryFactory, params, aCrossTenant);
    // Rows flow into the collector while the query runs; the query's own return value is ignored
    // and the result is read from the collector afterwards, so collect must follow query.
    customQuery.query(aThread);
    return aCollector.collect();
  }

  @Override
  public Collection<VirtualTableCandidate> loadChangesForHandle(IPRThread aThread, VirtualRuleKey aKey, String aHandle) throws DatabaseException {
    // Change loads are always cross-tenant and never force assembly; the template is chosen by
    // class name while the query itself takes the class definition.
    RuleSpecificQueryTemplate queryFactory = getQueryFactory(aKey.getObjClass(),true);
    OnChangeQuery<Collection<VirtualTableCandidate>>
    loader = new OnChangeQuery<Collection<VirtualTableCandidate>>(mConfig, mDbTableLocator,
                                                                  PRModulesProvider.get().getExecutionEngine().getCacheDataToCandidateMapper(aThread, mConfig, false),
                                                                  aKey.getObjClassDefinition(), aHandle, queryFactory);
    return loader.query(aThread);
  }

/**
 * Resolves the concrete template for a class name and tenant scope from the injected factory,
 * using this object's config and locator.
 */
protected RuleSpecificQueryTemplate getQueryFactory(String objClass, boolean aCrossTenant) {
		return ruleSpecificQueryFactory.getConcreteQuery(objClass, aCrossTenant, mConfig, mDbTableLocator);
}

}
