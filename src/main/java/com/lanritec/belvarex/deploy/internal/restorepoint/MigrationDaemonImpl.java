/*
 * While a zero downtime upgrade is underway, this daemon repeatedly refreshes the latest migration
 * point and migrates changes against it. initialize reads the run interval and migration point
 * from a data model and enables the daemon only when shouldEnableMigration holds.
 * getExecutionMethod exposes performMigration as the method to run. performMigration sets up an
 * executable context and hands off to performMigrationInner, which refreshes and migrates under a
 * named database lock; the migrationPoint field carries the point from one run to the next. When
 * the upgrade completes or the point disappears, the daemon stops processing and interrupts
 * itself.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.restorepoint.MigrationDaemon;
import com.lanritec.belvarex.deploy.internal.lock.DatabaseLock;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;
import com.lanritec.belvarex.session.external.async.AbstractDaemon;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * This daemon performs the iterative migration of data from old rule schema to new rule schema during a zero downtime upgrade.
 * It is only enabled when the latest migration point names an accessible schema different from the current rules schema.
 *
 * performMigrationInner: this contains the main refresh and migrate behavior, run under a database lock
 */
public class MigrationDaemonImpl extends AbstractDaemon implements MigrationDaemon {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(MigrationDaemonImpl.class);
  private static final String DAEMON_NAME = MigrationDaemonImpl.class.getSimpleName();
  private static final String DAEMON_CLIENT_ID = DAEMON_NAME;
  private static final String LOCK_STRING = DAEMON_NAME + "Lock";
  /**
   * Shared instance, created on the first getInstance call; volatile so other threads see the
   * assigned reference.
   */
  private static volatile MigrationDaemonImpl gMigrationDaemon;

  /**
   * Loaded in initialize and replaced after each successful refresh. It is set to null once the
   * point is gone, so the cleanup in the finally block has nothing to delete.
   */
  private MigrationPoint migrationPoint = null;
  /**
   * Seconds between runs. It stays 120 until initialize reads the model's value. It is also passed
   * to the database lock after multiplying by 1000, so 120 becomes 120000.
   */
  private int mExecutionInterval = 120;

  /**
   * Resolved once when the class loads, naming performMigration; getExecutionMethod returns it.
   */
  private static final Method gMigrate = PREngineProvider.getSession().getRunnableMethod(MigrationDaemonImpl.class, "performMigration");

  public static final MigrationDaemonImpl getInstance() {
    if (gMigrationDaemon == null) {
      gMigrationDaemon = new MigrationDaemonImpl();
    }
    return gMigrationDaemon;

  }

  boolean isEnabled() {
    return mEnabled;
  }

  @Override
  public String getDaemonName() {
    return DAEMON_NAME;
  }

  /**
   * Builds a new model on each call, bound to the database of the node's current thread, so
   * callers never share a model instance.
   */
  protected MigrationDaemonDataModel getModel() {
    return new MigrationDaemonDataModelImpl((EngineDatabase) mNode.getThread().getDatabase());
  }

  @Override
  protected void initialize() {
    try {
      MigrationDaemonDataModel model = getModel();
      mExecutionInterval = model.getExecutionInterval();

      Optional<MigrationPoint> possibleMigrationPoint = model.getLatestMigrationPoint();
      if (possibleMigrationPoint.isPresent()) {
        migrationPoint = possibleMigrationPoint.get();
        // Enabled only when a point exists and every check in shouldEnableMigration passes; with
        // no point the daemon stays off.
        mEnabled = shouldEnableMigration(migrationPoint, model.getCurrentRulesSchema());
      } else {
        mEnabled = false;
      }
      if (mEnabled) {
        oLog.infoForced("Migration Daemon initialized with the following options: ");
        oLog.infoForced("\tmigration point: " + this.migrationPoint);
        oLog.infoForced("\tinterval: " + this.mExecutionInterval + "(s)");
      } else {
        oLog.infoForced("Migration Daemon disabled.");
      }
    } catch (DatabaseException ex) {
      // A database failure is only logged. mEnabled keeps its prior value, and mExecutionInterval
      // may already hold the model's value.
      oLog.error("Failed to start migration daemon.", ex);
    }
  }

