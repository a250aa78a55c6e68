/*
 * Decides which binary operations are allowed between two operand types, and what types the result
 * and each operand take. A static initializer fills a per-type table through addOperation, which
 * hands each pair to TypeCodesPegaImpl.addOperation. Each entry is a Permitted: a Java result
 * type, a TypeCodesPegaImpl result type and a processing code. checkOperation maps an operator
 * string to an operation code and looks up the entry from the first operand's type. The processing
 * code then picks the result types and the promotions written back into the PRNodeInfo nodes.
 * Failures are returned as a message string, not thrown.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class TypeOperations
{

  private static final String VERSION = ModuleVersion.register("$Id: TypeOperations.java 49556 2013-03-20 23:49:46Z DevUser $");
  private static final LogHelper oLog = new LogHelper(TypeOperations.class);

  // Defined types of operations (different from token types):

  public static final int OP_PLUS = 0;
  /**
   * These operation codes key the per-type table together with the partner type; OP_COMPARE covers
   * all eight relational and equality spellings, while "~=" alone maps to OP_COMPARE_STRING.
   */
  public static final int OP_MINUS = 1;
  public static final int OP_MDR = 2;
  public static final int OP_COMPARE = 3;
  public static final int OP_COMPARE_STRING = 4;
  public static final int OP_ARRAY_SIZE = 5;

  // Defined processing types:

  private static final int DO_NONE = -1;
  /**
   * Processing codes select a case in checkOperation's switch; DO_NONE (-1) also serves there as
   * the opType sentinel, so an opType of 0 or more means a table lookup is due.
   */
  private static final int DO_TYPE_MATCH = 0;
  private static final int DO_TYPE_JFORCE = 1;
  private static final int DO_COMPARE_MATCH = 2;
  private static final int DO_COMPARE_JFORCE = 3;
  private static final int DO_TYPE_DATE = 4;
  private static final int DO_TYPE_DATEMIXED = 5;
  private static final int DO_COMPARE_BOOLEAN = 6;
  private static final int DO_STRING_TO_NUMBER = 7;
  private static final int DO_STRING_TO_DATE = 8;
  private static final int DO_STRING_TO_BOOLEAN = 9;

  // Structure for defining what results when two types are combined with an operation.

  public static class Permitted
  {
    /**
     * These are defaults: the switch in checkOperation may replace either result type, for example
     * turning every compare result into TRUEFALSE/BOOLEAN.
     */
    public final TypeCodesJavaImpl mJavaResult;
    public final TypeCodesPegaImpl mPegaResult;
    public final int mProcessing;

    // Constructor for the "null" instance:

    private Permitted() {
      // Fallback with UNKNOWN types and DO_NONE; the switch in checkOperation has no case for
      // DO_NONE, so such an entry would keep the UNKNOWN defaults and the operands' own types.
      mJavaResult = TypeCodesJavaImpl.UNKNOWN;
      mPegaResult = TypeCodesPegaImpl.UNKNOWN;
      mProcessing = DO_NONE;
    }

    // Constructor for actual result types:

    public Permitted(TypeCodesJavaImpl aJavaResult, TypeCodesPegaImpl aPegaResult, int aProcessing){
      mJavaResult = aJavaResult;
      mPegaResult = aPegaResult;
      mProcessing = aProcessing;
    }
  }

  // List the permitted types for operations, specifying the resulting types:

  public static final Permitted OK_STRING_CONCAT = new Permitted(TypeCodesJavaImpl.STRING, TypeCodesPegaImpl.TEXT, DO_TYPE_MATCH);
  public static final Permitted OK_INTEGER = new Permitted(TypeCodesJavaImpl.INT, TypeCodesPegaImpl.INTEGER, DO_TYPE_MATCH);
  /**
   * JFORCE entries promote both operands to the Java result: INTEGER + DOUBLE gives
   * DECIMAL/BIG_DECIMAL, with both sides promoted to BIG_DECIMAL.
   */
  public static final Permitted OK_DECIMAL = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DECIMAL, DO_TYPE_JFORCE);
  public static final Permitted OK_DOUBLE = new Permitted(TypeCodesJavaImpl.DOUBLE, TypeCodesPegaImpl.DOUBLE, DO_TYPE_JFORCE);

  /**
   * All three date entries use BIG_DECIMAL as the Java form; OK_DATETIME and OK_DATEMIXED yield a
   * date-like result, while OK_DATE2NUM yields DECIMAL, so DATE - DATE is a number rather than a
   * date.
   */
  public static final Permitted OK_DATETIME = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DATETIME, DO_TYPE_DATE);
  public static final Permitted OK_DATEMIXED = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DATETIME, DO_TYPE_DATEMIXED);
  public static final Permitted OK_DATE2NUM = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DECIMAL, DO_TYPE_DATE);

  public static final Permitted OK_COMPARE_BOOLEAN = new Permitted(TypeCodesJavaImpl.BOOLEAN, TypeCodesPegaImpl.TRUEFALSE, DO_COMPARE_BOOLEAN);
  /**
   * Compare entries name the type the operands are compared in, not the result; for the match and
   * jforce compare codes the result is always rewritten to TRUEFALSE/BOOLEAN.
   */
  public static final Permitted OK_COMPARE_INTEGER = new Permitted(TypeCodesJavaImpl.INT, TypeCodesPegaImpl.INTEGER, DO_COMPARE_MATCH);
  public static final Permitted OK_COMPARE_DECIMAL = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DECIMAL, DO_COMPARE_JFORCE);
  public static final Permitted OK_COMPARE_STRING = new Permitted(TypeCodesJavaImpl.STRING, TypeCodesPegaImpl.TEXT, DO_COMPARE_JFORCE);

  public static final Permitted OK_STRING_TO_NUMBER = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DECIMAL, DO_STRING_TO_NUMBER);
  public static final Permitted OK_STRING_TO_DATE = new Permitted(TypeCodesJavaImpl.BIG_DECIMAL, TypeCodesPegaImpl.DECIMAL, DO_STRING_TO_DATE);
  public static final Permitted OK_STRING_TO_BOOLEAN = new Permitted(TypeCodesJavaImpl.BOOLEAN, TypeCodesPegaImpl.TRUEFALSE, DO_STRING_TO_BOOLEAN);

  // Initialize the mapping of operations to resulting types:

  static {

    // Static initialisation runs in textual order, so this block must stay below the OK_
    // constants; placed above them, it would register null entries.
    addNumericOperations(OP_PLUS);
    addNumericOperations(OP_MINUS);
    addNumericOperations(OP_MDR);
    addNumericOperations(OP_COMPARE);

    // Date and time operations:

    addDateOperations(OP_PLUS);
    // OP_MDR gets no date entries from this block, so date * number finds no entry here.
    addDateOperations(OP_MINUS);
    addDateOperations(OP_COMPARE);

    // Do any other special cases:

    addOperation(TypeCodesPegaImpl.TRUEFALSE, TypeCodesPegaImpl.TRUEFALSE, OP_COMPARE, OK_COMPARE_BOOLEAN);
  }

  /**
   * PegaEL:
   * Check the validity of an operation on two operands.  Sets types for one result and two operands.
   * Sets "value" form for the result and the operands.
   * Any returned string is an error message.
   *
   * If value of aOperator parameter is "||" or "&&" (the logical operators) this fcn will just set the
   * operands and result to boolean and exit.
   */
  public static final String checkOperation(PRNodeInfo aResult, PRNodeInfo aOperand1, PRNodeInfo aOperand2, String aOperator)
  {
    TypeCodesPegaImpl ptOp1 = aOperand1.getPegaType();
    TypeCodesPegaImpl ptOp2 = aOperand2.getPegaType();
    TypeCodesJavaImpl jtOp1 = aOperand1.getJavaType();
    TypeCodesJavaImpl jtOp2 = aOperand2.getJavaType();
    String errorMessage = null;

    // opType stays DO_NONE for the logical operators and for unknown ones, which skips the table
    // lookup below.
    int opType = DO_NONE;
    Permitted opInfo = null;
    char actualOperand1ParamMode = ' ';
    char actualOperand2ParamMode = ' ';
    boolean optimizeStringCompare = false;
    // For a scalar Java type the mode comes from the type itself, otherwise from the node, so a
    // node's own mode is ignored when its Java type is scalar.
    if(aOperand1.getJavaType().isScalar())
    {
      actualOperand1ParamMode = aOperand1.getJavaType().getMode();
    }
    else
    {
      actualOperand1ParamMode = aOperand1.getMode();
    }

    if(aOperand2.getJavaType().isScalar())
    {
      actualOperand2ParamMode = aOperand2.getJavaType().getMode();
    }
    else
    {
      actualOperand2ParamMode = aOperand2.getMode();
    }

    // A mode in this set of eight characters marks the operand as an aggregate reference.
    boolean op1IsAggregate = actualOperand1ParamMode == 'O' || actualOperand1ParamMode == 'o' || actualOperand1ParamMode == 'g' || actualOperand1ParamMode == 'l' || actualOperand1ParamMode == 'G' || actualOperand1ParamMode == 'L'  || actualOperand1ParamMode == 'U' || actualOperand1ParamMode == 'u';
    boolean op2IsAggregate = actualOperand2ParamMode == 'O' || actualOperand2ParamMode == 'o' || actualOperand2ParamMode == 'g' || actualOperand2ParamMode == 'l' || actualOperand2ParamMode == 'G' || actualOperand2ParamMode == 'L'  || actualOperand2ParamMode == 'U' || actualOperand2ParamMode == 'u';

    // Aggregate references cannot be combined with scalar variables or with each other
    if (aOperand1.getJavaType().isScalar() && op2IsAggregate)
    {
      errorMessage = "Operation not allowed for Aggregate property reference and scalar variable.";
    }
    else if (aOperand2.getJavaType().isScalar() && op1IsAggregate)
    {
      errorMessage = "Operation not allowed for Aggregate property reference and scalar variable.";
    }
    else if(op1IsAggregate && op2IsAggregate)
    {
      errorMessage = "operation is not allowed for Aggregate property reference";
    }

    // Find the operation type:

    if (aOperator.equals("+"))
    {
      // An aggregate error set above can still be overwritten by a later lookup or processing
      // error; while any error stands, the result and promotions are not written, because that
      // write is guarded by errorMessage == null.
      opType = OP_PLUS;
    }
    else if (aOperator.equals("-"))
    {
      opType = OP_MINUS;
    }
    else if (aOperator.equals("*") || aOperator.equals("/") || aOperator.equals("%"))
    {
      opType = OP_MDR;
    }
    else if (aOperator.equals("<") || aOperator.equals(">")
        || aOperator.equals("<=") || aOperator.equals(">=")
        || aOperator.equals("==") || aOperator.equals("!=")
        || aOperator.equals("<>") || aOperator.equals("^="))
    {
      // A constant whose text is an empty string literal, compared against a reference that is not
      // a local reference, sets optimizeStringCompare in either operand order; it only takes
      // effect when the table already has an entry for the pair.
      if (jtOp1 == TypeCodesJavaImpl.STRING && aOperand1 instanceof PRConstantNodeInfo && aOperand2 instanceof PRReferenceNodeInfo &&
          aOperand2.getValueForm() != TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE && "\"\"".equals(aOperand1.getText()))
        optimizeStringCompare = true;
      else if (jtOp2 == TypeCodesJavaImpl.STRING && aOperand2 instanceof PRConstantNodeInfo && aOperand1 instanceof PRReferenceNodeInfo
          && aOperand1.getValueForm() != TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE && "\"\"".equals(aOperand2.getText()))
        optimizeStringCompare = true;

      opType = OP_COMPARE;
    }
    else if (aOperator.equals("~="))
    {
      // This class's static block registers no entries for OP_COMPARE_STRING, and the Param-page
      // fallback below is tried only for OP_COMPARE.
      opType = OP_COMPARE_STRING;
    }
    else if (aOperator.equals("||") | aOperator.equals("&&"))
    {
      // Logical operators bypass the table: any operand types are accepted and forced to
      // TRUEFALSE, and the method returns only the aggregate error, if there is one.
      aResult.setTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);

      // Note, the two operand setters below are "promoted" settings:
      aOperand1.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
      aOperand2.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);

      // Subexpressions in logical expressions always evaluate to true or false:
      aOperand1.setValueForm(TypeCodesValueForm.VFORM_VALUE);
      aOperand2.setValueForm(TypeCodesValueForm.VFORM_VALUE);
    }
    else
    {
      // Unknown operator:
      errorMessage = "PegaEL-InvalidExpression\t" + "Unknown Types encountered for operation: " + ptOp1.getName() + " " + aOperator + " " + ptOp2.getName();
      aResult.setTypesFromPegaType(TypeCodesPegaImpl.UNKNOWN);
    }

    if (opType >= 0)
    {
      // The lookup is keyed on the first operand's type, with the second as partner; addOperation
      // registers both orders, so DECIMAL + INTEGER finds the same entry as INTEGER + DECIMAL.
      opInfo = ptOp1.getOperation(ptOp2, opType);

      // When an entry exists and optimizeStringCompare is set, the entry is replaced by
      // OK_COMPARE_STRING, which forces both operands to STRING.
      if (opInfo == null)
      {
        // Handle the special case of a Param page reference compared with a string.
        if (opType == OP_COMPARE)
        {
          // Reached only when the table has nothing for a comparison; an INCLUDED_PAGE Param
          // reference against a STRING operand gets OK_COMPARE_STRING.
          opInfo = checkPageParameterAndStringComparison(aOperand1, aOperand2);
        }
      }
      else if (optimizeStringCompare)
        opInfo = OK_COMPARE_STRING;

      if (opInfo == null)
      {
        errorMessage = "PegaEL-InvalidExpression\t" + "Operation \"" + aOperator + "\" is not permitted on types: " + ptOp1.getName() + " and " + ptOp2.getName();
        aResult.setTypesFromPegaType(TypeCodesPegaImpl.UNKNOWN);
      }
      else
      {
        // In this case, the default promotions (if any) follow the result (typical),
        // but they can be over-ridden by specific operation processing:

        TypeCodesPegaImpl ptResult = opInfo.mPegaResult;
        // Promotions start as the operands' own types, so a case that does not assign them leaves
        // that operand's type unchanged.
        TypeCodesJavaImpl jtResult = opInfo.mJavaResult;
        TypeCodesPegaImpl ptOp1Promote = ptOp1;
        TypeCodesPegaImpl ptOp2Promote = ptOp2;

        TypeCodesJavaImpl jtOp1Promote = jtOp1;
        TypeCodesJavaImpl jtOp2Promote = jtOp2;

        switch (opInfo.mProcessing)
        {
        case DO_TYPE_MATCH:
          // Example: INTEGER + INTEGER with both Java types INT gives INTEGER/INT with no
          // promotion. When the TypeCodesPegaImpl types differ, the entry's result type stands.
          if (ptOp1 == ptOp2)
            ptResult = ptOp1;
          if (jtOp1 == jtOp2) {
            jtResult = jtOp1;
          }
          else
          {
            // Else force operands each to be result type.
            jtOp1Promote = jtResult;
            jtOp2Promote = jtResult;
          }
          break;

        // Operands are always forced to the result Java type. Two DOUBLE operands under OK_DECIMAL
        // produce BIG_DECIMAL, even though their Java types match.
        case DO_TYPE_JFORCE:
          // If pega types match, result is that type.
          if (ptOp1 == ptOp2)
            ptResult = ptOp1;
          jtOp1Promote = jtResult;
          jtOp2Promote = jtResult;
          break;

        case DO_COMPARE_MATCH:
          // OK_COMPARE_INTEGER is the only entry shown with this code; operands whose Java types
          // differ are both lifted to the entry's INT, then the result becomes TRUEFALSE/BOOLEAN.
          if (jtOp1 != jtOp2)
          {
            jtOp1Promote = jtResult;
            jtOp2Promote = jtResult;
          }
          ptResult = TypeCodesPegaImpl.TRUEFALSE;
          jtResult = TypeCodesJavaImpl.BOOLEAN;

          break;

        case DO_COMPARE_JFORCE:
          // Both operands go to the entry's Java type before the result becomes boolean:
          // BIG_DECIMAL for numeric and date comparisons, STRING for OK_COMPARE_STRING. Example:
          // DATE == DATETIME compares as BIG_DECIMAL.
          jtOp1Promote = jtResult;
          jtOp2Promote = jtResult;
          ptResult = TypeCodesPegaImpl.TRUEFALSE;
          jtResult = TypeCodesJavaImpl.BOOLEAN;
          break;

        case DO_TYPE_DATE:
          // DATETIME - DATETIME arrives here through OK_DATE2NUM, giving DECIMAL/BIG_DECIMAL; DATE
          // + TIMEOFDAY arrives through OK_DATETIME, giving DATETIME.
          jtOp1Promote = jtResult;
          jtOp2Promote = jtResult;
          break;

        case DO_TYPE_DATEMIXED:
          jtOp1Promote = jtResult;
          jtOp2Promote = jtResult;
          // The date-like side supplies the result type, with the first operand checked first;
          // DATE + INTEGER gives DATE when DATE reports isDateOrTimeLike. The operands'
          // TypeCodesPegaImpl promotions are left unchanged.
          if (ptOp1.isDateOrTimeLike())
          {
            ptResult = ptOp1;
          }
          else if (ptOp2.isDateOrTimeLike())
          {
            ptResult = ptOp2;
          }
          else
          {
            errorMessage = "PegaEL-InvalidExpression\t" + "TypeOperations logic error \"DO_TYPE_DATEMIXED\" is not valid on types: "
              + ptOp1.getName() + " and " + ptOp2.getName();
          }
          break;

        case DO_COMPARE_BOOLEAN:
          // Only equality-style operators are accepted for two TRUEFALSE operands; TRUEFALSE <
          // TRUEFALSE fails here even though the table has an entry for the pair.
          if (aOperator.equals("==") | aOperator.equals("!=")
              | aOperator.equals("<>") | aOperator.equals("^="))
          {
            jtOp1Promote = jtResult;
            jtOp2Promote = jtResult;
            // Note, we don't attempt setting the Pega types here...
          }
          else
          {
            errorMessage = "PegaEL-InvalidExpression\t" + "Operation \"" + aOperator + "\" is not permitted on types: " + ptOp1.getName() + " and " + ptOp2.getName();
          }
          break;

        case DO_STRING_TO_NUMBER:
          // The number-like operand, first operand first, supplies both result types, and the
          // other operand is promoted to them; for a comparison the result is then overwritten
          // with TRUEFALSE/BOOLEAN while the promotions stay.
          if (ptOp1.isNumberLike())
          {
            jtResult = ptOp1.getJavaType();
            ptResult = ptOp1;
            jtOp1Promote = jtResult;
            jtOp2Promote = jtResult;
            ptOp2Promote = ptResult;
          }
          else if (ptOp2.isNumberLike())
          {
            jtResult = ptOp2.getJavaType();
            ptResult = ptOp2;
            jtOp1Promote = jtResult;
            ptOp1Promote = ptResult;
            jtOp2Promote = jtResult;
          }
          else
          {
            errorMessage = "PegaEL-InvalidExpression\t" + "TypeOperations logic error \"DO_STRING_TO_NUMBER\" is not valid on types: "
              + ptOp1.getName() + " and " + ptOp2.getName();
          }
          if (opType == OP_COMPARE)
          {
            ptResult = TypeCodesPegaImpl.TRUEFALSE;
            jtResult = TypeCodesJavaImpl.BOOLEAN;
          }
          break;

        case DO_STRING_TO_DATE:
          // Same pattern as DO_STRING_TO_NUMBER, but the Java form is always BIG_DECIMAL, and the
          // date-like operand's type is copied to the other operand.
          if (ptOp1.isDateOrTimeLike())
          {
            jtResult = TypeCodesJavaImpl.BIG_DECIMAL;
            ptResult = ptOp1;
            jtOp1Promote = jtResult;
            jtOp2Promote = jtResult;
            ptOp2Promote = ptResult;
          }
          else if (ptOp2.isDateOrTimeLike())
          {
            jtResult = TypeCodesJavaImpl.BIG_DECIMAL;
            ptResult = ptOp2;
            jtOp1Promote = jtResult;
            jtOp2Promote = jtResult;
            ptOp1Promote = ptResult;
          }
          else
          {
            errorMessage = "PegaEL-InvalidExpression\t" + "TypeOperations logic error \"DO_STRING_TO_DATE\" is not valid on types: "
              + ptOp1.getName() + " and " + ptOp2.getName();
          }
          if (opType == OP_COMPARE)
          {
            ptResult = TypeCodesPegaImpl.TRUEFALSE;
            jtResult = TypeCodesJavaImpl.BOOLEAN;
          }
          break;

        case DO_STRING_TO_BOOLEAN:
          if (aOperator.equals("==") | aOperator.equals("!=")
              | aOperator.equals("<>") | aOperator.equals("^="))
          {
            // Only the operand that is not TRUEFALSE is promoted, to the entry's
            // BOOLEAN/TRUEFALSE; the TRUEFALSE side keeps its own types.
            if (ptOp1 == TypeCodesPegaImpl.TRUEFALSE)
            {
              jtOp2Promote = jtResult;
              ptOp2Promote = ptResult;
            }
            else if (ptOp2 == TypeCodesPegaImpl.TRUEFALSE)
            {
              jtOp1Promote = jtResult;
              ptOp1Promote = ptResult;
            }
            else
            {
              errorMessage = "PegaEL-InvalidExpression\t" + "TypeOperations logic error \"DO_STRING_TO_BOOLEAN\" is not valid on types: "
                + ptOp1.getName() + " and " + ptOp2.getName();
            }
          }
          else
          {
            errorMessage = "PegaEL-InvalidExpression\t" + "Operation \"" + aOperator + "\" is not permitted on types: " + ptOp1.getName() + " and " + ptOp2.getName();
          }
          break;

        default:
          // Cannot get here with normal table update functions...
          break;
        }

        // Errors from the switch or from the aggregate check leave all three nodes untouched; only
        // lookup failure and unknown operators set the result to UNKNOWN.
        if (errorMessage == null)
        {
          aResult.setJavaType(jtResult);
          aResult.setPegaType(ptResult);

          // The result is currently always a value form:
          aResult.setValueForm(TypeCodesValueForm.VFORM_VALUE);

          aOperand1.setPromotedJavaType(jtOp1Promote);
          aOperand1.setPromotedPegaType(ptOp1Promote);

          // The operand values are always converted,
          // but not always to the operation's resulting type.

          aOperand1.setValueForm(TypeCodesValueForm.VFORM_VALUE);

          aOperand2.setPromotedJavaType(jtOp2Promote);
          aOperand2.setPromotedPegaType(ptOp2Promote);

          // The operand values are always converted,
          // but not always to the operation's resulting type. (i.e. "value" form always)
          aOperand2.setValueForm(TypeCodesValueForm.VFORM_VALUE);
        }
      }

      // ...end of "if opInfo == null ... else".  (I.e., missing required operation-info, vs having the info.)
    }

    // Null means success. Lookup and processing messages begin with an error key and a tab before
    // the readable text; the aggregate messages have no such prefix.
    return errorMessage;
  }

  /**
   * PegaEL:
   * Record type compatiblity for an operation.
   */
  private static final void addOperation(TypeCodesPegaImpl aType1, TypeCodesPegaImpl aType2, int aOpType, Permitted aInfo)
  {
    // Registers the pair in both directions, then mirrors DECIMAL entries onto AMOUNT and INTEGER
    // entries onto LONG. Example: INTEGER with DECIMAL also registers AMOUNT with INTEGER and LONG
    // with DECIMAL, each both ways, but not AMOUNT with LONG. For DECIMAL with DECIMAL, the AMOUNT
    // pair is added twice with the same info, and AMOUNT with AMOUNT is not registered.
    aType1.addOperation(aType2, aOpType, aInfo);
    if (aType1 != aType2)
    {
      aType2.addOperation(aType1, aOpType, aInfo);
    }

    if (aType1 == TypeCodesPegaImpl.DECIMAL)
    {
      TypeCodesPegaImpl.AMOUNT.addOperation(aType2, aOpType, aInfo);
      aType2.addOperation(TypeCodesPegaImpl.AMOUNT, aOpType, aInfo);
    }

    if (aType2 == TypeCodesPegaImpl.DECIMAL)
    {
      TypeCodesPegaImpl.AMOUNT.addOperation(aType1, aOpType, aInfo);
      aType1.addOperation(TypeCodesPegaImpl.AMOUNT, aOpType, aInfo);
    }

    if (aType1 == TypeCodesPegaImpl.INTEGER)
    {
      TypeCodesPegaImpl.LONG.addOperation(aType2, aOpType, aInfo);
      aType2.addOperation(TypeCodesPegaImpl.LONG, aOpType, aInfo);
    }

    if (aType2 == TypeCodesPegaImpl.INTEGER)
    {
      TypeCodesPegaImpl.LONG.addOperation(aType1, aOpType, aInfo);
      aType1.addOperation(TypeCodesPegaImpl.LONG, aOpType, aInfo);
    }
  }

  /**
   * PegaEL:
   * Define numeric type compatiblity for an operation, as these are all typically defined in the same way.
   */
  private static final void addNumericOperations(int aOpType)
  {
    // Every pair among INTEGER, DOUBLE and DECIMAL gets an entry. Only INTEGER with INTEGER keeps
    // integer results, so under OP_MDR, INTEGER / INTEGER stays INTEGER. Any pair involving DOUBLE
    // or DECIMAL computes in BIG_DECIMAL; DOUBLE + DOUBLE still reports DOUBLE as its
    // TypeCodesPegaImpl result, because its types match.
    boolean isCompare = aOpType == OP_COMPARE;
    addOperation(TypeCodesPegaImpl.INTEGER, TypeCodesPegaImpl.INTEGER, aOpType, isCompare ? OK_COMPARE_INTEGER : OK_INTEGER);

    addOperation(TypeCodesPegaImpl.INTEGER, TypeCodesPegaImpl.DOUBLE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DECIMAL);

    addOperation(TypeCodesPegaImpl.INTEGER, TypeCodesPegaImpl.DECIMAL, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DECIMAL);

    addOperation(TypeCodesPegaImpl.DOUBLE, TypeCodesPegaImpl.DOUBLE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DECIMAL);

    addOperation(TypeCodesPegaImpl.DOUBLE, TypeCodesPegaImpl.DECIMAL, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DECIMAL);

    addOperation(TypeCodesPegaImpl.DECIMAL, TypeCodesPegaImpl.DECIMAL, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DECIMAL);
  }

  /**
   * PegaEL:
   * Define Date type compatiblity for an operation, as these are all typically defined in the same way.
   */
  private static final void addDateOperations(int aOpType)
  {
    // Comparisons always use OK_COMPARE_DECIMAL. Otherwise, two date-like operands yield
    // OK_DATE2NUM, except DATE with TIMEOFDAY, which yields OK_DATETIME, and a date-like operand
    // with a number yields OK_DATEMIXED. Through addOperation's mirroring, the INTEGER and DECIMAL
    // pairs also cover LONG and AMOUNT.
    boolean isCompare = aOpType == OP_COMPARE;
    addOperation(TypeCodesPegaImpl.DATETIME, TypeCodesPegaImpl.DATETIME, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATE2NUM);
    addOperation(TypeCodesPegaImpl.DATETIME, TypeCodesPegaImpl.DATE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATE2NUM);

    addOperation(TypeCodesPegaImpl.DATETIME, TypeCodesPegaImpl.TIMEOFDAY, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATE2NUM);

    addOperation(TypeCodesPegaImpl.DATETIME, TypeCodesPegaImpl.INTEGER, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);
    addOperation(TypeCodesPegaImpl.DATETIME, TypeCodesPegaImpl.DOUBLE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);
    addOperation(TypeCodesPegaImpl.DATETIME, TypeCodesPegaImpl.DECIMAL, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);

    addOperation(TypeCodesPegaImpl.DATE, TypeCodesPegaImpl.DATE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATE2NUM);

    addOperation(TypeCodesPegaImpl.DATE, TypeCodesPegaImpl.TIMEOFDAY, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATETIME);

    addOperation(TypeCodesPegaImpl.DATE, TypeCodesPegaImpl.INTEGER, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);
    addOperation(TypeCodesPegaImpl.DATE, TypeCodesPegaImpl.DOUBLE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);
    addOperation(TypeCodesPegaImpl.DATE, TypeCodesPegaImpl.DECIMAL, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);

    addOperation(TypeCodesPegaImpl.TIMEOFDAY, TypeCodesPegaImpl.TIMEOFDAY, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATE2NUM);

    addOperation(TypeCodesPegaImpl.TIMEOFDAY, TypeCodesPegaImpl.INTEGER, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);

    addOperation(TypeCodesPegaImpl.TIMEOFDAY, TypeCodesPegaImpl.DOUBLE, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);
    addOperation(TypeCodesPegaImpl.TIMEOFDAY, TypeCodesPegaImpl.DECIMAL, aOpType, isCompare ? OK_COMPARE_DECIMAL : OK_DATEMIXED);
  }

  /**
   * PegaEL:
   * Permits comparing a Param page reference with a string-typed operand, in either order.
   * Returns permitted operation info, if any (otherwise null).
   */
  protected static Permitted checkPageParameterAndStringComparison(PRNodeInfo aOperand1, PRNodeInfo aOperand2)
  {
    // The first operand is checked first: if it is an INCLUDED_PAGE whose text, passed through
    // StringUtils.toLowerCase, starts with "param.", only the second operand's Java type is
    // tested, and the reverse order is not tried.
    if (aOperand1.getPegaType() == TypeCodesPegaImpl.INCLUDED_PAGE && StringUtils.toLowerCase(null, aOperand1.getText()).startsWith("param."))
    {
      if (aOperand2.getJavaType() == TypeCodesJavaImpl.STRING)
      {
        return OK_COMPARE_STRING;
      }
    }
    else if (aOperand2.getPegaType() == TypeCodesPegaImpl.INCLUDED_PAGE && StringUtils.toLowerCase(null, aOperand2.getText()).startsWith("param.")
        && aOperand1.getJavaType() == TypeCodesJavaImpl.STRING)
    {
      return OK_COMPARE_STRING;
    }

    // Null lets checkOperation report its usual not-permitted error for the pair.
    return null;
  }

}
