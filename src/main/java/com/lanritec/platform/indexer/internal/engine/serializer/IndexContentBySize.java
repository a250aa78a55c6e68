/*
 * Immutable pair of an IndexContent and a byte size, as returned by
 * IndexContentToIndexContentBySizeConverter.packageAttachments, where the size is the sum of the
 * packaged attachment sizes.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.indexer.IndexContent;

public class IndexContentBySize {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexContent indexContent;
    private final long sizeInBytes;

    public IndexContentBySize(final IndexContent indexContent, final long sizeInBytes) {
        this.indexContent = indexContent;
        this.sizeInBytes = sizeInBytes;
    }

    public IndexContent getIndexContent() {
        return indexContent;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }
}
