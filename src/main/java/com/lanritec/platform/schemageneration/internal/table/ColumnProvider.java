/*
 * Looks up a column by name, returning empty when none matches.
 */
package com.lanritec.platform.schemageneration.internal.table;

import java.util.Optional;

public interface ColumnProvider {
    String VERSION = "$Id:$";

    Optional<Column> getColumnByName(String name);
}
