/*
 * Serves clients' data requests and function preferences, using the policies from
 * ClientBasedAccessPolicyCache to learn which classes hold client data and under which identifier
 * names and labels. A JSON request is turned into a page of pyIdentifiers and pyData name/value
 * rows by parseClientDataFromJsonToClipboard and checked by validateClientRequest against the
 * names the policies know. serve then finds the matching instances through query and reads,
 * rectifies or erases their data, or hands them to a custom activity. Preferences are stored
 * instances looked up by client and access group through queryPreferences and openPreference.
 */
package com.lanritec.belvarex.session.internal.security.cbac;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ClientDataProvider;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Client based access control: the requests of clients (people whose data the application holds)
 * to access, rectify or erase their data, and their preferences on the functions that may use it.
 * The client data of a class is described by its policy (Rule-Access-Clientdata): the client
 * identifiers (pyIdentityInfo: pyIdentifier, the external name, and pyPropertyName) and the data
 * elements (pyDataInfo: pyPropertyName and pyExternalLabel, the name clients see), or custom
 * activities that serve the requests (pyCustomActivities ACCESS, RECTIFY, ERASE).
 * Requests are JSON: {"requestType":..., "identifiers":{name:value}, "data":{label:value}}.
 * Requests waiting to be served are Data-Client-Request instances (pyRequestType, pyRequestData,
 * pyRequestStatus Pending/Processed/Failed, pyResponseData); function preferences are
 * Data-Client-FunctionPreference instances (pyClientIdentifier, pyAccessGroup, pyFunctionName,
 * pyRestrictedActions, pyRuleSets).
 */
public class ClientDataProviderImpl implements ClientDataProvider
{
  static public final String VERSION = ModuleVersion.register("$Id: ClientDataProviderImpl.java $");
  private static final LogHelper oLog = new LogHelper(ClientDataProviderImpl.class);

  static final String REQUEST_CLASS = "Data-Client-Request";
  static final String PREFERENCE_CLASS = "Data-Client-FunctionPreference";
  static final String PENDING = "Pending";

  private static final ClientDataProviderImpl gInstance = new ClientDataProviderImpl();

  public static ClientDataProvider getInstance()
  {
    return gInstance;
  }

  /**
   * Every policy read goes through the shared cache, so results are per tenant of the current
   * requestor.
   */
  private static ClientBasedAccessPolicyCache policies()
  {
    return ClientBasedAccessPolicyCache.getInstance();
  }

  /** @return {"identifiers":[{"class","identifier","property"}]} of the policies of the class (all classes when blank) */
  @Override
  public String getClientIdentifiersInJsonFormat(PublicAPI tools, String requestParam)
  {
    JsonArray identifiers = new JsonArray();
    try
    {
      // A blank parameter lists the identifiers of every class; otherwise the class's own and
      // inherited policies are used, and an identifier from an ancestor policy is reported with
      // that ancestor's class name.
      List<ClipboardPage> list = StringUtils.isBlank(requestParam) ? policies().getAllPolicies(tools) : policies().getPolicies(tools, requestParam);
      for (ClipboardPage policy : list)
      {
        for (ClipboardPage identity : pages(policy, "pyIdentityInfo"))
        {
          JsonObject entry = new JsonObject();
          entry.addProperty("class", policy.getString("pyClassName"));
          entry.addProperty("identifier", identity.getString("pyIdentifier"));
          entry.addProperty("property", identity.getString("pyPropertyName"));
          identifiers.add(entry);
        }
      }
    }
    catch (DatabaseException e)
    {
      // A read failure is only logged, and the caller receives {"identifiers":[]} rather than an
      // error.
      oLog.error("Unable to read the client data policies", e);
    }
    JsonObject result = new JsonObject();
    result.add("identifiers", identifiers);
    return result.toString();
  }

