package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node within a classification tree.
 */
class ClassifierInternalNode implements ClassifierNode {
    /** The version string */
    @SuppressWarnings("unused")
    public static final String VERSION = ModuleVersion.register("$Id: ClassifierInternalNode.java 0 2019-10-10 14:59:41Z - $");

    /** The copyright string */
    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /** The condition/relationship that resulted in this node. */
    private final Relation relation;

    /**
     * A list of all the children associated with the node.
     */
    protected final List children = new ArrayList();

    /**
     * Constructor
     *
     * @param aRelation the relation that resulted in this node
     */
    ClassifierInternalNode(Relation aRelation) {
        // A null relation marks the root node; accept relies on it.
        relation = aRelation;
    }

    /**
     * Constructor
     */
    ClassifierInternalNode() {
        this(null);
    }

    /**
     * Adds a child to the node
     * 
     * @param aChild the child to add to the node
     */
    void addChild(ClassifierNode aChild) {
        children.add(aChild);
    }

    /**
     * Returns an iterator over all the children of this node
     * 
     * @return the iterator
     */
    Iterator iterator() {
        return children.iterator();
    }

    // ////////////////////////////////////////////////////////////////////// //
    // ClassifierNode interface //
    // ////////////////////////////////////////////////////////////////////// //

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(ClassifierNodeVisitor aVisitor) {
        // Because the root is not visited, visitors only ever see nodes whose relation is
        // non-null.
        if (relation == null) {
            // The root node has a null relation. It is not visited itself; the visitor is passed
            // through to its children.

            for (Iterator it = children.iterator(); it.hasNext(); ) {
                ((ClassifierNode) it.next()).accept(aVisitor);
            }
        } else {
            aVisitor.visit(this);
        }
    }
    // ////////////////////////////////////////////////////////////////////// //

    /**
     * Obtains the relation that defines the node
     * 
     * @return the relation
     */
    Relation getRelation() {
        return relation;
    }
}
