/*
 * Reads and writes the Data-Admin-Product record for the running product version and reports
 * whether the cluster is upgrading. The thread facade, version and high-availability utilities all
 * come from suppliers that are checked non-null at construction and resolved on every call, so
 * each call uses the state of the calling thread at that moment. Database errors are rethrown as
 * the unchecked DatabaseIndexingException. ProductVersionGenerator builds the version key value
 * from build information.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.infrastructure.facade.SystemFacade;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.DataAdminProductFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.FacadeToolset;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The default implementation.
 */

public class DataAdminProductFacadeImpl implements DataAdminProductFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Caller name handed to checkPageInstance, here "DataAdminProductFacade.writePage".
   */
  private static final String WRITE_CALLER = DataAdminProductFacade.class.getSimpleName() + ".writePage";

  private final Supplier<PRThreadFacade> prThreadFacadeSupplier;
  private final SystemFacade systemFacade;
  private final Supplier<String> productVersionSupplier;
  private final Supplier<IPegaHighAvailabilityUtils> highAvailabilityUtilsSupplier;

  /**
   * Constructor used by dependency injection to create the instance.
   *
   * @param systemFacade the internal system facade
   */
  @Inject
  public DataAdminProductFacadeImpl(SystemFacade systemFacade) {
    // Injection defaults: a new PRThreadFacadeImpl around the current thread on each get, a new
    // generator each time the version is needed, and utilities from the current session.
    this(
        () -> new PRThreadFacadeImpl(ThreadContainer.get()),
        systemFacade,
        () -> (new ProductVersionGenerator()).compute(),
        () -> PREngineProvider.getSession().getHighAvailabilityUtils()
    );
  }

  /**
   * Constructor for testing.
   *
   * @param prThreadFacadeSupplier {@link PRThreadFacade} supplier
   * @param systemFacade the internal system facade
   * @param productVersionSupplier product version supplier
   * @param highAvailabilityUtilsSupplier {@link IPegaHighAvailabilityUtils} supplier
   */
  @VisibleForTesting
  DataAdminProductFacadeImpl(Supplier<PRThreadFacade> prThreadFacadeSupplier,
      SystemFacade systemFacade,
      Supplier<String> productVersionSupplier,
      Supplier<IPegaHighAvailabilityUtils> highAvailabilityUtilsSupplier) {
    this.prThreadFacadeSupplier = Objects.requireNonNull(prThreadFacadeSupplier);
    // Unlike the three suppliers, systemFacade is not null-checked here.
    this.systemFacade = systemFacade;
    this.productVersionSupplier = Objects.requireNonNull(productVersionSupplier);
    this.highAvailabilityUtilsSupplier = Objects.requireNonNull(highAvailabilityUtilsSupplier);
  }

  @Override
  public ClipboardPage fetchCurrentDataAdminProductInstance() {
    // The version is recomputed on every call; the keys select Data-Admin-Product with a fixed
    // product name and that version.
    final String sVersion = this.productVersionSupplier.get();

    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Admin-Product");
    keys.putString("pxProductName", "BelvaRex Process Commander");
    keys.putString("pxProductVersion", sVersion);

    try {
      // Whatever openByKeys returns, including an empty lookup result, is passed back without a
      // null check.
      return this.prThreadFacadeSupplier.get().openByKeys(keys);
    } catch (DatabaseException exception) {
      throw new DatabaseIndexingException(
          "Unable to find the instance of Data-Admin-Product class due to database error.", exception
      );
    }
  }

  @Override
  public void writePage(ClipboardPage page) {
    PRThreadFacade prThread = this.prThreadFacadeSupplier.get();
    // Audit stamps and pySystemName, set to this thread's node ID, are applied before
    // checkPageInstance, so the page carries them whether or not the save happens.
    this.systemFacade.populateChangeInformation(page);
    page.putString("pySystemName", prThread.getNodeId());

    try {
      // A DatabaseException from either the class check or the save is wrapped; other exceptions
      // propagate unchanged.
      FacadeToolset.checkPageInstance(page, "Data-Admin-Product", WRITE_CALLER);
      prThread.savePage(page);
    } catch (DatabaseException exception) {
      throw new DatabaseIndexingException(
          "Unable to write a Data-Admin-Product instance due to a database error.", exception
      );
    }
  }

  @Override
  public boolean isClusterUpgrading() {
    // The utilities are fetched on each call, so the answer reflects the session at that moment.
    return this.highAvailabilityUtilsSupplier.get().isClusterUpgrading();
  }

  /**
   * Calculates product version string of Data-Admin-Product instance.
   */
  static class ProductVersionGenerator {

    private final Supplier<String> displayVersionSupplier;
    private final Supplier<String> labelSupplier;

    /**
     * Creates {@link ProductVersionGenerator}.
     */
    ProductVersionGenerator() {
      // Defaults read the display version and build label from BuildInfo at compute time.
      this(BuildInfo::getDisplayVersion, BuildInfo::getLabel);
    }

    /**
     * Creates {@link ProductVersionGenerator}.
     *
     * @param displayVersionSupplier {@link String} supplier
     * @param labelSupplier {@link String} supplier
     */
    ProductVersionGenerator(Supplier<String> displayVersionSupplier, Supplier<String> labelSupplier) {
      this.displayVersionSupplier = displayVersionSupplier;
      this.labelSupplier = labelSupplier;
    }

    /**
     * Prepares product version.
     *
     * @return product version.
     */
    String compute() {
      String displayVersion = this.displayVersionSupplier.get();
      String buildLabel = this.labelSupplier.get();
      // The label is added with one leading space only if it has non-whitespace characters, and it
      // is appended untrimmed; for example "8.7" with label "SP1" gives "8.7 SP1", and with label
      // "  " gives "8.7"; a null label throws NullPointerException.
      String label = (buildLabel.trim().length() > 0) ? (" " + buildLabel) : "";

      return displayVersion + label;
    }

  }
}
