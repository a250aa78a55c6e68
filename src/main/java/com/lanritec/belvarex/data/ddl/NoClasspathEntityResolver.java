/*
 * Resolves XML entities for schema parsing: it logs each request, serves the dynamic entity file
 * from the parent's generated declarations, and serves schema files from the bundled /schema
 * resources by file name. Unlike the parent, it has no handling for .sql or other entities.
 */
package com.lanritec.belvarex.data.ddl;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.InputSource;

class NoClasspathEntityResolver extends SchemaManagerEntityResolver
{
  private static final String VERSION="$Id:$";
  
  public NoClasspathEntityResolver(SchemaManagerAdapter adapter)
  {
    super(adapter);
  }
  
  public InputSource resolveEntity(String aPublicID, String aSystemID)
  throws IOException
  {
    adapter.logDebug("Resolving entity \"" + aPublicID + "\" / " + aSystemID, null);
    
    if (aSystemID.toLowerCase().endsWith("dynamic.ent"))
    {
      return getDynamicProperties();
    }
    
    if (aSystemID.toLowerCase().endsWith(".xsd"))
    {
      String resourcePath = "/schema" + aSystemID.substring(aSystemID.lastIndexOf('/'));
      URL resourceURL = getClass().getResource(resourcePath);
      if (null != resourceURL)
      {
        return new InputSource(resourceURL.openStream());
      }
    }
    
    // A null return lets the SAX parser open the system ID itself.
    return null;
  }
}
