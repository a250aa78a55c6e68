/*
 * Builds the search-index mapping as an IndexRequestContent. The two public entry points each
 * create a new content object and fill it through createIndexMapping, and differ only in the flags
 * they pass. createIndexMapping adds the common instance fields in a fixed order and calls the
 * addPropertyMapping hook partway through, so a subclass can insert its own fields there. It then
 * adds dynamic templates, with the choice depending on useDataTypes. A subclass can also override
 * createIndexMapping entirely and skip all of the common content.
 */
package com.lanritec.platform.pegasearch.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DateField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DynamicTemplate;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.MatchCondition;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Index builder. The remaining construction is delegated to a inheriting type
 *
 */
public abstract class AbstractIndexBuilder implements IndexBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  protected static final String TYPE = "type";
  protected static final String INDEX = "index";
  protected static final String STORE = "store";
  protected static final String COPY_TO = "copy_to";
  protected static final String FORMAT = "format";
  protected static final String MAPPING = "mapping";
  protected static final String ANALYZER = "analyzer";
  protected static final String SOURCE = "_source";
  protected static final String ID = "_id";
  protected static final String ALL = "_all";
  protected static final String RAW = "raw";
  protected static final String CASE_INSENSITIVE = "ci";
  protected static final String FIELDS = "fields";
  protected static final String NESTED_FIELDS = "nested_fields";
  protected static final String PROPERTIES = "properties";
  protected static final String DYNAMIC_TEMPLATES = "dynamic_templates";
  protected static final String DYNAMIC_MODEL = "models";
  protected static final String DYNAMIC_OTHERS = "others";
  protected static final String MATCH_MODEL = "_m_*";
  protected static final String MATCH_OTHERS = "*";
  protected static final String ANALYZED = "analyzed";
  protected static final String NOT_ANALYZED = "not_analyzed";
  private static final String CASE_INSENSITIVE_ANALYZER = "keyword_case_insensitive";
  
  protected static final String DATE_FORMAT = "yyyyMMddHHmmssSSS||yyyyMMdd||epoch_millis";

   /**
    * Untyped mapping, with both flags false. Date-time fields become analyzed strings, the shared
    * string multi-fields contain only the ci sub-field, and both the "models" and "others" dynamic
    * templates are added.
    */
   @Override
  public IndexRequestContent createIndexBuilder() {
    IndexRequestContent indexContent = new IndexRequestContent();

    createIndexMapping(indexContent, false, false);

    return indexContent;
  }

  /**
   * Typed mapping, with useDataTypes true. When storeAllProps is true, the shared string
   * multi-fields also get a raw sub-field, and the catch-all template stores values and adds a raw
   * sub-field as well.
   */
  @Override
  public IndexRequestContent createTypedIndexBuilder(final boolean storeAllProps) {
    final IndexRequestContent builder = new IndexRequestContent();

    createIndexMapping(builder, true, storeAllProps);

    return builder;
  }

  /**
   * Creates the index mapping content
   *
   * @param builder index content under construction
   * @return The passed builder with additional content
   */
  protected IndexRequestContent createIndexMapping(final IndexRequestContent builder, final boolean useDataTypes, final boolean storeAllProps) {
    // One list instance is passed to pxInsName, pxCreateOperator and pxUpdateOperator. For
    // example, typed with storeAllProps true gives [ci, raw], and every other flag combination
    // gives [ci].
    final List<Field> multiFields = createStringMultiFields(useDataTypes, storeAllProps);

    // pzInsKey, and pxObjClass below, always get both raw and ci sub-fields, whatever the flags
    // are.
    builder.addField(new StringField("pzInsKey")
      .analyzeField(true)
      .storeField(true)
      .addMultiFields(ImmutableList.of(createRawField(), createCiField())));

    builder.addField(new StringField("pxInsName")
      .analyzeField(true)
      .storeField(true)
      .addMultiFields(multiFields));

    builder.addField(new StringField("_indexCategory")
      .analyzeField(false)
      .storeField(true));

    builder.addField(new StringField("pxObjClass")
      .analyzeField(true)
      .storeField(true)
      .addMultiFields(ImmutableList.of(createRawField(), createCiField())));

    builder.addField(new StringField("pxCreateOperator")
      .analyzeField(true)
      .storeField(true)
      .enableFieldData(true)
      .addMultiFields(multiFields));

    // A typed mapping makes this a stored DateField using DATE_FORMAT; an untyped mapping makes it
    // an analyzed, stored string with field data enabled.
    builder.addField(addDateTimeStandardField("pxCreateDateTime", useDataTypes));

    builder.addField(new StringField("pxUpdateOperator")
      .analyzeField(true)
      .storeField(true)
      .addMultiFields(multiFields));

    builder.addField(addDateTimeStandardField("pxUpdateDateTime", useDataTypes));

    //See if we need to add additional datum/property mapping
    addPropertyMapping(builder, useDataTypes, storeAllProps);

    // These fields come after the addPropertyMapping hook. Any fields a subclass adds therefore
    // sit between pxUpdateDateTime and _isexternal in the builder's order.
    builder.addField(new StringField("_isexternal")
      .analyzeField(true)
      .storeField(false));

    builder.addField(new StringField("_instancename")
      .analyzeField(true)
      .storeField(true));

    // _tenantid always gets a raw sub-field, but never a ci sub-field.
    builder.addField(new StringField("_tenantid")
      .analyzeField(true)
      .storeField(true)
      .addMultiFields(ImmutableList.of(createRawField())));

    builder.addField(new StringField("_content")
      .analyzeField(true)
      .storeField(false));


    // add dynamic template
    if(!useDataTypes) {
      // The "models" template covers string paths matching _m_*: those values are stored but not
      // analyzed. The "others" template that follows matches every string path with *, and its
      // values are analyzed but not stored.
      builder.addDynamicTemplate(new DynamicTemplate(DYNAMIC_MODEL)
          .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.path_match, MATCH_MODEL))
          .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.match_mapping_type, "string"))
          .setMapping(new StringField("")
              .analyzeField(false)
              .storeField(true)));

      builder.addDynamicTemplate(new DynamicTemplate(DYNAMIC_OTHERS)
          .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.path_match, MATCH_OTHERS))
          .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.match_mapping_type, "string"))
          .setMapping(new StringField("")
              .analyzeField(true)
              .storeField(false)));
    }
    else {
      // A typed mapping adds only the catch-all template. Whether values are stored follows
      // storeAllProps, and the raw sub-field is attached only when storing.
      StringField mappingForTemplate = new StringField("")
          .analyzeField(true)
          .storeField(storeAllProps);

      if (storeAllProps) {
        mappingForTemplate.addMultiFields(ImmutableList.of(createRawField()));
      }

      builder.addDynamicTemplate(new DynamicTemplate(DYNAMIC_OTHERS)
          .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.path_match, MATCH_OTHERS))
          .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.match_mapping_type, "string"))
          .setMapping(mappingForTemplate));
    }

    return builder;
  }

  /**
   * Builds a new list on every call. The ci field always comes first, and raw is appended only
   * when both flags are true.
   */
  protected List<Field> createStringMultiFields(final boolean useDataTypes, final boolean storeAllProps) {
    List<Field> multiFields = new ArrayList<>();
    multiFields.add(createCiField());

    if (useDataTypes && storeAllProps) {
      multiFields.add(createRawField());
    }

    return multiFields;
  }

  /**
   * The raw sub-field is neither analyzed nor stored.
   */
  private Field createRawField() {
    return new StringField(RAW).analyzeField(false).storeField(false);
  }

  /**
   * The ci sub-field is analyzed with keyword_case_insensitive, is not stored, and has field data
   * disabled.
   */
  private Field createCiField() {
    return new StringField(CASE_INSENSITIVE)
      .analyzeField(true)
      .useAnalyzer(CASE_INSENSITIVE_ANALYZER)
      .storeField(false)
      .enableFieldData(false);
  }

  /**
   * For example, calling this with "pxUpdateDateTime" and true gives a DateField that accepts the
   * three DATE_FORMAT patterns separated by ||. Calling it with false gives a string field
   * instead.
   */
  protected Field addDateTimeStandardField(final String propertyName, final boolean useDataTypes) {
    if (useDataTypes) {
      return new DateField(propertyName)
        .storeField(true)
        .setDateFormat(DATE_FORMAT);
    }

    return new StringField(propertyName)
      .analyzeField(true)
      .storeField(true)
      .enableFieldData(true);
  }

  /**
   * Adds the properties that are not common to the index
   *
   * @param indexContent index content under creation
   * @param useDataTypes true if the datatypes should be registered
   * @param storeAllProps true if all properties should be stored
   * @return the passed builder with additional fields
   */
  protected IndexRequestContent addPropertyMapping(final IndexRequestContent indexContent, final boolean useDataTypes, final boolean storeAllProps) {
    // The default hook adds nothing and returns the same builder. A mapping built by the base
    // class alone therefore holds only the common fields and templates.
    return indexContent;
  }
}
