package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingUtility;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DummyVariableDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ExpressionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LazyDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.util.collections.HashtableOfString;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.exec.internal.util.factory.NetworkNodeFactory;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.infengine.IndeterminateGoalException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Builds a temporary dependency network of variable nodes (type 1) and rule nodes (type 0), plus a
 * dependency-ordered node list. It uses them either to derive one goal value (backward chaining)
 * or to push variable changes through forward-chaining rules. Per-call state is held in fields, so
 * an instance handles one run at a time.
 */
public final class ChainingEngine extends LazyDeclarativeCacheManagerMember
{

  private final static String VERSION = ModuleVersion.register("$Id: ChainingEngine.java 160502 2015-10-28 09:05:44Z JaneDoe $");

  private static final LogHelper oLog = new LogHelper(ChainingEngine.class);

  public static final String ACTION_AUTOCHAIN_DERIVEGOALVALUE = "AutoChain-DeriveGoalValue";

  private PublicAPI mTools;

  private HashtableOfString mTempDependencyNet;

  private ListOfObject mTempSortedNodeList;
  
  private ClipboardPage mTopLevelPage;
  private ClipboardProperty mGoalProperty;
  private boolean mRanFirstMatchExpression;
  private boolean mTriggeredAutoPopulate;

  /**
   * mTempDependencyNet and mTempSortedNodeList stay null until initialize is called. clear and the
   * chaining methods assume initialize ran first.
   */
  ChainingEngine()
  {
    mTools = null;
    mRanFirstMatchExpression = false;
    mTriggeredAutoPopulate = false;
  }

  public void initialize(PublicAPI aTools, DeclarativeCacheManagerImpl aManager)
  {
    initManager(aManager);
    mTempDependencyNet = new HashtableOfString();
    // The list is taken from a pool and must be handed back through release, which clear does.
    mTempSortedNodeList = PREngineProvider.getExec().acquireListOfObject(37);
    mTools = aTools;
  }

  /**
   * Releases the pooled sorted list. The instance cannot be used again until initialize is called.
   * mTriggeredAutoPopulate is not reset here.
   */
  public void clear()
  {
    mTempDependencyNet.clear();
    mTempDependencyNet = null;
    mTempSortedNodeList.clear();
    PREngineProvider.getExec().release(mTempSortedNodeList);
    mTools = null;
    mTopLevelPage = null;
    mRanFirstMatchExpression = false;
    mGoalProperty = null;
    clearManager();
  }
  
  /**
   * Reflects only the most recent processVariableChanges call, which resets this flag at its
   * start.
   */
  boolean ranFirstMatchExpression()
  {
    return this.mRanFirstMatchExpression;
  }
  
  boolean triggeredAutoPopulate()
  {
    return this.mTriggeredAutoPopulate;
  }

  protected void forceFeedDeriveGoalValue(ListOfObject aSortedNodeList, ClipboardProperty aGoalProperty)
  {
    forceFeedDeriveGoalValue(aSortedNodeList, aGoalProperty, false, null, null);
  }

  protected void forceFeedDeriveGoalValue(ListOfObject aSortedNodeList, ClipboardProperty aGoalProperty, boolean aPreventMissingPropertyException)
  {
    forceFeedDeriveGoalValue(aSortedNodeList, aGoalProperty, aPreventMissingPropertyException, null, null);
  }
  
  /**
   * Derives the goal from a caller-supplied sorted list. The default top-level page is the goal
   * property's "Code-" top page, and the default reference is the goal's own reference.
   */
  protected void forceFeedDeriveGoalValue(ListOfObject aSortedNodeList, ClipboardProperty aGoalProperty, boolean aPreventMissingPropertyException, ClipboardPage aTopLevelPage, String aReference)
  {
    mTempSortedNodeList = aSortedNodeList;
    mTopLevelPage = aTopLevelPage != null ? aTopLevelPage : ((ClipboardPropertyAPI) aGoalProperty).getTopLevelPage("Code-");
    String goalPropertyReference = aReference != null ? aReference : aGoalProperty.getReference();
    // A null list skips derivation entirely and re-acquires a pooled list so later calls have a
    // non-null field. No exception is raised in that case.
    if(mTempSortedNodeList != null)
    {
      try
      {
        deriveGoalValue(goalPropertyReference, aPreventMissingPropertyException);
      }
      finally
      {
        // Runs even on failure, so nodes are released and the list and net are emptied before the
        // next run. The caller's list is cleared too, because the field now points at it.
        clearTemporaryDependencyNet();
      }
    }
    else
    {
      mTempSortedNodeList = PREngineProvider.getExec().acquireListOfObject(37);
    }
  }

  /**
   * derive the specified goal property, by calling the infering rules.
   * 
   * @param aReference
   */
  private void deriveGoalValue(String aReference)
  {
    deriveGoalValue(aReference, false);
  }
  
  /**
   * derive the specified goal property, by calling the infering rules.
   * 
   * @param aReference
   * @param aPreventMissingPropertyException
   */
  private void deriveGoalValue(String aReference, boolean aPreventMissingPropertyException)
  {
    // Boolean processed to ensure something was actually found to run
    boolean ruleNodeProcessed = false;

    // Sorted list contains the rules ending with just one (the order guarantees the proper rule order)
    NetworkNode ruleNode = null;
    // The whole list is scanned and the last type-0 node wins. Example: rules at positions 2 and 5
    // leave the rule at 5, the one nearest the goal in dependency order.
    for (int i = 0; i < mTempSortedNodeList.getElementSize(); i++)
    {
      NetworkNode node = (NetworkNode)mTempSortedNodeList.get(i);
      
      if (node.getObjectType() == 0)
      { 
        ruleNode = node; 
      }
    }

    if(ruleNode != null)
    {
      // Primary page is different for derived goal value than if it's just the current page
      ClipboardPage focusInstance = null;
      ChainingRuleDesignation rule = (ChainingRuleDesignation) ruleNode.getObject();
      if (oLog.isDebugEnabled())
      {
        JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Backward Chain - Processing chain rule: %s", rule.getActivityKeys()), ACTION_AUTOCHAIN_DERIVEGOALVALUE);
        oLog.debug(message);
      }

      // Increment PAL telemetry for DCA Context Sensitivity Usage
      DeclarativeRuleInternal drCheck = rule.getSourceRule();
      if (drCheck != null && drCheck instanceof ExpressionRule)
      {
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        ExpressionRule erCheck = (ExpressionRule) drCheck;
        // Only the "Contained" and "Free" behaviors are counted. Any other value leaves PAL
        // unchanged. A null behavior would throw here.
        if (erCheck.getContextBehavior().equals("Contained"))
        {
          IPAL pal = (IPAL) mTools.getPAL();
          ((PALCount) pal.getStatVal(psf.getDeclExprCtxSensUseCount())).increment();
        }
        else if (erCheck.getContextBehavior().equals("Free"))
        {
          IPAL pal = (IPAL) mTools.getPAL();
          ((PALCount) pal.getStatVal(psf.getDeclExprCtxFreeUseCount())).increment();
        }
      }

      // The primary page is computed from the rule and goal reference, not taken as the top-level
      // page, because the rule may apply to an embedded page.
      focusInstance = ChainingEngineUtilImpl.getInstance().calculatePrimaryPageForGoalSeek(rule, mTopLevelPage, aReference); 
      if (oLog.isDebugEnabled())
      {
        // focusInstance is dereferenced without a null check, so calculatePrimaryPageForGoalSeek
        // is relied on to return a page.
        JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Calculated focus instance reference for evaluation: %s", focusInstance.getReference()), ACTION_AUTOCHAIN_DERIVEGOALVALUE);
        oLog.debug(message);
      }
      // can't compute if the primary page is read-only
      if (focusInstance.isReadOnly()) {
        boolean throwMPE = true;
        ClipboardPropertyAPI pp = (ClipboardPropertyAPI) focusInstance.getParentProperty();
        if (pp != null) {
          if (pp.isVirtualProperty()) {
            // don't throw missing-property error for virtual page elements
            // which are
            // read-only by definition
            throwMPE = false;
          }
        }
        if (throwMPE) {
          throw new MissingPropertyException("primary page is read-only", focusInstance, "");
        }
      }
      
      try
      {
        ChainingEngineUtilImpl.getInstance().executeBackwardChainingRule(mTools, rule, focusInstance, aReference, aPreventMissingPropertyException);
        ruleNodeProcessed = true;
      }
      catch (Throwable e)
      {
        // The flag is set before rethrowing. This keeps the indeterminate-goal exception from
        // replacing the rule's own failure.
        ruleNodeProcessed = true;
        throw e;
      }
    }
    
    if (!ruleNodeProcessed)
    {
      throw new IndeterminateGoalException(mTopLevelPage, aReference, "no declarative rules found to compute goal");
    }
  }

