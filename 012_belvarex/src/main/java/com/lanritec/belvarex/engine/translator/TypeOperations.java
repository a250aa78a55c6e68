/*
 * Decides whether a binary operator may be applied to two typed operand nodes, and what result
 * type and promoted operand types it gives. The static block fills a lookup table held on the
 * TypeCodesPega values with Permitted entries. Each entry is keyed by the two operand types and an
 * operation group. checkOperation maps the operator text to a group and looks up the entry from
 * the first operand's type. The entry's processing code then picks how the types are promoted. On
 * success the types and value form are written back onto the result and operand nodes; otherwise a
 * message is returned instead of null.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Type checking and promotion rules for binary operations on expression operands.
 */
public class TypeOperations
{
    //
    // Versioning
    //
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Pegasystems Inc.";
    /**
     * Holds whatever ModuleVersion.register returns for the identifier string, and the call runs
     * once when the class is initialized.
     */
    public static final String VERSION =
            ModuleVersion.register("$Id: TypeOperations.java,v 1.11 2006/04/26 21:10:40 jdoe Exp $");

    // cached class reference used for the LogHelper
    static Class typeOperationsClass;

    // static LogHelper
    private static final LogHelper oLog =
            new LogHelper(typeOperationsClass != null ?
                         typeOperationsClass :
                         (typeOperationsClass = loadClass("com.lanritec.belvarex.engine.translator.TypeOperations")));

    /**
     * Operation groups used as the third key of the type-pair table; several operator strings can
     * share one group, for example "*", "/" and "%" all map to OP_MDR.
     */
    public static final int OP_PLUS = 0;
    public static final int OP_MINUS = 1;
    public static final int OP_MDR = 2;
    public static final int OP_COMPARE = 3;
    /**
     * No table entries for this group or OP_ARRAY_SIZE are registered in this class's static
     * block.
     */
    public static final int OP_COMPARE_STRING = 4;
    public static final int OP_ARRAY_SIZE = 5;

    /**
     * Processing codes stored in Permitted.mProcessing, each selecting one branch of the switch in
     * checkOperation; DO_NONE also doubles as the "no group chosen" value of opType, which is why
     * the lookup only runs when opType >= 0.
     */
    private static final int	DO_NONE				= -1;
    private static final int	DO_TYPE_MATCH		= 0;
    private static final int	DO_TYPE_JFORCE		= 1;
    private static final int	DO_COMPARE_MATCH	= 2;
    private static final int	DO_COMPARE_JFORCE	= 3;
    private static final int	DO_TYPE_DATE		= 4;
    private static final int	DO_TYPE_DATEMIXED	= 5;
    private static final int	DO_COMPARE_BOOLEAN	= 6;
    private static final int	DO_STRING_TO_NUMBER	= 7;
    private static final int	DO_STRING_TO_DATE	= 8;
    private static final int	DO_STRING_TO_BOOLEAN = 9;

