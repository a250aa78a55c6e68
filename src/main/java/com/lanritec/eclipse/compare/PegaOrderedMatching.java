package com.lanritec.eclipse.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.eclipse.compare.bridge.PropertyNode;

import java.util.ArrayList;
import java.util.Iterator;

public class PegaOrderedMatching extends PegaAbstractMatching {
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

	public static final String VERSION = ModuleVersion
			.register("$Id: PegaOrderedMatching.java,v 1.6 2007/02/28 16:40:01 devuser Exp $");

	protected int orderedMath(PropertyNode x, PropertyNode y) {
		int xtype = x.getNodeType();

		int distance = 0;

		ArrayList xc_ordered = null;
		ArrayList yc_ordered = null;

		ArrayList xc_unordered = null;
		ArrayList yc_unordered = null;

		if (x.isOrdered()) {
			/*
			 * x is ordered
			 */
			if (xtype == 4) {
				xc_ordered = x.getStructuredChildren();
				yc_ordered = y.getStructuredChildren();
			} else {
				/*
				 * Scalar children
				 */
				xc_ordered = x.getScalarChildren();
				yc_ordered = y.getScalarChildren();
			}
		} else if (x.isKeyed()) {
			/*
			 * Unordered but Keyed
			 */
			if (xtype == 5) {
				/*
				 * Structured children
				 */
				xc_unordered = x.getStructuredChildren();
				yc_unordered = y.getStructuredChildren();
			} else {
				xc_unordered = x.getScalarChildren();
				yc_unordered = y.getScalarChildren();
			}

			// When one side is empty every child on the other side costs one, e.g. 0 against 3
			// children adds 3.
			if (xc_unordered.size() > 0 || yc_unordered.size() > 0) {
				/*
				 * Deal with one list being empty
				 */
				if (xc_unordered.size() == 0) {
					distance += yc_unordered.size();
				} else if (yc_unordered.size() == 0) {
					distance += xc_unordered.size();
				} else {
					// Keyed children are paired by repeating index, not by name.
					distance += this.handleIndexedCompare(xc_unordered,
							yc_unordered);
				}
			}
		} else {
			/*
			 * Unordered and Unkeyed
			 */
			xc_unordered = x.getScalarChildren();
			yc_unordered = y.getScalarChildren();

			if (xc_unordered.size() > 0 || yc_unordered.size() > 0) {
				/*
				 * Deal with one list being empty
				 */
				if (xc_unordered.size() == 0) {
					distance += yc_unordered.size();
				} else if (yc_unordered.size() == 0) {
					distance += xc_unordered.size();
				} else {
					distance += this.handleUnorderedScalarCompare(
							xc_unordered, yc_unordered);
				}
			}

			// Unkeyed nodes compare both scalar and structured children, adding the two distances
			// together.
			xc_unordered = x.getStructuredChildren();
			yc_unordered = y.getStructuredChildren();

			if (xc_unordered.size() > 0 || yc_unordered.size() > 0) {
				/*
				 * Deal with one list being empty
				 */
				if (xc_unordered.size() == 0) {
					distance += yc_unordered.size();
				} else if (yc_unordered.size() == 0) {
					distance += xc_unordered.size();
				} else {
					distance += this.handleKeyedCompare(xc_unordered,
							yc_unordered);
				}
			}
		}

		if (xc_ordered != null && yc_ordered != null ) {
			if ( xc_ordered.size() > 0 && yc_ordered.size() > 0) {
				// The differencer only runs when both ordered lists are non-empty; when one side
				// is empty every child on the other side costs one, as in the unordered branches.
				distance += handleRangeDifferencer(xc_ordered, yc_ordered,
						distance);
			} else {
				distance += xc_ordered.size() + yc_ordered.size();
			}
		}

		// Caches the result so fDT holds a value other than the -1 set in match for every pair
		// already computed.
		fDT[this.indexOfLN(x)][this.indexOfRN(y)] = distance;

		return distance;
	}

	public void match(PropertyNode LeftTree, int leftTreeSize,
			PropertyNode RightTree, int rightTreeSize) {
		/*
		 * init fDT( a two dimension array)
		 */
		fDT = new int[leftTreeSize][rightTreeSize];
		// Fills every cell with -1 so that a pair not yet computed can be told apart from a real
		// distance of 0.
		for (int i = 0; i < fDT.length; i++) {
			fDT[i] = new int[rightTreeSize];
			for (int j = 0; j < fDT[0].length; j++)
				fDT[i][j] = -1;
		}

		// Allocated empty before dist runs, so any Match recorded during the walk has a table to
		// go into.
		fMatchings = new PegaAbstractMatching.Match[leftTreeSize][rightTreeSize];

		dist(LeftTree, RightTree);
	}

