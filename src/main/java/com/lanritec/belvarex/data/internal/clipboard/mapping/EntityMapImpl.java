package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.data.internal.clipboard.mapping.json.JSONEntityImpl;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DataStreamEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DateFormat;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.MappingDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class maps clipboard entities to JSON entities and back.
 */
public class EntityMapImpl implements EntityMap
{

  /**
   * Shared empty result for the context parsers; callers must not write into it because every
   * caller gets the same array.
   */
  public final static String[] EMPTY = new String[0];
  public static final String CONTEXT_DELIMITER = ".";
  /**
   * The delimiter is quoted so "." is split on as a literal dot, not as the regex wildcard.
   */
  final static Pattern CONTEXT_PATTERN = Pattern.compile(Pattern.quote(CONTEXT_DELIMITER));


  public static final int INVALID_INDEX = 0;


  public boolean usesCurrentKeyword() {
    return usesCurrentKeyword;
  }


  static final String CURRENT = ElementType.CURRENT.toString();


  /**
   * Incremented before use, so the first mapping gets ID 1 and 0 is never given out as an ID.
   */
  int currId = 0;         // allocate unique IDs starting at 1
  MappingDirection direction;


  List<String> dateFormats;                   // Base date formats requested by the caller
  boolean      usesCurrentKeyword = false;    // True if a JSON entity is mapped to current
  boolean createMultidimensionalArrays=false;
  boolean usesPagesAndClasses=false;
  String topLevelPageListClass="";
  private boolean convertScalarArraysToValueLists=false;


  JSONToClipboardTree  inboundMap;    // inbound properties keyed by their inbound name
  ClipboardToJSONTree outboundMap;   // outbound properties keyed by their outbound name

  Map<String, Integer> entityNameMap;

  /*
   * Tracking for scalar arrays
   */
  Map<ClipboardEntity, String> scalarArrayConversionMap;

  /*
   * Tracking for properties which have been skipped
   */
  Set<String> skippedProperties = new TreeSet<String>();

  /*
   * Default date format
   */
  private DateFormat dateFormat = DateFormat.DEFAULT;
  
  /*
   * default behavior for handling nested classless pages and empty objects
   */
  EmptyMappingOption autoMapEmptyBehavior = EmptyMappingOption.DEFAULT;
  
  public EntityMapImpl()
  {
    this(MappingDirection.BIDIRECTIONAL);
  }
  
  public EntityMapImpl(MappingDirection direction)
  {
    this.dateFormats        = new ArrayList<String>();
    this.inboundMap         = new JSONToClipboardTree();
    this.outboundMap        = new ClipboardToJSONTree();
    this.entityNameMap      = new HashMap<String, Integer>();
    this.direction          = direction;
    // pxSubscript is skipped by default; callers can bring it back with removeSkippedProperty.
    setDefaultSkips();
  }

  private void setDefaultSkips() {
    this.skipProperty("pxSubscript");    
  }

  public void setDateFormats(List<String> formats)
  {
    // A null list is ignored and the current formats are kept, so dateFormats is never null.
    this.dateFormats = (null != formats) ? formats : this.dateFormats;
  }
  
  public List<String> getDateFormats() {
    return this.dateFormats;
  }

  public boolean isAutoMap() {
    // A map with no inbound mappings counts as auto-mapped as a whole.
    return inboundMap.isEmpty();
  }


  /**
   * Sets the full inbound map
   *
   * @param propertyMap a map of source (JSON) properties keyed by target ClipboardEntity objects
   *                    {inbound property:outbound property} --> {json entity: ClipboardEntity}
   */
  public void setInboundMap(Map<JSONEntity, ClipboardEntity> propertyMap)
  {
    if (null != propertyMap)
    {
      for (Map.Entry<JSONEntity, ClipboardEntity> entry : propertyMap.entrySet())
      {
        // Entries go in as plain mappings: not auto-mapped, no context update and no append.
        addJsonMapping(entry.getValue(), entry.getKey(), false, false, false);
      }
    }
  }

  /**
   * Sets the full outbound map
   *
   * @param propertyMap a map of source (clipboard) properties keyed by target JSONEntity objects
   *                    {outbound property:inbound property} --> {ClipboardEntity: json entity }
   */
  public void setOutboundMap(Map<ClipboardEntity,JSONEntity> propertyMap)
  {
    if (null != propertyMap)
    {
      for (Map.Entry<ClipboardEntity,JSONEntity> entry : propertyMap.entrySet())
      {
        addJsonMapping(entry.getKey(), entry.getValue(), false, false, false);
      }
    }
  }

