package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for maintaining a set of data and producing a classification tree from it. The general
 * algorithm works as follows:
 * 
 * a. create a root node and place the data into it.
 * 
 * b. if the confidence of the current dataset is below the threshold, split the dataset on the attribute that gives
 * the greatest information gain. For each non-empty sub-dataset D, create a child node N and repeat step b with N and D.
 * 
 * c. if the confidence reaches the threshold, or the dataset can't be split any further, add a leaf node that holds the
 * class distribution, the most common class, the confidence and the coverage of the dataset.
 * 
 * To sum up, it's a depth-first construction that places the most valuable branches first.
 */
public class Classifier {
    /** The version string */
    @SuppressWarnings("unused")
    public static final String VERSION = ModuleVersion.register("$Id: Classifier.java 0 2019-10-10 14:59:41Z - $");

    /** The copyright string */
    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /** The log object */
    private static final LogHelper oLog = new LogHelper(Classifier.class);

    /** The map of attributes that the classifier should consider */
    private final Map attrMap = new HashMap();

    /** The property that defines the instance classification */
    private final String classProperty;

    /** The root node */
    private ClassifierInternalNode root;

    /** The threshold to split the tree on */
    private final double threshold;

    /** The set of class names in the classification tree */
    private Set classNames;

    /**
     * Creates the classifier object for the decision tree creation
     *
     * @param aParams the page that holds the parameter
     * @param aTools the public API within which the classifier is running
     * @throws Exception if something goes wrong
     */
    @SuppressWarnings("unchecked")
    public Classifier(
        ClipboardPage aParams,
        PublicAPI aTools)
    throws Exception {
        classProperty = aParams.getProperty("pyClassProperty").toString();
        // The threshold is given as a percentage and stored as a fraction, so 85 becomes 0.85 to
        // match the confidence scale.
        threshold = aParams.getProperty("pyThreshold").toDouble() / 100.0;
        root = new ClassifierInternalNode();

        // Populate the attributes in the classifier

        String sourceClass = aParams.getProperty("pySourceClass").toString();

        ClipboardProperty oAttrList = aParams.getProperty("pyAttributes");
        Iterator<ClipboardProperty> iter = oAttrList.iterator();

        // Offsets follow the order of the attribute list, starting at 0.
        int offset = 0;

        while (iter.hasNext()) {
            Attribute wrapped = Attribute.create(aTools, sourceClass, iter.next(), offset);
            // Attributes are keyed by property name, so a repeated name replaces the earlier entry
            // while the offset still advances.
            attrMap.put(wrapped.getName(), wrapped);
            offset++;
        }

    }

    /**
     * Classifies a node and builds a tree from the classification result. When this method returns, there will be a tree
     * rooted at the node given to the method with all branches that can be classified based on the threshold provided.
     * 
     * @param aCurNode the current node in the tree
     * @param aCurSet the current dataset, whose instances will be distributed to the children in aCurNode and, by
     * recursion, their children.
     * @param aInitialSetSize the size of the initial dataset. This is used to calculate the coverage, which is the
     * percentage of the current rule that covers the original dataset.
     */
    private void classify(
            ClassifierInternalNode aCurNode,
            DataSet aCurSet,
            double aInitialSetSize) {
        // if the node is classified, or if it can't be split further, we'll place the dataset
        // inside the node's descendent, which will be a leaf node.
        if (aCurSet.calculateConfidence() >= threshold) { //confidence is a percentage between 0 to 1
            // Coverage is this subset's share of the whole, for example 30 of 200 instances gives
            // 0.15; aInitialSetSize is a double so the division is not truncated.
            aCurNode.addChild(new ClassifierLeafNode(aCurSet.getClassDist(),
                    aCurSet.getMostCommonClass(), aCurSet.calculateConfidence(),
                    aCurSet.size() / aInitialSetSize));
            return;
        } else {
            // A null result means no attribute gave a positive information gain.
            DataSet[] subdatasets = aCurSet.split();

            // If the set can't be split any further, place the dataset into a leaf node.
            if (subdatasets == null) {
                aCurNode.addChild(new ClassifierLeafNode(aCurSet.getClassDist(),
                        aCurSet.getMostCommonClass(), aCurSet.calculateConfidence(),
                        aCurSet.size() / aInitialSetSize));
                return;
            }
            else{
                for (int i = 0; i < subdatasets.length; ++i) {
                    // Empty subsets are skipped so that no branch is created without a leaf
                    // beneath it.
                    if (subdatasets[i].size() > 0) {
                        ClassifierInternalNode childNode;
                        //create child node and populate it
                        childNode = new ClassifierInternalNode(subdatasets[i].getRelation());
                        // The child is filled before it is attached, so the parent's child order
                        // follows the order of the split.
                        classify(childNode, subdatasets[i], aInitialSetSize);
                        aCurNode.addChild(childNode);
                    }
                }
            }
        }
    }

