/*
 * Builds readable views and reports of the declarative dependency networks that the cache manager
 * holds, for display and diagnostics. describeDeclarativeNetworks first collects the classes whose
 * rules touch a property. It then loads each class's legacy network and builds a tree of clipboard
 * pages by alternating recursion between createVariableNode and createRuleNode, while
 * applyVariableNodePathInfo fills in the display paths. Two pieces of state are threaded through
 * that recursion: a StringBuilder that accumulates a network signature, so identical trees are
 * added only once, and a set of class-plus-property keys, so no property is expanded twice within
 * one tree. The remaining methods find expression rules that target a reference, list the tracked
 * or computed properties of a class, delegate cache queries to the manager, and write CSV reports
 * into a jar stream, with one set of reports per tenant in a multi-tenant environment.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetailEntry;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheSummary;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativePropertyChecker;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DescribeUtils;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.PropertyInterest;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuleInterest;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.rules.RuleDeclareUtil;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

/**
 * All lookups go through getManager() and getGlobalCache(), which come from
 * LazyDeclarativeCacheManagerMember. This class keeps no instance fields, so calls share only what
 * the manager and the global cache hold.
 */
public class DescribeUtilsImpl extends LazyDeclarativeCacheManagerMember implements DescribeUtils
{
	private static final String VERSION = ModuleVersion.register("$Id: DescribeUtilsImpl.java 144778 2015-07-17 11:56:01Z devuser $");
	private static final LogHelper oLog = new LogHelper(DescribeUtilsImpl.class);
	
	/**
	 * Package-private, so only code in this package can create an instance.
	 */
	DescribeUtilsImpl()
	{
	}
	
	/**
	 * Returns a map from class name to that class's legacy network. It covers the starting class,
	 * every ancestor and every descendant whose ruleset the thread's authorization contains
	 * (ignoring version) and whose runtime class has Rule-Declare-Expressions defined. A null
	 * class name or a class with no definition yields an empty map. Because the keys are class
	 * names, a class reached twice overwrites its own entry.
	 */
	public Map getExpressionNetworksByClass(String aTopLevelClass, IPRThread aThread)
	{
		HashMap hmResults = new HashMap();
		if (aTopLevelClass==null) return hmResults;

		ClassDefinition cdStartingClass = aThread.getDatabase().getClassDef(aTopLevelClass);
		ClassDefinition cdCurrentClass = cdStartingClass;
		if (cdCurrentClass==null) return hmResults;
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug("DescribeUtils.getNetworksByClass(): Searching dependency network cache for class: "+aTopLevelClass);
		}

