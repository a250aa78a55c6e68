package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface AssemblyInvalidationFilter {

	static final String VERSION = ModuleVersion.register("$Id: AssemblyInvalidationFilter.java 183782 2016-03-25 16:45:25Z UserThree $");

	/**
	 * A composite filter without any component filters.
	 */
	public static final AssemblyInvalidationFilter EMPTY_FILTER = new CompositeAssemblyInvalidationFilter();

	/**
	 * The kinds of evidence a filter may need for its analysis: RULE_DETAILS, the details of the
	 * changed rule (its keys and the properties that changed).
	 */
	enum FilterRequirements {
		RULE_DETAILS
	}

	/**
	 * Outcome of a filter check, carrying the decision and a loggable reason.
	 */
	interface Result {

		/**
		 * @return true if the invalidation for a rule should be ignored.
		 */
		boolean ignore();

		/**
		 * Formats the result into a string describing this Result for logging purposes.
		 * @param assembledClass
		 * @return the reason for this result.
		 */
		String getReason(String assembledClass);
	}

	/**
	 * Checks whether the invalidation of the given assembled class entry is really necessary.
	 *
	 * @return the result for the invalidation
	 */
	Result ignore(String assembledClass, AssembledClassEntry aracepe);

	/**
	 * Checks whether the invalidation of the rules in aRAE is really necessary.
	 *
	 * @return the result for the invalidation
	 */
	Result ignore(String assembledClass, RAEntryBase aRAE);

	/**
	 * Scans through a clipboard page and see if it contains any updated properties that make the invalidation necessary.
	 *
	 * @return the result for the invalidation
	 */
	Result ignore(ClipboardPage aPgToCheck);

	/**
	 * Queries whether the filter requires the given kind of data for performing the analysis.
	 *
	 * @param filterRequirements what kind of evidence the filter requires for performing the analysis.
	 * @return If the filter requires this evidence for performing the analysis, the method returns true.
	 */
	boolean requires(FilterRequirements filterRequirements);
}
