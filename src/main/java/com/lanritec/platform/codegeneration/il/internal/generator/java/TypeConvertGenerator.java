/*
 * Builds the Java for one ILTypeConvert node. It first tries a direct read of a page property.
 * Otherwise it generates the source and converts it by double dispatch on the target type and the
 * source type.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.typeconvert.ConversionDispatcher;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.ILType;

/**
 * Generates the Java of a type conversion. A property of a page is read directly as the target
 * type; any other source is generated and then converted by the converter that the target type
 * selects for the source type.
 */
public class TypeConvertGenerator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final JavaCodeGenerator delegate;

    private final ILTypeConvert typeConvert;

    private final PageAccessGenerator pageAccessGenerator;

    public TypeConvertGenerator(JavaCodeGenerator delegate, ILTypeConvert typeConvert, PageAccessGenerator pageAccessGenerator) {
        this.delegate = delegate;
        this.typeConvert = typeConvert;
        this.pageAccessGenerator = pageAccessGenerator;
    }

    public Expression generate() {
        // A null result means the page-access generator cannot read this conversion directly. The
        // source is generated only after that check, so it is never generated and then thrown
        // away.
        Expression directRead = pageAccessGenerator.generateRead(typeConvert);
        if (directRead != null) {
            return directRead;
        }
        Expression source = (Expression) typeConvert.getSource().accept(delegate);
        ILType from = typeConvert.getSource().getType();
        ILType to = typeConvert.getType();
        if (from.equals(to)) {
            return source;
        }
        // The target type picks a converter through ConversionDispatcher, and the source type's
        // accept then runs that converter. The converter returns the converted expression, or
        // throws for a pair it does not support.
        return from.accept(to.accept(new ConversionDispatcher(source)));
    }
}
