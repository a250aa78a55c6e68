package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * Represents the definition of a subproperty from a clipboard page, formatted as the
 * representation of a property within a data stream.
 * 
 */
public interface ClipboardEntity {

    /**
     * Return the name of the component.
     * 
     * @return Name of the component as a string
     */
    public String getName();

    /**
     * Return an array of hierarchical elements (contexts) for the component.
     * 
     * @return Array of hierarchy elements from the root as strings
     */
    public String[] getContext();

    /**
     * Return the depth of the component.
     * 
     * @return Depth of the component
     */
    public int getDepth();

    /**
     * Return a boolean indicating whether the component is empty.
     * 
     * @return True if the component is empty
     */
    public boolean isEmpty();

    /**
     * Class of the page this entity belongs to.
     */
    public String getPageClass();

    /**
     * Builds a parent entity from this entity's context path rather than from a stored reference.
     */
    public ClipboardEntity inferParentFromContext();

}
