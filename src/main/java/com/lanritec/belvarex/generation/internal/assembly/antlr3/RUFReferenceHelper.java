/*
 * Resolves a function call node in an expression to one concrete library function during assembly.
 * It fetches the candidates with the same name and argument count through the AssemblyContext,
 * then narrows them in stages: ruleset and library qualification, Java type promotion, parameter
 * mode, getPegaType promotion, duplicate removal, conversion-cost ranking, visibility and
 * default-library preference, and finally tie-breaking. The chosen candidate's details are copied
 * onto the call node. When resolution fails, error messages are left on the node instead of being
 * thrown. The remaining private methods build those error and diagnostic texts, which combine
 * signatures, ruleset lists, node id, timestamp and database lookups.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.internal.library.LibraryFunctionCommons;
import com.lanritec.belvarex.generation.internal.library.LibraryMetadataCache;
import com.lanritec.belvarex.generation.internal.library.LibraryUtilityBase;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.CallingNotation;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All members are static, so each resolution works only on its arguments; the log and the
 * rufRuntimeResolution flag are the only class-level state.
 */
public class RUFReferenceHelper
{

  private static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  private static final String VERSION = ModuleVersion.register("$Id: RUFReferenceHelper.java 199495 2016-06-21 17:26:31Z jsmith $");

  private static final LogHelper oLog = new LogHelper(RUFReferenceHelper.class);

  /**
   * Starts false and is switched to true once, during class initialisation, by the static block
   * below.
   */
  public static boolean rufRuntimeResolution = false;

  static {
    // Runtime resolution is enabled unless the bootstrap property is set to something other than "true"
    String rufruntimeresolution = PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.generation.rufruntimeresolution");
    // For example, a property value of "TRUE" or an absent property sets the flag; "false" or
    // "yes" leaves it false, because compareToIgnoreCase must return 0.
    if (rufruntimeresolution == null || rufruntimeresolution.compareToIgnoreCase("true") == 0) {
      rufRuntimeResolution = true;
    }
  }

  /**
   * Given a PRFunctionNodeInfo, resolves the external method that will actually be invoked.
   *
   * @param aNodeInfo the node representing the function call.
   * @param aContext the AssemblyContext - this will be needed when needing to make nested scalarizer
   *   calls at assembly time.
   * @exception IllegalArgumentException if <code>aNodeInfo</code> is null.
   * @return the passed node, updated with the best match for the requested function instance.
   */
  public static PRFunctionNodeInfo resolveMethodCall(PRFunctionNodeInfo aNodeInfo, AssemblyContext aContext)
  {
    // Takes the ruleset context and editing flag from the AssemblyContext, so callers only need
    // the node and the context.
    return resolveMethodCall(aNodeInfo, aContext.getEditContext(), aContext.isEditing(),aContext);
  }

