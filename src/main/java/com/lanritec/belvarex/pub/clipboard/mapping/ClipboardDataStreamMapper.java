package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.Reader;
import java.io.Writer;

/**
 * Mapper for converting between Pega Rules Clipboard Property and PageList/Page types and arbitrary data stream formats. Currently, JSON is
 * the supported {@link DataFormat DataFormat}.
 * <p>
 * Implementations of this interface SHOULD be threadsafe. Operations on data streams are specified by methods SERIALIZE and DESERIALIZE,
 * which refer to the act of converting Clipboard Property values to/from data-stream-syntax data. Mapping can be controlled by using an
 * {@link EntityMap EntityMap}.
 * <p>
 * To access an <code>ClipboardDataStreamMapper</code>, use {@link com.lanritec.belvarex.pub.services.ServiceFactory#createDataStreamMapper(DataFormat)
 * ServiceFactory} to create an instance as follows:
 * <pre>
 *  {@code
 *
 *  ClipboardDataStreamMapper jsonMapper = ServiceFactory.createDataStreamMapper(DataFormat.JSON);
 *  // Do some mapping..
 *  }
 * </pre>
 *
 * @see DataFormat
 * @see com.lanritec.belvarex.pub.services.ServiceFactory#getServices()
 * @see com.lanritec.belvarex.pub.services.ServiceFactory#createDataStreamMapper(DataFormat)
 *
 */
public interface ClipboardDataStreamMapper
{
    /**
     * Version string
     */
    final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Deserialize a unique, top level clipboard page from a data stream into a ClipboardPage type. Valid in-memory JSON will always
     * have a top-level unique page. A top level unique page will be created if the data stream represents a JSONVisitor Entity and those
     * entities have a common, non blank parent. If no top-level page (or >1) page exists, this method will throw an exception.
     * <p>
     * Specified by DESERIALIZE, which indicates conversion from an external data stream format to a unique ClipboardPage.
     *
     * @param aPage
     *            target unique ClipboardPage to map properties to
     * @param aReader
     *            data to map
     * @throws IllegalArgumentException
     *             if the top level entity is a scalar value.
     * @throws IllegalArgumentException
     *             if there is no <i>on-pattern</i> top level entity (but defined entities could parse out)
     * @throws IllegalArgumentException
     *             if there are unassociated entities outside of the top level entity
     */
    public void deserialize(ClipboardPage aPage, Reader aReader);

    /**
     * Deserialize a data stream into a ClipboardProperty type. This can be used when top level data stream entity is a potentially
     * non-unique page. For example, JSON data with an array as top-level entity can be mapped to either a pagelist or value list property
     * depending on the target property type. In-memory JSON data format always indicates a unique, top-level page.
     * <p>
     * Specified by DESERIALIZE, which indicates conversion from an external data stream format to a unique Clipboard Property.
     *
     * @param aProperty
     *            target property to map values to
     * @param aReader
     *            data to map
     * @throws IllegalArgumentException
     *             if target ClipboardProperty is of invalid mode (e.g., {@link com.lanritec.belvarex.pub.clipboard.Mode#PAGE Page}.
     * @throws IllegalArgumentException
     *             if there are unassociated entities at any level.
     */
    public void deserialize(ClipboardProperty aProperty, Reader aReader);

    /**
     * Deserialize a data stream into a ClipboardPage type using an {@link EntityMap EntityMap} to control data-mapping. Valid in-memory
     * JSON will always have a top-level unique page. A top level unique page will be created if the data stream represents a
     * JSONVisitor Entity and those entities have a common, non blank parent. If no top-level page (or >1) page exists, this method
     * will throw an exception. Specified by DESERIALIZE, which indicates conversion from an external data stream format to a unique
     * ClipboardPage.
     *
     * @param aPage
     *            target unique ClipboardPage to map properties to
     * @param aReader
     *            data to map
     * @param aMap
     *            {@link EntityMap EntityMap} which defines relationships between external data entities and Clipboard Page types
     *            and properties
     * @throws IllegalArgumentException
     *             if the top level entity is a scalar value.
     * @throws IllegalArgumentException
     *             if there is no <i>on-pattern</i> top level entity (but defined entities could parse out)
     * @throws IllegalArgumentException
     *             if there are unassociated entities outside of the top level entity
     */
    public void deserialize(ClipboardPage aPage, Reader aReader, EntityMap aMap);

    /**
     * Deserialize a data stream into a ClipboardProperty type using an {@link EntityMap EntityMap} to control data-mapping. Valid
     * in-memory JSON will always have a top-level unique page. This can be used when top-level data stream entity is a potentially
     * non-unique page. For example, JSON with an array top-level entity can be mapped to either a pagelist or valuelist property
     * depending on the target property type.
     * <p>
     * Specified by DESERIALIZE, which indicates conversion from external data stream format to a unique Clipboard Property.
     *
     * @param aProperty
     *            target property to map values to
     * @param aReader
     *            data to map
     * @param aMap
     *            {@link EntityMap EntityMap} which defines relationships between external data entities and Clipboard Page types
     *            and properties
     * @throws IllegalArgumentException
     *             if target ClipboardProperty is of invalid mode
     * @throws IllegalArgumentException
     *             if there are unassociated entities at any level.
     */
    public void deserialize(ClipboardProperty aProperty, Reader aReader, EntityMap aMap);

    /**
     * Serialize a Clipboard Page into a data stream. Specified by SERIALIZE, which indicates conversion from a unique ClipboardPage to
     * an external data stream format.
     *
     * @param aPage
     *            Clipboard Page properties to map
     * @param aWriter
     *            data stream to write to
     *
     */
    public void serialize(ClipboardPage aPage, Writer aWriter);

    /**
     * Serialize a Clipboard Property into a data stream. Specified by SERIALIZE, which indicates conversion from a unique
     * ClipboardPage to an external data stream format.
     *
     * @param aProperty
     *            Clipboard Property to map
     * @param aWriter
     *            data stream to write to
     */
    public void serialize(ClipboardProperty aProperty, Writer aWriter);

    /**
     * Serialize a Clipboard Page into a data stream using an {@link EntityMap EntityMap} to control data-mapping. Specified by SERIALIZE,
     * which indicates conversion from a unique ClipboardPage to an external data stream format.
     *
     * @param aPage
     *            Clipboard Page properties to mapped
     * @param aWriter
     *            data stream to write to
     * @param aMap
     *            {@link EntityMap EntityMap} which defines relationships between target data stream entities and Clipboard Page types and
     *            properties
     */
    public void serialize(ClipboardPage aPage, Writer aWriter, EntityMap aMap);

    /**
     * Serialize a Clipboard Property into a data stream using an {@link EntityMap EntityMap} to control data-mapping. Specified by
     * SERIALIZE, which indicates conversion from a unique ClipboardPage to an external data stream format.
     *
     * @param aProperty
     *            Clipboard Property to map
     * @param aWriter
     *            data stream to write to
     * @param aMap
     *            {@link EntityMap EntityMap} which defines relationships between target data stream entities and Clipboard Page types and
     *            properties
     */
    public void serialize(ClipboardProperty aProperty, Writer aWriter, EntityMap aMap);

    /**
     * Get an {@link EntityMapBuilder EntityMapBuilder}
     *
     * @return EntityMapBuilder
     *
     */
    public EntityMapBuilder getEntityMapBuilder();

}