  @Override
  public ClipboardPage parseClientDataFromJsonToClipboard(PublicAPI tools, String clientDataInformation, RequestType requestType)
  {
    ClipboardPage page = tools.createPage("Code-Pega-List", "");
    // The type is set before parsing, so even a refused request's page carries pyRequestType;
    // callers must check messages rather than fields.
    page.putString("pyRequestType", requestType.name());
    JsonObject json;
    try
    {
      // Null input is parsed as empty text. That, malformed JSON and a top level that is not an
      // object all leave json null, and the page gets INVALIDINPUT.
      JsonElement parsed = new JsonParser().parse(clientDataInformation == null ? "" : clientDataInformation);
      json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }
    catch (JsonParseException e)
    {
      json = null;
    }
    // identifiers must be an object; data is optional, and data that is not an object is skipped
    // without a message.
    if (json == null || !json.has("identifiers") || !json.get("identifiers").isJsonObject())
    {
      page.addMessage(INVALIDINPUT);
      return page;
    }
    putPairs(page.getProperty("pyIdentifiers"), json.getAsJsonObject("identifiers"), "pyIdentifier", tools);
    if (json.has("data") && json.get("data").isJsonObject())
    {
      putPairs(page.getProperty("pyData"), json.getAsJsonObject("data"), "pyExternalLabel", tools);
    }
    return page;
  }

  private static void putPairs(ClipboardProperty aList, JsonObject aPairs, String aNameProperty, PublicAPI tools)
  {
    // Each JSON member becomes one row, e.g. {"id":"42"} with pyIdentifier gives a row
    // pyIdentifier=id, pyValue=42; a JSON null value becomes an empty value.
    for (Entry<String, JsonElement> pair : aPairs.entrySet())
    {
      ClipboardPage row = tools.createPage("Embed-ClientData", "");
      row.putString(aNameProperty, pair.getKey());
      row.putString("pyValue", pair.getValue().isJsonNull() ? "" : pair.getValue().getAsString());
      aList.add(row);
    }
  }

  @Override
  public String parseClientDataFromClipboardToJson(PublicAPI tools, ClipboardPage clientDataInformation, RequestType requestType)
  {
    JsonObject json = new JsonObject();
    json.addProperty("requestType", requestType.name());
    // pairs reverses putPairs, so a page parsed from JSON gives back its identifiers and data
    // together with requestType; an empty pyData list still yields "data":{}.
    json.add("identifiers", pairs(clientDataInformation, "pyIdentifiers", "pyIdentifier"));
    json.add("data", pairs(clientDataInformation, "pyData", "pyExternalLabel"));
    return json.toString();
  }

  private static JsonObject pairs(ClipboardPage aPage, String aList, String aNameProperty)
  {
    JsonObject pairs = new JsonObject();
    for (ClipboardPage row : pages(aPage, aList))
    {
      // Rows that share a name collapse, since addProperty keeps the last value.
      pairs.addProperty(row.getString(aNameProperty), row.getString("pyValue"));
    }
    return pairs;
  }

  /** The JSON in pyFunctionPreferences ({function: [restricted actions]}) as a page list of preferences. */
  @Override
  public ClipboardPage parseFunctionPreferencesFromJsonToClipboardPage(PublicAPI tools, ClipboardPage clientDataInformation)
  {
    ClipboardPage result = tools.createPage("Code-Pega-List", "");
    ClipboardProperty list = result.getProperty("pxResults");
    JsonObject json;
    try
    {
      JsonElement parsed = new JsonParser().parse(clientDataInformation.getString("pyFunctionPreferences"));
      json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }
    catch (JsonParseException e)
    {
      json = null;
    }
    // Malformed JSON or a top level that is not an object leaves pxResults empty and puts
    // INVALIDINPUT on the result.
    if (json == null)
    {
      result.addMessage(INVALIDINPUT);
      return result;
    }
    // Each member becomes one preference row carrying the input page's client and access group,
    // e.g. {"Marketing":["ALL"]} gives pyFunctionName Marketing with pyRestrictedActions ALL; a
    // value that is not an array leaves the actions empty.
    for (Entry<String, JsonElement> function : json.entrySet())
    {
      ClipboardPage row = tools.createPage(PREFERENCE_CLASS, "");
      row.putString("pyClientIdentifier", clientDataInformation.getString("pyClientIdentifier"));
      row.putString("pyAccessGroup", clientDataInformation.getString("pyAccessGroup"));
      row.putString("pyFunctionName", function.getKey());
      ClipboardProperty actions = row.getProperty("pyRestrictedActions");
      if (function.getValue().isJsonArray())
      {
        for (JsonElement action : function.getValue().getAsJsonArray())
        {
          // Array entries are read as strings, so [1,"ERASE"] stores "1" and "ERASE".
          actions.add(action.getAsString());
        }
      }
      list.add(row);
    }
    return result;
  }

