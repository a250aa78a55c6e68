package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 * Objects of class <code>NetworkNode</code> are used to represent both properties (that is, <code>IVariableReference</code>
 * objects) and applicable rules (<code>ChainingRuleDesignation</code> objects) in a data flow network.
 */
public class NetworkNode {
    private static final String VERSION = ModuleVersion.register( "$Id: NetworkNode.java 596 2009-10-05 15:57:42Z gajnj $" );

    /**
     * Type tag of the node, kept as given; initialize does not check it against the class of the
     * object.
     */
    public static final byte RULE_TYPE     = 0;
    public static final byte VARIABLE_TYPE = 1;

    private Object mObject;
    private byte   mObjectType;
    ListOfObjectImpl mInputs;
    ListOfObjectImpl mOutputs;
    ListOfObjectImpl mChanges;
    private String   mKey;

    /**
     * Clear this object so that it can be reused.
     */
    public void clear() {
        mObject     = null;
        mObjectType = RULE_TYPE;
        mKey        = null;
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

    public NetworkNode() {
        // Empty -- does nothing.
    }

    public NetworkNode(Object obj, byte objType) {
        initialize(obj, objType);
    }

    /**
     * Initialize this <code>NetworkNode</code>.
     */
    public void initialize(Object obj, byte objType) {
        mObject = obj;
        mObjectType = objType;

        mInputs  = new ListOfObjectImpl();
        mOutputs = new ListOfObjectImpl();
        mChanges = new ListOfObjectImpl();

        // The key is the property path for a variable and the rule key for a rule; any other
        // object, including null (which throws NullPointerException from getClass), is rejected,
        // after the fields and lists have already been set.
        if (mObject instanceof IVariableReference) {
            mKey = ((IVariableReference)mObject).getPropertyPath();
        } else if (mObject instanceof ChainingRuleDesignation) {
            mKey = ((ChainingRuleDesignation)mObject).getKey();
        } else {
            throw new InvalidParameterException("mObject is " + mObject.getClass().getName(),   // exception is NON-LOCALIZED
                                                "NetworkNode",
                                                "ctor",
                                                "unknown class");
        }
    }

    public Object getObject() {
        return mObject;
    }

    public byte getObjectType() {
        return mObjectType;
    }

    /**
     * Each object is added to the inputs list of the node once for each input;
     * that is, if a node depends on two inputs from the same other node, that node
     * will be entered twice on the inputs list of the node.
     */
    public void addInputNode(NetworkNode node) {
        // Duplicates are kept on purpose, so the list length counts dependencies, not distinct
        // nodes.
        mInputs.add(node);
    }

    /**
     * Each object is added to the outputs list of the node once for each output;
     * that is, if a node has two outputs to the same other node, that node
     * will be entered twice on the outputs list of the node.
     */
    void addOutputNode(NetworkNode node) {
        mOutputs.add(node);
    }

    public void addChange(VariableChange change) {
        mChanges.add(change);
    }

    /**
     * Empties only the changes, leaving the inputs and outputs as they are, so the network can be
     * reused for another pass.
     */
    void clearChanges() {
        mChanges.clear();
    }

    String getKey() {
        return mKey;
    }
}
