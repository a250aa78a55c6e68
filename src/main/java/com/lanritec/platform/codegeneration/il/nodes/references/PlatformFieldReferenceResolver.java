/*
 * Resolver for a reflected Java Field, holding its IL type and a separately supplied Class. The
 * package-private constructor limits creation to this package, where PlatformReferences builds it.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.lang.reflect.Field;

public class PlatformFieldReferenceResolver implements ILReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Raw Class, set by the caller and not checked against value.getDeclaringClass(), so the two may
   * differ.
   */
  private final Class reference;
  private final ILType type;
  private final Field value;

  PlatformFieldReferenceResolver(ILType type, Class reference, Field value)
  {
    this.reference = reference;
    this.type = type;
    this.value = value;
  }

  public Class getReference() {
    return reference;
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

  public Field getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    // Takes the class name from the field's declaring class, not from reference.
    return value.getDeclaringClass().getSimpleName() + "." + value.getName();
  }
}