  @Override
  public void updateClientFunctionPreferences(final PublicAPI tools, final String clientIdentifier, final String accessGroupName, final String functionName, final ClipboardPage datakeyToBeSaved) throws Exception
  {
    // An existing preference for the client, access group and function is updated in place;
    // otherwise a new instance is created with those three keys.
    ClipboardPage preference = openPreference(tools, clientIdentifier, accessGroupName, functionName);
    if (preference == null)
    {
      preference = tools.createPage(PREFERENCE_CLASS, "");
      preference.putString("pyClientIdentifier", clientIdentifier);
      preference.putString("pyAccessGroup", accessGroupName);
      preference.putString("pyFunctionName", functionName);
    }
    ClipboardProperty actions = preference.getProperty("pyRestrictedActions");
    // Both lists are replaced, not merged: a datakey page without pyRestrictedActions or
    // pyRuleSets leaves the saved preference with an empty list.
    actions.clearValue();
    ClipboardProperty given = datakeyToBeSaved.getIfPresent("pyRestrictedActions");
    if (given != null)
    {
      // Clipboard lists are indexed from 1 to size inclusive.
      for (int i = 1; i <= given.size(); i++)
      {
        actions.add(given.getStringValue(i));
      }
    }
    ClipboardProperty ruleSets = datakeyToBeSaved.getIfPresent("pyRuleSets");
    preference.getProperty("pyRuleSets").clearValue();
    if (ruleSets != null)
    {
      for (int i = 1; i <= ruleSets.size(); i++)
      {
        preference.getProperty("pyRuleSets").add(ruleSets.getStringValue(i));
      }
    }
    tools.getDatabase().save(preference, false, false);
  }

  /** @return the preferences of the client in the access group, as pxResults */
  @Override
  public ClipboardPage getClientPreferences(PublicAPI tools, String clientIdentifier, String accessGroupContext)
  {
    ClipboardPage result = tools.createPage("Code-Pega-List", "");
    ClipboardProperty list = result.getProperty("pxResults");
    try
    {
      // Every matching instance is added as opened; a read failure leaves pxResults empty and puts
      // the exception message on the result page.
      for (ClipboardPage preference : queryPreferences(tools, clientIdentifier, accessGroupContext))
      {
        list.add(preference);
      }
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to read the preferences of a client", e);
      result.addMessage(e.getMessage());
    }
    return result;
  }

