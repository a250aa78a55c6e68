/*
 * Turns an intermediate-language binary operation into a JavaParser expression, choosing how to
 * write it from the operator and the scalar type of the left operand. A two-dimensional
 * SwitchTable, built once when the class is initialised, maps each operator and type pair to a
 * stateless Generator strategy. The strategies are: a plain Java operator, a compareTo call
 * checked against zero, an equals call that may be negated, a method call on the left operand, and
 * a static helper call for decimal division. The public generate method looks up the strategy,
 * applies it to the two operand expressions, and throws when the strategy returns null, which is
 * how unsupported combinations are reported. main prints the whole table as markdown so the
 * mapping can be inspected.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.util.SwitchTable;

/**
 * Generates java expressions for il binary operations
 */
public class BinaryOperatorGenerator
{
    /**
     * Registers the given marker string with ModuleVersion when the class loads; the field itself
     * is never read, hence the suppressed warning.
     */
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Simple binary operator operating on a native type
     */
    private static class NativeGenerator
            implements Generator
    {
        /**
         * JavaParser operator written between the two operands, for example PLUS or
         * GREATER_EQUALS.
         */
        private final BinaryExpr.Operator op;

        NativeGenerator(BinaryExpr.Operator op)
        {
            this.op = op;
        }

        @Override
        public Expression generate(Expression left, Expression right)
        {
            // The operand expressions are inserted exactly as given, so left a, right b and op
            // MULTIPLY give the tree for a * b.
            return new BinaryExpr(left, right, op);
        }

        @Override
        public String toString()
        {
            return "Native " + op;
        }
    }

    /**
     * Shared literal used as the right-hand side of every comparison built by CompareToGenerator.
     */
    static final Expression ZERO = new IntegerLiteralExpr("0");

    /**
     * Compares using the compareTo method and compares the return value to zero
     */
    private static class CompareToGenerator
            implements Generator
    {
        /**
         * Relational operator applied to the compareTo result, not to the operands themselves.
         */
        private final BinaryExpr.Operator op;

        CompareToGenerator(BinaryExpr.Operator op)
        {
            this.op = op;
        }

        @Override
        public Expression generate(Expression left, Expression right)
        {
            // Relies on the sign of compareTo: left a, right b and op LESS give a.compareTo(b) <
            // 0, while op EQUALS gives a.compareTo(b) == 0.
            return new BinaryExpr(
                    JavaParserHelper.createMethodCallExpr(left, "compareTo", right),
                    ZERO,
                    op);
        }

        @Override
        public String toString()
        {
            return "CompareTo " + op;
        }
    }

    /**
     * Compares two java objects using equals with optional negation
     */
    private static class ObjectEqualityGenerator
            implements Generator
    {
        /**
         * When true the equals call is logically inverted, turning equality into inequality.
         */
        private final boolean negate;

        ObjectEqualityGenerator(boolean negate)
        {
            this.negate = negate;
        }

        @Override
        public Expression generate(Expression left, Expression right)
        {
            // The left operand is the receiver, so the generated code calls equals on the left
            // value with the right value as its argument.
            Expression equals = JavaParserHelper.createMethodCallExpr(left, "equals", right);
            if (negate)
            {
                // The call is wrapped in an EnclosedExpr before the complement is applied, so the
                // printed result is !(a.equals(b)) with the whole call inside the parentheses.
                equals = new UnaryExpr(new EnclosedExpr(equals), UnaryExpr.Operator.LOGICAL_COMPLEMENT);
            }
            return equals;
        }

        @Override
        public String toString()
        {
            // Gives "Object equals" or "Object not equals", depending on negate.
            return "Object" + (negate ? " not " : " ") + "equals";
        }
    }

