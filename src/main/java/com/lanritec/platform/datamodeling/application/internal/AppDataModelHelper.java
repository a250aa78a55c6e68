package com.lanritec.platform.datamodeling.application.internal;

import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Helper methods for building the application data model.
 */
public class AppDataModelHelper {

  /**
   * Constructor used for dependency injection.
   */
  @Inject
  AppDataModelHelper() {
  }

  /**
   * This method sets properties of embedded page class to a page data model.
   *
   * @param aTools tools object
   * @param className name of the class associated with page
   * @param propertyName name of the page property
   * @param forGraph flag indicating where this method is called for ERD = false. We can specify
   *        any value for backward compatibility.
   * @return property clipboard page
   */
  ClipboardPage setPropertyDetails(final PegaAPI aTools, final String className,
      final String propertyName, final Boolean forGraph) {

    Dictionary dictionary = aTools.getDictionary();
    ImmutablePropertyInfo propertyInfo = dictionary.getImmutablePropertyInfo(className, propertyName);
    if (null == propertyInfo) {
      // The property may be dropped from the original class now
      return null;
    }

    ClipboardPage propertyPage;

    // This branch is mainly for diagramming only, but using forGraph == null to make it compatible
    // with the old way.
    if ((null != forGraph) && forGraph) {
      // Creates a fresh property page, so nothing written here changes the dictionary's own
      // definition page.
      propertyPage = aTools.createPage("Rule-Obj-Property", "");
      propertyPage.putString("pyClassName", className);
      propertyPage.putString("pyPropertyName", propertyName);
      propertyPage.putString("pySpecial", String.valueOf(propertyInfo.hasAccessSpecial()));

      setPropertyDetailsFromDefinition(dictionary, propertyPage, className, propertyName, "pyLabel");
      setPropertyDetailsFromDefinition(dictionary, propertyPage, className, propertyName, "pyIsTransient");
      setStringTypeFromDefinition(dictionary, propertyPage, className, propertyName);

      // Embedded page details are copied only for page, page list and page group modes.
      if (propertyInfo.isModePage() ||
        propertyInfo.isModePageList() ||
        propertyInfo.isModePageGroup()) {
        ClipboardPage propertyDefPage = ((EngineDictionary.I)dictionary).
            getPropertyDefinition(className, propertyName);
        propertyPage.putString("pyPageClass", propertyInfo.getEmbeddedPageClass());

        setPropertyDetailsFromPropertyPage(propertyDefPage, propertyPage, "pyPropertyMode");
        setPropertyDetailsFromPropertyPage(propertyDefPage, propertyPage, "pyIsAssociation");
        setPropertyDetailsFromPropertyPage(propertyDefPage, propertyPage, "pyIsReference");
        setPropertyDetailsFromPropertyPage(propertyDefPage, propertyPage, "pyDataRetrievalType");
      }
    } else {
      // Here the dictionary's definition page itself is returned, so edits to its pyFieldPage
      // below land on that page.
      propertyPage = ((EngineDictionary.I)dictionary).getPropertyDefinition(className, propertyName);

      // A null forGraph skips the calculated value initialization; only an explicit false runs it,
      // and only for string mode properties.
      if ((null != forGraph) && (propertyInfo.isModeString())) {
        ClipboardPage embedPage = propertyPage.getPage("pyFieldPage");
        embedPage.putString("pyClassName", className);
        embedPage.putString("pyPropertyName", propertyName);
        ParameterPage pp = new ParameterPage();
        // Passed to the model so a failed initialization does not create a new empty value.
        pp.putString("InitializeNewOnFailure", "false");
        aTools.applyModel(embedPage, pp, "pzInitializeCalculatedValueInfo");
      }
    }
    return propertyPage;
  }

  /**
   * This method sets attributes values created using local class based property rule.
   *
   * @param dictionary   data dictionary
   * @param propertyPage property page
   * @param className    name of the owner class
   * @param propertyName name of the property of the owner class
   * @param fieldName    name of the field of the property which should be set on the local
   *                     definition page
   * @return value of the attribute specified in fieldName param
   */
  String setPropertyDetailsFromDefinition(final Dictionary dictionary,
                                          final ClipboardPage propertyPage,
                                          final String className,
                                          final String propertyName,
                                          final String fieldName) {
    // The value comes from the local class definition, which may differ from the property rule's
    // own value.
    String value = dictionary.fromDefinition(className, propertyName, fieldName);
    propertyPage.putString(fieldName, value);

    return value;
  }

