package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *   Interface defining methods to get secured properties RAF and policy name info
 */
public interface ISecuredPropertiesRAFInfo {
	
	/**
	 * This value is registered with ModuleVersion when the interface is initialised.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ISecuredPropertiesRAFInfo.java $");
	
	/**
	 * This is the name of the policy that secures the property.
	 */
	public String getPolicyName(); 
	
	public void setPolicyName(final String policyName);
	
	/**
	 * This is the RAF signature that is paired with the policy name above.
	 */
	public String getRAFSignature();
	
	public void setRAFSignature(final String rafSignature);
}
