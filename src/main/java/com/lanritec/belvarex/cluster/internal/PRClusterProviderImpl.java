package com.lanritec.belvarex.cluster.internal;

import com.lanritec.belvarex.cluster.external.PRClusterProvider;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRDistributedMapCategory;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.util.Map;
import java.util.Set;

/**
 * This is the provider class for PRCluster subsystem.
 * 
 * @deprecated
 */

@Deprecated
public final class PRClusterProviderImpl extends SubsystemProviderImpl implements PRClusterProvider
{
  static private final String VERSION = ModuleVersion.register("$Id: PRClusterProviderImpl.java 186432 2016-04-08 12:01:16Z ExampleAuthor $");
  
  static protected final LogHelper oLog = new LogHelper(PRClusterProviderImpl.class);
  static protected final String PULSE_TRANSPORT = "initialization/pulse/transport";
  
  String mPulseType = null;

  public PRClusterProviderImpl()
  {
  }

  @Override
  public void initialize()
  {
  }

  @Override
  public PRCluster getInstance()
  {
    return PRClusterImpl.getInstance();
  }

  @Override
  public PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    // These constructors always return null; the provider creates no per-thread or per-requestor
    // state.
    return null;
  }

  @Override
  public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor,
                                               Map aPassivatedContext)
  {
    return null;
  }

  @Override
  public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor,
                                                   Map aPassivatedContext)
  {
    return null;
  }
  
  /**
   * This method returns the Set of Distributed Category objects
   * that are supported by this Platform<p>
   * 
   * Implementation: Provider<br>
   * 
   * @publishedAPI
   */
  @Override
  public Set<PRDistributedMapCategory> getDistributedMapCategories()
  {
    return PRDistributedObjectCategories.getDistributedMapCategories();
  }

  /**
   * This method returns true if the pulse message should be sent over the cluster transport
   * versus the local subscription transport
   * 
   * Implementation: Provider<br>
   * 
   * @return boolean
   */
  @Override
  public boolean useClusterSystemPulse()
  {
    // The unsynchronized null check is a fast path; setSystemPulseTransport() checks again under
    // the lock, so the transport is worked out only once.
    if ( mPulseType == null )
    {
      setSystemPulseTransport();
    }

    // The comparison is case-sensitive, unlike the check for "none" above, so a setting of
    // "Cluster" does not select cluster transport.
    return ("cluster").equals(mPulseType);
  }
  
  /**
   * This method returns the system pulse transport mechanism
   */
  @Override
  public String getSystemPulseTransportMechanism()
  {
    if ( mPulseType == null )
    {
      setSystemPulseTransport();
    }
    
    return mPulseType;
  }
  
  private synchronized void setSystemPulseTransport()
  {
    if ( mPulseType == null )
    {
      // A cluster protocol of "none" always forces database pulses, whatever the settings say.
      if("none".equalsIgnoreCase(PREngineProvider.getCluster().getInstance().getClusterProtocol()))
      {
        mPulseType = "database";
        return;
      }

      // The order of lookup is the local setting first, then the dynamic system setting
      // "Pega-Engine", and "cluster" when neither is set.
      mPulseType = PREngineProvider.getExec().getSettings().getSetting(PULSE_TRANSPORT);
      if(mPulseType == null)
      {
        mPulseType = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", PULSE_TRANSPORT);
      }
      if(mPulseType == null)
      {
        mPulseType = "cluster";
      }
    }
    
    // This message is logged on every call to this method, even when another thread has already
    // set the value.
    oLog.infoForced("Using system pulse type: " + mPulseType);
  }

  /** 
   * This method returns the NodeClassification subsystem provider.
   * 
   * Implementation: Provider<br>
   * 
   * Post conditions
   * - provider is non-null
   * 
   * @publishedAPI
   */
  @Override
  public NodeClassification getNodeClassification()
  {
    return NodeClassificationImpl.getInstance();
  }
}