  private void setPropertyDetailsFromPropertyPage(final ClipboardPage propertyDefinition,
                                                  final ClipboardPage propertyPage,
                                                  final String fieldName) {
    String value = propertyDefinition.getString(fieldName);
    propertyPage.putString(fieldName, value);
  }

  private void setStringTypeFromDefinition(final Dictionary dictionary,
                                           final ClipboardPage propertyPage,
                                           final String className,
                                           final String propertyName) {
    String value = setPropertyDetailsFromDefinition(
      dictionary,
      propertyPage,
      className,
      propertyName,
      "pyStringType");

    // Normalize the string type names for True-False and Date Time
    if ("True-False".equals(value)) {
      // The raw value is returned by the helper before normalization, so the normalized name
      // exists only on the page.
      propertyPage.putString("pyStringType", "TrueFalse");
    } else if ("Date Time".equals(value)) {
      propertyPage.putString("pyStringType", "DateTime");
    }
  }

  /**
   * This method gets a stack of ancestor classes for a class passed in.
   * The class itself is at the bottom of the stack.
   *
   * @param aTools PegaAPI object
   * @param className name of the class for which the same list needs to be generated
   */
  Deque<String> getAncestorClassesStack(final PegaAPI aTools, final String className) {
    Deque<String> classStack = new ArrayDeque<>();
    ClassDefinition classDef = aTools.getDatabase().getClassDef(className);
    if (classDef != null) {
      // The class is pushed first, so it ends at the bottom of the stack and ancestors are popped
      // or iterated first in reverse iterator order.
      classStack.push(className);
      Iterator<ClassDefinition> ancestorIter = classDef.getAncestorIter();
      while (ancestorIter.hasNext()) {
        classStack.push(ancestorIter.next().getName());
      }
    }
    return classStack;
  }

  /**
   * This method loads all relevant records used to populate the data model
   * The records are loaded into the D_pxRelevantRecordsFromClass data page with
   * the RecordType and ContextClass passed in.
   *
   * @param aTools PegaAPI object
   * @param relation   relevant record type which is used for populating
   *                   data page
   * @param params Parameter page which needs to be used with the data page
   */
  public void loadRelevantRecordDataPages(final PegaAPI aTools,
      final String relation, ParameterPage params) {
    ClipboardPage allRelevantRecordsDataPage;
    ClipboardPage currentPage;

    // RecordType is set on the caller's page and removed at the end, so the page is reused but
    // only those two keys are cleaned up.
    params.putString("RecordType", relation);
    allRelevantRecordsDataPage = aTools.findPage("D_pzLoadRelevantRecordFromAppClasses", params);
    ClipboardProperty pxPages = allRelevantRecordsDataPage.getProperty("pxPages");
    for (ClipboardProperty currentProp : (Iterable<ClipboardProperty>) pxPages) {
      currentPage = currentProp.getPageValue();
      params.putString("ContextClass", currentPage.getString("pxObjClass"));
      // Loaded for its side effect of caching the data page for each class; the result is not used
      // here.
      aTools.findPage("D_pxRelevantRecordsFromClass", params);
    }
    // The intermediate data page is removed once each per-class page is loaded.
    aTools.removeDataPage("D_pzLoadRelevantRecordFromAppClasses", params);
    params.remove("RecordType");
    params.remove("ContextClass");
  }

