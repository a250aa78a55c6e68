/*
 * Acts as the per-thread entry point to the declarative inference engine that the cache manager
 * holds. It turns automatic backward chaining off and on for the thread, passes changed properties
 * to forward chaining, and hands network descriptions and expression-key lookups to the engine's
 * describe utilities, which write their results onto clipboard pages. It also pushes "first match
 * in parents" values up or down the page tree, keeps constraint messages and validity flags on
 * properties and pages, and parses class-change parameter strings into cache-manager
 * notifications. Per-instance state covers output tracking, where startTrackingOutput must run
 * before addOutputChange, and the collection-expression flags that runCollectionExpression sets
 * and then restores around one evaluation.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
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

public class InfEngUtilsImpl extends EagerDeclarativeCacheManagerMember implements InfEngUtilsAPI
{
	/**
	 * Registers this class's revision identifier with the module version registry when the class
	 * is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: InfEngUtilsImpl.java 203696 2016-07-15 09:03:40Z jsmith $");

	private static final LogHelper oLog = new LogHelper(InfEngUtilsImpl.class);
	/**
	 * A named log channel, separate from oLog. forwardChain checks its debug level to decide
	 * whether to log the disabled-engine stack trace.
	 */
	private static final LogHelper oLogRules = new LogHelper("MonitorDeclaratives.Rules");

	/**
	 * Read once by the static initializer below from the Compatibility/UseNewTargetSearch setting,
	 * which defaults to true. A later change to that setting has no effect on this field unless
	 * something assigns it again.
	 */
	static boolean gUseNewTargetSearch;

	static
	{
		gUseNewTargetSearch = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/UseNewTargetSearch", true);
	}

	/**
	 * The constructor casts its PRThread argument to IPRThread. A PRThread of any other kind fails
	 * there with a ClassCastException.
	 */
	private final IPRThread mThread;
	/**
	 * While this is true, mOutputChanges holds the recorded changes. Only startTrackingOutput sets
	 * it, and only finishTrackingOutput clears it.
	 */
	private boolean	mTrackOutput = false;
	/**
	 * Holds entry handles mapped to new values. It is non-null only between startTrackingOutput
	 * and finishTrackingOutput.
	 */
	private StringMap mOutputChanges = null;
	/**
	 * Broadcasts declarative events to the two reporters that the constructor registers on it.
	 */
	private DeclarativeReporterListener mReporterListener;
	/**
	 * Also registered with mReporterListener. getReporter returns this reporter by itself.
	 */
	private FileBasedDeclarativeReporter fileBasedDeclarativeReporter;
	
	/**
	 * Property set to true during on-demand collection expression evaluation.
	 */
	private boolean mIsEvaluatingCollectionExpression;
	
	
	/**
	 * Property used to record whether a collection expression was identified
	 * for the given request.
	 */
	private boolean mFoundExpressionForInvocation;

	
	/**
	 * Builds the reporting setup. A log reporter with the JSON format and a file reporter with the
	 * CSV format are both added to one listener, in that order, so each event reaches both.
	 */
	public InfEngUtilsImpl( PRThread aThread, DeclarativeCacheManagerImpl aManager )
	{
		// Stores the manager in the superclass. Every engine call in this class then reaches it
		// through mManager.
		super( aManager );

		mThread = (IPRThread)aThread;
		fileBasedDeclarativeReporter = new FileBasedDeclarativeReporter(aThread, aManager, DeclarativeReporterCSVMessageFormat.getInstance());
		mReporterListener = new DeclarativeReporterListenerImpl();
		mReporterListener.addDeclarativeEventListener(new LogBasedDeclarativeReporter(aManager, aThread, DeclarativeReporterJSONMessageFormat.getInstance()));
		mReporterListener.addDeclarativeEventListener(fileBasedDeclarativeReporter);
		
	}

	/**
	 * Resets the cache manager taken from the engine provider, not the one passed to the
	 * constructor. A warning is logged first so the reset can be seen in the logs.
	 */
	public void clearDeclarativeCache()
	{
		oLog.warnForced("Clearing declarative network cache due to programmatic request.");
		PREngineProvider.getExec().getDeclarativeCacheManager().reset(); 
	}
	/**
	 * Returns the static flag kept in ChainingEngineUtilImpl, so every instance gives the same
	 * answer.
	 */
	public boolean ignoreArithmeticException()
	{
		return ChainingEngineUtilImpl.gIgnoreArithmeticException;
	}
	/**
	 * Repeat calls do nothing. If either the user flag or the thread-wide flag is already set, the
	 * method only logs. If the thread-wide flag was set by something else, the user flag stays
	 * unset, so endUserDisabledAutoChaining will not clear that flag later.
	 */
	public void disableAutomaticBackwardChaining()
	{
		if (mThread.getUserDisabledAutoChaining()  ||   mThread.getDisableAutoChaining() )
		{
			if ( oLog.isDebugEnabled() )
			{
				IPRStackFrame	stackFrame = (IPRStackFrame)(mThread.getPublicAPI().getStackFrame());
				oLog.debug("duplicate request to disable automatic backward chaining ignored. frame: '" + stackFrame.getLabel() + "', thread: '" + stackFrame.getThread().getName() + "', requestor: '" + stackFrame.getThread().getRequestor().getId() + "'");
			}
		}
		else
		{
			mThread.setDisableAutoChaining(true);
			mThread.setUserDisabledAutoChaining(true);

			IPRStackFrame	stackFrame = (IPRStackFrame)(mThread.getPublicAPI().getStackFrame());
			// Flag index 0 marks the frame where chaining was turned off.
			// endUserDisabledAutoChaining clears the same index on the frame it receives.
			stackFrame.setFlag(0, true);

			if ( oLog.isDebugEnabled() )
			{
				oLog.debug("disabling automatic backward chaining at user request. frame: '" + stackFrame.getLabel() + "', thread: '" + stackFrame.getThread().getName() + "', requestor: '" + stackFrame.getThread().getRequestor().getId() + "'");
			}
		}
	}
	/**
	 * Acts only when the user flag is set. The user flag is always cleared, but the thread-wide
	 * flag and the frame's flag 0 are cleared only if chaining is still disabled. The caller must
	 * pass the frame that disableAutomaticBackwardChaining marked, or that frame's flag stays set.
	 */
	public void endUserDisabledAutoChaining(IPRStackFrame aStackFrame)
	{
		if (mThread.getUserDisabledAutoChaining())
		{
			mThread.setUserDisabledAutoChaining(false);
			if ( mThread.getDisableAutoChaining() )
			{
				mThread.setDisableAutoChaining(false);
				aStackFrame.setFlag(0, false);

				if ( oLog.isDebugEnabled() )
				{
					oLog.debug("ending user-requested disablement of automatic backward chaining. frame: '" + aStackFrame.getLabel() + "', thread: '" + aStackFrame.getThread().getName() + "', requestor: '" + aStackFrame.getThread().getRequestor().getId() + "'");
				}
			}
			else
			{
				if ( oLog.isDebugEnabled() )
				{
					oLog.debug("ending user-requested disablement of automatic backward chaining (although it had already been ended). frame: '" + aStackFrame.getLabel() + "', thread: '" + aStackFrame.getThread().getName() + "', requestor: '" + aStackFrame.getThread().getRequestor().getId() + "'");
				}
			}
		}
	}
	
	/**
	 * Returns only the file-based reporter, not the listener that fans events out to both
	 * reporters.
	 */
	public IDeclarativeReporter getReporter()
	{
		return fileBasedDeclarativeReporter;
	}
	
	public DeclarativeReporterListener getDeclarativeReporterListener() 
	{
		return mReporterListener;
	}

	/**
	 * Resolves the target property by first match in parent pages: when backward chaining, the value is
	 * copied from the nearest parent page that has it set; otherwise the step page's value (or its absence)
	 * is pushed down to the matching nested pages.
	 */
	public void evaluateFirstMatchInParents(String aAppliesToClass, String aTargetProperty) {
		// This cast requires the thread's public API to be a PegaAPI. The step page is the page
		// whose property is being resolved.
		PegaAPI pegaAPI = (PegaAPI)mThread.getPublicAPI();
		ClipboardPageAPI stepPage = (ClipboardPageAPI)pegaAPI.getStepPage();
		if(pegaAPI.isBackwardChaining()) {
			// Backward chaining starts the search at the step page's parent and passes the step
			// page's class definition. The recursion uses it to check that the source page's class
			// is related to the target's class.
			backwardChainFirstMatchInParents((ClipboardPageAPI)stepPage.getParentPage(), mThread.getDatabase().getClassDef(stepPage.getClassName()), stepPage.getProperty(aTargetProperty));
		} else {
			// When the step page lacks the target property, newValue stays null. The forward walk
			// then removes the property from matching nested pages instead of setting it.
			String newValue = null;
			ClipboardProperty targetProp = stepPage.getIfPresent(aTargetProperty, true, false);
			if(targetProp != null) {
				newValue = targetProp.getStringValue();
			} 
			// Passing false leaves the step page itself untouched, so only its nested pages are
			// updated.
			forwardChainFirstMatchInParents(stepPage, aAppliesToClass, aTargetProperty, newValue, false);
		}
	}


	/**
	 * Climbs one parent at a time. The climb stops at a null parent, or at a page whose class
	 * descends from Code-, without setting anything. Example: step page class A-B, parent class A
	 * with the property set; A is an ancestor of A-B, so A's value is copied. If the classes are
	 * unrelated in both directions, the climb also stops with nothing set.
	 */
	private void backwardChainFirstMatchInParents(ClipboardPageAPI aSourcePage, ClassDefinition aTargetPageClassDef, ClipboardProperty aTargetProperty) {
		if(aSourcePage == null){
			return;
		}
		String sourcePageClass = aSourcePage.getClassName();
		if (mThread.getDatabase().getClassDef("Code-").isAncestorOf(sourcePageClass))
		{
			return;
		}
		ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI)aSourcePage.getIfPresent(aTargetProperty.getName(), true, false);
		// Both a missing property and a present but never-set property send the search on to the
		// next parent up.
		if(sourceProp == null || ! sourceProp.hasValueBeenSet()) {
			backwardChainFirstMatchInParents((ClipboardPageAPI) aSourcePage.getParentPage(),aTargetPageClassDef, aTargetProperty);
		} else {
			ClassDefinition sourcePageClassDef = mThread.getDatabase().getClassDef(sourcePageClass);
			if(sourcePageClassDef.isAncestorOf(aTargetPageClassDef.getName()) || aTargetPageClassDef.isAncestorOf(sourcePageClass)) {
				//sourcePageClass is descendant/same type as aTargetPageClass; OK to set value
				aTargetProperty.setValue(sourceProp.getStringValue());
			}
		}
	}


	/**
	 * Walks the page tree depth first. A page whose class descends from aAppliesToClass gets the
	 * value set, or removed when it is null, and the walk continues into its children. A page
	 * whose class is an ancestor of aAppliesToClass and already holds the property ends that
	 * branch, so its own value and its children are left alone. A Code- page also ends the branch.
	 * Unrelated pages, and pages with no class definition, are passed through.
	 */
	private void forwardChainFirstMatchInParents(ClipboardPage aTargetPage, String aAppliesToClass, String aTargetProperty, String aNewValue, boolean aSetOnThisPage) {
		if(aSetOnThisPage) {
			String thisPageClass = aTargetPage.getClassName();
			ClassDefinition thisPageClassDef = mThread.getDatabase().getClassDef(thisPageClass);
			if(thisPageClassDef!=null){
				ClassDefinition appliesToClassDef = mThread.getDatabase().getClassDef(aAppliesToClass);
				if(appliesToClassDef.isAncestorOf(thisPageClass)) {
					//appliesto is descendant/same type as this page; OK to set/remove value
					if(aNewValue == null) {
						aTargetPage.remove(aTargetProperty);
					} else {
						aTargetPage.putString(aTargetProperty, aNewValue);
					}
				} else if (thisPageClassDef.isAncestorOf(aAppliesToClass)) {
					// this page is descendant/same type as appliesto; if there is an already set target prop on this page, it does not need
					//the newValue
					if (aTargetPage.getIfPresent(aTargetProperty) != null) {
						return;
					}
				} else if(mThread.getDatabase().getClassDef("Code-").isAncestorOf(thisPageClass)){ //reached top level page, stop if not found so far
					return;
				}
			}
		}
		// Embedded single pages are visited directly. Each element of a page group or page list is
		// visited as well, with aSetOnThisPage true so those nested pages can be updated.
		Iterator propIter = aTargetPage.values().iterator();
		while (propIter.hasNext()) {
			ClipboardPropertyAPI prop = (ClipboardPropertyAPI) propIter.next();
			if (prop.isPage()) {
				forwardChainFirstMatchInParents(prop.getPageValue(), aAppliesToClass, aTargetProperty, aNewValue, true);
			} else if (prop.isGroup() || PropertyInfoAPI.isModePageList(prop.checkMode())) {
				Iterator aggPropIter = prop.iterator();
				while(aggPropIter.hasNext()) {
					ClipboardPage nestedPage = ((ClipboardProperty)aggPropIter.next()).getPageValue();
					forwardChainFirstMatchInParents(nestedPage, aAppliesToClass, aTargetProperty, aNewValue, true);
				}
			}
		}

	}


	/**
	 * Both parameters are turned into dot-prefixed references. Example: "Total" becomes ".Total"
	 * and "Order" becomes ".Order". A null or empty context path is left as it is. The lookup uses
	 * the thread bound to ThreadContainer rather than mThread, and returns null when no thread is
	 * bound.
	 */
	public String getExpressionKey(String aTopLevelClassName, String aTargetProperty, String aPageContextPath)
	{
		if (aTopLevelClassName == null) 
		{
			throw new InvalidParameterException("aTopLevelClassName", "InfEngUtils", "getExpressionKey", "must have a value");
		}
		if (aTargetProperty == null) 
		{
			throw new InvalidParameterException("aTargetProperty", "InfEngUtils", "getExpressionKey", "must have a value");
		}
		// The calling interface is assuming that the path to the target property is a reference (starting with a dot).
		// Make sure that assumption is true...
		if (!aTargetProperty.startsWith("."))
		{
			aTargetProperty = "." + aTargetProperty;
		}
		if (aPageContextPath != null && aPageContextPath.length() > 0 && !aPageContextPath.startsWith("."))
		{
			aPageContextPath = "." + aPageContextPath;
		}
	    IPRThread prtiCurrent = (IPRThread)ThreadContainer.get();
	    if (prtiCurrent == null) 
	    	{return null;}
        
        return PREngineProvider.getExec().getDescribeUtils().getExpressionKey(prtiCurrent, aTopLevelClassName, aTargetProperty, aPageContextPath);
	}

	public void getTrackablePropertiesForExpressions( ClipboardPage aResultPage, String aTopLevelClassName)
	{
		// Passing true requests trackable properties. getTargetPropertiesForExpressions passes
		// false for target properties.
		getPropertiesForExpressions(aResultPage, aTopLevelClassName, true);
	}

	public void getTargetPropertiesForExpressions( ClipboardPage aResultPage, String aTopLevelClassName)
	{
		getPropertiesForExpressions(aResultPage, aTopLevelClassName, false);
	}

	/**
	 * Reports the terminal properties of the networks for a class, grouped by class. In forward
	 * mode a property is terminal when no rule computes it; in backward mode, when no rule uses
	 * it. A null result page throws. An inactive engine leaves an empty list page holding one
	 * error message.
	 */
	public void getTerminalExpressionProperties(ClipboardPage aResultPage, String aClassName, boolean aIsForward, boolean aNoAncestors)
	{
		if (aResultPage == null) 
		{
			throw new InvalidParameterException("aResultPage", "InfEngUtils", "getTerminalExpressionProperties", "cannot be null");
		}

		// Replaces the result page's content with a new list page before anything else is added.
		aResultPage.replace ( mThread.createPage("Code-Pega-List",""));

		if (!mManager.getInferenceEngine().isActive(mThread))
		{
			if (oLog.isInfoEnabled())
			{
				oLog.info("getTerminalExpressionProperties(): Declarative processing disabled for requestor " + mThread.getRequestor().getDiagID());
			}
			aResultPage.addMessage("InvalidParameter\tUnable to check networks; "
					+ "declarative processing disabled on server\t"+aClassName+"\tgetTerminalExpressionProperties()");
			return;
		}
	    Set messageSet = new HashSet();

    	Map networkMapRandom = null; 
    	networkMapRandom = PREngineProvider.getExec().getDescribeUtils().getExpressionNetworksByClass(aClassName, mThread);

    	// A LinkedHashMap keeps insertion order, so the requested class's network is processed
    	// first. That order decides which entry survives the duplicate check at the property-key
    	// set below.
    	LinkedHashMap networkMap = new LinkedHashMap();
    	// The network of the requested class comes first, followed by the others.
    	LegacyNetwork odn = (LegacyNetwork)networkMapRandom.get(aClassName);
    	if ( odn != null )
    	{
    		// Removing the entry from the source map keeps the loop below from adding it a second
    		// time.
    		networkMapRandom.remove(aClassName);
    		networkMap.put(aClassName, odn);
    	}
    	Iterator iter = networkMapRandom.keySet().iterator();
    	while (iter.hasNext())
    	{
    		String key = (String)iter.next();
			LegacyNetwork value = (LegacyNetwork)networkMapRandom.get(key);
			networkMap.put(key, value);
		}

    	ListMap classGroupMap = new ListMap();
	    Set propertyKeys = new HashSet();
	    Iterator networkKeyIter = networkMap.keySet().iterator();
	    while (networkKeyIter.hasNext())
	    {
	    	String topLevelClass = (String)networkKeyIter.next();
	    	LegacyNetwork dn = (LegacyNetwork)networkMap.get(topLevelClass);

			Map varMap = dn.getVariableDesignations();
			if (varMap != null)
			{
				Iterator varIter = varMap.keySet().iterator();
				while (varIter.hasNext())
				{
					String key = (String)varIter.next();
					IVariableDesignation vd = (IVariableDesignation)varMap.get(key);
					ListOfObject rulesList = null;
					if (aIsForward == true)
					{ rulesList = vd.getRulesThatCompute(); }
					else
					{ rulesList = vd.getRulesThatUse(); }
					// An empty rule list is what marks a property as terminal for the chosen
					// direction.
					if (rulesList.size() <= 0)
					{
						String propKey = vd.getPropertyKey();
						// Designations that have no property key are not reported.
						if (propKey != null)
						{
							String className = "";
							ClipboardPage propPage = mThread.createPage("Rule-Obj-Property","");
							propPage.putString("pyPropertyName",vd.getPropertyName());
							propPage.putString("pzInsKey",propKey);
							if (vd.getPropertyKey() == null)
							{
								propPage.addMessage("UnknownProperty\t"+vd.getClassName()+"."+vd.getPropertyName());
							}
							else
							{
								// The class name and label are taken from the property definition
								// when it is found. If it is not, the designation's own class name
								// is used.
								ClipboardPage ropPage = EngineDictionary.getStaticCaller().getPropertyDefinition(propKey);
								if (ropPage != null)
								{
									className = ropPage.getString("pyClassName");
									propPage.putString("pyClassName",className);
									propPage.putString("pyLabel",ropPage.getString("pyLabel"));
								}
								else
								{
									className = vd.getClassName();
									propPage.putString("pyClassName",className);
								}
							}
							// Duplicates are checked by property key across all networks, so the
							// first network that reports a property wins. The page built above is
							// simply dropped for a duplicate.
							if (propertyKeys.contains(vd.getPropertyKey()))
							{
								continue;
							}
							propertyKeys.add(vd.getPropertyKey());
							// Grouping uses the designation's class name, which can differ from
							// the pyClassName written onto the page from the definition.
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
			// Each class bucket becomes one class page, and its properties go into
			// pyPropertiesList.
			ClipboardPage classPage = mThread.createPage("Rule-Obj-Class","");
			classPage.putString("pyClassName",className);
			ClipboardProperty propertiesListProp = classPage.getProperty("pyPropertiesList");
			List propertiesList = classGroupMap.getBucket(className);
			Iterator propertyIter = propertiesList.iterator();
			while (propertyIter.hasNext())
			{
				propertiesListProp.add(propertyIter.next());
			}
			results.add(classPage);
		}
		// The count is the number of class pages, not the number of properties. Example: three
		// properties across two classes give 2.
		aResultPage.getProperty("pxResultCount").setValue(results.size());

		//Transfer messages
		Iterator messageIter = messageSet.iterator();
		while (messageIter.hasNext())
		{
			String message = (String)messageIter.next();
			aResultPage.addMessage(message);
		}
	}

	/**
	 * Rejects a null or empty top-level class name, then hands the lookup to the describe
	 * utilities using this instance's thread.
	 */
	public ClipboardPage getTrackingInfoForTargetProperty(String aTopLevelClassName, String aPropertyClass, String aPropertyName)
	{
		if ((aTopLevelClassName == null) || (aTopLevelClassName.length() == 0))
		{
			throw new InvalidParameterException("aTopLevelClassName", "InfEngUtils", "getTrackableProperties", "class name cannot be null");
		}
		
		return PREngineProvider.getExec().getDescribeUtils().getTrackingInfoForTargetProperty(mThread, aTopLevelClassName,aPropertyClass, aPropertyName);

	}

	/**
	 * If the parameter page names an existing page in pageContextName, a stack frame with that
	 * page is pushed so the description runs in its context. The frame is popped in finally, even
	 * when the description throws. Each call starts with a fresh message set.
	 */
	public void describeDeclarativeNetworks(ClipboardPage aTracePage, String aClassName, String aPropertyName, boolean aForward)
	{
		// Set up stack frame if a context page name is supplied.
		String contextPageName = null;
		PegaAPI pegaAPI = (PegaAPI)mThread.getPublicAPI();
		if ( pegaAPI.getParameterPage() != null )
		{
			contextPageName = pegaAPI.getParamValue("pageContextName"); 
		}

		PRStackFrame stackFrame = null;
		if ( contextPageName != null && mThread.pageExists(contextPageName) )
		{
			stackFrame = pegaAPI.pushStackFrame (null, mThread.getPage(contextPageName), true, false, PRStackFrame.Type.DEFAULT, "Describe Declarative Networks");
		}
		try
		{
			describeDeclarativeNetworks(new HashSet(), aTracePage, aClassName, aPropertyName, aForward);
		}
		finally
		{
			if ( stackFrame != null )
			{
				pegaAPI.popStackFrame(stackFrame, false);
			}
		}
	}
	
	/**
	 * Turns off Java page object generation for the whole call and restores the earlier setting in
	 * finally. That restore also covers the early return when the engine is inactive.
	 */
	private void describeDeclarativeNetworks(Set aMessageSet, ClipboardPage aTracePage, String aClassName, String aPropertyName, boolean aForward)
	{
		if (aTracePage == null) 
		{
			throw new InvalidParameterException("aTracePage", "InfEngUtils", "describeDeclarativeNetworks", "cannot be null");
		}
		IPRThread thread = mThread;
		boolean oldJavaPage = thread.getJavaPageObjectGenerationEnabled();
		thread.setJavaPageObjectGenerationEnabled(false);
		try
		{
			// Replaces the trace page's content with a new declarative-network page, so a trace
			// from an earlier call does not remain.
			aTracePage.replace(mThread.createPage("Code-Pega-DeclarativeNetwork",""));
	
			if (!mManager.getInferenceEngine().isActive(mThread))
			{
				if (oLog.isInfoEnabled())
				{
					oLog.info("describeDeclarativeNetwork(): Declarative processing disabled for requestor " + mThread.getRequestor().getDiagID());
				}
				aTracePage.addMessage("InvalidParameter\tUnable to trace; "
						+ "declarative processing disabled on server\t"+aClassName+"."+ aPropertyName+"\t"+"describeDeclarativeNetwork()");
				return;
			}
	
			PREngineProvider.getExec().getDescribeUtils().describeDeclarativeNetworks(mThread,
    																			   aMessageSet,
    																			   aTracePage,
    																			   aClassName,
    																			   aPropertyName,
    																			   aForward);
    	} finally {
    		thread.setJavaPageObjectGenerationEnabled(oldJavaPage);
    	}
    }

	/**
	 * Unlike describeDeclarativeNetworks, this version merges a new declarative-network page into
	 * an existing trace page instead of replacing its content. It then calls the describe
	 * utilities' deprecated entry point.
	 */
	public void describeDeclarativeNetwork(ClipboardPage aTracePage, String aClassName, String aStartReference, boolean aForward)
	{
		if (aTracePage == null) 
		{
			aTracePage = mThread.createPage("Code-Pega-DeclarativeNetwork","");
		}
		else
		{
			aTracePage.putAll(mThread.createPage("Code-Pega-DeclarativeNetwork",""), (byte) 1);
		}

		if (!mManager.getInferenceEngine().isActive(mThread))
		{
			if (oLog.isInfoEnabled())
			{
				oLog.info("describeDeclarativeNetwork(): Declarative processing disabled for requestor " + mThread.getRequestor().getDiagID());
			}
			aTracePage.addMessage("InvalidParameter\tUnable to trace; "
					+ "declarative processing disabled on server\t"+aStartReference+"\tdescribeDeclarativeNetwork()");
			return;
		}

		PREngineProvider.getExec().getDescribeUtils().describeDeclarativeNetworks_Deprecated(mThread,aTracePage,aClassName,aStartReference,aForward);

	}

	/**
	 * The result page is reset before the class name is checked. A call with an invalid class name
	 * therefore still leaves the caller's page cleared when the exception is thrown.
	 */
	private void getPropertiesForExpressions( ClipboardPage aResultPage, String aTopLevelClassName, boolean aTrackable)
	{
		if (aResultPage == null) 
		{
			throw new InvalidParameterException("aResultPage", "InfEngUtils", "getTrackableProperties", "page cannot be null");
		}

		aResultPage.replace(mThread.createPage("Code-Pega-List",""));

		if ((aTopLevelClassName == null) || (aTopLevelClassName.length() == 0))
		{
			throw new InvalidParameterException("aTopLevelClassName", "InfEngUtils", "getTrackableProperties", "class name cannot be null");
		}
	
    	PREngineProvider.getExec().getDescribeUtils().getPropertiesForExpressions(mThread,aResultPage,aTopLevelClassName,aTrackable);
    }

    /**
     * Returns the instance key of the target that matches the expression with its parenthesised
     * contents removed, or null. An expression ending in ')' gives null at once, and an empty
     * expression makes charAt throw StringIndexOutOfBoundsException.
     */
    public String checkTarget(String aTargetPropRuleClass, String aExpressionContextClass, String aFullExpression)
    {
		// an expression ending in a method call has no matching target
		if ( aFullExpression.charAt( aFullExpression.length() - 1 )  ==  ')' )
		{
			return null;
		}

		// drop whatever appears between parentheses, then look up the matching target key
		StringBuilder sbNormalizedReference = StringBuilderFactory.acquire(aFullExpression.length());
		// Both buffers come from pools. The char buffer is released right after copying, and the
		// builder is handed back through exchangeForString below. A buffer as long as the whole
		// expression is enough because each copied chunk is a substring of it.
		char[] cXferBuffer  = CharArrayFactory.acquire(aFullExpression.length());
	    int nStartIndex = 0;
	    int nLastPos = 0;
	    // Copies each chunk up to and including a '(' and then jumps to the matching ')'. Example:
	    // ".Items(3).Price" has '(' at 6, so ".Items(" is copied and nLastPos becomes 8. The tail
	    // copy starts at that ')', giving ".Items().Price".
	    while ( (nStartIndex = aFullExpression.indexOf('(', nLastPos))  !=  -1 )
	    {
	        aFullExpression.getChars(nLastPos, nStartIndex + 1, cXferBuffer, 0);
	        sbNormalizedReference.append(cXferBuffer, 0, nStartIndex + 1 - nLastPos);
	        nLastPos = aFullExpression.indexOf(')', nStartIndex + 1);
        }
        aFullExpression.getChars(nLastPos, aFullExpression.length(), cXferBuffer, 0);
        sbNormalizedReference.append(cXferBuffer, 0, aFullExpression.length() - nLastPos);
        CharArrayFactory.release(cXferBuffer);
		                    
		// Looks up the target by expression context class together with the normalized reference.
		// The reference string is produced as the builder is returned to its pool.
		String sLocalExpressionContext = 
			PREngineProvider.getExec().getDescribeUtils().getMatchingTargetInsKey(mThread, 
					aExpressionContextClass, 
					StringBuilderFactory.exchangeForString(sbNormalizedReference)); 
		return sLocalExpressionContext;
    }

    /*
     * checks if the given feed page and feed property relate to the target of the given rule
     * if so, returns the pzInsKey of the feed property as it applies to the rule instance
     * if not, returns null
     */
	public String isTarget(ClipboardPage aInstancePage, String aRuleClass, String aClassName, String aPropertyPath)
	{
		// Ignores the instance page. The rule class and class name are passed on as checkTarget's
		// target-property class and expression context class.
		return checkTarget(aRuleClass, aClassName, aPropertyPath);
    }

    /**
     * Used internally to check Java generation for a Declare Expression rule.
     * @param rulePage Input rule to be validated.
     * @param stackPtr Current public API (must be a PegaAPI).
     */
	public boolean validateRuleDeclareExpression(ClipboardPage rulePage, PublicAPI stackPtr)
	{
		// This cast requires a PegaAPI. The method returns true whenever checkJavaGeneration
		// returns normally, so a problem can only show up through that call.
		PegaAPI pega = (PegaAPI)stackPtr;
 		pega.checkJavaGeneration();
		return true;
	}

	public boolean requiresChangeTracking(String className)
	{
		// Change tracking is reported only when the engine is both active and enabled for this
		// thread. Otherwise the method logs and returns false.
		if ( mManager.getInferenceEngine().isActive(mThread) && mManager.getInferenceEngine().isEnabled(mThread))
			return mManager.getInferenceEngine().containsClass(className, mThread);
		else
		{
			if (oLog.isInfoEnabled())
			{
				oLog.info("requiresChangeTracking(): Declarative processing disabled for requestor " + mThread.getRequestor().getDiagID());
			}
			return false;
		}
	}
	
	public void forwardChain(Collection changeSet, PublicAPI tools) {
		// This check sits outside the try, so when the engine is inactive or disabled,
		// evaluationEpilog is never called.
		if ( !mManager.getInferenceEngine().isActive(mThread) || !mManager.getInferenceEngine().isEnabled(mThread))
		{ 
			if (oLog.isInfoEnabled()) 
				{ oLog.info("forwardChain(): Declarative processing disabled for requestor " + mThread.getRequestor().getDiagID()); }
				// Logs the stack trace only when the MonitorDeclaratives.Rules channel has debug
				// enabled.
				if (oLogRules.isDebugEnabled()) 
					{ mThread.getExecThreadState().logInferenceEngineDisabledStackTrace(); }
			return;
		}
		try{
			// A null or empty change set returns from inside the try, so evaluationEpilog still
			// runs with that set.
			if ( changeSet == null || changeSet.size() == 0 )
				return;
			else 
			{
				if(DeclarativeCommonImpl.getInstance().isRunningCorrectedVariableChangeHandling()) {
					mManager.getInferenceEngine().forwardChain(changeSet, tools);
				} else {
					// The legacy path runs a prolog, then evaluates rule types 1, 2 and 4 in that
					// order. By getRuleType these are expressions, then constraints, then
					// on-change rules.
					mManager.getInferenceEngine().evaluationProlog(changeSet);
					mManager.getInferenceEngine().evaluateDeclarativeNetworks(1,changeSet,tools);
					mManager.getInferenceEngine().evaluateDeclarativeNetworks(2,changeSet,tools);
					mManager.getInferenceEngine().evaluateDeclarativeNetworks(4,changeSet,tools);
				}
			}
		}finally{
			// The epilog runs in finally, so it is called after both paths, and also when
			// evaluation throws.
			mManager.getInferenceEngine().evaluationEpilog(changeSet, 1);
		}
	}
	
	public void forwardChain(PublicAPI tools)
	{

		// Uses the change list of the thread behind tools, which need not be mThread.
		Map mapThreadEntries = ((IPRThread)tools.getThread()).getStepChangeList();
		if (!mapThreadEntries.isEmpty())
		{
			// first we simply copy the data,  then clear the thread's list
			// so that any nested change activity will appropriately update
			// the step change list for the thread
			Map mapProcessThis = new HashMap(mapThreadEntries);
			mapThreadEntries.clear();

			try
			{
				forwardChain(mapProcessThis.values(), tools);
			}
			finally
			{
				// return the processed entries to the thread's step change list
				mapThreadEntries.putAll(mapProcessThis);
			}
		}
	}
	
	public String getPrintableRuleType(int aRuleType)
	{
		return getRuleType(aRuleType);
	}

	/**
	 * Maps the engine's numeric rule-type codes to display names. Codes 1, 2 and 4 are the ones
	 * forwardChain evaluates, and any code not listed gives "Unknown".
	 */
	static final String getRuleType(int aRuleType)
	{
		switch(aRuleType)
		{
		case 1:
            return "Declare Expression";
		case 2:
            return "Declare Constraint";
		case 4:
            return "Declare OnChange";
		case 3:
            return "Declare Index";
		case 7:
            return "Property";
		case 5:
            return "Declare Trigger";
		default:
            return "Unknown";
		}
	}

	/**
	 * Sets the value and then removes the property from the step change list. Forward chaining
	 * driven by that list therefore does not see this change. The property object itself is the
	 * key that is removed.
	 */
	public boolean setBooleanNoTrack(ClipboardPage aPage, String aReference, boolean aValue)
	{
		ClipboardProperty p = aPage.getProperty(aReference);
		boolean result = p.setValue(aValue);
		Map m = mThread.getStepChangeListForUpdate();
		m.remove(p);
		return result;
	}

	public Map getExpressionMetadata(ClipboardPage aTopLevelPage)
	{
		// The public-API check comes before the null-page check. With no executable context, even
		// a null page gets an empty map instead of an exception.
		PublicAPI tools = mThread.getPublicAPI();
		if ( tools == null )
		{
			oLog.error(mThread.getRequestor().getDiagID() + ": No Executable context found in thread " + mThread.getName());
			return Collections.emptyMap();
		} else if ( aTopLevelPage == null ) {
			throw new InvalidParameterException("aTopLevelPage is null", "InfEngUtils", "getExpressionMetaData", "cannot be null");
		} else {
			// Metadata is looked up by the class of the page's top-level page. The handles are
			// prefixed with the name of the page that was passed in.
			return prependPageNameToHandles(aTopLevelPage.getName(), mManager.getExpressionMetadataForClass(aTopLevelPage.getTopLevelPage().getClassName(), tools));
		}
	}
	
	/**
	 * Turns each input-to-output-list entry into an input-to-array entry, with the page name
	 * prepended to every handle, both input and outputs.
	 */
	private Map prependPageNameToHandles(String aPageName, Map<String, List<String>> aToMap) {
		Map inputToOutputsMap = new HashMap();
		for(Map.Entry<String, List<String>> entry:aToMap.entrySet()) {
			String input = DeclarativeCommonImpl.getInstance().prependPageNameToEntryHandle(aPageName, entry.getKey());
			String[] outputs = new String[entry.getValue().size()];
			int i = 0;
			for(String output : entry.getValue()) {
				outputs[i++] = DeclarativeCommonImpl.getInstance().prependPageNameToEntryHandle(aPageName, output);
			}
			inputToOutputsMap.put(input, outputs);
		}
		return inputToOutputsMap;
	}
	
	public String path2EntryHandle(ClipboardPage aBasePage, String aReference){
		// Converts the reference to an entry handle relative to the base page, using this thread's
		// dictionary.
		return DeclarativeCommonImpl.getInstance().path2EntryHandle(aBasePage, aReference, mThread.getDictionary());
	}
	
	/**
	 * Adds the keyed message and marks the property invalid. A null property or a null message
	 * makes the call do nothing.
	 */
	public void addConstraintMessageWithKey(ClipboardProperty aProperty, String aSourceId, String aMessage, String aFieldName,String aPzInsKey)
	{
		if (aProperty != null && aMessage != null)
		{
			ClipboardPropertyAPI impl = (ClipboardPropertyAPI)aProperty;
			impl.addMessageWithKey(aSourceId, aMessage, aFieldName, aPzInsKey);
			impl.setAsInvalid();
		}
	}
	
	/**
	 * The page version adds a localized keyed message but does not change any validity flag.
	 */
	public void addConstraintMessageWithKey(ClipboardPage aPage, String aSourceId, String aMessage, String aFieldName,String aPzInsKey)
	{
		if (aPage != null && aMessage != null)
		{
			ClipboardPageAPI page = (ClipboardPageAPI)aPage;
			page.addLocalizedMessageWithKey(aSourceId, aMessage, aFieldName, aPzInsKey);
		}
	}

	public void addConstraintMessage(ClipboardProperty aProperty, String aSourceId, String aMessage, String aFieldName)
	{
		if (aProperty != null && aMessage != null)
		{
			ClipboardPropertyAPI impl = (ClipboardPropertyAPI)aProperty;
			impl.addMessage(aSourceId, aMessage, aFieldName);
			impl.setAsInvalid();
		}
	}

	/**
	 * Clears messages by source id only. The property is marked valid only when no messages
	 * remain, so messages from other sources keep it invalid.
	 */
	public void removeConstraintMessage(ClipboardProperty aProperty, String aSourceId, String aMessage, String aFieldName)
	{
		if (aProperty != null)
		{
			ClipboardPropertyAPI impl = (ClipboardPropertyAPI)aProperty;
			impl.clearMessage(aSourceId);
			if ( aProperty.getMessageCount() == 0 )
			{
				impl.setAsValid();
			}
		}
	}

	/**
	 * A specialized method used to remove the old messaging when constraints are in overlapping
	 * circumstances.  aSourceIdMustStart identifies the prefix for matches.  aSourceIdDoesntStart
	 * is the string to use as the filter, that if found, we will keep ('don't remove') the message, not
	 * remove it.
	 */
	public void removeConstraintMessageForOtherCircumstances(ClipboardProperty aProperty, String aSourceIdMustStart, String[] aSourceIdDoesntStart, String aMessage, String aFieldName)
	{
		if (aProperty != null)
		{
			ClipboardPropertyAPI impl = (ClipboardPropertyAPI)aProperty;
			impl.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
			if ( aProperty.getMessageCount() == 0 )
			{
				impl.setAsValid();
			}
		}
	}

	/**
	 * A specialized method used to remove the old messaging of overlapping constraints on page-level
	 */
	public void removeConstraintMessageForOtherCircumstances(ClipboardPage aPage, String aSourceIdMustStart, String[] aSourceIdDoesntStart, String aMsgDescr, String aFieldName)
	{
		if (aPage != null)
		{
			ClipboardPageAPI page = (ClipboardPageAPI)aPage;
			page.clearMessage(aSourceIdMustStart,  aSourceIdDoesntStart);
		}
	}

	public void addConstraintMessage(ClipboardPage aPage, String aSourceId, String aMessage, String aFieldName)
	{
		if (aPage != null && aMessage != null)
		{
			ClipboardPageAPI page = (ClipboardPageAPI)aPage;
			// Adds the message to the page with a null key. A null page or message makes the call
			// do nothing.
			page.addMessage(aSourceId, aMessage, aFieldName, null);
		}
	}

	public void removeConstraintMessage(ClipboardPage aPage, String aSourceId, String aMsgDescr, String aFieldName)
	{
		// A null source id makes this call do nothing.
		if (aPage != null && aSourceId != null)
		{
			ClipboardPageAPI page = (ClipboardPageAPI)aPage;
			page.clearMessage(aSourceId);
		}
	}
	
	/**
	 * Each call starts a new map, so starting twice discards the changes recorded since the first
	 * start.
	 */
	public void startTrackingOutput()
	{
		mTrackOutput  = true;
		mOutputChanges = new HashStringMap();
	}
	
	/**
	 * Returns a copy of the recorded changes and drops the internal map. Without an active
	 * tracking session, including on a second call, it returns null.
	 */
	public StringMap finishTrackingOutput()
	{
		if ( mTrackOutput  &&  mOutputChanges != null )
		{
			mTrackOutput  = false;
			StringMap resultMap = new HashStringMap();
			resultMap.putAll(mOutputChanges);

			mOutputChanges.clear();
			mOutputChanges = null;

			return resultMap;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Works only after startTrackingOutput; otherwise mOutputChanges is null and this throws a
	 * NullPointerException. A later value for the same entry handle replaces the earlier one.
	 */
	void addOutputChange(String aEntryHandle, String aNewValue)
	{
		mOutputChanges.put(aEntryHandle, aNewValue);
	}
	
	boolean isTrackingOutput()
	{
		return mTrackOutput;
	}

    /**
     * Gets the raw string value of the target property.
     *
     * @param aProperty The target property
     *
     * @return The string representation of the value set on the target property.
     */
	public String getTargetPropertyValue(ClipboardProperty aProperty)
	{
		ClipboardPropertyAPI cp = (ClipboardPropertyAPI)aProperty;
		// This cast requires a ClipboardPropertyAPI. The raw string is returned as the property
		// holds it.
		return cp.getRawStringValue();
	}

    /**
     * Gets a flag indicating whether a collection expression is being requested.
     *
     * @return The boolean flag indicating if a collection expression is being invoked or not.
     */
	public boolean isEvaluatingCollectionExpression()
	{
		return mIsEvaluatingCollectionExpression;
	}
	
    /**
     * Sets the 'pzCurrentTargetProperty' on the current context page
     *
     * @param aProperty The property whose reference that will set on the context page.
     */	
	public void setCurrentTargetProperty(ClipboardProperty aProperty)
	{
		// Does nothing when the thread has no declarative context or the context has no current
		// page. A null property is stored as an empty string.
		DeclarativeContextImpl context = (DeclarativeContextImpl)mThread.getDeclarativeContext();
		if ( context != null )
		{
			ClipboardPageAPI currentPage = (ClipboardPageAPI)context.currentContext();
			if ( currentPage != null )
			{
				currentPage.putStringOverride("pzCurrentTargetProperty", (aProperty != null ? aProperty.getReference() : ""), false, false, false, true, true);
			}
		}
	}
	
	/**
     * Gets the reference of the 'pzCurrentTargetProperty' property on the current context page.
     * 
     * @return The reference stored on 'pzCurrentTargetProperty' property on the current context page.
     */
	public String getCurrentTargetPropertyReference()
	{
		// Returns null when there is no declarative context or no current context page.
		DeclarativeContextImpl context = (DeclarativeContextImpl)mThread.getDeclarativeContext();
		if ( context != null )
		{
			ClipboardPage currentPage = context.currentContext();
			if ( currentPage != null )
			{
				return currentPage.getString("pzCurrentTargetProperty");
			}
		}
		return null;
	}
	
    /**
     * Runs a collection expression to determine whether a collection expression
     * exists (and potentially to produce a value). The value itself is not used.
     *
     * @param aExpressionTarget The target page list or page group defined in the collection expression
     *
     * @return The boolean flag indicating if a collection expression found, evaluated and executed or not.
     */
	public boolean runCollectionExpression(ClipboardProperty aExpressionTarget)
	{
		// Preserve and reset state variables before attempting to trigger a 
		// collection expression.
		boolean bOriginalEvalValue = mIsEvaluatingCollectionExpression;
		// Both flags are saved so that nested runs, started during the evaluation below, cannot
		// leak their state into this one. Example: an inner run returns its own result, then
		// restores the outer run's found flag.
		boolean bOriginalFoundValue = mFoundExpressionForInvocation;
		try
		{
			mIsEvaluatingCollectionExpression = true;
			// The found flag is reset so that only an identification during this evaluation makes
			// the call return true.
			mFoundExpressionForInvocation = false;
			
			// Triggers the evaluation.
			aExpressionTarget.getStringValue();
			
			// See if collection expression found.
			return mFoundExpressionForInvocation;
		}
		finally
		{
			// Restore state variables.
			mFoundExpressionForInvocation = bOriginalFoundValue;
			mIsEvaluatingCollectionExpression = bOriginalEvalValue;
		}
	}
	
	/**
	 * Sets the flag indicating that a collection expression was identified
	 */
	public void noteCollectionExpressionWasIdentified()
	{
		// Called during evaluation to report a match. runCollectionExpression reads the flag once
		// the evaluation returns.
		mFoundExpressionForInvocation = true;
	}
	
    /**
     * Finds a collection expression key for the given property
     *
     * @param aProperty The target property of the collection expression to find.
     *
     * @return the key for the collection expression target property being requested
     */
	public String getCollectionExpressionKey(ClipboardProperty aProperty)
	{
		if ( aProperty == null )
		{
			return null;
		}
	    // Like getExpressionKey, this uses the thread bound to ThreadContainer and returns null
	    // when no thread is bound or the property has no parent page.
	    IPRThread prtiCurrent = (IPRThread)ThreadContainer.get();
	    if (prtiCurrent == null)
	    {
	    	return null;
	    }

	    ClipboardPage cpParentPage = aProperty.getParentPage();
	    if ( cpParentPage == null )
	    {
	    	return null;
	    }
	    // For a list element, the candidates are looked up by the name of the enclosing page list
	    // or group rather than the element's name.
	    List lstCandidates = PREngineProvider.getExec().getProcessingSupport().getAutoChainCandidates(prtiCurrent, cpParentPage.getClassName(), aProperty.isListElement() ? aProperty.getParentProperty().getName() : aProperty.getName());
		// Candidates are checked in list order, and the handle of the first collection-mode
		// candidate that matches is returned.
		for ( int i = 0;  i < lstCandidates.size();  i++ )
		{
			AtomicChangeReference acrEntry = (AtomicChangeReference)lstCandidates.get(i);
			// 'c' marks collection backward chaining mode
			if ( acrEntry.getBackwardChainingInvocationMode() == 'c' )
			{
				if ( DeclarativeSupport.isAutoChainMatch(mThread, ((ClipboardPropertyAPI)aProperty).getTopLevelPage("Code-"), aProperty, acrEntry) )
				{
					return ((BaseRuleImpl)acrEntry.getRule()).getHandle();
				}
			}
		}
	    return null;
	}

	public void noteClassChange(String aParameterName)
	{
		// The single-argument form treats the change as coming from a pulse and has no tenant.
		this.noteClassChange(aParameterName, true);
	}
	public void noteClassChange(String aParameterName, String tenantId, boolean fromPulse)
	{
		String changeProperty = null;
		String changeType = null;
		String ruleKey = null;
		boolean isDelete = false;
		String changeClass = null;
		String ruleObjClass = null;
		String changePurpose = null;
		// Splits the parameter string on '&'. Tokens of three characters or fewer are skipped.
		// Example: "pxChangeType=X&pxChangeProperty=.Amount" sets changeType to "X" and
		// changeProperty to ".Amount". Any token that starts with isDelete marks a delete,
		// whatever follows it.
		StringTokenizer stk = new StringTokenizer(aParameterName,"&");
		while (stk.hasMoreTokens())
		{
			String aToken = stk.nextToken();
			if (aToken.length() > 3)
			{
				if (aToken.startsWith("pxChangeProperty="))
				{
					changeProperty = aToken.substring("pxChangeProperty=".length());
				}
				else if (aToken.startsWith("pxChangeType="))
				{
					changeType = aToken.substring("pxChangeType=".length());
				}
				else if (aToken.startsWith("pxRuleKey"))
				{
					ruleKey = aToken.substring("pxRuleKey=".length());
				}
				else if (aToken.startsWith("isDelete"))
				{
					isDelete = true;
				}
				else if (aToken.startsWith("pxChangeObjClass"))
				{
					changeClass = aToken.substring("pxChangeObjClass=".length());
				}
				else if (aToken.startsWith("pxRuleObjClass"))
				{
					ruleObjClass = aToken.substring("pxRuleObjClass=".length());
				}
				else if (aToken.startsWith("pxChangePurpose"))
				{
					changePurpose = aToken.substring("pxChangePurpose=".length());
				}
	    	}
	    }
		// A delete passes only the rule key to the cache manager, and every other parsed value is
		// ignored.
		if (isDelete)
		{
			PREngineProvider.getExec().getDeclarativeCacheManager().noteChangeDelete(mThread, ruleKey);
		}
		else 
		{
			// With no change type, the whole parameter string is reported as a class-level pulse
			// change for Rule-Obj-Class.
			if (changeType == null)  // no change type: report a class-level pulse change
			{
				mManager.notePulseChange(mThread, "Rule-Obj-Class", null, "RULE-OBJ-CLASS " + aParameterName, tenantId);
			}
			else if ( changeType != null )
			{
				if ( changeProperty != null && changeProperty.length() > 0 )
				{
					// Builds the key set and the instance key "<property> System-Declare-Changes
					// <type>". These are passed to noteChangeABAOnly only when usePureVTable
					// returns false.
					StringMap keys = new HashStringMap(4);
					keys.putString("pxChangeProperty",changeProperty);
					keys.putString("pxObjClass","System-Declare-Changes");
					keys.putString("pxChangeType",changeType);
					String insKey = 
	   						new StringBuilder(changeProperty).append(" ").append("System-Declare-Changes").append(" ").append(changeType).toString();
					keys.putString("pxRuleKey",insKey);
					if (!PREngineProvider.getGen().usePureVTable())
							PREngineProvider.getGen().noteChangeABAOnly(mThread.getDatabase(), null, null, keys, false, fromPulse);
				}
				// Runs for every change that has a type, whether or not a change property was
				// given.
				mManager.noteDecChgChange(mThread, changeProperty, changeType, ruleKey, ruleObjClass, changeClass, changePurpose, isDelete, tenantId);
			}
	    }
	
	}
	public void noteClassChange(String aParameterName, boolean fromPulse)
	{
		// Keeps the caller's pulse flag but passes no tenant.
		noteClassChange(aParameterName, null, fromPulse);
	}

	/**
	  * Passes the rule to the assembler matching its class (Declare Constraints/Expressions/OnChange)
	  * to find and record circumstance similarity conflicts.
	  * @param aTools			current thread's public api.
	  * @param aRule			Declare Constraints/Expressions/OnChange rule.
	  */
	public boolean findAndRecordCircumstanceSimilarityConflicts(PegaAPI aTools, ClipboardPage aRule)
	{
		// if this rule is natively circumstanced, we should not treat it as a conflict
		if(RuleDeclareUtil.hasCircumstance(aRule)) {
			return false;
		}
		String className = aRule.getClassName();
		if("Rule-Declare-Constraints".equals(className)) {
			// Sends the rule to the assembler for its exact class name. Any other class, and any
			// circumstanced rule, returns false.
			return RuleDeclareConstraintsAssembler.findAndRecordSimilarityConflicts(null, aTools, aRule);
		} else if ("Rule-Declare-Expressions".equals(className)){
			return RuleDeclareExpressionsAssembler.findAndRecordSimilarityConflicts(null, aTools, aRule);
		} else if ("Rule-Declare-OnChange".equals(className)) {
			return RuleDeclareOnChangeAssembler.findAndRecordSimilarityConflicts(null, aTools, aRule);
		}
		return false;
	}
	
	/**
	 * This method will disable the collection expression flag.
     */
	public void disableCollectionExpressionFlag() {
		// Clears only the evaluating flag and leaves the found flag as it is. A
		// runCollectionExpression call that is in progress still restores its saved value when it
		// ends.
		mIsEvaluatingCollectionExpression = false;
	}

    /**
     * This method will return the flag indicating that a collection expression was identified.
     */
	public boolean isCollectionExpressionIdentified() {
		return mFoundExpressionForInvocation;
	}
	
	/**
     * This method will return the DeclarativeMetadataUtil instance.
     */
	public DeclarativeMetadataUtil getDeclarativeMetadataUtil() {
		// Fetched from the engine provider on every call; this instance does not keep it.
		return PREngineProvider.getExec().getDeclarativeMetadataUtil();
	}
	
	/**
     * This method will return the DeclareTriggerStateManager instance.
     */
	public DeclareTriggerStateManager getDeclareTriggerStateManager() {
		// Like getDeclarativeMetadataUtil, this is fetched from the engine provider on every call.
		return PREngineProvider.getExec().getDeclareTriggerStateManager();
	}
	
}
