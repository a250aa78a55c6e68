/*
 * Streams JSON from a string or reader through a Jackson token parser and writes its values onto a
 * clipboard page or property. An optional EntityMapImpl maps JSON field paths to clipboard
 * entities; where it gives no answer, fields are automapped by their own names. Each public
 * populate method builds a parser and hands it to populateClipboardWithJson, which calls
 * initialize to reset the parse state and then dispatches every token. Three trackers move in step
 * with the JSON nesting: clipboardCtxtracker holds the target entity and property to return to,
 * jsonMetadataTracker records whether each open container is an array, and currentJsonContext
 * holds the breadcrumb of mapped field names used for mapping lookups. Field names are resolved to
 * a target property (findClipboardProperty, then child creation or a walk from the root), scalar
 * values are written by handleTokenValues, and array elements are appended as pages or value-list
 * entries.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.clipboard.mapping.ClipboardEntityImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.EntityMapBuilderImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.EntityMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-parse state lives in instance fields that initialize resets, so each populate call starts
 * again from the root. The parser factory, entity builder and root entity are static and shared by
 * all instances.
 */
public class ClipboardJSONDeserializer
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(ClipboardJSONDeserializer.class);

  private static final JsonFactory factory;
  private static final EntityMapBuilder builder;
  /**
   * Entity with an empty name and no context. isRootElement treats an entity of this shape as the
   * root, and popClipboardContext falls back to it when the context stack runs empty.
   */
  private static final ClipboardEntity ROOT_CLIPBOARD_ENTITY;

  static
  {
    factory = new JsonFactory();
    builder = new EntityMapBuilderImpl();
    ROOT_CLIPBOARD_ENTITY = builder.createClipboardEntity(StringUtils.EMPTY);
  }

  /**
   * Mapping metadata for inbound JSON. When it is null, initialize makes every parse a complete
   * automap, with fields mapped by name.
   */
  private EntityMapImpl jsonToClipboardPropertyMap = null;

  /**
   * Holds one entry per pending target: the base entry from initialize, one per mapped field name,
   * one per object appended to a page list and one per nested array. A field with a scalar value
   * pops its own entry, and every end of object or array pops one, so pushes and pops stay paired.
   */
  private Deque<ClipboardContext> clipboardCtxtracker = null;
  /**
   * Holds one entry per open JSON container plus the base entry, so peek().isArray() tells whether
   * the innermost open container is an array.
   */
  private Deque<JSONFieldMetadata> jsonMetadataTracker = null;
  /**
   * Maps a group-mode property reference to the subscript last created under it, so that
   * findPropertyFromRoot can reach the same group entry again.
   */
  private Map<String, String> pageGroupSubscriptTracker = null;

  // Both are in 'breadcrumb' format
  private ArrayList<String> currentJsonContext = null;
  /**
   * Entity that matches the current target. It is compared with the parent of each mapped entity
   * to decide whether a field is a direct child of the current target.
   */
  private ClipboardEntity currentClipboardContext = null;
  /**
   * Property that the next value or child field is written to. It is null before a root target has
   * been chosen.
   */
  private ClipboardProperty currentProperty = null;

  /**
   * True while fields are mapped by their own names. isAutoMap turns it on for a mapped entity
   * flagged as automap, and it is turned off when depthCounter returns to zero.
   */
  private boolean contextualAutoMapOn = false;
  /**
   * True when there is no mapping or its inbound tree is empty. In that case the JSON breadcrumb
   * is never kept.
   */
  private boolean isCompleteAutoMap = false;
  /**
   * Gates every write of pxObjClass that comes from a mapped page class.
   */
  private boolean usesPagesAndClasses = false;

  /**
   * Set when a property of any mode other than 'S' is populated, so that a root-level field does
   * not clear currentProperty.
   */
  private boolean isTopLevelArray = false;

  /**
   * The mapping given here is used by every later populate call on this instance; null makes each
   * parse a complete automap.
   */
  public ClipboardJSONDeserializer(EntityMapImpl multiEntityMap)
  {
    this.jsonToClipboardPropertyMap = multiEntityMap;

    if (this.jsonToClipboardPropertyMap != null && oLog.isDebugEnabled())
    {
      oLog.debug(jsonToClipboardPropertyMap.toString());
    }
  }

  public ClipboardJSONDeserializer()
  {
    this(null);
  }

  /**
   * A failure to create the parser becomes an IllegalArgumentException. Malformed content found
   * while reading tokens becomes an IllegalStateException inside populateClipboardWithJson. The
   * same page is returned after being filled in place.
   */
  public ClipboardPage populateClipboardPage(ClipboardPage originalPage, String originalJson)
  {
    JsonParser jsonParser = null;
    try
    {
      jsonParser = factory.createParser(originalJson);
    }
    catch (IOException e)
    {
      oLog.error("Could not create parser, illegal argument provided: " + originalJson);
      throw new IllegalArgumentException("Cannot parse JSON", e);
    }
    populateClipboardWithJson(originalPage, null, jsonParser);
    return originalPage;
  }
  
  //Java Jackson based parser
  public ClipboardPage populateClipboardPage(ClipboardPage originalPage, Reader dataReader)
  {
    JsonParser jsonParser = null;
    try
    {
       jsonParser = factory.createParser(dataReader);
    }
    catch (IOException e)
    {
       oLog.error("Could not create parser, illegal reader argument provided.");
       throw new IllegalArgumentException("Cannot parse JSON", e);
    }
    populateClipboardWithJson(originalPage, null, jsonParser);
    return originalPage;
  }
  
  /**
   * Must run before any token is handled, because it creates the trackers and the first context
   * push records the starting target, which is either the given property or null for a page.
   */
  private void initialize(ClipboardProperty property)
  {
    currentProperty = property;
    currentJsonContext = new ArrayList<String>();
    currentClipboardContext = ROOT_CLIPBOARD_ENTITY;
    
    if (jsonToClipboardPropertyMap != null) {
      // A top-level page-list class gives the root context that class, so setPageClass can stamp
      // it on the pages appended at the top level.
      if (StringUtils.isNotBlank(jsonToClipboardPropertyMap.getTopLevelPageListClass()))
      {
        // We're creating a page list as the top level page
        currentClipboardContext = builder.createClipboardEntity(StringUtils.EMPTY, null,
            jsonToClipboardPropertyMap.getTopLevelPageListClass());
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug(jsonToClipboardPropertyMap.toString());
      }
    }
    
    clipboardCtxtracker = new LinkedList<ClipboardContext>();
    // The base context entry is the one that the top-level container's end token pops.
    pushClipboardContext();
    jsonMetadataTracker = new LinkedList<JSONFieldMetadata>();
    // The base entry is not an array, so a top-level object is not appended to any list.
    jsonMetadataTracker.push(new JSONFieldMetadata(false)); // Initialized
    pageGroupSubscriptTracker = new HashMap<String, String>();

    // We'll turn this on if we don't know where to look
    contextualAutoMapOn = false;
    // For example, a mapping with an empty inbound tree behaves like no mapping at all: every
    // field is automapped from the first token onward.
    isCompleteAutoMap = (jsonToClipboardPropertyMap == null) ? true : jsonToClipboardPropertyMap.getInboundTree().isEmpty();

    //Contextual automap can be turned on if the mapping info cannot be found
    contextualAutoMapOn = isCompleteAutoMap;
    usesPagesAndClasses = (jsonToClipboardPropertyMap == null) ? false : jsonToClipboardPropertyMap.usesPagesAndClasses();
  }

  public ClipboardProperty populateClipboardProperty(ClipboardProperty property, String originalJson)
  {

    JsonParser jsonParser = null;
    try
    {
      jsonParser = factory.createParser(originalJson);
    }
    catch (IOException e)
    {
      oLog.error("Could not create parser, illegal argument provided: " + originalJson);
      throw new IllegalArgumentException("Cannot parse JSON", e);
    }

    return populateClipboardProperty(property, jsonParser);
  }
  
  //Java Jackson based parser
  public ClipboardProperty populateClipboardProperty(ClipboardProperty property, Reader dataReader)
  {
    JsonParser jsonParser = null;
    try
    {
      jsonParser = factory.createParser(dataReader);
    }
    catch (IOException e)
    {
      oLog.error("Could not create parser, illegal reader argument provided: ");
      throw new IllegalArgumentException("Cannot parse JSON", e);
    }

    return populateClipboardProperty(property, jsonParser);
  }

  /**
   * A property in mode 'S' is filled through its page value, as a page would be. Any other mode
   * becomes the root target itself with rootPage set to null, so later lookups start from that
   * property.
   */
  private ClipboardProperty populateClipboardProperty(ClipboardProperty property, JsonParser jsonParser)
  {
    final char propertyMode = property.getMode();
    switch (propertyMode)
    {
      case 'S':
        // In this scenario, we're populating a page property
        populateClipboardWithJson(property.getPageValue(), null, jsonParser);
        break;
      default:
    	// This stops a root-level field name from clearing currentProperty, which is the only
    	// target available for this parse.
    	isTopLevelArray = true;
        populateClipboardWithJson(null, property, jsonParser);
        break;
    }
    return property;
  }

  private void populateClipboardWithJson(ClipboardPage rootPage, ClipboardProperty property, JsonParser jsonParser)
  {
    initialize(property);
    logInputs(rootPage, property);

    JsonToken token = null;
    // Counts open containers only while contextualAutoMapOn is set. For example, a field flagged
    // automap turns the flag on, its '{' makes the count 1, an inner '[' makes it 2, and the two
    // closing tokens bring it back to 0, which switches automap off.
    int depthCounter = 0;

    try
    {
      while ((token = jsonParser.nextToken()) != null)
      {
        boolean tokenIsValue = false;

        switch (token)
        {
          case START_OBJECT:
            { // '{'
              oLog.info("  Read start of object.");
              if (contextualAutoMapOn)
              {
                ++depthCounter;
              }
              // An object directly inside an array: a page is appended to the current list and a
              // context is pushed for it, which this object's end token pops.
              if (jsonMetadataTracker.peek().isArray())
              {
                // Top level of array is a START_OBJECT
                appendPageToCurrentPageList();
              }
              // Pushes the metadata entry that the matching END_OBJECT pops.
              updateJSONContext(jsonParser, false, false);
              break;
            }
          case START_ARRAY:
            { // '['
              oLog.info("  Read start of array");
              if (contextualAutoMapOn)
              {
                ++depthCounter;
              }
              handleJSONStartArray(jsonParser);
              break;
            }
          case END_OBJECT:
          case END_ARRAY:
            { // '}' or ']'
              oLog.info("  Read end of object or array");
              // The count is decremented only while automap is on, mirroring the increments made
              // at the start tokens.
              if (contextualAutoMapOn && --depthCounter == 0)
              {
                contextualAutoMapOn = false;
              }

              // Restores the target that was active before this container's field name, list
              // element or nested array.
              currentProperty = popClipboardContext();

              JSONFieldMetadata jsonField = jsonMetadataTracker.pop();

              // Breadcrumb segments are added only when a mapping was found for a container, so
              // only containers flagged that way remove one.
              if (!isCompleteAutoMap && jsonField.isAppendedContext())
              {
                // Name of field or
                // element in array could be subject to automap
                // Current object could be an object in an array
                popJSONContext();
              }
              break;
            }
          case FIELD_NAME:
            {
              String jsonFieldToBeMapped = jsonParser.getCurrentName();
              // This lookup may switch contextual automap on. When nothing matches, it also resets
              // currentProperty to the property on top of the context stack.
              ClipboardEntity cbEntityToBeCreated = findClipboardProperty(jsonFieldToBeMapped);

              if (oLog.isInfoEnabled())
              {
                oLog.info("Read field name " + jsonFieldToBeMapped + " with entity " + cbEntityToBeCreated);
              }

              // A skipped field pushes no context, so the trackers stay paired.
              if (skipMapping(jsonFieldToBeMapped, cbEntityToBeCreated))
              {
                // Skip the value of this field and its children
                token = jsonParser.nextToken();
                jsonParser.skipChildren();
                break;
              }
              if (isRootElement(cbEntityToBeCreated))
              {
                // This json field is a root field
                // Set to null anticipating that the first token will be
                // START_OBJECT or START_ARRAY
                if (!isTopLevelArray) {
                  currentProperty = null;
                }
              }
              else if (shouldCreateChildProperty(cbEntityToBeCreated))
              {
                // property can be appended to current clipboard context
                createChildProperty(rootPage, cbEntityToBeCreated);
              }
              else if (currentClipboardContext.equals(cbEntityToBeCreated))
              {
                // Does not need to create a property as one exists
                // Assuming increased depth count
                currentClipboardContext = cbEntityToBeCreated;
              }
              else
              {
                // attempt to create child property from root page/property
                findPropertyFromRoot(rootPage, property, cbEntityToBeCreated);
              }
              // Every field that is not skipped pushes its target. Its scalar value or the end
              // token of its container pops that entry again.
              currentClipboardContext = cbEntityToBeCreated;
              pushClipboardContext();

              logCurrentProperty("Target property: ");
              break;
            }
          default:
            {// string,  number, boolean, or null
            oLog.info("  Read a value");
              tokenIsValue = true;
              break;
            }
        }
        if (tokenIsValue)
        {
          // handleTokenValues may pop the context, so the returned property becomes the new
          // target.
          currentProperty = handleTokenValues(jsonParser, clipboardCtxtracker, jsonMetadataTracker, token);
          logCurrentProperty("(populateClipboardWithJson) Current property set: ");
        }
      }
    }
    catch (IOException e)
    {
      // Jackson reports parse errors as IOException subclasses; they are rethrown unchecked here,
      // and the finally block still closes the parser.
      throw new IllegalStateException("Cannot parse json, invalid JSON provided", e);
    }
    finally
    {
      if (jsonParser != null)
      {
        try
        {
          jsonParser.close();
        }
        catch (IOException e)
        {
          oLog.info("Failed to close parser", e);
        }
      }
    }
  }

  private void logInputs(ClipboardPage rootPage, ClipboardProperty property)
  {
    if (oLog.isInfoEnabled())
    {
      // When rootPage is null the property is logged instead, so one of the two arguments must be
      // non-null.
      if (rootPage == null)
      {
        oLog.info("Populating ClipboardProperty " + property.getAbsoluteReference());
      }
      else
      {
        oLog.info("Populating ClipboardPage " + rootPage.getReference());
      }
    }
  }

  private void logCurrentProperty(String logMsg)
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info(logMsg + ((currentProperty == null) ? "null" : currentProperty.getAbsoluteReference()));
    }
  }

  /**
   * Walks the entity's context path from the root page or root property and steps into each
   * segment according to its mode. For 'L' it takes the entry chosen by size(), for 'G' the
   * subscript recorded by createChildProperty, and for any other mode a plain child lookup. The
   * final step looks up the entity's own name on the property reached, or on the root when the
   * path is empty.
   */
  private void findPropertyFromRoot(ClipboardPage rootPage, ClipboardProperty rootProperty,
          ClipboardEntity cbEntityToBeCreated)
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("Looking for " + cbEntityToBeCreated.toString() + " from the root.");
    }

    String[] tokens = cbEntityToBeCreated.getContext();
    ClipboardProperty tempProperty = null;
    int idx = 0;

    for (String context : tokens)
    {
      if (tempProperty == null)
      {
        if (rootPage == null)
        {
          final char rootPropMode = rootProperty.getMode();
          if (rootPropMode == 'L')
          {
            // An empty list passes -1, the same index used elsewhere to append a page; a list of 3
            // entries passes 3.
            idx = rootProperty.size() == 0 ? -1:rootProperty.size();
            tempProperty = rootProperty.getPageValue(idx).getProperty(context);
          }
          else if (rootPropMode == 'G')
          {
            // This subscript was recorded when the group entry was created in this parse. A group
            // that has not been written to in this parse has no subscript here.
            String groupSubscript = pageGroupSubscriptTracker.get(rootProperty.getReference());

            tempProperty = rootProperty.getPageValue(groupSubscript).getProperty(context);
          }
          else
          {
            tempProperty = rootProperty.getProperty(context);
          }
        }
        else
        {
          tempProperty = rootPage.getProperty(context);
        }
      }
      else
      {
        final char tempPropMode = tempProperty.getMode();
        if (tempPropMode == 'L')
        {     
          idx = tempProperty.size() == 0 ? -1:tempProperty.size();
          tempProperty = tempProperty.getPageValue(idx).getProperty(context);
        }
        else if (tempPropMode == 'G')
        {
          String groupSubscript = pageGroupSubscriptTracker.get(tempProperty.getReference());

          tempProperty = tempProperty.getPageValue(groupSubscript).getProperty(context);
        }
        else
        {
          tempProperty = tempProperty.getProperty(context);
        }
      }
    }

    if (tempProperty != null)
    {
      final char tempPropMode = tempProperty.getMode();

      if (tempPropMode == 'L')
      {      
        idx = tempProperty.size() == 0 ? -1:tempProperty.size();
        currentProperty = tempProperty.getPageValue(idx).getProperty(cbEntityToBeCreated.getName());
      }
      else if (tempPropMode == 'G')
      {
        String groupSubscript = pageGroupSubscriptTracker.get(tempProperty.getReference());

        currentProperty = tempProperty.getPageValue(groupSubscript).getProperty(cbEntityToBeCreated.getName());
      }
      else
      {
        currentProperty = tempProperty.getProperty(cbEntityToBeCreated.getName());
      }
    }
    else
    {
      // An empty context path leaves tempProperty null, so the name is looked up directly on the
      // root.
      if (rootPage != null)
      {
        currentProperty = rootPage.getProperty(cbEntityToBeCreated.getName());
      }
      else
      {
        final char rootPropMode = rootProperty.getMode();

        if (rootPropMode == 'L')
        {
          idx = rootProperty.size() == 0 ? -1:rootProperty.size();
          currentProperty = rootProperty.getPageValue(idx).getProperty(
                  cbEntityToBeCreated.getName());
        }
        else if (rootPropMode == 'G')
        {
          String groupSubscript = pageGroupSubscriptTracker.get(rootProperty.getReference());

          currentProperty = rootProperty.getPageValue(groupSubscript).getProperty(cbEntityToBeCreated.getName());
        }
        else
        {
          currentProperty = rootProperty.getProperty(cbEntityToBeCreated.getName());
        }
      }
    }
    if (oLog.isInfoEnabled())
    {
      oLog.info("(findPropertyFromRoot) Current property set: "
         + ((currentProperty == null) ? "null" : currentProperty.getAbsoluteReference()));
    }
  }

  /**
   * Creates or looks up the mapped child relative to the current target and makes that child the
   * new target.
   */
  private void createChildProperty(ClipboardPage rootPage, ClipboardEntity cbEntityToBeCreated)
  {
    if (currentProperty != null && oLog.isInfoEnabled())
    {
      oLog.info("  Attempting to create " + cbEntityToBeCreated.toString() + " from "
              + currentProperty.getAbsoluteReference());
    }
    // With no current target yet, the property is created on the root page, which must be non-null
    // in this case.
    if (currentProperty == null)
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Attempting to create " + cbEntityToBeCreated.toString() + " from " + rootPage.getReference());
      }
      currentProperty = rootPage.getProperty(cbEntityToBeCreated.getName());
    }
    else if (jsonMetadataTracker.peek().isArray())
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Attempting to create " + cbEntityToBeCreated.toString() + "  a list");
      }

      currentProperty = currentProperty.getPageValue().getProperty(cbEntityToBeCreated.getName());
    }
    else
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Attempting to create " + cbEntityToBeCreated.toString() + " from a non-list");
      }
      // In group mode the field name acts as the subscript. It is recorded for later use by
      // findPropertyFromRoot.
      if (currentProperty.getMode() == 'G')
      {
        pageGroupSubscriptTracker.put(currentProperty.getReference(), cbEntityToBeCreated.getName());
      }
      currentProperty = currentProperty.getProperty(cbEntityToBeCreated.getName());
    }

    if (oLog.isInfoEnabled())
    {
      oLog.info("(createChildProperty) Current property set: "
         + ((currentProperty == null) ? "null" : currentProperty.getAbsoluteReference()));
    }
    
    // A mapped page class is written only when the child's page has no class yet, so a class
    // already on the page is kept.
    if (usesPagesAndClasses && StringUtils.isNotBlank(cbEntityToBeCreated.getPageClass()))
    {
      ClipboardPage propertyPage = null;
      if (currentProperty != null)
        propertyPage = currentProperty.getPageValue();  
      if ((propertyPage != null) && StringUtils.isBlank(propertyPage.getClassName()))
      {
        propertyPage.putString("pxObjClass", cbEntityToBeCreated.getPageClass());
      }
    }
  }

  private boolean skipMapping(String jsonName, ClipboardEntity cbEntity)
  {
    // Explicit skips in the mapping apply only while contextual automap is on. A null entity,
    // meaning no mapping was found and automap is off, is always skipped.
    boolean ret = ((cbEntity == null) || (contextualAutoMapOn && jsonToClipboardPropertyMap != null && jsonToClipboardPropertyMap
                .shouldSkipProperty(jsonName)));
    if (oLog.isInfoEnabled())
    {
      if (ret && cbEntity == null)
      {
        oLog.info("  Skiping mapping due to unknown mapping metadata");
      }
      else if (ret)
      {
        oLog.info("  Skipping mapping due to explicit skip in mapping");
      }
    }
    return ret;
  }

  /**
   * Handles '['. An array that is a field value needs no extra work here, because its field name
   * already set the target. An array directly inside another array appends a page to the outer
   * list and retargets to a list property on that page.
   */
  private void handleJSONStartArray(JsonParser jsonParser) throws IOException
  {
    boolean isNestedArray = false;

    if (jsonMetadataTracker.peek().isArray())
    {
      // Upcoming JSON element is an array in an array
      oLog.info("  Upcoming JSON element is an array in an array");
      isNestedArray = true;

      //If array elements are simple value lists, this will need to be updated!
      /* Sample:
       *
       * "nodes" : [  <- name will surface as an empty string here!
       *                   "1",
       *                   "2"
       *                ]
       */

      String name = currentProperty.getName();

      if (!isCompleteAutoMap)
      {
        // Array metadata needs to be parsed
        String currentFieldName = jsonParser.getCurrentName();

        JSONEntityImpl source = null;

        // When no field name is reported, the element mapping (ElementType.CURRENT) at the current
        // breadcrumb can supply a different property name.
        if (currentFieldName == null)
        {
          // Lookup mapping for current JSON context
          source = new JSONEntityImpl(ElementType.CURRENT, asArray(currentJsonContext));
          if (source != null)
          {
            ClipboardEntity metadata = jsonToClipboardPropertyMap.getInboundEntity(source);
            if (metadata != null)
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("  Found mapping metadata for " + source.toString() + ":" + metadata);
              }
              name = metadata.getName();
            }
          }
        }
      }

      // Appends a page to the outer list, stamps the context's page class on it, and then targets
      // the named property on that page, which the inner array's elements fill.
      ClipboardPage tempPage = currentProperty.getPageValue(-1);
      setPageClass(tempPage);
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Got property " + name + " on page appended to " + currentProperty.getAbsoluteReference());
      }
      currentProperty = tempPage.getProperty(name);

      if (oLog.isInfoEnabled())
      {
        oLog.info("(handleJSONStartArray) Current property set: "
           + ((currentProperty == null) ? "null" : currentProperty.getAbsoluteReference()));
      }
    }

    // Runs before the context push below, so pushJSONContext can switch currentClipboardContext to
    // the element mapping first.
    updateJSONContext(jsonParser, true, isNestedArray);

    if (isNestedArray)
    {
      // Nested objects
      oLog.info("Pushing context for nested array");
      // This extra push is paired with the pop done by this array's end token.
      pushClipboardContext();
    }
  }

  /**
   * Called for each object inside an array. When the current property is in mode 'L' or '?', a
   * page is appended with getPageValue(-1), and currentProperty moves to the entry at index
   * size(), which the object's fields are then written to. A context is pushed in every case, so
   * the object's end token always has an entry to pop.
   */
  private void appendPageToCurrentPageList()
  {

    if (currentProperty != null)
    {
      final char mode = currentProperty.getMode();
      if (isListCompatible(mode))
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("  Appending page to page list " + currentProperty.getAbsoluteReference());
        }
        ClipboardPage page = currentProperty.getPageValue(-1);
        currentProperty = currentProperty.getPropertyValue(currentProperty.size());
        if (oLog.isInfoEnabled())
        {
          oLog.info("(appendPageToCurrentPageList) Current property set: "
             + ((currentProperty == null) ? "null" : currentProperty.getAbsoluteReference()));
        }
        setPageClass(page);
      }
    }
    pushClipboardContext();
  }

  private void setPageClass(ClipboardPage page)
  {
    // Set the page class from the current clipboard context if the page has none
    if (usesPagesAndClasses && StringUtils.isBlank(page.getClassName()) && StringUtils.isNotBlank(currentClipboardContext.getPageClass()) && !"$CLASS".equalsIgnoreCase(currentClipboardContext.getPageClass()))
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Setting page class " + currentClipboardContext.getPageClass() + " for " + currentClipboardContext);
      }
      page.putString("pxObjClass", currentClipboardContext.getPageClass());
    }
  }

  private void updateJSONContext(JsonParser jsonParser, boolean isArray, boolean isNestedArray) throws IOException
  {
    // The metadata entry is pushed first, because pushJSONContext sets the appended-context flag
    // on whatever entry is on top.
    jsonMetadataTracker.push(new JSONFieldMetadata(isArray));
    oLog.info("  Updating JSON context");
    if (!isCompleteAutoMap)
    {
      oLog.info("  Full automap is not being used.");
      pushJSONContext(jsonParser, isNestedArray);
    }
  }


  /**
   * This will take a name such as "clipboard.dad.subdad.kid" and produce:
   * 
   * clipboard.dad.subdad
   * 
   * The end result is to be the parent of the 'cbEntity'
   * 
   * @param cbEntity
   */
  private ClipboardEntity getParent(ClipboardEntity cbEntity)
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("  Getting parent for " + cbEntity.toString());
    }
    String[] context = cbEntity.getContext();
    ClipboardEntity cbe;
    final int arrayLength = context.length;

    switch (arrayLength)
    {
      case 0:
        oLog.info("  Parent is root!");
        return ClipboardJSONDeserializer.ROOT_CLIPBOARD_ENTITY;

        // Last element of the context is the name of the parent
      case 1:
        // A context of ["a"] gives an entity named "a" with no context.
        cbe = builder.createClipboardEntity(context[0]);
        break;

      default:
        // A context of ["a","b","c"] gives an entity named "c" with the context ["a","b"].
        cbe = builder.createClipboardEntity(context[arrayLength - 1], Arrays.copyOfRange(context, 0, arrayLength - 1));
        break;
    }
    if (oLog.isInfoEnabled())
    {
      oLog.info("  Parent is " + cbe.toString());
    }
    return cbe;
  }

  private void pushClipboardContext()
  {
    // Saves the current entity and property, so popClipboardContext can restore them when the
    // matching scope ends.
    ClipboardContext cbCtx = new ClipboardContext(currentClipboardContext, currentProperty);
    if (oLog.isInfoEnabled())
    {
      if (currentProperty != null)
      {
        oLog.info("Pushing clipboard context " + cbCtx.toString() + ":" + currentProperty.getAbsoluteReference());
      }
      else
      {
        oLog.info("Pushing clipboard context " + cbCtx.toString() + ":null");
      }
    }
    clipboardCtxtracker.push(cbCtx);
  }

  private boolean isRootElement(ClipboardEntity cbMetadata)
  {
    // Matches the shape of ROOT_CLIPBOARD_ENTITY: an empty name and an empty context.
    boolean ret = cbMetadata.getName().isEmpty() && cbMetadata.getContext().length == 0;
    if (oLog.isInfoEnabled())
    {
      oLog.info(cbMetadata.toString() + " is " + (ret?"":"NOT") + " the root element");
    }
    return ret;
  }

  private boolean shouldCreateChildProperty(ClipboardEntity cbEntityToBeCreated)
  {
    // Because || short-circuits, getParent is only called when automap is off.
    return (contextualAutoMapOn || (getParent(cbEntityToBeCreated).equals(currentClipboardContext) || (currentProperty != null && currentProperty
            .getMode() == 'G')));
  }

  private void popJSONContext()
  {
    // Removes the last breadcrumb segment; an empty breadcrumb is left as it is.
    if (!currentJsonContext.isEmpty())
    {
      if (currentJsonContext.size() > 0)
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("Popped JSON context to " + currentJsonContext);
        }
        currentJsonContext.remove(currentJsonContext.size() - 1);
      }
      else
      {
        oLog.info("Popped JSON context to root");
        currentJsonContext = new ArrayList<String>();
      }
    }
  }

  /**
   * Adds a breadcrumb segment only when the mapping has an entry for the field name, or for the
   * array element when the array is nested. Such a container is then flagged so that its end token
   * removes the segment again.
   */
  private void pushJSONContext(JsonParser jsonParser, boolean isNestedArray) throws IOException
  {
    String currentFieldName = jsonParser.getCurrentName();

    JSONEntityImpl source = null;

    if (currentFieldName != null)
    {
      source = new JSONEntityImpl(currentFieldName, asArray(currentJsonContext));
    }
    else if (isNestedArray)
    {
      // Array elements could have defined mappings
      source = new JSONEntityImpl(ElementType.CURRENT, asArray(currentJsonContext));
      currentFieldName = ElementType.CURRENT.toString();
    }

    if (source != null && oLog.isInfoEnabled())
    {
      oLog.info("  Pushing JSON context for " + source.toString());
    }
    boolean appendedContext = false;
    if (source != null)
    {
      ClipboardEntity metadata = jsonToClipboardPropertyMap.getInboundEntity(source);
      if (metadata != null)
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("  Found mapping metadata: " + metadata.toString());
        }
        appendedContext = true;
        currentJsonContext.add(currentFieldName);

        // For a nested array, the element mapping becomes the context for the pages that follow,
        // so setPageClass reads that mapping's class.
        if (isNestedArray)
        {
          currentClipboardContext = metadata;
        }
      }
    }

    if (appendedContext)
    {
      oLog.info("  Setting appended context");
      jsonMetadataTracker.peek().setAppendedContext(appendedContext);
    }
  }

  /**
   * Looks up the mapping for array elements at the current breadcrumb. It always returns null
   * under complete automap, because no mapping is consulted then.
   */
  private ClipboardEntity getArrayElementMetadata()
  {
    ClipboardEntity metadata = null;
    if (!isCompleteAutoMap)
    {
      JSONEntity source = new JSONEntityImpl(ElementType.CURRENT, asArray(currentJsonContext));
      metadata = jsonToClipboardPropertyMap.getInboundEntity(source);
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Complete automap is not enabled.");
        oLog.info("  Array metadata: " + metadata);
      }
    }
    return metadata;
  }

  /**
   * Each string in the array becomes a new page appended to the list. If the mapping defines
   * element metadata, the text goes into the property it names; otherwise it goes into pyValue,
   * and the page class is set to SingleValue-Text unless the page already has one.
   */
  private void appendStringToCurrentListAsPage(String text)
  {

    ClipboardPage page = currentProperty.getPageValue(-1);

    // Mapping json array to a page list using a property
    ClipboardEntity metadata = getArrayElementMetadata();
    if (metadata != null)
    {
      // String property on page
      ClipboardPropertyAPI cpa = getAsClipboardPropertyAPI(page.getProperty(metadata.getName()));
      
      cpa.setValueOverride(text, true, true, false, false);
    }
    else
    {
      // Using SingleValue-Text by default
      page.getProperty("pyValue").setValue(text);
      ClipboardPropertyAPI cpa = getAsClipboardPropertyAPI(page.getProperty("pxObjClass"));
      if (!cpa.hasValue())
      {
        // Set it if not present
        cpa.setValueOverride("SingleValue-Text", true, true, false, false);
      }
    }
  }

  /**
   * Used when the mapping converts scalar arrays to value lists: getPropertyValue(-1) adds one
   * entry that holds the text.
   */
  private void appendStringToCurrentListAsProperty(String text)
  {
    // Appended to a list of properties
    //   as this uses indexes, we do NOT have to worry about ungrouped properties.  
    ClipboardProperty newProperty = currentProperty.getPropertyValue(-1);
    newProperty.setValue(text);
  }

  /**
   * Writes one scalar to the current target. A value of a field outside an array pops that field's
   * context after the write. Values inside an array are appended to the list and pop nothing,
   * because array elements push no context. For example, a bare scalar at the top level of a page
   * finds no target and throws PRRuntimeException.
   */
  private ClipboardProperty handleTokenValues(JsonParser jsonParser, Deque<ClipboardContext> clipboardCtxtracker,
          Deque<JSONFieldMetadata> listModes, JsonToken token) throws JsonParseException, IOException
  {

    if (currentProperty == null)
    {
      throw new PRRuntimeException("Property for token '" + jsonParser.getCurrentName() + "' is unknown");
    }
    switch (token)
    {
      case VALUE_STRING:
        {
          if (listModes.peek().isArray())
          {
            if (jsonToClipboardPropertyMap != null && jsonToClipboardPropertyMap.getConvertScalarArraysToValueLists())
            {
              ClipboardEntity metadata = getArrayElementMetadata();
              if (metadata != null && oLog.isInfoEnabled())
              {
                oLog.info("  Setting string value in target list value property " + metadata.getName());
              }
              appendStringToCurrentListAsProperty(jsonParser.getText());
            }
            else
            {
              oLog.info("  Setting string value in SingleValue-Text page");
              appendStringToCurrentListAsPage(jsonParser.getText());
            }
          }
          else
          {
            oLog.info("  Setting string value");
            ClipboardPropertyAPI cpa = getAsClipboardPropertyAPI(currentProperty);
            
            cpa.setValueOverride(jsonParser.getText(), true, true, false, false);
            popClipboardContext();
          }
          break;
        }
      case VALUE_NUMBER_FLOAT:
      case VALUE_NUMBER_INT:
        {
          // Scalar arrays either become value-list entries or become one page per element,
          // depending on the mapping flag.
          if (listModes.peek().isArray() && jsonToClipboardPropertyMap != null && jsonToClipboardPropertyMap.getConvertScalarArraysToValueLists())
          {
            oLog.info("  Setting number value in value list");
            setPropertyByParserNumberType(jsonParser, currentProperty.getPropertyValue(-1));
          }
          else if (listModes.peek().isArray())
          {
            ClipboardPage page = currentProperty.getPageValue(-1);
            // Mapping json array to a page list using a property
            ClipboardEntity metadata = getArrayElementMetadata();
            if (metadata != null)
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("  Setting number value in target list value property " + metadata.getName());
              }
              ClipboardProperty prop = page.getProperty(metadata.getName());
              
              setPropertyByParserNumberType(jsonParser, prop);
            }
            else
            {
              oLog.info("  Setting number value in SingleValue-Text page");
              // Using pyValue on the page by default
              ClipboardProperty prop = page.getProperty("pyValue");
              
              // The returned type name becomes the page class when the page has none; for example
              // 42 gives SingleValue-Integer and 4.2 gives SingleValue-Decimal.
              String propertyType = setPropertyByParserNumberType(jsonParser, prop);

              ClipboardPropertyAPI cpa = getAsClipboardPropertyAPI(page.getProperty("pxObjClass"));
              if (!cpa.hasValue())
              {
                // Set it if not present, use the returned propertyType
                cpa.setValueOverride(propertyType, true, true, false, false);
              }
            }
          }
          else
          {
            oLog.info("  Setting number value");
            setPropertyByParserNumberType(jsonParser, currentProperty);
            popClipboardContext();
          }
          break;
        }
      case VALUE_FALSE:
      case VALUE_TRUE:
        {
          if (listModes.peek().isArray() && jsonToClipboardPropertyMap != null && jsonToClipboardPropertyMap.getConvertScalarArraysToValueLists())
          {
            oLog.info("  Setting boolean value in value list");
            currentProperty.getPropertyValue(-1).setValue(jsonParser.getBooleanValue());
          }
          else if (listModes.peek().isArray())
          {
            ClipboardPage page = currentProperty.getPageValue(-1);
            // Mapping json array to a page list using a property
            ClipboardEntity metadata = getArrayElementMetadata();
            if (metadata != null)
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("  Setting boolean value in target list value property " + metadata.getName());
              }
              
              page.getProperty(metadata.getName()).setValue(jsonParser.getBooleanValue());
            }
            else
            {
              oLog.info("  Setting boolean value in SingleValue-Text page");
              // Using SingleValue-Boolean by default
              page.getProperty("pyValue").setValue(jsonParser.getBooleanValue());
              
              ClipboardPropertyAPI cpa =  getAsClipboardPropertyAPI(page.getProperty("pxObjClass"));
              if (!cpa.hasValue())
              {
                // Set it if not present
                
                cpa.setValueOverride("SingleValue-Boolean", true, true, false, false);
              }
            }
          }
          else
          {
            oLog.info("  Setting boolean value");
            
            currentProperty.setValue(jsonParser.getBooleanValue());
            popClipboardContext();
          }
          break;
        }
      case VALUE_NULL:
        {
          oLog.info("  Null value detected, skipping mapping.");
          // Null values write nothing. Outside an array the field's context is still popped;
          // inside an array nothing was pushed for the element, so nothing is popped.
          if (listModes.peek().isArray())
          {
            oLog.info("  Skipping array pop due to null value field");
            // Null value fields are kept track because they may appear in array
          }
          else
          {
            popClipboardContext();
          }
          break;
        }
      default:
        {
          // Shouldn't assume anything, but we can end up calling this
          // for pop operations
          popClipboardContext();
          break;
        }
    }

    return currentProperty;
  }

  ClipboardPropertyAPI getAsClipboardPropertyAPI(ClipboardProperty property)
  {    
    // A plain cast: a property that does not implement ClipboardPropertyAPI throws
    // ClassCastException.
    return (ClipboardPropertyAPI) property;  
 
  }

  /**
   * Discards the top entry and restores the target from the entry below it. When the stack is left
   * empty, the target resets to the root entity with a null property.
   */
  private ClipboardProperty popClipboardContext()
  {
    clipboardCtxtracker.pop();
    ClipboardContext cbCtx = clipboardCtxtracker.peek();
    if (cbCtx != null)
    {
      currentProperty = cbCtx.getProperty();
      currentClipboardContext = cbCtx.getEntity();
      if (oLog.isInfoEnabled())
      {
        oLog.info("  Popped current property to "
           + ((currentProperty == null) ? "null" : currentProperty.getAbsoluteReference()));
        if (currentClipboardContext != null)
        {
          oLog.info("  Popped context to " + currentClipboardContext.toString());
        }
      }
    }
    else
    {
      currentProperty = null;
      currentClipboardContext = ClipboardJSONDeserializer.ROOT_CLIPBOARD_ENTITY;
      oLog.info("  Popped clipboard context & current property to root");
    }
    return currentProperty;
  }

  /**
   * Stores the parsed number on prop and returns the matching value class name, or null for an
   * unrecognised number type. For example, 3000000000 exceeds the int range, is reported as LONG
   * and is stored as a BigDecimal.
   */
  private String setPropertyByParserNumberType(JsonParser jsonParser, ClipboardProperty prop) throws IOException
  {
    
    if (jsonParser.getNumberType() == JsonParser.NumberType.INT)
    {
      int intValue = jsonParser.getIntValue();
      prop.setValue(intValue);
      return "SingleValue-Integer";
    }
    else if (jsonParser.getNumberType() == JsonParser.NumberType.LONG)
    {
      long longValue = jsonParser.getLongValue();
      prop.setValue(new com.lanritec.ibm.icu.math.BigDecimal(longValue));
      return "SingleValue-Integer";
    }
    else if (jsonParser.getNumberType() == JsonParser.NumberType.BIG_INTEGER)
    {
      BigInteger biValue = jsonParser.getBigIntegerValue();
      prop.setValue(new com.lanritec.ibm.icu.math.BigDecimal(biValue));
      return "SingleValue-Integer";
    }
    else if (jsonParser.getNumberType() == JsonParser.NumberType.BIG_DECIMAL)
    {
      java.math.BigDecimal bdValue = jsonParser.getDecimalValue();
      prop.setValue(new com.lanritec.ibm.icu.math.BigDecimal(bdValue));
      return "SingleValue-Decimal";
    }
    else if (jsonParser.getNumberType() == JsonParser.NumberType.DOUBLE)
    {
      // The value is built from the token text rather than from a double, so 0.1 is stored as
      // exactly 0.1 instead of its binary approximation.
      String dValue = jsonParser.getValueAsString();
      prop.setValue(new com.lanritec.ibm.icu.math.BigDecimal(dValue));
      return "SingleValue-Decimal";
    }
    else if (jsonParser.getNumberType() == JsonParser.NumberType.FLOAT)
    {
      float fValue = jsonParser.getFloatValue();
      // The float is widened through java.math.BigDecimal.valueOf before being wrapped.
      prop.setValue(new com.lanritec.ibm.icu.math.BigDecimal(java.math.BigDecimal.valueOf(fValue)));
      return "SingleValue-Decimal";
    }
    // Number parsed by parser not defined
    return null;
  }

  /**
   * Resolves a JSON field name to a clipboard entity. Under automap the entity is the field name
   * placed in the current context. Otherwise the mapping's matches for the name and breadcrumb are
   * used, and null is returned when there is neither a match nor a group parent.
   */
  private ClipboardEntity findClipboardProperty(String jsonPropertyName) throws IOException
  {
    oLog.info("  Searching mapping metadata for json field %s", jsonPropertyName);
    ClipboardEntity metadata = null;
    JSONEntityImpl source = new JSONEntityImpl(jsonPropertyName, asArray(currentJsonContext));
    if (isAutoMap(source))
    {
      oLog.info("  Automap metadata being used!");
      metadata = new ClipboardEntityImpl(jsonPropertyName, currentClipboardContext.getContext());
    }
    else
    {
      List<ClipboardEntity> cbEntityMatches = jsonToClipboardPropertyMap.getInboundEntities(source);
      ClipboardContext cbCtx = clipboardCtxtracker.peek();

      if (!cbEntityMatches.isEmpty())
      {

        int size = cbEntityMatches.size();
        ClipboardEntity firstMatch = cbEntityMatches.get(0);
        ClipboardEntity lastMatch = cbEntityMatches.get(size - 1);
        // When the first and last matches share a name, they are treated as one target and the
        // first one is used.
        if (firstMatch.getName().equals(lastMatch.getName()))
        {
          metadata = firstMatch;
        }
        // We want to catch the FIRST matching mapping that is sometimes returned in the last list
        else if (!(cbCtx.getEntity().equals(firstMatch)) && (firstMatch.getDepth() == lastMatch.getDepth()))
        {
          metadata = lastMatch;
        }
        else
        {
          // Best case picking the FIRST matching mapping that is sometimes returned in the first list
          metadata = firstMatch;
        }
      }

      if (metadata != null)
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("    Found a mapping: " + metadata.toString());
        }
      }
      else
      {
        if (cbCtx != null)
        {
          // Resets the target to the property on top of the context stack.
          currentProperty = cbCtx.getProperty();
          if (currentProperty != null)
          {
          
            if (currentProperty.getMode() == 'G')
            {
              // Under a group-mode property, an unmapped field name becomes a group subscript
              // entity under the current context.
              metadata = new ClipboardEntityImpl(jsonPropertyName, currentClipboardContext);
            }
          }
        }

        oLog.info("    Did not find a mapping");
      }
    }
    return metadata;
  }

  private static String[] asArray(List<String> list)
  {
    return list.toArray(new String[list.size()]);
  }

  /**
   * Returns true only when contextual automap is already on. Otherwise it copies the automap flag
   * of the field's mapping entry into contextualAutoMapOn but still returns the earlier value,
   * false. The field itself is therefore resolved through the mapping, and automap applies from
   * the fields inside its value onward.
   */
  private boolean isAutoMap(JSONEntityImpl source) throws IOException
  {
    if (contextualAutoMapOn)
    {
      return true;
    }

    ClipboardEntityImpl propInfo = (ClipboardEntityImpl) jsonToClipboardPropertyMap.getInboundEntity(source);

    boolean ret = contextualAutoMapOn;
    if (propInfo != null)
    {
      contextualAutoMapOn = propInfo.isAutoMap();
    }

    oLog.info("Automapping is " + (ret ? "on" : "off"));
    return ret;
  }

  /**
   * One entry per open JSON container. It records whether the container is an array and whether it
   * added a breadcrumb segment that must be removed when the container closes.
   */
  static class JSONFieldMetadata
  {
    private boolean isArray;
    private boolean appendedContext;

    public boolean isAppendedContext()
    {
      return appendedContext;
    }

    public void setAppendedContext(boolean appendedContext)
    {
      this.appendedContext = appendedContext;
    }

    public JSONFieldMetadata(boolean isArray)
    {
      this.isArray = isArray;
    }

    public boolean isArray()
    {
      return isArray;
    }

    public void setArray(boolean isArray)
    {
      this.isArray = isArray;
    }

    @Override
    public String toString()
    {
      return String.format("[is Array? = %s, is Context Appended? = %s]", isArray, appendedContext);
    }
  }

  /**
   * A saved target pair of the clipboard entity and its property, restored by popClipboardContext.
   */
  static class ClipboardContext
  {
    private ClipboardEntity entity;
    private ClipboardProperty property;

    public ClipboardContext(ClipboardEntity entity, ClipboardProperty poperty)
    {
      this.entity = entity;
      this.property = poperty;
    }

    public ClipboardEntity getEntity()
    {
      return entity;
    }

    public void setEntity(ClipboardEntity cbEntity)
    {
      this.entity = cbEntity;
    }

    public ClipboardProperty getProperty()
    {
      return property;
    }

    public void setProperty(ClipboardProperty poperty)
    {
      this.property = poperty;
    }

    @Override
    public String toString()
    {
      return this.entity.toString();
    }

  }

  private boolean isListCompatible(char mode)
  {
    // Page lists, and the mode '?', accept appended pages for objects inside an array.
    return (mode == 'L' || mode == '?');
  }
}
