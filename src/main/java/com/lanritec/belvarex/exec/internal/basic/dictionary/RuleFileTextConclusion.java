/*
 * Defines the conclusion type for text rule files, mirroring the binary type with its own version
 * and minimum size. Loading the class registers a prototype with the conclusion cache and keeps
 * the returned type ID. getConclusion can pass a forAssembleStatic flag through init parameters.
 * Dependency handling also accepts System-Static-Content rules, building the same "name.type" file
 * name.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

public class RuleFileTextConclusion extends RuleFileConclusionBase {

	public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Ltd.";
	public static final String VERSION = ModuleVersion
			.register("$Id: RuleFileTextConclusion.java 0 2019-10-10 14:58:59Z - $");

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(
			com.lanritec.belvarex.exec.internal.basic.dictionary.RuleFileTextConclusion.class);

	private static final long serialVersionUID = 3208573459760000010L;

	static final String sVersion = "26";

	public static final String sType = "RuleFileText";

	static final int sTypeID = PREngineProvider
			.getExec().getConclusionCache()
			.registerConclusionType(new RuleFileTextConclusion());

	public static final String sClassName = "Rule-File-Text";

	/**
	 * Package-private, so instances come from newInstance or the static registration inside this
	 * package.
	 */
	RuleFileTextConclusion() {
	}

	public void initialize(String aName, TenantIdentifier tenant) {
		initialize(sClassName, aName, null, tenant);
	}

	public void initialize(String aName, Map aInitParams, TenantIdentifier tenant) {
		initialize(sClassName, aName, aInitParams, tenant);
	}

	public Conclusion newInstance() {
		return new RuleFileTextConclusion();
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
		return 1200;
	}

	public String getClassName() {
		return sClassName;
	}

	/**
	 * The lookup key is the type ID, file name and sVersion; the tenant argument is not read.
	 */
	public static RuleFileConclusion getConclusion(TenantIdentifier aForTenant,
			String aFileName, boolean forAssembleStatic) {
		if (forAssembleStatic) {
			// Only the true case builds a map, holding Boolean.TRUE under "forAssembleStatic";
			// false takes the three-argument getOrCreate with no parameters.
			Map initParams = new HashMap();
			initParams.put("forAssembleStatic", Boolean.valueOf(forAssembleStatic));
			return (RuleFileConclusion) PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID,
					aFileName, sVersion, initParams);
		}
		return (RuleFileConclusion) PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID,
				aFileName, sVersion);
	}

	public String getNameFromDependency(StringMap aPotentialDependencyKeys) {
		String className = aPotentialDependencyKeys.getString("pxObjClass");
		// Calling equals on the literals keeps a null class from throwing here and returns null
		// instead.
		if (!"Rule-File-Text".equals(className)
				&& !"System-Static-Content".equals(className))
			return null;
		// Example: pxObjClass "System-Static-Content", pyFileName "site" and pyFileType "css" give
		// "site.css".
		StringBuilder buf = StringBuilderFactory.acquire(128);
		buf.append(aPotentialDependencyKeys.getString("pyFileName")).append(".")
				.append(aPotentialDependencyKeys.getString("pyFileType"));
		return StringBuilderFactory.exchangeForString(buf);
	}

	public boolean checkIfDependentRule(String aClassName) {
		// Accepts the same two classes that getNameFromDependency resolves.
		return aClassName.equals(sClassName)
				|| "System-Static-Content".equals(aClassName);
	}

	public boolean canResolveKeyFromDependentRule() {
		return true;
	}
}
