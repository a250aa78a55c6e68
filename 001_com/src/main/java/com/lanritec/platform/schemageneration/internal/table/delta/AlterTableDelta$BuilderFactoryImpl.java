package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer;
import com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils;

import javax.inject.Inject;

/**
 * Holds the injected renderers and catalog utils and passes them to every Builder it creates.
 */
class BuilderFactoryImpl implements BuilderFactory {

        private final ColumnRenderer columnRenderer;
        private final IndexRenderer indexRenderer;
        private final PrimaryKeyRenderer primaryKeyRenderer;
        private final ZosCatalogUtils zCatUtils;

        @Inject
        public BuilderFactoryImpl(ColumnRenderer aColumnRenderer, IndexRenderer aIndexRenderer,
                                  PrimaryKeyRenderer aPrimaryKeyRenderer, ZosCatalogUtils aZCatUtils) {
            columnRenderer = aColumnRenderer;
            indexRenderer = aIndexRenderer;
            primaryKeyRenderer = aPrimaryKeyRenderer;
            zCatUtils = aZCatUtils;
        }

        @Override
        public Builder create() {
            // Creates a new Builder on every call, so column and index lists never carry over
            // between deltas.
            return new Builder(columnRenderer, indexRenderer, primaryKeyRenderer, zCatUtils);
        }
    }
