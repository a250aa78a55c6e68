/*
 * Answers proposition queries by running decision-parameters rules on every call, with no cache.
 * It walks the class hierarchy: retrieveIssuesOrGroups lists the child classes of a parent that
 * count as issues or groups. getDecisionDataRule reads each class's configured rule name, and
 * runDecisionParametersRule runs that rule, passing a mode and receiving results on a
 * ParameterPage. Public methods build tools from the current thread's context on each call, so one
 * must be present. Single-proposition and per-class list lookups first reject a class whose groups
 * include any without a rule.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.decision.dsm.strategy.proposition.PropositionTools.IssueGroupInfo;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PropositionNoCacheUtils {
	
	  private static final LogHelper oLog = new LogHelper(PropositionNoCacheUtils.class);
	  
	  private static final String KEY_DECISION_DATA = "DecisionDataKey";
	  private static final String PARAM_PARAM_TYPE = "Param_Type";
	  private static final String VALUE_DATA_FOR_KEY = "GetDataForKey";
	  private static final String VALUE_DECISION_PARAMETERS_AS_LIST = "GetDecisionParametersAsList";
	  private static final String TRANSFORM_FUNCTION = "TransformFuntion";

	  /**
	   * Finds the parent issue by dropping the last hyphen segment: "Org-Sales-Cards" gives group
	   * "Cards" and parent "Org-Sales". Replace removes every occurrence of "-Cards", not only the
	   * trailing one. It throws if any group under that parent lacks a rule. Otherwise it runs the
	   * rule in single-key mode and returns the page stored for name, or null.
	   */
	  public ClipboardPage getVersionedProposition(String className, String name) {
		  
		  DSMPegaAPI dsmTools = getDSMTools();
		  ClassDefinition parentClass = dsmTools.getDatabase().getClassDef(className);
		  
		  // get the group class name and check if there are groups with unversioned rules
		  String classNameDup = className;
		  String[] individualNames = classNameDup.split("-");
		  String groupName = individualNames[individualNames.length - 1];
		  classNameDup = classNameDup.replace("-" + groupName, "");
		  ClipboardPage[] unverisonedGroups = this.getUnversionedGroups(classNameDup);
		  if (unverisonedGroups.length > 0 ) {
		    throw new PRRuntimeException("Unversioned propositions are not supported in this system, please navigate to Propositions management landing page and convert unversioned propositions.");
		  } 
		
		  ClipboardPage proposition;
		  
		    Optional<String> dDRule = getDecisionDataRule(dsmTools, parentClass);
		      ParameterPage paramPage = new ParameterPage();
		      paramPage.putString(PARAM_PARAM_TYPE, VALUE_DATA_FOR_KEY);
		      paramPage.putString(KEY_DECISION_DATA, name);
		      runDecisionParametersRule(dsmTools, paramPage, dDRule, className);
		      proposition = (ClipboardPage) paramPage.get(VALUE_DATA_FOR_KEY);

	    return proposition;
	  }
	  
	  /**
	   * Same flow as the delegate's rule runner, except the rule name is an empty string when the
	   * Optional is absent. The transform function is stored on the page for the rule to apply to
	   * each proposition.
	   */
	  private static void runDecisionParametersRule(
	      DSMPegaAPI dsmTools,
	      ParameterPage paramPage,
	      Optional<String> decisionDataRule,
	      String propositionClassName) {
	    
	    String className = propositionClassName;
	    String ruleName = "";
	    if(decisionDataRule.isPresent())
	    	ruleName = decisionDataRule.get();
	    HashStringMap keys = new HashStringMap();
	    keys.put("pxObjClass", "Rule-Decision-DecisionParameters");
	    keys.put("pyPurpose", ruleName);
	    keys.put("pyClassName", className);          

	    /* sets the identifier and the validity on each proposition the rule returns */
	    paramPage.putObject(TRANSFORM_FUNCTION, new Function<ClipboardPage, ClipboardPage>() {
	      public ClipboardPage apply(ClipboardPage proposition) {
	        getIdentifierFunction().apply(proposition);
	        
	        PropositionValidityUtil.getPropositionValidityFunction().apply(proposition);
	        
	        return proposition;
	      }
	    });
	    
	    PublicAPI pegaTools = dsmTools.getDelegate ();
	    // Temporary step page, removed after the action returns or the rule is reported missing.
	    ClipboardPage cp = pegaTools.createPage(className, "");
	    try {
	      pegaTools.doAction (keys, cp, paramPage);
	    } catch (RuleNotFoundException e) {
	      oLog.error (ruleName + " not found" + e.getMessage ());
	    }
	    
	    if (cp != null) {
	      cp.removeFromClipboard ();
	    }
	  }
	  
	  private static Function<ClipboardPage, ClipboardPage> getIdentifierFunction () {
	    Function<ClipboardPage, ClipboardPage> updateIndetifier = new Function<ClipboardPage, ClipboardPage>() {
	      public ClipboardPage apply(ClipboardPage myStepPage) {
	        String pxIdentifier = "/" + myStepPage.getString("pyIssue") + "/" + myStepPage.getString("pyGroup") + "/" + myStepPage.getString("pyName");
	        myStepPage.putString("pxIdentifier", pxIdentifier);
	        return myStepPage;
	      }
	    };
	    return updateIndetifier;
	  }
	  
	  /**
	   * Absent when the class record cannot be opened, the field is missing, or its trimmed value
	   * is empty; so whitespace alone counts as no rule.
	   */
	  static Optional<String> getDecisionDataRule(DSMPegaAPI dsmTools, ClassDefinition definition) {
	    ClipboardPage classPage = loadClass(dsmTools, definition);
	    if (classPage != null) {
	      String decisionDataRule = getCustomField(classPage, "pyDecisionParametersRule");

	      if (!Strings.isNullOrEmpty(decisionDataRule)) {
	        return Optional.of(decisionDataRule);
	      }
	    }

	    return Optional.absent();
	  }
	  
	  
	  /**
	   * Opens the class record by putting the class name into a Rule-Obj-Class key page. A
	   * database failure is logged and yields null, which every caller treats as "not an issue or
	   * group" or "no rule".
	   */
	  private static ClipboardPage loadClass(DSMPegaAPI dsmTools, ClassDefinition definition) {
		    ClipboardPage classKey = dsmTools.createPage("Rule-Obj-Class", "classKey");
		    classKey.getProperty("pyClassName").setValue(definition.getName());
		    ClipboardPage result = null;
		    try {
		      result = dsmTools.getDatabase().open(classKey, false);
		    } catch (DatabaseException e) {
		      oLog.error(String.format("Failed to load Class  %s.", definition.getName()), e);
		    }
		    return result;
		}
	  /**
	   * Reads ".pyCustomFields.<name>.pyCFieldValue" trimmed, or returns "" when the custom field
	   * is absent.
	   */
	  private static String getCustomField(ClipboardPage classPage, String customFieldName) {
		    String customFieldProperty = ".pyCustomFields." + customFieldName;
		    ClipboardProperty customField = classPage.getIfPresent(customFieldProperty);

		    return customField != null ? customField.getProperty("pyCFieldValue").getStringValue().trim() : "";
		  }
	  

	  /**
	   * Runs list mode only when the class has a rule, so no rule and no list both end in an empty
	   * array, never null.
	   */
	  public ClipboardPage[] getVersionedPropositionsForGroups(
		      DSMPegaAPI dsmTools,
		      String className,
		      String name) {

		    ClassDefinition parentClass = dsmTools.getDatabase().getClassDef(className);
		    List<ClipboardPage> propositions = null;
		      Optional<String> dDRule = getDecisionDataRule(dsmTools, parentClass);
		      ParameterPage paramPage = new ParameterPage();
		      if (dDRule.isPresent()) {
		        paramPage.putString(PARAM_PARAM_TYPE, VALUE_DECISION_PARAMETERS_AS_LIST);
		        runDecisionParametersRule(dsmTools, paramPage, dDRule, className);
		      }
		      // propositions is null when there is no decision data rule or the rule returned no
		      // list, and an empty array is returned then.
		      propositions = (List<ClipboardPage>) paramPage.get(VALUE_DECISION_PARAMETERS_AS_LIST);
		      if (propositions == null) {
		        return new ClipboardPage[0];
		      }

		    return propositions.toArray(new ClipboardPage[propositions.size()]);
		  }
	  /**
	   * Throws if any group directly under className lacks a rule. If the class's own rule returns
	   * a list, that list is the answer. Otherwise an issue class gathers the results of each of
	   * its groups, in sorted group order, and any other class yields an empty array.
	   */
	  public ClipboardPage[] getVersionedPropositions(String className) {
		  
		  DSMPegaAPI dsmTools = getDSMTools();
	    ClassDefinition parentClass = dsmTools.getDatabase().getClassDef(className);
	    ClipboardPage[] unverisonedGroups = this.getUnversionedGroups(className);
	    if (unverisonedGroups.length > 0 ) {
	      throw new PRRuntimeException("Unversioned propositions are not supported in this system, please navigate to Propositions management landing page and convert unversioned propositions.");
	    } 
	    List<ClipboardPage> propositions = null;
	      Optional<String> dDRule = getDecisionDataRule(dsmTools, parentClass);
	      ParameterPage paramPage = new ParameterPage();
	      if (dDRule.isPresent()) {
	        paramPage.putString(PARAM_PARAM_TYPE, VALUE_DECISION_PARAMETERS_AS_LIST);
	        runDecisionParametersRule(dsmTools, paramPage, dDRule, className);
	      }
	      propositions = (List<ClipboardPage>) paramPage.get(VALUE_DECISION_PARAMETERS_AS_LIST);
	      if (propositions == null) {
	        // Fallback for a class with no rule or no list. isIssueClass also accepts a class with
	        // a blank decisioning item.
	        boolean isIssue = isIssueClass(parentClass);
	        List<ClipboardPage> allProps = new ArrayList<ClipboardPage>();
	        if (isIssue) {
	          List<IssueGroupInfo> groupClasses = getGroupsObject(className);
	          for (IssueGroupInfo info : groupClasses) {
	            String grpClass = info.className();
	            ClipboardPage[] grps = getVersionedPropositionsForGroups(dsmTools, grpClass, "");
	            for (ClipboardPage grpProp: grps) {
	              allProps.add(grpProp);
	            }
	           
	          }
	        }//isIssue
	        return allProps.toArray(new ClipboardPage[allProps.size()]);
	      }//propositions==null

	    return propositions.toArray(new ClipboardPage[propositions.size()]);
	  }

	  /**
	   * The tools argument is replaced by tools from the current thread's context. A child is kept
	   * only if four tests pass: its ruleset is in the requestor's list (version ignored), it is
	   * an issue or group, its pattern parent is this class with a usable key, and its name does
	   * not end in "-Local". Results are sorted by IssueGroupInfo's natural order. A missing
	   * parent class gives an empty list.
	   */
	  public static List<IssueGroupInfo> retrieveIssuesOrGroups(DSMPegaAPI dsmTools, String parentClassName) {
		  
		  if (oLog.isDebugEnabled()) {
		      oLog.debug(String.format("Retrieving issues or groups for parent class '%s'", parentClassName));
		    }
		    
		    	dsmTools = getDSMTools();
	
			      RulesetList rs = ((IAuthorization) dsmTools.getThread().getAuthorization()).getRuleSets();
			      List<IssueGroupInfo> children = new ArrayList<IssueGroupInfo>();
			      ClassDefinition parentClass = dsmTools.getDatabase().getClassDef(parentClassName);
			      if (parentClass != null) {
			        Iterator<ClassDefinition> childIterator = parentClass.getChildrenIter();
			        while (childIterator.hasNext()) {
			          ClassDefinition childClass = childIterator.next();
			            if(rs.containsIgnoreVersion(childClass.getRuleSetName()) && isIssueOrGroup(dsmTools, childClass) && isHierarchyClass(parentClass, childClass) && !childClass.getName().endsWith("-Local")) {
			              
			              // The label comes from the raw class definition map, read by reflection.
			              String childName = getClassDefinition(childClass).getString("pyLabel");
			              String childClassName = childClass.getName();
			              IssueGroupInfo childInfo = IssueGroupInfo.createGroup(childName, childClassName, getDecisionDataRule(dsmTools, childClass));
			              children.add(childInfo);
			              
			              if (oLog.isTraceEnabled()) {
			                oLog.trace(String.format("Found issue or group %s (%s)", childName, childClassName));
			              }
			            }
			        }
			        
			      } else if (oLog.isInfoEnabled()) {
			        oLog.info(String.format("Request to find issue or groups for parent class %s will be skipped because that class does not exist", parentClassName));
			      }

			      Collections.sort(children);
			      if (oLog.isDebugEnabled()) {
			        oLog.debug(String.format("Found %s issues or groups for class=%s", children.size(), parentClassName));
			      }
			      System.out.println ("Retrieving all issues/groups from decision data rule");
			      return children;

	    
	  }
	  
	  /**
	   * Requires a concrete, non-Local class whose record loads. A blank pyDecisioningItem counts
	   * as an issue or group; otherwise "Group" or "Issue" match in any case.
	   */
	  private static boolean isIssueOrGroup(DSMPegaAPI dsmTools, ClassDefinition definition) {
		    if (definition.isConcrete() && !definition.getName().endsWith("-Local")) {
		      ClipboardPage classPage = loadClass(dsmTools, definition);
		      if (classPage == null) {
		        return false;
		      }
		      
		      String decisionItem = getCustomField(classPage, "pyDecisioningItem");
		      if (Strings.isNullOrEmpty(decisionItem)) {
		        return true;
		      }
		      
		      return decisionItem.equalsIgnoreCase("Group") || decisionItem.equalsIgnoreCase("Issue");
		    }
		    
		    return false;
		  }

		  /**
		   * Same test as isIssueOrGroup, but only "Issue" or a blank value qualifies.
		   */
		  private boolean isIssueClass(ClassDefinition definition) {
			  DSMPegaAPI dsmTools = getDSMTools();
		    if (definition.isConcrete() && !definition.getName().endsWith("-Local")) {
		      ClipboardPage classPage = loadClass(dsmTools, definition);
		      if (classPage == null) {
		        return false;
		      }
		      
		      String decisionItem = getCustomField(classPage, "pyDecisioningItem");
		      if (Strings.isNullOrEmpty(decisionItem)) {
		        return true;
		      }
		      
		      return decisionItem.equalsIgnoreCase("Issue");
		    }
		    return false;
		  }

	  /**
	   * For example, a child keyed by pyName whose pattern parent is named like parentClass
	   * passes. A child with no key properties also passes, but one keyed only by other properties
	   * fails, as does any child without a pattern parent.
	   */
	  private static boolean isHierarchyClass(ClassDefinition parentClass, ClassDefinition childClass) {
		    
		    if (childClass.getPatternParent() == null) {return false;}
		    
		    boolean isKeyDefined = (childClass.getKeyPropertyList().isEmpty()) ? true : 
		                              childClass.getKeyPropertyList().contains("pyName");
		    return ((childClass.getPatternParent().getName().equals(parentClass.getName())) && (isKeyDefined));
		  }
		  
		  /**
		   * Calls a public no-argument getDefinition found on the definition's runtime class. Any
		   * failure, including a missing method, is rethrown as IllegalStateException.
		   */
		  static StringMap getClassDefinition(ClassDefinition definition) {
		    try {
		      Method method = definition.getClass().getMethod("getDefinition");
		      return (StringMap) method.invoke(definition);
		    } catch (Throwable e) {
		      throw new IllegalStateException(e);
		    }
		  }

	  /**
	   * Looks two levels down: issues under the top class, then groups under each issue. It maps
	   * each group class to its rule name and leaves out groups without a rule. Guava's builder
	   * throws on a duplicate key at build.
	   */
	  public ImmutableMap<String, String> mapGroupsToDecisionDataRules(String topLevelClass) {
		  DSMPegaAPI dsmTools = getDSMTools();
		    ImmutableMap.Builder<String, String> accumulator = ImmutableMap.builder();
		    List<IssueGroupInfo> issuesList = retrieveIssuesOrGroups(dsmTools, topLevelClass);
		    for (IssueGroupInfo info: issuesList) {
		      String issueClassName = info.className();
		      List<IssueGroupInfo> groups = retrieveIssuesOrGroups(dsmTools, issueClassName);
		      for (IssueGroupInfo grp: groups) {
		        String className = grp.className();
		        Optional<String> ddRule = grp.decisionDataRule();
		        if (ddRule.isPresent()) {
		          accumulator.put(className, ddRule.get());
		        }
		      }
		    }
		    return accumulator.build();
		  }
	  /**
	   * Maps each item to an Embed-NameValuePair page, with pyName as the label and pyValue as the
	   * class name, keeping list order.
	   */
	  private static ClipboardPage[] asClipboardPages(
		      final DSMPegaAPI dsmTools,
		      final List<IssueGroupInfo> items) {
		    
		    final int count = items.size();
		    ClipboardPage[] pages = new ClipboardPage[count];
		    for (int i = 0; i < count; i++) {
		      IssueGroupInfo info = items.get (i);
		      ClipboardPage page = dsmTools.createPage("Embed-NameValuePair", "");
		      page.putString("pyName", info.name());
		      page.putString("pyValue", info.className());
		      pages[i] = page;
		    }
		    
		    return pages;
		  }
	  /**
	   * Issues are the direct issue-or-group children of the top class, so the group lookup serves
	   * both levels.
	   */
	  public ClipboardPage[] getIssues (String topLevelClass) {
		    return getGroups(topLevelClass);
		  }
	  
	  public ClipboardPage[] getGroups(
		      String issueClass) {
		    
			  DSMPegaAPI dsmTools = getDSMTools();
			    List<IssueGroupInfo> groups = retrieveIssuesOrGroups(dsmTools, issueClass);
			    return asClipboardPages(dsmTools, groups);
	  }
	  public List<IssueGroupInfo> getGroupsObject(
		      String issueClass) {
		    
			  DSMPegaAPI dsmTools = getDSMTools();
			    List<IssueGroupInfo> groups = retrieveIssuesOrGroups(dsmTools, issueClass);
			    return groups;
	  }
	  
	  /**
	   * Wraps the current thread's public API in a new tools object on each call.
	   */
	  private static DSMPegaAPI getDSMTools() {
		    return new DSMPegaAPI((PegaAPI) ThreadContainer.get().getPublicAPI ());
	  }
	  /**
	   * Visits only group classes that have a rule, as collected by mapGroupsToDecisionDataRules.
	   * It joins each one's getVersionedPropositions result in map order, and any of those calls
	   * can throw on unversioned groups below that class.
	   */
	  public ClipboardPage[] getAllPropositions(String className) {
		  DSMPegaAPI dsmTools = getDSMTools();
		    java.util.List<ClipboardPage> allPropositions = new ArrayList<ClipboardPage>();

		    ImmutableMap<String, String>  issuesToGroup= mapGroupsToDecisionDataRules(className);
		    
		    Set<String> groups = issuesToGroup.keySet ();
		    retrieveIssuesOrGroups(dsmTools, className);
		    for (String issueClassName: groups) {
		    	if(issueClassName != null && !issueClassName.isEmpty()) {
			      ClipboardPage[] propositions = getVersionedPropositions(issueClassName);
			      for (ClipboardPage proposition: propositions) {
			        allPropositions.add(proposition);
			      }
		    	}
		    }

		    return allPropositions.toArray(new ClipboardPage[allPropositions.size()]);
	  }
	  
	  /**
	   * A multi-tenant node always gets false. Otherwise the DisablePropCache setting decides
	   * through Boolean.valueOf: "true" in any case gives true, and anything else, including the
	   * "" of an unset value, gives false.
	   */
	  public static boolean isPropositionCacheEnabled() {
	    PublicAPI tools = ThreadContainer.get().getPublicAPI();
	    boolean isMultiTenant = ((PegaNode) tools.getRequestor().getNode()).isMultiTenantEnvironment();
	    boolean isDssEnabled = Boolean.valueOf(getDataSystemSetting ("Pega-DecisionArchitect", "DisablePropCache"));
	    
	    if (isMultiTenant) {
	      return false;
	    }
	    else if (isDssEnabled) {
	      return true;
	    }
	    
	    return false;
	  }
	  
	  /**
	   * Throws when the thread has no public API. A null setting is returned as "".
	   */
	  private static String getDataSystemSetting(String owningRuleSet, String setting) {
	    
	    PublicAPI tools = ThreadContainer.get().getPublicAPI();
	    
	    if (tools == null) {
	      throw new PRAppRuntimeException("Pega-RULES", (double)0, "Unable to get tools");
	    } else {
	      String retValue = ((PegaAPI)tools).getSystemSettings().getDynamic(owningRuleSet, setting);
	      if (retValue == null) {
	        retValue = "";
	      }
	      return retValue;
	    }
	  }
	  
	  /**
	   * Lists groups through PropositionTools rather than this class's retrieveIssuesOrGroups. It
	   * returns name/value pages for those without a decision data rule, so an empty array means
	   * every group is versioned.
	   */
	  public ClipboardPage[] getUnversionedGroups(
		      String issueClass) {
		    
			  DSMPegaAPI dsmTools = getDSMTools();
			    List<IssueGroupInfo> groups = PropositionTools.retrieveIssuesOrGroups(dsmTools, issueClass);
			    List<IssueGroupInfo> unversionedGroups = filterVersioned(groups);
			    return asClipboardPages(dsmTools, unversionedGroups);
	  }
	  /**
	   * Keeps, in their original order, the groups whose decision data rule is absent.
	   */
	  private static List<IssueGroupInfo> filterVersioned(List<IssueGroupInfo> groups) {
		    List<IssueGroupInfo> unversionedGroups = new ArrayList<IssueGroupInfo>();
		    for (IssueGroupInfo group: groups) {
		      if (!group.decisionDataRule().isPresent()) {
		        unversionedGroups.add(group);
		      }
		    }
		    return unversionedGroups;
		  }
	  
}
