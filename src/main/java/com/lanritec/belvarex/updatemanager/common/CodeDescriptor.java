/*
 * Extends the shared resource descriptor with update-manager data: who last modified the entry,
 * whether version info is present, a source file location, a type string and a nested-class flag.
 * A descriptor is usually built from another ResourceDescriptor, which copies its fields and
 * derives Type from the class name's extension. The SCM version is then parsed lazily from the
 * copied version info. Equality and hashing cover the copied resource fields plus a few local
 * ones, so location, NestedClass and VersionPresent never affect them.
 */
package com.lanritec.belvarex.updatemanager.common;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.comparator.SCMVersion;
import com.lanritec.belvarex.updatemanager.comparator.SCMVersionFactory;
import com.lanritec.belvarex.updatemanager.util.Constants;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;

public class CodeDescriptor extends ResourceDescriptorImpl implements Constants
{
  private static final long serialVersionUID = -4233037745770123493L;
  
  private static final String VERSION = ModuleVersion.register("$Id: CodeDescriptor.java 183610 2016-03-24 14:29:41Z devuser $");
  
  protected String LastModifiedBy;
  protected boolean VersionPresent = false;
  /**
   * Transient, so it is not serialized and is null after deserialization until set again.
   */
  protected transient PRFile location;
  protected String Type;
  protected boolean NestedClass;
  /**
   * Cache filled by getSCMVersion; being transient, it is rebuilt from the version info after
   * deserialization.
   */
  protected transient SCMVersion mSCMVersion;
  
  public boolean isNestedClass ()
  {
    return NestedClass;
  }
  public void setNestedClass (boolean aNestedClass)
  {
    NestedClass = aNestedClass;
  }
  /**
   * @return Returns the lastModifiedBy.
   */
  public String getLastModifiedBy ()
  {
    return LastModifiedBy;
  }
  /**
   * @param aLastModifiedBy The lastModifiedBy to set.
   */
  public void setLastModifiedBy (String aLastModifiedBy)
  {
    LastModifiedBy = aLastModifiedBy;
  }
  /**
   * @return Returns the versionPresent.
   */
  public boolean isVersionPresent ()
  {
    return VersionPresent;
  }
  /**
   * @param aVersionPresent The versionPresent to set.
   */
  public void setVersionPresent (boolean aVersionPresent)
  {
    VersionPresent = aVersionPresent;
  }
  /** 
   *  Returns a file pointer to the source file.
   */
  public PRFile getLocation ()
  {
    return location;
  }

  public void setLocation (PRFile aLocation)
  {
    location = aLocation;
  }
  /**
   * @return Returns the type.
   */
  public String getType ()
  {
    return Type;
  }
  /**
   * @param aType The type to set.
   */
  public void setType (String aType)
  {
    Type = aType;
  }
  
  /**
   * Returns the SCM version, parsing it from the version info on first use.
   */
  public SCMVersion getSCMVersion() {
      // Parsing happens only when VersionPresent is true and nothing is cached. While the flag is
      // false the method returns whatever is cached, which is null unless an earlier call parsed
      // it.
      if (VersionPresent && mSCMVersion == null) {
          mSCMVersion = SCMVersionFactory.getSCMTypeFromVersion(getVersionInfo());
      }

      return mSCMVersion;
  }

  public CodeDescriptor (ResourceDescriptor sourceDescriptor)
  {
    // copyFromResourceDescriptor is public, so an existing descriptor can later be reloaded from
    // another source under the same copy and type rules.
    copyFromResourceDescriptor(sourceDescriptor);
  }

  /**
   * Copies the resource descriptor fields and derives the type from the class name.
   */
  public void copyFromResourceDescriptor(ResourceDescriptor sourceDescriptor)
  {
    mClassName = sourceDescriptor.getClassName();
    mCodeset = sourceDescriptor.getCodeset();
    mCodesetVersion = sourceDescriptor.getCodesetVersion();
    mJar = sourceDescriptor.getJar();
    mLastModified = sourceDescriptor.getLastModified();
    mPackage = sourceDescriptor.getPackage();
    mPatchdate = sourceDescriptor.getPatchdate();
    mSHA1Hash = sourceDescriptor.getSHA1Hash();
    mVersionInfo = sourceDescriptor.getVersionInfo();
    // Type comes from the extension, case-insensitively: "Foo.class" gives CODE, "lib.Jar" gives
    // OTHERJAR, and "readme.txt" or a null class name gives OTHERFILE. LastModifiedBy,
    // VersionPresent, location and NestedClass are not copied and keep their current values.
    if (sourceDescriptor.getClassName() != null &&
        sourceDescriptor.getClassName().toUpperCase().endsWith(".CLASS"))
      Type = "CODE";
    else if (sourceDescriptor.getClassName() != null &&
             sourceDescriptor.getClassName().toUpperCase().endsWith(".JAR"))
      Type = "OTHERJAR";
    else
      Type = "OTHERFILE";
  }
  /**
   * Leaves every field at its default, so Type is null and VersionPresent false until setters run.
   */
  public CodeDescriptor ()
  {
  };

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object aObject)
  {
    if (aObject instanceof CodeDescriptor)
    {
      CodeDescriptor that = (CodeDescriptor)aObject;
      // Class name, codeset, codeset version, jar, package and SHA1 hash are compared with equals
      // on this object's values, so they must be non-null here. The rest go through MiscUtils
      // helpers or ==. A non-CodeDescriptor argument, including null, gives false.
      if (getClassName().equals(that.getClassName()) 
          && getCodeset().equals(that.getCodeset()) 
          && getCodesetVersion().equals(that.getCodesetVersion()) 
          && getJar().equals (that.getJar())
          && getPackage().equals(that.getPackage())
          && MiscUtils.equalsNullIsZero(getPatchdate(), that.getPatchdate())
          && getSHA1Hash().equals(that.getSHA1Hash())
          && MiscUtils.equalsNullIsBlank(getVersionInfo(), that.getVersionInfo())
          && MiscUtils.equalsNullIsZero(getLastModified(), that.getLastModified())
          && MiscUtils.equalsNullIsBlank(getLastModifiedBy(), that.getLastModifiedBy())
          && getState() == that.getState() 
          && MiscUtils.equalsNullIsBlank(getType(), that.getType()))
      {
        return true;
      }
    }
    return false;
  }

  public String dumpCodeDescriptor()
  {
    // Fields are joined with "<>" and end with a trailing separator; Java string concatenation
    // writes null fields as "null".
    return mClassName + "<>" + mCodeset + "<>" + mCodesetVersion + "<>" + mJar + "<>" + mLastModified + "<>" + mPackage + "<>" + mPatchdate + "<>" + mSHA1Hash + "<>" + mVersionInfo + "<>";
  }
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    // Sums the hash codes of a subset of the fields equals compares. Only patch date and version
    // info are null-guarded, so the other fields must be non-null.
    return getClassName().hashCode() + getCodeset().hashCode() + getCodesetVersion().hashCode() + getJar().hashCode() + getPackage().hashCode() + (getPatchdate() == null ? 0 : getPatchdate().hashCode()) + getSHA1Hash().hashCode() + (getVersionInfo() == null ? 0 : getVersionInfo().hashCode()) + getLastModified().hashCode();
  }
}
