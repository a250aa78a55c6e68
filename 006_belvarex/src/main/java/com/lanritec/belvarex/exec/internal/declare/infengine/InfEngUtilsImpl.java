package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.jsr166backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BaseRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LegacyNetwork;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareConstraintsAssembler;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareExpressionsAssembler;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareOnChangeAssembler;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareUtil;
import com.lanritec.belvarex.exec.internal.util.ListMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.infengine.IDeclarativeReporter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/** This class is used to give internal classes outside of the InferenceEngine package access to package-secure methods.
 *
 *  This is a DeclarativeCacheManagerMember to provide access to EngineDictionary
 *  The DeclarativeCacheManager will be eager.
 */
public class InfEngUtilsImpl extends EagerDeclarativeCacheManagerMember
   implements InfEngUtilsAPI
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
   public static final String VERSION =
     ModuleVersion.register("$Id: InfEngUtilsImpl.java 0 2019-10-10 14:59:00Z - $");

   private static final LogHelper oLog = new LogHelper(InfEngUtilsImpl.class);

   static boolean gUseNewTargetSearch = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/UseNewTargetSearch", true);

   /**
    * Read once when the class loads, so a change to this setting takes effect only after a
    * restart.
    */
   private final IPRThread mThread;
   private boolean mTrackOutput    = false;
   private StringMap mOutputChanges = null;
   private DeclarativeReporterImpl mReporter;
   private boolean mIsEvaluatingCollectionExpression;
   private boolean mFoundExpressionForInvocation;

   /**
    * Each instance is bound to one thread; all flags and tracking state below belong to that
    * thread.
    */
   public InfEngUtilsImpl(PRThread aThread,
                          DeclarativeCacheManagerImpl aManager)
   {
      super(aManager);
      mThread = (IPRThread) aThread;
      mReporter = new DeclarativeReporterImpl(mThread, aManager);
   }

   /*
    * Clear the declarative cache.
    */
   public void clearDeclarativeCache()
   {
      oLog.warnForced("Clearing declarative network cache due to programmatic request.");

      PREngineProvider.getExec().getDeclarativeCacheManager().reset();
   }

   /**
    * Are arithmetic exceptions ignored during chaining?
    *
    * @return True if arithmetic exceptions are ignored, false otherwise.
    */
   public boolean ignoreArithmeticException()
   {
      return ChainingEngineUtilImpl.gIgnoreArithmeticException;
   }

   /** Disable automatic backward chaining for the remainder of this frame.
    *  The user's wish is remembered in the thread's user-disabled flag so the
    *  engine can know that the disablement is no longer in effect when the
    *  current frame pops.
    */
   public void disableAutomaticBackwardChaining()
   {
      // Either flag counts as already disabled, so a second request changes nothing and the first
      // request's state stays in force.
      if( mThread.getUserDisabledAutoChaining() ||
          mThread.getDisableAutoChaining())
      {
         if( oLog.isDebugEnabled())
         {
            IPRStackFrame stackFrame = (IPRStackFrame) mThread.getPublicAPI().getStackFrame();
            oLog.debug("duplicate request to disable automatic backward chaining ignored."+
                       " frame: '"+stackFrame.getLabel()+"'"+
                       ", thread: '"+stackFrame.getThread().getName()+"'"+
                       ", requestor: '"+stackFrame.getThread().getRequestor().getId()+"'");
         }
      }
      else
      {
         // The thread flags and stack frame flag 0 are set together; endUserDisabledAutoChaining
         // clears them together.
         mThread.setDisableAutoChaining(true);
         // This marks the disablement as user-requested, so endUserDisabledAutoChaining can tell
         // it apart from engine-set disablement.
         mThread.setUserDisabledAutoChaining( true);
         IPRStackFrame stackFrame = (IPRStackFrame) mThread.getPublicAPI().getStackFrame();
         // flag 0: automatic backward chaining disabled
         stackFrame.setFlag( 0, true);
         if( oLog.isDebugEnabled())
         {
            oLog.debug("disabling automatic backward chaining at user request."+
                       " frame: '"+stackFrame.getLabel()+"'"+
                       ", thread: '"+stackFrame.getThread().getName()+"'"+
                       ", requestor: '"+stackFrame.getThread().getRequestor().getId()+"'");
         }
      }
   }

   /** Resets the thread's user-disabled flag to false, signifying the end of
    *  the period of time when the user wished to disable automatic backward chaining.
    *  If automatic backward chaining is still disabled on the thread, it is re-enabled
    *  and the stack frame's disable flag is cleared as well.
    */
   public void endUserDisabledAutoChaining( IPRStackFrame aStackFrame)
   {
      // Nothing happens unless the user asked for the disablement, so engine-set disablement is
      // never cleared here.
      if( mThread.getUserDisabledAutoChaining())
      {
         mThread.setUserDisabledAutoChaining( false);
         // The frame flag is cleared only if chaining is still disabled on the thread; otherwise
         // only the user flag is reset.
         if( mThread.getDisableAutoChaining())
         {
            mThread.setDisableAutoChaining(false);
            aStackFrame.setFlag( 0,
               false);

            if( oLog.isDebugEnabled())
            {
               oLog.debug("ending user-requested disablement of automatic backward chaining."+
                  " frame: '"+aStackFrame.getLabel()+"'"+
                  ", thread: '"+aStackFrame.getThread().getName()+"'"+
                  ", requestor: '"+aStackFrame.getThread().getRequestor().getId()+"'");
            }
         }
         else if( oLog.isDebugEnabled())
         {
            oLog.debug("ending user-requested disablement of automatic backward chaining (although it had already been ended)."+
               " frame: '"+aStackFrame.getLabel()+"'"+
               ", thread: '"+aStackFrame.getThread().getName()+"'"+
               ", requestor: '"+aStackFrame.getThread().getRequestor().getId()+"'");
         }
      }
   }

   @Override
   public IDeclarativeReporter getReporter()
   {
      return mReporter;
   }

   /**
    * Backward chaining copies a value down from the nearest related ancestor page. Forward
    * chaining pushes the step page's current value (or null) into the matching embedded pages
    * below it.
    */
   public void evaluateFirstMatchInParents(String aAppliesToClass, String aTargetProperty)
   {
      PegaAPI pegaAPI = (PegaAPI) mThread.getPublicAPI();
      ClipboardPageAPI stepPage = (ClipboardPageAPI)pegaAPI.getStepPage();
      if( pegaAPI.isBackwardChaining() )
      {
         backwardChainFirstMatchInParents( (ClipboardPageAPI)stepPage.getParentPage(),
                                           mThread.getDatabase().getClassDef(stepPage.getClassName()),
                                           stepPage.getProperty(aTargetProperty) );
      }
      else
      {
         String newValue = null;
         // A missing property yields null, and null later makes the forward pass remove the target
         // from matching pages.
         ClipboardProperty targetProp = stepPage.getIfPresent(aTargetProperty, true, false);
         if( targetProp != null )
         {
            newValue = targetProp.getStringValue();
         }
         // false: the step page itself is not written, only the pages embedded under it.
         forwardChainFirstMatchInParents( stepPage, aAppliesToClass, aTargetProperty, newValue, false);
      }
   }

   /** Auto-chaining to this property? We want to find the nearest parent property with a set
    *  value whose page class is related to the target class, then copy that value into the
    *  target property.
    *
    * @param aSourcePage  page to use to cause auto-chaining to happen
    * @param aTargetPageClassDef  Page Class for property that needs to use it's value
    * @param aTargetProperty  Property that triggered the need to auto chain
    */
   private void backwardChainFirstMatchInParents(ClipboardPageAPI aSourcePage, ClassDefinition aTargetPageClassDef,
          ClipboardProperty aTargetProperty)
   {
      // The walk has reached the top of the page tree without finding a set value.
      if( aSourcePage == null)
      {
         return;
      }
      String sourcePageClass = aSourcePage.getClassName();
      // Pages of a Code- class end the upward search.
      if (mThread.getDatabase().getClassDef("Code-").isAncestorOf( sourcePageClass))
      {
         return;
      }

      ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI)aSourcePage.getIfPresent(aTargetProperty.getName(),
                                                                                       true,
                                                                                       false);

      // The search stops at the first ancestor where the property has been set, even when its
      // class is unrelated. In that case nothing is copied and no higher ancestor is tried.
      if (sourceProp != null && sourceProp.hasValueBeenSet() == true)
      {
         ClassDefinition sourcePageClassDef = mThread.getDatabase().getClassDef(sourcePageClass);
         // Classes are related when either one is an ancestor of the other, in either direction.
         if (sourcePageClassDef.isAncestorOf(aTargetPageClassDef.getName()) ||
             aTargetPageClassDef.isAncestorOf(sourcePageClass))
         {
            aTargetProperty.setValue(sourceProp.getStringValue());
         }
      }
      else
      {
         backwardChainFirstMatchInParents( (ClipboardPageAPI)aSourcePage.getParentPage(),
                                            aTargetPageClassDef,
                                            aTargetProperty);
      }
   }

   private void forwardChainFirstMatchInParents(ClipboardPage aTargetPage, String aAppliesToClass,
          String aTargetProperty, String aNewValue, boolean aSetOnThisPage)
   {
      // Only nested pages are written; the top-level call passes false so its own page is left
      // alone.
      if( aSetOnThisPage )
      {
         String thisPageClass = aTargetPage.getClassName();
         ClassDefinition thisPageClassDef = mThread.getDatabase().getClassDef(thisPageClass);
         if (thisPageClassDef != null)
         {
            ClassDefinition appliesToClassDef = mThread.getDatabase().getClassDef(aAppliesToClass);
            if (appliesToClassDef.isAncestorOf(thisPageClass))
            {
               // A null value removes the property, so the nested copy stays consistent with an
               // unset source.
               if (aNewValue == null)
               {
                  aTargetPage.remove(aTargetProperty);
               }
               else
               {
                  aTargetPage.putString(aTargetProperty, aNewValue);
               }
            }
            else if (thisPageClassDef.isAncestorOf(aAppliesToClass))
            {
               // A page whose class is an ancestor of the applies-to class, and that already holds
               // the property, ends this branch. Pages below it are not visited.
               if (aTargetPage.getIfPresent(aTargetProperty) != null)
               {
                  // It will get processed when we get there - terminate the recursion.
                  //
                  return;
               }
            }
            else if (mThread.getDatabase().getClassDef("Code-").isAncestorOf( thisPageClass))
            {
               // If getting to this class means descending into embedded code pages, stop
               //
               return;
            }
         }
      }

      // The recursion descends into every embedded single page and into every element of page
      // groups and page lists.
      Iterator propIter = aTargetPage.values().iterator();
      while (propIter.hasNext())
      {
         ClipboardPropertyAPI prop = (ClipboardPropertyAPI)propIter.next();
         if( prop.isPage() )
         {
            forwardChainFirstMatchInParents(prop.getPageValue(), aAppliesToClass, aTargetProperty, aNewValue, true );
         }
         else if (prop.isGroup() || PropertyInfoAPI.isModePageList(prop.checkMode()))
         {
            Iterator aggPropIter = prop.iterator();
            while (aggPropIter.hasNext())
            {
               ClipboardProperty aggProp = (ClipboardProperty)aggPropIter.next();
               ClipboardPage nestedPage = aggProp.getPageValue();
               forwardChainFirstMatchInParents(nestedPage, aAppliesToClass, aTargetProperty, aNewValue, true );
            }
         }
      }
   }


   /**
    * Return the expression rule which targets a specific property on the class of aTopLevelClassName.
    *
    * @param aTopLevelClassName - class of the auto-chain expression target's BTCC page, e.g. "A".  Required.
    * @param aTargetProperty - may be anything that is allowed in a ClipboardProperty's reference, except some
    *   parameters may be passed in. Required.
    * @param aPageContextPath - may be anything that is allowed in a ClipboardPage's reference, except some
    *    parameters. Optional.
    * @return The instance key of the target which would fulfill an expression for the specific target
    * of aTopLevelClassName/aTargetProperty, or null if no such targeted expression exists.
    */
   public String getExpressionKey(String aTopLevelClassName, String aTargetProperty, String aPageContextPath)
   {
      if (aTopLevelClassName == null)
      {
         throw new InvalidParameterException("aTopLevelClassName",
            "InfEngUtils", "getExpressionKey", "must have a value");
      }
      if (aTargetProperty == null)
      {
         throw new InvalidParameterException("aTargetProperty",
            "InfEngUtils", "getExpressionKey", "must have a value");
      }

      // Both forms name the same property, e.g. "Total" becomes ".Total".
      if (!aTargetProperty.startsWith("."))
      {
         aTargetProperty = "." + aTargetProperty;
      }

      // An empty context path is passed on unchanged, without a leading dot.
      if (aPageContextPath != null && aPageContextPath.length() > 0 &&
          !aPageContextPath.startsWith("."))
      {
         aPageContextPath = "." + aPageContextPath;
      }

      IPRThread prtiCurrent = (IPRThread) ThreadContainer.get();
      // With no current thread there is no context to resolve the key, so the answer is null
      // rather than an exception.
      if (prtiCurrent == null)
      { return null; }

      return PREngineProvider.getExec().getDescribeUtils().getExpressionKey(prtiCurrent, aTopLevelClassName, aTargetProperty, aPageContextPath);
   }

   /**
    *  Return the list of properties from all declare expressions found within aTopLevelClassName,
    *  including chased expression networks found in embedded pages and in other classes.
    *
    *  @param aResultPage
    *           Page where the property details will be returned.  Required
    *  @param  aTopLevelClassName
    *           Class of the top-level page for which chased expression networks will be searched.  Required
    *
    */
   public void getTrackablePropertiesForExpressions( ClipboardPage aResultPage, String aTopLevelClassName)
   {
      getPropertiesForExpressions( aResultPage, aTopLevelClassName, true);
   }

   /**
    *  Return the list of properties from all declare expressions found within aTopLevelClassName,
    *  including chased expression networks found in embedded pages and in other classes.
    *
    *  @param aResultPage
    *           Page where the property details will be returned.  Required
    *  @param  aTopLevelClassName
    *           Class of the top-level page for which chased expression networks will be searched.  Required
    *
    */
   public void getTargetPropertiesForExpressions( ClipboardPage aResultPage, String aTopLevelClassName)
   {
      getPropertiesForExpressions( aResultPage, aTopLevelClassName, false);
   }

   /**
    *  Return the list of last properties from all declare expressions found within aClassName,
    *  or the list of initiator properties from all declare expressions found within
    *  aClassName, depending on the value of aIsForward.
    *
    *  @param aResultPage
    *           Page where the results will be returned.  Required
    *  @param  aClassName
    *           Class of the top-level page for which chained expression networks will be searched.  Required
    *  @param  aIsForward
    *           True to list properties no rule computes, false to list properties no rule uses.
    *  @param  aNoAncestors
    *           Not used.
    *
    */
   public void getTerminalExpressionProperties(ClipboardPage aResultPage, String aClassName,
          boolean aIsForward, boolean aNoAncestors)
   {
      if (aResultPage == null)
      {
         throw new InvalidParameterException("aResultPage",
            "InfEngUtils", "getTerminalExpressionProperties", "cannot be null");
      }
      // The result page is reset to an empty list before any check, so the disabled branch also
      // returns a fresh page.
      aResultPage.replace(mThread.createPage("Code-Pega-List", ""));

      if (!mManager.getInferenceEngine().isActive(mThread))
      {
         if (oLog.isInfoEnabled())
         {
            oLog.info("getTerminalExpressionProperties(): Declarative processing disabled for" +
               " requestor " + mThread.getRequestor().getDiagID());
         }
         aResultPage.addMessage("InvalidParameter\t" +
            "Unable to check networks; declarative processing disabled on server\t" +
            aClassName + "\tgetTerminalExpressionProperties()");
         return;
      }
      Set messageSet = new HashSet();
      Map networkMapRandom = null;
      // at this point in processing, aClassName is actually aTopLevelClassName
      networkMapRandom = PREngineProvider.getExec().getDescribeUtils().getExpressionNetworksByClass(aClassName, mThread);

      // The network for aClassName is moved to the front of this insertion-ordered map. Its
      // properties are therefore visited first and win the duplicate-key check below.
      LinkedHashMap networkMap = new LinkedHashMap();
      LegacyNetwork odn = (LegacyNetwork) networkMapRandom.get(aClassName);
      if (odn != null)
      {
         networkMapRandom.remove(aClassName);
         networkMap.put(aClassName, odn);
      }
      Iterator iter = networkMapRandom.keySet().iterator();
      while (iter.hasNext())
      {
         String key = (String) iter.next();
         LegacyNetwork value = (LegacyNetwork) networkMapRandom.get(key);
         networkMap.put(key, value);
      }
      // key: class name
      // value: list of property keys in that class
      ListMap classGroupMap = new ListMap();
      Set propertyKeys = new HashSet();
      Iterator networkKeyIter = networkMap.keySet().iterator();
      while (networkKeyIter.hasNext())
      {
         String topLevelClass = (String) networkKeyIter.next();
         LegacyNetwork dn = (LegacyNetwork) networkMap.get(topLevelClass);
         Map varMap = dn.getVariableDesignations();
         if (varMap != null)
         {
            Iterator varIter = varMap.keySet().iterator();
            while (varIter.hasNext())
            {
               String key = (String) varIter.next();
               IVariableDesignation vd = (IVariableDesignation) varMap.get(key);
               //
               // If Initiator, no rulesThatCompute, if Terminal no rulesThatUse
               //
               ListOfObject rulesList = null;
               // Forward mode keeps properties that no rule computes (initiators); backward mode
               // keeps properties that no rule uses (terminals).
               if (aIsForward)
               {
                  rulesList = vd.getRulesThatCompute();
               }
               else
               {
                  rulesList = vd.getRulesThatUse();
               }
               // A property with any rule in the chosen list is not terminal and is skipped.
               if (rulesList.size() > 0)
               {
                  continue;
               }
               String propKey = vd.getPropertyKey();
               if (propKey != null)
               {
                  String className = "";
                  ClipboardPage propPage = mThread.createPage("Rule-Obj-Property", "");
                  propPage.putString("pyPropertyName", vd.getPropertyName());
                  propPage.putString("pzInsKey", propKey);
                  if (vd.getPropertyKey() == null)
                  {
                     propPage.addMessage("UnknownProperty\t" + vd.getClassName() + "." + vd.getPropertyName());
                  }
                  else
                  {
                     // When a property definition is found, its class and label take priority.
                     // Otherwise the class recorded in the designation is used.
                     ClipboardPage ropPage = EngineDictionary.getStaticCaller().getPropertyDefinition(propKey);
                     if (ropPage != null)
                     {
                        className = ropPage.getString("pyClassName");
                        propPage.putString("pyClassName", className);
                        propPage.putString("pyLabel", ropPage.getString("pyLabel"));
                     }
                     else
                     {
                        className = vd.getClassName();
                        propPage.putString("pyClassName", className);
                     }
                  }
                  // A property key seen under an earlier network is skipped, so each property
                  // appears once across all classes.
                  if (propertyKeys.contains(vd.getPropertyKey()))
                  {
                     continue;
                  }
                  else
                  {
                     propertyKeys.add(vd.getPropertyKey());
                     // Results are bucketed by the designation's class, which may differ from the
                     // pyClassName written on the page.
                     classGroupMap.putIntoBucket(vd.getClassName(), propKey, propPage);
                  }
               }
            }
         }
      }

      Iterator classKeyIter = classGroupMap.keySet().iterator();
      ClipboardProperty results = aResultPage.getProperty("pxResults");
      while (classKeyIter.hasNext())
      {
         String className = (String) classKeyIter.next();
         ClipboardPage classPage = mThread.createPage("Rule-Obj-Class", "");
         classPage.putString("pyClassName", className);
         ClipboardProperty propertiesListProp = classPage.getProperty("pyPropertiesList");
         List propertiesList = classGroupMap.getBucket(className);
         Iterator propertyIter = propertiesList.iterator();
         while (propertyIter.hasNext())
         {
            propertiesListProp.add(propertyIter.next());
         }
         results.add(classPage);
      }
      // The count is the number of class pages, not the number of properties.
      aResultPage.getProperty("pxResultCount").setValue(results.size());
      Iterator messageIter = messageSet.iterator();
      while (messageIter.hasNext())
      {
         String message = (String) messageIter.next();
         aResultPage.addMessage(message);
      }

   }

   public ClipboardPage getTrackingInfoForTargetProperty(String aTopLevelClassName, String aPropertyClass,
           String aPropertyName)
   {
      if( ( aTopLevelClassName == null ) || ( aTopLevelClassName.length() == 0 ) )
      {
         throw new InvalidParameterException("aTopLevelClassName",
            "InfEngUtils", "getTrackableProperties", "class name cannot be null");
      }
      return PREngineProvider.getExec().getDescribeUtils().getTrackingInfoForTargetProperty(mThread, aTopLevelClassName, aPropertyClass, aPropertyName);
   }

   /**
    * Describe the declarative networks for a property into aTracePage, using the page
    * named by the "pageContextName" parameter as context when it exists.
    * @param aTracePage
    * @param aClassName
    * @param aPropertyName
    * @param aForward
    */
   public void describeDeclarativeNetworks(ClipboardPage aTracePage, String aClassName,
           String aPropertyName, boolean aForward)
   {
      // get context page
      String contextPageName = null;
      PegaAPI pegaAPI = (PegaAPI) mThread.getPublicAPI();
      if (pegaAPI.getParameterPage() != null)
      {
         contextPageName = pegaAPI.getParamValue("pageContextName");
      }

      PRStackFrame stackFrame = null;
      // The context page is pushed only if it exists; otherwise the description runs in the
      // current frame.
      if (contextPageName != null && mThread.pageExists(contextPageName))
      {
         stackFrame = pegaAPI.pushStackFrame(null, mThread.getPage(contextPageName), true, false,
            PRStackFrame.Type.DEFAULT, "Describe Declarative Networks");
      }

      try
      {
         // A fresh set is passed on every public call, so collected messages never carry over
         // between calls.
         describeDeclarativeNetworks(new HashSet(), aTracePage, aClassName, aPropertyName, aForward);
      }
      finally
      {
         if (stackFrame != null)
         {
            // The pop is in finally so an exception during the description cannot leave the pushed
            // frame on the stack.
            pegaAPI.popStackFrame(stackFrame, false);
         }
      }
   }

   /**
    * Describe the declarative networks for a property into aTracePage.
    * @param aMessageSet
    * @param aTracePage
    * @param aClassName
    * @param aPropertyName
    * @param aForward
    */
   private void describeDeclarativeNetworks(Set aMessageSet, ClipboardPage aTracePage,
           String aClassName, String aPropertyName, boolean aForward)
   {
      if (aTracePage == null)
      {
         throw new InvalidParameterException("aTracePage",
            "InfEngUtils", "describeDeclarativeNetworks", "cannot be null");
      }

      IPRThread thread = mThread;
      boolean oldJavaPage = thread.getJavaPageObjectGenerationEnabled();
      // Java page object generation is switched off for the duration of the description and always
      // restored to its previous value in finally.
      thread.setJavaPageObjectGenerationEnabled(false);

      try
      {
         // The trace page is replaced before the active check, so the disabled-processing message
         // lands on a fresh page.
         aTracePage.replace(mThread.createPage("Code-Pega-DeclarativeNetwork", ""));

         if (!mManager.getInferenceEngine().isActive(mThread))
         {
            if (oLog.isInfoEnabled())
            {
               oLog.info("describeDeclarativeNetwork(): Declarative processing disabled for" +
                  " requestor " + mThread.getRequestor().getDiagID());
            }
            aTracePage.addMessage("InvalidParameter\t" +
               "Unable to trace; declarative processing disabled on server\t" + aClassName
               + "." + aPropertyName + "\tdescribeDeclarativeNetwork()");
            return;
         }

         PREngineProvider.getExec().getDescribeUtils().describeDeclarativeNetworks(mThread, aMessageSet, aTracePage, aClassName, aPropertyName, aForward);
      }
      finally
      {
         thread.setJavaPageObjectGenerationEnabled(oldJavaPage);
      }

   }

   /**
    *  Return information from the declare networks found within aClassName.
    *
    *  @param  aClassName
    *           Class of the top-level page for which networks will be searched.  Required
    *  @param  aStartReference
    *           Reference of the property for which tracing will start
    *
    */
   public void describeDeclarativeNetwork(ClipboardPage aTracePage,
      String aClassName, String aStartReference, boolean aForward)
   {
      if (aTracePage == null)
      {
         // A null trace page gets a new page here, but that page is not returned, so the result is
         // visible only through a caller-supplied page.
         aTracePage = mThread.createPage("Code-Pega-DeclarativeNetwork", "");
      }
      else
      {
         // An existing page is merged with a fresh network page rather than replaced, so its other
         // properties survive.
         aTracePage.putAll
            (mThread.createPage("Code-Pega-DeclarativeNetwork", ""),
               (byte) 1);
      }

      if (!mManager.getInferenceEngine().isActive(mThread))
      {
         if (oLog.isInfoEnabled())
         {
            oLog.info("describeDeclarativeNetwork(): Declarative processing disabled for" +
               " requestor " + mThread.getRequestor().getDiagID());
         }
         aTracePage.addMessage("InvalidParameter\t" +
            "Unable to trace; declarative processing disabled on server\t" +
            aStartReference + "\tdescribeDeclarativeNetwork()");
         return;
      }

      PREngineProvider.getExec().getDescribeUtils().describeDeclarativeNetworks_Deprecated(mThread, aTracePage, aClassName, aStartReference, aForward);
   }

   private void getPropertiesForExpressions( ClipboardPage aResultPage,
                                String aTopLevelClassName,
                                boolean aTrackable )
   {
      if( aResultPage == null )
      {
         throw new InvalidParameterException("aResultPage",
            "InfEngUtils", "getTrackableProperties", "page cannot be null");
      }

      // The result page is reset before the class name is validated, so an invalid class name
      // still leaves an empty list behind.
      aResultPage.replace(mThread.createPage("Code-Pega-List", ""));

      if( ( aTopLevelClassName == null ) || ( aTopLevelClassName.length() == 0 ) )
      {
         throw new InvalidParameterException("aTopLevelClassName",
            "InfEngUtils", "getTrackableProperties", "class name cannot be null");
      }
      PREngineProvider.getExec().getDescribeUtils().getPropertiesForExpressions(mThread, aResultPage, aTopLevelClassName, aTrackable);
   }

   /*
    * Normalize the property reference aFullExpression by dropping the text of its
    * parameters, then look up the instance key of the matching expression target
    * in aExpressionContextClass.  aTargetPropRuleClass is not used.
    */
   public String checkTarget(String aTargetPropRuleClass,
                             String aExpressionContextClass,
                             String aFullExpression)
   {
      // If the last character of the full expression is a closing parenthesis,
      // no target is looked up.
      if (aFullExpression.charAt(aFullExpression.length() - 1) == ')')
      {
         return null;
      }
      
      // Each copied chunk is no longer than the whole reference, so a buffer of the full length
      // always suffices.
      StringBuilder sbNormalizedReference = StringBuilderFactory.acquire(aFullExpression
         .length());
      char cXferBuffer[] = CharArrayFactory.acquire(aFullExpression.length());
      int nStartIndex = 0; 
      int nLastPos, nEndIndex;

      nLastPos = nEndIndex = nStartIndex;
  
		// Loop through entire naked property reference, copying non-params and each '(',
		// but skipping the param text up to the closing ')'. The normalized form lets
		// references that differ only in their parameters match the same target.
		while ((nStartIndex = aFullExpression.indexOf('(', nLastPos)) != -1)
		{
			// Get the previous chars, then the param marker.
			nEndIndex = nStartIndex;
			// The copy runs through the '(' itself. nLastPos then moves to the matching ')', so
			// the parameter text is dropped and the ')' is copied with the next chunk. For
			// example, ".A(1).B(x2).C" becomes ".A().B().C".
			aFullExpression.getChars(nLastPos, nEndIndex + 1, cXferBuffer, 0);
			sbNormalizedReference.append(cXferBuffer, 0, nEndIndex + 1 - nLastPos);
			nLastPos = aFullExpression.indexOf(')', nStartIndex + 1);
		}
		
		// Get the remaining chars.
		aFullExpression.getChars(nLastPos, aFullExpression.length(), cXferBuffer, 0);
		sbNormalizedReference.append(cXferBuffer, 0, aFullExpression.length() - nLastPos);

		// Release the buffer, it's not needed any more.
		CharArrayFactory.release(cXferBuffer);

		// The pooled builder is handed back to the factory as it is converted to a string.
		return PREngineProvider.getExec().getDescribeUtils().getMatchingTargetInsKey(
      mThread,
      aExpressionContextClass,
      StringBuilderFactory.exchangeForString(sbNormalizedReference));
   }

   public String isTarget(ClipboardPage aInstancePage,
                          String aRuleClass,
                          String aClassName,
                          String aPropertyPath)
   {
      // The instance page is not used; this is the same lookup as checkTarget.
      return checkTarget(aRuleClass, aClassName, aPropertyPath);
   }

   public boolean validateRuleDeclareExpression(ClipboardPage rulePage,PublicAPI stackPtr)
   {
      PegaAPI pega = (PegaAPI) stackPtr;
      pega.checkJavaGeneration();
      return true;
   }


   public boolean requiresChangeTracking(String className)
   {
      // Both active and enabled are required; otherwise no class needs change tracking.
      if(mManager.getInferenceEngine().isActive(mThread) &&
         mManager.getInferenceEngine().isEnabled(mThread))
      {
         return mManager.getInferenceEngine().containsClass(className, mThread);
      }
      else
      {
         if (oLog.isInfoEnabled())
         {
            oLog.info("requiresChangeTracking(): Declarative processing disabled for" +
               " requestor " + mThread.getRequestor().getDiagID());
         }
         return false;
      }
   }

   public void forwardChain(Collection changeSet, PublicAPI tools)
   {
      if( mManager.getInferenceEngine().isActive(mThread) && mManager.getInferenceEngine().isEnabled(mThread))
      {
         try
         {
            // The empty check is inside the try, so the epilog runs even when there is nothing to
            // chain.
            if ((changeSet == null) || (changeSet.size() == 0))
            {
               return;
            }

            if(DeclarativeCommonImpl.getInstance().isRunningCorrectedVariableChangeHandling())
            {
               mManager.getInferenceEngine().forwardChain(changeSet, tools);
            }
            else
            {
               // The prolog must run before the network passes. Expressions (1) are evaluated
               // before constraints (2), and constraints before on-change (4), so later passes see
               // computed values.
               mManager.getInferenceEngine().evaluationProlog(changeSet);

               // 1: expressions, 2: constraints, 4: on-change
               mManager.getInferenceEngine().evaluateDeclarativeNetworks(1, changeSet, tools);
               mManager.getInferenceEngine().evaluateDeclarativeNetworks(2, changeSet, tools);
               mManager.getInferenceEngine().evaluateDeclarativeNetworks(4, changeSet, tools);
            }
         }
         finally
         {
            // The epilog runs in finally, so cleanup happens even if a network pass throws.
            mManager.getInferenceEngine().evaluationEpilog(changeSet,1);
         }
      }
      else
      {
         if (oLog.isInfoEnabled())
         {
            oLog.info("forwardChain(): Declarative processing disabled for" +
               " requestor " + mThread.getRequestor().getDiagID());
         }
      }
   }

   @Override
   public void forwardChain(PublicAPI tools)
   {
      Map mapThreadEntries =
         ((IPRThread)tools.getThread()).getStepChangeList();

      if(mapThreadEntries.isEmpty() == false)
      {
         // The pending changes are copied and the live list is emptied while chaining runs.
         // Changes made during chaining therefore collect separately instead of being reprocessed
         // in this pass.
         Map mapProcessThis = new HashMap(mapThreadEntries);
         mapThreadEntries.clear();
         try
         {
            forwardChain(mapProcessThis.values(), tools);
         }
         finally
         {
            // The original entries are merged back afterward. Where a key was changed again during
            // chaining, the original entry overwrites the newer one.
            mapThreadEntries.putAll(mapProcessThis);
         }
      }
   }

   public String getPrintableRuleType(int aRuleType)
   {
      return InfEngUtilsImpl.getRuleType(aRuleType);
   }

   static final String getRuleType(int aRuleType)
   {
      // Codes 1, 2 and 4 match the network pass numbers used in forwardChain. Any other code,
      // including 6, prints as "Unknown".
      switch( aRuleType )
      {
         case 2: return "Declare Constraint";
         case 1: return "Declare Expression";
         case 3: return "Declare Index";
         case 4: return "Declare OnChange";
         case 5: return "Declare Trigger";
         case 7: return "Property";
         default:
            return "Unknown";
      }
   }

   /**
    * Sets a boolean property value and then removes the property from the
    * thread's step change list, so the change is not picked up for tracking.
    * @param aPage page on which to set the value
    * @param aReference reference to the target property
    * @param aValue a boolean value
    * @return true if a change has been made; false otherwise
    */
   public boolean setBooleanNoTrack(ClipboardPage aPage, String aReference, boolean aValue)
   {
      ClipboardProperty p = aPage.getProperty(aReference);
      boolean result = p.setValue(aValue);
      Map m = mThread.getStepChangeListForUpdate();
      // The change was recorded by setValue; removing it right away keeps it out of forward
      // chaining and tracking. The return value still reports whether a change occurred.
      m.remove(p);
      return result;
   }

   /**
    * @param aTopLevelPage The top level page for which to retrieve
    *   the expression metadata
    *
    * @return A map of a top level page's entry handle to it's dependent
    * entry handles.
    */
   public Map getExpressionMetadata(ClipboardPage aTopLevelPage)
   {
      PublicAPI tools = mThread.getPublicAPI();
      // A thread with no execution context yields an empty map, not an exception. This check comes
      // before the null-page check.
      if (tools == null)
      {
         oLog.error(mThread.getRequestor().getDiagID()
            + ": No Executable context found in thread " + mThread.getName());
         return Collections.emptyMap();
      }

      if (aTopLevelPage == null)
      {
         throw new InvalidParameterException("aTopLevelPage is null", "InfEngUtils",
            "getExpressionMetaData", "cannot be null");
      }

      // Metadata is looked up by the class of the top-level page, but handles are prefixed with
      // the name of the page passed in.
      Map map = prependPageNameToHandles(aTopLevelPage.getName(), mManager.getExpressionMetadataForClass(
         aTopLevelPage.getTopLevelPage().getClassName(), tools));

      return map;
   }

   private Map prependPageNameToHandles(String aPageName, Map<String, List<String>> aToMap)
   {
      Map inputToOutputsMap = new HashMap();
      for (Map.Entry<String, List<String>> entry : aToMap.entrySet())
      {
         String input = DeclarativeCommonImpl.getInstance().prependPageNameToEntryHandle(aPageName, entry.getKey());
         // Each dependent list is turned into an array of the same length, with every handle
         // prefixed.
         String[] outputs = new String[entry.getValue().size()];
         int i = 0;
         for (String output : entry.getValue())
         {
            outputs[i++] = DeclarativeCommonImpl.getInstance().prependPageNameToEntryHandle(aPageName, output);
         }
         inputToOutputsMap.put(input, outputs);
      }
      return inputToOutputsMap;
   }

   /**
    * Convert a reference on a certain page to its entry handle.
    * @param aBasePage top level page
    * @param aReference full/short property path
    */
   public String path2EntryHandle(ClipboardPage aBasePage, String aReference)
   {
      return DeclarativeCommonImpl.getInstance().path2EntryHandle(aBasePage, aReference, mThread.getDictionary());
   }

   public void addConstraintMessageWithKey(ClipboardProperty aProperty,
                                           String            aSourceId,
                                           String            aMessage,
                                           String            aFieldName,
                                           String            aPzInsKey)
   {
      if ((aProperty != null) && (aMessage != null))
      {
         ClipboardPropertyAPI impl = (ClipboardPropertyAPI) aProperty;
         impl.addMessageWithKey( aSourceId, aMessage, aFieldName, aPzInsKey);
         // Adding a constraint message to a property also marks it invalid.
         impl.setAsInvalid();
      }
   }

   public void addConstraintMessageWithKey(ClipboardPage  aPage,
                                           String           aSourceId,
                                           String           aMessage,
                                           String           aFieldName,
                                           String           aPzInsKey)
   {
      if ((aPage != null) && (aMessage != null))
      {
         ClipboardPageAPI page = (ClipboardPageAPI) aPage;
         page.addLocalizedMessageWithKey( aSourceId, aMessage, aFieldName, aPzInsKey );
      }
   }

   public void addConstraintMessage(ClipboardProperty aProperty,
                                    String            aSourceId,
                                    String            aMessage,
                                    String            aFieldName)
   {
      if ((aProperty != null) && (aMessage != null))
      {
         ClipboardPropertyAPI impl = (ClipboardPropertyAPI) aProperty;
         impl.addMessage( aSourceId, aMessage, aFieldName);
         impl.setAsInvalid();
      }
   }

   public void removeConstraintMessage(ClipboardProperty aProperty,
                                       String              aSourceId,
                                       String              aMessage,
                                       String              aFieldName)
   {
      if (aProperty != null)
      {
         ClipboardPropertyAPI impl = (ClipboardPropertyAPI) aProperty;
         impl.clearMessage( aSourceId);
         // The property becomes valid again only when no message from any source remains.
         if( aProperty.getMessageCount() == 0)
         {
            impl.setAsValid();
         }
      }
   }

   public void removeConstraintMessageForOtherCircumstances(ClipboardProperty aProperty,
           String aSourceIdMustStart,
           String[] aSourceIdDoesntStart,
           String aMessage,
           String aFieldName)
   {
      if (aProperty != null)
      {
         ClipboardPropertyAPI impl = (ClipboardPropertyAPI) aProperty;
         impl.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
         if (aProperty.getMessageCount() == 0)
         {
            impl.setAsValid();
         }
      }
   }

   public void removeConstraintMessageForOtherCircumstances(ClipboardPage aPage,
           String aSourceIdMustStart,
           String[] aSourceIdDoesntStart,
           String aMsgDescr,
           String aFieldName)
   {
      if (aPage != null)
      {
         ClipboardPageAPI page = (ClipboardPageAPI) aPage;
         // Page-level clearing never changes validity.
         page.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
      }
   }

   public void addConstraintMessage(ClipboardPage  aPage,
                                    String           aSourceId,
                                    String           aMessage,
                                    String           aFieldName)
   {
      if ((aPage != null) && (aMessage != null))
      {
         ClipboardPageAPI page = (ClipboardPageAPI) aPage;
         page.addMessage( aSourceId, aMessage, aFieldName, null);
      }
   }

   public void removeConstraintMessage(ClipboardPage aPage,
                                       String        aSourceId,
                                       String        aMessage,
                                       String        aFieldName)
   {
      if ((aPage != null) && (aSourceId != null))
      {
         ClipboardPageAPI page = (ClipboardPageAPI) aPage;
         page.clearMessage( aSourceId);
      }
   }

   public void startTrackingOutput()
   {
      mTrackOutput = true;
      // Each start discards changes collected by an earlier unfinished tracking run.
      mOutputChanges = new HashStringMap();
   }

   public StringMap finishTrackingOutput()
   {
      // Without an active start, null is returned rather than an empty map.
      if( (!mTrackOutput) || (mOutputChanges == null) )
         return null;

      mTrackOutput = false;
      // The caller gets a copy, and tracking is switched off before returning.
      StringMap resultMap = new HashStringMap();
      resultMap.putAll( mOutputChanges);
      mOutputChanges.clear();
      mOutputChanges = null;
      return resultMap;
   }

   /**
    * Must only be called while tracking; mOutputChanges is null otherwise. A repeated handle keeps
    * its last value.
    */
   void addOutputChange( String aEntryHandle, String aNewValue)
   {
      mOutputChanges.put( aEntryHandle, aNewValue);
   }

   boolean isTrackingOutput()
   {
      return mTrackOutput;
   }

   /**
    * @param aProperty The property from which to read the (raw) value.
    * @return The property's value.
    */
   public String getTargetPropertyValue(ClipboardProperty aProperty)
   {
      ClipboardPropertyAPI cp = (ClipboardPropertyAPI) aProperty;
      return cp.getRawStringValue();
   }

   public boolean isEvaluatingCollectionExpression()
   {
      return mIsEvaluatingCollectionExpression;
   }

   public void setCurrentTargetProperty(ClipboardProperty aProperty)
   {
      DeclarativeContextImpl context = (DeclarativeContextImpl)mThread.getDeclarativeContext();
      if (context != null)
      {
         ClipboardPageAPI currentPage = (ClipboardPageAPI)context.currentContext();
         if (currentPage != null)
         {
            // An empty reference is written when aProperty is null. The flags keep this
            // bookkeeping write from being marked dirty, streamed, or given provenance.
            currentPage.putStringOverride("pzCurrentTargetProperty", (aProperty != null ? aProperty.getReference() : ""),
               false/*setDirty*/, false/*stream*/, false/*setProvenance*/, true/*aSkipDirtyMarkStreamLogic*/, true /*aNormalizeHistory*/);
         }
      }
   }


   public String getCurrentTargetPropertyReference()
   {
      DeclarativeContextImpl context = (DeclarativeContextImpl)mThread.getDeclarativeContext();
      if (context != null)
      {
         ClipboardPage currentPage = context.currentContext();
         if (currentPage != null)
         {
            return currentPage.getString("pzCurrentTargetProperty");
         }
      }
      return null;
   }

   /**
    * Reads the value of aExpressionTarget while collection expression evaluation
    * is flagged, and reports whether a collection expression was identified.
    * The previous flag values are restored afterwards.
    */
   @Override
   public boolean runCollectionExpression( ClipboardProperty aExpressionTarget)
   {
      // Both flags are saved and restored in finally, so nested or failing evaluations leave the
      // caller's flags as they were.
      boolean bOriginalEvalValue = mIsEvaluatingCollectionExpression;
      boolean bOriginalFoundValue = mFoundExpressionForInvocation;

      try
      {
         mIsEvaluatingCollectionExpression = true;
         mFoundExpressionForInvocation = false;
         // The value is read only for its side effect. Reading may trigger auto-chaining, which
         // calls noteCollectionExpressionWasIdentified when a collection expression is found.
         aExpressionTarget.getStringValue();
         return mFoundExpressionForInvocation;
      }
      finally
      {
         mFoundExpressionForInvocation = bOriginalFoundValue;
         mIsEvaluatingCollectionExpression = bOriginalEvalValue;
      }
   }

   public void noteCollectionExpressionWasIdentified()
   {
      mFoundExpressionForInvocation = true;
   }


   /**
    * <p>This method examines a collection property to determine if there is
    * a collection expression that provides values for that property.  If it
    * finds one then the method returns the handle of that collection expression.</p>
    *
    * <p>Finding a collection expression does not actually cause that expression
    * to run.</p>
    *
    * <p>The method will work where the collection property lives in an embedded
    * page.</p>
    *
    * <p>If there is no running thread or no matching collection expression,
    * then the method will simply return null.</p>
    *
    * @return a collection expression key or null
    */
   public String getCollectionExpressionKey(ClipboardProperty aProperty)
   {
      if( aProperty == null)  { return null; }

      IPRThread prtiCurrent = (IPRThread) ThreadContainer.get();
      if (prtiCurrent == null)  { return null; }

      ClipboardPage cpParentPage = aProperty.getParentPage();
      if (cpParentPage == null)  { return null;  }

      // For a list element, candidates are looked up by the name of its owning list property
      // rather than the element's own name.
      List lstCandidates =
         PREngineProvider.getExec().getProcessingSupport().getAutoChainCandidates(prtiCurrent, cpParentPage.getClassName(),
            aProperty.isListElement() ? aProperty.getParentProperty().getName() : aProperty.getName());

      for (int i = 0; i < lstCandidates.size(); i++)
      {
         AtomicChangeReference acrEntry = (AtomicChangeReference) lstCandidates.get(i);

         // Only candidates with invocation mode 'c' count. The first matching candidate in list
         // order is returned, and nothing is run.
         if (acrEntry.getBackwardChainingInvocationMode() == 'c' &&
             DeclarativeSupport.isAutoChainMatch(mThread, ((ClipboardPropertyAPI)aProperty).getTopLevelPage("Code-"), aProperty, acrEntry))
         {
            return (((BaseRuleImpl) acrEntry.getRule()).getHandle());
         }
      }

      return null;
   }

   /**
    *  The change parameters are given as '&'-separated name=value tokens.
    */
   public void noteClassChange(String aParameterName)
   {
      noteClassChange(aParameterName, true);
   }

   /**
    * Parses the '&'-separated change parameters in aParameterName and notes
    * the corresponding declarative change with the cache manager.
    */
   public void noteClassChange( String aParameterName, String tenantId, boolean fromPulse)
   {
      String changeProperty = null;
      String changeType     = null;
      String ruleKey        = null;
      boolean isDelete      = false;
      String changeClass    = null;
      String ruleObjClass   = null;
      String changePurpose  = null;

      StringTokenizer stk = new StringTokenizer(aParameterName, "&");
      while( stk.hasMoreTokens() )
      {
         String aToken = stk.nextToken();
         // Tokens of three characters or fewer are ignored.
         if( aToken.length() > 3 )
         {
            if( aToken.startsWith("pxChangeProperty=") )
            {
               changeProperty =
                  aToken.substring("pxChangeProperty=".length());
            }
            else if( aToken.startsWith("pxChangeType=") )
            {
               changeType = aToken.substring("pxChangeType=".length());
            }
            else if( aToken.startsWith("pxRuleKey") )
            {
               ruleKey = aToken.substring("pxRuleKey=".length());
            }
            else if( aToken.startsWith("isDelete") )
            {
               isDelete = true;
            }
            else if( aToken.startsWith("pxChangeObjClass") )
            {
               changeClass = aToken.substring("pxChangeObjClass=".length());
            }
            else if( aToken.startsWith("pxRuleObjClass") )
            {
               ruleObjClass = aToken.substring("pxRuleObjClass=".length());
            }
            else if( aToken.startsWith("pxChangePurpose") )
            {
               changePurpose = aToken.substring("pxChangePurpose=".length());
            }
         }
      }

      // A delete takes priority over every other parameter and uses only the rule key.
      if( isDelete )
      {
         PREngineProvider.getExec().getDeclarativeCacheManager().noteChangeDelete(mThread, ruleKey);
      }
      else
      {
         if( changeType == null ) // no change type: treat as a class change
         {
            // The whole parameter string is forwarded as part of the class change key.
            mManager.notePulseChange(mThread, "Rule-Obj-Class", null, "RULE-OBJ-CLASS " + aParameterName, tenantId);
            return;
         }

         if( changeType != null )
         {
            if( ( changeProperty != null ) && ( changeProperty.length() > 0 ) )
            {
               // note the change for ABA-only processing unless the pure VTable is in use
               StringMap keys = new HashStringMap(4);
               keys.putString("pxChangeProperty", changeProperty);
               keys.putString("pxObjClass", "System-Declare-Changes");
               keys.putString("pxChangeType", changeType);
               // The key is the change property, the class name and the change type joined by
               // single spaces.
               String insKey = new StringBuilder(changeProperty).
                  append(" ").append("System-Declare-Changes").
                  append(" ").append(changeType).toString();
               keys.putString("pxRuleKey", insKey);
               // ABA-only noting is skipped when the pure VTable is in use.
               if( ! PREngineProvider.getGen().usePureVTable() )
               {
                  PREngineProvider.getGen().noteChangeABAOnly(mThread.getDatabase(), null, null, keys, false, fromPulse);
               }
            }

            // This runs whenever a change type exists, even with no change property.
            mManager.noteDecChgChange(mThread, changeProperty, changeType, ruleKey,
               ruleObjClass, changeClass, changePurpose, isDelete, tenantId);
         }
      }
   }

   public void noteClassChange(String aParameterName, boolean fromPulse)
   {
      // A null tenant id is passed through unchanged.
      noteClassChange(aParameterName, null, fromPulse);
   }

   /**
    * Checks a Declare Constraints, Declare Expressions or Declare OnChange rule
    * with no Circumstance(s) for similarity conflicts.
    * @param aTools the tools that are responsible for this request
    * @param aRule the Declare Rule to be examined
    * @return true if similarity conflicts were found, and were not
    * tolerated.
    */
   public boolean findAndRecordCircumstanceSimilarityConflicts(PegaAPI aTools, ClipboardPage aRule)
   {
      //
      //  Circumstance similarity conflicts arise only in connection
      // with circumstance qualifiers, so they only need to be checked
      // for rules lacking circumstance qualifiers.
      //
      if(RuleDeclareUtil.hasCircumstance(aRule))
      {
         return false;
      }

      String className = aRule.getClassName();
      if("Rule-Declare-Constraints".equals(className))
      {
         return RuleDeclareConstraintsAssembler.findAndRecordSimilarityConflicts(null, aTools, aRule);
      }
      else if("Rule-Declare-Expressions".equals(className))
      {
         return RuleDeclareExpressionsAssembler.findAndRecordSimilarityConflicts(null, aTools, aRule);
      }
      else if("Rule-Declare-OnChange".equals(className))
      {
         return RuleDeclareOnChangeAssembler.findAndRecordSimilarityConflicts(null, aTools, aRule);
      }
      // Rule classes other than these three report no conflict.
      return false;
   }

   public void disableCollectionExpressionFlag()
   {
      // Clears only the evaluation flag; the found flag keeps its value.
      mIsEvaluatingCollectionExpression = false;
   }

   public boolean isCollectionExpressionIdentified()
   {
      return mFoundExpressionForInvocation;
   }

   /**
    * Get the DeclarativeMetadataUtil
    * @return DeclarativeMetadataUtil
    */
   public DeclarativeMetadataUtil getDeclarativeMetadataUtil()
   {
     return PREngineProvider.getExec().getDeclarativeMetadataUtil();
   }
   

  
   /**
    * Get the declare trigger state manager
    * @return DeclareTriggerStateManager
    */
   public DeclareTriggerStateManager getDeclareTriggerStateManager()
   {
     return PREngineProvider.getExec().getDeclareTriggerStateManager();
   }



}
