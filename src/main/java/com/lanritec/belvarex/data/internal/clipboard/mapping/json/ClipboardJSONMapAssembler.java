/*
 * Builds a JSON entity map from a clipboard mapping model, reading its settings from named
 * properties of mappingModel. initialize pushes an empty-named clipboard and JSON context pair.
 * When the top-level element is an array, it records the page class and, for arrays of scalars or
 * arrays, turns the single mapped page list into a scalar list. assembleMap applies global
 * settings (multidimensional arrays, date format, skipped properties and empty automap behaviour)
 * to map before the superclass assembly runs. The data stream entities it creates are JSON
 * entities, named or anonymous depending on the current append option and the array shape.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping.json;

import com.lanritec.belvarex.data.internal.clipboard.mapping.AppendAndMapToOption;
import com.lanritec.belvarex.data.internal.clipboard.mapping.ClipboardDataStreamMapAssembler;
import com.lanritec.belvarex.data.internal.clipboard.mapping.UpdateContextOption;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DataStreamEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DateFormat;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class ClipboardJSONMapAssembler extends ClipboardDataStreamMapAssembler {

  public ClipboardJSONMapAssembler(ClipboardPage model, PublicAPI tools) {
    super(model, tools);
  }

  /** {@inheritDoc} */
  @Override
  protected void initialize() {
      super.initialize();
      
      // Starts the context with an empty-named clipboard entity and JSON entity as the root pair.
      pushContext(
              builder.createClipboardEntity(""),
              createDataStreamEntity(""), 
              null);
      String topLevelElement = mappingModel.getString("pyTopLevelElement");
      if("Array".equals(topLevelElement)) {
        // Here this is true only while no append-and-map-to option is current and pyArrayElements
        // is Scalars or Arrays.
        if(isTopLevelArrayNonObject())
        {
          ClipboardProperty props = mappingModel.getProperty("pyProperties");
          
          // Top Array level mapping should have one and only one mapping
          // so as to convert this into a scalar list
          if(props.size()==1)
          {
            ClipboardPage mapping = props.getPageValue(1);
            
            // Every dot is stripped from the property name, so ".Items" becomes "Items" before it
            // is passed with a null parent.
            String clipBoardProperty = mapping.getString("pyPropertiesName");
            
            // Pass null to root to convert list
            map.convertPageListToScalarList(null, clipBoardProperty.replace(".", ""));
          }
          else
          {
            oLog.warn("Could not properly create a scalar conversion - more than one mapping exists under a non-object array");
          }
        }
        
        // record the pageclass
        String pageClass = mappingModel.getString("pyPageClass");
        // The page class is recorded for every top-level array, whether or not its elements are
        // objects.
        map.setTopLevelPageListClass(pageClass);
      }
  }
  
  @Override
  public EntityMap assembleMap() {
    // Settings go into map before the superclass assembles it, so they are already in place for
    // that pass.
    handleSettings();
    return super.assembleMap();
  }
  
  protected void handleSettings() {
    boolean makeMultiDim = mappingModel.getBoolean("pyCreateMultiDimArrays");
    if(makeMultiDim) {
      map.createMultidimensionalArrays(true);
    }
    
    ClipboardProperty skippedProperties = mappingModel.getProperty("pySkippedProperties");
    String dateFormat = mappingModel.getString("pyDateFormat"); 
    map.setDateFormat(DateFormat.toEnum(dateFormat));
    // Each entry of pySkippedProperties is a page whose pyValue names a property to leave out.
    Iterator iterator = skippedProperties.iterator();
    while (iterator.hasNext()) {
      ClipboardProperty constProp = (ClipboardProperty) iterator.next();
      ClipboardPage page = constProp.getPageValue();
      String value = page.getString("pyValue");
      /*
       * The value could begin with "." for top-level JSON object properties.
       * Remove the leading "." since skipProperty() expects the name without it.
       */
      if (value.startsWith(".")) {
        // Only the first character is dropped, so ".a.b" becomes "a.b" and "name" is kept
        // unchanged.
        value = value.substring(1);
      }
      map.skipProperty(value);
    }
    
    String emptyBehavior = mappingModel.getString("pyAutomapEmptyBehavior");
    map.setAutomapEmptyBehavior(EmptyMappingOption.toEnum(emptyBehavior));
  }
  
  /** {@inheritDoc} */
  @Override
  protected DataStreamEntity createDataStreamEntityFromModel(ClipboardPage modelMapping) {
    String jsonPropName = null;
    // Mappings to arrays, to scalars and under a non-object top-level array have no JSON property name
    if(!AppendAndMapToOption.MAP_TO_ARRAYS.equals(currentAppendAndMapToOption) && 
        !AppendAndMapToOption.MAP_TO_SCALARS.equals(currentAppendAndMapToOption) && !isTopLevelArrayNonObject())
    {
      jsonPropName = modelMapping.getString("pyPropertiesValue");
      // With no current JSON context the entity is created without a parent; otherwise it is
      // nested under the current context, cast to JSONEntity.
      if(currentDataStreamContext == null)
      {
        return builder.createJSONEntity(jsonPropName);
      }
      else
      {
        return builder.createJSONEntity(jsonPropName, (JSONEntity)currentDataStreamContext);
      }
    }
    
    // The element has no name of its own, so create an anonymous entity.
    if(currentDataStreamContext == null)
    {
      return builder.createAnonymousJSONEntity();
    }
    else
    {
      return builder.createAnonymousJSONEntity((JSONEntity)currentDataStreamContext);
    }
  }
  
  private boolean isTopLevelArrayNonObject()
  {
    // Because currentAppendAndMapToOption must be null, this is false while an append-and-map-to
    // option is in effect, even for a scalar top-level array. Any other pyArrayElements value also
    // gives false.
    if(mappingModel.getString("pyTopLevelElement").equals("Array") && 
        currentAppendAndMapToOption ==null)
    {
      String elems =  mappingModel.getString("pyArrayElements");
      
      if(elems.equals("Scalars") || elems.equals("Arrays"))
        return true;
    }
    return false;
  }
  
  /** {@inheritDoc} */
  @Override
  protected DataStreamEntity createDataStreamEntity(String name, String... context) {
    // Builds a JSON entity from a plain name and context keys; initialize uses it for the root
    // with an empty name and no keys.
    return builder.createJSONEntity(name, context);
  }

  @Override
  protected boolean isDataStreamContextChanged(String updateContextSelection) {
    // Case-insensitive match against the text of the two options that move the JSON side, so a
    // lower-case form of either still returns true and any other selection returns false.
    return updateContextSelection.equalsIgnoreCase(
        UpdateContextOption.UPDATE_BOTH_CONTEXTS.toString())
        || updateContextSelection.equalsIgnoreCase(UpdateContextOption.UPDATE_JSON_CONTEXT_ONLY.toString());
  }

  @Override
  protected void processAnonymousDataStreamEntityNames(ClipboardEntity clipboardContext, DataStreamEntity dataStreamContext) {
    JSONEntity jsonEntity = (JSONEntity) dataStreamContext;
    // Only an entity whose JSON property type is CURRENT triggers conversion; the clipboard
    // context's inferred parent and its name identify the page list to turn into a scalar list.
    if (jsonEntity != null && jsonEntity.getJSONPropertyType()==ElementType.CURRENT) {
      /*
       * Convert the clipboard context into a scalar list
       */
      map.convertPageListToScalarList(clipboardContext.inferParentFromContext(), clipboardContext.getName());
    }
  }

}