  /**
   * A function is restricted for the client when the client's preference for it in the current
   * access group lists the action (or ALL), for every ruleset or the one given.
   */
  @Override
  public boolean isFunctionRestricted(PublicAPI tools, String clientIdentifier, String functionality, String actionType, String ruleSetName)
  {
    // The access group is always the requestor's current one; no parameter chooses it.
    String accessGroup = ((IAuthorization) tools.getAuthorizationHandle()).getCurrentAccessGroup();
    ClipboardPage preference;
    try
    {
      preference = openPreference(tools, clientIdentifier, accessGroup, functionality);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to read the preference of a client for " + functionality, e);
      // A failed read counts as restricted, so a database error blocks the function rather than
      // letting it run.
      return true;
    }
    if (preference == null)
    {
      // When no preference is stored, the client has restricted nothing.
      return false;
    }
    ClipboardProperty ruleSets = preference.getIfPresent("pyRuleSets");
    // The ruleset filter applies only when the caller names a ruleset and the preference lists
    // some: with rulesets [A,B] and ruleSetName C the result is false, while an empty list or a
    // blank name skips the check.
    if (StringUtils.isNotBlank(ruleSetName) && ruleSets != null && ruleSets.size() > 0 && !contains(ruleSets, ruleSetName))
    {
      return false;
    }
    ClipboardProperty actions = preference.getIfPresent("pyRestrictedActions");
    // ALL matches any action type, and the comparison ignores case.
    return actions != null && (contains(actions, actionType) || contains(actions, "ALL"));
  }

  private static boolean contains(ClipboardProperty aList, String aValue)
  {
    // Entries are compared ignoring case from 1 to size; a null value never matches, since
    // equalsIgnoreCase(null) is false.
    for (int i = 1; i <= aList.size(); i++)
    {
      if (aList.getStringValue(i).equalsIgnoreCase(aValue))
      {
        return true;
      }
    }
    return false;
  }

  /** Serves every pending client request, recording the response or the failure on it. */
  @Override
  public void processAllClientRequests(PublicAPI tools)
  {
    List<ClipboardPage> pending;
    try
    {
      // Only Pending requests are picked up. Each gets a final status and is saved, so a later run
      // skips it; a request whose handling throws is never saved and stays Pending.
      pending = query(tools, REQUEST_CLASS, "pyRequestStatus", PENDING, null, null);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to read the pending client requests", e);
      return;
    }
    for (ClipboardPage request : pending)
    {
      try
      {
        // The stored type is upper-cased before valueOf, so "access" resolves to ACCESS; an
        // unknown type throws, and the catch below logs it.
        RequestType type = RequestType.valueOf(request.getString("pyRequestType").toUpperCase());
        ClipboardPage data = parseClientDataFromJsonToClipboard(tools, request.getString("pyRequestData"), type);
        // Parse messages and validation failures both mark the request Failed, with INVALIDINPUT
        // as its response.
        if (data.hasMessages() || !validateClientRequest(tools, data))
        {
          request.putString("pyRequestStatus", "Failed");
          request.putString("pyResponseData", INVALIDINPUT);
        }
        else
        {
          request.putString("pyResponseData", serve(tools, data, type).toString());
          request.putString("pyRequestStatus", "Processed");
        }
        tools.getDatabase().save(request, false, false);
      }
      catch (Exception e)
      {
        // A failing request is logged by its key and does not stop the rest of the loop.
        oLog.error("Unable to serve client request " + request.getString("pzInsKey"), e);
      }
    }
  }

  /** Serves an access request at once: {"results":[{"class", "data":{label:value}}]}. */
  @Override
  public String processSyncAccessRequestAsBatch(PublicAPI tools, final String clientJSONData)
  {
    // The request is always served as ACCESS, whatever requestType the JSON names, and is answered
    // at once instead of being stored.
    ClipboardPage data = parseClientDataFromJsonToClipboard(tools, clientJSONData, RequestType.ACCESS);
    if (data.hasMessages() || !validateClientRequest(tools, data))
    {
      JsonObject error = new JsonObject();
      error.addProperty("error", INVALIDINPUT);
      return error.toString();
    }
    try
    {
      return serve(tools, data, RequestType.ACCESS).toString();
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to serve a client access request", e);
      JsonObject error = new JsonObject();
      // Failures come back inside the JSON as {"error":...} rather than as exceptions.
      error.addProperty("error", e.getMessage());
      return error.toString();
    }
  }

