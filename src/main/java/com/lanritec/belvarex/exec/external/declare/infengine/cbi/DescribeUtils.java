package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The main functionality of this class shall be to fetch information from the declarative cache and render it in a
 * report format, breaking down the information into different classes, caches and rules.
 * 
 */
public interface DescribeUtils
{
  static final String VERSION = ModuleVersion.register( "$Id: DescribeUtils.java 28680 2012-06-04 11:39:03Z DevTwo $" );

  /**
   * All three report sheets start their data at row 4, so the earlier rows are left free for
   * headings.
   */
  static final int XLS_RULEPAGE_STARTROW = 4;

  static final int XLS_PROPPAGE_STARTROW = 4;

  static final int XLS_REFPAGE_STARTROW = 4;

  /**
   * These values pick input or output properties, in the same sense as the isInput flag of
   * getPropertiesForExpressions.
   */
  static final int PROPERTIES_INPUT = 0;

  static final int PROPERTIES_OUTPUT = 1;

/**
 * Fetches a Map of trigger property name keys vs List of best matches for the networks defined in the given class name.
 * 
 * @param className
 *          - the key name of the class
 * @param rContext
 *          - the current thread
 * @return - smallest possible list of expression networks
 */
  Map getExpressionNetworksByClass( String className, IPRThread rContext );

/**
 * Returns the rule with the given name, if present.
 * 
 * @param ruleName
 *          - the fully qualified string representing the input rule
 */
  BaseRule getRuleIfPresent( String ruleName );

/**
 * Creates the reports for expression and constraint networks.
 * 
 * @param rContext
 *          - the current thread
 * @param rules
 *          - the rules to describe
 * @param rootPage
 *          - the page the report is written to
 * @param ruleSetListName
 *          - the rule set list name
 * @param description
 *          - The rule set user friendly description to be used in report headings
 * @param isRefreshChainCase
 *          - whether this is a refresh chain case
 */
  void describeDeclarativeNetworks( IPRThread rContext, Set rules, ClipboardPage rootPage, String ruleSetListName,
      String description, boolean isRefreshChainCase );

/**
 * Knocks together a tracking string to identify the target of an expression.
 * 
 * @param rContext
 *          - the current thread
 * @param className
 *          - the network class from which the expression is derived
 * @param expTargetProperty
 *          - the target property for the expression on which we are reporting
 * @param appliesToClass
 *          - the expression property current class context to participate in the network
 */
  String getExpressionKey( IPRThread rContext, String className, String expTargetProperty, String appliesToClass );

/**
 * Returns tracking information to identify the target of an expression.
 * 
 * @param rContext
 *          - the current thread
 * @param className
 *          - the network class from which the expression is derived
 * @param targetName
 *          - the target property for the expression on which we are reporting
 * @param appliesToClass
 *          - the expression property current class context to participate in the network
 */
  ClipboardPage getTrackingInfoForTargetProperty( IPRThread rContext, String className, String targetName,
      String appliesToClass );

/**
 * Get the parameters of the properties for a given expression instance.
 * 
 * @param rContext
 *          - the current thread
 * @param expRule
 *          - clipboard form of the expression
 * @param className
 *          - the network class from which the expression is derived
 * @param isInput
 *          - whether input or output properties are wanted
 */
  void getPropertiesForExpressions( IPRThread rContext, ClipboardPage expRule, String className, boolean isInput );

/**
 * Deprecated form of describing the declarative networks for a class.
 * 
 * @param rContext
 *          - the current thread
 * @param rootPage
 *          - the page the report is written to
 * @param ruleSetListName
 *          - the rule set list name
 * @param fullClassName
 *          - the class to describe
 * @param isRefreshChainCase
 *          - whether this is a refresh chain case
 */
  void describeDeclarativeNetworks_Deprecated( IPRThread rContext, ClipboardPage rootPage, String ruleSetListName,
      String fullClassName, boolean isRefreshChainCase );

/**
 * Return the summary of global cache and per requestor caches.
 */
  List<CacheSummary> listCaches();

/**
 * Get the details of the specified global or requestor cache.
 */
  CacheDetail getCacheDetail( String ruleSetList );

/**
 * Return the cache details for the particular ruleset name, class name from the particular caches.
 */
  CacheClassDetail getCacheClassDetail( String ruleSetList, String className );

/**
 * Get the key of matching target property.
 * 
 * @param rContext
 *          - the current thread
 * @param className
 *          - the network class from which the expression is derived
 * @param targetName
 *          - the target property for the expression on which we are reporting
 */
  String getMatchingTargetInsKey( IPRThread rContext, String className, String targetName );

/**
 * Get the matching expression rules for the property from the caches.
 * 
 * @param rContext
 *          - the current thread
 * @param className
 *          - the network class from which the expression is derived
 * @param expTargetProperty
 *          - the target property for the expression on which we are reporting
 */
  List<ExpressionRule> getExpressionRulesForTargetReference( IPRThread rContext, String className,
      String expTargetProperty );

  /**
   * These counts and statistics are returned as they stand at the moment of the call; a rebuild or
   * invalidation after the call changes them.
   */
  int getSharedClassCount();

  StringMap getUsageStatistics();

/**
 * Dumps a detailed report of the cached contents to the outputstream. The report is written in comma separated value
 * format.
 * 
 * @param oStream
 *          Outputstream for the insights.
 * @throws IOException
 *           thrown by OutputStream.
 */
  void dumpToReport( OutputStream oStream ) throws IOException;

}
