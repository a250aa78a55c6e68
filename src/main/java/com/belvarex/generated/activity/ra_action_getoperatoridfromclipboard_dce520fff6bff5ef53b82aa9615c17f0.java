/*
 * Fills a party page with the details of the operator found on the clipboard page named
 * OperatorID. It sets a party role from the page's subscript, copies the operator's Email address
 * page, and locates the parent work page. When the party's subscript is Originator or Owner, it
 * also stamps organization and user fields onto that work page. perform runs six step methods in a
 * fixed order, and each step runs only while nextBlock is still empty. Step 4 alone fills
 * workPageName, which steps 5 and 6 read. When step 4 finds no parent it sets nextBlock, which
 * ends the run. Instances are reused: cleanForReuse rebinds the API and resets every local before
 * each use. A lazily linked call through the nested LinkageCache supplies the work handle that
 * step 4 passes on as a parameter.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * perform and the step methods share their run state through instance fields (step number,
 * nextBlock, status flags, workPageName), not through parameters, so one instance carries a single
 * run at a time.
 */
public class ra_action_getoperatoridfromclipboard_dce520fff6bff5ef53b82aa9615c17f0 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
    /* ************************************************************************
    //	Method:	Data-Party-Operator.GetOperatorIDFromClipboard
    //
    //  This method copies the details of the current operator (OperatorID page)
    //  onto the party page and records the work page the party belongs to.
    //
    **************************************************************************
    */

    /* ------------------------------------------------------------
        Instances of this class are not general purpose tool kits, they
        are used for exactly one method and are reinitialized for next use.
     * ------------------------------------------------------------
    */
    static private final LogHelper oLog = new LogHelper("Rule_Obj_Activity.GetOperatorIDFromClipboard.Data_Party_Operator.Action");

    // Constructor
    public ra_action_getoperatoridfromclipboard_dce520fff6bff5ef53b82aa9615c17f0(PegaAPI anAPI)
    {
      // Delegating to cleanForReuse gives a fresh instance exactly the same bound API and reset
      // locals as a reused one.
      this.cleanForReuse(anAPI);
    }

    // Main entry point and block control.
    @Override
    public void perform()
    {
      try {
        // The rule key and circumstance are set before the prolog because the exception handlers
        // and stack frame labels below read them.
        currentRuleKey = "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT";
        currentCircumstance = "0";
        currentTraceInfo = traceInfo;
        // When activityProlog returns false, no step runs, but the outer finally still calls
        // activityEpilog.
        if (pega.activityProlog(snapshotLocalVariables(), currentTraceInfo)) {
          ClipboardPage thisStepPage = null;
          // The dictionary is fetched on every run because initializeStandardLocalVariables nulls
          // it.
          dictionary = tools.getThread().getDictionary();
          
          // Initialize status/next block as though previous step passed to straiten out boolean evaluation later on
          status = true;
          // nextBlock stays "" unless step 4's transition sets it to "***". Every later block
          // tests it again, so once it is set, all remaining steps are skipped. Example: the step
          // page has no parent, so workPageName stays "", step 4 sets "***", and steps 5 and 6
          // never run.
          if(nextBlock.equals("")) {
            // This is false while a step is being prepared, so a PRRuntimeException raised before
            // the step method returns control is written to pxMethodStatus by the catch below. The
            // finally sets it true once the step call ends, whether it succeeded or threw.
            methodStatusUpdated = false;
            // currentStepNum is set before the frame is pushed because both the frame label and
            // the step's own prolog read it.
            currentStepNum = "1";
            if(oLog.isDebugEnabled()) {
                oLog.debug("Running step "+ currentStepNum + "_circum" + currentCircumstance);
            }
        
            // Property-Set
            PRStackFrame stepFrame1 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT Step: " + currentStepNum + " Circum: " + currentCircumstance);
            // The try/finally pairs each pushStackFrame with its popStackFrame even when the step
            // throws, so the frame stack stays balanced.
            try
            {
              status = step1_circum0();
            }
            finally
            {
              pega.popStackFrame(stepFrame1, false);
              methodStatusUpdated = true;
            }
          }
          // Initialize status/next block as though previous step passed to straiten out boolean evaluation later on
          status = true;
          if(nextBlock.equals("")) {
            methodStatusUpdated = false;
            currentStepNum = "2";
            if(oLog.isDebugEnabled()) {
                oLog.debug("Running step "+ currentStepNum + "_circum" + currentCircumstance);
            }
        
            // Java
            PRStackFrame stepFrame2 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT Step: " + currentStepNum + " Circum: " + currentCircumstance);
            try
            {
              // Step 2 works on the same step page that step 1 has just filled, and sets
              // pxPartyRole there.
              status = step2_circum0();
            }
            finally
            {
              pega.popStackFrame(stepFrame2, false);
              methodStatusUpdated = true;
            }
          }
          // Initialize status/next block as though previous step passed to straiten out boolean evaluation later on
          status = true;
          if(nextBlock.equals("")) {
            methodStatusUpdated = false;
            currentStepNum = "3";
            if(oLog.isDebugEnabled()) {
                oLog.debug("Running step "+ currentStepNum + "_circum" + currentCircumstance);
            }
        
            // Page-Copy
            PRStackFrame stepFrame3 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT Step: " + currentStepNum + " Circum: " + currentCircumstance);
            try
            {
              // Step 3 replaces the step page's Email address entry with a copy of the operator's
              // Email address entry.
              status = step3_circum0();
            }
            finally
            {
              pega.popStackFrame(stepFrame3, false);
              methodStatusUpdated = true;
            }
          }
          // Initialize status/next block as though previous step passed to straiten out boolean evaluation later on
          status = true;
          if(nextBlock.equals("")) {
            methodStatusUpdated = false;
            currentStepNum = "4";
            if(oLog.isDebugEnabled()) {
                oLog.debug("Running step "+ currentStepNum + "_circum" + currentCircumstance);
            }
        
            // Java
            PRStackFrame stepFrame4 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT Step: " + currentStepNum + " Circum: " + currentCircumstance);
            try
            {
              // Step 4 is the only place workPageName is assigned, so it must run before steps 5
              // and 6, which both depend on it.
              status = step4_circum0();
            }
            finally
            {
              pega.popStackFrame(stepFrame4, false);
              methodStatusUpdated = true;
            }
          }
          // Initialize status/next block as though previous step passed to straiten out boolean evaluation later on
          status = true;
          if(nextBlock.equals("")) {
            methodStatusUpdated = false;
            currentStepNum = "5";
            if(oLog.isDebugEnabled()) {
                oLog.debug("Running step "+ currentStepNum + "_circum" + currentCircumstance);
            }
        
            // Property-Set
            // Get page for step
            thisStepPage = tools.getStepPage();
            // workPageName holds the parent page name that step 4 recorded. Steps 5 and 6 act on
            // that work page, not on the party page.
            final String pageName = workPageName;
            // The page is looked up by name with the flag true. Only when that lookup yields null
            // is a second lookup made with the flag false, and its result is given pxObjClass
            // "Work-" before use.
            thisStepPage = tools.findPage(pageName, true);
            if (thisStepPage == null)
            {
              thisStepPage = tools.findPage(pageName, false);
              thisStepPage.putString("pxObjClass", "Work-");
            }
            // Unlike steps 1 to 4, which pass null, this frame is pushed with the resolved work
            // page.
            PRStackFrame stepFrame5 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT Step: " + currentStepNum + " Circum: " + currentCircumstance);
            try
            {
              status = step5_circum0();
            }
            finally
            {
              pega.popStackFrame(stepFrame5, false);
              methodStatusUpdated = true;
            }
          }
          // Initialize status/next block as though previous step passed to straiten out boolean evaluation later on
          status = true;
          if(nextBlock.equals("")) {
            methodStatusUpdated = false;
            currentStepNum = "6";
            if(oLog.isDebugEnabled()) {
                oLog.debug("Running step "+ currentStepNum + "_circum" + currentCircumstance);
            }
        
            // Property-Set
            // Get page for step
            thisStepPage = tools.getStepPage();
            final String pageName = workPageName;
            // Step 6 repeats the same name lookup on its own rather than reusing the page from
            // step 5.
            thisStepPage = tools.findPage(pageName, true);
            if (thisStepPage == null)
            {
              thisStepPage = tools.findPage(pageName, false);
              thisStepPage.putString("pxObjClass", "Work-");
            }
            PRStackFrame stepFrame6 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT Step: " + currentStepNum + " Circum: " + currentCircumstance);
            try
            {
              status = step6_circum0();
            }
            finally
            {
              pega.popStackFrame(stepFrame6, false);
              methodStatusUpdated = true;
            }
          }
        }
      }
      catch (ActivityTerminateException ate)
      {
        /* Ideally we have nothing to do here. We simply rethrow because the container will decide
           what to do when it sees that the activity has been terminated before the entire flow
           of activities is done. */
        throw ate;
      }
      catch (PRAppRuntimeException arte)
      {
        /* PRAppRuntimeExceptions should used to break out application flows early */
        /* Rethrow immediately to ensure that they are actually reported or handled
           by data flows */
        throw arte;
      }
      catch(PRRuntimeException prre)
      {
        // By this point a step call has already set methodStatusUpdated to true in its finally,
        // and the step's own catch has recorded the failure. So pxMethodStatus is written here
        // only for failures raised in perform's own code, such as the page lookup before a step.
        if(!methodStatusUpdated) {
            pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
        }
        pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
        throw prre;
      }
      catch(RuntimeException re)
      {
        // A plain RuntimeException that is not a PRRuntimeException always overwrites
        // pxMethodStatus, whatever methodStatusUpdated holds.
        pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
        pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      
        throw re; 
      }
      finally
      {
        // The epilog runs on every exit from perform: normal completion, a rethrown exception, or
        // a prolog that returned false.
        pega.activityEpilog(snapshotLocalVariables(), currentTraceInfo);
      }
    }

    /**
     * No per-use setup is needed here. Per-use resetting is done by cleanForReuse.
     */
    @Override
    public void fuaInit()
    {

    }

    @Override
    public void fuaDestroy()
    {

    }

    @Override
    public boolean isAllowedInWeb()
    {
      // This returns the constant field isAllowedInWeb, which is declared true.
      return isAllowedInWeb;
    }

    /* begin fuogroup:declareDependencyRuleNames */
    private static final String[] dependencyRuleNames = new String[] {
        "Rule-Obj-Activity:GETOPERATORIDFROMCLIPBOARD",
    };
    
    @Override
    public String[] getUsedRules()
    {
        // Every call returns the same static array instance.
        return dependencyRuleNames;
    }
    /* end fuogroup:declareDependencyRuleNames */
    
    /* begin fuogroup:infoDependencyRules */
    private static final DependentRuleInfo[] dependentRuleInfos = new DependentRuleInfo[] {
        new DependentRuleInfo("GETOPERATORIDFROMCLIPBOARD", "Rule-Obj-Activity", "DATA-PARTY-OPERATOR", false, "", "Pega-ProcessEngine", "08-05-01", "RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT", "!GETOPERATORIDFROMCLIPBOARD", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE",
-2019879215),
    };
    
    @Override
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        // Every call returns the same static array instance.
        return dependentRuleInfos;
    }
    /* end fuogroup:infoDependencyRules */
    
    public static String getFUAContentHash() {
        return "869accebcb7ec2919039baf3d2a4d175"; 
    }

    // end of FUASupport methods

    @Override
    public String getDefinitionAppliesToClass() { return "Data-Party-Operator"; }
    @Override
    public String getAspect() { return "Action"; }

    public boolean step1_circum0()
    {
        // The step page is read once, up front. The null check comes later, inside the method
        // frame, so the prolog and frame push still happen when the page is missing.
        ClipboardPage myStepPage = tools.getStepPage();

        // stepStatus is never reassigned in this method, so the step returns true unless it
        // throws.
        boolean stepStatus = true; // initialize this way for 'skip to' steps
        boolean attemptedStep = false; // initialize this way for 'skip to' steps

        // The prolog runs before attemptedStep can turn true, so a failure here reaches the epilog
        // with attemptedStep false.
        pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");

        try
        {
            PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
            // attemptedStep turns true only after the method frame is pushed. The epilog receives
            // it to tell a step that ran from one that did not.
            attemptedStep = true;
            
            try
            {
                if (myStepPage == null) throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage" );
                final String propertyName = ".pyUserName";
                // Each value re-resolves the OperatorID page by name and class, so every property
                // reads the operator page as it stands at that moment.
                final String propertyValue = userNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                // Each setViaPropRef call is paired with the pRef array whose third element names
                // the same property, here pyUserName.
                pega.setViaPropRef(propertyName, pRef_1, myStepPage, propertyValue, "sTN", false, true);
                final String propertyName1 = ".pyFullName";
                final String propertyValue1 = userNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                // pyFullName is filled from the same pyUserName query as pyUserName above.
                pega.setViaPropRef(propertyName1, pRef_3, myStepPage, propertyValue1, "sTN", false, true);
                final String propertyName2 = ".pyWorkPhone";
                final String propertyValue2 = telephoneQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName2, pRef_4, myStepPage, propertyValue2, "sTN", false, true);
                final String propertyName3 = ".pyPosition";
                final String propertyValue3 = positionQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName3, pRef_6, myStepPage, propertyValue3, "sTN", false, true);
                final String propertyName4 = ".pyUserIdentifier";
                final String propertyValue4 = userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName4, pRef_8, myStepPage, propertyValue4, "sTN", false, true);
                final String propertyName5 = ".pyLabel";
                // The label is the operator's pyTitle, a space, then pyUserName, passed with the
                // limit 60 to truncateLongText. Example: title "Dr" and user name "Ann Lee" give
                // "Dr Ann Lee" as input. The result is kept as an Object and set with its own type
                // string.
                final Object propertyValue5 = pega.resolveMethodCall("truncateLongText--(String,int)", "truncateLongText", "Pega-RULES", "String", new Object[]{new StringBuilder(String.valueOf(titleQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'))).append(" ").append(userNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')).toString(), 60});
                pega.setViaPropRef(propertyName5, pRef_10, myStepPage, propertyValue5, "sTN64", false, true);
                final String propertyName6 = ".pyCorrPreferences(1)";
                final String propertyValue6 = "Email";
                // The first entry of pyCorrPreferences gets the literal "Email". pRef_12 carries
                // the matching subscript "1".
                pega.setViaPropRef(propertyName6, pRef_12, myStepPage, propertyValue6, "sTN", false, true);
                final String propertyName7 = ".pyEmail1";
                final String propertyValue7 = emailAddressQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName7, pRef_13, myStepPage, propertyValue7, "sTN", false, true);
                // Without a first name, use the user name minus its last word
                final String propertyName8 = ".pyFirstName";
                // The equals call returns a Boolean that is unboxed for the test. The operator's
                // first name is resolved once for the test and again as the value when it is not
                // empty.
                final String propertyValue8 = (boolean)((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", "Pega-RULES", "String", new Object[]{firstNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), ""})) ? (String)pega.resolveMethodCall("whatComesBeforeLast--(String,char)", "whatComesBeforeLast", "Pega-RULES", "String", new Object[]{userNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), ' '}) : firstNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName8, pRef_16, myStepPage, propertyValue8, "sTN", false, true);
                // Without a last name, use the last word of the user name
                final String propertyName9 = ".pyLastName";
                // When the operator's last name is empty, this mirrors the first-name logic above,
                // using whatComesAfterLast on the user name.
                final String propertyValue9 = (boolean)((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", "Pega-RULES", "String", new Object[]{lastNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), ""})) ? (String)pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", "Pega-RULES", "String", new Object[]{userNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), ' '}) : lastNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName9, pRef_18, myStepPage, propertyValue9, "sTN", false, true);
            }
            finally
            {
                try
                {
                    // Forward chaining runs in a finally block, so the properties set before any
                    // failure still propagate. The nested finally guarantees that unwind runs even
                    // if forwardChain throws.
                    infEngine.forwardChain(tools);
                }
                finally
                {
                    pega.unwind(methodFrame, true/*normalExit*/);
                }
            }
        }
        catch (ActivityTerminateException ate)
        {
            /* This just needs to be rethrown */
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
                /* PRAppRuntimeException should be thrown as soon as detected & used to break out application flows early */
                /* Rethrow immediately to ensure that it is actually reported by data flows */
                throw arte;
        }
        catch(RuntimeException re)
        {
            // The step status is updated before the exception handler runs. The exception is then
            // rethrown to perform, which handles it again.
            FUAUtil.activityStepStatusUpdateForException(pega, re/*RuntimeException*/);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
            throw re;  
        }
        finally
        {
            // The step number is set again in the finally block so the epilog always reports this
            // step, on success and on failure.
            currentStepNum = "1";
            pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
        }

          return stepStatus;
    }

    public boolean step2_circum0()
    {
        ClipboardPage myStepPage = tools.getStepPage();

        boolean stepStatus = true; // initialize this way for 'skip to' steps
        boolean attemptedStep = false; // initialize this way for 'skip to' steps

        pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java");

        try
        {
            PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
            attemptedStep = true;
            
            try
            {
            // The party role is the subscript without a trailing numeric "_n" suffix
            String rlName = myStepPage.getProperty("pxSubscript").getStringValue();
            // The role is the subscript minus a trailing numeric "_n" part. Examples: "Owner_2"
            // gives the index "2", which is numeric, so the role is "Owner". "Cover_Owner" gives
            // the index "Owner", which is not numeric, so the whole subscript is kept.
            // "Interested" has no underscore and is kept as is.
            if(rlName.contains("_")) {
                // Only the text after the last underscore is tested, so "A_B_3" yields the role
                // "A_B".
                String idx = rlName.substring(rlName.lastIndexOf("_") + 1);
            boolean isNumeric=true;
            // Any text that Double.parseDouble accepts counts as numeric, so "Party_1.5" also
            // yields "Party". An empty index, as in "Owner_", throws and leaves the subscript
            // whole.
            try {
                @SuppressWarnings("unused")
                double d = Double.parseDouble(idx);
            } catch(Exception ex) {
                isNumeric = false;
            }
            if(isNumeric) {
                myStepPage.getProperty("pxPartyRole").setValue(rlName.substring(0,rlName.lastIndexOf("_")));
            } else {
                myStepPage.getProperty("pxPartyRole").setValue(rlName);
            }
            } else {
                myStepPage.getProperty("pxPartyRole").setValue(rlName);
            }
            }
            finally
            {
                try
                {
                    infEngine.forwardChain(tools);
                }
                finally
                {
                    pega.unwind(methodFrame, true/*normalExit*/);
                }
            }
            
        }
        catch (ActivityTerminateException ate)
        {
            /* This just needs to be rethrown */
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
                /* PRAppRuntimeException should be thrown as soon as detected & used to break out application flows early */
                /* Rethrow immediately to ensure that it is actually reported by data flows */
                throw arte;
        }
        catch(RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega, re/*RuntimeException*/);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
            throw re;  
        }
        finally
        {
            currentStepNum = "2";
            pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java", attemptedStep);
        }

          return stepStatus;
    }

    public boolean step3_circum0()
    {
        ClipboardPage myStepPage = tools.getStepPage();

        boolean stepStatus = true; // initialize this way for 'skip to' steps
        boolean attemptedStep = false; // initialize this way for 'skip to' steps

        pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Page-Copy");

        try
        {
            PRStackFrame methodFrame = pega.pushStackFrame("Page-Copy", null, false, true);
            attemptedStep = true;
            
            try
            {
                ClipboardPage sourcePage = null;
                ClipboardPage targetPage = null;

                // The source is the Email entry of pyAddresses on the operator page.
                final ClipboardPage resolvedSource = emailAddressesPageQuery.resolve(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"));
                sourcePage = resolvedSource;
                // The target is resolved relative to the step page, which must exist
                if (myStepPage == null) {
                    throw new InvalidReferenceException(".pyAddresses(Email)", "FUAInstance-NullMyStepPage" );
                }
                // The same page query is resolved against the step page, so source and target sit
                // at the same path under two different roots.
                final ClipboardPage resolvedTarget = emailAddressesPageQuery.resolve(tools, myStepPage);
                targetPage = resolvedTarget;

                // If we are doing an in place copy, then there is no need to do a shallow or a deep copy
                if(! (targetPage != null && sourcePage != null && targetPage == sourcePage))
                {
                    // Unless source and target are the same page, the target is cleared and its
                    // pxObjClass restored. The class comes from the source, or from the target
                    // itself when the source is null.
                    if (targetPage != null)
                    {
                        // Example: with a source present, the target ends up with the source's
                        // class. With no source, the target is emptied but keeps its own class.
                        String className = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();
                        targetPage.clear();
                        targetPage.putString("pxObjClass",className);
                    }
                    if(targetPage != null && sourcePage != null)
                    {
                        // The copy happens only when both pages exist. A null source leaves the
                        // target cleared, and a null target makes the whole step a no-op.
                        targetPage.putAll(sourcePage,(byte) 1);
                        // Messages on the source page are carried over along with its properties.
                        targetPage.addMessages(sourcePage);
                    }
                }
            }
            finally
            {
                try
                {
                    infEngine.forwardChain(tools);
                }
                finally
                {
                    pega.unwind(methodFrame, true/*normalExit*/);
                }
            }
            
        }
        catch (ActivityTerminateException ate)
        {
            /* This just needs to be rethrown */
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
                /* PRAppRuntimeException should be thrown as soon as detected & used to break out application flows early */
                /* Rethrow immediately to ensure that it is actually reported by data flows */
                throw arte;
        }
        catch(RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega, re/*RuntimeException*/);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
            throw re;  
        }
        finally
        {
            currentStepNum = "3";
            pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Page-Copy", attemptedStep);
        }

          return stepStatus;
    }

    public boolean step4_circum0()
    {
        // The step page is read here, but the value is not kept. The body below fetches it again.
        tools.getStepPage();

        boolean stepStatus = true; // initialize this way for 'skip to' steps
        // checkMessage turns false only when the transition below fires, and that value is passed
        // to the indeterminate-conditional check.
        boolean checkMessage = true;
        boolean attemptedStep = false; // initialize this way for 'skip to' steps


        pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java");

        try
        {
          // This inner try covers only the step body. The transition evaluation after it sits
          // outside these catch clauses but inside the outer finally.
          try
          {
            PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
            attemptedStep = true;
            
            try
            {
            // Remember the parent (work) page and pass its handle and class on as parameters
            ClipboardPage stepPage = tools.getStepPage();
            ClipboardPage parent = stepPage.getParentPage();
            // With no parent page, workPageName keeps the "" set by initializeUserLocalVariables,
            // which triggers the transition below.
            if(parent!=null) {
                workPageName = parent.getName();
                // The handle comes from getInstanceHandle, which resolves the work page name
                // through the lazily linked call.
                tools.putParamValue("workHandle", getInstanceHandle(workPageName,tools));
                // workClass is the parent page's class, passed on as a parameter alongside
                // workHandle.
                tools.putParamValue("workClass", parent.getClassName());	
            }
            }
            finally
            {
                try
                {
                    infEngine.forwardChain(tools);
                }
                finally
                {
                    pega.unwind(methodFrame, true/*normalExit*/);
                }
            }
            
          }
          catch (ActivityTerminateException ate)
          {
            /* This just needs to be rethrown */
            throw ate;
          }
          catch (PRAppRuntimeException arte)
          {
                /* PRAppRuntimeException should be thrown as soon as detected & used to break out application flows early */
                /* Rethrow immediately to ensure that it is actually reported by data flows */
                throw arte;
          }
          catch(RuntimeException re)
          {
            FUAUtil.activityStepStatusUpdateForException(pega,re /*RuntimeException*/);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
            throw re;  
          }
        
          // Transition evaluation gets its own TRANSITIONS frame, which the pre-transition check
          // in the finally receives.
          PRStackFrame transitionFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
          try
          {
            pega.activityStepWhenExpressionProlog(currentTraceInfo, "local.workPageName==\"\"");
            try
            {
              // equality is relatively inexpensive as well as fast; keep it as is
              final boolean whenStepMatched =  (workPageName.equals(""));
              
              pega.activityStepWhenExpressionEpilog(currentTraceInfo, "local.workPageName==\"\"", whenStepMatched);
              // A match means no work page was found. The remaining steps are then cut off rather
              // than run against an empty page name.
              if (whenStepMatched)
              {
                // Setting nextBlock to "***" makes every later block in perform fail its
                // nextBlock.equals("") test.
                this.nextBlock = "***";
                // The step status is set to -1 with a transition label, so the early exit is
                // recorded.
                tools.getStepStatus().set(-1, "GetOperatorIDFromClipboard - Transition", null);
                checkMessage = false;
              }
            }
            catch (RuntimeException anyException)
            {
              oLog.error("Exception caught while evaluating when", anyException);
              // Any failure while evaluating the condition is logged and then rethrown as
              // IndeterminateConditionalException with the expression text prefixed.
              throw new IndeterminateConditionalException("local.workPageName==\"\" " + anyException.getMessage(), anyException);
            }
          }
          finally
          {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, transitionFrame);
          }
          // Returning false from inside the try still runs the outer finally, so the epilog for
          // step 4 is reported.
          if (!checkMessage) return false;
        }
        finally
        {
            currentStepNum = "4";
            pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java", attemptedStep);
        }

          return stepStatus;
    }

    public boolean step5_circum0()
    {
        // The step page here is the one bound by the frame perform pushed with the work page found
        // by name.
        ClipboardPage myStepPage = tools.getStepPage();

        boolean stepStatus = true; // initialize this way for 'skip to' steps
        boolean attemptedStep = false; // initialize this way for 'skip to' steps


        pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");

        try
        {
            {
              // Preconditions run in their own frame before any property is set. Either skip
              // returns before attemptedStep turns true.
              PRStackFrame preconditionsFrame = pega.pushStackFrame("Preconditions", null, false, true);
              boolean checkMessage = true;
              try
              {
                pega.activityStepWhenExpressionProlog(currentTraceInfo, "local.workPageName==\"\"");
                try
                {
                  // equality is relatively inexpensive as well as fast; keep it as is
                  final boolean whenStepMatched =  (workPageName.equals(""));
                  
                  pega.activityStepWhenExpressionEpilog(currentTraceInfo, "local.workPageName==\"\"", whenStepMatched);
                  // A step skipped here returns false, and the epilog then receives attemptedStep
                  // false.
                  if (whenStepMatched)
                  {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                      return false;
                  }
                }
                catch (RuntimeException anyException)
                {
                  oLog.error("Exception caught while evaluating when", anyException);
                  throw new IndeterminateConditionalException("local.workPageName==\"\" " + anyException.getMessage(), anyException);
                }
            
                pega.activityStepWhenExpressionProlog(currentTraceInfo, "primary.pxSubscript==\"Originator\"");
                try
                {
                  // equality is relatively inexpensive as well as fast; keep it as is
                  final boolean whenStepMatched =  (subscriptQuery.resolveToString(tools, tools.getPrimaryPage(), 'T').equals("Originator"));
                  
                  pega.activityStepWhenExpressionEpilog(currentTraceInfo, "primary.pxSubscript==\"Originator\"", whenStepMatched);
                  if (!whenStepMatched)
                  {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                      return false;
                  }
                }
                catch (RuntimeException anyException)
                {
                  oLog.error("Exception caught while evaluating when", anyException);
                  throw new IndeterminateConditionalException("primary.pxSubscript==\"Originator\" " + anyException.getMessage(), anyException);
                }
            
              }
              finally
              {
                // The preconditions frame is handed to the check whether the conditions passed,
                // skipped or threw.
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionsFrame);
              }
            }
            
            {
                PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
                attemptedStep = true;

              try
              {
                if (myStepPage == null) throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage" );
                final String propertyName = ".pyOrigUserID";
                final String propertyValue = userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                // The four Orig fields use the same operator-page queries that step 6 uses for its
                // Owner fields. Three of them use the type string "sTN32".
                pega.setViaPropRef(propertyName, pRef_28, myStepPage, propertyValue, "sTN", false, true);
                final String propertyName1 = ".pyOrigOrgUnit";
                final String propertyValue1 = orgUnitQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName1, pRef_29, myStepPage, propertyValue1, "sTN32", false, true);
                final String propertyName2 = ".pyOrigDivision";
                final String propertyValue2 = orgDivisionQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName2, pRef_31, myStepPage, propertyValue2, "sTN32", false, true);
                final String propertyName3 = ".pyOrigOrg";
                final String propertyValue3 = organizationQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName3, pRef_33, myStepPage, propertyValue3, "sTN32", false, true);
              }
              finally
              {
                try
                {
                  infEngine.forwardChain(tools);
                }
                finally
                {
                  pega.unwind(methodFrame, true/*normalExit*/);
                }
              }
            }
        }
        catch (ActivityTerminateException ate)
        {
            /* This just needs to be rethrown */
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
                /* PRAppRuntimeException should be thrown as soon as detected & used to break out application flows early */
                /* Rethrow immediately to ensure that it is actually reported by data flows */
                throw arte;
        }
        catch(RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega,re /*RuntimeException*/);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
            throw re;  
        }
        finally
        {
            currentStepNum = "5";
            pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
        }

          return stepStatus;
    }

    public boolean step6_circum0()
    {
        ClipboardPage myStepPage = tools.getStepPage();

        boolean stepStatus = true; // initialize this way for 'skip to' steps
        boolean attemptedStep = false; // initialize this way for 'skip to' steps


        pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");

        try
        {
            {
              PRStackFrame preconditionsFrame = pega.pushStackFrame("Preconditions", null, false, true);
              boolean checkMessage = true;
              try
              {
                pega.activityStepWhenExpressionProlog(currentTraceInfo, "local.workPageName==\"\"");
                try
                {
                  // equality is relatively inexpensive as well as fast; keep it as is
                  final boolean whenStepMatched =  (workPageName.equals(""));
                  
                  pega.activityStepWhenExpressionEpilog(currentTraceInfo, "local.workPageName==\"\"", whenStepMatched);
                  if (whenStepMatched)
                  {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                      return false;
                  }
                }
                catch (RuntimeException anyException)
                {
                  oLog.error("Exception caught while evaluating when", anyException);
                  throw new IndeterminateConditionalException("local.workPageName==\"\" " + anyException.getMessage(), anyException);
                }
            
                // This mirrors step 5, except that it requires the primary page's pxSubscript to
                // equal "Owner".
                pega.activityStepWhenExpressionProlog(currentTraceInfo, "primary.pxSubscript==\"Owner\"");
                try
                {
                  // equality is relatively inexpensive as well as fast; keep it as is
                  final boolean whenStepMatched =  (subscriptQuery.resolveToString(tools, tools.getPrimaryPage(), 'T').equals("Owner"));
                  
                  pega.activityStepWhenExpressionEpilog(currentTraceInfo, "primary.pxSubscript==\"Owner\"", whenStepMatched);
                  if (!whenStepMatched)
                  {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                      return false;
                  }
                }
                catch (RuntimeException anyException)
                {
                  oLog.error("Exception caught while evaluating when", anyException);
                  throw new IndeterminateConditionalException("primary.pxSubscript==\"Owner\" " + anyException.getMessage(), anyException);
                }
            
              }
              finally
              {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionsFrame);
              }
            }
            
            {
                PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
                attemptedStep = true;

              try
              {
                if (myStepPage == null) throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage" );
                // These Owner fields come from the same operator properties as the Orig fields in
                // step 5, set in a different order.
                final String propertyName = ".pyOwnerOrg";
                final String propertyValue = organizationQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName, pRef_38, myStepPage, propertyValue, "sTN32", false, true);
                final String propertyName1 = ".pyOwnerDivision";
                final String propertyValue1 = orgDivisionQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName1, pRef_39, myStepPage, propertyValue1, "sTN32", false, true);
                final String propertyName2 = ".pyOwnerOrgUnit";
                final String propertyValue2 = orgUnitQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName2, pRef_40, myStepPage, propertyValue2, "sTN32", false, true);
                final String propertyName3 = ".pyOwnerUserID";
                final String propertyValue3 = userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T');
                pega.setViaPropRef(propertyName3, pRef_41, myStepPage, propertyValue3, "sTN", false, true);
              }
              finally
              {
                try
                {
                  infEngine.forwardChain(tools);
                }
                finally
                {
                  pega.unwind(methodFrame, true/*normalExit*/);
                }
              }
            }
        }
        catch (ActivityTerminateException ate)
        {
            /* This just needs to be rethrown */
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
                /* PRAppRuntimeException should be thrown as soon as detected & used to break out application flows early */
                /* Rethrow immediately to ensure that it is actually reported by data flows */
                throw arte;
        }
        catch(RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega,re /*RuntimeException*/);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
            throw re;  
        }
        finally
        {
            currentStepNum = "6";
            pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
        }

          return stepStatus;
    }


    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        // This returns the static traceInfo that perform also installs as currentTraceInfo.
        return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // A new two-element array is built on each call: the rule set name, then its version, both
        // taken from traceInfo.
        return new String[] {traceInfo.getRuleSetName(),traceInfo.getRuleSetVersion()};
    }

    /* --------------------------------------------------------------------------------
        These are the standard local variables used while executing the steps.
      --------------------------------------------------------------------------------
    */

    public String nextBlock = "";
    /**
     * status is reset to true before each block in perform and then receives that step's return
     * value.
     */
    boolean status = true;
    /**
     * This flag is read by perform's PRRuntimeException handler to decide whether pxMethodStatus
     * still needs writing.
     */
    boolean methodStatusUpdated = false;
    private boolean debugIsOn = false;
    private int forEachCounter = 0; /* variable used for all "for each" logic loops */
    private int forEachSkipClass = 0; /* Special case, when a page list being iterated */
               /* by logic loop is empty or does not exist - indicate no page class.*/
               /* If the step is an Obj-... then this can use the current class. */
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null; /* General use property to CB for iteration */
    String currentRuleKey = ""; /* Rule key of this activity */
    String currentCircumstance = ""; /* Circumstance chosen at prolog time */
    String currentStepNum = ""; /* Current running step */
    ActivityTraceInfo currentTraceInfo = null;/* Current running step tracer */
    String thisPageClass = ""; /* Work page class when appropriate */
    Dictionary dictionary = null;
    private static final boolean isAllowedInWeb=true;

    /* Used for FORC to hold the value from the nested While loop.
     */
    String statusReturnedFromNestedLoop = "";

    /* ********************************************************************
     * Resets the standard local variables.
     * *********************************************************************
    */
    public void initializeStandardLocalVariables() {
      // The reset also nulls infEngine, so a caller must reacquire it afterwards, as cleanForReuse
      // does.
      nextBlock = "";
      status = true;
      methodStatusUpdated = false;
      debugIsOn = false;
      forEachCounter = 0; /* variable used for all "for each" logic loops */
      forEachSkipClass = 0; /* Special case, when a page list iterated */
      /* by logic loop is empty or does not exist */
      infEngine = null;
      nextProperty = null; /* General use property to CB for iteration */
      currentRuleKey = "";
      currentCircumstance = ""; /* Circumstance chosen at prolog time */
      currentStepNum = ""; /* Current running step */
      currentTraceInfo = null;  /* Current running step tracer */
      thisPageClass = ""; /* Work page class when appropriate */
      dictionary = null;
      /* Used for FORC to hold the value from the nested While loop.
       */
      statusReturnedFromNestedLoop = "";
    }

    /* --------------------------------------------------------------------------------
       Local variables declared for this particular method.
    */

    public String workPageName = "";

    /* *******************************************************************
     * Resets the user declared local variables.
     * *********************************************************************
    */
    public void initializeUserLocalVariables() {
        // Returning workPageName to "" is what makes step 4's transition fire when no parent page
        // is found.
        workPageName = "";
    }

    @Override
    public StringMap snapshotLocalVariables()
    {
        // When local variable collection is disabled, every prolog, epilog and handler call in
        // this class receives null instead of a map.
        if( ! pega.isLocalVariableCollectionEnabled() ) {
          return null;
        }
        
        StringMap smRetVal = new HashStringMap();
        // Only workPageName is captured. A null value is recorded as a marker string so the entry
        // is never absent.
        smRetVal.putString("workPageName", (this.workPageName==null)?"#pz#null-value#":this.workPageName.toString());
        return smRetVal;
    }

    /* ********************************************************************************
         Binds this instance to a context and resets its local variables.
       ********************************************************************************
    */
    @Override
    public void cleanForReuse(PegaAPI anAPI)
    {
      // tools and pega are bound to the same API object. Steps use tools for page and parameter
      // access and pega for frames, tracing and property setting.
      tools = anAPI; /* required by this Free-Use Action */
      pega = anAPI;

      initializeStandardLocalVariables();
      initializeUserLocalVariables();
      // infEngine is fetched after the resets because initializeStandardLocalVariables nulls it.
      // Swapping the order would leave it null, and every step's forwardChain would then fail. A
      // null API also leaves it null.
      infEngine = (pega==null)?null:pega.getInfEngUtils();
    }

    /**
     * This calls a target linked once and cached in cell 0, with type (String, PublicAPI)String.
     * invokeExact needs exactly those static types, which is why tools is declared PublicAPI and
     * the result is cast to String.
     */
    private static String getInstanceHandle(String id, PublicAPI tools)
{
    // Threads that race here may each try to link, but keep stores only the first result, so all
    // of them end up using the same cached entry.
    LinkageCache linked = LinkageCache.cells.get(0);
    if (linked == null) 
    {
        // A LinkageError during linking, including one rethrown from a cached failure of
        // linkFunctionHandle, is stored in cell 0. Later calls then rethrow that same error rather
        // than linking again.
        try {linked = LinkageCache.keep(0, LinkageCache.site(linkFunctionHandle(), MethodHandles.lookup(), "GetInstanceHandle", getInstanceHandleType(), "pega_rules_default", "GetInstanceHandle--(String,Activity)"), null);}
        catch (LinkageError e) {linked = LinkageCache.keep(0, null, e);}
    }
    // Whatever the linked target throws, checked exceptions included, is rethrown unchanged
    // through pass rather than wrapped.
    try {return (String)((CallSite)linked.get()).getTarget().invokeExact(id, tools);}
    catch (Throwable exception) {throw LinkageCache.<RuntimeException>pass(exception);}
}

    private static final class LinkageCache
{
    /**
     * The array has two cells: cell 0 holds the linked call site and cell 1 holds the link
     * function handle. Each cell is written at most once.
     */
    static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(2);
    
