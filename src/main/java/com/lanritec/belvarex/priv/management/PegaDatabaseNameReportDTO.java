/*
 * Holds database and driver details for one report as a serializable bean. A caller fills it
 * through the setters and another reads it back through the getters, with no logic in between. No
 * setter validates its argument; each stores it as given, so null strings and negative ints are
 * kept. Until set, strings read as null, the two version numbers as 0 and the upper-case flag as
 * false.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class PegaDatabaseNameReportDTO implements Serializable {

	/**
	 * Fixed explicitly so the serialized form does not depend on a compiler-computed default id.
	 */
	private static final long serialVersionUID = 4217598826098658555L;
	/**
     * The copyright statement
     */
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    /**
     * The version information
     */
    public static final String VERSION = ModuleVersion.register("$Id: PegaDatabaseNameReportDTO.java 0 2019-10-10 14:59:46Z - $");
	private String databaseName;
	private String productName;
	private String productVersion;
	private String driverName;
	private String driverVersion;
	/**
	 * Set separately from driverVersion and from each other, so nothing here keeps the three
	 * driver version values consistent.
	 */
	private int driverMajorVersion;
	private int driverMinorVersion;
	private boolean storesIdentifiersInUpperCase;
	
	
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String aDatabaseName) {
		this.databaseName = aDatabaseName;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String aProductName) {
		this.productName = aProductName;
	}
	public String getProductVersion() {
		return productVersion;
	}
	public void setProductVersion(String aProductVersion) {
		this.productVersion = aProductVersion;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String aDriverName) {
		this.driverName = aDriverName;
	}
	public String getDriverVersion() {
		return driverVersion;
	}
	public void setDriverVersion(String aDriverVersion) {
		this.driverVersion = aDriverVersion;
	}
	public int getDriverMajorVersion() {
		return driverMajorVersion;
	}
	public void setDriverMajorVersion(int aDriverMajorVersion) {
		this.driverMajorVersion = aDriverMajorVersion;
	}
	public int getDriverMinorVersion() {
		return driverMinorVersion;
	}
	public void setDriverMinorVersion(int aDriverMinorVersion) {
		this.driverMinorVersion = aDriverMinorVersion;
	}
	public boolean isStoresIdentifiersInUpperCase() {
		return storesIdentifiersInUpperCase;
	}
	public void setStoresIdentifiersInUpperCase(boolean aStoresIdentifiersInUpperCase) {
		this.storesIdentifiersInUpperCase = aStoresIdentifiersInUpperCase;
	}
	
}
