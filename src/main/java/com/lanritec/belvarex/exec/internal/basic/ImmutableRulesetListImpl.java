/*
 * Abstract ruleset list whose public mutators and protected unlocalized hooks all throw
 * ReadOnlyException, so its contents cannot change after construction. Reads are left to the
 * inherited and subclass code. makeSureBaseRulesetIsIncluded is the one conditional check: it
 * returns quietly when a base ruleset exists and throws when none does, because it cannot add one.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.ImmutableRulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

/**
 * ImmutableRulesetListImpl is a ruleset list whose contents cannot be changed; every modifying operation
 * throws a ReadOnlyException.
 */
public abstract class ImmutableRulesetListImpl extends RulesetListImpl implements ImmutableRulesetList
{

  public static final String COPYRIGHT  = "Copyright (c) 2012  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: ImmutableRulesetListImpl.java 0 2019-10-10 14:58:58Z - $");


  /**
   * The public list mutators and the protected hooks are both overridden, so a change attempted
   * through either entry point fails.
   */
  @Override
  public boolean append(List rssUnknownList)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public void append(RuleSetSpecification aRulesetSpecification)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public boolean delete(List rssUnknownList)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public void delete(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public boolean deleteUpTo(List rssUnknownList)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public boolean prepend(List rssUnknownList)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public void prepend(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  /**
   * Throws whatever keepPersonal is.
   */
  @Override
  public boolean replace(List rssUnknownList, boolean keepPersonal)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public boolean replace(RuleSetSpecification original, RuleSetSpecification replacement)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  /**
   * Throws ReadOnlyException, not the declared InvalidLocaleException, for any locale value.
   */
  @Override
  public void setLocale(String aLocale) throws InvalidLocaleException
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  /**
   * Changing specializations or the localized flag is also refused, since either would change what
   * the list delivers.
   */
  @Override
  public void setSpecializations(UserSpecializations specializations)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  public void setLocalized(boolean localized)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  /**
   * Succeeds only when getBaseRuleset returns non-null; otherwise it throws, since adding the base
   * ruleset is impossible here.
   */
  @Override
  public void makeSureBaseRulesetIsIncluded()
  {

    if (this.getBaseRuleset() == null)
    {
      throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    // All is good!

  }

  /**
   * The protected hooks throw too, so no insertion or removal path can alter contents.
   */
  @Override
  protected void appendUnlocalized(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  protected void clearUnlocalized()
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  protected RuleSetSpecification deleteUnlocalized(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  protected void deleteUnlocalizedByName(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  protected void deleteUpToUnlocalized(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  protected void prependUnlocalized(RuleSetSpecification rss)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }

  @Override
  protected boolean replaceUnlocalized(RuleSetSpecification original, RuleSetSpecification replacement)
  {
    throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
  }






}
