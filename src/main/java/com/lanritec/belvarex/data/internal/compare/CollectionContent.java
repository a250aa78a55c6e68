package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * This interface represents a pega-list or pega-map style clipboard property page within a clipboard. This will be
 * broken down into $CollectionDocuments which help perform the comparison between Collections of different size.
 * This interface acts to provide a uniform way of working with SourcePageDocuments and CollectionDocuments. This
 * will help abstract the logic to determine the difference between different page layouts. 
 */
public interface CollectionContent extends ContainerContent 
{
    /**
     * Registers this file's version string with the module registry once, when the interface is
     * first initialised.
     */
    String VERSION = ModuleVersion.register("$Id: CollectionContent.java 164423 2015-11-19 19:59:47Z AlexMorgan $");
    /**
     * Get the children of this collection node.
     * It is expected that definitions may break this collection down in different ways; therefore it is up to the
     * class to break apart the collection. The caller shouldn't know if it is a sourcedocument or collection document
     * being returned; however it is known that this can only be the child type and not the parent.
     *
     * @return The set of elements within the collection. This doesn't necessarilly represent all of the elements.
     */
    List<ContainerContent> getChildren();
}
