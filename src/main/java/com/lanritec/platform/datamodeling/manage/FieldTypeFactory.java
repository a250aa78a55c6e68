package com.lanritec.platform.datamodeling.manage;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainerHelper;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.listfields.ListFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.listfields.PageGroupFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.AttachmentFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.LocationFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.PageFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.BooleanFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.PicklistFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.TimeFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.numberfields.DecimalFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.numberfields.IntegerFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.textfields.TextFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.textfields.UserReferenceFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.unsupportedfields.UnsupportedFieldTranslator;

public class FieldTypeFactory {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PegaFieldContainerHelper fieldContainerHelper;
  
  private final IPegaFieldTranslator textTranslator;
  private final IPegaFieldTranslator userRefTranslator;
  private final IPegaFieldTranslator booleanTranslator;
  private final IPegaFieldTranslator picklistTranslator;
  private final IPegaFieldTranslator timeTranslator;
  private final IPegaFieldTranslator decimalTranslator;
  private final IPegaFieldTranslator integerTranslator;
  private final IPegaFieldTranslator pageTranslator;
  private final IPegaFieldTranslator attachmentTranslator;
  private final IPegaFieldTranslator locationTranslator;
  private final IPegaFieldTranslator unsupportedTranslator;
  private final IPegaFieldTranslator listTranslator;
  private final IPegaFieldTranslator pageGroupTranslator;
  
  @Inject
  public FieldTypeFactory(
    PegaFieldContainerHelper fieldContainerHelper,
    TextFieldTranslator textTranslator,
    UserReferenceFieldTranslator userRefTranslator,
    BooleanFieldTranslator booleanTranslator,
    PicklistFieldTranslator picklistTranslator,
    TimeFieldTranslator timeTranslator,
    DecimalFieldTranslator decimalTranslator,
    IntegerFieldTranslator integerTranslator,
    PageFieldTranslator pageTranslator,
    AttachmentFieldTranslator attachmentTranslator,
    LocationFieldTranslator locationTranslator,
    UnsupportedFieldTranslator unsupportedTranslator,
    ListFieldTranslator listTranslator,
    PageGroupFieldTranslator pageGroupTranslator
    
  ) {  
    this.fieldContainerHelper = fieldContainerHelper;
    this.textTranslator = textTranslator;
    this.userRefTranslator = userRefTranslator;
    this.booleanTranslator = booleanTranslator;
    this.picklistTranslator = picklistTranslator;
    this.timeTranslator = timeTranslator;
    this.decimalTranslator = decimalTranslator;
    this.integerTranslator = integerTranslator;
    this.pageTranslator = pageTranslator;
    this.attachmentTranslator = attachmentTranslator;
    this.locationTranslator = locationTranslator;
    this.unsupportedTranslator = unsupportedTranslator;
    this.listTranslator = listTranslator;
    this.pageGroupTranslator = pageGroupTranslator;
  }
  
  /**
   * Returns an instance of the field container based on the value passed in
   * 
   * @param aTools
   *            system API methods
   * @param contextClass
   *            used as the applies to/source context
   * @param pageDefinition
   *            the field page to wrap on
   * @param translator
   *            the field type
   * @return the field type field container instance
   */
  IPegaFieldContainer getFieldContainerInstance(
    PublicAPI aTools, final String contextClass, final ClipboardPage pageDefinition,
    final IPegaFieldTranslator translator) {
    // The container gets no previous translator, since a property page has no earlier field type.
    return new PegaFieldContainer(aTools, contextClass, pageDefinition, translator, null, this.fieldContainerHelper);
  }

  /**
   * Returns an instance of the field container based on the value passed in
   * 
   * @param aTools
   *            system API methods
   * @param pageDefinition
   *            the field page to wrap on
   * @param translator
   *            the field type
   * @param prevTranslator
   *            the field type of the previous field (fields only) NOTE: Can be NULL for Property Page
   * @return the field type field container instance
   */
  IPegaFieldContainer getFieldContainerInstance(
    PublicAPI aTools, final ClipboardPage pageDefinition,
    final IPegaFieldTranslator translator, final IPegaFieldTranslator prevTranslator) {
    return new PegaFieldContainer(aTools, pageDefinition, translator, prevTranslator, this.fieldContainerHelper);
  }
  
