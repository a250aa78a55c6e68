package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One visit overload per resolver class, chosen by each class's accept through its static type.
 * Adding a resolver kind needs a new overload here and in DefaultActionReferenceResolverVisitor.
 */
public interface ReferenceResolverVisitor<T>
{
  String VERSION = ModuleVersion.register("$Id:$");

  T visit(KeywordReferenceResolver keywordReference);

  T visit(LegacyReferenceResolver legacyReference);

  T visit(PlatformFieldReferenceResolver platformFieldReference);

  <E extends Enum<E>> T visit(PlatformEnumReferenceResolver<E> platformEnumReference);

  T visit(LegacyActivityLocalResolver legacyActivityLocal);

  T visit(RuleReferenceResolver ruleReferenceResolver);
}
