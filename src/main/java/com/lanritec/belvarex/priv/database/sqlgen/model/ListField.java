/*
 * Adds no state or behaviour of its own to ProjectionField. Each constructor passes its arguments
 * straight to the matching superclass constructor, so the label, sort order, sort type and
 * order-by flag are stored there.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;

public class ListField extends ProjectionField {

	public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ListField.java 0 2019-10-10 14:59:42Z - $");

	public ListField(String column, String label) {
		super(column,label);
	}

	public ListField(String column, String label,int sortOrder,SortType sortType) {
		super(column,label,sortOrder,sortType);
	}

	public ListField(String column, String label,int sortOrder,SortType sortType,boolean isOrderByFiled){
		super(column,label,sortOrder,sortType,isOrderByFiled);
	}
}
