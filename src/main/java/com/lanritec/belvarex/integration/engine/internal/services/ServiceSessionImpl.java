package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.integration.engine.external.services.ServiceSession;
import com.lanritec.belvarex.integration.engine.internal.services.jsr94.RuleServiceSession;
import com.lanritec.belvarex.integration.engine.internal.services.jsr94.ServiceHelper;
import com.lanritec.belvarex.integration.engine.internal.services.jsr94.ServiceInterfaceFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Provides a session context for stateful and stateless services
 *
 */
public class ServiceSessionImpl implements Serializable, ServiceSession
{
    private static final String VERSION = ModuleVersion
      .register("$Id: ServiceSessionImpl.java 41709 2012-12-14 14:51:11Z jsmith@mail.example $");

    static final long serialVersionUID = 1605070119251920000L;
  
    /** Used to identify the service code of Java service */
    public static final String SERVICE_CODE_JAVA   = "Java";

    /** Used to identify the service code of JSR-94 service */
    public static final String SERVICE_CODE_JSR94  = "JSR94";

    /** Used to identify the service code of SAPJCo service */
    public static final String SERVICE_CODE_SAPJCO = "SAPJCo";

    /** 
     * Used to get/set the username to this ServiceSession. 
     */
    public static final String USERNAME = "UserName";             

    /** 
     * Used to get/set the password to this ServiceSession. 
     */
    public static final String PASSWORD = "Password";             

    /** 
     * Used to set the Host Name to the ServiceSession.
     */
     public static final String REMOTELOGHOST = "RemoteLogHost";
     /** 
      * Used to set the Port to the ServiceSession.
      */
  
   public static final String REMOTELOGPORT = "RemoteLogPort";
  

    private static final LogHelper oLog = new LogHelper(ServiceSessionImpl.class);
    private static final ServiceHelper oServiceHelper = 
                       ServiceInterfaceFactory.getServiceHelper(1);

    private ServiceInfo mServiceInfo        = null;
    private boolean     mIsStateful         = false;
    private HashMap     mProperties         = null;
    private boolean     mIsReleased         = true; 
    private Object      mPassivatedContext  = null;
    private RuleServiceSession mServiceSession   = null;

    public ServiceSessionImpl(String aServiceURI, HashMap aProperties, boolean aStateful)
                                              throws PRServiceException
    {
      if(oLog.isDebugEnabled())
          oLog.debug("Constructor --Start");

       //if it is a stateful service without a method name, append a wildcard method name
       if(aStateful)
       {
          mIsStateful = true;
          // A stateful URI with exactly two dot-separated parts has no method name, so ".*" is
          // appended as a wildcard; URIs with one or three or more parts are left as they are.
          StringTokenizer st = new StringTokenizer(aServiceURI, ".");
          if(st.countTokens() == 2)
          {
             aServiceURI=aServiceURI+".*";
          }
          
       }

        // The URI is resolved before the null check, so a null lookup result and a null property
        // map both end in IllegalArgumentException rather than a later NullPointerException.
        mServiceInfo = oServiceHelper.getServiceInfo(aServiceURI);
        if (mServiceInfo == null || aProperties == null)
        {
            oLog.error("Constructor- Arguments passed can not be Null");
            throw new IllegalArgumentException("Constructor- Arguments passed can not be " +
                                                "Null/Invlalid");
        }

        mProperties = aProperties;

        if(oLog.isDebugEnabled())
           oLog.debug("Constructor -- End");


       if(aStateful)
        {
            // Only a stateful session holds a started rule session for its whole life; mIsReleased
            // turns false only after start() returns, so a failed start leaves the object marked
            // released.
            mServiceSession = oServiceHelper.getRuleServiceSession(mServiceInfo, mProperties);
            mServiceSession.start(); 
            mIsReleased = false;
        }

    }

    public ArrayList executeRules(ArrayList aInputObjects) throws PRServiceException
    {
        RuleServiceSession session = null;
        if(oLog.isDebugEnabled())
           oLog.debug("executeRules() - Start");


        // A stateful session cannot run after release(); a stateless one never checks the flag
        // because it builds a fresh session per call.
        if(mIsStateful && mIsReleased)
        {
           oLog.error("executeRules() - Exception");
           //Cant use this, if the rule session has been released. 
           throw new PRServiceException("Session has been released");
        }
        
        ArrayList outputList  = null;

        if(mIsStateful)
        {
            // The result is cast to ArrayList, so the rule session must return that type or a
            // ClassCastException follows.
            outputList = (ArrayList)mServiceSession.executeRule(aInputObjects);
        }
        else
        {
            // Stateless path: each call starts and stops its own rule session. stop() runs even
            // when executeRule throws.
            session = oServiceHelper.getRuleServiceSession(mServiceInfo, mProperties);
            session.start();
            try
            {
                outputList = (ArrayList)session.executeRule(aInputObjects);
            }
            finally
            {
                session.stop(); 
            }
        }

        if(oLog.isDebugEnabled())
           oLog.debug("executeRules() - End");

        return outputList; 
    }

    public void release() throws PRServiceException
    {
         if(oLog.isDebugEnabled())
            oLog.debug("release() - Start");

         // Guarded by the flag so a second release(), or release() on a stateless session, does
         // nothing instead of stopping twice.
         if(!mIsReleased)
         {
				   mServiceSession.stop();
				   mIsReleased = true;
         }

         if(oLog.isDebugEnabled())
            oLog.debug("release() - End");
     }

    /**
     * Called to set service method property
     */
    public void setServiceMethod(String aMethodName)
    {
        // For a stateless session mServiceSession is null, so only mServiceInfo is updated and
        // each later call builds its session from it.
        mServiceInfo.setMethodName(aMethodName);
        if(mServiceSession != null)
            mServiceSession.setServiceMethod(aMethodName);

    
    }

     //After the session object is read from the stream
     //activate the passivated requestor
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
       // defaultReadObject restores mServiceSession and the passivated context written by
       // writeObject; the context is handed back to the session and then dropped so it is not held
       // or re-serialized.
       in.defaultReadObject();

       activateRequestor(mPassivatedContext);

       mPassivatedContext  = null; 
    }

    //Passivate the requestor and write to the stream
    private void writeObject(ObjectOutputStream out)
    throws IOException
    {
        //Passivate the requestor
       mPassivatedContext = passivateRequestor();

        //Now write it to the stream
        out.defaultWriteObject();
    }

    private void activateRequestor(Object aPassivatedContext)
    {
        // Needs a non-null mServiceSession, so only stateful sessions survive a serialization
        // round trip.
        mServiceSession.activateRequestor(aPassivatedContext);
    }

    private Object passivateRequestor()
    {
        return mServiceSession.passivateRequestor();
    }

}
