package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Set;

/**
 * Interface to define methods to enable obfuscation on any property
 */

public interface ABACSecurityPolicyEngine
{
	/**
	 * The value is a keyword-expansion placeholder for the version-control system and carries no
	 * runtime meaning.
	 */
	public static final String VERSION = "$Id:$";
	/**
	 * This is the name of the setting that isABACEnabled reads, whether it comes from prconfig.xml
	 * or from a dynamic system setting.
	 */
	public static final String ABAC_ENABLED = "EnableAttributeBasedSecurity";
	/**
	 * This method determines whether ABAC is enabled or not.
	 * 
	 * @return true if set in prconfig.xml or DSS. False otherwise. 
	 */
	public boolean isABACEnabled();
	
	/**
	 * This method determines whether ABAC is enabled for a class.
	 * 
	 * @param tools
	 *      PublicAPI instance to access required APIs for property validation.
	 *  
	 * @param className
	 * 			Class against which policy evaluation should be done.
	 * 
	 * @return True if ABAC should be enabled for the class
	 * 			False otherwise
	 */
	public boolean isABACEnabledForClass(PublicAPI tools, String className);

	/**
	 * This method determines whether ABAC is enabled for a class.
	 *
	 * @param database
	 *      Database instance to access required APIs.
	 *
	 * @param className
	 * 			Class against which policy evaluation should be done.
	 *
	 * @return True if ABAC should be enabled for the class
	 * 			False otherwise
	 */
	public boolean isABACEnabledForClass(Database database, String className);

	/**
	 * This method determines, in an ABAC-enabled context, whether or not access of a certain type 
	 * should be allowed or disallowed for a given property.
	 *
	 * @param propertyName
	 * 			Name of the property being gated
	 * 
	 * @param action
	 * 			Type of access being gated
	 * 			
	 * @param propertyValue
	 * 			The property value of the propertyName - Can be null
	 * 			
	 * @param tools
	 * 		PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param primaryPage
	 * 			In i context, reference to the clipboard page
	 * 
	 * @return true if evaluation of security policy succeeds. False otherwise
	 * 
	 */
	public boolean evaluateSecurityPolicy(String propertyName, String action, Object propertyValue, PublicAPI tools, ClipboardPage primaryPage);
	
	/**
	 * This method gets the all active row level apply as filters for the class name
	 * user have access
	 * @param tools
	 * 		PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param accessClasses
	 * 			List of class names used for fetching data policies
	 * 			
	 * @param action
	 * 			Type of access being gated
	 * 			
	 * @return Clipboard page list which contains the policy page (which in turn has the conditions)
	 * 
	 */
	public List getRowLevelSecurityFilters(PublicAPI tools, List<String> accessClasses, String action);
	
	/**
	 * This method does the last optimization check to see if the property
	 * security is enabled at all.
	 * 
	 *  @param tools
	 *      PublicAPI instance to access required APIs of Pega.
	 *  
	 *  @param className
	 *  		Class against which policy evaluation should be done.
	 * @return
	 * 		true if any property is being protected for the class
	 */
	
	public boolean isPropertySecurityEnabledForClass(PublicAPI tools, String className);
	/**
	 * Check for a className and action combination if there exists any policy
	 * @param tools
	 *   PublicAPI instance to access required APIs of Pega.
	 * @param aClassName
	 *    Class against which policy evaluation should be done.
	 * @param aAction
	 *    One of the action supported property security(Read or Write)	
	 * @return true if there exists any policy for the className and action combination
	 */
	
	public boolean doesPolicyExistForClassAndAction(PublicAPI tools, String aAction, String aClassName);
	/**
	 * 
	 * @param tools
	 *   PublicAPI instance to access required APIs of Pega.
	 * @param aClassName
	 *    Class against which policy evaluation should be done.
	 * @param aAction
	 *    One of the action supported property security(Read or Write)
	 * @return count of policies for the className and action combination
	 */
	public int countOfPoliciesForClassAndAction(PublicAPI tools, String aAction, String aClassName);
	/**
	 * 
	 * @param tools
	 * 	   PublicAPI instance to access required APIs of Pega.
	 * @param classNames
	 *      List of class names for which secured properties should be fetched
	 * @param forGC
	 *       if we are fetching for GC. If this is true, we need to return Obfuscated aswell.
	 * @return the list of secured properties filter info
	 */
	
