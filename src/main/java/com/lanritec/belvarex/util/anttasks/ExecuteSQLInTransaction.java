/*
 * Decides whether upgrade SQL should run inside one transaction and publishes the answer as an Ant
 * property. execute first requires a database type and a property name. It then needs four
 * conditions to all hold: the zero-downtime flag, a supported database type, a data-only upgrade,
 * and a previous product stamp at or above a fixed value. The result is printed to standard output
 * and stored as "true" or "false".
 */
package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ExecuteSQLInTransaction extends Task {
	private static final String VERSION = "$Id: ExecuteSQLInTransaction.java 178204 2016-02-25 07:19:13Z JaneRoe $";

	private static final String PRODUCT_VERSION_7_2_1 = "07-10-25";

	//Input
	private String previousProduct;
	private String upgradeDataOnly;
	private String dbType;
	private String propertyName;
	private String zeroDownTime;
	
	public void setZeroDownTime(String zeroDownTime) {
		this.zeroDownTime = zeroDownTime;
	}

	public void setPreviousProduct(final String previousProduct) {
		this.previousProduct = previousProduct;
	}

	public void setUpgradeDataOnly(final String upgradeDataOnly) {
		this.upgradeDataOnly = upgradeDataOnly;
	}

	public void setDbType(final String dbType) {
		this.dbType = dbType;
	}
	
	public void setPropertyName(final String propertyName) {
		this.propertyName = propertyName;
	}
	
	public void execute() throws BuildException {
		validate();
		// The checks short-circuit left to right, so a false zero-downtime flag skips the rest;
		// Boolean.parseBoolean reads null, or any text other than a case-insensitive "true", as
		// false.
		boolean flag = isZeroDownTime(zeroDownTime) && dbSupportsTransactions(dbType) && isDataOnlyUpgrade(upgradeDataOnly) && isUpgradeFrom721(previousProduct);
		System.out.println("Execute SQL In Transaction:"+flag);
		// Ant's setProperty replaces an existing value, so rerunning the task overwrites an
		// earlier result.
		getProject().setProperty(propertyName, flag+"");

	}

	private boolean isZeroDownTime(String zeroDownTime) {
		return Boolean.parseBoolean(zeroDownTime);
	}

	private boolean isUpgradeFrom721(String previousProduct) {
		if (!isValidPreviousProduct (previousProduct)) {
			return false;
		}
		// Note: This is not an elegant solution but given the format of PrevProduct in this format
		// 'XX-XX-XX'. This will work to determine whether the previous database is at 7.2.1 or above
		if(previousProduct.compareTo(PRODUCT_VERSION_7_2_1) < 0) {
			return false;
		}
		return true;
		
	}

	protected boolean isValidPreviousProduct(String product) {
		if (product == null || "".equals(product)) {
			return false;
		}

		final String pattern = "\\d\\d-\\d\\d-\\d\\d";

		return product.matches(pattern);
	}

	private boolean dbSupportsTransactions(String dbType) {
		// DDL Upgrade in transaction is only supported by Oracle, SQL Server & Postgres
		String dbTypeInLowerCase = dbType.toLowerCase();
		// The match ignores case; validate has already rejected a null dbType, so toLowerCase
		// cannot fail here.
		if (!dbTypeInLowerCase.equals("oracledate") && !dbTypeInLowerCase.equals(
				"mssql") && !dbTypeInLowerCase.equals("postgres")) {
			return false;
		}
		return true;
	}
	
	private boolean isDataOnlyUpgrade(String upgradeDataOnly) {
		return Boolean.parseBoolean(upgradeDataOnly);
	}

	/**
	 * Only these two inputs are required; the other inputs may stay null and then simply make the
	 * flag false.
	 */
	private void validate() {
		if (dbType== null) {
			throw new BuildException("DB Type cannot be null");
		}
		if (propertyName== null) {
			throw new BuildException("Property Name cannot be null");
		}
	}
}
