/*
 * Projection field that adds a FieldType to the name, alias and optional sort description kept by
 * ProjectionField.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;

public class Field extends ProjectionField implements SortableField {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final FieldType fieldType;

    public Field(final String name, final String alias, final FieldType fieldType) {
        // Delegates to the full constructor with a null sort description.
        this(name, alias, fieldType, null);
    }

    public Field(final String name,
                 final String alias,
                 final FieldType fieldType,
                 final SortDescription sortDescription) {
        super(name, alias, sortDescription);
        // Stored without a null check, so getFieldType can return null.
        this.fieldType = fieldType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }
}
