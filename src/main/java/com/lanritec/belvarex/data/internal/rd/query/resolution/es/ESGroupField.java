/*
 * Group field for Elasticsearch queries: an ESProjectionField built from a projection field, with
 * the field's own name passed as the second constructor argument.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;

@SuppressWarnings({"java:S1192", "java:S2972", "java:S1602" // squid issues
})
public class ESGroupField extends ESProjectionField {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ESGroupField(ProjectionField field) {
        super(field, field.getName());
    }

}
