/*
 * Describes the record whose ruleset is being chosen: its clipboard page, class, applies-to class,
 * ruleset and version, and traits such as versioning, keys, existence and inheritance.
 * ChooseBestRulesetHelpers passes getRuleset() as the current ruleset and isDataObject() as the
 * data-type flag when it checks a branch.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IRecordInformation
{

  ClipboardPage getPage();

  boolean isVersioned();

  boolean doesClassHaveKeys();

  boolean isDataObject();

  boolean doesObjectExist();

  boolean doesUseInheritance();

  String getObjClass();

  boolean isTestCaseRule();

  String getAppliesToClass();

  String getRuleset();

  String getRuleset(String def);

  String getActualOriginalRuleset();

  String getRulesetOfAppliesToClass();

  String getRulesetVersion();

  boolean isInBranchRuleset();

  String getInsId();

  boolean shouldApplyClassRuleset();
}
