/*
 * Defines shared string constants for security events: event categories, outcome values, readable
 * descriptions of individual actions, and a second set of short identifiers prefixed "py". There
 * is no behaviour, only constants and a private constructor.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SecurityEventConstants
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  /**
   * VERSION is set by calling ModuleVersion.register when the class initializes, so loading this
   * class has that side effect, unlike the compile-time constants below.
   */
  public static final String VERSION = ModuleVersion.register("$Id: SecurityEventConstants.java 0 2019-10-10 14:59:56Z - $");
	
  /**
   * The constructor is private, so the class cannot be instantiated from outside and serves only
   * as a holder for its static fields.
   */
  private SecurityEventConstants()
  {
  }
  
	/**
	 * These four values name event categories, while SUCCESS and FAILURE below give outcomes. All
	 * of these are compile-time String constants, so Java inlines them into the classes that read
	 * them, and changing a value means recompiling those classes too.
	 */
	public static final String AUTHENTICATION_EVENT = "Authentication event";
	public static final String DATAACCESS_EVENT = "Data access event"; 
	public static final String SECURITYADMINSTRATION_EVENT= "Security administration event"; 
	public static final String CUSTOM_EVENT= "Custom event";
	public static final String SUCCESS = "Success";
	public static final String FAILURE= "Failure";
	/**
	 * From here on, each value is a readable description of one specific action. Constant names
	 * such as PASWORDCHANGE, DISABLEOPEARTORS and OTPFailure are spelled as they stand, and any
	 * reference has to use that exact spelling.
	 */
	public static final String LOGIN = "Login"; 
	public static final String LOGOFF = "Logoff";  
	public static final String PASWORDCHANGE = "Password change";
	public static final String OPERTERM = "Operator termination";
	public static final String TERMREQ = "Requestor termination request";
	public static final String OPRECCHANGE = "Operator record change";
	public static final String OTPFailure = "unsuccessful OTP attempt";
	public static final String SEARCH = "Search";
	public static final String OBJOPEN_ABAC = "Obj-Open with access control policy defined"; 
	public static final String OBJOPEN_RBAC = "Obj-Open with role based access policy defined";
	public static final String CRTRPTFILTER = "Report filter created";  
	public static final String MODRPTFILTER = "Report filter modified";  
	public static final String NATIVESQLEXECUTION="Native sql has executed";
	public static final String RDEXECUTION="Report definition has executed";
	public static final String QUERYEXECUTION="Database query has executed";
	public static final String MALFORMED_URL = "Malformed request received from client";
	public static final String CLIENTDATA_POSTREQUEST = "API to process client request is invoked";
	public static final String CLIENTDATA_GETREQUEST = "API to fetch the status of client request is invoked";
	public static final String FUNCPREF_GETREQUEST = "API to fetch the client prefrences is invoked";
	public static final String FUNCPREF_UPDATEREQUEST = "API to update the client prefrences is invoked";
	public static final String CLIENTDATA_METADATA = "API to fetch the client identifiers is invoked";
	public static final String ABACPOLICYCHANGE = "Access control policy changed";
	public static final String RAROCHANGE = "Access of role to object rule changed";
	public static final String RADOCHANGE = "Deny rule changed";   
	public static final String RARNCHANGE = "Role name changed";
	public static final String ABACPOLICYCONDITIONCHANGE = "Access control policy condition changed";  
	public static final String CSPRULECHANGE = "Content security policy changed";
	public static final String WBSKTCHANGE = "Workbasket has changed";  
	public static final String DSSCHANGE = "Dynamic system setting changed"; 
	public static final String ACCGRPCHANGE = "Access group changed";
	public static final String AUTHPOLCYCHANGE = "Authentication policy changed";
	public static final String ACCMGRINVOKE = "Access manager invoked";
	public static final String SECEVENTCONFIGCHANGE = "security event configuration changed";
	public static final String BIXEXTRACTRULECHANGE = "BIX extract rule changed";
	public static final String BIXEXTRACTEXECUTION = "BIX extract rule executed";
	public static final String DISABLEOPEARTORS ="DisableOperators";
	public static final String ENABLEOPERATORS ="EnableOperators";
	public static final String UPDATEDGADGETCLASSES ="Blacklist gadget classes updated";
	
	/**
	 * These are identifier-style strings rather than readable sentences. Some pair by name with a
	 * description above, such as PYQUERYEXECUTION beside QUERYEXECUTION or PYSUCCLOGIN beside
	 * LOGIN, but nothing in this class links the two sets.
	 */
	public static final String PYACCMGRINVOKE = "pyAccessManagerInvocation";
	public static final String PYQUERYEXECUTION = "pySQLExecution";
	public static final String PYBIXEXTRACT = "pyBIXExtract";
	public static final String PYRPTFILTERCHANGE = "pyChangeOfRDFilters";
	public static final String PYCUSTOMEVENT = "pyCustomEvent";
	public static final String PYLOGOFF = "pyLogOut";
	public static final String PYSEARCHQUERY = "pySearchQueries";
	public static final String PYSUCCLOGIN = "pySuccessfulLogin";
	public static final String PYOBJOPENSUCC = "pyWorkObjectOpenOnSuccess";
}
