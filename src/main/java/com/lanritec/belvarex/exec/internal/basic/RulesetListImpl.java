/*
 * Keeps an ordered list of ruleset specifications in two forms: an unlocalized form held by
 * subclasses through abstract hooks, and a specialized list built from it by RSLSpecializerImpl
 * using the current user specializations. Each mutator checks the read-only flag, edits the
 * unlocalized form through a hook, rebuilds the specialized list and then clears the caches, in
 * that order. Queries such as compare, contains, get and size read only the specialized list, and
 * compare and inclusion results are memoized in concurrent maps until the next change. The
 * localized hash digests a specialization prefix plus the list's string form, and setReadOnly
 * computes both hashes before freezing the list.
 */
package com.lanritec.belvarex.exec.internal.basic;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RSLSpecializer;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.internal.util.BasicLocaleImpl;
import com.lanritec.belvarex.exec.internal.util.RSLSpecializerImpl;
import com.lanritec.belvarex.exec.internal.util.UserSpecializationsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A base implementation class for a list of rulesets.
 * Note that instances of this class can be modified, and those modifications could affect other threads.
 *
 * They are like a pr_id in this way, but not
 * necessarily thread-safe.  Whenever a mutable object is returned, you should
 * make a copy of it to work with (as presumably you will modify it if you call the
 * methods of this class).
 */
public abstract class RulesetListImpl implements RulesetList {
    public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: RulesetListImpl.java 0 2019-10-10 14:58:58Z - $");

    protected static final LogHelper oLog = new LogHelper(RulesetListImpl.class);

    /**
     * Shared boxed results let compare store every outcome in its cache as exactly -1, 0 or 1,
     * whatever magnitude compareTo returned.
     */
    private static final Integer COMPARE_LESS = Integer.valueOf(-1);

    private static final Integer COMPARE_EQUAL = Integer.valueOf(0);

    private static final Integer COMPARE_GREATER = Integer.valueOf(1);

    /**
     * Two-level memo: the first ruleset maps to a map from the second ruleset to the cached
     * Integer result; clearCaches empties it on every change.
     */
    private ConcurrentHashMap mRulesetCompareCache = new ConcurrentHashMap();

    /**
     * Chooses the hash prefix and is passed to toStringRep when hashing; Hasher also compares it
     * when deciding whether two lists' specializations match.
     */
    protected boolean mSpecialized = true;

    protected boolean mMobileOnlySpecialized = false;

    Specializer mSpecializer = null;

    UserSpecializations mUserSpecializations = null;

    /**
     * Once true, every mutator throws ReadOnlyException through checkReadOnlyAccess, and no method
     * here sets it back to false.
     */
    private boolean mReadOnly = false;

    /**
     * Rebuilt by applySpecializations after each change and null until then, so size, get,
     * contains and compare need initialize or a mutator to have run first;
     * containsIgnoreVersionIgnoreCase alone handles null by returning false.
     */
    private List mSpecializedList;

    /**
     * Null means the digest has not been computed or was dropped by clearCaches; getLocalizedHash
     * fills it lazily.
     */
    private String mSpecializedHash;

    /**
     * Digest of this list with its personal ruleset removed, cached by getNonPersonalHash.
     */
    private String mNonPersonalHash;

    /**
     * Maps a ruleset to the Boolean result of containsIncludingRuleset; negative results are
     * cached too.
     */
    protected ConcurrentHashMap mRulesetInListCache = new ConcurrentHashMap();

    /**
     * mUserSpecializations stays null here, so initialize must run before anything reads the
     * locale, builds a hash prefix or compares specializations.
     */
    protected RulesetListImpl() {
        mSpecializedList = null;
        mReadOnly = false;
    }

    public boolean hasPersonal() {
        return getPersonalRuleset() != null;
    }

    /**
     * Each entry is converted through the static ruleset list, and entries that convert to null
     * are skipped; a converted entry first goes through deleteUnlocalizedByName and is then
     * appended.
     */
    public boolean append(List rssUnknownList) {
        checkReadOnlyAccess();
        PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(rssUnknownList);
        for (int i = 0; i < rssUnknownList.size(); i++) {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));

