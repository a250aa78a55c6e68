/*
 * Pairs the property bag to index for a referenced page with the optional entity its class maps
 * to. The two factories always supply a bag, so EMPTY_REFERENCE is the only empty instance.
 * Readers get both parts through Optional and test isEmpty before indexing anything of the page.
 */
package com.lanritec.platform.indexer.engine.model.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;

import java.util.Objects;
import java.util.Optional;

/**
 * What a page property of an indexed instance refers to for indexing: the properties of its
 * page(s) to index, and the entity of the page's class when the group maps that class to one. An
 * empty reference indexes nothing of the page.
 */
public final class ResolvedReference {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Both fields are null, so getEntity and getPropertyBag return empty Optionals and isEmpty
     * returns true.
     */
    public static final ResolvedReference EMPTY_REFERENCE = new ResolvedReference(null, null);

    private final IndexableEntity entity;

    private final IndexablePropertyBag propertyBag;

    private ResolvedReference(IndexableEntity entity, IndexablePropertyBag propertyBag) {
        this.entity = entity;
        this.propertyBag = propertyBag;
    }

    /**
     * The page is indexed with the properties of the entity its class is mapped to.
     */
    public static ResolvedReference withEntityMapping(IndexableEntity entity, IndexablePropertyBag propertyBag) {
        return new ResolvedReference(Objects.requireNonNull(entity), Objects.requireNonNull(propertyBag));
    }

    /**
     * The page is indexed with the properties the referring property itself declares.
     */
    public static ResolvedReference withoutEntityMapping(IndexablePropertyBag propertyBag) {
        return new ResolvedReference(null, Objects.requireNonNull(propertyBag));
    }

    public Optional<IndexableEntity> getEntity() {
        return Optional.ofNullable(entity);
    }

    public Optional<IndexablePropertyBag> getPropertyBag() {
        return Optional.ofNullable(propertyBag);
    }

    /**
     * Looks only at the bag: a reference built withoutEntityMapping has no entity, yet it is not
     * empty, because its bag still lists properties to index.
     */
    public boolean isEmpty() {
        return null == propertyBag;
    }
}
