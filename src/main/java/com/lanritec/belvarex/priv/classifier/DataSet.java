package com.lanritec.belvarex.priv.classifier;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is a collection of data that provides the tools for classifying itself. It can be split into subsets on
 * the attribute that gives the greatest information gain; if no split is available, the set is classified based on
 * the values within it.
 */
public class DataSet {
    /** The version string */
    @SuppressWarnings("unused")
    public static final String VERSION = ModuleVersion.register("$Id: DataSet.java 0 2019-10-10 14:59:41Z - $");

    /** The copyright string */
    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /**
     * The discrete attributes already used for splitting on the way to this dataset; they are not considered again.
     */
    private final Set consideredAttrs;

    /**
     * The relation that led to this dataset. This relation is part of creating a rule that branches down to this dataset.
     */
    private final Relation relation;

    /** A labeling key. This is the ID of the most commonly occurring class found in the dataset. */
    private int mostCommonId = -1;

    /** The instances in the dataset */
    private final List instances;

    /**
     * Maps class names to their IDs. This map is shared with the datasets created by splitting this one.
     */
    private final Map classMap;

    /** The map of attributes that may affect the data set */
    private final Map attrMap;

    /** A counter of all the classes (by ID) that occur in the dataset */
    private int[] histogram;

    /** The total count of all the classes counted in the histogram */
    private int histSize;

    /**
     * Constructor
     * 
     * @param aAttrMap the map of attributes that may affect the data set
     * @param aSizeGuess the initial capacity of the instance list
     */
    @SuppressWarnings("unchecked")
    public DataSet(
        Map aAttrMap,
        int aSizeGuess)
    {
        // The root dataset starts with an empty class map and no considered attributes; class IDs
        // are assigned as instances are added.
        this(
            aAttrMap,
            new HashMap(),
            null,
            new HashSet(),
            aSizeGuess);
    }

    /**
     * Constructor
     *
     * @param aAttrMap the map of attributes that may affect the data set
     * @param aClassMap the map of class names to class IDs
     * @param aRelation the relation that led to this dataset
     * @param aConsideredAttributes the attributes already used for splitting
     * @param aSizeGuess the initial capacity of the instance list
     */
    public DataSet(
        Map aAttrMap,
        Map aClassMap,
        Relation aRelation,
        Set aConsideredAttributes,
        int aSizeGuess)
    {
        // The considered set is copied so that marking an attribute in one subset does not affect
        // its siblings or parent.
        this.consideredAttrs = new HashSet(aConsideredAttributes);
        this.instances = new ArrayList(aSizeGuess);
        // The histogram starts sized to the classes already known and grows in updateClassDist
        // when a new class appears.
        this.histogram = new int[aClassMap.size()];
        this.relation = aRelation;
        // The class map is shared by reference, so an ID assigned in any subset is valid in all of
        // them.
        this.classMap = aClassMap;
        this.attrMap = aAttrMap;
        this.histSize = 0;
    }

    /**
     * Adds an instance to the dataset
     *
     * @param aInstance an instance that represents information to be clssified
     * @param aAdjust Specify true if the histogram and histSize should be updated, otherwise false if it's not needed.
     * Instances with a missing value for the split attribute are added without updating the counts.
     */
    private void add(
        Instance aInstance,
        boolean aAdjust)
    {
        // update histogram and histSize if we're asked to maintain it
        if (aAdjust) {
            // Only counted instances affect the class counts and mostCommonId, so histSize can be
            // smaller than size().
            updateClassDist(aInstance);
        }

        instances.add(aInstance);
    }

    /**
     * Adds an instance to the dataset. This method will adjust the histogram and histSize to include the class
     * distribution of the instance.
     * 
     * @param aInstance the instance to add
     */
    void add(Instance aInstance) {
        add(aInstance, true);
    }

    /**
     * Calculates the confidence based on the classes seen. This method will be used to determine if the dataset can be
     * labeled with a meaningful name.
     *
     * @return the percent chance of the most common class. For instance, if the most commonly occurring class in the set
     * is found ninety times out of a total of 100, then this number will be 0.9.
     */
    double calculateConfidence() {
        if (mostCommonId != -1){
            // The divisor is the full instance count, including missing-value copies, so
            // confidence can be below the share of the counted instances; for example 9 of 10
            // gives 0.9.
            return ((double)histogram[mostCommonId]/instances.size());
        }
        return 0;
    }

