/*
 * Collects every rule an IL tree calls, and feeds its field reads to the static page visitor as a
 * side effect of the same walk. getRuleReferences runs a RewritingVisitor whose delegate records
 * rule descriptors from function calls and rule references, and the static add helper turns each
 * descriptor's handle into a RuleReference. The result is an ordered set, so repeated calls of one
 * rule appear once. The static page visitor passed in is shared across calls and gathers across
 * every tree walked.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.StaticPageReferenceVisitor;
import com.lanritec.platform.codegeneration.il.internal.IdentityVisitor;
import com.lanritec.platform.codegeneration.il.internal.RewritingVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Walks the whole IL tree once: every rule it calls (a rule function call or a rule reference)
 * becomes a RuleReference, and every field read is handed to the static page visitor, which
 * records the properties of static system pages that the client then needs.
 */
public class RuleReferenceResolverImpl implements RuleReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final StaticPageReferenceVisitor staticPageReferenceVisitor;

  public RuleReferenceResolverImpl(StaticPageReferenceVisitor staticPageReferenceVisitor)
  {
    this.staticPageReferenceVisitor = staticPageReferenceVisitor;
  }

  @Override
  public Set<RuleReference> getRuleReferences(ILNode node)
  {
    // A LinkedHashSet keeps the order in which rules were first met and drops later equal
    // references.
    final Set<RuleReference> references = new LinkedHashSet<>();
    // The rewriting visitor descends into every child and hands each rebuilt node to this
    // delegate, which only looks and returns the node as it is.
    node.accept(new RewritingVisitor(new IdentityVisitor()
    {
      @Override
      public ILNode visit(ILFieldAccess fieldAccess)
      {
        // Every field access in the tree reaches the static page visitor; returning the node
        // unchanged keeps the tree as it was.
        staticPageReferenceVisitor.packageStaticValue(fieldAccess);
        return fieldAccess;
      }

      @Override
      public ILNode visit(ILFunctionCall functionCall)
      {
        // Only calls whose descriptor is a rule descriptor name a rule; other function calls pass
        // through unrecorded.
        if (functionCall.getDescriptor() instanceof ILRuleDescriptor)
        {
          add(references, (ILRuleDescriptor) functionCall.getDescriptor());
        }
        return functionCall;
      }

      @Override
      public ILNode visit(ILReference reference)
      {
        // The platform's resolver type is written out in full because its simple name is the same
        // as this package's RuleReferenceResolver interface that the class implements.
        if (reference.getResolver() instanceof com.lanritec.platform.codegeneration.il.nodes.references.RuleReferenceResolver)
        {
          add(references, ((com.lanritec.platform.codegeneration.il.nodes.references.RuleReferenceResolver) reference.getResolver()).getRuleDescriptor());
        }
        return reference;
      }
    }));
    // The node that accept returns is discarded; the walk is run only for the set it fills and the
    // visitor's side effects.
    return references;
  }

  /**
   * The handle's first key is the rule name, a second one (when rules) the class; a handle whose
   * keys are computed at run time cannot be packaged ahead and is skipped.
   */
  private static void add(Set<RuleReference> references, ILRuleDescriptor descriptor)
  {
    // A handle with no keys, no rule type or no page class is skipped without error, so such calls
    // are simply absent from the set.
    ILRuleDescriptor.RuleHandle handle = descriptor.getRuleHandle();
    String[] keys = handle.getKeys();
    if (keys.length == 0 || handle.getRuleType() == null || handle.getRuleType().getPageClass() == null)
    {
      return;
    }
    String ruleObjClass = handle.getRuleType().getPageClass().getClassName();
    // Keys {"MyWhen", "MyClass"} give RuleReference(type, "MyWhen", "MyClass"); a single key
    // {"MyWhen"} gives a null class, and keys past the second are ignored.
    references.add(new RuleReference(ruleObjClass, keys[0], keys.length > 1 ? keys[1] : null));
  }
}
