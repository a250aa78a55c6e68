package com.lanritec.belvarex.priv.deploy.service;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for parameters relates to the engine ImportOperation processing
 */
public class RESTImportServiceParameters {

  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp."; //$NON-NLS-1$
  public final static String VERSION = ModuleVersion.register("$Id: RESTImportServiceParameters.java 0 2019-10-10 14:59:43Z - $"); //$NON-NLS-1$

  // constants used to indicate the boolean value of a parameter
  final static String FALSE = "false";
  final static String TRUE = "true";

  /**
   * Enum for parameters names and defaults. enum keys are unique.
   */
  public enum ImportParams {
    /**
     * Each constant maps a map key to its default string; the three-argument form gives a
     * different ParameterPage name, otherwise the page name equals the key.
     */
    MODE("mode", "import"), NO_FAIL_ON_ERROR("nofailonerror", "false"), EXISTING_INSTANCES("existingInstances", "skip"), COMMIT_RATE("commitRate", "100"), COMPILE_LIBRARIES(
        "compileLibraries", TRUE), ALLOW_IMPORT_WITH_MISSING_DEPENDENCIES("allowImportWithMissingDependencies", "false"), BYPASS_QUEUE_COLUMN_POPULATION(
        "bypassColumnPopulation", "false"), BYPASS_SCHEMA_CHANGES_TO_DESCENDANT_TABLES("bypassSchemaChangesToDescendantTables", "false"), CODESET_NAME("codesetName",
        "Customer"), CODESET_VERSION("codesetVersion", "06-01-01"), ALLOWINHERITEDCONNECTIONS("allowInheritedConnections", "false"), ASYNC("async", "false"), SKIP_BACKUP("skipBackup", "false"), REPOSITORY_NAME(
        "repositoryName", "", "RepositoryName"), ARTIFACT_TYPE("artifactType", "", "ArtifactType"), ARCHIVE_PATH("archivePath", "", "ArtifactPaths"), IMPORT_FROM_REPOSITORY(
        "importFromRepository", "false"), BYPASS_SCHEMA("bypassSchema", "false"), INSECURE_OPERATORS("insecureOperators", "false"), DEBUG_PARAMS(
        "debugParams", "false");

    // ParamName is the key
    public final String key;
    public final String defaultValue;
    public final String parameterPageName;

    ImportParams(String key, String defaultValue) {
      this(key, defaultValue, key);
    }

    ImportParams(String key, String defaultValue, String parameterPageName) {
      this.key = key;
      this.defaultValue = defaultValue;
      this.parameterPageName = parameterPageName;
    }
  }

  Map<String, String> values;

  // Construct via filling a map with all the defaults
  RESTImportServiceParameters() {
    // Every enum key is present after construction, so later lookups by enum key never return null
    // unless a JSON value itself was null.
    values = new HashMap<>();

    // Init the map with defaults
    for (ImportParams param : ImportParams.values()) {
      values.put(param.key, param.defaultValue);
    }
  }

  /**
   * Import any parameters in the parameter pages
   * 
   * @param paramPage populated ParameterPage
   */
  public static void updateParameters(ParameterPage paramPage) {
    // use map to pick up keys which are not in parameter page
    fromParameterPage(paramPage).addToParameterPage(paramPage);
  }

  /**
   * Replaces the ParameterPage parameters with more JSON keys/values
   * 
   * @param paramPage populated ParameterPage
   */
  public static void updateParametersFromJSON(ParameterPage paramPage, String json) {
    // use map to pick up keys which are not in parameter page
    fromJSON(json).addToParameterPage(paramPage);
  }

  /**
   * Create a parameters object from the values in input variables.
   * 
   * @param paramPage populated ParameterPage
   * 
   */
  public static RESTImportServiceParameters fromParameterPage(ParameterPage paramPage) {
    RESTImportServiceParameters newParams = new RESTImportServiceParameters();
    for (ImportParams param : ImportParams.values()) {
      // Null or empty page values keep the default, so a caller cannot blank out a parameter
      // through the page.
      String value = paramPage.getString(param.key);
      if (!Strings.isNullOrEmpty(value)) {
        newParams.values.put(param.key, value);
      }
    }
    return newParams;
  }

  /**
   * Create a parameters object from a JSON string. Key/Values not found in ImportParam defaults are added as new keys. (if not handled they will be ignored during
   * subsequent processing.
   * 
   * @param json parameter JSON
   * 
   */
  public static RESTImportServiceParameters fromJSON(String json) {
    // The TypeToken keeps the generic Map<String, String> type that erasure would lose, so Gson
    // builds a map of strings.
    Type typeOfHashMap = new TypeToken<Map<String, String>>() {
    }.getType();
    // A null or empty json string makes Gson return null, in which case the defaults are kept.
    Map<String, String> newMap = new Gson().fromJson(json, typeOfHashMap);
    RESTImportServiceParameters newParams = new RESTImportServiceParameters();
    // Keys from JSON overwrite defaults, and keys outside ImportParams are kept in the map but
    // never written to a page.
    if (newMap != null) {
      for (String key : newMap.keySet()) {
        newParams.values.put(key, newMap.get(key));
      }
    }
    return newParams;
  }

  /**
   * Create a JSON string from the Paramters object
   * 
   * @return JSON string of the parameter values
   */
  String toJSON() {
    Gson g = new Gson();
    return g.toJson(values);
  }

  /**
   * Export the values for parameter named keys to their ParameterPage counterparts
   * 
   * @param params
   */
  void addToParameterPage(ParameterPage params) {
    for (ImportParams param : ImportParams.values()) {
      // Only enum parameters are exported, under parameterPageName, so REPOSITORY_NAME goes out as
      // "RepositoryName" while being read in under "repositoryName".
      params.putString(param.parameterPageName, values.get(param.key));
    }
  }
}
