package com.lanritec.belvarex.session.external.authorization;

import java.util.LinkedList;
import java.util.List;

/**
 *	An object of this class represents the information 
 *	that is maintained for each policy.
 */

public class SecurityAccessPolicyBaseInfo {
	private String className;
	private String policyName;
	private String policyConditionName;
	private boolean parentOverride;

	//Holds the list of encrypted properties; entries are appended as given,
	//so the list may contain duplicates
	private List<String> encryptedProperties = new LinkedList<String>();

	/**
	 * Helper method that returns the value of instance variable policyName.
	 * @return String
	 */
	public String getPolicyName() {
		return policyName;
	}

	/**
	 * Helper method that sets the value of instance variable policyName.
	 * @param aPolicyName java.lang.String
	 */
	public void setPolicyName(String aPolicyName) {
		policyName = aPolicyName;
	}

	/**
	 * Helper method that returns the value of instance variable className.
	 * @return String
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Helper method that sets the value of instance variable className.
	 * @param aClassName java.lang.String
	 */
	public void setClassName(String aClassName) {
		className = aClassName;
	}

	public String getPolicyConditionName() {
		return policyConditionName;
	}

	public void setPolicyConditionName(String policyConditionName) {
		this.policyConditionName = policyConditionName;
	}

	public boolean isParentOverride() {
		return parentOverride;
	}

	public void setParentOverride(boolean parentOverride) {
		this.parentOverride = parentOverride;
	}

	/**
	 * Returns the live list; changes made through it alter equals and hashCode.
	 */
	public List<String> getEncryptedProperties() {
		return encryptedProperties;
	}

	/**
	 * Appends in the given order; calling it with no arguments leaves the list unchanged.
	 */
	public void addEncryptedProperties(String... lstEncryptedProperties) {
		for (String prop: lstEncryptedProperties)
			encryptedProperties.add(prop);
	}

	/**
	 * Equality depends on toString, so it covers class, policy, condition and encrypted property
	 * names but not parentOverride.
	 */
	public boolean equals(Object objPolicy)
	{
		boolean result = false;
		if (objPolicy instanceof SecurityAccessPolicyBaseInfo)
		{
			SecurityAccessPolicyBaseInfo policy = (SecurityAccessPolicyBaseInfo)objPolicy;
			return (policy.toString().equals(this.toString()));
		}
		return result;
	}

	/**
	 * Kept consistent with equals by hashing the same string.
	 */
	public int hashCode()
	{
		return this.toString().hashCode();
	}

	/**
	 * Fields are joined with no separator, so different splits such as "ab"+"c" and "a"+"bc" give
	 * the same string and compare equal.
	 */
	public String toString()
	{
		String result = className + policyName + policyConditionName;
		for (String prop: encryptedProperties)
			result += prop;

		return result;
	}
	
}