    /**
     * Constructs a tree of classifications.
     *
     * @param aDataSet the dataset to use in the classifier
     * @param aDestination the param-page where the tree will be deposited.
     * @throws Exception if something goes wrong while generating the tree
     */
    public void classify(DataSet aDataSet, ClipboardPage aDestination) throws Exception {

        try {
            long oStart = System.nanoTime();

            // An empty dataset leaves the tree without children and records an empty class name
            // set, so createDecisionTree still works.
            if (aDataSet.size() > 0) {
                classify(root, aDataSet, aDataSet.size());

                // The set comes from the class map shared by every subset, so it holds each class
                // seen anywhere in the data.
                classNames = aDataSet.getClassNames();

                ClipboardProperty oDiscoveredRule =  aDestination.getProperty("pyDiscoveredRules");
                DiscoveredRuleVisitor oVisitor = new DiscoveredRuleVisitor(oDiscoveredRule);
                root.accept(oVisitor);
            } else {
                classNames = new HashSet();
            }

            // Run time is recorded in seconds, for example 2.5E9 nanoseconds gives 2.5.
            double runTime = (System.nanoTime() - oStart) * 1E-9;
            aDestination.getProperty("pzRuntime").setValue(runTime);
        } catch (Exception e) {
            // The cause is kept, and the message names the stage that failed.
            throw new Exception("Error running classifier: " + e.getMessage(), e);
        }
    }

    /**
     * Create a data set from instances found in a list-view.
     * 
     * @param aListView the list-view
     * @param aParams the classifier's params-page, in which the instance properties may be found
     * @return the data set
     */
    public DataSet createDataSetFromListView(
        ClipboardPage aListView,
        ClipboardPage aParams)
    {
        // pyListViewLimit only sizes the initial list capacity; it does not cap how many instances
        // are added.
        DataSet ds = new DataSet(attrMap, aParams.getInteger("pyListViewLimit"));

        ClipboardProperty pxResults = aListView.getProperty("pxResults");

        for (
            Iterator pxrit = pxResults.iterator();
            pxrit.hasNext(); )
        {
            ClipboardProperty oInstanceProp = (ClipboardProperty) pxrit.next();
            ClipboardPage oInstance = oInstanceProp.getPageValue();
            
            boolean ignoreMissing = aParams.getBoolean("pyIgnoreMissing");
            
            Collection attributes = attrMap.values(); 
            // A null result means the row was rejected; it is skipped and logged at debug level
            // only.
            Instance instance = Instance.create(oInstance, classProperty, ignoreMissing, attributes);
            
            if (instance != null) {
                ds.add(instance);
            }
            else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Skipping instance " + oInstance);
                }                    
            }
        }
        
        return ds;
    }

    /**
     * Fills the decision tree page with the allowed values and the logic of the classification tree.
     *
     * @param aParams the classifier's params-page
     * @param aDecisionTree the decision tree page to fill
     * @throws Exception if something goes wrong while creating the decision tree
     */
    public void createDecisionTree(ClipboardPage aParams, ClipboardPage aDecisionTree) throws Exception {
        try {
            aDecisionTree.clear();
            ClipboardProperty allowedValues = aDecisionTree.getProperty("pyAllowedValues");

            // classNames is set by classify(DataSet, ClipboardPage), so that method must run first
            // or this throws a NullPointerException.
            Iterator attrs = classNames.iterator();
            while (attrs.hasNext()) {
                String name = (String)attrs.next();
                // An index of -1 appends a new page to the list.
                ClipboardPage allowedValuePage = allowedValues.getPageValue(-1);
                // Each class name is escaped and quoted so it can be used as a string literal in
                // an expression.
                allowedValuePage.getProperty("pyAllowedValue").setValue(
                        StringUtils.concat(0, "\"", StringUtils.escapeForExpression(name), "\""));
            }

            DecisionTreeCreatorVisitor oVisitor = new DecisionTreeCreatorVisitor(aDecisionTree);
            root.accept(oVisitor);
        } catch (Exception e) {
            throw new Exception("Error creating decision tree: " + e.getMessage(), e);
        }
    }
}
