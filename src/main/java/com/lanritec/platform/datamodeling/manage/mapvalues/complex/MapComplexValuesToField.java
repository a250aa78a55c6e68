/*
 * Builds a table from property names to functions that move complex, non-array property settings
 * onto a field container's field page, and populateMap returns it. Most entries pass the property
 * name to mapValuesBetweenPages, while pyClassLabel and pyDataSourceLabel work out display labels
 * from the dictionary or the database, and pyDOParamList copies a whole property value. A
 * LinkedHashMap keeps insertion order, so a caller that walks the map in order reaches
 * pyDataObject before pyDataSourceLabel, which reads pyDataObject from the field page.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.complex;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This mapper maps complex values from ClipboardProperty to UI field (non-array field).
 *
 */
public class MapComplexValuesToField extends MapValuesToPage {
  /**
   * Version String
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constructor.
   */
  @Inject
  public MapComplexValuesToField() {
    super();
  }

  @Override
  public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
    Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap =
            new LinkedHashMap<>();
    // One function serves every plain entry: it passes the field page before the property page,
    // the reverse of the order MapComplexValuesToProperty uses.
    MapValuesFunction<String, IPegaFieldContainer> complexMapping = (propName, pegaField) -> mapValuesBetweenPages(
            propName, pegaField.getFieldPage(), pegaField.getPropertyPage());
    aMap.put("pyPageClass", complexMapping);
    aMap.put("pyDataRetrievalType", complexMapping);
    aMap.put("pyDataObject", complexMapping);
    aMap.put("pyDataObjectClass", complexMapping);
    aMap.put("pyUsesOldAutoPopulate", complexMapping);
    aMap.put("pyIsReference", complexMapping);
    aMap.put("pyIsAssociation", complexMapping);
    MapValuesFunction<String, IPegaFieldContainer> pageClassLabelMapping = (propName, pegaField) -> {
      final String pageClass = pegaField.getPropertyPage().getString("pyPageClass");
      String pageClassLabel;
      // These three placeholder values are written as they are, with no dictionary lookup or
      // localization.
      if ("$ANY".equals(pageClass) || "$CLASS".equals(pageClass) || "$NONE".equals(pageClass)) {
        pageClassLabel = pageClass;
      } else {
        // For any other class, the pyLabel is read from the class definition and then localized
        // with the pyCaption key before it is written.
        pageClassLabel = pegaField.getTools().getDictionary().fromDefinition(pageClass, "pyLabel");
        pageClassLabel = pegaField.getTools().getLocalizedTextForString("pyCaption", pageClassLabel);
      }
      // The label goes to propName on the field page, with the raw page class passed as the extra
      // argument.
      mapValueToPropertyOnPage(propName, pageClassLabel, pegaField.getFieldPage(), pageClass);
    };
    aMap.put("pyClassLabel", pageClassLabelMapping);
    MapValuesFunction<String, IPegaFieldContainer> dataSourceLabelMapping = (propName, pegaField) -> {
      final ClipboardPage fieldPage = pegaField.getFieldPage();
      final String dataPageName = fieldPage.getString("pyDataObject");
      // With no data page name, nothing is looked up or written, so the field keeps whatever label
      // it had.
      if (StringUtils.isBlank(dataPageName)) {
        return; //'pyDataObject' can be empty
      }
      // Stays empty when the record is missing or the read fails, so an empty label is still
      // written along with the page name.
      String dataSourceLabel = "";
      try {
        // The record is keyed by its class and page name, and only the pyLabel column is
        // requested.
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Declare-Pages");
        keys.putString("pyPageName", dataPageName);
        ClipboardPage openedPage =
                ((PegaDatabase) pegaField.getTools().getDatabase()).openSelectedColumns(keys, new String[]{"pyLabel"});
        if (openedPage != null) {
          dataSourceLabel = openedPage.getString("pyLabel");
        }
      } catch (DatabaseException e) {
        // It is OK
      }
      mapValueToPropertyOnPage(propName, dataSourceLabel, fieldPage, dataPageName);
    };
    aMap.put("pyDataSourceLabel", dataSourceLabelMapping);
    // The property page's whole property is set onto the field page's property of the same name in
    // a single setValue call, with no mapValuesBetweenPages.
    MapValuesFunction<String, IPegaFieldContainer> pageListMapping = (propName, pegaField) -> pegaField.getFieldPage()
            .getProperty(propName)
            .setValue(pegaField.getPropertyPage()
                    .getProperty(propName));
    aMap.put("pyDOParamList", pageListMapping);
    return aMap;
  }
}
