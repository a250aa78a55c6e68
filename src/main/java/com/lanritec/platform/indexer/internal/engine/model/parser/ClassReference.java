/*
 * Value pair handed to the scan when a page property is met, naming the class at the other end and
 * whether its pages are embedded. It is immutable and defines no equality of its own.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

/**
 * A page property of a published class seen from the class it refers to: the page class, and
 * whether the pages are embedded in the instance or refer to instances of their own.
 */
class ClassReference {

    private final String referencedClass;
    private final boolean embedded;

    ClassReference(String referencedClass, boolean embedded) {
        this.referencedClass = referencedClass;
        this.embedded = embedded;
    }

    String getReferencedClass() {
        return referencedClass;
    }

    boolean isEmbedded() {
        return embedded;
    }
}
