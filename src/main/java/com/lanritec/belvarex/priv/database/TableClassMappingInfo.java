/*
 * Mutable holder of metadata about one database table and how classes map onto it. The constructor
 * records the table name and creates only the class-to-instance-count map; every other collection
 * (columns, columns to alter, indexes, indexes to remove, DDL to apply) stays null until its
 * setter is called. Getters hand back the stored references themselves, so a caller that changes a
 * returned set, map or list changes this object's state. The mapped classes are built up one at a
 * time through addClassMapping, or the whole map can be replaced through setClassesMapped.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds metadata regarding the Database table class mapping 
 */
public class TableClassMappingInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2011  Acme Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: TableClassMappingInfo.java 0 2019-10-10 14:59:42Z - $");

  private String mTableName; 
  /**
   * Keyed by class name, with the instance count for that class as the value; HashMap gives no
   * ordering of the classes.
   */
  private Map<String, Integer> mClassesMapped; 
  private Set<String> mColumns; 
  /**
   * Like the other collection fields without an initializer, this is null until set, so callers
   * must check for null before iterating.
   */
  private Set<String> mAlterColumns; 
  private Map<String, List<String>> mIndexes; 
  private Map<String, List<String>> mIndexesToRemove;
  private String mDatabaseName;
  private List<DDLWrapper> mDDLToApply;
  private String mClonedFromTable;
  private String mClassName;
  /**
   * Set directly by callers and not derived from mClassesMapped, so it can differ from the sum of
   * the per-class counts.
   */
  private int mTotalInstanceCount;
  /**
   * Both flags start false; mNonExistentTable can only be turned on, since no method here resets
   * it.
   */
  private boolean mHasStream = false;
  private boolean mNonExistentTable = false;
  
  public String getClassName() {
    return mClassName;
  }

  public void setClassName(String aClassName) {
    mClassName = aClassName;
  }

  public String getClonedFromTable() {
    return mClonedFromTable;
  }

  public void setClonedFromTable(String aClonedFromTable) {
    mClonedFromTable = aClonedFromTable;
  }

  public TableClassMappingInfo(String aTableName){
    this.mTableName = aTableName;
    // addClassMapping depends on this map existing; if setClassesMapped is later given null, the
    // next addClassMapping throws NullPointerException.
    this.mClassesMapped = new HashMap<>(); 
  }

  public void setHasStream(boolean hasStream) {
    mHasStream = hasStream;
  }

  public boolean getHasStream() {
    return mHasStream;
  }
  
  public Set<String> getColumns() {
    return mColumns;
  }

  public void setColumns(Set<String> aColumns) {
    this.mColumns = aColumns;
  }

  public Set<String> getAlterColumns() {
    return mAlterColumns;
  }

  public void setAlterColumns(Set<String> aAlterColumns) {
    this.mAlterColumns = aAlterColumns;
  }

  public Map<String, List<String>> getIndexes() {
    return mIndexes;
  }

  public void setIndexes(Map<String, List<String>> aDeltaIndexes) {
    this.mIndexes = aDeltaIndexes;
  }

  public Map<String, List<String>> getIndexesToRemove() {
    return mIndexesToRemove;
  }

  public void setIndexesToRemove(Map<String, List<String>> aIndexesToRemove) {
    this.mIndexesToRemove = aIndexesToRemove;
  }

  public String getDatabaseName() {
    return mDatabaseName;
  }

  public void setDatabaseName(String aDatabaseName) {
    this.mDatabaseName = aDatabaseName;
  }

  public int getTotalInstanceCount() {
    return mTotalInstanceCount;
  }

  public void setTotalInstanceCount(int aTotalInstanceCount) {
    mTotalInstanceCount = aTotalInstanceCount;
  }
  
  public List<DDLWrapper> getDDLToApply() {
    return mDDLToApply;
  }

  public void setDDLToApply(List<DDLWrapper> aDDLToApply) {
    this.mDDLToApply = aDDLToApply;
  }

  public String getTableName() {
    return mTableName;
  }

  public void setTableName(String aTableName) {
    mTableName = aTableName;
  }

  public Map<String, Integer> getClassesMapped() {
    return mClassesMapped;
  }

  public void setClassesMapped(Map<String, Integer> aClassesMapped) {
    mClassesMapped = aClassesMapped;
  }
  
  public void addClassMapping(String aClassName, int aInstances){
    // The int is autoboxed into the map, and a repeated class name overwrites rather than adds:
    // adding "A" with 3 and then "A" with 5 leaves 5.
    mClassesMapped.put(aClassName, aInstances); 
  }

  /**
   * Takes no argument and is one-way, so a table once marked as non-existent stays marked for the
   * life of this object.
   */
  public void setNonExistentTable() {
    mNonExistentTable = true;
  }
  
  public boolean isNonExistentTable() {
    return mNonExistentTable;
  }
}
