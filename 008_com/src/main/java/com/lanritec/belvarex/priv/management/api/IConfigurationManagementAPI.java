package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Reads configuration settings and prconfig.xml contents per node or per tier.
 */
public interface IConfigurationManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id:$");

  /**
   * Returns configuration settings of selected node
   *
   * @param nodeId identifies selected node
   * @return ClipboardPage holding configuration settings
   */
  public ClipboardPage getConfigurationSettings(String nodeId);
  /**
   * Returns configuration settings of entire tier
   *
   * @param tierName identifies tier
   * @return ClipboardPage holding configuration settings of selected tier
   */
  public ClipboardPage getConfigurationSettingsForTier(String tierName);

  /**
   * Retrieve prconfig.xml contents for selected node
   *
   * @param nodeId identifies selected node
   * @return prconfig.xml file
   */
  public PegaManagementBytesResult getPRConfigFile(String nodeId);

  /**
   * Retrieve consolidated prconfig.xml contents for selected tier
   *
   * @param tierName identifies tier
   * @return prconfig.xml file
   */
  public PegaManagementBytesResult getPRConfigFileForTier(String tierName);
  /**
   * API to retrieve all the config settings in a JSON string
   * @param nodeId
   * @param categoryName
   * @return String
   */
  public PegaManagementStringResult getConfigurationSettingsInJSON(String nodeId,String categoryName);
}
