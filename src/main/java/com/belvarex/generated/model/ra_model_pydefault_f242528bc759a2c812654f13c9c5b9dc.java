/*
 * Fills in the default values of a new PegaAES-Work-Action page from the alert page found under
 * the name EventPage. perform is the only method with logic, and it runs 26 numbered steps in a
 * fixed order against the step page. Steps 1–20 copy alert properties, copy the whole alert into
 * FirstAlertDetails, stamp the update time and set constants. Steps 21–26 then apply six other
 * data transforms to the same page. Each step is wrapped in actionProlog/actionEpilog for tracing.
 * The static queries, property references and trace info are built once and shared by every
 * instance, while cleanForReuse resets the per-call state.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pydefault_f242528bc759a2c812654f13c9c5b9dc extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
   private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault.PegaAES_Work_Action.Model");

   /**
    * Runs all steps on the page returned by tools.getStepPage(); callers must set the step page
    * before calling. The steps run in order, so a later step sees what earlier steps wrote: the
    * data transforms in steps 21–26 start only after properties 1–20 are on the page.
    */
   public void perform() {
      HashStringMap modelKeys = new HashStringMap();
      modelKeys.putString("pxObjClass", "Rule-Obj-Model");
      // The static trace info is held in a local and passed to every prolog, epilog and trace call
      // below, so all of them report against the same rule.
      RuleTraceInfo currentTraceInfo = traceInfo;
      // Opens the model trace; it is paired with modelEpilog in the finally block, so the pair
      // stays balanced on success and on a RuntimeException.
      this.pega.modelProlog(currentTraceInfo);
      // Per-step tracing is switched on if any one of the four begin/end events is enabled; if all
      // four are off, the flag is false.
      this.setDataTransformBeingTraced(this.pega.isTraceEnabled("Data Transform Begin", currentTraceInfo) || this.pega.isTraceEnabled("Data Transform End", currentTraceInfo) || this.pega.isTraceEnabled("Action Begin", currentTraceInfo) || this.pega.isTraceEnabled("Action End", currentTraceInfo));
      // Stored in a field rather than a local, so cleanForReuse can clear it between uses of a
      // pooled instance.
      this.myStepPage = this.tools.getStepPage();

      try {
         // A single holder reused by every scalar step; each step overwrites it before writing, so
         // no value carries over from one step to the next.
         String modelValue = null;
         // SOURCE and TARGET are fetched again before each step and only passed to the
         // prolog/epilog pair for tracing; they never feed the value written.
         ClipboardPage source1 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target1 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "1", "Set .RuleValue", source1, target1);
         // EventPage is looked up anew in each step with expected class PegaAES-Data-Alert,
         // instead of reusing an earlier lookup.
         ClipboardPage findPageWithException1 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // Reads the ProblemCorrelation property of the alert page as text; 'T' is the type code
         // passed to the resolver.
         modelValue = problemCorrelationQuery.resolveToString(this.tools, findPageWithException1, 'T');
         // Writes to the step page through pRef_1, whose third slot holds the name RuleValue,
         // matching the path string.
         this.pega.setViaPropRef(".RuleValue", pRef_1, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "1", "Set .RuleValue", source1, target1);
         ClipboardPage source2 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target2 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "2", "Set .ProblemCorrelation", source2, target2);
         ClipboardPage findPageWithException2 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // Same query and source as step 1, written this time to ProblemCorrelation under the same
         // name.
         modelValue = problemCorrelationQuery.resolveToString(this.tools, findPageWithException2, 'T');
         this.pega.setViaPropRef(".ProblemCorrelation", pRef_3, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "2", "Set .ProblemCorrelation", source2, target2);
         ClipboardPage source3 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target3 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "3", "Set .ProblemCorrelationLabel", source3, target3);
         ClipboardPage findPageWithException3 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // ProblemCorrelationLabel is copied under its own name.
         modelValue = problemCorrelationLabelQuery.resolveToString(this.tools, findPageWithException3, 'T');
         this.pega.setViaPropRef(".ProblemCorrelationLabel", pRef_4, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "3", "Set .ProblemCorrelationLabel", source3, target3);
         ClipboardPage source4 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target4 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "4", "Set .crossclustercorrelation", source4, target4);
         ClipboardPage findPageWithException4 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // The query and the target both use the lower-case name crossclustercorrelation, so the
         // spelling must match on both pages.
         modelValue = crossClusterCorrelationQuery.resolveToString(this.tools, findPageWithException4, 'T');
         this.pega.setViaPropRef(".crossclustercorrelation", pRef_6, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "4", "Set .crossclustercorrelation", source4, target4);
         ClipboardPage source5 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target5 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "5", "Set .IsNodeCorrelated", source5, target5);
         ClipboardPage findPageWithException5 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // This step alone among the early steps resolves with 'S' and writes with type "sSN",
         // unlike the 'T'/"sTN" pair used by the other copies.
         modelValue = isNodeCorrelatedQuery.resolveToString(this.tools, findPageWithException5, 'S');
         this.pega.setViaPropRef(".IsNodeCorrelated", pRef_8, this.myStepPage, modelValue, "sSN", false, true);
         this.actionEpilog(currentTraceInfo, "5", "Set .IsNodeCorrelated", source5, target5);
         ClipboardPage source6 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target6 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "6", "Set .ClusterName", source6, target6);
         ClipboardPage findPageWithException6 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // ClusterName is copied from the alert under the same name.
         modelValue = clusterNameQuery.resolveToString(this.tools, findPageWithException6, 'T');
         this.pega.setViaPropRef(".ClusterName", pRef_10, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "6", "Set .ClusterName", source6, target6);
         ClipboardPage source7 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target7 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "7", "Set .SourceCategory", source7, target7);
         ClipboardPage findPageWithException7 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // The target name differs from the source: the alert's pyLabel becomes SourceCategory on
         // this page.
         modelValue = pyLabelQuery.resolveToString(this.tools, findPageWithException7, 'T');
         this.pega.setViaPropRef(".SourceCategory", pRef_12, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "7", "Set .SourceCategory", source7, target7);
         ClipboardPage source8 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target8 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "8", "Set .FirstEvent", source8, target8);
         ClipboardPage findPageWithException8 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // FirstEvent and LastEvent both read the alert's GeneratedDateTime, so a page filled here
         // starts with equal first and last event times.
         modelValue = generatedDateTimeQuery.resolveToString(this.tools, findPageWithException8, 'M');
         this.pega.setViaPropRef(".FirstEvent", pRef_14, this.myStepPage, modelValue, "sMN", false, true);
         this.actionEpilog(currentTraceInfo, "8", "Set .FirstEvent", source8, target8);
         ClipboardPage source9 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target9 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "9", "Set .LastEvent", source9, target9);
         ClipboardPage findPageWithException9 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // Same source as step 8; only the target property and its reference differ.
         modelValue = generatedDateTimeQuery.resolveToString(this.tools, findPageWithException9, 'M');
         this.pega.setViaPropRef(".LastEvent", pRef_16, this.myStepPage, modelValue, "sMN", false, true);
         this.actionEpilog(currentTraceInfo, "9", "Set .LastEvent", source9, target9);
         ClipboardPage source10 = this.pega.getScopedStepContextIfPresent("SOURCE");
         // Unlike the other steps, TARGET is fetched here with getScopedStepContext rather than
         // the IfPresent variant.
         ClipboardPage target10 = this.pega.getScopedStepContext("TARGET");
         this.actionProlog(currentTraceInfo, "10", "Set .FirstAlertDetails", source10, target10);
         ClipboardPage sourcePage = null;
         ClipboardPage targetPage = null;
         // The source is the EventPage itself, found by name, not one of its properties.
         sourcePage = this.tools.findPage("EventPage", true);
         // Resolves the FirstAlertDetails page relative to the step page; the result may be null,
         // and each branch below checks for that.
         targetPage = firstAlertDetailsQuery.resolve(this.tools, this.myStepPage);
         // Replace the contents of FirstAlertDetails with a copy of EventPage, unless both are the same page
         if (targetPage == null || sourcePage == null || targetPage != sourcePage) {
            // If the target is null, nothing happens at all. If only the source is null, the
            // target is still cleared but nothing is copied into it.
            if (targetPage != null) {
               // The class comes from the source when there is one. Example: target of class X and
               // source of class PegaAES-Data-Alert gives a cleared page tagged
               // PegaAES-Data-Alert; with no source it keeps X.
               String className = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();
               // Clearing first means properties the target had and the source lacks do not
               // survive the copy.
               targetPage.clear();
               targetPage.putString("pxObjClass", className);
            }

            if (targetPage != null && sourcePage != null) {
               // Copies every property of the alert onto the emptied target; the byte argument is
               // a mode flag passed through unchanged.
               targetPage.putAll(sourcePage, (byte)1);
               // Page messages are copied as well, so errors recorded on the alert also show on
               // FirstAlertDetails.
               targetPage.addMessages(sourcePage);
            }
         }

         this.actionEpilog(currentTraceInfo, "10", "Set .FirstAlertDetails", source10, target10);
         ClipboardPage source11 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target11 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "11", "Set .pxUpdateDateTime", source11, target11);
         // The current system time in milliseconds is formatted by PRDateFormat.formatIDT, so each
         // run stamps the moment the step executes.
         modelValue = PRDateFormat.formatIDT(System.currentTimeMillis());
         this.pega.setViaPropRef(".pxUpdateDateTime", pRef_19, this.myStepPage, modelValue, "sMY", false, true);
         this.actionEpilog(currentTraceInfo, "11", "Set .pxUpdateDateTime", source11, target11);
         ClipboardPage source12 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target12 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "12", "Set .BetterWorseStatus", source12, target12);
         // Steps 12–17 write fixed text instead of reading the alert; a new record always starts
         // with these values.
         modelValue = "NEW";
         this.pega.setViaPropRef(".BetterWorseStatus", pRef_20, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "12", "Set .BetterWorseStatus", source12, target12);
         ClipboardPage source13 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target13 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "13", "Set .pyLabel", source13, target13);
         modelValue = "Address performance issue";
         // pyLabel and pyFlowName use the type string "sTN64", and pyOrigOrg and pyOwnerOrg use
         // "sTN32"; the others use plain "sTN".
         this.pega.setViaPropRef(".pyLabel", pRef_21, this.myStepPage, modelValue, "sTN64", false, true);
         this.actionEpilog(currentTraceInfo, "13", "Set .pyLabel", source13, target13);
         ClipboardPage source14 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target14 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "14", "Set .pyDescription", source14, target14);
         modelValue = "Address performance issue";
         this.pega.setViaPropRef(".pyDescription", pRef_22, this.myStepPage, modelValue, "sTN", false, true);
         this.actionEpilog(currentTraceInfo, "14", "Set .pyDescription", source14, target14);
         ClipboardPage source15 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target15 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "15", "Set .pyFlowName", source15, target15);
         modelValue = "AddressPerformanceIssue";
         this.pega.setViaPropRef(".pyFlowName", pRef_23, this.myStepPage, modelValue, "sTN64", false, true);
         this.actionEpilog(currentTraceInfo, "15", "Set .pyFlowName", source15, target15);
         ClipboardPage source16 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target16 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "16", "Set .pyOrigOrg", source16, target16);
         modelValue = "AES";
         this.pega.setViaPropRef(".pyOrigOrg", pRef_24, this.myStepPage, modelValue, "sTN32", false, true);
         this.actionEpilog(currentTraceInfo, "16", "Set .pyOrigOrg", source16, target16);
         ClipboardPage source17 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target17 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "17", "Set .pyOwnerOrg", source17, target17);
         modelValue = "AES";
         this.pega.setViaPropRef(".pyOwnerOrg", pRef_25, this.myStepPage, modelValue, "sTN32", false, true);
         this.actionEpilog(currentTraceInfo, "17", "Set .pyOwnerOrg", source17, target17);
         ClipboardPage source18 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target18 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "18", "Set .EmailNotificationSent", source18, target18);
         // A literal boolean false is passed here instead of a string in modelValue; step 19
         // passes the int 0 the same way.
         this.pega.setViaPropRef(".EmailNotificationSent", pRef_26, this.myStepPage, false, "sSN", false, true);
         this.actionEpilog(currentTraceInfo, "18", "Set .EmailNotificationSent", source18, target18);
         ClipboardPage source19 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target19 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "19", "Set .OriginCount", source19, target19);
         this.pega.setViaPropRef(".OriginCount", pRef_27, this.myStepPage, 0, "sNN", false, true);
         this.actionEpilog(currentTraceInfo, "19", "Set .OriginCount", source19, target19);
         ClipboardPage source20 = this.pega.getScopedStepContextIfPresent("SOURCE");
         ClipboardPage target20 = this.pega.getScopedStepContextIfPresent("TARGET");
         this.actionProlog(currentTraceInfo, "20", "Set .IsCritical", source20, target20);
         ClipboardPage findPageWithException11 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         // The source property is IsCriticalAlert but the target is IsCritical; it resolves with
         // 'T' yet writes with type "sSN".
         modelValue = isCriticalAlertQuery.resolveToString(this.tools, findPageWithException11, 'T');
         this.pega.setViaPropRef(".IsCritical", pRef_28, this.myStepPage, modelValue, "sSN", false, true);
         this.actionEpilog(currentTraceInfo, "20", "Set .IsCritical", source20, target20);
         // Only this transform gets a parameter: RequestorID is read from EventPage with 'T' and
         // put on a fresh ParameterPage before the prolog runs.
         ParameterPage parameterPage1 = new ParameterPage();
         ClipboardPage findPageWithException12 = this.pega.findPageWithException("EventPage", "PegaAES-Data-Alert");
         String value = requestorIdQuery.resolveToString(this.tools, findPageWithException12, 'T');
         parameterPage1.putParamValue("RequestorID", 'T', value);
         // Steps 21–26 pass null for SOURCE and TARGET to the prolog and epilog, unlike the
         // property steps.
         this.actionProlog(currentTraceInfo, "21", "Apply Data Transform SetRequestorTypes", null, null);
         String pageClass1 = null;
         // The class of the step page selects which version of the named transform is applied.
         if (this.myStepPage != null) {
            pageClass1 = this.myStepPage.getClassName();
         }

         // A null step page or an empty class name both fall back to PegaAES-Work-Action, so the
         // lookup key always has a class.
         if (pageClass1 == null || pageClass1.length() == 0) {
            pageClass1 = "PegaAES-Work-Action";
         }

         // The key has exactly three entries, the object class, the transform name and the class,
         // and is used to find the rule to apply.
         StringMap modelKey1 = new HashStringMap(3);
         modelKey1.putString("pxObjClass", "Rule-Obj-Model");
         modelKey1.putString("pyModelName", "SetRequestorTypes");
         modelKey1.putString("pyClassName", pageClass1);
         // Runs the named transform on the same step page, so it sees every value written in steps
         // 1–20.
         this.tools.applyModel(this.myStepPage, modelKey1, parameterPage1);
         this.actionEpilog(currentTraceInfo, "21", "Apply Data Transform SetRequestorTypes", null, null);
         // SetCategory and the transforms after it get empty parameter pages; a fresh page is made
         // each time so no parameters leak between transforms.
         ParameterPage parameterPage2 = new ParameterPage();
         this.actionProlog(currentTraceInfo, "22", "Apply Data Transform SetCategory", null, null);
         String pageClass2 = null;
         if (this.myStepPage != null) {
            pageClass2 = this.myStepPage.getClassName();
         }

         if (pageClass2 == null || pageClass2.length() == 0) {
            pageClass2 = "PegaAES-Work-Action";
         }

         StringMap modelKey2 = new HashStringMap(3);
         modelKey2.putString("pxObjClass", "Rule-Obj-Model");
         modelKey2.putString("pyModelName", "SetCategory");
         modelKey2.putString("pyClassName", pageClass2);
         this.tools.applyModel(this.myStepPage, modelKey2, parameterPage2);
         this.actionEpilog(currentTraceInfo, "22", "Apply Data Transform SetCategory", null, null);
         ParameterPage parameterPage3 = new ParameterPage();
         // Same lookup and fallback pattern as step 21, applied to PALStatThresholds.
         this.actionProlog(currentTraceInfo, "23", "Apply Data Transform PALStatThresholds", null, null);
         String pageClass3 = null;
         if (this.myStepPage != null) {
            pageClass3 = this.myStepPage.getClassName();
         }

         if (pageClass3 == null || pageClass3.length() == 0) {
            pageClass3 = "PegaAES-Work-Action";
         }

         StringMap modelKey3 = new HashStringMap(3);
         modelKey3.putString("pxObjClass", "Rule-Obj-Model");
         modelKey3.putString("pyModelName", "PALStatThresholds");
         modelKey3.putString("pyClassName", pageClass3);
         this.tools.applyModel(this.myStepPage, modelKey3, parameterPage3);
         this.actionEpilog(currentTraceInfo, "23", "Apply Data Transform PALStatThresholds", null, null);
         ParameterPage parameterPage4 = new ParameterPage();
         // Same pattern again, for SetInitialWeeklyStatistics.
         this.actionProlog(currentTraceInfo, "24", "Apply Data Transform SetInitialWeeklyStatistics", null, null);
         String pageClass4 = null;
         if (this.myStepPage != null) {
            pageClass4 = this.myStepPage.getClassName();
         }

         if (pageClass4 == null || pageClass4.length() == 0) {
            pageClass4 = "PegaAES-Work-Action";
         }

         StringMap modelKey4 = new HashStringMap(3);
         modelKey4.putString("pxObjClass", "Rule-Obj-Model");
         modelKey4.putString("pyModelName", "SetInitialWeeklyStatistics");
         modelKey4.putString("pyClassName", pageClass4);
         this.tools.applyModel(this.myStepPage, modelKey4, parameterPage4);
         this.actionEpilog(currentTraceInfo, "24", "Apply Data Transform SetInitialWeeklyStatistics", null, null);
         ParameterPage parameterPage5 = new ParameterPage();
         // Same pattern again, for SetInitialCause.
         this.actionProlog(currentTraceInfo, "25", "Apply Data Transform SetInitialCause", null, null);
         String pageClass5 = null;
         if (this.myStepPage != null) {
            pageClass5 = this.myStepPage.getClassName();
         }

         if (pageClass5 == null || pageClass5.length() == 0) {
            pageClass5 = "PegaAES-Work-Action";
         }

         StringMap modelKey5 = new HashStringMap(3);
         modelKey5.putString("pxObjClass", "Rule-Obj-Model");
         modelKey5.putString("pyModelName", "SetInitialCause");
         modelKey5.putString("pyClassName", pageClass5);
         this.tools.applyModel(this.myStepPage, modelKey5, parameterPage5);
         this.actionEpilog(currentTraceInfo, "25", "Apply Data Transform SetInitialCause", null, null);
         ParameterPage parameterPage6 = new ParameterPage();
         // The last step, SetInitialAffectedApps, uses the same pattern; nothing runs on the page
         // after it within this method.
         this.actionProlog(currentTraceInfo, "26", "Apply Data Transform SetInitialAffectedApps", null, null);
         String pageClass6 = null;
         if (this.myStepPage != null) {
            pageClass6 = this.myStepPage.getClassName();
         }

         if (pageClass6 == null || pageClass6.length() == 0) {
            pageClass6 = "PegaAES-Work-Action";
         }

         StringMap modelKey6 = new HashStringMap(3);
         modelKey6.putString("pxObjClass", "Rule-Obj-Model");
         modelKey6.putString("pyModelName", "SetInitialAffectedApps");
         modelKey6.putString("pyClassName", pageClass6);
         this.tools.applyModel(this.myStepPage, modelKey6, parameterPage6);
         this.actionEpilog(currentTraceInfo, "26", "Apply Data Transform SetInitialAffectedApps", null, null);
      } catch (RuntimeException e) {
         this.traceActionEnd(currentTraceInfo, null, e);
         throw e;
      } finally {
         // Runs on success and on failure, closing the trace opened by modelProlog.
         this.modelEpilog(currentTraceInfo);
      }

   }

   /**
    * Returns the shared static map itself, so every instance hands out the same object.
    */
   public Map getMetadata() {
      return oMetaData;
   }

   /**
    * No per-instance setup is needed; all shared state is built in the static initializer.
    */
   public void fuaInit() {
   }

   public void fuaDestroy() {
   }

   /**
    * Lists the single rule key this class depends on, from the static array.
    */
   public String[] getUsedRules() {
      return oDependencies;
   }

   /**
    * Returns the shared static array built once in the static block.
    */
   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   /**
    * Returns a fixed string constant held in the class; nothing here computes it from the content.
    */
   public static String getFUAContentHash() {
      return "fd78d855196b3d06a30b2cc4a6a5981b";
   }

   /**
    * The fixed class this rule is defined on, the same class used as the fallback in steps 21–26.
    */
   public String getDefinitionAppliesToClass() {
      return "PegaAES-Work-Action";
   }

   public String getAspect() {
      return "Model";
   }

   /**
    * Returns the same static trace info that perform passes to every prolog and epilog.
    */
   public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return traceInfo;
   }

   /**
    * Builds a new two-element array on each call: the rule set name from traceInfo, then its
    * version.
    */
   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
   }

   /**
    * Puts the instance back into the state of a new one: both API fields point to the given
    * context, and the step page and current rule key are cleared.
    */
   public void cleanForReuse(PegaAPI aContext) {
      this.tools = aContext;
      this.pega = aContext;
      this.myStepPage = null;
      this.pz_CurrentRuleKey = "";
   }

   /**
    * The constructor reuses cleanForReuse, so a new instance and a reused one start from identical
    * state.
    */
   public ra_model_pydefault_f242528bc759a2c812654f13c9c5b9dc(PegaAPI aContext) {
      this.cleanForReuse(aContext);
   }

   private static final int CODE_CONTINUE = 0;
   private static final int CODE_EXIT_ITERATION = 1;
   private static final int CODE_EXIT_MODEL = 2;
   /**
    * Holds one entry, set in the static block: .pyCallSuperClassModel mapped to "true".
    */
   private static final Map oMetaData = new HashMap(1);
   private static final String[] oDependencies;
   private static final DependentRuleInfo[] oDependentRuleInfos;
   /**
    * Set at the start of perform and reset to null by cleanForReuse.
    */
   private ClipboardPage myStepPage;
   String pz_CurrentRuleKey = "";
   /**
    * Each reference array has four slots; only the third is filled, with the target property name,
    * and each array is used by exactly one setViaPropRef call.
    */
   public static final String[] pRef_6;
   public static final String[] pRef_10;
   public static final String[] pRef_20;
   public static final String[] pRef_14;
   public static final String[] pRef_8;
   public static final String[] pRef_26;
   public static final String[] pRef_3;
   public static final String[] pRef_1;
   public static final String[] pRef_4;
   public static final String[] pRef_24;
   public static final String[] pRef_12;
   public static final String[] pRef_25;
   public static final String[] pRef_23;
   public static final String[] pRef_19;
   public static final String[] pRef_16;
   public static final String[] pRef_21;
   public static final String[] pRef_22;
   public static final String[] pRef_27;
   public static final String[] pRef_28;
   /**
    * The queries are immutable static fields built once and shared by all instances; each scalar
    * query reads one named property of whatever page it is given.
    */
   private static final ScalarValueQuery pyLabelQuery;
   /**
    * Unlike the scalar queries, this one resolves a whole page, FirstAlertDetails, relative to the
    * step page.
    */
   private static final PageQuery firstAlertDetailsQuery;
   private static final ScalarValueQuery generatedDateTimeQuery;
   private static final ScalarValueQuery clusterNameQuery;
   private static final ScalarValueQuery isNodeCorrelatedQuery;
   private static final ScalarValueQuery requestorIdQuery;
   private static final ScalarValueQuery isCriticalAlertQuery;
   private static final ScalarValueQuery problemCorrelationLabelQuery;
   private static final ScalarValueQuery crossClusterCorrelationQuery;
   private static final ScalarValueQuery problemCorrelationQuery;
   /**
    * Identifies this rule in traces; built last in the static block.
    */
   private static final RuleTraceInfo traceInfo;

   static {
      // The map was created with capacity 1, matching this single entry.
      oMetaData.put(".pyCallSuperClassModel", "true");
      // A one-entry array naming the rule of this class, returned by getUsedRules.
      oDependencies = new String[]{"Rule-Obj-Model:PYDEFAULT"};
      oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "PEGAAES-WORK-ACTION", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-WORK-ACTION PYDEFAULT #20210617T022650.260 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1586882058)};
      // The names here match the path strings used in perform, without the leading dot.
      pRef_6 = new String[]{"", "", "crossclustercorrelation", ""};
      pRef_10 = new String[]{"", "", "ClusterName", ""};
      pRef_20 = new String[]{"", "", "BetterWorseStatus", ""};
      pRef_14 = new String[]{"", "", "FirstEvent", ""};
      pRef_8 = new String[]{"", "", "IsNodeCorrelated", ""};
      pRef_26 = new String[]{"", "", "EmailNotificationSent", ""};
      pRef_3 = new String[]{"", "", "ProblemCorrelation", ""};
      pRef_1 = new String[]{"", "", "RuleValue", ""};
      pRef_4 = new String[]{"", "", "ProblemCorrelationLabel", ""};
      pRef_24 = new String[]{"", "", "pyOrigOrg", ""};
      pRef_12 = new String[]{"", "", "SourceCategory", ""};
      pRef_25 = new String[]{"", "", "pyOwnerOrg", ""};
      pRef_23 = new String[]{"", "", "pyFlowName", ""};
      pRef_19 = new String[]{"", "", "pxUpdateDateTime", ""};
      pRef_16 = new String[]{"", "", "LastEvent", ""};
      pRef_21 = new String[]{"", "", "pyLabel", ""};
      pRef_22 = new String[]{"", "", "pyDescription", ""};
      pRef_27 = new String[]{"", "", "OriginCount", ""};
      pRef_28 = new String[]{"", "", "IsCritical", ""};
      // Each query is built through FUAUtil's builder and depends on no instance state, which is
      // why it can be static.
      pyLabelQuery = FUAUtil.createQueryBuilder().scalarProperty("pyLabel").buildScalarValueQuery();
      firstAlertDetailsQuery = FUAUtil.createQueryBuilder().page("FirstAlertDetails").buildPageQuery();
      generatedDateTimeQuery = FUAUtil.createQueryBuilder().scalarProperty("GeneratedDateTime").buildScalarValueQuery();
      clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
      isNodeCorrelatedQuery = FUAUtil.createQueryBuilder().scalarProperty("IsNodeCorrelated").buildScalarValueQuery();
      requestorIdQuery = FUAUtil.createQueryBuilder().scalarProperty("RequestorID").buildScalarValueQuery();
      isCriticalAlertQuery = FUAUtil.createQueryBuilder().scalarProperty("IsCriticalAlert").buildScalarValueQuery();
      problemCorrelationLabelQuery = FUAUtil.createQueryBuilder().scalarProperty("ProblemCorrelationLabel").buildScalarValueQuery();
      crossClusterCorrelationQuery = FUAUtil.createQueryBuilder().scalarProperty("crossclustercorrelation").buildScalarValueQuery();
      problemCorrelationQuery = FUAUtil.createQueryBuilder().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
      // The first argument repeats the rule key string also given to DependentRuleInfo above.
      traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION PYDEFAULT #20210617T022650.260 GMT", "PegaAES-Work-Action pyDefault", "PegaAES", "09-01-01", "20210617T022650.260 GMT");
   }
}
