package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.engine.infengine.INetworkContext;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.engine.infengine.VariableDescription;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.collections.ListOfObject;

/**
 * Variable designation for a LegacyNetwork, recording which chaining rules compute this variable
 * and which use it.
 */
public class SyncVariableDesignationImpl extends VariableDescription implements IVariableDesignation
{
	static public final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
	static public final String VERSION   = ModuleVersion.register("$Id: SyncVariableDesignationImpl.java,v 1.2 2007/04/05 12:40:02 devuser Exp $");


	private final LegacyNetwork mSourceNetwork;

	private final ListOfObject mRulesThatUse = new ListOfObject();
	private final ListOfObject mRulesThatComputes = new ListOfObject();

	public SyncVariableDesignationImpl (LegacyNetwork aNetwork, PRThreadImpl aThread, String aVarKey, String aTopLevelClass, String aLeafProperty, int aFlavorConstant)
	{
		// The three literal arguments are fixed values passed to VariableDescription for every
		// instance of this type.
		super (aThread, aTopLevelClass, aLeafProperty, aVarKey, aFlavorConstant, 
				8, 'x', "NOT APPLICABLE");
		mSourceNetwork = aNetwork;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.engine.infengine.IVariableDesignation#getSourceDependencyNetwork()
	 */
	public INetworkContext getSourceDependencyNetwork() {
		return mSourceNetwork;
	}

	/**
	 * Add a rule that computes this designation.
	 */
	public void addRuleThatComputes (ChainingRuleDesignation aRule)
	{
		// Neither list checks for duplicates, so adding the same rule twice lists it twice.
		mRulesThatComputes.add(aRule);
	}
	
	/**
	 * Add a rule that uses this designation.
	 * <p>This is all rules that reference this property
	 */
	public void addRuleThatUses (ChainingRuleDesignation aRule)
	{
		mRulesThatUse.add(aRule);
	}
	
	/**
	 * Return a ListOfObject of all rules computing this designation.
	 */
	public ListOfObject getRulesThatCompute (){ return(mRulesThatComputes); }
	
	/**
	 * Return a ListOfObject of all rules using this designation.
	 */
	public ListOfObject getRulesThatUse (){return(mRulesThatUse);}

}
