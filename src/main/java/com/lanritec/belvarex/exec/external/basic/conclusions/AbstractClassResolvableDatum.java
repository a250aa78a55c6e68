/*
 * Base datum for class-resolvable conclusions. The constructor fixes the tenant hash, the blocked
 * flag and the applies-to class name once. The getters, dump and serialization then read only
 * those fields plus the inherited handle, ruleset and availability. Subclasses add their own dump
 * text through dumpExtensions and their own serialized fields through
 * collectFieldsForSerialization, both appended after the base values.
 */
package com.lanritec.belvarex.exec.external.basic.conclusions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidateImpl;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractClassResolvableDatum extends RuleCandidateImpl implements ClassResolvableDatum
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractClassResolvableDatum.java 73147 2013-11-05 09:30:45Z DevUserTwo $");

  private final String mTenantIDHash;
  private final boolean mIsBlocked;
  private final String mAppliesToClass;

  public AbstractClassResolvableDatum
  (
    final String              aInsKey,
    final RuleSetSpecification aRuleSetIdent,
    final String              aAvailability,
    final String              aTenantHash,
    final String              aAppliesTo,
    final String              aInstanceClassName
  )
  {
    // The superclass receives the instance class definition, which is null when the class map does
    // not know that name.
    super(PREngineProvider.getData().getClassMap().getDefOrNull(aInstanceClassName));

    setHandle(aInsKey);
    setAvailability(aAvailability);
    setHidesCircumstancedRules(false);

    this.mTenantIDHash = aTenantHash;
    // Blocked only when availability equals "Blocked" exactly, with matching case; availability
    // must not be null, or this call throws.
    this.mIsBlocked = aAvailability.equals("Blocked");

    // This lookup is scoped by the datum's tenant hash; an unknown class keeps the raw applies-to
    // string.
    EngineClassDefinition.I appliesToClassDefinition =
      PREngineProvider.getData().getClassMap().getDefOrNull(aAppliesTo, this.mTenantIDHash);
    if (appliesToClassDefinition != null)
    {
      this.mAppliesToClass = appliesToClassDefinition.getName();
    }
    else
    {
      this.mAppliesToClass = aAppliesTo;
    }

    // TODO :  get the class def of the mAppliesToClass and set the objectClass
    // right now setting the objectClass to be same as mAppliesToClass
    setObjectClass(appliesToClassDefinition);

    // The specification must actually be a RuleSet, or this cast throws ClassCastException.
    setRuleSet((RuleSet)aRuleSetIdent);
  }

  @Override
  public final String getAppliesToClass()
  {
    return mAppliesToClass;
  }

  @Override
  public final String getTenantIDHash()
  {
    return mTenantIDHash;
  }

  @Override
  public final boolean isBlocked()
  {
    return mIsBlocked;
  }

  @Override
  public final void dump(final StringBuilder aTarget)
  {
    // Values follow the conclusion dump header's order: tenant, class, ruleset, handle, blocked,
    // deleting. The leading comma matches the header's own leading comma.
    aTarget.append(", ");
    aTarget.append(mTenantIDHash).append(", ");
    aTarget.append(mAppliesToClass).append(", ");
    aTarget.append(getRuleset().toString()).append(", ");
    aTarget.append(getHandle()).append(", ");
    aTarget.append(isBlocked()).append(", ");
    aTarget.append(isDeletingRule());
    dumpExtensions(aTarget);
  }

  @Override
  public final List<Object> getFieldsForSerialization()
  {
    final List<Object> lstSer = new ArrayList<Object>();
    // Handle @ 0
    lstSer.add(getHandle());
    // Ruleset name @ 1
    lstSer.add(getRuleset().toString());
    // Availability @ 2
    lstSer.add(getAvailability());
    // Tenant @ 3
    lstSer.add(mTenantIDHash);
    // Class Name @ 4
    lstSer.add(mAppliesToClass);
    // Subclass fields start at index 5, after the five base fields.
    collectFieldsForSerialization(lstSer);
    return lstSer;
  }
}
