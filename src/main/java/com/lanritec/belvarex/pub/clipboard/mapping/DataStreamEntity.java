package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * The side of the entity in a mapping that is from the external data stream. Data stream entities are IDs, metadata, or property names that
 * have a representation in Clipboard Page/Property representation.
 * <p>
 *
 *
 */
public interface DataStreamEntity
{
    /**
     * @return Return name of the entity. This can be a JSON true entity name or in-context property name in Clipboard Page syntax.
     * */
    String getName();

    /**
     * Return contexts of entity. May be empty array but not null. For example, address.state has context address.
     */
    String[] getContext();

    /**
     * Return depth of context, or nesting level of the context.
     */
    int getDepth();

    /**
     * Determine if local entity is of a scalar type or a page.
     *
     * @return whether the local entity is scalar or a page.
     */
    boolean isEmpty();
}
