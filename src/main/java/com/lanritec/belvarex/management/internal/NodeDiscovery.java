/*
 * Provides one hidden-category MBean operation that asks NodeDiscoveryAPI for cluster member
 * information through MBeanHelper's object-returning path. The reply is cast to a list of Strings.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class NodeDiscovery extends MBeanHelper {

	private static final String VERSION = ModuleVersion.register("$Id: NodeDiscovery.java 194415 2016-05-25 09:45:35Z DevZeta $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.NodeDiscoveryAPI";
	private static final String MBEANNAME = "NodeDiscovery";

	private static String Category = "Hidden";

	public String getCategory() {
		return Category;
	}

	public void setCategory(String aCategory) {
		Category = aCategory;
	}

	public String getName() {
		return (MBEANNAME);
	}

	public String getMajorVersion() {
		return (MBEANMAJORVERSION);
	}

	public String getMinorVersion() {
		return (MBEANMINORVERSION);
	}

	public List<String> getClusterMembersInfo() {

		// The uncast engine reply is cast to List here. If the call failed, the reply is the
		// fatal-exception response rather than a list, and this cast then throws
		// ClassCastException to the caller.
		return (List<String>) invokeOperationWithObjectReturnValue(CLASSNAME, "getClusterMembersInfo", null, null);
	}

}
