/*
 * Wires data modeling: the app data model manager, the fields manager, the app data model helpers,
 * and two sets of pluggable handlers (field translators and value mappers) that consumers receive
 * as injected Sets. Each handler class is added to its Guice set and is also bound as a singleton,
 * so the instance in the set is the same one handed out when that class is injected directly. Each
 * set iterates in the order its classes are listed, because Multibinder keeps binding order.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.platform.datamodeling.IAppDataModelManager;
import com.lanritec.platform.datamodeling.application.internal.AppDataModel;
import com.lanritec.platform.datamodeling.application.internal.AppDataModelAssociations;
import com.lanritec.platform.datamodeling.application.internal.AppDataModelAssociationsHelper;
import com.lanritec.platform.datamodeling.application.internal.AppDataModelHelper;
import com.lanritec.platform.datamodeling.internal.AppDataModelManager;
import com.lanritec.platform.datamodeling.internal.DataModelingConfiguration;
import com.lanritec.platform.datamodeling.manage.FieldsDataModelManager;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.ComplexFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.listfields.ListFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.listfields.PageGroupFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.AttachmentFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.LocationFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.PageFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.BooleanFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.PicklistFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.ScalarFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.TimeFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.numberfields.DecimalFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.numberfields.IntegerFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.textfields.TextFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.textfields.UserReferenceFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.unsupportedfields.UnsupportedFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapStandardValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapStandardValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.MapComplexValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.MapComplexValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.list.MapListValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.list.MapListValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.page.MapAttachmentValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.page.MapAttachmentValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapPicklistValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapPicklistValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapScalarValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapScalarValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapTextValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapTextValuesToProperty;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapUserReferenceValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapUserReferenceValuesToProperty;
import com.lanritec.platform.environment.configuration.Configuration;

import java.util.Collection;

public class DataModelingModule extends AbstractModule {
  
  Configuration systemSettings;
  
  public DataModelingModule(Configuration config) {
    systemSettings = config;
  }
  
  /**
   * Adds every class in sources as a member of Set<IPegaFieldTranslator>. Listing a class twice
   * would bind it as a singleton twice, which Guice rejects as a duplicate binding when the
   * injector is created.
   */
  private void bindTranslators(Collection<Class<? extends IPegaFieldTranslator>> sources) {
    Multibinder<IPegaFieldTranslator> multibinder = Multibinder.newSetBinder(binder(), IPegaFieldTranslator.class);
    for (Class<? extends IPegaFieldTranslator> impl : sources) {
      multibinder.addBinding().to(impl);
      // Linking the set entry to impl and scoping impl on this line means that set members and
      // direct injections of impl share one instance.
      bind(impl).in(Singleton.class);
    }
  }
  
  /**
   * Same pattern as bindTranslators, applied to Set<MapValuesToPage>, so the same duplicate-class
   * rule holds here.
   */
  private void bindMapValues(Collection<Class<? extends MapValuesToPage>> sources) {
    Multibinder<MapValuesToPage> multibinder = Multibinder.newSetBinder(binder(), MapValuesToPage.class);
    for (Class<? extends MapValuesToPage> impl : sources) {
      multibinder.addBinding().to(impl);
      bind(impl).in(Singleton.class);
    }
  }
  
  @Override
  protected void configure()
  {
    bind(DataModelingConfiguration.class).in(Singleton.class);

    // Explicit binding with no scope set here; IAppDataModelManager is then linked to it, so both
    // keys resolve through this one binding.
    bind(AppDataModelManager.class);
    bind(IAppDataModelManager.class).to(AppDataModelManager.class);
    bind(IFieldsDataModelManager.class).to(FieldsDataModelManager.class);
    
    // The base translator comes first, followed by the scalar translators, then the complex,
    // unsupported and list translators; this list order is the iteration order of the injected
    // set.
    bindTranslators(
        ImmutableList.<Class<? extends IPegaFieldTranslator>>of(
            PegaFieldTranslator.class, // base translator  
            // translators for scalar fields
            ScalarFieldTranslator.class, TextFieldTranslator.class, UserReferenceFieldTranslator.class, 
            DecimalFieldTranslator.class, IntegerFieldTranslator.class, BooleanFieldTranslator.class, 
            PicklistFieldTranslator.class, TimeFieldTranslator.class, 
            // translators for complex fields
            ComplexFieldTranslator.class, AttachmentFieldTranslator.class, LocationFieldTranslator.class, 
            PageFieldTranslator.class, UnsupportedFieldTranslator.class,
            ListFieldTranslator.class, PageGroupFieldTranslator.class));

    // Each value category has a pair of mappers, one for fields and one for properties, for
    // sixteen classes in all.
    bindMapValues(
        ImmutableList.<Class<? extends MapValuesToPage>>of(
            MapStandardValuesToField.class, MapStandardValuesToProperty.class, 
            MapScalarValuesToField.class, MapScalarValuesToProperty.class, 
            MapPicklistValuesToField.class, MapPicklistValuesToProperty.class, 
            MapTextValuesToField.class, MapTextValuesToProperty.class,
            MapUserReferenceValuesToField.class, MapUserReferenceValuesToProperty.class,
            MapComplexValuesToField.class, MapComplexValuesToProperty.class, 
            MapAttachmentValuesToField.class, MapAttachmentValuesToProperty.class, 
            MapListValuesToField.class, MapListValuesToProperty.class));
    
    
    // No scope is set here for IAppDataModel or AppDataModelAssociations, unlike the two helper
    // classes, which are bound as singletons.
    bind(IAppDataModel.class).to(AppDataModel.class);
    bind(AppDataModelHelper.class).in(Singleton.class);
    bind(AppDataModelAssociations.class);
    bind(AppDataModelAssociationsHelper.class).in(Singleton.class);
  }
}
