package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Specifies the entities mapping schema between the external format and <code>ClipboardPage</code>/<code>ClipboardProperty</code> and
 * vice versa.
 */
public interface EntityMap
{
    /**
     * Version string
     */
    final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Adds mapping between a clipboard entity and a data stream entity. The mapping applies in the direction(s) given by the
     * {@link MappingDirection MappingDirection} the map was created with.
     * <p>
     * If <code>ClipboardEntity.getPageClass()</code> is empty, the destination is a scalar property. Otherwise, this refers to a page type.
     *
     * @param aClipboardEntity entity in <code>ClipboardProperty</code> classification
     * @param aDataStreamEntity entity in data stream representation
     *
     * @throws IllegalArgumentException if the page class is wrong type or the definition is invalid
     */
    public void addMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aDataStreamEntity);

    /**
     * Adds mapping between a clipboard entity and a data stream entity, with option to exclude this entity from serialization.
     *
     * @param aClipboardEntity
     *            entity in <code>ClipboardProperty</code> classification
     * @param aDataStreamEntity
     *            entity in data stream representation
     * @param aExcludeFromSerialization
     *            whether or not to exclude this mapping from serialization
     * @throws IllegalArgumentException
     *             if the page class is wrong type or the definition is invalid
     */
    public void addMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aDataStreamEntity, boolean aExcludeFromSerialization);

    /**
     * Adds an update-context mapping between a clipboard entity and a data stream entity.
     *
     * @param aClipboardEntity
     *            entity in <code>ClipboardProperty</code> classification
     * @param aDataStreamEntity
     *            entity in data stream representation
     * @throws IllegalArgumentException
     *             if the page class is wrong type or the definition is invalid
     */
    public void addUpdateContextMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aDataStreamEntity);

    /**
     * Retrieves clipboard mapping from its JSON counterpart.
     *
     * @param aDataStreamEntity
     *            entity in json representation
     * @return ClipboardEntity.
     * @throws IllegalArgumentException
     *             if mapping does not exist.
     */
    public ClipboardEntity getClipboardEntity(DataStreamEntity aDataStreamEntity) throws IllegalArgumentException;

    /**
     * Returns the corresponding entity (which may itself consist of contexts).
     *
     * @param aClipboardEntity the mapped clipboard entity
     * @return JSON Entity, or null if no mapping exists.
     */
    public DataStreamEntity getDataStreamEntity(ClipboardEntity aClipboardEntity);

    /**
     * Method to add properties to be skipped during JSON mapping.
     * Properties added are specified names (Entity mapping names without context or mapping names in case of a flat map). JSON will skip all properties with the same
     * name during serialization/deserialization. For example, specifying "Name" will skip all properties with name "Name". Contexts are
     * ignored.
     *
     * @param aPropertyName
     *            The name of the Clipboard Property whose JSON counterpart should be skipped. MUST NOT be empty.
     */
    void skipProperty(String aPropertyName);

    /**
     * Removes property from the list of those ignored during mapping.
     *
     * @param aPropertyName
     *            The property to remove. Specify as property name without context (i.e., use "Name" not "Address.Name").
     */
    public void removeSkippedProperty(String aPropertyName);

    /**
     * Whether or not to automatically create multidimensional page lists / value lists when required, or fail in these situations.
     *
     * @param aCreateAsNeeded
     *            indicates whether or not to auto-create p-lists
     */
    void createMultidimensionalArrays(boolean aCreateAsNeeded);

    /**
     * Checks if entity mapping indicates we should create multidimensional arrays as needed.
     *
     * @return true if entity mapping indicates we should create multidimensional arrays as needed.
     */
    boolean shouldCreateMultidimensionalArrays();

     /**
      * Signals that the page list represented by the given <code>ClipboardEntity</code> should be converted to a scalar list,
      * using pages of type <code>aClipboardPageClass</code>.
      *
      *
      * @param aClipboardPageListEntity page list <code>ClipboardEntity</code>
      * @param aClipboardPageClass the page class of the list's pages
      */
    void convertPageListToScalarList(ClipboardEntity aClipboardPageListEntity, String aClipboardPageClass);

    /**
     * Set the pagelist class to be used for the top level pagelist when mapping.
     *
     * @param aPageClass Page class to use for top level pagelist
     *
     * @throws IllegalArgumentException if the page class name is not valid
     */
    public void setTopLevelPageListClass(String aPageClass);

    /**
     * Get the pagelist class to be used for the top level pagelist when mapping.
     *
     * @return Page class to use for top level pagelist
     */
    public String getTopLevelPageListClass();


    /**
     * Sets the preferred date format for serialization (see {@link DateFormat DateFormat}).
     *
     * @param aDateFormat
     *            The preferred date format.
     */
    public void setDateFormat(DateFormat aDateFormat);

    /**
     * Returns the date format the corresponding {@link EntityMap EntityMap} is using for serialization (see {@link DateFormat
     * DateFormat}).
     *
     * @return {@link DateFormat DateFormat}
     */
    public DateFormat getDateFormat();

    /**
     * Sets the behavior (see {@link EmptyMappingOption EmptyMappingOption}) AutoMap takes when encountering null or empty string values.
     *
     * @param aOption
     *           Behavior to be taken when encountering null or empty string values.
     */
    public void setAutomapEmptyBehavior(EmptyMappingOption aOption);

    /**
     * A method for retrieving the specified behavior (see {@link EmptyMappingOption EmptyMappingOption}) AutoMap is taking when encountering null or empty string values.
     *
     * @return The specified behavior.
     */
    public EmptyMappingOption getAutomapEmptyBehavior();

    /**
     * Adds a mapping whose data stream entity is the target of an append-and-map operation.
     *
     * @param aClipboardEntity
     *            control entity type to target for append
     * @param aAppendTargetEntity
     *            <code>JSONEntity</code> entity type to append operation to
     *
     * @see DataStreamEntity#getDepth()
     * @see #addMapping(ClipboardEntity, DataStreamEntity)
     * @see #addMapping(ClipboardEntity, DataStreamEntity, boolean)
     * @see DataStreamEntity#getContext()
     */
    public void addAppendAndMapToMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aAppendTargetEntity);

    /**
     * Set whether scalar arrays should automatically be converted to value lists.
     *
     * @param aConvertScalarArraysToValueLists If true, will automatically map string arrays to value lists, unless it is overridden in a
     * MapTo.
     */
    public void setConvertScalarArraysToValueLists(boolean aConvertScalarArraysToValueLists);

    /**
     * Whether to automatically convert string arrays to value lists.
     *
     * @return If true, will automatically map string arrays to value lists.
     */
    public boolean getConvertScalarArraysToValueLists();

}
