/*
 * Lists rule types and derives one from a generated class name. The name is split on dots, a
 * five-part name yields its fourth part, and the switch maps that part to a constant, with
 * anything unmatched falling to OTHER. Each constant also carries its lower-case type name.
 */
package com.lanritec.belvarex.exec.external.util;

public enum RuleTypeConstants
{
  ACTIVITY("activity"),  WHEN("when"),  DATA_TRANSFORM("datatransform"),  DECISION_TABLE("decisiontable"),  EXPRESSIONS("expressions"),  HTML_SECTION("html_section"),  OTHER("other");
  
  private final String ruleTypeName;
  
  private RuleTypeConstants(String ruleTypeName) {
    this.ruleTypeName = ruleTypeName; }
  
  public static RuleTypeConstants getRuleType(String fullyQualifiedClassName) {
    RuleTypeConstants ruleType;
    String ruleTypeName = getRuleTypeName(fullyQualifiedClassName);
    switch (ruleTypeName)
    {
    case "activity": 
      ruleType = ACTIVITY;
      break;
    case "when": 
      ruleType = WHEN;
      break;
    case "datatransform": 
      ruleType = DATA_TRANSFORM;
      break;
    case "decisiontable": 
      ruleType = DECISION_TABLE;
      break;
    case "expressions": 
      ruleType = EXPRESSIONS;
      break;
    case "html_section": 
      ruleType = HTML_SECTION;
      break;
    default: 
      ruleType = OTHER;
    }
    
    return ruleType;
  }
  
  // In a five-part class name the fourth part names the rule type; "model" means a data transform
  private static String getRuleTypeName(String fullyQualifiedClassName) {
    String ruleTypeName = "other";
    // [.] matches a literal dot. Example: a.b.c.when.Gen splits into five parts, part 3 is "when",
    // and the switch returns WHEN.
    String[] packageWiseSplit = fullyQualifiedClassName.split("[.]");
    // Only exactly five parts are read; a four- or six-part name keeps "other", which the switch
    // maps to OTHER.
    if (packageWiseSplit.length == 5) {
      ruleTypeName = packageWiseSplit[3];
      if ("model".equals(ruleTypeName))
        ruleTypeName = "datatransform";
    }
    return ruleTypeName;
  }
  
  public String getRuleTypeName() {
    return ruleTypeName;
  }
}
