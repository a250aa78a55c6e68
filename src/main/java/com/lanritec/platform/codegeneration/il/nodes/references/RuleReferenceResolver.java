/*
 * Resolver for a reference to a rule. It wraps the rule's descriptor, gives the descriptor's
 * signature as the reference's type, and dispatches to the matching ReferenceResolverVisitor
 * method.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;

/**
 * A reference to a rule; its type is the rule's function signature.
 */
public class RuleReferenceResolver implements ILReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ILRuleDescriptor ruleDescriptor;

  public RuleReferenceResolver(ILRuleDescriptor ruleDescriptor)
  {
    this.ruleDescriptor = ruleDescriptor;
  }

  public ILRuleDescriptor getRuleDescriptor()
  {
    return ruleDescriptor;
  }

  @Override
  public ILType getType()
  {
    // The signature is read from the descriptor on each call rather than stored, so it always
    // matches the descriptor's current signature.
    return ruleDescriptor.getSignature();
  }

  @Override
  public <T> T accept(ReferenceResolverVisitor<T> visitor)
  {
    return visitor.visit(this);
  }

  @Override
  public String toString()
  {
    return ruleDescriptor.toString();
  }
}
