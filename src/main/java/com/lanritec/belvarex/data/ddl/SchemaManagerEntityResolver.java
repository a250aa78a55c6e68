package com.lanritec.belvarex.data.ddl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class SchemaManagerEntityResolver implements EntityResolver
{
  private static final String VERSION="$Id:$";
  
  protected SchemaManagerAdapter adapter; 
  private Map<String,String> entityValues;
  private String entityValueList;
  private String schemaName = null;
  
  /**
   * The entity list starts empty rather than null so getDynamicProperties can write it
   * unconditionally.
   */
  SchemaManagerEntityResolver(SchemaManagerAdapter adapter)
  {
    this.adapter = adapter;
    entityValueList = "";
    entityValues = new HashMap<String, String>();
  }

  /**
   * This gets the entity values map, which is used for creating the dynamic entity file.
   * @return    <code>Map<String,String></code>
   */
  public Map<String,String> getEntityValues()
  {
    // The live map is returned; entries added by callers become entity declarations on the next
    // dynamic.ent resolution.
    return entityValues;
  }
  
  /**
   * Sets a string containing the contents of the dynamic entity file.
   * @param aEntityValueList a string containing the contents of the dynamic entity file.
   */
  public void setEntityValueList(String aEntityValueList)
  {
    entityValueList = aEntityValueList;
  }
  
  /**
   * Gets a string containing the contents of the dynamic entity file.
   * @return    <code>String</code>
   */
  public String getEntityValueList()
  {
    return entityValueList;
  }
  
  
  /**
   * Gets the schema name associated with this run, i.e. the user name
   * associated with a JDBC call.
   * @return the schema name if it's set, or null if none has been set
   */
  public String getSchemaName()
  {
    return schemaName;
  }
  
  /**
   * Sets the schema name, which creates an entry for "schema" in the dynamic entity
   * file with an entry for the schema name.
   * @param aSchemaName the schema name to set
   */
  public void setSchemaName(String aSchemaName)
  {
    schemaName = aSchemaName;
  }

  /** {@inheritDoc} */
  public InputSource resolveEntity(String aPublicID, String aSystemID)
    throws IOException
  {
    adapter.logDebug("Resolving entity \"" + aPublicID + "\" / " + aSystemID, null);

    // The ".sql" check runs first, so a ".sql" system ID never reaches the generic lookup.
    if (aSystemID.toLowerCase().endsWith(".sql"))
    {
      return resolveSqlEntity(aSystemID);
    }
    
    if (aSystemID.toLowerCase().endsWith("dynamic.ent"))
    {
      return getDynamicProperties();
    }

    return resolveOtherEntity(aSystemID);
  }

  /**
   *
   * Resolve common (non-dynamic/Oracle/Postgres) entities.
   *
   * @param systemId    the URI for the entity to be resolved
   * @return the entity, read from the schema resources
   *
   **/
  private InputSource resolveOtherEntity(String systemId)
  {
    // The absolute classpath path is tried first, then the path relative to this class's package.
    InputStream stream = getClass().getResourceAsStream("/schema/" + systemId.substring(systemId.lastIndexOf('/') + 1));
    if (stream==null)
    {
      stream = getClass().getResourceAsStream("schema/" + systemId.substring(systemId.lastIndexOf('/') + 1));
    }

    // This check runs only with assertions enabled; otherwise a missing resource gives an
    // InputSource over a null stream.
    assert stream != null : String.format("Could not find entity \"%s\" in any of the expected places", systemId);

    return new InputSource(stream);
  }

  /**
   *
   * resolve SQL entities.
   *
   * @param aSystemID the URI for the SQL entity to be resolved
   * @return the SQL entity, read from the last three path segments under the schema resources
   *
   **/
  private InputSource resolveSqlEntity(String aSystemID)
  {
    String[] sa = aSystemID.split("/");
    // Needs at least three slash-separated segments, e.g. "x/ora/proc/a.sql" maps to
    // "/schema/ora/proc/a.sql"; fewer throw ArrayIndexOutOfBounds.
    InputStream stream = getClass().getResourceAsStream("/schema/" + sa[sa.length - 3] + "/" + sa[sa.length - 2] + "/" + sa[sa.length - 1]);
    if (stream == null)
    {
      stream = getClass().getResourceAsStream("schema/" + sa[sa.length - 3] + "/" + sa[sa.length - 2] + "/" + sa[sa.length - 1]);
    }

    return new InputSource(stream);
  }

  /**
   *
   * Gets the dynamic properties, with the generated entity declarations
   * prepended to the dynamic entity file.
   *
   * @return the dynamic properties InputSource
   *
   **/
  InputSource getDynamicProperties()
  {
    InputStream stream = getClass().getResourceAsStream("/schema/dynamic.ent");
    if (stream == null)
    {
      stream = getClass().getResourceAsStream("schema/dynamic.ent");
    }

    assert stream != null : "Could not find schema/dynamic.ent file";

    StringWriter entityWriter = new StringWriter();

    if (schemaName != null)
    {
      // Values go inside single quotes unescaped, so a value holding a quote produces malformed
      // XML.
      entityWriter.write("<!ENTITY schema '" + schemaName + "' >\n");
    }
    for (Map.Entry<String,String> entry : entityValues.entrySet())
    {
      entityWriter.write("<!ENTITY ");
      entityWriter.write(entry.getKey());
      entityWriter.write(" '");
      entityWriter.write(entry.getValue());
      entityWriter.write("'> \n");
    }
    entityWriter.write(entityValueList);
    // The generated declarations come before the file so they are defined first; getBytes uses the
    // platform default charset.
    return new InputSource(new SequenceInputStream(new ByteArrayInputStream(entityWriter.toString().getBytes()),stream));
  }
}
