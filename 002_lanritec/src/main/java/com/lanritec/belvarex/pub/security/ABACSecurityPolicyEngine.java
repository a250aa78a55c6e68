package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Set;

/**
 * Entry points for attribute-based access control: policy lookup, row-level filters, property
 * securing and masking.
 */
public interface ABACSecurityPolicyEngine
{
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
	public static final String VERSION = "$Id: ABACSecurityPolicyEngine.java 0 2019-10-10 14:59:56Z - $";

	// static constants
	public static final String ABAC_ENABLED = "EnableAttributeBasedSecurity";

	/**
	 * Return true if ABAC is enabled on a system
	 * 
	 * @return boolean
	 */
	public boolean isABACEnabled();

	/**
	 * Check if ABAC is supported for this class
	 * 
	 * @param cTools
	 *            PublicAPI instance
	 * @param className
	 *            name of the class
	 * @return boolean
	 */
	public boolean isABACEnabledForClass(PublicAPI cTools, String className);

	/**
	 * Given the details of a policy, evaluate if the policy conditions are
	 * satisfied or not
	 * 
	 * @param className
	 *            the name of the class
	 * @param action
	 *            the name of the action
	 * @param propertyValue
	 *            the value to be evaluated
	 * @param cTools
	 *            PublicAPI instance
	 * @param tpgPage
	 *            the page or context for the evaluation
	 * @return boolean
	 */
	public boolean evaluateSecurityPolicy(String className, String action, Object propertyValue, PublicAPI cTools, ClipboardPage tpgPage);

	/**
	 * Returns a raw List; callers must know the element type of the filters it builds for the
	 * given properties and action.
	 */
	public List getRowLevelSecurityFilters(PublicAPI cTools, List<String> propertiesList, String action);

	/**
	 * Check if property security is enabled on a system
	 * 
	 * @param cTools
	 *            PublicAPI instance
	 * @param className
	 *            name of the class
	 * @return boolean
	 */
	public boolean isPropertySecurityEnabledForClass(PublicAPI cTools, String className);

	/**
	 * Given an action and class, check if the policy exist for it
	 * 
	 * @param cTools
	 *            PublicAPI instance
	 * @param classname
	 *            name of class
	 * @param action
	 *            name of the action
	 * @return boolean
	 */
	public boolean doesPolicyExistForClassAndAction(PublicAPI cTools, String classname, String action);

	/**
	 * Get the count of all policies defined for a class and action
	 * 
	 * @param cTools
	 *            PublicAPI instance
	 * @param classname
	 *            name of class
	 * @param action
	 *            name of the action
	 * @return int
	 */
	public int countOfPoliciesForClassAndAction(PublicAPI cTools, String classname, String action);

	/**
	 * Get the list of properties that needs to be security check
	 * 
	 * @param cTools
	 *            PublicAPI instance
	 * @return List<ISecuredPropertiesFiltersInfo>
	 */
	public List<ISecuredPropertiesFiltersInfo> getSecuredPropertiesForSQL(PublicAPI cTools, List properties, boolean flag);

	/**
	 * Given a page, evaluate the properties to return masked
	 *
	 * @param page
	 *            the page
	 * @param property
	 *            ClipboardProperty object
	 * @param cTools
	 *	          PublicAPI object
	 * @return The string object if a value is obtained and null in case of any exception or the policy is not found
	 */

	public String getMaskedValue(ClipboardPage page, ClipboardProperty property, PublicAPI cTools);

	/**
	 * Given the details of a property, check if the property is maskable
	 *
	 * @param className className
	 * @param propertyName property name
	 * @param cTools cTools
	 * @return boolean
	 */
	public boolean isPropertyMaskable(String className, String propertyName, PublicAPI cTools);

	/**
	 * Given the details of a property, check if the property is maskable
	 *
	 * @return boolean
	 */
	public boolean isPropertyMaskable(String className, String propertyName, String action, PublicAPI tools, boolean isDisplay);

	/**
	 * Given the details of a property, check if the property is security isPropertyEnabled in the system
	 * 
	 * @param className
	 *            name of the class
	 * @param propertyName
	 *            property name
	 * @param scope
	 *            scope of the property
	 * @param cTools
	 *            cTools
	 * @return boolean
	 */
	public boolean isPropertySecuredInSystem(String className, String propertyName, String scope, PublicAPI cTools);

	/**
	 * Get the policy for a property
	 * 
	 * @param cTools
	 *            PublicAPI instance
	 * @param className
	 *            class name
	 * @param fullExpression
	 *            expression
	 * @param scope
	 *            scope
	 */
	public String getPolicyNameForProperty(String className, String fullExpression, String scope, PublicAPI cTools);

	/**
	 * Given a page, iterate through every property and apply security on them if required
	 * 
	 * @param cTools
	 *            the PublicAPI instance
	 * @param cpPage
	 *            the page
	 */
	public ClipboardPage securePropertiesOnPage(PublicAPI cTools, ClipboardPage cpPage);

	/**
	 * Given a page and a property decide if a property needs to be hidden or not
	 * 
	 * @param cTools
	 *            the PublicAPI instance
	 * @param cpPage
	 *            the page
	 */

	public PropertySecurityInfo getPropertyInfoForDisplay(ClipboardPage cpPage, ClipboardProperty cProperty, PublicAPI cTools);

	/**
	 * Check if a property is secured
	 *
	 * @param scope the scope of the property
	 * @param propertyExpression the property expression
	 * @param tools the PublicAPI instance
	 * @return boolean
	 */
	public boolean isPropertySecured(String scope, String propertyExpression, PublicAPI tools);

	/**
	 * Given a class, get a list of properties
	 * 
	 * @param cTools
	 *            the PublicAPI instance
	 * @param className
	 *            name of the class
	 */
	public Set<String> getSecuredPropertiesForClass(PublicAPI cTools, String className);

    /**
     * Reports whether the given property is held in encrypted form.
     */
    public boolean isPropertyEncrypted(ClipboardProperty property, PublicAPI cTools);

   /**
    * bPreserveCase selects whether the masked value keeps the letter case of the source.
    */
   public String evaluateMaskedValue(String policypropertymaskedvalue, ClipboardPage cpPage, boolean bPreserveCase);
}
