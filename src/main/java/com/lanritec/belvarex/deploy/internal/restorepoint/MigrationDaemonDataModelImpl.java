/*
 * Stores and queries migration points, each a schema name paired with a timestamp, through the
 * engine database, and migrates the instances that changed since a given point. migrateChanges
 * collects the changed instances into an inventory and imports them through a
 * DeletingArchiveImporter fed by a history-point loader. It then saves the point again with the
 * inventory's latest instance timestamp. The open, save and delete calls send a
 * Data-MigrationPoint page built by transformMigrationPointToPage, and records read back are
 * turned into points by transformClipboardPageToMigrationPoint. The run interval comes from the
 * Settings given at construction, and upgrade state is read from the node passed in.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.MigrationPageKeeperDataModelImpl;
import com.lanritec.belvarex.deploy.internal.archive.MigrationPointArchive;
import com.lanritec.belvarex.deploy.internal.archive.importer.ArchiveImporter;
import com.lanritec.belvarex.deploy.internal.archive.importer.DeletingArchiveImporter;
import com.lanritec.belvarex.deploy.internal.archive.importer.HistoryPointImporterDataModelImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.MigrationPointSynchronizer;
import com.lanritec.belvarex.deploy.internal.inventory.MigrationPointInventory;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.deploy.internal.loaders.LoaderFactory;
import com.lanritec.belvarex.deploy.internal.util.IImportRuleOptions;
import com.lanritec.belvarex.deploy.internal.util.ImportRuleOptionsImpl;
import com.lanritec.belvarex.deploy.internal.util.MigrationCollectorDataModelImpl;
import com.lanritec.belvarex.deploy.internal.util.MoveLogFactory;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Date;
import java.util.Optional;

/**
 * Database-backed implementation of the migration daemon model, reading its interval from engine
 * settings.
 */
public class MigrationDaemonDataModelImpl implements MigrationDaemonDataModel {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Label given to the history move log that migrateChanges attaches to its loader.
	 */
	private static final String MOVE_LOG_LABEL = "Migration";
	private static final LogHelper oLog = new LogHelper(MigrationDaemonDataModelImpl.class);
	
	/**
	 * Every query and write goes through this database; migrateChanges also hands it to the
	 * collector, loader, importer and page keeper models it builds.
	 */
	private final EngineDatabase db;
	private final Settings settings;
	
	/**
	 * Takes its settings from the running engine; the package-private constructor below lets a
	 * caller supply the Settings directly.
	 */
	public MigrationDaemonDataModelImpl(EngineDatabase db) {
		this(db, PREngineProvider.getExec().getSettings());
	}
	
	MigrationDaemonDataModelImpl(EngineDatabase db, Settings settings) {
		this.db = db;
		this.settings = settings;
	}

	@Override
	public String getCurrentRulesSchema() throws DatabaseException {
		// Finds the table behind the Rule- class definition and returns the name of the schema it
		// lives in.
		return ((EngineDatabaseTable)db.getClassDef("Rule-").getTable()).getSchemaNameForTable(false);
	}
	
	@Override
	public boolean isSchemaAccessible(String schema) throws DatabaseException {
		// Schema names are compared ignoring case, so "RULES" and "rules" count as the same
		// schema.
		for(String accessibleSchema: db.getDBSchemas("BelvaRex")) {
			if(accessibleSchema.equalsIgnoreCase(schema)) {
				return true;
			}
		}
		
		// Reached when no listed schema matches, which includes an empty list.
		return false;
	}
	
	@Override
	public boolean isZeroDowntimeUpgradeInProgress(IPRNode node) {
		// Both flags must hold: a node marked zero-downtime while the cluster is not upgrading
		// reports false.
		return node.isClusterUpgrading() && node.isZeroDowntimeUpgrade();
	}
	
	@Override
	public boolean isZeroDowntimeUpgradeComplete(IPRNode node) {
		// Complete means only "not in progress": a cluster that is not upgrading at all also
		// reports complete.
		return !isZeroDowntimeUpgradeInProgress(node);
	}

	@Override
	public int getExecutionInterval() {
		// Defaults to 120 seconds when the setting is absent.
		return settings.getAsInt("migrationDaemon/interval", 120);
	}
	
