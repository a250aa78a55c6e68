package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ConnectionManagerConstants;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The ConnectionManagerConstantsImpl class provides database and table name
 * constants for connection management.
 */
public class ConnectionManagerConstantsImpl implements ConnectionManagerConstants
{
  private static final String VERSION = ModuleVersion.register("$Id: ConnectionManagerConstantsImpl.java 65163 2013-08-08 09:46:17Z BlakeSample $");

  /**
   * Logical name of the base database.
   */
  public static final String sBaseDBName = "BelvaRex";

  /**
   * Logical name of the base reporting database.
   */
  public static final String sBaseReportDBName = "BelvaRexReports";   
  
  /**
   * Shares its value with sOtherDBName, so both getters name the same database.
   */
  public static final String sBaseDataDBName = "PegaDATA";
  /**
   * Logical name of the customer data database.
   */
  public static final String sCustomerDataDBName="CustomerData";
  /**
   * This constant table name should be used as the default base table name
   */
  public static final String sDefaultBaseTableName = "pr4_base";

  /**
   * Database name containing non-existent data table classes.
   */
  public static final String sOtherDBName = "PegaDATA";

  /**
   * Table of last resort for non-existent data table classes.
   */
  public static final String sOtherTableName = "pr_other";

  /**
   * Created eagerly when the class loads; the private constructor stops any other instance.
   */
  private static final ConnectionManagerConstantsImpl mSingleton = new ConnectionManagerConstantsImpl();

  /**
   * Gets the singleton instance of this class.
   *
   * @return The singleton instance.
   */
  public static ConnectionManagerConstantsImpl getInstance()
  {
    return mSingleton;
  }

  private ConnectionManagerConstantsImpl()
  {
    // do nothing (instantiation is private, only from getInstance())
  }

  /**
   * Return the logical name of the type of base database i.e. not the identity key.
   */
  public String getBaseDBName()
  {
    return sBaseDBName;
  }

  /**
   * Returns the logical name of the type of base data database
   */
  public String getBaseDataDBName()
  {
    return sBaseDataDBName;
  }
  /**
   * Returns the logical name of the type of base customer data database
   */

  public String getBaseCustomerDataDBName()
  {
    return sCustomerDataDBName;
  }

  /**
   * Returns the logical name of the base reporting database.
   */
  public String getBaseReportDBName()
  {
    return sBaseReportDBName;
  }
  
  /**
   * Return the default Base table name constant
   */
  public String getDefaultBaseTableName()
  {
    return sDefaultBaseTableName;
  }

  /**
   * Return the other database name.
   */
  public String getOtherDBName()
  {
    return sOtherDBName;
  }

  /**
   * Return the other table name.
   */
  public String getOtherTableName()
  {
    return sOtherTableName;
  }

}