            if (rss != null) {
                deleteUnlocalizedByName(rss);
                appendUnlocalized(rss);
            }
        }
        // Specializations are applied once after the whole loop, and caches are cleared only
        // afterwards because cached compare, inclusion and hash results depend on the rebuilt
        // list.
        applySpecializations();
        clearCaches();
        return true;
    }

    /**
     * Copies the other list's unlocalized entries, fetched by getSpecialized for indexes below
     * sizeUnlocalized, without the by-name deletion that the List overload performs.
     */
    void append(RulesetList aRulesetList) {
        checkReadOnlyAccess();
        for (int i = 0; i < aRulesetList.sizeUnlocalized(); i++) {
            appendUnlocalized(aRulesetList.getSpecialized(i));
        }
        applySpecializations();
        clearCaches();
    }

    /**
     * Appends a single entry as given, with no conversion or by-name deletion.
     */
    public void append(RuleSetSpecification aRulesetSpecification) {
        checkReadOnlyAccess();
        appendUnlocalized(aRulesetSpecification);
        applySpecializations();
        clearCaches();
    }

    protected abstract void appendUnlocalized(RuleSetSpecification rss);

    /**
     * Called first in every mutator so a frozen list throws before any of its state is touched.
     */
    protected void checkReadOnlyAccess() {
        if (mReadOnly) { throw new ReadOnlyException("Unmodifiable RulesetList instance"); }
    }

    /**
     * Hashes are set to null rather than recomputed; the next getLocalizedHash or
     * getNonPersonalHash call rebuilds them.
     */
    private void clearCaches() {
        mRulesetInListCache.clear();
        mRulesetCompareCache.clear();

        mSpecializedHash = null;
        mNonPersonalHash = null;
    }

    protected abstract void clearUnlocalized();

    public int compare(RuleSet ruleset1, RuleSet ruleset2) {
        return compare((RuleSetSpecification) ruleset1, (RuleSetSpecification) ruleset2);
    }

    /**
     * Scans the specialized list from index 0, and the first entry that includes either ruleset
     * decides: both included gives ruleset1.compareTo(ruleset2), only ruleset1 gives 1, only
     * ruleset2 gives -1, and no entry including either gives 0. Example: for list [A, B], where A
     * includes only ruleset2 and B only ruleset1, index 0 already returns -1.
     */
    public int compare(RuleSetSpecification ruleset1, RuleSetSpecification ruleset2) {
        Map compareMap = (Map) mRulesetCompareCache.get(ruleset1);
        if (compareMap != null) {
            Integer cachedValue = (Integer) compareMap.get(ruleset2);
            if (cachedValue != null) { return cachedValue.intValue(); }
        } else {
            // The inner map is created on the first lookup for ruleset1 so the result computed
            // below always has somewhere to be stored.
            mRulesetCompareCache.put(ruleset1, (compareMap = new ConcurrentHashMap()));
        }

        int result = 0;

        // Resolve the rule to the specialized ruleset.  If both are
        // the same, then we will pick the one that has the highest
        // version number.
        for (int idx = 0; idx < mSpecializedList.size(); idx++) {
            // Starting from the most specialized ruleset, check
            // for containment.  If both rulesets are contained,
            // pick the final resolving version.
            RuleSetSpecification rulesetSpecification = (RuleSetSpecification) mSpecializedList.get(idx);
            // An earlier, more specialized entry takes precedence, so the break stops the scan at
            // the first entry that includes either ruleset.
            if (rulesetSpecification.isRulesetIncluded(ruleset1)) {
                if (rulesetSpecification.isRulesetIncluded(ruleset2)) {
                    result = ruleset1.compareTo(ruleset2);
                } else { // ruleset1 wins.
                    result = 1;
                }
                break;
            } else {
                // Set the preference towards ruleset2
                if (rulesetSpecification.isRulesetIncluded(ruleset2)) {
                    result = -1;
                    break;
                }
            }
        }

        // Always cache, regardless of outcome.
        compareMap.put(ruleset2, result == 0 ? COMPARE_EQUAL : (result > 0 ? COMPARE_GREATER : COMPARE_LESS));

        return result;
    }

    /**
     * Uses equals on the specialized list, so the match must be exact; containsIgnoreVersion
     * matches by name only.
     */
    public boolean contains(RuleSetSpecification rss) {
        return mSpecializedList.contains(rss);
    }

    /**
     * Exact, case-sensitive match on getName over the specialized list.
     */
    public boolean containsIgnoreVersion(String rssName) {
        for (int i = 0; i < mSpecializedList.size(); i++) {
            if (rssName.equals(((RuleSetSpecification) mSpecializedList.get(i)).getName())) { return true; }
        }
        return false;
    }

    /**
     * Same scan as containsIgnoreVersion but case-insensitive, and it tolerates a list that has
     * not been built yet.
     */
    public boolean containsIgnoreVersionIgnoreCase(String rssName) {
        if (mSpecializedList == null) {
            return false;
        } else {
            for (int i = 0; i < mSpecializedList.size(); i++) {
                if (rssName.equalsIgnoreCase(((RuleSetSpecification) mSpecializedList.get(i)).getName())) { return true; }
            }
            return false;
        }
    }

    /**
     * Returns true when any specialized entry reports aRuleset through isRulesetIncluded, which is
     * broader than the plain equality that contains uses.
     */
    public boolean containsIncludingRuleset(RuleSetSpecification aRuleset) {
        Boolean inList = (Boolean) mRulesetInListCache.get(aRuleset);
        if (inList != null) { return ((inList)); }
        // Assume it is not in.
        inList = Boolean.FALSE;
        for (int idx = 0; idx < mSpecializedList.size(); idx++) {
            // Starting from the most specialized ruleset, check
            // for containment.
            RuleSetSpecification rulesetToTry = (RuleSetSpecification) mSpecializedList.get(idx);
            if (rulesetToTry.isRulesetIncluded(aRuleset)) {
                inList = Boolean.TRUE;
                break;
            }
        }
        mRulesetInListCache.put(aRuleset, inList);
        return ((inList));
    }

    /**
     * The copy shares the same specializations object and is always created with localization on,
     * whatever mSpecialized is here.
     */
    public RulesetList copy() {
        return duplicate(mUserSpecializations, true);
    }

    /**
     * Unlike append, no duplicate removal runs first; entries that fail conversion are skipped
     * silently.
     */
    public boolean delete(List rssUnknownList) {
        checkReadOnlyAccess();
        for (int i = 0; i < rssUnknownList.size(); i++) {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));

            if (rss != null) {
                deleteUnlocalized(rss);
            }
        }
        applySpecializations();
        clearCaches();
        return true;
    }

    public void delete(RuleSetSpecification rss) {
        checkReadOnlyAccess();
        deleteUnlocalized(rss);
        applySpecializations();
        clearCaches();
    }

    protected abstract RuleSetSpecification deleteUnlocalized(RuleSetSpecification rss);

    protected abstract void deleteUnlocalizedByName(RuleSetSpecification rss);

    /**
     * Each converted entry is passed to deleteUpToUnlocalized in list order, with a single rebuild
     * and cache clear at the end.
     */
    public boolean deleteUpTo(List rssUnknownList) {
        checkReadOnlyAccess();
        for (int i = 0; i < rssUnknownList.size(); i++) {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
            if (rss != null) {
                deleteUpToUnlocalized(rss);
            }
        }
        applySpecializations();
        clearCaches();
        return true;
    }

    protected abstract void deleteUpToUnlocalized(RuleSetSpecification rss);

    private boolean doesRuleSetNameExist(String aRuleSetName) {
        return StaticRulesetListImpl.getInstance().doesRuleSetNameExist(aRuleSetName);
    }

    protected abstract RulesetList duplicate(UserSpecializations specializations, boolean localize);

    protected abstract RulesetList duplicate();

    /**
     * Only the specialized sizes, the locale strings compared ignoring case, and the entries
     * compared in order decide equality; other specializations and the localized flag are not
     * compared here.
     */
    public boolean equals(Object aCandidate) {
        if (aCandidate instanceof RulesetList) {
            RulesetList rslCandidate = (RulesetList) aCandidate;
            if (rslCandidate.size() != this.size()) { return false; }
            if (!rslCandidate.getLocale().equalsIgnoreCase(this.getLocale())) { return false; }

            for (int i = 0; i < rslCandidate.size(); i++) {
                RuleSetSpecification rssiCandidate = rslCandidate.get(i);
                RuleSetSpecification rssiMine = this.get(i);
                if (!(rssiCandidate.equals(rssiMine))) { return false; }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indexes into the specialized list; getSpecialized is the hook for the unlocalized form.
     */
    public RuleSetSpecification get(int idx) {
        return (RuleSetSpecification) mSpecializedList.get(idx);
    }

    public abstract RuleSetSpecification getBaseRuleset();

    static class Hasher {
        /**
         * The hash input is hashPrefix followed by toStringRep of the list, with mSpecialized as
         * the last flag; a pooled buffer is exchanged for its string and then digested by the
         * engine's crypto utilities.
         */
        static String getLocalizedHash(RulesetListImpl rsl) {
            StringBuffer buffer = StringBufferFactory.acquire(2048);
            buffer.append(rsl.hashPrefix());
            PREngineProvider.getExec().getStaticRulesetList().toStringRep(buffer, rsl, true, rsl.mSpecialized);
            // Convert to a digest.
            return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBufferFactory.exchangeForString(buffer));
        }

        static boolean doTheNonRulesetListPartsMatch(RulesetListImpl lhs, RulesetListImpl rhs) {
            return doTheNonRulesetListPartsMatch(lhs.mUserSpecializations, lhs.mSpecialized, rhs.mUserSpecializations, rhs.mSpecialized);
        }

        /**
         * Two lists match only when their UserSpecializations are equal and their localized flags
         * are the same.
         */
        static boolean doTheNonRulesetListPartsMatch(UserSpecializations lhsSpecializations, boolean lhsIsLocalized, UserSpecializations rhsSpecializations, boolean rhsIsLocalized) {
            boolean doSpecializationsMatch = lhsSpecializations.equals(rhsSpecializations);
            boolean areBothListsLocalized = lhsIsLocalized == rhsIsLocalized;
            return doSpecializationsMatch && areBothListsLocalized;
        }
    }

    /**
     * An unlocalized list gets the prefix "UL=", and a specialized list whose specializations key
     * is K gets "K=", so the same rulesets hash differently under different specializations.
     */
    protected String hashPrefix() {
        return mSpecialized ? (mUserSpecializations.getKey() + "=") : "UL=";
    }

    /**
     * On a read-only list a missing hash makes checkReadOnlyAccess throw, which is why setReadOnly
     * computes the hash beforehand.
     */
    public String getLocalizedHash() {
        if (mSpecializedHash != null) { return mSpecializedHash; }

        // A read-only list must already have its hash computed.
        checkReadOnlyAccess();

        // The assignment caches the digest until the next mutation clears it.
        return mSpecializedHash = Hasher.getLocalizedHash(this);
    }

    /**
     * With no personal ruleset this is simply the localized hash; otherwise a copy has its
     * personal ruleset removed by the builder and is hashed, and the cast requires the builder to
     * return a RulesetListImpl.
     */
    public String getNonPersonalHash() {
        if (getPersonalRuleset() == null) { return getLocalizedHash(); }
        if (mNonPersonalHash != null) { return mNonPersonalHash; }
        checkReadOnlyAccess();
        RulesetList rslRef = this.copy();
        RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
        rslRef = builder.delete(rslRef, rslRef.getPersonalRuleset());
        return mNonPersonalHash = Hasher.getLocalizedHash((RulesetListImpl) rslRef);
    }

    public String getLocale() {
        return mUserSpecializations.getLocale().toString();
    }

    public abstract RuleSetSpecification getPersonalRuleset();

    public abstract RuleSetSpecification getSpecialized(int idx);

    /**
     * Derived from the localized hash, so it computes and caches that digest on first use.
     */
    public int hashCode() {
        return getLocalizedHash().hashCode();
    }

    /**
     * Copies the source's unlocalized entries, and when there is no source the specialized list
     * stays an empty ArrayList with capacity 32 because applySpecializations is not called.
     */
    protected void initialize(RulesetList aRulesetList, UserSpecializations aUserSpecializations, boolean aLocalize) {
        mSpecialized = aLocalize;
        mUserSpecializations = aUserSpecializations;
        mSpecializedList = (aRulesetList == null) ? (new ArrayList(32)) : (new ArrayList(aRulesetList.size()));

        // If a ruleset list was specified, use that to adjust this list.
        if (aRulesetList != null) {
            for (int i = 0; i < aRulesetList.sizeUnlocalized(); i++) {
                this.appendUnlocalized(aRulesetList.getSpecialized(i));
            }
            // Equal specializations and localized flag over the same copied entries let the
            // source's digest be reused instead of computed again.
            if (this.doesSpecializationMatch(aRulesetList)) {
                mSpecializedHash = aRulesetList.getLocalizedHash();
            }
            applySpecializations();
        }
    }

    public boolean doesSpecializationMatch(RulesetList aRulesetList) {
        return Hasher.doTheNonRulesetListPartsMatch(this, (RulesetListImpl) aRulesetList);
    }

    public boolean doesSpecializationMatch(UserSpecializations specializations, boolean isLocalized) {
        return Hasher.doTheNonRulesetListPartsMatch(mUserSpecializations, mSpecialized, specializations, isLocalized);
    }

    /**
     * Requires both an equal locale and the same localized flag.
     */
    public boolean doesLocalizationMatch(BasicLocale aLocale, boolean aLocalize) {
        return aLocale.equals(mUserSpecializations.getLocale()) && mSpecialized == aLocalize;
    }

    public BasicLocale getNormalizedLocale() {
        return mUserSpecializations.getLocale();
    }

    public boolean isSpecialized() {
        return mSpecialized;
    }

    public boolean isMobileOnlySpecialized() {
        return mMobileOnlySpecialized;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * When getBaseRuleset returns null, the base ruleset is looked up by its fixed name and
     * appended; a BadRulesetException becomes an Error, since that lookup is expected to succeed.
     */
    public void makeSureBaseRulesetIsIncluded() {
        // If we do not have a base ruleset, add it.
        RuleSetSpecification baseRss = getBaseRuleset();
        if (baseRss == null) {
            try {
                append(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RULES"));
            } catch (BadRulesetException e) {
                throw new Error("Logic error--cannot create ruleset from base ruleset name!");
            }
        }
    }

    /**
     * This is implemented outside the abstract methods--the specific subclass could
     * override it.
     */
    public Map passivateData() {
        // Stores the unlocalized entries as strings along with the flags, locale, device id and
        // concrete class name, enough to rebuild the list and recompute its specialized form.
        Map context = new HashMap();
        context.put("mSpecialized", mSpecialized);
        context.put("mReadOnly", mReadOnly);
        context.put("mUnlocalizedList", this.toListOfUnlocalizedStrings());
        context.put("mLocale", mUserSpecializations.getLocale().toString());
        context.put("mDevice", mUserSpecializations.getDevice().getDeviceID());
        context.put("mClass", getClass().getName());

        return context;
    }

    /**
     * The loop runs backwards so that prepending one entry at a time keeps the input order: for
     * [X, Y], Y is prepended and then X, leaving X, Y at the front.
     */
    public boolean prepend(List rssUnknownList) {
        checkReadOnlyAccess();
        PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(rssUnknownList);
        for (int i = rssUnknownList.size() - 1; i >= 0; i--) {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
            if (rss != null) {
                deleteUnlocalizedByName(rss);
                prependUnlocalized(rss);
            }
        }
        applySpecializations();
        clearCaches();
        return true;
    }

    /**
     * Prepends a single entry as given, with no conversion or by-name deletion.
     */
    public void prepend(RuleSetSpecification rss) {
        checkReadOnlyAccess();
        prependUnlocalized(rss);
        applySpecializations();
        clearCaches();
    }

    protected abstract void prependUnlocalized(RuleSetSpecification rss);

    /**
     * The personal ruleset is captured before the list is cleared and is re-added first; incoming
     * personal entries are skipped only when one was kept, so the result holds just that one
     * personal ruleset.
     */
    public boolean replace(List rssUnknownList, boolean keepPersonal) {
        checkReadOnlyAccess();
        RuleSetSpecification rssPersonal = keepPersonal ? getPersonalRuleset() : null;
        // Both forms are emptied so nothing from the old list survives before rebuilding.
        mSpecializedList.clear();
        clearUnlocalized();
        if (rssPersonal != null) {
            appendUnlocalized(rssPersonal);
        }
        for (int i = 0; i < rssUnknownList.size(); i++) {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
            if (rss != null && (rssPersonal == null || !(rss.isPersonal()))) {
                appendUnlocalized(rss);
            }
        }
        applySpecializations();
        clearCaches();
        return true;
    }

    /**
     * Returns the hook's result, but the list is rebuilt and the caches cleared even when nothing
     * was replaced.
     */
    public boolean replace(RuleSetSpecification original, RuleSetSpecification replacement) {
        checkReadOnlyAccess();
        boolean result = replaceUnlocalized(original, replacement);
        applySpecializations();
        clearCaches();
        return result;
    }

    protected abstract boolean replaceUnlocalized(RuleSetSpecification original, RuleSetSpecification replacement);

    public UserSpecializations getSpecializations() {
        return mUserSpecializations;
    }

    public void setSpecializations(UserSpecializations specializations) {
        checkReadOnlyAccess();
        mUserSpecializations = specializations;
        applySpecializations();
        clearCaches();
    }

    /**
     * Keeps the device and tenant and swaps only the locale; an invalid locale throws during
     * createLocale, before mUserSpecializations is reassigned.
     */
    public void setLocale(String aLocale) throws InvalidLocaleException {
        checkReadOnlyAccess();
        mUserSpecializations = new UserSpecializationsImpl(mUserSpecializations.getDevice(), BasicLocaleImpl.createLocale(aLocale), mUserSpecializations.getTenantIdentifier());
        applySpecializations();
        clearCaches();
    }

    public void setLocalized(boolean localized) {
        checkReadOnlyAccess();
        mSpecialized = localized;
        applySpecializations();
        clearCaches();
    }

    /**
     * Both hashes must be computed while the list is still mutable, because computing them
     * afterwards would throw.
     */
    public void setReadOnly() {
        // Calculate a lot of things while we are mutable:
        mSpecializedHash = getLocalizedHash();
        mNonPersonalHash = getNonPersonalHash();
        mReadOnly = true;
    }

    /**
     * Counts the specialized list, which may differ from sizeUnlocalized.
     */
    public int size() {
        return mSpecializedList.size();
    }

    public abstract int sizeUnlocalized();

    public abstract boolean supportsRulesetTypes();

    /**
     * Lists the specialized entries as strings.
     */
    public List toListOfStrings() {
        List result = new ArrayList(this.size());
        for (int i = 0; i < this.size(); i++) {
            result.add(this.get(i).toString());
        }
        return result;
    }

    /**
     * Lists the unlocalized entries as strings, the form passivateData stores.
     */
    public List toListOfUnlocalizedStrings() {
        List result = new ArrayList(this.sizeUnlocalized());
        for (int i = 0; i < this.sizeUnlocalized(); i++) {
            result.add(this.getSpecialized(i).toString());
        }
        return result;
    }

    /**
     * Always passes true for both flags, so the text shows the localized form even when
     * mSpecialized is false.
     */
    public String toString() {
        StringBuffer buffer = StringBufferFactory.acquire(2048);

        PREngineProvider.getExec().getStaticRulesetList().toStringRep(buffer, this, true, true);
        return StringBufferFactory.exchangeForString(buffer);
    }

    /**
     * The specializer reads this list's current unlocalized entries and specializations, and the
     * result replaces the whole list, so any reference from getLocalizedList goes stale.
     */
    private void applySpecializations() {
        RSLSpecializer specializer = new RSLSpecializerImpl(this);
        mSpecializedList = specializer.getSpecializedList();
    }

    /**
     * Calling this computes the localized hash if needed, which throws on a read-only list that
     * has none.
     */
    public void toMap(SortedMap<String, Object> aOutput) {
        aOutput.put("localizedHash", this.getLocalizedHash());
        aOutput.put("specializations", this.getSpecializations());
        aOutput.put("rulesets", this.toListOfStrings());
    }

    /**
     * Returns the specialized list (for temporary access).  If properties like the locale,
     * etc. are changed on this list, the list will no longer be valid.
     */
    public List getLocalizedList() {
        // Returns the live internal list, not a copy.
        return mSpecializedList;
    }

    /**
     * Returns the first specialized entry whose name matches exactly, or null when none does.
     */
    public RuleSetSpecification get(String aRulesetName) {
        for (int i = 0; i < mSpecializedList.size(); i++) {
            RuleSetSpecification rss = (RuleSetSpecification) mSpecializedList.get(i);
            if (aRulesetName.equals(rss.getName())) { return rss; }
        }
        return null;
    }

    /**
     * Same exact-name scan as get(String), returning the position in the specialized list or -1.
     */
    public int getIndex(String rssName) {
        for (int i = 0; i < mSpecializedList.size(); i++) {
            if (rssName.equals(((RuleSetSpecification) mSpecializedList.get(i)).getName())) { return i; }
        }
        return -1;
    }
}
