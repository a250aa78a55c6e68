/*
 * Maps parameter type nodes from the AST to the type-name strings used in generated code by
 * visiting each node. Scalar types go through a switch on their kind, list types take the name of
 * their element type by visiting it again, page types give "Text", value types give "Value", and
 * parameter page types return their own stored type string. Nodes handed to handle throw instead
 * of getting a name.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTParameterPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.ast.types.ASTValueType;
import com.lanritec.platform.codegeneration.ast.types.visitors.DefaultActionTypeNameVisitor;

/**
 * This visitor converts the Java representation of the parameter type to the generated class name (const value)
 */
public class DefaultParameterTypeDecoder extends DefaultActionTypeNameVisitor<String>
    {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected String handle(ASTTypeName node)
        {
        // Throwing here means a type node without a matching visit method fails loudly instead of
        // producing a wrong class name.
        throw new UnsupportedOperationException("Unknown parameter type: " + node);
        }

    @Override
    public String visit(ASTPageType pageType)
        {
        return "Text";
        }

    @Override
    public String visit(ASTListType listType)
        {
        // A list is named after its element type, so a list of INTEGER scalars yields "Integer"; a
        // list of lists recurses until it reaches a non-list type.
        return listType.getValueType().accept(this);
        }

    @Override
    public String visit(ASTScalarType scalarType)
        {
        switch (scalarType.getType())
            {
            case TEXT:
                return "String";
            case INTEGER:
                return "Integer";
            case DECIMAL:
                return "Decimal";
            case DOUBLE:
                return "Double";
            case TRUEFALSE:
                return "Boolean";
            case DATE:
                return "Date";
            case DATETIME:
                return "DateTime";
            case TIMEOFDAY:
                return "TimeOfDay";
            default:
                // Any scalar kind without a case here throws, so each new kind needs its own case.
                throw new IllegalArgumentException("Unsupported ASTScalarType: " + scalarType.getType());
            }
        }

    @Override
    public String visit(ASTValueType valueType)
        {
        return "Value";
        }

    @Override
    public String visit(ASTParameterPageType parameterPageType)
        {
        // The node's parameter type string is returned as is, with no mapping or check.
        return parameterPageType.getParamType();
        }
    }
