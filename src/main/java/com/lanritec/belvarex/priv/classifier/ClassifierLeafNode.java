package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * A leaf node in a classification tree
 */
class ClassifierLeafNode implements ClassifierNode {
    /** The version string */
    @SuppressWarnings("unused")
    public static final String VERSION = ModuleVersion.register("$Id: ClassifierLeafNode.java 0 2019-10-10 14:59:41Z - $");

    /** The copyright string */
    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /** The confidence of classification of the node */
    private final double confidence;

    /** The classification of the node */
    private final String classification;

    /** The class distribution in the leaf node */
    private final Map classDist;

    /** The share of the initial dataset covered by the node */
    private final double coverage;

    /**
     * Constructor
     * @param aClassDist the class distribution in the leaf node
     * 
     * @param aClassification the classification of the node
     * @param aRatio the confidence of the node (%classification / %instances)
     * @param aCoverage the share of the initial dataset covered by the node
     */
    public ClassifierLeafNode(
        Map aClassDist,
        String aClassification,
        double aRatio,
        double aCoverage)
    {
        this.classification = aClassification;
        // The confidence is the share of instances in the most common class, from 0 to 1.
        this.confidence = aRatio;

        this.classDist = aClassDist;
        // The coverage is the node's share of the initial dataset, for example 0.15 for 30 of 200
        // instances.
        this.coverage = aCoverage;
    }

    // ////////////////////////////////////////////////////////////////////// //
    // ClassifierNode interface //
    // ////////////////////////////////////////////////////////////////////// //

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(ClassifierNodeVisitor aVisitor) {
        aVisitor.visit(this);
    }
    
    /**
     * The distribution counts every instance in the set, including those copied in because of a
     * missing split value.
     */
    Map getClassDist() {
        return classDist;
    }
    
    String getClassification() {
        return classification;
    }
    
    double getConfidence() {
        return confidence;
    }
    
    double getCoverage() {
        return coverage;
    }
}
