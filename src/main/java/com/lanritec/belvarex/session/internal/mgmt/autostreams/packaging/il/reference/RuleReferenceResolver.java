/*
 * Contract for collecting, as a set, the rule references that an IL node refers to; the packaging
 * context supplies an implementation backed by its static page visitor.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

import java.util.Set;

public interface RuleReferenceResolver
{
  String VERSION = ModuleVersion.register("$Id:$");
  Set<RuleReference> getRuleReferences(ILNode node);
}
