/*
 * Defines a data transform that fills a Data-Admin-Operator-ID step page with default values for
 * an operator record. perform() walks 55 numbered steps in a fixed order. Most steps write one
 * property through pega.setViaPropRef and are bracketed by actionProlog/actionEpilog for tracing.
 * Two conditional steps (23 and 48) run helper pairs: a whenCondition_N test and a when_N body.
 * The last step applies a nested model, pyOperatorPreferences. The step page, the pega/tools
 * context and the static trace info are shared by all steps. cleanForReuse must have set the
 * context before perform runs.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs as a reusable activity: the constructor and cleanForReuse both install the context, and
 * perform() consumes it. The static descriptors further down (metadata, dependencies, trace info,
 * content hash) are shared by every instance and are returned by reference from their getters.
 */
public class ra_model_pydefault_82f838715b674b5abef0820250f264e3 extends com.lanritec.belvarex.pub.runtime.AbstractModel implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.MetadataAvail
{

  /**
   * Delegates to cleanForReuse so that a new instance and a recycled one are initialised by the
   * same code. The pega and tools fields are therefore set before perform() can run.
   */
  public ra_model_pydefault_82f838715b674b5abef0820250f264e3 (com.lanritec.belvarex.priv.PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Executes the transform against the current step page. Steps run strictly top to bottom, and a
   * later Set overwrites any earlier one on the same path. The only early exit is a conditional
   * helper returning CODE_EXIT_MODEL (2). Every path out, including a RuntimeException, passes
   * through the finally block, so modelProlog is always matched by modelEpilog.
   */
  public void perform()
  {
    com.lanritec.belvarex.pub.util.HashStringMap modelKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    // Every prolog, epilog and trace check below receives this one static trace descriptor, so all
    // steps of a run report under the same rule identity.
    com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
    // Opens the model-level trace scope. Its matching modelEpilog is in the finally block, so it
    // must stay outside the try and run before any step.
    pega.modelProlog(pz_CurrentTraceInfo);
    // The flag is true if any one of the four begin/end trace events is enabled. For example,
    // tracing only "Action End" still sets it to true.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
    // The page is captured once, and every setViaPropRef call and the nested applyModel in step 55
    // write to this same page. It is also reused as the fallback source for the nested model's
    // class name.
    myStepPage = tools.getStepPage();
    try
    {
      // Each step repeats this pattern: look up the SOURCE and TARGET scoped contexts with the
      // IfPresent variant, then call prolog, Set and epilog with the same step id and label. The
      // ids are strings, "1" to "55", plus "23.1" and "48.1" for the conditional bodies.
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1", "Set .pySkills(1).pySkillName", source_1, target_1);
      // setViaPropRef receives the textual path, a pRef array that mirrors the same path split
      // into segments, the page, the value, a type-code string passed through as written, and two
      // fixed flags (false, true). The path string and the pRef entries must name the same
      // property. Here ".pySkills(1).pySkillName" pairs with pRef_1 = pySkills, 1, pySkillName.
      pega.setViaPropRef(".pySkills(1).pySkillName", pRef_1,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pySkills(1).pySkillName", source_1, target_1);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "2", "Set .pySkills(1).pySkillRating", source_2, target_2);
      // Steps 1 to 4 each seed the first entry of a list with an empty value. Each step uses its
      // own type-code string, so copying a step means copying its code as well.
      pega.setViaPropRef(".pySkills(1).pySkillRating", pRef_2,  myStepPage, "", "sNN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pySkills(1).pySkillRating", source_2, target_2);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "3", "Set .pyUnavailablePeriod(1).pyUnavailableFrom", source_3, target_3);
      pega.setViaPropRef(".pyUnavailablePeriod(1).pyUnavailableFrom", pRef_3,  myStepPage, "", "sDN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pyUnavailablePeriod(1).pyUnavailableFrom", source_3, target_3);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "4", "Set .pyUnavailablePeriod(1).pyUnavailableTo", source_4, target_4);
      pega.setViaPropRef(".pyUnavailablePeriod(1).pyUnavailableTo", pRef_4,  myStepPage, "", "sDN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "4", "Set .pyUnavailablePeriod(1).pyUnavailableTo", source_4, target_4);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "5", "Set .pySkillsPrimary(1)", source_5, target_5);
      // Unlike most steps, which write "", steps 5 and 6 write literal defaults ("Designer" and
      // "User") into the first element of two lists that are separate properties.
      pega.setViaPropRef(".pySkillsPrimary(1)", pRef_5,  myStepPage, "Designer", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "5", "Set .pySkillsPrimary(1)", source_5, target_5);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "6", "Set .pySkillsSecondary(1)", source_6, target_6);
      pega.setViaPropRef(".pySkillsSecondary(1)", pRef_6,  myStepPage, "User", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "6", "Set .pySkillsSecondary(1)", source_6, target_6);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "7", "Set .pyOrganization", source_7, target_7);
      pega.setViaPropRef(".pyOrganization", pRef_7,  myStepPage, "", "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "7", "Set .pyOrganization", source_7, target_7);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "8", "Set .pyWorkGroup", source_8, target_8);
      // The type-code arguments vary in case and suffix ("sTN", "stN", "sTN32" and others). Each
      // is forwarded verbatim, so changing a property's type means editing its code here as well.
      pega.setViaPropRef(".pyWorkGroup", pRef_8,  myStepPage, "Default", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "8", "Set .pyWorkGroup", source_8, target_8);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "9", "Set .pyCalendar", source_9, target_9);
      pega.setViaPropRef(".pyCalendar", pRef_9,  myStepPage, "USDefault", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "9", "Set .pyCalendar", source_9, target_9);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "10", "Set .pyDefaultTimeZone", source_10, target_10);
      // The value is an IANA time-zone identifier, stored as a plain string.
      pega.setViaPropRef(".pyDefaultTimeZone", pRef_10,  myStepPage, "America/New_York", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "10", "Set .pyDefaultTimeZone", source_10, target_10);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "11", "Set .pyUseLocale", source_11, target_11);
      pega.setViaPropRef(".pyUseLocale", pRef_11,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "11", "Set .pyUseLocale", source_11, target_11);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "12", "Set .pyUseLocaleForDateFormat", source_12, target_12);
      pega.setViaPropRef(".pyUseLocaleForDateFormat", pRef_12,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "12", "Set .pyUseLocaleForDateFormat", source_12, target_12);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "13", "Set .pyUseLocaleForNumberFormat", source_13, target_13);
      pega.setViaPropRef(".pyUseLocaleForNumberFormat", pRef_13,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "13", "Set .pyUseLocaleForNumberFormat", source_13, target_13);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_14 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "14", "Set .pyStartingActivity", source_14, target_14);
      // The starting activity is written as a class-qualified name in one string,
      // "Data-Portal.ShowDesktop", not as separate class and name values.
      pega.setViaPropRef(".pyStartingActivity", pRef_14,  myStepPage, "Data-Portal.ShowDesktop", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "14", "Set .pyStartingActivity", source_14, target_14);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "15", "Set .pyUserName", source_15, target_15);
      pega.setViaPropRef(".pyUserName", pRef_15,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "15", "Set .pyUserName", source_15, target_15);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "16", "Set .pyTitle", source_16, target_16);
      pega.setViaPropRef(".pyTitle", pRef_16,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "16", "Set .pyTitle", source_16, target_16);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_17 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "17", "Set .pyTelephone", source_17, target_17);
      pega.setViaPropRef(".pyTelephone", pRef_17,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "17", "Set .pyTelephone", source_17, target_17);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_18 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "18", "Set .pyPosition", source_18, target_18);
      pega.setViaPropRef(".pyPosition", pRef_18,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "18", "Set .pyPosition", source_18, target_18);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_19 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "19", "Set .pyOrgDivision", source_19, target_19);
      pega.setViaPropRef(".pyOrgDivision", pRef_19,  myStepPage, "", "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "19", "Set .pyOrgDivision", source_19, target_19);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_20 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "20", "Set .pyOrgUnit", source_20, target_20);
      pega.setViaPropRef(".pyOrgUnit", pRef_20,  myStepPage, "", "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "20", "Set .pyOrgUnit", source_20, target_20);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_21 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_21 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "21", "Set .pyUserIdentifier", source_21, target_21);
      pega.setViaPropRef(".pyUserIdentifier", pRef_21,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "21", "Set .pyUserIdentifier", source_21, target_21);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_22 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_22 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "22", "Set .pyAccessGroup", source_22, target_22);
      pega.setViaPropRef(".pyAccessGroup", pRef_22,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "22", "Set .pyAccessGroup", source_22, target_22);
      // Step 23 runs only when whenCondition_1 is true. That is the case when the
      // skipEncryptionDefaultPwd parameter does not read as true. If the condition throws, an
      // IndeterminateConditionalException reaches the catch below.
      if ( whenCondition_1(pz_CurrentTraceInfo) )
      {
        // The when step uses getScopedStepContext rather than the IfPresent variant, and it passes
        // null as its source. The prolog and epilog of a when step therefore trace only a target.
        com.lanritec.belvarex.pub.clipboard.ClipboardPage target_23 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo, "23", "When", null, target_23);
        // when_1 as written returns CODE_CONTINUE (0), so control takes the else branch. A return
        // of 2 would end the transform here: steps 24 to 55 would be skipped, though the finally
        // block would still call modelEpilog.
        if ( when_1(pz_CurrentTraceInfo) == 2 )
        {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }
        else
        {
          actionEpilog(pz_CurrentTraceInfo, "23", "When", null, target_23);

        }
      }
      // Numbering shifts from here on. Step 23 used target_23 and its Set lives in when_1 with
      // pRef_54, so step 24 pairs source_23, target_24 and pRef_23. After step 48 the gap grows to
      // two; for example, step 49 uses pRef_47.
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_23 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_24 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "24", "Set .pyFontName", source_23, target_24);
      pega.setViaPropRef(".pyFontName", pRef_23,  myStepPage, "Arial", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "24", "Set .pyFontName", source_23, target_24);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_24 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_25 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "25", "Set .pyWorkbasket(1)", source_24, target_25);
      pega.setViaPropRef(".pyWorkbasket(1)", pRef_24,  myStepPage, "", "sIN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "25", "Set .pyWorkbasket(1)", source_24, target_25);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_25 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_26 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "26", "Set .pyWorkBasketList(1).pyWorkBasketName", source_25, target_26);
      pega.setViaPropRef(".pyWorkBasketList(1).pyWorkBasketName", pRef_25,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "26", "Set .pyWorkBasketList(1).pyWorkBasketName", source_25, target_26);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_26 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_27 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "27", "Set .pyWorkBasketList(1).pyUrgencyThreshold", source_26, target_27);
      pega.setViaPropRef(".pyWorkBasketList(1).pyUrgencyThreshold", pRef_26,  myStepPage, "", "sNN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "27", "Set .pyWorkBasketList(1).pyUrgencyThreshold", source_26, target_27);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_27 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_28 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "28", "Set .pyWorkbasketFirst", source_27, target_28);
      // Steps 28, 29, 31 and 53 pass a Java boolean false, and step 30 passes true. By contrast,
      // steps 47 and 49 pass the string "false". Both forms reach setViaPropRef unchanged.
      pega.setViaPropRef(".pyWorkbasketFirst", pRef_27,  myStepPage, false, "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "28", "Set .pyWorkbasketFirst", source_27, target_28);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_28 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_29 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "29", "Set .pyAllowRuleCheckOut", source_28, target_29);
      pega.setViaPropRef(".pyAllowRuleCheckOut", pRef_28,  myStepPage, false, "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "29", "Set .pyAllowRuleCheckOut", source_28, target_29);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_29 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_30 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "30", "Set .pyOpAvailable", source_29, target_30);
      // The only step that defaults to true, with its own type-code suffix "sSN12".
      pega.setViaPropRef(".pyOpAvailable", pRef_29,  myStepPage, true, "sSN12", false, true);
      actionEpilog(pz_CurrentTraceInfo, "30", "Set .pyOpAvailable", source_29, target_30);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_30 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_31 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "31", "Set .pyImportedUser", source_30, target_31);
      pega.setViaPropRef(".pyImportedUser", pRef_30,  myStepPage, false, "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "31", "Set .pyImportedUser", source_30, target_31);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_31 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_32 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "32", "Set .pySubstituteOperator", source_31, target_32);
      pega.setViaPropRef(".pySubstituteOperator", pRef_31,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "32", "Set .pySubstituteOperator", source_31, target_32);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_32 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_33 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "33", "Set .pySubstituteType", source_32, target_33);
      pega.setViaPropRef(".pySubstituteType", pRef_32,  myStepPage, "Operator", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "33", "Set .pySubstituteType", source_32, target_33);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_33 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_34 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "34", "Set .pyDecisionTreeName", source_33, target_34);
      pega.setViaPropRef(".pyDecisionTreeName", pRef_33,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "34", "Set .pyDecisionTreeName", source_33, target_34);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_34 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_35 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "35", "Set .pyAccessGroupsAdditional(1)", source_34, target_35);
      pega.setViaPropRef(".pyAccessGroupsAdditional(1)", pRef_34,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "35", "Set .pyAccessGroupsAdditional(1)", source_34, target_35);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_35 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_36 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "36", "Set .pyLicenseType", source_35, target_36);
      pega.setViaPropRef(".pyLicenseType", pRef_35,  myStepPage, "NAMED", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "36", "Set .pyLicenseType", source_35, target_36);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_36 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_37 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "37", "Set .pyCachingData.pyUserName", source_36, target_37);
      pega.setViaPropRef(".pyCachingData.pyUserName", pRef_36,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "37", "Set .pyCachingData.pyUserName", source_36, target_37);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_37 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_38 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "38", "Set .pyCachingData.pyUserIdentifier", source_37, target_38);
      pega.setViaPropRef(".pyCachingData.pyUserIdentifier", pRef_37,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "38", "Set .pyCachingData.pyUserIdentifier", source_37, target_38);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_38 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_39 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "39", "Set .pyCachingData.pyPosition", source_38, target_39);
      pega.setViaPropRef(".pyCachingData.pyPosition", pRef_38,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "39", "Set .pyCachingData.pyPosition", source_38, target_39);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_39 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_40 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "40", "Set .pyCachingData.pyAccessGroup", source_39, target_40);
      pega.setViaPropRef(".pyCachingData.pyAccessGroup", pRef_39,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "40", "Set .pyCachingData.pyAccessGroup", source_39, target_40);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_40 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_41 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "41", "Set .pyCachingData.pyLastSignon", source_40, target_41);
      pega.setViaPropRef(".pyCachingData.pyLastSignon", pRef_40,  myStepPage, "", "sMN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "41", "Set .pyCachingData.pyLastSignon", source_40, target_41);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_41 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_42 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "42", "Set .pyCachingData.pyWorkGroup", source_41, target_42);
      pega.setViaPropRef(".pyCachingData.pyWorkGroup", pRef_41,  myStepPage, "", "stN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "42", "Set .pyCachingData.pyWorkGroup", source_41, target_42);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_42 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_43 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "43", "Set .pyCachingData.pyOrgUnit", source_42, target_43);
      pega.setViaPropRef(".pyCachingData.pyOrgUnit", pRef_42,  myStepPage, "", "sTN32", false, true);
      actionEpilog(pz_CurrentTraceInfo, "43", "Set .pyCachingData.pyOrgUnit", source_42, target_43);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_43 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_44 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "44", "Set .pyLastSignon", source_43, target_44);
      pega.setViaPropRef(".pyLastSignon", pRef_43,  myStepPage, "", "sMN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "44", "Set .pyLastSignon", source_43, target_44);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_44 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_45 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "45", "Set .pyReportTo", source_44, target_45);
      pega.setViaPropRef(".pyReportTo", pRef_44,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "45", "Set .pyReportTo", source_44, target_45);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_45 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_46 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "46", "Set .pyUseApplications", source_45, target_46);
      // The value "" is written with an "sSN" code, the same code that steps 28 to 31 use with
      // boolean values.
      pega.setViaPropRef(".pyUseApplications", pRef_45,  myStepPage, "", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "46", "Set .pyUseApplications", source_45, target_46);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_46 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_47 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "47", "Set .pyMergeWorkbaskets", source_46, target_47);
      pega.setViaPropRef(".pyMergeWorkbaskets", pRef_46,  myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "47", "Set .pyMergeWorkbaskets", source_46, target_47);
      // Step 48 is gated by the named when rule pyIsTenant, which is evaluated against
      // Data-Admin-Operator-ID. The later steps run whichever way it resolves, unless when_2
      // returns 2.
      if ( whenCondition_2(pz_CurrentTraceInfo) )
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage target_48 = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo, "48", "When", null, target_48);
        // when_2 also returns CODE_CONTINUE, so the non-exit branch follows. The exit branch
        // mirrors the one at step 23.
        if ( when_2(pz_CurrentTraceInfo) == 2 )
        {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }
        else
        {
          actionEpilog(pz_CurrentTraceInfo, "48", "When", null, target_48);

        }
      }
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_47 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_49 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "49", "Set .pyUseAllWorkbasketsInWorkgroup", source_47, target_49);
      pega.setViaPropRef(".pyUseAllWorkbasketsInWorkgroup", pRef_47,  myStepPage, "false", "sSN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "49", "Set .pyUseAllWorkbasketsInWorkgroup", source_47, target_49);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_48 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_50 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "50", "Set .pyImageFileName", source_48, target_50);
      pega.setViaPropRef(".pyImageFileName", pRef_48,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "50", "Set .pyImageFileName", source_48, target_50);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_49 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_51 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "51", "Set .pyImageInsKey", source_49, target_51);
      pega.setViaPropRef(".pyImageInsKey", pRef_49,  myStepPage, "", "sTN", false, true);
      actionEpilog(pz_CurrentTraceInfo, "51", "Set .pyImageInsKey", source_49, target_51);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_50 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_52 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "52", "Set .pzFailedLoginAttempts", source_50, target_52);
      // Passes an int 0 with a code ending in "Y". Steps 52 to 54 are the only ones using the "Y"
      // suffix, and they reset the failed-login count, the lock flag and the lock time together.
      pega.setViaPropRef(".pzFailedLoginAttempts", pRef_50,  myStepPage, 0, "sNY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "52", "Set .pzFailedLoginAttempts", source_50, target_52);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_51 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_53 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "53", "Set .pzHasOperatorLocked", source_51, target_53);
      pega.setViaPropRef(".pzHasOperatorLocked", pRef_51,  myStepPage, false, "sSY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "53", "Set .pzHasOperatorLocked", source_51, target_53);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage source_52 = pega.getScopedStepContextIfPresent("SOURCE");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage target_54 = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "54", "Set .pzLockedTime", source_52, target_54);
      // pzLockedTime is cleared to "" with an "sMY" code. Its partner, pzHasOperatorLocked, was
      // set to false one step earlier.
      pega.setViaPropRef(".pzLockedTime", pRef_52,  myStepPage, "", "sMY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "54", "Set .pzLockedTime", source_52, target_54);
      // The nested transform receives a fresh, empty parameter page, so it does not see this run's
      // parameters through that argument.
      com.lanritec.belvarex.pub.runtime.ParameterPage pz_param_1 = new com.lanritec.belvarex.pub.runtime.ParameterPage();
      actionProlog(pz_CurrentTraceInfo, "55", "Apply Data Transform pyOperatorPreferences", null, null);
      // The nested model's class name is taken from the step page. For example, a page of class
      // Data-Admin-Operator-ID yields that name. A null page, or a page whose class name is null
      // or empty, falls back to the literal below.
      java.lang.String pz_modelClass_1 = null;
      if (myStepPage != null)
      {
        pz_modelClass_1 = myStepPage.getClassName();
      }
      if (pz_modelClass_1 == null || pz_modelClass_1.length() == 0)
      {
        pz_modelClass_1 = "Data-Admin-Operator-ID";
      }
      // The capacity of 3 matches the three keys put next: object class, model name and class
      // name. Together they identify which model applyModel should run.
      com.lanritec.belvarex.pub.util.StringMap pz_modelKey_1 = new HashStringMap(3);
      pz_modelKey_1.putString("pxObjClass", "Rule-Obj-Model");
      pz_modelKey_1.putString("pyModelName", "pyOperatorPreferences");
      pz_modelKey_1.putString("pyClassName", pz_modelClass_1);
      // Runs pyOperatorPreferences on the same step page, after every Set above. Values it writes
      // therefore win over this transform's defaults.
      tools.applyModel(myStepPage, pz_modelKey_1, pz_param_1);
      actionEpilog(pz_CurrentTraceInfo, "55", "Apply Data Transform pyOperatorPreferences", null, null);
    }
    catch(java.lang.RuntimeException nge)
    {
      // Only RuntimeException is traced here: the trace is closed with the exception and the same
      // object is rethrown unchanged. The finally block then still runs modelEpilog.
      traceActionEnd(pz_CurrentTraceInfo, null, nge);
      throw nge;
    }
    finally
    {
      // Runs after normal completion, after either early return and after a thrown exception. It
      // closes the scope opened by modelProlog.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }

  /**
   * Evaluates the gate for step 23. It negates the parameter value read by getParamAsBoolean, so
   * the result is true whenever the parameter does not read as true. A failure during evaluation
   * is logged and rethrown as IndeterminateConditionalException.
   */
  private boolean whenCondition_1(com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
  {
    // The flag is always true here and is handed, along with the pushed frame, to FUAUtil in the
    // finally block.
    boolean pz_CheckMessage_1 = true;
    // A "When" stack frame is pushed before evaluation. The finally block passes it to FUAUtil, so
    // this happens on both the return path and the throw path.
    com.lanritec.belvarex.pub.context.PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);
    try
    {
      // The same expression text appears in the prolog, the epilog and the exception message, so
      // trace output and errors name the condition identically.
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "!param.skipEncryptionDefaultPwd");
      try 
      {
        // The 'S' selector and the parameter name are passed straight to tools.getParamAsBoolean.
        boolean condition = (!tools.getParamAsBoolean('S', "skipEncryptionDefaultPwd"));
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "!param.skipEncryptionDefaultPwd", condition);
        return condition;
      } 
      catch (java.lang.RuntimeException anyException) 
      {
        oLog.error("Exception caught while evaluating when", anyException);
        // The message prefixes the expression to the cause's message. For example, a cause with
        // message "x" yields "!param.skipEncryptionDefaultPwd x". The original exception is kept
        // as the cause.
        throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("!param.skipEncryptionDefaultPwd " + anyException.getMessage(), anyException);
      }
    }
    finally
    {
      com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
    }
  }

  /**
   * Body of step 23, traced as sub-step "23.1". It writes "" to .pyPwdCurrent via pRef_54 with
   * code "sPN" and returns CODE_CONTINUE, so perform goes on to step 24.
   */
  private int when_1(com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
  {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage source_53 = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage target_55 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "23.1", "Set .pyPwdCurrent", source_53, target_55);
    pega.setViaPropRef(".pyPwdCurrent", pRef_54,  myStepPage, "", "sPN", false, true);
    actionEpilog(pz_CurrentTraceInfo, "23.1", "Set .pyPwdCurrent", source_53, target_55);
    return CODE_CONTINUE;
  }

  /**
   * Gate for step 48. It asks the pega context to evaluate the when rule pyIsTenant, passing
   * Data-Admin-Operator-ID twice. This method has no catch, so any RuntimeException goes from here
   * to perform's catch after the finally block has run.
   */
  private boolean whenCondition_2(com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pz_CheckMessage_2 = true;
    com.lanritec.belvarex.pub.context.PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);
    try
    {
      // Unlike whenCondition_1, there is no expression prolog or epilog here. Tracing of the named
      // when rule, if any, is left to invokeWhen.
      boolean result = pega.invokeWhen("pyIsTenant", "Data-Admin-Operator-ID", "Data-Admin-Operator-ID");
      return result;
    }
    finally
    {
      com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
    }
  }

  /**
   * Body of step 48, traced as "48.1". It stores the string "true" in .pzIsTenantOperator via
   * pRef_55 with code "sTN" and returns CODE_CONTINUE.
   */
  private int when_2(com.lanritec.belvarex.priv.tracer.RuleTraceInfo pz_CurrentTraceInfo)
  {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage source_54 = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage target_56 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "48.1", "Set .pzIsTenantOperator", source_54, target_56);
    pega.setViaPropRef(".pzIsTenantOperator", pRef_55,  myStepPage, "true", "sTN", false, true);
    actionEpilog(pz_CurrentTraceInfo, "48.1", "Set .pzIsTenantOperator", source_54, target_56);
    return CODE_CONTINUE;
  }

  /**
   * A single static map is shared by all instances. getMetadata returns this same object, so any
   * change made through the returned reference is visible to every instance.
   */
  private static final Map oMetaData = new HashMap(1);
  static
  {
  // The map's only entry, stored as the string "true" rather than a Boolean.
  oMetaData.put(".pyCallSuperClassModel", "true");
  }

  /**
   * Returns the shared static map itself, so repeated calls give the same object.
   */
  public Map getMetadata()
  {
    return oMetaData;
  }

  /**
   * Empty: per-use state is reset in cleanForReuse, not here.
   */
  public void fuaInit()
  {
  }

  /**
   * Empty: there are no resources to release.
   */
  public void fuaDestroy()
  {
  }

  /**
   * A one-element list of rule keys. getUsedRules returns this array itself, so every caller
   * receives the same array object.
   */
  private static final String[] oDependencies = new String[] { "Rule-Obj-Model:PYDEFAULT" };
  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * A one-element static descriptor array describing the same model for Data-Admin-Operator-ID.
   * Its constructor arguments are fixed literals, and the getter returns the array itself.
   */
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = new com.lanritec.belvarex.priv.generator.DependentRuleInfo[]{ new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "DATA-ADMIN-OPERATOR-ID", false, "", "Pega-Desktop", "08-02-01", "RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYDEFAULT #20181119T044902.079 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 2093965825) };
  public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }


  /**
   * Returns a fixed literal. The value is static, so it is the same for every instance and needs
   * no object to call.
   */
  public static String getFUAContentHash()
  {
    return "960917e5a2c452dffb98e9876e30b9fc";
  }

  /**
   * The same class name appears as perform's fallback model class and in both arguments of the
   * pyIsTenant call.
   */
  public String getDefinitionAppliesToClass()
  {
    return "Data-Admin-Operator-ID";
  }

  public String getAspect()
  {
    return "Model";
  }

  /**
   * Returns the same static descriptor that perform uses for all its tracing.
   */
  public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  /**
   * Builds a new two-element array on each call: the ruleset name first, then the ruleset version,
   * both read from oTraceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{ oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }


  /**
   * Prepares an instance for a run. tools and pega are both pointed at the same context, and the
   * step page is cleared so that nothing carries over from a previous run. perform() re-reads the
   * step page, so a reused instance starts clean only if this is called before perform.
   */
  public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    // The rule key is reset to "", matching its field initialiser.
    pz_CurrentRuleKey = "";
  }

  /**
   * Returned by when_1 and when_2 to let perform continue with the next step.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  /**
   * perform compares each helper's result with 2 to decide whether to leave the transform early.
   */
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * A static logger shared by all instances. whenCondition_1 uses it to record evaluation failures
   * before rethrowing.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.Data_Admin_Operator_ID.Model");
  /**
   * Set in perform from tools.getStepPage and cleared by cleanForReuse. Both the Set steps and the
   * nested model target it.
   */
  private ClipboardPage myStepPage = null;
  /**
   * Package-private. It is reset to "" by cleanForReuse and is not otherwise assigned in this
   * class.
   */
  String pz_CurrentRuleKey = "";
  /**
   * Each pRef array mirrors its property path: two leading "" entries, then the segment name, then
   * an index or "". For example, ".pyFontName" becomes "", "", "pyFontName", "". The arrays are
   * declared out of numeric order, so find them by name, not by position.
   */
  public static final String[] pRef_23 = new String[] { "", "", "pyFontName", ""};
  public static final String[] pRef_10 = new String[] { "", "", "pyDefaultTimeZone", ""};
  public static final String[] pRef_20 = new String[] { "", "", "pyOrgUnit", ""};
  public static final String[] pRef_19 = new String[] { "", "", "pyOrgDivision", ""};
  /**
   * A two-level path keeps a slot for each segment. ".pyUnavailablePeriod(1).pyUnavailableFrom"
   * gives pyUnavailablePeriod, 1, pyUnavailableFrom, "".
   */
  public static final String[] pRef_3 = new String[] { "", "", "pyUnavailablePeriod", "1", "pyUnavailableFrom", ""};
  public static final String[] pRef_28 = new String[] { "", "", "pyAllowRuleCheckOut", ""};
  /**
   * When the path ends at a list element, as in ".pySkillsSecondary(1)", the array ends with the
   * index "1" and has no trailing "".
   */
  public static final String[] pRef_6 = new String[] { "", "", "pySkillsSecondary", "1"};
  public static final String[] pRef_12 = new String[] { "", "", "pyUseLocaleForDateFormat", ""};
  public static final String[] pRef_24 = new String[] { "", "", "pyWorkbasket", "1"};
  public static final String[] pRef_17 = new String[] { "", "", "pyTelephone", ""};
  public static final String[] pRef_14 = new String[] { "", "", "pyStartingActivity", ""};
  public static final String[] pRef_21 = new String[] { "", "", "pyUserIdentifier", ""};
  public static final String[] pRef_13 = new String[] { "", "", "pyUseLocaleForNumberFormat", ""};
  public static final String[] pRef_54 = new String[] { "", "", "pyPwdCurrent", ""};
  /**
   * An embedded page with no index leaves its slot empty: ".pyCachingData.pyLastSignon" gives
   * pyCachingData, "", pyLastSignon, "".
   */
  public static final String[] pRef_40 = new String[] { "", "", "pyCachingData", "", "pyLastSignon", ""};
  public static final String[] pRef_8 = new String[] { "", "", "pyWorkGroup", ""};
  public static final String[] pRef_26 = new String[] { "", "", "pyWorkBasketList", "1", "pyUrgencyThreshold", ""};
  public static final String[] pRef_32 = new String[] { "", "", "pySubstituteType", ""};
  public static final String[] pRef_25 = new String[] { "", "", "pyWorkBasketList", "1", "pyWorkBasketName", ""};
  public static final String[] pRef_31 = new String[] { "", "", "pySubstituteOperator", ""};
  public static final String[] pRef_55 = new String[] { "", "", "pzIsTenantOperator", ""};
  public static final String[] pRef_7 = new String[] { "", "", "pyOrganization", ""};
  public static final String[] pRef_50 = new String[] { "", "", "pzFailedLoginAttempts", ""};
  public static final String[] pRef_44 = new String[] { "", "", "pyReportTo", ""};
  public static final String[] pRef_1 = new String[] { "", "", "pySkills", "1", "pySkillName", ""};
  public static final String[] pRef_4 = new String[] { "", "", "pyUnavailablePeriod", "1", "pyUnavailableTo", ""};
  public static final String[] pRef_18 = new String[] { "", "", "pyPosition", ""};
  public static final String[] pRef_5 = new String[] { "", "", "pySkillsPrimary", "1"};
  public static final String[] pRef_48 = new String[] { "", "", "pyImageFileName", ""};
  public static final String[] pRef_35 = new String[] { "", "", "pyLicenseType", ""};
  public static final String[] pRef_30 = new String[] { "", "", "pyImportedUser", ""};
  public static final String[] pRef_41 = new String[] { "", "", "pyCachingData", "", "pyWorkGroup", ""};
  public static final String[] pRef_37 = new String[] { "", "", "pyCachingData", "", "pyUserIdentifier", ""};
  public static final String[] pRef_52 = new String[] { "", "", "pzLockedTime", ""};
  public static final String[] pRef_15 = new String[] { "", "", "pyUserName", ""};
  public static final String[] pRef_29 = new String[] { "", "", "pyOpAvailable", ""};
  public static final String[] pRef_49 = new String[] { "", "", "pyImageInsKey", ""};
  public static final String[] pRef_9 = new String[] { "", "", "pyCalendar", ""};
  public static final String[] pRef_36 = new String[] { "", "", "pyCachingData", "", "pyUserName", ""};
  public static final String[] pRef_16 = new String[] { "", "", "pyTitle", ""};
  public static final String[] pRef_39 = new String[] { "", "", "pyCachingData", "", "pyAccessGroup", ""};
  public static final String[] pRef_45 = new String[] { "", "", "pyUseApplications", ""};
  public static final String[] pRef_27 = new String[] { "", "", "pyWorkbasketFirst", ""};
  public static final String[] pRef_33 = new String[] { "", "", "pyDecisionTreeName", ""};
  public static final String[] pRef_38 = new String[] { "", "", "pyCachingData", "", "pyPosition", ""};
  public static final String[] pRef_2 = new String[] { "", "", "pySkills", "1", "pySkillRating", ""};
  public static final String[] pRef_43 = new String[] { "", "", "pyLastSignon", ""};
  public static final String[] pRef_51 = new String[] { "", "", "pzHasOperatorLocked", ""};
  public static final String[] pRef_47 = new String[] { "", "", "pyUseAllWorkbasketsInWorkgroup", ""};
  public static final String[] pRef_42 = new String[] { "", "", "pyCachingData", "", "pyOrgUnit", ""};
  public static final String[] pRef_22 = new String[] { "", "", "pyAccessGroup", ""};
  public static final String[] pRef_46 = new String[] { "", "", "pyMergeWorkbaskets", ""};
  public static final String[] pRef_34 = new String[] { "", "", "pyAccessGroupsAdditional", "1"};
  public static final String[] pRef_11 = new String[] { "", "", "pyUseLocale", ""};
  /**
   * A static trace descriptor built from fixed strings and shared by all instances. It is the
   * starting trace info in perform, the value of getTraceInfoForUnqualifiedVersion, and the source
   * of the ruleset name and version returned by getRuleSetForUnqualifiedVersion.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL DATA-ADMIN-OPERATOR-ID PYDEFAULT #20181119T044902.079 GMT", "Data-Admin-Operator-ID pyDefault", "Pega-Desktop", "08-02-01", "20181119T044902.079 GMT") ;
}