  void setUsesCurrent(JSONEntity jsonImpl)
  {
    // Once set, usesCurrentKeyword stays true; no path in this class clears it.
    if (ElementType.CURRENT.equals(jsonImpl.getJSONPropertyType())) {
      usesCurrentKeyword = true;
    }
  }
  
  void setUsesPagesAndClasses(ClipboardEntity cbEntity) {
    // Any entity with a non-blank page class marks the whole map; the flag is never reset.
    if (StringUtils.isNotBlank(cbEntity.getPageClass())) {
      usesPagesAndClasses = true;
    }
  }




  /**
   * Returns the mapped clipboard entity for the incoming JSON entity.
   *
   * @param source
   * @return The mapped clipboard property containing the data
   */
  public ClipboardEntity getInboundEntity(JSONEntity source) {
    return inboundMap.getClipboard(source);
  }

  /**
   * Returns the mapped clipboard entities for the incoming JSON entity.
   *
   * The collection contains all clipboard targets for the json stream.
   * 
   * @param source
   * @return The mapped clipboard properties
   */
  public List<ClipboardEntity> getInboundEntities(JSONEntity source) {
    return inboundMap.getClipboardEntities(source);
  }

  /**
   * Is the inbound mapping for this JSONEntity in AutoMap mode or not?
   *
   * @param source
   * @return true if the inbound mapping is in AutoMap mode
   */
  public boolean isAutoMap(JSONEntity source) {
    return inboundMap.isAutoMap(source);
  }

  /**
   * Returns the mapped JSON entity for the outgoing clipboard property source.
   *
   * @param source
   * @return The destination json for the clipboard property
   */
  public JSONEntity getOutboundEntity(ClipboardEntity source) {
    return outboundMap.getDataStream(source);
  }

  /**
   * Is the outbound mapping for this ClipboardEntity in AutoMap mode or not?
   *
   * @param source
   * @return true if the outbound mapping is in AutoMap mode
   */
  public boolean isAutoMap(ClipboardEntity source) {
    return outboundMap.isAutoMap(source);
  }


  /**
   * Adds a mapping between a clipboard property and a data stream property
   *
   * @param clipboardMetadata
   * @param dataStreamMetadata
   */
  @Override
  public void addMapping(ClipboardEntity clipboardMetadata, DataStreamEntity dataStreamMetadata) {
    addMapping(clipboardMetadata, dataStreamMetadata, false);
  }

  /**
   * Adds a mapping that is flagged to update the context when mapped.
   */
  @Override
  public void addUpdateContextMapping(ClipboardEntity clipboardMetadata, DataStreamEntity dataStreamMetadata) {
    if (dataStreamMetadata instanceof JSONEntity) {
        JSONEntity jsonMetadata = (JSONEntity) dataStreamMetadata;
      // The casts assume the Impl classes made by this package's builder; other ClipboardEntity or
      // JSONEntity implementations fail with ClassCastException.
      this.addJsonMapping((ClipboardEntityImpl) clipboardMetadata, (JSONEntityImpl) jsonMetadata, false, true, false);
    }
    else {
      throw new UnsupportedOperationException("Entity type not supported: " + dataStreamMetadata.getClass());
    }
  }
  
  
  @Override
  public void addAppendAndMapToMapping(ClipboardEntity clipboardMetadata, DataStreamEntity dataStreamMetadata) 
  {
    if (dataStreamMetadata instanceof JSONEntity) 
    {
        JSONEntity jsonMetadata = (JSONEntity) dataStreamMetadata;
      this.addJsonMapping((ClipboardEntityImpl) clipboardMetadata, (JSONEntityImpl) jsonMetadata, false, false, true);
    }
    else 
    {
      throw new UnsupportedOperationException("Entity type not supported: " + dataStreamMetadata.getClass());
    }
  }

  @Override
  public void addMapping(ClipboardEntity clipboardMetadata, DataStreamEntity dataStreamMetadata, boolean autoMap)
  {
    if (dataStreamMetadata instanceof JSONEntity) {
        JSONEntity jsonMetadata = (JSONEntity) dataStreamMetadata;
      this.addJsonMapping((ClipboardEntityImpl) clipboardMetadata, (JSONEntityImpl) jsonMetadata, autoMap, false, false);
    }
    else {
      throw new UnsupportedOperationException("Entity type not supported: " + dataStreamMetadata.getClass());
    }
  }

