/*
 * Resolver for a local named by a plain string, paired with its IL type. Both fields are final,
 * and the name is returned by both getName and toString.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class LegacyActivityLocalResolver implements ILReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ILType type;
  private final String name;

  public LegacyActivityLocalResolver(ILType type, String name)
  {
    this.type = type;
    this.name = name;
  }

  @Override
  public ILType getType()
  {
    return type;
  }

  @Override
  public <T> T accept(ReferenceResolverVisitor<T> visitor)
  {
    return visitor.visit(this);
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    // A null name makes toString return null, which shows as "null" in an
    // UnresolvableReferenceException message.
    return name;
  }
}
