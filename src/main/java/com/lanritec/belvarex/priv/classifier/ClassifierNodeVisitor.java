package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The visitor interface for the simple classification tree.
 */
interface ClassifierNodeVisitor {
    /** The version string */
    @SuppressWarnings("unused")
    static final String VERSION = ModuleVersion.register("$Id: ClassifierNodeVisitor.java 0 2019-10-10 14:59:41Z - $");

    /**
     * Visits a classification tree node.
     * 
     * @param aClassifierInternalNode The classification tree node to visit.
     */
    void visit(ClassifierInternalNode aClassifierInternalNode);

    
    /**
     * Visits a leaf node in the classification tree.
     * 
     * @param aLeaf the leaf node to visit
     */
    void visit(ClassifierLeafNode aLeaf);
}