    /**
     * Calculates the information gain over the dataset.
     *
     * @param aSplits The proposed set of splits.
     * @return The information gain of the proposed splits.
     */
    private double calculateGain(DataSet[] aSplits) {
        double totalSpill = 0;
        //determine the total information of the splits, weighted by their sizes
        for (int i = 0; i < aSplits.length; i++) {
            if (aSplits[i] != null) {
                // Each subset's entropy is weighted by its counted instances over this set's
                // count; for example a subset with 4 of 10 and entropy 1.0 adds 0.4.
                totalSpill+=
                    ((double)aSplits[i].getHistSize()/histSize)
                    * aSplits[i].calculateInfo();
            }
        }
        //substract it for actual gain
        return (calculateInfo() - totalSpill);
    }

    /**
     * Returns the total count of classes tracked as part of this data set.
     *
     * @return The total count of classes tracked as part of this data set. Instances added without updating the
     * counts are not included.
     */
    private int getHistSize() {
        return histSize;
    }

    /**
     * Calculates the information stored in the dataset.
     * 
     * @return the information stored in the dataset
     */
    double calculateInfo() {
        // General idea is: info(C1, C2, C3) = - (C1/%) * (lg (C1/%)) - (C2/%) * (lg (C2/%)) ....
        // where % = C1 + C2 + C3
        //C1 = count of occurence of a class
        double thatTotal = (double)histSize;
        // Empty classes are skipped because 0 * log2(0) would yield NaN; two equal classes give an
        // entropy of 1.0.
        double spill = 0;
        for (int i = 0; i < histogram.length; i++) {
            // skip classes that don't occur in the dataset
            if (histogram[i] > 0) {
                double count = ((double)(histogram[i])) / thatTotal;

                // calculate the amount of information contributed by this class.
                spill += count * log2(count);
            }
        }
        // invert the value
        return -1 * spill;
    }

    /**
     * Continuous split. Splits the dataset in two at the given position of the sorted instances.
     *
     * @param aAttr the attribute to split on
     * @param aInstance the instance whose value defines the split point
     * @param aPoint the position of the split within the instance list
     * @return the two resulting datasets
     */
    private DataSet[] csplit(
        Attribute aAttr,
        Instance aInstance,
        int aPoint)
    {

        // Both relations split at this instance's value; the left holds the instances before
        // aPoint in sorted order and the right holds the rest, including aPoint.
        Relation leftRelation =
            new OrderRelation(aAttr, (BigDecimal) aInstance.get(aAttr), true);
        Relation rightRelation =
            new OrderRelation(aAttr, (BigDecimal) aInstance.get(aAttr), false);

        DataSet aLeft =
            new DataSet(
                    this.attrMap,
                    this.classMap,
                    leftRelation,
                    this.consideredAttrs,
                    instances.size());
        DataSet oRSet =
            new DataSet(
                    this.attrMap,
                    this.classMap,
                    rightRelation,
                    this.consideredAttrs,
                    instances.size());

        for (int i = 0; i < instances.size(); i++) {
            // This relies on the instances having been sorted by findBestSplit before the call.
            if (((Instance) instances.get(i)).get(aAttr) != null) {
                if (i < aPoint) {
                    aLeft.add((Instance) instances.get(i));
                }
                else{
                    oRSet.add((Instance) instances.get(i));
                }
            }
            else {
                //null implies a missing value; the instance goes into both sets without updating the
                //class counts.
                aLeft.add((Instance) instances.get(i), false);
                // An instance with a missing value is placed in both sides but is not counted, so
                // it does not affect the gain.
                oRSet.add((Instance) instances.get(i), false);
            }
        }
        return new DataSet[] { aLeft, oRSet };
    }

