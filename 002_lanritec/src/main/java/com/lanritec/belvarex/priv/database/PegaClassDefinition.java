package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public interface PegaClassDefinition extends ClassDefinition {

	public static final String VERSION = ModuleVersion.register("$Id: PegaClassDefinition.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

	public Iterator getAllChildrenIter();

	public boolean allowsLocking();

	/**
	 * Returns the column definitions of the table of this class
	 * 
	 * @return the column definitions
	 * @throws DatabaseException
	 *             if an error occurs
	 */
	public Collection<Column> getColumnsInTable() throws DatabaseException;


	/**
	 * Each constant has a display text; toEnum parses by constant name, such as TENANT_ONLY, not
	 * by that display text.
	 */
	public enum MultitenantInstanceVisibility {
		TENANT_ONLY("Tenant Visible Only"),
		TENANT_CAN_OVERRIDE_SHARED("Tenant Overrideable"),
		TENANT_CANNOT_OVERRIDE_SHARED("Tenant Non-overrideable");

		private String displayValue;

		MultitenantInstanceVisibility(String text) {
			displayValue = text;
		}

		public static MultitenantInstanceVisibility toEnum(String stringValue) {
			// Blank, null or unknown input all give null, so callers must treat null as no
			// visibility set.
			if (StringUtils.isBlank(stringValue)) {
				return null;
			}
			try {
				return MultitenantInstanceVisibility.valueOf(stringValue);
			} catch (Throwable e) {
				return null;
			}
		}

		public String getDisplayValue() {
			return displayValue;
		}
	}

	public MultitenantInstanceVisibility getMultitenantInstanceVisibility();


	/**
	 * The database type comes back as a plain int, and lookup can throw DatabaseException.
	 */
	public int getDatabaseType() throws DatabaseException;

    /**
     * Reports whether this class hierarchy has any concrete instances in the specified database
     *
     * @return true if there are tables with instances of this class
     */
	public boolean hasInstances(Database database) throws DatabaseException;

    /**
     * Reports if class hierarchy has concrete
     * instances in specified database
     *
     * @return the number of instance in class hierarchy
     */
	public int getInstanceCount(Database database) throws DatabaseException;

	/**
	 * Reports whether streaming is enabled for this class.
	 */
	public boolean isStreamingEnabled() throws DatabaseException;


	public boolean isSkipHistorySnapshotSettingBlank();

}
