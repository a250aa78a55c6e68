package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A node within a classification tree
 */
interface ClassifierNode {
    /** The version string */
    static final String VERSION = ModuleVersion.register("$Id: ClassifierNode.java 0 2019-10-10 14:59:41Z - $");

    /**
     * Accepts a visitor, letting the visitor evaluate the contents of the node.
     * 
     * @param aVisitor the visitor to accept
     */
    void accept(ClassifierNodeVisitor aVisitor);
}
