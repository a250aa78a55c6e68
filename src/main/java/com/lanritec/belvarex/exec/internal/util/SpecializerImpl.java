package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.internal.basic.RuleSetSpecificationCacheImpl;
import com.lanritec.belvarex.exec.internal.basic.StaticRulesetListImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"rawtypes"})
public class SpecializerImpl implements Specializer
{
	private static final String VERSION = ModuleVersion.register("$Id: SpecializerImpl.java 122049 2015-01-27 19:56:49Z devuser1 $");

	protected static final LogHelper oLog = new LogHelper(SpecializerImpl.class);
	protected static final List oEmptyList = Collections.unmodifiableList(new ArrayList(0));

	// Shared singleton instance
	private static final SpecializerImpl gInstance = new SpecializerImpl();
	
	protected SpecializerImpl()
	{
	}
	
	// All callers share this one instance; the class keeps no per-call state, so sharing it holds
	// no data between calls.
	public static final SpecializerImpl getInstance()
	{
		return gInstance;
	}

	/**
	 * Form the list of specialized versions for the indicated RuleSet entry,
	 * considering the passed User Specification.
	 */
	protected List<RuleSetSpecification> specialize(RuleSetSpecification aEntry, UserSpecializations userSpecializations, boolean mobileOnly)
	{
		// Step 1: Sanity check
		if (aEntry == null)
		{
			// should be fatal, but shouldn't happen anyway
			return oEmptyList;
		}

		// also be sure we don't specialize the special personal RuleSet name
		if (aEntry.isPersonal())
		{
			// A personal RuleSet gets no variants; the shared unmodifiable empty list is returned,
			// so callers must not add to it.
			return oEmptyList;
		}
		
		// Step 2: Check if an International version should be formed:
        List<RuleSetSpecification> localizedVariantsOfRuleSet = mobileOnly ? Collections.<RuleSetSpecification>emptyList() : getInternationalVariants(aEntry, userSpecializations);

		// Step 3: Check if an Mobile version should be formed:
        List<RuleSetSpecification> mobilizedVariantsOfRuleSet = getMobilizedVariants(aEntry, userSpecializations, false);

		// Step 4: glom together in order and save this away:
		int numberOfVariants = localizedVariantsOfRuleSet.size() + mobilizedVariantsOfRuleSet.size();
        // Localized variants come before the mobile one, keeping most specific locale first and
        // mobile last.
        List<RuleSetSpecification> orderedVariants = new ArrayList<RuleSetSpecification>(numberOfVariants);
        orderedVariants.addAll(localizedVariantsOfRuleSet);
        orderedVariants.addAll(mobilizedVariantsOfRuleSet);
		return orderedVariants;
	}

	protected List<RuleSetSpecification> specializeInternationalVariants(RuleSetSpecification aEntry, UserSpecializations userSpecializations)
	{
		// Step 1: Sanity check
		if (aEntry == null)
		{
			// should be fatal, but shouldn't happen anyway
			return oEmptyList;
		}

		// also be sure we don't specialize the special personal RuleSet name
		if (aEntry.isPersonal())
		{
			return oEmptyList;
		}
		
		// Step 2: Check if an International version should be formed:
        List<RuleSetSpecification> localizedVariantsOfRuleSet = getInternationalVariants(aEntry, userSpecializations);

		// Step 4: glom together in order and save this away:
		int numberOfVariants = localizedVariantsOfRuleSet.size();
        List<RuleSetSpecification> orderedVariants = new ArrayList<RuleSetSpecification>(numberOfVariants);
        orderedVariants.addAll(localizedVariantsOfRuleSet);
		return orderedVariants;
	}

