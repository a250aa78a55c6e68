/*
 * Given to a transformer so that each include or import is found by file name alone under the
 * class path "xslt" resources. The platform folder is checked first, then the shared one. The
 * stylesheet is loaded through the manager's getSAXSource.
 */
package com.lanritec.belvarex.data.ddl;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.xml.sax.SAXException;

/**
 * Resolves the stylesheets a stylesheet includes or imports from the class path: the copy for
 * the target platform ("xslt/postgres/name.xsl") where there is one, else the common one
 * ("xslt/name.xsl"). They are read like the main stylesheet, with the manager's entity values.
 */
class SchemaManagerURIResolver implements URIResolver
{
  private final SchemaManager mManager;
  private final SchemaManager.DatabasePlatform mPlatform;

  SchemaManagerURIResolver(SchemaManager aManager, SchemaManager.DatabasePlatform aPlatform)
  {
    mManager = aManager;
    mPlatform = aPlatform;
  }

  public Source resolve(String aHref, String aBase) throws TransformerException
  {
    // Only the last path segment counts. "../common/types.xsl" gives "types.xsl", and an href with
    // no slash is kept whole because lastIndexOf returns -1.
    String name = aHref.substring(aHref.lastIndexOf('/') + 1);
    // Uses the platform's string form as the folder name. With no leading slash, getResource
    // resolves the path relative to SchemaManager's package.
    String resource = "xslt/" + mPlatform + "/" + name;
    if (SchemaManager.class.getResource(resource) == null)
    {
      resource = "xslt/" + name;
      if (SchemaManager.class.getResource(resource) == null)
      {
        // Neither the platform copy nor the shared copy exists, so the transformation fails here.
        throw new TransformerException("No stylesheet " + aHref + " for platform " + mPlatform);
      }
    }
    try
    {
      Source source = mManager.getSAXSource(resource);
      // Setting the system id lets relative references inside the loaded stylesheet resolve, and
      // gives error messages a location.
      source.setSystemId(SchemaManager.class.getResource(resource).toExternalForm());
      return source;
    }
    catch (SAXException ex)
    {
      // A read failure is wrapped in the exception type the URIResolver contract allows.
      throw new TransformerException("Cannot read stylesheet " + resource, ex);
    }
  }
}