	public List<ISecuredPropertiesFiltersInfo> getSecuredPropertiesForSQL(PublicAPI tools, List classNames, boolean forGC);
	
	/**
	 * 
	 * @param primaryPage 
	 *     the pca as ClipboardPage
	 * @param aProperty
	 *       pca component name
	 * @param tools
	 * 	   PublicAPI instance to access required APIs of Pega.
	 *      
	 * @return
	 * 		If property should be secured then return encrypted or obfuscated value depending upon the context 
	 *      	Else return the same value
	 */
	
	
	public String getMaskedValue(ClipboardPage primaryPage,ClipboardProperty aProperty, PublicAPI tools);
	
	/**
	 * 
	 * @param className
	 * 		class name
	 * @param propertyName
	 * 		property name
	 * @param tools
	 * 	   PublicAPI instance to access required APIs of Pega.
	 * @return
	 * 		true if property is maskable
	 */
	public boolean isPropertyMaskable(String className, String propertyName, PublicAPI tools);
	
	/**
	 * 
	 * @param className
	 * 		class name
	 * @param propertyName
	 * 		property name
	 * @param action
	 * 		URL_API or normal where rendering is happening from
	 * @param tools
	 * 	   	PublicAPI instance to access required APIs of Pega.
	 * @param forGC
	 * 		if we are fetching for GC. If this is true, we need to return Obfuscated aswell.
	 * @return
	 * 		true if property is maskable
	 */
	public boolean isPropertyMaskable(String className, String propertyName, String action, PublicAPI tools, boolean forGC);
	
	/**
	 * 
	 * @param className
	 * 		class name
	 * @param propertyName
	 * 		property name
	 * @param action
	 * 		API name or RAW data
	 * @param tools
	 * 		PublicAPI instance to access required APIs of Pega.
	 * @return
	 * 		true if property is secured in the system
	 */
	public boolean isPropertySecuredInSystem(String className, String propertyName, String action, PublicAPI tools);


	/**
	 * Return the Policy name on which the security is applied
	 * @param className
	 * 		Name of the class
	 * @param propertyName
	 * 		name of the property
	 * @param action
	 * 		 action which needs to be performed
	 * @param tools
	 * 		 An instance of the PublicAPI
	 * @return
	 * 		 name of the policy
	 */
	public String getPolicyNameForProperty(String className, String propertyName, String action,PublicAPI tools);
	
	
	/**
	 * This method applies the property security rules of this engine to the given component page
	 * and returns a page.
	 */
	public ClipboardPage securePropertiesOnPage(PublicAPI tools, ClipboardPage component);
	
	/**
	 * This method lists the names of the properties on the component page that this engine treats
	 * as encrypted.
	 */
	public List<String> getEncryptedPropertiesOnPage(PublicAPI tools, ClipboardPage component);
	
	/**
	 * Unlike getMaskedValue, this method returns the full security state of the property as a
	 * PropertySecurityInfo, and not only the value to render.
	 */
	public PropertySecurityInfo getPropertyInfoForDisplay(ClipboardPage primaryPage, ClipboardProperty property, PublicAPI tools);

	/**
	 * This is the three-argument form of the check, with no action and no forGC flag, unlike
	 * isPropertySecuredInSystem.
	 */
	public boolean isPropertySecured(String className, String propertyName, PublicAPI tools);

	/**
	 * This method returns the names of the secured properties for one class, as a set, so there
	 * are no duplicates.
	 */
	public Set<String> getSecuredPropertiesForClass(PublicAPI tools, String className);
	
	public boolean isPropertyEncrypted(ClipboardProperty property, PublicAPI tools);
	
	public String evaluateMaskedValue(String methodWithParams, ClipboardPage maskingOptions, boolean isPageEmpty);
}
