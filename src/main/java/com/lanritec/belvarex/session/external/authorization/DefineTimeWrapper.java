package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

/**
 * This "wrapper" of {@link DefineTimeAppInfo} is used to encapsulate the build
 * on relationship of the app info
 */
public interface DefineTimeWrapper
{
	/**
	 * Registration string for the module version.
	 */
	public static final String	VERSION	= ModuleVersion.register("$Id: DefineTimeWrapper.java 171653 2016-01-19 19:50:54Z PatKelly $");

	/**
	 * Returns the application name
	 */
	String getAppName();

	/**
	 * Returns the version of the application
	 */
	String getAppVersion();

	/**
	 * Returns the hash by which this app can be opened
	 */
	String getHash();

	/**
	 * Returns the production rulesets of the application.
	 */
	List<RuleSetSpecification> getProductionRuleSets();

	/**
	 * Returns the flattened list of the applications this application is built on.
	 */
	List<DefineTimeAppInfo> getFlattenedBuildOnList();

	/**
	 * Holds the owning application of a ruleset and the application containing its branch id
	 */
	class OwningApps
	{
		/**
		 * Either field may be null; toString guards the owning app but nothing here checks the
		 * branch-id app.
		 */
		private DefineTimeAppInfo mOwningApp;
		private DefineTimeAppInfo mAppContainingBranchId;

		public DefineTimeAppInfo getOwningApp()
		{
			return mOwningApp;
		}

		public DefineTimeAppInfo getAppContainingBranchId()
		{
			return mAppContainingBranchId;
		}

		public OwningApps(DefineTimeAppInfo owningApp, DefineTimeAppInfo appContainingBranchId)
		{
			mOwningApp = owningApp;
			mAppContainingBranchId = appContainingBranchId;
		}

		@Override
		public String toString()
		{
			// Falls back to an empty string when there is no owning app, or when its name and
			// version are both null or empty.
			String theString = "";
			if (mOwningApp != null)
			{
				String name = mOwningApp.getAppName();
				String version = mOwningApp.getAppVersion();
				if ((name != null && name.length() > 0) || (version != null && version.length() > 0))
				{
					// One extra character is reserved for the colon, e.g. name "App" and version
					// "01.01.01" give 3 + 8 + 1 = 12.
					int capacity = (name != null ? name.length() : 0) + (version != null ? version.length() : 0) + 1;
					StringBuilder sb = StringBuilderFactory.acquire(capacity);
					// A null part is appended as the text "null", e.g. "App:null".
					sb.append(name).append(':').append(version);
					theString = sb.toString();
					// The builder goes back to the factory pool only after toString has copied its
					// contents.
					StringBuilderFactory.release(sb);
				}
			}
			return theString;
		}
	}	

	/**
	 * Locates the owning application of a given RuleSetSpecification
	 * 
	 * @param spec the ruleset for which to find the owner
	 * @return the owning applications of the ruleset spec
	 */
	OwningApps findOwningApp(RuleSetSpecification spec);

	/**
	 * Uses the same ruleset spec lookup as findOwningApp.
	 */
	boolean isOwningAppProductionSynthetic(RuleSetSpecification spec);
}