  /**
   * This method loads and returns the map containing all the relevant records.
   * The returned map contains relevant record information for the class passed in
   * and all of its ancestor classes.
   *
   * @param aTools PegaAPI object
   * @param className  name of the class which should be used to setup the data model
   * @param relationType   String array of relevant record types which are used for populating
   *                       data page
   */
  Map<String, ClipboardPage> getRelevantRecordsMap(final PegaAPI aTools, final String className,
      final String... relationType) {
    ParameterPage params;
    ClipboardPage allRelevantRecordsDataPage;
    ClipboardPage relRecPage;
    Deque<String> classStack;
    Map<String, ClipboardPage> relevantRecordsMap = new HashMap<>();
    // A single empty relation type means no lookup is wanted; empty entries in a longer list are
    // skipped below.
    if (relationType.length == 1 && "".equals(relationType[0])) {
      return relevantRecordsMap;
    }
    classStack = getAncestorClassesStack(aTools, className);
    // An unknown class gives an empty stack and an empty map.
    if (classStack.isEmpty()) {
      return relevantRecordsMap;
    }

    params = new ParameterPage();
    for (String rel : relationType) {
      if (!"".equals(rel)) {
        params.putString("RecordType", rel);
        for (String currClass : classStack) {
          params.putString("ContextClass", currClass);
          allRelevantRecordsDataPage = aTools.findPage("D_pxRelevantRecordsFromClass", params);
          ClipboardProperty resultsFromRRs = allRelevantRecordsDataPage.getProperty("pxResults");
          for (ClipboardProperty resultsFromRR : (Iterable<ClipboardProperty>) resultsFromRRs) {
            relRecPage = resultsFromRR.getPageValue();
            // Keys combine relation type and record id, for example "When MyRule"; the same record
            // found on several classes keeps the page from the last class iterated.
            relevantRecordsMap.put(rel + " " + relRecPage.getString("pxRecordInsId"), relRecPage);
          }
        }
      }
    }
    return relevantRecordsMap;
  }

  /**
   * This method checks if the application and version is a valid application present in the target
   * database.
   */
  boolean isValidApplication(final PegaAPI aTools, final String applicationName,
                             final String applicationVersion) {
    StringMap keys;
    String handle;

    keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Application");
    keys.putString("pyProductName", applicationName);
    keys.putString("pyProductVersion", applicationVersion);
    try {
      handle = aTools.getDatabase().findHandle(keys);
      // Either a null or an empty handle means no matching application instance.
      return !((handle == null) || handle.equals(""));
    } catch (DatabaseException e) {
      // A database failure is reported the same as an absent application.
      return false;
    }
  }

  /**
   * This method populates the label, the class keys and the key property details
   * of the class page.
   */
  void populateLabelAndKeys(final PegaAPI aTools, final ClipboardPage classPage,
      final boolean forGraph) {
    String className = classPage.getString("pyClassName");
    classPage.putString("pyLabel", aTools.getDictionary().fromDefinition(className, "pyLabel"));

    StringMap propertyMapForSource = (HashStringMap) classPage.getObject("pyPropertyIndexMap");
    ClipboardProperty classKeyList = classPage.getProperty("pyClassKeysList");
    // The class is assumed to exist; a missing definition makes cd null and fails on the next
    // line.
    ClassDefinition cd = aTools.getDatabase().getClassDef(className);
    List<String> keyList = cd.getKeyPropertyList();
    ClipboardProperty additionalProperties = classPage.getProperty("pxAdditionalProperties");
    for (String keyName : keyList) {
      ClipboardPage keyPage = aTools.createPage("Embed-ClassKeys", "");
      keyPage.putString("pyKeyName", keyName);
      classKeyList.add(keyPage);
      // A key property already in the model is reused from pxResults; otherwise its details are
      // loaded, and a key whose property no longer exists is left out.
      if (propertyMapForSource.containsKey(keyName)) {
        int idxForProperty = Integer.parseInt(propertyMapForSource.getString(keyName));
        ClipboardPage propertyToCopy = classPage.getProperty("pxResults").getPageValue(idxForProperty);
        additionalProperties.add(propertyToCopy);
      } else {
        ClipboardPage propertyPage = this.setPropertyDetails(aTools, className, keyName, forGraph);
        if (propertyPage != null) {
          additionalProperties.add(propertyPage);
        }
      }
    }
    try {
      // pzInsKey is offered as an alternate key only for classes stored in internal tables.
      if (!cd.isMappedToExternalTable()) {
        ClipboardPage secondaryKey = aTools.createPage("Embed-ClassKeys", "");
        secondaryKey.putString("pyKeyName", "pzInsKey");
        classPage.getProperty("pyAlternateClassKeysList").add(secondaryKey);
        ClipboardPage propertyPage = this.setPropertyDetails(aTools, className, "pzInsKey", forGraph);
        if (propertyPage != null) {
          additionalProperties.add(propertyPage);
        }
      }
    } catch (DatabaseException de) {
      // the pzInsKey entry is skipped when the table mapping cannot be determined
    }
  }
}