  /**
   * Given a PRFunctionNodeInfo, resolves the external method that will actually be invoked.
   *
   * @param aNodeInfo the node representing the function call.
   * @param rulesetContext the ruleset context, needed if there is any need to pull or resolve rules
   *   from the context.
   * @param aIsEditing whether the assembly happens while editing.
   * @param aContext the AssemblyContext - this will be needed when needing to make nested scalarizer
   *   calls at assembly time.
   * @exception IllegalArgumentException if <code>aNodeInfo</code> is null.
   * @return the passed node, updated with the best match for the requested function instance.
   */
  private static PRFunctionNodeInfo resolveMethodCall(PRFunctionNodeInfo aNodeInfo, RulesetContext rulesetContext, boolean aIsEditing,AssemblyContext aContext)
  {

    // Checked first because every later step reads from the node; the other arguments are not
    // checked here.
    if (aNodeInfo == null)
    {
      throw new IllegalArgumentException("Input aNodeInfo cannot be null");
    }

    String functionName = aNodeInfo.getFunctionName();
    String ruleset = aNodeInfo.getRuleSet();
    String library = aNodeInfo.getLibrary();
    // On the call node these "formal parameters" are the actual arguments of the call; their count
    // is the arity used for the lookup and the reference for every type check below.
    List actualParameterList = aNodeInfo.getFormalParameters();
    int numOfParameters = actualParameterList.size();
    List errorMsgs = new ArrayList();
    List candidateFunctions = null;
    
    try {
      // 1. Get list of all functions with the same name as that of aNode from database.
      // i.e. calling the doLibraryCall method...
      Constants.setExpressionAssemblyVersion("v3");
      // Both the lookup and the type checks depend on the argument count, so candidates with a
      // different arity are not expected here. The version setting is cleared in the finally block
      // even if the lookup throws, so it cannot leak into later assembly work.
      candidateFunctions = (List)aContext.doLibraryCall(rulesetContext, functionName, numOfParameters);

    } 
    finally
    {
      Constants.setExpressionAssemblyVersion(null);
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Call made for function:" + aNodeInfo);
      oLog.debug("Before filter - candidates are :" + candidateFunctions);
    }

    // A null result from the lookup means nothing matched at all. The node then gets a single
    // error message and is returned without any of the filtering steps or type propagation.
    if (null == candidateFunctions)
    {
      String rulesetList = getRulesetListForLogMessage(aIsEditing, rulesetContext);
      String pageErrMsg = messagePrefix(aNodeInfo) + "PegaEL-InvalidExpression" + "\t" + "No candidates found [possible function name, ruleset/version or number of parameter problem]";
      String logErr = pageErrMsg + "\n for Rule-Utility-Function in ruleset list " + rulesetList + ",\n ruleset = " + ruleset + " , library = " + library + " , functionName = " + functionName + " , parameters = " + actualParameterList.toString() + ",\n currently isEdititing = " + aIsEditing;
      
      String contextOfErr = createErrMsgForRUFResContext(aContext, ruleset, library, functionName, numOfParameters);
      oLog.warnForced(logErr+contextOfErr);

      errorMsgs.add(pageErrMsg);
      aNodeInfo.setErrorMessages(errorMsgs);
      // add to Map of functions that need to be in this artifact's pre-evaluation.
      aContext.noteInstanceUsed(LibraryUtilityBase.oUnresolvedFunctionMarkerKeys);
      return aNodeInfo;
    }

    // This unfiltered snapshot is kept only for the error logs, so the full set of candidates that
    // was considered can be shown after the filters have emptied candidateFunctions.
    List allCandidates = new ArrayList();
    allCandidates.addAll(candidateFunctions);
    // Each filter step records here why it dropped a candidate; this list is logged only when no
    // instance is found.
    List<String> candidateRemovals = new ArrayList<String>();

    // 2. Apply the disambiguation rule to the remove given set of functions till you get the specific one.
    PRFunctionNodeInfo func = null;
    // This copy is filled only inside the multi-candidate branch below. It therefore stays empty
    // when the earlier filters already left zero or one candidate.
    List candidateFunctionsCopy = new ArrayList();

    //Step 1a
    if (ruleset != null && library != null) {
      // The index advances only when a candidate is kept, because remove(i) shifts the next
      // element into slot i. The later removal loops use the same pattern. Both ruleset and
      // library must match, ignoring case.
      for (int i = 0; i < candidateFunctions.size();) {
        func = (PRFunctionNodeInfo) candidateFunctions.get(i);
        if (ruleset.compareToIgnoreCase(func.getRuleSet()) == 0 && library.compareToIgnoreCase(func.getLibrary()) == 0) {
          i++;
        } else {
          candidateFunctions.remove(i);
        }
      }
    }

    // When only the library is named, only the library must match. A ruleset without a library
    // applies no filter here.
    if (ruleset == null && library != null) {
      for (int i = 0; i < candidateFunctions.size();) {
        func = (PRFunctionNodeInfo) candidateFunctions.get(i);
        if (library.compareToIgnoreCase(func.getLibrary()) == 0) {
          i++;
        } else {
          candidateFunctions.remove(i);
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("After Step 1a - candidates are:" + candidateFunctions);
    }

    //Step 2.1
    PRNodeInfo actualParam = null;
    PRReferenceNodeInfo formalParam = null;
    List charActualParam = new ArrayList();
    List formActualParam = new ArrayList();


    // The Java type and value form of each argument are collected once and reused for every
    // candidate below. The value form list is also reused by the getPegaType promotion check in
    // step 2.1c.
    for (int i = 0; i < actualParameterList.size(); i++)
    {
      actualParam = (PRNodeInfo) actualParameterList.get(i);
      charActualParam.add(actualParam.getJavaType());
      // NOTE: Does it make sense to accommodate literal code propagation when
      // doing strict mode checking?
      formActualParam.add(actualParam.getValueForm());
    }

    //Step 2.1a
    String methodSignature = null;
    // A candidate stays only if TypeCodesJavaImpl allows each argument's Java type and value form
    // to be promoted to the candidate's parameter Java types.
    for (int i = 0; i < candidateFunctions.size();)
    {
      func = (PRFunctionNodeInfo) candidateFunctions.get(i);
      methodSignature = func.getSignature();
      List formalParameterList = func.getFormalParameters();
      List charFormalParam = new ArrayList();

      for (int j = 0; j < formalParameterList.size(); j++)
      {
        formalParam = (PRReferenceNodeInfo) formalParameterList.get(j);
        charFormalParam.add(formalParam.getJavaType());
      }
      boolean isPromotionAllow = TypeCodesJavaImpl.isJavaPromotionAllowed(charActualParam, formActualParam, charFormalParam);
      if (isPromotionAllow)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Step 2.1a- Function:" + methodSignature + " is valid");
        }
        //Remain the function in the list
        i++;
      }
      else
      {
        candidateRemovals.add("Step 2.1a - Function:" + methodSignature + " is not valid. charActualParam:" + charActualParam
                                + "formActualParam:" + formActualParam + "charFormalParam " + charFormalParam);
        //Remove the function from the list
        candidateFunctions.remove(i);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Step 2.1a - Function:" + methodSignature + " is not valid");
        }
      }
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("After Step 2.1a - candidates are:" + candidateFunctions);
    }

