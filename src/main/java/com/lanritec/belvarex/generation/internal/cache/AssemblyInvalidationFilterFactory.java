/*
 * Declares a factory that turns a string map of parameters into an assembly invalidation filter,
 * with a shared default instance.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Creates filters.
 */
public interface AssemblyInvalidationFilterFactory {

	static final String VERSION = ModuleVersion.register("$Id: AssemblyInvalidationFilterFactory.java 142730 2015-07-02 15:39:59Z UserFour $");

	/**
	 * The default is one composite factory built from the property-change, ruleset-based and
	 * class-based avoider factories.
	 */
	static final AssemblyInvalidationFilterFactory APPCENTRIC_DEFAULT =
	new CompositeAssemblyInvalidationFilterFactory(PropertyChangeInvalidationAvoider.getFactory(),
			RulesetBasedInvalidationAvoider.getFactory(),
			ClassBasedInvalidationAvoider.getFactory());

	public AssemblyInvalidationFilter create(StringMap pars);
}
