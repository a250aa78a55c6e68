package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This class holds the set of metadata associated with AST node which is an
 * operator. This class is used to capture the attributes of an AST node which
 * is part of the AST tree. An operator can be unary (such as post/pre
 * decrement), binary (such as a plus) or ternary (tenary).<br>
 * This class is also responsible for operator type resoution.
 * <p>
 * 
 * @see PRNodeInfo
 */

public class PROperatorNodeInfo extends PRNodeInfo {

    public final static String COPYRIGHT                  = "Copyright (c) 2003  Example Corp.";
    public final static String VERSION                    = ModuleVersion.register(
                                                                  "$Id: PROperatorNodeInfo.java,v 1.19 2006/04/26 21:10:39 devuser Exp $");
    /**
     * mOperatorText contains a value that represents the kind of operation
     * (such as plus).
     */
    private String             mOperatorText;

    /**
     * Initialize this object. Super class knows how to initialize.
     */
    public void initialize() {
        // The superclass resets its state first, then this class clears its own field. Pooled
        // instances depend on this reset.
        super.initialize();
        mOperatorText = null;
    }

    /**
     * Default Constructor. This is private so that clients use getInstance
     */
    private PROperatorNodeInfo() {
    }

    /**
     * This method returns a new instance of this class for the unary and binary
     * operator. For unary operators the second operand is going to be null
     * 
     * @param aFirstOperand
     *            An PRNodeInfo OBJECT
     * @param aSecondOperand
     *            An PRNodeInfo OBJECT
     * @param aOperationText
     *            a STRING
     * @param aOperatorText
     *            a STRING
     * 
     * @param aContext
     *            TranslatorContext
     * 
     * @return return a new instance of PROperatorNodeInfo
     * 
     */
    public static PROperatorNodeInfo getInstance(
                                                 PRNodeInfo aFirstOperand,
                                                 PRNodeInfo aSecondOperand,
                                                 String aOperationText,
                                                 String aOperatorText,
                                                 TranslatorContext  aContext) {
        
        // The factory may return a pooled instance or null. Only a newly constructed one needs
        // initialize(), which resets mOperatorText to null.
        PROperatorNodeInfo ni = AntlrFactory.getPROperatorNodeInfo();
        if (ni == null) {
            // cache miss
            ni = new PROperatorNodeInfo();
            ni.initialize();
        }
        // completely initialized by cache
        
        ni.setText(aOperationText);
        // The operator text has to be set before checkOperation, because that call receives both
        // the node and this text.
        ni.mOperatorText = aOperatorText;

        // Check to see if the types are ok for this operation
        // If not enter the error in context and allow further check to continue

        String errorMessages = TypeOperations.checkOperation(ni, aFirstOperand,
                aSecondOperand, ni.mOperatorText);

        // A non-null result means a type error. The error is recorded and the node gets the
        // UNKNOWN Pega type, but the node is still returned so that later checks can go on.
        if (errorMessages != null) {
            // The error message and the operation text are joined by a tab.
            aContext.addError(errorMessages + "\t" + aOperationText);        
            ni.setPegaType( TypeCodesPega.UNKNOWN);
        }
        return ni;
    }

    /**
     * This method returns a new instance of this class for an operator used in
     * the tenary (a?b:c) statements.
     * 
     * @param aFirstOperand
     *            An PRNodeInfo OBJECT
     * @param aSecondOperand
     *            An PRNodeInfo OBJECT
     * @param aThirdOperand
     *            An PRNodeInfo OBJECT
     * @param aOperationText
     *            a STRING
     * 
     * @param aContext
     *            TranslatorContext
     * 
     * @return return a new instance of PROperatorNodeInfo
     * 
     */
    public static PROperatorNodeInfo getInstance(
                                                PRNodeInfo aFirstOperand,
                                                PRNodeInfo aSecondOperand,
                                                PRNodeInfo aThirdOperand,
                                                String aOperationText,
                                                TranslatorContext aContext) {

        // A pooled instance is used as it comes back, with no initialize() call. Every field this
        // method relies on is set below.
        PROperatorNodeInfo ni = AntlrFactory.getPROperatorNodeInfo();
        if (ni == null) {
            // cache miss
            ni = new PROperatorNodeInfo();
        }
        // cache does not have to be completely initialized

        ni.setText(aOperationText);
        // The ternary node always carries the fixed operator text "?:", whatever text is passed
        // in.
        ni.mOperatorText = "?:"; //$NON-NLS-1$

        // All three operands are marked as value form before their types are read, since a ternary
        // yields and tests values.
        aFirstOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
        aSecondOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
        aThirdOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);

