package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;

import java.io.Serializable;
import java.util.List;

/**
 * Metadata about an individual hotfix.
 *
 * It contains metadata about the hotfix itself, as well as metadata about its individual components.
 * <p>
 * <p>
 * This class is not for use by customers. It may change at any time without notice.
 */
public interface HotfixStatus extends Serializable {
  // Register this module with the version of this file.
  public static final String VERSION = ModuleVersion.register("$Id: HotfixStatus.java 119025 2015-01-05 20:37:47Z JaneDoe $");

  /**
   * Returns the ID of this hotfix.
   */
  public String getID();

  /**
   * Returns the status of this hotfix.
   */
  public HotfixInstallStatus.HotFixInstallStatus getInstallStatus();

  /**
   * Returns metadata about this hotfix.
   */
  public String getReadMe();

  /**
   * Returns the target product
   */
  public String getTargetProduct();

  /**
   * Returns the target release
   */
  public String getTargetRelease();

  /**
   * Returns dependencies of this hotfix
   */
  public List<HotfixStatus> getDependencies();

  /**
   * Returns the HotFixDescription
   */
  public String getDescription();

  /**
   * Returns whether this Hotfix is FNIBUM
   */
  public boolean isFNIBUM();

  /**
   * Returns a list of all code changes
   */
  public List<CodeInstallInfo> getCodeChanges();

  /**
   * Returns a list of all rule changes
   */
  public List<RuleInstallInfo> getRuleChanges();

  /**
   * Returns a list of all schema changes
   */
  public List<RuleInstallInfo> getSchemaChanges();

  /**
   * Returns a list of all Data (Non-Rule Resolved) Instance changes
   */
  public List<RuleInstallInfo> getDataNRRChanges();

  /**
   * Returns the HotFix Page in ClipboardPage format
   */
  public ClipboardPage getPageValue();
}
