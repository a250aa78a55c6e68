package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents details for a single class cache.<br/>
 *
 */
public class CacheClassDetail {

	/** Copyright message. */
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

	/** The version information for the class. */
	public static final String VERSION = ModuleVersion.register(
			"$Id: CacheClassDetail.java,v 1.1 2007/03/08 15:56:44 devuser Exp $");

	private String mRuleSetList;
	private List mRuleList;
	private List mPropertyInterestList;
	private List mRuleInterestList;

	/**
	 * Constructor to build the cache class details.
	 * @param aRuleSetList the ruleset list for the class
	 * @param aClass the related cache class implementation
	 */
	public CacheClassDetail(String aRuleSetList, ICacheClassDetails aClass) {
		mRuleSetList = aRuleSetList;
		mRuleList = aClass.getRuleKeys();
		// Sorts the list from getRuleKeys in place, so the caller's list is reordered as well.
		Collections.sort(mRuleList);
		mPropertyInterestList = new ArrayList();

		// A null list from the class leaves mPropertyInterestList empty rather than null.
		List lstInterestingProperties = aClass.getWatchedProperties();
		if (lstInterestingProperties != null) {
			for (int i = 0; i < lstInterestingProperties.size(); i++) {
				mPropertyInterestList.add(new PropertyInterest(aClass,
						(String) lstInterestingProperties.get(i)));
			}
			// Sorted by property name through PropertyInterest.compareTo.
			Collections.sort(mPropertyInterestList);
		}

		mRuleInterestList = new ArrayList();

		// As with properties, a null list yields an empty mRuleInterestList.
		List lstInterestingRules = aClass.getRequiredRules();
		if (lstInterestingRules != null) {
			for (int i = 0; i < lstInterestingRules.size(); i++) {
				mRuleInterestList.add(new RuleInterest(
						(RequiredRuleReference) lstInterestingRules.get(i)));
			}
			// Sorted by rule type, then purpose, then source rule key.
			Collections.sort(mRuleInterestList);
		}
	}

	/**
	 * Get the ruleset list.
	 * @return the ruleset list.
	 */
	public String getRuleSetList() {
		return mRuleSetList;
	}

	/**
	 * Get the rule key list.
	 * @return the list of rule keys.
	 */
	public List getRules() {
		return mRuleList;
	}

	/**
	 * Get the list of properties that are considered to be interesting, i.e.
	 * that are cached.
	 * @return list of properties that were 'interesting' enough to keep.
	 */
	public List getPropertiesOfInterest() {
		return mPropertyInterestList;
	}

	/**
	 * Get the list of other rule types that are considered to be interesting,
	 * i.e. cached.
	 * @return the list of rules that were interesting enough to keep.
	 */
	public List getRulesOfInterest() {
		return mRuleInterestList;
	}

	/**
	 * A watched property and the rules interested in it.
	 */
	public static class PropertyInterest implements Comparable {

		private String mPropertyName;
		private List mRulesInterested;

		/**
		 * Constructor. Load metadata.
		 * @param aClass the class that is of interest
		 * @param aPropertyName the property of interest
		 */
		public PropertyInterest(ICacheClassDetails aClass, String aPropertyName) {
			mPropertyName = aPropertyName;
			mRulesInterested = aClass.getRulesForWatchedProperty(aPropertyName);
			// Sorts the list from getRulesForWatchedProperty in place; a null list would throw
			// here.
			Collections.sort(mRulesInterested);
		}

		/**
		 * Get the property name.
		 * @return the property name.
		 */
		public String getPropertyName() {
			return mPropertyName;
		}

		/**
		 * Compare method, looks at property name for comparison results.
		 * @param aConsider the object to consider for comparison
		 * @return result of the string compare for the properties.
		 */
		public int compareTo(Object aConsider) {
			if (aConsider instanceof PropertyInterest) {
				return (mPropertyName.compareTo(((PropertyInterest) aConsider)
						.getPropertyName()));
			} else {
				// Any non-PropertyInterest object sorts after this one, so mixed lists break the
				// compareTo contract.
				return (-1);
			}
		}