  /**
   * The four conditions are checked in order and stop at the first false one. A null or empty
   * schema disables migration before the accessibility check runs. A schema of "RULES_OLD" against
   * a current schema of "rules_old" counts as equal, which also disables it.
   */
  boolean shouldEnableMigration(MigrationPoint migrationPoint, String currentRulesSchema) throws DatabaseException {
    MigrationDaemonDataModel model = getModel();
    return model.isZeroDowntimeUpgradeInProgress(mNode)
           && !Strings.isNullOrEmpty(migrationPoint.getSchema())
           && !migrationPoint.getSchema().equalsIgnoreCase(currentRulesSchema)
           && model.isSchemaAccessible(migrationPoint.getSchema());
  }

  @Override
  protected long getExecutionInterval() {
    return mExecutionInterval;
  }

  @Override
  protected String getPPRAClientID() {
    return DAEMON_CLIENT_ID;
  }

  @Override
  protected AsyncResource getPPRAResourceName() {
    return AsyncResource.MIGRATION_DAEMON;
  }

  @Override
  protected Method getExecutionMethod() {
    return gMigrate;
  }

  @Override
  public void performMigration(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
    PRThread thread = ThreadContainer.get();
    // Marks the requestor authenticated before getting the initial executable. The finally block
    // pops that context even if migration throws.
    aRequestor.getAuthentication().setUserAuthenticated(true);
    IExecutable context = PREngineProvider.getSession().getInitialExecutable((IPRThread) thread);
    try {
      performMigrationInner((EngineDatabase) thread.getDatabase());
    } finally {
      context.pop();
    }
  }

  void performMigrationInner(EngineDatabase db) {
    oLog.info("Performing instance migration.");
    final MigrationDaemonDataModel model = getModel();
    // AtomicBoolean lets the lambda below change the flag while the local stays effectively final.
    final AtomicBoolean shouldShutdown = new AtomicBoolean(model.isZeroDowntimeUpgradeComplete(mNode));
    // If the upgrade already finished, processing stops, but the locked block still runs once so
    // the point can be deleted.
    if (shouldShutdown.get()) {
      stopDaemonProcessing();
    }
    DatabaseLock.withDatabaseLock(db, LOCK_STRING, true, getExecutionInterval() * 1000, () -> {
      try {
        // Empty result means the migration point no longer exists, which is the signal to shut
        // down.
        Optional<MigrationPoint> possibleMigrationPoint = model.refreshMigrationPoint(migrationPoint);
        // Validate we have a valid, refreshed, migration point to work against.
        if (possibleMigrationPoint.isPresent()) {
          // Migrate changes!
          migrationPoint = possibleMigrationPoint.get();
          model.migrateChanges(migrationPoint);
        } else {
          oLog.infoForced("Can safely shutdown as migration-point is no longer present.");
          migrationPoint = null;
          shouldShutdown.set(true);
        }
      } catch (PRException e) {
        // A PRException is only logged; the shutdown flag is left unchanged, so a later run can
        // try again.
        oLog.error("Problems encountered performing instance migration.", e);
      } finally {
        // If we require a shutdown, be sure to cleanup after ourselves.
        if (shouldShutdown.get() && migrationPoint != null) {
          // Only reached when shutdown is requested and a point is still held. This happens when
          // the upgrade-complete check was true at the start.
          oLog.infoForced("Removing migration-point and preparing for shutdown.");
          model.deleteMigrationPoint(migrationPoint);
          stopDaemonProcessing();
        }
      }
    });
    if (shouldShutdown.get()) {
      // Runs after the lock is released; stops processing again and interrupts this daemon.
      oLog.infoForced("Instance migration has completed.");
      stopDaemonProcessing();
      interrupt();
    }
  }
}
