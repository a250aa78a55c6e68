/*
 * Mutable data-archival batch: four maps from a string to a list of strings (class to keys, table
 * to classes, and a history form of each) plus a list of cases in the current transaction. All
 * five collections are created empty with each instance, and the getters hand out these same
 * objects, so callers fill them in place. A batch carries a class name and a resolved date, or is
 * built with only the poison-pill flag, leaving name and date null.
 */
package com.lanritec.belvarex.priv.database.datastore.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataArchivalBatch {

	private static final String VERSION = ModuleVersion.register("$Id:DataArchivalBatch.java$");
	/**
	 * HashMap and ArrayList are not synchronized, so a batch shared between threads needs outside
	 * coordination while callers add to them.
	 */
	private Map<String,List<String>> classesToKeys=new HashMap<String,List<String>>();
	private Map<String,List<String>> tableToClasses=new HashMap<String,List<String>>();
	private Map<String,List<String>> historyClassesToKeys=new HashMap<String,List<String>>();
	private Map<String,List<String>> historyTableToClasses=new HashMap<String,List<String>>();
	private List<String> casesInCurrentTransaction=new ArrayList<String>();
	private String className;
	private String resolvedDate;
	/**
	 * Only the boolean constructor sets this; the other two constructors leave it false.
	 */
	private boolean isPoisonPill;

	
	public DataArchivalBatch() {
	}

	public DataArchivalBatch(boolean isPoisonPill) {
		this();
		this.isPoisonPill=isPoisonPill;
	}
	
	/**
	 * @param className
	 * @param resolvedDate
	 */
	public DataArchivalBatch(String className, String resolvedDate) {
		// resolvedDate has no setter, so the value given here stays for the batch's life, while
		// className can still change through setClassName.
		this();
		this.className=className;
		this.resolvedDate=resolvedDate;
	}


	/**
	 * @return the classesToKeys map
	 */
	public Map<String, List<String>> getClassesToKeysMap() {
		return classesToKeys;
	}

	/**
	 * @return the historyClassesToKeysMap
	 */
	public Map<String, List<String>> getHistoryClassesToKeysMap() {
		return historyClassesToKeys;
	}
	
	/**
	 * @return the tableToClasses map
	 */
	public Map<String, List<String>> getTableToClassesMap() {
		return tableToClasses;
	}

	/**
	 * @return the historyTableToClasses
	 */
	public Map<String, List<String>> getHistoryTableToClassesMap() {
		return historyTableToClasses;
	}
	
	
	/**
	 * @return the casesInCurrentTransaction
	 */
	public List<String> getCasesInCurrentTransaction() {
		return casesInCurrentTransaction;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isPoisonPill() {
		return isPoisonPill;
	}
	
	/**
	 * @return the resolvedDate
	 */
	public String getResolvedDate() {
		return resolvedDate;
	}
}
