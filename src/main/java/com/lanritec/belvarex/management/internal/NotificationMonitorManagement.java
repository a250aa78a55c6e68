/*
 * Exposes notification-monitoring queries as management-bean operations that forward each call to
 * the operation of the same name on the class held in CLASSNAME. Every method packs its arguments
 * into two parallel lists, one of parameter types and one of values in the same order. It passes
 * them with an operation name to invokeOperationWithObjectReturnValue, inherited from MBeanHelper,
 * and casts the result to the declared return type. The getters report fixed name and version
 * strings. Only the category can change, and it lives in a static field, so a change is seen by
 * every instance.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class NotificationMonitorManagement extends MBeanHelper
{
  private static final LogHelper oLog = new LogHelper(NotificationMonitorManagement.class);

  // Represents the version of this class in source control.
  private static final String VERSION = ModuleVersion.register("$Id: NotificationMonitorManagement.java 145379 2015-07-23 14:22:59Z devuser1 $");

  private static final String MBEANMAJORVERSION = "5";
  private static final String MBEANMINORVERSION = "0";

  /**
   * Target class name passed to every forwarded call, so each operation name used below must exist
   * on that class.
   */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.NotificationMonitorManagementAPI";
  private static final String MBEANNAME = "NotificationMonitorManagement";

  /**
   * Static, so calling setCategory on any instance changes the value that every instance returns.
   */
  private static String Category = "Hidden";

  public String getCategory()
  {
    return Category;
  }

  public void setCategory(String aCategory)
  {
    Category = aCategory;
  }

  public String getName()
  {
    return MBEANNAME;
  }

  public String getMajorVersion()
  {
    return MBEANMAJORVERSION;
  }

  public String getMinorVersion()
  {
    return MBEANMINORVERSION;
  }

  /**
   * The one-element type list, holding String.class, is what separates this call from the List
   * overload below, because both send the same operation name.
   */
  public List ListTopicNames(String aTenantId)
  {
	ArrayList types = new ArrayList();
	types.add(String.class);

	ArrayList obs = new ArrayList();
	obs.add(aTenantId);

	// The cast assumes the forwarded result is a List. A non-null result of any other type throws
	// ClassCastException here, while null passes through.
	return (List)invokeOperationWithObjectReturnValue(CLASSNAME, "ListTopicNames", types, obs);
  }
  /**
   * Here the type list declares List.class, so the whole tenant list travels as a single argument
   * rather than one argument per tenant.
   */
  public List ListTopicNames(List aTenantList)
  {
	ArrayList types = new ArrayList();
	types.add(List.class);
	
	ArrayList obs = new ArrayList();
	obs.add(aTenantList);
	
	return (List)invokeOperationWithObjectReturnValue(CLASSNAME, "ListTopicNames", types, obs);
  }
  /**
   * Types and values must stay in matching order, tenant first and topic second. Swapping only one
   * of the lists would pair each value with the wrong declared type.
   */
  public String TopicMetrics(String aTenantId, String aTopicName)
  {	 	
	ArrayList types = new ArrayList();
	types.add(String.class);
	types.add(String.class);

	ArrayList obs = new ArrayList();
	obs.add(aTenantId);
	obs.add(aTopicName);

	return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "TopicMetrics", types, obs);
  }
 
  public List ListSubscriptionsForTenant(String aTenantId)
  {
	ArrayList types = new ArrayList();
	types.add(String.class);
	
	ArrayList obs = new ArrayList();
	obs.add(aTenantId);
	
	return (List)invokeOperationWithObjectReturnValue(CLASSNAME, "ListSubscriptionsForTenant", types, obs);
  }
  public String SubscriptionData(String aTenantId,String aSubscriptionID)
  {
	ArrayList types = new ArrayList();
	types.add(String.class);
	types.add(String.class);
	
	ArrayList obs = new ArrayList();
	obs.add(aTenantId);
	obs.add(aSubscriptionID);
	return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "SubscriptionData", types, obs);
  }
  public String ClusterStatistics(String aTenantId)
  {
        ArrayList types = new ArrayList();
        types.add(String.class);
        
        ArrayList obs = new ArrayList();
        obs.add(aTenantId);
                
        return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "ClusterStatistics", types, obs);
  }
  public String NodeStatistics(String aTenantId)
  {
        ArrayList types = new ArrayList();
        types.add(String.class);
        
        ArrayList obs = new ArrayList();
        obs.add(aTenantId);
                
        return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "NodeStatistics", types, obs);
  }
  /**
   * Passes null for both lists, which is the form used for operations without arguments.
   * NodeNotificationQueueStatistics, ReceiveMetrics and the no-argument PublishMetrics do the
   * same.
   */
  public String NodeNotificationQueueMetrics()
  {
   return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "NodeNotificationQueueMetrics", null,null);
  }
  public String NodeNotificationQueueStatistics()
  {
        return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "NodeNotificationQueueStatistics", null, null);
  }
  public String PublishStatistics(String aTenantId,String aTopickey)
  {
     ArrayList types = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        ArrayList obs = new ArrayList();
        obs.add(aTenantId);
        obs.add(aTopickey);
        return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "PublishStatistics", types, obs);
  }
  /**
   * Shares the operation name "PublishMetrics" with the no-argument overload at the end. Only this
   * two-String type list tells the two apart.
   */
  public String PublishMetrics(String aTenantId,String aTopickey)
  {
        ArrayList types = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        ArrayList obs = new ArrayList();
        obs.add(aTenantId);
        obs.add(aTopickey);
        return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "PublishMetrics", types, obs);
  }
  public String ReceiveMetrics()
  {
   return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "ReceiveMetrics", null,null); 
  }
    public String PublishMetrics()
  {
   return (String)invokeOperationWithObjectReturnValue(CLASSNAME, "PublishMetrics", null,null); 
  }


}
