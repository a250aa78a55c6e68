/*
 * Resolves property references for ProjectionField instances with no behaviour of its own. The
 * constructor hands the class index structure and validation-only flag to
 * ESAbstractPropertyReferenceResolver, so the lookup inherited from that class applies unchanged.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

@SuppressWarnings({"java:S2972",
        "java:S1602", // squid issues
        "lgtm[java/dead-class]"
})
class ESGroupPropertyReferenceResolver extends ESAbstractPropertyReferenceResolver<ProjectionField> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    ESGroupPropertyReferenceResolver(final ClassIndexStructure classIndexStructure, final boolean validationOnlyMode) {
        super(classIndexStructure, validationOnlyMode);
    }

}
