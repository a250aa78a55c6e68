package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * RuleCollectionAssembler performs the assembly responsibilities for Rule-Declare-Collection.
 * It assembles collections like activities, with pre, main and post steps.
 * 
 * The entry point for this assembler is 'getAlternateAssembler', which hands rules of other
 * versions to the legacy collection assembler.
 */
public class RuleCollectionAssembler extends ActivityAssembler
{
  // Maintenance Markers
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register ("$Id: RuleCollectionAssembler.java 0 2019-10-10 14:59:01Z - $");

  private static final LogHelper oLog = new LogHelper(RuleCollectionAssembler.class);

  /**
   * The rule version assembled by this class; other versions use the legacy assembler.
   */
  private static String ASSEMBLE_FROM_VERSION = "07.10.05";

  private Assembler legacyAssembler;

  public RuleCollectionAssembler( FirstUseAssembler aFua )
  {
    super(aFua);

    // Nested assemblers share their parent's context; a top-level one (null FUA) creates a fresh
    // context that points back to itself.
    if (aFua instanceof RuleCollectionAssembler)
      mContext = ((RuleCollectionAssembler)aFua).mContext;
    else if (aFua == null)
    {
      mContext = new RuleCollectionAssemblerContext();
      mContext.mFUA = this;
    }
  }

  @Override
  public String getInterfaceName()
  {
    // Reusable naming applies only when inlining is off and activities are reused.
    if (noInlining() && mReuseActivities)
    {
      return getFUAReuseableInterfaceName();
    }
    return "com.lanritec.belvarex.pub.runtime.Activity, RuleDeclareCollection, FUASupport, WebAllowable, com.lanritec.belvarex.priv.runtime.ITracerMetaData";
  }

  @Override
  public String getFUAReuseableInterfaceName()
  {
    return "com.lanritec.belvarex.pub.runtime.Activity, RuleDeclareCollection, FUAReusable, FUASupport, WebAllowable, com.lanritec.belvarex.priv.runtime.ITracerMetaData";
  }

  @Override
  public void methodHeader()
  {
     ActivityAssemblerImpl.methodHeaderImplForCollection(mContext);
  }

  public com.lanritec.belvarex.generation.external.assembly.Assembler getAlternateAssembler( String ruleVersion, Object aFua )
  {
    // Only rules of exactly version 07.10.05 are assembled here; any other version, including
    // null, goes to the legacy assembler.
    if (!ASSEMBLE_FROM_VERSION.equals(ruleVersion))
    {
      // The legacy assembler is created once per instance and reused on later calls, even if a
      // different aFua is passed.
      if (legacyAssembler == null)
        legacyAssembler = aFua instanceof FUAManager ? 
            new LegacyRuleCollectionAssembler((FUAManager) aFua) :  new LegacyRuleCollectionAssembler(
                (Assembler) aFua);
      return legacyAssembler;
    }
    return this;
  }
}
