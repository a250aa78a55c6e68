/*
 * Turns the list fields of a report definition into ES list fields on the resolved query, checking
 * each field and reporting every problem as an alert through the context's query alert observer.
 * resolve first passes selected fields to setAllowSecureProperty, then resolveFields walks the
 * list fields with one shared select resolver and one shared sorting resolver, and adds a key
 * field when the key property is not among them. Each field goes through resolveField: function
 * and internal references are rejected, the property is resolved, the ES list field is added, and
 * then its reference type and its sort are checked. A false from any step makes the whole result
 * false, and any exception becomes an unexpected-failure alert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.PropertyReference;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

import java.util.List;
import java.util.stream.StreamSupport;

/**
 * Resolves ES list field and sets them in the resolution. 
 */
class ESListResolver extends Resolver<ESLegacyResolvedQuery> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  static final String FUNCTION_REFERENCE_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG = "Function reference is not supported by elastic search.";
  static final String INTERNAL_PROPERTY_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG = "Internal property is not supported by elastic search.";
  private static final String MISSING_PROPERTY_REFERENCE_MSG = "Missing property reference.";
  static final String TYPE_MISMATCH_ON_SORTED_FIELD_MSG = "Type mismatch on sorted field.";
  private static final String NOT_SUPPORTED_TYPE_MSG = "Not supported type.";
  
  private final ResolutionServices services;
  private final EsTypeValidator typeValidator;

  @Inject
  ESListResolver(ResolutionServices services) {
    // The injected constructor always uses a new EsTypeValidator; the two-argument constructor
    // takes the validator as a parameter.
    this(services, new EsTypeValidator());
  }
  
  @VisibleForTesting
  private ESListResolver(ResolutionServices services, EsTypeValidator typeValidator) {
    this.services = services;
    this.typeValidator = typeValidator;
  }
  
  /**
   * Resolves list fields in report content, sets them as list fields in resolved query, if problems are encountered it returns false.
   * 
   * @param context holder of resolved query and report definition
   * @return true if list resolution was successful, otherwise - false
   */
  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    ReportQueryDefinition queryDefinition = context.getDefinition();
    // Both passes, including the secure-property one, run inside the try, so a runtime failure in
    // either becomes an alert and a false result instead of reaching the caller.
    try {
      resolveSecureProperty(queryDefinition.getListFields(), resolvedQuery);
      return resolveFields(context);
    }  catch (Exception e) {  //NOSONAR - there is possibility that resolution will throw an exception
      // The alert carries the definition, the partly resolved query and the cause; control then
      // falls through to the final return false.
      context.getQueryAlertObserver().onNext(new ESUnexpectedResolutionFailureAlert("Unexpected error in list resolving", queryDefinition, resolvedQuery, e));
    }
    return false;
  }

  /**
   * Keeps fields that have no sort description, or whose sort order equals 99999 (the value
   * createKeyField uses), and hands each to setAllowSecureProperty. Example: a field with sort
   * order 1 is skipped, while a field with no sort description is passed on.
   */
  private void resolveSecureProperty(Iterable<? extends ProjectionField> projectionFields, ESLegacyResolvedQuery resolvedQuery) {
    StreamSupport.stream(projectionFields.spliterator(), false)
                 .filter(f -> f.getSortDescription().map(SortDescription::getSortOrder).orElse(99999) == 99999)
                 .forEach(resolvedQuery::setAllowSecureProperty);
  }

  private boolean resolveFields(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    ReportQueryDefinition query = context.getDefinition();
    ClassIndexStructure classIndexStructure = context.getClassIndexStructure();
    boolean success = true;
    // A key field is only considered when the resolved query has a non-blank key property; the
    // flag is cleared once a list field with the same name is seen, so the key column is not added
    // a second time.
    boolean addKeyField = !StringUtils.isBlank(resolvedQuery.getKeyProperty());
    // Both resolvers are built once with the query-only flag and reused for every field, including
    // any key field added after the loop.
    ESAbstractPropertyReferenceResolver<ProjectionField> propertyReferenceResolver = getPropertyResolver(classIndexStructure, getValidationOnlyMode(context));
    ESAbstractPropertyReferenceResolver<ProjectionField> sortPropertyReferenceResolver = getSortingPropertyResolver(classIndexStructure, getValidationOnlyMode(context));
    
    for (ProjectionField projectionField : query.getListFields()) {
      // The non-short-circuit &= keeps resolving later fields after one fails, so each bad field
      // raises its own alert while the overall result stays false.
      success &= resolveField(projectionField, context, propertyReferenceResolver, sortPropertyReferenceResolver);
      
      if (addKeyField && projectionField.getName().equals(resolvedQuery.getKeyProperty())) {
        addKeyField = false;
      }
    }
    
    if (addKeyField) {
      // Example: with key property pyID and list fields Name and Status, a third field is resolved
      // here, built from pyID for both name arguments, with sort order 99999 and an ascending sort
      // type.
      success &= resolveField(createKeyField(resolvedQuery), context, propertyReferenceResolver, sortPropertyReferenceResolver);
    }
    return success;
  }

  private ProjectionField createKeyField(ESLegacyResolvedQuery resolvedQuery) {
    return new ProjectionField(resolvedQuery.getKeyProperty(),
                               resolvedQuery.getKeyProperty(),
                               99999,
                               SortType.ASC);
  }

  private boolean resolveField(ProjectionField field,
                               ReportExecutionContext<ESLegacyResolvedQuery> context,
                               ESAbstractPropertyReferenceResolver<ProjectionField> propertyReferenceResolver,
                               ESAbstractPropertyReferenceResolver<ProjectionField> sortPropertyReferenceResolver) {
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    // Function references and internal properties are rejected before any property resolution,
    // each with its own message and the type text FUNCTION or INTERNAL in the alert.
    if (services.getValidationsService().isFunctionReference(field.getName())) {
      context.getQueryAlertObserver().onNext(new ESListInvalidReference(FUNCTION_REFERENCE_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG, field,
                                                                        "FUNCTION", resolvedQuery, context.getReportContent().getBasicInfo().isQueryOnlyMode()));
      return false;
    }
    if (services.getValidationsService().isInternalProperty(field.getName())) {
      context.getQueryAlertObserver().onNext(new ESListInvalidReference(INTERNAL_PROPERTY_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG,
                                                                        field,
                                                                        "INTERNAL", resolvedQuery, context.getReportContent().getBasicInfo().isQueryOnlyMode()));
      return false;
    }
    PropertyReferenceResolver.ValueOrAlert<ESPropertyReference> ref = propertyReferenceResolver.resolve(field.getName(),
                                                                              field,
                                                                              resolvedQuery.getApplyingClass(),
                                                                              resolvedQuery,
                                                                              context.getPRThread());
    // A failed select resolution holds its own alert, which is created here with the applying
    // class and report name; no list field is added in this case.
    if (!ref.hasValue()) {
      context.getQueryAlertObserver().onNext(ref.createAlert(resolvedQuery.getApplyingClass(), resolvedQuery.getReportName()));
      return false;
    }

    // The sorting resolution may fail without an alert: its result only decides whether the list
    // field gets a sort name, and a missing name is reported later by resolveSortOrder, and only
    // when the field defines sorting.
    PropertyReferenceResolver.ValueOrAlert<ESPropertyReference> sortPropertyReferenceResolution =
        sortPropertyReferenceResolver.resolve(field.getName(),
                                              field,
                                              resolvedQuery.getApplyingClass(),
                                              resolvedQuery,
                                              context.getPRThread());
    String sortName = sortPropertyReferenceResolution.hasValue() ? sortPropertyReferenceResolution.getValue().getEsFieldName() : null;
    
    ESListField listField = new ESListField(field, sortName);
    // The list field is added to the resolved query before the reference-type and sort checks, so
    // it stays there even when those checks return false.
    resolvedQuery.addListField(listField);
    listField.setPropertyReference(ref.getValue());
    // The && short-circuits: when the reference type is rejected, the sort check is skipped and
    // only one alert is raised for the field.
    return resolveReferenceType(context, ref.getValue(), listField) && resolveSortOrder(context, listField);
  }

  private boolean resolveSortOrder(ReportExecutionContext<ESLegacyResolvedQuery> context, ESListField field) {
    // Fields that define no sorting pass whether or not a sort name was resolved.
    if (!ESResolutionHelper.isSortingDefined(field.getField())) {
      return true;
    }
    if (StringUtils.isBlank(field.getSortFieldName())) {
      context.getQueryAlertObserver().onNext(new ESNotSupportedPropertyAlert(MISSING_PROPERTY_REFERENCE_MSG,
                                                                             context.getResolvedQuery().getApplyingClass(),
                                                                             field.getField().getName(),
                                                                             context.getReportContent().getBasicInfo().isQueryOnlyMode()));
      return false;
    }
    
    ESPropertyReference ref = field.getPropertyReference();
    // Sorting also requires the ES field type to be compatible with the property type, as judged
    // by the type validator.
    if (!typeValidator.isFieldTypeCompatible(ref.getEsFieldType(), ref.getPropertyType())) {
      context.getQueryAlertObserver().onNext(new ESListInvalidOperation(TYPE_MISMATCH_ON_SORTED_FIELD_MSG, field.getField(), "SORT", context.getResolvedQuery(), this.getValidationOnlyMode(context)));
      return false;
    }

    return true;
  }

  private boolean resolveReferenceType(ReportExecutionContext<ESLegacyResolvedQuery> context, ESPropertyReference ref, ESListField listField) {
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    // Only STANDARD property references can be listed; any other type gives an alert with the
    // operation text LIST.
    if (ref.getType() != PropertyReference.Type.STANDARD) {
      context.getQueryAlertObserver().onNext(new ESListInvalidOperation(NOT_SUPPORTED_TYPE_MSG, listField.getField(), "LIST", resolvedQuery, getValidationOnlyMode(context)));
      return false;
    }
    
    // The reference type is derived from the reference, the legacy report content and the resolved
    // pages and classes. It must be one of the ES-supported types before it is stored on the list
    // field.
    ReferenceType refType = services.getCommonsService().getReferenceType(ref.getReference(),
                                                                          context.getDefinition().getLegacyStructure(ReportContent.class),
                                                                          resolvedQuery.getPagesAndClasses());
    
    if (!ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.contains(refType)) {
      context.getQueryAlertObserver().onNext(new ESListInvalidReference(listField.getField(), refType, resolvedQuery, context.getReportContent().getBasicInfo().isQueryOnlyMode()));
      return false;
    }
    listField.setReferenceType(refType);
    return true;
  }
  
  /**
   * The validation-only flag given to resolvers and alerts is the report's query-only mode.
   */
  private boolean getValidationOnlyMode(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    return context.getReportContent().getBasicInfo().isQueryOnlyMode();
  }

  private ESAbstractPropertyReferenceResolver<ProjectionField> getPropertyResolver(ClassIndexStructure classIndexStructure, boolean validationOnlyMode) {
    return new ESSelectPropertyReferenceResolver(classIndexStructure, validationOnlyMode);
  }

  private ESAbstractPropertyReferenceResolver<ProjectionField> getSortingPropertyResolver(ClassIndexStructure classIndexStructure, boolean validationOnlyMode) {
    return new ESSelectSortingPropertyReferenceResolver(classIndexStructure, validationOnlyMode);
  }
  
  /**
   * Alert for an operation, LIST or SORT in this class, that a resolved field cannot support;
   * toIssue only delegates to the superclass, and its annotation supplies issue code 270 and the
   * message formats.
   */
  @VisibleForTesting
  class ESListInvalidOperation extends ESNotSupportedOperationAlert {

    private static final long serialVersionUID = 1L;

    private ESListInvalidOperation(String message, ProjectionField field, String operation, ESLegacyResolvedQuery resolved, boolean validationOnlyMode) {
      super(message, resolved.getApplyingClass(), resolved.getReportName(), field.getName(), operation, validationOnlyMode);
    }

    @AlertAnnotations.Issue(code = 270, displayMessageFormat = "Operation \"{3}\" is not supported for  {1}.{2}.", messageFormat = "[ProjectionResolution:{0}]\tOperation \"{3}\" is not supported for {1}.{2}.")
    @Override
    public List<Object> toIssue() {
      return super.toIssue();
    }
  }
  
  /**
   * Alert for a list field whose reference kind is not supported; in this class the type text is
   * FUNCTION, INTERNAL or the name of a rejected ReferenceType, and toIssue carries issue code
   * 210.
   */
  @VisibleForTesting
  class ESListInvalidReference extends ESNotSupportedReferenceTypeAlert {

    private static final long serialVersionUID = 1L;
    static final String NOT_SUPPORTED_REFERENCE_TYPE_MSG = "Not supported reference type.";

    /**
     * Used for rejected reference types: it uses the fixed message and passes the enum constant's
     * name as the type text.
     */
    private ESListInvalidReference(ProjectionField field, ReferenceType type, ESLegacyResolvedQuery resolved, boolean queryOnlyMode) {
      this(NOT_SUPPORTED_REFERENCE_TYPE_MSG, field, type.name(), resolved, queryOnlyMode);
    }
    
    private ESListInvalidReference(String message, ProjectionField field, String type, ESLegacyResolvedQuery resolved, boolean queryOnlyMode) {
      super(message, resolved.getApplyingClass(), resolved.getReportName(), field.getName(), type, queryOnlyMode);
    }
    
    @AlertAnnotations.Issue(code = 210, displayMessageFormat = "Property type \"{3}\" is not supported for {1}.{2}", messageFormat = "[ProjectionResolution:{0}]\tProperty type \"{3}\" is not supported for {1}.{2}")
    @Override
    public List<Object> toIssue() {
      return super.toIssue();
    }
  }

}
