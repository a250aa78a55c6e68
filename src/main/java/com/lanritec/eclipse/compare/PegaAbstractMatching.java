/*
 * Compares two property trees in two phases that share the fDT and fMatchings tables. A subclass's
 * match() fills distances through dist, handleXandYnotLeaves and handleRangeDifferencer, and
 * leaves Match objects for the pairs it accepts. editScript() then reads only fMatchings to attach
 * name, index, value, move, delete and insert differences to the left tree. So editScript must
 * follow match() on the same trees, and nodes are found in both tables only by getNodeIndex.
 */
package com.lanritec.eclipse.compare;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.eclipse.compare.bridge.Difference;
import com.lanritec.eclipse.compare.bridge.PropertyNode;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

import java.util.ArrayList;

/**
 * Base of the tree matchings: match() fills a distance table between the nodes of a left and a
 * right tree (indexed by the nodes' index in their tree) and records the node pairs it matched;
 * editScript() then walks the matched pairs from the roots and records the differences on the
 * left tree's nodes, as the other compare engine does.
 */
public abstract class PegaAbstractMatching {
	private static final LogHelper oLog = new LogHelper(PegaAbstractMatching.class);

	/** Distance between left node i and right node j; -1 while not computed. */
	protected int[][] fDT;

	/** Matched pairs, at [left index][right index]. */
	protected Match[][] fMatchings;

	protected boolean fDebug;

	public void setDebug(boolean aDebug) {
		fDebug = aDebug;
	}

	public abstract void match(PropertyNode LeftTree, int leftTreeSize,
			PropertyNode RightTree, int rightTreeSize);

	/** Distance of two nodes of which neither is a leaf. */
	protected abstract int handleXandYnotLeaves(PropertyNode x, PropertyNode y);

	protected int indexOfLN(PropertyNode x) {
		return x.getNodeIndex();
	}

	protected int indexOfRN(PropertyNode y) {
		return y.getNodeIndex();
	}

	/**
	 * Distance of two nodes: two leaves cost 0 if name and value agree, else 1; a leaf against a
	 * node with children costs 1 for the leaf and 1 per child; otherwise the subclass decides.
	 */
	protected int dist(PropertyNode x, PropertyNode y) {
		// fDT must exist and be preset to -1 before the first call: a 0 left there would read as a
		// known distance of 0, and the result is cached there for every later call on the pair.
		int distance = fDT[indexOfLN(x)][indexOfRN(y)];
		if (distance != -1) {
			return distance;
		}
		if (x.isLeaf() && y.isLeaf()) {
			// Two leaves that differ in any of type, name or value cost 1, however much they
			// differ.
			distance = (x.getNodeType() == y.getNodeType()
					&& PropertyNode.equalsOrNull(x.getName(), y.getName())
					&& PropertyNode.equalsOrNull(x.getValue(), y.getValue())) ? 0 : 1;
		} else if (x.isLeaf()) {
			// A leaf against a node with 3 children costs 1 + 3 = 4.
			distance = 1 + y.getChildNodeCount();
		} else if (y.isLeaf()) {
			distance = 1 + x.getChildNodeCount();
		} else {
			distance = handleXandYnotLeaves(x, y);
		}
		fDT[indexOfLN(x)][indexOfRN(y)] = distance;
		if (fDebug) {
			oLog.debug("dist(" + x + ", " + y + ") = " + distance);
		}
		return distance;
	}

	/**
	 * Ordered children: runs of children at distance 0 are matched in order, the children of a
	 * changed run are matched pairwise and add their distance, and each child one side has beyond
	 * the other in a changed run adds 1. Returns the given distance plus what these add.
	 */
	protected int handleRangeDifferencer(ArrayList xc_elements, ArrayList yc_elements, int distance) {
		// The comparators call dist for each pair they test, so finding the differences also fills
		// fDT.
		RangeDifference[] differences = RangeDifferencer.findDifferences(
				new NodeComparator(xc_elements), new NodeComparator(yc_elements));

		int cur_pos_left = 0;
		int cur_pos_right = 0;
		for (int i = 0; i < differences.length; i++) {
			RangeDifference rd = differences[i];
			// Between differences the two lists have equal runs of the same length, so both
			// positions advance together and each pair is matched at no cost; the Match survives
			// only through the entry its constructor writes.
			for (; cur_pos_left < rd.leftStart(); cur_pos_left++, cur_pos_right++) {
				new Match((PropertyNode) xc_elements.get(cur_pos_left), (PropertyNode) yc_elements.get(cur_pos_right));
			}
			int smaller_length = Math.min(rd.leftLength(), rd.rightLength());
			for (int j = 0; j < smaller_length; j++) {
				PropertyNode x = (PropertyNode) xc_elements.get(rd.leftStart() + j);
				PropertyNode y = (PropertyNode) yc_elements.get(rd.rightStart() + j);
				distance += dist(x, y);
				new Match(x, y);
			}
			// With left [a, b] and right [a, c, d] there is one difference at 1, with lengths 1
			// and 2. a is matched freely, b and c are paired and add dist(b, c), and d adds 2 - 1
			// = 1.
			distance += Math.max(rd.leftLength(), rd.rightLength()) - smaller_length;
			cur_pos_left = rd.leftEnd();
			cur_pos_right = rd.rightEnd();
		}
		// Matches the equal run after the last difference; with no differences this matches every
		// child in order and adds nothing.
		for (; cur_pos_left < xc_elements.size() && cur_pos_right < yc_elements.size(); cur_pos_left++, cur_pos_right++) {
			new Match((PropertyNode) xc_elements.get(cur_pos_left), (PropertyNode) yc_elements.get(cur_pos_right));
		}
		return distance;
	}

