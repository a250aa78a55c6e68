package com.lanritec.belvarex.data.internal.clipboard.compare;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import com.lanritec.eclipse.compare.TextStreamMerger;
import com.lanritec.eclipse.compare.bridge.Difference;
import com.lanritec.eclipse.compare.bridge.PropertyNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Core used to generate XML difference between two Documents. The
 * <code>compare</code> method takes the ProperyNode root nodes of the files to
 * be compared. It will recursively traverse through the tree nodes and
 * determines a measure of difference between the two trees. At each
 * pair-comparison, it keeps build-up a difference/distance metrix for the whole
 * compared session.
 */
public class DifferenceEngineTest2012 {

    private static final String VERSION = ModuleVersion.register("$Id: DifferenceEngineTest2012.java 24469 2012-04-03 15:16:08Z devuser $");

    private static final LogHelper oLog = new LogHelper(DifferenceEngineTest2012.class);

    /**
     * A comparator class used to compare XML document. This class implements the
     * <code>RangeComparator</code> interface and represents a range of data to
     * be compared against another range. The class is used to find shortest
     * edit script for two clipboard values.
     *
     */
    protected class NodeComparator implements IRangeComparator {

        /**
         * The nodes of this range.
         */
        private ArrayList fXML_elements;


        /**
         * @param xml_elements
         */
        public NodeComparator(ArrayList xml_elements) {
            fXML_elements = xml_elements;
        }

        /**
         * Returns the number of nodes in this range.
         *
         * @see IRangeComparator#getRangeCount()
         */
        public int getRangeCount() {
            return fXML_elements.size();
        }

        /**
         * Returns true if the element being compared is equals to the element used by
         * other comparator at the same position.
         *
         * @param thisIndex -
         *            the element for comparison.
         * @param other_irc -
         *            an <code>IRangeComparator</code> used as comparing element.
         * @param otherIndex -
         *            the index of element in other <code>IRangeComparator</code>.
         *
         * @return true if both nodes are equal otherwise false.
         * @see IRangeComparator#rangesEqual(int, IRangeComparator, int)
         */
        public boolean rangesEqual(int thisIndex, IRangeComparator other_irc, int otherIndex) {

            if (other_irc instanceof NodeComparator) {
                NodeComparator other = (NodeComparator) other_irc;
                int distance = dist((PropertyNode) other.getXML_elements().get(otherIndex), (PropertyNode) fXML_elements.get(thisIndex));
                return distance == 0;    // Equal
            } else {
                return false;
            }
        }

        /**
         * Informs if the element being compared can be skipped.
         *
         * @param length
         * @param maxLength
         * @param other
         *
         * @return false.
         * @see IRangeComparator#skipRangeComparison(int, int,
         *      org.eclipse.compare.rangedifferencer.IRangeComparator)
         */
        public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
            return false;
        }