    /**
     * Exactly one of value and error is meaningful for a cached entry. get checks error first.
     */
    final Object value;
    final LinkageError error;
    
    LinkageCache(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }
    
    /**
     * compareAndSet writes only into an empty cell, and the read afterwards returns whichever
     * entry won, so a losing caller's entry is dropped.
     */
    static LinkageCache keep(int cell, Object value, LinkageError error)
    {
        cells.compareAndSet(cell, null, new LinkageCache(value, error));
        
        return cells.get(cell);
    }
    
    Object get()
    {
        if (error != null) 
        {
            // A cached failure is rethrown as the same error object on every call.
            throw error;
        }
        
        return value;
    }
    
    /**
     * The arguments are the lookup, the name, the expected MethodType, then any extra values. For
     * getInstanceHandle, arguments[2] is getInstanceHandleType().
     */
    static Object site(MethodHandle linkFunction, Object... arguments)
    {
        try
        {
            // invokeWithArguments spreads the array across the link function's parameters.
            final Object callSite = linkFunction.invokeWithArguments(arguments);
            
            if (!(callSite instanceof CallSite))
            {
                throw new ClassCastException();
            }
            
            // The target's type must equal the requested MethodType exactly. Otherwise the later
            // invokeExact could not succeed.
            if (!((CallSite)callSite).getTarget().type().equals(arguments[2]))
            {
                throw new WrongMethodTypeException();
            }
            
            return callSite;
        }
        catch (Error exception) 
        {
            // Errors pass through unchanged. Other throwables, including the ClassCastException
            // and WrongMethodTypeException raised above, become BootstrapMethodError, which is a
            // LinkageError and so can be cached by keep.
            throw exception;
        }
        catch (Throwable exception)
        {
            throw new BootstrapMethodError(exception);
        }
    }
    