    /**
     * Calls a method on the left expression with the right expression as its argument
     */
    private static class ObjectMethodGenerator
            implements Generator
    {
        /**
         * Name of the instance method invoked on the left operand; the right operand is its only
         * argument.
         */
        private final String method;

        ObjectMethodGenerator(String method)
        {
            this.method = method;
        }

        @Override
        public Expression generate(Expression left, Expression right)
        {
            // For method "add", left a and right b give a.add(b); for "equalsIgnoreCase" they give
            // a.equalsIgnoreCase(b).
            return JavaParserHelper.createMethodCallExpr(left, method, right);
        }

        @Override
        public String toString()
        {
            return "Method left." + method + "(right)";
        }
    }

    /**
     * Something that can generate a Java expression given the left and right expressions
     */
    private interface Generator
    {
        /**
         * Returns the expression for left and right combined, or null when the combination has no
         * Java form; generate converts that null into an exception.
         */
        Expression generate(Expression left, Expression right);
    }

    /**
     * The native strategies hold no mutable state, so one instance of each is shared by every
     * table cell that uses it.
     */
    private static final Generator nativeAnd = new NativeGenerator(BinaryExpr.Operator.AND);
    private static final Generator nativeDivide = new NativeGenerator(BinaryExpr.Operator.DIVIDE);
    private static final Generator nativeEquals = new NativeGenerator(BinaryExpr.Operator.EQUALS);
    private static final Generator nativeGreater = new NativeGenerator(BinaryExpr.Operator.GREATER);
    private static final Generator nativeGreaterEquals = new NativeGenerator(BinaryExpr.Operator.GREATER_EQUALS);
    private static final Generator nativeLess = new NativeGenerator(BinaryExpr.Operator.LESS);
    private static final Generator nativeLessEquals = new NativeGenerator(BinaryExpr.Operator.LESS_EQUALS);
    private static final Generator nativeMinus = new NativeGenerator(BinaryExpr.Operator.MINUS);
    private static final Generator nativeNotEquals = new NativeGenerator(BinaryExpr.Operator.NOT_EQUALS);
    private static final Generator nativeOr = new NativeGenerator(BinaryExpr.Operator.OR);
    private static final Generator nativePlus = new NativeGenerator(BinaryExpr.Operator.PLUS);
    private static final Generator nativeRemainder = new NativeGenerator(BinaryExpr.Operator.REMAINDER);
    private static final Generator nativeTimes = new NativeGenerator(BinaryExpr.Operator.MULTIPLY);

    /**
     * Comparison strategies for types compared through compareTo; the EQUALS and NOT_EQUALS forms
     * also serve the equality rows for DECIMAL and the date and time types.
     */
    private static final Generator compareToEquals = new CompareToGenerator(BinaryExpr.Operator.EQUALS);
    private static final Generator compareToGreater = new CompareToGenerator(BinaryExpr.Operator.GREATER);
    private static final Generator compareToGreaterEquals = new CompareToGenerator(BinaryExpr.Operator.GREATER_EQUALS);
    private static final Generator compareToLess = new CompareToGenerator(BinaryExpr.Operator.LESS);
    private static final Generator compareToLessEquals = new CompareToGenerator(BinaryExpr.Operator.LESS_EQUALS);
    private static final Generator compareToNotEquals = new CompareToGenerator(BinaryExpr.Operator.NOT_EQUALS);

    /**
     * Equality for TEXT goes through equals, and inequality through the negated form.
     */
    private static final Generator objectEquals = new ObjectEqualityGenerator(false);
    private static final Generator objectNotEquals = new ObjectEqualityGenerator(true);
    /**
     * Serves only the EQUAL_IGNORE_CASE row, and only for TEXT.
     */
    private static final Generator equalsIgnoreCase = new ObjectMethodGenerator("equalsIgnoreCase");

