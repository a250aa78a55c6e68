/*
 * Describes a variable that chaining rules both calculate and consume, keeping one list of the
 * rules that compute it and one of the rules that use it. Rules are appended through the add
 * methods and read back through the getters.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableDescriptionImpl;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Used when calculation needs input that is currently calculated by a rule.
 * 
 */
public class SyncVariableDesignationImpl extends VariableDescriptionImpl
		implements IVariableDesignation {

	private static final String VERSION = ModuleVersion
			.register("$Id: SyncVariableDesignationImpl.java 160502 2015-10-28 09:05:44Z CaseyReed $");

	private final ListOfObjectImpl mRulesThatUse = new ListOfObjectImpl();
	private final ListOfObjectImpl mRulesThatComputes = new ListOfObjectImpl();

	public SyncVariableDesignationImpl(IPRThread aThread, String aVarKey,
			String aTopLevelClass, String aLeafProperty, int aFlavorConst,
			DeclarativeCacheManagerImpl aManager) {

		// The base receives the fixed values 16, 'x' and "NOT APPLICABLE" rather than values from
		// the caller.
		super(aThread, aTopLevelClass, aLeafProperty, aVarKey, aFlavorConst,
				16, 'x',
				"NOT APPLICABLE", aManager);
	}

	public void addRuleThatComputes(ChainingRuleDesignation aRule) {
		mRulesThatComputes.add(aRule);
	}

	public void addRuleThatUses(ChainingRuleDesignation aRule) {
		mRulesThatUse.add(aRule);
	}

	/**
	 * Returns the live list, not a copy, so callers that modify it change this designation.
	 */
	public ListOfObjectImpl getRulesThatCompute() {
		return mRulesThatComputes;
	}

	public ListOfObjectImpl getRulesThatUse() {
		return mRulesThatUse;
	}

	/**
	 * Always null, so callers must handle a missing trackable reference.
	 */
	public ITrackableReferenceAPI getTrackableReference() {
		return null;
	}

}
