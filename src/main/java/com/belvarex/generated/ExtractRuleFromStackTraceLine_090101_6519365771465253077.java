/*
 * Turns one stack-trace line into a rule reference. A line is used only if it contains
 * "com.belvarex.generated" and neither ".perform" nor ".invoke"; lines containing "html_section."
 * or "html_harness." are also used when they contain "execute". From a used line it drops the
 * package prefix, replaces the last underscore part of the second-to-last dotted segment with
 * "_*", and passes the result to the inherited WhatComesBeforeLastString. invoke casts the single
 * argument to String for the Function interface.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class ExtractRuleFromStackTraceLine_090101_6519365771465253077 extends pegaaes_pegaaes implements Function {

  private static final LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  
  public Object invoke(Object[] aArgs) throws Exception {
    // A null argument throws NullPointerException at the first indexOf check.
    String pzReturnValue = ExtractRuleFromStackTraceLine09_01_01((String) aArgs[0]);
    return pzReturnValue;
  }

  final static public String ExtractRuleFromStackTraceLine09_01_01(String StackTraceLine) {
    // Lines that fail the filter return this empty string unchanged.
    String ret = "";
    String pattern = "com.belvarex.generated";
    if (
      (StackTraceLine.indexOf(pattern) != -1) 
      && 
      (StackTraceLine.indexOf(".perform") == -1 ) && ( StackTraceLine.indexOf(".invoke") == -1)
      &&
      ( ( StackTraceLine.indexOf("html_section.") == -1 && StackTraceLine.indexOf("html_harness.") == -1)
      ||
      ( StackTraceLine.indexOf("execute") != -1) )
      ) {
       // Drops the prefix's length plus one characters, which removes the prefix and its dot when
       // the line starts with it: "com.belvarex.generated.Foo_0801_123.bar" becomes
       // "Foo_0801_123.bar".
       StackTraceLine = StackTraceLine.substring(pattern.length()+1);
       String[] splits = StackTraceLine.split("\\.");
       int slen = splits.length;
       if (slen >= 2) {
       // Replace the generated hash suffix of the class name with a wildcard
       splits[slen-2] = splits[slen-2].substring(0,splits[slen-2].lastIndexOf("_")) + "_*";
       for (String split : splits) {
         ret += split + ".";
       }
       // Removes the dot left after the last segment, giving "Foo_0801_*.bar".
       ret = ret.substring(0,ret.length()-1);
       }
       // Also runs when there are fewer than two segments, and then gets the empty ret.
       ret = WhatComesBeforeLastString(ret, "_circum0");

      }
    return ret;


  }

  private static final String[] pzMetadataString = { "ExtractRuleFromStackTraceLine", "RULE-UTILITY-FUNCTION PEGAAES EXTRACTRULEFROMSTACKTRACELINE--(STRING) #20210617T022801.634 GMT", "09-01-01", "20210617T022801.634 GMT", "PegaAES", "Yes" };

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Obtains the default ruleset to be used when one is not specified.
   * @return a RuleSet name followed by a version number.
   */
  static public String[] getRuleSetForUnqualifiedVersion() {
    // Builds a new array on each call from index 4 (ruleset name) and index 2 (version), so
    // callers cannot change the shared table through it.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
