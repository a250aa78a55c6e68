/*
 * Holds one step of an application bundle while the definition reader fills it in. The constructor
 * fixes the archive name and a step number parsed from the order text. Package-private setters
 * then record the archive type, the import mode, one-way flags and the ruleset, and the import
 * reads them back through the public getters. Every flag can only be switched on; the compile
 * option alone is tri-state, so a step that leaves it unset defers to the import's own option. The
 * ruleset specification is resolved lazily and cached until addRuleSet names another.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.io.Serializable;

/**
 * One step of an application bundle as its application definition (the XML the
 * ApplicationSaxHandler reads) names it: an archive of the bundle (a rule archive, a code archive
 * or directory, a schema archive), its place in the install order, and the options of its import.
 */
public class ApplicationStep implements IApplicationStep, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ApplicationStep.class);

    /** Step types, as the application definition's elements give them. */
    static final int TYPE_PARFILE = 10;
    static final int TYPE_CARFILE = 40;
    static final int TYPE_CARDIR = 41;
    static final int TYPE_SARFILE = 50;

    /** The step number of a step without an order: after every ordered step. */
    static final int NO_ORDER = Integer.MAX_VALUE;

    private final String mName;
    private final int mStepNumber;
    /**
     * Stays 0 until setType is called, and 0 matches none of the TYPE_ constants, so every type
     * test is false for an untyped step.
     */
    private int mType;
    private ImportMode mMode;

    private boolean mBootstrapOnly;
    private boolean mInstallOnly;
    private boolean mHotfix;
    private boolean mOverride;
    private boolean mForce;
    /**
     * Null means the step said nothing, which leaves the import's option in force;
     * isStepLevelCompileLibrariesFlagSet tells this case apart.
     */
    private Boolean mStepCompile;
    private boolean mML;
    private boolean mCache;
    private boolean mClearFirst;
    private boolean mDBConfig;
    private boolean mPropertyArchive;

    private String mRuleSetName;
    private String mRuleSetVersion;
    private String mRuleSetPreference;
    /**
     * Transient and cleared by addRuleSet; getRuleSetSpec rebuilds it from the name and version,
     * so a deserialized step resolves it again on first use.
     */
    private transient RuleSetSpecification mRuleSetSpec;

    /**
     * @param aName the name of the archive within the bundle
     * @param aOrder the order attribute of the step, or null
     */
    public ApplicationStep(String aName, String aOrder)
    {
        mName = aName;
        // Missing, blank or unparsable order text all leave the step at NO_ORDER. Surrounding
        // blanks are trimmed, so " 7 " gives 7, while "7a" logs a warning and gives NO_ORDER.
        int number = NO_ORDER;
        if (aOrder != null && aOrder.trim().length() > 0)
        {
            try
            {
                number = Integer.parseInt(aOrder.trim());
            }
            catch (NumberFormatException e)
            {
                oLog.warnForced("Ignoring order \"" + aOrder + "\" of application step " + aName + ": not a number");
            }
        }
        mStepNumber = number;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public int getStepNumber()
    {
        return mStepNumber;
    }

    void setType(int aType)
    {
        mType = aType;
    }

    public boolean isParFile()
    {
        return mType == TYPE_PARFILE;
    }

    public boolean isCarFile()
    {
        return mType == TYPE_CARFILE;
    }

    public boolean isCarDir()
    {
        return mType == TYPE_CARDIR;
    }

    public boolean isSarFile()
    {
        return mType == TYPE_SARFILE;
    }

    /**
     * The import mode the step asks for; an absent or empty mode leaves it to the import options.
     */
    void setMode(String aMode)
    {
        // A blank mode becomes null rather than being passed to getModeFromString; with a null
        // mode, isDelta is false.
        mMode = (aMode == null || aMode.trim().length() == 0) ? null : ImportMode.getModeFromString(aMode.trim());
    }

    public ImportMode getMode()
    {
        return mMode;
    }

    void setBootstrapMode()
    {
        mBootstrapOnly = true;
    }

    @Override
    public boolean isBootstrapOnly()
    {
        return mBootstrapOnly;
    }

    void setInstallMode()
    {
        mInstallOnly = true;
    }

    @Override
    public boolean isInstallOnly()
    {
        return mInstallOnly;
    }

    void setHotfixMode()
    {
        mHotfix = true;
    }

    public boolean isHotfix()
    {
        return mHotfix;
    }

    void setOverride()
    {
        mOverride = true;
    }

    public boolean isOverride()
    {
        return mOverride;
    }

    void setForce()
    {
        mForce = true;
    }

    public boolean isForce()
    {
        return mForce;
    }

    /**
     * Whether the import of this step compiles the libraries ("true" in any case); a step that
     * sets it overrides the import's own option.
     */
    void setStepCompile(String aValue)
    {
        // Any call marks the option as set, whatever the value: "TRUE" or " true " gives true,
        // while "yes", "" or null give false but still override the import's option.
        mStepCompile = Boolean.valueOf(Boolean.parseBoolean(aValue == null ? null : aValue.trim()));
    }

    public boolean isStepCompile()
    {
        // An unset option reads as false here; callers tell unset from false with
        // isStepLevelCompileLibrariesFlagSet.
        return mStepCompile != null && mStepCompile.booleanValue();
    }

    public boolean isStepLevelCompileLibrariesFlagSet()
    {
        return mStepCompile != null;
    }

    void setIsML()
    {
        mML = true;
    }

    @Override
    public boolean isML()
    {
        return mML;
    }

    void setCache()
    {
        mCache = true;
    }

    @Override
    public boolean isCache()
    {
        return mCache;
    }

    void setClearFirst()
    {
        mClearFirst = true;
    }

    @Override
    public boolean isClearFirst()
    {
        return mClearFirst;
    }

    void setDBConfig()
    {
        mDBConfig = true;
    }

    @Override
    public boolean isDBConfig()
    {
        return mDBConfig;
    }

    void setIsPropertyArchive()
    {
        mPropertyArchive = true;
    }

    @Override
    public boolean isPropertyArchive()
    {
        return mPropertyArchive;
    }

    @Override
    public boolean isDelta()
    {
        // Only a mode that setMode turned into DELTA makes the step a delta.
        return mMode == ImportMode.DELTA;
    }

    /**
     * The ruleset (and version) the archive of this step holds; the last one named counts.
     */
    void addRuleSet(String aName, String aVersion, String aPreference)
    {
        mRuleSetName = aName;
        mRuleSetVersion = aVersion;
        mRuleSetPreference = aPreference;
        // Drops the cached specification, so the next getRuleSetSpec resolves the new name and
        // version.
        mRuleSetSpec = null;
    }

    String getRuleSetPreference()
    {
        return mRuleSetPreference;
    }

    /**
     * The ruleset of this step, as the engine's ruleset cache resolves it, or null where the step
     * names none (or one the cache does not know).
     */
    public RuleSetSpecification getRuleSetSpec()
    {
        // Resolves once and then caches. A failed lookup leaves the cache null, so each later call
        // tries again and logs again.
        if (mRuleSetSpec == null && mRuleSetName != null)
        {
            try
            {
                // A null or empty version asks the cache by name alone; otherwise both name and
                // version are given.
                mRuleSetSpec = (mRuleSetVersion == null || mRuleSetVersion.length() == 0)
                    ? PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mRuleSetName)
                    : PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mRuleSetName, mRuleSetVersion);
            }
            catch (BadRulesetException e)
            {
                oLog.warnForced("Ruleset " + mRuleSetName + ":" + mRuleSetVersion + " of application step " + mName + " is not valid", e);
            }
        }
        return mRuleSetSpec;
    }

    /**
     * Steps sort by their step number; steps of the same number keep their order.
     */
    @Override
    public int compareTo(Object aOther)
    {
        // Uses Integer.compare rather than subtraction, because NO_ORDER is Integer.MAX_VALUE and
        // MAX_VALUE minus a negative order would overflow. An argument that is not an
        // ApplicationStep fails the cast with ClassCastException.
        return Integer.compare(mStepNumber, ((ApplicationStep) aOther).mStepNumber);
    }

    @Override
    public String toString()
    {
        // An unordered step prints its bare name; step 3 named rules.jar prints "3: rules.jar".
        return mStepNumber == NO_ORDER ? mName : mStepNumber + ": " + mName;
    }
}