    /**
     * Discrete split. Creates one dataset per distinct value of the attribute. Instances with a missing value are
     * copied into every subset without updating the class counts.
     *
     * @param aAttr the attribute to split on
     * @return the resulting datasets
     */
    private DataSet[] dsplit(Attribute aAttr) {
        Map oMap = new HashMap();

        List missingValues = null;

        for (int i = 0; i < instances.size(); i++) {
            Instance instance = (Instance) instances.get(i);
            Object value = instance.get(aAttr);
            if (value != null) {
                DataSet set = (DataSet)oMap.get(value);

                if (set == null) {
                    oMap.put(value,
                        set = new DataSet(
                                this.attrMap,
                                this.classMap,
                                new EqualityRelation(aAttr, value),
                                this.consideredAttrs, instances.size()));
                }
    
                set.add(instance);
            }
            else {
                // The value is missing; remember the instance for later.
                if (missingValues == null) {
                    missingValues = new ArrayList();
                }
                missingValues.add(instance);
            }
        }

        DataSet[] split = null;

        int size = oMap.size();
        // The order of the subsets follows HashMap iteration and is not tied to the order of the
        // values.
        split = (DataSet[])oMap.values().toArray(new DataSet[size]);
        
        // If missing values were found then we will copy them into every subset.
        if (missingValues != null) {
            for (int i = 0; i < missingValues.size(); ++i) {
                Instance instance = (Instance) missingValues.get(i);
                for (int j = 0; j < split.length; ++j) {
                    // Each subset receives the missing-value instances uncounted, so the gain
                    // reflects only instances that have a value.
                    split[j].add(instance, false);
                }
            }
        }

        return split;
    }

    /**
     * Finds the split on the attribute that gives the greatest information gain.
     *
     * @param aAttr the attribute to split on
     * @return the best split, or null if none was found
     */
    private DataSet[] findBestSplit(Attribute aAttr) {

        DataSet[] oSplit = null;

        if (aAttr.isDiscrete()) {
            // A discrete split has one subset per value, and its gain is computed once by split().
            oSplit = dsplit(aAttr);
        } else {

            // continuous data. Sort the instances by value so that the data can be split between two values.
            Collections.sort(instances, new Comparator() {
                public int compare(Object aObj1, Object aObj2) {
                    BigDecimal b1 = (BigDecimal)((Instance)aObj1).get(aAttr);
                    BigDecimal b2 = (BigDecimal)((Instance)aObj2).get(aAttr);
                    b1 = (b1 == null ? BigDecimal.ZERO : b1);
                    b2 = (b2 == null ? BigDecimal.ZERO : b2);
                    return b1.compareTo(b2);
                }
            });

            // Now iterate over the continuous data, maintaining differences between the current data and the last.
            // If there's a difference, try to split over the values.
            Object preValue = null;
            String preClass = null;

            double gain = 0; // keep track of the best gain seen in the splits

            for (int i = 0; i < instances.size(); ++i) {
                Instance oInst = (Instance) instances.get(i);
                Object value = oInst.get(aAttr);

                // instances with a missing value are ignored
                if (value !=null) {
                    String sValue = oInst.getClassification();
                    // A new cut is tried only where both the value and the class change from the
                    // previous instance with a value, which limits the number of gain
                    // calculations.
                    if ((preValue == null) 
                        || (preClass == null)
                        || (!value.equals(preValue) && !sValue.equals(preClass)))
                    {
                        // Find a new split.
                        DataSet[] oCursplit = csplit(aAttr, oInst, i);
    
                        double newgain = calculateGain(oCursplit);
                        // Only a strictly positive gain replaces the split, so the result is null
                        // if no cut improves on the current set.
                        if (newgain > gain) {
                            oSplit = oCursplit;
                            gain = newgain;
                        }
                    }
    
                    preValue = value;
                    preClass = sValue;
                }
            }
        }
        return oSplit;
    }

    /**
     * Returns a map of the attributes used to classify the data.
     * 
     * @return a map of the attributes used to classify the data.
     */
    Map getAttrMap() {
        return attrMap;
    }
    
    /**
     * Obtains the distribution of the class labels in the current dataset
     * 
     * @return the class distribution
     */
    Map getClassDist() {
        Map aReturn = new HashMap(classMap.size());
        for (int i=0; i < instances.size(); i++) {
            Instance oInst = (Instance)instances.get(i);
            String classification = oInst.getClassification();
            
            Integer oInteger = (Integer)aReturn.get(classification);
            
            if (oInteger != null) {
                oInteger = oInteger.intValue() + 1;
            }
            else {
                oInteger = 1;
            }
            aReturn.put(classification, oInteger);
        }
        
        return aReturn;
    }

