/*
 * Serializes clipboard pages and properties to JSON through a Jackson streaming generator. It
 * works in one of two ways: it writes every property of a page (auto mapping), or it walks the
 * outbound mappings of an EntityMapImpl and puts each mapped clipboard property at its mapped JSON
 * path. The public write methods reset per-call settings with initialize and then call
 * generatePageAsJSON, iterateOverMapping and generatePropertyAsJSON, which recurse into one
 * another according to each property's mode. Two records must stay in step with the generator's
 * own nesting: structureStack, the kind of each open container, and MappingContext, the clipboard
 * path, the JSON path and the JSON paths already written. resolveStructureChanges closes and opens
 * JSON objects so the generator sits at a mapping's JSON context before a field is written, and
 * autoMapOn/autoMapDepth switch auto mapping on for a subtree and off again when it is left.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.lanritec.belvarex.data.internal.clipboard.mapping.ClipboardEntityImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.EntityMapImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.Mapping;
import com.lanritec.belvarex.data.internal.clipboard.mapping.MappingTree;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DateFormat;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ClipboardJSONSerializer {
  private static final LogHelper oLog = new LogHelper(ClipboardJSONSerializer.class);
  /**
   * Static, so every serializer instance creates its generators from the same factory.
   */
  private static JsonFactory      jsonFactory = new JsonFactory();
  /**
   * Null when the no-argument constructor is used; initialize then leaves auto mapping on and
   * there are no outbound mappings to iterate.
   */
  private EntityMapImpl         propertyMap = null;
  
  /**
   * Copied from propertyMap.isAutoMap() in initialize and stays true when there is no map; unlike
   * autoMapOn it is not switched off when a subtree is left.
   */
  private boolean isCompleteAutoMap = false;     // Entire Mapping set to AutoMap

  /**
   * True only while the multidimensional-array branch of the page-list case writes its nested
   * lists, so each nested list takes the scalar-array branch; it is reset to false after the outer
   * list's loop.
   */
  private boolean completeScalarConversion = false;
  /**
   * Name of the outer list during that same multidimensional pass; getValuePropertyName falls back
   * to it when the map names no value property for the nested list.
   */
  private String scalarValueName = null;
  private int pageListIdx = 0;

  /**
   * Created once in the constructor and never reset by initialize, so its clipboard and JSON
   * stacks and its completed-path list belong to the instance, not to one write call.
   */
  MappingContext mappingCtx;
  private static String FAILURE_MESSAGE = "Could not generate Json";

  /**
   * Set when writePropertyAsJSON serializes a non-page property, so the first page list reached
   * does not push its own name onto the contexts; generatePageAsJSON and the page-list case clear
   * it once it has been used.
   */
  private boolean isTopLevelPageList = false;
  /**
   * Read by the page-list case, which applies the CURRENT-keyword scalar branch only when this is
   * true.
   */
  private boolean usesCurrentKeyword = false;
  /**
   * When false, the skip list in the map is never consulted.
   */
  private boolean needToSkipProperties = false;
  
  enum JSONStructure{ARRAY,OBJECT};
  
  /**
   * The innermost open container is at the front (addFirst/peekFirst/pollFirst); a field name is
   * written before a value only when the front is not ARRAY, because array elements have no names.
   */
  private Deque<JSONStructure> structureStack;
  
  //Iterate Pattern
  private Iterator<Mapping> mapItr = null;
  
  /**
   * Reset to DEFAULT by initialize and replaced by the map's format when a map exists;
   * generateScalar reads it for date and date-time values.
   */
  private DateFormat dateFormat = null;
  
  /**
   * The mapping being processed: iterateOverMapping advances it through mapItr, and the
   * mapping-driven page-list path points it at each array child mapping and restores the saved
   * value afterwards; generateScalar, handleEmptyBehavior and the page-group case read it.
   */
  Mapping<JSONEntity> currentMapping;
  /**
   * For each page-list path key built by createCtxString, the count of items handled so far;
   * findClipboardProperty uses it to pick the matching list item. For example, after two
   * increments under "Order.Lines" the value is 2, so the next lookup takes item 3 through
   * getPageValue(idx + 1).
   */
  Map<String, Integer> pageListDepthTracker;

  EmptyMappingOption autoMapEmptyBehavior;

  /**
   * Properties with these names do not stop a page from counting as empty in isEmptyProperty.
   */
  private Set<String> standardPropNames = new HashSet<String>();
  /**
   * A null map is accepted: MappingContext then sizes its stacks with the default depth, and
   * initialize keeps complete auto mapping on.
   */
  public ClipboardJSONSerializer(EntityMapImpl clipboardToJsonPropertyMap)  throws UnsupportedOperationException {
    propertyMap = clipboardToJsonPropertyMap;
    mappingCtx = new MappingContext(clipboardToJsonPropertyMap);
    structureStack = new ArrayDeque<JSONStructure>();
    standardPropNames.add("pxObjClass");
    standardPropNames.add("pxSubscript");
  }

  public ClipboardJSONSerializer() throws UnsupportedOperationException {
    this(null);
  }
  
  /**
   * Must run at the start of every public write because the generation methods read autoMapOn,
   * mapItr and dateFormat. Besides resetting those, it discards the page-list counters, but it
   * does not touch mappingCtx or structureStack.
   */
  private void initialize() {
    isCompleteAutoMap = true;
    dateFormat = DateFormat.DEFAULT;

    if (propertyMap != null) {
      if (oLog.isDebugEnabled()) {
        oLog.debug(propertyMap.toString());
      }
      // Each call gets a fresh iterator over the outbound mappings, and clearing currentMapping
      // stops a mapping from an earlier call from driving the empty rules in generateScalar.
      mapItr = propertyMap.getOutboundIterator();
      currentMapping = null;
      autoMapEmptyBehavior = propertyMap.getAutomapEmptyBehavior();
      isCompleteAutoMap = propertyMap.isAutoMap();
      usesCurrentKeyword = propertyMap.usesCurrentKeyword();
      needToSkipProperties = propertyMap.needToSkipProperties();
      dateFormat = propertyMap.getDateFormat();
    }

    pageListDepthTracker = new HashMap<>();
    // Auto mapping starts on only for a fully auto-mapped or map-less serializer; isAutoMap can
    // switch it on later for one source, and autoMapPop switches it off again.
    autoMapOn = isCompleteAutoMap;
  }

  /**
   * Write Json (to a stream or to a string) of a top level Clipboard Page. 
   * @param page Top level page.
   * @param target The stream/writer to write to.
   */
  public void writePageAsJSON(ClipboardPage page, Writer target) {
    initialize();
    
    try {
      // Closing this generator at the end flushes buffered output; with Jackson's default settings
      // it also closes the target writer.
      JsonGenerator generator = jsonFactory.createGenerator(target);
      
      // newObject is true, so the page is wrapped in its own braces.
      iterateOverMapping(generator, page, true);
      
      generator.close();
    } catch (IOException e) {
      // Any IOException from the generator is logged and rethrown as the unchecked
      // PRRuntimeException, so callers of the write methods see no checked exception.
      oLog.error(FAILURE_MESSAGE, e);
      throw new PRRuntimeException(FAILURE_MESSAGE,e);
    }
  }

  public void writePropertyAsJSON(ClipboardProperty property, Writer target) {
    initialize();

    try {
      JsonGenerator generator = jsonFactory.createGenerator(target);

      // Mode 'S' (a single embedded page) is written as a standalone object. Any other mode goes
      // through generatePropertyAsJSON with isTopLevelPageList set, so a page list at the root
      // does not push its own name onto the contexts.
      char mode = mappingCtx.getMode(property);

      if('S' == mode) {
        generatePageAsJSON(generator, property.getPageValue());
      } else {
        isTopLevelPageList = true;
        generatePropertyAsJSON(generator, property, mode);
      }

      generator.close();
    } catch (IOException e) {
      oLog.error(FAILURE_MESSAGE, e);
      throw new PRRuntimeException(FAILURE_MESSAGE, e);
    }
  }

  /**
   * Opens a new JSON object around the page.
   */
  void generatePageAsJSON(JsonGenerator generator, ClipboardPage page) throws IOException {
    generatePageAsJSON(generator, page, true);
  }

  /**
   * Writes one page by the outbound mappings when auto mapping is off, or by all of its properties
   * when it is on. With newObject false, the fields go into an object the caller has already
   * opened.
   */
  void iterateOverMapping(JsonGenerator generator, ClipboardPage page,boolean newObject)
    throws IOException {
    oLog.info("  Iterating over mappings");
    if (autoMapOn) {
      generatePageAsJSON(generator, page, newObject);
    } else {
      String className = page.getClassName();
      // Pages whose class starts with "SingleValue-" wrap one value: their pyValue is written as a
      // bare scalar, typed from the class-name suffix, with no braces.
      if(className.startsWith("SingleValue-")) {
        generateScalar(generator, page.getProperty("pyValue"), getSingleValueType(className));
      } else {
        //  Open Start Element
        if(newObject){
            writeStartObject(generator);
            // The object is pushed onto structureStack but not onto the JSON context, so
            // resolveStructureChanges measures depth only from mapped names.
            structureStack.addFirst(JSONStructure.OBJECT);
            logContextAndGeneratorOutputContent(generator, "Added OBJECT to structureStack; without pushing to JSON context");
          }
        
        //  Iterate through the outbound mappings
        while((currentMapping = getNextMapping()) != null){
          if (oLog.isDebugEnabled()){
            oLog.debug("Processing mapping: "+currentMapping.toString());
          }
          ClipboardEntity cbEntity = currentMapping.getClipboard();
          
          JSONEntity jsonEntity = currentMapping.getDataStream();
          // parentName is the element at getDepth()-1 of the mapping's JSON context, or "" when
          // the context is empty; a parent named CURRENT marks a scalar-array value that the
          // page-list case writes itself.
          String parentName = jsonEntity.getContext().length > 0 ? jsonEntity.getContext()[jsonEntity.getDepth()-1] : "";

          // A mapping is written here only if it is not a context-only mapping, both of its sides
          // have names, its parent is not CURRENT, and neither its JSON path nor any prefix of
          // that path is in the completed list.
          if(!(currentMapping.isUpdateContext() ) && !(mappingCtx.completed(jsonEntity))  && !("".equals(jsonEntity.getName())) && !("".equals(cbEntity.getName()))  && !("CURRENT".equals(parentName))) {
            //look forward
            ClipboardProperty property = findClipboardProperty(cbEntity, page);

            // True means the empty-value rule has already written a null field or dropped the
            // field and marked the path completed, so nothing more is written for this mapping.
            if (handleEmptyBehavior(generator, cbEntity, jsonEntity, property)) { // We specified null/remove in spreadsheet
              // must check if the adjusted null is within a page list, page group, or page
              continue;
            }

            String propertyName = property.getName();
            char mode = mappingCtx.getMode(property);

            // Under auto mapping, page groups are skipped. A page mapped explicitly in mode 'S' is
            // skipped too, because the child mappings write its fields at this level.
            if (mode == 'G' && currentMapping.isAutoMap()) {
              // If auto mapping, will write next property as key - skip processing page group
              oLog.info("  Skipping mapping");
              continue;
            } else if ('S' == mode && ! currentMapping.isAutoMap()) {
              // Write all properties of page on current level - don't have new JSON object
              oLog.info("  Skipping mapping");
              continue;
            }

            //  check structure changes
            resolveStructureChanges(generator, jsonEntity);

            if (needToSkipProperties) {
              if (shouldSkipProperty(propertyName)) {
                continue;
              }
            }

            // An unsupported mode is marked completed as well, so later mappings for the same JSON
            // path are not attempted.
            if (!supportedPropertyModes.contains(mode)) {
              oLog.debug("Skipped serializing property [%s] due to unsupported mode [%s]", propertyName, mode);
              mappingCtx.setCompleted(jsonEntity);
              continue;
            }


            if (!isCompleteAutoMap) {
              // The JSON name comes from the current mapping, or from the auto-mapped destination;
              // the isAutoMap call inside can also switch autoMapOn on.
              jsonEntity = findJSONPropertyFromMapping(propertyName);  //find the json property that match to the clipboard property

              String jsonPropName = jsonEntity.getName();
              boolean noName = StringUtils.isBlank(jsonPropName);

              // Dot notation in single property (e.g. address.street) and page group
              if (noName && 'S' == mode) {
                // Package name - skip
                mappingCtx.pushClipboard(propertyName);
                // A page mapped to a blank JSON name is flattened into the current object, with
                // its name pushed onto the clipboard context only while its fields are written.
                generatePageAsJSON(generator, property.getPageValue(), false);
                mappingCtx.popClipboard();
                continue;
              }

              // defaultString replaces only a null name, so a non-null blank JSON name is used as
              // it is.
              propertyName = StringUtils.defaultString(jsonPropName, propertyName);
            }
            // add in field name
            if(!(structureStack.peekFirst() == JSONStructure.ARRAY)){
                oLog.info("  Writing field name in iterateOverMapping: %s", propertyName);
                generator.writeFieldName(propertyName);
                logGeneratorOutputContent(generator);
              }

            int cbIxBefore = mappingCtx.mCbIx;
            boolean isCBCtxUpdated = updateClipboardContext(cbEntity);
            // The pushes are counted so exactly that many names are popped after the value is
            // written, which restores the clipboard context for the next mapping.
            int cbPushed = mappingCtx.mCbIx - cbIxBefore;
              
            // generate property value
            generatePropertyAsJSON(generator, property, mode);
            
            if(isCBCtxUpdated) {
            	for (int p = 0; p < cbPushed; p++) mappingCtx.popClipboard();
            	if (oLog.isDebugEnabled()) {
            		oLog.debug("Popped Clipboard context and mCbCtx now: " + Arrays.toString(mappingCtx.mCbCtx));
            	}
             }

            // Later mappings for this JSON path or for any path below it are then treated as
            // completed.
            mappingCtx.setCompleted(jsonEntity);
            
          } else { // skip it
            oLog.info("  Skipping mapping");
            
            // A context-only mapping that has a non-default empty option and is not yet completed
            // still gets its empty rule applied, which can write a null field.
            if (cbEntity.getEmptyMappingOption() != EmptyMappingOption.DEFAULT && currentMapping.isUpdateContext() && ! mappingCtx.completed(jsonEntity)) {
              ClipboardProperty property = findClipboardProperty(cbEntity, page);
              handleEmptyBehavior(generator, cbEntity, jsonEntity, property);
            }
          } 
        }
      
        //  Close loop (end start element)
        if(newObject){
            // Closes only the object this call opened; objects opened by resolveStructureChanges
            // stay on both stacks for the caller.
            writeEndObject(generator); 
            structureStack.pollFirst();
            logContextAndGeneratorOutputContent(generator, "Popped structureStack but not jsonCtx");
          }          
      }
    }   
  }
  
  /**
   * Determine the last index where the two context arrays differ
   * @param entityCtx Context of the entity we want to map to
   * @param currentCtx Current context of the JSON Generator
   * @return Index of difference
   */
  private int depthOfDifference(String[] entityCtx, String[] currentCtx){  
    if (oLog.isDebugEnabled()) {
      oLog.debug("Entering depthOfDifference:  entityCtx is " + Arrays.toString(entityCtx) + " and currentCtx is " + Arrays.toString(currentCtx) + "; mappingCtx.mJsonIx is " + mappingCtx.mJsonIx);
    }
    
    // -2 means no mismatch has been found. The loop compares indices 0 up to the smaller of
    // entityCtx.length-1 and mJsonIx-1, and diffIdx ends as the last mismatching index.
    int diffIdx = -2;
    int upperBound = entityCtx.length > mappingCtx.mJsonIx ? mappingCtx.mJsonIx-1 : entityCtx.length-1;
    oLog.debug("In depthOfDifference:  upperBound is %d", upperBound);
    for(int i = 0 ; i <= upperBound ; i++) {      
      if (oLog.isDebugEnabled()) {
        oLog.debug("In depthOfDifference, iteration " + i + " out of " + upperBound + " comparing " + entityCtx[i] + " to " + currentCtx[i]);
      }
      
      if(!(safeEquals(entityCtx[i],currentCtx[i]))){
        oLog.debug("In depthOfDifference: found difference and setting diffIdx to %d", i);
        diffIdx = i;
      }
    }
    
    //Check for difference of entityCtx[diffIdx] and currentCtx[diffIdx]
    if(diffIdx != -2){ 
      oLog.debug("In depthOfDifference: diffIdx does not equal -2");
      
      // The entry at a recorded mismatch always differs, so the result steps back to the level
      // before it. For example, entity [a,x] against current [a,b] with mJsonIx 2 finds the
      // mismatch at 1 and returns 0.
      if(!entityCtx[diffIdx].equals(currentCtx[diffIdx])){
        if (oLog.isDebugEnabled()) {
          oLog.debug("In depthOfDifference: entityCtx[diffIdx[ (" + entityCtx[diffIdx] + ") does not equal currentCtx[diffIdx] (" + currentCtx[diffIdx] + "); setting diffIdx to " + (diffIdx - 1));
        }
        diffIdx--;
      }
    }
    
    //Check if difference at end of array
    if (diffIdx == -2 && entityCtx.length >=0 && entityCtx.length != mappingCtx.mJsonIx) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("In depthOfDifference: diffIdx is -2 and entityCtx.length (" + entityCtx.length + ") is greater than or equal to 0 and does not equal mappingCtx.mJsonIx (" + mappingCtx.mJsonIx + ")");
      }
      
      // If the compared prefix matches but the depths differ, the result is the entity's last
      // index. For example, entity [a,b] against current [a] with mJsonIx 1 returns 1, and an
      // empty entity context with mJsonIx 1 returns -1.
      diffIdx = entityCtx.length-1;
    }
    
    oLog.info("Returning %d diffIdx from depthOfDifference",diffIdx);
    return diffIdx;
  }

  /**
   * Returns true if any change was needed. Trace for entity [a,x] at current [a,b]: difference 0
   * closes one object (mJsonIx becomes 1); the next pass returns 1 and opens field "x"; the third
   * pass returns -2 and the loop ends.
   */
  private boolean resolveStructureChanges(JsonGenerator generator, JSONEntity aEntity) throws IOException {
    boolean shifted = false;
    
    int diffIdx;
    String[] jsonCtx = aEntity.getContext();
    // Repeats until depthOfDifference returns -2, meaning the generator's JSON path equals the
    // entity's context.
    while((diffIdx = depthOfDifference(jsonCtx, mappingCtx.mJsonCtx)) >= -1){
      oLog.debug("In resolveStructureChanges: diffIdx %d is great than or equal to -1", diffIdx);
      while(diffIdx < (mappingCtx.mJsonIx - 1)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("In resolveStructureChanges: diffIdx is less than mappingCtx.mJsonIx-1 (" + (mappingCtx.mJsonIx - 1) + ")");
        }
        // Closes whichever container the generator reports as innermost, and pops one level from
        // structureStack and from the JSON context so all three stay level.
        if(generator.getOutputContext().inArray()){
            oLog.info("  Writing end array in resolveStructureChanges");
            writeEndArray(generator);
          } else {
            oLog.info("  Writing end object in resolveStructureChanges");
            writeEndObject(generator);
          }

        structureStack.pollFirst();
        mappingCtx.popJson();
        logContextAndGeneratorOutputContent(generator, "Popped JSON context and structureStack");
        
      }
      while(diffIdx > (mappingCtx.mJsonIx - 1)) {
        String parentName = jsonCtx[mappingCtx.mJsonIx];
        oLog.info("  Writing start object: %s in resolveStructureChanges", parentName);
        logGeneratorOutputContext(generator, "before writing field name");
        // Each missing level is written as a field name followed by a new object, and pushed onto
        // both the JSON context and structureStack.
        generator.writeFieldName(parentName);
        writeStartObject(generator);
        mappingCtx.pushJson(parentName);
        structureStack.addFirst(JSONStructure.OBJECT);
        logContextAndGeneratorOutputContent(generator, "Pushed " + parentName + " to JSON context and added OBJECT to structure stack");
      } 
      
      shifted = true;
    }
    
    return shifted;
  }

  /**
   * Writes the page's properties in the order page.values() gives. Under partial mapping, only
   * properties for which findJSONProperty returns an entity are written here; the rest are left to
   * their own mappings.
   */
  void generatePageAsJSON(JsonGenerator generator, ClipboardPage page, boolean newJsonObject)
    throws IOException {
    oLog.info("  Generating page as JSON");
    // SingleValue pages are written as a bare scalar, so no braces are opened for them, and none
    // are closed below.
    if(newJsonObject && !page.getClassName().startsWith("SingleValue-")) {
        writeStartObject(generator);
        structureStack.addFirst(JSONStructure.OBJECT);
        logContextAndGeneratorOutputContent(generator, "Added OBJECT to structureStack; without pushing to JSON context");
      }
    
    String className = page.getClassName();
    if(className.startsWith("SingleValue-")) {
    	generateScalar(generator, page.getProperty("pyValue"), getSingleValueType(className));
    } else {
      //  Iterate through properties
      Collection<ClipboardProperty> properties = page.values();
      for(ClipboardProperty property: properties){
        String propertyName = property.getName();
        JSONEntity jsonEntity = null;


        if (needToSkipProperties) {
          if (shouldSkipProperty(propertyName)) {
            continue;
          }
        }

        // Mode is looked up through the cache keyed by name and current clipboard context.
        char mode = mappingCtx.getMode(property);
        if (!supportedPropertyModes.contains(mode)) {
          oLog.debug("Skipped serializing property [%s] due to unsupported mode [%s]", propertyName, mode);
          continue;
        }
        
        if(!isCompleteAutoMap) {
          // A null result means the property has its own explicit mapping, or belongs to a dotted
          // mapping, and is written elsewhere.
          jsonEntity = findJSONProperty(propertyName); //find the json property that match to the clipboard property

          if (jsonEntity == null) { // has its own mapping or dot notation in mapping
            continue;
          }

          if (isTopLevelPageList) {
            // This alignment runs only for the first mapped property of a top-level page list, and
            // the flag is cleared at once.
            resolveStructureChanges(generator, jsonEntity);
            isTopLevelPageList = false;
          }
          
          String jsonPropName = jsonEntity.getName();
          boolean noName = StringUtils.isBlank(jsonPropName);

          // Dot notation in single property (e.g. address.street) and page group
          if( noName && 'S' == mode) {
            // Package name - skip
            mappingCtx.pushClipboard(propertyName);
            generatePageAsJSON(generator, property.getPageValue(), false);
            mappingCtx.popClipboard();
            continue;
          }
          
          propertyName = StringUtils.defaultString(jsonPropName, propertyName);
        }
        
        if (jsonEntity == null) {
          // Under complete auto mapping, jsonEntity is still null at this point, so the
          // auto-mapped destination is looked up; the empty-rule check below needs it.
          jsonEntity = findJSONPropertyFromMapping(propertyName); //Find json property in mapping
        }

        // Check for empty properties    
        if (jsonEntity != null && propertyMap != null && isEmptyProperty(property)) {
          ClipboardEntity cbEntity = propertyMap.getClipboardEntity(jsonEntity);

          if (handleEmptyBehavior(generator, cbEntity, jsonEntity, property)) {
            continue;
          }
        }
        
        // For page groups
        // If auto mapping, then should not write out property when it's a page group because the page group has passed autoMap directly
        //      Also the page group is having it's properties written out so the key is captured without processing it for auto mapping            
        if (mode == 'G' && (autoMapOn || isCompleteAutoMap)) { 
          continue;
        }
                
        //add in field name
        if(!(structureStack.peekFirst() == JSONStructure.ARRAY)){
            oLog.info("  Writing field name in generatePageAsJSON: %s", propertyName);
            generator.writeFieldName(propertyName);
            logGeneratorOutputContent(generator);
          }
        
        //Generate property value
        generatePropertyAsJSON(generator, property, mode);
        
      }
        // Close Object for generatePageAsJSON
      if(newJsonObject) {
          // Closes the object opened at the top of this method and drops it from structureStack;
          // the JSON context was never pushed for it.
          writeEndObject(generator);
          structureStack.pollFirst();
          logContextAndGeneratorOutputContent(generator, "Popped structureStack but not jsonCtx");
        } 
    }
    
  }

  /**
   * Each of these four wrappers logs the generator's parent context before and after the matching
   * Jackson call, and otherwise behaves like that call.
   */
  private void writeStartObject(JsonGenerator generator) throws IOException {
    logGeneratorOutputContext(generator, "before writing start object");
    generator.writeStartObject();
    logGeneratorOutputContext(generator, "after writing start object");
  }

    private void writeEndObject(JsonGenerator generator) throws IOException {
        logGeneratorOutputContext(generator, "before writing end object");
        generator.writeEndObject();
        logGeneratorOutputContext(generator, "after writing end object");
    }

    private void writeStartArray(JsonGenerator generator) throws IOException {
        logGeneratorOutputContext(generator, "before writing start array");
        generator.writeStartArray();
        logGeneratorOutputContext(generator, "after writing start array");
    }

    private void writeEndArray(JsonGenerator generator) throws IOException {
        logGeneratorOutputContext(generator, "before writing end array");
        generator.writeEndArray();
        logGeneratorOutputContext(generator, "after writing end array");
    }

    /**
     * Debug only; the content is logged only when the generator writes to a StringWriter.
     */
    private void logGeneratorOutputContent(JsonGenerator generator) throws IOException {
        if (oLog.isDebugEnabled()) {
            // The flush is needed so the StringWriter holds everything written so far before it is
            // logged.
            generator.flush();
            Object w = generator.getOutputTarget();
            if (w instanceof StringWriter) {
                oLog.debug(w.toString());
            }
        }
    }

    private void logContextAndGeneratorOutputContent(JsonGenerator generator, String logMessage) throws IOException {
        if (oLog.isDebugEnabled()) {
            oLog.debug(logMessage + "; jsonCtx now: " + Arrays.toString(mappingCtx.mJsonCtx) + "; structureStack now: " + structureStack.toString());
            logGeneratorOutputContent(generator);
        }
    }

    private void logGeneratorOutputContext(JsonGenerator generator, String logMessage) {

        if (oLog.isDebugEnabled()) {
            oLog.debug("  (generator.getOutputContext().getParent() " + logMessage + " " + generator.getOutputContext().getParent() + ")");
        }
    }

    /**
     * Writes one property value by mode: 'G' a page group as an object keyed by subscript, '?' and
     * 's' a scalar, 'L' a page list as an array, 'S' an embedded page as an object, 'l' a scalar
     * list as an array; any other mode is logged and skipped.
     */
    private void generatePropertyAsJSON(JsonGenerator generator, ClipboardProperty property, char mode)
    throws IOException {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Generating Property as JSON, Name " + property.getName() + " Mode " + mode + " Value " + property.toString());
    }

    switch (mode) {
      case 'G':
        oLog.info("  Writing start object in generatePropertyAsJSON page group");
        writeStartObject(generator);
        structureStack.addFirst(JSONStructure.OBJECT);
        // Reads currentMapping, so a mapping must be current when a page group is reached; every
        // entry uses that mapping's JSON name as its JSON context.
        String propName = currentMapping.getDataStream().getName();
        for (Iterator pgIterator = property.iterator(); pgIterator.hasNext(); ) {
          // The group name goes onto both contexts for each entry and comes off after the entry,
          // so each page is serialized inside the group's context.
          mappingCtx.pushClipboard(property.getName());
          mappingCtx.pushJson(propName);
          
          ClipboardProperty aProp = (ClipboardProperty) pgIterator.next();
          ClipboardPage aPage = aProp.getPageValue();
          String aKey = aPage.getSubscript();
          oLog.debug("Writing Page group key name %s", aKey);
          // The field name is the page's subscript, so {"key1": {...}, "key2": {...}} is produced.
          generator.writeFieldName(aKey); // UseKey and add to the JSON
          generatePageAsJSON(generator, aPage);
          mappingCtx.popClipboard();
          mappingCtx.popJson();
        }
        writeEndObject(generator);
        structureStack.pollFirst();
        break;
      // '?' has no body and falls through to the 's' case.
      case '?':

      case 's': {
        char type = mappingCtx.getType(property);
        generateScalar(generator, property, type);
        break;
      }
      case 'L':
          oLog.info("  Writing start array in generatePropertyAsJSON page list");
          writeStartArray(generator);
          // ARRAY at the front of structureStack suppresses field names for the items written
          // below.
          structureStack.addFirst(JSONStructure.ARRAY);
          logContextAndGeneratorOutputContent(generator, "Added ARRAY to structureStack without pushing to JSON context");
          ClipboardProperty scalarProperty;
          pageListIdx = 0;
          boolean isSingleValue = isSingleValueList(property);
          
          String propertyName = property.getName();
          // The list's source entity is built from the clipboard context before the list's own
          // name is pushed.
          ClipboardEntity source = mappingCtx.getSource(propertyName);  //Find ClipboardEntity
          ClipboardEntity scalarConvertArg = null;
          // A nested list pushes its name onto both contexts, with the JSON name taken from the
          // map's outbound entity when not auto mapping and one exists; a top-level list pushes
          // nothing, and scalarConvertArg stays null so the checks below fall back to source.
          if (!isTopLevelPageList) {
            autoMapPush();
            mappingCtx.pushClipboard(propertyName);
            JSONEntity temp;
            if(!autoMapOn && (temp = propertyMap.getOutboundEntity(source)) != null) {
                mappingCtx.pushJson(temp.getName());
                logContextAndGeneratorOutputContent(generator, "Pushed JSON context without adding to structureStack (we added ARRAY above though); Calling mappingCtx.pushJson( " + temp.getName() + " )");
            } else {
                mappingCtx.pushJson(propertyName);
                logContextAndGeneratorOutputContent(generator, "Pushed JSON context without adding to structureStack (we added ARRAY above though); Calling mappingCtx.pushJson( " + propertyName + " )");
            }
            scalarConvertArg = source;
          } else {
            isTopLevelPageList = false;
          }
          // The counter for this list is reset to 0 and bumped after each item or mapping, so
          // findClipboardProperty can locate the current item.
          String propCtx = createCtxString(mappingCtx.mCbCtx, propertyName);
          initDepthTracker(propCtx);
          // Scalar-array branch: each item becomes a single value, either its pyValue for
          // SingleValue items or the value property the map names.
          if(isSingleValue || shouldConvertToScalarArray(scalarConvertArg, source) || completeScalarConversion || isCurrent(source)) {
            String valuePropName = isSingleValue ? "pyValue" : getValuePropertyName(scalarConvertArg, source);

            for(ClipboardProperty listItem :  (Iterable<ClipboardProperty>) property) {
              ClipboardPage currentPage = listItem.getPageValue();
              // With no value property name, or an item without that property, the whole item is
              // written as an object instead.
              if (valuePropName == null) {
                generatePageAsJSON(generator, currentPage);
                incrDepthTracker(propCtx);
                continue;
              }
              ClipboardProperty valueProp = currentPage.getIfPresent(valuePropName);

              if (valueProp == null) {
                generatePageAsJSON(generator, currentPage);
                incrDepthTracker(propCtx);
                continue;
              }

              // A value that is itself a page list becomes a nested array; any other value is
              // written as a scalar typed from the SingleValue class or the property's type.
              char valueType = isSingleValue ? getSingleValueType(currentPage.getClassName()) : valueProp.getType();
              char valueMode = valueProp.getMode();
              if('L' == valueMode ) {
                generatePropertyAsJSON(generator, valueProp, valueMode);
              } else {
                generateScalar(generator, currentPage.getProperty(valuePropName), valueType);
              }
              incrDepthTracker(propCtx);
            }
          } else if (!autoMapOn && usesCurrentKeyword && property.size() > 0  && (scalarProperty = getPropertyForScalarArrayMapping(source, property.getPageValue(1))) != null) {
            char scalarMode = scalarProperty.getMode();
            // List-valued case: item 1's nested list is written first, then the iterator skips
            // item 1 and re-resolves the property for each remaining item.
            if('L' == scalarMode) {
              generatePropertyAsJSON(generator, scalarProperty, scalarMode);
              incrDepthTracker(propCtx);
              Iterator<ClipboardProperty> iterator =  property.iterator();
              iterator.next();
              while(iterator.hasNext()) {
                ClipboardPage currentPage = iterator.next().getPageValue();
                scalarProperty = getPropertyForScalarArrayMapping(source, currentPage);
                generatePropertyAsJSON(generator, scalarProperty, scalarMode);
                incrDepthTracker(propCtx);
              }
            } else {
              // Scalar case: the same property name is read from every item, using the type taken
              // from item 1.
              String scalarPropName = scalarProperty.getName();
              char type = scalarProperty.getType();
              for(ClipboardProperty listItem :  (Iterable<ClipboardProperty>) property ) {
                ClipboardPage currentPage = listItem.getPageValue();
                generateScalar(generator, currentPage.getProperty(scalarPropName), type);
                incrDepthTracker(propCtx);
              }
            }
          } else if (property.size() > 0 && shouldCreateMultidimensionalArrays()
            && containsOnlyPageListNamed(property.getPageValue(1), propertyName)) {
            completeScalarConversion = true;
            scalarValueName = propertyName;
            for (ClipboardProperty listItem :(Iterable<ClipboardProperty>) property) {
              ClipboardPage currentPage = listItem.getPageValue();
              ClipboardProperty nestedList = currentPage.getIfPresent(propertyName);
              if (nestedList != null) {
                generatePropertyAsJSON(generator, nestedList, nestedList.getMode());
              } else {
                generatePageAsJSON(generator, currentPage);
              }
              incrDepthTracker(propCtx);
            }

            completeScalarConversion = false;
            scalarValueName = null;
          } else {
            // Plain-object path, taken when auto mapping is on or no mapping with a clipboard side
            // is current: each item is written in full as one object.
            if(autoMapOn || currentMapping == null || currentMapping.getClipboard() == null) {
              for(ClipboardProperty listItem : (Iterable<ClipboardProperty>) property) {
                ClipboardPage currentPage = listItem.getPageValue();
                // Under explicit mapping with a top-level list, each item re-aligns the generator
                // once through isTopLevelPageList, which generatePageAsJSON clears.
                if (!autoMapOn && (scalarConvertArg == null)) {
                  isTopLevelPageList = true;
                }
                generatePageAsJSON(generator, currentPage, true);
                incrDepthTracker(propCtx);
                // If an object opened during the item is still at the front of structureStack, one
                // level is closed and popped from the JSON context and structureStack, so the next
                // item starts inside the array again.
                if(!(structureStack.peekFirst() == JSONStructure.ARRAY)) {
                    generator.writeEndObject();
                    mappingCtx.popJson();
                    structureStack.pollFirst();
                }
              }
            } else {
              // Mapping-driven path: the array child mappings of this list are applied to each
              // item in turn.
              Iterator<ClipboardProperty> iterator = property.iterator();
              Mapping cached = currentMapping;
              int startingDepth = structureStack.size();
              // The starting stack size and JSON depth mark where each item's unwinding must stop.
              int startingCtx = mappingCtx.mJsonIx;
              // Completion is tracked per item, so the same JSON paths are written again for the
              // next item; the set is cleared at the start of every item.
              Collection<String[]> completedForThisListItem = new ArrayList<>();
              
              if (oLog.isDebugEnabled()) {
                oLog.debug("startingDepth just set to " + startingDepth + "; structureStack is " + structureStack.toString());
              }
              
              // The child mappings are fetched once and reused for every item.
              List<Mapping> mappings = propertyMap.findArrayChildrenMappings(source);
              while ( iterator.hasNext()) {
                ClipboardPage childPage = iterator.next().getPageValue();
                completedForThisListItem.clear();
                autoMapPush();

                oLog.info("  Writing start object in generatePropertyAsJSON");
                writeStartObject(generator);
                structureStack.addFirst(JSONStructure.OBJECT);
                logContextAndGeneratorOutputContent(generator, "Added OBJECT to structureStack without pushing JSON context");
                boolean shifted = false;
                for (Mapping<JSONEntity> mapping : mappings) {
                  currentMapping = mapping;
                  if (oLog.isInfoEnabled()) {
                    oLog.info("Processing mapping: " + currentMapping.toString());
                  }
                  ClipboardEntity cbEntity = currentMapping.getClipboard();
                  JSONEntity jsonEntity = currentMapping.getDataStream();
                  String parentName = jsonEntity.getContext().length > 0 ? jsonEntity.getContext()[jsonEntity.getDepth()-1] : "";
                  // Same filter as in iterateOverMapping, except that completion is checked
                  // against this item's own set rather than the global one.
                  if(!(currentMapping.isUpdateContext() ) && !("".equals(jsonEntity.getName())) && !("".equals(cbEntity.getName())) && !("CURRENT".equals(parentName)) && !(isCompleted(jsonEntity, completedForThisListItem))) {
                    //look forward
                    property = findClipboardProperty(cbEntity, childPage);
                    if (handleEmptyBehavior(generator, cbEntity, jsonEntity, property, completedForThisListItem)) { // We specified null/remove in spreadsheet
                      // must check if the adjusted null is within a page list, page group, or page
                      continue;
                    }
                    
                    String propertyName2 = property.getName();
                    char mode2 = mappingCtx.getMode(property);
                    if ('S' == mode2 && ! currentMapping.isAutoMap()) {
                      // Write all properties of page on current level - don't have new JSON object
                      continue;
                    }
                
                    //  check structure changes
                    // Resolve once. Further changes will be incremental to parent
                    if (shifted) {
                      resolveStructureChanges(generator, jsonEntity);
                    } else {
                      shifted = resolveStructureChanges(generator, jsonEntity);
                    }
                    // The skip list is checked only after the structure has been resolved for this
                    // mapping.
                    if (needToSkipProperties && shouldSkipProperty(propertyName2)) continue;

                    if (!supportedPropertyModes.contains(mode2)) {
                      if (oLog.isDebugEnabled()) {
                        oLog.debug("Skipped serializing property [%s] due to unsupported mode [%s]", propertyName2, mode2);
                      }
                      mappingCtx.setCompleted(jsonEntity);
                      continue;
                    }
        
            
                    if(!isCompleteAutoMap) {
                      jsonEntity = findJSONPropertyFromMapping(propertyName2);  //find the json property that match to the clipboard property
                      
                      String jsonPropName2 = jsonEntity.getName();
                      boolean noName2 = StringUtils.isBlank(jsonPropName2);
        
                      // Dot notation in single property (e.g. address.street) and page group
                      if( noName2 && 'S' == mode2) {
                        // Package name - skip
                        mappingCtx.pushClipboard(property.getName());
                        generatePageAsJSON(generator, property.getPageValue(), false);
                        // A flattened page also bumps the list's counter.
                        incrDepthTracker(propCtx);
                        mappingCtx.popClipboard();
                        continue;
                      }
                      
                      propertyName2 = StringUtils.defaultString(jsonPropName2, propertyName2);
                    }
                   
                    //add in field name
                    if(!(structureStack.peekFirst() == JSONStructure.ARRAY)){
                        oLog.info("  Writing field name in generatePropertyAsJSON: %s", propertyName2);
                        generator.writeFieldName(propertyName2);
                        logGeneratorOutputContent(generator);
                      }
                    
                    int cbIxBefore = mappingCtx.mCbIx;
                    boolean isCBCtxUpdated = updateClipboardContext(cbEntity);
                    int cbPushed = mappingCtx.mCbIx - cbIxBefore;
                      
                    // generate property value
                    generatePropertyAsJSON(generator, property, mode2);
                    
                    if(isCBCtxUpdated) {
                    	for (int p = 0; p < cbPushed; p++) mappingCtx.popClipboard();
                    	if (oLog.isDebugEnabled()) {
                    		oLog.debug("Popped Clipboard context and mCbCtx now: " + Arrays.toString(mappingCtx.mCbCtx));
                    	}
                     }

                    // The counter is bumped after every mapping written for an item, not once per
                    // item.
                    incrDepthTracker(propCtx);
                    
                  } else { // skip it
                    if (cbEntity.getEmptyMappingOption() != EmptyMappingOption.DEFAULT && currentMapping.isUpdateContext() && ! isCompleted(jsonEntity, completedForThisListItem)) {
                      property = findClipboardProperty(cbEntity, childPage);
                      handleEmptyBehavior(generator, cbEntity, jsonEntity, property, completedForThisListItem);
                    }
                  }
                }
                // complex objects contain other arrays
                while (structureStack.size() > startingDepth) {
                  structureStack.pollFirst();
                  logContextAndGeneratorOutputContent(generator, "Popped structureStack but not jsonCtx");
                  if(generator.getOutputContext().inObject()){
                      oLog.info("  Writing end object in generatePropertyAsJSON page list");
                      writeEndObject(generator);
                    } else {
                      oLog.info("  Writing end array in generatePropertyAsJSON page list");
                      writeEndArray(generator);
                    }
                  logGeneratorOutputContent(generator);
                  autoMapPop();
                  if(oLog.isInfoEnabled()){
                    oLog.info("Checking whether mappingCtx.mJsonIx ("+mappingCtx.mJsonIx+") is greater than startingDepth ("+ startingDepth + ");  jsonCtx now: " + Arrays.toString(mappingCtx.mJsonCtx) + "; structureStack now: " + structureStack.toString());
                  }
                  //  potentially need to pop context when deeper into the JSON context than when we started
                  if (mappingCtx.mJsonIx > startingCtx) {
                    mappingCtx.popJson();
                    oLog.info("We've moved deeper than when we started, so we needed to pop the JSON context once more");
                    logContextAndGeneratorOutputContent(generator, "Popped JSON context but not structureStack");
                    
                  }
                }
              }
              // Restores the mapping that led into this list, so the caller's currentMapping is
              // unchanged.
              currentMapping = cached;
            }
          }
          oLog.info("  Writing end array in genreatePropertyAsJSON main");
          // The parent context and its current field name are read before the array is closed,
          // because closing moves the generator's context to that parent.
          JsonStreamContext arrayParent = generator.getOutputContext().getParent();
          String arrayParentName = arrayParent.getCurrentName();
          writeEndArray(generator);
          // Removes the name pushed for this list; popJson also records the path in the completed
          // list.
          mappingCtx.popJson();
          // Also pop the array's parent object from the JSON context when it is the current top entry
          if (arrayParent.typeDesc().equalsIgnoreCase("Object") && mappingCtx.mJsonIx > 0 && arrayParentName.equalsIgnoreCase(mappingCtx.mJsonCtx[mappingCtx.mJsonIx - 1])) {
            mappingCtx.popJson();
          }
          // Drops the ARRAY entry pushed at the start of this case and balances the autoMapPush
          // made for a nested list.
          structureStack.pollFirst();
          mappingCtx.popClipboard();
          autoMapPop();
          logContextAndGeneratorOutputContent(generator, "Popped JSON context and structureStack");
        break;
      case 'S':
        // An embedded page becomes a nested object, with its name on the clipboard context and the
        // auto-map depth counted only while its fields are written.
        mappingCtx.pushClipboard(property.getName());
        autoMapPush();
        generatePageAsJSON(generator, property.getPageValue());
        mappingCtx.popClipboard();
        autoMapPop();
        break;
      case 'l':
        oLog.info("  Writing start array in generatePropertyAsJSON string list");
        // structureStack is not pushed, because the elements are scalars and no field names are
        // written inside this loop.
        writeStartArray(generator);

        for (Iterator iterator = property.iterator(); iterator.hasNext(); ) {
          ClipboardProperty propertyInList = (ClipboardProperty)iterator.next();
          // Each element is typed by its own getType, not by the cached type.
          generateScalar(generator, propertyInList, propertyInList.getType());
        }
        oLog.info("  Writing end array in generatePropertyAsJSON string list");
        writeEndArray(generator);
        break;
      default:
        if( oLog.isDebugEnabled() ) {
          oLog.debug("Skipped serializing property ["+property.getName()+"] due to unsupported mode ["+mode+"]");
        }
        break;
    }
  }

  /**
   * Returns true only when at least one name was pushed; the caller must then pop as many names
   * as were pushed.
   */
  private boolean updateClipboardContext(ClipboardEntity cbEntity) {
      boolean isCBCtxUpdated = false;
      // If the entity equals the one built from the current clipboard context, the context already
      // matches and nothing is pushed.
      ClipboardEntity cbEntityFromMappingContext = mappingCtx.getSource(cbEntity.getName());

      // Compare by equals so equivalent entities with the same context are treated as the same
      if (!(cbEntity.equals(cbEntityFromMappingContext))) {
          String parentPropName = "";

          if (currentMapping.isAppendAndMapTo()) {
              // At the clipboard root while the JSON side is nested, every non-blank context name
              // is pushed from the outermost down.
              if (mappingCtx.mCbIx == 0 && mappingCtx.mJsonIx > 1 && structureStack.size() > 1) {
                  for (int i = 0; i < cbEntity.getDepth(); i++) {
                	  parentPropName = cbEntity.getContext()[i];
                	  if (StringUtils.isNotBlank(parentPropName)) {
                		  mappingCtx.pushClipboard(parentPropName);
                		  isCBCtxUpdated = true;

                		  if (oLog.isDebugEnabled()) {
                			  oLog.debug("Pushed Clipboard context with property : " + parentPropName + "  mCbCtx now: " + Arrays.toString(mappingCtx.mCbCtx));
                		  }
                	  }
                  }
              } else {
                  // Otherwise the names are walked from innermost to outermost, pushing only those
                  // not already on the stack. For example, context [A,B] with stack [A] pushes B
                  // and skips A.
                  for (int i = cbEntity.getDepth() - 1; i >= 0; i--) {
                	  parentPropName = cbEntity.getContext()[i];
                	  if (StringUtils.isNotBlank(parentPropName) && Arrays.stream(mappingCtx.mCbCtx).noneMatch(parentPropName::equals)) {
                		  mappingCtx.pushClipboard(parentPropName);
                		  isCBCtxUpdated = true;

                		  if (oLog.isDebugEnabled()) {
                			  oLog.debug("Pushed Clipboard context with property : " + parentPropName + "  mCbCtx now: " + Arrays.toString(mappingCtx.mCbCtx));
                		  }
                	  }
                  }
              }
          } else {
        	  // Without append-and-map-to, only the immediate parent name is pushed, taken from
        	  // index getDepth()-1.
        	  parentPropName = cbEntity.getContext().length > 0 ? cbEntity.getContext()[cbEntity.getDepth()-1] : "";
        	  if (StringUtils.isNotBlank(parentPropName)) {
        		  mappingCtx.pushClipboard(parentPropName);
        		  isCBCtxUpdated = true;

        		  if (oLog.isDebugEnabled()) {
        			  oLog.debug("Pushed Clipboard context with property : " + parentPropName + "  mCbCtx now: " + Arrays.toString(mappingCtx.mCbCtx));
        		  }
        	  }
          }
      }

      return isCBCtxUpdated;
  }

  /**
   * Starts or restarts the counter for a list key at 0.
   */
  private void initDepthTracker(String propCtx) {
    pageListDepthTracker.put(propCtx, 0);
  }

  private void incrDepthTracker(String propCtx) {
    // The key must have been initialized first; get would return null, and unboxing it throws
    // NullPointerException.
    pageListDepthTracker.put(propCtx, pageListDepthTracker.get(propCtx) + 1);
  }

  //  Check if known to be a CURRENT
  private boolean isCurrent(ClipboardEntity entity) {
    // True only when the map gives the entity an outbound JSON entity whose type is CURRENT;
    // without a map, false.
    if(propertyMap != null ) {
      JSONEntity temp = propertyMap.getOutboundEntity(entity);
      if (temp != null) {
        return temp.getJSONPropertyType() == ElementType.CURRENT;
      }
    }
    return false;
  }
  
  
  /**
   * Returns the one child of the mapped array that is present on the page, or null if none is
   * present; when two are present, PRRuntimeException is thrown with
   * MULTIPLE_SCALAR_ARRAYS_MAPPED.
   */
  private ClipboardProperty getPropertyForScalarArrayMapping(ClipboardEntity source, ClipboardPage page) throws IOException {
    ClipboardProperty scalarProperty = null;
    List<ClipboardEntity> arrayChildren = propertyMap.findArrayChildren(source);
    for (ClipboardEntity child : arrayChildren) {
      ClipboardProperty property = page.getIfPresent(child.getName());
      if(null != property) {
        if(null == scalarProperty){
          scalarProperty = property;
        } else {
          throw new PRRuntimeException(MULTIPLE_SCALAR_ARRAYS_MAPPED);
        }
      }
    }
    return scalarProperty;
  }
  
  private void generateScalar(JsonGenerator generator, ClipboardProperty property, char type)
    throws IOException {
    
    if (oLog.isInfoEnabled()) { 
      oLog.info("  Writing value: "+property.getStringValue() );
    }
    
    // The current mapping's empty option comes before typing: for an empty value, NULL writes a
    // JSON null, and any other non-default option writes nothing at all.
    if (currentMapping != null && currentMapping.getClipboard().getEmptyMappingOption() != EmptyMappingOption.DEFAULT && isEmptyProperty(property)) {
      if (oLog.isInfoEnabled()) {
        oLog.info("Applying the empty behavior %s for %s in generateScalar() ", currentMapping.getClipboard().getEmptyMappingOption().toString(), property.getAbsoluteReference());
      }
      if (currentMapping.getClipboard().getEmptyMappingOption() == EmptyMappingOption.NULL) {
        generator.writeNull();
      }
      return;
    }
    
    // Type letters match getSingleValueType: 'C' time of day, 'D' date, 'E' double, 'M' date-time,
    // 'N' integer, 'R' decimal, 'S' true/false; everything else is written as its string value.
    switch (type) {
      case 'C':
        // A time of day is formatted in GMT with locale en_US and pattern HH:mm:ss.
        generator
        .writeString(PRDateFormat.format("en_US",
                                         "GMT",
                                         "HH:mm:ss",
                                         property.toDate()));
        break;
      case 'D':
        // The one format named in this switch selects the internal date form; any other value,
        // DEFAULT included, selects the XSD date form.
        switch(dateFormat) {
          case PEGA:
            generator
              .writeString(PRDateFormat.formatInternalDate(property.toDate()));
            break;
          default:
            generator
              .writeString(PRDateFormat.formatXSDDate(property.toDate()));
        }
       break;
      case 'E':
        generator.writeNumber(property.toDouble());
        break;
      case 'M':
          // Same rule as for dates: the named format writes the internal date-time form, and all
          // other formats write the XSD date-time form.
          switch(dateFormat) {
            case PEGA:
              generator
                  .writeString(PRDateFormat.formatInternalDateTime(property.toDate()));
              break;
            default:
              generator
                  .writeString(PRDateFormat.formatXSDDateTime(property.toDate()));
          }
        break;
      case 'N':
        generator.writeNumber(property.toInteger());
        break;
      case 'R':
        generator.writeNumber(property.toBigDecimal().toBigDecimal());
        break;
      case 'S':
        generator.writeBoolean(property.toBoolean());
        break;
      default:
        generator.writeString(property.getStringValue());
        break;
    }
  }

    /**
     * Strips the "SingleValue-" prefix and maps the rest to a type letter. For example,
     * "SingleValue-Integer" gives 'N'; "Text" or any unknown suffix gives '0', which
     * generateScalar writes as a string.
     */
    private char getSingleValueType(String aName) {
      	String type = aName.replace("SingleValue-", "");
        switch(type) {
            case "Date":
                return 'D';

            case "DateTime":
                return 'M';

            case "Decimal":
                return 'R';

            case "Double":
                return 'E';

            case "Identifier":
                return 'I';

            case "Integer":
                return 'N';

            case "JavaObject":
                return 'j';

            case "Password":
                return 'P';

            case "TimeOfDay":
                return 'C';

            case "TrueFalse":
                return 'S';

          case "Text":
            default:
                return '0';
        }
    }

    static String[] asArray(List<String> list) {
    return list.toArray(new String[list.size()]);
  }

  private JSONEntity findJSONPropertyFromMapping(String clipboardPropertyName) throws IOException { //returns JSONProperty
    // Use the current mapping's JSON entity unless auto mapping applies
    JSONEntity metadata;
    // isAutoMap returns the auto-map state from before the call, so the explicit branch runs when
    // auto mapping was off, even if this call switches it on.
    if(currentMapping != null && !isAutoMap(currentMapping.getClipboard())){
        metadata = currentMapping.getDataStream();
        if (metadata == null) {
          // When the mapping carries no data-stream entity, its outbound entity is looked up in
          // the map instead.
          metadata = propertyMap.getOutboundEntity(currentMapping.getClipboard());
        }
      } else {
        // The auto-mapped destination is named after the clipboard property and placed at the
        // current clipboard path.
        metadata = mappingCtx.getAutoMappedDestination(clipboardPropertyName);
      }
    return metadata;
  }

  /**
   * Returns the map's outbound entity for the property at the current clipboard path, which can be
   * null; when auto mapping was already on, it returns the auto-mapped destination instead.
   */
  private JSONEntity findJSONProperty(String clipboardPropertyName) throws IOException { //returns JSONProperty
    JSONEntity metadata;
    ClipboardEntityImpl source = mappingCtx.getSource(clipboardPropertyName);
    if(isAutoMap(source)){
        metadata = mappingCtx.getAutoMappedDestination(clipboardPropertyName);     
      } else {
        metadata = propertyMap.getOutboundEntity(source);  //returns JSONProperty
      }
    return metadata;
    }
  
  /**
   * Finds the clipboard property for an entity relative to aPage. If the entity's context differs
   * from the clipboard stack, it climbs parents to the last shared level and descends the entity's
   * context, taking the tracked item of each list; otherwise it reads the name from aPage.
   */
  private ClipboardProperty findClipboardProperty(ClipboardEntity aEntity, ClipboardPage aPage){  //returns ClipboardProperty
    ClipboardProperty ret = null;

    String[] propertyCtx = aEntity.getContext();
    String[] currentCtx = mappingCtx.mCbCtx;
    // Only indices up to the smaller of the entity's last context index and mCbIx are compared,
    // and depth ends as the last index that differs.
    int max = aEntity.getDepth()-1 > mappingCtx.mCbIx ? mappingCtx.mCbIx : aEntity.getDepth()-1; //use smaller
    
    int depth = -1;
    for(int i = 0; i <= max ; i++){
        if(!safeEquals(propertyCtx[i], currentCtx[i])) {
        depth = i;
        }
    }
    
    if(depth != -1) { //difference before end of current ctx (up the tree)
        ClipboardPage current = aPage;
        // Climbs mCbIx - depth parent pages. For example, with stack [A,B,C] (mCbIx 3) and entity
        // context [A,X], depth is 1, so the method goes up two parents and then down through X.
        for(int i = mappingCtx.mCbIx - depth; i > 0;  i--){
            current = current.getParentPage();
      }

      String name;
        while(depth != propertyCtx.length && (name = propertyCtx[depth++]) != null){ //null if array
        ClipboardProperty target;

        // The DEFAULT option reads with getProperty; other options use getIfPresent, and a null
        // result counts as empty in isEmptyProperty.
        if (aEntity.getEmptyMappingOption() == EmptyMappingOption.DEFAULT) {
          target = current.getProperty(name);
        } else {
          target = current.getIfPresent(name);
        }
        
        if (target == null) {
            return ret;
        }else if(target.isList()) {
          // The list's counter key is the context names up to this list's name, the same key the
          // page-list case builds.
          String key = createCtxString(propertyCtx, name);

          Integer idx = pageListDepthTracker.get(key);

          // The tracked index is used while it is inside the list, taking 1-based item idx + 1;
          // otherwise the counter restarts and item 1 is used.
          if(idx != null && idx < target.size()) {
            current = target.getPageValue(idx + 1);
          } else {
            initDepthTracker(key);
            current = target.getPageValue(1);
          }
        } else {
          current = target.getPageValue();
        }
        
      }
      
      if (aEntity.getEmptyMappingOption() == EmptyMappingOption.DEFAULT) {
        ret = current.getProperty(aEntity.getName());
      } else {
        ret = current.getIfPresent(aEntity.getName());
      }
    } else { // same level 
        if (aEntity.getEmptyMappingOption() == EmptyMappingOption.DEFAULT) {
          ret = aPage.getProperty(aEntity.getName());
        } else {
          ret = aPage.getIfPresent(aEntity.getName());
        }
    }

    return ret;
  }
  
  /**
   * Joins context names with "." until it reaches name or the first null. For example,
   * ["Order","Lines",null] with "Lines" gives "Order.Lines"; if name is absent, every name keeps a
   * trailing dot, as in "Order.Lines.".
   */
  private String createCtxString(String[] currentCtx, String name) {
    String ctx = "";
    int idx = 0;
    String temp;
    for(; idx < currentCtx.length && ((temp = currentCtx[idx]) != null); idx++) {
      if(name.equals(temp)) {
        ctx += name;
        break;
      } else {
        ctx += (temp + ".");
      }
    }
    return ctx;
  }
  
  /**
   * Two nulls count as equal; a null never equals a non-null string.
   */
  boolean safeEquals(String a, String b){
      if(a != null && b != null){
          return a.equals(b);
      } else if(a == null && b == null){
        return true;
      } else {
        return false;
      }
  }
  
  /**
   * Returns the auto-map state from before the call. As a side effect, it switches auto mapping on
   * when the map flags the source, so the first call for such a source returns false and later
   * calls return true while the switch stays on.
   */
  boolean isAutoMap(ClipboardEntity source) 
      throws IOException {
      boolean currAuto = autoMapOn;
      if(!autoMapOn){ //autoMapoff
        autoMapOn =  propertyMap.isAutoMap(source); //Returns true if the source has an automap property
    }
    return currAuto;
  }
  
  /**
   * Decided from item 1 only; an empty list is not a SingleValue list.
   */
  static boolean isSingleValueList(ClipboardProperty aProperty) {
    if (aProperty.size() < 1) {
       return false;
     }
     return aProperty.getPageValue(1).getClassName().startsWith("SingleValue-");
   }

  /**
   * Null counts as empty. A page with at most two entries counts as empty when every entry is
   * named pxObjClass or pxSubscript. Any other property uses its own isEmpty.
   */
  private boolean isEmptyProperty(ClipboardProperty prop) {
    boolean result;

    if (prop == null) {
      result = true;
    } else if (prop.isPage() && prop.size() <= 2) {
      // Empty property if only pxObjClass and pxSubscript
      Iterator<ClipboardProperty> propIter = prop.iterator();
      
      while (propIter.hasNext()) {
        ClipboardProperty innerProp = propIter.next();
        
        if (standardPropNames.contains(innerProp.getName()) == false) {
          return false;
        }
      }
      
      return true;
    } else {
      result = prop.isEmpty();
    }

    return result;
  }

  private boolean handleEmptyBehavior(JsonGenerator generator, ClipboardEntity cbEntity, JSONEntity jsonEntity, ClipboardProperty property) throws IOException {
    // Uses the global completed list; the page-list path passes a per-item list instead.
    return handleEmptyBehavior(generator, cbEntity, jsonEntity, property, mappingCtx.completed);
  }
  
  /**
   * Uses the map-wide auto-map option under auto mapping (page groups are reported as handled at
   * once), and the entity's own option otherwise. For an empty property with a non-default option,
   * NULL writes "name": null and other options write nothing; both mark the path completed and
   * return true. Otherwise it returns false and the caller writes normally.
   */
  private boolean handleEmptyBehavior(JsonGenerator generator, ClipboardEntity cbEntity, JSONEntity jsonEntity, ClipboardProperty property, Collection<String[]> completedColl) throws IOException {
    boolean isCompleted = false;

    // Handle empty table fields and property (e.g. Surname/lastName) for the current mapping. If it's autoMap, use Admin-Mapping setting
    EmptyMappingOption emptyBehavior;

    if (isCompleteAutoMap || (currentMapping != null && currentMapping.isAutoMap())) {
      if (property.getMode() == 'G') {
        return true; // Return handled since page group handles its own mapping
      }

      emptyBehavior = propertyMap.getAutomapEmptyBehavior();
    } else {

      emptyBehavior = cbEntity.getEmptyMappingOption();
    }

    if (emptyBehavior != EmptyMappingOption.DEFAULT && isEmptyProperty(property)) {

      if (oLog.isInfoEnabled()) {
        oLog.info("Applying the empty behavior %s for %s ", emptyBehavior.toString(), (cbEntity != null ? cbEntity.getName() : property.getAbsoluteReference()));
      }

      if (emptyBehavior == EmptyMappingOption.NULL) {
        // Structure changes are only resolved for explicit (non auto) mappings
        if (!isCompleteAutoMap && (currentMapping == null || !currentMapping.isAutoMap())) {
          // The generator is aligned to the entity's JSON context before the null field is
          // written, but only for explicit mappings.
          resolveStructureChanges(generator, jsonEntity);
        }
        
        generator.writeNullField(jsonEntity.getName());
      }

      setAsCompleted(jsonEntity, completedColl);
      isCompleted = true;
    }
    return isCompleted;
  }

  private boolean shouldConvertToScalarArray(ClipboardEntity aSource, ClipboardEntity aFallback) {
    if(propertyMap == null) {
      return false;
    }
    boolean ret = propertyMap.shouldConvertListToScalar(aSource);
    // The fallback is tried only when it is a different object (reference comparison) and the
    // source gave no answer.
    if(!ret && aSource != aFallback) {
      ret = propertyMap.shouldConvertListToScalar(aFallback);
    }
    return ret;
  }

  private boolean shouldSkipProperty(String aName) {
    if (propertyMap == null) {
      return false;
    }
    // The skip list applies only while auto mapping is on.
    return (autoMapOn || isCompleteAutoMap) && propertyMap.shouldSkipProperty(aName);
  }

  /**
   * Checks names only, not modes. A page with no entries, or with only pxObjClass and pxSubscript,
   * also returns true.
   */
  private boolean containsOnlyPageListNamed(ClipboardPage aPage, String aName) {
    Collection<ClipboardProperty> properties = aPage.values();
    for(ClipboardProperty prop : properties) {
      String propName = prop.getName();
      if (! propName.equals(aName) && ! propName.equals("pxObjClass")  && ! propName.equals("pxSubscript") ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Order of choice: the value property the map names for aSource, then for aFallback, then
   * scalarValueName, then the name of the sole mapped child of aFallback; two or more children
   * throw MULTIPLE_SCALAR_ARRAYS_MAPPED, and the result is null if none applies.
   */
  private String getValuePropertyName(ClipboardEntity aSource, ClipboardEntity aFallback) {
    String ret = null;
    if(propertyMap != null) {
      String mapped = propertyMap.scalarListValueProperty(aSource);
      if(mapped == null && aSource != aFallback) {
        mapped = propertyMap.scalarListValueProperty(aFallback);
      }
      ret = mapped;
    }
    if(scalarValueName != null && ret == null) {
      ret = scalarValueName;
    }
    if(ret == null && propertyMap != null) {
      List<ClipboardEntity> arrayChildren = propertyMap.findArrayChildren(aFallback);
      if(MappingTree.hasData(arrayChildren)) {
        for(ClipboardEntity child : arrayChildren){
          if (null == ret) {
            ret = child.getName();
          } else {
            throw new PRRuntimeException(MULTIPLE_SCALAR_ARRAYS_MAPPED);
          }
        }
      }
    }
    return ret;
  }
  
  private boolean shouldCreateMultidimensionalArrays() {
    if (propertyMap == null) {
      return false;
    }
    return propertyMap.shouldCreateMultidimensionalArrays();
  }
  
  /**
   * Counts autoMapPush calls made while auto mapping is on. autoMapPop switches auto mapping off
   * when the count returns to zero, unless the whole map is auto map; both do nothing while auto
   * mapping is off. For example, a source switched on at depth 0 and entered through the 'S' case
   * goes up to 1 and back to 0, which switches auto mapping off.
   */
  private int autoMapDepth = 0;
  private boolean autoMapOn = false;

  private void autoMapPush(){
      if(autoMapOn){
          autoMapDepth++;  
      }
  }
  private void autoMapPop(){
      if(autoMapOn){
          autoMapDepth--;  
          if(autoMapDepth == 0 && !isCompleteAutoMap){
              autoMapOn = false;
          }
      }
  }
  
  /**
   * Returns null when there is no map or the iterator is exhausted, which ends the loop in
   * iterateOverMapping.
   */
  private Mapping getNextMapping() {
    Mapping ret = null;
    if (mapItr != null && mapItr.hasNext()) {
        ret = mapItr.next();
    }
    return ret;
  }

  static void setAsCompleted(JSONEntity aEntity, Collection<String[]> completed) {
    // The path is the first depth context names plus the entity's name. For example, context [a,b]
    // at depth 2 and name c give [a,b,c]; copyOf pads with null when the context array is shorter.
    String[] temp = Arrays.copyOf(aEntity.getContext(), aEntity.getDepth() + 1);
    if (temp.length > 0) {
      temp[temp.length - 1] = aEntity.getName();
    } else {
      temp = new String[] {aEntity.getName()};
    }
    completed.add(temp);
  }


  static boolean isCompleted(JSONEntity aEntity, Collection<String[]> completed) {
    // Builds the same path as setAsCompleted, so both agree on what counts as the entity's path.
    String[] temp = Arrays.copyOf(aEntity.getContext(), aEntity.getDepth() + 1);
    if (temp.length > 0) {
      temp[temp.length - 1] = aEntity.getName();
    } else {
      temp = new String[] {aEntity.getName()};
    }
    return isCompleted(temp, aEntity.getDepth() + 1, completed);
  }

  /**
   * True when any prefix of the path, of length 1 to depth, equals a recorded entry. For example,
   * once [a] is recorded, [a,b,c] counts as completed; an empty path, depth 0 or no entries give
   * false.
   */
  static boolean isCompleted(String[] context, int depth, Collection<String[]> completed) {
    if(context.length == 0 || depth == 0 || completed.isEmpty()) {
      return false;
    }

    List master = Arrays.asList(context);
    for(int i = 1 ; i <= depth ; i++) {
      List temp = master.subList(0, i);
      for(String[] comp : completed) {
        if (Arrays.deepEquals(comp, temp.toArray())) {
          return true;
        }
      }
    }
    return false;
  }





  /**
   * Caches one character per entity key built from a property's name, the clipboard depth and the
   * context array. The first lookup reads the property, and later lookups with an equal key reuse
   * that value without reading the property.
   */
  abstract static class PropertyMetadataCache {
    Map<ClipboardEntity, Character> mCache = new HashMap<>();

    abstract Character getMetadata(ClipboardProperty aProp);
    
    char getValue(ClipboardProperty aProp, int depth, String[] aContext) {
      String propName = aProp.getName();
      ClipboardEntity clip = new ClipboardEntityImpl(propName, depth, aContext);
  
      Character value = mCache.get(clip);
      if(null == value) {
        value = getMetadata(aProp);
        mCache.put(clip, value);
      }
      return value;
    }
  }
  
  static class PropertyTypeCache extends PropertyMetadataCache {
    @Override
    public Character getMetadata(ClipboardProperty aProp) {
      return aProp.getType();
    }
  }
  
  static class PropertyModeCache extends PropertyMetadataCache {
    @Override
    public Character getMetadata(ClipboardProperty aProp) {
      return aProp.getMode();
    }
  }
  
  /**
   * Holds two name stacks, each an array plus the index of its next free slot: one for the
   * clipboard path and one for the JSON path. It also holds the list of JSON paths already written
   * and the mode and type caches, which are keyed on the clipboard stack.
   */
  static class MappingContext {
    static final String[] EMPTY = new String[0];
    
    final EntityMapImpl mMapping;
    String[] mCbCtx;
    int mCbIx;
    String[] mJsonCtx;
    int mJsonIx;

    Collection<String[]> completed;

    PropertyModeCache mModeCache = new PropertyModeCache();
    PropertyTypeCache mTypeCache = new PropertyTypeCache();

    MappingContext(EntityMapImpl aMapping) {
      //  initialize context
        mMapping = aMapping;

        completed = new ArrayList<>();

        // Stack sizes come from the map's maximum depths; init uses 90 when there is no map or the
        // depth is 0, and a full stack doubles on the next push.
        mCbCtx = init(null != mMapping ? mMapping.getMaxClipboardDepth() : 0);
        mCbIx = 0;
        mJsonCtx = init(null != mMapping ? mMapping.getMaxJsonDepth() : 0);
        mJsonIx = 0;
    }
    
    public char getMode(ClipboardProperty aProp) {
      return mModeCache.getValue(aProp, mCbIx, mCbCtx);
    }

    public char getType(ClipboardProperty aProp) {
      return mTypeCache.getValue(aProp, mCbIx, mCbCtx);
    }

    public void pushClipboard(String aName) {
      // Grows the array before push writes past its end, because push does no bounds check.
      if(mCbIx == mCbCtx.length) {
          mCbCtx = expandArray(mCbCtx);
      }
      mCbIx = push(mCbCtx, mCbIx, aName);
    }
    
    public void popClipboard() {
      mCbIx = pop(mCbCtx, mCbIx);
    }
    
    public void pushJson(String aName) {
      if(mJsonIx == mJsonCtx.length) {
          mJsonCtx = expandArray(mJsonCtx);
      }
      mJsonIx = push(mJsonCtx, mJsonIx, aName);
    }

    public void popJson() {
      // The path being closed, meaning the names up to mJsonIx, is recorded as completed unless it
      // or one of its prefixes already is. For example, popping at [a,b] records [a,b], so
      // mappings at or below it are skipped afterwards.
      String[] pop = Arrays.copyOf(mJsonCtx, mJsonIx);
      if(!completed(pop, mJsonIx)) {
        completed.add(pop);
      }
      mJsonIx = pop(mJsonCtx, mJsonIx);
    }
 
    public ClipboardEntityImpl getSource(String aPropName) {
      // Builds the entity for a property name at the current clipboard path.
      return new ClipboardEntityImpl(aPropName, mCbIx, mCbCtx);
    }
  
    public void setCompleted(JSONEntity aEntity) {
      setAsCompleted(aEntity, completed);
    }
  
    public boolean completed(JSONEntity aEntity) {
      return isCompleted(aEntity, completed);
    }
    
    public boolean completed(String[] context, int depth) {
      return isCompleted(context, depth, completed);
    }

    public JSONEntityImpl getAutoMappedDestination(String aClipboardPropName) {
      return new JSONEntityImpl(aClipboardPropName, mCbIx, mCbCtx);
    }

  //*******************************Helpers*********************************************/
    
    static String[] init(int maxDepth) {
      if(maxDepth <= 0) { // 0 if we receive an empty Mapping..if there are no entries we still would like there to be space
        maxDepth = 90;
      }
      final String[] temp = new String[maxDepth];
      return temp;
    }
    
    /**
     * Stores the name at the free slot and returns the next free index; callers must have grown
     * the array first.
     */
    static int push(String[] aCtx, int aIxCurr, String aName) {
      aCtx[aIxCurr++] = aName;
      return aIxCurr;
    }

    /**
     * Does nothing at index 0. Otherwise it clears the freed slot, so a null still marks the end
     * of the path for createCtxString and the context loops.
     */
    static int pop(String[] aCtx, int aIxCurr) {
      if(aIxCurr > 0){
          aIxCurr--;
          aCtx[aIxCurr] = null;
      }
      return aIxCurr;
  }

    static String[] expandArray(String[] aCtx) {
      final String[] temp = new String[aCtx.length*2];
      System.arraycopy(aCtx, 0, temp, 0, aCtx.length);
      return temp;
    }

    @Override
    public String toString() {
      // Renders the clipboard names and then the JSON names, skipping nulls, for example
      // "[A,B]:[x]".
      String ret = "[";
      for(String s : mCbCtx) {
        if(s != null){
          ret += (s + ",");
        }
      }
      if(ret.endsWith(",")) {
        ret = ret.substring(0, ret.length() - 1);
      }
      ret += "]:[";
      for(String s : mJsonCtx) {
        if(s != null){
          ret += (s + ",");
        }
      }
      if(ret.endsWith(",")) {
        ret = ret.substring(0, ret.length() - 1);
      }
      ret += "]";
      return ret;
    }
  }
  
  /**
   * Modes accepted by both generation loops; properties with any other mode are logged and
   * skipped, or marked completed in the mapping loops.
   */
  private static final Character[] supportedPropertyModesArray = new Character[] {
    new Character('S'),
    new Character('L'),
    new Character('G'),
    new Character('l'),
    new Character('s'),
    new Character('?')
  };

  private static final Set<Character> supportedPropertyModes = 
    new HashSet<Character>(Arrays.asList(supportedPropertyModesArray));

  /**
   * Thrown when more than one mapped child of the same page would fill one scalar array.
   */
  static final String MULTIPLE_SCALAR_ARRAYS_MAPPED = "Invalid mapping specified, two properties on the same page cannot be mapped to a scalar array.";
  
}