  /**
   * Finds the instances of each policy class whose identifier properties hold the values of the
   * request, and reads (ACCESS), corrects (RECTIFY, the labelled values of the request) or clears
   * (ERASE) their data elements, or runs the policy's custom activity for the request type.
   */
  private JsonObject serve(PublicAPI tools, ClipboardPage aRequest, RequestType aType) throws DatabaseException
  {
    // Both maps are keyed by the names the client used, and a repeated name keeps its last value.
    Map<String, String> identifiers = new HashMap<String, String>();
    for (ClipboardPage row : pages(aRequest, "pyIdentifiers"))
    {
      identifiers.put(row.getString("pyIdentifier"), row.getString("pyValue"));
    }
    Map<String, String> corrections = new HashMap<String, String>();
    for (ClipboardPage row : pages(aRequest, "pyData"))
    {
      corrections.put(row.getString("pyExternalLabel"), row.getString("pyValue"));
    }
    JsonArray results = new JsonArray();
    // Every policy of the tenant is visited, so a client known to several classes gets a result
    // for each matching instance of each class.
    for (ClipboardPage policy : policies().getAllPolicies(tools))
    {
      String className = policy.getString("pyClassName");
      ClipboardProperty custom = policy.getIfPresent("pyCustomActivities");
      // The custom activity is the embedded page named after the request type; when that page is
      // absent or its pyRuleName is blank, the built-in handling below runs.
      ClipboardPage activity = custom == null ? null : custom.getPageValue(aType.name());
      for (ClipboardPage identity : pages(policy, "pyIdentityInfo"))
      {
        String value = identifiers.get(identity.getString("pyIdentifier"));
        // Identifiers that the request does not name are skipped, so a policy with none of them
        // contributes nothing.
        if (value == null)
        {
          continue;
        }
        // removeDot turns the policy property name into a column name. An instance matched through
        // two identifiers of the same policy appears once per match.
        for (ClipboardPage instance : query(tools, className, removeDot(identity.getString("pyPropertyName")), value, null, null))
        {
          JsonObject found = new JsonObject();
          found.addProperty("class", className);
          if (activity != null && StringUtils.isNotBlank(activity.getString("pyRuleName")))
          {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Obj-Activity");
            keys.putString("pyClassName", className);
            keys.putString("pyActivityName", activity.getString("pyRuleName"));
            ParameterPage params = new ParameterPage();
            params.putString("RequestType", aType.name());
            // The activity receives the instance as its page and RequestType as a parameter; only
            // its name is reported, as handledBy.
            tools.doActivity(keys, instance, params);
            found.addProperty("handledBy", activity.getString("pyRuleName"));
          }
          else
          {
            JsonObject values = new JsonObject();
            boolean changed = false;
            for (ClipboardPage element : pages(policy, "pyDataInfo"))
            {
              String property = element.getString("pyPropertyName");
              String label = element.getString("pyExternalLabel");
              // ERASE clears every data element, RECTIFY sets only the elements whose label the
              // request supplies, and ACCESS changes nothing. For example, data {"Nickname":"Al"}
              // changes only the element labelled Nickname. The values reported are those after
              // any change.
              if (aType == RequestType.ERASE)
              {
                instance.getProperty(property).clearValue();
                changed = true;
              }
              else if (aType == RequestType.RECTIFY && corrections.containsKey(label))
              {
                instance.getProperty(property).setValue(corrections.get(label));
                changed = true;
              }
              values.addProperty(label, instance.getString(property));
            }
            // The instance is saved only when something changed, so ACCESS never writes.
            if (changed)
            {
              tools.getDatabase().save(instance, false, false);
            }
            found.add("data", values);
          }
          results.add(found);
        }
      }
    }
    JsonObject response = new JsonObject();
    response.addProperty("requestType", aType.name());
    response.add("results", results);
    return response;
  }

