/*
 * Supplies the fixed property lists for the SRS model type: which properties must be imported for
 * a class and which must be left out. Required properties come from one table keyed by class name.
 * Unwanted properties always include a shared set of large-object properties, merged with a
 * per-class list when the class has one. Both lookups match the class name exactly, so a class
 * such as Work-Foo gets none of the Work- entries from these methods.
 */
package com.lanritec.platform.indexer.internal.publication.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;

import java.util.Set;

/**
 * Provides relevant information about properties to be handled by this type of indexing model.
 */
public class SearchPropertySource implements ModelPropertySource {
  /**
   * RCS version information.
   */
  private static final String VERSION = ModuleVersion.register("$Id: $");
  /**
   * Contains the classes we want to retrieve further properties for, mapped to those properties.
   */
  private static final Multimap<String, String> PROPERTIES_TO_ADD = ImmutableSetMultimap.<String, String>builder()
    .putAll("@baseclass", "pxInsName", "pxObjClass", "pzInsKey", "pxCreateOperator", "pxUpdateOperator",
            "pxCreateDateTime", "pxUpdateDateTime", "pyID", "pyLabel", "pxUpdateOpName", "pyDescription",
            "pyRuleSet", "pyClassName")
    .putAll("Work-", "pyStatusWork", "pyOrigUserID", "pyResolvedTimestamp")
    .build();
  /**
   * Contains the LOB properties to skip.
   */
  @VisibleForTesting
  static final Set<String> PROPERTIES_TO_SKIP = ImmutableSet.of("pyJavaStream", "pyTaskStatusXml", "pyXmlForHtml",
                                                                "pyXMLSignature", "pzStatus", "pyVisioBinary",
                                                                "pyAttachStream", "pyToolBarSettings",
                                                                "pyEncodedScreenShot", "pyFileSource");
  /**
   * Contains class properties that should be skipped since they should not be exported.
   */
  private static final Multimap<String, String> CLASS_PROPERTIES_TO_SKIP = ImmutableSetMultimap.<String, String>builder()
    .putAll("Embed-ProjectMgmt-Pagedata","pyApplicationInfoList","pyApplicationInfoList","pyRequirementsRequestPage","pyBuildData",
    		"pyReturnValues", "pyReturnValuesForCreatePMFItem", "pyRequirementsReseponsePage", "pyReturnValuesFromPMF", "pySpecificationList",
"pySpecificationsRequestList", "pyWorkData", "pyRequirementResponses", "pyRequirementsRequestList",
    		"pyAcceptanceCriteriaList", "pyAttachmentList", "pyApplicationDetails", "pySpecDetails", "pyCaseTypeDetails",
            "pzQueryPMFReturnValuesList", "pyRequirementDetails", "pySpecificationDetails", "pzAssociatePRDResponseParams",
                                                                                  "pzAssociatePRDRequestParams", "pzRequrementfields","pyRequirementsResponseList", "")
    .putAll("Rule-", "pyReturnListofDCOItemsRequestParams", "pyReturnListofDCOItemsResponseParams", "pzCreateSpecsRequestParams", "pzCreateReqsRequestParams", "pzCreateSpecsResponseParams", "pzCreateReqsResponseParams", "pyChildRules", "pyAllDelegations")
    .putAll("Embed-MethodParams", "pyStepsParamUIRemoved", "pyFunction", "pyThirdPartyParams", "pyStepsParamUIRemoved", "pyFunction", "pyThirdPartyParams", "pyStepsParamUI")
    .putAll("Embed-NameValuePair", "pyBiasSelected", "pyParameters")
    .putAll("PegaPS", "Email")
    .putAll("PegaPS-Data-Comm-Email", "Email")
    .build();

  @Override
  public String getModelTypeName() {
    // SelectingPropertySource keys its injected sources by this name, so a request for model type
    // SRS resolves to this source. Collectors.toMap in that class throws on duplicate keys, so no
    // other injected source may report the same name.
    return "SRS";
  }

  @Override
  public Set<String> fetchRequiredPropertiesForClass(String className) {
    // Classes missing from the table get an empty immutable set rather than null. For @baseclass
    // the returned copy holds 13 names, and for Work- it holds 3.
    if (!PROPERTIES_TO_ADD.containsKey(className)) {
      return ImmutableSet.of();
    }
    return ImmutableSet.copyOf(PROPERTIES_TO_ADD.get(className));
  }

  @Override
  public Set<String> fetchUnwantedPropertiesForClass(String className) {
    // Only classes with their own skip list get a merged copy. Embed-NameValuePair, for example,
    // yields the 10 shared names plus pyBiasSelected and pyParameters, 12 in all. Any other class
    // gets the shared immutable set itself.
    if (CLASS_PROPERTIES_TO_SKIP.containsKey(className)) {
      return ImmutableSet.<String>builder()
        .addAll(PROPERTIES_TO_SKIP)
        .addAll(CLASS_PROPERTIES_TO_SKIP.get(className))
        .build();
    }
    return PROPERTIES_TO_SKIP;
  }
}
