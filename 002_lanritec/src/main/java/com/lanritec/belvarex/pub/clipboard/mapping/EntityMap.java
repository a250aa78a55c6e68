package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Interface EntityMap is the container for mappings between clipboard page elements and their corresponding data stream entities. 
 * The mappings are built using entities created by the {@link EntityMapBuilder}.
 */
public interface EntityMap {

    public static final String VERSION = ModuleVersion
            .register("$Id: EntityMap.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    /**
     * Creates a mapping between a clipboard page component and a data stream Entity.<br>
     */
    public void addMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aDataStreamEntity);

    /**
     * Creates a mapping between a clipboard page component and a data stream Entity.
     * 
     * @param aSynchListPages - Only applicable to page lists.
     */
    public void addMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aDataStreamEntity, boolean aSynchListPages);
    
    /**
     * Creates a mapping used to update the context of the mapping.
     */
    public void addUpdateContextMapping(ClipboardEntity aClipboardEntity, DataStreamEntity aDataStreamEntity);

    /**
     * Looks up the data stream entity mapped to the given clipboard entity.
     */
    public DataStreamEntity getDataStreamEntity(ClipboardEntity aClipboardEntity);

    /**
     * Reverse lookup. It may throw IllegalArgumentException, so callers should handle the case
     * where no mapping fits.
     */
    public ClipboardEntity getClipboardEntity(DataStreamEntity aDataStreamEntity) throws IllegalArgumentException;

    /**
     * Creates a skip mapping for a clipboard entity.<br>
     * Skip mappings exclude specific clipboard entities from mapping; other entities are
     * mapped normally.
     * 
     * @param aEntityName
     *            - the name of the entity which should be excluded from automatic mapping.
     */
    public void skipProperty(String aEntityName);
    
    /**
     * remove applied skipping
     * @param aEntityName
     */
    public void removeSkippedProperty(String aEntityName);

    /**
     * Sets whether multi-dimensional arrays should be created.
     * 
     * @param aEnabled
     *            - true to create multi-dimensional arrays
     */
    public void createMultidimensionalArrays(boolean aEnabled);

    /**
     * Returns the value last set through createMultidimensionalArrays.
     */
    public boolean shouldCreateMultidimensionalArrays();

    /**
     * Inform the EntityMap that a page list should be converted to a scalar list.
     */
    public void convertPageListToScalarList(ClipboardEntity aClipboardPageListEntity, String aDataTablePropertyName);

    /** Used by convertPageListToScalarList */
    public void setTopLevelPageListClass(String aClass);

    /** Used by convertPageListToScalarList */
    public String getTopLevelPageListClass();

    /**
     * Sets the global date format.
     * 
     * @param aDateFormat
     *            - the global date format
     */
    public void setDateFormat(DateFormat aDateFormat);

    /**
     * Returns the global date format
     * 
     * @return - the global date format
     */
    public DateFormat getDateFormat();

    /**
     * Maps a page list entity to a data stream entity so that mapped items are appended to the
     * list.
     */
    public void addAppendAndMapToMapping(ClipboardEntity aClipboardPageListEntity, DataStreamEntity aDataStreamEntity);

    /** set if scalar arrays should be converted into value lists */
    public void setConvertScalarArraysToValueLists(boolean aConvertScalarArraysToValueLists);
    
    /**
     * Returns the value last set through setConvertScalarArraysToValueLists.
     */
    public boolean getConvertScalarArraysToValueLists();
}
