/*
 * Static factory for page type descriptors identified by a class name.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;

/**
 * Page type builder.
 */
public class ASTPageTypeBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * ASTFieldRemoveBuilder builds the same type from the class name of a resolved page record.
     */
    public static ASTPageType pageType(final String className) {
        return new ASTPageType(className);
    }

    private ASTPageTypeBuilder() { }
}
