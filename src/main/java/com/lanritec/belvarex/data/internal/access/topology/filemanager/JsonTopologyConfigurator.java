/*
 * Reads a JSON file holding an array of database entries and turns it into a TopologyImpl.
 * parseFile reads each array element into a DatabaseInformation. It uses getHashMapForSources for
 * the source list and getHashMap for the target and targetAdmin lists, each keyed by 1-based
 * position strings. updateTopology then walks each entry, gathers its source definitions into a
 * set, picks one target and one target admin schema, and registers the database on the topology.
 * Nothing is kept between calls, so every call rereads the file.
 */
package com.lanritec.belvarex.data.internal.access.topology.filemanager;

import com.lanritec.belvarex.data.internal.access.topology.DataSourceSchema;
import com.lanritec.belvarex.data.internal.access.topology.DataSourceSchemaImpl;
import com.lanritec.belvarex.data.internal.access.topology.SourceSchemaDefinition;
import com.lanritec.belvarex.data.internal.access.topology.SourceSchemaDefinitionImpl;
import com.lanritec.belvarex.data.internal.access.topology.TopologyImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonTopologyConfigurator
  implements FileRunner
{
  private static final String VERSION = ModuleVersion.register("$Id: JsonTopologyConfigurator.java 180072 2016-03-04 17:09:50Z DevUserC $");
  
  /**
   * Returns one DatabaseInformation per element of the top-level JSON array, in file order; an
   * empty array gives an empty result. Each element needs name, description, source, target and
   * targetAdmin, because a missing key makes toString or size throw NullPointerException.
   */
  private DatabaseInformation[] parseFile(String aPath)
    throws IOException, ParseException, FileNotFoundException
  {
    // Opened before the try, so a FileNotFoundException leaves nothing to close; after that, the
    // finally block closes the reader whether the parse succeeds or fails.
    FileReader reader = new FileReader(aPath);
    DatabaseInformation[] databaseInstances;
    try
    {
      JSONParser jsonParser = new JSONParser();
      // The file must hold a JSON array at top level; an object there makes this cast throw
      // ClassCastException.
      JSONArray jsonArray = (JSONArray)jsonParser.parse(reader);
      
      databaseInstances = new DatabaseInformation[jsonArray.size()];
      
      for (int i = 0; i < jsonArray.size(); i++)
      {
        databaseInstances[i] = new DatabaseInformation();
        JSONObject jsonObject = (JSONObject)jsonArray.get(i);
        // toString lets non-string values such as numbers through, stored as their text.
        String databaseName = jsonObject.get("name").toString();
        String databaseDescription = jsonObject.get("description").toString();
        JSONArray sourceSchema = (JSONArray)jsonObject.get("source");
        JSONArray targetSchema = (JSONArray)jsonObject.get("target");
        JSONArray targetAdminSchema = (JSONArray)jsonObject.get("targetAdmin");
        
        databaseInstances[i].setDatabaseName(databaseName);
        databaseInstances[i].setDatabaseDescription(databaseDescription);
        databaseInstances[i].setSourceSchema(getHashMapForSources(sourceSchema));
        databaseInstances[i].setTargetSchema(getHashMap(targetSchema));
        databaseInstances[i].setTargetSchemaAdmin(getHashMap(targetAdminSchema));
      }
    }
    finally
    {
      if (reader != null) {
        reader.close();
      }
    }
    
    return databaseInstances;
  }
  
  /**
   * Each source element pairs a content schema and a definition schema with the same five fields.
   * Both go into one SourceSchemaDefinitionImpl, content as the source schema and definition as
   * the class source schema.
   */
  private HashMap<String, SourceSchemaDefinitionImpl> getHashMapForSources(JSONArray aSchema)
  {
    HashMap<String, SourceSchemaDefinitionImpl> sourceHash = new HashMap();
    for (int j = 0; j < aSchema.size(); j++)
    {
      SourceSchemaDefinitionImpl sourceSchemaDefinition = new SourceSchemaDefinitionImpl();
      JSONObject jsonObject = (JSONObject)aSchema.get(j);
      JSONObject contentObject = (JSONObject)jsonObject.get("content");
      JSONObject definitionObject = (JSONObject)jsonObject.get("definition");
      
      DataSourceSchemaImpl dataSourceSchemaObj = new DataSourceSchemaImpl();
      dataSourceSchemaObj.setSchemaName(contentObject.get("schemaName").toString());
      dataSourceSchemaObj.setDescription(contentObject.get("schemaDescription").toString());
      dataSourceSchemaObj.setUrl(contentObject.get("schemaUrl").toString());
      dataSourceSchemaObj.setOperatorName(contentObject.get("schemaUserName").toString());
      dataSourceSchemaObj.setPassword(contentObject.get("schemaPassword").toString());
      
      DataSourceSchemaImpl dataSourceDefinitionObj = new DataSourceSchemaImpl();
      dataSourceDefinitionObj.setSchemaName(definitionObject.get("schemaName").toString());
      dataSourceDefinitionObj.setDescription(definitionObject.get("schemaDescription").toString());
      dataSourceDefinitionObj.setUrl(definitionObject.get("schemaUrl").toString());
      dataSourceDefinitionObj.setOperatorName(definitionObject.get("schemaUserName").toString());
      dataSourceDefinitionObj.setPassword(definitionObject.get("schemaPassword").toString());
      

      sourceSchemaDefinition.setSourceSchema(dataSourceSchemaObj);
      sourceSchemaDefinition.setClassSourceSchema(dataSourceDefinitionObj);
      
      // Keys count from 1, so a source array of three elements yields keys 1, 2 and 3; since
      // positions are unique, no entry is overwritten.
      sourceHash.put(String.valueOf(j + 1), sourceSchemaDefinition);
    }
    return sourceHash;
  }
  
  /**
   * Builds schemas straight from each element's five fields and is used for both the target and
   * targetAdmin lists. An empty array gives an empty map.
   */
  private HashMap<String, DataSourceSchemaImpl> getHashMap(JSONArray aSchema)
  {
    HashMap<String, DataSourceSchemaImpl> sourceHash = new HashMap();
    for (int j = 0; j < aSchema.size(); j++)
    {
      JSONObject jsonObject = (JSONObject)aSchema.get(j);
      DataSourceSchemaImpl dataSourceSchemaObj = new DataSourceSchemaImpl();
      dataSourceSchemaObj.setSchemaName(jsonObject.get("schemaName").toString());
      dataSourceSchemaObj.setDescription(jsonObject.get("schemaDescription").toString());
      dataSourceSchemaObj.setUrl(jsonObject.get("schemaUrl").toString());
      dataSourceSchemaObj.setOperatorName(jsonObject.get("schemaUserName").toString());
      dataSourceSchemaObj.setPassword(jsonObject.get("schemaPassword").toString());
      
      sourceHash.put(String.valueOf(j + 1), dataSourceSchemaObj);
    }
    return sourceHash;
  }
  
  /**
   * Narrows the interface's return type to TopologyImpl. Each parsed entry becomes one addDatabase
   * call with its name, a set of all its source definitions, one target schema and one target
   * admin schema.
   */
  public TopologyImpl updateTopology(String aFilePath)
    throws FileNotFoundException, IOException, ParseException
  {
    DatabaseInformation[] databaseInstances = parseFile(aFilePath);
    TopologyImpl topologyInstance = new TopologyImpl();
    for (int i = 0; i < databaseInstances.length; i++)
    {
      String databaseName = databaseInstances[i].getDatabaseName();
      HashMap<?, ?> sourceSchemaMap = databaseInstances[i].getSourceSchema();
      

      // Built fresh for each database, so sources from one entry never carry over into the next.
      Set<SourceSchemaDefinition> sourceSet = new HashSet();
      HashMap<?, ?> targetSchemaMap = databaseInstances[i].getTargetSchema();
      HashMap<?, ?> classSourceMap = databaseInstances[i].getClassSource();
      HashMap<?, ?> targetAdminSourceMap = databaseInstances[i].getTargetSchemaAdmin();
      DataSourceSchema targetSchema = null;
      DataSourceSchema targetAdminSchema = null;
      

      Set<?> set = sourceSchemaMap.entrySet();
      Iterator<?> iterator = set.iterator();
      while (iterator.hasNext())
      {
        @SuppressWarnings("rawtypes")
		Map.Entry me = (Map.Entry)iterator.next();
        SourceSchemaDefinitionImpl schemaImpl = (SourceSchemaDefinitionImpl)me.getValue();
        sourceSet.add(schemaImpl);
      }
   
      set = targetSchemaMap.entrySet();
      iterator = set.iterator();
      while (iterator.hasNext())
      {
        @SuppressWarnings("rawtypes")
		Map.Entry me = (Map.Entry)iterator.next();
        // Each pass overwrites the previous value, so only the last entry in HashMap iteration
        // order is kept. With one target that entry is used, and with none the schema stays null.
        targetSchema = (DataSourceSchemaImpl)me.getValue();
      }

      set = targetAdminSourceMap.entrySet();
      iterator = set.iterator();
      while (iterator.hasNext())
      {
        @SuppressWarnings("rawtypes")
		Map.Entry me = (Map.Entry)iterator.next();
        // Same rule as the target: the last admin entry in iteration order is kept, or null if the
        // list was empty.
        targetAdminSchema = (DataSourceSchemaImpl)me.getValue();
      }
      
      topologyInstance.addDatabase(databaseName, targetSchema, sourceSet, targetAdminSchema);
    }
    
    return topologyInstance;
  }
}