  /** A request names at least one identifier, each known to a policy, and labels known to a policy. */
  @Override
  public boolean validateClientRequest(PublicAPI tools, ClipboardPage requestParam)
  {
    List<ClipboardPage> given = pages(requestParam, "pyIdentifiers");
    // With no identifiers, the message goes on the page itself and the policies are not read.
    if (given.isEmpty())
    {
      requestParam.addMessage(INVALIDINPUT);
      return false;
    }
    Set<String> knownIdentifiers = new HashSet<String>();
    Set<String> knownLabels = new HashSet<String>();
    try
    {
      // Names are gathered across every policy, so an identifier known to one class and a label
      // known to another pass together.
      for (ClipboardPage policy : policies().getAllPolicies(tools))
      {
        for (ClipboardPage identity : pages(policy, "pyIdentityInfo"))
        {
          knownIdentifiers.add(identity.getString("pyIdentifier"));
        }
        for (ClipboardPage element : pages(policy, "pyDataInfo"))
        {
          knownLabels.add(element.getString("pyExternalLabel"));
        }
      }
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to read the client data policies", e);
      requestParam.addMessage(e.getMessage());
      return false;
    }
    boolean valid = true;
    // Every row is checked rather than stopping at the first failure, so each unknown name gets
    // its own message on its own row.
    for (ClipboardPage row : given)
    {
      if (!knownIdentifiers.contains(row.getString("pyIdentifier")))
      {
        row.getProperty("pyIdentifier").addMessage(INVALIDINPUT);
        valid = false;
      }
    }
    for (ClipboardPage row : pages(requestParam, "pyData"))
    {
      if (!knownLabels.contains(row.getString("pyExternalLabel")))
      {
        row.getProperty("pyExternalLabel").addMessage(INVALIDINPUT);
        valid = false;
      }
    }
    return valid;
  }

  /** The external labels of the data elements of a policy must be unique. */
  @Override
  public boolean validateExternalPropertyLabels(PublicAPI tools, ClipboardPage requestParam)
  {
    Set<String> labels = new HashSet<String>();
    boolean valid = true;
    for (ClipboardPage element : pages(requestParam, "pyDataInfo"))
    {
      String label = element.getString("pyExternalLabel");
      // Labels compare ignoring case and blank labels are exempt: Name and NAME clash, two blank
      // labels do not. Every repeat after the first is flagged.
      if (StringUtils.isNotBlank(label) && !labels.add(label.toLowerCase()))
      {
        element.getProperty("pyExternalLabel").addMessage(tools.getRuleMessage("pzDuplicateProperty\tExternal label\t" + label, "Rule-Access-Clientdata"));
        valid = false;
      }
    }
    return valid;
  }

  /** @return the access group the application's access groups default to (pyAccessGroup of the application rule) */
  @Override
  public String getAccessGroupFromApplication(PublicAPI tools, String applicationName)
  {
    ClipboardPage application = tools.findPage("Application");
    // The application page answers only when no name is given or the name equals its pyRuleName
    // exactly; otherwise, or when the page has no access group, the requestor's current access
    // group is returned.
    if (application != null && (StringUtils.isBlank(applicationName) || applicationName.equals(application.getString("pyRuleName"))))
    {
      String accessGroup = application.getString("pyAccessGroup");
      if (StringUtils.isNotBlank(accessGroup))
      {
        return accessGroup;
      }
    }
    return ((IAuthorization) tools.getAuthorizationHandle()).getCurrentAccessGroup();
  }

