package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * A variable description which also records the designations of the rules which
 * compute the variable and of the rules which use it.
 */


public class VariableDesignationImpl extends VariableDescriptionImpl implements IVariableDesignation
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: VariableDesignationImpl.java 0 2019-10-10 14:59:00Z - $");

	private final ListOfObjectImpl rulesThatCompute;
	private final ListOfObjectImpl rulesThatUse;

	/**
	 * When true, the variable is tracked and treated as a target even if no rule
	 * uses or computes it.
	 */
	private boolean mAutoTarget = false;

	VariableDesignationImpl(PRThread aThread,
	                        String aPropertyPath,
	                        String aClassName,
	                        String aPropertyName,
	                        int aFlavor,
	                        int aScope,
	                        char aEvaluationMode,
							String aUnmodifiedPath,
	                        DeclarativeCacheManagerImpl aManager)
	{
		super(aThread,aClassName,aPropertyName,aPropertyPath,aFlavor,aScope,aEvaluationMode,aUnmodifiedPath,aManager);
		// Both lists start empty, so a new designation is neither trackable nor a target until
		// rules are added or auto target is set.
		rulesThatCompute = new ListOfObjectImpl();
		rulesThatUse = new ListOfObjectImpl();
		return;
	}

	/**
	 * Returns a list of designations for the rules which compute the property which
	 * corresponds to this variable description.
	 * 
	 * @return The list of designations for rules that compute the variable
	 */
	public ListOfObjectImpl getRulesThatCompute()
	{
		return rulesThatCompute;
	}

	/**
	 * Returns a list of designations for the rules which <b>Use</b> the property which
	 * corresponds to this variable description.
	 * 
	 * @return The list of designations for rules that use the variable
	 */
	public ListOfObjectImpl getRulesThatUse()
	{
		return rulesThatUse;
	}


	/**
	 * Returns true if this variable should be tracked even if there are no rules which "use"
	 * the variable.
	 * 
	 * @return
	 */
	boolean isAutoTarget()
	{
		return mAutoTarget;
	}

	/**
	 * Sets whether this variable should be tracked even if there are no rules which use it.
	 * 
	 * @param aAutoTarget
	 */
	void setAutoTarget(boolean aAutoTarget)
	{
		mAutoTarget = aAutoTarget;
	}

    /**
     * Adds a rule designation to the list of rules which may compute this variable.
     * Because this is invoked when considering the rules that compute, we set the target field to true.
     * @param rule
     */
	public void addRuleThatComputes( ChainingRuleDesignation rule)
	{
		// Set eagerly, so isTarget becomes true even before a copy is derived; it is never reset
		// to false here.
		mIsTarget = true;
		// Duplicates are not checked; adding the same rule twice lists it twice.
		rulesThatCompute.add(rule);
	}

    /**
     * Adds a rule designation to the list of rules which use this variable.
     * @param rule
     */
	public void addRuleThatUses( ChainingRuleDesignation rule)
	{
		rulesThatUse.add(rule);
	}

	/** Compares flavor, property path, property name and class name.
	 */
	public boolean equals(IVariableDesignation vd)
	{
		if (getFlavor() != vd.getFlavor())
		{
			return false;
		}
		// Two null paths count as equal; exactly one null makes them differ.
		if (getPropertyPath() == null || vd.getPropertyPath() == null)
		{
			if (getPropertyPath() != null || vd.getPropertyPath() != null)
			{
				return false;
			}
		}
		else if (!getPropertyPath().equals(vd.getPropertyPath()))
		{
			return false;
		}

		if (getPropertyName() == null || vd.getPropertyName() == null)
		{
			if (getPropertyName() != null || vd.getPropertyName() != null)
			{
				return false;
			}
		}
		else if (!getPropertyName().equals(vd.getPropertyName()))
		{
			return false;
		}
		if (getClassName() == null || vd.getClassName() == null)
		{
			if (getClassName() != null || vd.getClassName() != null)
			{
				return false;
			}
		}
		else if (!getClassName().equals(vd.getClassName()))
		{
			return false;
		}

		return true;
	}

	/**
	 * Not implemented; always returns null.
	 */
	public ITrackableReferenceAPI getTrackableReference()
	{
		return null;
	}
}
