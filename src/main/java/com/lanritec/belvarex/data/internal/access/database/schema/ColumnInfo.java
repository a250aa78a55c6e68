/*
 * Holds everything needed to add one column: the property's info and name, its class, whether it
 * is required, the database platform, the ddl dom to add to and the target table. The constructor
 * sets every value, and nothing in this class changes them afterwards; designers read them through
 * the getters.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.ddl.PrddlDom;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/*
 * The object will contain the details of a column.
 * The class is used in the process of a column creation
 */

public class ColumnInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: ColumnInfo.java 187201 2016-04-13 05:14:45Z JohnRoe $");

  //Private members to store the property and column specific details
  private boolean isRequired;
  private SchemaManager.DatabasePlatform databasePlatform; // store the database platform, e.g. LUW or ZOS
  /**
   * The dom that receives the column; designers call its add methods directly, so it must be
   * non-null before a column is prepared.
   */
  private PrddlDom dom;
  /**
   * Handed unchanged to every dom add call.
   */
  private String tableName;
  private ImmutablePropertyInfo aPropInfo; //This will be used to store the property object
  private String aPropertyName; //Store property name
  private String aClass;  //Store className

  /******
   * Constructor to initialize the instance variables
   * @param aPropInfo - This will be used to store the property object
   * @param aPropertyName - Store property name
   * @param aClass - Store className
   * @param isRequired - If the column is set to required or not
   * @param databasePlatform - Database platform
   * @param dom
   * @param tableName
   */
  public ColumnInfo(ImmutablePropertyInfo aPropInfo, String aPropertyName, String aClass, boolean isRequired, SchemaManager.DatabasePlatform databasePlatform, PrddlDom dom, String tableName)
  {
    // Values are stored as given; nothing is checked for null here.
    this.aPropInfo = aPropInfo;
    this.aPropertyName = aPropertyName;
    this.aClass = aClass;
    this.isRequired = isRequired;
    this.databasePlatform = databasePlatform;
    this.dom = dom;
    this.tableName = tableName;
  }

  //Getters
  public ImmutablePropertyInfo getPropInfo()
  {
    return aPropInfo;
  }
  
  public String getPropertyName()
  {
    return aPropertyName;
  }
  
  public boolean isRequired()
  {
    return isRequired;
  }
  
  public SchemaManager.DatabasePlatform getDatabasePlatform()
  {
    return databasePlatform;
  }
  
  public PrddlDom getDom()
  {
    return dom;
  }
  
  public String getTableName()
  {
    return tableName;
  }

  /**
   * Returns aClass, which dictionary qualifier lookups use together with the property name.
   */
  public String getaClassName()
  {
    return aClass;
  }
  //End of class
}