    /**
     * Retrieves the unique class names found in the dataset.
     *
     * @return the set of class names
     */
    Set getClassNames() {
        return classMap.keySet();

    }

    /**
     * Obtains the most commonly occurring class in the dataset.
     * 
     * @return the most commonly occurring class
     */
    String getMostCommonClass() {
        for (Iterator it = classMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // This finds the class name by reverse lookup of mostCommonId and returns null when
            // the set counted no instances.
            if (((Integer) entry.getValue()).intValue() == mostCommonId)
                return (String) entry.getKey();
        }
        return null;
    }

    /**
     * Obtains the relation of the node to its parent.
     * 
     * @return the relation
     */
    Relation getRelation() {
        return relation;
    }

    /**
     * Calculates the logarithm to base 2.
     * 
     * @param aInput the input to log to base 2
     * @return the logged value
     */
    private double log2(double aInput) {
        // log2(x) = ln(x) / ln(2)
        return (Math.log(aInput) / Math.log(2.0));
    }

    /**
     * Marks an attribute as already used for splitting, so that it won't be considered for further splits. Only
     * discrete attributes are recorded.
     * 
     * @param aAttr the attribute that has already been used for splitting
     */
    void addConsideredAttribute(Attribute aAttr) {
        // Continuous attributes are never marked, so they can be split again at other points
        // further down the tree.
        if (aAttr.isDiscrete())
            consideredAttrs.add(aAttr);
    }

    int size() {
        return instances.size();
    }

    /**
     * Split a dataset according to the attribute that gives the greatest information gain.
     *
     * @return Resultant set of splits against the dataset, or null if no split gives any gain.
     */
    public DataSet[] split() {

        Iterator oAttrIt = attrMap.values().iterator();
        Attribute bestAttr = null;
        DataSet[] bestSplit = null;
        double bestGain = 0;

        while (oAttrIt.hasNext()) {
            Attribute oAttr = (Attribute) oAttrIt.next();

            if (!consideredAttrs.contains(oAttr)) {
                DataSet[] oSplit = findBestSplit(oAttr);

                if ((oSplit != null) && (oSplit.length > 0)) {
                    double gain = calculateGain(oSplit);
                    // Ties keep the first attribute found in HashMap iteration order, and a gain
                    // of zero is never chosen.
                    if (gain > bestGain) {
                        bestSplit = oSplit;
                        bestAttr = oAttr;
                        bestGain = gain;
                    }
                }
            }
        }

        if ((bestAttr != null) && bestAttr.isDiscrete()) {
            for (int i = 0; i < bestSplit.length; i++) {
                // Each subset is marked with the chosen attribute so that a discrete attribute is
                // used only once on any path.
                bestSplit[i].addConsideredAttribute(bestAttr);
            }
        }

        return bestSplit;

    }

    /**
     * Updates the class distribution with the class label found in the specified instance.
     * 
     * @param aInstance the instance
     */
    private void updateClassDist(Instance aInstance) {
        int oClassId = aInstance.getClassId();

        if (oClassId == -1) {
            // Look up the ID of the class
            Integer oId = (Integer) classMap.get(aInstance.getClassification());

            if (oId == null) {// unknown class, so it gets the next ID
                // IDs run from 0 upward in order of first appearance, so the new ID equals the
                // current map size.
                oId = classMap.size(); // new ID
                classMap.put(aInstance.getClassification(), oId);

                // A new class was added, so grow the histogram and copy the counts from the old one.
                int[] aNewDist = new int[classMap.size()];
                // Another subset may have added classes to the shared map, so the array is
                // extended to the map's size, not by one slot.
                System.arraycopy(histogram, 0, aNewDist, 0, histogram.length);
                histogram = aNewDist;
            }
            // The ID is cached on the instance; since the class map is shared, the cached ID stays
            // valid in every subset.
            aInstance.setClassId(oClassId = oId);
        }

        // bump the appropriate class counter
        ++histogram[oClassId];
        ++histSize;

        // keep mostCommonId in sync with the histogram
        if ((mostCommonId == -1) || (histogram[oClassId] > histogram[mostCommonId]))
            mostCommonId = oClassId;
    }
}
