package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context for opening rules and tracking references to them.
 */
public interface RulesetContext {

  public static final String VERSION = ModuleVersion.register("$Id: RulesetContext.java 0 2019-10-10 14:59:54Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * Start tracking references.
   */
  public void startTrackingReferences();

  /**
   * Stop tracking references.
   */
  public void stopTrackingReferences();

  /**
   * Open a rule using the default rule resolution information.
   *
   * @return the requested rule
   */
  public ClipboardPage openDefault(StringMap aURIInfo)
          throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
          MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;


  /**
   * @return the requested rule
   */
  public ClipboardPage open(StringMap aURIInfo) throws DatabaseException;

  /**
   * Open a rule utility function.
   */
  public void openRuleUtilityFunction(StringMap aParameters) throws DatabaseException;

  /**
   * Track a reference to a rule.
   */
  public void addRuleReferencingInfo(String aRuleClass, String aRuleName, String aResolvedRuleset,
          String aResolvedRulesetVersion);

  /**
   * Open a rule for each possible circumstance value.
   */
  public Map openForAllCircumstanceVals(StringMap aURIInfo, RuleResolutionInformation aInfoRequired)
          throws DatabaseException;

  /**
   * Open the closest version of the given rule.
   *
   * @param aRule the rule we reside in currently
   * @return a more derived/specific version of this rule
   */
  public ClipboardPage getClosestVersion(ClipboardPage aRule) throws DatabaseException;

  /**
   * Open the closest version of the given rule.
   *
   * @param aRule the rule we reside in currently
   * @return a more derived/specific version of this rule or the rule that was
   *         passed in
   */
  public ClipboardPage getClosestVersionOrCurrentRule(ClipboardPage aRule) throws DatabaseException;

  /*
   * Output true if the rule aRule is deemed a more basis form of the rule
   * aChild.
   */
  public boolean isBasisOf(ClipboardPage aRule, ClipboardPage aChild);

  /*
   * Determine if a class is marked as visible or not visible
   */
  public boolean isClassVisible(String aInsClass);

  /**
   * A data page is identified by a map here, unlike addRuleReferencingInfo, which takes a class,
   * name, ruleset and version.
   */
  public void addDataPageAsRuleReference(StringMap aId);

  public void addNamedPageReference(String aPageName);

  public void addNamedPageReference(String aPageName, String aPageClass);

  public void addAPIMethodReference(String aClassName, String aMethodName, String[] aParameterTypes);

  public void validatePagesAndClasses(ClipboardProperty aTop, ClipboardProperty aTopRef);

  public Dictionary getDictionary();

  /**
   * Find the handle of the rule identified by the given map.
   */
  public String findHandle(StringMap aRuleID) throws DatabaseException;

  /**
   * This is a raw List with no declared element type, so callers must cast each element.
   */
  public List getListOfRulesets();
  
  /**
   * The final modifiers on these parameters bind nothing. Implementations may omit them, and they
   * do not stop the map or Set from being changed.
   */
  public boolean findRuleInClassSet(final StringMap aRuleID, final Set aClassSet) throws DatabaseException;

}
