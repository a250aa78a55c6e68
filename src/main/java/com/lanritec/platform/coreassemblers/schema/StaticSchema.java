/*
 * Declares the fields shared by static rule schemas: rule name, rule class, a parameter list and a
 * pages-and-classes list. Each field is held in a ValueLocation or ListLocation, and the getters
 * return that location rather than its value, so callers read it with value(). Subclasses such as
 * AppliedSchema and WhenSchema add their own fields on top.
 */
package com.lanritec.platform.coreassemblers.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

/**
 * A schema used for rule types that are "static"
 */
@Schema
public class StaticSchema {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ValueLocation<String> pyRuleName;
    private ValueLocation<String> pxObjClass;
    private ListLocation<Parameter> pyParameters;
    private ListLocation<PagesAndClasses> pyPagesAndClasses;

    /**
     * Returns the pxObjClass location, which WhenParser reads as the rule class for the unit's
     * second page type.
     */
    public ValueLocation<String> getRuleType() {
        return pxObjClass;
    }

    public ValueLocation<String> getRuleName() {
        return pyRuleName;
    }

    public ListLocation<Parameter> getParams() {
        return pyParameters;
    }

    public ListLocation<PagesAndClasses> getPagesandClasses() {
        return pyPagesAndClasses;
    }

    /**
     * One entry of the pyParameters list, pairing a parameter's name with its type.
     */
    @Schema
    public static class Parameter {

        private ValueLocation<String> pyParametersParamName;
        private ValueLocation<String> pyParametersParamType;

        public ValueLocation<String> getParamType() {
            return pyParametersParamType;
        }

        public ValueLocation<String> getParamName() {
            return pyParametersParamName;
        }
    }

    /**
     * One entry of the pyPagesAndClasses list; getpageClass returns the class location and
     * getPageName returns the page location.
     */
    @Schema
    public static class PagesAndClasses {

        private ValueLocation<String> pyPagesAndClassesPage;
        private ValueLocation<String> pyPagesAndClassesClass;

        public ValueLocation<String> getpageClass() {
            return pyPagesAndClassesClass;
        }

        public ValueLocation<String> getPageName() {
            return pyPagesAndClassesPage;
        }
    }

    /**
     * Reads the location's value and passes it to StringUtils.isBlank; prop itself must not be
     * null, since value() is called on it directly.
     */
    public static boolean isBlankTextProp(ValueLocation<String> prop) {
        return StringUtils.isBlank(prop.value());
    }
}