	/**
	 * Greedy pairing by name: an unmatched x costs 1, a name match with a different value costs 1,
	 * and each leftover y costs 1. Example: x {a=1, b=2}, y {a=1, b=3, c=4} gives 0 + 1 + 1 = 2.
	 */
	public int handleUnorderedScalarCompare(ArrayList xc_nodes,
			ArrayList yc_nodes) {
		/*
		 * Need to compare unordered scalar lists
		 * 
		 * Find matchings by name, then find distance between matchings
		 */

		/*
		 * Make a protective copy of the 'y' list.
		 */
		yc_nodes = (ArrayList) yc_nodes.clone();

		int distance = 0;

		/*
		 * Iterate over the list of 'x' nodes and find matching nodes in the 'y'
		 * list.
		 */
		Iterator iter_xc = xc_nodes.iterator();
		l1: while (iter_xc.hasNext()) {
			PropertyNode x_node = (PropertyNode) iter_xc.next();
			String x_node_name = x_node.getName();
			String x_node_value = x_node.getValue();

			/*
			 * Search for a node with the same name in the list of 'y' children
			 */
			Iterator iter_yc = yc_nodes.iterator();
			while (iter_yc.hasNext()) {
				PropertyNode y_node = (PropertyNode) iter_yc.next();
				// When names repeat, the first remaining y with that name is taken, so the result
				// depends on list order.
				if (y_node.getName().equals(x_node_name)) {
					/*
					 * Found a match
					 */

					/*
					 * If the values don't match, there is no need to do a
					 * distance calculation since these are scalars count the
					 * distance as one penalty and continue on.
					 */
					if (y_node.getValue().equals(x_node_value) == false) {
						distance++;
					}

					/*
					 * Record the match. This will be used to build the merge
					 * nodes later.
					 */
					new Match(x_node, y_node);

					/*
					 * We are done with this node. This is a greedy algorithm
					 * and makes some tradeoffs to keep runtime costs
					 * reasonable.
					 */
					iter_yc.remove();
					continue l1;
				}
			}
			/*
			 * Did not find any matching node in yc_nodes. Add the distance
			 */
			distance++;
		}

		/*
		 * The remaining nodes in the 'y' copy. Are simply all inserts
		 */
		distance += yc_nodes.size();

		return distance;
	}

	/**
	 * Like the scalar version, but a name match adds the recursive dist of the pair instead of a
	 * flat 0 or 1.
	 */
	public int handleKeyedCompare(ArrayList xc_nodes, ArrayList yc_nodes) {
		/*
		 * Make a protective copy of the 'y' list.
		 */
		yc_nodes = (ArrayList) yc_nodes.clone();

		int distance = 0;

		/*
		 * Iterate over the list of 'x' nodes and find matching nodes in the 'y'
		 * list.
		 */
		Iterator iter_xc = xc_nodes.iterator();
		l1: while (iter_xc.hasNext()) {
			PropertyNode x_node = (PropertyNode) iter_xc.next();
			String x_node_name = x_node.getName();

			/*
			 * Search for a node with the same name in the list of 'y' children
			 */
			Iterator iter_yc = yc_nodes.iterator();
			while (iter_yc.hasNext()) {
				PropertyNode y_node = (PropertyNode) iter_yc.next();
				if (y_node.getName().equals(x_node_name)) {
					/*
					 * Found a match
					 */
					distance += dist(x_node, y_node);

					/*
					 * Record the match. This will be used to build the merge
					 * nodes later.
					 */
					new Match(x_node, y_node);

					/*
					 * We are done with this node. This is a greedy algorithm
					 * and makes some tradeoffs to keep runtime costs
					 * reasonable.
					 */
					iter_yc.remove();
					continue l1;
				}
			}

			/*
			 * Did not find any matching node in yc_nodes. Add the distance.
			 */
			distance++;
		}

		/*
		 * The remaining nodes in the 'y' copy. Are simply all inserts
		 */
		distance += yc_nodes.size();

		return distance;
	}

	/**
	 * Pairs nodes by repeating index instead of name; the cost rules are otherwise the same as in
	 * handleKeyedCompare.
	 */
	public int handleIndexedCompare(ArrayList xc_nodes, ArrayList yc_nodes) {
		/*
		 * Make a protective copy of the 'y' list.
		 */
		yc_nodes = (ArrayList) yc_nodes.clone();

		int distance = 0;

		/*
		 * Iterate over the list of 'x' nodes and find matching nodes in the 'y'
		 * list.
		 */
		Iterator iter_xc = xc_nodes.iterator();
		l1: while (iter_xc.hasNext()) {
			PropertyNode x_node = (PropertyNode) iter_xc.next();
			String x_node_name = x_node.getRepeatingIndex();

			/*
			 * Search for a node with the same repeating index in the list of
			 * 'y' children
			 */
			Iterator iter_yc = yc_nodes.iterator();
			while (iter_yc.hasNext()) {
				PropertyNode y_node = (PropertyNode) iter_yc.next();
				if (y_node.getRepeatingIndex().equals(x_node_name)) {
					/*
					 * Found a match
					 */
					distance += dist(x_node, y_node);

					/*
					 * Record the match. This will be used to build the merge
					 * nodes later.
					 */
					new Match(x_node, y_node);

					/*
					 * We are done with this node. This is a greedy algorithm
					 * and makes some tradeoffs to keep runtime costs
					 * reasonable.
					 */
					iter_yc.remove();
					continue l1;
				}
			}

			/*
			 * Did not find any matching node in yc_nodes. Add the distance
			 */
			distance++;
		}

		/*
		 * The remaining nodes in the 'y' copy. Are simply all inserts
		 */
		distance += yc_nodes.size();

		return distance;
	}

	protected int handleXandYnotLeaves(PropertyNode x, PropertyNode y) {
		return orderedMath(x, y);
	}
}
