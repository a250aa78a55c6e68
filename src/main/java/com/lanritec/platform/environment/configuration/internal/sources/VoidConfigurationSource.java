/*
 * Source with no entries under any chosen type: read gives null or the default, and isEmpty is
 * true.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.SourceType;

import java.util.Collections;

/**
 * Configuration source that is always empty.
 */
public class VoidConfigurationSource extends MapBasedConfigurationSource {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public VoidConfigurationSource(SourceType sourceType) {
        // Collections.emptyMap is immutable, so any put into configuration would throw
        // UnsupportedOperationException.
        super(Collections.emptyMap(), sourceType);
    }
}