  /**
   * Adds a mapping between a clipboard property and a JSON property
   *
   * Both directions are checked so that the same mapping is shared by the inbound and outbound trees
   *
   * @param clipboardMetadata
   * @param jsonMetadata
   */
  void addJsonMapping(ClipboardEntity clipboardMetadata, JSONEntity jsonMetadata, boolean autoMap, boolean updateContext, boolean appendAndMapTo)
  {
    // The flags are read before the null checks below, so both entities must be non-null here or
    // these calls fail first.
    setUsesCurrent(jsonMetadata);
    setUsesPagesAndClasses(clipboardMetadata);
    if (clipboardMetadata != null) {
     ((ClipboardEntityImpl)clipboardMetadata).setAutoMap(autoMap);
    }
    if (jsonMetadata != null) {
      ((JSONEntityImpl)jsonMetadata).setAutoMap(autoMap);
    }
    // The autoMap flag is set on both entities and on the mapping, so every lookup path reports
    // the same mode.
    Mapping<JSONEntity> mapping  = new Mapping<JSONEntity>(clipboardMetadata, jsonMetadata, autoMap);
    mapping.setUpdateContext(updateContext);
    mapping.setAppendAndMapTo(appendAndMapTo);

    // Both trees are searched so that one Mapping object is shared by both directions when either
    // side already has it.
    Mapping<JSONEntity> clip2json = outboundMap.find(mapping);
    Mapping<JSONEntity> json2clip = inboundMap.find(mapping);

    if ((null == clip2json) && (null == json2clip)) {
      // Add in mapping if it doesn't exist in either direction
      mapping.setID(uniqueMappingID());
      inboundMap.addMapping(mapping);
      outboundMap.addMapping(mapping);
    } else if ((null != clip2json) && (null == json2clip)) {
      // Add in inbound mapping if outbound exists
      inboundMap.addMapping(mapping=clip2json);
    } else if ((null == clip2json) && (null != json2clip)) {
      // Add in outbound mapping if inbound exists
      outboundMap.addMapping(mapping=json2clip);
    } else if (clip2json.getID() != json2clip.getID()) {
      // Problem: the other entity already exists but does not map to the same mapping.
      String msg = String.format("Mismatched mapping: %s <=> %s", clip2json, json2clip);
      throw new IllegalStateException(msg);
    }
 }

  int uniqueMappingID() {
    return ++this.currId;
  }

  static String[] generateFullContext(String name, String... ctx) {
    // The name always goes last; for example name "c" with context {"a","b"} gives {"a","b","c"}.
    if ((null == ctx) || (0 == ctx.length)) {
      return new String[] { name };
    }
    else {
      String[] temp = new String[ctx.length + 1];
      for(int i=0; i<ctx.length; i++) {
        temp[i] = ctx[i];
      }
      temp[ctx.length]= name;
      return temp;
    }
  }


  public static String displayString(String name, int depth, String... ctx) {
    // Depth 0 gives "[].name" and the context is ignored; otherwise null keys are left out, so
    // depth 2 with {"a",null} and name "x" gives "[a].x".
    if (0 == depth) {
      return "[]." + name;
    }
    else {
      StringBuilder sb = new StringBuilder(name.length()*(1+depth));
      sb.append('[');
      for(String key : ctx) {
        if (null != key) {
          // A length above 1 means a key already follows the '[', so a comma is needed before the
          // next key.
          if (sb.length() > 1) {
            sb.append(',');
          }
          sb.append(key);
        }
      }
      sb.append("].");
      sb.append(name);

      return sb.toString();
    }
  }

  public void removePageListToScalarArrayConversion(ClipboardEntity clipboardMetadata) 
  {
     if (null != scalarArrayConversionMap && null != clipboardMetadata)
     {
        scalarArrayConversionMap.remove(clipboardMetadata);
     }
  }

  @Override
  public void convertPageListToScalarList(ClipboardEntity clipboardMetadata, String aValueProperty)
  {
    if (scalarArrayConversionMap == null) {
      // Created lazily; readers treat a null map as having no conversions.
      scalarArrayConversionMap = new HashMap<ClipboardEntity, String>();
    }
    scalarArrayConversionMap.put(clipboardMetadata,aValueProperty);
  }