		/**
		 * Check to see if aConsider is equal to this object.
		 * @param aConsider the object to consider for equality check
		 * @return <code>true</code> if this object is equal to the param.
		 */
		public boolean equals(Object aConsider) {
			if (aConsider == null)
				return (false);
			if (aConsider instanceof PropertyInterest) {
				PropertyInterest piConsider = (PropertyInterest) aConsider;
				// Equality, like ordering and hashCode, uses only the property name and ignores
				// the interested rules.
				return (piConsider.mPropertyName.equals(mPropertyName));
			}
			return (false);
		}

		/**
		 * Get a hash code for the property name.
		 * @return the hash code of the property name.
		 */
		public int hashCode() {
			return (mPropertyName.hashCode());
		}

		/**
		 * Get the list of rules that might be interested in changes to the
		 * property.
		 * @return the list of rules that might be interested in a change to
		 *         this property.
		 */
		public List getRulesInterested() {
			return (mRulesInterested);
		}

	}

	/**
	 * Class containing details on the rule references that are of interest to
	 * the class cache.
	 */
	public static class RuleInterest implements Comparable {

		private String mRequiredRuleType;
		private String mRequiredPurpose;
		private String mSourceRuleKey;

		/**
		 * Constructor. Load the rule reference interest.
		 * @param aRequiredEntry the reference to the rule that is required
		 */
		public RuleInterest(RequiredRuleReference aRequiredEntry) {
			mRequiredRuleType = aRequiredEntry.getRequiredRuleObjClass();
			mRequiredPurpose = aRequiredEntry.getRequiredRulePurpose();
			mSourceRuleKey = aRequiredEntry.getSourceRuleInsKey();
		}

		/**
		 * Get the requested rule type.
		 * @return the requested rule type.
		 */
		public String getRequiredRuleType() {
			return mRequiredRuleType;
		}

		/**
		 * Get the requested purpose from the rule.
		 * @return the requested purpose for the rule.
		 */
		public String getRequiredRulePurpose() {
			return mRequiredPurpose;
		}

		/**
		 * Get the key for the rule that requested the interest.
		 * @return the key of the rule that required the dependency.
		 */
		public String getSourceRuleKey() {
			return mSourceRuleKey;
		}

		/**
		 * Compare based on the rule type, purpose and the source rule key.
		 * @param aConsider the rule to consider for ordering
		 * @return the ordering derived from comparison of the strings.
		 */
		public int compareTo(Object aConsider) {
			if (aConsider instanceof RuleInterest) {
				RuleInterest riConsider = (RuleInterest) aConsider;
				// Ties on type fall through to purpose and then to the source key, so the order
				// matches equals on all three fields.
				int nResult = mRequiredRuleType
						.compareTo(riConsider.mRequiredRuleType);
				if (nResult == 0)
					nResult = mRequiredPurpose
							.compareTo(riConsider.mRequiredPurpose);
				if (nResult == 0)
					nResult = mSourceRuleKey
							.compareTo(riConsider.mSourceRuleKey);
				return (nResult);
			} else {
				return (-1);
			}
		}

		/**
		 * Test for equality based on requested rule type, purpose and source
		 * rule key.
		 * @param aConsider rule to consider for equality
		 * @return <code>true</code> if the passed in object is equal to this object.
		 */
		public boolean equals(Object aConsider) {
			if (aConsider == null)
				return (false);
			if (aConsider instanceof RuleInterest) {
				RuleInterest riConsider = (RuleInterest) aConsider;
				return (riConsider.mRequiredPurpose.equals(mRequiredPurpose)
						&& riConsider.mRequiredRuleType
								.equals(mRequiredRuleType) && riConsider.mSourceRuleKey
						.equals(mSourceRuleKey));
			}
			return (false);
		}

		/**
		 * Create a quick hashcode derived from its pieces.
		 * @return the hash code
		 */
		public int hashCode() {
			// Sum of the three field hashes; every field is used in equals, so equal objects hash
			// alike.
			return (mSourceRuleKey.hashCode() + mRequiredPurpose.hashCode() + mRequiredRuleType
					.hashCode());
		}

	}

}