  /**
   * Subscripts are filtered so a change to an indexed element lands on the node keyed by the
   * unsubscripted path. Changes with no matching node are dropped.
   */
  private void placeVariableChange(VariableChangeImpl change)
  {
    // put it in the right place
    String varKey = change.getPropertyPath();
    varKey = ChainingEngineUtilImpl.getInstance().filterSubscripts(varKey);
    NetworkNode node = (NetworkNode) mTempDependencyNet.get(varKey);
    if (node != null)
    {
      node.addChange(change);
    }
  }

  /**
   * As with goal derivation, a null list skips processing and only re-acquires a pooled list.
   */
  protected void forceFeedProcessVariableChanges(List aChangeList, ListOfObject aSortedNodeList)
  {
    mTempSortedNodeList = aSortedNodeList;
    if(mTempSortedNodeList != null)
      processVariableChanges(aChangeList);
    else
      mTempSortedNodeList = PREngineProvider.getExec().acquireListOfObject(37);
  }
  
  /**
   * process the list of changes that have been made to variables by traversing the dependency network.
   * 
   * @param aChangeList
   */
  private void processVariableChanges(List aChangeList)
  {
    // Reset mRanFirstMatchExpression and mTriggeredAutoPopulate, it's the ChainingEngine's job to detect FirstMatch behaviour and to respond accordingly:
    mRanFirstMatchExpression = false;
    // Both flags are ORed together over every rule run in this pass, so they must start false.
    mTriggeredAutoPopulate = false;

    // loop over all the items in sorted node list, these are in dependancy order.
    for (int tempIdx = 0; tempIdx < mTempSortedNodeList.getElementSize(); tempIdx++)
    {
      NetworkNode node = (NetworkNode) mTempSortedNodeList.get(tempIdx);
      // Variable nodes are skipped here. Only rule nodes carry work.
      if (node.getObjectType() != 0)
      {
        continue;
      }

      ChainingRuleDesignation rule = (ChainingRuleDesignation) node.getObject();
      if (!rule.forwardChain())
      {
        continue;
      }

      int flavor = rule.getFlavor();
      String ruleKey = rule.getRuleKey();
      ((InfEngUtilsAPI) mTools.getInfEngUtils()).getDeclarativeReporterListener().noteForwardChainRuleExecutionBegin(flavor, ruleKey, null);

      // Increment PAL telemetry for DCA Context Sensitivity Usage
      DeclarativeRuleInternal drCheck = rule.getSourceRule();
      if (drCheck != null && drCheck instanceof ExpressionRule)
      {
        ExpressionRule erCheck = (ExpressionRule) drCheck;
        if (erCheck.getContextBehavior().equals("Contained"))
        {
          IPAL pal = (IPAL) mTools.getPAL();
          ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getDeclExprCtxSensUseCount())).increment();
        }
        else if (erCheck.getContextBehavior().equals("Free"))
        {
          IPAL pal = (IPAL) mTools.getPAL();
          ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getDeclExprCtxFreeUseCount())).increment();
        }
      }

      if (oLog.isDebugEnabled())
      {
        if (mTopLevelPage != null)
        {
          JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Processing chain rule: %s", rule.getActivityKeys().toString()), String.format("Forward Chain - Begin Processing %s", getFlavorName(flavor)));
          oLog.debug(message);
        }
        else
        {
          oLog.debug(String.format("Processing chain rule: %s", rule.getActivityKeys().toString()));
        }
      }
      // Process changes on inputs, in order
      // When one success, then try outputs
      NetworkNode inputNode, outputNode = null;

      // Track pages (that contain properties) that have been
      // processed so we don't process them in the future
      Set processedPages = new HashSet();

      ListOfObjectImpl inputNodes = node.mInputs;
      int inputSize = inputNodes.size();
      for (int inIdx = 0; inIdx < inputSize; inIdx++)
      {
        inputNode = (NetworkNode) inputNodes.getValueTable()[inIdx];
        if (oLog.isDebugEnabled())
        {
          IVariableReference var = (IVariableReference) inputNode.getObject();
          String varKey = var.getPropertyPath();
          oLog.debug("Forward Chain - Looking for changes to: " + varKey);
        }
        ListOfObjectImpl changes = inputNode.mChanges;
        int changesSize = changes.size();
        for (int j = 0; j < changesSize; j++)
        {
          VariableChangeImpl inputChange = (VariableChangeImpl) changes.getValueTable()[j];
          if (oLog.isDebugEnabled())
          {
            if (inputChange.getProperty().getParentPage() != null)
            {
              JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(inputChange.getProperty().getTopLevelPage(), String.format("Found input change: %s, Prop Full Ref: %s", inputChange.toString(), inputChange.getProperty().getReference()), String.format("Forward Chain - Begin Processing %s", getFlavorName(flavor)));
              oLog.debug(message);
            }
            else
            {
              oLog.debug("Forward Chain - Found input change: " + inputChange.toString());
            }
          }
          ClipboardPage focusInstance = null;
          // List pagesToProcess contains ClipboardPage reference
          // objects
          ListOfObjectImpl pagesToProcess = (ListOfObjectImpl) PREngineProvider.getExec().acquireListOfObject(10);
          ClipboardPropertyAPI inputProp = (ClipboardPropertyAPI) inputChange.getProperty();
          try
          {
            // Apply filter to property path so that subscripts
            // are resolved before comparing with the page context.
            String sInputChangePropPath = inputChange.getPropertyPath();
            sInputChangePropPath = ChainingEngineUtilImpl.getInstance().filterSubscripts(sInputChangePropPath);

            // Don't use an expensive page find routine if
            // the context page is not specified for a rule.
            // Just use setup values that are already in-context...
            if (rule.getPageContext().length() > 0 && !sInputChangePropPath.startsWith(rule.getPageContext()))
            {
              // Input change is not just a "page" property but
              // deeper into the property path.
              String pageContext = rule.getPageContext();

              // Add change pages that match specified context
              pagesToProcess.addAll(inputChange.getActualChangedContextPages(pageContext));
            }
            else if (!sInputChangePropPath.equals(rule.getPageContext()))
            {
              // Input change is not just a "page" property but
              // deeper into the property path.
              ClipboardPageAPI leafPage = (ClipboardPageAPI) inputChange.getLeafPage(rule.getPageContext());

              if (leafPage != null && !leafPage.isStringGroup())
              {
                pagesToProcess.add(leafPage);
              }
            }
            else
            {
              // Input change is a "page" property
              ClipboardProperty changedProp = inputChange.getProperty();

              // When the changed property is the context page itself, only a single embedded page
              // qualifies. Page groups and page lists add nothing.
              if (changedProp.isPage() && !changedProp.isGroup() && !changedProp.isList())
              {
                pagesToProcess.add(inputChange.getPropertyPageValue());
              }
            }

            for (int pageIdx = 0; pageIdx < pagesToProcess.getElementSize(); pageIdx++)
            {
              focusInstance = (ClipboardPage) pagesToProcess.getValueTable()[pageIdx];
              if (focusInstance == null)
              {
                continue;
              }

              if (focusInstance.isReadOnly())
              {
                // can't compute if the primary page is read-only
                continue;
              }

              // skip this processing if the input is an interpreted property
              // (for example a grid property) with messages.
              if (flavor == 1 && inputProp != null && inputProp.getParent() != null && inputProp.hasMessages())
              {
                processedPages.add(focusInstance); // don't process this again
                String declarativeType = ChainingEngineUtilImpl.getInstance().getTracerFlavorName(flavor);
                String flavorName = ChainingEngineUtilImpl.getInstance().getFlavorName(flavor);
                String activityRuleSet = ((IExecutable) mTools).getActivityRuleSet();
                if (((IExecutable) mTools).isTraceEnabled(declarativeType, activityRuleSet))
                {
                  ((IExecutable) mTools).logTraceEvent(declarativeType, flavorName, "INFO", activityRuleSet, StringUtils.concat(0,
                        "Skipping forward chaining, input property ", inputProp.getReference(), " has error messages."), "Forward Chaining", false, focusInstance, null, null);
                }
                continue;
              }

              if (processedPages.contains(focusInstance))
              {
                if (oLog.isDebugEnabled())
                {
                  JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(focusInstance, String.format("Page already processed, skipping: %s", focusInstance.getReference()), String.format("Forward Chain - Processing %s", getFlavorName(flavor)));
                  oLog.debug(message);
                }
                continue;
              }
              
              if (oLog.isDebugEnabled())
              {
                JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(focusInstance, String.format("Page not processed yet, adding: %s", focusInstance.getReference()), String.format("Forward Chain - Processing %s", getFlavorName(flavor)));
                oLog.debug(message);
              }
              processedPages.add(focusInstance);

              // Store current value of each of the output variables
              Map currentOutputValues = new HashMap();

              ListOfObjectImpl outputNodes = node.mOutputs;
              int outputSize = outputNodes.size();
              for (int outIdx = 0; outIdx < outputSize; outIdx++)
              {
                outputNode = (NetworkNode) outputNodes.getValueTable()[outIdx];
                IVariableReference outputVd = (IVariableReference) outputNode.getObject();
                String outputPropertyRef = outputVd.getPropertyPath();
                String outputPropertyRelativeRef = null;

                String pageContext = rule.getPageContext();
                // Only the first filterSubscripts(pageContext).length characters are stripped, so
                // the output path must really begin with the filtered context. Example: context
                // ".Item(1)" filtered to ".Item" strips 5 characters from ".Item.Total", leaving
                // ".Total".
                if (pageContext.length() > 0 && (outputPropertyRef.indexOf(pageContext) >= 0))
                {
                  pageContext = ChainingEngineUtilImpl.getInstance().filterSubscripts(pageContext);
                  int pcLength = pageContext.length();
                  outputPropertyRelativeRef = outputPropertyRef.substring(pcLength);
                }
                else
                {
                  outputPropertyRelativeRef = outputPropertyRef;
                }

                if (outputPropertyRelativeRef != null)
                {
                  if (focusInstance.containsKey(outputPropertyRelativeRef) && focusInstance.getMode(outputPropertyRelativeRef) == 's')
                  {
                    String outputPropertyValue = focusInstance.getString(outputPropertyRelativeRef);
                    currentOutputValues.put(outputVd, outputPropertyValue);
                  }
                  else
                  {
                    // The property does not exist on the page so set the value to null
                    currentOutputValues.put(outputVd, null);
                  }
                }
              }

              HashSet changesOnTriggerFocusInstance = null;
              
              // A new declarative context is pushed per page. It is popped in finally only if the
              // rule never reached runActivity, so once the run starts it is left for runActivity
              // to handle.
              boolean bPopContext = true;
              ClipboardPage declarativeContext = ((DeclarativeContextImpl) ((IPRThread) mTools.getThread()).getDeclarativeContext()).newContext(rule.getRuleKey());
              try
              {              
                // Flavors 4 and 5 receive pyChangedProperties listing the changes that map to this
                // focus page. Flavor 5 also keeps the change objects for the property copy step
                // after the run.
                if (flavor == 5 || flavor == 4)
                {
                  // Build and populate pyChangedProperties
                  
                  // get the list of properties that changed corresponding to this trigger property
                  if (flavor == 5)
                  {
                    changesOnTriggerFocusInstance = new HashSet();
                  }
    
                  inputNodes = node.mInputs;
                  inputSize = inputNodes.size();
                  if (inputSize > 0)
                  {
                    List changedPropList = new ArrayList();

                    for (int inputNodeIdx=0; inputNodeIdx<inputSize; inputNodeIdx++)
                    {
                      NetworkNode anInputNode = (NetworkNode)inputNodes.getValueTable()[inputNodeIdx];
    
                      ListOfObjectImpl inputChanges = anInputNode.mChanges;
                      int inChangesSize = inputChanges.size();
    
                      for (int changesIdx = 0; changesIdx < inChangesSize; changesIdx++)
                      {
                        VariableChangeImpl anInputChange = (VariableChangeImpl) inputChanges.getValueTable()[changesIdx];
    
                        ClipboardPage thisChangeFocusPage = null;
                        // A change at or below the context depth, and not equal to the context
                        // path, maps to its leaf page. Otherwise only a changed embedded single
                        // page maps to its own page value.
                        if (anInputChange.getPropertyPathReference().size() >= PropertyReferencePool.get(rule.getPageContext(), true).size() && !anInputChange.getPropertyPath().equals(rule.getPageContext()))
                        {
                          thisChangeFocusPage = anInputChange.getLeafPage(rule.getPageContext());
                        }
                        else
                        {
                          ClipboardProperty changedProp = anInputChange.getProperty();
    
                          if (changedProp.isPage() && !changedProp.isGroup() && !changedProp.isList())
                          {
                            thisChangeFocusPage = changedProp.getPageValue();
                          }
                        }
                        
                        // Pages are compared by identity, not equality.
                        if (focusInstance == thisChangeFocusPage)
                        {
                          if (flavor == 5)
                          {
                            changesOnTriggerFocusInstance.add(anInputChange);
                          }
    
                          // create reference to the property from the top level page
                          ClipboardProperty changedProp = anInputChange.getProperty();
                          boolean addThisRef = true;
                          String reference = "";
                          // A property with no parent gets a one-level reference made from its
                          // name. An unnamed parentless property is left out of the list.
                          if ( ((ClipboardObject)changedProp).getParent() == null )
                          {
                            if ( changedProp.getName().equals("") )
                              addThisRef = false ;
                            else
                            {
                              StringBuilder buff = StringBuilderFactory.acquire(256);
                              buff.append('.').append(changedProp.getName());
                              reference = StringBuilderFactory.exchangeForString(buff);
                            }
                          }
                          else
                          {
                            reference = ((ClipboardPropertyAPI)changedProp).getReference(focusInstance);
                          }
                          
                          if (addThisRef)
                          {
                            // An empty reference means the change cannot be reached from the focus
                            // page. This is treated as an invalid network and throws.
                            if (reference.length() == 0)
                            {
                              throw new InvalidParameterException("Reference '" + changedProp.getReference() +
                                                "' in dependency network does not exist on instance page.");
                            }

                            PropertyReference.I propRef = PropertyReferencePool.get(reference);
    
                            // remove all references contained by this one
                            for (int index=0;index<changedPropList.size();index++)
                            {
                              PropertyReference.I testRef = (PropertyReference.I)
                                                            changedPropList.get(index);
                              if (testRef.equals(propRef))
                              {
                                addThisRef = false;
                                break;
                              }
                              else if (testRef.size() > propRef.size())
                              {
                                if (testRef.startsWith(propRef))
                                {
                                  addThisRef = false;
                                  break;
                                }
                              }
                              else if (testRef.size() < propRef.size())
                              {
                                if (propRef.startsWith(testRef))
                                {
                                  changedPropList.remove(index);
                                  // The index is stepped back after a removal so the element that
                                  // shifted into this slot is still checked.
                                  index--;
                                }
                              }
                            }
    
                            if (addThisRef)
                              changedPropList.add(propRef);
                          }
                        }
                      }
                    }
    
                    // now enumerate through the new list of non-redundant refs
                    ClipboardProperty listProp = declarativeContext.getProperty("pyChangedProperties");
                    for (int index=0;index<changedPropList.size();index++)
                    {
                      PropertyReference.I ref = (PropertyReference.I) changedPropList.get(index);
    
                      // using add (rather than setValue) will append reference to the list
                      listProp.add(ref.toString());
                    }
                  }
                }
                
                // Should we run?
                // WHEN Rule - Does the function return true?
                // If no, skip this page
                if (oLog.isDebugEnabled())
                {
                  JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(focusInstance, "Check When field.", String.format("Forward Chain - Processing %s", getFlavorName(flavor)));
                  oLog.debug(message);
                }
                // get virtual change index
                int rowIndex = rule.getFormulaIndex();
                // Only flavor 5 has a When condition. Other flavors always run.
                if (flavor == 5)
                {
                  StringMap whenRuleKeys = rule.getWhenRuleKeys();
                  if (whenRuleKeys != null)
                  {
                    boolean result;
    
                    ClipboardPage topLevelPage = focusInstance;
                    if (flavor == 5)
                    {
                      // page context might not be top level ...
                      String pageContext = rule.getPageContext();
                      if (pageContext != null && pageContext.length() > 0)
                      {
                        PropertyReference.I pcRef;
                        pcRef = PropertyReferencePool.get(pageContext, true);
                        // The When is evaluated on the top-level page. The code climbs one parent
                        // per context level below the first. Example: a context of 3 levels climbs
                        // 2 parent pages.
                        for (int i = 0; i < pcRef.size() - 1; i++)
                        {
                          topLevelPage = topLevelPage.getParentPage();
                        }
                      }
                    }
    
                    result = PREngineProvider.getExec().getChainingEngineUtil().evaluateWhen(mTools, whenRuleKeys, topLevelPage, flavor);
    
                    DeclarativeLoggingContext loggingContext = null;
                    if (!result)
                    {
                      if (oLog.isDebugEnabled())
                      {
                        loggingContext = DeclarativeLoggingUtility.buildContext(topLevelPage, "Trigger");
                        Map<String, String> logMessage = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Forward Chain - When returned false.");
                        oLog.debug(new JSONObject(logMessage));
                      }
                      ((InfEngUtilsAPI) mTools.getInfEngUtils()).getDeclarativeReporterListener().noteForwardChainRuleExecutionDone(flavor, ruleKey, inputChange, "When Result: False");
                      
                      // Skips the run and output propagation for this page. The pushed context is
                      // popped in finally because bPopContext is still true.
                      continue; // don't extract outputs because we didn't run!
                    }
                    else if (oLog.isDebugEnabled())
                    {
                      if (loggingContext == null)
                      {
                        loggingContext = DeclarativeLoggingUtility.buildContext(topLevelPage, "Trigger");
                      }
                      Map<String, String> logMessage = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Forward Chain - When returned true.");
                      oLog.debug(new JSONObject(logMessage));
                    }
                  }
                }
    
                if (oLog.isDebugEnabled())
                {
                  JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(focusInstance, String.format("Executing activity: %s", rule.getActivityKeys().toString()), String.format("Forward chain - Processing %s", getFlavorName(flavor)));
                  oLog.debug(message);
                }
                // Run activity
                ParameterPage paramPage = null;
                if (flavor == 5)
                {
                  StringMap activityParams = rule.getActivityParams();
                  if (activityParams != null && activityParams.size() > 0)
                  {
                    paramPage = PREngineProvider.getSession().ctorParameterPage();
    
                    // The array comes from a pool, so it is released in finally even if resolution
                    // throws. Null slots are skipped because the pooled array may be longer than
                    // the entry set.
                    Object[] entries = ObjectArrayFactory.acquire(activityParams.size());
    
                    try
                    {
                      activityParams.entrySet().toArray(entries);
                      for (int i = 0; i < entries.length; i++)
                      {
                        Map.Entry entry = (Map.Entry) entries[i];
                        if (entry != null)
                        {
                          String paramName = (String) entry.getKey();
                          String paramValue = (String) entry.getValue();
                          String paramResolvedValue = null;
    
                          // decide on how to process the value
                          if (paramValue.trim().length() > 0 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"')
                          {
                            // string, unquote before using as
                            // parameter
                            paramResolvedValue = StringUtils.unquote(paramValue);
                          }
                          else
                          {
                            if (paramValue.indexOf('.') < 0)
                            {
                              // unquoted string
                              paramResolvedValue = paramValue;
                            }
                            else
                            {
                              // get value from property & set into
                              // paramPage
                              try
                              {
                                // convert to Ref
                                PropertyReference.I ref;
                                ref = PropertyReferencePool.get(paramValue);
                                // paramValue is considered to be
                                // always rooted.
                                paramResolvedValue = ref.getStringIfPresent(focusInstance);
                              }
                              catch (InvalidReferenceException ex)
                              {
                                // if param is invalid ref, just
                                // assume it is a string (given bogus
                                // quoting)
                                if (oLog.isDebugEnabled())
                                {
                                  oLog.debug("Invalid Reference - Parameter to Trigger Activity:" + rule.getActivityKeys().toString());
                                }
                                paramResolvedValue = paramValue;
                              }
                            }
                          }
                          paramPage.put(paramName, paramResolvedValue);
                        }
                      }
                    }
                    finally
                    {
                      ObjectArrayFactory.release(entries);
                    }
                  }
                }
                else
                {
                  StringMap activityParams = rule.getActivityParams();
                  if (activityParams != null && activityParams.size() > 0)
                  {
                    paramPage = PREngineProvider.getSession().ctorParameterPage();
                    // Other flavors pass parameters through verbatim with no resolution.
                    paramPage.putAll(activityParams);
                  }
                }
    
                String targetOldValue = null;
                Map<PropertyReference.I, Object> otherOutputsOldValues = null;
    
                // For flavor 1, the target's old value and the other outputs' old values are
                // captured before the run so handleChaining can tell whether anything changed.
                if (rule.getFlavor() == 1)
                {
                  ClipboardPropertyAPI targetProp = (ClipboardPropertyAPI) ((ClipboardPageAPI) focusInstance).getIfPresent(rule.getTargetProperty(), true, false);
                  if (targetProp != null)
                  {
                    targetOldValue = targetProp.getStringValue(true);
                  }
                  
                  // do the same thing for the outputs, for when we look for changes
                  ListOfObject outputRefList = rule.getOutputVariables();
                  if (outputRefList.getElementSize() > 1)
                  {
                    String pageContext = rule.getPageContext();
                    PropertyReference.I pageContextRef = null;
                    if (pageContext != null && pageContext.length() > 0)
                    {
                      pageContextRef = PropertyReferencePool.get(pageContext, true);
                    }
                    
                    otherOutputsOldValues = new HashMap(outputRefList.getElementSize() - 1);
                    
                    for(int i = 0; i < outputRefList.getElementSize(); i++)
                    {
                      IVariableReference outputRef = (IVariableReference) outputRefList.get(i);
                      PropertyReference.I outputPath = outputRef.getPropertyPathReference();
                      
                      if (pageContextRef != null)
                      {
                        // this output path is just the part relative to the page context
                        outputPath = outputPath.subReference(pageContextRef.size(), outputPath.size());
                      }
                      
                      if(!outputPath.toString().equals(rule.getTargetProperty()))
                      {
                        if (!outputPath.containsWildcards())
                        {
                          targetProp = (ClipboardPropertyAPI) ((ClipboardPageAPI) focusInstance).getIfPresent(outputPath.toString(), true, false);
                          // Only string properties, or absent ones (stored as null), are recorded.
                          // Other types are left out of the map.
                          if (targetProp == null || targetProp.isString())  // this should only be string primitives, we won't handle other types
                          {
                            otherOutputsOldValues.put(outputPath, (targetProp == null ? null : targetProp.getStringValue(true))); // put the string representation of the property's value
                          }
                        }
                        else  // use a list to handle wildcard matches
                        {
                          // A wildcard output stores a map from each matched string property's
                          // reference to its value, instead of a single string.
                          Map wildcardRefMap = new HashMap();
                          otherOutputsOldValues.put(outputPath, wildcardRefMap);
                          ListOfObject targetList = outputPath.filterInternal(focusInstance);
                          if (targetList != null)
                          {
                            for (int listIdx = 0; listIdx < targetList.size(); listIdx++)
                            {
                              targetProp = (ClipboardPropertyAPI) targetList.get(listIdx);
                              if (targetProp.isString())
                              {
                                wildcardRefMap.put(targetProp.getReference(focusInstance), targetProp.getStringValue(true));
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
                
                if (oLog.isDebugEnabled())
                {
                  JSONObject logMessage = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(focusInstance, String.format("Executing rule: %s", rule.getActivityKeys()), String.format("Rule Execution %s", getFlavorName(flavor)));
                  oLog.debug(logMessage);
                }
                ((InfEngUtilsAPI) mTools.getInfEngUtils()).getDeclarativeReporterListener().noteForwardChainRuleExecutionDone(flavor, ruleKey, inputChange);
                
                // The reporter is notified as done before the activity actually runs.
                // From here on the context is no longer popped in finally: runActivity pops it,
                // also when the activity throws.
                bPopContext = false;
                ChainingEngineUtilImpl.getInstance().runActivity(rule.getActivityKeys(), paramPage, focusInstance, rule.getEvaluationMethod(), flavor, mTools, rowIndex, null, inputChange);
                
                if (rule.getFlavor() == 1)
                {
                  boolean justRanFirstMatchExpression = false;
                  if (rule.getSourceRule() instanceof ExpressionRule)
                  {
                    justRanFirstMatchExpression = ((ExpressionRuleImpl)rule.getSourceRule()).usesFirstMatchInParent();
                  }
                  mRanFirstMatchExpression |= justRanFirstMatchExpression;
                  
                  boolean triggeredAutoPopulate = declarativeContext.getBoolean("pzIsAutoPopulateTriggered");
                  mTriggeredAutoPopulate |= triggeredAutoPopulate;

                  boolean ranFirstMatchOrAutoPopulate = justRanFirstMatchExpression || triggeredAutoPopulate;
                  // Chaining of the target and other outputs only happens when corrected
                  // variable-change handling is on. The target is handled separately from
                  // otherOutputsOldValues.
                  if (DeclarativeCommonImpl.getInstance().isRunningCorrectedVariableChangeHandling())
                  {
                    handleChaining(focusInstance, rule.getTargetProperty(), targetOldValue, aChangeList, tempIdx, ranFirstMatchOrAutoPopulate);
                    if (otherOutputsOldValues != null)
                    {
                      Iterator iter = otherOutputsOldValues.entrySet().iterator();
                      while (iter.hasNext())
                      {
                        Map.Entry outputEntry = (Map.Entry) iter.next();
                        PropertyReference.I ref = (PropertyReference.I) outputEntry.getKey();
                        Object value = outputEntry.getValue();
                        // A Map value marks a wildcard output. Each currently matched string
                        // property is chained using its own recorded old value, and properties new
                        // since the snapshot get null.
                        if (value != null && !(value instanceof String))
                        {
                          Map<String, String> oldValueMap = (Map) value;
                          ListOfObject targetList = ref.filterInternal(focusInstance);
                          if (targetList != null)
                          {
                            for (int listIdx = 0; listIdx < targetList.size(); listIdx++)
                            {
                              ClipboardPropertyAPI targetProp = (ClipboardPropertyAPI) targetList.get(listIdx);
                              if (targetProp.isString())
                              {
                                String targetRef = targetProp.getReference(focusInstance);
                                handleChaining(focusInstance, targetRef, oldValueMap.get(targetRef), aChangeList, tempIdx, ranFirstMatchOrAutoPopulate);
                              }
                            }
                          }
                        }
                        else
                        {
                          handleChaining(focusInstance, ref.toString(), (String) value, aChangeList, tempIdx, ranFirstMatchOrAutoPopulate);
                        }
                      }
                    }
                  }
                }
              }
              finally
              {
                if (bPopContext)
                {
                  ((DeclarativeContextImpl) ((IPRThread) mTools.getThread()).getDeclarativeContext()).popContext();
                }
              }
            
              /*
               * Propagate changes for outputs whose values differ from the ones recorded before the rule ran.
               */
              Iterator outputValueIter = currentOutputValues.keySet().iterator();
              while (outputValueIter.hasNext())
              {
                IVariableReference outputVd = (IVariableReference) outputValueIter.next();
                String outputPropertyRef = outputVd.getPropertyPath();
                String outputPropertyRelativeRef = null;
  
                String pageContext = rule.getPageContext();
                // The context prefix is stripped whenever the context is non-empty, without the
                // containment check used when the snapshot was taken.
                if (pageContext.length() > 0)
                {
                  pageContext = ChainingEngineUtilImpl.getInstance().filterSubscripts(pageContext);
                  int pcLength = pageContext.length();
                  outputPropertyRelativeRef = outputPropertyRef.substring(pcLength);
                }
                else
                {
                  outputPropertyRelativeRef = outputPropertyRef;
                }
  
                if (outputPropertyRelativeRef != null)
                {
                  ClipboardProperty outputProperty = focusInstance.getIfPresent(outputPropertyRelativeRef);
                  if (outputProperty != null)
                  {
                    String oldValue = (String) currentOutputValues.get(outputVd);
                    String currentValue = outputProperty.getStringValue();
                    // A null old value never equals the current value, so an output that appeared
                    // during the run is always propagated.
                    if (!currentValue.equals(oldValue))
                    {
                      if (oLog.isDebugEnabled())
                      {
                        oLog.debug("Propagating output change for " + outputVd.getPropertyPath() + " on page " + outputProperty.getParentPage());
                      }
                      VariableDescriptionImpl vd = new VariableDescriptionImpl(outputVd, getManager());
                      // The new change is registered in the temporary net so later rule nodes that
                      // take this variable see it in their mChanges.
                      VariableChangeImpl outputChange = new VariableChangeImpl(new VariableDescriptionImpl(vd, getManager()), outputProperty, outputProperty.getParentPage(), null, ((ClipboardPropertyAPI) outputProperty).getTopLevelPage("Code-"), getManager());
                      placeVariableChange(outputChange);
                    }
                  }
                }
              }
  
              if (flavor == 5)
              {
                // Non-null here, because the set is created whenever flavor is 5.
                Iterator changesIter = changesOnTriggerFocusInstance.iterator();
                while (changesIter.hasNext())
                {
                  VariableChange varChange = (VariableChange) changesIter.next();
                  ClipboardProperty changedProp = varChange.getProperty();
                  if (!((ClipboardPropertyAPI) changedProp).isString())
                  {
                    continue;
                  }
                  
                  // Copies the new string value into each configured property on the change's leaf
                  // page. Empty names and changes whose leaf page is missing are skipped.
                  String[] propertiesToCopy = rule.getPropertyCopy(varChange.getPropertyPathReference());
                  if (propertiesToCopy != null)
                  {
                    for (String propertyToCopy : propertiesToCopy)
                    {
                      if (propertyToCopy.length() > 0)
                      {
                        String pc = rule.getPageContext();
                        ClipboardPage leafPage = varChange.getLeafPage(pc);
                        if (leafPage != null)
                        {
                          ClipboardProperty copyProp = leafPage.getProperty(propertyToCopy);
                          copyProp.setValue(changedProp.getStringValue());
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          finally
          {
            PREngineProvider.getExec().release(pagesToProcess);
          }
        }
      }
    }
  } // end of method

  /**
   * @param flavor
   */
  private String getFlavorName(int flavor)
  {
    return getManager().getInferenceEngine().getFlavorName(flavor);
  } // end getFlavorName method

  /**
   * Re-checks one output property after a forward-chaining Expression ran. Returns early when the
   * value did not change, unless a FirstMatch expression or auto-populate ran. Otherwise it either
   * reuses a matching entry from the thread's step change list or feeds the change to later rules.
   */
  private void handleChaining(ClipboardPage aFocusInstance, String aPropertyRef, String aOldValue, List aChangeList, int aTempNodeListIndex, boolean aRanFirstMatchOrAutoPopulate) 
  {
    ClipboardProperty targetProp = aFocusInstance.getIfPresent(aPropertyRef);
    
      // Stays null when the property is absent, so an absent property counts as a null new value
      // in the comparison below.
      String sNewValue = null;
      if (targetProp != null)
      {
        // Only scalar targets are handled here
        if (!targetProp.isScalar())
        {
          /*
           * Can't set a group or cast an object to a string.
           */
          return;
        }
        sNewValue = ((ClipboardPropertyAPI) targetProp).getStringValue(true);
      }
      
      /* Unless a FirstMatch expression or pzAutoPopulate rule just ran
       * (aRanFirstMatchOrAutoPopulate), only continue when the value changed.
       */
      if (!aRanFirstMatchOrAutoPopulate && aOldValue == null && sNewValue == null)
      {
        // Both values are null
        return;
      }
      else if (!aRanFirstMatchOrAutoPopulate && aOldValue != null && sNewValue != null && (aOldValue.equals(sNewValue)))
      {
        // Values are not different
        return;
      }

      boolean bAttemptChangeTracking = true;

      // getProperty is used rather than getIfPresent because the reference must be comparable with
      // thread entries even when the property was absent before.
      ClipboardProperty propChange = aFocusInstance.getProperty(aPropertyRef);

      /*
       * Check whether the thread's step change list already holds a change for this property.
       */
      ClipboardProperty propMatch = null;

      IPRThread thread = (IPRThread) mTools.getThread();
      Map mapThreadEntries = thread.getStepChangeList();
      if (mapThreadEntries.size() > 0)
      {
        /*
         * We process values from a copy as we might remove entries from the thread's step change list below
         */
        Map threadEntriesMapToProcess = new HashMap(mapThreadEntries);

        /*
         * Linear search by reference, since the map cannot be looked up by property reference directly.
         */
        Iterator iterPropKeys = threadEntriesMapToProcess.keySet().iterator();
        while (iterPropKeys.hasNext())
        {
          ClipboardProperty propCompareTo = (ClipboardProperty) iterPropKeys.next();
          if (propCompareTo.getReference().equals(propChange.getReference()))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.infoForced("Handling duplicate track: " + propChange.getReference());
            }
            propMatch = propCompareTo;
            /*
             * Duplicate track of a change with a single reference: don't record it again
             */
            if (((VariableChangeImpl) threadEntriesMapToProcess.get(propCompareTo)).getAllReferences().size() <= 1)
            {
              bAttemptChangeTracking = false; // Do not record this change
            }
            break;
          }
        }
      }

      if (!bAttemptChangeTracking)
      {
        /*
         * We remove our change from the thread's change list and add it into our own change list.
         */

        VariableChangeImpl vcMatchingEntry = (VariableChangeImpl) mapThreadEntries.remove(propMatch);
        aChangeList.add(vcMatchingEntry);
        // Now forward chain our already stored change into the
        // rules further in the list.

        for (int nSubSearchIndex = aTempNodeListIndex + 1; nSubSearchIndex < mTempSortedNodeList.getElementSize(); nSubSearchIndex++)
        {
          NetworkNode nnFollows = (NetworkNode) mTempSortedNodeList.get(nSubSearchIndex);
          // There will be rules after the current rule being
          // processed (this is our second search)
          ChainingRuleDesignation crdFollows = (ChainingRuleDesignation) nnFollows.getObject();
          // linear search of rules that come after our target
          // property setter
          ListOfObject looInputs = crdFollows.getInputVariables(); // a list of variable references
          // nodes
          for (int i = 0; i < looInputs.size(); i++)
          {
            IVariableReference ivrInput = (IVariableReference) looInputs.get(i);
            PropertyReference.I propertyPathReference = vcMatchingEntry.getPropertyPathReference();
            if (ivrInput.getPropertyPathReference().equals(propertyPathReference))
            {
              ITrackableReferenceAPI trackableRef = ivrInput.getTrackableReference();
              // linear search of rules that might want
              // what our target rule has set
              List matchingRules = trackableRef.getMatchingForwardChaininingRules(thread, vcMatchingEntry.getTopLevelPage(), propertyPathReference);
              // Restrict processing to same reference and
              // only propagate if a forward chain rule matches.
              if (propertyPathReference.endsWith(trackableRef.getMaterializedReference(), false) && matchingRules != null && matchingRules.size() > 0)
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Target property: " + crdFollows.getTargetProperty() + ", matches: " + crdFollows.getSourceRule().getHandle());
                }
                IVariableReference ivdJunk = DummyVariableDesignation.getInstance();
                NetworkNode nnInput = NetworkNodeFactory.acquire(ivdJunk, (byte) 1); // nn<rule>
                nnInput.addChange(vcMatchingEntry); // change's target is the variable ref
                nnFollows.addInputNode(nnInput); // adds new input node to this rule
                // Setting the index to the list size stops the loop after the first matching
                // input, so a rule gets at most one injected input per change.
                i = looInputs.size();           // already found a matching forward chain
              }
            }
          }
        }
      }
      
      if (bAttemptChangeTracking)
      {
        feedOutputsIntoNetwork(aChangeList, aTempNodeListIndex, propChange);
      }
  }

  /**
   * 
   * @param aChangeList
   * @param tempIdx
   * @param propChange
   */
  private void feedOutputsIntoNetwork(List aChangeList, int tempIdx, ClipboardProperty propChange) 
  {
    List lstCandidates = PREngineProvider.getExec().getProcessingSupport().getPropertyCandidates((IPRThread) mTools.getThread(), propChange.getParentPage().getClassName(), propChange
        .getName());
    if (lstCandidates != null)
    {
      IPRThread thread = (IPRThread) mTools.getThread();
      List<ReferenceAndContext> allChangeRefs = ((ClipboardPropertyAPI)propChange).getAllReferences();
      for (ReferenceAndContext refAndContext : allChangeRefs)
      {
        for (int i = 0; i < lstCandidates.size(); i++)
        {
          AtomicChangeReferenceImpl acrEntry = (AtomicChangeReferenceImpl) lstCandidates.get(i);
          if (oLog.isDebugEnabled())
          {
            JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(refAndContext.mTopLevelPage, String.format("Considering: %s", acrEntry), "Forward chain - Further chaining");
            oLog.debug(message);
          }
          
          PropertyReference.I prChangeRef = refAndContext.mReference;
          // A reference whose first node name is non-empty is rooted at a named page. The first
          // node is dropped so matching works on the path relative to that page.
          if(!prChangeRef.getNodeName(0).equals("")) {
            prChangeRef = prChangeRef.subReference(1, prChangeRef.size());
          }
          
          ClipboardPage topLevelPage = refAndContext.mTopLevelPage;
          
          // we want to avoid duplicate variable changes
          List lstMatches = acrEntry.getMatchingForwardChainingRules(thread, topLevelPage, prChangeRef);
          VariableChangeImpl vcEntry = null;
  
          if (lstMatches != null)
          {
            for (int k = 0; k < lstMatches.size(); k++)
            {
              // step through the forward chaining rules in the matches list
              DeclarativeRuleImpl drMatch = (DeclarativeRuleImpl) lstMatches.get(k);
              // Only rules with scope 1 are chained. Other scopes are ignored here.
              if (drMatch != null && drMatch.getScope() == 1)
              {
                // The change is created lazily, and only once, so several matching rules share one
                // instance instead of duplicating changes.
                if (vcEntry == null) {
                  vcEntry = new VariableChangeImpl(acrEntry, drMatch, propChange, prChangeRef, refAndContext.mParentPage, null, topLevelPage, allChangeRefs, getManager());
                }
                
                // for further down in the list
                for (int nSubSearchIndex = tempIdx + 1; nSubSearchIndex < mTempSortedNodeList.getElementSize(); nSubSearchIndex++)
                {
                  NetworkNode nnFollows = (NetworkNode) mTempSortedNodeList.get(nSubSearchIndex);
                  ChainingRuleDesignation crdFollows = (ChainingRuleDesignation) nnFollows.getObject();
                  if (crdFollows.getRuleKey().equals(drMatch.getHandle()))
                  {
                    if (oLog.isDebugEnabled())
                    {
                      JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(topLevelPage, String.format("Target property: %s, matches: %s", crdFollows.getTargetProperty(), drMatch.getHandle()), "Forward chain - Further chaining");
                      oLog.debug(message);
                    }
  
                    IVariableReference ivdJunk = DummyVariableDesignation.getInstance();
                    NetworkNode nnInput = NetworkNodeFactory.acquire(ivdJunk, (byte) 1); // nn<rule>
                    nnInput.addChange(vcEntry); // change's target is the variable
                    // ref
                    nnFollows.addInputNode(nnInput); // adds new input node to
                    // this rule
                  }
                }
                
                if (aChangeList != null)
                {
                  aChangeList.add(vcEntry);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * clear the temporary dependecy network, which is used in processing specific goals and changes.
   * 
   */
  private void clearTemporaryDependencyNet()
  {
    // Empties the sorted list first, then returns every pooled node in the hash table's value
    // slots to the factory, then empties the table.
    mTempSortedNodeList.clear();
    for (int i = 0; i < mTempDependencyNet.size(); i++)
    {
      NetworkNode nn = (NetworkNode) mTempDependencyNet.valueTable[i];
      if (nn != null)
      {
        NetworkNodeFactory.release(nn);
      }
      nn = null;
    }
    mTempDependencyNet.clear();
  }

  /**
   * add the tree found by tracing the indicated property back to it's originating rules.
   * 
   * @param varKey
   * @param vdesigMatch
   */
  public void addChangeTree(String varKey, IVariableDesignation vdesigMatch)
  {
    /*
     * The nodeStrand list contains references to nodes in the current branch. This list is managed in a stack-like
     * manner, with elements being added at the end of the list and at the variable level (changeTreeVariable) being
     * removed at the end of the method.
     */
    ListOfObjectImpl nodeStrand = (ListOfObjectImpl) PREngineProvider.getExec().acquireListOfObject(37);

    try
    {
      if (vdesigMatch != null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Adding change tree variable for: " + varKey);
        }
        addChangeTreeVariable(vdesigMatch, nodeStrand, null);
      }
      else if (oLog.isDebugEnabled())
      {
        oLog.debug("Variable designation not found for: " + varKey);
      }
    }
    finally
    {
      PREngineProvider.getExec().release(nodeStrand);
    }
  }

  /**
   * create a node for this variable (if one does not already exist), link it to the previous node, and then traverse the network down to the leaf nodes.
   * 
   * @param varDes
   * @param nodeStrand
   * @param aLastNode
   */
  private void addChangeTreeVariable(IVariableDesignation varDes, ListOfObjectImpl nodeStrand, NetworkNode aLastNode)
  {
    String varKey = varDes.getPropertyPath();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("addChangeTreeVariable(): " + varKey);
    }

    // add the new node variable to the network
    if (mTempDependencyNet.containsKey(varKey))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Temp dep net contains key: " + varKey);
      }

      // find the sorted list position and insert the missing nodes, if any
      NetworkNode varNode = (NetworkNode) mTempDependencyNet.get(varKey);
      int varIndex = mTempSortedNodeList.indexOf(varNode);
      // indexOf returns -1 when the node is in the net but not in the sorted list. In that case a
      // fresh node replaces the map entry below.
      if (varIndex >= 0) // -1 means it never existed and so needs to be added
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("" + nodeStrand.size() + " addChangeTreeVariable(): Already existed in list, inserting at " + varIndex);
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("adding all elements in nodestrand");
        }
        // Returns without descending further, because the rest of the path was already placed when
        // the node was first seen.
        mTempSortedNodeList.addAll(varIndex, nodeStrand);
        return;
      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Variable node not found in temp sorted node list");
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("addChangeTreeVariable(): Creating new node for: " + varKey);
    }

    // create new node
    NetworkNode varNode = NetworkNodeFactory.acquire(varDes, (byte) 1);

    // add node to network
    mTempDependencyNet.put(varKey, varNode);

    // link node back to last node
    if (aLastNode != null)
    {
      aLastNode.addOutputNode(varNode);
      varNode.addInputNode(aLastNode);
    }

    // Add node to strand
    // before adding any of its child rule
    // nodes
    // So any checks in addChangeTreeRule()
    // will see all previous nodes in the
    // branch
    nodeStrand.add(varNode);

    // traverse down to the rules that use
    // this variable
    ListOfObjectImpl rulesThatUse = varDes.getRulesThatUse();
    if (rulesThatUse.size() > 0)
    {
      for (int i = 0; i < rulesThatUse.getElementSize(); i++)
      {
        ChainingRuleDesignation ruleDes = (ChainingRuleDesignation) rulesThatUse.getValueTable()[i];

        String currentRuleKey = ruleDes.getKey();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("addChangeTreeVariable(): Current rule: " + currentRuleKey);
        }

        boolean isCircular = false;
        /*
         * Circular reference check: look for the current rule earlier in the strand
         * (the preceding rule, or the rule four nodes back) and compare its inputs with this variable.
         */
        if (aLastNode != null)
        {
          NetworkNode lastNode = aLastNode;
          if (oLog.isDebugEnabled())
          {
            oLog.debug("addChangeTreeVariable(): Checking for loops");
          }
          Object lastObject = lastNode.getObject();
          // check if immediately preceding node is a rule
          if (lastObject instanceof ChainingRuleDesignation)
          {
            ChainingRuleDesignation lastRule = (ChainingRuleDesignation) lastObject;
            String lastRuleKey = lastRule.getKey();
            if (oLog.isDebugEnabled())
            {
              oLog.debug("addChangeTreeVariable(): Last rule: " + lastRuleKey);
            }

            if (!lastRuleKey.equals(currentRuleKey))
            {
              // Consider the rule further back in the strand
              if (nodeStrand.size() > 3)
              {
                lastNode = (NetworkNode) nodeStrand.get(nodeStrand.size() - 4);
                lastObject = lastNode.getObject();
                if (lastObject instanceof ChainingRuleDesignation)
                {
                  lastRule = (ChainingRuleDesignation) lastObject;
                  lastRuleKey = lastRule.getKey();
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("addChangeTreeVariable(): Second to last rule: " + lastRuleKey);
                  }
                }
              }
            }

            if (lastRuleKey.equals(currentRuleKey))
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("addChangeTreeVariable(): Rule match found, checking variable inputs");
              }
              /*
               * Check inputs of last node for pre-existing occurence of current variable.
               */
              ListOfObjectImpl inputNodes = lastNode.mInputs;
              int inputSize = inputNodes.size();
              for (int inputIdx = 0; inputIdx < inputSize; inputIdx++)
              {
                NetworkNode inputNode = (NetworkNode) inputNodes.getValueTable()[inputIdx];
                Object inputObject = inputNode.getObject();
                if (inputObject instanceof IVariableReference)
                {
                  IVariableDesignation inputVar = (IVariableDesignation) inputObject;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("addChangeTreeVariable(): Found input variable: " + inputVar.getPropertyPath());
                  }
                  if (inputVar.getPropertyPath().equals(varDes.getPropertyPath()) && inputVar.getClassName().equals(
                                                varDes.getClassName()))
                  {
                    // Only a chainable mode is treated as a real loop. Modes 'S', 'L' and 'G' pass
                    // silently even when the variable repeats.
                    isCircular = isChainable(varDes);
                    if (isCircular)
                    {
                      PRRuntimeError prre = new PRRuntimeError("Declarative-CircularReference", ruleDes.getRuleKey() + "\t" + varDes.getPropertyPath());
                      String message = PREngineProvider.getSession().getRuleMessage("Declarative-CircularReference" + "\t" + ruleDes.getRuleKey() + "\t" + varDes.getPropertyPath(), mTools.getDatabase());
                      // Sets pxMethodStatus on the thread page before throwing, so the caller can
                      // see the circular-reference message.
                      mTools.getThread().getThreadPage().getProperty(".pxMethodStatus").setValue(message);
                      throw prre;
                    }
                  }
                }
              }
            }
          }
        }
        addChangeTreeRule(ruleDes, nodeStrand, varNode);
      }
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addChangeTreeVariable(): Reached leaf for: " + varKey);
      }
      // leaf node, output nodeStrand
      mTempSortedNodeList.addAll(nodeStrand);
    }

    // remove added node from list (it's not required anymore)
    nodeStrand.remove(varNode);
  }

  /**
   * Returns false for property modes 'S', 'L' and 'G', and true for every other mode. Such
   * variables are neither traversed as outputs nor reported as circular.
   */
  private boolean isChainable(IVariableDesignation aVarDes)
  {
    boolean isChainable = true;
    char mode = aVarDes.getPropertyMode();
    if (mode == 'S' || mode == 'L' || mode == 'G')
    {
      isChainable = false;
    }
    return isChainable;
  }

  /**
   * add the tre found by tracing the indicated rule back to it's originating variables up the indicated nodestrand.
   * 
   * @param ruleDes
   * @param nodeStrand
   * @param lastNode
   */
  private void addChangeTreeRule(ChainingRuleDesignation ruleDes, ListOfObjectImpl nodeStrand, NetworkNode lastNode)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("addChangeTreeRule(): " + ruleDes.getKey());
    }

    // add the new node variable to the network
    String chainingRuleKey = ruleDes.getKey();
    NetworkNode ruleNode = (NetworkNode) mTempDependencyNet.get(chainingRuleKey);
    // Mirrors addChangeTreeVariable: an already sorted rule node gets the new incoming link and
    // the strand spliced before it.
    if (ruleNode != null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addChangeTreeRule(): Rule already exists: " + ruleDes.getKey());
      }

      // find the sorted list position and insert the missing nodes, if any
      int ruleIndex = mTempSortedNodeList.indexOf(ruleNode);
      if (ruleIndex >= 0)
      {
        // link last node to current rule (just in case)
        if (lastNode != null)
        {
          lastNode.addOutputNode(ruleNode);
          ruleNode.addInputNode(lastNode);
        }

        // attempt to add back to sorted list
        if (oLog.isDebugEnabled())
        {
          oLog.debug("addChangeTreeRule(): Inserting into list @ " + ruleIndex + ", after " + ((NetworkNode)mTempSortedNodeList.get(ruleIndex)).getKey());
        }
        mTempSortedNodeList.addAll(ruleIndex, nodeStrand);
        return;
      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Rule node not found in temp sorted node list");
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("addChangeTreeRule(): Creating new node for this rule.");
    }

    // create new node
    ruleNode = NetworkNodeFactory.acquire(ruleDes, (byte) 0);

    // add node to network
    mTempDependencyNet.put(chainingRuleKey, ruleNode);

    // link node back to last node
    if (lastNode != null)
    {
      lastNode.addOutputNode(ruleNode);
      ruleNode.addInputNode(lastNode);
    }

    // Add node to strand
    // before adding any of its child
    // variable nodes
    // So any checks in
    // addChangeTreeVariable() will see
    // all previous nodes in the branch
    nodeStrand.add(ruleNode);

    // traverse down to the output variables
    // of this rule
    ListOfObjectImpl outputVariables = ruleDes.getOutputVariables();
    if (outputVariables.size() > 0)
    {
      for (int i = 0; i < outputVariables.getElementSize(); i++)
      {
        IVariableDesignation varDes = (IVariableDesignation) outputVariables.getValueTable()[i];

        // Check if variable is chainable
        if (isChainable(varDes)) {
          addChangeTreeVariable(varDes, nodeStrand, ruleNode);
        }
      }
    }
    else
    {
      // Flavor 1 rules must declare outputs. Any other flavor without outputs is a valid leaf.
      if (ruleDes.getFlavor() == 1)
      {
        throw new InvalidParameterException(ruleDes.getRuleKey(), "ChainingEngine", "addChangeTreeRule()",
            "Expression must have output");
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addChangeTreeRule(): Reached leaf for: " + chainingRuleKey);
      }

      // leaf node, output nodeStrand
      mTempSortedNodeList.addAll(nodeStrand);
    }

    // remove added node from strand (it's not required anymore)
    nodeStrand.remove(ruleNode);
  }

  /**
   * get the list of sorted nodes.
   * 
   * @return ListOfObject
   */
  public ListOfObject getTempSortedNodeList()
  {
    return mTempSortedNodeList;
  }

}
