package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DataStreamEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;

/**
 * Builds an EntityMap from a mapping rule page by walking its mapping rows in order. Nested
 * "update page" and "append and map to" rows push a context that later rows resolve against.
 * Subclasses supply the data-stream side through the abstract factory methods.
 */
public abstract class ClipboardDataStreamMapAssembler
{
  protected static final LogHelper oLog                                      = new LogHelper(ClipboardDataStreamMapAssembler.class);
  // internal: field names on the mapping rule

  protected static final String   PROPERTY_MAPPING_MODEL                     = "pyMappingModel";
  protected static final String   PROPERTY_SETTINGS                          = "pySettings";
  protected static final String   PROPERTY_APPLIES_TO_CLASS                  = "pyClassName";
  // page "class(es)" for which this mapping rule is applicable
  protected static final String   PROPERTY_PAGE_CLASS                        = "pyPageClass";
  protected static final String   PROPERTY_COMPOSITE_PROP_CLASS              = "pyCompositePropClass";

  protected static final String   PROPERTY_PROPERTY_NAME                     = "pyPropertyName";
  protected static final String   PROPERTY_MODEL_NAME                        = "pyModelName";

  protected static final String   PROPERTY_OBJ_CLASS                         = "pxObjClass";

  // name of the property "bag" in the model which holds the list of required classes & pages
  protected static final String   PROPERTY_PAGES_AND_CLASSES                 = "pyPagesAndClasses";

  // name of the property in rule mapping model used to specify automap behavior
  protected static final String   PROPERTY_AUTOMAP_ALL                       = "pyAutomapAll";

  // property name in the mapping model which holds the mapping rows
  protected static final String   PROPERTY_MAPPING_ROWS                      = "pyProperties";

  // property name in mapping model which stores the mapping action
  protected static final String   PROPERTY_ACTION                            = "pyActionName";

  // property name in mapping model which stores the clipboard entity props
  protected static final String   PROPERTY_CLIPBOARD_ENTITY                  = "pyPropertiesName";

  // property name in mapping model which stores the DataStream entity props
  protected static final String   PROPERTY_DATA_STREAM_ENTITY                = "pyPropertiesValue";

  // property name in mapping model which stores the potential step id
  // for creating the property reference in case of automap command
  protected static final String   PROPERTY_STEP_ID                           = "pyPropertyStepId";

  // property name in mapping model rows
  protected static final String   PROPERTY_UPDATE_CONTEXT_OPTIONS            = "pyUpdateContextOptions";

  // property name in mapping model for 'append and map to' rows
  protected static final String   PROPERTY_APPEND_AND_MAP_TO_CONTEXT_OPTIONS = "pyAppendAndMapToOptions";

  // property name in mapping model for array option settings
  protected static final String   PROPERTY_MULTI_DIM_ARRAYS                  = "pyCreateMultiDimArrays";

  // property name in mapping model for skipped properties
  protected static final String   PROPERTY_SKIPPED_PROPERTIES                = "pySkippedProperties";

  // property name in mapping model for automap emtpy values behavior setting
  protected static final String   PROPERTY_AUTOMAP_EMPTY_BEHAVIOR            = "pyAutomapEmptyBehavior";

  // skipped property config
  protected static final String   PROPERTY_DATEFORMAT                        = "pyDateFormat";
  protected static final String   PROPERTY_SKIPPED_PROPERTY_NAME             = "pyValue";

  // property name in mapping model rows (disabled)
  protected static final String   PROPERTY_DISABLED                          = "pyDisabled";

  // property name in mapping model for if the mapped clipboard entity is empty
  protected static final String   PROPERTY_EMPTY_BEHAVIOR                    = "pyEmptyBehavior";

  // individual operation mapping rule types (class names) which are "mapping operations"
  protected static final String   CLASS_RULE_OBJ_PROPERTY                    = "Rule-Obj-Property";
  protected static final String   CLASS_RULE_OBJ_MODEL                       = "Rule-Obj-Model";

