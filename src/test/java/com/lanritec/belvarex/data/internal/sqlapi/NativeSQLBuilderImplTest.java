/*
 * Calls select twice on a fresh builder, first with a plain field and then with a COUNT aggregate,
 * and then inspects the content the builder returns.
 */
package com.lanritec.belvarex.data.internal.sqlapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;

import org.junit.Test;

/**
 * The query content a native SQL builder puts together from its calls.
 */
public class NativeSQLBuilderImplTest {

    @Test
    public void aggregateInALaterSelectGroupsTheColumnsSelectedBefore() {
        NativeSQLBuilderImpl builder = new NativeSQLBuilderImpl();
        builder.select(NativeSQL.field("T", "pyStatus", "Status"));
        // This aggregate comes after the plain field has already been selected.
        builder.select(NativeSQL.aggregateField(AggregateType.COUNT, "T", "pzInsKey", "Total"));

        NativeSQLContent content = builder.getContent();
        // Once an aggregate is selected, the earlier plain field no longer counts as a list field
        // but becomes the only group field, known by its alias Status.
        assertTrue(content.getListFields().isEmpty());
        assertEquals(1, content.getGroupFields().size());
        assertEquals("Status", content.getGroupFields().get(0).getColumnAlias());
    }
}
