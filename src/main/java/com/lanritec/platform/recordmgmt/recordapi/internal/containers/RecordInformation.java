/*
 * Answers questions about one record by reading its page properties each time and passing
 * class-level questions to the record management utilities; nothing is cached. As a result, values
 * written onto the page, such as the pair TransitionState.FOUND applies, show up in later answers.
 * Several methods cost a class lookup on every call.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Facts about the record page, read from the page and its class definition on demand. Data
 * instances keep their ruleset in pyRuleSetName, rules in pyRuleSet.
 */
public class RecordInformation implements IRecordInformation
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * isTestCaseRule compares with equals, so only this exact class name counts as a test case.
   */
  private static final String TEST_CASE_CLASS = "Rule-Test-Unit-Case";

  private final ClipboardPage page;
  private final IRecordManagementUtils utils;

  public RecordInformation(ClipboardPage page, IRecordManagementUtils utils)
  {
    this.page = page;
    this.utils = utils;
  }

  @Override
  public ClipboardPage getPage()
  {
    return page;
  }

  @Override
  public boolean isVersioned()
  {
    return utils.doesClassUseVersioning(getObjClass());
  }

  @Override
  public boolean doesClassHaveKeys()
  {
    return utils.doesClassHaveKeys(getObjClass());
  }

  @Override
  public boolean isDataObject()
  {
    return utils.isDataObject(getObjClass());
  }

  @Override
  public boolean doesObjectExist()
  {
    return utils.doesObjectExist(page);
  }

  @Override
  public boolean doesUseInheritance()
  {
    return utils.doesClassUseInheritance(getObjClass());
  }

  @Override
  public String getObjClass()
  {
    return page.getString("pxObjClass");
  }

  @Override
  public boolean isTestCaseRule()
  {
    return TEST_CASE_CLASS.equals(getObjClass());
  }

  @Override
  public String getAppliesToClass()
  {
    return page.getString("pyClassName");
  }

  @Override
  public String getRuleset()
  {
    // The property read depends on isDataObject, so each call to getRuleset also looks up the
    // class.
    return page.getString(isDataObject() ? "pyRuleSetName" : "pyRuleSet");
  }

  @Override
  public String getRuleset(String def)
  {
    String rs = getRuleset();
    // A blank pyRuleSet with the default "X", for example, returns "X".
    return StringUtils.isBlank(rs) ? def : rs;
  }

  /**
   * The ruleset the record has in the database, which an open page may have changed since.
   */
  @Override
  public String getActualOriginalRuleset()
  {
    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", getObjClass());
    // Lookup is by class and instance key, so the ruleset stored in the database is read even when
    // the page's pyRuleSet has been edited.
    keys.putString("pzInsKey", page.getString("pzInsKey"));
    return utils.getRulesetFromDB(keys);
  }

  @Override
  public String getRulesetOfAppliesToClass()
  {
    // Uses pyClassName as read, with no fallback to pxObjClass when it is blank.
    return utils.getRulesetOfClass(getAppliesToClass());
  }

  @Override
  public String getRulesetVersion()
  {
    return page.getString("pyRuleSetVersion");
  }

  @Override
  public boolean isInBranchRuleset()
  {
    // The match ignores case, so "Sales_Branch_Fix", the name form DeveloperPreferences.areValid
    // builds, counts as a branch ruleset.
    return getRuleset().toLowerCase().contains("_branch_");
  }

  @Override
  public String getInsId()
  {
    return page.getString("pxInsId");
  }

  @Override
  public boolean shouldApplyClassRuleset()
  {
    return utils.shouldApplyClassRuleset(getObjClass());
  }
}
