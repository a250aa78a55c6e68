/*
 * Exposes push-server monitoring figures as a management bean. Each method forwards its own
 * operation name and the target interface in CLASSNAME to the inherited
 * invokeOperationWithObjectReturnValue. Calls without arguments pass null for both the type list
 * and the value list. Calls that take a requestor id build two one-element lists, a String.class
 * entry and the id, at matching positions. The untyped result is cast to the declared return type,
 * and for the counters and the percentage it is then unboxed to a primitive.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * class PushServerMonitorManagement Management interface.
 *
 */

public class PushServerMonitorManagement extends MBeanHelper
{
  

  /* --------------------------------------------------------------------------
   * Static Fields
   * --------------------------------------------------------------------------
   */
  // trace logger
  private static final LogHelper oLog = new LogHelper(PushServerMonitorManagement.class);

  // register me
  private static final String VERSION = ModuleVersion.register("$Id: PushServerMonitorManagement.java 145379 2015-07-23 14:22:59Z UserBravo $");

  // major and minor version for MBean API
  private static final String MBEANMAJORVERSION = "5";
  private static final String MBEANMINORVERSION = "0";

  // my interface 
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.PushServerMonitorManagementAPI";
  
  // MBean display name
  private static final String MBEANNAME = "PushServerMonitorManagement";

  // MBean category
  private static String Category = "Hidden";

  /* --------------------------------------------------------------------------
   * Instance Methods
   * --------------------------------------------------------------------------
   */

  public String getCategory()
  {
    return Category;
  }

  /**
   * Assigns the static Category, so a change made through any instance is seen by every instance
   * of this class; null is stored as given.
   */
  public void setCategory(String aCategory)
  {
    Category = aCategory;
  }

  /**
   * Gets the MBean name
   */
  public String getName()
  {
    return MBEANNAME;
  }

  /**
   * Gets the major version of the MBean.
   */
  public String getMajorVersion()
  {
    return MBEANMAJORVERSION;
  }

  /**
   * Gets the minor version of the MBean.
   */
  public String getMinorVersion()
  {
    return MBEANMINORVERSION;
  }

  
  public long SubscriptionsCount()
  {
    // The helper's result is cast to Long and then unboxed, so a null result raises
    // NullPointerException and an object of another type raises ClassCastException.
    return (Long)invokeOperationWithObjectReturnValue(CLASSNAME, "SubscriptionsCount", null, null);
  }

  public long SubscriptionsCountOfRequestor(String aRequestorId)
  {
    // Types and values are parallel lists: position 0 of each describes the single requestor id
    // argument.
    ArrayList inputTypes = new ArrayList();
    inputTypes.add(String.class);
    ArrayList inputObjects = new ArrayList();
    inputObjects.add(aRequestorId);
    return (Long)invokeOperationWithObjectReturnValue(CLASSNAME, "SubscriptionsCountOfRequestor", inputTypes, inputObjects);
  }

  
  
  public int ServerPushConnectionsCount()
  {
    // The cast here is to Integer, not Long, so this operation's result must be an Integer object
    // for the cast to succeed.
    return (Integer)invokeOperationWithObjectReturnValue(CLASSNAME, "ServerPushConnectionsCount", null, null);
  }

  public int ServerPushConnectionsCountOfRequestor(String aRequestorId)
  {
    ArrayList inputTypes = new ArrayList();
    inputTypes.add(String.class);
    ArrayList inputObjects = new ArrayList();
    inputObjects.add(aRequestorId);
    return (Integer)invokeOperationWithObjectReturnValue(CLASSNAME, "ServerPushConnectionsCountOfRequestor", inputTypes, inputObjects);
  }
  
  public long ReceivedMessageCount()
  {
    return (Long)invokeOperationWithObjectReturnValue(CLASSNAME, "ReceivedMessageCount", null, null);
  }
  
  public long ReceivedMessageDroppedCount()
  {
    return (Long)invokeOperationWithObjectReturnValue(CLASSNAME, "ReceivedMessageDroppedCount", null, null);
  }
  
  public long SuccessfulPublishedMessagesCount()
  {
    return (Long)invokeOperationWithObjectReturnValue(CLASSNAME, "SuccessfulPublishedMessagesCount", null, null);
  }
  
  public long FailedPublishedMessagesCount()
  {
    return (Long)invokeOperationWithObjectReturnValue(CLASSNAME, "FailedPublishedMessagesCount", null, null);
  }

  public List AllConnectionsData()
  {
    // The result comes back as a raw List with no element type, holding whatever objects the
    // operation returned.
    return (List)invokeOperationWithObjectReturnValue(CLASSNAME, "AllConnectionsData", null, null);
  }
  
  public List AllSubscriptionsDataForRequestor(String aRequestorId)
  {
    ArrayList inputTypes = new ArrayList();
    inputTypes.add(String.class);
    ArrayList inputObjects = new ArrayList();
    inputObjects.add(aRequestorId);
    return (List)invokeOperationWithObjectReturnValue(CLASSNAME, "AllSubscriptionsDataForRequestor", inputTypes, inputObjects);
  }

  public double CleanUpSubscriptionsPercentage()
  {
    // Unboxed from Double, so the operation must return a non-null Double.
    return (Double)invokeOperationWithObjectReturnValue(CLASSNAME, "CleanUpSubscriptionsPercentage",null,null);
  }

  }
