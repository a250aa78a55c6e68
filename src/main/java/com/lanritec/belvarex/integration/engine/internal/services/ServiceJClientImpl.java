/*
 * Lets Java code run BelvaRex service rules after starting the engine, in one of two modes chosen
 * by which init method is called. initStateful builds one session from merged properties and
 * reuses it for every invoke until release. initStateless only starts the engine, and each invoke
 * then opens a new session from its own arguments. The property merge reads a classpath properties
 * file once per instance and filters out naming keys.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.context.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Java client for BelvaRex services. A stateful client reuses one session across invoke calls; a
 * stateless client creates a new session per call.
 */
public class ServiceJClientImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: ServiceJClientImpl.java 99841 2014-07-31 16:59:29Z asmith $");


  private ServiceSessionImpl mSession = null;
  /**
   * Defaults to false, so invoke on an object with no init call takes the stateless path without
   * starting the engine.
   */
  private boolean mIsStateful         = false;

  public void initStateful(String aServiceClassURI, HashMap aSessionProperties)
                                                                    throws Exception
  {
    mIsStateful = true;

    HashMap mProperties = new HashMap();
    Engine engine       = BelvaRex.getEngine();

    // A return of -1 from startEngine is the only result treated as failure.
    if (engine.startEngine() == -1)
      throw new Exception("Unable to start engine.");

    mProperties = getServiceProperties(aSessionProperties);
    if (mProperties == null)
      mProperties = new HashMap();
    // Put after the merge, so it replaces any ServiceType from the file or the caller; the null
    // check above covers the case where neither source gave properties.
    mProperties.put("ServiceType", "Java");

    mSession = new ServiceSessionImpl(aServiceClassURI,mProperties,true);
  }

  public void initStateless() throws Exception
  {
    mIsStateful = false;
    Engine engine = BelvaRex.getEngine();

    if (engine.startEngine() == -1)
      throw new Exception("Unable to start engine.");
  }

  public ArrayList invoke(String aServiceURI, HashMap aServiceProperties,
                          ArrayList aReqParams) throws Exception
  {
    ArrayList resultList = null;

    if (mIsStateful)
    {
      // With no session, a stateful invoke returns null rather than failing.
      if (mSession != null)
      {
        mSession.setServiceMethod(aServiceURI);
        resultList = mSession.executeRules(aReqParams);
      }
    }
    else
    {
      ServiceSessionImpl session = null;
      HashMap Properties         = new HashMap();

      // Put before the caller's properties, so on this path a caller value for ServiceType wins;
      // this path neither reads the properties file nor drops naming keys.
      Properties.put("ServiceType", "Java");
      if (aServiceProperties != null)
          Properties.putAll(aServiceProperties);

      session = new ServiceSessionImpl(aServiceURI,Properties,false);
      resultList = session.executeRules(aReqParams);
    }

    return resultList;
  }

  /**
   * Releases (closes) this service.
   */
  public void release() throws Exception
  {
    // Stateless sessions are not kept, so there is nothing to release for them.
    if (mIsStateful)
    {
      if (mSession != null)
        mSession.release();
    }
  }

  protected Properties mLoadedSessionProperties = null;
  protected boolean mPropertiesLoaded = false;

  protected HashMap getServiceProperties(HashMap aSessionProperties) throws Exception
  {
    HashMap returnProperties = null;
    HashMap serviceProperties = null;

    // The file is read at most once per instance, because mPropertiesLoaded is set even when
    // loading fails.
    if (!mPropertiesLoaded)
      loadProperties();

    // File values go in first and caller values after, so on a shared key the caller's value wins:
    // file a=1 with caller a=2 gives a=2.
    if (mLoadedSessionProperties != null)
    {
      returnProperties = new HashMap(mLoadedSessionProperties.size());
      returnProperties.putAll(mLoadedSessionProperties);
      if (aSessionProperties != null)
        returnProperties.putAll(aSessionProperties);
    }
    else
    {
      if (aSessionProperties != null)
      {
        returnProperties = new HashMap(aSessionProperties.size());
        returnProperties.putAll(aSessionProperties);
      }
    }

    // Keys starting with javax.naming. and the two JNDI name keys are dropped, and every key must
    // be a String or the cast throws ClassCastException. Null is returned when neither the file
    // nor the caller supplied properties.
    if (returnProperties != null)
    {
      Iterator iter = returnProperties.keySet().iterator();
      serviceProperties = new HashMap();
      while(iter.hasNext())
      {
        String key = (String)iter.next();
        if (!key.startsWith("javax.naming.") &&
            !key.equals("PRServiceStatefulJNDIName") &&
            !key.equals("PRServiceStatelessJNDIName"))
        {
          serviceProperties.put(key,returnProperties.get(key));
        }
      }
    }


    return serviceProperties;
  }

  protected void loadProperties() throws Exception
  {
    InputStream is = null;
    URL propertyResource = null;
    try
    {
      // A missing resource or a failure opening it is ignored and leaves mLoadedSessionProperties
      // null.
      propertyResource = this.getClass().getResource("/BelvaRexSession.properties");
      if (propertyResource != null)
      {
        is = propertyResource.openStream();
      }
    }
    catch (Exception e)
    {
      // do nothing
    }

    if (is != null)
    {
      try
      {
        // Loads a properties file
        mLoadedSessionProperties = new Properties();
        mLoadedSessionProperties.load(is);
      }
      catch (Exception ex)
      {
        mPropertiesLoaded = true;
        throw new Exception("Unable to load properties file BelvaRexSession, " +
                            ex.toString());
      }
      finally
      {
        try
        {
          is.close();
        }
        catch (IOException ex1)
        {
          // Don't really care
        }
      }
    }

    mPropertiesLoaded = true;
  }
}
