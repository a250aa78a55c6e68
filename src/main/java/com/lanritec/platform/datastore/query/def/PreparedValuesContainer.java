/*
 * Exposes the collection of prepared values that a query carries.
 */
package com.lanritec.platform.datastore.query.def;

import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

import java.util.Collection;

public interface PreparedValuesContainer {

    Collection<Value> getPreparedValues();
}
