/*
 * A node in a dependency network that wraps either a VariableDesignation or a
 * ChainingRuleDesignation and holds lists of input nodes, output nodes and pending VariableChange
 * objects. initialize sets the wrapped object and fresh lists, and derives the node key from the
 * property path for a variable or the rule key for a rule. clear empties the node so it can be
 * initialized again. The no-argument constructor leaves the lists null, so the add methods need
 * initialize to run first.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.util.collections.ListOfObject;

/**
 * The base class for nodes in a dependency network.
 */
public class NetworkNode {
	private static final LogHelper oLog = new LogHelper(
			NetworkNode.networkNodeClass == null ? (NetworkNode.networkNodeClass = loadClass("com.lanritec.belvarex.engine.infengine.NetworkNode"))
					: NetworkNode.networkNodeClass);
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: NetworkNode.java,v 1.9 2006/04/26 21:10:14 jdoe Exp $");

	/**
	 * Values for mObjectType; initialize stores whatever byte the caller passes without checking
	 * it against the wrapped object's class.
	 */
	static final byte RULE_TYPE = 0;
	static final byte VARIABLE_TYPE = 1;

	private Object mObject;
	private byte mObjectType;
	ListOfObject mInputs;
	ListOfObject mOutputs;
	ListOfObject mChanges;
	private String mKey;

	public void clear() {
		mObject = null;
		mObjectType = RULE_TYPE;
		mKey = null;
		// The null checks let clear run on a node that was never initialized; lists are emptied in
		// place, not set to null.
		if (mInputs != null)
			mInputs.clear();
		if (mOutputs != null)
			mOutputs.clear();
		if (mChanges != null)
			mChanges.clear();
	}

	public NetworkNode() {
	}

	public NetworkNode(Object obj, byte objType) {
		initialize(obj, objType);
	}

	public void initialize(Object obj, byte objType) {
		mObject = obj;
		mObjectType = objType;

		mInputs = new ListOfObject();
		mOutputs = new ListOfObject();
		mChanges = new ListOfObject();

		if (mObject instanceof VariableDesignation)
			mKey = ((VariableDesignation) mObject).getPropertyPath();
		else if (mObject instanceof ChainingRuleDesignation)
			mKey = ((ChainingRuleDesignation) mObject).getKey();
		else
			throw new InvalidParameterException("mObject is "
					+ mObject.getClass().getName(), "NetworkNode", "ctor",
					"unknown class");
	}

	Object getObject() {
		return mObject;
	}

	byte getObjectType() {
		return mObjectType;
	}

	void addInputNode(NetworkNode node) {
		mInputs.add(node);
	}

	void addOutputNode(NetworkNode node) {
		mOutputs.add(node);
	}

	void addChange(VariableChange change) {
		mChanges.add(change);
	}

	void clearChanges() {
		mChanges.clear();
	}

	String getKey() {
		return mKey;
	}

	static Class networkNodeClass;
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