    //Step 2.1b
    char actualParamMode = ' ';
    char formalParamMode = ' ';
    // Each formal parameter is paired with the argument at the same position.
    for (int i = 0; i < candidateFunctions.size();)
    {
      func = (PRFunctionNodeInfo) candidateFunctions.get(i);
      List formalParameterList = func.getFormalParameters();
      boolean isValid = true;
      for (int j = 0; j < formalParameterList.size(); j++)
      {
        formalParam = (PRReferenceNodeInfo) formalParameterList.get(j);
        actualParam = (PRNodeInfo) actualParameterList.get(j);

        // For a scalar Java type the mode comes from the type itself; otherwise it comes from the
        // argument node.
        actualParamMode = actualParam.getJavaType().isScalar()
                          ? actualParam.getJavaType().getMode()
                          : actualParam.getMode();

        formalParamMode = formalParam.getJavaType().getMode();
        // A '?' on either side accepts this parameter, but the loop keeps going, so a later
        // parameter can still reject the candidate.
        if ( (actualParamMode == '?') || (formalParamMode == '?'))
        {
          isValid = true;
        }
        else if ( (actualParamMode == ' ') || (actualParamMode != formalParamMode) && ! ('S' == actualParamMode && 's' == formalParamMode))
        {
          //This function is not a candidate for consideration
          isValid = false;
          break;
        }
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Step 2.1b - Function:" + functionName + " is " + isValid);
      }
      // so long as we have a valid result now - keep it
      if (isValid)
        i++;
      else
      {
        candidateRemovals.add("Step 2.1b - Function:" + functionName + " is " + isValid + " charActualParam:" + charActualParam + "formActualParam:" + formActualParam);
        candidateFunctions.remove(i);
      }
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("After Step 2.1b - number of candidates:" + candidateFunctions.size());
    }

    // Step 2.1c: check Pega type promotion
    //Step 2.1c2
    charActualParam.clear();
    for (int i = 0; i < actualParameterList.size(); i++)
    {
      actualParam = (PRNodeInfo) actualParameterList.get(i);
      charActualParam.add(actualParam.getPegaType());
    }

