/*
 * Decides whether an ES field type can hold a report property of a given type, and whether a
 * property type is textual. Numeric, integer, date, date-time and true/false property types each
 * map to specific field types, and every other property type needs a text field.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.platform.search.searcher.FieldType;

import java.util.EnumSet;

/**
 * Validates property type coming from ReportFramework against property type coming from ES.
 */
@SuppressWarnings({"PMD.CommentRequired", "PMD.CyclomaticComplexity"})
class EsTypeValidator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    // This set is read only by isText. isFieldTypeCompatible does not consult it and reaches text
    // types through its default branch.
    private static final EnumSet<PropertyType> TEXT_TYPES = EnumSet.of(PropertyType.TEXT,
            PropertyType.LITERAL, PropertyType.STRING, PropertyType.IDENTIFIER, PropertyType.PASSWORD,
            PropertyType.TEXTENCRYPTED);

    boolean isFieldTypeCompatible(FieldType fieldType, PropertyType propertyType) {
        switch (propertyType) {
            case DOUBLE:
            case DECIMAL:
            case AMOUNT:
            case NUMBER:
                return fieldType == FieldType.NUMBER;
            case INTEGER:
                return fieldType == FieldType.INTEGER;
            case DATE:
                return fieldType == FieldType.DATE;
            case DATETIME:
                return fieldType == FieldType.DATE_TIME;
            case TRUEFALSE:
                // A true/false property accepts a boolean field or a text field.
                return fieldType == FieldType.BOOLEAN || fieldType == FieldType.TEXT;
            default:
                // Every property type not listed above, including all the text types, passes only
                // against a TEXT field.
                return fieldType == FieldType.TEXT;
        }
    }

    boolean isText(PropertyType propertyType) {
        return TEXT_TYPES.contains(propertyType);
    }
}
