package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;

public class ProjectionField extends Field {

	public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ProjectionField.java 0 2019-10-10 14:59:42Z - $");

	// Holds the value of the label 
	protected String label;
	
	// Holds the value of the sort order 
	protected int sortOrder;
	
	// Holds the value of the sort type
	protected SortType sortType;
	
	// Holds the value of isOrderByFiled
	protected boolean isOrderByFiled;

	// Column should be mapped, default false.
	private boolean mappedColumn;

	// Column mapping alias 
	private String mappedAlias;
	
	// Column alias 
	private String columnAlias;
	
	// Column alias which generated
	private String genColumnAlias;
	
	// Hashed value; non-null means the field is hashed
	private String hashedValue;
	
	// Indicates the prefix of mapped column
	private String mappedPrefix;
	
	// Indicate the column's value is null or not
	private boolean isNullColumn;
	
	// Holds the value of aggregateType
	protected AggregateType aggregateType;

	//  	    --------------------------------------------
    // I-* *-I	         		Constructor                 I-* *-I
    //  		--------------------------------------------
 
	/**
	 * Creates a field for the given column and label.
	 */
	public ProjectionField(String column, String label){
		super(column);
		this.label = label;
	}
	
	/**
	 * 
	 * @param column
	 * @param label
	 * @param sortOrder
	 * @param sortType
	 */
	public ProjectionField(String column, String label,int sortOrder,SortType sortType){
		// Chains to the two-argument constructor so column and label are set before the sort
		// settings.
		this(column, label);
		this.sortOrder = sortOrder;
		this.sortType = sortType;
	}
	/**
	 * 
	 * @param column
	 * @param label
	 * @param sortOrder
	 * @param sortType
	 * @param isOrderByFiled
	 */
	public ProjectionField(String column, String label,int sortOrder,SortType sortType,boolean isOrderByFiled){
		// Chains through the sort constructor, so all three constructors share the same
		// initialization path.
		this(column, label, sortOrder, sortType);
		this.isOrderByFiled = isOrderByFiled;
	}
		
	
	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label The label to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * @return Returns the sort order.
	 */
	public int getSortOrder() {
		return sortOrder;
	}
	
	/**
	 * @param sortOrder The sort order to set.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	/**
	 * @return Returns the sort type
	 */
	public SortType getSortType(){
		return sortType;
	}
	
	/**
	 * @param sortType
	 */
	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}

	public boolean isMappedColumn() {
		return mappedColumn;
	}

	public void setMappedColumn(boolean mappedColumn) {
		this.mappedColumn = mappedColumn;
	}

	public String getMappedAlias() {
		return mappedAlias;
	}

	public void setMappedAlias(String mappedAlias) {
		this.mappedAlias = mappedAlias;
	}
	
	/**
	 * @return string of column alias
	 */
	public String getColumnAlias() {
		return columnAlias;
	}

	/**
	 * @param columnAlias
	 */
	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}
	
	/**
	 * @return string of generated column alias
	 */
	public String getGenColumnAlias() {
		return genColumnAlias;
	}

	/**
	 * @param genColumnAlias
	 */
	public void setGenColumnAlias(String genColumnAlias) {
		this.genColumnAlias = genColumnAlias;
	}
	
	/**
	 * A field counts as hashed exactly when hashedValue is non-null, so setting null clears the
	 * hashed state; an empty string still counts as hashed.
	 */
	public boolean isHashedValue() {
		return hashedValue != null;
	}

	public String getHashedValue() {
		return hashedValue;
	}

	/**
	 * @param hashedValue
	 *            the hashed value to set
	 */
	public void setHashedValue(String hashedValue) {
		this.hashedValue = hashedValue;
	}

	/**
	 * Must be overridden by subclasses.
	 */
	public AggregateType getAggregateType() {
		// Always throws here, so callers must hold a subclass that overrides both aggregate
		// accessors; the aggregateType field is only read by toString.
		throw new UnsupportedOperationException("This function needs to be overridden.");
	}

	/**
	 * Must be overridden by subclasses.
	 */
	public void setAggregateType(AggregateType aggregateType) {
		throw new UnsupportedOperationException("This function needs to be overridden.");
	}
	
	/** @return Returns the mappedPrefix */
	public String getMappedPrefix() {
		return mappedPrefix;
	}

	/** @param mappedPrefix set the mappedPrefix */
	public void setMappedPrefix(String mappedPrefix) {
		this.mappedPrefix = mappedPrefix;
	}
	
	/** @param isNullCol set the isNullColumn flag true/false */
	public void setNullCol(boolean isNullCol) {
		this.isNullColumn = isNullCol;
	}
	
	/** @return Returns the isNullColumn flag */
	public boolean isNullColumn() {
		return isNullColumn;
	}

	public boolean isOrderByFiled() {
		return isOrderByFiled;
	}
	
	/**
	 * Sets the same flag the five-argument constructor takes; the default is false.
	 */
	public void setOrderByFiled(boolean order){
		this.isOrderByFiled = order;
	}

	/** indicates whether this field may use a secure property */
	private boolean allowSecureProperty;
	
	/**
	 * @return Returns if field should use secured property, default false.
	 */
	public boolean isAllowSecureProperty() {
		return allowSecureProperty;
	}

	/**
	 * @param allow
	 *            set allowSecureProperty
	 */
	public void setAllowSecureProperty(boolean allow) {
		this.allowSecureProperty = allow;
	}
	
	@Override
	public String toString() {
		// Omits columnAlias, genColumnAlias, mappedAlias, hashedValue and allowSecureProperty, so
		// these do not show in log output.
		return MoreObjects.toStringHelper(this)
				.add("label", label)
				.add("sortOrder", sortOrder)
				.add("sortType", sortType)
				.add("isOrderByFiled", isOrderByFiled)
				
				.add("mappedColumn", mappedColumn)				
				.add("mappedPrefix", mappedPrefix)
				.add("isNullColumn", isNullColumn)
				
				.add("aggregateType", aggregateType)
				
				.toString();
	}
	
	
}
