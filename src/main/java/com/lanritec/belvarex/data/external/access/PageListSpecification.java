package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;

/**
 * This API represents internal methods required by metadata and OpenDB to handle
 * lists of {@code pyClobject} (Object list). 
 *
 */
public interface PageListSpecification extends ConditionListSpecification {
  /**
   * The registered string only identifies the source revision.
   */
  static final String VERSION = ModuleVersion.register("$Id: PageListSpecification.java 28680 2012-06-04 11:39:03Z RileyQuinn $");

  /**
   * Gets the instance class of the template instance in this List.
   *
   * @return ClassDefinition
   */
  @Override
  public com.lanritec.belvarex.pub.database.ClassDefinition getInstanceClass();

  /**
   * Gets the object class that this List will read in.
   *
   * @return EngineClassDefinition
   */
  @Override
  public EngineClassDefinition.I getObjectClass();

  /**
   * Gets whether or not the list is retrieved over an entire class group.
   *
   * @return boolean
   */
  public boolean listsEntireClassGroup();

  /**
   * Gets all properties that will be retrieved for this list.
   *
   * @return Iterator
   */
  @Override
  Iterator getOutputProperties();

  /**
   * This is a cap on results, distinct from getMaxRowsFromDB, which limits rows fetched from the
   * database.
   */
  public int getMaxResultCount();

  /**
   * This narrows the parent contract for page lists, where 0 still means unlimited.
   */
  @Override
  public int getMaxRowsFromDB(ListInformationAPI.I listInfo) throws DatabaseException;

  /**
   * Gets the starting handle for a Legacy (original) Ruleset, e.g. MyCo-MyRule.
   *
   * @return String
   */
  public String getStartHandle();

  /**
   * Gets all the ListConditions that constraint what will be retrieved for this 
   * list. A ListCondition is a constraint on a single property value.
   *
   * @return Iterator
   */
  public Iterator getConditions();

  /**
   * The iterator order is the sort precedence, so the first property is the primary sort key.
   */
  public Iterator getSortProperties();

  @Override
  public boolean checkSecurity();

  /**
   * Gets the package for passing results on a result list back to the caller's
   * Thread.
   *
   * @return ResultIteratorResultPackager
   */
  public ResultIteratorResultPackager getResultIteratorResultPackager();
  
  /** class definition of result row
   * 
   * @return a ClassDefinition instance.
   */
  @Override
  public com.lanritec.belvarex.pub.database.ClassDefinition getResultClass();
  
  /**
   * returns the indicator to show that this list is a Virtual List
   * TRUE indicates it is to retrieves it's data from a temporary table and not created by IU 
   */
  @Override
  public boolean isVirtualList(); 

}