  /**
   * For the instances whose identifier property holds the value, the values of every identifier
   * of their policy (identifier name to value): the other ways the same client is known.
   */
  @Override
  public Map<String, String> getAllClientIdentifierValues(PublicAPI tools, final String clientIdentifierName, String clientIdentifierValue, final String accessGroupName) throws DatabaseException
  {
    // Keeps insertion order; when several instances yield the same identifier, the last value read
    // wins.
    Map<String, String> values = new LinkedHashMap<String, String>();
    for (ClipboardPage policy : policies().getAllPolicies(tools))
    {
      List<ClipboardPage> identities = pages(policy, "pyIdentityInfo");
      for (ClipboardPage identity : identities)
      {
        // Only identities whose name equals the given name exactly, case included, lead to a
        // query.
        if (!clientIdentifierName.equals(identity.getString("pyIdentifier")))
        {
          continue;
        }
        for (ClipboardPage instance : query(tools, policy.getString("pyClassName"), removeDot(identity.getString("pyPropertyName")), clientIdentifierValue, null, null))
        {
          // Every identifier of the same policy is read from the matched instance, including the
          // one searched on; blank values are left out.
          for (ClipboardPage other : identities)
          {
            String value = instance.getString(other.getString("pyPropertyName"));
            if (StringUtils.isNotBlank(value))
            {
              values.put(other.getString("pyIdentifier"), value);
            }
          }
        }
      }
    }
    return values;
  }

  private ClipboardPage openPreference(PublicAPI tools, String aClient, String aAccessGroup, String aFunction) throws DatabaseException
  {
    for (ClipboardPage preference : queryPreferences(tools, aClient, aAccessGroup))
    {
      // Function names compare exactly, and the first stored preference with that name is
      // returned.
      if (aFunction.equals(preference.getString("pyFunctionName")))
      {
        return preference;
      }
    }
    return null;
  }

  private List<ClipboardPage> queryPreferences(PublicAPI tools, String aClient, String aAccessGroup) throws DatabaseException
  {
    return query(tools, PREFERENCE_CLASS, "pyClientIdentifier", aClient, "pyAccessGroup", aAccessGroup);
  }

  /** The instances of the class whose column holds the value (and the second column its value, when given). */
  private static List<ClipboardPage> query(PublicAPI tools, String aClass, String aColumn, String aValue, String aColumn2, String aValue2) throws DatabaseException
  {
    // Selects only instance keys matching the column values, then opens each instance in full;
    // keys that do not open are skipped.
    ClipboardPage listPage = tools.createPage("Code-Pega-List", "ClientDataQuery");
    listPage.putString("pyMaxRecords", "0");
    // Class and column names are written into the statement text, while the values go in as
    // prepared values 1 and 2.
    StringBuilder sql = new StringBuilder("SELECT pzInsKey FROM {CLASS:").append(aClass).append("} WHERE ")
        .append(aColumn).append(" = {ClientDataQuery.pyPreparedValues(1)}");
    listPage.getProperty("pyPreparedValues").add(1, aValue);
    if (aColumn2 != null)
    {
      sql.append(" AND ").append(aColumn2).append(" = {ClientDataQuery.pyPreparedValues(2)}");
      listPage.getProperty("pyPreparedValues").add(2, aValue2);
    }
    tools.getDatabase().executeRDB(sql.toString(), listPage);
    List<ClipboardPage> instances = new java.util.ArrayList<ClipboardPage>();
    for (ClipboardPage row : pages(listPage, "pxResults"))
    {
      ClipboardPage instance = tools.getDatabase().open(row.getString("pzInsKey"), false);
      if (instance != null)
      {
        instances.add(instance);
      }
    }
    // The query page is removed once the instances are opened.
    listPage.removeFromClipboard();
    return instances;
  }

  /**
   * Returns the embedded pages of a page list, or an empty list when the page is null or lacks the
   * property, so callers can loop without null checks.
   */
  private static List<ClipboardPage> pages(ClipboardPage aPage, String aListProperty)
  {
    List<ClipboardPage> result = new java.util.ArrayList<ClipboardPage>();
    ClipboardProperty list = aPage == null ? null : aPage.getIfPresent(aListProperty);
    if (list != null)
    {
      for (Iterator it = list.iterator(); it.hasNext(); )
      {
        result.add(((ClipboardProperty) it.next()).getPageValue());
      }
    }
    return result;
  }

  private static String removeDot(String aProperty)
  {
    // ".pyId" becomes "pyId"; null and names without a leading dot pass unchanged.
    return aProperty != null && aProperty.startsWith(".") ? aProperty.substring(1) : aProperty;
  }
}
