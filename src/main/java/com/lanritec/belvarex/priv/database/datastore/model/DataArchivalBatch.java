package com.lanritec.belvarex.priv.database.datastore.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Data holder for a data archival batch; it holds the collected class, table and key relationships
 * together with getter/setter methods.
 */
public class DataArchivalBatch {
	/**
	 * Registering VERSION with ModuleVersion runs when the class is initialised, so the static
	 * initialiser has a side effect beyond defining constants.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register(
			"$Id: DataArchivalBatch.java 0 2019-10-10 14:59:42Z - $");

	private Map<String, List<String>> classesToKeys = new HashMap<>(); // this holds the map of class->keys
	private Map<String, List<String>> tableToClasses  = new HashMap<>(); // this holds the map of table name -> classes
	private Map<String, List<String>> historyClassesToKeys = new HashMap<>(); // this holds the map of history class->keys
	private Map<String, List<String>> historyTableToClasses   = new HashMap<>(); // this holds the map of history
																										// table name -> classes
	private List<String> casesInCurrentTransaction = new ArrayList<>(); // cases handled in the current transaction
	private String className;
	private String resolvedDate;

	/**
	 * Defaults to false, so only the boolean constructor can produce a batch flagged this way;
	 * such a batch carries no class name or resolved date.
	 */
	private boolean isPoisonPill; // marks a dummy data archival batch

	public DataArchivalBatch() {
		
	}

	public DataArchivalBatch(boolean isPoisonPill) {
		// Delegating to the no-argument constructor keeps one place for shared setup; the
		// collection fields are already initialised at declaration.
		this();
		this.isPoisonPill = isPoisonPill;
	}

	/**
	 * The className and resolvedDate values are stored as given, without null or format checks.
	 */
	public DataArchivalBatch(final String className, final String resolvedDate) {
		this();
		this.className = className;
		this.resolvedDate = resolvedDate;
	}

	/**
	 * Returns the live map rather than a copy, so callers fill the batch by mutating it directly;
	 * the same holds for the other map and list getters.
	 */
	public Map<String, List<String>> getClassesToKeysMap() {
		return classesToKeys;
	}

	public Map<String, List<String>> getHistoryClassesToKeysMap() {
		return historyClassesToKeys;
	}

	public Map<String, List<String>> getTableToClassesMap() {
		return tableToClasses;
	}

	public Map<String, List<String>> getHistoryTableToClassesMap() {
		return historyTableToClasses;
	}

	/**
	 * The returned list is the one the batch keeps, so adding or clearing cases through it changes
	 * the batch itself.
	 */
	public List<String> getCasesInCurrentTransaction() {
		return casesInCurrentTransaction;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Only className has a setter; resolvedDate is fixed once the batch is constructed.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isPoisonPill() {
		return isPoisonPill;
	}

	public String getResolvedDate() {
		return resolvedDate;
	}
}
