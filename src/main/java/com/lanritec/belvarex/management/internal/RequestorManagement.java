/*
 * Manages requestors through a management bean whose methods each forward to the inherited helper
 * under CLASSNAME and the method's own operation name. Most methods return the helper's String;
 * GetRequestorList instead returns the untyped object from invokeOperationWithObjectReturnValue.
 * Methods with arguments build a list of types and a list of values, filled in the same order with
 * one position per argument. Several operations are overloads that reuse one operation name with a
 * different number of arguments: the listing calls with or without a tenant, and the deprecated
 * forms that omit tenantName. Category starts as null here.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 *
 * class RequestorManagement Management interface.
 *
 */

public class RequestorManagement extends MBeanHelper
{
  

  /* --------------------------------------------------------------------------
   * Static Fields
   * --------------------------------------------------------------------------
   */
  // trace logger
  private static final LogHelper oLog = new LogHelper(RequestorManagement.class);

  // register me
  private static final String VERSION = ModuleVersion.register("$Id: RequestorManagement.java 145379 2015-07-23 14:22:59Z UserEcho $");

  // major and minor version for MBean API
  private static final String MBEANMAJORVERSION = "8";
  private static final String MBEANMINORVERSION = "0";

  // my interface 
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RequestorManagementAPI";
  
  // MBean display name
  private static final String MBEANNAME = "RequestorManagement";

  // MBean category
  private static String Category = null;

  /* --------------------------------------------------------------------------
   * Instance Methods
   * --------------------------------------------------------------------------
   */

  public String getCategory()
  {
    return Category;
  }

  public void setCategory(String aCategory)
  {
    // Category is static, so getCategory returns null for every instance until any instance sets
    // it.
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
  
  
	public String RequestorList()
	{
		// The no-tenant form sends null type and value lists to the same RequestorList operation
		// that the tenant overload uses.
		return invokeOperation(CLASSNAME,"RequestorList",null,null);
	}

	/**
	 * Overloaded method - 
	 *  This method to get the list of requestors for a given tenant.
	 *  
	 * @param tenant tenant name
	 * @return List of Requestors for a given tenant
	 */
	public String RequestorList(String tenant)
	{
		ArrayList inputTypes = new ArrayList();
		// The type entry here is the class name as a string, where most other methods add
		// String.class; the tenant name sits at the same position in the value list.
		inputTypes.add("java.lang.String");
		ArrayList inputObjects = new ArrayList();
		inputObjects.add(tenant);
		return invokeOperation(CLASSNAME, "RequestorList", inputTypes, inputObjects);
	}

  /**
   * @return List of requestors as returned by the operation
   */
  public Object GetRequestorList()
  {
    // Returns the helper's result without any cast, so the caller decides what type to expect.
    return invokeOperationWithObjectReturnValue(CLASSNAME, "GetRequestorList", null, null);
  }
  
	public String RequestorListWithSize()
	{
		return invokeOperation(CLASSNAME,"RequestorListWithSize",null,null);
	}
	
	/**
	 * Overloaded method
	 * This method to get the list of requestors along with memory size for a given tenant.
	 */
	public String RequestorListWithSize(String tenant)
	{
		 // As in the tenant form of RequestorList, the type is given as the string
		 // java.lang.String, and the tenant name is the only value.
		 ArrayList inputTypes = new ArrayList();
		    inputTypes.add("java.lang.String");
		    ArrayList inputObjects = new ArrayList();
		    inputObjects.add(tenant);
		    return invokeOperation(CLASSNAME, "RequestorListWithSize", inputTypes, inputObjects);
		}

	public String RequestorListAdvanced(String aOptions) 
	{
		// The options string is passed through unparsed as the single argument.
		ArrayList classes = new ArrayList();
		classes.add(String.class);

        ArrayList values = new ArrayList();
        values.add(aOptions);

		return invokeOperation(CLASSNAME, "RequestorListAdvanced", classes, values);
	}
  
  public String StopRequestor(String reqId)
  {
    // One-argument pattern shared by the requestor actions below: a single String.class type, with
    // the requestor id at position 0 of the values.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"StopRequestor",classes,values);
  }

  public String PassivateRequestor(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"PassivateRequestor",classes,values);
  }

  public String InterruptRequestor(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"InterruptRequestor",classes,values);
  }

  public String LockRequestor(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"LockRequestor",classes,values);
  }

  public String RequestorDetails(String reqId,String tenantName)
  {
    // Requestor id first, tenant name second; both lists are filled in this order.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(tenantName);
    
    return invokeOperation(CLASSNAME, "RequestorDetails", classes, values);
  }  

  public String PerformanceDetails(String reqId,String tenantName)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(tenantName);
    
    return invokeOperation(CLASSNAME, "PerformanceDetails", classes, values);
  }

  public String Clipboard(String reqId,String tenantName)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(tenantName);
    
    return invokeOperation(CLASSNAME, "Clipboard", classes, values);
  }

  public String TracerURL(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "TracerURL", classes, values);
  }

  /**
   * Start and stop are separate operations that each take only the requestor id, and nothing here
   * records whether a trace is running.
   */
  public String DBTraceStart(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"DBTraceStart",classes,values);
  }

  public String DBTraceStop(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);

    return invokeOperation(CLASSNAME,"DBTraceStop",classes,values);
  }

  public String ProfileRequestorStart(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"ProfileRequestorStart",classes,values);
  }

  public String ProfileRequestorStop(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME,"ProfileRequestorStop",classes,values);
  }

  public String RequestorSize(String reqId,String thread,String tenantName)
  {
    // Three parallel String entries: requestor id, thread, and tenant name.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(thread);
    values.add(tenantName);
    
    return invokeOperation(CLASSNAME, "RequestorSize", classes, values);
  }

  public String RequestorStackTrace(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "RequestorStackTrace", classes, values);
  }

  /**
   * The pattern is sent as the second String argument, after the requestor id.
   */
  public String MethodExecutionAddRuleExecutionTrigger(String reqId, String pattern)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(pattern);
    
    return invokeOperation(CLASSNAME, "MethodExecutionAddRuleExecutionTrigger", classes, values);
  }
  
  public String MethodExecutionClearTriggers(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "MethodExecutionClearTriggers", classes, values);
  }
  
  public String MethodExecutionTriggerList(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "MethodExecutionTriggerList", classes, values);
  }

  public String MethodExecutionTriggerReport(String reqId, Long triggerId)
  {
    // The second type is Long.class to match the boxed triggerId; a null triggerId is added to the
    // values unchanged.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(Long.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(triggerId);
    
    return invokeOperation(CLASSNAME, "MethodExecutionTriggerReport", classes, values);
  }
  
  /**
   * This deprecated form sends the same RequestorDetails operation name with only the requestor
   * id, leaving out the tenant name that the two-argument overload passes.
   */
  @Deprecated
  public String RequestorDetails(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "RequestorDetails", classes, values);
  }  

  @Deprecated
  public String PerformanceDetails(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "PerformanceDetails", classes, values);
  }

  /**
   * This deprecated form sends the same Clipboard operation name with a one-element argument list.
   */
  @Deprecated
  public String Clipboard(String reqId)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    
    return invokeOperation(CLASSNAME, "Clipboard", classes, values);
  }

  /**
   * This deprecated form of RequestorSize omits tenantName and sends two String entries, the
   * requestor id and then the thread.
   */
  @Deprecated
  public String RequestorSize(String reqId,String thread)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(reqId);
    values.add(thread);
    
    return invokeOperation(CLASSNAME, "RequestorSize", classes, values);
  }
}
