/*
 * Defines the conclusion type for binary rule files. Loading the class registers a fresh prototype
 * with the engine's conclusion cache and keeps the returned type ID. getConclusion then fetches or
 * creates the cached conclusion for a file name under that ID and this class's version string.
 * Instance methods give the base class and cache the fixed type name, class name, version and
 * minimum size. They also turn a dependent rule's keys into a "name.type" file name.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public class RuleFileBinaryConclusion extends RuleFileConclusionBase {

	public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Ltd.";
	public static final String VERSION = ModuleVersion
			.register("$Id: RuleFileBinaryConclusion.java 0 2019-10-10 14:58:59Z - $");

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(
			com.lanritec.belvarex.exec.internal.basic.dictionary.RuleFileBinaryConclusion.class);

	private static final long serialVersionUID = 3208573459760000010L;

	static final String sVersion = "28";

	public static final String sType = "RuleFileBinary";

	/**
	 * Assigned during class initialization; while registerConclusionType runs, this field still
	 * holds 0, so getTypeID on the prototype returns 0 until the call returns.
	 */
	static final int sTypeID = PREngineProvider.getExec()
			.getConclusionCache().registerConclusionType(
					new RuleFileBinaryConclusion());

	public static final String sClassName = "Rule-File-Binary";

	public boolean mustCheckPropertyInfoLookupEnabled() {
		return false;
	}

	public Conclusion newInstance() {
		return new RuleFileBinaryConclusion();
	}

	/**
	 * Both initialize overloads pass the fixed class name first; this one passes null for the init
	 * parameters.
	 */
	public void initialize(String aName, TenantIdentifier tenant) {
		initialize(sClassName, aName, null, tenant);
	}

	public void initialize(String aName, Map aInitParams, TenantIdentifier tenant) {
		initialize(sClassName, aName, aInitParams, tenant);
	}

	public String getTypeName() {
		return sType;
	}

	public int getTypeID() {
		return sTypeID;
	}

	/**
	 * @return the version string
	 */
	public String getVersion() {
		return sVersion;
	}

	public int getAbsoluteMinSize() {
		return 3600;
	}

	public String getClassName() {
		return sClassName;
	}

	/**
	 * The cache lookup uses only the type ID, the file name and sVersion.
	 */
	public static RuleFileConclusion getConclusion(TenantIdentifier aForTenant,
			String aFileName) {
		return (RuleFileConclusion) PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID,
				aFileName, sVersion);
	}

	/**
	 * Example: pxObjClass "Rule-File-Binary", pyFileName "logo" and pyFileType "png" give
	 * "logo.png"; any other class gives null.
	 */
	public String getNameFromDependency(StringMap aPotentialDependencyKeys) {
		if (aPotentialDependencyKeys.getString("pxObjClass").equals(
				sClassName)) {
			StringBuilder buf = StringBuilderFactory.acquire(128);
			buf.append(aPotentialDependencyKeys.getString("pyFileName"))
					.append(".").append(
							aPotentialDependencyKeys.getString("pyFileType"));
			return StringBuilderFactory.exchangeForString(buf);
		}
		return null;
	}

	/**
	 * Only the exact class name counts as a dependent rule here, matching the test in
	 * getNameFromDependency.
	 */
	public boolean checkIfDependentRule(String aClassName) {
		return aClassName.equals(sClassName);
	}

	public boolean canResolveKeyFromDependentRule() {
		return true;
	}
}
