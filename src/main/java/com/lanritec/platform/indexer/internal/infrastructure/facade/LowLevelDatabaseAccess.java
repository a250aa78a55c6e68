/*
 * Wraps a PRThread's database and a PRDataProviderForModules to give the indexer list
 * specifications, cursor-based listing, opens by key, table metadata lookups and native SQL. Both
 * constructors read the EngineDatabase from the thread once, so an instance stays bound to the
 * thread it was built with. AccessProvider builds a fresh instance on each get() from whatever
 * thread its supplier returns at that moment. Listing calls getBasicListSpec, then
 * createIteratingPackager, and the caller closes the returned packager.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

public class LowLevelDatabaseAccess {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRDataProviderForModules dataProvider;
  private final EngineDatabase db;
  private final PRThread thread;

  public LowLevelDatabaseAccess(PRDataProviderForModules dataProvider, PRThread prThread) {
    this.dataProvider = Objects.requireNonNull(dataProvider);
    this.thread = Objects.requireNonNull(prThread);
    // The database is cast to EngineDatabase here, so a database of any other type fails at
    // construction with ClassCastException.
    this.db = (EngineDatabase) thread.getDatabase();
  }

  public LowLevelDatabaseAccess(PRDataProviderForModules dataProvider, PRThreadFacade threadFacade) {
    this.dataProvider = Objects.requireNonNull(dataProvider);
    // A null facade throws NullPointerException from this getThread call; the database comes from
    // getThread again on the next line.
    this.thread = threadFacade.getThread();
    this.db = (EngineDatabase) threadFacade.getThread().getDatabase();
  }

  public EngineClassDefinition.I getClassDef(String className) {
    return dataProvider.getClass(className);
  }

  public BasicListSpecification getBasicListSpec(String className) throws DatabaseException {
    // The specification is created against this instance's db, which createIteratingPackager later
    // lists with.
    return dataProvider.ctorBasicListSpecification(className, null, false, false, db);
  }

  /**
   * Gets a package that can be used to iterate instances with a cursor instead of loading them all
   * into memory. Typically the {@link com.lanritec.belvarex.priv.database.ResultPageIterator} of this
   * packager is used to fetch data with.
   *
   * @return an iteratable packager. The caller is responsible for disposing the packager.
   */
  public ResultIteratorResultPackager createIteratingPackager(BasicListSpecification spec)
      throws DatabaseException {
    // The packager comes from the spec and is filled by db.list;
    // DataModelFacadeImpl.getClipboardPages reads its iterator and closes it.
    ResultIteratorResultPackager packager = spec.getResultIteratorPackager();
    db.list(spec, packager);
    return packager;
  }

  public ClipboardPage openById(String pzInsKey) throws DatabaseException {
    return this.getEngineDb().open(pzInsKey, false);
  }

  public EngineDatabase getEngineDb() {
    return db;
  }

  public INativeSQLBuilder getNativeSQLBuilder() {
    return dataProvider.getNativeSQLBuilder();
  }

  public boolean hasColumn(EngineClassDefinition.I classDefinition, String propertyName) throws DatabaseException {
    // The result is true when the table information for the class's table has a column with that
    // name; each call fetches the table information again.
    return fetchTableInformation(classDefinition).getColumn(propertyName) != null;
  }

  public boolean isExternalClass(EngineClassDefinition.I classDefinition) throws DatabaseException {
    return fetchTableInformation(classDefinition).isExternal();
  }

  public boolean isMultiTenantEnvironment() {
    // The requestor's node must be a PegaNode, or this cast throws ClassCastException.
    return ((PegaNode) thread.getRequestor().getNode()).isMultiTenantEnvironment();
  }

  public TableInformation fetchTableInformation(EngineClassDefinition.I classDefinition) throws DatabaseException {
    Objects.requireNonNull(classDefinition);
    EngineDatabaseTable tableName = classDefinition.getTable();
    DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
    // The table map is keyed by the class's table and consulted with this instance's db.
    return dataProvider.getTableMap().get(tableKey, this.db);
  }

  public ClipboardPage executeNativeSQL(String pageName, INativeSQLBuilder builder) {
    // The SQL runs on the thread this instance was built with.
    return dataProvider.executeNativeSQL(pageName, builder, thread);
  }

  public static class AccessProvider implements Provider<LowLevelDatabaseAccess> {

    private final PRDataProviderForModules dataProvider;
    private final Supplier<PRThread> threadSupplier;

    @Inject
    public AccessProvider(PRDataProviderForModules dataProvider) {
      // Production wiring reads the current thread from ThreadContainer on every get().
      this(dataProvider, ThreadContainer::get);
    }

    @VisibleForTesting
    AccessProvider(PRDataProviderForModules dataProvider, Supplier<PRThread> threadSupplier) {
      this.dataProvider = Objects.requireNonNull(dataProvider);
      this.threadSupplier = Objects.requireNonNull(threadSupplier);
    }

    @Override
    public LowLevelDatabaseAccess get() {
      return new LowLevelDatabaseAccess(dataProvider, threadSupplier.get());
    }
  }

}
