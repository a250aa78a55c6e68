package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTCallback;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 *
 * Builders for callback nodes.
 */
public class ASTCallbackBuilder {

    /**
     * Registers this module's version string once, when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Builds a callback statement for expressions that do not require children to be translated.
     * @param expression AST linked to the call back expression
     * @param strategy transformation strategy used to convert source expression to code
     * @param <E> expression within callback
     * @return ASTCallback
     */
    public static <E extends ASTExpression, S extends ASTStatement> ASTCallback<E, S> callback(
            final E expression,
            final Function<ILExpression, S> strategy) {
        // Null value location, so this callback carries no debug position.
        return new ASTCallback<E, S>(null, expression, strategy);
    }

    /**
     * Builds a callback statement for expressions that do not require children to be translated.
     * @param valueLocation debug information
     * @param expression AST linked to the call back expression
     * @param strategy transformation strategy used to convert source expression to code
     * @param <E> expression within callback
     * @return ASTCallback
     */
    public static <E extends ASTExpression, S extends ASTStatement> ASTCallback<E, S> callback(
            final ValueLocation valueLocation,
            final E expression,
            final Function<ILExpression, S> strategy) {
        return new ASTCallback<E, S>(valueLocation, expression, strategy);
    }

    /**
     * Builds a callback node with prepared strategy.
     * @param valueLocation debug information
     * @param strategy transformation strategy used to convert source expression to code
     * @param expression AST linked to the call back expression
     * @param <S> statement within callback
     * @param <E> expression within callback
     * @return ASTCallback
     */
    public static <E extends ASTExpression, S extends ASTStatement> ASTCallback callback(
            final ValueLocation valueLocation,
            final BiFunction<ILELBridge, ILExpression, S> strategy,
            final E expression) {
        return new ASTCallback(valueLocation, strategy, expression);
    }

    private ASTCallbackBuilder() { }
}
