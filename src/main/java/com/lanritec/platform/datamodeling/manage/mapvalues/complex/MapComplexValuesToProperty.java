/*
 * Builds the reverse table, from property names to functions that write a field page's complex,
 * non-array settings back onto the property page. Blank pyPageClass values are rejected with a
 * message, three entries are plain copies, and pyDOParamList copies a whole property value.
 * pyIsReference, pyIsAssociation and pyIsNonTransient are worked out from other field page values
 * and stored as "true" or "false". The HashMap gives no iteration order, and each derived flag
 * reads only the field page, so the order in which entries run does not change their results.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.complex;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

/**
 * This mapper maps complex values from UI field (non-array field) to ClipboardProperty.
 *
 */
public class MapComplexValuesToProperty extends MapValuesToPage {
  /**
   * Version String
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constructor.
   */
  @Inject
  public MapComplexValuesToProperty() {
    super();
  }

  @Override
  public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
    Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap =
            new HashMap<>();
    MapValuesFunction<String, IPegaFieldContainer> pageClassMapping = (propName, pegaField) -> {
      ClipboardPage fieldPage = pegaField.getFieldPage();
      ClipboardProperty pageClassProp = fieldPage.getProperty(propName);
      // A blank page class puts CannotBeBlank on the field page property and returns before any
      // copy, so the property page keeps its old value.
      if (StringUtils.isBlank(pageClassProp.getStringValue())) {
        pageClassProp.addMessage("CannotBeBlank");
        return;
      }
      mapValuesBetweenPages(propName, pegaField.getPropertyPage(), fieldPage);
    };
    aMap.put("pyPageClass", pageClassMapping);
    // The property page comes first here, the opposite of the order in MapComplexValuesToField.
    MapValuesFunction<String, IPegaFieldContainer> complexMapping = (propName, pegaField) -> mapValuesBetweenPages(
            propName, pegaField.getPropertyPage(), pegaField.getFieldPage());
    aMap.put("pyDataRetrievalType", complexMapping);
    aMap.put("pyDataObject", complexMapping);
    aMap.put("pyDataObjectClass", complexMapping);
    // The whole property value moves from the field page onto the property page in one setValue
    // call.
    MapValuesFunction<String, IPegaFieldContainer> dataPageParamMapping = (propName, pegaField) -> pegaField.getPropertyPage()
            .getProperty(propName)
            .setValue(pegaField.getFieldPage()
                    .getProperty(propName));
    aMap.put("pyDOParamList", dataPageParamMapping);
    final MapValuesFunction<String, IPegaFieldContainer> isReferenceMapping = (propName, pegaField) -> {
      final String dataRetrievalType = pegaField.getFieldPage().getString("pyDataRetrievalType");
      // Only AUTOMATIC gives true: AUTOMATICNONREF, a blank value or a null from getString all
      // give "false", since equals is called on the literal.
      final boolean value = "AUTOMATIC".equals(dataRetrievalType);
      // String.valueOf turns the flag into the text "true" or "false", and this overload takes no
      // extra argument.
      mapValueToPropertyOnPage(propName, String.valueOf(value), pegaField.getPropertyPage());
    };
    aMap.put("pyIsReference", isReferenceMapping);
    final MapValuesFunction<String, IPegaFieldContainer> isAssociationMapping = (propName, pegaField) -> {
      final String dataRetrievalType = pegaField.getFieldPage().getString("pyDataRetrievalType");
      // Either retrieval type gives true, so AUTOMATICNONREF gives pyIsAssociation "true" but
      // pyIsReference "false".
      final boolean value = "AUTOMATIC".equals(dataRetrievalType)
              || "AUTOMATICNONREF".equals(dataRetrievalType);
      mapValueToPropertyOnPage(propName, String.valueOf(value), pegaField.getPropertyPage());
    };
    aMap.put("pyIsAssociation", isAssociationMapping);
    final MapValuesFunction<String, IPegaFieldContainer> isNonTransientMapping = (propName, pegaField) -> {
      final String pzInsKey = pegaField.getFieldPage().getString("pzInsKey");
      // True only when pzInsKey is exactly the empty string; any non-empty key, or a null, gives
      // "false".
      final boolean value = "".equals(pzInsKey);
      mapValueToPropertyOnPage(propName, String.valueOf(value), pegaField.getPropertyPage());
    };
    aMap.put("pyIsNonTransient", isNonTransientMapping);
    return aMap;
  }
}