  /**
   * Determine the instance of the field container based on the page passed in
   * 
   * @param aTools
   *            system API methods
   * @param contextClass
   *            used as the applies to/source context
   * @param pageDefinition
   *            the page to get the type and wrap on NOTE: Can be field or property
   * @return the field type field container instance or NULL if an unknown or
   *         unsupported type is determined
   */
  IPegaFieldContainer determineFieldType(
    final PublicAPI aTools, final String contextClass, final ClipboardPage pageDefinition) {
    // Returns null for any class that is neither a property rule nor under Pega-Fields.
    final String pxObjClass = pageDefinition.getString("pxObjClass");
    
    // Property page is passed in
    if ("Rule-Obj-Property".equals(pxObjClass)) {
      return determineFieldTypeFromProperty(aTools, contextClass, pageDefinition);
    }

    // Field page is passed in
    else if (checkClassType(aTools, pxObjClass, "Pega-Fields")) {
      return determineFieldTypeFromField(aTools, pageDefinition);
    }

    return null;
  }

  /**
   * Determine the instance of the field container based on the field page passed in
   * 
   * @param aTools
   *            system API methods
   * @param fieldDefinition
   *            the field page to get the type and wrap on
   * @return the field type field container instance; its translator is NULL if an
   *         unknown type is determined
   */
  IPegaFieldContainer determineFieldTypeFromField(
    final PublicAPI aTools, final ClipboardPage fieldDefinition) {
    IPegaFieldTranslator translator = null;
    final String objClass = fieldDefinition.getString("pxObjClass");
    
    // Order matters: subclasses come before their parents, because checkClassType also matches on
    // a string prefix. Text is checked after Text-UserReference, and Page after Page-Attachment,
    // Page-Location and PageGroup; otherwise the more general translator would win.
    if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-Picklist")) {
      translator = this.picklistTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-Text-UserReference")) {
      translator = this.userRefTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-Text")) {
      translator = this.textTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-Decimal")) {
      translator = this.decimalTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-Integer")) {
      translator = this.integerTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-TimeOfDay")
      || checkClassType(aTools, objClass, "Pega-Fields-Scalar-Date")
      || checkClassType(aTools, objClass, "Pega-Fields-Scalar-DateTime")) {
      translator = this.timeTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Scalar-Boolean")) {
      translator = this.booleanTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Complex-Page-Attachment")) {
      translator = this.attachmentTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Complex-Page-Location")) {
      translator = this.locationTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Complex-PageGroup")) {
      translator = this.pageGroupTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Complex-Page")) {
      translator = this.pageTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Complex-List")) {
      translator = this.listTranslator;
    }
    else if (checkClassType(aTools, objClass, "Pega-Fields-Unsupported")) {
      // An unmatched class leaves translator null; the container is still returned, and callers
      // treat a null translator as unsupported.
      translator = this.unsupportedTranslator;
    }
    
    // Null indicates a new property
    IPegaFieldTranslator prevTranslator = null;
    
    // If we have a previous field, get its translator to compare it with the current translator
    final String prevType = fieldDefinition.getString("pyPreviousPropertyType");
    // The previous type is a field class name; a blank page of that class is created only to
    // resolve its translator, through a recursive call that ends because the blank page has no
    // previous type of its own.
    if(StringUtils.isNotBlank(prevType)) {
      // Get the previous field type translator
      final ClipboardPage prevFieldPage = aTools.createPage(prevType, "");
      // The call never returns null, so getTranslator is safe here, though its result may be null
      // for an unknown previous type.
      prevTranslator = determineFieldTypeFromField(aTools, prevFieldPage).getTranslator();
    }

