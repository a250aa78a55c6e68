/*
 * Translates an IL unary operation applied to an already generated Java expression, by looking up
 * a generator in a table indexed by operator and scalar type. NOT is supported only on TRUEFALSE,
 * and POSITIVE on INTEGER, DECIMAL and DOUBLE returns the operand unchanged. NEGATIVE uses Java
 * minus for INTEGER and DOUBLE and a negate() call for DECIMAL. Every other listed combination
 * maps to notSupported, whose null result makes generate throw.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.util.SwitchTable;

public class UnaryOperatorGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Wraps the operand as !expr; nativeNegative below wraps it as -expr.
     */
    private static final Generator nativeNot = new NativeGenerator(UnaryExpr.Operator.LOGICAL_COMPLEMENT);
    private static final Generator nativeNegative = new NativeGenerator(UnaryExpr.Operator.MINUS);
    /**
     * Returns the same node untouched, since a unary plus adds nothing.
     */
    private static final Generator noOp = new Generator() {
        @Override
        public Expression generate(Expression expr) {
            return expr;
        }

        @Override
        public String toString() {
            return "No Op";
        }
    };
    /**
     * Builds a negate() call on the operand, e.g. x becomes x.negate(), because Java's minus
     * operator cannot apply to the object DECIMAL values are held in.
     */
    private static final Generator bigDecimalNegative = new Generator() {
        @Override
        public Expression generate(Expression expr) {
            return JavaParserHelper.createMethodCallExpr(expr, "negate");
        }

        @Override
        public String toString() {
            return "BigDecimal negate";
        }
    };

    /**
     * Its null result is the signal that generate turns into an IllegalStateException.
     */
    private static final Generator notSupported = new Generator() {
        @Override
        public Expression generate(Expression expr) {
            return null;
        }

        @Override
        public String toString() {
            return "Not supported";
        }
    };


    /**
     * The table takes one row per operator, each naming a generator for the nine scalar columns
     * shown in the header comment; notSupported is also passed to the table itself.
     */
    private static final SwitchTable<ILUnaryOperation.ILUnaryOp, ILScalar, Generator> unaryOpTable = SwitchTable.switchTable(
            ILUnaryOperation.ILUnaryOp.class,
            ILScalar.class,
            notSupported,
            //               TEXT            INTEGER           DECIMAL          DOUBLE           TRUEFALSE        DATE             DATETIME         TIMEOFDAY        CHARACTER
            getNotOpRow(),
            getPositiveRow(),
            getNegativeRow()
    );

    /**
     * For example, (x, NEGATIVE, DECIMAL) gives x.negate(), while (x, NOT, TEXT) throws "Unary
     * operator NOT is invalid for type TEXT".
     */
    public static Expression generate(Expression expr, ILUnaryOperation.ILUnaryOp op, ILScalar type) {
        Expression result = unaryOpTable.lookup(op, type).generate(expr);
        if (result == null)
            throw new IllegalStateException(String.format("Unary operator %s is invalid for type %s", op, type));
        return result;
    }

    private static SwitchTable.Row<ILUnaryOperation.ILUnaryOp, ILScalar, Generator> getNotOpRow() {
        return SwitchTable.row(ILUnaryOperation.ILUnaryOp.NOT,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, notSupported),
                SwitchTable.column(ILScalar.DECIMAL, notSupported),
                SwitchTable.column(ILScalar.DOUBLE, notSupported),
                SwitchTable.column(ILScalar.TRUEFALSE, nativeNot),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    private static SwitchTable.Row<ILUnaryOperation.ILUnaryOp, ILScalar, Generator> getPositiveRow() {
        return SwitchTable.row(ILUnaryOperation.ILUnaryOp.POSITIVE,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, noOp),
                SwitchTable.column(ILScalar.DECIMAL, noOp),
                SwitchTable.column(ILScalar.DOUBLE, noOp),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    private static SwitchTable.Row<ILUnaryOperation.ILUnaryOp, ILScalar, Generator> getNegativeRow() {
        return SwitchTable.row(ILUnaryOperation.ILUnaryOp.NEGATIVE,
                SwitchTable.column(ILScalar.TEXT, notSupported),
                SwitchTable.column(ILScalar.INTEGER, nativeNegative),
                SwitchTable.column(ILScalar.DECIMAL, bigDecimalNegative),
                SwitchTable.column(ILScalar.DOUBLE, nativeNegative),
                SwitchTable.column(ILScalar.TRUEFALSE, notSupported),
                SwitchTable.column(ILScalar.DATE, notSupported),
                SwitchTable.column(ILScalar.DATETIME, notSupported),
                SwitchTable.column(ILScalar.TIMEOFDAY, notSupported),
                SwitchTable.column(ILScalar.CHARACTER, notSupported));
    }

    /**
     * Returns the translated expression, or null when the combination is unsupported.
     */
    private interface Generator {
        Expression generate(Expression expr);
    }

    /**
     * Wraps the operand in a UnaryExpr with a fixed operator; its label reads, e.g., Native MINUS.
     */
    private static class NativeGenerator implements Generator {
        private final UnaryExpr.Operator op;

        NativeGenerator(UnaryExpr.Operator op) {
            this.op = op;
        }

        @Override
        public Expression generate(Expression expr) {
            return new UnaryExpr(expr, op);
        }

        @Override
        public String toString() {
            return "Native " + op;
        }
    }

    /**
     * Prints the operator table as markdown.
     */
    public static void main(String args[]) {
        System.out.println(unaryOpTable.toMarkdown());
    }
}
