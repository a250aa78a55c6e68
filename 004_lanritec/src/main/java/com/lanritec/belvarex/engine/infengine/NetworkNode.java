package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.util.collections.ListOfObject;

/**
* NetworkNode instances make up the nodes of the dependency network.
*
* <p>Because NetworkNode inputs and outputs are 1-to-n, it is necessary for the
* nodes to first be initialized, then for the input/output links to be setup.
*/

public class NetworkNode {
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: NetworkNode.java,v 1.13 2007/03/19 22:37:48 rroe Exp $");

	// NetworkNode Object Types
	public static final byte RULE_TYPE = 0;
	public static final byte VARIABLE_TYPE = 1;

	private Object mObject;
	private byte mObjectType;
	ListOfObject mInputs;
	ListOfObject mOutputs;
	ListOfObject mChanges;
	private String mKey;

	// Resets the node so that it can be initialized again
	public void clear() {
		mObject = null;
		mObjectType = RULE_TYPE;
		mKey = null;

		if (mInputs != null) {
			mInputs.clear();
		}
		if (mOutputs != null) {
			mOutputs.clear();
		}

		if (mChanges != null) {
			mChanges.clear();
		}
	}

	public NetworkNode() {}

	public NetworkNode(Object obj, byte objType) {
		initialize(obj, objType);
	}

	public void initialize(Object obj, byte objType) {
		mObject = obj;
		mObjectType = objType;
		// Each initialize builds fresh lists, dropping any links set before it, so links must be
		// added only after initialization.
		mInputs = new ListOfObject();

		mOutputs = new ListOfObject();
		mChanges = new ListOfObject();

		// The key comes from the wrapped object: a property path for a variable, the rule key for
		// a rule. The objType argument is not checked against it.
		if (mObject instanceof IVariableDesignation) {
			mKey = ((IVariableDesignation) mObject).getPropertyPath();
		} else if (mObject instanceof ChainingRuleDesignation) {
			mKey = ((ChainingRuleDesignation) mObject).getKey();
		} else {
			// A null obj throws NullPointerException here, not this exception.
			throw new InvalidParameterException("mObject is " + mObject.getClass().getName(), "NetworkNode", "ctor", "unknown class");
		}
	}

	Object getObject() {
		return mObject;
	}

	byte getObjectType() {
		return mObjectType;
	}

	public void addInputNode(NetworkNode node) {
		mInputs.add(node);
	}

	void addOutputNode(NetworkNode node) {
		mOutputs.add(node);
	}

	public void addChange(VariableChange change) {
		mChanges.add(change);
	}

	void clearChanges() {
		mChanges.clear();
	}

	String getKey() {
		return mKey;
	}

}
