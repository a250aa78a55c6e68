/*
 * Parses ruleset specifications such as "Name:05-02-10" into shared, interned instances whose
 * major, minor and revision are -1 when that part is absent. The public getInstance overloads
 * split and parse text, the numeric getInstance checks ranges and builds the canonical key, and a
 * static cache returns one instance per key until shutdown clears it. The remaining methods
 * compare or match versions of rulesets with the same name.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class RuleSetSpecificationImpl
	implements RuleSetSpecification, RuleSet, Comparable
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: RuleSetSpecificationImpl.java,v 1.20 2006/05/02 18:10:32 dev2 Exp $");

	/**
	 * Keyed by the "name:version" string built by toString(String, String), so any spec that
	 * normalizes to the same text maps to one cached object.
	 */
	private static final Hashtable gRulesetCache = new Hashtable();

	public static final String sBaseRulesetName = "Pega-RULES";

	private String mName;
	/**
	 * -1 in any version part means that part was not given; matching and ordering below treat it
	 * as a wildcard or as the lowest value.
	 */
	private int mMajorVersion = -1;
	private int mMinorVersion = -1;
	private int mRevision = -1;
	private String mStringRep = null;
	private String mVersionString = null;
	private boolean mPersonal = false;

	static
	{
		// Runs during class loading, so the shutdown hook is registered before any instance can be
		// cached.
		initSelf();
	}

	public static final void initSelf()
	{
		Method shutdownMethod =
			ShutdownHandlerRegistry.getHandlerMethod(
				(ruleSetSpecificationImplClass != null)
					? ruleSetSpecificationImplClass
					: (ruleSetSpecificationImplClass = classForName("com.lanritec.belvarex.util.RuleSetSpecificationImpl")),
				"shutdown");
		ShutdownHandlerRegistry.register(shutdownMethod, null, "initSelf");
	}

	public static final void shutdown()
	{
		// After clearing, getInstance builds new objects; older references are no longer identical
		// to them but still compare equal through equals.
		gRulesetCache.clear();
	}

	protected RuleSetSpecificationImpl()
	{
	}

	private RuleSetSpecificationImpl(
		String aName,
		int aMajorVersion,
		int aMinorVersion,
		int aRevision,
		String aVersionString,
		String aKey)
		throws BadRulesetException
	{
		mName = StringPool.add(aName);
		// A name containing '@' marks the ruleset as personal.
		mPersonal = (mName.indexOf('@') > -1);
		mMajorVersion = aMajorVersion;
		mMinorVersion = aMinorVersion;
		mRevision = aRevision;
		mVersionString = StringPool.add(aVersionString);
		mStringRep = StringPool.add(aKey);
	}

	static final RuleSetSpecificationImpl getInstance(
		String aName,
		int aMajorVersion,
		int aMinorVersion,
		int aRevision)
		throws BadRulesetException
	{
		String theName = aName;
		if (theName != null)
		{
			// The name is trimmed and interned first; a name that is blank after trimming is
			// treated as null and rejected just below.
			theName = StringPool.add(theName.trim());
			if (theName.length() == 0)
			theName = null;
		}
		if (theName == null)
		throw new BadRulesetException("null or empty name");
		// Each part must lie in -1..99, which also keeps the subtraction in compareTo from
		// overflowing.
		if (aMajorVersion >= -1 && aMajorVersion <= 99)
			if (aMinorVersion >= -1 && aMinorVersion <= 99)
				if (aRevision >= -1 && aRevision <= 99)
				{
					// For example, (5, 2, -1) gives the version "05-02" and the key "Name:05-02".
					String versionString =
						getVersionString(aMajorVersion, aMinorVersion, aRevision);
					String theKey = toString(theName, versionString);
					RuleSetSpecificationImpl ruleset =
						(RuleSetSpecificationImpl) gRulesetCache.get(theKey);
					if (ruleset == null)
					{
						ruleset =
							new RuleSetSpecificationImpl(
								theName,
								aMajorVersion,
								aMinorVersion,
								aRevision,
								versionString,
								theKey);
						gRulesetCache.put(theKey, ruleset);
					}
					return ruleset;
				}
				else
				throw new BadRulesetException("invalid revision \"" + aRevision + "\"");
			else
			throw new BadRulesetException(
				"invalid minor version \"" + aMinorVersion + "\"");
		else
		throw new BadRulesetException(
			"invalid major version \"" + aMajorVersion + "\"");
	}

	private static final RuleSetSpecificationImpl getInstance(
		String aName,
		String aVersion,
		boolean aAllPartsNeeded)
		throws BadRulesetException
	{
		int aMajorVersion = -1;
		int aMinorVersion = -1;
		int aRevision = -1;

		// Any parse problem only clears this flag, so every bad input ends in the same
		// BadRulesetException below.
		boolean bStatus = true; // do an optimistic parse...

		try
		{
			if (aVersion == null)
			{
				if (aAllPartsNeeded)
				throw new BadRulesetException("version must not be null");
			} else
			{
				aVersion = aVersion.trim();
				// True only when partial versions are allowed and the version is "*", which leaves
				// all three parts at -1.
				if (!(aAllPartsNeeded || !aVersion.equals("*")))
				{
					;
				} else
				{
					int versionLength = aVersion.length();
					// A full version must be exactly 8 characters; otherwise lengths 2, 5 and 8
					// select "VV", "VV-vv" or "VV-vv-rr", read from fixed offsets 0-2, 3-5 and
					// 6-8.
					if ((aAllPartsNeeded) && (versionLength != 8))
					{
						bStatus = false;
					} else if (versionLength == 2)
					{
						aMajorVersion =
							StringUtils.parseInt(10, aVersion, 0, 2);
						if (aMajorVersion < 0)
							bStatus = false;
					} else if (versionLength == 5)
					{
						aMajorVersion =
							StringUtils.parseInt(10, aVersion, 0, 2);
						aMinorVersion =
							StringUtils.parseInt(10, aVersion, 3, 5);
						if ((aMajorVersion < 0) || (aMinorVersion < 0))
							bStatus = false;
					} else if (versionLength == 8)
					{
						aMajorVersion =
							StringUtils.parseInt(10, aVersion, 0, 2);
						aMinorVersion =
							StringUtils.parseInt(10, aVersion, 3, 5);
						aRevision = StringUtils.parseInt(10, aVersion, 6, 8);
						if ((aMajorVersion < 0)
							|| (aMinorVersion < 0)
							|| (aRevision < 0))
							bStatus = false;
					} else
					bStatus = false;
				}
			}
		} catch (java.lang.NumberFormatException numberFormatException)
		{
			bStatus = false;
		} catch (java.lang.IndexOutOfBoundsException indexOutOfBoundsException)
		{
			bStatus = false;
		}
		if (!bStatus)
			throw new BadRulesetException(
				aName + ":" + aVersion);
		// A null version with partial parts allowed reaches here with all parts -1, producing a
		// name-only spec.
		return getInstance(aName, aMajorVersion, aMinorVersion, aRevision);
	}
	public static final RuleSetSpecificationImpl getInstance(
		String aName,
		String aVersion)
		throws BadRulesetException
	{
		// Requires a complete "VV-vv-rr" version; null or shorter versions are rejected.
		return getInstance(aName, aVersion, true);
	}
	public static final RuleSetSpecificationImpl getInstance(String aRulesetDefinition)
		throws BadRulesetException
	{
		String aName = null;
		String version = null;

		// Only the first colon splits: "Name" and "Name:" both give no version, while "Name:05-02"
		// gives the version "05-02".
		int colonIdx = aRulesetDefinition.indexOf(':');
		if (colonIdx < 0)
			aName = aRulesetDefinition;
		else if (colonIdx == aRulesetDefinition.length() - 1)
			aName = aRulesetDefinition.substring(0, colonIdx);
		else
		{
			aName = aRulesetDefinition.substring(0, colonIdx);
			version = aRulesetDefinition.substring(colonIdx + 1);
		}

		return getInstance(aName, version, false);
	}
	/**
	 * This spec acts as the pattern. For this = 05-02-10: 05-02-03 is included (10 >= 3), 05-02-12
	 * is not, 05-03-01 is not, and 05-01-07 is included because this minor exceeds the other's.
	 * The argument must be a RuleSetSpecificationImpl or the cast throws.
	 */
	public boolean isRulesetIncluded(RuleSetSpecification aRuleset)
	{
		RuleSetSpecificationImpl theRuleset = (RuleSetSpecificationImpl) aRuleset;
		if (mName.equals(theRuleset.mName) == false)
		{
			return false;
		}
		if (mMajorVersion == -1)
		{
			return true;
		}
		if (theRuleset.mMajorVersion != mMajorVersion)
		{
			return false;
		}
		if (mMinorVersion != -1 && mMinorVersion <= theRuleset.mMinorVersion)
		{
			if (mMinorVersion == theRuleset.mMinorVersion)
			{
				if (mRevision == -1 || mRevision >= theRuleset.mRevision)
				{
					return true;
				} else
				{
					return false;
				}
			} else
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Accessor for the ruleset name.
	 *
	 * @return mName
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Accessor for the major version.
	 *
	 * @return mMajorVersion
	 */
	public int getMajorVersion()
	{
		return mMajorVersion;
	}

	/**
	 * Accessor for the minor version.
	 *
	 * @return mMinorVersion
	 */
	public int getMinorVersion()
	{
		return mMinorVersion;
	}

	/**
	 * Accessor for the revision.
	 *
	 * @return mRevision
	 */
	public int getRevision()
	{
		return mRevision;
	}

	/**
	 * Compares the name and all three parts, matching the fields summed in hashCode.
	 */
	public boolean equals(Object aOther)
	{
		if (aOther instanceof RuleSetSpecificationImpl)
		{
			RuleSetSpecificationImpl other = (RuleSetSpecificationImpl) aOther;
			return mRevision == other.mRevision
				&& mMinorVersion == other.mMinorVersion
				&& mMajorVersion == other.mMajorVersion
				&& mName.equals(other.mName);
		}
		return false;
	}

	/**
	 * Rulesets with different names cannot be ordered and throw. An absent part (-1) sorts before
	 * 0, so 05-02 precedes 05-02-01 (revision difference -1 - 1 = -2).
	 */
	public int compareTo(Object aRuleset)
	{
		RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl) aRuleset;
		if (!mName.equals(ruleset.mName))
		throw new IllegalArgumentException(
			"Ruleset names do not match: " + mName + " vs " + ruleset.mName);
		int verdict = mMajorVersion - ruleset.mMajorVersion;
		if (verdict == 0)
		{
			verdict = mMinorVersion - ruleset.mMinorVersion;
			if (verdict == 0)
			{
				verdict = mRevision - ruleset.mRevision;
			}
		}
		return verdict;
	}

	public int hashCode()
	{
		// A plain sum, so for example 01-02 and 02-01 of the same name share a hash code; equals
		// still tells them apart.
		return mName.hashCode() + mMajorVersion + mMinorVersion + mRevision;
	}

	public String getVersionString()
	{
		return mVersionString;
	}

	public String toString()
	{
		return mStringRep;
	}

	/**
	 * The other spec must have a major version; this spec without one counts as later. Minor and
	 * revision differences count only when the other's part is above 0, so 05-03 is later than
	 * 05-02 but not than 05-00.
	 */
	public boolean hasLaterVersion(RuleSetSpecificationImpl aRS)
	{
		if (!(mName.equals(aRS.getName())))
		{
			return false;
		}
		if ((aRS.getMajorVersion() == -1) && (mMajorVersion == -1))
		{
			return false;
		}
		if (aRS.getMajorVersion() == -1)
		{
			return false;
		}
		if (mMajorVersion == -1)
		{
			return true;
		}
		if (mMajorVersion > aRS.getMajorVersion())
		{
			return true;
		}
		if (mMajorVersion == aRS.getMajorVersion()
			&& mMinorVersion > aRS.getMinorVersion()
			&& aRS.getMinorVersion() > 0)
		{
			return true;
		}
		if (mMajorVersion == aRS.getMajorVersion()
			&& mMinorVersion == aRS.getMinorVersion()
			&& mRevision > aRS.getRevision()
			&& aRS.getRevision() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * @return Returns the mPersonal.
	 */
	public boolean isPersonal()
	{
		return mPersonal;
	}

	/**
	 * Each part is zero-padded to two digits and output stops at the first negative part: (5, 12,
	 * 3) gives "05-12-03", (5, -1, 3) gives "05", and a major of -1 gives an empty string. The
	 * pooled buffer is released only after its text is interned.
	 */
	private static String getVersionString(
		int aMajorVersion,
		int aMinorVersion,
		int aRevision)
	{
		StringBuffer rep = StringBufferFactory.acquire();
		String result;

		if (aMajorVersion >= 0)
		{
			if (aMajorVersion < 10)
			rep.append("0");
			rep.append(aMajorVersion);
			if (aMinorVersion >= 0)
			{
				if (aMinorVersion < 10)
					rep.append("-0");
				else
					rep.append("-");
				rep.append(aMinorVersion);
				if (aRevision >= 0)
				{
					if (aRevision < 10)
						rep.append("-0");
					else
						rep.append("-");
					rep.append(aRevision);
				}
			}
		}
		result = StringPool.add(rep);
		StringBufferFactory.release(rep);
		return result;
	}
	/**
	 * Yields "Name:" when the version is empty; the empty-string branch is taken only when both
	 * inputs are empty.
	 */
	private static String toString(String aName, String aVersion)
	{
		String theString = "";
		if (aName.length() > 0 || aVersion.length() > 0)
		{
			StringBuffer sb =
				StringBufferFactory.acquire(aName.length() + aVersion.length() + 1);
			sb.append(aName).append(':').append(aVersion);
			theString = StringPool.add(sb);
			StringBufferFactory.release(sb);
		}
		return theString;
	}
	/**
	 * Filled lazily by initSelf so the Class lookup runs once.
	 */
	static Class ruleSetSpecificationImplClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
	 * used inside the static initializer.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