    //Step 2.1c1
    for (int i = 0; i < candidateFunctions.size();)
    {
      func = (PRFunctionNodeInfo) candidateFunctions.get(i);

      // The signature is refreshed only when debug is on. The removal reason recorded below may
      // therefore show the signature of an earlier candidate when debug is off.
      if (oLog.isDebugEnabled())
      {
        methodSignature = func.getSignature();
      }
      List formalParameterList = func.getFormalParameters();

      List charFormalParam = new ArrayList();
      for (int j = 0; j < formalParameterList.size(); j++)
      {
        formalParam = (PRReferenceNodeInfo) formalParameterList.get(j);
        charFormalParam.add(formalParam.getPegaType());
      }

      boolean isPromotionAllow = TypeCodesPegaImpl.isPegaPromotionAllowed(charActualParam, formActualParam, charFormalParam);

      if (isPromotionAllow)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Step 2.1c - Function:" + methodSignature + " is valid");
        }
        //Remain the function in the list
        i++;
      }
      else
      {
        candidateRemovals.add("Step 2.1c - Function:" + methodSignature + " is not valid. charActualParam:" + charActualParam + "formActualParam:" + formActualParam);
        //Remove the function from the list
        candidateFunctions.remove(i);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Step 2.1c - Function:" + methodSignature + " is not valid");
        }
      }
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("After Step 2.1c - candidates are:" + candidateFunctions);
    }

    // Remove duplicate methods from the candidate list

    if (candidateFunctions.size() > 1)
    {
      // When two candidates have the same signature, the later one is removed and indexTwo is
      // decremented, so the element that shifted into that slot is compared too. The first
      // occurrence is always the one kept.
      for (int indexOne = 0; indexOne < candidateFunctions.size(); indexOne++)
      {
        PRFunctionNodeInfo fnInfoOne = (PRFunctionNodeInfo)candidateFunctions.get(indexOne);
        for (int indexTwo = indexOne + 1; indexTwo < candidateFunctions.size(); indexTwo++)
        {
          PRFunctionNodeInfo fnInfoTwo = (PRFunctionNodeInfo)candidateFunctions.get(indexTwo);
          if (fnInfoOne.sameFunctionSignature(fnInfoTwo))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Removing duplicate function: " + fnInfoOne.getSignature() + " at indices: " + indexOne + ", " + indexTwo);
            }
            candidateRemovals.add("Removing duplicate function: " + fnInfoOne.getSignature());
            candidateFunctions.remove(indexTwo);
            indexTwo--;
          }
        }
      }
    }
    ///Step 2.2a
    if (candidateFunctions.size() > 1)
    {
      // Candidates are first kept by the fewest getPegaType mismatches. Only if several tie are
      // they ranked by summed Java conversion weight.
      candidateFunctions = filterMethodsBasedOnPegaType(candidateFunctions, aNodeInfo);
      if (candidateFunctions.size() > 1)
      {
        candidateFunctions = getMostSpecificMethod(candidateFunctions, aNodeInfo);
      }
      if(oLog.isDebugEnabled())
      {
        oLog.debug("After Step 2.2a - candidates are:" + candidateFunctions);
      }

      // For ruf Editing, filter out the non visible methods
      if(candidateFunctions.size() > 1){
        // While editing, any candidate whose ruleset name is not in the edit context's ruleset
        // list is dropped. This check is case-sensitive (contains), whereas the selection step
        // further down compares names ignoring case.
        if(aIsEditing){
          List lstRuleset = new ArrayList();
          RulesetList rlstRuleset = ((IRulesetContext) rulesetContext).getRulesetList();
          for(int rsIdx = 0; rsIdx< rlstRuleset.size(); rsIdx++){
            RuleSetSpecification rset = rlstRuleset.get(rsIdx);
            lstRuleset.add(rset.getName());
          }

          for(int candIdx = 0 ; candIdx < candidateFunctions.size(); )
          {
            func = (PRFunctionNodeInfo)candidateFunctions.get(candIdx);
            if(lstRuleset.contains(func.getRuleSet())){
              candIdx++;
            }
            else{
              candidateRemovals.add("Removing function not in RulesetContext: " + func.getSignature());
              candidateFunctions.remove(candIdx);
            }
          }
        }

      // If some candidates are in the default library and others are not, drop the default library ones
      candidateFunctionsCopy.addAll(candidateFunctions);

      boolean isAllDefault = true;
      boolean anyDefault = false;
      for(int candIdx = 0 ; candIdx < candidateFunctions.size(); candIdx++)
      {
        func = (PRFunctionNodeInfo)candidateFunctions.get(candIdx);
        if(func.getLibrary().equalsIgnoreCase("default")) {
          anyDefault = true;
        }
        else {
          isAllDefault = false;
        }
      }
      // For example, with candidates in the libraries "default" and "Finance", only the "Finance"
      // one survives. With only "default" candidates, all of them stay.
      if(anyDefault && !isAllDefault){
        for(int candIdx = 0 ; candIdx < candidateFunctions.size(); )
        {
          func = (PRFunctionNodeInfo)candidateFunctions.get(candIdx);
          if(func.getLibrary().equalsIgnoreCase("default")) {
           candidateFunctions.remove(candIdx);
          }
          else {
            candIdx++;
          }
        }
      }
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("After Step 2.2b - candidates are:" + candidateFunctions);
      }
    }
    boolean bSelectedInstance = true;
    // Every successful path runs through propagateFunctionInfo, which copies the chosen candidate
    // onto the node that is returned.
    if (candidateFunctions.size() == 1)
    {
      func = (PRFunctionNodeInfo) candidateFunctions.get(0);
      propagateFunctionInfo(aNodeInfo, func);

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Single selected candidate:" + func);
      }
    }
    else if (candidateFunctions.size() > 1)
    {
      //Check if either of them is String library and if yes then the selected method will be one on String library
      func = null;

      // The String-library preference applies only when exactly two candidates remain. It chooses
      // the one whose library equals "String" (case-sensitive); when both or neither are "String",
      // func stays null and the tie goes on below.
      if (candidateFunctions.size() == 2)
      {
        PRFunctionNodeInfo fnInfoOne = (PRFunctionNodeInfo) candidateFunctions.get(0);
        PRFunctionNodeInfo fnInfoTwo = (PRFunctionNodeInfo) candidateFunctions.get(1);

        if (fnInfoOne.getLibrary().equals("String"))
        {
          func = fnInfoOne;
        }
        if (fnInfoTwo.getLibrary().equals("String"))
        {
          if (func == null)
          {
            func = fnInfoTwo;
          }
          else
          {
            func = null;
          }
        }
      }

      if (func != null)
      {
          propagateFunctionInfo(aNodeInfo, func);
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Selected candidate from String library:" + func);
          }
      }
      else
      {
        // If Runtime resolution is enabled, narrow the candidates down and pick one
        // Otherwise report multiple suitable instances
        if(aContext.isRufRuntimeResolutionEnabled())
        {
          // Remove candidates that are withdrawn in the applicable ruleset list
          PRFunctionNodeInfo original_fnInfo = (PRFunctionNodeInfo) candidateFunctions.get(0);
          // Withdrawn candidates are judged against the edit context's ruleset list while editing.
          // Otherwise they are judged against the ruleset list authorised for the current thread.
          RulesetList rsl = null;
          if (aIsEditing) {
            rsl = ((IRulesetContext) rulesetContext).getRulesetList();
          }
          else {
            rsl = ((IAuthorization)aContext.getThread().getAuthorization()).getRuleSets();
          }
          LibraryFunctionCommons.filterOutWithdrawnCandidates(rsl, candidateFunctions) ;

        if(aIsEditing){

          // Keep only the candidates from the first ruleset in the list that has any
          List<PRFunctionNodeInfo> resultCandidates = new ArrayList<PRFunctionNodeInfo>();
          RulesetList rlstRuleset = ((IRulesetContext) rulesetContext).getRulesetList();
          if(candidateFunctions.size() > 1){
            // Rulesets are scanned in list order, and only the first ruleset that owns any
            // candidate is kept. For example, with a list [App, Base] and candidates in Base and
            // App, only the App candidate remains. Several candidates in that same ruleset remain
            // a tie.
            for(int rsIdx = 0; rsIdx< rlstRuleset.size(); rsIdx++){
              RuleSetSpecification rss = rlstRuleset.get(rsIdx);
              for(int j=0; j< candidateFunctions.size(); j++){
                PRFunctionNodeInfo candidate = (PRFunctionNodeInfo) candidateFunctions.get(j);
                if(candidate.getRuleSet().equalsIgnoreCase(rss.getName()))
                {
                  resultCandidates.add(candidate);
                }
              }
              if(resultCandidates.isEmpty()==false)
              {
                // Replace the current candidate list with result candidates
                candidateFunctions.clear() ;
                candidateFunctions.addAll(resultCandidates) ;
                break;
              }
            }
          }


          // The empty and multiple cases mark the node with errors instead of selecting. In the
          // empty case, the signatures listed in the error come from candidateFunctionsCopy, not
          // from the now empty list.
          if(candidateFunctions.size() == 1){
            func = (PRFunctionNodeInfo) candidateFunctions.get(0);
            propagateFunctionInfo(aNodeInfo, func);
          } else if(candidateFunctions.isEmpty()) {
            // No candidate is left after the filtering
            bSelectedInstance = false;
            String seekingSignature = setNoFunctionInstanceExceptionOnNode(aNodeInfo, candidateFunctionsCopy, aContext, errorMsgs,rlstRuleset.toString(),aIsEditing);
            oLog.error("setNoFunctionInstanceExceptionOnNode candidateFunctions.isEmpty after applying RUF Selection filtering. aIsEditing is %s"+"seeking %s \nAll Candidates are:\n %s", aIsEditing, seekingSignature, allCandidates);
            oLog.error("Node Error info is %s", aNodeInfo.getErrorMessages());
            oLog.error("removed candidates : %s", candidateRemovals);
            oLog.error(createErrMsgForRUFResContext(aContext, ruleset, library,functionName, numOfParameters));
          }
          else
          {
            bSelectedInstance = false;
            setMultipleInstanceExceptionOnNode(aNodeInfo, candidateFunctionsCopy, aContext, errorMsgs);
          }
        }
        else
        {
        if(oLog.isWarnEnabled())
        {
          // Outside editing, an ambiguity is only warned about, and the first remaining candidate
          // is selected. Each builder taken from StringBuilderFactory here is passed to
          // exchangeForString exactly once.
          StringBuilder seekSignature = StringBuilderFactory.acquire(256);
          StringBuilder candidateSignatures = StringBuilderFactory.acquire(1024);
          buildSignatures(aNodeInfo, candidateFunctionsCopy, seekSignature, candidateSignatures);
          StringBuilder msgText = StringBuilderFactory.acquire(1024);
          msgText.append(messagePrefix(aNodeInfo))
                  .append(" Multiple suitable instances found:")
                  .append(" [seeking] ")
                  .append(StringBuilderFactory.exchangeForString(seekSignature))
                  .append(" [possible candidate functions are]")
                  .append(StringBuilderFactory.exchangeForString(candidateSignatures));
          String theText = StringBuilderFactory.exchangeForString(msgText);
          oLog.warn(theText);
        }
        // Log warning messages and pick the first one
        if (!candidateFunctions.isEmpty() )
        {
          original_fnInfo = (PRFunctionNodeInfo) candidateFunctions.get(0);
        }
        propagateFunctionInfo(aNodeInfo, original_fnInfo);
        }
        }
        else{
          // Multiple suitable instances
          bSelectedInstance = false;
          // Without runtime resolution, any tie that survives all the steps is reported as an
          // error on the node, and nothing is selected.
          setMultipleInstanceExceptionOnNode(aNodeInfo, // node in error
                                            candidateFunctions, // All the candidate functions
                                            aContext, // parse context
                                            errorMsgs); // error messages to attach to node
        }
      }
    }
    else
    {
      // No suitable instance found
      bSelectedInstance = false;
      // This branch is reached when the filters leave no candidates at all. Its message and logs
      // include the full original candidate list and the recorded removal reasons.
      String seekingSignature = setNoFunctionInstanceExceptionOnNode(aNodeInfo, // node in error
                                         candidateFunctionsCopy, // All the candidate functions
                                         aContext, // parse context
                                         errorMsgs, // error messages to attach to node
                                         getRulesetListForLogMessage(aIsEditing ,rulesetContext),
                                         aIsEditing);
      oLog.error("setNoFunctionInstanceExceptionOnNode after filtering on data types. isEditing = %s"+ "seeking %s \nAll Candidates are:\n %s", aIsEditing, seekingSignature, allCandidates);
      oLog.error("Node Error info is %s", aNodeInfo.getErrorMessages());
      oLog.error("removed candidates : %s", candidateRemovals);
      oLog.error(createErrMsgForRUFResContext(aContext, ruleset, library,functionName, numOfParameters));

  }

    //Resolved successfully so record the rule reference while editing.
    if (aNodeInfo != null && bSelectedInstance && aIsEditing) {
      // The rule reference is recorded only while editing and only when an instance was chosen,
      // using the selected function's library and names.
      rulesetContext.addRuleReferencingInfo(func.getLibrary(), func.getFunctionName(), func.getDecoratedFunctionName(), "");
    }
    //both the types should be set in the node info
    if (aNodeInfo.getReturnType() != null)
    {
      aNodeInfo.setPegaType(aNodeInfo.getReturnType().getPegaType());
      aNodeInfo.setJavaType(aNodeInfo.getReturnType().getJavaType());
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Most specific candidate:" + aNodeInfo);
    }
    return aNodeInfo;
  }

  /**
   * Takes details of the selected RUF (from the list of candidates), and populates the
   * details into the node whose refernce was passed.
   *
   * @param aTarget
   * @param aSelected
   */
  private static void propagateFunctionInfo(PRFunctionNodeInfo aTarget, PRFunctionNodeInfo aSelected) {

    // Set the type of notation that was actually used on the function call passed.
    if (aTarget.getLibrary() == null && aTarget.getRuleSet() == null) {
      aTarget.setCallingNotationUsed(CallingNotation.UNQUALIFIED);
    } else if (aTarget.getLibrary() != null && aTarget.getRuleSet() == null) {
      aTarget.setCallingNotationUsed(CallingNotation.LIBRARY_QUALIFIED);
    } else {
      aTarget.setCallingNotationUsed(CallingNotation.FULLY_QUALIFIED);
    }

    aTarget.setRuleSet(aSelected.getRuleSet());
    aTarget.setLibrary(aSelected.getLibrary());
    aTarget.setFunctionName(aSelected.getFunctionName());
    aTarget.setReturnType(aSelected.getReturnType());
    aTarget.setFormalParameters(aSelected.getFormalParameters());
    aTarget.setDecoratedFunctionName(aSelected.getDecoratedFunctionName());
    aTarget.setPyFunctionName(aSelected.getPyFunctionName());
    aTarget.setHasRuleRef(aSelected.getHasRuleRef());
    aTarget.setRuleRefMetaData(aSelected.getRuleRefMetaData());
  }

  /**
   * Returns "" when editing without a context, or when not editing and no thread is bound.
   * Otherwise it returns the edit context's rulesets or the thread's authorised rulesets, so a log
   * message never fails on these missing values.
   */
  private static String getRulesetListForLogMessage(boolean aIsEditing, RulesetContext rulesetContext) {
    String rulesetList = "";
    if (aIsEditing) {
      rulesetList = rulesetContext == null ? "" : rulesetContext.getListOfRulesets().toString();
    }
    else {
      PRThread th = ThreadContainer.get();
      if (th == null) {
        return rulesetList;
      }
      else {
        rulesetList = ((IAuthorization)th.getAuthorization()).getRuleSets().toString();
      }
    }
    return rulesetList;
  }

  /**
   * Set the exception on the node indicating that no suitable method is present.
   *
   * @param aNodeInfo
   * @param candidateFunctionsCopy
   * @param aContext
   * @param errorMsgs
   * @param rulesetList
   * @param aIsEditing
   * @return the signature that was sought
   */
  private static String setNoFunctionInstanceExceptionOnNode(PRFunctionNodeInfo aNodeInfo,
      List candidateFunctionsCopy, AssemblyContext aContext, List errorMsgs, String rulesetList,boolean aIsEditing) {
    // Builds the seek signature and the candidate signatures, then a multi-line message with the
    // ruleset list, editing flag, node id and a yyyyMMdd_HHmmss timestamp. Each builder is
    // exchanged for a string exactly once.
    StringBuilder seekSignature = StringBuilderFactory.acquire(256);
    StringBuilder candidateSignatures = StringBuilderFactory.acquire(1024);
    buildSignatures(aNodeInfo, candidateFunctionsCopy, seekSignature, candidateSignatures);
    StringBuilder msgText = StringBuilderFactory.acquire(2048);
    String lineSeparator = PREngineProvider.getSession().getSLineSeparator();
    String seeking = StringBuilderFactory.exchangeForString(seekSignature);

    // Add assembly DateTime to the error message
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                  .format(Calendar.getInstance().getTime());

    msgText.append(messagePrefix(aNodeInfo))
    .append("PegaEL-InvalidExpression" + "\t" + "No suitable instance found")
    .append(lineSeparator)
    .append("[seeking] ")
    .append(lineSeparator)
    .append(seeking)
    .append(lineSeparator)
    .append("[candidate functions are]")
    .append(StringBuilderFactory.exchangeForString(candidateSignatures))
    .append(lineSeparator)
    .append(" , the rulesetList = " + rulesetList)
    .append(", the flag aIsEditing = " +aIsEditing)
    .append(", PRNodeId on which its been assembled is "+PREngineProvider.getSession().getNodeContainer().getNodeUniqueID())
    .append(", the assembly date time in yyyyMMdd_HHmmss format is "+timeStamp)
    .append( "\t" + "Rule-Utility-Function");
    String theText = StringBuilderFactory.exchangeForString (msgText);
    // The message is appended to the caller's shared errorMsgs list, and that list becomes the
    // node's error list. The seek signature is returned so the caller can log it.
    errorMsgs.add(theText);
    if (oLog.isDebugEnabled())
    {
      oLog.debug(theText);
    }
    aNodeInfo.setErrorMessages(errorMsgs);
    return seeking;
  }



    /**
     * A database search is worth doing only for an unqualified call made outside editing. Any
     * qualification, or editing mode, returns false.
     */
    private static boolean shouldSearchForCandidatesForShorthand(AssemblyContext aContext, String ruleset, String library) {
      if(aContext.isEditing()) {
        return false;
      }
      else if(ruleset== null && library == null) {
        return true;
      }
      else {
        return false;
      }
    }


    private static StringBuilder appendLibraryMetaDataStateforShorthandCall (StringBuilder errmsg, AssemblyContext context,String functionName, int numParameters ) {
      // Looks up stored function records by name and parameter count through the thread,
      // independently of the candidate lookup used for resolution.
      List<ClipboardPage>  possCandidates = LibraryFunctionCommons
          .getFunctionsByName((IPRThread) context.getThread(), functionName, numParameters);
      if (possCandidates.isEmpty()) {
        errmsg.append("\nNo RUFs in DB matching method name").append(functionName)
            .append(", # parameters\n").append(numParameters);
        return errmsg;
      }
      else {
        errmsg.append("\n searching db found matching RUF(s):");
      }

      for (ClipboardPage ruf : possCandidates) {
        String ruleset = ruf.getString("pyRuleSet");
        String lib = ruf.getString("pyLibraryName");
        errmsg.append("\nRUF ruleset ").append(ruleset).append(":")
            .append(ruf.getString("pyRuleSetVersion")).append(" Library ").append(lib)
            .append(" Decorated function name ")
            .append(ruf.getString("pyDecoratedFunctionName"));

        // For each record, the library class name is derived from its ruleset and library, and the
        // message notes whether LibraryMetadataCache holds metadata for that class.
        LibraryMetadata libMeta = LibraryMetadataCache.getInstance()
            .getLibraryMetadata(
                LibraryFunctionCommons.getLibraryClassName(ruleset, lib, true), ruleset);
        if (libMeta == null) {
          errmsg.append("\n NOT FOUND in LibraryMetadataCache!\n");
        }
        else {
          errmsg.append("\n FOUND in LibraryMetadataCache!\n").append(libMeta);
        }
      }
      // Returns the same builder it was given, so the caller keeps a single builder to exchange.
      return errmsg;
    }

    /**
     * Appends the node id and a timestamp, then identifies the calling rule by its keys. When
     * pzInsKey is missing, the current stack trace is appended instead, and the database search is
     * added only when shouldSearchForCandidatesForShorthand allows it.
     */
    private static String createErrMsgForRUFResContext (AssemblyContext aContext, String ruleset, String library,String functionName,int numParameters)
    {
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(Calendar.getInstance().getTime());
      StringBuilder errmsg = StringBuilderFactory.acquire(256);
      // The rule definition is dereferenced without a null check, so this context must have a rule
      // definition.
      ClipboardPage caller = aContext.getRuleDefinition();
      String pzinskey = caller.getString("pzInsKey");
      errmsg.append("\n PRNodeId on which its been assembled is ").append(PREngineProvider.getSession().getNodeContainer().getNodeUniqueID());
      errmsg.append("\n the assembly date time in yyyyMMdd_HHmmss format is = ").append(timeStamp);
      if (pzinskey == null || pzinskey.isEmpty()) {
        errmsg.append ("\n pzInsKey is empty.\n");
        appendStackTrace(errmsg);
      }
      else {
        errmsg.append("\n pxInsId = ").append(caller.getString("pxInsId"));
        errmsg.append("\n RUF being called from: pzInskey = ").append(caller.getString("pzInsKey"));
      }


      if (shouldSearchForCandidatesForShorthand(aContext,ruleset, library)) {
        errmsg = appendLibraryMetaDataStateforShorthandCall(errmsg, aContext, functionName, numParameters);
      }

      return StringBuilderFactory.exchangeForString (errmsg);
    }



  /**
   * Set the exception on the node indicating that multiple methods have an equal pref
   *
   * @param aNodeInfo
   * @param candidateFunctionsCopy
   * @param aContext
   * @param errorMsgs
   */
  private static void setMultipleInstanceExceptionOnNode(PRFunctionNodeInfo aNodeInfo,
      List candidateFunctionsCopy, AssemblyContext aContext, List errorMsgs) {
    StringBuilder seekSignature = StringBuilderFactory.acquire(256);
    StringBuilder candidateSignatures = StringBuilderFactory.acquire(1024);
    buildSignatures(aNodeInfo, candidateFunctionsCopy, seekSignature, candidateSignatures);
    String lineSeparator = PREngineProvider.getSession().getSLineSeparator();
    StringBuilder msgText = StringBuilderFactory.acquire(1024);
    // Unlike the no-instance message, this one carries a suggestion to use the fully qualified
    // call syntax.
    msgText.append(messagePrefix(aNodeInfo))
    .append("PegaEL-InvalidExpression" + "\t" + "Multiple suitable instances found")
    .append(lineSeparator)
    .append("[seeking] ")
    .append(StringBuilderFactory.exchangeForString(seekSignature))
    .append(lineSeparator)
    .append("[possible candidate functions are]")
    .append(StringBuilderFactory.exchangeForString(candidateSignatures))
    .append(lineSeparator)
    .append("\nSUGGESTION: \nUse full syntax for calling a function, Example- @(RuleSet:libraryname).functionname(arg1, arg2... argn)");
    msgText.append( "\t" + " Rule-Utility-Function");
    String theText = StringBuilderFactory.exchangeForString(msgText);
    errorMsgs.add(theText);
    if (oLog.isDebugEnabled())
    {
      oLog.debug(theText);
    }
    aNodeInfo.setErrorMessages(errorMsgs);
    // add to Map of functions that need to be in this artifact's pre-evaluation.
    aContext.noteInstanceUsed(LibraryUtilityBase.oUnresolvedFunctionMarkerKeys);
  }

  /**
   * Keeps the candidates with the lowest summed Java conversion weight. A parameter adds no weight
   * when its Java type equals the argument's (by reference), or when a CLIPBOARD_PROPERTY
   * parameter receives a property reference. For example, costs 3, 1, 1 give [second, third]: 3 is
   * taken first, 1 clears the list, and the tie at 1 is appended.
   */
  private static List getMostSpecificMethod(List aMethodList, PRFunctionNodeInfo aInvokedMthod)
  {
    List resultList = new ArrayList();
    // The invoked node's parameter list holds the actual arguments, and each is paired by position
    // with the candidate's formal parameters.
    List actualParamList = aInvokedMthod.getFormalParameters();
    List formalParamList = null;

    List candidateList = new ArrayList(aMethodList);
    PRFunctionNodeInfo function = null;
    int prevConversionCount = -1;
    int currConversionCount = 0;

    int candidateListSize = candidateList.size();
    for (int i = 0; i < candidateListSize; i++)
    {
      currConversionCount = 0;

      function = (PRFunctionNodeInfo) candidateList.get(i);
      formalParamList = function.getFormalParameters();

      int formalListSize = formalParamList.size();
      for (int j = 0; j < formalListSize; j++)
      {
        PRNodeInfo formalParamNode = (PRNodeInfo) formalParamList.get(j);
        TypeCodesJavaImpl formalType = formalParamNode.getJavaType();

        PRNodeInfo actualParamNode = (PRNodeInfo) actualParamList.get(j);
        TypeCodesJavaImpl actualType = actualParamNode.getJavaType();

        if ( (actualType != formalType) &&
                                        !(formalType == TypeCodesJavaImpl.CLIPBOARD_PROPERTY &&
                                        actualParamNode.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE))
        {
          // Add the Java conversion weight for this parameter
          currConversionCount = currConversionCount + TypeCodesJavaImpl.getConversionWeightage(actualType, formalType);
        }
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Previous conversion count:" + prevConversionCount);
        oLog.debug("Current Conversion count for Function:" + function + " is:" + currConversionCount);
      }

      if (prevConversionCount == -1)
      {
        resultList.add(function);
        prevConversionCount = currConversionCount;

      }
      else if (currConversionCount < prevConversionCount)
      {
        resultList.clear();
        resultList.add(function);
        prevConversionCount = currConversionCount;
      }
      else if (currConversionCount == prevConversionCount)
      {
        resultList.add(function);
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Number of elements of most specific function list:" + resultList.size());
      oLog.debug("Elements of most specific function list:" + resultList);
    }
    return resultList;
  }

  /**
   * Keeps the candidates with the fewest parameters whose getPegaType differs from the argument's,
   * compared with != (by reference). For example, mismatch counts 2, 0, 0 leave the second and
   * third candidates. An empty input yields an empty list.
   */
  private static List filterMethodsBasedOnPegaType(List aMethodList, PRFunctionNodeInfo aInvokedMthod)
  {
    List resultList = new ArrayList();
    List actualParamList = aInvokedMthod.getFormalParameters();
    List formalParamList = null;

    List candidateList = new ArrayList(aMethodList);
    PRFunctionNodeInfo function = null;
    int prevConversionCount = -1;
    int currConversionCount = 0;

    int size = candidateList.size();
    for (int i = 0; i < size; i++)
    {
      currConversionCount = 0;

      function = (PRFunctionNodeInfo) candidateList.get(i);
      formalParamList = function.getFormalParameters();

      for (int j = 0; j < formalParamList.size(); j++)
      {
        PRNodeInfo formalParamNode = (PRNodeInfo) formalParamList.get(j);
        PRNodeInfo actualParamNode = (PRNodeInfo) actualParamList.get(j);

        if (actualParamNode.getPegaType() != formalParamNode.getPegaType())
        {
          currConversionCount++;
        }
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Previous conversion count:" + prevConversionCount);
        oLog.debug("Current Conversion count for Function:" + function + " is:" + currConversionCount);
      }

      // The -1 sentinel marks that no candidate has been scored yet, so the first one is always
      // taken as the current best.
      if (prevConversionCount == -1)
      {
        resultList.add(function);
        prevConversionCount = currConversionCount;

      }
      else if (currConversionCount < prevConversionCount)
      {
        resultList.clear();
        resultList.add(function);
        prevConversionCount = currConversionCount;
      }
      else if (currConversionCount == prevConversionCount)
      {
        resultList.add(function);
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Number of elements of most specific function list:" + resultList.size());
      oLog.debug("Elements of most specific function list:" + resultList);
    }
    return resultList;
  }

  /**
   * @param aNodeInfo
   * @param aCandidates
   * @param aSeekSignature
   * @param aCandidateSignatures
   */
  private static void buildSignatures(PRFunctionNodeInfo aNodeInfo,
      List aCandidates, StringBuilder aSeekSignature, StringBuilder aCandidateSignatures) {
    // The seek signature is the call node's own signature. Each candidate signature is preceded by
    // the session line separator, so the list starts on a new line.
    aSeekSignature.append(aNodeInfo.getSignature());
    for (int i = 0; i < aCandidates.size(); i++)
    {
      PRFunctionNodeInfo func = (PRFunctionNodeInfo) aCandidates.get(i);
      aCandidateSignatures.append(PREngineProvider.getSession().getSLineSeparator())
      .append(func.getSignature());
    }
  }
  /**
   * Returns the assignment context name and function name, each followed by a "§" delimiter.
   *
   * @param aNode
   * @return
   */
  public static String messagePrefix(PRFunctionNodeInfo aNode)
  {
    // Returns "" when the node has no assignment context name. Otherwise, for context "Total" and
    // function "sum", it returns "Total§sum§".
    if (aNode.getAssignmentContextName() == null || aNode.getAssignmentContextName().length() == 0)
    {
      return "";
    }
    else
    {
      return aNode.getAssignmentContextName() + "\u00a7" +
      aNode.getFunctionName() + "\u00a7";
    }

  }
  /**
   * Appends every frame of the current thread's stack, including this method's own frame and
   * getStackTrace.
   */
  private static StringBuilder appendStackTrace(StringBuilder bldr) {
    bldr.append("Full Stack Trace\n");
    StackTraceElement[] stackTraceElements= Thread.currentThread().getStackTrace();
    for(StackTraceElement elm : stackTraceElements) {
      bldr.append(elm).append("\n");
    }
    bldr.append("\n\n");
    return bldr;
  }

}
