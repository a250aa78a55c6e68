/*
 * Declares the two entry points of the Java analysis, one for a whole rule instance on a clipboard
 * page and one for a block of source. Both return untyped lists of problems and may return null,
 * so callers must check before iterating.
 */
package com.lanritec.belvarex.exec.external.util.pmd;

import java.util.List;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.RulesetContext;

/**
 * Analyses the Java of rules with PMD for problems (String comparisons with == or !=, calls
 * that later versions no longer allow) and proposes fixes where it can.
 */
public interface PRJavaAnalyzer
{
  public static final String VERSION = ModuleVersion.register("$Id: PRJavaAnalyzer.java $");

  /**
   * Analyses one rule instance; the ruleset context opens the functions it refers to.
   * @return the problems found, or null
   */
  public List exampleOfAlternativeAPI(ClipboardPage aPage, RulesetContext aRulesSetContext);

  /**
   * Analyses a block of Java source: a snippet is wrapped in a method of a class for the
   * analysis, other code is taken as a complete class.
   * @return the problems found, or null when none were found or the code could not be analysed
   */
  public List analyzeCode(String aJavaCode, boolean isSnippet, RulesetContext ruleSetContext);
}
