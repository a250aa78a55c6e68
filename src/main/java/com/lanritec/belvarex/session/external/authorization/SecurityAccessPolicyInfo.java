/*
 * Extends the base policy record with secured properties, mapping each property name to a
 * clipboard page of masking options. Equality compares the class, condition and policy names and
 * then the secured-property maps page by page. The page check goes through the clipboard
 * comparison API and ignores a fixed set of bookkeeping properties.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.data.external.clipboard.ComparePagesAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecurityAccessPolicyInfo extends SecurityAccessPolicyBaseInfo {

	private static final String VERSION = ModuleVersion.register("$Id: SecurityAccessPolicyCondition.java 198513 2016-06-17 05:28:50Z AlexMorgan $");
	private static final LogHelper oLog = new LogHelper(SecurityAccessPolicyInfo.class);

	/**
	 * Keyed by property name; adding the same name again replaces its masking options page.
	 */
	private Map<String, ClipboardPage> securedProperties = new HashMap<String, ClipboardPage>();

	public Map<String, ClipboardPage> getSecuredProperties() {
		return securedProperties;
	}

	public void addSecuredProperty(String name, ClipboardPage maskingOptions) {
		securedProperties.put(name, maskingOptions);
	}

	/**
	 * Encrypted properties from the base class take no part in this comparison; only the three
	 * names and the secured-property maps do.
	 */
	public boolean equals(Object object) {
		SecurityAccessPolicyInfo newCondition = (SecurityAccessPolicyInfo)object;

		return (newCondition.getClassName().equals(this.getClassName()) &&
				newCondition.getPolicyConditionName().equals(this.getPolicyConditionName()) &&
				newCondition.getPolicyName().equals(this.getPolicyName()) &&
				compareSecuredProperties(newCondition.getSecuredProperties()));
	}

	/**
	 * Checks that both maps hold the same number of keys and that every key here has an
	 * equivalent page in the other map.
	 */
	private boolean compareSecuredProperties(
			Map<String, ClipboardPage> securedProperties2) {

		if (getSecuredProperties() == null && securedProperties2 == null)
			return true;

		if (getSecuredProperties() == null || securedProperties2 == null)
			return false;

		// Equal sizes plus every key here being found in the other map means both maps hold the
		// same key set. For example, keys a,b against a,c pass the size check but fail when b is
		// looked up.
		if (getSecuredProperties().size() != securedProperties2.size())
			return false;

		Iterator it = getSecuredProperties().keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			ClipboardPage newPage = securedProperties2.get(key);
			// A key that maps to null in the other map counts as missing.
			if (newPage == null)
				return false;

			// internal bookkeeping properties are not relevant when comparing masking options
			String[] mIgnorePropList = new String[] { "pzIndexes", "pzIndexOwnerKey", "pzStatus", "pyFunctionAlias" };
			// The ignore list is passed to the page comparison in the options map, and any
			// non-empty difference list counts as a mismatch.
			Map options = new HashMap();
			options.put("<<ign_prop_array_unsorted>>", mIgnorePropList);
			List diffList = (List)ComparePagesAPI.comparePagesStub(getSecuredProperties().get(key), newPage, options);
			if (!diffList.isEmpty())
				return false;
		}

		// Reached only when every key's pages compared with no differences, including when both
		// maps are empty.
		return true;
	}

	/**
	 * Delegates to the base hash, which is built from the base string form of class, policy and
	 * condition names and encrypted properties.
	 */
	public int hashCode() {
		return super.hashCode();
	}

}
