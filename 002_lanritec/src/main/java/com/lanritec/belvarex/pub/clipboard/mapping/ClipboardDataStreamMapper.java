package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.Reader;
import java.io.Writer;

/**
 * The interface ClipboardDataStreamMapper provides functionality for transforming the Clipboard Page
 * model to a data stream.
 * 
 */
public interface ClipboardDataStreamMapper {

    /**
     * Registered at interface initialization, so it runs on first access to this constant.
     */
    public static final String VERSION = ModuleVersion
            .register("$Id: ClipboardDataStreamMapper.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    /**
     * Turns the clipboard page and all its primitive and page subproperties into a stream.
     * 
     * @param aPage - the <code>ClipboardPage</code> to be written to the stream
     * 
     * @param aWriter the data stream output writer
     */

    public void serialize(ClipboardPage aPage, Writer aWriter);

    /**
     * Turns the clipboard property (if its a nested page, the entire heirarchy) into a stream.
     * 
     * @param aProperty the <code>ClipboardProperty</code> to be serialized
     * 
     * @param aWriter the data stream output writer
     */

    public void serialize(ClipboardProperty aProperty, Writer aWriter);

    /**
     * Turns the clipboard page and all its primitive and page subproperties into a stream using the
     * passed in <code>EntityMap</code>.
     * 
     * @param aPage the <code>ClipboardPage</code> to be serialized
     * 
     * @param aWriter the data stream output writer
     * @param aEntityMap intermediary EntityMap instance for mapping elements to Clipboard properties and data stream entities 
     */
    public void serialize(ClipboardPage aPage, Writer aWriter, EntityMap aEntityMap);

    /**
     * Turns the clipboard <code>ClipboardProperty</code> and all its primitive and page
     * subproperties into a stream using the passed in <code>EntityMap</code>.
     * 
     * @param aProperty the <code>ClipboardProperty</code> to be serialized
     * @param aWriter the output data stream writer
     * @param aEntityMap intermediary instance for mapping elements to Clipboard properties and data stream entities
     */
    public void serialize(ClipboardProperty aProperty, Writer aWriter, EntityMap aEntityMap);

    /**
     * Distributes data from an input stream which represents a top level clipboard page to that page's primitive and page
     * subproperties.<br>  
     * @param aPage - the clipboard page to map top level page data elements to
     * @param aReader - the data stream input reader
     */
    public void deserialize(ClipboardPage aPage, Reader aReader);

    /**
     * Distributes data from an input stream which represents a property (primitive property,
     * primitive list, page, or page list) to that property and if a page or page list, recursively
     * allocates its primitive and page subproperties.
     * 
     * @param aProperty - the <code>ClipboardProperty</code> to store the property data in
     * @param aReader - the data stream input reader
     */
    public void deserialize(ClipboardProperty aProperty, Reader aReader);

    /**
     * Distributes data from an input stream which represents a top level clipboard page to that
     * page's primitive and page subproperties using the passed in <code>EntityMap</code>.
     * 
     * @param aPage - the top level <code>ClipboardPage</code> to store the data in
     * @param aReader - the data stream input reader
     * @param aEntityMap intermediary instance for mapping elements to Clipboard properties and data stream entities
     */
    public void deserialize(ClipboardPage aPage, Reader aReader, EntityMap aEntityMap);

    /**
     * Distributes data from an input stream which represents a property (primitive property, primitive list,  page, or page list) to that property and if a page or page list, recursively
     * allocates its primitive and page subproperties.
     * 
     * @param aProperty - the <code>ClipboardProperty</code> to store the property data in
     * @param aReader - the data stream input reader
     * @param aEntityMap intermediary instance for mapping elements to Clipboard properties and data stream entities
     */
    public void deserialize(ClipboardProperty aProperty, Reader aReader, EntityMap aEntityMap);

    /**
     * Get the default <code>EntityMapBuilder</code> instance
     * 
     * @return EntityMapBuilder for the appropriate format
     */
    public EntityMapBuilder getEntityMapBuilder();

}
