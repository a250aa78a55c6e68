package com.lanritec.belvarex.ra.priv;

import javax.resource.ResourceException;

/**
 * Factory class to instantiate a ResourceManager instance
 */
public class ResourceManagerFactory
{
  private static final String VERSION = "$Id: ResourceManagerFactory.java 0 2024-03-15 20:42:05Z - $";

  /**
   * Creates and returns the appropriate ResourceManager implementation
   * based on the input parameter.
   * @param aResourceType
   * @exception ResourceException
   *      Thrown if an illegal resource name is passed.
   */
  public static ResourceManager getResourceManager(String aResourceType) throws javax.resource.ResourceException
  {
    ResourceManager rm = null;

    // FILEIO is the only supported type and the match is case-sensitive; a null type throws
    // NullPointerException rather than ResourceException.
    if (aResourceType.equals("FILEIO"))
    {
      rm = new IOResourceManager();
    }
    else
    {
      throw new ResourceException("Unsupported resource type:" + aResourceType);
    }

    return rm;
  }
}
