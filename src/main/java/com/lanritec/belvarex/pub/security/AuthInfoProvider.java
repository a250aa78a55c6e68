package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * The AuthInfoProvider service is an optional service that provides Pega Platform with a method to fetch
 * user information from a custom store (for example, LDAP) and assign to an operator ID or operator group during login. If
 * the <code>AuthInfoProvider</code> service does not exist, Pega Platform uses the default Rule-Access-Role-Name
 * and Rule-Access-Privilege instances to map external operator properties to internal application operator access.
 */

public interface AuthInfoProvider
{
	/**
	 * This method fetches the adduser template rule.
	 * The <code>PublicAPI</code> uses this to create the operator.
	 *	  
	 * <p></p>The external operator group or operator ID information is available from the <code>ExternalInfo</code> parameter.
	 *
	 * @param tools 			Access to public Pega Platform interfaces.
	 * @param ExternalInfo 		The name and value pairs of external authentication information. You can call <code>getName(arg1)</code> 
	 * 							method to obtain the name name that identifies the external operator ID or operator group. You can call <code>getValues(arg1)</code> 
	 * 							method to obtain the value. For example, if the external name is an operator group called *customgroup*, <code>getName(arg1)</code> 
	 * 							returns "ExternalRole" and <code>getValues(arg1)</code> returns *customgroup*.
	 *
	 * @return 	 A <code>String</code> containing the name of the template rule used when creating the operator. 
	 */
	public String getAccessControlInfo(PublicAPI  tools, List<String>  ExternalInfo);
	
	/**
	 * This method is invoked to return the access application and the access group for a system provided roles.
	 * <p></p>
	 * The default system roles are:
	 * <ul>
	 * <li>BelvaRex<br>Defined in AccessGroup: BelvaRex:Dev:Bootstrap</li>
	 * <li>BelvaRex-Operators (for Pega Platform operator administration portal)<br>Defined in AccessGroup: BelvaRex:Operators:Bootstrap</li>
	 * <li>BelvaRex-Admin<br>Defined in AccessGroup: BelvaRex:Admin:Bootstrap</li>
	 * <li>BelvaRex-SysAdm4 (system administrator)<br>Defined in AccessGroup: BelvaRex:Admin:Bootstrap</li>
	 * <li>BelvaRex-Developers<br>Defined in AccessGroup: BelvaRex:Dev:Bootstrap</li>
	 * <li>BelvaRex-UsrnApps<br>Defined in AccessGroup: BelvaRex:Dev:Bootstrap</li>
	 * </ul>
	 *
	 * <p></p>
	 * To ensure uniform behavior across operator and external logins, this method returns the application name.
	 * <p></p>
	 * Pega Platform invokes this method once per role in the ExternalInfo parameter.
	 * <p></p>
	 * The default implementation checks to see if the role is one of the default system roles. It returns <code>appName:agName</code>. Custom implementations
	 * do not need to invoke this method; for example, if the <code>getAccessControlInfo(arg1, arg2)</code> method returns an application name and
	 * access group that are not returned in the <code>rolename</code> parameter.
	 * <p></p>The external operator group or operator ID information is available from the <code>ExternalInfo</code> parameter.
	 * @param tools 			Access to public Pega Platform interfaces.
	 * @param rolename 			The name of the role for which you are fetching the application.
	 * @param ExternalInfo	The name and value pairs of external authentication information. You can call <code>getName(arg1)</code> 
	 * 						method to obtain the name that identifies the external operator ID or operator group. You can call <code>getValues(arg1)</code> 
	 * 						method to obtain the value. For example, if the external name is an operator group called *customgroup*, <code>getName(arg1)</code> 
	 * 						returns "ExternalRole" and <code>getValues(arg1)</code> returns *customgroup*. 
	 *
	 * @return The name of the application and access group separated by a colon; for example, PegaSample:Manager
	 */
	public String getRolesForGivenAppNameOrAccessGroup(PublicAPI tools,String rolename, String ExternalInfo);
}
