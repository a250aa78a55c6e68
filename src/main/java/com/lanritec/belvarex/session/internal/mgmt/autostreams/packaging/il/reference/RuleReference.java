/*
 * Holds one rule that a packaged IL tree calls, as a value object built by the IL resolver and
 * collected in sets, so two references with the same rule type, name and class count as one.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A rule that an IL tree calls: its rule type (pxObjClass, e.g. Rule-Obj-When), its name, and the
 * class it applies to when the call names one (null otherwise: the caller's class applies).
 */
public final class RuleReference
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String ruleObjClass;
  private final String ruleName;
  private final String className;

  public RuleReference(String ruleObjClass, String ruleName, String className)
  {
    this.ruleObjClass = ruleObjClass;
    this.ruleName = ruleName;
    this.className = className;
  }

  public String getRuleObjClass()
  {
    return ruleObjClass;
  }

  public String getRuleName()
  {
    return ruleName;
  }

  public String getClassName()
  {
    return className;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof RuleReference))
    {
      return false;
    }
    RuleReference other = (RuleReference) o;
    // All three parts must match; Objects.equals treats two nulls as equal, so two calls of the
    // same rule that both leave the class unnamed are duplicates.
    return Objects.equals(ruleObjClass, other.ruleObjClass) && Objects.equals(ruleName, other.ruleName)
        && Objects.equals(className, other.className);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, which keeps the class usable in the
    // resolver's LinkedHashSet.
    return Objects.hash(ruleObjClass, ruleName, className);
  }

  @Override
  public String toString()
  {
    // Prints rule type, then class and name joined by "!", e.g. "Rule-Obj-When null!MyRule" when
    // no class was named.
    return ruleObjClass + " " + className + "!" + ruleName;
  }
}
