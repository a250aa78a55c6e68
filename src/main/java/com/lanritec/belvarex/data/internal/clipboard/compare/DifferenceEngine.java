package com.lanritec.belvarex.data.internal.clipboard.compare;

import com.lanritec.eclipse.compare.TextStreamMerger;
import com.lanritec.eclipse.compare.bridge.Difference;
import com.lanritec.eclipse.compare.bridge.PropertyNode;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class to hold a set of utility functions used by the ComparePages class
 */
public class DifferenceEngine {
	static final private String VERSION = ModuleVersion.register("$Id: DifferenceEngine.java 24385 2012-04-02 22:33:49Z devuser2 $");

	/**
	 * Default constructor to ensure this is only constructed within the package
	 */
	DifferenceEngine() {

	}

	/**
	 * The convoluted controlled comparison of two PropertyNodes
	 * 
	 * @param control
	 *            the control value: the node in the target
	 * @param test
	 *            the test value: the node in the source
	 */
	void compareNode(PropertyNode control, PropertyNode test) {

		// Nodes that are null or of different node types are not compared at all and produce no
		// difference here.
		boolean comparable = compareNodeBasics(control, test);
		if (comparable) {
			// add difference in name and index, if any
			if (!PropertyNode.equalsOrNull(control.getName(), test.getName())) {
				control.addDifference(new Difference(5, control, control.getName(), test, test.getName()));
			}

			if (!PropertyNode.equalsOrNull(control.getRepeatingIndex(), test.getRepeatingIndex())) {
				control.addDifference(new Difference(6, control, control.getRepeatingIndex(), test, test.getRepeatingIndex()));
			}

			// Only nodes of type 0 carry a compared value of their own; every type still has its
			// scalar and structured children compared below.
			if (control.getNodeType() == 0) {
				compareScalarValue(control, test);
			}
			// compare all the scalar children by name, flagging the
			// unmatched ones as deletes or inserts

			compareScalarChildren(control, test);

			// compare all the others in an expensive un-ordered set compare

			compareNodeList(control, control.getStructuredChildren(), test.getStructuredChildren());
		}
	}
	
