/*
 * Resolver for a reference named by one of a fixed set of keywords. It holds the IL type, the
 * keyword and an ignoreDeclarative flag, all set once in the constructor. Visitors reach it
 * through visit(KeywordReferenceResolver).
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class KeywordReferenceResolver implements ILReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public enum Keyword {
    STEP_PAGE, PRIMARY_PAGE, PARENT_PAGE, TOP_PAGE, PARAM_PAGE, MODEL_SOURCE, MODEL_TARGET
  }

  private final ILType type;
  private final Keyword name;
  /**
   * Stored and returned unchanged by isIgnoreDeclarative; this class never reads it.
   */
  private final boolean ignoreDeclarative;

  public KeywordReferenceResolver(ILType type, Keyword name, boolean ignoreDeclarative)
  {
    this.type = type;
    this.name = name;
    this.ignoreDeclarative = ignoreDeclarative;
  }

  @Override
  public ILType getType()
  {
    return type;
  }

  public Keyword getName()
  {
    return name;
  }

  public boolean isIgnoreDeclarative()
  {
    return ignoreDeclarative;
  }

  @Override
  public <T> T accept(ReferenceResolverVisitor<T> visitor)
  {
    return visitor.visit(this);
  }

  @Override
  public String toString()
  {
    // Yields the bare constant name, for example "PARAM_PAGE", which
    // UnresolvableReferenceException puts into its message.
    return name.name();
  }
}