        /**
         * Returns the xml data of which are referenced by this comparator.
         *
         * @return the list of nodes of this range
         */
        public ArrayList getXML_elements() {
            return fXML_elements;
        }

    }

    DifferenceEngineTest2012() {
        super();
    }

    /**
     * Generates edit script difference for the two nodes. Edit script is a list of
     * changes (insertion, deletion, and modification) to a single tree that would
     * transform one tree into the other
     *
     * @param x, -
     *            the base elements
     * @param y, -
     *            the elements being compared
     */
    void compare(PropertyNode x, PropertyNode y) {
        if (x == null || y == null) {
            return;
        }

        // only structured nodes (type 3) are compared
        if (x.getNodeType() != 3 || y.getNodeType() != 3) {
            return;
        }

        // compute distance
        compareStructuredNode(x, y); // perform comparison and generate distance
        // matrix
        editScript(x, y);

    }

    /**
     * Returns the distance between two scalar nodes: 0 if their values are equal,
     * otherwise 1. The result is cached on the nodes.
     *
     * @param x(ProperyNode) -
     *            the base node for comparison
     * @param y(ProperyNode) -
     *            the node tobe compared
     */
    private int compareScalarNode(PropertyNode x, PropertyNode y) {
        int distance = x.getDistanceTo(y);
        // Values compare equal when they are the same reference or equal by equals; a null value
        // on x with a non-null value on y counts as different.
        if (distance == Integer.MIN_VALUE) { // compute
            // distance between two leaf elements
            boolean isEqual = true;
            String cValue = x.getValue();
            String tValue = y.getValue();
            if (cValue != tValue) {
                if (cValue == null || !cValue.equals(tValue)) {
                    isEqual = false;
                }
            }
            distance = isEqual ? 0 : 1;
            // Store the distance back to the nodes
            x.setDistanceTo(y, distance);
        }
        return distance;
    } // end compareScalarNode

    /**
     * The distance of two structured nodes is the sum of the scalar and the structured child
     * distances, and the result is cached on x so later dist calls reuse it.
     */
    private int compareStructuredNode(PropertyNode x, PropertyNode y) {

        int distance = x.getDistanceTo(y);
        if (distance == Integer.MIN_VALUE) { // compute
            distance = 0;
            distance += compareScalarChildren(x, y);
            distance += compareStructuredChildren(x, y);

            // Store the distance back to the nodes
            x.setDistanceTo(y, distance);
        }
        return distance;

    } // end of compareStructuredNodes

    /**
     * Children are paired by name, and only the first unmatched child with the same name is taken.
     * Each unmatched child on either side adds 1, so x with a,b and y with b,c gives 0 plus 1 for
     * a and 1 for c, if b is equal.
     */
    private int compareScalarChildren(PropertyNode x, PropertyNode y) {
        /*
         * 1. Loop through and match all scalar children. 2. add distance from all
         * non-matching all scalar children.
         */
        int distance = 0;
        // The lists are cloned because matched entries are removed while iterating; removing them
        // from the node's own lists would change its children.
        ArrayList xList = (ArrayList) x.getScalarChildren().clone();
        ArrayList yList = (ArrayList) y.getScalarChildren().clone();
        Iterator itr = xList.iterator();
        while (itr.hasNext()) {
            PropertyNode xnode = (PropertyNode) itr.next();
            // match by property name
            String xName = xnode.getName();

            Iterator yitr = yList.iterator();
            while (yitr.hasNext()) {
                PropertyNode ynode = (PropertyNode) yitr.next();
                String yName = ynode.getName();
                if (xName.equals(yName)) {
                    xnode.setMatchWith(ynode, true);

                    distance += compareScalarNode(xnode, ynode);
                    // done matching, take nodes out of the list
                    yitr.remove();
                    itr.remove();
                    break;
                }
            }
        }
        distance += xList.size();
        distance += yList.size();
        // distance done, no need to store it because the two nodes are not
        // comparable to other nodes.
        return distance;
    } // end of compareScalarChildren

    /**
     * Same-named children of different node types are removed from both lists without being
     * matched and add nothing to the distance, so a type change alone leaves the distance
     * unchanged here.
     */
    private int compareStructuredChildren(PropertyNode x, PropertyNode y) {
        /*
         * 1. Loop through and match all structured children. 2. add distance from all
         * non-matching structured children. 3. exclude nodes that cannot be compared
         * in steps 1 & 2 but count them as removed/added nodes
         */
        int distance = 0;
        ArrayList xList = (ArrayList) x.getStructuredChildren().clone();
        ArrayList yList = (ArrayList) y.getStructuredChildren().clone();
        Iterator itr = xList.iterator();
        while (itr.hasNext()) {
            PropertyNode xnode = (PropertyNode) itr.next();
            String xName = xnode.getName();

            Iterator yitr = yList.iterator();
            while (yitr.hasNext()) {
                PropertyNode ynode = (PropertyNode) yitr.next();
                String yName = ynode.getName();
                if (xName.equals(yName)) {
                    // FIXME: We do not match nodes that are incompatible, but
                    // should we display the fact that a node was changed from
                    // structured node to ordered node?
                    if (xnode.getNodeType() == ynode.getNodeType()) {
                        xnode.setMatchWith(ynode, true);

                        // Ordered children are aligned by position and by edit script, keyed
                        // children by repeating index, and anything else by name recursion.
                        if (xnode.isOrdered()) {
                            distance += compareOrderedChildren(xnode, ynode);
                        } else if (xnode.isKeyed()) {
                            distance += compareIndexedChildren(xnode, ynode);
                        } else {
                            distance += compareStructuredNode(xnode, ynode);
                        }
                    } else {
                        distance += 2;
                    }
                    // done matching, take nodes out of the list
                    yitr.remove();
                    itr.remove();
                    break;
                }

            }
        }
        distance += xList.size();
        distance += yList.size();
        return distance;
    } // end compareStructuredChildren

    /**
     * Children are paired by their repeating index string, not by position, so reordering the keys
     * does not add to the distance.
     */
    private int compareIndexedChildren(PropertyNode x, PropertyNode y) {

        int distance = x.getDistanceTo(y);
        if (distance == Integer.MIN_VALUE) { // compute
            // distance between the children, matched by repeating index
            distance = 0;
            // Here type 2 marks scalar children; compareOrderedChildren uses type 1 for the same
            // choice.
            boolean isScalar = x.getNodeType() == 2;
            ArrayList xList = isScalar ? (ArrayList) x.getScalarChildren().clone() : (ArrayList) x.getStructuredChildren().clone();
            ArrayList yList = isScalar ? (ArrayList) y.getScalarChildren().clone() : (ArrayList) y.getStructuredChildren().clone();

            Iterator itr = xList.iterator();
            while (itr.hasNext()) {
                PropertyNode xnode = (PropertyNode) itr.next();
                String xName = xnode.getRepeatingIndex();
                Iterator yitr = yList.iterator();

                while (yitr.hasNext()) {
                    PropertyNode ynode = (PropertyNode) yitr.next();
                    String yName = ynode.getRepeatingIndex();
                    if (xName.equals(yName)) {
                        xnode.setMatchWith(ynode, true);
                        if (isScalar) {
                            distance += compareScalarNode(xnode, ynode);
                        } else {
                            distance += compareStructuredNode(xnode, ynode);
                        }

                        // done with indexed matching
                        yitr.remove();
                        itr.remove();
                        break;
                    }
                }
            }

            distance += xList.size();
            distance += yList.size();
            x.setDistanceTo(y, distance);
        }
        return distance;
    } // end compareIndexedChildren

    private int compareOrderedChildren(PropertyNode x, PropertyNode y) {
        int distance = x.getDistanceTo(y);
        if (distance == Integer.MIN_VALUE) { // compute
            // distance from
            // the children
            distance = 0;
            boolean isScalar = x.getNodeType() == 1;
            ArrayList<PropertyNode> xListIn = isScalar ? x.getScalarChildren() : x.getStructuredChildren();
            ArrayList<PropertyNode> yListIn = isScalar ? y.getScalarChildren() : y.getStructuredChildren();
            /*
             * If the sizes are equal then we can match the nodes position by position. We
             * collect the unmatched nodes in the two collections below. At the end they
             * will be passed to the range differencer.
             */
            ArrayList<PropertyNode> xList = null;
            ArrayList<PropertyNode> yList = null;
            int i;
            // With equal sizes, children are first paired by position; a list of 3 against 3 with
            // only index 1 differing passes just that one pair on to the range differencer.
            if (xListIn.size() == yListIn.size()) {
                for (i = 0; i < xListIn.size(); i++) {
                    PropertyNode xnode = xListIn.get(i);
                    PropertyNode ynode = yListIn.get(i);
                    if (isEqual(xnode, ynode)) {
                        xnode.setMatchWith(ynode, true);
                        xnode.setDistanceTo(ynode, 0);
                    } else {
                        if (xList == null) {
                            xList = new ArrayList<>();
                            yList = new ArrayList<>();
                        }
                        xList.add(xnode);
                        yList.add(ynode);
                    }
                }
                // Every pair matched by position, so the distance stays 0 and is cached before
                // returning; skipping the differencer here is what keeps identical ordered lists
                // cheap.
                if (xList == null) {
                    // There were no unmatched nodes: that is, all node in this
                    // list are equal
                    x.setDistanceTo(y, distance);
                    return distance;
                }
            } else {
                /*
                 * Initialize the two collections with the full collections. The general
                 * algorithm then applies, see below.
                 */
                xList = xListIn;
                yList = yListIn;
            }
            // Each RangeDifference marks a run where the left and right ranges disagree; the runs
            // before it, and after the last one, are equal and are matched one to one.
            RangeDifference[] differences = RangeDifferencer.findDifferences(new NodeComparator(xList), new NodeComparator(yList));

            // use the edit-script algorithm
            ArrayList unmatched_xnodes = null; // nodes that are missing in xc
            ArrayList unmatched_ynodes = null; // nodes that are added in xc
            int i_right, i_left, cur_pos_left = 0, cur_pos_right = 0;

            for (i = 0; i < differences.length; i++) {
                RangeDifference rd = differences[i];
                // Equal part
                for (i_left = cur_pos_left, i_right = cur_pos_right; i_left < rd.leftStart(); i_left++, i_right++) {
                    xList.get(cur_pos_left).setMatchWith(yList.get(cur_pos_right), true);
                    cur_pos_left++;
                    cur_pos_right++;
                }

                // Non-Equal part
                // move cursor accordingly, count edit
                boolean leftGreater = rd.leftLength() > rd.rightLength();
                int smaller_length, greater_length;
                if (leftGreater) {
                    smaller_length = rd.rightLength();
                    greater_length = rd.leftLength();
                } else {
                    smaller_length = rd.leftLength();
                    greater_length = rd.rightLength();
                }

                // Paired nodes in a differing run add their own computed distance, so a small
                // change deep inside a child costs less than a full removal plus an addition.
                for (int j = 0; j < smaller_length; j++) {
                    distance += dist(xList.get(cur_pos_left), yList.get(cur_pos_right));
                    xList.get(cur_pos_left).setMatchWith(yList.get(cur_pos_right), true);
                    cur_pos_left++;
                    cur_pos_right++;
                }
                // When both lengths are equal, leftGreater is false and this branch adds nothing,
                // but unmatched_ynodes is still created as an empty list.
                if (leftGreater) {
                    unmatched_xnodes = unmatched_xnodes == null ? new ArrayList() : unmatched_xnodes;
                    for (int j = smaller_length; j < greater_length; j++) {
                        unmatched_xnodes.add(xList.get(cur_pos_left));
                        cur_pos_left++;
                    }
                } else {
                    unmatched_ynodes = unmatched_ynodes == null ? new ArrayList() : unmatched_ynodes;
                    for (int j = smaller_length; j < greater_length; j++) {
                        unmatched_ynodes.add(yList.get(cur_pos_right));
                        cur_pos_right++;
                    }
                }
            }

            // Equal to the last edit script
            for (i = cur_pos_left; i < xList.size(); i++) {
                xList.get(cur_pos_left).setMatchWith(yList.get(cur_pos_right), true);
                cur_pos_left++;
                cur_pos_right++;
            }
            /*
             * Now we have the unmatched nodes in the two collections unmatched_xnodes and
             * unmatched_ynodes, which are to be passed to the "moved" algorithm
             */
            if (unmatched_xnodes != null || unmatched_ynodes != null) {
                // Edit-script algorithm takes place here.
                if (unmatched_xnodes != null && unmatched_ynodes != null) {
                    Iterator xitr1 = unmatched_xnodes.iterator();
                    while (xitr1.hasNext()) {
                        PropertyNode xnode = (PropertyNode) xitr1.next();

                        Iterator yitr1 = unmatched_ynodes.iterator();
                        while (yitr1.hasNext()) {
                            PropertyNode ynode = (PropertyNode) yitr1.next();
                            int xydist = dist(xnode, ynode);
                            if (xydist == 0) {
                                // equal node found at another position: treat it as moved
                                xnode.setMatchWith(ynode, true);
                                xnode.setSubscriptChanged(ynode, true);
                                // A move costs a fixed 2, and that cost is also cached on the
                                // pair; editScript sees the subscript-changed flag and records it
                                // as a deletion plus an addition.
                                xnode.setDistanceTo(ynode, 2);
                                distance += 2;
                                yitr1.remove();
                                xitr1.remove();
                                break;
                            }
                        }
                    }
                }
                // Any nodes still unmatched count as whole subtrees: the node plus all of its
                // children, so removing a structure with 4 children adds 5.
                if (unmatched_xnodes != null) {
                    Iterator itr = unmatched_xnodes.iterator();
                    while (itr.hasNext()) {
                        PropertyNode node = (PropertyNode) itr.next();
                        distance += countNodes(node);
                    }
                }
                if (unmatched_ynodes != null) {
                    Iterator itr = unmatched_ynodes.iterator();
                    while (itr.hasNext()) {
                        PropertyNode node = (PropertyNode) itr.next();
                        distance += countNodes(node);
                    }
                }
            }
            x.setDistanceTo(y, distance);
        }
        return distance;
    } // end compareOrderedChildren

    /*
     * Counts the node and its children; 0 for null.
     */
    private int countNodes(PropertyNode root) {
        // A null node counts 0; otherwise the count is the node itself plus getChildNodeCount.
        return root == null ? 0 : root.getChildNodeCount() + 1;
    }

    /*
     * Two nodes are equal if their distance is 0.
     */
    private boolean isEqual(PropertyNode x, PropertyNode y) {
        return dist(x, y) == 0;
    }

    /*
     * Returns the distance between two nodes, computing it if not cached.
     */
    private int dist(PropertyNode x, PropertyNode y) {
        // Integer.MIN_VALUE from getDistanceTo means no distance is cached yet; a cached value
        // short-circuits all of the work below.
        int distance = x.getDistanceTo(y);
        if (distance == Integer.MIN_VALUE) {
            // all the invalid conditions are followed by "else"
            if (x == y) { // A = b and B = b
                distance = 0;
            } else if (x == null || y == null) { // A = b or B = b
                // TODO: We really want to treat this specially, don't we?
                distance = 1;
            } else if (x.getNodeType() != y.getNodeType()) {
                distance = 1;
            } else if (x.getNodeType() == 0) {
                // compare two leafs
                distance = compareScalarNode(x, y);
            } else {

                distance = compareStructuredNode(x, y);
            } // end if node is full node
        }
        return distance;
    } // end distance

    /**
     * Walks the matched children of the two nodes and records the differences
     * (updates, moves, deletions and additions) on the nodes.
     *
     * @param px
     *            -the The base node
     * @param py
     *            -the PropertyNode being compared to the
     *            <code>xc</code>
     */
    public void editScript(PropertyNode px, PropertyNode py) {
        // if tree equal (distance = 0) then return because otherwise we waste
        int distance = px.getDistanceTo(py);
        if (distance == 0)
            return;
        ArrayList xc = px.getAllChildList();
        ArrayList yc = (ArrayList) py.getAllChildList().clone(); // clone since matched nodes are removed from it

        // loop all children of node xc
        outer:
        for (Iterator iter_xc = xc.iterator(); iter_xc.hasNext();) {
            PropertyNode xnode = (PropertyNode) iter_xc.next();
            // find its matching element in children of node yc
            for (Iterator iter_yc = yc.iterator(); iter_yc.hasNext();) {
                PropertyNode ynode = (PropertyNode) iter_yc.next();
                distance = xnode.getDistanceTo(ynode);
                // Pairing relies only on the isMatchWith flags set by the compare methods, so
                // compare must run before editScript or every child shows up as removed and added.
                if (xnode.isMatchWith(ynode)) { // match found
                    xnode.setMatchingNode(ynode);
                    ynode.setMatchingNode(xnode);
                    if (xnode.isLeaf() && ynode.isLeaf()) {
                        if (distance != 0) {
                            // A moved leaf is recorded as a removal on xnode plus an addition on
                            // the parent, both with an empty value.
                            if (xnode.isSubscriptChanged(ynode)) {
                                String xvalue = "";
                                xnode.addDifference(new Difference(3, xnode, xvalue));
                                px.addDifference(new Difference(2, ynode, xvalue));
                            } else {
                                String xvalue = xnode.getValue();
                                String yvalue = ynode.getValue();
                                if (xvalue == null ? yvalue != null : !xvalue.equals(yvalue)) {
                                    // Multi-line values get a text delta and not a simple value
                                    // change; values that differ only by CRLF against LF produce
                                    // no difference at all.
                                    boolean hasNewLine = xvalue != null && yvalue != null && (xvalue.indexOf('\n') > -1 || yvalue.indexOf('\n') > -1);
                                    if (hasNewLine) {
                                        // FIXME: When we get to these lower levels, distance is not 0 if the line separators
                                        // differ in the two.  We leave them in since we use them to terminate single textlines
                                        // in the cursoring we do.
                                        if (!matchValuesIgnoringCarriage(xvalue, yvalue)) {
                                            String delta = TextStreamMerger.doDiff(xvalue, yvalue);
                                            xnode.addDifference(new Difference(xnode, xvalue, ynode, yvalue, delta));
                                        }
                                    } else {
                                        xnode.addDifference(new Difference(0, xnode, xvalue, ynode, yvalue));
                                    }
                                } else {
                                    // This should not happen
                                    if (distance != Integer.MIN_VALUE && oLog.isDebugEnabled())
                                        oLog.error("  Leaf not matched: " + xnode.getReference() + " distance = " + distance);
                                }
                            }
                        }
                    } else {
                        boolean recurse = false;
                        // TODO We may have to generate the full edit script
                        // for the sub-trees here but at the moment we don't. If the XML
                        // element can be moved, changed or not changed then assume that its the same
                        // element and mark the change.
                        if (distance == Integer.MIN_VALUE) {
                            recurse = true;
                        } else {
                            if (xnode.isSubscriptChanged(ynode)) {
                                String xvalue = "";
                                xnode.addDifference(new Difference(3, xnode, xvalue));
                                px.addDifference(new Difference(2, ynode, xvalue));
                            } else {
                                if (distance != 0) {
                                    // the sub-trees differ: generate their edit script
                                    if (distance > 0) {
                                        recurse = true;
                                    }
                                }
                            }
                        }
                        if (recurse) {
                            editScript(xnode, ynode);
                        }
                    }
                    // Remove the matched node from the yc list.
                    iter_yc.remove();
                    continue outer;
                }
            }
            // no match found: the node was removed
            String xvalue = "";
            if (xnode.isLeaf()) {
                xvalue = xnode.getValue();
            }
            xnode.setMatchingNode(null);
            xnode.addDifference(new Difference(3, xnode, xvalue));
        }

        // remove from yc list and add to y node
        for (Iterator iter_yc = yc.iterator(); iter_yc.hasNext();) {
            PropertyNode ynode = (PropertyNode) iter_yc.next();
            ynode.setMatchingNode(null);
            if (ynode.isLeaf()) {
                String yvalue = ynode.getValue();
                px.addDifference(new Difference(2, ynode, yvalue));
            } else {
                px.addDifference(new Difference(2, ynode, ""));
            }
        }

    } // editScript()

    private boolean matchValuesIgnoringCarriage(String xvalue, String yvalue) {
        // Only CRLF is normalized; a lone CR still makes the values differ.
        return xvalue.replaceAll("\r\n", "\n").equals(yvalue.replaceAll("\r\n", "\n"));
    }

}
