package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Provides access to some utilities related to high availability.
 */
public class HighAvailabilityUtilsImpl implements IPegaHighAvailabilityUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: HighAvailabilityUtilsImpl.java 161930 2015-11-05 15:27:12Z DevUserThree $");
  private static final LogHelper oLog = new LogHelper(HighAvailabilityUtilsImpl.class);
  /**
   * Supplies the dynamic setting read when a cluster-upgrade instance changes.
   */
  private final SystemSettings settings;
    
  public HighAvailabilityUtilsImpl(SystemSettings aSettings)
  {
    settings = aSettings;
  }
  
  /**
   * Quiesce system pulse handler. Performs the operations associated with the quiescence request passed in.
   *
   * @param pulseParameters  the quiesce pulse parameters
   */
  public void handleQuiesceSystemPulse(String pulseParameters)
  {
    // All operations delegate to the node singleton; some need the PRNodeImpl cast, so that
    // singleton must be a PRNodeImpl.
    PRNodeImpl.getQuiesceManager().handleQuiesceSystemPulse(pulseParameters);
  }

  /**
   * Complete quiesce process.
   */
  public void completeQuiesce()
  {
    ((PRNodeImpl)PRNodeImpl.getInstance()).attemptCompleteQuiesce();
  }

  /**
   * Submit a request to target nodes to quiesce
   * @param nodeIds - nodes to quiesce
   * @param aQuiesceState - which quiesce action (quiesce or stop quiesce)
   * @param aPerformOnThisNode - also do the operation on this node
   */
  public void quiesceRequestToNodes(String[] nodeIds, PegaNode.QreqPulseMode aQuiesceState, boolean aPerformOnThisNode) {
    PRNodeImpl.getInstance().quiesceRequestToNodes(nodeIds, aQuiesceState, aPerformOnThisNode);
  }

  /**
   * Get number of active non-quiesce admin user sessions on current node.
   *
   * @return the number of such sessions
   */
  public int getActiveNonQuiesceAdminUserCount(){
    return ((PRNodeImpl)PRNodeImpl.getInstance()).getActiveNonQuiesceAdminUserCount();
  }
  
  /**
   * Are we in the middle of quiescing?
   * @return true if the node is in quiesce state
   */
  public boolean isInQuiesceState(){
    return PRNodeImpl.getInstance().isInQuiesceState();
  }
  

    
  @Override
  public boolean isClusterUpgrading() {
    return PRNodeImpl.getInstance().isClusterUpgrading();
  }

  @Override
  public void setClusterUpgrading(boolean isClusterUpgrading) {
    PRNodeImpl.getInstance().setClusterUpgrading(isClusterUpgrading);
  }

  @Override
  public boolean isZeroDowntimeUpgrade() {
    return PRNodeImpl.getInstance().isZeroDowntimeUpgrade();
  }
  
  /**
   * Whether a patch is being applied to the cluster, as the Pega-Engine dynamic setting
   * PatchUpgradeInProgress says (beside ZeroDowntimeUpgradeInProgress for upgrades).
   */
  @Override
  public boolean isPatchUpgradeInProgress() {
    return Boolean.valueOf(settings.getDynamic("Pega-Engine", "PatchUpgradeInProgress"));
  }

  public void noteChange(ClipboardPage aPage)
  {
    // Reacts only to pages whose pxInsName contains ISCLUSTERUPGRADING; the flag becomes true only
    // for a setting of "true" ignoring case, and a missing setting gives false.
    if((aPage.getIfPresent("pxInsName") != null) && (aPage.getIfPresent("pxInsName").getStringValue()).contains("ISCLUSTERUPGRADING"))
    {
     
      setClusterUpgrading(Boolean.valueOf(settings.getDynamic("Pega-Engine","IsClusterUpgrading")));
    }
   
  }
}