    return getFieldContainerInstance(aTools, fieldDefinition, translator, prevTranslator);
  }
  
  /**
   * Determine the instance of the field container based on the property definition passed in
   * 
   * @param aTools
   *            system API methods
   * @param contextClass
   *            used as the applies to/source context
   * @param propertyDefinition
   *            the property definition to get the type and wrap on
   * @return the field type field container instance or NULL if an unknown or
   *         unsupported type is determined
   */
  IPegaFieldContainer determineFieldTypeFromProperty(
    final PublicAPI aTools, final String contextClass, final ClipboardPage propertyDefinition) {
    
    final String propertyMode = propertyDefinition.getString("pyPropertyMode");

    // Page properties are sorted by page class; any page class other than attachment or location
    // falls back to the generic page translator.
    if ("Page".equals(propertyMode)) {
      final String pageClass = propertyDefinition.getString("pyPageClass");

      IPegaFieldTranslator translator;
      if ("Embed-Attach-File".equals(pageClass)) {
        translator = this.attachmentTranslator;
      } else if ("Embed-Location".equals(pageClass)) {
        translator = this.locationTranslator;
      } else {
        translator = this.pageTranslator;
      }

      return getFieldContainerInstance(aTools, contextClass, propertyDefinition, translator);
    }
    
    else if ("PageList".equals(propertyMode)) {
      return getFieldContainerInstance(aTools, contextClass, propertyDefinition, this.listTranslator);
    }
    
    else if ("PageGroup".equals(propertyMode)) {
      return getFieldContainerInstance(aTools, contextClass, propertyDefinition, this.pageGroupTranslator);
    }
    
    else if ("String".equals(propertyMode)) {
      return determineScalarFieldTypeFromProperty(aTools, contextClass, propertyDefinition);
    }
    
    else {
      // All other property modes are unsupported
      return getFieldContainerInstance(aTools, contextClass, propertyDefinition, this.unsupportedTranslator);
    }
  }

  /**
   * Determine the scalar field type container instance based on the property definition
   * 
   * @param aTools
   *            system API methods
   * @param contextClass
   *            used as the applies to/source context
   * @param propertyDefinition
   *            the property definition to get the scalar type and pass the type field container instance for
   * @return the field type field container instance or NULL if an unknown or
   *         unsupported type is determined
   */
  IPegaFieldContainer determineScalarFieldTypeFromProperty(
      final PublicAPI aTools, final String contextClass, final ClipboardPage propertyDefinition) {

    final String stringType = propertyDefinition.getString("pyStringType");
    final String tableOption = propertyDefinition.getString("pyTableOption");
    IPegaFieldTranslator translator = null;
    
    // A table option or a known picklist control makes a picklist, unless the property is LINKED
    boolean hasTableOptionOrValidControl = 
        StringUtils.isNotBlank(tableOption) || 
        PicklistFieldTranslator.controlToClassMap.containsKey(propertyDefinition.getString("pyStreamName"));
    
    // A LINKED property goes to the string-type checks even with a table option; LINKED text with
    // a table option is then made a picklist in determineTextFieldType.
    if (hasTableOptionOrValidControl && !"LINKED".equals(propertyDefinition.getString("pyAdvancedPropType"))) {
      translator = this.picklistTranslator;
    }
    
    // All others
    else {
      // Text property type
      if ("Text".equals(stringType)) {
        return determineTextFieldType(aTools, contextClass, propertyDefinition);
      }
      
      // Time property types
      else if ("TimeOfDay".equals(stringType)
          || "Date".equals(stringType)
          || "DateTime".equals(stringType)
          || "Date Time".equals(stringType)) {
        translator = this.timeTranslator;
      }
      
      // Numeric property types
      else if ("Integer".equals(stringType)) {
        translator = this.integerTranslator;
      }
      else if ("Decimal".equals(stringType)) {
        translator = this.decimalTranslator;
      }
      
      // Boolean property type
      else if ("TrueFalse".equals(stringType) ||
               "True-False".equals(stringType)) {
        translator = this.booleanTranslator;
      }
      
      // Unknown property type
      else if (!"".equals(stringType)) {
        translator = this.unsupportedTranslator;
      }
    }
    
    // Unknown or unsupported property type, must return a NULL (not an unsupported field instance)
    if (translator == null) return null;
  
    return getFieldContainerInstance(aTools, contextClass, propertyDefinition, translator);
  }
  
  /**
   * Determine the text field type container instance based on the property definition
   * @param aTools
   *            system API methods
   * @param contextClass
   *            used as the applies to/source context
   * @param propPage
   *            the property definition to wrap on
   */
  IPegaFieldContainer determineTextFieldType(final PublicAPI aTools, final String contextClass, final ClipboardPage propPage) {
    IPegaFieldTranslator translator = null;
    
    // LINKED properties referencing operators are user references, those with a table option are picklists
    if ( "LINKED".equals(propPage.getString("pyAdvancedPropType"))) {
      if ( "Data-Admin-Operator-ID".equals(propPage.getString("pyGatewayClass")) ) {
        translator = this.userRefTranslator;
      }
      else if( StringUtils.isNotBlank(propPage.getString("pyTableOption")) ) {
        translator = this.picklistTranslator;
      }
    }
    
    if(translator == null) {
      translator = this.textTranslator;
    }
    
    return getFieldContainerInstance(aTools, contextClass, propPage, translator);
  }

  /**
   * True when objClass starts with the compared name, e.g. "Pega-Fields-Scalar-TextArea" matches
   * "Pega-Fields-Scalar-Text", otherwise when the dictionary reports the compared class as an
   * ancestor. An objClass of null throws here.
   */
  boolean checkClassType(final PublicAPI aTools, final String objClass, final String classToCompare) {
  
    // Check the object class prefix
    if (objClass.startsWith(classToCompare)) {
      return true;
    }
    
    // If the first check fails, get the class info for the class being compared to, and see
    // if they're related.
    final ClassInfo ancestor = aTools.getDictionary().getClassInfo(classToCompare);
    // A class unknown to the dictionary yields null, which counts as no match.
    return ancestor != null && ancestor.isAncestorOf(objClass);
  }
}