    static Object constant(MethodHandle linkFunction, Object... arguments)
    {
        try
        {
            // The link function must take at least two parameters, and its first must be a Lookup.
            // Otherwise a BootstrapMethodError is thrown before the function is invoked.
            if (linkFunction.type().parameterCount() < 2 ||
                linkFunction.type().parameterType(0) != MethodHandles.Lookup.class)
            {
                throw new BootstrapMethodError();
            }
            
            // The result passes through an identity handle of the class in arguments[2], so a
            // result not convertible to that class fails here and is wrapped as
            // BootstrapMethodError.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(linkFunction.invokeWithArguments(arguments));
        }
        catch (Error exception)
        {
            throw exception;
        }
        catch (Throwable exception)
        {
            throw new BootstrapMethodError(exception);
        }
    }
    
    static LinkageError failure(ReflectiveOperationException exception)
    {
        // A LinkageError cause is returned unchanged, so the cache keeps the original error
        // object.
        if (exception.getCause() instanceof LinkageError)
        {
            return (LinkageError)exception.getCause();
        }
        else
        {
            // IncompatibleClassChangeError is the default. The exception classes tested below do
            // not overlap, so at most one of them replaces the default. Example: a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            
            if (exception instanceof IllegalAccessException)
            {
                failure = new IllegalAccessError(exception.getMessage());
            }
            
            if (exception instanceof NoSuchMethodException)
            {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            
            if (exception instanceof NoSuchFieldException)
            {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            
            return failure;
        }
    }
    
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T
    {
        // Because of erasure, this cast is not checked at run time, so any throwable, checked ones
        // included, escapes without wrapping. The RuntimeException return type lets callers write
        // throw pass(e), but the method never returns.
        throw (T)exception;
    }
}

    private static MethodHandle linkFunctionHandle()
{
    // The handle is found once and cached in cell 1. A lookup failure is converted by failure()
    // and cached in its place.
    LinkageCache linked = LinkageCache.cells.get(1);
    if (linked == null) 
    {
        try {linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);}
        catch (ReflectiveOperationException e) {linked = LinkageCache.keep(1, null, LinkageCache.failure(e));}
        catch (LinkageError e) {linked = LinkageCache.keep(1, null, e);}
    }

    // A cached failure is thrown from get here, and getInstanceHandle then catches it as a
    // LinkageError.
    return (MethodHandle)linked.get();
}