	/**
	 * Records on the left tree what differs from the right tree, starting from the two roots
	 * (which are taken as a match).
	 */
	public void editScript(PropertyNode LeftTree, PropertyNode RightTree) {
		editNode(LeftTree, RightTree);
	}

	/**
	 * Scalar and structured children are matched in separate passes, so a scalar child never pairs
	 * with a structured one, and move positions count within each group.
	 */
	private void editNode(PropertyNode x, PropertyNode y) {
		x.setMatchingNode(y);
		if (!PropertyNode.equalsOrNull(x.getName(), y.getName())) {
			x.addDifference(new Difference(Difference.DIFF_NAME, x, x.getName(), y, y.getName()));
		}
		if (!PropertyNode.equalsOrNull(x.getRepeatingIndex(), y.getRepeatingIndex())) {
			x.addDifference(new Difference(Difference.DIFF_INDEX, x, x.getRepeatingIndex(), y, y.getRepeatingIndex()));
		}
		if (x.getNodeType() == PropertyNode.SCALAR_VALUE) {
			String xValue = x.getValue();
			String yValue = y.getValue();
			if (!PropertyNode.equalsOrNull(xValue, yValue)) {
				// A multi-line value on either side gets a line diff from TextStreamMerger; both
				// values must be non-null because doDiff splits both texts.
				if (xValue != null && yValue != null && (xValue.indexOf('\n') > -1 || yValue.indexOf('\n') > -1)) {
					x.addDifference(new Difference(x, xValue, y, yValue, TextStreamMerger.doDiff(xValue, yValue)));
				} else {
					x.addDifference(new Difference(Difference.DIFF_VALUE, x, xValue, y, yValue));
				}
			}
		}
		editChildren(x, x.getScalarChildren(), y.getScalarChildren(), true);
		editChildren(x, x.getStructuredChildren(), y.getStructuredChildren(), false);
	}

	private void editChildren(PropertyNode x, ArrayList xc, ArrayList yc, boolean scalars) {
		// yUsed stops one right child from being claimed by two left children.
		boolean[] yUsed = new boolean[yc.size()];
		for (int i = 0; i < xc.size(); i++) {
			PropertyNode xnode = (PropertyNode) xc.get(i);
			int j = matchIn(xnode, yc, yUsed);
			if (j < 0) {
				// A left child with no recorded partner is reported as deleted, carrying its value
				// for scalars and an empty string for structured nodes.
				xnode.addDifference(new Difference(Difference.DIFF_DELETE, xnode, scalars ? xnode.getValue() : ""));
				continue;
			}
			yUsed[j] = true;
			PropertyNode ynode = (PropertyNode) yc.get(j);
			editNode(xnode, ynode);
			// Only ordered parents report moves. Left [p, q] against right [q, p] gives p a
			// DIFF_MOVED with "0" and "1", and q one with "1" and "0".
			if (x.isOrdered() && i != j) {
				xnode.addDifference(new Difference(Difference.DIFF_MOVED, xnode, String.valueOf(i), ynode, String.valueOf(j)));
			}
		}
		for (int j = 0; j < yc.size(); j++) {
			if (!yUsed[j]) {
				PropertyNode ynode = (PropertyNode) yc.get(j);
				// Unclaimed right children are recorded as inserts on the left parent x, as the
				// left tree carries all differences.
				x.addDifference(new Difference(Difference.DIFF_INSERT, ynode, scalars ? ynode.getValue() : ""));
			}
		}
	}

	private int matchIn(PropertyNode xnode, ArrayList yc, boolean[] yUsed) {
		// Returns the first unused position in yc whose node has a Match with xnode, or -1; the
		// scan order decides the partner when several were matched.
		Match[] row = fMatchings[indexOfLN(xnode)];
		for (int j = 0; j < yc.size(); j++) {
			if (!yUsed[j] && row[indexOfRN((PropertyNode) yc.get(j))] != null) {
				return j;
			}
		}
		return -1;
	}

	/** A matched pair of a left and a right node; it records itself in fMatchings. */
	protected class Match {
		public PropertyNode fx;
		public PropertyNode fy;

		public Match(PropertyNode x, PropertyNode y) {
			fx = x;
			fy = y;
			fMatchings[indexOfLN(x)][indexOfRN(y)] = this;
		}
	}

	/** Children compare equal when their distance is 0. */
	private class NodeComparator implements IRangeComparator {
		private final ArrayList fNodes;

		NodeComparator(ArrayList nodes) {
			fNodes = nodes;
		}

		public int getRangeCount() {
			return fNodes.size();
		}

		public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
			// Equal means distance 0, so the differencer's equal runs are exactly the children
			// that match at no cost.
			return dist((PropertyNode) fNodes.get(thisIndex),
					(PropertyNode) ((NodeComparator) other).fNodes.get(otherIndex)) == 0;
		}

		public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
			return false;
		}
	}
}