	protected List<RuleSetSpecification> specializeMobilizedVariants(RuleSetSpecification aEntry, UserSpecializations userSpecializations)
	{
		// Step 1: Sanity check
		if (aEntry == null)
		{
			// should be fatal, but shouldn't happen anyway
			return oEmptyList;
		}

		// also be sure we don't specialize the special personal RuleSet name
		if (aEntry.isPersonal())
		{
			return oEmptyList;
		}
		
		// Step 3: Check if an Mobile version should be formed:
        List<RuleSetSpecification> mobilizedVariantsOfRuleSet = getMobilizedVariants(aEntry, userSpecializations, false);

		// Step 4: glom together in order and save this away:
		int numberOfVariants = mobilizedVariantsOfRuleSet.size();
        List<RuleSetSpecification> orderedVariants = new ArrayList<RuleSetSpecification>(numberOfVariants);
        orderedVariants.addAll(mobilizedVariantsOfRuleSet);
		return orderedVariants;
	}

    protected List getInternationalVariants(RuleSetSpecification aEntry,
			UserSpecializations userSpecializations)
	{
		ArrayList<RuleSetSpecification> llValues = new ArrayList<RuleSetSpecification>(3);
		try
		{
			// A null UserSpecializations or locale throws here before the try can help, since only
			// BadRulesetException is caught.
			int nEntryCount = userSpecializations.getLocale().getValidPartCount();
			String sRSNameCandidate = null;

			// Only part counts of 1 to 3 produce variants; any other count is logged and yields an
			// empty list rather than failing the caller.
			switch (nEntryCount)
			{
				case 3:
					// V1, locale is ll_CC_VVV
					sRSNameCandidate = makeRulesetNameVariant(aEntry.getName(), userSpecializations.getLocale().toString());
					// The candidate list is built most specific first, so each hit is appended
					// before the shorter forms, e.g. for base "App" and locale "en_US_X" the order
					// is App_en_US_X, App_en_US, App_en.
					if (doesRuleSetNameExist(sRSNameCandidate))
					{
						// Each variant keeps the base entry's major, minor and revision, so only
						// the name differs from aEntry.
						llValues.add(RuleSetSpecificationCacheImpl.getCache().getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
					}
					// Note the intentional fall-though here, to add the two-
					// and one-part versions of the RuleSet name below, if they
					// exist.
				case 2:
					// V2, locale is ll_CC
					sRSNameCandidate = makeRulesetNameVariant(aEntry.getName(), userSpecializations.getLocale().getLanguage(), userSpecializations.getLocale().getCountry());
					if (doesRuleSetNameExist(sRSNameCandidate))
					{
						llValues.add(RuleSetSpecificationCacheImpl.getCache().getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
					}
					// Note the intentional fall-though here, to add the one-part
					// version of the RuleSet name below, if it exists.
				case 1:
					// V3, locale is ll
					sRSNameCandidate = makeRulesetNameVariant(aEntry.getName(), userSpecializations.getLocale().getLanguage());
					if (doesRuleSetNameExist(sRSNameCandidate))
					{
						llValues.add(RuleSetSpecificationCacheImpl.getCache().getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
					}
					break;


				default:
					// "This should never happen"
					oLog.fatal("BasicLocale returned an unexpected number of parts: " + nEntryCount);
					break;
			}
		}
		catch (BadRulesetException brEx)
		{
			// This should always mean a serious coding mistake
			throw new RuntimeException("Error while constructing internationalized RuleSet name from " + aEntry.toString() + "; reason: " + brEx.getMessage(), brEx);
		}
		return llValues;
	}

	protected List getMobilizedVariants(RuleSetSpecification aEntry, UserSpecializations userSpecializations, boolean deviceNotConsidered)
	{
		List<RuleSetSpecification> orderedMobileVariants = new ArrayList<>();
		
		try
		{
			// deviceNotConsidered forces the mobile variant to be looked up even when the device
			// is not mobile.
			if (userSpecializations.getDevice().isMobile() || deviceNotConsidered)
			{
				// if the device is mobile, generate the variant. If the user insists, generate it anyway
				String nameCandidate = makeRulesetNameVariant(aEntry.getName(), "mobile");
				if (doesRuleSetNameExist(nameCandidate))
				{
						orderedMobileVariants.add(
								RuleSetSpecificationCacheImpl.getCache().getInstance(
										nameCandidate,
										aEntry.getMajorVersion(),
										aEntry.getMinorVersion(),
										aEntry.getRevision()));
				}
			}
		}
		catch (BadRulesetException brEx)
		{
			// This should always mean a serious coding mistake
			throw new RuntimeException("Error while constructing internationalized RuleSet name from " + aEntry.toString() + "; reason: " + brEx.getMessage(), brEx);
		}
		
		return orderedMobileVariants;
	}
	
    // Each variant is joined with an underscore, e.g. ("App", "en", "US") gives "App_en_US"; with
    // no variants the name is returned unchanged.
    private String makeRulesetNameVariant(String ruleSetName, String ... variants)
	{
    	StringBuilder sb = new StringBuilder(100);
		sb.append(ruleSetName);
		for (String variant: variants)
		{
			sb.append('_').append(variant);
		}
		return sb.toString();
	}
        
    private boolean doesRuleSetNameExist(String aRuleSetName)
	{
		return StaticRulesetListImpl.getInstance().doesRuleSetNameExist(aRuleSetName);
	}

    @Override
    public List<RuleSetSpecification> getSpecializedLocalizeList(List<RuleSetSpecification> baseRulesets, UserSpecializations userSpecification)
    {
        List<RuleSetSpecification> specializedList = new ArrayList<>();
        
        for (RuleSetSpecification baseRSS : baseRulesets)
        {
            List<RuleSetSpecification> localizedRSSL = specializeInternationalVariants(baseRSS, userSpecification);
            for (RuleSetSpecification localizedRSS : localizedRSSL)
            {
                specializedList.add(localizedRSS);
            }
        }
        
        // Variants whose name equals any base RuleSet name are dropped, so a variant that is
        // itself already in the base list is not listed twice.
        return filterOutOriginal(specializedList, baseRulesets);
    }
    
    @Override
    public List<RuleSetSpecification> getSpecializedMobileList(List<RuleSetSpecification> baseRulesets, UserSpecializations userSpecification, boolean deviceNotConsidered)
    {
        List<RuleSetSpecification> specializedList = new ArrayList<>();
        
        for (RuleSetSpecification baseRSS : baseRulesets)
        {
            // Unlike getSpecializedLocalizeList, this skips the null and personal checks and calls
            // getMobilizedVariants directly, so a personal base entry can still get a mobile
            // variant.
            List<RuleSetSpecification> mobilizedRSSL = getMobilizedVariants(baseRSS, userSpecification, deviceNotConsidered);
            for (RuleSetSpecification mobilizedRSS : mobilizedRSSL)
            {
                specializedList.add(mobilizedRSS);
            }
        }
        
        return filterOutOriginal(specializedList, baseRulesets);
    }

    // Filtering is by name only, ignoring version; the source order is kept, and an empty or null
    // source is returned as is.
    private List<RuleSetSpecification> filterOutOriginal(List<RuleSetSpecification> sourceRSL, List<RuleSetSpecification> filterRSL)
    {
        if (sourceRSL == null || sourceRSL.size() == 0)
        {
            return sourceRSL;
        }
        else
        {
             // so there are entries and they might contain the original (which might be what we want to filter it out)
            Set<String> filter = new HashSet<>();
            for (RuleSetSpecification rs : filterRSL)
            {
                filter.add(rs.getName());
            }
            
            List<RuleSetSpecification> result = new ArrayList<>();
            
            for (int i = 0; i < sourceRSL.size(); i++)
            {
                RuleSetSpecification cur = sourceRSL.get(i);
                if (!filter.contains(cur.getName()))
                {
                    result.add(cur);
                }
            }
            
            return result;
        }
    }
}
