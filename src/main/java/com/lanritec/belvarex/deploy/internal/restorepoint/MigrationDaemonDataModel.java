package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Date;
import java.util.Optional;

/**
 * Provides the integrated data model used by the migration daemon.
 * 
 */
public interface MigrationDaemonDataModel {

	/**
	 * Operations the migration daemon relies on to find, apply and advance migration points
	 * between rule schemas.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2019  " + "Pegasystems Inc.";

	public static final String VERSION = "$Id:$";
	
	/**
	 * Gets the current schema of rules.
	 */
	public String getCurrentRulesSchema() throws DatabaseException;
	
	/**
	 * Determines if the current user can access the provided schema.
	 */
	public boolean isSchemaAccessible(String schema) throws DatabaseException;
	
	/**
	 * Checks if the cluster is currently undergoing a zero-downtime upgrade;
	 * otherwise returns 'false'.
	 * 
	 * @param loadBalancer The node used for checking on status of the cluster.
	 * 
	 * @return 'true' if the cluster is currently undergoing a zero-downtime upgrade; otherwise 'false'
	 */
	public boolean isZeroDowntimeUpgradeInProgress(IPRNode loadBalancer);
	
	/**
	 * Checks if the cluster has completed a zero-downtime upgrade; otherwise returns 'false'.
	 * 
	 * @param loadBalancer The node used for checking on status of the cluster.
	 * 
	 * @return 'true' if the cluster has completed a zero-downtime upgrade; otherwise 'false'
	 */
	public boolean isZeroDowntimeUpgradeComplete(IPRNode loadBalancer);
	
	/**
	 * Gives an integer containing the number of seconds to wait between executions of the command.
	 * 
	 * @return Integer containing the number of seconds to wait between executions of the command.
	 */
	public int getExecutionInterval();
	
	/**
	 * Migrate un-migrated changes from the provided migration point.
	 * 
	 * @param migrationPoint Starting point from which to collect un-migrated changes.
	 */
	public void migrateChanges(MigrationPoint migrationPoint) throws PRException;
	
	/**
	 * Gets the latest {@link MigrationPoint} from the database. If no migration point is found then
	 * {@link Optional#empty()} is returned.
	 * 
	 * @return an {@link Optional} wrapping the latest {@link MigrationPoint} or {@link Optional#empty()}
	 */
	public Optional<MigrationPoint> getLatestMigrationPoint();
	
	/**
	 * Refreshes the provided {@link MigrationPoint} with the data from the database.
	 * 
	 * @return An updated {@link MigrationPoint}
	 */
	public Optional<MigrationPoint> refreshMigrationPoint(MigrationPoint migrationPoint);
	
	/**
	 * Update the provided {@link MigrationPoint} in the database with a new timestamp.
	 */
	public void updateMigrationPoint(MigrationPoint migrationPoint, Date timestamp) throws DatabaseException;
	
	/**
	 * Delete the provided {@link MigrationPoint} record from the database.
	 */
	public void deleteMigrationPoint(MigrationPoint migrationPoint) throws DatabaseException;
}
