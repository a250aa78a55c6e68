package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * The side of the entity in a mapping that is in the in-memory representation of the Pega Rules dictionary.
 *
 *
 */
public interface ClipboardEntity
{
    /**
     * Return name of the entity. This can be a unique top-level property name, a property name, or page class name.
     */
    String getName();

    /**
     * Return context of the entity, if any. May be empty array but not null. For example, address.state has context address.
     */
    String[] getContext();

    /**
     * Return depth of context, or nesting level of the context.
     */
    int getDepth();

    /**
     * Determine if local entity is of a scalar type (empty string) or a page (non-empty string).
     *
     * @return if local entity is scalar (^String.nonBlank(pageClass)) or page ( String.nonBlank(pageClass)).
     */
    boolean isEmpty();

    /**
     * @return page class, or empty string if the entity is scalar.
     */
    String getPageClass();

    /**
     * Infers the parent entity of this entity from its context.
     *
     * @return the parent ClipboardEntity
     */  
   
    ClipboardEntity inferParentFromContext();
    
    /**
     * @return EmptyMappingOption, the option to be used when the JSON has null or empty string values.
     */
    public EmptyMappingOption getEmptyMappingOption();
}
