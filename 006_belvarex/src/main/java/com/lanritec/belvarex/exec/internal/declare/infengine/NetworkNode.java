/*
 * Wraps either a variable reference or a chaining rule designation as one node of a declarative
 * network, and keeps lists of input nodes, output nodes and pending variable changes. initialize()
 * takes the node's key from the wrapped object, either its property path or its rule key, and
 * rejects any other type. A node can be built empty and initialized later, and clear() resets it
 * for reuse while keeping its list objects.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 * A node of a declarative network.  It wraps either a variable reference or a chaining rule
 * designation and keeps lists of its input nodes, output nodes and pending changes.
 */
public class NetworkNode
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: NetworkNode.java 0 2019-10-10 14:59:00Z - $");

    public static final byte RULE_TYPE = 0;
    public static final byte VARIABLE_TYPE = 1;
    private Object mObject;
    private byte mObjectType;
    ListOfObjectImpl mInputs;
    ListOfObjectImpl mOutputs;
    ListOfObjectImpl mChanges;
    private String mKey;

    public void clear()
    {
        mObject = null;
        // RULE_TYPE is 0, which is also the default value of the byte field, so a cleared node
        // matches a node built with the no-argument constructor.
        mObjectType = RULE_TYPE;
        mKey = null;

        // The lists stay null until initialize() runs, so a node made with the no-argument
        // constructor can be cleared safely.
        if (mInputs != null)
            mInputs.clear();

        if (mOutputs != null)
            mOutputs.clear();

        if (mChanges != null)
            mChanges.clear();
    }

    public NetworkNode()
    {
    }

    public NetworkNode(Object obj, byte objType)
    {
        initialize(obj, objType);
    }

    public void initialize(Object obj, byte objType)
    {
        mObject = obj;
        mObjectType = objType;
        // Each call creates new lists, so any edges or changes recorded before a re-initialize are
        // dropped rather than cleared.
        mInputs = new ListOfObjectImpl();
        mOutputs = new ListOfObjectImpl();
        mChanges = new ListOfObjectImpl();

        // The key comes from the object's own class, not from objType, and the two are never
        // checked against each other.
        if (mObject instanceof IVariableReference)
            mKey = ((IVariableReference)mObject).getPropertyPath();
        else if (mObject instanceof ChainingRuleDesignation)
            mKey = ((ChainingRuleDesignation)mObject).getKey();
        else
            throw new InvalidParameterException("mObject is " + mObject.getClass().getName(), "NetworkNode", "ctor", "unknown class");
    }

    public Object getObject()
    {
        return mObject;
    }

    public byte getObjectType()
    {
        return mObjectType;
    }

    public void addInputNode(NetworkNode node)
    {
        mInputs.add(node);
    }

    void addOutputNode(NetworkNode node)
    {
        mOutputs.add(node);
    }

    public void addChange(VariableChange change)
    {
        mChanges.add(change);
    }

    void clearChanges()
    {
        mChanges.clear();
    }

    /**
     * Returns null before initialize() and after clear().
     */
    String getKey()
    {
        return mKey;
    }
}
