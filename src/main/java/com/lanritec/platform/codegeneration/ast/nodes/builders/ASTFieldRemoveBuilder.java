/*
 * Builds remove nodes for a named expression, choosing between a plain translatable expression and
 * a callback that resolves a page type later. isTopLevelPage picks the branch from the text of the
 * name alone. In the callback branch the node starts with an UNKNOWN type. The page class is
 * looked up through the ILELBridge only when the callback strategy is applied.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTCallback;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldRemove;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.function.BiFunction;

public class ASTFieldRemoveBuilder {
    private static final String VERSION = "$Id:$";

    public static ASTFieldRemove remove(final ValueLocation<String> valueLocation, final String expression) {

        // For example "Customer" takes the callback path, while "Customer.Name", "D_List" and
        // "Declare_X" take the plain path.
        if(isTopLevelPage(expression)) {
            final ASTTranslatableExpression expr = new ASTTranslatableExpression(valueLocation, expression, ASTTypeName.UNKNOWN);
            final ASTCallback callback = ASTCallbackBuilder.callback(valueLocation, new BiFunction<ILELBridge, ILExpression, ASTStatement>() {
                @Override
                public ASTStatement apply(final ILELBridge ilelBridge, final ILExpression ilExpression) {
                    // Resolves the original expression string, which the anonymous class captures
                    // from the enclosing method, and casts the result to ILPageRecordType.
                    final ILPageRecordType recordType = (ILPageRecordType) ilelBridge.getPageDirectoryRecordType().resolve(expression);
                    return new ASTTranslatableExpression(valueLocation, expression, new ASTPageType(recordType.getPageClass().getClassName()));
                }
            }, expr);
            return new ASTFieldRemove(valueLocation, callback);
        } else {
            final ASTTranslatableExpression expr = new ASTTranslatableExpression(valueLocation, expression, ASTTypeName.UNKNOWN);
            return new ASTFieldRemove(valueLocation, expr);
        }
    }

    private static boolean isTopLevelPage(String record)
    {
        // True only when the name has no dot and starts with neither D_ nor Declare_.
        return  (record.contains(".") || record.startsWith("D_") || record.startsWith("Declare_")) == false;
    }

    private ASTFieldRemoveBuilder() { }
}