	private boolean compareNodeBasics(PropertyNode control, PropertyNode test) {
		if (control == null || test == null) {
			return false; 
		}
		if (control.getNodeType() != test.getNodeType()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Compare just the scalar value of two nodes 
	 * @param control the node in the control tree
	 * @param test the node in the test tree
	 */
	
	private void compareScalarValue(PropertyNode control, PropertyNode test) {
		String cValue = control.getValue();
		String tValue = test.getValue();
		// The reference check first covers two nulls; a null control with a non-null test is still
		// a difference, and cValue is tested for null before equals is called.
		if ((cValue != tValue) && (cValue == null || !cValue.equals(tValue))) {
			// Multi-line values get a text delta attached; if either side is null the plain value
			// difference is recorded instead.
			boolean hasNewLine = cValue != null && tValue != null && (cValue.indexOf('\n') > -1 || tValue.indexOf('\n') > -1);
			if (hasNewLine) {
				String delta = TextStreamMerger.doDiff(cValue, tValue);
				control.addDifference(new Difference(control, cValue, test, tValue, delta));
			} else {
				control.addDifference(new Difference(0, control, cValue, test, tValue));
			}
		}
	}

	/**
	 * Compare two possibly unordered lists of PropertyNode instances. This is
	 * essentially the set match problem but reduced dramatically by not
	 * comparing any nodes of mismatching type or name.
	 * 
	 * @param controlNode
	 *            the parent of the set of nodes, used to add newly found
	 *            difference to
	 * @param control
	 *            the ArrayList of numControl nodes in the control record
	 * @param test
	 *            the Arraylist of numTest nodes in the test record
	 */

	protected void compareNodeList(PropertyNode controlNode, ArrayList control, ArrayList test) {
		PropertyNode nextControl;
		PropertyNode nextTest = null;

		int startAt;
		
		int i, j;
		int numControl = control.size();
		int numTest = test.size();
		// With an empty test list lastTestNode is -1, which is why the matching loop below is
		// guarded by numTest > 0.
		int lastTestNode = numTest - 1;

		boolean[] cUsed = new boolean[numControl];
		boolean[] tUsed = new boolean[numTest];

		// Walk the control list comparing each node to each 
		// unused test node.

		if (numTest > 0) {
			for (i = 0; i < numControl; i++) {
				nextControl = (PropertyNode) control.get(i);
				int ctype = nextControl.getNodeType();
				// Start the search at the same index, as most updates will
				// have entries at the same index unchanged, and the greater
				// scarcity of deletes over adds will mean more often falling
				// to a match at a different entry here

				startAt = (i > lastTestNode) ? lastTestNode : i;

				j = startAt;

				boolean matchFound = false;
				while (matchFound == false) {
					nextTest = (PropertyNode) test.get(j);
					int ttype = nextTest.getNodeType();
					if (tUsed[j] == false && ctype == ttype && PropertyNode.equalsOrNull(nextControl.getName(), nextTest.getName())) {
						matchFound = true;
						cUsed[i] = true;
						tUsed[j] = true;
						break;
					}
					// The search wraps to the start of the test list and stops after one full
					// circle, so each test node is checked at most once per control node.
					if (++j > lastTestNode) {
						j = 0;
					}
					if (j == startAt)
						break;
				}

				if (matchFound) {
					nextTest = (PropertyNode) test.get(j);
					compareNode(nextControl, nextTest);
					// A match at a different index is recorded as a move, carrying both positions
					// as strings.
					if (i != j) {
						nextControl.addDifference(new Difference(4, nextControl, String.valueOf(i), nextTest, String.valueOf(j)));
					}
				} else {
					// Unmatched control nodes are flagged as removed and marked used so the sweep
					// below does not flag them twice.
					nextControl.addDifference(new Difference(3, nextControl, ""));
					cUsed[i] = true;
				}
			}
		}
		// catch any additions to the test nodes, and any control node left unlabelled
		for (j = 0; j < numControl; j++) {
			if (cUsed[j] == false) {
				nextControl = (PropertyNode) control.get(j);
				nextControl.addDifference(new Difference(3, nextControl, ""));
			}
		}
		for (j = 0; j < numTest; j++) {
			if (tUsed[j] == false) {
				nextTest = (PropertyNode) test.get(j);
				// Added test nodes are attached to the parent control node because they have no
				// control counterpart.
				controlNode.addDifference(new Difference(2, nextTest, ""));

			}
		}
	}

	/**
	 * Compare the structured children of two PropertyNodes, that is allow for a
	 * sequenced order to be relevant
	 * 
	 * @param control
	 *            the source node
	 * @param test
	 *            the comparison node
	 */
	private void compareOrderedChildren(PropertyNode control, PropertyNode test) {

		// The child lists are cloned so removing matched pairs leaves the nodes' own lists intact.
		ArrayList cList = (ArrayList) control.getStructuredChildren().clone();
		ArrayList tList = (ArrayList) test.getStructuredChildren().clone();

		Iterator citr = cList.iterator();
		while (citr.hasNext()) {
			PropertyNode cnode = (PropertyNode) citr.next();
			String cName = cnode.getName();
			Iterator titr = tList.iterator();
			while (titr.hasNext()) {
				PropertyNode tnode = (PropertyNode) titr.next();
				String tName = tnode.getName();
				boolean comparable = compareNodeBasics(cnode, tnode);
				if (comparable && cName.equals(tName)) {
					// Equivalent pairs break without removal, so they stay in both lists and are
					// later reported as removed and added.
					if (cnode.equivalent(tnode)) {
						break;
					}
					cnode.addDifference(new Difference(0, cnode, "", tnode, ""));
					// no longer interested in these PropertyNodes
					titr.remove();
					citr.remove();
					break;
				}
			}
		}

		// iterate over unpaired elements

		citr = cList.iterator();
		while (citr.hasNext()) {
			PropertyNode cnode = (PropertyNode) citr.next();
			cnode.addDifference(new Difference(3, cnode, ""));
		}

		citr = tList.iterator();
		while (citr.hasNext()) {
			PropertyNode tnode = (PropertyNode) citr.next();
			control.addDifference(new Difference(2, tnode, ""));
		}
	}

	/**
	 * Compare the scalar children of two PropertyNodes, matching them by name
	 * 
	 * @param control
	 *            the source node
	 * @param test
	 *            the comparison node
	 */
	private void compareScalarChildren(PropertyNode control, PropertyNode test) {

		ArrayList cList = (ArrayList) control.getScalarChildren().clone();
		ArrayList tList = (ArrayList) test.getScalarChildren().clone();

		Iterator citr = cList.iterator();
		while (citr.hasNext()) {
			PropertyNode cnode = (PropertyNode) citr.next();
			String cName = cnode.getName();	
			Iterator titr = tList.iterator();
			while (titr.hasNext()) {
				PropertyNode tnode = (PropertyNode) titr.next();
				String tName = tnode.getName();
				// Scalar children pair by the first equal name only; cName must be non-null or
				// equals throws.
				if (cName.equals(tName)) {
					compareScalarValue(cnode, tnode);					
					titr.remove(); // no longer interested in these PropertyNode
					citr.remove(); // no longer interested in these PropertyNode
					break;
				}
			}
		}

		// iterate over unpaired elements

		citr = cList.iterator();
		while (citr.hasNext()) {
			PropertyNode cnode = (PropertyNode) citr.next();
			// Unpaired children keep their value in the difference so the removed or added content
			// is reported.
			cnode.addDifference(new Difference(3, cnode, cnode.getValue()));
		}

		citr = tList.iterator();
		while (citr.hasNext()) {
			PropertyNode tnode = (PropertyNode) citr.next();
			control.addDifference(new Difference(2, tnode, tnode.getValue()));
		}
	}
}
