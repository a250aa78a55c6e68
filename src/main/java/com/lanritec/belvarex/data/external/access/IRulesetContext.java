package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface provides access to private methods of 
 * {@link com.lanritec.belvarex.pub.database.RulesetContext} objects.
 */
public interface IRulesetContext extends RulesetContext {
  /**
   * The registered string carries only source-control identity and is not read by the code shown
   * here.
   */
  String VERSION = ModuleVersion.register("$Id: IRulesetContext.java 90662 2014-05-23 19:18:33Z JordanBlake $");

  /**
   * The returned list is what the visibility and rule resolution checks in this context are
   * measured against.
   */
  RulesetList getRulesetList();
  String getRuleSetListHash();
  // Reference tracking begins when this ruleset context is used to open
  // something and ends when unloadRules is called.
  @Override
  void startTrackingReferences();
  // This just says that we won't be opening any more 
  // rules. Because we might still add references as
  // a side-effect of some activity on a page already open.
  @Override
  void stopTrackingReferences();

  /** Returns whether this class is a visible class with the 
   *  rules in the ruleset list context. This is used to ensure
   *  that page lists can return certain properties for classes
   *  that are not visible to this ruleset context, without
   *  including the individual elements of those page.  **/
  
  @Override
  boolean isClassVisible(String name);
  /**
   * The many checked exceptions let callers tell a bad class, ambiguous versions or bad input
   * apart from a plain database failure.
   */
  @Override
  ClipboardPage open(StringMap keys) throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;

  @Override
  ClipboardPage openDefault(StringMap keys) throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;

  @Override
  Map openForAllCircumstanceVals(StringMap keys, RuleResolutionInformation resInfo) throws DatabaseException;

  /**
   * The page passed in is the starting point, and the result is the version closest to this
   * context's ruleset list.
   */
  @Override
  ClipboardPage getClosestVersion(ClipboardPage page) throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;

  /**
   * Both pages must already be open, and the answer depends on this context's ruleset ordering.
   */
  @Override
  boolean isBasisOf(ClipboardPage page, ClipboardPage candidate);

  // Compare ruleset of rule in this ruleset with the ruleset on page
  boolean compareRuleSetOfRuleWithRuleSetOnPage(ClipboardPage page);
	
  /**
   * Recorded references only count between startTrackingReferences and unloadRules.
   */
  void addRuleReference(StringMap rule_keys);

  @Override
  void addDataPageAsRuleReference(StringMap rule_keys);
  @Override
  void addNamedPageReference(String pageName);
  @Override
  void addAPIMethodReference(String javaClassName, String methodSignature, String[] paramClassNameList);

  /** This checks if the sourceProperty is a page and the targetProperty is a TopPage. If they are not already validated
   *  then it will trigger validation of the two.  **/
  @Override
  void validatePagesAndClasses(ClipboardProperty sourceProperty, ClipboardProperty targetProperty);

  @Override
  Dictionary getDictionary();

  @Override
  String findHandle(StringMap rule_keys) throws DatabaseException;
  @Override
  boolean findRuleInClassSet(StringMap rule_keys, Set class_set) throws DatabaseException;
  /**
   * This is true once any tracked reference is to a decision rule.
   */
  boolean containsDecisionRuleReferences();
  void createReferencedRuleObjects(List referencedRuleObjects);
  @Override
  public List getListOfRulesets();
  /**
   * This recomputes any state derived from the ruleset list, so call it after the list changes or
   * getRuleSetListHash may be stale.
   */
  void updateRulesetContext();
}
