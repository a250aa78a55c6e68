package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

import javax.management.openmbean.CompositeData;

/**
 * Operations are forwarded by name to the class in CLASSNAME, and the results are cast to
 * CompositeData.
 */
public class PulseStatus extends MBeanHelper
{

    public PulseStatus() {
		super();
	}


	private static final LogHelper oLog = new LogHelper(PulseStatus.class);

	private static final String VERSION = ModuleVersion.register("$Id: PulseStatus.java 92756 2014-06-10 09:49:58Z JohnRoe $");

    private static final String MBEANMAJORVERSION = "2";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.PulseStatusAPI";
    private static final String MBEANNAME = "PulseStatusS";
    /**
     * Static, so setting the category on one instance changes it for all PulseStatus instances.
     */
    private static String Category = "Administration";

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

	public CompositeData getStatus() {
		// Uses the no-argument signature; the tenant overload below reaches the same operation
		// name.
		return (CompositeData)this.invokeOperationWithObjectReturnValue( CLASSNAME, "getStatus", null, null);
	}

	/**
	 * Gets the status of the tenant
	 *
	 * @return CompositeData Information regarding the pulse of the tenant.
	 */

	public CompositeData getStatus(String aTenantName)
	{
		// Unlike the other MBeans, the type here is given as the class name string rather than
		// String.class, so the helper must accept both forms.
		ArrayList types = new ArrayList();
		types.add("java.lang.String");
		ArrayList obs = new ArrayList();
		obs.add(aTenantName);
		// The single value pairs by position with the one type entry above.
		return ( CompositeData )this.invokeOperationWithObjectReturnValue( CLASSNAME, "getStatus", types, obs);
	}
}
