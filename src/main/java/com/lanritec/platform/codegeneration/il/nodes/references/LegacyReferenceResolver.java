/*
 * Resolver for a legacy runtime object known by its name and IL type. Besides the public
 * constructor for arbitrary names, it offers shared preset instances that pair a PlatformRecords
 * type with a fixed runtime name. Both fields are final, and toString returns the name alone.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Reference to a legacy runtime object, identified by its name.
 */
public class LegacyReferenceResolver implements ILReferenceResolver
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Each preset is typed as ILReferenceResolver, so callers get getName only after a cast or
   * through visit(LegacyReferenceResolver).
   */
  public static final ILReferenceResolver TOOLS = new LegacyReferenceResolver(PlatformRecords.PUBLIC_API, "tools");
  public static final ILReferenceResolver PEGA = new LegacyReferenceResolver(PlatformRecords.PEGA_API, "pega");

  public static final ILReferenceResolver RUNTIME = new LegacyReferenceResolver(PlatformRecords.RUNTIME, "runtime");

  /**
   * The constant's name joins the runtime name with its record type, so MYSTEPPAGE_CLIPBOARDPAGE
   * has name "myStepPage" and type CLIPBOARDPAGE.
   */
  public static final ILReferenceResolver MYSTEPPAGE_CLIPBOARDPAGE = new LegacyReferenceResolver(
      PlatformRecords.CLIPBOARDPAGE, "myStepPage");

  public static final ILReferenceResolver PARAMS_PARAMETERPAGE = new LegacyReferenceResolver(
      PlatformRecords.PARAMETERPAGE, "params");

  /**
   * The runtime name "ruleTracer" differs from the constant name TRACER_INFO.
   */
  public static final ILReferenceResolver TRACER_INFO = new LegacyReferenceResolver(PlatformRecords.TRACER_INFO,
      "ruleTracer");

  private final ILType type;
  private final String name;

  public LegacyReferenceResolver(ILType type, String name)
  {
    this.type = type;
    this.name = name;
  }

  @Override
  public ILType getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public <T> T accept(ReferenceResolverVisitor<T> visitor)
  {
    return visitor.visit(this);
  }

  @Override
  public String toString()
  {
    return name;
  }
}
