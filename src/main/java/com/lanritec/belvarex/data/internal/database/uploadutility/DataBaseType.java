/*
 * Lists the known databases, each holding the names of the properties that store its JDBC URL,
 * user name and password, not the values themselves.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

public enum DataBaseType {
	BELVAREX("belvarex.jdbc.url","belvarex.jdbc.username","belvarex.jdbc.password"), 
	PEGADATA("pegadata.jdbc.url","pegadata.jdbc.username","pegadata.jdbc.password"); 
	/**
	 * Filled in the static block below, after the constants are constructed, and keyed by constant
	 * name.
	 */
	private static Map<String,DataBaseType> map= new HashMap<>();
	private String urlProperty;
	private String userNameProperty;
	private String passwordProperty;

	static {
		map.put(BELVAREX.name(), BELVAREX);
		map.put(PEGADATA.name(), PEGADATA);
	}

	DataBaseType(String urlProperty,String userNameProperty,String passwordProperty)	{
		this.urlProperty = urlProperty;
		this.userNameProperty = userNameProperty;
		this.passwordProperty = passwordProperty;
	}

	public String getURL() {
		return urlProperty;
	}

	public String getUserName() {
		return userNameProperty;
	}

	public String getPassword() {
		return passwordProperty;
	}

	public static Optional<DataBaseType> find(String dbName) {
		// Lookup ignores case, e.g. "pegadata" finds PEGADATA; null or an unknown name gives
		// absent rather than throwing.
		if (dbName != null && map.containsKey(dbName.toUpperCase())) {
			return Optional.of(map.get(dbName.toUpperCase()));
		}
		return Optional.absent();
	}

}
