package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;

public class Join {

	private static final String VERSION = ModuleVersion
			.register("$Id: Join.java 161649 2015-11-04 14:37:55Z JaneDoe $");

	private String prefix;
	private JoinType type;
	private String className;

	private FilterInfo filterInfo;

	private String databaseName;

	private boolean subQuery;


	// depending on whether the join is for a with query
	private boolean withQuery;

	/**
	 * Starts with an empty FilterInfo so getFilterInfo never returns null unless setFilterInfo is
	 * passed null.
	 */
	public Join(String prefix, String className, JoinType type) {

		this.prefix = prefix;
		this.className = className;
		this.type = type;
		this.filterInfo = new FilterInfo();

	}
	
	/**
	 * Copies prefix, class name, type and a new FilterInfo only. databaseName, subQuery and
	 * withQuery are not carried over and fall back to null and false in the copy.
	 */
	public Join(Join join){
		this.prefix = join.getPrefix();
		this.className = join.getClassName();
		this.type = join.getType();
		this.filterInfo = new FilterInfo(join.getFilterInfo());
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the type
	 */
	public JoinType getType() {
		return type;
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * @return the subQuery
	 */
	public boolean isSubQuery() {
		return subQuery;
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @param className
	 *            the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(JoinType type) {
		this.type = type;
	}

	/**
	 * @param databaseName
	 *            the databaseName to set
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * @param subQuery
	 *            the subQuery to set
	 */
	public void setSubQuery(boolean subQuery) {
		this.subQuery = subQuery;
	}

	/**
	 * @return the filterInfo
	 */
	public FilterInfo getFilterInfo() {
		return filterInfo;
	}

	/**
	 * @param filterInfo
	 *            the filterInfo to set
	 */
	public void setFilterInfo(FilterInfo filterInfo) {
		// Stores the given instance as is, so later changes made through the caller's reference
		// show up in this join.
		this.filterInfo = filterInfo;
	}

	/**
	 * @return the withQuery
	 */
	public boolean isWithQuery() {
		return withQuery;
	}

	/**
	 * @param withQuery
	 *            the withQuery to set
	 */
	public void setWithQuery(boolean withQuery) {
		this.withQuery = withQuery;
	}



}