  /**
   * model is never null after construction. mappingModel may still be null if the rule has no
   * pyMappingModel page, and assembleMap would then fail on its first read.
   */
  protected ClipboardPage         model                                      = null;
  protected ClipboardPage         mappingModel                               = null;

  protected EntityMap             map                                        = null;
  protected EntityMapBuilder      builder                                    = null;

  // stack of the active clipboard / datastream contexts (and 'append and map to' option) while
  // processing nested mapping rows
  protected Deque<ContextMapping> contextMappingTracker                      = null;

  protected ClipboardEntity       currentClipboardContext                    = null;
  protected DataStreamEntity      currentDataStreamContext                   = null;

  protected AppendAndMapToOption  currentAppendAndMapToOption                = null;
  
  protected PublicAPI             tools                                      = null;
  
  /**
   * Constructor for the assembler
   * @param model full model from the database necessary to read the settings
   */
  protected ClipboardDataStreamMapAssembler( ClipboardPage model, PublicAPI tools )
  {
    if (model == null)
    {
      throw new IllegalArgumentException("Invalid/null rule configuration provided.");
    }
    this.model = model;
    // The map is created here rather than in initialize(), so assembleMap() still returns an
    // (empty) map when automap-all short-circuits.
    mappingModel = model.getPage(PROPERTY_MAPPING_MODEL);
    this.tools = tools;
    map = new EntityMapImpl();
  }

  /**
   * Assembles the map from the input paramters provided in the constructor
   * @return an instance of the map object with all clipbaord and datastream mappings & auto map options
   * specified in the rule
   */
  public EntityMap assembleMap()
  {
    // is automap set?
    if (mappingModel.getBoolean(PROPERTY_AUTOMAP_ALL))
      return map;

    // initialize
    initialize();

    // process mappings
    handleMappingActions(mappingModel.getProperty(PROPERTY_MAPPING_ROWS));

    return map;
  }

  /**
   * Runs once per assembleMap call, after the automap check. builder and contextMappingTracker
   * stay null when automap-all is set.
   */
  protected void initialize()
  {
    builder = new EntityMapBuilderImpl();
    contextMappingTracker = new LinkedList<ContextMapping>();
  }

