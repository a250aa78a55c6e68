package com.lanritec.platform.coreassemblers.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

/**
 * A schema used for rule types that are run against a page or class and are
 * circumstanced by a property or date
 */
public class CircumstancedSchema extends AppliedSchema {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ValueLocation<String> pyCircumstanceProp;
    private ValueLocation<String> pyCircumstanceDateProp;

    /**
     * Both circumstance accessors return the raw location; nothing here checks whether the value
     * is blank.
     */
    public ValueLocation<String> getCircumstanceProp() {
        return pyCircumstanceProp;
    }

    public ValueLocation<String> getCircumstanceDateProp() {
        return pyCircumstanceDateProp;
    }

}