		Iterator iterClasses = cdStartingClass.getAncestorIter();
		// The do-while handles cdStartingClass first, before pulling anything from the ancestor
		// iterator. At the bottom of each pass the iterator's next element becomes the current
		// class, and the loop ends when the iterator runs out.
		do
		{
			// Add the ancestor list.
			String sRuleSetName = cdCurrentClass.getRuleSetName();
			
			// A class whose ruleset the user cannot access is left out of the map, but the walk
			// still continues on to its ancestors.
			if (!((IAuthorization)aThread.getAuthorization()).getRuleSets().containsIgnoreVersion(sRuleSetName))
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("DescribeUtils.getNetworksByClass(): User cannot access ruleset "+sRuleSetName+"; skipping inclusion in network display.");
				}
				
			}
			else
			{
				RuntimeDeclarativeClass rdcCandidate = getManager().getRuntimeClass(aThread,cdCurrentClass.getName());
				if (rdcCandidate!=null && rdcCandidate.hasRulesDefinedOn("Rule-Declare-Expressions"))
				{
					// A fresh empty page of the class is the source page, so getLegacyNetwork
					// resolves the network for exactly that class.
					ClipboardPage cpSourcePage = aThread.createPage(cdCurrentClass.getName(),null);
					hmResults.put(cdCurrentClass.getName(),getManager().getLegacyNetwork(aThread,1, cpSourcePage));
				}
			}
			cdCurrentClass = (iterClasses.hasNext() ? (ClassDefinition)iterClasses.next() : null);
		} while (cdCurrentClass!=null);;
		// The descendant pass runs only when at least one descendant exists, and unlike the
		// ancestor pass it does not revisit the starting class.
		iterClasses = cdStartingClass.getDescendantIter();
		if (iterClasses.hasNext())
		{
			cdCurrentClass = (ClassDefinition)iterClasses.next();
			do
			{
				String sRuleSetName = cdCurrentClass.getRuleSetName();
				
				if (!((IAuthorization)aThread.getAuthorization()).getRuleSets().containsIgnoreVersion(sRuleSetName))
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug("DescribeUtils.getNetworksByClass(): User cannot access ruleset "+sRuleSetName+"; skipping inclusion in network display.");
					}
					
				}
				else
				{
					RuntimeDeclarativeClass rdcCandidate = getManager().getRuntimeClass(aThread,cdCurrentClass.getName());
					if (rdcCandidate!=null && rdcCandidate.hasRulesDefinedOn("Rule-Declare-Expressions"))
					{
						ClipboardPage cpSourcePage = aThread.createPage(cdCurrentClass.getName(),null);
						hmResults.put(cdCurrentClass.getName(),getManager().getLegacyNetwork(aThread,1, cpSourcePage));
					}
				}
				cdCurrentClass = iterClasses.hasNext() ? (ClassDefinition)iterClasses.next() : null;
			} while (cdCurrentClass!=null);;
		}
		return(hmResults);
	}
	
	/**
	 * Delegates to the global cache's getRuleIfPresent, unlike the getOrCreateRule calls used
	 * elsewhere in this class.
	 */
	public BaseRule getRuleIfPresent(String aInsKey)
	{
		return(getGlobalCache().getRuleIfPresent(aInsKey));
	}
	
	/**
	 * Fills aTracePage with one start node for each distinct network that computes the named
	 * property. Loop errors go into aMessageSet, and when no network is found a single stub
	 * property node is added instead. Classes to search are gathered first from the rules that
	 * change the leaf property, then each class's legacy network is scanned for matching variable
	 * designations.
	 */
	public void describeDeclarativeNetworks(IPRThread aThread, Set aMessageSet, ClipboardPage aTracePage, String aClassName, String aPropertyReference, boolean aForward)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Describing declarative network for property  %s, in class %s",aPropertyReference,aClassName);
		}
		// Normalises the reference to start with a dot so that PropertyReferencePool parses it
		// relative to the page; for example "Total" becomes ".Total". The stub node at the end
		// also uses this normalised form.
		if (!aPropertyReference.startsWith("."))
		{
			aPropertyReference = "."+aPropertyReference;
		}
		
		// Setup the trace page.
		aTracePage.putString("pyClassName", aClassName);
		aTracePage.putString("pxCreateDateTime", aThread.getDateTimeUtils().getCurrentTimeStamp());
		aTracePage.putString("pxDirection", (aForward ? "forward" : "backward"));
		// pxStartNodes receives the start-node pages; the fallback stub further down is added only
		// when this list is still empty.
		ClipboardProperty propStartNode = aTracePage.getProperty("pxStartNodes");
		
		ClipboardPage cpDummyLookup = aThread.createPage(aClassName,null);
		PropertyReference.I propRef = PropertyReferencePool.get(aPropertyReference,true);

		// Walks the reference from a dummy page of aClassName to find the class that holds its
		// last property. A null result skips candidate gathering, which leaves relatedClasses
		// empty, so the stub node is the only result.
		String leafClass = ReferenceEmitter.getClassByWalking(aThread, cpDummyLookup, propRef, true);
		
		List<String> relatedClasses = new ArrayList<>();
		
		if (leafClass != null) {
			// The candidates are the change references the processing support knows for the leaf
			// class and the bare last property name.
			List<AtomicChangeReference> changeRefList = PREngineProvider.getExec().getProcessingSupport().getPropertyCandidates(aThread, leafClass, propRef.getLastProperty());
			
			if (changeRefList != null && changeRefList.size() != 0) 
			{					
				for (int i=0; i < changeRefList.size(); i++)
				{
					AtomicChangeReference acrEntry = changeRefList.get(i);	
					BaseRule referencingRule = acrEntry.getRule();
					
					// A declarative rule contributes its applies-to class directly. A decision
					// rule is followed through the rules that require it, until declarative rules
					// are reached. Any other rule type aborts the whole description with
					// IllegalStateException.
					if (referencingRule instanceof DeclarativeRuleInternal) {
						if (!relatedClasses.contains(referencingRule.getAppliesTo())) {
							relatedClasses.add(referencingRule.getAppliesTo());
						}
					} else if (referencingRule instanceof DecisionRuleImpl) {
						RuntimeDeclarativeClass rdcEntry = getManager().getRuntimeClass(aThread, referencingRule.getAppliesTo());
						if (rdcEntry!=null) 
						{				
							List lstRequiredRuleRefs = rdcEntry.getRulesThatRequire(aThread, referencingRule.getObjClass(), ((DecisionRule)referencingRule).getPurpose());
							if (lstRequiredRuleRefs!=null && lstRequiredRuleRefs.size()>0) 
							{
								// Breadth-first work list: alConsiderPool is the queue and
								// alConsidered holds the handles already processed. If decision
								// rule A is required by B and B by A, A's handle is recorded on
								// the first pass, so meeting A again from B is skipped rather than
								// looping.
								ArrayList alConsiderPool = new ArrayList(lstRequiredRuleRefs);
								ArrayList alConsidered = new ArrayList();
								
								while (alConsiderPool.size()!=0) 
								{
									RequiredRuleReference rrrEntry = (RequiredRuleReference)alConsiderPool.remove(0);
									BaseRuleImpl brRequired = getGlobalCache().getOrCreateRule(aThread, rrrEntry.getSourceRuleInsKey());
									if (brRequired==null || alConsidered.contains(brRequired.getHandle()))
									{
										continue;
									}
									
									
									// A required declarative rule ends its branch by adding its
									// class; a required decision rule extends the queue with the
									// rules that require it in turn.
									if (brRequired instanceof DeclarativeRuleInternal) {
										// The applies-to class of the required rule is added here.
										if (!relatedClasses.contains(brRequired.getAppliesTo())) {
											relatedClasses.add(brRequired.getAppliesTo());
										}
									} else if (brRequired instanceof DecisionRuleImpl) {
										RuntimeDeclarativeClass rdcRequired = getManager().getRuntimeClass(aThread, brRequired.getAppliesTo());
										if (rdcRequired!=null) 
										{								
											List lstChainedRuleRefs = rdcRequired.getRulesThatRequire(aThread, brRequired.getObjClass(), ((DecisionRule)brRequired).getPurpose());
											if (lstChainedRuleRefs!=null && lstChainedRuleRefs.size()>0) 
											{
												alConsiderPool.addAll(lstChainedRuleRefs);
											}
										}
									} else {
										throw new IllegalStateException("Unhandled rule type from required rule reference");
									}		
									
									alConsidered.add(brRequired.getHandle());									
								}
							}
						}
					} else {
						throw new IllegalStateException("Unhandled rule type");
					}
				}
			}
		}		
		
		// Holds the interned signatures of the networks already placed on the trace page, so that
		// two start designations leading through the same rules and paths produce one start node.
		Set<String> networkSignatures = new HashSet<>();
				
		// relatedClasses is consumed as a queue. For each class, every variable designation whose
		// last property name equals the requested one counts as a match, so designations ending in
		// .Order.Total and .Total both match a request for .Total.
		while (relatedClasses.size()!=0) {
			String sCheckClass = relatedClasses.remove(0);
			cpDummyLookup = aThread.createPage(sCheckClass, null);
			
			LegacyNetwork lnSource = getManager().getLegacyNetwork(aThread,1, cpDummyLookup);
			
			Map mapVarDesigs = lnSource.getVariableDesignations();
			if (mapVarDesigs==null) continue;
			Iterator iterEntries = mapVarDesigs.entrySet().iterator();
			while (iterEntries.hasNext())
			{
				Map.Entry meMapping = (Map.Entry)iterEntries.next();
				
				PropertyReference.I varDesRef = PropertyReferencePool.get((String) meMapping.getKey(), true);
	
				if (varDesRef.getLastProperty().equals(propRef.getLastProperty())) {	
					SyncVariableDesignationImpl varDesignation = (SyncVariableDesignationImpl)meMapping.getValue();
					
					// Only designations with at least one computing rule become start nodes, in
					// the forward direction as well as the backward one.
					if (varDesignation.getRulesThatCompute().size() > 0) {
				
					try
					{
						StringBuilder networkSignature = StringBuilderFactory.acquire();
						// Each start node gets a fresh visited set, so a property expanded under
						// one start node can still appear under another.
						ClipboardPage cpStartNode = this.createVariableNode(aThread, varDesignation, aForward, true, networkSignature, new HashSet<>());	
						
						String sClassOfProperty = cpStartNode.getString("pyClassName");
						ClassDefinition cdStartNodeClass = aThread.getDatabase().getClassDef(sClassOfProperty);
						if (cdStartNodeClass!=null)
						{
							// Collect the classes the start node is referenced from
							ClipboardProperty cpRefClasses = cpStartNode.getProperty("pyRefClasses");
							cpRefClasses.clearValue();
							// first add the direct class where the property exists
							cpRefClasses.add(cdStartNodeClass.getName());
							
							RulesetList rslUser =  ((IAuthorization)aThread.getAuthorization()).getRuleSets();
							Iterator iterDescendents = cdStartNodeClass.getDescendantIter();
							while (iterDescendents.hasNext())
							{
								ClassDefinition cdDescendent = (ClassDefinition) iterDescendents.next();
								if(rslUser.containsIgnoreVersion(cdDescendent.getRuleSetName()))
								{	
									cpRefClasses.add(cdDescendent.getName());
								}
							}	
							
							ClipboardProperty propRules = cpStartNode.getProperty("pxInputNodes");
							// Clipboard list properties are indexed from 1, hence i+1 here and j+1
							// below.
							for(int i=0; i<propRules.size(); i++)
							{
								String sRuleKey = propRules.getPageValue(i+1).getString("pxRuleKey");
								// Input nodes with an empty rule key have no rule definition to
								// look up, so they contribute no class.
								if(!sRuleKey.equals(""))
								{
									BaseRule brCheck = getGlobalCache().getOrCreateRule(aThread, sRuleKey);
									if(brCheck!=null)
									{
										String sRuleAppliesTo = brCheck.getAppliesTo();								
										boolean bDoNotAdd = false;
										for(int j=0; j<cpRefClasses.size() && !bDoNotAdd; j++)
										{
											if(cpRefClasses.getStringValue(j+1).equalsIgnoreCase(sRuleAppliesTo))
												bDoNotAdd=true;
										}	
										if (!bDoNotAdd)
										{
											cdStartNodeClass = aThread.getDatabase().getClassDef(sRuleAppliesTo);
											cpRefClasses.add(cdStartNodeClass.getName());
											iterDescendents = cdStartNodeClass.getDescendantIter();
											while (iterDescendents.hasNext())
											{
												ClassDefinition cdDescendent = (ClassDefinition) iterDescendents.next();
												if(rslUser.containsIgnoreVersion(cdDescendent.getRuleSetName()))
												{	
													cpRefClasses.add(cdDescendent.getName());
												}
											}	
										}
									}
								}
							} 
						}

						// exchangeForString returns the builder's text and hands the builder back
						// to the factory. The text is the concatenation of rule keys and paths in
						// traversal order, so only the first start node with a given sequence is
						// kept.
						String netSig = StringBuilderFactory.exchangeForString(networkSignature).intern();
						if (!networkSignatures.contains(netSig)) {
							networkSignatures.add(netSig);
							propStartNode.add(cpStartNode);
						}
					}
					catch(DeclarativeInfinineLoopException dilEx)
					{
						// A loop found while expanding this designation is reported as a
						// tab-separated DeclarativeLoop entry with the property reference and the
						// exception message; the remaining designations are still processed.
						aMessageSet.add("DeclarativeLoop\t"+aPropertyReference+"\t"+dilEx.getMessage());
					}	
					}
				}
			}
		}	
		// If no network is found then return a stub page for the property
		// to show it on the canvas
		if (propStartNode.size()==0)
		{
			// The stub node carries only the requested class and property, so the canvas has
			// something to show for a property that no network computes.
			ClipboardPage cpPropertyStub = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");
			cpPropertyStub.putString("pyClassName", aClassName);
			cpPropertyStub.putString("pyPropertyName", aPropertyReference);
			cpPropertyStub.putString("pxNodeName", (aPropertyReference.startsWith(".") ? aPropertyReference : "." + aPropertyReference));
			cpPropertyStub.getProperty(".pyRefClasses(1)");
			
			String sInsKey = aThread.getDictionary().getInstanceKey(aClassName, aPropertyReference); 
			// The rule key and label are filled in only when the dictionary returns a non-empty
			// instance key for the property.
			if (sInsKey.length()>0)
			{
				cpPropertyStub.putString("pxRuleKey", sInsKey);
				cpPropertyStub.putString("pyLabel", aThread.getDictionary().getLabel(aClassName, aPropertyReference));
			}
			propStartNode.add(cpPropertyStub);
		}
		return;
	}
	
	/**
	 * Creates a variable node and recursively expands its connected rule nodes.
	 */
	private ClipboardPage createVariableNode(IPRThread aThread, SyncVariableDesignationImpl aVarDesig, boolean aIsForward, boolean aGetPathInfoFromRule, StringBuilder aNetworkSignature, Set<String> variableNodes)
	{
		// The node type string is shared with the stub node and with the property pages built by
		// the lookup methods further down.
		ClipboardPage cpVariableNode = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");
		String sPropertyClass = aVarDesig.getClassName();
		String sPropertyName = aVarDesig.getPropertyName();
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Creating variable node for property %s in class %s ",sPropertyName,sPropertyClass);
		}
		
		// Both path fields start as the designation's property path; applyVariableNodePathInfo may
		// later replace them with the display forms found in the rule's references.
		cpVariableNode.putString("pxUnmodifiedPath", aVarDesig.getPropertyPath());
		cpVariableNode.putString("pxFullNodeName", aVarDesig.getPropertyPath());
		cpVariableNode.putString("pyPropertyName", sPropertyName);
		cpVariableNode.putString("pxNodeName", aVarDesig.getPropertyPath());
		// pyClassName is whatever the dictionary reports as the property class for this class and
		// property pair. describeDeclarativeNetworks reads this value to build pyRefClasses.
		cpVariableNode.putString("pyClassName", aThread.getDictionary().getPropertyClass(sPropertyClass, sPropertyName));
		
		String sInsKey = aThread.getDictionary().getInstanceKey(sPropertyClass, sPropertyName);		
		if (sInsKey!=null && sInsKey.length()>0)
		{
			cpVariableNode.putString("pxRuleKey", sInsKey);
			String sLabel = aThread.getDictionary().getLabel(sPropertyClass, sPropertyName);
			if (sLabel!=null && sLabel.length()>0)
			{
				cpVariableNode.putString("pyLabel", sLabel);
			}
		}

		if (aNetworkSignature != null) {
			// Appends the node's rule key followed by its unmodified path. For example, key K1 and
			// path .Total add "K1.Total" to the signature, before any child nodes add theirs.
			aNetworkSignature.append(cpVariableNode.getString("pxRuleKey")).append(cpVariableNode.getString("pxUnmodifiedPath"));
		}
		
		// Remembers the first connected rule; only that rule is used as the source of path
		// information for this node.
		ChainingRuleDesignation crdRelativeNodeInfoSource = null;

		// Walk the variable's connected rules.
		if (aIsForward)
		{			
			ListOfObjectImpl looOutputs = aVarDesig.getRulesThatUse();
			for (int i=0; i<looOutputs.getElementSize(); i++)
			{
				ChainingRuleDesignation crdEntry = (ChainingRuleDesignation)(looOutputs.getValueTable()[i]);
				if (crdRelativeNodeInfoSource==null)
				{
					crdRelativeNodeInfoSource = crdEntry;
				}

				// Process the consuming rule.
				ClipboardPage cpRuleNode = createRuleNode(aThread,crdEntry,aIsForward, aNetworkSignature, variableNodes);
				cpVariableNode.getProperty("pxOutputNodes").add(cpRuleNode);
				
				// A rule node that carries messages stops expansion of the remaining rules. The
				// early return also skips the path-info step below.
				if(cpRuleNode.hasMessages())
				{
					return cpVariableNode;
				}
			}
		}
		else
		{
			ListOfObjectImpl looInputs = aVarDesig.getRulesThatCompute();
			for (int i=0; i<looInputs.getElementSize(); i++)
			{
				ChainingRuleDesignation crdEntry = (ChainingRuleDesignation)(looInputs.getValueTable()[i]);
				if (crdRelativeNodeInfoSource==null)
				{
					crdRelativeNodeInfoSource = crdEntry;
				}

				// Process the computing rule.
				ClipboardPage cpRuleNode = createRuleNode(aThread, crdEntry, aIsForward,
						aNetworkSignature, variableNodes);
				cpVariableNode.getProperty("pxInputNodes").add(cpRuleNode);
				
				if(cpRuleNode.hasMessages())
				{
					return cpVariableNode;
				}	
			}
		}
		
		// Fill in path and property name information.
		if (aGetPathInfoFromRule && crdRelativeNodeInfoSource!=null)
		{
			this.applyVariableNodePathInfo(aThread, cpVariableNode, crdRelativeNodeInfoSource.getSourceRule(), aVarDesig, false);
		}
		
		return cpVariableNode;
	}
	
	/**
	 * Populates variable node path information from the defining rule, falling back to
	 * the rule references for inputs.
	 */
	private void applyVariableNodePathInfo(IPRThread aThread, ClipboardPage aVariablePageTarget, DeclarativeRuleImpl  aSource, SyncVariableDesignationImpl aVarDesig, boolean aIsInput)
	{
		// If this is an input process the watch list, otherwise process the target list.
		List lstRefList = (aIsInput ? aSource.getWatchReferences() : (aSource instanceof ExpressionRule ? ((ExpressionRuleImpl)aSource).getTargetReferences() : null));
		boolean bFoundMatch = false;
		
		if (lstRefList!=null)
		{
			// The first matching reference wins, because the loop condition stops as soon as
			// bFoundMatch is set.
			for (int i=0; i<lstRefList.size() && bFoundMatch==false; i++)
			{
				ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI)lstRefList.get(i);
							
				// A BoundReference matches only when its whole original reference equals the
				// designation's path. A FlexibleReference matches when the designation's path ends
				// with the original reference.
				if (itrEntry instanceof BoundReference)
				{
					String sOrigRef = itrEntry.getOriginalReference();
					PropertyReference.I prOrigRef = PropertyReferencePool.get(sOrigRef,true);
					if (prOrigRef.equals(aVarDesig.getPropertyPathReference()))
					{
						bFoundMatch = true;
						String sFullRef = itrEntry.getRelativeQualifiedReference();
						String sUnmodifiedRef = itrEntry.getUnmodifiedReference();
						// An empty relative-qualified reference falls back to the original
						// reference, and an empty unmodified reference falls back to the resulting
						// full reference.
						if (sFullRef==null || sFullRef.equals(""))
						{
							sFullRef = sOrigRef;
						}
						if (sUnmodifiedRef==null || sUnmodifiedRef.equals(""))
						{
							sUnmodifiedRef = sFullRef;
						}
						
						// If subscript is * then display as empty 
						PropertyReference.I prRefForDisplay = PropertyReferencePool.get(sUnmodifiedRef,true);
						String sPropertyNameRendered = prRefForDisplay.getNodeName(prRefForDisplay.size()-1);
						
						if(prRefForDisplay.hasSubscript(prRefForDisplay.size()-1))
						{
							Object objSubscript = prRefForDisplay.getSubscript(prRefForDisplay.size()-1);
							if(objSubscript.equals("*"))
								objSubscript="";
							sPropertyNameRendered += "("+objSubscript+")";
						}	
						
						aVariablePageTarget.putString("pyPropertyName", sPropertyNameRendered);
						aVariablePageTarget.putString("pxFullNodeName", sFullRef);
						aVariablePageTarget.putString("pxUnmodifiedPath", sUnmodifiedRef);
					}
				}
				else if (itrEntry instanceof FlexibleReference)
				{
					String sOrigRef = itrEntry.getOriginalReference();
					PropertyReference.I prOrigRef = PropertyReferencePool.get(sOrigRef,true);
					PropertyReference.I prVarDeisgRef = aVarDesig.getPropertyPathReference();
					if (prVarDeisgRef.endsWith(prOrigRef,false))
					{
						bFoundMatch = true;
						String sFullRef = itrEntry.getRelativeQualifiedReference();
						String sUnmodifiedRef = itrEntry.getUnmodifiedReference();
						if (sFullRef==null || sFullRef.equals(""))
						{
							sFullRef = sOrigRef;
						}
						if (sUnmodifiedRef==null || sUnmodifiedRef.equals(""))
						{
							sUnmodifiedRef = sFullRef;
						}
						
						// If subscript is * then display as empty 
						PropertyReference.I prRefForDisplay = PropertyReferencePool.get(sUnmodifiedRef,true);
						String sPropertyNameRendered = prRefForDisplay.getNodeName(prRefForDisplay.size()-1);
						
						if(prRefForDisplay.hasSubscript(prRefForDisplay.size()-1))
						{
							Object objSubscript = prRefForDisplay.getSubscript(prRefForDisplay.size()-1);
							if(objSubscript.equals("*"))
								objSubscript="";
							sPropertyNameRendered += "("+objSubscript+")";
						}	
						
						aVariablePageTarget.putString("pyPropertyName", sPropertyNameRendered);
						// The load context is the prefix of the designation path that lies before
						// the matched tail. With a designation of size 4 and an original reference
						// of size 2, the prefix is subReference(0,3), and pxFullNodeName becomes
						// that prefix's text followed by sFullRef.
						String sLoadContext = prVarDeisgRef.subReference(0, prVarDeisgRef.size() - prOrigRef.size() + 1).toString();
						aVariablePageTarget.putString("pxFullNodeName", sLoadContext + sFullRef);
						aVariablePageTarget.putString("pxUnmodifiedPath", sUnmodifiedRef);
					}
				}
			}
		}
		
		// This fallback applies only to inputs with no direct match. It walks the source rule's
		// referenced rules breadth-first, resolving each one as a decision rule on the source's
		// applies-to runtime class, and stops at the first matching watch reference.
		if (bFoundMatch==false && aIsInput==true)
		{
			List lstReferencedRules = aSource.getRuleReferences();
			if (lstReferencedRules!=null && lstReferencedRules.size()>0)
			{
				RuntimeDeclarativeClass rdcSource = getManager().getRuntimeClass(aThread, aSource.getAppliesTo());
				if (rdcSource!=null)
				{
					ArrayList alProcessThese = new ArrayList(lstReferencedRules);
					while(bFoundMatch==false && alProcessThese.size()!=0)
					{
						ReferencedRule rrEntry = (ReferencedRule)alProcessThese.remove(0);
						
						// Get the referenced rule by searching the class list for the class, then the specific rule from the list.
						DecisionRuleImpl drMatch = rdcSource.getDecisionRule(rrEntry.getObjClass(), rrEntry.getPurpose());
						if (drMatch!=null)
						{
							List lstWatchRefs = drMatch.getWatchReferences();
							if (lstWatchRefs!=null && lstWatchRefs.size()>0)
							{
								// The fallback loop walks drMatch's watch references.
								for (int i=0; i<lstWatchRefs.size() && bFoundMatch==false; i++)
								{
									ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI)lstWatchRefs.get(i);
												
									// Only WalkingReference watch entries are considered, matched
									// by whether the designation path ends with their
									// relative-qualified reference.
									if (itrEntry instanceof WalkingReference)
									{
										String sOrigRef = itrEntry.getRelativeQualifiedReference();
										PropertyReference.I prOrigRef = PropertyReferencePool.get(sOrigRef,true);
										PropertyReference.I prVarDeisgRef = aVarDesig.getPropertyPathReference();
										if (prVarDeisgRef.endsWith(prOrigRef,false))
										{
											bFoundMatch = true;
											// The full node name is the designation prefix before
											// the matched tail, joined with the walking reference
											// text; the unmodified path is copied from that
											// reference.
											aVariablePageTarget.putString("pxFullNodeName", prVarDeisgRef.subReference(0,prVarDeisgRef.size()-prOrigRef.size()+1).toString()+prOrigRef.toString());
											aVariablePageTarget.putString("pxUnmodifiedPath", itrEntry.getUnmodifiedReference());
										}
									}
								}
							}
							
							// Walk further.
							if (bFoundMatch==false)
							{
								// When a decision rule's own watch references give no match, the
								// rules it references are queued, so the search goes deeper
								// through chains of decision rules.
								List lstMoreRuleRefs = drMatch.getRuleReferences();
								if (lstMoreRuleRefs!=null && lstMoreRuleRefs.size()>0)
								{
									alProcessThese.addAll(lstMoreRuleRefs);
								}
							}
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Creates a rule node and recursively expands its connected variable nodes.
	 */
	private ClipboardPage createRuleNode(IPRThread aThread,ChainingRuleDesignation aRule,boolean aIsForward, StringBuilder aNetworkSignature, Set<String> variableNodes)
	{
		// Process the sequencing rule.
		ClipboardPage cpRuleNode = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Rule", "");
		// The node starts with the designation's own key, purpose and page context; these may be
		// replaced below once the stored definition is opened.
		String ruleKey = aRule.getRuleKey();
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Creating rule node for rule %s ",ruleKey);
		}
						
		cpRuleNode.putString("pxRuleKey", ruleKey);
		cpRuleNode.putString("pxNodeName", aRule.getRulePurpose());	
		String sPageContext = aRule.getPageContext();
		if (sPageContext!=null)
		{
			cpRuleNode.putString("pxPageContext",sPageContext);
		}
		
		// Add the actual expression to the node.
		boolean expressionUsesAggregateLeafProperty = false;
		// A rule definition is opened only for a non-empty key. A database failure becomes a
		// ChainingException that carries the key.
		if (aRule.getRuleKey().length()>0) {
		
			Database dbRef = aThread.getDatabase();
		    StringMap keys = aRule.getSourceRule().getActivityKeys(0);
			
			
			ClipboardPage cpRuleDef = null;
		    try {
		      cpRuleDef = dbRef.open(keys, true);
		    }
		    catch (DatabaseException de) {
		      throw new ChainingException("Unable to open: " + aRule.getRuleKey(), null, null, de.getMessage());
		    }
			if (cpRuleDef!=null)
			{
				// To ensure that the rule page context is correct, resolve the key to the instance and look the page context on that instance up.				
				if (!cpRuleDef.getString("pzInsKey").equals(aRule.getRuleKey()))
				{
					DeclarativeRuleImpl newRule = null;
					
					try
					{
						newRule = (DeclarativeRuleImpl)getGlobalCache().getOrCreateRule(aThread, cpRuleDef);
					}
					catch (com.lanritec.belvarex.pub.database.DatabaseException ex)
					{
						oLog.debug("Database error while creating BaseRule instance for "+cpRuleDef.getString("pzInsKey"));
					}
					
					if (newRule!=null)
					{
						aRule = new ChainingRuleDesignation(aRule.getNetwork(), newRule, aRule.getLoadContext(), getManager());
					
						cpRuleNode.putString("pxRuleKey", aRule.getRuleKey());
						cpRuleNode.putString("pxNodeName", aRule.getRulePurpose());	
						sPageContext = aRule.getPageContext();
						if (sPageContext!=null)
						{
							cpRuleNode.putString("pxPageContext",sPageContext);
						}
					}
				}
				
				// Copies the default expression's pyExpression. Then each pyConditionList entry is
				// copied as a new page holding only pyWhen and pyExpression.
				ClipboardPage cpTargetPage = cpRuleNode.getPage(".pyDefaultExpression");
				ClipboardPage cpSourcePage = cpRuleDef.getPage(".pyDefaultExpression");
				cpTargetPage.put(cpSourcePage.getProperty(".pyExpression"));				
				
				// Add all the conditions to the node.
				Iterator iterConditions = cpRuleDef.getProperty(".pyConditionList").iterator();
				// Becomes true if the default expression or any condition uses an expression type
				// with an aggregate leaf property. The backward input filter below then lets
				// page-mode inputs through.
				expressionUsesAggregateLeafProperty = RuleDeclareUtil.expressionTypeUsesAggregateLeafProperty(cpSourcePage.getString("pyExpressionType"));
				ClipboardProperty propTarget = cpRuleNode.getProperty(".pyConditionList");
				while (iterConditions.hasNext())
				{
					cpSourcePage = ((ClipboardProperty)iterConditions.next()).getPageValue();
					expressionUsesAggregateLeafProperty |= RuleDeclareUtil.expressionTypeUsesAggregateLeafProperty(cpSourcePage.getString("pyExpressionType"));
					
					ClipboardPage cpConditionEntry = aThread.createPage(cpSourcePage.getClassName(), "");
					cpConditionEntry.put(cpSourcePage.getProperty("pyWhen"));
					cpConditionEntry.put(cpSourcePage.getProperty("pyExpression"));
					
					propTarget.add(cpConditionEntry);
				}
			}
		}		

		if (aNetworkSignature != null) {
			// Appended after any key resolution, so the signature records the rule key actually
			// shown on the node.
			aNetworkSignature.append(cpRuleNode.getString("pxRuleKey"));			
		}
		
		// processedVarDesigs is local to this rule node and keyed on the designation's toString,
		// so it skips repeats within this rule's own list. variableNodes is shared by the whole
		// tree and keyed on class name plus property name (Order and Total give "OrderTotal"),
		// which stops recursion from expanding a property twice, including around cycles.
		Set processedVarDesigs = new HashSet();
	
		// Create the child nodes (variables)
		if (aIsForward)
		{
			ListOfObjectImpl looOutputs = aRule.getOutputVariables();
			for (int i=0; i<looOutputs.getElementSize(); i++)
			{
				SyncVariableDesignationImpl	svdEntry = (SyncVariableDesignationImpl)(looOutputs.getValueTable()[i]);
			
				String key = svdEntry.toString().intern();
				if (!processedVarDesigs.contains(key))
				{
					processedVarDesigs.add(key);
					String propertyName = svdEntry.getPropertyName();
					String className = svdEntry.getClassName();
					String variableNodeKey = className + propertyName;
					if (!variableNodes.contains(variableNodeKey))
					{
						variableNodes.add(variableNodeKey);
						ClipboardPage cpVarNode = this.createVariableNode(aThread, svdEntry, aIsForward, false, aNetworkSignature, variableNodes);
						// !aIsForward selects the reference list: forward children are outputs of
						// this rule and are matched against its target references, while backward
						// children are inputs and are matched against its watch references.
						this.applyVariableNodePathInfo(aThread, cpVarNode, aRule.getSourceRule(), svdEntry, !aIsForward);
						cpRuleNode.getProperty("pxOutputNodes").add(cpVarNode);
					}
				}
			}
		}
		else 
		{
			ArrayList allInputVariables = new ArrayList();
			
		    boolean skipVariableCollection = false;
		    
		    DeclarativeRuleInternal sourceRule = aRule.getSourceRule();
		    // Expression rules that report usesFirstMatchInParent get no input children in
		    // backward mode.
		    if (sourceRule != null && sourceRule instanceof ExpressionRule) {
		        skipVariableCollection = ((ExpressionRuleImpl) sourceRule).usesFirstMatchInParent();
		      }

			if (!skipVariableCollection) {
		    
			ListOfObjectImpl looInputs = aRule.getInputVariables();
			for (int i=0; i<looInputs.getElementSize(); i++)
			{
				//loop through the input variables, which represent all variables which to track back for this rule, regardless of whether they've been dependencies of an exploded when
				SyncVariableDesignationImpl	svdEntry = (SyncVariableDesignationImpl)(looInputs.getValueTable()[i]);
	
				ClassInfo ciRuleClass = aThread.getDictionary().getClassInfo(aRule.getRuleClassName());
				// When the dictionary does not know the rule's class, every input is kept without
				// filtering.
				if (ciRuleClass == null)
				{
					allInputVariables.add(svdEntry);
				}
				else
				{
					String propLookupPath = svdEntry.getPropertyPath();
					
					// For context-free expressions the calling rule's page context is stripped
					// from the front of the input path. For example, a context of size 1 and a
					// path of size 3 give toString(1,3), the part after the context. If the path
					// is not longer than the context, it is used unchanged.
					if (((ExpressionRule)sourceRule).getContextBehavior().equals("Free")) {						
						
						// Input property paths are fully qualified, even for context free expressions,
						// so strip the calling rule's page context
						String callingRulePageContext = aRule.getPageContext();
						if (callingRulePageContext!=null && callingRulePageContext.length() > 0) {
							
							PropertyReference.I propLookupPathRef = PropertyReferencePool.get(propLookupPath,true);
							PropertyReference.I callingRulePageContextRef = PropertyReferencePool.get(callingRulePageContext,true);
							
							//go ahead and check sizes, confirm page context < input property path					
							if (propLookupPathRef.size() > callingRulePageContextRef.size()) {
								propLookupPath = propLookupPathRef.toString(callingRulePageContextRef.size(), propLookupPathRef.size());
							} else {
								//this should not happen, log and just procede with same
		            			if (oLog.isInfoEnabled()) {
		            				oLog.info("page context not included in prop lookup path ref for embedded context-free expr? " + callingRulePageContext + " not in " + propLookupPath);
		            			}
							}
						}
					}				
	
			
					// Filter out page, page list and page group properties unless this is an aggregate rule
					ImmutablePropertyInfo ipi = ((com.lanritec.belvarex.data.external.dictionary.EngineClassInfo)ciRuleClass).getImmutableTerminalPropertyInfo(propLookupPath, true);
					if (ipi != null && (expressionUsesAggregateLeafProperty || !(ipi.isModePageList() || ipi.isModePageGroup() || ipi.isModePage())))
					{
						allInputVariables.add(svdEntry);
					}
				}
			}
		      }

 			//create the input variables from the filtered list of variables
			Iterator iterVarDesigToProcess = allInputVariables.iterator();
			while(iterVarDesigToProcess.hasNext())
			{
				SyncVariableDesignationImpl	svdEntry = (SyncVariableDesignationImpl)iterVarDesigToProcess.next();
				
				// Unlike the forward branch, repeats are skipped with continue; the effect on the
				// per-rule set is the same.
				String key = svdEntry.toString().intern();
				if (processedVarDesigs.contains(key))
				{
					continue;
				}

				processedVarDesigs.add(key);
				String propertyName = svdEntry.getPropertyName();
				String className = svdEntry.getClassName();
				String variableNodeKey = className + propertyName;
				if (!variableNodes.contains(variableNodeKey))
				{
					variableNodes.add(variableNodeKey);
					ClipboardPage cpVarNode = this.createVariableNode(aThread, svdEntry, aIsForward, false, aNetworkSignature, variableNodes);
					this.applyVariableNodePathInfo(aThread, cpVarNode, aRule.getSourceRule(), svdEntry, !aIsForward);
					cpRuleNode.getProperty("pxInputNodes").add(cpVarNode);
				}	
			}
		}
		return cpRuleNode;
	}
	
	/**
	 * Returns the handle of the expression rule on the class that targets the property under the
	 * given page context. The result is null when the class has no runtime entry or no expression
	 * matches.
	 */
	public String getExpressionKey(IPRThread aThread, String aDefinedOnClass, String aTargetProperty, String aPageContextPath)
	{
		RuntimeDeclarativeClass rdcForClass = getManager().getRuntimeClass(aThread, aDefinedOnClass);
		if (rdcForClass==null)
		{
			return null;
		}
		
		// Allows for context bound as well as context free expressions
		ExpressionRuleImpl erMatch = rdcForClass.getExpression(aTargetProperty, aPageContextPath);
		if (erMatch!=null)
		{	
			return(erMatch.getHandle());
		}
		return null;
	}
	
	/**
	 * Chooses one "Will" expression rule among the property's change references and describes its
	 * target as a property node, or returns null. The first Bound rule whose applies-to class is
	 * the top-level class or one of its ancestors wins outright and ends the loop. Otherwise,
	 * among compatible rules, the one with the longest target property wins, and ties go to the
	 * later rule because of the <= comparison; for example, .Order.Total (12 characters) beats
	 * .Total (6).
	 */
	public ClipboardPage getTrackingInfoForTargetProperty(IPRThread aThread, String aTopLevelClassName, String aPropertyClass, String aPropertyName)
	{
		RuntimeDeclarativeClass rdcEntry = getManager().getRuntimeClass(aThread,aPropertyClass);
		if (rdcEntry==null)
		{
			return(null);
		}
		
		// Get the list of all will expression rules that target this property.
		List lstChangeRefs = rdcEntry.getChangeRefsForProperty(aThread, aPropertyName);

		
		// Select the match.
		ExpressionRuleImpl erBestMatch = null;
		AtomicChangeReferenceImpl acrMatch = null;
		
		if (lstChangeRefs!=null)
		{
			for (int i=0; i<lstChangeRefs.size(); i++)
			{
				AtomicChangeReferenceImpl acrEntry = (AtomicChangeReferenceImpl)lstChangeRefs.get(i);

				// Only consider will rules.
				if (acrEntry.getChangeType().equals("Will")==false)
				{
					continue;
				}				
				

				ExpressionRuleImpl erTargetRule = (ExpressionRuleImpl)acrEntry.getRule();
				
				// Allows for context bound as well as context free expressions
				if (erTargetRule.getContextBehavior().equals("Bound")) {
					
					// Check the bound nature of the property
					ClassInfo ciAppliesTo = aThread.getDictionary().getClassInfo(erTargetRule.getAppliesTo());
					if (ciAppliesTo.getClassName().equals(aTopLevelClassName) || ciAppliesTo.isAncestorOf(aTopLevelClassName)) {					
						erBestMatch = erTargetRule;
						acrMatch = acrEntry;
						//only need the first one for bound matches
						i=lstChangeRefs.size();
					} else {
						continue;
					}
				} 
				else if (!erTargetRule.isCompatibleWithTopLevelPageClass(aThread,aTopLevelClassName))
				{
					continue;
				}
				
				// Grab the first candidate
				if (erBestMatch==null)
				{
					erBestMatch = erTargetRule;
					acrMatch = acrEntry;
				}
				else
				{
					// Pick the long one. While either one might actually get invoked,
					// this is your best guess without actually trying to match the top level page.
					if (erBestMatch.getTargetProperty().length()<=erTargetRule.getTargetProperty().length())
					{
						erBestMatch = erTargetRule;
						acrMatch = acrEntry;
					}
				}
			}
		}
		
		//If a suitable rule is found, fill in a response node.
		ClipboardPage cpTargetPropertyPage = null;
		ITrackableReference itrMatch = null;
		if (erBestMatch!=null)
		{
			// The target reference is looked up for the winning change reference; without one, no
			// page is built.
			itrMatch = erBestMatch.getTargetReference(acrMatch);
		}
		if (itrMatch!=null)
		{
			cpTargetPropertyPage = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");
			cpTargetPropertyPage.putString("pyClassName", acrMatch.getChangeClass());
			cpTargetPropertyPage.putString("pyPropertyName", acrMatch.getChangeProperty());
			cpTargetPropertyPage.putString("pxNodeName", itrMatch.getOriginalReference());
			
			try
			{
				// The property definition is opened by its Rule-Obj-Property keys. A missing
				// definition adds an UnknownProperty message, and a database error is logged and
				// makes the method return null.
				HashStringMap hsmPropertyKeys = new HashStringMap();
				hsmPropertyKeys.putString("pxObjClass", "Rule-Obj-Property");
				hsmPropertyKeys.putString("pyClassName", aPropertyClass);
				hsmPropertyKeys.putString("pyPropertyName", acrMatch.getChangeProperty());
				
				ClipboardPage cpPropDef = aThread.getDatabase().open(hsmPropertyKeys,false);
				if (cpPropDef==null)
				{
					cpTargetPropertyPage.addMessage("UnknownProperty\t"+aPropertyClass+"."+acrMatch.getChangeProperty());
				}
				else
				{
					cpTargetPropertyPage.putString("pyLabel", cpPropDef.getString("pyLabel"));
					cpTargetPropertyPage.putString("pxRuleKey",cpPropDef.getString("pzInsKey"));
				}
			}
			catch(DatabaseException dbEx)
			{
				oLog.error("Error locating property definition: "+aPropertyClass+"."+acrMatch.getChangeProperty(),dbEx);	
				cpTargetPropertyPage = null;
			}
		}
		return(cpTargetPropertyPage);
	}
	
	/**
	 * Selects the variable designations in the class's legacy network that rules use (aTrackable
	 * true) or that rules compute (false). It builds a property page with label and key for each
	 * one and writes the number selected into pxResultCount. A class with no designations gets an
	 * UnknownClass message instead.
	 */
	public void getPropertiesForExpressions(IPRThread aThread, ClipboardPage aResultPage, String aTopLevelClassName, boolean aTrackable)
	{	
		// Setup a dummy page and get the legacy network.
		ClipboardPage cpDummy = aThread.createPage(aTopLevelClassName,null);
		LegacyNetwork lnRef = getManager().getLegacyNetwork(aThread,1, cpDummy);
		Map mapAllDesigs = lnRef.getVariableDesignations();
		if (mapAllDesigs==null)
		{
			aResultPage.addMessage("UnknownClass\t"+aTopLevelClassName);
		}
		else
		{
			// Get all of the possible variable designations.
			ArrayList alTrackThese = new ArrayList();
			Iterator iterVarDesigs = mapAllDesigs.values().iterator();
			while(iterVarDesigs.hasNext())
			{
				SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl)iterVarDesigs.next();
				if (aTrackable==true)
				{
					if (svdEntry.getRulesThatUse().size()>0)
					{
						alTrackThese.add(svdEntry);
					}
				}
				else if (svdEntry.getRulesThatCompute().size()>0)
				{
					alTrackThese.add(svdEntry);
				}
			}
			
			// Open the corresponding property info.
			for (int i=0; i<alTrackThese.size(); i++)
			{
				SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl)alTrackThese.get(i);
				// Each page records the designation's class, property name and path, then is
				// completed from the stored property definition when it can be opened.
				ClipboardPage cpPropertyEntry = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");
				cpPropertyEntry.putString("pyClassName", svdEntry.getClassName());
				cpPropertyEntry.putString("pyPropertyName", svdEntry.getPropertyName());
				cpPropertyEntry.putString("pxNodeName", svdEntry.getPropertyPath());
				
				try
				{
					HashStringMap hsmPropertyKeys = new HashStringMap();
					hsmPropertyKeys.putString("pxObjClass", "Rule-Obj-Property");
					hsmPropertyKeys.putString("pyClassName", svdEntry.getClassName());
					hsmPropertyKeys.putString("pyPropertyName", svdEntry.getPropertyName());
					
					ClipboardPage cpPropDef = aThread.getDatabase().open(hsmPropertyKeys,false);
					if (cpPropDef==null)
					{
						cpPropertyEntry.addMessage("UnknownProperty\t"+svdEntry.getClassName()+"."+svdEntry.getPropertyName());
					}
					else
					{
						cpPropertyEntry.putString("pyLabel", cpPropDef.getString("pyLabel"));
						cpPropertyEntry.putString("pxRuleKey", cpPropDef.getString("pzInsKey"));
					}
				}
				catch(DatabaseException dbEx)
				{
					oLog.error("Error locating property definition: "+svdEntry.getClassName()+"."+svdEntry.getPropertyName(),dbEx);					
					cpPropertyEntry = null;
				}
			}

			// Set the total indicator.
			ClipboardProperty propTotal = aResultPage.getProperty("pxResultCount");
			// The count is the number of designations selected, whether or not their property
			// definitions could be opened.
			propTotal.setValue(alTrackThese.size());
		}
		return;
	}
	/**
	 * Builds a single start node by exact lookup of the reference in the class's network, without
	 * a network signature, and stores it as the single-valued pxStartNode. An unknown reference
	 * adds an UnknownProperty message and returns before pxDirection is set.
	 */
	public void describeDeclarativeNetworks_Deprecated(IPRThread aThread, ClipboardPage aTracePage, String aClassName, String aStartReference, boolean aForward)
	{
		oLog.debug("Describing declarative network for property  %s, in class %s",aStartReference,aClassName);
		if (!aStartReference.startsWith("."))
		{
			aStartReference = "."+aStartReference;
		}
		
		ClipboardPage cpDummyLookup = aThread.createPage(aClassName,null);
		LegacyNetwork lnSource = getManager().getLegacyNetwork(aThread,1, cpDummyLookup);
		
		// Setup the trace page.
		aTracePage.putString("pyClassName", aClassName);
		aTracePage.putString("pxCreateDateTime", aThread.getDateTimeUtils().getCurrentTimeStamp());
		SyncVariableDesignationImpl svdEntry = null;
		svdEntry = (SyncVariableDesignationImpl)lnSource.getVariableDesignation(aStartReference);
		if (svdEntry==null)
		{
			// giving up.
			aTracePage.addMessage("UnknownProperty\t"+aStartReference);
			return;
		}
		aTracePage.putString("pxDirection", (aForward ? "forward" : "backward"));
		// A null signature builder turns off every signature append in the recursion.
		ClipboardPage cpStartNode = createVariableNode(aThread, svdEntry, aForward, true, null, new HashSet());		
		aTracePage.getProperty("pxStartNode").setValue(cpStartNode);
		return;
	}

	public List<CacheSummary> listCaches() {
		ArrayList<CacheSummary> alResults = new ArrayList<CacheSummary>();
		// The closure receives this instance and the result list it fills for each qualifying
		// cache manager.
		PREngineProvider.getExec().forEachQualifyingDeclarativeCacheManager(new DescribeUtilsImplClosure(this, alResults));
		return alResults;
	}

	public CacheDetail getCacheDetail(String aCacheKey) {
		// Like getCacheClassDetail below, this queries only this instance's own manager;
		// dumpToReportForTenant queries the manager it is given instead.
		return getManager().getCacheDetail(aCacheKey);
	}

	public CacheClassDetail getCacheClassDetail(String aCacheKey, String aClassName) {
		return getManager().getCacheClassDetail(aCacheKey, aClassName);
	}	
	
	/**
	 * Returns the handle of the first expression rule whose target matches the reference. The
	 * result is null when there is no match or a database error occurs, because the list below is
	 * created only once a match exists.
	 */
	public String getMatchingTargetInsKey(IPRThread aThread, String aTopLevelPageClass, String aPropertyReference) {

		List<ExpressionRule> erMatch = getExpressionRulesForTargetReference(aThread, aTopLevelPageClass, aPropertyReference);
		
		if (erMatch==null)
		{
			return null;
		}
		
		return ((ExpressionRuleImpl)erMatch.get(0)).getHandle();
		
	}
	/**
	 * Case-insensitive match of a subscript of the form (Param.word) with optional spaces inside
	 * the parentheses. For example, .Lines(Param.Index).Price becomes .Lines().Price.
	 */
	private static final Pattern PATTERN_STRIP_PARAM_REFERENCES = Pattern.compile("(?i)\\(\\s*param\\.\\w+\\s*\\)");
	public List<ExpressionRule> getExpressionRulesForTargetReference(IPRThread aThread, String aTopLevelPageClass, String aPropertyReference) {
		
		// Strip out any (Param.XXX) subscripts, since they can throw off the collection code
		String strPropertyReference = aPropertyReference;
		// The cheap lower-case contains check skips the regex when no "param." appears in the
		// reference.
		if (strPropertyReference.toLowerCase().contains("param.")) {
			aPropertyReference = PATTERN_STRIP_PARAM_REFERENCES.matcher(strPropertyReference).replaceAll("()");
		}
		
		List<ExpressionRule> results = null;
		
		try {
			// The emitter splits the reference from the top-level class. Its last part gives the
			// leaf class and leaf property, and substring(1) drops the leading dot, so .Price
			// becomes Price.
			ReferenceEmitter reCollector = new ReferenceEmitter(null, aTopLevelPageClass, "", aTopLevelPageClass, aPropertyReference, null, false);

			List lstParts = reCollector.getReferenceParts();
			
			String sLeafClass = ((ReferencePart)lstParts.get(lstParts.size()-1)).getLeafClass();
			String sLeafProp = ((ReferencePart)lstParts.get(lstParts.size()-1)).getLeafProperty().substring(1);
			
			List lstRefs = PREngineProvider.getExec().getProcessingSupport().getPropertyCandidates(aThread, sLeafClass, sLeafProp);
						
			if (lstRefs!=null) {
				for (int i=0; i<lstRefs.size(); i++) {
					AtomicChangeReference acrEntry = (AtomicChangeReference)lstRefs.get(i);
										
					// Only consider will rules.
					if (acrEntry.getChangeType().equals("Will")==false)
					{
						continue;
					}
					
					// Whether the whole reference matches the rule's target is decided by
					// DeclarativeSupport; the leaf-level candidate lookup only narrows the list.
					if (DeclarativeSupport.doesTargetMatchReference(aThread, aTopLevelPageClass, aPropertyReference, acrEntry)) {
						if (results==null) {
							results = new ArrayList<>();
						}
						results.add((ExpressionRuleImpl)acrEntry.getRule());
					}
				}
			}
	    } catch (DatabaseException dbEx) {
	    	// On a database error the worst step status is backed out and null is returned, which
	    	// the caller getMatchingTargetInsKey passes through.
	    	oLog.warn("An error occurred while examining reference", dbEx);
	    	aThread.getStepStatus().backoutWorst();
	    	return null;
	    }
    
		return results;
	}		

	public int getSharedClassCount() {		
		// Both this method and getUsageStatistics below simply return the values reported by this
		// instance's manager.
		return getManager().getCachedRuntimeDeclarativeClassCount();
	}

	public StringMap getUsageStatistics() {		
		return getManager().getUsageStatistics();
	}

	/**
	 * The PrintWriter writes into the same jar stream, so text lands in whichever entry is
	 * currently open. In a multi-tenant environment each qualifying manager is dumped through the
	 * closure; otherwise only this manager is dumped, with no folder prefix. Closing the jar
	 * stream finishes the archive and also closes aTargetFile.
	 */
	public void dumpToReport(OutputStream aTargetFile) throws IOException {
	
		JarOutputStream zosDeclReports = new JarOutputStream(aTargetFile);
		final PrintWriter pwCurrentReport = new PrintWriter(zosDeclReports);
		final boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();

		if( isMTEnv) {
			PREngineProvider.getExec().forEachQualifyingDeclarativeCacheManager(new DescribeUtilsImplClosure2(this, zosDeclReports, pwCurrentReport));
		} else {
			dumpToReportForTenant(zosDeclReports, pwCurrentReport, this.getManager(), false);
		}

		zosDeclReports.flush();
		zosDeclReports.close();
	}

	/**
	 * Writes Summary.csv, then one RSLn-Rules.csv, RSLn-Props.csv and RSLn-RRefs.csv for each
	 * cache, under a "Tenant - name" folder in multi-tenant mode. n is the cache's position in the
	 * list, so RSL0 in the summary refers to the same cache as RSL0-Rules.csv.
	 */
	private void dumpToReportForTenant(JarOutputStream zosDeclReports, PrintWriter pwCurrentReport, DeclarativePropertyChecker dcm, boolean isMTEnv) throws IOException {
		String tenantFolderNamePrefix = "";
		
		DeclarativeCacheManagerImpl dcmImpl = (DeclarativeCacheManagerImpl) dcm;

		if(isMTEnv) {
			tenantFolderNamePrefix = "Tenant - " + dcmImpl.getTenantName() + File.separator;
		}
		zosDeclReports.putNextEntry(new JarEntry(tenantFolderNamePrefix + "Summary.csv"));
		pwCurrentReport.println("Declarative Report (CBI) - run on "+new Date());
		// The major and minor build version strings must parse as integers, or Integer.parseInt
		// throws NumberFormatException.
		pwCurrentReport.println("BelvaRex Enterprise Tier "+Integer.parseInt(BuildInfo.getMajorVersion())+"."+Integer.parseInt(BuildInfo.getMinorVersion())+" ("+BuildInfo.getLabel()+")");
		pwCurrentReport.println(BuildInfo.getBuildName()+": "+BuildInfo.getBuildDate());
		pwCurrentReport.println();
		
		pwCurrentReport.println("Key, RuleSet List");
		
		ArrayList<CacheSummary> lstCaches = new ArrayList<CacheSummary>();
		dcmImpl.listCaches(lstCaches);
		
		if (lstCaches!=null)
		{
			for (int i=0; i<lstCaches.size(); i++)
			{
				CacheSummary csEntry = lstCaches.get(i);
				pwCurrentReport.println("RSL"+i+", "+csEntry.getRuleSetList());
			}
		}
		// The writer is flushed before each closeEntry so its buffered text goes into this entry
		// rather than the next one; every section below repeats the same order.
		pwCurrentReport.flush();
		zosDeclReports.closeEntry();
		
		
		// Generate the list of resolvables.
		if (lstCaches!=null)
		{
			for (int i=0; i<lstCaches.size(); i++)
			{
				CacheSummary csEntry = lstCaches.get(i);
				CacheDetail cdDetails = dcmImpl.getCacheDetail(csEntry.getCacheKey());
				zosDeclReports.putNextEntry(new JarEntry(tenantFolderNamePrefix + "RSL"+i+"-Rules.csv"));
				pwCurrentReport.println("Resolvable Rules For Class");
				pwCurrentReport.println("RuleSet List:, "+csEntry.getRuleSetList());
				pwCurrentReport.println();
				pwCurrentReport.println("Class, Applicable Rules");
				// Each class in the cache's detail gets one row per applicable rule, looked up
				// again by cache key and class name.
				List<CacheDetailEntryImpl> lstClasses = cdDetails.getEntryList();
				for (int j=0; j<lstClasses.size(); j++)
				{
					CacheDetailEntry cdeRef = (CacheDetailEntry)lstClasses.get(j);
					CacheClassDetail ccdInfo = dcmImpl.getCacheClassDetail(csEntry.getCacheKey(),cdeRef.getClassName());
					List<String> lstRules = ccdInfo.getRules();
					for (int k=0; k<lstRules.size(); k++)
					{
						pwCurrentReport.println(cdeRef.getClassName()+", "+lstRules.get(k));
					}
				}
				pwCurrentReport.flush();
				zosDeclReports.closeEntry();
			}
		}
		
		// Generate the property watch report.
		if (lstCaches!=null)
		{
			for (int i=0; i<lstCaches.size(); i++)
			{
				CacheSummary csEntry = lstCaches.get(i);
				CacheDetail cdDetails = dcmImpl.getCacheDetail(csEntry.getCacheKey());
				zosDeclReports.putNextEntry(new JarEntry(tenantFolderNamePrefix + "RSL"+i+"-Props.csv"));
				pwCurrentReport.println("Propertes of Interest");
				pwCurrentReport.println("RuleSet List:, "+csEntry.getRuleSetList());
				pwCurrentReport.println();
				pwCurrentReport.println("Class, Property, Watched By");
				List<CacheDetailEntryImpl> lstClasses = cdDetails.getEntryList();
				for (int j=0; j<lstClasses.size(); j++)
				{
					CacheDetailEntry cdeRef = (CacheDetailEntry)lstClasses.get(j);
					CacheClassDetail ccdInfo = dcmImpl.getCacheClassDetail(csEntry.getCacheKey(),cdeRef.getClassName());
					// Each class gets one row per property and interested rule, so a property
					// watched by three rules produces three rows.
					List<PropertyInterestImpl> lstProperties = ccdInfo.getPropertiesOfInterest();
					for (int k=0; k<lstProperties.size(); k++)
					{
						PropertyInterest piEntry = (PropertyInterest)lstProperties.get(k);
						List<String> lstRulesThatRef = piEntry.getRulesInterested();
						for (int x=0; x<lstRulesThatRef.size(); x++)
						{
							pwCurrentReport.println(cdeRef.getClassName()+", "+piEntry.getPropertyName()+", "+lstRulesThatRef.get(x));
						}
					}
				}
				pwCurrentReport.flush();
				zosDeclReports.closeEntry();
			}
		}
		
		// Generate the rule reference report.
		if (lstCaches!=null)
		{
			for (int i=0; i<lstCaches.size(); i++)
			{
				CacheSummary csEntry = lstCaches.get(i);
				CacheDetail cdDetails = dcmImpl.getCacheDetail(csEntry.getCacheKey());
				zosDeclReports.putNextEntry(new JarEntry(tenantFolderNamePrefix + "RSL"+i+"-RRefs.csv"));
				pwCurrentReport.println("Rule Reference Relationships");
				pwCurrentReport.println("RuleSet List:, "+csEntry.getRuleSetList());
				pwCurrentReport.println();
				pwCurrentReport.println("Class, ReqRuleType, ReqRulePurpose, RequiredBy");
				List<CacheDetailEntryImpl> lstClasses = cdDetails.getEntryList();
				for (int j=0; j<lstClasses.size(); j++)
				{
					CacheDetailEntry cdeRef = (CacheDetailEntry)lstClasses.get(j);
					CacheClassDetail ccdInfo = dcmImpl.getCacheClassDetail(csEntry.getCacheKey(),cdeRef.getClassName());
					// Each row gives the required rule's type and purpose and the key of the rule
					// that requires it.
					List<RuleInterestImpl> lstRefs = ccdInfo.getRulesOfInterest();
					for (int k=0; k<lstRefs.size(); k++)
					{
						RuleInterest riEntry = (RuleInterest)lstRefs.get(k);
						pwCurrentReport.println(cdeRef.getClassName()+", "+riEntry.getRequiredRuleType()+", "+riEntry.getRequiredRulePurpose()+", "+riEntry.getSourceRuleKey());
					}
				}
				pwCurrentReport.flush();
				zosDeclReports.closeEntry();
			}
		}
	}

	/**
	 * Static bridge that runs the private per-tenant dump on the given owner, for code that holds
	 * only the owner instance.
	 */
	static void access$000(DescribeUtilsImpl owner, JarOutputStream jarStream, PrintWriter writer, DeclarativePropertyChecker checker, boolean multiTenant) throws IOException {
		owner.dumpToReportForTenant(jarStream, writer, checker, multiTenant);
	}

	/**
	 * Static accessor that exposes the class logger to code outside the instance.
	 */
	static LogHelper access$100() {
		return oLog;
	}
}