  /**
   * Processes rows in list order. It is re-entered for nested rows and for data transforms, so the
   * current context at each row depends on every enclosing push.
   */
  private void handleMappingActions( ClipboardProperty mappings )
  {
    Iterator iterator = mappings.iterator();
    while (iterator.hasNext())
    {
      ClipboardPage currentMapping = ((ClipboardProperty) iterator.next()).getPageValue();

      // disabled?
      if (currentMapping.getString(PROPERTY_DISABLED).equalsIgnoreCase("true"))
      {
        continue;
      }

      // valueOf throws IllegalArgumentException for an unknown or empty action name. This happens
      // after the disabled check, so a disabled row is skipped whatever its action holds.
      MappingActionType action = MappingActionType.valueOf(currentMapping.getString(PROPERTY_ACTION));

      // Unrecognised actions fall through to default and are skipped without adding a mapping.
      switch (action)
      {
        case SET:
          handleSet(currentMapping);
          break;
        case AUTO_MAP:
          handleAutoMap(currentMapping);
          break;
        case UPDATE_PAGE:
          handleUpdateContext(currentMapping);
          break;
        case APPEND_AND_MAP_TO:
          handleAppendAndMapTo(currentMapping);
          break;
        case APPLY_DATA_TRANSFORM:
          handleApplyDataTransform(currentMapping);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Pulls in the rows of another Rule-Obj-Model and processes them inline under the current
   * context. Nothing is pushed here. A model that references itself, directly or through others,
   * recurses without bound.
   */
  private void handleApplyDataTransform( ClipboardPage modelMapping )
  {
    // get the name of the data tranform
    String propertyName = modelMapping.getString(PROPERTY_CLIPBOARD_ENTITY);

    // get the applies to class
    String pageClass = modelMapping.getString(PROPERTY_PAGE_CLASS);

    // The model is looked up by pyClassName (the row's page class) and pyModelName (the name in
    // the clipboard-entity field).
    ClipboardPage modelPage = openRule(propertyName, pageClass, CLASS_RULE_OBJ_MODEL, PROPERTY_APPLIES_TO_CLASS, PROPERTY_MODEL_NAME);
    ClipboardPage mappings = modelPage.getPage(PROPERTY_MAPPING_MODEL);
    ClipboardProperty mappingRows = mappings.getProperty(PROPERTY_MAPPING_ROWS);

    // process the mapping rules
    handleMappingActions(mappingRows);
  }
  /**
   * From the db, obtain the rule corresponding to the passed in args
   * @param name name of the rule to open
   * @param appliesToClass applies to class of the rule
   * @param pxObjClass rule-class to open
   * @param ruleKey1 first key
   * @param ruleKey2 second key
   * @return the passed in rule from the db as a clipboard page
   * @throws PRRuntimeException if the rule does not exist
   */
  private ClipboardPage openRule(String name, String appliesToClass, String pxObjClass, String ruleKey1, String ruleKey2)
  {
    // Builds a three-part key: pxObjClass plus the two caller-chosen key properties. A missing
    // rule surfaces as PRRuntimeException instead of a null return.
    ClipboardPage rulePage;
    StringMap keys = new HashStringMap();
    keys.putString(PROPERTY_OBJ_CLASS, pxObjClass);
    keys.putString(ruleKey1, appliesToClass);
    keys.putString(ruleKey2, name);
    try
    {
      rulePage = tools.getDatabase().open(keys, true);
    }
    catch (DatabaseException e)
    {
      throw new PRRuntimeException(e);
    }
    if( rulePage == null )
      throw new PRRuntimeException(String.format("Could not find %s %s with applies to class %s in the database", pxObjClass, name, appliesToClass));
    return rulePage;
  }

  /**
   * Adds the append mapping first, outside the new context, so it resolves against the enclosing
   * context. Only then does it push so the nested rows resolve relative to it.
   */
  private void handleAppendAndMapTo( ClipboardPage modelMapping )
  {
    ClipboardEntity clipboardContext = createClipboardEntityFromModel(modelMapping);
    DataStreamEntity dataStreamContext = createDataStreamEntityFromModel(modelMapping);

    // add base mapping to the array elements
    addMapEntry(clipboardContext, dataStreamContext, false, true);

    // modify context for 'append and map to'
    AppendAndMapToOption option = AppendAndMapToOption.toEnum(modelMapping.getString(PROPERTY_APPEND_AND_MAP_TO_CONTEXT_OPTIONS));
    // The option comes from the row's own pyAppendAndMapToOptions value. It is reset to the
    // enclosing row's option when the context is popped.
    pushContext(clipboardContext, dataStreamContext, option);

    // process the embedded mapping rows
    ClipboardProperty embeddedMappings = modelMapping.getProperty(PROPERTY_MAPPING_ROWS);
    handleMappingActions(embeddedMappings);
    // now pop the context of the context stack
    popContext();

  }

  /**
   * Generates the update context mapping and processes its embedded mapping rows within that context.
   * 
   * @param modelMapping the mapping row from the model
   */
  private void handleUpdateContext( ClipboardPage modelMapping )
  {
    // get the update context types from the model
    String updateContextSelection = modelMapping.getString(PROPERTY_UPDATE_CONTEXT_OPTIONS);
    // determine if the clipboard context has changed or not
    boolean clipboarContextChanged = updateContextSelection.equalsIgnoreCase(UpdateContextOption.UPDATE_BOTH_CONTEXTS.toString())
        || updateContextSelection.equalsIgnoreCase(UpdateContextOption.UPDATE_CLIPBOARD_CONTEXT_ONLY.toString());

    ClipboardEntity clipboardContext = null;
    if (!clipboarContextChanged)
    {
      clipboardContext = currentClipboardContext;
    }
    else
    {
      clipboardContext = createClipboardEntityFromModel(modelMapping);
    }

    // now determine the datastream context, depending on the implementation
    boolean dataStreamContextChanged = isDataStreamContextChanged(updateContextSelection);
    DataStreamEntity dataStreamContext = null;
    if (!dataStreamContextChanged)
    {
      dataStreamContext = currentDataStreamContext;
    }
    else
    {
      dataStreamContext = createDataStreamEntityFromModel(modelMapping);
    }

    // Now, add the update context map entry + push update context on context stack
    addMapEntry(clipboardContext, dataStreamContext, true, false);

    // Pushed without an append option, so inner rows see currentAppendAndMapToOption as null even
    // inside an outer append.
    pushContext(clipboardContext, dataStreamContext);

    // process the embedded mapping rows
    ClipboardProperty embeddedMappings = modelMapping.getProperty(PROPERTY_MAPPING_ROWS);
    handleMappingActions(embeddedMappings);
    // now pop the context of this context stack
    popContext();
  }

  private void addMapEntry( ClipboardEntity clipboardContext, DataStreamEntity dataStreamContext )
  {
    addMapEntry(clipboardContext, dataStreamContext, false, false);
  }

  /**
   * Adds a mapping entry of the requested type to the map
   * 
   * @param clipboardContext mapping clip
   * @param dataStreamContext mapping dataStream
   * @param updateContext type of operation
   * @param appendAndMapTo 'append and map to' operative or not
   */
  private void addMapEntry( ClipboardEntity clipboardContext, DataStreamEntity dataStreamContext, boolean updateContext,
      boolean appendAndMapTo )
  {
    if (updateContext)
      map.addUpdateContextMapping(clipboardContext, dataStreamContext);
    else if (appendAndMapTo)
      map.addAppendAndMapToMapping(clipboardContext, dataStreamContext);
    else
      map.addMapping(clipboardContext, dataStreamContext);

    // now process the anonymous datastream entity names (if any)
    processAnonymousDataStreamEntityNames(clipboardContext, dataStreamContext);
  }

  /**
   * Pops the top of the context stack, and updates the current contexts to the ones now on top of the stack
   * (or null if the stack is empty).
   */
  private void popContext()
  {
    // Guarding on isEmpty keeps an unbalanced pop from throwing. The current fields then become
    // null.
    if (!contextMappingTracker.isEmpty())
      contextMappingTracker.pop();

    // After the pop the fields take the new top's values. When the stack is empty, peek returns
    // null and all three become null.
    currentClipboardContext   = contextMappingTracker.peek() == null ? null : contextMappingTracker.peek().getClipboardContext();
    currentDataStreamContext  = contextMappingTracker.peek() == null ? null : contextMappingTracker.peek().getDataStreamContext();
    currentAppendAndMapToOption = contextMappingTracker.peek() == null ? null : contextMappingTracker.peek().getAppendAndMapToOption();
  }

  /**
   * Pushes a new context onto the tracker stack and updates the current datastream and clipboard context
   * variables.
   * 
   * @param clipboardContext
   * @param dataStreamContext
   */
  protected void pushContext( ClipboardEntity clipboardContext, DataStreamEntity dataStreamContext )
  {
    pushContext(clipboardContext, dataStreamContext, null);
  }

  /**
   * Pushes a new context onto the tracker stack and updates the current datastream and clipboard context
   * variables.
   * 
   * @param clipboardContext
   * @param dataStreamContext
   * @param option
   */
  protected void pushContext( ClipboardEntity clipboardContext, DataStreamEntity dataStreamContext, AppendAndMapToOption option )
  {
    currentClipboardContext = clipboardContext;
    currentDataStreamContext = dataStreamContext;
    currentAppendAndMapToOption = option;
    ContextMapping contextMapping = new ContextMapping(clipboardContext, dataStreamContext, option);
    contextMappingTracker.push(contextMapping);
  }

  // generate the mapping from the Rule/SO
  private void handleSet( ClipboardPage modelMapping )
  {
    addMapEntry(createClipboardEntityFromModel(modelMapping), createDataStreamEntityFromModel(modelMapping));
  }

  // generate the mapping from the Rule/SO
  private void handleAutoMap( ClipboardPage modelMapping )
  {
    // Auto-map rows go straight to the map with the auto-map flag. They skip addMapEntry, so no
    // anonymous data-stream name processing happens for them.
    map.addMapping(createClipboardEntityFromModel(modelMapping), createDataStreamEntityFromModel(modelMapping), true);
  }

  // factory method to create the source clipboard entity from the mapping rule
  protected ClipboardEntity createClipboardEntityFromModel( ClipboardPage modelMapping )
  {
    // Returns null when the clipboard field is empty. Callers then pass a null entity into the
    // map.
    String cbPropName = modelMapping.getString(PROPERTY_CLIPBOARD_ENTITY);
    // The page class is read only for UPDATE_PAGE and APPEND_AND_MAP_TO rows. For other actions it
    // stays "".
    String pageClass = "";
    MappingActionType action = MappingActionType.valueOf(modelMapping.getString(PROPERTY_ACTION));
    if (action.equals(MappingActionType.UPDATE_PAGE) || action.equals(MappingActionType.APPEND_AND_MAP_TO))
    {
      pageClass = modelMapping.getString(PROPERTY_COMPOSITE_PROP_CLASS);
    }

    if (StringUtils.isEmpty(cbPropName))
      return null;

    // assume 1st char is . if this came from UI
    if (cbPropName.startsWith("."))
      cbPropName = cbPropName.substring(1);

    EmptyMappingOption emptyMappingOption = EmptyMappingOption.toEnum(modelMapping.getString(PROPERTY_EMPTY_BEHAVIOR));

    // set the initial context, depending upon whether a clipboard context is active
    if (currentClipboardContext == null)
      return builder.createClipboardEntity(cbPropName, emptyMappingOption);
    else
      return builder.createClipboardEntity(cbPropName, currentClipboardContext, pageClass, emptyMappingOption);
  }

  // factory method to create the target datastream entity from the mapping rule
  protected abstract DataStreamEntity createDataStreamEntityFromModel( ClipboardPage modelMapping );

  // factory method (for processing a datastream map from an auto map)
  protected abstract DataStreamEntity createDataStreamEntity( String name, String... context );

  
  // determines if the datastream context has changed depending on the update context selection
  protected abstract boolean isDataStreamContextChanged( String updateContextSelection );
  
  // processes anonymous datastream entity names for a newly added mapping entry
  protected abstract void processAnonymousDataStreamEntityNames( ClipboardEntity clipboardEntity, DataStreamEntity dataStreamEntity );
  
  
  /**
   * Represents the mapping entry from the context stack.
   */
  public static class ContextMapping
  {
    private ClipboardEntity   clipboardContext   = null;
    private DataStreamEntity  dataStreamContext  = null;

    private AppendAndMapToOption appendAndMapToOption = null;

    public ContextMapping( ClipboardEntity clipboardContext, DataStreamEntity dataStreamContext, AppendAndMapToOption option )
    {
      this.clipboardContext = clipboardContext;
      this.dataStreamContext = dataStreamContext;
      this.appendAndMapToOption = option;
    }

    public ClipboardEntity getClipboardContext()
    {
      return clipboardContext;
    }

    public void setClipboardContext( ClipboardEntity clipboardContext )
    {
      this.clipboardContext = clipboardContext;
    }

    public DataStreamEntity getDataStreamContext()
    {
      return dataStreamContext;
    }

    public void setDataStreamContext( DataStreamEntity dataStreamContext )
    {
      this.dataStreamContext = dataStreamContext;
    }

    public AppendAndMapToOption getAppendAndMapToOption()
    {
      return appendAndMapToOption;
    }

    public void setAppendAndMapToOption( AppendAndMapToOption option )
    {
      this.appendAndMapToOption = option;
    }
  }
}
