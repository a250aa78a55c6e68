/*
 * Resolver for a single enum constant, typed with a platform record type. The package-private
 * constructor limits creation to this package, where PlatformReferences.createC2VOpRef builds it.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

public class PlatformEnumReferenceResolver<E extends Enum<E>> implements ILReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ILPlatformRecordType type;
  private final Enum<E> value;

  PlatformEnumReferenceResolver(ILPlatformRecordType type, E value)
  {
    this.type = type;
    this.value = value;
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

  public Enum<E> getValue()
  {
    return this.value;
  }

  @Override
  public String toString()
  {
    // Joins the constant's runtime class simple name and constant name with a dot, for example an
    // op named X in C2VOp becomes "C2VOp.X".
    return value.getClass().getSimpleName() + "." + value.name();
  }
}
