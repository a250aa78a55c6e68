package com.lanritec.platform.datamodeling.manage.fields;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The IPegaFieldContainer interface defines the behaviors necessary to perform data management tasks on
 * both fields and properties.
 */
public interface IPegaFieldContainer {

  /**
   * When fields are represented as regular data pages, the field values reside on a clipboard page.
   * The implementation of this clipboard page depends on the Concrete Class of PegaFieldContainer in use.
   *
   * @return The ClipboardPage in which all field data is stored.
   */
  ClipboardPage getFieldPage();

  /**
   * @return The ClipboardPage in which all property (Rule-Obj-Property) data is saved.
   */
  ClipboardPage getPropertyPage();

  /**
   * Replaces the current property page with another page.
   *
   * @param propertyPage A new property page.
   */
  void replacePropertyPage(ClipboardPage propertyPage);

  /**
   * Gets the translator which understands how to move data between fieldPage and propertyPage.
   *
   * @return IPegaFieldTranslator
   */
  IPegaFieldTranslator getTranslator();

  /**
   * Gets the translator previously used for this field, whose mapped properties are cleared
   * before translating to a property.
   *
   * @return IPegaFieldTranslator
   */
  IPegaFieldTranslator getPrevTranslator();

  /**
   * Gets a String representing the name of the class in which this field's data will be stored.
   * @return A String representation of the current class.
   */
  String getContextClass();

  /**
   * Returns the standard object class reported by the translator, or "Pega-Fields" when there is no translator.
   *
   * @return The standard object class name.
   */
  default String standardObjectClass() {
    // A null translator is allowed here and yields "Pega-Fields", so callers need not check for
    // one.
    IPegaFieldTranslator translator = getTranslator();
    if (translator == null) {
      return "Pega-Fields";
    }
    return translator.standardObjectClass(this);
  }

  /**
   * Returns the field page's pxObjClass; without a field page, falls back to the translator's
   * object class extension, or "Pega-Fields" when there is no translator.
   *
   * @return The actual object class name.
   */
  default String actualObjectClass() {
    // With a field page present its pxObjClass wins outright, even when blank; the translator and
    // the "Pega-Fields" fallback are reached only when the page is null.
    ClipboardPage fieldPage = getFieldPage();
    if (fieldPage != null) {
      return fieldPage.getString("pxObjClass");
    }
    IPegaFieldTranslator translator = getTranslator();
    if (translator == null) {
      return "Pega-Fields";
    }
    return translator.objectClassExtension(this);
  }

  /**
   * Gets the PublicAPI instance.
   *
   * @return PublicAPI
   */
  PublicAPI getTools();

  /**
   * Reports whether the field has been flagged as custom; flagFieldAsCustom sets this state.
   */
  boolean isCustomConfig();

  void flagFieldAsCustom();

  /**
   * Reports whether the field has been flagged for an override class; flagFieldAsOverrideClass
   * sets this state.
   */
  boolean isFieldForOverrideClass();

  void flagFieldAsOverrideClass();

  /**
   * Does necessary data manipulations to properly update data objects based on stored data in a field page.
   */
  void create();

  /**
   * Handles the removal of a Property rule by deleting (or withdrawing) said rule. Each implementing class
   * might wish to take different actions once this step is completed.
   */
  void handleRemovalOfProperty();
}
