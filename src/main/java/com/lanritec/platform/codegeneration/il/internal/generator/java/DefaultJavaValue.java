/*
 * Produces the JavaParser expression for an IL type's default value, as a visitor reached through
 * of(type). Scalars get literals such as "", 0, 0.0 and false, or null for decimal and date-like
 * scalars. Page, property and parameter-page types get null cast to the matching class, so the
 * expression keeps a static type. Every supplier builds a new node on each call, because a
 * JavaParser node has a single parent and reusing one instance would move it between trees.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.util.function.Supplier;

public class DefaultJavaValue extends ExceptionThrowingTypeVisitor<Expression>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * These are suppliers rather than shared constant nodes, so each returned expression is a new
     * AST node that can be attached in its own place.
     */
    private final Supplier<Expression> EMPTY_STRING     = () -> new StringLiteralExpr("");
    private final Supplier<Expression> EMPTY_CHAR       = () -> new CharLiteralExpr("");
    private final Supplier<Expression> ZERO_INT         = () -> new IntegerLiteralExpr("0");
    private final Supplier<Expression> ZERO_DOUBLE      = () -> new DoubleLiteralExpr("0.0");
    private final Supplier<Expression> FALSE_BOOLEAN    = () -> new BooleanLiteralExpr(false);
    private final Supplier<Expression> NULL             = () -> new NullLiteralExpr();

    /**
     * Wraps a fresh null in a cast, giving (java.util.Date) null, so the expression is typed as
     * Date rather than as a bare null. The type name is fully qualified.
     */
    private final Supplier<Expression> DEFAULT_DATE = () -> new CastExpr(new ClassOrInterfaceType("java.util.Date"), NULL.get());

    private final Supplier<Expression> DEFAULT_PAGE = () -> new CastExpr(new ClassOrInterfaceType("ClipboardPage"),NULL.get());

    private final Supplier<Expression> DEFAULT_PROPERTY = () -> new CastExpr(new ClassOrInterfaceType("ClipboardProperty"), NULL.get());

    private final Supplier<Expression> DEFAULT_PARAMETER_PAGE = () -> new CastExpr(new ClassOrInterfaceType("ParameterPage"), NULL.get());

    @Override
    public Expression visit(ILScalar scalar) {
        // DECIMAL, DATE, DATETIME and TIMEOFDAY yield an uncast null literal. Any scalar not
        // listed throws with a message naming that scalar.
        switch (scalar) {
            case TEXT: return EMPTY_STRING.get();
            case INTEGER: return ZERO_INT.get();
            case DECIMAL: return NULL.get();
            case DOUBLE: return ZERO_DOUBLE.get();
            case TRUEFALSE: return FALSE_BOOLEAN.get();
            case CHARACTER: return EMPTY_CHAR.get();
            case DATE: return NULL.get();
            case DATETIME: return NULL.get();
            case TIMEOFDAY: return NULL.get();
            default: throw new UnsupportedOperationException("The default type for " + scalar + " is not yet handled.");
        }
    }

    @Override
    public Expression visit(ILPageRecordType pageRecordType)
    {
        return DEFAULT_PAGE.get();
    }


    /**
     * A type variable defaults to its bound's default. For example, a variable bounded by TEXT
     * yields "". If the bound is itself a type variable, the recursion continues.
     */
    @Override
    public Expression visit(ILTypeVariable typeVariable)  {
        return typeVariable.getBound().accept(this);
    }

    @Override
    public Expression visit(ILValueType valueType)  {
        return NULL.get();
    }

    /**
     * Group, list and cell record types all default to (ClipboardProperty) null.
     */
    @Override
    public Expression visit(ILGroupType groupType)  {
        return DEFAULT_PROPERTY.get();
    }

    @Override
    public Expression visit(ILListType listType)  {
        return DEFAULT_PROPERTY.get();
    }

    @Override
    public Expression visit(ILCellRecordType cellRecordType)  {
        return DEFAULT_PROPERTY.get();
    }

    @Override
    public Expression visit(ILPlatformRecordType platformRecordType)  {

        // This is an identity comparison, so only the DATE_RECORD instance gets the Date cast.
        // Every other platform record yields an uncast null.
        if (platformRecordType == PlatformRecords.DATE_RECORD ) {

           return DEFAULT_DATE.get();
        }

        return NULL.get();
    }

    @Override
    public Expression visit(ILParamRecordType paramRecordType)
    {
        return DEFAULT_PARAMETER_PAGE.get();
    }

    /**
     * Equivalent to type.accept(this). Type kinds without an override here go to the base visitor.
     */
    public Expression of(ILType type)  {
        return type.accept(this);
    }

}
