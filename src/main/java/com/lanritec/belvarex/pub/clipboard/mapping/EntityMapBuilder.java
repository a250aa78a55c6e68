package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Methods to build {@link EntityMap} objects and their {@link DataStreamEntity} and {@link ClipboardEntity} components.
 * <p>
 * To access an <code>EntityMapBuilder</code>, use {@link com.lanritec.belvarex.pub.services.ServiceFactory ServiceFactory} to create an
 * instance of <code>EntityMapBuilder</code> as follows:
 *
 * <pre>
 * {@code
 *
 * ServiceFactory serviceFactory = ServiceFactory.getServices();
 * ClipboardDataStreamMapper jsonMapper = serviceFactory.createDataStreamMapper(DataFormat.JSON);
 * EntityMapBuilder entityMapBuilder = jsonMapper.getEntityMapBuilder();
 * // Now we have an EntityMapBuilder object to work with
 * }
 * </pre>
 *
 * @see ClipboardEntity
 * @see DataStreamEntity
 * @see EntityMap
 *
 */
public interface EntityMapBuilder
{
    /**
     * Creates a {@link JSONEntity JSONEntity} for the specified JSON path.
     *
     * @param aName
     *            <code>JSONEntity</code> name.
     * @param aContext
     *            <code>JSONEntity</code> context. Use <code>null</code> for no context.
     * @return {@link JSONEntity JSONEntity} for the specified JSON path.
     */
    public JSONEntity createJSONEntity(String aName, String... aContext);

    /**
     * Creates a {@link JSONEntity JSONEntity} for the specified JSON path.
     *
     * @param aName
     *            <code>JSONEntity</code> name.
     * @param aJSONEntity
     *            Parent entity of this <code>JSONEntity</code>.
     * @return {@link JSONEntity JSONEntity} for the specified JSON path.
     */
    public JSONEntity createJSONEntity(String aName, JSONEntity aJSONEntity);

    /**
     * Creates an "anonymous" {@link JSONEntity JSONEntity} (i.e. a {@link JSONEntity JSONEntity} which does not map into the
     * destination external object). Such mappings are executed in specification order within a parent's mapping context.
     *
     * @param aContext
     *           <code>JSONEntity</code> context. Use <code>null</code> for no context.
     *
     * @return {@link JSONEntity JSONEntity} for the specified context.
     */
    public JSONEntity createAnonymousJSONEntity(String... aContext);

    /**
     * Creates an "anonymous" {@link JSONEntity JSONEntity} (i.e. a {@link JSONEntity JSONEntity} which does not map into the
     * destination external object). Such mappings are executed in specification order within a parent's mapping context.
     *
     * @param aJSONEntity
     *            Parent entity of this <code>JSONEntity</code>.
     * @return {@link JSONEntity JSONEntity} for the specified JSON path.
     */
    public JSONEntity createAnonymousJSONEntity(JSONEntity aJSONEntity);

    /**
     * Creates a {@link ClipboardEntity ClipboardEntity} for the specified clipboard path or page class.
     *
     * @param aName Clipboard property name or page class for this <code>ClipboardEntity</code>.
     * @param aContext <code>ClipboardEntity</code> context. MUST BE <code>null</code> if and only if aName
     * is a page class (i.e., the ClipboardEntity is a pageList).
     *
     * @return {@link ClipboardEntity ClipboardEntity} for the specified JSON path.
     */
    public ClipboardEntity createClipboardEntity(String aName, String... aContext);

    /**
     * Creates a {@link ClipboardEntity ClipboardEntity} for the specified clipboard path or page class. Enables setting a {@link com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption EmptyMappingOption}.
     *
     * @param aName          Clipboard property name or page class for this <code>ClipboardEntity</code>.
     * @param context        <code>ClipboardEntity</code> context. MUST BE <code>null</code> if and only if aName is a page class (i.e., the ClipboardEntity is a pageList).
     * @param aEmptyMappingOption
     *             Fine grain control of Automap behavior in the case of null or empty string values. Overrides {@link EntityMap#setAutomapEmptyBehavior(EmptyMappingOption) EntityMap.setAutomapEmptyBehavior}
     *
     * @return {@link ClipboardEntity ClipboardEntity} for the specified JSON path.
     */
    public ClipboardEntity createClipboardEntity(String aName,EmptyMappingOption aEmptyMappingOption, String... context);

    /**
     * Creates a {@link ClipboardEntity ClipboardEntity} for the specified clipboard property name.
     *
     * @param aName Clipboard property name (without context).
     * @param aParentClass Parent {@link ClipboardEntity ClipboardEntity} for the specified clipboard property name above.
     * @return {@link ClipboardEntity ClipboardEntity} for the specified JSON path.
     */
    public ClipboardEntity createClipboardEntity(String aName, ClipboardEntity aParentClass);

    /**
     * Creates a {@link com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity ClipboardEntity} for the provided <code>String</code> property name, parent entity, and page class of the generated entity. If <code>parentEntity</code> is null, the property (and page class) will be at the top-level.
     *
     * @param aPropertyName property name
     * @param aParentEntity parent entity. If null, will be at the top-level.
     * @param aPageClass page class of the generated entity
     *
     * @return {@link com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity ClipboardEntity} for the specified JSON path.
     */
    public ClipboardEntity createClipboardEntity(String aPropertyName, ClipboardEntity aParentEntity, String aPageClass);

    /**
     * Creates a <code>ClipboardEntity</code> for the provided <code>String</code> property name, parent entity and page class,
     * with the given {@link EmptyMappingOption EmptyMappingOption}.
     * <p>
     * @param aPropertyName property name
     * @param aParentEntity parent entity. If null, will be at the top-level.
     * @param aPageClass page class of the generated entity
     * @param aEmptyMappingOption The option to be used when the JSON has null or empty string values.
     *
     * @return {@link com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity ClipboardEntity} for the specified JSON path.
     */
    public ClipboardEntity createClipboardEntity(String aPropertyName, ClipboardEntity aParentEntity, String aPageClass, EmptyMappingOption aEmptyMappingOption);




    /**
     * Creates a <code>EntityMap</code> object.
     * @param aMappingDirection Typically,this represents Serialization, Deserialization, or Bi-directional mapping.
     * @return An <code>EntityMap</code> object.
     */
    public EntityMap createEntityMap(MappingDirection aMappingDirection);

    /**
     * Builds (and configures) an {@link EntityMap EntityMap} object for the provided model.
     *
     * @param aPMEntityClass The class of the mapping entity.
     * @param aModelName The model to base the map on.
     * @param aContext The Pega public API.
     *
     * @return Configured {@link EntityMap EntityMap}.
     * @throws PRRuntimeException If the map cannot be built from the model.
     */
    public EntityMap buildEntityMapFromModel(String aPMEntityClass, String aModelName, PublicAPI aContext) throws PRRuntimeException;


}
