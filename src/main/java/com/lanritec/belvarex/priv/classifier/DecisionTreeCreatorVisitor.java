package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Stack;

/**
 * Fills a decision tree page from a classification tree.
 */
class DecisionTreeCreatorVisitor implements ClassifierNodeVisitor {

    /** The version string */
    @SuppressWarnings("unused")
    public static final String VERSION = ModuleVersion.register("$Id: DecisionTreeCreatorVisitor.java 0 2019-10-10 14:59:41Z - $");

    /** The copyright string */
    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /** The destination decision tree */
    private final ClipboardPage tree;

    /** A stack for pushing and popping the in-prog nodes */
    private final Stack logicStack = new Stack();

    /**
     * Constructor
     *
     * @param aDecisionTree decision tree where to add the conversion result.
     *
     */
    DecisionTreeCreatorVisitor(ClipboardPage aDecisionTree) {
        tree = aDecisionTree;
        // The tree page is the bottom of the stack, so a stack size of 1 means no condition row is
        // open.
        logicStack.push(aDecisionTree);
        // Existing logic rows are cleared before new ones are appended.
        tree.getProperty("pyLogic").clearValue();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ClassifierNodeVisitor interface
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(ClassifierInternalNode aClassifierInternalNode) {

        ClipboardPage oParent = (ClipboardPage) logicStack.peek();

        // Add a new logic row
        ClipboardPage oCurLogic = oParent.getProperty("pyLogic").getPageValue(-1);

        Relation oRelation = aClassifierInternalNode.getRelation();
        // The same readable text is stored as both the display string and the evaluated
        // expression.
        oCurLogic.getProperty("pyExpressionString").setValue(oRelation.toReadableExpression());
        oCurLogic.getProperty("pyExpression").setValue(oRelation.toReadableExpression());
        oCurLogic.getProperty("pyExpressionPurpose").setValue("1FreeFormExpressionBoolean");

        // A nested node turns its parent row into a CONTINUE so evaluation descends into the rows
        // below it.
        if (logicStack.size() > 1) {
            // the parent continues into its nested rows
            oParent.getProperty("pyAction").setValue("CONTINUE");
        }
        
        logicStack.push(oCurLogic);

        // Iterate over each of the children
        for (Iterator oIt = aClassifierInternalNode.iterator(); oIt.hasNext(); ) {
            ((ClassifierNode) oIt.next()).accept(this);
        }

        // Popping restores the parent row for the siblings visited next.
        logicStack.pop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(ClassifierLeafNode aLeaf) {
        ClipboardPage oCurLogic = (ClipboardPage) logicStack.peek();

        // A leaf directly under the root has no condition row, so an always-true row is created to
        // hold its result.
        if (logicStack.size() == 1) {
            //
            // A result always needs a condition. When the root node is a leaf node
            // (ie, when all the instances are of the same class), we add an
            // always-true condition row.
            //

            oCurLogic = oCurLogic.getProperty("pyLogic").getPageValue(-1);
            oCurLogic.getProperty("pyExpression").setValue(
                "@(Pega-RULES:ExpressionEvaluators).compareTwoValues(true, \"=\", true)");
            oCurLogic.getProperty("pyExpressionString").setValue("true = true");
        }

        oCurLogic.getProperty("pyResult").setValue(
            StringUtils.concat(0, "\"", StringUtils.escapeForExpression(aLeaf.getClassification()), "\""));
        // The leaf sets its result on the current row, which becomes a RETURN that ends the
        // evaluation.
        oCurLogic.getProperty("pyAction").setValue("RETURN");
    }
}