  public String scalarListValueProperty(ClipboardEntity aProperty)
  {
    if (scalarArrayConversionMap == null)
      return null;

    return scalarArrayConversionMap.get(aProperty);
  }

  public boolean shouldConvertListToScalar(ClipboardEntity aProperty)
  {
    if (scalarArrayConversionMap == null)
      return false;

    return scalarArrayConversionMap.containsKey(aProperty);
  }

  @Override
  public void skipProperty(String aProperty)
  {
    // Blank names are ignored, so whitespace-only names can never be skipped.
    if (StringUtils.isNotBlank(aProperty))
      skippedProperties.add(aProperty);
  }
  
  @Override
  public void removeSkippedProperty(String aProperty)
  {
    if (StringUtils.isNotBlank(aProperty))
      skippedProperties.remove(aProperty);
  }



  public boolean shouldSkipProperty(String aProperty)
  {
    // A null name is never skipped; TreeSet.contains would throw NullPointerException on it.
    if (aProperty == null)
      return false;

    return skippedProperties.contains(aProperty);
  }

  @Override
  public void createMultidimensionalArrays(boolean aValue)
  {
    this.createMultidimensionalArrays = aValue;
  }

  @Override
  public boolean shouldCreateMultidimensionalArrays()
  {
    return createMultidimensionalArrays;
  }

  public boolean needToSkipProperties()
  {
    return !skippedProperties.isEmpty();
  }

  public boolean usesPagesAndClasses()
  {
    // A top-level page list class also turns on pages-and-classes handling, even when no entity
    // has a page class.
    return (StringUtils.isNotBlank(topLevelPageListClass) || usesPagesAndClasses);
  }
  
  public int getMaxClipboardDepth() {
    // Clipboard depth comes from the outbound tree, which is keyed by clipboard entity; JSON depth
    // comes from the inbound tree.
    return outboundMap.getMaxDepth();
  }
  
  public int getMaxJsonDepth() {
    return inboundMap.getMaxDepth();
  }

  /**
   * Calculates the size of a generic array, 0 for null
   *
   * @param <ARR>
   * @param arr
   * @return
   */
  public static <ARR> int safeSize(ARR[] arr)
  {
    return (null != arr) ? arr.length : 0;
  }

  /**
   * Tokenizes a dotted context path for use in mapping. <br/><br/>
   *
   * The returned array may be shared. Do not modify it.
   *
   * @param context
   * @return
   */
  public static String[] parseDottedContext(String context)
  {
    if (StringUtils.isNotBlank(context)) {
      // For example "a.b.c" gives {"a","b","c"}; a blank or null string gives the shared EMPTY
      // array.
      return CONTEXT_PATTERN.split(context);
    }
    else {
      return EMPTY;
    }
  }

  /**
   * Normalizes a JSONEntity path token array <br/><br/>
   *
   *  > If the depth is 1 then the content is searched for the Context delimiter '.', and if found it is
   *  > treated as a dotted token array and split accordingly
   *
   * @param depth The base depth of the context array
   * @param context The raw context array
   *
   * @return A token array normalized for dotted '.'
   */
  public static String[] normalizeContext(int depth, String[] context)
  {
    String[] ctx = null;
    // A depth of 0 hides any context passed in; depth stands for how many tokens are in use, not
    // for the array length.
    if ((0 == depth) || (null == context)) {
      ctx = EMPTY;
    }
    else if (1 == depth)
    {
      // With depth 1 a single token may hold a dotted path such as "a.b", which is split to
      // {"a","b"}; a blank token means no context.
      if (StringUtils.isBlank(context[0]))
      {
        ctx = EMPTY;
      }
      else if (context[0].contains(CONTEXT_DELIMITER))
      {
        ctx = parseDottedContext(context[0]);
      }
      else
      {
        // At depth 1 with no dot, and at any greater depth, the caller's array is returned as it
        // is, not copied.
        ctx = context;
      }
    }
    else
    {
      ctx = context;
    }


    return ctx;
  }


