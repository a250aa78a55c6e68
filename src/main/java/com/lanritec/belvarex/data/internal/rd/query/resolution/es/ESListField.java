/*
 * List-type projection field for Elasticsearch that adds nothing of its own, passing the source
 * field and sort field name straight to ESProjectionField.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;

/**
 * Resolved List field for Elasticsearch executor.
 */
public class ESListField extends ESProjectionField {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ESListField(ProjectionField field, String sortFieldName) {
        super(field, sortFieldName);
    }
}
