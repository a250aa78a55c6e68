/*
 * Defines a producer of GeneratedJava instances: it is set up with a class name and
 * RuleCharacteristics components, builds rule candidates from rule attributes, chooses among
 * candidates through a PegaAPI, and returns the generated instance for a chosen candidate.
 * selectMyCandidates returns an untyped Object and selectFromMyCandidates accepts an untyped
 * Object along with the API, so implementations decide what that value holds. noteChange takes a
 * change type string and returns a string.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;

/**
 *
 * A Thunk is something that generates an instance of GeneratedJava
 * 
 */

public interface Thunk
{
  public static final String VERSION = ModuleVersion.register("$Id: Thunk.java 28678 2012-06-04 11:27:29Z ExampleAuthor $");

  public void initialize(String aClassName, RuleCharacteristics[] aComponents);

  /**
   * All fourteen parameters are Strings, including the cache-complete flag and the date-time, so
   * the compiler cannot catch arguments passed in the wrong order; callers must follow the
   * declared sequence exactly.
   */
  public RuleCharacteristics getRuleCandidate(String aRuleSet, String aRuleSetVersion, String aRuleType, String aRuleName, String aStartingRuleOwner, String aStartingRulesetName, String aStartingRuleSetVersion, String aStaticInheritedStatus, String aCacheIsComplete, String aRuleContext, String aRuleHash, String aParent, String aRuleLabel, String aDateTime) throws BadRulesetException, BadClassDefinitionException;
  public Object selectMyCandidates(PegaAPI anAPI);
  public RuleCharacteristics selectFromMyCandidates(PegaAPI anAPI, Object anObject);
  public GeneratedJava getInstance(String anEncodedClassName, String aRuleType, RuleCharacteristics aCandidate, PegaAPI anAPI);
  public String noteChange(String aChangeType);
}