    /**
     * These method-call strategies cover DECIMAL arithmetic; add and subtract are also used for
     * DATE, DATETIME and TIMEOFDAY in the addition and subtraction rows.
     */
    private static final Generator bigDecimalAdd = new ObjectMethodGenerator("add");
    private static final Generator bigDecimalSubtract = new ObjectMethodGenerator("subtract");
    private static final Generator bigDecimalMultiply = new ObjectMethodGenerator("multiply");
    private static final Generator bigDecimalRemainder = new ObjectMethodGenerator("remainder");
    private static final Generator bigDecimalDivide = new Generator()
    {
        @Override
        public Expression generate(Expression left, Expression right)
        {
            // Emits a static call on a fully qualified name, FUAUtil.divide(left, right), so the
            // generated source needs no import for the helper; both operands are passed as
            // arguments instead of one being the receiver.
            return JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),"divide",left,right);
        }

        @Override
        public String toString()
        {
            return "FUAUtil divide";
        }
    };

    /**
     * Placed in every cell the rows mark as unsupported, and also passed to the table factory
     * along with the rows.
     */
    private static final Generator notSupported = new Generator()
    {
        @Override
        public Expression generate(Expression left, Expression right)
        {
            // Null is the only signal of an unsupported combination; generate checks for it and
            // throws instead of emitting an expression.
            return null;
        }

        @Override
        public String toString()
        {
            return "Not supported";
        }
    };

    /**
     * This static initializer calls the row methods, which read the generator fields declared
     * above. Java runs static initializers in textual order, so those fields must stay above this
     * one or the rows would capture nulls. The table is keyed first by operator and then by scalar
     * type, and each row lists one column for each of the nine scalar types.
     */
    private static final SwitchTable<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> binOpTable = SwitchTable.switchTable(ILBinaryOperation.ILBinaryOp.class, ILScalar.class, notSupported,
            getEqualRow(),
            getNotEqualRow(),
            getEqualIgnoreCaseRow(),
            getDivisionRow(),
            getAdditionRow(),
            getSubtractionRow(),
            getMultiplicationRow(),
            getModRow(),
            getGreaterEqualRow(),
            getGreaterRow(),
            getLessEqualRow(),
            getLessRow(),
            getAndRow(),
            getOrRow());

    /**
     * TEXT compares with equals, DECIMAL and the date and time types compare through
     * compareTo(...) == 0, and INTEGER, DOUBLE and TRUEFALSE use the plain == operator; CHARACTER
     * has no equality.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getEqualRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.EQUAL,
                SwitchTable.column(ILScalar.TEXT, objectEquals),
                SwitchTable.column(ILScalar.INTEGER, nativeEquals),
                SwitchTable.column(ILScalar.DECIMAL, compareToEquals),
                SwitchTable.column(ILScalar.DOUBLE, nativeEquals),
                SwitchTable.column(ILScalar.TRUEFALSE, nativeEquals),
                SwitchTable.column(ILScalar.DATE, compareToEquals),
                SwitchTable.column(ILScalar.DATETIME, compareToEquals),
                SwitchTable.column(ILScalar.TIMEOFDAY, compareToEquals),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Mirrors the equality row column by column: negated equals for TEXT, compareTo(...) != 0 for
     * DECIMAL and the temporal types, and != for the native types.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getNotEqualRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.NOT_EQUAL,
                SwitchTable.column(ILScalar.TEXT, objectNotEquals),
                SwitchTable.column(ILScalar.INTEGER, nativeNotEquals),
                SwitchTable.column(ILScalar.DECIMAL, compareToNotEquals),
                SwitchTable.column(ILScalar.DOUBLE, nativeNotEquals),
                SwitchTable.column(ILScalar.TRUEFALSE, nativeNotEquals),
                SwitchTable.column(ILScalar.DATE, compareToNotEquals),
                SwitchTable.column(ILScalar.DATETIME, compareToNotEquals),
                SwitchTable.column(ILScalar.TIMEOFDAY, compareToNotEquals),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Case-insensitive equality exists only for TEXT; every other column yields an
     * IllegalStateException from generate.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getEqualIgnoreCaseRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.EQUAL_IGNORE_CASE,
                SwitchTable.column(ILScalar.TEXT, equalsIgnoreCase),
                SwitchTable.column(ILScalar.INTEGER, notSupported),
                SwitchTable.column(ILScalar.DECIMAL, notSupported),
                SwitchTable.column(ILScalar.DOUBLE, notSupported),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * INTEGER and DOUBLE use the Java / operator, so when the generated operands are Java integer
     * types the quotient is truncated, for example 7 / 2 gives 3. DECIMAL goes through the static
     * helper rather than a method on the left operand.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getDivisionRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.DIVISION,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, nativeDivide),
                SwitchTable.column(ILScalar.DECIMAL, bigDecimalDivide),
                SwitchTable.column(ILScalar.DOUBLE, nativeDivide),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * TEXT and CHARACTER also map to the native + operator, which in Java concatenates when either
     * operand is a String. DECIMAL and the three date and time types call add on the left operand,
     * so a DATE sum is written as left.add(right).
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getAdditionRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.ADDITION,
                SwitchTable.column(ILScalar.TEXT, nativePlus),
                SwitchTable.column(ILScalar.INTEGER, nativePlus),
                SwitchTable.column(ILScalar.DECIMAL, bigDecimalAdd),
                SwitchTable.column(ILScalar.DOUBLE, nativePlus),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, bigDecimalAdd),
                SwitchTable.column(ILScalar.DATETIME, bigDecimalAdd),
                SwitchTable.column(ILScalar.TIMEOFDAY, bigDecimalAdd),
                SwitchTable.column(ILScalar.CHARACTER, nativePlus));
    }

    /**
     * Same layout as addition, except TEXT and CHARACTER have no subtraction; DECIMAL and the
     * temporal types call subtract on the left operand.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getSubtractionRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.SUBTRACTION,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, nativeMinus),
                SwitchTable.column(ILScalar.DECIMAL, bigDecimalSubtract),
                SwitchTable.column(ILScalar.DOUBLE, nativeMinus),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, bigDecimalSubtract),
                SwitchTable.column(ILScalar.DATETIME, bigDecimalSubtract),
                SwitchTable.column(ILScalar.TIMEOFDAY, bigDecimalSubtract),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Only the numeric types INTEGER, DOUBLE and DECIMAL can be multiplied; every date, text and
     * boolean column is unsupported.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getMultiplicationRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.MULTIPLICATION,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, nativeTimes),
                SwitchTable.column(ILScalar.DECIMAL, bigDecimalMultiply),
                SwitchTable.column(ILScalar.DOUBLE, nativeTimes),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * MODULUS maps to the Java % operator, whose result takes the sign of the dividend for native
     * types, for example -7 % 3 gives -1; DECIMAL calls remainder on the left operand.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getModRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.MODULUS,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, nativeRemainder),
                SwitchTable.column(ILScalar.DECIMAL, bigDecimalRemainder),
                SwitchTable.column(ILScalar.DOUBLE, nativeRemainder),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * TEXT, DECIMAL and the temporal types compare through compareTo(...) >= 0, and INTEGER and
     * DOUBLE use >= directly; booleans and characters cannot be ordered here.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getGreaterEqualRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.GREATER_EQUAL,
                SwitchTable.column(ILScalar.TEXT, compareToGreaterEquals),
                SwitchTable.column(ILScalar.INTEGER, nativeGreaterEquals),
                SwitchTable.column(ILScalar.DECIMAL, compareToGreaterEquals),
                SwitchTable.column(ILScalar.DOUBLE, nativeGreaterEquals),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, compareToGreaterEquals),
                SwitchTable.column(ILScalar.DATETIME, compareToGreaterEquals),
                SwitchTable.column(ILScalar.TIMEOFDAY, compareToGreaterEquals),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Same split as the greater-or-equal row, with the strict > operator, for example
     * a.compareTo(b) > 0 for TEXT.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getGreaterRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.GREATER,
                SwitchTable.column(ILScalar.TEXT, compareToGreater),
                SwitchTable.column(ILScalar.INTEGER, nativeGreater),
                SwitchTable.column(ILScalar.DECIMAL, compareToGreater),
                SwitchTable.column(ILScalar.DOUBLE, nativeGreater),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, compareToGreater),
                SwitchTable.column(ILScalar.DATETIME, compareToGreater),
                SwitchTable.column(ILScalar.TIMEOFDAY, compareToGreater),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Same split as the greater-or-equal row, with <= applied either to the operands or to the
     * compareTo result.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getLessEqualRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.LESS_EQUAL,
                SwitchTable.column(ILScalar.TEXT, compareToLessEquals),
                SwitchTable.column(ILScalar.INTEGER, nativeLessEquals),
                SwitchTable.column(ILScalar.DECIMAL, compareToLessEquals),
                SwitchTable.column(ILScalar.DOUBLE, nativeLessEquals),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, compareToLessEquals),
                SwitchTable.column(ILScalar.DATETIME, compareToLessEquals),
                SwitchTable.column(ILScalar.TIMEOFDAY, compareToLessEquals),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Same split as the greater-or-equal row, with the strict < operator.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getLessRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.LESS,
                SwitchTable.column(ILScalar.TEXT, compareToLess),
                SwitchTable.column(ILScalar.INTEGER, nativeLess),
                SwitchTable.column(ILScalar.DECIMAL, compareToLess),
                SwitchTable.column(ILScalar.DOUBLE, nativeLess),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, compareToLess),
                SwitchTable.column(ILScalar.DATETIME, compareToLess),
                SwitchTable.column(ILScalar.TIMEOFDAY, compareToLess),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Only TRUEFALSE supports AND; the JavaParser AND operator prints as &&, so the generated code
     * short-circuits and skips the right operand when the left is false.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getAndRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.AND,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, notSupported),
                SwitchTable.column(ILScalar.DECIMAL, notSupported),
                SwitchTable.column(ILScalar.DOUBLE, notSupported),
                SwitchTable.column(ILScalar.TRUEFALSE, nativeAnd),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Only TRUEFALSE supports OR; the operator prints as ||, so the right operand is skipped when
     * the left is true.
     */
    private static SwitchTable.Row<ILBinaryOperation.ILBinaryOp, ILScalar, Generator> getOrRow()
    {
        return SwitchTable.row(ILBinaryOperation.ILBinaryOp.OR,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, notSupported),
                SwitchTable.column(ILScalar.DECIMAL, notSupported),
                SwitchTable.column(ILScalar.DOUBLE, notSupported),
                SwitchTable.column(ILScalar.TRUEFALSE, nativeOr),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Generates a binary operator expression
     *
     * @param left     The left expression
     * @param right    The right expression
     * @param operator The operator
     * @param type     The type of the left expression
     * @return An expression representing the (left operator right)
     */
    public static Expression generate(Expression left, Expression right, ILBinaryOperation.ILBinaryOp operator, ILScalar type)
    {
        // Only the left operand's type selects the cell; the right operand is assumed to suit the
        // same strategy, and its type is not checked here.
        Generator generator = binOpTable.lookup(operator, type);
        // Strategies build new expression nodes around the given operands, so the caller passes in
        // operand trees and gets back a single combined tree.
        Expression result = generator.generate(left, right);
        // A null result means the cell held notSupported, for example AND with TEXT, which
        // produces the message "Binary operator AND is invalid for type TEXT".
        if(result == null)
        {
            throw new IllegalStateException(String.format("Binary operator %s is invalid for type %s", operator, type));
        }
        return result;
    }

    /**
     * Prints the operator table as markdown
     *
     * @param args Unused
     */
    public static void main(String[] args)
    {
        // Prints the operator and type table produced by SwitchTable.toMarkdown to standard
        // output.
        System.out.println(binOpTable.toMarkdown());
    }
}
