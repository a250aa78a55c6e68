/*
 * Gives ruleset lists a base in which every change is refused with ReadOnlyException, while reads
 * come from RulesetListImpl and the concrete subclasses. Both the public mutators and the
 * protected unlocalized hooks throw. So an inherited path that reaches a hook also fails, and a
 * subclass cannot change contents through them. makeSureBaseRulesetIsIncluded is the only
 * conditional method: it passes silently when a base ruleset is already present. Subclasses must
 * supply the read side, including getBaseRuleset.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.ImmutableRulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public abstract class ImmutableRulesetListImpl extends RulesetListImpl implements ImmutableRulesetList
{
    private static final String VERSION = ModuleVersion.register("$Id: ImmutableRulesetListImpl.java 26667 2012-05-01 22:51:34Z DeveloperB $");

    // all modifying operations are rejected
    @Override
    public boolean append(List rssUnknownList) {
        // The list overloads are declared to return boolean but never return; they throw before
        // looking at the argument, even for an empty list.
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void append(RuleSetSpecification aRulesetSpecification) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public boolean delete(List rssUnknownList) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void delete(RuleSetSpecification rss) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    /**
     * Removing up to a ruleset is refused, just like plain deletion.
     */
    @Override
    public boolean deleteUpTo(List rssUnknownList) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public boolean prepend(List rssUnknownList) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void prepend(RuleSetSpecification rss) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    /**
     * Refused whatever the keepPersonal flag is.
     */
    @Override
    public boolean replace(List rssUnknownList, boolean keepPersonal) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public boolean replace(RuleSetSpecification original, RuleSetSpecification replacement) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void setLocale(String aLocale)
        throws InvalidLocaleException {
        // Declared to throw InvalidLocaleException, but it always throws ReadOnlyException,
        // whether or not the locale is valid.
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void setSpecializations(UserSpecializations specializations) {
        // Specializations and the localized flag are fixed, since both setters refuse every call.
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void setLocalized(boolean localized) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    public void makeSureBaseRulesetIsIncluded() {
        // When the base ruleset is already present there is nothing to add, so the call succeeds.
        // Only a missing base triggers the refusal.
        if (getBaseRuleset()==null) {
            throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
        }
    }

    @Override
    protected void appendUnlocalized(RuleSetSpecification rss) {
        // The protected hooks throw too, so code inherited from RulesetListImpl that edits through
        // them is refused as well.
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    protected void clearUnlocalized() {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    protected RuleSetSpecification deleteUnlocalized(RuleSetSpecification rss) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    protected void deleteUnlocalizedByName(RuleSetSpecification rss) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    protected void deleteUpToUnlocalized(RuleSetSpecification rss) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    protected void prependUnlocalized(RuleSetSpecification rss) {
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

    @Override
    protected boolean replaceUnlocalized(RuleSetSpecification original, RuleSetSpecification replacement) {
        // Refused before the types of the two rulesets are compared.
        throw new ReadOnlyException("Operation not supported on Immutable Ruleset Lists");
    }

}
