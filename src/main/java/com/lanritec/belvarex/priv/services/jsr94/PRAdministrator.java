package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionSetNotFoundException;
import javax.rules.RuleRuntime;
import javax.rules.RuleSession;
import javax.rules.RuleSessionCreateException;
import javax.rules.RuleSessionTypeUnsupportedException;
import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetDeregistrationException;
import javax.rules.admin.RuleExecutionSetProvider;
import javax.rules.admin.RuleExecutionSetRegisterException;

/**
 * RuleAdministrator that registers and deregisters execution sets by running stateless sessions
 * against fixed administration service URIs and then invoking the engine.
 */
public class PRAdministrator
    implements RuleAdministrator
{
  /**
   * Copyright statement for PRAdministrator.java.
   */
  public final static String COPYRIGHT =
    "Copyright (c) 2006  Example Vendor";

  /** Identification tag for this class.
   */
  public final static String VERSION =
    ModuleVersion.register("$Id: PRAdministrator.java,v 1.2 2006/05/09 19:09:22 user3 Exp $");

  /**
   * These URIs name the sessions used for registration and deregistration. They are
   * package-private instance fields, not constants.
   */
  String REGISTRATION_SERVICE_URI = "JSR94Administration.Rule-Service-JSR94.RegisterRuleSet";
  String DEREGISTRATION_SERVICE_URI = "JSR94Administration.Rule-Service-JSR94.DeregisterRuleSet";

  /** Cached class object used to create the log. */
  static Class praAdministratorClass;

  /** The log for this class. */
  private static final LogHelper oLog =
    new LogHelper(praAdministratorClass == null
                  ? (praAdministratorClass = classForName("com.lanritec.belvarex.priv.services.jsr94.PRAdministrator"))
                  : praAdministratorClass);

  /**
   * Created in the constructor, so it is non-null for the life of the object.
   */
  private RuleRuntime mRuleRunTime = null;

  /** 
	 * Create a PRAdministrator.
	 * @throws ConfigurationException
	 *		if there's anything wrong with the configuration for the runtime.
	 */
	public PRAdministrator() throws ConfigurationException
	{
      if (oLog.isDebugEnabled()) oLog.debug("constructor() - Start");
    mRuleRunTime = new PRRuntime();
      if (oLog.isDebugEnabled()) oLog.debug("constructor() - End");
	}

	/** 
	 * Gets a RuleRuntime instance.
	 * 
	 * @return a RuleRuntime instance;
	 * the method never returns null.
	 */
	public RuleRuntime getRuleRuntime()
	{
		// this object is created in the constructor.
		return mRuleRunTime;
	}

	/**
	 * Get a remote rule execution set provider.
	 * 
	 * @param aProperties
	 * 		a set of properties to configure the provider.
	 * @return	the created rule execution set provider.
	 *
	 * @exception	RemoteException
	 * 		if there is an error making the remote connection.
	 */
	public RuleExecutionSetProvider getRuleExecutionSetProvider(Map aProperties) throws RemoteException
	{
		// The properties map is ignored; every call returns a new provider.
		return new PRuleExecutionSetProvider();
	}

	/**
	 * Get a local rule execution set provider.
	 * 
	 * The returned local provider object can be used to directly create
	 * the rule execution sets through its createRuleExecutionSet() methods.
	 * 
	 * @param aProperties
	 * 		any properties needed to create the local provider.
	 * @return	the created local rule execution set provider.
	 *
	 * @exception	RemoteException
	 * 		if there is an error making the remote connection.
	 */
	public LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map aProperties) throws RemoteException
	{
		return new PRLocalRuleExecutionSetProvider();
	}

	/**
	 * Registers a rule execution set.
	 * 
	 * @param aURI
	 * 		the URI to which the rule execution set is to be registered.
	 * @param aRuleExecutionSet
	 * 		the rule execution set instance.
	 * @param aMapProperties
	 * 		registration related properties used by this API to pass additional
	 * 		properties, if any.
	 */
	public void registerRuleExecutionSet(String aURI, RuleExecutionSet aRuleExecutionSet, Map aMapProperties) throws RuleExecutionSetRegisterException, RemoteException
	{
      if (oLog.isDebugEnabled()) oLog.debug("registerRuleExecutionSet() - Start");

        RuleSession oSession = null;
        
    // This requires the execution set to be a PRuleExecutionSet, or a ClassCastException is
    // thrown. The first two key parts form the package.class prefix that is compared with existing
    // registrations.
    String[] keyparts = ((PRuleExecutionSet)aRuleExecutionSet).getDbKey();
    String pacl = keyparts[0] + "." + keyparts[1];
    
    //
    // Deregister any other execution set already bound to this URI,
    // so that the URI is unique.
    // 
     List registrations = ((PRRuntime)mRuleRunTime).getRegistrations(true);

    try
    {
      // Each registration string must contain "(...)" around a package.class value. A string that
      // starts with aURI but has a different package.class inside the parentheses is deregistered
      // first, so only one set stays bound to the URI.
      for (int i=0; i<registrations.size(); i++)
      {
        String reg = (String)registrations.get(i);
        if (reg.startsWith(aURI) &&
            (reg.indexOf("(" + pacl) == -1))
        {
                if (oLog.isDebugEnabled()) oLog.debug("Found execution set bound with same uri, deregistering it");
          // This takes the text between the first '(' and the first ')'. For example,
          // "uri(pkg.Cls.m)" yields "pkg.Cls.m".
          String package_dot_class = reg.substring(reg.indexOf('(')+1, reg.indexOf(')'));
          // The caller's map is modified in place, and the same map is later passed to the
          // registration session and to the engine.
          if (aMapProperties == null)
          {
            aMapProperties = new HashMap();
          }
          aMapProperties.put("package.class.method", package_dot_class);
          deregisterRuleExecutionSet(aURI, aMapProperties);
        }
      }
    }
    catch(RuleExecutionSetDeregistrationException e)
    {
      // Deregistration failures are rethrown as registration exceptions, so that callers see only
      // the checked types this method declares.
      throw new RuleExecutionSetRegisterException("Error deregistering a rule execution set that was previousely registered with this URI ", e);
    }

        if (oLog.isDebugEnabled()) oLog.debug("Done verifying URI is unique");


	try
    {
        // All three session-creation failures are wrapped the same way, with the cause attached.
        oSession = mRuleRunTime.createRuleSession(REGISTRATION_SERVICE_URI, aMapProperties, RuleRuntime.STATELESS_SESSION_TYPE);
    }
    catch(RuleSessionTypeUnsupportedException ex)
    {
        throw new RuleExecutionSetRegisterException("Error registering rule set ", ex);
    }
    catch(RuleSessionCreateException ex)
    {
          throw new RuleExecutionSetRegisterException("Error registering rule set ", ex);
    }
    catch(RuleExecutionSetNotFoundException ex)
    {
          throw new RuleExecutionSetRegisterException("Error registering rule set ", ex);
    }
        
	  // Slot layout: code, URI, set, properties, session. It must match what JSR94Impl expects for
	  // REGISTERRULEEXECUTIONSET.
	  Object[] oRequestTxn = ObjectArrayFactory.acquire(5);
	  oRequestTxn[0] = IntegerPool.get(JSR94Transaction.REGISTERRULEEXECUTIONSET);
	  oRequestTxn[1] = aURI;
	  oRequestTxn[2] = aRuleExecutionSet;	
	  oRequestTxn[3] = aMapProperties;
	  // This casts to PRStatelessRuleSession; the runtime's createRuleSession must return that
	  // type.
	  oRequestTxn[4] = ((PRStatelessRuleSession)oSession).getRuleSession();

	  try
	  {
		PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", oRequestTxn);
	  }
	  catch (ConfigurationException e)
	  {
                    throw new RuleExecutionSetRegisterException("Error starting engine ", e);
	  }
	  catch (Exception e)
	  {
                    // Any other failure from the engine is wrapped, including runtime exceptions.
                    throw new RuleExecutionSetRegisterException("Exception in invokeEngine ", e);
	  }

      if (oLog.isDebugEnabled()) oLog.debug("registerRuleExecutionSet() - End");
    
	}

	/**
	 * Deregisters the rule execution set identified by URI.
	 * 
	 * @param aURI
	 * 		the URI to which the rule execution set is registered.
	 * @param aMapProperties
	 * 		registration related properties used by this API to pass additional
	 * 		properties, if any.
	 */
	public void deregisterRuleExecutionSet(String aURI, Map aMapProperties) throws RuleExecutionSetDeregistrationException, RemoteException
	{
	  RuleSession oSession = null;
	    
        try
        {
	       // Null properties are passed here, unlike in registration; the map goes to the engine
	       // in slot 2 instead.
	       oSession = mRuleRunTime.createRuleSession(DEREGISTRATION_SERVICE_URI, null, RuleRuntime.STATELESS_SESSION_TYPE);
        }
            catch(RuleSessionTypeUnsupportedException ex)
        {
                    throw new RuleExecutionSetDeregistrationException("Error registering rule set " + ex);
        }
            catch(RuleSessionCreateException ex)
            {
                    throw new RuleExecutionSetDeregistrationException("Error registering rule set " + ex);
            }
            catch(RuleExecutionSetNotFoundException ex)
            {
                    throw new RuleExecutionSetDeregistrationException("Error registering rule set " + ex);
            }

		   // Slot layout: code, URI, properties, session. It is four entries, one fewer than
		   // registration.
		   Object[] oRequestTxn = ObjectArrayFactory.acquire(4);
		   oRequestTxn[0] = IntegerPool.get(JSR94Transaction.DEREGISTERRULEEXECUTIONSET);
		   oRequestTxn[1] = aURI;
		   oRequestTxn[2] = aMapProperties;
		   oRequestTxn[3] = ((PRStatelessRuleSession)oSession).getRuleSession();

		  try
		  {
			PRRuntime.getEngine().invokeEngine("com.lanritec.belvarex.integration.engine.internal.services.jsr94.JSR94Impl", oRequestTxn);
		  }
		  catch (ConfigurationException e)
		  {
					throw new RuleExecutionSetDeregistrationException("Error starting engine " + e);
		  }
		  catch (Exception e)
		  {
					throw new RuleExecutionSetDeregistrationException("Exception in invokeEngine " + e);
		  }
		 
          // The pooled array is returned only on success; when invokeEngine throws, this line is
          // skipped.
          ObjectArrayFactory.release(oRequestTxn);
	}

    /** Class-loading helper for the log field initializer above.
     */
    static Class classForName(String pClassName)
    {
      try {
        return Class.forName(pClassName);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
  
}
