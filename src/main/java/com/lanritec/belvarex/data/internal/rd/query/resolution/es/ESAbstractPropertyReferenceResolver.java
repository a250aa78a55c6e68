/*
 * Resolves a possibly nested property name against a class's search index description, giving a
 * chain of Elasticsearch property references or an alert when any level cannot be found. resolve
 * looks up the class index and splits the name into hierarchy levels. It matches the first level
 * through findBestDescription, which subclasses may override, and walks the remaining levels
 * through nested descriptions in collectNested. composePropertyReference then links the builders
 * innermost first, and the alert classes carry class, report and property names into guardrail and
 * issue output.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.model.HierarchyPropertyRq;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.model.Field;
import com.lanritec.platform.datastore.query.model.PropertyReference;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

abstract class ESAbstractPropertyReferenceResolver<S extends Field> implements PropertyReferenceResolver<ESLegacyResolvedQuery, ESPropertyReference, S> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClassIndexStructure indexStructure;
  /**
   * Not read here; it is handed unchanged to every alert this class builds.
   */
  private final boolean validationOnlyMode;

  ESAbstractPropertyReferenceResolver(ClassIndexStructure indexStructure, boolean validationOnlyMode) {
    this.indexStructure = indexStructure;
    this.validationOnlyMode = validationOnlyMode;
  }

  @Override
  public ValueOrAlert<ESPropertyReference> resolve(String propertyName, S field, String clazzName, ESLegacyResolvedQuery content, PRThread thread) {
    // An unknown class is reported as a missing property of the field, not as a separate alert
    // kind.
    Optional<IndexDescription> classIndex = indexStructure.getIndexDescription(clazzName);
    if (!classIndex.isPresent()) {
      return missingPropertyAlert(field);
    }

    // A blank property name is resolved as the wildcard property
    List<HierarchyPropertyRq> propertyRequests = StringUtils.isNotBlank(propertyName) ? ESResolutionHelper.fetchPropertyHierarchy(propertyName) : ImmutableList.of (new HierarchyPropertyRq ("*"));

    // The iterator is shared: the first level is taken here and collectNested consumes the rest
    // from the same position. fetchPropertyHierarchy must return at least one level, since next()
    // on an empty list throws NoSuchElementException.
    Iterator<HierarchyPropertyRq> propertyRequestIter = propertyRequests.iterator();
    HierarchyPropertyRq currentRequest = propertyRequestIter.next();
    ValueOrAlert<PropertyDescription> propertyDescriptionOpt = findBestDescription (
            classIndex.get().getProperties(), field, currentRequest.getName());
    // The alert from findBestDescription is passed on as it is, so a subclass's own alert type
    // survives.
    if (! propertyDescriptionOpt.hasValue()) {
      return propertyDescriptionOpt.propagateAlert();
    }

    // collectNested stops at the first unmatched level, so a shorter list means a gap: three
    // requested levels with only two resolved give a missing-property alert. A level without a
    // subscript stores null.
    List<ESPropertyReference.Builder> propertyBuilders = ImmutableList.<ESPropertyReference.Builder>builder()
            .add(toBuilder(propertyDescriptionOpt.getValue(), currentRequest.getSubscript().orElse (null)))
            .addAll(collectNested(propertyDescriptionOpt.getValue(), propertyRequestIter))
            .build();
    // Every level of the hierarchy has to be resolved, otherwise the property is missing
    return propertyBuilders.size() == propertyRequests.size()
            ? composePropertyReference(clazzName, propertyName, propertyBuilders)
            : missingPropertyAlert(field);
  }

  /**
   * The alert is built by the lambda from the class name and report name it is given. The field's
   * own name is reported, not the propertyName passed to resolve. A name that
   * fetchPropertyHierarchy splits into more than one level gives MissingNestedPropertyAlert,
   * otherwise MissingPropertyAlert.
   */
  public <F> ValueOrAlert<F> missingPropertyAlert(S field) {
    String missingProperty = field.getName();
    return ValueOrAlert.alert((s, name) ->
            ESResolutionHelper.fetchPropertyHierarchy(missingProperty).size() > 1
                    ? new MissingNestedPropertyAlert(s, name, missingProperty, validationOnlyMode)
                    : new MissingPropertyAlert(s, name, missingProperty, validationOnlyMode));
  }

  public <F> ValueOrAlert<F> caseInsensitiveUnsupportedAlert(S field) {
    String missingProperty = field.getName();
    return ValueOrAlert.alert((clazz, reportName) -> new CaseInsensitiveNotSupportedForPropertyAlert(clazz, reportName, missingProperty, validationOnlyMode));
  }

  /**
   * Builds from deepest to top so each reference can be the nested child of the one above it. For
   * levels A, B and C, C gets nested null, B gets C and A gets B, and A is returned. Every level
   * gets the same class name and the full requested property string.
   */
  private ValueOrAlert<ESPropertyReference> composePropertyReference(String clazz, String property, List<ESPropertyReference.Builder> referenceBuilders) {
    ESPropertyReference referenceChain = null;

    for (ESPropertyReference.Builder builder : Lists.reverse(referenceBuilders)) {
      referenceChain = builder
              .className(clazz)
              .reference(property)
              .nested(referenceChain)
              .type(PropertyReference.Type.STANDARD)
              .build();
    }
    return ValueOrAlert.of(referenceChain);
  }

  /**
   * Name and property type come from the index description; the stored field name and type come
   * from its storage description, the type converted by ESResolutionHelper.toFieldType.
   */
  private ESPropertyReference.Builder toBuilder(PropertyDescription propertyDescription, String subscript) {
    return ESPropertyReference.builder ()
            .propertyName(propertyDescription.getPropertyName())
            .propertyType(propertyDescription.getPropertyType())
            .type(PropertyReference.Type.STANDARD)
            .subscript(subscript)
            .fieldName(propertyDescription.getStorageDescription().getName())
            .fieldType(ESResolutionHelper.toFieldType(propertyDescription.getStorageDescription().getType()));
  }

  /**
   * Returns an empty list when the requests run out or a level has no nested match. Nested matches
   * are not filtered for analyzed storage, unlike the top level.
   */
  private Iterable<ESPropertyReference.Builder> collectNested(PropertyDescription parentDescription, Iterator<HierarchyPropertyRq> requestIter) {
    if (! requestIter.hasNext()) {
      return ImmutableList.of();
    }
    HierarchyPropertyRq currentRequest = requestIter.next();

    Optional<PropertyDescription> currentDescription = parentDescription.getNestedProperty(currentRequest.getName());
    return currentDescription.isPresent()
            ? ImmutableList.<ESPropertyReference.Builder>builder()
                           .add (toBuilder (currentDescription.get(), currentRequest.getSubscript().orElse (null)))
                           .addAll (collectNested (currentDescription.get(), requestIter))
                           .build()
            : ImmutableList.of();
  }

  /**
   * Takes the first description under the name, in multimap order, whose storage is not analyzed.
   * No candidates, or only analyzed ones, report the field as missing.
   */
  protected ValueOrAlert<PropertyDescription> findBestDescription(Multimap<String,PropertyDescription> descriptions,
                                          S field, String normalizedPropertyName) {

    return descriptions.get(normalizedPropertyName).stream()
            .filter(desc -> !desc.getStorageDescription().isAnalyzed())
            .findFirst()
            .map(ValueOrAlert::of)
            .orElse(missingPropertyAlert(field));
  }

  static class MissingPropertyAlert extends ESNotSupportedPropertyAlert {
    @VisibleForTesting
    static final String MESSAGE = "Missing property.";
    private static final long serialVersionUID = 1L;

    private MissingPropertyAlert(String className, String reportName, String propertyName, boolean validationOnlyMode) {
      this(MESSAGE, className, reportName, propertyName, validationOnlyMode);
    }

    private MissingPropertyAlert(String message, String className, String reportName, String propertyName, boolean validationOnlyMode) {
      super(message, className, reportName, propertyName, validationOnlyMode);
    }

    @AlertAnnotations.Guardrail(code = "pxESMissingReportProperty")
    public StringMap toGuardrail() {
      return createGuardrailParams();
    }

    /**
     * The list order fixes the placeholders: {0} is the report name, {1} the class name and {2}
     * the property name.
     */
    @AlertAnnotations.Issue (code = 110,
      displayMessageFormat = "Missing property {1}.{2}.",
      messageFormat = "[PropertyResolution:{0}]\tMissing property {1}.{2}.")
    public List<Object> toIssue() {
      return Lists.newArrayList(reportName, className, propertyName, getMessage());
    }
  }

  /**
   * Keeps the parent's fields and guardrail code, changing only the message and the issue code and
   * texts.
   */
  static class CaseInsensitiveNotSupportedForPropertyAlert extends MissingPropertyAlert {
    @VisibleForTesting
    static final String MESSAGE = "Case-insensitive operations are not supported for the given property.";
    private static final long serialVersionUID = -2627699721709059189L;

    private CaseInsensitiveNotSupportedForPropertyAlert(String className, String reportName, String propertyName, boolean validationOnlyMode) {
      super(MESSAGE, className, reportName, propertyName, validationOnlyMode);
    }

    /**
     * Overridden only so the different Issue annotation applies; the arguments are the parent's.
     */
    @Override
    @AlertAnnotations.Issue (code = 130,
            displayMessageFormat = "Case-insensitive operations are not supported for property {1}.{2}",
            messageFormat = "[PropertyResolution:{0}]\tCase-insensitive operations are not supported for property {1}.{2}")
    public List<Object> toIssue() {
      return super.toIssue();
    }
  }

  /**
   * Same message and issue as the parent, under a different guardrail code.
   */
  static class MissingNestedPropertyAlert extends MissingPropertyAlert {

    private static final long serialVersionUID = 1L;

    private MissingNestedPropertyAlert(String className, String reportName, String propertyName, boolean validationOnlyMode) {
      super(className, reportName, propertyName, validationOnlyMode);
    }

    @AlertAnnotations.Guardrail(code = "pxESMissingReportNestedProperty")
    @Override
    public StringMap toGuardrail() {
      return super.toGuardrail();
    }
  }
}
