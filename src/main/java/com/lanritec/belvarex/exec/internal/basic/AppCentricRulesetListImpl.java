/*
 * Holds an ordered list of ruleset specifications and answers lookups and ordering questions about
 * it. A constructor fills the list once, from an application stack, from raw entries converted by
 * the static ruleset list, or from another list, and notes which entry is the personal ruleset and
 * which is the base ruleset. No ...Alt method changes this list. Each one builds a new ordered
 * list and passes it through createOrRetrieve, which wraps it in a new instance and returns
 * whatever getReadOnlyList gives back. Name lookup, ordering and the inclusion check keep
 * per-instance caches. These caches stay valid because only the constructors write the private
 * list.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Immutable RulesetList whose ruleset list is built from an application stack
 * or from an explicit list of ruleset specifications.
 */
public class AppCentricRulesetListImpl extends ImmutableRulesetListImpl
implements AppCentricRulesetList {
    private static final String VERSION = ModuleVersion.register("$Id: AppCentricRulesetListImpl.java 124267 2015-02-12 18:36:37Z SamExample $");

    protected static final LogHelper oLog = new LogHelper(RulesetListImpl.class);
    protected final static LogHelper SE56212 = new LogHelper("SE-56212");
    /**
     * The compare cache stores only these three values, whatever compareTo itself returned.
     */
    private static final Integer COMPARE_LESS = -1;
    private static final Integer COMPARE_EQUAL = 0;
    private static final Integer COMPARE_GREATER = 1;

    /**
     * Maps each ruleset name to its position in mEffectiveRsl; getIndex builds it lazily and
     * publishes it through this volatile field.
     */
    private volatile Map<String, Integer> indexCache = null;

    /**
     * The ordered effective list; position here decides how compare ranks two rulesets.
     */
    private List<RuleSetSpecification> mEffectiveRsl = new ArrayList<RuleSetSpecification>();
    private RuleSetSpecification mPersonalRuleset;
    private RuleSetSpecification mBaseRuleset;
    /**
     * Memoised result of getNonPersonalRSL, built on first request when a personal ruleset exists.
     */
    private AppCentricRulesetListImpl nonPersonalRSL;
    /**
     * Two-level cache for compare: first ruleset maps to an inner map from second ruleset to -1, 0
     * or 1.
     */
    private ConcurrentHashMap mRulesetCompareCache = new ConcurrentHashMap();

    public AppCentricRulesetListImpl(UserSpecializations userSpecializations, boolean specialized) {
        this.mUserSpecializations = userSpecializations;
        this.mSpecialized = specialized;
    }

    /**
     * @param aRulesetList: a list of rulesetspecifications, duplicate rulesets are removed
     * at constructor 
     * @param userSpecializations
     * @param specialized
     */
    public AppCentricRulesetListImpl(List aRulesetList, UserSpecializations userSpecializations, boolean specialized) {
        this.mUserSpecializations = userSpecializations;
        this.mSpecialized = specialized;
        // Duplicates are removed through the static ruleset list before conversion, and entries
        // whose conversion yields null are skipped.
        PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(aRulesetList);
        for (int i = 0; i < aRulesetList.size(); i++) {

            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(aRulesetList.get(i));
            if (rss != null) {

                mEffectiveRsl.add(rss);
                // If several entries are personal, or several carry the base ruleset name, the
                // last one seen is the one kept.
                if ("PERSONAL".equals(rss.getRuleSetType())) {
                    this.mPersonalRuleset = rss;

                }if ("Pega-RULES".equals(rss.getName())) {
                    this.mBaseRuleset = rss;
                }
            }
        }


    }


    public AppCentricRulesetListImpl(RulesetList aRulesetList, UserSpecializations userSpecializations, boolean specialized) {
        this.mUserSpecializations = userSpecializations;
        this.mSpecialized = specialized;
        // Another instance of this class is copied field by field and shares its specification
        // objects; any other list is read position by position through getSpecialized up to
        // sizeUnlocalized.
        if (aRulesetList instanceof AppCentricRulesetListImpl) {
            AppCentricRulesetListImpl other = (AppCentricRulesetListImpl) aRulesetList;
            mEffectiveRsl.addAll(other.mEffectiveRsl);
            mPersonalRuleset=other.mPersonalRuleset;
            mBaseRuleset=other.mBaseRuleset;
        } else {
            // This class is supposed to work with AppCentricRulesetListImpl as input only. 
            //Otherwise the list is built from the specialized entries of the given list
            oLog.warn("Attempt to create AppCentricRulesetListImpl based on "+aRulesetList.getClass().getName());
            for (int i=0; i<aRulesetList.sizeUnlocalized(); i++) {
                mEffectiveRsl.add(aRulesetList.getSpecialized(i));
            }
            mPersonalRuleset=aRulesetList.getPersonalRuleset();
            mBaseRuleset=aRulesetList.getBaseRuleset();
        }
    }

    /** Copy ctor */
    public AppCentricRulesetListImpl(AppCentricRulesetListImpl aRulesetList) {
        this(aRulesetList, aRulesetList.getSpecializations(), aRulesetList.isSpecialized());
    }

    /** Prepends given personal ruleset to the list */
    public AppCentricRulesetListImpl(AppCentricRulesetListImpl aRulesetList, RuleSetSpecification aPersonalRuleset) {
        this.mUserSpecializations = aRulesetList.mUserSpecializations;
        this.mSpecialized =aRulesetList.mSpecialized;
        // The personal ruleset goes first with no duplicate check, so if the source already holds
        // it, it appears twice.
        mEffectiveRsl.add(aPersonalRuleset);
        mEffectiveRsl.addAll(aRulesetList.mEffectiveRsl);
        mPersonalRuleset=aPersonalRuleset;
        mBaseRuleset=aRulesetList.mBaseRuleset;
    }

    public AppCentricRulesetListImpl(AppInfo fromAppStack, UserSpecializations userSpecializations, boolean specialized) {
        this.mUserSpecializations = userSpecializations;
        this.mSpecialized = specialized;
        mEffectiveRsl = new ArrayList<RuleSetSpecification>();
        // Walks from the given application down through getBuiltOn, and the first application to
        // supply a ruleset name wins. For example, app A lists R version 2 and is built on B,
        // which lists R version 1 and S; the result is R version 2, then S.
        for (AppInfo it = fromAppStack; it != null; it = it.getBuiltOn()) {
            for (RuleSetSpecification rss : it.getRuleSets()) {
                if (mEffectiveRsl.contains(rss) == false && nameExists(rss.getName()) == false) {
                    mEffectiveRsl.add(rss);
                    if ("PERSONAL".equals(rss.getRuleSetType())) {
                        this.mPersonalRuleset=rss;
                    }
                    if ("Pega-RULES".equals(rss.getName())) {                        
                        this.mBaseRuleset=rss;
                    }
                }
            }
        }
    }

    /**
     * Checks whether ruleset with supplied name exists in the effective ruleset list
     * @param ruleSetName
     * @return true if ruleset exists
     */
    private boolean nameExists(String ruleSetName) {
        // This is a linear scan, so building from an application stack takes time quadratic in the
        // number of rulesets.
        for (RuleSetSpecification rss : mEffectiveRsl) {
            if (ruleSetName.equals(rss.getName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasPersonal() {  return mPersonalRuleset != null;}

    @Override
    public int compare(RuleSet ruleset1, RuleSet ruleset2) {
        // Both arguments must be RuleSetSpecification instances; any other RuleSet throws
        // ClassCastException.
        return compare((RuleSetSpecification)ruleset1, (RuleSetSpecification)ruleset2);
    }

    @Override
    public int compare(RuleSetSpecification ruleset1, RuleSetSpecification ruleset2) {
        Integer result = 0;
        // Cached answers are checked first. On a miss for ruleset1, an empty inner map is
        // registered before the scan and receives this pair's answer afterwards.
        Map compareMap = (Map) mRulesetCompareCache.get(ruleset1);
        if (compareMap != null) {
            result = (Integer)compareMap.get(ruleset2);
            if( result != null)
                return result;
        }
        else{
            compareMap = new ConcurrentHashMap();
            mRulesetCompareCache.put(ruleset1, compareMap);
        }
        // The first entry that includes either ruleset decides. If it includes ruleset1, the
        // result is 1, or compareTo when it also includes ruleset2; if it includes only ruleset2,
        // the result is -1. For example, with list [X, Y], X including ruleset1 and Y including
        // ruleset2, the result is 1.
        for (RuleSetSpecification rss : mEffectiveRsl) {
            if (rss.isRulesetIncluded(ruleset1) )  { // ruleset 1 is prior to ruleset 2
                if(rss.isRulesetIncluded(ruleset2))
                {
                    result = ruleset1.compareTo(ruleset2);//-1 | 0 | 1
                }
                else
                {
                    result = 1;
                }
                break;// with 1
            } else if (rss.isRulesetIncluded(ruleset2) ) { // ruleset 2 is prior to ruleset 1
                result = -1;
                break;// with -1
            }
        }

        // result is null only when an inner map existed but lacked ruleset2 and no entry includes
        // either ruleset. That case is logged and treated as equal. When the inner map was new,
        // result starts at 0 and a scan with no match returns 0 without logging.
        if (result == null) { // neither is found
            result = 0; // equivalent
            oLog.infoForced(String.format("Unexpected null value reached!\n mEffectiveRsl: %s\n ruleset1: %s\n ruleset2: %s",mEffectiveRsl, ruleset1, ruleset2 ) );
        }
        // Only the sign is cached, so a repeat call for the same pair returns -1, 0 or 1 even if
        // this call returned a larger compareTo value.
        compareMap.put(ruleset2, (result.intValue() == 0)? COMPARE_EQUAL : (result.intValue() > 0)? COMPARE_GREATER : COMPARE_LESS);
        return result;
    }


    @Override
    public boolean contains(RuleSetSpecification rss) {
        return mEffectiveRsl.contains(rss);
    }

    @Override
    public boolean containsIgnoreVersion(String rssName) {
        // Matches by name only, ignoring version; a null argument throws NullPointerException.
        Iterator it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = (RuleSetSpecification) it.next();
            if (rssName.equals(rss.getName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean containsIncludingRuleset(RuleSetSpecification aRuleset) {
        // The inherited cache records, per argument, whether the first entry with the same name
        // includes it. A name not in the list is cached as false.
        Boolean inList = (Boolean) mRulesetInListCache.get(aRuleset);

        if (inList == null) {
            inList = Boolean.FALSE;
            Iterator it = mEffectiveRsl.iterator();
            while (it.hasNext()) {
                RuleSetSpecification rss = (RuleSetSpecification) it.next();
                if (aRuleset.getName().equals(rss.getName())) {
                    inList = rss.isRulesetIncluded(aRuleset);
                    break;
                }
            }
            mRulesetInListCache.put(aRuleset, inList);
        }

        return (inList.booleanValue());
    }

    @Override
    protected AppCentricRulesetList duplicate(UserSpecializations aSpecializations, boolean localized) {
    	
        // The localized flag becomes the specialized flag of the new instance, which is built
        // through the RulesetList constructor.
        return new AppCentricRulesetListImpl(this, aSpecializations, localized);
    }

    @Override
    protected AppCentricRulesetList duplicate() {
        // Always yields a specialized copy that keeps the current specializations.
        return duplicate(mUserSpecializations, true);
    }

    @Override
    public RuleSetSpecification get(int idx) {
        return mEffectiveRsl.get(idx);
    }

    @Override
    public RuleSetSpecification getBaseRuleset() {
        return mBaseRuleset;
    }

    @Override
    public String getLocale() {
        // The locale comes from the user specializations, so a null specializations object throws
        // NullPointerException here.
        return mUserSpecializations.getLocale().toString();
    }


    @Override
    public RuleSetSpecification getPersonalRuleset() 
    {
        return mPersonalRuleset;
    }

    @Override
    public RuleSetSpecification getSpecialized(int index) {
        // non-specialized list does not exist
        return get(index);
    }

    @Override
    public int size() {
        return mEffectiveRsl.size();
    }

    /**
     * No separate localized view exists, so the unlocalized size equals size().
     */
    @Override
    public int sizeUnlocalized() {
        return size();
    }

    @Override
    public boolean supportsRulesetTypes() {
        return true;
    }

    @Override
    public List toListOfStrings() {
        List<String> result = new ArrayList<String>(size());
        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = it.next();
            result.add(rss.toString());
        }
        return result;
    }

    @Override
    public List toListOfUnlocalizedStrings() {
        return toListOfStrings();
    }

    @Override
    protected String hashPrefix() {
        return "AC=";
    }

    @Override
    public AppCentricRulesetList getNonPersonalRSL() {
        // Without a personal ruleset the list is already non-personal, so this instance itself is
        // returned.
        if (mPersonalRuleset == null) {
            return this;
        }
        if (nonPersonalRSL == null) {
            List<RuleSetSpecification> nonPersonalRSSList = new ArrayList<RuleSetSpecification>();
            nonPersonalRSSList.addAll(mEffectiveRsl);
            // remove(Object) drops only the first entry equal to the personal ruleset.
            nonPersonalRSSList.remove(mPersonalRuleset);
            nonPersonalRSL = createOrRetrieve(nonPersonalRSSList, mUserSpecializations, mSpecialized);
        }
        return nonPersonalRSL;
    }

    @Override
    public AppCentricRulesetList deleteAlt(RuleSetSpecification rss) {
        // Drops every entry equal to rss; a null or absent rss leaves the same entries.
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rule = it.next();
            if (rule.equals(rss)) {
                continue;
            }
            newRSL.add(rule);
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public AppCentricRulesetList prependAlt(List rssUnknownList) {
        // The given rulesets come first, and any current entry whose name they already use is
        // dropped. For example, with letters as names, current [A1, B1, C1] and input [B2] give
        // [B2, A1, C1].
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        List<String> names = new ArrayList<String>();
        PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(rssUnknownList);
        for(Object o : rssUnknownList){
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(o);
            if (rss != null) {
                newRSL.add(rss);
                names.add(rss.getName());
            }                
        }

        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = it.next();
            if (names.contains(rss.getName())) {
                continue;
            }
            newRSL.add(rss);
            names.add(rss.getName());
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public AppCentricRulesetList deleteAlt(List rssUnknownList) {
        // Removal is by equality after conversion, so an entry with the same name but a different
        // version stays.
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        List<RuleSetSpecification> toBeDeleted = new ArrayList<RuleSetSpecification>();
        for (Object o : rssUnknownList) {

            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(o);
            if (rss != null) {
                toBeDeleted.add(rss);
            }
        }
        Iterator<RuleSetSpecification> it2 = mEffectiveRsl.iterator();
        while (it2.hasNext()) {
            RuleSetSpecification rss = it2.next();
            if (toBeDeleted.contains(rss)) {
                continue;
            }
            newRSL.add(rss);
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public AppCentricRulesetList appendAlt(List rssUnknownList) {
        // Current entries keep their order, with later repeats of a name dropped. Converted input
        // whose name is not yet present is then added at the end, so on a name clash, unlike
        // prependAlt, the current entry wins.
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        List<String> names = new ArrayList<String>();
        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = it.next();
            if (names.contains(rss.getName())) {
                continue;
            }
            newRSL.add(rss);
            names.add(rss.getName());
        }
        PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(rssUnknownList);
        for (Object o : rssUnknownList) {

            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(o);
            if (rss != null) {
                if (!names.contains(rss.getName())) {
                    newRSL.add(rss);
                    names.add(rss.getName());
                }
            }
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public AppCentricRulesetList replaceAlt(List rssUnknownList, boolean bKeepPersonal) {
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        // With bKeepPersonal and a personal ruleset, that ruleset leads and personal entries in
        // the input are dropped. Otherwise the input is taken as given, personal entries included.
        RuleSetSpecification personal = bKeepPersonal ? getPersonalRuleset() : null;
        if (personal != null) {
            newRSL.add(personal);
        }
        for(Object o : rssUnknownList)
        {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(o);
            if(rss != null) {
                if((personal==null) || (!rss.isPersonal())) {
                    newRSL.add(rss);
                }
            }
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }



    @Override
    public AppCentricRulesetList deleteUpToAlt(List rssUnknownList) {
        // find the first guy
        boolean start = false;
        // Each converted blocker in turn cuts the working list down to the part that starts at
        // that blocker's last occurrence. For example, [A, B, C, D] with blockers [B] gives [B, C,
        // D], and adding blocker D then gives [D].
        List<RuleSetSpecification> blockers = new ArrayList<RuleSetSpecification>();
        for (Object o : rssUnknownList) {
            RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(o);
            if (rss != null) {
                blockers.add(rss);
            }
        }
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        // create a dummy RSL
        List<RuleSetSpecification> dummyRSL = new ArrayList<RuleSetSpecification>();
        dummyRSL.addAll(mEffectiveRsl);
        //outer loop should run for only the blockers
        for (int i = 0; i < blockers.size(); i++) {
            for (int j = 0; j < dummyRSL.size(); j++) {
                if (blockers.get(i).equals(dummyRSL.get(j))) {
                    // Clearing on each match keeps only the suffix that begins at the last match.
                    newRSL.clear();
                    start = true;
                }
                if (start) {
                    newRSL.add(dummyRSL.get(j));
                }
            }
            // A blocker that is not found leaves newRSL as it was. For the first blocker, though,
            // newRSL is still empty, so the result is empty; an empty blocker list also yields an
            // empty list.
            start = false;
            dummyRSL.clear();
            dummyRSL.addAll(newRSL);
        }
        return  createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }


    private AppCentricRulesetListImpl createOrRetrieve(List<RuleSetSpecification> rsl, UserSpecializations userSpecializations, boolean specialized) {
        // The new instance goes through the list constructor, which removes duplicates and
        // converts the entries again, before getReadOnlyList returns the instance to use, cast
        // back to this class.
        return (AppCentricRulesetListImpl)PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(new AppCentricRulesetListImpl(rsl, userSpecializations, specialized));
    }

    @Override
    public AppCentricRulesetList prependAlt(RuleSetSpecification aRss) {
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        List<String> names= new ArrayList<String>();
        // A null argument just yields a copy with later repeats of a name dropped.
        if (aRss != null) {
            newRSL.add(aRss);
            names.add(aRss.getName());
        }
        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = it.next();
            if (names.contains(rss.getName())) {
                continue;
            }
            newRSL.add(rss);
            names.add(rss.getName());
        }

        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public AppCentricRulesetList replaceAlt(RuleSetSpecification aOriginal, RuleSetSpecification aReplacement) {
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        // Only the first equal entry is replaced, keeping its position; if aOriginal is absent the
        // copy is unchanged.
        int index = mEffectiveRsl.indexOf(aOriginal);

        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = it.next();
            newRSL.add(rss);
        }
        if (index != -1) {
            newRSL.set(index, aReplacement);
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public AppCentricRulesetList appendAlt(RuleSetSpecification aRulesetSpecification) {
        List<RuleSetSpecification> newRSL = new ArrayList<RuleSetSpecification>();
        List<String> names = new ArrayList<String>();
        Iterator<RuleSetSpecification> it = mEffectiveRsl.iterator();
        while (it.hasNext()) {
            RuleSetSpecification rss = it.next();
            if (names.contains(rss.getName())) {
                continue;
            }
            newRSL.add(rss);
            names.add(rss.getName());
        }

        // The new ruleset is appended only when no current entry shares its name.
        if (aRulesetSpecification != null) {
            if (!names.contains(aRulesetSpecification.getName())) {
                newRSL.add(aRulesetSpecification);
            }
        }
        return createOrRetrieve(newRSL, mUserSpecializations, mSpecialized);
    }

    @Override
    public void setLocale(String aLocale) throws InvalidLocaleException {
        // blank method. Not needed. Here to implement the Interface
    }

    @Override
    public void setSpecializations(UserSpecializations specializations) {
        if ( null != specializations && null != mUserSpecializations && !mUserSpecializations.tenantIdsAreSame(specializations)) {
            SE56212.infoForced("SE-56212 : setSpecializations() called PassedIn Tenant[TenantId = %s], Current Tenant[TenantId = %s], RSLH = %s",
                            specializations.getTenantIdentifier() != null ? specializations.getTenantIdentifier().getTenantName() : "null",
                            getSpecializations().getTenantIdentifier() != null ? getSpecializations().getTenantIdentifier().getTenantName() : "null",
                                            getLocalizedHash());
        }
        // Specializations are never changed; a tenant mismatch is only logged

    }

    @Override
    public void setLocalized(boolean localized) {
        // blank method. Not needed. Here to implement the Interface
    }

    @Override
    public void makeSureBaseRulesetIsIncluded() {
        // blank method. Not needed. Here to implement the Interface

    }


    @Override
    public RuleSetSpecification get(String aRulesetName)
    {  
        int idx = getIndex(aRulesetName);
        return idx==-1 ? null : mEffectiveRsl.get(idx);
    }


    @Override
    public int getIndex(String rulesetName) {    
        // Double-checked lazy build: the map is filled under the list's monitor and only then
        // assigned to the volatile field, so readers see either null or a complete map. If two
        // entries share a name, the later position overwrites the earlier one.
        Map<String, Integer> cache = indexCache;
        if(cache==null)
        {
            synchronized (mEffectiveRsl) {
                cache = indexCache; 
                if(indexCache==null) {
                    cache=new HashMap<String, Integer>();
                    for(int i=0;i<mEffectiveRsl.size();i++)
                    {
                        cache.put(mEffectiveRsl.get(i).getName(), i);
                    }
                    indexCache = cache;
                }
            }

        }
        // An unknown name gives -1, which get(String) turns into null.
        Integer value = indexCache.get(rulesetName);
        return value==null ? -1 : value.intValue();

    }

}