  /**
   * Returns true if the first aDepth tokens of the entity context equal those of
   * the mapping context.  This is a token for token comparison
   *
   * @param aDepth
   * @param aCtxEntity
   * @param aCtxMapping
   * @return
   */
  public static boolean contextsEqual(int aDepth, String[] aCtxEntity, String[] aCtxMapping) {
    boolean same = true;
    // Both arrays must hold at least aDepth elements. A null entity token never matches, even when
    // the mapping token is also null. A depth of 0 always gives true.
    for(int ix=0; (same) && (ix < aDepth); ix++) {
      String keyE = aCtxEntity[ix];
      String keyM = aCtxMapping[ix];
      same = (null != keyE) && keyE.equals(keyM);
    }
    return same;
  }

  /**
   * Performs a clipboard sibling lookup
   *
   * @param aClipboard
   * @return
   */
  public List<ClipboardEntity> findArraySiblings(ClipboardEntity aClipboard) 
  {
    return outboundMap.findArraySiblings(aClipboard);
  }

  /**
   * Performs a clipboard child lookup
   *
   * @param aClipboard
   * @return
   */
  public List<ClipboardEntity> findArrayChildren(ClipboardEntity aClipboard)
  {
    return outboundMap.findArrayChildren(aClipboard);
  }
  
  /**
   * Performs a clipboard sibling mapping lookup
   *
   * @param aClipboard
   * @return the found sibling mappings
   */
  public List<Mapping> findArraySiblingsMappings(ClipboardEntity aClipboard)
  {
    return outboundMap.findArraySiblingsMappings(aClipboard);
  }
  
  /**
   * Performs a clipboard child mapping lookup
   *
   * @param aClipboard
   * @return the found child mappings
   */
  public List<Mapping> findArrayChildrenMappings(ClipboardEntity aClipboard)
  {
    return outboundMap.findArrayChildrenMappings(aClipboard);
  }
  
  public Iterator<Mapping> getOutboundIterator() {
    return outboundMap.iterator();
  }
  
  public Iterator<Mapping> getInboundIterator() {
    return inboundMap.iterator();
  }
  
  @Override
  public ClipboardEntity getClipboardEntity(DataStreamEntity aEntity) throws IllegalArgumentException
  {
    if (aEntity instanceof JSONEntity) {
        return inboundMap.getClipboard((JSONEntity) aEntity);
    }
    // Only JSON entities are supported; a null argument throws NullPointerException here because
    // of getClass().
    throw new IllegalArgumentException("Entity must be of class JSONEntity, but was " + aEntity.getClass().getName());
  }
  
  @Override
  public DataStreamEntity getDataStreamEntity(ClipboardEntity aEntity)
  {
    return this.outboundMap.getDataStream(aEntity);
  }

  @Override
  public void setTopLevelPageListClass(String className) {
    // A null class name is stored as "", so getTopLevelPageListClass never returns null.
    this.topLevelPageListClass = StringUtils.defaultString(className);
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Fields that may be null print as blank; for example, scalarArrayConversionMap stays null
    // until the first conversion is added.
    sb.append(String.format("Outbound:%n%s%n%n", safeToString(outboundMap, "")));
    sb.append(String.format("Inbound:%n%s%n%n", safeToString(inboundMap, "")));
    sb.append(String.format("Skipped:%n%s%n%n", safeToString(skippedProperties, "")));
    sb.append(String.format("Scalar:%n%s%n%n", safeToString(scalarArrayConversionMap, "")));
    sb.append(String.format("Date formats:%n%s%n", safeToString(dateFormats, "")));
    return sb.toString();
  }

  private String safeToString(Object obj, String aValue)
  {
    if (obj == null)
      return aValue;

    return obj.toString();
  }

  public MappingTree getInboundTree()
  {
    return inboundMap;
  }
  
  public MappingTree getOutboundTree()
  {
    return outboundMap;
  }

  @Override
  public String getTopLevelPageListClass()
  {
    return this.topLevelPageListClass;
  }

  @Override
  public void setDateFormat(DateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  @Override
  public void setAutomapEmptyBehavior(EmptyMappingOption emptyBehavior) {
    this.autoMapEmptyBehavior = emptyBehavior;
  }
  
  @Override
  public EmptyMappingOption getAutomapEmptyBehavior() {
    return this.autoMapEmptyBehavior;
  }
  
  @Override
  public DateFormat getDateFormat() {
    return this.dateFormat;
  }

  @Override
  public void setConvertScalarArraysToValueLists(boolean value)
  {
    this.convertScalarArraysToValueLists = value;
  }

  @Override
  public boolean getConvertScalarArraysToValueLists() {
    return convertScalarArraysToValueLists;
  }
}
