/*
 * Converts between property definitions and field pages: FieldTypeFactory picks a translator for
 * each page and wraps both in a container, then the translator converts in the needed direction.
 * getDataModelForClass loads record caches, fetches the relevant fields for a class and can stamp
 * each one with its field class and localized label. translateDataModelForClass builds on that
 * result and gathers the translated field pages into one list page. The create and delete calls
 * send a field page back through the factory to save or remove its property. Pages whose type
 * matches nothing are skipped or give null.
 */
package com.lanritec.platform.datamodeling.manage;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.datamodeling.application.internal.AppDataModelHelper;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;

import java.time.Instant;

public class FieldsDataModelManager implements IFieldsDataModelManager {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IAppDataModel appDataModel;
  private final FieldTypeFactory fieldFactory;

  private final AppDataModelHelper helper;

  
  @Inject
  public FieldsDataModelManager(IAppDataModel appDataModel, FieldTypeFactory fieldFactory, AppDataModelHelper helper) {
    this.appDataModel = appDataModel;
    this.fieldFactory = fieldFactory;
    this.helper = helper;
  }

  @Override
  public ClipboardPage getDataModelForClass(final PublicAPI aTools, final String contextClass,
      final boolean includeFieldTypeInfo) {
    Instant start = PegaFieldContainer.logStartTime("Get data model");

    ParameterPage params = new ParameterPage();
    params.putString("RelevantClass", contextClass);
    // Loads the Rule-Obj-Property record data pages with RelevantClass set to contextClass before
    // the relevant fields are fetched.
    helper.loadRelevantRecordDataPages((PegaAPI) aTools, "Rule-Obj-Property", params);
    PegaFieldContainer.calculateExecutionTime(start, "Relevant record caches loaded");

    ClipboardPage returnPage = appDataModel.getRelevantFieldsForClass(((PegaAPI) aTools), contextClass);
    
    if (includeFieldTypeInfo) {
      ClipboardProperty returnPageProps = returnPage.getProperty("pxResults");
      // pxResults is indexed from 1, so the loop runs 1..size inclusive.
      for ( int i = 1; i <= returnPageProps.size(); i++ ) {
        ClipboardPage propertyPage = returnPageProps.getPageValue(i);
        // determineFieldTypeFromProperty never returns null for non-String modes, but the String
        // path can return null, in which case the property is left without field type info.
        IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromProperty(aTools, contextClass, propertyPage);
        if (fieldContainer == null) continue;
        String pegaFieldClass = fieldContainer.actualObjectClass();
        // The field class found by the factory overwrites whatever pyPropertyType the property
        // page held.
        propertyPage.putString("pyPropertyType", pegaFieldClass);
        ClipboardPage stackPage = aTools.createPage(pegaFieldClass, "");
        // Pushes a frame whose page is a fresh instance of the field class, so the pyCaption
        // lookup below runs with that page as context; the frame is popped right after, keeping
        // push and pop paired.
        PRStackFrame stackFrame = ((PegaAPI) aTools).pushStackFrame(null, stackPage, true, false, PRStackFrame.Type.DEFAULT, "LocalizeType");
        propertyPage.putString("pyName", aTools.getLocalizedTextForString("pyCaption", "FieldLabel"));
        ((PegaAPI) aTools).popStackFrame(stackFrame, false);
      }
    }
    
    return returnPage;
  }
  
  @Override
  public ClipboardPage translateDataModelForClass(final PublicAPI aTools, final String contextClass) {
    Instant start = PegaFieldContainer.logStartTime("Translate data model");
    // Passes false so the type stamping above is skipped; only the raw property pages are needed
    // here.
    ClipboardPage classPage = getDataModelForClass(((PegaAPI)aTools), contextClass, false);
    PegaFieldContainer.calculateExecutionTime(start, "Relevant fields for class");

    Instant intermediate = Instant.now();
    
    final ClipboardProperty classProperties = classPage.getProperty("pxResults");
    // Fresh list page that collects one field page per translatable property.
    final ClipboardPage resultsContainer = aTools.createPage("Code-Pega-List", "");
    ClipboardPage fieldPage;
    
    for(int i=1; i<=classProperties.size(); i++) {
      // Get the property page definition fields (pyParameterMode, pyPropertyMode, etc..)
      ClipboardPage propertyPage = classProperties.getPageValue(i);
      // Properties that give null are left out, so the result can hold fewer entries than
      // classProperties.
      fieldPage = translatePropertyToFieldPage(aTools, contextClass, propertyPage);
      if (fieldPage != null) {
        System.out.println("------------------------------");
        resultsContainer.getProperty("pxResults").add(fieldPage);
      }
    }
    
    PegaFieldContainer.calculateExecutionTime(intermediate, "Time to process results");
    PegaFieldContainer.calculateExecutionTime(start, "Translate data model");
    System.out.println("------------------------------");
    return resultsContainer;
  }

  @Override
  public ClipboardPage translatePropertyToFieldPage(final PublicAPI aTools, final String contextClass,
      final ClipboardPage propertyDefinition) {
    // Accepts either a Rule-Obj-Property page or a page whose class descends from Pega-Fields; any
    // other class gives null.
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldType(aTools, contextClass, propertyDefinition);    
    
    // NULL indicates an unsupported property type, must return a NULL (not an unsupported field instance)
    if (fieldContainer == null || fieldContainer.getTranslator() == null) return null;
    
    // Translate the property into a field
    fieldContainer.getTranslator().translateToFieldPage(fieldContainer);
    // The field page returned is the one the translator filled in during the call above.
    return fieldContainer.getFieldPage();
  }
  
  @Override
  public ClipboardPage translateFieldToPropertyPage(final PublicAPI aTools, final ClipboardPage fieldPage) {
    // This never returns null, but the translator is null when the field class matches none of the
    // known types.
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromField(aTools, fieldPage);
    
    // NULL indicates an unsupported property type, must return a NULL (not an unsupported field instance)
    if (fieldContainer == null || fieldContainer.getTranslator() == null) return null;
    
    // Translate the field into an OOTB property
    fieldContainer.getTranslator().translateToProperty(fieldContainer);
    return fieldContainer.getPropertyPage();
  }
  
  @Override
  public void createOrUpdateProperty(PublicAPI aTools, ClipboardPage fieldPage) {
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromField(aTools, fieldPage);
    // Field pages with no matching translator are ignored without an error.
    if (fieldContainer == null || fieldContainer.getTranslator() == null) return;
    
    // Save the new or changed field page as an OOTB property
    fieldContainer.create();
  }
  
  @Override
  public void deleteProperty(PublicAPI aTools, ClipboardPage fieldPage) {
    final IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromField(aTools, fieldPage);
    // Only a null container stops deletion; a container whose translator is null still goes on to
    // removal.
    if(fieldContainer == null) return;
    
    // Handle the removal of the OOTB property
    fieldContainer.handleRemovalOfProperty();
  }
}
