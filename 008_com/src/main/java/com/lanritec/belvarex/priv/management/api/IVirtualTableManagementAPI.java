package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Interface for accessing details and virtual management functions on rules
 *
 */
public interface IVirtualTableManagementAPI 
{
  /**
   * Registered with ModuleVersion when the interface is first initialized. Every operation targets
   * a rule by its key on the given node. Only getRuleDetail also needs a requestor id.
   */
  static final String VERSION = ModuleVersion.register("$Id: IVirtualTableManagementAPI.java 207839 2016-08-16 13:32:44Z developer3 $");
  
  /**
   * Print out details about the last loadToVirtualTable call for this rule
   * @param nodeId
   * @param requestorId
   * @param pRuleKey
   * @return PegaManagementStringResult with information on remote rulecall
   */
  public PegaManagementStringResult getRuleDetail(String nodeId, String requestorId, String pRuleKey);
  
  /**
   * Load the rule locally.
   * @param nodeId
   * @param pRuleKey
   * @return PegaManagementStringResult with information on reload results
   */
  public PegaManagementStringResult reloadRule(String nodeId, String pRuleKey);
  
  /**
   * Reassemble the rule.
   * @param nodeId
   * @param pRuleKey
   * @return PegaManagementStringResult with information on reassembly results
   */
  public PegaManagementStringResult reassembleRule(String nodeId, String pRuleKey);
}
