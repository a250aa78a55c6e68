/*
 * Builds a field expression that also carries an aggregate type. From creates these for a report's
 * aggregate fields and puts them in the same selection list as plain fields.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;

/**
 * A field expression with an aggregate type.
 */
public class AggregateFieldExpression extends FieldExpression {

    private static final String VERSION = ModuleVersion.register("$Id$");

    public AggregateFieldExpression(
            String aName,
            String aAlias,
            ColumnType aColumnType,
            AggregateType aggregateType) {
        // The superclass sets the name, alias and column type, so only the aggregate type is
        // stored here, and it may be null.
        super(aName, aAlias, aColumnType);
        setAggregateType(aggregateType);
    }

    private AggregateType fieldAggregateType;

    public AggregateType getAggregateType() {
        return fieldAggregateType;
    }

    private void setAggregateType(AggregateType aggregateType) {
        fieldAggregateType = aggregateType;
    }

}