        TypeCodesPega secondOperandPegaType = aSecondOperand.getPegaType();
        // Both operand types are read before any promotion, so the ternary node starts with the
        // second operand's types and the third only counts for the match check below.
        TypeCodesPega thirdOperandPegaType = aThirdOperand.getPegaType();

        TypeCodesJava secondOperandJavaType = aSecondOperand.getJavaType();
        TypeCodesJava thirdOperandJavaType = aThirdOperand.getJavaType();

        aSecondOperand.setPromotedJavaType(secondOperandJavaType);
        aSecondOperand.setPromotedPegaType(secondOperandPegaType);
        aThirdOperand.setPromotedJavaType(thirdOperandJavaType);
        aThirdOperand.setPromotedPegaType(thirdOperandPegaType);
        ni.setJavaType(secondOperandJavaType);
        ni.setPegaType(secondOperandPegaType);

        // promote both operands to the wider numeric type if they differ
        int op2rank = AntlrHelper.oNumericPromotions.indexOf(secondOperandJavaType);
        int op3rank = AntlrHelper.oNumericPromotions.indexOf(thirdOperandJavaType);
        if (op2rank != op3rank) {
            if ((op2rank >= 0) && (op3rank >= 0)) {
                // The higher index is the wider type. For example, ranks 1 and 3 both become the
                // type stored at index 3, on both operands and on the node.
                int promoteTo = Math.max(op2rank, op3rank);
                TypeCodesJava promotedType = (TypeCodesJava)AntlrHelper.oNumericPromotions.get(promoteTo);
                secondOperandJavaType = promotedType;
                thirdOperandJavaType = promotedType;
                aSecondOperand.setJavaType(promotedType);
                aSecondOperand.setPromotedJavaType(promotedType);
                aThirdOperand.setJavaType(promotedType);
                aThirdOperand.setPromotedJavaType(promotedType);
                ni.setJavaType(promotedType);
            }
        }
        // This compares the locals, which were updated by any promotion above. After widening,
        // differing numeric types match, but a numeric and a non-numeric operand still differ.
        if (secondOperandJavaType != thirdOperandJavaType) {
            aContext.addError("PegaEL-InvalidExpression\tError: The second and the third operands for the \"?:\" operator should be of same type");    //$NON-NLS-1$
            // Both the Java and Pega types become UNKNOWN, unlike the unary/binary path, which
            // only resets the Pega type.
            ni.setTypesFromPegaType(TypeCodesPega.UNKNOWN);
        }
        // The condition operand is forced to TRUEFALSE for both the plain and the promoted types,
        // whatever type it had before.
        aFirstOperand.setTypesFromPegaType(TypeCodesPega.TRUEFALSE);
        aFirstOperand.setPromotedTypesFromPegaType(TypeCodesPega.TRUEFALSE);
        return ni;
    }

    /**
     * This method converts the attributes of this class in a String
     * 
     * @return String
     */
    public String toString() {
        // The two labelled parts are joined with no space between the Java type and "Return Type -
        // Pega:".
        return " Return Type - Java: " + getJavaType() //$NON-NLS-1$
                + "Return Type - Pega: " //$NON-NLS-1$
                + getPegaType(); 
    }
}
