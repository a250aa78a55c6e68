/*
 * Reads, saves and deletes System-BI-PublishedDataModel instances for the indexer through the
 * current PRThread's database. Reads build a list specification through LowLevelDatabaseAccess,
 * narrow it with an InstanceSelector, and drain a cursor-backed iterator into an immutable list.
 * Writes and deletes first check the page's class with FacadeToolset. A DatabaseException becomes
 * DatabaseIndexingException on reads and IndexerInfrastructureException on writes and deletes.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.infrastructure.error.exception.IndexerInfrastructureException;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

public class DataModelFacadeImpl implements DataModelFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String MODEL_EXCEPTION_MESSAGE = "Failed to read data model for the indexer.";
  private static final String WRITE_CALLER = DataModelFacade.class.getSimpleName() + ".writeModelPage";
  private static final String DELETE_CALLER = DataModelFacade.class.getSimpleName() + ".deleteModelPage";

  private final PRDataProviderForModules dataProvider;
  private final Supplier<PRThread> threadSupplier;

  @Inject
  public DataModelFacadeImpl(PRDataProviderForModules dataProvider) {
    // ThreadContainer::get is evaluated on each use of the supplier, so the thread is resolved per
    // operation, not at construction.
    this(dataProvider, ThreadContainer::get);
  }

  public DataModelFacadeImpl(PRDataProviderForModules dataProvider, Supplier<PRThread> threadSupplier) {
    this.dataProvider = Objects.requireNonNull(dataProvider);
    this.threadSupplier = Objects.requireNonNull(threadSupplier);
  }

  @Override
  public List<ClipboardPage> fetchAllModelPages() {
    // With ALL, InstanceSelector adds no IN condition, so the empty element list leaves every
    // instance selected.
    return fetchModelPages(ImmutableList.of(), DataModelFilterType.ALL);
  }

  @Override
  public List<ClipboardPage> fetchModelPages(List<String> elements, DataModelFilterType type) {
    try {
      // A new access object per call binds the query to the thread that is current at call time.
      final LowLevelDatabaseAccess access = new LowLevelDatabaseAccess(dataProvider, threadSupplier.get());
      final BasicListSpecification spec = access.getBasicListSpec("System-BI-PublishedDataModel");
      spec.disableTenantQualifier();
      InstanceSelector.filter(type, elements)
          .populateListSpecification(spec);
      spec.setListEntireClassGroup(false);
      return getClipboardPages(access.createIteratingPackager((spec)));
    } catch (DatabaseException exception) {
      throw new DatabaseIndexingException(MODEL_EXCEPTION_MESSAGE, exception);
    }
  }

  /**
   * The packager is closed in finally whether iteration finishes or throws. Pages are returned
   * only after that close, and a null from the iterator makes the Guava builder throw
   * NullPointerException.
   */
  private List<ClipboardPage> getClipboardPages(ResultIteratorResultPackager iteratorResultPackager) throws DatabaseException {
    ImmutableList.Builder<ClipboardPage> builder = ImmutableList.builder();
    try {
      final ResultPageIterator resultIter = iteratorResultPackager.getResultIter();
      while (resultIter.hasNext()) {
        builder.add((ClipboardPage) resultIter.next());
      }
    } finally {
      iteratorResultPackager.close();
    }
    return builder.build();
  }

  @Override
  public void writeModelPage(ClipboardPage page) {
    try {
      // Both checks run before any database call, so a page of the wrong class or an unwriteable
      // page never reaches save.
      FacadeToolset.checkPageInstance(page, "System-BI-PublishedDataModel", WRITE_CALLER);
      FacadeToolset.checkWriteablePageInstance(page, WRITE_CALLER);
      threadSupplier.get().getDatabase().save(page, false, false);
    } catch (DatabaseException exception) {
      throw asInfrastructureException(page, exception);
    }
  }

  @Override
  public void deleteModelPage(ClipboardPage page) {
    try {
      FacadeToolset.checkPageInstance(page, "System-BI-PublishedDataModel", DELETE_CALLER);
      // Deletes get only the class check; the writeable check used by writeModelPage is not
      // applied here.
      threadSupplier.get().getDatabase().delete(page, false);
    } catch (DatabaseException exception) {
      throw asInfrastructureException(page, exception);
    }
  }

  /**
   * The message is built from three page properties. For example, storage X, app A and version 01
   * yield "...for storage 'X': 'A:01' due to a database error."
   */
  private IndexerInfrastructureException asInfrastructureException(
      ClipboardPage page, Exception sourceException) {
    final String storage = page.getString("pyModelType");
    final String applicationName = page.getString("pyAppName");
    final String applicationVersion = page.getString("pyAppVersion");
    return new IndexerInfrastructureException(
        "Unable to write the following data model for storage '"
            + storage
            + "': '"
            + applicationName
            + ":"
            + applicationVersion
            + "' due to a database error.",
        sourceException
    );
  }

}
