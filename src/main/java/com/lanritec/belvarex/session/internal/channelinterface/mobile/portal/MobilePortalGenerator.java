/*
 * Creates, updates and deletes the portal rule of a mobile channel, looking it up by its owner
 * name. createOrUpdatePortal reuses an existing portal unless an update is forced, and places a
 * new one in the first ruleset of the current application. removePortalIfExists deletes the portal
 * if present and logs any failure. Neither method commits after its save or delete.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.portal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.mobile.portal.IMobilePortalGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generates the portal (Rule-Portal, keyed by pyOwner) of a mobile channel in the first ruleset of
 * the application it belongs to, and removes it when the channel goes.
 */
public class MobilePortalGenerator implements IMobilePortalGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: MobilePortalGenerator.java $");
  private static final LogHelper oLog = new LogHelper(MobilePortalGenerator.class);

  private final PublicAPI mTools;

  public MobilePortalGenerator(PublicAPI aTools)
  {
    mTools = aTools;
  }

  /**
   * @return the key (pzInsKey) of the portal: an existing one is kept unless the update is forced
   */
  @Override
  public String createOrUpdatePortal(String applicationName, String portalName, String portalLabel, String portalDescription, boolean forceUpdate)
      throws RuleGenerationException
  {
    if (StringUtils.isBlank(portalName))
    {
      throw new RuleGenerationException("A portal name is required");
    }
    ClipboardPage portal = openPortal(portalName);
    // Without forceUpdate an existing portal is returned untouched, even if its label or
    // description differ from the ones passed in.
    if (portal != null && !forceUpdate)
    {
      return portal.getString("pzInsKey");
    }
    // Owner and ruleset are set only for a new portal; a forced update of an existing one changes
    // just label and description and keeps its ruleset.
    if (portal == null)
    {
      portal = mTools.createPage("Rule-Portal", "");
      portal.putString("pyOwner", portalName);
      String[] ruleSet = applicationRuleSet(applicationName);
      portal.putString("pyRuleSet", ruleSet[0]);
      portal.putString("pyRuleSetVersion", ruleSet[1]);
    }
    portal.putString("pyLabel", portalLabel);
    portal.putString("pyDescription", portalDescription);
    try
    {
      // A save failure is raised as RuleGenerationException naming the portal.
      mTools.getDatabase().save(portal, false, false);
    }
    catch (DatabaseException e)
    {
      throw new RuleGenerationException("Unable to save portal " + portalName, e);
    }
    return portal.getString("pzInsKey");
  }

  @Override
  public void removePortalIfExists(String portalName)
  {
    ClipboardPage portal = openPortal(portalName);
    if (portal == null)
    {
      return;
    }
    try
    {
      // A DatabaseException on delete is logged, not thrown to the caller.
      mTools.getDatabase().delete(portal, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to remove portal " + portalName, e);
    }
  }

  private ClipboardPage openPortal(String aPortalName)
  {
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Portal");
    keys.putString("pyOwner", aPortalName);
    try
    {
      // A lookup failure is treated like a missing portal and logged only at debug level, so
      // createOrUpdatePortal then builds a new one.
      return mTools.getDatabase().open(keys, false);
    }
    catch (DatabaseException e)
    {
      oLog.debug("No portal " + aPortalName + ": " + e.getMessage());
      return null;
    }
  }

  /** @return name and version of the first ruleset of the application ("Name:Version" entries of pyRuleSets) */
  private String[] applicationRuleSet(String aApplicationName) throws RuleGenerationException
  {
    ClipboardPage application = mTools.findPage("Application");
    // Only the current application's page is used. There must be one, and a non-blank name must
    // match its pyRuleName; a blank name accepts whichever application is current.
    if (application == null || (StringUtils.isNotBlank(aApplicationName) && !aApplicationName.equals(application.getString("pyRuleName"))))
    {
      throw new RuleGenerationException("The portal is generated in the rulesets of the current application, not of " + aApplicationName);
    }
    ClipboardProperty ruleSets = application.getIfPresent("pyRuleSets");
    if (ruleSets == null || ruleSets.size() == 0)
    {
      throw new RuleGenerationException("Application " + aApplicationName + " has no ruleset for the portal");
    }
    String first = ruleSets.getStringValue(1);
    int colon = first.indexOf(':');
    // Splits at the first colon, e.g. Sales:01-02-03 gives Sales and 01-02-03; an entry without a
    // colon gives the whole entry as name and an empty version.
    return colon < 0 ? new String[] { first, "" } : new String[] { first.substring(0, colon), first.substring(colon + 1) };
  }
}
