/*
 * Plain holder for one database entry read from the topology JSON file: name, description and
 * schema maps keyed by position strings. JsonTopologyConfigurator.parseFile fills one instance per
 * array element through the setters, and updateTopology reads the values back through the getters.
 * The setters store the given map itself, so the parser and the reader share the same map object.
 */
package com.lanritec.belvarex.data.internal.access.topology.filemanager;

import com.lanritec.belvarex.data.internal.access.topology.DataSourceSchemaImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

class DatabaseInformation
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseInformation.java 179291 2016-03-01 19:34:13Z DevUserA $");
  String databaseName;
  String databaseDescription;
  private HashMap<DataSourceSchemaImpl, DataSourceSchemaImpl> mSourceSchema;
  
  /**
   * Keys are 1-based positions as strings, so a two-element target array gives the keys 1 and 2.
   */
  private HashMap<String, DataSourceSchemaImpl> mTargetSchema;
  private HashMap<String, DataSourceSchemaImpl> mTargetSchemaAdmin;
  private HashMap<String, DataSourceSchemaImpl> mClassSource;
  
  public String getDatabaseName()
  {
    return databaseName;
  }
  
  public void setDatabaseName(String aDatabaseName)
  {
    databaseName = aDatabaseName;
  }
  
  /**
   * Raw map type, so the caller casts each value when reading it, as updateTopology does with
   * SourceSchemaDefinitionImpl.
   */
  public HashMap getSourceSchema()
  {
    return mSourceSchema;
  }
  
  public void setSourceSchema(HashMap aSourceSchema)
  {
    mSourceSchema = aSourceSchema;
  }
  
  public HashMap getTargetSchema()
  {
    return mTargetSchema;
  }
  
  public void setTargetSchema(HashMap aTargetSchema)
  {
    mTargetSchema = aTargetSchema;
  }
  
  public HashMap<String, DataSourceSchemaImpl> getTargetSchemaAdmin()
  {
    return mTargetSchemaAdmin;
  }
  
  public void setTargetSchemaAdmin(HashMap<String, DataSourceSchemaImpl> aTargetSchemaAdmin)
  {
    mTargetSchemaAdmin = aTargetSchemaAdmin;
  }
  
  public HashMap<String, DataSourceSchemaImpl> getClassSource()
  {
    return mClassSource;
  }
  
  public void setClassSource(HashMap<String, DataSourceSchemaImpl> aClassSource)
  {
    mClassSource = aClassSource;
  }
  
  public String getDatabaseDescription()
  {
    return databaseDescription;
  }
  
  public void setDatabaseDescription(String adatabaseDescription)
  {
    databaseDescription = adatabaseDescription;
  }
}
