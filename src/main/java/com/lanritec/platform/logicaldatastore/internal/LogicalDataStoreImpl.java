/*
 * Holds the four datastore collaborators supplied by injection and hands each back through a
 * getter, with no other logic. Separately, one class-wide MessageFinder of error-message templates
 * is built during class initialization. Every caller shares it through the static messageFinder()
 * accessor, whether or not an instance exists.
 */
package com.lanritec.platform.logicaldatastore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicaldatastore.LogicalDataStore;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;
import com.lanritec.platform.logicaldatastore.metadata.DatastoreMetadataService;
import com.lanritec.platform.message.MessageFinder;

import javax.inject.Inject;

public class LogicalDataStoreImpl implements LogicalDataStore {

  /**
   * Registering the version string is a side effect of class initialization, so it runs before any
   * instance is created.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Both keys are compile-time constants, so createMessageFinder can read them during static
   * initialization. Each message in the finder is filed under one of these two keys.
   */
  public static final String BASECLASS = "@baseclass";
  public static final String DATA_ADMIN_DB_NAME = "Data-Admin-DB-Name";

  /**
   * Built once when the class loads and not tied to any instance; every call to messageFinder()
   * returns this same object.
   */
  private static MessageFinder messageFinder = createMessageFinder();

  private final ConfigurationMap configMap;
  private final ConnectionBroker connectionBroker;
  private final DataBroker broker;
  private final DatastoreMetadataService metadataService;

  /**
   * All four dependencies come from the injector and are stored unchanged. The constructor does no
   * checks, so the getters return exactly what was injected.
   */
  @Inject
  public LogicalDataStoreImpl(
          ConfigurationMap configMap,
          ConnectionBroker connectionBroker,
          DataBroker broker,
          DatastoreMetadataService metadataService) {

    this.configMap = configMap;
    this.connectionBroker = connectionBroker;
    this.broker = broker;
    this.metadataService = metadataService;
  }

  @Override
  public DatastoreMetadataService getMetadataService() {
    return metadataService;
  }

  @Override
  public ConnectionBroker getConnectionBroker() {
    return connectionBroker;
  }

  @Override
  public ConfigurationMap getConfigMap() {
    return configMap;
  }

  /**
   * The archive broker is the same DataBroker passed to the constructor; no separate
   * archive-specific instance exists.
   */
  @Override
  public DataBroker getArchiveBroker() {
    return broker;
  }

  /**
   * Each Message pairs one of the two keys above with a message name and a format template.
   * Callers fill the %s placeholders in order: for example, PegaClass-ParseBadEnumVal takes the
   * actual value first and the expected values second.
   */
  private static MessageFinder createMessageFinder() {
    // Messages are added to the builder one after another and build() produces the finder. A new
    // message needs another add(...) call placed before build().
    return new MessageFinder.Builder()
            .add(
                    new com.lanritec.platform.message.Message(
                            BASECLASS,
                            "PegaClass-ParseBadEnumVal",
                            "Encountered bad value when parsing a Clipboard Page; actual value: \"%s\"; expected values: %s"))
            .add(
                    new com.lanritec.platform.message.Message(
                            BASECLASS,
                            "PegaClass-ParseClassMismatch",
                            "Class mismatch, pxObjClass: %s, required: %s"))
            .add(
                    new com.lanritec.platform.message.Message(
                            BASECLASS, "PegaClass-IntrospectionError", "Problem introspecting Java class"))
            .add(new com.lanritec.platform.message.Message(BASECLASS, "Transaction-QueryFailure", "Problem running a query"))
            .add(
                    new com.lanritec.platform.message.Message(
                            DATA_ADMIN_DB_NAME,
                            "PegaConfig-BadSettingType",
                            "The value of setting \"%s\" has a type which is not expected; value: \"%s\"; expected type: \"%s\""))
            .add(
                    new com.lanritec.platform.message.Message(
                            DATA_ADMIN_DB_NAME,
                            "DataStore-AccessConfiguration-NotFound",
                            "The AccessConfiguration was not found for the DB Name \"%s\" as it is not registered in the configuration map"))
            .add(
                    new com.lanritec.platform.message.Message(
                            DATA_ADMIN_DB_NAME,
                            "DataStore-DBName-NotFound",
                            "The DB Name \"%s\" was not able to be resolved as it is not registered to the configuration map"))
            .add(
                    new com.lanritec.platform.message.Message(
                            DATA_ADMIN_DB_NAME,
                            "DataStore-DataStoreConfiguration-Inherited-NotFound",
                            "The DataStoreConfiguration was not found for the DB Name \"%s\" as it is inherited, and its target DB Name \"%s\" is not registered in the configuration map"))
            .add(
                    new com.lanritec.platform.message.Message(
                            DATA_ADMIN_DB_NAME,
                            "DataStore-AccessConfiguration-Inherited-NotFound",
                            "The AccessConfiguration was not found for the DB Name \"%s\" as it is inherited, and its target DB Name \"%s\" is not registered in the configuration map"))
            .add(
                    new com.lanritec.platform.message.Message(
                            DATA_ADMIN_DB_NAME,
                            "DataStore-DataStoreConfiguration-NotFound",
                            "The DataStoreConfiguration was not found for the DB Name \"%s\" as it is not registered in the configuration map"))
            .add(
                    new com.lanritec.platform.message.Message(
                            BASECLASS,
                            "DatabaseException-TableNotFound",
                            "Unable to determine table name for class \"%s\""))
            .add(
                    new com.lanritec.platform.message.Message(
                            BASECLASS, "Log-PurgeResults-Save-Failure", "Unable to save an instance of class \"%s\""))
            .build();
  }

  /**
   * Static, so code that has no LogicalDataStoreImpl instance can still look up these messages.
   */
  public static MessageFinder messageFinder() {
    return messageFinder;
  }
}
