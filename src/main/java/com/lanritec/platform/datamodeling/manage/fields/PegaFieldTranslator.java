package com.lanritec.platform.datamodeling.manage.fields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapStandardValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapStandardValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.time.Instant;

/**
 * The standard translation between a field page and a property page for any arbitrary Pega data field.
 */
public class PegaFieldTranslator implements IPegaFieldTranslator {

  /**
   * Registered module version identifier.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * These are the field-direction and property-direction mappings for standard values; the
   * property-direction mapping also defines which properties are cleared.
   */
  private final MapValuesToPage standardToField;
  private final MapValuesToPage standardToProp;

  @Inject
  public PegaFieldTranslator(MapStandardValuesToField standardToField, MapStandardValuesToProperty standardToProp) {
    this.standardToField = standardToField;
    this.standardToProp = standardToProp;
  }

  @Override
  public void translateToFieldPage(IPegaFieldContainer container) {
    // Timing is recorded around the mapping only; the label uses the property page's name, because
    // that page is the source for this direction.
    final Instant start = PegaFieldContainer.logStartTime("Translate standard values to field: " + container.getPropertyPage().getString("pyPropertyName"));
    standardToField.processMap(container);
    PegaFieldContainer.calculateExecutionTime(start,
            "Translate standard values to field: " + container.getPropertyPage().getString("pyPropertyName"));
  }

  @Override
  public void translateToProperty(IPegaFieldContainer container) {
    PublicAPI aTools = container.getTools();
    Dictionary dictionary = aTools.getDictionary();
    // The rule key is resolved from the class and property on the field page, so a renamed field
    // looks up a different rule.
    String insKey = dictionary.fromDefinition(container.getFieldPage().getString("pyClassName"), container.getFieldPage().getString("pyPropertyName"), "pzInsKey");

    ClipboardPage propertyPage = null;
    if (StringUtils.isNotBlank(insKey)) {
      try {
        // If the open fails, the error is passed on so the existing rule is not replaced.
        propertyPage = aTools.getDatabase().open(insKey, true);
      } catch (DatabaseException e) {
        throw new IllegalStateException("Unable to open property rule " + insKey, e);
      }
    }
    if (propertyPage == null) {
      // When no record exists, a new Rule-Obj-Property is built from its
      // pyDefault model.
      propertyPage = aTools.createPage("Rule-Obj-Property", "");
      aTools.applyModel(propertyPage, null, "pyDefault");
    }
    // The page is replaced before clearing so the removals below act on the new page, not the old
    // one.
    container.replacePropertyPage(propertyPage);

    IPegaFieldTranslator prevTranslator = container.getPrevTranslator();
    if (prevTranslator != null) {
      // Values mapped by the previous translator are removed first, so fields belonging to a
      // former field type do not remain on the property.
      prevTranslator.getPropertiesToClear().forEach(entry -> container.getPropertyPage().remove(entry));
    }

    Instant start = PegaFieldContainer.logStartTime("Translate standard values to property: " + container.getFieldPage().getString("pyPropertyName"));
    standardToProp.processMap(container);
    PegaFieldContainer.calculateExecutionTime(start,
            "Translate standard values to property: " + container.getFieldPage().getString("pyPropertyName"));
  }

  /**
   * This translator always represents the generic "Pega-Fields" class.
   *
   * @param container (IPegaFieldContainer)
   * @return The name of the object class being used for this definition
   */
  @Override
  public String standardObjectClass(IPegaFieldContainer container) {
    return "Pega-Fields";
  }

  /**
   * This translator always uses "Pega-Fields" as the object class extension.
   *
   * @param container (IPegaFieldContainer)
   * @return An objectClass extension as a String
   */
  @Override
  public String objectClassExtension(IPegaFieldContainer container) {
    return "Pega-Fields";
  }

  @Override
  public IPegaFieldTranslator getParentTranslator() {
    // A null parent means this translator is the root of the translator chain.
    return null;
  }

  @Override
  public MapValuesToPage getMapValuesToProperty() {
    // Returning the property mapping makes the default getPropertiesToClear remove exactly the
    // keys this translator writes.
    return standardToProp;
  }
}
