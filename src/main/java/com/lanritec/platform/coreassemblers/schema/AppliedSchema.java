package com.lanritec.platform.coreassemblers.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

/**
 * A schema used for rule types that are run against a page or class
 */
@Schema
public class AppliedSchema extends StaticSchema {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Holds the class the rule applies to; WhenParser reads it as the page type the generated unit
     * runs against.
     */
    private ValueLocation<String> pyClassName;

    public ValueLocation<String> getClassName() {
        return pyClassName;
    }

}
