/*
 * Serializable holder for one revalidate-and-save record; its getter never returns null and
 * substitutes an empty record when none is set.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.Serializable;

public class DeploymentMetadata implements Serializable
{

  public static final String VERSION = ModuleVersion.register("$Id: DeploymentMetadata.java 0 2019-10-10 14:59:48Z - $"); 
  private static final long serialVersionUID = -1954467315980961482L;

  private RevalidateAndSaveMetadata revalidateAndSaveMetadata;

  public RevalidateAndSaveMetadata getRevalidateAndSaveMetadata()
  {
    if(EmptyUtils.isNull(revalidateAndSaveMetadata))
    {
      // A new empty object is built on every call while the field is null, so edits made to it are
      // not kept.
      return new EmptyRevalidateAndSaveMetadata();
    }
    return revalidateAndSaveMetadata;
  }
  
  public void setRevalidateAndSaveMetadata(RevalidateAndSaveMetadata revalidateAndSaveClasses)
  {
    this.revalidateAndSaveMetadata = revalidateAndSaveClasses;
  }

}
