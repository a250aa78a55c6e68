package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Assembler class for the CollectionRuleInstance.
 *
 */
public class RuleCollectionAssembler extends ActivityAssembler {

    private static final String VERSION = ModuleVersion.register("$Id: RuleCollectionAssembler.java 90851 2014-05-26 19:15:43Z DevUserB $");

    private static final LogHelper oLog
            = new LogHelper(RuleCollectionAssembler.class);

    private static String ASSEMBLE_FROM_VERSION = "07.10.05";

    private Assembler legacyAssembler;

    public RuleCollectionAssembler( FirstUseAssembler aFua )
        {
        super(aFua);

        // A RuleCollectionAssembler passed in shares its context; with null a fresh context is
        // created and points back at this instance; any other assembler leaves mContext as the
        // superclass set it.
        if (aFua instanceof RuleCollectionAssembler)
            {
            mContext = ((RuleCollectionAssembler) aFua).mContext;
            }
        else if (aFua==null)
            {
            mContext = new RuleCollectionAssemblerContext();
            mContext.mFUA=this;
            }
        }

    /**
     *
     * Returns the interface name (implemented interfaces). Not reusable version.
     */
    public String getInterfaceName()
        {
        // The reusable interface list, which adds FUAReusable, is used only when inlining is off
        // and activity reuse is on.
        if (!noInlining() || !mReuseActivities)
            {
            return ("com.lanritec.belvarex.pub.runtime.Activity, RuleDeclareCollection, FUASupport, WebAllowable, com.lanritec.belvarex.priv.runtime.ITracerMetaData");
            }
        else
            {
            return getFUAReuseableInterfaceName();
            }
        }

    /**
     *
     * Returns the interface name (implemented interfaces). Reusable version.
     */
    public String getFUAReuseableInterfaceName()
        {
        return("com.lanritec.belvarex.pub.runtime.Activity, RuleDeclareCollection, FUAReusable, FUASupport, WebAllowable, com.lanritec.belvarex.priv.runtime.ITracerMetaData");
        }

    public void methodHeader()
        {
        ActivityAssemblerImpl.methodHeaderImplForCollection(mContext);
        }

    /** Determines whether a rule should be assembled using the legacy collection assembler.
     *
     * @param ruleVersion The version of the rule being assembled.
     * @param aFua The FUAManager or Assembler used to create the legacy assembler.
     * @return The legacy assembler for rules of any other version than ASSEMBLE_FROM_VERSION,
     * otherwise this Assembler.
     */
    public Assembler getAlternateAssembler( String ruleVersion, Object aFua )
        {
        // rules of version ASSEMBLE_FROM_VERSION are assembled with the new algorithm
        if (!ASSEMBLE_FROM_VERSION.equals(ruleVersion))
            {
            // The legacy assembler is created once and cached; later calls return the same
            // instance whatever aFua they pass.
            if (legacyAssembler==null)
                {
                legacyAssembler =
                        (aFua instanceof FUAManager) ?
                                new com.lanritec.belvarex.exec.internal.rules.LegacyRuleCollectionAssembler((FUAManager) aFua)
                                :
                                new com.lanritec.belvarex.exec.internal.rules.LegacyRuleCollectionAssembler((Assembler) aFua);
                }
            return legacyAssembler;
            }
        else
            {
            // Only an exact match with ASSEMBLE_FROM_VERSION uses this assembler; a null or any
            // other version string goes to the legacy path.
            return this;
            }
        }
}