	@Override
	public void migrateChanges(MigrationPoint migrationPoint) throws PRException {
		// The collector searches for instances changed in the point's schema since its timestamp;
		// its inventory is cast so that getLatestInstanceTimestamp is available below.
		MigrationCollectorDataModelImpl migrationCollectorDataModel = new MigrationCollectorDataModelImpl(db);
		HistoryPointCollector migrationCollector = HistoryPointCollectorFactory.getMigrationPointCollector(migrationCollectorDataModel, migrationPoint);
		MigrationPointInventory migrationInventory = (MigrationPointInventory) migrationCollector.getInventory();
		
		oLog.infoForced("Migrating " + migrationInventory.size() + " instances from schema " + migrationPoint.getSchema() 
			+ " created since " + migrationPoint.getTimestamp() + ".");
		
		// With no changes the migration point is left as it is, so the next run searches from the
		// same timestamp.
		if(!migrationInventory.isEmpty()) {
			IImportRuleOptions options = new ImportRuleOptionsImpl();
			// False means restore points and history are still saved while these changes are
			// imported.
			options.setSkipRestorePointAndHistorySaving(false);
			
			ArchiveLoader loader = LoaderFactory.getHistoryPointLoader(options, db, migrationPoint);
			// The move log is labelled with MOVE_LOG_LABEL; its second argument is passed as null.
			loader.setMoveLog(MoveLogFactory.getHistoryMoveLog(MOVE_LOG_LABEL, null));
			
			// The importer combines a MigrationPointSynchronizer, the loader and an importer data
			// model bound to the same migration point.
			ArchiveImporter importer = new DeletingArchiveImporter(new MigrationPointSynchronizer(),
					loader, new HistoryPointImporterDataModelImpl(db, migrationPoint));
			
			MigrationPageKeeper migrationPageKeeper = new MigrationPageKeeper(new MigrationPageKeeperDataModelImpl(db));
			
			// Wraps the collected inventory and the point as the archive to import, with the page
			// keeper passed along.
			MigrationPointArchive restoreArchive = new MigrationPointArchive(migrationPageKeeper
				, migrationInventory, migrationPoint);
			
			importer.importArchive(restoreArchive);
			// The point moves forward only after the import returns without throwing, to the
			// newest migrated instance's timestamp; a failed import leaves it unchanged so the
			// changes are retried.
			updateMigrationPoint(migrationPoint, migrationInventory.getLatestInstanceTimestamp());
		}
	}
	
	@Override
	public Optional<MigrationPoint> getLatestMigrationPoint() {
		// Builds a list query for Data-MigrationPoint records; db.list fills pxResults on this
		// same page.
		ClipboardPage resultPage = ClipboardPageFactory.acquire();
		resultPage.putString("pxObjClass", "Code-Pega-List");
		resultPage.putString("pyObjClass", "Data-MigrationPoint");
		// Returns only the newest point, by descending pxMigrationTimeStamp with a single record.
		resultPage.putString("pyMaxRecords", "1");
		
		ClipboardProperty orderByProperty = resultPage.getProperty("pyOrderBy");
		// Adds one order-by entry to pyOrderBy so that, together with pyMaxRecords of 1, the
		// single result returned is the point with the newest pxMigrationTimeStamp.
		ClipboardPage orderByPage = ClipboardPageFactory.acquire();
		orderByPage.putString("pxObjClass", "Embed-OrderBy");
		orderByPage.putString("pyColumnName", "pxMigrationTimeStamp");
		orderByPage.putString("pyDirection", "descending");
		orderByProperty.add(orderByPage);
		
		try {
			db.list(resultPage, true);
			ClipboardProperty resultProp = resultPage.getIfPresent("pxResults");	
			
			// Any database failure is logged and reported as empty, the same as having no
			// migration point.
			if(!resultProp.isEmpty()) {
				// Only the first result page is read, since at most one record was requested.
				ClipboardPage migrationPointPage = resultProp.iterator().next().getPageValue();
				
				return Optional.of(transformClipboardPageToMigrationPoint(migrationPointPage));
			}
		} catch (DatabaseException ex) {
			oLog.error("Failed to retrieve latest migration point.", ex);
		}
		
		return Optional.empty();
	}
	
	@Override
	public Optional<MigrationPoint> refreshMigrationPoint(MigrationPoint migrationPoint) {
		try {
			// Opens the stored record described by a page built from the point's schema and
			// timestamp; a null page or a DatabaseException both yield an empty result.
			ClipboardPage migrationPointPage = db.open(transformMigrationPointToPage(migrationPoint), false);
			
			if(migrationPointPage != null) {
				return Optional.of(transformClipboardPageToMigrationPoint(migrationPointPage));
			}
		} catch (DatabaseException ex) {
			oLog.error("Failed to refresh migration point '" + migrationPoint + "'.", ex);
		}
		
		return Optional.empty();
	}

	@Override
	public void updateMigrationPoint(MigrationPoint migrationPoint, Date timestamp) throws DatabaseException {
		// Saves a copy carrying the new timestamp; the MigrationPoint passed in is not changed.
		db.save(transformMigrationPointToPage(migrationPoint.cloneWithTimestamp(timestamp)));
	}
	
	@Override
	public void deleteMigrationPoint(MigrationPoint migrationPoint) throws DatabaseException {
		// The page sent holds the class, schema and timestamp taken from the given point.
		db.delete(transformMigrationPointToPage(migrationPoint), false);
	}
	
	@VisibleForTesting
	ClipboardPage transformMigrationPointToPage(MigrationPoint mp) {
		ClipboardPage migrationPointPage = ClipboardPageFactory.acquire();
		migrationPointPage.putString("pxObjClass", "Data-MigrationPoint");
		migrationPointPage.putString("pxSchemaName", mp.getSchema());
		migrationPointPage.getProperty("pxMigrationTimeStamp").setValue(mp.getTimestamp());
		
		return migrationPointPage;
	}
	
	@VisibleForTesting
	MigrationPoint transformClipboardPageToMigrationPoint(ClipboardPage page) {
		// Reverses transformMigrationPointToPage, reading the timestamp as a Date and the schema
		// as a string.
		return new MigrationPoint(page.getDate("pxMigrationTimeStamp"), page.getString("pxSchemaName"));
	}
}