    /**
     * Each Permitted gives the default Java and TypeCodesPega result types plus a processing code;
     * the switch in checkOperation may replace the defaults, for example with the operand type or
     * with TRUEFALSE/BOOLEAN for comparisons.
     */
    public static final Permitted OK_STRING_CONCAT =
                              new Permitted(TypeCodesJava.STRING, TypeCodesPega.TEXT,     DO_TYPE_MATCH);
    public static final Permitted OK_INTEGER =
                              new Permitted(TypeCodesJava.INT,    TypeCodesPega.INTEGER,  DO_TYPE_MATCH);
    public static final Permitted OK_DECIMAL =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DECIMAL,  DO_TYPE_JFORCE);
    public static final Permitted OK_DATETIME =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DATETIME, DO_TYPE_DATE);
    public static final Permitted OK_DATEMIXED =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DATETIME, DO_TYPE_DATEMIXED);
    /**
     * Used for date arithmetic whose result is numeric: DATETIME - DATETIME yields DECIMAL with
     * BIG_DECIMAL, and both operands are promoted to BIG_DECIMAL.
     */
    public static final Permitted OK_DATE2NUM =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DECIMAL,  DO_TYPE_DATE);
    public static final Permitted OK_COMPARE_BOOLEAN =
                              new Permitted(TypeCodesJava.BOOLEAN, TypeCodesPega.TRUEFALSE, DO_COMPARE_BOOLEAN);
    public static final Permitted OK_COMPARE_INTEGER =
                              new Permitted(TypeCodesJava.INT, TypeCodesPega.INTEGER, DO_COMPARE_MATCH);
    public static final Permitted OK_COMPARE_DECIMAL =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DECIMAL, DO_COMPARE_JFORCE);
    public static final Permitted OK_COMPARE_STRING =
                              new Permitted(TypeCodesJava.STRING, TypeCodesPega.TEXT, DO_COMPARE_JFORCE);
    public static final Permitted OK_STRING_TO_NUMBER =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DECIMAL, DO_STRING_TO_NUMBER);
    public static final Permitted OK_STRING_TO_DATE =
                              new Permitted(TypeCodesJava.BIG_DECIMAL, TypeCodesPega.DECIMAL, DO_STRING_TO_DATE);
    public static final Permitted OK_STRING_TO_BOOLEAN =
                              new Permitted(TypeCodesJava.BOOLEAN, TypeCodesPega.TRUEFALSE, DO_STRING_TO_BOOLEAN);


    public TypeOperations()
    {
    }

    /**
     * Runs after the Permitted constants above are initialized, because static initializers
     * execute in textual order; if it came first, null entries would be registered. OP_MDR gets
     * only numeric pairs, so a DATE operand with "*" finds no entry.
     */
    static
    {
        // plus
        addNumericOperations(OP_PLUS);
        addDateOperations(OP_PLUS);

        // minus
        addNumericOperations(OP_MINUS);
        addDateOperations(OP_MINUS);

        // mdr
        addNumericOperations(OP_MDR);

        // compare
        addNumericOperations(OP_COMPARE);
        addDateOperations(OP_COMPARE);
       	// Only this pair is registered for boolean comparison, and DO_COMPARE_BOOLEAN later
       	// rejects ordering operators such as "<".
       	addOperation(TypeCodesPega.TRUEFALSE, TypeCodesPega.TRUEFALSE, OP_COMPARE, OK_COMPARE_BOOLEAN);
    } // static

    // check that an operation is permitted on two operands and set the result and promoted operand types;
    // returns an error message, or null if the operation is valid
    public static final String checkOperation(PRNodeInfo aResult, PRNodeInfo aOperand1, PRNodeInfo aOperand2, String aOperator)
    {
        // Types are read once up front; the promoted and result types computed below start from
        // these values.
        TypeCodesPega ptOp1 = aOperand1.getPegaType();
        TypeCodesPega ptOp2 = aOperand2.getPegaType();
        TypeCodesJava jtOp1 = aOperand1.getJavaType();
        TypeCodesJava jtOp2 = aOperand2.getJavaType();

        String  errorMessage = null;
        int 	opType  = DO_NONE;
        Permitted    opInfo  = null;
        char actualOperand1ParamMode = ' ';
        char actualOperand2ParamMode = ' ';
        boolean	optimizeStringCompare = false;

        // aggregate property references don't allow any joining with page parameters or any other params
        if (aOperand1.getJavaType().isScalar())
        {
            // A scalar operand takes its parameter mode from its Java type, and any other operand
            // takes it from the node; the resulting character alone decides whether the operand
            // counts as aggregate.
            actualOperand1ParamMode = aOperand1.getJavaType().getMode();
        } // if
        else
        {
            actualOperand1ParamMode = aOperand1.getMode();
        }


        if (aOperand2.getJavaType().isScalar())
        {
            actualOperand2ParamMode = aOperand2.getJavaType().getMode();
        } // if
        else
        {
            actualOperand2ParamMode = aOperand2.getMode();
        } // else

        // The same eight mode characters mark an aggregate for both operands; any other character,
        // including the initial blank, counts as non-aggregate.
        boolean op1IsAggregate = (actualOperand1ParamMode == 'O'
                                  || actualOperand1ParamMode == 'o'
                                  || actualOperand1ParamMode == 'g'
                                  || actualOperand1ParamMode == 'l'
                                  || actualOperand1ParamMode == 'G'
                                  || actualOperand1ParamMode == 'L'
                                  || actualOperand1ParamMode == 'U'
                                  || actualOperand1ParamMode == 'u'
                                 );

        boolean op2IsAggregate = (actualOperand2ParamMode == 'O' ||
                                  actualOperand2ParamMode == 'o' ||
                                  actualOperand2ParamMode == 'g' ||
                                  actualOperand2ParamMode == 'l' ||
                                  actualOperand2ParamMode == 'G' ||
                                  actualOperand2ParamMode == 'L' ||
                                  actualOperand2ParamMode == 'U' ||
                                  actualOperand2ParamMode == 'u'
                                 );


        // Mixed scalar/aggregate is tested before both-aggregate. A message set here is only ever
        // replaced by another message, so the final write-back of types is skipped; the operator
        // is still classified and looked up.
        if ((aOperand1.getJavaType().isScalar() && op2IsAggregate))
        {
            errorMessage = "Operation not allowed for Aggregate property reference and scalar variable.";
        } // if
        else if ((aOperand2.getJavaType().isScalar() && op1IsAggregate))
        {
            errorMessage = "Operation not allowed for Aggregate property reference and scalar variable.";
        } // else if
        else if (op1IsAggregate && op2IsAggregate)
        {
            errorMessage = "operation is not allowed for Aggregate property reference";
        } // else if



        // Unrecognised operator text leaves opType at DO_NONE, which reaches the else branch below
        // and skips the table lookup.
        if (aOperator.equals("+"))				opType = OP_PLUS;
        else if (aOperator.equals("-"))			opType = OP_MINUS;
        else if (aOperator.equals("*") ||
                 aOperator.equals("/") ||
                 aOperator.equals("%"))			opType = OP_MDR;
        else if (aOperator.equals("<") ||
                 aOperator.equals(">") ||
                 aOperator.equals("<=") ||
                 aOperator.equals(">=") ||
                 aOperator.equals("==") ||
                 aOperator.equals("!=") ||
                 aOperator.equals("<>") ||
                 aOperator.equals("^="))
        {
            // comparing a property reference with an empty string literal is done as a string compare
            if (jtOp1 == TypeCodesJava.STRING && aOperand1 instanceof PRConstantNodeInfo && aOperand2 instanceof PRReferenceNodeInfo && aOperand2.getValueForm() != TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE
                && "\"\"".equals(aOperand1.getText()))
            {
                optimizeStringCompare = true;
            }
            else if (jtOp2 == TypeCodesJava.STRING && aOperand2 instanceof PRConstantNodeInfo && aOperand1 instanceof PRReferenceNodeInfo && aOperand1.getValueForm() != TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE
                && "\"\"".equals(aOperand2.getText()))
            {
                optimizeStringCompare = true;
            }
            // Every comparison operator, including the empty-string case, uses the OP_COMPARE
            // group; the flag only changes which entry is used after a successful lookup.
            opType = OP_COMPARE;
        }
        else if (aOperator.equals("~="))	    opType = OP_COMPARE_STRING;
        else if (aOperator.equals("||") |
                 aOperator.equals("&&"))
        {
            // Logical operators bypass the table: the result and both operands are forced to
            // TRUEFALSE at once. opType stays DO_NONE, so no lookup or later write-back happens,
            // and only an aggregate message can be returned.
            aResult.setTypesFromPegaType(TypeCodesPega.TRUEFALSE);
            aOperand1.setPromotedTypesFromPegaType(TypeCodesPega.TRUEFALSE);
            aOperand2.setPromotedTypesFromPegaType(TypeCodesPega.TRUEFALSE);
            aOperand1.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            aOperand2.setValueForm(TypeCodesValueForm.VFORM_VALUE);

        }
        else
        {
            // The result is marked UNKNOWN right away because no group exists to look up.
            errorMessage = "PegaEL-InvalidExpression\tUnknown Types encountered for operation: " +
                ptOp1.getName() + " " + aOperator + " " + ptOp2.getName();
            aResult.setTypesFromPegaType(TypeCodesPega.UNKNOWN);
        }

        if (opType >= 0)
        {
            // verify that the operation is permitted on the types
            opInfo = ptOp1.getOperation(ptOp2, opType);
            // null is returned if the operation is not permitted
            if(opInfo == null)
            {
               // The page-parameter fallback is tried only for comparisons that have no table
               // entry; other groups fail directly with the message below.
               if(opType == OP_COMPARE )
               {
                 opInfo = checkPageParameterAndStringComparison(aOperand1, aOperand2);
               }
            }
            else
            {
                // The substitution happens only when the table already allowed the pair. Example:
                // a reference compared with an empty literal gets OK_COMPARE_STRING, so
                // DO_COMPARE_JFORCE promotes both operands to STRING and yields TRUEFALSE/BOOLEAN.
                if (optimizeStringCompare)
                {
                    opInfo = OK_COMPARE_STRING;
                }
            }

            if (opInfo == null)
            {
                // if not permitted report result type as UNKNOWN
                errorMessage = "PegaEL-InvalidExpression\tOperation \"" + aOperator + "\" is not permitted on types: " +
                            ptOp1.getName() + " and " + ptOp2.getName();
                aResult.setTypesFromPegaType(TypeCodesPega.UNKNOWN);
            }
            else
            {
                // The result types start from the entry's defaults, and the promoted types start
                // from each operand's own types, so each branch changes only what it must.
                TypeCodesPega 	ptResult 		= opInfo.mPegaResult;
                TypeCodesJava 	jtResult 		= opInfo.mJavaResult;
                TypeCodesPega	ptOp1Promote 	= ptOp1;
                TypeCodesPega	ptOp2Promote 	= ptOp2;
                TypeCodesJava	jtOp1Promote 	= jtOp1;
                TypeCodesJava	jtOp2Promote 	= jtOp2;

                switch(opInfo.mProcessing)
                {
                    // Example: INTEGER + INTEGER through OK_INTEGER gives an INTEGER result; if
                    // the two Java types differ, both operands are promoted to the entry's INT.
                    case DO_TYPE_MATCH:
                        if(ptOp1 == ptOp2)		ptResult = ptOp1;
                        if(jtOp1 == jtOp2)		jtResult = jtOp1;
                        else
                        {
                            jtOp1Promote = jtResult;
                            jtOp2Promote = jtResult;
                        }
                        break;

                    // Example: INTEGER + DECIMAL via OK_DECIMAL keeps the entry's DECIMAL result,
                    // since the TypeCodesPega types differ, and promotes both operands to
                    // BIG_DECIMAL whatever their Java types.
                    case DO_TYPE_JFORCE:
                        if(ptOp1 == ptOp2)		ptResult = ptOp1;
                        jtOp1Promote = jtResult;
                        jtOp2Promote = jtResult;
                        break;

                    // Promotion to the entry's Java type happens only on a Java type mismatch,
                    // while the result is always TRUEFALSE/BOOLEAN.
                    case DO_COMPARE_MATCH:
                        if(jtOp1 != jtOp2)
                        {
                            jtOp1Promote = jtResult;
                            jtOp2Promote = jtResult;
                        }
                        ptResult = TypeCodesPega.TRUEFALSE;
                        jtResult = TypeCodesJava.BOOLEAN;
                        break;

                    // Both operands are always promoted. Example: DATE < DATETIME via
                    // OK_COMPARE_DECIMAL compares them as BIG_DECIMAL and yields BOOLEAN.
                    case DO_COMPARE_JFORCE:
                        jtOp1Promote = jtResult;
                        jtOp2Promote = jtResult;
                        ptResult = TypeCodesPega.TRUEFALSE;
                        jtResult = TypeCodesJava.BOOLEAN;
                        break;

                    // Both operands are promoted to the entry's Java type, while their
                    // TypeCodesPega types stay unchanged and the result keeps the entry's
                    // TypeCodesPega type. Example: DATE + TIMEOFDAY via OK_DATETIME gives
                    // DATETIME.
                    case DO_TYPE_DATE:
                        jtOp1Promote = jtResult;
                        jtOp2Promote = jtResult;
                        break;

                    // The first operand whose isDateOrTimeLike is true supplies the result type,
                    // so the date-group side wins over the numeric side whichever order they are
                    // written in.
                    case DO_TYPE_DATEMIXED:
                        jtOp1Promote = jtResult;
                        jtOp2Promote = jtResult;
                        if(ptOp1.isDateOrTimeLike())
                        {
                            ptResult = ptOp1;
                        }
                        else if(ptOp2.isDateOrTimeLike())
                        {
                            ptResult = ptOp2;
                        }
                        else
                        {
                            errorMessage = "PegaEL-InvalidExpression\tTypeOperations logic error \"DO_TYPE_DATEMIXED\" is not valid on types: " +
                                            ptOp1.getName() + " and " + ptOp2.getName();
                        }
                        break;

                    // Only equality-style operators are accepted; both sides are promoted to the
                    // entry's BOOLEAN.
                    case DO_COMPARE_BOOLEAN:
                        if (aOperator.equals("==") | aOperator.equals("!=") | aOperator.equals("<>") | aOperator.equals("^="))
                        {
                            jtOp1Promote = jtResult;
                            jtOp2Promote = jtResult;
                        }
                        else
                        {
                            errorMessage = "PegaEL-InvalidExpression\tOperation \"" + aOperator + "\" is not permitted on types: " +
                                ptOp1.getName() + " and " + ptOp2.getName();
                        }
                        break;

                    // The number-like side's type becomes the shared type. The first-operand check
                    // wins when both qualify, and a comparison then overrides the result to
                    // TRUEFALSE/BOOLEAN after promotion.
                    case DO_STRING_TO_NUMBER:
                        if(ptOp1.isNumberLike())
                        {
                            jtOp1Promote = jtResult = ptOp1.getJavaType();
                            ptOp1Promote = ptResult = ptOp1;
                            jtOp2Promote = jtResult;
                            ptOp2Promote = ptResult;
                        }
                        else if(ptOp2.isNumberLike())
                        {
                            jtOp1Promote = jtResult = ptOp2.getJavaType();
                            ptOp1Promote = ptResult = ptOp2;
                            jtOp2Promote = jtResult;
                        }
                        else
                        {
                            errorMessage = "PegaEL-InvalidExpression\tTypeOperations logic error \"DO_STRING_TO_NUMBER\" is not valid on types: " +
                                            ptOp1.getName() + " and " + ptOp2.getName();
                        }
                        if(opType == OP_COMPARE )
                        {
                            ptResult = TypeCodesPega.TRUEFALSE;
                            jtResult = TypeCodesJava.BOOLEAN;
                        }
                        break;

                    // As with numbers, the date-like side chooses the TypeCodesPega type; the Java
                    // type is set to BIG_DECIMAL explicitly rather than taken from the entry.
                    case DO_STRING_TO_DATE:
                        if(ptOp1.isDateOrTimeLike())
                        {
                            jtResult = TypeCodesJava.BIG_DECIMAL;
                            jtOp1Promote = jtResult;
                            jtOp2Promote = jtResult;
                            ptOp1Promote = ptResult = ptOp1;
                            ptOp2Promote = ptResult;
                        }
                        else if(ptOp2.isDateOrTimeLike())
                        {
                            jtResult = TypeCodesJava.BIG_DECIMAL;
                            jtOp1Promote = jtResult;
                            jtOp2Promote = jtResult;
                            ptOp1Promote = ptResult = ptOp2;
                            ptOp2Promote = ptResult;
                        }
                        else
                        {
                            errorMessage = "PegaEL-InvalidExpression\tTypeOperations logic error \"DO_STRING_TO_DATE\" is not valid on types: " +
                                            ptOp1.getName() + " and " + ptOp2.getName();
                        }
                        if(opType == OP_COMPARE)
                        {
                            ptResult = TypeCodesPega.TRUEFALSE;
                            jtResult = TypeCodesJava.BOOLEAN;
                        }
                        break;

                    // Only the side that is not TRUEFALSE is promoted, to the entry's
                    // BOOLEAN/TRUEFALSE; the result stays the entry's defaults.
                    case DO_STRING_TO_BOOLEAN:
                        if (aOperator.equals("==") | aOperator.equals("!=") | aOperator.equals("<>") | aOperator.equals("^="))
                        {
                            if (ptOp1 == TypeCodesPega.TRUEFALSE)
                            {
                                jtOp2Promote = jtResult;
                                ptOp2Promote = ptResult;
                            }
                            else if (ptOp2 == TypeCodesPega.TRUEFALSE)
                            {
                                jtOp1Promote = jtResult;
                                ptOp1Promote = ptResult;
                            }
                            else
                            {
                                errorMessage = "PegaEL-InvalidExpression\tTypeOperations logic error \"DO_STRING_TO_BOOLEAN\" is not valid on types: " +
                                    ptOp1.getName() + " and " + ptOp2.getName();
                            }
                        }
                        else
                        {
                            errorMessage = "PegaEL-InvalidExpression\tOperation \"" + aOperator + "\" is not permitted on types: " +
                                ptOp1.getName() + " and " + ptOp2.getName();
                        }
                        break;
                }


                // Result and operands are all set to VFORM_VALUE, so the operands are used as
                // values rather than references from here on.
                if (errorMessage == null)
                {
                    aResult.setJavaType(jtResult);
                    aResult.setPegaType(ptResult);
                    aResult.setValueForm(TypeCodesValueForm.VFORM_VALUE);
                    aOperand1.setPromotedJavaType(jtOp1Promote);
                    aOperand1.setPromotedPegaType(ptOp1Promote);
                    aOperand1.setValueForm(TypeCodesValueForm.VFORM_VALUE);
                    aOperand2.setPromotedJavaType(jtOp2Promote);
                    aOperand2.setPromotedPegaType(ptOp2Promote);
                    aOperand2.setValueForm(TypeCodesValueForm.VFORM_VALUE);
                }
            }
        }

        // A null return means the nodes now carry valid result and promoted types.
        return errorMessage;

    } // checkOperation


    //
    // add all commutative equivalent operations
    //
    private static final void addOperation(TypeCodesPega aType1, TypeCodesPega aType2, int aOpType, Permitted aInfo)
    {
    	// matching types
        aType1.addOperation(aType2, aOpType, aInfo);
        // other ordering
        if(aType1 != aType2)	aType2.addOperation(aType1, aOpType, aInfo);

        // some sub-types of Decimal are also said to be compatible with Decimals
        if(aType1 == TypeCodesPega.DECIMAL)
        {
            // A DECIMAL argument also registers AMOUNT against the other type in both orders. For
            // DECIMAL, DECIMAL both checks fire, so the same two registrations repeat.
            TypeCodesPega.AMOUNT.addOperation(aType2, aOpType, aInfo);	    aType2.addOperation(TypeCodesPega.AMOUNT, aOpType, aInfo);
        }
        if(aType2 == TypeCodesPega.DECIMAL)
        {
            TypeCodesPega.AMOUNT.addOperation(aType1, aOpType, aInfo);	    aType1.addOperation(TypeCodesPega.AMOUNT, aOpType, aInfo);
        }

        // some sub-types of Integer are also said to be compatible with Integers
        if(aType1 == TypeCodesPega.INTEGER)
        {
            // Example: registering INTEGER, INTEGER also gives LONG + INTEGER and INTEGER + LONG
            // the OK_INTEGER entry, whose result type is INTEGER.
            TypeCodesPega.LONG.addOperation(aType2, aOpType, aInfo);	    aType2.addOperation(TypeCodesPega.LONG, aOpType, aInfo);
        }
        if(aType2 == TypeCodesPega.INTEGER)
        {
            TypeCodesPega.LONG.addOperation(aType1, aOpType, aInfo);	    aType1.addOperation(TypeCodesPega.LONG, aOpType, aInfo);
        }
    } // addOperation


	//
    // add all basic numeric operations for a specific opType
    //
    private static final void addNumericOperations(int aOpType)
    {
		// Only OP_COMPARE switches to comparison entries, whose result is TRUEFALSE; the other
		// groups get arithmetic entries.
		boolean isCompare = (aOpType == OP_COMPARE);

        // numerics
        addOperation(TypeCodesPega.INTEGER, TypeCodesPega.INTEGER, aOpType,
                 (isCompare ? OK_COMPARE_INTEGER: OK_INTEGER));
        addOperation(TypeCodesPega.INTEGER, TypeCodesPega.DOUBLE,  aOpType,
                 (isCompare ? OK_COMPARE_DECIMAL: OK_DECIMAL));
        addOperation(TypeCodesPega.INTEGER, TypeCodesPega.DECIMAL, aOpType,
                 (isCompare ? OK_COMPARE_DECIMAL: OK_DECIMAL));
        addOperation(TypeCodesPega.DOUBLE,  TypeCodesPega.DOUBLE,  aOpType,
                 (isCompare ? OK_COMPARE_DECIMAL: OK_DECIMAL));
        addOperation(TypeCodesPega.DOUBLE,  TypeCodesPega.DECIMAL, aOpType,
                 (isCompare ? OK_COMPARE_DECIMAL: OK_DECIMAL));
        addOperation(TypeCodesPega.DECIMAL, TypeCodesPega.DECIMAL, aOpType,
                 (isCompare ? OK_COMPARE_DECIMAL: OK_DECIMAL));
    } // addNumericOperations


	//
    // add all basic dategroup operations for a specific opType
    //
    private static final void addDateOperations(int aOpType)
    {
		// Pairs of two date-group types, and DATE with TIMEOFDAY, get date-result entries, while
		// pairs with a plain number mostly get OK_DATEMIXED. In comparisons every pair uses
		// OK_COMPARE_DECIMAL.
		boolean isCompare = (aOpType == OP_COMPARE);

        // fullDate-?
        addOperation(TypeCodesPega.DATETIME, TypeCodesPega.DATETIME,  aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATE2NUM));
        addOperation(TypeCodesPega.DATETIME, TypeCodesPega.DATE,      aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATE2NUM));
        addOperation(TypeCodesPega.DATETIME, TypeCodesPega.TIMEOFDAY, aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATE2NUM));
        addOperation(TypeCodesPega.DATETIME, TypeCodesPega.INTEGER,   aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));
        addOperation(TypeCodesPega.DATETIME, TypeCodesPega.DOUBLE,    aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));
        addOperation(TypeCodesPega.DATETIME, TypeCodesPega.DECIMAL,   aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));

        // date-?
        addOperation(TypeCodesPega.DATE, TypeCodesPega.DATE,      aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATE2NUM));
        addOperation(TypeCodesPega.DATE, TypeCodesPega.TIMEOFDAY, aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATETIME));
        addOperation(TypeCodesPega.DATE, TypeCodesPega.INTEGER,   aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));
        addOperation(TypeCodesPega.DATE, TypeCodesPega.DOUBLE,    aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));
        addOperation(TypeCodesPega.DATE, TypeCodesPega.DECIMAL,   aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));

        // time-?
        addOperation(TypeCodesPega.TIMEOFDAY, TypeCodesPega.TIMEOFDAY, aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATE2NUM));
        addOperation(TypeCodesPega.TIMEOFDAY, TypeCodesPega.INTEGER,   aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATETIME));
        addOperation(TypeCodesPega.TIMEOFDAY, TypeCodesPega.DOUBLE,    aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));
        addOperation(TypeCodesPega.TIMEOFDAY, TypeCodesPega.DECIMAL,   aOpType,
                (isCompare ? OK_COMPARE_DECIMAL: OK_DATEMIXED));
     } // addDateOperations



    // a page parameter ("param.") may be compared with a string
    protected static Permitted checkPageParameterAndStringComparison(PRNodeInfo aOperand1, PRNodeInfo aOperand2)
    {
        // The text is lowered so any letter case of the prefix matches. When operand1 qualifies
        // but operand2 is not STRING, null is returned without trying the reverse order.
        if (aOperand1.getPegaType() == TypeCodesPega.INCLUDED_PAGE &&
            StringUtils.toLowerCase(null,aOperand1.getText()).startsWith("param."))
        {
            if (aOperand2.getJavaType() == TypeCodesJava.STRING)
                return OK_COMPARE_STRING;
        } // if
        else if (aOperand2.getPegaType() == TypeCodesPega.INCLUDED_PAGE &&
                 StringUtils.toLowerCase(null,aOperand2.getText()).startsWith("param.") &&
                 aOperand1.getJavaType() == TypeCodesJava.STRING)
        {
            return OK_COMPARE_STRING;
        } // if

        return null;
    } // checkPageParameterAndStringComparison


    /**
     * Wraps ClassNotFoundException as NoClassDefFoundError, so a failed load surfaces as an error
     * during initialization of TypeOperations, where the log helper field calls it.
     */
    static Class loadClass(String className)
    {
        Class loadedClass;
        try
        {
            loadedClass = Class.forName(className);
        }
        catch (ClassNotFoundException nf)
        {
            throw new NoClassDefFoundError(nf.getMessage());
        }

        return loadedClass;
    }

    //
    // helper class for keeping permitted operation information
    //
    public static class Permitted
    {
        //
        // Member variables
        //

        public final TypeCodesJava  mJavaResult;
        /**
         * TypeCodesPega type of the result before any processing override.
         */
        public final TypeCodesPega  mPegaResult;
        /**
         * One of the DO_* codes; it chooses the switch branch in checkOperation.
         */
        public final int		 	mProcessing;


        //
        // Constructors
        //
		/**
		 * Private constructor.
		 */
		private Permitted()
		{
            // Builds an entry with UNKNOWN types and DO_NONE, which no switch case handles.
            mJavaResult = TypeCodesJava.UNKNOWN;
            mPegaResult = TypeCodesPega.UNKNOWN;
			mProcessing = DO_NONE;
		}

		/**
		 * Fields are final, so the shared static entries cannot change after the table is built.
		 */
		public Permitted(TypeCodesJava aJavaResult, TypeCodesPega aPegaResult, int aProcessing)
		{
  			mJavaResult = aJavaResult;
            mPegaResult = aPegaResult;
			mProcessing = aProcessing;
		}
    } // class Permitted


} // class TypeOperations
