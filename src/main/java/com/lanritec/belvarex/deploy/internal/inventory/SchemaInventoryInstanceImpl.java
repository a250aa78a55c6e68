/*
 * Wraps a clipboard page that describes a database table or view, copying its class, object,
 * catalog, schema and database names into fields when constructed. The object name comes from
 * pzModelTableName, or from pyTableName when that is null or empty, and the display name starts as
 * that same value. getKey and toString build a key from database, schema and object name, while
 * equals, compareTo and hashCode look only at the class name. The view and selection flags are set
 * after construction; selection starts true.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class SchemaInventoryInstanceImpl implements ISchemaInventoryInstance, Comparable {

	private static final String VERSION = ModuleVersion.register("$Id: SchemaInventoryInstanceImpl.java 178003 2016-02-24 12:14:18Z devuser $");

	String mClassName = null;
	String mDBObjectName = null;
	String mDatabaseName = null;
	String mSchemaName = null;
	String mCatalogName = null;
	boolean mIsView = false;
	boolean mIsSelected = true;
	private String mDisplayName = null;

	/**
	 * Builds the key with StringUtils.concat from the three names in the order database, schema,
	 * object; getKey uses this same method so keys from both sources line up.
	 */
	public static String generateKey(String aDatabaseName, String aSchemaName, String aDBObjectName) {
		return StringUtils.concat(2, aDatabaseName, ".", ".", aSchemaName, ".", aDBObjectName);
	}

	/**
	 * Chooses the object name the same way as the constructor, so for an unchanged instance this
	 * matches its getKey; after setDatabaseName the two differ.
	 */
	public static String generateKey(ClipboardPage page) {
		String objectName = page.getString("pzModelTableName");
		if (Strings.isNullOrEmpty(objectName)) {
			objectName = page.getString("pyTableName");
		}
		return StringUtils.concat(2, page.getString("pyDatabaseName"), ".", ".", page.getString("pySchemaName"), ".", objectName);
	}

	public SchemaInventoryInstanceImpl(ClipboardPage aPage) {
		mClassName = aPage.getString("pyClassName");
		mDBObjectName = aPage.getString("pzModelTableName");
		if (Strings.isNullOrEmpty(mDBObjectName)) {
			mDBObjectName = aPage.getString("pyTableName");
		}
		mCatalogName = aPage.getString("pyCatalogName");
		mSchemaName = aPage.getString("pySchemaName");
		mDatabaseName = aPage.getString("pyDatabaseName");
		// The display name is independent after this point: setDisplayName changes it without
		// touching the object name or the key.
		mDisplayName = mDBObjectName;
	}

	/**
	 * Returns the key of the object (built using database, schema and object name)
	 */
	public String getKey() {
		return generateKey(mDatabaseName, mSchemaName, mDBObjectName);
	}

	public String toString() {
		return getKey();
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public String getCatalogName() {
		return mCatalogName;
	}

	public String getClassName() {
		return mClassName;
	}

	public String getDatabaseName() {
		return mDatabaseName;
	}

	public String getInstanceType() {
		return "SchemaArchive";
	}

	public String getInstanceName() {
		return getClassName();
	}

	public String getSchemaName() {
		return mSchemaName;
	}

	public String getSetName() {
		return getDBObjectName();
	}

	@Deprecated
	public String getTableName() {
		return getDBObjectName();
	}

	public String getDBObjectName() {
		return mDBObjectName;
	}

	public String getSetVersion() {
		return null;
	}

	public boolean isView() {
		return mIsView;
	}

	public boolean isTable() {
		return !mIsView;
	}

	/**
	 * Delegates to compareTo, so only the class name counts: two instances for different tables
	 * with the same class name are equal, and a non-matching argument type throws
	 * ClassCastException instead of returning false.
	 */
	public boolean equals(Object aObject) {
		if(aObject==null) return false;
		
		return compareTo(aObject) == 0;
	}

	/**
	 * Hashes the class name only, which keeps it consistent with equals; a null class name throws
	 * NullPointerException here.
	 */
	public int hashCode() {
		return getClassName().hashCode();
	}

	public int compareTo(Object aObject) {
		if (aObject == null) {
			throw new NullPointerException("Cannot compare " + this.getClass().getName() + " to a null object.");
		}
		if (!(aObject instanceof SchemaInventoryInstanceImpl)) {
			throw new ClassCastException("Cannot compare " + aObject.getClass().getName() + " to com.lanritec.belvarex.deploy.internal.inventory.SchemaInventoryInstance.");
		}
		SchemaInventoryInstanceImpl sii = (SchemaInventoryInstanceImpl)aObject;
		// Natural order is by class name alone, so sorted sets treat instances sharing a class
		// name as duplicates.
		return getClassName().compareTo(sii.getClassName());
	}

	public void setIsView(boolean aIsView) {
		mIsView = aIsView;
	}

	public void setSelected(boolean aIsSelected) {
		mIsSelected = aIsSelected;
	}

	/**
	 * Changing the database name also changes getKey and toString.
	 */
	public void setDatabaseName(String aNewDatabaseName) {
		mDatabaseName = aNewDatabaseName;
	}

	public boolean isDBConfigArchive() {
		return false;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public void setDisplayName(String name) {
		mDisplayName = name;
	}
}
