/*
 * Identifies a hotfix dependency by its id alone. Equality and hashing use only that id, so a
 * HashSet, such as the one in ExportMetadataImpl, keeps one entry per hotfix id.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

public class HFixMetadata implements PRWrappable
{

  public static final String VERSION = ModuleVersion.register("$Id: HFixMetadata.java 0 2019-10-10 14:59:48Z - $"); 
  private static final long serialVersionUID = -4715472380388479554L;

  private final String hotFixId;

  public HFixMetadata(String hotFixId)
  {
    this.hotFixId = hotFixId;
  }

  /**
   * The Getter annotation exposes this value under the property name pyHotfixID.
   */
  @Getter(propertyName = "pyHotfixID")
  public String getHotFixId()
  {
    return this.hotFixId;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // A null id hashes as zero, giving 31 * 1 + 0 = 31.
    result = prime * result + (hotFixId == null ? 0 : hotFixId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (!(obj instanceof HFixMetadata))
    {
      return false;
    }

    final HFixMetadata other = (HFixMetadata) obj;
    // Two instances whose ids are both null count as equal.
    if (this.hotFixId == null)
    {
      if (other.hotFixId != null)
      {
        return false;
      }
    }
    else if (!this.hotFixId.equals(other.hotFixId))
    {
      return false;
    }
    return true;
  }
}