    private static MethodType linkFunctionType()
{
    // The link function is looked up with the type (Lookup, String, MethodType, Object[])
    // returning CallSite. findStatic fails when the declared signature differs.
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};

    return MethodType.methodType(CallSite.class, parameters);
}

    private static MethodType getInstanceHandleType()
{
    final Class<?>[] parameters = {String.class, PublicAPI.class};

    // getInstanceHandle's invokeExact call must use exactly this (String, PublicAPI)String type,
    // and site() compares the linked target against it.
    return MethodType.methodType(java.lang.String.class, parameters);
}

    /**
     * The third element of each pRef array names the property that setViaPropRef writes in the
     * step that uses it.
     */
    public static final String[] pRef_1 = {"", "", "pyUserName", ""};
    public static final String[] pRef_6 = {"", "", "pyPosition", ""};
    public static final String[] pRef_8 = {"", "", "pyUserIdentifier", ""};
    public static final String[] pRef_15 = {"", "", "pyAddresses", "Email", "pyEmailAddress", ""};
    public static final String[] pRef_33 = {"", "", "pyOrigOrg", ""};
    public static final String[] pRef_39 = {"", "", "pyOwnerDivision", ""};
    public static final String[] pRef_41 = {"", "", "pyOwnerUserID", ""};
    public static final String[] pRef_38 = {"", "", "pyOwnerOrg", ""};
    public static final String[] pRef_29 = {"", "", "pyOrigOrgUnit", ""};
    public static final String[] pRef_3 = {"", "", "pyFullName", ""};
    public static final String[] pRef_28 = {"", "", "pyOrigUserID", ""};
    public static final String[] pRef_40 = {"", "", "pyOwnerOrgUnit", ""};
    public static final String[] pRef_4 = {"", "", "pyWorkPhone", ""};
    public static final String[] pRef_10 = {"", "", "pyLabel", ""};
    /**
     * The fourth element "1" matches the (1) subscript of .pyCorrPreferences in step 1.
     */
    public static final String[] pRef_12 = {"", "", "pyCorrPreferences", "1"};
    public static final String[] pRef_13 = {"", "", "pyEmail1", ""};
    public static final String[] pRef_16 = {"", "", "pyFirstName", ""};
    public static final String[] pRef_18 = {"", "", "pyLastName", ""};
    public static final String[] pRef_31 = {"", "", "pyOrigDivision", ""};

    /**
     * The queries are static and built once for all instances. Each one stores only a property
     * path and is resolved against whatever page is passed at call time.
     */
    private static final ScalarValueQuery subscriptQuery = FUAUtil.createQueryBuilder().scalarProperty("pxSubscript").buildScalarValueQuery();
    private static final ScalarValueQuery telephoneQuery = FUAUtil.createQueryBuilder().scalarProperty("pyTelephone").buildScalarValueQuery();
    private static final ScalarValueQuery titleQuery = FUAUtil.createQueryBuilder().scalarProperty("pyTitle").buildScalarValueQuery();
    private static final ScalarValueQuery organizationQuery = FUAUtil.createQueryBuilder().scalarProperty("pyOrganization").buildScalarValueQuery();
    private static final ScalarValueQuery userIdentifierQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
    /**
     * This query follows the "Email" entry of the pyAddresses page group and then reads
     * pyEmailAddress from it.
     */
    private static final ScalarValueQuery emailAddressQuery = FUAUtil.createQueryBuilder().pageGroup("pyAddresses", "Email").scalarProperty("pyEmailAddress").buildScalarValueQuery();
    /**
     * This page query has the same group path as emailAddressQuery but returns the Email page
     * itself. Step 3 uses it for both the source and the target.
     */
    private static final PageQuery emailAddressesPageQuery = FUAUtil.createQueryBuilder().pageGroup("pyAddresses", "Email").buildPageQuery();
    private static final ScalarValueQuery userNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserName").buildScalarValueQuery();
    private static final ScalarValueQuery positionQuery = FUAUtil.createQueryBuilder().scalarProperty("pyPosition").buildScalarValueQuery();
    private static final ScalarValueQuery lastNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pyLastName").buildScalarValueQuery();
    private static final ScalarValueQuery orgUnitQuery = FUAUtil.createQueryBuilder().scalarProperty("pyOrgUnit").buildScalarValueQuery();
    private static final ScalarValueQuery firstNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pyFirstName").buildScalarValueQuery();
    private static final ScalarValueQuery orgDivisionQuery = FUAUtil.createQueryBuilder().scalarProperty("pyOrgDivision").buildScalarValueQuery();
    /**
     * This single static trace descriptor is shared by every instance. perform copies it into
     * currentTraceInfo at the start of each run.
     */
    private static final ActivityTraceInfo traceInfo = new ActivityTraceInfo("RULE-OBJ-ACTIVITY DATA-PARTY-OPERATOR GETOPERATORIDFROMCLIPBOARD #20200110T094609.536 GMT", "Data-Party-Operator GetOperatorIDFromClipboard", "Pega-ProcessEngine", "08-05-01", true, false, "", "ACTIVITY", "20200110T094609.536 GMT", "Rule-Obj-Activity");

}
