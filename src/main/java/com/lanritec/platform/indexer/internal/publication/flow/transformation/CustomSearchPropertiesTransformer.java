/*
 * Applies the stored custom search property records to the model. Each record names a class; the
 * class is taken from the model or imported from the engine with its key properties and added.
 * Property names from the first node of the record's "pyTree" are loaded into the class from the
 * engine, including inherited ones. The record's "pyFTSIndexProperties" list then marks the
 * properties whose full-text flag is false as excluded, and the class is recorded as a source of
 * inherited exclusions for itself. Records whose class cannot be found, or whose tree has no
 * nodes, are logged and skipped.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.indexer.internal.publication.flow.FlowSourceUtility;
import com.lanritec.platform.indexer.internal.publication.model.LoggingTroubleshooter;
import com.lanritec.platform.indexer.publication.facade.CustomSearchPropertyFacade;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

public class CustomSearchPropertiesTransformer implements FlowTransformer {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(CustomSearchPropertiesTransformer.class);

  /**
   * The character class matches each single "(" or ")", so removing its matches drops the brackets
   * but keeps what was between them.
   */
  public static final String EMBED_PROPERTY_INDEX_REGEX = "[()]";

  private final ModelFactory modelFactory;
  private final CustomSearchPropertyFacade cspFacade;

  @Inject
  public CustomSearchPropertiesTransformer(ModelFactory modelFactory, CustomSearchPropertyFacade cspFacade) {
    this.modelFactory = modelFactory;
    this.cspFacade = cspFacade;
  }

  @Override
  public void transform(PublishedDataModel publishedDataModel) {

    updateCustomSearchProperties(publishedDataModel);
  }

  private void updateCustomSearchProperties(PublishedDataModel publishedDataModel) {
    int total = 0;
    // total counts every fetched record, including those skipped for a missing class or empty
    // tree.
    for (ClipboardPage record : cspFacade.fetchCustomSearchPropertyRecords()) {
      populateCustomSearchPropertiesForClass(record, publishedDataModel);
      total++;
    }

    if (oLog.isInfoEnabled()) {
      oLog.info("[Model publication][%s][Track: '%s'] Processing custom search properties for instances size : %s",
          publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""), total);
    }
  }

  /**
   * Either early return skips the whole record, so neither properties nor full-text flags are
   * applied for it.
   */
  private void populateCustomSearchPropertiesForClass(ClipboardPage customSearchPropertiesPage, PublishedDataModel model) {

    String className = customSearchPropertiesPage.getString("pyClassName");
    Optional<PublishedClass> result = createOrFindClass(model, className);
    if (!result.isPresent()) {
      oLog.warn("[Model publication][%s][Track: '%s'] Unable to find the class '%s' requested by Custom Search Properties", model.getAppName(),
          model.getTrackingId().orElse(""), className);
      return;
    }

    ClipboardProperty ftsIndexProperties = retrieveFTSIndexProperties(customSearchPropertiesPage);
    if (null == ftsIndexProperties) {
      oLog.warnForced("[Model publication][%s][Track: '%s'] No custom search properties found for class %s",
          model.getAppName(), model.getTrackingId().orElse(""), className);
      return;
    }
    // Properties are imported before the flags are read; the flags only add names to exclusion
    // lists, without checking that those properties exist on the class.
    importClassProperties(model, result.get(), ftsIndexProperties);

    importFullTextSearchableFlag(result.get(), customSearchPropertiesPage);

  }

  private void importClassProperties(PublishedDataModel model,
      PublishedClass publishedClass,
      ClipboardProperty ftsIndexProperties) {

    // The class is added to the model here even when it was found in the model already.
    model.addClass(publishedClass);

    List<String> propertyNames = getPropertyNamesList(ftsIndexProperties);
    // An empty name list skips the engine lookup, leaving the class unchanged apart from the
    // addClass call.
    if (propertyNames.isEmpty()) {
      return;
    }

    modelFactory.forClass(publishedClass).propertiesFromEngineInherited(propertyNames, new LoggingTroubleshooter(model));
  }

  /**
   * Each entry of the list is read as a page, and its "pyPropertyName" is taken without
   * normalization, unlike the names in the full-text flags.
   */
  private List<String> getPropertyNamesList(ClipboardProperty ftsIndexProperties) {
    List<String> propertyNames = new ArrayList<>();
    Iterator<ClipboardProperty> iterator = ftsIndexProperties.iterator();
    while (iterator.hasNext()) {
      ClipboardProperty cp = iterator.next();
      propertyNames.add(cp.getPageValue().getString("pyPropertyName"));
    }
    return propertyNames;
  }

  /**
   * A class not yet in the model is imported and gets only its inherited key properties before
   * being added; other properties come later from importClassProperties. An empty import result is
   * passed back, and the caller treats it as a missing class.
   */
  private Optional<PublishedClass> createOrFindClass(PublishedDataModel model, String className) {
    if (!model.hasClass(className)) {
      Optional<PublishedClass> result = modelFactory.importEngineClass(className, model);
      result.ifPresent(publishedClass -> {
        modelFactory.forClass(publishedClass).propertiesFromEngineInherited(publishedClass.getClassKeys(), new LoggingTroubleshooter(model));
        model.addClass(publishedClass);
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Model publication][%s][Track: '%s'] Class '%s' loaded from Custom Search Properties",
              model.getAppName(), model.getTrackingId().orElse(""), className);
        }

      });
      return result;
    }

    // A class already in the model is returned as it is, without another engine import.
    return Optional.of(model.fetchClass(className));
  }

  /**
   * Follows "pyTree", its first "pyTreeNodes" entry and that node's "pyUserData" to the
   * "pyProperties" list; any later nodes in the tree are ignored.
   */
  private ClipboardProperty retrieveFTSIndexProperties(ClipboardPage customSearchPropertiesPage) {

    final ClipboardPage pyTree = customSearchPropertiesPage.getProperty("pyTree").getPageValue();

    ClipboardProperty pyTreeNodes = pyTree.getProperty("pyTreeNodes");
    Iterator<ClipboardProperty> pyTreeNodesIterator = pyTreeNodes.iterator();

    // An empty node list is signalled with null, which the caller logs and uses to skip the
    // record.
    if (!pyTreeNodesIterator.hasNext()) {
      return null;
    }

    final ClipboardPage pyTreeNodePageValue = pyTreeNodesIterator.next().getPageValue();
    return pyTreeNodePageValue.getProperty("pyUserData").getPageValue().getProperty("pyProperties");
  }

  /**
   * Only false flags produce an exclusion; a property flagged true is read but adds nothing.
   */
  private void importFullTextSearchableFlag(PublishedClass publishedClass, ClipboardPage properties) {
    Map<String, Boolean> propertyToFlag = new HashMap<>();
    retrieveCustomProperties(properties, propertyToFlag);
    propertyToFlag.forEach((name, flag) -> {
        if (!flag) {
          publishedClass.addFTSExcludedProperty(name);
        }
    });

    // The class is recorded as inheriting exclusions from itself even when no property was
    // excluded.
    publishedClass.addInheritFTSExclusionFromClass(publishedClass.getClassName());
  }

  private void retrieveCustomProperties(ClipboardPage customSearchPropertiesPage, Map<String, Boolean> modelFields) {
    FlowSourceUtility.readList(customSearchPropertiesPage.getProperty("pyFTSIndexProperties"), Function.identity(),
        page -> addPropertyToModelFields(page, modelFields));
  }

  /**
   * Because names are map keys, a property listed twice keeps the flag of its last entry.
   */
  private void addPropertyToModelFields(ClipboardPage propPage, Map<String, Boolean> modelFields) {
    String reference = normalizeName(propPage.getProperty("pyPropertyName").getStringValue());

    modelFields.put(reference,
        StringUtils.interpretBoolean(propPage.getStringIfPresent("pyIsFullTextSearchable")));
  }

  /**
   * Strips one leading dot and all round brackets, so ".Address(1).City" becomes "Address1.City";
   * the name must be non-empty, since charAt(0) throws on an empty string.
   */
  private String normalizeName(String propertyName) {
    if (propertyName.charAt(0) == '.') {
      return propertyName.substring(1).replaceAll(EMBED_PROPERTY_INDEX_REGEX, "");
    } else {
      return propertyName.replaceAll(EMBED_PROPERTY_INDEX_REGEX, "");
    }
  }

}
