package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

import javax.management.openmbean.TabularData;

/**
 * Most methods forward a listener id to the class in CLASSNAME through invoke1StringArgMethod, and
 * Start builds four typed arguments by hand.
 */
public class ListenerManagement extends MBeanHelper
{

    public ListenerManagement() {
		super();
	}

	private static final LogHelper oLog = new LogHelper(ListenerManagement.class);

	private static final String VERSION = ModuleVersion.register("$Id: ListenerManagement.java 92756 2014-06-10 09:49:58Z JohnRoe $");

    private static final String MBEANMAJORVERSION = "2";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.ListenerManagementAPI";
    private static final String MBEANNAME = "ListenerManagementS";
    /**
     * The category starts as null, unlike the other MBeans here, and it is static, so it is shared
     * across all instances.
     */
    private static String Category = null;

    /**
     * Return the "category" of the MBean
     *
     * @return
     */
    public String getCategory() {
        return Category;
    }

    /**
     * Set the "category" of the MBean
     *
     * @param aCategory
     */
    public void setCategory(String aCategory) {
        Category = aCategory;
    }



    /**
     * Return the name of the MBean.
     *
     * @return The Name of the mbean.
     */
    public String getName() {
        return MBEANNAME;
    }

    /**
     * Return the major version of the MBean.
     *
     * @return The major version of the mbean.
     */
    public String getMajorVersion() {
        return MBEANMAJORVERSION;
    }

    /**
     * Return the minor version of the MBean.
     *
     * @return The minor version of the mbean.
     */
    public String getMinorVersion() {
        return MBEANMINORVERSION;
    }

	public TabularData getStatus() {
		// This no-argument overload and getStatus(String) call the same operation name, and the
		// signature given in types decides which form runs.
		return (TabularData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "getStatus", null, null);
	}


  /**
   * Obtains the status of the Listeners for a particular tenant.
   *
   * @param aTenantName

   * @return TabularData Information regarding the Listeners.
   */
  public TabularData getStatus(String aTenantName)
  {
      // The single String type picks the tenant form of getStatus, as opposed to the null-types
      // form above.
      ArrayList types = new ArrayList();
      types.add(String.class);
      ArrayList obs = new ArrayList();
      obs.add(aTenantName);
      return (TabularData)  this.invokeOperationWithObjectReturnValue(CLASSNAME, "getStatus", types, obs);
  }



	public String ViewRuleData(String aListenerId) {
		return this.invoke1StringArgMethod("ViewRuleData", aListenerId);
	}


	public String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass) {
		// The four String types must stay in the same order as the four values added below,
		// because types and values are matched by position.
		ArrayList types = new ArrayList();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList obs = new ArrayList();
		obs.add(aListenerClass);
		obs.add(aListenerName);
		obs.add(aServerName);
		obs.add(aListenerJavaClass);
		return this.invokeOperation(CLASSNAME, "Start", types, obs);
	}


	public String Restart(String aListenerId) {
		return this.invoke1StringArgMethod("Restart", aListenerId);
	}


        /**
         * Restarts all the Listeners of the specified ListenerClass and Listener Java class.
         *
         * @param aListenerClass.
         * @param aListenerJavaClass.
         * @return
         */

	public String RestartType(String aListenerClass,String aListenerJavaClass) {
		ArrayList types = new ArrayList();
		types.add(String.class);
		types.add(String.class);
		ArrayList obs = new ArrayList();
		obs.add(aListenerClass);
		obs.add(aListenerJavaClass);
		// The two arguments pass in the order listener class first, then Java class, matching the
		// order of the types.
		return this.invokeOperation(CLASSNAME, "RestartType", types, obs);
	}

        /**
         * Restarts all the Listeners in the system
         *
         * @return
         */
	public String RestartAll() {
		return this.invokeOperation(CLASSNAME, "RestartAll", null, null);
	}


	public String Stop(String aListenerId) {
		return this.invoke1StringArgMethod("Stop", aListenerId);
	}


      /**
         * stop all the Listeners of the specified Type/Class
         *
         * @param aListenerClass
         * @return
         */
	public String StopType(String aListenerClass) {
		// The listener class name travels through the same one-String helper that the listener-id
		// operations use.
		return this.invoke1StringArgMethod("StopType", aListenerClass);
	}

      /**
         * stop all the Listeners in the system
         *
         * @return
         */
	public String StopAll() {
		return this.invokeOperation(CLASSNAME, "StopAll", null, null);
	}

       /**
         * Receive a listener-specific status.
         *
		 * @param aListenerId		id of the listener
         *
         * @return String
         */
	public String isAlive(String aListenerId) {
		return this.invoke1StringArgMethod("isAlive", aListenerId);
	}

	public String Query(String aListenerId) {
		return this.invoke1StringArgMethod("Query", aListenerId);
	}

	/**
	 * Every caller gets a one-String signature, so this helper suits only operations that take a
	 * single String argument.
	 */
	private String invoke1StringArgMethod(String aMethodName, String aArgument) {
		ArrayList types = new ArrayList();
		types.add(String.class);
		ArrayList obs = new ArrayList();
		obs.add(aArgument);
		// The result is cast to String, so this helper is unusable for operations that return open
		// data.
		return this.invokeOperation(CLASSNAME, aMethodName, types, obs);
	}
}
