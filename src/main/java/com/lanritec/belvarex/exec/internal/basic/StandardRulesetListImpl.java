/*
 * Holds an ordered list of rule set specifications in three parts: an optional personal entry kept
 * apart at the front, a middle list, and an optional base entry kept apart at the end. Each add,
 * prepend, delete and replace first checks whether the entry belongs in an end slot, by its
 * personal flag or the fixed base name, and only otherwise touches the middle list. Callers see
 * one combined index through getSpecialized and sizeUnlocalized. The constructor sizes the middle
 * list and then passes the source list to the inherited initialize.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.StandardRulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.List;

/**
 * A list subclass that keeps the personal layer at the top of the list and the
 * base layer (Pega-RULES) at the bottom of the list no matter what. Duplicate
 * rule sets are not permitted; prepending a duplicate rule set moves the
 * original to the front.
 */
public class StandardRulesetListImpl extends RulesetListImpl implements
		StandardRulesetList
{

	private static final String VERSION = ModuleVersion
			.register("$Id: StandardRulesetListImpl.java 21147 2012-02-23 06:23:27Z devuser $");

	private List<RuleSetSpecification> mList;
	private RuleSetSpecification mPersonal;
	private RuleSetSpecification mBase;

	public StandardRulesetListImpl(UserSpecializations userSpecializations,
			boolean aLocalized)
	{
		this(null, userSpecializations, aLocalized);
	}

	protected StandardRulesetListImpl(RulesetList aRulesetList,
			UserSpecializations userSpecializations, boolean aLocalized)
	{
		mList = null;

		// The source size counts its end slots too, so the capacity may exceed what the middle
		// list needs; 32 is used when there is no source.
		mList = aRulesetList == null ? new ArrayList<RuleSetSpecification>(32)
				: new ArrayList<RuleSetSpecification>(
						aRulesetList.sizeUnlocalized());

		initialize(aRulesetList, userSpecializations, aLocalized);
	}

	/**
	 * Returns true whenever rss is an end-slot entry, even if it was not stored because replace is
	 * false and the slot is taken, so the caller never puts such an entry into the middle list.
	 */
	private boolean addToBookend(RuleSetSpecification rss, boolean replace)
	{
		if (rss.isPersonal())
		{
			if (replace || mPersonal == null)
			{
				mPersonal = rss;
			}
			return true;
		} else if ("Pega-RULES".equals(rss.getName()))
		{
			if (replace || mBase == null)
			{
				mBase = rss;
			}
			return true;
		} else
		{
			return false;
		}
	}

	protected void appendUnlocalized(RuleSetSpecification rss)
	{
		if (!addToBookend(rss, false))
		{
			// Middle entries match by name only, so appending a second spec named A keeps the
			// first A in its place and drops the new one.
			final int dupeIdx = findDuplicate(rss);
			if (dupeIdx == -1)
			{
				mList.add(rss);
			}
		}
	}

	protected void clearUnlocalized()
	{
		mPersonal = null;
		mList.clear();
		mBase = null;
	}

	/**
	 * End slots and the middle list are both matched with equals here, not by name; null is
	 * returned when nothing matches.
	 */
	protected RuleSetSpecification deleteUnlocalized(
			RuleSetSpecification aRuleSetSpecification)
	{
		RuleSetSpecification result = null;
		if (mPersonal != null && mPersonal.equals(aRuleSetSpecification))
		{
			result = mPersonal;
			mPersonal = null;
		} else if (mBase != null && mBase.equals(aRuleSetSpecification))
		{
			result = mBase;
			mBase = null;
		} else
		{
			int removalIndex;
			removalIndex = mList.indexOf(aRuleSetSpecification);
			if (removalIndex >= 0)
			{
				result = mList.remove(removalIndex);
			}
		}
		return result;
	}

	/**
	 * Removes everything before aRuleSet but keeps the personal slot when the match is in the
	 * middle. For middle [A,B,C] and aRuleSet C, indexOf gives 2 and A and B are removed; an
	 * absent entry gives -1 and nothing is removed.
	 */
	protected void deleteUpToUnlocalized(RuleSetSpecification aRuleSet)
	{
		if (mPersonal != null && mPersonal.equals(aRuleSet))
		{
			// Don't do anything.
		} else if (mBase != null && mBase.equals(aRuleSet))
		{
			mPersonal = null;
			mList.clear();
		} else
		{
			for (int i = mList.indexOf(aRuleSet); i > 0; i--)
			{
				mList.remove(0);
			}
		}
	}

	protected RulesetListImpl duplicate(
			UserSpecializations aUserSpecializations, boolean aLocalized)
	{
		return new StandardRulesetListImpl(this, aUserSpecializations,
				aLocalized);
	}

	protected RulesetListImpl duplicate()
	{
		return new StandardRulesetListImpl(this, mUserSpecializations, true);
	}

	/**
	 * Finds out the index for a rule set that has the same name.
	 * 
	 * @param rss
	 *            the rule set specification
	 * @return the index of a rule set with matching name, or -1
	 */
	private int findDuplicate(RuleSetSpecification rss)
	{
		for (int i = 0; i < mList.size(); i++)
		{
			if (mList.get(i).getName().equals(rss.getName()))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the baseRuleset
	 */
	public RuleSetSpecification getBaseRuleset()
	{
		return mBase;
	}

	/**
	 * @return the personal ruleset
	 */
	public RuleSetSpecification getPersonalRuleset()
	{
		return mPersonal;
	}

	/**
	 * With personal P, middle [A,B] and base Z the size is 4: index 0 gives P, index 2 gives B,
	 * index 3 gives Z, and index 4 or any negative index throws.
	 */
	public RuleSetSpecification getSpecialized(int index)
	{
		if (index >= 0)
		{
			int workingIndex = index;
			if (mPersonal != null)
			{
				if (workingIndex == 0)
				{
					return mPersonal;
				}
				--workingIndex;
			}
			if (workingIndex < mList.size())
			{
				return mList.get(workingIndex);
			} else if (mBase != null
					&& index == sizeUnlocalized() - 1)
			{
				return mBase;
			}
		}
		throw new IndexOutOfBoundsException("Tried to get " + index
				+ ", which is not in the list.");
	}

	private boolean isBase(RuleSetSpecification rss)
	{
		return "Pega-RULES".equals(rss.getName());
	}

	/**
	 * Unlike appending, prepending overwrites an occupied end slot. In the middle list any entry
	 * with the same name is removed first, so prepending B2 to [A,B,C] gives [B2,A,C].
	 */
	protected void prependUnlocalized(RuleSetSpecification rss)
	{
		if (!addToBookend(rss, true))
		{
			final int dupeIdx = findDuplicate(rss);
			if (dupeIdx >= 0)
			{
				mList.remove(dupeIdx);
			}
			mList.add(0, rss);
		}
	}

	/**
	 * An end slot is overwritten without comparing its current value to aOriginal. The replacement
	 * must be the same kind as the original, so a middle entry can never become a personal or base
	 * entry.
	 */
	protected boolean replaceUnlocalized(RuleSetSpecification aOriginal,
			RuleSetSpecification aReplacement)
	{
		if (aOriginal.isPersonal())
		{
			if (aReplacement.isPersonal())
			{
				mPersonal = aReplacement;
				return true;
			} else
			{
				return false;
			}
		} else if (isBase(aOriginal))
		{
			if (isBase(aReplacement))
			{
				mBase = aReplacement;
				return true;
			} else
			{
				return false;
			}
		} else
		{
			if (aReplacement.isPersonal()
					|| isBase(aReplacement))
			{
				// This would cause confusion.
				return false;
			}
			final int idx = mList.indexOf(aOriginal);
			if (idx >= 0)
			{
				mList.set(idx, aReplacement);
				return true;
			} else
			{
				// Nothing to replace.
				return false;
			}
		}
	}

	/**
	 * Each occupied end slot counts as one entry.
	 */
	public int sizeUnlocalized()
	{
		return mList.size() + (mPersonal != null ? 1 : 0)
				+ (mBase != null ? 1 : 0);
	}

	public boolean supportsRulesetTypes()
	{
		return false;
	}

	/**
	 * End slots are checked first, so when the personal or base name matches, the middle list is
	 * not searched. Within the middle list, only the first entry with a matching name is removed.
	 */
	@Override
	protected void deleteUnlocalizedByName(RuleSetSpecification rss)
	{
		if (mPersonal != null && mPersonal.getName().equals(rss.getName()))
		{
			mPersonal = null;
		} else if (mBase != null && mBase.getName().equals(rss.getName()))
		{
			mBase = null;
		} else
		{
			for (int i = 0; i < mList.size(); i++)
			{
				if (mList.get(i).getName().equals(rss.getName()))
				{
					mList.remove(i);
					return;
				}
			}
		}

		
	}
}
