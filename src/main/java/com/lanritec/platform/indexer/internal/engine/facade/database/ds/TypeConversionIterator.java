/*
 * Wraps a page iterator and converts each page into IndexContent for the entity as next() is
 * called; hasNext and close pass straight through to the wrapped iterator.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPageToIndexContentConverter;
import com.lanritec.platform.search.indexer.IndexContent;

/**
 * Turns each page of the wrapped iterator into index content of the entity as it is read; closing
 * it closes the wrapped iterator.
 */
public class TypeConversionIterator implements DatabaseIterator<IndexContent> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardPageToIndexContentConverter typeConverter;
    private final IndexableEntity entity;
    private final DatabaseIterator<ClipboardPage> pages;

    public TypeConversionIterator(ClipboardPageToIndexContentConverter typeConverter, IndexableEntity entity,
            DatabaseIterator<ClipboardPage> pages) {
        this.typeConverter = typeConverter;
        this.entity = entity;
        this.pages = pages;
    }

    @Override
    public boolean hasNext() {
        return pages.hasNext();
    }

    @Override
    public IndexContent next() {
        // There is no end check of its own: past the end, the wrapped iterator's next() throws, as
        // the page iterators in this package do with NoSuchElementException. Conversion errors
        // propagate from the converter unchanged.
        return typeConverter.toIndexContent(pages.next(), entity);
    }

    @Override
    public void close() throws Exception {
        pages.close();
    }
}
